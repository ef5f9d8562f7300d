/*
 * Runs as an IntentService that refreshes the app's offline SQLite tables for two groups of
 * config-described tables, entities and selections, from the server. onHandleIntent drives fixed
 * phases: empty four cache folders, load settings and the two XML configs, download paged JSON
 * arrays per table into numbered text files, load those files into TEMP_ tables, then swap the
 * staging tables in place of the live ones and record the server timestamps in shared preferences.
 * The download phase also fills static hashtables of columns, unique keys, config elements and
 * existing row ids that the load and swap phases read, so the phases must run in that order within
 * one intent. A static kill flag, polled in most loops together with network checks, lets a run
 * stop early and report failure, and a broadcast tells listeners that the run has ended.
 */
package com.renreno.ezmobileutil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.renreno.ezmaxandroid.EZMaxApplication;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs onHandleIntent on IntentService's single worker thread, one intent at a time, so the long
 * network and database work stays off the main thread; UI changes are either posted to the main
 * looper or set on static views of EZMaxWebActivity.
 */
public class EZMaxBackgroundSync extends IntentService {
	/**
	 * Intent action broadcast by publishResults when a run finishes, whether it succeeded or not.
	 */
	public static final String NOTIFICATION = "com.renreno.ezmobileutil";
	/**
	 * The service itself, used as the Context for shared preferences and for its cache directory.
	 */
	private final Context mApp = this;
	private boolean mUseHTTPs = false;
	/**
	 * Scheme plus the hostUrl preference; every download URL is built by appending a path to it.
	 */
	private String mEZMaxMobileSvrURL = "";
	private File mCacheDir = null;
	/**
	 * Token from the starting intent's userToken extra, URL-encoded into every request and used to
	 * look up the stored user info sent with delta requests.
	 */
	private String mLoginUserToken = null;
	private SQLiteDatabase emmSqliteDb;
	/**
	 * Path of the app database; each phase opens its own connection to it.
	 */
	private String DB_PATH = EZMaxDBHelper.DB_PATH;
	/**
	 * Raw server offlineconfig.xml text, kept so selectionInsertJsonToTemp can parse it again.
	 */
	private String mSelectionConfig = null;
	/**
	 * Selection config parsed from mSelectionConfig in getVariables.
	 */
	private Document mSelectionDoc = null;
	/**
	 * Entity config parsed from the ConfigString preference, read only when the server config was
	 * fetched.
	 */
	private Document mEntityDoc = null;
	/**
	 * Server timestamps fetched before each group's download; each is stored in preferences only
	 * when that group's swap succeeds, and the stored value is sent as the last sync time on the
	 * next run.
	 */
	private String mSelectionTxTimeStamp = null;
	private String mEntityTxTimeStamp = null;
	/**
	 * Cache folder tree set by createLocalFolder; each of the four subfolders holds one folder per
	 * table name with numbered JSON page files, and the presence of that per-table folder is how
	 * later phases decide whether a table was downloaded and by which action kind.
	 */
	private File backgroundFile;
	private File entityInitFile;
	private File entityDeltaFile;
	private File selectionInitFile;
	private File selectionDeltaFile;
	/**
	 * Monitor for waitBackgroundSync and notifyBackgroundSync; it belongs to the instance, so both
	 * sides must use the same service object.
	 */
	private Object lock = new Object();
	/**
	 * Application context taken when the class loads, so the static isConnectToInternet can reach
	 * system services.
	 */
	private static Context mContext = EZMaxApplication.getContext();

	/**
	 * Names of tables whose delta folder held at least one file, filled while loading the delta
	 * files and consumed and then cleared by the swap step.
	 */
	private ArrayList<String> hasDeltaEntityNameArray = new ArrayList<String>();
	private ArrayList<String> hasDeltaSelectionNameArray = new ArrayList<String>();
	/**
	 * Static so other classes can read them; getVariables replaces every one of these tables at
	 * the start of each run, so they describe only the current run.
	 */
	public static Hashtable<String, Element> entityNameElementPair;
	/**
	 * Config element per selection name, used later to read its INDEX definitions.
	 */
	public static Hashtable<String, Element> selectionNameElementPair;
	/**
	 * Comma-separated row ids to delete per entity, built by
	 * insertEntityJsonDataToTempDeltaLogicTwo and read by deleteInArrayFromTempDelta.
	 */
	private Hashtable<String, String> entityDeleteArrayStringPair;
	/**
	 * Ordered column names per selection from its COLUMN elements; this order fixes the column
	 * order of both the CREATE and INSERT statements.
	 */
	public static Hashtable<String, ArrayList<String>> selectionColumnPair;
	public static Hashtable<String,ArrayList<String>> entityColumnPair;
	/**
	 * Column marked uniquekey Y per entity; when several are marked, the last one parsed is kept.
	 */
	public static Hashtable<String,String> entityUniquekeyPair;
	public static Hashtable<String,String> selectionUniquekeyPair;
	/**
	 * Maps tableName + "_" + unique key value to that row's _id in the live table, e.g. X_1001 to
	 * 42; the table prefix lets one map serve every entity.
	 */
	public static Hashtable<String,Integer> originalEntityIDUniqueID;
	/**
	 * Static state flags read and written through the accessors at the end of the class, so other
	 * components can see whether a run is active, killed, swapping tables, successful or a full
	 * sync.
	 */
	private static boolean isRunningFlag = false;
	/**
	 * When true, loops throughout the class stop and report failure; set by getVariables when the
	 * server config is missing and by getTxServerTimeStamp on any error, and cleared within this
	 * class only on the failed-entity path of onHandleIntent.
	 */
	private static boolean isKilledFlag = false;
	private static boolean isUpdatingFlag = false;
	private static boolean isSuccessedFlag = false;
	private static boolean isFullSyncingFlag = false;
	/**
	 * Field of a delta record naming its database action; the lower-case spelling is also
	 * accepted, and a record without it is treated as a replace.
	 */
	private static final String TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME = "TXDBACTION";
	/**
	 * Replace: the record is removed by unique key (selections) or by row id (entities) and
	 * inserted again with the new values.
	 */
	private static final String TX_DELTA_RECORD_REPLACE_KEY = "R";
	/**
	 * Delete: the record is removed and not inserted again.
	 */
	private static final String TX_DELTA_RECORD_DELETE_KEY = "D";

	/**
	 * The name given to IntentService names its worker thread.
	 */
	public EZMaxBackgroundSync() {
		super("EZMaxBackgroundSync");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each phase's result gates the phases after it; all start false so a skipped phase counts
		// as failed.
		boolean selectionInsertSuccessFlag = false;
		boolean selectionDownloadSuccessFlag = false;
		boolean selectionUpdateSuccessFlag = false;
		boolean entityInsertSuccessFlag = false;
		boolean entityDownloadSuccessFlag = false;
		boolean entityUpdateSuccessFlag = false;

		// Empties the cache folders first so that stale page files from a previous run are not
		// counted when the load phase reads jsonArray0 up to the file count.
		createLocalFolder();
		// Resets the static hashtables and loads the configs; every later phase depends on the
		// state set up here.
		getVariables(intent);	

		long entityJsonDownLoadStartTime = currentTime();
		// Besides writing page files, this parse fills the entity column, unique key and element
		// tables used by the load and swap phases.
		entityDownloadSuccessFlag = getAllEntityJsonData();
		Log.d("Entity Download", "Entity Downloading " + totalTime(entityJsonDownLoadStartTime) + ". Entity Download is: " + entityDownloadSuccessFlag);

		if(entityDownloadSuccessFlag) {
			long entityJsonInsertStartTime = currentTime();
			entityInsertSuccessFlag = entityInsertJsonToTemp();
			Log.d("Entity Insert", "Entity Inserting " + totalTime(entityJsonInsertStartTime) + ". Entity Insert is: " + entityInsertSuccessFlag);
		}

		// Runs even when the entity phases failed, because selections have their own config and
		// timestamp.
		long selectionJsonDownLoadStartTime = currentTime();
		selectionDownloadSuccessFlag = getAllSelectionJsonData();
		Log.d("Selection Download", "Selection Downloading " + totalTime(selectionJsonDownLoadStartTime) + ". Selection Download is: " + selectionDownloadSuccessFlag);

		if(selectionDownloadSuccessFlag) {
			long selectionJsonInsertStartTime = currentTime();
			selectionInsertSuccessFlag = selectionInsertJsonToTemp();
			Log.d("Selection Insert", "Selection Inserting " + totalTime(selectionJsonInsertStartTime) + ". Selection Insert is: " + selectionInsertSuccessFlag);

		}

		// Progress values 20, 40, 60, 80 and 100 mark the start and end of each swap phase and the
		// end of the run; the bar is set directly here while the label change is posted to the
		// main looper.
		if(entityInsertSuccessFlag) {
			updateProgressBar(getString(R.string.update_offline_entity_data_in_progress));
			long entityUpdateStartTime = currentTime();
			EZMaxWebActivity.progressLoadingBar.setProgress(20);
			entityUpdateSuccessFlag = entityDatabaseUpdate();
			EZMaxWebActivity.progressLoadingBar.setProgress(40);
			Log.d("Entity Update", "Entity Updating " + totalTime(entityUpdateStartTime) + ". Entity Update is: " + entityUpdateSuccessFlag);
		}

		if(selectionInsertSuccessFlag) {
			updateProgressBar(getString(R.string.update_offline_selection_data_in_progress));
			long selectionUpdateStartTime = currentTime();
			EZMaxWebActivity.progressLoadingBar.setProgress(60);
			selectionUpdateSuccessFlag = updateSelectionDatabase();
			EZMaxWebActivity.progressLoadingBar.setProgress(80);
			Log.d("Selection Update", "Selection Updating " + totalTime(selectionUpdateStartTime) + ". Selection Update is: " + selectionUpdateSuccessFlag);
		}

		// Only a successful selection swap records its time and server timestamp; otherwise
		// EZMaxWebActivity.notifyMainThread is called.
		if(selectionUpdateSuccessFlag) {
			String timeStamp = mSelectionTxTimeStamp;
			
			long selectionLastSyncTime = currentTime();
			SharedPreferences syncSelectionSettings = PreferenceManager.getDefaultSharedPreferences(mApp);
			SharedPreferences.Editor syncSelectionEditor = syncSelectionSettings.edit();
			syncSelectionEditor.putLong("LastBackgroundSelectionSyncTime", selectionLastSyncTime);
			syncSelectionEditor.putString("LastBackgroundSelectionTimeStamp", timeStamp);
			// commit writes synchronously, so the values are stored before the broadcast at the
			// end of the run.
			syncSelectionEditor.commit();
			Log.d("Background Sync", "Background Sync Selection Success : "+ selectionUpdateSuccessFlag);
		} else{
			EZMaxWebActivity.notifyMainThread();
			Log.d("Background Sync", "Background Sync Selection Fail: "+ selectionUpdateSuccessFlag);
		}

		// Entity success marks the run successful and clears the running flag before saving the
		// entity timestamp; on failure the kill flag is also cleared so the next run is not
		// stopped at its first check.
		if(entityUpdateSuccessFlag) {
			setIsSuccessed(true);
			String timeStamp = mEntityTxTimeStamp;

			long entityLastSyncTime = currentTime();
			setBackgroundIsRunning(false);
			SharedPreferences syncSettings = PreferenceManager.getDefaultSharedPreferences(mApp);
			SharedPreferences.Editor syncEditor = syncSettings.edit();
			syncEditor.putLong("LastBackgroundSyncTime", entityLastSyncTime);
			syncEditor.putString("LastBackgroundTimeStamp", timeStamp);
			syncEditor.commit();
			Log.d("Background Sync","Background Sync Entity Success: "+ entityUpdateSuccessFlag);
		} else{
			setIsSuccessed(false);
			EZMaxWebActivity.notifyMainThread();
			setNeedKilled(false);
			setBackgroundIsRunning(false);

			Log.d("Background Sync","Background Sync Entity Fail: "+entityUpdateSuccessFlag);
			Log.d("Background Sync","Notify Main Thread in Background Class");
		}

		// Folder cleanup and the broadcast happen on every outcome, so listeners are told even
		// after a failed run.
		EZMaxWebActivity.progressLoadingBar.setProgress(100);
		deleteLocalFolder();
		publishResults();
	}

	/**
	 * Builds cacheDir/EMM Background Sync with the four subfolders Entity INIT Action, Entity
	 * DELTA Action, Selection INIT Action and Selection DELTA Action. An existing subfolder stays
	 * in place but loses all its contents and a missing one is created, so each run starts with
	 * empty folders at the same paths.
	 */
	public void createLocalFolder() {
		String fileStorage = mContext.getCacheDir().toString();
		String filePath = fileStorage + "/" + "EMM Background Sync";
		backgroundFile  = new File(filePath);
		if (!backgroundFile.exists()) backgroundFile.mkdirs();

		String entityInitFilePath = backgroundFile.getPath() + "/" + "Entity INIT Action";
		entityInitFile = new File(entityInitFilePath);
		if (!entityInitFile.exists()) entityInitFile.mkdirs();
		else {
			File[] checkFiles = entityInitFile.listFiles();
			for(File checkFile : checkFiles) {
				DeleteFolderRecursive(checkFile);
			}
		}

		String entityDeltaFilePath = backgroundFile.getPath() + "/" + "Entity DELTA Action";
		entityDeltaFile = new File(entityDeltaFilePath);
		if(!entityDeltaFile.exists()) entityDeltaFile.mkdirs();
		else {
			File[] checkFiles = entityDeltaFile.listFiles();
			for(File checkFile : checkFiles) {
				DeleteFolderRecursive(checkFile);
			}
		}

		String selectionInitFilePath = backgroundFile.getPath() + "/" + "Selection INIT Action";
		selectionInitFile = new File(selectionInitFilePath);
		if (!selectionInitFile.exists()) selectionInitFile.mkdirs();
		else {
			File[] checkFiles = selectionInitFile.listFiles();
			for(File checkFile : checkFiles) {
				DeleteFolderRecursive(checkFile);
			}
		}

		String selectionDeltaFilePath = backgroundFile.getPath() + "/" + "Selection DELTA Action";
		selectionDeltaFile = new File(selectionDeltaFilePath);
		if (!selectionDeltaFile.exists()) selectionDeltaFile.mkdirs();
		else {
			File[] checkFiles = selectionDeltaFile.listFiles();
			for(File checkFile : checkFiles) {
				DeleteFolderRecursive(checkFile);
			}
		}
	}

	/**
	 * Empties the four subfolders while keeping them and the parent folder; it needs
	 * createLocalFolder to have set the four File fields first.
	 */
	public void deleteLocalFolder() {
		if (entityInitFile.exists()) { 
			File[] deleteFiles = entityInitFile.listFiles();
			for(File deleteFile : deleteFiles){
				DeleteFolderRecursive(deleteFile);
			}
		}

		if (entityDeltaFile.exists()) { 
			File[] deleteFiles = entityDeltaFile.listFiles();
			for(File deleteFile : deleteFiles){
				DeleteFolderRecursive(deleteFile);
			}
		}

		if (selectionInitFile.exists()) {
			File[] deleteFiles = selectionInitFile.listFiles();
			for(File deleteFile : deleteFiles){
				DeleteFolderRecursive(deleteFile);
			}
		}

		if (selectionDeltaFile.exists()) {
			File[] deleteFiles = selectionDeltaFile.listFiles();
			for(File deleteFile : deleteFiles){
				DeleteFolderRecursive(deleteFile);
			}
		}
	}

	/**
	 * Depth-first delete: children go before their folder, because File.delete cannot remove a
	 * directory that still has entries.
	 */
	public void DeleteFolderRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			File[] fileContents = fileOrDirectory.listFiles();
			for (File child : fileContents) {
				DeleteFolderRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Every static hashtable is recreated here, so an earlier run's columns, keys and ids cannot
	 * leak into this one; this must run before the downloads, which fill them.
	 */
	public void getVariables (Intent intent) {
		entityColumnPair = new Hashtable<String, ArrayList<String>>();
		selectionColumnPair = new Hashtable<String, ArrayList<String>>();
		entityUniquekeyPair = new Hashtable<String, String>();
		selectionUniquekeyPair = new Hashtable<String, String>();
		originalEntityIDUniqueID = new Hashtable<String,Integer>();
		entityNameElementPair = new Hashtable<String, Element>();
		selectionNameElementPair = new Hashtable<String, Element>();

		entityDeleteArrayStringPair = new Hashtable<String,String>();

		mLoginUserToken = intent.getStringExtra("userToken");
		mCacheDir = mApp.getCacheDir();
		// Opens a read-write connection kept in emmSqliteDb.
		emmSqliteDb  = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

		SharedPreferences emmSettings = PreferenceManager.getDefaultSharedPreferences(mApp);
		mUseHTTPs  = emmSettings.getBoolean("useSecurePort", false);
		if (!mUseHTTPs) {
			mEZMaxMobileSvrURL  = "http://" + emmSettings.getString("hostUrl", "");
		} else {
			mEZMaxMobileSvrURL  = "https://" + emmSettings.getString("hostUrl", "");
		}

		String offlineConfigServerURL  = mEZMaxMobileSvrURL + "/offline/offlineconfig.xml"; 
		if (mEZMaxMobileSvrURL.endsWith("/")) offlineConfigServerURL  = mEZMaxMobileSvrURL + "offline/offlineconfig.xml";

		mSelectionConfig = EZMaxHttpUtil.getXmlEMMOfflineConfig(offlineConfigServerURL);

		// When the server config could not be fetched, neither document is parsed here and the
		// kill flag is raised so the loops that poll it stop.
		if (mSelectionConfig != null) {
			mSelectionDoc = EZMaxXMLUtil.getXMLDocfromString(mSelectionConfig);
			mEntityDoc= EZMaxXMLUtil.getXMLDocfromString(emmSettings.getString("ConfigString", ""));
		}
		else {
			setNeedKilled(true);
		}
	}

	/**
	 * Succeeds only when the selection config exists, has no non-empty ERROR value under its root,
	 * and downloadSelectionJson reports success. The server timestamp is fetched even when ERROR
	 * is set; the stored LastBackgroundSelectionTimeStamp, empty on the first run, is what the
	 * delta requests send.
	 */
	public boolean getAllSelectionJsonData() {

		String timeStamp = PreferenceManager.getDefaultSharedPreferences(mApp).getString("LastBackgroundSelectionTimeStamp", "");
		boolean success_flag = false;

		if (mSelectionDoc != null) {
			// An ERROR element with any text marks the config as unusable, so no download is
			// attempted.
			String errorMessage = EZMaxXMLUtil.getNodeValue(mSelectionDoc.getDocumentElement(), "ERROR");
			if (errorMessage == null || errorMessage.equalsIgnoreCase("")) {
				success_flag = true;
			} 
		}

		if (mSelectionDoc != null) {
			// A failure here returns null and raises the kill flag, which makes
			// downloadSelectionJson stop after parsing its first table.
			String txTimeStamp = getTxServerTimeStamp(mSelectionDoc, mLoginUserToken);
			mSelectionTxTimeStamp = txTimeStamp;
			String selectionElementName = getString(R.string.offline_config_selection_tag_name);
			NodeList selectionList = mSelectionDoc.getElementsByTagName(selectionElementName);

			if (success_flag) { 
				success_flag = downloadSelectionJson(selectionList, txTimeStamp, timeStamp);
			}
		}

		Log.d("Toast", "Finished Downloading Selection Json Data. Success Flag is: " + success_flag);

		return success_flag;
	}

	/**
	 * For each selection element, records its element, columns and unique key, then picks the
	 * action URLs: DELTA_ACTION wins whenever present, using its ACTION children or, lacking
	 * those, its own text; without DELTA_ACTION, INIT_ACTION's ACTION children are used, or
	 * INIT_ACTION's own text when it has no ACTION children. An element without INIT_ACTION
	 * downloads nothing, even when it has DELTA_ACTION. The returned flag is the result of the
	 * last table that had actions, since each download overwrites it.
	 */
	public boolean downloadSelectionJson (NodeList nodeList, String timeStamp, String lastSyncTimeStamp) {

		ArrayList<String> actionList = new ArrayList<String>();
		ArrayList<String> deltaActionList = new ArrayList<String>();
		boolean successFlag = true;

		if (nodeList.getLength() > 0) {
			for (int index = 0; index < nodeList.getLength(); index++) {
				long singleEntityParsingTimeStart = currentTime();
				// A fresh list per element, because the hashtable keeps a reference to the list
				// rather than a copy.
				ArrayList<String> columnsArrayList = new ArrayList<String>();
				actionList.clear();
				deltaActionList.clear();

				Node entityNode = nodeList.item(index);
				String entityName = EZMaxXMLUtil.getAttributeValue(entityNode, "name");
				Element entityElement = (Element) entityNode;
				selectionNameElementPair.put(entityName, entityElement);

				// An element with no COLUMN children gets no entry in selectionColumnPair, and
				// since the load step walks that table's keys it is never loaded.
				NodeList columnList = entityElement.getElementsByTagName("COLUMN");
				for (int columnIndex = 0; columnIndex < columnList.getLength(); columnIndex++) {
					Node columnNode = columnList.item(columnIndex);
					String columnName = columnNode.getFirstChild().getNodeValue();	
					columnsArrayList.add(columnName);

					String uniqueKeyAttributeValue = EZMaxXMLUtil.getAttributeValue(columnNode, "uniquekey");

					// The unique key is what insertSelectionJsonDataToTempDelta deletes by.
					if (uniqueKeyAttributeValue.equalsIgnoreCase("Y")) {
						selectionUniquekeyPair.put(entityName, columnNode.getFirstChild().getNodeValue());
					}
					selectionColumnPair.put(entityName, columnsArrayList);
				}

				NodeList initActionList = entityElement.getElementsByTagName("INIT_ACTION");
				if (initActionList != null && initActionList.getLength() > 0) {
					Node initActionNode = initActionList.item(0);
					NodeList innerActions = ((Element) initActionNode).getElementsByTagName("ACTION");

					if (innerActions != null && innerActions.getLength() > 0) {

						NodeList deltaActionsList = entityElement.getElementsByTagName("DELTA_ACTION");

						if (deltaActionsList != null && deltaActionsList.getLength() > 0) {
							Node deltaActionNode = deltaActionsList.item(0);
							NodeList innerDeltaActionList = ((Element) deltaActionNode).getElementsByTagName("ACTION");

							if (innerDeltaActionList != null && innerDeltaActionList.getLength() > 0) {

								// Differing counts are only logged; the delta list is used as it
								// stands.
								if (innerDeltaActionList.getLength() != innerActions.getLength()) {
									Log.d("Background Sync", "Count does not match");
								} 

								for (int innerIndex = 0; innerIndex < innerDeltaActionList.getLength(); innerIndex++) {
									Node actionNode = innerDeltaActionList.item(innerIndex);
									if (actionNode != null) {
										String actionString = actionNode.getFirstChild().getNodeValue();

										if (actionString != null && actionString.length() > 0) {
											deltaActionList.add(actionString);
										}

									}
								}
							} else {
								if (deltaActionNode.getFirstChild() != null) {
									String action = deltaActionNode.getFirstChild().getNodeValue();
									if (action != null && action.length() > 0) {
										deltaActionList.add(action);
									}
								}
							}
						} else {
							for (int innerIndex = 0; innerIndex < innerActions.getLength(); innerIndex++) {
								if (innerActions.item(innerIndex) != null) {
									if (innerActions.item(innerIndex).getFirstChild() != null) {
										String actionName  = innerActions.item(innerIndex).getFirstChild().getNodeValue();
										if(!actionName.equals(null) && !actionName.equalsIgnoreCase("")) {
											actionList.add(actionName);
										}
									}
								}
							}	
						}
					} else {
						NodeList deltaActionsList = entityElement.getElementsByTagName("DELTA_ACTION");
						if(deltaActionsList != null && deltaActionsList.getLength() > 0){
							Node deltaActionNode = deltaActionsList.item(0);
							NodeList innerDeltaActionList = ((Element) deltaActionNode).getElementsByTagName("ACTION");

							if (innerDeltaActionList != null && innerDeltaActionList.getLength() > 0) {
								for (int innerIndex = 0; innerIndex < innerDeltaActionList.getLength(); innerIndex++) {
									if (innerDeltaActionList.item(innerIndex) != null) {
										if (innerDeltaActionList.item(innerIndex).getFirstChild() != null) {
											String actionName  = innerDeltaActionList.item(innerIndex).getFirstChild().getNodeValue();
											if(!actionName.equals(null) && !actionName.equalsIgnoreCase("")) {
												deltaActionList.add(actionName);
											}
										}
									}
								}	
							} else {
								if (deltaActionNode.getFirstChild() != null) {
									String action = deltaActionNode.getFirstChild().getNodeValue();
									if (action != null && action.length() > 0) {
										deltaActionList.add(action);
									}
								}
							}
						} else {
							if (initActionNode.getFirstChild() != null) {
								String action = initActionNode.getFirstChild().getNodeValue();
								if (action != null && action.length() > 0) {
									actionList.add(action);
								}
							}
						}
					}
				}
				Log.d("Toast", "Total parsing " + entityName + " is: " + totalTime(singleEntityParsingTimeStart));
				// Checked after each element's parse and before its downloads; returning here
				// leaves already written page files in place and reports failure.
				if (getNeedKilled() || !isConnectToInternet() ) {
					Log.d("Background Sync","Is Killed");
					return false;
				}

				// Delta actions take priority; an element with neither list is skipped without
				// changing the flag.
				if (deltaActionList.size() > 0) {
					successFlag = downloadSelectionDeltaJson(entityName, deltaActionList, timeStamp, lastSyncTimeStamp);
				} else if (actionList.size() > 0) {
					successFlag = downloadSelectionInitJson(entityName, actionList);
				}

			}
		}
		return successFlag;
	}

	/**
	 * Pages through each action in turn with POST requests. The URL is
	 * base/action?token=T&pagination.currentPageNum=N, plus &pagination.total=C once a page has
	 * reported a total; the body field jsonParam carries the last sync timestamp and, when stored,
	 * the user's info. Example: if page 1 returns PAGINATION with totalPageNum 3 and total 250,
	 * pages 2 and 3 are then requested with total=250. Unlike the init variant it does not check
	 * the kill flag or the network inside its loops.
	 */
	public boolean downloadSelectionDeltaJson (String entityName, ArrayList<String> actionArrayList, String timeStamp, String lastSyncTimeStamp) { 
		long deltaDownloadTimeStart = currentTime();
		boolean successFlag = true;
		int totalPage = 0;
		int total = 0;
		int currentPage = 1;
		int saveNameIndex = 0;
		String actionApi = "";

		try {
			for (int actionIndex = 0; actionIndex < actionArrayList.size(); actionIndex++) {
				actionApi = actionArrayList.get(actionIndex);
				totalPage = 1;
				total = 0;
				currentPage = 1;
				// totalPage is reset to 1 per action, so an action whose responses lack PAGINATION
				// is requested once.
				for (currentPage = 1; currentPage <= totalPage; ) {
					JSONObject inputJSON = null;

					String getJSONServiceUrl = mEZMaxMobileSvrURL + "/" + actionApi + "?";
					// The token is URL-encoded so characters such as & or = cannot break the query
					// string.
					String tokenUrlString = "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
					getJSONServiceUrl = getJSONServiceUrl + tokenUrlString;

					String currentPageNumUrlString = "&pagination." + "currentPageNum=" + URLEncoder.encode(String.valueOf(currentPage), "UTF-8");
					getJSONServiceUrl = getJSONServiceUrl + currentPageNumUrlString;

					if (total != 0) {
						String totalUrlString = "&pagination." + "total=" + URLEncoder.encode(String.valueOf(total), "UTF-8");
						getJSONServiceUrl = getJSONServiceUrl + totalUrlString;
					}

					// Incremented before the request so that the continue statements below move on
					// to the next page instead of retrying the same one forever.
					currentPage++;

					try {
						JSONObject jsonParamObj = new JSONObject();
						// The body sends the previously stored timestamp, not the one just
						// fetched, so the server returns changes since the last successful run.
						jsonParamObj.put(getString(R.string.offline_config_synctime_attr_name), lastSyncTimeStamp);
						EZMaxDBHelper ezmaxDB = new EZMaxDBHelper(getApplicationContext());
						String emmUserJsonData = ezmaxDB.getEMMLoginUserJsonInfo(mLoginUserToken);

						if (emmUserJsonData != null && emmUserJsonData.length() > 0) {
							JSONObject userJsonDataObject = new JSONObject(emmUserJsonData);
							jsonParamObj.put(getString(R.string.offline_config_emm_userinfo_attr_name), userJsonDataObject);
						}

						LinkedHashMap<String, String> inputJsonParam = new LinkedHashMap<String, String>();
						inputJsonParam.put("jsonParam", jsonParamObj.toString());
						inputJSON = EZMaxHttpUtil.getJSONHttpPost(getJSONServiceUrl, inputJsonParam);

						// An errMsg marks the whole call as failed, but any data array in the same
						// response is still saved.
						if (inputJSON.has("errMsg")) {
							inputJSON.getString("errMsg");
							successFlag = false;
						}
					} catch (Exception e2) {
						// Any failure building or sending the request, or reading its result,
						// skips this page.
						continue;
					}

					try {
						if (inputJSON.has(entityName)) {
							JSONArray jsonArray = inputJSON.getJSONArray(entityName);

							// Empty pages are skipped without counting or reading pagination
							if (jsonArray != null && jsonArray.length() > 0) {

								File newEntityFile = new File(selectionDeltaFile.getPath(), entityName);
								if (!newEntityFile.exists()) newEntityFile.mkdirs();

								try {
									String saveFilePath = newEntityFile.getPath();
									// saveNameIndex is not reset between actions, so all actions
									// of one table share one sequence jsonArrayDelta0,
									// jsonArrayDelta1 and so on, which the load phase reads back
									// by index up to the file count.
									StringBuilder fileName = new StringBuilder().append("jsonArrayDelta").append(saveNameIndex).append(".txt");
									File file = new File(saveFilePath, fileName.toString());
									FileWriter fw; 

									if (file.exists()) {
										file.delete();
										fw = new FileWriter(file);
									} else {
										fw = new FileWriter(file);
									}

									try {
										fw.write(jsonArray.toString());
										fw.flush();
									} finally {
										fw.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								} 

								// Counted even when writing failed, so a missing file leaves a gap
								// in the numbering that the loader, reading indices 0 to count-1,
								// will hit.
								saveNameIndex++;

								if (inputJSON.has("PAGINATION")) {
									JSONObject paginationJsonObj = inputJSON.getJSONObject("PAGINATION");
									totalPage = paginationJsonObj.getInt("totalPageNum");

									try {
										total = paginationJsonObj.getInt("total");
									} catch (Exception e) {}
								}	
							} 
						} 
					} catch (Exception e1) {
						continue;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return successFlag;
		}

		Log.d("Toast", "Delta downloading " + entityName + " is: " + totalTime(deltaDownloadTimeStart) + " Total Request: " + saveNameIndex +  " Total Page: " + totalPage);
		return successFlag;
	}

	/**
	 * Like the delta variant but with plain GET requests and no body, writing files named
	 * jsonArrayN into the selection INIT folder, and checking the kill flag and network before
	 * every action and every page. Every array found is saved, empty ones included, and its
	 * PAGINATION is read; an interrupted run breaks out with false.
	 */
	public boolean downloadSelectionInitJson(String entityName, ArrayList<String> actionArrayList) {
		long initDownloadTimeStart = currentTime();
		boolean successFlag = true;
		int totalPage = 0;
		int total = 0;
		int currentPage = 1;
		String actionApi = "";
		int saveNameIndex = 0;

		try {
			for (int actionIndex = 0; actionIndex < actionArrayList.size(); actionIndex++) {
				if (!getNeedKilled() && isConnectToInternet()) {
					actionApi = actionArrayList.get(actionIndex);
					totalPage = 1;
					total = 0;
					currentPage = 1;

					for (currentPage = 1; currentPage <= totalPage; ) {
						if (!getNeedKilled() && isConnectToInternet()) {
							JSONObject inputJSON = null;
							String getJSONServiceUrl = mEZMaxMobileSvrURL + "/" + actionApi + "?";
							String tokenUrlString = "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
							getJSONServiceUrl = getJSONServiceUrl + tokenUrlString;

							String currentPageNumUrlString = "&pagination." + "currentPageNum=" + URLEncoder.encode(String.valueOf(currentPage), "UTF-8");
							getJSONServiceUrl = getJSONServiceUrl + currentPageNumUrlString;

							if (total != 0) {
								String totalUrlString = "&pagination." + "total=" + URLEncoder.encode(String.valueOf(total), "UTF-8");
								getJSONServiceUrl = getJSONServiceUrl + totalUrlString;
							}

							currentPage++;

							try {
								// Any exception from the call or from reading its result skips
								// this page.
								inputJSON = EZMaxHttpUtil.getJSONService(getJSONServiceUrl);

								if (inputJSON.has("errMsg")) {
									inputJSON.getString("errMsg");
									successFlag = false;
								}
							} catch (Exception e2) {
								continue;
							}

							try {
								if (inputJSON.has(entityName)) {
									JSONArray jsonArray = inputJSON.getJSONArray(entityName);
									File newEntityFile = new File(selectionInitFile.getPath(), entityName);

									if (!newEntityFile.exists()) newEntityFile.mkdirs();

									try {
										String saveFilePath = newEntityFile.getPath();
										StringBuilder fileName = new StringBuilder().append("jsonArray").append(saveNameIndex).append(".txt");
										File file = new File(saveFilePath, fileName.toString());
										FileWriter fw; 

										if (file.exists()) {
											file.delete();
											fw = new FileWriter(file);
										} else {
											fw = new FileWriter(file);
										}

										fw.write(jsonArray.toString());
										fw.flush();
										fw.close();
									} catch (IOException e) {
										e.printStackTrace();
									} 

									saveNameIndex++;

									if (inputJSON.has("PAGINATION")) {
										JSONObject paginationJsonObj = inputJSON.getJSONObject("PAGINATION");
										totalPage = paginationJsonObj.getInt("totalPageNum");

										try {
											total = paginationJsonObj.getInt("total");
										} catch (Exception e) {}
									}	
								} 
							} catch (Exception e1) {
								continue;
							}
						} else {
							Log.d("Background Sync","Is Killed");
							successFlag = false;
							// Leaves only the page loop; the action loop's own check then breaks
							// out as well.
							break;
						}
					}
				} else {
					Log.d("Background Sync","Is Killed");
					successFlag = false;
					break;
				}

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return successFlag;
		}

		Log.d("Toast", "Init downloading " + entityName + " is: " + totalTime(initDownloadTimeStart) + " Total Request: " +saveNameIndex + " Total Page: " + totalPage);

		return successFlag;
	}

	/**
	 * Same flow as getAllSelectionJsonData but for the entity config, the LastBackgroundTimeStamp
	 * preference and mEntityTxTimeStamp.
	 */
	public boolean getAllEntityJsonData() {
		String timeStamp = PreferenceManager.getDefaultSharedPreferences(mApp).getString("LastBackgroundTimeStamp", "");
		boolean success_flag = false;

		if (mEntityDoc != null) {
			String errorMessage = EZMaxXMLUtil.getNodeValue(mEntityDoc.getDocumentElement(), "ERROR");
			if (errorMessage == null || errorMessage.equalsIgnoreCase("")) {
				success_flag = true;
			} 
		}

		if (mEntityDoc != null) {
			String txTimeStamp = getTxServerTimeStamp(mEntityDoc, mLoginUserToken);
			mEntityTxTimeStamp = txTimeStamp;
			String entityElementName = getString(R.string.offline_config_entity_tag_name);
			NodeList entityList = mEntityDoc.getElementsByTagName(entityElementName);

			if (success_flag) { 
				success_flag = downloadEntityJson(entityList, txTimeStamp, timeStamp);
			}
		}

		Log.d("Toast", "Finished Downloading Json Data. Success Flag is: " + success_flag);

		return success_flag;
	}

	/**
	 * Parses entity elements with the same action-selection rules as downloadSelectionJson,
	 * filling the entity hashtables instead. Results are combined with &&, so one failed table
	 * makes the whole result false while the remaining tables are still downloaded.
	 */
	public boolean downloadEntityJson (NodeList nodeList, String timeStamp, String lastSyncTimeStamp) {

		ArrayList<String> actionList = new ArrayList<String> ();
		ArrayList<String> deltaActionList = new ArrayList<String> ();
		boolean successFlag = true;

		if (nodeList.getLength() > 0) {
			for (int index = 0; index < nodeList.getLength(); index++) {
				long singleEntityParsingTimeStart = currentTime();
				ArrayList<String> columnsArrayList = new ArrayList<String>();
				actionList.clear();
				deltaActionList.clear();

				Node entityNode = nodeList.item(index);
				String entityName = EZMaxXMLUtil.getAttributeValue(entityNode, "name");
				Element entityElement = (Element) entityNode;
				// Kept so createEntityIndex and createEntityIndexDelta can read this entity's
				// INDEX elements.
				entityNameElementPair.put(entityName, entityElement);

				NodeList columnList = entityElement.getElementsByTagName("COLUMN");

				for (int columnIndex = 0; columnIndex < columnList.getLength(); columnIndex++) {
					Node columnNode = columnList.item(columnIndex);
					String columnName = columnNode.getFirstChild().getNodeValue();	
					columnsArrayList.add(columnName);

					String uniqueKeyAttributeValue = EZMaxXMLUtil.getAttributeValue(columnNode, "uniquekey");

					if (uniqueKeyAttributeValue.equalsIgnoreCase("Y")) {
						// Only entities with a uniquekey column get an entry here, and
						// insertEntityJsonBasedonActions walks this table's keys, so an entity
						// without one is never loaded into its staging table.
						entityUniquekeyPair.put(entityName, columnNode.getFirstChild().getNodeValue());
					}
					entityColumnPair.put(entityName, columnsArrayList);
				}

				NodeList initActionList = entityElement.getElementsByTagName("INIT_ACTION");

				if (initActionList != null && initActionList.getLength() > 0) {
					Node initActionNode = initActionList.item(0);
					NodeList innerActions = ((Element) initActionNode).getElementsByTagName("ACTION");

					if (innerActions != null && innerActions.getLength() > 0) {

						NodeList deltaActionsList = entityElement.getElementsByTagName("DELTA_ACTION");

						if (deltaActionsList != null && deltaActionsList.getLength() > 0) {
							Node deltaActionNode = deltaActionsList.item(0);
							NodeList innerDeltaActionList = ((Element) deltaActionNode).getElementsByTagName("ACTION");

							if (innerDeltaActionList != null && innerDeltaActionList.getLength() > 0) {

								if (innerDeltaActionList.getLength() != innerActions.getLength()) {
									Log.d("Background Sync", "Count does not match");
								} 

								for (int innerIndex = 0; innerIndex < innerDeltaActionList.getLength(); innerIndex++) {
									Node actionNode = innerDeltaActionList.item(innerIndex);
									if (actionNode != null) {
										String actionString = actionNode.getFirstChild().getNodeValue();

										if (actionString != null && actionString.length() > 0) {
											deltaActionList.add(actionString);
										}

									}
								}
							} else {
								if (deltaActionNode.getFirstChild() != null) {
									String action = deltaActionNode.getFirstChild().getNodeValue();
									if (action != null && action.length() > 0) {
										deltaActionList.add(action);
									}
								}
							}
						} else {
							for (int innerIndex = 0; innerIndex < innerActions.getLength(); innerIndex++) {
								if (innerActions.item(innerIndex) != null) {
									if (innerActions.item(innerIndex).getFirstChild() != null) {
										String actionName  = innerActions.item(innerIndex).getFirstChild().getNodeValue();
										if(!actionName.equals(null) && !actionName.equalsIgnoreCase("")) {
											actionList.add(actionName);
										}
									}
								}
							}	
						}
					} else {
						NodeList deltaActionsList = entityElement.getElementsByTagName("DELTA_ACTION");
						if(deltaActionsList != null && deltaActionsList.getLength() > 0){
							Node deltaActionNode = deltaActionsList.item(0);
							NodeList innerDeltaActionList = ((Element) deltaActionNode).getElementsByTagName("ACTION");

							if (innerDeltaActionList != null && innerDeltaActionList.getLength() > 0) {
								for (int innerIndex = 0; innerIndex < innerDeltaActionList.getLength(); innerIndex++) {
									if (innerDeltaActionList.item(innerIndex) != null) {
										if (innerDeltaActionList.item(innerIndex).getFirstChild() != null) {
											String actionName  = innerDeltaActionList.item(innerIndex).getFirstChild().getNodeValue();
											if(!actionName.equals(null) && !actionName.equalsIgnoreCase("")) {
												deltaActionList.add(actionName);
											}
										}
									}
								}	
							} else {
								if (deltaActionNode.getFirstChild() != null) {
									String action = deltaActionNode.getFirstChild().getNodeValue();
									if (action != null && action.length() > 0) {
										deltaActionList.add(action);
									}
								}
							}
						} else {
							if (initActionNode.getFirstChild() != null) {
								String action = initActionNode.getFirstChild().getNodeValue();
								if (action != null && action.length() > 0) {
									actionList.add(action);
								}
							}
						}
					}
				}
				Log.d("Toast", "Total parsing " + entityName + " is: " + totalTime(singleEntityParsingTimeStart));
				// Stops before any download of this element when killed or offline.
				if (getNeedKilled() || !isConnectToInternet() ) {
					Log.d("Background Sync","Is Killed");
					return false;
				}

				if (deltaActionList.size() > 0) {
					// successFlag is the right-hand operand so the download still runs after an
					// earlier failure.
					successFlag = downloadEntityDeltaJson(entityName, deltaActionList, timeStamp, lastSyncTimeStamp) && successFlag;
				} else if (actionList.size() > 0) {
					successFlag = downloadEntityInitJson(entityName, actionList) && successFlag;
				}

			}
		}
		return successFlag;
	}

	/**
	 * Entity counterpart of downloadSelectionInitJson, writing jsonArrayN files into the entity
	 * INIT folder.
	 */
	public boolean downloadEntityInitJson(String entityName, ArrayList<String> actionArrayList) {
		long initDownloadTimeStart = currentTime();
		boolean successFlag = true;
		int totalPage = 0;
		int total = 0;
		int currentPage = 1;
		String actionApi = "";
		int saveNameIndex = 0;

		try {
			for (int actionIndex = 0; actionIndex < actionArrayList.size(); actionIndex++) {
				if (!getNeedKilled() && isConnectToInternet()) {
					actionApi = actionArrayList.get(actionIndex);
					totalPage = 1;
					total = 0;
					currentPage = 1;

					for (currentPage = 1; currentPage <= totalPage; ) {
						if (!getNeedKilled() && isConnectToInternet()) {
							JSONObject inputJSON = null;
							String getJSONServiceUrl = mEZMaxMobileSvrURL + "/" + actionApi + "?";
							String tokenUrlString = "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
							getJSONServiceUrl = getJSONServiceUrl + tokenUrlString;

							String currentPageNumUrlString = "&pagination." + "currentPageNum=" + URLEncoder.encode(String.valueOf(currentPage), "UTF-8");
							getJSONServiceUrl = getJSONServiceUrl + currentPageNumUrlString;

							if (total != 0) {
								String totalUrlString = "&pagination." + "total=" + URLEncoder.encode(String.valueOf(total), "UTF-8");
								getJSONServiceUrl = getJSONServiceUrl + totalUrlString;
							}

							currentPage++;

							try {
								inputJSON = EZMaxHttpUtil.getJSONService(getJSONServiceUrl);

								if (inputJSON.has("errMsg")) {
									inputJSON.getString("errMsg");
									successFlag = false;
								}
							} catch (Exception e2) {
								continue;
							}

							try {
								if (inputJSON.has(entityName)) {
									JSONArray jsonArray = inputJSON.getJSONArray(entityName);
									File newEntityFile = new File(entityInitFile.getPath(), entityName);

									if (!newEntityFile.exists()) newEntityFile.mkdirs();

									try {
										String saveFilePath = newEntityFile.getPath();
										StringBuilder fileName = new StringBuilder().append("jsonArray").append(saveNameIndex).append(".txt");
										File file = new File(saveFilePath, fileName.toString());
										FileWriter fw; 

										if (file.exists()) {
											file.delete();
											fw = new FileWriter(file);
										} else {
											fw = new FileWriter(file);
										}

										fw.write(jsonArray.toString());
										fw.flush();
										fw.close();
									} catch (IOException e) {
										e.printStackTrace();
									} 

									saveNameIndex++;

									if (inputJSON.has("PAGINATION")) {
										JSONObject paginationJsonObj = inputJSON.getJSONObject("PAGINATION");
										totalPage = paginationJsonObj.getInt("totalPageNum");

										try {
											total = paginationJsonObj.getInt("total");
										} catch (Exception e) {}
									}	
								} 
							} catch (Exception e1) {
								continue;
							}
						} else {
							Log.d("Background Sync","Is Killed");
							successFlag = false;
							break;
						}
					}
				} else {
					Log.d("Background Sync","Is Killed");
					successFlag = false;
					break;
				}

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return successFlag;
		}

		Log.d("Toast", "Init downloading " + entityName + " is: " + totalTime(initDownloadTimeStart) + " Total Request: " +saveNameIndex + " Total Page: " + totalPage);

		return successFlag;
	}

	/**
	 * Entity counterpart of downloadSelectionDeltaJson, writing jsonArrayDeltaN files into the
	 * entity DELTA folder, with the same paging, numbering and skipped-page rules.
	 */
	public boolean downloadEntityDeltaJson (String entityName, ArrayList<String> actionArrayList, String timeStamp, String lastSyncTimeStamp) { 
		long deltaDownloadTimeStart = currentTime();
		boolean successFlag = true;
		int totalPage = 0;
		int total = 0;
		int currentPage = 1;
		int saveNameIndex = 0;
		String actionApi = "";
		try {
			for (int actionIndex = 0; actionIndex < actionArrayList.size(); actionIndex++) {
				actionApi = actionArrayList.get(actionIndex);
				totalPage = 1;
				total = 0;
				currentPage = 1;
				for (currentPage = 1; currentPage <= totalPage; ) {
					JSONObject inputJSON = null;

					String getJSONServiceUrl = mEZMaxMobileSvrURL + "/" + actionApi + "?";
					String tokenUrlString = "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
					getJSONServiceUrl = getJSONServiceUrl + tokenUrlString;

					String currentPageNumUrlString = "&pagination." + "currentPageNum=" + URLEncoder.encode(String.valueOf(currentPage), "UTF-8");
					getJSONServiceUrl = getJSONServiceUrl + currentPageNumUrlString;

					if (total != 0) {
						String totalUrlString = "&pagination." + "total=" + URLEncoder.encode(String.valueOf(total), "UTF-8");
						getJSONServiceUrl = getJSONServiceUrl + totalUrlString;
					}

					currentPage++;

					try {
						JSONObject jsonParamObj = new JSONObject();
						jsonParamObj.put(getString(R.string.offline_config_synctime_attr_name), lastSyncTimeStamp);
						EZMaxDBHelper ezmaxDB = new EZMaxDBHelper(getApplicationContext());
						String emmUserJsonData = ezmaxDB.getEMMLoginUserJsonInfo(mLoginUserToken);

						if (emmUserJsonData != null && emmUserJsonData.length() > 0) {
							JSONObject userJsonDataObject = new JSONObject(emmUserJsonData);
							jsonParamObj.put(getString(R.string.offline_config_emm_userinfo_attr_name), userJsonDataObject);
						}

						LinkedHashMap<String, String> inputJsonParam = new LinkedHashMap<String, String>();
						inputJsonParam.put("jsonParam", jsonParamObj.toString());
						inputJSON = EZMaxHttpUtil.getJSONHttpPost(getJSONServiceUrl, inputJsonParam);

						if (inputJSON.has("errMsg")) {
							inputJSON.getString("errMsg");
							successFlag = false;
						}
					} catch (Exception e2) {
						continue;
					}

					try {
						if (inputJSON.has(entityName)) {
							JSONArray jsonArray = inputJSON.getJSONArray(entityName);

							// Empty pages are skipped without counting or reading pagination
							if (jsonArray != null && jsonArray.length() > 0) {

								File newEntityFile = new File(entityDeltaFile.getPath(), entityName);
								if (!newEntityFile.exists()) newEntityFile.mkdirs();

								try {
									String saveFilePath = newEntityFile.getPath();
									StringBuilder fileName = new StringBuilder().append("jsonArrayDelta").append(saveNameIndex).append(".txt");
									File file = new File(saveFilePath, fileName.toString());
									FileWriter fw; 

									if (file.exists()) {
										file.delete();
										fw = new FileWriter(file);
									} else {
										fw = new FileWriter(file);
									}

									fw.write(jsonArray.toString());
									fw.flush();
									fw.close();
								} catch (IOException e) {
									e.printStackTrace();
								} 

								saveNameIndex++;

								if (inputJSON.has("PAGINATION")) {
									JSONObject paginationJsonObj = inputJSON.getJSONObject("PAGINATION");
									totalPage = paginationJsonObj.getInt("totalPageNum");

									try {
										total = paginationJsonObj.getInt("total");
									} catch (Exception e) {}
								}	
							} 
						} 
					} catch (Exception e1) {
						continue;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return successFlag;
		}

		Log.d("Toast", "Delta downloading " + entityName + " is: " + totalTime(deltaDownloadTimeStart) + " Total Request: " + saveNameIndex +  " Total Page: " + totalPage);

		return successFlag;
	}

	/**
	 * Recreates a TEMP_ table for every selection in the config, then loads the downloaded files
	 * into them. createTempSelectionTables returns true in every case, so loading always follows.
	 */
	public boolean selectionInsertJsonToTemp () {
		boolean successFlag = false;
		SQLiteDatabase selectionDb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		Document document = EZMaxXMLUtil.getXMLDocfromString(mSelectionConfig);

		successFlag = createTempSelectionTables(selectionDb, document);
		if (successFlag) {
			successFlag = insertSelectionJsonBasedonActions(selectionDb, selectionColumnPair);
		}

		return successFlag;
	}

	/**
	 * Swaps the init-loaded selection tables first and the delta-loaded ones only if that
	 * succeeded; the updating flag is raised for the duration and the delta name list is cleared
	 * for the next run whatever the outcome.
	 */
	public boolean updateSelectionDatabase() {
		boolean successFlag = false;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		isUpdatingFlag = true;
		setIsUpdating(true);
		successFlag = initSelectionDatabaseUpdate(db, selectionColumnPair);
		if (successFlag) successFlag = deltaSelectionDatabaseUpdate(db, hasDeltaSelectionNameArray);

		hasDeltaSelectionNameArray.clear();
		isUpdatingFlag = false;
		setIsUpdating(false);

		db.close();
		return successFlag;
	}

	/**
	 * Builds two staging tables per downloaded entity: TEMP_ has an untyped _id with no key, so
	 * rows from the download and the live table can be gathered there freely, and TEMP2_ has an
	 * autoincrement primary key and becomes the live table after the swap. The page files are then
	 * loaded into TEMP_.
	 */
	public boolean entityInsertJsonToTemp () {
		boolean successFlag = false;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

		successFlag = createTempWithoutPrimary(db, mEntityDoc);

		if(successFlag) {
			// TEMP2_ is created only when TEMP_ creation succeeded, and loading needs both.
			successFlag = createTempWithPrimary(db, mEntityDoc);
		}

		if (successFlag) {
			successFlag = insertEntityJsonBasedonActions(db, entityUniquekeyPair);
		}

		db.close();
		return successFlag;
	}

	/**
	 * Runs the init swap for entities with init files and then, if that succeeded, the delta swap
	 * for those listed in hasDeltaEntityNameArray, with the updating flag raised meanwhile.
	 */
	public boolean entityDatabaseUpdate() {
		boolean successFlag = false;
		isUpdatingFlag = true;
		setIsUpdating(true);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		successFlag = initEntityDatabaseUpdate(db, entityColumnPair);
		if (successFlag) successFlag = deltaEntityDatabaseUpdate(db, hasDeltaEntityNameArray);

		hasDeltaEntityNameArray.clear();
		isUpdatingFlag = false;
		setIsUpdating(false);

		return successFlag;
	}

	/**
	 * View changes must happen on the main thread, so the label and bar visibility are set in a
	 * runnable posted to the main looper.
	 */
	public void updateProgressBar(final String text) {
		final Handler refresh = new Handler(Looper.getMainLooper());
		refresh.post(new Runnable() {
			public void run()
			{
				EZMaxWebActivity.databaseUpdateTextBar.setVisibility(View.VISIBLE);
				EZMaxWebActivity.progressLoadingBar.setVisibility(View.VISIBLE);
				EZMaxWebActivity.databaseUpdateTextBar.setText(text);
				refresh.obtainMessage();
			}
		});
	}

	/**
	 * Drops and recreates TEMP_name for each selection: an autoincrement _id followed by one TEXT
	 * column per COLUMN, e.g. columns A and B give CREATE TABLE IF NOT EXISTS TEMP_X (_id INTEGER
	 * PRIMARY KEY AUTOINCREMENT, A TEXT, B TEXT);. A selection without columns is dropped and not
	 * recreated. Exceptions are printed and the method still returns true.
	 */
	private boolean createTempSelectionTables (SQLiteDatabase database, Document document) {
		try {
			String selectionElementName = getString(R.string.offline_config_selection_tag_name);
			NodeList selectionList = document.getElementsByTagName(selectionElementName);

			if (selectionList.getLength() > 0) {
				for (int index = 0; index < selectionList.getLength(); index++) {
					Node selectionNode = selectionList.item(index);
					String tableName = "TEMP_" + EZMaxXMLUtil.getAttributeValue(selectionNode, "name");
					database.execSQL("DROP TABLE IF EXISTS " + tableName);
					String createQueryStatement = "CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "; 
					String columnStatements = "";

					Element selectionElement = (Element) selectionNode;
					NodeList columnList = selectionElement.getElementsByTagName("COLUMN");

					for (int columnIndex = 0; columnIndex < columnList.getLength(); columnIndex++) { 
						Node columnNode = columnList.item(columnIndex);
						String column = columnNode.getFirstChild().getNodeValue();

						if (columnIndex != columnList.getLength() - 1) {
							columnStatements += column + " " + "TEXT, ";
						} else {
							columnStatements += column + " " + "TEXT";
						}
					}

					if (!columnStatements.equalsIgnoreCase("")) {
						createQueryStatement += columnStatements + ");";
						database.execSQL(createQueryStatement);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * For each entity that has an init or delta folder, drops and recreates TEMP_name as (_id,
	 * config columns as TEXT, ISDIRTY INTEGER DEFAULT 0). The order _id, config columns, ISDIRTY
	 * matches the live table, which is what lets the later INSERT ... SELECT * statements copy
	 * rows between them. Returns false for an empty entity list, when interrupted, or on any
	 * exception.
	 */
	public boolean createTempWithoutPrimary (SQLiteDatabase database, Document document) {
		boolean successFlag = false;
		long createTimeStart = currentTime();
		try {
			String entityElementName = getString(R.string.offline_config_entity_tag_name);
			NodeList entityList = document.getElementsByTagName(entityElementName);

			if (entityList.getLength() > 0) {
				successFlag = true;
				for (int index = 0; index < entityList.getLength(); index++) {
					if (!getNeedKilled() && isConnectToInternet()) {
						Node entityNode = entityList.item(index);
						String tableName = "TEMP_" + EZMaxXMLUtil.getAttributeValue(entityNode, "name");
						// Dropped for every entity, even those not downloaded, so no stale staging
						// table survives.
						database.execSQL("DROP TABLE IF EXISTS " + tableName);
						File entityFile = new File(entityInitFile.getPath() + "/" + EZMaxXMLUtil.getAttributeValue(entityNode, "name"));
						File deltaEntityFile = new File (entityDeltaFile.getPath() + "/" + EZMaxXMLUtil.getAttributeValue(entityNode, "name"));

						// The folder exists only if a download saved at least one page for this
						// table, so tables with nothing downloaded get no staging tables and are
						// left untouched by the swap.
						if (entityFile.exists() || deltaEntityFile.exists()) {

							String createQueryStatement = "CREATE TABLE IF NOT EXISTS " + tableName + " (_id , "; 
							String columnStatements = "";
							Element entityElement = (Element) entityNode;
							NodeList columnList = entityElement.getElementsByTagName("COLUMN");

							for (int columnIndex = 0; columnIndex < columnList.getLength(); columnIndex++) { 
								if (!getNeedKilled() && isConnectToInternet()) {
									Node columnNode = columnList.item(columnIndex);
									EZMaxXMLUtil.getAttributeValue(columnNode, "autokey");
									EZMaxXMLUtil.getAttributeValue(columnNode, "autokeyprefix");
									String column = columnNode.getFirstChild().getNodeValue();

									if (columnIndex != columnList.getLength() - 1) {
										columnStatements += column + " " + "TEXT, ";
									} else {
										columnStatements += column + " " + "TEXT";
									}
								} else {
									successFlag = false;
									Log.d("Background Sync","Is Killed");
									break;
								}

							}
							// ISDIRTY defaults to 0 for downloaded rows; rows copied from the live
							// table keep their own value.
							columnStatements += ", ISDIRTY" + " " + "INTEGER DEFAULT 0";
							if (!columnStatements.equalsIgnoreCase("")) {
								createQueryStatement += columnStatements + ");";
								database.execSQL(createQueryStatement);
							}
						}
					} else {
						Log.d("Background Sync","Is Killed");
						successFlag = false;
						break;
					}			
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			successFlag = false;
		}
		Log.d("Toast Update", "Init creating entity is " + totalTime(createTimeStart));
		return successFlag;
	}

	/**
	 * Same layout as createTempWithoutPrimary but named TEMP2_ with _id INTEGER PRIMARY KEY
	 * AUTOINCREMENT; it stays empty until copyDropAndAlterEach or its delta twin fills it and
	 * renames it to the live name.
	 */
	public boolean createTempWithPrimary (SQLiteDatabase database, Document document) {
		boolean successFlag = false;
		long createTimeStart = currentTime();

		try {
			String entityElementName = getString(R.string.offline_config_entity_tag_name);
			NodeList entityList = document.getElementsByTagName(entityElementName);

			if (entityList.getLength() > 0) {
				successFlag = true;
				for (int index = 0; index < entityList.getLength(); index++) {
					if (!getNeedKilled() && isConnectToInternet()) {
						Node entityNode = entityList.item(index);
						String tableName = "TEMP2_" + EZMaxXMLUtil.getAttributeValue(entityNode, "name");
						database.execSQL("DROP TABLE IF EXISTS " + tableName);
						File entityFile = new File(entityInitFile.getPath() + "/" + EZMaxXMLUtil.getAttributeValue(entityNode, "name"));
						File deltaEntityFile = new File (entityDeltaFile.getPath() + "/" + EZMaxXMLUtil.getAttributeValue(entityNode, "name"));

						if (entityFile.exists() || deltaEntityFile.exists()) {

							String createQueryStatement = "CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "; 
							String columnStatements = "";
							Element entityElement = (Element) entityNode;
							NodeList columnList = entityElement.getElementsByTagName("COLUMN");

							for (int columnIndex = 0; columnIndex < columnList.getLength(); columnIndex++) { 
								if (!getNeedKilled()  && isConnectToInternet()) {
									Node columnNode = columnList.item(columnIndex);
									EZMaxXMLUtil.getAttributeValue(columnNode, "autokey");
									EZMaxXMLUtil.getAttributeValue(columnNode, "autokeyprefix");
									String column = columnNode.getFirstChild().getNodeValue();

									if (columnIndex != columnList.getLength() - 1) {
										columnStatements += column + " " + "TEXT, ";
									} else {
										columnStatements += column + " " + "TEXT";
									}
								} else {
									successFlag = false;
									Log.d("Background Sync","Is Killed");
									break;
								}

							}
							columnStatements += ", ISDIRTY" + " " + "INTEGER DEFAULT 0";
							if (!columnStatements.equalsIgnoreCase("")) {
								createQueryStatement += columnStatements + ");";
								database.execSQL(createQueryStatement);
							}
						}
					} else {
						Log.d("Background Sync","Is Killed");
						successFlag = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			successFlag = false;
		}
		Log.d("Toast Update", "Total creating entity is " + totalTime(createTimeStart));
		return successFlag;
	}


	/**
	 * Loads each selection that has columns, from its INIT folder when present and otherwise from
	 * its DELTA folder. Hashtable key order is unspecified, so tables are handled in no fixed
	 * order; the returned flag is the last table's result, or false when killed.
	 */
	public boolean insertSelectionJsonBasedonActions (SQLiteDatabase database, Hashtable<String, ArrayList<String>> entityAndColumns) {
		Enumeration enumuration = entityAndColumns.keys();
		boolean successFlag = true;

		while(enumuration.hasMoreElements()) {
			if (getNeedKilled()) {
				successFlag = false;
				Log.d("Background Sync","Is Killed");
				break;
			}
			String key = (String)enumuration.nextElement();
			File entityFile = new File(selectionInitFile.getPath() + "/" + key);
			File entityDeltaFile = new File(selectionDeltaFile.getPath() + "/" + key);

			// An INIT folder wins because downloadSelectionJson saves either init or delta pages
			// for a table, not both; the else branch matters only when no init folder exists.
			if (entityFile.exists()) {
				long entityStartTime = currentTime();
				successFlag = insertSelectionJsonDataToTemp(database, key);
				Log.d("Toast", "Selection Insert for "+key + " Total: " +totalTime(entityStartTime));
			} else if (entityDeltaFile.exists()) {
				long entityStartTime = currentTime();
				successFlag = insertSelectionJsonDataToTempDelta(database, key);
				Log.d("Toast", "Selection Insert for "+key + " Total: " +totalTime(entityStartTime));
			}
		}

		return successFlag;
	}

	/**
	 * Builds one INSERT per record from the files jsonArray0 to jsonArray(count-1). A value that
	 * is missing or JSON null becomes SQL null; any other is quoted with single quotes doubled.
	 * Example: columns A and B and record {"A":"O'Neil"} give INSERT INTO TEMP_X (A, B) VALUES
	 * ('O''Neil',null). _id is left to autoincrement.
	 */
	public boolean insertSelectionJsonDataToTemp (SQLiteDatabase database, String tableName) {
		boolean successFlag = true;
		String columnListString = "";

		for (int index = 0; index < selectionColumnPair.get(tableName).size(); index++) {
			if (getNeedKilled()) {
				successFlag = false;
				Log.d("Background Sync","Is Killed");
				break;
			}
			if (index != selectionColumnPair.get(tableName).size() - 1) {
				columnListString += selectionColumnPair.get(tableName).get(index) + ", ";
			} else {
				columnListString += selectionColumnPair.get(tableName).get(index);
			}
		}

		String tableNameAppend = "TEMP_" + tableName; 
		String insertStatement = "INSERT INTO " + tableNameAppend + " (" + columnListString + ") VALUES (";
		int entityLength = 0;
		String[] entityFilesList = new File(selectionInitFile.getPath() + "/" + tableName).list();

		// A missing folder lists as null and is treated as zero files.
		if(entityFilesList == null) {
			entityFilesList = new String[0];
		} else {
			entityFilesList = new File(selectionInitFile.getPath() + "/" + tableName).list();
		}

		entityLength = entityFilesList.length;

		for(int fileIndex = 0; fileIndex < entityLength; fileIndex++) {	   
			if (!getNeedKilled()) {
				// Files are opened by index rather than by listed name, relying on the contiguous
				// numbering from the download.
				File entityFile = new File(selectionInitFile.getPath() + "/" + tableName + "/jsonArray" + fileIndex + ".txt");
				StringBuilder contents = new StringBuilder();
				JSONArray myJSONArray = null;

				try {
					String readString;
					InputStream inputStream = new FileInputStream(entityFile);
					BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));

					try {
						while (( readString = buffreader.readLine()) != null ) {
							contents.append(readString);
						}
					} finally {
						inputStream.close();
						buffreader.close();
					}
					myJSONArray = new JSONArray(contents.toString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// An unreadable or unparsable file marks failure, but the next file is still
				// tried.
				if (myJSONArray == null) {
					successFlag = false;
					continue;
				}

				try {	
					ArrayList<String> multipleInsertStatements = new ArrayList<String>();

					for (int index = 0; index < myJSONArray.length(); index++) {
						if (!getNeedKilled()) {
							JSONObject tempObject = myJSONArray.getJSONObject(index);
							String setString = "";

							for (int columnIndex = 0; columnIndex < selectionColumnPair.get(tableName).size(); columnIndex++) {
								if (!getNeedKilled()) {
									String columnName = selectionColumnPair.get(tableName).get(columnIndex);
									if (!tempObject.has(columnName)) {
										if (columnIndex != selectionColumnPair.get(tableName).size() - 1) {
											setString += "null,";
										} else {
											setString += "null";
										} 
									} else {
										if (columnIndex != selectionColumnPair.get(tableName).size() - 1) {
											if (tempObject.isNull(columnName)) {
												setString += "null, ";
											} else {
												setString += "'" + tempObject.getString(columnName).replace("'", "''") + "', ";
											}
										} else {
											if (tempObject.isNull(columnName)) {
												setString += "null";
											} else {
												setString += "'" + tempObject.getString(columnName).replace("'", "''") + "'";
											}
										} 
									}
								}
								else {
									Log.d("Background Sync","Is Killed");
									successFlag = false;
									break;
								}
							}

							// Statements are collected first so they can run in batches inside
							// explicit transactions instead of one implicit transaction per
							// insert.
							multipleInsertStatements.add(insertStatement + setString + ")");

							// Statements are executed in transactions of 500
							if (500 == multipleInsertStatements.size()) {
								database.beginTransaction();
								for (int i = 0; i < 500; i++) {
									if (!getNeedKilled()) {
										database.execSQL(multipleInsertStatements.get(i));
									} else {
										Log.d("Background Sync", "Is Killed");
										successFlag = false;
										break;
									} 
								}
								// Marked successful even after a kill break, so statements run
								// before the break are committed.
								database.setTransactionSuccessful();
								database.endTransaction();
								multipleInsertStatements.clear();
							}
						} else {
							Log.d("Background Sync","Is Killed");
							successFlag = false;
							break;
						}
					}

					// Flushes the final partial batch, e.g. 1,234 records leave 234 after two full
					// batches.
					if (multipleInsertStatements.size() > 0) {
						database.beginTransaction();
						for (int i = 0; i < multipleInsertStatements.size(); i++) {
							if (!getNeedKilled()) {
								database.execSQL(multipleInsertStatements.get(i));
							} else {
								Log.d("Background Sync","Is Killed");
								successFlag = false;
								break;
							}
						}
						database.setTransactionSuccessful();
						database.endTransaction();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}		}
		return successFlag;
	}

	/**
	 * Starts TEMP_name as a full copy of the live table, then applies each jsonArrayDeltaN file:
	 * keys of replaced and deleted records are removed, and replaced records are inserted again
	 * with a new autoincrement _id. The copy relies on TEMP_ and the live table having identical
	 * column order. Records whose action is neither R nor D are ignored.
	 */
	public boolean insertSelectionJsonDataToTempDelta (SQLiteDatabase database, String tableName) {
		// Copies the live rows before any delta is applied, so rows the server did not mention
		// survive the swap.
		database.execSQL("INSERT INTO TEMP_" + tableName + " SELECT * FROM " + tableName );
		boolean successFlag = true;
		String uniqueKey = selectionUniquekeyPair.get(tableName);
		int fileLength = 0;
		String[] entityFilesList = new File(selectionDeltaFile.getPath() + "/" + tableName).list();
		if(entityFilesList == null) {
			entityFilesList = new String[0];
		}
		else {
			entityFilesList = new File(selectionDeltaFile.getPath() + "/" + tableName).list();
		}
		fileLength = entityFilesList.length;

		// Listed for the delta swap as soon as any file exists, before any file is read.
		if (fileLength > 0) {
			hasDeltaSelectionNameArray.add(tableName);
		}

		for(int fileIndex = 0; fileIndex < fileLength; fileIndex++) {   
			if (!getNeedKilled()) {
				File entityFile = new File(selectionDeltaFile.getPath() + "/" + tableName + "/jsonArrayDelta" + fileIndex + ".txt");
				StringBuilder contents = new StringBuilder();
				JSONArray myJSONArray = null;

				try {
					String readString;
					InputStream inputStream = new FileInputStream(entityFile);
					BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));

					while (( readString = buffreader.readLine()) != null ) {
						contents.append(readString);
					}

					inputStream.close();
					buffreader.close();
					myJSONArray = new JSONArray(contents.toString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (myJSONArray != null && myJSONArray.length() > 0) {
					try {	
						StringBuilder uniqueKeyString = new StringBuilder();
						ArrayList<String> executeArray = new ArrayList<String>();
						JSONArray insertJsonArray = new JSONArray();

						// Replaced and deleted records are first removed by unique key, replaced ones are inserted again afterwards
						for (int index = 0; index < myJSONArray.length(); index++) {
							if (!getNeedKilled()) {
								final JSONObject myJSONObject = myJSONArray.getJSONObject(index);
								String txDataBaseAction = TX_DELTA_RECORD_REPLACE_KEY;

								String compareKey = myJSONObject.optString(TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME);
								if(compareKey == null || compareKey.length() == 0) {
									// optString gives an empty string for a missing field, so the
									// lower-case spelling is tried next.
									compareKey = myJSONObject.optString(TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME.toLowerCase());
								}
								if (compareKey != null && compareKey.length() != 0) {
									txDataBaseAction = compareKey;
								}					

								final String txDataBaseActionKey = txDataBaseAction;

								// Matching ignores case, so r and d are accepted too.
								if (txDataBaseActionKey.equalsIgnoreCase(TX_DELTA_RECORD_REPLACE_KEY)) {
									insertJsonArray.put(myJSONObject);

									if (!uniqueKeyString.toString().equals("")) {
										uniqueKeyString.append(",");
									}

									// A record without the unique key field throws here, and the
									// catch below abandons the rest of this file.
									uniqueKeyString.append("'").append(myJSONObject.getString(uniqueKey).replace("'", "''")).append("'");

								} else if(txDataBaseActionKey.equalsIgnoreCase(TX_DELTA_RECORD_DELETE_KEY)) {
									if (!uniqueKeyString.toString().equals("")) {
										uniqueKeyString.append(",");
									}

									uniqueKeyString.append("'").append(myJSONObject.getString(uniqueKey).replace("'", "''")).append("'");
								}

								// Cuts the key list once, at record 500: a file of 1,200 records
								// gives two DELETE statements with 501 and 699 keys.
								if (500 == index) {
									executeArray.add(uniqueKeyString.toString());
									uniqueKeyString = new StringBuilder();
								}
							} else {
								Log.d("Background Sync","Is Killed");
								successFlag = false;
								break;
							}

						}

						if (!uniqueKeyString.toString().equalsIgnoreCase("")) {
							executeArray.add(uniqueKeyString.toString());
						}

						for (int i = 0; i < executeArray.size(); i++) {
							// Deletes run outside any transaction and before the inserts, so
							// replaced records are not duplicated.
							database.execSQL("DELETE FROM TEMP_" + tableName + " WHERE " + uniqueKey + " IN (" + executeArray.get(i).toString() + ")");
						}

						String columnNameString = "";

						for (int i = 0; i < selectionColumnPair.get(tableName).size(); i++) {
							if (!getNeedKilled()) {
								if (i != selectionColumnPair.get(tableName).size() - 1) {
									columnNameString = columnNameString + selectionColumnPair.get(tableName).get(i) + ", ";
								} else {
									columnNameString = columnNameString + selectionColumnPair.get(tableName).get(i);
								}	
							} else {
								Log.d("Background Sync", "Is Killed");
								successFlag = false;
								break;
							}
						}

						ArrayList<String> insertBatchInsertArray = new ArrayList<String>();
						// No _id is given, so reinserted records get new ids rather than their old
						// ones.
						String insertStatementBegin = "INSERT INTO TEMP_" + tableName + " (" + columnNameString + ") VALUES (";

						for (int index = 0; index < insertJsonArray.length(); index++) {
							final JSONObject myJSONObject = insertJsonArray.getJSONObject(index);
							String setString = "";

							for (int columnIndex = 0; columnIndex < selectionColumnPair.get(tableName).size(); columnIndex++) {
								if (!getNeedKilled()) {
									String columnName = selectionColumnPair.get(tableName).get(columnIndex);
									if (!myJSONObject.has(columnName)) {
										if (columnIndex != selectionColumnPair.get(tableName).size() - 1) {
											setString += "null,";
										} else {
											setString += "null";
										} 
									} else {
										if (columnIndex != selectionColumnPair.get(tableName).size() - 1) {
											if (myJSONObject.isNull(columnName)) {
												setString += "null, ";
											} else {
												setString += "'" + myJSONObject.getString(columnName).replace("'", "''") + "', ";
											}	
										} else {
											if (myJSONObject.isNull(columnName)) {
												setString += "null";
											} else {
												setString += "'" + myJSONObject.getString(columnName).replace("'", "''") + "'";
											}
										} 
									}
								}
								else {
									Log.d("Background Sync","Is Killed");
									successFlag = false;
									break;
								}
							}

							insertBatchInsertArray.add(insertStatementBegin + setString + ")");

							if (500 == insertBatchInsertArray.size()) {
								database.beginTransaction();
								for (int i = 0; i < insertBatchInsertArray.size(); i++) {
									if (!getNeedKilled()) {
										database.execSQL(insertBatchInsertArray.get(i));
									} else {
										Log.d("Background Sync","Is Killed");
										successFlag = false;
										break;
									}
								}
								database.setTransactionSuccessful();
								database.endTransaction();
								insertBatchInsertArray.clear();
							}
						}

						if (insertBatchInsertArray.size() > 0) {
							database.beginTransaction();
							for (int i = 0; i < insertBatchInsertArray.size(); i++) {
								if (!getNeedKilled()) {
									database.execSQL(insertBatchInsertArray.get(i));
								} else {
									Log.d("Background Sync","Is Killed");
									successFlag = false;
									break;
								}
							}
							database.setTransactionSuccessful();
							database.endTransaction();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					// An empty or unreadable file drops the whole TEMP_ table, discarding the
					// copied live rows and any earlier files' changes.
					database.execSQL("DROP TABLE IF EXISTS TEMP_" + tableName);
				}
			} else {
				Log.d("Background Sync", "Is Killed");
				successFlag = false;
				break;
			}

		}
		return successFlag;

	}


	/**
	 * Loads each entity that has a unique key, preferring init files over delta files. The
	 * per-table results are ignored, so the method returns false only when the kill flag stops the
	 * loop.
	 */
	public boolean insertEntityJsonBasedonActions (SQLiteDatabase database, Hashtable<String, String> entityAndUniqueKey) {
		Enumeration enumuration = entityAndUniqueKey.keys();
		boolean successFlag = true;

		while(enumuration.hasMoreElements()) {
			if (getNeedKilled()) {
				successFlag = false;
				Log.d("Background Sync", "Is Killed");
				break;
			}
			currentTime();
			String key = (String)enumuration.nextElement();
			File entityFile = new File(entityInitFile.getPath() + "/" + key);
			// Qualified with this because the local variable shadows the field of the same name.
			File entityDeltaFile = new File(EZMaxBackgroundSync.this.entityDeltaFile.getPath() + "/" + key);

			if (entityFile.exists()) {
				insertEntityJsonDataToTempLogicTwo(database, key);
			} else if (entityDeltaFile.exists()) {
				insertEntityJsonDataToTempDeltaLogicTwo(database, key);
			}
		}
		return successFlag;
	}

	/**
	 * Loads init pages into TEMP_name with explicit _id values: a record whose unique key already
	 * exists in the live table reuses that row's _id, others get ids counting up from the live
	 * table's MAX(_id). Example: live rows 1 to 10 with key K5 at _id 5; incoming K5 and a new K99
	 * are written with _id 5 and 11. Column values follow the same null and quoting rules as the
	 * selection loader.
	 */
	public boolean insertEntityJsonDataToTempLogicTwo(SQLiteDatabase database, String tableName) {
		boolean successFlag = true;
		String uniqueKey = entityUniquekeyPair.get(tableName);
		// Existing rows keep their _id so that records matched by unique key are replaced in place
		Cursor idCursor = database.rawQuery("SELECT _id, " + uniqueKey + " FROM " + tableName, null);

		while(idCursor.moveToNext()) {
			if (!getNeedKilled()) {
				int theOriginal_idIndex = idCursor.getInt(idCursor.getColumnIndex("_id"));
				// Keys are prefixed with the table name because the map is shared across entities.
				String uniqueIDString = tableName + "_" + idCursor.getString(idCursor.getColumnIndex(uniqueKey));
				originalEntityIDUniqueID.put(uniqueIDString, theOriginal_idIndex);
				successFlag = true;
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}
		}
		idCursor.close();

		int maxID = -1;
		// Read once, then advanced locally for each new record so new ids never repeat within this
		// load.
		Cursor maxCursor = database.rawQuery("SELECT MAX(_id) FROM " + tableName, null);
		if(maxCursor.moveToFirst()) {
			maxID = maxCursor.getInt(0);
		}
		maxCursor.close();

		String columnListString = "";
		for (int index = 0; index < entityColumnPair.get(tableName).size(); index++) {
			if (!getNeedKilled()) {
				if (index != entityColumnPair.get(tableName).size() - 1) {
					columnListString += entityColumnPair.get(tableName).get(index) + ", ";
				} else {
					columnListString += entityColumnPair.get(tableName).get(index);
				}
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}
		}

		String tableNameAppend = "TEMP_" + tableName; 
		String insertStatement = "INSERT INTO " + tableNameAppend + " (_id, " + columnListString + ") VALUES (";
		int entityLength = 0;
		String[] entityFilesList = new File(entityInitFile.getPath() + "/" + tableName).list();

		if(entityFilesList == null) {
			entityFilesList = new String[0];
		} else {
			entityFilesList = new File(entityInitFile.getPath() + "/" + tableName).list();
		}

		entityLength = entityFilesList.length;

		for(int fileIndex = 0; fileIndex < entityLength; fileIndex++) {
			if (!getNeedKilled()) {
				File entityFile = new File(entityInitFile.getPath() + "/" + tableName + "/jsonArray" + fileIndex + ".txt");
				StringBuilder contents = new StringBuilder();
				JSONArray myJSONArray = null;

				try {
					String readString;
					InputStream inputStream = new FileInputStream(entityFile);
					BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));

					while (( readString = buffreader.readLine()) != null ) {
						contents.append(readString);
					}

					inputStream.close();
					buffreader.close();
					myJSONArray = new JSONArray(contents.toString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {	
					ArrayList<String> multipleInsertStatements = new ArrayList<String>();

					for (int index = 0; index < myJSONArray.length(); index++) {
						if (!getNeedKilled()) {
							JSONObject tempObject = myJSONArray.getJSONObject(index);
							String setString = "";
							// A record without the unique key throws here, and the rest of the
							// file is skipped by the catch below.
							String uniqueIDString = tableName + "_" + tempObject.getString(uniqueKey);
							int uniqueID = -1;
							if (originalEntityIDUniqueID.containsKey(uniqueIDString)) {
								uniqueID = originalEntityIDUniqueID.get(uniqueIDString);
							} else {
								maxID += 1;
								uniqueID = maxID;
							}

							// The id is written as a quoted literal, e.g. '11', into TEMP_'s
							// untyped _id column.
							setString = "'" + uniqueID + "', ";
							for (int columnIndex = 0; columnIndex < entityColumnPair.get(tableName).size(); columnIndex++) {
								if (!getNeedKilled()) {
									String columnName = entityColumnPair.get(tableName).get(columnIndex);
									if (!tempObject.has(columnName)) {
										if (columnIndex != entityColumnPair.get(tableName).size() - 1) {
											setString += "null,";
										} else {
											setString += "null";
										} 
									} else {
										if (columnIndex != entityColumnPair.get(tableName).size() - 1) {
											if (tempObject.isNull(columnName)) {
												setString += "null, ";
											} else {
												setString += "'" + tempObject.getString(columnName).replace("'", "''") + "', ";
											}	
										} else {
											if (tempObject.isNull(columnName)) {
												setString += "null";
											} else {
												setString += "'" + tempObject.getString(columnName).replace("'", "''") + "'";
											}
										} 
									}
								} else {
									Log.d("Background Sync","Is Killed");
									successFlag = false;
									break;
								}
							}

							multipleInsertStatements.add(insertStatement + setString + ")");

							if (500 == multipleInsertStatements.size()) {
								database.beginTransaction();
								for (int i = 0; i < 500; i++) {
									if (!getNeedKilled()) {
										database.execSQL(multipleInsertStatements.get(i));
									} else {
										Log.d("Background Sync","Is Killed");
										successFlag = false;
										break;
									}
								}
								database.setTransactionSuccessful();
								database.endTransaction();
								multipleInsertStatements.clear();
							}
						} else {
							Log.d("Background Sync","Is Killed");
							successFlag = false;
							break;
						}
					}

					if (multipleInsertStatements.size() > 0) {
						database.beginTransaction();
						for (int i = 0; i < multipleInsertStatements.size(); i++) {
							if (!getNeedKilled()) {
								database.execSQL(multipleInsertStatements.get(i));
							} else {
								Log.d("Background Sync","Is Killed");
								successFlag = false;
								break;
							}
						}
						database.setTransactionSuccessful();
						database.endTransaction();
					} 
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}
		}
		return successFlag;
	}

	/**
	 * Delta counterpart: replace records go into TEMP_name with the matched or a new _id, and
	 * delete records only contribute their _id to a list saved in entityDeleteArrayStringPair.
	 * Unlike the selection delta loader, live rows are not copied in here;
	 * insertIsdirtyBounceIntoTempDelta adds them later during the swap.
	 */
	public boolean insertEntityJsonDataToTempDeltaLogicTwo(SQLiteDatabase database, String tableName) {
		boolean successFlag = true;
		String uniqueKey = entityUniquekeyPair.get(tableName);
		Cursor idCursor = database.rawQuery("SELECT _id, " + uniqueKey + " FROM " + tableName, null);
		while(idCursor.moveToNext()) {
			if (!getNeedKilled()) {
				int theOriginal_idIndex = idCursor.getInt(idCursor.getColumnIndex("_id"));
				String uniqueIDString = tableName + "_" + idCursor.getString(idCursor.getColumnIndex(uniqueKey));
				originalEntityIDUniqueID.put(uniqueIDString, theOriginal_idIndex);
				successFlag = true;
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}
		}

		int maxID = -1;
		Cursor maxCursor = database.rawQuery("SELECT MAX(_id) FROM " + tableName, null);
		if(maxCursor.moveToFirst()) {
			maxID = maxCursor.getInt(0);
		}

		String columnListString = "";
		for (int index = 0; index < entityColumnPair.get(tableName).size(); index++) {
			if (!getNeedKilled()) {
				if (index != entityColumnPair.get(tableName).size() - 1) {
					columnListString += entityColumnPair.get(tableName).get(index) + ", ";
				} else {
					columnListString += entityColumnPair.get(tableName).get(index);
				}
			} else {
				Log.d("Background Sync", "Is Killed");
				successFlag = false;
				break;
			}
		}

		String tableNameAppend = "TEMP_" + tableName; 
		String insertStatement = "INSERT INTO " + tableNameAppend + " (_id, " + columnListString + ") VALUES (";

		int entityLength = 0;
		String[] entityFilesList = new File(entityDeltaFile.getPath() + "/" + tableName).list();
		if(entityFilesList == null) {
			entityFilesList = new String[0];
		} else {
			entityFilesList = new File(entityDeltaFile.getPath() + "/" + tableName).list();
		}

		entityLength = entityFilesList.length;

		// Only tables with at least one delta file are swapped later by deltaEntityDatabaseUpdate.
		if (entityLength > 0) {
			hasDeltaEntityNameArray.add(tableName);
		}

		// Row ids of deleted records, removed later in deleteInArrayFromTempDelta
		StringBuilder deleteIDArrayString = new StringBuilder();

		for(int fileIndex = 0; fileIndex < entityLength; fileIndex++) {   
			if (!getNeedKilled()) {

				File entityFile = new File(entityDeltaFile.getPath() + "/" + tableName + "/jsonArrayDelta" + fileIndex + ".txt");
				StringBuilder fileContents = new StringBuilder();
				JSONArray myJSONArray = null;

				try {
					String readString;
					InputStream inputStream = new FileInputStream(entityFile);
					BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));

					while (( readString = buffreader.readLine()) != null ) {
						fileContents.append(readString);
					}

					inputStream.close();
					buffreader.close();
					myJSONArray = new JSONArray(fileContents.toString());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (myJSONArray != null && myJSONArray.length() > 0) {
					try {	
						ArrayList<String> multipleInsertStatements = new ArrayList<String>();

						for (int index = 0; index < myJSONArray.length(); index++) {
							if (!getNeedKilled()) {
								final JSONObject myJSONObject = myJSONArray.getJSONObject(index);
								String txDataBaseAction = TX_DELTA_RECORD_REPLACE_KEY;
								String compareKey = myJSONObject.optString(TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME);

								if(compareKey == null || compareKey.length() == 0) {
									compareKey = myJSONObject.optString(TX_DELTA_DBACTION_KEY_JSON_ELEMENT_NAME.toLowerCase());
								}
								if (compareKey != null && compareKey.length() != 0) {
									txDataBaseAction = compareKey;
								}					

								final String txDataBaseActionKey = txDataBaseAction;

								if (txDataBaseActionKey.equalsIgnoreCase(TX_DELTA_RECORD_REPLACE_KEY)) {
									String setString = "";
									String uniqueIDString = tableName + "_" + myJSONObject.getString(uniqueKey);
									int uniqueID = -1;

									if (originalEntityIDUniqueID.containsKey(uniqueIDString)) {
										uniqueID = originalEntityIDUniqueID.get(uniqueIDString);
									} else {
										uniqueID = maxID + 1;
										maxID = uniqueID;
									}

									setString = "'" + uniqueID + "', ";

									for (int columnIndex = 0; columnIndex < entityColumnPair.get(tableName).size(); columnIndex++) {		
										if (!getNeedKilled()) {
											String columnName = entityColumnPair.get(tableName).get(columnIndex);
											if (!myJSONObject.has(columnName)) {
												if (columnIndex != entityColumnPair.get(tableName).size() - 1) {
													setString += "null,";
												} else {
													setString += "null";
												} 
											} else {
												if (columnIndex != entityColumnPair.get(tableName).size() - 1) {
													if (myJSONObject.isNull(columnName)) {
														setString += "null, ";
													} else {
														setString += "'" + myJSONObject.getString(columnName).replace("'", "''") + "', ";
													}	
												} else {
													if (myJSONObject.isNull(columnName)) {
														setString += "null";
													} else {
														setString += "'" + myJSONObject.getString(columnName).replace("'", "''") + "'";
													}
												} 
											}
										} else {
											Log.d("Background Sync", "Is Killed");
											successFlag = false;
											break;
										}
									}

									multipleInsertStatements.add(insertStatement + setString + ")");

									if (500 == multipleInsertStatements.size()) {
										database.beginTransaction();
										for (int i = 0; i < multipleInsertStatements.size(); i++) {
											if (!getNeedKilled()) {
												String insertQuery = multipleInsertStatements.get(i);
												database.execSQL(insertQuery);
											} else {
												Log.d("Background Sync","Is Killed");
												successFlag = false;
												break;
											}
										}
										database.setTransactionSuccessful();
										database.endTransaction();
										multipleInsertStatements.clear();
									}
								} else if(txDataBaseActionKey.equalsIgnoreCase(TX_DELTA_RECORD_DELETE_KEY)) {
									if (!deleteIDArrayString.toString().equals("")) {
										deleteIDArrayString.append(",");
									}

									String uniqueIDString = tableName + "_" + myJSONObject.getString(uniqueKey);
									int uniqueID = -1;

									// A delete for an unknown key still takes a fresh id past the
									// maximum; that id matches no row but advances maxID. Example
									// with max 10: deletes for K5 and an unknown key give 5,11,
									// and a following new replace record gets 12.
									if (originalEntityIDUniqueID.containsKey(uniqueIDString)) {
										uniqueID = originalEntityIDUniqueID.get(uniqueIDString);
									} else {
										uniqueID = maxID + 1;
										maxID = uniqueID;
									}

									deleteIDArrayString.append(uniqueID);
								}
							} else {
								Log.d("Background Sync", "Is Killed");
								successFlag = false;
								break;
							}
						}

						if (multipleInsertStatements.size() > 0) {
							database.beginTransaction();
							for (int i = 0; i < multipleInsertStatements.size(); i++) {
								if (!getNeedKilled()) {
									database.execSQL(multipleInsertStatements.get(i));
								} else {
									Log.d("Background Sync","Is Killed");
									successFlag = false;
									break;
								}
							}
							database.setTransactionSuccessful();
							database.endTransaction();
						} 
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				Log.d("Background Sync", "Is Killed");
				successFlag = false;
				break;
			}
		}

		// Saved even when empty, so every table listed in hasDeltaEntityNameArray has an entry for
		// deleteInArrayFromTempDelta.
		entityDeleteArrayStringPair.put(tableName, deleteIDArrayString.toString());

		return successFlag;
	}

	/**
	 * For each selection whose INIT folder exists, replaces the live table with TEMP_name and
	 * rebuilds its indexes. Dropping the old table also drops its indexes, which is why the plain
	 * CREATE INDEX afterwards does not collide with existing names.
	 */
	public boolean initSelectionDatabaseUpdate (SQLiteDatabase database, Hashtable<String, ArrayList<String>> selectionAndColumnPair) {
		Enumeration enumuration = selectionAndColumnPair.keys();
		boolean successFlag = true;
		long selectionUpdateBlockTime = currentTime();

		while(enumuration.hasMoreElements()) {
			if (!getNeedKilled()) {
				String key = (String)enumuration.nextElement();
				File initEntityChecking = new File(selectionInitFile.getPath() + "/" + key);

				if (initEntityChecking.exists()) {
					database.execSQL("DROP TABLE IF EXISTS " + key);
					// The rename makes the freshly loaded table the live one; its old rows are
					// gone, so an init load replaces the selection contents entirely.
					database.execSQL("ALTER TABLE TEMP_" + key + " RENAME TO " + key);
					createSelectionIndex(database, key);
				}
			} else {
				successFlag = false;
				Log.d("Background Sync","Is Killed");
				break;
			}
		}

		Log.d("Toast Update Block", "Init Selection updating(block DB_ACTION) is: " + totalTime(selectionUpdateBlockTime));

		return successFlag;
	}

	/**
	 * Creates one index per INDEX element that has both a name and body text, e.g. <INDEX
	 * name="IX1">A, B</INDEX> on table X gives CREATE INDEX IX1 ON X (A, B);.
	 */
	public void createSelectionIndex(SQLiteDatabase database, String entityName) {
		Element entityElement = selectionNameElementPair.get(entityName);
		NodeList indexList = entityElement.getElementsByTagName("INDEX");

		for (int index =0; index < indexList.getLength(); index++) {
			Node indexNode = indexList.item(index);
			String indexNameString = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
			String indexNodeString = indexNode.getFirstChild().getNodeValue();

			if (indexNameString != null && indexNameString.length() > 0 && indexNodeString != null && indexNodeString.length() > 0) {
				database.execSQL("CREATE INDEX " + indexNameString
						+ " ON "
						+ entityName
						+ " (" +indexNodeString + ");");
			}
		}

	}

	/**
	 * For each entity with an INIT folder: drop locally dirty rows from TEMP_, add back the live
	 * table's dirty rows and the rows the download lacked, copy the result into TEMP2_ and rename
	 * it to the live name, then rebuild indexes. The order matters: dirty rows must leave TEMP_
	 * before the live copies are added, or both versions would share one _id. The logged times are
	 * cumulative from the start of the whole block.
	 */
	public boolean initEntityDatabaseUpdate (SQLiteDatabase database, Hashtable<String, ArrayList<String>> entityAndColumnPair) {
		Enumeration enumuration = entityAndColumnPair.keys();
		boolean successFlag = true;
		long entityUpdateBlockTime = currentTime();

		while(enumuration.hasMoreElements()) {
			if (!getNeedKilled()) {
				String key = (String)enumuration.nextElement();
				File initEntityChecking = new File(entityInitFile.getPath() + "/" + key);

				if (initEntityChecking.exists()) {
					deleteIsdirtyFromTemp(database, key);
					Log.d("Toast Update deleteIsdirty", "Init " + key + " deleteIsdirty(block DB_ACTION) is: " + totalTime(entityUpdateBlockTime));
					insertIsdirtyBounceIntoTable(database, key);
					Log.d("Toast Update insertIsdirtyBounce", "Init " + key + " insertIsdirtyBounce(block DB_ACTION) is: " + totalTime(entityUpdateBlockTime));
					copyDropAndAlterEach(database, key);
					Log.d("Toast Update copyDropAlter", "Init " + key + " copyDropAlter(block DB_ACTION) is: " + totalTime(entityUpdateBlockTime));
					createEntityIndex(database, key);
					Log.d("Toast Update Index", "Init " + key + " createEntityIndex(block DB_ACTION) is: " + totalTime(entityUpdateBlockTime));
				} 
			} else {
				successFlag = false;
				Log.d("Background Sync","Is Killed");
				break;
			}
		}
		Log.d("Toast Update Block", "Init updating(block DB_ACTION) is: " + totalTime(entityUpdateBlockTime));

		return successFlag;
	}

	// Locally modified rows (ISDIRTY = 1) win over the downloaded copies
	public void deleteIsdirtyFromTemp (SQLiteDatabase database, String entityName) { 
		// Matches on _id, which the loaders took from the live row with the same unique key, so a
		// dirty live row and its downloaded copy share an id.
		database.execSQL("DELETE FROM TEMP_" + entityName + " WHERE _id IN (SELECT _id FROM " + entityName + " WHERE ISDIRTY = 1) ");
	}

	public void insertIsdirtyBounceIntoTable (SQLiteDatabase database, String entityName) { 
		// Live rows absent from the download are kept, so an entity init load adds and updates
		// rows but never removes them.
		database.execSQL("INSERT INTO TEMP_" + entityName + " SELECT * FROM " + entityName + " WHERE ISDIRTY = 1 OR _id NOT IN (SELECT _id FROM TEMP_" + entityName + ")");
	}

	public void copyDropAndAlterEach (SQLiteDatabase database, String entityName) { 
		// Copying through TEMP2_ gives the final table the integer primary key that TEMP_ lacks;
		// the drops and the rename then put it in the live table's place.
		database.execSQL("INSERT INTO TEMP2_" + entityName + " SELECT * FROM TEMP_" + entityName);
		database.execSQL("DROP TABLE IF EXISTS TEMP_" + entityName);
		database.execSQL("DROP TABLE IF EXISTS " + entityName);
		database.execSQL("ALTER TABLE TEMP2_" + entityName + " RENAME TO " + entityName);
	}

	/**
	 * Same index rule as createSelectionIndex, reading the entity's saved config element.
	 */
	public void createEntityIndex(SQLiteDatabase database, String entityName) {
		Element entityElement = entityNameElementPair.get(entityName);
		NodeList indexList = entityElement.getElementsByTagName("INDEX");

		for (int index =0; index < indexList.getLength(); index++) {
			Node indexNode = indexList.item(index);
			String indexNameString = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
			String indexNodeString = indexNode.getFirstChild().getNodeValue();

			if (indexNameString != null && indexNameString.length() > 0 && indexNodeString != null && indexNodeString.length() > 0) {
				database.execSQL("CREATE INDEX " + indexNameString
						+ " ON "
						+ entityName
						+ " (" +indexNodeString + ");");
			}
		}
	}

	/**
	 * Swaps TEMP_ in for each selection that had delta files; TEMP_ already holds the live rows
	 * plus the applied deltas. successFlag is reset on each table, so only a kill makes it false.
	 */
	public boolean deltaSelectionDatabaseUpdate(SQLiteDatabase database, ArrayList<String> selectionArray) {
		boolean successFlag = true;
		int entityIndex = 0;
		long selectionDeltaUpdateBlockTime = currentTime();

		for (; entityIndex < selectionArray.size(); entityIndex++) {
			if (!getNeedKilled()) {
				successFlag = true;
				String key = selectionArray.get(entityIndex);
				// Dropping first is required because RENAME TO fails when a table with the target
				// name exists.
				database.execSQL("DROP TABLE IF EXISTS " + key);
				database.execSQL("ALTER TABLE TEMP_" + key + " RENAME TO " + key);
				createSelectionIndexDelta(database, key);
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}
		}

		Log.d("Toast Update Block", "Init Selection updating(block DB_ACTION) is: " + totalTime(selectionDeltaUpdateBlockTime));

		return successFlag;
	}

	/**
	 * Same index rule as createSelectionIndex, used after delta swaps.
	 */
	public void createSelectionIndexDelta(SQLiteDatabase database, String entityName) {
		Element entityElement = selectionNameElementPair.get(entityName);
		NodeList indexList = entityElement.getElementsByTagName("INDEX");

		for (int index =0; index < indexList.getLength(); index++) {
			Node indexNode = indexList.item(index);
			String indexNameString = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
			String indexNodeString = indexNode.getFirstChild().getNodeValue();

			if (indexNameString != null && indexNameString.length() > 0 && indexNodeString != null && indexNodeString.length() > 0) {
				database.execSQL("CREATE INDEX " + indexNameString
						+ " ON "
						+ entityName
						+ " (" +indexNodeString + ");");
			}
		}

	}

	/**
	 * For each entity with delta files: remove dirty rows from TEMP_, add every live row not in
	 * TEMP_, delete the server-deleted ids that are not dirty, swap through TEMP2_, rebuild
	 * indexes. Example: live ids 1 to 10 with row 3 dirty, deltas replace 3 and 5 and delete 7;
	 * TEMP_ holds 3 and 5, loses 3, gains 1 to 4 and 6 to 10 from live, loses 7, and ends as 1 to
	 * 6 and 8 to 10 with 5 updated and 3 as edited locally.
	 */
	public boolean deltaEntityDatabaseUpdate(SQLiteDatabase database, ArrayList<String> entityArray) {
		boolean successFlag = true;
		int index = 0;
		long entityDeltaUpdateBlockTime = currentTime();

		for (; index < entityArray.size(); index++) {
			if (!getNeedKilled()) {
				successFlag = true;
				String key = entityArray.get(index);
				deleteIsdirtyFromTempDelta(database, key);
				Log.d("Toast Update deleteIsdirty", "Delta " + key + " deleteIsdirty(block DB_ACTION) is: " + totalTime(entityDeltaUpdateBlockTime));
				insertIsdirtyBounceIntoTempDelta(database, key);
				Log.d("Toast Update insertIsdirtyBounce", "Delta " + key + " insertIsdirtyBounce(block DB_ACTION) is: " + totalTime(entityDeltaUpdateBlockTime));
				deleteInArrayFromTempDelta(database, key);
				Log.d("Toast Update deleteInArray", "Delta " + key + " deleteInArray(block DB_ACTION) is: " + totalTime(entityDeltaUpdateBlockTime));
				copyDropAndAlterEachDelta(database, key);
				Log.d("Toast Update copyDropAlter", "Delta " + key + " copyDropAlter(block DB_ACTION) is: " + totalTime(entityDeltaUpdateBlockTime));
				createEntityIndexDelta(database, key);
				Log.d("Toast Update createEntityIndex", "Delta" + key + " createEntityIndex(block DB_ACTION) is: " + totalTime(entityDeltaUpdateBlockTime));
			} else {
				Log.d("Background Sync","Is Killed");
				successFlag = false;
				break;
			}

		}

		Log.d("Toast Update Block", "Init updating(block DB_ACTION) is: " + totalTime(entityDeltaUpdateBlockTime));

		return successFlag;
	}

	public void deleteIsdirtyFromTempDelta (SQLiteDatabase database, String entityName) { 
		database.execSQL("DELETE FROM TEMP_" + entityName + " WHERE _id IN (SELECT _id FROM " + entityName + " WHERE ISDIRTY = 1) ");
	}

	public void insertIsdirtyBounceIntoTempDelta (SQLiteDatabase database, String entityName) { 
		// No ISDIRTY clause is needed here: dirty rows were just removed from TEMP_, so they count
		// as missing and are copied from live.
		database.execSQL("INSERT INTO TEMP_" + entityName + " SELECT * FROM " + entityName + " WHERE _id NOT IN (SELECT _id FROM TEMP_" + entityName + ")");
	}

	public void deleteInArrayFromTempDelta (SQLiteDatabase database, String entityName) {
		// ISDIRTY = 0 keeps a locally edited row even when the server deleted it.
		database.execSQL("DELETE FROM TEMP_" + entityName + " WHERE _id IN ( " + entityDeleteArrayStringPair.get(entityName).toString() + ") and ISDIRTY = 0");
	}

	/**
	 * Same copy, drop and rename as copyDropAndAlterEach.
	 */
	public void copyDropAndAlterEachDelta (SQLiteDatabase database, String entityName) { 
		database.execSQL("INSERT INTO TEMP2_" + entityName + " SELECT * FROM TEMP_" + entityName);
		database.execSQL("DROP TABLE IF EXISTS TEMP_" + entityName);
		database.execSQL("DROP TABLE IF EXISTS " + entityName);
		database.execSQL("ALTER TABLE TEMP2_" + entityName + " RENAME TO " + entityName);
	}

	/**
	 * Same index rule as createEntityIndex.
	 */
	public void createEntityIndexDelta (SQLiteDatabase database, String entityName) {
		Element entityElement = entityNameElementPair.get(entityName);
		NodeList indexList = entityElement.getElementsByTagName("INDEX");

		for (int index =0; index < indexList.getLength(); index++) {
			Node indexNode = indexList.item(index);
			String indexNameString = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
			String indexNodeString = indexNode.getFirstChild().getNodeValue();

			if (indexNameString != null && indexNameString.length() > 0 && indexNodeString != null && indexNodeString.length() > 0) {
				database.execSQL("CREATE INDEX " + indexNameString
						+ " ON "
						+ entityName
						+ " (" +indexNodeString + ");");
			}
		}
	}

	/**
	 * Calls base/callName?token=T and returns the response field named by the retelement
	 * attribute, where callName is the text of the first server-time element under the first
	 * tx-settings element. An empty call name falls back to a string resource and an empty
	 * retelement to TXTIMESTAMP. Returns null without side effects when those elements are
	 * missing; any exception, such as a failed request or a missing field, raises the kill flag
	 * and returns null.
	 */
	public String getTxServerTimeStamp (Document document, String token) {
		String timeStamp = null;

		try {
			NodeList serverTimeList = document.getElementsByTagName(getString(R.string.offline_config_tx_settings_tag_name));
			if (serverTimeList != null && serverTimeList.getLength() > 0) {
				Element serverElement = (Element) serverTimeList.item(0);
				NodeList childList = serverElement.getElementsByTagName(getString(R.string.offline_config_tx_server_time_tag_name));

				if (childList != null && childList.getLength() > 0) {
					Node childNode = childList.item(0);
					// Name of the response field that holds the timestamp.
					String replementAttributeValue = EZMaxXMLUtil.getAttributeValue(childNode, "retelement");
					String callName = childNode.getFirstChild().getNodeValue();
					String getJSONServiceUrl = mEZMaxMobileSvrURL + "/";

					if (callName == null || callName.length() == 0) {
						callName = getString(R.string.offline_config_tx_timestamp_call_name);
					} 

					if (replementAttributeValue == null || replementAttributeValue.length() == 0) {
						replementAttributeValue = "TXTIMESTAMP";
					}

					getJSONServiceUrl += callName + "?";
					String tokenUrlString = "token=" + URLEncoder.encode(token, "UTF-8");
					getJSONServiceUrl += tokenUrlString;
					JSONObject inputJSON = EZMaxHttpUtil.getJSONService(getJSONServiceUrl);
					// getString throws when the field is absent, which lands in the catch and
					// raises the kill flag.
					String serverTimeStamp = inputJSON.getString(replementAttributeValue);

					timeStamp = serverTimeStamp;
				}
			}
		} catch (Exception e) {
			setNeedKilled(true);
			e.printStackTrace();
		}

		return timeStamp;
	}

	/**
	 * Reads the sync time attribute from the root of offlineconfig.xml in the cache directory;
	 * null when that file is missing or empty.
	 */
	private String getLastSyncLocalTimeStamp() {
		String timeStamp = null;
		String localOfflineConfig = EZMaxMediaUtil.readStringFromFileStorage(mCacheDir.toString(), "offlineconfig.xml");

		if (localOfflineConfig != null && localOfflineConfig.length() > 0) {
			Document document = EZMaxXMLUtil.getXMLDocfromString(localOfflineConfig);
			Element documentElement = document.getDocumentElement();
			timeStamp = EZMaxXMLUtil.getAttributeValue(documentElement, getString(R.string.offline_config_synctime_attr_name));
		}

		return timeStamp;
	} 

	/**
	 * Wall-clock milliseconds, used only for the timing logs.
	 */
	public long currentTime() {
		return System.currentTimeMillis();
	}

	public long totalTime(long startTime) {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * The broadcast carries no extras; receivers learn the outcome from static flags such as
	 * getIsSuccessed.
	 */
	public void publishResults() {
		Intent intent = new Intent(NOTIFICATION);
		sendBroadcast(intent);
	}

	/**
	 * Blocks the caller until notifyBackgroundSync runs on the same instance; an interrupt ends
	 * the wait early with a log entry.
	 */
	public void waitBackgroundSync() {
		synchronized (lock){
			try {
				lock.wait();
			} catch (InterruptedException e) {
				Log.e("Message","Interrupted Exception while getting lock" + e.getMessage());
			}
		}
	}

	/**
	 * Wakes every thread waiting in waitBackgroundSync on this instance.
	 */
	public void notifyBackgroundSync() {
		synchronized (lock) {
			lock.notifyAll();
			Log.d("Background Sync", "Object Unlocked");
		}
	}

	/**
	 * True when the global airplane-mode setting is non-zero; 0 is used when the setting is
	 * absent.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Connected only when an active network exists and reports itself connected; called before
	 * many pages and rows, and it logs every result.
	 */
	public static boolean isConnectToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
				activeNetwork.isConnected();
		Log.d("Background Sync","The internet connection result is: " + isConnected);
		return isConnected;
	}

	public static boolean getBackgroundIsRunning() {
		return isRunningFlag;
	}

	public static void setBackgroundIsRunning(boolean value) {
		isRunningFlag = value;
	}

	/**
	 * Polled by the loops of this class; a true value makes them stop and return false.
	 */
	public static boolean getNeedKilled() {
		return isKilledFlag;
	}

	public static void setNeedKilled(boolean value) {
		isKilledFlag = value;
	}

	public static boolean getIsUpdating() {
		return isUpdatingFlag;
	}

	public static void setIsUpdating(boolean value) {
		isUpdatingFlag = value;
	}

	public static boolean getIsSuccessed() {
		return isSuccessedFlag;
	}

	public static void setIsSuccessed(boolean value) {
		isSuccessedFlag = value;
	}

	public static boolean getIsFullSyncing() {
		return isFullSyncingFlag;
	}

	public static void setIsFullSyncing(boolean value) {
		isFullSyncingFlag = value;
	}

	public void onDestory() {
		Log.d("Background Sync", "Stop Service is called");
		super.onDestroy();
	}
}
