package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxErrorLogSingleton;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Screen that runs the offline sync as soon as it opens and again on the Sync button, listing each
 * progress message in the list view.
 */
public class EZMaxOfflineSyncActivity extends Activity implements View.OnClickListener {
	private boolean mUseHTTPs = false;
	private String mEZMaxMobileSvrURL = "";
	private final Context mApp = this;
	private ArrayList<String> listItems = new ArrayList<String>();
	private String mLoginUserToken = null;
	private String mJsCallBack = null;
	private File mCacheDir = null;
	private boolean mInitSyncFail = false;
	private boolean mTransSuccess = false;
	private String mLastFullSyncTimeStamp = "";
	private long mLastFullSyncTime = -1;
	private EZMaxErrorLogSingleton mSingletonLog;

	private Button mDone;
	private Button mSync;
	private Button mError;
	private Button mEmail;

	private ListView syncListView;
	private ArrayAdapter<String> adapter;
	
	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	
	private static final String TX_FILE_UPLOAD_NOTIFICATION_JSON_ELEMENT_NAME = "fileuploadinfo";
	public static final String TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME = "TXDBACTION";
	public static final String TX_DELTA_RECORD_REPLACE_KEY = "R";
	public static final String TX_DELTA_RECORD_DELETE_KEY = "D";
	private static final int TX_ERRLIST_ACTIVITY_REQUEST_CODE = 100;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.synclistview);
		Bundle bundle = getIntent().getExtras();
		mLoginUserToken = bundle.getString("userToken");
		mJsCallBack = bundle.getString("jsCallBack");
		
		mCacheDir = mApp.getCacheDir();
		emmDBHelper = new EZMaxDBHelper(this.getApplicationContext());
		emmSqliteDb = emmDBHelper.getWritableDatabase();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mUseHTTPs = prefs.getBoolean("useSecurePort", false);
		if (mUseHTTPs == false)
			mEZMaxMobileSvrURL = "http://" + prefs.getString("hostUrl", "");
		else
			mEZMaxMobileSvrURL = "https://" + prefs.getString("hostUrl", "");

		mDone = (Button) findViewById(R.id.buttonDone);
		mDone.setOnClickListener(this);

		mSync = (Button) findViewById(R.id.buttonSync);
		mSync.setOnClickListener(this);
		
		mError = (Button) findViewById(R.id.buttonError);
		mError.setOnClickListener(this);
		
		mEmail = (Button) findViewById(R.id.buttonEmail);
		mEmail.setOnClickListener(this);
		
		adapter = new ArrayAdapter<String>(this, R.layout.listitem, listItems);
		syncListView = (ListView) findViewById(R.id.listSync);
		syncListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		syncListView.setAdapter(adapter);

		// Must run before the task starts, because doInBackground writes to mSingletonLog, which
		// is only assigned here.
		writeSyncLog();
		new ExecuteSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void writeSyncLog() {
		mSingletonLog = EZMaxErrorLogSingleton.getInstance();

		// A delta log is used only when the offline data belongs to this user token and a cached
		// offlineconfig.xml exists; otherwise the files in the sync log folder are deleted and an
		// initial log is started.
		if (mCacheDir != null && mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken())
				&& EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml")) {
			if (mInitSyncFail) {
				mSingletonLog.initSyncLog();
			} else {
				mSingletonLog.deltaSyncLog();
			}
		} else {
			String m_strFilePath = Environment.getExternalStorageDirectory() + getString(R.string.offlinesync_folder_filename);
			File dir = new File(m_strFilePath);
			if (dir.isDirectory()) {
				// list() returns null when the folder cannot be read, so that case is treated as
				// an empty folder.
				String[] children = (dir.list() == null) ? new String[0] : dir.list();
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}
			}
			mSingletonLog.initSyncLog();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == TX_ERRLIST_ACTIVITY_REQUEST_CODE) {
			// The error button is disabled only once this user has no transaction errors left
			// after the error list closes.
			if (emmDBHelper.getUserTxErrorCount(mLoginUserToken) == 0) {
				mError.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.error_grayscale, 0);
				mError.setEnabled(false);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonDone:
				finish();
				break;
			case R.id.buttonSync:
				if (isInternetAvailable() == false) {
					alertMessage(getString(R.string.internet_unavailable), getString(R.string.please_connect_before_sync));
				} else {
					writeSyncLog();
					new ExecuteSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			case R.id.buttonError:
				Intent intent = new Intent(mApp, EZMaxOfflineSyncTxErrActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				Bundle bundle = new Bundle();
				bundle.putString("userToken", mLoginUserToken);
				intent.putExtras(bundle);
				startActivityForResult(intent, TX_ERRLIST_ACTIVITY_REQUEST_CODE);				
				break;
			case R.id.buttonEmail:
				try {
					ArrayList<Uri> email_attachments = new ArrayList<Uri>(); 
					String m_strFilePath = Environment.getExternalStorageDirectory() + getString(R.string.offlinesync_folder_filename);
					File dir = new File(m_strFilePath);
					if (dir.isDirectory()) {
						String[] children = (dir.list() == null) ? new String[0] : dir.list();
						for (int i = 0; i < children.length; i++) {
							// Every file in the sync log folder is attached; if there are none, an
							// alert is shown instead of opening the mail chooser.
							email_attachments.add(Uri.parse(Uri.fromFile(new File(dir, children[i])).toString()));
						}
					}
					
					Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
					email.setType("text/html");
					if (email_attachments.size() > 0) {
						email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.offlinesync_email_subject));
						email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, email_attachments);
						startActivity(email);						
					} else {
						alertMessage(getString(R.string.offlinesync_title_alert), getString(R.string.offlinesync_alert_no_attachment));
					}
				} catch (ActivityNotFoundException ex) {
					alertMessage(getString(R.string.error_title_error), getString(R.string.offlinesync_alert_associate_email));
				}
				
				break;

			default:
				break;
		}
	}

	/**
	 * Static and based on the application context, so it works without an activity instance;
	 * returns false when there is no active network.
	 */
	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) (EZMaxApplication.getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null){
			info.isConnected();
		}
		return info != null && info.isConnected();
	}

	public void alertMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	/**
	 * Progress values are message strings for the list, and the result is true only when the whole
	 * sync finished.
	 */
	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {
		private ProgressDialog pd;
		private boolean bReuseSyncInterruptData = true;
		private boolean bReuseInitialSyncData = true;

		@Override
		protected void onPreExecute() {
			// Keeps the device awake while the sync runs.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Indeterminate and not cancelable, so the user cannot leave the dialog during a sync.
			pd = ProgressDialog.show(mApp, null, getString(R.string.offlinesync_syncing_data), true, false);
			pd.getWindow().setDimAmount((float) 0.1);
			bReuseSyncInterruptData = true;
			// Cleared on each run, so the list shows only the current sync.
			listItems.clear();
			addSyncItems(getString(R.string.offlinesync_sync_started), true);
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean bRet = true;

			if (EZMaxHttpUtil.isCellularAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_via) + " " + EZMaxHttpUtil.getNetworkClass(mApp) + "...", null);
			} else if (EZMaxHttpUtil.isWiFiAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_wifi), null);
			} else if (EZMaxHttpUtil.isEthernetAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_ethernet), null);
			}

			String networkSpeedLane = EZMaxHttpUtil.getNetworkSpeed(mApp);
			mSingletonLog.writeLog(networkSpeedLane);
			
			publishProgressAndWriteLog(getString(R.string.offlinesync_contact_server), null);
			String strOfflineConfigFile = EZMaxHttpUtil.getXmlEMMOfflineConfig(mEZMaxMobileSvrURL.endsWith("/") ? mEZMaxMobileSvrURL + "offline/offlineconfig.xml" : mEZMaxMobileSvrURL + "/offline/offlineconfig.xml");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
			SharedPreferences.Editor prefEdit = prefs.edit();
			// The raw server response is saved before parsing, so it is kept even when parsing
			// fails below.
			prefEdit.putString("ConfigString", strOfflineConfigFile);
			prefEdit.commit();

			publishProgressAndWriteLog(getString(R.string.offlinesync_reading_offline_config), null);
			try {
				Document doc = EZMaxXMLUtil.getXMLDocfromString(strOfflineConfigFile);
				// Any exception thrown here is caught at the end, shown in the list, and makes the
				// task return false.
				if (doc == null)
					throw new RuntimeException(getString(R.string.runtime_server_config_error));
				else {
					String nodeError = EZMaxXMLUtil.getNodeValue(doc.getDocumentElement(), "ERROR");
					if ((nodeError != null) && !(nodeError.equalsIgnoreCase("")))
						throw new RuntimeException(String.format(getString(R.string.runtime_server_config_error), nodeError));
					else {
						String strTxServerTimeStamp = getTxServerTimeStamp(doc, mLoginUserToken);
						// Taken before the sync work, so mLastFullSyncTime marks when this sync
						// started.
						long lLocalTime = System.currentTimeMillis();
						boolean bInitialSynced = prefs.getBoolean("InitialSynced", false);
						// The delta path needs all four conditions: an earlier initial sync, no
						// forced full sync, the same data owner and a cached config. Otherwise
						// every table is rebuilt.
						if (bInitialSynced && !EZMaxWebActivity.isFullSyncFlag() && mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken()) && EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml")) {
							
							// mTransSuccess is set true only when there are no pending transaction
							// errors. If it is not true after the commit, the sync stops before
							// any table or config is touched.
							if (emmDBHelper.getUserTxErrorCount(mLoginUserToken) == 0) {
								mTransSuccess = true;						
							}
							
							commitUserTransactions(doc, mLoginUserToken);
							if (!mTransSuccess) {
								return false;
							}

							Node fileCache = EZMaxXMLUtil.getXmlNodeFromFilebyTagName(mCacheDir.toString(), "offlineconfig.xml", getString(R.string.offline_config_filecache_tag_name));
							// -100 is used when the cached file cache node or its version
							// attribute is missing, the same value the full-sync path passes.
							int nVersion = -100;
							if (fileCache != null && !EZMaxXMLUtil.getAttributeValue(fileCache, "version").equalsIgnoreCase(""))
								nVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(fileCache, "version"));
							cacheOfflineFiles(doc, nVersion);
							// Both indicators stay false while tables are recreated and are set
							// back to true before the entity tables are populated.
							bReuseSyncInterruptData = false; // Reset the indicator.
							bReuseInitialSyncData = false; // Reset the indicator.
							String lastSyncTimeStamp = getLastSyncLocalTimeStamp();
							List<String> selectionTables;
							// Selection tables are synced only when auto sync is off.
							boolean manualSelectionSyncEnabled = !prefs.getBoolean("autoSyncEnabled", false);
							prefs.getString("LastBackgroundSelectionTimeStamp", "");
							//If manual selection sync is enabled, it will sync available selections & entities,
							//but if it is not enabled, it will only sync the available entities.
							if (manualSelectionSyncEnabled) {
								Log.d("Background Sync", "Manual Selection Sync is enabled");
								selectionTables = createNewOrReloadSelectionTables(doc);
								if (selectionTables.size() > 0)
									populateSelectionTables(doc, selectionTables);
								// Deltas are applied only when both the server timestamp and the
								// last local sync timestamp are non-empty.
								if ((strTxServerTimeStamp != null) && (lastSyncTimeStamp != null) && (strTxServerTimeStamp.length() > 0) && (lastSyncTimeStamp.length() > 0)) {
									populateDeltaOnSelectionTables(doc, lastSyncTimeStamp, selectionTables);
								}
							} else {
								Log.d("Background Sync", "Manual Selection Sync is disabled");
							}

							List<String> entityTables = createNewOrReloadEntityTables(doc);
							if ((strTxServerTimeStamp != null) && (lastSyncTimeStamp != null) && (strTxServerTimeStamp.length() > 0) && (lastSyncTimeStamp.length() > 0)) {
								populateDeltaOnEntityTables(doc, lastSyncTimeStamp, entityTables);
							}
							bReuseSyncInterruptData = true; // Set the indicator
															// to complete the
															// update.
							bReuseInitialSyncData = true; // Set the indicator
															// to complete the
															// update.
							if (entityTables.size() > 0)
								populateEntityTables(doc, entityTables);
							cleanEMMUserDocInfoTable(doc);
						} else {
							bReuseSyncInterruptData = false;

							if (emmDBHelper.getUserTxErrorCount(mLoginUserToken) == 0) {
								mTransSuccess = true;						
							}
							
							commitUserTransactions(doc, mLoginUserToken);
							if (!mTransSuccess) {
								return false;
							}
							
							cacheOfflineFiles(doc, -100);
							bReuseInitialSyncData = false;
							createSelectionTables(doc);
							createEntityTables(doc);
							populateSelectionTables(doc);
							bReuseSyncInterruptData = true; // Set the indicator
															// to complete the
															// update.
							bReuseInitialSyncData = true; // Set the indicator
															// to complete the
															// update.
							populateEntityTables(doc);
							cleanEMMUserDocInfoTable(doc);
						}
						// Reached by both the delta and the full-sync paths.
						bReuseSyncInterruptData = true; // Set the indicator to
														// complete the update.

						publishProgressAndWriteLog(getString(R.string.offlinesync_saving_config), null);
						// The config is written only after all tables are populated. Its presence
						// in the cache is one of the conditions for the delta path on the next
						// run.
						Document updateDoc = writeSvrTimeStampToXML(doc, strTxServerTimeStamp);
						EZMaxMediaUtil.writeInputStringToStorage(EZMaxXMLUtil.getXmlStringFromDocument(updateDoc), mCacheDir.toString(), "offlineconfig.xml");

						// Both sync times are recorded only when the whole sync succeeded.
						mLastFullSyncTimeStamp = strTxServerTimeStamp;
						mLastFullSyncTime = lLocalTime;
					}
				}
			} catch (Exception e) {
				// Table changes made before the failure are not undone here.
				publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + e.getMessage(), null);
				bRet = false;
			}
			return bRet;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first value of each progress call is shown.
			addSyncItems(values[0], false);
		}
	}
}
