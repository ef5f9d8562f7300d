package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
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

   private SQLiteDatabase emmSqliteDb;
   private String mEZMaxMobileSvrURL = "";
   private final Context mApp = this;
   private String mLoginUserToken = null;

      private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {



      /**
       * Wraps a name in double quotes and doubles any embedded quote, so a"b becomes "a""b" and a
       * config-supplied name stays a single SQL identifier.
       */
      private String quoteIdentifier(String name) {
         return "\"" + name.replace("\"", "\"\"") + "\"";
      }

      /**
       * Returns the names of the selection tables built in this run. Tables that already exist
       * with a matching version are left alone and are not listed.
       */
      private List<String> createNewOrReloadSelectionTables(Document argOfflineConfigXmlDoc) {
         List<String> newSelectionTableList = new ArrayList<String>();
         try {
            publishProgressAndWriteLog(getString(R.string.offlinesync_comparing_selection_table), null);
            int deltaSelectionCount = 0;
            String sSelectionTagName = getString(R.string.offline_config_selection_tag_name);
            NodeList nlSections = argOfflineConfigXmlDoc.getElementsByTagName(sSelectionTagName);
            if (nlSections.getLength() > 0) {
               for (int i = 0; i < nlSections.getLength(); i++) {
                  String sTableName = "";
                  Node nSection = nlSections.item(i);
                  sTableName = EZMaxXMLUtil.getAttributeValue(nSection, "name");
                  if (sTableName != null && sTableName.length() != 0) {
                     if (((Element) nSection).getElementsByTagName("DELTA_ACTION").getLength() > 0) {
                        deltaSelectionCount++;
                     }
                     File f = mApp.getCacheDir();
                     String selPath = "//" + getString(R.string.offline_config_selection_defs_tag_name) +  "/" + sSelectionTagName + "[@name='" + sTableName + "']";
                     Node localVersionNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(f.toString(), "offlineconfig.xml", selPath);
                     // The two defaults differ (-100 local, -99 remote), so a missing local
                     // version never equals a missing remote version, and the table is rebuilt.
                     int iLocalVersion = -100;
                     if (localVersionNode != null && !EZMaxXMLUtil.getAttributeValue(localVersionNode, "version").equalsIgnoreCase("")) {
                        // Integer.parseInt throws on a non-numeric version, and that error
                        // surfaces through the wrapper in the catch below.
                        iLocalVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(localVersionNode, "version"));
                     }
                     int iRemoteVersion = -99;
                     if (!EZMaxXMLUtil.getAttributeValue(nSection, "version").equalsIgnoreCase("")) {
                        iRemoteVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(nSection, "version"));
                     } else {
                        NodeList nlAction = ((Element) nSection).getElementsByTagName("DELTA_ACTION");
                        String sDelta = "";
                        if (nlAction != null && nlAction.getLength() > 0) {
                           sDelta = nlAction.item(0).getFirstChild().getNodeValue();
                        }
                        // an unversioned selection with a delta action counts as unchanged
                        if (!sDelta.equalsIgnoreCase("")) {
                           iLocalVersion = -99;
                        }
                     }

                     // Rebuild when the table is absent or the versions differ, e.g. local 3
                     // against remote 4.
                     if (!EZMaxDBHelper.checkTableExist(emmSqliteDb, sTableName) || iRemoteVersion != iLocalVersion) {
                        publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_changes_found_for_selection), sTableName), null);
                        // Dropping first means CREATE IF NOT EXISTS always builds the table fresh
                        // with the current column list, instead of keeping an older layout.
                        emmSqliteDb.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(sTableName));

                        String sql = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(sTableName) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                        Element lstable = (Element) nSection;
                        NodeList nlColList = lstable.getElementsByTagName("COLUMN");
                        String colList = "";
                        for (int j = 0; j < nlColList.getLength(); j++) {
                           Node colNode = nlColList.item(j);
                           String colName = colNode.getFirstChild().getNodeValue();
                           if (j != nlColList.getLength() - 1) {
                              colList += quoteIdentifier(colName) + " TEXT, ";
                           }
                           else {
                              colList += quoteIdentifier(colName) + " TEXT";
                           }
                        }

                        // With no COLUMN elements the table has already been dropped but is not
                        // recreated, and it is not added to the returned list.
                        if (!colList.equalsIgnoreCase("")) {
                           sql += colList + ");";
                           emmSqliteDb.execSQL(sql);

                           NodeList nlIndexList = lstable.getElementsByTagName("INDEX");
                           for (int k = 0; k < nlIndexList.getLength(); k++) {
                              Node indexNode = nlIndexList.item(k);
                              String indexName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                              String indexColumn = indexNode.getFirstChild().getNodeValue();
                              if (indexName != null && indexName.length() > 0 && indexColumn != null && indexColumn.length() > 0) {
                                 String sIndexSql = "CREATE INDEX " + quoteIdentifier(indexName) + " ON " + quoteIdentifier(sTableName) + " (" + quoteIdentifier(indexColumn) + ");";
                                 emmSqliteDb.execSQL(sIndexSql);
                              }
                           }

                           newSelectionTableList.add(sTableName);
                           publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_selection_table_created), sTableName), null);
                        }
                     }
                  }
               }
            }

            // check if we have delta xml or not
            SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor settingEditor = currentSetting.edit();
            if (deltaSelectionCount > 0) settingEditor.putBoolean("HasSelectionDelta", true);
            else settingEditor.putBoolean("HasSelectionDelta", false);
            // commit() writes synchronously, so the flag is stored before the method returns.
            settingEditor.commit();
         }
         catch (Exception ex) {
            // Any failure aborts the remaining selections. Tables already dropped or created
            // before the failure stay as they are.
            throw new RuntimeException(String.format(getString(R.string.runtime_selection_table_exception), ex.getMessage()));
         }

         return newSelectionTableList;
      }

      /**
       * download the entity table data from server and populate it to database
       *
       * @param argOfflineConfigXmlDoc the offline config document
       */
      private void populateEntityTables(Document argOfflineConfigXmlDoc) {
         try {
            publishProgressAndWriteLog(getString(R.string.offlinesync_populating_entity_table), null);
            String sEntityTagName = getString(R.string.offline_config_entity_tag_name);
            NodeList nlSections = argOfflineConfigXmlDoc.getElementsByTagName(sEntityTagName);
            int deltaEntityCount = 0;
            if (nlSections.getLength() > 0) {
               for (int i = 0; i < nlSections.getLength(); i++) {
                  Node nSection = nlSections.item(i);
                  String entityTableName = EZMaxXMLUtil.getAttributeValue(nSection, "name");
                  Element lstable = (Element) nSection;
                  List<String> actionUrlList = new ArrayList<String>();
                  if (lstable.getElementsByTagName("DELTA_ACTION").getLength() > 0) {
                     deltaEntityCount++;
                  }
                  // Only the first INIT_ACTION is read. Its ACTION children supply the URLs; if it
                  // has none, the text of INIT_ACTION itself is used as a single URL.
                  NodeList nlActionList = lstable.getElementsByTagName("INIT_ACTION");
                  if (nlActionList.getLength() > 0) {
                     NodeList actionEleList = ((Element) nlActionList.item(0)).getElementsByTagName("ACTION");
                     if (actionEleList.getLength() > 0) {
                        for (int a = 0; a < actionEleList.getLength(); a++) {
                           if (actionEleList.item(a) != null && actionEleList.item(a).getFirstChild() != null) {
                              String actionStr = actionEleList.item(a).getFirstChild().getNodeValue();
                              if (!actionStr.equals(null) && !actionStr.equalsIgnoreCase("")) {
                                 actionUrlList.add(actionStr);
                              }
                           }
                        }
                     }
                     else {
                        if (nlActionList.item(0).getFirstChild() != null) {
                           String actionStr = nlActionList.item(0).getFirstChild().getNodeValue();
                           if (!actionStr.equals(null) && !actionStr.equalsIgnoreCase("")) {
                              actionUrlList.add(actionStr);
                           }
                        }
                     }
                  }

                  for (int b = 0; b < actionUrlList.size(); b++) {
                     String url = actionUrlList.get(b);
                     publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_populating_table_step_of), entityTableName, String.valueOf(b + 1), String.valueOf(actionUrlList.size())), null);
                     JSONObject jsonObj = null;
                     // total_page starts at 1, so exactly one request is made when the response
                     // has no PAGINATION object.
                     int current_page = 1;
                     int total_page = 1;
                     int total_results = 0;
                     do {
                        String requestUrl = mEZMaxMobileSvrURL + "/" + url + "?";
                        requestUrl += "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
                        requestUrl += "&pagination.currentPageNum=" + URLEncoder.encode(String.valueOf(current_page), "UTF-8");
                        // The total is sent only from the second request on, once the first page
                        // has reported it.
                        if (total_results != 0) {
                           requestUrl += "&pagination.total=" + URLEncoder.encode(String.valueOf(total_results), "UTF-8");
                        }
                        publishProgressAndWriteLog(getString(R.string.offlinesync_downloading_entity_table_data), null);
                        // Incremented before the request, so after page 1 is fetched current_page
                        // is 2. The progress messages therefore show current_page - 1 as the page
                        // just received.
                        current_page++;
                        try {
                           jsonObj = EZMaxHttpUtil.getJSONService(requestUrl);
                           // This exception is caught by the per-page handler below, so a server
                           // error is logged and the loop moves on instead of aborting the sync.
                           if (jsonObj != null && jsonObj.has("errMsg")) {
                              String errMsg = jsonObj.getString("errMsg");
                              throw new RuntimeException(String.format(getString(R.string.runtime_error_from_server), errMsg));
                           }
                           else if (jsonObj != null && jsonObj.has(entityTableName)) {
                              JSONArray jArray = jsonObj.getJSONArray(entityTableName);
                              if (jsonObj.has("PAGINATION")) {
                                 JSONObject pagination = jsonObj.getJSONObject("PAGINATION");
                                 total_page = pagination.getInt("totalPageNum");
                                 total_results = pagination.getInt("total");
                              }
                              publishProgressAndWriteLog(getString(R.string.offlinesync_entity_table_data_received), null);
                              if (total_page > 1) publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_inserting_rows), Integer.toString(jArray.length()), Integer.toString(current_page - 1), Integer.toString(total_page)), null);
                              else publishProgressAndWriteLog(String.format(getString(R.string.offlinesyc_inserting_row), Integer.toString(jArray.length())), null);
                              // Each page is inserted in its own transaction. If any row fails,
                              // setTransactionSuccessful is skipped and endTransaction rolls back
                              // that page only, while earlier pages stay committed.
                              emmSqliteDb.beginTransaction();
                              try {
                                 for (int j = 0; j < jArray.length(); j++) {
                                    String sql = "INSERT INTO " + quoteIdentifier(entityTableName);
                                    JSONObject jObject = jArray.getJSONObject(j);
                                    // Columns come from the entity definition, not the JSON. Keys
                                    // in the response that are not defined as columns are ignored.
                                    NodeList nlColList = lstable.getElementsByTagName("COLUMN");
                                    String colList = "";
                                    String colValue = "";
                                    List<Object> colArgs = new ArrayList<Object>();
                                    for (int k = 0; k < nlColList.getLength(); k++) {
                                       Node colNode = nlColList.item(k);
                                       String sDisplayKey = EZMaxXMLUtil.getAttributeValue(colNode, "displaykey");
                                       String colName = colNode.getFirstChild().getNodeValue();
                                       if (jObject.has(colName)) {
                                          // The separator depends on the config position, not on
                                          // which columns are present. When the last configured
                                          // column is absent from the row, a trailing ", " is
                                          // left, and it is trimmed below.
                                          if (k != nlColList.getLength() - 1) {
                                             colList += quoteIdentifier(colName) + ", ";
                                             colValue += "?, ";
                                          }
                                          else {
                                             colList += quoteIdentifier(colName);
                                             colValue += "?";
                                          }
                                          // JSON null is bound as SQL NULL. Every other value is
                                          // bound as its string form through getString.
                                          if (jObject.isNull(colName)) {
                                             colArgs.add(null);
                                          }
                                          else {
                                             colArgs.add(jObject.getString(colName));
                                          }
                                          if (sDisplayKey.equalsIgnoreCase("Y")) {
                                             jObject.getString(colName);
                                          }
                                       }
                                    }

                                    if (colList.endsWith(", ")) {
                                       colList = colList.substring(0, colList.length() - 2);
                                    }
                                    if (colValue.endsWith(", ")) {
                                       colValue = colValue.substring(0, colValue.length() - 2);
                                    }
                                    // A row that has none of the configured columns is skipped
                                    // instead of producing an empty INSERT.
                                    if (!colList.equalsIgnoreCase("")) {
                                       sql = sql + " (" + colList + ") VALUES (" + colValue + ")";
                                       // Values go in as bind arguments, so only the quoted
                                       // identifiers are concatenated into the SQL text.
                                       emmSqliteDb.execSQL(sql, colArgs.toArray());
                                    }
                                 }
                                 emmSqliteDb.setTransactionSuccessful();
                              }
                              catch (Exception ex) {
                                 publishProgressAndWriteLog(getString(R.string.error_title_error) + ": " + ex.getMessage(), null);
                              }
                              finally {
                                 emmSqliteDb.endTransaction();
                              }
                              if (total_page > 1) publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_rows), Integer.toString(jArray.length()), Integer.toString(current_page - 1), Integer.toString(total_page)), null);
                              else publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_row), Integer.toString(jArray.length())), null);
                           }
                           else {
                              publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_warning_no_record_returned), entityTableName), null);
                           }
                        }
                        catch (Exception ex) {
                           publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_finished_inserting_row), ex.getMessage()), null);
                        }
                     } while (current_page <= total_page);
                  }
               }
            }

            // check if we have delta xml or not
            SharedPreferences currentSetting = PreferenceManager.getDefaultSharedPreferences(mApp);
            SharedPreferences.Editor settingEditor = currentSetting.edit();

            if (deltaEntityCount > 0) settingEditor.putBoolean("HasEntityDelta", true);
            else settingEditor.putBoolean("HasEntityDelta", false);
            settingEditor.commit();
         }
         catch (Exception ex) {
            // Only failures outside the per-page handler reach here, such as a malformed config.
            // They abort the remaining entities.
            throw new RuntimeException(String.format(getString(R.string.runtime_error_entity_table_populating_exception), ex.getMessage()));
         }
         catch (Throwable undeclared) {
            throw rethrow$(undeclared);
         }
      }

   }


}
