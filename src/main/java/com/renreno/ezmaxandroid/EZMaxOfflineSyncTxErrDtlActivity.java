/*
 * Shows one failed TBL_TRANS row chosen by txID and userToken: its id, sync action, entity name
 * and error text. It also lists the fields of the first record in the row's stored JSON request.
 * The Delete button asks for confirmation, removes the row under the same filters, optionally
 * refreshes the widget, and returns RESULT_OK so the list screen reloads. The database opened in
 * onCreate is reused by the delete handler, and the helper is closed in onDestroy.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shows details and the error message of a synchronization SQLite transaction that error'd choosen by the employee. 
 *
 */

public class EZMaxOfflineSyncTxErrDtlActivity extends Activity implements View.OnClickListener  {

	private Button mBack;
	private Button mDelete;
	private TextView textErrorMsg;
	private TextView textDetail;
	private TextView textID;
	private TextView textAction;
	private TextView textEntity;
	private String mLoginUserToken = null;
	private Long mTxId;
	private final Context mApp = this;
	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.txerrdetailview);

		Bundle bdl = getIntent().getExtras();
		// An absent txID reads as 0 from the Bundle, and that value is then shown and queried.
		mTxId = bdl.getLong("txID");
		mLoginUserToken = bdl.getString("userToken");
		String lastTransErr = "";
		String mSyncAction = "";
		String mEntityName = "";
		String mTransJson = null;
		
		mBack = (Button) findViewById(R.id.buttonTxErrBack);
		mDelete = (Button) findViewById(R.id.buttonTxErrDel);
		mBack.setOnClickListener(this);
		mDelete.setOnClickListener(this);
		
		textErrorMsg = (TextView) findViewById(R.id.textTxErrMsg);
		textID = (TextView) findViewById(R.id.textTxDetailID);
		textAction = (TextView) findViewById(R.id.textTxDetailAction);
		textEntity = (TextView) findViewById(R.id.textTxDetailEntity);
		textDetail = (TextView)findViewById(R.id.textTxDetail);
		// Lets a long field list scroll inside its TextView.
		textDetail.setMovementMethod(ScrollingMovementMethod.getInstance());		
		textID.setText(String.valueOf(mTxId));
		Cursor trans = null;
		
		try{	
			emmDBHelper = new EZMaxDBHelper(getApplicationContext());
			emmSqliteDb = emmDBHelper.getWritableDatabase();
			// The filters match the list screen, so a row that is gone or no longer failed yields
			// no data and the text views keep their layout defaults.
			String selectTxSQL = "_id=" + mTxId.toString() + " AND usertoken=? ";
			selectTxSQL+= "AND lasttranserror <> '' AND lasttranserror IS NOT NULL";		
			trans = emmSqliteDb.query("TBL_TRANS", null, selectTxSQL, new String[]{String.valueOf(mLoginUserToken)}, null, null, null);
			
			if(trans.getCount() > 0){
				if(trans.moveToFirst()){					
					// Each column is null-checked separately, so one empty column does not stop
					// the others from being shown.
					if(!trans.isNull(trans.getColumnIndex("lasttranserror"))){						
						lastTransErr = trans.getString(trans.getColumnIndex("lasttranserror"));
						textErrorMsg.setText(lastTransErr);
					}					
					if(!trans.isNull(trans.getColumnIndex("syncaction"))){						
						mSyncAction = trans.getString(trans.getColumnIndex("syncaction"));
						textAction.setText(mSyncAction);
					}
					if(!trans.isNull(trans.getColumnIndex("entityname"))){						
						mEntityName = trans.getString(trans.getColumnIndex("entityname"));
						textEntity.setText(mEntityName);
					}				
					if(!trans.isNull(trans.getColumnIndex("transjsonrequest"))){
						mTransJson = trans.getString(trans.getColumnIndex("transjsonrequest"));
					}						
				}				
			}			
			
			// The entity name is needed as well, because it is the key into the request JSON.
			if(mTransJson != null && mTransJson.length() > 0 && mEntityName != null && mEntityName.length() > 0){			
				// The request is expected as an object holding an array under the entity name, and
				// only its first element is shown:
				// {"asset":[{"_id":"7","isdirty":"1","status":"OK"}]} produces "status - OK\n".
				JSONObject jDtl = new JSONObject(mTransJson).getJSONArray(mEntityName).getJSONObject(0);
				if(jDtl != null){
					String dtlFormat = "";
					String columnName = "";
					String columnValue = "";
					Iterator<String> itr = jDtl.keys();
					while(itr.hasNext()){
						columnName = itr.next();
						// JSON null values are shown as an empty string rather than "null".
						columnValue = (!jDtl.isNull(columnName) ? jDtl.getString(columnName) : "");
						// The _id and isdirty keys are skipped in any letter case, so only the
						// remaining fields are listed.
						if(!columnName.equalsIgnoreCase("_id") && !columnName.equalsIgnoreCase("isdirty"))
							dtlFormat += columnName + " - " + columnValue + "\n";						
					}
					textDetail.setText(dtlFormat);
				}												
			}
		}
		catch(Exception e){
			// Details stay partly empty when the transaction can't be read
		}
        finally{
        	// The cursor is closed even when the JSON parse fails in the try block.
        	if(trans != null)
        		trans.close();
        }
        
	}
	

	@Override
	protected void onDestroy(){
		// Closing the helper releases the database the delete handler used.
		if(emmDBHelper != null)
			emmDBHelper.close();
		super.onDestroy();
	}

	@Override
	public void onClick(View v){
        switch(v.getId()){   
        	case R.id.buttonTxErrBack:
        		finish();
        		break;  
        	case R.id.buttonTxErrDel:
        		try{
        			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            		dialog.setTitle(getString(R.string.offlinesynctxdel_delete_transaction));
            		dialog.setIcon(R.drawable.alert);
            		dialog.setMessage(getString(R.string.offlinesynctxdel_wish_to_delete_transaction));
            		dialog.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int button) {
                        	// Only the positive button reaches this listener; Cancel has no
                        	// listener.
                        	switch (button) {
    			        	case DialogInterface.BUTTON_POSITIVE: 
    			        		//Delete transaction if chosen
			        			String txwhere = "usertoken = ? AND lasttranserror <> '' AND lasttranserror IS NOT NULL ";
			        	    	txwhere += "AND _id=" + String.valueOf(mTxId);
			        	    	// The same user and error filters as the query guard the delete,
			        	    	// with the transaction id appended.
			        	    	emmSqliteDb.delete("TBL_TRANS", txwhere, new String[]{String.valueOf(mLoginUserToken)});
			        		
			        	    	//Checks if Widget state is enabled!
			        	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
			        	    	Boolean enableWidget = sp.getBoolean("widgetEnabled", false);
			        	    	if(enableWidget){
			        	    		Intent intent = new Intent(mApp, EZMaxWidgetIntentService.class);	        	
			        	            mApp.startService(intent);
			        	    	}
			        	    	// RESULT_OK makes the list screen's onActivityResult rebuild its
			        	    	// list before this screen closes.
			        	    	setResult(RESULT_OK);
			        	    	finish();
                        	}
                        }
            		});
            		dialog.setNegativeButton(R.string.button_cancel, null);
            		dialog.show();		        		
				}
				catch(Exception e){
					// If the dialog cannot be built, RESULT_CANCELED keeps the caller from
					// reloading.
					setResult(RESULT_CANCELED);	
				}	
				break;     	        		
		}
	}
}
