package com.renreno.emmoffline;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncProcUtil {

    private String DB_PATH_BAK = null;
    private Context mAppContext = null;

    private void processDeltaDBTables(SQLiteDatabase offDB, Document configXML)
    {
        String sEntRootTag  =
                mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String sEntTag      =
                mAppContext.getString(R.string.offline_config_entity_tag_name);
        String sSelectRootTag =
                mAppContext.getString(R.string.offline_config_selection_defs_tag_name);
        String sSelectTag   =
                mAppContext.getString(R.string.offline_config_selection_tag_name);
        List<String> sIndexSQLs = new ArrayList<String>();


        boolean bAttached = false;

        try
        {
            if(!offDB.isOpen())
                throw new RuntimeException(
                        mAppContext.getString(R.string.runtime_db_error)
                );

            List<String> offDBTables =
                    EZMaxDBHelper.getDBTables(offDB);

            //Attach the Backup DB so that data can be copied into it.
            offDB.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
            bAttached = true;

            List<String> configTables = EZMaxXMLUtil.getListTableNames(configXML, sEntTag);

            for (int i = 0; i < configTables.size(); i++)
            {
                String sTbl = configTables.get(i);
                if(!offDBTables.contains(sTbl))
                    continue;

                String sUniqColName =
                        EZMaxXMLUtil.getTableUniqueKeyCol(configXML, sEntRootTag + "/" + sEntTag,
                                sTbl);

                if(!EZMaxXMLUtil.bEntityContainsDelta(configXML, sEntRootTag + "/" + sEntTag,
                        sTbl))
                {   //If table does not contain a Dirty field then entire table is fully populated
                    //so just copy from main to backup
                    offDB.execSQL(   "DELETE FROM OrigDB." + sTbl);
                    //Add isDirty column to table and mark all rows as not dirty.
                    offDB.execSQL(   "ALTER TABLE main." + sTbl +
                            " ADD COLUMN ISDIRTY INTEGER DEFAULT 0");
                    offDB.execSQL(   "INSERT INTO OrigDB." + sTbl +" SELECT * FROM main." +sTbl);

                    //Get the list of indexes for the tables
                    NodeList indexList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(configXML,
                            "//" + sEntRootTag + "/" + sEntTag + "[@name='" + sTbl + "']/INDEXES/INDEX");
                    for(int k=0;k<indexList.getLength() ;k++){
                        Node indexNode = indexList.item(k);
                        String sIndexName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                        String sIndexCol = (indexNode.getFirstChild()!=null)? indexNode.getFirstChild().getNodeValue(): null;
                        if(sIndexName != null && sIndexName.length()>0 && sIndexCol != null && sIndexCol.length()>0)
                        {
                            // add to the list of indexes added

                            sIndexSQLs.add("CREATE INDEX " + sIndexName +" ON "+ sTbl + " ("+sIndexCol+");");
                        }

                    }
                    continue;
                }
                else
                {
                    if(EZMaxDBHelper.getDBTableRecordCount(offDB, "main." + sTbl)== 0)
                        continue;
                    //First in the DB_BAK table delete any records marked for
                    // deletion in the tables.
                    String sSubSel =
                            sUniqColName +  " IN (SELECT " + sUniqColName + " FROM main." +sTbl +
                                    " WHERE TXDBACTION = 'D')";
                    offDB.delete("OrigDB."+sTbl, sSubSel , null);

                    List<String> offDBCols =
                            EZMaxDBHelper.getDBTableColumns(offDB, "main."+sTbl);

                    String sSel = null;
                    String sInsertCol = sUniqColName;
                    for (int k=0; k<offDBCols.size(); k++)
                    {
                        String sCol = offDBCols.get(k);
                        if(sCol.equalsIgnoreCase("_id")||
                                sCol.equalsIgnoreCase(sUniqColName)||
                                sCol.equalsIgnoreCase("TXDBACTION"))
                            continue;
                        if(sSel == null)
                        {
                            sSel = sCol + " = (SELECT " + sCol +  " FROM main." +sTbl + " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }
                        else
                        {
                            sSel = sSel + ", " + sCol + " = (SELECT " + sCol +  " FROM main." +sTbl+ " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }
                    }
                    if(sSel == null)
                        continue;


                    // This command will update all records marked for Replace
                    // if corresponding record is present in DbBak table
                    offDB.execSQL(
                            "UPDATE OrigDB."+sTbl +" SET " + sSel +
                                    " WHERE " + sUniqColName + " IN (SELECT "+sUniqColName +
                                    " FROM main."+sTbl + " WHERE TXDBACTION = 'R')"
                    );

                    //This command will add new records to DbBak as long as they don't have
                    // a matching id in dbbak.
                    offDB.execSQL(
                            "INSERT INTO OrigDB." +sTbl +" (" + sInsertCol + ")" +
                                    " SELECT " + sInsertCol + " FROM main." +sTbl +" WHERE " +
                                    sUniqColName + " NOT IN (SELECT DISTINCT " + sUniqColName +
                                    " FROM OrigDB."+sTbl + ") AND TXDBACTION = 'R'"
                    );
                }
            }
            configTables = EZMaxXMLUtil.getListTableNames(configXML, sSelectTag);
            for (int i=0; i<configTables.size(); i++)
            {
                String sTbl = configTables.get(i);

                if(!offDBTables.contains(sTbl))
                    continue;

                String sUniqColName =
                        EZMaxXMLUtil.getTableUniqueKeyCol(configXML, sSelectRootTag+"/"+sSelectTag,sTbl);

                if(!EZMaxXMLUtil.bSelectionContainsDelta(configXML, sSelectRootTag+"/"+sSelectTag,
                        sTbl))
                {
                    offDB.execSQL("DELETE FROM OrigDB." + sTbl);
                    offDB.execSQL("INSERT INTO OrigDB." + sTbl +" SELECT * FROM main." +sTbl);

                    NodeList indexList = EZMaxXMLUtil.getXmlNodeListFromDocbyXPath(configXML,
                            "//" + sSelectRootTag + "/" + sSelectTag + "[@name='" + sTbl + "']/INDEXES/INDEX");


                    for(int k=0; k<indexList.getLength();k++){
                        Node indexNode = indexList.item(k);
                        String sIndexName = EZMaxXMLUtil.getAttributeValue(indexNode, "name");
                        String sIndexCol = (indexNode.getFirstChild()!=null)? indexNode.getFirstChild().getNodeValue(): null;

                        if(sIndexName != null && sIndexName.length()>0 && sIndexCol != null && sIndexCol.length()>0)
                        {
                            // add to the list of indexes added
                            sIndexSQLs.add("CREATE INDEX " + sIndexName +" ON "+ sTbl + " ("+sIndexCol+");");
                        }

                    }
                    continue;
                }
                else
                {
                    if(EZMaxDBHelper.getDBTableRecordCount(offDB, "main."+sTbl)== 0)
                        continue;

                    //in the dbbak table delete any records that are marked for deletion
                    String sSubSel =  sUniqColName +  " IN (SELECT " + sUniqColName + " FROM main." +sTbl
                            + " WHERE TXDBACTION = 'D')";
                    offDB.delete("OrigDB."+sTbl, sSubSel , null);

                    List<String> offDBCols =
                            EZMaxDBHelper.getDBTableColumns(offDB, "main."+sTbl);

                    String sSel = null;
                    String sInsertCol = sUniqColName;
                    for (int k=0; k<offDBCols.size(); k++)
                    {
                        String sCol = offDBCols.get(k);
                        if(sCol.equalsIgnoreCase("_id")||
                                sCol.equalsIgnoreCase(sUniqColName)||
                                sCol.equalsIgnoreCase("TXDBACTION"))
                            continue;
                        if(sSel == null)
                        {
                            sSel = sCol + " = (SELECT " + sCol +  " FROM main." +sTbl+ " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }
                        else
                        {
                            sSel = sSel + ", " + sCol + " = (SELECT " + sCol +  " FROM main." +sTbl+ " WHERE " +
                                    sUniqColName + " = OrigDB."+sTbl+"." +sUniqColName + " AND TXDBACTION = 'R')";
                            sInsertCol = sInsertCol + ", " + sCol;
                        }

                    }
                    if(sSel == null)
                        continue;

                    // This command will update all records marked for Replace
                    // if corresponding record is present in DbBak table
                    offDB.execSQL("UPDATE OrigDB."+sTbl +" SET " + sSel + " WHERE " + sUniqColName +
                            " IN (SELECT "+ sUniqColName + " FROM main."+sTbl +
                            " WHERE TXDBACTION = 'R')");

                    //This command will add new records to DbBak as long as they don't have
                    // a matching id in dbbak.
                    offDB.execSQL(
                            "INSERT INTO OrigDB." +sTbl +" (" + sInsertCol + ")" + " SELECT " +
                                    sInsertCol + " FROM main." +sTbl +" WHERE " + sUniqColName +
                                    " NOT IN (SELECT DISTINCT " + sUniqColName + " FROM OrigDB."+
                                    sTbl + ") AND TXDBACTION = 'R'"
                    );

                }
            }

            // re-creating the system tables in the backup db

            if(EZMaxDBHelper.checkTableExist(offDB,"TBL_SERVER_TABLE")){

                Cursor sysTblcur = offDB.rawQuery("SELECT * FROM TBL_SERVER_TABLE", null);
                while (sysTblcur.moveToNext())
                {
                    String sTableName = sysTblcur.getString(sysTblcur.getColumnIndex("TABLENAME"));

                    offDB.execSQL("DROP TABLE IF EXISTS OrigDB."+sTableName);

                    offDB.execSQL("CREATE TABLE OrigDB."+sTableName+ " AS SELECT * FROM " +
                            "main."+sTableName );

                }

            }

        }
        catch (Exception ex)
        {
            Log.d("Stop Sync", "Exception in ProcessDeltaDB" );
            throw new RuntimeException ("Error processing delta data changes - " + ex.getMessage());
        }
        finally
        {
            if (bAttached)
                //Detach the backup db.
                offDB.execSQL("DETACH OrigDB");
        }

    }


    /**
     * Deletes document info rows whose owner record no longer exists in its entity table.
     */
    public void cleanEMMUserDocInfoTable(Document newXML)
    {
        SQLiteDatabase offDB =
                SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);

        String sEntRootTag = mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String sEntTag = mAppContext.getString(R.string.offline_config_entity_tag_name);
        try
        {
            List<String> newConfigTables = EZMaxXMLUtil.getListTableNames(newXML, sEntTag);
            for (int i = 0; i < newConfigTables.size(); i++)
            {
                String sTbl = newConfigTables.get(i);
                String sUniqColName =
                        EZMaxXMLUtil.getTableUniqueKeyCol(newXML, sEntRootTag + "/" + sEntTag, sTbl);
                if(sUniqColName!= null && sUniqColName.length() >0)
                    offDB.execSQL("DELETE FROM EMMDOCINFO WHERE ownerentity = ?"
                            + "  AND ownerentityid NOT IN ( " +
                            "SELECT DISTINCT " + sUniqColName + " FROM " + quoteIdentifier(sTbl) + " )",
                            new Object[] { sTbl });
            }

        }
        catch (Exception ex)
        {
            throw new RuntimeException(
                    String.format(mAppContext.getString(R.string.runtime_attachments_refresh_exception),
                            ex.getMessage())
            );
        }
        finally
        {
            offDB.close();
        }
    }

    private static String quoteIdentifier(String sName)
    {
        return "\"" + sName.replace("\"", "\"\"") + "\"";
    }

    /**
     * Stores in the preferences whether any entity or selection table carries delta data.
     */
    private void setConfigWithDeltaSyncFlags(Document newConfig)
    {
        String sDefsRootTag  =
                mAppContext.getString(R.string.offline_config_entity_defs_tag_name);
        String sEntTag      =
                mAppContext.getString(R.string.offline_config_entity_tag_name);
        String sSelectRootTag =
                mAppContext.getString(R.string.offline_config_selection_defs_tag_name);
        String sSelectTag   =
                mAppContext.getString(R.string.offline_config_selection_tag_name);

        SharedPreferences.Editor spEditor;
        spEditor = PreferenceManager.getDefaultSharedPreferences(mAppContext).edit();
        List<String> configTables = EZMaxXMLUtil.getListTableNames(newConfig, sEntTag);
        boolean bHasDifDelta = false;
        for (int i = 0; i < configTables.size(); i++)
        {
            String sTbl = configTables.get(i);
            boolean bDif = EZMaxXMLUtil.bEntityContainsDelta(newConfig, sDefsRootTag + "/" +
                    sEntTag, sTbl);
            if(bDif)
            {
                bHasDifDelta = true;
                break;
            }
        }

        spEditor.putBoolean("HasEntityDelta", bHasDifDelta);
        configTables = EZMaxXMLUtil.getListTableNames(newConfig, sSelectTag);
        bHasDifDelta = false;
        for (int i = 0; i < configTables.size(); i++)
        {
            String sTbl = configTables.get(i);
            boolean bDif = EZMaxXMLUtil.bSelectionContainsDelta(newConfig, sSelectRootTag + "/" +
                    sSelectTag, sTbl);
            if(bDif)
            {
                bHasDifDelta = true;
                break;
            }
        }
        spEditor.putBoolean("HasSelectionDelta", bHasDifDelta);
        spEditor.commit();
    }


    private Document writeSvrTimeStampToXML(Document configXML, String svrTimeStamp)
    {
        if(svrTimeStamp!= null && svrTimeStamp.length()>0)
        {
            Element docElement = configXML.getDocumentElement();
            Attr syncTimeAttr = configXML.createAttribute(
                    mAppContext.getString(R.string.offline_config_synctime_attr_name));
            syncTimeAttr.setNodeValue(svrTimeStamp);
            docElement.setAttributeNode(syncTimeAttr);
        }
        return configXML;
    }

    private synchronized String getSyncDetails(String selectName, String deleteData)
    {
        String deleteDetails = "";
        try
        {
            if(deleteData != null && deleteData.length()>0 && selectName!= null &&
                    selectName.length()>0)
            {
                JSONArray mList = new JSONObject(deleteData).getJSONArray(selectName);
                JSONObject  delRecord = (JSONObject) mList.get(0);

                if(delRecord!=null)
                {
                    Iterator<String> rowKeys = delRecord.keys();
                    String columnValue;
                    while(rowKeys.hasNext())
                    {
                        String rowKey = rowKeys.next();
                        if(delRecord.isNull(rowKey))
                            columnValue = "";
                        else
                            columnValue = delRecord.getString(rowKey);
                        if(rowKey.equalsIgnoreCase("_id") || rowKey.equalsIgnoreCase("isdirty"))
                            continue;
                        deleteDetails = deleteDetails +"\t" + rowKey +" - "+ columnValue +"\r\n";
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
        return deleteDetails;
    }


}
