/*
 * Turns the JSON returned by a login into local device state. It keeps the raw user record in the
 * SQLite helper, copies server-controlled feature flags and the session token into the app's
 * default SharedPreferences, and builds the home-screen widget from the dashboard arrays and sync
 * object in that JSON. The widget path reads the saved userToken preference to fetch a count from
 * the database, and updateWidget rereads the stored login record by that same token. Both
 * therefore depend on setUserNativeAppPreferences having saved the token and storeEMMUserInfoToDB
 * having saved the record for the current user. Widget rendering fills one RemoteViews from the
 * quick-insert and favorite arrays, caches icons as PNG files under the app cache directory, and
 * pushes the result to every placed WidgetProvider instance. Push and widget background work is
 * only handed off to services through plain intents.
 */
package com.renreno.emmlogin;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.renreno.emmpush.EZMaxJobIntentService;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmaxwidget.WidgetProvider;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the single Context given at construction, and every method uses it for
 * preferences, databases, files, intents and the widget manager. A null Context already fails in
 * the constructor when the default preferences are fetched. The class keeps no state between calls
 * except what it writes to preferences, the database and the cache directory.
 */
public class EZMaxLoginUtil {
    private Context mContext;
    private SharedPreferences appPrefs;

    public EZMaxLoginUtil(Context con){
        mContext = con;
        // This is the same default preference store that the other methods open again through
        // PreferenceManager, so every key written or read below lives in one shared file.
        appPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    }

    public void storeEMMUserInfoToDB(JSONObject jUserInfo){
        try{
            //Store User info into Db:
            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
            // Both username and token fall back to null when the key is missing, so the stored row
            // may hold nulls. The login column is always passed as null from here.
            String UserName = jUserInfo.optString("username", null);
            String UserLogin = null;
            String Token = jUserInfo.optString("token",null);
            // The whole reply is serialized as the blob, and updateWidget later parses this text
            // back. Any FAVORITEAPPARR, QUICKINSERTARR or OFFLINESYNCOBJ parts in the login reply
            // reach the widget only through this copy.
            String jVarBlob = jUserInfo.toString();

            dbHelper.storeEMMUserCredentials(UserName,UserLogin,Token,jVarBlob);

        } catch (Exception e){
            // Any failure, including one raised inside the database helper, is rethrown unchecked
            // with only its message. The original exception is not attached as the cause, so
            // callers see a bare RuntimeException.
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Reads the optional nativeAppSettings object and writes a fixed set of preference keys in one
     * commit. Every key except autoSyncInterval is written on each call. A login reply without
     * nativeAppSettings therefore resets the flags to the defaults declared below rather than
     * keeping earlier values.
     */
    public void setUserNativeAppPreferences(JSONObject jUserInfo){
        try{
            //Get user session token from json variable return
            String userToken = jUserInfo.optString("token", null);

            //Get device Id information to store in preferences as well
            String androidId = Settings.Secure.getString(
                    mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            //Set Boolean and varchar data from JUserInfo if nativeapp was part of return message
            boolean autoSyncEnabled=false;
            // Polling, cellular and widget start as true and the other flags as false. These
            // defaults survive only when nativeAppSettings is absent: inside that block each of
            // the three becomes false unless its own key reads "true".
            boolean txPollingEnabled=true;
            boolean videoEnabled=false;
            boolean cellularEnabled=true;
            String autoSyncIntervalStr="";
            boolean useSQLiteDb = false;
            boolean allowServerToHaveNull = false;
            boolean widgetEnabled = true;
            String widgetWSCall = "";
            boolean gpsEnabled = false;
            boolean autoAttachmentDownloadEnabled = false;
            String gpsWebServiceCall = "";
            String gpsTrackInterval = "";

            // has() guards only against a missing key. If nativeAppSettings is present but is not
            // an object, getJSONObject throws a JSONException, which is rethrown at the bottom
            // before commit, so nothing from this call is saved.
            if (jUserInfo.has("nativeAppSettings")) {
                JSONObject jVarOutputBlob = jUserInfo.getJSONObject("nativeAppSettings");
                //set autoSyncSetting
                String tmpBoolStr = jVarOutputBlob.optString("autoSyncEnabled", null);
                // optString renders a JSON boolean true as the text "true", so both true and
                // strings such as "TRUE" or "True" enable the flag. A missing key gives null, and
                // any other text such as "yes" or "1" gives false.
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    autoSyncEnabled = true;
                } else {
                    autoSyncEnabled = false;
                }
                //Now get autoSyncInterval
                if (autoSyncEnabled && jVarOutputBlob.has("autoSyncInterval")) {
                    autoSyncIntervalStr = jVarOutputBlob.getString("autoSyncInterval");
                }

                //Now get useSQLiteDb
                tmpBoolStr = jVarOutputBlob.optString("sqliteEnabled", null);
                // This flag and serverAllowsNull are only ever switched on, never explicitly off.
                // Their default is false, so the outcome matches the if/else pattern used for the
                // other flags.
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    useSQLiteDb = true;
                }

                //Now get txPolling
                tmpBoolStr = jVarOutputBlob.optString("txPollingEnabled", null);
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    txPollingEnabled = true;
                } else {
                    txPollingEnabled = false;
                }

                //Now get video enabling
                tmpBoolStr = jVarOutputBlob.optString("videoEnabled", null);
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    videoEnabled = true;
                } else {
                    videoEnabled = false;
                }

                //Now get serverAllowsNull
                if (jVarOutputBlob.has("serverAllowsNull")) {
                    // The key is checked with has() first, so an absent serverAllowsNull leaves
                    // the flag false. Only the text "true", in any letter case, switches it on.
                    tmpBoolStr = jVarOutputBlob.getString("serverAllowsNull");
                    if (tmpBoolStr != null && (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true"))) {
                        allowServerToHaveNull = true;
                    }
                }

                //Now get cellular
                tmpBoolStr = jVarOutputBlob.optString("cellularEnabled", null);
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    cellularEnabled = true;
                } else {
                    cellularEnabled = false;
                }

                //Now get widget enabling
                tmpBoolStr = jVarOutputBlob.optString("widgetEnabled", null);
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    widgetEnabled = true;
                } else {
                    widgetEnabled = false;
                }

                //Now get widget call
                widgetWSCall = jVarOutputBlob.optString("widgetWebServiceURL","");

                //Now get gps track enabling
                tmpBoolStr = jVarOutputBlob.optString("gpsTrackEnabled", null);
                if (tmpBoolStr != null && tmpBoolStr.equalsIgnoreCase("true")) {
                    gpsEnabled = true;
                } else {
                    gpsEnabled = false;
                }

                //Now for gps send call
                gpsWebServiceCall = jVarOutputBlob.optString("gpsSendWebServiceURL","");

                //now for gps time interval
                gpsTrackInterval = jVarOutputBlob.optString("gpsTrackInterval","");

                //Now for attachment download
                autoAttachmentDownloadEnabled = jVarOutputBlob.optBoolean("autoAttachmentDownloadEnabled",false);
            }

            //Now we save User Vars to application shared preferences
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            edit.putBoolean("autoSyncEnabled", autoSyncEnabled);
            edit.putBoolean("videoEnabled", videoEnabled);
            edit.putBoolean("cellularEnabled", cellularEnabled);
            //Only store if Auto Sync interval is defined
            if (autoSyncIntervalStr != null && !autoSyncIntervalStr.equalsIgnoreCase("")) {
                edit.putInt("autoSyncInterval", Integer.parseInt(autoSyncIntervalStr));
            }
            edit.putBoolean("serverSQLiteEnabled", useSQLiteDb);
            edit.putBoolean("txPollingEnabled", txPollingEnabled);
            // The device's ANDROID_ID from Settings.Secure is saved again on every call, alongside
            // the server-driven values.
            edit.putString("deviceId", androidId);
            edit.putBoolean("serverAllowsNullEnabled", allowServerToHaveNull);
            edit.putBoolean("widgetEnabled", widgetEnabled);
            edit.putString("widgetWSCall", widgetWSCall);
            edit.putBoolean("gpsTrackEnabled", gpsEnabled);
            edit.putString("gpsTrackWSCall", gpsWebServiceCall);
            edit.putString("gpsTrackInterval", gpsTrackInterval);
            edit.putBoolean("autoAttachmentDownloadEnabled", autoAttachmentDownloadEnabled);

            //Set user Token into shared Preferences as well
            edit.putString("userToken", userToken);
            // commit writes synchronously and its boolean result is not checked. Once it returns,
            // storeWidgetInfo and updateWidget can read the new userToken and flags.
            edit.commit();

        } catch (Exception e){
            // This uses the same message-only rethrow as storeEMMUserInfoToDB, so a
            // NumberFormatException or JSONException surfaces as a plain RuntimeException.
            throw new RuntimeException(e.getMessage());
        }

    }

    public void setUserPushAliasTags(JSONObject jUserInfo){

        try {
            // optString without a fallback returns an empty string for a missing key. A missing
            // alias and an explicitly empty alias therefore both set resetAlias.
            String pushAlias = jUserInfo.optString("alias");
            boolean resetAlias=false;
            if (pushAlias.equalsIgnoreCase("")){
                //special instruction to remove prior alias
                resetAlias=true;
            }
            //Now create HashSet to contain TagGroups, automatically
            // double checking there are no duplicates
            final Set<String> tagSet = new HashSet<String>();
            JSONArray jTags;
            if (jUserInfo.has("tags")) {
                jTags = jUserInfo.getJSONArray("tags");
                // Tags are read by position, and getString coerces a non-string element to its
                // text. If "tags" is present but is not an array, getJSONArray throws and the
                // rethrow below is reached.
                for (int i = 0; i < jTags.length(); i++) {
                    String tag = (String) jTags.getString(i);
                    // Empty strings are skipped and the HashSet collapses repeats. For example,
                    // ["a", "", "a", "b"] leaves the set {a, b}.
                    if (!(tag == null) && tag.length() > 0) {
                        tagSet.add(tag);
                    }
                }
            }

        } catch (Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Each of the three dashboard parts falls back to an empty array or object when missing, so
     * the widget still renders its empty states. The parts are committed to preferences before any
     * view work, so they stay saved even if icon loading or layout later throws. Every exception
     * is caught at the end and only logged; in that case updateAppWidget is never reached and the
     * widget keeps its previous content.
     */
    public void storeWidgetInfo(JSONObject jDashboardOutput){
        try{
            JSONArray jFavApps,jQuickInserts;
            JSONObject jSyncObj;
            // A key that is present with the wrong type makes getJSONArray or getJSONObject throw.
            // The whole method then ends in the final catch without touching preferences or the
            // widget.
            if (jDashboardOutput.has("FAVORITEAPPARR")) {
                jFavApps = jDashboardOutput.getJSONArray("FAVORITEAPPARR");
            } else {
                jFavApps = new JSONArray();
            }
            if (jDashboardOutput.has("QUICKINSERTARR")) {
                jQuickInserts = jDashboardOutput.getJSONArray("QUICKINSERTARR");
            } else {
                jQuickInserts = new JSONArray();
            }
            if (jDashboardOutput.has("OFFLINESYNCOBJ")) {
                jSyncObj = jDashboardOutput.getJSONObject("OFFLINESYNCOBJ");
            } else {
                jSyncObj = new JSONObject();
            }
            //Store the widget data to application preferences
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The sync row is shown only when OFFLINESYNCOBJ has at least one key. An empty
            // object, including the default one, hides that row in every handled quick-insert case
            // and also skips the sync icon download.
            boolean hasSyncObject = false;
            if (jSyncObj.length() > 0) {
                hasSyncObject = true;
            }
            SharedPreferences.Editor edit = pref.edit();
            // The parts are saved as JSON text under FAVEAPPS, QUICKINS and WIDGETSYNC, with
            // missing parts saved as "[]" and "{}". Each call overwrites the three keys.
            edit.putString("FAVEAPPS", jFavApps.toString());
            edit.putString("QUICKINS", jQuickInserts.toString());
            edit.putString("WIDGETSYNC", jSyncObj.toString());
            edit.commit();

            // One PendingIntent is built per quick-insert entry, and each opens EZMaxWebActivity
            // with that entry's URL in the WIDGETURL extra. An entry without URL passes an empty
            // string, because optString defaults to "".
            ArrayList<PendingIntent> pendIntArr = new ArrayList<PendingIntent>();
            PendingIntent pendingIntent = null;
            Intent intent = null;
            for (int x = 0; x < jQuickInserts.length(); x++) {
                intent = new Intent(mContext, EZMaxWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("WIDGETURL", jQuickInserts.getJSONObject(x).optString("URL"));
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The system treats PendingIntents that differ only in their extras as the same
                // one, so the loop index serves as the request code to keep each entry distinct.
                // FLAG_CANCEL_CURRENT drops any earlier intent with the same code, so a changed
                // URL takes effect.
                pendingIntent = PendingIntent.getActivity(mContext, x, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                pendIntArr.add(pendingIntent);
            }

            ArrayList<PendingIntent> faveIntArr = new ArrayList<PendingIntent>();
            intent = null;
            for (int x = 0; x < jFavApps.length(); x++) {
                intent = new Intent(mContext, EZMaxWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("WIDGETURL", jFavApps.getJSONObject(x).optString("URL"));
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Favorites use request codes starting at 10, which keeps them apart from the
                // quick-insert codes 0 to 4 that the layout can show. The fixed buttons below use
                // 1000, 2000 and 3000.
                pendingIntent = PendingIntent.getActivity(mContext, x + 10, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                faveIntArr.add(pendingIntent);
            }

            //determine whether we should pull bitmaps from local cache or the web
            String hostStr = "";
            // The scheme comes from useSecurePort, which defaults to false and so to plain http,
            // followed by the stored hostUrl, which defaults to empty. Icon addresses are this
            // prefix joined directly to the IMAGE path from the JSON, with no separator added.
            boolean useSecurePort = pref.getBoolean("useSecurePort", false);
            if (useSecurePort) {
                hostStr = "https://" + pref.getString("hostUrl","");
            } else {
                hostStr = "http://" + pref.getString("hostUrl", "");
            }



            // The new RemoteViews starts from the layout's defaults. updateAppWidget replaces the
            // whole view set, so any view this method does not set reverts to its layout default
            // on every update.
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                    R.layout.widget_layout);
            ComponentName me = new ComponentName(mContext, WidgetProvider.class);
            //Add code to handle the "more-less" order;
            Intent showmoreintent = new Intent(mContext,WidgetProvider.class);
            // Both toggle buttons broadcast back to WidgetProvider with only an action string set,
            // using fixed request codes 1000 and 2000.
            showmoreintent.setAction("SHOW MORE");
            PendingIntent showintent = PendingIntent.getBroadcast(mContext, 1000,
                    showmoreintent, PendingIntent.FLAG_CANCEL_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.showMoreButton, showintent);

            Intent hidemoreintent = new Intent(mContext,WidgetProvider.class);
            hidemoreintent.setAction("HIDE MORE");
            PendingIntent hideintent = PendingIntent.getBroadcast(mContext, 2000,
                    hidemoreintent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.hideMoreButton, hideintent);

            //intent to handle offline sync - open webview and start app activity

            Intent syncServer = new Intent(mContext, EZMaxWebActivity.class);
            Bundle sBundle = new Bundle();
            sBundle.putBoolean("SYNCWITHSERVER", true);
            syncServer.putExtras(sBundle);
            syncServer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent webintent = PendingIntent.getActivity(mContext, 3000, syncServer,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.widgetsync, webintent);
            //Now replace with dynamic server text
            remoteViews.setTextViewText(R.id.widgetsync, jSyncObj.optString("DESCRIPTION", ""));

            // Icons are cached under "EMM Widgets" in the app cache directory. File drops the
            // trailing slash, so getPath() ends in "EMM Widgets", and the file names appended
            // below begin with their own "/". The result of mkdirs is not checked; if the
            // directory is missing, later writes throw inside their own try blocks.
            File parentImageDir = new File(
                    mContext.getCacheDir().toString() + "/EMM Widgets/");
            if (!parentImageDir.exists()) {
                parentImageDir.mkdirs();
            }

            //Load the sync icon from the cache or the server
            if (jSyncObj.length() > 0) {
                // The cache file name is the IMAGE value from its last "/" onward. For example,
                // "/icons/app/sync.png" maps to ".../EMM Widgets/sync.png", so two images with the
                // same file name in different server folders map to one cache file. An IMAGE
                // without any "/" makes lastIndexOf return -1 and substring throw, which ends the
                // whole update in the outer catch.
                File newFile = new File(parentImageDir.getPath() +
                        jSyncObj.optString("IMAGE").substring(jSyncObj.optString("IMAGE").lastIndexOf("/")));
                // An existing cache file is always used and is never refreshed here. A server
                // image that changes under the same file name keeps showing the cached copy for as
                // long as that file exists.
                if (newFile.exists()) {
                    Bitmap cacheImage = null;
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(newFile);
                        // A decode or read failure is printed and leaves cacheImage null. That
                        // null is still handed to the icon view below.
                        cacheImage = BitmapFactory.decodeStream(fis,
                                null, bmOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                    remoteViews.setImageViewBitmap(R.id.widgetsyncicon, cacheImage);

                } else {
                    // On a cache miss the image is downloaded and shown first, then saved as a
                    // PNG. The quality argument of 100 has no effect for lossless PNG.
                    Bitmap favImg = EZMaxHttpUtil.bitmapFromUrl(hostStr +
                            jSyncObj.optString("IMAGE"));
                    remoteViews.setImageViewBitmap(R.id.widgetsyncicon, favImg);
                    FileOutputStream fos = null;
                    try {
                        String filePath = parentImageDir.getPath() +
                                jSyncObj.optString("IMAGE").substring(jSyncObj.optString("IMAGE").lastIndexOf("/"));
                        //Now download to directory on mobile device
                        fos = new FileOutputStream(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        favImg.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.flush();
                        // Closing the buffered stream also closes fos on success, so fos is closed
                        // explicitly only in the catch. If compress or a write throws, the partly
                        // written file is deleted, and the next update downloads the image again
                        // instead of decoding a broken file.
                        bos.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        IOUtils.closeQuietly(fos);
                        newFile.delete();
                    }

                }
            }

            //Now get message counts
            remoteViews.setTextViewText(R.id.bubblecountview, String.valueOf(
                    new EZMaxDBHelper(mContext).getUserTxCount(
                            pref.getString("userToken", ""))));


            //Now handle the quickLinkArr and button+count configuration;
            switch (jQuickInserts.length()) {
                // Up to five quick inserts fill actionButton1 to actionButton5 in order.
                // actionButton6 always receives the last entry as well: with a sync object the
                // last entry shows in its numbered button and actionButton6 is hidden, and without
                // one the numbered button is hidden and actionButton6 shows it. Example: three
                // entries and no sync object leave buttons 1 and 2 visible, button 3 hidden and
                // button 6 showing entry 3. More than five entries reach default, which sets no
                // buttons.
                case 0:
                    remoteViews.setViewVisibility(R.id.actionButton1, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton2, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton3, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton4, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton5, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton6, View.GONE);
                    if (hasSyncObject) {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.GONE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.GONE);
                    }
                    break;
                case 1:
                    remoteViews.setTextViewText(R.id.actionButton1, jQuickInserts.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton1,
                            pendIntArr.get(0));

                    remoteViews.setTextViewText(R.id.actionButton6, jQuickInserts.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton6,
                            pendIntArr.get(0));

                    // actionButton1 is hidden here and shown again below only when a sync object
                    // exists. RemoteViews applies its actions in the order they were added, so the
                    // later visibility call wins.
                    remoteViews.setViewVisibility(R.id.actionButton1, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton2, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton3, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton4, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton5, View.GONE);

                    if (hasSyncObject) {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton1, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.GONE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton1, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.VISIBLE);
                    }
                    break;
                case 2:
                    remoteViews.setTextViewText(R.id.actionButton1, jQuickInserts.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton1,
                            pendIntArr.get(0));

                    remoteViews.setTextViewText(R.id.actionButton2, jQuickInserts.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton2,
                            pendIntArr.get(1));

                    remoteViews.setTextViewText(R.id.actionButton6, jQuickInserts.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton6,
                            pendIntArr.get(1));

                    // In cases 2 to 5 every button before the last entry is made visible and every
                    // numbered button beyond the count is hidden. Only the button holding the last
                    // entry, together with actionButton6, depends on the sync object.
                    remoteViews.setViewVisibility(R.id.actionButton1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton3, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton4, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton5, View.GONE);
                    if (hasSyncObject) {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton2, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.GONE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton2, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.VISIBLE);
                    }
                    break;
                case 3:
                    remoteViews.setTextViewText(R.id.actionButton1, jQuickInserts.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton1,
                            pendIntArr.get(0));

                    remoteViews.setTextViewText(R.id.actionButton2, jQuickInserts.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton2,
                            pendIntArr.get(1));

                    remoteViews.setTextViewText(R.id.actionButton3, jQuickInserts.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton3,
                            pendIntArr.get(2));

                    remoteViews.setTextViewText(R.id.actionButton6, jQuickInserts.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton6,
                            pendIntArr.get(2));

                    remoteViews.setViewVisibility(R.id.actionButton1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton4, View.GONE);
                    remoteViews.setViewVisibility(R.id.actionButton5, View.GONE);
                    if (hasSyncObject) {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton3, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.GONE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton3, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.VISIBLE);
                    }
                    break;
                case 4:
                    remoteViews.setTextViewText(R.id.actionButton1, jQuickInserts.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton1,
                            pendIntArr.get(0));

                    remoteViews.setTextViewText(R.id.actionButton2, jQuickInserts.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton2,
                            pendIntArr.get(1));

                    remoteViews.setTextViewText(R.id.actionButton3, jQuickInserts.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton3,
                            pendIntArr.get(2));

                    remoteViews.setTextViewText(R.id.actionButton4, jQuickInserts.getJSONObject(3).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton4,
                            pendIntArr.get(3));

                    remoteViews.setTextViewText(R.id.actionButton6, jQuickInserts.getJSONObject(3).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton6,
                            pendIntArr.get(3));

                    remoteViews.setViewVisibility(R.id.actionButton1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton5, View.GONE);
                    if (hasSyncObject) {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton4, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.GONE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton4, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.VISIBLE);
                    }
                    break;
                case 5:
                    remoteViews.setTextViewText(R.id.actionButton1, jQuickInserts.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton1,
                            pendIntArr.get(0));

                    remoteViews.setTextViewText(R.id.actionButton2, jQuickInserts.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton2,
                            pendIntArr.get(1));

                    remoteViews.setTextViewText(R.id.actionButton3, jQuickInserts.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton3,
                            pendIntArr.get(2));

                    remoteViews.setTextViewText(R.id.actionButton4, jQuickInserts.getJSONObject(3).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton4,
                            pendIntArr.get(3));

                    remoteViews.setTextViewText(R.id.actionButton5, jQuickInserts.getJSONObject(4).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton5,
                            pendIntArr.get(4));

                    //for when no sync object
                    remoteViews.setTextViewText(R.id.actionButton6, jQuickInserts.getJSONObject(4).optString("DESCRIPTION"));
                    remoteViews.setOnClickPendingIntent(R.id.actionButton6,
                            pendIntArr.get(4));

                    remoteViews.setViewVisibility(R.id.actionButton1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.actionButton4, View.VISIBLE);
                    if (hasSyncObject) {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton5, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.syncLayout, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetseparator, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsyncicon, View.GONE);
                        remoteViews.setViewVisibility(R.id.widgetsync, View.GONE);
                        remoteViews.setViewVisibility(R.id.bubblecount, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton5, View.GONE);
                        remoteViews.setViewVisibility(R.id.actionButton6, View.VISIBLE);
                    }
                    break;
                // With more than five quick inserts no button is configured, so text, click
                // intents and visibility of all six stay at their layout defaults.
                default:
                    break;
            }

            // Each favorite's icon is resolved with the same cache-or-download steps as the sync
            // icon. bitmapsArr is filled in jFavApps order, so index i pairs with faveIntArr i and
            // DESCRIPTION i. Icons are loaded for every favorite, including any beyond the five
            // slots shown.
            int faveAppsSize = jFavApps.length();
            ArrayList<Bitmap> bitmapsArr = new ArrayList<Bitmap>();
            Bitmap favImg;

            //Make sure that favorite apps do have images
            for (int cnt = 0; cnt < faveAppsSize; cnt++) {
                // A favorite without IMAGE yields an empty string, and substring(-1) then throws.
                // That ends the whole update in the outer catch.
                String descriptStr = jFavApps.getJSONObject(cnt).optString("IMAGE");
                File newFile = new File(parentImageDir.getPath() +
                        descriptStr.substring(descriptStr.lastIndexOf("/")));
                if (newFile.exists()) {
                    Bitmap cacheImage = null;
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(newFile);
                        cacheImage = BitmapFactory.decodeStream(fis,
                                null, bmOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                    // A null bitmap from a failed decode is still added, which keeps the list
                    // aligned with the favorite indexes used in the switch below.
                    bitmapsArr.add(cacheImage);
                } else {
                    favImg = EZMaxHttpUtil.bitmapFromUrl(hostStr +
                            descriptStr);
                    // The downloaded bitmap is added before the save is attempted, so a failed
                    // save still leaves the icon in the list for this update.
                    bitmapsArr.add(favImg);
                    FileOutputStream fos = null;
                    try {
                        String filePath = parentImageDir.getPath() +
                                descriptStr.substring(descriptStr.lastIndexOf("/"));
                        //Now download to directory on mobile device
                        fos = new FileOutputStream(filePath);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        favImg.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.flush();
                        bos.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        IOUtils.closeQuietly(fos);
                        newFile.delete();
                    }
                }
            }

            // With no favorites, noFavLayout takes the place of lessLayout. Otherwise lessLayout
            // is shown and noFavLayout is hidden.
            if (faveAppsSize == 0) {
                remoteViews.setViewVisibility(R.id.lessLayout, View.GONE);
                remoteViews.setViewVisibility(R.id.noFavLayout, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.lessLayout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.noFavLayout, View.GONE);
            }

            //Now handle the first tier data
            switch (faveAppsSize) {
                // One to three favorites fill imageView and textView slots 1 to n, show
                // rightCornerButton and hide both more buttons. Four or five favorites show
                // showMoreButton instead of rightCornerButton, with hideMoreButton and moreLayout
                // hidden. Unused slots are hidden in every handled case. More than five favorites
                // reach default, so no slot, button or layout here is set and all keep their
                // layout defaults.
                case 0:
                    remoteViews.setViewVisibility(R.id.showMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.hideMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.rightCornerButton, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.moreLayout, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView1, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView2, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView2, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView3, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView3, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView5, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView5, View.GONE);
                    break;
                case 1:
                    remoteViews.setImageViewBitmap(R.id.imageView1, bitmapsArr.get(0));
                    remoteViews.setOnClickPendingIntent(R.id.imageView1,
                            faveIntArr.get(0));

                    remoteViews.setTextViewText(R.id.textView1, jFavApps.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setViewVisibility(R.id.showMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.hideMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.rightCornerButton, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.moreLayout, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView2, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView2, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView3, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView3, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView5, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView5, View.GONE);
                    break;
                case 2:
                    remoteViews.setImageViewBitmap(R.id.imageView1, bitmapsArr.get(0));
                    remoteViews.setOnClickPendingIntent(R.id.imageView1,
                            faveIntArr.get(0));

                    remoteViews.setTextViewText(R.id.textView1, jFavApps.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView2, bitmapsArr.get(1));
                    remoteViews.setOnClickPendingIntent(R.id.imageView2,
                            faveIntArr.get(1));

                    remoteViews.setTextViewText(R.id.textView2, jFavApps.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setViewVisibility(R.id.showMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.hideMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.rightCornerButton, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.moreLayout, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView3, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView3, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView5, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView5, View.GONE);
                    break;
                case 3:
                    remoteViews.setImageViewBitmap(R.id.imageView1, bitmapsArr.get(0));
                    remoteViews.setOnClickPendingIntent(R.id.imageView1,
                            faveIntArr.get(0));

                    remoteViews.setTextViewText(R.id.textView1, jFavApps.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView2, bitmapsArr.get(1));
                    remoteViews.setOnClickPendingIntent(R.id.imageView2,
                            faveIntArr.get(1));

                    remoteViews.setTextViewText(R.id.textView2, jFavApps.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView3, bitmapsArr.get(2));
                    remoteViews.setOnClickPendingIntent(R.id.imageView3,
                            faveIntArr.get(2));

                    remoteViews.setTextViewText(R.id.textView3, jFavApps.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setViewVisibility(R.id.showMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.hideMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.rightCornerButton, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.moreLayout, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView4, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView5, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView5, View.GONE);
                    break;
                case 4:
                    remoteViews.setImageViewBitmap(R.id.imageView1, bitmapsArr.get(0));
                    remoteViews.setOnClickPendingIntent(R.id.imageView1,
                            faveIntArr.get(0));

                    remoteViews.setTextViewText(R.id.textView1, jFavApps.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView2, bitmapsArr.get(1));
                    remoteViews.setOnClickPendingIntent(R.id.imageView2,
                            faveIntArr.get(1));

                    remoteViews.setTextViewText(R.id.textView2, jFavApps.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView3, bitmapsArr.get(2));
                    remoteViews.setOnClickPendingIntent(R.id.imageView3,
                            faveIntArr.get(2));

                    remoteViews.setTextViewText(R.id.textView3, jFavApps.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView4, bitmapsArr.get(3));
                    remoteViews.setOnClickPendingIntent(R.id.imageView4,
                            faveIntArr.get(3));

                    remoteViews.setTextViewText(R.id.textView4, jFavApps.getJSONObject(3).optString("DESCRIPTION"));
                    remoteViews.setViewVisibility(R.id.showMoreButton, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.hideMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.rightCornerButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.moreLayout, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView5, View.GONE);
                    remoteViews.setViewVisibility(R.id.textView5, View.GONE);
                    break;
                case 5:
                    remoteViews.setImageViewBitmap(R.id.imageView1, bitmapsArr.get(0));
                    remoteViews.setOnClickPendingIntent(R.id.imageView1,
                            faveIntArr.get(0));

                    remoteViews.setTextViewText(R.id.textView1, jFavApps.getJSONObject(0).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView2, bitmapsArr.get(1));
                    remoteViews.setOnClickPendingIntent(R.id.imageView2,
                            faveIntArr.get(1));

                    remoteViews.setTextViewText(R.id.textView2, jFavApps.getJSONObject(1).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView3, bitmapsArr.get(2));
                    remoteViews.setOnClickPendingIntent(R.id.imageView3,
                            faveIntArr.get(2));

                    remoteViews.setTextViewText(R.id.textView3, jFavApps.getJSONObject(2).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView4, bitmapsArr.get(3));
                    remoteViews.setOnClickPendingIntent(R.id.imageView4,
                            faveIntArr.get(3));

                    remoteViews.setTextViewText(R.id.textView4, jFavApps.getJSONObject(3).optString("DESCRIPTION"));
                    remoteViews.setImageViewBitmap(R.id.imageView5, bitmapsArr.get(4));
                    remoteViews.setOnClickPendingIntent(R.id.imageView5,
                            faveIntArr.get(4));

                    remoteViews.setTextViewText(R.id.textView5, jFavApps.getJSONObject(4).optString("DESCRIPTION"));
                    remoteViews.setViewVisibility(R.id.showMoreButton, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.hideMoreButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.rightCornerButton, View.GONE);
                    remoteViews.setViewVisibility(R.id.moreLayout, View.GONE);
                    remoteViews.setViewVisibility(R.id.imageView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView1, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView2, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView3, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView4, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.imageView5, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.textView5, View.VISIBLE);
                    break;
                default:
                    break;
            }

            //we now show the content with the original layout
            remoteViews.setViewVisibility(R.id.widgetLayout, View.VISIBLE);
            //now call the widget to update with the new data
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(mContext);
            // Updating by ComponentName applies these views to every placed instance of
            // WidgetProvider at once.
            appWidgetManager.updateAppWidget(me, remoteViews);

        } catch (Exception e){
            // Failures are logged at debug level under the tag "Widget Info". Preferences
            // committed earlier in this call stay written.
            Log.d("Widget Info", e.toString());
        }
    }

    /**
     * Rebuilds the widget from the login JSON stored for the current userToken. That blob is
     * therefore expected to hold FAVORITEAPPARR, QUICKINSERTARR and OFFLINESYNCOBJ. Errors are
     * only logged: with no stored login for the token there is no widget content to rebuild.
     */
    public void updateWidget(Context con) {
        try {

            EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);

            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(con);

            // The record is looked up with the userToken currently saved in preferences, so the
            // widget reflects whichever user's token was saved last. Without a saved token the
            // lookup uses an empty string.
            String storedInfo = new EZMaxDBHelper(con).getEMMLoginUserJsonInfo(sPref.getString("userToken", ""));
            // If the stored text is not a JSON object, the constructor throws before
            // storeWidgetInfo runs, and the widget keeps its current content.
            JSONObject jUserInfo = new JSONObject(storedInfo);
            storeWidgetInfo(jUserInfo);
        } catch (Exception jEx) {
            jEx.printStackTrace();
        }
    }

    /**
     * The service is started with an empty intent and no extras. Nothing is caught here, so if the
     * system refuses the start, for example with an IllegalStateException for a background start,
     * that exception reaches the caller.
     */
    public void registerWidget() {
        Intent intent = new Intent(mContext, EZMaxWidgetIntentService.class);
        mContext.startService(intent);
    }

    /**
     * The user JSON travels as text under JSONUSERINFO, because an Intent extra cannot hold a
     * JSONObject directly. The receiving service gets a string it has to parse again.
     */
    public void registerAWSPushService(JSONObject jUserInfo){

        Intent intent = new Intent(mContext, EZMaxJobIntentService.class);
        intent.putExtra("JSONUSERINFO", jUserInfo.toString());
        mContext.startService(intent);
    }

    /**
     * INVISIBLE hides the content while keeping its space in the widget. updateAppWidget replaces
     * the whole view set, so this update carries no click intents, and the other views fall back
     * to their layout defaults. A later storeWidgetInfo rebuilds all views and makes widgetLayout
     * visible again.
     */
    public void hideWidget(){
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
                    R.layout.widget_layout);
            ComponentName me = new ComponentName(mContext, WidgetProvider.class);
            //hide the widget content
            remoteViews.setViewVisibility(R.id.widgetLayout, View.INVISIBLE);
            //now call the widget to update with the new data
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(mContext);
            appWidgetManager.updateAppWidget(me, remoteViews);
    }



}
