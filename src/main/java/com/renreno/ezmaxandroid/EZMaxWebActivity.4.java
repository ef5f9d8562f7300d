package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.renreno.emmoffline.EZMaxSqliteBackgroundSync;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxfingerprint.FingerprintHandler;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Basic Activity which loads the EZMax Mobile Application 
 * and accompanying Javascript.
 * 
 */
public class EZMaxWebActivity extends Activity implements LocationListener, FingerprintHandler.Callback {
	// Fields
	private final Context mApp = this;
	private static Uri mImageUri;
	private EZMaxSqliteSync mSqliteSync;
	private WebView mWebView;
	private static String mEZMaxMobileSvrURL = "";
	private static String mEZPhotoUploadURL = "";
	private static String mEZScanURL = "";
	private static String mWebViewDocLinkURL = "";
	private static String mWonum;
	/** File chooser callback handed over by the WebView */
	private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    private String mAttachmentFilePath = "";

	/**
	 * The url to be open when the time is ready to pop up 
	 */
	public static String EMM_PUSH_LINK = "";

	/** TextBar which shows database update process's status */
	public static TextView databaseUpdateTextBar = null;

	/** Progress Bar that shows database update process's status */
	public static ProgressBar progressLoadingBar = null;
	
	/** Scheduler, shut down when the activity pauses or stops */
	private ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

	private void triggerSqliteBackgroundSync(String userToken) {
		//Reset the manual sync flag
		EZMaxWebActivity.setIsFromManualSync(false);
		
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(EZMaxApplication.getContext());
        boolean isOnline = mPrefs.getBoolean("ISONLINE", true);
        if (isOnline) {
        	//if we are currently online, hide the top bar
        	EZMaxWebActivity.databaseUpdateTextBar.setVisibility(View.GONE);
        	EZMaxWebActivity.progressLoadingBar.setVisibility(View.GONE);
        } else {
        	//if we are currently offline, show the top bar
        	EZMaxWebActivity.databaseUpdateTextBar.setVisibility(View.VISIBLE);
        	EZMaxWebActivity.progressLoadingBar.setVisibility(View.VISIBLE);
        }
        this.registerReceiver(this.sqliteReceiver, new IntentFilter("com.renreno.emmoffline"));
        mSqliteSync.setSqliteIsRunning(true);
		Intent intent = new Intent(EZMaxWebActivity.this.mApp, EZMaxSqliteBackgroundSync.class);
		intent.putExtra("userToken", userToken);
		startService(intent);
	}

	/** Calls when current activity is pausing, which shuts down the scheduler */
	@Override
	protected void onPause() {
		super.onPause();
        mScheduler.shutdown();
	}

	/** Calls when current activity is stopping, which releases scheduler */
	@Override
	protected void onStop() {
		super.onStop();
        mScheduler.shutdown();
	}

	@Override
	public void onRestart() {
	    super.onRestart();  // Always call the superclass method first
	    
	    Log.d("Lifecycle", "onRestart");

		//Check if there is a link stored that needs to be loaded based on the notification
	    if (EZMaxWebActivity.EMM_PUSH_LINK != null && EZMaxWebActivity.EMM_PUSH_LINK.length() > 0) {
	    	//If the link starts with a "/" just append
	    	if (EMM_PUSH_LINK.startsWith("/")) {
	    		mWebView.loadUrl(mEZMaxMobileSvrURL + EZMaxWebActivity.EMM_PUSH_LINK);
	    	//The link doesn't start with "/", so add the "/" before appending
	    	} else {
	    		mWebView.loadUrl(mEZMaxMobileSvrURL + "/" +  EZMaxWebActivity.EMM_PUSH_LINK);
	    	}
			//Now that we've accessed it, set it back to ""
			EZMaxWebActivity.EMM_PUSH_LINK = "";
		}
	}

	/** 
	 * Get Real Path from Uri
	 * 
	 * @return The real path from Uri
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
		    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Handles the results from the all the activities we spawn. Most of this
	 * logic simply sends the data that we were given back to the Javascript that
	 * spawned it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 8000) {
				if (resultCode == RESULT_OK)
					mWebView.reload();
			} else if (requestCode == 10) {
				if (null != data) {
					handleResultFromNFCScan(resultCode, data);
				}
				return;
			} else if (requestCode == 3000) {
				//Result from offline multisave
				if(null != data) {
					handleResultFromOfflineMultiSave(resultCode, data);
				}
				return;
			} else if (requestCode == 100) {
				// Create new activity for Photo App and send String with proper Param Name
				if (resultCode == RESULT_OK) {
					Intent newIntent = new Intent(getApplicationContext(),
					EZMaxPhotoUploadActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
					bundle.putString("woNum", mWonum);
					Hashtable<String, Object> htImage = new Hashtable<String, Object>();
					if (data != null) {
						//Get the custom pic uri from camera activity
						String picUri = data.getStringExtra("CUSTOMPICURI");
						if (picUri != null && picUri.length() > 0) {
							mImageUri = Uri.parse(picUri);
						}
					}
					//Use the copy of the image
					mImageUri = getCopyUri(mImageUri);
					htImage.put("imgUri", mImageUri);
					bundle.putSerializable("htImage", htImage);
					newIntent.putExtras(bundle);
					startActivityForResult(newIntent, 200);
				}
			} else if (requestCode == 2000) {
				// Create new activity for Video App and send String with proper Param Name
				if (resultCode == RESULT_OK) {
					String filePath = EZMaxVideoCustomActivity.getVideoOutputFile().getPath();
					Uri videoUri = Uri.parse(filePath);
					long fileSizeInBytes = new File(filePath).length();
					Intent newIntent = new Intent(getApplicationContext(),
					EZMaxVideoUploadActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
					bundle.putString("woNum", mWonum);
					Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
					htVideo.put("videoUri", videoUri);
					bundle.putSerializable("htImage", htVideo);
					newIntent.putExtras(bundle);
					newIntent.putExtra("Video Uri", videoUri.toString());
					startActivityForResult(newIntent, 6000);
				}
			} else if (requestCode == 200) {
				if (resultCode == RESULT_OK) {

					if (EZMaxWebActivity.mWebViewDocLinkURL != null && EZMaxWebActivity.mWebViewDocLinkURL.length() > 0) {
						mWebView.loadUrl(EZMaxWebActivity.mWebViewDocLinkURL);
					} else {
						mWebView.reload();
					}
				}
			} else if (requestCode == 6000) {
				if (resultCode == RESULT_OK) {
					
					if (EZMaxWebActivity.mWebViewDocLinkURL != null && EZMaxWebActivity.mWebViewDocLinkURL.length() > 0) {
						mWebView.loadUrl(EZMaxWebActivity.mWebViewDocLinkURL);
					} else {
						mWebView.reload();
					}
				}
			} else if (requestCode == 300) {
				if (resultCode == RESULT_OK) {
					Uri fileUri = data.getData();
					String filePath = getRealPathFromURI(fileUri);
					String contentType = "";
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String extension = "";
					if (filePath.lastIndexOf(".") > 0)
						extension = filePath.substring(filePath.lastIndexOf(".") + 1);
					if (!extension.equalsIgnoreCase(""))
						contentType = mime.getMimeTypeFromExtension(extension);
					Log.d("AttachFilesTest", "contentType= " + contentType);
					if (contentType == null && contentType.equalsIgnoreCase("")) {
						return;
					}
					if (contentType.contains("video")) {
						Uri videoUri = getCopyVideoUri(Uri.parse(filePath));
						EZMaxVideoCustomActivity.setVideoOutputFile(videoUri.getPath());
						Intent intent = new Intent(getApplicationContext(), EZMaxVideoUploadActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
						bundle.putString("woNum", mWonum);
						Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
						htVideo.put("videoUri", videoUri);
						bundle.putSerializable("htImage", htVideo);
						intent.putExtras(bundle);
						intent.putExtra("Video Uri", fileUri.toString());
						startActivityForResult(intent, 6000);
					}
					else if (contentType.contains("image")) {
						Uri imageUri = getCopyUri(fileUri);
						Intent intent = new Intent(getApplicationContext(), EZMaxPhotoUploadActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoUploadURL", mEZPhotoUploadURL);
						bundle.putString("woNum", mWonum);
						Hashtable<String, Object> htImage = new Hashtable<String, Object>();
						htImage.put("imgUri", imageUri);
						bundle.putSerializable("htImage", htImage);
						intent.putExtras(bundle);
						startActivityForResult(intent, 200);
					}
				}
				}else if (requestCode == 700) {
				if (resultCode == RESULT_OK) {
					Uri fileUri = data.getData();
					String filePath = getRealPathFromURI(fileUri);
					String contentType = "";
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String extension = "";
					if (filePath.lastIndexOf(".") > 0)
						extension = filePath.substring(filePath.lastIndexOf(".") + 1);
					if (!extension.equalsIgnoreCase(""))
						contentType = mime.getMimeTypeFromExtension(extension);
					if (contentType == null && contentType.equalsIgnoreCase("")) {
						return;
					}
					if (contentType.contains("video")) {
						Uri videoUri = getCopyVideoUri(Uri.parse(filePath));
						EZMaxVideoCustomActivity.setVideoOutputFile(videoUri.getPath());
						Intent intent = new Intent(getApplicationContext(), EZMaxOfflineVideoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
						htVideo.put("videoUri", videoUri);
						bundle.putSerializable("htImage", htVideo);
						intent.putExtras(bundle);
						intent.putExtra("Video Uri", fileUri.toString());
						startActivityForResult(intent, 5000);
					}
					else if (contentType.contains("image")) {
						Uri imageUri = getCopyUri(fileUri);
						Intent intent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						Hashtable<String, Object> htImage = new Hashtable<String, Object>();
						htImage.put("imgUri", imageUri);
						bundle.putSerializable("htImage", htImage);
						intent.putExtras(bundle);
						startActivityForResult(intent, 900);
					}
				}
				}else if (requestCode == 800) {
					if (resultCode == RESULT_OK) {
						Intent intent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						if (data != null) {
							//Get the custom pic uri from camera activity
							String picUri = data.getStringExtra("CUSTOMPICURI");
							if (picUri != null && picUri.length() > 0) {
								mImageUri = Uri.parse(picUri);
							}
						}
						//Use the copy of the image
						mImageUri = getCopyUri(mImageUri);
						Hashtable<String, Object> htImage = new Hashtable<String, Object>();
						htImage.put("imgUri", mImageUri);
						bundle.putSerializable("htImage", htImage);
						intent.putExtras(bundle);
						startActivityForResult(intent, 900);
					}
				} else if (requestCode == 900) {
					if (resultCode == RESULT_OK) {
						Bundle bundle = data.getExtras();
						String jsCallBackFn = bundle.getString("jsCallBack");
						String jsonSaveResult = bundle.getString("jsonSaveResult");
						if (jsCallBackFn != null && jsCallBackFn.length() > 0) {
							String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSaveResult);
							mWebView.loadUrl(loadUrl);
						}
					}
				}else if (requestCode == 4000) {
					if (resultCode == RESULT_OK) {
						Uri videoUri = Uri.parse(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
						Intent intent = new Intent(getApplicationContext(),
								EZMaxOfflineVideoSaveActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("fotoOfflineActionURL", mEZPhotoUploadURL);
						Hashtable<String, Object> htVideo = new Hashtable<String, Object>();
						htVideo.put("videoUri", videoUri);
						bundle.putSerializable("htImage", htVideo);
						intent.putExtras(bundle);
						intent.putExtra("Video Uri", videoUri.toString());
						startActivityForResult(intent, 5000);
					}
				} else if (requestCode == 5000) {
					if (resultCode == RESULT_OK) {
						Bundle bundle = data.getExtras();
						String jsCallBackFn = bundle.getString("jsCallBack");
						String jsonSaveResult = bundle.getString("jsonSaveResult");
						if (jsCallBackFn != null && jsCallBackFn.length() > 0) {
							String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSaveResult);
							mWebView.loadUrl(loadUrl);
						}
					}
				}else if (requestCode == 400) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (mEZScanURL.indexOf("EZSCANVALUE") != -1) {//it is new format of scan call back
					mEZScanURL = mEZScanURL.replace("EZSCANVALUE", bundle.getString("SCAN_RESULT"));
				} else {
					mEZScanURL += bundle.getString("SCAN_RESULT");
				}
				mWebView.loadUrl(mEZScanURL);
			}
		} else if (requestCode == 500) {//handle the offline scan result
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				mEZScanURL = mEZScanURL.replace("EZSCANVALUE", toJavascriptStringContent(bundle.getString("SCAN_RESULT")));
				String loadUrl = "javascript:" + mEZScanURL;
				mWebView.loadUrl(loadUrl);
			}
		} else if (requestCode == 1000) {
			if (resultCode == 3) {
				finish();
				Intent intent = new Intent(getApplicationContext(), EZMaxMobileSplashActivity.class);
				startActivity(intent);
			}
		} else if (requestCode == 600) {//result from offline manual sync
			if (resultCode == RESULT_OK) {
				//we are coming back from doing a sqlite sync
				EZMaxWebActivity.setIsFromManualSync(true);
				Bundle bundle = data.getExtras();
				String jsCallBackFn = bundle.getString("jsCallBack");
				String jsonSyncResult = bundle.getString("jsonSyncResult");
				if (jsCallBackFn != null && jsCallBackFn.length() > 0) {
					String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSyncResult);
					mWebView.loadUrl(loadUrl);
				}
			}
		} else if (requestCode == 7000) {
			new File(mAttachmentFilePath).deleteOnExit();
			
		} else if (Build.VERSION.SDK_INT >= 21 && requestCode == 80000) {
			if (requestCode == 80000) {
				if (null == mFilePathCallback) {
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
				Uri[] results = null;
				// Check that the response is a good one
				if (resultCode == Activity.RESULT_OK) {
					if (data == null || data.getDataString() == null) {
						// If there is not data, then we may have taken a photo
						if (mCameraPhotoPath != null) {
							results = new Uri[]{Uri.parse(mCameraPhotoPath)};
						}
					} else {
						String dataString = data.getDataString();
						if (dataString != null) {
							results = new Uri[]{Uri.parse(dataString)};
						}
					}
				}
				mFilePathCallback.onReceiveValue(results);
				mFilePathCallback = null;
			}
		}
	} catch (Exception ex) {
		exAlertMsg(getString(R.string.error_title_error), getString(R.string.data_format_not_supported));
	}
}
		
    /** Handles results from offline multi-action */
    private void handleResultFromOfflineMultiSave(int resultCode,Intent data){
    	if(resultCode == RESULT_OK){
    		Bundle bundle = data.getExtras();
    		String jsCallBackFn = bundle.getString("jsCallBack");
    		
    		//Note: this returns jsonaray that represents a group of multi action json
    		String[] jsonSaveResultArray = bundle.getStringArray("jsonSaveResultArray");
    		if(jsCallBackFn == null || jsCallBackFn.length() == 0){
    			return;
    		}
    		
    		for(String jsonSaveResult : jsonSaveResultArray){
	    		String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", jsonSaveResult);
	    		mWebView.loadUrl(loadUrl);
    		}
    	}
    }
    
  //nfc api
    /** Handles results from the NFC scan */
    private void handleResultFromNFCScan(int resultCode, Intent data){
    	if(resultCode == Activity.RESULT_OK) {
    		
            //Check to see if there was an error
    		String IOErrorMsg = data.getStringExtra("ERROR_EXTRA");
    		if(IOErrorMsg != null && IOErrorMsg.length() > 0){
    			//There was an error, process accordingly
    			processErrorNfcData(IOErrorMsg);
    		}else{
    			//No error, proceed normally
	       		String[] nfcMessages = data.getStringArrayExtra("MESSAGE_RESULT_EXTRA");
	       		if(nfcMessages != null) {
	       			//Check to make sure there is valid data
	       			for(String nfcMessage : nfcMessages) {
	       				if(null == nfcMessage || nfcMessage.isEmpty()) {
	            			processErrorNfcData("Could not read NFC message");
	            			return;
	            		}
	            	}
	       			processValidNfcData(nfcMessages);
    			}
            } 
    	}
    }
    
    private void processErrorNfcData(String IOErrorMsg){
    	JSONObject json = new JSONObject();
		try {
			json.put("error", true);
			json.put("message",IOErrorMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		passNfcDataToCallback(json.toString());
    }
    
    private void processValidNfcData(String[] nfcMessages){

    	JSONArray jsonArray = new JSONArray();
    	for(String message : nfcMessages){
    		Log.d("NFCTest","processValidNfc message= " + message);
			jsonArray.put(message);
    	}
		JSONObject json = new JSONObject();
		
		try {
			json.put("error",false);
			json.put("message", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		passNfcDataToCallback(json.toString());
    }
    
    private void passNfcDataToCallback(String jsonMessage){
		String jsCallBackFn = PreferenceManager.getDefaultSharedPreferences(EZMaxWebActivity.this).getString("scanNfc_callback_name", "");
		String loadUrl = "javascript:" + jsCallBackFn.replace("EZJSONRESULT", toJavascriptJson(jsonMessage));
		Log.d("NFCTest","loadCommand= " + loadUrl);
		mWebView.loadUrl(loadUrl);
    }

    /** Escapes a value so it can be placed inside a quoted string of a javascript: URL */
    private static String toJavascriptStringContent(String value) {
    	if (value == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
    				|| c < 0x20 || c == 0x2028 || c == 0x2029) {
    			sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /** Escapes characters of JSON text that a javascript: URL would otherwise decode or break on */
    private static String toJavascriptJson(String json) {
    	if (json == null) {
    		return null;
    	}
    	StringBuilder sb = new StringBuilder(json.length());
    	for (int i = 0; i < json.length(); i++) {
    		char c = json.charAt(i);
    		if (c == '%' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) {
    			sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    public void printBarcode(String data, Connection connection) {
	String encoding = "UTF-8";
	data = data.replace("ezprint://", "http://");
	String printString = ((String) EZMaxHttpUtil.parseQueryParameters(data, encoding).get("template")).toString();
	try {
	    connection.open();
	    ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);
	    if (printer.getCurrentStatus().isReadyToPrint) {
		connection.write(printString.getBytes());
	    } else if (printer.getCurrentStatus().isPaperOut) {
		exAlertMsg(getString(R.string.printer_error), getString(R.string.printer_paper_run_out));
	    } else {
		exAlertMsg(getString(R.string.printer_error), getString(R.string.printer_not_ready));
	    }

	} catch (ConnectionException bae) {
	    Log.d("Barcode Exception" , bae.toString());
	    exAlertMsg(getString(R.string.connection_error), bae.getMessage());
	}catch (ZebraPrinterLanguageUnknownException pe) {
	    Log.d("Barcode Exception" , pe.toString());
	    exAlertMsg(getString(R.string.printer_language_error), pe.getMessage());
	}
    }

    @Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
    }
}
