package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class EZMaxDBHelper extends SQLiteOpenHelper {

	private static Object object = new Object();
	private static Context mContext;
	private static SharedPreferences mAppPrefs;
	private EZMaxSqliteSync mSqliteSync;

	public boolean markUserEntityTableRowsDirty(String entity_name,
			boolean isDirty, SQLiteDatabase db) {
		boolean ret = true;
		try {
			if (entity_name == null || entity_name.length() == 0) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_name_of_entity_missing));
			}
			ContentValues values = new ContentValues();
			if (isDirty) {
				values.put("ISDIRTY", 1);
			} else {
				values.put("ISDIRTY", 0);
			}
			if (db == null) {
				db = this.getWritableDatabase();
			}
			db.update(entity_name, values, null, null);

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return ret;
	}

	public int getUserTxCount(String usertoken) {
		int retcount = 0;
		try {
			if (usertoken == null || usertoken.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_user_token_missing));
			}
			String query = "SELECT COUNT(*) AS trans_count FROM TBL_TRANS";
			query += " WHERE usertoken = ?";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });
			if (cursor.moveToFirst()) {
				retcount = cursor.getInt(cursor
						.getColumnIndex("trans_count"));
			}
			cursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return retcount;
	}

	public int getUserTxErrorCount(String usertoken) {
		int retcount = 0;
		try {
			if (usertoken == null || usertoken.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_user_token_missing));
			}
			String query = "SELECT COUNT(*) AS trans_count FROM TBL_TRANS";
			query += " WHERE usertoken=?"
					+ " AND lasttranserror <> '' AND lasttranserror IS NOT NULL";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });
			if (cursor.moveToFirst()) {
				retcount = cursor.getInt(cursor
						.getColumnIndex("trans_count"));
			}
			cursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return retcount;
	}

	public String getUserBounceBounceUrl(String usertoken) {
		String result = null;
		try {
			if (usertoken == null || usertoken.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_user_token_missing));
			}
			String query = "SELECT offlinebounceurl FROM TBL_EMM_LOGIN_USER";
			query += " WHERE token = ?";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });

			if (cursor.moveToFirst()
					&& cursor.isNull(cursor.getColumnIndex("offlinebounceurl")) == false) {
				result = cursor.getString(cursor
						.getColumnIndex("offlinebounceurl"));
			}
			cursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public String getEMMLoginUserJsonInfo(String usertoken) {
		String retjson = null;
		try {
			if (usertoken == null || usertoken.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_user_token_missing));
			}
			SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT jsonextrainfo FROM TBL_EMM_LOGIN_USER";
			query += " WHERE token = ?";
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });
			if (cursor.getCount() != 1) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_login_error));
			}
			if (cursor.moveToFirst()
					&& cursor.isNull(cursor.getColumnIndex("jsonextrainfo")) == false) {
				retjson = cursor.getString(cursor
						.getColumnIndex("jsonextrainfo"));
			}
			cursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return retjson;
	}

	/**
	 * Checks that the given user has a successful last sync and owns the
	 * offline data.
	 */
	public boolean isOfflineReady(String usertoken) {
		boolean isReady = false;
		try {
			if (usertoken == null || usertoken.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_user_token_missing));
			}
			// 1) Checks for presence of user login
			// 2) Checks for SUCCESSFUL last sync
			// 3) Checks that this user is the owner of the offline data
			String query = "SELECT * FROM TBL_EMM_LOGIN_USER";
			query += " WHERE token = ?";

			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });

			if (cursor.moveToFirst()) {
				int lastSyncDateSuccess = cursor
						.getInt(cursor.getColumnIndex("lastsyncsuccess"));// 2)
				int isBelongCurrentUser = cursor
						.getInt(cursor.getColumnIndex("ismyofflinedata"));
				// If user owns the offlinedata
				if (lastSyncDateSuccess == 1 && isBelongCurrentUser == 1) {// 3)
					isReady = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return isReady;
	}

	public String getOfflineDataOwnerToken() {
		String ownerToken = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT * FROM TBL_EMM_LOGIN_USER";

			query += " WHERE ismyofflinedata = 1";

			Cursor cursor = db.rawQuery(query, null);
			// Only a single owner row is accepted
			if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				ownerToken = cursor
						.getString(cursor
								.getColumnIndex("token"));
			}
			cursor.close();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
		return ownerToken;
	}

	/**
	 * Returns the user's rows of TBL_TRANS as JSON under "TRANSACTIONS".
	 */
	public String getUserTxJsonFromOfflineSQLDB(String usertoken) {
		JSONObject jsonObj = new JSONObject();
		try {
			if (usertoken == null || usertoken.length() == 0) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_user_token_missing));
			}

			String query = "SELECT * FROM TBL_TRANS";
			query += " WHERE usertoken = ?";

			SQLiteDatabase db = this.getReadableDatabase();
			JSONArray jsonArrayTX = new JSONArray();
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });

			while (cursor.moveToNext()) {
				JSONObject jsonTXObj = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)// loop through
																	// each
																	// column
				{
					jsonTXObj.put(cursor.getColumnName(i),
							cursor.getString(i));// column value
				}
				jsonArrayTX.put(jsonTXObj);
			}
			jsonObj.put("TRANSACTIONS", jsonArrayTX);
			cursor.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return jsonObj.toString();
	}

	public String getEMMEntityTableParentKeyCol(String search_entity_name,
			String search_entity_key) {
		String ret = null;
		try {
			if (search_entity_name == null
					|| search_entity_name.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_search_entity_name_missing));
			}
			if (search_entity_key == null || search_entity_key.equalsIgnoreCase("")) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_search_entity_key_missing));
			}
			File filesDir = mContext.getCacheDir();

			String pathquery = "//"
					+ mContext
							.getString(R.string.offline_config_entity_defs_tag_name)
					+ "/"
					+ mContext
							.getString(R.string.offline_config_entity_tag_name)
					+ "[@name='"
					+ search_entity_name
					+ "']/COLUMNS[COLUMN='"
					+ search_entity_key + "']/COLUMN";
			Node node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(filesDir.toString(), "offlineconfig.xml", pathquery);
			if (node == null) {
				throw new RuntimeException(String.format(
						mContext.getString(R.string.runtime_missing_column_in_offline_definitions),
						search_entity_key));
			}
			ret = EZMaxXMLUtil.getAttributeValue(node, "parentkeycol");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return ret;
	}

	public String getEMMEntityTableTopLevelTxKeyVal(String search_entity_name,
			String child_key_column, String parent_key_column,
			String parent_instance_key, SQLiteDatabase db) {
		String ret = parent_instance_key;
		Cursor cursor = null;
		try {
			// Offline data must belong to the current user
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			String usertoken = pref.getString("userToken", "");
			String owner_token = getOfflineDataOwnerToken();
			if (usertoken.equalsIgnoreCase(owner_token) == false) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_login_mismatch_offline_data_doesnot_belong_current_user));
			}

			String prefix = getEMMEntityTableAutokeyPrefix(search_entity_name,
					parent_key_column, usertoken);
			String query = "SELECT "
					+ child_key_column
					+ " FROM "
					+ search_entity_name
					+ " WHERE "
					+ parent_key_column
					+ " = ?";

			if (db == null) {
				db = this.getReadableDatabase();
			}
			cursor = db.rawQuery(query, new String[] { parent_instance_key });
			if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				if (cursor.isNull(cursor.getColumnIndex(child_key_column)) == false) {
					String tmp_child_key_val = cursor.getString(cursor
							.getColumnIndex(child_key_column));
					if (tmp_child_key_val.length() > 0
							&& prefix != null
							&& prefix.length() > 0
							&& tmp_child_key_val.startsWith(prefix)) {
						ret = getEMMEntityTableTopLevelTxKeyVal(
								search_entity_name, child_key_column,
								parent_key_column, tmp_child_key_val, db);
					}
				}
			} else {
				ret = null;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	public boolean markEMMEntityTableAllParentsDirty(
			String search_entity_name, String child_key_column,
			String parent_key_column, String parent_instance_key,
			SQLiteDatabase db) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			if (db == null) {
				db = this.getWritableDatabase();
			}
			String stmt = null;
			String query = "SELECT "
					+ child_key_column
					+ " FROM "
					+ search_entity_name
					+ " WHERE "
					+ parent_key_column
					+ " = ?";

			cursor = db.rawQuery(query, new String[] { parent_instance_key });
			int numRows = cursor.getCount();
			if (numRows == 1) {
				stmt = "UPDATE " + search_entity_name;
				stmt += " SET ISDIRTY = 1";
				stmt += " WHERE " + parent_key_column + " = ?";
				db.execSQL(stmt, new Object[] { parent_instance_key });
				ret = true;
				// Continue up the chain
				if (cursor.moveToFirst()
						&& cursor.isNull(cursor
								.getColumnIndex(child_key_column)) == false) {
					String tmp_child_key_val = cursor.getString(cursor
							.getColumnIndex(child_key_column));
					if (tmp_child_key_val.length() > 0) {
						markEMMEntityTableAllParentsDirty(
								search_entity_name, child_key_column,
								parent_key_column, tmp_child_key_val, db);
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	public String getQryJsonFromOfflineSQLDB(String qry) {
		JSONObject jsonObj = new JSONObject();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			JSONArray jsonArrayTX = new JSONArray();
			Cursor cursor = db.rawQuery(qry, null);

			while (cursor.moveToNext()) {
				JSONObject jsonTXObj = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)// loop through
																	// each
																	// column
				{
					if (cursor.isNull(i) == false) {
						jsonTXObj.put(cursor.getColumnName(i),
								cursor.getString(i));// column value
					}// send back empty if empty. Thus empty is empty but null
						// is still null
					else {
						if (mAppPrefs.getBoolean("serverAllowsNullEnabled",
								false)) {// if true send back null
							jsonTXObj.put(cursor.getColumnName(i).toUpperCase(),
									JSONObject.NULL);
						} else {// false send back empty string
							jsonTXObj.put(cursor.getColumnName(i), "");
						}
					}
				}
				jsonArrayTX.put(jsonTXObj);
			}
			jsonObj.put("ENTITIES", jsonArrayTX);
			cursor.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return jsonObj.toString();
	}

	public boolean processUserHtmlFromOfflineSQLDB(String payload,
			String dest_path, String eme_file_suffix, String offline_date) {
		boolean isTextProcessed = true;
		try {
			JSONObject jsonObj = new JSONObject(payload);
			JSONObject sqlSelects = jsonObj.getJSONObject("sqlselects");
			if (sqlSelects == null) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_sqlselects_params_missing));
			}
			SQLiteDatabase db = this.getReadableDatabase();
			JSONObject jsonSelectsArrayObj = new JSONObject();
			JSONObject jsonSelectPageInfoArrayObj = new JSONObject();
			Iterator<String> selectnamesIter = sqlSelects.keys();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			String usertoken = pref.getString("userToken", "");
			{// Validation block. usertoken check
				String origUserToken = getOfflineDataOwnerToken();
				if (usertoken.equalsIgnoreCase(origUserToken) == false) {
					throw new RuntimeException(
							mContext.getString(R.string.runtime_login_mismatch_offline_data_doesnot_belong_current_user));
				}
			}
			while (selectnamesIter.hasNext()) {
				String curselectname = selectnamesIter.next();
				JSONObject curselectdefs = sqlSelects
						.getJSONObject(curselectname);
				String query = curselectdefs.getString("sqlstmt");
				int pagenum = 1;
				int pagesize = 20;
				int maxpageno = 0;
				int totalrowcnt = 0;
				if (query == null || query.length() == 0) {
					continue;
				}
				Cursor cursor = db.rawQuery(query, null);

				// An empty result outside a running or manual sync may mean stale offline data
				if (cursor.getCount() == 0) {
					if (mSqliteSync.getSqliteIsRunning() == false && EZMaxWebActivity.getIsFromManualSync() == false)
					{
						EZMaxWebActivity.setIsFromManualSync(false);
						if (checkContainsOld(query)) {
							return false;
						}
					}
				}

				totalrowcnt = cursor.getCount();
				if (curselectdefs.has("pagenum") == false
						&& curselectdefs.has("pagesize") == false) {
					pagesize = totalrowcnt;
					pagenum = 1;
				} else if (curselectdefs.has("pagenum")
						&& curselectdefs.has("pagesize") == false) {
					pagenum = curselectdefs.getInt("pagenum");
				} else if (curselectdefs.has("pagenum") == false
						&& curselectdefs.has("pagesize")) {
					pagenum = 1;
					pagesize = curselectdefs.getInt("pagesize");
				} else if (curselectdefs.has("pagenum")
						&& curselectdefs.has("pagesize")) {
					pagenum = curselectdefs.getInt("pagenum");
					pagesize = curselectdefs.getInt("pagesize");
				}

				if (pagesize > 0) {
					maxpageno = totalrowcnt / pagesize;
				}
				if (totalrowcnt > (maxpageno * pagesize)) {
					maxpageno++;
				}

				String tmpcol = null;
				JSONArray jsonarray = new JSONArray();

				int startpos = (pagenum - 1) * pagesize;
				int pgcnt = 0;
				while (cursor.moveToPosition(startpos)) {
					JSONObject rowobj = new JSONObject();
					for (int cols = 0; cols < cursor.getColumnCount(); cols++) {
						tmpcol = null;
						if (cursor.isNull(cols) == false) {
							tmpcol = cursor.getString(cols);
							rowobj.put(cursor.getColumnName(cols).toUpperCase(),
									tmpcol);
						}
						// send back empty if empty. Thus empty is empty but
						// null is still null
						else {
							if (mAppPrefs.getBoolean("serverAllowsNullEnabled",
									false)) {// if true send back null
								rowobj.put(
										cursor.getColumnName(cols)
												.toUpperCase(),
										JSONObject.NULL);
							} else {// false send back empty string
								rowobj.put(cursor.getColumnName(cols)
										.toUpperCase(), "");
							}
						}
					}
					jsonarray.put(rowobj);

					if (pagesize > 0) {// need this block due to the pgcnt ==
										// pagesize and not -1 like in normal
										// cursor loop
										// go until no more next()
						if (pgcnt >= (pagesize - 1)) {// pgsize-1, since we
														// start with zero and
														// end at (pgsize-1).
														// Ex 20-1 = 19. 19 max.
														// Therefore, when pgcnt
														// == 19, break out
							break;// break out and only do the rest of the
									// pgsize
						} else {
							pgcnt++;// increment and continue
						}
					}
					startpos++;
				}
				cursor.close();
				jsonSelectsArrayObj.put(curselectname, jsonarray);
				// with the page params

				JSONObject jsonSelectpgparams = new JSONObject();
				jsonSelectpgparams.put("total", totalrowcnt);
				jsonSelectpgparams.put("pagenum", pagenum);
				jsonSelectpgparams.put("pagesize", pagesize);
				jsonSelectpgparams.put("totalpages", maxpageno);

				jsonSelectPageInfoArrayObj.put(curselectname, jsonSelectpgparams);
			}
			String jsonuserinfo = getEMMLoginUserJsonInfo(usertoken);
			int usertrcount = getUserTxCount(usertoken);
			if (eme_file_suffix.startsWith("/") == false) {
				eme_file_suffix = "/" + eme_file_suffix;
			}
			isTextProcessed = EZMaxMediaUtil.insertEMMDataToHtmlFile(dest_path,
					eme_file_suffix, jsonuserinfo,
					jsonSelectsArrayObj.toString(),
					jsonSelectPageInfoArrayObj.toString(), usertrcount,
					offline_date);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return isTextProcessed;
	}
	
	public JSONArray getMapDataFromOffline(String query) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		JSONArray jsonArrayTX = new JSONArray();
		
			try
			{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				pref.getString("userToken", "");
				Cursor cursor = db.rawQuery(query, null);
											
				while (cursor.moveToNext())
				{
					JSONObject jsonTXObj = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++)// loop through
																		// each
																		// column
					{
						if(cursor.getColumnName(i).equalsIgnoreCase("_id"));// skip the _id column
						else if(cursor.isNull(i) == false){// null != empty string
							jsonTXObj.put(cursor.getColumnName(i).toUpperCase(), cursor.getString(i));
						}
						else				
						{
							if (mAppPrefs.getBoolean("serverAllowsNullEnabled", false))
							{// if true send back null
								jsonTXObj.put(cursor.getColumnName(i).toUpperCase(), JSONObject.NULL);
							} 
							else
							{
								jsonTXObj.put(cursor.getColumnName(i).toUpperCase(), "");
							}
						}
					}
					jsonArrayTX.put(jsonTXObj);
				}
				cursor.close();
				db.close();
			}
			catch(Exception ex)
			{
				 Log.d("Exception", ex.toString());
			}
			finally
			{
				db.close();
			}	
			return jsonArrayTX;
	}

	public Document getQryXmlDocFromOfflineSQLDB(String qry_payload) {
		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			Element results_el = doc.createElement("RESULTSET");
			doc.appendChild(results_el);

			JSONObject jsonSqlStmtObj = new JSONObject(qry_payload);
			JSONObject sqlSelects = jsonSqlStmtObj.getJSONObject("sqlselects");
			if (sqlSelects == null) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_missing_param_sqlselects_params_missing));
			}
			SQLiteDatabase db = this.getReadableDatabase();

			// usertoken check
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			String usertoken = pref.getString("userToken", "");
			String origUserToken = getOfflineDataOwnerToken();
			if (usertoken.equalsIgnoreCase(origUserToken) == false) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_login_mismatch_offline_data_doesnot_belong_current_user));
			}

			String query = "SELECT jsonextrainfo FROM TBL_EMM_LOGIN_USER";
			query += " WHERE token = ?";
			Cursor cursor = db.rawQuery(query, new String[] { usertoken });

			String jsonuserinfo = null;
			if (cursor.getCount() != 1) {
				throw new RuntimeException(
						mContext.getString(R.string.runtime_login_error));
			}
			if (cursor.moveToFirst()
					&& cursor.isNull(cursor.getColumnIndex("jsonextrainfo")) == false) {
				jsonuserinfo = cursor.getString(cursor
						.getColumnIndex("jsonextrainfo"));
			}
			cursor.close();
			Element emmuserinfo_el = doc.createElement("EMMUSERINFO");
			emmuserinfo_el.setAttribute("transcount",
					Integer.toString(getUserTxCount(usertoken)));
			if (jsonuserinfo != null && jsonuserinfo.length() > 0) {
				Text tmptext = doc.createTextNode(jsonuserinfo);
				emmuserinfo_el.appendChild(tmptext);
			}
			results_el.appendChild(emmuserinfo_el);

			Iterator<String> selectnamesIter = sqlSelects.keys();
			while (selectnamesIter.hasNext()) {
				String curselectname = selectnamesIter.next();
				JSONObject curselectdefs = sqlSelects
						.getJSONObject(curselectname);
				query = curselectdefs.getString("sqlstmt");
				if (query == null || query.length() == 0) {
					continue;
				}
				cursor = db.rawQuery(query, null);
				int pagesize = 20;
				int pagenum = 1;
				int maxpageno = 0;
				int totalrowcnt = 0;

				totalrowcnt = cursor.getCount();
				if (curselectdefs.has("pagenum") == false
						&& curselectdefs.has("pagesize") == false) {
					pagesize = totalrowcnt;
					pagenum = 1;
				} else if (curselectdefs.has("pagenum")
						&& curselectdefs.has("pagesize") == false) {
					pagenum = curselectdefs.getInt("pagenum");
				} else if (curselectdefs.has("pagenum") == false
						&& curselectdefs.has("pagesize")) {
					pagenum = 1;
					pagesize = curselectdefs.getInt("pagesize");
				} else if (curselectdefs.has("pagenum")
						&& curselectdefs.has("pagesize")) {
					pagenum = curselectdefs.getInt("pagenum");
					pagesize = curselectdefs.getInt("pagesize");
				}

				Element rootselect_el = doc.createElement(curselectname);
				results_el.appendChild(rootselect_el);

				int startpos = (pagenum - 1) * pagesize;
				int pgcnt = 0;

				while (cursor.moveToPosition(startpos)) {

					Element rowselect_el = doc.createElement("ROW");
					rootselect_el.appendChild(rowselect_el);

					for (int cols = 0; cols < cursor.getColumnCount(); cols++) {
						Element colselect_el = doc.createElement("COLUMN");
						colselect_el.setAttribute("key", cursor
								.getColumnName(cols).toUpperCase());
						if (cursor.isNull(cols) == false) {
							Text tmptext = doc
									.createTextNode(cursor.getString(cols));
							colselect_el.appendChild(tmptext);
						}
						rowselect_el.appendChild(colselect_el);
					}

					if (pagesize > 0) {// need this block due to the pgcnt ==
										// pagesize and not -1 like in normal
										// cursor loop
										// go until no more next()
						if (pgcnt >= (pagesize - 1)) {// pgsize-1, since we
														// start with zero and
														// end at (pgsize-1).
														// Ex 20-1 = 19. 19 max.
														// Therefore, when pgcnt
														// == 19, break out
							break;// break out and only do the rest of the
									// pgsize
						} else {
							pgcnt++;// increment and continue
						}
					}
					startpos++;
				}
				cursor.close();
				if (pagesize > 0) {
					maxpageno = totalrowcnt / pagesize;
				}
				if (totalrowcnt > (maxpageno * pagesize)) {
					maxpageno++;
				}
				// Set Attributes of Select Node
				Attr attr = doc.createAttribute("total");
				attr.setValue(Integer.toString(totalrowcnt));
				rootselect_el.setAttributeNode(attr);
				attr = doc.createAttribute("pagenum");
				attr.setValue(Integer.toString(pagenum));
				rootselect_el.setAttributeNode(attr);
				attr = doc.createAttribute("pagesize");
				attr.setValue(Integer.toString(pagesize));
				rootselect_el.setAttributeNode(attr);
				attr = doc.createAttribute("totalpages");
				attr.setValue(Integer.toString(maxpageno));
				rootselect_el.setAttributeNode(attr);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return doc;
	}
}
