package com.renreno.ezmaxmap;
import android.support.v4.app.FragmentActivity;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.layers.Layer;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {

    private EZMapVarsObject mMapVarsObject;
    /**
     * Pin state is static, so all instances of this activity share it and it outlives any single
     * one.
     */
    private static boolean isPinClicked;
    private static JSONObject mPinClickedJson = new JSONObject();
    private static String mPinClickedKey = "";
    private static String mPinClickedUrl = "";
    private static String mMapSavedUrl = "";
    private static JSONObject mPinLookup = new JSONObject();

    /**
     * Gets tables to query for offline geodatabase.
     *
     * @param lstToQuery all feature layers that was loaded into the map
     * @return feature layers to be queried to retrieve record details
     */
    private HashMap<String, GeodatabaseFeatureTable> getOfflineQueryTables(Map<String, GeodatabaseFeatureTable> lstToQuery){
        HashMap<String, GeodatabaseFeatureTable> lstTables = new HashMap<>();

        try {
            String layerName = "";
            boolean isQueryLayer = false;

            for (Map.Entry<String, GeodatabaseFeatureTable> entry : lstToQuery.entrySet()) {
                // Reset for every entry; otherwise a true flag from the previous layer would carry
                // over to one that has no query setting.
                isQueryLayer = false; // initialize every time
                layerName = "";
                // get layer name
                String srcLayerName = entry.getKey();
                // Only names that appear exactly as a value in the display-name map are resolved.
                // The loop below still matches ignoring case, so the first entry whose value
                // matches that way wins.
                if (mMapVarsObject.getMapGeoDBDisplayNameIDMap().containsValue(srcLayerName)) {
                    for (Map.Entry<String, String> entryGeoDBDisplayLookup : mMapVarsObject.getMapGeoDBDisplayNameIDMap().entrySet()) {
                        if (srcLayerName.equalsIgnoreCase(entryGeoDBDisplayLookup.getValue())) {
                            if (mMapVarsObject.getFeatureLayerIDName().containsKey(entryGeoDBDisplayLookup.getValue()))
                                layerName = mMapVarsObject.getFeatureLayerIDName().get(entryGeoDBDisplayLookup.getValue());
                            else
                                layerName = srcLayerName;

                            break;
                        }
                    }
                } else {
                    layerName = srcLayerName;
                }

                // check if service should be queried for
                if (mMapVarsObject.getFeatureLayerToQuery().containsKey(layerName)) {
                    // check if need to query
                    isQueryLayer = mMapVarsObject.getFeatureLayerToQuery().get(layerName);
                }

                // A layer with no entry in the query map is skipped, so only layers explicitly
                // marked true are returned.
                if (isQueryLayer) {
                    // Keyed by the original table key, not the resolved name, so callers can match
                    // results back to the loaded tables.
                    lstTables.put(entry.getKey(), entry.getValue());
                }

            }

        } catch (Exception ex) {
            // On failure the tables gathered so far are still returned, possibly an empty map.
            ex.printStackTrace();
        }

        return lstTables;
    }

    /**
     * Gets the layers that needs to be queried in online services
     *
     * @param lstToQuery all feature layers that was loaded into the map
     * @return feature layers to be queried to retrieve record details
     */
    private HashMap<String, ServiceFeatureTable> getOnlineQueryTables(Map<String, ServiceFeatureTable> lstToQuery){
        HashMap<String, ServiceFeatureTable> lstTables = new HashMap<>();
        // Unlike the offline case, keys are checked as they are, with no display-name resolution.
        for (Map.Entry<String, ServiceFeatureTable> entry : lstToQuery.entrySet()) {
            // check if service should be queried for
            // check if need to query
            if (mMapVarsObject.getFeatureLayerToQuery().containsKey(entry.getKey()) &&
                    mMapVarsObject.getFeatureLayerToQuery().get(entry.getKey())) {
                lstTables.put(entry.getKey(), entry.getValue());
            }

        }
        return lstTables;
    }

    /**
     * Get actual layer name of the specified ArcGIS layer.
     *
     * @param thisLayer data layer in current map instance
     * @return actual layer name of specified layer
     */
    private String getCompareLayerName(Layer thisLayer){
        // Stays empty if the lookup throws, so callers can get "" instead of a name.
        String layerName = "";
        try {
            // check if need to replace name to id
            if (mMapVarsObject.getMapGeoDBDisplayNameIDMap().containsValue(thisLayer.getName())) {
                for (Map.Entry<String, String> entryGeoDBDisplayLookup : mMapVarsObject.getMapGeoDBDisplayNameIDMap().entrySet()) {
                    if (thisLayer.getName().equalsIgnoreCase(entryGeoDBDisplayLookup.getValue())) {
                        if (mMapVarsObject.getFeatureLayerIDName().containsKey(entryGeoDBDisplayLookup.getValue()))
                            layerName = mMapVarsObject.getFeatureLayerIDName().get(entryGeoDBDisplayLookup.getValue());
                        else
                            layerName = thisLayer.getName();

                        break;
                    }
                }
            } else {
                layerName = thisLayer.getName();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return layerName;
    }

    /**
     * Listener notified when focus is set or cleared
     */
    public interface OnFocusChangeListener {
        void onFocus();
        void onFocusCleared();
    }

    public static boolean isPinClicked() {
        return isPinClicked;
    }

    public static void setIsPinClicked(boolean pIsPinClicked) {
        isPinClicked = pIsPinClicked;
    }

    public static JSONObject getPinClickedJson() {
        return mPinClickedJson;
    }

    public static void setPinClickedJson(JSONObject pPinClickedJson) {
        mPinClickedJson = pPinClickedJson;
    }

    public static String getPinClickedKey() {
        return mPinClickedKey;
    }

    public static void setPinClickedKey(String pPinClickedKey) {
        mPinClickedKey = pPinClickedKey;
    }

    public static String getPinClickedUrl() {
        return mPinClickedUrl;
    }

    public static JSONObject getPinLookup() {
        return mPinLookup;
    }

    public static void setPinLookup(JSONObject pPinLookup) {
        mPinLookup = pPinLookup;
    }

    public static void setMapSavedUrl(String pSavedMapUrl) {
        mMapSavedUrl = pSavedMapUrl;
    }

    public static String getMapSavedUrl() {
        return mMapSavedUrl;
    }


}
