package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.Html;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class EZMaxDBHelper extends SQLiteOpenHelper {

    private static Context mContext;

    private static SharedPreferences mAppPrefs;

    private EZMaxSqliteSync mSqliteSync;

    private EZMaxOfflineSyncProcUtil mSyncProcUtil;

    private static Object object = new Object();

    public boolean validateOfflineEntityData(String jsonData) {

        Cursor ValidateCur = null;

        try {

            String entityName = null;
            String validateWhere = null;
            JSONObject  tblDataObj;

            JSONObject entityDataObj = new JSONObject(jsonData);

            entityName = entityDataObj.getString("entityname");
            validateWhere = entityDataObj.getString("validatewhere");
            tblDataObj = entityDataObj.getJSONObject("entitydata");

            if( entityName.equalsIgnoreCase("") || entityName == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));
            }
            if( validateWhere.equalsIgnoreCase("") || validateWhere == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_validate_where_clause_missing));
            }
            if( tblDataObj == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_data_missing));
            }

            SharedPreferences cPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String curUser = cPref.getString("userToken","");

            if( !isOfflineReady(curUser) )
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_user_not_ready_sync_first));
            }else
            {
                if( !curUser.equalsIgnoreCase(getOfflineDataOwnerToken()) ){
                    throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_existing_offline_data_not_belong_current_user));
                }
            }

            String sql = "SELECT * FROM " + entityName + " WHERE " + validateWhere;

            SQLiteDatabase emmdb = this.getWritableDatabase();

            ValidateCur = emmdb.rawQuery(sql, null);

            int valCount = ValidateCur.getCount();

            if( valCount > 0 )
            {
                ValidateCur.moveToNext();

                // only overwrite records without pending local changes
                if( ValidateCur.getInt(ValidateCur.getColumnIndex("ISDIRTY")) == 0 )
                {
                    ContentValues cv = new ContentValues();

                    Iterator<?> keys = tblDataObj.keys();
                    while( keys.hasNext() )
                    {
                        String key = (String)keys.next();

                        String valString = null;
                        if( !tblDataObj.isNull(key) )
                        {
                            String actualString = Html.fromHtml(tblDataObj.getString(key)).toString();
                            if(actualString.matches(".*\\<[^>]+>.*"))
                            {
                                valString =actualString;
                            }else
                            {
                                valString = tblDataObj.getString(key).toString();
                            }
                        }else
                        {
                            if( mAppPrefs.getBoolean("serverAllowsNullEnabled", false) )
                            {
                                valString = null;
                            }else
                            {
                                valString = "";
                            }
                        }

                        cv.put(key,valString);

                    }

                    emmdb.update(entityName,cv,validateWhere, null);

                }
            }else
            {

                String valColName = null;
                String valIdStr = null;

                File cachePath = mContext.getCacheDir();

                // Load xml data from cache.
                String entityXmlPath = cachePath.toString();
                String strOfflineConfigFileName = "offlineconfig.xml";

                // Get entity def. node from loaded xml.
                String entityNode_xPath =
                        "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name)
                                + "/" + mContext.getString(R.string.offline_config_entity_tag_name) + "[@name=" +
                                "'" +entityName + "'"+
                                "]" + "/" + "COLUMNS" + "/" + "COLUMN" + "[" +
                                "@uniquekey='Y'" +
                                "]";

                Node entityDef_Node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(entityXmlPath, strOfflineConfigFileName, entityNode_xPath);
                if( entityDef_Node != null ){
                    valColName = entityDef_Node.getFirstChild().getNodeValue();
                }

                ContentValues cv = new ContentValues();

                Iterator<?> keys = tblDataObj.keys();
                while( keys.hasNext() )
                {
                    String key = (String)keys.next();

                    String valString = null;
                    if( !tblDataObj.isNull(key) )
                    {
                        String actualString = Html.fromHtml(tblDataObj.getString(key)).toString();
                        if(actualString.matches(".*\\<[^>]+>.*"))
                        {
                            valString =actualString;
                        }else
                        {
                            valString = tblDataObj.getString(key).toString();
                        }
                    }else
                    {
                        if( mAppPrefs.getBoolean("serverAllowsNullEnabled", false) )
                        {
                            valString = null;
                        }else
                        {
                            valString = "";
                        }
                    }

                    cv.put(key,valString);
                    //取出唯一的id
                    if( key.equalsIgnoreCase(valColName) && valString != null && valString.length() > 0)
                    {
                        valIdStr = valString;
                    }

                }

                cv.put("ISDIRTY", 0);

                emmdb.insert(entityName,null,cv);

                //store userentityid in emmlocal

                if( valIdStr != null && valIdStr.length() > 0)
                {

                    ContentValues cvv = new ContentValues();
                    cvv.put("entityname", entityName);
                    cvv.put("usertoken", curUser);
                    cvv.put("emm01", valIdStr);

                    emmdb.insert("TBL_LOCAL",null,cvv);

                }


            }

        }catch( Exception ex ){
            throw new RuntimeException(ex);

        }finally {
            if(ValidateCur != null)
            ValidateCur.close();
        }

        return true;

    }

    public String insertOfflineDocToSQLDB(String jsonData, String docName, String docDescription, String docUrl
            , String docContentType, boolean isDirty, boolean isAttachmentDownloadEntityBased) {

        String returnTxData = null;

        Cursor tl_Cur = null;

        try {

            JSONObject docDataJSON = new JSONObject(jsonData);

            if( !mSqliteSync.getSqliteIsRunning() && !isAttachmentDownloadEntityBased )
            {
                if( mSyncProcUtil.getTXMapJsonArray() != null )
                {
                    docDataJSON = updateJSON(docDataJSON,mSyncProcUtil.getTXMapJsonArray());
                }
            }

            String ownerEntityname = null;
            if( docDataJSON.has("ownerentity") && !docDataJSON.isNull("ownerentity") )
            {
                ownerEntityname = docDataJSON.getString("ownerentity");
            }

            String ownerEntityID = null;
            if( docDataJSON.has("ownerentityid") && !docDataJSON.isNull("ownerentityid") )
            {
                ownerEntityID = docDataJSON.getString("ownerentityid");
            }

            if( !docDataJSON.has("syncaction") )
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
            }
            String syncAction = null;
            if( docDataJSON.has("syncaction") && !docDataJSON.isNull("syncaction") )
            {
                syncAction = docDataJSON.getString("syncaction");
            }

            if( ownerEntityname == null || ownerEntityname.length() == 0 ){
                throw new RuntimeException(mContext.getString(R.string.runtime_ownerentity_missing));
            }
            if( ownerEntityID == null || ownerEntityID.length() == 0 )
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_ownerentity_missing));
            }
            if( docName.equalsIgnoreCase("") || docName == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_name_missing));
            }
            if( docDescription.equalsIgnoreCase("") || docDescription == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_description_missing));
            }
            if( docUrl.equalsIgnoreCase("") || docUrl == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_url_missing));
            }
            if( docContentType.equalsIgnoreCase("") || docContentType == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_type_missing));
            }

            SharedPreferences cPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String curUser = cPref.getString("userToken","");

            if( curUser.equalsIgnoreCase(getOfflineDataOwnerToken()) )
            {
                SQLiteDatabase emmdb = this.getWritableDatabase();

                ContentValues cv = new ContentValues();

                // put ownerentity to EMMDOCINFO table.
                cv.put("ownerentity", ownerEntityname);
                // put owneentityid to EMMDOCINFO table.
                cv.put("ownerentityid", ownerEntityID);

                cv.put("doctype", docContentType);

                cv.put("docname", docName);

                cv.put("docdescription", docDescription);

                cv.put("docurlname", docUrl);
                //put isdirty flag to EMMDOCINFO table.
                int isDirtyInt = 0;
                if( isDirty )
                {
                    isDirtyInt = 1;
                }
                cv.put("isdirty", isDirtyInt);

                long tl_ID = -1;
                tl_ID = emmdb.insert("EMMDOCINFO",null,cv);

                if( tl_ID != -1 )
                {
                    JSONObject retTxJson = new JSONObject();
                    JSONArray docInfoTxArray = new JSONArray();

                    String sql = "SELECT * FROM EMMDOCINFO" + " WHERE " + "ROWID" + " = " + String.valueOf(tl_ID);

                    tl_Cur = emmdb.rawQuery(sql, null);
                    //update EMMDOCINFO entry to retTxJson.
                    while( tl_Cur.moveToNext() )
                    {
                        JSONObject cRowObj = new JSONObject();
                        for( int i=0; i<tl_Cur.getColumnCount(); i++ )
                        {
                            String valString = null;
                            if( !tl_Cur.isNull(i) )
                            {
                                valString = tl_Cur.getString(i);
                                // escape single quotes
                                valString = valString.replace("'", "''");
                                cRowObj.put(tl_Cur.getColumnName(i).toUpperCase(), valString);
                            }else
                            {
                                if( mAppPrefs.getBoolean("serverAllowsNullEnabled", false) )
                                {
                                    cRowObj.put(tl_Cur.getColumnName(i).toUpperCase(), JSONObject.NULL);
                                }else
                                {
                                    cRowObj.put(tl_Cur.getColumnName(i).toUpperCase(), "");
                                }

                            }

                        }

                        docInfoTxArray.put(cRowObj);

                    }

                    retTxJson.put("EMMDOCINFO",docInfoTxArray);

                    tl_Cur.close();

                    //here we add submit action to entity table if syncAction is specified
                    if( syncAction != null && syncAction.length() > 0 )
                    {
                        // Get file path
                        File cachePath = mContext.getCacheDir();

                        // Load xml data from cache.
                        String entityXmlPath = cachePath.toString();
                        String strOfflineConfigFileName = "offlineconfig.xml";

                        // Get entity def. node from loaded xml.
                        String entityNode_xPath =
                                "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name)
                                        + "/" + mContext.getString(R.string.offline_config_entity_tag_name) + "[@name=" +
                                        "'" + ownerEntityname + "'"+
                                        "]" + "/" + mContext.getString(R.string.offline_config_sync_action_tag_name)
                                        + "/" + "ACTION" + "[" +
                                        "@name=" +
                                        "'" + syncAction + "'" +
                                        "]";

                        Node entityAction_Node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(entityXmlPath, strOfflineConfigFileName, entityNode_xPath);

                        if( entityAction_Node == null ){
                            throw new RuntimeException(mContext.getString(R.string.runtime_config_error));
                        }else{
                            String transentityname = null;
                            String transentitykey = null;

                            transentityname = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentityname");

                            transentitykey = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentitykey");

                            if( transentityname.equalsIgnoreCase("") )
                            {
                                entityNode_xPath =
                                        "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name)
                                                + "/" + mContext.getString(R.string.offline_config_entity_tag_name) + "[@name=" +
                                                "'" + ownerEntityname + "'"+
                                                "]" + "/" + mContext.getString(R.string.offline_config_sync_action_tag_name);

                                entityAction_Node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(entityXmlPath, strOfflineConfigFileName, entityNode_xPath);

                                transentityname = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentityname");

                                transentitykey = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentitykey");

                            }

                            String entityParenTkeyId = null;

                            entityParenTkeyId = getEMMEntityTableParentKeyCol(transentityname, transentitykey);

                            if( entityParenTkeyId != null && entityParenTkeyId.length() > 0)
                            {
                                String topEntityTblKeyVal = getEMMEntityTableTopLevelTxKeyVal(transentityname, entityParenTkeyId, transentitykey, ownerEntityID, null);

                                if(topEntityTblKeyVal != null && topEntityTblKeyVal.length() > 0)
                                {
                                    storeEMMUserTransactionsWithEntityId(
                                            ownerEntityname,
                                            ownerEntityID,
                                            retTxJson.toString(),
                                            transentityname,
                                            topEntityTblKeyVal,
                                            syncAction,
                                            jsonData);
                                }
                                else
                                {
                                    storeEMMUserTransactionsWithEntityId(
                                            ownerEntityname,
                                            ownerEntityID,
                                            retTxJson.toString(),
                                            transentityname,
                                            ownerEntityID,
                                            syncAction,
                                            jsonData);
                                }
                                //mark all entity parent records as dirty.
                                markEMMEntityTableAllParentsDirty(transentityname, entityParenTkeyId, transentitykey, ownerEntityID, null);

                            }else
                            {
                                storeEMMUserTransactionsWithEntityId(
                                        ownerEntityname,
                                        ownerEntityID,
                                        retTxJson.toString(),
                                        transentityname,
                                        ownerEntityID,
                                        syncAction,
                                        jsonData);

                                sql = "SELECT * FROM "+
                                        transentityname +
                                        " WHERE " +
                                        transentitykey +
                                        " = ?";

                                tl_Cur = emmdb.rawQuery(sql, new String[]{ ownerEntityID });
                                if( tl_Cur.getCount() > 0 )
                                {
                                    //mark entity record dirty.
                                    sql = "UPDATE " + transentityname + " SET ISDIRTY = 1";

                                    sql += " WHERE " + transentitykey + " = ?";

                                    emmdb.execSQL(sql, new Object[]{ ownerEntityID });

                                }
                                tl_Cur.close();

                            }

                        }

                    }

                    returnTxData = retTxJson.toString();

                }else
                {
                    throw new RuntimeException(mContext.getString(R.string.runtime_error_inserting_offline_attachment));

                }

            }else
            {
                if( syncAction != null && syncAction.length() > 0 )
                {
                    throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
                }

            }

        }catch( Exception ex ){
            throw new RuntimeException(ex);

        }finally {
            if(tl_Cur != null)
            tl_Cur.close();
        }

        return returnTxData;

    }

}
