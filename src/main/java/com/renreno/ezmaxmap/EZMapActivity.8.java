package com.renreno.ezmaxmap;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.data.VectorTileCache;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.models.EZMapBasemap;
import com.renreno.ezmaxmap.models.EZMapBasemapViewModel;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class EZMapActivity extends FragmentActivity {

    private EZMaxDBHelper mDBHelper;

    /**
     * Pin click state is static, so it is shared by every instance of this activity and outlives
     * any single one.
     */
    private static JSONObject mPinClickedJson = new JSONObject();
    private static String mPinClickedKey = "";
    private static String mPinClickedUrl = "";
    private static JSONObject mPinLookup = new JSONObject();
    private static boolean isPinClicked = false;

    private Context mContext = this;
    private SharedPreferences mAppPrefs;

    private String mServerToken = "";
    private String mMapJsonParam = "";
    private JSONObject mMapJsonWS;
    private EZMapJsonObject mMapJsonObject;
    private EZMapVarsObject mMapVarsObject;

    private MapView mMapView;
    private String mBaseMapUrl = "", mPinDropCallOutOnline = "", mPinDropCallOutOffline = "", mPinDropImageUrl = "";
    private String mFeatureLayerCalloutOnline = "", mFeatureLayerCalloutOffline = "", mFeatureLayerCalloutImageUrl = "",
            mOnlineListViewUrl = "", mOfflineListViewUrl = "";
    private boolean isVectorOnline = false, isVectorOffline = false;
    private String mDataQueryLimitRadius = "", mDataQueryLimitUnit = "", mDataListLimit = "";
    private Map<String, String> mDsCategoryTitleMap;
    private Map<String, Boolean> mDsCategoryOfflineUseMap;
    private Map<String, Bitmap> mMapMarkerBitmap;
    private Map<String, List<String>> mDsKeyCategoryMap;
    private Map<Integer, Integer> mClusterLevelMap = new HashMap<>();

    private int mMapProvider, mConnectionMode, mSpatialReference;
    private double mCenterLat, mCenterLog;
    private int mZoom = 14, mRefreshZoomLimit = 10;
    private boolean isHitZoomLevel = false;

    private boolean isPerformSearch = false;
    private JSONArray mZoomToPoint = new JSONArray();
    private JSONArray mZoomToObject = new JSONArray();
    private JSONArray mZoomToEsriObject = new JSONArray();
    private Map<String, Boolean> mRetrievalMap;

    private GraphicsOverlay mPinLayer = new GraphicsOverlay();
    private GraphicsOverlay mFeaturePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mMultiplePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mSelectMultiplePinLayer = new GraphicsOverlay();

    private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
    private Graphic mCurSelectGraphic = null;

    private JSONArray mOfflineSites = new JSONArray();

    private ArrayList<EZMapBasemap> mBasemaps = new ArrayList<>();
    private int mBasemapSelectedIndex = 0;
    private EZMapBasemapViewModel mBasemapViewModel;

    private TextView mDragViewTitle, mDragViewSearchText;
    private LinearLayout mOfflineMapDownloadLayout;

    // Copies the app database to external storage as "EZMax_DB".
    private void copyFile() {
        try {
            File sd = mContext.getExternalFilesDir(null);
            Environment.getDataDirectory();
            // When there is no writable external files directory, nothing is copied and nothing is
            // logged.
            if (sd != null && sd.canWrite()) {
                String currentDBPath = EZMaxDBHelper.DB_PATH;
                String backupDBPath = "EZMax_DB";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // A single transfer of the source size; an existing "EZMax_DB" file is
                    // overwritten.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            Log.w("Settings Backup", e);
        }
    }

    private String getOfflineUrl(JSONObject jsonObj, String url) {
        String pUrl = "";
        try {
            // The click state is set before the HTML is built, so it holds even if a later step
            // throws.
            isPinClicked = true;
            mPinClickedJson = jsonObj;
            // Only the first key of the pin JSON is kept. On an empty object this throws, the
            // method returns "", and the click flag and JSON set above stay as they are.
            mPinClickedKey = jsonObj.keys().next();
            mPinLookup = new JSONObject();
            for(Map.Entry<String, Boolean> entry: mMapVarsObject.getDataSourceToLoadMap().entrySet()) {
                mPinLookup.put(entry.getKey(), entry.getValue());
            }

            String cacheDir = mContext.getCacheDir().toString();
            // Relative names are joined under the cache directory with exactly one slash, so
            // "/callout.html" and "callout.html" both give "<cacheDir>/callout.html".
            String fullUrl = (url.startsWith("/") ? cacheDir + url : cacheDir + "/" + url);

            String mEMMLoginUserJsonInfo = mDBHelper.getEMMLoginUserJsonInfo(mServerToken);
            int userTxCount = mDBHelper.getUserTxCount(mServerToken);
            // Dropped pins carry no paging, so every count is zero under the "DROPPED_PIN" data
            // source key.
            JSONObject paginationInfo = new JSONObject();
            paginationInfo.put("total", 0);
            paginationInfo.put("pagenum", 0);
            paginationInfo.put("pagesize", 0);
            paginationInfo.put("totalpages", 0);
            JSONObject dsPaginationJson = new JSONObject();
            dsPaginationJson.put("DROPPED_PIN", paginationInfo);

            EZMaxMediaUtil.insertEMMDataToHtmlFile(cacheDir, url, mEMMLoginUserJsonInfo, jsonObj.toString(), dsPaginationJson.toString(), userTxCount, null);

            pUrl = fullUrl.startsWith("/") ? "file://" + fullUrl : "file:///" + fullUrl;

            // This drops the first character, so "/callout.html" is stored as "callout.html". An
            // empty url throws here, after the file has already been written.
            mPinClickedUrl = url.substring(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pUrl;
    }

    private void displayLayersTemp() {
        try {
            for (Map.Entry<String, List<FeatureLayer>> entry : mMapVarsObject.getEsriFeatureLayerMap().entrySet()) {
                // Layer preferences are comma-separated booleans in layer order, for example
                // "true,false". Anything other than "true" (any case) counts as false.
                String preferences = mAppPrefs.getString("LayerPref_" + (entry.getKey()), "");
                if (preferences.length() > 0) {
                    String[] visibleList = preferences.split(",");
                    for (int i = 0; i < visibleList.length; i++) {
                        // This loop has no bounds check. A preference list longer than the layer
                        // list throws, which ends every remaining step, including the cluster
                        // reset.
                        entry.getValue().get(i).setVisible(Boolean.valueOf(visibleList[i]));
                    }
                }
            }

            for (Map.Entry<String, List<String>> entry : mDsKeyCategoryMap.entrySet()) {
                String key = entry.getKey();
                List<String> layerKeys = entry.getValue();
                String preferences = mAppPrefs.getString("LayerPref_" + (key), "");
                if (preferences.length() > 0) {
                    String[] visibleList = preferences.split(",");
                    for (int i = 0; i < visibleList.length; i++) {
                        // Entries past the end of the key list, or keys with no overlay, are
                        // skipped.
                        if (i <= layerKeys.size() - 1 && mGraphicLayersMap.containsKey(layerKeys.get(i))) {
                            mGraphicLayersMap.get(layerKeys.get(i)).setVisible(Boolean.valueOf(visibleList[i]));
                        }
                    }
                }
            }
            // The mixed cluster layer is always shown, whatever the stored preferences say, and
            // clusters are then rebuilt for the current mode.
            mGraphicLayersMap.get("mixedClusterLayer").setVisible(true);
            addGeoClusterToMapView(mConnectionMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLayersTemp() {
        try {
            // This hides every operational layer and overlay without changing the saved
            // preferences; displayLayersTemp restores visibility from them.
            for (Layer layer : mMapView.getMap().getOperationalLayers()) {
                layer.setVisible(false);
            }
            for (Map.Entry<String, GraphicsOverlay> entry : mGraphicLayersMap.entrySet()) {
                entry.getValue().setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void dropPin(Point mapPoint, JSONObject jsonObj, PictureMarkerSymbol pictureMarkerSymbol, String layerName, String dsKey, String title) {
        try {
            // The multiple pin layer is not cleared here; it is only replaced when it is the
            // target.
            mPinLayer.getGraphics().clear();
            mFeaturePinLayer.getGraphics().clear();
            mSelectMultiplePinLayer.getGraphics().clear();
            // While a search is running, the titles are left alone.
            if (!isPerformSearch) {
                mDragViewTitle.setText(title);
                mDragViewSearchText.setText(title);
            }
            Bitmap pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
            pinBitmap = Bitmap.createScaledBitmap(pinBitmap, 32, 40, false);
            BitmapDrawable pinDrawable = new BitmapDrawable(getResources(), pinBitmap);
            PictureMarkerSymbol pinSymbol = new PictureMarkerSymbol(pinDrawable);

            Map<String, Object> attributes = new HashMap<>();
            attributes.put("PINJSON", jsonObj.toString());
            attributes.put("DATASOURCEID", dsKey);

            PictureMarkerSymbol selectedSymbol = (pictureMarkerSymbol != null) ? pictureMarkerSymbol : pinSymbol;
            // The offset is always half the scaled pin height (40 / 2 = 20), even when a caller
            // symbol of a different size is used. A caller symbol is changed in place.
            selectedSymbol.setOffsetY(pinBitmap.getHeight() / 2);
            Graphic selectedPin = new Graphic(mapPoint, attributes, selectedSymbol);
            // This is recorded even when layerName matches no case and the graphic is never added.
            mCurSelectGraphic = selectedPin;

            switch (layerName) {
                case "Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mPinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mPinLayer);
                    }
                    // The overlay is replaced, not just cleared, so any overlay reference held
                    // elsewhere no longer points at the one on the map.
                    mPinLayer = new GraphicsOverlay();
                    mMapView.getGraphicsOverlays().add(mPinLayer);
                    mPinLayer.getGraphics().add(selectedPin);
                    break;
                case "Feature Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mFeaturePinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mFeaturePinLayer);
                    }
                    mFeaturePinLayer = new GraphicsOverlay();
                    mMapView.getGraphicsOverlays().add(mFeaturePinLayer);
                    mFeaturePinLayer.getGraphics().add(selectedPin);
                    break;
                case "Multiple Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mMultiplePinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mMultiplePinLayer);
                    }
                    mMultiplePinLayer = new GraphicsOverlay();
                    mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                    mMultiplePinLayer.getGraphics().add(selectedPin);
                    break;
                case "Select Multiple Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mSelectMultiplePinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mSelectMultiplePinLayer);
                    }
                    mSelectMultiplePinLayer = new GraphicsOverlay();
                    mMapView.getGraphicsOverlays().add(mSelectMultiplePinLayer);
                    mSelectMultiplePinLayer.getGraphics().add(selectedPin);
                    break;
                // "Custom Layer" shares mPinLayer with "Pin Layer", so each one replaces the
                // other's pin.
                case "Custom Layer":
                    if (mMapView.getGraphicsOverlays().contains(mPinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mPinLayer);
                    }
                    mPinLayer = new GraphicsOverlay();
                    mMapView.getGraphicsOverlays().add(mPinLayer);
                    mPinLayer.getGraphics().add(selectedPin);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeMapView() {
        try {
            // Any exception while reading the config skips all remaining fields and the map setup;
            // fields that were already assigned keep their new values.
            mMapJsonObject = new EZMapJsonObject(this, new JSONObject(mMapJsonParam), mMapJsonWS);

            mZoom = mMapJsonObject.getZoom();
            mRefreshZoomLimit = mMapJsonObject.getRefreshZoomLimit();
            isHitZoomLevel = mMapJsonObject.isHitZoomLevel();
            mMapProvider = mMapJsonObject.getMapProvider();
            mConnectionMode = mMapJsonObject.getConnectionMode();
            mSpatialReference = mMapJsonObject.getSpatialReference();

            mBaseMapUrl = mMapJsonObject.getBaseMapUrl();
            isVectorOnline = mMapJsonObject.isVector();
            isVectorOffline = mMapJsonObject.isVectorOffline();
            mMapMarkerBitmap = mMapJsonObject.getMapMarkerBitmap();

            mPinDropCallOutOnline = mMapJsonObject.getPinDropCallOutOnline();
            mPinDropCallOutOffline = mMapJsonObject.getPinDropCallOutOffline();
            mPinDropImageUrl = mMapJsonObject.getPinDropImageUrl();
            mFeatureLayerCalloutOnline = mMapJsonObject.getFeatureLayerCalloutOnline();
            mFeatureLayerCalloutOffline = mMapJsonObject.getFeatureLayerCalloutOffline();
            mFeatureLayerCalloutImageUrl = mMapJsonObject.getFeatureLayerCalloutImageUrl();
            mOnlineListViewUrl = mMapJsonObject.getOnlineListViewUrl();
            mOfflineListViewUrl = mMapJsonObject.getOfflineListViewUrl();
            mDataListLimit = mMapJsonObject.getDataListLimit();
            mClusterLevelMap = mMapJsonObject.getClusterLevelMap();
            mDataQueryLimitRadius = mMapJsonObject.getDataQueryLimitRadius();
            mDataQueryLimitUnit = mMapJsonObject.getDataQueryLimitUnit();
            mDsCategoryTitleMap = mMapJsonObject.getDsCategoryTitleMap();
            mDsCategoryOfflineUseMap = mMapJsonObject.getDsCategoryOfflineUseMap();

            mCenterLat = mMapJsonObject.getCenterLat();
            mCenterLog = mMapJsonObject.getCenterLog();
            mZoomToPoint = mMapJsonObject.getZoomToPoint();
            mZoomToObject = mMapJsonObject.getZoomToObject();
            mZoomToEsriObject = mMapJsonObject.getZoomToEsriObject();

            mRetrievalMap = mMapJsonObject.getRetrievalMap();
            mOfflineSites = mMapJsonObject.getOfflineSites();
            // The download layout is only ever hidden here, never shown again.
            if (mOfflineSites.length() == 0) {
                mOfflineMapDownloadLayout.setVisibility(View.GONE);
            }

            // Order matters: initBasemap reads the connection mode, URL and vector flags assigned
            // above, and both later calls run after the map has been set.
            initBasemap();
            addOtherLayers(mConnectionMode);
            setupEsriBaseLayer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBasemap() {
        try {
            mMapView.setAttributionTextVisible(false);
            if (mConnectionMode == 1) {
                mBasemapViewModel = ViewModelProviders.of(this).get(EZMapBasemapViewModel.class);
                for (int i = 0; i < mMapJsonObject.getBasemaps().length(); i++) {
                    try {
                        JSONObject basemapJson = mMapJsonObject.getBasemaps().getJSONObject(i);
                        mBasemaps.add(new EZMapBasemap(basemapJson));
                    } catch (Exception ex) {
                        // The first unreadable entry stops the loop. Entries read before it are
                        // kept, and later ones are skipped.
                        break;
                    }
                }
                mBasemapViewModel.basemaps.setValue(mBasemaps);

                // The observer reads mBasemaps when it fires, not when it is registered. The
                // fallback entries added below are therefore the ones it selects from.
                mBasemapViewModel.index.observe(this, index -> {
                    mMapView.getMap().setBasemap(mBasemaps.get(index).getMap());
                    for (int i = 0; i < mBasemaps.size(); i++) {
                        if (index == i) {
                            mBasemaps.get(i).setIsSelected(true);
                        } else {
                            mBasemaps.get(i).setIsSelected(false);
                        }
                    }
                    mBasemapSelectedIndex = index;
                });

                // With nothing configured, two defaults are added (street and imagery), so the
                // selector button stays visible. With a configured URL there is only one entry, so
                // the button is hidden.
                if (mBasemaps.isEmpty()) {
                    if (mBaseMapUrl.length() == 0) {
                        if (isVectorOnline) {
                            mBasemaps.add(new EZMapBasemap("https://www.arcgis.com/home/item.html?id=63c47b7177f946b49902c24129b87252",
                                    true, getString(R.string.map_basemap_street_name), R.drawable.street_map_icon));
                        } else {
                            mBasemaps.add(new EZMapBasemap("https://services.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer",
                                    false, getString(R.string.map_basemap_street_name), R.drawable.street_map_icon));
                        }
                        mBasemaps.add(new EZMapBasemap("https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer",
                                false, getString(R.string.map_basemap_satellite_name), R.drawable.satellite_map_icon));

                    } else {
                        mBasemaps.add(new EZMapBasemap(mBaseMapUrl,
                                isVectorOnline, getString(R.string.map_basemap_default_name), R.drawable.street_map_icon));
                    }
                }

                // A map must be set before the index is pushed, because the observer calls
                // setBasemap on the current map.
                mMapView.setMap(new ArcGISMap(mBasemaps.get(0).getMap()));
                // Setting index 0 fires the observer, which marks entry 0 as selected and records
                // the index.
                mBasemapViewModel.index.setValue(0);

            } else {
                // Even outside mode 1, a reachable network gets the online street basemap.
                // isVectorOffline picks vector or raster tiles to match the downloaded format.
                if (EZMaxHttpUtil.isInternetAvailable()) {
                    ArcGISMap map;
                    if (isVectorOffline) {
                        ArcGISVectorTiledLayer arcGISOnlineLayer = new ArcGISVectorTiledLayer("https://www.arcgis.com/home/item.html?id=63c47b7177f946b49902c24129b87252");
                        arcGISOnlineLayer.setId("URL_Basemap");
                        Basemap basemap = new Basemap(arcGISOnlineLayer);
                        map = new ArcGISMap(basemap);
                    } else {
                        ArcGISTiledLayer arcGISOnlineLayer = new ArcGISTiledLayer("https://services.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer");
                        arcGISOnlineLayer.setId("URL_Basemap");
                        Basemap basemap = new Basemap(arcGISOnlineLayer);
                        map = new ArcGISMap(basemap);
                    }

                    map.setMaxScale(71);
                    mMapView.setMap(map);

                } else if (isVectorOffline) {
                    File mapDownloadFolder = mMapJsonObject.getMapDownloadFolder();
                    // The vector package is expected in a "basemap" subfolder, while the raster
                    // package sits directly in the download folder.
                    File offlineMap = new File(mapDownloadFolder.getAbsolutePath() + "/basemap/basemap.vtpk");

                    if (offlineMap.exists()) {
                        VectorTileCache vectorBasemapCache = new VectorTileCache(offlineMap.getAbsolutePath());
                        ArcGISVectorTiledLayer vectorLayer = new ArcGISVectorTiledLayer(vectorBasemapCache);
                        vectorLayer.setId("Basemap");

                        Basemap basemap = new Basemap(vectorLayer);
                        ArcGISMap onlineVectorMap = new ArcGISMap(basemap);
                        onlineVectorMap.setMaxScale(71);

                        mMapView.setMap(onlineVectorMap);
                    } else {
                        // No map is set in this case, so the "MAPVIEW" progress is hidden here
                        // instead of waiting for a load that will never come.
                        if (!EZMaxHttpUtil.isInternetAvailable()) hideProgress("MAPVIEW");
                    }

                } else {

                    File mapDownloadFolder = mMapJsonObject.getMapDownloadFolder();
                    File offlineMap = new File(mapDownloadFolder.getAbsolutePath() + "/basemap.tpk");

                    if (offlineMap.exists()) {

                        TileCache tileCache = new TileCache(offlineMap.getAbsolutePath());
                        ArcGISTiledLayer tpkLayer = new ArcGISTiledLayer(tileCache);
                        tpkLayer.setId("Basemap");

                        Basemap basemap = new Basemap(tpkLayer);
                        ArcGISMap offlineMapTemp = new ArcGISMap(basemap);
                        offlineMapTemp.setMaxScale(71);

                        mMapView.setMap(offlineMapTemp);
                    } else {
                        if (!EZMaxHttpUtil.isInternetAvailable()) hideProgress("MAPVIEW");
                    }
                }

            }

            ImageView bBtnBasemapSelector = (ImageView) findViewById(R.id.button_basemap_selector);
            // Outside mode 1 this method adds nothing to mBasemaps, so the selector is hidden
            // unless entries were already present.
            if (mBasemaps.size() < 2) {
                bBtnBasemapSelector.setVisibility(View.GONE);
            } else {
                bBtnBasemapSelector.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
