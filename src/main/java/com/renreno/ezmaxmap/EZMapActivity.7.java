package com.renreno.ezmaxmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.ImageTiledLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity{
    private Context mContext = this;
    private EZMaxDBHelper mDBHelper;

    private SlidingUpPanelLayout mDetailSlideUp;
    private LinearLayout mDetailSlideUpLayout;
    private RelativeLayout mDragHandleView;
    private LinearLayout mDragExpandView;
    private ImageView mDragViewHandleButton, mDragViewDownButton, mDragViewSearchButton;
    private TextView mDragViewSearchText;

    private LinearLayout mLayerDownloadModeLayout;
    private WebView mDetailWebview;

    private String mHttpStr = "", mHostUrl = "", mPinDropCallOutOnline = "", mPinDropCallOutOffline = "", mFeatureLayerCalloutOnline = "", mFeatureLayerCalloutOffline = "", mOnlineListViewUrl = "", mOfflineListViewUrl = "";
    private Button mRefreshMapButton, mRefreshMapButton_Landscape;
    private ArrayList<String> mCalloutOnlineUrlArray, mCalloutOfflineUrlArray, mDataSourceKeyArray, mDataSourceTitleArray;
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private boolean isVectorOffline = false, isHitZoomLevel = false, isPortrait = false, isPerformSearch = false, isLoaded = false, isRefreshing = false;
    private JSONArray mZoomToPoint = new JSONArray(), mZoomToObject = new JSONArray(), mZoomToEsriObject = new JSONArray();

    private MapView mMapView;
    private int mConnectionMode;
    private GraphicsOverlay mSelectMultiplePinLayer = new GraphicsOverlay();
    private HashMap<String, GraphicsOverlay> mDataSourceKeyGraphicLayersMap;
    /**
     * Names each graphics overlay. The tap handler dispatches on these names.
     */
    private GraphicsOverlayNameMapping gonMapping = new GraphicsOverlayNameMapping();
    private List<GraphicsOverlay> mCustomGraphicMap = new ArrayList<>();
    private DefaultMapViewOnTouchListener mDefaultListener;
    private boolean mIsFromLongPress = false, longPressDropsPin = true;
    private List<LevelOfDetail> mBasemapLOD = new ArrayList<>();
    private float mDisplayDensity;
    private Map<String, Bitmap> mMapMarkerBitmap;
    private boolean isDownloadMode = false, isNetworkLost = false;
    /**
     * mZoom indexes mBasemapLOD, the levels of detail of the first base layer.
     */
    private int mMapProvider, mSpatialReference, mZoom = 14;
    private double mCenterLat, mCenterLog;
    private ArrayList<ArcGISMapImageLayer> mDynamicLayerArray;
    /**
     * mDownloadLayer holds the fills of blocks selected for download. mDownloadUILayer holds their
     * plus markers.
     */
    private GraphicsOverlay mDownloadLayer = new GraphicsOverlay();
    private GraphicsOverlay mDownloadUILayer = new GraphicsOverlay();
    private HashMap<String, Boolean> mDataSourceToLoadMap;
    /**
     * Map level at or above which the refresh button may be shown.
     */
    private int mRefreshZoomLimit = 10;
    /**
     * Hooks the map's load completion and installs the gesture listener. With no map set, it
     * returns before doing either.
     */
    private void setupEsriBaseLayer() {
        mDynamicLayerArray = new ArrayList<>();
        ArcGISMap map = mMapView.getMap();
        if(map == null) {
            return;
        }

        map.addDoneLoadingListener(new Runnable() {
            @Override
            public void run() {
                try {
                if (map.getLoadStatus() == LoadStatus.LOADED) {
                    try {
                        // The first base layer is tried as a vector tiled layer first. If that
                        // cast throws, it is read as an ImageTiledLayer. If both fail, the outer
                        // catch skips the rest of this listener, isLoaded stays false and
                        // readMapJsonParam is never scheduled.
                        ArcGISVectorTiledLayer baseLayer = (ArcGISVectorTiledLayer) map.getBasemap().getBaseLayers().get(0);
                        mBasemapLOD = baseLayer.getSourceInfo().getLevelsOfDetail();
                    } catch (Exception e) {
                        ImageTiledLayer baseLayer = (ImageTiledLayer) map.getBasemap().getBaseLayers().get(0);
                        mBasemapLOD = baseLayer.getTileInfo().getLevelsOfDetail();
                    }
                    mMapView.getLocationDisplay().startAsync();

                }

                try {
                    if (!isLoaded) {
                        // Initial viewpoint priority: mZoomToObject, only when mZoomToEsriObject
                        // is empty; then mZoomToPoint; then the configured centre, only when
                        // mZoomToEsriObject is empty. mZoomToObject holds lat/lng at indices 3 and
                        // 4, mZoomToPoint at 0 and 1. An empty lat or lng string leaves the
                        // viewpoint unchanged.
                        if (mZoomToObject.length() > 0 && mZoomToEsriObject.length() == 0) {
                            String lat = mZoomToObject.getString(3);
                            String lng = mZoomToObject.getString(4);
                            if (lat.length() > 0 && lng.length() > 0) {
                                // Point takes x then y, so longitude goes first. The point is
                                // built in mSpatialReference and projected into the view's
                                // reference before centring.
                                Point pinPt = new Point(Double.valueOf(lng).doubleValue(), Double.valueOf(lat).doubleValue(), SpatialReference.create(mSpatialReference));
                                pinPt = (Point) GeometryEngine.project(pinPt, mMapView.getSpatialReference());
                                // mZoom (14 by default) is an index into mBasemapLOD, so the
                                // basemap needs at least mZoom + 1 levels. A shorter list throws
                                // here, the catch below swallows it, the map keeps its own
                                // viewpoint and isLoaded is still set.
                                mMapView.setViewpointCenterAsync(pinPt, mBasemapLOD.get(mZoom).getScale());
                            }
                        } else if (mZoomToPoint.length() > 0) {
                            String lat = mZoomToPoint.getString(0);
                            String lng = mZoomToPoint.getString(1);
                            if (lat.length() > 0 && lng.length() > 0) {
                                Point pinPt = new Point(Double.valueOf(lng).doubleValue(), Double.valueOf(lat).doubleValue(), SpatialReference.create(mSpatialReference));
                                pinPt = (Point) GeometryEngine.project(pinPt, mMapView.getSpatialReference());
                                mMapView.setViewpointCenterAsync(pinPt, mBasemapLOD.get(mZoom).getScale());
                            }
                        } else if (mZoomToEsriObject.length() <= 0) {
                            Point myLocation = new Point(mCenterLog, mCenterLat, SpatialReference.create(mSpatialReference));
                            mMapView.setViewpointCenterAsync(myLocation, mBasemapLOD.get(mZoom).getScale());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // isLoaded is set before the delayed call is posted, so the initial centring and
                // readMapJsonParam run once even if the done-loading listener fires again.
                if(!isLoaded) {
                    isLoaded = true;
                    // runOnUiThread makes the Handler bind to the main looper, so readMapJsonParam
                    // runs on the UI thread whichever thread calls the listener. getExtentBounds()
                    // is evaluated only when the delayed runnable fires, 1500 ms later, so the
                    // extent reflects the viewpoint set just above.
                    runOnUiThread(() -> new Handler().postDelayed(() -> readMapJsonParam(getExtentBounds()), 1500));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            }
        });
        // touch listener handling fling, long press, scale and tap gestures on the map
        mDefaultListener = new DefaultMapViewOnTouchListener(this, mMapView) {
            @Override
            public boolean onFling(MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
                if(isDownloadMode) return false;
                // Only the ACTION_UP end of the fling is handled.
                if(event2.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // Fling handling is skipped entirely while a refresh is running.
                        if(!isRefreshing) {
                            // Below mRefreshZoomLimit a fling leaves the refresh buttons as they
                            // are. onScaleEnd hides them instead.
                            if(getCurrentMapLevel() >= mRefreshZoomLimit)
                                isHitZoomLevel = true;
                            else
                                isHitZoomLevel = false;
                            if (isHitZoomLevel) {
                                // Mode 1 uses the online server URLs and any other value takes the
                                // offline path. The refresh button appears only online, only
                                // without an active search, and only the variant matching the
                                // orientation.
                                if (mConnectionMode == 1) {
                                    if (isPortrait) {
                                        if (!isPerformSearch) {
                                            mRefreshMapButton.setVisibility(View.VISIBLE);
                                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                        } else {
                                            mRefreshMapButton.setVisibility(View.GONE);
                                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (!isPerformSearch) {
                                            mRefreshMapButton.setVisibility(View.GONE);
                                            mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                                        } else {
                                            mRefreshMapButton.setVisibility(View.GONE);
                                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                }
                            }

                            // After a long-press drop the first fling settles the panel: collapsed
                            // with a 200 margin in portrait, expanded with a 20 margin in
                            // landscape.
                            if(mIsFromLongPress) {
                                if(isPortrait) {
                                    mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    setDetailWebviewLayout("COLLAPSE");
                                    mDragViewHandleButton.setVisibility(View.VISIBLE);
                                    mDragViewDownButton.setVisibility(View.GONE);
                                    mDragHandleView.setVisibility(View.VISIBLE);
                                    mDragExpandView.setVisibility(View.GONE);
                                    if (isPerformSearch) {
                                        mDragViewSearchButton.setVisibility(View.VISIBLE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    } else {
                                        mDragViewSearchButton.setVisibility(View.GONE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    }
                                    marginLocateButton(200);
                                }
                                else {
                                    mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                    setDetailWebviewLayout("EXPAND");
                                    mDragViewHandleButton.setVisibility(View.GONE);
                                    mDragViewDownButton.setVisibility(View.VISIBLE);
                                    mDragHandleView.setVisibility(View.GONE);
                                    mDragExpandView.setVisibility(View.VISIBLE);
                                    if (isPerformSearch) {
                                        mDragViewSearchButton.setVisibility(View.VISIBLE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    } else {
                                        mDragViewSearchButton.setVisibility(View.GONE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    }
                                    marginLocateButton(20);
                                }
                                mIsFromLongPress = false;
                            }

                            // Clusters are recomputed after every fling and scale gesture for the
                            // new extent.
                            addGeoClusterToMapView(mConnectionMode);

                            // In offline mode the online basemap is restored only on the first
                            // fling after connectivity returns. isNetworkLost is set on any fling
                            // without internet.
                            if(mConnectionMode == 0){
                                if(EZMaxHttpUtil.isInternetAvailable()){
                                    if(isNetworkLost) {
                                        // Iterates a toArray() copy so removing from the
                                        // base-layer list inside the loop is allowed. Only the
                                        // first match is removed.
                                        for (Object item : mMapView.getMap().getBasemap().getBaseLayers().toArray()) {
                                            Layer urlLayer = (Layer) item;
                                            if (urlLayer.getName().equalsIgnoreCase("URL_Basemap")) {
                                                mMapView.getMap().getBasemap().getBaseLayers().remove(urlLayer);
                                                break;
                                            }
                                        }
                                        isNetworkLost = false;
                                        if(isVectorOffline){
                                            ArcGISVectorTiledLayer vtpkLayer = new ArcGISVectorTiledLayer("https://www.arcgis.com/home/item.html?id=63c47b7177f946b49902c24129b87252");
                                            vtpkLayer.setId("URL_Basemap");
                                            // Inserted at index 1 so the layer at index 0, whose
                                            // levels of detail were read at load, stays first.
                                            mMapView.getMap().getBasemap().getBaseLayers().add(1, vtpkLayer);
                                        }else{
                                            ArcGISTiledLayer normaLayer = new ArcGISTiledLayer("https://services.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer");
                                            normaLayer.setId("URL_Basemap");
                                            mMapView.getMap().getBasemap().getBaseLayers().add(1, normaLayer);
                                        }
                                        // Server layers and the expand list are rebuilt after the
                                        // basemap swap.
                                        setupEsriServerLayer();
                                        initExpandList();
                                    }
                                }else{
                                    isNetworkLost = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Long press does nothing in download mode or when pin dropping is switched off.
                if(isDownloadMode) return;
                if(!longPressDropsPin) return;
                try{
                    lostSearchFocus();
                    // convert screencoords to mappoint geometry
                    Point devicePoint  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()));
                    // The point is reported in both the configured reference (emmmap_*) and WGS
                    // 84, EPSG 4326 (emm4326_*).
                    Point userMapPoint = (Point) GeometryEngine.project(devicePoint, SpatialReference.create(mSpatialReference));
                    Point userGeoPoint = (Point) GeometryEngine.project(devicePoint, SpatialReference.create(4326));
                    JSONObject param = new JSONObject();
                    param.put("emmmap_x", String.valueOf(userMapPoint.getX()));
                    param.put("emmmap_y", String.valueOf(userMapPoint.getY()));
                    param.put("emm4326_x", String.valueOf(userGeoPoint.getX()));
                    param.put("emm4326_y", String.valueOf(userGeoPoint.getY()));

                    param.put("spatialReference", mSpatialReference + "");
                    param.put("provider", mMapProvider);

                    Envelope curLatLngExtent = getCurrentSeverSPExtent();
                    param.put("xmin", String.valueOf(curLatLngExtent.getXMin()));
                    param.put("xmax", String.valueOf(curLatLngExtent.getXMax()));
                    param.put("ymin", String.valueOf(curLatLngExtent.getYMin()));
                    param.put("ymax", String.valueOf(curLatLngExtent.getYMax()));
                    // The tap handler checks isfromlongpress, isfromsearch and isfrominit. A
                    // single-record pin carrying any of them does not open a dataset callout.
                    param.put("isfromlongpress", true);

                    Bitmap pinImg = mMapMarkerBitmap.get("DroppedPin");
                    // Pin icons are scaled to 40 dp wide and keep their aspect ratio. Example: an
                    // 80x120 bitmap gives a factor of 2.0. At density 3.0 it becomes 120 px wide
                    // and (120 / 2.0) * 3.0 = 180 px high. A missing "DroppedPin" entry ends in
                    // the catch below with no pin dropped.
                    double density = pinImg.getWidth() / 40.0;
                    float scale = getResources().getDisplayMetrics().density;
                    int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                    Resources res = getResources();
                    Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(40*scale), imageHeight, true);
                    // get() blocks the calling gesture thread until the symbol is built.
                    PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                    // add a new graphic to the graphics overlay
                    JSONArray callOutJSONArray = new JSONArray();
                    JSONObject callOutJSONObj = new JSONObject();
                    callOutJSONArray.put(param);
                    callOutJSONObj.put("DROPPED_PIN", callOutJSONArray);
                    dropPin(devicePoint, callOutJSONObj, myMapMarkerDroppedPin, "Pin Layer", "", "Dropped Pin");
                    // Recentres so the pin is not covered by the panel. In portrait the centre
                    // moves down by panel height / density px, which lifts the tapped spot that
                    // far above centre. Example: a 300 px panel at density 2.0 gives 150 px. In
                    // landscape the centre moves left by panel width / density + 150 px.
                    if(isPortrait){
                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                        devicePoint  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                        mMapView.setViewpointCenterAsync( devicePoint, mMapView.getMapScale());
                    }else{
                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                        devicePoint  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                        mMapView.setViewpointCenterAsync( devicePoint, mMapView.getMapScale());
                    }
                    // Consumed by the next fling, which settles the panel state once and then
                    // clears this flag.
                    mIsFromLongPress = true;

                    // get URL for initial WebView load
                    if (mConnectionMode == 1) {
                        String postUrl = mHttpStr + mHostUrl + mPinDropCallOutOnline;
                        // loadDataWithBaseURL cannot POST, so a page with a hidden form submits
                        // itself on load. This sends the callout JSON as the form field jsonParam
                        // to postUrl, which also serves as base and history URL.
                        String postData = "<!DOCTYPE html><html><body onload='document.frm1.submit()'>" +
                                "<form action='" + postUrl + "' method='post' name='frm1'>" +
                                "<textarea style=\"display:none;\" name='jsonParam'>" + callOutJSONObj.toString() + "</textarea>" +
                                "<br></form></body></html>";
                        mDetailWebview.loadDataWithBaseURL(postUrl, postData, "text/html", "UTF-8", postUrl);
                    } else {
                        //Run in offline mode
                        displayProgress("DETAILVIEW");
                        // Offline callouts load a URL built from the payload instead of posting
                        // it, and the progress view is shown first.
                        final String offlineUrl = getOfflineUrl(callOutJSONObj,mPinDropCallOutOffline);
                        loadOfflineDetailWebview(offlineUrl);
                    }
                    configSlideupUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                try {
                    // Unlike onFling, falling below mRefreshZoomLimit here hides both refresh
                    // buttons.
                    if (isDownloadMode) return;
                    if (getCurrentMapLevel() >= mRefreshZoomLimit) {
                        isHitZoomLevel = true;
                        if (mConnectionMode == 1) {
                            if (isPortrait) {
                                if (!isPerformSearch) {
                                    mRefreshMapButton.setVisibility(View.VISIBLE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                } else {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                }
                            } else {
                                if (!isPerformSearch) {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                                } else {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            mRefreshMapButton.setVisibility(View.GONE);
                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                        }
                    } else {
                        isHitZoomLevel = false;
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                    addGeoClusterToMapView(mConnectionMode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                try {
                    // Every tap closes the download mode layout and drops search focus before
                    // identifying.
                    mLayerDownloadModeLayout.setVisibility(View.GONE);
                    lostSearchFocus();
                    isHitZoomLevel = false;
                    final android.graphics.Point screenPoint = new android.graphics.Point((int) event.getX(), (int) event.getY());
                    boolean md = false;
                    boolean isTapFlagSet = false;
                    double tolerance = 10;
                    // get all layers that have graphics near the selected point
                    final ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyFuture = mMapView.identifyGraphicsOverlaysAsync(screenPoint, tolerance, md);
                    final ListenableFuture<List<IdentifyLayerResult>> identifyResult = mMapView.identifyLayersAsync(screenPoint, tolerance, md);

                    // Graphics overlays take precedence. Feature layers are considered only when
                    // no graphic is within the tolerance. Both identify calls start up front, and
                    // get() blocks until each finishes.
                    if (identifyFuture.get().size() > 0) {
                        GraphicsOverlay clickedLayer = identifyFuture.get().get(0).getGraphicsOverlay();
                        String clickedLayerName = gonMapping.get(clickedLayer);

                        Graphic result = null;
                        if (identifyFuture.get().size() > 0)
                            result = identifyFuture.get().get(0).getGraphics().get(0);
                        Point pinPt = getGeometryPoint(result.getGeometry());
                        // Tapping a block in the selectable grid marks it for download. A block
                        // already in mDownloadLayer, matched by equal extent, is ignored and the
                        // tap returns false.
                        if ("Offline Select Layer".equals(clickedLayerName)) {
                            boolean foundMatchBlock = false;
                            for(Object item: mDownloadLayer.getGraphics().toArray()){
                                Graphic mg = (Graphic) item;
                                if (mg.getGeometry().getExtent().equals(result.getGeometry().getExtent())) {
                                    foundMatchBlock = true;
                                    break;
                                }
                            }
                            if(foundMatchBlock) return false;

                            // Draw filled region
                            Polygon polygon = (Polygon) result.getGeometry();
                            // Set Fill symbol and color
                            SimpleFillSymbol.Style fillStyle = SimpleFillSymbol.Style.SOLID;
                            int fillColor = Color.parseColor("#99195ea8");
                            SimpleLineSymbol.Style outlineStyle = SimpleLineSymbol.Style.SOLID;
                            SimpleLineSymbol simpleLineSymbol = new SimpleLineSymbol(outlineStyle, Color.TRANSPARENT, 0);
                            SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(fillStyle, fillColor, simpleLineSymbol);
                            Graphic fillGraphic = new Graphic(polygon, simpleFillSymbol);
                            for (Map.Entry<String, Object> entry : result.getAttributes().entrySet()) {
                                fillGraphic.getAttributes().put(entry.getKey(),entry.getValue());
                            }
                            // Copies every attribute of the grid graphic, so BLOCKID carries over.
                            // It is read just below and must be present.
                            fillGraphic.getAttributes().put("STATUS", "DOWNLOAD");
                            // Registering the name on each selection lets later taps on a filled
                            // block reach the deselect branch. Repeating the put is harmless.
                            gonMapping.put("Offline Download Layer", mDownloadLayer);

                            // Add filled region to graphic layer
                            if(!mDownloadLayer.getGraphics().contains(fillGraphic))mDownloadLayer.getGraphics().add(fillGraphic);

                            Bitmap pullImg = BitmapFactory.decodeResource(getResources(), R.drawable.mapplus);
                            Resources res = getResources();
                            PictureMarkerSymbol myMapMarkerPullPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, pullImg)).get();

                            myMapMarkerPullPin.setWidth(30f);
                            myMapMarkerPullPin.setHeight(30f);
                            // The 30x30 plus icon is anchored at the block's bottom-right corner
                            // (xmax, ymin). The -15 / +15 offsets pull it inside the block.
                            myMapMarkerPullPin.setOffsetX(-15f);
                            myMapMarkerPullPin.setOffsetY(15f);

                            double x_pt = polygon.getExtent().getXMax();
                            double y_pt = polygon.getExtent().getYMin();
                            SpatialReference spatialReference = mMapView.getSpatialReference();
                            Point pt = new Point(x_pt, y_pt, spatialReference);

                            Graphic pullGraphic = new Graphic(pt, myMapMarkerPullPin);
                            String blockId = fillGraphic.getAttributes().get("BLOCKID").toString();
                            // STATUS "PLUS_<BLOCKID>" ties the marker to its block so deselecting
                            // can find and remove it.
                            pullGraphic.getAttributes().put("STATUS", "PLUS_" + blockId);
                            if(!mDownloadLayer.getGraphics().contains(pullGraphic))mDownloadUILayer.getGraphics().add(pullGraphic);

                            setDownloadButtonText();
                        } else if ("Offline Download Layer".equals(clickedLayerName)) {
                            String blockId = result.getAttributes().get("BLOCKID").toString();
                            mDownloadLayer.getGraphics().remove(result);
                            result.getGeometry();
                            for(Object item: mDownloadUILayer.getGraphics().toArray()){
                                Graphic pull = (Graphic) item;
                                if(pull.getAttributes().get("STATUS").toString().equals("PLUS_" + blockId)){
                                    mDownloadUILayer.getGraphics().remove(pull);
                                    break;
                                }
                            }
                            setDownloadButtonText();
                        } else {
                            // In download mode only the block layers react to taps.
                            if(isDownloadMode) return false;
                            if ("Pin Layer".equals(clickedLayerName)) {
                                String inputStr = result.getAttributes().get("PINJSON").toString();
                                JSONObject jsonData = new JSONObject(inputStr);
                                if (result != null){
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }

                                    ArrayList<String> dataSetKeysArray = new ArrayList<>();
                                    Iterator<String> it = jsonData.keys();
                                    while (it.hasNext()) {
                                        dataSetKeysArray.add(it.next());
                                    }

                                    // Keys come in JSONObject iteration order. An empty PINJSON
                                    // object makes get(0) throw, and the tap returns through the
                                    // outer catch.
                                    JSONArray jsonArray = jsonData.getJSONArray(dataSetKeysArray.get(0));
                                    if (dataSetKeysArray.size() <= 1 && jsonArray.length() <= 1) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                                        // Only a single record from one dataset opens that
                                        // dataset's callout, and only if it did not come from a
                                        // long press, search or init. Flagged records still set
                                        // isTapFlagSet, so the panel opens on whatever it already
                                        // shows.
                                        if (!jsonObj.optBoolean("isfromlongpress",false) && !jsonObj.optBoolean("isfromsearch", false) && !jsonObj.optBoolean("isfrominit", false)) {
                                            String datasetKey = jsonData.keys().next();

                                            boolean toBeSelected = false;
                                            // toBeSelected defaults to false for datasets absent
                                            // from mDataSourceToLoadMap.
                                            if (mDataSourceToLoadMap.containsKey(datasetKey))
                                                toBeSelected = mDataSourceToLoadMap.get(datasetKey);

                                            if (mConnectionMode == 1) {

                                                // mCalloutOnlineUrlArray, mCalloutOfflineUrlArray
                                                // and mDataSourceTitleArray are read by position in
                                                // mDataSourceKeyArray. A key missing from that list
                                                // gives index -1, and get() throws.
                                                String datasetUrlSuffix = mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey));
                                                final String detailViewUrl = mHttpStr + mHostUrl + datasetUrlSuffix + "?dataSourceId="
                                                        + URLEncoder.encode(datasetKey, "UTF-8") + "&toBeSelected=" + toBeSelected;
                                                loadDetailWebview(detailViewUrl, jsonData);
                                            } else {
                                                final String offlineUrl = getOfflineUrl(jsonData,mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey)));
                                                loadOfflineDetailWebview(offlineUrl);
                                            }
                                        }
                                    } else {
                                        if (mConnectionMode == 1) {
                                            final String detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl;
                                            loadDetailWebview(detailViewUrl, jsonData);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData,mOfflineListViewUrl);
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    }
                                    isTapFlagSet = true;
                                }
                            } else if ("Feature Pin Layer".equals(clickedLayerName)) {
                                String inputStr = result.getAttributes().get("PINJSON").toString();
                                JSONObject jsonData = new JSONObject(inputStr);
                                if (result != null){
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }
                                    if (mConnectionMode == 1) {
                                        String preParams = "?dataSourceId=" + URLEncoder.encode(result.getAttributes().get("DATASOURCEID").toString(), "UTF-8");
                                        final String detailViewUrl = mHttpStr + mHostUrl + mFeatureLayerCalloutOnline +preParams;
                                        loadDetailWebview(detailViewUrl, jsonData);
                                    } else {
                                        final String offlineUrl = getOfflineUrl(jsonData,mFeatureLayerCalloutOffline);
                                        loadOfflineDetailWebview(offlineUrl);
                                    }
                                    isTapFlagSet = true;
                                }
                            } else if ("Multiple Pin Layer".equals(clickedLayerName)) {
                                mSelectMultiplePinLayer.getGraphics().clear();
                                if (result != null){
                                    String inputStr = result.getAttributes().get("PINJSON").toString();
                                    JSONObject jsonData = new JSONObject(inputStr);
                                    String dataType = "";
                                    String datasetKey="";
                                    if(result.getAttributes().get("NATIVE_TYPE")!=null){
                                        dataType = result.getAttributes().get("NATIVE_TYPE").toString();
                                    }
                                    if(result.getAttributes().get("DATASOURCEID")!=null){
                                        datasetKey = result.getAttributes().get("DATASOURCEID").toString();
                                    }
                                    Bitmap pinImg = mMapMarkerBitmap.get("DroppedPin");
                                    if(dataType.equalsIgnoreCase("DS"))
                                        pinImg = mMapMarkerBitmap.get(jsonData.keys().next());
                                    // Same scaling at 50 dp wide. For NATIVE_TYPE "DS" the marker
                                    // is looked up by the first key of PINJSON, so every such
                                    // dataset key needs an entry in mMapMarkerBitmap.
                                    double density = pinImg.getWidth() / 50.0;
                                    float scale = getResources().getDisplayMetrics().density;
                                    int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                                    Resources res = getResources();
                                    Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(50*scale), imageHeight, true);
                                    PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                                    dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Select Multiple Pin Layer", "", "Search Result");
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }
                                    if (dataType.equalsIgnoreCase("DS")) {
                                        datasetKey = jsonData.keys().next();
                                        boolean toBeSelected = false;
                                        if (mDataSourceToLoadMap.containsKey(datasetKey))
                                            toBeSelected = mDataSourceToLoadMap.get(datasetKey);

                                        if (mConnectionMode == 1) {
                                            String datasetUrlSuffix = mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey));
                                            final String detailViewUrl = mHttpStr + mHostUrl + datasetUrlSuffix + "?dataSourceId=" + URLEncoder.encode(datasetKey, "UTF-8")
                                                    + "&toBeSelected=" + toBeSelected+"&fromList=true";
                                            loadDetailWebview(detailViewUrl, jsonData);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey)));
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    } else if (dataType.equalsIgnoreCase("ESRI")) {
                                        if (mConnectionMode == 1) {
                                            String preParams = "?dataSourceId=" + URLEncoder.encode(datasetKey, "UTF-8") + "&fromList=true";
                                            final String detailViewUrl = mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + preParams;
                                            loadDetailWebview(detailViewUrl, jsonData);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData, mFeatureLayerCalloutOffline);
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    }else if (dataType.equalsIgnoreCase("LIST")) {
                                        if (mConnectionMode == 1) {
                                            JSONObject tempJSON=new JSONObject();
                                            Iterator<String> it = jsonData.keys();
                                            while (it.hasNext()) {
                                                String key = it.next();
                                                String title = key;
                                                // Each dataset's array is wrapped under its display
                                                // title, {key: {title: [...]}}. Keys without a known
                                                // title use the key itself.
                                                if(mDataSourceKeyArray.contains(key))
                                                    title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));

                                                JSONObject vr=new JSONObject();
                                                vr.put(title, jsonData.getJSONArray(key)) ;
                                                tempJSON.put(key, vr);
                                            }

                                            final String detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl;
                                            loadDetailWebview(detailViewUrl, tempJSON);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData,mOfflineListViewUrl);
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    }
                                    isTapFlagSet = true;
                                }
                            } else if ("Select Multiple Pin Layer".equals(clickedLayerName)) {
                                String inputStr = result.getAttributes().get("PINJSON").toString();
                                JSONObject jsonData = new JSONObject(inputStr);
                                if (result != null) {
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }
                                    isTapFlagSet = true;
                                }
                            } else {
                                // Graphics layer of a custom data source
                                String dataSourceName = clickedLayerName;
                                Set<String> keys = mDataSourceKeyGraphicLayersMap.keySet();
                                // Custom data source overlays are named by their dataset key and
                                // must be registered in mDataSourceKeyGraphicLayersMap. Unknown
                                // names fall through, and the tap counts as empty.
                                if (dataSourceName != null && keys.contains(dataSourceName)) {
                                    // Move to custom callout view
                                    clearPinLayerGraphics();

                                    if (result != null) {
                                        if(isPortrait){
                                            float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                            Point centerPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                            mMapView.setViewpointCenterAsync(centerPt, mMapView.getMapScale());
                                        }else{
                                            float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                            Point centerPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                            mMapView.setViewpointCenterAsync( centerPt, mMapView.getMapScale());
                                        }
                                        String cluster = result.getAttributes().get("clusterCount").toString();
                                        // A single-record cluster is hidden and its overlay kept
                                        // in mCustomGraphicMap. It is replaced by a "Custom Layer"
                                        // pin, and the record is read from the database by _id
                                        // within the current server extent.
                                        if(cluster.equalsIgnoreCase("1")) {
                                            String uuid = (String) result.getAttributes().get("_id");
                                            Envelope extent = getCurrentSeverSPExtent();
                                            mCustomGraphicMap.add(clickedLayer);
                                            result.setVisible(false);
                                            Bitmap pinImg = mMapMarkerBitmap.get(dataSourceName);
                                            double density = pinImg.getWidth() / 50.0;
                                            float scale = getResources().getDisplayMetrics().density;
                                            int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                                            Resources res = getResources();
                                            Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(50*scale), imageHeight, true);
                                            PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                                            JSONObject jsonData;
                                            String datasetTitle;
                                            if (mConnectionMode == 1) {
                                                jsonData = mDBHelper.getDataWithId(uuid, dataSourceName, extent, mDataSourceLatLog.get(dataSourceName), SpatialReference.create(mSpatialReference), mConnectionMode);
                                                datasetTitle = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceName));
                                                dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Custom Layer", "", datasetTitle);
                                                boolean toBeSelected = false;
                                                if (mDataSourceToLoadMap.containsKey(dataSourceName))
                                                    toBeSelected = mDataSourceToLoadMap.get(dataSourceName);

                                                String datasetUrlSuffix = mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceName));
                                                final String detailViewUrl = mHttpStr + mHostUrl + datasetUrlSuffix + "?dataSourceId=" +URLEncoder.encode(dataSourceName, "UTF-8")
                                                        + "&toBeSelected=" + toBeSelected;
                                                loadDetailWebview(detailViewUrl, jsonData);
                                            } else {
                                                jsonData = mDBHelper.getDataWithId(uuid, dataSourceName, extent, mDataSourceLatLog.get(dataSourceName), SpatialReference.create(mSpatialReference), mConnectionMode);
                                                datasetTitle = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceName));
                                                dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Custom Layer", "", datasetTitle);
                                                final String offlineUrl = getOfflineUrl(jsonData, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceName)));
                                                loadOfflineDetailWebview(offlineUrl);
                                                configSlideupUI();
                                            }
                                            isTapFlagSet = true;
                                        }else{

                                            if (result.getAttributes().get("isSameXYCluster").toString().equalsIgnoreCase("true")) {
                                                // cluster of pins at the same location
                                                String clusterUUID = (String) result.getAttributes().get("_id");

                                                // _id of a same-location cluster is a
                                                // comma-separated list of "<dataset>_<uuid>"
                                                // entries. Each entry is split at its last
                                                // underscore, so dataset keys may contain
                                                // underscores but uuids may not. Example:
                                                // "ds_a_12,ds_a_13,ds_b_7" gives {ds_a: "12,13",
                                                // ds_b: "7"}. An entry with no underscore makes
                                                // substring(0, -1) throw, and the tap falls to the
                                                // outer catch.
                                                String[] uuidArray = clusterUUID.split(",");
                                                HashMap<String, String> uuidHashMapList = new HashMap<String, String>();
                                                for (int i = 0; i < uuidArray.length; i++) {
                                                    String uuidStr = uuidArray[i];
                                                    String datasetStr = uuidStr.substring(0, uuidStr.lastIndexOf("_"));
                                                    String uuidValueStr = uuidStr.substring(uuidStr.lastIndexOf("_") + 1);
                                                    if (uuidHashMapList.containsKey(datasetStr))
                                                        uuidHashMapList.put(datasetStr, uuidHashMapList.get(datasetStr) + "," + uuidValueStr);
                                                    else
                                                        uuidHashMapList.put(datasetStr, uuidValueStr);
                                                }

                                                Envelope extent = getCurrentSeverSPExtent();
                                                JSONObject jsonData = mDBHelper.getDataWithMixId(uuidHashMapList, extent, mDataSourceLatLog, SpatialReference.create(mSpatialReference),mConnectionMode);
                                                mCustomGraphicMap.add(clickedLayer);
                                                result.setVisible(false);

                                                Bitmap pinImg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cluster);
                                                double density = pinImg.getWidth() / 50.0;
                                                float scale = getResources().getDisplayMetrics().density;
                                                int imageHeight = (int) ((pinImg.getHeight()/density) * scale);

                                                Bitmap bitmap = Bitmap.createScaledBitmap(pinImg, (int)(50*scale), imageHeight, true);
                                                // Canvas needs a mutable bitmap, so the scaled icon
                                                // is copied as a mutable ARGB_8888 bitmap before the
                                                // count is drawn on it.
                                                Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                                Canvas c = new Canvas(bmp);
                                                Paint p = new Paint();
                                                p.setColor(Color.WHITE);
                                                // Text size ends up 22 * density px (11 * density,
                                                // then doubled). Example: at density 3.0 the count
                                                // is drawn at 66 px.
                                                p.setTextSize(11f*scale);
                                                p.setTextSize(p.getTextSize()*2);
                                                Rect bounds = new Rect();
                                                p.getTextBounds(cluster, 0, cluster.length(), bounds);
                                                // Integer maths centres the count horizontally and
                                                // places the baseline so the text is centred
                                                // vertically. Example: a 150x150 icon with 40x30
                                                // text bounds draws at x = 55, baseline y = 90.
                                                c.drawText(cluster, ((bmp.getWidth() - bounds.width()) / 2), ((bmp.getHeight() + bounds.height()) / 2), p);

                                                Resources res = getResources();
                                                // Scaling to the bitmap's own size leaves the
                                                // dimensions unchanged.
                                                Bitmap bitmapImg = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);

                                                PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                                                dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Custom Layer", "", "List View");

                                                if (mConnectionMode == 1) {
                                                    JSONObject tempJSON=new JSONObject();
                                                    Iterator<String> it = jsonData.keys();
                                                    while (it.hasNext()) {
                                                        String key = it.next();
                                                        String title = key;
                                                        if(mDataSourceKeyArray.contains(key))
                                                            title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));

                                                        JSONObject vr=new JSONObject();
                                                        vr.put(title, jsonData.getJSONArray(key)) ;
                                                        tempJSON.put(key, vr);
                                                    }

                                                    String detailViewUrl ;
                                                    // fromCluster is appended with & or ? depending on
                                                    // whether the list URL already has a query.
                                                    if (mOnlineListViewUrl.contains("?"))
                                                        detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl+"&fromCluster=true";
                                                    else
                                                        detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl+"?fromCluster=true";

                                                    loadDetailWebview(detailViewUrl, tempJSON);
                                                } else {
                                                    final String offlineUrl = getOfflineUrl(jsonData,mOfflineListViewUrl);
                                                    loadOfflineDetailWebview(offlineUrl);
                                                }
                                                isTapFlagSet = true;
                                            } else {
                                                int zoom = getCurrentMapLevel();
                                                // Tapping a cluster of distinct locations zooms in
                                                // two levels around it. When the current level is
                                                // within two of the last level of detail, get()
                                                // throws and the tap ends in the outer catch.
                                                // isTapFlagSet stays false here, so the panel is
                                                // hidden and clusters are redrawn again below.
                                                double scale = mBasemapLOD.get(zoom + 2).getScale();
                                                mMapView.setViewpointCenterAsync(pinPt, scale);
                                                addGeoClusterToMapView(mConnectionMode);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (identifyResult.get().size() > 0) {
                        if(isDownloadMode) return false;
                        FeatureLayer layerTapped = (FeatureLayer)identifyResult.get().get(0).getLayerContent();
                        Feature feature = (Feature) identifyResult.get().get(0).getElements().get(0);
                        Point pinPt;
                        // Non-point features are pinned where the finger landed, not at a vertex
                        // of their geometry.
                        if (feature.getGeometry().getGeometryType() != GeometryType.POINT) {
                            pinPt = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()));
                        } else {
                            pinPt = (Point) feature.getGeometry();
                        }
                        Set<String> properties = feature.getAttributes().keySet();
                        String callOutStr = "";
                        JSONObject jsonObj = new JSONObject();
                        try {
                            Iterator<String> it = properties.iterator();

                            while (it.hasNext()) {
                                String key = it.next();
                                // Null attributes are skipped. The rest are URL-encoded into the
                                // payload, and the layer name serves as DATASOURCEID.
                                if (feature.getAttributes().get(key) != null){// default callout -- everything
                                    callOutStr += key + ": " + feature.getAttributes().get(key) + "\n";
                                    jsonObj.put(key,URLEncoder.encode(feature.getAttributes().get(key).toString(),"UTF-8"));
                                }
                            }

                            jsonObj.put("emmmap_type", "ESRI");

                            Point userMapPoint = (Point) GeometryEngine.project(pinPt, SpatialReference.create(mSpatialReference));
                            Point userGeoPoint = (Point) GeometryEngine.project(pinPt, SpatialReference.create(4326));

                            jsonObj.put("emmmap_x", String.valueOf(userMapPoint.getX()));
                            jsonObj.put("emmmap_y", String.valueOf(userMapPoint.getY()));
                            jsonObj.put("emm4326_x", String.valueOf(userGeoPoint.getX()));
                            jsonObj.put("emm4326_y", String.valueOf(userGeoPoint.getY()));

                            Envelope curLatLngExtent = getCurrentSeverSPExtent();
                            jsonObj.put("xmin", String.valueOf(curLatLngExtent.getXMin()));
                            jsonObj.put("xmax", String.valueOf(curLatLngExtent.getXMax()));
                            jsonObj.put("ymin", String.valueOf(curLatLngExtent.getYMin()));
                            jsonObj.put("ymax", String.valueOf(curLatLngExtent.getYMax()));
                            jsonObj.put("DATASOURCEID", layerTapped.getName());

                            Bitmap pinImg = mMapMarkerBitmap.get("DroppedFeaturePin");
                            double density = pinImg.getWidth() / 40.0;
                            float scale = getResources().getDisplayMetrics().density;
                            int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                            Resources res = getResources();
                            Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(40*scale), imageHeight, true);
                            PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();

                            // add a new graphic to the graphics overlay
                            JSONArray callOutJSONArray = new JSONArray();
                            JSONObject callOutJSONObj = new JSONObject();
                            callOutJSONArray.put(jsonObj);
                            callOutJSONObj.put("DROPPED_PIN", callOutJSONArray);
                            dropPin(pinPt, callOutJSONObj, myMapMarkerDroppedPin, "Feature Pin Layer", layerTapped.getName(), layerTapped.getName());

                            if(isPortrait){
                                float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                mMapView.setViewpointCenterAsync(pinPt, mMapView.getMapScale());
                            }else{
                                float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                            }

                            if (mConnectionMode == 1) {
                                String preParams = "?dataSourceId=" + URLEncoder.encode(layerTapped.getName(), "UTF-8");
                                final String detailViewUrl = mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + preParams;
                                loadDetailWebview(detailViewUrl, callOutJSONObj);
                            } else {
                                final String offlineUrl = getOfflineUrl(callOutJSONObj,mFeatureLayerCalloutOffline);
                                loadOfflineDetailWebview(offlineUrl);
                            }
                            isTapFlagSet = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // When nothing handled the tap, pins are cleared and the panel is hidden.
                    // Otherwise it opens collapsed in portrait or expanded in landscape. A panel
                    // that is already COLLAPSED is left as is in either orientation.
                    if(!isTapFlagSet){
                        clearPinLayerGraphics();
                        addGeoClusterToMapView(mConnectionMode);
                        if(mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                            mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                            marginLocateButton(20);
                        }
                    }else {
                        if(mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            if (isPortrait) {
                                mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                setDetailWebviewLayout("COLLAPSE");
                                mDragHandleView.setVisibility(View.VISIBLE);
                                mDragExpandView.setVisibility(View.GONE);
                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility(View.VISIBLE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility(View.GONE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                }
                                marginLocateButton(200);
                            } else {
                                mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                setDetailWebviewLayout("EXPAND");
                                mDragHandleView.setVisibility(View.GONE);
                                mDragExpandView.setVisibility(View.VISIBLE);
                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility(View.VISIBLE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility(View.GONE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                }
                                marginLocateButton(20);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures still report the tap as consumed.
                    return true;
                }
                return true;
            }
            @Override
            public boolean onRotate (MotionEvent event, double rotationAngle){
                // Overridden without calling the default handler, so a two-finger rotation does
                // not rotate the map.
                return true;
            }
        };
        mMapView.setOnTouchListener(mDefaultListener);
    }

}
