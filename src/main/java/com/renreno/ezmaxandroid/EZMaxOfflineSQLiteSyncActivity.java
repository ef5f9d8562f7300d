package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.IEZMaxSyncProgressListener;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmobileutil.EZMaxErrorLogSingleton;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class EZMaxOfflineSQLiteSyncActivity extends Activity implements
		View.OnClickListener {
	private static final int TX_ERRLIST_ACTIVITY_REQUEST_CODE = 100;

	private boolean mUseHTTPs = false;

	private String mLoginUserToken = null;

	private String mJsCallBack = null;

	private long mSQLitePollInterval = 0;

	private String mEZMaxMobileSvrURL = "";
	private String mOfflineSvrConfigUrl = null;
	private File mCacheDir = null;

	private final Context mApp = this;

	private ListView syncListView;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> listItems = new ArrayList<String>();

	private EZMaxDBHelper emmDBHelper;

	private Button mDone;
	private Button mSync;
	private Button mError;
	private Button mEmail;

	private boolean mRunAsDeltaSync = false;
	private boolean mInitSyncFail = false;
	private boolean mTransSuccess = false;

	private String mLastFullSyncTimeStamp = "";
	private long mLastFullSyncLocalTime = -1;
	private String mUpdatePosition = "";

	private EZMaxErrorLogSingleton mSingletonLog;

	private class ExecuteSQLiteSyncTask extends
			AsyncTask<Void, String, Boolean> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// The screen stays on while the sync runs, so the device does not sleep during long
			// polls.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The dialog is indeterminate and not cancelable. It stays up until onPostExecute
			// dismisses it.
			pd = ProgressDialog.show(mApp, null,
					getString(R.string.offlinesync_syncing_data), true, false);
			// Dim the screen behind the progress dialog
			pd.getWindow().setDimAmount(0.1f);

			// The on-screen list is reset for each run, including a rerun from the Sync button.
			listItems.clear();

			// Get current date time
			addSyncItems(
					DateFormat.getDateTimeInstance().format(new Date()), true);
			addSyncItems(getString(R.string.offlinesync_sync_started), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (EZMaxHttpUtil.isCellularAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_via)
						+ " " + EZMaxHttpUtil.getNetworkClass(mApp) + "...",
						null);
			} else if (EZMaxHttpUtil.isWiFiAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_wifi),
						null);
			} else if (EZMaxHttpUtil.isEthernetAvailable()) {
				publishProgressAndWriteLog(getString(R.string.offlinesync_connecting_ethernet),
						null);
			}

			String recordSpeed = EZMaxHttpUtil.getNetworkSpeed(mApp);
			mSingletonLog.writeLog(recordSpeed);

			// Get offline configuration xml
			String strEMMOfflineXML = EZMaxHttpUtil
					.getXmlEMMOfflineConfig(mOfflineSvrConfigUrl);

			if (strEMMOfflineXML == null) {
				publishProgressAndWriteLog(getString(R.string.server_not_respond_check_connect),
						null);
				return false;
			}

			// Save the offline configuration xml into local preference
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mApp);
			SharedPreferences.Editor editor = prefs.edit();
			// The raw XML is stored before it is parsed or checked for an ERROR node, so even a
			// server error document replaces the saved configuration.
			editor.putString("ConfigString", strEMMOfflineXML);
			editor.commit();

			Document vResDoc = null;
			boolean syncSuccess = false;

			try {
				vResDoc = EZMaxXMLUtil.getXMLDocfromString(strEMMOfflineXML);

				if (vResDoc == null) {
					throw new RuntimeException(
							String.format(
									getString(R.string.runtime_server_config_error),
									getString(R.string.offline_config_null)));
				}

				String errorMsg = EZMaxXMLUtil.getNodeValue(
						vResDoc.getDocumentElement(), "ERROR");

				if (errorMsg != null && !errorMsg.equalsIgnoreCase("")) {
					throw new RuntimeException(String.format(
							getString(R.string.runtime_server_config_error),
							errorMsg));
				}

				EZMaxOfflineSyncProcUtil emmSyncprocUtil = new EZMaxOfflineSyncProcUtil(
						mApp, vResDoc, EZMaxDBHelper.DB_PATH, mLoginUserToken);
				emmSyncprocUtil.setProgressListener(emmSyncListener);

				int userTxErrorCount = emmDBHelper
						.getUserTxErrorCount(mLoginUserToken);
				boolean txPollingEnabled = prefs.getBoolean(
						"txPollingEnabled", false);

				// If TX Enabled online is true, get the tx report from EZMaxOnline
				// otherwise, commit the tx to EZMax onLine
				if (!txPollingEnabled) {
					if (!emmSyncprocUtil.commitUserTransactionsToDB()) {
						// Early returns give false, because syncSuccess only becomes true in the
						// attachment phase.
						return syncSuccess;
					}
				}

				// The delta reset runs before resources are fetched. An error in it becomes a
				// RuntimeException and fails the sync.
				if (mRunAsDeltaSync) {
					// Reset Entity table as possible, bypass resetting Entity
					// table using full sync
					resetEntitiesForDeltaSyncAction(vResDoc);
				}

				// Get the resource to be cache first before processing the SQLite
				if (!emmSyncprocUtil.cacheOfflineResources()) {
					return syncSuccess;
				}

				// Unzip the downloaded zip to designated folder
				if (emmSyncprocUtil.getIsResourceUpdated()) {
					// Reset the update flag
					emmSyncprocUtil.setIsResourceUpdated(false);

					if (!emmSyncprocUtil.unzipOfflineResources()) {
						return syncSuccess;
					}
				}

				// Upload the TX collected during offline to server in TXPolling
				// enabled scenario
				if (txPollingEnabled) {
					// Upload the TX Attachments
					emmSyncprocUtil.uploadTXAttachments();

					int txCount = emmSyncprocUtil
							.getTotalEMMTXCount(mLoginUserToken);
					publishProgressAndWriteLog(String.format(getString(R.string.current_commit_transactions),
							txCount), null);
				}

				// Get the configuration information
				int dbDownloadTries = emmSyncprocUtil.getmDBDownloadTryLimt();
				long serverPollInterval = emmSyncprocUtil.getPollInterval();
				// The server gives the interval in seconds and SystemClock.sleep takes
				// milliseconds, so 30 becomes 30000.
				mSQLitePollInterval = serverPollInterval * 1000;

				int isServerBusy = 0;
				JSONObject receivedTOSObj;
				JSONObject txJsonObj = null;
				String emmsvrStatus = "PROCESS";

				int queuePosition = 0;
				int queueThreshold = 0;

				if (txPollingEnabled) {
					txJsonObj = emmSyncprocUtil.getTXJsonObj();
				}
				// Call the syncSql service to retrieve a pre signed query object
				do {
					// Poll only a limited number of times
					if (!EZMaxHttpUtil.isInternetAvailable()) {
						throw new RuntimeException(
								getString(R.string.internet_no_available_please_connect));
					}

					// The counter counts non-COMP replies, so at most dbDownloadTries requests are
					// made. For example, with 3 tries, polls go out at counts 0, 1 and 2; after
					// the third PROCESS reply the count is 3 and the sync fails. With 0 tries it
					// fails before any request.
					if (dbDownloadTries == isServerBusy) {
						// 0 is retry, 1 retry, .... n-1, i.e. isPolling <
						// totalRetry
						publishProgressAndWriteLog(getString(R.string.server_busy_process_other_request),
								null);
						receivedTOSObj = null;
						throw new RuntimeException(
								getString(R.string.data_retrieve_error));
					}

					// Only the first poll carries the transaction payload. Retries send an empty
					// object, so the payload goes out once per sync.
					if (isServerBusy == 0) {
						// The first request carries the TX json object
						receivedTOSObj = emmSyncprocUtil
								.processServerSQLiteDb(mRunAsDeltaSync,
										txJsonObj);
					} else {
						receivedTOSObj = emmSyncprocUtil
								.processServerSQLiteDb(mRunAsDeltaSync,
										new JSONObject());
					}

					// If the Json object is null, it is unable to connect the
					// EZMax Online
					if (receivedTOSObj == null) {
						// Server can't be reached at the moment
						publishProgressAndWriteLog(getString(R.string.server_not_respond_check_connect),
								null);
						throw new RuntimeException(
								getString(R.string.server_not_respond_check_connect));
					}

					// A reply without STATUS keeps the previous value. In the first poll that is
					// "PROCESS", so the reply counts as not complete and is retried.
					if (receivedTOSObj != null
							&& receivedTOSObj.has("STATUS")) {
						emmsvrStatus = receivedTOSObj
								.getString("STATUS");
					}

					if (!emmsvrStatus
							.equalsIgnoreCase("COMP")) {
						// Server is in process or start, retry again later
						if (receivedTOSObj != null
								&& receivedTOSObj
										.has("POSITION")
								&& receivedTOSObj
										.has("THRESHOLD")) {
							// Position and threshold are only updated when both keys are present;
							// otherwise the previous poll's values are shown again.
							queuePosition = receivedTOSObj
									.getInt("POSITION");
							queueThreshold = receivedTOSObj
									.getInt("THRESHOLD");
						}
						Log.d("Sqlite Sync Position", "Your position is "
								+ queuePosition + " in threshold "
								+ queueThreshold);
						// Only the part of the queue beyond the threshold is shown. Position 12
						// with threshold 10 shows 2. At or below the threshold, the dialog suffix
						// is cleared.
						if (queuePosition > queueThreshold) {
							mUpdatePosition = String.format(getString(R.string.nextline_you_number_in_queue), queuePosition - queueThreshold);

							// Extract the EMM Server Position. If it has any
							// number higher than threshold, then display notice
							publishProgressAndWriteLog(String.format(getString(R.string.you_number_in_queue),
									queuePosition - queueThreshold), null);
														
							// The progress dialog belongs to the UI thread and this code runs on
							// the worker thread, so the update is posted.
							runOnUiThread(updatePosition);
						} else {
							mUpdatePosition = "";
							runOnUiThread(updatePosition);
						}

						// This sleeps on the worker thread. An interval of 0 retries at once.
						SystemClock.sleep(mSQLitePollInterval);

						// Increase the counter
						isServerBusy++;
					}
				} while (!emmsvrStatus
						.equalsIgnoreCase("COMP"));

				// Server is complete, continue to the next step
				if (emmsvrStatus
						.equalsIgnoreCase("COMP")) {
					// The error count string is kept both statically and in preferences, because
					// onPostExecute and onActivityResult parse it to set the error button.
					if (txPollingEnabled) {
						// Get all the error information
						String txErrorCount = receivedTOSObj
								.getString("ERRORCOUNT");
						EZMaxOfflineSyncProcUtil.setResponseErrorCount(txErrorCount);
						SharedPreferences.Editor mEdit = PreferenceManager
								.getDefaultSharedPreferences(mApp).edit();
						mEdit.putString(
								"TXErrorCount",
								txErrorCount);
						mEdit.commit();

						EZMaxOfflineSyncProcUtil.setResponseErrors(receivedTOSObj
								.getJSONArray("ERRORS"));

						JSONArray txAttArray = receivedTOSObj
								.getJSONArray("ATTACHMENTS");
						for (int i = 0; i < txAttArray.length(); i++) {
							String attachmentId = txAttArray.getJSONObject(i)
									.getString("_id");
							String docInfoId = txAttArray.getJSONObject(i)
									.getString("docinfoid");

							// Mark the attachment as no longer dirty as the TX
							// is committed
							String updateDBAttachment = "UPDATE EMMDOCINFO SET isdirty = 0";

							if (docInfoId != null && docInfoId.length() > 0) {
								updateDBAttachment = updateDBAttachment
										+ ", docinfoid = " + Long.parseLong(docInfoId.trim());

								updateDBAttachment = updateDBAttachment
										+ ", requested = 0";

								// Once attachment is uploaded, it is still in
								// local device
								updateDBAttachment = updateDBAttachment
										+ ", downloaded = 1";
								updateDBAttachment = updateDBAttachment
										+ ", accessed = 1";
							}

							// Add the where condition
							updateDBAttachment = updateDBAttachment
									+ " WHERE _id = " + Long.parseLong(attachmentId.trim());

							emmSyncprocUtil
									.updatePreEMMDocInfo(updateDBAttachment);
						}

						// Clean up the background TX as there is non affected
						// records
						emmSyncprocUtil.cleanEMMTXTable(mLoginUserToken);
					}

					mUpdatePosition = "";
					runOnUiThread(updatePosition);

					// Start to download zip file from server (Create, Download,
					// Delete)
					// SQLite zip file download is here
					// Get the returned JSON Object and download the file
					if (!receivedTOSObj.has("ACTION")) {
						throw new RuntimeException(
								String.format(
										getString(R.string.runtime_error_from_server),
										getString(R.string.no_file_name_return_from_server)));
					}

					String emmActionPath = receivedTOSObj
							.getString("ACTION");

					if (emmActionPath == null
							|| emmActionPath
									.equalsIgnoreCase("")) {
						throw new RuntimeException(
								String.format(
										getString(R.string.runtime_error_from_server),
										getString(R.string.no_file_name_return_from_server)));
					}

					// Verify if there is valid Internet Connection
					if (!EZMaxHttpUtil.isInternetAvailable()) {
						throw new RuntimeException(
								getString(R.string.there_no_internet_connection));
					}

					recordSpeed = EZMaxHttpUtil.getNetworkSpeed(mApp);
					mSingletonLog.writeLog(recordSpeed);

					if (!emmSyncprocUtil.downloadSQLiteDB(emmActionPath,
							mRunAsDeltaSync)) {
						return syncSuccess;
					}

					String returnedTimeStamp = emmSyncprocUtil
							.getmDBTxServerTimeStamp();
					// The format string comes from the server. A ParseException fails the sync
					// after the download but before the local database is touched.
					SimpleDateFormat paserServerSDF = new SimpleDateFormat(
							emmSyncprocUtil.getmDBTxServerTSFormat(),
							Locale.getDefault());
					Date lastSyncDate = paserServerSDF
							.parse(returnedTimeStamp);
					
					// This is taken after the download and before the SQL processing. It is stored
					// as the local time of the last sync.
					long endTime = System.currentTimeMillis();
					
					// Before processing the SQLite DB, backup the main database
					EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH + "_BAK");
					boolean isBackupDB = EZMaxMediaUtil.bCopyFile(
							EZMaxDBHelper.DB_PATH, EZMaxDBHelper.DB_PATH
									+ "_BAK");
					Log.d("Sqlite Sync Backup", "Backup DB is " + isBackupDB);

					// This is the place to do all the SQL Processing
					// Execute the all the SQL Files in SQLite Download and put
					// into designated main DB path (Main, Delta, Search)
					if (!emmSyncprocUtil
							.adjustDownloadedEMMSQLiteDB(mRunAsDeltaSync)) {
						return syncSuccess;
					}

					// Always copy the DB to the non-active directory based on
					// the selected option
					if (!mRunAsDeltaSync) {
						// Rename the SQLite file and copy to the designated Main folder
						emmSyncprocUtil.flipInitialDB();
					} else {
						// Rename the SQLite file and copy to the designated Delta folder
						emmSyncprocUtil.flipDeltaDB();
					}

					// Delete the user doc info links when the old attachment
					// process is in use
					if (!emmSyncprocUtil.isNewOfflineAttachmentProcess()) {
						emmSyncprocUtil.cleanEMMUserDocInfoTable(vResDoc);
					}

					// Save the offline configuration file with timeStamp
					emmSyncprocUtil.saveOfflineConfigXMLToLocal(
							returnedTimeStamp,
							"offlineconfig.xml");

					// Always record to track the query progress despite retries
					emmSyncprocUtil.trackUserSyncProgressToDB(true);

					// These are only held in fields here; onPostExecute persists them, and only
					// when the sync succeeded.
					mLastFullSyncTimeStamp = returnedTimeStamp;
					mLastFullSyncLocalTime = endTime;

					if (!mRunAsDeltaSync) {
						// Report the number of downloaded records
						boolean errorOccured = false;

						// This first call only probes whether counting works. A failure is
						// reported but does not fail the sync, and the count is read again below
						// for the message.
						try {
							emmSyncprocUtil.getDBTotalNumRecords();
						} catch (Exception e) {
							// Error occurred while counting the records
							errorOccured = true;

							String errorMessage = "";

							// This uses the same trimming as the outer catch: text before the
							// first comma, or at most 1000 characters.
							if (e.getMessage().indexOf(",") > 0) {
								errorMessage = e.getMessage().substring(0,
										e.getMessage().indexOf(","));
							} else {
								int msgLimit = e.getMessage().length() > 1000 ? 1000
										: e.getMessage().length();
								errorMessage = e.getMessage()
										.substring(0, msgLimit);
							}

							publishProgressAndWriteLog(errorMessage, null);
						}

						if (!errorOccured) {
							publishProgressAndWriteLog(String.format(getString(R.string.you_download_record),
									emmSyncprocUtil.getDBTotalNumRecords()), null);
						}
					}

					// At this point, the DB still continues even with exceptions
					// Process Attachment last
					try {
						if (emmSyncprocUtil.isNewOfflineAttachmentProcess()) {
							emmSyncprocUtil
									.updateAccessedAttachmentsWithTimeStamp(returnedTimeStamp);
							emmSyncprocUtil.clearAttachmentsWithExpireTime(
									returnedTimeStamp,
									emmSyncprocUtil.getFileExpDays());
						}

						// Mark the attachments for Auto-Download if enabled
						if (prefs.getBoolean("autoAttachmentDownloadEnabled",
								false)) {
							emmDBHelper.prepAutoDownloadAttachment();			
						}

						// Start to process the download of attachment
						if (emmDBHelper.hasEMMDocRequests()) {
							dbDownloadTries = emmSyncprocUtil
									.getmDBDownloadTryLimt();
							serverPollInterval = emmSyncprocUtil
									.getPollInterval();
							mSQLitePollInterval = serverPollInterval * 1000;

							isServerBusy = 0;
							emmsvrStatus = "PROCESS";

							// Call the syncSql service to retrieve a pre signed
							// query object
							do {
								if (!EZMaxHttpUtil.isInternetAvailable()) {
									throw new RuntimeException(
											getString(R.string.internet_no_available_please_connect));
								}

								// This uses the same retry limit as the database poll. Here every
								// poll sends the same request.
								if (dbDownloadTries == isServerBusy) {
									publishProgressAndWriteLog(getString(R.string.server_busy_process_other_request),
											null);
									receivedTOSObj = null;
									throw new RuntimeException(
											getString(R.string.data_retrieve_error));
								}

								receivedTOSObj = emmSyncprocUtil
										.processServerAttachment(mRunAsDeltaSync);

								if (receivedTOSObj == null) {
									publishProgressAndWriteLog(getString(R.string.server_not_respond_check_connect),
											null);
									throw new RuntimeException(
											getString(R.string.server_not_respond_check_connect));
								}

								if (receivedTOSObj != null
										&& receivedTOSObj
												.has("STATUS")) {
									emmsvrStatus = receivedTOSObj
											.getString("STATUS");
								}

								if (!emmsvrStatus
										.equalsIgnoreCase("COMP")) {
									// Polling interval is in milliseconds
									SystemClock.sleep(mSQLitePollInterval);
									isServerBusy++;
								}
							} while (!emmsvrStatus
									.equalsIgnoreCase("COMP"));

							// Server is done processing, proceed to download the
							// zip file
							if (emmsvrStatus
									.equalsIgnoreCase("COMP")) {
								// A COMP reply without ACTION skips the download, but success is
								// still reported.
								if (receivedTOSObj
										.has("ACTION")) {
									emmActionPath = receivedTOSObj
											.getString("ACTION");

									if (emmActionPath != null
											&& !emmActionPath
													.equalsIgnoreCase("")) {
										// Verify if there is valid Internet
										// Connection
										if (!EZMaxHttpUtil.isInternetAvailable()) {
											throw new RuntimeException(
													getString(R.string.there_no_internet_connection));
										}

										// Download all the requesting attachments
										if (!emmSyncprocUtil.downloadAttachment(
												emmActionPath,
												mRunAsDeltaSync)) {
											throw new RuntimeException(getString(R.string.fail_download_attachment));
										}

										// Update all the EMMDocInfo with
										// documentinfoid at the local device
										JSONArray attachmentArray = receivedTOSObj
												.getJSONArray("ATTACHMENTS");

										for (int i = 0; i < attachmentArray
												.length(); i++) {
											JSONObject emmAttachment = attachmentArray
													.getJSONObject(i);

											emmSyncprocUtil
													.updateEMMAttachmentInfo(emmAttachment);
										}
									}
								}

								publishProgressAndWriteLog(getString(R.string.success_download_attachment),
										null);
							}
						} else {
							Log.d("Attachment Download",
									"There is 0 request");
						}

						syncSuccess = true;
					} catch (Exception e) {
						// Failure to download attachment, still carries on SQLite
						// Database as the main synchronization
						syncSuccess = true;

						publishProgressAndWriteLog(getString(R.string.fail_download_attachment_work_offline),
								null);
						throw new RuntimeException(getString(R.string.offline_attachment_update_fail));
					}
				}
			} catch (Exception e) {
				// Error encountered, print to log
				String errorMessage = "";

				// The message is cut before its first comma; with no comma (or one at index 0) it
				// is capped at 1000 characters. For example, "disk I/O error, code 10" becomes
				// "disk I/O error". The full message still goes to the log as the second argument.
				String exMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				if (exMessage.indexOf(",") > 0) {
					errorMessage = exMessage.substring(0,
							exMessage.indexOf(","));
				} else {
					int msgLimit = exMessage.length() > 1000 ? 1000 : exMessage
							.length();
					errorMessage = exMessage.substring(0, msgLimit);
				}

				publishProgressAndWriteLog(errorMessage, e.getMessage());
			}

			// This is true only once the database phase has finished, whether or not the
			// attachment phase succeeded.
			return syncSuccess;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			addSyncItems(progress[0], false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mApp);
			boolean txPollingEnabled = prefs.getBoolean("txPollingEnabled",
					false);

			if (!txPollingEnabled) {
				int userTxErrorCount = emmDBHelper
						.getUserTxErrorCount(mLoginUserToken);

				if (userTxErrorCount > 0) {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error, 0);
					mError.setEnabled(true);
				} else {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error_grayscale, 0);
					mError.setEnabled(false);
				}
			} else {
				if (Integer
						.parseInt(EZMaxOfflineSyncProcUtil.getResponseErrorCount()) > 0) {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error, 0);
					mError.setEnabled(true);
				} else {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error_grayscale, 0);
					mError.setEnabled(false);
				}
			}

			// Pass back the result to EZMax Mobile.
			Intent resIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("jsCallBack", mJsCallBack);

			// Create Json object and store result
			JSONObject jsonResp = new JSONObject();

			// Get current date time
			String nowDate = DateFormat.getDateTimeInstance().format(
					new Date());

			try {
				if (result) {

					if (txPollingEnabled) {
						String txErrorCount = EZMaxOfflineSyncProcUtil
								.getResponseErrorCount();

						addSyncItems(
								String.format(
										getString(R.string.total_unresolved_transaction_errors),
										txErrorCount), true);

						if (Integer.parseInt(txErrorCount) > 0) {
							addSyncItems(getString(R.string.see_all_details_in_email), true);
						}

						// Get all the error information and parse it to run the detail log
						JSONArray txErrors = EZMaxOfflineSyncProcUtil
								.getResponseErrors();

						for (int i = 0; i < txErrors.length(); i++) {
							JSONObject txObj = txErrors.getJSONObject(i);
							// A full json object will be written into log for detail of error
							mSingletonLog.writeLog(txObj.toString());
						}

						if (Integer.parseInt(txErrorCount) > 0) {
							addSyncItems(getString(R.string.offlinesync_sync_completed_with_errors), true);
						} else {
							addSyncItems(getString(R.string.offlinesync_sync_completed), true);
						}
					} else {
						addSyncItems(getString(R.string.offlinesync_sync_completed), true);
					}

					addSyncItems(nowDate, true);

					jsonResp.put("SYNCSTATUS", "PASS");

					SharedPreferences mPref = PreferenceManager
							.getDefaultSharedPreferences(mApp);
					boolean bExist = mPref.getBoolean("InitialSynced", false);

					SharedPreferences.Editor editor = mPref.edit();

					editor.putString("LastFullSyncTimeStamp",
							mLastFullSyncTimeStamp);
					editor.putLong("LastFullSyncTime", mLastFullSyncLocalTime);

					// Add the TimeStamp for background sync
					editor.putString("LastBackgroundTimeStamp",
							mLastFullSyncTimeStamp);
					editor.putLong("LastBackgroundSyncTime",
							mLastFullSyncLocalTime);

					// Save the selection timestamp only after an initial or full sync
					if (!bExist || EZMaxWebActivity.isFullSyncFlag()) {
						editor.putString("LastBackgroundSelectionTimeStamp",
								mLastFullSyncTimeStamp);
						editor.putLong("LastBackgroundSelectionSyncTime",
								mLastFullSyncLocalTime);
					}

					// These are the same conditions writeSyncLog checks. Clearing the flag makes
					// the next run continue the existing log instead of starting a new one.
					if (mCacheDir != null
							&& mLoginUserToken
									.equalsIgnoreCase(emmDBHelper
											.getOfflineDataOwnerToken())
							&& EZMaxMediaUtil.bFileExistInMedia(
									mCacheDir.toString(),
									"offlineconfig.xml")) {
						mInitSyncFail = false;
					}

					editor.putBoolean("InitialSynced", true);

					// Set the full sync flag to false
					EZMaxWebActivity.setIsFullSyncFlag(false);
					editor.commit();
				} else {
					addSyncItems(getString(R.string.offlinesync_sync_with_errors), true);
					addSyncItems(nowDate, true);

					jsonResp.put("SYNCSTATUS", "FAIL");

					if (mCacheDir != null
							&& mLoginUserToken
									.equalsIgnoreCase(emmDBHelper
											.getOfflineDataOwnerToken())
							&& EZMaxMediaUtil.bFileExistInMedia(
									mCacheDir.toString(),
									"offlineconfig.xml")) {
						// A failure with a cached configuration for the same owner makes the next
						// writeSyncLog start a fresh log.
						mInitSyncFail = true;
					}

					SharedPreferences mPref = PreferenceManager
							.getDefaultSharedPreferences(mApp);
					boolean bInitSynced = mPref.getBoolean("InitialSynced",
							false);
					SharedPreferences.Editor editor = mPref.edit();

					// This rewrites the stored value unchanged, so a failed sync never clears an
					// earlier success.
					if (!bInitSynced) {
						// User been left with a blank screen, this will be blank
						// until a successful Full Sync.
						editor.putBoolean("InitialSynced", false);
					} else {
						editor.putBoolean("InitialSynced", true);
					}

					editor.commit();

					// Set the full sync flag to false
					EZMaxWebActivity.setIsFullSyncFlag(false);

					// Offline reuse is reported as possible only if some earlier sync succeeded.
					boolean bReusable = mPref.getBoolean("InitialSynced", false);
					if (bReusable) {
						// User has chance to use offline
						jsonResp.put("CANREUSEOFFLINE", "YES");
					} else {
						// User will have a blank screen, if he starts online,
						// he needs to reconnect
						jsonResp.put("CANREUSEOFFLINE", "NO");
					}
				}
			} catch (JSONException jsone) {
				bundle.putString("jsonError", jsone.getMessage());
			}

			bundle.putString("jsonSyncResult", jsonResp.toString());
			resIntent.putExtras(bundle);

			// RESULT_OK is returned on both success and failure. The caller reads SYNCSTATUS from
			// jsonSyncResult.
			setResult(RESULT_OK, resIntent);

			pd.dismiss();
			// This clears the keep-screen-on flag set in onPreExecute, once the sync has finished.
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Update the widget and notify the data changed here	
			if (prefs.getBoolean("widgetEnabled", false)) {
				Intent service = new Intent(mApp, EZMaxWidgetIntentService.class);
				mApp.startService(service);
			}
		}

		/**
		 * publishProgress shows the text in the list through onProgressUpdate. displayString, when
		 * not empty, goes to the log only.
		 */
		private void publishProgressAndWriteLog(String syncProgressString,
				String displayString) {
			// Do progress update at two different location
			publishProgress(syncProgressString);

			EZMaxErrorLogSingleton.getInstance().writeLog(syncProgressString);

			if (displayString != null && !displayString.equalsIgnoreCase("")) {
				mSingletonLog.writeLog(displayString);
			}
		}

		/**
		 * This touches the adapter, so it must run on the UI thread. It is called from
		 * onPreExecute, onProgressUpdate and onPostExecute.
		 */
		private void addSyncItems(String syncProgressString, boolean bCriticalMsg) {
			listItems.add(syncProgressString);

			if (bCriticalMsg) {
				EZMaxErrorLogSingleton.getInstance().writeLog(syncProgressString);
			}

			adapter.notifyDataSetChanged();
		}

		private void toggleButtonEnable(boolean bEnabled) {
			mDone.setEnabled(bEnabled);
			mSync.setEnabled(bEnabled);
			mEmail.setEnabled(bEnabled);
		}

		/**
		 * For each entity with delta enabled: delete the user's auto-key rows and locally created
		 * unique-key rows, then mark the remaining rows not dirty. Any error is rethrown as a
		 * RuntimeException with the reset-entity message.
		 */
		private void resetEntitiesForDeltaSyncAction(Document vResDoc) {
			// Reserved for Delta
			String emmSchema = mApp.getString(R.string.offline_config_entity_defs_tag_name);
			String tableName = mApp.getString(R.string.offline_config_entity_tag_name);

			List<String> lstEntityTable = null;

			try {

				lstEntityTable = EZMaxXMLUtil.getListTableNames(vResDoc,
						tableName);

				for (int i = 0; i < lstEntityTable.size(); i++) {
					String entityTableName = lstEntityTable.get(i);

					if (EZMaxXMLUtil.bEntityContainsDelta(vResDoc, emmSchema
							+ "/" + tableName, entityTableName)) {
						List<String> listAutoKeyColumn = EZMaxXMLUtil
								.getListEntityAutoKeyCols(vResDoc, emmSchema
										+ "/" + tableName, entityTableName);

						for (int k = 0; k < listAutoKeyColumn.size(); k++) {
							String autokeyColumn = listAutoKeyColumn.get(k);
							// Cannot delete all, just delete the one with
							// positive autokey.
							emmDBHelper.deleteUserEntityTableAutokeyRows(
									entityTableName, autokeyColumn,
									mLoginUserToken, null);
						}

						// Get the Unique Key Column to track even if it is
						// locally created.
						String uniqueKeyColumn = EZMaxXMLUtil
								.getTableUniqueKeyCol(vResDoc, emmSchema + "/"
										+ tableName, entityTableName);

						if (uniqueKeyColumn != null
								&& uniqueKeyColumn.length() > 0) {
							// Delete the locally create unique key row
							emmDBHelper.deleteLocallyCreatedUniqueKeyRows(
									entityTableName, uniqueKeyColumn,
									mLoginUserToken, null);
						}

						emmDBHelper.markUserEntityTableRowsDirty(
								entityTableName, false, null);
					}
				}
			} catch (Exception exception) {
				throw new RuntimeException(String.format(
						getString(R.string.error_reset_entity_table), exception.getMessage()));
			}
		}

		private IEZMaxSyncProgressListener emmSyncListener = new IEZMaxSyncProgressListener() {
			@Override
			public void onProgressUpdate(String... progress) {
				// The second argument, when given, is written to the log only.
				if (progress.length > 1) {
					publishProgressAndWriteLog(progress[0], progress[1]);
				} else {
					publishProgressAndWriteLog(progress[0], null);
				}
			}

			@Override
			public void onSQLiteBgDownloaded() {
			}
		};

		private Runnable updatePosition = new Runnable() {
			@Override
			public void run() {
				pd.setMessage(getString(R.string.offlinesync_syncing_data) + mUpdatePosition);				
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.synclistview);
		// Get Intent and Login Object
		Bundle extras = this.getIntent().getExtras();
		// The extras must carry userToken; later comparisons call equalsIgnoreCase on it.
		mLoginUserToken = extras.getString("userToken");
		mJsCallBack = extras.getString("jsCallBack");

		// Hang on to app information
		mCacheDir = mApp.getCacheDir();
		// emmDBHelper and mCacheDir must be set before getRunAsDelta and writeSyncLog, because
		// both read them.
		emmDBHelper = new EZMaxDBHelper(getApplicationContext());
		mRunAsDeltaSync = getRunAsDelta();
		
		// Get Preference for SSL/http and SecurePort	
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
		mUseHTTPs = mPref.getBoolean("useSecurePort", false);
		
        // Both "srv" and "srv/" give a path ending in srv/offline/offlineconfig.xml with a single
        // slash.
        if (!mUseHTTPs){
        	mEZMaxMobileSvrURL = "http://" + mPref.getString("hostUrl", "");
        } else {
			mEZMaxMobileSvrURL = "https://" + mPref.getString("hostUrl", "");
        }

		// Set the offline configuration xml file location
		if (mEZMaxMobileSvrURL.endsWith("/")) {
			mOfflineSvrConfigUrl = mEZMaxMobileSvrURL
					+ "offline/offlineconfig.xml";
		} else {
			mOfflineSvrConfigUrl = mEZMaxMobileSvrURL
					+ "/offline/offlineconfig.xml";
		}

		mDone = (Button) findViewById(R.id.buttonDone);
		mDone.setOnClickListener(this);

		mSync = (Button) findViewById(R.id.buttonSync);
		mSync.setOnClickListener(this);

		mError = (Button) findViewById(R.id.buttonError);
		mError.setOnClickListener(this);

		mEmail = (Button) findViewById(R.id.buttonEmail);
		mEmail.setOnClickListener(this);

		adapter = new SyncListViewAdapter(this, R.layout.listitem, listItems);
		syncListView = (ListView) findViewById(R.id.listSync);
		// The list keeps scrolling to the newest progress line.
		syncListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		syncListView.setAdapter(adapter);

		// Start the Log File
		writeSyncLog();

		// Execute the download tasks asynchronously after all initialization
		ExecuteSQLiteSyncTask downloadSQLiteTask = new ExecuteSQLiteSyncTask();
		// The thread pool executor keeps this task from waiting behind other AsyncTasks on the
		// default serial executor.
		downloadSQLiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void writeSyncLog() {
		// Start to capture the log into SD card for track record
		mSingletonLog = EZMaxErrorLogSingleton.getInstance();

		// The configuration can only be carried inside the cache directory
		if (mCacheDir != null
				&& mLoginUserToken.equalsIgnoreCase(emmDBHelper
						.getOfflineDataOwnerToken())
				&& EZMaxMediaUtil.bFileExistInMedia(mCacheDir.toString(),
						"offlineconfig.xml")) {
			if (mInitSyncFail) {
				// Init sync crashes, write new log
				mSingletonLog.initSyncLog();
			} else {
				mSingletonLog.deltaSyncLog();
			}
		} else {
			// Clean up the folder if no same user log in and it is synched before!
			String fileSdPath = Environment.getExternalStorageDirectory()
					+ getString(R.string.offlinesync_folder_filename);

			File fileSDPathObj = new File(fileSdPath);
			if (fileSDPathObj.isDirectory()) {
				// File.list returns null when the folder cannot be read; that case is treated as
				// empty.
				String children[] = (fileSDPathObj.list() == null ? new String[] {}
						: fileSDPathObj.list());
				for (int i = 0; i < children.length; i++) {
					new File(fileSDPathObj, children[i]).delete();
				}
			}

			mSingletonLog.initSyncLog();
		}
	}

	// Refresh the error button after returning from the transaction error list
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The error button is refreshed whatever result the error list returns.
		switch (requestCode) {
		case TX_ERRLIST_ACTIVITY_REQUEST_CODE:
			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
			boolean txPollingEnabled = mPref.getBoolean("txPollingEnabled", false);
					
			if (!txPollingEnabled) {
				int userTxErrorCount = emmDBHelper
						.getUserTxErrorCount(mLoginUserToken);

				if (userTxErrorCount == 0) {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error_grayscale, 0);
					mError.setEnabled(false);
				} else {
					// Enable back the error button
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error, 0);
					mError.setEnabled(true);
				}
			} else {
				if (Integer
						.parseInt(EZMaxOfflineSyncProcUtil.getResponseErrorCount()) > 0) {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error, 0);
					mError.setEnabled(true);
				} else {
					mError.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.error_grayscale, 0);
					mError.setEnabled(false);
				}
			}

			break;
		default:
			break;
		}

		return;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonDone:
			finish();
			break;
		case R.id.buttonSync:

			if (!EZMaxHttpUtil.isInternetAvailable()) {
				alertMessage(
						getString(R.string.internet_unavailable),
						getString(R.string.please_connect_before_sync));
			} else {
				// With no entity delta and no selection delta, a full sync is forced. Delta mode
				// is then worked out again from the fresh helper.
				if (!EZMaxXMLUtil.getHasEntityDelta()
						&& !EZMaxXMLUtil.getHasSelectionDelta()) {
					EZMaxWebActivity.setIsFullSyncFlag(true);
				}

				emmDBHelper = new EZMaxDBHelper(getApplicationContext());
				mRunAsDeltaSync = getRunAsDelta();

				// Reload the log file
				writeSyncLog();

				// start the offline sync all over again
				ExecuteSQLiteSyncTask downloadSQLiteTask = new ExecuteSQLiteSyncTask();
				downloadSQLiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		case R.id.buttonError:
			SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mApp);
			boolean txPollingEnabled = defaultPref.getBoolean("txPollingEnabled", false);
			
			if(!txPollingEnabled) {
				Intent eze = new Intent(mApp, EZMaxOfflineSyncTxErrActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing error list instead of stacking
				// another copy.
				eze.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle exbundle = new Bundle();
				exbundle.putString("userToken", mLoginUserToken);
				eze.putExtras(exbundle);

				// Error window new starting back the listitem
				startActivityForResult(eze, TX_ERRLIST_ACTIVITY_REQUEST_CODE);						
			} else {
				// Poll the JSON and download the TX report from EZMaxOnline
				Intent eze45 = new Intent(mApp, EZMaxOfflineTXSyncTxErrActivity.class);
				eze45.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle exbundle45 = new Bundle();
				exbundle45.putString("userToken", mLoginUserToken);
				eze45.putExtras(exbundle45);

				// Error window new starting back the listitem
				startActivityForResult(eze45, TX_ERRLIST_ACTIVITY_REQUEST_CODE);			
			}
			break;
		case R.id.buttonEmail:
			try {

				// Attach all the sync log files from external storage
				ArrayList<Uri> listFiles = new ArrayList<Uri>();

				String filePathGlb = Environment.getExternalStorageDirectory()
						+ getString(R.string.offlinesync_folder_filename);

				File fileSD = new File(filePathGlb);
				if (fileSD.isDirectory()) {
					String children[] = (fileSD.list() == null ? new String[] {}
							: fileSD.list());
					for (int i = 0; i < children.length; i++) {
						// The ACTION_SEND_MULTIPLE stream needs file Uris for each log file.
						listFiles.add(Uri.parse(Uri.fromFile(
								new File(fileSD, children[i])).toString()));
					}
				}

				Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.setType("text/html");

				// Email the files if there are any
				if (listFiles.size() > 0) {
					emailIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.offlinesync_email_subject));
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							listFiles);
					startActivity(emailIntent);
				} else {
					alertMessage(getString(R.string.offlinesync_title_alert),
							getString(R.string.offlinesync_alert_no_attachment));
				}
			} catch (ActivityNotFoundException e) {
				alertMessage(getString(R.string.error_title_error),
						getString(R.string.offlinesync_alert_associate_email));
			}
			break;
		}
	}

	// ////////////////////////////////////////////////
	// Helper Method - getRunAsDelta
	// A delta can only be used when the initial sync succeeded,
	// no full sync is requested, the same user owns the offline
	// data and the offline configuration is cached
	public boolean getRunAsDelta() {
		boolean bReturn = false;

		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(mApp);
		boolean bExist = mPref.getBoolean("InitialSynced", false);

		if (bExist == true && !EZMaxWebActivity.isFullSyncFlag()) {
			String sLastRunUser = emmDBHelper
					.getOfflineDataOwnerToken();

			if (sLastRunUser != null) {
				if (mLoginUserToken.equalsIgnoreCase(sLastRunUser)) {
					// The offline configuration must be in the cache directory
					if (EZMaxMediaUtil.bFileExistInMedia(
							mCacheDir.toString(),
							"offlineconfig.xml")) {
						bReturn = true;
					}
				}
			}
		}

		return bReturn;
	}

	/* Helper Method - alertMessage */
	public void alertMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}
}
