package com.renreno.ezmaxmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.ArcGISSublayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.LegendInfo;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.security.UserCredential;
import com.esri.arcgisruntime.symbology.Symbol;
import com.renreno.ezmaxmap.util.ArcGISMapImageLayerBackwardIterator;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {
    /**
     * Running count of sublayers across all map servers. It is static, so every instance of this
     * activity shares it, and nothing here resets it.
     */
    private static int mLayerTotal;
    /**
     * Incremented by each sublayer feature layer's done-loading listener. It is counted against
     * mLayerTotal.
     */
    private static int mLayerTotalLoaded;
    private SharedPreferences mAppPrefs;
    private int mConnectionMode;
    private EZMaxDBHelper mDBHelper;
    private ArrayList<String> mDataSourceKeyArray;
    private ArrayList<String> mDataSourceTitleArray;
    private SlidingUpPanelLayout mDetailSlideUp;
    private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
    private HashMap<String, List<String>> mListChildData;
    private HashMap<String, List<Bitmap>> mListChildImage;
    private EZMapJsonObject mMapJsonObject;
    private GraphicsOverlay mPinLayer = new GraphicsOverlay();
    private Graphic mCurSelectGraphic = null;
    private int mZoom = 14;
    private MapView mMapView;
    private ArrayList<ArcGISMapImageLayer> mDynamicLayerArray;
    private ArrayList<String> mEsriMapModulesIdArray;
    private ArrayList<String> mToggledOnList = new ArrayList<>();
    private LinkedHashMap<String, String> mEsriMapServersDisplayNameMap, mEsriMapServersUrlMap;
    private Context mContext = this;
    private boolean isZoomToEsriObject = false;
    private HashMap<String, ArcGISMapImageLayer> mEsriDynamicLayerMap;
    private HashMap<String, List<FeatureLayer>> mEsriFeatureLayerMap;
    private List<String> mEsriDataHeader;
    private List<LevelOfDetail> mBasemapLOD = new ArrayList<>();
    private JSONArray mZoomToEsriObject = new JSONArray();

    // Load Layers from ESRI MapServer
    private void setupEsriServerLayer() {
        try {
            for (Map.Entry<String, String> mapLoopArray : mEsriMapServersDisplayNameMap.entrySet()) {
                final String keyVal = mapLoopArray.getKey();
                final String mapsServerdef = mapLoopArray.getValue();
                final String mapsServerUrl = mEsriMapServersUrlMap.get(mapsServerdef);
                // Only servers whose key is listed in the module id array are loaded.
                if (mEsriMapModulesIdArray.indexOf(keyVal) < 0)
                    continue;
                // Local folder names are matched against the server key (keyVal), not the display
                // name.
                String[] szListGeoDir = mMapJsonObject.getMapGeoFolder().list();
                ArrayList<String> arrGeoDir = new ArrayList<>();
                for (String fileName : szListGeoDir) {
                    arrGeoDir.add(fileName);
                }
                // servers that already have a local geo folder are skipped
                if (arrGeoDir.contains(keyVal))
                    continue;
                final ArcGISMapImageLayer nImageLayer = new ArcGISMapImageLayer(mEsriMapServersUrlMap.get(mapsServerdef));
                nImageLayer.setName(mapsServerdef);
                mDynamicLayerArray.add(nImageLayer);
                mEsriDataHeader.add(mapsServerdef);
                mEsriDynamicLayerMap.put(mapsServerdef, nImageLayer);
                // Sublayers only become available after this load, so all per-sublayer work waits
                // for the done-loading listener below.
                nImageLayer.loadTablesAndLayersAsync();
                nImageLayer.getLoadStatus();
                LoadStatus loadStats = LoadStatus.LOADED;
                nImageLayer.addDoneLoadingListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UserCredential sUserCredential = null;
                            if (sUserCredential != null && sUserCredential.getUsername() != null
                                    && sUserCredential.getPassword() != null) {
                                SharedPreferences.Editor editor = mAppPrefs.edit();
                                editor.putString("MapUsername", sUserCredential.getUsername());
                                editor.putString("MapPassword", sUserCredential.getPassword());
                                editor.commit();

                                try {
                                    String layerCred = mAppPrefs.getString("Layer Credentials", "{}");
                                    JSONObject jsonCred = new JSONObject(layerCred);
                                    JSONObject jsonCredObj = new JSONObject();
                                    jsonCredObj.put("Username", sUserCredential.getUsername());
                                    jsonCredObj.put("Password", sUserCredential.getPassword());
                                    jsonCred.put(nImageLayer.getName(), jsonCredObj);
                                    editor.putString("Layer Credentials", jsonCred.toString());
                                    editor.commit();
                                } catch (Exception jsonExp) {
                                    jsonExp.printStackTrace();
                                }
                            }
                            nImageLayer.getSublayers();
                            List<String> listHeaders = new ArrayList<>();
                            List<FeatureLayer> curListFeatureLayer = new ArrayList<>();
                            String mapServerUrl = mEsriMapServersUrlMap.get(mapsServerdef);
                            ArrayList<Bitmap> arrBitmaps = new ArrayList<>();
                            // set the child data source and bitmap data
                            ArcGISMapImageLayerBackwardIterator itSubLayer = new ArcGISMapImageLayerBackwardIterator(nImageLayer);
                            while (itSubLayer.hasNext()) {
                                ArcGISSublayer mSubLayer = itSubLayer.next();
                                // Alias keys take the form name_id, for example "Pipes_3". Without
                                // an alias the sublayer name is shown.
                                listHeaders.add((mFeatureLayerAlias.containsKey(mSubLayer.getName()+"_"+mSubLayer.getId()) ? mFeatureLayerAlias.get(mSubLayer.getName()+"_"+mSubLayer.getId()): mSubLayer.getName()));
                                long lSubLayerId = mSubLayer.getId();
                                // Each sublayer is queried as its own table at "<server
                                // url>/<sublayer id>", for example ".../3" for sublayer id 3.
                                ServiceFeatureTable curServiceTable = new ServiceFeatureTable(mapServerUrl + "/" + lSubLayerId);
                                FeatureLayer subLayer = new FeatureLayer(curServiceTable);
                                // Tags the feature layer with its server key so it can be traced
                                // back to that server.
                                subLayer.setId(keyVal); // set the current map id
                                // create bitmap layer each subLayer for the list view
                                try {
                                    // get() blocks until the legend arrives. An empty legend list
                                    // throws here, and that sublayer then gets no swatch.
                                    List<LegendInfo> mList = subLayer.fetchLegendInfosAsync().get();
                                    Symbol mListSymbols = mList.get(0).getSymbol();

                                    // The swatch background 0x00FFFFFF has alpha 0, so it is
                                    // transparent. The swatch is then scaled to a fixed 64x64
                                    // icon.
                                    Bitmap mookBitmap = mListSymbols.createSwatchAsync(mContext, 0x00FFFFFF).get();
                                    Bitmap mBitmap = Bitmap.createScaledBitmap(mookBitmap, 64, 64, true);
                                    arrBitmaps.add(mBitmap);
                                }
                                catch (Exception chPre){
                                    chPre.printStackTrace();
                                }

                                subLayer.addDoneLoadingListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs once per sublayer feature layer when its load
                                        // finishes, whether it succeeds or fails.
                                        mLayerTotalLoaded++;
                                    }
                                });
                                curListFeatureLayer.add(subLayer);
                                // add feature layers to maps operational layers
                                mMapView.getMap().getOperationalLayers().add(subLayer);
                            }
                            mListChildData.put(mapsServerdef, listHeaders);
                            nImageLayer.loadTablesAndLayersAsync();
                            int layerTotalCount = nImageLayer.getSublayers().size();
                            // Adds this server's sublayer count to the shared total, for example 3
                            // + 5 = 8 after two servers.
                            mLayerTotal += layerTotalCount;
                            mListChildImage.put(mapsServerdef, arrBitmaps);

                            //Load option preference to each map child layer
                            itSubLayer.reset();
                            // The stored value is a comma-separated list of booleans, one per
                            // sublayer in iteration order, for example "true,false,true".
                            String layerPrefValue = mAppPrefs.getString("LayerPref_" + nImageLayer.getName(), "");
                            String[] layerArrPrefVal = {};
                            if (!layerPrefValue.isEmpty()) {
                                layerArrPrefVal = layerPrefValue.split(",");
                            }
                            boolean setValue = false;
                            while (itSubLayer.hasNext()){
                                ArcGISSublayer nSubLayer = itSubLayer.next();
                                if (layerArrPrefVal.length > 0) {
                                    nSubLayer.setVisible(Boolean.valueOf(layerArrPrefVal[0]));
                                } else {
                                    // When no preference exists yet, one "true" is appended per
                                    // sublayer. Three sublayers give "true,true,true,", and the
                                    // trailing comma is trimmed below.
                                    layerPrefValue += "true,";
                                    setValue = true;
                                }
                            }
                            if (setValue) {
                                if (layerPrefValue.endsWith(",")) {
                                    layerPrefValue = layerPrefValue.substring(0, layerPrefValue.length() - 1);
                                }
                                SharedPreferences.Editor editor = mAppPrefs.edit();
                                editor.putString("LayerPref_" + nImageLayer.getName(), layerPrefValue);
                                editor.commit();
                            }

                            mEsriFeatureLayerMap.put(nImageLayer.getName(), curListFeatureLayer);

                            // zoom map to esri feature object
                            try {
                                // Zooming happens at most once. The first server with a matching
                                // feature sets isZoomToEsriObject, and later servers skip this
                                // block.
                                if (!isZoomToEsriObject && mZoomToEsriObject.length() > 0) {
                                    // Entries 0 and 1 form a where clause such as "FIELD=VALUE".
                                    // The value goes in as is, so any SQL quoting must already be
                                    // part of it.
                                    final String fieldZoom = mZoomToEsriObject.getString(0) + "=" + mZoomToEsriObject.getString(1);
                                    Feature mEsriFeature = null;
                                    final List<Feature> listFeature = new ArrayList<>();
                                    for (Layer curFLayer : curListFeatureLayer) {
                                        QueryParameters qClause = new QueryParameters();
                                        qClause.setWhereClause(fieldZoom);
                                        FeatureTable workOrderTable = ((FeatureLayer) curFLayer).getFeatureTable();
                                        // get() blocks until the query finishes, on whichever
                                        // thread runs this listener.
                                        if (((FeatureQueryResult) workOrderTable.queryFeaturesAsync(qClause).get()).iterator().hasNext()) {
                                            mEsriFeature = ((FeatureQueryResult) workOrderTable.queryFeaturesAsync(qClause).get()).iterator().next();
                                        } else {
                                            mEsriFeature = null;
                                        }
                                        if (mEsriFeature != null) {
                                            isZoomToEsriObject = true;
                                            break;
                                        }
                                    }
                                    // zoom map if there's an esri feature
                                    Point mapPoint = getGeometryPoint(mEsriFeature.getGeometry());
                                    // mZoom (14) indexes mBasemapLOD directly, so the basemap
                                    // needs at least 15 levels of detail. Otherwise the exception
                                    // is caught and no zoom happens.
                                    mMapView.setViewpointCenterAsync(mapPoint, mBasemapLOD.get(mZoom).getScale());
                                }
                            } catch (Exception znExp2) {
                                znExp2.printStackTrace();
                            }
                        }
                        catch (Exception chF){
                            chF.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public void updateParentLayerDisplay(String headerName, boolean checkedVal) {
        try {
            // Toggling a parent applies to the map image layer and to every feature layer built
            // from its sublayers.
            if (mEsriDynamicLayerMap.containsKey(headerName)) {
                mEsriDynamicLayerMap.get(headerName).setVisible(checkedVal);
                List<FeatureLayer> curListFeatureLayers = mEsriFeatureLayerMap.get(headerName);
                for (int i = 0; i < curListFeatureLayers.size(); i++) {
                    curListFeatureLayers.get(i).setVisible(checkedVal);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean getParentLayerDisplay(String headerName, int childPosition) {
        try {
            // Returns false for headers that are not ESRI servers, and on any exception.
            if (mEsriDynamicLayerMap.containsKey(headerName)) {
                return mEsriDynamicLayerMap.get(headerName).isVisible();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void updateChildLayerDisplay(String headerName, int childPosition, boolean checkedVal, String famName) {
        try {
            if (mEsriFeatureLayerMap.containsKey(headerName)) {
                List<FeatureLayer> curListFeatureLayers = mEsriFeatureLayerMap.get(headerName);
                // childPosition follows the same sublayer order used when the list was built.
                curListFeatureLayers.get(childPosition).setVisible(checkedVal);
            } else if(mGraphicLayersMap.containsKey(famName)){
                mGraphicLayersMap.get(famName).setVisible(checkedVal);
                if(checkedVal){
                    // mToggledOnList holds data-source keys, not titles. The title is mapped to
                    // its key through its index in mDataSourceTitleArray.
                    if(!mToggledOnList.contains(famName) && !mDBHelper.checkTableExistence("TBL_MAP_"+mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)))) {
                        mToggledOnList.add(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)));
                    }
                }
                else if(mToggledOnList.contains(famName)){
                    mToggledOnList.remove(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)));
                }
                // If the selected pin belongs to the data source just toggled, the pin is cleared
                // and the detail panel hidden. The first key of the pin's PINJSON is taken as its
                // data-source key.
                if(mCurSelectGraphic != null){
                    String mJsonKey = mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName));
                    JSONObject pinObject = new JSONObject(mCurSelectGraphic.getAttributes().get("PINJSON").toString());
                    ArrayList<String> pinObjectKeys = new ArrayList<String>();
                    Iterator<String> it = pinObject.keys();
                    while (it.hasNext()) {
                        pinObjectKeys.add(it.next());
                    }
                    String pinKeyVal = (pinObjectKeys.size() > 0 ? pinObjectKeys.get(0) : "");
                    if(mJsonKey.equalsIgnoreCase(pinKeyVal)){
                        mPinLayer.getGraphics().clear();
                        mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                }
            }
            //update layer child preference
            String layerPrefValue = mAppPrefs.getString("LayerPref_" + headerName, "");
            // Replaces one entry and rejoins the list. For "true,true,true" with childPosition 1
            // and false, the result is "true,false,true". A childPosition past the end throws,
            // which is caught, so the preference is left unchanged and the cluster refresh is
            // skipped.
            String[] arrLayerPref = layerPrefValue.split(",");
            arrLayerPref[childPosition] = String.valueOf(checkedVal);
            String newVal = "";
            for (int j = 0; j < arrLayerPref.length; j++) {
                if (j != arrLayerPref.length - 1)
                    newVal += arrLayerPref[j] + ",";
                else
                    newVal += arrLayerPref[j];
            }
            SharedPreferences.Editor mEditor = mAppPrefs.edit();
            mEditor.putString("LayerPref_" + headerName, newVal);
            mEditor.commit();
            // Clustered geo data is redrawn after every child toggle.
            addGeoClusterToMapView(mConnectionMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean getChildLayerDisplay(String headerName, int childPosition, String famName) {
        try {
            if (mEsriFeatureLayerMap.containsKey(headerName)) {
                List<FeatureLayer> curListFeatureLayers = mEsriFeatureLayerMap.get(headerName);
                // The displayed state comes from the stored preference. The live layer visibility
                // is only the default when no entry exists yet.
                return Boolean.valueOf(this.getLayerPreference(headerName, childPosition, curListFeatureLayers.get(childPosition).isVisible())[childPosition]);

            } else if(mGraphicLayersMap.containsKey(famName)){
                return Boolean.valueOf(this.getLayerPreference(headerName, childPosition, mGraphicLayersMap.get(famName).isVisible())[childPosition]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Makes sure an entry exists for childPosition, then returns the whole stored list split on
     * commas.
     */
    public String[] getLayerPreference(String headerName, int childPosition, boolean defaultValue) {
        SharedPreferences.Editor mEditor = mAppPrefs.edit();
        String ret = mAppPrefs.getString("LayerPref_" + headerName, "");
        try {
            if (ret.length() > 0) {
                String[] arrString = ret.split(",");
                // Only one entry is appended per call. With "true" stored and childPosition 2, the
                // list becomes two entries long, so index 2 is still missing for the caller.
                if (childPosition > arrString.length - 1) {
                    mEditor.putString("LayerPref_" + headerName, ret + "," + defaultValue);
                }
            } else {
                // With nothing stored, the list starts with just the default value, for example
                // "false".
                mEditor.putString("LayerPref_" + headerName, ret + defaultValue);
            }
            mEditor.commit();
            ret = mAppPrefs.getString("LayerPref_" + headerName, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret.split(",");
    }

    /**
     * Display aliases for sublayers, keyed by sublayer name and id joined with "_".
     */
    private HashMap<String, String> mFeatureLayerAlias;
}
