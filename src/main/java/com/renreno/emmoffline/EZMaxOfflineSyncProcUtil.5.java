package com.renreno.emmoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An offline service class to perform an offline sync operation
 * (such as commit transactions to back-end server).
 * Commit transactions
 * Uploading files
 */
public class EZMaxOfflineSyncProcUtil {
	private String DB_PATH_BAK = null;	
	private Context mAppContext = null;
	private Document mXmlOfflineConfig = null;
	private String mLoginUserToken = null;
	private String mEZMaxMobileSvrURL = null;
	public static JSONArray jsonMapResultArr;
	private IEZMaxSyncProgressListener progressListener = null;


public boolean commitUserTransactionsToDB() { 
		
		int commitBatchSize = 1;	
		int commitBatchTotal = 0;		
		int x = 1;
		int failed_txs = 0;				
		String TX_ID = "";	
		
		try {
			jsonMapResultArr = new JSONArray();

			// OFFLINE COMMIT LOGIC
			// ======================
			// Commit transactions FIFO sorted by min(ID), grouped by entity name and entity id.
			// Up to commitBatchSize entity groups are sent to the server in one round trip.
			
			// Only sync when the sync was not cancelled and we're online.
			if ( !this.getNeedKilled() && EZMaxHttpUtil.isInternetAvailable()) {	
				// Make a backup, delete any existing, then copy current.
				EZMaxMediaUtil.bDeleteFile( this.DB_PATH_BAK );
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
									String row = c.getColumnName(i);												
									jsonObject.put(row, c.getString(i));	
								}
								// add this row to the array
								jsonEntityArr.put(jsonObject);
							}
							// close the active cursor
							c.close();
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
														String extension = u_DOCURLNAME.substring(u_DOCURLNAME.lastIndexOf(".") + 1);
														if (extension != null){
															mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
															if (mimeType != null){
																Log.d("Type", mimeType);
															}
														}
													}
													File file;
													if (mimeType == null || !mimeType.contains("image")){
														file = new File(u_DOCURLNAME);
													} else {
														// Large images are scaled down to a width of 1024 unless compression is turned off.
														Bitmap bitmap = BitmapFactory.decodeFile(u_DOCURLNAME);
														if (bitmap != null && PreferenceManager.getDefaultSharedPreferences(this.mAppContext).getBoolean("compressAttachment", true)
																&& bitmap.getWidth() > 1024){
															float scale = (float) 1024 / bitmap.getWidth();
															file = EZMaxMediaUtil.getConvertedFileFromBmp(Bitmap.createScaledBitmap(bitmap, 1024, (int) (bitmap.getHeight() * scale), false), 
																	this.mAppContext.getCacheDir() + "/IP_Photo_Tmp.jpg");
															System.out.println(file.length());
														} else {
															file = new File(u_DOCURLNAME);
														}
													}
													if (file.exists()){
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
					if (deleteIds != null &&  deleteIds.length() > 0) {
						EZMaxDB.delete("TBL_TRANS", "_id in (" + deleteIds + ")" , null);
					} 
					throw new RuntimeException(String.format(this.mAppContext.getString(R.string.runtime_commit_transactions), e2.getMessage()));
				} finally {
					EZMaxDB.close();
					EZMaxDBbak.close();
				}
			} else {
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
			throw rethrow$(undeclared$);
		}
	}
}
