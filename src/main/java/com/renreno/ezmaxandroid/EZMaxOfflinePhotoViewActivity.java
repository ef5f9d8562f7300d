/*
 * Shows a locally stored offline attachment image in a zoomable view. onCreate reads "docLinkId"
 * from the intent extras and asks the database helper for the file path saved for that id. It
 * decodes that file into a Bitmap through the content resolver, optionally rescales it to the
 * screen width, and hands it to the view. A missing file or any other load failure shows an alert
 * whose OK button closes the activity. An empty id or empty stored path skips loading and leaves
 * the layout empty.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;

import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import java.io.File;
import java.io.FileNotFoundException;

public class EZMaxOfflinePhotoViewActivity extends Activity {

	private ZoomableImageView mImageView;

	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fotoofflineview);

		Bundle bdl = getIntent().getExtras();				
		String doclinkid = bdl.getString("docLinkId");

		// A null or empty id skips the database lookup entirely, so nothing is shown and no dialog
		// appears.
		if(doclinkid != null && doclinkid.length() > 0){
			EZMaxDBHelper dbHelper = new EZMaxDBHelper(getApplicationContext());
			try{	
				String attLocalUrl = dbHelper.getOfflineDocUrl(doclinkid);
				if(attLocalUrl != null && attLocalUrl.length() > 0){
					mImageView = (ZoomableImageView) findViewById(R.id.imgofflnview);
					Bitmap bitmap;
					Uri attUri;
			        attUri = Uri.fromFile(new File(attLocalUrl));
			        // getBitmap throws FileNotFoundException when the stored path no longer
			        // exists; the matching handler further down turns that into the file-not-found
			        // dialog.
			        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), attUri);			        
			        float scaleToUse;
			        // Scale the image to the screen width when compression is enabled.
			        Display display = this.getWindowManager().getDefaultDisplay();
		    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		    		
		        	// The preference defaults to true, so the image is rescaled unless the user
		        	// has switched compression off.
		        	Boolean compressImage = sp.getBoolean("compressAttachment", true);									    		
		        	try {
				        Point screenSize = new Point();
				        display.getSize(screenSize);
				        int width = screenSize.x;
				        // The ratio keeps the aspect: a 1080-wide screen and a 2160x1620 bitmap
				        // give 0.5, so the scaled bitmap is 1080x810.
				        scaleToUse = (float) width / bitmap.getWidth();                 
	        	        if(compressImage){
	        	        	bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width), (int)(bitmap.getHeight() * scaleToUse), false); 
	        	        }			        	             			        
		        	}
		        	catch (NoSuchMethodError e) {		
		        		// Display.getSize is not available on older platforms
		        		scaleToUse = (float) display.getWidth() / bitmap.getWidth();
		        		if(compressImage){	                   
							bitmap = Bitmap.createScaledBitmap(bitmap, (int)(display.getWidth()), (int)(bitmap.getHeight() * scaleToUse), false); 
						}
		        	}	
			        catch (Exception e) {
			    		// The RuntimeException is raised inside the outer try, so the generic
			    		// handler below catches it and shows its message in the error dialog.
			    		throw new RuntimeException(String.format(getString(R.string.runtime_title_exception),e.getMessage()));
			    	}								
					mImageView.setImageBitmap(bitmap);			
				}
			}
			catch (FileNotFoundException e) {
				// OK finishes the activity, returning the user to the previous screen because
				// nothing can be displayed.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 														
				alertDialog.setTitle(getString(R.string.offlinephoto_image_error));					
				alertDialog.setMessage(getString(R.string.offlinephoto_image_error) + ": " + getString(R.string.attachment_file_not_found)); 
				alertDialog.setIcon(R.drawable.info);			
				alertDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() { 				  
					public void onClick(DialogInterface dialog, int which) 						
					{ 										
						finish();						
					}  				
				});			
				alertDialog.show();						
			}
			catch (Exception e) {	
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 														
				alertDialog.setTitle(getString(R.string.offlinephoto_image_error));					
				// The exception's own message is appended, so scaling failures rethrown above show
				// their formatted text here.
				alertDialog.setMessage(getString(R.string.offlinephoto_image_error) + ": " + e.getMessage()); 			
				alertDialog.setIcon(R.drawable.info);			
				alertDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() { 				  
					public void onClick(DialogInterface dialog, int which) 						
					{ 										
						finish();						
					}  				
				});			
				alertDialog.show();	
			}																		
		}
	}
}
