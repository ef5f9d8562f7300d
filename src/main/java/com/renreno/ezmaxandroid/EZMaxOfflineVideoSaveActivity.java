/*
 * Lets the user preview a recorded video, name and describe it, and save it as an offline
 * document. onCreate takes the video URI from the "htImage" map and the action URL from the
 * intent, and wires the player, controller and touch handlers. Save needs the "jsonParam" query
 * parameter of the action URL. It stores the file path, name, description and doc type through
 * EZMaxDBHelper. It then returns the resulting JSON and the "jsCallBack" name to the caller as
 * RESULT_OK. Saving is refused while a background sync is updating or the sync util asks for a
 * frozen UI.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EZMaxOfflineVideoSaveActivity extends Activity implements View.OnClickListener {
	
	private EditText mTxBxDocName;	
	private EditText mTxBxDocDesc;

	private Button mSave;
	private Button mCancel;

	private String mVideoUri;
	private MediaController mMediaController;
	private MediaPlayer mMediaPlayer;
	private VideoView mVideoView;
	/**
	 * Doc type used when the JSON parameter has no "doctype" entry.
	 */
	private static final String EMM_OFFLINE_IMG_TYPE_NAME = "OFFLNIMG";
	private EZMaxOfflineSyncProcUtil mSyncUtil;
	/**
	 * Action URL whose query string carries the JSON parameter and callback name for the save.
	 */
	private String mEZPhotoOfflnActionURL = "";

	/**
	 * Aliases of this activity, used inside the anonymous listeners and dialogs.
	 */
	private final Activity mActivity = this;
	private final Context mApp = this;
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);        
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.videosaveofflineview);
	    PreferenceManager.getDefaultSharedPreferences(mApp);		
		Bundle extras = getIntent().getExtras();
		mEZPhotoOfflnActionURL = extras.getString("fotoOfflineActionURL");
 		
		mTxBxDocName = (EditText)findViewById(R.id.docname);
		mTxBxDocDesc = (EditText)findViewById(R.id.docdesc);		
		mTxBxDocName.requestFocus();
		mTxBxDocDesc.requestFocus();
		
		mSyncUtil = new EZMaxOfflineSyncProcUtil(mApp);
		// The caller passes a map whose "videoUri" entry is the file URI of the recorded video.
		// The buttons are wired only when the map has entries.
		HashMap htImage = (HashMap<String, String>)extras.getSerializable("htImage");
	    if(htImage.size()>0)
	    {
	    	mVideoUri = htImage.get("videoUri").toString();
		    mVideoView = (VideoView)findViewById(R.id.mobileVideoview);			
		    mSave = (Button)findViewById(R.id.buttonSave);
		    mSave.setOnClickListener(this);
		    mCancel = (Button)findViewById(R.id.buttonCancel);
		    mCancel.setOnClickListener(this);
	    }
	    
	    // media controller that closes the activity when the back key is pressed
        MediaController ourMediaController = new MediaController(this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                        // this hooks the hard buttons, not the screen buttons
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                ((Activity) this.getContext()).finish();
                        }
                        // Returning true consumes every key event here, so the controller handles
                        // none of them beyond the back-key finish.
                        return true;
                }
        };
       
        mMediaController = ourMediaController; 
        
        // attach our media controller to the video view
        mVideoView.setMediaController(ourMediaController);
        
        // The same URI string is parsed again later, both for the size toast and for the saved
        // file path.
        mVideoView.setVideoURI(Uri.parse(mVideoUri));
        
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	               imm.hideSoftInputFromWindow(mVideoView.getApplicationWindowToken(), 0);
				// Returning false lets the touch go on to the video view and its controller once
				// the keyboard is hidden.
				return false;
			}
		});
        
        // Touching either text field hides the controller so it does not cover the field while the
        // user types.
        mTxBxDocDesc.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mMediaController.hide();
				return false;
			}
		});
        mTxBxDocName.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mMediaController.hide();
				return false;
			}
		});
        

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                	File f = new File(Uri.parse(mVideoUri).getPath());
                	// Size is in decimal megabytes. For example, a 2,500,000-byte file gives 2.5,
                	// and the "##.##" pattern prints "2.5", with at most two decimals and no
                	// trailing zeros.
                	double videoFileLength =  (f.length()*1.00)/(1000*1000);//in MB
                	 Toast.makeText(getApplicationContext(), String.format(getString(R.string.size_video_mb), new DecimalFormat("##.##").format(videoFileLength)), Toast.LENGTH_LONG).show(); 
                         mMediaController.show();
                }
        });
	}
 
	@Override
	public void onClick(View v) 
	{		
		switch(v.getId()){
			case R.id.buttonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;			
   		    case R.id.buttonSave:
   		    // Both flags are checked so a local insert does not run while sync processing is still
   		    // working on offline records.
   		    if (    (!EZMaxBackgroundSync.getIsUpdating() )
			     && (!mSyncUtil.getNeedFreezeUI() )
			   )
   		    {
   		    	// The progress dialog is dismissed on every path below, before a result dialog is
   		    	// shown.
   		    	final ProgressDialog dialog = ProgressDialog.show(mApp, "", getString(R.string.offlinephoto_saving_file_wait), true);
   		    	   		    	
   		    	try
   		    	{
   		    		String strFilePathFull = "";
   					// Only the path part of the URI is kept. For a file URI this is the on-disk
   					// path that is stored with the document.
   					strFilePathFull = Uri.parse(mVideoUri).getPath();
   					
					if (    (strFilePathFull==null)
						||(strFilePathFull.length()<=0)
					   )
   					{
   						dialog.dismiss();
						throw new RuntimeException(getString(R.string.runtime_photo_path_not_found));	
   					}

   					String strDocName = mTxBxDocName.getText().toString();
   					String strDocDesc = mTxBxDocDesc.getText().toString();
   					
   					// The action URL's query string is decoded as UTF-8 into a map. "jsonParam" is
   					// required and "jsCallBack" is just passed through.
   					Map<String, String> parmMap = EZMaxHttpUtil.parseQueryParameters(mEZPhotoOfflnActionURL, "UTF-8");
   					String jsParm = parmMap.get("jsonParam");
   					String jsCallBack = parmMap.get("jsCallBack");
   					
					if (    (jsParm==null)
						  ||(jsParm.length()==0)
					   )
   					{
						throw new RuntimeException(getString(R.string.runtime_json_require_offline_photo_call));
   					}
					
					JSONObject json = new JSONObject(jsParm);
					String strImgTpnm = EMM_OFFLINE_IMG_TYPE_NAME;
					// A "doctype" in the JSON parameter overrides the default type name.
					if (json.optString("doctype", null) != null)
					{
						strImgTpnm = (json.optString("doctype"));
					}
					
					EZMaxDBHelper dbHelper = new EZMaxDBHelper(mApp);
   					// The insert returns a JSON string describing the saved action, which becomes
   					// the result data for the caller.
   					String strActionJson = dbHelper.insertOfflineDocToSQLDB(jsParm, strDocName, strDocDesc, strFilePathFull, strImgTpnm, true, false);
   					
					Intent intent = new Intent();
					Bundle bd = new Bundle();
					bd.putString("jsCallBack", jsCallBack);
					bd.putString("jsonSaveResult", strActionJson);
					intent.putExtras(bd);		        	    	        	   
					// The result is set before the success dialog, so it is already in place when
					// OK calls finish. A failure before this line leaves the default cancelled
					// result.
					setResult(RESULT_OK, intent);

					dialog.dismiss();
					
   			        AlertDialog diagSaveSuccess = new AlertDialog.Builder(mApp).create();
   			        diagSaveSuccess.setTitle(getString(R.string.offlinevideo_file_saved));
   			        diagSaveSuccess.setMessage(getString(R.string.offlinevideo_save_successfully)); 
   			        diagSaveSuccess.setButton(getString(R.string.offlinephoto_button_ok), new DialogInterface.OnClickListener() {
   			        	
   			            // Closing the screen only on OK keeps the success message visible until
   			            // the user confirms it.
   			            public void onClick(DialogInterface dialog, int which) { 
   			                finish();
   			                    return;
   			            } 
   			        }); 
   			        diagSaveSuccess.show();
   		    	}
   		    	catch(Exception ex)
   		    	{
   		    		dialog.dismiss();
   			        // The exception message, for example the missing path or missing JSON
   			        // parameter text, becomes the alert body, and OK closes the screen.
   			        AlertDialog diagSaveErr = new AlertDialog.Builder(mApp).create();
   			        diagSaveErr.setTitle(getString(R.string.offlinephoto_save_error));
   			        diagSaveErr.setMessage(ex.getMessage()); 
   			        diagSaveErr.setButton(getString(R.string.offlinephoto_button_ok), new DialogInterface.OnClickListener() {
   			        	
   			            public void onClick(DialogInterface dialog, int which) { 
   			                finish();
   			                    return;
   			            } 
   			        }); 
   			        diagSaveErr.show();   		    		
   		    	}	
   		    }
   		    else
   		    {
   			    // The user is told to wait, and the screen stays open so they can press Save again
   			    // later.
   			    this.promptAlertMsg(this.getString(R.string.please_wait), this.getString(R.string.updating_offline_record_please_wait));   		    	
   		    }
				
				break;			
		}
	}
	
    /**
     * Looks up the media store data column for a content URI and returns the value from the first
     * row of the managed query.
     */
    public String getRealPathFromURI(Uri contentUri) 
    { 
	    String [] proj={MediaStore.Images.Media.DATA}; 
	    Cursor cursor = managedQuery( contentUri, proj, null, null,null); 
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	    cursor.moveToFirst(); 
	    return cursor.getString(column_index); 
    }

    /**
     * Shows an info alert with one OK button that only dismisses it.
     */
    private void promptAlertMsg(String strTitle, String strText)
    {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mApp);
		builder.setTitle(strTitle);
		builder.setMessage(strText);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
    }
}
