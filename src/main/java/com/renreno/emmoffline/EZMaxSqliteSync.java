/*
 * Runs one pass that synchronises offline data with a server and records the outcome in default
 * shared preferences and in two static flags. doSqliteSyncProcess is the entry point. It calls
 * initializeVars to build the server URLs and choose delta or full mode, then processSqliteSync.
 * That method fetches the offline config XML, builds an EZMaxOfflineSyncProcUtil from it, and
 * drives that helper through transactions, resource caching, server polling, database download and
 * apply, and attachments. Text progress is posted to static EZMaxWebActivity views on the main
 * looper. The helper's kill flag is checked between steps so a pass can be abandoned, and the
 * entry point then clears that flag and notifies the main thread.
 */
package com.renreno.emmoffline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.renreno.ezmaxandroid.EZMaxApplication;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class EZMaxSqliteSync {

	private Context mContext;
	private String mLoginUserToken;
	private boolean mUseHTTPs = false;
	private String mEZMaxMobileSvrURL = ""; 
	/**
	 * Stays null until initializeVars runs, and processSqliteSync fetches the config from it, so
	 * initializeVars must be called first.
	 */
	private String mOfflineSvrConfigUrl = null;
	/**
	 * Held in milliseconds: the helper's poll interval in seconds is multiplied by 1000L, so the
	 * product is a long, and 5 becomes 5000.
	 */
	private long mSQLitePollInterval = 0;
	private boolean mRunAsDeltaSync = false;
	/**
	 * Written only once the downloaded database has been applied, together with
	 * mLastFullSyncLocalTime; setFieldsWhenSuccess copies both into preferences, and they keep
	 * their "" and -1 defaults on any pass that fails earlier.
	 */
	private String mLastFullSyncTimeStamp = "";
	private long mLastFullSyncLocalTime = -1;	
	/**
	 * Rebuilt from the config document on every processSqliteSync call and stays null when the
	 * config fetch fails, which is why doSqliteSyncProcess null-checks it.
	 */
	private EZMaxOfflineSyncProcUtil emmSyncProc = null;
	private EZMaxDBHelper emmDBHelper;
	private String mUpdatePosition = "";
	/**
	 * Both flags are static, so every instance reads and writes the same values, whichever
	 * instance ran the pass.
	 */
	private static boolean mSyncIsRunning;
	private static boolean mSyncIsSuccessed;
	/**
	 * Set only by the second constructor and handed to the helper only when non-null.
	 */
	private IEZMaxSyncProgressListener emmSyncListener;
	
    /**
     * The context comes from the application object rather than from an activity; no progress
     * listener is attached.
     */
    public EZMaxSqliteSync(String loginUserToken) {
       mContext = EZMaxApplication.getContext();
       mLoginUserToken = loginUserToken;
    }
    
    public EZMaxSqliteSync(String loginUserToken, IEZMaxSyncProgressListener syncListener) {
        mContext = EZMaxApplication.getContext();
        mLoginUserToken = loginUserToken;
        emmSyncListener = syncListener;
    }

    /**
     * Only clears the running flag; nothing in this method sets it true. Both exits reset the
     * helper's kill and temp flags and call notifyMainThread.
     */
    public void doSqliteSyncProcess(){
        Log.d("Sqlite Sync", "Set Variables");
        initializeVars();

        Log.d("Sqlite Sync", "Start Process Sqlite Sync");
        boolean result = processSqliteSync();
        // A kill request overrides the result: the pass is reported as failed without writing
        // success or failure preferences and without starting the widget service.
        if (emmSyncProc != null && emmSyncProc.getNeedKilled()){
	        setSyncIsSuccessed(false);
	        setSqliteIsRunning(false);
	        emmSyncProc.setNeedKilled(false);
	        emmSyncProc.setIsTempUpdated(false);
	        EZMaxWebActivity.notifyMainThread();
	        return;
        }
        Log.d("Sqlite Sync", "Sqlite Sync is " + result);
        if (result == true){
        	setFieldsWhenSuccess();
        } else {
        	// Unless the helper already reports its temp data updated, updateTempForSuccessTrans
        	// runs with the UI freeze flag raised only for the duration of that call.
        	if (emmSyncProc != null && !emmSyncProc.getIsTempUpdated()){
        		emmSyncProc.setNeedFreezeUI(true);
        		emmSyncProc.updateTempForSuccessTrans();
        		emmSyncProc.setNeedFreezeUI(false);
        	}
        	setFieldsWhenFail();
        }
        
        //Publish Results
        Log.d("Sqlite Sync", "Sync is done and publish results");

        // The flags are published after setFieldsWhenSuccess or setFieldsWhenFail has committed,
        // so anyone reading them sees preferences already written.
        setSyncIsSuccessed(result);
        setSqliteIsRunning(false);
        if (emmSyncProc != null){
	        emmSyncProc.setNeedKilled(false);
	        emmSyncProc.setIsTempUpdated(false);
        }   
        
        //Update widget
        SharedPreferences syncPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The widget service is started only when the "widgetEnabled" preference is true.
		boolean widgetExists = syncPref.getBoolean("widgetEnabled", false);
		if (widgetExists){
		  	Intent intent = new Intent(mContext, EZMaxWidgetIntentService.class);
		  	mContext.startService(intent);
		}	        
        
        EZMaxWebActivity.notifyMainThread();
    }

    /**
     * Order matters here: mCacheDir and emmDBHelper are assigned before getRunAsDelta, which
     * dereferences both of them.
     */
    public void initializeVars(){
        mContext = EZMaxApplication.getContext();
        SharedPreferences syncPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCacheDir = mContext.getCacheDir();
        emmDBHelper = new EZMaxDBHelper(mContext);
        mRunAsDeltaSync = getRunAsDelta();
		mUseHTTPs = syncPref.getBoolean("useSecurePort", false);
		if (!mUseHTTPs)      
			mEZMaxMobileSvrURL = "http://" + syncPref.getString("hostUrl", "");
		else
			mEZMaxMobileSvrURL = "https://" + syncPref.getString("hostUrl", "");
		
		// Exactly one "/" separates host and config path: a host value ending in "/" gets
		// "offline/offlineconfig.xml", any other value gets "/offline/offlineconfig.xml".
		if (mEZMaxMobileSvrURL.endsWith("/"))
			mOfflineSvrConfigUrl = mEZMaxMobileSvrURL + "offline/offlineconfig.xml";
		else	
			mOfflineSvrConfigUrl = mEZMaxMobileSvrURL + "/offline/offlineconfig.xml";
    }
    /**
     * Assigned only in initializeVars, so it is null before that call and getRunAsDelta would fail
     * on it.
     */
    private File mCacheDir = null;
    
    public boolean getRunAsDelta(){
        SharedPreferences syncPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean runAsDelta = false;
        
        // Delta mode needs all four conditions: an earlier initial sync, a clear full-sync flag,
        // stored data owned by this user token (compared ignoring case), and a cached
        // "offlineconfig.xml". If any one fails, a full sync runs.
        if (syncPref.getBoolean("InitialSynced", false) &&
        		!EZMaxWebActivity.isFullSyncFlag() &&
        		mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken()) && 
						EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml"))
        	runAsDelta = true;
        Log.d("Sqlite Sync RunAsDelta ", "Sqlite Sync RunAsDelta " + runAsDelta);
        return runAsDelta;
    }

    //Process Sync  
    public boolean processSqliteSync(){
        // The result is true only after the downloaded database is applied and the config saved.
        // Earlier exits return false, and any exception thrown before that point reaches the outer
        // catch and also gives false.
        boolean processComplete = false;
        // "COMP" ends polling; any other status means the server is still working and must be
        // polled again.
        String syncStatus = "PROCESS";
        int position = 0;
        int threshold = 0;
        boolean isTXPolling = false;
        JSONObject txJsonObj = null;
        
    	updateProgressBar(mContext.getString(R.string.background_sync_start));
        // The progress bar is set directly from this thread, while text updates go through a
        // main-looper handler.
        EZMaxWebActivity.progressLoadingBar.setProgress(5);
        String xmlOfflineSvrConfig = EZMaxHttpUtil.getXmlEMMOfflineConfig(mOfflineSvrConfigUrl);
        // A null config counts as an unreachable server; the method returns before emmSyncProc is
        // created.
        if (xmlOfflineSvrConfig == null){
        	setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
            return false;
        }

        SharedPreferences syncPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        Editor editor = syncPref.edit();
        // The raw config is stored under "ConfigString" before it is parsed, so even a config that
        // carries an ERROR node is kept.
        editor.putString("ConfigString", xmlOfflineSvrConfig);
        editor.commit();

        try {
	        Document xmlDocModuleElement = EZMaxXMLUtil.getXMLDocfromString(xmlOfflineSvrConfig);
	        if (xmlDocModuleElement != null) {
		        String errorMessage = EZMaxXMLUtil.getNodeValue(xmlDocModuleElement.getDocumentElement(),"ERROR");
		        // An absent or empty ERROR node means the config is usable. Otherwise the server's
		        // text becomes the stored failure message, and the exception ends the pass through
		        // the outer catch.
		        if (errorMessage == null || errorMessage.equalsIgnoreCase("")){
		        } else {
		        	setAutoSyncFailMsg(errorMessage);
		        	throw new RuntimeException(String.format(mContext.getString(R.string.runtime_server_config_error),errorMessage));
		        }
	        } else {
	        	setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
	        	throw new RuntimeException(String.format(mContext.getString(R.string.runtime_server_config_error),mContext.getString(R.string.offline_config_null)));
	        }
	        emmSyncProc = new EZMaxOfflineSyncProcUtil(mContext,xmlDocModuleElement,EZMaxDBHelper.DB_PATH, mLoginUserToken);
	        
	        // A kill flag already set when the helper is built ends the pass before any server
	        // work.
	        if (emmSyncProc.getNeedKilled())
		        return false;
	        
	        if (emmSyncListener != null)
	        	emmSyncProc.setProgressListener(emmSyncListener);
	        
		    
		    // With "txPollingEnabled" false, local user transactions are committed first, and a
		    // failure shows the error bar and stops the pass. With it true, attachments are
		    // uploaded instead and txJsonObj is sent with the first poll.
		    isTXPolling = syncPref.getBoolean("txPollingEnabled", false);
			if (!isTXPolling) {
			    emmDBHelper.getUserTxErrorCount(mLoginUserToken);
			    Log.d("Sqlite Sync", "Start Commit User Transactions");
	            updateProgressBar(mContext.getString(R.string.commit_user_transactions));
	            EZMaxWebActivity.progressLoadingBar.setProgress(20);

	            if (!emmSyncProc.commitUserTransactionsToDB()) {
		            updateErrorButton();
		            return false;
	            }
	            Log.d("Sqlite Sync", "Done with commit user transactions");
			}
	          
            // Upload errors are only printed here, so the pass goes on to resource caching.
            try {
		        if (emmSyncProc.getNeedKilled())
			        return false;
		        if (isTXPolling){
		            emmSyncProc.uploadTXAttachments();
                    Log.d("Sqlite Sync", "Done with TXPolling Attachment Upload");
		        }
            } catch (Exception e){
            	e.printStackTrace();
            }
	
	        updateProgressBar(mContext.getString(R.string.download_data));
            EZMaxWebActivity.progressLoadingBar.setProgress(40);
	
	        // Failing to cache resources is reported as an unreachable server and stops the pass
	        // before any polling.
	        if (!emmSyncProc.cacheOfflineResources()){
                Log.d("Sqlite Sync Download", "Cache Offline Resources is " + false);
	            setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
	            return false;
	        }
            Log.d("Sqlite Sync Download", "Cache Offline Resources is " + true);
	        
	        if (emmSyncProc.getNeedKilled())
		        return false;
	        
	        
	        int tryAttempts = 0;
	        // tryAttempts goes up once after each poll that is not "COMP". With a limit of 3,
	        // polls 0 to 2 are made and the fourth loop entry throws "server busy"; with a limit
	        // of 0 the first entry throws before any poll.
	        int tryLimit = emmSyncProc.getmDBDownloadTryLimt(); 
	        mSQLitePollInterval = emmSyncProc.getPollInterval() * 1000L;
	
	        JSONObject jsonPollingDB = null;
	        if (isTXPolling)
	        	txJsonObj = emmSyncProc.getTXJsonObj();
	        
	        // The loop ends by a kill (break), a "COMP" reply (break), or an exception that
	        // reaches the outer catch.
	        while (syncStatus.equalsIgnoreCase("COMP") != true) {
		        if (emmSyncProc.getNeedKilled())
		        	break;
		        if (!EZMaxHttpUtil.isInternetAvailable()){
			        setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
			        throw new RuntimeException(mContext.getString(R.string.unable_reach_server_check_connection));
		        }
		        if (tryAttempts == tryLimit){
		        	setAutoSyncFailMsg(mContext.getString(R.string.server_busy_process_other_request));
		        	throw new RuntimeException(mContext.getString(R.string.server_busy_process_other_request));
		        }
		        // Only the first poll carries txJsonObj, which is null unless TX polling is on;
		        // every later poll sends an empty JSONObject.
		        if (tryAttempts == 0) {
		        	jsonPollingDB = emmSyncProc.processServerSQLiteDb(mRunAsDeltaSync, txJsonObj);
		        } else {
		        	jsonPollingDB = emmSyncProc.processServerSQLiteDb(mRunAsDeltaSync, new JSONObject());
		        }
		        
		        // A missing reply, or one without STATUS, is treated as an unreachable server.
		        if (jsonPollingDB == null || !jsonPollingDB.has("STATUS")) {
		            setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
		            throw new RuntimeException(mContext.getString(R.string.unable_reach_server_check_connection));	            
		        }

				if (jsonPollingDB != null && jsonPollingDB.has("STATUS"))
					syncStatus = jsonPollingDB.getString("STATUS");
				
				// On "COMP" in TX-polling mode, the reply is unpacked: the error count goes to the
				// helper and to "TXErrorCount", errors go to the helper, the key map is flattened,
				// and attachment rows are updated.
				if (syncStatus.equalsIgnoreCase("COMP")){
	                if (isTXPolling) {
						if(jsonPollingDB.has("ERRORCOUNT")){
							String count = jsonPollingDB.optString("ERRORCOUNT");
							EZMaxOfflineSyncProcUtil.setResponseErrorCount(count);
							Editor saveCount = PreferenceManager
									.getDefaultSharedPreferences(mContext)
									.edit();
						    saveCount.putString("TXErrorCount", count);
						    saveCount.commit();
						}
						if(jsonPollingDB.has("ERRORS")){
							JSONArray errors = jsonPollingDB.optJSONArray("ERRORS");
							EZMaxOfflineSyncProcUtil.setResponseErrors(errors);
						}
					   	
					   	// Reset on every "COMP" reply so the map holds only this reply's entries.
					   	emmSyncProc.jsonMapResultArr = new JSONArray();
					   	
					   	// TXAUTOKEYMAP is an array of arrays flattened in order, so [[a,b],[c]]
					   	// becomes [a,b,c]; an empty or absent map leaves the result empty.
					   	if(jsonPollingDB.has("TXAUTOKEYMAP")){
					   		if(jsonPollingDB.optJSONArray("TXAUTOKEYMAP").length()!= 0){
					    		JSONArray jsonTX_MAP = jsonPollingDB.optJSONArray("TXAUTOKEYMAP");
					    		JSONObject jsonMapObject;
					    		
					    		for(int i=0; i< jsonTX_MAP.length();i++){
					    				JSONArray mapArr = jsonTX_MAP.optJSONArray(i);
					    				
					    				for(int j=0; j < mapArr.length();j++){
					    					jsonMapObject = mapArr.getJSONObject(j);
					    					emmSyncProc.jsonMapResultArr.put(jsonMapObject);
					    				}
					    				
					    		 }
					    		Log.d("JSON TX_MAP",emmSyncProc.jsonMapResultArr.toString());
					    	} else {
					    		Log.d("Sqlite Trans","TX_MAP is empty");
					    	}
					   	} else {
							Log.d("Sqlite Trans","There is no TX_MAP");
					   	}
                        // ATTACHMENTS is required in this branch: getJSONArray throws when it is
                        // absent, and the outer catch then ends the pass with false.
                        JSONArray attachmentArr = jsonPollingDB.getJSONArray("ATTACHMENTS");
                        for (int i = 0; i < attachmentArr.length(); i++) {
                            String attachmentID = attachmentArr.getJSONObject(i).getString("_id");
                        	String docInfoIDFromServer = attachmentArr.getJSONObject(i).optString("docinfoid");

                        	// Each entry always clears isdirty; a non-empty docinfoid also sets it
                        	// and marks the row requested 0, downloaded 1, accessed 1. For _id 7
                        	// and docinfoid 42 this gives UPDATE EMMDOCINFO SET isdirty = 0,
                        	// docinfoid = '42', requested = 0, downloaded = 1, accessed = 1 WHERE
                        	// _id = '7'.
                        	String updateEMMDocInfoString = "UPDATE EMMDOCINFO SET isdirty = 0";
                        	if(docInfoIDFromServer != null && docInfoIDFromServer.length() > 0){
                        		updateEMMDocInfoString = updateEMMDocInfoString + ", docinfoid = " + DatabaseUtils.sqlEscapeString(docInfoIDFromServer);
                        		updateEMMDocInfoString = updateEMMDocInfoString + ", requested = 0, downloaded = 1, accessed = 1";
                        		}							  
								updateEMMDocInfoString =  updateEMMDocInfoString + " WHERE _id = " + DatabaseUtils.sqlEscapeString(attachmentID);
								emmSyncProc.updatePreEMMDocInfo(updateEMMDocInfoString);
                        	}
                    	emmSyncProc.cleanEMMTXTableForBackground(mLoginUserToken);
	                }	
	                break;
				} else {
				    // Position and threshold keep their previous values when the reply omits them.
				    // The queue message appears only when position exceeds threshold, so position
				    // 12 with threshold 10 shows it and 8 with 10 does not.
				    if (jsonPollingDB != null && jsonPollingDB.has("POSITION") && jsonPollingDB.has("THRESHOLD")){
						position = jsonPollingDB.getInt("POSITION");
						threshold = jsonPollingDB.getInt("THRESHOLD");
					}
					Log.d("Sqlite Sync Position", "Your position is " + position + " in threshold " + threshold);
					if (position > threshold){
						mUpdatePosition = String.format(mContext.getString(R.string.you_number_in_queue), position);
						updateProgressBar(String.format(mContext.getString(R.string.download_data_with_position),mUpdatePosition));					
					}

					// Waits by looping on the clock until the interval passes or a kill is seen. A
					// kill only leaves this inner loop; the outer loop then breaks on its own kill
					// check.
					long targetTime = System.currentTimeMillis() + mSQLitePollInterval;
					
					while (System.currentTimeMillis() <= targetTime){
						if (emmSyncProc.getNeedKilled())
			                break;
					}		
				}
				tryAttempts++;
	        }
	        
	        // After a kill the status is not "COMP", so this block is skipped, processComplete
	        // stays false, and control moves on to the attachment phase.
	        if (syncStatus.equalsIgnoreCase("COMP")){
	        	Log.d("Sqlite Sync PollStatus COMP", syncStatus);
	        	if (!jsonPollingDB.has("ACTION")){
	                setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
	                throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_from_server),mContext.getString(R.string.no_file_name_return_from_server)));
	        	} 
	
		        // ACTION carries the name of the database file to download; an absent or empty
		        // value ends the pass as a server error.
		        String sqliteFileName = jsonPollingDB.getString("ACTION");
				if (sqliteFileName == null || sqliteFileName.equalsIgnoreCase("")) {
		            setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
	                throw new RuntimeException(String.format(mContext.getString(R.string.runtime_error_from_server), mContext.getString(R.string.no_file_name_return_from_server)));
		        } else {
			        if (!EZMaxHttpUtil.isInternetAvailable()){
			            setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
			            throw new RuntimeException(mContext.getString(R.string.unable_reach_server_check_connection));		            
			        }
	
			        if (!emmSyncProc.downloadSQLiteDB(sqliteFileName, mRunAsDeltaSync)){
			            setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
  		                return false;
			        }
		        } 
		        
				// The timestamp and its format come from the helper after the download. parse
				// throws if they do not match, ending the pass; the local time is taken before the
				// database is adjusted and flipped.
				String lastServerSQLiteTS = emmSyncProc.getmDBTxServerTimeStamp();
				String lastServerSQLiteTSFmt = emmSyncProc.getmDBTxServerTSFormat();
				SimpleDateFormat sdf = new SimpleDateFormat(lastServerSQLiteTSFmt, Locale.getDefault()); 
				sdf.parse(lastServerSQLiteTS);
				long lastFullSyncLocalTime = System.currentTimeMillis();
				
		        if (!emmSyncProc.adjustDownloadedEMMSQLiteDB(mRunAsDeltaSync)){
		            setAutoSyncFailMsg(mContext.getString(R.string.background_sync_stopped_unable_update));
		            return false;
		        } 
				
		        updateProgressBar(mContext.getString(R.string.updating_data));
                EZMaxWebActivity.progressLoadingBar.setProgress(60);
	        	// The freeze flag stays raised across unzip, executeModification and the flip, and
	        	// each failure path lowers it before returning.
	        	emmSyncProc.setNeedFreezeUI(true);
	        	
				// Resources are unzipped only when the helper reports them updated, and that flag
				// is cleared first.
				if (emmSyncProc.getIsResourceUpdated()){
					emmSyncProc.setIsResourceUpdated(false);
					if (!emmSyncProc.unzipOfflineResources()){
			    		emmSyncProc.setNeedFreezeUI(false);
			            setAutoSyncFailMsg(mContext.getString(R.string.background_sync_stopped_unable_update));
			            return false;
			        }
				}

				boolean isExecuted = emmSyncProc.executeModification();
				if (isExecuted == false) {
		    		emmSyncProc.setNeedFreezeUI(false);
		            setAutoSyncFailMsg(mContext.getString(R.string.background_sync_stopped_unable_update));
		            return false;
				}
				Log.d("Sqlite Sync", "Finished Executing is " + isExecuted);

	        	if (emmSyncProc.getNeedKilled()){
	        		emmSyncProc.setNeedFreezeUI(false);
	        		return false;
	        	}
	        	
		        // The flip chosen depends on the mode fixed in initializeVars, not on anything in
		        // the server reply.
		        boolean isFlip = false;
		        if (mRunAsDeltaSync)
					isFlip = emmSyncProc.flipDeltaDB();
		        else
					isFlip = emmSyncProc.flipInitialDB();
		        
		        emmSyncProc.setNeedFreezeUI(false);
		        
				if (!isFlip){
		            setAutoSyncFailMsg(mContext.getString(R.string.background_sync_stopped_unable_update));
	                return false;
				}
				
				if (emmSyncProc.getNeedKilled())
					return false;
				
				if (!emmSyncProc.isNewOfflineAttachmentProcess())
					emmSyncProc.cleanEMMUserDocInfoTable(xmlDocModuleElement);
				emmSyncProc.saveOfflineConfigXMLToLocal(lastServerSQLiteTS, "offlineconfig.xml");	
				emmSyncProc.trackUserSyncProgressToDB(true);
				// Set only after the config is saved and progress is tracked; the two timestamps
				// are captured here for setFieldsWhenSuccess.
				processComplete = true;
				mLastFullSyncTimeStamp = lastServerSQLiteTS;
				mLastFullSyncLocalTime = lastFullSyncLocalTime;
	        }
		        
	        //Auto attachment process
            try {
                String newOfflineTS = emmSyncProc.getmDBTxServerTimeStamp();
                // Attachment cleanup uses the helper's server timestamp together with its
                // file-expiry day count.
                if (emmSyncProc.isNewOfflineAttachmentProcess()) {
                    emmSyncProc.updateAccessedAttachmentsWithTimeStamp(newOfflineTS);
                    int fileExpDays = emmSyncProc.getFileExpDays();
                    emmSyncProc.clearAttachmentsWithExpireTime(newOfflineTS, fileExpDays);
                    Log.d("Offline Attachment Download Auto Sync", "Clean up offline attachment(s) over " + fileExpDays + " days.");
                }

                boolean isAutoDownloadEnable = syncPref.getBoolean("autoAttachmentDownloadEnabled", false);
                if (isAutoDownloadEnable)
                    emmDBHelper.prepAutoDownloadAttachment();

                // Attachment polling and download run only when document requests are pending; the
                // freeze flag raised inside downloadOfflineAttachments is lowered right after it
                // returns.
                if (emmDBHelper.hasEMMDocRequests()) {
                    if (emmSyncProc.getNeedKilled())
                        return processComplete;

                    downloadOfflineAttachments();
                    emmSyncProc.setNeedFreezeUI(false);
                } else {
                    Log.d("Offline Attachment Auto Sync", "There are 0 request");
                }

                if (emmSyncProc.getNeedKilled())
                    return processComplete;

                updateProgressBar(mContext.getString(R.string.updating_attachment));
                EZMaxWebActivity.progressLoadingBar.setProgress(80);

                emmSyncProc.setNeedFreezeUI(true);

                Log.d("Offline Attachment Download Auto Sync", "Successfully downloaded offline attachment(s)!");
                if (emmSyncProc.getNeedKilled()){
	        		emmSyncProc.setNeedFreezeUI(false);
                    return processComplete;
                }
                
	        	emmSyncProc.setNeedFreezeUI(false);
            } catch (Exception e){
                Log.d("Sqlite Sync Exception", e.toString());
            }
        } catch (Exception ex){
			Log.d("Sqlite Sync Exception", ex.toString());
       		processComplete = false;
	   }
	   Log.d("Sqlite Sync Process", "Sqlite Sync Process is " + processComplete);
	   return processComplete;
    }
    
    /**
     * Uses the same poll, wait and limit scheme as the database loop, but calls
     * processServerAttachment on every poll. It returns false only when an exception is thrown; a
     * kill during polling, or a "COMP" reply without ACTION, still returns true.
     */
    public boolean downloadOfflineAttachments(){
        boolean isSuccess = false;

        try {
            updateProgressBar(mContext.getString(R.string.downloading_attachment));
            EZMaxWebActivity.progressLoadingBar.setProgress(70);

            String syncStatus = "PROCESS";
            int tryAttempts = 0;
            int tryLimit = emmSyncProc.getmDBDownloadTryLimt();
            mSQLitePollInterval = emmSyncProc.getPollInterval() * 1000L;
            JSONObject jsonPollingDB = null;

            while (!syncStatus.equalsIgnoreCase("COMP")) {
                if (emmSyncProc.getNeedKilled())
                    break;

                if (!EZMaxHttpUtil.isInternetAvailable()) {
                    setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
                    throw new RuntimeException(mContext.getString(R.string.unable_reach_server_check_connection));
                }

                if (tryAttempts == tryLimit) {
                    setAutoSyncFailMsg(mContext.getString(R.string.server_busy_process_other_request));
                    throw new RuntimeException(mContext.getString(R.string.server_busy_process_other_request));
                }

                jsonPollingDB = emmSyncProc.processServerAttachment(mRunAsDeltaSync);

                if (jsonPollingDB == null || !jsonPollingDB.has("STATUS")) {
                    setAutoSyncFailMsg(mContext.getString(R.string.unable_reach_server_check_connection));
                    throw new RuntimeException(mContext.getString(R.string.unable_reach_server_check_connection));
                }

                if (jsonPollingDB != null && jsonPollingDB.has("STATUS"))
                    syncStatus = jsonPollingDB.getString("STATUS");

                if (!syncStatus.equalsIgnoreCase("COMP")) {
                    // Wait for the poll interval before polling again
                    long targetTime = System.currentTimeMillis() + mSQLitePollInterval;
                    while (System.currentTimeMillis() <= targetTime) {
                        if (emmSyncProc.getNeedKilled())
                            break;
                        Log.d("Sqlite Sync", "Current Time is: " + System.currentTimeMillis());
                        Log.d("Sqlite Sync", "Expect Elapsed Time is: " + targetTime);
                    }
                    // Only polls that are not "COMP" count toward the limit, so with a limit of 2,
                    // two waiting replies in a row make the third loop entry throw.
                    tryAttempts++;
                }
            }

            if (syncStatus.equalsIgnoreCase("COMP")) {
                if (jsonPollingDB.has("ACTION")) {
                    String attachmentFileName = jsonPollingDB.getString("ACTION");

                    if (attachmentFileName != null && !attachmentFileName.equalsIgnoreCase("")) {
                        if (EZMaxHttpUtil.isInternetAvailable()) {
                            if (emmSyncProc.downloadAttachment(attachmentFileName, mRunAsDeltaSync)){
                                // The freeze flag is raised before attachment info is applied; the
                                // caller lowers it after this method returns.
                                emmSyncProc.setNeedFreezeUI(true);                            	
								JSONArray attachArr = jsonPollingDB.getJSONArray("ATTACHMENTS");
								JSONObject attachmentObj;
							
					        	// A kill stops the remaining entries; entries already applied stay
					        	// applied.
					        	for (int i = 0; i < attachArr.length(); i++) {
					        		if (emmSyncProc.getNeedKilled())
					        			break;
					        		attachmentObj = attachArr.getJSONObject(i);
									emmSyncProc.updateEMMAttachmentInfo(attachmentObj);
								}
                            } else {
                                throw new RuntimeException(mContext.getString(R.string.fail_to_download_attachment));
                            }
                        } else {
                            throw new RuntimeException(mContext.getString(R.string.there_no_internet_connection));
                        }
                    }
                }
            }

            isSuccess = true;
        } catch (Exception e) {
            Log.d("Offilne Attachment Auto Sync Exception", e.toString());
        }

        return isSuccess;
    }

    /**
     * Writes the same timestamp and local time under both the full-sync and background keys. The
     * selection keys are written only on the first sync or when a full sync was requested, which
     * is judged from "InitialSynced" read before it is set true.
     */
    public void setFieldsWhenSuccess(){
    	try {
          	JSONObject jsonSyncStatus = new JSONObject();
			jsonSyncStatus.put("SYNCSTATUS", "PASS");
	        SharedPreferences syncPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	        Boolean prevIsSynced = syncPref.getBoolean("InitialSynced", false);
	        Editor editor = syncPref.edit();
	        editor.putString("LastFullSyncTimeStamp", mLastFullSyncTimeStamp);
	        editor.putLong("LastFullSyncTime", mLastFullSyncLocalTime);
	        editor.putString("LastBackgroundTimeStamp", mLastFullSyncTimeStamp);
	        editor.putLong("LastBackgroundSyncTime", mLastFullSyncLocalTime);
	        if (!prevIsSynced || EZMaxWebActivity.isFullSyncFlag()) {
		        editor.putString("LastBackgroundSelectionTimeStamp", mLastFullSyncTimeStamp);
		        editor.putLong("LastBackgroundSelectionSyncTime", mLastFullSyncLocalTime);
	        }
	        editor.putBoolean("InitialSynced", true);
	        EZMaxWebActivity.setIsFullSyncFlag(false);
	        editor.commit();
		} catch (Exception e) {
           setAutoSyncFailMsg(e.toString());
		   Log.d("Exception", e.toString());
		}
    }
    
    /**
     * "InitialSynced" is rewritten with its previous value, so a failure neither marks data as
     * synced nor clears an earlier success. Clearing the full-sync flag leaves the next pass to
     * choose its mode again through getRunAsDelta.
     */
    public void setFieldsWhenFail(){
        try {
            JSONObject jsonSyncStatus = new JSONObject();
            jsonSyncStatus.put("SYNCSTATUS", "FAIL");

	        SharedPreferences syncPref = PreferenceManager.getDefaultSharedPreferences(mContext);
	        Boolean prevIsSynced = syncPref.getBoolean("InitialSynced", false);
	        Editor editor = syncPref.edit();
	        if (!prevIsSynced){
	        	editor.putBoolean("InitialSynced", false);
	        }
	        else{
	        	editor.putBoolean("InitialSynced", true);
	        }
	        editor.commit();
	        EZMaxWebActivity.setIsFullSyncFlag(false);
	        if (syncPref.getBoolean("InitialSynced", false) == true)
                jsonSyncStatus.put("CANREUSEOFFLINE", "YES");
             else
                jsonSyncStatus.put("CANREUSEOFFLINE", "NO");    
		} catch (Exception e) {
           setAutoSyncFailMsg(e.toString());
		   Log.d("Exception", e.toString());
		}
    }

    /**
     * The text view is changed only inside a Runnable posted to the main looper, so this can be
     * called from the sync thread; each call creates a new Handler.
     */
    public void updateProgressBar(final String text){
	    final Handler refresh = new Handler(Looper.getMainLooper());
	    refresh.post(new Runnable(){
	       public void run(){
	    	   EZMaxWebActivity.databaseUpdateTextBar.setText(text);
	    	   refresh.obtainMessage();
	       }
	    });
   }
   
    /**
     * Shows the sync result bar on the main thread; processSqliteSync calls it only when
     * committing user transactions fails.
     */
    public void updateErrorButton(){
	    final Handler refresh = new Handler(Looper.getMainLooper());
	    refresh.post(new Runnable(){
	       public void run(){
	       	  EZMaxWebActivity.syncResultBar.setVisibility(View.VISIBLE);
	    	  refresh.obtainMessage();
	       }
	    });
   }
   
	/**
	 * The last message written wins; commit writes it synchronously, so it is stored before the
	 * pass goes on.
	 */
	public void setAutoSyncFailMsg(String msg){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		sharedPref.edit();
		
		Editor edt = sharedPref.edit();
		edt.putString("AUTOSYNCERROR",msg);
		edt.commit();
	}
    
    /**
     * These accessors are instance methods but work on static fields, so any instance reads the
     * state set by another.
     */
    public void setSqliteIsRunning(boolean isRunning){
    	mSyncIsRunning = isRunning;
    }
    
    public boolean getSqliteIsRunning(){
    	return mSyncIsRunning;
    }

    public boolean getSyncIsSuccessed(){
    	return mSyncIsSuccessed;
    }
    
    public void setSyncIsSuccessed(boolean status){
    	mSyncIsSuccessed = status;
    }
}
