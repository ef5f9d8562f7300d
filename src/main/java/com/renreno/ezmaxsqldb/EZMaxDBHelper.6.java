package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class EZMaxDBHelper extends SQLiteOpenHelper 
{

	private static Context mContext;

	
	public String insertOfflineSQLDB(String insertString, boolean isUpdate, String syncActionSourceKey, JSONArray keyMapping, String urlSchema)
	{
		SQLiteDatabase sdb = null;
		Cursor cursor = null;
		String uniqueKeyColumn = null;

		try {
			JSONObject mainJSONSWrap = new JSONObject(insertString);

			mainJSONSWrap.put("URLSCHEMA", urlSchema);
						    
			String tableName = mainJSONSWrap.getString("entityname");

			if(!mainJSONSWrap.has("syncaction")){
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
			}
			String actionName = null;
			if ((mainJSONSWrap.has("syncaction")) && (!mainJSONSWrap.isNull("syncaction"))) {
				actionName = mainJSONSWrap.getString("syncaction");
			}
			
			JSONObject sqlParams = mainJSONSWrap.getJSONObject("sqlparams");
			if((mSqliteSync.getSqliteIsRunning() == false)&&(isUpdate == false) ){
				if(this.mSyncProcUtil.getTXMapJsonArray() != null){
					sqlParams = this.updateJSON(sqlParams, this.mSyncProcUtil.getTXMapJsonArray());
				}
			}

			if (tableName.equalsIgnoreCase("") || tableName == null){
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));
			}
			if(sqlParams == null){
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_sql_params_missing));
			}

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			String userToken = sp.getString("userToken", "");
			if(userToken.equalsIgnoreCase( this.getOfflineDataOwnerToken())){
				File path = mContext.getCacheDir();
				String _entityDefs = mContext.getString(R.string.offline_config_entity_defs_tag_name);
				String _entityDef = mContext.getString(R.string.offline_config_entity_tag_name);
				String _xpath = "//"+_entityDefs+"/"+_entityDef+"[@name='"+tableName+"']/COLUMNS/COLUMN[@uniquekey='Y']";
				Node unqKeyNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(path.toString(),  "offlineconfig.xml" ,_xpath);

				if (unqKeyNode != null) {
					uniqueKeyColumn = unqKeyNode.getFirstChild().getNodeValue();
				}

		    	
		    	ContentValues values = new ContentValues();
		    	
		    	// Store data into database.
		    	sdb = this.getWritableDatabase();
			    
			    if ((actionName != null)&&(actionName.length() > 0)) {
			    	
			    	cursor = sdb.rawQuery("SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and usertoken = ?", new String[] { tableName, userToken });
			    	if(cursor.getCount() > 0){
			    		while(cursor.moveToNext()){
			    			String nextKey = cursor.getString(cursor.getColumnIndex("refkeycolumn"));
			    			if(nextKey != null && nextKey.length() > 0){
				    			
				    			if(sqlParams.has(nextKey)){
				    				String refKey = "";
				    				if(! (sqlParams.isNull(nextKey))){
				    					refKey = sqlParams.getString(nextKey);
				    				}
				    				if(refKey.length() == 0){
				    					String tmpNextKey = this.getEMMEntityTableNextKey(tableName, nextKey,userToken,null);
						    			values.put(nextKey, tmpNextKey);
									}else{
										values.put(nextKey, refKey);
									}
				    			}else{	
				    				String tmpNextKey = this.getEMMEntityTableNextKey(tableName, nextKey,userToken,null);
					    			values.put(nextKey, tmpNextKey);
				    			}						
			    			}
			    		}
			    	}	
			    	
			    	cursor.close();
			    	Iterator<?> it = sqlParams.keys();
					while(it.hasNext()){
						String key = (String)it.next();
						String refKey = null;

						if(! (sqlParams.isNull(key))){
							refKey = sqlParams.getString(key);
						}else{
							if(this.mAppPrefs.getBoolean("serverAllowsNullEnabled", false) == false){
								refKey = "";
							}
						}
						
						cursor = sdb.rawQuery("SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and refkeycolumn = ? and usertoken = ?", new String[] { tableName, key, userToken });
				    	if(cursor.getCount() == 0){
				    		values.put(key, refKey);
				    	}
				    	cursor.close();
					}	

					values.put("ISDIRTY", Integer.valueOf(1));	//set dirty flag
			    }else{
			    	
			    
			    	Iterator<?> keys = sqlParams.keys();
			    	while(keys.hasNext() )
			    	{
			    		String key = (String)keys.next();
			    		String refKey = null;

						if(! (sqlParams.isNull(key))){
							refKey = sqlParams.getString(key);
						}else{
							if(this.mAppPrefs.getBoolean("serverAllowsNullEnabled", false) == false){
								refKey = "";
							}
						}
						
						values.put(key, refKey);	
			    	}
			    }
			    
		    	long id = sdb.insert(quoteIdentifier(tableName), null, values);

		    	
		    	cursor = sdb.rawQuery("SELECT * FROM " + quoteIdentifier(tableName) + " WHERE ROWID = ?", new String[] { String.valueOf(id) });
		    	JSONObject dataTXJSON = new JSONObject();
		    	JSONArray entiryArr = new JSONArray();
		    	String emm01 = null;
		    	while(cursor.moveToNext()){
		    		JSONObject jsonObj = new JSONObject();
		    		for(int col=0;col<cursor.getColumnCount();col++){
		    			if(! cursor.isNull(col)){
		    				jsonObj.put(cursor.getColumnName(col).toUpperCase(), cursor.getString(col).replace("'", "''"));
		    				if(cursor.getColumnName(col).equalsIgnoreCase(uniqueKeyColumn)){
		    					emm01 = cursor.getString(col).replace("'", "''");
		    				}
						}else{
		    				if(this.mAppPrefs.getBoolean("serverAllowsNullEnabled", false) == true){
		    					jsonObj.put(cursor.getColumnName(col).toUpperCase(), JSONObject.NULL);
		    				}else{
		    					jsonObj.put(cursor.getColumnName(col).toUpperCase(), "");
		    				}
						}
		    		}
		    		entiryArr.put(jsonObj);
		    	}
				dataTXJSON.put(tableName, entiryArr);
		    	cursor.close();
		    	//##################################################################
		    	//insert into table TBL_LOCAL if emm01 value is not empty
			    if((emm01 != null)&&(emm01.length() > 0)){
			    	ContentValues emm01Values = new ContentValues();
			    	emm01Values.put("entityname", tableName);
			    	emm01Values.put("usertoken", userToken);
			    	emm01Values.put("emm01", emm01);

			    	sdb.insert("TBL_LOCAL", null, emm01Values);
			    }	
		    	
			    //##################################################################
			    // store user transaction
			    if ((actionName != null)&&(actionName.length() > 0)) {	
			    	String _actionsConfig = mContext.getString(R.string.offline_config_sync_action_tag_name);
			    	_xpath = "//"+_entityDefs+"/"+_entityDef+"[@name='"+tableName+"']"+"/"+_actionsConfig
			    			+"/ACTION[@name='"+actionName+"']";
			    	Node txNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(path.toString(),  "offlineconfig.xml" ,_xpath);
			    	
			    	if (txNode == null) {
						throw new RuntimeException(mContext.getString(R.string.runtime_config_error));
			    	}
			    	
			    	String txTable = EZMaxXMLUtil.getAttributeValue(txNode, "transentityname");
			    	String txColumn = EZMaxXMLUtil.getAttributeValue(txNode, "transentitykey");

					if (txTable.equalsIgnoreCase("")) {
				    	_xpath = "//"+_entityDefs+"/"+_entityDef+"[@name='"+tableName+"']"+"/"+_actionsConfig;
				    	txNode = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(path.toString(),  "offlineconfig.xml" ,_xpath);
			    		
				    	txTable = EZMaxXMLUtil.getAttributeValue(txNode, "transentityname");
				    	txColumn = EZMaxXMLUtil.getAttributeValue(txNode, "transentitykey");
			    		
			    	}
			    	
			    	String txTableKey = null;
			    	
			    	JSONObject tmpObj = (JSONObject)entiryArr.get(0);
					txTableKey = tmpObj.getString(txColumn);

					if ((txTableKey == null)||(txTableKey.length() == 0)){
						throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
					}
					
					String parentKey = this.getEMMEntityTableParentKeyCol(txTable,txColumn);
		    		if(parentKey != null && parentKey.length() > 0){
		    			String parentTXKeyValue = this.getEMMEntityTableTopLevelTxKeyVal(txTable,parentKey,txColumn,txTableKey, null);
		    			if(!(parentTXKeyValue==null) && parentTXKeyValue.length() > 0){
		    				this.storeEMMUserTransactions(tableName, emm01, dataTXJSON.toString(), txTable, parentTXKeyValue,actionName,mainJSONSWrap.toString(),isUpdate,syncActionSourceKey,keyMapping,null);
			    		}else{
			    			this.storeEMMUserTransactions(tableName, emm01, dataTXJSON.toString(), txTable, txTableKey,actionName,mainJSONSWrap.toString(),isUpdate,syncActionSourceKey,keyMapping,null);
			    		}
			    		this.markEMMEntityTableAllParentsDirty(txTable,parentKey,txColumn,txTableKey,null);
		    		}else{
		    			this.storeEMMUserTransactions(tableName, emm01, dataTXJSON.toString(), txTable, txTableKey,actionName,mainJSONSWrap.toString(),isUpdate,syncActionSourceKey,keyMapping,null);
			    		if(!tableName.equalsIgnoreCase(txTable)){
			    			String txKeyValue = txTableKey.replace("''", "'");
			    			cursor = sdb.rawQuery("SELECT * FROM " + txTable + " WHERE "+ txColumn+ " = ?", new String[] { txKeyValue });
			    			if(cursor.getCount() > 0){
			    				sdb.execSQL("UPDATE " + txTable + " SET ISDIRTY" + " = 1"+ " WHERE "+ txColumn+ " = ?", new Object[] { txKeyValue });
			    			}
			    			cursor.close();
			    		}
		    		}
			    }
		    	
		    	return dataTXJSON.toString();
			}else{
				if((actionName != null)&&(actionName.length() > 0)){
					throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
				}
				return null;
			}	    	
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}	

		
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static SharedPreferences mAppPrefs;
	private static Object object = new Object();
	private EZMaxSqliteSync mSqliteSync;
	private EZMaxOfflineSyncProcUtil mSyncProcUtil;
}
