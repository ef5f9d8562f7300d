package com.renreno.ezmaxandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteSync;
import com.renreno.ezmaxfingerprint.FingerprintHandler;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import org.json.JSONObject;

public class EZMaxWebActivity extends Activity implements LocationListener, FingerprintHandler.Callback
{
	// reference to the webview
	private WebView mWebView;
	// indicate whether or not to do full sync
	private static boolean mIsFullSyncFlag;
	// indicate the server has issued a redirect
	private static boolean m_urlRedirected;
	// used to block/sign main thread
	private static Object object = new Object();
	// made the variable as static
	private static Context mContext;
    
    private EZMaxSqliteSync mSqliteSync;
    private EZMaxOfflineSyncProcUtil mSyncUtil;
    
    private final Context mApp=this;
    private File mOutputFile = null;
	

    static
	{
		mContext = EZMaxApplication.getContext();
	}
	
	  private class DownloadFileAndDisplay extends AsyncTask<String, Void, String>
	    {
	    	ProgressDialog downloadProgress = new ProgressDialog(EZMaxWebActivity.this);
	    	
	    	@Override
		    protected void onPreExecute() 
	    	{
	    		downloadProgress.setMessage(getString(R.string.progress_downloading));
	    		downloadProgress.show();
	    		downloadProgress.setCancelable(false);
	    		downloadProgress.setCanceledOnTouchOutside(false);
		        super.onPreExecute();
		    }
	    	
	        @Override
	        protected String doInBackground(String... params)
	        {
	        	if( mOutputFile != null) 
	        	{
					if( mOutputFile.exists() )
					{
						mOutputFile.delete();
					}
				}
	        	
	        	return downloadRelatedFile(params[0]);
	        }

	        @Override
	        protected void onPostExecute(String downloadFilePath) 
	        {
	        	downloadProgress.dismiss();
	        	displayFile(downloadFilePath);
	            super.onPostExecute(downloadFilePath);
	        }
	    }
	  
	  @Override
	  public boolean onKeyDown(int iKeyCode, KeyEvent event)
	  {
	    if ((iKeyCode == KeyEvent.KEYCODE_BACK) && this.mWebView.canGoBack())
	    {
	      // check the previous visiting url
	      if (Build.VERSION.SDK_INT < 8) 
	      {
	        mWebView.goBack();
	        return true;
	      }
	      
	      WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
	      String previousUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();

	      if ((previousUrl != null) && (!previousUrl.startsWith("http")) && (!previousUrl.startsWith("https"))) 
	      {
	          // If the current page differs from the previous one, append "toReload=1"
	          // to the previous url and load it again.
	          String currentUrl = mWebView.getUrl();
	        
	          if (!currentUrl.equalsIgnoreCase(previousUrl) && !currentUrl.equalsIgnoreCase(previousUrl + "#") && !previousUrl.equalsIgnoreCase(currentUrl + "#")) 
	          {
	        	String queryParam = "toReload=1";
					
				Map<String, String> urlSplitedParams = EZMaxHttpUtil.parseQueryParameters(previousUrl, "UTF-8");
					
				if( urlSplitedParams.size() > 0 )
				{
					if(previousUrl.endsWith("&"))
					{
						previousUrl += queryParam;
					}
					else
					{
						previousUrl += "&" + queryParam;
					}
				}
				else
				{
					if( previousUrl.endsWith("?"))
					{
						previousUrl += queryParam;
					}
					else
					{
						previousUrl += "?" + queryParam;
					}
				}
	            
	            mWebView.loadUrl(previousUrl);
	            return false;
	          }

	          mWebView.goBack();
	          return true;
	      }

	      if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	      {
	    	  Log.d("OS Version", Build.VERSION.RELEASE + "");
	    	  mWebView.goBack();
	      }else{
	    	  Log.d("OS Version", Build.VERSION.RELEASE + "");
	    	  mWebView.loadUrl(previousUrl);
	    	  mWebView.reload();
	      }
	      return true;
	    }

	    return false;
	  }
	  
	  private Uri getCopyVideoUri(final Uri sourceUri) {

			Uri reUri = null;

			try {
				String sourceUriString = sourceUri.toString();
				String cacheString = mContext.getCacheDir().toString().replace("cache", "EMM Edit Pics");

				File dstDir = new File(cacheString);

				if (!dstDir.exists()) {
					dstDir.mkdirs();
				}

				File dstFile;
				String dstFilePath;
				String dstFileName;
				String dstExt;
				String timestamp = String.valueOf(System.currentTimeMillis());

				dstExt = ".mp4";
				dstFileName = timestamp;
				dstFile = new File(dstDir, dstFileName + dstExt);
				dstFilePath = dstFile.getPath();

				EZMaxMediaUtil.bCopyFile(sourceUriString, dstFilePath);

				reUri = Uri.fromFile(dstFile);
			} catch( Exception uriEx ) {
				Log.d("Uri Exception", uriEx.toString());
			}

			return reUri;
		}
	  
	  	public Uri getCopyUri(final Uri sourceUri) {

		String scheme;
		Uri reUri = null;

		try {

			String dstFileNameFromURL = null;

			scheme = sourceUri.getScheme();

			if (scheme != null && scheme.equalsIgnoreCase("file")) {
				dstFileNameFromURL = sourceUri.getLastPathSegment();

			} else if (scheme != null && scheme.equalsIgnoreCase("content")) {

				// pick from internal gallery
				final String queryColumns[] = { MediaStore.Images.ImageColumns.TITLE };

				Cursor cursor = mApp.getContentResolver().query(sourceUri, queryColumns, null, null, null);

				if (cursor != null && cursor.getCount() != 0) {

					final int nIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);

					cursor.moveToFirst();
					dstFileNameFromURL = cursor.getString(nIndex);
				}

				if( cursor != null ) {
					cursor.close();
				}
			}

			String sourceFilePath = this.getRealPathFromURI(sourceUri);

			final String cacheDirPath = mContext.getCacheDir().toString().replace("cache", "EMM Edit Pics");

			final File dstDir = new File(cacheDirPath);

			if (!dstDir.exists()) {
				dstDir.mkdirs();
			}

			File dstFile;
			String dstFileName;
			String dstFilePath;
			String dstExt;

			final String timestamp = String.valueOf(System.currentTimeMillis());
			dstExt = ".png";
			dstFileName = timestamp;

			dstFile = new File(dstDir, dstFileName + dstExt);
			dstFilePath = dstFile.getPath();

			// copy the file to the dest dir
			EZMaxMediaUtil.bCopyFile(sourceFilePath, dstFilePath);

			// send back the output file Uri
			reUri = Uri.fromFile(dstFile);

		} catch (Exception uriEx) {
			Log.d("Uri Exception", uriEx.toString());
		}

		return reUri;
	}
	  
		// This method is called while creating the menu
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
			MenuItem itemAbout = menu.findItem(R.id.itemAbout);
			itemAbout.setVisible(false);
			
			MenuItem itemHelp = menu.findItem(R.id.itemHelp);
			itemHelp.setVisible(false);
			
			return super.onPrepareOptionsMenu(menu);
		}
		
		// This method is called once the menu is selected
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			getMenuInflater().inflate(R.menu.menu, menu);
			return true;
		}
		
		private File createImageFile() throws IOException
		{
		    // Create an image file name
		    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		    String imageFileName = "JPEG_" + timeStamp + "_";
		    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		    File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		    return image;
		}
		
		// Finding the ID of a menu item clicked.
		@SuppressLint("NewApi")
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			switch(item.getItemId())
			{
				case R.id.itemExit:
					// End this activity.
					finish();
					return true;

				case R.id.itemRefresh:
					mWebView.reload();
					return true;

				case R.id.itemSettings:
					// show settings activity
					Intent intent = new Intent(getApplicationContext(), EZMaxAppPrefActivity.class);
					startActivityForResult(intent,1000);
					
					return true;

				default:
					return super.onOptionsItemSelected(item);
			}
		}
		
		private KeyStore keyStore;
		private Cipher cipher;
		private AlertDialog mFingerprintDialog;
		
		/**
		 * Creates a symmetric AES/CBC key named "key" in the Android Key Store.
		 */
		@SuppressLint("NewApi")
		private SecretKey createKey() {
		    try {
		        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

		        keyGenerator.init(new KeyGenParameterSpec.Builder("key",  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
		                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setUserAuthenticationRequired(false)
		                        .setUserAuthenticationValidityDurationSeconds(30)
		                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
		                        .build());

		        return keyGenerator.generateKey();
		    }
		    catch (NoSuchAlgorithmException | NoSuchProviderException |  InvalidAlgorithmParameterException e) {
		        throw new RuntimeException("Failed to create a symmetric key", e);
		    }
		}
		
		
		/**
		 * Initialize the {@link Cipher} instance for encryption with the key stored under "key".
		 *
		 * @return {@code true} if initialization is successful; any failure is thrown as a
		 * {@link RuntimeException}.
		 */
		 public boolean initCipher() {
	    try {
	        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

	    }
	    catch (NoSuchAlgorithmException | NoSuchPaddingException e ) {
	        throw new RuntimeException("Failed to get Cipher", e);
	    }
	
	    try {
	        keyStore.load(null);
	        SecretKey key = (SecretKey) keyStore.getKey("key",null);
	        cipher.init(Cipher.ENCRYPT_MODE, key);
	        return true;
	    } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
	        throw new RuntimeException("Failed to init Cipher", e);
	    }catch (Exception e){
			throw new RuntimeException("Exception", e);
		}
	}
		 

		 public void widgetSync()
		{
	            try
	            {
	            	Context app = EZMaxApplication.getContext();
	                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
	                
	            	EZMaxDBHelper dbHelper = new EZMaxDBHelper(mApp);

	            	if(!EZMaxHttpUtil.isInternetAvailable())
	            	{
	            		exAlertMsg(getString(R.string.unable_reach_server), getString(R.string.please_check_connection));
	            	}
	            	
	            	String sName = settings.getString("userToken", "");
	            	boolean initialSyncedFlag  = settings.getBoolean("InitialSynced", false);
	            	boolean autoSyncFlag = settings.getBoolean("autoSyncEnabled",false);
					boolean sqliteFlag = settings.getBoolean("serverSQLiteEnabled", false);

	            	long lastFullSyncTime = -1;
	            	File filesDir = mApp.getCacheDir();

	        		if( initialSyncedFlag && sName.equalsIgnoreCase(dbHelper.getOfflineDataOwnerToken()) 
	        				&& EZMaxMediaUtil.bFileExistInMedia(filesDir.toString(), "offlineconfig.xml"))
	        		{
	        			lastFullSyncTime = settings.getLong("LastFullSyncTime", -1);
	        		}

	        		String msgContent = "";
					if( lastFullSyncTime != -1 )
	        		{
	        			msgContent = modifyLastFullSyncTime( lastFullSyncTime );
	        		}
					
	        		AlertDialog.Builder almSyncDialog = new AlertDialog.Builder(this);
	        		almSyncDialog.setTitle(getString(R.string.bounce_continue));
	        		almSyncDialog.setMessage(msgContent);
	        		almSyncDialog.setIcon(R.drawable.info);
	        		almSyncDialog.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				
	    					if(EZMaxBackgroundSync.getBackgroundIsRunning()){
	    						EZMaxBackgroundSync.setNeedKilled(true);
	    						waitMainThread();	
	    						Log.d("Background Sync", "Start Normal Sync");
	    					}
	    					

	    					if(mSqliteSync.getSqliteIsRunning()){
	    						mSyncUtil.setNeedKilled(true);
	    						waitMainThread();	
	    					}
	    					
	    					if(!sqliteFlag){
	    						startRegularSync(sName,"");
	    					}else{
	    						setIsFullSyncFlag(true);
	    						startSqliteSync(sName,"");
	    					}
	    				}
	    			});
	        		almSyncDialog.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});
	        		
	        		
	        		AlertDialog.Builder almQuickSyncDialog = new AlertDialog.Builder(this);
	        		almQuickSyncDialog.setTitle(getString(R.string.bounce_continue));
	        		almQuickSyncDialog.setMessage(msgContent);    		
	        		almQuickSyncDialog.setIcon(R.drawable.info);
	        		almQuickSyncDialog.setPositiveButton(getString(R.string.button_quick_sync), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	      
	    					if(EZMaxBackgroundSync.getBackgroundIsRunning()){
	    						EZMaxBackgroundSync.setNeedKilled(true);
	    						waitMainThread();	
	    						Log.d("Background Sync", "Start Quick Sync");
	    					}
	    					
	    					if(mSqliteSync.getSqliteIsRunning()){
	    						mSyncUtil.setNeedKilled(true);
	    						waitMainThread();	
	    					}
	    					
	    					if(!sqliteFlag){
	    						startRegularSync(sName,"");
	    					}else{
	    						startSqliteSync(sName,"");
	    					}
	    				}
	    			});
	        		almQuickSyncDialog.setNeutralButton(getString(R.string.button_full_sync), new DialogInterface.OnClickListener() {


	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					setIsFullSyncFlag(true);		
	    					
	    					if(EZMaxBackgroundSync.getBackgroundIsRunning()){
	    						EZMaxBackgroundSync.setNeedKilled(true);
	    						waitMainThread();
	    						Log.d("Background Sync", "Start Full Sync");
	    					}
	    					
	    					if(mSqliteSync.getSqliteIsRunning()){
	    						mSyncUtil.setNeedKilled(true);
	    						waitMainThread();	
	    						Log.d("Sqlite Sync", "Start Full Sync");
	    					}
	    					
	    					if(!sqliteFlag){
	    						startRegularSync(sName,"");
	    					}else{
	    						startSqliteSync(sName,"");
	    					}	    				
	    							    					
	    				}
	    			});
	        		almQuickSyncDialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    				}
	    			});
	        	        		
	        		if( lastFullSyncTime != -1 )
	        		{
	        			// show dialogs accordingly
	        			if(!autoSyncFlag){
	        				if( (EZMaxXMLUtil.getHasEntityDelta() || EZMaxXMLUtil.getHasSelectionDelta()) )
	        				{
	        					almQuickSyncDialog.show();
	        				}
	        				else
	        				{
	        					almSyncDialog.show();
	        				}
	        			}else{
	        				
	        				if( !sqliteFlag )
	        				{
		        				almQuickSyncDialog.show();	        					
	        				}else{
		        				if( (EZMaxXMLUtil.getHasEntityDelta() || EZMaxXMLUtil.getHasSelectionDelta()) )
		        				{
		        					almQuickSyncDialog.show();
		        				}
		        				else
		        				{
		        					almSyncDialog.show();
		        				}
	        				}
	        				
	        			}

	        		}
	        		else
	        		{
	        			if(!sqliteFlag){
	        				startRegularSync(sName,"");
	        			}else{
	        				startSqliteSync(sName,"");
	        			}
	        		}
	            }
	            catch(Exception ex)
	            {
	            	exAlertMsg(getString(R.string.error_title_sync_error), ex.getMessage() );
	            }
			
		}

		 public void grantPermissions() {
		 	try {
				final int PERMISSION_ALL = 1;
				final String[] PERMISSIONS_ALL = {
						Manifest.permission.INTERNET,
						Manifest.permission.ACCESS_COARSE_LOCATION,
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
						Manifest.permission.GET_ACCOUNTS,
						Manifest.permission.WAKE_LOCK,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.READ_SMS,
						Manifest.permission.RECEIVE_SMS,
						Manifest.permission.BLUETOOTH,
						Manifest.permission.BLUETOOTH_ADMIN
				};

				if (!hasPermissions(this, PERMISSIONS_ALL)) {
					ActivityCompat.requestPermissions(this, PERMISSIONS_ALL, PERMISSION_ALL);
				}
			} catch (Exception e) {
		 		e.printStackTrace();
			}
		}

		@SuppressLint("NewApi")
		public boolean hasPermissions(Context context, String[] permissions) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
				for (String permission : permissions) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}
			return true;
		}
		 
		public static void setIsFullSyncFlag(boolean bState)
		{
			mIsFullSyncFlag = bState;
		}
		
		public static boolean isFullSyncFlag()
		{
			return mIsFullSyncFlag;
		}
		
		public static void setIsRedirectFlag(boolean bState)
		{
			m_urlRedirected = bState;
		}
		
		public static boolean isRedirectFlag()
		{
			return m_urlRedirected;
		}
		
		public static boolean isSslUntrusted()
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			return settings.getBoolean("SslUntrusted", false);
		}
		
		public static boolean needInstallCert()
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			return settings.getBoolean("NeedInstallCert", false);
		}
		
		public static void setIsFromManualSync(boolean bState)
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("ISFROMMANUAL", bState);
			editor.commit();		
		}
		
		public static boolean getIsFromManualSync()
		{
			Context app = EZMaxApplication.getContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
			
			return settings.getBoolean("ISFROMMANUAL", false);
		}
		
		public long currentTime(){
			return System.currentTimeMillis();
		}
		
		public long totalTime(long mStartTime){
			return System.currentTimeMillis()-mStartTime;
			
		}
		
		public long compareInterval(long mScanedTime){
			return System.currentTimeMillis()-mScanedTime;
			
		}

		public void waitMainThread(){
            synchronized (object) {
            	try {
         
            		object.wait();
            		
            	} catch (InterruptedException e) {
            		
            		Log.d("Background Sync", "Main Thread Block");
            	}
            }
		}
		
        public static void notifyMainThread(){
            synchronized (object) {
           
            	object.notifyAll();  
            	Log.d("Background Sync", "Notify Main Thread");
            }
		}
    /**
     * This method will be invoked by the FingerprintHandler. It decrypts the stored
     * credentials and runs the stored callback script with them in the webview.
     */
    @Override
    public void onAuthenticated() {
        try {

            mFingerprintDialog.dismiss();

            SharedPreferences sharedPreferences = getSharedPreferences("credentials",this.MODE_PRIVATE);

            String deCipheredText = "";
            String iv = "";
            String usernameText = "";
            String enciptedText ="";
            usernameText = sharedPreferences.getString("username",null);
            enciptedText = sharedPreferences.getString("password",null);
            iv = sharedPreferences.getString("encryptionIv",null);
            byte[] ivText= Base64.decode(iv, Base64.DEFAULT);
            byte[] enciptedBytes = Base64.decode(enciptedText, Base64.DEFAULT);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key1 = (SecretKey) keyStore.getKey("key", null); //cipher key;


            Cipher decipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            decipher.init(Cipher.DECRYPT_MODE, key1, new IvParameterSpec(ivText));
            byte[] decipheredBytes = decipher.doFinal(enciptedBytes);

            deCipheredText = new String(decipheredBytes, "UTF-8");

            JSONObject doneObject = new JSONObject();
            doneObject.put("username", usernameText);
            doneObject.put("password",deCipheredText);

            String callBackScript=sharedPreferences.getString("TOUCHIDCALLBACK","");
            if (callBackScript != null && callBackScript.length() > 0) {
                mWebView.loadUrl("javascript:" + callBackScript.replace("EZJSONRESULT", doneObject.toString()));
            }

        }
        catch(UserNotAuthenticatedException e){
            Log.d("Exception", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("Exception", e.toString());
        } catch (NoSuchPaddingException e) {
            Log.d("Exception", e.toString());
        } catch (IllegalBlockSizeException e) {
            Log.d("Exception", e.toString());
        } catch (InvalidKeyException e) {
            Log.d("Exception", e.toString());
        } catch (BadPaddingException e) {
            Log.d("Exception", e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            Log.d("Exception", e.toString());
        } catch (UnrecoverableKeyException e) {
            Log.d("Exception", e.toString());
        } catch (KeyStoreException e) {
            Log.d("Exception", e.toString());
        } catch (CertificateException e) {
            Log.d("Exception", e.toString());
        } catch (IOException e) {
            Log.d("Exception", e.toString());
        } catch (Exception e){
            Log.d("Exception", e.toString());
        }

    }

    /**
     * This method is invoked if authentication fails.
     */
    @Override
    public void onError() {
        //Authentication failed.
        Toast.makeText(
                mApp, getString(R.string.finger_print_failed),
                Toast.LENGTH_SHORT
        ).show();
    }
    
    @Override
	public void onLocationChanged(Location location)
	{
		
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
		
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
		
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}

}
