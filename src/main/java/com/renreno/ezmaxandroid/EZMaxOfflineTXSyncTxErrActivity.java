/*
 * Lists the transaction errors reported by the last synchronization, read from
 * EZMaxOfflineSyncProcUtil rather than from TBL_TRANS. initTxErrListView takes the error count for
 * the title, flattens each JSON error into a map in errorsList, and binds the list through a
 * SimpleAdapter. A tap or the context-menu item opens EZMaxOfflineTXSyncTxErrDtlActivity with the
 * chosen error's JSON text. The list is rebuilt when that screen returns RESULT_OK.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the list of transaction errors reported by the last synchronization.
 *
 */

public class EZMaxOfflineTXSyncTxErrActivity extends Activity implements View.OnClickListener  {

	private final Context mApp = this;
	/**
	 * The only context-menu item id, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	protected static final int CONTEXTMENU_DETAILITEM = 0;
	private Button mDone;
	private ListView txListView;
	private ListAdapter adapter;
	private String mLoginUserToken = null;
	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	private static final int TX_DELETED_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * This same list backs the adapter and is indexed by row position in both click handlers, so
	 * its order must match the displayed rows.
	 */
	private ArrayList<HashMap<String, String>> errorsList;
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	public EZMaxOfflineTXSyncTxErrActivity(){
		// The list is created once and cleared on every reload rather than replaced.
		errorsList = new ArrayList<HashMap<String,String>>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tx_txlistview);

		Bundle bdl = getIntent().getExtras();
		mLoginUserToken = bdl.getString("userToken");
		
		mDone = (Button) findViewById(R.id.buttonTxBack);
		mDone.setOnClickListener(this);
				
		txListView = (ListView) findViewById(R.id.listTx);
		txListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); 
		txListView.setClickable(true);
		txListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position,long id){										
				Intent detailEvent = new Intent(mApp, EZMaxOfflineTXSyncTxErrDtlActivity.class);
				detailEvent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle txDetailbdl = new Bundle();
				txDetailbdl.putString("userToken", mLoginUserToken);
				// A SimpleAdapter reports the row position as the item id, so txID here is the
				// position, not the error's txId value.
				txDetailbdl.putLong("txID", id);
				// errorPicked carries the full JSON text of the tapped error, which the detail
				// screen receives.
				txDetailbdl.putString("errorPicked", errorsList.get(position).get("jsonobject"));
				detailEvent.putExtras(txDetailbdl);				
				startActivityForResult(detailEvent, TX_DELETED_ACTIVITY_REQUEST_CODE);
				
			}
		});		
		
		txListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {				
				menu.setHeaderTitle(getString(R.string.offlinesynctx_options));
				menu.add(0, CONTEXTMENU_DETAILITEM, 0, getString(R.string.offlinesynctx_show_detail));				
			}
		});
		
		emmDBHelper = new EZMaxDBHelper(getApplicationContext());
		emmSqliteDb = emmDBHelper.getWritableDatabase();
		initTxErrListView();
	}

	@Override
	protected void onDestroy(){
		if(emmSqliteDb != null){
			emmSqliteDb.close();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case TX_DELETED_ACTIVITY_REQUEST_CODE:
				if(resultCode ==  RESULT_OK){					
					initTxErrListView();					
				}			
		}
	}
	
	private void initTxErrListView(){				
		String countTask = EZMaxOfflineSyncProcUtil.getResponseErrorCount();		
		TextView textTxTitle = (TextView) findViewById(R.id.textTxTitle);
       	// The count arrives as text and is parsed, e.g. "2" puts 2 into the pending-transactions
       	// title, while "0" selects the no-pending message.
       	if(Integer.parseInt(countTask) > 0){
       		textTxTitle.setText(String.format(getString(R.string.offlinesynctx_pending_unresolved_transaction), countTask));
       	}
       	else{
       		textTxTitle.setText(getString(R.string.offlinesynctx_no_pending_unresolved_transactions));
       	}		
		JSONArray errors = EZMaxOfflineSyncProcUtil.getResponseErrors();		
		try{		
			errorsList.clear();
			// Missing keys become empty strings through optString. The keys are renamed to the
			// column names used for the list fields, such as txId to _id and responseMessage to
			// lasttranserror.
			for(int i=0;i<errors.length();i++){
				JSONObject jsonErrObj = errors.getJSONObject(i);
				HashMap<String, String> errMap = new HashMap<String, String>();
				errMap.put("_id", jsonErrObj.optString("txId",""));
				errMap.put("syncaction", jsonErrObj.optString("syncAction",""));
				errMap.put("entityname", jsonErrObj.optString("entityName",""));
				errMap.put("lasttranserror", jsonErrObj.optString("responseMessage",""));
				errMap.put("jsonobject", jsonErrObj.toString());
				errorsList.add(errMap);
			}
		}catch(Exception e){
			// If an element fails to parse, the rows added before it are still bound below.
			e.printStackTrace();
		}		
		// The adapter is rebuilt over errorsList each time, mapping _id, syncaction, entityname
		// and lasttranserror to their text views in that order.
		adapter = new SimpleAdapter(this, errorsList, R.layout.tx_txlistitem,new String[]{"_id", "syncaction", "entityname", "lasttranserror"},new int[]{R.id.textID, R.id.textAction, R.id.textEntity, R.id.textReason});		
		txListView.setAdapter(adapter);				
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
			  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			  
			  switch (item.getItemId()) {
			    case  CONTEXTMENU_DETAILITEM:
			    	Intent detailEvent = new Intent(mApp, EZMaxOfflineTXSyncTxErrDtlActivity.class);
					detailEvent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Bundle txdetailbdl = new Bundle();
					txdetailbdl.putString("userToken", mLoginUserToken);
					txdetailbdl.putLong("txID", info.id);
					// info.position indexes errorsList, so the passed JSON belongs to the
					// long-pressed row.
					txdetailbdl.putString("errorPicked", errorsList.get(info.position).get("jsonobject"));
					detailEvent.putExtras(txdetailbdl);				
					startActivityForResult(detailEvent, TX_DELETED_ACTIVITY_REQUEST_CODE);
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
