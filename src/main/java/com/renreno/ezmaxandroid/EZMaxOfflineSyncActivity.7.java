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
	
	// data variables
	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	private String mLoginUserToken = null;
	private String mEZMaxMobileSvrURL = "";
	
	

		
	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean>
	{
		
		/**
		 * Requests each configured entity's changes since strSyncTime, page by page, and applies
		 * them to the local table of the same name. A null or empty sync time does nothing.
		 * Entities named in skipEntities are passed over, and a null list skips none.
		 */
		private void populateDeltaOnEntityTables(Document docOfflineConfig, String strSyncTime, List<String> skipEntities) {
			if(strSyncTime == null) {
				return;
			}
			try {
				if(strSyncTime.length() == 0) {
					return;
				}
				publishProgressAndWriteLog(getString(R.string.offlinesync_populating_changes_to_entity_tables), null);
				String strEntityDefsTagName = getString(R.string.offline_config_entity_defs_tag_name);
				String strEntityTagName = getString(R.string.offline_config_entity_tag_name);
				NodeList nodeListEntities = docOfflineConfig.getElementsByTagName(strEntityTagName);
				if(nodeListEntities.getLength() > 0) {
					for(int i = 0; i < nodeListEntities.getLength(); i++) {
						Node nodEntity = nodeListEntities.item(i);
						String strEntityName = EZMaxXMLUtil.getAttributeValue(nodEntity, "name");
						if(skipEntities != null && skipEntities.contains(strEntityName)) {
							continue;
						}
						Element eleEntity = (Element)nodEntity;

						List<String> listActionQueries = new ArrayList<String>();
						// With ACTION children under INIT_ACTION, every ACTION under DELTA_ACTION
						// is run. Otherwise the DELTA_ACTION text is used, falling back to the
						// INIT_ACTION text.
						NodeList nodeListInitActions = eleEntity.getElementsByTagName("INIT_ACTION");
						if(nodeListInitActions != null && nodeListInitActions.getLength() > 0) {
							Element eleInitAction = (Element)nodeListInitActions.item(0);
							NodeList nodeListActions = eleInitAction.getElementsByTagName("ACTION");
							if(nodeListActions != null && nodeListActions.getLength() > 0) {
								NodeList nodeListDeltaActions = eleEntity.getElementsByTagName("DELTA_ACTION");
								if(nodeListDeltaActions != null && nodeListDeltaActions.getLength() > 0) {
									Element eleDeltaAction = (Element)nodeListDeltaActions.item(0);
									NodeList nodeListDeltas = eleDeltaAction.getElementsByTagName("ACTION");
									// A count mismatch only logs a warning. All delta actions
									// still run.
									if(nodeListDeltas.getLength() != nodeListActions.getLength()) {
										publishProgressAndWriteLog(getString(R.string.offlinesync_warning_delta), null);
									}
									for(int j = 0; j < nodeListDeltas.getLength(); j++) {
										Node nodeDelta = nodeListDeltas.item(j);
										if(nodeDelta != null) {
											String strURL = nodeDelta.getFirstChild().getNodeValue();
											if(strURL != null && strURL.length() > 0) {
												listActionQueries.add(strURL);
											}
										}
									}
								}
							} else {
								String strXPath = "//" + strEntityDefsTagName + "/" + strEntityTagName + "[@name='" + strEntityName + "']/DELTA_ACTION";
								Node nodeDeltaAction = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(docOfflineConfig, strXPath);
								String strDeltaURL = null;
								if(nodeDeltaAction != null) {
									strDeltaURL = nodeDeltaAction.getFirstChild().getNodeValue();
								}
								if(strDeltaURL != null && strDeltaURL.length() > 0) {
									listActionQueries.add(strDeltaURL);
								} else {
									if(eleInitAction.getFirstChild() != null) {
										strDeltaURL = eleInitAction.getFirstChild().getNodeValue();
										if(strDeltaURL != null && strDeltaURL.length() > 0) {
											listActionQueries.add(strDeltaURL);
										}
									}
								}
							}
						}
												
						for(int j = 0; j < listActionQueries.size(); j++) {
							String strDeltaURL = listActionQueries.get(j);
							String strMsg = String.format(getString(R.string.offlinesync_checking_table_step), strEntityName, String.valueOf(j+1), String.valueOf(listActionQueries.size()));
							publishProgressAndWriteLog(strMsg, null);
							
							int total = 0;
							int currentPageNum = 1;
							int totalPageNum = 1;
							do {
								String strURL = mEZMaxMobileSvrURL + "/" + strDeltaURL + "?";
								strURL += "token=" + URLEncoder.encode(mLoginUserToken,"UTF-8");
								strURL += "&pagination.currentPageNum=" + URLEncoder.encode(String.valueOf(currentPageNum),"UTF-8");
								// The total is sent only after an earlier page has reported it, so
								// the first request never carries it.
								if(total != 0) {
									strURL += "&pagination.total=" + URLEncoder.encode(String.valueOf(total),"UTF-8");
								}
								publishProgressAndWriteLog(getString(R.string.offlinesync_comparing_entity_table_data), null);
								
								// The page number is advanced before the request. Later messages
								// therefore show currentPageNum - 1 as the page just fetched, and
								// the loop condition tests the next page against totalPageNum.
								currentPageNum++;
								
								try {
									JSONObject joParams = new JSONObject();
									joParams.put(getString(R.string.offline_config_synctime_attr_name), strSyncTime);
									String infoJson = emmDBHelper.getEMMLoginUserJsonInfo(mLoginUserToken);
									if(infoJson != null && infoJson.length() > 0) {
										JSONObject userInfoJson = new JSONObject(infoJson);
										joParams.put(getString(R.string.offline_config_emm_userinfo_attr_name), userInfoJson);
									}
									LinkedHashMap<String, String> postParams = new LinkedHashMap<String, String>();
									// Sync time and, when stored, the user's info are posted as
									// one JSON field.
									postParams.put("jsonParam", joParams.toString());
									
									JSONObject joServerResult = EZMaxHttpUtil.getJSONHttpPost(strURL, postParams);
									if(joServerResult != null) {
										if(joServerResult.has("errMsg")) {
											String strErrMsg = joServerResult.getString("errMsg");
											// A server error message becomes an exception that the
											// per-page catch logs. The remaining pages are still
											// requested.
											throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), strErrMsg));
										}
									}
																
									if(joServerResult == null) {
										// In a do-while, continue jumps to the loop condition. The
										// page number has already been advanced, so skipping a
										// page here cannot repeat the same request forever.
										continue;
									}
									if(!joServerResult.has(strEntityName)) {
										continue;
									}
									JSONArray jaData = joServerResult.getJSONArray(strEntityName);
									// Without PAGINATION, totalPageNum stays 1 and only one
									// request is made.
									if(joServerResult.has("PAGINATION")) {
										JSONObject paginationInfo = joServerResult.getJSONObject("PAGINATION");
										totalPageNum = paginationInfo.getInt("totalPageNum");
										total = paginationInfo.getInt("total");
									}
																				
									if(totalPageNum > 1) {
										strMsg = String.format(getString(R.string.offlinesync_changes_received_for_entity_table), strEntityName);
										publishProgressAndWriteLog(strMsg, null);
										strMsg = String.format(getString(R.string.offlinesync_updating_rows), Integer.toString(jaData.length()), Integer.toString(currentPageNum - 1), Integer.toString(totalPageNum));
										publishProgressAndWriteLog(strMsg, null);
									} else {
										strMsg = getString(R.string.offlinesync_entity_table_data_received_updating_records);
										publishProgressAndWriteLog(strMsg, null);
									}
									
									// One transaction per page. Any failure below is logged, and
									// endTransaction runs without setTransactionSuccessful, so
									// that page's deletes and inserts roll back together and the
									// loop moves on to the next page.
									emmSqliteDb.beginTransaction();
									try {
										String primaryKey = "";
										String primaryKeyValue = "";
										ArrayList<ArrayList<String>> keyValues = new ArrayList<ArrayList<String>>();
										int keyIndex = 0;
										int pkIndex = 0;
										JSONArray archiveJSONArray = new JSONArray();
										String dbAction = "";
										NodeList nodeListColumns = eleEntity.getElementsByTagName("COLUMN");
										
										for(int k = 0; k < jaData.length(); k++){
											JSONObject record = jaData.getJSONObject(k);
											for(int l = 0; l < nodeListColumns.getLength(); l++){
												Node nodeColumn = nodeListColumns.item(l);
												String displayKey = EZMaxXMLUtil.getAttributeValue(nodeColumn, "displaykey");
												String pKey = EZMaxXMLUtil.getAttributeValue(nodeColumn, "uniquekey");
												String columnName = nodeColumn.getFirstChild().getNodeValue();
												if (record.has(columnName)){
													try {
														if (pKey.equalsIgnoreCase("Y")){
															primaryKey = columnName;
															primaryKeyValue = record.getString(columnName);
														}
														
														if (displayKey.equalsIgnoreCase("Y")){
															String diaplsyKeyValue = record.getString(columnName);
														}																										
													}catch (Exception ex){
														throw ex;
													}
												}
											}
												
											if(primaryKey != null && primaryKey.length() != 0) {
												// The action is read as TXDBACTION, then in lower
												// case, and defaults to "R" when missing. Every
												// keyed record is deleted below, but only "R"
												// records are inserted again, so any other action
												// ends as a delete.
												dbAction = record.optString("TXDBACTION");
												if(dbAction == null || dbAction.length() == 0){
													dbAction = record.optString("TXDBACTION".toLowerCase());
												}
												if(dbAction == null || dbAction.length() == 0) {
													dbAction = "R";
												}
												if(dbAction.equalsIgnoreCase("R")){											
													archiveJSONArray.put(record);
												}
												if(primaryKey != null && primaryKey.length() > 0 && primaryKeyValue != null && primaryKeyValue.length() > 0){
													// Primary key values are grouped in lists of at most
													// 500, so each DELETE binds no more than 500
													// parameters. For example, pkIndex 0 to 499 goes to
													// list 0 and pkIndex 500 starts list 1.
													keyIndex = pkIndex/500;
													if(keyValues.isEmpty() || keyValues.size()-1 < keyIndex) {
														keyValues.add(new ArrayList<String>());
													}
													keyValues.get(keyIndex).add(primaryKeyValue);
													pkIndex++;
												}
											}else{
												// mandatory definitions were not found
												throw new RuntimeException(String.format(getString(R.string.runtime_offline_configuration_error_entity), strEntityName));
											}
										}
										// Deletes run before the inserts so a changed row replaces
										// its old copy instead of sitting beside it.
										if(primaryKey != null && primaryKey.length() > 0){
											for(int x =0; x< keyValues.size(); x++){
												ArrayList<String> theValues = keyValues.get(x);
												StringBuilder placeholders = new StringBuilder();
												for(int y = 0; y < theValues.size(); y++) {
													if(y > 0) {
														placeholders.append(",");
													}
													placeholders.append("?");
												}
												String whereCluase = primaryKey + " IN (" + placeholders.toString() + ")"; 
												emmSqliteDb.delete(strEntityName,whereCluase,theValues.toArray(new String[theValues.size()]));
											}
										}
										// insert the new records
										for(int k =0; k < archiveJSONArray.length(); k++){
											JSONObject record = archiveJSONArray.getJSONObject(k);
											String insertSQL = "INSERT INTO "+strEntityName;
											String columns = "";
											String values = "";
											List<Object> bindArgs = new ArrayList<Object>();
												
											for(int l = 0; l < nodeListColumns.getLength(); l++){
												Node nodeColumn = nodeListColumns.item(l);
												String columnName = nodeColumn.getFirstChild().getNodeValue();
												if (record.has(columnName)){
													// The comma is left out only when this is the last
													// configured column. If that column is missing from
													// the record, a trailing ", " remains and is trimmed
													// below.
													if (l != nodeListColumns.getLength()-1){
														columns += columnName +", ";
														values+="?, ";
													}else {
														columns += columnName;
														values+="?";
													}
													// JSON null is bound as SQL NULL, not as the text of
													// the value.
													if(record.isNull(columnName)){
														bindArgs.add(null);
													}else{
														bindArgs.add(record.getString(columnName));
													}
												}											
											}													
											
											if (columns.endsWith(", ")){
												columns = columns.substring(0, columns.length()-2);
											}
											
											if (values.endsWith(", ")){
												values = values.substring(0, values.length()-2);
											}
											
											// A record with none of the configured columns
											// produces no INSERT.
											if (!columns.equalsIgnoreCase("")){
												insertSQL += " (" + columns + ") VALUES (" + values + ")";	
												emmSqliteDb.execSQL(insertSQL, bindArgs.toArray());
											 }												
										}
										emmSqliteDb.setTransactionSuccessful();
									} catch (Exception ex) {
										String strMsgTmp = String.format(getString(R.string.offlinesync_error_updating), strEntityName, ex.getMessage());
										publishProgressAndWriteLog(strMsgTmp, null);
									} finally {
										emmSqliteDb.endTransaction();
									}
		
									String strMsgTmp = null;
									if(totalPageNum > 1) {
										strMsgTmp = String.format(getString(R.string.offlinesync_finish_updating),
												Integer.toString(jaData.length()), Integer.toString(currentPageNum - 1), Integer.toString(totalPageNum));
									} else {
										if(jaData.length() != 0) {
											strMsgTmp = String.format(getString(R.string.offlinesync_row_processed_for_table), jaData.length(), strEntityName);
										} else {
											strMsgTmp = String.format(getString(R.string.offlinesync_no_changes_found_for_table), strEntityName);
										}
									}
									if(strMsgTmp != null) {
										publishProgressAndWriteLog(strMsgTmp, null);
									}

								} catch (Exception ex) {
									String strMsgTmp = String.format(getString(R.string.offlinesync_error_updating_record), ex.getMessage());
									publishProgressAndWriteLog(strMsgTmp, null);
								}
								
							} while (currentPageNum <= totalPageNum);
						}	
					}
				}
			} catch (Exception ex) {
				// Any failure outside the per-page handling ends the whole pass as a
				// RuntimeException carrying the cause's message.
				throw new RuntimeException(String.format(getString(R.string.runtime_exception_for_entity_tables), ex.getMessage()));
			}
		}	
	
	
	}
}
