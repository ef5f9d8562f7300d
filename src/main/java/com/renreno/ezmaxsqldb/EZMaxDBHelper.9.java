package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class EZMaxDBHelper extends SQLiteOpenHelper {

	private static Context mContext = null;  
	private static Object object = new Object();
	private static SharedPreferences mAppPrefs;
	private EZMaxOfflineSyncProcUtil mSyncProcUtil;

	public boolean checkContainsOld(String requestJSON) {
		boolean bretval = false;

		try {
			JSONArray jArray = mSyncProcUtil.getTXMapJsonArray();
			if (jArray != null) {
				for (int x = 0; x < jArray.length(); x++) {
					JSONArray jaColumns = jArray.getJSONObject(x).getJSONArray("columns");
					for (int y = 0; y < jaColumns.length(); y++){
						String oldTable = jaColumns.getJSONObject(y).getString("old");
						if (requestJSON.contains(oldTable)) {
							bretval = true;
							break;
						}
					}
					if (bretval) {
						break;
					}
				}
			}
		} catch (Exception e) {
			Log.d("Sqlite Sync CheckRedirect",e.toString());
		}

		return bretval;
	}

	public String sqliteInsertOfflineDocDB(String requestJSON, boolean forceCheck, String rowID, JSONArray columnList, SQLiteDatabase db) {
		Cursor c = null;

		try {
			String strDocType = null;
			String strDocName = null;
			String strDocDescription = null;
			String strDocURLName = null;
			String strIsDirty = null;
			String strRetVal = null;

			JSONObject jsonRequestObj = new JSONObject(requestJSON);
			String strOwnerEntity = null;
			if (jsonRequestObj.has("ownerentity")) {
				if (!jsonRequestObj.isNull("ownerentity")) {
					strOwnerEntity = jsonRequestObj.getString("ownerentity");
				}
			}
			String strOwnerEntityID = null;
			if (jsonRequestObj.has("ownerentityid")) {
				if (!jsonRequestObj.isNull("ownerentityid")) {
					strOwnerEntityID = jsonRequestObj.getString("ownerentityid");
				}
			}
			String strSyncAction;
			if (jsonRequestObj.has("syncaction")) {
				if (!jsonRequestObj.isNull("syncaction")) {
					strSyncAction = jsonRequestObj.getString("syncaction");
				} else {
					strSyncAction = null;
				}
			} else {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
			}

			if (strOwnerEntity != null && strOwnerEntity.length() != 0) {

				if (strOwnerEntityID != null && strOwnerEntityID.length() != 0) {

					String strUserToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "");
					if (strUserToken.equalsIgnoreCase(getOfflineDataOwnerToken())) {
						c = db.rawQuery("SELECT * FROM TBL_TRANS WHERE _id = ?", new String[]{String.valueOf(rowID)});
						while (c.moveToNext()) {
							String strTransJSONRequest = c.getString(c.getColumnIndex("transjsonrequest"));

							JSONObject jsonRequestTX = new JSONObject(strTransJSONRequest);

							JSONObject jsonRequestObjTX = jsonRequestTX.getJSONArray("EMMDOCINFO").getJSONObject(0);

							strDocType = jsonRequestObjTX.getString("DOCTYPE");
							strDocName = jsonRequestObjTX.getString("DOCNAME");
							strDocDescription = jsonRequestObjTX.getString("DOCDESCRIPTION");
							strDocURLName = jsonRequestObjTX.getString("DOCURLNAME");
							strIsDirty = jsonRequestObjTX.getString("ISDIRTY");

						}

						ContentValues newValues = new ContentValues();
						newValues.put("ownerentity", strOwnerEntity);
						newValues.put("ownerentityid", strOwnerEntityID);
						newValues.put("doctype", strDocType);
						newValues.put("docname", strDocName);
						newValues.put("docdescription", strDocDescription);
						newValues.put("docurlname", strDocURLName);
						newValues.put("isdirty", strIsDirty);

						long lngRowId = db.insert("EMMDOCINFO", null, newValues);

						if (lngRowId == -1) {
							throw new RuntimeException(mContext.getString(R.string.runtime_error_inserting_offline_attachment));
						}
						JSONObject jsonDocObjectParent = new JSONObject();

						JSONArray jsonDocObject = new JSONArray();
						c = db.rawQuery("SELECT * FROM EMMDOCINFO WHERE ROWID = " + String.valueOf(lngRowId), null);
						while (c.moveToNext()) {
							JSONObject jsonToDB_row = new JSONObject();
							for (int i = 0; i < c.getColumnCount(); i++) {
								if (!c.isNull(i)) {
									String strValue = c.getString(i);
									/*
									 * Change single quotation to 2 single quotations for SQLite
									 */
									strValue = strValue.replace("'", "''");
									jsonToDB_row.put(c.getColumnName(i).toUpperCase(), strValue);
								} else {
									if(mAppPrefs.getBoolean("serverAllowsNullEnabled",false)) {
										jsonToDB_row.put(c.getColumnName(i).toUpperCase(), JSONObject.NULL);
									}else{
										jsonToDB_row.put(c.getColumnName(i).toUpperCase(), "");
									}
								}
							}
							jsonDocObject.put(jsonToDB_row);
						}

						jsonDocObjectParent.put("EMMDOCINFO", jsonDocObject);

						c.close();

						if (strSyncAction != null && strSyncAction.length() > 0) {


							String strXMLFilePath = mContext.getCacheDir().toString();
							final String strXMLFileName = "offlineconfig.xml";
							String strSQL = "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name) + "/"
									+ mContext.getString(R.string.offline_config_entity_tag_name) + "[@name='" + strOwnerEntity + "']/"
									+ mContext.getString(R.string.offline_config_sync_action_tag_name) + "/"
									+ "ACTION[@name='" + strSyncAction + "']";

							Node xmlNodefromFileByXPath = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(strXMLFilePath, strXMLFileName, strSQL);

							if (xmlNodefromFileByXPath == null) {
								throw new RuntimeException(mContext.getString(R.string.runtime_config_error));
							}

							String strTransEntityName = null;
							String strTransEntityKey = null;
							strTransEntityName = EZMaxXMLUtil.getAttributeValue(xmlNodefromFileByXPath, "transentityname");
							strTransEntityKey = EZMaxXMLUtil.getAttributeValue(xmlNodefromFileByXPath, "transentitykey");

							// No transaction entity on the action: fall back to the entity's sync action node
							if (strTransEntityName.equalsIgnoreCase("")) {
								strSQL = "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name) + "/"
										+ mContext.getString(R.string.offline_config_entity_tag_name) + "[@name='" + strOwnerEntity + "']/"
										+ mContext.getString(R.string.offline_config_sync_action_tag_name);
								xmlNodefromFileByXPath = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(strXMLFilePath, strXMLFileName, strSQL);
								strTransEntityName = EZMaxXMLUtil.getAttributeValue(xmlNodefromFileByXPath, "transentityname");
								strTransEntityKey = EZMaxXMLUtil.getAttributeValue(xmlNodefromFileByXPath, "transentitykey");
							}

							String strEMMEntityTblName = null;
							String topLevelTransKey = null;

							strEMMEntityTblName = getEMMEntityTableParentKeyCol(strTransEntityName, strTransEntityKey);
							if (strEMMEntityTblName != null && strEMMEntityTblName.length() > 0) {
								topLevelTransKey = getEMMEntityTableTopLevelTxKeyVal(strTransEntityName, strEMMEntityTblName, strTransEntityKey, strOwnerEntityID, null);
								if (topLevelTransKey != null && topLevelTransKey.length() > 0) {
									storeEMMUserTransactions(strOwnerEntity, strOwnerEntityID, jsonDocObjectParent.toString(), strTransEntityName, topLevelTransKey, strSyncAction, requestJSON, forceCheck, rowID, columnList, db);
								} else {
									storeEMMUserTransactions(strOwnerEntity, strOwnerEntityID, jsonDocObjectParent.toString(), strTransEntityName, strOwnerEntityID, strSyncAction, requestJSON, forceCheck, rowID, columnList, db);
								}
								markEMMEntityTableAllParentsDirty(strTransEntityName, strEMMEntityTblName, strTransEntityKey, strOwnerEntityID, db);
							} else {
								storeEMMUserTransactions(strOwnerEntity, strOwnerEntityID, jsonDocObjectParent.toString(), strTransEntityName, strOwnerEntityID, strSyncAction, requestJSON, forceCheck, rowID, columnList, db);

								String strSQLCheckIsDirty = "SELECT * FROM " + strTransEntityName + " WHERE " + strTransEntityKey + " = ?";
								c = db.rawQuery(strSQLCheckIsDirty, new String[]{strOwnerEntityID});

								if (c.getCount() > 0) {
									String strSQLMarkEMMParentDirty = "UPDATE " + strTransEntityName;

									strSQL = strSQLMarkEMMParentDirty + " SET ISDIRTY = 1";
									strSQL += " WHERE " + strTransEntityKey + " = ?";
									db.execSQL(strSQL, new Object[]{strOwnerEntityID});
								}
								c.close();
							}

						}

						strRetVal = jsonDocObjectParent.toString();
						return strRetVal;

					} else {
						if (strSyncAction != null && strSyncAction.length() > 0) {
							throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
						}
						return null;
					}
				} else {
					throw new RuntimeException(mContext.getString(R.string.runtime_ownerentity_missing));
				}
			} else {
				throw new RuntimeException(mContext.getString(R.string.runtime_ownerentity_missing));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	public String getOfflineDocUrl(String docid) {
		try {
			if (docid == null || docid.equalsIgnoreCase("")) {
				throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_id_missing));
			} else {
				Cursor c = null;
				String strSQL = "SELECT docurlname FROM EMMDOCINFO WHERE _id = ?";
				c = getReadableDatabase().rawQuery(strSQL, new String[]{docid});
				String url = null;
				if (c.moveToFirst()) {
					url = c.getString(0);
				}
				c.close();
				return url;

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int updateEMMDocRequest(JSONObject docRequest, int requestCnt, boolean accessed){

		SQLiteDatabase db = this.getWritableDatabase();
		try {
			String ownerEntity = null;
			String ownerEntityId = null;
			String docType = null;
			String docName = null;
			String docDescription = null;
			String docInfoId = null;
			if(mAppPrefs.getBoolean("serverAllowsNullEnabled",false)){
				if(docRequest.isNull("OWNERENTITY")) {
					ownerEntity = null;
				}else {
					ownerEntity = docRequest.getString("OWNERENTITY");
				}

				if(docRequest.isNull("OWNERENTITYID")) {
					ownerEntityId = null;
				}else {
					ownerEntityId = docRequest.getString("OWNERENTITYID");
				}

				if(docRequest.isNull("DOCTYPE")) {
					docType = null;
				}else {
					docType = docRequest.getString("DOCTYPE");
				}

				if(docRequest.isNull("DOCNAME")) {
					docName = null;
				}else {
					docName = docRequest.getString("DOCNAME");
				}

				if(docRequest.isNull("DOCDESCRIPTION")) {
					docDescription = null;
				}else {
					docDescription = docRequest.getString("DOCDESCRIPTION");
				}

				if(docRequest.isNull("DOCINFOID")) {
					docInfoId = null;
				}else {
					docInfoId = docRequest.getString("DOCINFOID");
				}
			}else {
				if(docRequest.isNull("OWNERENTITY")) {
					ownerEntity = "";
				}else {
					ownerEntity = docRequest.getString("OWNERENTITY");
				}

				if(docRequest.isNull("OWNERENTITYID")) {
					ownerEntityId = "";
				}else {
					ownerEntityId = docRequest.getString("OWNERENTITYID");
				}

				if(docRequest.isNull("DOCTYPE")) {
					docType = "";
				}else {
					docType = docRequest.getString("DOCTYPE");
				}

				if(docRequest.isNull("DOCNAME")) {
					docName = "";
				}else {
					docName = docRequest.getString("DOCNAME");
				}

				if(docRequest.isNull("DOCDESCRIPTION")) {
					docDescription = "";
				}else {
					docDescription = docRequest.getString("DOCDESCRIPTION");
				}

				if(docRequest.isNull("DOCINFOID")) {
					docInfoId = "";
				}else {
					docInfoId = docRequest.getString("DOCINFOID");
				}
			}

			String reqBoolString = docRequest.getString("REQUESTED");
			boolean requested = false;
			if(reqBoolString.equalsIgnoreCase("1") || reqBoolString.equalsIgnoreCase("true")){
				requested = true;
				requestCnt++;
			}
			if(!checkTableRecordExist(db, "EMMDOCINFO", "docinfoid = " + DatabaseUtils.sqlEscapeString(String.valueOf(docInfoId)))){
				ContentValues newValues = new ContentValues();
				newValues.put("docinfoid",docInfoId);
				newValues.put("requested",requested ? 1 : 0);
				newValues.put("ownerentity", ownerEntity);
				newValues.put("ownerentityid", ownerEntityId);
				newValues.put("doctype", docType);
				newValues.put("docname", docName);
				newValues.put("docdescription", docDescription);
				db.insert("EMMDOCINFO", null, newValues);
			} else {
				ContentValues newValues = new ContentValues();
				newValues.put("requested", requested ? 1 : 0);
				newValues.put("ownerentity", ownerEntity);
				newValues.put("ownerentityid", ownerEntityId);
				newValues.put("doctype", docType);
				newValues.put("docname", docName);
				newValues.put("docdescription", docDescription);
				db.update("EMMDOCINFO",newValues,"docinfoid = ?",new String[]{String.valueOf(docInfoId)});
			}

			if (db.isOpen()) {
				db.close();
			}

		} catch (Exception e) {
			if (db.isOpen()) {
				db.close();
			}
			Log.d("Update EMMDocRequest",e.toString());
		}

		return requestCnt;
	}

	public void updateEMMAttachmentInfo(JSONObject doclist, String timestamp) {

		SQLiteDatabase db = this.getWritableDatabase();
		try {

			ContentValues newValues = new ContentValues();
			String docInfoId = doclist.getString("DOCINFOID");
			String cacheDir = mContext.getCacheDir().toString();
			cacheDir = cacheDir.replace("cache","EMMDOC");
			String urlName = doclist.getString("URL");
			int isDownLoaded = Integer.valueOf(doclist.getString("DOWNLOADED"));
			String message = doclist.getString("MESSAGE");
			if (cacheDir.endsWith("/")) {
				urlName = cacheDir + urlName.substring(1);
			} else {
				urlName = cacheDir + urlName;
			}

			newValues.put("timestamp",timestamp);
			newValues.put("requested",0);
			newValues.put("downloaded",isDownLoaded);
			newValues.put("docurlname",urlName);
			newValues.put("accessed",0);
			newValues.put("isdirty",0);
			newValues.put("message",message);
			db.update("EMMDOCINFO",newValues,"docinfoid = ?",new String[]{docInfoId});

			if (db.isOpen()) {
				db.close();
			}

		} catch (Exception e) {
			Log.d("Update Attachment Info",e.toString());
			if (db.isOpen()) {
				db.close();
			}
			throw new RuntimeException(e.toString());
		}
	}

	public void updateAccessedAttachment(String timestamp){
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("timestamp",timestamp);
			newValues.put("accessed",0);
			db.update("EMMDOCINFO",newValues,"accessed = 1",null);

			if (db.isOpen()) {
				db.close();
			}
		}catch (Exception e){
			Log.d("Attachment Access Update",e.toString());
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	public boolean hasEMMDocRequests() {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean hasRequests = false;
		try {
			String strSQLCheckRequest = "SELECT * FROM EMMDOCINFO WHERE requested = 1";
			Cursor c = db.rawQuery(strSQLCheckRequest, null);

			if (c.getCount() > 0) {
				hasRequests = true;
			}

			if (db.isOpen()) {
				db.close();
			}

			if(getEMMDocRequestCount() > 0){
				hasRequests = true;
			}

		} catch(Exception e){
			if (db.isOpen()) {
				db.close();
			}
			Log.d("Exception",e.toString());
		}
		return hasRequests;
	}

}
