/*
 * Backs the connection-settings screen: it loads the preferences from a resource, hides the raw
 * host URL and user-token entries, and routes host entry through a custom dialog. In that dialog
 * the host can be typed, scanned with the camera, decoded from a gallery image, or shown as a
 * generated QR code. Dialog, camera, gallery and preference callbacks all share mEZMaxMobileSvr
 * and mHostUrlInDialog. A new URL that differs from the stored one sets LASTCONNMODE to ONLINE in
 * the default SharedPreferences. The result code tells the launching activity whether a host
 * exists (0 or -1) or a connection setting changed (3).
 */
package com.renreno.ezmaxandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class EZMaxAppPrefActivity extends PreferenceActivity {
	/**
	 * Opaque ARGB colours for dark and light QR modules in encodeAsBitmap.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * Last host URL seen from any source; it is also written from extractBarcodeTask's background
	 * thread.
	 */
	private String mEZMaxMobileSvr = "";
	/**
	 * Stays null until the host dialog has been opened once, so onActivityResult and the decode
	 * task check it before writing.
	 */
	private EditText mHostUrlInDialog;
	/**
	 * The activity itself, kept so anonymous listeners can use it as a Context.
	 */
	private final Context mApp = this;
	/**
	 * These request codes tell camera-scan results apart from gallery-pick results in
	 * onActivityResult.
	 */
	private static final int SCAN_BARCODE_ACTIVITY_REQUEST_CODE = 100;
	private static final int SELECT_BARCODE_ACTIVITY_REQUEST_CODE = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);

		PreferenceCategory connPref = (PreferenceCategory) findPreference("connSettings");
		Preference userToken = (Preference) findPreference("userToken");
		// Taken off the screen so the token is not shown or edited here.
		connPref.removePreference(userToken);

		Preference pref = (Preference) findPreference("hostUrl");
		// Removed from the visible list; the host is edited through the scanHostUrl dialog below.
		connPref.removePreference(pref);
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mEZMaxMobileSvr = (String) newValue;
				if (!mEZMaxMobileSvr.equalsIgnoreCase("")) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
					SharedPreferences.Editor editor = prefs.edit();
					// this is a new connection so set the connection mode
					if (!prefs.getString("prevUrl", "").equalsIgnoreCase((String) newValue)) {
						editor.putString("LASTCONNMODE", "ONLINE");
						editor.commit();
					}
					// Result code 3 marks a connection-setting change for the launching activity.
					setResult(3);
				}
				// Returning true lets the preference store the new value.
				return true;
			}
		});

		Preference secureUrl = (Preference) findPreference("useSecurePort");
		secureUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Toggling the secure port also counts as a connection change.
				setResult(3);
				return true;
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEZMaxMobileSvr = prefs.getString("hostUrl", "");
		// With no stored host the result is 0 and an info dialog is shown; otherwise it is -1, the
		// value of Activity.RESULT_OK.
		if (mEZMaxMobileSvr.equalsIgnoreCase("")) {
			setResult(0);
			CharSequence[] items = new CharSequence[1];
			items[0] = getString(R.string.button_ok);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.pref_title_host_server_setup));
			dialog.setMessage(getString(R.string.msg_no_server_info));
			dialog.setIcon(R.drawable.info);
			// A null listener means OK only closes the dialog.
			dialog.setPositiveButton(R.string.button_ok, null);
			dialog.show();
		} else
			setResult(-1);

		Preference scanPref = (Preference) findPreference("scanHostUrl");
		scanPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater li = getLayoutInflater();
				View hostDialogView = li.inflate(R.layout.custom_host_dialog, null);

				AlertDialog.Builder hostDialog = new AlertDialog.Builder(mApp);
				hostDialog.setTitle(getString(R.string.preferemces_title_host));
				hostDialog.setView(hostDialogView);
				hostDialog.setCancelable(true);
				// The shown dialog is kept as d so the buttons can dismiss it and the focus
				// listener can change its window.
				final AlertDialog d = hostDialog.show();

				Button btnCancel = (Button) hostDialogView.findViewById(R.id.scanHostCancel);
				Button btnOk = (Button) hostDialogView.findViewById(R.id.scanHostOk);
				ImageButton btnScanBarcode = (ImageButton) hostDialogView.findViewById(R.id.hostScanBarcode);
				mHostUrlInDialog = (EditText) hostDialogView.findViewById(R.id.hostUrlInDialog);
				mHostUrlInDialog.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Forces the soft keyboard open once the URL field gains focus.
							d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}

					}
				});

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
				String strHostUrl = prefs.getString("hostUrl", "");
				if (strHostUrl.length() > 0)
					mHostUrlInDialog.setText(strHostUrl);

				// Puts the cursor after any prefilled text.
				mHostUrlInDialog.setSelection(mHostUrlInDialog.getText().length());

				btnCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						d.dismiss();

					}
				});

				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mHostUrlInDialog.setText(mHostUrlInDialog.getText().toString().trim());
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
						SharedPreferences.Editor editor = prefs.edit();
						// The value is stored even when empty, but the dialog closes and result 3
						// is set only for a non-empty host, so an empty OK keeps the dialog open.
						editor.putString("hostUrl", mHostUrlInDialog.getText().toString());
						editor.commit();
						mEZMaxMobileSvr = mHostUrlInDialog.getText().toString();
						if (!mEZMaxMobileSvr.equalsIgnoreCase("")) {
							// this is a new connection so set the connection mode
							if (!prefs.getString("prevUrl", "").equalsIgnoreCase(mHostUrlInDialog.getText().toString())) {
								editor.putString("LASTCONNMODE", "ONLINE");
								editor.commit();
							}
							setResult(3);
							d.dismiss();
						}
					}
				});

				btnScanBarcode.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CharSequence[] items = new CharSequence[3];
						items[0] = getString(R.string.host_use_camera_scan);
						items[1] = getString(R.string.host_use_gallery_scan);
						items[2] = getString(R.string.host_generate_barcode);

						AlertDialog.Builder builder = new AlertDialog.Builder(mApp);
						builder.setTitle(getString(R.string.host_scan_barcode));
						builder.setIcon(R.drawable.scanqr);
						// The item index picks the action: 0 camera scan, 1 gallery image, 2 show
						// the current text as a QR code.
						builder.setItems(items, new DialogInterface.OnClickListener() {

							@SuppressWarnings("deprecation")
							public void onClick(DialogInterface dialog, final int item) {
								if (item == 0) {
									/*** launch the camera intent **/
									Intent i = new Intent(mApp, CaptureActivity.class);
									// The scan result comes back in onActivityResult under
									// SCAN_BARCODE_ACTIVITY_REQUEST_CODE.
									i.setAction(Intents.Scan.ACTION);
									startActivityForResult(i, SCAN_BARCODE_ACTIVITY_REQUEST_CODE);
								} else if (item == 1) {
									Intent i = new Intent();
									// Picks any image from external media through a chooser; it is
									// decoded in onActivityResult.
									i.setDataAndType(Images.Media.EXTERNAL_CONTENT_URI, "image/*");
									i.setAction(Intent.ACTION_PICK);
									startActivityForResult(Intent.createChooser(i, getString(R.string.attachment_chooser_photo_gallery)),
											SELECT_BARCODE_ACTIVITY_REQUEST_CODE);
								} else if (item == 2) {
									try {
										// Encodes the dialog's current text, which may be unsaved
										// and untrimmed, not the stored preference.
										String hostUrl = mHostUrlInDialog.getText().toString();
										if (hostUrl.length() > 0) {
											// Requests a 600×600 pixel code.
											int qrCodeDimention = 600;
											Bitmap bmQRCode = encodeAsBitmap(hostUrl, BarcodeFormat.QR_CODE, qrCodeDimention, qrCodeDimention);
											AlertDialog.Builder hostDialog = new AlertDialog.Builder(mApp, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
											LayoutInflater li = getLayoutInflater();
											View hostImageDialogView = li.inflate(R.layout.custom_host_image_dialog, null);
											ImageView imgQRImage = (ImageView) hostImageDialogView.findViewById(R.id.hostBarcodeQRCode);
											imgQRImage.setImageBitmap(bmQRCode);
											hostDialog.setView(hostImageDialogView);
											hostDialog.show();
											// A long press on the code offers to save the shown
											// bitmap as a PNG.
											imgQRImage.setOnLongClickListener(new View.OnLongClickListener() {

												@Override
												public boolean onLongClick(final View v) {
													AlertDialog.Builder saveDialog = new AlertDialog.Builder(mApp);
													saveDialog.setTitle(getString(R.string.host_save_qrcode));
													saveDialog.setMessage(getString(R.string.host_save_qrcode_tolibrary));
													saveDialog.setIcon(R.drawable.info);
													saveDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															// The bitmap is read back from the ImageView that v
															// is, not from bmQRCode.
															Bitmap mBitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
															File mFolder = new File(Environment.getExternalStorageDirectory().toString() + "/EMM Download");
															if (!mFolder.exists()) {
																mFolder.mkdirs();
															}

															// The file name is fixed, so each save writes over
															// the same file in the folder.
															String mImagePath = "EZMaxMobile_QRCode" + ".png";
															File mapFile = new File(mFolder, mImagePath);
															mapFile.deleteOnExit();
															FileOutputStream fos = null;
															boolean saved = false;
															try {
																fos = new FileOutputStream(mapFile);
																// saved is true only if compress reports success.
																saved = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
															} catch (FileNotFoundException e) {
																e.printStackTrace();
															} finally {
																if (fos != null) {
																	try {
																		fos.close();
																	} catch (IOException e) {
																		// A failed close also counts as not saved.
																		saved = false;
																		e.printStackTrace();
																	}
																}
															}

															if (saved)
																Toast.makeText(mApp, "QR Code saved succesfully." , Toast.LENGTH_LONG).show();
															else
																Toast.makeText(mApp, "QR Code could not be saved.", Toast.LENGTH_LONG).show();
														}
													});
													saveDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();

														}
													});
													saveDialog.show();
													// Returning false leaves the long click unconsumed.
													return false;
												}
											});
										} else {
											// An empty field gives a toast instead of a code.
											Toast.makeText(mApp, getString(R.string.host_input_valid_host), Toast.LENGTH_LONG).show();
										}
									} catch (WriterException e) {
										e.printStackTrace();
									}

								}

							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				// Returns false so the click is not reported as handled.
				return false;
			}
		});

		// Runtime permissions are requested only on API 23 and above.
		if (Build.VERSION.SDK_INT >= 23){
			grantPermissions();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A camera result only fills the dialog field; the host is saved when the user presses OK,
		// though the mode may be reset here already.
		if (requestCode == SCAN_BARCODE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
				SharedPreferences.Editor editor = prefs.edit();
				mEZMaxMobileSvr = intent.getExtras().getString("SCAN_RESULT");

				if (!mEZMaxMobileSvr.equalsIgnoreCase("")) {
					// this is a new connection so set the connection mode
					if (!prefs.getString("hostUrl", "").equalsIgnoreCase(mEZMaxMobileSvr)) {
						editor.putString("LASTCONNMODE", "ONLINE");
						editor.commit();
					}
				}

				// An empty scan gives a failure toast.
				if (mEZMaxMobileSvr.length() > 0) {
					if (mHostUrlInDialog != null)
						mHostUrlInDialog.setText(mEZMaxMobileSvr);
					Toast.makeText(mApp, getString(R.string.host_successful_input), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(mApp, getString(R.string.host_fail_scan_barcode), Toast.LENGTH_LONG).show();

			}
		} else if (requestCode == SELECT_BARCODE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if (null != intent) {
				// Get the Intent's data URI and decode.
				Uri selectedImageUri = intent.getData();
				if (selectedImageUri != null) {
					Bitmap bitmap;
					try {
						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
						new extractBarcodeTask(bitmap).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Shows a progress dialog, decodes the bitmap off the UI thread, fills the host field with the
	 * first barcode's text, and reports the outcome by toast.
	 */
	class extractBarcodeTask extends AsyncTask<String, String, String> {
		private String result = "";
		private Bitmap bitmap;
		private ProgressDialog progressCircle;

		public extractBarcodeTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate dialog shown before the work starts; onPostExecute dismisses it.
			progressCircle = ProgressDialog.show(EZMaxAppPrefActivity.this, "", mApp.getString(R.string.host_extracting_barcode), true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
				SharedPreferences.Editor editor = prefs.edit();
				// decode returns null when no barcode is found.
				final Result[] barcodeExtractResult = decode(bitmap);
				if (barcodeExtractResult != null) {
					// When several barcodes are found, only the first one's text is used.
					result = barcodeExtractResult[0].getText();
					mEZMaxMobileSvr = result;
					if (!mEZMaxMobileSvr.equalsIgnoreCase("")) {
						// this is a new connection so set the connection mode
						if (!prefs.getString("hostUrl", "").equalsIgnoreCase(result)) {
							editor.putString("LASTCONNMODE", "ONLINE");
							editor.commit();
						}
					}
					// doInBackground runs on a worker thread, so view and toast updates are posted
					// back to the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (result.length() > 0 && mHostUrlInDialog != null) {
								mHostUrlInDialog.setText(result);
							}
							// The success toast shows even when the decoded text is empty.
							Toast.makeText(mApp, getString(R.string.host_successful_input), Toast.LENGTH_LONG).show();

						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mApp, getString(R.string.host_fail_extract_barcode), Toast.LENGTH_LONG).show();
						}

					});
				}

			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mApp, getString(R.string.host_fail_extract_barcode), Toast.LENGTH_LONG).show();

					}

				});
				e.printStackTrace();
			}
			// The return value is unused; onPostExecute only closes the progress dialog.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressCircle.dismiss();
		}
	}

	/**
	 * Allows every barcode format with TRY_HARDER, converts the ARGB pixels to luminance,
	 * binarizes them with HybridBinarizer, and lets GenericMultipleBarcodeReader look for more
	 * than one code. It returns null when nothing is found.
	 */
	public Result[] decode(Bitmap bitmap) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// We're looking for a multi-format code:
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
		hints.put(DecodeHintType.TRY_HARDER, true);
		MultiFormatReader multiReader = new MultiFormatReader();
		multiReader.setHints(hints);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel, so a 1000×800 image needs 800000 entries.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		LuminanceSource lSource = new RGBLuminanceSource(width, height, pixels);
		com.google.zxing.BinaryBitmap mBitmap = new com.google.zxing.BinaryBitmap(new HybridBinarizer(lSource));
		MultipleBarcodeReader reader = new GenericMultipleBarcodeReader(multiReader);
		
		Result[] result = null;
		try {
			result = reader.decodeMultiple(mBitmap, hints);
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null for null contents or an unsupported format; otherwise each module of the matrix
	 * becomes one BLACK or WHITE pixel.
	 */
	public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
		String contentsToEncode = contents;
		if (contentsToEncode == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		// A character-set hint is added only when guessAppropriateEncoding finds a need for it;
		// otherwise hints stay null and the writer's default applies.
		String encoding = guessAppropriateEncoding(contentsToEncode);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result;
		try {
			result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
		} catch (IllegalArgumentException iae) {
			// Unsupported format
			return null;
		}
		// The size is read from the matrix rather than assumed to be img_width × img_height.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major layout: with width 600, pixel (5, 2) is at 2*600+5 = 1205.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Returns "UTF-8" when any char is above 0xFF, so "€" (0x20AC) gets it and "é" (0xE9) does
	 * not; otherwise it returns null.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	public void grantPermissions() {

		try {
			String[] PERMISSIONS = {
					Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.CAMERA,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.VIBRATE,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE,
					Manifest.permission.READ_CONTACTS,
					Manifest.permission.RECEIVE_BOOT_COMPLETED,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.GET_ACCOUNTS, Manifest.permission.WAKE_LOCK,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_SMS,
					Manifest.permission.RECEIVE_SMS,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN
			};

			// All the listed permissions are requested together with request code 1, and only when
			// at least one is not granted.
			if (!hasPermissions(this, PERMISSIONS)) {
				ActivityCompat.requestPermissions(this,PERMISSIONS,1);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

	public boolean hasPermissions(Context context, String[] permissions) {
		// Below API 23, or with a null argument, this reports true; otherwise the first permission
		// not granted returns false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

}
