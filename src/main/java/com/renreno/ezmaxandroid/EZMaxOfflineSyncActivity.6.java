package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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

public class EZMaxOfflineSyncActivity extends Activity implements
		View.OnClickListener {

	private String mEZMaxMobileSvrURL = "";

	private String mLoginUserToken = null;   // the user token (session id)

	private SQLiteDatabase emmSqliteDb = null;


	private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Inserts the server records for each listed entity into the table of the same name, using
		 * the columns from that entity's COLUMN elements in the config document. A null or empty
		 * list does nothing.
		 */
		private void populateEntityTables(Document xmlDoc,
				List<String> listJsonObject) {
			try {
				// populate record into the database
				if (listJsonObject == null) {
					return;
				}
				if (listJsonObject.size() == 0) {
					return;
				}
				
				publishProgressAndWriteLog(getString(R.string.offlinesync_populating_changes_to_entity_tables), null);
				// loop through all the entities
				for (int i = 0; i < listJsonObject.size(); i++) {

					String entityName = String.valueOf(listJsonObject.get(i));
					Node entityNode = EZMaxXMLUtil
							.getXmlNodeFromDocbyXPath(xmlDoc, "//"
									+ getString(R.string.offline_config_entity_defs_tag_name)
									+ "/"
									+ getString(R.string.offline_config_entity_tag_name)
									+ "[@name='" + entityName + "']");

					// Entities not defined in the configuration are skipped.
					if (entityNode == null) {
						continue;
					}

					Element entityEl = (Element) entityNode;
					// get list of action
					NodeList nodeSGActionList = null;
					List<String> actionList = new ArrayList<String>();
					NodeList nlInitAction = entityEl
							.getElementsByTagName("INIT_ACTION");
					// Only the first INIT_ACTION is read. It holds either ACTION children or, when
					// it has none, the action as its own text.
					if (nlInitAction.getLength() > 0) {
						Element initActionEl = (Element) nlInitAction.item(0);
						nodeSGActionList = initActionEl
								.getElementsByTagName("ACTION");
						if (nodeSGActionList.getLength() > 0) {

							for (int k = 0; k < nodeSGActionList.getLength(); k++) {
								if ((nodeSGActionList.item(k) != null)
										&& (nodeSGActionList.item(k)
												.getFirstChild() != null)) {
									String actionStr = nodeSGActionList.item(k)
											.getFirstChild().getNodeValue();
									if ((!actionStr.equals(null))
											&& (!actionStr.equalsIgnoreCase(""))) {
										actionList.add(actionStr);
									}
								}
							}
						} else {
							if ((nlInitAction.item(0).getFirstChild() != null)) {
								String actionStr = nlInitAction.item(0)
										.getFirstChild().getNodeValue();
								if ((!actionStr.equals(null))
										&& (!actionStr.equalsIgnoreCase(""))) {
									actionList.add(actionStr);
								}
							}
						}
					}

					// loop through all the actions
					for (int j = 0; j < actionList.size(); j++) {

						String action = (String) actionList.get(j);						
						publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_populating_table_step_of),entityName,String.valueOf((j+1)),String.valueOf(actionList.size())), null);
						
						int pageCount = 1;
						int totalPageNum = 1;
						int totalRows = 0;

						// totalPageNum starts at 1 and is replaced by the server's PAGINATION
						// value. A response reporting 3 pages fetches pages 1, 2 and 3; without
						// pagination info only one page is requested.
						while (pageCount <= totalPageNum) {
							String svcUrl = mEZMaxMobileSvrURL + "/" + action + "?";

							// add the user token to every call
							svcUrl = svcUrl + "token="
									+ URLEncoder.encode(mLoginUserToken,
											"UTF-8");
							svcUrl = svcUrl + "&pagination.currentPageNum="
									+ URLEncoder.encode(String.valueOf(pageCount),
											"UTF-8");

							// The row total is known only after the first page, so it is sent from
							// the second request onward.
							if (totalRows != 0) {
								svcUrl = svcUrl + "&pagination.total="
										+ URLEncoder.encode(String.valueOf(totalRows),"UTF-8");
							}

							// Incremented before the request so that a skipped or failed page
							// still advances the loop. From here on, pageCount-1 is the page being
							// fetched, as the progress messages use it.
							pageCount++;

							JSONObject returnJSON = null;

							publishProgressAndWriteLog(getString(R.string.offlinesync_downloading_entity_table_data), null);
							// a failing page is reported and the next page is tried
							try {
								returnJSON = EZMaxHttpUtil.getJSONService(svcUrl);
								if (returnJSON == null) {
									publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned),entityName), null);
									continue;
								} else if (returnJSON.has("errMsg")) {
									String errMsg = returnJSON.getString("errMsg");
									// Caught by the page-level handler below, so a server error is
									// logged and the next page is still requested.
									throw new RuntimeException(
											String.format(
													getString(R.string.runtime_error_from_server),
													errMsg));
								}

								JSONArray jsonEntityRecords = null;

								if (!returnJSON.has(entityName)) {
									publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned),entityName), null);
									continue;
								} else {
									jsonEntityRecords = returnJSON
											.getJSONArray(entityName);
								}

								if (returnJSON.has("PAGINATION")) {
									JSONObject json_page_info = returnJSON
											.getJSONObject("PAGINATION");
									if (json_page_info != null) {
										totalPageNum = json_page_info
												.getInt("totalPageNum");
										totalRows = json_page_info.getInt("total");
									}
								}

								publishProgressAndWriteLog(getString(R.string.offlinesync_entity_table_data_received), null);
								
								if (totalPageNum > 1) {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesync_inserting_rows),
											Integer.toString(jsonEntityRecords.length()),
											Integer.toString((pageCount-1)),
											Integer.toString(totalPageNum)), null);
								} else {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesyc_inserting_row),
											Integer.toString(jsonEntityRecords.length())), null);
								}
								
								// Each page gets its own transaction. If any insert fails,
								// setTransactionSuccessful is skipped and endTransaction rolls
								// back that whole page, while earlier pages stay committed.
								emmSqliteDb.beginTransaction();

								try {
									// loop through all the records and populate it
									for (int k = 0; k < jsonEntityRecords.length(); k++) {
										String col_str = "";
										String value_str = "";
										List<Object> bindArgs = new ArrayList<Object>();

										String sql_cmd = "INSERT INTO " + entityName;
										JSONObject row_data = jsonEntityRecords
												.getJSONObject(k);

										// each node is a column data
										NodeList nlColumnData = entityEl
												.getElementsByTagName("COLUMN");
										
										// loop through the columns
										for (int l = 0; l < nlColumnData.getLength(); l++) {
											Node attrColumnNode = nlColumnData
													.item(l);
											String attrValueDisPlayKey = EZMaxXMLUtil.getAttributeValue(
													attrColumnNode, "displaykey");
											// The column name is the element's text and must match
											// the JSON key exactly.
											String attrValueColumnName = attrColumnNode
													.getFirstChild().getNodeValue();
											
											// only if the node exist in the
											// record
											if (row_data.has(attrValueColumnName)) {
												// The separator is left off only for the last
												// configured column, not for the last column present
												// in the record.
												if (l != (nlColumnData.getLength() - 1)) {
													col_str += attrValueColumnName
															+ ", ";
													value_str += "?, ";
													if (row_data.isNull(attrValueColumnName)) {
														bindArgs.add(null);
													} else {
														bindArgs.add(row_data.getString(
																		attrValueColumnName));
													}
												} else {
													col_str += attrValueColumnName;
													value_str += "?";
													if (row_data.isNull(attrValueColumnName)) {
														bindArgs.add(null);
													} else {
														bindArgs.add(row_data.getString(attrValueColumnName));
													}										
													
												}
												// the display key value is read but not used
												if (attrValueDisPlayKey.equalsIgnoreCase("Y")) {
													row_data.getString(attrValueColumnName);											
												}
											}
										}
										sql_cmd += " (";
										// Trimming is needed only when the last configured column
										// is absent from the record, since every other column adds
										// a separator.
										if (col_str.endsWith(", ")) {
											col_str = col_str.substring(0,
													col_str.length() - 2);
										}
										if (value_str.endsWith(", ")) {
											value_str = value_str.substring(0,
													value_str.length() - 2);
										}
										sql_cmd += col_str + ") VALUES (";
										sql_cmd += value_str + ")";
										
										// populate it only if any column exists in the record
										if (!col_str.equalsIgnoreCase("")) {
											// Values are bound as strings, or as SQL NULL for JSON
											// null, in the same order as col_str.
											emmSqliteDb.execSQL(sql_cmd, bindArgs.toArray());
										}
									}
									emmSqliteDb.setTransactionSuccessful();
								} catch (Exception ex) {
									publishProgressAndWriteLog(getString(R.string.error_title_error)
											+ ": " + ex.getMessage(), null);
								} finally {
									emmSqliteDb.endTransaction();
								}
								
								if (totalPageNum > 1) {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesync_finished_inserting_rows),
											Integer.toString(jsonEntityRecords.length()),
											Integer.toString((pageCount-1)),
											Integer.toString(totalPageNum)), null);
								} else {
									publishProgressAndWriteLog(String.format(
											getString(R.string.offlinesync_finished_inserting_row),
											Integer.toString(jsonEntityRecords.length())), null);
								}
							} catch (Exception e) {
								publishProgressAndWriteLog(String.format(
										getString(R.string.offlinesync_error_inserting_record),
										e.getMessage()), null);
							}
						}
					}
				}

			} catch (Exception ex) {
				// Any failure outside the per-page handler ends the whole population, with its
				// message wrapped.
				throw new RuntimeException(
						String.format(
								getString(R.string.runtime_error_entity_table_populating_exception),
								ex.getMessage()));
			}
		}
	}

}
