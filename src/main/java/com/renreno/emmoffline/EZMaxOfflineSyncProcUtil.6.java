package com.renreno.emmoffline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncProcUtil {
    private Context mAppContext = null;
    private Document mXmlOfflineConfig = null;
    private String mLoginUserToken = null;
    private String DB_PATH_BAK = null;

    public void resetEntitiesForDeltaSyncAction(Document xmlOfflineConfig) {
        String entityDefsTagName = mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String entityTagName = mAppContext.getString(R.string.offline_config_entity_tag_name);

        EZMaxDBHelper EZDBHelper = new EZMaxDBHelper(mAppContext);
        // This uses the backup database at DB_PATH_BAK, not DB_PATH. The handle is passed into
        // every helper call and closed in the finally block, even when a step throws.
        SQLiteDatabase SQLDB = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            List<String> allTableNameList = EZMaxXMLUtil.getListTableNames(xmlOfflineConfig, entityTagName);
            for (int i=0; i< allTableNameList.size(); i++) {

                // Get table name
                String tableName = allTableNameList.get(i);
                // Only process entities that take part in delta sync
                if (EZMaxXMLUtil.bEntityContainsDelta(xmlOfflineConfig,(entityDefsTagName + "/" + entityTagName),tableName)) {

                    // Grab the autokey columns
                    List<String> autokeyColumns = EZMaxXMLUtil.getListEntityAutoKeyCols(xmlOfflineConfig, (entityDefsTagName + "/" + entityTagName), tableName);

                    // Delete the autokey rows for each autokey column
                    for (int j=0; j< autokeyColumns.size(); j++) {
                        // Autokey rows are deleted before the unique-key cleanup and before the
                        // dirty flag is cleared, so the final flag reset only touches rows that
                        // survive both deletions.
                        EZDBHelper.deleteUserEntityTableAutokeyRows(tableName, autokeyColumns.get(j), mLoginUserToken, SQLDB);
                    }

                    // Get the table unique key column
                    String allTableUniqueKeyCol = EZMaxXMLUtil.getTableUniqueKeyCol(xmlOfflineConfig, (entityDefsTagName + "/" + entityTagName), tableName);
                    // Skip tables without a unique key column
                    if ((allTableUniqueKeyCol!=null) && (allTableUniqueKeyCol.length() > 0)) {

                        // Delete locally created rows
                        EZDBHelper.deleteLocallyCreatedUniqueKeyRows(tableName, allTableUniqueKeyCol, mLoginUserToken, SQLDB);
                    }

                    // Clear the dirty flag on the remaining rows
                    EZDBHelper.markUserEntityTableRowsDirty(tableName, false, SQLDB);
                }
            }
        } catch (Exception e) {
            Log.d("Sqlite Sync Reset", "Exception: " + e.toString());
            // Any failure is logged and rethrown as an unchecked exception carrying the localized
            // reset message.
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_reset_entity_table), e.getMessage()));
        } finally {
            SQLDB.close();
        }
    }

    public boolean resetAllIsDirtyFlag(Document alltable, SQLiteDatabase backupdb) {
        // Clear the dirty flag on all entity tables and on the document info table
        boolean retVal = true;
        mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String stEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
        EZMaxDBHelper myDB = new EZMaxDBHelper(mAppContext);

        // When the sync has been killed, nothing is changed and false is returned. Otherwise
        // failures throw rather than return false, so true means every step ran.
        if (getNeedKilled()) {
            // Just return, leaving the remaining steps undone..
            Log.d("Sqlite Sync isKilled", "Killed");
            return false;
        }
        try {
            //First get all table name

            List<String> entityTableNameList = EZMaxXMLUtil.getListTableNames (alltable,stEntity);
            for ( int i=0; i< entityTableNameList.size(); i++) {
                //Get table name
                String table = entityTableNameList.get(i);
                // Clears the flag on every entity table named in the config, not only delta
                // tables. The handle belongs to the caller and is not closed here.
                myDB.markUserEntityTableRowsDirty(table,false, backupdb);
            }

            Cursor cursorID = backupdb.rawQuery("SELECT _id FROM EMMDOCINFO", null);
            while (cursorID.moveToNext()) {
                backupdb.execSQL("UPDATE EMMDOCINFO SET isdirty = 0 WHERE _id = " + cursorID.getColumnName(0));
            }

        } catch ( Exception e) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_reset_entity_table), e.getMessage()));
        }
        return retVal;
    }

    public boolean setIsDirtyFlag(Document xmlAll){
        boolean retVal = false;
        try{
            // This works on the main database at EZMaxDBHelper.DB_PATH, unlike the reset methods,
            // which use the backup database.
            SQLiteDatabase myEZDB = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            // DISTINCT keeps an entity row that appears in several transactions from being marked
            // more than once. The user token is bound as a parameter.
            Cursor cursor = myEZDB.rawQuery("SELECT DISTINCT entityname, entityid, transentityname, transentityid FROM TBL_TRANS WHERE usertoken = ?", new String[] { String.valueOf(mLoginUserToken) });
            String stTableName, stKeyValue,stUniqueKeyCol, stParent, stEntityName, stEntityKey;

            EZMaxDBHelper myDB = new EZMaxDBHelper(mAppContext);
            while (cursor.moveToNext()){
                stTableName = cursor.getString(cursor.getColumnIndex("entityname"));
                stKeyValue = cursor.getString(cursor.getColumnIndex("entityid"));
                stEntityName = cursor.getString(cursor.getColumnIndex("transentityname"));
                stEntityKey = cursor.getString(cursor.getColumnIndex("transentityid"));
                Log.d("Sqlite Sync", "EntityTable: " + stTableName + " EntityId: " + stKeyValue);
                stUniqueKeyCol = getUniqueKeyColumn(stTableName);
                // This throws on an empty transaction entity name or key. The exception lands in
                // the catch below, so the method returns false and leaves earlier rows marked.
                stParent = getTopParentKey(stEntityName, stEntityKey);
                Log.d("Sqlite Sync", "UniqueKeyCol: " + stUniqueKeyCol  + " parentKeyCol: " +  stParent);
                // Table and column names cannot be bound as SQL parameters, so they are
                // concatenated. Only the key value is bound.
                myEZDB.execSQL("UPDATE " + stTableName  +  " SET ISDIRTY = 1" + " WHERE " + stUniqueKeyCol + " = ?", new Object[] { String.valueOf(stKeyValue) });
                // The parent chain is marked after the row itself, using the same open handle.
                myDB.markEMMEntityTableAllParentsDirty(stTableName,stParent, stUniqueKeyCol, stKeyValue, myEZDB);
            }
            myEZDB.close();
            // True is returned only when every transaction row was processed. Any exception is
            // logged and false is returned.
            retVal = true;
        } catch (Exception ex){
            Log.d("Sqlite Sync", ex.toString());
        }
        return retVal;
    }

    /**
     * Returns the text of the first COLUMN with uniquekey='Y' under the named entity. For example,
     * <COLUMN uniquekey="Y">ORDERID</COLUMN> gives ORDERID. The result is an empty string when
     * nothing matches or the lookup fails.
     */
    public String getUniqueKeyColumn(String stEntityName){
        String strQuery, retVal = "";
        try{
            mAppContext.getString(R.string.offline_config_entity_tag_name);

            strQuery = "//" + mAppContext.getString(R.string.offline_config_entity_defs_tag_name)    +"/" + mAppContext.getString(R.string.offline_config_entity_tag_name) +  "[@name='"+ stEntityName  +"']/COLUMNS/COLUMN[@uniquekey='Y']";
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node node = (Node) xpath.evaluate(strQuery, this.mXmlOfflineConfig, XPathConstants.NODE);
            if (node != null){
                retVal = node.getFirstChild().getNodeValue();
            }
        }
        catch (Exception ex){
            Log.d("Sqlite Sync UniqueKey", ex.toString());
        }
        return retVal;
    }

    /**
     * Every failure, including a missing parameter or an unknown column, is rethrown wrapped in a
     * RuntimeException.
     */
    public String getTopParentKey(String strEntityName, String strEntityKey)
    {
        try
        {
            if ((strEntityName == null) || (strEntityName.equalsIgnoreCase("")))
            {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_missing_param_search_entity_name_missing));
            }
            if ((strEntityKey == null) || (strEntityKey.equalsIgnoreCase("")))
            {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_missing_param_search_entity_key_missing));
            }
            // With XPathConstants.NODE only the first node of the result set, in document order,
            // is returned, and its parentkeycol attribute is what the method gives back.
            String str = "//" + mAppContext.getString(R.string.offline_config_entity_defs_tag_name) + "/" + mAppContext.getString(R.string.offline_config_entity_tag_name) + "[@name='" + strEntityName + "']/COLUMNS[COLUMN='" + strEntityKey + "']/COLUMN";
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node node = (Node)xpath.evaluate(str, this.mXmlOfflineConfig, XPathConstants.NODE);
            if (node == null) {
                throw new RuntimeException(String.format(mAppContext.getString(R.string.runtime_missing_column_in_offline_definitions), new Object[] { strEntityKey }));
            }
            return EZMaxXMLUtil.getAttributeValue(node, "parentkeycol");
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }

    public Hashtable<String, String> getParentKeyColPair(String strEntityName)
    {
        Hashtable<String, String> retVal = new Hashtable();
        try
        {
            String stEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
            NodeList nodeList = mXmlOfflineConfig.getElementsByTagName(stEntity);
            if (nodeList.getLength() > 0 )
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node node1 = nodeList.item(i);
                    // The name match here ignores case, unlike the XPath lookups, which compare
                    // names exactly.
                    if (EZMaxXMLUtil.getAttributeValue(node1, "name").equalsIgnoreCase(strEntityName))
                    {
                        Element element = (Element)node1;
                        NodeList nodeList2 = element.getElementsByTagName("COLUMN");
                        for (int j = 0; j < nodeList2.getLength(); j++)
                        {
                            Node node2 = nodeList2.item(j);
                            Element element2 = (Element)node2;
                            if (element2.hasAttribute("parentkeycol"))
                            {
                                String str = EZMaxXMLUtil.getAttributeValue(node2, "parentkeycol");

                                // Hashtable rejects null keys and values. A COLUMN with no text
                                // throws here, and the catch returns only the pairs gathered so
                                // far. A later duplicate column name overwrites an earlier one.
                                retVal.put(node2.getFirstChild().getNodeValue(), str);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("Exception", ex.toString());
        }
        return retVal;
    }

    /**
     * Searches every entity for columns whose sameasentity equals strEntityName. Each key is
     * "<column>_<sameasentity>_<sameascol>", for example CUSTID_CUSTOMER_ID.
     */
    public Hashtable<String, Hashtable<String, String>> getRelationshipFromEntity(String strEntityName)
    {
        Hashtable<String, Hashtable<String, String>> retVal = new Hashtable();

        try
        {

            Hashtable<String, String> relationshipData = new Hashtable();

            String strEntityDefs = mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
            String strEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
            List<String> entityTableNameList = EZMaxXMLUtil.getListTableNames(mXmlOfflineConfig, strEntity);
            for (int i = 0; i < entityTableNameList.size(); i++)
            {
                String strQuery = "//" + strEntityDefs + "/" + strEntity + "[@name='" + ((String)entityTableNameList.get(i)) + "']/COLUMNS/COLUMN[@sameasentity='" + strEntityName + "']";


                NodeList nodeList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(mXmlOfflineConfig, strQuery);
                for (int j = 0; j < nodeList.getLength(); j++)
                {
                    Node node = nodeList.item(j);
                    // Nodes without a text child are skipped, so every key starts with a column
                    // name.
                    if ((node != null) && (node.getFirstChild() != null))
                    {
                        String str1 = EZMaxXMLUtil.getAttributeValue(node, "sameasentity");
                        String str2 = EZMaxXMLUtil.getAttributeValue(node, "sameascol");

                        String key = node.getFirstChild().getNodeValue() + "_" + str1 + "_" + str2;
                        relationshipData.put(str1, str2);
                        retVal.put(key, relationshipData);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Errors only print a stack trace, and the partly filled table is returned.
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists "<column>_<sameasentity>_<sameascol>" keys for the named entity's own columns that
     * carry both attributes. The name match ignores case, and an error returns the keys collected
     * so far.
     */
    public ArrayList<String> getRelationshipArray(String strEntityName)
    {
        ArrayList<String> retVal = new ArrayList();
        try
        {

            String stEntity = mAppContext.getString(R.string.offline_config_entity_tag_name);
            NodeList nodeList = mXmlOfflineConfig.getElementsByTagName(stEntity);
            if (nodeList.getLength() > 0 )
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                    Node node1 = nodeList.item(i);
                    if (EZMaxXMLUtil.getAttributeValue(node1, "name").equalsIgnoreCase(strEntityName))
                    {
                        Element element = (Element)node1;
                        NodeList nodeList2 = element.getElementsByTagName("COLUMN");
                        for (int j = 0; j < nodeList2.getLength(); j++)
                        {
                            Node node2 = nodeList2.item(j);
                            Element element2 = (Element)node2;
                            if (element2.hasAttribute("sameasentity") && element2.hasAttribute("sameascol"))
                            {
                                String str1 = EZMaxXMLUtil.getAttributeValue(node2, "sameasentity");
                                String str2 = EZMaxXMLUtil.getAttributeValue(node2, "sameascol");
                                String key = node2.getFirstChild().getNodeValue() + "_" + str1 + "_" + str2;
                                retVal.add(key);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("Exception", ex.toString());
        }
        return retVal;
    }
}
