/*
 * Lets the user preview a chosen photo, optionally edit it, and upload it with a name and
 * description as an attachment to a work order. onCreate reads server settings from shared
 * preferences and the upload URL, work order number and image from the launching intent, then
 * scales and rotates the image and wires the three buttons. Modify sends the image to the picture
 * editor, and onActivityResult swaps in the edited image. Upload runs a background task that may
 * shrink the image into a cache file, posts it, and reports the outcome in a dialog that closes
 * the activity. mImageUri is the state all these steps share.
 */
package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreno.ezmaxpictureeditor.PictureEditorActivity;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class EZMaxPhotoUploadActivity extends Activity implements View.OnClickListener {
	private boolean mUseHTTPs = false;
	private String mEZMaxMobileSvrURL = "";
	private String mEZPhotoUploadURL = "";
	private String mWonum;
	/**
	 * The image being previewed and uploaded; it is replaced by the editor's result once an edit
	 * is returned.
	 */
	private Uri mImageUri;
	private Uri mNewImageUri;
	private EditText mTxBxDocName;
	private EditText mTxBxDocDesc;
	private TextView mDocNameTextview;
	private TextView mDocDescTextview;
	private ImageView mImageView;
	private Button mUpload;
	private Button mModify;
	private Button mCancel;

	private final Activity mActivity = this;
	final private Context mApp = this;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fotouploadview);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
		mUseHTTPs = sharedPref.getBoolean("useSecurePort", false);
		if(mUseHTTPs == false)
			mEZMaxMobileSvrURL = "http://" + sharedPref.getString("hostUrl","");
		else
			mEZMaxMobileSvrURL = "https://" + sharedPref.getString("hostUrl","");

		Intent iPhotoUpload = getIntent();
		Bundle extras = iPhotoUpload.getExtras();
		mEZPhotoUploadURL = extras.getString("fotoUploadURL");
		mWonum = extras.getString("woNum");
		mTxBxDocName = (EditText)findViewById(R.id.docname);
		mTxBxDocDesc = (EditText)findViewById(R.id.docdesc);

		mDocNameTextview = (TextView)findViewById(R.id.docnameTextview);
		mDocDescTextview = (TextView)findViewById(R.id.docdescTextview);

		// With IsEZImage set, the name and description labels and fields are hidden; otherwise all
		// four are shown.
		boolean bIsEZImage = sharedPref.getBoolean("IsEZImage", false);
		if(bIsEZImage == true){
			mDocNameTextview.setVisibility(View.GONE);
			mDocDescTextview.setVisibility(View.GONE);
			mTxBxDocName.setVisibility(View.GONE);
			mTxBxDocDesc.setVisibility(View.GONE);
		}
		else{
			mDocNameTextview.setVisibility(View.VISIBLE);
			mDocDescTextview.setVisibility(View.VISIBLE);
			mTxBxDocName.setVisibility(View.VISIBLE);
			mTxBxDocDesc.setVisibility(View.VISIBLE);
		}

		HashMap<String, Object> imgInfo = (HashMap<String, Object>)extras.getSerializable("htImage");
		// The buttons are only wired up when the intent carried image info, so with an empty map
		// the screen shows nothing actionable.
		if(imgInfo.size() > 0) {
			mImageUri = (Uri)imgInfo.get("imgUri");

			Bitmap bmap = null;
			Bitmap newbmap = null;
			try {
				bmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);

				// fit the longer side to 960 pixels, keeping the aspect ratio
				int ww = 960;
				int lhw = bmap.getWidth();
				int llw = bmap.getHeight();

				// Integer math with multiplication first: 4000x3000 gives 960x720 (3000*960/4000),
				// and a 3000x4000 portrait gives 720x960.
				int newlhw = ww;
				int newllw;
				if(lhw > llw){
					newllw = llw * ww / lhw;
				}
				else{
					newlhw = lhw * ww / llw;
					newllw = ww;
				}

				// Do image compression by default...
				boolean bCompressAttach = sharedPref.getBoolean("compressAttachment", true);
				// Scaling only happens when compressAttachment is on, which defaults to true;
				// otherwise the full-size bitmap goes on to rotation.
				if(bCompressAttach)
					bmap = Bitmap.createScaledBitmap(bmap, newlhw, newllw, false);//use this line to resize the image

				// rotateImageIfRequired returns the same bitmap when no rotation applies, so the
				// inequality check below detects a rotation.
				newbmap = rotateImageIfRequired(bmap, this, mImageUri);

				if(bmap.equals(newbmap) == false){
					// the image was rotated...
					String imgUrlPath = mImageUri.getPath();
					// The rotated picture overwrites the file at the URI's path, so the preview
					// and the later upload both read the upright image.
					File newFile = new File(imgUrlPath);
					FileOutputStream out;
					try {
						out = new FileOutputStream(newFile);
						// Written as a JPEG at full quality, as the photos that carry an EXIF
						// orientation are.
						try {
							// Compressing runs inside try/finally so the stream is closed even if
							// compress throws; any failure is only logged.
							newbmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
						} finally {
							out.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			mImageView = (ImageView)findViewById(R.id.imgpreview);
			// The preview is decoded again from the URI instead of reusing newbmap, so it shows
			// what was written to disk.
			displayBitmap(mImageUri);

			mUpload = (Button)findViewById(R.id.buttonUpload);
			mUpload.setOnClickListener(this);

			mModify = (Button)findViewById(R.id.buttonModify);
			mModify.setOnClickListener(this);

			mCancel = (Button)findViewById(R.id.buttonCancel);
			mCancel.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		ExecuteUploadPhotoTask upphotoTask = null;
		switch(v.getId()) {
			case R.id.buttonUpload:
				{
					// Each empty field gets its own error dialog, so both can appear at once
					// before the check below stops the upload.
					String photoDocName = mTxBxDocName.getText().toString();
					String photoDocDesc = mTxBxDocDesc.getText().toString();
					if(photoDocName.length() == 0){
						AlertDialog errorDialog = new AlertDialog.Builder(mApp).create();
						errorDialog.setTitle(getString(R.string.offlinephoto_image_error));
						errorDialog.setMessage(getString(R.string.photo_name_required));
						errorDialog.setButton(getString(R.string.button_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						errorDialog.show();
					}
					if(photoDocDesc.length() == 0){
						AlertDialog errorDialog = new AlertDialog.Builder(mApp).create();
						errorDialog.setTitle(getString(R.string.offlinephoto_image_error));
						errorDialog.setMessage(getString(R.string.photo_desc_required));
						errorDialog.setButton(getString(R.string.button_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
						errorDialog.show();
					}
					if((photoDocName.length() <= 0) || (photoDocDesc.length() <= 0))
						break;
					upphotoTask = new ExecuteUploadPhotoTask();
					// The thread pool executor lets this task run in parallel with any other
					// AsyncTask instead of queuing behind them.
					upphotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;

			case R.id.buttonModify:
				try {
					String photoFileName = mImageUri.getPath();
					// A URI with no path is turned into an exception so it reaches the same error
					// dialog as any other failure here.
					if((photoFileName != null) && (photoFileName.length() > 0)) {
						// pass the selected photo to the picture editor
						Intent editintent = new Intent(this, PictureEditorActivity.class);
						editintent.putExtra("ImageUri", mImageUri.toString());
						// Request code 100 must match the check in onActivityResult, or the edited
						// image would be ignored.
						startActivityForResult(editintent, 100);
					}else{
						throw new RuntimeException(getString(R.string.photo_image_not_valid_pick_another));
					}
				}catch(Exception ex){
					AlertDialog errorDialog = new AlertDialog.Builder(mApp).create();
					errorDialog.setTitle(getString(R.string.offlinephoto_image_path_error));
					errorDialog.setMessage(ex.getMessage());
					errorDialog.setButton(getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Tapping OK after a path error closes the activity.
									finish();
								}
							});
					errorDialog.show();
				}
				break;

			case R.id.buttonCancel:
				// Cancel reports RESULT_CANCELED to the caller, unlike the upload dialog, which
				// reports RESULT_OK.
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the editor with data replaces the image; a cancel keeps
		// the current one.
		if ((requestCode == 100) && (resultCode == RESULT_OK)) {
			if(data != null) {
				Bundle extras = data.getExtras();
				String odInv= extras.getString("NewImageUri");
				mNewImageUri = Uri.parse(odInv);
				// Later uploads and edits use the edited image because they all read mImageUri.
				mImageUri = mNewImageUri;
				// pass the mImageUri to image viewer for display...
				displayBitmap(mImageUri);
			}
		}
	}

	/**
	 * Decodes the image at full size through the content resolver; a failed decode is only logged
	 * and the preview keeps its previous picture.
	 */
	public void displayBitmap(Uri imgUri){
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgUri);
			mImageView.setImageBitmap(bitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the upload off the UI thread; doInBackground returns null on success or an error
	 * message, which onPostExecute turns into the matching dialog.
	 */
	private class ExecuteUploadPhotoTask extends AsyncTask<Void, String, String> {
		private ProgressDialog pDialog;

		@Override
		protected void onPostExecute(String msgResult) {
			// The progress dialog shown in onPreExecute is dismissed before either result dialog
			// appears.
			pDialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(mApp).create();
			// A null or empty result means success; any text is shown as the failure message.
			if((msgResult != null) && (msgResult.length() > 0)){
				alertDialog.setTitle(getString(R.string.photo_upload_failed));
				alertDialog.setMessage(msgResult);
				alertDialog.setButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
			}else{
				alertDialog.setTitle(getString(R.string.photo_file_uploaded));
				alertDialog.setMessage(getString(R.string.photo_successfully_uploaded));
				alertDialog.setButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
			}
			alertDialog.show();
			// RESULT_OK is set in both branches, and because finish only runs when OK is tapped,
			// this result is the one the caller receives.
			setResult(RESULT_OK);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so the user waits until the upload
			// ends.
			pDialog = ProgressDialog.show(mApp, null, getString(R.string.photo_uploading_and_waiting), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String errMsg = null;
			boolean compressAttachment = PreferenceManager.getDefaultSharedPreferences(mApp).
					getBoolean("compressAttachment", true);

			try{
				int MAX_ALLOWED_SIZE = 1024;
				Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);

				File file = null;
				String filePath = null;
				// Only width is checked: a 2048x1536 image scales by 0.5 to 1024x768, while a
				// 720x4000 image is uploaded unchanged.
				if(compressAttachment && (bmp.getWidth() > MAX_ALLOWED_SIZE)) { // resize image before uploading, if needed
					float wscaleratio = (float) MAX_ALLOWED_SIZE / bmp.getWidth();
					int scaleToHeight = (int) (bmp.getHeight() * wscaleratio);
					Bitmap newbmp = Bitmap.createScaledBitmap(bmp, MAX_ALLOWED_SIZE, scaleToHeight, false);

					String mEBSFilePath = mApp.getCacheDir().toString();
					filePath = mEBSFilePath + "/" + "IP_Photo_Tmp.jpg";
					// The shrunken copy is written to a fixed name in the cache directory, and
					// filePath being set marks it for deletion after the post.
					file = EZMaxMediaUtil.getConvertedFileFromBmp( newbmp, filePath);
					System.out.println(file.length());
				}else {
					// upload the original file; filePath stays null so it is not deleted
					file = new File(mImageUri.getPath());
				}

				// When the original file is missing, no post is made and a not-found message is
				// returned instead.
				if(file.exists()){
					String docname = mTxBxDocName.getText().toString();
					String docdesc = mTxBxDocDesc.getText().toString();

					// upload as attachment
					EZMaxHttpUtil.doMaxWOFileHttpPost(mEZPhotoUploadURL,
							mWonum,
							docname,
							docdesc,
							"",
							file.getName(),
							file);
					// remove the temporary resized copy
					if((filePath != null) && (filePath.length() > 0))
						file.delete();
				}else{
					errMsg = getString(R.string.photo_image_file_not_found);
				}
			}catch (FileNotFoundException e){
				errMsg = e.getMessage();
			}catch (IOException e){
				errMsg = e.getMessage();
			}catch (Exception e){
				// Falls back to toString when an exception has no message, so a failure never
				// returns null and is never reported as success.
				errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return errMsg;
		}
	}

	/**
	 * Finds how far the image is turned and returns a rotated copy, or the same bitmap when no
	 * turn is needed.
	 */
	public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {

		// Content URIs read the MediaStore orientation column, which holds degrees and is passed
		// straight to rotateImage.
		if (selectedImage.getScheme().equals("content")) {
			Log.d("AttachFilesTest", ".getScheme() equals content is true");
			String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
			Cursor cur = context.getContentResolver().query(selectedImage, orientationColumn, null, null, null);
			if (cur.moveToFirst()) {
				int orientation = cur.getInt(0);
				Log.d("AttachFilesTest", "content scheme image rotation is " + orientation);
				// The cursor is closed on both the found and not-found paths before returning.
				cur.close();
				return rotateImage(img, orientation);
			}else{
				cur.close();
				return img;
			}

		} else {
			Log.d("AttachFilesTest", ".getScheme() is not content");
			// Other URIs are read as file paths and their EXIF orientation tag is mapped to 90,
			// 180 or 270 degrees, and a missing tag defaults to normal.
			ExifInterface ei = new ExifInterface(selectedImage.getPath());
			String orient = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Log.d("AttachFilesTest", "non-content scheme orient= " + orient);
			Log.d("AttachFilesTest", "non-content scheme orientation= " + orientation);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orient = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
					return rotateImage(img, 90);
				case ExifInterface.ORIENTATION_ROTATE_180:
					return rotateImage(img, 180);
				case ExifInterface.ORIENTATION_ROTATE_270:
					return rotateImage(img, 270);
				// Flipped, transposed and normal orientations all return the input unchanged.
				default:
					return img;
			}
		}
	}

	private static Bitmap rotateImage(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// The rotation matrix with filtering yields a new bitmap; at 90 or 270 degrees width and
		// height swap, so 960x720 becomes 720x960.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
