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

/**
 * This class will be responsible for the operations
 * that involve syncing SQLite DB and Offline resources (HTML Pages)
 */
public class EZMaxOfflineSyncProcUtil {
	private String DB_PATH_BAK = null;
	private String DB_PATH_DOWNLOADED = null;
	private Context mAppContext = null;
	private Document mXmlOfflineConfig = null;
	private String mLoginUserToken = null;
	private String mEZMaxMobileSvrURL = null;
	private String mDBTxServerTimeStamp = null;
	private String mDBTxServerTSFormat = null;
	private int mDBDownloadTryLimt = 6;
	private long mPollInterval = 0;
	private int mFileExpDays = 30;
	private Hashtable<String, ArrayList<String>> mProcessedTxMap = null;
	private ArrayList<String> mTXPollIds = null;
	public static JSONArray jsonMapResultArr;
	private static String responseErrorCount = "0";
	private static JSONArray responseErrors = new JSONArray();

	private static final String TX_FILE_UPLOAD_NOTIFICATION_JSON_ELEMENT_NAME = "fileuploadinfo";

	/*------------------------------------- SQLite db upload related variables ------------------------------- */
	private static boolean isResourceUpdated;
	/**
	 * These flags are static, so all instances in the process share one set of values.
	 */
	private static boolean isTempUpdated;
	// flag to track if UI needs to be frozen
	private static boolean isNeedFreezeUI;
	// flag for tracking if the process needs to be killed
	private static boolean isNeedKilled;
	/*------------------------------------- SQLite db upload related variables ------------------------------- */

	public EZMaxOfflineSyncProcUtil(Context appContext){
		// This constructor leaves the config, token and server URL null, so the sync methods need
		// the four-argument constructor.
		mAppContext = appContext;
	}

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

		// These config values replace the field defaults of 6 tries, no poll interval and 30 days.
		mDBDownloadTryLimt = getNumDownloadTryLimit(offlineConfig);
		mPollInterval = getPollInterval(offlineConfig);
		mFileExpDays = getFileExpDays(offlineConfig);

		// These are built from the current static DB_PATH and are only kept when no dbFilePath is
		// given.
		DB_PATH_BAK = EZMaxDBHelper.DB_PATH + "_BAK";
		DB_PATH_DOWNLOADED = EZMaxDBHelper.DB_PATH + "_DOWNLOADED";
		// use of user based db name
		if(dbFilePath != null && dbFilePath.length() > 0){
			// This assigns the static EZMaxDBHelper.DB_PATH, so every later user of that field in
			// the process sees the per-user path. The _BAK and _DOWNLOADED paths are set again
			// here so they follow the new path.
			EZMaxDBHelper.DB_PATH = dbFilePath;
			DB_PATH_BAK = dbFilePath + "_BAK";
			DB_PATH_DOWNLOADED = dbFilePath + "_DOWNLOADED";
		}
	}

	// support for progress bar in UI thread.
	public void setProgressListener(IEZMaxSyncProgressListener progressListener){
		this.progressListener = progressListener;

	}

	private IEZMaxSyncProgressListener progressListener = null;

	/**
	 * This method retrieves the server time stamp for the transaction DB using the call configured
	 * in the offline config xml file
	 * @return the server time stamp, or null if no call is configured
	 */
	public String getTxServerTimeStamp(){
		String tmpTxServerTS = null;

		try{
			String txServerSettingsTag = mAppContext.getString(R.string.offline_config_tx_settings_tag_name);
			NodeList uiTxProfiles = mXmlOfflineConfig.getElementsByTagName(txServerSettingsTag);
			if(uiTxProfiles != null && uiTxProfiles.getLength() > 0){
				Element uiTxProfile = (Element)uiTxProfiles.item(0);

				NodeList txServerTSCallInfo = uiTxProfile.getElementsByTagName(mAppContext.getString(R.string.offline_config_tx_server_time_tag_name));
				if(txServerTSCallInfo != null && txServerTSCallInfo.getLength() > 0){
					Node txServerTSCallNode = txServerTSCallInfo.item(0);
					String serverTSReturnElementName = EZMaxXMLUtil.getAttributeValue(txServerTSCallNode, "retelement");
					// The fallback below covers only an empty text node. An element with no text
					// child fails here and is rethrown as a RuntimeException.
					String serverTSCall = txServerTSCallNode.getFirstChild().getNodeValue();

					// If nothing found, assign the default strings
					if(serverTSCall == null || serverTSCall.length() == 0){
						serverTSCall = mAppContext.getString(R.string.offline_config_tx_timestamp_call_name);
					}
					if(serverTSReturnElementName == null || serverTSReturnElementName.length() == 0){
						serverTSReturnElementName = "TXTIMESTAMP";
					}

					// The result has the form "<server>/<call>?token=<UTF-8 URL-encoded token>".
					String txServerTSCall = mEZMaxMobileSvrURL + "/" + serverTSCall + "?";
					txServerTSCall = txServerTSCall + "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");

					JSONObject json = EZMaxHttpUtil.getJSONService(txServerTSCall);
					tmpTxServerTS = json.getString(serverTSReturnElementName); //TXTIMESTAMP
				}
			}
		}catch(Exception e){
			// Any failure, such as the response lacking the return element, is rethrown with the
			// cause's message. Only a missing configuration entry yields null.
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
					String resourceCall = resourceCallNode.getFirstChild().getNodeValue();

					if(resourceCall == null || resourceCall.length() == 0){
						throw new RuntimeException(mAppContext.getString(R.string.runtime_exception_configuration_error_no_server_call));
					}

					// avoid double slash in the resource path
					String resourceCallTemplate = null;
					if(resourceCall.startsWith("/")){
						// With "/res" this gives "<server>/res?"; with "res" the slash is added.
						resourceCallTemplate = mEZMaxMobileSvrURL + resourceCall + "?";
					}else{
						resourceCallTemplate = mEZMaxMobileSvrURL + "/" + resourceCall + "?";
					}

					resourceCallTemplate = resourceCallTemplate + "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");

					String actionPath = null;
					String checkSum = null;
					JSONObject json = EZMaxHttpUtil.getJSONService(resourceCallTemplate);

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

						// The archive is always written to cache/EMMRes_ZIP. clearFolder keeps
						// that name, and unzipOfflineResources reads it and then deletes it.
						boolean resourcesDownloaded = EZMaxHttpUtil.downloadFile(actionPath.startsWith("/")? mEZMaxMobileSvrURL + actionPath +  "?token=" + URLEncoder.encode(mLoginUserToken,"UTF-8") : mEZMaxMobileSvrURL + "/" + actionPath +  "?token=" + URLEncoder.encode(mLoginUserToken,"UTF-8"), mAppContext.getCacheDir().getPath() + "/EMMRes_ZIP");

						if(resourcesDownloaded == true) {
							setIsResourceUpdated(true);
							SharedPreferences.Editor editor = globalSharedPrefernces.edit();
							// prevCheckSum is cleared so that a later failure restores resCheckSum
							// to an empty value.
							editor.putString("prevCheckSum","");
							editor.putString("resCheckSum",checkSum);
							editor.commit();
						} else {
							setIsResourceUpdated(false);
						}

						if(progressListener != null){
							progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_offline_page_caching));
						}
						return resourcesDownloaded;
					}
				}
			}
			// no resource download configured
			cacheAvailable = true;
		}catch(Exception e){
			// Every failure in the try block ends here, including the RuntimeExceptions thrown
			// above. The method then returns false and restores resCheckSum from prevCheckSum,
			// which a successful download has set to "".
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
				String filePath = resourcePath + "/EMMRes_ZIP";
				EZMaxMediaUtil.unzipEMMRes(filePath, resourcePath, "emmoffline");
				// The archive is deleted only after unzipping returns without an exception. On
				// failure it stays, and the checksum is rolled back.
				EZMaxMediaUtil.bDeleteFile(filePath);
				isSuccessfullUnzip = true;
			}
		}catch(Exception e){
			Log.d("Exception",e.toString());
			SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = globalSharedPrefernces.edit();
			String prevCheckSum = globalSharedPrefernces.getString("prevCheckSum","");
			editor.putString("resCheckSum",prevCheckSum);
			editor.commit();
		}
		return isSuccessfullUnzip;
	}
	public void clearFolder(File folderPath){
		if(folderPath.isDirectory()){
			// Children are deleted first because File.delete only removes empty folders. A folder
			// that still holds one of the kept files stays in place.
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
			NodeList fileNode = mXmlOfflineConfig.getElementsByTagName(mAppContext.getString(R.string.offline_config_filecache_tag_name));
			if(fileNode.getLength() > 0) {
				Element emmFileElement = (Element)fileNode.item(0);
				if(!EZMaxXMLUtil.getAttributeValue(fileNode.item(0), "version").equalsIgnoreCase("")) {
					// A version that is not a number throws NumberFormatException, which is
					// rethrown below and stops all file caching.
					caVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(fileNode.item(0), "version"));
				}
				if(!EZMaxXMLUtil.getAttributeValue(fileNode.item(0), "debug").equalsIgnoreCase("1")) {
					//When version got -100 then it will not check and the file caching will be started.
					if(caVersion != -100 && alterVersion != -100){
						// Equal versions count as up to date. With config version 5 and
						// alterVersion 5 nothing is downloaded; with 6 and 5 the files are
						// fetched. When debug="1", this check is skipped.
						if(caVersion <= alterVersion){
							return;
						}
					}
				}
				if(progressListener != null){
					progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_downloading_offline_resources));
				}
				NodeList emmFileElementFile = emmFileElement.getElementsByTagName("FILE");
				for(int i=0; i < emmFileElementFile.getLength(); i++) {
					Node tempNode = emmFileElementFile.item(i);
					String dir = EZMaxXMLUtil.getAttributeValue(tempNode, "dir");
					String fileName = "";
					if(tempNode.getFirstChild() != null) {
						fileName = tempNode.getFirstChild().getNodeValue();
					}
					if(!fileName.equalsIgnoreCase("")) {
						String downFileName = "/" + fileName;
						if(!dir.equalsIgnoreCase("")) {
							// With dir "img" and file "a.png", this fetches "<server>/img/a.png"
							// into "<cache>/img/a.png".
							downFileName = "/"+dir+downFileName;
						}
						String caheDirPath = mAppContext.getCacheDir().toString();
						if(dir != null && dir.length() > 0) {
							caheDirPath = caheDirPath + "/" + dir;
						}
						File cacheDir = new File(caheDirPath);
						String filePath = caheDirPath+"/"+fileName;
						File cacheRoot = mAppContext.getCacheDir();
						// Entries whose folder or file resolves outside the cache root are skipped
						// without an error, and the loop moves on to the next FILE entry.
						if(!isWithinDir(cacheRoot, cacheDir) || !isWithinDir(cacheRoot, new File(filePath))) {
							continue;
						}
						if(!cacheDir.exists() && !cacheDir.mkdirs()) {
							throw new RuntimeException(String.format(mAppContext.getString(R.string.error_directory_cannot_created), caheDirPath));
						}
						// The download result is not checked, so a failed file does not stop the
						// rest of the list.
						EZMaxHttpUtil.downloadFile(mEZMaxMobileSvrURL+downFileName, filePath);
					}
				}
				if(progressListener != null){
					progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_offline_page_caching));
				}
			}
		} catch (Exception e) {
			// Any failure aborts the remaining files and surfaces as a RuntimeException carrying
			// the cause's message.
			throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_file_download_exception), e.getMessage()));
		}
	}

	private static boolean isWithinDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links before the prefix test. The added
		// separator stops a sibling from matching: with base "/x/cache", the target "/x/cache2/a"
		// fails because it does not start with "/x/cache/".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/*
	 * Downloads the offline data from the server, either in full or as a delta since the last sync time.
	 * Errors are swallowed and null is returned.
	 */
	public JSONObject processServerSQLiteDb(boolean isDeltaDownload, JSONObject bJSObject){
		JSONObject jsonParams = null;
		try{ 
			String processDataHeading = DateFormat.getTimeInstance().format(new Date())+"";
			// different download url depending on type of download
			String xPathExp = null;

			// The expression has the form "//<tx settings>/<downloads>/<delta or full download
			// tag>". Only the first match's text is used as the call path.
			xPathExp = "//"+mAppContext.getString(R.string.offline_config_tx_settings_tag_name)+"/"+mAppContext.getString(R.string.offline_config_downloads_tag_name) +"/"+ (isDeltaDownload? mAppContext.getString(R.string.offline_config_db_delta_download_tag_name) : mAppContext.getString(R.string.offline_config_db_download_tag_name));
			
			NodeList uiTxProfiles = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, xPathExp);
			String serverSqliteDBCallTemplate = null;
			
			if(uiTxProfiles != null && uiTxProfiles.getLength() > 0){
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
			if(isDeltaDownload)
			{
					// A delta download asks the server only for changes since the timestamp stored
					// in the local config.
					String timeLastSyncDB = this.getLastTimeStampFromLocalConfigXML();
	
					JSONObject jsonSyncTime = new JSONObject();
					jsonSyncTime.put(mAppContext.getString(R.string.offline_config_synctime_attr_name), timeLastSyncDB);

					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("jsonParam", jsonSyncTime.toString());
					SharedPreferences globalSharedPrefernces = PreferenceManager.getDefaultSharedPreferences(mAppContext);
					boolean txPollingEnabled = globalSharedPrefernces.getBoolean("txPollingEnabled", false);
					String androidId = globalSharedPrefernces.getString("deviceId", "");

					// A stored deviceId takes precedence. The system ANDROID_ID is used only when
					// the preference is empty.
					if(androidId.equalsIgnoreCase("")){
						androidId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					}
					if(txPollingEnabled) {
						// With polling on, jsonParam moves into the query string and bJSObject
						// becomes the request body. bJSObject must therefore be non-null whenever
						// txPollingEnabled is true.
						serverSqliteDBCall = serverSqliteDBCall + "&deviceId=" + androidId + "&jsonParam=" + URLEncoder.encode(jsonSyncTime.toString(), "UTF-8");
						jsonResult = EZMaxHttpUtil.getJSONHttpPollPost(serverSqliteDBCall, bJSObject.toString());
					} else {					
						// Without polling, the last sync time is sent as the form parameter
						// jsonParam.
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
				if(!txPollingEnabled) {
					jsonResult = EZMaxHttpUtil.getJSONService(serverSqliteDBCall);
				} else {
					serverSqliteDBCall = serverSqliteDBCall + "&deviceId=" + androidId;
					// The deviceId is appended without URL encoding.
					jsonResult = EZMaxHttpUtil.getJSONHttpPollPost(serverSqliteDBCall, bJSObject.toString());
				}
			}
						
			if(jsonResult == null){
				Log.d("Sqlite Sync Download Sql", "JsonResult is null");        				
			}
			
			// A server reply carrying errMsg is turned into an exception. The empty catch below
			// then makes the method return null, the same result as no reply at all.
			if(jsonResult!=null&& jsonResult.has("errMsg")){
				String errMsg = jsonResult.getString("errMsg");
				Log.d("Sqlite Sync Download Sql", jsonResult.toString());				
				throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_error_from_server), errMsg));
			}
			jsonParams = jsonResult;

		}
		catch(Exception e)
		{
		}

		return jsonParams;
	}

}
