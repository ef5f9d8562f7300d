/*
 * Manages the app's single SQLite database: it defines five base tables as CREATE TABLE IF NOT
 * EXISTS statements, creates them on first open, and on a version bump rebuilds each table while
 * carrying its rows across. The constructor records the database path and directory in static
 * fields and stores the context that the static helpers need for their error messages. Because of
 * this, an instance must be constructed before those helpers can report a failure. The static
 * helpers check whether a table or matching rows exist and list all tables. One static lock is
 * handed out to every instance through getLock.
 */
package com.renreno.ezmaxsqldb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxandroid.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import android.content.ContentValues;
import android.content.Intent;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.io.File;
import java.util.Iterator;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import android.text.Html;
import android.database.DatabaseUtils;
import org.json.JSONException;
import ch.hsr.geohash.GeoHash;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import java.util.HashMap;
import java.util.Map;
import android.os.Environment;
import android.webkit.MimeTypeMap;

public class EZMaxDBHelper extends SQLiteOpenHelper {

	public static final String EMM_USER_DB_NAME = "EMMUserDB";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next getWritableDatabase or
	 * getReadableDatabase.
	 */
	public static final int User_DB_VERSION = 13; //internal upgrade version

	/**
	 * onUpgrade builds each staging name by prefixing one of these table names with "iptemp_", so
	 * the prefixed names must not collide with a real table.
	 */
	public static final String EMM_TX_TABLE_NAME = "TBL_TRANS";
	public static final String EMM_TX_AUTOKEY_REF_TABLE_NAME = "TBL_TRANS_AUTOKEY_REF";
	public static final String EMM_USER_TABLE_NAME = "TBL_EMM_LOGIN_USER";
    public static final String EMM_LOCAL_KEY_TABLE_NAME = "TBL_LOCAL";
	public static final String EMM_USER_DOCINFO_TABLE_NAME = "EMMDOCINFO";

	public static final String EMM_JSON_TX_RESULTSET_ROOT_NAME = "TRANSACTIONS";
	
	private static final String EMM_XML_LOGIN_USER_INFO_NODE_NAME = "EMMUSERINFO";
	
	private static final String EMM_XML_RESULTSET_ROOT_NAME = "RESULTSET";
	private static final String EMM_XML_RESULTROW_NODE_NAME = "ROW";
	private static final String EMM_XML_RESULTCOLUMN_NODE_NAME = "COLUMN";
	
	//Default paging page size
	private static final int EMM_SQL_RESULT_DEFAULT_PAGESIZE = 20;
	
	private static final String EMM_XML_RESULT_PAGENUM_ATTR_NAME = "pagenum";
	
	private static final String EMM_XML_RESULT_PAGESIZE_ATTR_NAME = "pagesize";
	
	private static final String EMM_XML_RESULT_TOTALPAGES_ATTR_NAME = "totalpages";
	
	private static final String EMM_XML_RESULT_TOTAL_ATTR_NAME = "total";

    private EZMaxSqliteSync mSqliteSync;
    private EZMaxOfflineSyncProcUtil mSyncProcUtil;

	/**
	 * Every base table has an _id autoincrement key; the upgrade copy leaves _id out of its column
	 * list and relies on this key being regenerated.
	 */
	private final static String  TRANS_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + EMM_TX_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "usertoken TEXT, entityid TEXT, entityname TEXT, transentityid TEXT, transentityname TEXT, " +
                    "syncaction TEXT, transjsonrequest TEXT, transtimestamp TEXT, lasttranserror TEXT, " +
                    "jsonparam TEXT);";

	private final static String  TRANS_AUTOKEY_REF_TABLE_CREATE = 
            "CREATE TABLE IF NOT EXISTS " + EMM_TX_AUTOKEY_REF_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "entityname TEXT, refkeycolumn TEXT, seed INTEGER, refkeyprefix TEXT, usertoken TEXT);";

    /**
     * The two integer flags default to 0, so rows copied from an older table that lacked them
     * start at 0 rather than NULL.
     */
    private final static String EMMUSER_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + EMM_USER_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"username TEXT, password TEXT, token TEXT, jsonextrainfo TEXT, offlinebounceurl TEXT, " +
						"ismyofflinedata INTEGER DEFAULT 0, lastsyncsuccess INTEGER DEFAULT 0, lastsyncdate TEXT);";

    private final static String EMM_LOCAL_KEYS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + EMM_LOCAL_KEY_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "entityname TEXT, usertoken TEXT, emm01 TEXT, emm02 TEXT, emm03 TEXT, emm04 TEXT, " +
            "emm05 TEXT, emm06 TEXT, emm07 TEXT, emm08 TEXT, emm09 TEXT, emm10 TEXT);";

	/**
	 * isdirty defaults to 1 while the other flags default to 0, so an inserted row is dirty unless
	 * the insert sets the flag.
	 */
	private final static String EMMUSER_DOCINFO_TABLE_CREATE = 
						"CREATE TABLE IF NOT EXISTS " + EMM_USER_DOCINFO_TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"ownerentity TEXT, ownerentityid TEXT, doctype TEXT, docname TEXT, docdescription TEXT, docurlname TEXT, " +
						"isdirty INTEGER DEFAULT 1," +
						"docinfoid TEXT,timestamp TEXT,requested INTEGER DEFAULT 0,downloaded INTEGER DEFAULT 0,accessed INTEGER DEFAULT 0,message TEXT);";
	
	/**
	 * Both paths are static and are overwritten by each constructor call, so they always hold the
	 * values from the most recent instance.
	 */
	public static String DB_DIR = null;
	public static  String DB_PATH = null;
	/**
	 * Supplies the serverAllowsNullEnabled flag, which decides whether JSON nulls become SQL NULL
	 * or empty strings, both on insert and in the returned JSON.
	 */
	// Application preferences
	private static  SharedPreferences mAppPrefs;
	/**
	 * Static so that the static helpers below can format their error messages; it stays null until
	 * the first constructor runs.
	 */
	/**
	 * Static and shared by every instance and by the static helpers. It supplies error strings,
	 * the default SharedPreferences and the Context that starts the widget service, so it must be
	 * set before any method here reads preferences or builds an error message.
	 */
	private static Context mContext = null;
	
	/**
	 * A single non-fair lock shared by all instances; nothing in this class acquires it, so
	 * callers must do the locking themselves through getLock.
	 */
	private static Lock lock = new ReentrantLock(false);
	// Sync up locker
	private static Object object = new Object();
	
	public Lock getLock()
	{
		return lock;
	}
	
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		// Runs on every opened connection, after the base open work, and switches it to SQLite's
		// rollback journal instead of write-ahead logging.
		db.disableWriteAheadLogging();
	}
	
	public EZMaxDBHelper(Context context) 
	{
		// The superclass does not open the file here; onCreate or onUpgrade runs later, on the
		// first call to getWritableDatabase or getReadableDatabase.
		super(context, EMM_USER_DB_NAME, null, User_DB_VERSION);
		mContext= context;
		mAppPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		DB_PATH = mContext.getDatabasePath(EMM_USER_DB_NAME).getPath();
		// Cuts the path at the last "/EMMUserDB"; for example, "/x/databases/EMMUserDB" gives
		// "/x/databases".
		DB_DIR = DB_PATH.substring(0, DB_PATH.lastIndexOf("/" + EMM_USER_DB_NAME));
		Log.e("DB DIR",DB_DIR);
		
		//the stored user token ties the offline sync data to the current user
		String userToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString("userToken", "");
		// The token is read once, at construction, and handed to the sync helper.
		mSqliteSync = new EZMaxSqliteSync(userToken);
		mSyncProcUtil = new EZMaxOfflineSyncProcUtil(mContext);
	}
	
	/**
	 * Runs the same five CREATE statements as onCreate; because they use IF NOT EXISTS, it can be
	 * called on an existing database without harm.
	 */
	public void createEMMBaseTables(SQLiteDatabase db)
	{
		db.execSQL(TRANS_TABLE_CREATE);
		db.execSQL(TRANS_AUTOKEY_REF_TABLE_CREATE);
		
		db.execSQL(EMMUSER_TABLE_CREATE);
		db.execSQL(EMMUSER_DOCINFO_TABLE_CREATE);

        db.execSQL(EMM_LOCAL_KEYS_TABLE_CREATE);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

        db.execSQL(TRANS_TABLE_CREATE);
        db.execSQL(TRANS_AUTOKEY_REF_TABLE_CREATE);

        db.execSQL(EMMUSER_TABLE_CREATE);
        db.execSQL(EMMUSER_DOCINFO_TABLE_CREATE);

        db.execSQL(EMM_LOCAL_KEYS_TABLE_CREATE);
    }

    //Rebuilds each base table with the current schema, copying over the columns shared with the old table
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // SQLiteOpenHelper runs onUpgrade inside a transaction, so a RuntimeException thrown below
        // rolls back every table rebuilt so far. oldVersion and newVersion are never read, so
        // every version step rebuilds all five tables the same way.
        try {

            if (checkTableExist(db, EMM_TX_TABLE_NAME)) {

                // The old column list must be read before the rename, because afterwards this name
                // refers to the freshly created table.
                List<String> existingTblColumnnames = getDBTableColumns(db, EMM_TX_TABLE_NAME);

                //Stage 1: Init staging tbl
                String tmpTblName = "iptemp" + "_" + EMM_TX_TABLE_NAME;
                // Clears a staging table that a rolled-back earlier run may have left behind, so
                // the rename cannot collide with it.
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
                db.execSQL("ALTER TABLE " + EMM_TX_TABLE_NAME + " RENAME TO " + tmpTblName);

                //Stage 2: Create EMM_TX_TABLE_NAME tbl
                db.execSQL(TRANS_TABLE_CREATE);

                //Stage 3: Copy back table rows
                List<String> newExtraTblColumnnames = getDBTableColumns(db, EMM_TX_TABLE_NAME);
                // Columns removed from the schema are dropped, and new columns take their DEFAULT
                // or NULL. For example, if an old user table lacked lastsyncdate, copied rows get
                // NULL there and 0 in lastsyncsuccess.
                existingTblColumnnames.retainAll(newExtraTblColumnnames); //Keep only columns present in both tables

                // This call also removes "_id" from the list. If no shared column besides _id
                // remains, the INSERT has an empty column list, SQLite rejects it, and the
                // rejection ends in the RuntimeException below.
                String existingcolumns = getJoinedTableColumns(existingTblColumnnames, ",");
                //from tmpTblName to EMM_TX_TABLE_NAME
                String query_stmt = String.format("INSERT INTO %s (%s) SELECT %s FROM iptemp_%s ORDER BY _id", EMM_TX_TABLE_NAME,
                        existingcolumns, existingcolumns, EMM_TX_TABLE_NAME);
                // Rows are inserted in old _id order, so each row receives a new autoincrement id
                // while the original row order is kept.
                db.execSQL(query_stmt);

                //Stage 4: Drop tmpTblName
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
            } else {
                db.execSQL(TRANS_TABLE_CREATE);
            }

            if (checkTableExist(db, EMM_TX_AUTOKEY_REF_TABLE_NAME)) {

                List<String> existingTblColumnnames = getDBTableColumns(db, EMM_TX_AUTOKEY_REF_TABLE_NAME);

                //Stage 1: Init staging tbl
                String tmpTblName = "iptemp" + "_" + EMM_TX_AUTOKEY_REF_TABLE_NAME;
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
                db.execSQL("ALTER TABLE " + EMM_TX_AUTOKEY_REF_TABLE_NAME + " RENAME TO " + tmpTblName);

                //Stage 2: Create EMM_TX_AUTOKEY_REF_TABLE_NAME tbl
                db.execSQL(TRANS_AUTOKEY_REF_TABLE_CREATE);

                //Stage 3: Copy back table rows
                List<String> newExtraTblColumnnames = getDBTableColumns(db, EMM_TX_AUTOKEY_REF_TABLE_NAME);
                existingTblColumnnames.retainAll(newExtraTblColumnnames); //Keep only columns present in both tables

                String existingcolumns = getJoinedTableColumns(existingTblColumnnames, ",");
                //from tmpTblName to EMM_TX_AUTOKEY_REF_TABLE_NAME
                String query_stmt = String.format("INSERT INTO %s (%s) SELECT %s FROM iptemp_%s ORDER BY _id", EMM_TX_AUTOKEY_REF_TABLE_NAME,
                        existingcolumns, existingcolumns, EMM_TX_AUTOKEY_REF_TABLE_NAME);
                db.execSQL(query_stmt);

                //Stage 4: Drop tmpTblName
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
            } else {
                db.execSQL(TRANS_AUTOKEY_REF_TABLE_CREATE);
            }


            if (checkTableExist(db, EMM_USER_TABLE_NAME)) {

                List<String> existingTblColumnnames = getDBTableColumns(db, EMM_USER_TABLE_NAME);

                //Stage 1: Init staging tbl
                String tmpTblName = "iptemp" + "_" + EMM_USER_TABLE_NAME;
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
                db.execSQL("ALTER TABLE " + EMM_USER_TABLE_NAME + " RENAME TO " + tmpTblName);

                //Stage 2: Create EMM_USER_TABLE_NAME tbl
                db.execSQL(EMMUSER_TABLE_CREATE);

                //Stage 3: Copy back table rows
                List<String> newExtraTblColumnnames = getDBTableColumns(db, EMM_USER_TABLE_NAME);
                existingTblColumnnames.retainAll(newExtraTblColumnnames); //Keep only columns present in both tables

                String existingcolumns = getJoinedTableColumns(existingTblColumnnames, ",");
                //from tmpTblName to EMM_USER_TABLE_NAME
                String query_stmt = String.format("INSERT INTO %s (%s) SELECT %s FROM iptemp_%s ORDER BY _id", EMM_USER_TABLE_NAME,
                        existingcolumns, existingcolumns, EMM_USER_TABLE_NAME);
                db.execSQL(query_stmt);

                //Stage 4: Drop tmpTblName
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
            } else {
                db.execSQL(EMMUSER_TABLE_CREATE);
            }

            if (checkTableExist(db, EMM_USER_DOCINFO_TABLE_NAME)) {

                List<String> existingTblColumnnames = getDBTableColumns(db, EMM_USER_DOCINFO_TABLE_NAME);

                //Stage 1: Init staging tbl
                String tmpTblName = "iptemp" + "_" + EMM_USER_DOCINFO_TABLE_NAME;
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
                db.execSQL("ALTER TABLE " + EMM_USER_DOCINFO_TABLE_NAME + " RENAME TO " + tmpTblName);

                //Stage 2: Create EMM_USER_DOCINFO_TABLE_NAME tbl
                db.execSQL(EMMUSER_DOCINFO_TABLE_CREATE);

                //Stage 3: Copy back table rows
                List<String> newExtraTblColumnnames = getDBTableColumns(db, EMM_USER_DOCINFO_TABLE_NAME);
                existingTblColumnnames.retainAll(newExtraTblColumnnames); //Keep only columns present in both tables

                String existingcolumns = getJoinedTableColumns(existingTblColumnnames, ",");
                //from tmpTblName to EMM_USER_DOCINFO_TABLE_NAME
                String query_stmt = String.format("INSERT INTO %s (%s) SELECT %s FROM iptemp_%s ORDER BY _id", EMM_USER_DOCINFO_TABLE_NAME,
                        existingcolumns, existingcolumns, EMM_USER_DOCINFO_TABLE_NAME);
                db.execSQL(query_stmt);

                //Stage 4: Drop tmpTblName
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
            } else {
                db.execSQL(EMMUSER_DOCINFO_TABLE_CREATE);
            }


            if (checkTableExist(db, EMM_LOCAL_KEY_TABLE_NAME)) {

                List<String> existingTblColumnnames = getDBTableColumns(db, EMM_LOCAL_KEY_TABLE_NAME);

                //Stage 1: Init staging tbl
                String tmpTblName = "iptemp" + "_" + EMM_LOCAL_KEY_TABLE_NAME;
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
                db.execSQL("ALTER TABLE " + EMM_LOCAL_KEY_TABLE_NAME + " RENAME TO " + tmpTblName);

                //Stage 2: Create EMM_LOCAL_KEY_TABLE_NAME tbl
                db.execSQL(EMM_LOCAL_KEYS_TABLE_CREATE);

                //Stage 3: Copy back table rows
                List<String> newExtraTblColumnnames = getDBTableColumns(db, EMM_LOCAL_KEY_TABLE_NAME);
                existingTblColumnnames.retainAll(newExtraTblColumnnames); //Keep only columns present in both tables

                String existingcolumns = getJoinedTableColumns(existingTblColumnnames, ",");
                //from tmpTblName to EMM_LOCAL_KEY_TABLE_NAME
                String query_stmt = String.format("INSERT INTO %s (%s) SELECT %s FROM iptemp_%s ORDER BY _id", EMM_LOCAL_KEY_TABLE_NAME,
                        existingcolumns, existingcolumns, EMM_LOCAL_KEY_TABLE_NAME);
                db.execSQL(query_stmt);

                //Stage 4: Drop tmpTblName
                db.execSQL("DROP TABLE IF EXISTS " + tmpTblName);
            } else {
                db.execSQL(EMM_LOCAL_KEYS_TABLE_CREATE);
            }


        } catch (SQLException e1) {
            // The SQLite message is inserted into the app's format string; any other failure is
            // wrapped whole in the next catch.
            throw new RuntimeException(String.format(mContext.getString(R.string.runtime_database_sql_error), e1.getMessage()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	//Removes all stored doc info rows
	public void refreshEMMUserDocInfoTable()
	{
		SQLiteDatabase db; 
		try
		{
			db = this.getWritableDatabase();
			// A null where clause deletes every row. With AUTOINCREMENT, SQLite keeps the sequence
			// value, so ids of later rows keep counting up.
			db.delete(EMM_USER_DOCINFO_TABLE_NAME, null, null);
		}
		catch (SQLException e1)
		{
			throw new RuntimeException(String.format(mContext.getString(R.string.runtime_database_sql_error), e1.getMessage()));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
    /**
     * Mutates the caller's list by removing "_id" before joining. For example, [_id, a, b] with
     * "," gives "a,b", and the list is left as [a, b].
     */
    private String getJoinedTableColumns(List<String> columnNames, String delimiter)
    {
        if(columnNames.contains("_id")){
            columnNames.remove("_id");}

        StringBuilder sb = new StringBuilder();
        int size = columnNames.size();
        for (int x = 0; x < size; x++) {
            if (!(x == 0))
                sb.append(delimiter);
            sb.append(columnNames.get(x));
        }
        return sb.toString();
    }

    public static boolean checkTableExist(SQLiteDatabase db, String table_name)
	{
		boolean tblExists = false;
        Cursor chkCursor = null;
		try
		{
			// This RuntimeException is raised inside the try block, so the catch below replaces it
			// with the table-exists error message.
			if (table_name == null || table_name.equalsIgnoreCase(""))
				throw new RuntimeException(mContext.getString(R.string.runtime_check_table_exists));

			// The name is bound as an argument and compared against sqlite_master entries of type
			// 'table', so views and indexes are not counted.
			chkCursor = db.rawQuery("SELECT NAME FROM sqlite_master WHERE TYPE='table' AND NAME=?", new String[] { table_name });
			
			if (chkCursor.getCount() > 0)
				tblExists = true;
		}
		catch (Exception e)
		{
			throw new RuntimeException(String.format(mContext.getString(R.string.runtime_sql_check_table_exist_error), table_name, e.getMessage()));
		}
		finally
		{
			if(chkCursor != null)
				chkCursor.close();
		}
		
		return tblExists;
	}
	
	//ret true even if multiple recs
	public static boolean checkTableRecordExist(SQLiteDatabase db, String table_name, String where_clause)
	{
		boolean tblRecordExists = false;
        Cursor chkCursor = null;
		try
		{
			// Both argument checks throw inside the try block, so their messages end up wrapped by
			// the catch below.
			if (table_name == null || table_name.equalsIgnoreCase(""))
				throw new RuntimeException(mContext.getString(R.string.runtime_check_record_exist_param_table_table_name_missing));
			if(where_clause == null || where_clause.equalsIgnoreCase(""))
				throw new RuntimeException(mContext.getString(R.string.runtime_check_record_exist_params_where_clause_missing));
			
			// where_clause is pasted into the statement as raw SQL, so callers must supply a
			// complete, correctly quoted condition.
			chkCursor = db.rawQuery("SELECT * FROM " + table_name + " WHERE " + where_clause, null);
			// getCount makes the cursor run the full query over every matching row before the
			// result is known.
			if (chkCursor.getCount() > 0)
				tblRecordExists = true;
		}
		catch (Exception e)
		{
			throw new RuntimeException(String.format(mContext.getString(R.string.runtime_sql_check_record_exist_error), table_name, where_clause, e.getMessage()));
		}
		finally
		{
			if(chkCursor != null)
				chkCursor.close();
		}
		
		return tblRecordExists;
	}

	public static List<String> getDBTables(SQLiteDatabase db)
	{
		List<String> tbls = new ArrayList<String> ();
        Cursor c = null;

		try
		{
			// The list contains every table in sqlite_master, which can include SQLite's
			// sqlite_sequence table and any leftover iptemp_ staging table.
			c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
			
			while (c.moveToNext())
			{
				tbls.add(c.getString(c.getColumnIndex("name")));
			}
		}
		catch (Exception e)
		{
			// Only the message text is carried into the new exception, so the original exception
			// is not attached as its cause.
			throw new RuntimeException(e.getMessage());
		}
		finally{
			if(c != null)
				c.close();
		}
		return tbls;
	}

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
    /*
     * Extends SQLiteOpenHelper, so every instance method reaches the database through
     * getWritableDatabase or getReadableDatabase of this helper. The static helpers instead work on
     * whatever SQLiteDatabase the caller passes in.
     */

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
                        Cursor countCursor = _SQLDB.rawQuery("SELECT * FROM " + _TABLE_LIST.get(i), null);
                        total_rows += countCursor.getCount();
                        countCursor.close();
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
                cursor.close();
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
							jsonTXObj.put(cursor.getColumnName(i),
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
							cursor.close();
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
				 throw new RuntimeException(ex);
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
	        
	        String sDirty = "SELECT * FROM TBL_TRANS WHERE usertoken = '" + UserToken.replace("'", "''") + "' AND lasttranserror <> '' AND lasttranserror IS NOT NULL ";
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

	        String sWhere = "usertoken = '" + UserToken.replace("'", "''") + "' AND lasttranserror <> '' AND lasttranserror IS NOT NULL ";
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
								newString+=(newString.endsWith("(") ? "" : ", ") + DatabaseUtils.sqlEscapeString(curs.getString(aa1));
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

							if (newString.contains(DatabaseUtils.sqlEscapeString(strOld))) {
								newString = newString.replace(DatabaseUtils.sqlEscapeString(strOld), DatabaseUtils.sqlEscapeString(strNew));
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
				SQLiteDatabase dbBackup = null;
				if (cursor.getCount()==0) {
					dbBackup = SQLiteDatabase.openDatabase(DB_PATH + "_BAK", null, SQLiteDatabase.OPEN_READWRITE);
					cursor = dbBackup.rawQuery(sSQL, null);
					
			    	dbBackup.update(checkEntityName, values, whereClause, null);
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
				if (dbBackup != null) {
					dbBackup.close();
				}
				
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
								backupUniqueKeyString+=(backupUniqueKeyString.endsWith("(") ? "" : ", ") + DatabaseUtils.sqlEscapeString(cursor.getString(i));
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
							IDS += (IDS.endsWith("(") ? "" : ", ") + DatabaseUtils.sqlEscapeString(cursor.getString(i));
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
	/*
	 * Subclass of SQLiteOpenHelper whose shown methods use the static context and preferences plus the
	 * database or helper calls they are given.
	 */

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

    public boolean validateOfflineEntityData(String jsonData) {

        Cursor ValidateCur = null;

        try {

            String entityName = null;
            String validateWhere = null;
            JSONObject  tblDataObj;

            JSONObject entityDataObj = new JSONObject(jsonData);

            entityName = entityDataObj.getString("entityname");
            validateWhere = entityDataObj.getString("validatewhere");
            tblDataObj = entityDataObj.getJSONObject("entitydata");

            if( entityName.equalsIgnoreCase("") || entityName == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_name_missing));
            }
            if( validateWhere.equalsIgnoreCase("") || validateWhere == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_validate_where_clause_missing));
            }
            if( tblDataObj == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_entity_data_missing));
            }

            SharedPreferences cPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String curUser = cPref.getString("userToken","");

            if( !isOfflineReady(curUser) )
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_user_not_ready_sync_first));
            }else
            {
                if( !curUser.equalsIgnoreCase(getOfflineDataOwnerToken()) ){
                    throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_existing_offline_data_not_belong_current_user));
                }
            }

            String sql = "SELECT * FROM " + entityName + " WHERE " + validateWhere;

            SQLiteDatabase emmdb = this.getWritableDatabase();

            ValidateCur = emmdb.rawQuery(sql, null);

            int valCount = ValidateCur.getCount();

            if( valCount > 0 )
            {
                ValidateCur.moveToNext();

                // only overwrite records without pending local changes
                if( ValidateCur.getInt(ValidateCur.getColumnIndex("ISDIRTY")) == 0 )
                {
                    ContentValues cv = new ContentValues();

                    Iterator<?> keys = tblDataObj.keys();
                    while( keys.hasNext() )
                    {
                        String key = (String)keys.next();

                        String valString = null;
                        if( !tblDataObj.isNull(key) )
                        {
                            String actualString = Html.fromHtml(tblDataObj.getString(key)).toString();
                            if(actualString.matches(".*\\<[^>]+>.*"))
                            {
                                valString =actualString;
                            }else
                            {
                                valString = tblDataObj.getString(key).toString();
                            }
                        }else
                        {
                            if( mAppPrefs.getBoolean("serverAllowsNullEnabled", false) )
                            {
                                valString = null;
                            }else
                            {
                                valString = "";
                            }
                        }

                        cv.put(key,valString);

                    }

                    emmdb.update(entityName,cv,validateWhere, null);

                }
            }else
            {

                String valColName = null;
                String valIdStr = null;

                File cachePath = mContext.getCacheDir();

                // Load xml data from cache.
                String entityXmlPath = cachePath.toString();
                String strOfflineConfigFileName = "offlineconfig.xml";

                // Get entity def. node from loaded xml.
                String entityNode_xPath =
                        "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name)
                                + "/" + mContext.getString(R.string.offline_config_entity_tag_name) + "[@name=" +
                                "'" +entityName + "'"+
                                "]" + "/" + "COLUMNS" + "/" + "COLUMN" + "[" +
                                "@uniquekey='Y'" +
                                "]";

                Node entityDef_Node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(entityXmlPath, strOfflineConfigFileName, entityNode_xPath);
                if( entityDef_Node != null ){
                    valColName = entityDef_Node.getFirstChild().getNodeValue();
                }

                ContentValues cv = new ContentValues();

                Iterator<?> keys = tblDataObj.keys();
                while( keys.hasNext() )
                {
                    String key = (String)keys.next();

                    String valString = null;
                    if( !tblDataObj.isNull(key) )
                    {
                        String actualString = Html.fromHtml(tblDataObj.getString(key)).toString();
                        if(actualString.matches(".*\\<[^>]+>.*"))
                        {
                            valString =actualString;
                        }else
                        {
                            valString = tblDataObj.getString(key).toString();
                        }
                    }else
                    {
                        if( mAppPrefs.getBoolean("serverAllowsNullEnabled", false) )
                        {
                            valString = null;
                        }else
                        {
                            valString = "";
                        }
                    }

                    cv.put(key,valString);
                    //取出唯一的id
                    if( key.equalsIgnoreCase(valColName) && valString != null && valString.length() > 0)
                    {
                        valIdStr = valString;
                    }

                }

                cv.put("ISDIRTY", 0);

                emmdb.insert(entityName,null,cv);

                //store userentityid in emmlocal

                if( valIdStr != null && valIdStr.length() > 0)
                {

                    ContentValues cvv = new ContentValues();
                    cvv.put("entityname", entityName);
                    cvv.put("usertoken", curUser);
                    cvv.put("emm01", valIdStr);

                    emmdb.insert("TBL_LOCAL",null,cvv);

                }


            }

        }catch( Exception ex ){
            throw new RuntimeException(ex);

        }finally {
            if(ValidateCur != null)
            ValidateCur.close();
        }

        return true;

    }

    public String insertOfflineDocToSQLDB(String jsonData, String docName, String docDescription, String docUrl
            , String docContentType, boolean isDirty, boolean isAttachmentDownloadEntityBased) {

        String returnTxData = null;

        Cursor tl_Cur = null;

        try {

            JSONObject docDataJSON = new JSONObject(jsonData);

            if( !mSqliteSync.getSqliteIsRunning() && !isAttachmentDownloadEntityBased )
            {
                if( mSyncProcUtil.getTXMapJsonArray() != null )
                {
                    docDataJSON = updateJSON(docDataJSON,mSyncProcUtil.getTXMapJsonArray());
                }
            }

            String ownerEntityname = null;
            if( docDataJSON.has("ownerentity") && !docDataJSON.isNull("ownerentity") )
            {
                ownerEntityname = docDataJSON.getString("ownerentity");
            }

            String ownerEntityID = null;
            if( docDataJSON.has("ownerentityid") && !docDataJSON.isNull("ownerentityid") )
            {
                ownerEntityID = docDataJSON.getString("ownerentityid");
            }

            if( !docDataJSON.has("syncaction") )
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_json_element_syncaction_missing));
            }
            String syncAction = null;
            if( docDataJSON.has("syncaction") && !docDataJSON.isNull("syncaction") )
            {
                syncAction = docDataJSON.getString("syncaction");
            }

            if( ownerEntityname == null || ownerEntityname.length() == 0 ){
                throw new RuntimeException(mContext.getString(R.string.runtime_ownerentity_missing));
            }
            if( ownerEntityID == null || ownerEntityID.length() == 0 )
            {
                throw new RuntimeException(mContext.getString(R.string.runtime_ownerentity_missing));
            }
            if( docName.equalsIgnoreCase("") || docName == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_name_missing));
            }
            if( docDescription.equalsIgnoreCase("") || docDescription == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_description_missing));
            }
            if( docUrl.equalsIgnoreCase("") || docUrl == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_url_missing));
            }
            if( docContentType.equalsIgnoreCase("") || docContentType == null ){
                throw new RuntimeException(mContext.getString(R.string.runtime_missing_param_doc_type_missing));
            }

            SharedPreferences cPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            String curUser = cPref.getString("userToken","");

            if( curUser.equalsIgnoreCase(getOfflineDataOwnerToken()) )
            {
                SQLiteDatabase emmdb = this.getWritableDatabase();

                ContentValues cv = new ContentValues();

                // put ownerentity to EMMDOCINFO table.
                cv.put("ownerentity", ownerEntityname);
                // put owneentityid to EMMDOCINFO table.
                cv.put("ownerentityid", ownerEntityID);

                cv.put("doctype", docContentType);

                cv.put("docname", docName);

                cv.put("docdescription", docDescription);

                cv.put("docurlname", docUrl);
                //put isdirty flag to EMMDOCINFO table.
                int isDirtyInt = 0;
                if( isDirty )
                {
                    isDirtyInt = 1;
                }
                cv.put("isdirty", isDirtyInt);

                long tl_ID = -1;
                tl_ID = emmdb.insert("EMMDOCINFO",null,cv);

                if( tl_ID != -1 )
                {
                    JSONObject retTxJson = new JSONObject();
                    JSONArray docInfoTxArray = new JSONArray();

                    String sql = "SELECT * FROM EMMDOCINFO" + " WHERE " + "ROWID" + " = " + String.valueOf(tl_ID);

                    tl_Cur = emmdb.rawQuery(sql, null);
                    //update EMMDOCINFO entry to retTxJson.
                    while( tl_Cur.moveToNext() )
                    {
                        JSONObject cRowObj = new JSONObject();
                        for( int i=0; i<tl_Cur.getColumnCount(); i++ )
                        {
                            String valString = null;
                            if( !tl_Cur.isNull(i) )
                            {
                                valString = tl_Cur.getString(i);
                                // escape single quotes
                                valString = valString.replace("'", "''");
                                cRowObj.put(tl_Cur.getColumnName(i).toUpperCase(), valString);
                            }else
                            {
                                if( mAppPrefs.getBoolean("serverAllowsNullEnabled", false) )
                                {
                                    cRowObj.put(tl_Cur.getColumnName(i).toUpperCase(), JSONObject.NULL);
                                }else
                                {
                                    cRowObj.put(tl_Cur.getColumnName(i).toUpperCase(), "");
                                }

                            }

                        }

                        docInfoTxArray.put(cRowObj);

                    }

                    retTxJson.put("EMMDOCINFO",docInfoTxArray);

                    tl_Cur.close();

                    //here we add submit action to entity table if syncAction is specified
                    if( syncAction != null && syncAction.length() > 0 )
                    {
                        // Get file path
                        File cachePath = mContext.getCacheDir();

                        // Load xml data from cache.
                        String entityXmlPath = cachePath.toString();
                        String strOfflineConfigFileName = "offlineconfig.xml";

                        // Get entity def. node from loaded xml.
                        String entityNode_xPath =
                                "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name)
                                        + "/" + mContext.getString(R.string.offline_config_entity_tag_name) + "[@name=" +
                                        "'" + ownerEntityname + "'"+
                                        "]" + "/" + mContext.getString(R.string.offline_config_sync_action_tag_name)
                                        + "/" + "ACTION" + "[" +
                                        "@name=" +
                                        "'" + syncAction + "'" +
                                        "]";

                        Node entityAction_Node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(entityXmlPath, strOfflineConfigFileName, entityNode_xPath);

                        if( entityAction_Node == null ){
                            throw new RuntimeException(mContext.getString(R.string.runtime_config_error));
                        }else{
                            String transentityname = null;
                            String transentitykey = null;

                            transentityname = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentityname");

                            transentitykey = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentitykey");

                            if( transentityname.equalsIgnoreCase("") )
                            {
                                entityNode_xPath =
                                        "//" + mContext.getString(R.string.offline_config_entity_defs_tag_name)
                                                + "/" + mContext.getString(R.string.offline_config_entity_tag_name) + "[@name=" +
                                                "'" + ownerEntityname + "'"+
                                                "]" + "/" + mContext.getString(R.string.offline_config_sync_action_tag_name);

                                entityAction_Node = EZMaxXMLUtil.getXmlNodeFromFilebyXPath(entityXmlPath, strOfflineConfigFileName, entityNode_xPath);

                                transentityname = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentityname");

                                transentitykey = EZMaxXMLUtil.getAttributeValue(entityAction_Node, "transentitykey");

                            }

                            String entityParenTkeyId = null;

                            entityParenTkeyId = getEMMEntityTableParentKeyCol(transentityname, transentitykey);

                            if( entityParenTkeyId != null && entityParenTkeyId.length() > 0)
                            {
                                String topEntityTblKeyVal = getEMMEntityTableTopLevelTxKeyVal(transentityname, entityParenTkeyId, transentitykey, ownerEntityID, null);

                                if(topEntityTblKeyVal != null && topEntityTblKeyVal.length() > 0)
                                {
                                    storeEMMUserTransactionsWithEntityId(
                                            ownerEntityname,
                                            ownerEntityID,
                                            retTxJson.toString(),
                                            transentityname,
                                            topEntityTblKeyVal,
                                            syncAction,
                                            jsonData);
                                }
                                else
                                {
                                    storeEMMUserTransactionsWithEntityId(
                                            ownerEntityname,
                                            ownerEntityID,
                                            retTxJson.toString(),
                                            transentityname,
                                            ownerEntityID,
                                            syncAction,
                                            jsonData);
                                }
                                //mark all entity parent records as dirty.
                                markEMMEntityTableAllParentsDirty(transentityname, entityParenTkeyId, transentitykey, ownerEntityID, null);

                            }else
                            {
                                storeEMMUserTransactionsWithEntityId(
                                        ownerEntityname,
                                        ownerEntityID,
                                        retTxJson.toString(),
                                        transentityname,
                                        ownerEntityID,
                                        syncAction,
                                        jsonData);

                                sql = "SELECT * FROM "+
                                        transentityname +
                                        " WHERE " +
                                        transentitykey +
                                        " = ?";

                                tl_Cur = emmdb.rawQuery(sql, new String[]{ ownerEntityID });
                                if( tl_Cur.getCount() > 0 )
                                {
                                    //mark entity record dirty.
                                    sql = "UPDATE " + transentityname + " SET ISDIRTY = 1";

                                    sql += " WHERE " + transentitykey + " = ?";

                                    emmdb.execSQL(sql, new Object[]{ ownerEntityID });

                                }
                                tl_Cur.close();

                            }

                        }

                    }

                    returnTxData = retTxJson.toString();

                }else
                {
                    throw new RuntimeException(mContext.getString(R.string.runtime_error_inserting_offline_attachment));

                }

            }else
            {
                if( syncAction != null && syncAction.length() > 0 )
                {
                    throw new RuntimeException(mContext.getString(R.string.runtime_login_mismatch_sync_up));
                }

            }

        }catch( Exception ex ){
            throw new RuntimeException(ex);

        }finally {
            if(tl_Cur != null)
            tl_Cur.close();
        }

        return returnTxData;

    }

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
						c.close();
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
			c.close();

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

    private static final String DEFAULT_OFFLINE_URL_QUERY = "SELECT emm03 FROM TBL_LOCAL where usertoken = ? and emm03 is not null and emm03 != ''";
    private static final String ATTACHMENT_REQUEST_COUNT_SQL = "SELECT * FROM EMMDOCINFO WHERE requested = 1";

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

    public void createOfflineClusterMapData(String query, String mapName, int dbPath, ArrayList<String> xyFieldName, JSONObject whereMap, HashMap<String, GeodatabaseFeatureTable> layerList, HashMap<String, ServiceFeatureTable> featureTableList, SpatialReference mapSpatialReference) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tblPrefix = "";
        String idxPrefix = "";
        if(dbPath == 1) {
            tblPrefix = "TBL_MAP_";
            idxPrefix = "GEOHASH_INDEX_";
        } else {
            tblPrefix = "TBL_MAP_OFFLN_";
            idxPrefix = "GEOHASH_INDEX_OFFLN_";
        }
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tblPrefix + mapName);
            db.execSQL("CREATE TABLE " + tblPrefix + mapName + " AS " + query);
            db.execSQL("ALTER TABLE " + tblPrefix + mapName + " ADD GEOHASH TEXT");

            if(whereMap.length() > 0) {
                Cursor tempCursor = db.rawQuery(query + " LIMIT 1", null);
                if(tempCursor.getCount() > 0) {
                    if(tempCursor.getColumnIndex(xyFieldName.get(1)) == -1) {
                        db.execSQL("ALTER TABLE " + tblPrefix + mapName + " ADD " + xyFieldName.get(1) + " TEXT");
                    }
                    if(tempCursor.getColumnIndex(xyFieldName.get(0)) == -1) {
                        db.execSQL("ALTER TABLE " + tblPrefix + mapName + " ADD " + xyFieldName.get(0) + " TEXT");
                    }
                }
            }

            db.execSQL("CREATE INDEX " + idxPrefix + mapName + " ON " + tblPrefix + mapName + " (GEOHASH);");
            db.beginTransaction();
            Cursor cursor = db.rawQuery("SELECT * FROM " + tblPrefix + mapName, null);
            if(whereMap.length() == 0) {
                while (cursor.moveToNext()) {
                    String temp = cursor.getString(cursor.getColumnIndex("_id"));
                    double x = cursor.getDouble(cursor.getColumnIndex(xyFieldName.get(1)));
                    double y = cursor.getDouble(cursor.getColumnIndex(xyFieldName.get(0)));
                    String geoString = GeoHash.geoHashStringWithCharacterPrecision(y, x, 12);
                    db.execSQL("UPDATE " + tblPrefix + mapName + " SET GEOHASH = '" + geoString + "' WHERE _id = " + temp);
                }


            } else if(layerList != null && featureTableList != null) {
                String sql = "";


                Iterator<String> iter = whereMap.keys();
                try{
                    while(iter.hasNext()) {
                        String key = iter.next();
                        String value = whereMap.getString(key);
                        for(int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            String dbVal = cursor.getString(cursor.getColumnIndex(key));
                            if(sql.length() == 0) {
                                if(i == 0) {
                                    sql += value + " in ('" + dbVal + "'";
                                } else {
                                    sql += ", '" + dbVal + "'";
                                }
                            } else {
                                if(i == 0) {
                                    sql += " AND " + value + " in ('" + dbVal + "'";
                                } else {
                                    sql += ", '" + dbVal + "'";
                                }
                            }
                        }
                        sql += ")";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ArrayList<Feature> resultList = new ArrayList<>();
                try{
                    QueryParameters params = new QueryParameters();
                    params.setWhereClause(sql);

                    Iterator<Map.Entry<String, GeodatabaseFeatureTable>> gbIter = layerList.entrySet().iterator();
                    while(gbIter.hasNext()) {
                        GeodatabaseFeatureTable temp = gbIter.next().getValue();
                        FeatureQueryResult tempResult = temp.queryFeaturesAsync(params).get();
                        for(Feature feature : tempResult) {
                            resultList.add(feature);
                        }
                    }

                    Iterator<Map.Entry<String, ServiceFeatureTable>> tbIter = featureTableList.entrySet().iterator();
                    while(tbIter.hasNext()) {
                        ServiceFeatureTable temp = tbIter.next().getValue();
                        FeatureQueryResult tempResult = temp.queryFeaturesAsync(params).get();
                        for(Feature feature : tempResult) {
                            resultList.add(feature);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try{
                    Iterator<Feature> resultIter = resultList.iterator();
                    while (resultIter.hasNext()) {
                        String updateQuery = "";
                        List<Object> updateArgs = new ArrayList<>();
                        Feature temp = resultIter.next();
                        // walks the where map keys again for each feature
                        Iterator<String> keyIter = whereMap.keys();
                        while (keyIter.hasNext()) {
                            String key = keyIter.next();
                            String value = whereMap.getString(key);
                            String featureValue = temp.getAttributes().get(value).toString();
                            if(updateQuery.length() == 0) {
                                updateQuery += key + "=?";
                            } else {
                                updateQuery += " AND " + key + "=?";
                            }
                            updateArgs.add(featureValue);
                        }

                        Point emmaPoint = getGeometryPoint(temp.getGeometry());
                        if(emmaPoint == null) {
                            continue;
                        }

                        Point epsg4326Point = (Point)GeometryEngine.project(emmaPoint, SpatialReference.create(4326));
                        String geoString = GeoHash.geoHashStringWithCharacterPrecision(epsg4326Point.getY(), epsg4326Point.getX(), 12);

                        Point geohashPoint = (Point)GeometryEngine.project(emmaPoint, mapSpatialReference);
                        try {
                            List<Object> bindArgs = new ArrayList<>();
                            bindArgs.add(geoString);
                            bindArgs.add(String.valueOf(geohashPoint.getY()));
                            bindArgs.add(String.valueOf(geohashPoint.getX()));
                            bindArgs.addAll(updateArgs);
                            db.execSQL("UPDATE " + tblPrefix + mapName + " SET GEOHASH = ?," + xyFieldName.get(0) + " = ?,"+ xyFieldName.get(1) + " = ? where " + updateQuery, bindArgs.toArray());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (SQLException e) {
            throw new RuntimeException(String.format(mContext.getString(R.string.runtime_database_sql_error), e.getMessage()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.close();
        }
    }

    private Point getGeometryPoint(Geometry geometry) {
        Point emmaPoint = new Point(0, 0);
        try {
            if (geometry.getGeometryType() == GeometryType.ENVELOPE) {
                emmaPoint = ((Envelope) geometry).getCenter();
            } else if (geometry.getGeometryType() == GeometryType.MULTIPOINT) {
                emmaPoint = ((Multipoint) geometry).getPoints().get(0);
            } else if (geometry.getGeometryType() == GeometryType.POINT) {
                emmaPoint = (Point) geometry;
            } else if (geometry.getGeometryType() == GeometryType.POLYGON) {
                emmaPoint = (Point) ((Polygon) geometry).getParts().getPartsAsPoints().iterator().next();
            } else if (geometry.getGeometryType() == GeometryType.POLYLINE) {
                emmaPoint = (Point) ((Polyline) geometry).getParts().getPartsAsPoints().iterator().next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  emmaPoint;
    }

    public JSONArray getGroupHash(int groupWord, Envelope bound, String jointQuery, List<String> tableList, int dbPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tblPrefix = "";
        JSONArray jArr = new JSONArray();
        try {
            if(dbPath == 1) {
                tblPrefix = "TBL_MAP_";
            } else {
                tblPrefix = "TBL_MAP_OFFLN_";
            }
            String clusterSQL = "SELECT TBL_MAP_TEMP.GEOHASH AS GEOHASH, COUNT(TBL_MAP_TEMP._id) AS CLUSTER_COUNT,AVG(TBL_MAP_TEMP.LONGITUDEX) AS EMMAVEX, AVG(TBL_MAP_TEMP.LATITUDEY) AS EMMAVEY, (CASE WHEN COUNT(TBL_MAP_TEMP._id)=1 THEN TBL_MAP_TEMP._id ELSE -1 END) AS _id,(CASE WHEN COUNT(TBL_MAP_TEMP._id)=1 THEN TBL_MAP_TEMP.MAPTBL ELSE '' END) AS MAP_TABLE_NAME FROM (" + jointQuery + ") TBL_MAP_TEMP WHERE CAST(LONGITUDEX as float) BETWEEN " + bound.getXMin() + " AND " + bound.getXMax() + " AND CAST(LATITUDEY as float) BETWEEN " + bound.getYMin() + " AND " + bound.getYMax() + " GROUP BY SUBSTR(GEOHASH, 1, " + groupWord + ")";
            Cursor cursor = db.rawQuery(clusterSQL,null);
            while(cursor.moveToNext()) {
                JSONObject jObj = new JSONObject();
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                    if(cursor.getColumnName(i).equalsIgnoreCase("EMMAVEX") || cursor.getColumnName(i).equalsIgnoreCase("EMMAVEY")) {
                        jObj.put(cursor.getColumnName(i), "" + cursor.getDouble(i));
                    } else {
                        jObj.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                int clusterCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("CLUSTER_COUNT")));
                if(clusterCount > 1) {
                    if (cursor.getString(cursor.getColumnIndex("MAP_TABLE_NAME")).length() > 0) {
                        Cursor cursorAll = db.rawQuery("SELECT _id FROM " + cursor.getString(cursor.getColumnIndex("MAP_TABLE_NAME")) + " WHERE GEOHASH = ?", new String[] { cursor.getString(cursor.getColumnIndex("GEOHASH")) });
                        String idStr = "";
                        while (cursorAll.moveToNext()) {
                            String id = cursorAll.getString(cursorAll.getColumnIndex("_id"));
                            idStr += id + ",";
                        }
                        jObj.put("_id", idStr.substring(0, idStr.lastIndexOf(",")));

                    } else {
                        String idStr = "";
                        int qtCount = 0;
                        for(int i = 0; i < tableList.size(); i++) {
                            String tblName = tableList.get(i);
                            if(checkTableExist(db, tblPrefix + tblName)) {
                                Cursor cursorAll = db.rawQuery("SELECT _id FROM " + tblPrefix + tblName + " WHERE GEOHASH = ?", new String[] { cursor.getString(cursor.getColumnIndex("GEOHASH")) });
                                while (cursorAll.moveToNext()) {
                                    String id = cursorAll.getString(cursorAll.getColumnIndex("_id"));
                                    idStr += tblName + "_" + id + ",";
                                    qtCount += 1;
                                }
                                cursorAll.close();
                            }
                        }
                        jObj.put("_id", idStr.substring(0, idStr.lastIndexOf(",")));
                        if(clusterCount == qtCount) {
                            jObj.put("ISSAMEXYCLUSTER", true);
                        } else {
                            jObj.put("ISSAMEXYCLUSTER", false);
                        }
                    }
                } else {
                    jObj.put("ISSAMEXYCLUSTER", true);
                }
                jArr.put(jObj);
            }
            cursor.close();
            db.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.close();
        }

        return jArr;
    }

    public JSONObject getDataWithId(String idStr, String selectTable, Envelope envelope, ArrayList<String> xyFieldName, SpatialReference mapSpatialReference, int dbPath) {
        SQLiteDatabase db = this.getWritableDatabase();
        String tblPrefix = "";

        JSONObject result = new JSONObject();
        JSONArray jArr = new JSONArray();
        try {
            if(dbPath == 1) {
                tblPrefix = "TBL_MAP_";
            } else {
                tblPrefix = "TBL_MAP_OFFLN_";
            }
            String clusterSQL = "SELECT * FROM " + tblPrefix + selectTable + " WHERE _id IN (" + idStr + ")";
            Cursor cursor = db.rawQuery(clusterSQL, null);
            while(cursor.moveToNext()) {
                JSONObject jObj = new JSONObject();
                for(int i = 0; i < cursor.getColumnCount(); i++) {
                    String resultVal = "";
                    if (cursor.isNull(i)) {
                        resultVal = "";
                    } else {
                        resultVal = cursor.getString(i);
                    }
                    jObj.put(cursor.getColumnName(i), resultVal);
                }
                jObj.put("xmin", String.valueOf(envelope.getXMin()));
                jObj.put("xmax", String.valueOf(envelope.getXMax()));
                jObj.put("ymin", String.valueOf(envelope.getYMin()));
                jObj.put("ymax", String.valueOf(envelope.getYMax()));

                float point_x = Float.valueOf(jObj.getString(xyFieldName.get(1)));
                float point_y = Float.valueOf(jObj.getString(xyFieldName.get(0)));

                com.esri.arcgisruntime.geometry.Point geoPoint = new com.esri.arcgisruntime.geometry.Point(point_x, point_y, mapSpatialReference);
                Point epsg4326Point = (Point)GeometryEngine.project(geoPoint, SpatialReference.create(4326));
                jObj.put("emm4326_x", epsg4326Point.getX());
                jObj.put("emm4326_y", epsg4326Point.getY());

                jArr.put(jObj);
            }
            result.put(selectTable, jArr);
            cursor.close();
            db.close();

        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.close();
        }

        return result;
    }

    public JSONObject getDataWithUniqueColumn(String columnName, String values, String tableName, ArrayList<String> coordinateColumns, SpatialReference spatialReference, int tableType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            // tableType 1 selects the online map tables, anything else the offline ones
            query.append(tableType == 1 ? "TBL_MAP_" : "TBL_MAP_OFFLN_");
            query.append(tableName);
            query.append(" WHERE ");
            query.append(columnName);
            query.append(" IN (");
            query.append(values);
            query.append(")");
            Cursor cursor = writableDatabase.rawQuery(query.toString(), null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.isNull(column) ? "" : cursor.getString(column);
                    row.put(cursor.getColumnName(column), value);
                }
                float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                Point project = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                row.put("emm4326_x", project.getX());
                row.put("emm4326_y", project.getY());
                rows.put(row);
            }
            result.put(tableName, rows);
            cursor.close();
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public JSONObject getDataWithCoordinates(double x, double y, String tableName, ArrayList<String> coordinateColumns, SpatialReference spatialReference, int tableType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(tableType == 1 ? "TBL_MAP_" : "TBL_MAP_OFFLN_");
            query.append(tableName);
            query.append(" WHERE ");
            query.append(coordinateColumns.get(1));
            query.append(" = '");
            query.append(x);
            query.append("' AND ");
            query.append(coordinateColumns.get(0));
            query.append(" = '");
            query.append(y);
            query.append("'");
            Cursor cursor = writableDatabase.rawQuery(query.toString(), null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.isNull(column) ? "" : cursor.getString(column);
                    row.put(cursor.getColumnName(column), value);
                }
                float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                Point point = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                row.put("emm4326_x", point.getX());
                row.put("emm4326_y", point.getY());
                rows.put(row);
            }
            if (rows.length() > 0) {
                result.put(tableName, rows);
            }
            cursor.close();
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public JSONObject getDataWithMixId(HashMap<String, String> idsByTable, Envelope envelope, Map<String, ArrayList<String>> coordinateColumnsByTable, SpatialReference spatialReference, int tableType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        try {
            String tablePrefix = tableType == 1 ? "TBL_MAP_" : "TBL_MAP_OFFLN_";
            for (Map.Entry<String, String> entry : idsByTable.entrySet()) {
                String tableName = entry.getKey();
                StringBuilder query = new StringBuilder();
                query.append("SELECT * FROM ");
                query.append(tablePrefix);
                query.append(tableName);
                query.append(" WHERE _id IN (");
                query.append(entry.getValue());
                query.append(")");
                Cursor cursor = writableDatabase.rawQuery(query.toString(), null);
                JSONArray rows = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int column = 0; column < cursor.getColumnCount(); column++) {
                        String value = cursor.isNull(column) ? "" : cursor.getString(column);
                        row.put(cursor.getColumnName(column), value);
                    }
                    row.put("xmin", String.valueOf(envelope.getXMin()));
                    row.put("xmax", String.valueOf(envelope.getXMax()));
                    row.put("ymin", String.valueOf(envelope.getYMin()));
                    row.put("ymax", String.valueOf(envelope.getYMax()));
                    ArrayList<String> coordinateColumns = coordinateColumnsByTable.get(tableName);
                    float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                    float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                    Point point = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                    row.put("emm4326_x", point.getX());
                    row.put("emm4326_y", point.getY());
                    rows.put(row);
                }
                result.put(tableName, rows);
                cursor.close();
            }
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public JSONObject getDataWithSearchQuery(String tableName, String query, ArrayList<String> coordinateColumns, SpatialReference spatialReference) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        JSONObject result = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            Cursor cursor = writableDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.isNull(column) ? "" : cursor.getString(column);
                    row.put(cursor.getColumnName(column), value);
                }
                float xValue = Float.valueOf(row.getString(coordinateColumns.get(1)));
                float yValue = Float.valueOf(row.getString(coordinateColumns.get(0)));
                Point point = (Point) GeometryEngine.project(new Point(xValue, yValue, spatialReference), SpatialReference.create(4326));
                row.put("emm4326_x", point.getX());
                row.put("emm4326_y", point.getY());
                rows.put(row);
            }
            if (rows.length() > 0) {
                result.put(tableName, rows);
            }
            cursor.close();
            writableDatabase.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
        return result;
    }

    public boolean checkTableExistence(String tableName) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        try {
            return checkTableExist(writableDatabase, tableName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            writableDatabase.close();
        }
    }

    public String getMapDocUrl(String ownerEntity, String ownerEntityId) {
        String docUrl = "";
        try {
            Cursor cursor = getWritableDatabase().rawQuery("SELECT DOCURLNAME FROM EMMDOCINFO WHERE OWNERENTITY = ? AND OWNERENTITYID = ? AND MESSAGE IS NULL ORDER BY _ID DESC LIMIT 1", new String[]{ownerEntity, ownerEntityId});
            if (cursor.moveToFirst()) {
                docUrl = cursor.getString(0);
            }
            if (docUrl.length() > 0) {
                String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(docUrl);
                String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
                // image documents are copied to the offline map document folder
                if (mimeTypeFromExtension != null && mimeTypeFromExtension.contains("image")) {
                    EZMaxMediaUtil.bCopyFile(docUrl, Environment.getExternalStorageDirectory() + "/EMM Folders/offlinemapdoc");
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return docUrl;
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
