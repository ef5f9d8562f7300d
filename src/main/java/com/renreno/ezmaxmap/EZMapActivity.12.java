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
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {
    private Context mContext = this;                                                //取得activity context
    private EZMaxDBHelper mDBHelper;                                                //宣告DB Helper
    private int mConnectionMode;                                                    //記錄連線狀態的變數 1:online
    private String mHttpStr = "", mHostUrl = ""; //伺服器post request相關

    private ArrayList<String> mCalloutOfflineUrlArray;
    private ArrayList<String> mCalloutOnlineUrlArray;
    private ArrayList<String> mDataSourceKeyArray;
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private ArrayList<String> mDataSourceTitleArray;
    private HashMap<String, Boolean> mDataSourceToLoadMap;
    private ArrayList<ArcGISMapImageLayer> mDynamicLayerArray;
    private Map<String, Bitmap> mMapMarkerBitmap;
    private MapView mMapView;
    private float mDisplayDensity;
    private SlidingUpPanelLayout mDetailSlideUp;
    private LinearLayout mDetailSlideUpLayout;
    private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
    private int mMapProvider;
    private int mSpatialReference;
    private Map<Integer, Integer> mClusterLevelMap = new HashMap<>();
    private ProgressBar mMapviewProgressbar;
    private Button mRefreshMapButton,mRefreshMapButton_Landscape;
    private ImageButton mLocateButton;
    private ImageView mSearchBarcode, mSearchMenuImageView;
    private boolean isPortrait = false;
    private JSONArray mZoomToPoint = new JSONArray(), mZoomToObject = new JSONArray();
    private boolean isRefreshing = false;
    private boolean isDrawerInited = false;


    /**
     * Runs on the UI thread in a fixed order: redraw clusters, then do the one-time zoom to an
     * object or point, then re-enable the controls. Errors in each zoom block are caught there, so
     * the controls are still re-enabled. Pass true from layer toggles to skip both zoom steps.
     */
    private void finalizeMapLoading(final boolean isFromToggleList) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    addGeoClusterToMapView(mConnectionMode);        //動態新增點至MapView中
                    isRefreshing=false;
                    // this part only happen when first initial
                    if (!isFromToggleList && mZoomToObject.length()>0) {

                        // this part only happen when object id receive from popup 抓目標物件位置、開啟callout網頁並移動待檢視點及callout的位置，並設定可使用狀態
                        try {
                            // mZoomToObject holds [dataSourceKey, unique column, unique value] and
                            // may add latitude and longitude at indexes 3 and 4.
                            String dataSourceKey = mZoomToObject.getString(0);
                            String uniqueColumnName = mZoomToObject.getString(1);
                            String uniqueColumnValue = mZoomToObject.getString(2);
                            String latitudeColumnValue = "", longitudeColumnValue = "";
                            JSONObject targetObjectJSONObject = new JSONObject();

                            targetObjectJSONObject = mDBHelper.getDataWithUniqueColumn(uniqueColumnName,
                                    uniqueColumnValue, dataSourceKey, mDataSourceLatLog.get(dataSourceKey),
                                    SpatialReference.create(mSpatialReference), mConnectionMode);
                            // getJSONArray throws if the key is absent. The local catch then skips
                            // the pin and the callout.
                            if (targetObjectJSONObject.getJSONArray(dataSourceKey).length() == 0) {
                                // if no objec found

                                Toast.makeText(mContext, getString(R.string.map_no_object), Toast.LENGTH_LONG).show();
                            } else {
                                // if object found
                                if (mZoomToObject.length() == 5) { // 如果有給從callout object chooser選定的經度緯度，就使用選定的經度緯度
                                    latitudeColumnValue = mZoomToObject.getString(3);
                                    longitudeColumnValue = mZoomToObject.getString(4);
                                } else { // 無就使用預設資料來源第一筆資料的經度緯度
                                    // With no chosen coordinates, the first matching row is used.
                                    // mDataSourceLatLog lists the latitude column at index 0 and
                                    // longitude at index 1.
                                    latitudeColumnValue = targetObjectJSONObject.getJSONArray(dataSourceKey).getJSONObject(0).getString(mDataSourceLatLog.get(dataSourceKey).get(0));
                                    longitudeColumnValue = targetObjectJSONObject.getJSONArray(dataSourceKey).getJSONObject(0).getString(mDataSourceLatLog.get(dataSourceKey).get(1));
                                }
                                // If either coordinate is empty, there is no pin, no recentering
                                // and no callout.
                                if (latitudeColumnValue.length() > 0 && longitudeColumnValue.length() > 0) {
                                    // Longitude becomes X and latitude becomes Y, in
                                    // mSpatialReference, before projection to the map's reference.
                                    double objectX = Double.valueOf(longitudeColumnValue);
                                    double objectY = Double.valueOf(latitudeColumnValue);
                                    SpatialReference dataSourceSP = SpatialReference.create(mSpatialReference);
                                    Point tempPoint = new Point(objectX, objectY, dataSourceSP);
                                    tempPoint = (Point) GeometryEngine.project(tempPoint, mMapView.getSpatialReference());

                                    // Screen position of the target object
                                    android.graphics.Point screenComparePoint = mMapView.locationToScreen(tempPoint);

                                    // dropPin中的screenW,screenH
                                    Bitmap bitMap = mMapMarkerBitmap.get(dataSourceKey);
                                    int pinsize = 50;
                                    int screenWidth = bitMap.getWidth();
                                    float padding = getResources().getDisplayMetrics().density;
                                    int screenHeight = bitMap.getHeight();

                                    // The pin width becomes pinsize dp and the height keeps the
                                    // bitmap's aspect ratio. A 100x150 bitmap at density 2 gives
                                    // proportion 2.0, width 100 px and height 150/2*2 = 150 px.
                                    double proportion = bitMap.getWidth() / (double) pinsize;
                                    pinsize = (int) (padding * pinsize);
                                    int pheight = (int) (bitMap.getHeight() / proportion * padding);
                                    Resources resource = getResources();
                                    bitMap = Bitmap.createScaledBitmap(bitMap, pinsize, pheight, true);
                                    BitmapDrawable bd = new BitmapDrawable(resource, bitMap);
                                    PictureMarkerSymbol marker = new PictureMarkerSymbol(bd);
                                    // FUNCTION: 在目標物件位置放上指定圖案的圖釘
                                    dropPin(tempPoint, targetObjectJSONObject, marker, "Custom Layer", "", mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));

                                    android.graphics.Point dropPinScreenLocation = screenComparePoint;

                                    // Portrait adds the panel height, turned into dp, to the pin's
                                    // screen y and centers the map there, so the pin sits above
                                    // the panel. A 120 px panel at density 2 moves the center 60
                                    // px below the pin.
                                    if (isPortrait) {
                                        // FUNCTION: 使被點的圖釘置於螢幕可視區域的中央
                                        // Get the height of layer when the slide-up panel is hidden.
                                        float mActionBarHeight = mDetailSlideUp.getPanelHeight();

                                        // Convert to dp.
                                        float size = (mActionBarHeight / mDisplayDensity);

                                        int x = dropPinScreenLocation.x;
                                        int y = dropPinScreenLocation.y + (int) size;
                                        Point mapPoint = mMapView.screenToLocation(new android.graphics.Point(x, y));
                                        // Keeps the current scale, so only the center moves.
                                        mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
                                    } else {
                                        // FUNCTION: 使被點的圖釘置於螢幕可視區域的右方
                                        // Func part #1: get the width of layer when the slide-up panel is fully expended
                                        float mActionBarHeight = mDetailSlideUpLayout.getWidth();

                                        // Func part #2: Convert to dp.
                                        float size = (mActionBarHeight / mDisplayDensity) + 150;

                                        // Func part #3: use getWidth() of #1 to shift the center of map for viewing
                                        int x = dropPinScreenLocation.x - (int) size;
                                        int y = dropPinScreenLocation.y;
                                        Point mapPoint = mMapView.screenToLocation(new android.graphics.Point(x, y));
                                        mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
                                    }

                                    // 開啟callout網頁
                                    if (mConnectionMode == 1) { // online模式開啟連接伺服器網頁
                                        boolean needToSelectObjectOption;
                                        // A data source missing from mDataSourceToLoadMap opens
                                        // the callout with toBeSelected=false.
                                        if (mDataSourceToLoadMap.containsKey(dataSourceKey)) {
                                            needToSelectObjectOption = mDataSourceToLoadMap.get(dataSourceKey);
                                        } else {
                                            needToSelectObjectOption = false;
                                        }
                                        // The key is URL-encoded as UTF-8, and toBeSelected is
                                        // sent as the text true or false.
                                        loadDetailWebview(mHttpStr + mHostUrl + mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)) + "?dataSourceId=" + URLEncoder.encode(dataSourceKey, "UTF-8") + "&toBeSelected=" + needToSelectObjectOption, targetObjectJSONObject);

                                    } else { // off line模式開啟sqllite網頁
                                        String postUrl = getOfflineUrl(targetObjectJSONObject, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));
                                        loadOfflineDetailWebview(postUrl);
                                        configSlideupUI();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // this part only happen when first initial 在指定座標放上圖釘
                    if (!isFromToggleList && mZoomToPoint.length() > 0) {
                        try {
                            String emm_x, emm_y, emm_lo, emm_la;
                            emm_x = mZoomToPoint.getString(0);
                            emm_y = mZoomToPoint.getString(1);
                            // Element 1 of mZoomToPoint becomes the point's X and element 0 its Y;
                            // emmmap_x and emmmap_y below record them in that X/Y order.
                            double pointX = Double.valueOf(emm_y);
                            double pointY = Double.valueOf(emm_x);
                            SpatialReference dataSourceSP = SpatialReference.create(mSpatialReference);
                            Point tempPoint = new Point(pointX, pointY, dataSourceSP);
                            Point projectedPoint = (Point) GeometryEngine.project(tempPoint, mMapView.getSpatialReference());
                            // The projected point draws the pin. tempPoint is then reprojected to
                            // WGS 84 (4326) only to fill emm4326_x and emm4326_y.
                            tempPoint = (Point) GeometryEngine.project(tempPoint, SpatialReference.create(4326));

                            JSONObject queryList = new JSONObject();
                            JSONArray values = new JSONArray();
                            JSONObject targetObjectJSONObject = new JSONObject();
                            targetObjectJSONObject.put("emmmap_x", String.valueOf(pointX));
                            targetObjectJSONObject.put("emmmap_y", String.valueOf(pointY));

                            emm_lo = String.valueOf(tempPoint.getX());
                            emm_la = String.valueOf(tempPoint.getY());
                            targetObjectJSONObject.put("emm4326_x", emm_lo);
                            targetObjectJSONObject.put("emm4326_y", emm_la);
                            targetObjectJSONObject.put("spatialReference", mSpatialReference + "");
                            targetObjectJSONObject.put("provider", mMapProvider);
                            Envelope sEvenlope = getCurrentSeverSPExtent();
                            targetObjectJSONObject.put("xmin", String.valueOf(sEvenlope.getXMin()));
                            targetObjectJSONObject.put("xmax", String.valueOf(sEvenlope.getXMax()));
                            targetObjectJSONObject.put("ymin", String.valueOf(sEvenlope.getYMin()));
                            targetObjectJSONObject.put("ymax", String.valueOf(sEvenlope.getYMax()));
                            targetObjectJSONObject.put("isfrominit", true);

                            // FUNCTION: 在指定位置放上指定圖案的圖釘
                            Bitmap bitMap = mMapMarkerBitmap.get("DroppedPin");
                            int pinsize = 40;
                            int screenWidth = bitMap.getWidth();
                            float padding = getResources().getDisplayMetrics().density;
                            int screenHeight = bitMap.getHeight();

                            double proportion = bitMap.getWidth() / (double) pinsize;
                            pinsize = (int) (padding * pinsize);
                            int pheight = (int) (bitMap.getHeight() / proportion * padding);
                            Resources resource = getResources();
                            bitMap = Bitmap.createScaledBitmap(bitMap, pinsize, pheight, true);
                            BitmapDrawable bd = new BitmapDrawable(resource, bitMap);
                            PictureMarkerSymbol marker = new PictureMarkerSymbol(bd);


                            // JSONArray.put returns the same array, so DROPPED_PIN maps to a
                            // one-element array holding the attributes.
                            queryList.put("DROPPED_PIN", values.put(targetObjectJSONObject));
                            dropPin(projectedPoint, queryList, marker, "Pin Layer", "", "Dropped Pin");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 視覺更新
                    mMapviewProgressbar.setVisibility(View.GONE);
                    mLocateButton.setEnabled(true);
                    mRefreshMapButton.setEnabled(true);
                    mRefreshMapButton_Landscape.setEnabled(true);
                    mSearchMenuImageView.setEnabled(true);
                    mSearchBarcode.setEnabled(true);
                    checkToRemoveDynamicaLayer();
                    // The drawer list is built only on the first completed load.
                    if (!isDrawerInited) {
                        initExpandList();
                        isDrawerInited = true;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes each layer of mDynamicLayerArray that is still on the map. mDynamicLayerArray itself
     * is left unchanged.
     */
    private void checkToRemoveDynamicaLayer() {
        try {
            for (int i = 0; i < mDynamicLayerArray.size(); i++) {
                if (mMapView.getMap().getOperationalLayers().contains(mDynamicLayerArray.get(i))) {
                    mMapView.getMap().getOperationalLayers().remove(mDynamicLayerArray.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 動態新增點至MapView中
     *
     * @param connectionMode 連線狀態
     */
    private void addGeoClusterToMapView(final int connectionMode) {
        try {
            // Online and offline data live in separate tables that share one suffix per data
            // source.
            String emmMapPrefix = (connectionMode == 1) ? "TBL_MAP_" : "TBL_MAP_OFFLN_";
            // Graphics are cleared before the visibility check, so when no visible layer has a
            // table the early return leaves the map without pins.
            clearAllGraphics();
            String unionQuery = "";
            for (int i = 0; i < mDataSourceKeyArray.size(); i++) { //組合可見圖層的查詢
                String dataSource = mDataSourceKeyArray.get(i);
                ArrayList<String> isLonLat = mDataSourceLatLog.get(dataSource);
                // mDataSourceKeyArray and mDataSourceTitleArray are index-aligned. A layer's
                // overlay is found by the title at the key's index.
                if (mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSource))).isVisible() && mDBHelper.checkTableExistence(emmMapPrefix + dataSource)) {
                    if (unionQuery.length() == 0) {
                        // UNION ALL keeps duplicate rows. MAPTBL tags each row with its source
                        // table so a cluster can be traced back to a data source.
                        unionQuery += "SELECT GEOHASH, _id, " + isLonLat.get(1) + " AS LONGITUDEX, " + isLonLat.get(0) + " AS LATITUDEY, '" + emmMapPrefix + dataSource + "' AS MAPTBL FROM " + emmMapPrefix + dataSource;
                    } else {
                        unionQuery += " UNION ALL SELECT GEOHASH, _id, " + isLonLat.get(1) + " AS LONGITUDEX, " + isLonLat.get(0) + " AS LATITUDEY, '" + emmMapPrefix + dataSource + "' AS MAPTBL FROM " + emmMapPrefix + dataSource;
                    }
                }
            }
            if (unionQuery.length() == 0) {
                return;
            }

            // The visible extent's corners are projected into the data's spatial reference so the
            // bounds match the stored coordinates.
            Envelope currentEnvelope = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
            double minX = currentEnvelope.getXMin();
            double minY = currentEnvelope.getYMin();
            Point p1 = new Point(minX, minY, mMapView.getSpatialReference());
            double maxX = currentEnvelope.getXMax();
            double maxY = currentEnvelope.getYMax();
            Point p2 = new Point(maxX, maxY, mMapView.getSpatialReference());
            SpatialReference srGCS = SpatialReference.create(mSpatialReference);
            Point pointMin = (Point) GeometryEngine.project(p1, srGCS);
            Point pointMax = (Point) GeometryEngine.project(p2, srGCS);
            double minX2 = pointMin.getX();
            double minY2 = pointMin.getY();
            double maxX2 = pointMax.getX();
            double maxY2 = pointMax.getY();
            Envelope envelope = new Envelope(minX2, minY2, maxX2, maxY2, srGCS);
            int currentLevel = getCurrentMapLevel();
            // Level-to-geohash rule: an exact key in mClusterLevelMap wins; a level below the
            // smallest key gives 3, above the largest gives 12, otherwise the first larger key's
            // value is used. With keys {10:5, 14:7}, level 12 gives 7, level 8 gives 3 and level
            // 16 gives 12.
            int geoHashLength = 3;
            if (mClusterLevelMap.containsKey(currentLevel)) {
                geoHashLength = mClusterLevelMap.get(currentLevel);
            }
            Object[] objectArray = mClusterLevelMap.keySet().toArray();
            Arrays.sort(objectArray);
            // If currentLevel is not a key, mClusterLevelMap must hold at least one entry, or
            // objectArray[0] throws and the outer catch returns with every graphic already
            // cleared.
            if (!mClusterLevelMap.containsKey(currentLevel)) {
                if (currentLevel < Integer.parseInt(objectArray[0].toString())) {
                    geoHashLength = 3;
                } else if (currentLevel > Integer.parseInt(objectArray[objectArray.length - 1].toString())) {
                    geoHashLength = 12;
                } else {
                    for (int i = 0; i < objectArray.length; i++) {
                        if (currentLevel <= Integer.parseInt(objectArray[i].toString())) {
                            geoHashLength = mClusterLevelMap.get(objectArray[i]);
                            break;
                        }
                    }
                }
            }

            // Visible layers are listed here even when their table is absent, unlike in the union
            // query above.
            List<String> selected = new ArrayList<>();
            for (int j = 0; j < mDataSourceKeyArray.size(); ++j) {
                String table = mDataSourceKeyArray.get(j);
                if (mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(table))).isVisible()) {
                    selected.add(table);
                }
            }
            //找群集
            JSONArray groupHashJSONArray = mDBHelper.getGroupHash(geoHashLength, envelope, unionQuery, selected, connectionMode);
            //根據範圍內群集繪製圖釘
            for (int i = 0; i < groupHashJSONArray.length(); i++) {
                JSONObject jo = groupHashJSONArray.getJSONObject(i);
                int clusterCount;
                // Removing the prefix recovers the data source key. A name that reduces to empty
                // is drawn on mixedClusterLayer.
                String dataSourceKey = jo.getString("MAP_TABLE_NAME").replace(emmMapPrefix, "");
                clusterCount = jo.getInt("CLUSTER_COUNT");
                boolean isSameXYCluster = jo.getBoolean("ISSAMEXYCLUSTER");
                String primaryKey = "";
                // An _id of -1 is stored as an empty primary key in the attributes.
                if (!jo.getString("_id").equalsIgnoreCase("-1")) {
                    primaryKey = jo.getString("_id");
                }
                // 資料本身的空間參考
                double emmaVEX = Double.parseDouble(jo.getString("EMMAVEX"));
                double emmaVEY = Double.parseDouble(jo.getString("EMMAVEY"));
                SpatialReference srGCSInDB = SpatialReference.create(mSpatialReference);
                Point p1InDB = new Point(emmaVEX, emmaVEY, srGCSInDB);
                Point pointInitial = (Point) GeometryEngine.project(p1InDB, mMapView.getSpatialReference());
                HashMap<String, Object> attributes = new HashMap<>();
                attributes.put("clusterCount", "" + clusterCount);
                attributes.put("_id", primaryKey);
                attributes.put("isSameXYCluster", isSameXYCluster);

                // Every count other than 1, including 0, draws the numbered cluster icon.
                if (clusterCount != 1) { // 如果count為一為一般點聚圖釘，如果不是為群集圖釘
                    // FUNCTION: 繪制叢集圖
                    Bitmap clusterBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cluster);

                    int clusterSize = 32;
                    int screenWidth = clusterBitmap.getWidth();
                    float padding = getResources().getDisplayMetrics().density;
                    int screenHeight = clusterBitmap.getHeight();

                    double proportion = screenWidth / (double) clusterSize;
                    clusterSize = (int) (padding * clusterSize);
                    int pheight = (int) (screenHeight / proportion * padding);

                    clusterBitmap = Bitmap.createScaledBitmap(clusterBitmap, clusterSize, pheight, true);
                    // The scaled bitmap is copied as mutable ARGB_8888 because a Canvas can only
                    // draw into a mutable bitmap.
                    clusterBitmap = clusterBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(clusterBitmap);
                    Paint paint = new Paint();//設定畫筆
                    paint.setColor(Color.WHITE);
                    // 11 is in dp, scaled by density like the icon, so the label keeps its size
                    // relative to the icon.
                    paint.setTextSize((float) (11 * padding));
                    // FUNCTION: 取得文字寬度與高度，讓文字置於叢集圖正中央
                    // Get the bound for the text to be placed in the middle
                    Rect bounds = new Rect();
                    paint.getTextBounds(String.valueOf(clusterCount), 0, String.valueOf(clusterCount).length(), bounds);
                    // 用來讓文字置中 x and y co-ordinates
                    int x = (clusterBitmap.getWidth() - bounds.width()) / 2;
                    // drawText takes the baseline as y, so adding half the text height centers the
                    // glyphs. A 64 px icon with 16 px-tall text gives y = 40, with the text
                    // spanning 24 to 40.
                    int y = (clusterBitmap.getHeight() + bounds.height()) / 2;
                    canvas.drawText(String.valueOf(clusterCount), x, y, paint);
                    Resources resource = getResources();
                    Bitmap resizedUMBitmap = Bitmap.createScaledBitmap(clusterBitmap, clusterBitmap.getWidth(), clusterBitmap.getHeight(), true);
                    BitmapDrawable bitmapDrawable;
                    bitmapDrawable = new BitmapDrawable(resource, resizedUMBitmap);
                    // get() blocks until the symbol is built, and this runs on the UI thread
                    // through finalizeMapLoading, once per cluster.
                    PictureMarkerSymbol repairPinSymbol = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(bitmapDrawable).get();
                    GraphicsOverlay overlay;
                    if (dataSourceKey.length() == 0) {
                        overlay = mGraphicLayersMap.get("mixedClusterLayer");
                    } else {
                        overlay = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));
                    }
                    // Receives the drawn icon height. The single pin below passes pheight for the
                    // same purpose.
                    addGraphicsWithAttr(pointInitial, repairPinSymbol, attributes, overlay, clusterBitmap.getHeight());

                } else { // 一般點聚圖釘
                    Bitmap bitMap = mMapMarkerBitmap.get(dataSourceKey);
                    int pinsize = 30;
                    int screenWidth = bitMap.getWidth();
                    float padding = getResources().getDisplayMetrics().density;
                    int screenHeight = bitMap.getHeight();

                    double proportion = bitMap.getWidth() / (double) pinsize;
                    pinsize = (int) (padding * pinsize);
                    int pheight = (int) (bitMap.getHeight() / proportion * padding);
                    Resources resource = getResources();
                    bitMap = Bitmap.createScaledBitmap(bitMap, pinsize, pheight, true);
                    BitmapDrawable bd = new BitmapDrawable(resource, bitMap);
                    PictureMarkerSymbol marker = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(bd).get();

                    GraphicsOverlay overlay;
                    if (dataSourceKey.length() == 0) {
                        overlay = mGraphicLayersMap.get("mixedClusterLayer");
                    } else {
                        overlay = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));
                    }
                    addGraphicsWithAttr(pointInitial, marker, attributes, overlay, pheight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
