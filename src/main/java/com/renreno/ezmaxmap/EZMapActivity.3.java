package com.renreno.ezmaxmap;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for viewing the map and the features in the map.
 */
public class EZMapActivity extends FragmentActivity {

    /**
     * Per data source id, the names of the coordinate fields. Index 0 is read as the Y field and
     * index 1 as the X field.
     */
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private HashMap<String, ArrayList<String>> mFeatureLayerFields;
    /**
     * mDataSourceTitleArray, mDataSourceKeyArray and both callout URL arrays are indexed in
     * parallel. The position of an id in mDataSourceKeyArray picks its title and its callout URLs.
     */
    private ArrayList<String> mDataSourceTitleArray;
    private ArrayList<String> mDataSourceKeyArray;
    private ArrayList<String> mCalloutOnlineUrlArray;
    private ArrayList<String> mCalloutOfflineUrlArray;
    private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
    private HashMap<String, Boolean> mDataSourceToLoadMap;
    private String mHttpStr = "";
    private String mHostUrl = "";
    private String mFeatureLayerCalloutOnline = "";
    private String mFeatureLayerCalloutOffline = "";
    private String mOnlineListViewUrl = "";
    private String mOfflineListViewUrl = "";
    /**
     * Maximum number of records listed per search. It is held as a decimal string and parsed each
     * time it is compared.
     */
    private String mDataListLimit = "";
    /**
     * Index into mBasemapLOD used when several hits are shown. The list must have more entries
     * than this value.
     */
    private int mZoom = 14;
    private int mSpatialReference;
    private int mMapProvider;
    /**
     * 1 selects the TBL_MAP_ tables and the online views. Any other value selects the
     * TBL_MAP_OFFLN_ tables and, in the text search result, the offline views.
     */
    private int mConnectionMode;

    private boolean isPerformSearch = false; //keep track of whether the searchBar is performing search currently.
    private boolean isRefreshing = false; //keep track of whether the searchBar is refreshing map currently.
    private MapView mMapView;
    private EZMapVarsObject mMapVarsObject;
    private Context mContext = this;
    private TextView mDragViewTitle;
    private TextView mDragViewSearchText;
    private ProgressBar mMapviewProgressbar;
    private SlidingUpPanelLayout mDetailSlideUp;
    private Map<String, Map<String, String>> mDsSearchFieldsMap;
    private Button mRefreshMapButton;
    private Button mRefreshMapButton_Landscape;
    private EZMaxDBHelper mDBHelper;
    /**
     * Starts out detached from the map. It is added to the map view, and re-created if it was
     * removed, only when the first pin is placed.
     */
    private GraphicsOverlay mMultiplePinLayer = new GraphicsOverlay();
    private GraphicsOverlayNameMapping gonMapping = new GraphicsOverlayNameMapping();
    private List<LevelOfDetail> mBasemapLOD = new ArrayList<>();

    /**
     * Runs a map search for the text typed in the search bar and shows the hits as pins and in the
     * detail panel. Input containing a comma with only numeric parts is a coordinate search. Any
     * other input is matched against the local data source tables first and then against visible
     * feature layers. The method waits on ListenableFuture.get() for identify and query calls, so
     * running it on the UI thread would stall the UI until they finish. View changes here go
     * through runOnUiThread.
     */
    private void performSearch(final String searchInputStr) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMapviewProgressbar.setVisibility(View.VISIBLE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            });
            //if map is in refreshing mode, skip performing function
            if (isRefreshing)
                return;
            runOnUiThread(new Runnable() {
                public void run() {
                    lostSearchFocus();
                }
            });
            //if do search, display all layers that had been hidden previously.
            if (isPerformSearch)
                displayLayersTemp();
            //if the searchInputStr is empty, clear pins in the multiple pin layer.
            if (searchInputStr.length() == 0) {
                // An empty search ends search mode and removes earlier result pins. This return
                // and the refresh return above both end the method before the hideProgress call at
                // the bottom.
                isPerformSearch = false;
                mMultiplePinLayer.getGraphics().clear();
                mMapviewProgressbar.setVisibility(View.GONE);
                return;
            } else
                isPerformSearch = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    mDragViewTitle.setText(searchInputStr);
                    mDragViewSearchText.setText(searchInputStr);
                }
            });
            mMultiplePinLayer.getGraphics().clear();
            lostSearchFocus();
            ArrayList<com.esri.arcgisruntime.mapping.view.Graphic> resultIdentifiedGraphics = new ArrayList<>();
            ArrayList<String > resultLayerNames = new ArrayList<>();
            ArrayList<com.esri.arcgisruntime.mapping.view.Graphic> esriDS_Graphics = new ArrayList<>();
            JSONObject esriDS_DS = new JSONObject();
            JSONObject coordinateDS = new JSONObject();
            JSONObject searchDS = new JSONObject();
            JSONObject allDS = new JSONObject();
            boolean isCoordinateSearch = false;
            //search text without parentheses when it contains ","
            String searchText = searchInputStr;
            clearPinLayerGraphics();
            PictureMarkerSymbol droppedPinSymbol = createSymbol("DroppedPin", 30);
            PictureMarkerSymbol droppedPinSymbolSelected = createSymbol("DroppedPin", 50);
            //if searchInputStr contains "," we assume it's coordinate search
            if (searchInputStr.indexOf(",") >= 0) {
                String tempString = searchInputStr.replace("(", "");
                tempString = tempString.replace(")", "");
                searchText = tempString;
                String[] coordinateParams = tempString.split(",");
                boolean isIntervalPartsDigit = coordinateParams.length > 0;
                for (int i = 0; i < coordinateParams.length; i++) {
                    // A part counts as numeric when only digits remain after dropping '-', '.' and
                    // parentheses. A part containing a space fails this check, so "1, 2" is
                    // handled as a text search, not a coordinate search.
                    if (!TextUtils.isDigitsOnly(coordinateParams[i].replace("-", "").
                            replace(".", "").replace("(", "").
                            replace(")", ""))) {
                        isIntervalPartsDigit = false;
                        break;
                    }
                }
                isCoordinateSearch = isIntervalPartsDigit;

                //if all parts are numeric, look for data source records at the coordinate
                if (isIntervalPartsDigit) {
                    int resultDsLimit = 0;
                    for (int i = 0; i < mDataSourceKeyArray.size(); i++) {
                        String dataSourceId = mDataSourceKeyArray.get(i);
                        ArrayList<String> latLogval = mDataSourceLatLog.get(dataSourceId);
                        JSONObject dsJson;
                        // The visibility of the data source overlay, looked up by title, decides
                        // whether the source is searched. Hidden sources are skipped.
                        GraphicsOverlay layer = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceId)));

                        if (layer.isVisible()) {
                            // A source without its local table has no cached records, so it is
                            // skipped rather than queried.
                            if (mConnectionMode == 1) {
                                if (!mDBHelper.checkTableExistence("TBL_MAP_" + dataSourceId))
                                    continue;
                            } else {
                                if (!mDBHelper.checkTableExistence("TBL_MAP_OFFLN_" + dataSourceId))
                                    continue;
                            }
                            // The first comma part is used as Y and the second as X. For example,
                            // "(40.5,-3.7)" queries x = -3.7 and y = 40.5 in the configured
                            // spatial reference.
                            dsJson = mDBHelper.getDataWithCoordinates(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                                    dataSourceId, latLogval, SpatialReference.create(mSpatialReference), mConnectionMode);
                            if (dsJson.length() > 0) {
                                JSONArray dataArray = dsJson.getJSONArray(dataSourceId);
                                resultDsLimit += dataArray.length();
                                JSONArray newdataArray = new JSONArray();
                                if (resultDsLimit > Integer.valueOf(mDataListLimit)) {
                                    // resultDsLimit is a running total over all sources, so only
                                    // the part of this source that still fits under the cap is
                                    // kept. Example: with a cap of 50, 40 earlier records and 25
                                    // here, the total is 65 and the overflow 15, so the first 10
                                    // are kept. Once the total is past the cap, any later source
                                    // has a loop bound of zero or less and gets an empty array.
                                    for (int j = 0; j < dataArray.length() - (resultDsLimit - Integer.valueOf(mDataListLimit)); j++) {
                                        newdataArray.put(dataArray.getJSONObject(j));
                                    }
                                } else {
                                    newdataArray = dsJson.getJSONArray(dataSourceId);
                                }
                                coordinateDS.put(dataSourceId, newdataArray);
                            }//End of if
                        }//End of if
                    }   //End of for
                    //if is coordinate search and no DS layer found, identify the feature layer and graphic layer.
                    if (coordinateDS.length() == 0) {
                        Point point = new Point(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                                SpatialReference.create(mSpatialReference));
                        Point mapPoint = (Point) GeometryEngine.project(point, mMapView.getSpatialReference());
                        android.graphics.Point screenPoint = mMapView.locationToScreen(mapPoint);
                        for (Layer fl : mMapView.getMap().getOperationalLayers()) {
                            if (fl.isVisible()) {
                                // The tolerance of 10 is in device-independent pixels around the
                                // screen point. Only the first visible operational layer is
                                // identified, so at most one name is collected.
                                final ListenableFuture<IdentifyLayerResult> identifyFuture = mMapView.identifyLayerAsync(fl, screenPoint, 10, false);
                                IdentifyLayerResult result = identifyFuture.get();
                                Layer layer1 = (Layer) result.getLayerContent();
                                resultLayerNames.add(layer1.getName());
                                break;
                            }
                        }
                        for (GraphicsOverlay graphicLyr : mMapView.getGraphicsOverlays()) {
                            if (graphicLyr.isVisible()) {
                                final ListenableFuture<IdentifyGraphicsOverlayResult> identifyFutureForGraphicLayer = mMapView.identifyGraphicsOverlayAsync(graphicLyr, screenPoint, 10, false);
                                // Only the first visible overlay that returns a hit contributes,
                                // and only its first graphic.
                                List<Graphic> identifiedGraphics = identifyFutureForGraphicLayer.get().getGraphics();
                                if (identifiedGraphics != null && identifiedGraphics.size() > 0) {
                                    resultIdentifiedGraphics.add(identifiedGraphics.get(0));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            //if isCoordinateSearch and coordinateDS is found, load DS json
            if (coordinateDS.length() > 0) {
                ArrayList<Graphic> graphicArray = new ArrayList<>();
                Iterator<String> Iterator = coordinateDS.keys();
                while (Iterator.hasNext()) {
                    String dataSourceId = Iterator.next();
                    ArrayList<String> latLog = mDataSourceLatLog.get(dataSourceId);
                    JSONArray recordsArray = coordinateDS.getJSONArray(dataSourceId);
                    for (int i = 0; i < recordsArray.length(); i++) {
                        JSONObject recordObj = recordsArray.getJSONObject(i);
                        // Records with a null or empty X or Y value get no pin, but they stay in
                        // coordinateDS for the list view.
                        if (recordObj.isNull(latLog.get(1)) || recordObj.isNull(latLog.get(0)) ||
                                recordObj.optString(latLog.get(1), "").length() == 0 || recordObj.optString(latLog.get(0), "").length() == 0)
                            continue;
                        Point objPoint = new Point(Float.valueOf(recordObj.getString(latLog.get(1))), Float.valueOf(recordObj.getString(latLog.get(0))), SpatialReference.create(mSpatialReference));
                        objPoint = (Point) GeometryEngine.project(objPoint, mMapView.getSpatialReference());
                        JSONObject JSONDataSet = new JSONObject();
                        JSONArray DataSet = new JSONArray();
                        DataSet.put(recordObj);
                        JSONDataSet.put(dataSourceId, DataSet);
                        Map<String, Object> graphicAttr = new HashMap<>();
                        graphicAttr.put("PINJSON", JSONDataSet.toString());
                        // NATIVE_TYPE records what kind of pin this is. "LIST" marks a source that
                        // had several records at the searched coordinate.
                        if (recordsArray.length() > 1)
                            graphicAttr.put("NATIVE_TYPE", "LIST");
                        else
                            graphicAttr.put("NATIVE_TYPE", "DS");
                        // JSONDataSet holds a single key, so this is always dataSourceId. The same
                        // holds for the other keys().next() calls on pin JSON below.
                        String keyId = (String) JSONDataSet.keys().next();
                        PictureMarkerSymbol droppedPinSymbolOther = createSymbol(keyId, 30);
                        // Shifts the marker vertically by half its height, so the image is
                        // anchored at its edge rather than its centre.
                        droppedPinSymbolOther.setOffsetY(droppedPinSymbolOther.getHeight() / 2);
                        Graphic gr = new Graphic(objPoint, graphicAttr, droppedPinSymbolOther);
                        graphicArray.add(gr);
                        // The pin overlay may have been removed from the map view. In that case a
                        // new one is created, registered under "Multiple Pin Layer" and attached
                        // before any graphic is added.
                        if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                            mMultiplePinLayer = new GraphicsOverlay();
                            gonMapping.put("Multiple Pin Layer",mMultiplePinLayer);
                            mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                        }
                        mMultiplePinLayer.getGraphics().add(gr);
                    } // end looping through array of records in data source
                }// end looping through json of data sources
                // A single pin is drawn a second time with the 50-sized symbol to mark it as
                // selected, and its callout opens directly. It is always typed "DS" here, even if
                // the first pin was typed "LIST".
                if (graphicArray.size() == 1) {
                    Graphic gr = graphicArray.get(0);
                    Point pt = (Point) gr.getGeometry();
                    Map<String, Object> graphicAttr = new HashMap<>();
                    JSONObject pinJson = new JSONObject(graphicArray.get(0).getAttributes().get("PINJSON").toString());
                    graphicAttr.put("PINJSON", graphicArray.get(0).getAttributes().get("PINJSON").toString());
                    graphicAttr.put("NATIVE_TYPE", "DS");
                    String key = (String) pinJson.keys().next();
                    PictureMarkerSymbol droppedPinSymbolSelected_DS = createSymbol(key, 50);
                    droppedPinSymbolSelected_DS.setOffsetY(droppedPinSymbolSelected_DS.getHeight() / 2);
                    Graphic pinResult = new Graphic(pt, graphicAttr, droppedPinSymbolSelected_DS);
                    mMultiplePinLayer.getGraphics().add(pinResult);
                    mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
                    boolean toBeSelected = false;
                    // toBeSelected stays false for ids that have no entry in mDataSourceToLoadMap.
                    if (mDataSourceToLoadMap.containsKey(key))
                        toBeSelected = mDataSourceToLoadMap.get(key);
                    loadDetailWebview(mHttpStr + mHostUrl + mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(key)) + "?dataSourceId=" + URLEncoder.encode(key, "UTF-8") + "&toBeSelected=" + toBeSelected, pinJson);
                } else {
                    String tempString = searchInputStr.replace("(", "");
                    tempString = tempString.replace(")", "");
                    String[] coordinateParams = tempString.split(",");
                    Point pt = new Point(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                            SpatialReference.create(mSpatialReference));
                    Point mapPoint = (Point) GeometryEngine.project(pt, mMapView.getSpatialReference());
                    mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
                    JSONObject allSet = new JSONObject();
                    Iterator<String> iterator = coordinateDS.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String key_title = key;
                        if (mDataSourceKeyArray.contains(key))
                            key_title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));
                        JSONObject DataSet = new JSONObject();
                        DataSet.put(key_title, coordinateDS.getJSONArray(key));
                        allSet.put(key, DataSet);
                    }
                    loadDetailWebview(mHttpStr + mHostUrl + mOnlineListViewUrl, allSet);
                }
            } else if (resultIdentifiedGraphics.size() > 0) {
                ArrayList<Graphic> resultPins = new ArrayList<>();
                for (int i = 0; i < resultIdentifiedGraphics.size(); i++) {
                    com.esri.arcgisruntime.mapping.view.Graphic gr = resultIdentifiedGraphics.get(i);
                    String layerName = resultLayerNames.get(i);
                    Point pt = getGeometryPoint(gr.getGeometry());
                    JSONObject DataSet = new JSONObject();
                    try {
                        for (String attr : gr.getAttributes().keySet()) {
                            // Attribute values are URL-encoded as UTF-8 before going into the pin
                            // JSON. A failure on one graphic is logged and only that pin is
                            // skipped.
                            DataSet.put(attr, URLEncoder.encode(gr.getAttributes().get(attr).toString(), "UTF-8"));
                        }
                        DataSet.put("emmmap_type", "ESRI");
                        // emmmap_x/y are in the configured spatial reference and emm4326_x/y in
                        // WKID 4326 (WGS 84 longitude and latitude). The extent bounds are sent
                        // along with them.
                        Point tmpPt = (Point) GeometryEngine.project(pt, SpatialReference.create(mSpatialReference));
                        Point latLngPT = (Point) GeometryEngine.project(pt, SpatialReference.create(4326));
                        DataSet.put("emmmap_x", String.valueOf(tmpPt.getX()));
                        DataSet.put("emmmap_y", String.valueOf(tmpPt.getY()));
                        DataSet.put("emm4326_x", String.valueOf(latLngPT.getX()));
                        DataSet.put("emm4326_y", String.valueOf(latLngPT.getY()));
                        Envelope env = getCurrentSeverSPExtent();
                        DataSet.put("xmin", String.valueOf(env.getXMin()));
                        DataSet.put("xmax", String.valueOf(env.getXMax()));
                        DataSet.put("ymin", String.valueOf(env.getYMin()));
                        DataSet.put("ymax", String.valueOf(env.getYMax()));
                        JSONObject JSONDataSet = new JSONObject();
                        JSONArray DataSetArray = new JSONArray();
                        DataSetArray.put(DataSet);
                        JSONDataSet.put("DROPPED_PIN", DataSetArray);
                        Map<String, Object> graphicAttr = new HashMap<>();
                        graphicAttr.put("PINJSON", JSONDataSet.toString());
                        graphicAttr.put("DATASOURCEID", layerName);
                        graphicAttr.put("NATIVE_TYPE", "ESRI");
                        droppedPinSymbol.setOffsetY(droppedPinSymbol.getHeight() / 2);
                        Graphic newGR = new Graphic(pt, graphicAttr, droppedPinSymbol);
                        resultPins.add(newGR);
                        if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                            mMultiplePinLayer = new GraphicsOverlay();
                            gonMapping.put("Multiple Pin Layer", mMultiplePinLayer);
                            mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                        }
                        mMultiplePinLayer.getGraphics().add(newGR);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The first identified pin is the one selected: it is redrawn with the larger
                // symbol, centred on, and its callout opened.
                Point pt = getGeometryPoint(resultPins.get(0).getGeometry());
                JSONObject pinJson = new JSONObject(resultPins.get(0).getAttributes().get("PINJSON").toString());
                String objId = resultPins.get(0).getAttributes().get("DATASOURCEID").toString();
                Map<String, Object> graphicAttr = new HashMap<>();
                graphicAttr.put("PINJSON", resultPins.get(0).getAttributes().get("PINJSON").toString());
                graphicAttr.put("NATIVE_TYPE", "ESRI");
                String key = (String) pinJson.keys().next();
                droppedPinSymbolSelected.setOffsetY(droppedPinSymbolSelected.getHeight() / 2);
                Graphic pinResult = new Graphic(pt, graphicAttr, droppedPinSymbolSelected);
                mMultiplePinLayer.getGraphics().add(pinResult);
                mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
                loadDetailWebview(mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + "?dataSourceId=" + URLEncoder.encode(objId, "UTF-8"), pinJson);
            } else {
                int resultDsLimit = 0;
                //quotes in the search text are doubled for the SQL literals
                String sqlSearchText = searchText.replace("'", "''");
                //for datasource feature
                for (int i = 0; i < mDataSourceKeyArray.size(); i++) {
                    String dataSourceId = mDataSourceKeyArray.get(i);
                    JSONObject resultJSON;
                    GraphicsOverlay layer = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceId)));
                    if (layer.isVisible()) {
                        if (mConnectionMode == 1) {
                            if (!mDBHelper.checkTableExistence("TBL_MAP_" + dataSourceId))
                                continue;
                        } else {
                            if (!mDBHelper.checkTableExistence("TBL_MAP_OFFLN_" + dataSourceId))
                                continue;
                        }
                        Map<String, String> searchFields = mDsSearchFieldsMap.get(dataSourceId);
                        String[] exactFields = searchFields.get("EXACT").split(",");
                        String[] wildFields = searchFields.get("WILD").split(",");
                        String exactQuery = "";
                        String wildQuery = "";

                        if (searchFields.get("EXACT").length() > 0) {
                            for (int x = 0; x < exactFields.length; x++) {
                                if (x != 0)
                                    exactQuery += " OR " + exactFields[x] + " = '" + sqlSearchText + "'";
                                else
                                    exactQuery += exactFields[x] + " = '" + sqlSearchText + "'";
                            }
                        }
                        if (searchFields.get("WILD").length() > 0) {
                            for (int x = 0; x < wildFields.length; x++) {
                                if (x != 0)
                                    wildQuery += " OR " + wildFields[x] + " LIKE '%" + sqlSearchText + "%'";
                                else
                                    wildQuery += wildFields[x] + " LIKE '%" + sqlSearchText + "%'";
                            }
                        }
                        if (exactQuery.length() == 0 && wildQuery.length() == 0)
                            continue;
                        String sqlQuery;
                        if (mConnectionMode == 1) {
                            sqlQuery = "SELECT * FROM TBL_MAP_" + dataSourceId;
                        } else {
                            sqlQuery = "SELECT * FROM TBL_MAP_OFFLN_" + dataSourceId;
                        }
                        if (exactQuery.length() > 0) {
                            sqlQuery += " WHERE " + exactQuery;
                            if (wildQuery.length() > 0)
                                sqlQuery += " OR " + wildQuery;
                        } else if (wildQuery.length() > 0)
                            sqlQuery += " WHERE " + wildQuery;
                        resultJSON = mDBHelper.getDataWithSearchQuery(dataSourceId, sqlQuery, mDataSourceLatLog.get(dataSourceId), SpatialReference.create(mSpatialReference));
                        if (resultJSON.length() > 0) {

                            JSONArray dataArray = resultJSON.getJSONArray(dataSourceId);
                            resultDsLimit += dataArray.length();
                            JSONArray newdataArray = new JSONArray();
                            // Same cap rule as the coordinate search, but here the loop stops at
                            // the first source that crosses the cap, so later sources are not
                            // queried at all.
                            if (resultDsLimit > Integer.valueOf(mDataListLimit)) {
                                for (int j = 0; j < dataArray.length() - (resultDsLimit - Integer.valueOf(mDataListLimit)); j++) {
                                    newdataArray.put(dataArray.getJSONObject(j));
                                }
                                searchDS.put(dataSourceId, newdataArray);
                                allDS.put(dataSourceId, newdataArray);
                                break;
                            } else if (resultJSON.length() > 0) {
                                JSONArray finalArray = resultJSON.getJSONArray(dataSourceId);
                                searchDS.put(dataSourceId, finalArray);
                                allDS.put(dataSourceId, finalArray);
                            }
                        } //End if
                    }   //End if
                }   //End for

                // Feature layers are searched only while the total is strictly below the cap. A
                // data source total exactly equal to the cap skips them.
                if (resultDsLimit < Integer.valueOf(mDataListLimit)) {
                    try {
                        for (Layer layer : mMapView.getMap().getOperationalLayers()) {
                            String layerName = getCompareLayerName(layer);
                            if (mMapVarsObject.getFeatureLayerFields().containsKey(layerName) && layer.isVisible()) {
                                ArrayList<String> fields ;
                                // Fields are looked up by the layer's own name, while the check
                                // above uses getCompareLayerName. A layer missing from
                                // mFeatureLayerFields searches with no fields and so matches
                                // nothing.
                                if(!mFeatureLayerFields.containsKey(layer.getName())){
                                    fields = new ArrayList<>();
                                }else fields = mFeatureLayerFields.get(layer.getName());
                                // Map image layers are skipped. Every other visible layer that has
                                // configured search fields is cast to FeatureLayer.
                                if (layer instanceof ArcGISMapImageLayer)
                                    continue;
                                FeatureLayer featureLayer = ((FeatureLayer) layer);
                                JSONArray resultArray = new JSONArray();
                                if (featureLayer.isVisible()) {
                                    QueryParameters query = new QueryParameters();
                                    // "1=1" fetches every feature of the table. Filtering is done
                                    // on the client below.
                                    query.setWhereClause("1=1");
                                    ListenableFuture<FeatureQueryResult> future =
                                            featureLayer.getFeatureTable().queryFeaturesAsync(query);
                                    FeatureQueryResult rs = future.get();
                                    Iterator iterator = rs.iterator();
                                    while (iterator.hasNext()) {
                                        String compareString = "";
                                        Feature data = (Feature) iterator.next();
                                        Point pt = getGeometryPoint(data.getGeometry());
                                        // Builds one comma-joined string from the configured
                                        // fields. For example, fields NAME and CITY holding "Pump
                                        // 3" and "Oslo" give "Pump 3,Oslo,". The match is a
                                        // case-insensitive substring test. With no fields
                                        // configured the string stays empty, so the non-empty
                                        // search text never matches.
                                        for (int field = 0; field < fields.size(); field++) {
                                            compareString += data.getAttributes().get(fields.get(field)) + ",";
                                        }
                                        if (compareString.toLowerCase().contains(searchText.toLowerCase())) {
                                            JSONObject attrs = new JSONObject();
                                            try {
                                                StringBuilder selectPinBuilder = new StringBuilder();
                                                for (String attr : data.getAttributes().keySet()) {
                                                    // Null attributes are left out of the pin JSON.
                                                    if (data.getAttributes().get(attr) != null) {
                                                        selectPinBuilder.append(attr).append(": ").append(data.getAttributes().get(attr)).append("\n");
                                                        attrs.put(attr, data.getAttributes().get(attr));
                                                    }
                                                }
                                                attrs.put("emmmap_type", "ESRI");
                                                Point tmpPt = (Point) GeometryEngine.project(pt, SpatialReference.create(mSpatialReference));
                                                Point latLngPT = (Point) GeometryEngine.project(pt, SpatialReference.create(4326));
                                                attrs.put("emmmap_x", String.valueOf(tmpPt.getX()));
                                                attrs.put("emmmap_y", String.valueOf(tmpPt.getY()));
                                                attrs.put("emm4326_x", String.valueOf(latLngPT.getX()));
                                                attrs.put("emm4326_y", String.valueOf(latLngPT.getY()));
                                                Envelope env = getCurrentSeverSPExtent();
                                                attrs.put("xmin", String.valueOf(env.getXMin()));
                                                attrs.put("xmax", String.valueOf(env.getXMax()));
                                                attrs.put("ymin", String.valueOf(env.getYMin()));
                                                attrs.put("ymax", String.valueOf(env.getYMax()));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            JSONObject JSONDataSet = new JSONObject();
                                            JSONArray DataSetArray = new JSONArray();
                                            DataSetArray.put(attrs);
                                            JSONDataSet.put("DROPPED_PIN", DataSetArray);
                                            Map<String, Object> featureLayerGraphicAttr = new HashMap<>();
                                            featureLayerGraphicAttr.put("PINJSON", JSONDataSet.toString());
                                            featureLayerGraphicAttr.put("NATIVE_TYPE", "ESRI");
                                            featureLayerGraphicAttr.put("DATASOURCEID", featureLayer.getName());
                                            droppedPinSymbol.setOffsetY(droppedPinSymbol.getHeight() / 2);
                                            com.esri.arcgisruntime.mapping.view.Graphic resultQueryFeaturePin =
                                                    new com.esri.arcgisruntime.mapping.view.Graphic(pt, featureLayerGraphicAttr, droppedPinSymbol);
                                            esriDS_Graphics.add(resultQueryFeaturePin);
                                            resultArray.put(attrs);
                                        }
                                    }
                                }
                                resultDsLimit += resultArray.length();
                                JSONArray finalArray = new JSONArray();
                                // Feature layer hits share the running total with the data source
                                // hits, so the cap covers both. Example: with a cap of 50, 45 data
                                // source records and 8 matches here, 5 are kept. The loop stops at
                                // the first layer that crosses the cap. esriDS_Graphics still
                                // holds a pin for every match, including those trimmed from the
                                // list.
                                if (resultDsLimit > Integer.valueOf(mDataListLimit)) {
                                    for (int j = 0; j < resultArray.length() - (resultDsLimit - Integer.valueOf(mDataListLimit)); j++) {
                                        finalArray.put(resultArray.getJSONObject(j));
                                    }
                                    if (resultArray.length() > 0) {
                                        esriDS_DS.put(featureLayer.getName(), finalArray);
                                        allDS.put(featureLayer.getName(), finalArray);
                                    }
                                    break;
                                } else if (resultArray.length() > 0) {
                                    esriDS_DS.put(featureLayer.getName(), resultArray);
                                    allDS.put(featureLayer.getName(), resultArray);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // allDS can hold entries while searchDS is empty, namely when only feature layers
            // matched.
            if (searchDS.length() > 0 || allDS.length() > 0) {
                ArrayList<Graphic> resultPins = new ArrayList<>();
                ArrayList<Graphic> datasourceGraphics = new ArrayList<>();
                ArrayList<Graphic> featureLayerGraphics = new ArrayList<>();
                if (searchDS.length() > 0) {
                    Iterator<String> Iterator = searchDS.keys();
                    while (Iterator.hasNext()) {
                        String dataSourceId = Iterator.next();
                        ArrayList<String> latLog = mDataSourceLatLog.get(dataSourceId);
                        JSONArray recordsArray = searchDS.getJSONArray(dataSourceId);
                        for (int i = 0; i < recordsArray.length(); i++) {
                            JSONObject recordObj = recordsArray.getJSONObject(i);
                            if (recordObj.isNull(latLog.get(1)) || recordObj.isNull(latLog.get(0)) ||
                                    recordObj.optString(latLog.get(1), "").length() == 0 || recordObj.optString(latLog.get(0), "").length() == 0)
                                continue;
                            Point objPoint = new Point(Float.valueOf(recordObj.getString(latLog.get(1))), Float.valueOf(recordObj.getString(latLog.get(0))), SpatialReference.create(mSpatialReference));
                            objPoint = (Point) GeometryEngine.project(objPoint, mMapView.getSpatialReference());
                            JSONObject JSONDataSet = new JSONObject();
                            JSONArray DataSet = new JSONArray();
                            DataSet.put(recordObj);
                            JSONDataSet.put(dataSourceId, DataSet);
                            Map<String, Object> graphicAttr = new HashMap<>();
                            graphicAttr.put("PINJSON", JSONDataSet.toString());
                            graphicAttr.put("NATIVE_TYPE", "DS");
                            String keyId = (String) JSONDataSet.keys().next();
                            PictureMarkerSymbol droppedPinSymbol_DS = createSymbol(keyId, 30);
                            droppedPinSymbol_DS.setOffsetY(droppedPinSymbol_DS.getHeight() / 2);
                            Graphic gr = new Graphic(objPoint, graphicAttr, droppedPinSymbol_DS);
                            datasourceGraphics.add(gr);
                            resultPins.add(gr);
                            if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                                mMultiplePinLayer = new GraphicsOverlay();
                                gonMapping.put("Multiple Pin Layer", mMultiplePinLayer);
                                mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                            }
                            mMultiplePinLayer.getGraphics().add(gr);
                        } // end looping through array of records in data source
                    }// end looping through json of data sources
                }

                if (esriDS_Graphics.size() > 0) {
                    for (Graphic graphic : esriDS_Graphics) {
                        featureLayerGraphics.add(graphic);
                        resultPins.add(graphic);
                        if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                            mMultiplePinLayer = new GraphicsOverlay();
                            gonMapping.put("Multiple Pin Layer", mMultiplePinLayer);
                            mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                        }
                        mMultiplePinLayer.getGraphics().add(graphic);
                    }
                }

                // This branch covers zero pins as well as several. The map centres on the hit
                // closest to the current view centre at the zoom level mZoom. Data source pins
                // take precedence over feature layer pins. When no pin was built, for example
                // because every record lacked coordinates, the current centre is kept.
                if (resultPins.size() != 1) {
                    double shortestDistance = 0;
                    Graphic targetPin = null;
                    Envelope viewPoint = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
                    Point centerPnt = viewPoint.getCenter();
                    //first find if one of the datasource pin is closest to center
                    for (Graphic graphic : datasourceGraphics) {
                        double distance = GeometryEngine.distanceBetween(centerPnt, (Point) GeometryEngine.project((Point) graphic.getGeometry(), mMapView.getSpatialReference()));
                        if (shortestDistance == 0 || distance < shortestDistance) {
                            shortestDistance = distance;
                            targetPin = graphic;
                        }
                    }
                    //if there is no datasource pin, find the feature layer pin closest to center
                    if (targetPin == null) {
                        for (Graphic graphic : featureLayerGraphics
                                ) {
                            double distance = GeometryEngine.distanceBetween(centerPnt, (Point) GeometryEngine.project(getGeometryPoint(graphic.getGeometry()), mMapView.getSpatialReference()));
                            if (shortestDistance == 0 || distance < shortestDistance) {
                                shortestDistance = distance;
                                targetPin = graphic;
                            }
                        }
                    }
                    Point pt;
                    if (targetPin == null) {
                        pt = viewPoint.getCenter();
                    } else {
                        pt = getGeometryPoint(targetPin.getGeometry());
                    }
                    mMapView.setViewpointCenterAsync(pt, mBasemapLOD.get(mZoom).getScale());
                    if (mConnectionMode == 1) {
                        JSONObject allSet = new JSONObject();
                        Iterator<String> iterator = allDS.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String key_title = key;
                            if (mDataSourceKeyArray.contains(key))
                                key_title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));
                            JSONObject DataSet = new JSONObject();
                            DataSet.put(key_title, allDS.getJSONArray(key));
                            allSet.put(key, DataSet);
                        }
                        loadDetailWebview(mHttpStr + mHostUrl + mOnlineListViewUrl, allSet);
                    } else {
                        loadOfflineDetailWebview(getOfflineUrl(allDS, mOfflineListViewUrl));
                        configSlideupUI();
                    }
                } else {
                    Graphic gr = resultPins.get(0);
                    String nativeType = gr.getAttributes().get("NATIVE_TYPE").toString();
                    Point pt = (Point) resultPins.get(0).getGeometry();
                    Map<String, Object> graphicAttr = new HashMap<>();
                    JSONObject pinJson = new JSONObject(gr.getAttributes().get("PINJSON").toString());
                    // Data source pins carry no DATASOURCEID, so an empty string is stored
                    // instead.
                    String objId = gr.getAttributes().get("DATASOURCEID") == null ? "" : gr.getAttributes().get("DATASOURCEID").toString();
                    graphicAttr.put("PINJSON", resultPins.get(0).getAttributes().get("PINJSON").toString());
                    graphicAttr.put("DATASOURCEID", objId);
                    graphicAttr.put("NATIVE_TYPE", nativeType);
                    String key = (String) pinJson.keys().next();
                    // Feature layer pins store their record under "DROPPED_PIN", which maps to the
                    // "DroppedPin" icon.
                    if (key.equalsIgnoreCase("DROPPED_PIN"))
                        key = "DroppedPin";
                    PictureMarkerSymbol droppedPinSymbolSelected_DS = createSymbol(key, 50);
                    droppedPinSymbolSelected_DS.setOffsetY(droppedPinSymbolSelected_DS.getHeight() / 2);
                    Graphic pinResult = new Graphic(pt, graphicAttr, droppedPinSymbolSelected_DS);
                    mMultiplePinLayer.getGraphics().add(pinResult);
                    mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
                    // The callout URL is chosen by the pin kind and the connection mode. Data
                    // source pins use the URLs at the id's position in the parallel arrays.
                    // Feature layer pins use the shared feature layer callout.
                    if (nativeType.equalsIgnoreCase("DS")) {
                        boolean toBeSelected = false;
                        if (mDataSourceToLoadMap.containsKey(key))
                            toBeSelected = mDataSourceToLoadMap.get(key);
                        if (mConnectionMode == 1) {
                            loadDetailWebview(mHttpStr + mHostUrl + mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(key)) + "?dataSourceId=" + URLEncoder.encode(key, "UTF-8") + "&toBeSelected=" + toBeSelected, pinJson);
                        } else {
                            loadOfflineDetailWebview(getOfflineUrl(pinJson, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(key))));
                            configSlideupUI();
                        }
                    } else {
                        if (mConnectionMode == 1) {
                            loadDetailWebview(mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + "?dataSourceId=" + URLEncoder.encode(objId, "UTF-8"), pinJson);
                        } else {
                            loadOfflineDetailWebview(getOfflineUrl(pinJson, mFeatureLayerCalloutOffline));
                            configSlideupUI();
                        }
                    }
                }
            } else if (coordinateDS.length() == 0 && resultIdentifiedGraphics.size() == 0 && isCoordinateSearch) {
                String tempString = searchText;
                String[] coordinateParams = tempString.split(",");
                Point pt = new Point(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                        SpatialReference.create(mSpatialReference));
                Point mapPoint = (Point) GeometryEngine.project(pt, mMapView.getSpatialReference());
                // The input point is projected to the map and back, so emmmap_x/y and emm4326_x/y
                // both come from the same map point. isfromsearch marks the pin as created by a
                // search.
                Point sourcePoint = (Point) GeometryEngine.project(mapPoint, SpatialReference.create(mSpatialReference));
                Point latLngPt = (Point) GeometryEngine.project(mapPoint, SpatialReference.create(4326));
                JSONObject DataSet = new JSONObject();
                DataSet.put("emmmap_x", String.valueOf(sourcePoint.getX()));
                DataSet.put("emmmap_y", String.valueOf(sourcePoint.getY()));
                DataSet.put("emm4326_x", String.valueOf(latLngPt.getX()));
                DataSet.put("emm4326_y", String.valueOf(latLngPt.getY()));
                DataSet.put("spatialReference", "" + mSpatialReference );
                DataSet.put("provider", mMapProvider);
                Envelope env = getCurrentSeverSPExtent();
                DataSet.put("xmin", String.valueOf(env.getXMin()));
                DataSet.put("xmax", String.valueOf(env.getXMax()));
                DataSet.put("ymin", String.valueOf(env.getYMin()));
                DataSet.put("ymax", String.valueOf(env.getYMax()));
                DataSet.put("isfromsearch", true);
                JSONObject JSONDataSet = new JSONObject();
                JSONArray DataSetArray = new JSONArray();
                DataSetArray.put(DataSet);
                JSONDataSet.put("DROPPED_PIN", DataSetArray);
                dropPin(mapPoint, JSONDataSet, droppedPinSymbol, "Pin Layer", "", "Dropped Pin");
                mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
            } else if (coordinateDS.length() == 0 && resultIdentifiedGraphics.size() == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.map_search_no_result), Toast.LENGTH_SHORT).show();
                    }
                });
                mMultiplePinLayer.getGraphics().clear();
                // The panel is hidden only if it is showing, so marginLocateButton runs only on
                // that change.
                if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                    mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    marginLocateButton(20);
                }
            }
            // Runs on every path that reaches this point. Errors anywhere in the search are logged
            // and the progress bar is hidden in the catch block as well.
            hideLayersTemp();
            hideProgress("MAPVIEW");
        } catch (Exception ex) {
            ex.printStackTrace();
            hideProgress("MAPVIEW");
        }
    }
}
