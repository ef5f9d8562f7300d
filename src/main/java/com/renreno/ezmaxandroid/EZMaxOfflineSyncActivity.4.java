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
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncActivity  extends Activity implements View.OnClickListener {

    private String mEZMaxMobileSvrURL = "";

    private final Context mApp = this;

    private SQLiteDatabase emmSqliteDb;

    private EZMaxDBHelper emmDBHelper = null;

    private String mLoginUserToken = null;


    /**
     * Async task for synchronizing offline data
     */
    private class ExecuteSyncTask extends AsyncTask<Void, String, Boolean> {

        private boolean isInsideDir(File baseDir, File target) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        }

        //向服务器请求离线资源文件并缓存到本地
        private void cacheOfflineFiles(Document offLineXMLDoc, int trackedVersion) {
            try {
                NodeList fileCacheList = offLineXMLDoc.getElementsByTagName(getString(R.string.offline_config_filecache_tag_name));

                if (fileCacheList.getLength() > 0) {
                    Element fileCacheElem = (Element) fileCacheList.item(0);
                    int fileCacheVersion = -100;
                    if ( (EZMaxXMLUtil.getAttributeValue(fileCacheList.item(0), "version")).equalsIgnoreCase("") == false ) {
                        fileCacheVersion = Integer.parseInt(EZMaxXMLUtil.getAttributeValue(fileCacheList.item(0), "version"));
                    }
                    String debugFlag = EZMaxXMLUtil.getAttributeValue(fileCacheList.item(0), "debug");
                    boolean bDownloadResources = false;
                    if ( debugFlag.equalsIgnoreCase("1") ) {
                        bDownloadResources = true;
                    }
                    else if ( fileCacheVersion == -100 || trackedVersion == -100 || fileCacheVersion > trackedVersion ){
                        bDownloadResources = true;
                    }

                    if ( bDownloadResources == false ) {
                        return;
                    }

                    publishProgressAndWriteLog(getString(R.string.offlinesync_downloading_offline_resources), null);

                    String targetDir = "";
                    String fileDir = "";
                    String fileName = "";
                    String urlPath = "";
                    NodeList fileList= fileCacheElem.getElementsByTagName("FILE");
                    for (int i = 0; i < fileList.getLength(); i++) {
                        Node fileNode = fileList.item(i);

                        fileDir = EZMaxXMLUtil.getAttributeValue(fileNode, "dir");

                        // Read file name in <FILE></FILE> node
                        fileName = fileNode.getFirstChild().getNodeValue();

                        if ( fileName.equalsIgnoreCase("") == false ) {
                            File cacheRoot = mApp.getCacheDir();
                            File targetFile = (fileDir != null && fileDir.length() > 0)
                                    ? new File(new File(cacheRoot, fileDir), fileName)
                                    : new File(cacheRoot, fileName);
                            if (!isInsideDir(cacheRoot, targetFile)) {
                                continue;
                            }

                            urlPath = "/" + fileName;

                            // Construct the url
                            if (fileDir.equalsIgnoreCase("") == false) {
                                urlPath = "/" + fileDir + urlPath;
                            }

                            InputStream fileInputStream =  EZMaxHttpUtil.getHttpResponseStream(mEZMaxMobileSvrURL + urlPath);


                            if (fileInputStream == null){
                                // Clear NeedInstallCert and retry the download once
                                SharedPreferences prefs =
                                        PreferenceManager.getDefaultSharedPreferences(mApp);
                                SharedPreferences.Editor pEditor = prefs.edit();
                                pEditor.putBoolean("NeedInstallCert", false);
                                pEditor.commit();
                                fileInputStream = EZMaxHttpUtil.getHttpResponseStream(mEZMaxMobileSvrURL + urlPath);
                            }

                            if ( fileInputStream != null ) {
                                // Store the file
                                targetDir = mApp.getCacheDir().toString();
                                if (fileDir != null && fileDir.length() > 0) {
                                    targetDir = targetDir + "/" + fileDir;
                                }

                                // write stream file
                                EZMaxMediaUtil.writeInputStreamToStorage(fileInputStream, targetDir, fileName);
                            }
                        }
                    }

                    publishProgressAndWriteLog(getString(R.string.offlinesync_offline_page_caching), null);
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_file_download_exception), e.getMessage()));
            }
        }

        private void cleanEMMUserDocInfoTable(Document offLineXMLDoc){
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_refreshing_attachments), null);

                // Locate the ENTITY node
                NodeList entityList = offLineXMLDoc.getElementsByTagName(getString(R.string.offline_config_entity_tag_name));

                if (entityList.getLength() > 0){

                    String executeSQLStr;
                    String entityName;
                    String entityNameAttribute;

                    // Iterate the EntityDefs
                    for (int i = 0; i < entityList.getLength(); i++) {
                        Node entityNode = entityList.item(i);
                        Element entityElement = (Element) entityNode;
                        entityNameAttribute = "name";

                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, entityNameAttribute);

                        // Check the ENTITY columns to locate the unique key column
                        NodeList colList = entityElement.getElementsByTagName("COLUMN");
                        String ownerColName = null;

                        for (int k = 0; k < colList.getLength() ; k++){
                            Node colNode = colList.item(k);
                            String isUniqueKey = EZMaxXMLUtil.getAttributeValue(colNode, "uniquekey");

                            if ( isUniqueKey.equalsIgnoreCase("Y") ){
                                if ( ownerColName == null || ownerColName.length() == 0 ) {
                                    ownerColName = colNode.getFirstChild().getNodeValue();
                                }

                                if ( ownerColName != null && ownerColName.length() > 0 ) {
                                    break;
                                }

                            }

                        }

                        // Delete the attachment info rows whose owner entity row no longer exists
                        if (entityName != null && entityName.length() > 0 && ownerColName != null && ownerColName.length() > 0) {
                            executeSQLStr = "DELETE FROM EMMDOCINFO WHERE ownerentity = '" + entityName + "'  AND ownerentityid NOT IN ( SELECT DISTINCT " + ownerColName + " FROM " + entityName +" )";
                            emmSqliteDb.execSQL(executeSQLStr);
                        }

                    }
                }
            }catch(Exception e){
                throw new RuntimeException(String.format(getString(R.string.runtime_attachments_refresh_exception), e.getMessage()));
            }

        }

        //创建本地实体表，并且创建索引
        private void createEntityTables(Document offLineXMLDoc) {
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_start_creating_entity), null);

                NodeList entityDefsList = null;

                // Locate the ENTITY nodes
                entityDefsList = offLineXMLDoc.getElementsByTagName(getString(R.string.offline_config_entity_tag_name));


                if (entityDefsList.getLength() > 0) {


                    String entityName = null;
                    String sqlPrefix = null;
                    String colNameList = null;
                    String colName = null;
                    String nodeAttribute;
                    String autoKey;
                    String autoPrefix;
                    String sqlStr = null;
                    String indexNodeName = null;
                    String indexColName = null;
                    String indexSQLStr = null;

                    // Iterate the EntityDefs
                    for (int i = 0; i < entityDefsList.getLength(); i++) {
                        Node entityNode = entityDefsList.item(i);
                        nodeAttribute = "name";
                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, nodeAttribute);

                        //Drop table if exist
                        //example: DROP TABLE IF EXISTS EMMTABLEDOC;
                        sqlPrefix = "DROP TABLE IF EXISTS " + entityName;
                        emmSqliteDb.execSQL(sqlPrefix);

                        //Construct the Create table string
                        //example: "CREATE TABLE IF NOT EXISTS EMMFILEDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, emm01 TEXT, emm02 TEXT, ownerentity TEXT, ISDIRTY INTEGER DEFAULT 0);";
                        sqlPrefix = "CREATE TABLE IF NOT EXISTS " + entityName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                        Element entityDoc = (Element) entityNode;

                        NodeList entityColList = entityDoc.getElementsByTagName("COLUMN");

                        colNameList = "";
                        for (int j = 0; j < entityColList.getLength(); j++) {
                            Node colNode = entityColList.item(j);
                            autoKey = EZMaxXMLUtil.getAttributeValue(colNode, "autokey");
                            autoPrefix = EZMaxXMLUtil.getAttributeValue(colNode, "autokeyprefix");
                            colName = colNode.getFirstChild().getNodeValue();

                            // If autokey, store it in local database
                            if (autoKey.equalsIgnoreCase("Y")){
                                emmDBHelper.storeEMMEntityTableAutokeyRef(entityName, colName, autoPrefix, 0, mLoginUserToken);
                            }

                            if (j != entityColList.getLength() - 1) {
                                colNameList = colNameList + colName + " TEXT, ";
                            } else {
                                colNameList = colNameList + colName + " TEXT";
                            }
                        }

                        colNameList = colNameList + ", ISDIRTY INTEGER DEFAULT 0";


                        if (colNameList.equalsIgnoreCase("") == false) {
                            sqlStr = sqlPrefix + colNameList + ");";
                            emmSqliteDb.execSQL(sqlStr);

                            // Create the indices
                            // Locate the INDEX nodes
                            NodeList indexList = entityDoc.getElementsByTagName("INDEX");

                            for (int k = 0; k < indexList.getLength(); k++){
                                Node indexNode = indexList.item(k);
                                indexNodeName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                                indexColName = indexNode.getFirstChild().getNodeValue();


                                // "CREATE INDEX EMMFILEDOC_INDEX1 ON EMMFILEDOC (emm01, emm02);"
                                if (indexNodeName != null && indexNodeName.length() > 0 && indexColName != null && indexColName.length() > 0) {

                                    indexSQLStr = "CREATE INDEX " + indexNodeName + " ON " + entityName + " (" + indexColName + ");";
                                    emmSqliteDb.execSQL(indexSQLStr);

                                }
                            }

                            // Clean up the autokey mapping table for the entity
                            emmDBHelper.cleanupLocalEntityKeyRefTable(entityName, mLoginUserToken );

                            publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_entity_table_created), entityName), null);


                        }
                    }



                } else {
                    throw new RuntimeException(getString(R.string.runtime_no_entity_table));
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_entity_table_exception), e.getMessage()));
            }



        }

        //根据离线配置XML和本地实体表，创建新的本地实体表或者重新加载本地实体表
        private List<String> createNewOrReloadEntityTables(Document offLineXMLDoc) {
            List<String> newlyLoadedEntityTables = new ArrayList<String>();
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_comparing_entity_table), null);

                NodeList entityDefsList = null;

                // Locate the ENTITY nodes
                String entityDefsNodeName = getString(R.string.offline_config_entity_defs_tag_name);
                String entityNodeName = getString(R.string.offline_config_entity_tag_name);
                entityDefsList = offLineXMLDoc.getElementsByTagName(entityNodeName);


                if (entityDefsList.getLength() > 0) {


                    String entityName = null;
                    String sqlPrefix = null;
                    String colNameList = null;
                    String colName = null;
                    String nodeAttribute;
                    String uniqueKeyCol = null;
                    String sqlStr = null;

                    String autoKey;
                    String autoPrefix;


                    Node deltaActionXmlNode;

                    String actionValue;



                    int bEntityWithDelta = 0;

                    // Iterate the EntityDefs
                    for (int i = 0; i < entityDefsList.getLength(); i++) {
                        Node entityNode = entityDefsList.item(i);
                        Element entityDoc = (Element) entityNode;
                        nodeAttribute = "name";
                        actionValue = null;


                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, nodeAttribute);


                        NodeList deltaActionList = entityDoc.getElementsByTagName("DELTA_ACTION");

                        if ( deltaActionList.getLength() > 0 ){
                            bEntityWithDelta += 1;
                        }


                        // check for init action
                        NodeList initActionNodeList = entityDoc.getElementsByTagName("INIT_ACTION");
                        if (initActionNodeList != null && initActionNodeList.getLength() > 0) {
                            Element initActionElement = (Element) initActionNodeList.item(0);
                            NodeList initActionListList = initActionElement.getElementsByTagName("ACTION");
                            if (initActionListList != null && initActionListList.getLength() > 0) {
                                // check for delta action
                                NodeList deltaActionNodeList = entityDoc.getElementsByTagName("DELTA_ACTION");
                                if (deltaActionNodeList != null && deltaActionNodeList.getLength() > 0) {
                                    Element deltaActionElement = (Element) deltaActionNodeList.item(0);
                                    NodeList deltaActionListList = deltaActionElement.getElementsByTagName("ACTION");
                                    for (int j = 0 ; j < deltaActionListList.getLength() ; j++){
                                        deltaActionXmlNode = deltaActionListList.item(j);

                                        if (deltaActionXmlNode != null){
                                            actionValue = deltaActionXmlNode.getFirstChild().getNodeValue();
                                            if(actionValue != null && actionValue.length() > 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No ACTION under INIT_ACTION, check for delta action in the global definition
                                String entityXPath = "//" + entityDefsNodeName + "/" + entityNodeName + "[@name='" + entityName + "']" + "/DELTA_ACTION";
                                deltaActionXmlNode = EZMaxXMLUtil.getXmlNodeFromDocbyXPath(offLineXMLDoc, entityXPath);
                                if (deltaActionXmlNode != null && deltaActionXmlNode.getFirstChild() != null) {
                                    actionValue = deltaActionXmlNode.getFirstChild().getNodeValue();
                                }
                            }
                        }


                        publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_checking_entity_table), entityName), null);

                        // Without an action the entity table is dropped and recreated
                        if (EZMaxDBHelper.checkTableExist(emmSqliteDb, entityName) && (actionValue != null && actionValue.length() > 0)) {

                            // Check the column and see which column is the unique key column
                            // Construct sql to clean up the rows with null/invalid key value
                            // such as: DELETE FROM EMMTABLEDOC WHERE emm02 IS NULL OR emm02 = ''

                            NodeList colNodeList = entityDoc.getElementsByTagName("COLUMN");
                            uniqueKeyCol = null;
                            String autokeyFlag = null;


                            // Iterate through columns to query the unique key column
                            for (int k = 0; k < colNodeList.getLength(); k++) {
                                Node colXmlNode = colNodeList.item(k);
                                // see if the column is the unique key column for current entity
                                String uniqueKeyFlag = EZMaxXMLUtil.getAttributeValue(colXmlNode, "uniquekey");

                                // check the autokey flag
                                autokeyFlag = EZMaxXMLUtil.getAttributeValue(colXmlNode, "autokey");

                                // Keep the first unique key column only
                                if (uniqueKeyFlag.equalsIgnoreCase("Y")) {
                                    if (uniqueKeyCol == null || uniqueKeyCol.length() == 0) {
                                        uniqueKeyCol = colXmlNode.getFirstChild().getNodeValue();
                                    }

                                }

                                // Handle autokey
                                if (autokeyFlag.equalsIgnoreCase("Y")) {
                                    colName = colXmlNode.getFirstChild().getNodeValue();

                                    emmDBHelper.deleteUserEntityTableAutokeyRows(entityName, colName, mLoginUserToken, null);    // null emmSqliteDb was passed
                                }

                            }


                            if (uniqueKeyCol != null && uniqueKeyCol.length() > 0){

                                sqlStr = uniqueKeyCol + " IS NULL OR " + uniqueKeyCol + " = ''";

                                emmSqliteDb.delete(entityName, sqlStr, null);


                                // try to clean up the autokey rows with staged autokey value
                                sqlStr = uniqueKeyCol + " IN (SELECT emm01 FROM TBL_LOCAL WHERE entityname='" + entityName + "' AND usertoken='" + mLoginUserToken + "')";

                                emmSqliteDb.delete(entityName, sqlStr, null);

                                // Clean up the autokey mapping table for the entity
                                emmDBHelper.cleanupLocalEntityKeyRefTable(entityName, mLoginUserToken );
                            }


                            // Update the dirty flag of the entity rows
                            emmDBHelper.markUserEntityTableRowsDirty(entityName, false, null);

                        } else {
                            //Drop table if exist
                            //example: DROP TABLE IF EXISTS EMMTABLEDOC;
                            sqlPrefix = "DROP TABLE IF EXISTS " + entityName;
                            emmSqliteDb.execSQL(sqlPrefix);

                            //Construct the Create table string
                            //example: "CREATE TABLE IF NOT EXISTS EMMFILEDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, emm01 TEXT, emm02 TEXT, ownerentity TEXT, ISDIRTY INTEGER DEFAULT 0);";
                            sqlPrefix = "CREATE TABLE IF NOT EXISTS " + entityName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                            Element entityDoc2 = (Element) entityNode;

                            NodeList entityColList = entityDoc2.getElementsByTagName("COLUMN");

                            colNameList = "";
                            for (int j = 0; j < entityColList.getLength(); j++) {
                                Node colNode = entityColList.item(j);

                                autoKey = EZMaxXMLUtil.getAttributeValue(colNode, "autokey");
                                autoPrefix = EZMaxXMLUtil.getAttributeValue(colNode, "autokeyprefix");

                                colName = colNode.getFirstChild().getNodeValue();

                                // If autokey, store it in local database
                                if (autoKey.equalsIgnoreCase("Y")){
                                    emmDBHelper.storeEMMEntityTableAutokeyRef(entityName, colName, autoPrefix, 0, mLoginUserToken);
                                }

                                if (j != entityColList.getLength() - 1) {
                                    colNameList = colNameList + colName + " TEXT, ";
                                } else {
                                    colNameList = colNameList + colName + " TEXT";
                                }
                            }

                            colNameList = colNameList + ", ISDIRTY INTEGER DEFAULT 0";


                            if (colNameList.equalsIgnoreCase("") == false) {
                                sqlStr = sqlPrefix + colNameList + ");";
                                emmSqliteDb.execSQL(sqlStr);

                                // Create the indices
                                // Locate the INDEX nodes
                                NodeList indexList = entityDoc2.getElementsByTagName("INDEX");

                                for (int k = 0; k < indexList.getLength(); k++){
                                    Node indexNode = indexList.item(k);
                                    String indexNodeName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                                    String indexColName = indexNode.getFirstChild().getNodeValue();


                                    // "CREATE INDEX EMMFILEDOC_INDEX1 ON EMMFILEDOC (emm01, emm02);"
                                    if (indexNodeName != null && indexNodeName.length() > 0 &&
                                            indexColName != null && indexColName.length() > 0) {
                                        String indexSQLStr = "CREATE INDEX " + indexNodeName + " ON " + entityName + " (" + indexColName + ");";
                                        emmSqliteDb.execSQL(indexSQLStr);

                                    }

                                }

                                // keep track of this newly loaded table
                                newlyLoadedEntityTables.add(entityName);

                                // Clean up the autokey mapping table for the entity
                                emmDBHelper.cleanupLocalEntityKeyRefTable(entityName, mLoginUserToken );

                                publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_entity_table_created), entityName), null);
                            }
                        }
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
                    SharedPreferences.Editor pEditor = prefs.edit();
                    if (bEntityWithDelta > 0)
                        pEditor.putBoolean("HasEntityDelta", true );
                    else
                        pEditor.putBoolean("HasEntityDelta", false );

                    pEditor.commit();

                } else {
                    throw new RuntimeException(getString(R.string.runtime_no_entity_table));
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_entity_table_exception), e.getMessage()));
            }

            return newlyLoadedEntityTables;

        }

        //创建本地选择表，并添加索引
        private void createSelectionTables(Document offLineXMLDoc) {
            try {
                publishProgressAndWriteLog(getString(R.string.offlinesync_start_creating_selection_table), null);

                NodeList entityDefsList = null;

                // Locate the selection nodes
                String entityDefsNodeName = getString(R.string.offline_config_selection_tag_name);
                entityDefsList = offLineXMLDoc.getElementsByTagName(entityDefsNodeName);


                if (entityDefsList.getLength() > 0) {


                    String entityName = null;
                    String sqlPrefix = null;
                    String colNameList = null;
                    String colName = null;
                    String nodeAttribute;
                    String sqlStr = null;


                    // Iterate the EntityDefs
                    for (int i = 0; i < entityDefsList.getLength(); i++) {
                        Node entityNode = entityDefsList.item(i);
                        nodeAttribute = "name";
                        entityName = EZMaxXMLUtil.getAttributeValue(entityNode, nodeAttribute);

                        //Drop table if exist
                        //example: DROP TABLE IF EXISTS EMMTABLEDOC;
                        sqlPrefix = "DROP TABLE IF EXISTS " + entityName;
                        emmSqliteDb.execSQL(sqlPrefix);

                        //Construct the Create table string
                        //example: "CREATE TABLE IF NOT EXISTS EMMFILEDOC (_id INTEGER PRIMARY KEY AUTOINCREMENT, emm01 TEXT, emm02 TEXT, ownerentity TEXT);";
                        sqlPrefix = "CREATE TABLE IF NOT EXISTS " + entityName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
                        Element entityDoc = (Element) entityNode;

                        NodeList entityColList = entityDoc.getElementsByTagName("COLUMN");

                        colNameList = "";
                        for (int j = 0; j < entityColList.getLength(); j++) {
                            Node colNode = entityColList.item(j);
                            colName = colNode.getFirstChild().getNodeValue();
                            if (j != entityColList.getLength() - 1) {
                                colNameList = colNameList + colName + " TEXT, ";
                            } else {
                                colNameList = colNameList + colName + " TEXT";
                            }
                        }


                        if (colNameList.equalsIgnoreCase("") == false) {
                            sqlStr = sqlPrefix + colNameList + ");";
                            emmSqliteDb.execSQL(sqlStr);

                            // Create the indices
                            // Locate the INDEX nodes
                            NodeList indexList = entityDoc.getElementsByTagName("INDEX");

                            for (int k = 0; k < indexList.getLength(); k++){
                                Node indexNode = indexList.item(k);
                                String indexNodeName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                                String indexColName = indexNode.getFirstChild().getNodeValue();


                                // "CREATE INDEX EMMFILEDOC_INDEX1 ON EMMFILEDOC (emm01, emm02);"
                                if (indexNodeName != null && indexNodeName.length() > 0 &&
                                        indexColName != null && indexColName.length() > 0) {
                                    String indexSQLStr = "CREATE INDEX " + indexNodeName + " ON " + entityName + " (" + indexColName + ");";
                                    emmSqliteDb.execSQL(indexSQLStr);

                                }

                            }

                            publishProgressAndWriteLog(String.format(getString(R.string.offlinesync_selection_table_created), entityName), null);

                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(String.format(getString(R.string.runtime_selection_table_exception), e.getMessage()));
            }




        }

    }

}
