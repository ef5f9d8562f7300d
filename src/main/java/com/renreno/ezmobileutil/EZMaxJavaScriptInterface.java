/*
 * Bridges page script in an Android WebView to native code: each @JavascriptInterface method takes
 * a string from JavaScript and hands its fields to EZMaxDBHelper, EZMaxLoginUtil, the map activity
 * or the NFC scan screen. The map methods cast the held Context to EZMapActivity and scanNFCTag
 * casts it to Activity, so they only work when the interface is built with such a context. Static
 * fields keep the latest check array, bounce route and a counter beyond any one instance. Most
 * methods catch and log failures, so the script caller just sees no effect or an empty result.
 */
package com.renreno.ezmobileutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.renreno.emmlogin.EZMaxLoginUtil;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.EZMapActivity;
import com.renreno.ezmaxnfc.ScanNfcActivity;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZMaxJavaScriptInterface {

    /**
     * JSON text of the last non-empty "ezcheck" array sent to sendToAndroid; set back to null
     * whenever sendToAndroid fails.
     */
    public static String mEZCheckJsonArray = null;
    /**
     * Last value sent to sendToAndroid under the "ezsavebounceroute" key.
     */
    public static String mEZBounceRoute = "";
    public static HashMap<String, String> jsonResult = new HashMap<String, String>();
    /**
     * Set to 0 by load just before each map screen is launched.
     */
    public static int count = 0;

    private Context mContext;
    private EZMaxLoginUtil mLoginUtil;
    private ArrayList<String> getBoundsUrlArray = new ArrayList<String>();
    private ArrayList<String> jsonResultArray = new ArrayList<String>();
    private ArrayList<String> mDataSourcesArray = new ArrayList<String>();
    private SharedPreferences appPrefs;

    /**
     * Instantiate the interface and set the context
     */
    public EZMaxJavaScriptInterface(Context c) {
        mContext = c;
        // Holds the NFC callback name saved by extractAndSaveCallback.
        appPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mLoginUtil = new EZMaxLoginUtil(mContext);
    }

    /**
     * This method can be called from Javascript to receive data from webviews
     */
    @JavascriptInterface
    public void sendToAndroid(String json) {
        // Keys are matched case-insensitively and handled in the object's iteration order; unknown
        // keys are ignored. For example {"ezSaveBounceUrl":"u","ezcheck":[{}]} stores u as the
        // offline bounce URL and keeps "[{}]" in mEZCheckJsonArray.
        try {
            if (json == null || json.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_json_param_missing));
            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
            JSONObject jsonParam = new JSONObject(json);
            String key;
            String value = "";
            Iterator<?> i = jsonParam.keys();
            while (i.hasNext()) {
                // Reset per key so an earlier key's value is never reused.
                value = "";
                key = (String) i.next();
                if (key.equalsIgnoreCase("ezsavebounceurl")) {
                    if (!jsonParam.isNull(key))
                        value = jsonParam.getString(key);
                    // A null or empty URL throws, which abandons the remaining keys and clears
                    // mEZCheckJsonArray in the outer catch.
                    if (value == null || value.length() == 0)
                        throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_value_missing_for_json_key) + key);
                    dbHelper.storeEMMUserBounceOfflineUrl(value);
                } else if (key.equalsIgnoreCase("ezvalidateentity")) {
                    JSONArray jsonArray = jsonParam.getJSONArray(key);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        if (jsonObject != null) {
                            // Each entry is validated on its own; a failing entry is logged and
                            // the loop goes on to the next.
                            try {
                                dbHelper.validateOfflineEntityData(jsonObject.toString());
                            } catch (Exception e) {
                                Log.d("Exception", e.toString());
                            }
                        }
                    }
                } else if (key.equalsIgnoreCase("ezcheck")) {
                    JSONArray jsonArray = jsonParam.getJSONArray(key);
                    // An empty array leaves the previously stored array in place.
                    if (jsonArray.length() > 0)
                        mEZCheckJsonArray = jsonArray.toString();
                }
                else if (key.equalsIgnoreCase("ezsavebounceroute")) {
                    mEZBounceRoute = jsonParam.optString(key, "");
                }
            }
        } catch (Exception e) {
            // Effects of keys handled before the failure are kept; only the check array is
            // cleared.
            Log.d("Exception", e.toString());
            mEZCheckJsonArray = null;
        }
    }

    @JavascriptInterface
    public JSONObject callFromAndroid(String json) {
        // Starts as an empty object, so any failure or unrecognised prefix returns {}.
        JSONObject jObj = new JSONObject();
        try {
            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
            // The prefix picks the action and the text after the scheme is parsed as query
            // parameters, of which only "jsonParam" is used. A null argument throws here and is
            // caught below.
            if (json.startsWith("ezquery")) {
                // replace removes every occurrence of the scheme, not only the leading one.
                json = json.replace("ezquery://", "");
                HashMap<String, Object> queryParams = EZMaxHttpUtil.parseQueryParameters(json, "UTF-8");
                String jsonParam = (String) queryParams.get("jsonParam");
                jObj = dbHelper.getJSONFromUserQuery(jsonParam);
            }
            else if (json.startsWith("ezprofile")) {
                json = json.replace("ezprofile://", "");
                HashMap<String, Object> queryParams = EZMaxHttpUtil.parseQueryParameters(json, "UTF-8");
                String jsonProfileParam = (String) queryParams.get("jsonParam");
                JSONObject jsonProfile = new JSONObject();
                try {
                    jsonProfile  = new JSONObject(jsonProfileParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed profile returns before any profile step runs.
                    return jObj;
                }
                // Profile steps run in this order: store user info, apply app preferences, set
                // push alias tags, then register for push.
                mLoginUtil.storeEMMUserInfoToDB(jsonProfile);
                mLoginUtil.setUserNativeAppPreferences(jsonProfile);
                mLoginUtil.setUserPushAliasTags(jsonProfile);
                mLoginUtil.registerAWSPushService(jsonProfile);
                SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // The widget flag is read after the preference step above and decides between
                // registering and hiding the widget. This branch still returns the empty object.
                if(appSharedPrefs.getBoolean("widgetEnabled", false))
                    mLoginUtil.registerWidget();
                else mLoginUtil.hideWidget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    @JavascriptInterface
    public String query(String json) {
        JSONObject jObj = new JSONObject();
        try {
            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
            if (json.startsWith("ezquery")) {
                json = json.replace("ezquery://", "");
                HashMap<String, Object> queryParams = EZMaxHttpUtil.parseQueryParameters(json, "UTF-8");
                String jsonParam = (String) queryParams.get("jsonParam");
                jObj = dbHelper.getStringFromUserQuery(jsonParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

    @JavascriptInterface
    public void triggerMapEvent(String object, String params) {
        // A context that is not an EZMapActivity throws ClassCastException here, and this method
        // does not catch it.
        EZMapActivity map = (EZMapActivity) mContext;
        map.returnToWB2(object, params);
    }

    @JavascriptInterface
    public String getDoclinksImage(String jsonParam) {
        Bitmap bm;
        String encImage = "";
        try {
            JSONObject Obj = new JSONObject(jsonParam);
            String docId = Obj.optString("id", "");
            String objectName = Obj.optString("objectName", "");
            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
            String dbPath = dbHelper.getMapDocUrl(objectName, docId);
            File imgFile = new File(dbPath);
            BitmapFactory.Options btO = new BitmapFactory.Options();
            bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), btO);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] byteArrayImage = baos.toByteArray();

            encImage = "data:image/jpeg;base64,";
            encImage = encImage + Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encImage;
    }

    @JavascriptInterface
    public void load(String jsonParam) {

        // This check sits outside the try, so null or empty input throws back to the script
        // caller.
        if (jsonParam == null || jsonParam.length() == 0)
            throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_json_param_missing));
        try {
            JSONObject object = new JSONObject(jsonParam);
            // Defaults to 1 when connectionMode is absent or null; only 0 triggers the merge
            // below.
            int connectionMode = 1;
            if (!object.isNull("connectionMode") && object.has("connectionMode")) {
                connectionMode = object.getInt("connectionMode");
            }
            // Mode 0 takes the "mapInfo" object from the stored login info of the current
            // userToken and overlays the caller's module and data source arrays; any other mode
            // passes the caller's JSON through unchanged.
            if (connectionMode == 0) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                String userToken = preferences.getString("userToken", "");
                EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
                String userJsonInfo = dbHelper.getEMMLoginUserJsonInfo(userToken);
                JSONObject json = new JSONObject(userJsonInfo);
                JSONObject newoObject = json.getJSONObject("mapInfo");
                newoObject.put("connectionMode", connectionMode);
                // These three arrays are required; if one is missing getJSONArray throws, the
                // error is logged and no map opens.
                newoObject.put("dataSourceModules", object.getJSONArray("dataSourceModules"));
                newoObject.put("esriMapModules", object.getJSONArray("esriMapModules"));
                newoObject.put("dataSources", object.getJSONArray("dataSources"));
                // Zoom targets are copied only when present and non-empty; otherwise any already
                // in mapInfo are kept.
                if (!object.isNull("zoomToObject") && object.getJSONArray("zoomToObject").length() > 0) {
                    newoObject.put("zoomToObject", object.getJSONArray("zoomToObject"));
                }
                if (!object.isNull("zoomToPoint") && object.getJSONArray("zoomToPoint").length() > 0) {
                    newoObject.put("zoomToPoint", object.getJSONArray("zoomToPoint"));
                }
                Intent intent = new Intent(mContext, EZMapActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("mapJsonParam", newoObject.toString());
                intent.putExtras(mBundle);
                // count is zeroed before every launch, in both branches.
                count = 0;
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, EZMapActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("mapJsonParam", jsonParam);
                intent.putExtras(mBundle);
                count = 0;
                mContext.startActivity(intent);
            }

        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Not exposed to script. Shows an info dialog whose OK button only dismisses it, so the
     * context must be one that can host a dialog.
     */
    public void alertMessage(String title, String message) {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
        alertDlg.setTitle(title);
        alertDlg.setMessage(message);
        alertDlg.setIcon(R.drawable.info);
        alertDlg.setPositiveButton(R.string.button_ok, null);

        alertDlg.show();
    }

    @JavascriptInterface
    public void zoomto(String jsonParam) {
        try {
            if (jsonParam == null || jsonParam.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_json_param_missing));
            JSONObject object = new JSONObject(jsonParam);
            String datasource = object.getString("dataSource");
            JSONObject keyObject = object.getJSONObject("key");
            String key = keyObject.getString("id");
            String value = keyObject.getString("value");
            String drillDownList = object.optString("url", "");
            EZMapActivity map = (EZMapActivity) mContext;
            map.zoomToObject(datasource, key, value, drillDownList);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    @JavascriptInterface
    public void zoomtopoint(String jsonParam) {
        try {
            if (jsonParam == null || jsonParam.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_json_param_missing));
            JSONObject object = new JSONObject(jsonParam);
            JSONObject pointObject = object.getJSONObject("point");
            double latitude = pointObject.getDouble("latitude");
            double longitude = pointObject.getDouble("longitude");
            int zoom = object.getInt("zoom");
            String drillDownList = object.optString("url", "");
            EZMapActivity map = (EZMapActivity) mContext;
            map.zoomToPointJS(latitude, longitude, zoom, false, drillDownList);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    @JavascriptInterface
    public void filter(String jsonParam) {
        try {
            if (jsonParam == null || jsonParam.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_json_param_missing));
            JSONObject object = new JSONObject(jsonParam);
            String dataSource = object.getString("dataSource");
            JSONObject filterObject = object.getJSONObject("filter");
            EZMapActivity map = (EZMapActivity) mContext;
            map.filterList(dataSource, filterObject);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    @JavascriptInterface
    public void triggerevt(String jsonParam) {
        try {
            Log.d("Test", jsonParam.toString());
            JSONObject object = new JSONObject(jsonParam);
            String event = object.optString("event", "");
            if (event.length() > 0 && event.equalsIgnoreCase("search")) {
                EZMapActivity map = (EZMapActivity) mContext;
                map.redoListSearch();
            }
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    @JavascriptInterface
    public void scanNFCTag(String jsonParam) {
        Log.d("NFCTest", "scanNFCTag() was called");
        Log.d("NFCTest", "scanNFCTag() jsonParam= " + jsonParam);
        // Save the JS callback in shared preferences before starting the NFC scan
        extractAndSaveCallback(jsonParam);
        Intent intent = new Intent(mContext, ScanNfcActivity.class);
        ((Activity) mContext).startActivityForResult(intent, 10);
    }

    // Save the JS callback name in shared preferences on NFC call
    private void extractAndSaveCallback(String jsonParam) {
        String jsCallBack = "";
        try {
            JSONObject object = new JSONObject(jsonParam);
            jsCallBack = object.getString("jsCallBack");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("NFCTest", "scanNFCTag() jsCallback= " + jsCallBack);
        appPrefs.edit().putString("scanNfc_callback_name", jsCallBack).apply();
    }
}
