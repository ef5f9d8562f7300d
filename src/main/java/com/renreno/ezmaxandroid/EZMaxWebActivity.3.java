package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxfingerprint.FingerprintHandler;
import com.renreno.ezmaxmap.EZMapGPSTracker;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Node;

/**
 * Hosts the main WebView and acts as its GPS listener and fingerprint callback; it also starts
 * file viewers, offline pages and the background or SQLite sync runs.
 */
public class EZMaxWebActivity extends Activity implements LocationListener, FingerprintHandler.Callback {
    /**
     * Declarations
     */
    private final Context mApp = this;
    private WebView mWebView;

    private String mContentType = null;
    private String mContentExtension = null;
    private File mOutputFile = null;
    private String mAttachmentFilePath = "";


    private static String mEZMaxMobileSvrURL = "";
    private static String mOfflineCacheDirURL = "";
    private EZMaxOfflineSyncProcUtil mSyncUtil;
    public static TextView syncResultButton;
    private EZMaxSqliteSync mSqliteSync;
    public static LinearLayout syncResultBar;

    //GPS report
    private EZMapGPSTracker mGPSTracker;
    private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

    private static boolean isFirstTimeLaunch = false;
    private static boolean isNetworkFailReload = false;

    private static Object object = new Object();

    private String processDeeplinkUrl(String query) {
        String deeplinkUrl = "";
        if (query.startsWith("/")) {
            // The prefix keeps everything up to and including the "?", so each parameter is added
            // as "&key=value". For example "/page?a=1&offlinedeeplink=x" gives server URL +
            // "/page?&a=1". Without a "?" the prefix is empty and only the server URL (plus "/" in
            // the else branch) is kept.
            deeplinkUrl = mEZMaxMobileSvrURL + query.substring(0, query.indexOf("?") + 1);
        } else {
            deeplinkUrl = mEZMaxMobileSvrURL + "/" + query.substring(0, query.indexOf("?") + 1);
        }
        try {
            Map<String, String> deeplinkMap = EZMaxHttpUtil.parseQueryParameters(query, "UTF-8");
            // offlinedeeplink is handled by loadOfflineDeeplinking, so it is left out of the
            // server URL.
            deeplinkMap.remove("offlinedeeplink");
            for (Map.Entry<String, String> entry : deeplinkMap.entrySet()) {
                deeplinkUrl = deeplinkUrl + "&" + entry.getKey() + "=" + entry.getValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deeplinkUrl;
    }

    private void loadOfflineDeeplinking(String query) {
        try {
            Map<String, String> deeplinkMap = EZMaxHttpUtil.parseQueryParameters(query, "UTF-8");
            // Re-serialise the parameter so that only a JSON literal is spliced into the
            // javascript: URL. A parse failure throws, is caught below, and no event is
            // dispatched.
            String offlineDeeplinkJson = toJsonLiteral(deeplinkMap.get("offlinedeeplink"));
            mWebView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('deeplink', {detail:" + offlineDeeplinkJson +"}))");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns text into a JavaScript literal. Objects and arrays are re-serialised, strings are
     * quoted, and numbers and booleans are kept as they are. null and anything else, such as
     * JSONObject.NULL, become "null". Malformed input throws JSONException.
     */
    private static String toJsonLiteral(String json) throws JSONException {
        if (json == null) {
            return "null";
        }
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "null";
    }

    public void startRegularSync(String filePath, String userInfo) {
        Intent i;
        i = new Intent(mApp, EZMaxOfflineSyncActivity.class);

        Bundle b = new Bundle();
        b.putString("userToken", filePath);
        b.putString("jsCallBack", userInfo);
        i.putExtras(b);

        // Request code 600 is shared with startSqliteSync, so the result handler cannot tell the
        // two sync kinds apart by code.
        startActivityForResult(i, 600);
    }

    public void startSqliteSync(String filePath, String userInfo) {
        Intent i;
        // Network order is Wi-Fi, then Ethernet, then cellular. Cellular is used only if
        // "cellularEnabled" is set, and it defaults to true. Each allowed path starts the same
        // activity with the same request code 600 that startRegularSync uses.
        if (EZMaxHttpUtil.isWiFiAvailable()){
            i = new Intent(mApp, EZMaxOfflineSQLiteSyncActivity.class);
            Bundle b = new Bundle();
            b.putString("userToken", filePath);
            b.putString("jsCallBack", userInfo);
            i.putExtras(b);
            startActivityForResult(i, 600);
        } else {
            if (EZMaxHttpUtil.isEthernetAvailable()){
                i = new Intent(mApp, EZMaxOfflineSQLiteSyncActivity.class);
                Bundle b = new Bundle();
                b.putString("userToken", filePath);
                b.putString("jsCallBack", userInfo);
                i.putExtras(b);
                startActivityForResult(i, 600);
            }
            else{
                if(EZMaxHttpUtil.isCellularAvailable()){
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                    boolean allowCellular = sharedPrefs.getBoolean("cellularEnabled", true);
                    if(allowCellular){
                        i = new Intent(mApp, EZMaxOfflineSQLiteSyncActivity.class);
                        Bundle b = new Bundle();
                        b.putString("userToken", filePath);
                        b.putString("jsCallBack", userInfo);
                        i.putExtras(b);
                        startActivityForResult(i, 600);
                    }else{
                        exAlertMsg(getString(R.string.unable_reach_server), getString(R.string.please_check_connection));
                    }
                }else {
                    exAlertMsg(getString(R.string.error_title_error), getString(R.string.there_no_internet_connection));
                }
            }
        }
    }

    public void exAlertMsg(String alertTitle, String alertMsg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mApp);

        alert.setTitle(alertTitle);
        alert.setMessage(alertMsg);
        alert.setIcon(R.drawable.info);
        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //reload webview
                mWebView.reload();
                // This flag is set after reload() is requested, so it marks the reload that
                // follows a network failure.
                isNetworkFailReload = true;
            }
        });
        alert.show();
    }

    /**
     * Download url related file
     *
     * @param url - path of the file on the server
     */
    public String downloadRelatedFile(String url) {
        try {
            //create temp file location with name
            String fileName = getString(R.string.associate_filename);
            String time = String.valueOf(System.currentTimeMillis());
            String fileLocation = Environment.getExternalStorageDirectory() +
                    getString(R.string.associate_folder_filename);

            /* get file URL and then download the file */
            InputStream inputStream = EZMaxHttpUtil.downloadRelatedFile(url);
            BufferedInputStream bufInputStream;
            // A null stream makes this clear NeedInstallCert and download once more. commit()
            // writes synchronously, so the preference is stored before the retry.
            if (inputStream == null) {
                //disable NeedInstallCert setting, and try to download file again
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                SharedPreferences.Editor edit = sharedPrefs.edit();
                edit.putBoolean("NeedInstallCert", false);
                edit.commit();

                inputStream = EZMaxHttpUtil.downloadRelatedFile(url);
                bufInputStream = new BufferedInputStream(inputStream);
            } else {
                bufInputStream = new BufferedInputStream(inputStream);
            }

            // Temp file
            File fileDir = new File(fileLocation);
            if (!fileDir.exists()) fileDir.mkdirs();
            // The file name is associate_filename + the current millis + "." + mContentExtension,
            // e.g. name1234567890123.pdf, so repeated downloads do not overwrite each other.
            // mContentExtension must be set before this call.
            mOutputFile = new File(fileDir, fileName + time + "." + mContentExtension);

            FileOutputStream fos = new FileOutputStream(mOutputFile);
            BufferedOutputStream outputStream = new BufferedOutputStream(fos);

            //create buffer and loop all inputs data
            byte[] data = new byte[8 * 1024];// 8K buffer
            int i;
            while ((i = bufInputStream.read(data)) != -1) {
                outputStream.write(data, 0, i);
            }

            // The buffered output is closed before fos so that its buffer is flushed to the file.
            bufInputStream.close();
            outputStream.close();
            fos.close();
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mOutputFile.getAbsolutePath();
    }

    /**
     * Display downloaded file by associated app
     */
    public void displayFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                exAlertMsg(getString(R.string.error_title_error), getString(R.string.attachment_file_not_found));
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The viewer app can read the content URI only through this grant. A plain file URI
            // would not be accepted on newer Android versions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, "com.renreno.ezmaxandroid.provider", file);
            intent.setDataAndType(contentUri, mContentType);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_no_associate_app));
        }
    }

    public void displayOfflineFile(String path, String mimeType) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                exAlertMsg(getString(R.string.error_title_error), getString(R.string.attachment_file_not_found));
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, "com.renreno.ezmaxandroid.provider", file);
            intent.setDataAndType(contentUri, mimeType);
            // Kept so the result for request code 7000 can refer to the opened attachment.
            mAttachmentFilePath = path;
            startActivityForResult(intent, 7000);
        } catch (ActivityNotFoundException e) {
            exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_no_associate_app));
        }
    }

    public String modifyLastFullSyncTime(long syncTime) {
        String newTime = "";
        String output = "";
        // Formatting and then parsing drops the milliseconds, so the current time is compared at
        // whole-second precision, in the default time zone.
        SimpleDateFormat time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date date = new Date();
        newTime = time.format(date);
        try {

            Date start = time.parse(newTime);
            long currentTime = start.getTime();
            long diff = currentTime - syncTime;
            // Worked example: a diff of 700000 ms is 700 s, which is 11 min 40 s after the modulo
            // steps, so the minute string is used with 11. A diff of 9 days gives 1 week and 2
            // days.
            long oLast = diff / 1000;

            long minuteTime = oLast / 60;
            long hourTime = minuteTime / 60;
            long dayTime = hourTime / 24;
            long weekTime = dayTime / 7;

            oLast %= 60;
            minuteTime %= 60;
            hourTime %= 24;
            dayTime %= 7;

            Log.d("Background Sync", "Date Test");
            // Only the largest non-zero unit picks the message. A diff under one second, or a
            // negative one, returns "".
            if(weekTime > 0){
                return output = String.format(getString(R.string.last_sync_week_day_ago), weekTime, dayTime);
            }else if(dayTime > 0){
                return output = String.format(getString(R.string.last_sync_day_ago), dayTime);
            }else if(hourTime > 0){
                return output = String.format(getString(R.string.last_sync_hour_ago), hourTime);
            }else if(minuteTime > 0){
                return output = String.format(getString(R.string.last_sync_min_ago), minuteTime);
            }else if(oLast > 0){
                return output = getString(R.string.last_sync_less_than_min);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    private String loadOfflineDefaultPage(File offlineDataDir, String tokenStr, EZMaxDBHelper epdh, String jsonParam) {
        String defaultStartPage = null;
        String xPath = null;

        // Selects the FILE entry flagged defaultstartpage='Y' under the file-cache tag of
        // offlineconfig.xml. Its text is the page and its "dir" attribute is the folder.
        xPath = "//" + getString(R.string.offline_config_filecache_tag_name) + "/FILE[@defaultstartpage='Y']";
        Node tmpNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(offlineDataDir.toString(), "offlineconfig.xml", xPath);

        if (tmpNode != null) {
            String dirValue = EZMaxXMLUtil.getAttributeValue(tmpNode, "dir");
            defaultStartPage = tmpNode.getFirstChild().getNodeValue();
            // Join dir and page with exactly one "/".
            if (defaultStartPage.startsWith("/")) {
                defaultStartPage = dirValue + defaultStartPage;
            } else {
                defaultStartPage = dirValue + "/" + defaultStartPage;
            }

            if (!EZMaxMediaUtil.bFileExistInMedia(offlineDataDir.toString(), defaultStartPage)) {
                // The message names the last two path segments, e.g. "dir/sub/page.html" is shown
                // as "sub/page.html". The join above always makes at least two segments.
                String[] subStringArray = defaultStartPage.split("/");
                throw new RuntimeException(getString(R.string.offline_file_not_exist)
                        + subStringArray[subStringArray.length - 2] + "/" + subStringArray[subStringArray.length - 1]);
            }
        } else {
            // With no default start page there is nothing to load offline, so the caller gets a
            // RuntimeException.
            throw new RuntimeException(getString(R.string.runtime_offline_startpage_undefined));
        }

        String offlineHTMLFileFullPath = offlineDataDir.toString();

        /**
         * If jsonParam is NULL, check the stored default offline url; if its query contains jsonParam,
         * process the page with it, otherwise insert the login user's data into the page.
         * If jsonParam is given, process the page with it directly.
         */
        if (jsonParam == null) {
            boolean hasParam = false;

            EZMaxDBHelper edb = new EZMaxDBHelper(mApp);
            String defaultOfflineURL = edb.queryOfflineDefaultUrl();
            if (defaultOfflineURL.length()>0) {
                String query = defaultOfflineURL.replace("ezdefault://", "");
                if (query.startsWith("?")) {
                    query = mOfflineCacheDirURL + query;
                } else {
                    query = mOfflineCacheDirURL + "?"+query;
                }
                Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(query, "UTF-8");
                if (params.containsKey("jsonParam")){
                    hasParam = true;
                    edb.processUserHtmlFromOfflineSQLDB(params.get("jsonParam"), offlineHTMLFileFullPath, defaultStartPage, null);
                }
            }

            // User data is written into the page only when no stored jsonParam has already
            // processed it.
            if(!hasParam) {
                EZMaxMediaUtil.insertEMMDataToHtmlFile(offlineHTMLFileFullPath, defaultStartPage,
                        epdh.getEMMLoginUserJsonInfo(tokenStr), epdh.getUserTxCount(tokenStr));
            }
        } else {
            EZMaxDBHelper edb = new EZMaxDBHelper(mApp);
            edb.processUserHtmlFromOfflineSQLDB(jsonParam, offlineHTMLFileFullPath, defaultStartPage, null);
        }

        // The returned URL joins the cache dir URL and the page with exactly one "/".
        if(defaultStartPage.startsWith("/")){
            return mOfflineCacheDirURL+defaultStartPage;
        }else{
            return mOfflineCacheDirURL+"/"+defaultStartPage;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Lifecycle", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Lifecycle", "onResume");
        try {
            final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
            // Setup Scheduler
            int gpsTrackInterval=0;
            String gpsInterval = appPrefs.getString("gpsTrackInterval", "");
            // The preference holds minutes as text and may be fractional. The fraction is
            // truncated before the conversion, e.g. "2.5" becomes 2, which is 120 s. An empty or
            // zero value schedules nothing.
            if(gpsInterval.length() > 0) {
                gpsTrackInterval= (int) Double.parseDouble(gpsInterval);
                gpsTrackInterval *= 60; // in seconds
            }
            if (gpsTrackInterval>0) {
                // A fresh executor is created on each resume with an initial delay of 0, so the
                // first report is sent at once.
                mScheduler = Executors.newSingleThreadScheduledExecutor();
                mScheduler.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        try {
                            Thread GPSTrackThread = null;
                            // Each tick runs the location lookup and HTTP call on its own thread,
                            // so a slow request does not hold up the scheduler thread.
                            GPSTrackThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        EZMaxWebActivity ezMaxActivity = EZMaxWebActivity.this;

                                        String gpsTrackWSCall = appPrefs.getString("gpsTrackWSCall", "");
                                        // The web service path is forced to start with "/" so it
                                        // joins the server URL cleanly.
                                        if(!gpsTrackWSCall.startsWith("/")) {
                                            gpsTrackWSCall= "/" + gpsTrackWSCall;
                                        }
                                        mGPSTracker = new EZMapGPSTracker(ezMaxActivity);
                                        LocationManager locationManger = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        // A report is sent only when tracking is enabled in
                                        // preferences, the GPS provider is on and a location is
                                        // available.
                                        if (appPrefs.getBoolean("gpsTrackEnabled", false) && locationManger.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            Location location = mGPSTracker.getLocation();
                                            Log.d("Test Timer", "timer");
                                            if (location != null) {
                                                JSONObject jsonGpsInfo = new JSONObject();
                                                jsonGpsInfo.put("gpsLatitude", location.getLatitude());
                                                jsonGpsInfo.put("gpsLongitude", location.getLongitude());
                                                // The coordinates go as a URL-encoded JSON string in
                                                // the jsonParam query parameter.
                                                EZMaxHttpUtil.getJSONService(mEZMaxMobileSvrURL + gpsTrackWSCall + "?" + "jsonParam=" + URLEncoder.encode(jsonGpsInfo.toString(), "UTF-8"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            GPSTrackThread.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, gpsTrackInterval, TimeUnit.SECONDS);
                // Setup Scheduler Complete
            }
            // This is set before triggerAutoSync runs, which checks it at its entry condition.
            isFirstTimeLaunch = true;
            triggerAutoSync();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

    }
    private void triggerAutoSync(){
        try {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

            EZMaxDBHelper epdh = new EZMaxDBHelper(mApp);
            mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);
            // variables declaration
            String token;
            boolean autoSyncEnabled;
            int autoSyncInterval;
            long lastFullSyncTime;
            long lastbackgroundSyncTime;
            boolean initialSynced;
            File offlineDataDir;
            boolean changeToSqlite = appPrefs.getBoolean("serverSQLiteEnabled", false);
            boolean txThreadRunning = appPrefs.getBoolean("txPollingEnabled", false);
            // try to get if webpage last visited from preference
            String lastTimeVisitedUrl = appPrefs.getString("LASTVISITEDURL", "");

            if (!isFirstTimeLaunch && (lastTimeVisitedUrl.toLowerCase().contains(mEZMaxMobileSvrURL.toLowerCase())
                    || lastTimeVisitedUrl.toLowerCase().startsWith("file://") )) {

                if (EZMaxBackgroundSync.isConnectToInternet()) {
                    autoSyncEnabled = appPrefs.getBoolean("autoSyncEnabled", false);
                    autoSyncInterval = appPrefs.getInt("autoSyncInterval", 15);
                    lastbackgroundSyncTime= appPrefs.getLong("LastBackgroundSyncTime", -1);
                    lastFullSyncTime= appPrefs.getLong("LastFullSyncTime", -1);
                    token = appPrefs.getString("userToken", "");
                    // With no background sync recorded, the last full sync time is used. If both
                    // are -1, the "> 0" check below blocks syncing.
                    if (lastbackgroundSyncTime == -1) {
                        lastbackgroundSyncTime = lastFullSyncTime;
                    }
                    initialSynced = appPrefs.getBoolean("InitialSynced", false);
                    offlineDataDir = mApp.getCacheDir();
                    if (autoSyncEnabled){
                        if(initialSynced) {
                            if (!EZMaxBackgroundSync.getBackgroundIsRunning()) {

                                // show the sqlite sync error when transactions failed to sync
                                if (changeToSqlite && token.equalsIgnoreCase(epdh.getOfflineDataOwnerToken()) &&
                                        EZMaxMediaUtil.bFileExistInMedia(offlineDataDir.toString(), "offlineconfig.xml")) {
                                    // The error bar shows when transactions failed and neither an
                                    // SQLite sync nor transaction polling is running. Both
                                    // conditions are needed, since either one may still clear the
                                    // errors.
                                    if (!mSqliteSync.getSqliteIsRunning() && !txThreadRunning && epdh.getUserTxErrorCount(token)>0) {
                                        syncResultBar.setVisibility(View.VISIBLE);
                                        syncResultButton.setText(getString(R.string.error_syncing_tx) + "   " );
                                        syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
                                    }
                                }

                                // The interval is in minutes and defaults to 15, which is 900000
                                // ms.
                                if (lastbackgroundSyncTime > 0 && (currentTime() - lastbackgroundSyncTime > (double) autoSyncInterval * 60 * 1000)) {
                                    // Syncing requires the offline data to belong to the current
                                    // token and offlineconfig.xml to be present in the cache dir.
                                    if (token.equalsIgnoreCase(epdh.getOfflineDataOwnerToken())
                                            && EZMaxMediaUtil.bFileExistInMedia(offlineDataDir.toString(), "offlineconfig.xml")) {
                                        if(changeToSqlite) {
                                            //check if any sqlite sync running or not
                                            if(!mSqliteSync.getSqliteIsRunning()) {
                                                //if there are tx errors and no tx is running, do not start sync and show error display
                                                if (txThreadRunning || epdh.getUserTxErrorCount(token)<=0) {
                                                    // Uses the same network order as startSqliteSync,
                                                    // with cellular allowed by default. With no usable
                                                    // network no sync starts, and the log line still
                                                    // follows.
                                                    syncResultBar.setVisibility(View.GONE); // remove the notification
                                                    if(EZMaxHttpUtil.isWiFiAvailable()) {
                                                        triggerSqliteBackgroundSync(token);
                                                    } else {
                                                        if(EZMaxHttpUtil.isEthernetAvailable()) {
                                                            triggerSqliteBackgroundSync(token);
                                                        } else {
                                                            if(EZMaxHttpUtil.isCellularAvailable()) {
                                                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                                                                boolean allowCellular = sharedPrefs.getBoolean("cellularEnabled", true);
                                                                if (allowCellular) {
                                                                    triggerSqliteBackgroundSync(token);
                                                                }
                                                        }
                                                    }
                                                }
                                                    Log.d("Sqlite Sync", "Start Sqlite Sync");
                                                } else{
                                                    syncResultBar.setVisibility(View.VISIBLE);
                                                    syncResultButton.setText(getString(R.string.error_syncing_tx) + "   " );
                                                    syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
                                                }
                                            } else{
                                                Log.d("Sqlite Sync", "Sqlite Sync is running");
                                            }
                                        } else {
                                            Log.d("Background Sync", "Normal Background starts running");
                                            triggerBackgroundSync(token);
                                        }
                                    } else {
                                        Log.d("Background Sync", "Token not match");
                                    }
                                } else{
                                    Log.d("Background Sync", "Didn't reach interval");
                                }
                            } else {
                                Log.d("Background Sync", "Background is running");
                            }
                        } else {
                                Log.d("Background Sync", "Initial Sync failed");
                        }
                    } else {
                            Log.d("Background Sync", "Background is not triggered");
                    }
                } else {
                        Log.d("Background Sync", "Internet is not available");
                }
            }
        }catch(Exception e){
              e.printStackTrace();
        }

    }

    private void triggerBackgroundSync(String token){
        setIsFromManualSync(false);
        // The receiver is registered before the service starts so that its broadcasts on this
        // action are not missed.
        registerReceiver(receiver, new IntentFilter(
                "com.renreno.ezmobileutil"));
        // The flag is set before startService, so a resume in the meantime sees a running sync and
        // does not start another one.
        EZMaxBackgroundSync.setBackgroundIsRunning(true);
        Intent serviceIntent= new Intent(mApp,EZMaxBackgroundSync.class);
        serviceIntent.putExtra("userToken",token);
        startService(serviceIntent);
    }

}
