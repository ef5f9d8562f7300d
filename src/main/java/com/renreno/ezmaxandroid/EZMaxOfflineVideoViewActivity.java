/*
 * Plays a video attachment that is stored offline, found by the "docLinkId" intent extra. onCreate
 * asks EZMaxDBHelper for the stored URL of that link id. It attaches a media controller that stays
 * visible, checks that the file exists and starts loading it into the VideoView. Once the player
 * has prepared, it shows the file size and the controller. A lookup error or a missing file is
 * shown in an alert whose OK closes the activity. When the link id or the stored URL is empty, no
 * video is loaded.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.io.File;

public class EZMaxOfflineVideoViewActivity extends Activity {

	private MediaController mMediaController;
	private MediaPlayer mMediaPlayer;
	private VideoView mVideoView;
	/**
	 * Stored document URL for the link id. Its parsed path is the local file that is checked and
	 * played.
	 */
	private String strDocUrl;

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) 
	 {
	        super.onConfigurationChanged(newConfig);        
	 }
	  
	 public void onCreate(Bundle savedInstanceState) 
	 {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.videoofflineview);
	        
	        Intent i = getIntent();
	        Bundle bdl = i.getExtras();
	        String strDocLinkid = bdl.getString("docLinkId"); 
	        if ((strDocLinkid!=null)&&(strDocLinkid.length()>0))
	        {
	        	EZMaxDBHelper dbHelper = new EZMaxDBHelper(this.getApplicationContext());
	        	try
	        	{
	        		// The returned URL is treated as a URI whose path is a local file, both for
	        		// the existence check and for playback.
	        		strDocUrl = dbHelper.getOfflineDocUrl(strDocLinkid);
	        		if ((strDocUrl!=null)&&(strDocUrl.length()>0))
	        		{

			        	// media controller that never hides and closes the activity
			            // when the back key is pressed
			            MediaController ourMediaController = new MediaController(this) {
			                    @Override
			                    public boolean dispatchKeyEvent(KeyEvent event) {
			                            // this hooks the hard buttons, not the screen buttons
			                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			                                    ((Activity) this.getContext()).finish();
			                            }
			                            // Returning true consumes all hardware key events, so only
			                            // the back key has any effect, and it closes the screen.
			                            return true;
			                    }
			                    
			                    @Override
			                    public void hide(){
	        				        	
	        				    }
			            };
			           
			            mMediaController = ourMediaController; 
			            
			            // attach our media controller to the video view
			            mVideoView = (VideoView)findViewById(R.id.mobileVideoview);
			            mVideoView.setMediaController(mMediaController);
	        		
			            // The check runs before the URI is set, so a missing file goes straight to
			            // the error alert without starting the player.
			            if (!new File(Uri.parse(strDocUrl).getPath()).exists()) throw new Exception(getString(R.string.attachment_file_not_found));
			            mVideoView.setVideoURI(Uri.parse(strDocUrl));
			            mMediaController.requestFocus();
			            
			            // toast the file size so the user knows the phone is not hanging
			            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		                    public void onPrepared(MediaPlayer mediaPlayer) 
		                    {
		                        File f = new File(Uri.parse(strDocUrl).getPath());
		                        
		                        // The file is checked again once the player has prepared. A missing
		                        // file shows an alert whose OK closes the screen, and the return
		                        // skips the size toast and the controller.
		                        if(!f.exists()){
		                        	AlertDialog.Builder builder = new AlertDialog.Builder(EZMaxOfflineVideoViewActivity.this);
		        		            builder.setTitle(getString(R.string.offlinephoto_video_error));
		        		            builder.setMessage(getString(R.string.offlinephoto_video_error) + ": "+ EZMaxOfflineVideoViewActivity.this.getString(R.string.attachment_file_not_found));
		        		            builder.setIcon(R.drawable.info);
		        		            builder.setPositiveButton(getString(R.string.button_ok),
		        		            new DialogInterface.OnClickListener() {
		        		                    @Override
		        		                    public void onClick(DialogInterface dialog, int which) {
		        		                            finish();
		        		                    }
		        		            });
		        		            builder.show();
		        		            return;	
		        				}

		                        // Size is in decimal megabytes. For example, 2,500,000 bytes gives
		                        // 2.5.
		                        double videoFileLength =  (f.length()*1.00)/(1000*1000);//in MB
		                        
		                        // The "%.2f" format always prints two decimals, so 2.5 becomes
		                        // "2.50", which is then put into the size message.
		                        String str = "",x= String.format("%.2f", videoFileLength);
		                        	str = String.format(getString(R.string.size_video_mb), x);
		                        	 Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show(); 
		                        	mMediaController.show();
		                    		
		                    }
		            });
				        
	        		}
	        	}
	        	catch(Exception ex)
	            {
	        		// Covers exceptions from the database lookup and from the file check. The
	        		// message is added after the error title, and OK closes the screen.
	        		AlertDialog.Builder builder = new AlertDialog.Builder(EZMaxOfflineVideoViewActivity.this);
	        		builder.setTitle(getString(R.string.offlinephoto_video_error));
	        		builder.setMessage(getString(R.string.offlinephoto_video_error) + ": " + ex.getMessage());
	        		builder.setIcon(R.drawable.info);
	        		builder.setPositiveButton(getString(R.string.button_ok),new DialogInterface.OnClickListener() {
	        		@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				finish();
	        			}
	        		});
	        		builder.show();
	            }

	        }        
	  }
}
