package com.renreno.ezmaxmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.zxing.client.android.CaptureActivity;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxandroid.EZMaxAppPrefActivity;
import com.renreno.ezmaxandroid.EZMaxOfflinePhotoViewActivity;
import com.renreno.ezmaxandroid.EZMaxOfflineVideoViewActivity;
import com.renreno.ezmaxandroid.EZMaxVideoCustomActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every branch casts mContext to Activity or EZMapActivity, so an instance has to be built with
 * the map activity itself as its Context.
 */
public class EZMapCalloutWebview extends WebViewClient {

	/**
	 * Request codes passed to startActivityForResult. The hosting Activity tells results apart
	 * only by these numbers, so every code in this class has to stay distinct, as all of them
	 * currently are.
	 */
	private static final int SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 300;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2000;

	/**
	 * Despite its name, this value is passed as a request code when displayOfflineFile starts the
	 * external viewer.
	 */
	private static final int DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE = 7000;
	private static final int CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE = 400;
	private static final int CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE = 500;
	private static final int SET_PREF_ACTIVITY_REQUEST_CODE = 1000;

    private static final String OFFLINE_WEBDB_NAME = "ezmaxmobile";
    private static final int OFFLINE_SYNC_ACTIVITY_REQUEST_CODE = 600;
	/**
	 * These are the offline versions of the pick and capture codes. The ezofflinephoto dialog uses
	 * them so its results can be told apart from those of the online ezphoto dialog.
	 */
	private static final int OFFLINE_SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 700;
	private static final int OFFLINE_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 800;
	private static final int OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE = 900;
	private static final int OFFLINE_CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 4000;
	private static final int OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE = 5000;
	private static final int UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE = 6000;

	/**
	 * Holds the MediaStore row created just before the camera starts. The camera writes the photo
	 * into it through EXTRA_OUTPUT. Being static, it holds one value shared by every instance and
	 * by any other class that reads it.
	 */
	public static Uri mImageUri;
	/**
	 * Set by displayOfflineFile to the public copy of the attachment just before the viewer
	 * starts, so the result handler can find that file.
	 */
	public static String mAttachmentFilePath = "";
	/**
	 * Set only by the ezscan branch. Building it checks the scan URL's syntax, so a malformed URL
	 * throws and the scanner is never launched.
	 */
	private URI mBarcodeScanUri;
	/**
	 * For ezscan this holds a full http or https URL. For ezformscan it holds only the text left
	 * after the scheme prefix, such as a callback name.
	 */
	public static String mEZScanURL = "";
	/**
	 * The page URL that was showing when an ezphoto or ezimage link was tapped.
	 */
	public static String mWebViewDocLinkURL = "";
	/**
	 * Base prepended to offline links before their query is parsed or a page path is loaded. This
	 * class only reads it.
	 */
	public static String mOfflineCacheDirURL = "";
	/**
	 * Base URL that ezdoclink queries are attached to before parsing. This class only reads it.
	 */
	public static String mEZMaxMobileSvrURL = "";
	/**
	 * Upload target built from the last photo link. For online links it is an http or https URL;
	 * for ezofflinephoto it is mOfflineCacheDirURL followed by the link's query.
	 */
	public static String mEZPhotoUploadURL = "";
	/**
	 * The ownerId query value of the last ezphoto or ezimage link, or "" when the link has none.
	 */
	public static String mWonum;
	
	private static final String PROVIDER = "gps";
	/**
	 * Rebuilt on every intercepted link and asked only whether the UI must stay frozen during
	 * offline processing.
	 */
	private EZMaxOfflineSyncProcUtil mSyncUtil;
	
	/**
	 * Cast to Activity to start intents and to EZMapActivity for progress, pin state and
	 * returnToWB.
	 */
	private Context mContext;
	private String mJsonString;
	/**
	 * Rebuilt on every link with the current user token. The ezdocrequest branch asks it whether
	 * an SQLite sync is running.
	 */
	private EZMaxSqliteSync mSqliteSync;
	/**
	 * Captured from the first intercepted link, so it is null until then. Callback JavaScript and
	 * generated pages are loaded into this view.
	 */
	private WebView mWebView;
	/**
	 * Used only by processOfflineMapAttachment. shouldOverrideUrlLoading creates its own helper on
	 * each call.
	 */
	private EZMaxDBHelper mDBHelper;
	private ProgressBar mDetailWebviewProgressBar;
	
	/**
	 * Stores the context and JSON and opens a database helper that stays alive for this client's
	 * lifetime.
	 */
	public EZMapCalloutWebview(Context context, String jsonString) {
		mContext = context;		
		mJsonString = jsonString;
		
		// Open the database
		mDBHelper = new EZMaxDBHelper(mContext);
	}
		
	/**
	 * Shows the DETAILVIEW progress indicator, which onPageFinished hides again. A failed cast is
	 * only printed, and the page keeps loading.
	 */
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try{
			((EZMapActivity)mContext).displayProgress("DETAILVIEW");
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	/**
	 * Answers local page, script, style and font requests with a stream read straight from disk
	 * and a MIME type picked from the file extension. Non-file requests return null so the WebView
	 * loads them itself.
	 */
	@Override
    public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
        //Only handle local pages
        if (request.getUrl().toString().startsWith("file://")) {
            try {
                String file = request.getUrl().toString().replace("file://", "").replace(".html#", ".html?/#");
                if (file.contains("?"))
                    file = file.substring(0, file.indexOf("?"));
                File f = new File(file);
                // A missing file throws here. The catch then returns null and the WebView handles
                // the URL itself.
                FileInputStream inputStream =  new FileInputStream(f);

                // With no dot in the path, lastIndexOf gives -1, so the whole lowercased path is
                // taken as the "extension" and the lookup falls through to the table below.
                String extension = file.substring(file.lastIndexOf(".") + 1).toLowerCase();
                String mimetype = null;

                if (extension != null)
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                // Fallback for types the platform map does not know. These checks use the path's
                // original case, so "APP.JS" matches none of them and is served as text/plain.
                if (mimetype == null) {
                    if (file.endsWith(".js")) {
                        mimetype = "text/javascript";
                    } else if (file.endsWith(".css")) {
                        mimetype = "text/css";
                    } else if (file.endsWith(".json")) {
                        mimetype = "application/json";
                    } else if (file.endsWith(".html")) {
                        mimetype = "text/html";
                    } else if (file.endsWith(".svg")) {
                        mimetype = "image/svg+xml";
                    } else if (file.endsWith(".ttf")) {
                        mimetype = "font/ttf";
                    } else if (file.endsWith(".eot")) {
                        mimetype = "application/vnd.ms-fontobject";
                    } else if (file.endsWith(".woff")) {
                        mimetype = "font/woff";
                    } else if (file.endsWith(".woff2")) {
                        mimetype = "font/woff2";
                    } else if (file.endsWith(".ico")) {
                        mimetype = "image/x-icon";
                    }  else {
                        // default guesstimate
                        mimetype = "text/plain";
                    }
                }

                // The stream is handed to the WebView with status 200 and no extra headers; the
                // WebView reads it from there.
                if (mimetype.length() > 0)
                    return new WebResourceResponse(mimetype, "UTF-8",  200, "OK", null, inputStream);
                // default guesstimate to treat anything else as plain text
                return new WebResourceResponse("text/plain", "UTF-8",  200, "OK", null, inputStream);
            }
            catch (Exception ex) {
                // Any failure returns null, which lets the WebView try loading the URL on its own.
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

	

	/**
	 * Routes each link by its prefix, in the order written here. Every "ez" branch returns true so
	 * the WebView never navigates to the custom URL; only links matching no branch return false
	 * and load normally. The "ezphoto" test also catches "ezphotos", while "ezformscan" and
	 * "ezofflinephoto" do not start with "ezscan" or "ezphoto", so the order does not mix them up.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Saved before any branch runs so callbacks and generated pages load into the view that
		// raised the link.
		mWebView = view;
		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String userToken = sharedPrefs.getString("userToken", "");
		boolean useSecurePort = sharedPrefs.getBoolean("useSecurePort", false);
		// A fresh helper is made per call and used for every offline database operation below.
		EZMaxDBHelper dbHelper = new EZMaxDBHelper(mContext);
		
		// offline sync helpers
		mSqliteSync = new EZMaxSqliteSync(userToken, null);
		mSyncUtil = new EZMaxOfflineSyncProcUtil(mContext);
		
		if (url.startsWith("ezphoto")) {
			try{
				if (url.startsWith("ezphoto://")) {
					if (useSecurePort == false)
						mEZPhotoUploadURL = url.replace("ezphoto://", "http://");
					else
						mEZPhotoUploadURL = url.replace("ezphoto://", "https://");
				} else if (url.startsWith("ezphotos://")) {
					if (useSecurePort == false)
						mEZPhotoUploadURL = url.replace("ezphotos://", "http://");
					else
						mEZPhotoUploadURL = url.replace("ezphotos://", "https://");
				}
				// Normalized by EZMaxHttpUtil before its query is parsed, so the ownerId read
				// below comes from the fixed URL.
				mEZPhotoUploadURL = EZMaxHttpUtil.fixEMMServerUrlEncoding(mEZPhotoUploadURL);
				mWebViewDocLinkURL =  mWebView.getUrl();				 
				Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(mEZPhotoUploadURL, "UTF-8");
				// A missing or empty ownerId is stored as "", so later readers never see null.
				mWonum = params.get("ownerId");
				if(mWonum == null || mWonum.length() == 0)
					mWonum = "";
	
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				// Records that an ezphoto link, not an ezimage one, started this upload, for
				// whoever handles the picker result. commit writes synchronously, so the flag is
				// saved before the picker opens.
				editor.putBoolean("IsEZImage", false);
				editor.commit();
				boolean videoEnabled = sharedPrefs.getBoolean("videoEnabled", false);
				CharSequence[] rgStrOptions = null;
	
				// Option order matters: the click handler maps index 0 to the library, 1 to the
				// camera and 2 to video, and index 2 exists only when video is enabled.
				if (videoEnabled == false){
					rgStrOptions = new CharSequence[] {
							mContext.getString(R.string.attachment_content_choose_from_library),
							mContext.getString(R.string.attachment_content_capture_a_photo),
					};
				} else {
					rgStrOptions = new CharSequence[] {
							mContext.getString(R.string.attachment_content_choose_from_library),
							mContext.getString(R.string.attachment_content_capture_a_photo),
							mContext.getString(R.string.attachment_content_capture_video),
					};
				}
	
				AlertDialog.Builder photoDlg = new AlertDialog.Builder(mContext);
				photoDlg.setTitle(mContext.getString(R.string.attachment_title_upload_attachment));
				photoDlg.setIcon(R.drawable.photo);
				final boolean finalVideoEnabled = videoEnabled;
				photoDlg.setItems(rgStrOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							if(finalVideoEnabled)
								intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
							else
								intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							intent.setAction(Intent.ACTION_PICK);
							((Activity) mContext).startActivityForResult(Intent.createChooser(intent, mContext.getString(R.string.attachment_chooser_photo_gallery)), SELECT_MEDIA_ACTIVITY_REQUEST_CODE);
						} else if (which == 1) {
							// An empty image row is inserted first so the camera has a content Uri
							// to write into. That Uri is kept in the static mImageUri for the
							// result handler.
							String title = mContext.getString(R.string.attachment_filename_newphoto);
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, title);
							values.put(MediaStore.Images.Media.DESCRIPTION, mContext.getString(R.string.attachment_description_image_capture_by_camera));
							mImageUri = mContext.getContentResolver()
									.insert(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											values);
	
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							((Activity) mContext).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
						} 
						else if(finalVideoEnabled == true && which == 2) {
							String title = mContext.getString(R.string.attachment_filename_newvideo);
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, title);
							values.put(MediaStore.Images.Media.DESCRIPTION, mContext.getString(R.string.attachment_description_video_capture_by_camera));
	
							mContext.getContentResolver()
							.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	
							Intent intent = new Intent(mContext, EZMaxVideoCustomActivity.class);
							((Activity) mContext).startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
						}
					}
				});
				final AlertDialog alert = photoDlg.create();
				alert.show();
			} catch (Exception exc) {
				// Errors such as a failed parse are shown in an alert. The branch still returns
				// true, so the raw ezphoto URL is never loaded.
				promptAlertMsg(mContext.getString(R.string.error_title_error),
						exc.getMessage());
			}
			return true;
		} else if(url.startsWith("ezimage")){
			try{
				//replace again
				if (useSecurePort == false)
					mEZPhotoUploadURL = url.replace("ezimage://", "http://");
				else
					mEZPhotoUploadURL = url.replace("ezimage://", "https://");
				
				mEZPhotoUploadURL = EZMaxHttpUtil.fixEMMServerUrlEncoding(mEZPhotoUploadURL);
				mWebViewDocLinkURL =  mWebView.getUrl();
				
				Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(mEZPhotoUploadURL, "UTF-8");
				mWonum = params.get("ownerId");
				if(mWonum == null || mWonum.length() == 0)
					mWonum = "";
				
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("IsEZImage", true);
				editor.commit();
				
				CharSequence[] rgStrOptions = {
						mContext.getString(R.string.attachment_content_choose_from_library),
						mContext.getString(R.string.attachment_content_capture_a_photo),};
	
				AlertDialog.Builder photoDlg = new AlertDialog.Builder(mContext);
				photoDlg.setTitle(mContext.getString(R.string.attachment_title_upload_attachment));
				photoDlg.setIcon(R.drawable.photo);
	
				photoDlg.setItems(rgStrOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent();
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							intent.setAction(Intent.ACTION_PICK);
							((Activity) mContext).startActivityForResult(Intent.createChooser(intent, mContext.getString(R.string.attachment_chooser_photo_gallery)), SELECT_MEDIA_ACTIVITY_REQUEST_CODE);
						} else if (which == 1) {
							String title = mContext.getString(R.string.attachment_filename_newphoto);
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, title);
							values.put(MediaStore.Images.Media.DESCRIPTION,mContext.getString(R.string.attachment_description_image_capture_by_camera));
	
							mImageUri =  mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
							intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
							((Activity) mContext).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
						} 
					}
				});
				final AlertDialog alert = photoDlg.create();
				alert.show();
			} catch (Exception exc) {
				promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
			}
			return true;

		} else if (url.startsWith("ezscan")) {
			try{
				if (url.startsWith("ezscan://")) {
					if (useSecurePort == false)
						mEZScanURL = url.replace("ezscan://", "http://");
					else
						mEZScanURL = url.replace("ezscan://", "https://");
				} else if (url.startsWith("ezscans://")) {
					if (useSecurePort == false)
						mEZScanURL = url.replace("ezscans://", "http://");
					else
						mEZScanURL = url.replace("ezscans://", "https://");
				}
				// Parsing here comes before the scanner launch, so a malformed URL stops at the
				// catch and no scan starts.
				mBarcodeScanUri = new URI(mEZScanURL);
				Intent intent = new Intent(mContext, CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				((Activity) mContext).startActivityForResult(intent, CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE);
			} catch(Exception exc) {
				promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
			}
			return true;
			
		} else if(url.startsWith("ezformscan")){
			try{
				mEZScanURL = url.replace("ezformscan://?cb=", "").replace("ezformscan://", "");
				Intent intent = new Intent(mContext, CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				((Activity) mContext).startActivityForResult(intent, CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE);
			}catch(Exception exc){
				promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
			}
			return true;

		// Open an internal html page from the offline cache folder
		}else if(url.startsWith("ezofflinepageview")){
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try{
					String strURL = url.replace("ezofflinepageview://", "");
					String htnAbsFilePath = "";
					// A link that starts with a query has no page path, so it is rejected with an
					// error.
					if(strURL.startsWith("?"))
						throw new RuntimeException(mContext.getString(R.string.runtime_incorrect_url_format));
					// Existence is checked against the app's cache directory before any URL is
					// built, so a missing page shows an alert naming it.
					if(!EZMaxMediaUtil.bFileExistInMedia(mContext.getCacheDir().toString(), strURL))
						throw new RuntimeException(String.format(mContext.getString(R.string.runtime_file_doesnot_exist), strURL));
					
					// Adds exactly one "/" between base and path, whether or not the link started
					// with one.
					if (strURL.startsWith("/"))
					    htnAbsFilePath = mOfflineCacheDirURL + strURL;
					else
					    htnAbsFilePath = mOfflineCacheDirURL + "/" + strURL;

					mWebView.loadUrl(htnAbsFilePath);
				}catch(Exception exc){
					promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());	
				}
			}
			return true;
		} 
		// Select xforms from Offline DB and generate a page dynamically to view callouts. 
		else if(url.startsWith("ezxformselect")){
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				EZMapActivity mapObj = (EZMapActivity)mContext;
				// onPageFinished posts pin data whenever this flag is set, so clearing it keeps
				// the page loaded by this link from receiving stale pin data.
				mapObj.setIsPinClicked(false); //reset immediately, before any early return
				
				boolean bWebMap = false;
				// With this flag the page is still generated, but control then goes to returnToWB
				// instead of loading it here.
				if(url.contains("ezWebMap=1"))
					bWebMap = true; 
				String generatedHTMLURL = "";
				// clean up the offline map doc folder if needed
				processOfflineMapAttachment(url);
								
				// The check is case-sensitive, so "ezWebMap=1" with its capital W does not trigger
				// it and is handled after the page is generated.
				if(url.contains("ezweb"))
					((EZMapActivity)mContext).returnToWB(url);
				else if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()){
					
					try{
						((Activity) mContext).setTitle(mContext.getString(R.string.ezform_title_loading));
						((Activity) mContext).setProgress(1);
						String curUserToken = sharedPrefs.getString("userToken", "");
						boolean bInitialSynced = sharedPrefs.getBoolean("InitialSynced", false);
						File cacheFolder = mContext.getCacheDir();

						// All three must hold: the initial sync has run, the database is
						// offline-ready for this token, and offlineconfig.xml is in the cache
						// folder.
						if ( bInitialSynced == false || !dbHelper.isOfflineReady(curUserToken) || !EZMaxMediaUtil.bFileExistInMedia(cacheFolder.toString(), "offlineconfig.xml")) {
							throw new RuntimeException(mContext.getString(R.string.runtime_sync_not_ready));
						}
						// Accepts the link's data with or without a leading "?". For example,
						// "jsonParam=X&xslxform=wo.xsl" becomes base +
						// "?jsonParam=X&xslxform=wo.xsl", so the parser sees a query.
						String dataURI = url.replace("ezxformselect://", "");
						if(dataURI.startsWith("?"))
							dataURI = mOfflineCacheDirURL + dataURI;
						else
							dataURI = mOfflineCacheDirURL + "?" + dataURI;
						Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(dataURI, "UTF-8");
						String jsonParam = params.get("jsonParam");
						String xsltFilePath = params.get("xslxform");
						String redirectURL = params.get("backOnlineUrl");
						if(jsonParam == null || jsonParam.length() == 0)
							throw new RuntimeException(mContext.getString(R.string.runtime_sql_select_json_not_provided));
						if(xsltFilePath == null || xsltFilePath.length() == 0)
							throw new RuntimeException(mContext.getString(R.string.runtime_no_transformation_file_provided));
						String rootDir = cacheFolder.toString();
						// The extension test ignores case, so "WO.xsl" also takes the XSL path.
						// Any other file must already exist and is filled by the helper.
						if(xsltFilePath.toUpperCase().endsWith(".XSL")){
							// Read data from the offline db
							Document qryXMLDoc = dbHelper.getQryXmlDocFromOfflineSQLDB(jsonParam);
							if(redirectURL != null && redirectURL.length() > 0){
								redirectURL = URLDecoder.decode(redirectURL, "UTF-8");
								if(redirectURL.indexOf("token") == -1)
									redirectURL = redirectURL + "&"+ "token"  + "=" + curUserToken;
								
								// Appended under the document root so the stylesheet can read the
								// back-online URL from the query result.
								Element ele = qryXMLDoc.createElement("BACKONLINEURL");
								ele.appendChild(qryXMLDoc.createTextNode(redirectURL));
								qryXMLDoc.getDocumentElement().appendChild(ele);
								
								processOfflineMapAttachment(url);
							}
							
							// The transform returns the generated page's path, relative to the
							// cache folder, and that path replaces the stylesheet path.
							xsltFilePath = EZMaxXMLUtil.getXSLXformedHtm(rootDir, xsltFilePath, qryXMLDoc);
							if (xsltFilePath.startsWith("/"))
								generatedHTMLURL = "file://" +rootDir + xsltFilePath;
							else
								generatedHTMLURL = "file://" +rootDir + "/" + xsltFilePath;
						}
						else{
							String htnAbsFilePath = "";
							if (xsltFilePath.startsWith("/"))
								htnAbsFilePath = rootDir + xsltFilePath;
							else
								htnAbsFilePath = rootDir + "/" + xsltFilePath;
							if(!new File(htnAbsFilePath).exists()){		
								String[] rgStrTmp = xsltFilePath.split("/");
								// The message names at most the last two path segments. For
								// example, "a/wo/detail.html" is shown as "wo/detail.html", and
								// "detail.html" stays as it is.
								throw new RuntimeException(mContext.getString(R.string.offline_file_not_exist) + (rgStrTmp.length > 1 ? rgStrTmp[rgStrTmp.length - 2] + "/" : "") +  rgStrTmp[rgStrTmp.length - 1]);
							}
							// When filling the page fails, the link is consumed with no page load
							// and no alert from this branch.
							if(!dbHelper.processUserHtmlFromOfflineSQLDB(jsonParam, rootDir, xsltFilePath, null))
								return true;
							if (xsltFilePath.startsWith("/"))
								generatedHTMLURL = "file://" +rootDir + xsltFilePath;
							else
								generatedHTMLURL = "file://" +rootDir + "/" + xsltFilePath;
						}
						if(generatedHTMLURL != null && generatedHTMLURL.length() > 0){
							// The web-map case hands the original link back to the activity rather
							// than loading the generated file here.
							if (bWebMap == true)
								((EZMapActivity)mContext).returnToWB(url);
							else
								mWebView.loadUrl(generatedHTMLURL);
						}
					} catch (Exception exc) {
						promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
					}
				}else
					promptAlertMsg(mContext.getString(R.string.please_wait), mContext.getString(R.string.updating_offline_record_please_wait));
			}
			return true;
		} 
		// Update xforms from Offline DB. 
		else if(url.startsWith("ezxformupdate")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()){
					try{
						((Activity) mContext).setTitle(mContext.getString(R.string.ezform_title_loading));
						((Activity) mContext).setProgress(1);
						String curUserToken = sharedPrefs.getString("userToken", "");
						File cacheFolder = mContext.getCacheDir();
						if(!dbHelper.isOfflineReady(curUserToken) || !EZMaxMediaUtil.bFileExistInMedia(cacheFolder.toString(), "offlineconfig.xml")) {
							throw new RuntimeException(mContext.getString(R.string.runtime_sync_not_ready));
						}
						String dataURI = url.replace("ezxformupdate://", "");
						if(dataURI.startsWith("?"))
							dataURI = mOfflineCacheDirURL + dataURI;
						else
							dataURI = mOfflineCacheDirURL + "?" + dataURI;
						Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(dataURI, "UTF-8");
						String sqlJson = params.get("jsonParam");
						String cb = params.get("jsCallBack");
						String jsonReloadParam = params.get("jsonReloadParam");
						String xsltFilePath = params.get("xslxform");
						if(sqlJson == null || sqlJson.length() == 0)
							throw new RuntimeException(mContext.getString(R.string.runtime_sql_select_json_not_provided));
						// Nothing further happens when the update returns null or an empty string:
						// no reload and no callback.
						String jsonResult = dbHelper.updateOfflineSQLDB(sqlJson, false, null, null, "ezxformupdate");
						if(jsonResult != null && jsonResult.length() > 0){
							// Reload data
							if(jsonReloadParam != null && jsonReloadParam.length() > 0 && xsltFilePath != null && xsltFilePath.length() > 0){
								String rootDir = cacheFolder.toString();
								if(xsltFilePath.toUpperCase().endsWith(".XSL")){
									// Read data from the offline db
									Document qryXMLDoc = dbHelper.getQryXmlDocFromOfflineSQLDB(jsonReloadParam);
									xsltFilePath = EZMaxXMLUtil.getXSLXformedHtm(rootDir, xsltFilePath, qryXMLDoc);
								}
								else{

									String htnAbsFilePath = "";
									if (xsltFilePath.startsWith("/"))
										htnAbsFilePath = rootDir + xsltFilePath;
									else
										htnAbsFilePath = rootDir + "/" + xsltFilePath;

									if(!new File(htnAbsFilePath).exists()){		
										String[] rgStrTmp = xsltFilePath.split("/");
										throw new RuntimeException(mContext.getString(R.string.offline_file_not_exist) + (rgStrTmp.length > 1 ? rgStrTmp[rgStrTmp.length - 2] + "/" : "") +  rgStrTmp[rgStrTmp.length - 1]);
									}
									// Here a failed fill raises an error alert, whereas select
									// returns without one.
									if(!dbHelper.processUserHtmlFromOfflineSQLDB(jsonReloadParam, rootDir, xsltFilePath, null))
										throw new RuntimeException(mContext.getString(R.string.runtime_error_processing_offline_html));
								}

								if (xsltFilePath.startsWith("/"))
									xsltFilePath = "file://" +rootDir + xsltFilePath;
								else
									xsltFilePath = "file://" +rootDir + "/" + xsltFilePath;

								mWebView.loadUrl(xsltFilePath);
							} else if(cb != null && cb.length() > 0){
								// The callback's EZJSONRESULT placeholder is replaced with the raw
								// result text. For example, "done(EZJSONRESULT)" with result
								// {"ok":1} runs "javascript:done({"ok":1})".
								cb = cb.replace("EZJSONRESULT", jsonResult);
								mWebView.loadUrl("javascript:"+cb);
							}
						}
					} catch (Exception exc) {
						promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
					}
				}else
					promptAlertMsg(mContext.getString(R.string.please_wait), mContext.getString(R.string.updating_offline_record_please_wait));
			}
			return true;
		}
		// Insert new record(s) into Offline DB. 
		else if(url.startsWith("ezdbinsert")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()){
					try{
						((Activity) mContext).setTitle(mContext.getString(R.string.ezform_title_loading));
						((Activity) mContext).setProgress(1);
						String curUserToken = sharedPrefs.getString("userToken", "");
						File cacheFolder = mContext.getCacheDir();
						if(!dbHelper.isOfflineReady(curUserToken) || !EZMaxMediaUtil.bFileExistInMedia(cacheFolder.toString(), "offlineconfig.xml")) {
							throw new RuntimeException(mContext.getString(R.string.runtime_sync_not_ready));
						}
						String dataURI = url.replace("ezdbinsert://", "");
						if(dataURI.startsWith("?"))
							dataURI = mOfflineCacheDirURL + dataURI;
						else
							dataURI = mOfflineCacheDirURL + "?" + dataURI;
						Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(dataURI, "UTF-8");
						String sqlJson = params.get("jsonParam");
						String cb = params.get("jsCallBack");
						if(sqlJson == null || sqlJson.length() == 0)
							throw new RuntimeException(mContext.getString(R.string.runtime_sql_select_json_not_provided));
						String jsonResult = dbHelper.insertOfflineSQLDB(sqlJson, false, null, null, "ezdbinsert");
						if((jsonResult != null && jsonResult.length() > 0) && (cb != null && cb.length() > 0)){
							cb = cb.replace("EZJSONRESULT", jsonResult);
							mWebView.loadUrl("javascript:"+cb);
						}
					} catch (Exception exc) {
						promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
					}
				}else
					promptAlertMsg(mContext.getString(R.string.please_wait), mContext.getString(R.string.updating_offline_record_please_wait));
			}
			return true;
		}
		// Execute sql statements in ezdbaction.
		else if(url.startsWith("ezdbaction")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()){
					try{
						((Activity) mContext).setTitle(mContext.getString(R.string.ezform_title_loading));
						((Activity) mContext).setProgress(1);
						String curUserToken = sharedPrefs.getString("userToken", "");
						File cacheFolder = mContext.getCacheDir();
						if(!dbHelper.isOfflineReady(curUserToken) || !EZMaxMediaUtil.bFileExistInMedia(cacheFolder.toString(), "offlineconfig.xml")){
							throw new RuntimeException(mContext.getString(R.string.runtime_sync_not_ready));
						}
						String dataURI = url.replace("ezdbaction://", "");
						if(dataURI.startsWith("?"))
							dataURI = mOfflineCacheDirURL + dataURI;
						else
							dataURI = mOfflineCacheDirURL + "?" + dataURI;
						Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(dataURI, "UTF-8");
						String sqlJson = params.get("jsonParam");
						String cb = params.get("jsCallBack");
						if(sqlJson == null || sqlJson.length() == 0)
							throw new RuntimeException(mContext.getString(R.string.runtime_sql_select_json_not_provided));
						Log.d("JsonParam", sqlJson);
						String jsonResult = dbHelper.execActionsOfflineSQLDB(sqlJson, "ezdbaction");
						if((jsonResult != null & jsonResult.length() > 0) && (cb != null && cb.length() > 0)){
							cb = cb.replace("EZJSONRESULT", jsonResult);
							mWebView.loadUrl("javascript:"+cb);
						}
					} catch (Exception exc) {
						promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
					}
				}else
					promptAlertMsg(mContext.getString(R.string.please_wait), mContext.getString(R.string.updating_offline_record_please_wait));
			}
			return true;
		}
		// Pick media or capture a photo/video for an offline attachment
		else if(url.startsWith("ezofflinephoto")){
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try{
					String curUserToken = sharedPrefs.getString("userToken", "");
					boolean videoEnabled = sharedPrefs.getBoolean("videoEnabled", false);
					final boolean finalVideoEnabled = videoEnabled;
					File cacheFolder = mContext.getCacheDir();
					
					//Check Sync
					if(!dbHelper.isOfflineReady(curUserToken) || !EZMaxMediaUtil.bFileExistInMedia(cacheFolder.toString(), "offlineconfig.xml")){
						throw new RuntimeException(mContext.getString(R.string.runtime_sync_not_ready));
					}
					
					// Unlike the online links, the upload URL here is the offline base plus the
					// link's query, not an http address.
					mEZPhotoUploadURL = url.replace("ezofflinephoto://", "");
					if(mEZPhotoUploadURL.startsWith("?"))
						mEZPhotoUploadURL = mOfflineCacheDirURL + mEZPhotoUploadURL;
					else
						mEZPhotoUploadURL = mOfflineCacheDirURL + "?" + mEZPhotoUploadURL;

					CharSequence[] rgStrOptions = null;

					if (videoEnabled == false){
						rgStrOptions = new CharSequence[] {
								mContext.getString(R.string.attachment_content_choose_from_library),
								mContext.getString(R.string.attachment_content_capture_a_photo),
						};
					} else {
						rgStrOptions = new CharSequence[] {
								mContext.getString(R.string.attachment_content_choose_from_library),
								mContext.getString(R.string.attachment_content_capture_a_photo),
								mContext.getString(R.string.attachment_content_capture_video),
						};
					}

					AlertDialog.Builder photoDlg = new AlertDialog.Builder(mContext);
					photoDlg.setTitle(mContext.getString(R.string.attachment_title_upload_attachment));
					photoDlg.setIcon(R.drawable.photo);
					photoDlg.setItems(rgStrOptions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								if(finalVideoEnabled)
									intent.setDataAndType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "*/*");
								else
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
								intent.setAction(Intent.ACTION_PICK);
								((Activity) mContext).startActivityForResult(Intent.createChooser(intent, mContext.getString(R.string.attachment_chooser_photo_gallery)), OFFLINE_SELECT_MEDIA_ACTIVITY_REQUEST_CODE);
							} else if (which == 1) {
								String title = mContext.getString(R.string.attachment_filename_newphoto);
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, title);
								values.put(MediaStore.Images.Media.DESCRIPTION, mContext.getString(R.string.attachment_description_image_capture_by_camera));
								mImageUri = mContext.getContentResolver()
										.insert(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												values);

								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
								intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
								((Activity) mContext).startActivityForResult(intent, OFFLINE_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
							} 
							else if(finalVideoEnabled == true && which == 2) {
								String title = mContext.getString(R.string.attachment_filename_newvideo);
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.TITLE, title);
								values.put(MediaStore.Images.Media.DESCRIPTION, mContext.getString(R.string.attachment_description_video_capture_by_camera));

								mContext.getContentResolver()
								.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

								Intent intent = new Intent(mContext, EZMaxVideoCustomActivity.class);
								((Activity) mContext).startActivityForResult(intent, OFFLINE_CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
							}
						}
					});
					final AlertDialog alert = photoDlg.create();
					alert.show();
				} catch (Exception exc) {
					promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
				}
			}
			return true;
		} 
		// Open attached file
		else if(url.startsWith("ezdoclink")){
			if (android.os.Build.VERSION.SDK_INT >= 8){
				String extension = "";
				try{
					String strURL = url.replace("ezdoclink://", "");
					Map<String, String> params = null;
					if(strURL.startsWith("?")){
						// The query is attached to the server base so the parser sees a full URL;
						// only its id value is used.
						strURL = mEZMaxMobileSvrURL + strURL;
					}else{
						strURL = mEZMaxMobileSvrURL + "?" + strURL;
					}
					params = EZMaxHttpUtil.parseQueryParameters(strURL, "UTF-8");
					String id = params.get("id");
					
					// Obtain the userToken parameter
					String curUserToken = sharedPrefs.getString("userToken", "");
					String offlineDocUrl = null;
					String mimeType = null;
					if(id != null && id.length() > 0){
						offlineDocUrl = dbHelper.getOfflineDocUrl(id);
						extension = offlineDocUrl.substring(offlineDocUrl.lastIndexOf(".") + 1).toLowerCase();
						if(extension != null){
							mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
							if(mimeType == null)
								mimeType = "*/*";
							Log.d("Type", mimeType);
						}
					}
					
					// Mark the attachment as accessed
					dbHelper.markAttachmentAccessed(1, "_id" + " = '" + (id == null ? null : id.replace("'", "''")) + "'");
					// The matching is on substrings, so "video/mp4" goes to the video viewer and
					// "image/png" to the photo viewer; each viewer gets the token and the doc link
					// id.
					if (mimeType.contains("video")){
						Intent videoIntent = new Intent(mContext, EZMaxOfflineVideoViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("userToken", curUserToken);
						bundle.putString("docLinkId", id);
						videoIntent.putExtras(bundle);
						((Activity) mContext).startActivity(videoIntent);
					} else if (mimeType.contains("image")){
						Intent imageIntent = new Intent(mContext, EZMaxOfflinePhotoViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("userToken", curUserToken);
						bundle.putString("docLinkId", id);
						imageIntent.putExtras(bundle);
						((Activity) mContext).startActivity(imageIntent);
					} else {
						// Store in public folder "/EMM Folders/EMM Download/"
						final String destDirPath = Environment.getExternalStorageDirectory() + "/EMM Folders/EMM Download/";
						File destDir = new File(destDirPath);
						if (!destDir.exists()) {
							destDir.mkdirs();
						}
						// Every document is copied under the same name, "display." plus its
						// extension, so opening a new one replaces the previous copy of that type.
						File destFile = new File(destDir, "display." + extension);
						final String destFilePath = destFile.getPath();
						// Create a copy in public folder so that it is able to access by other
						// applications
						EZMaxMediaUtil.bCopyFile(offlineDocUrl, destFilePath);
						displayOfflineFile(destFilePath, mimeType);
					}
				} catch (Exception exc) {
					promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
				}
			}
			return true;
		} 
		// Update document requests in the offline DB. 
		else if(url.startsWith("ezdocrequest")){
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				if(!EZMaxBackgroundSync.getIsUpdating() && !mSyncUtil.getNeedFreezeUI()){
					if(mSqliteSync.getSqliteIsRunning()){
						promptAlertMsg(mContext.getString(R.string.please_wait),
								mContext.getString(R.string.please_wait_until_background_sync_finish));
					}else{
						int currentVersion = 0;
						// The scheme becomes http only so the query parser receives a URL it can
						// read.
						String newURL = url.replace("ezdocrequest://", "http://");
						Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(newURL, "UTF-8");
						String cb = params.get("jsCallBack");
						try{
							JSONObject jsonReq = new JSONObject(params.get("jsonParam"));
							JSONArray jsonArrReq = jsonReq.getJSONArray("requests");
							int i;
							// Each call receives the version returned by the previous one,
							// starting from 0, so the requests are applied as one chain in array
							// order.
							for(i = 0; i < jsonArrReq.length(); i++){
								ContentValues cv = new ContentValues();
								JSONObject currentJsonDoc = jsonArrReq.getJSONObject(i);
								currentVersion = dbHelper.updateEMMDocRequest(currentJsonDoc, currentVersion, mSqliteSync.getSqliteIsRunning());
							}
							// The callback receives the original request object as text, not a
							// database result.
							String jsonResult =jsonReq.toString();
							if(jsonResult != null & jsonResult.length() > 0 && cb != null && cb.length() > 0){
								cb = cb.replace("EZJSONRESULT", jsonResult);
								mWebView.loadUrl("javascript:" + cb);
							}
						}catch(Exception e){
							Log.d("EZDocRequest Exception", e.toString());
							promptAlertMsg(mContext.getString(R.string.error_title_error), e.getMessage());
						}
					}
				}else
					promptAlertMsg(mContext.getString(R.string.please_wait), mContext.getString(R.string.updating_offline_record_please_wait));
			}
			return true;
		}
		/*
		 * Handles native device GPS functions - works with or without internet connection
		 */
		else if(url.startsWith("ezgps")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try {
					String newURL = url.replace("ezgps://", "http://");
	                Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(newURL, "UTF-8");
	                String weixin = params.get("jsCallBack");
	                
					JSONObject returnedJSON = null;
					int i;
					LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				    List<String> providers = locationManager.getProviders(false);
				    Location location = null;
				    
				    // Loop through and try to find a location provider
				    for (i = providers.size() - 1; i>=0; i--) {
				        location = locationManager.getLastKnownLocation(providers.get(i));
				        if (location != null) break;
				    }
				    
				    returnedJSON = new JSONObject();
					returnedJSON.put("ISUPDATING", false);
				    
				    if (location != null) {
				    	returnedJSON.put("HACCURACY", location.getAccuracy());
				    	// Both accuracy keys get the same horizontal accuracy value from Location.
				    	returnedJSON.put("VACCURACY", location.getAccuracy());
				    	returnedJSON.put("LONGITUDE", location.getLongitude());
				    	returnedJSON.put("LATITUDE", location.getLatitude());
				    	returnedJSON.put("PROVIDER", location.getProvider());
				    } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				    	// If no location providers are enabled return error
				    	JSONObject jsonObj = new JSONObject();
				    	jsonObj.put("KEY", "EMMNA1000I");
				    	jsonObj.put("MSG", mContext.getString(R.string.map_device_location_service_off));
				    	returnedJSON.put("ERROR", jsonObj.toString());
				    } else {
				    	// If location service is on but could not acquire the valid location
				    	JSONObject jsonObj = new JSONObject();
				    	jsonObj.put("KEY", "EMMNA1001I");
				    	jsonObj.put("MSG", mContext.getString(R.string.map_unable_find_location));
				    	returnedJSON.put("ERROR", jsonObj.toString());
				    }
				    if(weixin != null && weixin.length() > 0){
						weixin = weixin.replace("EZJSONRESULT", returnedJSON.toString());
						mWebView.loadUrl("javascript:" + weixin);
					}
				} catch (Exception exc) {
					promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
		   		}
			}
			return true;
		}
		/*
		 * Used to perform client side operations on the map
		 */
		else if(url.startsWith("ezmap")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try {
                    Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(url.replace("ezmap://", "http://"), "UTF-8");
                    String event =params.get("event").toString();
                    String action = params.get("action").toString();
                    // The action runs inside a function wrapper. For example, action "zoomIn()"
                    // runs as "javascript:(function(){zoomIn(); return false;})();".
                    mWebView.loadUrl("javascript:(function(){"+action+ "; return false;})();");
				} catch (Exception exc) {
					promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
		   		}
			}
			return true;
		}
		/*
		 * Used to print Zebra Barcodes via the bluetooth printers,
		 * using the first paired device
		 */
		else if(url.startsWith("ezprint")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					 
					if (bluetoothAdapter == null) {
						promptAlertMsg(mContext.getString(R.string.bluetooth_error), 
								mContext.getString(R.string.bluetooth_not_supported));
					} 
					else {
						if (bluetoothAdapter.isEnabled()) {
							Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices(); 
							if (pairedDevices.size() > 0) {
								String address = pairedDevices.iterator().next().getAddress();
								try {
									// printBarcode opens this connection, and it is closed here
									// once printBarcode returns.
									Connection zebraConn =  new BluetoothConnectionInsecure(address);
									printBarcode(url, zebraConn);
									zebraConn.close();
								} catch (ConnectionException e) {
									promptAlertMsg(mContext.getString(R.string.connection_error), e.getMessage());
								} catch (Exception exc) {
									promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
								}
							}
							else {
								promptAlertMsg(mContext.getString(R.string.connection_error),
										mContext.getString(R.string.please_connect_bluetooth_printer));
							}
						} 
						else {
							promptAlertMsg(mContext.getString(R.string.bluetooth_error),
									mContext.getString(R.string.bluetooth_not_enabled_go_setting));
						}
					}
		   		} catch (Exception exc) {
					promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
		   		}
			}
			return true;
		}
		// Open setting page
		else if(url.startsWith("ezsettings")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try {
					Intent intent1 = new Intent(mContext.getApplicationContext(), EZMaxAppPrefActivity.class);
					((Activity) mContext).startActivityForResult(intent1, SET_PREF_ACTIVITY_REQUEST_CODE);
				} catch (Exception exc) {
					promptAlertMsg(mContext.getString(R.string.error_title_error),
							exc.getMessage());
				}
			}
			return true;
		}
		// return to the web view
		else if(url.startsWith("ezweb")) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				try {
					((EZMapActivity) mContext).returnToWB(url);
				} catch(Exception exc){
					promptAlertMsg(mContext.getString(R.string.error_title_error),
							exc.getMessage());
				}
			}
			return true;
		}
		// Hand phone, sms, mail and geo links to other apps
		else if(url.startsWith("tel") || url.startsWith("sms") ||  url.startsWith("mailto") || url.startsWith("geo")){
			try{
				if(url.startsWith("geo")){
					String newUrl = url.replace("geo:","");
					Uri uri = Uri.parse(newUrl);
					Intent map = new Intent(android.content.Intent.ACTION_VIEW, uri);
					((Activity) mContext).startActivity(map);
				}else{
					Intent dialIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
					((Activity) mContext).startActivity(dialIntent);
				}
			}catch(Exception exc){
				promptAlertMsg(mContext.getString(R.string.error_title_error), exc.getMessage());
			}
			return true;
		} else if (url.startsWith("ez") || url.startsWith("EZ")) {
			promptAlertMsg(mContext.getString(R.string.error_title_unsupported),
					mContext.getString(R.string.msg_not_supported));
			return true;
		}
		else {
			// Returning false lets the WebView load ordinary http, https and file URLs itself.
			return false;
		}
	}

	/**
	 * A blank page is replaced by the saved map page. Any other page gets the online and offline
	 * native-feature scripts and, when a map pin was tapped, the pin's data before the progress
	 * indicator is hidden.
	 */
	public void onPageFinished(WebView view, String url) {
		try{			
			if(url.contains("about:blank")) {
				// Replace the blank page with the saved map page.
				view.loadUrl(EZMapActivity.getMapSavedUrl());
			}
			else {
				// The online hook runs at once, while the offline one is wrapped in $(function…)
				// so it waits until the page's DOM is ready.
				view.loadUrl("javascript:enableNativeAppFeatures()"); // this is for online!!!
				view.loadUrl("javascript:$(function(){enableNativeAppOfflineFeatures();});"); // this is for offline!!!!
				
				if(((EZMapActivity)mContext).isPinClicked()) {
					// Once the webview opens, call this javascript function to post the pin.
					  view.loadUrl(("javascript:$(function(){enableNativeAppOfflineFeatures(); " +
							  "initializePinWithData(" + String.valueOf(((EZMapActivity)mContext).getPinClickedJson())
							  + ", " + "'"+((EZMapActivity)mContext).getPinClickedKey()+ "'" 
							  + ", " + "'" + ((EZMapActivity)mContext).getPinClickedUrl() + "'"
							  + ", " + ((EZMapActivity)mContext).getPinLookup() + ")" + "});"));
				  }
				else
					view.loadUrl("javascript:$(function(){enableNativeAppOfflineFeatures();});"); // this is for offline!!!
				((EZMapActivity) (EZMapActivity)mContext).hideProgress("DETAILVIEW");
			}
		}catch(Exception exc){
			// A failed cast or load is only printed. If it happens before hideProgress, the
			// progress indicator stays visible.
			exc.printStackTrace();
		}
	}

	/**
	 * Only connect, host lookup, I/O, timeout, unknown and file-not-found errors are handled; any
	 * other code is ignored and the page stays as it is.
	 */
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {

		// Handle the error
		if (errorCode == WebViewClient.ERROR_CONNECT
				|| errorCode == WebViewClient.ERROR_HOST_LOOKUP
				|| errorCode == WebViewClient.ERROR_IO
				|| errorCode == WebViewClient.ERROR_TIMEOUT
				|| errorCode == WebViewClient.ERROR_UNKNOWN
				|| errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
			try{
				// Loading is stopped before the dialog opens, so the failing page does not keep
				// retrying behind it.
				view.stopLoading();

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

				String titleStr = null;
				if (errorCode == WebViewClient.ERROR_CONNECT)
					titleStr = mContext.getString(R.string.error_connection_unavailable);
				else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
					titleStr = mContext.getString(R.string.error_server_lookup_failed);
				else if (errorCode == WebViewClient.ERROR_IO) {
					titleStr = mContext.getString(R.string.error_server_timed_out);
					// For I/O errors the platform's description is replaced with the app's own
					// message.
					description = mContext
							.getString(R.string.error_server_failed_communicate);
				} else if (errorCode == WebViewClient.ERROR_TIMEOUT){
					titleStr = mContext.getString(R.string.error_connection_timed_out);
				}
				else if (errorCode == WebViewClient.ERROR_UNKNOWN)
					titleStr = mContext.getString(R.string.error_unknown_server_error);
				else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
					titleStr = mContext.getString(R.string.error_page_not_found);

				builder.setTitle(titleStr);
				builder.setIcon(R.drawable.noconnection);

				if (errorCode == WebViewClient.ERROR_CONNECT)
					builder.setMessage(description
							+ "\n\n"
							+ mContext
							.getString(R.string.bounce_check_server_network));
				else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
					builder.setMessage(description
							+ "\n\n"
							+ mContext
							.getString(R.string.bounce_check_server_network));
				else if (errorCode == WebViewClient.ERROR_IO)
					builder.setMessage(description + "\n\n"
							+ mContext.getString(R.string.bounce_try_again_later));
				else if (errorCode == WebViewClient.ERROR_TIMEOUT)
					builder.setMessage(description + "\n\n"
							+ mContext.getString(R.string.bounce_check_server_network));
				else if (errorCode == WebViewClient.ERROR_UNKNOWN)
					builder.setMessage(description
							+ "\n\n"
							+ mContext
							.getString(R.string.bounce_check_server_network));
				else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
					builder.setMessage(description);

				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}catch(Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Any exception thrown while building or showing the dialog is printed and dropped, so callers
	 * can use this method inside their own catch blocks without a second throw.
	 */
	private void promptAlertMsg(String title, String msg) {
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
			dlg.setTitle(title);
			dlg.setMessage(msg);
			dlg.setIcon(R.drawable.info);
			dlg.setPositiveButton(R.string.button_ok, null);
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a file in an external app through the content provider, granting it read access. It
	 * returns early with an alert if the file is gone, and it alerts instead of throwing when no
	 * app can handle the type.
	 */
	public void displayOfflineFile(String filePath, String mimeType) {
		try{
			File file = null;
			file = new File(filePath);
			if (file.exists() == false) {
				promptAlertMsg(mContext.getString(R.string.error_title_error), mContext.getString(R.string.attachment_file_not_found));
				return;
			}
			Intent intent1 = new Intent();
			intent1.setAction(android.content.Intent.ACTION_VIEW);
			intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Other failures, such as a path the provider cannot map, are not caught here and
			// reach the caller's own catch.
			intent1.setDataAndType(FileProvider.getUriForFile(mContext,"com.renreno.ezmaxandroid.provider", file), mimeType);
			// Recorded before the viewer starts so the file's path is set by the time the result
			// comes back.
			mAttachmentFilePath = filePath;
			((Activity) mContext).startActivityForResult(intent1, DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE);
			return;
		} catch (ActivityNotFoundException e) {
			promptAlertMsg(mContext.getString(R.string.error_title_error), mContext.getString(R.string.error_no_associate_app));
		}
	}
	
	/**
	 * Sends the template query value to the printer as raw bytes, using the platform default
	 * charset. It writes only when the printer reports ready and alerts for an empty paper supply
	 * or any other not-ready state. The caller must close the connection this method opens.
	 */
	public void printBarcode(String url, Connection zebraConn){
	
		Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(url.replace("ezprint://", "http://"), "UTF-8");
        // A link without a template throws here before the connection opens, and the caller's
        // catch shows the error.
        String template =params.get("template").toString();
		try {
			zebraConn.open();
			ZebraPrinter printer = ZebraPrinterFactory.getInstance(zebraConn);
			// Status is read again for each test, so the paper-out check may query the printer a
			// second time.
			if(printer.getCurrentStatus().isReadyToPrint) {
	    		zebraConn.write(template.getBytes());
	    	 } else if(printer.getCurrentStatus().isPaperOut) {
	    		 promptAlertMsg(mContext.getString(R.string.printer_error), mContext.getString(R.string.printer_paper_run_out));
	    	 } else {
	    		 promptAlertMsg(mContext.getString(R.string.printer_error), mContext.getString(R.string.printer_not_ready));
	    	 }
		} catch (ConnectionException e) {
				Log.d("Barcode Exception", e.toString());
				promptAlertMsg(mContext.getString(R.string.connection_error), e.getMessage());
		} catch (ZebraPrinterLanguageUnknownException e) {
				Log.d("Barcode Exception", e.toString());
				promptAlertMsg(mContext.getString(R.string.printer_language_error), e.getMessage());
		}
	}
	
	/**
	 * When a link carries a mapAttachment JSON with OWNERENTITY and OWNERENTITYID, it asks the
	 * database for that owner's map document, and if none is stored it removes the offline map
	 * document folder.
	 */
	private void processOfflineMapAttachment(String url){
		try{
			if(url.contains("mapAttachment=")){
				String removePrefixString = url;        		        	
	        	// The parameters are read straight from the ez link. The parser is given no base
	        	// URL here, unlike the other branches.
	        	Map<String, String> params = EZMaxHttpUtil.parseQueryParameters(removePrefixString, "UTF-8");
	        	String currentMapAttachmentStr = params.get("mapAttachment");
	        	
	        	File cacheFolder = null;
	        	cacheFolder = mContext.getCacheDir();
	        	
	        	// Map Doc File Location
	        	File offlineMapDocDir = new File(Environment.getExternalStorageDirectory() + "/EMM Folders/offlinemapdoc");
        		
	        	JSONObject currentJsonObj =  new JSONObject(currentMapAttachmentStr);
	        	String ownerEntity = currentJsonObj.optString("OWNERENTITY");
	        	String ownerEntityID = currentJsonObj.optString("OWNERENTITYID");
	        	String filePath = mDBHelper.getMapDocUrl(ownerEntity, ownerEntityID);
	        	
	        	// no map doc stored for this owner: remove the map doc folder
	        	if(filePath.length() == 0){
	        		// File.delete on a directory succeeds only when the directory is empty, so a
	        		// folder that still holds files is kept.
	        		offlineMapDocDir.delete();
	        	}
			}
		}catch(Exception exc){exc.printStackTrace();}
	}
}
