/*
 * Hosts the server's web client in a single WebView and turns the custom-scheme links its pages
 * navigate to into native actions: camera and media capture, barcode and NFC scans, offline SQLite
 * reads and writes, sync, Bluetooth printing and fingerprint login. shouldOverrideUrlLoading
 * dispatches on the URL prefix and often starts another activity. Results come back through
 * onActivityResult and are handed to page JavaScript by replacing the EZJSONRESULT placeholder in
 * a callback and loading it as a javascript: URL. initServerVars builds the base server URL from
 * default SharedPreferences. When that server cannot be reached, onReceivedError can switch to
 * offline pages generated from files in the cache directory. Background syncs run as services that
 * report through broadcast receivers updating static status views, and state shared across these
 * paths lives in static fields, SharedPreferences and a lock that waitMainThread blocks on until
 * notifyMainThread releases it.
 */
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
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import com.google.zxing.client.android.CaptureActivity;
import com.renreno.emmlogin.EZMaxLoginTask;
import com.renreno.ezmaxmultiattach.AttachFilesActivity;
import com.renreno.ezmaxnfc.NfcUtils;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxNewClassWrapperUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import android.content.ActivityNotFoundException;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import org.apache.commons.io.IOUtils;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.json.JSONTokener;
import org.w3c.dom.Node;
import android.database.Cursor;
import com.renreno.emmoffline.EZMaxSqliteBackgroundSync;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import java.util.Hashtable;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Main UI Class of EZMaxWeb, handles receiver actions and UI workflow
 */
public class EZMaxWebActivity extends Activity implements LocationListener, FingerprintHandler.Callback {
    /**
     * Provider name for the Android key store; the fingerprint code below passes the same provider
     * name as a literal string.
     */
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final int AUTHENTICATION_DURATION_SECONDS = 30;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. All values in
     * this block differ from one another and from the literal 10 that onActivityResult treats as
     * an NFC result, so each result reaches exactly one branch.
     */
    private static final int CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE = 400;
    private static final int CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE = 500;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2000;
    private static final String CHARSET_NAME = "UTF-8";
    private static final int DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE = 7000;
    /**
     * The url to be open when the time is ready to pop up 
     */
    public static String EMM_PUSH_LINK = "";
    private static final int FILECHOOSER_RESULTCODE = 90000;
    private static final int INPUT_FILE_REQUEST_CODE = 80000;
    /**
     * Alias of the AES key that createKey generates and that both decrypt paths read back from the
     * key store.
     */
    private static final String KEY_NAME = "key";
    private static final int MULTI_SELECT_ATTACHM_REQUEST_CODE = 8000;
    private static final int OFFLINE_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 800;
    private static final int OFFLINE_CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 4000;
    private static final int OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE = 900;
    private static final int OFFLINE_SAVE_MULTIATTACH_REQUEST_CODE = 3000;
    private static final int OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE = 5000;
    private static final int OFFLINE_SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 700;
    private static final int OFFLINE_SYNC_ACTIVITY_REQUEST_CODE = 600;
    /**
     * Matches the last segment of the WebView database path set in onCreate.
     */
    private static final String OFFLINE_WEBDB_NAME = "ezmaxmobile";
    private static final String PROVIDER = "gps";
    private static final int SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 300;
    private static final int SET_PREF_ACTIVITY_REQUEST_CODE = 1000;
    /**
     * Name of the private SharedPreferences file holding the fingerprint-login username, encrypted
     * password and IV; the code opens it by the literal "credentials".
     */
    private static final String STORAGE_FILE_NAME = "credentials";
    /**
     * AES in CBC mode with PKCS7 padding, the same transformation the touch-ID branches build from
     * KeyProperties constants.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final int UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE = 6000;

    /**
     * onCreate points this at the same WebView as mWebView. Being public static, it can be reached
     * without an instance of the activity.
     */
    public static WebView dataSelectWebView;
    /** TextBar which shows database update process's status */
    public static TextView databaseUpdateTextBar = null;
    /**
     * Base server URL: scheme plus the hostUrl preference, built in initServerVars and rebuilt in
     * onPageStarted after a /toLogin redirect to another host. It is static, so in a new instance
     * it still holds the previous value until initServerVars runs, which is why setPrevUrl can
     * record it first.
     */
    private static String mEZMaxMobileSvrURL = "";
    /**
     * Target for attachment uploads, set by the ezphoto, ezimage and ezofflinephoto branches and
     * read again in onActivityResult to hand to the upload and save activities.
     */
    private static String mEZPhotoUploadURL = "";
    /**
     * Scan callback template set by ezscan or ezformscan; onActivityResult replaces EZSCANVALUE in
     * it with the scan result, or appends the result for templates without the placeholder.
     */
    private static String mEZScanURL = "";
    /**
     * Where the camera writes the captured photo. onActivityResult may replace it with a URI from
     * the custom camera and then with a private copy.
     */
    private static Uri mImageUri;
    // indicate whether or not to do full sync
    private static boolean mIsFullSyncFlag;
    private static String mOfflineCacheDirURL = "";
    /**
     * Chooses http or https when custom schemes are rewritten and when the base URL is built.
     * initServerVars and onPageStarted both write it.
     */
    private static boolean mUseHTTPs;
    /**
     * Page that was showing when an upload began; after a successful upload onActivityResult loads
     * it again, or reloads if it is empty.
     */
    private static String mWebViewDocLinkURL = "";
    /**
     * ownerId taken from the upload URL, or "" when that parameter is absent, and passed to the
     * upload activities as woNum.
     */
    private static String mWonum;
    // indicate the server has issued a redirect
    private static boolean m_urlRedirected;
    /** Progress Bar that shows database update process's status */
    public static ProgressBar progressLoadingBar = null;
    public static LinearLayout syncResultBar;
    public static TextView syncResultButton;
    // used to block/sign main thread
    private static Object object = new Object();
    // made the variable as static
    private static Context mContext = EZMaxApplication.getContext();
    /**
     * Set in initServerVars unless the activity was only brought to front. The first
     * shouldOverrideUrlLoading call clears it and may then redirect to the offline start page.
     */
    private static boolean isFirstTimeLoad = false;
    /**
     * While true, triggerAutoSync does nothing. onPageFinished clears it and then calls
     * triggerAutoSync, so an auto sync is checked once after the next page finishes.
     */
    private static boolean isFirstTimeLaunch = false;
    /**
     * Set whenever an error dialog's button reloads the page. The next onReceivedError then clears
     * it instead of showing a dialog, and onPageFinished also clears it.
     */
    private static boolean isNetworkFailReload = false;

    /**
     * Cipher prepared by initCipher for encryption with the key-store key.
     */
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Created when the eztouchid flow starts authentication; the fingerprint dialog's cancel
     * button stops it.
     */
    private FingerprintHandler fingerprintHelper;
    private FingerprintManager fingerprintManager;
    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    /**
     * "file:" URI of the temporary photo made for the file chooser. onActivityResult returns it to
     * the page when the chooser result carries no data, which is how a camera capture comes back.
     */
    private String mCameraPhotoPath;
    /** File chooser callback handed over by the WebView */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Fingerprint prompt shown by the eztouchid branch; dismissed by its cancel button or by
     * onAuthenticated.
     */
    private AlertDialog mFingerprintDialog;
    //GPS report
    private EZMapGPSTracker mGPSTracker;
    private SharedPreferences mPref;
    private ValueCallback<Uri> mUploadMessage;

    /**
     * This field, mApp and mCallback all hold this activity, so anonymous listeners, where this
     * would name the listener, can still reach it.
     */
    private final Activity mActivity = this;

    /**
     * Declarations
     */
    // Fields
    private final Context mApp = this;

    private final FingerprintHandler.Callback mCallback = this;

    /**
     * Set by the download listener before DownloadFileAndDisplay runs. downloadRelatedFile uses
     * the extension in the saved file's name, and displayFile uses the MIME type for the viewer
     * intent; the type may be null when MimeTypeMap does not know the extension.
     */
    private String mContentType = null;
    private String mContentExtension = null;
    /**
     * Last downloaded file. Each new download deletes it first, so only the newest download is
     * kept.
     */
    private File mOutputFile = null;

    // reference to the webview
    private WebView mWebView;
    private boolean dataUpdated = false;
    private boolean backgroundTriggered = false;
    private FileWriter backgroundWriter = null;
    private File backgroundTimeFile = null;
    /**
     * Path of the copy made for an offline attachment viewer; marked for deletion when that viewer
     * returns.
     */
    private String mAttachmentFilePath = "";

    private SQLiteDatabase emmSqliteDb;
    private EZMaxDBHelper emmDBHelper;

    /**
     * Built from the ezscan URL. Building it throws URISyntaxException on a malformed URL, which
     * that branch catches and shows as an error.
     */
    private URI mBarcodeScanUri;

    /**
     * Created in initServerVars with the stored user token. Its running and success flags decide
     * the sync bars, dialogs and whether new syncs may start.
     */
    private EZMaxSqliteSync mSqliteSync;
    /**
     * Created in initServerVars and again at every triggerAutoSync. setNeedKilled(true) on it asks
     * a running SQLite sync to stop, and getNeedFreezeUI blocks the offline-data branches.
     */
    private EZMaxOfflineSyncProcUtil mSyncUtil;
    /** Scheduler, shut down when the activity pauses or stops */
    private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set when the download listener starts. onReceivedError then returns once without any UI and
     * clears it again.
     */
    private Uri mCapturedImageURI = null;
    private boolean isDownloadListener = false;

    /**
     * Receiver for background synchronization
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // Handles the broadcast from the background sync service. It unregisters itself on the
        // first broadcast, so triggerBackgroundSync must register it again before each run.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hide the progress bar and update text view after finish sync
            databaseUpdateTextBar.setVisibility(TextView.GONE);
            progressLoadingBar.setVisibility(ProgressBar.GONE);

            unregisterReceiver(EZMaxWebActivity.this.receiver);
            if(EZMaxBackgroundSync.getIsSuccessed()) {
                Toast toast = Toast.makeText(mApp, getString(R.string.offline_data_updated), Toast.LENGTH_LONG);
                toast.show();
                // Keep the toast on screen a little longer
                new CountDownTimer(2000, 1000) {
                    // With a 2000 ms total and a 1000 ms interval, onTick runs about once per
                    // second and onFinish once at the end; each call re-shows the same toast.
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

        // Handles the broadcast from the SQLite sync service and unregisters itself on that first
        // broadcast, so triggerSqliteBackgroundSync registers it before every start.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fills the bar to 100 before hiding it, so a later display starts from a full bar.
            progressLoadingBar.setProgress(100);

            // Hide the progress bar and update text view after finish sync
            databaseUpdateTextBar.setVisibility(TextView.GONE);
            progressLoadingBar.setVisibility(ProgressBar.GONE);

            unregisterReceiver(EZMaxWebActivity.this.sqliteReceiver);

            // Show Toast after the finish of the progress bar
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            // The receiver reads preferences and a fresh DB helper itself because the broadcast
            // carries no result data; the outcome comes from mSqliteSync and the stored error
            // counts.
            boolean isPollingEnabled = settings.getBoolean("txPollingEnabled", false);
            String userName = settings.getString("userToken", "");
            EZMaxDBHelper dbhelper = new EZMaxDBHelper(mApp);

            // Outcomes: success with polling uses the error count text from
            // EZMaxOfflineSyncProcUtil, parsed as an int, with more than 0 giving a warning and 0
            // a success label. Success without polling always gives the success label. Failure
            // with 0 error transactions shows the "stopped" label. Failure with errors and polling
            // off shows a toast and the error label. Failure with errors and polling on changes no
            // label.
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
                // Reached only when ISONLINE, which defaults to true, is set and the user has no
                // error transactions; any other case shows the bar.
                syncResultBar.setVisibility(View.GONE);
            } else {
                syncResultBar.setVisibility(View.VISIBLE);
            }
            // Log only; visibility and labels were already decided above.
            Log.d("Sqlite Sync", "Sqlite Sync Finished");
        }
    };


    /**
     * IEZMaxLoginProgressListener used for login
     */
    private IEZMaxLoginProgressListener emmLoginListener = new IEZMaxLoginProgressListener() {
        // Shows the login error in a dialog whose OK button only closes it; the WebView is left as
        // it is.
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

        // Progress text from the login task is not shown anywhere.
        @Override
        public void onProgressUpdate(String... status) {
            // Currently not required
        }

        @Override
        public void onLoginFailed(String loginFinalUrl) {
            WebView webView = (WebView) findViewById(R.id.mainWebview);
            webView.loadUrl(loginFinalUrl);
        }

        @Override
        public void onLoginSuccess(String loginFinalUrl, boolean isSameUser) {
            WebView webView = (WebView) findViewById(R.id.mainWebview);
            webView.loadUrl(loginFinalUrl);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            final SharedPreferences.Editor editor = settings.edit();

            // A running sync is asked to stop and this thread then waits in waitMainThread until
            // the sync calls notifyMainThread. Only then are the timestamps and InitialSynced
            // cleared, so the new user starts with a full sync.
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
        // Exceptions are only printed, so a failure here leaves the base URL as it was before.
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
            // useSecurePort defaults to false, giving http unless the preference or a typed scheme
            // says otherwise.
            mUseHTTPs = settings.getBoolean("useSecurePort", false);
            String HostURL = settings.getString("hostUrl", "");
            // Stores the base URL from before this call as prevUrl, so checkUrlDiff compares the
            // old server with the new hostUrl. On the first run in a process the static field is
            // "", and checkUrlDiff then falls back to the value computed below.
            setPrevUrl(settings,mEZMaxMobileSvrURL);

            if (HostURL.toLowerCase().indexOf("http://") != -1 || HostURL.toLowerCase().indexOf("https://") != -1) {
                if (HostURL.toLowerCase().indexOf("http://") != -1)
                    mUseHTTPs = false;
                if (HostURL.toLowerCase().indexOf("https://") != -1)
                    mUseHTTPs = true;
                // The (?i) flag makes the removal case-insensitive, and replaceAll removes every
                // occurrence.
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
            // Must run after hostUrl has been normalized and prevUrl saved, since it compares
            // those two values.
            checkUrlDiff();

            // The SQLite sync helper is bound to the token stored now; a later login does not
            // rebuild it here.
            String userToken = settings.getString("userToken", "");
            mSqliteSync = new EZMaxSqliteSync(userToken,null);
            mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);
            // Unless the activity was brought to front, treat this as the first load
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
                // The bitmask test is 0 when FLAG_ACTIVITY_BROUGHT_TO_FRONT is not set.
                isFirstTimeLoad = true;
                isFirstTimeLaunch = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter hides the static field of the same name, so whatever is passed in is saved
     * under prevUrl, synchronously through commit.
     */
    public void setPrevUrl(SharedPreferences pref,String mEZMaxMobileSvrURL)
    {
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("prevUrl", mEZMaxMobileSvrURL);
        editor.commit();
    }

    /**
     * Compares the previous server with the current hostUrl, ignoring case and scheme. On a change
     * it resets sync, SSL, widget and GPS settings, clears cookies, blanks every LayerPref_
     * setting and refreshes the widget.
     */
    public void checkUrlDiff()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mApp);
        EZMaxDBHelper emmDBHelper = new EZMaxDBHelper(mApp);
        // prevUrl is written by setPrevUrl just before initServerVars calls this method.
        String prevTmp = settings.getString("prevUrl","");
        // replaces the HTTP and HTTPS text with blank for checking
        String prevUrl = "";
        String currentUrl = "";
        // With no stored prevUrl, the current static base URL stands in for the previous server.
        if(prevTmp != null && prevTmp != "")
            prevUrl = prevTmp.replaceAll("(?i)http://", "");
        else
            prevUrl = ((String)mEZMaxMobileSvrURL).replaceAll("(?i)http://", "");
        prevUrl = prevUrl.replaceAll("(?i)https://", "");

        currentUrl = settings.getString("hostUrl","");

        // Server changed: reset sync state, cookies and server-related settings
        if(!prevUrl.equalsIgnoreCase(currentUrl)){
            // Re-enables redirect detection in onPageStarted for the new server.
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
            // Both session and persistent cookies are removed, so the new server sees no cookies
            // from the old one.
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeAllCookie();
            // onPageFinished reads this flag, clears the page's localStorage and sessionStorage,
            // and resets the flag.
            editor.putBoolean("IsUrlChanged",true);
            // Every key containing LayerPref_ is set to "" rather than removed; other keys are
            // left untouched.
            Map<String,?> keys = settings.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                if(entry.getKey().contains("LayerPref_"))
                    editor.putString(entry.getKey(), "");
            }
            // commit writes synchronously, so the widget refresh below already sees the reset
            // values.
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

	/**
	 * Builds the UI, configures the WebView and its clients, then loads the first page chosen from
	 * the launch intent. Order matters: server variables must exist before any URL is built, and
	 * the progress feature must be requested before setContentView.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		final Activity activity = mActivity;

		// Window.requestFeature must come before content is set, or the window throws;
		// FEATURE_PROGRESS is what makes setProgress in onProgressChanged visible.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.webview);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Runtime permission requests exist only from Android M on; grantPermissions asks for all
		// of its listed permissions at once if any is missing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			grantPermissions();
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		// Must run before any loadUrl below, since every start URL is built from the base URL
		// computed there.
		initServerVars();

		keyguardManager =
				(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// fingerprintManager stays null below Android M; onPageFinished checks for null before
		// reporting touch-ID support.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager =
					(FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(mApp);

		// These views are static, so the broadcast receivers and static helpers update this
		// activity's views through the class.
		databaseUpdateTextBar = (TextView) findViewById(R.id.databaseUpdateBar);
		progressLoadingBar = (ProgressBar) findViewById(R.id.databaseProgressBar);
		syncResultBar = (LinearLayout) findViewById(R.id.syncResultBar);
		syncResultButton = (TextView) findViewById(R.id.syncResultButton);

		// Routes a tap by sync state. Polling on with a successful sync and errors opens the
		// transaction-error screen; polling off with error transactions opens the offline error
		// screen; a failed sync with no errors shows the stored AUTOSYNCERROR text; anything else
		// hides the bar and offers to refresh.
		syncResultBar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				boolean serverSQLiteEnabled = prefs.getBoolean("txPollingEnabled", false);
				String strUserToken = prefs.getString("userToken", "");
				EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
				// Integer.parseInt throws NumberFormatException when the error count text is not a
				// number.
				if (serverSQLiteEnabled && mSqliteSync.getSyncIsSuccessed() && Integer.parseInt(EZMaxOfflineSyncProcUtil.getResponseErrorCount()) > 0) {
					Intent offlineTXSyncTxErr = new Intent(mContext,EZMaxOfflineTXSyncTxErrActivity.class);
					// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the error activity
					// instead of stacking another one.
					offlineTXSyncTxErr.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle mtbundle = new Bundle();
					mtbundle.putString("userToken", strUserToken);
					offlineTXSyncTxErr.putExtras(mtbundle);
					startActivity(offlineTXSyncTxErr);
				}
				else if (!serverSQLiteEnabled && (helper.getUserTxErrorCount(strUserToken) > 0)){
					Intent offlineSyncTxErr = new Intent(mContext,EZMaxOfflineSyncTxErrActivity.class);
					offlineSyncTxErr.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle mtbundle = new Bundle();
					mtbundle.putString("userToken", strUserToken);
					offlineSyncTxErr.putExtras(mtbundle);
					startActivity(offlineSyncTxErr);
				}
				else if (!mSqliteSync.getSyncIsSuccessed() && (helper.getUserTxErrorCount(strUserToken) == 0)){
					// The message saved under AUTOSYNCERROR is shown, with a generic "stopped"
					// text when none was saved.
					exAlertMsg(getString(R.string.background_sync_error), prefs.getString("AUTOSYNCERROR",  
							getString(R.string.background_sync_stopped_unable_update)));
				}
				else {
					// The bar hides as soon as the dialog opens, whichever button is chosen.
					syncResultBar.setVisibility(View.GONE);
					AlertDialog.Builder reInitial = new AlertDialog.Builder(EZMaxWebActivity.this);
					reInitial.setTitle(getString(R.string.refresh_page));
					reInitial.setMessage(getString(R.string.background_complete_success_refresh));
					reInitial.setIcon(R.drawable.info);
					reInitial.setCancelable(false);
					reInitial.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Tells the page's syncComplete handler that sync passed and the
							// offline data can be reused.
							mWebView.loadUrl("javascript:syncComplete({\"SYNCSTATUS\" : \"PASS\", \"CANREUSEOFFLINE\" : \"YES\"})");
						}});
					reInitial.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});
					reInitial.show();
				}
			}
		});
		// Two separate if-chains run in turn, so a tap is checked against both. Example: polling
		// on, sync successful, error count 0: the first chain shows the refresh dialog; in the
		// second, every condition is false, so nothing more happens.
		syncResultButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				String strUserToken = prefs.getString("userToken", "");
				boolean serverSQLiteEnabled = prefs.getBoolean("txPollingEnabled", false);
				EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
				// Same test as the bar's first case: polling on, successful sync and more than 0
				// errors from the last response.
				if (serverSQLiteEnabled && mSqliteSync.getSyncIsSuccessed() && Integer.parseInt(EZMaxOfflineSyncProcUtil.getResponseErrorCount()) > 0) {
					Intent offlineTXSyncTxErr = new Intent(mContext,EZMaxOfflineTXSyncTxErrActivity.class);
					offlineTXSyncTxErr.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle mtbundle = new Bundle();
					mtbundle.putString("userToken", strUserToken);
					offlineTXSyncTxErr.putExtras(mtbundle);
					startActivity(offlineTXSyncTxErr);
				}
				else if (serverSQLiteEnabled && mSqliteSync.getSyncIsSuccessed()) {
					syncResultBar.setVisibility(View.GONE);
					AlertDialog.Builder reInitial = new AlertDialog.Builder(EZMaxWebActivity.this);
					reInitial.setTitle(getString(R.string.refresh_page));
					reInitial.setMessage(getString(R.string.background_complete_success_refresh));
					reInitial.setIcon(R.drawable.info);
					reInitial.setCancelable(false);
					reInitial.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mWebView.loadUrl("javascript:syncComplete({\"SYNCSTATUS\" : \"PASS\", \"CANREUSEOFFLINE\" : \"YES\"})");
						}});
					reInitial.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});
					reInitial.show();
				}

				// Second chain: error transactions with polling off open the offline error screen
				// even if the first chain already acted.
				if (!serverSQLiteEnabled && (helper.getUserTxErrorCount(strUserToken) > 0)){
					Intent offlineSyncTxErr = new Intent(mContext,EZMaxOfflineSyncTxErrActivity.class);
					offlineSyncTxErr.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle mtbundle = new Bundle();
					mtbundle.putString("userToken", strUserToken);
					offlineSyncTxErr.putExtras(mtbundle);
					startActivity(offlineSyncTxErr);
				}
				else if (!mSqliteSync.getSyncIsSuccessed() && (helper.getUserTxErrorCount(strUserToken) == 0)){
					exAlertMsg(getString(R.string.background_sync_error), prefs.getString("AUTOSYNCERROR",  
							getString(R.string.background_sync_stopped_unable_update)));
				} else if (!serverSQLiteEnabled && mSqliteSync.getSyncIsSuccessed()){
					syncResultBar.setVisibility(View.GONE);
					AlertDialog.Builder reInitial = new AlertDialog.Builder(EZMaxWebActivity.this);
					reInitial.setTitle(getString(R.string.refresh_page));
					reInitial.setMessage(getString(R.string.background_complete_success_refresh));
					reInitial.setIcon(R.drawable.info);
					reInitial.setCancelable(false);
					reInitial.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mWebView.loadUrl("javascript:syncComplete({\"SYNCSTATUS\" : \"PASS\", \"CANREUSEOFFLINE\" : \"YES\"})");
						}});
					reInitial.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});
					reInitial.show();
				}
			}
		});

		// Both references name one WebView, so changes through either affect the same view.
		dataSelectWebView = mWebView = (WebView) findViewById(R.id.mainWebview);

		// Always load pages from the network, never from the cache
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Page scripts must run and may open windows without a user gesture, since the web client
		// relies on both.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		// Exposes EZMaxJavaScriptInterface to page scripts under the name kept in the string
		// resource.
		mWebView.addJavascriptInterface(
				new EZMaxJavaScriptInterface(mApp), getString(R.string.emm_offline_db_javascript_interface_name));

		// Storage, cache and download features are set up only from API level 7 (ECLAIR_MR1);
		// older devices get the plain chrome client further down.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			String databasePath = getApplication().getPackageName();

			EZMaxNewClassWrapperUtil.setWebViewDatabaseEnabled(mWebView.getSettings(), true);
			EZMaxNewClassWrapperUtil.setWebViewDomStorageEnabled(mWebView.getSettings(), true);
			// App cache limit is 1024 × 1024 × 8 = 8,388,608 bytes, stored in the cache directory.
			EZMaxNewClassWrapperUtil.setWebViewAppCache(mWebView.getSettings(), 1024L * 1024L * 8L, mApp.getCacheDir().toString(), true, true);
			// The database path joins the files directory, the package name and "/ezmaxmobile".
			EZMaxNewClassWrapperUtil.setWebViewDatabasePath(mWebView.getSettings(), getFilesDir().getPath() + databasePath+"/ezmaxmobile");
			EZMaxNewClassWrapperUtil.setLoadWithOverviewMode(mWebView.getSettings(), true);
			EZMaxNewClassWrapperUtil.setUseWideViewPort(mWebView.getSettings(), true);

			// Download handling
			mWebView.setDownloadListener(new DownloadListener() {
				// Picks the file type from the Content-Disposition filename, or from the URL when
				// that header is absent, and only then starts a background download. Any other
				// case shows an error.
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					// Makes the next onReceivedError call return at once, without an error dialog,
					// and clear the flag.
					isDownloadListener = true;
					// Example: "attachment; filename=report.PDF" gives extension "pdf" and MIME
					// "application/pdf", and the download starts.
					if(contentDisposition != null && !contentDisposition.equalsIgnoreCase("")) {
						Header cdHeader = new BasicHeader("Content-Disposition", contentDisposition);
						HeaderElement[] elements = cdHeader.getElements();
						String fileName = null;
						// Only the first header element is read; with no filename parameter,
						// fileName stays null and the "file not exist" error is shown.
						if(elements.length > 0) {
							HeaderElement element = elements[0];
							NameValuePair nameValuePair = element.getParameterByName("filename");
							fileName = nameValuePair != null ? nameValuePair.getValue() : null;
						}
						if(fileName != null) {
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							int index = fileName.lastIndexOf(".");
							// index > 0 rejects names with no dot and names whose only dot is the
							// first character.
							if (index > 0) {
								String ext = fileName.substring(index + 1);
								mContentExtension = ext.toLowerCase();
								mContentType = mime.getMimeTypeFromExtension(mContentExtension);
								DownloadFileAndDisplay displayFileTask = new DownloadFileAndDisplay();
								displayFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							} else {
								exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_unknow_file_type));
							}
						} else {
							exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_file_not_exist));
						}


					} else {
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						int index = url.lastIndexOf(".");
						if (index > 0) {
							String ext = url.substring(index + 1);
							mContentExtension = ext.toLowerCase();
							mContentType = mime.getMimeTypeFromExtension(mContentExtension);
							if(mContentType != null && mContentType.contains("application")) {
								DownloadFileAndDisplay displayFileTask = new DownloadFileAndDisplay();
								displayFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							} else if(mContentType != null && mContentType.contains("video")) {
								DownloadFileAndDisplay displayFileTask = new DownloadFileAndDisplay();
								displayFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
							} else {
								exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_file_cannot_display));
							}
						} else {
							exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_unknow_file_type));
						}
					}
				}
			});

			// Chrome client for API 7 and above: console logging, file chooser, progress title,
			// native alert and confirm dialogs, and database quota.
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("MyApplication", cm.message() + " -- From line "
							+ cm.lineNumber() + " of "
							+ cm.sourceId());
					return super.onConsoleMessage(cm);
				}
				// Handling input[type="file"] requests
				@Override
				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,	FileChooserParams fileChooserParams) {
					// A pending callback from an earlier chooser is answered with null before it
					// is replaced.
					if (mFilePathCallback != null) {
						mFilePathCallback.onReceiveValue(null);
					}
					mFilePathCallback = filePathCallback;
					// The camera option is offered only when an app can take pictures and a
					// temporary file for the photo exists.
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						// Create the File where the photo should go
						File photoFile = null;
						try {
							photoFile = createImageFile();
							takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
						} catch (IOException ex) {
							// Error occurred while creating the File
							Log.d("onShowFileChooser", ex.toString());
						}
						// Continue only if the File was successfully created
						if (photoFile != null) {
							// Kept with a "file:" prefix so onActivityResult can return it through
							// Uri.parse when the chooser gives no data.
							mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(photoFile));
						} else {
							// Without a file for the photo, the camera option is dropped and only
							// the content picker remains.
							takePictureIntent = null;
						}
					}
					Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
					contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
					contentSelectionIntent.setType("*/*");
					Intent[] intentArray;
					if(takePictureIntent != null) {
						intentArray = new Intent[]{takePictureIntent};
					} else {
						intentArray = new Intent[0];
					}
					// The system chooser shows the content picker with the camera intent as an
					// extra choice.
					Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
					chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
					chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
					// Returning true means this activity will answer filePathCallback;
					// onActivityResult does so for INPUT_FILE_REQUEST_CODE.
					startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
					return true;
				}

				// The title shows the percentage until the page reaches 100. Window progress runs
				// from 0 to 10000, so progress is multiplied by 100; example: 45% becomes 4500.
				public void onProgressChanged(WebView view, int progress) {
					activity.setTitle(getString(R.string.progress_title_loading) + progress + "%");
					activity.setProgress(progress * 100);
					if (progress == 100) {
						activity.setTitle(R.string.app_name);
					}

				}

				// Shows the page's alert() in a native dialog that cannot be cancelled, so OK, and
				// with it result.confirm(), is the only way out. Returning true tells the WebView
				// the alert was handled.
				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						final JsResult result) {
					AlertDialog dlg = new AlertDialog.Builder(mApp)
					.setTitle(getString(R.string.info_title_info))
					.setMessage(message)
					.setIcon(R.drawable.info)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create();
					dlg.show();
					return true;
				}

				// OK maps to result.confirm() and Cancel to result.cancel(), which the page
				// receives as confirm() returning true or false.
				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					AlertDialog dlg = new AlertDialog.Builder(mApp)
					.setTitle(getString(R.string.progress_title_confirm))
					.setMessage(message)
					.setIcon(R.drawable.confirm)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
					.create();
					dlg.show();
					return true;
				}

				// Grants the database every quota increase it asks for by setting the quota to the
				// estimated size.
				public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
						long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
					quotaUpdater.updateQuota(estimatedSize);
				}
			});

		} else {

			// Devices below API 7 get progress, alert and confirm handling only, with no file
			// chooser, download handling or storage settings.
			mWebView.setWebChromeClient(new WebChromeClient() {

				public void onProgressChanged(WebView view, int progress) {
					activity.setTitle(getString(R.string.progress_title_loading) + progress + "%");
					activity.setProgress(progress * 100);
					if (progress == 100) {
						activity.setTitle(R.string.app_name);
					}

				}

				@Override
				public boolean onJsAlert(WebView view, String url, String message,
						final JsResult result) {
					AlertDialog dlg = new AlertDialog.Builder(mApp)
					.setTitle(getString(R.string.info_title_info))
					.setMessage(message)
					.setIcon(R.drawable.info)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create();
					dlg.show();
					return true;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
					AlertDialog dlg = new AlertDialog.Builder(mApp)
					.setTitle(getString(R.string.progress_title_confirm))
					.setMessage(message)
					.setIcon(R.drawable.confirm)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					})
					.create();
					dlg.show();
					return true;
				}
			});
		}

		// The WebViewClient holds the error, SSL, authentication and redirect handling and the
		// custom-scheme dispatcher; its nested helpers use the activity's static URLs.
		mWebView.setWebViewClient(new WebViewClient() {
			// URL of the last load that failed with one of the network error codes handled below.
			private String m_failedURL = null;
			
			private void promptAlertMsg (String title, String msg) {
				AlertDialog.Builder alertmsg = new AlertDialog.Builder(mApp);
				alertmsg.setTitle(title);
				alertmsg.setMessage(msg);
				alertmsg.setIcon(R.drawable.info);

				alertmsg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!mWebView.getUrl().toLowerCase().startsWith("file://"))
							mWebView.reload();
						isNetworkFailReload = true;
					}
				});

				alertmsg.show();
			}

			// Lets the user pick a client certificate through KeyChain, then answers the server
			// with that private key and chain. Any failure while reading them cancels the request.
			@Override
			public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
				try {
					// Runs after the user chooses in the KeyChain picker; both KeyChain reads may
					// block, and an exception cancels the request.
					KeyChainAliasCallback callback = new KeyChainAliasCallback() {
						@Override
						public void alias(String alias) {
							try {

								PrivateKey key = KeyChain.getPrivateKey(mContext, alias);
								X509Certificate[] chain = KeyChain.getCertificateChain(mContext, alias);
								request.proceed(key, chain);
							} catch (Exception e) {
								e.printStackTrace();
								request.cancel();
							}
						}
					};
					// The null key-type, issuer and host arguments and the -1 port leave the
					// picker without filters or preselection.
					KeyChain.choosePrivateKeyAlias(EZMaxWebActivity.this, callback, null, null, null, -1, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Records that an untrusted certificate was seen, then either asks the user or
			// proceeds at once. Yes stores ProcessAnyway=YES, so later errors for the server host
			// go through without asking; No stores NO and cancels the load.
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				final SharedPreferences.Editor editor = prefs.edit();
				// SslUntrusted is read through the static isSslUntrusted.
				editor.putBoolean("SslUntrusted", true);
				editor.commit();
				AlertDialog.Builder alertmsg = new AlertDialog.Builder(mApp);
				alertmsg.setTitle(getString(R.string.ssl_certificate_untrust));
				alertmsg.setMessage(getString(R.string.do_process_anyway));
				alertmsg.setIcon(R.drawable.info);
				final SslError error_final = error;
				alertmsg.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
						editor.putString("ProcessAnyway", "YES");
						editor.commit();
						SslCertificate sslCert = error_final.getCertificate();
						getX509CertificateAndDownload(sslCert);
					}
				});
				alertmsg.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putString("ProcessAnyway", "NO");
						editor.commit();
						handler.cancel();
					}
				});
				// The dialog is shown when the user has not yet chosen YES, or when the failing
				// URL's host is not the configured server's host.
				if (prefs.getString("ProcessAnyway", "NO").equalsIgnoreCase("no") || !isServerHost(error.getUrl())) {
					alertmsg.show();
				}
				else {
					// Proceeding here reuses the earlier YES and still inspects the certificate
					// for an issuer download.
					handler.proceed();
					SslCertificate sslCert = error_final.getCertificate();
					getX509CertificateAndDownload(sslCert);
				}
			}
			// True only when both URLs parse and their hosts match ignoring case; a parse failure
			// gives false, so the caller asks the user.
			private boolean isServerHost(String url) {
				try {
					String serverHost = new URI(mEZMaxMobileSvrURL).getHost();
					String urlHost = new URI(url).getHost();
					return serverHost != null && serverHost.equalsIgnoreCase(urlHost);
				} catch (Exception e) {
					return false;
				}
			}

			private void getX509CertificateAndDownload(SslCertificate sslCert) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				final SharedPreferences.Editor editor = prefs.edit();
				try {
					// If the field does not exist, NoSuchFieldException is caught below and
					// NeedInstallCert is left unchanged.
					Field f = SslCertificate.class.getDeclaredField("mX509Certificate");
					f.setAccessible(true);
					X509Certificate x509Cert = (X509Certificate) f.get(sslCert);
					String cer = x509Cert.toString();
					int basicConstraint = x509Cert.getBasicConstraints();
					// Both tests must pass; otherwise NeedInstallCert is saved as false.
					if (x509Cert.getExtendedKeyUsage() != null && cer.indexOf("CA Issuers") != -1) {
						cer = cer.substring(cer.indexOf("CA Issuers"),cer.length());
						String[] list = cer.split(System.getProperty("line.separator"));
						String url = "";
						for (int i=0;i<list.length;i++) {
							if (list[i].indexOf("http://")>=0) {
								// Keeps the line from "http" to its end. When no line matches, url
								// stays "" and the download fails on the empty URL without
								// stopping anything else.
								url = list[i].substring(list[i].indexOf("http"),list[i].length());
								break;
							}
						}
						// needInstallCert reads this flag; downloadRelatedFile sets it back to
						// false when its first download attempt returns nothing.
						editor.putBoolean("NeedInstallCert", true);
						// The fetch runs through an AsyncTask on the thread pool, off the UI
						// thread.
						DownloadIntermediateCertificate downloadTask = new DownloadIntermediateCertificate();
						downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					} else {
						editor.putBoolean("NeedInstallCert", false);
					}
					editor.commit();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (CertificateParsingException e) {
					e.printStackTrace();
				}
			}

			// Streams the certificate at url into "EMM Download/test.crt" under the cache
			// directory, replacing the file from any earlier download. Errors are printed, and the
			// finally block closes both streams whatever happened.
			private void downloadIntermediateCert(String url) {
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					URL mUrl = new URL(url);
					is = mUrl.openStream();
					// mkdirs creates any missing parent folders; an existing folder is reused.
					File mediaStorageDir = new File(mContext.getCacheDir().toString() + "/EMM Download/");
					if (!mediaStorageDir.exists()) {
						mediaStorageDir.mkdirs();
					}
					// The fixed file name means only the most recent download is kept.
					File file = new File(mediaStorageDir, "test.crt");
					fos = new FileOutputStream(file);
					int data;
					byte[] buffer = new byte[2048];
					while ((data=is.read(buffer)) != -1) {
						fos.write(buffer,0,data);
					}
					is.close();
					fos.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(fos);
				}
			}

			// Asks for user name and password in a dialog that cannot be cancelled by tapping
			// outside. OK passes them to the server through handler.proceed; Cancel stops the page
			// load.
			@Override
			public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
				View handlerView = View.inflate(mApp, R.layout.auth_handler, null);
				final EditText unEditText = (EditText) handlerView.findViewById(R.id.unEditText);
				final EditText pwEditText = (EditText) handlerView.findViewById(R.id.pwEditText);
				AlertDialog.Builder alertBox = new AlertDialog.Builder(mActivity)
				.setTitle(getString(R.string.please_input_credentials))
				.setView(handlerView)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.proceed(unEditText.getText().toString(), pwEditText.getText().toString());
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						view.stopLoading();
					}
				});
				// The dialog is shown only when a WebView was supplied.
				if( view != null) {
					alertBox.show();
				}

			}

			// Handles load failures. It returns without UI after a download start or for error
			// codes outside the six network ones. Otherwise it may switch to the offline start
			// page or offer offline work, and then builds an error dialog whose text depends on
			// the code.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				String offlineURL = null;
				boolean bCanDisplay = false;
				try {
					// The download listener set this flag; the failure that follows a download
					// start is skipped once.
					if(isDownloadListener) {
						isDownloadListener = false;
						return;
					}
					// Only connect, host lookup, timeout, unknown, I/O and file-not-found errors
					// reach the logic below; any other code returns without UI.
					if(errorCode != ERROR_CONNECT && errorCode != ERROR_HOST_LOOKUP && errorCode != ERROR_TIMEOUT &&
							errorCode != ERROR_UNKNOWN && errorCode != ERROR_IO && errorCode != ERROR_FILE_NOT_FOUND) {
						return;
					}

					// Saved before any offline handling so it reflects this failure.
					m_failedURL = failingUrl;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(mApp);
						String strUserToken = prefs.getString("userToken", "");
						boolean initialSynced = prefs.getBoolean("InitialSynced", false);
						EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
						// The stored bounce URL is the offline page linked to the user's online
						// page; a null or empty result means there is no offline equivalent.
						offlineURL = helper.getUserBounceBounceUrl(strUserToken);
						File tempDir = mApp.getCacheDir();
						// When the failure is the server's root URL and offline data is ready
						// (initial sync done, a user token, offline-ready DB and offlineconfig.xml
						// in the cache), the offline start page is loaded at once. Processing then
						// continues to the error dialog below.
						if (initialSynced && failingUrl.equalsIgnoreCase(mEZMaxMobileSvrURL)
								&& strUserToken.length() > 0 && helper.isOfflineReady(strUserToken) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							String strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, null);
							view.loadUrl(strPageURL);
						} else if (initialSynced && offlineURL != null && offlineURL.length() > 0 && strUserToken.length() > 0 && helper.isOfflineReady(strUserToken) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							// Offline data is ready and a bounce page exists, so the dialog below
							// offers to continue offline.
							bCanDisplay = true;
						}
					}
				} catch (Exception e){
					// Messages containing the "offline file does not exist" text are shown as they
					// are; anything else gets the generic cannot-connect text. If the exception
					// has no message, the inner catch only prints the second error.
					try {
						if(e.getMessage().contains(getString(R.string.offline_file_not_exist))) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
						} else {
							promptAlertMsg(getString(R.string.error_title_error), getString(R.string.error_cannot_connect_url));
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					return;
				}

				try {
					AlertDialog.Builder alertmsg = new AlertDialog.Builder(mApp);
					String title = null;
					String description2 = description;
					// ERROR_IO replaces the description with a fixed communication-failure text;
					// the other codes keep the WebView's description.
					if(errorCode==ERROR_UNKNOWN) {
						title = getString(R.string.error_unknown_server_error);
					} else if(errorCode==ERROR_HOST_LOOKUP) {
						title = getString(R.string.error_server_lookup_failed);
					} else if(errorCode==ERROR_CONNECT) {
						title = getString(R.string.error_connection_unavailable);
					} else if(errorCode==ERROR_IO) {
						title = getString(R.string.error_server_timed_out);
						description2 = getString(R.string.error_server_failed_communicate);
					} else if(errorCode==ERROR_TIMEOUT) {
						title = getString(R.string.error_connection_timed_out);
					} else if(errorCode==ERROR_FILE_NOT_FOUND) {
						title = getString(R.string.error_page_not_found);
						description2 = description;
					}
					alertmsg.setTitle(title);
					alertmsg.setIcon(R.drawable.noconnection);
					// Offline work is offered only when the previous history entry is missing or
					// is a web page. When the previous entry is a local page, the WebView goes
					// back to it instead.
					if (bCanDisplay) {
						String url = null;
						// copyBackForwardList gives a snapshot; an index above 0 means there is an
						// entry before the current page.
						WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
						if(mWebBackForwardList.getCurrentIndex()>0) {
							int cnt = mWebBackForwardList.getCurrentIndex();
							url = mWebBackForwardList.getItemAtIndex(cnt - 1).getUrl();
						}
						if (url == null || url.startsWith("http") || url.startsWith("https")) {
							// Picks the wording: one text when the failing page and the bounce
							// page match as online and offline versions of the same app, another
							// otherwise.
							if(EZMaxHttpUtil.isMatchingOfflineVSOnlineApp(failingUrl, mOfflineCacheDirURL, offlineURL, "offline")) {
								alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_wish_work_offline));
							} else {
								alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_continue_offline) + "\n"
										+ getString(R.string.bounce_continue));
							}

							// The offline button reads the bounce URL again and handles only
							// bounce URLs with the ezxformselect scheme, building that page the
							// same way the ezxformselect branch in shouldOverrideUrlLoading does.
							alertmsg.setPositiveButton(R.string.button_offline, new DialogInterface.OnClickListener() {
								private WebView webView;

								public void onClick(DialogInterface dialog, int whichButton) {						
									if (whichButton == DialogInterface.BUTTON_POSITIVE) {
										SharedPreferences prefs = PreferenceManager
												.getDefaultSharedPreferences(mApp);
										String strUserToken = prefs.getString("userToken", "");
										boolean videoEnabled = prefs.getBoolean("videoEnabled", false);
										EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
										String offlineURL = helper.getUserBounceBounceUrl(strUserToken);

										webView = (WebView)findViewById(R.id.mainWebview);
										// The bounce URL must start with "ezxformselect"; any
										// other bounce URL leaves the dialog closed with nothing
										// loaded.
										if (offlineURL != null && offlineURL.length() > 0 && offlineURL.startsWith("ezxformselect") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
											try {
												mActivity.setTitle(getString(R.string.bounce_title_loading));
												mActivity.setProgress(1);

												File tempDir = mApp.getCacheDir();
												String paramUrl = offlineURL.replace("ezxformselect://", "");
												if (paramUrl.startsWith("?")) {
													paramUrl = mOfflineCacheDirURL + paramUrl;
												}
												else {
													paramUrl = mOfflineCacheDirURL + "?" + paramUrl;
												}
												// jsonParam and xslxform are both required;
												// backOnlineUrl is optional.
												Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(paramUrl, "UTF-8");
												String jsonParam =  mapParas.get("jsonParam");
												String xslxform =  mapParas.get("xslxform");
												String backOnlineUrl = mapParas.get("backOnlineUrl");
												if(jsonParam == null || jsonParam.length() == 0) {
													throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
												}

												if(xslxform == null || xslxform.length() == 0) {
													throw new RuntimeException(getString(R.string.runtime_no_transformation_file_provided));
												}

												String szfullpath = tempDir.toString();
												String szurl = null;
												Document XMLDoc = null;
												// A name ending in .XSL, in any case, means: query
												// the offline DB into an XML document, optionally
												// add a BACKONLINEURL element, and transform it with
												// the stylesheet; the returned name is the generated
												// page. Any other name must be an existing HTML file
												// in the cache directory, which is filled with the
												// query data.
												if (xslxform.toUpperCase().endsWith(".XSL")) {
													String szJSONDb = jsonParam;
													XMLDoc = helper.getQryXmlDocFromOfflineSQLDB(szJSONDb);
													if (backOnlineUrl != null && backOnlineUrl.length() > 0) {
														backOnlineUrl = URLDecoder.decode(backOnlineUrl, "UTF-8");
														// A token parameter is appended unless the text
														// "token" already appears anywhere in the decoded
														// URL.
														if (backOnlineUrl.indexOf("token") == -1) {
															backOnlineUrl += "&token="+strUserToken;
														}
														// The back-online link goes in as a child of the
														// document element, so the stylesheet can read it.
														Element elem = XMLDoc.createElement("BACKONLINEURL");
														elem.appendChild(XMLDoc.createTextNode(backOnlineUrl));
														XMLDoc.getDocumentElement().appendChild(elem);
													}
													// The returned value replaces xslxform and is used
													// as the page path below.
													xslxform = EZMaxXMLUtil.getXSLXformedHtm(szfullpath, xslxform,  XMLDoc);
												} else {
													// Joins the page name to the cache path with exactly
													// one slash.
													szurl = xslxform;
													String szfilepath = szfullpath;
													if (szurl.startsWith("/"))
														szfilepath += szurl;
													else
														szfilepath += "/" + szurl;

													File f = new File(szfilepath);
													if (f.exists()) {
														// The bounce URL is passed along so the helper can
														// use it while building the page; a false result
														// ends in the error dialog below.
														if (!helper.processUserHtmlFromOfflineSQLDB(jsonParam,szfullpath, xslxform, offlineURL)) {
															throw new RuntimeException(getString(R.string.runtime_error_processing_offline_html));
														}
													}
													else {
														// The error names the last two path segments;
														// example: "forms/wo/list.html" gives
														// "wo/list.html".
														String[] natives = xslxform.split("/");
														String err = getString(R.string.offline_file_not_exist) + (natives.length > 1 ? natives[natives.length - 2] + "/" : "") + natives[natives.length - 1];
														throw new RuntimeException(err);					
													}																
												}
												if (xslxform.startsWith("/")) {			
													xslxform = "file://" + szfullpath + xslxform;
												} else {								
													xslxform = "file://" + szfullpath + "/" + xslxform;
												}
												// Appends the route most recently recorded by the
												// JavaScript interface, so the offline page opens at
												// that route.
												if (EZMaxJavaScriptInterface.mEZBounceRoute.length() > 0) {
													xslxform = xslxform + EZMaxJavaScriptInterface.mEZBounceRoute;
												}
												mWebView.loadUrl(xslxform);

											} catch (Exception e){ 
												// A failure shows the exception text; OK reloads the
												// page and sets the flag that suppresses the next
												// error dialog.
												AlertDialog.Builder alertmsg = new AlertDialog.Builder(mApp);
												alertmsg.setTitle(mApp.getString(R.string.bounce_title_error));
												alertmsg.setMessage(e.getMessage());
												alertmsg.setIcon(R.drawable.info);
												alertmsg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {						
														mWebView.reload();
														isNetworkFailReload = true;
													}});

												alertmsg.show();
											}
										}
									}
								}
							});
							// Cancel retries the failed page; the flag keeps the retry's own error
							// from raising a second dialog.
							alertmsg.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {						
									mWebView.reload();
									isNetworkFailReload = true;
								}
							});
						} else {
							// The previous page is local, so the WebView goes back to it and the
							// dialog only informs.
							if (view.canGoBack()) {
								view.goBack();
							}
							alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_work_offline));
							alertmsg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {						
									mWebView.reload();
									isNetworkFailReload = true;
								}});
						}
					} else {
						// Connection, lookup, timeout and unknown errors point to the server and
						// network; I/O errors suggest trying later; file-not-found shows only the
						// description.
						if(errorCode==ERROR_UNKNOWN) {
							alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_check_server_network));
						} else if(errorCode==ERROR_HOST_LOOKUP) {
							alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_check_server_network));
						} else if(errorCode==ERROR_CONNECT) {
							alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_check_server_network));
						} else if(errorCode==ERROR_IO) {
							alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_try_again_later));
						} else if(errorCode==ERROR_TIMEOUT) {
							alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_check_server_network));
						} else if(errorCode==ERROR_FILE_NOT_FOUND) {
							alertmsg.setMessage(description2);
						}
						alertmsg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {						
								mWebView.reload();
								isNetworkFailReload = true;
							}});
					}

					// The dialog is always built but shown only when no error-triggered reload is
					// pending; otherwise the flag is cleared so the next failure shows again.
					AlertDialog dlg = alertmsg.create();
					if (!isNetworkFailReload)
						dlg.show();
					else
						isNetworkFailReload = false;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Use flag to check if URL was redirected at first loading
				if (m_urlRedirected)
					return;
				// A missing host in either URL makes the equality test throw; the exception is
				// only logged and the load continues.
				try {
					URI serverURI = null;
					URI loadingUri = null;
					serverURI = new URI(mEZMaxMobileSvrURL);
					loadingUri = new URI(url);
					String serverHost = serverURI.getHost();
					String urlHost = loadingUri.getHost();
					// A /toLogin address on the configured host only marks the redirect as seen.
					if (serverHost.equalsIgnoreCase(urlHost) && (url.toUpperCase().indexOf("/TOLOGIN")>-1)) {
						m_urlRedirected = true;	
					} else if (!(serverHost.equalsIgnoreCase(urlHost)) && (url.toUpperCase().indexOf("/TOLOGIN")>-1)) {
						// A redirect to /toLogin on another host: store that host as the new server
						String redirectScheme = loadingUri.getScheme();
						// Only http and https redirects change the stored server; any other scheme
						// leaves the settings as they are.
						if(redirectScheme.equalsIgnoreCase("http") || redirectScheme.equalsIgnoreCase("https")) {
							// getPort returns -1 when the URL names no port, and then no port is
							// added.
							int redirectPort = loadingUri.getPort();
							String urlPath = loadingUri.getPath();
							if (urlPath.startsWith("/"))
								urlPath = urlPath.substring(1);
							int start = urlPath.indexOf("/");
							if (start!=-1) {
								urlPath = urlPath.substring(0,start);
							}

							String hostUrl = urlHost;
							if (redirectPort > 0) {
								hostUrl += ":"+Integer.toString(redirectPort);
							}
							hostUrl += "/"+urlPath;

							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(mApp);
							final SharedPreferences.Editor editor = prefs.edit();
							// The new host and scheme are saved, so the next initServerVars builds
							// the same base URL.
							editor.putString("hostUrl", hostUrl);
							if (redirectScheme.equalsIgnoreCase("https")) {
								editor.putBoolean("useSecurePort", true);
								mUseHTTPs = true;
							} else {
								editor.putBoolean("useSecurePort", false);
								mUseHTTPs = false;
							}

							editor.commit();

							if (!mUseHTTPs) {
								mEZMaxMobileSvrURL  = "http://"+hostUrl;
							}
							else {
								mEZMaxMobileSvrURL = "https://"+hostUrl;
							}
							m_urlRedirected = true;							
						}
					}
				} catch (Exception e) {
					Log.d("Test", e.toString());
				}
			}

			// After each load: clears storage after a server change, reports native features to
			// the page, runs queued offline queries, records whether the page was online or
			// offline, updates the sync bars and stores the URL. On the first load after launch it
			// also triggers auto sync.
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					if (isNetworkFailReload) {
						isNetworkFailReload = false;						
					}					
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(mApp);
					final SharedPreferences.Editor editor1 = prefs.edit();
					// Set by checkUrlDiff when the server changed. The script clears both web
					// storages through jQuery's ready callback, and the flag is reset so this
					// happens once.
					if(prefs.getBoolean("IsUrlChanged", false)) {
						view.loadUrl("javascript:$(function(){localStorage.clear(); sessionStorage.clear();});");
						editor1.putBoolean("IsUrlChanged", false);
						editor1.commit();
					}
					// Filled only on Android M and above with both managers present; otherwise the
					// page receives an empty object.
					JSONObject nativeFeatures = new JSONObject();
					boolean nfcAvailable = NfcUtils.checkNfcAvailability(EZMaxWebActivity.this);
					try {
						// Touch ID counts as enabled only with fingerprint hardware, at least one
						// enrolled fingerprint and a secure lock screen.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintManager != null && keyguardManager != null) {
							boolean touchIDEnabled = (fingerprintManager.isHardwareDetected() &&
									fingerprintManager.hasEnrolledFingerprints() &&
									keyguardManager.isKeyguardSecure());
							nativeFeatures.put("touchIDEnabled", touchIDEnabled);
							nativeFeatures.put("type", "ANDROID");
							nativeFeatures.put("nfcEnabled", nfcAvailable);
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
					view.loadUrl("javascript:enableNativeAppFeatures("+nativeFeatures.toString()+")");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						int txCnt = 0;
						// Runs after jQuery is ready, switching on the page's offline features and
						// native login action.
						view.loadUrl("javascript:$(function(){enableNativeAppOfflineFeatures(); changeNativeAppLoginAction();});");
						String strUserToken = prefs.getString("userToken", "");
						final SharedPreferences.Editor editor2 = prefs.edit();
						if (strUserToken != null && strUserToken.length() > 0) {
							EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
							// A positive count of stored transactions makes the page show that a
							// sync is needed.
							txCnt = helper.getUserTxCount(strUserToken);
							if (txCnt > 0) {
								view.loadUrl("javascript:showOfflineSyncNeededStatus('"+  String.valueOf(txCnt) +"')");
							}

							try {
								// The list of checks is left by the JavaScript interface as JSON
								// array text. Each entry with sqlselect and jscallback runs its
								// query against the offline DB and calls the callback with
								// EZJSONRESULT replaced by the result.
								if (EZMaxJavaScriptInterface.mEZCheckJsonArray != null && EZMaxJavaScriptInterface.mEZCheckJsonArray.length() > 0) {
									File tempDir = mApp.getCacheDir();
									JSONArray jsonRoot = new JSONArray(EZMaxJavaScriptInterface.mEZCheckJsonArray);
									for (int idx = 0; idx < jsonRoot.length(); idx++) {
										JSONObject JSONObj = jsonRoot.getJSONObject(idx);
										if(JSONObj != null) {
											String sqlselect = null;
											String jsCallback = null;
											try {
												// Entries without sqlselect, without jscallback,
												// with an empty query, or for a user whose data is
												// not offline-ready are skipped.
												sqlselect = JSONObj.getString("sqlselect");
											} catch (Exception ex) {
												continue;
											}
											try {
												jsCallback = JSONObj.getString("jscallback");
												if (sqlselect == null || sqlselect.length() <= 0 || !helper.isOfflineReady(strUserToken)) {
													continue;
												}
											} catch (Exception ex) {
												continue;
											}
											try {
												if (EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
													String jsonParam = helper.getQryJsonFromOfflineSQLDB(sqlselect);							
													if (jsCallback != null && jsCallback.length() > 0) {
														// Example: callback "show(EZJSONRESULT)" with result
														// [1] runs "javascript:show([1])".
														view.loadUrl("javascript:" + jsCallback.replace("EZJSONRESULT",jsonParam) );
													}
												}
											}	catch (Exception ex) {
											}						
										}
									}
								}
							} catch (Exception ex) {
								// A failed check only skips the remaining checks
							} finally {
								// Cleared in finally, so each list of checks runs only once, even
								// when parsing it fails.
								EZMaxJavaScriptInterface.mEZCheckJsonArray = null;																
								if (url.startsWith("file://")){
									editor2.putString("LASTCONNMODE", "OFFLINE");								
								} else if (url.startsWith("http")){
									editor2.putString("LASTCONNMODE", "ONLINE");									
								}

								boolean autoSyncEnabled = prefs.getBoolean("autoSyncEnabled", false);
								boolean serverSQLiteEnabled = prefs.getBoolean("serverSQLiteEnabled", false);
								boolean serverTxSQLiteEnabled = prefs.getBoolean("txPollingEnabled", false);

								// The status bars are managed here only when auto sync and server
								// SQLite sync are both enabled.
								if (autoSyncEnabled && serverSQLiteEnabled) {

									// On an offline page, ISONLINE becomes false. A running SQLite
									// sync shows its progress bar; otherwise the error bar appears
									// only with polling off and error transactions present.
									if (url.startsWith("file://")) {
										editor2.putBoolean("ISONLINE", false);
										editor2.commit();
										if (mSqliteSync.getSqliteIsRunning()) {
											databaseUpdateTextBar.setVisibility(View.VISIBLE);
											progressLoadingBar.setVisibility(View.VISIBLE);
										}
										else {
											// With polling on, transaction errors are shown by the
											// SQLite receiver instead.
											if (!serverTxSQLiteEnabled && helper.getUserTxErrorCount(strUserToken) > 0){
												syncResultBar.setVisibility(View.VISIBLE);
												syncResultButton.setText(getString(R.string.error_syncing_tx) + "   ");
												syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.warning,0);
											}
											else {
												syncResultBar.setVisibility(View.GONE);
											}
										}
									} else if (url.startsWith("http")) {
										// On an online page, the progress bar is hidden during a
										// sync, and the error bar is hidden when no sync runs.
										editor2.putBoolean("ISONLINE", true);
										editor2.commit();
										if (mSqliteSync.getSqliteIsRunning()) {
											databaseUpdateTextBar.setVisibility(View.GONE);
											progressLoadingBar.setVisibility(View.GONE);
										}
										else {
											syncResultBar.setVisibility(View.GONE);
										}
									}
								}
							}
						}
						// triggerAutoSync compares this URL with the server address to decide
						// whether a sync may start.
						editor2.putString("LASTVISITEDURL", url);
						editor2.commit();
						// The flag is cleared before the call because triggerAutoSync does nothing
						// while it is set. onResume sets it and calls triggerAutoSync without
						// effect, so the real check runs here.
						if (isFirstTimeLaunch) {
							isFirstTimeLaunch = false;
							triggerAutoSync();
						}
					}
				}  catch(Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				if (request.getUrl().toString().startsWith("file://")) {
					try {
						String path = request.getUrl().toString().replace("file://", "");
						// Drops the fragment and query to reach the file. Example:
						// "/c/app.html#/wo" becomes "/c/app.html?/#/wo" and then "/c/app.html".
						path = path.replace(".html#", ".html?/#");
						if(path.contains("?")) {
							path = path.substring(0, path.indexOf("?"));
						}
						InputStream is;
						File mainPage = new File(path);
						is = new FileInputStream(mainPage);
						// The text after the last dot is the extension; a path without a dot
						// yields the whole path, which maps to no MIME type.
						String type = path.substring(path.lastIndexOf(".")+1, path.length());
						type = type.toLowerCase();
						String mime = "";
						if(type != null) {
							MimeTypeMap mime2 = MimeTypeMap.getSingleton();
							mime = mime2.getMimeTypeFromExtension(type);
						}
						// Types MimeTypeMap does not know come from this table, and anything
						// unlisted is served as text/plain.
						if(mime == null) {
							if (path.endsWith(".js")) {
								mime = "text/javascript";
							} else if (path.endsWith(".css")) {
								mime = "text/css";
							} else if (path.endsWith(".json")) {
								mime = "application/json";
							} else if (path.endsWith(".html")) {
								mime = "text/html";
							} else if (path.endsWith(".svg")) {
								mime = "image/svg+xml";
							} else if (path.endsWith(".ttf")) {
								mime = "font/ttf";
							} else if (path.endsWith(".eot")) {
								mime = "application/vnd.ms-fontobject";
							} else if (path.endsWith(".woff")) {
								mime = "font/woff";
							} else if (path.endsWith(".woff2")) {
								mime = "font/woff2";
							} else if (path.endsWith(".ico")) {
								mime = "image/x-icon";
							} else {
								mime = "text/plain";
							}

						}
						WebResourceResponse webresp = null;
						HashMap<String, String> responseHeaders = new HashMap<String, String>();
						responseHeaders.put("Access-Control-Allow-Origin","file://");
						responseHeaders.put("Cross-Origin-Resource-Policy", "cross-origin");
						if(mime.length() > 0) {						
							webresp = new WebResourceResponse(mime, "UTF-8", 200, "OK", responseHeaders, is);
						} else {
							webresp = new WebResourceResponse("text/plain", "UTF-8", 200, "OK", responseHeaders, is);
						}
						return webresp;

					} catch (Exception ex) {
						ex.printStackTrace();
						// A missing file or read error returns null, handing the request back to
						// the WebView.
						return null;
					}
				}
				return null;
			}

			// Dispatches custom-scheme links to native actions, testing prefixes in order with
			// startsWith. eztouchidregister is tested before eztouchid, which is its prefix, and
			// ezphoto also matches ezphotos. Returning true means the link was handled here; false
			// lets the WebView load it.
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				String strUserToken = prefs.getString("userToken", "");
				final SharedPreferences.Editor editor = prefs.edit();
				EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
				String strPageURL = "";
				// On the first navigation after a launch whose last mode was OFFLINE, with offline
				// data ready, the offline start page is loaded instead of the requested one.
				if (isFirstTimeLoad && prefs.getString("LASTCONNMODE", "ONLINE").equalsIgnoreCase("OFFLINE")) {
					isFirstTimeLoad = false;
					strUserToken = prefs.getString("userToken", "");
					boolean initialSynced = prefs.getBoolean("InitialSynced", false);
					File tempDir = mApp.getCacheDir();
					if (initialSynced && helper.isOfflineReady(strUserToken) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
						try {
							strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, null);
						} catch (Exception e) {
							exAlertMsg(getString(R.string.error_title_error), e.getMessage());
							// If the start page cannot be built, an error is shown and false lets
							// the original request load.
							return false;
						}
						view.loadUrl(strPageURL);
						return true;
					}
				}
				else {
					// Any first navigation clears the flag, so the offline redirect is attempted
					// only once.
					isFirstTimeLoad = false;
				}

				// Login runs on the thread-pool executor and reports to emmLoginListener, which
				// loads the final page.
				if (url.startsWith("ezmaxlogin") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {	
					EZMaxLoginTask task = new EZMaxLoginTask(mApp, emmLoginListener);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					return true;
				} else if(url.startsWith("ezphoto")){
					try {
						if(url.startsWith("ezphoto://")) {							
							if(!mUseHTTPs) {
								mEZPhotoUploadURL = url.replace("ezphoto://", "http://");
							} else {
								mEZPhotoUploadURL = url.replace("ezphoto://", "https://");
							}
						}else if(url.startsWith("ezphotos://")) {							
							if(!mUseHTTPs) {
								mEZPhotoUploadURL = url.replace("ezphotos://", "http://");
							} else {
								mEZPhotoUploadURL = url.replace("ezphotos://", "https://");
							}
						}
						// The upload URL is decoded once and then passed to
						// fixEMMServerUrlEncoding before its parameters are read.
						mEZPhotoUploadURL = URLDecoder.decode(mEZPhotoUploadURL, "UTF-8");
						mEZPhotoUploadURL = EZMaxHttpUtil.fixEMMServerUrlEncoding(mEZPhotoUploadURL);
						// Remembered so that after a successful upload onActivityResult can return
						// to this page.
						mWebViewDocLinkURL = mWebView.getUrl();
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(mEZPhotoUploadURL, "UTF-8");
						mWonum = mapParas.get("ownerId");
						if (mWonum == null || mWonum.length() == 0)
							mWonum = "";
						// IsEZImage false marks the multi-file upload path; the ezimage branch
						// sets it true.
						editor.putBoolean("IsEZImage", false);
						editor.commit();
						boolean videoEnabled = prefs.getBoolean("videoEnabled", false);						
						Intent myIntent = new Intent(EZMaxWebActivity.this, AttachFilesActivity.class);
						myIntent.putExtra("uploadUrl", mEZPhotoUploadURL);
						myIntent.putExtra("wonum", mWonum);
						
						// AttachFilesActivity does the upload; on RESULT_OK onActivityResult
						// reloads the page.
						startActivityForResult(myIntent, MULTI_SELECT_ATTACHM_REQUEST_CODE);
						
						return true;
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
						return true;
					}
				} else if(url.startsWith("ezimage")){
					try {
						// ezimage always maps to http or https by mUseHTTPs; unlike ezphoto, the
						// URL is not decoded first.
						if(!mUseHTTPs) {
							mEZPhotoUploadURL = url.replace("ezimage://", "http://");
						} else {
							mEZPhotoUploadURL = url.replace("ezimage://", "https://");
						}
						mEZPhotoUploadURL = EZMaxHttpUtil.fixEMMServerUrlEncoding(mEZPhotoUploadURL);
						mWebViewDocLinkURL = mWebView.getUrl();
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(mEZPhotoUploadURL, "UTF-8");
						mWonum = mapParas.get("ownerId");
						if (mWonum == null || mWonum.length() == 0)
							mWonum = "";
						// IsEZImage true marks the single-image path used by this branch.
						editor.putBoolean("IsEZImage", true);
						editor.commit();
						// Item 0 opens the gallery, with its result handled as SELECT_MEDIA; item
						// 1 captures with the camera, handled as CAPTURE_IMAGE.
						CharSequence[] items = {getString(R.string.attachment_content_choose_from_library), getString(R.string.attachment_content_capture_a_photo)};
						AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
						builder.setTitle(getString(R.string.attachment_title_upload_attachment));
						builder.setIcon(R.drawable.photo);
						builder.setItems(items, new DialogInterface.OnClickListener()  {
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									Intent intent = new Intent();
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
									intent.setAction(Intent.ACTION_PICK);
									startActivityForResult(Intent.createChooser(intent, getString(R.string.attachment_chooser_photo_gallery)), SELECT_MEDIA_ACTIVITY_REQUEST_CODE);
								} else if (which == 1) {
									try {
										String fileName = getString(R.string.attachment_filename_newphoto);
										ContentValues values = new ContentValues();
										values.put(MediaStore.Images.Media.TITLE, fileName);
										values.put(MediaStore.Images.Media.DESCRIPTION,getString(R.string.attachment_description_image_capture_by_camera));
										// A MediaStore row is created first so the camera writes
										// its photo to that Uri.
										mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
										//create new Intent
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
										startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
									} catch (Exception e) {
										// When the MediaStore insert or the camera launch throws,
										// the app's own camera activity is used; it can return its
										// picture Uri as CUSTOMPICURI.
										Intent cameraIntent = new Intent(mApp, EZMaxCustomCameraActivity.class);																
										startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
									}
								}
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();																					
						return true;
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
						return true;
					}
				} else if(url.startsWith("ezscan")){
					try {
						// The scheme becomes http or https, and the result is the callback URL
						// that onActivityResult completes with the scanned text.
						if(url.startsWith("ezscan://")) {
							if(!mUseHTTPs) {
								mEZScanURL = url.replace("ezscan://", "http://");
							} else {
								mEZScanURL = url.replace("ezscan://", "https://");
							}
						}else if(url.startsWith("ezscans://")) {							
							if(!mUseHTTPs) {
								mEZScanURL = url.replace("ezscans://", "http://");
							} else {
								mEZScanURL = url.replace("ezscans://", "https://");
							}
						}
						// Parsing here makes a malformed callback URL fail before the scanner
						// opens.
						mBarcodeScanUri = new URI(mEZScanURL);
						// The scan runs in the ZXing CaptureActivity; its SCAN_RESULT returns
						// under CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE.
						Intent intent = new Intent(mApp, CaptureActivity.class);
						intent.setAction("com.google.zxing.client.android.SCAN");
						startActivityForResult(intent, CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE);
						return true;
					} catch (Exception ex) {
						promptAlertMsg(getString(R.string.error_title_error), ex.getMessage());
						return true;
					}
				} else if(url.startsWith("ezformscan")){
					try {
						// Both prefixes are stripped; what remains is a JavaScript call template
						// in which onActivityResult replaces EZSCANVALUE.
						mEZScanURL = url.replace("ezformscan://?cb=", "");
						mEZScanURL = mEZScanURL.replace("ezformscan://", "");
						Intent intent = new Intent(mApp, CaptureActivity.class);
						intent.setAction("com.google.zxing.client.android.SCAN");
						startActivityForResult(intent, CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE);
						return true;
					} catch (Exception ex) {
						promptAlertMsg(getString(R.string.error_title_error), ex.getMessage());
						return true;
					}
				} else if (url.startsWith("ezofflinesync") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					try {
						// Without internet, no dialog or sync starts; the user only sees the
						// connection message.
						boolean isAvailable = EZMaxHttpUtil.isInternetAvailable();
						if(!isAvailable) {
							promptAlertMsg(getString(R.string.unable_reach_server), getString(R.string.please_check_connection));
							return true;
						}
						File tempDir = mApp.getCacheDir();
						long originalSyncTime = -1;
						// The payload is attached to the base server URL only so its query can be
						// parsed for jsCallBack.
						url = url.replace("ezofflinesync://", "");
						if (url.startsWith("?")) {
							url = mEZMaxMobileSvrURL + url;
						}
						else {
							url = mEZMaxMobileSvrURL + "?" + url;
						}
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						final String strJsCallBack =  mapParas.get("jsCallBack");
						final String syncUserToken = prefs.getString("userToken", "");
						boolean initialSynced = prefs.getBoolean("InitialSynced", false);
						boolean autoSyncEnabled = prefs.getBoolean("autoSyncEnabled", false);
						boolean serverSQLiteEnabled = prefs.getBoolean("serverSQLiteEnabled", false);
						// Time since the last full sync is shown only when initial sync is done,
						// the stored data belongs to this user, and offlineconfig.xml is present;
						// otherwise the sync starts with no dialog.
						if (initialSynced && syncUserToken.equalsIgnoreCase(helper.getOfflineDataOwnerToken()) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							originalSyncTime = prefs.getLong("LastFullSyncTime",-1);
						}
						String info = "";
						// modifyLastFullSyncTime turns the elapsed time into text such as "1 week
						// 2 days ago"; it gives "" when no time has passed.
						if (originalSyncTime != -1)
							info = modifyLastFullSyncTime(originalSyncTime);
						final AlertDialog.Builder OSyncPopUp = new AlertDialog.Builder(EZMaxWebActivity.this);
						OSyncPopUp.setTitle(getString(R.string.bounce_continue));
						OSyncPopUp.setMessage(info);
						OSyncPopUp.setIcon(R.drawable.info);
						
						final AlertDialog.Builder OSyncPopUp1 = new AlertDialog.Builder(EZMaxWebActivity.this);
						OSyncPopUp1.setTitle(getString(R.string.bounce_continue));
						OSyncPopUp1.setMessage(info);
						OSyncPopUp1.setIcon(R.drawable.info);
						
						// Before any sync starts, a running background or SQLite sync is asked to
						// stop, and the click waits in waitMainThread until that sync calls
						// notifyMainThread.
						OSyncPopUp.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (EZMaxBackgroundSync.getBackgroundIsRunning()) {
									EZMaxBackgroundSync.setNeedKilled(true);
									waitMainThread();
									Log.d("Background Sync", "Start Normal Sync");
								}

								if (mSqliteSync != null && mSqliteSync.getSqliteIsRunning()) {
									mSyncUtil.setNeedKilled(true);
									waitMainThread();
								}

								// Server SQLite mode runs a full sync from this dialog; regular
								// mode starts the plain sync activity.
								if (!serverSQLiteEnabled) {
									startRegularSync(syncUserToken, strJsCallBack);
								}
								else {
									// The full-sync flag is read through isFullSyncFlag once the
									// SQLite sync runs.
									setIsFullSyncFlag(true);
									startSqliteSync(syncUserToken, strJsCallBack);
								}

							}});
						OSyncPopUp.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								;
							}});
						
						// Quick sync leaves the full-sync flag as it is; the full-sync button
						// below sets it before stopping other syncs.
						OSyncPopUp1.setPositiveButton(getString(R.string.button_quick_sync), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 	
								if (EZMaxBackgroundSync.getBackgroundIsRunning()) {
									EZMaxBackgroundSync.setNeedKilled(true);
									waitMainThread();
									Log.d("Background Sync", "Start Quick Sync");
								}
								
								if (mSqliteSync.getSqliteIsRunning()) {
									mSyncUtil.setNeedKilled(true);
									waitMainThread();
								}
								if (!serverSQLiteEnabled) {
									startRegularSync(syncUserToken, strJsCallBack);
								}
								else {
									startSqliteSync(syncUserToken, strJsCallBack);
								}
							}
						});
						
						// In regular mode the quick and full buttons both start the same sync
						// activity; they differ only by the flag.
						OSyncPopUp1.setNeutralButton(getString(R.string.button_full_sync), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setIsFullSyncFlag(true);
								if (EZMaxBackgroundSync.getBackgroundIsRunning()) {
									EZMaxBackgroundSync.setNeedKilled(true);
									waitMainThread();
									Log.d("Background Sync", "Start Full Sync");
								}
								
								if (mSqliteSync.getSqliteIsRunning()) {
									mSyncUtil.setNeedKilled(true);
									waitMainThread();
									Log.d("Sqlite Sync", "Start Full Sync");
								}
								
								if (!serverSQLiteEnabled) {								
									startRegularSync(syncUserToken, strJsCallBack);
								}
								else {
									startSqliteSync(syncUserToken, strJsCallBack);
								}
							}});
						OSyncPopUp1.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								;
							}});
						
						// With an earlier full sync: auto sync off, or auto sync on in SQLite
						// mode, gives the quick/full dialog when entity or selection deltas exist
						// and yes/no otherwise. Auto sync on in regular mode always gives the
						// quick/full dialog.
						if (originalSyncTime != -1) {
							if (!autoSyncEnabled) {
								if (EZMaxXMLUtil.getHasEntityDelta() || EZMaxXMLUtil.getHasSelectionDelta()) {
									OSyncPopUp1.show();
								}
								else {
									OSyncPopUp.show();
								}
							}
							else {
								if (!serverSQLiteEnabled) {
									OSyncPopUp1.show();
								}
								else {
									if (EZMaxXMLUtil.getHasEntityDelta() || EZMaxXMLUtil.getHasSelectionDelta()) {
										OSyncPopUp1.show();
									}
									else {
										OSyncPopUp.show();
									}
								}								
							}
						}
						else {
							// No earlier full sync means the sync starts directly, without asking.
							if (!serverSQLiteEnabled) {
								startRegularSync(syncUserToken, strJsCallBack);
							}
							else {
								startSqliteSync(syncUserToken, strJsCallBack);
							}
						}

						return true;
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_sync_error), e.getMessage());
						return true;
					}
				} else if(url.startsWith("ezonline") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					try {
						url = url.replace("ezonline://", "");
						if(url.startsWith("?")) {
							throw new RuntimeException(getString(R.string.runtime_incorrect_url_format));
						}

						if (url.startsWith("/")) {
							url = mEZMaxMobileSvrURL + url;
						} else {								
							url = mEZMaxMobileSvrURL + "/" + url;
						}						
						mWebView.loadUrl(url);
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
					}
					return true;
				} else if(url.startsWith("ezofflinepageview") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// All offline-data branches are refused while a background update runs or the
					// sync helper asks the UI to freeze; the user is asked to wait.
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							url = url.replace("ezofflinepageview://", "");
							if(url.startsWith("?")) {
								throw new RuntimeException(getString(R.string.runtime_incorrect_url_format));
							}
							File tempDir = mApp.getCacheDir();
							// The named file must exist in the cache directory before it is
							// loaded.
							if(!EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), url)) {
								throw new RuntimeException(String.format(getString(R.string.runtime_file_doesnot_exist), url));
							}
							if (url.startsWith("/")) {
								url = mOfflineCacheDirURL + url;
							} else {								
								url = mOfflineCacheDirURL + "/" + url;
							}						
							mWebView.loadUrl(url);
						} catch (Exception e) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if(url.startsWith("ezdefault") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// Loads the offline start page, filled with the jsonParam query when given,
					// and remembers this ezdefault URL.
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) { 
						try {
							String jsonParam = null;
							strUserToken = prefs.getString("userToken", "");
							boolean initialSynced = prefs.getBoolean("InitialSynced", false);
							File tempDir = mApp.getCacheDir();
							// Offline data must be ready: initial sync done, DB ready for the user
							// and offlineconfig.xml present.
							if(!initialSynced || !helper.isOfflineReady(strUserToken) || !EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
								throw new RuntimeException(getString(R.string.runtime_offline_not_ready));
							}
							String paramUrl = url.replace("ezdefault://", "");
							if (paramUrl.startsWith("?")) {
								paramUrl = mOfflineCacheDirURL + paramUrl;
							}
							else {
								paramUrl = mOfflineCacheDirURL + "?" + paramUrl;
							}
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(paramUrl, "UTF-8");
							// The stored URL is what loadOfflineDefaultPage falls back to later
							// when it is called without jsonParam.
							helper.storeOfflineDefaultUrl(url);
							// jsonParam that is present but empty is rejected; when absent, the
							// stored default or the user's login data fills the page.
							if(mapParas.containsKey("jsonParam")) {
								jsonParam =  mapParas.get("jsonParam");
								if(jsonParam == null || jsonParam.length() == 0) {
									throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
								}
								strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, jsonParam);
								// The last bounce route recorded by the JavaScript interface is
								// appended so the page opens at that route.
								if (EZMaxJavaScriptInterface.mEZBounceRoute.length() > 0) {
									strPageURL = strPageURL + EZMaxJavaScriptInterface.mEZBounceRoute;
								}
								view.loadUrl(strPageURL);
							}
							else {
								strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, null);
								if (EZMaxJavaScriptInterface.mEZBounceRoute.length() > 0) {
									strPageURL = strPageURL + EZMaxJavaScriptInterface.mEZBounceRoute;
								}
								view.loadUrl(strPageURL);
							}
						} catch (Exception e) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if(url.startsWith("ezxformselect") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// Builds an offline page from an offline DB query and a stylesheet or HTML
					// template and loads it from the cache.
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							mActivity.setTitle(getString(R.string.ezform_title_loading));
							mActivity.setProgress(1);

							File tempDir = mApp.getCacheDir();
							strUserToken = prefs.getString("userToken", "");
							boolean initialSynced = prefs.getBoolean("InitialSynced", false);
							// Same readiness test as ezdefault, with the "sync not ready" message.
							if(!initialSynced || !helper.isOfflineReady(strUserToken) || !EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
								throw new RuntimeException(getString(R.string.runtime_sync_not_ready));
							}
							url = url.replace("ezxformselect://", "");
							if (url.startsWith("?")) {
								url = mOfflineCacheDirURL + url;
							}
							else {
								url = mOfflineCacheDirURL + "?" + url;
							}
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
							String jsonParam =  mapParas.get("jsonParam");
							String xslxform =  mapParas.get("xslxform");
							String backOnlineUrl = mapParas.get("backOnlineUrl");
							if(jsonParam == null || jsonParam.length() == 0) {
								throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
							}

							if(xslxform == null || xslxform.length() == 0) {
								throw new RuntimeException(getString(R.string.runtime_no_transformation_file_provided));
							}

							String szfullpath = tempDir.toString();
							String szurl = null;
							Document XMLDoc = null;
							// An .XSL name, in any case, transforms the query result; any other
							// name must be an HTML file already in the cache.
							if (xslxform.toUpperCase().endsWith(".XSL")) {
								String szJSONDb = jsonParam;
								XMLDoc = helper.getQryXmlDocFromOfflineSQLDB(szJSONDb);
								if (backOnlineUrl != null && backOnlineUrl.length() > 0) {
									backOnlineUrl = URLDecoder.decode(backOnlineUrl, "UTF-8");
									if (backOnlineUrl.indexOf("token") == -1) {
										backOnlineUrl += "&token="+strUserToken;
									}
									Element elem = XMLDoc.createElement("BACKONLINEURL");
									elem.appendChild(XMLDoc.createTextNode(backOnlineUrl));
									XMLDoc.getDocumentElement().appendChild(elem);
								}
								xslxform = EZMaxXMLUtil.getXSLXformedHtm(szfullpath, xslxform,  XMLDoc);
							} else {
								szurl = xslxform;
								String szfilepath = szfullpath;
								if (szurl.startsWith("/"))
									szfilepath += szurl;
								else
									szfilepath += "/" + szurl;

								File f = new File(szfilepath);
								if (f.exists()) {
									// A false result here shows that offline data is being
									// updated; OK opens the start page, and the branch returns
									// without loading the template.
									if(!helper.processUserHtmlFromOfflineSQLDB(jsonParam,szfullpath, xslxform, null)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(EZMaxWebActivity.this);
										builder.setTitle(getString(R.string.title_offline_data_updated));
										builder.setMessage(getString(R.string.data_update_in_background));
										builder.setCancelable(false);
										builder.setIcon(R.drawable.info);
										builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
													SharedPreferences prefs = PreferenceManager
															.getDefaultSharedPreferences(mApp);
													final String strUserToken = prefs.getString("userToken", "");
													EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
													File tempDir = mApp.getCacheDir();
													String strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, null);
													mWebView.loadUrl(strPageURL);
												} catch (Exception e) {
													exAlertMsg(getString(R.string.error_title_error), e.getMessage());
												}
											}});
										builder.show();
										// Returns at once so the dialog decides what loads next.
										return true;
									}
								}
								else {
									String[] natives = xslxform.split("/");
									String err = getString(R.string.offline_file_not_exist) + (natives.length > 1 ? natives[natives.length - 2] + "/" : "") + natives[natives.length - 1];
									throw new RuntimeException(err);					
								}																
							}
							if (xslxform.startsWith("/")) {			
								xslxform = "file://" + szfullpath + xslxform;
							} else {								
								xslxform = "file://" + szfullpath + "/" + xslxform;
							}

							mWebView.loadUrl(xslxform);

						} catch (Exception e) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if(url.startsWith("ezxformupdate") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// Writes a record through the offline DB helper, then either re-renders a page
					// or hands the result to a callback.
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							mActivity.setTitle(getString(R.string.ezform_title_loading));
							mActivity.setProgress(1);

							File tempDir = mApp.getCacheDir();
							strUserToken = prefs.getString("userToken", "");
							// Unlike ezxformselect, only DB readiness and the config file are
							// checked, not InitialSynced.
							if(!helper.isOfflineReady(strUserToken)  || !EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
								throw new RuntimeException(getString(R.string.runtime_sync_not_ready));
							}
							url = url.replace("ezxformupdate://", "");
							if (url.startsWith("?")) {
								url = mOfflineCacheDirURL + url;
							}
							else {
								url = mOfflineCacheDirURL + "?" + url;
							}
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
							String jsonParam =  mapParas.get("jsonParam");
							String jsCallBack = mapParas.get("jsCallBack");
							String jsonReloadParam = mapParas.get("jsonReloadParam");
							String xslxform =  mapParas.get("xslxform");

							if(jsonParam == null || jsonParam.length() == 0) {
								throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
							}					

							// A null or empty return means nothing was written, and neither a
							// reload nor a callback follows.
							String insertReturn = helper.updateOfflineSQLDB(jsonParam, false, null, null, "ezxformupdate");
							if (insertReturn != null && insertReturn.length() > 0) {
								// With both a reload query and a page template, the page is
								// rebuilt from fresh data; otherwise jsCallBack receives the
								// update result.
								if (jsonReloadParam != null && jsonReloadParam.length() > 0 && xslxform != null && xslxform.length() > 0) {
									String szfullpath = tempDir.toString();
									String szurl = null;
									Document XMLDoc = null;
									// Same .XSL-or-HTML choice as ezxformselect, using
									// jsonReloadParam as the query.
									if (xslxform.toUpperCase().endsWith(".XSL")) {
										XMLDoc = helper.getQryXmlDocFromOfflineSQLDB(jsonReloadParam);
										xslxform = EZMaxXMLUtil.getXSLXformedHtm(szfullpath, xslxform,  XMLDoc);
									} else {
										szurl = xslxform;
										String szfilepath = szfullpath;
										if (szurl.startsWith("/"))
											szfilepath += szurl;
										else
											szfilepath += "/" + szurl;

										File f = new File(szfilepath);
										if (f.exists()) {
											if (!helper.processUserHtmlFromOfflineSQLDB(jsonReloadParam,szfullpath, xslxform, null)) {
												throw new RuntimeException(getString(R.string.runtime_error_processing_offline_html));
											}
										}
										else {
											String[] natives = xslxform.split("/");
											String err = getString(R.string.offline_file_not_exist) + (natives.length > 1 ? natives[natives.length - 2] + "/" : "") + natives[natives.length - 1];
											throw new RuntimeException(err);					
										}																
									}
									if (xslxform.startsWith("/")) {			
										xslxform = "file://" + szfullpath + xslxform;
									} else {								
										xslxform = "file://" + szfullpath + "/" + xslxform;
									}

									mWebView.loadUrl(xslxform);
								}
								else if(jsCallBack != null && jsCallBack.length() > 0 ){
									// EZJSONRESULT in the callback is replaced by the helper's
									// return text.
									mWebView.loadUrl("javascript:" + jsCallBack.replace("EZJSONRESULT",insertReturn) );
								}
							}
						} catch (Exception e) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if(url.startsWith("ezdbinsert") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// Inserts through the offline DB helper and passes its return text to
					// jsCallBack when both are non-empty.
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) { 
						try {
							mActivity.setTitle(getString(R.string.ezform_title_loading));
							mActivity.setProgress(1);

							File tempDir = mApp.getCacheDir();
							strUserToken = prefs.getString("userToken", "");

							if(!helper.isOfflineReady(strUserToken)  || !EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
								throw new RuntimeException(getString(R.string.runtime_sync_not_ready));
							}
							url = url.replace("ezdbinsert://", "");
							if (url.startsWith("?")) {
								url = mOfflineCacheDirURL + url;
							}
							else {
								url = mOfflineCacheDirURL + "?" + url;
							}
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
							String jsonParam =  mapParas.get("jsonParam");
							String jsCallBack = mapParas.get("jsCallBack");
							if(jsonParam == null || jsonParam.length() == 0) {
								throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
							}

							// The false and null arguments and the "ezdbinsert" tag go to the
							// helper unchanged.
							String insertReturn = helper.insertOfflineSQLDB(jsonParam, false, null, null, "ezdbinsert");
							if (insertReturn != null && insertReturn.length() > 0) {
								if(jsCallBack != null && jsCallBack.length() > 0 ){
									mWebView.loadUrl("javascript:" + jsCallBack.replace("EZJSONRESULT", insertReturn) );
								}
							}

						} catch (Exception e) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if(url.startsWith("ezdbaction") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// Runs the listed actions through execActionsOfflineSQLDB and returns the
					// result to jsCallBack.
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							mActivity.setTitle(getString(R.string.ezform_title_loading));
							mActivity.setProgress(1);

							File tempDir = mApp.getCacheDir();
							strUserToken = prefs.getString("userToken", "");

							if(!helper.isOfflineReady(strUserToken)  || !EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
								throw new RuntimeException(getString(R.string.runtime_sync_not_ready));
							}

							url = url.replace("ezdbaction://", "");
							if (url.startsWith("?")) {
								url = mOfflineCacheDirURL + url;
							}
							else {
								url = mOfflineCacheDirURL + "?" + url;
							}
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
							String jsonParam =  mapParas.get("jsonParam");
							String jsCallBack = mapParas.get("jsCallBack");

							if(jsonParam == null || jsonParam.length() == 0) {
								throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
							}
							Log.d("JsonParam",jsonParam);

							// The "ezdbaction" tag goes to the helper with the actions text.
							String insertReturn = helper.execActionsOfflineSQLDB(jsonParam, "ezdbaction");
							if (insertReturn != null & insertReturn.length() > 0) {
								if(jsCallBack != null && jsCallBack.length() > 0 ){
									mWebView.loadUrl("javascript:" + jsCallBack.replace("EZJSONRESULT", insertReturn) );
								}
							}

						} catch (Exception e) {
							promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if(url.startsWith("ezofflinephoto") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
					// Opens the multi-attachment screen in offline mode; its results come back
					// through handleResultFromOfflineMultiSave.
					try {
						strUserToken = prefs.getString("userToken", "");

						boolean videoEnabled = prefs.getBoolean("videoEnabled", false);
						File tempDir = mApp.getCacheDir();
						// Requires the same offline readiness as the other offline-write branches.
						if(!helper.isOfflineReady(strUserToken)  || !EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							throw new RuntimeException(getString(R.string.runtime_sync_not_ready));
						}
						mEZPhotoUploadURL = url.replace("ezofflinephoto://", "");
						if (mEZPhotoUploadURL.startsWith("?")) {
							mEZPhotoUploadURL = mOfflineCacheDirURL + mEZPhotoUploadURL;
						}
						else {
							mEZPhotoUploadURL = mOfflineCacheDirURL + "?" + mEZPhotoUploadURL;
						}

						Intent myIntent = new Intent(EZMaxWebActivity.this, AttachFilesActivity.class);
						myIntent.putExtra("uploadUrl", mEZPhotoUploadURL);
						// isoffline tells the attachment screen to save locally instead of
						// uploading.
						myIntent.putExtra("isoffline", true);
						startActivityForResult(myIntent, OFFLINE_SAVE_MULTIATTACH_REQUEST_CODE);

						return true;
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
						return true;
					}
				} else if(url.startsWith("ezdoclink") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){

					try {
						// Only the id parameter is read; the server base serves just to form a
						// parseable URL.
						url = url.replace("ezdoclink://", "");
						if (url.startsWith("?")) {
							url = mEZMaxMobileSvrURL + url;
						}
						else {
							url = mEZMaxMobileSvrURL + "?" + url;
						}
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						String docID =  mapParas.get("id");
						strUserToken = prefs.getString("userToken", "");
						String attachURL = null;
						String mime = null;
						String type = "";
						if(docID != null && docID.length() > 0) {
							// The helper returns the local path of the stored attachment, and its
							// extension decides the viewer.
							attachURL = helper.getOfflineDocUrl(docID);
							// Text after the last dot, lower-cased; example: "/x/doc.PDF" gives
							// "pdf".
							type = attachURL.substring(attachURL.lastIndexOf(".")+1, attachURL.length());
							type = type.toLowerCase();

							if(type != null) {
								MimeTypeMap mime2 = MimeTypeMap.getSingleton();
								mime = mime2.getMimeTypeFromExtension(type);
								if(mime == null)
									mime = "*/*";
								Log.d("Type",mime);
							}
						}
						// Single quotes in the id are doubled to stay inside the quoted SQL
						// literal; example: a'b gives _id = 'a''b'.
						helper.markAttachmentAccessed(1,"_id = '"+(docID != null ? docID.replace("'", "''") : docID)+"'");
						// Videos and images open the app's offline viewers by document id; any
						// other type is copied out and opened in an external app.
						if(mime.contains("video")) {
							Intent docIntent = new Intent(mApp, EZMaxOfflineVideoViewActivity.class);
							Bundle mtbundle = new Bundle();
							mtbundle.putString("userToken", strUserToken);
							mtbundle.putString("docLinkId", docID);
							docIntent.putExtras(mtbundle);
							startActivity(docIntent);

						} else if(mime.contains("image")) {
							Intent docIntent = new Intent(mApp, EZMaxOfflinePhotoViewActivity.class);
							Bundle mtbundle = new Bundle();
							mtbundle.putString("userToken", strUserToken);
							mtbundle.putString("docLinkId", docID);
							docIntent.putExtras(mtbundle);
							startActivity(docIntent);
						} else {
							// Other apps cannot read the cache directory, so the file is copied to
							// a folder on external storage first.
							final File storageDir = new File(Environment.getExternalStorageDirectory() +"/EMM Folders/EMM Download/");
							if (!storageDir.exists()) {
								storageDir.mkdirs();
							}
							// Always named display.<ext>, so each new document replaces the
							// previous copy.
							File destFile = new File(storageDir, "display."+type);
							String dest = destFile.getPath();
							// displayOfflineFile records this path, and the copy is marked for
							// deletion when the viewer returns.
							Boolean result = EZMaxMediaUtil.bCopyFile(attachURL, dest);
							displayOfflineFile(dest, mime);
						}

					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
					}
					return true;
				} else if (url.startsWith("ezdocrequest") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Refused while an offline update runs or the UI is frozen, and also while a
					// SQLite sync runs.
					if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						if (mSqliteSync.getSqliteIsRunning()) {						
							promptAlertMsg(getString(R.string.please_wait), getString(R.string.please_wait_until_background_sync_finish));
						}
						else {
							String strJsCallBack = null;
							// The scheme becomes http only so the query can be parsed.
							url = url.replace("ezdocrequest://","http://");
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
							strJsCallBack = mapParas.get("jsCallBack");
							try{
								String jsonParam =  mapParas.get("jsonParam");
								JSONObject jsonObj = new JSONObject(jsonParam);
								JSONArray jsonRoot = jsonObj.getJSONArray("requests");
								// Each call gets the id returned by the previous one, starting
								// from 0, so the requests are numbered in sequence.
								int itemid = 0;
								for (int idx = 0; idx < jsonRoot.length(); idx++) {
									ContentValues DRValue = new ContentValues();
									JSONObject J_topObject = jsonRoot.getJSONObject(idx);
									itemid = helper.updateEMMDocRequest(J_topObject, itemid,mSqliteSync.getSqliteIsRunning());
								}
								// The callback receives the request JSON serialized after the
								// loop.
								String docReturnStr = jsonObj.toString();
								if ((docReturnStr != null & docReturnStr.length() > 0) && (strJsCallBack != null && strJsCallBack.length() > 0 )){
									mWebView.loadUrl("javascript:" + strJsCallBack.replace("EZJSONRESULT",docReturnStr) );
								}
							} catch (Exception JSE) {
								Log.d("EZDocRequest Exception",JSE.toString());
							}
						}
					}
					else {
						promptAlertMsg(getString(R.string.please_wait), getString(R.string.updating_offline_record_please_wait));
					}
					return true;
				} else if (url.startsWith("ezgps") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Returns the last known location with no new fix. Providers are tried from
					// last to first, and the first non-null location wins.
					try {
						String strJsCallBack = null;
						url = url.replace("ezgps://","http://");
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						strJsCallBack = mapParas.get("jsCallBack");
						LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						// false includes disabled providers as well.
						List<String> providers = locationManager.getProviders(false);
						Location location = null;
						try{
							// A SecurityException, such as when location permission is missing, is
							// ignored and leaves location null.
							for(int idx = providers.size()-1; idx >= 0;idx-- ) {
								location = locationManager.getLastKnownLocation(providers.get(idx));
								if(location != null)
									break;
							}
						} catch(SecurityException e) {
						}
						JSONObject gpsJsonObj = new JSONObject();
						// ISUPDATING is always false, since only the last known location is
						// reported.
						gpsJsonObj.put("ISUPDATING", false);
						if(location != null) {
							// getAccuracy is horizontal only, so the same value fills both
							// HACCURACY and VACCURACY.
							gpsJsonObj.put("HACCURACY", location.getAccuracy());
							gpsJsonObj.put("VACCURACY", location.getAccuracy());
							gpsJsonObj.put("LONGITUDE", location.getLongitude());
							gpsJsonObj.put("LATITUDE", location.getLatitude());
							gpsJsonObj.put("PROVIDER", location.getProvider());
						} else {
							// The error key tells the page whether both GPS and network location
							// are off or a provider is on but has no fix.
							if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
									!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
								JSONObject errJsonObj = new JSONObject();
								errJsonObj.put("KEY", "EMMNA1000I");
								errJsonObj.put("MSG", getString(R.string.map_device_location_service_off));
								gpsJsonObj.put("ERROR", errJsonObj.toString());
							} else {
								JSONObject errJsonObj = new JSONObject();
								errJsonObj.put("KEY", "EMMNA1001I");
								errJsonObj.put("MSG", getString(R.string.map_unable_find_location));
								gpsJsonObj.put("ERROR", errJsonObj.toString());
							}

						}
						// The callback receives the JSON with EZJSONRESULT replaced; without a
						// callback nothing is sent.
						if ((strJsCallBack != null && strJsCallBack.length() > 0 )){
							mWebView.loadUrl("javascript:" + strJsCallBack.replace("EZJSONRESULT",gpsJsonObj.toString()) );
						}
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	

					}
					return true;
				}else if (url.startsWith("ezmap") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Running syncs are stopped first, and this thread waits for each to confirm
					// through notifyMainThread before the map action runs.
					if (EZMaxBackgroundSync.getBackgroundIsRunning()) {
						EZMaxBackgroundSync.setNeedKilled(true);
						waitMainThread();
						Log.d("Background Sync", "Start Normal Sync");
					}
					
					if (mSqliteSync != null && mSqliteSync.getSqliteIsRunning()) {
						mSyncUtil.setNeedKilled(true);
						waitMainThread();
					}
					
					String strJsEvent = null;
					String strJsAction = null;
					// The action parameter is run as JavaScript wrapped in an immediately invoked
					// function.
					url = url.replace("ezmap://","http://");
					Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
					strJsEvent = mapParas.get("event").toString();
					strJsAction = mapParas.get("action").toString();
					mWebView.loadUrl("javascript:(function(){" + strJsAction + "; return false;})();");
					return true;
				} else if (url.startsWith("ezprint") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					try {
						// getDefaultAdapter returns null on devices without Bluetooth.
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (mBluetoothAdapter == null) {
							promptAlertMsg(getString(R.string.bluetooth_error), getString(R.string.bluetooth_not_supported));
						}
						else {
							// The user is told to turn on Bluetooth when it is off; nothing is
							// switched on here.
							if (mBluetoothAdapter.isEnabled()) {
								Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
								if (pairedDevices.size() > 0) {
									// The printer is the first device the bonded set yields; with
									// several paired devices, which one is used depends on set
									// order.
									BluetoothDevice device = pairedDevices.iterator().next();
									String printMacAddress = device.getAddress();
									try {
										// The insecure connection targets the device's MAC
										// address; printBarcode opens it, and it is closed here
										// after printing.
										Connection printerConnection = new BluetoothConnectionInsecure(printMacAddress);
										printBarcode(url,printerConnection);
										printerConnection.close();
									} catch (ConnectionException ce) {
										promptAlertMsg(getString(R.string.connection_error), ce.getMessage());
									} catch (Exception e) {
										promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
									}
								}
								else {
									promptAlertMsg(getString(R.string.connection_error),
											getString(R.string.please_connect_bluetooth_printer));
								}
							}
							else {
								promptAlertMsg(getString(R.string.bluetooth_error),
										getString(R.string.bluetooth_not_enabled_go_setting));
							}
						}
					} catch (Exception e) {
						Log.d("Exception",e.toString());
					}
					return true;
				}  else if (url.startsWith("ezsettings") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Result code 3 from this screen restarts the app through the splash activity
					// in onActivityResult.
					Intent prefIntent = new Intent(getApplicationContext(), EZMaxAppPrefActivity.class);
					startActivityForResult(prefIntent, SET_PREF_ACTIVITY_REQUEST_CODE);
					return true;
				} else if (url.startsWith("eztouchidregister") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Stores whether touch ID is on and, when on, saves the username and the
					// password encrypted with an AES key from the Android key store, along with
					// the IV.
					try {
						url = url.replace("eztouchidregister://","http://");
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						boolean enableTouchID = Boolean.parseBoolean(mapParas.get("enableTouchID"));
						// Mode 0 is MODE_PRIVATE; this is the same "credentials" file the decrypt
						// paths open.
						SharedPreferences credPrefs = getSharedPreferences("credentials",0);
						final SharedPreferences.Editor credEditor = credPrefs.edit();
						credEditor.putBoolean("ENABLETOUCHID",enableTouchID);
						credEditor.apply();
						if(enableTouchID) {
							String jsonParam =  mapParas.get("jsonParam");
							JSONObject jsonObject = new JSONObject(jsonParam);

							// Missing user fields become "", so an empty password is encrypted
							// rather than rejected.
							String userName = jsonObject.getJSONObject("user").optString("username", "");
							String password = jsonObject.getJSONObject("user").optString("password", "");
							// A fresh key is generated under alias "key" at every registration,
							// and the password is encrypted with it.
							SecretKey key = createKey();
							Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
							cipher.init(Cipher.ENCRYPT_MODE, key);
							// Encrypt-mode init chooses a random IV; decryption needs it, so it is
							// stored beside the ciphertext.
							byte[] iv = cipher.getIV();
							byte[] encrypted = cipher.doFinal(password.getBytes("UTF-8"));
							// Base64 keeps the binary ciphertext and IV storable as preference
							// strings.
							String encodedPassword = Base64.encodeToString(encrypted,Base64.DEFAULT);
							credEditor.putString("username",userName);
							credEditor.putString("password", encodedPassword);
							credEditor.putString("encryptionIv",Base64.encodeToString(iv,Base64.DEFAULT));
							credEditor.apply();
						}
					} catch(JSONException | InvalidKeyException | UnsupportedEncodingException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith("eztouchid") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Saves the page's callback, shows the fingerprint dialog, prepares a decrypt
					// cipher from the stored IV and starts authentication; onAuthenticated runs
					// the callback on success.
					try {
						String strJsCallBack = null;
						url = url.replace("eztouchid://","http://");
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						// The parameter is read as jsCallback, with a lower-case b, unlike the
						// other branches.
						strJsCallBack = mapParas.get("jsCallback");
						SharedPreferences credPrefs = getSharedPreferences("credentials",0);
						final SharedPreferences.Editor credEditor = credPrefs.edit();
						// Saved in preferences because onAuthenticated runs later and reads it
						// there.
						credEditor.putString("TOUCHIDCALLBACK",strJsCallBack);
						credEditor.apply();
						// With touch ID off, only the callback is saved and no dialog appears.
						boolean enableTouchID = credPrefs.getBoolean("ENABLETOUCHID",false);
						if(enableTouchID) {

							LayoutInflater inflater = getLayoutInflater();
							View dialogLayout = inflater.inflate(R.layout.custom_finger_print_auth_dialog, null);
							Button cancelButton = (Button)dialogLayout.findViewById(R.id.fingerprint_cancel);
							AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
							builder.setTitle(getString(R.string.finger_print_ezmaxmobile));
							builder.setView(dialogLayout);
							builder.setCancelable(false);
							// builder.show() returns the dialog, kept so onAuthenticated and the
							// cancel button can dismiss it.
							mFingerprintDialog = builder.show();
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Cancel stops the fingerprint listener before closing the
									// dialog.
									fingerprintHelper.stopAuth();
									mFingerprintDialog.dismiss();
								}
							});

							String username = credPrefs.getString("username",null);
							String password = credPrefs.getString("password",null);
							String encryptionIv = credPrefs.getString("encryptionIv", null);
							// Missing stored values make Base64.decode throw, and the catch below
							// only prints it.
							byte[] ivBytes = Base64.decode(encryptionIv, Base64.DEFAULT);
							byte[] passwordBytes = Base64.decode(password, Base64.DEFAULT);
							KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
							keyStore.load(null);
							// The key saved by eztouchidregister under alias "key".
							SecretKey key = (SecretKey) keyStore.getKey("key", null);
							Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
							// Decrypt mode needs the same IV used when encrypting.
							cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
							byte[] plainText = cipher.doFinal(passwordBytes);
							String decryptedText = new String(plainText, "UTF-8");
							// The cipher goes to the fingerprint framework through a CryptoObject.
							cryptoObject = new FingerprintManager.CryptoObject(cipher);
							fingerprintHelper = new FingerprintHandler(mApp, mCallback);
							// FingerprintHandler reports back through this activity's
							// onAuthenticated and onError.
							fingerprintHelper.startAuth(fingerprintManager, cryptoObject);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					return true;
				}else if (url.startsWith("tel")  || url.startsWith("sms") || url.startsWith("mailto")) {
					// tel, sms and mailto links go to whatever app handles ACTION_VIEW for them.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// With no such app, a short toast replaces the exception.
						Toast.makeText(mApp, getString(R.string.error_no_associate_app), Toast.LENGTH_SHORT).show();
					}
					return true;
				} else if(url.startsWith("ez") || url.startsWith("EZ")){
					// Any other ez or EZ prefix is unsupported; it is reported and not loaded.
					promptAlertMsg(getString(R.string.error_title_unsupported), getString(R.string.msg_not_supported));	
					return true;					
				}
				// Plain http(s) and other links load inside the WebView.
				return false;
			}

			// Runs downloadIntermediateCert on a pool thread, keeping the network fetch off the UI
			// thread.
			class DownloadIntermediateCertificate extends AsyncTask<String, Void, String> {
				ProgressDialog downloadProgress = new ProgressDialog(EZMaxWebActivity.this);

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String... urls) {
					// Only the first URL is used; the task returns nothing.
					String url = urls[0];
					downloadIntermediateCert(url);
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
				}
			}
		});

		// Chooses the first page in this order: notification URL, widget URL, widget sync then
		// server root, a deep link from the intent data, and the server root.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			String strNotification =  extras.getString("notificationurl");
			String strWidget =  extras.getString("WIDGETURL");
			boolean WidgetSync = extras.getBoolean("SYNCWITHSERVER", false);

			// Relative paths are joined with exactly one slash; example: "wo/1" gives base +
			// "/wo/1".
			if(strNotification != null && strNotification.length()>0){
				if(strNotification.startsWith("/")) {
					mWebView.loadUrl(mEZMaxMobileSvrURL+strNotification);
				}else{
					mWebView.loadUrl(mEZMaxMobileSvrURL+"/"+strNotification);
				}
			}else if(strWidget != null && strWidget.length()>0){
				// Widget links are joined the same way as notification links.
				if(strWidget.startsWith("/")) {
					mWebView.loadUrl(mEZMaxMobileSvrURL+strWidget);
				}else{
					mWebView.loadUrl(mEZMaxMobileSvrURL+"/"+strWidget);
				}
			}else if(WidgetSync){
				// widgetSync may show a sync dialog or start a sync; the server root loads behind
				// it.
				widgetSync();
				mWebView.loadUrl(mEZMaxMobileSvrURL);
			}else{
				// Deep links are sent online or offline according to the last stored connection
				// mode.
				if(getIntent().getData()!=null){
					String data = getIntent().getData().toString();
					String connMode = mPref.getString("LASTCONNMODE", "ONLINE");
					String modifiedUrl = data.replace("emm://","");
					// Online, emm links become server URLs through processDeeplinkUrl; any other
					// scheme just opens the server root.
					if(connMode.equalsIgnoreCase("online")) {
						if(data.startsWith("emm")){
							String url = processDeeplinkUrl(modifiedUrl);
							mWebView.loadUrl(url);

						}else{
							mWebView.loadUrl(mEZMaxMobileSvrURL);
						}
					}else {
						// Offline, the offlinedeeplink parameter is sent to page scripts as a
						// deeplink event.
						loadOfflineDeeplinking(modifiedUrl);
					}
				} else {
					mWebView.loadUrl(mEZMaxMobileSvrURL);
				}
			}
		}else{
			// Same deep-link handling as above, used when the intent has no extras.
			if(getIntent().getData()!=null){
				String data = getIntent().getData().toString();
				String connMode = mPref.getString("LASTCONNMODE", "ONLINE");
				String modifiedUrl = data.replace("emm://","");
				if(connMode.equalsIgnoreCase("online")) {
					if(data.startsWith("emm")){
						String url = processDeeplinkUrl(modifiedUrl);
						mWebView.loadUrl(url);
					}else{
						mWebView.loadUrl(mEZMaxMobileSvrURL);
					}
				}else {
					loadOfflineDeeplinking(modifiedUrl);
				}
			} else {
				mWebView.loadUrl(mEZMaxMobileSvrURL);
			}
		}		

		// Focus goes to the WebView so key input reaches the page.
		mWebView.requestFocus();

		// making virtual keyboard hide until user press some key or use click event
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);

	}


    /**
     * Keeps the path up to and including "?", then appends every query parameter except
     * offlinedeeplink as &key=value, without re-encoding. Example: if
     * "wo/view?id=5&offlinedeeplink=x" parses to id=5 and offlinedeeplink=x, the result is base +
     * "/wo/view?&id=5".
     */
    private String processDeeplinkUrl(String query) {
        String deeplinkUrl = "";
        if (query.startsWith("/")) {
            // Without "?", indexOf is -1 and substring(0, 0) is "", so only the parameters follow
            // the base URL.
            deeplinkUrl = mEZMaxMobileSvrURL + query.substring(0, query.indexOf("?") + 1);
        } else {
            deeplinkUrl = mEZMaxMobileSvrURL + "/" + query.substring(0, query.indexOf("?") + 1);
        }
        // A parse failure is printed, and the path part built so far is returned.
        try {
            Map<String, String> deeplinkMap = EZMaxHttpUtil.parseQueryParameters(query, "UTF-8");
            deeplinkMap.remove("offlinedeeplink");
            for (Map.Entry<String, String> entry : deeplinkMap.entrySet()) {
                deeplinkUrl = deeplinkUrl + "&" + entry.getKey() + "=" + entry.getValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deeplinkUrl;
    }

    /**
     * Reads offlinedeeplink from the query, turns it into a JSON literal and dispatches it as the
     * detail of a window event named deeplink.
     */
    private void loadOfflineDeeplinking(String query) {
        try {
            Map<String, String> deeplinkMap = EZMaxHttpUtil.parseQueryParameters(query, "UTF-8");
            // toJsonLiteral reduces the parameter to one JSON value, so only a value and never
            // script text lands inside the event call.
            String offlineDeeplinkJson = toJsonLiteral(deeplinkMap.get("offlinedeeplink"));
            mWebView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('deeplink', {detail:" + offlineDeeplinkJson +"}))");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reduces text to the first JSON value it contains, rendered back as JSON text: objects and
     * arrays re-serialized, strings quoted, numbers and booleans as text, and everything else,
     * including null input, as "null".
     */
    private static String toJsonLiteral(String json) throws JSONException {
        if (json == null) {
            return "null";
        }
        // Only the first value is read; any text after it is ignored, and malformed input throws
        // JSONException to the caller.
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof String) {
            // A bare word also comes back from the tokener as a String and is quoted; example: abc
            // becomes "abc" with quotes.
            return JSONObject.quote((String) value);
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "null";
    }

    /**
     * The first argument is stored as userToken and the second as jsCallBack for the regular sync
     * activity; its result returns as OFFLINE_SYNC_ACTIVITY_REQUEST_CODE.
     */
    public void startRegularSync(String filePath, String userInfo) {
        Intent i;
        i = new Intent(mApp, EZMaxOfflineSyncActivity.class);

        Bundle b = new Bundle();
        b.putString("userToken", filePath);
        b.putString("jsCallBack", userInfo);
        i.putExtras(b);

        startActivityForResult(i, OFFLINE_SYNC_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Starts the SQLite sync screen on Wi-Fi, else on Ethernet, else on cellular only when
     * cellularEnabled allows; with no connection an alert is shown.
     */
    public void startSqliteSync(String filePath, String userInfo) {
        Intent i;
        if (EZMaxHttpUtil.isWiFiAvailable()){
            i = new Intent(mApp, EZMaxOfflineSQLiteSyncActivity.class);
            Bundle b = new Bundle();
            b.putString("userToken", filePath);
            b.putString("jsCallBack", userInfo);
            i.putExtras(b);
            startActivityForResult(i, OFFLINE_SYNC_ACTIVITY_REQUEST_CODE);
        } else {
            if (EZMaxHttpUtil.isEthernetAvailable()){
                i = new Intent(mApp, EZMaxOfflineSQLiteSyncActivity.class);
                Bundle b = new Bundle();
                b.putString("userToken", filePath);
                b.putString("jsCallBack", userInfo);
                i.putExtras(b);
                startActivityForResult(i, OFFLINE_SYNC_ACTIVITY_REQUEST_CODE);
            }
            else{
                if(EZMaxHttpUtil.isCellularAvailable()){
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                    // Cellular use defaults to allowed when the preference was never set.
                    boolean allowCellular = sharedPrefs.getBoolean("cellularEnabled", true);
                    if(allowCellular){
                        i = new Intent(mApp, EZMaxOfflineSQLiteSyncActivity.class);
                        Bundle b = new Bundle();
                        b.putString("userToken", filePath);
                        b.putString("jsCallBack", userInfo);
                        i.putExtras(b);
                        startActivityForResult(i, OFFLINE_SYNC_ACTIVITY_REQUEST_CODE);
                    }else{
                        exAlertMsg(getString(R.string.unable_reach_server), getString(R.string.please_check_connection));
                    }
                }else {
                    exAlertMsg(getString(R.string.error_title_error), getString(R.string.there_no_internet_connection));
                }
            }
        }
    }

    /**
     * Generic alert whose OK reloads the page and sets isNetworkFailReload, so an error from that
     * reload shows no second dialog.
     */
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
        // Any exception, including a failed second attempt, returns null, which
        // DownloadFileAndDisplay reports as file not found.
        try {
            //create temp file location with name
            String fileName = getString(R.string.associate_filename);
            // The current time in milliseconds makes each saved name unique; example: prefix
            // "file", time T and extension pdf give "fileT.pdf".
            String time = String.valueOf(System.currentTimeMillis());
            // The folder lies under external storage so other apps can open the file.
            String fileLocation = Environment.getExternalStorageDirectory() +
                    getString(R.string.associate_folder_filename);

            /* get file URL and then download the file */
            InputStream inputStream = EZMaxHttpUtil.downloadRelatedFile(url);
            BufferedInputStream bufInputStream;
            // A null first result clears NeedInstallCert and tries once more; if the second result
            // is null too, reading from it throws and the method returns null.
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
            // mContentExtension was set by the download listener before this task started.
            mOutputFile = new File(fileDir, fileName + time + "." + mContentExtension);

            FileOutputStream fos = null;
            BufferedOutputStream outputStream = null;
            try {
                fos = new FileOutputStream(mOutputFile);
                outputStream = new BufferedOutputStream(fos);

                //create buffer and loop all inputs data
                byte[] data = new byte[8 * 1024];// 8K buffer
                int i;
                // Copies in 8 KB (8,192-byte) chunks until read returns -1 at end of stream.
                while ((i = bufInputStream.read(data)) != -1) {
                    outputStream.write(data, 0, i);
                }

                bufInputStream.close();
                outputStream.close();
                fos.close();
                inputStream.close();
            } finally {
                // Closing again in finally is quiet and also covers the path where the copy threw.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(bufInputStream);
                IOUtils.closeQuietly(inputStream);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // This path is what DownloadFileAndDisplay hands to displayFile.
        return mOutputFile.getAbsolutePath();
    }

    /**
     * Display downloaded file by associated app
     */
    public void displayFile(String path) {
        // Opens the file in another app through a FileProvider content Uri with read permission
        // granted, using mContentType from the download listener.
        try {
            File file = new File(path);
            if (!file.exists()) {
                exAlertMsg(getString(R.string.error_title_error), getString(R.string.attachment_file_not_found));
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match the provider declared for this package, or getUriForFile
            // throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, "com.renreno.ezmaxandroid.provider", file);
            intent.setDataAndType(contentUri, mContentType);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_no_associate_app));
        }
    }

    /**
     * Same as displayFile but with an explicit MIME type. Because it starts for a result,
     * onActivityResult can mark the copied file for deletion when the viewer returns.
     */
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
            // Saved so the deletion step knows which copy to remove.
            mAttachmentFilePath = path;
            startActivityForResult(intent, DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            exAlertMsg(getString(R.string.error_title_error), getString(R.string.error_no_associate_app));
        }
    }

    /**
     * Formats the time since syncTime using only its largest unit. Example: 9 days 3 hours is
     * 788,400 s, which gives weeks 1 and days 2 after the remainders, so the week-and-day text is
     * used. No elapsed time or a future syncTime returns "".
     */
    public String modifyLastFullSyncTime(long syncTime) {
        String newTime = "";
        String output = "";
        // Formatting now with seconds precision and parsing it back drops the milliseconds from
        // the current time.
        SimpleDateFormat time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date date = new Date();
        newTime = time.format(date);
        try {

            Date start = time.parse(newTime);
            long currentTime = start.getTime();
            // Example: a difference of 125,000 ms is 125 s, so minuteTime is 2 and oLast is 5
            // after the remainder.
            long diff = currentTime - syncTime;
            long oLast = diff / 1000;

            // Each unit is the whole count of the next smaller one, taken before the remainders
            // below cut each to its own range.
            long minuteTime = oLast / 60;
            long hourTime = minuteTime / 60;
            long dayTime = hourTime / 24;
            long weekTime = dayTime / 7;

            oLast %= 60;
            minuteTime %= 60;
            hourTime %= 24;
            dayTime %= 7;

            Log.d("Background Sync", "Date Test");
            // Only the largest non-zero unit is reported; weeks also carry the leftover days.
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
        // Reached when every unit is 0 or negative, or when parsing fails.
        return output;
    }

    private String loadOfflineDefaultPage(File offlineDataDir, String tokenStr, EZMaxDBHelper epdh, String jsonParam) {
        String defaultStartPage = null;
        String xPath = null;

        // Example: under the configured tag, FILE with dir="app" and text "index.html" gives start
        // page "app/index.html".
        xPath = "//" + getString(R.string.offline_config_filecache_tag_name) + "/FILE[@defaultstartpage='Y']";
        Node tmpNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(offlineDataDir.toString(), "offlineconfig.xml", xPath);

        if (tmpNode != null) {
            String dirValue = EZMaxXMLUtil.getAttributeValue(tmpNode, "dir");
            // The page name is the element's first child text node.
            defaultStartPage = tmpNode.getFirstChild().getNodeValue();
            if (defaultStartPage.startsWith("/")) {
                defaultStartPage = dirValue + defaultStartPage;
            } else {
                defaultStartPage = dirValue + "/" + defaultStartPage;
            }

            // The error names the last two path segments, such as "app/index.html".
            if (!EZMaxMediaUtil.bFileExistInMedia(offlineDataDir.toString(), defaultStartPage)) {
                String[] subStringArray = defaultStartPage.split("/");
                throw new RuntimeException(getString(R.string.offline_file_not_exist)
                        + subStringArray[subStringArray.length - 2] + "/" + subStringArray[subStringArray.length - 1]);
            }
        } else {
            // No FILE element carries defaultstartpage='Y'.
            throw new RuntimeException(getString(R.string.runtime_offline_startpage_undefined));
        }

        String offlineHTMLFileFullPath = offlineDataDir.toString();

        /**
         * If jsonParam is NULL, check the stored default offline url; if its query contains jsonParam,
         * process the page with it, otherwise insert the login user's data into the page.
         * If jsonParam is given, process the page with it directly.
         */
        if (jsonParam == null) {
            // Set when the stored ezdefault URL carries its own jsonParam.
            boolean hasParam = false;

            EZMaxDBHelper edb = new EZMaxDBHelper(mApp);
            // The ezdefault URL last stored by the ezdefault branch; its jsonParam, when present,
            // fills the page.
            String defaultOfflineURL = edb.queryOfflineDefaultUrl();
            if (defaultOfflineURL.length()>0) {
                // The same query-building step as the ezdefault branch, so the stored URL parses
                // the same way.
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

            // With no query to use, the start page receives the logged-in user's JSON and pending
            // transaction count.
            if(!hasParam) {
                EZMaxMediaUtil.insertEMMDataToHtmlFile(offlineHTMLFileFullPath, defaultStartPage,
                        epdh.getEMMLoginUserJsonInfo(tokenStr), epdh.getUserTxCount(tokenStr));
            }
        } else {
            // A jsonParam from the caller is used directly and the stored default is skipped.
            EZMaxDBHelper edb = new EZMaxDBHelper(mApp);
            edb.processUserHtmlFromOfflineSQLDB(jsonParam, offlineHTMLFileFullPath, defaultStartPage, null);
        }

        // Joins with exactly one slash; example: "app/index.html" gives mOfflineCacheDirURL +
        // "/app/index.html".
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

    /**
     * Starts periodic GPS reporting when an interval is set, then marks a new launch so auto sync
     * is checked after the next page finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Lifecycle", "onResume");
        try {
            final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
            // Setup Scheduler
            int gpsTrackInterval=0;
            // The interval is stored as text in minutes; the fraction is dropped before converting
            // to seconds. Example: "2.5" becomes 2 and then 120 seconds.
            String gpsInterval = appPrefs.getString("gpsTrackInterval", "");
            if(gpsInterval.length() > 0) {
                gpsTrackInterval= (int) Double.parseDouble(gpsInterval);
                gpsTrackInterval *= 60; // in seconds
            }
            // An interval of 0, including when none is stored, schedules nothing.
            if (gpsTrackInterval>0) {
                // onPause and onStop shut the old executor down, and a shut-down executor accepts
                // no new tasks, so a new one is made on each resume.
                mScheduler = Executors.newSingleThreadScheduledExecutor();
                // The first run is immediate (delay 0), then it repeats every gpsTrackInterval
                // seconds until shutdown.
                mScheduler.scheduleAtFixedRate(new Runnable() {
                    public void run() {
                        try {
                            Thread GPSTrackThread = null;
                            // Each tick starts its own thread for the location read and server
                            // call, so the scheduler thread returns at once.
                            GPSTrackThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        EZMaxWebActivity ezMaxActivity = EZMaxWebActivity.this;

                                        String gpsTrackWSCall = appPrefs.getString("gpsTrackWSCall", "");
                                        // The web-service path gets a leading slash so it joins
                                        // the base URL correctly.
                                        if(!gpsTrackWSCall.startsWith("/")) {
                                            gpsTrackWSCall= "/" + gpsTrackWSCall;
                                        }
                                        // A new tracker is built on every tick.
                                        mGPSTracker = new EZMapGPSTracker(ezMaxActivity);
                                        LocationManager locationManger = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                        // Reports only when tracking is enabled in preferences and
                                        // the GPS provider is on; otherwise the tick does nothing.
                                        if (appPrefs.getBoolean("gpsTrackEnabled", false) && locationManger.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                            Location location = mGPSTracker.getLocation();
                                            Log.d("Test Timer", "timer");
                                            if (location != null) {
                                                JSONObject jsonGpsInfo = new JSONObject();
                                                jsonGpsInfo.put("gpsLatitude", location.getLatitude());
                                                jsonGpsInfo.put("gpsLongitude", location.getLongitude());
                                                // Sends latitude and longitude as URL-encoded JSON
                                                // in the jsonParam query parameter.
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
            // With the flag set, this triggerAutoSync call does nothing; the actual check runs in
            // onPageFinished after it clears the flag.
            isFirstTimeLaunch = true;
            triggerAutoSync();
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }

    }
    /**
     * Starts a background sync when the last page was on the server or offline, the device is
     * online, auto sync is on, initial sync is done, no background sync runs and the interval has
     * passed. The SQLite or regular sync is chosen by serverSQLiteEnabled.
     */
    private void triggerAutoSync(){
        try {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

            // Helper for owner-token and error-count checks below.
            EZMaxDBHelper epdh = new EZMaxDBHelper(mApp);
            // Rebuilt on each call, so its kill and freeze flags start afresh here.
            mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);
            // variables declaration
            String token;
            boolean autoSyncEnabled;
            int autoSyncInterval;
            long lastFullSyncTime;
            long lastbackgroundSyncTime;
            boolean initialSynced;
            File offlineDataDir;
            // Server SQLite sync mode, as opposed to the regular background sync service.
            boolean changeToSqlite = appPrefs.getBoolean("serverSQLiteEnabled", false);
            boolean txThreadRunning = appPrefs.getBoolean("txPollingEnabled", false);
            // try to get if webpage last visited from preference
            String lastTimeVisitedUrl = appPrefs.getString("LASTVISITEDURL", "");

            // Acts only after the first-launch flag is cleared, and only when the last page was on
            // this server or was a local offline page.
            if (!isFirstTimeLaunch && (lastTimeVisitedUrl.toLowerCase().contains(mEZMaxMobileSvrURL.toLowerCase())
                    || lastTimeVisitedUrl.toLowerCase().startsWith("file://") )) {

                if (EZMaxBackgroundSync.isConnectToInternet()) {
                    autoSyncEnabled = appPrefs.getBoolean("autoSyncEnabled", false);
                    // The interval defaults to 15 minutes.
                    autoSyncInterval = appPrefs.getInt("autoSyncInterval", 15);
                    lastbackgroundSyncTime= appPrefs.getLong("LastBackgroundSyncTime", -1);
                    lastFullSyncTime= appPrefs.getLong("LastFullSyncTime", -1);
                    token = appPrefs.getString("userToken", "");
                    // Without a stored background sync time, the last full sync time counts as the
                    // last sync.
                    if (lastbackgroundSyncTime == -1) {
                        lastbackgroundSyncTime = lastFullSyncTime;
                    }
                    initialSynced = appPrefs.getBoolean("InitialSynced", false);
                    offlineDataDir = mApp.getCacheDir();
                    // Each condition that fails only logs its reason, so nothing starts.
                    if (autoSyncEnabled){
                        if(initialSynced) {
                            if (!EZMaxBackgroundSync.getBackgroundIsRunning()) {

                                // show the sqlite sync error when transactions failed to sync
                                if (changeToSqlite && token.equalsIgnoreCase(epdh.getOfflineDataOwnerToken()) &&
                                        EZMaxMediaUtil.bFileExistInMedia(offlineDataDir.toString(), "offlineconfig.xml")) {
                                    // Outside polling mode, stored error transactions for the data
                                    // owner show the error bar even before the interval check.
                                    if (!mSqliteSync.getSqliteIsRunning() && !txThreadRunning && epdh.getUserTxErrorCount(token)>0) {
                                        syncResultBar.setVisibility(View.VISIBLE);
                                        syncResultButton.setText(getString(R.string.error_syncing_tx) + "   " );
                                        syncResultButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.warning, 0);
                                    }
                                }

                                // A time of -1 never triggers. Example: a 15-minute interval needs
                                // more than 15 × 60 × 1000 = 900,000 ms since the last sync.
                                if (lastbackgroundSyncTime > 0 && (currentTime() - lastbackgroundSyncTime > (double) autoSyncInterval * 60 * 1000)) {
                                    // The offline data must belong to the current user and
                                    // offlineconfig.xml must be in the cache.
                                    if (token.equalsIgnoreCase(epdh.getOfflineDataOwnerToken())
                                            && EZMaxMediaUtil.bFileExistInMedia(offlineDataDir.toString(), "offlineconfig.xml")) {
                                        // SQLite mode starts only when no SQLite sync runs, and
                                        // only when polling is on or there are no error
                                        // transactions.
                                        if(changeToSqlite) {
                                            //check if any sqlite sync running or not
                                            if(!mSqliteSync.getSqliteIsRunning()) {
                                                //if there are tx errors and no tx is running, do not start sync and show error display
                                                if (txThreadRunning || epdh.getUserTxErrorCount(token)<=0) {
                                                    // Starts on Wi-Fi, else Ethernet, else cellular when
                                                    // cellularEnabled allows; with no network nothing
                                                    // starts.
                                                    syncResultBar.setVisibility(View.GONE); // remove the notification
                                                    if(EZMaxHttpUtil.isWiFiAvailable()) {
                                                        triggerSqliteBackgroundSync(token);
                                                    } else {
                                                        if(EZMaxHttpUtil.isEthernetAvailable()) {
                                                            triggerSqliteBackgroundSync(token);
                                                        } else {
                                                            if(EZMaxHttpUtil.isCellularAvailable()) {
                                                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                                                                // Cellular defaults to allowed, as in
                                                                // startSqliteSync.
                                                                boolean allowCellular = sharedPrefs.getBoolean("cellularEnabled", true);
                                                                if (allowCellular) {
                                                                    triggerSqliteBackgroundSync(token);
                                                                }
                                                        }
                                                    }
                                                }
                                                    Log.d("Sqlite Sync", "Start Sqlite Sync");
                                                } else{
                                                    // Error transactions with polling off block the sync
                                                    // and show the error bar.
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

    /**
     * Starts the background sync service for a user token, with its completion reported to
     * receiver.
     */
    private void triggerBackgroundSync(String token){
        // Marks this sync as automatic, not started by the user.
        setIsFromManualSync(false);
        // Registered before the service starts so its completion broadcast cannot be missed;
        // receiver unregisters itself on receipt.
        registerReceiver(receiver, new IntentFilter(
                "com.renreno.ezmobileutil"));
        // Set before startService, so code that checks it right afterwards sees a sync running.
        EZMaxBackgroundSync.setBackgroundIsRunning(true);
        Intent serviceIntent= new Intent(mApp,EZMaxBackgroundSync.class);
        serviceIntent.putExtra("userToken",token);
        startService(serviceIntent);
    }

	/* 
	 * Basic Activity which loads the EZMax Mobile Application 
	 * and accompanying Javascript.
	 * 
	 */

	private void triggerSqliteBackgroundSync(String userToken) {
		//Reset the manual sync flag
		EZMaxWebActivity.setIsFromManualSync(false);
		
        // Read through the application context, which any instance can reach.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(EZMaxApplication.getContext());
        boolean isOnline = mPrefs.getBoolean("ISONLINE", true);
        // The progress bar is shown only while an offline page is displayed; onPageFinished
        // switches it as pages change.
        if (isOnline) {
        	//if we are currently online, hide the top bar
        	EZMaxWebActivity.databaseUpdateTextBar.setVisibility(View.GONE);
        	EZMaxWebActivity.progressLoadingBar.setVisibility(View.GONE);
        } else {
        	//if we are currently offline, show the top bar
        	EZMaxWebActivity.databaseUpdateTextBar.setVisibility(View.VISIBLE);
        	EZMaxWebActivity.progressLoadingBar.setVisibility(View.VISIBLE);
        }
        // Registered before the running flag is set and the service starts; sqliteReceiver
        // unregisters itself on the completion broadcast.
        this.registerReceiver(this.sqliteReceiver, new IntentFilter("com.renreno.emmoffline"));
        // Set before startService so a second trigger sees a sync running and does not start
        // another.
        mSqliteSync.setSqliteIsRunning(true);
		Intent intent = new Intent(EZMaxWebActivity.this.mApp, EZMaxSqliteBackgroundSync.class);
		intent.putExtra("userToken", userToken);
		startService(intent);
	}

	/** Calls when current activity is pausing, which shuts down the scheduler */
	@Override
	protected void onPause() {
		// Stops scheduling GPS reports; ticks already started still finish.
		super.onPause();
        mScheduler.shutdown();
	}

	/** Calls when current activity is stopping, which releases scheduler */
	@Override
	protected void onStop() {
		super.onStop();
        // Shutting down an executor that is already shut down has no effect.
        mScheduler.shutdown();
	}

	@Override
	public void onRestart() {
	    super.onRestart();  // Always call the superclass method first
	    
	    // Push notifications store their link in EMM_PUSH_LINK; it is loaded here once and then
	    // cleared so it does not load again.
	    Log.d("Lifecycle", "onRestart");

		//Check if there is a link stored that needs to be loaded based on the notification
	    if (EZMaxWebActivity.EMM_PUSH_LINK != null && EZMaxWebActivity.EMM_PUSH_LINK.length() > 0) {
	    	//If the link starts with a "/" just append
	    	if (EMM_PUSH_LINK.startsWith("/")) {
	    		// Joined with exactly one slash, as with notification links in onCreate.
	    		mWebView.loadUrl(mEZMaxMobileSvrURL + EZMaxWebActivity.EMM_PUSH_LINK);
	    	//The link doesn't start with "/", so add the "/" before appending
	    	} else {
	    		mWebView.loadUrl(mEZMaxMobileSvrURL + "/" +  EZMaxWebActivity.EMM_PUSH_LINK);
	    	}
			//Now that we've accessed it, set it back to ""
			EZMaxWebActivity.EMM_PUSH_LINK = "";
		}
	}

	/** 
	 * Get Real Path from Uri
	 * 
	 * @return The real path from Uri
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Reads the file path from the MediaStore DATA column of the first row.
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifecycle to this activity.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
		    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Handles the results from the all the activities we spawn. Most of this
	 * logic simply sends the data that we were given back to the Javascript that
	 * spawned it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception in a branch shows the data-format alert instead of crashing. The branches
		// hand results to upload or save screens, or back to page scripts through callbacks.
		try {
			// A successful multi-attachment upload reloads the current page.
			if (requestCode == MULTI_SELECT_ATTACHM_REQUEST_CODE) {
				if (resultCode == RESULT_OK)
					mWebView.reload();
			} else if (requestCode == 10) {
				// Request code 10 is treated as an NFC result; results without data are dropped.
				if (null != data) {
					handleResultFromNFCScan(resultCode, data);
				}
				return;
			} else if (requestCode == OFFLINE_SAVE_MULTIATTACH_REQUEST_CODE) {
				//Result from offline multisave
				if(null != data) {
					// Offline multi-save results go to the page callback once per saved item.
					handleResultFromOfflineMultiSave(resultCode, data);
				}
				return;
			} else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				// Create new activity for Photo App and send String with proper Param Name
				if (resultCode == RESULT_OK) {
					// A captured photo is copied and passed with the upload URL and owner id to
					// the photo upload screen.
					Intent newIntent = new Intent(getApplicationContext(),
					EZMaxPhotoUploadActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
					bundle.putString("woNum", mWonum);
					Hashtable<String, Object> htImage = new Hashtable<String, Object>();
					if (data != null) {
						//Get the custom pic uri from camera activity
						String picUri = data.getStringExtra("CUSTOMPICURI");
						// The custom camera returns its picture Uri as CUSTOMPICURI, which
						// replaces the MediaStore Uri.
						if (picUri != null && picUri.length() > 0) {
							mImageUri = Uri.parse(picUri);
						}
					}
					//Use the copy of the image
					mImageUri = getCopyUri(mImageUri);
					// The copy from getCopyUri is what gets uploaded.
					htImage.put("imgUri", mImageUri);
					bundle.putSerializable("htImage", htImage);
					newIntent.putExtras(bundle);
					startActivityForResult(newIntent, UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE);
				}
			} else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
				// Create new activity for Video App and send String with proper Param Name
				if (resultCode == RESULT_OK) {
					// The custom video activity keeps the recording's path, which is read back
					// here.
					String filePath = EZMaxVideoCustomActivity.getVideoOutputFile().getPath();
					Uri videoUri = Uri.parse(filePath);
					long fileSizeInBytes = new File(filePath).length();
					Intent newIntent = new Intent(getApplicationContext(),
					EZMaxVideoUploadActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
					bundle.putString("woNum", mWonum);
					Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
					htVideo.put("videoUri", videoUri);
					bundle.putSerializable("htImage", htVideo);
					newIntent.putExtras(bundle);
					newIntent.putExtra("Video Uri", videoUri.toString());
					startActivityForResult(newIntent, UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE);
				}
			} else if (requestCode == UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE) {
				if (resultCode == RESULT_OK) {

					// After a successful upload the page from when it started is shown, or the
					// current page reloads when none was saved.
					if (EZMaxWebActivity.mWebViewDocLinkURL != null && EZMaxWebActivity.mWebViewDocLinkURL.length() > 0) {
						mWebView.loadUrl(EZMaxWebActivity.mWebViewDocLinkURL);
					} else {
						mWebView.reload();
					}
				}
			} else if (requestCode == UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE) {
				if (resultCode == RESULT_OK) {
					
					if (EZMaxWebActivity.mWebViewDocLinkURL != null && EZMaxWebActivity.mWebViewDocLinkURL.length() > 0) {
						mWebView.loadUrl(EZMaxWebActivity.mWebViewDocLinkURL);
					} else {
						mWebView.reload();
					}
				}
			} else if (requestCode == SELECT_MEDIA_ACTIVITY_REQUEST_CODE) {
				if (resultCode == RESULT_OK) {
					// A gallery pick gives a content Uri; its file path and extension decide
					// whether this is video or image.
					Uri fileUri = data.getData();
					String filePath = getRealPathFromURI(fileUri);
					String contentType = "";
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String extension = "";
					// lastIndexOf > 0 requires a dot after the first character; otherwise the
					// extension stays "".
					if (filePath.lastIndexOf(".") > 0)
						extension = filePath.substring(filePath.lastIndexOf(".") + 1);
					if (!extension.equalsIgnoreCase(""))
						contentType = mime.getMimeTypeFromExtension(extension);
					Log.d("AttachFilesTest", "contentType= " + contentType);
					// Types that cannot be identified return quietly, with no upload and no
					// message.
					if (contentType == null || contentType.equalsIgnoreCase("")) {
						return;
					}
					// Videos are copied as .mp4 and the copy is registered with the video activity
					// before upload.
					if (contentType.contains("video")) {
						Uri videoUri = getCopyVideoUri(Uri.parse(filePath));
						EZMaxVideoCustomActivity.setVideoOutputFile(videoUri.getPath());
						Intent intent = new Intent(getApplicationContext(), EZMaxVideoUploadActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
						bundle.putString("woNum", mWonum);
						Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
						htVideo.put("videoUri", videoUri);
						bundle.putSerializable("htImage", htVideo);
						intent.putExtras(bundle);
						intent.putExtra("Video Uri", fileUri.toString());
						startActivityForResult(intent, UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE);
					}
					else if (contentType.contains("image")) {
						// Images are copied first, and the upload screen receives the copy.
						Uri imageUri = getCopyUri(fileUri);
						Intent intent = new Intent(getApplicationContext(), EZMaxPhotoUploadActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
						bundle.putString("woNum", mWonum);
						Hashtable<String, Object> htImage = new Hashtable<String, Object>();
						htImage.put("imgUri", imageUri);
						bundle.putSerializable("htImage", htImage);
						intent.putExtras(bundle);
						startActivityForResult(intent, UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE);
					}
				}
				}else if (requestCode == OFFLINE_SELECT_MEDIA_ACTIVITY_REQUEST_CODE) {
				if (resultCode == RESULT_OK) {
					// Same type detection as the online pick, but results go to the offline save
					// screens.
					Uri fileUri = data.getData();
					String filePath = getRealPathFromURI(fileUri);
					String contentType = "";
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String extension = "";
					if (filePath.lastIndexOf(".") > 0)
						extension = filePath.substring(filePath.lastIndexOf(".") + 1);
					if (!extension.equalsIgnoreCase(""))
						contentType = mime.getMimeTypeFromExtension(extension);
					// Unknown types end without saving or telling the page.
					if (contentType == null || contentType.equalsIgnoreCase("")) {
						return;
					}
					if (contentType.contains("video")) {
						Uri videoUri = getCopyVideoUri(Uri.parse(filePath));
						EZMaxVideoCustomActivity.setVideoOutputFile(videoUri.getPath());
						Intent intent = new Intent(getApplicationContext(), EZMaxOfflineVideoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
						htVideo.put("videoUri", videoUri);
						bundle.putSerializable("htImage", htVideo);
						intent.putExtras(bundle);
						intent.putExtra("Video Uri", fileUri.toString());
						startActivityForResult(intent, OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE);
					}
					else if (contentType.contains("image")) {
						Uri imageUri = getCopyUri(fileUri);
						Intent intent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						Hashtable<String, Object> htImage = new Hashtable<String, Object>();
						htImage.put("imgUri", imageUri);
						bundle.putSerializable("htImage", htImage);
						intent.putExtras(bundle);
						startActivityForResult(intent, OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE);
					}
				}
				}else if (requestCode == OFFLINE_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
					if (resultCode == RESULT_OK) {
						// An offline camera capture is copied and saved locally; the save screen's
						// result returns to the page as OFFLINE_SAVE_IMAGE.
						Intent intent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						if (data != null) {
							//Get the custom pic uri from camera activity
							String picUri = data.getStringExtra("CUSTOMPICURI");
							if (picUri != null && picUri.length() > 0) {
								mImageUri = Uri.parse(picUri);
							}
						}
						//Use the copy of the image
						mImageUri = getCopyUri(mImageUri);
						// The copied image is what the offline save screen receives.
						Hashtable<String, Object> htImage = new Hashtable<String, Object>();
						htImage.put("imgUri", mImageUri);
						bundle.putSerializable("htImage", htImage);
						intent.putExtras(bundle);
						startActivityForResult(intent, OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE);
					}
				} else if (requestCode == OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE) {
					if (resultCode == RESULT_OK) {
						// The save screen returns the page's callback and a JSON result; the
						// result replaces EZJSONRESULT.
						Bundle bundle = data.getExtras();
						String jsCallBackFn = bundle.getString("jsCallBack");
						String jsonSaveResult = bundle.getString("jsonSaveResult");
						if (jsCallBackFn != null && jsCallBackFn.length() > 0) {
							String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSaveResult);
							mWebView.loadUrl(loadUrl);
						}
					}
				}else if (requestCode == OFFLINE_CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
					if (resultCode == RESULT_OK) {
						// The custom video activity's output path is the file to save offline.
						Uri videoUri = Uri.parse(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
						Intent intent = new Intent(getApplicationContext(),
								EZMaxOfflineVideoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
						htVideo.put("videoUri", videoUri);
						bundle.putSerializable("htImage", htVideo);
						intent.putExtras(bundle);
						intent.putExtra("Video Uri", videoUri.toString());
						startActivityForResult(intent, OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE);
					}
				} else if (requestCode == OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE) {
					if (resultCode == RESULT_OK) {
						// Same callback hand-off as the offline image save.
						Bundle bundle = data.getExtras();
						String jsCallBackFn = bundle.getString("jsCallBack");
						String jsonSaveResult = bundle.getString("jsonSaveResult");
						if (jsCallBackFn != null && jsCallBackFn.length() > 0) {
							String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSaveResult);
							mWebView.loadUrl(loadUrl);
						}
					}
				}else if (requestCode == CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE) {
			// Fills the scanner result into the ezscan callback URL and loads it.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// When the template has EZSCANVALUE, the encoded result replaces it; otherwise it
				// is appended. URLEncoder turns a space into "+", so "A B" gives "code=A+B".
				if (mEZScanURL.indexOf("EZSCANVALUE") != -1) {//it is new format of scan call back
					mEZScanURL = mEZScanURL.replace("EZSCANVALUE", URLEncoder.encode(bundle.getString("SCAN_RESULT"), "UTF-8"));
				} else {
					mEZScanURL += URLEncoder.encode(bundle.getString("SCAN_RESULT"), "UTF-8");
				}
				mWebView.loadUrl(mEZScanURL);
			}
		} else if (requestCode == CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE) {//handle the offline scan result
			if (resultCode == RESULT_OK) {
				// The form-scan template is JavaScript; the result is escaped as string content,
				// not URL-encoded.
				Bundle bundle = data.getExtras();
				// toJavascriptStringContent escapes quotes and special characters so the result
				// cannot end the string it is placed in.
				mEZScanURL = mEZScanURL.replace("EZSCANVALUE", toJavascriptStringContent(bundle.getString("SCAN_RESULT")));
				String loadUrl = "javascript:" + mEZScanURL;
				mWebView.loadUrl(loadUrl);
			}
		} else if (requestCode == SET_PREF_ACTIVITY_REQUEST_CODE) {
			// Result code 3 from the preferences screen finishes this activity and starts the
			// splash screen again.
			if (resultCode == 3) {
				finish();
				Intent intent = new Intent(getApplicationContext(), EZMaxMobileSplashActivity.class);
				startActivity(intent);
			}
		} else if (requestCode == OFFLINE_SYNC_ACTIVITY_REQUEST_CODE) {//result from offline manual sync
			// Marks the sync as manual and passes its JSON result to the page callback that
			// started it.
			if (resultCode == RESULT_OK) {
				//we are coming back from doing a sqlite sync
				EZMaxWebActivity.setIsFromManualSync(true);
				Bundle bundle = data.getExtras();
				String jsCallBackFn = bundle.getString("jsCallBack");
				String jsonSyncResult = bundle.getString("jsonSyncResult");
				if (jsCallBackFn != null && jsCallBackFn.length() > 0) {
					String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSyncResult);
					mWebView.loadUrl(loadUrl);
				}
			}
		} else if (requestCode == DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE) {
			// deleteOnExit only deletes the file when the VM exits normally.
			new File(mAttachmentFilePath).deleteOnExit();
			
		} else if (Build.VERSION.SDK_INT >= 21 && requestCode == INPUT_FILE_REQUEST_CODE) {
			// File chooser results exist only from API 21; with no pending callback the result
			// goes to the superclass.
			if (requestCode == INPUT_FILE_REQUEST_CODE) {
				if (null == mFilePathCallback) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
				Uri[] results = null;
				// Check that the response is a good one
				if (resultCode == Activity.RESULT_OK) {
					// A successful result without data means the camera option was used, so the
					// saved photo path is returned.
					if (data == null || data.getDataString() == null) {
						// If there is not data, then we may have taken a photo
						if (mCameraPhotoPath != null) {
							results = new Uri[]{Uri.parse(mCameraPhotoPath)};
						}
					} else {
						String dataString = data.getDataString();
						if (dataString != null) {
							results = new Uri[]{Uri.parse(dataString)};
						}
					}
				}
				// Cancelled or failed choices deliver null, which ends the page's file input
				// without a file.
				mFilePathCallback.onReceiveValue(results);
				// Cleared so the next chooser starts without a stale callback.
				mFilePathCallback = null;
			}
		}
	} catch (Exception ex) {
		// Any exception in the branches above ends here.
		exAlertMsg(getString(R.string.error_title_error), getString(R.string.data_format_not_supported));
	}
}
		
    /** Handles results from offline multi-action */
    private void handleResultFromOfflineMultiSave(int resultCode,Intent data){
    	// Each entry of jsonSaveResultArray goes to the page callback separately, in array order.
    	if(resultCode == RESULT_OK){
    		Bundle bundle = data.getExtras();
    		String jsCallBackFn = bundle.getString("jsCallBack");
    		
    		//Note: this returns jsonaray that represents a group of multi action json
    		String[] jsonSaveResultArray = bundle.getStringArray("jsonSaveResultArray");
    		// Without a callback there is nowhere to send the results.
    		if(jsCallBackFn == null || jsCallBackFn.length() == 0){
    			return;
    		}
    		
    		// One javascript: load per saved item.
    		for(String jsonSaveResult : jsonSaveResultArray){
	    		String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSaveResult);
	    		mWebView.loadUrl(loadUrl);
    		}
    	}
    }
    
  //nfc api
    /** Handles results from the NFC scan */
    private void handleResultFromNFCScan(int resultCode, Intent data){
    	// A cancelled scan sends nothing to the page.
    	if(resultCode == Activity.RESULT_OK) {
    		
            //Check to see if there was an error
    		String IOErrorMsg = data.getStringExtra("ERROR_EXTRA");
    		// ERROR_EXTRA takes priority; when present, the messages are not read.
    		if(IOErrorMsg != null && IOErrorMsg.length() > 0){
    			//There was an error, process accordingly
    			processErrorNfcData(IOErrorMsg);
    		}else{
    			//No error, proceed normally
	       		String[] nfcMessages = data.getStringArrayExtra("MESSAGE_RESULT_EXTRA");
	       		// A null message array also sends nothing.
	       		if(nfcMessages != null) {
	       			//Check to make sure there is valid data
	       			for(String nfcMessage : nfcMessages) {
	       				// One empty or null message turns the whole result into an error.
	       				if(null == nfcMessage || nfcMessage.isEmpty()) {
	            			processErrorNfcData("Could not read NFC message");
	            			return;
	            		}
	            	}
	       			// Reached only when every message has text.
	       			processValidNfcData(nfcMessages);
    			}
            } 
    	}
    }
    
    /**
     * Builds {"error":true,"message":…} and passes it to the stored page callback.
     */
    private void processErrorNfcData(String IOErrorMsg){
    	JSONObject json = new JSONObject();
		try {
			json.put("error", true);
			json.put("message",IOErrorMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		passNfcDataToCallback(json.toString());
    }
    
    /**
     * Builds {"error":false,"message":[…]} with the messages in order and passes it to the stored
     * page callback.
     */
    private void processValidNfcData(String[] nfcMessages){

    	JSONArray jsonArray = new JSONArray();
    	for(String message : nfcMessages){
    		Log.d("NFCTest","processValidNfc message= " + message);
			jsonArray.put(message);
    	}
		JSONObject json = new JSONObject();
		
		try {
			json.put("error",false);
			json.put("message", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		passNfcDataToCallback(json.toString());
    }
    
    /**
     * The callback template is stored under scanNfc_callback_name; EZJSONRESULT in it is replaced
     * by the JSON after escaping.
     */
    private void passNfcDataToCallback(String jsonMessage){
		String jsCallBackFn = PreferenceManager.getDefaultSharedPreferences(EZMaxWebActivity.this).getString("scanNfc_callback_name", "");
		// toJavascriptJson escapes only the characters a javascript: URL would otherwise decode or
		// break on.
		String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", toJavascriptJson(jsonMessage));
		Log.d("NFCTest","loadCommand= " + loadUrl);
		mWebView.loadUrl(loadUrl);
    }

    /** Escapes a value so it can be placed inside a quoted string of a javascript: URL */
    private static String toJavascriptStringContent(String value) {
    	// Null passes through as null.
    	if (value == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		// Escaped: backslash, both quotes, %, <, >, control characters below 0x20, and
    		// U+2028/U+2029. Escaping % stops the javascript: URL from decoding sequences such as
    		// %27.
    		char c = value.charAt(i);
    		if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
    				|| c < 0x20 || c == 0x2028 || c == 0x2029) {
    			sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /** Escapes characters of JSON text that a javascript: URL would otherwise decode or break on */
    private static String toJavascriptJson(String json) {
    	// Quotes and backslashes are left as they are, since JSON already escapes them inside
    	// strings.
    	if (json == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(json.length());
    	for (int i = 0; i < json.length(); i++) {
    		char c = json.charAt(i);
    		if (c == '%' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
    			sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Sends the template parameter of the ezprint URL to a Zebra printer over the given
     * connection. The printer's status decides whether data is written or an alert shown; the
     * caller closes the connection.
     */
    public void printBarcode(String data, Connection connection) {
	String encoding = "UTF-8";
	// The scheme becomes http only so parseQueryParameters can read the template.
	data = data.replace("ezprint://", "http://");
	String printString = ((String) EZMaxHttpUtil.parseQueryParameters(data, encoding).get("template")).toString();
	try {
	    connection.open();
	    // The factory reads the printer's language over the open connection and throws
	    // ZebraPrinterLanguageUnknownException when it cannot tell.
	    ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);
	    if (printer.getCurrentStatus().isReadyToPrint) {
		// getBytes with no argument encodes with the platform default charset, not the UTF-8 named
		// above.
		connection.write(printString.getBytes());
	    } else if (printer.getCurrentStatus().isPaperOut) {
		// Paper-out is tested only when the printer is not ready, and other not-ready states get a
		// general alert.
		exAlertMsg(getString(R.string.printer_error), getString(R.string.printer_paper_run_out));
	    } else {
		exAlertMsg(getString(R.string.printer_error), getString(R.string.printer_not_ready));
	    }

	} catch (ConnectionException bae) {
	    Log.d("Barcode Exception" , bae.toString());
	    exAlertMsg(getString(R.string.connection_error), bae.getMessage());
	}catch (ZebraPrinterLanguageUnknownException pe) {
	    Log.d("Barcode Exception" , pe.toString());
	    exAlertMsg(getString(R.string.printer_language_error), pe.getMessage());
	}
    }

    @Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
    }

	

    /**
     * Runs once when the class loads and assigns mContext from the application, as its declaration
     * already does.
     */
    static
	{
		mContext = EZMaxApplication.getContext();
	}
	
	  /**
	   * Shows a blocking progress dialog, downloads on a pool thread, then opens the file or
	   * reports that it was not found.
	   */
	  private class DownloadFileAndDisplay extends AsyncTask<String, Void, String>
	    {
	    	/**
	    	 * Created when the task is created, on the thread that creates it.
	    	 */
	    	ProgressDialog downloadProgress = new ProgressDialog(EZMaxWebActivity.this);
	    	
	    	@Override
		    protected void onPreExecute() 
	    	{
	    		// Shown before the background step, and it cannot be dismissed by the user.
	    		downloadProgress.setMessage(getString(R.string.progress_downloading));
	    		downloadProgress.show();
	    		downloadProgress.setCancelable(false);
	    		downloadProgress.setCanceledOnTouchOutside(false);
		        super.onPreExecute();
		    }
	    	
	        @Override
	        protected String doInBackground(String... params)
	        {
	        	// The previous download is deleted first, so at most one downloaded file stays on
	        	// disk.
	        	if( mOutputFile != null) 
	        	{
					if( mOutputFile.exists() )
					{
						mOutputFile.delete();
					}
				}
	        	
	        	// Returns the saved path, or null on failure.
	        	return downloadRelatedFile(params[0]);
	        }

	        @Override
	        protected void onPostExecute(String downloadFilePath) 
	        {
	        	downloadProgress.dismiss();
	        	// Runs on the UI thread, so it can dismiss the dialog and start the viewer.
	        	if (downloadFilePath != null) {
	        		displayFile(downloadFilePath);
	        	} else {
	        		exAlertMsg(getString(R.string.error_title_error), getString(R.string.attachment_file_not_found));
	        	}
	            super.onPostExecute(downloadFilePath);
	        }
	    }
	  
	  /**
	   * Handles Back when the WebView has history. Going back to a different local offline page
	   * reloads it with toReload=1; other local pages and web pages use goBack, with a
	   * load-and-reload path below Lollipop.
	   */
	  @Override
	  public boolean onKeyDown(int iKeyCode, KeyEvent event)
	  {
	    // Without history, false leaves Back to the default handling.
	    if ((iKeyCode == KeyEvent.KEYCODE_BACK) && this.mWebView.canGoBack())
	    {
	      // check the previous visiting url
	      if (Build.VERSION.SDK_INT < 8) 
	      {
	        // Below API 8 the history is not inspected; the WebView just goes back.
	        mWebView.goBack();
	        return true;
	      }
	      
	      WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
	      // canGoBack was true, so an entry exists before the current index.
	      String previousUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();

	      // A previous entry that is not http(s) is a local offline page.
	      if ((previousUrl != null) && (!previousUrl.startsWith("http")) && (!previousUrl.startsWith("https"))) 
	      {
	          // If the current page differs from the previous one, append "toReload=1"
	          // to the previous url and load it again.
	          String currentUrl = mWebView.getUrl();
	        
	          // URLs that are equal or differ only by a trailing "#" count as the same page, and
	          // goBack is used for them.
	          if (!currentUrl.equalsIgnoreCase(previousUrl) && !currentUrl.equalsIgnoreCase(previousUrl + "#") && !previousUrl.equalsIgnoreCase(currentUrl + "#")) 
	          {
	        	String queryParam = "toReload=1";
					
				Map<String, String> urlSplitedParams = EZMaxHttpUtil.parseQueryParameters(previousUrl, "UTF-8");
					
				if( urlSplitedParams.size() > 0 )
				{
					if(previousUrl.endsWith("&"))
					{
						previousUrl += queryParam;
					}
					else
					{
						previousUrl += "&" + queryParam;
					}
				}
				else
				{
					if( previousUrl.endsWith("?"))
					{
						previousUrl += queryParam;
					}
					else
					{
						previousUrl += "?" + queryParam;
					}
				}
	            
	            // The previous page is loaded as a new entry, so the page sees toReload=1 and can
	            // refresh its data.
	            mWebView.loadUrl(previousUrl);
	            return false;
	          }

	          mWebView.goBack();
	          return true;
	      }

	      // Web pages use goBack from Lollipop on; older versions load the previous URL and then
	      // reload.
	      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	      {
	    	  Log.d("OS Version", Build.VERSION.RELEASE + "");
	    	  mWebView.goBack();
	      }else{
	    	  Log.d("OS Version", Build.VERSION.RELEASE + "");
	    	  mWebView.loadUrl(previousUrl);
	    	  mWebView.reload();
	      }
	      return true;
	    }

	    return false;
	  }
	  
	  /**
	   * Copies the video at sourceUri's string form into "EMM Edit Pics", beside the cache
	   * directory, as <millis>.mp4 and returns a file Uri. It returns null when anything throws.
	   */
	  private Uri getCopyVideoUri(final Uri sourceUri) {

			Uri reUri = null;

			try {
				String sourceUriString = sourceUri.toString();
				// Replacing "cache" swaps the cache folder for "EMM Edit Pics" under the same
				// parent; example: "/data/data/pkg/cache" gives "/data/data/pkg/EMM Edit Pics".
				String cacheString = mContext.getCacheDir().toString().replace("cache", "EMM Edit Pics");

				File dstDir = new File(cacheString);

				if (!dstDir.exists()) {
					dstDir.mkdirs();
				}

				File dstFile;
				String dstFilePath;
				String dstFileName;
				String dstExt;
				// Milliseconds since the epoch keep copies made at different times apart.
				String timestamp = String.valueOf(System.currentTimeMillis());

				// The copy is always named .mp4, whatever the source container.
				dstExt = ".mp4";
				dstFileName = timestamp;
				dstFile = new File(dstDir, dstFileName + dstExt);
				dstFilePath = dstFile.getPath();

				// The source is passed as text, so it must already be a plain file path as
				// onActivityResult gives.
				EZMaxMediaUtil.bCopyFile(sourceUriString, dstFilePath);

				// The Uri is built even if the copy reported failure, so callers get a path that
				// may not exist.
				reUri = Uri.fromFile(dstFile);
			} catch( Exception uriEx ) {
				Log.d("Uri Exception", uriEx.toString());
			}

			return reUri;
		}
	  
	  	/**
	  	 * Copies an image from a file or content Uri into "EMM Edit Pics" as <millis>.png and
	  	 * returns a file Uri for the copy; it returns null when anything throws.
	  	 */
	  	public Uri getCopyUri(final Uri sourceUri) {

		String scheme;
		Uri reUri = null;

		try {

			String dstFileNameFromURL = null;

			// file Uris use their path directly; content Uris go through the MediaStore DATA
			// column.
			scheme = sourceUri.getScheme();

			if (scheme != null && scheme.equalsIgnoreCase("file")) {
				dstFileNameFromURL = sourceUri.getLastPathSegment();

			} else if (scheme != null && scheme.equalsIgnoreCase("content")) {

				// pick from internal gallery
				final String queryColumns[] = { MediaStore.Images.ImageColumns.TITLE };

				// Reads the image title for content Uris; a null or empty cursor leaves the name
				// null.
				Cursor cursor = mApp.getContentResolver().query(sourceUri, queryColumns, null, null, null);

				if (cursor != null && cursor.getCount() != 0) {

					final int nIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);

					cursor.moveToFirst();
					dstFileNameFromURL = cursor.getString(nIndex);
				}

				// The cursor is closed whether or not it had rows.
				if( cursor != null ) {
					cursor.close();
				}
			}

			// A null scheme also takes the MediaStore lookup.
			String sourceFilePath = (scheme != null && scheme.equalsIgnoreCase("file")) ? sourceUri.getPath() : this.getRealPathFromURI(sourceUri);

			// Same "EMM Edit Pics" folder as getCopyVideoUri, beside the cache directory.
			final String cacheDirPath = mContext.getCacheDir().toString().replace("cache", "EMM Edit Pics");

			final File dstDir = new File(cacheDirPath);

			if (!dstDir.exists()) {
				dstDir.mkdirs();
			}

			File dstFile;
			String dstFileName;
			String dstFilePath;
			String dstExt;

			final String timestamp = String.valueOf(System.currentTimeMillis());
			// The copy is named .png whatever the source format; the bytes are copied unchanged.
			dstExt = ".png";
			dstFileName = timestamp;

			dstFile = new File(dstDir, dstFileName + dstExt);
			dstFilePath = dstFile.getPath();

			// copy the file to the dest dir
			EZMaxMediaUtil.bCopyFile(sourceFilePath, dstFilePath);

			// send back the output file Uri
			reUri = Uri.fromFile(dstFile);

		} catch (Exception uriEx) {
			// Any failure is logged and the method returns null.
			Log.d("Uri Exception", uriEx.toString());
		}

		return reUri;
	}
	  
		// This method is called while creating the menu
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
			// About and Help are hidden every time the menu is prepared, so they never appear.
			MenuItem itemAbout = menu.findItem(R.id.itemAbout);
			itemAbout.setVisible(false);
			
			MenuItem itemHelp = menu.findItem(R.id.itemHelp);
			itemHelp.setVisible(false);
			
			return super.onPrepareOptionsMenu(menu);
		}
		
		// This method is called once the menu is selected
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			// Returning true shows the menu built from the menu resource.
			getMenuInflater().inflate(R.menu.menu, menu);
			return true;
		}
		
		/**
		 * Makes an empty, uniquely named .jpg file in the public Pictures folder for the camera to
		 * write to. It throws IOException when the file cannot be created, which onShowFileChooser
		 * catches.
		 */
		private File createImageFile() throws IOException
		{
		    // Create an image file name
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    // The prefix carries a second-precision timestamp; createTempFile adds random
		    // characters before ".jpg" so names made in the same second differ.
		    String imageFileName = "JPEG_" + timeStamp + "_";
		    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		    File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		    return image;
		}
		
		// Finding the ID of a menu item clicked.
		@SuppressLint("NewApi")
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			// Exit finishes the activity, Refresh reloads the WebView, and Settings opens
			// preferences with the code onActivityResult checks for a restart.
			switch(item.getItemId())
			{
				case R.id.itemExit:
					// End this activity.
					finish();
					return true;

				case R.id.itemRefresh:
					mWebView.reload();
					return true;

				case R.id.itemSettings:
					// show settings activity
					Intent intent = new Intent(getApplicationContext(), EZMaxAppPrefActivity.class);
					startActivityForResult(intent,SET_PREF_ACTIVITY_REQUEST_CODE);
					
					return true;

				default:
					return super.onOptionsItemSelected(item);
			}
		}
		
		/**
		 * Creates a symmetric AES/CBC key named "key" in the Android Key Store.
		 */
		@SuppressLint("NewApi")
		private SecretKey createKey() {
		    // Generates an AES key for CBC with PKCS7 padding in the Android key store under alias
		    // "key", usable for both encryption and decryption.
		    try {
		        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

		        // User authentication is not required, so the key works without a fingerprint; the
		        // fingerprint step wraps the decrypt cipher but does not unlock the key.
		        keyGenerator.init(new KeyGenParameterSpec.Builder("key",  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
		                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setUserAuthenticationRequired(false)
		                        .setUserAuthenticationValidityDurationSeconds(30)
		                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
		                        .build());

		        return keyGenerator.generateKey();
		    }
		    catch (NoSuchAlgorithmException | NoSuchProviderException |  InvalidAlgorithmParameterException e) {
		        // Setup failures are rethrown unchecked; the eztouchidregister branch catches them
		        // and prints them.
		        throw new RuntimeException("Failed to create a symmetric key", e);
		    }
		}
		
		
		/**
		 * Initialize the {@link Cipher} instance for encryption with the key stored under "key".
		 *
		 * @return {@code true} if initialization is successful; any failure is thrown as a
		 * {@link RuntimeException}.
		 */
		 public boolean initCipher() {
	    // Loads the key-store key "key" and initializes cipher for encryption; any failure is
	    // thrown as RuntimeException.
	    try {
	        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

	    }
	    catch (NoSuchAlgorithmException | NoSuchPaddingException e ) {
	        throw new RuntimeException("Failed to get Cipher", e);
	    }
	
	    try {
	        // Loads from the keyStore field with no input stream.
	        keyStore.load(null);
	        SecretKey key = (SecretKey) keyStore.getKey("key",null);
	        // Encrypt mode without an IV lets the cipher pick a random one.
	        cipher.init(Cipher.ENCRYPT_MODE, key);
	        return true;
	    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
	        throw new RuntimeException("Failed to init Cipher", e);
	    }catch (Exception e){
			throw new RuntimeException("Exception", e);
		}
	}
		 

		 /**
		  * The widget-triggered version of the ezofflinesync decision: the same dialog choice and
		  * sync start, with an empty JavaScript callback.
		  */
		 public void widgetSync()
		{
	            try
	            {
	            	// The application context is used to read the same default preferences the
	            	// activity uses.
	            	Context app = EZMaxApplication.getContext();
	                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	                
	            	EZMaxDBHelper dbHelper = new EZMaxDBHelper(mApp);

	            	// Without internet, an alert appears, but the method does not return; the sync
	            	// decision below still runs.
	            	if(!EZMaxHttpUtil.isInternetAvailable())
	            	{
	            		exAlertMsg(getString(R.string.unable_reach_server), getString(R.string.please_check_connection));
	            	}
	            	
	            	String sName = settings.getString("userToken", "");
	            	boolean initialSyncedFlag  = settings.getBoolean("InitialSynced", false);
	            	boolean autoSyncFlag = settings.getBoolean("autoSyncEnabled",false);
					boolean sqliteFlag = settings.getBoolean("serverSQLiteEnabled", false);

	            	// -1 means no previous sync is shown, and the sync starts without a dialog.
	            	long lastFullSyncTime = -1;
	            	File filesDir = mApp.getCacheDir();

	        		// The time is shown only when initial sync is done, the offline data belongs
	        		// to this user and offlineconfig.xml exists.
	        		if( initialSyncedFlag && sName.equalsIgnoreCase(dbHelper.getOfflineDataOwnerToken()) 
	        				&& EZMaxMediaUtil.bFileExistInMedia(filesDir.toString(), "offlineconfig.xml"))
	        		{
	        			lastFullSyncTime = settings.getLong("LastFullSyncTime", -1);
	        		}

	        		String msgContent = "";
					if( lastFullSyncTime != -1 )
	        		{
	        			msgContent = modifyLastFullSyncTime( lastFullSyncTime );
	        		}
					
	        		AlertDialog.Builder almSyncDialog = new AlertDialog.Builder(this);
	        		almSyncDialog.setTitle(getString(R.string.bounce_continue));
	        		almSyncDialog.setMessage(msgContent);
	        		almSyncDialog.setIcon(R.drawable.info);
	        		// Yes stops running syncs and waits for each; in SQLite mode it starts a full
	        		// sync, otherwise a regular one.
	        		almSyncDialog.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				
	    					// The wait blocks this click until the stopped sync calls
	    					// notifyMainThread.
	    					if(EZMaxBackgroundSync.getBackgroundIsRunning()){
	    						EZMaxBackgroundSync.setNeedKilled(true);
	    						waitMainThread();	
	    						Log.d("Background Sync", "Start Normal Sync");
	    					}
	    					

	    					if(mSqliteSync.getSqliteIsRunning()){
	    						mSyncUtil.setNeedKilled(true);
	    						waitMainThread();	
	    					}
	    					
	    					if(!sqliteFlag){
	    						startRegularSync(sName,"");
	    					}else{
	    						setIsFullSyncFlag(true);
	    						startSqliteSync(sName,"");
	    					}
	    				}
	    			});
	        		almSyncDialog.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});
	        		
	        		
	        		// Dialog with quick and full sync choices, shown when deltas exist or in
	        		// regular auto-sync mode.
	        		AlertDialog.Builder almQuickSyncDialog = new AlertDialog.Builder(this);
	        		almQuickSyncDialog.setTitle(getString(R.string.bounce_continue));
	        		almQuickSyncDialog.setMessage(msgContent);    		
	        		almQuickSyncDialog.setIcon(R.drawable.info);
	        		almQuickSyncDialog.setPositiveButton(getString(R.string.button_quick_sync), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	      
	    					if(EZMaxBackgroundSync.getBackgroundIsRunning()){
	    						EZMaxBackgroundSync.setNeedKilled(true);
	    						waitMainThread();	
	    						Log.d("Background Sync", "Start Quick Sync");
	    					}
	    					
	    					if(mSqliteSync.getSqliteIsRunning()){
	    						mSyncUtil.setNeedKilled(true);
	    						waitMainThread();	
	    					}
	    					
	    					if(!sqliteFlag){
	    						startRegularSync(sName,"");
	    					}else{
	    						startSqliteSync(sName,"");
	    					}
	    				}
	    			});
	        		// Full sync sets the flag before stopping the running syncs, so the new sync
	        		// sees it.
	        		almQuickSyncDialog.setNeutralButton(getString(R.string.button_full_sync), new DialogInterface.OnClickListener() {


	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					setIsFullSyncFlag(true);		
	    					
	    					if(EZMaxBackgroundSync.getBackgroundIsRunning()){
	    						EZMaxBackgroundSync.setNeedKilled(true);
	    						waitMainThread();
	    						Log.d("Background Sync", "Start Full Sync");
	    					}
	    					
	    					if(mSqliteSync.getSqliteIsRunning()){
	    						mSyncUtil.setNeedKilled(true);
	    						waitMainThread();	
	    						Log.d("Sqlite Sync", "Start Full Sync");
	    					}
	    					
	    					if(!sqliteFlag){
	    						startRegularSync(sName,"");
	    					}else{
	    						startSqliteSync(sName,"");
	    					}	    				
	    							    					
	    				}
	    			});
	        		almQuickSyncDialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});
	        	        		
	        		if( lastFullSyncTime != -1 )
	        		{
	        			// show dialogs accordingly
	        			if(!autoSyncFlag){
	        				// Same rule as the ezofflinesync branch: with auto sync off, deltas
	        				// decide between the quick/full dialog and yes/no.
	        				if( (EZMaxXMLUtil.getHasEntityDelta() || EZMaxXMLUtil.getHasSelectionDelta()) )
	        				{
	        					almQuickSyncDialog.show();
	        				}
	        				else
	        				{
	        					almSyncDialog.show();
	        				}
	        			}else{
	        				
	        				if( !sqliteFlag )
	        				{
		        				almQuickSyncDialog.show();	        					
	        				}else{
		        				if( (EZMaxXMLUtil.getHasEntityDelta() || EZMaxXMLUtil.getHasSelectionDelta()) )
		        				{
		        					almQuickSyncDialog.show();
		        				}
		        				else
		        				{
		        					almSyncDialog.show();
		        				}
	        				}
	        				
	        			}

	        		}
	        		else
	        		{
	        			// With no earlier sync, the sync starts directly, with no dialog.
	        			if(!sqliteFlag){
	        				startRegularSync(sName,"");
	        			}else{
	        				startSqliteSync(sName,"");
	        			}
	        		}
	            }
	            catch(Exception ex)
	            {
	            	exAlertMsg(getString(R.string.error_title_sync_error), ex.getMessage() );
	            }
			
		}

		 /**
		  * Asks for every listed permission at once when at least one is not yet granted, with
		  * request code 1. Exceptions are only printed.
		  */
		 public void grantPermissions() {
		 	try {
				final int PERMISSION_ALL = 1;
				final String[] PERMISSIONS_ALL = {
						Manifest.permission.INTERNET,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.VIBRATE,
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.READ_CONTACTS,
						Manifest.permission.RECEIVE_BOOT_COMPLETED,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.GET_ACCOUNTS,
						Manifest.permission.WAKE_LOCK,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_SMS,
						Manifest.permission.RECEIVE_SMS,
						Manifest.permission.BLUETOOTH,
						Manifest.permission.BLUETOOTH_ADMIN
				};

				// hasPermissions returns false on the first permission not granted.
				if (!hasPermissions(this, PERMISSIONS_ALL)) {
					ActivityCompat.requestPermissions(this, PERMISSIONS_ALL, PERMISSION_ALL);
				}
			} catch (Exception e) {
		 		e.printStackTrace();
			}
		}

		/**
		 * Returns true below Android M or when either argument is null. Otherwise it is true only
		 * if every permission is granted, checked through this activity's checkSelfPermission.
		 */
		@SuppressLint("NewApi")
		public boolean hasPermissions(Context context, String[] permissions) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
				for (String permission : permissions) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}
			return true;
		}
		 
		/**
		 * Read through isFullSyncFlag; the full-sync buttons set it before the sync starts.
		 */
		public static void setIsFullSyncFlag(boolean bState)
		{
			mIsFullSyncFlag = bState;
		}
		
		public static boolean isFullSyncFlag()
		{
			return mIsFullSyncFlag;
		}
		
		/**
		 * false turns redirect detection in onPageStarted back on; checkUrlDiff does this when the
		 * server changes.
		 */
		public static void setIsRedirectFlag(boolean bState)
		{
			m_urlRedirected = bState;
		}
		
		public static boolean isRedirectFlag()
		{
			return m_urlRedirected;
		}
		
		/**
		 * Written as true by onReceivedSslError; reset to false by checkUrlDiff.
		 */
		public static boolean isSslUntrusted()
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			return settings.getBoolean("SslUntrusted", false);
		}
		
		/**
		 * Set by getX509CertificateAndDownload, cleared by downloadRelatedFile before its second
		 * attempt and by checkUrlDiff.
		 */
		public static boolean needInstallCert()
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			return settings.getBoolean("NeedInstallCert", false);
		}
		
		/**
		 * Kept in preferences under ISFROMMANUAL so other components can tell a user-started sync
		 * from an automatic one; commit writes it synchronously.
		 */
		public static void setIsFromManualSync(boolean bState)
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("ISFROMMANUAL", bState);
			editor.commit();		
		}
		
		public static boolean getIsFromManualSync()
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			return settings.getBoolean("ISFROMMANUAL", false);
		}
		
		/**
		 * Wall-clock milliseconds; triggerAutoSync subtracts the last sync time from it.
		 */
		public long currentTime(){
			return System.currentTimeMillis();
		}
		
		/**
		 * Milliseconds elapsed since mStartTime.
		 */
		public long totalTime(long mStartTime){
			return System.currentTimeMillis()-mStartTime;
			
		}
		
		/**
		 * Milliseconds elapsed since mScanedTime.
		 */
		public long compareInterval(long mScanedTime){
			return System.currentTimeMillis()-mScanedTime;
			
		}

		/**
		 * Blocks the calling thread on the shared monitor, with no timeout, until notifyMainThread
		 * is called. When called from a dialog click, the UI thread is held here until the
		 * stopping sync calls notifyMainThread.
		 */
		public void waitMainThread(){
            synchronized (object) {
            	try {
         
            		object.wait();
            		
            	} catch (InterruptedException e) {
            		
            		// An interrupt only logs and returns, so the caller continues as if notified.
            		Log.d("Background Sync", "Main Thread Block");
            	}
            }
		}
		
        /**
         * Wakes every thread blocked in waitMainThread; a call when nobody is waiting is lost,
         * since no state is kept.
         */
        public static void notifyMainThread(){
            synchronized (object) {
           
            	object.notifyAll();  
            	Log.d("Background Sync", "Notify Main Thread");
            }
		}
    /**
     * This method will be invoked by the FingerprintHandler. It decrypts the stored
     * credentials and runs the stored callback script with them in the webview.
     */
    @Override
    public void onAuthenticated() {
        // Decrypts the stored password with the key-store key and stored IV and runs the saved
        // TOUCHIDCALLBACK with {"username":…,"password":…} in place of EZJSONRESULT. Every failure
        // is only logged, and the page gets no callback.
        try {

            // The dialog is closed first, so it disappears even when decryption fails.
            mFingerprintDialog.dismiss();

            SharedPreferences sharedPreferences = getSharedPreferences("credentials",this.MODE_PRIVATE);

            String deCipheredText = "";
            String iv = "";
            String usernameText = "";
            String enciptedText ="";
            usernameText = sharedPreferences.getString("username",null);
            enciptedText = sharedPreferences.getString("password",null);
            iv = sharedPreferences.getString("encryptionIv",null);
            // The IV from registration is required for CBC decryption.
            byte[] ivText= Base64.decode(iv, Base64.DEFAULT);
            byte[] enciptedBytes = Base64.decode(enciptedText, Base64.DEFAULT);

            // The same key alias that eztouchidregister encrypted with.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key1 = (SecretKey) keyStore.getKey("key", null); //cipher key;


            Cipher decipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // A key regenerated after the password was stored makes doFinal throw
            // BadPaddingException, which is logged below.
            decipher.init(Cipher.DECRYPT_MODE, key1, new IvParameterSpec(ivText));
            byte[] decipheredBytes = decipher.doFinal(enciptedBytes);

            deCipheredText = new String(decipheredBytes, "UTF-8");

            // JSONObject escapes both values, so the result is valid JSON.
            JSONObject doneObject = new JSONObject();
            doneObject.put("username", usernameText);
            doneObject.put("password",deCipheredText);

            String callBackScript=sharedPreferences.getString("TOUCHIDCALLBACK","");
            // No stored callback means nothing is sent to the page.
            if (callBackScript != null && callBackScript.length() > 0) {
                mWebView.loadUrl("javascript:" + callBackScript.replace("EZJSONRESULT", doneObject.toString()));
            }

        }
        catch(UserNotAuthenticatedException e){
            Log.d("Exception", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("Exception", e.toString());
        } catch (NoSuchPaddingException e) {
            Log.d("Exception", e.toString());
        } catch (IllegalBlockSizeException e) {
            Log.d("Exception", e.toString());
        } catch (InvalidKeyException e) {
            Log.d("Exception", e.toString());
        } catch (BadPaddingException e) {
            Log.d("Exception", e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            Log.d("Exception", e.toString());
        } catch (UnrecoverableKeyException e) {
            Log.d("Exception", e.toString());
        } catch (KeyStoreException e) {
            Log.d("Exception", e.toString());
        } catch (CertificateException e) {
            Log.d("Exception", e.toString());
        } catch (IOException e) {
            Log.d("Exception", e.toString());
        } catch (Exception e){
            Log.d("Exception", e.toString());
        }

    }

    /**
     * This method is invoked if authentication fails.
     */
    @Override
    public void onError() {
        //Authentication failed.
        Toast.makeText(
                mApp, getString(R.string.finger_print_failed),
                Toast.LENGTH_SHORT
        ).show();
    }
    
    /**
     * LocationListener callbacks do nothing; ezgps reads the last known location and GPS reporting
     * uses EZMapGPSTracker.
     */
    @Override
	public void onLocationChanged(Location location)
	{
		
	}
	
	/**
	 * No action when a provider is disabled.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
		
	}
	
	/**
	 * No action when a provider is enabled.
	 */
	@Override
	public void onProviderEnabled(String provider)
	{
		
	}
	
	/**
	 * No action on provider status changes.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}
}
