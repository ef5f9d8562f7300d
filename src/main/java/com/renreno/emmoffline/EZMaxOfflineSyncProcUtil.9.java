package com.renreno.emmoffline;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** EZMaxOfflineSyncProcUtil encapsulates business entity matadata parsing for data sync & attachment download.
 * EZMaxOfflineSyncProcUtil encapsulates process to batch up data for background data transaction
 */
public class EZMaxOfflineSyncProcUtil 
{
    /** reference to the application context */
    private Context mAppContext=null;

    /** offline configuration */
	private Document mXmlOfflineConfig=null;
    /** parameter */
	private String mLoginUserToken=null, mEZMaxMobileSvrURL=null;
    /** TX IDs for background data sync that can be deleted upon successful transaction */
    private ArrayList<String> mTXPollIds=null;
    /** progress listener for data sync or attachment download */
    private IEZMaxSyncProgressListener progressListener=null;

    /** String variable to hold response error count */
    private static String responseErrorCount = "0";
    /** String variable to hold response error */
    private static JSONArray responseErrors = new JSONArray();
	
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
    			// Only the text of the first matching node's first child is read. A node without a
    			// child throws, which the catch turns into false. An empty string still counts as
    			// configured here, unlike in processServerAttachment.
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
    		// A missing or empty action throws before jsonResult is set; the catch below swallows
    		// it, so the method returns null.
    		if(attachmentAction==null || attachmentAction.length()==0 )
    			throw new RuntimeException("Configuration error - no server call provided to download offline data.");
    		else {  		
    			if(progressListener!=null) progressListener.onProgressUpdate("\t" + currentDateTimeString + " - " + mAppContext.getString(R.string.process_attachment_please_wait));
    			// Exactly one slash joins server URL and action: "/doc/get" and "doc/get" both
    			// give server URL + "/doc/get?".
    			String servicePath = ( (attachmentAction.startsWith("/")) ? (mEZMaxMobileSvrURL + attachmentAction + "?") : (mEZMaxMobileSvrURL + "/" + attachmentAction + "?") );
    			attachmentAction = servicePath + "token="+ URLEncoder.encode(mLoginUserToken,"UTF-8");
    			attachmentAction = attachmentAction + "&jsonParam=" + URLEncoder.encode(buildAttachmentJsonParam().toString(),"UTF-8");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                boolean checkBackground = prefs.getBoolean("txPollingEnabled", false);
                // A stored deviceId takes priority; ANDROID_ID is used only when the preference is
                // empty.
                String deviceId = prefs.getString("deviceId", "");
                if(deviceId.equalsIgnoreCase(""))
                {
                    deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                // The download call sends deviceId only while tx polling is enabled, whereas
                // uploadTXAttachments always sends it.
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
                        // The throw is caught below after jsonResult is assigned, so the caller
                        // still receives the server object holding "errMsg"; only the rest of this
                        // block is skipped.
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
		// String.replace swaps every "cache" in the path, so ".../cache" becomes ".../EMMDOC", a
		// sibling of the cache directory.
		extPath = extPath.replace("cache", "EMMDOC");
		String contentUrl = requestResult;
		File dir = new File(extPath);
		if (!dir.exists())
		    dir.mkdir();
		// The archive is written into the same directory it is unzipped into. The finally block
		// deletes it on every exit, including the early return and the exception path.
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
			// Unzipping happens only when downloadFile reports success.
			if(result==true) {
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
    	new EZMaxDBHelper(mAppContext).updateEMMAttachmentInfo(requestResult, getTxServerTimeStamp());
    }
    
    /** clean up attachments inside doc info table 
     * @param currentGMTTimeStamp system current GMT time
     * @param attachmentExpired time expired in days in doc info table*/
    public void clearAttachmentsWithExpireTime(String currentGMTTimeStamp, int attachmentExpired) {
    	ArrayList<String> attachmentsID = new ArrayList<String>();
    	ArrayList<String> attachmentsURL = new ArrayList<String>();	
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor emmdocinfo = null;
    	try {
			emmdocinfo = db.rawQuery("SELECT * FROM EMMDOCINFO",
				    null);    		
			while(emmdocinfo.moveToNext())	{
				// A row whose timestamp fails to parse compares as not expired and is kept.
				if(compareTimeStampDiff(emmdocinfo.getString(emmdocinfo.getColumnIndex("timestamp")), currentGMTTimeStamp, attachmentExpired)) {
					attachmentsID.add(emmdocinfo.getString(emmdocinfo.getColumnIndex("docinfoid")));
					attachmentsURL.add(emmdocinfo.getString(emmdocinfo.getColumnIndex("docurlname")));
				}
			}
		  emmdocinfo.close();
		  // The ids are joined without quotes, e.g. ids 3 and 7 give "3,7" for the IN clause
		  // below.
		  String DeleteKey = "";
		  for(int i = 0; i < attachmentsID.size(); i++) {
			  if(i!=attachmentsID.size() - 1) {
				  DeleteKey = DeleteKey+attachmentsID.get(i)+",";
			  }else {
				  DeleteKey = DeleteKey+attachmentsID.get(i);
			  }
			  // attachmentsID and attachmentsURL are filled together, so index i refers to the
			  // same row in both. Files are removed before their rows.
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
    		// Both timestamps must use this pattern and are parsed in the same default time zone.
    		// Any parse failure leaves the result false.
    		SimpleDateFormat myFormat2 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    		long diffMills = myFormat2.parse(currentTimeStamp).getTime() - myFormat2.parse(lastTimeStamp).getTime();
    		double diffInDays = diffMills / 1000.0 / 60.0 / 60.0 / 24;
    		// The limit is strictly greater. With diffDays 30, exactly 30 days gives false, and 30
    		// days 1 hour (30.04) gives true.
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
    		// Only rows flagged REQUESTED = 1 are sent. For ids 12 and 15 the result is
    		// {"attachments":[{"DOCINFOID":"12"},{"DOCINFOID":"15"}]}. If none are flagged it is
    		// an empty array. If an exception occurs, the "attachments" key may be absent.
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
			if (getNeedKilled() || !(EZMaxHttpUtil.isInternetAvailable()) ) {
				// AUTOSYNCERROR is recorded only when the network is unavailable, not when the
				// process is being killed.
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
			// Only this user's EMM_FILE_UPLOAD rows are sent, in insertion order by _id.
			Cursor cursor = db.rawQuery("SELECT * FROM TBL_TRANS WHERE usertoken = ? AND syncaction = 'EMM_FILE_UPLOAD' ORDER BY _id asc", new String[] { String.valueOf(mLoginUserToken) });   
			while (cursor.moveToNext()) {		
				JSONObject docInfoListObj = new JSONObject(cursor.getString(cursor
							.getColumnIndex("transjsonrequest")));
				JSONArray docInfoList = docInfoListObj.getJSONArray("EMMDOCINFO");
				// Only the first entry of the EMMDOCINFO array is uploaded per transaction row.
				JSONObject docInfoObj = docInfoList.getJSONObject(0);
				String uploadID = docInfoObj.optString("_ID");
				String uploadEntityID = docInfoObj.optString("OWNERENTITYID");
				String uploadDocName = docInfoObj.optString("DOCNAME");
				String uploadDocDesp = docInfoObj.optString("DOCDESCRIPTION");
				String uploadDocURLName = docInfoObj.optString("DOCURLNAME");
				String uploadDocType = docInfoObj.optString("DOCTYPE");
				// optString yields "" for a missing key, so rows without _ID or DOCURLNAME are
				// skipped.
				if(uploadID!=null&&uploadID.length()>0&&uploadDocURLName!=null&&uploadDocURLName.length()>0) {
					String fileExt = "";
					String mimeType = null;
					if (uploadID != null && uploadID.length() > 0) {
						/* Gets the MIME type */
						if (uploadDocURLName != null) {
							// The extension is the text after the last dot, e.g. "photo.jpg" gives
							// "jpg". A name without a dot yields the whole name.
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
						    // Compression defaults to on. Only images wider than 1024 px are
						    // scaled, keeping aspect ratio: 4000x3000 gives ratio 0.256 and height
						    // 768.
						    if(compressImage&&bm.getWidth()>1024) {
						        float wRatio = (float) 1024 / bm.getWidth();
						        int height = (int)(bm.getHeight()*wRatio);
						        Bitmap smallBitmap = Bitmap.createScaledBitmap(bm, 1024, height, false);
						        // The temporary file reuses the base name with a .png extension in
						        // the cache dir, e.g. ".../IMG_01.jpg" becomes cache/IMG_01.png.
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
							uploadAttachmentUrl = XMLList.item(0).getFirstChild().getNodeValue();
			            }
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                        String deviceId = prefs.getString("deviceId", "");
                        if(deviceId.equalsIgnoreCase(""))
                        {
                            deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }
						// The upload path is always joined with "/". The server response is only
						// logged, and the transaction row is not removed here.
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
    	SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);		
    	try {
    		// The caller's SQL runs as given. On failure the database is closed and the error is
    		// rethrown as a RuntimeException carrying only the message text.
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
    		SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);			
    		int totalCount = 0;
    		// Counts every TBL_TRANS row for the token, whatever its syncaction, not only uploads.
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
    		// Removes all queued transactions for the token, of every syncaction.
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
    		// The ids are quoted and comma-joined, e.g. ids 5 and 9 give "'5','9'". A null or
    		// empty list leaves the IN clause empty.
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
		// These fields are static, so every instance reads and writes the same error count and
		// list.
		return responseErrorCount;
	}
	/**set the response error count 
     * @param responseErrorCount to hold response error count*/
	public static void setResponseErrorCount(String responseErrorCount) {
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
		// The array passed in is stored as the shared reference.
		EZMaxOfflineSyncProcUtil.responseErrors = responseErrors;
	}

}
