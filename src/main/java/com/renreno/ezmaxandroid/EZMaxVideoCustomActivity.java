/*
 * Records a short rear-camera video into an app-specific folder and returns RESULT_OK when
 * recording ends. onCreate checks the cameras, opens the camera, adds the preview and wires the
 * record and stop buttons. The record button calls prepareVideoRecorder, starts the MediaRecorder
 * and runs a once-a-second timer that updates the elapsed-time label. Recording ends from the stop
 * button, from onInfo when the 30-second limit is reached, or from back, which also deletes the
 * file. The recorded file is kept in a static field so that other activities can read it through
 * getVideoOutputFile.
 */
package com.renreno.ezmaxandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class EZMaxVideoCustomActivity extends Activity implements MediaRecorder.OnInfoListener {

	/**
	 * Static context used by the static getOutputMediaFile, so the output path can be built
	 * without an activity instance.
	 */
	public static Context mContext = EZMaxApplication.getContext();
	private Camera mCamera;
	private MyCameraSurfaceView mPreview;
	/**
	 * Parameters read from the open camera; only the focus mode is changed before they are written
	 * back.
	 */
	private Camera.Parameters mParams; 

	private MediaRecorder mMediaRecorder; 
	private ImageButton mRecordButton; 
	private ImageButton mStopRecordButton; 
	private ImageView mShiningRec; 
	/**
	 * True from the record tap until the stop button, the duration limit or back ends the
	 * recording; each of these checks it so the recorder is stopped only once.
	 */
	private boolean isRecording = false; 
	/**
	 * Camera id used for the CamcorderProfile checks and passed to getOutputMediaFile.
	 */
	private int mCurrentCameraId = 0; 
	/**
	 * Static so it survives this activity finishing and can be read through getVideoOutputFile.
	 */
	private static File mOutputFile;

	private int mTotalCameraId; 
	private TextView mREC; 
	private TextView mCountDownTimer;  
	private Timer mRecordTimer = new Timer();   
	/**
	 * Seconds shown by the timer; it goes up by one on each tick after the label is updated.
	 */
	private int count = 0;  
	private long mLastStartClickTime = 0;  
	private long mLastStopClickTime = 0;  
	private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videosurfaceview);
		
		// With one camera, a dialog appears if it faces the front; with none, a different dialog
		// appears; its OK button finishes the activity.
		mTotalCameraId = Camera.getNumberOfCameras();

		if (mTotalCameraId == 1) {
			Camera.getCameraInfo(0, mCameraInfo);
			if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				promptAlertMsg(getString(R.string.error_title_error), getString(R.string.missing_rear_camera));
		} else
			if(mTotalCameraId == 0) {
				promptAlertMsg(getString(R.string.error_title_error), getString(R.string.missing_camera));
			} 

		mRecordButton = (ImageButton) findViewById(R.id.recordButton);
		mStopRecordButton = (ImageButton) findViewById(R.id.stopRecordButton);
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		 
		
		 LayoutInflater mInflater = LayoutInflater.from(this);
		 View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
		 mCountDownTimer = (TextView) mCustomView.findViewById(R.id.countTimer);
		 mShiningRec = (ImageView) mCustomView.findViewById(R.id.shiningrec);
		 mREC = (TextView) mCustomView.findViewById(R.id.rec);
		 mCountDownTimer.setVisibility(View.INVISIBLE);
		 mREC.setVisibility(View.INVISIBLE);
		 
		 mActionBar.setCustomView(mCustomView);
		 mActionBar.setDisplayShowCustomEnabled(true);
		 
		// Camera.open() with no argument opens the first back-facing camera, so a front-only
		// device gets null here.
		mCamera = getCameraInstance();
		if (mCamera == null) {
			// No usable rear camera; onResume closes the activity
			return;
		}
		
		mParams = mCamera.getParameters();
		mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mCamera.setParameters(mParams);
		mPreview = new MyCameraSurfaceView(this, mCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		mRecordButton.setOnClickListener(new View.OnClickListener() { 

			@Override
			public void onClick(View v) { 

				//Avoid user gestures selecting more than once within an interval(ms)  
				long currentTime = SystemClock.elapsedRealtime();  
				// Debounce: taps are ignored only when the difference is negative; otherwise the
				// time of this tap is recorded.
				long timeInterval = currentTime - mLastStartClickTime;  

				if (timeInterval < 0) {   
					return;  
				}  
				else{  
					mLastStartClickTime = SystemClock.elapsedRealtime();  
				}  
				//End to avoid user gestures selecting more than once within an interval(ms)  

				if (!isRecording) { 
					// Set before preparation so a second tap cannot start another recorder.
					isRecording = true; 

					mRecordButton.setVisibility(View.INVISIBLE); 
					mCountDownTimer.setVisibility(View.VISIBLE); 
					mStopRecordButton.setVisibility(View.VISIBLE);  
					mREC.setVisibility(View.VISIBLE); 
					if (prepareVideoRecorder()) { 
						mMediaRecorder.start(); 
						// First tick after 1000 ms and then every 1000 ms; the TimerTask runs on
						// the Timer's thread, so label changes go through runOnUiThread.
						mRecordTimer.scheduleAtFixedRate(new TimerTask() { 
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Pads single digits: count 7 shows "00:07" and count 12
										// shows "00:12"; the icon is shown on even counts and
										// hidden on odd ones, so it blinks once every two seconds.
										if (count < 10) { 
											mCountDownTimer.setText("00:0" + count);  
											if (count %2 ==0)  
												mShiningRec.setVisibility(View.VISIBLE); 
											else  
												mShiningRec.setVisibility(View.INVISIBLE);

										}
										else {  
											mCountDownTimer.setText("00:" + count);  
											if (count %2 ==0)  
												mShiningRec.setVisibility(View.VISIBLE); 
											else  
												mShiningRec.setVisibility(View.INVISIBLE);
										}
										count ++;  //Count Up
									}
								});
							}
						}, 1000,1000); 
					} else { 

						// On failure the recorder is released, which locks the camera again, and
						// the dialog's OK button finishes the activity.
						releaseMediaRecorder(); 
						promptAlertMsg(getString(R.string.error_title_error), getString(R.string.video_not_support));
					} 
				} // end of if
			} // end of onClick()
		});

		mStopRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Avoid user gestures selecting more than once within an interval(ms)  
				long currentTime = SystemClock.elapsedRealtime();  
				long timeInterval = currentTime - mLastStopClickTime;  

				if (timeInterval < 0) {   
					return;  
				}  
				else{  
					mLastStopClickTime = SystemClock.elapsedRealtime();  
				}  
				//End to avoid user gestures selecting more than once within an interval(ms)  

				if (isRecording) {
					isRecording = false; 
					
					try{
					// stop can throw, for example if it is called very soon after start; the error
					// is only logged, and the recorder is still released.
					mMediaRecorder.stop();
					}catch (Exception e){
						Log.d("Video Click",e.toString());
					}
					releaseMediaRecorder(); 
					// Gives the camera back to this process after the recorder had it unlocked.
					mCamera.lock(); 
					
					setResult(RESULT_OK);
					finish();
				}
			} 
		}); 
	} 

	/**
	 * Builds and prepares a MediaRecorder in the order MediaRecorder requires: camera, sources,
	 * profile, output file, preview surface, then prepare. Returns false and releases the recorder
	 * if a profile is missing or any step throws.
	 */
	private boolean prepareVideoRecorder(){

		try {
			mMediaRecorder = new MediaRecorder(); 
			// The camera must be unlocked so that MediaRecorder can use it; releaseMediaRecorder
			// locks it again.
			mCamera.unlock(); 
			mMediaRecorder.setCamera(mCamera); 
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT); 
			// 30000 ms = 30 seconds; when this is reached, onInfo gets
			// MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
			mMediaRecorder.setMaxDuration(30000); 
			mMediaRecorder.setOnInfoListener(this);

			try {
				// Uses the first available profile in this order: CIF, then QVGA, then QCIF.
				if (CamcorderProfile.hasProfile(mCurrentCameraId, CamcorderProfile.QUALITY_CIF))
					mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_CIF));

				else if (CamcorderProfile.hasProfile(mCurrentCameraId, CamcorderProfile.QUALITY_QVGA))
					mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA));
				else if (CamcorderProfile.hasProfile(mCurrentCameraId, CamcorderProfile.QUALITY_QCIF))
					mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF));
				else {
					Log.d("Test", "Video Not Support");
					return false;
				} 
			} catch (Exception ex) {
				// An exception while choosing the profile is only logged, and preparation goes on
				// with the later steps.
				Log.d("Test", ex.toString());
			} 

			mOutputFile = getOutputMediaFile(mCurrentCameraId);
			mMediaRecorder.setOutputFile(mOutputFile.toString()); 
			mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
			// Rotates playback by 90 degrees through a hint in the output file.
			mMediaRecorder.setOrientationHint(90);
			mMediaRecorder.prepare(); 
		}  catch (IllegalStateException e) {
			releaseMediaRecorder(); 
			return false; 
		} catch (IOException e) {
			releaseMediaRecorder();
			return false; 
		}  catch (Exception e) {
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	@Override 
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Ends recording the same way as the stop button, but only for the maximum-duration event;
		// other info codes are ignored.
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			if (isRecording) {
				isRecording = false; 
				mStopRecordButton.setVisibility(View.INVISIBLE);
				mr.stop();
				releaseMediaRecorder(); 
				mCamera.lock(); 
				setResult(RESULT_OK);
				finish();
			}
		}
	}


	/**
	 * Lets the upload activity find the file written by the last recording.
	 */
	public static File getVideoOutputFile() {
		return mOutputFile;
	}
	
	public static void setVideoOutputFile(String fileLocation) {
		mOutputFile = new File(fileLocation);
	}

	public static Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	public static File getOutputMediaFile(int type) {
		// Replaces each "cache" in the cache path with "EMM Video", so ".../cache" becomes
		// ".../EMM Video".
		String cachedDir = mContext.getCacheDir().toString().replace("cache", "EMM Video");

		File mediaStorageDir = new File(cachedDir);

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			// Returns null if the folder cannot be created, and prepareVideoRecorder then fails
			// when it calls toString on it.
			if (! mediaStorageDir.mkdirs()){
				Log.d("EMM Video", "failed to create directory");
				return null;
			}
		} 
		// Create a media file name 
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
				"VID_" + timeStamp + ".mp4");

		return mediaFile;
	}

	public static Camera getCameraInstance(){ 
		Camera c = null;
		try {
			// Any exception, such as the camera being in use or absent, leads to a null result.
			c = Camera.open();
		}  catch (Exception e){
			
		} 
		return c;
	}  
 

	/**
	 * The recorder is released first because it holds the camera, then the camera is released for
	 * other apps.
	 */
	protected void onPause() {
		super.onPause(); 
		releaseMediaRecorder();

		releaseCamera(); //Camera must be the last one to release

	} 

	protected void onResume() {
		super.onResume();
		// Covers the early return in onCreate when no rear camera could be opened.
		if (mCamera == null)
			finish();
	} 


	/**
	 * Safe to call when no recorder exists. reset then release frees native resources, and the
	 * lock gives the camera back to this process.
	 */
	private void releaseMediaRecorder() {

		if (mMediaRecorder != null) { 
			mMediaRecorder.reset();
			mMediaRecorder.release(); 
			mMediaRecorder = null;
			mCamera.lock(); 
		}
	}


	private void releaseCamera() {

		if (mCamera != null){ 
			mCamera.release(); 
			mCamera = null;
		}
	}

	protected void onDestroy() {
		// Stops the tick timer so it no longer posts label updates after the activity is gone.
		mRecordTimer.cancel();
		super.onDestroy();  
	}

	@Override
	public void onBackPressed() {
		// Backing out during recording stops it, deletes the partial file and finishes without
		// setting RESULT_OK.
		if (isRecording) { //Made recording finish if user has tapped the video record button
			isRecording = false; 
			mStopRecordButton.setVisibility(View.INVISIBLE); 
			try {
				mMediaRecorder.stop();
			} catch (Exception e) {
				Log.d("Video Back", e.toString());
			}
			releaseMediaRecorder();
			mCamera.lock(); 
			if (mOutputFile != null)
				mOutputFile.delete(); 
			finish();
		} else
			finish();
	} 
	
	/**
	 * Shows a titled dialog whose OK button finishes this activity.
	 */
	public void promptAlertMsg(String subject, String emsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(subject);
		builder.setMessage(emsg);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	} 
}
