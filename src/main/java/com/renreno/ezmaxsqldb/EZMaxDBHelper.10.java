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
import com.renreno.ezmaxandroid.R;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EZMaxDBHelper extends SQLiteOpenHelper {
    public static String DB_PATH = null;
    private static final String DEFAULT_OFFLINE_URL_QUERY = "SELECT emm03 FROM TBL_LOCAL where usertoken = ? and emm03 is not null and emm03 != ''";
    private static final String ATTACHMENT_REQUEST_COUNT_SQL = "SELECT * FROM EMMDOCINFO WHERE requested = 1";

    // Application preferences
    private static SharedPreferences mAppPrefs;

    private static Context mContext;
    private static Object object = new Object();

    /**
     * Sets the accessed flag on the EMMDOCINFO rows matching the given where clause.
     */
    public void markAttachmentAccessed(int iflag, String where) {

        SQLiteDatabase mydb = this.getWritableDatabase();

        try {
            ContentValues updateValues = new ContentValues();

            updateValues.put("accessed", iflag);

            mydb.update("EMMDOCINFO", updateValues, where, null);


            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }

        } catch (Exception e) {

            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }

            Log.d("Exception", e.toString());
        }
    }

    /**
     * Returns how many attachments are currently flagged as requested.
     */
    public int getAttachmentRequestsCount() {
        int rows = 0;

        SQLiteDatabase mydb = this.getWritableDatabase();
        try {
            Cursor c = mydb.rawQuery(ATTACHMENT_REQUEST_COUNT_SQL, null);
            rows = c.getCount();

            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }

        } catch (Exception e) {
            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }
            Log.d("Exception", e.toString());
        }

        return rows;
    }

    /**
     * Prepares attachment rows that are flagged for auto-download.
     */
    public void prepAutoDownloadAttachment() {
        SQLiteDatabase mydb = SQLiteDatabase.openDatabase(DB_PATH, null, 0);

        try {
            mydb.beginTransaction();

            // insert the non-duped from EMMATTACHMENTDOWNLOAD to the DB
            String execSQL = "INSERT INTO EMMDOCINFO (DOCINFOID, REQUESTED, OWNERENTITY, OWNERENTITYID, DOCTYPE, DOCDESCRIPTION, ISDIRTY ) " +
                    " SELECT DOCINFOID, 1 AS REQUESTED, OWNERTABLE, OWNERID, DOCTYPE, DESCRIPTION, 1 AS ISDIRTY " +
                    "FROM EMMATTACHMENTDOWNLOAD  " +
                    "WHERE DOCINFOID NOT IN ( SELECT DOCINFOID FROM EMMDOCINFO WHERE DOCINFOID IS NOT NULL)";

            mydb.execSQL(execSQL);

            // flag as requested the existing rows that are neither downloaded nor requested yet
            execSQL = "UPDATE EMMDOCINFO " +
                    "SET REQUESTED = '1' " +
                    "WHERE DOCINFOID IN ( SELECT DOCINFOID FROM EMMATTACHMENTDOWNLOAD WHERE DOCINFOID IN " +
                    "(SELECT DOCINFOID FROM EMMDOCINFO WHERE DOWNLOADED = '0' AND REQUESTED = '0'))";

            mydb.execSQL(execSQL);

            mydb.setTransactionSuccessful();
            mydb.endTransaction();

            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }


        } catch (Exception e) {
            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }

            e.printStackTrace();
        }
    }

    /**
     * Dynamically get the attachment request count from database local.
     *
     * @return count of flagged attachments
     */
    public static int getEMMDocRequestCount() {

        int rows = 0;

        SQLiteDatabase mydb = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        try {
            Cursor c = mydb.rawQuery(ATTACHMENT_REQUEST_COUNT_SQL, null);
            rows = c.getCount();

            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }

        } catch (Exception e) {
            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }
            Log.d("Exception", e.toString());
        }

        return rows;
    }

    /**
     * Store for usertoken the fallback offline url app should use in case server connection cannot be attempted.
     */
    public void storeOfflineDefaultUrl(String aDefaultOfflineUrl) {
        SQLiteDatabase mydb = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
        try {

            String sUsertoken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "");

            ContentValues insertValues = new ContentValues();

            insertValues.put("usertoken", sUsertoken);
            insertValues.put("emm03", aDefaultOfflineUrl);

            Cursor c = mydb.rawQuery(DEFAULT_OFFLINE_URL_QUERY, new String[]{sUsertoken});

            if (c.moveToFirst()) {
                mydb.update("TBL_LOCAL", insertValues,
                        "usertoken = ? and emm03 is not null and emm03 != ''", new String[]{sUsertoken});
            } else {

                mydb.insert("TBL_LOCAL", null, insertValues);
            }

            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }
        } catch (Exception e) {
            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }
            Log.d("Exception", e.toString());
        }

    }

    /**
     * Query for usertoken the fallback offline url app should use in case server connection cannot be attempted.
     * Returns the first non-empty value of the first matching record.
     *
     * @return String Offline default url
     */
    public String queryOfflineDefaultUrl() {

        String sResult = "";

        SQLiteDatabase mydb = SQLiteDatabase.openDatabase(DB_PATH, null, 0);

        try {
            String sUsertoken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "");

            Cursor c = mydb.rawQuery(DEFAULT_OFFLINE_URL_QUERY, new String[]{sUsertoken});

            if (c.moveToFirst()) {

                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getString(i).length() > 0) {
                        sResult = c.getString(i);
                        break;
                    }
                }
            }

            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }
        } catch (Exception e) {
            if (mydb != null) {
                if (mydb.isOpen()) {
                    mydb.close();
                }
            }

            Log.d("Exception", e.toString());
        }

        return sResult;
    }


    /**
     * Process the SQL statements: runs each sqlstmt under "sqlselects" and puts, per key, a JSONArray
     * of row objects keyed by upper-case column name into the result.
     *
     * @param sSQLParams JSON text holding the "sqlselects" object
     * @return the results per key, or an object with "errMsg" on failure
     */
    public JSONObject getJSONFromUserQuery(String sSQLParams) {


        try {
            JSONObject jsqlObj = new JSONObject(sSQLParams);

            JSONObject jSelects = jsqlObj.getJSONObject("sqlselects");

            if (jSelects == null) {
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_sqlselects_params_missing));
            }

            SQLiteDatabase db = this.getReadableDatabase();

            JSONObject rtnObj = new JSONObject();

            JSONObject jResult = new JSONObject();

            String sKey = "";
            JSONObject lkp = null;
            String sqlStmt = "";
            Cursor c = null;

            Iterator<String> keys = jSelects.keys();

            while (keys.hasNext()) {
                sKey = keys.next();

                lkp = jSelects.getJSONObject(sKey);

                sqlStmt = lkp.getString("sqlstmt");

                if (sqlStmt == null || sqlStmt.length() == 0) {
                    continue;
                } else {
                    c = db.rawQuery(sqlStmt, null);

                    JSONArray jCursorRows = new JSONArray();

                    JSONObject jo = null;

                    while (c.moveToNext()) {
                        jo = new JSONObject();
                        String col = "";
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            if (!(c.isNull(i))) {
                                col = c.getColumnName(i).toUpperCase();
                                jo.put(col, c.getString(i));
                            } else {
                                col = c.getColumnName(i).toUpperCase();
                                // Local DB null value becomes JSONObject null when the server allows nulls
                                if (mAppPrefs.getBoolean("serverAllowsNullEnabled", false)) {
                                    jo.put(col, JSONObject.NULL);
                                } else {
                                    jo.put(col, "");
                                }
                            }
                        }

                        jCursorRows.put(jo);
                    }
                    c.close();

                    rtnObj.put(sKey, jCursorRows);
                }
            }

            return rtnObj;


        } catch (Exception e) {
            Log.d("Error", e.getMessage());
            JSONObject joError = new JSONObject();

            try {
                joError.put("errMsg", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            return joError;
        }
    }

    /**
     * Process the SQL statements: runs each sqlstmt under "sqlselects" and puts, per key, the string
     * form of a JSONArray holding each row object as a string.
     *
     * @param sSQLParams JSON text holding the "sqlselects" object
     * @return the results per key, or an object with "errMsg" on failure
     */
    public JSONObject getStringFromUserQuery(String sSQLParams) {


        try {
            JSONObject jsqlObj = new JSONObject(sSQLParams);

            JSONObject jSelects = jsqlObj.getJSONObject("sqlselects");

            if (jSelects == null) {
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_sqlselects_params_missing));
            }

            SQLiteDatabase db = this.getReadableDatabase();

            JSONObject rtnObj = new JSONObject();

            JSONObject jResult = new JSONObject();

            String sKey = "";
            JSONObject lkp = null;
            String sqlStmt = "";
            Cursor c = null;

            Iterator<String> keys = jSelects.keys();

            while (keys.hasNext()) {
                sKey = keys.next();

                lkp = jSelects.getJSONObject(sKey);

                sqlStmt = lkp.getString("sqlstmt");

                if (sqlStmt == null || sqlStmt.length() == 0) {
                    continue;
                } else {
                    c = db.rawQuery(sqlStmt, null);

                    JSONArray jCursorRows = new JSONArray();

                    JSONObject jo = null;

                    while (c.moveToNext()) {
                        jo = new JSONObject();
                        String col = "";
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            if (!(c.isNull(i))) {
                                col = c.getColumnName(i).toUpperCase();
                                jo.put(col, c.getString(i));
                            } else {
                                col = c.getColumnName(i).toUpperCase();
                                // Local DB null value becomes JSONObject null when the server allows nulls
                                if (mAppPrefs.getBoolean("serverAllowsNullEnabled", false)) {
                                    jo.put(col, JSONObject.NULL);
                                } else {
                                    jo.put(col, "");
                                }
                            }
                        }

                        jCursorRows.put(jo.toString());
                    }

                    rtnObj.put(sKey, jCursorRows.toString());

                    c.close();
                }
            }

            return rtnObj;


        } catch (Exception e) {
            Log.d("Error", e.getMessage());
            JSONObject joError = new JSONObject();

            try {
                joError.put("errMsg", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            return joError;
        }


    }

    /*****************Geohash Sync**************************/
    /**
     * create SQLite Cluster Map Data
     *
     * @param jArray            Geohash Result
     * @param sGeohashPrecision geohash prefix used as table name suffix
     * @param aIsOnline         1 for the online map tables, otherwise the offline ones
     */
    public void createClusterMapData(JSONArray jArray, String sGeohashPrecision, int aIsOnline) {
        SQLiteDatabase database = this.getWritableDatabase();

        try {
            String sTableNamePrefix;
            String sIdxNamePrefix;
            if (aIsOnline == 1) {
                sTableNamePrefix = "TBL_MAP_";
                sIdxNamePrefix = "GEOHASH_INDEX_";
            } else {
                sTableNamePrefix = "TBL_MAP_OFFLN_";
                sIdxNamePrefix = "GEOHASH_INDEX_OFFLN_";
            }

            ArrayList<String> listTitle = new ArrayList<>();

            if (jArray.length() == 0) {
                database.execSQL("DROP TABLE IF EXISTS " + sTableNamePrefix + sGeohashPrecision);
                return;
            }

            Iterator<String> iteratorTitle = jArray.getJSONObject(0).keys();

            String sColumnNames = "";
            database.execSQL("DROP TABLE IF EXISTS " + sTableNamePrefix + sGeohashPrecision);

            String sql = "CREATE TABLE IF NOT EXISTS " + sTableNamePrefix + sGeohashPrecision
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

            while (iteratorTitle.hasNext()) {
                sColumnNames = iteratorTitle.next();
                sql = sql + sColumnNames
                        + " " + "TEXT, ";
                listTitle.add(sColumnNames);
            }
            // drop the trailing ", "
            sql = sql.substring(0, sql.lastIndexOf(",")) + ");";
            database.execSQL(sql);
            database.execSQL("CREATE INDEX " + sIdxNamePrefix + sGeohashPrecision + " ON " + sTableNamePrefix + sGeohashPrecision + " (GEOHASH);");
            database.beginTransaction();

            for (int i = 0; i < jArray.length(); i++) {
                // loop geohash results in rows.
                JSONObject jsonobject = jArray.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (int j = 0; j < jsonobject.length(); j++) {
                    if (jsonobject.isNull(listTitle.get(j))) {
                        values.put(listTitle.get(j), "");
                    } else {
                        values.put(listTitle.get(j), jsonobject.getString(listTitle.get(j)));
                    }
                }
                database.insert(sTableNamePrefix + sGeohashPrecision, null, values);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
            database.close();


        } catch (SQLException e) {
            throw new RuntimeException(String.format(mContext.getString(R.string.runtime_database_sql_error), e.getMessage()));

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            database.close();
        }
    }
}
