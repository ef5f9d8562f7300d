package com.renreno.ezmaxandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmobileutil.EZMaxErrorLogSingleton;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncActivity extends Activity implements View.OnClickListener {

	private Button mDone;
	private Button mSync;
	private Button mEmail;
	private Button mError;
	
	private final Context mApp = this;
	private SQLiteDatabase emmSqliteDb;
	private EZMaxDBHelper emmDBHelper;
	private EZMaxErrorLogSingleton mSingletonLog;

	private ArrayList<String> listItems = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	
	private String mLoginUserToken = null;
	private String mJsCallBack=null;
	
	private File mCacheDir=null;
	private boolean mInitSyncFail = false;
	private String mLastFullSyncTimeStamp = "";
	private long mLastFullSyncTime = -1;
	
	private String mEZMaxMobileSvrURL = "";
	
	//Inner Class to Async Task
	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {
	    private ProgressDialog pd;
	    private boolean bReuseSyncInterruptData=true;
	    private boolean bReuseInitialSyncData = true;

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	
	    	//Record the sync outcome for the current user
	    	try {
	    		// The reuse flag sent back to the caller mirrors bReuseInitialSyncData; both start
	    		// as true.
	    		if(bReuseInitialSyncData)
	    			bReuseSyncInterruptData=true;
	    		else
	    			bReuseSyncInterruptData=false;
	    		
	    		// Any failure while recording progress turns the whole sync into a failure that
	    		// cannot reuse offline data, so CANREUSEOFFLINE becomes NO.
	    		trackUserSyncProgressToDB(result,bReuseSyncInterruptData);
	    	}
	    	catch(Exception e){
	    		result = false;
	    		bReuseSyncInterruptData=false;
	    		publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_error_tracking), e.getMessage()), null);
	    	}
	    	
	    	int nErrorCount = emmDBHelper.getUserTxErrorCount(mLoginUserToken);
	    	if(nErrorCount > 0) {
	    		mError.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.error, 0);
	    		mError.setEnabled(true);
	    	}
	    	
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
					boolean bLastSyncSuccess = mediaPrefs.getBoolean("InitialSynced", false);
					
			    	SharedPreferences.Editor editor = mediaPrefs.edit();

					editor = mediaPrefs.edit();
					editor.putString("LastFullSyncTimeStamp", mLastFullSyncTimeStamp);
					editor.putLong("LastFullSyncTime", mLastFullSyncTime);
					editor.putString("LastBackgroundTimeStamp", mLastFullSyncTimeStamp);
					editor.putLong("LastBackgroundSyncTime", mLastFullSyncTime);
					// Selection timestamps move forward only on the first successful sync or when
					// a full sync was requested.
					if(!bLastSyncSuccess || EZMaxWebActivity.isFullSyncFlag()) {
						editor.putString("LastBackgroundSelectionTimeStamp", mLastFullSyncTimeStamp);
						editor.putLong("LastBackgroundSelectionSyncTime", mLastFullSyncTime);	
					}
					// mInitSyncFail changes only when the cache dir is set, this user owns the
					// offline data and offlineconfig.xml exists; otherwise it keeps its value.
					if(mCacheDir!= null) {
						if(mLoginUserToken.equalsIgnoreCase(emmDBHelper.getOfflineDataOwnerToken())) {
					    	if(EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(), "offlineconfig.xml"))
								mInitSyncFail = false;
						}
					}
					editor.putBoolean("InitialSynced", true);
					
					// The full sync request is consumed here, whether the sync passes or fails.
					EZMaxWebActivity.setIsFullSyncFlag(false);
		    		editor.commit();
		    		
				} else {

					addSyncItems(getString(R.string.offlinesync_sync_with_errors),true);
					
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
					// On failure InitialSynced keeps its earlier value: a user who once synced
					// successfully stays marked as synced.
					if(!bLastSyncSuccess) 
						editor.putBoolean("InitialSynced", false);
					else 
						editor.putBoolean("InitialSynced", true);
					
					editor.commit();
					EZMaxWebActivity.setIsFullSyncFlag(false);
					// CANREUSEOFFLINE is sent only with a FAIL status; a PASS result never carries
					// it.
					if(bReuseSyncInterruptData)
						postResponseReturned.put("CANREUSEOFFLINE", "YES");
					else
						postResponseReturned.put("CANREUSEOFFLINE", "NO");
	    		}
	    	} catch (JSONException e) {
	    		// A JSON error still returns whatever fields were built before it, plus the error
	    		// text.
	    		b.putString("jsonError", e.getMessage());
	    	}
	    	
	    	b.putString("jsonSyncResult", postResponseReturned.toString());

			iSyncResult.putExtras(b);
			// The result code is always RESULT_OK; callers must read SYNCSTATUS to tell pass from
			// fail.
			setResult(Activity.RESULT_OK,iSyncResult);
	    	
			// Dismiss the progress dialog
	    	pd.dismiss();
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        SharedPreferences configsPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	        boolean bWidgetEnabled = configsPrefs.getBoolean("widgetEnabled",false);
	        if (bWidgetEnabled) {
		    	Intent serviceIntent = new Intent(mApp, EZMaxWidgetIntentService.class);
		    	mApp.startService(serviceIntent);
	        }
			return;
	    }

		//Method helper function to publish progress info and write info to activity/error log for debugging
	    public void publishProgressAndWriteLog(String xMsg1, String xMsg2) {
	    	publishProgress(xMsg1);
	    	EZMaxErrorLogSingleton.getInstance().writeLog(xMsg1);
	    	// The first message goes to the shared log instance; the second goes to mSingletonLog
	    	// only when it is non-empty.
	    	if((xMsg2 != null) && (!xMsg2.equalsIgnoreCase("")))
	    		mSingletonLog.writeLog(xMsg2);
	    }

		/**
		 * Returns "" for empty input or any parse error. Only the first array element is listed,
		 * and _id and isdirty are skipped. For example, {"WO":[{"_id":1,"wonum":"100"}]} with
		 * xName "WO" gives "\twonum - 100\r\n".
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
						// JSON nulls are listed as empty values, not as the text "null".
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
		    
	    private void addSyncItems(String message, boolean bAddToLog) {
	    	listItems.add(message);
	    	if(bAddToLog)
	    		EZMaxErrorLogSingleton.getInstance().writeLog(message);
	    	// The adapter must already be set; the list view only redraws after this notify.
	    	adapter.notifyDataSetChanged();
	    }
	    
	    /**
	     * mError is left out and is enabled separately, only when errors exist.
	     */
	    private void toggleButtonEnable (boolean bIsEnable) {
			mDone.setEnabled(bIsEnable);
			mSync.setEnabled(bIsEnable);
			mEmail.setEnabled(bIsEnable);
	    }

	    	    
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
				// Other users are cleared first, so afterwards only the current token has
				// ismyofflinedata = 1.
				String clearOtherUserState = strClearUpdatedSQL + " WHERE token <> ?";
				// String.valueOf turns a null token into the text "null", so a null token never
				// matches a real row.
				emmSqliteDb.execSQL(clearOtherUserState, new Object[] { String.valueOf(mLoginUserToken) });

				String strUpdatedSQL="";
				if (bResult) {
					strUpdatedSQL = "UPDATE TBL_EMM_LOGIN_USER" + " SET lastsyncsuccess = 1,";
				} else {
					// A failed sync is still stored as successful when re-sync with the
					// interrupted data is allowed.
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
				// Every failure, including the lock check above, leaves this method as a
				// RuntimeException.
				throw new RuntimeException(e);
	    	}
	    }
	    
	    // Asks the server for its transaction timestamp, using the call and return field named in the offline config
	    private String getTxServerTimeStamp(Document OfflineConfig, String strToken) {
	    	String strServerTimeStamp = null;
			try {
				// Returns null when the settings tag or its server-time child is missing; no
				// request is made in that case.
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
				    	// The request URL is the server URL, "/", the call name and "?token=" plus
				    	// the token URL-encoded as UTF-8. For example, token "a b" is sent as
				    	// "a+b".
				    	String txTimeStamp = mEZMaxMobileSvrURL + "/" + strCallName + "?";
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
			String strLastSyncTimeStamp = null;
	    	// mCacheDir must be set before this is called. Returns null when offlineconfig.xml is
	    	// missing or empty.
	    	String strFileData = EZMaxMediaUtil.readStringFromFileStorage(mCacheDir.toString(), "offlineconfig.xml");
	    	if(strFileData != null && strFileData.length() > 0) {
	    		Document xCofigDoc = EZMaxXMLUtil.getXMLDocfromString(strFileData);
	    		Element xRoot = xCofigDoc.getDocumentElement();
	    		strLastSyncTimeStamp = EZMaxXMLUtil.getAttributeValue(xRoot, getString(R.string.offline_config_synctime_attr_name));
	    	}
			return strLastSyncTimeStamp;
		}
		
		private Document writeSvrTimeStampToXML(Document OfflineConfig, String txTimeStamp) {
			// The document is changed in place, and only for a non-empty timestamp; any earlier
			// sync-time attribute on the root is replaced.
			if(txTimeStamp != null && txTimeStamp.length() > 0) {
				Element xRoot = OfflineConfig.getDocumentElement();
				Attr timestamp = OfflineConfig.createAttribute(getString(R.string.offline_config_synctime_attr_name));
				timestamp.setNodeValue(txTimeStamp);
				xRoot.setAttributeNode(timestamp);			
			}
			return OfflineConfig;
		}

	}
}
