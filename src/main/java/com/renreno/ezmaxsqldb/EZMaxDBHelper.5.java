package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class EZMaxDBHelper extends SQLiteOpenHelper {

	private static Context					mContext;
	private static SharedPreferences 		mAppPrefs;
	// Sync up locker
	private static Object 					object = new Object();
	
	// get the unique Column Name by reading the XML config file
	public String getUniqueKeyColXml(String entityName){
		File xmlFile = null;
		Node node = null;
		String xpathExpr = null;
		
		final String entityDefsTagName = mContext.getString(R.string.offline_config_entity_defs_tag_name);
		final String entityTagName = mContext.getString(R.string.offline_config_entity_tag_name);
		xmlFile = mContext.getCacheDir();
		xpathExpr = "//" + entityDefsTagName + "/" + entityTagName + "[@name='" + 
				entityName + "']/COLUMNS/COLUMN[@uniquekey='Y']";
		node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(xmlFile.toString(), "offlineconfig.xml", xpathExpr);
		if(node != null)
		{
			return node.getFirstChild().getNodeValue();
		}
		
		return null;
	}
	
	public String sqliteUpdateOfflineDB(String jsonUpdateString, boolean isFromServer, String transID, JSONArray rosettaVisibleEntities, SQLiteDatabase mSQLDB)
	{
		JSONObject jUpdateObject = null;
		String entityName = null;
		JSONObject sqlParams = null;
		Cursor cursor = null;
		ContentValues updateValues = null;
		JSONObject jOutJSON = null;
		String whereClause = null;
		JSONArray jRecords = null;
		String syncActionName = null;
		
		try{

			jUpdateObject = new JSONObject(jsonUpdateString);
			entityName 		= jUpdateObject.getString("entityname");
			if(!jUpdateObject.has("syncaction"))
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
			if(jUpdateObject.has("syncaction") && !jUpdateObject.isNull("syncaction"))
				syncActionName = jUpdateObject.getString("syncaction");
			sqlParams = jUpdateObject.getJSONObject("sqlparams");

			if(entityName.equalsIgnoreCase("") || entityName == null)
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));

			if(sqlParams == null)
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_sql_params_missing));
			
			if(!PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "").equalsIgnoreCase(getOfflineDataOwnerToken()))
			{
				if(syncActionName != null && syncActionName.length() > 0)
				{
					throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
				}
				else
					return null;
			}

			updateValues = new ContentValues();

			// Try to extract all key-value from the sqlParam
			Iterator<?> keys = sqlParams.keys();
			while( keys.hasNext() ){
				String key = (String)keys.next();
				String value = null;
				if(mAppPrefs.getBoolean("serverAllowsNullEnabled", false)){
					if(sqlParams.isNull(key))
						value = null;
					else
						value = sqlParams.getString(key);
				}else{
					if(sqlParams.isNull(key))
						value = "";
					else
						value = sqlParams.getString(key);
				}

				if(key.equalsIgnoreCase("WhereClause"))
				{
					whereClause = value;
				}
				else
				{
					updateValues.put(key, value);
				}
			}

			// a sync action marks the record as dirty so that it is synced up to the server
			if(syncActionName != null && syncActionName.length() > 0)
			{
				updateValues.put("ISDIRTY", 1);
			}

			Log.d("Sqlite Sync DB", mSQLDB.getPath());
			mSQLDB.update(entityName, updateValues, whereClause, null);

			// read the updated records back as JSON
			jOutJSON = new JSONObject();
			jRecords = new JSONArray();
			String selectSyntax = "SELECT * FROM " + entityName;
			if(whereClause != null && whereClause.length() > 0)
				selectSyntax = selectSyntax + " WHERE " + whereClause;
			cursor = mSQLDB.rawQuery(selectSyntax, null);
			while(cursor.moveToNext()){
				JSONObject jRow = new JSONObject();
				for(int i = 0; i < cursor.getColumnCount(); i++){
					if(!cursor.isNull(i))
						jRow.put(cursor.getColumnName(i).toUpperCase(), cursor.getString(i).replace("'", "''"));
					else if(mAppPrefs.getBoolean("serverAllowsNullEnabled", false))
						jRow.put(cursor.getColumnName(i).toUpperCase(), JSONObject.NULL);
					else
						jRow.put(cursor.getColumnName(i).toUpperCase(), "");
				}
				jRecords.put(jRow);
			}
			jOutJSON.put(entityName, jRecords);
			cursor.close();

			if(syncActionName != null && syncActionName.length() > 0)
			{
				File xmlFile = null;
				Node updateEntityNode = null;
				Node syncActionNode = null;
				String uniqueKeyColName = null;
				final String syncActionTagName = mContext.getString(R.string.offline_config_sync_action_tag_name);
				final String entityDefsTagName = mContext.getString(R.string.offline_config_entity_defs_tag_name);
				final String entityTagName = mContext.getString(R.string.offline_config_entity_tag_name);
				xmlFile = mContext.getCacheDir();
				String uniqueKeyColXPATHExpr = "//" + entityDefsTagName + "/"
						+ entityTagName + "[@name='"
						+ entityName + "']/COLUMNS/COLUMN[@uniquekey='Y']";
				
				Node uniqueKeyColNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(xmlFile.toString(), "offlineconfig.xml", uniqueKeyColXPATHExpr);
				
				if(uniqueKeyColNode != null)
				{
					uniqueKeyColName = uniqueKeyColNode.getFirstChild().getNodeValue();
				}
				
				String updateActionXPATHExpr = "//" + entityDefsTagName + "/"
						+ entityTagName + "[@name='"
						+ entityName + "']/" + syncActionTagName
						+ "/ACTION[@name='"
						+ syncActionName + "']";
				
				String transEntityName = null;
				String transEntityID = null;
				String transKeyColValFromLocal = null;
				
				updateEntityNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(xmlFile.toString(), "offlineconfig.xml", updateActionXPATHExpr);
				if(updateEntityNode != null)
				{
					transEntityName = EZMaxXMLUtil.getAttributeValue(updateEntityNode, "transentityname");
					transEntityID = EZMaxXMLUtil.getAttributeValue(updateEntityNode, "transentitykey");
				}else{
					throw new RuntimeException(mContext.getString(R.string.runtime_config_error));
				}
				
				// if there is no transentityname/transentitykey defined in the action node, take them from the sync action node
				if(transEntityName.equalsIgnoreCase(""))
				{
					String syncActionXPATHExpr = "//" + entityDefsTagName + "/"
							+ entityTagName + "[@name='"
							+ entityName + "']/" + syncActionTagName;
					
					syncActionNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(xmlFile.toString(), "offlineconfig.xml", syncActionXPATHExpr);
					
					transEntityName = EZMaxXMLUtil.getAttributeValue(syncActionNode, "transentityname");
					transEntityID = EZMaxXMLUtil.getAttributeValue(syncActionNode, "transentitykey");
				}
				
				JSONObject jRecord;
				if(jRecords.length() > 0)
				{
					jRecord = (JSONObject) jRecords.get(0);
				}else{
					Log.d("Sqlite Sync UPDATE TO SQLITE DB", "The record is null, has to select from the TRANS");
					Cursor transCursor = mSQLDB.rawQuery("SELECT * FROM TBL_TRANS WHERE _id=?", new String[]{ transID });
					jRecord = null;
		
					while(transCursor.moveToNext()){
						String transRequestContent = transCursor.getString(transCursor.getColumnIndex("transjsonrequest"));
						JSONArray rowData = new JSONObject(transRequestContent).getJSONArray(entityName);

						jRecord = rowData.getJSONObject(0);
						jOutJSON.put(entityName, rowData);
					}
				}
				
				transKeyColValFromLocal = jRecord.getString(transEntityID);
				
				String uniqueKeyColValFromLocal = jRecord.getString(uniqueKeyColName);
				
				if(transKeyColValFromLocal == null || transKeyColValFromLocal.length() == 0)
				{
					throw new RuntimeException(mContext.getString(R.string.runtime_transaction_error));
				}
				
				JSONObject rosettaDB = new JSONObject(jsonUpdateString);
				
				// a local update sends the unique keys of the updated records as the where clause
				if(!isFromServer)
				{
					String IDS = uniqueKeyColName + " IN (";
					cursor = mSQLDB.rawQuery("SELECT " + uniqueKeyColName + " FROM " + entityName + " WHERE " + whereClause, null);
					while(cursor.moveToNext()){		
						for(int i = 0; i < cursor.getColumnCount(); i++){
							if(i != cursor.getColumnCount() - 1)
								IDS += cursor.getString(i) + ", ";
							else
								IDS += cursor.getString(i);
						}
					}
					
					IDS += ")";
					
					JSONObject sparamsObj = rosettaDB.getJSONObject("sqlparams");
					sparamsObj.put("WHERECLAUSE", IDS);
				}
				
				// if the transaction entity has a parent, the transaction is stored under the top level transaction and all parents are marked dirty
				String parentEntityTableXMLNameCol = getEMMEntityTableParentKeyCol(transEntityName, transEntityID);
				if(parentEntityTableXMLNameCol != null && parentEntityTableXMLNameCol.length() > 0)
				{
					String topLevelTxKeyVal = getEMMEntityTableTopLevelTxKeyVal(transEntityName, parentEntityTableXMLNameCol, transEntityID, transKeyColValFromLocal, mSQLDB);
					if(topLevelTxKeyVal != null && topLevelTxKeyVal.length() > 0)
						storeEMMUserTransactions(entityName, uniqueKeyColValFromLocal, jOutJSON.toString(), transEntityName, topLevelTxKeyVal, syncActionName, rosettaDB.toString(), isFromServer, transID, rosettaVisibleEntities, mSQLDB);
					else
						storeEMMUserTransactions(entityName, uniqueKeyColValFromLocal, jOutJSON.toString(), transEntityName, transKeyColValFromLocal, syncActionName, rosettaDB.toString(), isFromServer, transID, rosettaVisibleEntities, mSQLDB);
					
					markEMMEntityTableAllParentsDirty(transEntityName, parentEntityTableXMLNameCol, transEntityID, transKeyColValFromLocal, mSQLDB);
				}
				else
				{
					storeEMMUserTransactions(entityName, uniqueKeyColValFromLocal, jOutJSON.toString(), transEntityName, transKeyColValFromLocal, syncActionName, rosettaDB.toString(), isFromServer, transID, rosettaVisibleEntities, mSQLDB);
				
					// if the entity that the action belongs to is not the transentity, we have to update the TRANS ENTITY as dirty as well (ISDIRTY = 1)
					if(!entityName.equalsIgnoreCase(transEntityName))
					{
						cursor = mSQLDB.rawQuery("SELECT * FROM " + transEntityName + " WHERE " + transEntityID + " = ?", new String[]{ transKeyColValFromLocal });

						try{
							// if there is no transaction the entity depends on, this block of code will be skipped
							if(cursor.getCount() > 0)
							{
								String updateTransSytax = "UPDATE " + transEntityName;
								updateTransSytax += " SET ISDIRTY = 1";
								mSQLDB.execSQL(updateTransSytax + " WHERE " + transEntityID + " = ?", new Object[]{ transKeyColValFromLocal });
							}
						}
						finally{
							// close cursor after using in order to free the memory as early as possible
							cursor.close();
						}
					}
				}
			}
			return jOutJSON.toString();
		}
		catch(Exception e){
			Log.d("Sqlite Sync Update", e.toString());
			throw new RuntimeException(e);
		}finally{
			if(cursor != null)
				cursor.close();
		}
	}
	
	public void waitCurrentThread(){
		synchronized(object){
			try {				
				object.wait();
				
			} catch ( InterruptedException e) {
				Log.d("Background Sync", "Main Thread Block");
			}
		}
	}
	
	public void notifyCurrentThread(){
		synchronized(object){
			object.notifyAll();
			Log.d("Background Sync", "Notify Main Thread");
		}
	}

}
