/*
 * Writes offline records into a local SQLite store and registers sync actions for them.
 * sqliteInsertOfflineDB parses one JSON action and checks that the current user token matches the
 * owner of the offline data and that the target table exists. It then fills the column values,
 * inserts the row and reads it back as JSON. For sync actions it then reads offlineconfig.xml in
 * the cache directory to find the transaction entity and passes the row on to
 * storeEMMUserTransactions. execActionsOfflineSQLDB runs a JSON array of actions one at a time and
 * collects a status for each. Both methods read the static mContext and mAppPrefs, which must be
 * set before any call.
 */
package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

/**
 * Subclass of SQLiteOpenHelper whose shown methods use the static context and preferences plus the
 * database or helper calls they are given.
 */
public class EZMaxDBHelper extends SQLiteOpenHelper {

	private static Object object = new Object();
	/**
	 * Supplies the serverAllowsNullEnabled flag, which decides whether JSON nulls become SQL NULL
	 * or empty strings, both on insert and in the returned JSON.
	 */
	private static SharedPreferences mAppPrefs;
	private static Context mContext;

	/**
	 * Returns the inserted row as {entityname: [row]}. It returns null when the offline data
	 * belongs to another user token and no sync action was given. Every failure, including checked
	 * JSON errors, is rethrown wrapped in a RuntimeException. The caller owns db; cursors opened
	 * here are also closed in the finally block.
	 */
	public String sqliteInsertOfflineDB(String jsonparams, boolean isBatchEntity, String syncaction_ref, JSONArray batchEntityref, SQLiteDatabase db) {
		String rtnJSONObject		= null;
		String entityname			= null;
		String uniqueidstr			= null;
		Cursor c					= null;
		Cursor dbCursor1			= null;
		JSONObject sqlparamsJSON	= null;
		String syncaction    		= null;
		try {
			JSONObject actionItem = new JSONObject(jsonparams);
			entityname = actionItem.getString("entityname");
			
			
			// The syncaction key must be present but may be JSON null; null or empty means a plain
			// insert with no key generation and no transaction bookkeeping.
			if(!actionItem.has("syncaction"))
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
			else if (actionItem.has("syncaction") && !actionItem.isNull("syncaction") )
				syncaction = actionItem.getString("syncaction"); 
					
			sqlparamsJSON = actionItem.getJSONObject("sqlparams");
			if(entityname.equalsIgnoreCase("") || entityname == null)
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));
			else if(sqlparamsJSON == null)
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_sql_params_missing));
			
				ContentValues initialValues = new ContentValues();
				String userToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "");
				// Offline data belongs to another user: sync actions are refused, plain inserts are skipped
				if(!userToken.equalsIgnoreCase(getOfflineDataOwnerToken())){
					if(syncaction != null && syncaction.length() > 0)
						throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
					return null;
				}
				
				// The entity name is later concatenated into SQL text, so it must first match an
				// existing table in sqlite_master, ignoring case.
				if(!isExistingTable(db, entityname))
					throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));
				
				File cacheDir						= mContext.getCacheDir();
				String configDefsTagName 			= mContext.getString(R.string.offline_config_entity_defs_tag_name);
				String configEntityTagName 			= mContext.getString(R.string.offline_config_entity_tag_name);
				String	filename 					= "offlineconfig.xml";
				// Finds the COLUMN marked uniquekey='Y' for this entity; its text names the column
				// whose value is copied into TBL_LOCAL after the insert.
				String xpathStr						= "//" + configDefsTagName + "/" + configEntityTagName + "[@name=" +  toXPathLiteral(entityname) + "]" + 
														"/COLUMNS/COLUMN[@uniquekey='Y']";
				Node offlineConfigNode				= EZMaxXMLUtil.getXmlNodeFromFilebyXPath(cacheDir.toString(), filename, 
																		xpathStr);
				// With no such node uniqueKeyCol stays null, no column name matches it, and
				// nothing is written to TBL_LOCAL.
				String uniqueKeyCol					= offlineConfigNode == null ? null : offlineConfigNode.getFirstChild().getNodeValue();
			if(syncaction != null && syncaction.length() > 0){
						// Each refkeycolumn registered for this entity and user gets a value: the
						// JSON value if non-empty, otherwise the result of
						// getEMMEntityTableNextKey. E.g. WONUM:"" or a missing WONUM takes the
						// generated key, while WONUM:"W1" keeps W1.
						dbCursor1 = db.rawQuery("SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and usertoken = ?", new String[] { entityname, userToken });
						if (dbCursor1.getCount() > 0){
						   while (dbCursor1.moveToNext()) {
							   String col = dbCursor1.getString(dbCursor1.getColumnIndex("refkeycolumn"));
							   if(col != null && col.length() > 0){
								   if(sqlparamsJSON.has(col)){
									   String strValNotProvided = sqlparamsJSON.isNull(col) ? "" :sqlparamsJSON.getString(col);
									   if(strValNotProvided.length() == 0) 
										   initialValues.put(col, getEMMEntityTableNextKey(entityname,col,userToken,db));
									   else
										   initialValues.put(col, strValNotProvided);
								   }else
									   initialValues.put(col, getEMMEntityTableNextKey(entityname,col,userToken,db));
							   }
						   }
						}
					    dbCursor1.close();	
						Iterator<?> keys2 = sqlparamsJSON.keys();
					    while (keys2.hasNext()) {
					        String key = (String) keys2.next();
					        String val = null;	        
					        // A JSON null becomes SQL NULL only when serverAllowsNullEnabled is
					        // true; otherwise it becomes an empty string.
					        if(sqlparamsJSON.isNull(key))
					        	val = mAppPrefs.getBoolean("serverAllowsNullEnabled", false)?null:"";
					        else
					        	val = sqlparamsJSON.getString(key);
								// Reference-key columns were already filled above, so they are
								// skipped here and the generated value is kept; this runs one
								// lookup query per JSON key.
								dbCursor1 = db.rawQuery("SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and refkeycolumn = ? and usertoken = ?", new String[] { entityname, key, userToken });
								if (dbCursor1.getCount() == 0){
									initialValues.put(key, val);
								}
							dbCursor1.close();
					    }
					    // Only inserts made for a sync action set ISDIRTY here.
					    initialValues.put("ISDIRTY", 1);
			}else{
					// Plain inserts copy every JSON key as a column, with no key generation.
					Iterator<String> keys = sqlparamsJSON.keys();
				    while(keys.hasNext()) {
				        String key = keys.next();
				        String val = null;	        
				        if(sqlparamsJSON.isNull(key))
				        	val = mAppPrefs.getBoolean("serverAllowsNullEnabled", false)?null:"";
				        else
				        	val = sqlparamsJSON.getString(key);
				        initialValues.put(key, val);
				    }
			}	
			// db.insert returns -1 instead of throwing when the insert fails, and the ROWID query
			// below then finds no row.
			long newId = db.insert(entityname, null, initialValues);
			
			JSONObject rtnJSON = new JSONObject();
			JSONArray rtn_array_entity = new JSONArray();
			
			// Reads the row back so the result includes column defaults and generated values.
			// Column names are upper-cased, non-null values have single quotes doubled, and nulls
			// follow the serverAllowsNullEnabled rule.
			c = db.rawQuery("SELECT * FROM " + entityname + " WHERE ROWID = " + String.valueOf(newId) , null);
			uniqueidstr = null;
			while (c.moveToNext()) {
                int count = c.getColumnCount();
                JSONObject obj = new JSONObject();
                for (int index = 0; index < count; index++) {
                    if (!c.isNull(index)) {
                        String key1 = c.getColumnName(index)
                                .toUpperCase();
                        String val1 = c.getString(index).replace("'", "''");
                        obj.put(key1, val1);
                        if(c.getColumnName(index).equalsIgnoreCase(uniqueKeyCol)){
                        	uniqueidstr = c.getString(index).replace("'", "''");
                        }
                    }else{
                    	String key1 = c.getColumnName(index)
                                .toUpperCase();
                    	if(mAppPrefs.getBoolean("serverAllowsNullEnabled", false))
                    		obj.put(key1, JSONObject.NULL);
                    	else
                    		obj.put(key1, "");
                    }
                }
                rtn_array_entity.put(obj);
            }
            rtnJSON.put(entityname, rtn_array_entity);
            c.close();
			rtnJSONObject = rtnJSON.toString();
			
			// Records the new row's unique-key value in TBL_LOCAL, together with the entity name
			// and the user token.
			if (uniqueidstr != null && uniqueidstr.length() > 0){
				ContentValues initialValues2 = new ContentValues();
				initialValues2.put("entityname", entityname);
				initialValues2.put("usertoken", userToken);
				initialValues2.put("emm01", uniqueidstr);
				db.insert("TBL_LOCAL", null, initialValues2);
			}
			
			if(syncaction != null && syncaction.length() > 0){
				// Finds the ACTION element for this syncaction under the entity's sync-action tag.
				// Its transentityname and transentitykey attributes name the table and key column
				// the transaction is stored against. A missing ACTION is reported as a
				// configuration error.
				String xpathStr2						= "//" + configDefsTagName + "/" + configEntityTagName + "[@name=" +  toXPathLiteral(entityname) + "]" + 
						"/" + mContext.getString(R.string.offline_config_sync_action_tag_name) + 
						"/ACTION[@name=" + toXPathLiteral(syncaction)  + "]";
				Node offlineConfigNode2						= EZMaxXMLUtil.getXmlNodeFromFilebyXPath(cacheDir.toString(), filename, 
								xpathStr2);
				String transentityname = null;	
				String transentitykey = null;	
				if(offlineConfigNode2 != null){
					transentityname = EZMaxXMLUtil.getAttributeValue(offlineConfigNode2, "transentityname");
					transentitykey 	= EZMaxXMLUtil.getAttributeValue(offlineConfigNode2, "transentitykey");
				}else
					throw new RuntimeException(mContext.getString(R.string.runtime_config_error));
				
				
				// An ACTION with an empty transentityname falls back to the attributes of the
				// enclosing sync-action element.
				if(transentityname.equalsIgnoreCase("")){
					String xpathStr3						= "//" + configDefsTagName + "/" + configEntityTagName + "[@name=" +  toXPathLiteral(entityname) + "]" + 
																		"/" + mContext.getString(R.string.offline_config_sync_action_tag_name) ;
					Node offlineConfigNode3				= EZMaxXMLUtil.getXmlNodeFromFilebyXPath(cacheDir.toString(), filename, 
									xpathStr3);
					transentityname = EZMaxXMLUtil.getAttributeValue(offlineConfigNode3, "transentityname");
					transentitykey 	= EZMaxXMLUtil.getAttributeValue(offlineConfigNode3, "transentitykey");
				}
				// The transaction key value is read from the returned JSON, so transentitykey must
				// match an upper-cased column name of the inserted row; getString throws if it
				// does not.
				JSONObject j = (JSONObject) rtn_array_entity.get(0);
				String transentitykeyval = j.getString(transentitykey);
				if(transentitykeyval == null || transentitykeyval.length() == 0)
					throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
				
				// Find EMM Entity ParentKeyCol
				String parentkeycol = getEMMEntityTableParentKeyCol(transentityname, transentitykey);
	        	// When the transaction entity has a parent key column, the transaction is stored
	        	// against the top-level key value if one is found, otherwise against the row's own
	        	// key. Either way, markEMMEntityTableAllParentsDirty then runs for the chain.
	        	if (parentkeycol != null && parentkeycol.length() > 0){
        			String parentkeyval = getEMMEntityTableTopLevelTxKeyVal(transentityname, parentkeycol, transentitykey, transentitykeyval, db);
        			if (parentkeyval != null && parentkeyval.length() > 0)
        				storeEMMUserTransactions(entityname, uniqueidstr, rtnJSON.toString(), transentityname, parentkeyval, syncaction, jsonparams, isBatchEntity, syncaction_ref, batchEntityref, db);
        			else
        				storeEMMUserTransactions(entityname, uniqueidstr, rtnJSON.toString(), transentityname, transentitykeyval, syncaction, jsonparams, isBatchEntity, syncaction_ref, batchEntityref, db);
	        		markEMMEntityTableAllParentsDirty(transentityname, parentkeycol, transentitykey, transentitykeyval, db);
        		}else {
        			storeEMMUserTransactions(entityname, uniqueidstr, rtnJSON.toString(), transentityname, transentitykeyval, syncaction, jsonparams, isBatchEntity, syncaction_ref, batchEntityref, db);
    				// With no parent column, the matching row of the transaction entity is set
    				// ISDIRTY, unless that entity is the table just inserted into, whose new row
    				// already has ISDIRTY = 1.
    				if(!entityname.equalsIgnoreCase(transentityname)){
    					dbCursor1 = db.rawQuery("SELECT * FROM " + transentityname + " WHERE " + transentitykey + " = ?", new String[] { transentitykeyval });
    					if(dbCursor1.getCount()>0){
    						StringBuilder tempQuery =  new StringBuilder("UPDATE "+ transentityname);
    						tempQuery.append(" SET ISDIRTY = 1");
    						tempQuery.append(" WHERE " + transentitykey + " = ?");
    						    db.execSQL(tempQuery.toString(), new Object[] { transentitykeyval });
    					}
                        dbCursor1.close();
    				}
        			
				}
			}
		
		} catch (Exception e1) {
			// Wraps every error, including the RuntimeExceptions thrown above, so the resource
			// message reaches the caller as the cause.
			throw new RuntimeException(e1);
		}finally{
			// Closes any cursor left open when an exception is thrown partway through.
			if(c != null)
				c.close();
			if(dbCursor1 != null)
				dbCursor1.close();
		}
		return rtnJSONObject;
	}
	
	/**
	 * Returns true when a table of that name exists, matching without regard to case; the cursor
	 * is closed on every path.
	 */
	private static boolean isExistingTable(SQLiteDatabase db, String name) {
		Cursor t = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE", new String[] { name });
		try {
			return t.moveToFirst();
		} finally {
			t.close();
		}
	}
	
	/**
	 * Quotes a value as an XPath string literal, which has no escape syntax. A value with no
	 * single quote is wrapped in single quotes, otherwise one with no double quote is wrapped in
	 * double quotes. A value with both becomes a concat of pieces, with each ' emitted as "'";
	 * e.g. a'b"c becomes concat('a',"'",'b"c').
	 */
	private static String toXPathLiteral(String value) {
		if (value.indexOf('\'') < 0)
			return "'" + value + "'";
		if (value.indexOf('"') < 0)
			return "\"" + value + "\"";
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	/**
	 * Sends each action to updateOfflineSQLDB or insertOfflineSQLDB according to dbaction and
	 * returns one status per action, in input order. A failing action records its message under
	 * error and the remaining actions still run. A missing required key or unparsable input aborts
	 * the whole call.
	 */
	public String execActionsOfflineSQLDB(String entityactions, String eztaskkey)	{
		try {
			JSONArray currentAction = new JSONArray();
			JSONArray entityActions = new JSONArray(entityactions);
			for (int i = 0; i < entityActions.length(); i++) {
				JSONObject jsonObject = entityActions.getJSONObject(i);
				if(jsonObject == null)
					continue;
				if(!jsonObject.has("entityname") || jsonObject.isNull("entityname"))
					throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_entity_missing));
				// Unlike entityname and dbaction, syncaction may be JSON null; only a missing key
				// is rejected.
				if(!jsonObject.has("syncaction"))
					throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
				if(!jsonObject.has("dbaction")|| jsonObject.isNull("dbaction"))
					throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_dbaction_missing));
				String entityname = jsonObject.getString("entityname");
				String syncaction = (!jsonObject.has("syncaction") || jsonObject.isNull("syncaction"))?null:jsonObject.getString("syncaction");
				String dbaction = jsonObject.getString("dbaction");
				JSONObject currentActionStatus = new JSONObject();
				JSONObject updateresult = null;
                try {
                	// Any other dbaction leaves updateresult null, which gives a status with
                	// neither entity nor error.
                	if(dbaction.equalsIgnoreCase("UPDATE"))
                    	updateresult = new JSONObject(updateOfflineSQLDB(jsonObject.toString(), false, null,null, eztaskkey));
	                else if(dbaction.equalsIgnoreCase("INSERT"))
	                	updateresult = new JSONObject(insertOfflineSQLDB(jsonObject.toString(), false, null,null, eztaskkey));
                	if(updateresult != null)
                		currentActionStatus.put("entity",updateresult);
               } catch (Exception e) {
				currentActionStatus.put("error", e.getMessage());
               }finally{
            	   // The finally block makes every status carry its entity name, sync action and
            	   // database action, whether the action succeeded or failed.
            	   currentActionStatus.put("entityname", entityname);
            	   currentActionStatus.put("syncaction", syncaction);
            	   currentActionStatus.put("dbaction", dbaction);
               }
               currentAction.put(currentActionStatus);
            }
			return currentAction.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
}
