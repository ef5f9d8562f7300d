/*
 * Keeps the app's offline data in a local SQLite database: the signed-in user's credentials and
 * token in TBL_EMM_LOGIN_USER, queued offline requests in TBL_TRANS, per-entity autokey seeds in
 * TBL_TRANS_AUTOKEY_REF, and local key references in TBL_LOCAL. The active user is the "userToken"
 * string in default SharedPreferences, which the transaction and bounce-URL writers read
 * themselves instead of taking it as a parameter. Offline keys have the form prefix, underscore,
 * seed. storeEMMEntityTableAutokeyRef sets a seed, getEMMEntityTableNextKey advances it and
 * returns the next key, and the delete methods use the prefix or TBL_LOCAL to remove rows made
 * offline. Methods that take an SQLiteDatabase can run inside a caller's open transaction;
 * otherwise they open the writable database themselves. Failures are rethrown as RuntimeException,
 * with messages taken from string resources through the static mContext.
 */
package com.renreno.ezmaxsqldb;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so every instance method reaches the database through
 * getWritableDatabase or getReadableDatabase of this helper. The static helpers instead work on
 * whatever SQLiteDatabase the caller passes in.
 */
public class EZMaxDBHelper extends SQLiteOpenHelper {

    private static Object object = new Object();
    /**
     * Static and shared by every instance and by the static helpers. It supplies error strings,
     * the default SharedPreferences and the Context that starts the widget service, so it must be
     * set before any method here reads preferences or builds an error message.
     */
    private static Context mContext;

    /**
     * static public List<String> getDBTableColumns()<br /><br />

     * Function is used to get all the columns of the table.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     * @param  _SQLDB                  The writable and readable database object.
     * @param  _TABLE_NAME             The name of the table.
     * @return                         If successful, it returns with the list of columns name in the table.<br />
     * @throws RuntimeException        If theres an error getting columns.
     */
    static public List<String> getDBTableColumns(SQLiteDatabase _SQLDB, String _TABLE_NAME) {
        Cursor cursor = null;
        List<String> table_columns = null;

        try {
            // An empty table name takes the else branch and throws a resource message. That
            // exception is then caught below and rewrapped with the table name appended, so
            // callers always see the catch block's message format.
            if (!_TABLE_NAME.equalsIgnoreCase("") && _TABLE_NAME != null) {
                // LIMIT 1 is used because only the cursor's column metadata is needed. A table
                // with no rows still returns its column names here, so an empty table gives a full
                // list and not an empty one.
                cursor = _SQLDB.rawQuery("SELECT * FROM "+_TABLE_NAME+" LIMIT 1",null);
            }
            else
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_get_table_columns_params_table_name_missing));
            }

            if (cursor != null) {
                // The names are copied into a new ArrayList, so the caller gets a list it can add
                // to or remove from, rather than the fixed-size view that Arrays.asList returns.
                table_columns = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
            }
        }
        catch (Exception e)
        {
            // Every failure, including the missing-name throw above and a query on an unknown
            // table, becomes one RuntimeException. Its message is the resource text, then the
            // table name, a dash and the original message, so the SQLite error text survives for
            // logging.
            throw new RuntimeException(mContext.getString(R.string.runtime_sql_check_record_exist_error)+_TABLE_NAME+" - "+e.getMessage());
        }
        finally {
            // The finally block closes the cursor on both the success and the failure path, so no
            // cursor outlives this call.
            if (cursor != null) {
                cursor.close();
            }
        }
        return table_columns;
    }

    /**
     * static public long getDBTableRecordCount()<br /><br />

     * Function is used to get the number of records of the table.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     * @param  _SQLDB                  The writable and readable database object.
     * @param  _TABLE_NAME             The name of the table.
     * @return                         If successful, it returns the total rows in the table.<br />
     * @throws RuntimeException        If theres an error from executing the query to the database.
     */
    static public long getDBTableRecordCount(SQLiteDatabase _SQLDB, String _TABLE_NAME) {
        String sql = "";
        long total_rows = 0;

        try {
            if (!_TABLE_NAME.equalsIgnoreCase("") && _TABLE_NAME != null) {
                // The count is aliased as total_rows so that the value can be read by column name
                // below, rather than by position.
                sql = "SELECT COUNT(*) AS total_rows " + "FROM " + _TABLE_NAME;
            }
            else
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_get_table_columns_params_table_name_missing));
            }

            Cursor cursor = _SQLDB.rawQuery(sql, null);
            // COUNT(*) always yields exactly one row for an existing table, so moveToFirst
            // succeeds. An empty table reads 0, and total_rows keeps its initial 0 if no row comes
            // back.
            if (cursor.moveToFirst()) {
                total_rows = cursor.getLong(cursor.getColumnIndex("total_rows"));
            }
            cursor.close();
        }
        catch (Exception e)
        {
            // The original exception is kept as the cause, unlike getDBTableColumns, which builds
            // a new message from it.
            throw new RuntimeException(e);
        }
        return total_rows;
    }

    /**
     * static public long getDBTotalRecordCount()<br /><br />

     * Function is used to get the total number of records from all the tables.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     * @param  _SQLDB                  The writable and readable database object.
     * @param  _TABLE_LIST             The list of tables.
     * @return                         If successful, it returns the total rows of all the listed tables.<br />
     * @throws RuntimeException        If theres an error from executing the query to the database.
     */
    static public long getDBTotalRecordCount(SQLiteDatabase _SQLDB, List<String> _TABLE_LIST) {
        long total_rows = 0;

        try {
            // An empty list returns 0 at once and never touches the database.
            if (_TABLE_LIST.size() == 0) {
                return 0;
            }
            else
            {
                for (int i =0; i<_TABLE_LIST.size(); i++)
                {
                    try {
                        // Each table is counted by running SELECT * and taking the cursor's row
                        // count, and the counts are summed into a long. For example, tables
                        // holding 3 and 5 rows give 8. The first table that fails stops the loop,
                        // so the partial sum is never returned.
                        total_rows += _SQLDB.rawQuery("SELECT * FROM " + _TABLE_LIST.get(i), null).getCount();
                    }
                    catch (Exception e)
                    {
                        // The inner wrap keeps the failing exception as the cause, and its message
                        // becomes that exception's toString.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Only the message is carried over. The caller gets the original exception's class and
            // text as a string, but the cause chain built just above is dropped.
            throw new RuntimeException(e.getMessage());
        }

        return total_rows;
    }

    /**
     * public void storeEMMUserCredentials()<br /><br />

     * Function is used to store the credentials of the logged in user.
     * If the stored token of the user changes, the pending transactions and autokey references are moved to the new token.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Token is mandatory. For extrainfo Parameter you can use the key and value pair in JSON format <br>
     * @param  _username                  EMM username
     * @param  _password                  EMM password
     * @param  _token                     EZMAX generated EMM token
     * @param  _extrainfo                 Additional extra information from EZMAX
     * @throws RuntimeException           If theres an error from executing the query to the database or the token is empty
     */
    public void storeEMMUserCredentials(String _username, String _password, String _token, String _extrainfo)
    {
        try
        {
            // A token is required. Username, password and extra info are optional and are
            // normalised just below.
            if (_token.equalsIgnoreCase("") || _token == null) {
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing));
            }

            // Null values are turned into empty strings, so the lookup and the insert never bind
            // null. A null username therefore matches a row whose stored username is empty.
            _username = (_username == null)?"":_username;
            _password = (_password == null)?"":_password;
            _extrainfo = (_extrainfo == null)?"":_extrainfo;

            SQLiteDatabase SQLDB = getWritableDatabase();

            //Check if user credentials exists on the table
            String sQuery = "SELECT * FROM TBL_EMM_LOGIN_USER WHERE username = ?";
            // The lookup by username decides between update and insert, so this method keeps at
            // most one row per username that it writes.
            Cursor cursor = SQLDB.rawQuery(sQuery, new String[] { _username });
            String prev_token = null;

            if (cursor.getCount() > 0)
            {
                // The previous token is captured only when the stored column is not NULL. A NULL
                // previous token leaves prev_token null, and the migration below is skipped.
                if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("token"))) {
                    prev_token = cursor.getString(cursor.getColumnIndex("token"));
                    Log.d("User Token Prev", "Previous token found");
                }
                String sql = "UPDATE TBL_EMM_LOGIN_USER SET ";
                sql = sql + "password = ?,";
                sql = sql + " token = ?,";
                sql = sql + " jsonextrainfo = ?";
                sql = sql + " WHERE username = ?";

                // Password, token and extra info are overwritten. Other columns of the row, such
                // as offlinebounceurl, keep their stored values.
                SQLDB.execSQL(sql, new Object[] { _password, _token, _extrainfo, _username });

                //If the user token has changed, move the user's records to the new token
                if (prev_token != null && !prev_token.equalsIgnoreCase(_token)) {
                    String sqlpq = "UPDATE TBL_TRANS SET ";
                    sqlpq = sqlpq + "usertoken = ?";
                    sqlpq = sqlpq + " WHERE usertoken = ?";
                    SQLDB.execSQL(sqlpq, new Object[] { _token, prev_token });

                    String sqlpq2 = "UPDATE TBL_TRANS_AUTOKEY_REF SET ";
                    sqlpq2 = sqlpq2 + "usertoken = ?";
                    sqlpq2 = sqlpq2 + " WHERE usertoken = ?";
                    SQLDB.execSQL(sqlpq2, new Object[] { _token, prev_token });

                }
            }
            else
            {
                // A username not yet stored gets a new row. offlinebounceurl is not written here;
                // storeEMMUserBounceOfflineUrl fills it in later, matching on the token.
                String sql = "INSERT INTO TBL_EMM_LOGIN_USER";
                sql = sql + " (username, password, token, jsonextrainfo)";
                sql = sql + " VALUES";
                sql = sql + " (?, ?, ?, ?)";

                SQLDB.execSQL(sql, new Object[] { _username, _password, _token, _extrainfo });
            }
            // The cursor is closed only after both branches, because the update branch still reads
            // the previous token from it.
            cursor.close();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * public void storeEMMUserBounceOfflineUrl()<br /><br />

     * Function is used to store the ezmax offline listener URL to the bounce download of device
     * for the user of the currently stored token.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     * @param  _offline_bounce_url        The offline bounce URL to be stored
     * @throws RuntimeException           If theres an error from executing the query to the database or the token or URL is empty
     */
    public void storeEMMUserBounceOfflineUrl(String _offline_bounce_url)
    {

       try
       {
           //Initialize events for finding active application user
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
           // The target user is whichever token sits in preferences under "userToken". The default
           // empty string is rejected just below.
           String senttoken = prefs.getString("userToken", "");
           if (senttoken.equalsIgnoreCase("") || senttoken == null) {
               throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing));
           }

           if (_offline_bounce_url.equalsIgnoreCase("") || _offline_bounce_url == null) {
               throw new RuntimeException(mContext.getString(R.string.runtime_missing_params_offline_url_missing));
           }

           SQLiteDatabase SQLDB = getWritableDatabase();
           // The row is matched by token, not by username. It is updated only if
           // storeEMMUserCredentials stored this same token; if no row matches, nothing changes
           // and no error is raised.
           String sql = "UPDATE TBL_EMM_LOGIN_USER SET offlinebounceurl = ?";
           sql = sql + " WHERE token = ?";
           SQLDB.execSQL(sql, new Object[] { _offline_bounce_url, senttoken });

       }
       catch (Exception e)
       {
            throw new RuntimeException(e);
       }
    }

    //Transactions Table Functions

    /**
     * public void storeEMMUserTransactions()<br /><br />

     * Function is used to store the offline transaction of the entity to the local database. If the widget is
     * enabled, the widget service is started afterwards.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     *    2. Transentityid is the EZMAX supplied unique ID of the newly created entity object and should not be confused with the entity's primary key<br>
     *    3. Transentityname is the name of the entity created/changed  and should not be confused with the name of entity to be inserted<br>
     * @param  _entityname                  Name of entity to be inserted as transaction
     * @param  _entityjson                  Full post/put body of the entity to be inserted
     * @param  _transentityname             Name of entity created as part of the request
     * @param  _transentityid               EZMAX supplied unique ID of the newly created entity object but should not be confused with the entity's primary key
     * @param  _syncaction                  The transaction action supplied
     * @throws RuntimeException             If theres an error from executing the query to the database or a parameter is empty
     */
    public void storeEMMUserTransactions(String _entityname, String _entityjson, String _transentityname, String _transentityid, String _syncaction)
    {
        try
        {
            // All five values are required. Each empty value throws its own resource message,
            // which the catch then wraps again as the cause of a new RuntimeException.
            if (_entityname.equalsIgnoreCase("") || _entityname == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));

            if (_entityjson.equalsIgnoreCase("") || _entityjson == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_json_object_missing));

            if (_transentityname.equalsIgnoreCase("") || _transentityname == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_tranaction_entity_name_missing));

            if (_transentityid.equalsIgnoreCase("") || _transentityid == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_transaction_entity_id_missing));

            if (_syncaction.equalsIgnoreCase("") || _syncaction == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_action_name_missing));

            SQLiteDatabase SQLDB = getWritableDatabase();
            // The timestamp uses the device's local time and default locale in yyyy-MM-dd HH:mm:ss
            // form.
            String currentTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            //Initialize events for finding active application user
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The token read from preferences is not validated here. When no user is stored, the
            // row is written with an empty usertoken.
            String senttoken = prefs.getString("userToken", "");
            String sql = "INSERT INTO TBL_TRANS";
            // This variant leaves entityid and jsonparam unset. Use
            // storeEMMUserTransactionsWithEntityId or the eleven-argument overload when those
            // columns are needed.
            sql = sql + " (usertoken, entityname, transentityid, transentityname, syncaction, transjsonrequest, transtimestamp)";
            sql = sql + " VALUES";
            sql = sql + " (?, ?, ?, ?, ?, ?, ?)";

            SQLDB.execSQL(sql, new Object[] { senttoken, _entityname, _transentityid, _transentityname, _syncaction, _entityjson, currentTimeStamp });

            //Start the widget service when the widget is enabled
            if (prefs.getBoolean("widgetEnabled", false)) {

                Intent wintent = new Intent(mContext, EZMaxWidgetIntentService.class);
                mContext.startService(wintent);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * public void storeEMMUserTransactionsWithEntityId()<br /><br />

     * Function is used to store the offline transaction of the entity together with its local id to the local database.
     * If the widget is enabled, the widget service is started afterwards.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     *    2. Transentityid is the EZMAX supplied unique ID of the newly created entity object and should not be confused with the entity's primary key<br>
     *    3. Transentityname is the name of the entity created/changed  and should not be confused with the name of entity to be inserted<br>
     *    4. Single quotes are removed from the json parameters before they are stored<br>
     * @param  _entityname                  Name of entity to be inserted as transaction
     * @param  _entityid                    Local id of the entity
     * @param  _entityjson                  Full post/put body of the entity to be inserted
     * @param  _transentityname             Name of entity created as part of the request
     * @param  _transentityid               EZMAX supplied unique ID of the newly created entity object but should not be confused with the entity's primary key
     * @param  _syncaction                  The transaction action supplied
     * @param  _jsonparam                   Json parameters of the transaction
     * @throws RuntimeException             If theres an error from executing the query to the database or a parameter is empty
     */
    public void storeEMMUserTransactionsWithEntityId(String _entityname, String _entityid, String _entityjson, String _transentityname, String _transentityid, String _syncaction, String _jsonparam)
    {
        try
        {
            // Six values are required. _jsonparam is not checked, but it is dereferenced below, so
            // a null _jsonparam fails there and is wrapped like any other error.
            if (_entityname.equalsIgnoreCase("") || _entityname == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));

            if (_entityid.equalsIgnoreCase("") || _entityid == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_id_missing));

            if (_entityjson.equalsIgnoreCase("") || _entityjson == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_json_object_missing));

            if (_transentityname.equalsIgnoreCase("") || _transentityname == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_tranaction_entity_name_missing));

            if (_transentityid.equalsIgnoreCase("") || _transentityid == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_transaction_entity_id_missing));

            if (_syncaction.equalsIgnoreCase("") || _syncaction == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_action_name_missing));

            SQLiteDatabase SQLDB = getWritableDatabase();
            String currentTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            //Initialize events for finding active application user
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String senttoken = prefs.getString("userToken", "");
            String sql = "INSERT INTO TBL_TRANS";
            sql = sql + " (usertoken, entityname, entityid, transentityid, transentityname, syncaction, transjsonrequest, transtimestamp, jsonparam)";
            sql = sql + " VALUES";
            sql = sql + " (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Single quotes are removed only from _jsonparam; for example, {'a':1} is stored as
            // {a:1}. _entityjson is stored exactly as given, and every value is bound as a
            // parameter.
            SQLDB.execSQL(sql, new Object[] { senttoken, _entityname, _entityid, _transentityid, _transentityname, _syncaction, _entityjson, currentTimeStamp, _jsonparam.replace("'", "") });

            //Start the widget service when the widget is enabled
            if (prefs.getBoolean("widgetEnabled", false)) {

                Intent wintent = new Intent(mContext, EZMaxWidgetIntentService.class);
                mContext.startService(wintent);
            }

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * public void storeEMMUserTransactions()<br /><br />

     * Function is used to store the offline transaction of the entity to the local database, or to update the
     * request json of an already stored transaction with the mapped column values.
     * If the widget is enabled, the widget service is started afterwards.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     *    2. Transentityid is the EZMAX supplied unique ID of the newly created entity object and should not be confused with the entity's primary key<br>
     *    3. Transentityname is the name of the entity created/changed  and should not be confused with the name of entity to be inserted<br>
     * @param  _entityname                  Name of entity to be inserted as transaction
     * @param  _entityid                    Local id of the entity
     * @param  _entityjson                  Full post/put body of the entity to be inserted
     * @param  _transentityname             Name of entity created as part of the request
     * @param  _transentityid               EZMAX supplied unique ID of the newly created entity object but should not be confused with the entity's primary key
     * @param  _syncaction                  The transaction action supplied
     * @param  _jsonparams                  Json parameters of the transaction
     * @param  _updateRequestJson           True to update the stored transaction instead of inserting a new one
     * @param  localRowId                   The _id of the stored transaction to be updated
     * @param  jsonMap                      The column value map (old to new) applied to the request json on update
     * @param  _SQLHandler                  The SQL transaction object. If null, a writable database is opened
     * @throws RuntimeException             If theres an error from executing the query to the database or a parameter is empty
     */
    public void storeEMMUserTransactions(String _entityname, String _entityid, String _entityjson, String _transentityname, String _transentityid, String _syncaction, String _jsonparams, boolean _updateRequestJson, String localRowId, JSONArray jsonMap, SQLiteDatabase _SQLHandler)
    {
        try
        {
            if (_entityname.equalsIgnoreCase("") || _entityname == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));

            if (_entityid.equalsIgnoreCase("") || _entityid == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_id_missing));

            if (_entityjson.equalsIgnoreCase("") || _entityjson == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_json_object_missing));

            if (_transentityname.equalsIgnoreCase("") || _transentityname == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_tranaction_entity_name_missing));

            if (_transentityid.equalsIgnoreCase("") || _transentityid == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_transaction_entity_id_missing));

            if (_syncaction.equalsIgnoreCase("") || _syncaction == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_action_name_missing));

            // Passing the caller's open database lets this write join that caller's transaction.
            // Without one, the helper's writable database is used.
            SQLiteDatabase SQLDB = (_SQLHandler == null)?getWritableDatabase():_SQLHandler;
            String currentTimeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            //Initialize events for finding active application user
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String senttoken = prefs.getString("userToken", "");

            // One ContentValues serves both branches. transtimestamp is added only on insert, so
            // an update keeps the row's original timestamp.
            ContentValues inputContentValues = new ContentValues();

            inputContentValues.put("usertoken", senttoken);
            inputContentValues.put("entityname", _entityname);
            inputContentValues.put("entityid", _entityid);
            inputContentValues.put("transentityid", _transentityid);
            inputContentValues.put("transentityname", _transentityname);
            inputContentValues.put("syncaction", _syncaction);
            inputContentValues.put("jsonparam", _jsonparams);
            // The update path parses the stored request body, rewrites mapped column values in
            // place, and writes the result back to the existing row named by localRowId.
            if (_updateRequestJson)
            {
                JSONObject tempObj = new JSONObject(_entityjson);
                JSONArray tempArray = null;
                // File uploads keep their rows under "EMMDOCINFO". Any other action reads the
                // array keyed by the entity name; for example, entity "WORKORDER" reads
                // tempObj["WORKORDER"]. A missing key throws a JSONException, which is logged and
                // wrapped below.
                if (_syncaction.equalsIgnoreCase("EMM_FILE_UPLOAD"))
                    tempArray = tempObj.getJSONArray("EMMDOCINFO");
                else
                    tempArray = tempObj.getJSONArray(_entityname);

                for (int i = 0; i < tempArray.length(); i++)
                {
                    // obj is the element inside tempObj itself, so every put below changes the
                    // document that is serialised once the loop ends.
                    JSONObject obj = tempArray.getJSONObject(i);

                    if (jsonMap != null)
                    {
                        //Replace every column value that matches the old value of the map with the new value
                        for (int j =0; j < jsonMap.length(); j++)
                        {
                            // Each map entry must hold a "columns" array whose items carry
                            // "column", "old" and "new" strings. A missing key throws and aborts
                            // the whole update.
                            JSONArray jsColumns = jsonMap.getJSONObject(j).getJSONArray("columns");

                            for (int l =0; l < jsColumns.length(); l++)
                            {
                                JSONObject jsColumn = jsColumns.getJSONObject(l);

                                if (obj.has(jsColumn.getString("column")))
                                {
                                    // Values are compared as strings, ignoring case. If column
                                    // "wonum" holds "offln_3" and a map item has old "OFFLN_3" and
                                    // new "1043", the value becomes "1043". Entries apply in
                                    // order, so a later entry whose old value equals an earlier
                                    // new value rewrites it again.
                                    if (obj.getString(jsColumn.getString("column")).equalsIgnoreCase(jsColumn.getString("old")))
                                    {
                                        obj.put(jsColumn.getString("column"), jsColumn.getString("new"));
                                    }
                                }
                            }
                        }
                    }
                    else
                        Log.d("Sqlite Sync ReExecute", "There is no TX_Map to be updated");
                }

                // Serialisation happens only after every element has been processed, so the stored
                // request holds all of the replacements together.
                inputContentValues.put("transjsonrequest", tempObj.toString());
                // The update matches on _id equal to localRowId. If no row matches, nothing is
                // written. Columns not present in the ContentValues keep their stored values.
                SQLDB.update("TBL_TRANS", inputContentValues, "_id = ?", new String[] { String.valueOf(localRowId) });
            }
            else
            {
                // The insert path stores the same columns as the other writers, plus the new
                // timestamp. Unlike storeEMMUserTransactionsWithEntityId, _jsonparams is stored
                // without removing quotes.
                inputContentValues.put("transtimestamp", currentTimeStamp);
                inputContentValues.put("transjsonrequest", _entityjson);
                SQLDB.insert("TBL_TRANS", null, inputContentValues);
            }

            //Start the widget service when the widget is enabled
            if (prefs.getBoolean("widgetEnabled", false)) {

                Intent wintent = new Intent(mContext, EZMaxWidgetIntentService.class);
                mContext.startService(wintent);
            }

        }
        catch (Exception e)
        {
            // The error is logged under its own tag before being rethrown, so a failed
            // re-execution leaves a trace even if the caller swallows the exception.
            Log.d("Sqlite Sync StoreEMM", e.toString());
            throw new RuntimeException(e);
        }
    }

    /**
     * public void storeEMMEntityTableAutokeyRef()<br /><br />

     * Function is used to store the current autokey of entity in the Table Reference table.
     * Table reference is used to provide offline auto key support for uniqueness on the local table records.
     * Parameters _entityName and _autokeycolumn are used to uniquely describe the entity.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory, except the prefix.<br>
     * @param  _entityName                  Name of entity of where the table reference should be updated or inserted
     * @param  _autokeycolumn               Name of autokey column that should be used on the look up on the table reference.
     * @param  _refkeyprefix                The prefix (excluding the underscore + seedkey format) of autokey to be used. Defaults to "OFFLN" when null/blank value is supplied
     * @param  _seed                        New seed amount from the record's autokey
     * @param  _usertoken                   EMM Token generated through EZMAX
     * @throws RuntimeException             If theres an error from executing the query to the database or a parameter is empty
     */
    public void storeEMMEntityTableAutokeyRef(String _entityName, String _autokeycolumn, String _refkeyprefix, int _seed, String _usertoken)
    {

        try
        {
            // Entity name, autokey column and user token are required. The prefix may be blank.
            if (_entityName.equalsIgnoreCase("") || _entityName == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));

            if (_autokeycolumn.equalsIgnoreCase("") || _autokeycolumn == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_autokey_column_name_missing));


            if (_usertoken.equalsIgnoreCase("") || _usertoken == null )
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_identity_missing));

                // A null or blank prefix falls back to "OFFLN", so keys come out in the form
                // OFFLN_<seed>.
                if (_refkeyprefix == null || _refkeyprefix.equalsIgnoreCase(""))
                    _refkeyprefix = "OFFLN";

                SQLiteDatabase SQLDB = getWritableDatabase();
                //Check if there is a current auto key reference of entity stored in the table
                String sql = "SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and refkeycolumn = ? and usertoken = ?";
                // Each reference row is keyed by the combination of entity name, autokey column
                // and user token, and the same key is used for both the update and the insert
                // below.
                Cursor cursor = SQLDB.rawQuery(sql, new String[] { _entityName, _autokeycolumn, _usertoken });
                if (cursor.getCount() > 0) {
                    //Update existing autokey reference
                    String sqlupdate = "UPDATE TBL_TRANS_AUTOKEY_REF SET ";
                    // refkeycolumn is set to the same value the WHERE clause matches on, so in
                    // effect only seed and prefix change.
                    sqlupdate = sqlupdate + "refkeycolumn = ?,";
                    // The seed is an int written straight into the SQL text, so only digits and an
                    // optional minus sign can appear there. The stored seed is the last number
                    // used: storing 7 makes the next key from getEMMEntityTableNextKey end in _8.
                    sqlupdate = sqlupdate + " seed = "+Integer.toString(_seed)+ ",";
                    sqlupdate = sqlupdate + " refkeyprefix = ?";
                    sqlupdate = sqlupdate + " WHERE entityname = ? and refkeycolumn = ? and usertoken = ?";

                    SQLDB.execSQL(sqlupdate, new Object[] { _autokeycolumn, _refkeyprefix, _entityName, _autokeycolumn, _usertoken });
                }
                else
                {
                    //Insert new autokey reference
                    String sql1 = "INSERT INTO TBL_TRANS_AUTOKEY_REF";
                    sql1 = sql1 + " (entityname, refkeycolumn, seed, refkeyprefix, usertoken)";
                    sql1 = sql1 + " VALUES";
                    // The insert stores the seed the same way as the update. The other values are
                    // bound in the order entity, column, prefix, token.
                    sql1 = sql1 + " (?, ?, "+Integer.toString(_seed) +", ?, ?)";

                    SQLDB.execSQL(sql1, new Object[] { _entityName, _autokeycolumn, _refkeyprefix, _usertoken });
                }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * public String getEMMEntityTableNextKey()<br /><br />

     * Function is used to get the next autokey from the table reference table present in the local SQL and to store the increased seed.
     * Parameter _usertoken is used as part of the query so as to be able to identify the next autokey of the user.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     *    2. If referenced sql transaction object is null, internal function will be converted to writable SQL object<br>
     * @param  _entityName                  Name of entity of where the table reference should be updated or inserted
     * @param  _autokeycolumn               Name of table's autokey column that should be used on the look up on the table reference
     * @param  _usertoken                   EMM Token generated through EZMAX
     * @param  _SQLHandler                  The SQL transaction object. If null, internally, it will automatically open writable database for transaction
     * @return                              If successful, the generated auto key generated based on the seed. If there is no record returned from the database, it will return OFFLN_1.
     * @throws RuntimeException             If theres an error from executing the query to the database
     */
    public String getEMMEntityTableNextKey(String _entityName, String _autokeycolumn, String _usertoken, SQLiteDatabase _SQLHandler)
    {
        String sqlupdate = "";
        String strNextKey = "";
        int nextSeed = 0;
        // These defaults apply when no single reference row exists: seed 0 and prefix "OFFLN",
        // which gives the key OFFLN_1.
        String prefix = "OFFLN";
        try
        {
            SQLiteDatabase SQLDB = (_SQLHandler == null)?getWritableDatabase():_SQLHandler;

            //Look up autokey seed and prefix info
            String sql = "SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and refkeycolumn = ? and usertoken = ?";
            // String.valueOf turns a null argument into the text "null", so a null argument
            // matches a stored "null" string rather than binding SQL NULL.
            Cursor cursor = SQLDB.rawQuery(sql, new String[] { String.valueOf(_entityName), String.valueOf(_autokeycolumn), String.valueOf(_usertoken) });

            // Only exactly one matching row is read. Zero rows or several rows both fall back to
            // the defaults.
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    nextSeed = cursor.getInt(cursor.getColumnIndex("seed"));
                    prefix = cursor.getString(cursor.getColumnIndex("refkeyprefix"));
                }
            }
            cursor.close();
            // The key is the stored seed plus one. For example, a stored seed of 4 with prefix
            // "WO" returns "WO_5" and writes 5 back as the new seed.
            nextSeed = nextSeed + 1;
            //Update read seed number
            sqlupdate = "UPDATE TBL_TRANS_AUTOKEY_REF SET ";
            // The update only advances an existing row; no row is created here. Until
            // storeEMMEntityTableAutokeyRef has stored a reference, each call returns OFFLN_1 and
            // nothing is persisted.
            sqlupdate = sqlupdate + " seed = "+Integer.toString(nextSeed);
            sqlupdate = sqlupdate + " WHERE entityname = ? and refkeycolumn = ? and usertoken = ?";

            SQLDB.execSQL(sqlupdate, new Object[] { String.valueOf(_entityName), String.valueOf(_autokeycolumn), String.valueOf(_usertoken) });
            strNextKey = prefix+"_"+ Integer.toString(nextSeed);
            return strNextKey;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * public String getEMMEntityTableAutokeyPrefix()<br /><br />

     * Function is used to get autokey prefix from table reference table present in the local SQL. Parameter _usertoken
     * is used as part of the query so as to be able to identify the autokey prefix of the user.
     * Throws exception if there is error encounterd from querying from the database.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     * @param  _entityName                  Name of entity of where the table reference should be updated or inserted
     * @param  _autokeycolumn               Name of table's autokey column that should be used on the look up on the table reference
     * @param  _usertoken                   EMM Token generated through EZMAX
     * @return                              If successful, the prefix of the entity's autokey, otherwise null.
     * @throws RuntimeException             If theres an error from executing the query to the database
     */
    public String getEMMEntityTableAutokeyPrefix(String _entityName, String _autokeycolumn, String _usertoken)
    {
        String prefix = null;
        Cursor cursor = null;
        try
        {
            // The method only reads, so the readable database is enough. It always uses the
            // helper's own database rather than a caller's transaction.
            SQLiteDatabase SQLDB = getReadableDatabase();

            //Look up autokey seed and prefix info
            String sql = "SELECT * FROM TBL_TRANS_AUTOKEY_REF WHERE entityname = ? and refkeycolumn = ? and usertoken = ?";
            cursor = SQLDB.rawQuery(sql, new String[] { String.valueOf(_entityName), String.valueOf(_autokeycolumn), String.valueOf(_usertoken) });

            // A prefix is returned only for exactly one matching row with a non-NULL prefix. Every
            // other case returns null.
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("refkeyprefix"))) {

                    prefix = cursor.getString(cursor.getColumnIndex("refkeyprefix"));

                }
            }

            return prefix;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally {
            // The finally block closes the cursor even though the try block returns first, so the
            // early return does not leak it.
            if (cursor != null)
            {
                cursor.close();
            }
        }

    }


    /**
     * public boolean deleteUserEntityTableAutokeyRows()<br /><br />

     * Function is used to delete all records of the entity table whose autokey starts with the autokey prefix registered
     * for the user in the local sql reference table.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     *    2. If referenced sql transaction object is null, internal function will be converted to writable SQL object<br>
     * @param  _entityName                   Name of entity table of where the records should be deleted
     * @param  _autokeycolumn                Name of table's autokey column that should be used on the look up on the table reference
     * @param  _usertoken                    EMM Token generated through EZMAX
     * @param  _SQLHandler                   The SQL transaction object. If null, internally, it will automatically open writable database for transaction
     * @return                               True if a prefix was found and the delete query has been run, otherwise false
     * @throws RuntimeException             If theres an error from executing the query to the database
     */
    public boolean deleteUserEntityTableAutokeyRows(String _entityName, String _autokeycolumn, String _usertoken, SQLiteDatabase _SQLHandler)
    {
        try {

                // Null is checked before length here, so a null argument raises the resource
                // message instead of failing inside the check.
                if (_entityName == null || _entityName.length() == 0)
                    throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_name_of_entity_missing));

                if (_autokeycolumn == null || _autokeycolumn.length() == 0)
                    throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_autokey_column_name_missing));

                if (_usertoken == null || _usertoken.length() == 0)
                    throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing));

                // The prefix is read through getReadableDatabase, independent of any _SQLHandler
                // passed in. A null or empty prefix means there is nothing to match, and the
                // method returns false without deleting.
                String prefix = getEMMEntityTableAutokeyPrefix(_entityName, _autokeycolumn, _usertoken);

                if (prefix != null && prefix.length() > 0) {
                    SQLiteDatabase SQLDB = (_SQLHandler == null)?getWritableDatabase():_SQLHandler;

                        // LIKE with a trailing % removes every key that begins with the prefix;
                        // for example, "OFFLN" matches "OFFLN_1" and "OFFLN_12". SQLite's default
                        // LIKE ignores case for ASCII letters.
                        String whereClause = _autokeycolumn + " LIKE ?";
                        String[] whereArgs = new String[] { prefix + "%" };

                        // The table name and column are placed into the statement as identifiers,
                        // not bound values, so callers must pass real table and column names. Only
                        // the prefix pattern is bound.
                        SQLDB.delete(
                                _entityName,
                                whereClause,
                                whereArgs);

                    // True means the delete ran, not that any row was removed.
                    return true;

                } else
                    return false;

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * public boolean deleteLocallyCreatedUniqueKeyRows()<br /><br />

     * Function is used to delete the records of the entity table that have no autokey or whose autokey is listed
     * for the entity and user in the local key reference table, and then clears those references.
     * <p><b>Notes:</b></p>
     *    1. Parameters are mandatory.<br>
     *    2. If referenced sql transaction object is null, internal function will be converted to writable SQL object<br>
     * @param  _entityName                   Name of entity table of where the records should be deleted
     * @param  _autokeycolumn                Name of table's autokey column
     * @param  _usertoken                    EMM Token generated through EZMAX
     * @param  _SQLHandler                   The SQL transaction object. If null, internally, it will automatically open writable database for transaction
     * @return                               True if the delete queries have been run
     * @throws RuntimeException             If theres an error from executing the query to the database
     */
    public boolean deleteLocallyCreatedUniqueKeyRows(String _entityName, String _autokeycolumn, String _usertoken, SQLiteDatabase _SQLHandler)
    {
        try {

            if (_entityName == null || _entityName.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_name_of_entity_missing));

            if (_autokeycolumn == null || _autokeycolumn.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_autokey_column_name_missing));

            if (_usertoken == null || _usertoken.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing));

                SQLiteDatabase SQLDB = (_SQLHandler == null)?getWritableDatabase():_SQLHandler;

                // The first pass removes rows whose autokey is NULL or an empty string.
                SQLDB.delete(_entityName, _autokeycolumn + " IS NULL OR " + _autokeycolumn + " = ''", null);
                // The second pass removes rows whose autokey is listed in TBL_LOCAL's emm01 column
                // for this entity and user.
                SQLDB.delete(_entityName,
                        _autokeycolumn + " IN (SELECT emm01 FROM TBL_LOCAL WHERE entityname=? AND usertoken=?)",
                        new String[] { _entityName, _usertoken });
                //Removes the referenced table key from the local table.
                cleanupLocalEntityKeyRefTable(_entityName, _usertoken);

                // True is returned whenever both deletes and the cleanup run without throwing,
                // whatever the number of rows removed.
                return true;


        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the local key references of the entity for the user from TBL_LOCAL.
     */
    public boolean cleanupLocalEntityKeyRefTable(String _entityName, String _usertoken)
    {
        try {

            // Both values are checked for null before length, the same as in the delete methods.
            if (_entityName == null || _entityName.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_name_of_entity_missing));

            if (_usertoken == null || _usertoken.length() == 0)
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_user_token_missing));

            // This method takes no database argument, so it always opens the helper's writable
            // database, even when it is called from deleteLocallyCreatedUniqueKeyRows with a
            // caller's handler.
            SQLiteDatabase SQLDB = getWritableDatabase();

            // Every reference row for the entity and user pair is removed. The method returns true
            // even when no rows match.
            SQLDB.delete("TBL_LOCAL", "entityname=? AND usertoken=?", new String[] { _entityName, _usertoken });

            return true;

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

}
