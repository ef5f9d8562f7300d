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
	private static  SharedPreferences mAppPrefs;
	/**
	 * Static so that the static helpers below can format their error messages; it stays null until
	 * the first constructor runs.
	 */
	private static  Context mContext;
	
	/**
	 * A single non-fair lock shared by all instances; nothing in this class acquires it, so
	 * callers must do the locking themselves through getLock.
	 */
	private static Lock lock = new ReentrantLock(false);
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

}
