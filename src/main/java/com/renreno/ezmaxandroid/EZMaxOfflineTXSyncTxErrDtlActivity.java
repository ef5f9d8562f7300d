/*
 * Shows the details of one failed offline sync transaction, passed in through the launching
 * intent. The intent supplies the transaction id, the error record as a JSON string and a user
 * token. onCreate reads these and fills the labels from the error JSON. It then writes out the
 * fields of the first record in the stored request. The back button closes the screen.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMaxOfflineTXSyncTxErrDtlActivity extends Activity implements View.OnClickListener
{
	private Long mTxId;
	private String mErrorPicked;
	private EZMaxDBHelper emmDBHelper;
	private SQLiteDatabase emmSqliteDb;
	private Button mBack;
	private TextView textErrorMsg, textID, textAction, textEntity, textDetail;
	private String mLoginUserToken = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);        
    }
    
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tx_txerrdetailview);
		Bundle extras = getIntent().getExtras();
		// getLong returns 0 when "txID" is missing, so the ID label then shows "0".
		mTxId = extras.getLong("txID");
		mErrorPicked = extras.getString("errorPicked");
		mLoginUserToken = extras.getString("userToken");
		
	    mBack = (Button)findViewById(R.id.buttonTxErrBack);
	    mBack.setOnClickListener(this);
	    
	    textErrorMsg = (TextView)this.findViewById(R.id.textTxErrMsg);
	    textID = (TextView)this.findViewById(R.id.textTxDetailID);
	    textAction = (TextView)this.findViewById(R.id.textTxDetailAction);
	    textEntity = (TextView)this.findViewById(R.id.textTxDetailEntity);
	    textDetail = (TextView)this.findViewById(R.id.textTxDetail);
	    // The key/value list can be longer than its view, so it is made scrollable.
	    textDetail.setMovementMethod(ScrollingMovementMethod.getInstance());
	    
	    textID.setText(String.valueOf(mTxId));
	    
	    // Any JSON failure ends the filling-in at that point. Labels set before it keep their
	    // text, the rest keep their layout text, and the screen stays open.
	    try
	    {
		    JSONObject errObj = new JSONObject(mErrorPicked);
		    
		    textErrorMsg.setText(errObj.optString("responseMessage", ""));
		    textAction.setText(errObj.optString("syncAction", ""));
		    textEntity.setText(errObj.optString("entityName", ""));
		    
		    // "txRequest" holds a JSON string whose key is the entity name and whose value is an
		    // array of records. For example, entityName "WO" with txRequest {"WO":[{"a":"1"}]}
		    // gives an array of one record.
		    JSONArray arrTxRequest = (JSONArray)(new JSONObject(errObj.optString("txRequest", "")).getJSONArray(errObj.optString("entityName", "")));
		    // Only the first record is shown. An empty array throws here, so the detail text is
		    // never set.
		    JSONObject jsFirstMember = (JSONObject)(arrTxRequest.get(0));
		    if (jsFirstMember != null)
		    {
		    	Iterator iteratorObj = jsFirstMember.keys();
		    	String text = "";
		    	while(iteratorObj.hasNext())
		    	{
		    		String strKey =  (String)iteratorObj.next();
		    		String strValue = "";
		    		// JSON null values are shown as an empty string rather than the text "null".
		    		if (!jsFirstMember.isNull(strKey)) strValue = (String)(jsFirstMember.getString(strKey));
		    		
		    		// The local row id and dirty flag are bookkeeping columns, so they are left
		    		// out of the list, in any letter case.
		    		if ((strKey.equalsIgnoreCase("_id"))||(strKey.equalsIgnoreCase("isdirty"))) continue;
		    		
		    		text += strKey + " - " + strValue + "\n";
		    	}
		    	
		    	textDetail.setText(text);
		    }
	    }
	    catch(Exception ex)
	    {
	    	
	    }
	}
	
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.buttonTxErrBack:
				finish();
		}
	}
}
