package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationListener;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.renreno.emmlogin.EZMaxLoginUtil;
import com.renreno.emmlogin.IEZMaxLoginProgressListener;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxfingerprint.FingerprintHandler;
import com.renreno.ezmaxmap.EZMapGPSTracker;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Main UI Class of EZMaxWeb, handles receiver actions and UI workflow
 */
public class EZMaxWebActivity extends Activity implements LocationListener, FingerprintHandler.Callback {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final int AUTHENTICATION_DURATION_SECONDS = 30;
    /**
     * Request codes must stay distinct so each activity result can be told apart by its code.
     */
    private static final int CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE = 400;
    private static final int CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE = 500;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2000;
    private static final String CHARSET_NAME = "UTF-8";
    private static final int DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE = 7000;
    public static String EMM_PUSH_LINK = "";
    private static final int FILECHOOSER_RESULTCODE = 90000;
    private static final int INPUT_FILE_REQUEST_CODE = 80000;
    private static final String KEY_NAME = "key";
    private static final int MULTI_SELECT_ATTACHM_REQUEST_CODE = 8000;
    private static final int OFFLINE_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 800;
    private static final int OFFLINE_CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 4000;
    private static final int OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE = 900;
    private static final int OFFLINE_SAVE_MULTIATTACH_REQUEST_CODE = 3000;
    private static final int OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE = 5000;
    private static final int OFFLINE_SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 700;
    private static final int OFFLINE_SYNC_ACTIVITY_REQUEST_CODE = 600;
    private static final String OFFLINE_WEBDB_NAME = "ezmaxmobile";
    private static final String PROVIDER = "gps";
    private static final int SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 300;
    private static final int SET_PREF_ACTIVITY_REQUEST_CODE = 1000;
    private static final String STORAGE_FILE_NAME = "credentials";
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final int UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE = 6000;

    public static WebView dataSelectWebView;
    public static TextView databaseUpdateTextBar;
    private static String mEZMaxMobileSvrURL = "";
    private static String mEZPhotoUploadURL = "";
    private static String mEZScanURL = "";
    private static Uri mImageUri;
    private static boolean mIsFullSyncFlag;
    private static String mOfflineCacheDirURL = "";
    private static boolean mUseHTTPs;
    private static String mWebViewDocLinkURL = "";
    private static String mWonum;
    private static boolean m_urlRedirected;
    public static ProgressBar progressLoadingBar;
    public static LinearLayout syncResultBar;
    public static TextView syncResultButton;
    private static Object object = new Object();
    private static Context mContext = EZMaxApplication.getContext();
    private static boolean isFirstTimeLoad = false;
    private static boolean isFirstTimeLaunch = false;
    private static boolean isNetworkFailReload = false;

    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintHandler fingerprintHelper;
    private FingerprintManager fingerprintManager;
    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    private String mCameraPhotoPath;
    private ValueCallback<Uri[]> mFilePathCallback;
    private AlertDialog mFingerprintDialog;
    private EZMapGPSTracker mGPSTracker;
    private SharedPreferences mPref;
    private ValueCallback<Uri> mUploadMessage;

    private final Activity mActivity = this;

    private final Context mApp = this;

    private final FingerprintHandler.Callback mCallback = this;

    private String mContentType = null;
    private String mContentExtension = null;
    private File mOutputFile = null;

    private WebView mWebView;
    private boolean dataUpdated = false;
    private boolean backgroundTriggered = false;
    private FileWriter backgroundWriter = null;
    private File backgroundTimeFile = null;
    private String mAttachmentFilePath = "";

    private SQLiteDatabase emmSqliteDb;
    private EZMaxDBHelper emmDBHelper;

    private URI mBarcodeScanUri;

    private EZMaxSqliteSync mSqliteSync;
    private EZMaxOfflineSyncProcUtil mSyncUtil;
    /**
     * With a single thread, scheduled tasks run one at a time in the order they come due.
     */
    private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

    private Uri mCapturedImageURI = null;
    private boolean isDownloadListener = false;

    /**
     * Receiver for background synchronization
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Hide the progress bar and update text view after finish sync
            databaseUpdateTextBar.setVisibility(TextView.GONE);
            progressLoadingBar.setVisibility(ProgressBar.GONE);

            // The receiver unregisters itself on the first broadcast, so it must be registered
            // again before each background sync. A second unregister of the same receiver throws
            // IllegalArgumentException.
            unregisterReceiver(EZMaxWebActivity.this.receiver);
            if(EZMaxBackgroundSync.getIsSuccessed()) {
                Toast toast = Toast.makeText(mApp, getString(R.string.offline_data_updated), Toast.LENGTH_LONG);
                toast.show();
                // Keep the toast on screen a little longer
                new CountDownTimer(2000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        toast.show();
                    }

                    public void onFinish() {
                        toast.show();
                    }
                }.start();
            }
            Log.d("Background Sync", "Background Sync Finished");
        }
    };

    /**
     * Receiver for Sqlite Synchronization
     */
    private BroadcastReceiver sqliteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress is set to 100 before the bar is hidden so it ends full.
            progressLoadingBar.setProgress(100);

            // Hide the progress bar and update text view after finish sync
            databaseUpdateTextBar.setVisibility(TextView.GONE);
            progressLoadingBar.setVisibility(ProgressBar.GONE);

            // This one-shot receiver must also be registered again before each Sqlite sync.
            unregisterReceiver(EZMaxWebActivity.this.sqliteReceiver);

            // Show Toast after the finish of the progress bar
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            boolean isPollingEnabled = settings.getBoolean("txPollingEnabled", false);
            String userName = settings.getString("userToken", "");
            // The helper is created on each broadcast, so the error counts are read fresh every
            // time.
            EZMaxDBHelper dbhelper = new EZMaxDBHelper(mApp);

            if (mSqliteSync.getSyncIsSuccessed()) {
                //check if polling tx enabled
                if (isPollingEnabled) {
                    //check if it has error count, if so, show error message
                        if (Integer.parseInt(EZMaxOfflineSyncProcUtil.getResponseErrorCount()) > 0) {
                            String syncMessage = getString(R.string.offline_data_updated_with_errors);
                           Toast.makeText(mApp, syncMessage, Toast.LENGTH_LONG).show();
                            syncResultButton.setText(getString(R.string.offline_data_updated_with_errors) + "   ");			//display error message in the sync button
                            syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
                        }
                        else
                        {
                            String syncMessage = getString(R.string.offline_data_updated);
                            Toast.makeText(mApp, syncMessage, Toast.LENGTH_LONG).show();
                            syncResultButton.setText(getString(R.string.offline_data_updated) + "   ");			//display success message in the sync button
                            syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.success, 0);
                        }
                }
                else
                {
                    String syncMessage = getString(R.string.offline_data_updated);
                    Toast.makeText(mApp, syncMessage, Toast.LENGTH_LONG).show();
                    syncResultButton.setText(getString(R.string.offline_data_updated) + "   ");			//display success message in the sync button
                    syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.success, 0);
                }
            } else if (!mSqliteSync.getSyncIsSuccessed() && dbhelper.getUserTxErrorCount(userName) == 0) {
                syncResultButton.setText(getString(R.string.background_sync_stop) + "   ");
                syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
            } else if (!isPollingEnabled && !mSqliteSync.getSyncIsSuccessed() && dbhelper.getUserTxErrorCount(userName) > 0) {
                String syncMessage = getString(R.string.background_sync_fail);
                Toast.makeText(mApp, syncMessage, Toast.LENGTH_LONG).show();
                syncResultButton.setText(getString(R.string.error_syncing_tx) + "   ");
                syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
            }

            //hide or show error bar according to ISONLINE pref and Error Tx count
            if (settings.getBoolean("ISONLINE", true) && dbhelper.getUserTxErrorCount(userName) == 0) {
                syncResultBar.setVisibility(View.GONE);
            } else {
                syncResultBar.setVisibility(View.VISIBLE);
            }
            Log.d("Sqlite Sync", "Sqlite Sync Finished");
        }
    };


    /**
     * IEZMaxLoginProgressListener used for login
     */
    private IEZMaxLoginProgressListener emmLoginListener = new IEZMaxLoginProgressListener() {
        @Override
        public void onError(String errorMessage) {
            AlertDialog alert = new AlertDialog.Builder(mApp).create();
            alert.setTitle(mApp.getString(R.string.progress_login_failed));
            alert.setMessage(errorMessage);
            alert.setIcon(R.drawable.error);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alert.show();
        }

        @Override
        public void onProgressUpdate(String... status) {
            // Currently not required
        }

        @Override
        public void onLoginFailed(String loginFinalUrl) {
            // The URL handed back on failure is still loaded, so the web view shows whatever page
            // the login flow ended on.
            WebView webView = (WebView) findViewById(R.id.mainWebview);
            webView.loadUrl(loginFinalUrl);
        }

        @Override
        public void onLoginSuccess(String loginFinalUrl, boolean isSameUser) {
            WebView webView = (WebView) findViewById(R.id.mainWebview);
            webView.loadUrl(loginFinalUrl);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            final SharedPreferences.Editor editor = settings.edit();

            // A login by a different user clears the sync timestamps and InitialSynced. The reset
            // is the same in all three branches, but a running background or Sqlite sync is first
            // flagged to stop and waited on. The same user keeps the timestamps.
            if(EZMaxBackgroundSync.getBackgroundIsRunning() && !isSameUser)
            {
                EZMaxBackgroundSync.setNeedKilled(true);
                waitMainThread();
                editor.putString("LastFullSyncTimeStamp", "");
                editor.putString("LastBackgroundTimeStamp", "");
                editor.putString("LastBackgroundSelectionTimeStamp", "");
                editor.putBoolean("InitialSynced", false);
                editor.commit();
            }
            else if(mSqliteSync.getSqliteIsRunning() && !isSameUser)
            {
                mSyncUtil.setNeedKilled(true);
                waitMainThread();
                editor.putString("LastFullSyncTimeStamp", "");
                editor.putString("LastBackgroundTimeStamp", "");
                editor.putString("LastBackgroundSelectionTimeStamp", "");
                editor.putBoolean("InitialSynced", false);
                editor.commit();
            }
            else if(!isSameUser)
            {
                editor.putString("LastFullSyncTimeStamp", "");
                editor.putString("LastBackgroundTimeStamp", "");
                editor.putString("LastBackgroundSelectionTimeStamp", "");
                editor.putBoolean("InitialSynced", false);
                editor.commit();
            }
        }
    };

    /**
     * Initialize server URL and user preference
     *
     */
    private void initServerVars() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            mUseHTTPs = settings.getBoolean("useSecurePort", false);
            String HostURL = settings.getString("hostUrl", "");
            // This stores the server URL as the static field held it before this call, so
            // checkUrlDiff compares the previous server with the one being set up. On the first
            // call in a process the static field is still the empty string.
            setPrevUrl(settings,mEZMaxMobileSvrURL);

            // The scheme may appear anywhere in the string, not only as a prefix. If both appear,
            // the https check runs second and wins. Both schemes are then stripped and the bare
            // host is written back with the matching useSecurePort flag, so the next read finds no
            // scheme.
            if (HostURL.toLowerCase().indexOf("http://") != -1 || HostURL.toLowerCase().indexOf("https://") != -1) {
                if (HostURL.toLowerCase().indexOf("http://") != -1)
                    mUseHTTPs = false;
                if (HostURL.toLowerCase().indexOf("https://") != -1)
                    mUseHTTPs = true;
                HostURL = HostURL.replaceAll("(?i)http://", "");
                HostURL = HostURL.replaceAll("(?i)https://", "");
                final SharedPreferences.Editor editor = settings.edit();
                if (mUseHTTPs)
                    editor.putBoolean("useSecurePort", true);
                else
                    editor.putBoolean("useSecurePort", false);
                editor.putString("hostUrl", HostURL);
                editor.commit();
            }
            if (!mUseHTTPs) {
                mEZMaxMobileSvrURL = "http://" + HostURL;

            } else
                mEZMaxMobileSvrURL = "https://" + HostURL;

            mOfflineCacheDirURL = "file://" + mApp.getCacheDir().toString();
            checkUrlDiff();

            String userToken = settings.getString("userToken", "");
            mSqliteSync = new EZMaxSqliteSync(userToken,null);
            mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);
            // Unless the activity was brought to front, treat this as the first load
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
                isFirstTimeLoad = true;
                isFirstTimeLaunch = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the static field of the same name, so only the value passed in is
     * stored.
     */
    public void setPrevUrl(SharedPreferences pref,String mEZMaxMobileSvrURL)
    {
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("prevUrl", mEZMaxMobileSvrURL);
        editor.commit();
    }

    /**
     * This compares the stored prevUrl with hostUrl. On a change it resets sync state, certificate
     * flags, widget and GPS settings, and all cookies, and sets IsUrlChanged.
     */
    public void checkUrlDiff()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        EZMaxDBHelper emmDBHelper = new EZMaxDBHelper(mApp);
        String prevTmp = settings.getString("prevUrl","");
        // replaces the HTTP and HTTPS text with blank for checking
        String prevUrl = "";
        String currentUrl = "";
        if(prevTmp != null && prevTmp != "")
            prevUrl = prevTmp.replaceAll("(?i)http://", "");
        else
            prevUrl = ((String)mEZMaxMobileSvrURL).replaceAll("(?i)http://", "");
        prevUrl = prevUrl.replaceAll("(?i)https://", "");

        currentUrl = settings.getString("hostUrl","");

        // Server changed: reset sync state, cookies and server-related settings
        if(!prevUrl.equalsIgnoreCase(currentUrl)){
            setIsRedirectFlag(false);
            SharedPreferences.Editor  editor = settings.edit();
            editor.putBoolean("autoSyncEnabled", false);
            editor.putBoolean("videoEnabled", false);
            editor.putString("LastFullSyncTimeStamp", "");
            editor.putString("LastBackgroundTimeStamp", "");
            editor.putString("LastBackgroundSelectionTimeStamp", "");
            editor.putBoolean("InitialSynced", false);
            editor.putBoolean("SslUntrusted", false);
            editor.putBoolean("NeedInstallCert", false);
            editor.putString("ProcessAnyway","NO");
            editor.putString("LASTCONNMODE","ONLINE");
            editor.putBoolean("widgetEnabled", false);
            editor.putString("widgetWSCall", "");
            editor.putBoolean("gpsTrackEnabled", false);
            editor.putString("gpsTrackWSCall", "");
            editor.putString("gpsTrackInterval", "");
            // Both session and persistent cookies are dropped, so no session from the old server
            // is sent to the new one.
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
            editor.putBoolean("IsUrlChanged",true);
            // Every key containing "LayerPref_" anywhere in its name is set to an empty string,
            // not removed. The iteration runs over a snapshot from getAll while the edits go into
            // the editor, so the map is not changed during the loop.
            Map<String,?> keys = settings.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                if(entry.getKey().contains("LayerPref_"))
                    editor.putString(entry.getKey(), "");
            }
            // A single commit applies the whole reset at once, and the widget update below runs
            // only after it.
            editor.commit();
            EZMaxLoginUtil loginUtil = new EZMaxLoginUtil(mApp);
            loginUtil.updateWidget(mApp);
        }
    }

    /**
     * Function to do actions on configuration change
     *
     * @param _newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        super.onConfigurationChanged(_newConfig);
    }
}
