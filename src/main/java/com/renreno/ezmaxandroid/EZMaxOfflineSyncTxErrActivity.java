/*
 * Lists this user's failed sync transactions from TBL_TRANS, meaning rows whose lasttranserror is
 * set, and lets the user open a detail screen or delete a row. onCreate opens a writable database
 * kept for the activity's life, then initTxErrListView queries the rows and binds the cursor. The
 * list is rebuilt after a context-menu delete, and when the detail screen returns RESULT_OK after
 * deleting. onDestroy closes the last bound cursor before the database. If the widget preference
 * is on, a delete also starts the widget service.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;

/**
 * Displays list of synchronization SQLite transactions that error'd out last time they were submitted.
 * Employees can delete them when no longer needing  
 *
 */

public class EZMaxOfflineSyncTxErrActivity extends Activity implements View.OnClickListener  {

	/**
	 * Held as a Context so the anonymous listeners can build intents and read preferences with it.
	 */
	private final Context mApp = this;
	/**
	 * Item ids added in onCreateContextMenu and matched again in onContextItemSelected.
	 */
	protected static final int CONTEXTMENU_DETAILITEM = 0;
	protected static final int CONTEXTMENU_DELETEITEM = 1;
	private Button mDone;
	private ListView txListView;
	private ListAdapter adapter;
	/**
	 * Sent on to the detail screen and used as the bound argument of every query and delete,
	 * limiting rows to this user.
	 */
	private String mLoginUserToken = null;
	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	/**
	 * Only results carrying this code, from the detail screen, can trigger a list reload.
	 */
	private static final int TX_DELETED_ACTIVITY_REQUEST_CODE = 100;
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txlistview);

		Bundle bdl = getIntent().getExtras();
		mLoginUserToken = bdl.getString("userToken");
		
		mDone = (Button) findViewById(R.id.buttonTxBack);
		mDone.setOnClickListener(this);
				
		txListView = (ListView) findViewById(R.id.listTx);
		// With ALWAYS_SCROLL the list jumps to its last row whenever the adapter data changes,
		// such as after a reload.
		txListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
		txListView.setClickable(true);
		txListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position,long id){										
				// Here id is the row's _id column, which SimpleCursorAdapter reports as the item
				// id, so the detail screen can query the same row.
				Intent detailEvent = new Intent(mApp, EZMaxOfflineSyncTxErrDtlActivity.class);
				detailEvent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle txDetailbdl = new Bundle();
				txDetailbdl.putString("userToken", mLoginUserToken);
				txDetailbdl.putLong("txID", id);
				detailEvent.putExtras(txDetailbdl);				
				startActivityForResult(detailEvent, TX_DELETED_ACTIVITY_REQUEST_CODE);
				
			}
		});		
		
		txListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {				
				menu.setHeaderTitle(getString(R.string.offlinesynctx_options));
				menu.add(0, CONTEXTMENU_DETAILITEM, 0, getString(R.string.offlinesynctx_show_detail));				
				menu.add(0, CONTEXTMENU_DELETEITEM, 0, getString(R.string.offlinesynctx_delete_transaction));
			}
		});
		
		emmDBHelper = new EZMaxDBHelper(getApplicationContext());
		// This single handle serves both the list query and context-menu deletes, and it is closed
		// in onDestroy.
		emmSqliteDb = emmDBHelper.getWritableDatabase();
		initTxErrListView();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case TX_DELETED_ACTIVITY_REQUEST_CODE:
				// The detail screen sets RESULT_OK only after it deletes, so a plain back
				// navigation does not requery.
				if(resultCode ==  RESULT_OK){					
					initTxErrListView();					
				}			
		}
	}
	
	@Override
	protected void onDestroy() {
		if(adapter != null){
			// The cursor still bound to the adapter is closed here, since initTxErrListView only
			// closes the previous one.
			Cursor lastCursor = ((SimpleCursorAdapter) adapter).getCursor();
			if(lastCursor != null){
				lastCursor.close();
			}
		}
		if(emmSqliteDb != null){
			emmSqliteDb.close();
		}
		super.onDestroy();
	}
	
	private void initTxErrListView(){
		// Both empty-string and NULL errors are excluded, so rows with no recorded error never
		// appear.
		String txstmt = "usertoken=? AND lasttranserror <> '' AND lasttranserror IS NOT NULL";		
		// The old cursor is kept until the new adapter is installed, because closing it first
		// would leave the list bound to a closed cursor.
		Cursor oldCursor = (adapter != null) ? ((SimpleCursorAdapter) adapter).getCursor() : null;
		Cursor trans = emmSqliteDb.query("TBL_TRANS", null, txstmt, new String[]{String.valueOf(mLoginUserToken)}, null, null, "_id");
		TextView textTxTitle = (TextView) findViewById(R.id.textTxTitle);
       	if(trans.getCount() > 0){
       		// The row count fills the title format, e.g. three failed rows put "3" into the
       		// string.
       		textTxTitle.setText(String.format(getString(R.string.offlinesynctx_you_have_failed_transaction), Integer.toString(trans.getCount())));
       	}
       	else{
       		textTxTitle.setText(getString(R.string.offlinesynctx_no_failed_transactions));
       	}
		// Columns map to views by position: _id to textID, syncaction to textAction, entityname to
		// textEntity and lasttranserror to textReason.
		adapter = new SimpleCursorAdapter(
				this,
				R.layout.txlistitem,
				trans,
				new String[]{"_id", "syncaction", "entityname", "lasttranserror"},
				new int[]{R.id.textID, R.id.textAction, R.id.textEntity, R.id.textReason});
		txListView.setAdapter(adapter);				
		if(oldCursor != null){
			oldCursor.close();
		}
	}
	
	@Override
	public void onClick(View v){
        switch(v.getId()){        	
        	case R.id.buttonTxBack:        		
        		// RESULT_OK tells the caller the user left normally through the back button.
        		setResult(RESULT_OK);
        		finish();
        		break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		  boolean result = false;
		  try{
			  // info.id is the _id of the long-pressed row, supplied by the cursor adapter.
			  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			  
			  switch (item.getItemId()) {
			    case  CONTEXTMENU_DETAILITEM:
			    	Intent detailEvent = new Intent(mApp, EZMaxOfflineSyncTxErrDtlActivity.class);
					detailEvent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Bundle txdetailbdl = new Bundle();
					txdetailbdl.putString("userToken", mLoginUserToken);
					txdetailbdl.putLong("txID", info.id);
					detailEvent.putExtras(txdetailbdl);				
					startActivityForResult(detailEvent, TX_DELETED_ACTIVITY_REQUEST_CODE);
			        result = true;
			    	break;
			    case CONTEXTMENU_DELETEITEM:
			    	// The delete repeats the user and error filters, so only a failed row of this
			    	// user can be removed.
			    	String txwhere = "usertoken = ? AND lasttranserror <> '' AND lasttranserror IS NOT NULL ";
			    	txwhere += "AND _id=" + info.id;
			    	emmSqliteDb.delete("TBL_TRANS", txwhere, new String[]{String.valueOf(mLoginUserToken)});
			        // The list is requeried right after the delete, so the title count and rows
			        // drop the removed transaction.
			        initTxErrListView(); 
			    	//Checks if Widget state is enabled!
			    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
			    	Boolean enableWidget = sp.getBoolean("widgetEnabled", false);
			    	if(enableWidget){
			    		Intent intent = new Intent(mApp, EZMaxWidgetIntentService.class);	        	
			            mApp.startService(intent);
			    	}
			    	result = true;
			    	break;
			  }
		   }
		   catch(Exception ex){
			 // Any failure, such as missing menu info, reports the item as not handled.
			 result = false;
		   }
		  return result;
		} 
}
