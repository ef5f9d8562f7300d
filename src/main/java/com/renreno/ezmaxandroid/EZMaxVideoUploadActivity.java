/*
 * Plays back a recorded video and uploads it with a user-entered name and description to a server
 * work-order endpoint. onCreate reads the upload URL, the work-order number and a map holding
 * "videoUri" from the intent, then sets up the VideoView, its MediaController and touch handlers
 * that switch focus between the player and the text fields. The upload button checks the two text
 * fields and starts ExecuteUploadVideoTask, which posts the file returned by
 * EZMaxVideoCustomActivity.getVideoOutputFile. On success the file is deleted after the user
 * confirms; the cancel button deletes it straight away and returns RESULT_CANCELED.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.io.File;
import java.util.HashMap;

/**
 * =========================================================================== 
 * Display selected video for optional viewing
 * 
 * User has option to notate filename and description
 * If user decides not to continue, the video will get discarded and back to previous activity
 * If user okay, the video is uploaded to the EMM Server
 * ===========================================================================
 */

public class EZMaxVideoUploadActivity extends Activity implements View.OnClickListener {
	private VideoView mVideoView;
	private MediaController mMediaController;
	private String mVideoUri; 
	private Button mUpload,mCancel;
	private MediaPlayer mMediaPlayer;

	private boolean mUseHTTPs = false; 
	private String  mEZMaxMobileSvrURL = ""; 
	/**
	 * Endpoint from the "fotoUploadURL" extra that the upload task posts the video to.
	 */
	private String  mEZPhotoUploadURL = ""; 
	private String	mWonum;
	private EditText mTxBxDocName,mTxBxDocDesc; 
	private final Activity mActivity = this; 
	private final Context mApp = this; 

	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig); 
	} 

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.videouploadview);
 

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

		mUseHTTPs = sharedPrefs.getBoolean("useSecurePort", false);
		if (!mUseHTTPs) {
			mEZMaxMobileSvrURL = "http://" + sharedPrefs.getString("hostUrl", "");	
		} else {
			mEZMaxMobileSvrURL = "https://" + sharedPrefs.getString("hostUrl", "");	
		}    

		Bundle extra = getIntent().getExtras(); 
		mEZPhotoUploadURL = extra.getString("fotoUploadURL");
		mWonum = extra.getString("woNum");
		
		mTxBxDocName = (EditText)findViewById(R.id.docname); 
		mTxBxDocDesc = (EditText)findViewById(R.id.docdesc);
		mTxBxDocName.requestFocus();
		mTxBxDocDesc.requestFocus(); 
		mUpload = (Button)findViewById(R.id.buttonUpload);
		mCancel = (Button)findViewById(R.id.buttonCancel);

		// The upload and cancel buttons get click listeners only when this map has entries; its
		// "videoUri" value is the video to play.
		HashMap<?,?> htImage = (HashMap<?, ?>) extra.getSerializable("htImage");                     
		if (htImage.size() > 0) { 
			mVideoUri = htImage.get("videoUri").toString(); 
			mVideoView = (VideoView)findViewById(R.id.mobileVideoview);
 
			mUpload = (Button)findViewById(R.id.buttonUpload); 
			mUpload.setOnClickListener(this);  
			mCancel = (Button)findViewById(R.id.buttonCancel); 
			mCancel.setOnClickListener(this);   
		} 
		// Back key closes the activity from the controller, and returning true consumes every key
		// event the controller receives.
		mMediaController = new MediaController(this){
			@Override
			public boolean dispatchKeyEvent(KeyEvent event){
				if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					((Activity) getContext()).finish();
				}
				return true;
			} 
		}; 
		mVideoView.setMediaController(mMediaController); 
		mVideoView.setVideoURI(Uri.parse(mVideoUri)); 
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the video hides the soft keyboard; returning false lets the VideoView
				// handle the touch as well.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mVideoView.getApplicationWindowToken(), 0);
           
				return false;
			} 

		}); 

		// Touching either text field hides the playback controls so they do not cover the field;
		// returning false lets the field still take focus.
		mTxBxDocDesc.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mMediaController.hide();
				return false;
			} 

		}); 
		
		mTxBxDocName.setOnTouchListener(new View.OnTouchListener() { 
			@Override 
			public boolean onTouch(View v, MotionEvent event) {
				mMediaController.hide();
				return false;
			} 

		}); 
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				try{

					// Bytes divided by 1,000,000 gives MB for the toast; for example, 2,500,000
					// bytes shows as "2.50".
					double fileSize = (double) EZMaxVideoCustomActivity.getVideoOutputFile().length()/1000000;
					Toast.makeText(getApplicationContext(), String.format(getString(R.string.size_video_mb), String.format("%.2f", fileSize)), Toast.LENGTH_LONG).show();
					mMediaController.show(); 
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} 
		});
	} 
	 
	@Override 
	public void onClick(View v) { 
		switch (v.getId()) { 
		case R.id.buttonUpload:
			//upload video to EMM 
			String fName = mTxBxDocName.getText().toString();
			String fDesc = mTxBxDocDesc.getText().toString();

			// Each empty field shows its own dialog, so both can appear; the upload only starts
			// when both are non-empty.
			if (fName.length() == 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(mApp).create();
				alertDialog.setTitle(getString(R.string.offlinephoto_image_error));
				alertDialog.setMessage(getString(R.string.photo_name_required));
				alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				alertDialog.show(); 
			} 

			if (fDesc.length() == 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(mApp).create();
				alertDialog.setTitle(getString(R.string.offlinephoto_image_error));
				alertDialog.setMessage(getString(R.string.photo_desc_required));
				alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				alertDialog.show(); 
			} 

			if (fName.length()>0 && fDesc.length()>0)
				new ExecuteUploadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.buttonCancel:
			//discard the recorded video and set activity result to RESULT_CANCELED 
			File videoFileName = EZMaxVideoCustomActivity.getVideoOutputFile();
			// Cancelling deletes the recorded file, so it cannot be uploaded later.
			if (videoFileName.exists())
				videoFileName.delete(); 
			setResult(RESULT_CANCELED);
			finish();
			break; 
		} 
	}  
	/**
	 * Shows a progress dialog, posts the file off the UI thread, then shows a result dialog.
	 * doInBackground returns null on success and an error message on failure.
	 */
	private class ExecuteUploadVideoTask extends AsyncTask<Void, String, String> { 
		private ProgressDialog pDialog; 
		@Override
		protected String doInBackground(Void...params) {
			String errMsg = null; 
			try {  
				//upload video to EMM 
				File videoFileName = EZMaxVideoCustomActivity.getVideoOutputFile(); 
				if (videoFileName.exists()) { 
					String fName = mTxBxDocName.getText().toString();
					String fDesc = mTxBxDocDesc.getText().toString();

					// Sends the upload URL, the work-order number, the name, the description, an
					// empty string, the file name and the file itself.
					EZMaxHttpUtil.doMaxWOFileHttpPost(mEZPhotoUploadURL,mWonum,fName,fDesc,"",videoFileName.getName(),videoFileName);
				} else {
					errMsg = getString(R.string.photo_video_file_not_found);
				}
			} catch (Exception ex) {
				// Uses the exception's message, or its toString when the message is null, so
				// onPostExecute always gets non-null text on failure.
				errMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			} 
			return errMsg;
		} 
			@Override
			protected void onProgressUpdate(String... values) {
		} 

		@Override
			protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user waits for the upload to finish.
			pDialog = ProgressDialog.show(mApp, null,getString(R.string.photo_uploading_and_waiting), true, false);
		} 

		@Override
				protected void onPostExecute(String errMsg) {
			pDialog.dismiss();
					 
		    AlertDialog alertDialog = new AlertDialog.Builder(mApp).create();
			 // An empty or null message means success; the failure dialog only finishes, while the
			 // success dialog first deletes the local video.
			 if (errMsg != null && errMsg.length()>0) { 
					alertDialog.setTitle(getString(R.string.photo_upload_failed));
				alertDialog.setMessage(errMsg);
				alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		    } else {
					alertDialog.setTitle(getString(R.string.photo_file_uploaded));

				alertDialog.setMessage(getString(R.string.photo_video_successfully_uploaded));
				alertDialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						File videoFileName = EZMaxVideoCustomActivity.getVideoOutputFile();
						if (videoFileName.exists())
							videoFileName.delete(); 
						finish();
					}
				});
			} 
			
				alertDialog.show(); 
			
			// Set as soon as the upload ends, success or failure, before the user taps OK.
			setResult(RESULT_OK);
		}
	} 
	 
	/**
	 * Looks up the DATA column for the content URI and returns the value from the first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Video.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);

		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
    cursor.moveToFirst();
		res = cursor.getString(column_index); 
		return res;

	} 
}
