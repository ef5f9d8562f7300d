package com.renreno.ezmaxmap;

import static android.os.Looper.getMainLooper;
import static com.renreno.PageHost.WORK_ORDER_MAP;
import static com.renreno.PageHost.bridge;
import static com.renreno.PageHost.loadedUrl;
import static com.renreno.PageHost.pointAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.renreno.PageHost;
import com.renreno.emmlogin.LoginFlow;
import com.renreno.ezmaxandroid.EZMaxMobileSplashActivity;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.models.EZMapBasemap;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.AppServer;

/**
 * The map screen as the page opens it (the bridge's load after a login), against the server
 * replacement's map configuration and WORKORDER rows: pins, callouts, search, basemaps, clusters,
 * layer toggles, the callout page's bridge calls and the offline site download.
 */
@RunWith(RobolectricTestRunner.class)
public class EZMapActivityTest {

    private AppServer server;
    private EZMaxWebActivity web;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void up() throws Exception {
        server = AppServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = pointAt(server);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void down() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after ~12 s. */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private EZMapActivity openMap() throws Exception {
        return loaded(openMap(WORK_ORDER_MAP));
    }

    /** Waits until the map has drawn the data of its first load. */
    private static EZMapActivity loaded(final EZMapActivity map) throws Exception {
        waitFor("pins", () -> !(Boolean) ReflectionHelpers.getField(map, "isRefreshing"));
        return map;
    }

    /** Logs in, starts the app (launcher), the page calls load(param); returns the map screen it opens. */
    private EZMapActivity openMap(String param) throws Exception {
        LoginFlow.login("wilson", "wilson1");
        Intent start = shadowOf(Robolectric.buildActivity(EZMaxMobileSplashActivity.class).setup().get()).getNextStartedActivity();
        web = Robolectric.buildActivity(EZMaxWebActivity.class, start).setup().get();
        return PageHost.openMap(web, param);
    }

    private static GraphicsOverlay overlay(EZMapActivity map, String title) {
        Map<String, GraphicsOverlay> overlays = ReflectionHelpers.getField(map, "mGraphicLayersMap");
        return overlays.get(title);
    }

    /** "clusterCount" of each pin of the overlay (1 for a single record). */
    private static List<String> counts(GraphicsOverlay overlay) {
        List<String> counts = new ArrayList<>();
        for (Graphic g : overlay.getGraphics()) {
            if (g.getAttributes().containsKey("clusterCount")) {
                counts.add(String.valueOf(g.getAttributes().get("clusterCount")));
            }
        }
        return counts;
    }

    /** Types text into the search bar and presses the keyboard's search key; waits until done holds. */
    private static void search(EZMapActivity map, String text, Callable<Boolean> done) throws Exception {
        EZMapSearchInputView input = (EZMapSearchInputView) map.findViewById(R.id.search_bar_text);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search " + text, done);
    }

    /** The form the detail panel posts: its target URL and the jsonParam it carries. */
    private static String[] callout(EZMapActivity map) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) map.findViewById(R.id.detailWebview)).getLastLoadDataWithBaseURL();
        if (load == null) {
            return new String[] { "", "" };
        }
        String param = load.data.substring(load.data.indexOf("'jsonParam'>") + 12, load.data.indexOf("</textarea>"));
        return new String[] { load.baseUrl, param.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&") };
    }

    private static GraphicsOverlay pin(EZMapActivity map) {
        return ReflectionHelpers.getField(map, "mPinLayer");
    }

    private static List<Graphic> results(EZMapActivity map) {
        GraphicsOverlay pins = ReflectionHelpers.getField(map, "mMultiplePinLayer");
        return pins.getGraphics();
    }

    @Test
    public void bridgeLoadOpensMapWithServerConfigPinsAndSearch() throws Exception {
        final EZMapActivity map = openMap();
        MapView mapView = (MapView) map.findViewById(R.id.mapView);

        // the server's config: its two basemaps (selector shown), centred on its rows
        List<?> basemaps = ReflectionHelpers.getField(map, "mBasemaps");
        assertEquals(2, basemaps.size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.button_basemap_selector).getVisibility());
        Point center = (Point) GeometryEngine.project(mapView.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE).getTargetGeometry(),
                SpatialReference.create(4326));
        assertEquals(-71.0577, center.getX(), 0.001);
        assertEquals(42.3614, center.getY(), 0.001);

        // one pin per WORKORDER row with a position (4 of 5)
        assertEquals("[1, 1, 1, 1]", counts(overlay(map, "Work Orders")).toString());

        // a tap on a pin shows that record in the callout
        Point roofLeak = (Point) GeometryEngine.project(new Point(-71.0540, 42.3650, SpatialReference.create(4326)), mapView.getSpatialReference());
        android.graphics.Point tap = mapView.locationToScreen(roofLeak);
        ((DefaultMapViewOnTouchListener) shadowOf(mapView).getOnTouchListener())
                .onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        waitFor("pin callout", () -> callout(map)[1].contains("Repair roof leak"));

        // a search finds a record of the data and posts it to the data source's callout
        // the hit and its selected marker; the callout follows the pins
        search(map, "pump", () -> results(map).size() == 2 && callout(map)[1].contains("Replace pump seal"));
        String[] form = callout(map);
        assertEquals("http://" + server.getHostUrl() + "/app/workorder?dataSourceId=WO&toBeSelected=false", form[0]);
        assertTrue(form[1], form[1].contains("1001") && form[1].contains("Replace pump seal"));

        // basemap switch from the picker: the second entry's layer replaces the first's
        Object before = mapView.getMap().getBasemap().getBaseLayers().get(0);
        map.findViewById(R.id.button_basemap_selector).performClick();
        shadowOf(getMainLooper()).idle();
        EZMapBottomModalDialog picker = (EZMapBottomModalDialog) map.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = picker.getView().findViewById(R.id.basemap_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 300);
        list.getChildAt(1).performClick();
        assertTrue(mapView.getMap().getBasemap().getBaseLayers().get(0) != before);
        assertEquals(1, (int) (Integer) ReflectionHelpers.getField(map, "mBasemapSelectedIndex"));
        assertTrue(((EZMapBasemap) basemaps.get(1)).getIsSelected());
        assertFalse(((EZMapBasemap) basemaps.get(0)).getIsSelected());

        // the callout page's link back to the web screen closes the map and opens it there
        WebView detail = (WebView) map.findViewById(R.id.detailWebview);
        assertTrue(shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, "ezweb://app/workorder?WONUM=1001"));
        assertTrue(map.isFinishing());
        assertEquals("http://" + server.getHostUrl() + "/app/workorder?WONUM=1001", loadedUrl(web));
    }

    @Test
    public void withoutAQueryRadiusTheFirstLoadAsksForTheViewInTheConfiguredReference() throws Exception {
        final EZMapActivity map = loaded(openMap("{\"connectionMode\":1,\"dataQueryLimit\":{}}"));
        assertEquals("[1, 1, 1, 1]", counts(overlay(map, "Work Orders")).toString());
    }

    @Test
    public void searchFindsByExactWildAndCoordinateFieldsOfVisibleLayers() throws Exception {
        final EZMapActivity map = openMap();

        // exact field (WONUM): one record, its own callout
        search(map, "1004", () -> results(map).size() == 2 && callout(map)[1].contains("Repair roof leak"));

        // the record at a coordinate (latitude,longitude) of the data, typed with trailing zeros
        search(map, "(42.3580,-71.0610)", () -> results(map).size() == 2 && callout(map)[1].contains("Lubricate conveyor"));
        assertTrue(callout(map)[0].endsWith("/app/workorder?dataSourceId=WO&toBeSelected=false"));

        // a coordinate where no record stands: the search's own pin
        search(map, "(42.3000,-71.2000)", () -> pin(map).getGraphics().size() == 1);
        assertTrue(pin(map).getGraphics().get(0).getAttributes().get("PINJSON").toString().contains("\"isfromsearch\":true"));
        // a tap on that pin keeps it
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        android.graphics.Point at = mapView.locationToScreen((Point) pin(map).getGraphics().get(0).getGeometry());
        ((DefaultMapViewOnTouchListener) shadowOf(mapView).getOnTouchListener())
                .onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, pin(map).getGraphics().size());

        // wild field (DESCRIPTION LIKE): several hits go to the list view, one pin each
        search(map, "RE", () -> results(map).size() == 3 && callout(map)[1].contains("Work Orders"));
        JSONObject list = new JSONObject(callout(map)[1]);
        assertEquals(3, list.getJSONObject("WO").getJSONArray("Work Orders").length());
        assertEquals("http://" + server.getHostUrl() + "/app/workorder", callout(map)[0]);

        // nothing found: no pins, the no-result message
        search(map, "zzz", () -> app.getString(R.string.map_search_no_result).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results(map).isEmpty());
    }

    @Test
    public void clustersFollowZoomLevelAndLayerTogglesAreKept() throws Exception {
        final EZMapActivity map = openMap();
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        DefaultMapViewOnTouchListener gestures = (DefaultMapViewOnTouchListener) shadowOf(mapView).getOnTouchListener();
        List<LevelOfDetail> lods = ReflectionHelpers.getField(map, "mBasemapLOD");
        Point center = (Point) mapView.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE).getTargetGeometry();

        // pinch out to level 10 (geohash 5): 1001 and 1002 share drt2z, 1003 and 1004 stay single
        mapView.setViewpointCenterAsync(center, lods.get(10).getScale() * 1.5);
        gestures.onScaleEnd(null);
        assertEquals("[1, 1]", counts(overlay(map, "Work Orders")).toString());
        assertEquals("[2]", counts(overlay(map, "mixedClusterLayer")).toString());
        // below the lowest configured level (geohash 3): one cluster of all four
        mapView.setViewpointCenterAsync(center, lods.get(8).getScale() * 1.5);
        gestures.onScaleEnd(null);
        assertEquals("[]", counts(overlay(map, "Work Orders")).toString());
        assertEquals("[4]", counts(overlay(map, "mixedClusterLayer")).toString());

        // the drawer's "Work Orders" box unticked: kept in the prefs, its pins go, search skips it
        map.findViewById(R.id.left_action).performClick();
        shadowOf(getMainLooper()).idle();
        ExpandableListView drawer = (ExpandableListView) map.findViewById(R.id.nav_expand_list);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        assertEquals("Work", adapter.getGroup(0));
        View row = adapter.getChildView(0, 0, false, null, drawer);
        CheckBox box = row.findViewById(R.id.childCheckBox);
        assertTrue(box.isChecked());
        box.performClick();
        assertEquals("false", prefs.getString("LayerPref_Work", ""));
        assertFalse(overlay(map, "Work Orders").isVisible());
        assertEquals("[]", counts(overlay(map, "mixedClusterLayer")).toString());
        View again = adapter.getChildView(0, 0, false, null, drawer);
        assertFalse(((CheckBox) again.findViewById(R.id.childCheckBox)).isChecked());
        search(map, "pump", () -> app.getString(R.string.map_search_no_result).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(results(map).isEmpty());
    }

    @Test
    public void calloutPageDrivesTheMapThroughTheBridge() throws Exception {
        final EZMapActivity map = openMap();
        WebView detail = (WebView) map.findViewById(R.id.detailWebview);
        EZMaxJavaScriptInterface bridge = bridge(detail);

        // zoomto: the record of the data source by key, pinned and shown at the page's url
        bridge.zoomto("{\"dataSource\":\"WO\",\"key\":{\"id\":\"WONUM\",\"value\":\"1003\"},\"url\":\"app/workorder\"}");
        waitFor("zoomto", () -> callout(map)[1].contains("Lubricate conveyor"));
        assertEquals("http://" + server.getHostUrl() + "/app/workorder", callout(map)[0]);
        GraphicsOverlay selected = ReflectionHelpers.getField(map, "mSelectMultiplePinLayer");
        assertEquals(1, selected.getGraphics().size());

        // zoomtopoint: the panel shows the page's url for the point
        bridge.zoomtopoint("{\"point\":{\"latitude\":42.365,\"longitude\":-71.054},\"zoom\":15,\"url\":\"/app/workorder?WONUM=1004\"}");
        shadowOf(getMainLooper()).idle();
        assertEquals("http://" + server.getHostUrl() + "/app/workorder?WONUM=1004", shadowOf(detail).getLastLoadedUrl());

        // triggerevt search: the search bar's text is searched again
        ((EZMapSearchInputView) map.findViewById(R.id.search_bar_text)).setText("1002");
        bridge.triggerevt("{\"event\":\"search\"}");
        waitFor("search again", () -> callout(map)[1].contains("Inspect fire extinguishers"));

        // filter: the web page's onBoundsChanged of the data source gets the map's bounds and the filter
        bridge.filter("{\"dataSource\":\"WO\",\"filter\":{\"STATUS\":\"APPR\"}}");
        shadowOf(getMainLooper()).idle();
        String filter = loadedUrl(web);
        assertTrue(filter, filter.startsWith("javascript:") && filter.contains("onBoundsChangedWithFilter(eval.call(window, /map/bounds)(")
                && filter.contains("\"STATUS\":\"APPR\"") && filter.contains("\"xmin\""));

        // triggerMapEvent: the map closes and the web page receives the event
        bridge.triggerMapEvent("woSelected", "{\"WONUM\":\"1002\"}");
        shadowOf(getMainLooper()).idle();
        assertTrue(map.isFinishing());
        String js = loadedUrl(web);
        assertTrue(js, js.contains("CustomEvent(\"woSelected\", {detail:{\"WONUM\":\"1002\"}})"));
    }

    @Test
    public void offlineSiteBlockDownloadsTheServerZips() throws Exception {
        final EZMapActivity map = openMap();
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        DefaultMapViewOnTouchListener gestures = (DefaultMapViewOnTouchListener) shadowOf(mapView).getOnTouchListener();

        // drawer -> offline maps -> the server's site, shown as its block grid
        map.findViewById(R.id.left_action).performClick();
        map.findViewById(R.id.offlineMapDownloadButton).performClick();
        ListView sites = (ListView) map.findViewById(R.id.offlineMapSiteList);
        assertEquals("Boston yard", ((SiteItem) sites.getItemAtPosition(0)).getSiteTitle());
        assertEquals("0/2", ((SiteItem) sites.getItemAtPosition(0)).getSiteCount());
        shadowOf(sites).performItemClick(0);
        shadowOf(getMainLooper()).idle();

        // tap the west block, then download
        Point west = (Point) GeometryEngine.project(new Point(-71.05975, 42.3615, SpatialReference.create(4326)), mapView.getSpatialReference());
        android.graphics.Point tap = mapView.locationToScreen(west);
        gestures.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        GraphicsOverlay queued = ReflectionHelpers.getField(map, "mDownloadLayer");
        assertEquals(1, queued.getGraphics().size());
        map.findViewById(R.id.offlineDownloadTilesButton).performClick();
        waitFor("download", () -> ((SiteItem) sites.getItemAtPosition(0)).getSiteCount().equals("1/2")
                && !mapView.getMap().getOperationalLayers().isEmpty());

        // the block's package holds the rows inside it; the geodatabase's table is on the map
        File maps = new File(Environment.getExternalStorageDirectory(), "EMM Folders/EMMOfflineMaps");
        String tpk = new String(Files.readAllBytes(new File(maps, "BOSTON/BOSTON-W.tpk").toPath()), "UTF-8");
        assertTrue(tpk, tpk.contains("1001") && tpk.contains("1003") && !tpk.contains("1002"));
        assertEquals("2026-12-01 08:00:00", prefs.getString("BOSTON-W", ""));
        assertEquals("BOSTON", prefs.getString("OfflineDefaultSite", ""));
        FeatureLayer layer = (FeatureLayer) mapView.getMap().getOperationalLayers().get(0);
        assertEquals("WORKORDER", layer.getName());
        int features = 0;
        for (Object feature : layer.getFeatureTable().queryFeaturesAsync(new QueryParameters()).get()) {
            features++;
        }
        assertEquals(4, features);
    }

    @Test
    public void drawerClosingFetchesOnlyTheLayersLeftTickedOn() throws Exception {
        // the page shows no data source at first: Work Orders is off and not fetched
        final EZMapActivity map = loaded(openMap("{\"connectionMode\":1,\"dataSourceModules\":[]}"));
        assertFalse(overlay(map, "Work Orders").isVisible());
        assertEquals("false", prefs.getString("LayerPref_Work", ""));
        map.findViewById(R.id.left_action).performClick();
        shadowOf(getMainLooper()).idle();
        ExpandableListView drawer = (ExpandableListView) map.findViewById(R.id.nav_expand_list);
        final CheckBox box = drawer.getExpandableListAdapter().getChildView(0, 0, false, null, drawer).findViewById(R.id.childCheckBox);
        DrawerLayout layout = (DrawerLayout) map.findViewById(R.id.drawer_layout);

        // ticked on and off again before the drawer closes: nothing is fetched
        layout.openDrawer(Gravity.LEFT, false);
        box.performClick();
        box.performClick();
        layout.closeDrawer(Gravity.LEFT, false);
        waitFor("refresh", () -> !(Boolean) ReflectionHelpers.getField(map, "isRefreshing"));
        assertEquals("false", prefs.getString("LayerPref_Work", ""));
        assertFalse(new EZMaxDBHelper(map).checkTableExistence("TBL_MAP_WO"));

        // ticked on: the drawer's closing fetches the layer and shows its pins
        layout.openDrawer(Gravity.LEFT, false);
        box.performClick();
        layout.closeDrawer(Gravity.LEFT, false);
        waitFor("pins", () -> counts(overlay(map, "Work Orders")).size() == 4);
        assertEquals("true", prefs.getString("LayerPref_Work", ""));
    }

    @Test
    public void serverGoneBeforeTheDataArrivesEndsTheMapWithTheSessionMessage() throws Exception {
        final EZMapActivity map = openMap(WORK_ORDER_MAP);
        waitFor("config", () -> ReflectionHelpers.getField(map, "mMapJsonObject") != null);
        server.stop();
        server = null;
        final String expired = app.getString(R.string.please_check_session_to_refresh);
        waitFor("message", () -> expired.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(map.isFinishing());
    }
}
