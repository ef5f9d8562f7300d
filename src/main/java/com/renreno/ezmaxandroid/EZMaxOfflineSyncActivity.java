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
import android.annotation.SuppressLint;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;
import java.util.LinkedHashMap;
import java.io.IOException;
import java.io.InputStream;

public class EZMaxOfflineSyncActivity extends Activity implements View.OnClickListener {
	/**
	 * Set from the useSecurePort preference in onCreate; it only picks the scheme that is put in
	 * front of the host preference.
	 */
	private boolean mUseHTTPs = false;
	/**
	 * Scheme plus the hostUrl preference. Every configuration, service, resource and transaction
	 * URL below is built by appending a path to this value, and an empty host preference leaves
	 * just the scheme.
	 */
	private String mEZMaxMobileSvrURL = "";
	/**
	 * The activity itself, kept as the Context for dialogs, preferences, the cache directory and
	 * starting the widget service, including from inside the background task.
	 */
	private final Context mApp = this;
	/**
	 * Backing list of the progress adapter. It is changed only through addSyncItems and cleared in
	 * onPreExecute, both on the UI thread, so each run shows only its own lines.
	 */
	private ArrayList<String> listItems = new ArrayList<String>();
	// the user token (session id)
	//Token used to obtain EZMAXMOBILE service
	private String mLoginUserToken = null;
	/**
	 * Callback name received in the extras; nothing here reads it except to copy it unchanged into
	 * the result bundle, so the caller can route the sync result.
	 */
	private String mJsCallBack = null;
	/**
	 * Directory that holds offlineconfig.xml and the downloaded resource files; whether that file
	 * exists here is one of the tests for taking the incremental path.
	 */
	private File mCacheDir = null;
	/**
	 * Set to true in onPostExecute after a failed run when the current user owns the offline data
	 * and a cached configuration exists, and set to false after a successful run in the same case;
	 * writeSyncLog reads it to start an initial log instead of a delta log.
	 */
	private boolean mInitSyncFail = false;
	/**
	 * Outcome of sending queued transactions. doInBackground pre-sets it to true when the user has
	 * no recorded transaction errors, commitUserTransactions sets it from its own error count, and
	 * a false value ends the run before any table work.
	 */
	private boolean mTransSuccess = false;
	/**
	 * Server timestamp and local start time of the last doInBackground that reached its end;
	 * onPostExecute copies them into preferences only when the run succeeded, and -1 means no run
	 * has reached that point in this activity.
	 */
	private String mLastFullSyncTimeStamp = "";
	private long mLastFullSyncTime = -1;
	/**
	 * Log singleton assigned in writeSyncLog; it must be set before the task starts, because
	 * doInBackground writes to it directly without a null check.
	 */
	private EZMaxErrorLogSingleton mSingletonLog;

	/**
	 * Buttons wired to onClick in onCreate; mError is also switched between its enabled and
	 * greyed-out look depending on the user's transaction error count.
	 */
	private Button mDone;
	private Button mSync;
	private Button mError;
	private Button mEmail;

	private ListView syncListView;
	private ArrayAdapter<String> adapter;
	
	// data variables
	private EZMaxDBHelper emmDBHelper = null;
	/**
	 * Helper and the writable database it opens once in onCreate; the background task and every
	 * table method below share this single connection.
	 */
	private SQLiteDatabase emmSqliteDb = null;
	
	private static final String TX_FILE_UPLOAD_NOTIFICATION_JSON_ELEMENT_NAME = "fileuploadinfo";
	/**
	 * Key a server delta row may carry to say what to do with that row; the delta methods look for
	 * it in upper case first and then in lower case.
	 */
	public static final String TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME = "TXDBACTION";
	/**
	 * Replace: the row is deleted by its unique key and inserted again with the server's values. A
	 * missing or empty action is treated the same way.
	 */
	public static final String TX_DELTA_RECORD_REPLACE_KEY = "R";
	/**
	 * Delete: the row is removed by its unique key and, unlike a replace row, not inserted again,
	 * because the delta methods reinsert only replace rows.
	 */
	public static final String TX_DELTA_RECORD_DELETE_KEY = "D";
	/**
	 * Request code for the transaction error list screen, matched in onActivityResult to refresh
	 * the error button when that screen closes.
	 */
	private static final int TX_ERRLIST_ACTIVITY_REQUEST_CODE = 100;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores base state first. The sync screen is then built from layout resources and a run
		// starts at once, without the connectivity check that the Sync button performs.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.synclistview);
		// The launching intent must carry extras with userToken. A missing extras bundle throws
		// here, and a null token throws at the first equalsIgnoreCase on it in writeSyncLog.
		Bundle bundle = getIntent().getExtras();
		mLoginUserToken = bundle.getString("userToken");
		mJsCallBack = bundle.getString("jsCallBack");
		
		mCacheDir = mApp.getCacheDir();
		emmDBHelper = new EZMaxDBHelper(this.getApplicationContext());
		// Opened once here for the life of the screen; trackUserSyncProgressToDB checks that it is
		// still open before it writes.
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
		
		// The adapter wraps listItems directly, so adding to the list and calling
		// notifyDataSetChanged is enough to show a new progress line.
		adapter = new ArrayAdapter<String>(this, R.layout.listitem, listItems);
		syncListView = (ListView) findViewById(R.id.listSync);
		// Scrolls to the newest line each time a progress message is appended, so the current step
		// stays visible.
		syncListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		syncListView.setAdapter(adapter);

		// Must run before the task starts: it assigns mSingletonLog, which doInBackground uses
		// directly, and starts either an initial or a delta log.
		writeSyncLog();
		// The thread pool executor runs this task alongside other AsyncTasks instead of queueing
		// it on the default serial executor.
		new ExecuteSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Chooses the kind of log for the next run. When the incremental conditions hold (a cache
	 * directory, the user's token equal to the offline data owner token ignoring case, and a
	 * cached offlineconfig.xml), it starts a delta log, or an initial log if the previous run here
	 * failed. Otherwise the next run is a full one, so every entry of the external offline sync
	 * folder is deleted first and an initial log is started.
	 */
	public void writeSyncLog() {
		mSingletonLog = EZMaxErrorLogSingleton.getInstance();

		if (mCacheDir != null && mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken())
				&& EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml")) {
			if (mInitSyncFail) {
				mSingletonLog.initSyncLog();
			} else {
				mSingletonLog.deltaSyncLog();
			}
		} else {
			// The folder path is the external storage root followed by the folder string resource;
			// it is the same folder the email button later sends as attachments.
			String m_strFilePath = Environment.getExternalStorageDirectory() + getString(R.string.offlinesync_folder_filename);
			File dir = new File(m_strFilePath);
			if (dir.isDirectory()) {
				// File.list returns null when the folder cannot be read, which becomes an empty
				// array here. Only direct entries are deleted, and File.delete does not remove a
				// subfolder that still has contents.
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

		// Only the error list result is handled. When the user comes back and no transaction
		// errors are left, the error button is greyed out and disabled; if errors remain, the
		// button is left as it was.
		if (requestCode == TX_ERRLIST_ACTIVITY_REQUEST_CODE) {
			if (emmDBHelper.getUserTxErrorCount(mLoginUserToken) == 0) {
				mError.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.error_grayscale, 0);
				mError.setEnabled(false);
			}
		}
	}

	public void onClick(View v) {
		// Dispatches the four buttons by view id; any other id falls to the default case and does
		// nothing.
		switch (v.getId()) {
			case R.id.buttonDone:
				// Ends the screen. No result is set here, so the caller receives whatever result
				// onPostExecute set last.
				finish();
				break;
			case R.id.buttonSync:
				// A manual run requires an active, connected network; otherwise only an alert is
				// shown and no task is started.
				if (isInternetAvailable() == false) {
					alertMessage(getString(R.string.internet_unavailable), getString(R.string.please_connect_before_sync));
				} else {
					// Same order as in onCreate: choose the log first, then start a fresh task
					// instance, since an AsyncTask instance can be executed only once.
					writeSyncLog();
					new ExecuteSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			case R.id.buttonError:
				Intent intent = new Intent(mApp, EZMaxOfflineSyncTxErrActivity.class);
				// CLEAR_TOP together with SINGLE_TOP reuses an error list activity already on the
				// back stack instead of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				Bundle bundle = new Bundle();
				bundle.putString("userToken", mLoginUserToken);
				intent.putExtras(bundle);
				// Started for a result, so onActivityResult can update the error button when the
				// list is closed.
				startActivityForResult(intent, TX_ERRLIST_ACTIVITY_REQUEST_CODE);				
				break;
			case R.id.buttonEmail:
				try {
					// Collects every entry of the external offline sync folder, the same folder
					// that writeSyncLog clears before a full run, as file URIs to send as
					// attachments.
					ArrayList<Uri> email_attachments = new ArrayList<Uri>(); 
					String m_strFilePath = Environment.getExternalStorageDirectory() + getString(R.string.offlinesync_folder_filename);
					File dir = new File(m_strFilePath);
					if (dir.isDirectory()) {
						String[] children = (dir.list() == null) ? new String[0] : dir.list();
						for (int i = 0; i < children.length; i++) {
							// fromFile gives a file URI; turning it into a string and parsing it
							// again yields an equal URI.
							email_attachments.add(Uri.parse(Uri.fromFile(new File(dir, children[i])).toString()));
						}
					}
					
					// SEND_MULTIPLE carries the attachments as an EXTRA_STREAM list; only the
					// subject is preset, with no recipient.
					Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
					email.setType("text/html");
					// An empty or missing folder shows an alert instead of opening an email
					// without attachments.
					if (email_attachments.size() > 0) {
						email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.offlinesync_email_subject));
						email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, email_attachments);
						startActivity(email);						
					} else {
						alertMessage(getString(R.string.offlinesync_title_alert), getString(R.string.offlinesync_alert_no_attachment));
					}
				} catch (ActivityNotFoundException ex) {
					// startActivity throws this when no installed app can handle the send intent;
					// the user is then asked to set up an email app.
					alertMessage(getString(R.string.error_title_error), getString(R.string.offlinesync_alert_associate_email));
				}
				
				break;

			default:
				break;
		}
	}

	/**
	 * Static, so it can be called without this activity; it uses the application context instead.
	 * Returns true only when there is an active network and that network reports itself connected;
	 * no active network gives false.
	 */
	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) (EZMaxApplication.getContext()).getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null){
			info.isConnected();
		}
		return info != null && info.isConnected();
	}

	/**
	 * Shows an informational dialog with one OK button whose null listener just dismisses it. It
	 * builds a dialog on the activity, so it must be called on the UI thread, as onClick does.
	 */
	public void alertMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	/**
	 * Runs one sync. onPreExecute and onPostExecute run on the UI thread, doInBackground runs on a
	 * pool thread, and progress lines come back through publishProgress. A new instance is created
	 * for each run, so both reuse flags start as true.
	 */
	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Non-cancelable progress dialog shown for the whole run; it blocks the buttons until
		 * onPostExecute dismisses it.
		 */
		private ProgressDialog pd;
		/**
		 * Whether the offline data left on the device can still be used if this run fails. Each
		 * path sets it false before it drops or rebuilds data and true again once the tables
		 * exist; onPostExecute replaces it with bReuseInitialSyncData before using it.
		 */
		private boolean bReuseSyncInterruptData = true;
		/**
		 * Tracks the same thing for the table rebuild step. onPostExecute copies its final value
		 * into bReuseSyncInterruptData, which then decides lastsyncsuccess and CANREUSEOFFLINE.
		 */
		private boolean bReuseInitialSyncData = true;

		@Override
		protected void onPreExecute() {
			// Keeps the screen on for the whole run; onPostExecute clears the flag again.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			pd = ProgressDialog.show(mApp, null, getString(R.string.offlinesync_syncing_data), true, false);
			// A dim amount of 0.1 leaves the progress list behind the dialog mostly visible.
			pd.getWindow().setDimAmount((float) 0.1);
			bReuseSyncInterruptData = true;
			// Removes the previous run's lines before the start line is added and logged.
			listItems.clear();
			addSyncItems(getString(R.string.offlinesync_sync_started), true);
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			// The result is true only when every step finishes without an exception and the
			// transactions committed without errors. Any exception from a step ends the run, shows
			// its message as the last line and gives false.
			boolean bRet = true;

			// Only reports the kind of connection found. The checks are tried in the order
			// cellular, Wi-Fi, Ethernet, and no line is shown when none of them matches.
			if (EZMaxHttpUtil.isCellularAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_via) + " " + EZMaxHttpUtil.getNetworkClass(mApp) + "...", null);
			} else if (EZMaxHttpUtil.isWiFiAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_wifi), null);
			} else if (EZMaxHttpUtil.isEthernetAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_ethernet), null);
			}

			// The speed description goes only to the log file, not to the screen.
			String networkSpeedLane = EZMaxHttpUtil.getNetworkSpeed(mApp);
			mSingletonLog.writeLog(networkSpeedLane);
			
			publishProgressAndWriteLog(getString(R.string.offlinesync_contact_server), null);
			// The configuration URL avoids a doubled slash: a server URL that ends in / gets
			// offline/offlineconfig.xml appended, and any other gets /offline/offlineconfig.xml.
			String strOfflineConfigFile = EZMaxHttpUtil.getXmlEMMOfflineConfig(mEZMaxMobileSvrURL.endsWith("/") ? mEZMaxMobileSvrURL + "offline/offlineconfig.xml" : mEZMaxMobileSvrURL + "/offline/offlineconfig.xml");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
			SharedPreferences.Editor prefEdit = prefs.edit();
			// The raw response is saved under ConfigString before it is parsed, so even a response
			// that fails to parse is stored.
			prefEdit.putString("ConfigString", strOfflineConfigFile);
			prefEdit.commit();

			publishProgressAndWriteLog(getString(R.string.offlinesync_reading_offline_config), null);
			try {
				Document doc = EZMaxXMLUtil.getXMLDocfromString(strOfflineConfigFile);
				// An unparsable configuration becomes an exception caught below, so the run
				// reports an error and returns false before any local data is touched.
				if (doc == null)
					throw new RuntimeException(getString(R.string.runtime_server_config_error));
				else {
					// A non-empty ERROR element means the server sent an error instead of a
					// configuration; its text is put into the message, and the run stops before
					// any transaction is sent.
					String nodeError = EZMaxXMLUtil.getNodeValue(doc.getDocumentElement(), "ERROR");
					if ((nodeError != null) && !(nodeError.equalsIgnoreCase("")))
						throw new RuntimeException(String.format(getString(R.string.runtime_server_config_error), nodeError));
					else {
						// Fetched before any local change. It throws on failure, which stops the
						// run. It is null when the configuration defines no server time call; then
						// no delta is requested and no timestamp is saved.
						String strTxServerTimeStamp = getTxServerTimeStamp(doc, mLoginUserToken);
						// Local start time of this run, later stored as the last full sync time in
						// milliseconds.
						long lLocalTime = System.currentTimeMillis();
						boolean bInitialSynced = prefs.getBoolean("InitialSynced", false);
						// Incremental path: a sync has succeeded before, no full sync was forced,
						// the logged-in user owns the offline data, and a cached configuration
						// exists. If any one of these fails, the full rebuild path below is taken.
						if (bInitialSynced && !EZMaxWebActivity.isFullSyncFlag() && mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken()) && EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml")) {
							
							// With no queued transactions, commitUserTransactions returns without
							// touching mTransSuccess, so this pre-set decides the outcome: no
							// recorded errors lets the run continue, otherwise the flag keeps its
							// earlier value and a false one stops the run.
							if (emmDBHelper.getUserTxErrorCount(mLoginUserToken) == 0) {
								mTransSuccess = true;						
							}
							
							// Transactions are sent before any table is reloaded, so local edits
							// reach the server before server data replaces the local rows.
							commitUserTransactions(doc, mLoginUserToken);
							if (!mTransSuccess) {
								// Returning here leaves the tables, cached files and saved
								// configuration untouched; onPostExecute then records a failed
								// run.
								return false;
							}

							// Version of the resource file set that the device last cached, read
							// from the saved configuration; -100 means no version was found and
							// makes cacheOfflineFiles download everything.
							Node fileCache = EZMaxXMLUtil.getXmlNodeFromFilebyTagName(mCacheDir.toString(), "offlineconfig.xml", getString(R.string.offline_config_filecache_tag_name));
							int nVersion = -100;
							if (fileCache != null && !EZMaxXMLUtil.getAttributeValue(fileCache, "version").equalsIgnoreCase(""))
								nVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(fileCache, "version"));
							cacheOfflineFiles(doc, nVersion);
							// Both flags go false before any table may be dropped, so a failure
							// from here on reports the local data as not reusable.
							bReuseSyncInterruptData = false; // Reset the indicator.
							bReuseInitialSyncData = false; // Reset the indicator.
							// Read from the cached configuration before it is overwritten at the
							// end of this run; it holds the server timestamp saved by the last run
							// that reached its end.
							String lastSyncTimeStamp = getLastSyncLocalTimeStamp();
							List<String> selectionTables;
							// autoSyncEnabled false means selections are synced in this run; when
							// it is true, this run refreshes only the entity tables.
							boolean manualSelectionSyncEnabled = !prefs.getBoolean("autoSyncEnabled", false);
							prefs.getString("LastBackgroundSelectionTimeStamp", "");
							//If manual selection sync is enabled, it will sync available selections & entities,
							//but if it is not enabled, it will only sync the available entities.
							if (manualSelectionSyncEnabled) {
								Log.d("Background Sync", "Manual Selection Sync is enabled");
								// Rebuilds only the selections that changed or are missing and
								// returns their names; those tables get a full download, and the
								// delta pass skips them.
								selectionTables = createNewOrReloadSelectionTables(doc);
								if (selectionTables.size() > 0)
									populateSelectionTables(doc, selectionTables);
								// Deltas are requested only when both the new server timestamp and
								// the saved one are non-empty.
								if ((strTxServerTimeStamp != null) && (lastSyncTimeStamp != null) && (strTxServerTimeStamp.length() > 0) && (lastSyncTimeStamp.length() > 0)) {
									populateDeltaOnSelectionTables(doc, lastSyncTimeStamp, selectionTables);
								}
							} else {
								Log.d("Background Sync", "Manual Selection Sync is disabled");
							}

							// Returns the entity tables that had to be recreated; the other tables
							// keep their rows and are updated from deltas.
							List<String> entityTables = createNewOrReloadEntityTables(doc);
							if ((strTxServerTimeStamp != null) && (lastSyncTimeStamp != null) && (strTxServerTimeStamp.length() > 0) && (lastSyncTimeStamp.length() > 0)) {
								// The delta pass runs before the full load and skips the recreated
								// tables, so each table is filled by only one of the two.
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
							// Runs after the entity data is current, so attachment rows are
							// removed only when their owner row is gone from the refreshed table.
							cleanEMMUserDocInfoTable(doc);
						} else {
							// Full path: the existing offline data is about to be rebuilt, so it
							// is not marked reusable from the start.
							bReuseSyncInterruptData = false;

							if (emmDBHelper.getUserTxErrorCount(mLoginUserToken) == 0) {
								mTransSuccess = true;						
							}
							
							commitUserTransactions(doc, mLoginUserToken);
							if (!mTransSuccess) {
								return false;
							}
							
							// -100 forces every resource file to be downloaded again.
							cacheOfflineFiles(doc, -100);
							bReuseInitialSyncData = false;
							// Every table is dropped and created before any is filled. A failure
							// while filling selections leaves both reuse flags false, while a
							// failure while filling entities happens after the flags are set back
							// to true.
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
						bReuseSyncInterruptData = true; // Set the indicator to
														// complete the update.

						publishProgressAndWriteLog(getString(R.string.offlinesync_saving_config), null);
						// Stores the server timestamp as a root attribute of the downloaded
						// configuration; the next run reads it back as its last sync time.
						Document updateDoc = writeSvrTimeStampToXML(doc, strTxServerTimeStamp);
						// In this class the configuration is written to the cache only here, after
						// every step succeeded, and its presence is what later runs check before
						// they allow the incremental path.
						EZMaxMediaUtil.writeInputStringToStorage(EZMaxXMLUtil.getXmlStringFromDocument(updateDoc), mCacheDir.toString(), "offlineconfig.xml");

						// Kept for onPostExecute, which stores them in preferences only when the
						// run succeeded.
						mLastFullSyncTimeStamp = strTxServerTimeStamp;
						mLastFullSyncTime = lLocalTime;
					}
				}
			} catch (Exception e) {
				// Each step wraps its failures in a RuntimeException with a formatted message;
				// that message becomes the last progress line.
				publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + e.getMessage(), null);
				bRet = false;
			}
			return bRet;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first value is used, since publishProgressAndWriteLog always passes exactly
			// one message. The line is not logged again here because that method already logged
			// it.
			addSyncItems(values[0], false);
		}

	    //Inner Class to Async Task

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	
	    	//Record the sync outcome for the current user
	    	try {
	    		// The final reuse indicator is taken from bReuseInitialSyncData. Example: a full
	    		// run that fails while creating tables has it false, so the user row gets
	    		// lastsyncsuccess 0 and the caller gets CANREUSEOFFLINE NO. A failure after the
	    		// tables were recreated keeps it true.
	    		if(bReuseInitialSyncData)
	    			bReuseSyncInterruptData=true;
	    		else
	    			bReuseSyncInterruptData=false;
	    		
	    		// If recording the outcome fails, the whole run counts as a failure whose local
	    		// data cannot be reused.
	    		trackUserSyncProgressToDB(result,bReuseSyncInterruptData);
	    	}
	    	catch(Exception e){
	    		result = false;
	    		bReuseSyncInterruptData=false;
	    		publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_error_tracking), e.getMessage()), null);
	    	}
	    	
	    	// The error button is enabled whenever the user has recorded transaction errors after
	    	// the run; it is not disabled here when there are none.
	    	int nErrorCount = emmDBHelper.getUserTxErrorCount(mLoginUserToken);
	    	if(nErrorCount > 0) {
	    		mError.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.error, 0);
	    		mError.setEnabled(true);
	    	}
	    	
	    	// The result intent carries the callback name and the JSON status string, and it is
	    	// returned with RESULT_OK whether the sync passed or failed.
	    	Intent iSyncResult = new Intent();
	    	Bundle b = new Bundle();

	    	b.putString("jsCallBack", mJsCallBack);
	    	
	    	//Build the sync result JSON returned to the caller
	    	JSONObject postResponseReturned = new JSONObject();
	    	
	    	try {
				if(result) {
					
					addSyncItems(getString(R.string.offlinesync_sync_completed),true);
					
					postResponseReturned.put("SYNCSTATUS", "PASS");
			    	
					SharedPreferences mediaPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
					// Read before InitialSynced is set below, so it tells whether this is the
					// user's first successful sync.
					boolean bLastSyncSuccess = mediaPrefs.getBoolean("InitialSynced", false);
					
			    	SharedPreferences.Editor editor = mediaPrefs.edit();

					editor = mediaPrefs.edit();
					// On success, both the full and the background sync markers move to this run's
					// server timestamp and local start time.
					editor.putString("LastFullSyncTimeStamp", mLastFullSyncTimeStamp);
					editor.putLong("LastFullSyncTime", mLastFullSyncTime);
					editor.putString("LastBackgroundTimeStamp", mLastFullSyncTimeStamp);
					editor.putLong("LastBackgroundSyncTime", mLastFullSyncTime);
					// The selection markers move only on the first successful sync or when a full
					// sync was forced.
					if(!bLastSyncSuccess || EZMaxWebActivity.isFullSyncFlag()) {
						editor.putString("LastBackgroundSelectionTimeStamp", mLastFullSyncTimeStamp);
						editor.putLong("LastBackgroundSelectionSyncTime", mLastFullSyncTime);	
					}
					// Clears mInitSyncFail when the user owns the data and the cached
					// configuration exists, so the next writeSyncLog starts a delta log.
					if(mCacheDir!= null) {
						if(mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken())) {
					    	if(EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml"))
								mInitSyncFail = false;
						}
					}
					editor.putBoolean("InitialSynced", true);
					
					// The forced full sync flag is cleared after either outcome, so one forced run
					// does not lead to another.
					EZMaxWebActivity.setIsFullSyncFlag(false);
		    		// commit writes the preferences synchronously before the result is returned.
		    		editor.commit();
		    		
				} else {

					addSyncItems(getString(R.string.offlinesync_sync_with_errors),true);
					
					// A failure is reported as FAIL together with CANREUSEOFFLINE, which follows
					// the reuse indicator computed above.
					postResponseReturned.put("SYNCSTATUS", "FAIL");
					if(mCacheDir!= null) {
						if(mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken())) {
					    	if(EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml"))
								mInitSyncFail =  true;
						}
					}
					SharedPreferences mediaPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
					boolean bLastSyncSuccess = mediaPrefs.getBoolean("InitialSynced", false);
					
			    	SharedPreferences.Editor editor = mediaPrefs.edit();
					// Writes InitialSynced back with its current value, so a failed run never
					// changes whether an earlier sync counts as done.
					if(!bLastSyncSuccess) 
						editor.putBoolean("InitialSynced", false);
					else 
						editor.putBoolean("InitialSynced", true);
					
					editor.commit();
					EZMaxWebActivity.setIsFullSyncFlag(false);
					if(bReuseSyncInterruptData)
						postResponseReturned.put("CANREUSEOFFLINE", "YES");
					else
						postResponseReturned.put("CANREUSEOFFLINE", "NO");
	    		}
	    	} catch (JSONException e) {
	    		// A JSON error is returned under jsonError, next to whatever status fields were
	    		// already set.
	    		b.putString("jsonError", e.getMessage());
	    	}
	    	
	    	b.putString("jsonSyncResult", postResponseReturned.toString());

			iSyncResult.putExtras(b);
			// Set before the dialog is dismissed, so pressing Done afterwards returns this result.
			setResult(Activity.RESULT_OK,iSyncResult);
	    	
			// Dismiss the progress dialog
	    	pd.dismiss();
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        SharedPreferences configsPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	        boolean bWidgetEnabled = configsPrefs.getBoolean("widgetEnabled",false);
	        // When the widget preference is on, its update service is started after the run.
	        if (bWidgetEnabled) {
		    	Intent serviceIntent = new Intent(mApp, EZMaxWidgetIntentService.class);
		    	mApp.startService(serviceIntent);
	        }
			return;
	    }

		//Method helper function to publish progress info and write info to activity/error log for debugging
	    public void publishProgressAndWriteLog(String xMsg1, String xMsg2) {
	    	// Sends the first message to the screen through publishProgress and also writes it to
	    	// the log. The optional second message, such as transaction details, goes only to the
	    	// log and is skipped when null or empty. It is called from the worker thread.
	    	publishProgress(xMsg1);
	    	EZMaxErrorLogSingleton.getInstance().writeLog(xMsg1);
	    	if((xMsg2 != null) && (!xMsg2.equalsIgnoreCase("")))
	    		mSingletonLog.writeLog(xMsg2);
	    }

		/**
		 * Turns a stored transaction request into readable lines for the log. The JSON must hold
		 * an array under the entity name, and only the first element is read. Each field except
		 * _id and isdirty becomes a tab-indented key - value line ending in CRLF, with JSON null
		 * shown as empty. Example: a first element with status DONE and _id 5 gives the single
		 * line status - DONE. Null or empty inputs return an empty string, and a parse failure
		 * returns the lines built so far.
		 */
		public synchronized String getSyncDetails(String xName, String pJSONData) {
		    String strDetails="";
		    try {
			    if((pJSONData==null) || (pJSONData.length() <= 0) ||
					    (xName==null) || (xName.length() <= 0)) return strDetails;

			    JSONObject dataObject = new JSONObject(pJSONData);
			    JSONArray dataArray = dataObject.getJSONArray(xName);
			    dataObject=(JSONObject)dataArray.get(0);
			    if (dataObject != null) {
					Iterator<?> keys = dataObject.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						String value = "";
						if(!dataObject.isNull(key))
							value = dataObject.getString(key);

						if((!key.equalsIgnoreCase("_id")) && (!key.equalsIgnoreCase("isdirty"))) {
							strDetails += "\t" + key + " - " + value + "\r\n";
						}
					}
			    }
		    } catch(Exception e){
		    	
		    }
		    
		    return strDetails;
		}
		    
	    /**
	     * Appends a line to the list and refreshes the view. Because it changes the adapter, it is
	     * called only from onPreExecute, onProgressUpdate and onPostExecute on the UI thread.
	     * Lines coming from publishProgressAndWriteLog pass false because they were already
	     * logged.
	     */
	    private void addSyncItems(String message, boolean bAddToLog) {
	    	listItems.add(message);
	    	if(bAddToLog)
	    		EZMaxErrorLogSingleton.getInstance().writeLog(message);
	    	adapter.notifyDataSetChanged();
	    }
	    
	    private void toggleButtonEnable (boolean bIsEnable) {
			mDone.setEnabled(bIsEnable);
			mSync.setEnabled(bIsEnable);
			mEmail.setEnabled(bIsEnable);
	    }

	    	    
	    /**
	     * Records the run in TBL_EMM_LOGIN_USER. Every other user loses ismyofflinedata, and the
	     * current token's row gets ismyofflinedata 1, the local date and time as yyyy/MM/dd
	     * HH:mm:ss, and lastsyncsuccess. lastsyncsuccess is 0 only when the run failed and the
	     * local data cannot be reused; a success or a reusable failure stores 1. Any failure,
	     * including a closed or locked database, is rethrown as a RuntimeException.
	     */
	    @SuppressLint("SimpleDateFormat")
		private void trackUserSyncProgressToDB(boolean bResult,boolean bAllowReSync) throws RuntimeException {
	    	try {
	    		
	    		boolean bSqliteStateGood = emmSqliteDb.isOpen();
	    		
	    		//Database not ready for updates
	    		if(!bSqliteStateGood || emmSqliteDb.isDbLockedByOtherThreads()) {
	    			throw new RuntimeException(getString(R.string.runtime_db_error));
	    		}
	    		
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	    		String strLastSyncDate = sdf.format(new Date());
				
				//Clear Current Offline User Status For Everyone But For Current User
	    		String strClearUpdatedSQL = "UPDATE TBL_EMM_LOGIN_USER" + " SET ismyofflinedata = 0";
				String clearOtherUserState = strClearUpdatedSQL + " WHERE token <> ?";
				// Runs before the current user's update, so afterwards only the current token is
				// marked as owning the offline data; the token is passed as a bound argument.
				emmSqliteDb.execSQL(clearOtherUserState, new Object[] { String.valueOf(mLoginUserToken) });

				String strUpdatedSQL="";
				if (bResult) {
					strUpdatedSQL = "UPDATE TBL_EMM_LOGIN_USER" + " SET lastsyncsuccess = 1,";
				} else {
					if(!bAllowReSync)
						strUpdatedSQL = "UPDATE TBL_EMM_LOGIN_USER" + " SET lastsyncsuccess = 0,";
					else
						strUpdatedSQL = "UPDATE TBL_EMM_LOGIN_USER" + " SET lastsyncsuccess = 1,";
				}
				
				strUpdatedSQL+= " ismyofflinedata = 1,";

				strUpdatedSQL+= 
					" lastsyncdate = '" + strLastSyncDate   + "'";
				
				strUpdatedSQL+= " WHERE token = ?";

				emmSqliteDb.execSQL(strUpdatedSQL, new Object[] { String.valueOf(mLoginUserToken) });
				
	    	} catch (Exception e) {
				throw new RuntimeException(e);
	    	}
	    }
	    
	    // Asks the server for its transaction timestamp, using the call and return field named in the offline config
	    private String getTxServerTimeStamp(Document OfflineConfig, String strToken) {
	    	// Reads the first transaction settings element and its first server time child. The
	    	// child's text names the service call, with a string resource as default, and its
	    	// retelement attribute names the JSON field, with TXTIMESTAMP as default; the call
	    	// gets the URL-encoded token as its only parameter. Returns null when either element
	    	// is missing; a missing field or failed request is rethrown as a RuntimeException that
	    	// stops the sync.
	    	String strServerTimeStamp = null;
			try {
				NodeList TxSettinglist = OfflineConfig.getElementsByTagName(getString(R.string.offline_config_tx_settings_tag_name));
				if (TxSettinglist != null && TxSettinglist.getLength() > 0) {
					Element TxSettings = (Element)TxSettinglist.item(0);
					NodeList svrtimeStampList = TxSettings.getElementsByTagName(getString(R.string.offline_config_tx_server_time_tag_name));
					if (svrtimeStampList != null && svrtimeStampList.getLength() > 0) {
						Node svrtimeStamp = svrtimeStampList.item(0);
						String strRetField = EZMaxXMLUtil.getAttributeValue(svrtimeStamp, "retelement");
						String strCallName = svrtimeStamp.getFirstChild().getNodeValue();
						if(strCallName == null || strCallName.length() == 0)
							strCallName =  getString(R.string.offline_config_tx_timestamp_call_name);
						if(strRetField == null || strRetField.length() == 0)
							strRetField = "TXTIMESTAMP";
				    	String txTimeStamp = mEZMaxMobileSvrURL + "/" + strCallName + "?";
				    	// Example: call name C on server URL S gives S/C?token= followed by the
				    	// encoded token, and the field named by retelement is read from the JSON
				    	// reply.
				    	JSONObject timestampObj = EZMaxHttpUtil.getJSONService(txTimeStamp + "token=" + URLEncoder.encode(strToken,"UTF-8"));
				    	strServerTimeStamp = timestampObj.getString(strRetField);
					} else {
						return strServerTimeStamp;
					}
				} else {
					return strServerTimeStamp;
				}
			} catch(Exception e){
				throw new RuntimeException(String.format(getString(R.string.runtime_transactions_timestamp_exception), e.getMessage()));
			}
			
	    	return strServerTimeStamp;
	    }
	    
		private String getLastSyncLocalTimeStamp() {
			// Returns the sync time attribute of the cached configuration's root, as saved by
			// writeSvrTimeStampToXML at the end of an earlier run. It is null when the cached file
			// is missing or empty.
			String strLastSyncTimeStamp = null;
	    	String strFileData = EZMaxMediaUtil.readStringFromFileStorage(mCacheDir.toString(), "offlineconfig.xml");
	    	if(strFileData != null && strFileData.length() > 0) {
	    		Document xCofigDoc = EZMaxXMLUtil.getXMLDocfromString(strFileData);
	    		Element xRoot = xCofigDoc.getDocumentElement();
	    		strLastSyncTimeStamp = EZMaxXMLUtil.getAttributeValue(xRoot, getString(R.string.offline_config_synctime_attr_name));
	    	}
			return strLastSyncTimeStamp;
		}
		
		private Document writeSvrTimeStampToXML(Document OfflineConfig, String txTimeStamp) {
			// Adds or replaces the sync time attribute on the root of the given document and
			// returns that same document; a null or empty timestamp leaves it unchanged.
			if(txTimeStamp != null && txTimeStamp.length() > 0) {
				Element xRoot = OfflineConfig.getDocumentElement();
				Attr timestamp = OfflineConfig.createAttribute(getString(R.string.offline_config_synctime_attr_name));
				timestamp.setNodeValue(txTimeStamp);
				xRoot.setAttributeNode(timestamp);			
			}
			return OfflineConfig;
		}

		/**
		 * Sends the user's queued TBL_TRANS rows to the transaction service and applies the
		 * answers. Rows are grouped by entity name and entity id, in order of each group's first
		 * _id. One batch of groups is posted as one TRANSACTIONS array, and each result in the
		 * response array is matched back by _id. Successful rows, including those whose attachment
		 * upload succeeded, are deleted at the end, while failed rows stay with lasttranserror
		 * set.
		 */
		private void commitUserTransactions(Document xmlDom, String aUserToken) {
			String sDeleteIds = null;
			Cursor txCursor = null;
			Cursor txResultCursor = null;

			try {
				// Before sending, the database file is copied to a _BAK file next to it, replacing
				// any earlier copy; the copy's outcome is only logged and does not stop the
				// commit.
				EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH + "_BAK");
				Log.d("Original Offline Sync Backup",
						"Backup DB is " + EZMaxMediaUtil.bCopyFile(EZMaxDBHelper.DB_PATH, EZMaxDBHelper.DB_PATH + "_BAK") );
				
				// The batch size starts from a string resource and falls back to 1 when that is
				// empty; a non-numeric value throws and stops the commit.
				String txBatchSizeInfo = getString(R.string.offline_config_tx_default_batch_size);
				int txBatchSize; // Default is 1

				if (null != txBatchSizeInfo && txBatchSizeInfo.length() > 0) {
					txBatchSize = Integer.parseInt(txBatchSizeInfo);
				} else {
					txBatchSize = 1;
				}

				String cfgServiceName = null;

				NodeList configNodes = xmlDom
						.getElementsByTagName(getString(R.string.offline_config_tx_settings_tag_name));

				if (configNodes.getLength() > 0) {
					Element configNode = (Element) configNodes.item(0);
					NodeList txServiceNodes = configNode.getElementsByTagName(
							getString(R.string.offline_config_tx_service_tag_name));

					// When the configuration names a transaction service, that name is used and
					// the batch size is forced to 1, so each request carries one entity group.
					if (txServiceNodes.getLength() > 0) {
						Node txServiceNode = txServiceNodes.item(0);
						cfgServiceName = txServiceNode.getFirstChild()
								.getNodeValue();

						txBatchSizeInfo = "1";
						txBatchSize = Integer.parseInt(txBatchSizeInfo);
					}
				}

				// A missing or empty service element falls back to the default call name resource.
				if (null == cfgServiceName || cfgServiceName.length() == 0) {
					cfgServiceName = getString(R.string.offline_config_tx_wsaction_call_name);
				}

				publishProgressAndWriteLog(
						getString(R.string.offlinesync_sending_transactions_to_server),
						null);

				// With nothing queued, the method returns here without changing mTransSuccess,
				// leaving the value the caller set in place.
				int iTxCount = emmDBHelper.getUserTxCount(mLoginUserToken);

				if (iTxCount == 0)
				{
					publishProgressAndWriteLog(
							getString(R.string.offlinesync_no_transaction),
							null);
					return;
				}
				
				publishProgressAndWriteLog(String.format(
								getString(R.string.offlinesync_transaction_found),
								Integer.toString(iTxCount)),
								null);

				int iTotalGroups = 0;
				int txCount = 0;

				// Construct the url for posting

				String sAction = mEZMaxMobileSvrURL + "/" + cfgServiceName + "?"; // wsaction
				// Base URL for every batch: the server URL, the service name, and the URL-encoded
				// token as the only query parameter.
				String sUrl = sAction + "token="
						+ URLEncoder.encode(mLoginUserToken, "UTF-8"); // construct base
																	// url

				String sQuery = "SELECT DISTINCT transentityname, transentityid, "
						+ "min(_id) AS transseq FROM TBL_TRANS "
						+ "WHERE usertoken = ?"
						+ " GROUP BY transentityname, transentityid "
						+ "ORDER BY min(_id)";

				// One row per distinct entity name and id, ordered by the first queued _id of
				// each, so all changes to one record travel in the same request.
				txCursor = emmSqliteDb.rawQuery(sQuery, new String[] { aUserToken });

				txCount = txCursor.getCount();

				// Ceiling division: 7 groups with a batch size of 3 give 7/3 = 2 and, since 7 is
				// more than 6, one more, so 3 requests. A batch size of 0 or less gives 0 groups
				// and then 1 if anything is queued.
				if (txBatchSize > 0)
				{
					iTotalGroups = txCount / txBatchSize;
				}
				else
				{
					iTotalGroups = 0;
				}

				if (txCount > txBatchSize * iTotalGroups)
				{
					iTotalGroups++;
				}

				sDeleteIds = null;

				int iRowPos;
				int iTxRowsInGroup;
				int errorCount = 0;

				for (int i = 1; i <= iTotalGroups; i++)
				{
					iTxRowsInGroup = 0;
					// Cursor position of the first group in this request: request 2 with a batch
					// size of 3 starts at position 3.
					iRowPos = (i - 1) * txBatchSize;

					if (txBatchSize > 1)
					{
						publishProgressAndWriteLog(
								String.format(
								getString(R.string.offlinesync_processing_transaction_group),
								Integer.toString(i),
								Integer.toString(iTotalGroups)),
								null);
					}

					JSONObject jsonRequest = new JSONObject();
					JSONArray jsonTxList = new JSONArray();

					// Get the group of transactions to send
					while (txCursor.moveToPosition(iRowPos)) {
						// Reads groups from the start position until the cursor runs out or the
						// batch is full. Each group's TBL_TRANS rows are added in _id order, with
						// every column copied as a string field named after the column.
						sQuery = "SELECT * FROM TBL_TRANS WHERE usertoken = ?"
								+ " AND transentityname = ?"
								+ " AND transentityid = ?"
								+ " ORDER BY _id";

						Cursor txEntityTxCursor = emmSqliteDb.rawQuery(
								sQuery, new String[] {
										aUserToken,
										txCursor.getString(txCursor.getColumnIndex("transentityname")),
										txCursor.getString(txCursor.getColumnIndex("transentityid")) });

						if (txEntityTxCursor.getCount() == 0) {
							txEntityTxCursor.close();
						} else {
							while (txEntityTxCursor.moveToNext()) {
								JSONObject txJsonObj = new JSONObject();

								for (int c = 0; c < txEntityTxCursor.getColumnCount(); c++)
								{
									txJsonObj.put(txEntityTxCursor.getColumnName(c),
											txEntityTxCursor.getString(c));
								}

								jsonTxList.put(txJsonObj);
							}

							txEntityTxCursor.close();
						}

						// The counter starts at 0, so the loop stops after batch-size groups; with
						// a batch size of 1, the first group ends the request.
						if (txBatchSize > 0 && iTxRowsInGroup >= txBatchSize - 1)
						{
							break;
						}
						else
						{
							iTxRowsInGroup++;
							iRowPos++;
						}
					}

					jsonRequest.put("TRANSACTIONS", jsonTxList);

					LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();

					// The whole request travels as one form field named jsonParam.
					postParams.put("jsonParam", jsonRequest.toString());
					JSONObject jsonResults = EZMaxHttpUtil.getJSONHttpPost(sUrl, postParams);

					// No response stops the commit; the exception handler still deletes the rows
					// confirmed by earlier requests.
					if (jsonResults == null)
					{
						throw new RuntimeException(getString(R.string.runtime_transaction_processing_no_response));
					}

					JSONArray responseTxList = jsonResults
							.optJSONArray("TRANSACTIONS");
					JSONObject txResult = null;

					// Without a result array, the response can only be an error object. Every case
					// here throws, using the server's transerror text when it has one.
					if (responseTxList == null
							|| responseTxList.length() == 0)
					{
						JSONObject responseTxObj = jsonResults.optJSONObject("TRANSACTIONS");

						if (responseTxObj == null)
						{
							throw new RuntimeException(getString(R.string.runtime_no_transaction_response_returned));
						}

						if (!responseTxObj.has("transerror"))
						{
							throw new RuntimeException(getString(R.string.runtime_no_transaction_response_returned));
						}
						else
						{
							String serverErrMsg = responseTxObj.getString("transerror");

							if (serverErrMsg != null && serverErrMsg.length() > 0)
							{
								throw new RuntimeException(
										String.format(
												getString(R.string.runtime_transaction_processing_error),
												serverErrMsg));
							}
							else
							{
								throw new RuntimeException(getString(R.string.runtime_unknown_transaction_error));
							}
						}
					}

					for (int j = 0; j < responseTxList.length(); j++)
					{
						txResult = responseTxList.getJSONObject(j);

						// Results without an _id are ignored. The _id is looked up for this user
						// so that the stored row's action, entity and request can be shown in
						// messages.
						if (txResult.has("_id"))
						{
							String txId = txResult.getString("_id");

							sQuery = "SELECT * FROM TBL_TRANS WHERE usertoken = ?"
									+ " AND _id = ?";
							txResultCursor = emmSqliteDb.rawQuery(sQuery, new String[] { aUserToken, txId });

							if (txResultCursor.getCount() > 0)
							{
								txResultCursor.moveToFirst();
							}

							String errorMsg = null;

							if (txResult.has("transerror"))
							{
								errorMsg = txResult.getString("transerror");
							}

							// A non-empty transerror means failure. The message is shown on
							// screen, the row's action, entity and request details go to the log,
							// the error is counted, and the row keeps its data with the message
							// stored in lasttranserror.
							if (errorMsg != null && errorMsg.length() > 0)
							{
								String logMsg = String.format(
										getString(R.string.offlinesync_syncTxErr),
										txId,
										txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
										txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
										errorMsg);

								String txDetails = getSyncDetails(
										txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
										txResultCursor.getString(txResultCursor.getColumnIndex("transjsonrequest")));

								publishProgressAndWriteLog(
										String.format(
												getString(R.string.offlinesync_transaction_failed_known_log),
												txId,
												errorMsg,
												txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
												txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
												txResultCursor.getString(txResultCursor.getColumnIndex("transentityid"))),
										logMsg + "\r\n" + txDetails);
								errorCount++;
									
								// Single quotes in the server message are doubled so the message
								// fits inside the SQL string literal.
								String SqlUpdateLastTransError = "UPDATE TBL_TRANS SET lasttranserror = '"
										+ errorMsg.replace("'", "''")
										+ "'";

								SqlUpdateLastTransError += " WHERE _id = "
										+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));										
								emmSqliteDb.execSQL(SqlUpdateLastTransError);								
							}
							else
							{
								// Only results that carry transsuccess count as successful; a
								// result with neither error text nor transsuccess falls to the
								// unknown error case below.
								if (txResult.has("transsuccess"))
								{
									// Check to see if we have any attachments to
									// upload
									// on this record
									if (txResult.has("fileuploadinfo"))
									{
										JSONObject fileInfo = txResult.getJSONObject("fileuploadinfo");
										// optString gives an empty string for a missing field, so
										// the checks below treat missing and empty the same way;
										// owner id, name and description may be empty.
										String fileId = fileInfo.optString("_ID");
										String sServerPostUrl = fileInfo.optString("DOCSERVERPOSTURL");
										String sMaxEntityId = fileInfo.optString("OWNERENTITYID");
										String sDocName = fileInfo.optString("DOCNAME");
										String sDocDescription = fileInfo.optString("DOCDESCRIPTION");
										String sFileUrl = fileInfo.optString("DOCURLNAME");
										String sFileType = fileInfo.optString("DOCTYPE");

										if (fileId != null
												&& fileId.length() > 0
												&& sServerPostUrl != null
												&& sServerPostUrl.length() > 0
												&& sFileUrl != null
												&& sFileUrl.length() > 0
												&& sFileType != null
												&& sFileType.length() > 0)
										{
											publishProgressAndWriteLog(
													String.format(
															getString(R.string.offlinesync_trying_upload_attachment_transaction),
															txId,
															txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
															txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
															txResultCursor.getString(txResultCursor.getColumnIndex("transentityid"))),
													null);

											String StringResponse;
											JSONObject JSONResponse = null;

											//Checking the Mime Type of the URL specified. 
											//Image Files may be downscaled before they are sent to the server.
											File fileIn;

											String mimeType = null;

											/* get the file type */
											if (fileId != null && fileId.length() > 0)
											{
												// The MIME type comes from the extension of the
												// local file URL; with no recognised extension it
												// stays null, and the original file is sent.
												String extension = MimeTypeMap.getFileExtensionFromUrl(sFileUrl);

												if (extension != null)
												{
													mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
													Log.d("Type", String.valueOf(mimeType));
												}
											}
											
											if(mimeType != null)
											{
												// An image that decodes is downscaled only when
												// compressAttachment is on, which is the default,
												// and when it is wider than 1024 pixels; anything
												// else is sent as the original file.
												if(mimeType.contains("image"))
												{
													Bitmap bmpPhoto = BitmapFactory
															.decodeFile(sFileUrl);
													if(bmpPhoto != null)
													{
														SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
														boolean isCompressed =  preferences.getBoolean("compressAttachment",true);
														if(isCompressed)
														{
															// if compress image is on
															if(bmpPhoto.getWidth() > 1024)
															{
																// The width becomes 1024 and the height keeps the
																// aspect ratio: a 3000 by 2000 photo gives a ratio
																// of about 0.3413 and a height of 682 after
																// truncation. The scaled copy is written to one
																// fixed temporary JPEG in the cache, which is
																// replaced on each such upload.
																float ratio = ((float)1024/(float)bmpPhoto.getWidth());
																bmpPhoto = Bitmap.createScaledBitmap(bmpPhoto, 1024, (int)(bmpPhoto.getHeight()*ratio), false);
																fileIn = EZMaxMediaUtil.getConvertedFileFromBmp(bmpPhoto, mApp.getCacheDir()+ "/IP_Photo_Tmp" + ".jpg");
																
																System.out.println(fileIn.length());
															}
															else
															{
																fileIn = new File(sFileUrl);
															}
														}
														else
														{
															fileIn = new File(sFileUrl);
														}
													}
													else
													{
														fileIn = new File(sFileUrl);
													}	
												}
												else
												{
													fileIn = new File(sFileUrl);
												}
											}
											else
											{
												fileIn = new File(sFileUrl);
											}

											// A missing local file is recorded as an error on the
											// row. The cursor is closed here because continue
											// skips the close at the end of the loop.
											if (!fileIn.exists())
											{
												publishProgressAndWriteLog(
														String.format(getString(R.string.offlinesync_photo_not_found), txId), null);
												errorCount++;

												String SqlUpdateLastTransError = "UPDATE TBL_TRANS SET lasttranserror = 'Image file not found'";

												SqlUpdateLastTransError += " WHERE _id = "
														+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));
																	
												emmSqliteDb.execSQL(SqlUpdateLastTransError);

												txResultCursor.close();
												continue;
											}
											
											// The server's post URL goes through the HTTP helper
											// before the upload, which sends the file with the
											// owner id, name, description and document type.
											sServerPostUrl = EZMaxHttpUtil.fixEMMServerUrlEncoding(sServerPostUrl);
											StringResponse = EZMaxHttpUtil
													.doMaxWOFileHttpPost(
															sServerPostUrl,
															sMaxEntityId,
															sDocName,
															sDocDescription,
															sFileType,
															fileIn.getName(),
															fileIn);

											if (StringResponse != null)
											{
												JSONResponse = new JSONObject(
														StringResponse);
											}

											// An upload counts as successful only when the
											// response parses as JSON with an empty message field;
											// no response, or any message text, is recorded on the
											// row as a failed upload.
											if (JSONResponse == null
													|| !JSONResponse.getString(
															"message")
															.equalsIgnoreCase(
																	""))
											{
												publishProgressAndWriteLog(
														String.format(
																getString(R.string.offlinesync_failed_upload),
																txId),
														null);
												errorCount++;

												String SqlUpdateLastTransError = "UPDATE TBL_TRANS SET lasttranserror = 'Unknown Server While Uploading Attachment'";

												SqlUpdateLastTransError += " WHERE _id = "
														+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));
																							
												emmSqliteDb.execSQL(SqlUpdateLastTransError);
											}
											else
											{
												// Successful ids build a comma-separated list such
												// as 12,15,18, used for a single delete after all
												// requests.
												if (sDeleteIds != null
														&& sDeleteIds.length() > 0)
												{
													sDeleteIds += ","
															+ txResultCursor
																	.getString(txResultCursor.getColumnIndex("_id"));
												}
												else
												{
													sDeleteIds = txResultCursor
															.getString(txResultCursor
																	.getColumnIndex("_id"));
												}

												publishProgressAndWriteLog(
														String.format(
																getString(R.string.offlinesync_upload_succesfully),
																txId),
														null);

												// Reset the status of this row
												// to
												// be non-dirty
												String SqlUpdateEmmDocInfoRec = "UPDATE EMMDOCINFO SET isdirty = 0 WHERE _id = ?";

												// The matching EMMDOCINFO row is set to isdirty 0
												// once its file has been uploaded.
												emmSqliteDb
														.execSQL(SqlUpdateEmmDocInfoRec, new Object[] { fileId });
											}
										}
										else
										{
											// Attachment info without an id, post URL, file URL or
											// type is counted as an error and noted on the row;
											// the server accepted the record, but the row is not
											// added to the delete list.
											String logMsg = String.format(
													getString(R.string.offlinesync_syncTxErr),
													txId,
													txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
													txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
													errorMsg);

											String txDetails = getSyncDetails(
													txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
													txResultCursor.getString(txResultCursor.getColumnIndex("transjsonrequest")));

											publishProgressAndWriteLog(
													String.format(
															getString(R.string.offlinesync_missing_required_params),
															txId,
															errorMsg,
															txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
															txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
															txResultCursor.getString(txResultCursor.getColumnIndex("transentityid"))),
													logMsg + "\r\n"
															+ txDetails);

											errorCount++;

											String SqlUpdateLastTransError = "UPDATE TBL_TRANS SET lasttranserror = 'Missing Required Params for Uploading Attachments (Server Post Url or Local File Url Missing)'";

											SqlUpdateLastTransError += " WHERE _id = "
													+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));
																					
											emmSqliteDb.execSQL(SqlUpdateLastTransError);
										}

									}
									else
									{
										// No attachment: the row is added to the delete list, and
										// its details go to the log with the success line.
										if (sDeleteIds != null
												&& sDeleteIds.length() > 0)
										{
											sDeleteIds += ","
													+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));
										}
										else
										{
											sDeleteIds = txResultCursor.getString(txResultCursor.getColumnIndex("_id"));
										}

										String txDetails = getSyncDetails(
												txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
												txResultCursor.getString(txResultCursor.getColumnIndex("transjsonrequest")));

										publishProgressAndWriteLog(
												String.format(
														getString(R.string.offlinesync_successfully_sync_transaction),
														txId,
														txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
														txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
														txResultCursor.getString(txResultCursor.getColumnIndex("transentityid"))),
												txDetails);
									}
								}
								else
								{
									String logMsg = String.format(
											getString(R.string.offlinesync_syncTxErr),
											txId,
											txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
											txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
											errorMsg);

									String txDetails = getSyncDetails(
											txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
											txResultCursor.getString(txResultCursor.getColumnIndex("transjsonrequest")));

									publishProgressAndWriteLog(
											String.format(
													getString(R.string.offlinesync_transaction_failed_unknown_log),
													txId,
													txResultCursor.getString(txResultCursor.getColumnIndex("syncaction")),
													txResultCursor.getString(txResultCursor.getColumnIndex("entityname")),
													txResultCursor.getString(txResultCursor.getColumnIndex("transentityid"))),
											logMsg + "\r\n" + txDetails);

									errorCount++;

									// A result with no error text and no transsuccess is recorded
									// on the row with a fixed unknown error message and counted.
									String SqlUpdateLastTransError = "UPDATE TBL_TRANS SET lasttranserror = 'Unknown Server Error'";

									SqlUpdateLastTransError = SqlUpdateLastTransError + " WHERE _id = "
											+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));

									emmSqliteDb.execSQL(SqlUpdateLastTransError);
								}
							}

							txResultCursor.close();
						}
					}
				}

				// All requests are done, so the group cursor is closed before the successful rows
				// are deleted.
				txCursor.close();

				// Delete all successful transactions from TBL_TRANS
				if (sDeleteIds != null && sDeleteIds.length() > 0)
				{
					String whereClause = "_id in (" + sDeleteIds + ")";

					emmSqliteDb.delete("TBL_TRANS", whereClause, null);
				}

				// The outcome depends only on the error count across all requests; one failed row
				// makes mTransSuccess false, and the sync stops after this method returns.
				if (errorCount == 0)
				{
					publishProgressAndWriteLog(
							getString(R.string.offlinesync_sync_successfully),
							null);
					mTransSuccess = true;
				}
				else
				{
					publishProgressAndWriteLog(
							String.format(
									getString(R.string.offlinesync_compelet_with_errors),
									Integer.toString(errorCount)), null);
					mTransSuccess = false;
				}
			}
			catch (Exception ex)
			{
				// Cursors are closed before rethrowing; txResultCursor may already have been
				// closed by a result that finished.
				if (txCursor != null)
					txCursor.close();
				if (txResultCursor != null)
					txResultCursor.close();
				// Keep the transactions that were already synced from being sent again
				if (sDeleteIds != null && sDeleteIds.length() > 0)
				{
					emmSqliteDb.delete("TBL_TRANS", "_id in (" + sDeleteIds + ")", null);
				}

				mTransSuccess = false;
				// The failure is wrapped with the commit resource text and stops doInBackground.
				throw new RuntimeException(
						String.format(
								getString(R.string.runtime_commit_transactions),
								ex.getMessage()));
			}
		}

        /*
         * Async task for synchronizing offline data
         */

        private boolean isInsideDir(File baseDir, File target) throws IOException {
            // Canonical paths resolve dot segments and symbolic links, so the check is on the real
            // location. The trailing separator makes the base itself, or a sibling such as cache2
            // next to cache, count as outside.
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }

        //向服务器请求离线资源文件并缓存到本地
        private void cacheOfflineFiles(Document offLineXMLDoc, int trackedVersion) {
            // Downloads the resource files listed under the first file cache element into the
            // cache directory. Files are fetched when the element has debug set to 1, when either
            // the server or the tracked version is unknown (-100), or when the server version is
            // higher: tracked 3 and server 4 downloads, while 4 and 4 skips. A non-numeric version
            // or any other failure becomes a RuntimeException that stops the sync.
            try {
                NodeList fileCacheList = offLineXMLDoc.getElementsByTagName(getString(R.string.offline_config_filecache_tag_name));

                if (fileCacheList.getLength() > 0) {
                    Element fileCacheElem = (Element) fileCacheList.item(0);
                    int fileCacheVersion = -100;
                    if ( (EZMaxXMLUtil.getAttributeValue(fileCacheList.item(0), "version")).equalsIgnoreCase("") == false ) {
                        fileCacheVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(fileCacheList.item(0), "version"));
                    }
                    String debugFlag = EZMaxXMLUtil.getAttributeValue(fileCacheList.item(0), "debug");
                    boolean bDownloadResources = false;
                    if ( debugFlag.equalsIgnoreCase("1") ) {
                        bDownloadResources = true;
                    }
                    else if ( fileCacheVersion == -100 || trackedVersion == -100 || fileCacheVersion > trackedVersion ){
                        bDownloadResources = true;
                    }

                    if ( bDownloadResources == false ) {
                        return;
                    }

                    publishProgressAndWriteLog(getString(R.string.offlinesync_downloading_offline_resources), null);

                    String targetDir = "";
                    String fileDir = "";
                    String fileName = "";
                    String urlPath = "";
                    // Each FILE element gives a name as its text and an optional dir attribute. It
                    // is fetched from the server URL plus /dir/name, or plus /name without a dir,
                    // and written under the cache directory with the same relative path.
                    NodeList fileList= fileCacheElem.getElementsByTagName("FILE");
                    for (int i = 0; i < fileList.getLength(); i++) {
                        Node fileNode = fileList.item(i);

                        fileDir = EZMaxXMLUtil.getAttributeValue(fileNode, "dir");

                        // Read file name in <FILE></FILE> node
                        fileName = fileNode.getFirstChild().getNodeValue();

                        if ( fileName.equalsIgnoreCase("") == false ) {
                            File cacheRoot = mApp.getCacheDir();
                            File targetFile = (fileDir != null && fileDir.length() > 0)
                                    ? new File(new File(cacheRoot, fileDir), fileName)
                                    : new File(cacheRoot, fileName);
                            // An entry whose resolved path falls outside the cache directory, for
                            // example through .. in the dir or the name, is skipped without a
                            // message.
                            if (!isInsideDir(cacheRoot, targetFile)) {
                                continue;
                            }

                            urlPath = "/" + fileName;

                            // Construct the url
                            if (fileDir.equalsIgnoreCase("") == false) {
                                urlPath = "/" + fileDir + urlPath;
                            }

                            InputStream fileInputStream =  EZMaxHttpUtil.getHttpResponseStream(mEZMaxMobileSvrURL + urlPath);


                            // A failed download clears NeedInstallCert and is retried once; if it
                            // fails again, the file is skipped silently and the sync goes on.
                            if (fileInputStream == null){
                                // Clear NeedInstallCert and retry the download once
                                SharedPreferences prefs =
                                        PreferenceManager.getDefaultSharedPreferences(mApp);
                                SharedPreferences.Editor pEditor = prefs.edit();
                                pEditor.putBoolean("NeedInstallCert", false);
                                pEditor.commit();
                                fileInputStream = EZMaxHttpUtil.getHttpResponseStream(mEZMaxMobileSvrURL + urlPath);
                            }

                            if ( fileInputStream != null ) {
                                // Store the file
                                targetDir = mApp.getCacheDir().toString();
                                if (fileDir != null && fileDir.length() > 0) {
                                    targetDir = targetDir + "/" + fileDir;
                                }

                                // write stream file
                                EZMaxMediaUtil.writeInputStreamToStorage(fileInputStream, targetDir, fileName);
                            }
                        }
                    }

                    // Reported once all entries were tried, whether or not each download worked.
                    publishProgressAndWriteLog(getString(R.string.offlinesync_offline_page_caching), null);
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_file_download_exception), e.getMessage()));
            }
        }

        private void cleanEMMUserDocInfoTable(Document offLineXMLDoc){
            // Removes attachment info rows whose owner record no longer exists locally. For each
            // ENTITY with a name and a column flagged uniquekey Y, EMMDOCINFO rows for that entity
            // are deleted when their ownerentityid is absent from the entity table's key column.
            // Example: entity WO keyed by wonum keeps only attachment rows whose ownerentityid
            // matches a wonum still in WO. Entities without a key column are left alone, and SQL
            // errors become a RuntimeException that stops the sync.
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_refreshing_attachments), null);

                // Locate the ENTITY node
                NodeList entityList = offLineXMLDoc.getElementsByTagName(getString(R.string.offline_config_entity_tag_name));

                if (entityList.getLength() > 0){

                    String executeSQLStr;
                    String entityName;
                    String entityNameAttribute;

                    // Iterate the EntityDefs
                    for (int i = 0; i < entityList.getLength(); i++) {
                        Node entityNode = entityList.item(i);
                        Element entityElement = (Element) entityNode;
                        entityNameAttribute = "name";

                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, entityNameAttribute);

                        // Check the ENTITY columns to locate the unique key column
                        NodeList colList = entityElement.getElementsByTagName("COLUMN");
                        String ownerColName = null;

                        for (int k = 0; k < colList.getLength() ; k++){
                            Node colNode = colList.item(k);
                            String isUniqueKey = EZMaxXMLUtil.getAttributeValue(colNode, "uniquekey");

                            // Takes the first unique key column that has text and stops there;
                            // later unique key columns are ignored.
                            if ( isUniqueKey.equalsIgnoreCase("Y") ){
                                if ( ownerColName == null || ownerColName.length() == 0 ) {
                                    ownerColName = colNode.getFirstChild().getNodeValue();
                                }

                                if ( ownerColName != null && ownerColName.length() > 0 ) {
                                    break;
                                }

                            }

                        }

                        // Delete the attachment info rows whose owner entity row no longer exists
                        if (entityName != null && entityName.length() > 0 && ownerColName != null && ownerColName.length() > 0) {
                            executeSQLStr = "DELETE FROM EMMDOCINFO WHERE ownerentity = '" + entityName + "'  AND ownerentityid NOT IN ( SELECT DISTINCT " + ownerColName + " FROM " + entityName +" )";
                            emmSqliteDb.execSQL(executeSQLStr);
                        }

                    }
                }
            }catch(Exception e){
                throw new RuntimeException(String.format(getString(R.string.runtime_attachments_refresh_exception), e.getMessage()));
            }

        }

        //创建本地实体表，并且创建索引
        private void createEntityTables(Document offLineXMLDoc) {
            // Full path: drops and recreates every ENTITY table from the configuration. Each
            // COLUMN becomes a TEXT column after an autoincrement _id, and an ISDIRTY integer with
            // default 0 is added last. For columns a and b the statement reads (_id INTEGER
            // PRIMARY KEY AUTOINCREMENT, a TEXT, b TEXT, ISDIRTY INTEGER DEFAULT 0). A
            // configuration with no ENTITY element, or any SQL failure, becomes a RuntimeException
            // that stops the sync.
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_start_creating_entity), null);

                NodeList entityDefsList = null;

                // Locate the ENTITY nodes
                entityDefsList = offLineXMLDoc.getElementsByTagName(getString(R.string.offline_config_entity_tag_name));


                if (entityDefsList.getLength() > 0) {


                    String entityName = null;
                    String sqlPrefix = null;
                    String colNameList = null;
                    String colName = null;
                    String nodeAttribute;
                    String autoKey;
                    String autoPrefix;
                    String sqlStr = null;
                    String indexNodeName = null;
                    String indexColName = null;
                    String indexSQLStr = null;

                    // Iterate the EntityDefs
                    for (int i = 0; i < entityDefsList.getLength(); i++) {
                        Node entityNode = entityDefsList.item(i);
                        nodeAttribute = "name";
                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, nodeAttribute);

                        //Drop table if exist
                        //example: DROP TABLE IF EXISTS EMMTABLEDOC;
                        sqlPrefix = "DROP TABLE IF EXISTS " + entityName;
                        emmSqliteDb.execSQL(sqlPrefix);

                        //Construct the Create table string
                        //example: "CREATE TABLE IF NOT EXISTS EMMFILEDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, emm01 TEXT, emm02 TEXT, ownerentity TEXT, ISDIRTY INTEGER DEFAULT 0);";
                        sqlPrefix = "CREATE TABLE IF NOT EXISTS " + entityName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                        Element entityDoc = (Element) entityNode;

                        NodeList entityColList = entityDoc.getElementsByTagName("COLUMN");

                        colNameList = "";
                        for (int j = 0; j < entityColList.getLength(); j++) {
                            Node colNode = entityColList.item(j);
                            autoKey = EZMaxXMLUtil.getAttributeValue(colNode, "autokey");
                            autoPrefix = EZMaxXMLUtil.getAttributeValue(colNode, "autokeyprefix");
                            colName = colNode.getFirstChild().getNodeValue();

                            // If autokey, store it in local database
                            if (autoKey.equalsIgnoreCase("Y")){
                                // Each autokey column is registered for this user with its prefix
                                // and the value 0.
                                emmDBHelper.storeEMMEntityTableAutokeyRef(entityName, colName, autoPrefix, 0, mLoginUserToken);
                            }

                            if (j != entityColList.getLength() - 1) {
                                colNameList = colNameList + colName + " TEXT, ";
                            } else {
                                colNameList = colNameList + colName + " TEXT";
                            }
                        }

                        colNameList = colNameList + ", ISDIRTY INTEGER DEFAULT 0";


                        if (colNameList.equalsIgnoreCase("") == false) {
                            sqlStr = sqlPrefix + colNameList + ");";
                            emmSqliteDb.execSQL(sqlStr);

                            // Create the indices
                            // Locate the INDEX nodes
                            NodeList indexList = entityDoc.getElementsByTagName("INDEX");

                            // Each INDEX element gives the index name as an attribute and the
                            // column list as its text, used as written, for example a, b; entries
                            // missing either one are skipped.
                            for (int k = 0; k < indexList.getLength(); k++){
                                Node indexNode = indexList.item(k);
                                indexNodeName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                                indexColName = indexNode.getFirstChild().getNodeValue();


                                // "CREATE INDEX EMMFILEDOC_INDEX1 ON EMMFILEDOC (emm01, emm02);"
                                if (indexNodeName != null && indexNodeName.length() > 0 && indexColName != null && indexColName.length() > 0) {

                                    indexSQLStr = "CREATE INDEX " + indexNodeName + " ON " + entityName + " (" + indexColName + ");";
                                    emmSqliteDb.execSQL(indexSQLStr);

                                }
                            }

                            // Clean up the autokey mapping table for the entity
                            emmDBHelper.cleanupLocalEntityKeyRefTable(entityName, mLoginUserToken );

                            publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_entity_table_created), entityName), null);


                        }
                    }



                } else {
                    throw new RuntimeException(getString(R.string.runtime_no_entity_table));
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_entity_table_exception), e.getMessage()));
            }



        }

        //根据离线配置XML和本地实体表，创建新的本地实体表或者重新加载本地实体表
        private List<String> createNewOrReloadEntityTables(Document offLineXMLDoc) {
            // Incremental path: decides for each ENTITY whether to keep the local table for deltas
            // or to recreate it empty. A table is kept only when it exists and a delta action is
            // found. With ACTION children under INIT_ACTION, that is the first non-empty ACTION
            // under DELTA_ACTION; with a plain INIT_ACTION, it is the text of DELTA_ACTION. An
            // entity without INIT_ACTION never has an action and is always recreated. Returns the
            // recreated names.
            List<String> newlyLoadedEntityTables = new ArrayList<String>();
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_comparing_entity_table), null);

                NodeList entityDefsList = null;

                // Locate the ENTITY nodes
                String entityDefsNodeName = getString(R.string.offline_config_entity_defs_tag_name);
                String entityNodeName = getString(R.string.offline_config_entity_tag_name);
                entityDefsList = offLineXMLDoc.getElementsByTagName(entityNodeName);


                if (entityDefsList.getLength() > 0) {


                    String entityName = null;
                    String sqlPrefix = null;
                    String colNameList = null;
                    String colName = null;
                    String nodeAttribute;
                    String uniqueKeyCol = null;
                    String sqlStr = null;

                    String autoKey;
                    String autoPrefix;


                    Node deltaActionXmlNode;

                    String actionValue;



                    int bEntityWithDelta = 0;

                    // Iterate the EntityDefs
                    for (int i = 0; i < entityDefsList.getLength(); i++) {
                        Node entityNode = entityDefsList.item(i);
                        Element entityDoc = (Element) entityNode;
                        nodeAttribute = "name";
                        actionValue = null;


                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, nodeAttribute);


                        NodeList deltaActionList = entityDoc.getElementsByTagName("DELTA_ACTION");

                        if ( deltaActionList.getLength() > 0 ){
                            // Counts entities that have any DELTA_ACTION; after the loop the total
                            // sets the HasEntityDelta preference.
                            bEntityWithDelta += 1;
                        }


                        // check for init action
                        NodeList initActionNodeList = entityDoc.getElementsByTagName("INIT_ACTION");
                        if (initActionNodeList != null && initActionNodeList.getLength() > 0) {
                            Element initActionElement = (Element) initActionNodeList.item(0);
                            NodeList initActionListList = initActionElement.getElementsByTagName("ACTION");
                            if (initActionListList != null && initActionListList.getLength() > 0) {
                                // check for delta action
                                NodeList deltaActionNodeList = entityDoc.getElementsByTagName("DELTA_ACTION");
                                if (deltaActionNodeList != null && deltaActionNodeList.getLength() > 0) {
                                    Element deltaActionElement = (Element) deltaActionNodeList.item(0);
                                    NodeList deltaActionListList = deltaActionElement.getElementsByTagName("ACTION");
                                    for (int j = 0 ; j < deltaActionListList.getLength() ; j++){
                                        deltaActionXmlNode = deltaActionListList.item(j);

                                        if (deltaActionXmlNode != null){
                                            actionValue = deltaActionXmlNode.getFirstChild().getNodeValue();
                                            if(actionValue != null && actionValue.length() > 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No ACTION under INIT_ACTION, check for delta action in the global definition
                                String entityXPath = "//" + entityDefsNodeName + "/" + entityNodeName + "[@name='" + entityName + "']" + "/DELTA_ACTION";
                                // The XPath selects DELTA_ACTION under the ENTITY with this name
                                // inside the entity definitions element; with tag names DEFS and
                                // ENTITY and entity WO it reads
                                // //DEFS/ENTITY[@name='WO']/DELTA_ACTION.
                                deltaActionXmlNode = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(offLineXMLDoc, entityXPath);
                                if (deltaActionXmlNode != null && deltaActionXmlNode.getFirstChild() != null) {
                                    actionValue = deltaActionXmlNode.getFirstChild().getNodeValue();
                                }
                            }
                        }


                        publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_checking_entity_table), entityName), null);

                        // Without an action the entity table is dropped and recreated
                        if (EZMaxDBHelper.checkTableExist(emmSqliteDb, entityName) && (actionValue != null && actionValue.length() > 0)) {

                            // Check the column and see which column is the unique key column
                            // Construct sql to clean up the rows with null/invalid key value
                            // such as: DELETE FROM EMMTABLEDOC WHERE emm02 IS NULL OR emm02 = ''

                            NodeList colNodeList = entityDoc.getElementsByTagName("COLUMN");
                            // A kept table is cleaned instead of dropped: rows with a null or
                            // empty unique key, and rows whose key is staged in TBL_LOCAL for this
                            // entity and user, are deleted, and the rest are marked not dirty.
                            uniqueKeyCol = null;
                            String autokeyFlag = null;


                            // Iterate through columns to query the unique key column
                            for (int k = 0; k < colNodeList.getLength(); k++) {
                                Node colXmlNode = colNodeList.item(k);
                                // see if the column is the unique key column for current entity
                                String uniqueKeyFlag = EZMaxXMLUtil.getAttributeValue(colXmlNode, "uniquekey");

                                // check the autokey flag
                                autokeyFlag = EZMaxXMLUtil.getAttributeValue(colXmlNode, "autokey");

                                // Keep the first unique key column only
                                if (uniqueKeyFlag.equalsIgnoreCase("Y")) {
                                    // Only the first unique key column is kept, as in the other
                                    // table methods.
                                    if (uniqueKeyCol == null || uniqueKeyCol.length() == 0) {
                                        uniqueKeyCol = colXmlNode.getFirstChild().getNodeValue();
                                    }

                                }

                                // Handle autokey
                                if (autokeyFlag.equalsIgnoreCase("Y")) {
                                    // Stored key rows of every autokey column for this entity and
                                    // user are removed; the database argument is passed as null.
                                    colName = colXmlNode.getFirstChild().getNodeValue();

                                    emmDBHelper.deleteUserEntityTableAutokeyRows(entityName, colName, mLoginUserToken, null);    // null emmSqliteDb was passed
                                }

                            }


                            if (uniqueKeyCol != null && uniqueKeyCol.length() > 0){

                                sqlStr = uniqueKeyCol + " IS NULL OR " + uniqueKeyCol + " = ''";

                                // Example: key column wonum gives the condition wonum IS NULL OR
                                // wonum = ''.
                                emmSqliteDb.delete(entityName, sqlStr, null);


                                // try to clean up the autokey rows with staged autokey value
                                sqlStr = uniqueKeyCol + " IN (SELECT emm01 FROM TBL_LOCAL WHERE entityname='" + entityName + "' AND usertoken='" + mLoginUserToken + "')";

                                emmSqliteDb.delete(entityName, sqlStr, null);

                                // Clean up the autokey mapping table for the entity
                                emmDBHelper.cleanupLocalEntityKeyRefTable(entityName, mLoginUserToken );
                            }


                            // Update the dirty flag of the entity rows
                            emmDBHelper.markUserEntityTableRowsDirty(entityName, false, null);

                        } else {
                            //Drop table if exist
                            //example: DROP TABLE IF EXISTS EMMTABLEDOC;
                            sqlPrefix = "DROP TABLE IF EXISTS " + entityName;
                            // A table without a delta action, or one not yet present, is rebuilt
                            // exactly as in createEntityTables and added to the returned list.
                            emmSqliteDb.execSQL(sqlPrefix);

                            //Construct the Create table string
                            //example: "CREATE TABLE IF NOT EXISTS EMMFILEDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, emm01 TEXT, emm02 TEXT, ownerentity TEXT, ISDIRTY INTEGER DEFAULT 0);";
                            sqlPrefix = "CREATE TABLE IF NOT EXISTS " + entityName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                            Element entityDoc2 = (Element) entityNode;

                            NodeList entityColList = entityDoc2.getElementsByTagName("COLUMN");

                            colNameList = "";
                            for (int j = 0; j < entityColList.getLength(); j++) {
                                Node colNode = entityColList.item(j);

                                autoKey = EZMaxXMLUtil.getAttributeValue(colNode, "autokey");
                                autoPrefix = EZMaxXMLUtil.getAttributeValue(colNode, "autokeyprefix");

                                colName = colNode.getFirstChild().getNodeValue();

                                // If autokey, store it in local database
                                if (autoKey.equalsIgnoreCase("Y")){
                                    emmDBHelper.storeEMMEntityTableAutokeyRef(entityName, colName, autoPrefix, 0, mLoginUserToken);
                                }

                                if (j != entityColList.getLength() - 1) {
                                    colNameList = colNameList + colName + " TEXT, ";
                                } else {
                                    colNameList = colNameList + colName + " TEXT";
                                }
                            }

                            colNameList = colNameList + ", ISDIRTY INTEGER DEFAULT 0";


                            if (colNameList.equalsIgnoreCase("") == false) {
                                sqlStr = sqlPrefix + colNameList + ");";
                                emmSqliteDb.execSQL(sqlStr);

                                // Create the indices
                                // Locate the INDEX nodes
                                NodeList indexList = entityDoc2.getElementsByTagName("INDEX");

                                for (int k = 0; k < indexList.getLength(); k++){
                                    Node indexNode = indexList.item(k);
                                    String indexNodeName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                                    String indexColName = indexNode.getFirstChild().getNodeValue();


                                    // "CREATE INDEX EMMFILEDOC_INDEX1 ON EMMFILEDOC (emm01, emm02);"
                                    if (indexNodeName != null && indexNodeName.length() > 0 &&
                                            indexColName != null && indexColName.length() > 0) {
                                        String indexSQLStr = "CREATE INDEX " + indexNodeName + " ON " + entityName + " (" + indexColName + ");";
                                        emmSqliteDb.execSQL(indexSQLStr);

                                    }

                                }

                                // keep track of this newly loaded table
                                newlyLoadedEntityTables.add(entityName);

                                // Clean up the autokey mapping table for the entity
                                emmDBHelper.cleanupLocalEntityKeyRefTable(entityName, mLoginUserToken );

                                publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_entity_table_created), entityName), null);
                            }
                        }
                    }

                    // HasEntityDelta is true when at least one entity defines DELTA_ACTION,
                    // whether or not its table was kept.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                    SharedPreferences.Editor pEditor = prefs.edit();
                    if (bEntityWithDelta > 0)
                        pEditor.putBoolean("HasEntityDelta", true );
                    else
                        pEditor.putBoolean("HasEntityDelta", false );

                    pEditor.commit();

                } else {
                    // A configuration without any ENTITY element stops the sync here as well, as
                    // on the full path.
                    throw new RuntimeException(getString(R.string.runtime_no_entity_table));
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_entity_table_exception), e.getMessage()));
            }

            return newlyLoadedEntityTables;

        }

        //创建本地选择表，并添加索引
        private void createSelectionTables(Document offLineXMLDoc) {
            // Full path: drops and recreates every selection table named in the configuration,
            // with an autoincrement _id, one TEXT column per COLUMN, and its indexes. Unlike
            // entity tables there is no ISDIRTY column and no autokey handling, and a
            // configuration without selection elements is not an error. Failures become a
            // RuntimeException that stops the sync.
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_start_creating_selection_table), null);

                NodeList entityDefsList = null;

                // Locate the selection nodes
                String entityDefsNodeName = getString(R.string.offline_config_selection_tag_name);
                entityDefsList = offLineXMLDoc.getElementsByTagName(entityDefsNodeName);


                if (entityDefsList.getLength() > 0) {


                    String entityName = null;
                    String sqlPrefix = null;
                    String colNameList = null;
                    String colName = null;
                    String nodeAttribute;
                    String sqlStr = null;


                    // Iterate the EntityDefs
                    for (int i = 0; i < entityDefsList.getLength(); i++) {
                        Node entityNode = entityDefsList.item(i);
                        nodeAttribute = "name";
                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, nodeAttribute);

                        //Drop table if exist
                        //example: DROP TABLE IF EXISTS EMMTABLEDOC;
                        sqlPrefix = "DROP TABLE IF EXISTS " + entityName;
                        emmSqliteDb.execSQL(sqlPrefix);

                        //Construct the Create table string
                        //example: "CREATE TABLE IF NOT EXISTS EMMFILEDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, emm01 TEXT, emm02 TEXT, ownerentity TEXT);";
                        sqlPrefix = "CREATE TABLE IF NOT EXISTS " + entityName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                        Element entityDoc = (Element) entityNode;

                        NodeList entityColList = entityDoc.getElementsByTagName("COLUMN");

                        colNameList = "";
                        for (int j = 0; j < entityColList.getLength(); j++) {
                            Node colNode = entityColList.item(j);
                            colName = colNode.getFirstChild().getNodeValue();
                            if (j != entityColList.getLength() - 1) {
                                colNameList = colNameList + colName + " TEXT, ";
                            } else {
                                colNameList = colNameList + colName + " TEXT";
                            }
                        }


                        // A selection that lists no columns gets no table, since the column list
                        // stays empty.
                        if (colNameList.equalsIgnoreCase("") == false) {
                            sqlStr = sqlPrefix + colNameList + ");";
                            emmSqliteDb.execSQL(sqlStr);

                            // Create the indices
                            // Locate the INDEX nodes
                            NodeList indexList = entityDoc.getElementsByTagName("INDEX");

                            for (int k = 0; k < indexList.getLength(); k++){
                                Node indexNode = indexList.item(k);
                                String indexNodeName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                                String indexColName = indexNode.getFirstChild().getNodeValue();


                                // "CREATE INDEX EMMFILEDOC_INDEX1 ON EMMFILEDOC (emm01, emm02);"
                                if (indexNodeName != null && indexNodeName.length() > 0 &&
                                        indexColName != null && indexColName.length() > 0) {
                                    String indexSQLStr = "CREATE INDEX " + indexNodeName + " ON " + entityName + " (" + indexColName + ");";
                                    emmSqliteDb.execSQL(indexSQLStr);

                                }

                            }

                            publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_selection_table_created), entityName), null);

                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_selection_table_exception), e.getMessage()));
            }




        }



      private String quoteIdentifier(String name) {
         // Wraps a name in double quotes for SQLite and writes each double quote inside the name
         // twice; a plain name WO comes out as WO inside one pair of double quotes. A null name
         // throws.
         return "\"" + name.replace("\"", "\"\"") + "\"";
      }

      private List<String> createNewOrReloadSelectionTables(Document argOfflineConfigXmlDoc) {
         // Incremental path for selections: compares each selection's version attribute in the
         // downloaded configuration with the same selection in the cached offlineconfig.xml, found
         // by XPath, and rebuilds the table when they differ or the table is missing. A missing
         // cached version counts as -100 and a missing downloaded version as -99, so cached 2 and
         // downloaded 3 rebuilds, 2 and 2 keeps the rows, and a new selection always rebuilds.
         // Returns the rebuilt names.
         List<String> newSelectionTableList = new ArrayList<String>();
         try {
            publishProgressAndWriteLog(getString(R.string.offlinesync_comparing_selection_table), null);
            int deltaSelectionCount = 0;
            String sSelectionTagName = getString(R.string.offline_config_selection_tag_name);
            NodeList nlSections = argOfflineConfigXmlDoc.getElementsByTagName(sSelectionTagName);
            if (nlSections.getLength() > 0) {
               for (int i = 0; i < nlSections.getLength(); i++) {
                  String sTableName = "";
                  Node nSection = nlSections.item(i);
                  sTableName = EZMaxXMLUtil.getAttributeValue(nSection, "name");
                  // Selections without a name are skipped and are not counted for
                  // HasSelectionDelta.
                  if (sTableName != null && sTableName.length() != 0) {
                     if (((Element) nSection).getElementsByTagName("DELTA_ACTION").getLength() > 0) {
                        deltaSelectionCount++;
                     }
                     File f = mApp.getCacheDir();
                     String selPath = "//" + getString(R.string.offline_config_selection_defs_tag_name) +  "/" + sSelectionTagName + "[@name='" + sTableName + "']";
                     // The cached file is parsed for each selection, so versions are compared
                     // against the configuration saved by the previous run, not the one just
                     // downloaded.
                     Node localVersionNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(f.toString(), "offlineconfig.xml", selPath);
                     int iLocalVersion = -100;
                     if (localVersionNode != null && !EZMaxXMLUtil.getAttributeValue(localVersionNode, "version").equalsIgnoreCase("")) {
                        iLocalVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(localVersionNode, "version"));
                     }
                     int iRemoteVersion = -99;
                     if (!EZMaxXMLUtil.getAttributeValue(nSection, "version").equalsIgnoreCase("")) {
                        iRemoteVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(nSection, "version"));
                     } else {
                        NodeList nlAction = ((Element) nSection).getElementsByTagName("DELTA_ACTION");
                        String sDelta = "";
                        if (nlAction != null && nlAction.getLength() > 0) {
                           sDelta = nlAction.item(0).getFirstChild().getNodeValue();
                        }
                        // an unversioned selection with a delta action counts as unchanged
                        if (!sDelta.equalsIgnoreCase("")) {
                           iLocalVersion = -99;
                        }
                     }

                     if (!EZMaxDBHelper.checkTableExist(emmSqliteDb, sTableName) || iRemoteVersion != iLocalVersion) {
                        publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_changes_found_for_selection), sTableName), null);
                        // Unlike the entity methods, table, column and index names here are quoted
                        // with quoteIdentifier.
                        emmSqliteDb.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(sTableName));

                        String sql = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(sTableName) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                        Element lstable = (Element) nSection;
                        NodeList nlColList = lstable.getElementsByTagName("COLUMN");
                        String colList = "";
                        for (int j = 0; j < nlColList.getLength(); j++) {
                           Node colNode = nlColList.item(j);
                           String colName = colNode.getFirstChild().getNodeValue();
                           if (j != nlColList.getLength() - 1) {
                              colList += quoteIdentifier(colName) + " TEXT, ";
                           }
                           else {
                              colList += quoteIdentifier(colName) + " TEXT";
                           }
                        }

                        if (!colList.equalsIgnoreCase("")) {
                           sql += colList + ");";
                           emmSqliteDb.execSQL(sql);

                           NodeList nlIndexList = lstable.getElementsByTagName("INDEX");
                           for (int k = 0; k < nlIndexList.getLength(); k++) {
                              Node indexNode = nlIndexList.item(k);
                              String indexName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                              String indexColumn = indexNode.getFirstChild().getNodeValue();
                              if (indexName != null && indexName.length() > 0 && indexColumn != null && indexColumn.length() > 0) {
                                 String sIndexSql = "CREATE INDEX " + quoteIdentifier(indexName) + " ON " + quoteIdentifier(sTableName) + " (" + quoteIdentifier(indexColumn) + ");";
                                 emmSqliteDb.execSQL(sIndexSql);
                              }
                           }

                           newSelectionTableList.add(sTableName);
                           publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_selection_table_created), sTableName), null);
                        }
                     }
                  }
               }
            }

            // check if we have delta xml or not
            SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor settingEditor = currentSetting.edit();
            // HasSelectionDelta is true when any named selection defines DELTA_ACTION.
            if (deltaSelectionCount > 0) settingEditor.putBoolean("HasSelectionDelta", true);
            else settingEditor.putBoolean("HasSelectionDelta", false);
            settingEditor.commit();
         }
         catch (Exception ex) {
            throw new RuntimeException(String.format(getString(R.string.runtime_selection_table_exception), ex.getMessage()));
         }

         return newSelectionTableList;
      }

      /**
       * download the entity table data from server and populate it to database
       *
       * @param argOfflineConfigXmlDoc the offline config document
       */
      private void populateEntityTables(Document argOfflineConfigXmlDoc) {
         // Full path load of every ENTITY table. Service paths come from the ACTION children of
         // the first INIT_ACTION, or from INIT_ACTION's own text when it has none. Each path is
         // requested page by page with the token, the page number and, once a page has reported
         // it, the total row count. Example: page 1 returns totalPageNum 3 and total 250, so pages
         // 2 and 3 are requested with pagination.total=250. Also sets HasEntityDelta.
         try {
            publishProgressAndWriteLog(getString(R.string.offlinesync_populating_entity_table), null);
            String sEntityTagName = getString(R.string.offline_config_entity_tag_name);
            NodeList nlSections = argOfflineConfigXmlDoc.getElementsByTagName(sEntityTagName);
            int deltaEntityCount = 0;
            if (nlSections.getLength() > 0) {
               for (int i = 0; i < nlSections.getLength(); i++) {
                  Node nSection = nlSections.item(i);
                  String entityTableName = EZMaxXMLUtil.getAttributeValue(nSection, "name");
                  Element lstable = (Element) nSection;
                  List<String> actionUrlList = new ArrayList<String>();
                  if (lstable.getElementsByTagName("DELTA_ACTION").getLength() > 0) {
                     deltaEntityCount++;
                  }
                  NodeList nlActionList = lstable.getElementsByTagName("INIT_ACTION");
                  if (nlActionList.getLength() > 0) {
                     NodeList actionEleList = ((Element) nlActionList.item(0)).getElementsByTagName("ACTION");
                     if (actionEleList.getLength() > 0) {
                        for (int a = 0; a < actionEleList.getLength(); a++) {
                           if (actionEleList.item(a) != null && actionEleList.item(a).getFirstChild() != null) {
                              String actionStr = actionEleList.item(a).getFirstChild().getNodeValue();
                              if (!actionStr.equals(null) && !actionStr.equalsIgnoreCase("")) {
                                 actionUrlList.add(actionStr);
                              }
                           }
                        }
                     }
                     else {
                        if (nlActionList.item(0).getFirstChild() != null) {
                           String actionStr = nlActionList.item(0).getFirstChild().getNodeValue();
                           if (!actionStr.equals(null) && !actionStr.equalsIgnoreCase("")) {
                              actionUrlList.add(actionStr);
                           }
                        }
                     }
                  }

                  for (int b = 0; b < actionUrlList.size(); b++) {
                     String url = actionUrlList.get(b);
                     publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_populating_table_step_of), entityTableName, String.valueOf(b + 1), String.valueOf(actionUrlList.size())), null);
                     JSONObject jsonObj = null;
                     int current_page = 1;
                     int total_page = 1;
                     int total_results = 0;
                     do {
                        String requestUrl = mEZMaxMobileSvrURL + "/" + url + "?";
                        requestUrl += "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
                        requestUrl += "&pagination.currentPageNum=" + URLEncoder.encode(String.valueOf(current_page), "UTF-8");
                        if (total_results != 0) {
                           requestUrl += "&pagination.total=" + URLEncoder.encode(String.valueOf(total_results), "UTF-8");
                        }
                        publishProgressAndWriteLog(getString(R.string.offlinesync_downloading_entity_table_data), null);
                        // The page number is advanced before the request, so the messages below
                        // show current_page - 1 as the page just received, and a failing page is
                        // not requested again.
                        current_page++;
                        try {
                           jsonObj = EZMaxHttpUtil.getJSONService(requestUrl);
                           // A server errMsg is thrown inside the per-page handler, so it is only
                           // reported and the next page is still requested.
                           if (jsonObj != null && jsonObj.has("errMsg")) {
                              String errMsg = jsonObj.getString("errMsg");
                              throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), errMsg));
                           }
                           else if (jsonObj != null && jsonObj.has(entityTableName)) {
                              JSONArray jArray = jsonObj.getJSONArray(entityTableName);
                              // Without PAGINATION the page counts keep their previous values,
                              // which on the first page means a single page ends the loop.
                              if (jsonObj.has("PAGINATION")) {
                                 JSONObject pagination = jsonObj.getJSONObject("PAGINATION");
                                 total_page = pagination.getInt("totalPageNum");
                                 total_results = pagination.getInt("total");
                              }
                              publishProgressAndWriteLog(getString(R.string.offlinesync_entity_table_data_received), null);
                              if (total_page > 1) publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserting_rows), Integer.toString(jArray.length()), Integer.toString(current_page - 1), Integer.toString(total_page)), null);
                              else publishProgressAndWriteLog(String.format(getString(R.string.offlinesyc_inserting_row), Integer.toString(jArray.length())), null);
                              // Each page is inserted in one transaction. A failing row skips
                              // setTransactionSuccessful, so endTransaction rolls back every row
                              // of that page; the error is reported and later pages continue.
                              emmSqliteDb.beginTransaction();
                              try {
                                 for (int j = 0; j < jArray.length(); j++) {
                                    // Only configured columns present in the row are inserted,
                                    // with values bound as arguments and JSON null stored as NULL.
                                    // Example: columns a, b, c and a row with only a and b build
                                    // a, b with a trailing comma, trimmed to INSERT INTO WO (a, b)
                                    // VALUES (?, ?).
                                    String sql = "INSERT INTO " + quoteIdentifier(entityTableName);
                                    JSONObject jObject = jArray.getJSONObject(j);
                                    NodeList nlColList = lstable.getElementsByTagName("COLUMN");
                                    String colList = "";
                                    String colValue = "";
                                    List<Object> colArgs = new ArrayList<Object>();
                                    for (int k = 0; k < nlColList.getLength(); k++) {
                                       Node colNode = nlColList.item(k);
                                       String sDisplayKey = EZMaxXMLUtil.getAttributeValue(colNode, "displaykey");
                                       String colName = colNode.getFirstChild().getNodeValue();
                                       if (jObject.has(colName)) {
                                          if (k != nlColList.getLength() - 1) {
                                             colList += quoteIdentifier(colName) + ", ";
                                             colValue += "?, ";
                                          }
                                          else {
                                             colList += quoteIdentifier(colName);
                                             colValue += "?";
                                          }
                                          if (jObject.isNull(colName)) {
                                             colArgs.add(null);
                                          }
                                          else {
                                             colArgs.add(jObject.getString(colName));
                                          }
                                          if (sDisplayKey.equalsIgnoreCase("Y")) {
                                             jObject.getString(colName);
                                          }
                                       }
                                    }

                                    if (colList.endsWith(", ")) {
                                       colList = colList.substring(0, colList.length() - 2);
                                    }
                                    if (colValue.endsWith(", ")) {
                                       colValue = colValue.substring(0, colValue.length() - 2);
                                    }
                                    // A row that shares no column with the configuration is
                                    // skipped.
                                    if (!colList.equalsIgnoreCase("")) {
                                       sql = sql + " (" + colList + ") VALUES (" + colValue + ")";
                                       emmSqliteDb.execSQL(sql, colArgs.toArray());
                                    }
                                 }
                                 emmSqliteDb.setTransactionSuccessful();
                              }
                              catch (Exception ex) {
                                 publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + ex.getMessage(), null);
                              }
                              finally {
                                 emmSqliteDb.endTransaction();
                              }
                              if (total_page > 1) publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_rows), Integer.toString(jArray.length()), Integer.toString(current_page - 1), Integer.toString(total_page)), null);
                              else publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_row), Integer.toString(jArray.length())), null);
                           }
                           else {
                              publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned), entityTableName), null);
                           }
                        }
                        catch (Exception ex) {
                           publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_error_inserting_record), ex.getMessage()), null);
                        }
                     } while (current_page <= total_page);
                  }
               }
            }

            // check if we have delta xml or not
            SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor settingEditor = currentSetting.edit();

            if (deltaEntityCount > 0) settingEditor.putBoolean("HasEntityDelta", true);
            else settingEditor.putBoolean("HasEntityDelta", false);
            settingEditor.commit();
         }
         catch (Exception ex) {
            throw new RuntimeException(String.format(getString(R.string.runtime_error_entity_table_populating_exception), ex.getMessage()));
         }
         catch (Throwable undeclared) {
            // Exceptions were already wrapped by the handler above, so only errors reach this one
            // and leave unchanged through rethrow$.
            throw rethrow$(undeclared);
         }
      }

		private void populateEntityTables(Document xmlDoc,
				List<String> listJsonObject) {
			// Loads only the named entity tables, the ones the incremental path just recreated; a
			// null or empty list does nothing. Each name is looked up by XPath under the entity
			// definitions, names not found are skipped, and paths and paging work as in the full
			// load. Unlike the full load, the insert statements use the names unquoted, and
			// HasEntityDelta is not written here.
			try {
				// populate record into the database
				if (listJsonObject == null) {
					return;
				}
				if (listJsonObject.size() == 0) {
					return;
				}
				
				publishProgressAndWriteLog(getString(R.string.offlinesync_populating_changes_to_entity_tables), null);
				// loop through all the entities
				for (int i = 0; i < listJsonObject.size(); i++) {

					String entityName = String.valueOf(listJsonObject.get(i));
					Node entityNode = EZMaxXMLUtil
							.getXmlNodeFromDocbyXPath(xmlDoc, "//"
									+ getString(R.string.offline_config_entity_defs_tag_name)
									+ "/"
									+ getString(R.string.offline_config_entity_tag_name)
									+ "[@name='" + entityName + "']");

					if (entityNode == null) {
						continue;
					}

					Element entityEl = (Element) entityNode;
					// get list of action
					NodeList nodeSGActionList = null;
					List<String> actionList = new ArrayList<String>();
					NodeList nlInitAction = entityEl
							.getElementsByTagName("INIT_ACTION");
					if (nlInitAction.getLength() > 0) {
						Element initActionEl = (Element) nlInitAction.item(0);
						nodeSGActionList = initActionEl
								.getElementsByTagName("ACTION");
						if (nodeSGActionList.getLength() > 0) {

							for (int k = 0; k < nodeSGActionList.getLength(); k++) {
								if ((nodeSGActionList.item(k) != null)
										&& (nodeSGActionList.item(k)
												.getFirstChild() != null)) {
									String actionStr = nodeSGActionList.item(k)
											.getFirstChild().getNodeValue();
									if ((!actionStr.equals(null))
											&& (!actionStr.equalsIgnoreCase(""))) {
										actionList.add(actionStr);
									}
								}
							}
						} else {
							if ((nlInitAction.item(0).getFirstChild() != null)) {
								String actionStr = nlInitAction.item(0)
										.getFirstChild().getNodeValue();
								if ((!actionStr.equals(null))
										&& (!actionStr.equalsIgnoreCase(""))) {
									actionList.add(actionStr);
								}
							}
						}
					}

					// loop through all the actions
					for (int j = 0; j < actionList.size(); j++) {

						String action = (String) actionList.get(j);						
						publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_populating_table_step_of),entityName,String.valueOf((j+1)),String.valueOf(actionList.size())), null);
						
						int pageCount = 1;
						int totalPageNum = 1;
						int totalRows = 0;

						while (pageCount <= totalPageNum) {
							String svcUrl = mEZMaxMobileSvrURL + "/" + action + "?";

							// add the user token to every call
							svcUrl = svcUrl + "token="
									+ URLEncoder.encode(mLoginUserToken,
											"UTF-8");
							svcUrl = svcUrl + "&pagination.currentPageNum="
									+ URLEncoder.encode(String.valueOf(pageCount),
											"UTF-8");

							if (totalRows != 0) {
								svcUrl = svcUrl + "&pagination.total="
										+ URLEncoder.encode(String.valueOf(totalRows),"UTF-8");
							}

							// pageCount is advanced before the request, so the continue statements
							// for an empty response move on to the next page number.
							pageCount++;

							JSONObject returnJSON = null;

							publishProgressAndWriteLog(getString(R.string.offlinesync_downloading_entity_table_data), null);
							// a failing page is reported and the next page is tried
							try {
								returnJSON = EZMaxHttpUtil.getJSONService(svcUrl);
								if (returnJSON == null) {
									publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned),entityName), null);
									continue;
								} else if (returnJSON.has("errMsg")) {
									String errMsg = returnJSON.getString("errMsg");
									throw new RuntimeException(
											String.format(
													getString(R.string.runtime_error_from_server),
													errMsg));
								}

								JSONArray jsonEntityRecords = null;

								if (!returnJSON.has(entityName)) {
									publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned),entityName), null);
									continue;
								} else {
									jsonEntityRecords = returnJSON
											.getJSONArray(entityName);
								}

								// Paging values from the latest page replace the earlier ones, so
								// the loop runs up to the page count reported last.
								if (returnJSON.has("PAGINATION")) {
									JSONObject json_page_info = returnJSON
											.getJSONObject("PAGINATION");
									if (json_page_info != null) {
										totalPageNum = json_page_info
												.getInt("totalPageNum");
										totalRows = json_page_info.getInt("total");
									}
								}

								publishProgressAndWriteLog(getString(R.string.offlinesync_entity_table_data_received), null);
								
								if (totalPageNum > 1) {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesync_inserting_rows),
											Integer.toString(jsonEntityRecords.length()),
											Integer.toString((pageCount-1)),
											Integer.toString(totalPageNum)), null);
								} else {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesyc_inserting_row),
											Integer.toString(jsonEntityRecords.length())), null);
								}
								
								// One transaction per page, rolled back as a whole when any insert
								// fails.
								emmSqliteDb.beginTransaction();

								try {
									// loop through all the records and populate it
									for (int k = 0; k < jsonEntityRecords.length(); k++) {
										String col_str = "";
										String value_str = "";
										List<Object> bindArgs = new ArrayList<Object>();

										String sql_cmd = "INSERT INTO " + entityName;
										JSONObject row_data = jsonEntityRecords
												.getJSONObject(k);

										// each node is a column data
										NodeList nlColumnData = entityEl
												.getElementsByTagName("COLUMN");
										
										// loop through the columns
										for (int l = 0; l < nlColumnData.getLength(); l++) {
											Node attrColumnNode = nlColumnData
													.item(l);
											String attrValueDisPlayKey = EZMaxXMLUtil.getAttributeValue(
													attrColumnNode, "displaykey");
											String attrValueColumnName = attrColumnNode
													.getFirstChild().getNodeValue();
											
											// only if the node exist in the
											// record
											if (row_data.has(attrValueColumnName)) {
												// The column list is built as in the full load; the
												// comma after the last present column is trimmed
												// below.
												if (l != (nlColumnData.getLength() - 1)) {
													col_str += attrValueColumnName
															+ ", ";
													value_str += "?, ";
													if (row_data.isNull(attrValueColumnName)) {
														bindArgs.add(null);
													} else {
														bindArgs.add(row_data.getString(
																		attrValueColumnName));
													}
												} else {
													col_str += attrValueColumnName;
													value_str += "?";
													if (row_data.isNull(attrValueColumnName)) {
														bindArgs.add(null);
													} else {
														bindArgs.add(row_data.getString(attrValueColumnName));
													}										
													
												}
												// the display key value is read but not used
												if (attrValueDisPlayKey.equalsIgnoreCase("Y")) {
													row_data.getString(attrValueColumnName);											
												}
											}
										}
										sql_cmd += " (";
										if (col_str.endsWith(", ")) {
											col_str = col_str.substring(0,
													col_str.length() - 2);
										}
										if (value_str.endsWith(", ")) {
											value_str = value_str.substring(0,
													value_str.length() - 2);
										}
										sql_cmd += col_str + ") VALUES (";
										sql_cmd += value_str + ")";
										
										// populate it only if any column exists in the record
										if (!col_str.equalsIgnoreCase("")) {
											emmSqliteDb.execSQL(sql_cmd, bindArgs.toArray());
										}
									}
									emmSqliteDb.setTransactionSuccessful();
								} catch (Exception ex) {
									publishProgressAndWriteLog(getString(R.string.error_title_error)
											+ ": " + ex.getMessage(), null);
								} finally {
									emmSqliteDb.endTransaction();
								}
								
								if (totalPageNum > 1) {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesync_finished_inserting_rows),
											Integer.toString(jsonEntityRecords.length()),
											Integer.toString((pageCount-1)),
											Integer.toString(totalPageNum)), null);
								} else {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesync_finished_inserting_row),
											Integer.toString(jsonEntityRecords.length())), null);
								}
							} catch (Exception e) {
								publishProgressAndWriteLog(String.format(
										getString(R.string.offlinesync_error_inserting_record),
										e.getMessage()), null);
							}
						}
					}
				}

			} catch (Exception ex) {
				throw new RuntimeException(
						String.format(
								getString(R.string.runtime_error_entity_table_populating_exception),
								ex.getMessage()));
			}
		}

		
		private void populateDeltaOnEntityTables(Document docOfflineConfig, String strSyncTime, List<String> skipEntities) {
			// Incremental update of the kept entity tables; entities in skipEntities are passed
			// over, and nothing happens without a sync time. Delta paths are found this way: with
			// ACTION children under INIT_ACTION, every ACTION under DELTA_ACTION; with a plain
			// INIT_ACTION, the text of DELTA_ACTION, or else INIT_ACTION's text; without
			// INIT_ACTION, none. Each path is posted page by page, and each page replaces rows by
			// unique key in one transaction.
			if(strSyncTime == null) {
				return;
			}
			try {
				if(strSyncTime.length() == 0) {
					return;
				}
				publishProgressAndWriteLog(getString(R.string.offlinesync_populating_changes_to_entity_tables), null);
				String strEntityDefsTagName = getString(R.string.offline_config_entity_defs_tag_name);
				String strEntityTagName = getString(R.string.offline_config_entity_tag_name);
				NodeList nodeListEntities = docOfflineConfig.getElementsByTagName(strEntityTagName);
				if(nodeListEntities.getLength() > 0) {
					for(int i = 0; i < nodeListEntities.getLength(); i++) {
						Node nodEntity = nodeListEntities.item(i);
						String strEntityName = EZMaxXMLUtil.getAttributeValue(nodEntity, "name");
						if(skipEntities != null && skipEntities.contains(strEntityName)) {
							continue;
						}
						Element eleEntity = (Element)nodEntity;

						List<String> listActionQueries = new ArrayList<String>();
						NodeList nodeListInitActions = eleEntity.getElementsByTagName("INIT_ACTION");
						if(nodeListInitActions != null && nodeListInitActions.getLength() > 0) {
							Element eleInitAction = (Element)nodeListInitActions.item(0);
							NodeList nodeListActions = eleInitAction.getElementsByTagName("ACTION");
							if(nodeListActions != null && nodeListActions.getLength() > 0) {
								NodeList nodeListDeltaActions = eleEntity.getElementsByTagName("DELTA_ACTION");
								if(nodeListDeltaActions != null && nodeListDeltaActions.getLength() > 0) {
									Element eleDeltaAction = (Element)nodeListDeltaActions.item(0);
									NodeList nodeListDeltas = eleDeltaAction.getElementsByTagName("ACTION");
									// A count mismatch only adds a warning line; every delta
									// ACTION found is still requested.
									if(nodeListDeltas.getLength() != nodeListActions.getLength()) {
										publishProgressAndWriteLog(getString(R.string.offlinesync_warning_delta), null);
									}
									for(int j = 0; j < nodeListDeltas.getLength(); j++) {
										Node nodeDelta = nodeListDeltas.item(j);
										if(nodeDelta != null) {
											String strURL = nodeDelta.getFirstChild().getNodeValue();
											if(strURL != null && strURL.length() > 0) {
												listActionQueries.add(strURL);
											}
										}
									}
								}
							} else {
								String strXPath = "//" + strEntityDefsTagName + "/" + strEntityTagName + "[@name='" + strEntityName + "']/DELTA_ACTION";
								Node nodeDeltaAction = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(docOfflineConfig, strXPath);
								String strDeltaURL = null;
								if(nodeDeltaAction != null) {
									strDeltaURL = nodeDeltaAction.getFirstChild().getNodeValue();
								}
								if(strDeltaURL != null && strDeltaURL.length() > 0) {
									listActionQueries.add(strDeltaURL);
								} else {
									// With no DELTA_ACTION text, the INIT_ACTION text is used as
									// the delta path.
									if(eleInitAction.getFirstChild() != null) {
										strDeltaURL = eleInitAction.getFirstChild().getNodeValue();
										if(strDeltaURL != null && strDeltaURL.length() > 0) {
											listActionQueries.add(strDeltaURL);
										}
									}
								}
							}
						}
												
						for(int j = 0; j < listActionQueries.size(); j++) {
							String strDeltaURL = listActionQueries.get(j);
							String strMsg = String.format(getString(R.string.offlinesync_checking_table_step), strEntityName, String.valueOf(j+1), String.valueOf(listActionQueries.size()));
							publishProgressAndWriteLog(strMsg, null);
							
							int total = 0;
							int currentPageNum = 1;
							int totalPageNum = 1;
							do {
								String strURL = mEZMaxMobileSvrURL + "/" + strDeltaURL + "?";
								strURL += "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");
								strURL += "&pagination.currentPageNum=" + URLEncoder.encode(String.valueOf(currentPageNum),"UTF-8");
								if(total != 0) {
									strURL += "&pagination.total=" + URLEncoder.encode(String.valueOf(total),"UTF-8");
								}
								publishProgressAndWriteLog(getString(R.string.offlinesync_comparing_entity_table_data), null);
								
								currentPageNum++;
								
								try {
									// The request body is a JSON object holding the last sync time
									// under the sync time attribute name and, when the login user
									// row has JSON info, that object under the user info attribute
									// name; it is posted as jsonParam.
									JSONObject joParams = new JSONObject();
									joParams.put(getString(R.string.offline_config_synctime_attr_name), strSyncTime);
									String infoJson = emmDBHelper.getEMMLoginUserJsonInfo(mLoginUserToken);
									if(infoJson != null && infoJson.length() > 0) {
										JSONObject userInfoJson = new JSONObject(infoJson);
										joParams.put(getString(R.string.offline_config_emm_userinfo_attr_name), userInfoJson);
									}
									LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
									postParams.put("jsonParam", joParams.toString());
									
									JSONObject joServerResult = EZMaxHttpUtil.getJSONHttpPost(strURL, postParams);
									if(joServerResult != null) {
										if(joServerResult.has("errMsg")) {
											String strErrMsg = joServerResult.getString("errMsg");
											// A server errMsg is thrown inside the per-page
											// handler below, so it is reported and paging
											// continues.
											throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), strErrMsg));
										}
									}
																
									// No response, or no array for this entity, skips the page;
									// currentPageNum has already been advanced.
									if(joServerResult == null) {
										continue;
									}
									if(!joServerResult.has(strEntityName)) {
										continue;
									}
									JSONArray jaData = joServerResult.getJSONArray(strEntityName);
									if(joServerResult.has("PAGINATION")) {
										JSONObject paginationInfo = joServerResult.getJSONObject("PAGINATION");
										totalPageNum = paginationInfo.getInt("totalPageNum");
										total = paginationInfo.getInt("total");
									}
																				
									if(totalPageNum > 1) {
										strMsg = String.format(getString(R.string.offlinesync_changes_received_for_entity_table), strEntityName);
										publishProgressAndWriteLog(strMsg, null);
										strMsg = String.format(getString(R.string.offlinesync_updating_rows), Integer.toString(jaData.length()), Integer.toString(currentPageNum - 1), Integer.toString(totalPageNum));
										publishProgressAndWriteLog(strMsg, null);
									} else {
										strMsg = getString(R.string.offlinesync_entity_table_data_received_updating_records);
										publishProgressAndWriteLog(strMsg, null);
									}
									
									emmSqliteDb.beginTransaction();
									try {
										String primaryKey = "";
										String primaryKeyValue = "";
										ArrayList<ArrayList<String>> keyValues = new ArrayList<ArrayList<String>>();
										int keyIndex = 0;
										int pkIndex = 0;
										JSONArray archiveJSONArray = new JSONArray();
										String dbAction = "";
										NodeList nodeListColumns = eleEntity.getElementsByTagName("COLUMN");
										
										// First pass: for each row, the key column and value come
										// from the configured uniquekey column present in the row.
										// Rows marked R, or with no TXDBACTION in either letter
										// case, are kept for reinsertion.
										for(int k = 0; k < jaData.length(); k++){
											JSONObject record = jaData.getJSONObject(k);
											for(int l = 0; l < nodeListColumns.getLength(); l++){
												Node nodeColumn = nodeListColumns.item(l);
												String displayKey = EZMaxXMLUtil.getAttributeValue(nodeColumn, "displaykey");
												String pKey = EZMaxXMLUtil.getAttributeValue(nodeColumn, "uniquekey");
												String columnName = nodeColumn.getFirstChild().getNodeValue();
												if (record.has(columnName)){
													try {
														if (pKey.equalsIgnoreCase("Y")){
															primaryKey = columnName;
															primaryKeyValue = record.getString(columnName);
														}
														
														if (displayKey.equalsIgnoreCase("Y")){
															String diaplsyKeyValue = record.getString(columnName);
														}																										
													}catch (Exception ex){
														throw ex;
													}
												}
											}
												
											if(primaryKey != null && primaryKey.length() != 0) {
												dbAction = record.optString("TXDBACTION");
												if(dbAction == null || dbAction.length() == 0){
													dbAction = record.optString("TXDBACTION".toLowerCase());
												}
												if(dbAction == null || dbAction.length() == 0) {
													dbAction = "R";
												}
												if(dbAction.equalsIgnoreCase("R")){											
													archiveJSONArray.put(record);
												}
												if(primaryKey != null && primaryKey.length() > 0 && primaryKeyValue != null && primaryKeyValue.length() > 0){
													// Key values go into lists of at most 500: 1200 keys
													// give lists of 500, 500 and 200, and so three
													// DELETE statements with that many bound parameters.
													keyIndex = pkIndex/500;
													if(keyValues.isEmpty() || keyValues.size()-1 < keyIndex) {
														keyValues.add(new ArrayList<String>());
													}
													keyValues.get(keyIndex).add(primaryKeyValue);
													pkIndex++;
												}
											}else{
												// mandatory definitions were not found
												throw new RuntimeException(String.format(getString(R.string.runtime_offline_configuration_error_entity), strEntityName));
											}
										}
										// Every received key is deleted first and then only
										// replace rows are inserted, so a D row ends up removed
										// and an R row ends up as the server sent it.
										if(primaryKey != null && primaryKey.length() > 0){
											for(int x =0; x< keyValues.size(); x++){
												ArrayList<String> theValues = keyValues.get(x);
												StringBuilder placeholders = new StringBuilder();
												for(int y = 0; y < theValues.size(); y++) {
													if(y > 0) {
														placeholders.append(",");
													}
													placeholders.append("?");
												}
												String whereCluase = primaryKey + " IN (" + placeholders.toString() + ")"; 
												emmSqliteDb.delete(strEntityName,whereCluase,theValues.toArray(new String[theValues.size()]));
											}
										}
										// insert the new records
										for(int k =0; k < archiveJSONArray.length(); k++){
											JSONObject record = archiveJSONArray.getJSONObject(k);
											String insertSQL = "INSERT INTO "+strEntityName;
											String columns = "";
											String values = "";
											List<Object> bindArgs = new ArrayList<Object>();
												
											for(int l = 0; l < nodeListColumns.getLength(); l++){
												Node nodeColumn = nodeListColumns.item(l);
												String columnName = nodeColumn.getFirstChild().getNodeValue();
												if (record.has(columnName)){
													if (l != nodeListColumns.getLength()-1){
														columns += columnName +", ";
														values+="?, ";
													}else {
														columns += columnName;
														values+="?";
													}
													if(record.isNull(columnName)){
														bindArgs.add(null);
													}else{
														bindArgs.add(record.getString(columnName));
													}
												}											
											}													
											
											if (columns.endsWith(", ")){
												columns = columns.substring(0, columns.length()-2);
											}
											
											if (values.endsWith(", ")){
												values = values.substring(0, values.length()-2);
											}
											
											if (!columns.equalsIgnoreCase("")){
												insertSQL += " (" + columns + ") VALUES (" + values + ")";	
												emmSqliteDb.execSQL(insertSQL, bindArgs.toArray());
											 }												
										}
										emmSqliteDb.setTransactionSuccessful();
									} catch (Exception ex) {
										String strMsgTmp = String.format(getString(R.string.offlinesync_error_updating), strEntityName, ex.getMessage());
										publishProgressAndWriteLog(strMsgTmp, null);
									} finally {
										emmSqliteDb.endTransaction();
									}
		
									String strMsgTmp = null;
									if(totalPageNum > 1) {
										strMsgTmp = String.format(getString(R.string.offlinesync_finish_updating),
												Integer.toString(jaData.length()), Integer.toString(currentPageNum - 1), Integer.toString(totalPageNum));
									} else {
										// A single page with no rows reports that the table had no
										// changes.
										if(jaData.length() != 0) {
											strMsgTmp = String.format(getString(R.string.offlinesync_row_processed_for_table), jaData.length(), strEntityName);
										} else {
											strMsgTmp = String.format(getString(R.string.offlinesync_no_changes_found_for_table), strEntityName);
										}
									}
									if(strMsgTmp != null) {
										publishProgressAndWriteLog(strMsgTmp, null);
									}

								} catch (Exception ex) {
									String strMsgTmp = String.format(getString(R.string.offlinesync_error_updating_record), ex.getMessage());
									publishProgressAndWriteLog(strMsgTmp, null);
								}
								
							} while (currentPageNum <= totalPageNum);
						}	
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(String.format(getString(R.string.runtime_exception_for_entity_tables), ex.getMessage()));
			}
		}

		/**
		 * Try to insert data to the selection tables
		 * 
		 */
		private void populateSelectionTables(Document offline_config_doc) {
			// Full path load of every selection table, using the text of each selection's
			// INIT_ACTION as the service path. Pages are requested as in the entity loads; for a
			// single page the total becomes the row count, for several pages the reported total.
			// Unlike the entity loads, a server errMsg here escapes the page handler and stops the
			// whole sync. Also sets HasSelectionDelta from the selections that define
			// DELTA_ACTION.
			try {
				int pageNum = 1;
				int pageCount = 1;
				int total = 0;
				JSONObject jsonResult;
				Element initAction;
				Element selectionElment;
				Element columnElement;
				JSONArray ezmaxResult;
				NodeList columns;
				
				NodeList selections;
				Node selection;
				int selectionCount = 0;
				int i = 0;
				
				try {
					//Get selection table configured data for offline use
					publishProgressAndWriteLog(getString(R.string.offlinesync_populating_selection_tables), null);
					selections = offline_config_doc.getElementsByTagName(getString(R.string.offline_config_selection_tag_name));
					if(selections.getLength() > 0) {
						for(i=0; i<selections.getLength(); i++) {
							selection = selections.item(i);
							
							// Paging state is reset for each selection.
							pageNum = 1;
							pageCount = 1;
							total = 0;

							String selectionName = EZMaxXMLUtil.getAttributeValue(selection, "name");
							
							selectionElment = (Element) selection;
							NodeList delta_action_node_list = selectionElment.getElementsByTagName("DELTA_ACTION");
							if(delta_action_node_list.getLength() > 0) {
								selectionCount++;
							}
							
							NodeList init_action_node_list = selectionElment.getElementsByTagName("INIT_ACTION");
							if(init_action_node_list.getLength() > 0) {
								initAction = (Element) init_action_node_list.item(0);
								
								String nodeValue = initAction.getFirstChild().getNodeValue();
								if(nodeValue != "") {
									publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_populating), selectionName), null);
									while(pageNum <= pageCount) {
										//1.Get record data
										StringBuilder sbUrl = new StringBuilder();
										sbUrl.append(mEZMaxMobileSvrURL);
										sbUrl.append("/").append(nodeValue).append("?");
										sbUrl.append("token=").append(URLEncoder.encode(mLoginUserToken, "UTF-8"));
										
										sbUrl.append("&pagination.currentPageNum=").append(URLEncoder.encode(String.valueOf(pageNum), "UTF-8"));
										if(total != 0) {
											sbUrl.append("&pagination.total=").append(URLEncoder.encode(String.valueOf(total), "UTF-8"));
										}	
										
										pageNum++;
										
										jsonResult = EZMaxHttpUtil.getJSONService(sbUrl.toString());
										if((jsonResult != null) && jsonResult.has("errMsg")) {
											String errMsg = jsonResult.getString("errMsg");
											throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), errMsg));
										}
										else if((jsonResult == null) || !jsonResult.has(selectionName)) {
											// A null response, or one without this selection's
											// array, is reported, and the loop moves on to the
											// next page.
											publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned), selectionName), null);
											continue;
										}
										ezmaxResult = jsonResult.getJSONArray(selectionName);
										
										try {
											if(jsonResult.has("PAGINATION")) {
												JSONObject pagination = jsonResult.getJSONObject("PAGINATION");
												pageCount = pagination.getInt("totalPageNum");
												if(pageCount == 1) {
													total = ezmaxResult.length();	
												}else {
													if(!pagination.isNull("total")) {
														total = pagination.getInt("total");
													}												
												}
											}else {
												total = ezmaxResult.length();
											}
											
											publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_selection_table_data_received), selectionName), null);
											
											if(pageCount > 1) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserting_rows), Integer.toString(ezmaxResult.length()), Integer.toString(pageNum - 1), Integer.toString(pageCount)), null);
											}else {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesyc_inserting_row), Integer.toString(ezmaxResult.length())), null);
											}
											
											// When a selection has at most 50 rows in total, every
											// inserted row is logged; larger ones log about every
											// tenth of the page. Example: 230 rows on a page give
											// a step of 23, so lines after rows 23, 46 and so on
											// up to 230; a page of fewer than 10 rows in a large
											// selection logs none.
											int logBreakpoint = 0;
											if(total <= 50) {
												logBreakpoint = 1;
											}
											// One transaction per page, so a failing row rolls
											// back that page's inserted rows.
											emmSqliteDb.beginTransaction();
											try {
												// A failing row stops the page and rolls back its rows
												for(int j=0; j<ezmaxResult.length(); j++) {
													StringBuilder sbSql = new StringBuilder();
													sbSql.append("INSERT INTO ").append(selectionName);
													JSONObject objSelect = ezmaxResult.getJSONObject(j);
													
													String recordColumnValue = "";
													String insertColumns = "";
													String values = "";
													List<Object> valueArgs = new ArrayList<Object>();
													columns = selectionElment.getElementsByTagName("COLUMN");
													
													for(int k=0; k<columns.getLength(); k++) {
														columnElement = (Element) columns.item(k);
														String isDisplayKey = EZMaxXMLUtil.getAttributeValue(columnElement, "displaykey");
														
														String columnName = columnElement.getFirstChild().getNodeValue();
														if(objSelect.has(columnName)) {
															if(k != columns.getLength() - 1) {
																insertColumns += columnName + ", ";
																values += "?, ";
																if(objSelect.isNull(columnName)) {
																	valueArgs.add(null);
																}else {
																	valueArgs.add(objSelect.getString(columnName));
																}
															}else {
																insertColumns += columnName;
																
																values += "?";
																if(objSelect.isNull(columnName)) {
																	valueArgs.add(null);
																}else {
																	valueArgs.add(objSelect.getString(columnName));
																}
															}
															
															if(isDisplayKey.equalsIgnoreCase("Y")) {
																//To display in the log
																recordColumnValue = objSelect.getString(columnName); 
															}
														}
													}
													
													//In case the last column is not returned
													if(insertColumns.endsWith(", ")) {
														insertColumns = insertColumns.substring(0, insertColumns.length()-2);
													}
													if(values.endsWith(", ")) {
														values = values.substring(0, values.length()-2);
													}
													
													if(!insertColumns.equalsIgnoreCase("")) {
														sbSql.append(" (").append(insertColumns).append(") VALUES (").append(values).append(")");
														emmSqliteDb.execSQL(sbSql.toString(), valueArgs.toArray());
														
														if(logBreakpoint > 0) {
															if(!recordColumnValue.equalsIgnoreCase("")) {
																publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserted_new_row), recordColumnValue, selectionName), null);		
															}else {
																publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserted_new_row_into), selectionName), null);
															}
														}else {
															int step = ezmaxResult.length()/10;
															if(step > 0) {
																if((j+1)%step == 0) {
																	publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserted_rows_into), Integer.toString(j+1), ezmaxResult.length(), selectionName), null);
																}
															}
														}
													}
												}
												emmSqliteDb.setTransactionSuccessful();
											}catch (Exception e) {
												publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + e.getMessage(), null);
											}finally {
												emmSqliteDb.endTransaction();
											}
											
											if(pageCount > 1) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_rows), Integer.toString(ezmaxResult.length()), Integer.toString(pageNum - 1), Integer.toString(pageCount)), null);
											}else {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_data_populated_with), selectionName, ezmaxResult.length()), null);
											}
										}catch (Exception e) {
											publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + e.getMessage(), null);
										}
									}
								}
							}
						}
					}

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					if(selectionCount > 0) {
						editor.putBoolean("HasSelectionDelta", true);
					}else {
						editor.putBoolean("HasSelectionDelta", false);
					}
					editor.commit();
				}catch (Exception e) {
					throw new RuntimeException(String.format(getString(R.string.runtime_selection_table_populating_exception), e.getMessage()));
				}
			}catch (Throwable thrown) {
				// Both the wrapped exception above and any error leave this method unchanged
				// through rethrow$.
				throw rethrow$(thrown);
			}
		}

        private void populateSelectionTables( Document doc, List<String> selectionTables ) {
            // Loads only the named selections, the ones rebuilt on the incremental path; a null or
            // empty list does nothing. Each selection and its INIT_ACTION are found by XPath under
            // the selection definitions, and one without INIT_ACTION is skipped. Values go into
            // the SQL as quoted literals instead of bound arguments, with JSON null written as
            // null and single quotes doubled, so O'Brien becomes 'O''Brien'.
            try {
                if ( selectionTables == null || selectionTables.size() == 0 ) {
                    return;
                }

                Element element = null;

                //get the tag names of the selection definitions
                final String rootTag = getString( R.string.offline_config_selection_defs_tag_name );
                final String selectionTag = getString( R.string.offline_config_selection_tag_name );

                //publish progress
                String msg = getString( R.string.offlinesync_populating_selection_tables );
                publishProgressAndWriteLog( msg, null );

                //loop through each selection table and insert its data into
                //its respective table
                for ( int num = 0; num < selectionTables.size(); num++ ) {
                    int pageNum = 1;
                    int totalRows = 0;
                    int totalPages = 1;

                    //now parse its xml for use below
                    String selectionName = String.valueOf( selectionTables.get( num ) );
                    String xpathStr = "//" + rootTag + "/" +  selectionTag + "[@name='" + selectionName + "']";
                    element = (Element)EZMaxXMLUtil.getXmlNodeFromDocbyXPath(doc, xpathStr );

                    //init action
                    String initActionXpthStr = "//" + rootTag + "/" +  selectionTag + "[@name='" + selectionName + "']" + "/" + "INIT_ACTION";
                    Node initActionNode = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(doc, initActionXpthStr );
                    String initAction = "";
                    if ( initActionNode != null ) {
                        initAction = initActionNode.getFirstChild().getNodeValue();
                        //make sure it is not empty
                        if ( initAction == "" ) {
                            continue;
                        }
                    } else {
                        continue;
                    }

                    //publish progress
                    msg = String.format( getString(  R.string.offlinesync_populating_table ),
                            selectionName );
                    publishProgressAndWriteLog( msg, null );

                    //keep on fetching records if necessary; loop based on page number
                    while ( true ) {
                        // Loops until the page number passes the page count reported by the latest
                        // page.
                        if ( pageNum > totalPages ) {
                            break;
                        }

                        //build up the url
                        String url = mEZMaxMobileSvrURL + "/" + initAction + "?";
                        url += "token=" + URLEncoder.encode( mLoginUserToken, "UTF-8" );

                        //append pagination
                        url += "&pagination.currentPageNum=" + URLEncoder.encode( String.valueOf( pageNum ), "UTF-8" );

                        if ( totalRows != 0 ) {
                            url += "&pagination.total=" + URLEncoder.encode( String.valueOf( totalRows ), "UTF-8" );
                        }

                        //increment page number
                        pageNum++;

                        //call http get method and parse JSON
                        JSONObject jObj = EZMaxHttpUtil.getJSONService( url );

                        // An errMsg is thrown outside the page handler, so it stops the whole sync
                        // through the outer handler.
                        if ( jObj != null && jObj.has( "errMsg" ) ) {
                            //throw runtime exception with the error message received
                            String errMsg = jObj.getString( "errMsg" );
                            throw new RuntimeException(String.format( getString( R.string.runtime_error_from_server ), errMsg) );
                        }

                        // The page number has already been raised, so this continue asks for the
                        // next page.
                        if ( jObj == null || !jObj.has( selectionName ) ) {
                            String warningMsg = String.format( getString( R.string.offlinesync_warning_no_record_returned ), selectionName );
                            publishProgressAndWriteLog( warningMsg, null );
                            continue;
                        }

                        //fetch data json array
                        JSONArray dataJSONArray =
                                jObj.getJSONArray( selectionName );

                        try {
                            //set totalPages and totalRows
                            if ( jObj.has( "PAGINATION") ) {
                                JSONObject paginationObj =
                                        jObj.getJSONObject( "PAGINATION" );
                                totalPages = paginationObj.getInt( "totalPageNum" );
                                if ( totalPages == 1 ) {
                                    totalRows = dataJSONArray.length();
                                } else {
                                    if ( !paginationObj.isNull( "total" ) ) {
                                        totalRows = paginationObj.getInt( "total" );
                                    }
                                }
                            }else {
                                totalRows = dataJSONArray.length();
                            }

                            msg = String.format( getString( R.string.offlinesync_selection_table_data_received ), selectionName );
                            publishProgressAndWriteLog( msg, null );

                            //loop through each row in the data json array and insert it into db
                            String insertSQL;
                            String columnStr = "";
                            String valueStr = "";
                            JSONObject jsonObj;
                            Node colNode = null;
                            NodeList colList;

                            //use this string to keep track of the description for this table row
                            String recordDesc = "";

                            if ( totalPages > 1 ) {
                                msg = String.format( getString( R.string.offlinesync_inserting_rows ),
                                        Integer.toString( dataJSONArray.length() ),
                                        Integer.toString( pageNum - 1 ), Integer.toString( totalPages ) );
                            } else {
                                msg = String.format( getString( R.string.offlinesyc_inserting_row ), Integer.toString( dataJSONArray.length() ) );
                            }

                            //decide 'log all records inserted' vs. 'log selected records inserted'
                            boolean logAllRecords = false;
                            // A total of up to 50 rows logs each insert; more logs roughly every
                            // tenth of the current page.
                            if ( totalRows <= 50 ) {
                                logAllRecords = true;
                            }

                            publishProgressAndWriteLog( msg, null );

                            String tableName = selectionName;

                            //start transaction
                            emmSqliteDb.beginTransaction();

                            // A failing insert skips setTransactionSuccessful, so none of this
                            // page's rows are kept; later pages and selections still run.
                            try {
                                for ( int idx = 0; idx < dataJSONArray.length(); idx++ ) {
                                    //build up the this row
                                    columnStr = "";
                                    valueStr = "";
                                    recordDesc = "";

                                    //init the insertSQL
                                    insertSQL = "INSERT INTO " + tableName;

                                    //loop through the columns defined in the xml
                                    jsonObj = dataJSONArray.getJSONObject( idx );
                                    colList = element.getElementsByTagName( "COLUMN" );

                                    for ( int i = 0; i < colList.getLength(); i++ ) {
                                        colNode = colList.item( i );

                                        //fetch displaykey
                                        String displaykey = EZMaxXMLUtil.getAttributeValue( colNode, "displaykey" );

                                        String colName =
                                                colNode.getFirstChild().getNodeValue();

                                        if ( !jsonObj.has(colName) ) {
                                            //skip this one
                                            continue;
                                        }

                                        //now check this json obj
                                        int colListLen = colList.getLength();

                                        if ( i != ( colListLen - 1 ) ) {
                                            //append col name to columnStr
                                            columnStr += colName + ", ";
                                            if ( jsonObj.isNull( colName ) ) {
                                                valueStr += "null, ";
                                            } else {
                                                valueStr += "'" +
                                                        jsonObj.getString(colName).replace("'", "''") + "', ";
                                            }
                                        } else {
                                            //append col name to columnStr; no comma at the end
                                            columnStr += colName;

                                            //handle null values
                                            if ( jsonObj.isNull( colName ) ) {
                                                valueStr += "null";
                                            } else {
                                                valueStr += "'" +
                                                        jsonObj.getString(colName).replace("'", "''") + "'";
                                            }
                                        }

                                        if ( displaykey.equalsIgnoreCase("Y") ) {
                                            // The display key value names the row in the per-row
                                            // log line.
                                            recordDesc = jsonObj.getString( colName );
                                        }
                                    }

                                    if ( columnStr.endsWith( ", " ) ) {
                                        columnStr = columnStr.substring( 0, columnStr.length() - 2 );
                                    }

                                    if ( valueStr.endsWith( ", " ) ) {
                                        valueStr = valueStr.substring( 0, valueStr.length() - 2 );
                                    }

                                    //check; insert record if it is not empty; continue otherwise
                                    if ( columnStr.equalsIgnoreCase("") ) {
                                        continue;
                                    }

                                    insertSQL += " (" + columnStr + ") VALUES (" + valueStr + ")";
                                    emmSqliteDb.execSQL( insertSQL );

                                    //after successful insert
                                    //log all records
                                    if ( logAllRecords ) {
                                        if ( !recordDesc.equalsIgnoreCase("") ) {
                                            msg = String.format( getString( R.string.offlinesync_inserted_new_row ), recordDesc, selectionName );
                                        } else {
                                            msg = String.format( getString( R.string.offlinesync_inserted_new_row_into ), selectionName );
                                        }
                                        publishProgressAndWriteLog( msg, null );
                                    } else {
                                        //log every 10 percent, ie, 10, 20, 30 etc...
                                        int updPct = (int)( dataJSONArray.length() / 10 );
                                        // Example: 95 rows on the page give a step of 9, so lines
                                        // after rows 9, 18 and so on up to 90.
                                        if ( updPct > 0 && ( ( idx + 1 ) % updPct ) == 0 ) {
                                            msg = String.format( getString( R.string.offlinesync_inserted_rows_into ),
                                                    Integer.toString( idx + 1 ), Integer.valueOf( dataJSONArray.length() ), selectionName );
                                            publishProgressAndWriteLog( msg, null );
                                        }
                                    }
                                }

                                emmSqliteDb.setTransactionSuccessful();
                            } catch (Exception ie) {
                                //log exception; the rows of this page are not committed
                                String errorMsg = getString(R.string.error_title_error) + ": " + ie.getMessage();
                                publishProgressAndWriteLog(errorMsg, null);
                            } finally {
                                //finish transaction
                                emmSqliteDb.endTransaction();
                            }

                            //publish progress
                            if ( totalPages > 1 ) {
                                msg = String.format( getString( R.string.offlinesync_finished_inserting_rows ),
                                        Integer.toString( dataJSONArray.length() ),
                                        Integer.toString( pageNum - 1 ), Integer.toString( totalPages ) );
                            } else {
                                msg = String.format( getString( R.string.offlinesync_data_populated_with ), selectionName, Integer.valueOf( dataJSONArray.length() ) );
                            }
                            publishProgressAndWriteLog( msg, null );
                        } catch ( Exception ie ) {
                            //log exception, but continue with the rest of the work
                            String errorMsg = getString(R.string.error_title_error) + ": " + ie.getMessage();
                            publishProgressAndWriteLog(errorMsg, null);
                        }
                    }
                }
            } catch ( Exception ie ) {
                String errMsg = String.format( getString( R.string.runtime_selection_table_populating_exception ), ie.getMessage() );
                throw new RuntimeException( errMsg );
            } catch ( Throwable undeclared ) {
                //rethrow errors unchanged
                throw rethrow$( undeclared );
            }
        }

		private void populateDeltaOnSelectionTables(Document mobileSyncXMLDoc, String syncTime, List<String> ignoreRowsSelectionTbls) {
			// Incremental update of the selection tables that were not just rebuilt; it needs a
			// non-empty sync time. Only selections with a DELTA_ACTION are checked, using its text
			// as the path, posted page by page with the sync time and the login user info. Each
			// page deletes the received unique key values in lists of 500 and reinserts only
			// replace rows, in one transaction. A server errMsg stops the whole sync, while a row
			// without a unique key only rolls back that page.
			try {
				if (syncTime==null || syncTime.length()==0) {
					//No SyncTime found
					return;
				}

				publishProgressAndWriteLog(getString(R.string.offlinesync_checking_changes_to_selection_tables), null);

				NodeList selTbls = mobileSyncXMLDoc.getElementsByTagName(getString(R.string.offline_config_selection_tag_name));
				for (int i = 0; i < selTbls.getLength(); ++i) {
					Node selTbl = selTbls.item(i);
					String pSelTblName = EZMaxXMLUtil.getAttributeValue(selTbl, "name");
					if (ignoreRowsSelectionTbls!=null) {
						if (ignoreRowsSelectionTbls.contains(pSelTblName)) {
							//Ignore this selection table because a full update was performed before this method is called
							continue;
						}
					}
					Element selTblE = (Element) selTbl;
					NodeList selTblds = selTblE.getElementsByTagName("DELTA_ACTION");
					if (selTblds!=null && selTblds.getLength()>0) {
						Node selTbld = selTblds.item(0);
						if (selTbld != null) {
							String pDeltaAction = selTbld.getFirstChild().getNodeValue();
							if (pDeltaAction!="") {
								publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_checking_table), pSelTblName), null);

								int total = 0;
								int currentPageNum = 1;
								int totalPageNum = 1;
								do {
									// 1. Build the delta action URL
									StringBuilder httpUrl = new StringBuilder();
									httpUrl.append(mEZMaxMobileSvrURL + "/" + pDeltaAction + "?");
									httpUrl.append("token=").append(URLEncoder.encode(mLoginUserToken, "UTF-8"));
									httpUrl.append("&pagination.currentPageNum=").append(URLEncoder.encode(String.valueOf(currentPageNum), "UTF-8"));
									if (total!=0) {
										httpUrl.append("&pagination.total=").append(URLEncoder.encode(String.valueOf(total), "UTF-8"));
									}
									currentPageNum++;

									// 2. Build the JSON request

									//      2.1 Build http params
									LinkedHashMap<String, String> httpParams = new LinkedHashMap<String, String>();

									//      2.2 JSON request for input parameter jsonParam
									JSONObject syncJSONReq = new JSONObject();
									// The body carries the last sync time and, when stored, the
									// login user info object, and is posted as the jsonParam
									// field.
									syncJSONReq.put(getString(R.string.offline_config_synctime_attr_name), syncTime); //Send LAST_SYNC_TIME

									// Get EMM_LOGIN_USER 
									String emmUserJsonInfo = emmDBHelper.getEMMLoginUserJsonInfo(mLoginUserToken);
									JSONObject userInfoObj = null;
									if (emmUserJsonInfo!=null && emmUserJsonInfo.length()>0) {
										userInfoObj = new JSONObject(emmUserJsonInfo);
										syncJSONReq.put(getString(R.string.offline_config_emm_userinfo_attr_name), userInfoObj); //Send EMM_LOGIN_USER
									}
									httpParams.put("jsonParam", syncJSONReq.toString());

									// 3. Post the request to the server
									JSONObject httpResObj = EZMaxHttpUtil.getJSONHttpPost(httpUrl.toString(), httpParams);	
									// Handle http return error message
									if (httpResObj!=null && httpResObj.has("errMsg")) {
										String resultErrMsg = httpResObj.getString("errMsg");
										// Thrown outside the page handler, so it reaches the outer
										// handler and stops the sync.
										throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), resultErrMsg));
									}

									// 4. Apply updates for the selection table from Server
									if (httpResObj!=null && httpResObj.has(pSelTblName)) {
										JSONArray syncResultRows = httpResObj.getJSONArray(pSelTblName);
										try {
											// For a single page the total is the row count; for
											// several pages it is the reported total, kept
											// unchanged when that total is null.
											if (httpResObj.has("PAGINATION")) {
												JSONObject pagObj=httpResObj.getJSONObject("PAGINATION");
												totalPageNum = pagObj.getInt("totalPageNum");
												if (totalPageNum==1) {
													//For single page, total value is not available in json object
													total = syncResultRows.length();
												} else {
													//For multiple pages, total value is available in json object
													if (!pagObj.isNull("total")) {
														total = pagObj.getInt("total");
													}
												}
											} else {
												//No pagination available in json object, total value equal to length
												total = syncResultRows.length();
											}

											//Write UI Message
											if (totalPageNum>1) {
												//Don't check if there are rows in this table because multiple pages always have rows
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_checking_table), pSelTblName), null);
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_updating_rows), 
														Integer.toString(syncResultRows.length()), Integer.toString(currentPageNum-1), Integer.toString(totalPageNum)), null);
											} else if (syncResultRows.length()>0) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_changes_received_for_selection_table), pSelTblName), null);
											}

											emmSqliteDb.beginTransaction();
											try {
												// Unique key values, at most 500 per entry, for the deletes
												ArrayList<ArrayList<String>> keyValueBatches = new ArrayList<ArrayList<String>>();
												// Rows to be inserted again after the deletes
												JSONArray replaceRows = new JSONArray();
												NodeList columns = selTblE.getElementsByTagName("COLUMN");
												String uniqueKeyColumn = "";
												String uniqueKeyValue = "";
												int keyCount = 0;

												for (int rowIdx = 0; rowIdx < syncResultRows.length(); rowIdx++) {
													JSONObject row = syncResultRows.getJSONObject(rowIdx);
													for (int colIdx = 0; colIdx < columns.getLength(); colIdx++) {
														Node column = columns.item(colIdx);
														String displayKey = EZMaxXMLUtil.getAttributeValue(column, "displaykey");
														String uniqueKey = EZMaxXMLUtil.getAttributeValue(column, "uniquekey");
														String colName = column.getFirstChild().getNodeValue();
														if (!row.has(colName)) {
															continue;
														}
														if (uniqueKey.equalsIgnoreCase("Y")) {
															uniqueKeyValue = row.getString(colName);
															uniqueKeyColumn = colName;
														}
														if (displayKey.equalsIgnoreCase("Y")) {
															row.getString(colName);
														}
													}

													// Throwing here, inside the page transaction, rolls
													// back the page and reports it, and paging
													// continues.
													if (uniqueKeyColumn == null || uniqueKeyColumn.length() == 0) {
														//The selection table has no unique key column configured
														throw new RuntimeException(String.format(getString(R.string.runtime_offline_configuration_error), pSelTblName));
													}

													String txDbAction = row.optString("TXDBACTION");
													if (txDbAction == null || txDbAction.length() == 0) {
														txDbAction = row.optString("TXDBACTION".toLowerCase());
													}
													if (txDbAction == null || txDbAction.length() == 0) {
														txDbAction = "R";
													}
													if (txDbAction.equalsIgnoreCase("R")) {
														replaceRows.put(row);
													}

													if (uniqueKeyColumn != null && uniqueKeyColumn.length() > 0 
															&& uniqueKeyValue != null && uniqueKeyValue.length() > 0) {
														// Same batching as the entity deltas: the 1001st
														// key, with keyCount 1000, goes into the third list.
														int batchIdx = keyCount / 500;
														if (keyValueBatches.size() <= batchIdx) {
															keyValueBatches.add(new ArrayList<String>());
														}
														keyValueBatches.get(batchIdx).add(uniqueKeyValue);
														keyCount++;
													}
												}

												// Delete the received rows
												if (uniqueKeyColumn != null && uniqueKeyColumn.length() > 0) {
													// Deleting every received key before inserting means
													// a row marked D is removed, and an R row is
													// replaced by the server's version.
													for (int batchIdx = 0; batchIdx < keyValueBatches.size(); batchIdx++) {
														ArrayList<String> batchValues = keyValueBatches.get(batchIdx);
														StringBuilder placeholders = new StringBuilder();
														for (int k = 0; k < batchValues.size(); k++) {
															if (k > 0) {
																placeholders.append(",");
															}
															placeholders.append("?");
														}
														String whereClause = uniqueKeyColumn + " IN (" + placeholders.toString() + ")";
														emmSqliteDb.delete(pSelTblName, whereClause, batchValues.toArray(new String[batchValues.size()]));
													}
												}

												// Insert the rows to be replaced
												for (int rowIdx = 0; rowIdx < replaceRows.length(); rowIdx++) {
													JSONObject row = replaceRows.getJSONObject(rowIdx);
													String insertSql = "INSERT INTO " + pSelTblName;
													String colNames = "";
													String colValues = "";
													ArrayList<Object> colArgs = new ArrayList<Object>();
													for (int colIdx = 0; colIdx < columns.getLength(); colIdx++) {
														String colName = columns.item(colIdx).getFirstChild().getNodeValue();
														if (!row.has(colName)) {
															continue;
														}
														if (colIdx != columns.getLength() - 1) {
															colNames = colNames + colName + ", ";
															colValues = colValues + "?, ";
														} else {
															colNames = colNames + colName;
															colValues = colValues + "?";
														}
														// JSON null is stored as NULL; other values are
														// bound in their string form.
														colArgs.add(row.isNull(colName) ? null : row.getString(colName));
													}
													if (colNames.endsWith(", ")) {
														colNames = colNames.substring(0, colNames.length() - 2);
													}
													if (colValues.endsWith(", ")) {
														colValues = colValues.substring(0, colValues.length() - 2);
													}
													if (!colNames.equalsIgnoreCase("")) {
														emmSqliteDb.execSQL(insertSql + " (" + colNames + ") VALUES (" + colValues + ")", colArgs.toArray());
													}
												}

												emmSqliteDb.setTransactionSuccessful();
											} catch (final Exception ex) {
												publishProgressAndWriteLog(getString(R.string.error_title_error)
														+ ": " + ex.getMessage(), null);
											} finally {
												emmSqliteDb.endTransaction();
											}

											//Write UI Message
											if (totalPageNum>1) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finish_updating), 
														Integer.toString(syncResultRows.length()), Integer.toString(currentPageNum-1), Integer.toString(totalPageNum)), null);
											} else if (syncResultRows.length()==0) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_no_changes_found_for_selection), pSelTblName), null);
											} else {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_row_processed_for_table), 
														Integer.valueOf(syncResultRows.length()), pSelTblName), null);
											}
										} catch (final Exception ex) {
											publishProgressAndWriteLog(getString(R.string.error_title_error)
													+ ": " + ex.getMessage(), null);
										}
									}

								} while (currentPageNum <= totalPageNum);
							}
						}
					}
				}

			} catch (final Exception ex) {
				throw new RuntimeException(String.format(getString(R.string.runtime_exception_for_selection_tables), ex.getMessage()));
			}
		}
	}

    /**
     * Throws any Throwable without wrapping it and without declaring it. T is inferred as
     * RuntimeException at the call sites, and the unchecked cast to T is erased at run time, so
     * checked exceptions and errors leave as themselves. It never returns; the RuntimeException
     * return type only lets a caller write throw in front of the call, so that branch counts as
     * ending.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
