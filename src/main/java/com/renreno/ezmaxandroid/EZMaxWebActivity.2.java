package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.renreno.emmlogin.EZMaxLoginTask;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxfingerprint.FingerprintHandler;
import com.renreno.ezmaxmultiattach.AttachFilesActivity;
import com.renreno.ezmaxnfc.NfcUtils;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxNewClassWrapperUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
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

public class EZMaxWebActivity extends Activity implements LocationListener, FingerprintHandler.Callback { 
	
	public static WebView dataSelectWebView;
	private static String mEZMaxMobileSvrURL = "";
	private static String mEZPhotoUploadURL = "";
	private static String mEZScanURL = "";
	private static String mOfflineCacheDirURL = "";
	private static boolean mUseHTTPs;
	private static String mWebViewDocLinkURL = "";
	private static String mWonum;
	private static boolean m_urlRedirected;
	private static Object object=new Object();
	private URI mBarcodeScanUri;
	private FingerprintHandler fingerprintHelper;
	private KeyguardManager keyguardManager;
	private FingerprintManager fingerprintManager;
	private AlertDialog mFingerprintDialog;
	private FingerprintManager.CryptoObject cryptoObject;
	private String mCameraPhotoPath;
	private ValueCallback<Uri[]> mFilePathCallback;
	private SharedPreferences mPref;
	private WebView mWebView;
	private static Context mContext = EZMaxApplication.getContext();
	private static Uri mImageUri;
	private static boolean isFirstTimeLoad = false;
	private static boolean isFirstTimeLaunch = false;
	public static TextView databaseUpdateTextBar;
	public static ProgressBar progressLoadingBar;
	public static LinearLayout syncResultBar;
	public static TextView syncResultButton;
	private static boolean isNetworkFailReload = false;
	private EZMaxOfflineSyncProcUtil mSyncUtil;
	private EZMaxSqliteSync mSqliteSync;
	private final Activity mActivity = this;
	private final Context mApp = this;
	private final FingerprintHandler.Callback mCallback = this;
	private String mContentType = null;
	private String mContentExtension = null;
	private boolean isDownloadListener = false;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		final Activity activity = mActivity;

		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.webview);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			grantPermissions();
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		initServerVars();

		keyguardManager =
				(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager =
					(FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(mApp);

		databaseUpdateTextBar = (TextView) findViewById(R.id.databaseUpdateBar);
		progressLoadingBar = (ProgressBar) findViewById(R.id.databaseProgressBar);
		syncResultBar = (LinearLayout) findViewById(R.id.syncResultBar);
		syncResultButton = (TextView) findViewById(R.id.syncResultButton);

		syncResultBar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				boolean serverSQLiteEnabled = prefs.getBoolean("txPollingEnabled", false);
				String strUserToken = prefs.getString("userToken", "");
				EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
				if (serverSQLiteEnabled && mSqliteSync.getSyncIsSuccessed() && Integer.parseInt(EZMaxOfflineSyncProcUtil.getResponseErrorCount()) > 0) {
					Intent offlineTXSyncTxErr = new Intent(mContext,EZMaxOfflineTXSyncTxErrActivity.class);
					offlineTXSyncTxErr.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle mtbundle = new Bundle();
					mtbundle.putString("userToken", strUserToken);
					offlineTXSyncTxErr.putExtras(mtbundle);
					startActivity(offlineTXSyncTxErr);
				}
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
				}
				else {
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
		syncResultButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				String strUserToken = prefs.getString("userToken", "");
				boolean serverSQLiteEnabled = prefs.getBoolean("txPollingEnabled", false);
				EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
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

		dataSelectWebView = mWebView = (WebView) findViewById(R.id.mainWebview);

		// Always load pages from the network, never from the cache
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebView.addJavascriptInterface(
				new EZMaxJavaScriptInterface(mApp), getString(R.string.emm_offline_db_javascript_interface_name));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			String databasePath = getApplication().getPackageName();

			EZMaxNewClassWrapperUtil.setWebViewDatabaseEnabled(mWebView.getSettings(), true);
			EZMaxNewClassWrapperUtil.setWebViewDomStorageEnabled(mWebView.getSettings(), true);
			EZMaxNewClassWrapperUtil.setWebViewAppCache(mWebView.getSettings(), 1024L * 1024L * 8L, mApp.getCacheDir().toString(), true, true);
			EZMaxNewClassWrapperUtil.setWebViewDatabasePath(mWebView.getSettings(), getFilesDir().getPath() + databasePath+"/ezmaxmobile");
			EZMaxNewClassWrapperUtil.setLoadWithOverviewMode(mWebView.getSettings(), true);
			EZMaxNewClassWrapperUtil.setUseWideViewPort(mWebView.getSettings(), true);

			// Download handling
			mWebView.setDownloadListener(new DownloadListener() {
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					isDownloadListener = true;
					if(contentDisposition != null && !contentDisposition.equalsIgnoreCase("")) {
						Header cdHeader = new BasicHeader("Content-Disposition", contentDisposition);
						HeaderElement[] elements = cdHeader.getElements();
						String fileName = null;
						if(elements.length > 0) {
							HeaderElement element = elements[0];
							NameValuePair nameValuePair = element.getParameterByName("filename");
							fileName = nameValuePair != null ? nameValuePair.getValue() : null;
						}
						if(fileName != null) {
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							int index = fileName.lastIndexOf(".");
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
					if (mFilePathCallback != null) {
						mFilePathCallback.onReceiveValue(null);
					}
					mFilePathCallback = filePathCallback;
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
							mCameraPhotoPath = "file:"+photoFile.getAbsolutePath();
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(photoFile));
						} else {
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
					Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
					chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
					chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
					startActivityForResult(chooserIntent, 80000);
					return true;
				}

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

				public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
						long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
					quotaUpdater.updateQuota(estimatedSize);
				}
			});

		} else {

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

		mWebView.setWebViewClient(new WebViewClient() {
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

			@Override
			public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
				try {
					KeyChainAliasCallback callback = new KeyChainAliasCallback() {
						@Override
						public void alias(String alias) {
							try {

								PrivateKey key = KeyChain.getPrivateKey(mContext, alias);
								X509Certificate[] chain = KeyChain.getCertificateChain(mContext, alias);
								request.proceed(key, chain);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					KeyChain.choosePrivateKeyAlias(EZMaxWebActivity.this, callback, null, null, null, -1, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				final SharedPreferences.Editor editor = prefs.edit();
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
				if (prefs.getString("ProcessAnyway", "NO").equalsIgnoreCase("no") || !isServerHost(error.getUrl())) {
					alertmsg.show();
				}
				else {
					handler.proceed();
					SslCertificate sslCert = error_final.getCertificate();
					getX509CertificateAndDownload(sslCert);
				}
			}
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
					Field f = SslCertificate.class.getDeclaredField("mX509Certificate");
					f.setAccessible(true);
					X509Certificate x509Cert = (X509Certificate) f.get(sslCert);
					String cer = x509Cert.toString();
					int basicConstraint = x509Cert.getBasicConstraints();
					if (x509Cert.getExtendedKeyUsage() != null) {
						cer = cer.substring(cer.indexOf("CA Issuers"),cer.length());
						String[] list = cer.split(System.getProperty("line.separator"));
						String url = "";
						for (int i=0;i<list.length;i++) {
							if (list[i].indexOf("http://")>=0) {
								url = list[i].substring(list[i].indexOf("http"),list[i].length());
								break;
							}
						}
						editor.putBoolean("NeedInstallCert", true);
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

			private void downloadIntermediateCert(String url) {
				try {
					URL mUrl = new URL(url);
					InputStream is = mUrl.openStream();
					File mediaStorageDir = new File(mContext.getCacheDir().toString() + "/EMM Download/");
					if (!mediaStorageDir.exists()) {
						mediaStorageDir.mkdirs();
					}
					File file = new File(mediaStorageDir, "test.crt");
					FileOutputStream fos = new FileOutputStream(file);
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
				}
			}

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
				if( view != null) {
					alertBox.show();
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				String offlineURL = null;
				boolean bCanDisplay = false;
				try {
					if(isDownloadListener) {
						isDownloadListener = false;
						return;
					}
					if(errorCode != ERROR_CONNECT && errorCode != ERROR_HOST_LOOKUP && errorCode != ERROR_TIMEOUT &&
							errorCode != ERROR_UNKNOWN && errorCode != ERROR_IO && errorCode != ERROR_FILE_NOT_FOUND) {
						return;
					}

					m_failedURL = failingUrl;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(mApp);
						String strUserToken = prefs.getString("userToken", "");
						boolean initialSynced = prefs.getBoolean("InitialSynced", false);
						EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
						offlineURL = helper.getUserBounceBounceUrl(strUserToken);
						File tempDir = mApp.getCacheDir();
						if (initialSynced && failingUrl.equalsIgnoreCase(mEZMaxMobileSvrURL)
								&& strUserToken.length() > 0 && helper.isOfflineReady(strUserToken) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							String strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, null);
							view.loadUrl(strPageURL);
						} else if (initialSynced && offlineURL != null && offlineURL.length() > 0 && strUserToken.length() > 0 && helper.isOfflineReady(strUserToken) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							bCanDisplay = true;
						}
					}
				} catch (Exception e){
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
					if (bCanDisplay) {
						String url = null;
						WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
						if(mWebBackForwardList.getCurrentIndex()>0) {
							int cnt = mWebBackForwardList.getCurrentIndex();
							url = mWebBackForwardList.getItemAtIndex(cnt - 1).getUrl();
						}
						if (url == null || url.startsWith("http") || url.startsWith("https")) {
							if(EZMaxHttpUtil.isMatchingOfflineVSOnlineApp(failingUrl, mOfflineCacheDirURL, offlineURL, "offline")) {
								alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_wish_work_offline));
							} else {
								alertmsg.setMessage(description2 + "\n\n" + getString(R.string.bounce_continue_offline) + "\n"
										+ getString(R.string.bounce_continue));
							}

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
														if (!helper.processUserHtmlFromOfflineSQLDB(jsonParam,szfullpath, xslxform, offlineURL)) {
															throw new RuntimeException(getString(R.string.runtime_error_processing_offline_html));
														}
													}
													else {
														String[] natives = xslxform.split("/");
														String err = getString(R.string.offline_file_not_exist) + natives[natives.length - 2] + "/" + natives[natives.length - 1];
														throw new RuntimeException(err);					
													}																
												}
												if (xslxform.startsWith("/")) {			
													xslxform = "file://" + szfullpath + xslxform;
												} else {								
													xslxform = "file://" + szfullpath + "/" + xslxform;
												}
												if (EZMaxJavaScriptInterface.mEZBounceRoute.length() > 0) {
													xslxform = xslxform + EZMaxJavaScriptInterface.mEZBounceRoute;
												}
												mWebView.loadUrl(xslxform);

											} catch (Exception e){ 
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
							alertmsg.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {						
									mWebView.reload();
									isNetworkFailReload = true;
								}
							});
						} else {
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
				try {
					URI serverURI = null;
					URI loadingUri = null;
					serverURI = new URI(mEZMaxMobileSvrURL);
					loadingUri = new URI(url);
					String serverHost = serverURI.getHost();
					String urlHost = loadingUri.getHost();
					if (serverHost.equalsIgnoreCase(urlHost) && (url.toUpperCase().indexOf("/TOLOGIN")>-1)) {
						m_urlRedirected = true;	
					} else if (!(serverHost.equalsIgnoreCase(urlHost)) && (url.toUpperCase().indexOf("/TOLOGIN")>-1)) {
						// A redirect to /toLogin on another host: store that host as the new server
						String redirectScheme = loadingUri.getScheme();
						if(redirectScheme.equalsIgnoreCase("http") || redirectScheme.equalsIgnoreCase("https")) {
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

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					if (isNetworkFailReload) {
						isNetworkFailReload = false;						
					}					
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(mApp);
					final SharedPreferences.Editor editor1 = prefs.edit();
					if(prefs.getBoolean("IsUrlChanged", false)) {
						view.loadUrl("javascript:$(function(){localStorage.clear(); sessionStorage.clear();});");
						editor1.putBoolean("IsUrlChanged", false);
						editor1.commit();
					}
					JSONObject nativeFeatures = new JSONObject();
					boolean nfcAvailable = NfcUtils.checkNfcAvailability(EZMaxWebActivity.this);
					try {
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
						view.loadUrl("javascript:$(function(){enableNativeAppOfflineFeatures(); changeNativeAppLoginAction();});");
						String strUserToken = prefs.getString("userToken", "");
						final SharedPreferences.Editor editor2 = prefs.edit();
						if (strUserToken != null && strUserToken.length() > 0) {
							EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
							txCnt = helper.getUserTxCount(strUserToken);
							if (txCnt > 0) {
								view.loadUrl("javascript:showOfflineSyncNeededStatus('"+  String.valueOf(txCnt) +"')");
							}

							try {
								if (EZMaxJavaScriptInterface.mEZCheckJsonArray != null && EZMaxJavaScriptInterface.mEZCheckJsonArray.length() > 0) {
									File tempDir = mApp.getCacheDir();
									JSONArray jsonRoot = new JSONArray(EZMaxJavaScriptInterface.mEZCheckJsonArray);
									for (int idx = 0; idx < jsonRoot.length(); idx++) {
										JSONObject JSONObj = jsonRoot.getJSONObject(idx);
										if(JSONObj != null) {
											String sqlselect = null;
											String jsCallback = null;
											try {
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
								EZMaxJavaScriptInterface.mEZCheckJsonArray = null;																
								if (url.startsWith("file://")){
									editor2.putString("LASTCONNMODE", "OFFLINE");								
								} else if (url.startsWith("http")){
									editor2.putString("LASTCONNMODE", "ONLINE");									
								}

								boolean autoSyncEnabled = prefs.getBoolean("autoSyncEnabled", false);
								boolean serverSQLiteEnabled = prefs.getBoolean("serverSQLiteEnabled", false);
								boolean serverTxSQLiteEnabled = prefs.getBoolean("txPollingEnabled", false);

								if (autoSyncEnabled && serverSQLiteEnabled) {

									if (url.startsWith("file://")) {
										editor2.putBoolean("ISONLINE", false);
										editor2.commit();
										if (mSqliteSync.getSqliteIsRunning()) {
											databaseUpdateTextBar.setVisibility(View.VISIBLE);
											progressLoadingBar.setVisibility(View.VISIBLE);
										}
										else {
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
						editor2.putString("LASTVISITEDURL", url);
						editor2.commit();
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
						path = path.replace(".html#", ".html?/#");
						if(path.contains("?")) {
							path = path.substring(0, path.indexOf("?"));
						}
						InputStream is;
						File mainPage = new File(path);
						is = new FileInputStream(mainPage);
						String type = path.substring(path.lastIndexOf(".")+1, path.length());
						type = type.toLowerCase();
						String mime = "";
						if(type != null) {
							MimeTypeMap mime2 = MimeTypeMap.getSingleton();
							mime = mime2.getMimeTypeFromExtension(type);
						}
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
						return null;
					}
				}
				return null;
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mApp);
				String strUserToken = prefs.getString("userToken", "");
				final SharedPreferences.Editor editor = prefs.edit();
				EZMaxDBHelper helper = new EZMaxDBHelper(mApp);
				String strPageURL = "";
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
							return false;
						}
						view.loadUrl(strPageURL);
						return true;
					}
				}
				else {
					isFirstTimeLoad = false;
				}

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
						mEZPhotoUploadURL = URLDecoder.decode(mEZPhotoUploadURL, "UTF-8");
						mEZPhotoUploadURL = EZMaxHttpUtil.fixEMMServerUrlEncoding(mEZPhotoUploadURL);
						mWebViewDocLinkURL = mWebView.getUrl();
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(mEZPhotoUploadURL, "UTF-8");
						mWonum = mapParas.get("ownerId");
						if (mWonum == null || mWonum.length() == 0)
							mWonum = "";
						editor.putBoolean("IsEZImage", false);
						editor.commit();
						boolean videoEnabled = prefs.getBoolean("videoEnabled", false);						
						Intent myIntent = new Intent(EZMaxWebActivity.this, AttachFilesActivity.class);
						myIntent.putExtra("uploadUrl", mEZPhotoUploadURL);
						myIntent.putExtra("wonum", mWonum);
						
						startActivityForResult(myIntent, 8000);
						
						return true;
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
						return true;
					}
				} else if(url.startsWith("ezimage")){
					try {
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
						editor.putBoolean("IsEZImage", true);
						editor.commit();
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
									startActivityForResult(Intent.createChooser(intent, getString(R.string.attachment_chooser_photo_gallery)), 300);
								} else if (which == 1) {
									try {
										String fileName = getString(R.string.attachment_filename_newphoto);
										ContentValues values = new ContentValues();
										values.put(MediaStore.Images.Media.TITLE, fileName);
										values.put(MediaStore.Images.Media.DESCRIPTION,getString(R.string.attachment_description_image_capture_by_camera));
										mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
										//create new Intent
										Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
										startActivityForResult(intent, 100);
									} catch (Exception e) {
										Intent cameraIntent = new Intent(mApp, EZMaxCustomCameraActivity.class);																
										startActivityForResult(cameraIntent, 100);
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
						mBarcodeScanUri = new URI(mEZScanURL);
						Intent intent = new Intent(mApp, CaptureActivity.class);
						intent.setAction("com.google.zxing.client.android.SCAN");
						startActivityForResult(intent, 400);
						return true;
					} catch (Exception ex) {
						promptAlertMsg(getString(R.string.error_title_error), ex.getMessage());
						return true;
					}
				} else if(url.startsWith("ezformscan")){
					try {
						mEZScanURL = url.replace("ezformscan://?cb=", "");
						mEZScanURL = mEZScanURL.replace("ezformscan://", "");
						Intent intent = new Intent(mApp, CaptureActivity.class);
						intent.setAction("com.google.zxing.client.android.SCAN");
						startActivityForResult(intent, 500);
						return true;
					} catch (Exception ex) {
						promptAlertMsg(getString(R.string.error_title_error), ex.getMessage());
						return true;
					}
				} else if (url.startsWith("ezofflinesync") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					try {
						boolean isAvailable = EZMaxHttpUtil.isInternetAvailable();
						if(!isAvailable) {
							promptAlertMsg(getString(R.string.unable_reach_server), getString(R.string.please_check_connection));
							return true;
						}
						File tempDir = mApp.getCacheDir();
						long originalSyncTime = -1;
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
						if (initialSynced && syncUserToken.equalsIgnoreCase(helper.getOfflineDataOwnerToken()) && EZMaxMediaUtil.bFileExistInMedia(tempDir.toString(), "offlineconfig.xml")) {
							originalSyncTime = prefs.getLong("LastFullSyncTime",-1);
						}
						String info = "";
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

								if (!serverSQLiteEnabled) {
									startRegularSync(syncUserToken, strJsCallBack);
								}
								else {
									setIsFullSyncFlag(true);
									startSqliteSync(syncUserToken, strJsCallBack);
								}

							}});
						OSyncPopUp.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								;
							}});
						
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
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							url = url.replace("ezofflinepageview://", "");
							if(url.startsWith("?")) {
								throw new RuntimeException(getString(R.string.runtime_incorrect_url_format));
							}
							File tempDir = mApp.getCacheDir();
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
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) { 
						try {
							String jsonParam = null;
							strUserToken = prefs.getString("userToken", "");
							boolean initialSynced = prefs.getBoolean("InitialSynced", false);
							File tempDir = mApp.getCacheDir();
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
							helper.storeOfflineDefaultUrl(url);
							if(mapParas.containsKey("jsonParam")) {
								jsonParam =  mapParas.get("jsonParam");
								if(jsonParam == null || jsonParam.length() == 0) {
									throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
								}
								strPageURL = loadOfflineDefaultPage(tempDir, strUserToken, helper, jsonParam);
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
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							mActivity.setTitle(getString(R.string.ezform_title_loading));
							mActivity.setProgress(1);

							File tempDir = mApp.getCacheDir();
							strUserToken = prefs.getString("userToken", "");
							boolean initialSynced = prefs.getBoolean("InitialSynced", false);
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
										return true;
									}
								}
								else {
									String[] natives = xslxform.split("/");
									String err = getString(R.string.offline_file_not_exist) + natives[natives.length - 2] + "/" + natives[natives.length - 1];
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
					if (!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						try {
							mActivity.setTitle(getString(R.string.ezform_title_loading));
							mActivity.setProgress(1);

							File tempDir = mApp.getCacheDir();
							strUserToken = prefs.getString("userToken", "");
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

							String insertReturn = helper.updateOfflineSQLDB(jsonParam, false, null, null, "ezxformupdate");
							if (insertReturn != null & insertReturn.length() > 0) {
								if (jsonReloadParam != null && jsonReloadParam.length() > 0 && xslxform != null && xslxform.length() > 0) {
									String szfullpath = tempDir.toString();
									String szurl = null;
									Document XMLDoc = null;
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
											String err = getString(R.string.offline_file_not_exist) + natives[natives.length - 2] + "/" + natives[natives.length - 1];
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

							String insertReturn = helper.insertOfflineSQLDB(jsonParam, false, null, null, "ezdbinsert");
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
				} else if(url.startsWith("ezdbaction") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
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
							Log.d("JsonParam",jsonParam);

							if(jsonParam == null || jsonParam.length() == 0) {
								throw new RuntimeException(getString(R.string.runtime_sql_select_json_not_provided));
							}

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
					try {
						strUserToken = prefs.getString("userToken", "");

						boolean videoEnabled = prefs.getBoolean("videoEnabled", false);
						File tempDir = mApp.getCacheDir();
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
						myIntent.putExtra("isoffline", true);
						startActivityForResult(myIntent, 3000);

						return true;
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
						return true;
					}
				} else if(url.startsWith("ezdoclink") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){

					try {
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
							attachURL = helper.getOfflineDocUrl(docID);
							type = attachURL.substring(attachURL.lastIndexOf(".")+1, attachURL.length());
							type = type.toLowerCase();

							if(type != null) {
								MimeTypeMap mime2 = MimeTypeMap.getSingleton();
								mime = mime2.getMimeTypeFromExtension(type);
								Log.d("Type",mime);
							}
						}
						helper.markAttachmentAccessed(1,"_id = '"+(docID != null ? docID.replace("'", "''") : docID)+"'");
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
							final File storageDir = new File(Environment.getExternalStorageDirectory() +"/EMM Folders/EMM Download/");
							if (!storageDir.exists()) {
								storageDir.mkdirs();
							}
							File destFile = new File(storageDir, "display."+type);
							String dest = destFile.getPath();
							Boolean result = EZMaxMediaUtil.bCopyFile(attachURL, dest);
							displayOfflineFile(dest, mime);
						}

					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	
					}
					return true;
				} else if (url.startsWith("ezdocrequest") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()) {
						if (mSqliteSync.getSqliteIsRunning()) {						
							promptAlertMsg(getString(R.string.please_wait), getString(R.string.please_wait_until_background_sync_finish));
						}
						else {
							String strJsCallBack = null;
							url = url.replace("ezdocrequest://","http://");
							Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
							strJsCallBack = mapParas.get("jsCallBack");
							try{
								String jsonParam =  mapParas.get("jsonParam");
								JSONObject jsonObj = new JSONObject(jsonParam);
								JSONArray jsonRoot = jsonObj.getJSONArray("requests");
								int itemid = 0;
								for (int idx = 0; idx < jsonRoot.length(); idx++) {
									ContentValues DRValue = new ContentValues();
									JSONObject J_topObject = jsonRoot.getJSONObject(idx);
									itemid = helper.updateEMMDocRequest(J_topObject, itemid,mSqliteSync.getSqliteIsRunning());
								}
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
					try {
						String strJsCallBack = null;
						url = url.replace("ezgps://","http://");
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						strJsCallBack = mapParas.get("jsCallBack");
						LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
						List<String> providers = locationManager.getProviders(false);
						Location location = null;
						try{
							for(int idx = providers.size()-1; idx >= 0;idx-- ) {
								location = locationManager.getLastKnownLocation(providers.get(idx));
								if(location != null)
									break;
							}
						} catch(SecurityException e) {
						}
						JSONObject gpsJsonObj = new JSONObject();
						gpsJsonObj.put("ISUPDATING", false);
						if(location != null) {
							gpsJsonObj.put("HACCURACY", location.getAccuracy());
							gpsJsonObj.put("VACCURACY", location.getAccuracy());
							gpsJsonObj.put("LONGITUDE", location.getLongitude());
							gpsJsonObj.put("LATITUDE", location.getLatitude());
							gpsJsonObj.put("PROVIDER", location.getProvider());
						} else {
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
						if ((strJsCallBack != null && strJsCallBack.length() > 0 )){
							mWebView.loadUrl("javascript:" + strJsCallBack.replace("EZJSONRESULT",gpsJsonObj.toString()) );
						}
					} catch (Exception e) {
						promptAlertMsg(getString(R.string.error_title_error), e.getMessage());	

					}
					return true;
				}else if (url.startsWith("ezmap") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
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
					url = url.replace("ezmap://","http://");
					Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
					strJsEvent = mapParas.get("event").toString();
					strJsAction = mapParas.get("action").toString();
					mWebView.loadUrl("javascript:(function(){" + strJsAction + "; return false;})();");
					return true;
				} else if (url.startsWith("ezprint") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					try {
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if (mBluetoothAdapter == null) {
							promptAlertMsg(getString(R.string.bluetooth_error), getString(R.string.bluetooth_not_supported));
						}
						else {
							if (mBluetoothAdapter.isEnabled()) {
								Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
								if (pairedDevices.size() > 0) {
									BluetoothDevice device = pairedDevices.iterator().next();
									String printMacAddress = device.getAddress();
									try {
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
					Intent prefIntent = new Intent(getApplicationContext(), EZMaxAppPrefActivity.class);
					startActivityForResult(prefIntent, 1000);
					return true;
				} else if (url.startsWith("eztouchidregister") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						url = url.replace("eztouchidregister://","http://");
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						boolean enableTouchID = Boolean.parseBoolean(mapParas.get("enableTouchID"));
						SharedPreferences credPrefs = getSharedPreferences("credentials",0);
						final SharedPreferences.Editor credEditor = credPrefs.edit();
						credEditor.putBoolean("ENABLETOUCHID",enableTouchID);
						credEditor.apply();
						if(enableTouchID) {
							String jsonParam =  mapParas.get("jsonParam");
							JSONObject jsonObject = new JSONObject(jsonParam);

							String userName = jsonObject.getJSONObject("user").optString("username", "");
							String password = jsonObject.getJSONObject("user").optString("password", "");
							SecretKey key = createKey();
							Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
							cipher.init(Cipher.ENCRYPT_MODE, key);
							byte[] iv = cipher.getIV();
							byte[] encrypted = cipher.doFinal(password.getBytes("UTF-8"));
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
					try {
						String strJsCallBack = null;
						url = url.replace("eztouchid://","http://");
						Map<String, String> mapParas = EZMaxHttpUtil.parseQueryParameters(url, "UTF-8");
						strJsCallBack = mapParas.get("jsCallback");
						SharedPreferences credPrefs = getSharedPreferences("credentials",0);
						final SharedPreferences.Editor credEditor = credPrefs.edit();
						credEditor.putString("TOUCHIDCALLBACK",strJsCallBack);
						credEditor.apply();
						boolean enableTouchID = credPrefs.getBoolean("ENABLETOUCHID",false);
						if(enableTouchID) {

							LayoutInflater inflater = getLayoutInflater();
							View dialogLayout = inflater.inflate(R.layout.custom_finger_print_auth_dialog, null);
							Button cancelButton = (Button)dialogLayout.findViewById(R.id.fingerprint_cancel);
							AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
							builder.setTitle(getString(R.string.finger_print_ezmaxmobile));
							builder.setView(dialogLayout);
							builder.setCancelable(false);
							mFingerprintDialog = builder.show();
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									fingerprintHelper.stopAuth();
									mFingerprintDialog.dismiss();
								}
							});

							String username = credPrefs.getString("username",null);
							String password = credPrefs.getString("password",null);
							String encryptionIv = credPrefs.getString("encryptionIv", null);
							byte[] ivBytes = Base64.decode(encryptionIv, Base64.DEFAULT);
							byte[] passwordBytes = Base64.decode(password, Base64.DEFAULT);
							KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
							keyStore.load(null);
							SecretKey key = (SecretKey) keyStore.getKey("key", null);
							Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
							cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
							byte[] plainText = cipher.doFinal(passwordBytes);
							String decryptedText = new String(plainText, "UTF-8");
							cryptoObject = new FingerprintManager.CryptoObject(cipher);
							fingerprintHelper = new FingerprintHandler(mApp, mCallback);
							fingerprintHelper.startAuth(fingerprintManager, cryptoObject);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					return true;
				}else if (url.startsWith("tel")  || url.startsWith("sms") || url.startsWith("mailto")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} else if(url.startsWith("ez") || url.startsWith("EZ")){
					promptAlertMsg(getString(R.string.error_title_unsupported), getString(R.string.msg_not_supported));	
					return true;					
				}
				return false;
			}

			class DownloadIntermediateCertificate extends AsyncTask<String, Void, String> {
				ProgressDialog downloadProgress = new ProgressDialog(EZMaxWebActivity.this);

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected String doInBackground(String... urls) {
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

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			String strNotification =  extras.getString("notificationurl");
			String strWidget =  extras.getString("WIDGETURL");
			boolean WidgetSync = extras.getBoolean("SYNCWITHSERVER", false);

			if(strNotification != null && strNotification.length()>0){
				if(strNotification.startsWith("/")) {
					mWebView.loadUrl(mEZMaxMobileSvrURL+strNotification);
				}else{
					mWebView.loadUrl(mEZMaxMobileSvrURL+"/"+strNotification);
				}
			}else if(strWidget != null && strWidget.length()>0){
				if(strWidget.startsWith("/")) {
					mWebView.loadUrl(mEZMaxMobileSvrURL+strWidget);
				}else{
					mWebView.loadUrl(mEZMaxMobileSvrURL+"/"+strWidget);
				}
			}else if(WidgetSync){
				widgetSync();
				mWebView.loadUrl(mEZMaxMobileSvrURL);
			}else{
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
		}else{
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

		mWebView.requestFocus();

		// making virtual keyboard hide until user press some key or use click event
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);

	}
}
