package com.renreno.ezmaxmap;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen that keeps references to the collections built by EZMapVarsObject. It loads data
 * source objects onto graphics overlays from online bounds requests or offline queries.
 */
public class EZMapActivity extends FragmentActivity {
    private EZMapJsonObject mMapJsonObject;
    private EZMapVarsObject mMapVarsObject;
    private MapView mMapView;
    private ProgressBar mMapviewProgressbar;
    private Button mRefreshMapButton;
    private Button mRefreshMapButton_Landscape;
    private int mSpatialReference;
    private int mConnectionMode;
    private Context mContext = this;
    private String mServerToken = "";

    private ArrayList<String> mDataSourceKeyArray;
    private ArrayList<String> mDataSourceTitleArray;
    private ArrayList<String> mGetBoundsUrlArray;
    private ArrayList<String> mGetBoundsPartialUrlArray;
    private ArrayList<String> mCalloutOnlineUrlArray;
    private ArrayList<String> mCalloutOfflineUrlArray;
    private ArrayList<String> mDataSourcesArray;
    private ArrayList<String> mDataSourceModulesArray;

    private Map<String, String> mOnBoundsChanged;
    private LinkedHashMap<String, String> mEsriMapServersUrlMap;
    private LinkedHashMap<String, String> mEsriMapServersDisplayNameMap;
    private HashMap<String, Boolean> mDataSourceToLoadMap;
    private HashMap<String, String> mDataSourceOfflineQuery;
    private HashMap<String, JSONObject> mDataSourceOfflineQueryKeys;
    private ArrayList<String> mEsriMapModulesIdArray;

    private HashMap<String, ArcGISMapImageLayer> mEsriDynamicLayerMap;
    private HashMap<String, List<FeatureLayer>> mEsriFeatureLayerMap;
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private Map<String, Map<String, String>> mDsSearchFieldsMap;

    private HashMap<String, ArrayList<String>> mFeatureLayerFields;
    private HashMap<String, String> mFeatureLayerAlias;

    private WebView mCalloutWebview;
    private EZMaxDBHelper mDBHelper;
    private HashMap<String, GraphicsOverlay> mDataSourceKeyGraphicLayersMap;

    private JSONArray mZoomToPoint = new JSONArray();
    private JSONArray mZoomToObject = new JSONArray();
    private JSONArray mZoomToEsriObject = new JSONArray();

    private GraphicsOverlay mPinLayer = new GraphicsOverlay();
    private GraphicsOverlay mFeaturePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mMultiplePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mSelectMultiplePinLayer = new GraphicsOverlay();
    private List<GraphicsOverlay> mCustomGraphicMap = new ArrayList<>();

    private ArrayList<String> mToggledOnList = new ArrayList<>();

    private boolean isRefreshing = false;
    private List<String> mListDataHeader, mEsriDataHeader, mDSDataHeader;
    private HashMap<String, List<String>> mListChildData;
    private HashMap<String, List<Bitmap>> mListChildImage;
    private HashMap<String, Bitmap> mListImageHeader;

    /**
     * Builds the map variables from the JSON string and copies their collections into fields. It
     * sets up server layers and the geodatabase, then loads data online in a background thread or
     * offline directly. Any exception is only printed.
     */
    private void readMapJsonParam(String jsonObjString) {
        try {
            mMapVarsObject = new EZMapVarsObject(EZMapActivity.this, mMapJsonObject, mMapView, mMapviewProgressbar, jsonObjString);

            mDataSourceKeyArray = mMapVarsObject.getDataSourceKeyArray();
            mDataSourceTitleArray = mMapVarsObject.getDataSourceTitleArray();
            mGetBoundsUrlArray = mMapVarsObject.getGetBoundsUrlArray();
            mGetBoundsPartialUrlArray = mMapVarsObject.getGetBoundsPartialUrlArray();
            mCalloutOnlineUrlArray = mMapVarsObject.getCalloutOnlineUrlArray();
            mCalloutOfflineUrlArray = mMapVarsObject.getCalloutOfflineUrlArray();
            mDataSourcesArray = mMapVarsObject.getDataSourcesArray();
            mDataSourceModulesArray = mMapVarsObject.getDataSourceModulesArray();

            mOnBoundsChanged = mMapVarsObject.getOnBoundsChanged();
            mEsriMapServersUrlMap = mMapVarsObject.getEsriMapServersUrlMap();
            mEsriMapServersDisplayNameMap = mMapVarsObject.getEsriMapServersDisplayNameMap();
            mDataSourceToLoadMap = mMapVarsObject.getDataSourceToLoadMap();
            mDataSourceOfflineQuery = mMapVarsObject.getDataSourceOfflineQuery();
            mDataSourceOfflineQueryKeys = mMapVarsObject.getDataSourceOfflineQueryKeys();
            mEsriMapModulesIdArray = mMapVarsObject.getEsriMapModulesIdArray();

            mEsriDynamicLayerMap = mMapVarsObject.getEsriDynamicLayerMap();
            mEsriFeatureLayerMap = mMapVarsObject.getEsriFeatureLayerMap();
            mDataSourceLatLog = mMapVarsObject.getDataSourceLatLog();
            mDsSearchFieldsMap = mMapVarsObject.getDsSearchFieldsMap();

            mListDataHeader = mMapVarsObject.getListDataHeader();
            mEsriDataHeader = mMapVarsObject.getEsriDataHeader();
            mDSDataHeader = mMapVarsObject.getDSDataHeader();
            mListChildData = mMapVarsObject.getListChildData();
            mListChildImage = mMapVarsObject.getListChildImage();
            mListImageHeader = mMapVarsObject.getListImageHeader();

            mFeatureLayerFields = mMapVarsObject.getFeatureLayerFields();
            mFeatureLayerAlias = mMapVarsObject.getFeatureLayerAlias();

            // Server layers and the geodatabase are added before any data source objects are
            // loaded.
            setupEsriServerLayer();
            addGeoDB();

            Thread loadMapObject = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Delays the first bounds request 5 seconds after the thread starts. The
                        // viewpoint is read only after this wait.
                        Thread.sleep(5000);

                        for (Map.Entry<String, String> onBoundsUrl : mOnBoundsChanged.entrySet()) {
                            String dataSourceId = onBoundsUrl.getKey();
                            String url = onBoundsUrl.getValue();
                            boolean toBeSelected = false;
                            if (mDataSourceToLoadMap.containsKey(dataSourceId))
                                toBeSelected = mDataSourceToLoadMap.get(dataSourceId);

                            JSONObject extentObj = new JSONObject(getExtentBounds());

                            // Copies each extent entry with getString, so numeric bounds are sent
                            // as strings, e.g. 12.5 becomes "12.5". The center values added below
                            // are strings too.
                            Iterator<String> extentObjKeys = extentObj.keys();
                            JSONObject tempExtentObj = new JSONObject();
                            while (extentObjKeys.hasNext()) {
                                String keyxy = extentObjKeys.next();
                                String valxy = extentObj.getString(keyxy);
                                tempExtentObj.put(keyxy, valxy);
                            }

                            // Center of the visible extent, projected into the configured wkid.
                            // Projecting a point yields a point, so the cast holds.
                            Geometry centerPt = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
                            SpatialReference sr = SpatialReference.create(mSpatialReference);
                            Geometry geometryXY = GeometryEngine.project(centerPt, sr);
                            Point pointXY = (Point) geometryXY;
                            tempExtentObj.put("xcenter", String.valueOf(pointXY.getX()));
                            tempExtentObj.put("ycenter", String.valueOf(pointXY.getY()));

                            String finalURL = url;
                            // Appends with "&" when the URL already has a query string, otherwise
                            // starts one with "?". Example: "x/bounds" becomes
                            // "x/bounds?jsonParam=...&dataSourceId=...&toBeSelected=false".
                            if (url.indexOf("?") >= 0) {
                                finalURL += "&jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                            } else {
                                finalURL += "?jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                            }

                            if (mDataSourceToLoadMap.containsKey(dataSourceId)) {
                                // The index comes from the partial URL list. It is -1 when this
                                // exact URL is not in that list.
                                loadMapObjects(finalURL, mGetBoundsPartialUrlArray.indexOf(url));
                            }
                        }

                        // Graphic layers are set up only after every data source request has been
                        // issued.
                        setupEsriGraphicLayer();

                        finalizeMapLoading(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The offline path runs on the calling thread, including its 5 second sleep.
            if (mConnectionMode == 1)   // 1 = online, otherwise offline data is loaded
                loadMapObject.start();
            else
                loadOfflineData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For each data source that has an offline query and no key object, adds a filter to the query
     * so rows need non-null, non-empty values in both location columns. Then it hands the query to
     * the database helper.
     */
    private void loadOfflineData() {
        try {
            Thread.sleep(5000);

            for (Map.Entry<String, Boolean> datasource : mMapVarsObject.getDataSourceToLoadMap().entrySet()) {
                String dataSourceId = datasource.getKey();
                String query = "";

                if (mMapVarsObject.getDataSourceOfflineQuery().containsKey(dataSourceId))
                    query = mMapVarsObject.getDataSourceOfflineQuery().get(dataSourceId);

                JSONObject keyJsonObj;
                if (mMapVarsObject.getDataSourceOfflineQueryKeys().containsKey(dataSourceId))
                    keyJsonObj = mMapVarsObject.getDataSourceOfflineQueryKeys().get(dataSourceId);
                else
                    keyJsonObj = new JSONObject();

                // Data sources with an empty query or a non-empty key object produce nothing here.
                if (query.length() > 0 && keyJsonObj.length() == 0) {
                    if (query.length() > 0 && keyJsonObj.length() == 0) {
                        String finalQuery = "";
                        if (keyJsonObj.length() == 0) {
                            // The WHERE test is a case-insensitive substring match, so WHERE
                            // anywhere in the text, even inside a name, makes the filter join with
                            // AND. Example: "SELECT * FROM T" with columns A and B becomes "SELECT
                            // * FROM T WHERE A IS NOT NULL AND A != '' AND B IS NOT NULL AND B !=
                            // ''".
                            if (query.toUpperCase().contains("WHERE")) {
                                // Needs a list of at least two column names for this data source.
                                // A missing entry throws, and the outer catch then skips all
                                // remaining data sources and the final layer setup.
                                finalQuery = query + " AND " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " != ''" +
                                        " AND " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " != ''";
                            } else {
                                finalQuery = query + " WHERE " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " != ''" +
                                        " AND " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " != ''";
                            }
                        }
                        // Passes both the geodatabase feature table and the feature layer service
                        // table, plus the configured spatial reference.
                        mDBHelper.createOfflineClusterMapData(
                                finalQuery,
                                dataSourceId,
                                mConnectionMode,
                                mMapVarsObject.getDataSourceLatLog().get(dataSourceId),
                                keyJsonObj,
                                mMapVarsObject.getMapGeoDBFeatureTable(),
                                mMapVarsObject.getMapFeatureLayerServiceTable(),
                                SpatialReference.create(mSpatialReference));
                    } else {
                        String finalQuery = "";
                        String whereClause = "";
                        Iterator<String> keys = keyJsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (whereClause.length() == 0)
                                whereClause += " " + key + " IS NOT NULL";
                            else
                                whereClause += " AND " + key + " IS NOT NULL";
                        }

                        if (query.toUpperCase().contains("WHERE")) {
                            finalQuery = query + " AND " + whereClause;
                        } else {
                            finalQuery = query + " WHERE " + whereClause;
                        }

                        getOfflineQueryTables(mMapVarsObject.getMapGeoDBFeatureTable());
                        getOnlineQueryTables(mMapVarsObject.getMapFeatureLayerServiceTable());
                        mDBHelper.createOfflineClusterMapData(finalQuery, dataSourceId, mConnectionMode, mMapVarsObject.getDataSourceLatLog().get(dataSourceId), keyJsonObj, null, null, SpatialReference.create(mSpatialReference));
                    }
                }
            }

            // Runs once after every data source, as on the online path.
            setupEsriGraphicLayer();
            finalizeMapLoading(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadOfflineCallout(String calloutHtmlName) {
        File fileDir = mContext.getCacheDir();
        String mapLocationJsonStr = mDBHelper.getEMMLoginUserJsonInfo(mServerToken);
        int maxRowCount = mDBHelper.getUserTxCount(mServerToken);
        EZMaxMediaUtil.insertEMMDataToHtmlFile(fileDir.toString(), calloutHtmlName, mapLocationJsonStr, maxRowCount);

        String url = "file://" + fileDir + "/" + calloutHtmlName;
        mCalloutWebview.loadUrl(url);
    }

    private void addGraphicsWithAttr(Point point, PictureMarkerSymbol myPinSymbol, HashMap<String, Object> attributes, GraphicsOverlay myGraphicsLayer, int dataSourceOrderNum) {
        try {
            // Integer division happens before the float conversion, so order numbers 0 to 3 give
            // offset 0, 4 to 7 give 1, and 9 gives 2. The offset is stored on the symbol object,
            // so graphics sharing one symbol all show the last value set.
            myPinSymbol.setOffsetY(dataSourceOrderNum / 4);
            Graphic ptGraphic = new Graphic(point, attributes, myPinSymbol);
            myGraphicsLayer.getGraphics().add(ptGraphic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the overlays from the map view but keeps their graphics. The contains check makes a
     * repeat call do nothing.
     */
    private void removeAllGraphicLayers() {
        try {
            Set<String> keys = mDataSourceKeyGraphicLayersMap.keySet();
            for (String key : keys) {
                GraphicsOverlay tempGraphicLayer = mDataSourceKeyGraphicLayersMap.get(key);
                if (mMapView.getGraphicsOverlays().contains(tempGraphicLayer))
                    mMapView.getGraphicsOverlays().remove(tempGraphicLayer);
            }

            if (mMapView.getGraphicsOverlays().contains(mPinLayer))
                mMapView.getGraphicsOverlays().remove(mPinLayer);

            if (mMapView.getGraphicsOverlays().contains(mFeaturePinLayer))
                mMapView.getGraphicsOverlays().remove(mFeaturePinLayer);

            if (mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))
                mMapView.getGraphicsOverlays().remove(mMultiplePinLayer);

            if (mMapView.getGraphicsOverlays().contains(mSelectMultiplePinLayer))
                mMapView.getGraphicsOverlays().remove(mSelectMultiplePinLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties every data source overlay while leaving it attached to the map. A null overlay in
     * the map throws and stops the loop.
     */
    private void clearAllGraphics() {
        try {
            Set<String> keys = mDataSourceKeyGraphicLayersMap.keySet();
            for (String key : keys) {
                GraphicsOverlay tempGraphicLayer = mDataSourceKeyGraphicLayersMap.get(key);
                tempGraphicLayer.getGraphics().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the single, feature and select-multiple pin layers. The multiple pin layer keeps its
     * graphics. The first custom overlay, if any, is made visible again.
     */
    private void clearPinLayerGraphics() {
        try {
            mPinLayer.getGraphics().clear();

            mFeaturePinLayer.getGraphics().clear();

            mSelectMultiplePinLayer.getGraphics().clear();

            if (mCustomGraphicMap.size() > 0) {
                mCustomGraphicMap.get(0).setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes views before starting the worker, so it has to be called on the UI thread.
     */
    private void refreshToggleList() {
        mMapviewProgressbar.setVisibility(View.VISIBLE);
        isRefreshing = true;

        mRefreshMapButton.setVisibility(View.GONE);
        mRefreshMapButton_Landscape.setVisibility(View.GONE);
        // The zoom lists are replaced with new empty arrays rather than cleared.
        EZMaxJavaScriptInterface.count = 0; // reset the interface counter and the zoom lists
        mZoomToPoint = new JSONArray();
        mZoomToObject = new JSONArray();
        mZoomToEsriObject = new JSONArray();

        Thread refreshBtnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Map.Entry<String, String> onBoundsUrl : mOnBoundsChanged.entrySet()) {
                        String dataSourceId = onBoundsUrl.getKey();
                        String url = onBoundsUrl.getValue();
                        boolean toBeSelected = false;
                        if (mDataSourceToLoadMap.containsKey(dataSourceId))
                            toBeSelected = mDataSourceToLoadMap.get(dataSourceId);

                        JSONObject extentObj = new JSONObject(getExtentBounds());

                        Iterator<String> extentObjKeys = extentObj.keys();
                        JSONObject tempExtentObj = new JSONObject();
                        while (extentObjKeys.hasNext()) {
                            String keyxy = extentObjKeys.next();
                            String valxy = extentObj.getString(keyxy);
                            tempExtentObj.put(keyxy, valxy);
                        }

                        Geometry centerPt = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
                        SpatialReference sr = SpatialReference.create(mSpatialReference);
                        Geometry geometryXY = GeometryEngine.project(centerPt, sr);
                        Point pointXY = (Point) geometryXY;
                        tempExtentObj.put("xcenter", String.valueOf(pointXY.getX()));
                        tempExtentObj.put("ycenter", String.valueOf(pointXY.getY()));

                        String finalURL = url;
                        if (url.indexOf("?") >= 0) {
                            finalURL += "&jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                        } else {
                            finalURL += "?jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                        }

                        // Only data sources toggled on since the last refresh are requested. After
                        // each request, all overlays are removed and set up again.
                        if (mToggledOnList.contains(dataSourceId)) {
                            loadMapObjects(finalURL, mGetBoundsPartialUrlArray.indexOf(url));
                            removeAllGraphicLayers();
                            setupEsriGraphicLayer();
                        }
                    }

                    // Reassigned after the loop, so the next refresh requests nothing until
                    // sources are toggled on again.
                    mToggledOnList = new ArrayList<>();  //clear toggled on list

                    // true marks this as a refresh. The initial load passes false.
                    finalizeMapLoading(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshBtnThread.start();
    }

}
