package com.renreno.ezmaxmap;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZMapActivity extends FragmentActivity {
    private Context mContext = this;
    private ProgressBar mMapviewProgressbar;


    private float mDisplayDensity;
    private int mSpatialReference;
    private int mConnectionMode;
    private String mHttpStr = "";
    private String mHostUrl = "";
    private String mServerToken = "";
    private EZMaxDBHelper mDBHelper;
    private ArrayList<String> mDataSourceKeyArray;
    private ArrayList<String> mDataSourceTitleArray;
    private ArrayList<String> mCalloutOfflineUrlArray;
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private Map<String, String> mOnBoundsChanged;
    private String mFilterDataSource = "";
    private Map<String, Bitmap> mMapMarkerBitmap;

    private SlidingUpPanelLayout mDetailSlideUp;
    private LinearLayout mDetailSlideUpLayout;
    private WebView mDetailWebview;
    private Button mRefreshMapButton;
    private Button mRefreshMapButton_Landscape;
    private EZMapSearchInputView mSearchInput;


    private MapView mMapView;
    private JSONObject mCurrentBounds;
    private int mZoom = 14;
    private int mRefreshZoomLimit = 10;
    private boolean isHitZoomLevel = false;
    private boolean isPortrait = false;
    private boolean isPerformSearch = false;

    public void zoomToPoint(final double x, final double y, float setZoom, final boolean isAnimate, final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float currentScale = setZoom;
                if (currentScale >= mRefreshZoomLimit) {
                    isHitZoomLevel = true;
                    if(mConnectionMode == 1){
                        if (isPortrait){
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.VISIBLE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }else {
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                }else {
                    isHitZoomLevel = false;
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }
            }
        });

        Point pt = (Point) GeometryEngine.project(new Point(y,x
                , SpatialReference.create(mSpatialReference)),mMapView.getSpatialReference());

        MapView mapView =mMapView;
        if (!isShow) {
            if(mDetailSlideUp.getPanelState()== SlidingUpPanelLayout.PanelState.HIDDEN){
                mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setDetailWebviewLayout("COLLAPSE");
                if(isPortrait){
                    float xTranslation = mDetailSlideUp.getPanelHeight()/mDisplayDensity;
                    android.graphics.Point screenPoint = mapView.locationToScreen(pt);
                    int pointXOffset = screenPoint.x ;
                    int pointYOffset = screenPoint.y + (int) xTranslation;

                    android.graphics.Point newPoint = new android.graphics.Point(pointXOffset, pointYOffset);

                    Point tapPoint = mapView.screenToLocation(newPoint);
                    mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());
                }else {
                    float xtrans = mDetailSlideUpLayout.getWidth()/mDisplayDensity;
                    android.graphics.Point screenPoint = mapView.locationToScreen(pt);
                    int xOffset = -(int) (xtrans+150);
                    int pointXOffset = screenPoint.x +xOffset;
                    int pointYOffset = screenPoint.y ;
                    android.graphics.Point newPoint = new android.graphics.Point(pointXOffset, pointYOffset);
                    Point tapPoint = mapView.screenToLocation(newPoint);
                    mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());
                }
            }else {
                mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
            }
        } else {
            mapView.setViewpointCenterAsync(pt, mapView.getMapScale());
        }

    }

    public void zoomToPointJS(final double x, final double y, float setZoom, final boolean isAnimate, final String showURL) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float currentScale = setZoom;
                if (currentScale >= mRefreshZoomLimit ) {
                    isHitZoomLevel = true;
                    if(mConnectionMode == 1){
                        if (isPortrait){
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.VISIBLE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }else {
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                }else {
                    isHitZoomLevel = false;
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                        mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        setDetailWebviewLayout("COLLAPSE");
                    }

                    Point pt = (Point)GeometryEngine.project(new Point(y, x, SpatialReference.create(mSpatialReference)), mMapView.getSpatialReference());
                    android.graphics.Point screenPoint = mMapView.locationToScreen(pt);

                    if(isPortrait){
                        float xTranslation = mDetailSlideUp.getPanelHeight()/mDisplayDensity;
                        android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x, screenPoint.y + (int)xTranslation);
                        Point p = mMapView.screenToLocation(newPoint);
                        mMapView.setViewpointCenterAsync(p, mMapView.getMapScale());
                    }else {
                        float xtrans = mDetailSlideUpLayout.getWidth()/mDisplayDensity;
                        android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x - (int)(xtrans + 150.0F), screenPoint.y);
                        Point p = mMapView.screenToLocation(newPoint);
                        mMapView.setViewpointCenterAsync(p, mMapView.getMapScale());
                    }

                    mDetailWebview.loadUrl(mHttpStr + mHostUrl + showURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void zoomToObject(final String dataSource, final String columnName, final String selectValue, final String showURL) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int setZooom = mZoom;
                float currentScale = getCurrentMapLevel();

                if (currentScale >= mRefreshZoomLimit) {
                    isHitZoomLevel = true;
                    if(mConnectionMode == 1){
                        if (isPortrait){
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.VISIBLE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }else {
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                }else {
                    isHitZoomLevel = false;
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }

                zoomToEsriObject(dataSource, columnName, selectValue,currentScale, showURL);
            }
        });

    }

    public void zoomToEsriObject(final String dataSource, final String columnName, final String selectValue, float setZoom, final String showURL){
        try {
            if ((this.mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                this.mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setDetailWebviewLayout("COLLAPSE");
            }

            Bitmap bmOriginal = (Bitmap)mMapMarkerBitmap.get(dataSource);
            int width = bmOriginal.getWidth();
            float density = this.getResources().getDisplayMetrics().density;
            double factor = width / 50.0;
            int heightAfterDensity = (int)(bmOriginal.getHeight() / factor * density);
            Resources resource = this.getResources();
            int newWidth = (int)(50.0F * density);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmOriginal, newWidth, heightAfterDensity, true);
            BitmapDrawable newbdDrawable = new BitmapDrawable(resource, resizedBitmap);
            PictureMarkerSymbol pin_normal = new PictureMarkerSymbol(newbdDrawable);
            pin_normal.setOffsetY((float) (pin_normal.getHeight() / 2.0D));

            JSONObject allDataSourceJson = new JSONObject();
            allDataSourceJson = mDBHelper.getDataWithUniqueColumn(columnName, selectValue, dataSource, mDataSourceLatLog.get(dataSource), SpatialReference.create(mSpatialReference), this.mConnectionMode);
            String showDetailURL;

            if (mConnectionMode == 1) {
                String detailUrl = showURL;
                if (!showURL.startsWith("/")) {
                    detailUrl = "/" + showURL;
                }
                showDetailURL = mHttpStr + mHostUrl + detailUrl;
            } else {
                showDetailURL = getOfflineUrl(allDataSourceJson, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(dataSource)));
            }

            JSONObject jobj = (allDataSourceJson.getJSONArray(dataSource)).getJSONObject(0);
            String x = jobj.getString((mDataSourceLatLog.get(dataSource)).get(0));
            String y = jobj.getString((mDataSourceLatLog.get(dataSource)).get(1));
            double c = Double.valueOf(y);
            double d = Double.valueOf(x);

            Point p = new Point(c, d, SpatialReference.create(mSpatialReference));
            Point newpt = (com.esri.arcgisruntime.geometry.Point) GeometryEngine.project(p, mMapView.getSpatialReference());
            //wkid 4326
            Point pt4326 = (Point) GeometryEngine.project(p, SpatialReference.create(4326));

            jobj.put("emm4326_x", pt4326.getX());
            jobj.put("emm4326_y", pt4326.getY());
            android.graphics.Point screenPoint;
            if(isPortrait){
                screenPoint = mMapView.locationToScreen(newpt);
                float xTranslation = mDetailSlideUp.getPanelHeight()/mDisplayDensity;
                int x1=(int) (xTranslation);
                android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x, screenPoint.y + x1);

                Point tapPoint = mMapView.screenToLocation(newPoint);
                mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());
            }else {
                float xtrans = mDetailSlideUpLayout.getWidth()/mDisplayDensity;
                screenPoint = mMapView.locationToScreen(newpt);

                int x1 = -(int) (xtrans+150);
                android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x +x1, screenPoint.y);
                Point tapPoint = mMapView.screenToLocation(newPoint);
                mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());

            }

            dropPin(newpt, allDataSourceJson, pin_normal, "Select Multiple Pin Layer",
                    "" , mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSource)));

            if (mConnectionMode == 1) {
                loadDetailWebview(showDetailURL, allDataSourceJson);
            } else {
                loadOfflineDetailWebview(showDetailURL);
                configSlideupUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void returnToWB2(final String eventName, final String json) {
        finish();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EZMaxWebActivity.dataSelectWebView.loadUrl("javascript:window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ", {detail:" + toJsonLiteral(json) + "}))");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String toJsonLiteral(String json) throws JSONException {
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    public void returnToWB(final String ezmaxURL) {
        try {
            finish();
            String lastEsriWebaddVal = ezmaxURL.replace("ezweb://", "/");
            String lastEsriWebbackURL;
            if (this.mConnectionMode == 1) {
                lastEsriWebbackURL = this.mHttpStr + this.mHostUrl + lastEsriWebaddVal;
            } else {
                File ezileDir = this.mContext.getCacheDir();
                String urlQueryStr = lastEsriWebaddVal.replace("ezxformselect://", "");
                if (urlQueryStr.startsWith("?")) {
                    urlQueryStr = "file://" + ezileDir + urlQueryStr;
                } else {
                    urlQueryStr = "file://" + ezileDir + "?" + urlQueryStr;
                }

                Map<String, String> parameters = EZMaxHttpUtil.parseQueryParameters(urlQueryStr, "UTF-8");
                String jsonParam = parameters.get("jsonParam");
                String xslxformValue = parameters.get("xslxform");
                String backOnlineUrlValue = parameters.get("backOnlineUrl");
                Document document;
                String ezCachePath = ezileDir.toString();
                if (xslxformValue.toUpperCase().endsWith(".XSL")) {
                    document = this.mDBHelper.getQryXmlDocFromOfflineSQLDB(jsonParam);
                    if (backOnlineUrlValue != null && backOnlineUrlValue.length() > 0) {
                        backOnlineUrlValue = URLDecoder.decode(backOnlineUrlValue, "UTF-8");
                        if (backOnlineUrlValue.indexOf("token") == -1) {
                            backOnlineUrlValue = backOnlineUrlValue + "&token=" + this.mServerToken;
                        }

                        Element backOnlineEle = document.createElement("BACKONLINEURL");
                        backOnlineEle.appendChild(document.createTextNode(backOnlineUrlValue));
                        document.getDocumentElement().appendChild(backOnlineEle);
                    }

                    lastEsriWebbackURL = EZMaxXMLUtil.getXSLXformedHtm(ezCachePath, xslxformValue, document);
                } else {
                    File diHtmlFile;
                    if (xslxformValue.startsWith("/")) {
                        diHtmlFile = new File(ezCachePath + xslxformValue);
                    } else {
                        diHtmlFile = new File(ezCachePath + "/" + xslxformValue);
                    }

                    boolean processUserHtmlOK;
                    if (diHtmlFile.exists()) {
                        processUserHtmlOK = this.mDBHelper.processUserHtmlFromOfflineSQLDB(jsonParam, ezCachePath, xslxformValue, null);
                    } else {
                        String[] sr = xslxformValue.split("/");
                        processUserHtmlOK = this.mDBHelper.processUserHtmlFromOfflineSQLDB(jsonParam, ezCachePath, xslxformValue, null);
                    }

                    lastEsriWebbackURL = processUserHtmlOK ? xslxformValue : null;
                }

                if (lastEsriWebbackURL.startsWith("/")) {
                    lastEsriWebbackURL = "file://" + ezCachePath + lastEsriWebbackURL;
                } else {
                    lastEsriWebbackURL = "file://" + ezCachePath + "/" + lastEsriWebbackURL;
                }
            }

            EZMaxWebActivity.dataSelectWebView.loadUrl(lastEsriWebbackURL);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void filterList(final String FilterDataSource, final JSONObject currentBounds){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMapviewProgressbar.getVisibility()==View.GONE){
                    mMapviewProgressbar.setVisibility(View.VISIBLE);
                }
            }
        });
        try {
            mFilterDataSource = FilterDataSource;
            JSONObject resultJson = new JSONObject();

            Iterator<String> Extentkeys = mCurrentBounds.keys();
            Iterator<String> CurrentPositionKeys = currentBounds.keys();

            while (Extentkeys.hasNext()) {
                String key = Extentkeys.next();
                resultJson.put(key, mCurrentBounds.get(key));
            }
            while (CurrentPositionKeys.hasNext()) {
                String key = CurrentPositionKeys.next();
                resultJson.put(key, currentBounds.get(key));
            }

            String CurrentFilterOnBoundsChanged = "onBoundsChangedWithFilter(eval.call(window, "+mOnBoundsChanged.get(FilterDataSource)+")("+ resultJson.toString() +" ));";
            String fliterURL = "javascript:if(window.emmiface){window.emmiface."+ CurrentFilterOnBoundsChanged + "}";
            EZMaxWebActivity.dataSelectWebView.loadUrl(fliterURL);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void redoListSearch(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String searchInputStr = mSearchInput.getText().toString();
                    performSearch(searchInputStr);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Envelope getCurrentSeverSPExtent(){
        Point point1_Compare = new Point(0, 0);
        // create envelope
        Envelope getBounds = new Envelope(point1_Compare, 0.0, 0.0);
        try {
            //1. get current viewpoint
            Viewpoint cVp = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY);
            getBounds = cVp.getTargetGeometry().getExtent();

            //2. project to server SR
            Point ptMin = (Point) GeometryEngine.project(new Point(getBounds.getXMin(), getBounds.getYMin(), mMapView.getSpatialReference()), SpatialReference.create(mSpatialReference));
            double  sers_lat_ymin=ptMin.getY();
            double  sers_lng_xmin=ptMin.getX();
            Point  ptMax = (Point) GeometryEngine.project(new Point(getBounds.getXMax(), getBounds.getYMax(), mMapView.getSpatialReference()), SpatialReference.create(mSpatialReference));
            double  sers_lat_ymax=ptMax.getY();
            double  sers_lng_xmax=ptMax.getX();

            //3. create a new envelope to return
            getBounds = new Envelope(sers_lng_xmin, sers_lat_ymin, sers_lng_xmax, sers_lat_ymax, SpatialReference.create(mSpatialReference));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return  getBounds;
    }
}
