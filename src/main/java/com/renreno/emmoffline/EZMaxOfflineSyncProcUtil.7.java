package com.renreno.emmoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class EZMaxOfflineSyncProcUtil {

    /**
     * Each element holds "entityname" and a "columns" array of objects with "column", "old" and
     * "new". A null value skips the record remapping, but the transaction table copy and the
     * replay still run.
     */
    public static JSONArray jsonMapResultArr;

    private Context mAppContext = null;
    private String DB_PATH_BAK = null;
    private Document mXmlOfflineConfig = null;
    private String mLoginUserToken = null;

    /**
     * Maps an entity name to the column names that are compared against the mapping.
     */
    private Hashtable<String,ArrayList<String>> mProcessedTxMap = null;

    /**
     * Applies the mapped old/new values to the records of the backup database and then
     * replays the pending transactions of the backup database with those values.
     */
    public boolean executeModification() {
        try {

            // The kill request is checked before any database is opened, so nothing is attached or
            // changed.
            if(getNeedKilled()) {
                Log.d("Sqlite Sync isKilled" , "Killed");
                return false;
            }

            ContentValues cv = null;
            Log.d("Sqlite Sync Execute", "Start ExecuteModification, FREEZE UI");
            // Both databases are used on this one connection. Main is the current database and the
            // backup is attached as OrigDB.
            SQLiteDatabase newDB = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

            // prepare
            newDB.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");

            if(jsonMapResultArr!=null) {

                // This fills mProcessedTxMap, which the loop below reads. It must run before the
                // loop starts.
                processTxMap();
                updateEMMDocInfo(newDB, false);

                // Only the transactions of the logged-in user are read from the backup.
                String TxSqlQueryLocal = "SELECT * FROM OrigDB.TBL_TRANS WHERE usertoken = ?";
                Cursor curLocal = newDB.rawQuery(TxSqlQueryLocal, new String[]{mLoginUserToken});

                while (curLocal.moveToNext()) {
                    // Get value from the transactions of the backup database
                    String entityName = curLocal.getString(curLocal.getColumnIndex("entityname"));
                    String entityId = curLocal.getString(curLocal.getColumnIndex("entityid"));
                    String TxEntityName = curLocal.getString(curLocal.getColumnIndex("transentityname"));
                    String UniqueIDColName = getUniqueKeyColumn(entityName);
                    Hashtable<String, String> parentColumnHash = getParentKeyColPair(entityName);
                    ArrayList<String> relationshipArr = getRelationshipArray(entityName);

                    ArrayList<String> colNameArr = mProcessedTxMap.get(entityName);
                    // When the transaction entity differs from the record entity, the columns of
                    // both entities are compared.
                    if(!entityName.equalsIgnoreCase(TxEntityName)) {
                        if (colNameArr != null) {
                            if (mProcessedTxMap.get(TxEntityName) != null)
                                colNameArr.addAll(mProcessedTxMap.get(TxEntityName));
                            else
                                Log.d("Sqlite Sync Cols", "There is no columns for TxEntityName");
                        } else {
                            colNameArr = mProcessedTxMap.get(TxEntityName);
                        }
                    }

                    Hashtable<String, String> currentValueHash = new Hashtable<String, String>();

                    try {
                        String entityNameOfJson = null;
                        String oldValue = null;
                        String newValue = null;
                        String UniqueIDValue = null;
                        String oldUniqueIDValue = null;
                        String sqlStatement = null;
                        String reInsertSqlStatement = null;
                        String sqlKeepRecord = null;
                        String whereClause = null;

                        // Read the current column values of the record from the main database
                        if (colNameArr != null) {
                            for (int i = 0; i < colNameArr.size(); i++) {
                                // Table and column names are concatenated into the SQL and only
                                // the id value is bound, so they must be plain identifiers.
                                String TxSqlQueryNow = "SELECT " + colNameArr.get(i) + " FROM main." + entityName + " WHERE " + UniqueIDColName + "=?";
                                Cursor curNow = newDB.rawQuery(TxSqlQueryNow, new String[]{entityId});

                                // If main has no row with entityId, currentValueHash stays empty,
                                // no mapping matches and the transaction is skipped at the null
                                // statement check.
                                while (curNow.moveToNext()) {
                                    String TxColValueNow = null;
                                    // A database NULL is stored as the text "null" so it can still
                                    // be compared with the "old" strings of the map.
                                    if (curNow.getString(curNow.getColumnIndex(colNameArr.get(i))) == null)
                                        TxColValueNow = "null";
                                    else
                                        TxColValueNow = curNow.getString(curNow.getColumnIndex(colNameArr.get(i)));

                                    currentValueHash.put(colNameArr.get(i), TxColValueNow);
                                }
                            }
                        }

                        Hashtable<String, String> parentKeyCurrentHash = new Hashtable<String, String>();

                        for (Enumeration<String> parentKeyProcess = parentColumnHash.keys(); parentKeyProcess.hasMoreElements(); ) {
                            String parentEntityName = parentKeyProcess.nextElement();
                            String parentColName = parentColumnHash.get(parentEntityName);

                            String TxSqlQueryNow = "SELECT " + parentColName + " FROM main." + entityName + " WHERE " + UniqueIDColName +" =?";
                            Cursor curNow = newDB.rawQuery(TxSqlQueryNow, new String[]{entityId});

                            while (curNow.moveToNext()) {
                                String TxColValueNow = null;
                                if (curNow.getString(curNow.getColumnIndex(parentColName)) == null)
                                    TxColValueNow = "null";
                                else
                                    TxColValueNow = curNow.getString(curNow.getColumnIndex(parentColName));

                                // Put parent column and the current parent value
                                parentKeyCurrentHash.put(parentColName, TxColValueNow);
                            }
                        }

                        Hashtable<String, String> relationshipHash = new Hashtable<String, String>();

                        for(int i=0; i < relationshipArr.size();i++) {
                            String relationshipValue = relationshipArr.get(i);
                            // Relationship entries have the form column_targetEntity_targetColumn,
                            // split on "_": "a_B_c" gives column a, target entity B, target column
                            // c. A name that contains "_" shifts these parts.
                            String[] relationshipArray = relationshipValue.split("_");
                            String thisColName = relationshipArray[0];

                            String TxSqlQueryNow = "SELECT " + thisColName + " FROM main." + entityName + " WHERE " + UniqueIDColName +" =?";
                            Cursor curNow = newDB.rawQuery(TxSqlQueryNow, new String[]{entityId});

                            while (curNow.moveToNext()) {
                                String TxColValueNow = null;
                                if (curNow.getString(curNow.getColumnIndex(thisColName)) == null)
                                    TxColValueNow = "null";
                                else
                                    TxColValueNow = curNow.getString(curNow.getColumnIndex(thisColName));

                                // Put the relationship and its current value
                                relationshipHash.put(relationshipArr.get(i), TxColValueNow);
                            }
                        }


                        cv = new ContentValues();
                        Hashtable<String, String> relationshipMapUpdateHash = new Hashtable<String, String>();

                        // All mapped values for this record are collected in cv and then written
                        // with a single update.
                        if (colNameArr != null) {
                            for (int i = 0; i < colNameArr.size(); i++) {
                                for (int a = 0; a < jsonMapResultArr.length(); a++) {
                                    JSONObject addMapObj = jsonMapResultArr.getJSONObject(a);
                                    entityNameOfJson = addMapObj.getString("entityname");
                                    if (entityNameOfJson.equalsIgnoreCase(entityName) || entityNameOfJson.equalsIgnoreCase(TxEntityName)) {
                                        JSONArray addMapColArr = addMapObj.getJSONArray("columns");
                                        for (int x = 0; x < addMapColArr.length(); x++) {
                                            JSONObject colObj = addMapColArr.getJSONObject(x);
                                            String colName = colObj.getString("column");
                                            newValue = colObj.getString("new");
                                            oldValue = colObj.getString("old");

                                            // Mapping with the apparent Col Name and Old Values
                                            if (colNameArr.get(i).equalsIgnoreCase(colName) &&
                                                    currentValueHash.size() > 0 &&
                                                    currentValueHash.containsKey(colNameArr.get(i)) &&
                                                    oldValue.equalsIgnoreCase(currentValueHash.get(colNameArr.get(i)))) {
                                                // Setting for rename entityid
                                                if(colName.equalsIgnoreCase(UniqueIDColName)) {
                                                        sqlStatement = "DELETE FROM OrigDB." + entityName + " WHERE " + colName + "=?";
                                                        sqlKeepRecord = "SELECT * FROM OrigDB." + entityName + " WHERE " + colName + " = ?";
                                                        reInsertSqlStatement = "INSERT INTO OrigDB." + entityName + " SELECT * FROM main." + entityName + " WHERE " + colName + " =?";
                                                        cv.put(colName, newValue);

                                                        whereClause = colName+"=?";

                                                        UniqueIDValue = newValue;
                                                        oldUniqueIDValue = oldValue;
                                                }
                                                else {
                                                    cv.put(colName, newValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        for (Enumeration<String> parentKeyProcess = parentColumnHash.keys(); parentKeyProcess.hasMoreElements(); ) {
                            String parentColName = parentKeyProcess.nextElement();
                            for (int a = 0; a < jsonMapResultArr.length(); a++) {
                                JSONObject addMapObj = jsonMapResultArr.getJSONObject(a);
                                entityNameOfJson = addMapObj.getString("entityname");
                                if (entityNameOfJson.equalsIgnoreCase(entityName) || entityNameOfJson.equalsIgnoreCase(TxEntityName)) {
                                    JSONArray addMapColArr = addMapObj.getJSONArray("columns");
                                    for (int x = 0; x < addMapColArr.length(); x++) {
                                        JSONObject colObj = addMapColArr.getJSONObject(x);
                                        String colName = colObj.getString("column");
                                        newValue = colObj.getString("new");
                                        oldValue = colObj.getString("old");

                                        // Mapping with the apparent Col Name and Old Values
                                        if (parentColName.equalsIgnoreCase(colName) &&
                                                oldValue.equalsIgnoreCase(parentKeyCurrentHash.get(parentColumnHash.get(parentColName)))) {
                                             cv.put(parentColumnHash.get(parentColName), newValue);
                                        }
                                    }
                                }
                                else {
                                    // Scanning stops at the first map entry whose entity matches
                                    // neither entityName nor TxEntityName, so later entries are
                                    // not checked.
                                    break;
                                }
                            }
                        }

                        for (int n = 0; n < relationshipArr.size(); n++) {
                            String tableValue = relationshipArr.get(n);
                            String[] relationshipValue = tableValue.split("_");
                            String targetEntity = relationshipValue[1];
                            String targetColName = relationshipValue[2];

                            for (int a = 0; a < jsonMapResultArr.length(); a++) {
                                JSONObject addMapObj = jsonMapResultArr.getJSONObject(a);
                                entityNameOfJson = addMapObj.getString("entityname");
                                if (entityNameOfJson.equalsIgnoreCase(targetEntity)) {
                                    JSONArray addMapColArr = addMapObj.getJSONArray("columns");
                                    for (int x = 0; x < addMapColArr.length(); x++) {
                                        JSONObject colObj = addMapColArr.getJSONObject(x);
                                        String colName = colObj.getString("column");
                                        newValue = colObj.getString("new");
                                        oldValue = colObj.getString("old");

                                        // A relationship column gets the new value when the target
                                        // entity's mapped column had this row's current value as
                                        // its "old" value.
                                        if ( targetColName.equalsIgnoreCase(colName) &&
                                                oldValue.equalsIgnoreCase(relationshipHash.get(relationshipArr.get(n)))) {
                                            relationshipMapUpdateHash.put(relationshipArr.get(n), newValue);
                                        }
                                    }
                                }
                            }
                        }

                        if (sqlStatement != null) {
                            // The old row is deleted from the backup before checking for the new
                            // id, so when the new id already exists the old row stays removed and
                            // only the existing row is kept.
                            newDB.execSQL(sqlStatement, new Object[]{oldUniqueIDValue});
                            Cursor cursor = newDB.rawQuery(sqlKeepRecord, new String[]{UniqueIDValue});

                            if(cursor.getCount() > 0) {
                                Log.d("Sqlite Sync Reinsert", "This record exists");
                                continue;
                            }
                            else {
                                // The row is copied from main by its old id, since the main
                                // database still holds the record under the id that matched the
                                // "old" value.
                                newDB.execSQL(reInsertSqlStatement, new Object[]{oldUniqueIDValue});

                                for (Enumeration<String> relationshipMapKey = relationshipMapUpdateHash.keys(); relationshipMapKey.hasMoreElements(); ) {
                                    String mappingColumn = relationshipMapKey.nextElement();
                                    String[] toGetColArr = mappingColumn.split("_");
                                    ContentValues cvRelationship = new ContentValues();
                                    cvRelationship.put(toGetColArr[0], relationshipMapUpdateHash.get(mappingColumn));
                                    // Relationship columns are updated while the row still carries
                                    // the old unique id, because the update on the next line can
                                    // change that id and the where clause would then match
                                    // nothing.
                                    newDB.update("OrigDB." + entityName, cvRelationship, whereClause, new String[]{oldUniqueIDValue});
                                }
                                newDB.update("OrigDB."+entityName, cv, whereClause, new String[]{oldUniqueIDValue});

                                // Update tbl_local
                                ContentValues cvLocal = new ContentValues();
                                cvLocal.put("entityname", entityName);
                                cvLocal.put("usertoken", mLoginUserToken);
                                cvLocal.put("emm01", UniqueIDValue);
                                cvLocal.put("emm02", "AUTOSYNC");

                                // The new id is recorded in TBL_LOCAL with the AUTOSYNC marker.
                                newDB.insert("OrigDB.TBL_LOCAL", null, cvLocal);

                            }
                        }
                        else {
                            Log.d("Sqlite Sync Reinsert", "Sql Statement is null");
                            // Only records whose unique id column was remapped are rewritten.
                            // Other transactions leave the backup unchanged here.
                            continue;
                        }
                    } catch (Exception e) {
                        Log.d("Sqlite Sync", e.toString());
                        // Any failure on one transaction ends the whole run with false, and the
                        // remaining transactions are not processed.
                        return false;
                    }
                }
                // This is set only when the map is present and every transaction was handled
                // without an exception.
                setIsTempUpdated(true);

            }
            else {
                Log.d("Sqlite Sync Execute", "JsonMapResultArr is null, no need to update");
            }

            // The backup's transaction table is replaced wholesale by the one in main. This has to
            // happen before the detach, while both databases share one connection.
            newDB.execSQL("DELETE FROM OrigDB.TBL_TRANS");
            newDB.execSQL("INSERT INTO OrigDB.TBL_TRANS SELECT * FROM main.TBL_TRANS");
            newDB.execSQL("DETACH OrigDB");

            newDB.close();

            // The backup is reopened as the main database, so the unqualified TBL_TRANS below and
            // every replay call write to the backup.
            newDB = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);
            // Dirty flags are reset before the replay, so the replay calls start from cleared
            // flags.
            if(resetAllIsDirtyFlag(mXmlOfflineConfig, newDB)) {
                Log.d("Sqlite Sync Reset","All the IsDirty Flag is reset for the BAK");
            }

            // Update the value on all transactions before update other
            String sqlQuery = "SELECT * FROM TBL_TRANS";
            Cursor curTx = newDB.rawQuery(sqlQuery,null);

            while(curTx.moveToNext()) {

                String transId = curTx.getString(curTx.getColumnIndex("_id"));
                String jsonParam = curTx.getString(curTx.getColumnIndex("jsonparam"));
                String syncAction = curTx.getString(curTx.getColumnIndex("syncaction"));
                String ownerEntityId = null;

                JSONObject cvJson = new JSONObject(jsonParam);
                JSONObject cvSql = null;

                // The parameters may be nested under "sqlparams" or sit at the top level. cvSql is
                // the same object held inside cvJson, so the edits below appear in
                // cvJson.toString().
                if(cvJson.has("sqlparams")) {
                    cvSql = cvJson.getJSONObject("sqlparams");
                }
                else {
                    cvSql = cvJson;
                }

                if(syncAction.equalsIgnoreCase("EMM_FILE_UPLOAD")) {
                    ownerEntityId = cvJson.getString("ownerentityid");
                    // Without a map the owner id is kept unchanged.
                    if(jsonMapResultArr != null) {
                        for (int a = 0; a < jsonMapResultArr.length(); a++) {
                            JSONObject jsonObject = jsonMapResultArr.getJSONObject(a);
                            JSONArray colArray = jsonObject.getJSONArray("columns");
                            for (int b = 0; b < colArray.length(); b++) {
                                JSONObject colObj = colArray.getJSONObject(b);
                                String oldColValue = colObj.getString("old");
                                String newColValue = colObj.getString("new");
                                // For uploads the owner id is replaced when it equals the "old"
                                // value of any column of any entity in the map, whatever the
                                // column is.
                                if (ownerEntityId.equalsIgnoreCase(oldColValue)) {
                                    cvJson.put("ownerentityid", newColValue);
                                }
                            }
                        }
                    }
                }

                JSONArray jsonMapResultDB = jsonMapResultArr;
                String urlSchema = null;
                try {
                if(jsonMapResultDB!=null) {
                    for(int i=0; i < jsonMapResultDB.length(); i++) {
                        JSONObject colArrList = jsonMapResultDB.getJSONObject(i);
                        String currentEntityInJSON = colArrList.getString("entityname");

                        Hashtable<String,String> parentColHash = getParentKeyColPair(currentEntityInJSON);
                        Hashtable<String,Hashtable<String,String>> currentEntityRelation = getRelationshipFromEntity(currentEntityInJSON);

                        JSONArray colArr = colArrList.getJSONArray("columns");
                        for(int j=0; j < colArr.length(); j++) {
                            JSONObject colObj = colArr.getJSONObject(j);

                            if (cvSql.has(colObj.getString("column")) && cvSql.getString(colObj.getString("column")).equalsIgnoreCase(colObj.getString("old"))) {
                                cvSql.put(colObj.getString("column"), colObj.getString("new"));
                            }
                            if(cvSql.has("WHERECLAUSE")) {
                                // This is a plain substring replace over the whole clause, so
                                // every occurrence changes, also inside longer values: with old
                                // "10" and new "25", "id=100" becomes "id=250".
                                String whereCol = cvSql.getString("WHERECLAUSE").replace(colObj.getString("old"), colObj.getString("new"));
                                cvSql.put("WHERECLAUSE",whereCol);
                            }
                            // Parent keys are matched by the mapped column name, and the parameter
                            // that is changed is the column they map to.
                            if(parentColHash.containsKey(colObj.getString("column")) && cvSql.has(parentColHash.get(colObj.getString("column")))) {
                                if(cvSql.getString(parentColHash.get(colObj.getString("column"))).equalsIgnoreCase(colObj.getString("old"))) {
                                    cvSql.put(parentColHash.get(colObj.getString("column")), colObj.getString("new"));
                                }
                            }
                            for(Enumeration<String> relateiveKey = currentEntityRelation.keys();relateiveKey.hasMoreElements();) {
                                String key = relateiveKey.nextElement();
                                String[] relationshipArray = key.split("_");
                                String colName = relationshipArray[0];
                                Hashtable<String,String> tarColValue = currentEntityRelation.get(key);
                                for(Enumeration<String> tarEntityCol = tarColValue.keys();tarEntityCol.hasMoreElements();) {
                                    String tarEntityName = tarEntityCol.nextElement();

                                    // Only relations that point at the entity of the current map
                                    // entry and at the mapped column are rewritten.
                                    if(tarEntityName.equalsIgnoreCase(currentEntityInJSON) && tarColValue.get(tarEntityName).equalsIgnoreCase(colObj.getString("column"))) {
                                        if(cvSql.has(colName) && cvSql.getString(colName).equalsIgnoreCase(colObj.getString("old"))) {
                                            cvSql.put(colName, colObj.getString("new"));
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

                else
                    Log.d("Sqlite Sync Execute", "JsonMapResultArr is null, no need to update");

                if(cvJson.has("URLSCHEMA"))
                    urlSchema = cvJson.getString("URLSCHEMA");

                // The edited parameters are serialized back so the replay calls get the remapped
                // values.
                jsonParam = cvJson.toString();
                } catch (Exception e) {
                    Log.d("Sqlite Sync", e.toString());
                    return false;
                }

                // A new helper is created for each transaction and is given the open backup
                // connection.
                EZMaxDBHelper dbHelper = new EZMaxDBHelper(mAppContext);

                // Dispatch is by URLSCHEMA first. EMM_FILE_UPLOAD is handled only when URLSCHEMA
                // is missing or is none of these three values, and a transaction matching no
                // branch is not replayed.
                if(urlSchema!=null && (urlSchema.equalsIgnoreCase("ezxformupdate"))) {
                    Log.d("Sqlite Sync Edit", "Start XFORM Update");
                    dbHelper.sqliteUpdateOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                }
                else if(urlSchema!=null && urlSchema.equalsIgnoreCase("ezdbinsert")) {
                    Log.d("Sqlite Sync Insert", "Start DB Insert");
                    dbHelper.sqliteInsertOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                }
                else if(urlSchema!=null && urlSchema.equalsIgnoreCase("ezdbaction")) {
                    JSONObject jsonParamObj = new JSONObject(jsonParam);
                    String dbActionName = jsonParamObj.getString("dbaction");

                    // A dbaction other than insert or update does nothing.
                    if(dbActionName.equalsIgnoreCase("insert")) {
                        Log.d("Sqlite Sync Insert", "Start DBAction Insert");
                        dbHelper.sqliteInsertOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                    }
                    else if(dbActionName.equalsIgnoreCase("update")) {
                        Log.d("Sqlite Sync Edit", "Start DBAction Update");
                        dbHelper.sqliteUpdateOfflineDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                    }
                }
                else if(syncAction.equalsIgnoreCase("EMM_FILE_UPLOAD")) {
                    Log.d("Sqlite Sync Upload", "Start Insert Upload");
                    dbHelper.sqliteInsertOfflineDocDB(jsonParam, true, transId, jsonMapResultArr, newDB);
                }
                Log.d("Sqlite Sync Execute", "End ExecuteModification, RELEASE UI");
            }

        } catch (Exception e) {
            Log.d("Sqlite Sync", e.toString());
            return false;
        }
        return true;
    }
}
