package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncActivity extends Activity implements View.OnClickListener {

	private SQLiteDatabase emmSqliteDb;
	private EZMaxDBHelper emmDBHelper;

	private String mEZMaxMobileSvrURL = "";
	private String mLoginUserToken = null;

	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {

		private void populateDeltaOnSelectionTables(Document mobileSyncXMLDoc, String syncTime, List<String> ignoreRowsSelectionTbls) {
			try {
				// Without a last sync time there is nothing to diff against, so no delta is
				// requested.
				if (syncTime==null || syncTime.length()==0) {
					//No SyncTime found
					return;
				}

				publishProgressAndWriteLog(getString(R.string.offlinesync_checking_changes_to_selection_tables), null);

				NodeList selTbls = mobileSyncXMLDoc.getElementsByTagName(getString(R.string.offline_config_selection_tag_name));
				for (int i = 0; i < selTbls.getLength(); ++i) {
					Node selTbl = selTbls.item(i);
					String pSelTblName = EZMaxXMLUtil.getAttributeValue(selTbl, "name");
					// Tables already fully refreshed by the caller are skipped so their rows are
					// not applied twice.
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
								// The do-while always sends at least one request. The totalPageNum
								// from each response decides whether more follow; with 3 pages,
								// requests go out for pages 1, 2 and 3.
								do {
									// 1. Build the delta action URL
									StringBuilder httpUrl = new StringBuilder();
									httpUrl.append(mEZMaxMobileSvrURL + "/" + pDeltaAction + "?");
									httpUrl.append("token=").append(URLEncoder.encode(mLoginUserToken, "UTF-8"));
									httpUrl.append("&pagination.currentPageNum=").append(URLEncoder.encode(String.valueOf(currentPageNum), "UTF-8"));
									// Total is 0 before the first response, so only requests for
									// page 2 onward carry pagination.total.
									if (total!=0) {
										httpUrl.append("&pagination.total=").append(URLEncoder.encode(String.valueOf(total), "UTF-8"));
									}
									// The page number is advanced before the request is sent.
									// Later messages therefore show currentPageNum-1 as the page
									// just fetched, and the loop condition compares the next page
									// with totalPageNum.
									currentPageNum++;

									// 2. Build the JSON request

									//      2.1 Build http params
									LinkedHashMap<String, String> httpParams = new LinkedHashMap<String, String>();

									//      2.2 JSON request for input parameter jsonParam
									JSONObject syncJSONReq = new JSONObject();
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
										// This throw is outside the per-page try. It ends
										// processing of all remaining selection tables through the
										// outer catch.
										throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), resultErrMsg));
									}

									// 4. Apply updates for the selection table from Server
									if (httpResObj!=null && httpResObj.has(pSelTblName)) {
										JSONArray syncResultRows = httpResObj.getJSONArray(pSelTblName);
										try {
											if (httpResObj.has("PAGINATION")) {
												JSONObject pagObj=httpResObj.getJSONObject("PAGINATION");
												totalPageNum = pagObj.getInt("totalPageNum");
												// A single-page response carries no total, so the
												// row count is used instead.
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

											// Each page gets its own transaction. If any delete or
											// insert fails, the catch below logs the error and
											// endTransaction rolls back only this page; the loop
											// still goes on to the next page.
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

													// The unique key column comes from the configured
													// COLUMN elements. A table with none configured
													// aborts this page through the catch below.
													if (uniqueKeyColumn == null || uniqueKeyColumn.length() == 0) {
														//The selection table has no unique key column configured
														throw new RuntimeException(String.format(getString(R.string.runtime_offline_configuration_error), pSelTblName));
													}

													String txDbAction = row.optString("TXDBACTION");
													if (txDbAction == null || txDbAction.length() == 0) {
														txDbAction = row.optString("TXDBACTION".toLowerCase());
													}
													if (txDbAction == null || txDbAction.length() == 0) {
														// A row with no TXDBACTION, in either letter case,
														// is treated as a replace.
														txDbAction = "R";
													}
													// Every row with a key value is deleted below, but
													// only "R" rows are inserted again. Rows with any
													// other action end up removed from the local table.
													if (txDbAction.equalsIgnoreCase("R")) {
														replaceRows.put(row);
													}

													if (uniqueKeyColumn != null && uniqueKeyColumn.length() > 0 
															&& uniqueKeyValue != null && uniqueKeyValue.length() > 0) {
														// Keys are grouped 500 to a batch so each DELETE
														// binds at most 500 placeholders. For example, 1,234
														// keys give batches of 500, 500 and 234.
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
														// The separator depends on the column's position in
														// the configuration, not in the row. When the last
														// configured column is missing from the row, a
														// trailing ", " is left and trimmed after the loop.
														if (colIdx != columns.getLength() - 1) {
															colNames = colNames + colName + ", ";
															colValues = colValues + "?, ";
														} else {
															colNames = colNames + colName;
															colValues = colValues + "?";
														}
														// JSON null is bound as SQL NULL; every other value
														// is bound as its string form.
														colArgs.add(row.isNull(colName) ? null : row.getString(colName));
													}
													if (colNames.endsWith(", ")) {
														colNames = colNames.substring(0, colNames.length() - 2);
													}
													if (colValues.endsWith(", ")) {
														colValues = colValues.substring(0, colValues.length() - 2);
													}
													// No insert is made if the row shares no column with
													// the configuration.
													if (!colNames.equalsIgnoreCase("")) {
														emmSqliteDb.execSQL(insertSql + " (" + colNames + ") VALUES (" + colValues + ")", colArgs.toArray());
													}
												}

												// This is reached only when every delete and insert
												// on this page succeeded; otherwise endTransaction
												// discards the page's changes.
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
											// Failures while reading a page are only logged, so
											// pagination continues with the next page.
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
				// Any failure that escapes a page is rethrown as a single runtime error for the
				// whole selection table sync.
				throw new RuntimeException(String.format(getString(R.string.runtime_exception_for_selection_tables), ex.getMessage()));
			}
		}
	}
}
