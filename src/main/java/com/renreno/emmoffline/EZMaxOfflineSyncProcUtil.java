/*
 * Synchronises an on-device SQLite database with the mobile server, steered by the offline
 * configuration XML held in mXmlOfflineConfig. Pending TBL_TRANS rows are read from a _BAK copy of
 * the live file and posted in batches of entity groups. Key mappings returned as TX_MAP collect in
 * the static jsonMapResultArr, and executeModification and updateTempForSuccessTrans use them to
 * rewrite records, EMMDOCINFO rows and queued payloads. Downloaded databases are unzipped into a
 * _DOWNLOADED file, merged with the _BAK copy, then swapped into place by flipInitialDB or
 * flipDeltaDB. Resources, cached files and attachments go under the application cache directory.
 * Several flags are static and so shared by every instance, including the isNeedKilled cancel flag
 * that long steps check.
 */
package com.renreno.emmoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.w3c.dom.Attr;
import org.json.JSONException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.util.Enumeration;
import android.os.Handler;
import android.os.Looper;
import com.renreno.ezmaxandroid.EZMaxWebActivity;

/**
 * This class will be responsible for the operations
 * that involve syncing SQLite DB and Offline resources (HTML Pages)
 */
public class EZMaxOfflineSyncProcUtil {
	/**
	 * Path of the backup copy of the live database. It is derived from EZMaxDBHelper.DB_PATH only
	 * in the four-argument constructor and stays null with the context-only constructor, so
	 * members that open or copy it need the full constructor.
	 */
	private String DB_PATH_BAK = null;
	/**
	 * Parking path for a freshly unzipped server database. downloadSQLiteDB renames the extracted
	 * file here, adjustDownloadedEMMSQLiteDB opens it, and flipInitialDB or flipDeltaDB moves or
	 * discards it.
	 */
	private String DB_PATH_DOWNLOADED = null;
	/** reference to the application context */
	private Context mAppContext = null;
	/** offline configuration */
	private Document mXmlOfflineConfig = null;
	/** parameter */
	private String mLoginUserToken = null;
	private String mEZMaxMobileSvrURL = null;
	/**
	 * Set by downloadSQLiteDB from TBL_TXTIME in the downloaded file. It is replaced by the
	 * locally cached sync time when that time parses to a later instant.
	 */
	private String mDBTxServerTimeStamp = null;
	/**
	 * Date pattern read from TBL_TXTIME together with the timestamp. getDBTxServerTimeStamp falls
	 * back to MM/dd/yyyy HH:mm:ss when this is empty, and uses the pattern to parse both the
	 * server time and the local time.
	 */
	private String mDBTxServerTSFormat = null;
	/**
	 * Starts at 6. The constructor replaces it only when the downloads element carries a trylimit
	 * attribute that parses as an integer. This class stores and exposes the value but does not
	 * loop on it.
	 */
	private int mDBDownloadTryLimt = 6;
	// default is 0
	private long mPollInterval = 0;
	/**
	 * Starts at 30. getFileExpDays overrides it from the attachment expiry element when that
	 * element is present.
	 */
	private int mFileExpDays = 30;
	/**
	 * Built by processTxMap from jsonMapResultArr. It maps each entity name to the column names
	 * that have old/new mappings, keeping only the first map entry seen for each entity.
	 */
	private Hashtable<String, ArrayList<String>> mProcessedTxMap = null;
	/** TX IDs for background data sync that can be deleted upon successful transaction */
	private ArrayList<String> mTXPollIds = null;
	/**
	 * Public and static, so every instance and outside code share one array.
	 * commitUserTransactionsToDB resets it to an empty array and appends each TX_MAP entry, each
	 * expected to hold entityname and a columns array of {column, old, new} objects. It stays null
	 * until the first commit in the process.
	 */
	public static JSONArray jsonMapResultArr = null;
	/** String variable to hold response error count */
	private static String responseErrorCount = "0";
	/** String variable to hold response error */
	private static JSONArray responseErrors = new JSONArray();

	private static final String TX_FILE_UPLOAD_NOTIFICATION_JSON_ELEMENT_NAME = "fileuploadinfo";

	/*------------------------------------- SQLite db upload related variables ------------------------------- */
	private static boolean isResourceUpdated = false;
	/**
	 * Static, so shared by all instances. It is set true after executeModification or
	 * updateTempForSuccessTrans has applied the key mappings.
	 */
	private static boolean isTempUpdated = false;
	// flag to track if UI needs to be frozen
	private static boolean isNeedFreezeUI = false;
	// flag for tracking if the process needs to be killed
	private static boolean isNeedKilled = false;
	/*------------------------------------- SQLite db upload related variables ------------------------------- */

	public EZMaxOfflineSyncProcUtil(Context appContext){
		// Leaves the configuration, token, server URL and the backup and downloaded paths unset.
		// Members that read those fields need the four-argument constructor.
		mAppContext = appContext;
	}

	/**
	 * Reads the server address from the default shared preferences and the download settings from
	 * the configuration, then fixes the backup and download paths. A non-empty dbFilePath also
	 * overwrites the static EZMaxDBHelper.DB_PATH, which moves the live database path for all code
	 * that reads that static field.
	 */
	public EZMaxOfflineSyncProcUtil(Context appContext, Document offlineConfig, String dbFilePath, String loginUserToken){
		mAppContext = appContext;
		mXmlOfflineConfig = offlineConfig;
		mLoginUserToken  = loginUserToken;

		SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		boolean useSecurePort = globalSharedPrefernces.getBoolean("useSecurePort", false);
		String hostURL = globalSharedPrefernces.getString("hostUrl", "");

		if(!useSecurePort) {
			mEZMaxMobileSvrURL = "http://" + hostURL;
		} else {
			mEZMaxMobileSvrURL = "https://" + hostURL;
		}

		// The trylimit and pollinterval helpers start from the field's current value, so 6 and 0
		// survive when the configuration has no usable value. getFileExpDays reads
		// mXmlOfflineConfig rather than its argument, so the assignment of that field above must
		// come first.
		mDBDownloadTryLimt = getNumDownloadTryLimit(offlineConfig);
		mPollInterval = getPollInterval(offlineConfig);
		mFileExpDays = getFileExpDays(offlineConfig);

		// Default paths come from the current static path before any override. For example, a
		// DB_PATH of "/data/x.db" gives "/data/x.db_BAK" and "/data/x.db_DOWNLOADED".
		DB_PATH_BAK = EZMaxDBHelper.DB_PATH + "_BAK";
		DB_PATH_DOWNLOADED = EZMaxDBHelper.DB_PATH + "_DOWNLOADED";
		// use of user based db name
		if(dbFilePath != null && dbFilePath.length() > 0){
			// Writing the static path here means later EZMaxDBHelper calls and later instances
			// also work on this per-user file, not only this object.
			EZMaxDBHelper.DB_PATH = dbFilePath;
			DB_PATH_BAK = dbFilePath + "_BAK";
			DB_PATH_DOWNLOADED = dbFilePath + "_DOWNLOADED";
		}
	}

	// support for progress bar in UI thread.
	public void setProgressListener(IEZMaxSyncProgressListener progressListener){
		// The listener is optional. Progress calls in this class test it for null before using it,
		// so leaving it unset only silences the messages.
		this.progressListener = progressListener;

	}

	/** progress listener for data sync or attachment download */
	private IEZMaxSyncProgressListener progressListener = null;

	/**
	 * This method retrieves the server time stamp for the transaction DB using the call configured
	 * in the offline config xml file
	 * @return the server time stamp, or null if no call is configured
	 */
	public String getTxServerTimeStamp(){
		// Returns null when the settings element or its server-time child is absent. Any other
		// failure is rethrown as a RuntimeException with a localised message, including a network
		// error, a null reply or a reply without the expected key.
		String tmpTxServerTS = null;

		try{
			String txServerSettingsTag = mAppContext.getString(R.string.offline_config_tx_settings_tag_name);
			NodeList uiTxProfiles = mXmlOfflineConfig.getElementsByTagName(txServerSettingsTag);
			if(uiTxProfiles != null && uiTxProfiles.getLength() > 0){
				// Only the first settings element and its first server-time child are used.
				// Further matches in the document are ignored.
				Element uiTxProfile = (Element)uiTxProfiles.item(0);

				NodeList txServerTSCallInfo = uiTxProfile.getElementsByTagName(mAppContext.getString(R.string.offline_config_tx_server_time_tag_name));
				if(txServerTSCallInfo != null && txServerTSCallInfo.getLength() > 0){
					Node txServerTSCallNode = txServerTSCallInfo.item(0);
					// An absent or empty retelement attribute makes the code fall back to reading
					// TXTIMESTAMP from the reply, as the check below shows.
					String serverTSReturnElementName = EZMaxXMLUtil.getAttributeValue(txServerTSCallNode, "retelement");
					// getFirstChild() is null for an empty element, so calling getNodeValue on it
					// throws and ends in the catch below as a RuntimeException.
					String serverTSCall = txServerTSCallNode.getFirstChild().getNodeValue();

					// If nothing found, assign the default strings
					if(serverTSCall == null || serverTSCall.length() == 0){
						serverTSCall = mAppContext.getString(R.string.offline_config_tx_timestamp_call_name);
					}
					if(serverTSReturnElementName == null || serverTSReturnElementName.length() == 0){
						serverTSReturnElementName = "TXTIMESTAMP";
					}

					// For example, call name "gettime" and token "a b" give
					// "<server>/gettime?token=a+b", because URLEncoder turns a space into a plus
					// sign.
					String txServerTSCall = mEZMaxMobileSvrURL + "/" + serverTSCall + "?";
					txServerTSCall = txServerTSCall + "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");

					JSONObject json = EZMaxHttpUtil.getJSONService(txServerTSCall);
					// getString throws when the reply lacks the key, and a null reply throws as
					// well. Both cases reach the catch and become a RuntimeException.
					tmpTxServerTS = json.getString(serverTSReturnElementName); //TXTIMESTAMP
				}
			}
		}catch(Exception e){
			throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_transactions_timestamp_exception), e.getMessage()));
		}
		return tmpTxServerTS;
	}

	/**
	 * Downloads the server side resources (HTML Pages,CSS,JS files) needed for the offline UI
	 * into the cache directory.
	 * @return true if the resources were downloaded or no resource download is configured
	 */
	public boolean cacheOfflineResources(){
		// Stays false on the cancel or offline early return and when an exception is caught. It
		// becomes true only when no resource-download element is configured. When a download is
		// attempted, its own result is returned instead.
		boolean cacheAvailable = false;
		try{
			// tracking if the process needs to be killed
			if(getNeedKilled() == true || EZMaxHttpUtil.isInternetAvailable() == false){
				Log.d("Sqlite Sync isKilled", "Killed");
				return false;
			}

			String txServerSettingsTag = mAppContext.getString(R.string.offline_config_tx_settings_tag_name);
			NodeList uiTxProfiles = mXmlOfflineConfig.getElementsByTagName(txServerSettingsTag);
			if(uiTxProfiles != null && uiTxProfiles.getLength() > 0){
				Element uiTxProfile = (Element)uiTxProfiles.item(0);

				NodeList resourceCallInfo = uiTxProfile.getElementsByTagName(mAppContext.getString(R.string.offline_config_resource_download_tag_name));
				if(resourceCallInfo != null && resourceCallInfo.getLength() > 0){
					Node resourceCallNode = resourceCallInfo.item(0);
					// Same first-child rule as the server-time call. An element with no text
					// throws here and is handled by the catch, which restores the previous
					// checksum.
					String resourceCall = resourceCallNode.getFirstChild().getNodeValue();

					if(resourceCall == null || resourceCall.length() == 0){
						throw new RuntimeException(mAppContext.getString(R.string.runtime_exception_configuration_error_no_server_call));
					}

					// avoid double slash in the resource path
					String resourceCallTemplate = null;
					// For example, "/res/get" yields "<server>/res/get?", while "res/get" gets a
					// slash inserted first. The same leading-slash rule is used for the database
					// and attachment URLs further down.
					if(resourceCall.startsWith("/")){
						resourceCallTemplate = mEZMaxMobileSvrURL + resourceCall + "?";
					}else{
						resourceCallTemplate = mEZMaxMobileSvrURL + "/" + resourceCall + "?";
					}

					resourceCallTemplate = resourceCallTemplate + "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");

					String actionPath = null;
					String checkSum = null;
					JSONObject json = EZMaxHttpUtil.getJSONService(resourceCallTemplate);

					// A null reply or a reply without ACTION is turned into an exception. It lands
					// in the catch below, which rolls resCheckSum back and returns false.
					if(json == null || ! json.has("ACTION")){
						throw new RuntimeException(mAppContext.getString(R.string.runtime_exception_cannot_get_offline_resources));
					}
					actionPath = json.optString("ACTION", null);
					checkSum = json.optString("CHECKSUM", null);

					if(actionPath == null || actionPath.length() == 0){
						throw new RuntimeException(mAppContext.getString(R.string.runtime_exception_cannot_get_offline_resources));
					}

					SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
					// the checksum is only compared with an empty value, so the resources are always downloaded
					if(checkSum == null || checkSum.equalsIgnoreCase("") || !"".equalsIgnoreCase(checkSum)){
						Log.d("Cache Offline Resources","Need to download resources");
						Log.d("CheckSum","Not Equal");
						if(progressListener != null){
							progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_downloading_offline_resources));
						}

						// The archive is written to <cache>/EMMRes_ZIP. unzipOfflineResources
						// reads that same fixed name and clearFolder spares it, so all three must
						// keep the name in step.
						boolean resourcesDownloaded = EZMaxHttpUtil.downloadFile(actionPath.startsWith("/")? mEZMaxMobileSvrURL + actionPath +  "?token=" + URLEncoder.encode(mLoginUserToken,"UTF-8") : mEZMaxMobileSvrURL + "/" + actionPath +  "?token=" + URLEncoder.encode(mLoginUserToken,"UTF-8"), mAppContext.getCacheDir().getPath() + "/EMMRes_ZIP");

						// On success the new checksum becomes resCheckSum and prevCheckSum is
						// emptied. The failure paths elsewhere copy prevCheckSum back into
						// resCheckSum.
						if(resourcesDownloaded == true) {
							setIsResourceUpdated(true);
							SharedPreferences.Editor editor = globalSharedPrefernces.edit();
							editor.putString("prevCheckSum","");
							editor.putString("resCheckSum",checkSum);
							editor.commit();
						} else {
							setIsResourceUpdated(false);
						}

						if(progressListener != null){
							progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_offline_page_caching));
						}
						// Returns the download result directly. The caching progress message is
						// sent whether or not the download worked.
						return resourcesDownloaded;
					}
				}
			}
			// no resource download configured
			cacheAvailable = true;
		}catch(Exception e){
			// Any failure, including the configuration errors thrown above, is logged and makes
			// the method return false after resCheckSum has been rolled back to prevCheckSum.
			Log.d("CheckSum Exception",e.toString());
			SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = globalSharedPrefernces.edit();
			String prevCheckSum = globalSharedPrefernces.getString("prevCheckSum","");
			editor.putString("resCheckSum",prevCheckSum);
			editor.commit();
		}
		return cacheAvailable;
	}

	// Unzips the downloaded offline resources into the cache directory.
	public boolean unzipOfflineResources(){
		Log.d("Cache Offline Resources","Unzip Offline Resources");
		boolean isSuccessfullUnzip = false;
		try{
			String resourcePath = mAppContext.getCacheDir().getPath();
			File resourceDir = new File(resourcePath);
			if(resourceDir != null) {
				// Reads the archive from the fixed name that cacheOfflineResources writes, unpacks
				// it into the cache directory through the media helper with the "emmoffline"
				// argument, then deletes the archive. Success is reported only when both calls
				// return without throwing.
				String filePath = resourcePath + "/EMMRes_ZIP";
				EZMaxMediaUtil.unzipEMMRes(filePath, resourcePath, "emmoffline");
				EZMaxMediaUtil.bDeleteFile(filePath);
				isSuccessfullUnzip = true;
			}
		}catch(Exception e){
			// A failed unzip rolls resCheckSum back to prevCheckSum, the same way a failed
			// download does.
			Log.d("Exception",e.toString());
			SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = globalSharedPrefernces.edit();
			String prevCheckSum = globalSharedPrefernces.getString("prevCheckSum","");
			editor.putString("resCheckSum",prevCheckSum);
			editor.commit();
		}
		return isSuccessfullUnzip;
	}
	/**
	 * Recursively deletes a file or folder tree, children first, so each folder is already empty
	 * when its own delete runs. The two cache files named below are spared. Because File.delete
	 * does not remove a non-empty folder, the cache folder holding them also survives.
	 */
	public void clearFolder(File folderPath){
		if(folderPath.isDirectory()){
			File[] fileList = folderPath.listFiles();
			for(File tempFile:fileList){
				clearFolder(tempFile);
			}
		}
		// the offlineconfig.xml file and the EMMRes_ZIP file in the cache directory are kept
		if(!folderPath.getAbsolutePath().equalsIgnoreCase(mAppContext.getCacheDir().getPath()+"/offlineconfig.xml") && !folderPath.getAbsolutePath().equalsIgnoreCase(mAppContext.getCacheDir().getPath()+"/EMMRes_ZIP")){
			folderPath.delete();
		}
	}

	public void cacheOfflineFiles(int alterVersion) {
		// Downloads the FILE entries (with optional "dir" attribute) listed under the file cache element,
		// unless its "version" is not newer than alterVersion and "debug" is not "1".
		try {
			// -100 means no version
			int caVersion = -100;
			// Only the first file-cache element is read. When there is none, nothing is downloaded
			// and no progress message is sent.
			NodeList fileNode = mXmlOfflineConfig.getElementsByTagName(mAppContext.getString(R.string.offline_config_filecache_tag_name));
			if(fileNode.getLength() > 0) {
				Element emmFileElement = (Element)fileNode.item(0);
				// An absent version keeps the -100 marker. A non-numeric version makes parseInt
				// throw, which surfaces as the wrapped RuntimeException at the end of the method.
				if(!EZMaxXMLUtil.getAttributeValue(fileNode.item(0), "version").equalsIgnoreCase("")) {
					caVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(fileNode.item(0), "version"));
				}
				// Worked example: version 5 with alterVersion 5 or 7 returns early, and version 8
				// with alterVersion 7 downloads. A debug attribute of "1" skips the check, and a
				// -100 on either side also lets the download go ahead.
				if(!EZMaxXMLUtil.getAttributeValue(fileNode.item(0), "debug").equalsIgnoreCase("1")) {
					//When version got -100 then it will not check and the file caching will be started.
					if(caVersion != -100 && alterVersion != -100){
						if(caVersion <= alterVersion){
							return;
						}
					}
				}
				if(progressListener != null){
					progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_downloading_offline_resources));
				}
				NodeList emmFileElementFile = emmFileElement.getElementsByTagName("FILE");
				// Each FILE element gives at most one download. Elements without text keep
				// fileName empty and are skipped.
				for(int i=0; i < emmFileElementFile.getLength(); i++) {
					Node tempNode = emmFileElementFile.item(i);
					String dir = EZMaxXMLUtil.getAttributeValue(tempNode, "dir");
					String fileName = "";
					if(tempNode.getFirstChild() != null) {
						fileName = tempNode.getFirstChild().getNodeValue();
					}
					if(!fileName.equalsIgnoreCase("")) {
						// For example, dir "js" and file "app.js" give the URL path "/js/app.js"
						// and the local path "<cache>/js/app.js". With no dir, both are just
						// "/app.js" under the cache root.
						String downFileName = "/" + fileName;
						if(!dir.equalsIgnoreCase("")) {
							downFileName = "/"+dir+downFileName;
						}
						String caheDirPath = mAppContext.getCacheDir().toString();
						if(dir != null && dir.length() > 0) {
							caheDirPath = caheDirPath + "/" + dir;
						}
						File cacheDir = new File(caheDirPath);
						String filePath = caheDirPath+"/"+fileName;
						File cacheRoot = mAppContext.getCacheDir();
						// Entries whose resolved folder or file would land outside the cache
						// directory are skipped instead of downloaded. For example, a dir of
						// "../x" or a file name of "../../y" is skipped.
						if(!isWithinDir(cacheRoot, cacheDir) || !isWithinDir(cacheRoot, new File(filePath))) {
							continue;
						}
						// mkdirs creates any missing nested folders. If a folder cannot be
						// created, the whole loop stops through the catch, and no later entries
						// are downloaded.
						if(!cacheDir.exists() && !cacheDir.mkdirs()) {
							throw new RuntimeException(String.format(mAppContext.getString(R.string.error_directory_cannot_created), caheDirPath));
						}
						EZMaxHttpUtil.downloadFile(mEZMaxMobileSvrURL+downFileName, filePath);
					}
				}
				if(progressListener != null){
					progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_offline_page_caching));
				}
			}
		} catch (Exception e) {
			// Every failure, whether from the configuration, the file system or the network,
			// reaches the caller as a RuntimeException carrying the original message.
			throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_file_download_exception), e.getMessage()));
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. So "<cache>/a/../b" counts
	 * as inside while "<cache>/../x" does not. Appending the separator stops a sibling such as
	 * "<cache>2" from matching "<cache>" as a plain prefix.
	 */
	private static boolean isWithinDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/*
	 * Downloads the offline data from the server, either in full or as a delta since the last sync time.
	 * Errors are swallowed and null is returned.
	 */
	public JSONObject processServerSQLiteDb(boolean isDeltaDownload, JSONObject bJSObject){
		JSONObject jsonParams = null;
		try{ 
			// Time of day in the device's default format. It is used only to prefix the progress
			// line.
			String processDataHeading = DateFormat.getTimeInstance().format(new Date())+"";
			// different download url depending on type of download
			String xPathExp = null;

			// Picks the delta or the full download element under the settings and downloads path.
			// For example, isDeltaDownload true gives "//<settings>/<downloads>/<delta element>".
			xPathExp = "//"+mAppContext.getString(R.string.offline_config_tx_settings_tag_name)+"/"+mAppContext.getString(R.string.offline_config_downloads_tag_name) +"/"+ (isDeltaDownload? mAppContext.getString(R.string.offline_config_db_delta_download_tag_name) : mAppContext.getString(R.string.offline_config_db_download_tag_name));
			
			NodeList uiTxProfiles = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, xPathExp);
			String serverSqliteDBCallTemplate = null;
			
			if(uiTxProfiles != null && uiTxProfiles.getLength() > 0){
				// Only the first matching element is used. An element without text throws here,
				// and the empty catch turns that into a null result.
				serverSqliteDBCallTemplate = uiTxProfiles.item(0).getFirstChild().getNodeValue();
			}

			if(serverSqliteDBCallTemplate == null || serverSqliteDBCallTemplate.length() == 0){
				throw new RuntimeException(mAppContext.getString(R.string.runtime_exception_configuration_error_no_server_call_download_offline_data));
			}
			if(progressListener != null){
				progressListener.onProgressUpdate("\t" + processDataHeading + " - " + mAppContext.getString(R.string.process_data_please_wait));
			}			
			
			// avoid double slash in the DB download URL
			String serverSqliteDBCall = null;
			if(serverSqliteDBCallTemplate.startsWith("/")){
				serverSqliteDBCall = mEZMaxMobileSvrURL + serverSqliteDBCallTemplate + "?";
			}else{
				serverSqliteDBCall = mEZMaxMobileSvrURL + "/" + serverSqliteDBCallTemplate + "?";
			}
			serverSqliteDBCall = serverSqliteDBCall + "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");
			
			JSONObject jsonResult = null;
			// A delta request carries the last sync time read from the cached offlineconfig.xml.
			// That read throws when the file is missing, so a delta request made before any local
			// config was saved returns null.
			if(isDeltaDownload)
			{
					String timeLastSyncDB = this.getLastTimeStampFromLocalConfigXML();
	
					JSONObject jsonSyncTime = new JSONObject();
					jsonSyncTime.put(mAppContext.getString(R.string.offline_config_synctime_attr_name), timeLastSyncDB);

					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("jsonParam", jsonSyncTime.toString());
					SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
					// With polling on, the sync time travels in the query string and bJSObject is
					// handed to the poll post. Without polling, the sync time is posted as the
					// form field jsonParam.
					boolean txPollingEnabled = globalSharedPrefernces.getBoolean("txPollingEnabled", false);
					String androidId = globalSharedPrefernces.getString("deviceId", "");

					// A stored deviceId preference wins. The platform ANDROID_ID is used only when
					// the preference is empty.
					if(androidId.equalsIgnoreCase("")){
						androidId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					if(txPollingEnabled) {
						serverSqliteDBCall = serverSqliteDBCall + "&deviceId=" + androidId + "&jsonParam=" + URLEncoder.encode(jsonSyncTime.toString(), "UTF-8");
						jsonResult = EZMaxHttpUtil.getJSONHttpPollPost(serverSqliteDBCall, bJSObject.toString());
					} else {					
						jsonResult = EZMaxHttpUtil.getJSONHttpPost(serverSqliteDBCall, params);
					}
			}else
			{
				SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
				boolean txPollingEnabled = globalSharedPrefernces.getBoolean("txPollingEnabled", false);
				String androidId = globalSharedPrefernces.getString("deviceId", "");
				if(androidId.equalsIgnoreCase("")){
					androidId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				// Without polling, the full download is a plain GET. With polling, the device id
				// is appended and bJSObject is passed on, so bJSObject must not be null when
				// txPollingEnabled is set, or the call throws and null is returned.
				if(!txPollingEnabled) {
					jsonResult = EZMaxHttpUtil.getJSONService(serverSqliteDBCall);
				} else {
					serverSqliteDBCall = serverSqliteDBCall + "&deviceId=" + androidId;
					jsonResult = EZMaxHttpUtil.getJSONHttpPollPost(serverSqliteDBCall, bJSObject.toString());
				}
			}
						
			// A null reply is only logged. It passes the errMsg check unchanged and is returned as
			// null.
			if(jsonResult == null){
				Log.d("Sqlite Sync Download Sql", "JsonResult is null");        				
			}
			
			if(jsonResult!=null&& jsonResult.has("errMsg")){
				String errMsg = jsonResult.getString("errMsg");
				Log.d("Sqlite Sync Download Sql", jsonResult.toString());				
				// This throw only skips the assignment below. The empty catch drops the message,
				// so a server-reported errMsg gives the caller null, just like a network failure.
				throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_error_from_server), errMsg));
			}
			jsonParams = jsonResult;

		}
		catch(Exception e)
		{
		}

		return jsonParams;
	}


    public boolean downloadSQLiteDB(String url, boolean isDelta) {
        Log.d("Sqlite Sync Download", "Start Downloading SQLite DB");
        // Result flag. Any exception or failed download turns it false, and the finally block
        // removes the staging zip either way.
        boolean bSucc = true;
        // The zip is staged next to the live database, for example "<db path>_ZIP", so it shares
        // that folder's storage.
        String strCompressedDBZipPath = EZMaxDBHelper.DB_PATH + "_ZIP";
        try {
            if (getNeedKilled() || !EZMaxHttpUtil.isInternetAvailable()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            }
            if (progressListener != null) {
                // Only one connection message is chosen: cellular first, then Wi-Fi, then
                // Ethernet. The generic download message follows in every case while a listener is
                // set.
                if (EZMaxHttpUtil.isCellularAvailable()) {
                    IEZMaxSyncProgressListener iEZMaxSyncProgressListener = progressListener;
                    final String onProgressUpdateMsg = mAppContext.getString(R.string.download_offline_data_from_server_via)
                            + " " + EZMaxHttpUtil.getNetworkClass(mAppContext) + "...";
                    iEZMaxSyncProgressListener.onProgressUpdate(onProgressUpdateMsg);
                } else if (EZMaxHttpUtil.isWiFiAvailable()) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.download_offline_data_from_server_via_wifi));
                } else if (EZMaxHttpUtil.isEthernetAvailable()) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.download_offline_data_from_server_via_ethernet));
                }
                progressListener.onProgressUpdate(mAppContext.getString(R.string.download_offline_data_from_server));
            }
            // For example, url "/db/full" yields "<server>/db/full?token=...", and "db/full" gets
            // the slash inserted.
            String downloadUrl = url.startsWith("/")
                    ? mEZMaxMobileSvrURL + url + "?"
                    : mEZMaxMobileSvrURL + "/" + url + "?";
            downloadUrl = downloadUrl +
                    "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
            // For a delta, the last sync time from the cached config is sent as URL-encoded
            // jsonParam. It is a one-key JSON object mapping the sync-time attribute name to that
            // time.
            if (isDelta) {
                String _lastSvrTimeStamp = getLastTimeStampFromLocalConfigXML();
                // Prepare jsonParam
                JSONObject jsonParam = new JSONObject();
                jsonParam.put(mAppContext.getString(R.string.offline_config_synctime_attr_name), _lastSvrTimeStamp);
                downloadUrl = downloadUrl + "&jsonParam=" + URLEncoder.encode(jsonParam.toString(), "UTF-8");
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
            boolean bTxPollingEnabled = prefs.getBoolean("txPollingEnabled", false);
            String _deviceId = prefs.getString("deviceId", "");
            if (_deviceId.equalsIgnoreCase("")) {
                _deviceId = Settings.Secure.getString(mAppContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // Unlike processServerSQLiteDb, polling here only adds the device id. The request
            // stays a plain file download.
            if (bTxPollingEnabled) {
                downloadUrl = downloadUrl + "&deviceId=" + _deviceId;
            }
            bSucc = EZMaxHttpUtil.downloadFile(
                    downloadUrl,
                    strCompressedDBZipPath);
            if (bSucc) {
                // unzipEMMDb extracts into the database folder. The extracted file is renamed to
                // the _DOWNLOADED path, which adjustDownloadedEMMSQLiteDB and the flip methods
                // open by that name.
                File dbfile = EZMaxMediaUtil.unzipEMMDb(strCompressedDBZipPath, EZMaxDBHelper.DB_DIR);
                if (dbfile != null && dbfile.exists()) {
                    dbfile.renameTo(new File(DB_PATH_DOWNLOADED));
                    SQLiteDatabase dbDownloaded = SQLiteDatabase.openDatabase(DB_PATH_DOWNLOADED, null, SQLiteDatabase.OPEN_READWRITE);
                    // Retrieve last sync server timestamp from downloaded db
                    mDBTxServerTimeStamp = getDBTxServerTimeStamp(dbDownloaded);
                    bSucc = true;
                    dbDownloaded.close();
                    if (progressListener != null) {
                        progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_data_download_completed));
                    }
                } else {
                    bSucc = false;
                    // The throw only routes to the catch, which sends the not-downloaded message.
                    // bSucc is already false at this point.
                    throw new RuntimeException(mAppContext.getString(R.string.unable_process_file_from_server));
                }
            } else {
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_data_not_downloaded));
                }
                bSucc = false;
            }
        } catch (Exception e) {
            bSucc = false;
            Log.d("Sqlite Sync Download", e.toString());
            if (progressListener != null) {
                progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_data_not_downloaded));
            }
        } finally {
            // Removes the staging zip whether the download, unzip or open succeeded or not.
            EZMaxMediaUtil.bDeleteFile(strCompressedDBZipPath);
        }
        return bSucc;
    }

    public boolean saveOfflineConfigXMLToLocal(String strSvrTimeStamp, String localFileName) {
        // A null timestamp becomes empty, and writeSvrTimeStampToXML ignores empty values. So in
        // that case any existing sync-time attribute is kept unchanged.
        if (strSvrTimeStamp == null || strSvrTimeStamp.length() == 0) {
            strSvrTimeStamp = "";
        }
        // The attribute is set on the shared mXmlOfflineConfig document itself, so later calls on
        // this instance see the new time too.
        mXmlOfflineConfig = writeSvrTimeStampToXML(mXmlOfflineConfig, strSvrTimeStamp);
        String strContent = EZMaxXMLUtil.getXmlStringFromDocument(mXmlOfflineConfig);
        // Writes the serialised document into the cache directory.
        // getLastTimeStampFromLocalConfigXML reads the sync time back only from a file named
        // offlineconfig.xml there.
        boolean bRet = EZMaxMediaUtil.writeInputStringToStorage(strContent,
                mAppContext.getCacheDir().toString(),
                localFileName);
        return bRet;
    }

    public boolean adjustDownloadedEMMSQLiteDB(boolean isDelta) {
        // For non-delta DB, restore the login users from the current local db
        // and add the ISDIRTY column (default 0) and TBL_TRANS_AUTOKEY_REF entries
        // based on the latest entity settings.
        // For delta DB, apply the delta changes to the downloaded db.
        boolean bSucc = true;
        try {
            if (getNeedKilled()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            }

            // deleteFromLocal runs first. For every AUTOSYNC row in the live TBL_LOCAL, it removes
            // the record with that key from the backup. Its result is only logged, and the step
            // continues either way.
            boolean toDeleteLocal = deleteFromLocal();
            Log.d("Sqlite Sync Delete Local", "Delete local is " + toDeleteLocal);
            // The _BAK file must already exist. openDatabase without a create flag throws
            // otherwise, and the catch returns false.
            SQLiteDatabase dbBase = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);
            // Reopen the downloaded database
            SQLiteDatabase dbDownloaded = SQLiteDatabase.openDatabase(DB_PATH_DOWNLOADED, null, SQLiteDatabase.OPEN_READWRITE);
            // A full download gets the base tables and saved users rebuilt inside the new file. A
            // delta is merged into the backup instead, leaving the downloaded file for flipDeltaDB
            // to discard.
            if (!isDelta) {
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.finalize_data_offline));
                }
                // Preserve EMM Base tables into downloaded db
                JSONObject jsonLoginUser = getEMMSQLiteDbUsers(dbBase);
                // Step 1 - Build all EMM tables in downloaded SQLite DB with EZMaxDBHelper.createEMMBaseTables(SQLiteDatabase db)
                new EZMaxDBHelper(mAppContext).createEMMBaseTables(dbDownloaded);
                // Step 2 - Copy over login users from dbBase db
                restoreEMMLoginUserTable(dbDownloaded, jsonLoginUser);
                // Step 3 - Copy default URL into TBL_LOCAL table from default SQLite db
                restoreEMMLocalTable(dbDownloaded);
                // Step 4 - Replace EMMDOCINFO table from dbBase db
                processEMMDocInfoTable(dbDownloaded, mXmlOfflineConfig);

                // Step 5 - Add ISDIRTY column and TBL_TRANS_AUTOKEY_REF entries for all configured entities
                redefineEntityTables(dbDownloaded, mXmlOfflineConfig);
            } else {
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.apply_delta_change_to_offline_data));
                }
                processDeltaDBTables(dbDownloaded, mXmlOfflineConfig);
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_refreshing_attachments));
                }
            }
            // Writes schema version 13 into the downloaded file in both branches. For a delta,
            // this file is discarded later by flipDeltaDB.
            dbDownloaded.setVersion(13);
            // Set config with finalized delta sync flags
            setConfigWithDeltaSyncFlags(mXmlOfflineConfig);
            dbBase.close();
            dbDownloaded.close();
        } catch (Exception e) {
            bSucc = false;
            Object[] para = new Object[2];
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            if (message.indexOf(",") > 0)
                para[0] = message.substring(0, message.indexOf(","));
            else {
                int length = message.length() <= 1000 ? message.length() : 1000;
                para[0] = message.substring(0, length);
            }
            para[1] = message;
            if (progressListener != null) {
                // On failure the listener receives a null message, so listeners must accept null.
                // The only other record of the error is the log line.
                progressListener.onProgressUpdate(null);
            }
            Log.d("Stop Sync", "Exception in adjustDB " + e.toString());
        }
        return bSucc;
    }

    public boolean flipInitialDB() {
        // Delete current and backup DBs,
        // copy downloadedDB to the backup path
        // and replace currentDB with downloadedDB
        boolean bSucc = false;
        try {
            if (getNeedKilled()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            } else {
                // Order matters: the old backup and the live file are removed first. Then the
                // downloaded file is copied to become the new backup before being renamed over the
                // live path, so both end up holding the same data.
                EZMaxMediaUtil.bDeleteFile(DB_PATH_BAK);
                EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH);
                // The copy target is built from the current DB_PATH, not from DB_PATH_BAK. The two
                // agree as long as DB_PATH has not changed since construction.
                EZMaxMediaUtil.bCopyFile(DB_PATH_DOWNLOADED,
                        EZMaxDBHelper.DB_PATH + "_BAK");
                // Replace current DB with downloaded DB
                File file = new File(DB_PATH_DOWNLOADED);
                file.renameTo(new File(EZMaxDBHelper.DB_PATH));
                // After a successful rename the downloaded path no longer exists, so this delete
                // matters only when the rename did not happen.
                EZMaxMediaUtil.bDeleteFile(DB_PATH_DOWNLOADED);
                bSucc = true;
            }
        } catch (Exception e) {
            bSucc = false;
            Log.d("Sqlite Sync", e.toString());
        }
        return bSucc;
    }

    public boolean flipDeltaDB() {
        // Flipping between currentDB and bakDB
        // Delete downloaded DB as not needed
        // currentDB -> downloadedDB
        // bakDB -> currentDB
        // downloadedDB -> bakDB
        boolean bSucc = false;
        try {
            if (getNeedKilled()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            } else {
                // Trace with L the live file, B the backup merged with the delta, and D the
                // downloaded file. D is deleted, L is renamed to D, B is renamed to the live path,
                // then the old live copy at D becomes the new backup. The merged data becomes live
                // and the previous live file is kept as the backup.
                EZMaxMediaUtil.bDeleteFile(DB_PATH_DOWNLOADED);
                File file = new File(EZMaxDBHelper.DB_PATH);
                file.renameTo(new File(DB_PATH_DOWNLOADED));
                EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH);
                file = new File(DB_PATH_BAK);
                file.renameTo(new File(EZMaxDBHelper.DB_PATH));
                EZMaxMediaUtil.bDeleteFile(DB_PATH_BAK);
                file = new File(DB_PATH_DOWNLOADED);
                file.renameTo(new File(DB_PATH_BAK));
                bSucc = true;
            }
        } catch (Exception e) {
            bSucc = false;
            Log.d("Sqlite Sync", e.toString());
        }
        return bSucc;
    }

    public long getDBTotalNumRecords() {
        try {
            // Reopen the database
            SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            List<String> lstTables = getEntitySelectionTables(db);
            long lTotalRecs = EZMaxDBHelper.getDBTotalRecordCount(db, lstTables);
            db.close();
            return lTotalRecs;
        } catch (Exception ex) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_get_totl_download_record_count), ex.getMessage()));
        }
    }

    public void trackUserSyncProgressToDB(boolean isSuccess) {
        try {
            // Reopen the database
            SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            if (db.isOpen()) {
                // The stored lastsyncdate uses device-local time in the yyyy/MM/dd HH:mm:ss
                // pattern, not server time.
                SimpleDateFormat simpleDateFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                String strCurrentTime = simpleDateFmt.format(new Date());
                String sqlCmd = "UPDATE " + "TBL_EMM_LOGIN_USER";
                // Reset isMyOfflineData flag for all other users
                sqlCmd += " SET ismyofflinedata = 0";
                sqlCmd += " WHERE token <> ?";
                db.execSQL(sqlCmd, new Object[]{String.valueOf(mLoginUserToken)});

                // Update current login user last sync info
                sqlCmd = "UPDATE " + "TBL_EMM_LOGIN_USER";
                if (isSuccess) {
                    sqlCmd += " SET lastsyncsuccess = 1,";
                } else {
                    sqlCmd += " SET lastsyncsuccess = 0,";
                }
                sqlCmd += " ismyofflinedata = 1,";
                sqlCmd += " lastsyncdate = '" + strCurrentTime + "'";
                sqlCmd += " WHERE token = ?";
                db.execSQL(sqlCmd, new Object[]{String.valueOf(mLoginUserToken)});
                db.close();
            } else {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), e.getMessage()));
        }
    }

    private JSONObject getEMMSQLiteDbUsers(SQLiteDatabase dbBase) {
        // Snapshots TBL_EMM_LOGIN_USER as {"TBL_EMM_LOGIN_USER":[{column:value,...},...]} ordered
        // by _id. Values are read with getString, so numbers come back as text, and the _id column
        // is included.
        JSONObject jsonLoginUser = new JSONObject();
        Cursor cursor = null;
        try {
            JSONArray jsonLoginUserArray = new JSONArray();
            String dmlString = "SELECT * FROM " + "TBL_EMM_LOGIN_USER" + " ORDER BY _id";
            cursor = dbBase.rawQuery(dmlString, null);
            while (cursor.moveToNext()) {
                JSONObject jsonRow = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!cursor.isNull(i)) {
                        jsonRow.put(cursor.getColumnName(i), cursor.getString(i));
                    } else {
                        // Null columns are keyed by the upper-cased column name, while non-null
                        // ones keep the cursor's case. restoreEMMLoginUserTable inserts the keys
                        // exactly as stored here.
                        jsonRow.put(cursor.getColumnName(i).toUpperCase(), JSONObject.NULL);
                    }
                }
                jsonLoginUserArray.put(jsonRow);
            }
            jsonLoginUser.put("TBL_EMM_LOGIN_USER", jsonLoginUserArray);
            cursor.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return jsonLoginUser;
    }

    /**
     * Inserts the snapshot rows into the given database, despite the parameter name, which at the
     * call site is the downloaded file. Each row carries its _id, so the original ids are kept.
     */
    private void restoreEMMLoginUserTable(SQLiteDatabase dbBase, JSONObject jsonLoginUser) {
        try {
            if (!dbBase.isOpen()) {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
            JSONArray jsonLoginUserArray = jsonLoginUser.getJSONArray("TBL_EMM_LOGIN_USER");
            // The transaction is marked successful only after every row is inserted. An exception
            // ends it without that mark, which rolls back all rows inserted in this call.
            dbBase.beginTransaction();
            for (int i = 0; i < jsonLoginUserArray.length(); i++) {
                JSONObject jsonRow = jsonLoginUserArray.getJSONObject(i);
                if (jsonRow != null) {
                    ContentValues cvRow = new ContentValues();
                    Iterator<String> iter = jsonRow.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (!jsonRow.isNull(key)) {
                            cvRow.put(key, jsonRow.getString(key));
                        } else {
                            cvRow.putNull(key);
                        }
                    }
                    // SQLiteDatabase.insert reports a constraint failure by returning -1 rather
                    // than throwing, so such a row is skipped and the others are still committed.
                    dbBase.insert("TBL_EMM_LOGIN_USER", null, cvRow);
                }
            }
            dbBase.setTransactionSuccessful();
            dbBase.endTransaction();
        } catch (Exception e) {
            dbBase.endTransaction();
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), e.getMessage()));
        }
    }

    private void restoreEMMLocalTable(SQLiteDatabase dbBase) {
        try {
            if (!dbBase.isOpen()) {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
            EZMaxDBHelper emmBase = new EZMaxDBHelper(mAppContext);
            // The default URL is read through a separate EZMaxDBHelper rather than from the handle
            // passed in. It is then written into the given database.
            String strDefaultURL = emmBase.queryOfflineDefaultUrl();
            if (strDefaultURL.length() > 0) {
                ContentValues cvLocal = new ContentValues();
                cvLocal.put("usertoken", mLoginUserToken);
                cvLocal.put("emm03", strDefaultURL);
                String sqlCmd = "SELECT emm03 FROM " + "TBL_LOCAL";
                sqlCmd += " where usertoken = ? and emm03 is not null and emm03 != ''";
                String[] tokenArgs = new String[]{String.valueOf(mLoginUserToken)};
                Cursor cursor = dbBase.rawQuery(sqlCmd, tokenArgs);
                // Upsert: this token's row that already has a non-empty emm03 is updated.
                // Otherwise a new row is inserted with the token and the URL.
                if (cursor.moveToFirst()) {
                    sqlCmd = "usertoken = ? and emm03 is not null and emm03 != ''";
                    dbBase.update("TBL_LOCAL", cvLocal, sqlCmd, tokenArgs);
                } else {
                    dbBase.insert("TBL_LOCAL", null, cvLocal);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), e.getMessage()));
        }
    }

    /**
     * Copies the backup's EMMDOCINFO over the downloaded one with a positional SELECT *, so both
     * tables must have the same columns in the same order. Locally recorded document state
     * therefore survives a full download.
     */
    private void processEMMDocInfoTable(SQLiteDatabase dbBase, Document domDoc) {
        // Step 1 - Attach the backup database to the new downloaded database
        dbBase.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
        // Step 2 - Replace the downloaded EMMDOCINFO rows with the ones from the backup database
        dbBase.execSQL("DELETE FROM main.EMMDOCINFO");
        dbBase.execSQL("INSERT INTO main.EMMDOCINFO SELECT * FROM OrigDB." + "EMMDOCINFO");
        dbBase.execSQL("DETACH OrigDB");
    }

    private void redefineEntityTables(SQLiteDatabase db, Document domDoc) {
        try {
            if (!db.isOpen()) {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
            // Walks every entity element by tag name, wherever it sits in the document, not only
            // under the entity definitions root.
            NodeList nlEntities = domDoc.getElementsByTagName(mAppContext.getString(R.string.offline_config_entity_tag_name));
            if (nlEntities.getLength() > 0) {
                for (int iTables = 0; iTables < nlEntities.getLength(); iTables++) {
                    Node nEntity = nlEntities.item(iTables);
                    String entityName = EZMaxXMLUtil.getAttributeValue(nEntity, "name");
                    // Only tables present in the file get the column. ALTER fails if ISDIRTY
                    // already exists, which ends the whole step through the catch.
                    if (EZMaxDBHelper.checkTableExist(db, entityName)) {
                        db.execSQL("ALTER TABLE " + entityName + " ADD COLUMN " + "ISDIRTY" + " INTEGER DEFAULT 0");
                    }
                    Element eEntity = (Element) nEntity;
                    NodeList nlColumns = eEntity.getElementsByTagName("COLUMN");
                    // Process key columns of current entity
                    for (int iColumns = 0; iColumns < nlColumns.getLength(); iColumns++) {
                        Node nColumns = nlColumns.item(iColumns);
                        String strKeyATT = EZMaxXMLUtil.getAttributeValue(nColumns, "autokey");
                        String strKeyPrefixATT = EZMaxXMLUtil.getAttributeValue(nColumns, "autokeyprefix");
                        // A COLUMN element with no text throws here, and the step fails with the
                        // wrapped message.
                        String strColName = nColumns.getFirstChild().getNodeValue();
                        if (strKeyATT.equalsIgnoreCase("Y")) {
                            // An empty prefix falls back to OFFLN. For example, autokey="Y" on
                            // column WONUM of entity WO with no prefix inserts the row (WO, WONUM,
                            // 0, OFFLN, token).
                            if (strKeyPrefixATT.equalsIgnoreCase("") || strKeyPrefixATT == null) {
                                strKeyPrefixATT = "OFFLN";
                            }
                            // Insert an entry into tbl_trans_autokey_ref
                            String sqlCmd = "INSERT INTO " + "TBL_TRANS_AUTOKEY_REF";
                            sqlCmd += " (entityname, refkeycolumn, seed, refkeyprefix, usertoken)";
                            sqlCmd += " VALUES";
                            sqlCmd += " (?, ?, 0, ?, ?)";
                            db.execSQL(sqlCmd, new Object[]{String.valueOf(entityName), String.valueOf(strColName),
                                    String.valueOf(strKeyPrefixATT), String.valueOf(mLoginUserToken)});
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), ex.getMessage()));
        }
    }

    /**
     * Merges a delta database (main) into the backup (OrigDB), table by table. Tables whose
     * configuration shows no delta are replaced wholesale. Delta tables apply their TXDBACTION
     * rows: 'D' deletes by unique key, and 'R' updates matching backup rows and inserts the rest.
     * Every table listed in TBL_SERVER_TABLE is then recreated in the backup.
     */
    private void processDeltaDBTables(SQLiteDatabase offDB, Document configXML)
    {
        String sEntRootTag  =
                mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String sEntTag      =
                mAppContext.getString(R.string.offline_config_entity_tag_name);
        String sSelectRootTag =
                mAppContext.getString(R.string.offline_config_selection_defs_tag_name);
        String sSelectTag   =
                mAppContext.getString(R.string.offline_config_selection_tag_name);
        List<String> sIndexSQLs = new ArrayList<String>();


        // Tracks the ATTACH, so the finally block detaches only when the attach actually happened.
        boolean bAttached = false;

        try
        {
            if(!offDB.isOpen())
                throw new RuntimeException(
                        mAppContext.getString(R.string.runtime_db_error)
                );

            // Table names present in the downloaded file. Configured tables missing from it are
            // skipped, and their backup rows are left alone.
            List<String> offDBTables =
                    EZMaxDBHelper.getDBTables(offDB);

            //Attach the Backup DB so that data can be copied into it.
            offDB.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
            bAttached = true;

            List<String> configTables = EZMaxXMLUtil.getListTableNames(configXML, sEntTag);

            for (int i = 0; i < configTables.size(); i++)
            {
                String sTbl = configTables.get(i);
                if(!offDBTables.contains(sTbl))
                    continue;

                String sUniqColName =
                        EZMaxXMLUtil.getTableUniqueKeyCol(configXML, sEntRootTag + "/" + sEntTag,
                                sTbl);

                if(!EZMaxXMLUtil.bEntityContainsDelta(configXML, sEntRootTag + "/" + sEntTag,
                        sTbl))
                {   //If table does not contain a Dirty field then entire table is fully populated
                    //so just copy from main to backup
                    offDB.execSQL(   "DELETE FROM OrigDB." + sTbl);
                    //Add isDirty column to table and mark all rows as not dirty.
                    offDB.execSQL(   "ALTER TABLE main." + sTbl +
                            " ADD COLUMN ISDIRTY INTEGER DEFAULT 0");
                    offDB.execSQL(   "INSERT INTO OrigDB." + sTbl +" SELECT * FROM main." +sTbl);

                    //Get the list of indexes for the tables
                    NodeList indexList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(configXML,
                            "//" + sEntRootTag + "/" + sEntTag + "[@name='" + sTbl + "']/INDEXES/INDEX");
                    for(int k=0;k<indexList.getLength() ;k++){
                        Node indexNode = indexList.item(k);
                        String sIndexName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                        String sIndexCol = (indexNode.getFirstChild()!=null)? indexNode.getFirstChild().getNodeValue(): null;
                        if(sIndexName != null && sIndexName.length()>0 && sIndexCol != null && sIndexCol.length()>0)
                        {
                            // add to the list of indexes added

                            sIndexSQLs.add("CREATE INDEX " + sIndexName +" ON "+ sTbl + " ("+sIndexCol+");");
                        }

                    }
                    continue;
                }
                else
                {
                    // An empty delta table means nothing changed, so the backup rows stay exactly
                    // as they are.
                    if(EZMaxDBHelper.getDBTableRecordCount(offDB, "main." + sTbl)== 0)
                        continue;
                    //First in the DB_BAK table delete any records marked for
                    // deletion in the tables.
                    String sSubSel =
                            sUniqColName +  " IN (SELECT " + sUniqColName + " FROM main." +sTbl +
                                    " WHERE TXDBACTION = 'D')";
                    offDB.delete("OrigDB."+sTbl, sSubSel , null);

                    List<String> offDBCols =
                            EZMaxDBHelper.getDBTableColumns(offDB, "main."+sTbl);

                    String sSel = null;
                    String sInsertCol = sUniqColName;
                    // Builds one SET term per data column, skipping _id, the unique key and
                    // TXDBACTION. The insert list starts with the key, so new rows carry it. With
                    // columns _id, WONUM, DESC, STATUS and TXDBACTION and key WONUM, sInsertCol
                    // becomes "WONUM, DESC, STATUS".
                    for (int k=0; k<offDBCols.size(); k++)
                    {
                        String sCol = offDBCols.get(k);
                        if(sCol.equalsIgnoreCase("_id")||
                                sCol.equalsIgnoreCase(sUniqColName)||
                                sCol.equalsIgnoreCase("TXDBACTION"))
                            continue;
                        if(sSel == null)
                        {
                            sSel = sCol + " = (SELECT " + sCol +  " FROM main." +sTbl + " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }
                        else
                        {
                            sSel = sSel + ", " + sCol + " = (SELECT " + sCol +  " FROM main." +sTbl+ " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }
                    }
                    // A table holding only the skipped columns has nothing to update or insert, so
                    // it is left unchanged.
                    if(sSel == null)
                        continue;


                    // This command will update all records marked for Replace
                    // if corresponding record is present in DbBak table
                    offDB.execSQL(
                            "UPDATE OrigDB."+sTbl +" SET " + sSel +
                                    " WHERE " + sUniqColName + " IN (SELECT "+sUniqColName +
                                    " FROM main."+sTbl + " WHERE TXDBACTION = 'R')"
                    );

                    //This command will add new records to DbBak as long as they don't have
                    // a matching id in dbbak.
                    offDB.execSQL(
                            "INSERT INTO OrigDB." +sTbl +" (" + sInsertCol + ")" +
                                    " SELECT " + sInsertCol + " FROM main." +sTbl +" WHERE " +
                                    sUniqColName + " NOT IN (SELECT DISTINCT " + sUniqColName +
                                    " FROM OrigDB."+sTbl + ") AND TXDBACTION = 'R'"
                    );
                }
            }
            // Selection tables follow the same two paths. The only difference is that no ISDIRTY
            // column is added before the full copy.
            configTables = EZMaxXMLUtil.getListTableNames(configXML, sSelectTag);
            for (int i=0; i<configTables.size(); i++)
            {
                String sTbl = configTables.get(i);

                if(!offDBTables.contains(sTbl))
                    continue;

                String sUniqColName =
                        EZMaxXMLUtil.getTableUniqueKeyCol(configXML, sSelectRootTag+"/"+sSelectTag,sTbl);

                if(!EZMaxXMLUtil.bSelectionContainsDelta(configXML, sSelectRootTag+"/"+sSelectTag,
                        sTbl))
                {
                    offDB.execSQL("DELETE FROM OrigDB." + sTbl);
                    offDB.execSQL("INSERT INTO OrigDB." + sTbl +" SELECT * FROM main." +sTbl);

                    NodeList indexList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(configXML,
                            "//" + sSelectRootTag + "/" + sSelectTag + "[@name='" + sTbl + "']/INDEXES/INDEX");


                    for(int k=0; k<indexList.getLength();k++){
                        Node indexNode = indexList.item(k);
                        String sIndexName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                        String sIndexCol = (indexNode.getFirstChild()!=null)? indexNode.getFirstChild().getNodeValue(): null;

                        if(sIndexName != null && sIndexName.length()>0 && sIndexCol != null && sIndexCol.length()>0)
                        {
                            // add to the list of indexes added
                            sIndexSQLs.add("CREATE INDEX " + sIndexName +" ON "+ sTbl + " ("+sIndexCol+");");
                        }

                    }
                    continue;
                }
                else
                {
                    if(EZMaxDBHelper.getDBTableRecordCount(offDB, "main."+sTbl)== 0)
                        continue;

                    //in the dbbak table delete any records that are marked for deletion
                    String sSubSel =  sUniqColName +  " IN (SELECT " + sUniqColName + " FROM main." +sTbl
                            + " WHERE TXDBACTION = 'D')";
                    offDB.delete("OrigDB."+sTbl, sSubSel , null);

                    List<String> offDBCols =
                            EZMaxDBHelper.getDBTableColumns(offDB, "main."+sTbl);

                    String sSel = null;
                    String sInsertCol = sUniqColName;
                    for (int k=0; k<offDBCols.size(); k++)
                    {
                        String sCol = offDBCols.get(k);
                        if(sCol.equalsIgnoreCase("_id")||
                                sCol.equalsIgnoreCase(sUniqColName)||
                                sCol.equalsIgnoreCase("TXDBACTION"))
                            continue;
                        if(sSel == null)
                        {
                            sSel = sCol + " = (SELECT " + sCol +  " FROM main." +sTbl+ " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }
                        else
                        {
                            sSel = sSel + ", " + sCol + " = (SELECT " + sCol +  " FROM main." +sTbl+ " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }

                    }
                    if(sSel == null)
                        continue;

                    // This command will update all records marked for Replace
                    // if corresponding record is present in DbBak table
                    offDB.execSQL("UPDATE OrigDB."+sTbl +" SET " + sSel + " WHERE " + sUniqColName +
                            " IN (SELECT "+ sUniqColName + " FROM main."+sTbl +
                            " WHERE TXDBACTION = 'R')");

                    //This command will add new records to DbBak as long as they don't have
                    // a matching id in dbbak.
                    offDB.execSQL(
                            "INSERT INTO OrigDB." +sTbl +" (" + sInsertCol + ")" + " SELECT " +
                                    sInsertCol + " FROM main." +sTbl +" WHERE " + sUniqColName +
                                    " NOT IN (SELECT DISTINCT " + sUniqColName + " FROM OrigDB."+
                                    sTbl + ") AND TXDBACTION = 'R'"
                    );

                }
            }

            // re-creating the system tables in the backup db

            if(EZMaxDBHelper.checkTableExist(offDB,"TBL_SERVER_TABLE")){

                // TBL_SERVER_TABLE is read through the main schema. Each listed TABLENAME is
                // dropped in the backup and recreated from main with CREATE TABLE AS, which copies
                // data and column names but not keys, constraints or indexes.
                Cursor sysTblcur = offDB.rawQuery("SELECT * FROM TBL_SERVER_TABLE", null);
                while (sysTblcur.moveToNext())
                {
                    String sTableName = sysTblcur.getString(sysTblcur.getColumnIndex("TABLENAME"));

                    offDB.execSQL("DROP TABLE IF EXISTS OrigDB."+sTableName);

                    offDB.execSQL("CREATE TABLE OrigDB."+sTableName+ " AS SELECT * FROM " +
                            "main."+sTableName );

                }

            }

        }
        catch (Exception ex)
        {
            Log.d("Stop Sync", "Exception in ProcessDeltaDB" );
            // Every failure is rethrown with a fixed English prefix. adjustDownloadedEMMSQLiteDB
            // catches it and returns false.
            throw new RuntimeException ("Error processing delta data changes - " + ex.getMessage());
        }
        finally
        {
            // Detaching in finally releases the backup even when a step in the merge throws.
            if (bAttached)
                //Detach the backup db.
                offDB.execSQL("DETACH OrigDB");
        }

    }


    /**
     * Deletes document info rows whose owner record no longer exists in its entity table.
     */
    public void cleanEMMUserDocInfoTable(Document newXML)
    {
        // Opens the live database before the try, so a failure to open escapes without the
        // localised wrapping.
        SQLiteDatabase offDB =
                SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

        String sEntRootTag = mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String sEntTag = mAppContext.getString(R.string.offline_config_entity_tag_name);
        try
        {
            List<String> newConfigTables = EZMaxXMLUtil.getListTableNames(newXML, sEntTag);
            for (int i = 0; i < newConfigTables.size(); i++)
            {
                String sTbl = newConfigTables.get(i);
                String sUniqColName =
                        EZMaxXMLUtil.getTableUniqueKeyCol(newXML, sEntRootTag + "/" + sEntTag, sTbl);
                // Entities without a unique key column are skipped. For example, for table WO with
                // key WONUM, EMMDOCINFO rows owned by WO whose ownerentityid matches no WONUM in
                // WO are deleted.
                if(sUniqColName!= null && sUniqColName.length() >0)
                    offDB.execSQL("DELETE FROM EMMDOCINFO WHERE ownerentity = ?"
                            + "  AND ownerentityid NOT IN ( " +
                            "SELECT DISTINCT " + sUniqColName + " FROM " + quoteIdentifier(sTbl) + " )",
                            new Object[] { sTbl });
            }

        }
        catch (Exception ex)
        {
            throw new RuntimeException(
                    String.format(mAppContext.getString(R.string.runtime_attachments_refresh_exception),
                            ex.getMessage())
            );
        }
        finally
        {
            // Closing in finally releases the handle whether or not a delete failed.
            offDB.close();
        }
    }

    private static String quoteIdentifier(String sName)
    {
        // SQLite identifier quoting: embedded double quotes are doubled and the name is wrapped,
        // so my"tbl becomes "my""tbl".
        return "\"" + sName.replace("\"", "\"\"") + "\"";
    }

    /**
     * Stores in the preferences whether any entity or selection table carries delta data.
     */
    private void setConfigWithDeltaSyncFlags(Document newConfig)
    {
        String sDefsRootTag  =
                mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String sEntTag      =
                mAppContext.getString(R.string.offline_config_entity_tag_name);
        String sSelectRootTag =
                mAppContext.getString(R.string.offline_config_selection_defs_tag_name);
        String sSelectTag   =
                mAppContext.getString(R.string.offline_config_selection_tag_name);

        SharedPreferences.Editor spEditor;
        spEditor = PreferenceManager.getDefaultSharedPreferences(mAppContext).edit();
        List<String> configTables = EZMaxXMLUtil.getListTableNames(newConfig, sEntTag);
        // Each loop stops at the first table with a delta. For example, entities A with no delta
        // and B with one give HasEntityDelta true once B is checked.
        boolean bHasDifDelta = false;
        for (int i = 0; i < configTables.size(); i++)
        {
            String sTbl = configTables.get(i);
            boolean bDif = EZMaxXMLUtil.bEntityContainsDelta(newConfig, sDefsRootTag + "/" +
                    sEntTag, sTbl);
            if(bDif)
            {
                bHasDifDelta = true;
                break;
            }
        }

        spEditor.putBoolean("HasEntityDelta", bHasDifDelta);
        configTables = EZMaxXMLUtil.getListTableNames(newConfig, sSelectTag);
        bHasDifDelta = false;
        for (int i = 0; i < configTables.size(); i++)
        {
            String sTbl = configTables.get(i);
            boolean bDif = EZMaxXMLUtil.bSelectionContainsDelta(newConfig, sSelectRootTag + "/" +
                    sSelectTag, sTbl);
            if(bDif)
            {
                bHasDifDelta = true;
                break;
            }
        }
        spEditor.putBoolean("HasSelectionDelta", bHasDifDelta);
        // commit writes synchronously, so code reading preferences right after this call sees both
        // flags.
        spEditor.commit();
    }


    private Document writeSvrTimeStampToXML(Document configXML, String svrTimeStamp)
    {
        // A null or empty timestamp leaves the document untouched. Otherwise setAttributeNode
        // creates the sync-time attribute on the root element, or replaces one with the same name.
        if(svrTimeStamp!= null && svrTimeStamp.length()>0)
        {
            Element docElement = configXML.getDocumentElement();
            Attr syncTimeAttr = configXML.createAttribute(
                    mAppContext.getString(R.string.offline_config_synctime_attr_name));
            syncTimeAttr.setNodeValue(svrTimeStamp);
            docElement.setAttributeNode(syncTimeAttr);
        }
        return configXML;
    }

    private synchronized String getSyncDetails(String selectName, String deleteData)
    {
        // Formats the first row under selectName as tab-indented "key - value" lines ending in CR
        // LF, skipping _id and isdirty. For example,
        // {"WO":[{"_id":"3","WONUM":"1001","STATUS":null}]} gives "\tWONUM - 1001\r\n\tSTATUS -
        // \r\n". Any parse problem yields an empty string.
        String deleteDetails = "";
        try
        {
            if(deleteData != null && deleteData.length()>0 && selectName!= null &&
                    selectName.length()>0)
            {
                JSONArray mList = new JSONObject(deleteData).getJSONArray(selectName);
                JSONObject  delRecord = (JSONObject) mList.get(0);

                if(delRecord!=null)
                {
                    Iterator<String> rowKeys = delRecord.keys();
                    String columnValue;
                    while(rowKeys.hasNext())
                    {
                        String rowKey = rowKeys.next();
                        if(delRecord.isNull(rowKey))
                            columnValue = "";
                        else
                            columnValue = delRecord.getString(rowKey);
                        if(rowKey.equalsIgnoreCase("_id") || rowKey.equalsIgnoreCase("isdirty"))
                            continue;
                        deleteDetails = deleteDetails +"\t" + rowKey +" - "+ columnValue +"\r\n";
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
        return deleteDetails;
    }


    private String getDBTxServerTimeStamp(SQLiteDatabase db) {
        // Returns null when TBL_TXTIME is missing or empty. Only the first row is read.
        String sRetDBServerTS = null;

        try {
            boolean bTblExist = EZMaxDBHelper.checkTableExist(db, "TBL_TXTIME");
            if ( !bTblExist )
                return sRetDBServerTS;

            String selectQuery = "SELECT * FROM TBL_TXTIME";
            Cursor cursor = db.rawQuery(selectQuery, null);
            String sServerTSTag = "TXTIMESTAMP";
            String sServerTSFmtTag = "TXTIMESTAMPFORMAT";

            if (cursor.moveToFirst()) {
                sRetDBServerTS = cursor.getString(cursor.getColumnIndex(sServerTSTag));
                mDBTxServerTSFormat = cursor.getString(cursor.getColumnIndex(sServerTSFmtTag));
            }

            cursor.close();

            // Without the cached offlineconfig.xml there is no local time to compare, so the
            // database value is returned as read.
            bTblExist = EZMaxMediaUtil.bFileExistInMedia(mAppContext.getCacheDir().toString(), "offlineconfig.xml");
            if (!bTblExist)
                return sRetDBServerTS;

            // The pattern from TBL_TXTIME also parses the local time, so both strings must use it.
            // An unparsable string throws and is wrapped below.
            if (mDBTxServerTSFormat == null || mDBTxServerTSFormat.length() == 0)
                mDBTxServerTSFormat = "MM/dd/yyyy HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(mDBTxServerTSFormat, Locale.getDefault());

            // Compare to local time, if it is latest, will use this time instead of server one.
            String sLocalTS = getLastTimeStampFromLocalConfigXML();
            // If the local time parses to a later instant than the server value, it is returned
            // instead. An empty server value counts as 0, so any local time wins over it.
            if (sLocalTS != null && sLocalTS.length() > 0) {
                long lLocalTS = sdf.parse(sLocalTS).getTime();
                long lServerTS = 0;
                if (sRetDBServerTS != null && sRetDBServerTS.length() > 0)
                    lServerTS = sdf.parse(sRetDBServerTS).getTime();
                System.out.println("local: " + lLocalTS + ", server: " + lServerTS);
                if (lLocalTS > lServerTS) {
                    String sLogMsg = "local time grabbed: " + sLocalTS;
                    System.out.println(sLogMsg);
                    sRetDBServerTS = sLocalTS;
                }
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_db_timestamp), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return sRetDBServerTS;
    }

    private String getLastTimeStampFromLocalConfigXML() {
        // Reads the sync-time attribute from the root of the cached offlineconfig.xml. A missing
        // file is an error, while an empty file gives null.
        String sLastTimeStamp = null;

        try {
            boolean bTblExist = EZMaxMediaUtil.bFileExistInMedia(mAppContext.getCacheDir().toString(), "offlineconfig.xml");
            if (!bTblExist)
                throw new RuntimeException(mAppContext.getString(R.string.previous_syncing_info_not_exist));

            String sLastSyncTxTime = EZMaxMediaUtil.readStringFromFileStorage(mAppContext.getCacheDir().toString(),
                    "offlineconfig.xml");
            if (sLastSyncTxTime != null && sLastSyncTxTime.length() > 0) {
                Document lastSyncTxTimeDoc = EZMaxXMLUtil.getXMLDocfromString(sLastSyncTxTime);
                Element ndOfflineConfig = lastSyncTxTimeDoc.getDocumentElement();
                String sTimeAttrName = mAppContext.getString(R.string.offline_config_synctime_attr_name);
                sLastTimeStamp = EZMaxXMLUtil.getAttributeValue(ndOfflineConfig, sTimeAttrName);
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_last_sync_time), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return sLastTimeStamp;
    }

    private int getNumDownloadTryLimit(Document xmlOfflineConfig) {
        // Starts from the field's current value, so the default survives when the downloads
        // element or a numeric trylimit is missing. For example, trylimit="abc" keeps 6 and
        // trylimit="3" gives 3. Only an XPath failure escapes as an exception.
        int nRetNumDowntryLimit = mDBDownloadTryLimt;

        try {
            // get download tag
            String sDownloadXPath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/"
                    + mAppContext.getString(R.string.offline_config_downloads_tag_name);
            Node ndDownloads = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(xmlOfflineConfig, sDownloadXPath);
            if (ndDownloads == null)
                return nRetNumDowntryLimit;

            // get downloads/trylimit attribute
            String sDownLoadTryLimit = EZMaxXMLUtil.getAttributeValue(ndDownloads, "trylimit");

            // parse
            try {
                nRetNumDowntryLimit = Integer.parseInt(sDownLoadTryLimit);
            }
            catch (Exception e) {
                // Don't do anything here, just use default settings.
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_download_try_limit), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return nRetNumDowntryLimit;
    }

    private long getPollInterval(Document xmlOfflineConfig) {
        // Same fallback rule as the try limit. For example, pollinterval="60000" gives 60000,
        // while a missing or non-numeric value keeps 0.
        long lRetPollIntervalLimit = mPollInterval;

        try {
            // get download tag
            String sDownloadXPath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/"
                    + mAppContext.getString(R.string.offline_config_downloads_tag_name);
            Node ndDownloads = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(xmlOfflineConfig, sDownloadXPath);
            if (ndDownloads == null)
                return lRetPollIntervalLimit;

            // get downloads/pollinterval attribute
            String sPollIntervalLimit = EZMaxXMLUtil.getAttributeValue(ndDownloads, "pollinterval");

            // parse
            try {
                lRetPollIntervalLimit = Long.parseLong(sPollIntervalLimit);
            }
            catch (Exception e) {
                // Don't do anything here, just use default settings.
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_poll_interval), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return lRetPollIntervalLimit;
    }

    private int getFileExpDays(Document xmlOfflineConfig) {
        int nRet = mFileExpDays;

        try {
            String sATTACH_DELETEXPath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name)
                    + "/"
                    + mAppContext.getString(R.string.offline_config_downloads_tag_name)
                    + "/"
                    + mAppContext.getString(R.string.offline_config_attachment_download_tag_name)
                    + "/"
                    + mAppContext.getString(R.string.offline_config_attachment_exp_days_tag_name);

            // Reads mXmlOfflineConfig rather than the parameter. Unlike the two helpers above, a
            // present but non-numeric or empty value is not tolerated and becomes a
            // RuntimeException.
            NodeList ndlExpDays = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, sATTACH_DELETEXPath);
            if ( ndlExpDays != null && ndlExpDays.getLength() > 0 ) {
                Node nd = ndlExpDays.item(0);
                nd = nd.getFirstChild();
                String sExpDays = nd.getNodeValue();
                nRet = Integer.parseInt(sExpDays);
            }
        }
        catch (Exception e) {
            String sErrMsg = String.format(mAppContext.getString(R.string.unable_get_file_delete_time), e.getMessage());
            throw new RuntimeException(sErrMsg);
        }

        return nRet;
    }

    // Builds {"TRANSACTIONS":[ [{..row..}, ..], .. ]} from the backup database;
    // TRANSACTIONS is an empty array if building fails
    public JSONObject getTXJsonObj() {
        JSONObject upData = new JSONObject();

        // refresh the backup database
       EZMaxMediaUtil.bDeleteFile(DB_PATH_BAK);
       // The live file is copied to _BAK first, and the transactions below are read from that
       // copy, not from the live file.
       boolean bSuccess = EZMaxMediaUtil.bCopyFile(EZMaxDBHelper.DB_PATH, DB_PATH_BAK);

        // show in log
        String temp = "Backup DB is " + bSuccess;
        Log.d("Sqlite Sync Backup", temp);

        SQLiteDatabase dbLoca = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        SQLiteDatabase dbLocaBK = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);

        EZMaxDBHelper localdb = new EZMaxDBHelper(mAppContext);

        try {
            // Default batch size comes from resources
            int nBatchSize = 1; // default size is 1 which means no batch processing
            // The batch size starts from a string resource. A service element in the settings then
            // forces it to 1.
            String sTxDefaultBatchSize = mAppContext.getString(R.string.offline_config_tx_default_batch_size);
            if (sTxDefaultBatchSize != null && sTxDefaultBatchSize.length() > 0)
                nBatchSize = Integer.parseInt(sTxDefaultBatchSize);

            String sBatchSizeXPath = mAppContext.getString(R.string.offline_config_tx_settings_tag_name);
            String sWSName = null;
            NodeList ndlTxSettings = mXmlOfflineConfig.getElementsByTagName(sBatchSizeXPath);
            if ( ndlTxSettings.getLength() > 0 ) {
                Element elTxSettings = (Element)ndlTxSettings.item(0);

                NodeList ndlBatchSizes = elTxSettings.getElementsByTagName(mAppContext.getString(R.string.offline_config_tx_service_tag_name));
                if ( ndlBatchSizes.getLength() > 0 ) {
                    // A configured service forces a batch size of 1
                    Node ndServer = ndlBatchSizes.item(0);
                    String sServerName = "1";
                    nBatchSize = Integer.parseInt(sServerName);

                    // Get service name
                    Node ndService = ndServer.getFirstChild();
                    String sServiceName = ndService.getNodeValue();
                    sWSName = sServiceName;
                }
            }

            // Fall back to the default service name
            if (sWSName == null || sWSName.length() == 0)
                sWSName = mAppContext.getString(R.string.offline_config_tx_wsaction_call_name);

            // 1. get transaction entity
            // 2. loop transaction entity to build each transaction group
            String sGetTXWithEntity = "SELECT DISTINCT transentityname, transentityid, min(_id) AS transseq FROM TBL_TRANS "
                    + "WHERE usertoken = ? "
                    + "GROUP BY transentityname, transentityid ORDER BY min(_id)";

            Cursor csrTXDBWthEntity = dbLocaBK.rawQuery(sGetTXWithEntity, new String[] { String.valueOf(mLoginUserToken) });
            int nTXGroup = csrTXDBWthEntity.getCount();
            int nTXLoopTimes = 0;
            // The number of batches is the groups divided by the batch size, rounded up. 7 groups
            // with size 3 give 7/3 = 2, and 7 > 6 adds one, for 3 batches. A size of 0 leaves the
            // quotient at 0 and yields a single batch that takes every group.
            if (nBatchSize > 0)
                nTXLoopTimes = nTXGroup / nBatchSize; // 4/3=1
            if (nTXGroup > (nBatchSize * nTXLoopTimes))
                nTXLoopTimes++;

            JSONArray upSyncTransaction = new JSONArray();

            // Collects the _id of every transaction placed in the payload.
            // cleanEMMTXTableForBackground deletes exactly these later.
            mTXPollIds = new ArrayList<String>();

            for (int n = 1; n <= nTXLoopTimes; n++) {
                // Stop if the sync has to be cancelled
                if (getNeedKilled()) {
                    String temp2 = "Killed";
                    Log.d("Sqlite Sync isKilled", temp2);
                    break;
                }

                // Position of the first group in batch n. For example, size 3 makes batch 2 start
                // at position 3.
                int nIndex = (n - 1) * nBatchSize + 0;
                JSONArray txWithEntity = new JSONArray();
                if (nBatchSize > 1 && progressListener != null) {
                    String sProgress = String.format(mAppContext.getString(R.string.offlinesync_processing_transaction_group), Integer.toString(n), Integer.toString(nTXLoopTimes));
                    progressListener.onProgressUpdate(sProgress);
                }

                int nIndexInLoop = 0;
                // moveToPosition returns false past the last row, which ends a short final batch.
                while (csrTXDBWthEntity.moveToPosition(nIndex)) {
                    String sEntityname = csrTXDBWthEntity.getString(csrTXDBWthEntity
                            .getColumnIndex("transentityname"));
                    String sEntityid = csrTXDBWthEntity.getString(csrTXDBWthEntity
                            .getColumnIndex("transentityid"));

                    String sGetTXDB = "SELECT * FROM TBL_TRANS " + "WHERE usertoken = ?"
                            + " AND transentityname = ? " + "AND transentityid = ?"
                            + " ORDER BY _id";

                    Cursor csrTXDBWthEntityDet = dbLocaBK.rawQuery(sGetTXDB, new String[] {
                            String.valueOf(mLoginUserToken), String.valueOf(sEntityname), String.valueOf(sEntityid) });

                    // A group with no rows is skipped without counting against the batch, and the
                    // position moves on.
                    if (csrTXDBWthEntityDet.getCount() == 0) {
                        csrTXDBWthEntityDet.close();
                        nIndex++;
                        continue;
                    }

                    // !!!DON'T CHANGE ORDER CURSOR CHANGES============================================
                    // build JSON
                    while (csrTXDBWthEntityDet.moveToNext()) {
                        JSONObject txJson = new JSONObject(); // for every record
                        for (int iRet = 0; iRet < csrTXDBWthEntityDet.getColumnCount(); iRet++)
                            txJson.put(csrTXDBWthEntityDet.getColumnName(iRet),
                                    csrTXDBWthEntityDet.getString(iRet));

                        txWithEntity.put(txJson);

                        String temp4 = csrTXDBWthEntityDet.getString(csrTXDBWthEntityDet.getColumnIndex("_id"));
                        mTXPollIds.add(temp4);
                    }

                    csrTXDBWthEntityDet.close();
                    // !!!DON'T CHANGE CURSOR CHANGES============================================

                    // Stop when the batch is full
                    if (nBatchSize > 0 && nIndexInLoop >= nBatchSize - 1) // < NOT <=
                        break;

                    nIndexInLoop++;
                    nIndex++;
                } // while

                // Each batch becomes one inner array of flat transaction rows, so TRANSACTIONS is
                // an array of arrays.
                upSyncTransaction.put(txWithEntity);
            } // batch TX for

            upData.put("TRANSACTIONS", upSyncTransaction);
        }catch (Exception e){
            e.printStackTrace();
            JSONArray blankJSONArray = new JSONArray();
            try{
                upData.put("TRANSACTIONS", blankJSONArray);
            } catch (JSONException je){
                je.printStackTrace();
            }
            return upData;
        }

        return upData;
    }


/*
 * An offline service class to perform an offline sync operation
 * (such as commit transactions to back-end server).
 * Commit transactions
 * Uploading files
 */

public boolean commitUserTransactionsToDB() { 
		
		// Entity groups per server round trip. The resource value overrides it, and a configured
		// service element then forces it to 1.
		int commitBatchSize = 1;	
		int commitBatchTotal = 0;		
		// 1-based number of the batch being sent.
		int x = 1;
		// Counts transactions reported as failed. Any non-zero count makes the method return false
		// once every batch is done.
		int failed_txs = 0;				
		String TX_ID = "";	
		
		try {
			// Reset on every call and filled only from TX_MAP replies. executeModification and
			// updateTempForSuccessTrans therefore see the mappings of the latest commit only.
			jsonMapResultArr = new JSONArray();

			// OFFLINE COMMIT LOGIC
			// ======================
			// Commit transactions FIFO sorted by min(ID), grouped by entity name and entity id.
			// Up to commitBatchSize entity groups are sent to the server in one round trip.
			
			// Only sync when the sync was not cancelled and we're online.
			if ( !this.getNeedKilled() && EZMaxHttpUtil.isInternetAvailable()) {	
				// Make a backup, delete any existing, then copy current.
				EZMaxMediaUtil.bDeleteFile( this.DB_PATH_BAK );
				// As in getTXJsonObj, transactions are read from this snapshot, while error marks
				// and deletes are written to the live file.
				Boolean res1 = EZMaxMediaUtil.bCopyFile( EZMaxDBHelper.DB_PATH, this.DB_PATH_BAK );
				Log.d( "Sqlite Sync Backup" , "Backup DB is " + res1 );
				// open database as read/write to be able to TXN update
				SQLiteDatabase EZMaxDB = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);	
				// The transactions to send are read from the backup DB.
				SQLiteDatabase EZMaxDBbak = SQLiteDatabase.openDatabase(this.DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);				
				EZMaxDBHelper ezdb = new EZMaxDBHelper(this.mAppContext);												
				Cursor t = null;
				Cursor c = null;	
				// Ids of the transactions committed on the server, removed from TBL_TRANS at the end.
				String deleteIds = null;
				try {
					// Read the tx_defaultbatch_size from config used to send n transactions at once to the server.	
				    String batch_size = this.mAppContext.getString(R.string.offline_config_tx_default_batch_size);					
					if ((null != batch_size) && (batch_size.length() > 0)){
						commitBatchSize = Integer.parseInt(batch_size);	
					}
					String txSettingsTag = this.mAppContext.getString(R.string.offline_config_tx_settings_tag_name);
					// Check to see if we have a custom EndPoint URL.
					NodeList nList = mXmlOfflineConfig.getElementsByTagName(txSettingsTag);
					int nLen = nList.getLength();
					String txSvr = null;
					if (nLen > 0) {
						Element eSettings = (Element)nList.item(0);
						String txSvrTag = this.mAppContext.getString(R.string.offline_config_tx_service_tag_name);
						NodeList nListSvr = eSettings.getElementsByTagName(txSvrTag);
						if (nListSvr.getLength() > 0) {
							Node eSvr = nListSvr.item(0);
							// A custom endpoint commits one entity group per round trip.
							String txSvrVer = "1";
							commitBatchSize = Integer.parseInt(txSvrVer);
							// A service element with no text throws here. The catch turns that
							// into a RuntimeException.
							String txSvrExt = eSvr.getFirstChild().getNodeValue();
							if (null != txSvrExt && txSvrExt.length() > 0){
								txSvr = ((String) txSvrExt).toString();	
							}
						}		
					}
					// Set the transaction endpoint server, may be custom or default wsaction call.
					if (null == txSvr || txSvr.length() == 0){
						txSvr = this.mAppContext.getString(R.string.offline_config_tx_wsaction_call_name);					
					}
					
					if (progressListener != null){
						progressListener.onProgressUpdate(this.mAppContext.getString(R.string.offlinesync_sending_transactions_to_server));
					}		
					//Find the current user's running total of transactions			
					int total = ezdb.getUserTxCount(this.mLoginUserToken);
					if (total == 0){
						
						if (progressListener != null){
							progressListener.onProgressUpdate(this.mAppContext.getString(R.string.offlinesync_no_transaction));
						}
						return true;
					} else {
						if (progressListener != null){
							String txFound = String.format(this.mAppContext.getString(R.string.offlinesync_transaction_found), Integer.toString(total));
							progressListener.onProgressUpdate(txFound);
						}
					}
					
					// Build the URL to the server based on our dynamic XML config
					String authToken = this.mEZMaxMobileSvrURL + "/" + txSvr + "?";
					// Add the URL encoded userToken from the login.
					authToken += "token=" + URLEncoder.encode( this.mLoginUserToken, "UTF-8" );					

					// SYNC TABLE DATA
					// ------------------
					// One row per entity name and entity id, in the order of their first transaction.
					String ssql = "SELECT DISTINCT transentityname, transentityid, min(_id) AS transseq FROM TBL_TRANS WHERE usertoken = ?" 
							+ " GROUP BY transentityname, transentityid ORDER BY min(_id)";
					t = EZMaxDBbak.rawQuery(ssql, new String[] { this.mLoginUserToken });
					// From here on, total counts entity groups, not transactions. The batch count
					// rounds total over commitBatchSize up, so 5 groups in size 2 give 3 batches.
					total  = t.getCount();
					// Figure out our commit groups.
					if (commitBatchSize > 0){
						commitBatchTotal = total/commitBatchSize;	
					}
					if (total > commitBatchSize * commitBatchTotal){
						commitBatchTotal = commitBatchTotal + 1;
					} 
					while (x <= commitBatchTotal) { 
						if (this.getNeedKilled()){
							Log.d("Sqlite Sync isKilled", "Killed" );	
							break;
						} 
						// First entity group of this batch.
						int lowerLimit = ((x-1) * commitBatchSize);
						if (commitBatchSize > 1){
							
							if (progressListener != null){
								progressListener.onProgressUpdate( String.format(this.mAppContext.getString(R.string.offlinesync_processing_transaction_group), Integer.toString(x), Integer.toString(commitBatchTotal)) );
							}
						}
						JSONObject jsonEntityMain = new JSONObject();
						JSONArray jsonEntityArr = new JSONArray();
						int z = 0;
						// Drill down and get all JSON rows for the update by entityname and entityid
						while (t.moveToPosition(lowerLimit)){
							if (this.getNeedKilled()){
								Log.d("Sqlite Sync isKilled", "Killed" );	
								break;
							}
							String entityname = t.getString(t.getColumnIndex("transentityname"));
							String transentityid = t.getString(t.getColumnIndex("transentityid"));
							String strSQL = "SELECT * FROM TBL_TRANS WHERE usertoken = ?" 
									+ " AND transentityname = ? AND transentityid = ? ORDER BY _id" ;	
							c = EZMaxDBbak.rawQuery(strSQL, new String[] { this.mLoginUserToken, entityname, transentityid });
							if (c.getCount() == 0){
								c.close();
								continue;
							}
							// It is possible for multiple transactions to be created with one update statement.
							while (c.moveToNext()) {
								if (this.getNeedKilled()){
									Log.d("Sqlite Sync isKilled", "Killed" );	
									break;
								}
								JSONObject jsonObject = new JSONObject();
								// Add every column in the database row as a JSONObject in an array
								for (int i=0; i<c.getColumnCount();  i++){	
									// Columns are copied by name with string values, so the server
									// receives each TBL_TRANS row as a flat JSON object.
									String row = c.getColumnName(i);												
									jsonObject.put(row, c.getString(i));	
								}
								// add this row to the array
								jsonEntityArr.put(jsonObject);
							}
							// close the active cursor
							c.close();
							// Stops after commitBatchSize groups. z counts the groups already
							// taken in this batch.
							if (commitBatchSize > 0 && z >= commitBatchSize - 1){
								break;    // the batch is full
							}
							z++;
							lowerLimit = lowerLimit + 1;
						}
						// Place all rows into an array under TRANSACTIONS.
						jsonEntityMain.put("TRANSACTIONS", jsonEntityArr);
						LinkedHashMap<String, String> lParms = new LinkedHashMap<String, String>();	
						lParms.put("jsonParam", jsonEntityMain.toString());	
						JSONObject jsonResult = EZMaxHttpUtil.getJSONHttpPost(authToken, lParms);	
									
						// No reply aborts the whole commit. The catch still deletes the ids that
						// earlier batches had already confirmed.
						if (jsonResult == null) {
							throw new RuntimeException(this.mAppContext.getString(R.string.runtime_transaction_processing_no_response));
						} else {
							Log.d("JsonTxResult", jsonResult.toString());	
						}
						
						// TX_MAP holds the server ids for the temporary ids used offline.
						if ( !jsonResult.has("TX_MAP") ){
							Log.d("Sqlite Trans", "There is no TX_MAP");	
						} else if ( (jsonResult.optJSONArray("TX_MAP")).length()!=0 ) {
							JSONArray jsonResultMapArr = jsonResult.optJSONArray("TX_MAP");
							for (int idx = 0; idx < jsonResultMapArr.length(); idx++) {
								JSONObject jsonObject = jsonResultMapArr.getJSONObject(idx);
								this.jsonMapResultArr.put(jsonObject);	
							}
							Log.d("JSON TX_MAP", this.jsonMapResultArr.toString() );	
						} else {
							Log.d("Sqlite Trans", "TX_MAP is empty");
						}
							

						JSONArray jsonResultArr = jsonResult.optJSONArray("TRANSACTIONS");
						// An empty or missing TRANSACTIONS array means the server sent a single
						// error object. Its transerror text is surfaced in the exception, which
						// ends the commit.
						if (jsonResultArr == null || jsonResultArr.length() == 0){		// If there was an error processing the message
							JSONObject jsonEZMaxMobileTxnErrObj = jsonResult.optJSONObject("TRANSACTIONS");
							if (jsonEZMaxMobileTxnErrObj == null){
								throw new RuntimeException(this.mAppContext.getString(R.string.runtime_no_transaction_response_returned));
							}else{
								// If the JSON TRANSACTIONS array is null, we will have a single entity with an error returned to sync from.	
								if (jsonEZMaxMobileTxnErrObj.has("transerror")){
									String transError = jsonEZMaxMobileTxnErrObj.getString("transerror");
									if (transError != null && transError.length()>0){
										throw new RuntimeException(String.format(this.mAppContext.getString(R.string.runtime_transaction_processing_error), transError));
									}else{
										throw new RuntimeException(this.mAppContext.getString(R.string.runtime_unknown_transaction_error));
									}
								} else {
									throw new RuntimeException(this.mAppContext.getString(R.string.runtime_no_transaction_response_returned));
								}
							}
						} else {
							// Parse each of the returned transaction ID values and match them to the local transactions.
							for (int analyze1 = 0; analyze1 < jsonResultArr.length(); analyze1++) {
								if (this.getNeedKilled()){
									Log.d("Sqlite Sync isKilled", "Killed" );	
									break;
								} else {
									JSONObject jsonObject = jsonResultArr.getJSONObject(analyze1);
									if ( jsonObject.has("_id")  ){
										TX_ID = jsonObject.getString("_id");
										String ssqlCondition1 = "SELECT * FROM TBL_TRANS WHERE usertoken = ? AND _id = ?"; 					
										// Looked up in the backup copy, which holds the rows that
										// were sent in this commit.
										Cursor checkCursor = EZMaxDBbak.rawQuery(ssqlCondition1, new String[] { this.mLoginUserToken, TX_ID });
										if (checkCursor.getCount()>0){
											checkCursor.moveToFirst();									
										}
										String lastTransError = null;
										if (jsonObject.has("transerror")){
											lastTransError = jsonObject.getString("transerror");
										}
										if (lastTransError != null && lastTransError.length() > 0){
											String httpErr = String.format(this.mAppContext.getString(R.string.offlinesync_syncTxErr), TX_ID, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), lastTransError);													
											String txDetails = this.getSyncDetails(checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transjsonrequest")));
											if (progressListener != null){
												String errorMessage = String.format(this.mAppContext.getString(R.string.offlinesync_transaction_failed_known_log), TX_ID, lastTransError, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transentityid")));
												progressListener.onProgressUpdate( errorMessage, httpErr + "\r\n" + txDetails);
											}	
											failed_txs = failed_txs +1;
											// save this last failure to the transaction table.
											String sql ="UPDATE TBL_TRANS SET lasttranserror = '" + lastTransError.replace("'","''") + "'";
											sql += " WHERE _id = " + checkCursor.getString(checkCursor.getColumnIndex("_id"));
											EZMaxDB.execSQL(sql);												
										}else if (jsonObject.has("transsuccess")){
											// Success with fileuploadinfo delays the row's
											// deletion until the attachment upload succeeds.
											// Without it, the row is queued for deletion at once.
											if (jsonObject.has("fileuploadinfo")){
												// The transaction succeeded, now upload its attachment.
												JSONObject jsonFileObj = jsonObject.getJSONObject("fileuploadinfo");
												String u_ID = jsonFileObj.optString("_ID");
												String u_DOCSERVERPOSTURL = jsonFileObj.optString("DOCSERVERPOSTURL");
												String u_OWNERENTITYID = jsonFileObj.optString("OWNERENTITYID");
												String u_DOCNAME = jsonFileObj.optString("DOCNAME");
												String u_DOCDESCRIPTION = jsonFileObj.optString("DOCDESCRIPTION");
												String u_DOCURLNAME = jsonFileObj.optString("DOCURLNAME");
												String u_DOCTYPE = jsonFileObj.optString("DOCTYPE");
				
												// DOCURLNAME is the local path of the file to upload.
												if ( (null != u_ID && u_ID.length() > 0) && (null != u_DOCSERVERPOSTURL && u_DOCSERVERPOSTURL.length() > 0)
														&& (null != u_DOCURLNAME && u_DOCURLNAME.length() > 0) && (null != u_DOCTYPE && u_DOCTYPE.length() > 0) ) { 
													if (progressListener != null){
														progressListener.onProgressUpdate(String.format(this.mAppContext.getString(R.string.offlinesync_trying_upload_attachment_transaction), TX_ID, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transentityid"))));
													}
													String mimeType = null;
													if (null != u_ID && u_ID.length() > 0){
														// The extension is the text after the last dot, so
														// "/sdcard/a.photo.jpg" gives "jpg". A path with no
														// dot yields the whole path.
														String extension = u_DOCURLNAME.substring(u_DOCURLNAME.lastIndexOf(".") + 1);
														if (extension != null){
															mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
															if (mimeType != null){
																Log.d("Type", mimeType);
															}
														}
													}
													File file;
													// Non-images and unknown types are uploaded
													// unchanged from their local path.
													if (mimeType == null || !mimeType.contains("image")){
														file = new File(u_DOCURLNAME);
													} else {
														// Large images are scaled down to a width of 1024 unless compression is turned off.
														Bitmap bitmap = BitmapFactory.decodeFile(u_DOCURLNAME);
														if (bitmap != null && PreferenceManager.getDefaultSharedPreferences(this.mAppContext).getBoolean("compressAttachment", true)
																&& bitmap.getWidth() > 1024){
															// For example, a 2048x1536 image scales by 0.5 to
															// 1024x768 and is written to
															// <cache>/IP_Photo_Tmp.jpg. Narrower images, or
															// compressAttachment set false, keep the original
															// file.
															float scale = (float) 1024 / bitmap.getWidth();
															file = EZMaxMediaUtil.getConvertedFileFromBmp(Bitmap.createScaledBitmap(bitmap, 1024, (int) (bitmap.getHeight() * scale), false), 
																	this.mAppContext.getCacheDir() + "/IP_Photo_Tmp.jpg");
															System.out.println(file.length());
														} else {
															file = new File(u_DOCURLNAME);
														}
													}
													if (file.exists()){
														// The post URL from the server reply goes through
														// fixEMMServerUrlEncoding before use, and the file's
														// own name is sent as the upload name.
														String uploadResult = EZMaxHttpUtil.doMaxWOFileHttpPost(EZMaxHttpUtil.fixEMMServerUrlEncoding(u_DOCSERVERPOSTURL), 
																u_OWNERENTITYID, u_DOCNAME, u_DOCDESCRIPTION, u_DOCTYPE, file.getName(), file);
														JSONObject jsonUploadResult = null;
														if (uploadResult != null){
															jsonUploadResult = new JSONObject(uploadResult);
														}
														// An empty message means the upload succeeded.
														if (jsonUploadResult != null && jsonUploadResult.getString("message").equalsIgnoreCase("")){
															if (deleteIds != null && deleteIds.length() > 0 ){
																deleteIds = deleteIds + "," + checkCursor.getString(checkCursor.getColumnIndex("_id"));	
															} else {
																deleteIds = checkCursor.getString(checkCursor.getColumnIndex("_id"));	
															}
															if (progressListener != null){
																progressListener.onProgressUpdate(String.format(this.mAppContext.getString(R.string.offlinesync_upload_succesfully), TX_ID));
															}
															String docSQL = "UPDATE EMMDOCINFO SET isdirty = 0";
															Object[] docArgs = new Object[] { u_ID };
															// When the server returns DOCINFOID, the local
															// document row is linked to it and marked downloaded
															// and accessed. Otherwise only isdirty is cleared.
															// In both cases the row is matched on _id = u_ID.
															if (jsonUploadResult.has("DOCINFOID") && !jsonUploadResult.isNull("DOCINFOID")){
																docSQL = "UPDATE EMMDOCINFO SET isdirty = 0, docinfoid = ?" 
																		+ ", requested = 0, downloaded = 1, accessed = 1";
																docArgs = new Object[] { jsonUploadResult.get("DOCINFOID"), u_ID };
															}
															EZMaxDB.execSQL(docSQL + " WHERE _id = ?", docArgs);
														} else {
															if (progressListener != null){
																progressListener.onProgressUpdate(String.format(this.mAppContext.getString(R.string.offlinesync_failed_upload), TX_ID));
															}
															failed_txs = failed_txs +1;
															EZMaxDB.execSQL("UPDATE TBL_TRANS SET lasttranserror = 'Unknown Server While Uploading Attachment' WHERE _id = " 
																	+ checkCursor.getString(checkCursor.getColumnIndex("_id")));
														}
													} else {
														if (progressListener != null){
															progressListener.onProgressUpdate(String.format(this.mAppContext.getString(R.string.offlinesync_photo_not_found), TX_ID));
														}
														failed_txs = failed_txs +1;
														EZMaxDB.execSQL("UPDATE TBL_TRANS SET lasttranserror = 'Image file not found' WHERE _id = " 
																+ checkCursor.getString(checkCursor.getColumnIndex("_id")));
													}
												} else {
													String httpErr = String.format(this.mAppContext.getString(R.string.offlinesync_syncTxErr), TX_ID, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), lastTransError);
													String txDetails = this.getSyncDetails(checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transjsonrequest")));
													if (progressListener != null){
														String errorMessage = String.format(this.mAppContext.getString(R.string.offlinesync_missing_required_params), TX_ID, lastTransError, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transentityid")));
														progressListener.onProgressUpdate( errorMessage, httpErr + "\r\n" + txDetails);
													}
													failed_txs = failed_txs +1;
													EZMaxDB.execSQL("UPDATE TBL_TRANS SET lasttranserror = 'Missing Required Params for Uploading Attachments (Server Post Url or Local File Url Missing)' WHERE _id = " 
															+ checkCursor.getString(checkCursor.getColumnIndex("_id")));
												}
											} else {
												// Successfully committed, flag the transaction for delete from TBL_TRANS.
												if (deleteIds != null && deleteIds.length() > 0 ){
													deleteIds = deleteIds + "," + checkCursor.getString(checkCursor.getColumnIndex("_id"));	
												} else {
													deleteIds = checkCursor.getString(checkCursor.getColumnIndex("_id"));	
												}
												String txDetails = this.getSyncDetails(checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transjsonrequest")));	
												if (progressListener != null){
													String sResult = String.format(this.mAppContext.getString(R.string.offlinesync_successfully_sync_transaction), TX_ID, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transentityid")));	
													progressListener.onProgressUpdate( sResult, txDetails);
												}
											}
										} else {
											// Neither an error nor a success was returned for this transaction.
											String httpErr = String.format(this.mAppContext.getString(R.string.offlinesync_syncTxErr), TX_ID, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), lastTransError);
											String txDetails = this.getSyncDetails(checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transjsonrequest")));
											if (progressListener != null){
												String errorMessage = String.format(this.mAppContext.getString(R.string.offlinesync_transaction_failed_unknown_log), TX_ID, checkCursor.getString(checkCursor.getColumnIndex("syncaction")), checkCursor.getString(checkCursor.getColumnIndex("entityname")), checkCursor.getString(checkCursor.getColumnIndex("transentityid")));
												progressListener.onProgressUpdate( errorMessage, httpErr + "\r\n" + txDetails);
											}
											failed_txs = failed_txs +1;
											EZMaxDB.execSQL("UPDATE TBL_TRANS SET lasttranserror = 'Unknown Server Error' WHERE _id = " 
													+ checkCursor.getString(checkCursor.getColumnIndex("_id")));
										}
										checkCursor.close();
									}
								}
							}
						}
						x += 1;
					}
					t.close();
					
					// Remove every committed transaction from the transaction table.
					if (deleteIds != null &&  deleteIds.length() > 0 ){
						EZMaxDB.delete("TBL_TRANS", "_id in (" + deleteIds + ")" , null);
					}
				
	    			if (failed_txs == 0){
	    				if (progressListener != null){
	    					progressListener.onProgressUpdate(this.mAppContext.getString(R.string.offlinesync_sync_successfully));
	    				}
	    				return true;
	    			} else {
	    				if (progressListener != null){
	    					progressListener.onProgressUpdate(String.format(this.mAppContext.getString(R.string.offlinesync_compelet_with_errors), Integer.toString(failed_txs)));
	    				}
	    				return false;
	    			}
				} catch(Exception e2) {
					// On failure, transactions the server already accepted are still removed from
					// the live table before the error is rethrown.
					if (deleteIds != null &&  deleteIds.length() > 0) {
						EZMaxDB.delete("TBL_TRANS", "_id in (" + deleteIds + ")" , null);
					} 
					throw new RuntimeException(String.format(this.mAppContext.getString(R.string.runtime_commit_transactions), e2.getMessage()));
				} finally {
					// Both handles are closed on every path out of the inner try, including the
					// early return when no transactions exist.
					EZMaxDB.close();
					EZMaxDBbak.close();
				}
			} else {
				// Being offline is recorded as AUTOSYNCERROR in preferences. A cancel on its own
				// only logs and returns false.
				if ( !EZMaxHttpUtil.isInternetAvailable()) {
					final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.mAppContext);		
					SharedPreferences.Editor editor = settings.edit();
					SharedPreferences.Editor editor2 = settings.edit();
					editor2.putString("AUTOSYNCERROR", this.mAppContext.getString(R.string.unable_reach_server_check_connection));
					editor2.commit();
				}
				Log.d("Sqlite Sync isKilled", "Killed" );
			}  
			
			return false;
		} catch (Throwable undeclared$) {
			// Rethrows any Throwable unchanged. rethrow$ throws through an unchecked generic cast,
			// so checked exceptions pass without a throws clause.
			throw rethrow$(undeclared$);
		}
	}

    public void resetEntitiesForDeltaSyncAction(Document xmlOfflineConfig) {
        String entityDefsTagName = mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String entityTagName = mAppContext.getString(R.string.offline_config_entity_tag_name);

        EZMaxDBHelper EZDBHelper = new EZMaxDBHelper(mAppContext);
        // Works on the backup file, not the live one. The handle is closed in finally.
        SQLiteDatabase SQLDB = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            List<String> allTableNameList = EZMaxXMLUtil.getListTableNames(xmlOfflineConfig, entityTagName);
            for (int i=0; i< allTableNameList.size(); i++) {

                // Get table name
                String tableName = allTableNameList.get(i);
                // Only process entities that take part in delta sync
                if (EZMaxXMLUtil.bEntityContainsDelta(xmlOfflineConfig,(entityDefsTagName + "/" + entityTagName),tableName)) {

                    // Grab the autokey columns
                    List<String> autokeyColumns = EZMaxXMLUtil.getListEntityAutoKeyCols(xmlOfflineConfig, (entityDefsTagName + "/" + entityTagName), tableName);

                    // Delete the autokey rows for each autokey column
                    for (int j=0; j< autokeyColumns.size(); j++) {
                        // Each auto-key column of the entity is passed with the user token to the
                        // helper, which deletes the matching rows in the backup.
                        EZDBHelper.deleteUserEntityTableAutokeyRows(tableName, autokeyColumns.get(j), mLoginUserToken, SQLDB);
                    }

                    // Get the table unique key column
                    String allTableUniqueKeyCol = EZMaxXMLUtil.getTableUniqueKeyCol(xmlOfflineConfig, (entityDefsTagName + "/" + entityTagName), tableName);
                    // Skip tables without a unique key column
                    if ((allTableUniqueKeyCol!=null) && (allTableUniqueKeyCol.length() > 0)) {

                        // Delete locally created rows
                        EZDBHelper.deleteLocallyCreatedUniqueKeyRows(tableName, allTableUniqueKeyCol, mLoginUserToken, SQLDB);
                    }

                    // Clear the dirty flag on the remaining rows
                    EZDBHelper.markUserEntityTableRowsDirty(tableName, false, SQLDB);
                }
            }
        } catch (Exception e) {
            Log.d("Sqlite Sync Reset", "Exception: " + e.toString());
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_reset_entity_table), e.getMessage()));
        } finally {
            SQLDB.close();
        }
    }

    public boolean resetAllIsDirtyFlag(Document alltable, SQLiteDatabase backupdb) {
        // Clear the dirty flag on all entity tables and on the document info table
        boolean retVal = true;
        mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String stEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
        EZMaxDBHelper myDB = new EZMaxDBHelper(mAppContext);

        // Cancellation returns false before anything is changed. Otherwise the method returns true
        // or throws.
        if (getNeedKilled()) {
            // Just return, leaving the remaining steps undone..
            Log.d("Sqlite Sync isKilled", "Killed");
            return false;
        }
        try {
            //First get all table name

            List<String> entityTableNameList = EZMaxXMLUtil.getListTableNames (alltable,stEntity);
            for ( int i=0; i< entityTableNameList.size(); i++) {
                //Get table name
                String table = entityTableNameList.get(i);
                // Uses the caller's open handle and leaves closing it to the caller.
                myDB.markUserEntityTableRowsDirty(table,false, backupdb);
            }

            Cursor cursorID = backupdb.rawQuery("SELECT _id FROM EMMDOCINFO", null);
            while (cursorID.moveToNext()) {
                backupdb.execSQL("UPDATE EMMDOCINFO SET isdirty = 0 WHERE _id = " + cursorID.getColumnName(0));
            }

        } catch ( Exception e) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_reset_entity_table), e.getMessage()));
        }
        return retVal;
    }

    public boolean setIsDirtyFlag(Document xmlAll){
        boolean retVal = false;
        try{
            SQLiteDatabase myEZDB = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            // One row per distinct combination of entity table, record id, transaction entity and
            // transaction id for this user, read from the live file.
            Cursor cursor = myEZDB.rawQuery("SELECT DISTINCT entityname, entityid, transentityname, transentityid FROM TBL_TRANS WHERE usertoken = ?", new String[] { String.valueOf(mLoginUserToken) });
            String stTableName, stKeyValue,stUniqueKeyCol, stParent, stEntityName, stEntityKey;

            EZMaxDBHelper myDB = new EZMaxDBHelper(mAppContext);
            while (cursor.moveToNext()){
                stTableName = cursor.getString(cursor.getColumnIndex("entityname"));
                stKeyValue = cursor.getString(cursor.getColumnIndex("entityid"));
                stEntityName = cursor.getString(cursor.getColumnIndex("transentityname"));
                stEntityKey = cursor.getString(cursor.getColumnIndex("transentityid"));
                Log.d("Sqlite Sync", "EntityTable: " + stTableName + " EntityId: " + stKeyValue);
                stUniqueKeyCol = getUniqueKeyColumn(stTableName);
                // getTopParentKey throws for a transaction entity or key missing from the
                // configuration. The catch then ends the method with false.
                stParent = getTopParentKey(stEntityName, stEntityKey);
                Log.d("Sqlite Sync", "UniqueKeyCol: " + stUniqueKeyCol  + " parentKeyCol: " +  stParent);
                // Marks the record itself dirty first. Then the helper marks its parent records,
                // using the parentkeycol found for the transaction entity.
                myEZDB.execSQL("UPDATE " + stTableName  +  " SET ISDIRTY = 1" + " WHERE " + stUniqueKeyCol + " = ?", new Object[] { String.valueOf(stKeyValue) });
                myDB.markEMMEntityTableAllParentsDirty(stTableName,stParent, stUniqueKeyCol, stKeyValue, myEZDB);
            }
            myEZDB.close();
            retVal = true;
        } catch (Exception ex){
            Log.d("Sqlite Sync", ex.toString());
        }
        return retVal;
    }

    public String getUniqueKeyColumn(String stEntityName){
        String strQuery, retVal = "";
        try{
            mAppContext.getString(R.string.offline_config_entity_tag_name);

            // XPath, for example "//<defs>/<entity>[@name='WO']/COLUMNS/COLUMN[@uniquekey='Y']".
            // The first match's text is returned, and "" when nothing matches or evaluation fails.
            strQuery = "//" + mAppContext.getString(R.string.offline_config_entity_defs_tag_name)    +"/" + mAppContext.getString(R.string.offline_config_entity_tag_name) +  "[@name='"+ stEntityName  +"']/COLUMNS/COLUMN[@uniquekey='Y']";
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node node = (Node) xpath.evaluate(strQuery, this.mXmlOfflineConfig, XPathConstants.NODE);
            if (node != null){
                retVal = node.getFirstChild().getNodeValue();
            }
        }
        catch (Exception ex){
            Log.d("Sqlite Sync UniqueKey", ex.toString());
        }
        return retVal;
    }

    public String getTopParentKey(String strEntityName, String strEntityKey)
    {
        try
        {
            if ((strEntityName == null) || (strEntityName.equalsIgnoreCase("")))
            {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_missing_param_search_entity_name_missing));
            }
            if ((strEntityKey == null) || (strEntityKey.equalsIgnoreCase("")))
            {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_missing_param_search_entity_key_missing));
            }
            // The predicate selects a COLUMNS element that contains a COLUMN with that text.
            // XPathConstants.NODE then returns the first COLUMN of it in document order, and its
            // parentkeycol attribute is the result.
            String str = "//" + mAppContext.getString(R.string.offline_config_entity_defs_tag_name) + "/" + mAppContext.getString(R.string.offline_config_entity_tag_name) + "[@name='" + strEntityName + "']/COLUMNS[COLUMN='" + strEntityKey + "']/COLUMN";
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node node = (Node)xpath.evaluate(str, this.mXmlOfflineConfig, XPathConstants.NODE);
            if (node == null) {
                throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_missing_column_in_offline_definitions), new Object[] { strEntityKey }));
            }
            return EZMaxXMLUtil.getAttributeValue(node, "parentkeycol");
        }
        catch (Exception ex)
        {
            // Every failure, including the parameter checks above, leaves as a RuntimeException
            // wrapping the original.
            throw new RuntimeException(ex);
        }
    }

    public Hashtable<String, String> getParentKeyColPair(String strEntityName)
    {
        // Maps column text to parentkeycol for each COLUMN of the named entity, matching the name
        // ignoring case. For example, <COLUMN parentkeycol="SITEID">ORGID</COLUMN> gives ORGID ->
        // SITEID. Errors are logged, and whatever was collected is returned.
        Hashtable<String, String> retVal = new Hashtable();
        try
        {
            String stEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
            NodeList nodeList = mXmlOfflineConfig.getElementsByTagName(stEntity);
            if (nodeList.getLength() > 0 )
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node node1 = nodeList.item(i);
                    if (EZMaxXMLUtil.getAttributeValue(node1, "name").equalsIgnoreCase(strEntityName))
                    {
                        Element element = (Element)node1;
                        NodeList nodeList2 = element.getElementsByTagName("COLUMN");
                        for (int j = 0; j < nodeList2.getLength(); j++)
                        {
                            Node node2 = nodeList2.item(j);
                            Element element2 = (Element)node2;
                            if (element2.hasAttribute("parentkeycol"))
                            {
                                String str = EZMaxXMLUtil.getAttributeValue(node2, "parentkeycol");

                                retVal.put(node2.getFirstChild().getNodeValue(), str);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("Exception", ex.toString());
        }
        return retVal;
    }

    public Hashtable<String, Hashtable<String, String>> getRelationshipFromEntity(String strEntityName)
    {
        // Scans every entity for COLUMNs whose sameasentity equals strEntityName, with exact case,
        // and keys each hit as column_entity_col, for example "ASSETNUM_ASSET_ASSETNUM". All keys
        // share one inner table, which holds a single entry whose value is the sameascol of the
        // last hit.
        Hashtable<String, Hashtable<String, String>> retVal = new Hashtable();

        try
        {

            Hashtable<String, String> relationshipData = new Hashtable();

            String strEntityDefs = mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
            String strEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
            List<String> entityTableNameList = EZMaxXMLUtil.getListTableNames(mXmlOfflineConfig, strEntity);
            for (int i = 0; i < entityTableNameList.size(); i++)
            {
                String strQuery = "//" + strEntityDefs + "/" + strEntity + "[@name='" + ((String)entityTableNameList.get(i)) + "']/COLUMNS/COLUMN[@sameasentity='" + strEntityName + "']";


                NodeList nodeList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, strQuery);
                for (int j = 0; j < nodeList.getLength(); j++)
                {
                    Node node = nodeList.item(j);
                    if ((node != null) && (node.getFirstChild() != null))
                    {
                        String str1 = EZMaxXMLUtil.getAttributeValue(node, "sameasentity");
                        String str2 = EZMaxXMLUtil.getAttributeValue(node, "sameascol");

                        String key = node.getFirstChild().getNodeValue() + "_" + str1 + "_" + str2;
                        relationshipData.put(str1, str2);
                        retVal.put(key, relationshipData);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    public ArrayList<String> getRelationshipArray(String strEntityName)
    {
        // Uses the same column_entity_col keys, built from the named entity's own COLUMNs that
        // carry both sameasentity and sameascol. Callers split them on "_" and read parts 0, 1 and
        // 2 as column, target entity and target column.
        ArrayList<String> retVal = new ArrayList();
        try
        {

            String stEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
            NodeList nodeList = mXmlOfflineConfig.getElementsByTagName(stEntity);
            if (nodeList.getLength() > 0 )
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node node1 = nodeList.item(i);
                    if (EZMaxXMLUtil.getAttributeValue(node1, "name").equalsIgnoreCase(strEntityName))
                    {
                        Element element = (Element)node1;
                        NodeList nodeList2 = element.getElementsByTagName("COLUMN");
                        for (int j = 0; j < nodeList2.getLength(); j++)
                        {
                            Node node2 = nodeList2.item(j);
                            Element element2 = (Element)node2;
                            if (element2.hasAttribute("sameasentity") && element2.hasAttribute("sameascol"))
                            {
                                String str1 = EZMaxXMLUtil.getAttributeValue(node2, "sameasentity");
                                String str2 = EZMaxXMLUtil.getAttributeValue(node2, "sameascol");
                                String key = node2.getFirstChild().getNodeValue() + "_" + str1 + "_" + str2;
                                retVal.add(key);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("Exception", ex.toString());
        }
        return retVal;
    }

    /**
     * Applies the mapped old/new values to the records of the backup database and then
     * replays the pending transactions of the backup database with those values.
     */
    public boolean executeModification() {
        try {

            if(getNeedKilled()) {
                Log.d("Sqlite Sync isKilled" , "Killed");
                return false;
            }

            ContentValues cv = null;
            Log.d("Sqlite Sync Execute", "Start ExecuteModification, FREEZE UI");
            // Opens the live file and attaches the backup as OrigDB. Record fixes go into OrigDB,
            // and the backup's pending transactions are then replayed against the new keys.
            SQLiteDatabase newDB = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

            // prepare
            newDB.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");

            // Null only before any commit in this process. After a commit it is an array, possibly
            // empty.
            if(jsonMapResultArr!=null) {

                // processTxMap rebuilds mProcessedTxMap, the per-entity column lists used below.
                // updateEMMDocInfo with false rewrites ownerentityid in the backup's EMMDOCINFO.
                processTxMap();
                updateEMMDocInfo(newDB, false);

                String TxSqlQueryLocal = "SELECT * FROM OrigDB.TBL_TRANS WHERE usertoken = ?";
                // Iterates each backup transaction of this user. Its record in the live file
                // supplies the current values that are compared against the mapping's old values.
                Cursor curLocal = newDB.rawQuery(TxSqlQueryLocal, new String[]{mLoginUserToken});

                while (curLocal.moveToNext()) {
                    // Get value from the transactions of the backup database
                    String entityName = curLocal.getString(curLocal.getColumnIndex("entityname"));
                    String entityId = curLocal.getString(curLocal.getColumnIndex("entityid"));
                    String TxEntityName = curLocal.getString(curLocal.getColumnIndex("transentityname"));
                    String UniqueIDColName = getUniqueKeyColumn(entityName);
                    Hashtable<String, String> parentColumnHash = getParentKeyColPair(entityName);
                    ArrayList<String> relationshipArr = getRelationshipArray(entityName);

                    // For a child transaction, the columns mapped for the transaction entity are
                    // added too. The list comes straight from mProcessedTxMap, so addAll extends
                    // the stored list for later rows as well.
                    ArrayList<String> colNameArr = mProcessedTxMap.get(entityName);
                    if(!entityName.equalsIgnoreCase(TxEntityName)) {
                        if (colNameArr != null) {
                            if (mProcessedTxMap.get(TxEntityName) != null)
                                colNameArr.addAll(mProcessedTxMap.get(TxEntityName));
                            else
                                Log.d("Sqlite Sync Cols", "There is no columns for TxEntityName");
                        } else {
                            colNameArr = mProcessedTxMap.get(TxEntityName);
                        }
                    }

                    Hashtable<String, String> currentValueHash = new Hashtable<String, String>();

                    try {
                        String entityNameOfJson = null;
                        String oldValue = null;
                        String newValue = null;
                        String UniqueIDValue = null;
                        String oldUniqueIDValue = null;
                        String sqlStatement = null;
                        String reInsertSqlStatement = null;
                        String sqlKeepRecord = null;
                        String whereClause = null;

                        // Read the current column values of the record from the main database
                        if (colNameArr != null) {
                            for (int i = 0; i < colNameArr.size(); i++) {
                                String TxSqlQueryNow = "SELECT " + colNameArr.get(i) + " FROM main." + entityName + " WHERE " + UniqueIDColName + "=?";
                                Cursor curNow = newDB.rawQuery(TxSqlQueryNow, new String[]{entityId});

                                while (curNow.moveToNext()) {
                                    String TxColValueNow = null;
                                    if (curNow.getString(curNow.getColumnIndex(colNameArr.get(i))) == null)
                                        TxColValueNow = "null";
                                    else
                                        TxColValueNow = curNow.getString(curNow.getColumnIndex(colNameArr.get(i)));

                                    currentValueHash.put(colNameArr.get(i), TxColValueNow);
                                }
                            }
                        }

                        Hashtable<String, String> parentKeyCurrentHash = new Hashtable<String, String>();

                        // Current values of the parent key columns, keyed by the parentkeycol
                        // name.
                        for (Enumeration<String> parentKeyProcess = parentColumnHash.keys(); parentKeyProcess.hasMoreElements(); ) {
                            String parentEntityName = parentKeyProcess.nextElement();
                            String parentColName = parentColumnHash.get(parentEntityName);

                            String TxSqlQueryNow = "SELECT " + parentColName + " FROM main." + entityName + " WHERE " + UniqueIDColName +" =?";
                            Cursor curNow = newDB.rawQuery(TxSqlQueryNow, new String[]{entityId});

                            while (curNow.moveToNext()) {
                                String TxColValueNow = null;
                                if (curNow.getString(curNow.getColumnIndex(parentColName)) == null)
                                    TxColValueNow = "null";
                                else
                                    TxColValueNow = curNow.getString(curNow.getColumnIndex(parentColName));

                                // Put parent column and the current parent value
                                parentKeyCurrentHash.put(parentColName, TxColValueNow);
                            }
                        }

                        Hashtable<String, String> relationshipHash = new Hashtable<String, String>();

                        // Current values of columns that reference another entity, keyed by the
                        // full relationship key.
                        for(int i=0; i < relationshipArr.size();i++) {
                            String relationshipValue = relationshipArr.get(i);
                            String[] relationshipArray = relationshipValue.split("_");
                            String thisColName = relationshipArray[0];

                            String TxSqlQueryNow = "SELECT " + thisColName + " FROM main." + entityName + " WHERE " + UniqueIDColName +" =?";
                            Cursor curNow = newDB.rawQuery(TxSqlQueryNow, new String[]{entityId});

                            while (curNow.moveToNext()) {
                                String TxColValueNow = null;
                                if (curNow.getString(curNow.getColumnIndex(thisColName)) == null)
                                    TxColValueNow = "null";
                                else
                                    TxColValueNow = curNow.getString(curNow.getColumnIndex(thisColName));

                                // Put the relationship and its current value
                                relationshipHash.put(relationshipArr.get(i), TxColValueNow);
                            }
                        }


                        cv = new ContentValues();
                        Hashtable<String, String> relationshipMapUpdateHash = new Hashtable<String, String>();

                        if (colNameArr != null) {
                            for (int i = 0; i < colNameArr.size(); i++) {
                                // A column whose current value equals a mapping's old value takes
                                // the new value. A match on the unique key also prepares the
                                // delete, existence check and re-insert that rename the record in
                                // OrigDB. For example, WONUM old OFFLN1 and new 1001 put
                                // WONUM=1001 into cv.
                                for (int a = 0; a < jsonMapResultArr.length(); a++) {
                                    JSONObject addMapObj = jsonMapResultArr.getJSONObject(a);
                                    entityNameOfJson = addMapObj.getString("entityname");
                                    if (entityNameOfJson.equalsIgnoreCase(entityName) || entityNameOfJson.equalsIgnoreCase(TxEntityName)) {
                                        JSONArray addMapColArr = addMapObj.getJSONArray("columns");
                                        for (int x = 0; x < addMapColArr.length(); x++) {
                                            JSONObject colObj = addMapColArr.getJSONObject(x);
                                            String colName = colObj.getString("column");
                                            newValue = colObj.getString("new");
                                            oldValue = colObj.getString("old");

                                            // Mapping with the apparent Col Name and Old Values
                                            if (colNameArr.get(i).equalsIgnoreCase(colName) &&
                                                    currentValueHash.size() > 0 &&
                                                    currentValueHash.containsKey(colNameArr.get(i)) &&
                                                    oldValue.equalsIgnoreCase(currentValueHash.get(colNameArr.get(i)))) {
                                                // Setting for rename entityid
                                                if(colName.equalsIgnoreCase(UniqueIDColName)) {
                                                        sqlStatement = "DELETE FROM OrigDB." + entityName + " WHERE " + colName + "=?";
                                                        sqlKeepRecord = "SELECT * FROM OrigDB." + entityName + " WHERE " + colName + " = ?";
                                                        reInsertSqlStatement = "INSERT INTO OrigDB." + entityName + " SELECT * FROM main." + entityName + " WHERE " + colName + " =?";
                                                        cv.put(colName, newValue);

                                                        whereClause = colName+"=?";

                                                        UniqueIDValue = newValue;
                                                        oldUniqueIDValue = oldValue;
                                                }
                                                else {
                                                    cv.put(colName, newValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Parent key columns matching on the old value take the new value too. The
                        // inner loop breaks at the first mapping entry for another entity, so only
                        // leading entries for this entity are examined.
                        for (Enumeration<String> parentKeyProcess = parentColumnHash.keys(); parentKeyProcess.hasMoreElements(); ) {
                            String parentColName = parentKeyProcess.nextElement();
                            for (int a = 0; a < jsonMapResultArr.length(); a++) {
                                JSONObject addMapObj = jsonMapResultArr.getJSONObject(a);
                                entityNameOfJson = addMapObj.getString("entityname");
                                if (entityNameOfJson.equalsIgnoreCase(entityName) || entityNameOfJson.equalsIgnoreCase(TxEntityName)) {
                                    JSONArray addMapColArr = addMapObj.getJSONArray("columns");
                                    for (int x = 0; x < addMapColArr.length(); x++) {
                                        JSONObject colObj = addMapColArr.getJSONObject(x);
                                        String colName = colObj.getString("column");
                                        newValue = colObj.getString("new");
                                        oldValue = colObj.getString("old");

                                        // Mapping with the apparent Col Name and Old Values
                                        if (parentColName.equalsIgnoreCase(colName) &&
                                                oldValue.equalsIgnoreCase(parentKeyCurrentHash.get(parentColumnHash.get(parentColName)))) {
                                             cv.put(parentColumnHash.get(parentColName), newValue);
                                        }
                                    }
                                }
                                else {
                                    break;
                                }
                            }
                        }

                        // Relationship columns take the new key of their target entity. For
                        // example, ASSETNUM_ASSET_ASSETNUM picks up an ASSET mapping for column
                        // ASSETNUM whose old value equals this record's ASSETNUM.
                        for (int n = 0; n < relationshipArr.size(); n++) {
                            String tableValue = relationshipArr.get(n);
                            String[] relationshipValue = tableValue.split("_");
                            String targetEntity = relationshipValue[1];
                            String targetColName = relationshipValue[2];

                            for (int a = 0; a < jsonMapResultArr.length(); a++) {
                                JSONObject addMapObj = jsonMapResultArr.getJSONObject(a);
                                entityNameOfJson = addMapObj.getString("entityname");
                                if (entityNameOfJson.equalsIgnoreCase(targetEntity)) {
                                    JSONArray addMapColArr = addMapObj.getJSONArray("columns");
                                    for (int x = 0; x < addMapColArr.length(); x++) {
                                        JSONObject colObj = addMapColArr.getJSONObject(x);
                                        String colName = colObj.getString("column");
                                        newValue = colObj.getString("new");
                                        oldValue = colObj.getString("old");

                                        if ( targetColName.equalsIgnoreCase(colName) &&
                                                oldValue.equalsIgnoreCase(relationshipHash.get(relationshipArr.get(n)))) {
                                            relationshipMapUpdateHash.put(relationshipArr.get(n), newValue);
                                        }
                                    }
                                }
                            }
                        }

                        // Only records whose unique key was remapped are rewritten. The old backup
                        // row is deleted, then, unless a row with the new key already exists, the
                        // live row is copied in by its old key and updated in place.
                        if (sqlStatement != null) {
                            newDB.execSQL(sqlStatement, new Object[]{oldUniqueIDValue});
                            Cursor cursor = newDB.rawQuery(sqlKeepRecord, new String[]{UniqueIDValue});

                            if(cursor.getCount() > 0) {
                                Log.d("Sqlite Sync Reinsert", "This record exists");
                                // continue skips the rest of this transaction. The backup row that
                                // already carries the new key is kept as it is.
                                continue;
                            }
                            else {
                                // Copied in from the live file by the old key, so the live table
                                // must still hold the record under that key.
                                newDB.execSQL(reInsertSqlStatement, new Object[]{oldUniqueIDValue});

                                for (Enumeration<String> relationshipMapKey = relationshipMapUpdateHash.keys(); relationshipMapKey.hasMoreElements(); ) {
                                    String mappingColumn = relationshipMapKey.nextElement();
                                    String[] toGetColArr = mappingColumn.split("_");
                                    ContentValues cvRelationship = new ContentValues();
                                    cvRelationship.put(toGetColArr[0], relationshipMapUpdateHash.get(mappingColumn));
                                    newDB.update("OrigDB." + entityName, cvRelationship, whereClause, new String[]{oldUniqueIDValue});
                                }
                                // The relationship updates above and this one all match on the old
                                // key. cv, which changes the key itself, is therefore applied
                                // last.
                                newDB.update("OrigDB."+entityName, cv, whereClause, new String[]{oldUniqueIDValue});

                                // Update tbl_local
                                ContentValues cvLocal = new ContentValues();
                                cvLocal.put("entityname", entityName);
                                cvLocal.put("usertoken", mLoginUserToken);
                                cvLocal.put("emm01", UniqueIDValue);
                                cvLocal.put("emm02", "AUTOSYNC");

                                // Records the new key as an AUTOSYNC row in TBL_LOCAL.
                                // deleteFromLocal looks up these rows and removes the matching
                                // records from the backup.
                                newDB.insert("OrigDB.TBL_LOCAL", null, cvLocal);

                            }
                        }
                        else {
                            Log.d("Sqlite Sync Reinsert", "Sql Statement is null");
                            continue;
                        }
                    } catch (Exception e) {
                        Log.d("Sqlite Sync", e.toString());
                        return false;
                    }
                }
                setIsTempUpdated(true);

            }
            else {
                Log.d("Sqlite Sync Execute", "JsonMapResultArr is null, no need to update");
            }

            // The backup's pending transactions are replaced by the live ones before detaching.
            // The replay below then sees only what is still pending after the commit.
            newDB.execSQL("DELETE FROM OrigDB.TBL_TRANS");
            newDB.execSQL("INSERT INTO OrigDB.TBL_TRANS SELECT * FROM main.TBL_TRANS");
            newDB.execSQL("DETACH OrigDB");

            newDB.close();

            // Reopens the backup directly. Its dirty flags are cleared before the transactions are
            // replayed onto it.
            newDB = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);
            if(resetAllIsDirtyFlag(mXmlOfflineConfig, newDB)) {
                Log.d("Sqlite Sync Reset","All the IsDirty Flag is reset for the BAK");
            }

            // Update the value on all transactions before update other
            String sqlQuery = "SELECT * FROM TBL_TRANS";
            Cursor curTx = newDB.rawQuery(sqlQuery,null);

            while(curTx.moveToNext()) {

                String transId = curTx.getString(curTx.getColumnIndex("_id"));
                String jsonParam = curTx.getString(curTx.getColumnIndex("jsonparam"));
                String syncAction = curTx.getString(curTx.getColumnIndex("syncaction"));
                String ownerEntityId = null;

                // jsonparam holds either a wrapper with sqlparams or the column values directly.
                // cvSql refers to an object inside cvJson, so edits made to it appear in
                // cvJson.toString().
                JSONObject cvJson = new JSONObject(jsonParam);
                JSONObject cvSql = null;

                if(cvJson.has("sqlparams")) {
                    cvSql = cvJson.getJSONObject("sqlparams");
                }
                else {
                    cvSql = cvJson;
                }

                // For file uploads, the owner id is replaced when it equals any old value in any
                // mapping, whatever the entity or column.
                if(syncAction.equalsIgnoreCase("EMM_FILE_UPLOAD")) {
                    ownerEntityId = cvJson.getString("ownerentityid");
                    if(jsonMapResultArr != null) {
                        for (int a = 0; a < jsonMapResultArr.length(); a++) {
                            JSONObject jsonObject = jsonMapResultArr.getJSONObject(a);
                            JSONArray colArray = jsonObject.getJSONArray("columns");
                            for (int b = 0; b < colArray.length(); b++) {
                                JSONObject colObj = colArray.getJSONObject(b);
                                String oldColValue = colObj.getString("old");
                                String newColValue = colObj.getString("new");
                                if (ownerEntityId.equalsIgnoreCase(oldColValue)) {
                                    cvJson.put("ownerentityid", newColValue);
                                }
                            }
                        }
                    }
                }

                JSONArray jsonMapResultDB = jsonMapResultArr;
                String urlSchema = null;
                try {
                if(jsonMapResultDB!=null) {
                    for(int i=0; i < jsonMapResultDB.length(); i++) {
                        JSONObject colArrList = jsonMapResultDB.getJSONObject(i);
                        String currentEntityInJSON = colArrList.getString("entityname");

                        Hashtable<String,String> parentColHash = getParentKeyColPair(currentEntityInJSON);
                        Hashtable<String,Hashtable<String,String>> currentEntityRelation = getRelationshipFromEntity(currentEntityInJSON);

                        JSONArray colArr = colArrList.getJSONArray("columns");
                        for(int j=0; j < colArr.length(); j++) {
                            JSONObject colObj = colArr.getJSONObject(j);

                            // Three kinds of rewrite per mapped column: a direct column match,
                            // quoted values inside WHERECLAUSE, and parent or relationship columns
                            // that point at the remapped entity.
                            if (cvSql.has(colObj.getString("column")) && cvSql.getString(colObj.getString("column")).equalsIgnoreCase(colObj.getString("old"))) {
                                cvSql.put(colObj.getString("column"), colObj.getString("new"));
                            }
                            if(cvSql.has("WHERECLAUSE")) {
                                // Only whole quoted values change: with old "10" and new "25",
                                // "id IN ('10', '100')" becomes "id IN ('25', '100')".
                                String whereCol = cvSql.getString("WHERECLAUSE").replace(DatabaseUtils.sqlEscapeString(colObj.getString("old")), DatabaseUtils.sqlEscapeString(colObj.getString("new")));
                                cvSql.put("WHERECLAUSE",whereCol);
                            }
                            // parentColHash maps column to parentkeycol for the mapped entity. The
                            // parent column in cvSql is renamed only when it still holds the old
                            // value.
                            if(parentColHash.containsKey(colObj.getString("column")) && cvSql.has(parentColHash.get(colObj.getString("column")))) {
                                if(cvSql.getString(parentColHash.get(colObj.getString("column"))).equalsIgnoreCase(colObj.getString("old"))) {
                                    cvSql.put(parentColHash.get(colObj.getString("column")), colObj.getString("new"));
                                }
                            }
                            for(Enumeration<String> relateiveKey = currentEntityRelation.keys();relateiveKey.hasMoreElements();) {
                                String key = relateiveKey.nextElement();
                                String[] relationshipArray = key.split("_");
                                String colName = relationshipArray[0];
                                Hashtable<String,String> tarColValue = currentEntityRelation.get(key);
                                for(Enumeration<String> tarEntityCol = tarColValue.keys();tarEntityCol.hasMoreElements();) {
                                    String tarEntityName = tarEntityCol.nextElement();

                                    // Relationship keys found for the mapped entity apply when
                                    // their target column equals the mapped column and cvSql's own
                                    // column still holds the old value.
                                    if(tarEntityName.equalsIgnoreCase(currentEntityInJSON) && tarColValue.get(tarEntityName).equalsIgnoreCase(colObj.getString("column"))) {
                                        if(cvSql.has(colName) && cvSql.getString(colName).equalsIgnoreCase(colObj.getString("old"))) {
                                            cvSql.put(colName, colObj.getString("new"));
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

                else
                    Log.d("Sqlite Sync Execute", "JsonMapResultArr is null, no need to update");

                // URLSCHEMA chooses the replay path below. Rows without one are replayed only when
                // they are file uploads.
                if(cvJson.has("URLSCHEMA"))
                    urlSchema = cvJson.getString("URLSCHEMA");

                jsonParam = cvJson.toString();
                } catch (Exception e) {
                    Log.d("Sqlite Sync", e.toString());
                    return false;
                }

                EZMaxDBHelper dbHelper = new EZMaxDBHelper(mAppContext);

                // Each replay passes the transaction id and the mapping array to the helper and
                // writes through the backup handle.
                if(urlSchema!=null && (urlSchema.equalsIgnoreCase("ezxformupdate"))) {
                    Log.d("Sqlite Sync Edit", "Start XFORM Update");
                    dbHelper.sqliteUpdateOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                }
                else if(urlSchema!=null && urlSchema.equalsIgnoreCase("ezdbinsert")) {
                    Log.d("Sqlite Sync Insert", "Start DB Insert");
                    dbHelper.sqliteInsertOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                }
                else if(urlSchema!=null && urlSchema.equalsIgnoreCase("ezdbaction")) {
                    JSONObject jsonParamObj = new JSONObject(jsonParam);
                    String dbActionName = jsonParamObj.getString("dbaction");

                    if(dbActionName.equalsIgnoreCase("insert")) {
                        Log.d("Sqlite Sync Insert", "Start DBAction Insert");
                        dbHelper.sqliteInsertOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                    }
                    else if(dbActionName.equalsIgnoreCase("update")) {
                        Log.d("Sqlite Sync Edit", "Start DBAction Update");
                        dbHelper.sqliteUpdateOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                    }
                }
                else if(syncAction.equalsIgnoreCase("EMM_FILE_UPLOAD")) {
                    Log.d("Sqlite Sync Upload", "Start Insert Upload");
                    dbHelper.sqliteInsertOfflineDocDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                }
                Log.d("Sqlite Sync Execute", "End ExecuteModification, RELEASE UI");
            }

        } catch (Exception e) {
            Log.d("Sqlite Sync", e.toString());
            return false;
        }
        return true;
    }

	
	public boolean updateTempForSuccessTrans() {
		
		// Rewrites live records for transactions the commit removed, using the backup's values to
		// tell which columns still hold old keys. It returns true unless an exception occurs.
		boolean isSuccess = false;
		
		try {
							
			String entityName = null;
			String txEntityName = null;
			
			Cursor txcursor = null;
			Cursor tempcursor = null;
			
			ArrayList<String> filterCols = null;
			
			String uniqueKeyColName = null;
			Hashtable<String,String> parentKeyColMap = null;
			ArrayList<String> relationKeysArr = null;
			
			Hashtable<String,String> uniqueValuesCheck = new Hashtable<String,String>();
			Hashtable<String,String> parentKeyValuesCheck = new Hashtable<String,String>();
			Hashtable<String,String> relationValuesCheck = new Hashtable<String,String>(); 
			
			ContentValues locRecord = null;
					
			SQLiteDatabase mergedDb = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			
			SQLiteDatabase offlineDb = SQLiteDatabase.openDatabase(
					DB_PATH_BAK, null,
					SQLiteDatabase.OPEN_READWRITE);
			
			if(jsonMapResultArr != null) {
				
				processTxMap();
				
				// The attach happens only when mappings exist, matching the detach at the end of
				// this branch.
				mergedDb.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
				
				// updateEMMDocInfo with true rewrites ownerentityid in the live EMMDOCINFO,
				// looping over the backup's document rows.
				updateEMMDocInfo(mergedDb, true);
				
				
				// Transactions present in the backup but gone from the live TBL_TRANS are the ones
				// removed after the server accepted them.
				txcursor = mergedDb.rawQuery("SELECT * FROM OrigDB.TBL_TRANS WHERE _id NOT IN" +
						" ( SELECT _id FROM main.TBL_TRANS" + 
						") AND usertoken = ?", new String[] { String.valueOf(mLoginUserToken) });

				while(txcursor.moveToNext()){
					
					//Get the entityname and entityid from TBL_TRANS
						
					entityName = txcursor.getString(txcursor.getColumnIndex("entityname"));
					String entityId = txcursor.getString(txcursor.getColumnIndex("entityid"));
					txEntityName =  txcursor.getString(txcursor.getColumnIndex("transentityname"));
					uniqueKeyColName = getUniqueKeyColumn(entityName);
					parentKeyColMap = getParentKeyColPair(entityName);
					relationKeysArr = getRelationshipArray(entityName);
					// As in executeModification, the addAll below extends the list stored in
					// mProcessedTxMap itself.
					filterCols = mProcessedTxMap.get(entityName);
					
					if(!(entityName.equalsIgnoreCase(txEntityName))){
						if(filterCols != null){
							//Adding TransEntity Name columns to existing entity name columns
							if(mProcessedTxMap.get(txEntityName) != null){
								filterCols.addAll(mProcessedTxMap.get(txEntityName));
							}else{
								Log.d("Sqlite Sync Cols","There is no columns for TxEntityName");
							}
						}else{
							//Assign the TransEntity Name columns
							filterCols = mProcessedTxMap.get(txEntityName);
						}
					}
					
					// The check tables are reused for each transaction, so they are cleared first.
					uniqueValuesCheck.clear();
					parentKeyValuesCheck.clear();
					relationValuesCheck.clear();
					
					if(filterCols != null) {
					
						//Step 1 : Compare the values from Local and Main
						
						for (int k = 0; k < filterCols.size(); k++) {
							// Values come from the backup's copy of the record, which still holds
							// the pre-commit keys. Null values become the string "null".
							tempcursor = mergedDb.rawQuery("SELECT " + quoteIdentifier(filterCols.get(k)) + " FROM " + 
									"OrigDB." + entityName + " WHERE " + uniqueKeyColName + "=?", new String[] { String.valueOf(entityId) });	
							
							while (tempcursor.moveToNext())  {
							String updatedRow = tempcursor.getString(tempcursor.getColumnIndex(filterCols.get(k))) == null ? "null" : tempcursor.getString(tempcursor.getColumnIndex(filterCols.get(k)));
							uniqueValuesCheck.put(filterCols.get(k), updatedRow);
							}	
						}
					}
						
					//Step 2 : Get the Parent Key Values
					
					Enumeration<String> parentKeyEnum = parentKeyColMap.keys();
					
					String getValue = null;
					
					while(parentKeyEnum.hasMoreElements()) {
						
						String column = null;																			
						column = (String) parentKeyEnum.nextElement();
						getValue = parentKeyColMap.get(column);
						
						tempcursor = mergedDb.rawQuery("SELECT " + getValue + " FROM " + 
								"OrigDB." + entityName + " WHERE " + uniqueKeyColName + " =?", new String[] { String.valueOf(entityId) });	
						

						while(tempcursor.moveToNext()) {
						    
							String ParentKeyValue = tempcursor.getString(tempcursor.getColumnIndex(getValue)) == null ? "null" : tempcursor.getString(tempcursor.getColumnIndex(getValue));
							parentKeyValuesCheck.put(getValue, ParentKeyValue);
						}
					}
					
					//Step 3 : Get the Related Keys
					
					for(int i = 0; i < relationKeysArr.size(); i++) {
						
						String relationShipName = relationKeysArr.get(i);
						String[] splitString = relationShipName.split("_");
						
						tempcursor = mergedDb.rawQuery("SELECT " + splitString[0] + " FROM " +
								"OrigDB." + entityName + " WHERE " + uniqueKeyColName + " =?", new String[] { String.valueOf(entityId) });
						
						while(tempcursor.moveToNext()) {
							
							String relatedKeyValue = tempcursor.getString(tempcursor.getColumnIndex(splitString[0])) == null ? "null" : tempcursor.getString(tempcursor.getColumnIndex(splitString[0]));
							relationValuesCheck.put(relationShipName, relatedKeyValue);
						}
					}
					
					
					//Step 4 : Compare ContentValues With Base Tables
					
					ContentValues baseValues = new ContentValues();
					
					//Compare and Update the base table column values
					
					String whereClause = uniqueKeyColName + "=?";
					// Defaults to matching the current entity id. A key remap switches it to the
					// old key value, for example WONUM=? with OFFLN1.
					String[] whereArgs = new String[] { entityId };
					String rowValue = null;
					if(filterCols != null) {
						for(int k = 0; k < filterCols.size(); k++) {
							String oldValue = null;
							String newValue = null;
							String colName = null;
							for(int intEZMaxTransID = 0; intEZMaxTransID < jsonMapResultArr.length(); intEZMaxTransID++) {
								
								JSONObject innerObject = jsonMapResultArr.getJSONObject(intEZMaxTransID);
								
								String entityNameValue = innerObject.getString("entityname");
									
								if(entityNameValue.equalsIgnoreCase(entityName)||entityNameValue.equalsIgnoreCase(txEntityName)) {
									
									JSONArray columnArray = innerObject.getJSONArray("columns");
									
									for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
										
										JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
										
										colName = nextObjects.getString("column");											
										newValue = nextObjects.getString("new");		
										oldValue = nextObjects.getString("old");	
										
										if(filterCols.get(k).equalsIgnoreCase(colName)) {
												
											if(uniqueValuesCheck.size() > 0) {
												
												if(uniqueValuesCheck.containsKey(filterCols.get(k))) {
													
													if(oldValue.equalsIgnoreCase(uniqueValuesCheck.get(filterCols.get(k)))) {
													
														if(colName.equalsIgnoreCase(uniqueKeyColName)) {
																baseValues.put(colName, newValue);
																whereClause = colName + "=?";
																whereArgs = new String[] { oldValue };
																rowValue = newValue;
															
														}else {
															baseValues.put(colName, newValue);
														}
													}	
												}
											}
										}	
									}
									
								}
							}		
						}
					}
					
					//Search for the Parent Key Values from JSON
					
					parentKeyEnum = parentKeyColMap.keys();
					String parentKey = null;
					
					while(parentKeyEnum.hasMoreElements()) {
						
						parentKey = (String) parentKeyEnum.nextElement();
						String colName = null;
						String oldValue = null;
						String newValue = null;
						
						for(int intEZMaxTransID = 0; intEZMaxTransID < jsonMapResultArr.length(); intEZMaxTransID++) {
							
							JSONObject innerObject = jsonMapResultArr.getJSONObject(intEZMaxTransID);
							
							String entityNameValue = innerObject.getString("entityname");
								
							if(entityNameValue.equalsIgnoreCase(entityName)||entityNameValue.equalsIgnoreCase(txEntityName)) {
																	
								JSONArray columnArray = innerObject.getJSONArray("columns");
								
								for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
									
									JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
									
									colName = nextObjects.getString("column");											
									newValue = nextObjects.getString("new");		
									oldValue = nextObjects.getString("old");	
									
									if(parentKey.equalsIgnoreCase(colName)) {
										
										if(parentKeyValuesCheck.size() > 0) {
											
											if(oldValue.equalsIgnoreCase(parentKeyValuesCheck.get(parentKeyColMap.get(parentKey)))) {
											
												baseValues.put(parentKeyColMap.get(parentKey), newValue);										
											}
										}
									}
								}
								
							}else {
								// Same early break as in executeModification: the scan stops at
								// the first mapping entry for another entity.
								break;
							}
						}
					}
					
					//Search for the Relation Key Values from JSON
					
					Hashtable<String,String> relatedKeysUpd = new Hashtable<String,String>();
					
					for(int i = 0; i < relationKeysArr.size(); i++) {
						
						String relationShipName = relationKeysArr.get(i);
						
						String[] splitRelationDetails = relationShipName.split("_");
						String valuesOfRelationEntity = splitRelationDetails[1];
						String valuesOfRelationCol = splitRelationDetails[2];
						String colName = null;
						String oldValue = null;
						String newValue = null;
						
						for(int intEZMaxTransID = 0; intEZMaxTransID < jsonMapResultArr.length(); intEZMaxTransID++) {
							
							JSONObject innerObject = jsonMapResultArr.getJSONObject(intEZMaxTransID);
							
							String entityNameValue = innerObject.getString("entityname");
							
	
							if(entityNameValue.equalsIgnoreCase(valuesOfRelationEntity)) {
								
								JSONArray columnArray = innerObject.getJSONArray("columns");
										
							
								for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
									
									JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
									
									colName = nextObjects.getString("column");											
									newValue = nextObjects.getString("new");		
									oldValue = nextObjects.getString("old");	
									
									if(valuesOfRelationCol.equalsIgnoreCase(colName)) {
										
										if(oldValue.equalsIgnoreCase(relationValuesCheck.get(relationShipName))) {
											
											relatedKeysUpd.put(relationShipName, newValue);
										}
									}
								}
							}
						}						
					}				
					
					Enumeration<String> enumRelatedKeyUpd = relatedKeysUpd.keys();
					
					//Update the Relation Columns before the base row, while its old key still matches
					while(enumRelatedKeyUpd.hasMoreElements()) {
											
						String relationKey = enumRelatedKeyUpd.nextElement();
						
						String[] splitKey = relationKey.split("_");
							
						ContentValues updRelation = new ContentValues();
						
						updRelation.put(splitKey[0], relatedKeysUpd.get(relationKey));
						mergedDb.update("main." + entityName, updRelation, whereClause, whereArgs);
						
					}
					
					mergedDb.update("main." + entityName, baseValues, whereClause, whereArgs);
					
					//updating TBL_Local Table
						
					locRecord = new ContentValues();
						
					locRecord.put("entityname", entityName);
					locRecord.put("usertoken", mLoginUserToken);
					// Marks the record as AUTOSYNC in the live TBL_LOCAL, with the remapped key in
					// emm01.
					locRecord.put("emm01", rowValue);
					locRecord.put("emm02", "AUTOSYNC");
						
					mergedDb.insert("main.TBL_LOCAL", null, locRecord);
				}
							
				mergedDb.execSQL("DETACH OrigDB");
				setIsTempUpdated(true);
			}
			
			isSuccess = true;
				
		}catch(Exception e) {
			
			Log.d("Sqlite Sync UpdateTemp", e.toString());
		}
	
		return isSuccess;				
		
	}
	
	/**
	 * Rewrites ownerentityid on documents whose owner equals any old value in the mapping array,
	 * across all entities and columns. Rows are read from OrigDB.EMMDOCINFO, so the caller must
	 * have attached the backup. approach false writes to OrigDB, and true writes to main, by the
	 * same _id.
	 */
	public void updateEMMDocInfo(SQLiteDatabase db, boolean approach) {
		
		try {
						
			
			String docOwnerID = null;
			String newValue = null;
			String oldValue = null;
			String docId = null;
			
			// Reused for each row and cleared first. When several mappings match, the last one's
			// new value wins.
			ContentValues docCont = new ContentValues();
			
			Cursor cr = db.rawQuery("SELECT _id, ownerentityid FROM OrigDB.EMMDOCINFO", null);
			
			while(cr.moveToNext()) {
				
				docCont.clear();
				
				docId = cr.getString(cr.getColumnIndex("_id"));
				docOwnerID = cr.getString(cr.getColumnIndex("ownerentityid"));
				
				for(int i = 0; i < jsonMapResultArr.length(); i++) {
					JSONObject innerObj = jsonMapResultArr.getJSONObject(i);
					JSONArray colArray = innerObj.getJSONArray("columns");					

					for(int k = 0; k < colArray.length(); k++) {
						
						JSONObject ownerIDObj = colArray.getJSONObject(k);
						newValue = ownerIDObj.getString("new");
						oldValue = ownerIDObj.getString("old");
						
						if(docOwnerID.equalsIgnoreCase(oldValue)) {
							docCont.put("ownerentityid", newValue);
						}	
					}
					
				}
				
				if(docCont.size() > 0) {
					
					if(!approach) {
						db.update("OrigDB.EMMDOCINFO", docCont, "_id =?", new String[] { String.valueOf(docId) });
					}else {
						db.update("main.EMMDOCINFO", docCont, "_id =?", new String[] { String.valueOf(docId) });
					}
				}
			}
			
		}catch(Exception e) {
			
			// Errors are only logged. Rows already updated stay updated.
			Log.d("Sqlite Sync EMMDOC", e.toString());
		}
		
		return;
		
	}
	

	public void processTxMap() {
	
		try {
			
			ArrayList<String> columnNames = null;
			
			JSONObject innerObject = null;
			
			String entityNameValue = null;
			
			// Rebuilt from scratch on each call. For example, entries
			// [{WO,[WONUM]},{WO,[STATUS]},{ASSET,[ASSETNUM]}] give WO -> [WONUM] and ASSET ->
			// [ASSETNUM], because a later entry for the same entity is dropped.
			mProcessedTxMap = new Hashtable<String,ArrayList<String>>();
			
			for(int i = 0; i < jsonMapResultArr.length(); i++) {
				
				columnNames = new ArrayList<String>();
				
				innerObject = jsonMapResultArr.getJSONObject(i);
					
				entityNameValue = innerObject.getString("entityname");
				JSONArray columnArray = innerObject.getJSONArray("columns");
					
				for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
						
					JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
						
					String colName = nextObjects.getString("column");				
					columnNames.add(colName);
				}
								
				if(!mProcessedTxMap.containsKey(entityNameValue)) {
					mProcessedTxMap.put(entityNameValue, columnNames);
				}
			}
			
			Log.d("Sqlite Sync ProcessMap", mProcessedTxMap.toString());
			
		}catch(Exception e) {
			
			// A malformed entry stops the scan. Entities added before it stay in the map.
			Log.d("Sqlite Sync ProcessMap",  e.toString());
		}
		
	}
	
	
	public boolean deleteFromLocal() {
		
		// For each AUTOSYNC row in the live TBL_LOCAL, deletes the record with that key from the
		// same entity table in the backup.
		boolean isSuccess = false;
		
		try {
			
			Cursor cursor = null;
			
			String entityName = null;
			String recordId = null;
			String colName = null;
			
			SQLiteDatabase mergedDb = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			
			mergedDb.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
			
			cursor = mergedDb.rawQuery("SELECT * FROM main.TBL_LOCAL WHERE emm02 = 'AUTOSYNC'", null);
			
			while(cursor.moveToNext()) {
									
				recordId = cursor.getString(cursor.getColumnIndex("emm01"));
				entityName = cursor.getString(cursor.getColumnIndex("entityname"));	
				colName = getUniqueKeyColumn(entityName);
				
				Cursor cr = mergedDb.rawQuery("SELECT * FROM OrigDB." + entityName + " WHERE " + colName + " = ?", new String[] { String.valueOf(recordId) }); 
			
				if(cr.getCount() > 0) { 
					
					Log.d("Sqlite Sync Local", "Record Exists");
					mergedDb.execSQL("DELETE FROM OrigDB." + entityName + " WHERE " + colName + " = ?", new Object[] { String.valueOf(recordId) });
					// Once any record is found, every AUTOSYNC row of the backup's TBL_LOCAL is
					// removed, not just the one being handled.
					mergedDb.execSQL("DELETE FROM OrigDB.TBL_LOCAL WHERE emm02 = 'AUTOSYNC'");
				}		
			}	
			
			mergedDb.execSQL("DETACH OrigDB");
			
			mergedDb.close();
			
			isSuccess = true;
			
		}catch(Exception e) {
			
			Log.d("Sqlite Sync DeleteLocal",e.toString());
		}
		
		return isSuccess;
	}
	
	public List<String> getEntitySelectionTables(SQLiteDatabase db) {

		// Lists entity names first, then selection names, each in document order. Duplicates are
		// kept.
		List<String> tableList = new ArrayList<String>();
		
		try{		
	  		
        	String entityNodeTagName = mAppContext.getString(R.string.offline_config_entity_tag_name);
        	//Entity Tables
            NodeList entityNodes = mXmlOfflineConfig.getElementsByTagName(entityNodeTagName);
        	
            if(entityNodes.getLength() > 0){
            	Node node = null;
                for (int j = 0; j < entityNodes.getLength(); j++) {
                    node = entityNodes.item(j);
                    tableList.add(EZMaxXMLUtil.getAttributeValue(node, "name"));
                }            	
            }
            //Selection Tables
        	String selNodeTagName = mAppContext.getString(R.string.offline_config_selection_tag_name);
            NodeList selNodes = mXmlOfflineConfig.getElementsByTagName(selNodeTagName);
            
            if(selNodes.getLength() > 0){
            	Node node = null;
                for (int j = 0; j < selNodes.getLength(); j++) {
                    node = selNodes.item(j);
                    tableList.add(EZMaxXMLUtil.getAttributeValue(node, "name"));
                }            	
            }
            
        }catch(Exception e){
        	throw new RuntimeException(e.toString());
        }
		
		
		return tableList;
		
	}
	
	public boolean getIsResourceUpdated() {
		return isResourceUpdated;
	}
	public void setIsResourceUpdated(boolean isResourceUpdated) {
		// Static, so this flag is shared by all instances.
		this.isResourceUpdated = isResourceUpdated;
	}
	
	public boolean getIsTempUpdated() {
		return isTempUpdated;
	}

	public void setIsTempUpdated(boolean isTempUpdated) {
		// Static as well. executeModification and updateTempForSuccessTrans set it after applying
		// mappings.
		this.isTempUpdated = isTempUpdated;
	}
	public String getmDBTxServerTimeStamp() {
		return mDBTxServerTimeStamp;
	}

	public void setmDBTxServerTimeStamp(String mDBTxServerTimeStamp) {
		this.mDBTxServerTimeStamp = mDBTxServerTimeStamp;
	}

	public String getmDBTxServerTSFormat() {
		return mDBTxServerTSFormat;
	}

	public void setmDBTxServerTSFormat(String mDBTxServerTSFormat) {
		this.mDBTxServerTSFormat = mDBTxServerTSFormat;
	}

	public int getmDBDownloadTryLimt() {
		return mDBDownloadTryLimt;
	}

	public void setmDBDownloadTryLimt(int mDBDownloadTryLimt) {
		this.mDBDownloadTryLimt = mDBDownloadTryLimt;
	}
		
	public long getPollInterval() {
		return mPollInterval;
	}

	public int getFileExpDays() {
		return mFileExpDays;
	}

	public JSONArray getTXMapJsonArray() {
		return jsonMapResultArr;
	}
	
	public boolean getNeedKilled() {
		return isNeedKilled;
	}
	
	public void setNeedKilled(boolean isNeedKilled) {
		// Static: setting it on any instance cancels the work that checks getNeedKilled in every
		// instance.
		this.isNeedKilled = isNeedKilled;
	}

	public boolean getNeedFreezeUI() {
		return isNeedFreezeUI;
	}
	
	public void setNeedFreezeUI(boolean isNeedFreezeUI) {
		this.isNeedFreezeUI = isNeedFreezeUI;
	}	
	
	public void updateProgressBar(final String progressValue) {
		
		// Posts to the main thread because views may only be changed there. The static text view
		// must be set before the runnable executes.
		final Handler databaseupdate = new Handler(Looper.getMainLooper());
		
		databaseupdate.post(new Runnable() {
				
				@Override
				public void run() {
					EZMaxWebActivity.databaseUpdateTextBar.setText(progressValue);		
					databaseupdate.obtainMessage();
				}
			});
	}

    /* EZMaxOfflineSyncProcUtil encapsulates business entity matadata parsing for data sync & attachment download.
     * EZMaxOfflineSyncProcUtil encapsulates process to batch up data for background data transaction
     */

	
	/** check if data synchronization requires attachment download 
    @see com.renreno.emmoffline.IEZMaxSyncProgressListener
     * @return boolean to indicate if download is supported*/
    public boolean isNewOfflineAttachmentProcess()
    {
    	boolean blnNewOfflinePath = false;
    	try
    	{
        	String xpath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/" + mAppContext.getString(R.string.offline_config_downloads_tag_name) + "/" + mAppContext.getString(R.string.offline_config_attachment_download_tag_name) + "/" + mAppContext.getString(R.string.offline_config_attachment_action_tag_name);
    		NodeList XMLList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, xpath);
    		if(XMLList != null && XMLList.getLength() > 0)
    		{
    			// True when the attachment action element exists with text. An element with no
    			// child throws, and the catch turns that into false.
    			String attachmentAction = XMLList.item(0).getFirstChild().getNodeValue();
    			if(attachmentAction != null)
    				blnNewOfflinePath = true;
    		}
    	}catch (Exception ex) {
			Log.d("IsNewOfflineAttachmentProcess", ex.toString());
		}
    	return blnNewOfflinePath;
    }
    
    /** get attachment metadata 
    @see com.renreno.emmoffline.IEZMaxSyncProgressListener 
     * @param blnProgressDialogEnabled progress dialog flag (not used here)
     * @return response from the server */
    public JSONObject processServerAttachment(boolean blnProgressDialogEnabled) {	
    	JSONObject jsonResult=null;
    	try {
    		String currentDateTimeString = DateFormat.getTimeInstance().format(new Date());
    		String xpath = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/" + mAppContext.getString(R.string.offline_config_downloads_tag_name) + "/" + mAppContext.getString(R.string.offline_config_attachment_download_tag_name) + "/" + mAppContext.getString(R.string.offline_config_attachment_action_tag_name);
    		NodeList XMLList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, xpath);
    		String attachmentAction=null;
    		if(XMLList != null && XMLList.getLength() > 0)
    		{
           		attachmentAction = XMLList.item(0).getFirstChild().getNodeValue();
    		}
    		if(attachmentAction==null || attachmentAction.length()==0 )
    			throw new RuntimeException("Configuration error - no server call provided to download offline data.");
    		else {  		
    			if(progressListener!=null) progressListener.onProgressUpdate("\t" + currentDateTimeString + " - " + mAppContext.getString(R.string.process_attachment_please_wait));
    			String servicePath = ( (attachmentAction.startsWith("/")) ? (mEZMaxMobileSvrURL + attachmentAction + "?") : (mEZMaxMobileSvrURL + "/" + attachmentAction + "?") );
    			attachmentAction = servicePath + "token="+ URLEncoder.encode(mLoginUserToken,"UTF-8");
    			// The request lists the requested document ids, for example
    			// jsonParam={"attachments":[{"DOCINFOID":"42"}]}, URL-encoded.
    			attachmentAction = attachmentAction + "&jsonParam=" + URLEncoder.encode(buildAttachmentJsonParam().toString(),"UTF-8");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                boolean checkBackground = prefs.getBoolean("txPollingEnabled", false);
                String deviceId = prefs.getString("deviceId", "");
                if(deviceId.equalsIgnoreCase(""))
                {
                    deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if(checkBackground)
                {
                    attachmentAction = attachmentAction + "&deviceId=" + deviceId;
                }
    			//call the server
    			jsonResult=EZMaxHttpUtil.getJSONService(attachmentAction);
    			if(jsonResult == null)
    				Log.d("Sqlite Attachment Download Sql", "JsonResult is null");
                /***error handling from server***/
                if (jsonResult != null) {
                    if (jsonResult.has("errMsg")) {
                        String errMsg = jsonResult.getString("errMsg");
                        Log.d("Sqlite Attachment Download Sql", jsonResult.toString());
                        // The throw is caught below, but jsonResult was already assigned. So
                        // callers still receive the reply that carries errMsg.
                        throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_error_from_server), errMsg));

                    }
                }
	    	}
    	}
    	catch (Exception e) { /* ignore any process error */ }
    	return jsonResult;    	
    }
    
    /** download attachment
    @see com.renreno.emmoffline.IEZMaxSyncProgressListener 
     * @param requestResult content url from server 
     * @param blnProgressDialogEnabled progress dialog flag (not used here)
     * @return indicator if download is success */
    public boolean downloadAttachment(String requestResult,boolean blnProgressDialogEnabled) {
    	boolean result=false;
    	Log.d("Sqlite Attachment Download", "Start Downloading Attachment");
		String extPath = mAppContext.getCacheDir().toString();
		// The attachment folder is the cache path with "cache" replaced, so "/data/data/app/cache"
		// becomes "/data/data/app/EMMDOC". String.replace changes every occurrence in the path.
		extPath = extPath.replace("cache", "EMMDOC");
		String contentUrl = requestResult;
		File dir = new File(extPath);
		// mkdir creates only the last level, so the parent folder must already exist.
		if (!dir.exists())
		    dir.mkdir();
		String filePath = dir.getAbsolutePath() + "/EMMDOC_ZIP";	   
	    try {  
	    	/***killed***/
	    	if (getNeedKilled() || !(EZMaxHttpUtil.isInternetAvailable()) ) {
	    		Log.d("Sqlite Attachment isKilled", "Killed");
	    		return result;
	    	}
	    	if(progressListener!=null) progressListener.onProgressUpdate(mAppContext.getString(R.string.download_attachment_from_server));
			// build the service url, adding a slash after the server url if the content url has none
			String servicePath= ( (contentUrl.startsWith("/")) ? (mEZMaxMobileSvrURL + contentUrl + "?") : (mEZMaxMobileSvrURL + "/" + contentUrl + "?") );
			String requestUrl = servicePath + "token="+ URLEncoder.encode(mLoginUserToken,"UTF-8");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
            boolean checkBackground = prefs.getBoolean("txPollingEnabled", false);
            String deviceId = prefs.getString("deviceId", "");
            if(deviceId.equalsIgnoreCase(""))
            {
                deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if(checkBackground)
            {
                requestUrl = requestUrl + "&deviceId=" + deviceId;
            }
			//download the attachment archive from the server
			result = EZMaxHttpUtil.downloadFile(requestUrl, filePath);
			if(result==true) {
				// The archive contents are unpacked into the EMMDOC folder. The zip itself is
				// removed in finally.
				EZMaxMediaUtil.unzipAttachment(filePath, dir.getAbsolutePath());
				if(progressListener!=null) progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_attachment_download_complete));
			}
			else {
				if(progressListener!=null) progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_attachment_not_download));				
			}		
		} catch (Exception e) {
			Log.d("Sqlite Attachment Download", e.toString());
			if(progressListener!=null) progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_attachment_not_download));
			return false;
		} finally {
		    EZMaxMediaUtil.bDeleteFile(filePath);
		}
		return result;
    }
    
    /** insert metadata into doc info table
     * @param requestResult JSON object from server metadata query*/
    public void updateEMMAttachmentInfo(JSONObject requestResult) {
    	// Stamps the metadata with a fresh server time fetched over the network.
    	// getTxServerTimeStamp throws on failure and returns null when no call is configured.
    	new EZMaxDBHelper(mAppContext).updateEMMAttachmentInfo(requestResult, getTxServerTimeStamp());
    }
    
    /** clean up attachments inside doc info table 
     * @param currentGMTTimeStamp system current GMT time
     * @param attachmentExpired time expired in days in doc info table*/
    public void clearAttachmentsWithExpireTime(String currentGMTTimeStamp, int attachmentExpired) {
    	// Collects expired documents, deletes their local files, then deletes their rows by
    	// docinfoid in one statement.
    	ArrayList<String> attachmentsID = new ArrayList<String>();
    	ArrayList<String> attachmentsURL = new ArrayList<String>();	
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor emmdocinfo = null;
    	try {
			emmdocinfo = db.rawQuery("SELECT * FROM EMMDOCINFO",
				    null);    		
			while(emmdocinfo.moveToNext())	{
				// compareTimeStampDiff returns false on a parse error, so rows with a missing or
				// malformed timestamp are kept.
				if(compareTimeStampDiff(emmdocinfo.getString(emmdocinfo.getColumnIndex("timestamp")), currentGMTTimeStamp, attachmentExpired)) {
					attachmentsID.add(emmdocinfo.getString(emmdocinfo.getColumnIndex("docinfoid")));
					attachmentsURL.add(emmdocinfo.getString(emmdocinfo.getColumnIndex("docurlname")));
				}
			}
		  emmdocinfo.close();
		  // For example, ids 5, 9 and 12 build "5,9,12". With no expired rows the clause becomes
		  // "docinfoid in ()", which SQLite accepts and which matches nothing.
		  String DeleteKey = "";
		  for(int i = 0; i < attachmentsID.size(); i++) {
			  if(i!=attachmentsID.size() - 1) {
				  DeleteKey = DeleteKey+attachmentsID.get(i)+",";
			  }else {
				  DeleteKey = DeleteKey+attachmentsID.get(i);
			  }
			  File deletedFile = new File(attachmentsURL.get(i));
			  if(deletedFile.exists()) deletedFile.delete();
		  }
		  db.delete("EMMDOCINFO", "docinfoid in ("+DeleteKey+")", null);
	      db.close();	    		
    	}
    	catch (Exception e) {
    		Log.d("Attachment Access Update", e.toString());
			if (db.isOpen()) db.close();
    	}
    }
    
    /** check if exist time difference is greater than the limit
     * @param lastTimeStamp last access time stamp
     * @param currentTimeStamp system GMT time stamp
     * @param diffDays limit in days 
     * @return exceeding the limit*/
    public boolean compareTimeStampDiff(String lastTimeStamp, String currentTimeStamp, int diffDays) {
    	boolean exceedInDays = false;
    	try{
    		// Both strings must use MM/dd/yyyy HH:mm:ss in the default locale. Fractional days
    		// count, so 30 days and 1 second exceeds a limit of 30, while exactly 30 days does
    		// not.
    		SimpleDateFormat myFormat2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    		long diffMills = myFormat2.parse(currentTimeStamp).getTime() - myFormat2.parse(lastTimeStamp).getTime();
    		double diffInDays = diffMills / 1000.0 / 60.0 / 60.0 / 24;
    		if(diffInDays > diffDays) {
    			exceedInDays = true;
    		}
    	}catch(Exception e) {
    		Log.d("Exception", e.toString());
    	}
    	return exceedInDays;
    }
    
    /** update accessed attachments with the given time stamp 
     * @param currentGMTTimeStamp system GMT time*/
    public void updateAccessedAttachmentsWithTimeStamp(String currentGMTTimeStamp) {
    	new EZMaxDBHelper(mAppContext).updateAccessedAttachment(currentGMTTimeStamp);
    }
    
    /** build the JSON parameter listing the requested attachment ids 
     * @return JSON object holding the "attachments" array*/
    public JSONObject buildAttachmentJsonParam() {
    	JSONObject result = new JSONObject();
    	try {
        	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
    		JSONObject doc=null;
    		JSONArray docList = new JSONArray();
    		// Only rows flagged REQUESTED = 1 are listed. If reading fails, the error is logged
    		// and the object may lack the attachments array.
    		String txSQL = "SELECT DOCINFOID FROM EMMDOCINFO WHERE REQUESTED = 1";
    	    Cursor cr = db.rawQuery(txSQL, null);
    		while(cr.moveToNext())	{
    			doc = new JSONObject();
    			doc.put("DOCINFOID", cr.getString(0));
    			docList.put(doc);
    		}
    		result.put("attachments", docList);
    	  	cr.close();	
    	} catch (Exception ex) {
            Log.d("Attachment Download", ex.toString());		
    	}

    	return result; 
    }
    /** upload the queued attachment transactions to the server */
    public void uploadTXAttachments() {
		try {
			// Being offline is recorded in AUTOSYNCERROR. A cancel on its own just returns.
			if (getNeedKilled() || !(EZMaxHttpUtil.isInternetAvailable()) ) {
				if(!(EZMaxHttpUtil.isInternetAvailable())) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
					SharedPreferences.Editor editor = prefs.edit();
					editor = prefs.edit();
					editor.putString("AUTOSYNCERROR", mAppContext.getString(R.string.unable_reach_server_check_connection));
					editor.commit();
				}
		    	Log.d("Sqlite Sync isKilled", "Killed");
		    	return; 
		    }
			SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);			
			// Uploads each pending file-upload transaction of this user in _id order. The rows
			// stay in TBL_TRANS whatever the outcome.
			Cursor cursor = db.rawQuery("SELECT * FROM TBL_TRANS WHERE usertoken = ? AND syncaction = 'EMM_FILE_UPLOAD' ORDER BY _id asc", new String[] { String.valueOf(mLoginUserToken) });   
			while (cursor.moveToNext()) {		
				JSONObject docInfoListObj = new JSONObject(cursor.getString(cursor
							.getColumnIndex("transjsonrequest")));
				// transjsonrequest must hold an EMMDOCINFO array, and only its first element is
				// used.
				JSONArray docInfoList = docInfoListObj.getJSONArray("EMMDOCINFO");
				JSONObject docInfoObj = docInfoList.getJSONObject(0);
				String uploadID = docInfoObj.optString("_ID");
				String uploadEntityID = docInfoObj.optString("OWNERENTITYID");
				String uploadDocName = docInfoObj.optString("DOCNAME");
				String uploadDocDesp = docInfoObj.optString("DOCDESCRIPTION");
				String uploadDocURLName = docInfoObj.optString("DOCURLNAME");
				String uploadDocType = docInfoObj.optString("DOCTYPE");
				if(uploadID!=null&&uploadID.length()>0&&uploadDocURLName!=null&&uploadDocURLName.length()>0) {
					String fileExt = "";
					String mimeType = null;
					if (uploadID != null && uploadID.length() > 0) {
						/* Gets the MIME type */
						if (uploadDocURLName != null) {
							fileExt = uploadDocURLName.substring(uploadDocURLName.lastIndexOf(".")+1);
							if (fileExt != null) {
								MimeTypeMap type = MimeTypeMap.getSingleton();
								mimeType = type.getMimeTypeFromExtension(fileExt);
								Log.d("Type", String.valueOf(mimeType));
							}
						}
					}
					File imageFileToUpload = null; 
					// unknown types are uploaded as plain files
					if(mimeType != null && mimeType.contains("image")) {
						Bitmap bm = BitmapFactory.decodeFile(uploadDocURLName);
						if(bm!=null) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
							Boolean compressImage = prefs.getBoolean("compressAttachment", true);
						    // Wide images are scaled to width 1024 keeping the aspect ratio and
						    // saved as <cache>/<base name>.png. For example, "/sdcard/DCIM/a.jpg"
						    // gives "<cache>/a.png".
						    if(compressImage&&bm.getWidth()>1024) {
						        float wRatio = (float) 1024 / bm.getWidth();
						        int height = (int)(bm.getHeight()*wRatio);
						        Bitmap smallBitmap = Bitmap.createScaledBitmap(bm, 1024, height, false);
						        String tmpImagePath = uploadDocURLName.substring(uploadDocURLName.lastIndexOf("/")+1, uploadDocURLName.lastIndexOf("."));
						        imageFileToUpload = EZMaxMediaUtil.getConvertedFileFromBmp(smallBitmap, mAppContext.getCacheDir()+"/"+tmpImagePath+".png");
						        System.out.println(imageFileToUpload.length());
						    }else {
						    	imageFileToUpload = new File(uploadDocURLName);
						    }
						}else {
							imageFileToUpload = new File(uploadDocURLName);
						}
					}else {
						imageFileToUpload = new File(uploadDocURLName);
					}
						
					if (imageFileToUpload.exists()) {
						/* gets the upload url */
						String uploadAttachmentUrl = null;
						String attachmentUpload = "//" + mAppContext.getString(R.string.offline_config_tx_settings_tag_name) + "/" + mAppContext.getString(R.string.offline_config_downloads_tag_name) + "/" + mAppContext.getString(R.string.offline_config_attachment_upload_tag_name);							
						NodeList XMLList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, attachmentUpload);
						if(XMLList != null && XMLList.getLength() > 0)
			            {
							// The upload path comes from the configured attachment-upload element
							// and is joined to the server URL with a slash. The device id is
							// appended whether or not polling is on.
							uploadAttachmentUrl = XMLList.item(0).getFirstChild().getNodeValue();
			            }
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                        String deviceId = prefs.getString("deviceId", "");
                        if(deviceId.equalsIgnoreCase(""))
                        {
                            deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
						String result = EZMaxHttpUtil.doMaxWOFileHttpPost(mEZMaxMobileSvrURL + "/"+ uploadAttachmentUrl + "?token="+ URLEncoder.encode(mLoginUserToken, "UTF-8")+"&deviceId="+deviceId, uploadEntityID, uploadDocName, uploadDocDesp, uploadDocType, imageFileToUpload.getName(), imageFileToUpload);
						
						Log.d("Upload Attachment TX", result);
						Log.d("Upload Attachment TX", "Upload successfully");
					}else {
						Log.d("Upload Attachment TX", "Upload Failed");
					}
				}else {
					Log.d("Upload Attachment TX", "Upload Failed");
				}
			}			    	    							
		} catch (Exception ex) {  			
			// ignore errors for attachments upload 
			Log.d("Upload Attachment TX", ex.toString());
		}
    }
    /** execute the SQL statement to update attachment info */
    public void updatePreEMMDocInfo(String sql){
    	// Runs the caller's SQL on the live file and closes it. A failure is rethrown as a
    	// RuntimeException after closing.
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);		
    	try {
    		db.execSQL(sql);
    		if (db.isOpen()) db.close();
    	}
    	catch (Exception ex) {
    		if (db.isOpen()) db.close();
    		throw new RuntimeException(ex.toString());    		
    	} 
    }
    /**get the total count of attachments that pre upload
     * */
    public int getTotalEMMTXCount(String UserToken){
    	try {
    		// Counts all transactions of the given user token, not only attachment uploads.
    		SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);			
    		int totalCount = 0;
    		Cursor cursor = db.rawQuery("SELECT * FROM TBL_TRANS WHERE usertoken = ?", new String[] { String.valueOf(UserToken) }); 
    		totalCount = cursor.getCount();
    		return totalCount;
    	}
    	catch (Exception ex) {
    		throw new RuntimeException(ex.toString()); 
    	} 
    }
    
    public void cleanEMMTXTable(String UserToken) {
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);		
    	try {
    		// Deletes every pending transaction of the given token from the live file.
    		db.execSQL("DELETE FROM TBL_TRANS WHERE usertoken = ?", new Object[] { String.valueOf(UserToken) });
    		if (db.isOpen()) db.close();
    	}
    	catch (Exception ex) {
    		if (db.isOpen()) db.close();
    		throw new RuntimeException(ex.toString());    		
    	}   	
    }
    public void cleanEMMTXTableForBackground(String UserToken) {
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);		
    	try {
    		// Deletes exactly the ids collected by the last getTXJsonObj call. For example, ids 4
    		// and 7 give IN ('4','7'). With none collected the statement becomes IN (), which
    		// deletes nothing.
    		String idFilter="";
    		if(mTXPollIds!=null) {
	    		for(int i = 0; i < mTXPollIds.size(); i++){
	    			if(i!=mTXPollIds.size() - 1) {
	    				idFilter = idFilter + "'" + mTXPollIds.get(i) + "',";
	    			}else {
	    				idFilter = idFilter + "'" + mTXPollIds.get(i) + "'";
	    			}
	    		}
    		}
    		db.execSQL("DELETE FROM TBL_TRANS WHERE _ID IN ("+idFilter+")");    		
    		if (db.isOpen()) db.close();
    	}
    	catch (Exception ex) {
    		if (db.isOpen()) db.close();
    		throw new RuntimeException(ex.toString());    		
    	}   	
    }
    /**get the response error count 
     * @return response error count*/
	public static String getResponseErrorCount() {
		return responseErrorCount;
	}
	/**set the response error count 
     * @param responseErrorCount to hold response error count*/
	public static void setResponseErrorCount(String responseErrorCount) {
		// Static, so the count is shared by all instances and outside callers.
		EZMaxOfflineSyncProcUtil.responseErrorCount = responseErrorCount;
	}
	/**get the response errors 
	 * @return response errors*/
	public static JSONArray getResponseErrors() {
		return responseErrors;
	}
	/**set the response errors
     * @param responseErrors to hold response errors*/
	public static void setResponseErrors(JSONArray responseErrors) {
		// Replaces the shared static array that getResponseErrors hands out.
		EZMaxOfflineSyncProcUtil.responseErrors = responseErrors;
	}

    /**
     * The cast to T is erased at run time, so the original throwable leaves unchanged whether it
     * is checked or not, while the signature claims a RuntimeException.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
