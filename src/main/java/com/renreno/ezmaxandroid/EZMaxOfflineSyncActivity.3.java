package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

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

public class EZMaxOfflineSyncActivity extends Activity implements
		View.OnClickListener {

	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	private String mEZMaxMobileSvrURL = "";
	private final Context mApp = this;
	private String mLoginUserToken = null;
	private boolean mTransSuccess = false;

	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {

		private void commitUserTransactions(Document xmlDom, String aUserToken) {
			String sDeleteIds = null;

			try {
				EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH + "_BAK");
				Log.d("Original Offline Sync Backup",
						"Backup DB is " + EZMaxMediaUtil.bCopyFile(EZMaxDBHelper.DB_PATH, EZMaxDBHelper.DB_PATH + "_BAK") );
				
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

					if (txServiceNodes.getLength() > 0) {
						Node txServiceNode = txServiceNodes.item(0);
						cfgServiceName = txServiceNode.getFirstChild()
								.getNodeValue();

						txBatchSizeInfo = "1";
						txBatchSize = Integer.parseInt(txBatchSizeInfo);
					}
				}

				if (null == cfgServiceName || cfgServiceName.length() == 0) {
					cfgServiceName = getString(R.string.offline_config_tx_wsaction_call_name);
				}

				publishProgressAndWriteLog(
						getString(R.string.offlinesync_sending_transactions_to_server),
						null);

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
				String sUrl = sAction + "token="
						+ URLEncoder.encode(mLoginUserToken, "UTF-8"); // construct base
																	// url

				String sQuery = "SELECT DISTINCT transentityname, transentityid, "
						+ "min(_id) AS transseq FROM TBL_TRANS "
						+ "WHERE usertoken = ?"
						+ " GROUP BY transentityname, transentityid "
						+ "ORDER BY min(_id)";

				Cursor txCursor = emmSqliteDb.rawQuery(sQuery, new String[] { aUserToken });

				txCount = txCursor.getCount();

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

					postParams.put("jsonParam", jsonRequest.toString());
					JSONObject jsonResults = EZMaxHttpUtil.getJSONHttpPost(sUrl, postParams);

					if (jsonResults == null)
					{
						throw new RuntimeException(getString(R.string.runtime_transaction_processing_no_response));
					}

					JSONArray responseTxList = jsonResults
							.optJSONArray("TRANSACTIONS");
					JSONObject txResult = null;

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

						if (txResult.has("_id"))
						{
							String txId = txResult.getString("_id");

							sQuery = "SELECT * FROM TBL_TRANS WHERE usertoken = ?"
									+ " AND _id = ?";
							Cursor txResultCursor = emmSqliteDb.rawQuery(sQuery, new String[] { aUserToken, txId });

							if (txResultCursor.getCount() > 0)
							{
								txResultCursor.moveToFirst();
							}

							String errorMsg = null;

							if (txResult.has("transerror"))
							{
								errorMsg = txResult.getString("transerror");
							}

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
									
								String SqlUpdateLastTransError = "UPDATE TBL_TRANS SET lasttranserror = '"
										+ errorMsg.replace("'", "''")
										+ "'";

								SqlUpdateLastTransError += " WHERE _id = "
										+ txResultCursor.getString(txResultCursor.getColumnIndex("_id"));										
								emmSqliteDb.execSQL(SqlUpdateLastTransError);								
							}
							else
							{
								if (txResult.has("transsuccess"))
								{
									// Check to see if we have any attachments to
									// upload
									// on this record
									if (txResult.has("fileuploadinfo"))
									{
										JSONObject fileInfo = txResult.getJSONObject("fileuploadinfo");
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
												String extension = MimeTypeMap.getFileExtensionFromUrl(sFileUrl);

												if (extension != null)
												{
													mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
													Log.d("Type", String.valueOf(mimeType));
												}
											}
											
											if(mimeType != null)
											{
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

												emmSqliteDb
														.execSQL(SqlUpdateEmmDocInfoRec, new Object[] { fileId });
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

				txCursor.close();

				// Delete all successful transactions from TBL_TRANS
				if (sDeleteIds != null && sDeleteIds.length() > 0)
				{
					String whereClause = "_id in (" + sDeleteIds + ")";

					emmSqliteDb.delete("TBL_TRANS", whereClause, null);
				}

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
				// Keep the transactions that were already synced from being sent again
				if (sDeleteIds != null && sDeleteIds.length() > 0)
				{
					emmSqliteDb.delete("TBL_TRANS", "_id in (" + sDeleteIds + ")", null);
				}

				mTransSuccess = false;
				throw new RuntimeException(
						String.format(
								getString(R.string.runtime_commit_transactions),
								ex.getMessage()));
			}
		}

	}

}
