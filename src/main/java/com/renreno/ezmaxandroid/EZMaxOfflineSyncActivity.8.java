package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncActivity extends Activity implements View.OnClickListener {

	private final Context mApp = this;
	
	private SQLiteDatabase emmSqliteDb;
	
	private String mEZMaxMobileSvrURL = "";
	//Token used to obtain EZMAXMOBILE service
	private String mLoginUserToken = null;
	
	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Try to insert data to the selection tables
		 * 
		 */
		private void populateSelectionTables(Document offline_config_doc) {
			try {
				int pageNum = 1;
				int pageCount = 1;
				int total = 0;
				JSONObject jsonResult;
				Element initAction;
				Element selectionElment;
				Element columnElement;
				JSONArray ezmaxResult;
				NodeList columns;
				
				NodeList selections;
				Node selection;
				int selectionCount = 0;
				int i = 0;
				
				try {
					//Get selection table configured data for offline use
					publishProgressAndWriteLog(getString(R.string.offlinesync_populating_selection_tables), null);
					selections = offline_config_doc.getElementsByTagName(getString(R.string.offline_config_selection_tag_name));
					if(selections.getLength() > 0) {
						for(i=0; i<selections.getLength(); i++) {
							selection = selections.item(i);
							
							// The paging state is reset for each selection, so one table's totals
							// never leak into the next.
							pageNum = 1;
							pageCount = 1;
							total = 0;

							String selectionName = EZMaxXMLUtil.getAttributeValue(selection, "name");
							
							selectionElment = (Element) selection;
							NodeList delta_action_node_list = selectionElment.getElementsByTagName("DELTA_ACTION");
							// Every selection with a DELTA_ACTION is counted, whether or not it
							// has an INIT_ACTION. The count sets HasSelectionDelta below.
							if(delta_action_node_list.getLength() > 0) {
								selectionCount++;
							}
							
							NodeList init_action_node_list = selectionElment.getElementsByTagName("INIT_ACTION");
							if(init_action_node_list.getLength() > 0) {
								initAction = (Element) init_action_node_list.item(0);
								
								String nodeValue = initAction.getFirstChild().getNodeValue();
								if(nodeValue != "") {
									publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_populating), selectionName), null);
									// pageCount starts at 1 so the first page is always requested.
									// It is then replaced by totalPageNum from the server's
									// PAGINATION block.
									while(pageNum <= pageCount) {
										//1.Get record data
										StringBuilder sbUrl = new StringBuilder();
										sbUrl.append(mEZMaxMobileSvrURL);
										sbUrl.append("/").append(nodeValue).append("?");
										sbUrl.append("token=").append(URLEncoder.encode(mLoginUserToken, "UTF-8"));
										
										sbUrl.append("&pagination.currentPageNum=").append(URLEncoder.encode(String.valueOf(pageNum), "UTF-8"));
										// The total is only sent once an earlier page has reported
										// it. The first request goes without it.
										if(total != 0) {
											sbUrl.append("&pagination.total=").append(URLEncoder.encode(String.valueOf(total), "UTF-8"));
										}	
										
										// The page number is advanced before the request, so a
										// page that returns no rows still moves the loop on, and
										// pageNum - 1 in later log lines is the page just fetched.
										pageNum++;
										
										jsonResult = EZMaxHttpUtil.getJSONService(sbUrl.toString());
										// A server errMsg is thrown outside the per-page try, so
										// it ends the sync of all selections instead of only this
										// page.
										if((jsonResult != null) && jsonResult.has("errMsg")) {
											String errMsg = jsonResult.getString("errMsg");
											throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), errMsg));
										}
										else if((jsonResult == null) || !jsonResult.has(selectionName)) {
											publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned), selectionName), null);
											continue;
										}
										ezmaxResult = jsonResult.getJSONArray(selectionName);
										
										// Other failures while handling a page are logged below,
										// and the loop goes on to the next page.
										try {
											if(jsonResult.has("PAGINATION")) {
												JSONObject pagination = jsonResult.getJSONObject("PAGINATION");
												pageCount = pagination.getInt("totalPageNum");
												// With a single page the row count is the array
												// length. Otherwise the server's total is kept,
												// unless it is null.
												if(pageCount == 1) {
													total = ezmaxResult.length();	
												}else {
													if(!pagination.isNull("total")) {
														total = pagination.getInt("total");
													}												
												}
											}else {
												total = ezmaxResult.length();
											}
											
											publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_selection_table_data_received), selectionName), null);
											
											if(pageCount > 1) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserting_rows), Integer.toString(ezmaxResult.length()), Integer.toString(pageNum - 1), Integer.toString(pageCount)), null);
											}else {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesyc_inserting_row), Integer.toString(ezmaxResult.length())), null);
											}
											
											int logBreakpoint = 0;
											// Fifty rows or fewer are logged one by one. Larger
											// results are logged in tenths.
											if(total <= 50) {
												logBreakpoint = 1;
											}
											emmSqliteDb.beginTransaction();
											try {
												// A failing row stops the page and rolls back its rows
												for(int j=0; j<ezmaxResult.length(); j++) {
													StringBuilder sbSql = new StringBuilder();
													sbSql.append("INSERT INTO ").append(selectionName);
													JSONObject objSelect = ezmaxResult.getJSONObject(j);
													
													String recordColumnValue = "";
													String insertColumns = "";
													String values = "";
													List<Object> valueArgs = new ArrayList<Object>();
													// The order of the COLUMN elements in the config
													// sets the column order of the INSERT. Columns the
													// record lacks are left out.
													columns = selectionElment.getElementsByTagName("COLUMN");
													
													for(int k=0; k<columns.getLength(); k++) {
														columnElement = (Element) columns.item(k);
														String isDisplayKey = EZMaxXMLUtil.getAttributeValue(columnElement, "displaykey");
														
														String columnName = columnElement.getFirstChild().getNodeValue();
														if(objSelect.has(columnName)) {
															// Only the last configured column is written without
															// a trailing comma. If that column is absent, the
															// comma is trimmed after the loop.
															if(k != columns.getLength() - 1) {
																insertColumns += columnName + ", ";
																values += "?, ";
																// JSON nulls are bound as SQL NULL. Values go
																// through bind arguments, while table and column
																// names come straight from the config.
																if(objSelect.isNull(columnName)) {
																	valueArgs.add(null);
																}else {
																	valueArgs.add(objSelect.getString(columnName));
																}
															}else {
																insertColumns += columnName;
																
																values += "?";
																if(objSelect.isNull(columnName)) {
																	valueArgs.add(null);
																}else {
																	valueArgs.add(objSelect.getString(columnName));
																}
															}
															
															// If several columns are marked as display keys, the
															// last one present sets the logged value.
															if(isDisplayKey.equalsIgnoreCase("Y")) {
																//To display in the log
																recordColumnValue = objSelect.getString(columnName); 
															}
														}
													}
													
													//In case the last column is not returned
													if(insertColumns.endsWith(", ")) {
														insertColumns = insertColumns.substring(0, insertColumns.length()-2);
													}
													if(values.endsWith(", ")) {
														values = values.substring(0, values.length()-2);
													}
													
													// A record that has none of the configured columns
													// is skipped, not inserted.
													if(!insertColumns.equalsIgnoreCase("")) {
														sbSql.append(" (").append(insertColumns).append(") VALUES (").append(values).append(")");
														emmSqliteDb.execSQL(sbSql.toString(), valueArgs.toArray());
														
														if(logBreakpoint > 0) {
															if(!recordColumnValue.equalsIgnoreCase("")) {
																publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserted_new_row), recordColumnValue, selectionName), null);		
															}else {
																publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserted_new_row_into), selectionName), null);
															}
														}else {
															// For example, 250 rows give a step of 25, so a line
															// is logged after rows 25, 50, … 250.
															int step = ezmaxResult.length()/10;
															if(step > 0) {
																if((j+1)%step == 0) {
																	publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserted_rows_into), Integer.toString(j+1), ezmaxResult.length(), selectionName), null);
																}
															}
														}
													}
												}
												emmSqliteDb.setTransactionSuccessful();
											}catch (Exception e) {
												publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + e.getMessage(), null);
											}finally {
												emmSqliteDb.endTransaction();
											}
											
											if(pageCount > 1) {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_rows), Integer.toString(ezmaxResult.length()), Integer.toString(pageNum - 1), Integer.toString(pageCount)), null);
											}else {
												publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_data_populated_with), selectionName, ezmaxResult.length()), null);
											}
										}catch (Exception e) {
											publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + e.getMessage(), null);
										}
									}
								}
							}
						}
					}

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
					SharedPreferences.Editor editor = sharedPrefs.edit();
					if(selectionCount > 0) {
						editor.putBoolean("HasSelectionDelta", true);
					}else {
						editor.putBoolean("HasSelectionDelta", false);
					}
					// commit() writes synchronously on this background thread, so the flag is
					// stored before the task continues.
					editor.commit();
				}catch (Exception e) {
					throw new RuntimeException(String.format(getString(R.string.runtime_selection_table_populating_exception), e.getMessage()));
				}
			}catch (Throwable thrown) {
				throw rethrow$(thrown);
			}
		}
		
	}
}
