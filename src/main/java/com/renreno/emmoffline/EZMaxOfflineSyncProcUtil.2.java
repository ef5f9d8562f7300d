package com.renreno.emmoffline;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Drives an offline sync. It downloads a zipped SQLite DB, adapts it by carrying over local users,
 * URL and document info or by applying deltas, and then swaps the files between the current,
 * backup and downloaded paths. Each step returns false or throws instead of partly continuing.
 */
public class EZMaxOfflineSyncProcUtil {
    /**
     * The backup and downloaded DB paths must be set before any download or flip, because every
     * step reads them.
     */
    private String DB_PATH_BAK = null;
    private String DB_PATH_DOWNLOADED = null;
    private Context mAppContext = null;

    private Document mXmlOfflineConfig = null;
    private String mLoginUserToken = null;
    private String mEZMaxMobileSvrURL = null;
    private String mDBTxServerTimeStamp = null;

    private IEZMaxSyncProgressListener progressListener = null;

    public boolean downloadSQLiteDB(String url, boolean isDelta) {
        Log.d("Sqlite Sync Download", "Start Downloading SQLite DB");
        boolean bSucc = true;
        String strCompressedDBZipPath = EZMaxDBHelper.DB_PATH + "_ZIP";
        try {
            // Returning here still runs the finally block below.
            if (getNeedKilled() || !EZMaxHttpUtil.isInternetAvailable()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            }
            if (progressListener != null) {
                if (EZMaxHttpUtil.isCellularAvailable()) {
                    IEZMaxSyncProgressListener iEZMaxSyncProgressListener = progressListener;
                    final String onProgressUpdateMsg = mAppContext.getString(R.string.download_offline_data_from_server_via)
                            + " " + EZMaxHttpUtil.getNetworkClass(mAppContext) + "...";
                    iEZMaxSyncProgressListener.onProgressUpdate(onProgressUpdateMsg);
                } else if (EZMaxHttpUtil.isWiFiAvailable()) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.download_offline_data_from_server_via_wifi));
                } else if (EZMaxHttpUtil.isEthernetAvailable()) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.download_offline_data_from_server_via_ethernet));
                }
                // The generic message always follows the network-specific one, and no network
                // message is sent when none of the three networks is available.
                progressListener.onProgressUpdate(mAppContext.getString(R.string.download_offline_data_from_server));
            }
            // This avoids a doubled slash when url already starts with one. The trailing "?" lets
            // the token become the first query parameter.
            String downloadUrl = url.startsWith("/")
                    ? mEZMaxMobileSvrURL + url + "?"
                    : mEZMaxMobileSvrURL + "/" + url + "?";
            downloadUrl = downloadUrl +
                    "token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
            // A delta request sends the last stored server timestamp, URL-encoded as JSON, so the
            // server returns only the changes since then.
            if (isDelta) {
                String _lastSvrTimeStamp = getLastTimeStampFromLocalConfigXML();
                // Prepare jsonParam
                JSONObject jsonParam = new JSONObject();
                jsonParam.put(mAppContext.getString(R.string.offline_config_synctime_attr_name), _lastSvrTimeStamp);
                downloadUrl = downloadUrl + "&jsonParam=" + URLEncoder.encode(jsonParam.toString(), "UTF-8");
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);
            boolean bTxPollingEnabled = prefs.getBoolean("txPollingEnabled", false);
            // An empty stored deviceId falls back to ANDROID_ID. It is sent only when transaction
            // polling is enabled.
            String _deviceId = prefs.getString("deviceId", "");
            if (_deviceId.equalsIgnoreCase("")) {
                _deviceId = Settings.Secure.getString(mAppContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            if (bTxPollingEnabled) {
                downloadUrl = downloadUrl + "&deviceId=" + _deviceId;
            }
            bSucc = EZMaxHttpUtil.downloadFile(
                    downloadUrl,
                    strCompressedDBZipPath);
            if (bSucc) {
                File dbfile = EZMaxMediaUtil.unzipEMMDb(strCompressedDBZipPath, EZMaxDBHelper.DB_DIR);
                if (dbfile != null && dbfile.exists()) {
                    dbfile.renameTo(new File(DB_PATH_DOWNLOADED));
                    SQLiteDatabase dbDownloaded = SQLiteDatabase.openDatabase(DB_PATH_DOWNLOADED, null, SQLiteDatabase.OPEN_READWRITE);
                    // Retrieve last sync server timestamp from downloaded db
                    mDBTxServerTimeStamp = getDBTxServerTimeStamp(dbDownloaded);
                    bSucc = true;
                    dbDownloaded.close();
                    if (progressListener != null) {
                        progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_data_download_completed));
                    }
                } else {
                    bSucc = false;
                    // The catch below turns this into a "not downloaded" update and a false
                    // return.
                    throw new RuntimeException(mAppContext.getString(R.string.unable_process_file_from_server));
                }
            } else {
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_data_not_downloaded));
                }
                bSucc = false;
            }
        } catch (Exception e) {
            bSucc = false;
            Log.d("Sqlite Sync Download", e.toString());
            if (progressListener != null) {
                progressListener.onProgressUpdate(mAppContext.getString(R.string.offline_data_not_downloaded));
            }
        } finally {
            // This runs on every exit, including the early return and thrown exceptions, so the
            // zip never outlives the call.
            EZMaxMediaUtil.bDeleteFile(strCompressedDBZipPath);
        }
        return bSucc;
    }

    public boolean saveOfflineConfigXMLToLocal(String strSvrTimeStamp, String localFileName) {
        // A null timestamp becomes empty, so the XML always receives a string.
        if (strSvrTimeStamp == null || strSvrTimeStamp.length() == 0) {
            strSvrTimeStamp = "";
        }
        mXmlOfflineConfig = writeSvrTimeStampToXML(mXmlOfflineConfig, strSvrTimeStamp);
        String strContent = EZMaxXMLUtil.getXmlStringFromDocument(mXmlOfflineConfig);
        // The file is written to the app cache directory under localFileName.
        boolean bRet = EZMaxMediaUtil.writeInputStringToStorage(strContent,
                mAppContext.getCacheDir().toString(),
                localFileName);
        return bRet;
    }

    public boolean adjustDownloadedEMMSQLiteDB(boolean isDelta) {
        // For non-delta DB, restore the login users from the current local db
        // and add the ISDIRTY column (default 0) and TBL_TRANS_AUTOKEY_REF entries
        // based on the latest entity settings.
        // For delta DB, apply the delta changes to the downloaded db.
        boolean bSucc = true;
        try {
            if (getNeedKilled()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            }

            // The result is only logged and does not change the outcome.
            boolean toDeleteLocal = deleteFromLocal();
            Log.d("Sqlite Sync Delete Local", "Delete local is " + toDeleteLocal);
            // The backup DB must already exist. If it does not, openDatabase throws and the method
            // returns false.
            SQLiteDatabase dbBase = SQLiteDatabase.openDatabase(DB_PATH_BAK, null, SQLiteDatabase.OPEN_READWRITE);
            // Reopen the downloaded database
            SQLiteDatabase dbDownloaded = SQLiteDatabase.openDatabase(DB_PATH_DOWNLOADED, null, SQLiteDatabase.OPEN_READWRITE);
            if (!isDelta) {
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.finalize_data_offline));
                }
                // Preserve EMM Base tables into downloaded db
                JSONObject jsonLoginUser = getEMMSQLiteDbUsers(dbBase);
                // Step 1 - Build all EMM tables in downloaded SQLite DB with EZMaxDBHelper.createEMMBaseTables(SQLiteDatabase db)
                new EZMaxDBHelper(mAppContext).createEMMBaseTables(dbDownloaded);
                // Step 2 - Copy over login users from dbBase db
                restoreEMMLoginUserTable(dbDownloaded, jsonLoginUser);
                // Step 3 - Copy default URL into TBL_LOCAL table from default SQLite db
                restoreEMMLocalTable(dbDownloaded);
                // Step 4 - Replace EMMDOCINFO table from dbBase db
                processEMMDocInfoTable(dbDownloaded, mXmlOfflineConfig);

                // Step 5 - Add ISDIRTY column and TBL_TRANS_AUTOKEY_REF entries for all configured entities
                redefineEntityTables(dbDownloaded, mXmlOfflineConfig);
            } else {
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.apply_delta_change_to_offline_data));
                }
                processDeltaDBTables(dbDownloaded, mXmlOfflineConfig);
                if (progressListener != null) {
                    progressListener.onProgressUpdate(mAppContext.getString(R.string.offlinesync_refreshing_attachments));
                }
            }
            // This runs on both the full and the delta path. SQLite keeps the value in the file
            // header as user_version.
            dbDownloaded.setVersion(13);
            // Set config with finalized delta sync flags
            setConfigWithDeltaSyncFlags(mXmlOfflineConfig);
            dbBase.close();
            dbDownloaded.close();
        } catch (Exception e) {
            bSucc = false;
            Object[] para = new Object[2];
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            // The message is cut at its first comma, or capped at 1000 characters when it has none
            // or starts with one. For example, "no such table: WO, code 1" becomes "no such table:
            // WO".
            if (message.indexOf(",") > 0)
                para[0] = message.substring(0, message.indexOf(","));
            else {
                int length = message.length() <= 1000 ? message.length() : 1000;
                para[0] = message.substring(0, length);
            }
            para[1] = message;
            if (progressListener != null) {
                // The listener receives a null message to signal a failure here.
                progressListener.onProgressUpdate(null);
            }
            Log.d("Stop Sync", "Exception in adjustDB " + e.toString());
        }
        return bSucc;
    }

    public boolean flipInitialDB() {
        // Delete current and backup DBs,
        // copy downloadedDB to the backup path
        // and replace currentDB with downloadedDB
        boolean bSucc = false;
        try {
            if (getNeedKilled()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            } else {
                EZMaxMediaUtil.bDeleteFile(DB_PATH_BAK);
                EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH);
                // The copy must come before the rename below, because the rename moves the
                // downloaded file away. When both finish, the backup and the current DB start out
                // as identical copies of the download.
                EZMaxMediaUtil.bCopyFile(DB_PATH_DOWNLOADED,
                        EZMaxDBHelper.DB_PATH + "_BAK");
                // Replace current DB with downloaded DB
                File file = new File(DB_PATH_DOWNLOADED);
                file.renameTo(new File(EZMaxDBHelper.DB_PATH));
                EZMaxMediaUtil.bDeleteFile(DB_PATH_DOWNLOADED);
                bSucc = true;
            }
        } catch (Exception e) {
            bSucc = false;
            Log.d("Sqlite Sync", e.toString());
        }
        return bSucc;
    }

    /**
     * The three renames rotate the files, and their order matters: the downloaded path is cleared
     * first so it can hold the current DB for a moment. When it finishes, the old backup sits at
     * the current path, the old current DB sits at the backup path, and the downloaded path is
     * empty.
     */
    public boolean flipDeltaDB() {
        // Flipping between currentDB and bakDB
        // Delete downloaded DB as not needed
        // currentDB -> downloadedDB
        // bakDB -> currentDB
        // downloadedDB -> bakDB
        boolean bSucc = false;
        try {
            if (getNeedKilled()) {
                Log.d("Sqlite Sync isKilled", "Killed");
                return false;
            } else {
                EZMaxMediaUtil.bDeleteFile(DB_PATH_DOWNLOADED);
                File file = new File(EZMaxDBHelper.DB_PATH);
                file.renameTo(new File(DB_PATH_DOWNLOADED));
                EZMaxMediaUtil.bDeleteFile(EZMaxDBHelper.DB_PATH);
                file = new File(DB_PATH_BAK);
                file.renameTo(new File(EZMaxDBHelper.DB_PATH));
                EZMaxMediaUtil.bDeleteFile(DB_PATH_BAK);
                file = new File(DB_PATH_DOWNLOADED);
                file.renameTo(new File(DB_PATH_BAK));
                bSucc = true;
            }
        } catch (Exception e) {
            bSucc = false;
            Log.d("Sqlite Sync", e.toString());
        }
        return bSucc;
    }

    public long getDBTotalNumRecords() {
        try {
            // Reopen the database
            SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            // Only the entity selection tables are counted. Any failure is rethrown with a
            // formatted error message.
            List<String> lstTables = getEntitySelectionTables(db);
            long lTotalRecs = EZMaxDBHelper.getDBTotalRecordCount(db, lstTables);
            db.close();
            return lTotalRecs;
        } catch (Exception ex) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_get_totl_download_record_count), ex.getMessage()));
        }
    }

    public void trackUserSyncProgressToDB(boolean isSuccess) {
        try {
            // Reopen the database
            SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            if (db.isOpen()) {
                // The time uses the device's local clock and default locale.
                SimpleDateFormat simpleDateFmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                String strCurrentTime = simpleDateFmt.format(new Date());
                String sqlCmd = "UPDATE " + "TBL_EMM_LOGIN_USER";
                // Reset isMyOfflineData flag for all other users
                sqlCmd += " SET ismyofflinedata = 0";
                sqlCmd += " WHERE token <> ?";
                // String.valueOf on a null token binds the text "null", so no row matches null
                // directly.
                db.execSQL(sqlCmd, new Object[]{String.valueOf(mLoginUserToken)});

                // Update current login user last sync info
                sqlCmd = "UPDATE " + "TBL_EMM_LOGIN_USER";
                if (isSuccess) {
                    sqlCmd += " SET lastsyncsuccess = 1,";
                } else {
                    sqlCmd += " SET lastsyncsuccess = 0,";
                }
                sqlCmd += " ismyofflinedata = 1,";
                sqlCmd += " lastsyncdate = '" + strCurrentTime + "'";
                sqlCmd += " WHERE token = ?";
                db.execSQL(sqlCmd, new Object[]{String.valueOf(mLoginUserToken)});
                db.close();
            } else {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), e.getMessage()));
        }
    }

    private JSONObject getEMMSQLiteDbUsers(SQLiteDatabase dbBase) {
        JSONObject jsonLoginUser = new JSONObject();
        Cursor cursor = null;
        try {
            JSONArray jsonLoginUserArray = new JSONArray();
            // SELECT * includes _id, so restored users keep their original row ids.
            String dmlString = "SELECT * FROM " + "TBL_EMM_LOGIN_USER" + " ORDER BY _id";
            cursor = dbBase.rawQuery(dmlString, null);
            while (cursor.moveToNext()) {
                JSONObject jsonRow = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!cursor.isNull(i)) {
                        jsonRow.put(cursor.getColumnName(i), cursor.getString(i));
                    } else {
                        // Null values are stored under the upper-cased column name, while other
                        // values keep the name as returned. Both still match on restore, because
                        // SQLite column names are case-insensitive. Every non-null value is
                        // carried as a string.
                        jsonRow.put(cursor.getColumnName(i).toUpperCase(), JSONObject.NULL);
                    }
                }
                jsonLoginUserArray.put(jsonRow);
            }
            jsonLoginUser.put("TBL_EMM_LOGIN_USER", jsonLoginUserArray);
            cursor.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return jsonLoginUser;
    }

    private void restoreEMMLoginUserTable(SQLiteDatabase dbBase, JSONObject jsonLoginUser) {
        try {
            if (!dbBase.isOpen()) {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
            // This throws when the key is missing, so the JSON must come from getEMMSQLiteDbUsers.
            JSONArray jsonLoginUserArray = jsonLoginUser.getJSONArray("TBL_EMM_LOGIN_USER");
            // The inserts run as one transaction. If any insert throws, endTransaction runs
            // without setTransactionSuccessful, so all of the rows roll back.
            dbBase.beginTransaction();
            for (int i = 0; i < jsonLoginUserArray.length(); i++) {
                JSONObject jsonRow = jsonLoginUserArray.getJSONObject(i);
                if (jsonRow != null) {
                    ContentValues cvRow = new ContentValues();
                    Iterator<String> iter = jsonRow.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (!jsonRow.isNull(key)) {
                            cvRow.put(key, jsonRow.getString(key));
                        } else {
                            cvRow.putNull(key);
                        }
                    }
                    dbBase.insert("TBL_EMM_LOGIN_USER", null, cvRow);
                }
            }
            dbBase.setTransactionSuccessful();
            dbBase.endTransaction();
        } catch (Exception e) {
            dbBase.endTransaction();
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), e.getMessage()));
        }
    }

    private void restoreEMMLocalTable(SQLiteDatabase dbBase) {
        try {
            if (!dbBase.isOpen()) {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
            EZMaxDBHelper emmBase = new EZMaxDBHelper(mAppContext);
            String strDefaultURL = emmBase.queryOfflineDefaultUrl();
            // Nothing is written when the default URL is empty.
            if (strDefaultURL.length() > 0) {
                ContentValues cvLocal = new ContentValues();
                cvLocal.put("usertoken", mLoginUserToken);
                cvLocal.put("emm03", strDefaultURL);
                String sqlCmd = "SELECT emm03 FROM " + "TBL_LOCAL";
                sqlCmd += " where usertoken = ? and emm03 is not null and emm03 != ''";
                String[] tokenArgs = new String[]{String.valueOf(mLoginUserToken)};
                Cursor cursor = dbBase.rawQuery(sqlCmd, tokenArgs);
                // Rows for this token that have a non-empty emm03 are updated. Otherwise a new row
                // is inserted.
                if (cursor.moveToFirst()) {
                    sqlCmd = "usertoken = ? and emm03 is not null and emm03 != ''";
                    dbBase.update("TBL_LOCAL", cvLocal, sqlCmd, tokenArgs);
                } else {
                    dbBase.insert("TBL_LOCAL", null, cvLocal);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), e.getMessage()));
        }
    }

    private void processEMMDocInfoTable(SQLiteDatabase dbBase, Document domDoc) {
        // Step 1 - Attach the backup database to the new downloaded database
        dbBase.execSQL("ATTACH DATABASE '" + DB_PATH_BAK + "' AS OrigDB");
        // Step 2 - Replace the downloaded EMMDOCINFO rows with the ones from the backup database
        dbBase.execSQL("DELETE FROM main.EMMDOCINFO");
        // SELECT * copies by column position, so the backup and downloaded EMMDOCINFO tables must
        // have the same columns in the same order. The delete runs first so that only the backup's
        // rows remain.
        dbBase.execSQL("INSERT INTO main.EMMDOCINFO SELECT * FROM OrigDB." + "EMMDOCINFO");
        // The detach must run before the connection is used again, because OrigDB points at the
        // backup file.
        dbBase.execSQL("DETACH OrigDB");
    }

    private void redefineEntityTables(SQLiteDatabase db, Document domDoc) {
        try {
            if (!db.isOpen()) {
                throw new RuntimeException(mAppContext.getString(R.string.runtime_db_error));
            }
            NodeList nlEntities = domDoc.getElementsByTagName(mAppContext.getString(R.string.offline_config_entity_tag_name));
            if (nlEntities.getLength() > 0) {
                for (int iTables = 0; iTables < nlEntities.getLength(); iTables++) {
                    Node nEntity = nlEntities.item(iTables);
                    String entityName = EZMaxXMLUtil.getAttributeValue(nEntity, "name");
                    // Autokey entries below are still inserted when the entity table is absent.
                    if (EZMaxDBHelper.checkTableExist(db, entityName)) {
                        // This runs only on a freshly built download. SQLite raises an error when
                        // ISDIRTY is added to a table that already has it.
                        db.execSQL("ALTER TABLE " + entityName + " ADD COLUMN " + "ISDIRTY" + " INTEGER DEFAULT 0");
                    }
                    Element eEntity = (Element) nEntity;
                    NodeList nlColumns = eEntity.getElementsByTagName("COLUMN");
                    // Process key columns of current entity
                    for (int iColumns = 0; iColumns < nlColumns.getLength(); iColumns++) {
                        Node nColumns = nlColumns.item(iColumns);
                        String strKeyATT = EZMaxXMLUtil.getAttributeValue(nColumns, "autokey");
                        String strKeyPrefixATT = EZMaxXMLUtil.getAttributeValue(nColumns, "autokeyprefix");
                        // The column name is the element's first child text. A COLUMN with no
                        // child throws, and the exception is rethrown with the preparation error
                        // message.
                        String strColName = nColumns.getFirstChild().getNodeValue();
                        if (strKeyATT.equalsIgnoreCase("Y")) {
                            // An empty prefix falls back to "OFFLN". The seed always starts at 0
                            // for each entity and key column pair.
                            if (strKeyPrefixATT.equalsIgnoreCase("") || strKeyPrefixATT == null) {
                                strKeyPrefixATT = "OFFLN";
                            }
                            // Insert an entry into tbl_trans_autokey_ref
                            String sqlCmd = "INSERT INTO " + "TBL_TRANS_AUTOKEY_REF";
                            sqlCmd += " (entityname, refkeycolumn, seed, refkeyprefix, usertoken)";
                            sqlCmd += " VALUES";
                            sqlCmd += " (?, ?, 0, ?, ?)";
                            db.execSQL(sqlCmd, new Object[]{String.valueOf(entityName), String.valueOf(strColName),
                                    String.valueOf(strKeyPrefixATT), String.valueOf(mLoginUserToken)});
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(String.format(mAppContext.getString(R.string.error_preparing_offline_database), ex.getMessage()));
        }
    }


}
