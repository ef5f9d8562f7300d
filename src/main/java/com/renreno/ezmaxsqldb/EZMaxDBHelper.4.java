package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EZMaxDBHelper extends SQLiteOpenHelper {

    private static SharedPreferences mAppPrefs;
    private static Object object = new Object();
    private static Context mContext;
    public static String DB_PATH = null;
	private EZMaxSqliteSync mSqliteSync;
	private EZMaxOfflineSyncProcUtil mSyncProcUtil;
	
	//get the failed transactions for the dirty records.
	public Document getFailTxXmlDocFromOfflineSQLDB(String sqlParams, String UserToken) {
		try {
			if (UserToken == null || UserToken.length() == 0) {
				throw(new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing)));
			}
	        String strPageNum = null;
	        String strPageSize = null;
	        String strTxWhere = null;

	        if (sqlParams!=null && sqlParams.length()>0) {
		        JSONObject sqlParamsJSON = new JSONObject(sqlParams);
		        if (sqlParamsJSON.has("txwhere")) {
		        	strTxWhere = sqlParamsJSON.getString("txwhere");
		        }
		        if (sqlParamsJSON.has("pagenum")) {
		        	strPageNum = sqlParamsJSON.getString("pagenum");
		        }
		        if (sqlParamsJSON.has("pagesize")) {
		        	strPageSize = sqlParamsJSON.getString("pagesize");
		        }
	        }
	        
	        String sDirty = "SELECT * FROM TBL_TRANS WHERE token = '" + UserToken.replace("'", "''") + "' AND lasttranserror <> '' AND lasttranserror IS NOT NULL ";
	        if (strTxWhere != null && strTxWhere.length() > 0) {
	        	sDirty += "AND " + strTxWhere;
	        }
	        
	        JSONObject jsonCtl = new JSONObject();
	        jsonCtl.put("sqlstmt", sDirty);
	        if (strPageNum != null && strPageNum.length() > 0) {
	        	jsonCtl.put("pagenum", strPageNum);
	        }
	        if (strPageSize != null && strPageSize.length() > 0) {
	        	jsonCtl.put("pagesize", strPageSize);
	        }
	        JSONObject jsonTx = new JSONObject();
	        jsonTx.put("TX", jsonCtl);
	        JSONObject jsonProc = new JSONObject();
	        jsonProc.put("sqlselects", jsonTx);;
			return getQryXmlDocFromOfflineSQLDB(jsonProc.toString());
		} catch (Exception e) {
			throw (new RuntimeException(e));
		}
	}
	
	//delete the failed transaction from the DB.
	public boolean deleteFailTxFromOfflineSQLDB(String sqlParams, String UserToken) {
		try {
			if (UserToken == null || UserToken.length() == 0) {
				throw(new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing)));
			}
			
	        String strTxWhere = null;

	        if (sqlParams!=null && sqlParams.length()>0) {
		        JSONObject sqlParamsJSON = new JSONObject(sqlParams);
		        if (sqlParamsJSON.has("txwhere")) {
		        	strTxWhere = sqlParamsJSON.getString("txwhere");
		        }
	        }

	    	SQLiteDatabase db = this.getWritableDatabase();

	        String sWhere = "token = '" + UserToken.replace("'", "''") + "' AND lasttranserror <> '' AND lasttranserror IS NOT NULL ";
	        if (strTxWhere != null && strTxWhere.length() > 0) {
	        	sWhere+= "AND " + strTxWhere;
	        }
	        db.delete("TBL_TRANS", sWhere, null);
	        return true;
		} catch (Exception e) {
			throw (new RuntimeException(e));
		}
	}
	
	//Returns the updated rows as JSON.
	public String updateOfflineSQLDB (String sqlParams, boolean bSkipSync, String UserToken, JSONArray multiUserRecs, String sUrlSchema) {
		
		Cursor cursor = null;
		try  {
			String checkEntityName; 
			JSONObject checkSqlParams;
			String syncAction = null;
			boolean hasSyncAction = false;
			//get the entity name.
			JSONObject jsonProp = new JSONObject(sqlParams);
			checkEntityName = jsonProp.getString("entityname");
			
			//get the syncaction
			if (!jsonProp.has("syncaction")) {
				throw(new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing)));
			} else {
				hasSyncAction = true;
			}
			if (hasSyncAction && !jsonProp.isNull("syncaction")) {
				syncAction = jsonProp.getString("syncaction");
			}
			
			//get the sql param
			checkSqlParams = jsonProp.getJSONObject("sqlparams");
	
			boolean isSqliteSync = mSqliteSync.getSqliteIsRunning();
			if (!isSqliteSync && !bSkipSync && mSyncProcUtil.getTXMapJsonArray() != null) {
				//update the entity column and its value with the new values.
				checkSqlParams = updateJSON(checkSqlParams, mSyncProcUtil.getTXMapJsonArray());
				//Also need to update the where-clause column in the dirty records.
				if (checkSqlParams.has("WHERECLAUSE") && !mSqliteSync.getSqliteIsRunning()) {
					String entityUniqueKeyColXml = getUniqueKeyColXml(checkEntityName);
					SQLiteDatabase dbBackup = SQLiteDatabase.openDatabase(DB_PATH + "_BAK", null, SQLiteDatabase.OPEN_READWRITE);
					String newString = entityUniqueKeyColXml + " IN (";
					Cursor curs = dbBackup.rawQuery("SELECT " + entityUniqueKeyColXml + " FROM " + checkEntityName + " WHERE " + checkSqlParams.getString("WHERECLAUSE"), null);
					if (curs.getCount() > 0) {
						while (curs.moveToNext()) {
							for (int aa1=0; aa1 < curs.getColumnCount(); aa1++) {
								if (aa1!=curs.getColumnCount()-1) {
									newString+=curs.getString(aa1) + ", ";
								} else {
									newString+=curs.getString(aa1);
								}
							}
						}
						newString+=")";
					} else {
						newString = checkSqlParams.getString("WHERECLAUSE");
					}
					
					JSONArray arrXLTS = mSyncProcUtil.getTXMapJsonArray();
					for (int i=0; i < arrXLTS.length(); i++) {

						JSONArray array = arrXLTS.getJSONObject(i).getJSONArray("columns");
						for(int j = 0 ; j < array.length() ; j++){
							JSONObject obj = array.getJSONObject(j);
							String strOld             = obj.getString("old");
							String strNew             = obj.getString("new");

							if (newString.contains(strOld)) {
								newString = newString.replace(strOld, strNew);
							}

						}
					}
					
					checkSqlParams.put("WHERECLAUSE", newString);
					dbBackup.close();				
				}
			} else {
				Log.d("Sqlite Sync SaveAfter", "This part should be as usual");
			}
			
		    if (checkEntityName.equalsIgnoreCase("") || checkEntityName == null) {
	    		throw(new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing)));
		    }
		    
		    if (checkSqlParams == null) {
	    		throw(new RuntimeException(mContext.getString(R.string.runtime_missing_param_sql_params_missing)));
		    }
		    
		    if (PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "").equalsIgnoreCase(getOfflineDataOwnerToken())) {
	    	    //need to save the data
			    ContentValues values = new ContentValues();
			    Iterator<String> keys = checkSqlParams.keys();
			    //need to check if the serverNULLOption has been turned on or not.
			    String whereClause = null;
			    while(keys.hasNext()) {
					String checkFieldName = keys.next();
					String fieldVal;
					if (mAppPrefs.getBoolean("serverAllowsNullEnabled", false)) {
						if (checkSqlParams.isNull(checkFieldName)) {
							fieldVal = null;
						} else {
							fieldVal = checkSqlParams.getString(checkFieldName);
						}
					} else {
						if (checkSqlParams.isNull(checkFieldName)) {
							fieldVal = "";
						} else {
							fieldVal = checkSqlParams.getString(checkFieldName);
						}
					}
			    	if (!checkFieldName.equalsIgnoreCase("WhereClause")) {
			    		values.put(checkFieldName, fieldVal);
			    	} else {
			    		whereClause = fieldVal;
			    	}
			    }
			    //Set to dirty...
			    if (syncAction != null && syncAction.length()>0) {
			    	values.put("ISDIRTY", 1);
			    }
			    SQLiteDatabase db = this.getWritableDatabase();
		    	
		    	Log.d("Sqlite Sync DB", db.getPath());
		    	
		    	db.update(checkEntityName, values, whereClause, null);

				JSONObject jsonProcResultXML = new JSONObject();
				JSONArray processedResults = new JSONArray();
	
				String sSQL = "SELECT * FROM " + checkEntityName;
				if (whereClause != null && whereClause.length() > 0) {
					sSQL += " WHERE " + whereClause;
				}
				cursor = db.rawQuery(sSQL, null);
				
				//no matching row in the main DB: query and update the backup DB instead.
				if (cursor.getCount()==0) {
					SQLiteDatabase dbBackup = SQLiteDatabase.openDatabase(DB_PATH + "_BAK", null, SQLiteDatabase.OPEN_READWRITE);
					cursor = dbBackup.rawQuery(sSQL, null);
					
			    	dbBackup.update(checkEntityName, values, whereClause, null);
					
					dbBackup.close();						
				}
				
				while (cursor.moveToNext()) {
					JSONObject processedXML = new JSONObject();
					for (int aa = 0; aa < cursor.getColumnCount(); aa++) {
						if (!cursor.isNull(aa)) {
							processedXML.put(cursor.getColumnName(aa).toUpperCase(), cursor.getString(aa).replace("'", "''"));
						} else {
							if (mAppPrefs.getBoolean("serverAllowsNullEnabled", false)) {
								processedXML.put(cursor.getColumnName(aa).toUpperCase(), JSONObject.NULL);
							} else {
								processedXML.put(cursor.getColumnName(aa).toUpperCase(), "");
							}
						}
					}
					processedResults.put(processedXML);
				}
				
				jsonProcResultXML.put(checkEntityName, processedResults);
				
				cursor.close();
				
				if (syncAction != null && syncAction.length()>0) {
					//on sync action...
					File config = mContext.getCacheDir();
					String strEntityDefs = mContext.getString(R.string.offline_config_entity_defs_tag_name);
					String strEntity = mContext.getString(R.string.offline_config_entity_tag_name);
					String strSyncAction = mContext.getString(R.string.offline_config_sync_action_tag_name);
					String apiUrlPath = "//" + strEntityDefs + "/" + strEntity + "[@name='" + checkEntityName + "']/" + strSyncAction + "/ACTION[@name='" + syncAction + "']";
					String uniqueKeyColPath = "//" + strEntityDefs + "/" + strEntity + "[@name='" + checkEntityName + "']/" + "COLUMNS" + "/" + "COLUMN" + "[@uniquekey='Y']";
					Node uniqueKeyColName = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(config.toString(), "offlineconfig.xml", uniqueKeyColPath);
					String uniqueKeyColText = null;
					if (uniqueKeyColName != null) {
						uniqueKeyColText = uniqueKeyColName.getFirstChild().getNodeValue();
					}
					Node curAction = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(config.toString(), "offlineconfig.xml", apiUrlPath);
					if (curAction == null) {
						throw(new RuntimeException(mContext.getString(R.string.runtime_config_error)));
					}
					String transEntityName = EZMaxXMLUtil.getAttributeValue(curAction, "transentityname");
					String transEntityKey = EZMaxXMLUtil.getAttributeValue(curAction, "transentitykey");
					if (transEntityName.equalsIgnoreCase("")) {
						apiUrlPath = "//" + strEntityDefs + "/" + strEntity + "[@name='" + checkEntityName + "']/" + strSyncAction;
						curAction = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(config.toString(), "offlineconfig.xml", apiUrlPath);
						transEntityName = EZMaxXMLUtil.getAttributeValue(curAction, "transentityname");
						transEntityKey = EZMaxXMLUtil.getAttributeValue(curAction, "transentitykey");
					}
					JSONArray txResults = processedResults;

					String txKeyColValue = ((JSONObject) txResults.get(0)).getString(transEntityKey);
					String uniqueKeyColValue = ((JSONObject) txResults.get(0)).getString(uniqueKeyColText);
					if (txKeyColValue==null || txKeyColValue.length()==0) {
						throw (new RuntimeException(mContext.getString(R.string.runtime_transaction_error)));
					}
					
					JSONObject processEmmEntityProp = new JSONObject(sqlParams);
					processEmmEntityProp.put("URLSCHEMA", sUrlSchema);

					if (!bSkipSync && mSqliteSync.getSqliteIsRunning()) {
						String backupUniqueKeyString = uniqueKeyColText + " IN (";
						cursor = db.rawQuery("SELECT " + uniqueKeyColText + " FROM " + checkEntityName + " WHERE " + whereClause, null);
						while (cursor.moveToNext()) {
							for (int i = 0; i < cursor.getColumnCount(); i++) {
								if (i!=cursor.getColumnCount()-1) {
									backupUniqueKeyString+=cursor.getString(i) + ", ";
								} else {
									backupUniqueKeyString+=cursor.getString(i);
								}
							}
		    		    }
		    		    backupUniqueKeyString+=")";
						processEmmEntityProp.getJSONObject("sqlparams").put("WHERECLAUSE", backupUniqueKeyString);
					}
					String emmEntityTableParentKeyColName = getEMMEntityTableParentKeyCol(transEntityName, transEntityKey);

					if (emmEntityTableParentKeyColName!=null && emmEntityTableParentKeyColName.length()>0) {
						String parentTxKeyColValue = getEMMEntityTableTopLevelTxKeyVal(transEntityName, emmEntityTableParentKeyColName, transEntityKey, txKeyColValue, null);
						
						if (parentTxKeyColValue!= null && parentTxKeyColValue.length()>0) {
							//store the transaction under the top level txKeyValue.
							storeEMMUserTransactions(checkEntityName, uniqueKeyColValue, jsonProcResultXML.toString(), transEntityName, parentTxKeyColValue, syncAction, processEmmEntityProp.toString(), bSkipSync, UserToken, multiUserRecs, null);
						} else {
							storeEMMUserTransactions(checkEntityName, uniqueKeyColValue, jsonProcResultXML.toString(), transEntityName, txKeyColValue, syncAction, processEmmEntityProp.toString(), bSkipSync, UserToken, multiUserRecs, null);
						}
						
						markEMMEntityTableAllParentsDirty(transEntityName, emmEntityTableParentKeyColName, transEntityKey, txKeyColValue, null);
					} else {
						
						storeEMMUserTransactions(checkEntityName, uniqueKeyColValue, jsonProcResultXML.toString(), transEntityName, txKeyColValue, syncAction, processEmmEntityProp.toString(), bSkipSync, UserToken, multiUserRecs, null);
						
						//mark the transaction entity row dirty as well.
						if (!checkEntityName.equalsIgnoreCase(transEntityName)) {
							cursor = db.rawQuery("SELECT * FROM " + transEntityName + " WHERE " + transEntityKey + " = ?", new String[] { txKeyColValue });
							if (cursor.getCount() > 0) {
								String dirtySql = "UPDATE " + transEntityName;
								dirtySql += " SET ISDIRTY = 1";									
								String whereSql = " WHERE " + transEntityKey + " = ?"; 
								
								db.execSQL(dirtySql + whereSql, new Object[] { txKeyColValue });
								
							}
							cursor.close();
						}
					}
				}
				return jsonProcResultXML.toString();
			} else {
				if (syncAction != null && syncAction.length()>0) {
					throw (new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up)));
				}
				return null;
			}
		} catch (Exception e)
		{
			Log.d("Sqlite Sync Update", e.toString());
			throw (new RuntimeException(e));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
  
	//replace the values found in the TX map with their new values; returns an empty object on error.
	public JSONObject updateJSON(JSONObject jsonOri, JSONArray arrMap) {
		JSONObject newJSON = new JSONObject();
		try {
			Iterator<String> keys = jsonOri.keys();
			while(keys.hasNext()) {
			    String key = keys.next();
			    String val = jsonOri.getString(key);
			    for (int i = 0; i < arrMap.length(); i++) {
			    	
			    	JSONArray array = arrMap.getJSONObject(i).getJSONArray("columns");
			    	for(int j = 0 ; j < array.length() ; j++){
			    		JSONObject obj = array.getJSONObject(j);
			    		String strColumnText      = obj.getString("column");
			    		String strOld             = obj.getString("old");
			    		String strNew             = obj.getString("new");

				    	if (val.equalsIgnoreCase(strOld)) {
				    		jsonOri.put(key, strNew);
				    	}
		    		}
			    }
			}
		} catch (Exception e) {
			Log.d("Sqlite Sync UpdateJson", e.toString());
			jsonOri = newJSON;
		}
		return jsonOri;
	}
}
