package com.renreno.emmoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EZMaxOfflineSyncProcUtil {

	private static boolean isResourceUpdated = false;
	private static boolean isTempUpdated = false;	
	private static boolean isNeedKilled = false;
	private static boolean isNeedFreezeUI = false;
	
	private String DB_PATH_BAK = null;
	private Context mAppContext = null;
	private Document mXmlOfflineConfig = null;
	private String mLoginUserToken = null;
	
	private String mDBTxServerTimeStamp = null;
	private String mDBTxServerTSFormat = null;	
	private int mDBDownloadTryLimt = 6;
	private long mPollInterval = 0;
	private int mFileExpDays = 30;
	private Hashtable<String,ArrayList<String>> mProcessedTxMap = null;
	public static JSONArray jsonMapResultArr = null;

	
	public boolean updateTempForSuccessTrans() {
		
		boolean isSuccess = false;
		
		try {
							
			String entityName = null;
			String txEntityName = null;
			
			Cursor txcursor = null;
			Cursor tempcursor = null;
			
			ArrayList<String> filterCols = null;
			
			String uniqueKeyColName = null;
			Hashtable<String,String> parentKeyColMap = null;
			ArrayList<String> relationKeysArr = null;
			
			Hashtable<String,String> uniqueValuesCheck = new Hashtable<String,String>();
			Hashtable<String,String> parentKeyValuesCheck = new Hashtable<String,String>();
			Hashtable<String,String> relationValuesCheck = new Hashtable<String,String>(); 
			
			ContentValues locRecord = null;
					
			SQLiteDatabase mergedDb = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			
			SQLiteDatabase offlineDb = SQLiteDatabase.openDatabase(
					DB_PATH_BAK, null,
					SQLiteDatabase.OPEN_READWRITE);
			
			if(jsonMapResultArr != null) {
				
				processTxMap();
				
				mergedDb.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
				
				updateEMMDocInfo(mergedDb, true);
				
				
				txcursor = mergedDb.rawQuery("SELECT * FROM OrigDB.TBL_TRANS WHERE _id NOT IN" +
						" ( SELECT _id FROM main.TBL_TRANS" + 
						") AND usertoken = ?", new String[] { String.valueOf(mLoginUserToken) });

				while(txcursor.moveToNext()){
					
					//Get the entityname and entityid from TBL_TRANS
						
					entityName = txcursor.getString(txcursor.getColumnIndex("entityname"));
					String entityId = txcursor.getString(txcursor.getColumnIndex("entityid"));
					txEntityName =  txcursor.getString(txcursor.getColumnIndex("transentityname"));
					uniqueKeyColName = getUniqueKeyColumn(entityName);
					parentKeyColMap = getParentKeyColPair(entityName);
					relationKeysArr = getRelationshipArray(entityName);
					filterCols = mProcessedTxMap.get(entityName);
					
					if(!(entityName.equalsIgnoreCase(txEntityName))){
						if(filterCols != null){
							//Adding TransEntity Name columns to existing entity name columns
							if(mProcessedTxMap.get(txEntityName) != null){
								filterCols.addAll(mProcessedTxMap.get(txEntityName));
							}else{
								Log.d("Sqlite Sync Cols","There is no columns for TxEntityName");
							}
						}else{
							//Assign the TransEntity Name columns
							filterCols = mProcessedTxMap.get(txEntityName);
						}
					}
					
					uniqueValuesCheck.clear();
					parentKeyValuesCheck.clear();
					relationValuesCheck.clear();
					
					if(filterCols != null) {
					
						//Step 1 : Compare the values from Local and Main
						
						for (int k = 0; k < filterCols.size(); k++) {
							tempcursor = mergedDb.rawQuery("SELECT " + quoteIdentifier(filterCols.get(k)) + " FROM " + 
									"OrigDB." + entityName + " WHERE " + uniqueKeyColName + "=?", new String[] { String.valueOf(entityId) });	
							
							while (tempcursor.moveToNext())  {
							String updatedRow = tempcursor.getString(tempcursor.getColumnIndex(filterCols.get(k))) == null ? "null" : tempcursor.getString(tempcursor.getColumnIndex(filterCols.get(k)));
							uniqueValuesCheck.put(filterCols.get(k), updatedRow);
							}	
						}
					}
						
					//Step 2 : Get the Parent Key Values
					
					Enumeration<String> parentKeyEnum = parentKeyColMap.keys();
					
					String getValue = null;
					
					while(parentKeyEnum.hasMoreElements()) {
						
						String column = null;																			
						column = (String) parentKeyEnum.nextElement();
						getValue = parentKeyColMap.get(column);
						
						tempcursor = mergedDb.rawQuery("SELECT " + getValue + " FROM " + 
								"OrigDB." + entityName + " WHERE " + uniqueKeyColName + " =?", new String[] { String.valueOf(entityId) });	
						

						while(tempcursor.moveToNext()) {
						    
							String ParentKeyValue = tempcursor.getString(tempcursor.getColumnIndex(getValue)) == null ? "null" : tempcursor.getString(tempcursor.getColumnIndex(getValue));
							parentKeyValuesCheck.put(getValue, ParentKeyValue);
						}
					}
					
					//Step 3 : Get the Related Keys
					
					for(int i = 0; i < relationKeysArr.size(); i++) {
						
						String relationShipName = relationKeysArr.get(i);
						String[] splitString = relationShipName.split("_");
						
						tempcursor = mergedDb.rawQuery("SELECT " + splitString[0] + " FROM " +
								"OrigDB." + entityName + " WHERE " + uniqueKeyColName + " =?", new String[] { String.valueOf(entityId) });
						
						while(tempcursor.moveToNext()) {
							
							String relatedKeyValue = tempcursor.getString(tempcursor.getColumnIndex(splitString[0])) == null ? "null" : tempcursor.getString(tempcursor.getColumnIndex(splitString[0]));
							relationValuesCheck.put(relationShipName, relatedKeyValue);
						}
					}
					
					
					//Step 4 : Compare ContentValues With Base Tables
					
					ContentValues baseValues = new ContentValues();
					
					//Compare and Update the base table column values
					
					String whereClause = null;
					String[] whereArgs = null;
					String rowValue = null;
					if(filterCols != null) {
						for(int k = 0; k < filterCols.size(); k++) {
							String oldValue = null;
							String newValue = null;
							String colName = null;
							for(int intEZMaxTransID = 0; intEZMaxTransID < jsonMapResultArr.length(); intEZMaxTransID++) {
								
								JSONObject innerObject = jsonMapResultArr.getJSONObject(intEZMaxTransID);
								
								String entityNameValue = innerObject.getString("entityname");
									
								if(entityNameValue.equalsIgnoreCase(entityName)||entityNameValue.equalsIgnoreCase(txEntityName)) {
									
									JSONArray columnArray = innerObject.getJSONArray("columns");
									
									for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
										
										JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
										
										colName = nextObjects.getString("column");											
										newValue = nextObjects.getString("new");		
										oldValue = nextObjects.getString("old");	
										
										if(filterCols.get(k).equalsIgnoreCase(colName)) {
												
											if(uniqueValuesCheck.size() > 0) {
												
												if(uniqueValuesCheck.containsKey(filterCols.get(k))) {
													
													if(oldValue.equalsIgnoreCase(uniqueValuesCheck.get(filterCols.get(k)))) {
													
														if(colName.equalsIgnoreCase(uniqueKeyColName)) {
																baseValues.put(colName, newValue);
																whereClause = colName + "=?";
																whereArgs = new String[] { oldValue };
																rowValue = newValue;
															
														}else {
															baseValues.put(colName, newValue);
														}
													}	
												}
											}
										}	
									}
									
								}
							}		
						}
					}
					
					//Search for the Parent Key Values from JSON
					
					parentKeyEnum = parentKeyColMap.keys();
					String parentKey = null;
					
					while(parentKeyEnum.hasMoreElements()) {
						
						parentKey = (String) parentKeyEnum.nextElement();
						String colName = null;
						String oldValue = null;
						String newValue = null;
						
						for(int intEZMaxTransID = 0; intEZMaxTransID < jsonMapResultArr.length(); intEZMaxTransID++) {
							
							JSONObject innerObject = jsonMapResultArr.getJSONObject(intEZMaxTransID);
							
							String entityNameValue = innerObject.getString("entityname");
								
							if(entityNameValue.equalsIgnoreCase(entityName)||entityNameValue.equalsIgnoreCase(txEntityName)) {
																	
								JSONArray columnArray = innerObject.getJSONArray("columns");
								
								for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
									
									JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
									
									colName = nextObjects.getString("column");											
									newValue = nextObjects.getString("new");		
									oldValue = nextObjects.getString("old");	
									
									if(parentKey.equalsIgnoreCase(colName)) {
										
										if(parentKeyValuesCheck.size() > 0) {
											
											if(oldValue.equalsIgnoreCase(parentKeyValuesCheck.get(parentKeyColMap.get(parentKey)))) {
											
												baseValues.put(parentKeyColMap.get(parentKey), newValue);										
											}
										}
									}
								}
								
							}else {
								break;
							}
						}
					}
					
					//Search for the Relation Key Values from JSON
					
					Hashtable<String,String> relatedKeysUpd = new Hashtable<String,String>();
					
					for(int i = 0; i < relationKeysArr.size(); i++) {
						
						String relationShipName = relationKeysArr.get(i);
						
						String[] splitRelationDetails = relationShipName.split("_");
						String valuesOfRelationEntity = splitRelationDetails[1];
						String valuesOfRelationCol = splitRelationDetails[2];
						String colName = null;
						String oldValue = null;
						String newValue = null;
						
						for(int intEZMaxTransID = 0; intEZMaxTransID < jsonMapResultArr.length(); intEZMaxTransID++) {
							
							JSONObject innerObject = jsonMapResultArr.getJSONObject(intEZMaxTransID);
							
							String entityNameValue = innerObject.getString("entityname");
							
	
							if(entityNameValue.equalsIgnoreCase(valuesOfRelationEntity)) {
								
								JSONArray columnArray = innerObject.getJSONArray("columns");
										
							
								for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
									
									JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
									
									colName = nextObjects.getString("column");											
									newValue = nextObjects.getString("new");		
									oldValue = nextObjects.getString("old");	
									
									if(valuesOfRelationCol.equalsIgnoreCase(colName)) {
										
										if(oldValue.equalsIgnoreCase(relationValuesCheck.get(relationShipName))) {
											
											relatedKeysUpd.put(relationShipName, newValue);
										}
									}
								}
							}
						}						
					}				
					
					Enumeration<String> enumRelatedKeyUpd = relatedKeysUpd.keys();
					
					//Update the Relation Columns before the base row, while its old key still matches
					while(enumRelatedKeyUpd.hasMoreElements()) {
											
						String relationKey = enumRelatedKeyUpd.nextElement();
						
						String[] splitKey = relationKey.split("_");
							
						ContentValues updRelation = new ContentValues();
						
						updRelation.put(splitKey[0], relatedKeysUpd.get(relationKey));
						mergedDb.update("main." + entityName, updRelation, whereClause, whereArgs);
						
					}
					
					mergedDb.update("main." + entityName, baseValues, whereClause, whereArgs);
					
					//updating TBL_Local Table
						
					locRecord = new ContentValues();
						
					locRecord.put("entityname", entityName);
					locRecord.put("usertoken", mLoginUserToken);
					locRecord.put("emm01", rowValue);
					locRecord.put("emm02", "AUTOSYNC");
						
					mergedDb.insert("main.TBL_LOCAL", null, locRecord);
				}
							
				mergedDb.execSQL("DETACH OrigDB");
				setIsTempUpdated(true);
			}
			
			isSuccess = true;
				
		}catch(Exception e) {
			
			Log.d("Sqlite Sync UpdateTemp", e.toString());
		}
	
		return isSuccess;				
		
	}
	
	
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	public void updateEMMDocInfo(SQLiteDatabase db, boolean approach) {
		
		try {
						
			
			String docOwnerID = null;
			String newValue = null;
			String oldValue = null;
			String docId = null;
			
			ContentValues docCont = new ContentValues();
			
			Cursor cr = db.rawQuery("SELECT _id, ownerentityid FROM OrigDB.EMMDOCINFO", null);
			
			while(cr.moveToNext()) {
				
				docCont.clear();
				
				docId = cr.getString(cr.getColumnIndex("_id"));
				docOwnerID = cr.getString(cr.getColumnIndex("ownerentityid"));
				
				for(int i = 0; i < jsonMapResultArr.length(); i++) {
					JSONObject innerObj = jsonMapResultArr.getJSONObject(i);
					JSONArray colArray = innerObj.getJSONArray("columns");					

					for(int k = 0; k < colArray.length(); k++) {
						
						JSONObject ownerIDObj = colArray.getJSONObject(k);
						newValue = ownerIDObj.getString("new");
						oldValue = ownerIDObj.getString("old");
						
						if(docOwnerID.equalsIgnoreCase(oldValue)) {
							docCont.put("ownerentityid", newValue);
						}	
					}
					
				}
				
				if(docCont.size() > 0) {
					
					if(!approach) {
						db.update("OrigDB.EMMDOCINFO", docCont, "_id =?", new String[] { String.valueOf(docId) });
					}else {
						db.update("main.EMMDOCINFO", docCont, "_id =?", new String[] { String.valueOf(docId) });
					}
				}
			}
			
		}catch(Exception e) {
			
			Log.d("Sqlite Sync EMMDOC", e.toString());
		}
		
		return;
		
	}
	

	public void processTxMap() {
	
		try {
			
			ArrayList<String> columnNames = null;
			
			JSONObject innerObject = null;
			
			String entityNameValue = null;
			
			mProcessedTxMap = new Hashtable<String,ArrayList<String>>();
			
			for(int i = 0; i < jsonMapResultArr.length(); i++) {
				
				columnNames = new ArrayList<String>();
				
				innerObject = jsonMapResultArr.getJSONObject(i);
					
				entityNameValue = innerObject.getString("entityname");
				JSONArray columnArray = innerObject.getJSONArray("columns");
					
				for(int intJsonArr = 0; intJsonArr < columnArray.length(); intJsonArr++) {
						
					JSONObject nextObjects = columnArray.getJSONObject(intJsonArr);
						
					String colName = nextObjects.getString("column");				
					columnNames.add(colName);
				}
								
				if(!mProcessedTxMap.containsKey(entityNameValue)) {
					mProcessedTxMap.put(entityNameValue, columnNames);
				}
			}
			
			Log.d("Sqlite Sync ProcessMap", mProcessedTxMap.toString());
			
		}catch(Exception e) {
			
			Log.d("Sqlite Sync ProcessMap",  e.toString());
		}
		
	}
	
	
	public boolean deleteFromLocal() {
		
		boolean isSuccess = false;
		
		try {
			
			Cursor cursor = null;
			
			String entityName = null;
			String recordId = null;
			String colName = null;
			
			SQLiteDatabase mergedDb = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
			
			mergedDb.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
			
			cursor = mergedDb.rawQuery("SELECT * FROM main.TBL_LOCAL WHERE emm02 = 'AUTOSYNC'", null);
			
			while(cursor.moveToNext()) {
									
				recordId = cursor.getString(cursor.getColumnIndex("emm01"));
				entityName = cursor.getString(cursor.getColumnIndex("entityname"));	
				colName = getUniqueKeyColumn(entityName);
				
				Cursor cr = mergedDb.rawQuery("SELECT * FROM OrigDB." + entityName + " WHERE " + colName + " = ?", new String[] { String.valueOf(recordId) }); 
			
				if(cr.getCount() > 0) { 
					
					Log.d("Sqlite Sync Local", "Record Exists");
					mergedDb.execSQL("DELETE FROM OrigDB." + entityName + " WHERE " + colName + " = ?", new Object[] { String.valueOf(recordId) });
					mergedDb.execSQL("DELETE FROM OrigDB.TBL_LOCAL WHERE emm02 = 'AUTOSYNC'");
				}		
			}	
			
			mergedDb.execSQL("DETACH OrigDB");
			
			mergedDb.close();
			
			isSuccess = true;
			
		}catch(Exception e) {
			
			Log.d("Sqlite Sync DeleteLocal",e.toString());
		}
		
		return isSuccess;
	}
	
	public List<String> getEntitySelectionTables(SQLiteDatabase db) {

		List<String> tableList = new ArrayList<String>();
		
		try{		
	  		
        	String entityNodeTagName = mAppContext.getString(R.string.offline_config_entity_tag_name);
        	//Entity Tables
            NodeList entityNodes = mXmlOfflineConfig.getElementsByTagName(entityNodeTagName);
        	
            if(entityNodes.getLength() > 0){
            	Node node = null;
                for (int j = 0; j < entityNodes.getLength(); j++) {
                    node = entityNodes.item(j);
                    tableList.add(EZMaxXMLUtil.getAttributeValue(node, "name"));
                }            	
            }
            //Selection Tables
        	String selNodeTagName = mAppContext.getString(R.string.offline_config_selection_tag_name);
            NodeList selNodes = mXmlOfflineConfig.getElementsByTagName(selNodeTagName);
            
            if(selNodes.getLength() > 0){
            	Node node = null;
                for (int j = 0; j < selNodes.getLength(); j++) {
                    node = selNodes.item(j);
                    tableList.add(EZMaxXMLUtil.getAttributeValue(node, "name"));
                }            	
            }
            
        }catch(Exception e){
        	throw new RuntimeException(e.toString());
        }
		
		
		return tableList;
		
	}
	
	public boolean getIsResourceUpdated() {
		return isResourceUpdated;
	}
	public void setIsResourceUpdated(boolean isResourceUpdated) {
		this.isResourceUpdated = isResourceUpdated;
	}
	
	public boolean getIsTempUpdated() {
		return isTempUpdated;
	}

	public void setIsTempUpdated(boolean isTempUpdated) {
		this.isTempUpdated = isTempUpdated;
	}
	public String getmDBTxServerTimeStamp() {
		return mDBTxServerTimeStamp;
	}

	public void setmDBTxServerTimeStamp(String mDBTxServerTimeStamp) {
		this.mDBTxServerTimeStamp = mDBTxServerTimeStamp;
	}

	public String getmDBTxServerTSFormat() {
		return mDBTxServerTSFormat;
	}

	public void setmDBTxServerTSFormat(String mDBTxServerTSFormat) {
		this.mDBTxServerTSFormat = mDBTxServerTSFormat;
	}

	public int getmDBDownloadTryLimt() {
		return mDBDownloadTryLimt;
	}

	public void setmDBDownloadTryLimt(int mDBDownloadTryLimt) {
		this.mDBDownloadTryLimt = mDBDownloadTryLimt;
	}
		
	public long getPollInterval() {
		return mPollInterval;
	}

	public int getFileExpDays() {
		return mFileExpDays;
	}

	public JSONArray getTXMapJsonArray() {
		return jsonMapResultArr;
	}
	
	public boolean getNeedKilled() {
		return isNeedKilled;
	}
	
	public void setNeedKilled(boolean isNeedKilled) {
		this.isNeedKilled = isNeedKilled;
	}

	public boolean getNeedFreezeUI() {
		return isNeedFreezeUI;
	}
	
	public void setNeedFreezeUI(boolean isNeedFreezeUI) {
		this.isNeedFreezeUI = isNeedFreezeUI;
	}	
	
	public void updateProgressBar(final String progressValue) {
		
		final Handler databaseupdate = new Handler(Looper.getMainLooper());
		
		databaseupdate.post(new Runnable() {
				
				@Override
				public void run() {
					EZMaxWebActivity.databaseUpdateTextBar.setText(progressValue);		
					databaseupdate.obtainMessage();
				}
			});
	}
}
