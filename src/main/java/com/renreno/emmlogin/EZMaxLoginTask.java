package com.renreno.emmlogin;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.renreno.emmpush.EZMaxJobIntentService;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmaxwidget.WidgetProvider;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background Async Task to Login User, and to download the user info JSON from login request
 **/
public class EZMaxLoginTask extends AsyncTask<String, String, String> {

	/**
	 * Used for preferences, string resources, the database helper, service starts and widget
	 * updates, and as the owner of the progress dialog.
	 */
	private Context mAppContext = null;

	private String mEZMaxMobileSvrURL = null;

	// Progress Dialog
	private ProgressDialog pDialog;

	/**
	 * Filled by storeEMMUserInfoToDB and read when building the home URL and in onPostExecute; it
	 * is non-null whenever doInBackground returns a URL, because storing throws on a missing
	 * token.
	 */
	private String mLoginUserToken = null;

	/**
	 * Decides in onPostExecute whether a failure goes to onLoginFailed or onError; becomes null
	 * when the link has no jsCallBack parameter.
	 */
	private String mCallBack = "";

	/**
	 * Message of the exception caught in doInBackground, passed to onError; stays null on success.
	 */
	private String mErrMsg = null;

	private IEZMaxLoginProgressListener progressListener = null;

	public EZMaxLoginTask(Context context, IEZMaxLoginProgressListener listener) {

		mAppContext = context;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		if (preferences.getBoolean("useSecurePort", false)) {
			mEZMaxMobileSvrURL = "https://" + preferences.getString("hostUrl", "");
		} else {
			mEZMaxMobileSvrURL = "http://" + preferences.getString("hostUrl", "");
		}

		progressListener = listener;
	}

	/**
	 * Before starting background thread Show Progress Dialog
	 */
	@Override
	protected void onPreExecute() {
		// Indeterminate and not cancelable, so it stays up until dismissed after a failure or in
		// onPostExecute.
		pDialog = ProgressDialog.show(mAppContext, null, mAppContext.getString(R.string.progress_logging_in_please_wait), true, false);

	}


	/**
	 * Request login, and get user info JSON
	 */
	@Override
	protected String doInBackground(String... params) {

		String ezmaxURL = null;
		String jsonParam = null;
		try {

			String urlString = params[0].replace("ezmaxlogin://", "");

			if (urlString.startsWith("/"))
				urlString = mEZMaxMobileSvrURL + urlString;
			else
				urlString = mEZMaxMobileSvrURL + "/" + urlString;


			// Parse the URL for the needed parameters for login
			Map<String, String> mapURLParam = EZMaxHttpUtil.parseQueryParameters(urlString, "UTF-8");

			String loginWebURL = mapURLParam.get("loginurl");

			jsonParam = mapURLParam.get("jsonParam");

			String jsCallBack = mapURLParam.get("jsCallBack");
			// Saved before the validation checks so onPostExecute can route a failure that happens
			// in any later step.
			mCallBack = jsCallBack;

			// Validation failures throw into the outer catch, which records the message and leaves
			// the result null.
			if (loginWebURL == null || loginWebURL.length() == 0)
				throw new RuntimeException(mAppContext.getString(R.string.runtime_login_service_url_not_provided));

			if (jsonParam == null || jsonParam.length() == 0)
				throw new RuntimeException(mAppContext.getString(R.string.runtime_user_login_info_not_provided));

			// loginurl is taken as relative to the server, so "svc/login" becomes base +
			// "/svc/login".
			loginWebURL = mEZMaxMobileSvrURL + "/" + loginWebURL;


			// Building Parameters
			LinkedHashMap<String, String> params1 = new LinkedHashMap<String, String>();
			// LinkedHashMap keeps insertion order, so jsonParam comes before deviceType.
			params1.put("jsonParam", jsonParam);
			params1.put("deviceType", "ANDROID");


			// getting JSON Object from URL
			JSONObject json = null;
			try {
				// A null response and a response with an "errMsg" key both count as a failed
				// login.
				json = EZMaxHttpUtil.getJSONHttpPost(loginWebURL, params1);

				if (json == null) {
					throw new RuntimeException(mAppContext.getString(R.string.runtime_user_info_not_return));
				}

				if (json.has("errMsg")) {
					throw new RuntimeException(json.getString("errMsg"));
				}
			} catch (Exception e) {
				// With a callback, a failed post returns null without setting mErrMsg, so
				// onPostExecute calls onLoginFailed("javascript:" + callback); without one, the
				// message is rethrown to the outer catch and reaches onError.
				if (jsCallBack != null && jsCallBack.length() > 0) {
					return null;
				} else {
					throw new RuntimeException(e.getMessage());
				}
			}


			// Store userCredentials (username and token) to DB
			storeEMMUserInfoToDB(json);

			// Set user preferences using nativeAppSettings from json
			setUserNativeAppPreferences(json);

			// Set push notification user alias and tags
			setUserPushAliasTags(json);

			// Register webservices for push notification
			String pushInfo = json.toString();
			// The push service receives the whole login response as a string extra.
			registerAWSPushService(pushInfo);

			//Check if the user configured to show the native widget.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			// Read after setUserNativeAppPreferences has committed, so a widgetEnabled value sent
			// by the server applies to this login.
			boolean widgetEnabledVal = preferences.getBoolean("widgetEnabled", false);
			if (widgetEnabledVal) {
				registerWidget();
			} else {
				hideWidget();
			}

			// Build the url to EZMax HomePage, or the javascript callback when one was given.
			String homeURL = urlString + "&token=" + URLEncoder.encode(mLoginUserToken, "UTF-8");
			// Appending "&token=" works because the URL already has a query string, since loginurl
			// was required; with jsCallBack "done()" the result is "javascript:done()" instead.
			if (jsCallBack != null && jsCallBack.length() != 0)
				ezmaxURL = "javascript:" + jsCallBack;
			else
				ezmaxURL = homeURL;

		} catch (Exception e) {
			// Also catches failures from storing, preferences or push setup after a successful
			// post; when a callback was given, onPostExecute still routes to onLoginFailed, not
			// onError.
			pDialog.dismiss();
			mErrMsg = e.getMessage();
		}


		return ezmaxURL;
	}

	/**
	 * Starts EZMaxJobIntentService with the login JSON under the "JSONUSERINFO" extra.
	 */
	private void registerAWSPushService(String jsonUserInfo) {
		Intent intent = new Intent(mAppContext, EZMaxJobIntentService.class);
		intent.putExtra("JSONUSERINFO", jsonUserInfo);
		mAppContext.startService(intent);
	}

	private void registerWidget() {

		Intent intent = new Intent(mAppContext, EZMaxWidgetIntentService.class);
		mAppContext.startService(intent);

	}

	/**
	 * Hides the widget layout on every placed instance of WidgetProvider, because updateAppWidget
	 * is given the provider's ComponentName.
	 */
	public void hideWidget() {
		RemoteViews ezmaxRemoteViews = new RemoteViews(mAppContext.getPackageName(), R.layout.widget_layout);
		ComponentName ezmaxWidget = new ComponentName(mAppContext, WidgetProvider.class);
		ezmaxRemoteViews.setViewVisibility(R.id.widgetLayout, View.INVISIBLE);
		AppWidgetManager ezmaxWidgetManager = AppWidgetManager.getInstance(mAppContext);
		ezmaxWidgetManager.updateAppWidget(ezmaxWidget, ezmaxRemoteViews);
	}

	/**
	 * Updating progress bar
	 */
	protected void onProgressUpdate(String... message) {
		// Forwards only the first message, so callers must pass at least one.
		progressListener.onProgressUpdate(message[0]);
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 **/
	@Override
	protected void onPostExecute(String ezMaxURL) {
		pDialog.dismiss();
		EZMaxDBHelper ezmaxDBHelper = new EZMaxDBHelper(mAppContext);

		if (ezMaxURL != null && ezMaxURL.length() > 0) {
			// The flag is true when the new token matches the owner token of the offline data in
			// the database, ignoring case.
			progressListener.onLoginSuccess(ezMaxURL, mLoginUserToken.equalsIgnoreCase(ezmaxDBHelper.getOfflineDataOwnerToken()));

		} else if (mCallBack == null || mCallBack.length() == 0) {
			progressListener.onError(mErrMsg);
		} else {
			progressListener.onLoginFailed("javascript:" + mCallBack);
		}
	}

	/*****************************************************************************************
	 * Extract username and token from the JSON object, and store it in database.
	 *
	 * @param json The JSONObject
	 *****************************************************************************************/
	private void storeEMMUserInfoToDB(JSONObject json) {

		try {

			EZMaxDBHelper ezmaxDBHelper = new EZMaxDBHelper(mAppContext);

			String username = null;
			username = json.optString("username", null);
			// optString with a null fallback returns null for a missing key, so absent and empty
			// values both fail the check below.
			mLoginUserToken = json.optString("token", null);

			if (username == null || username.length() == 0 || mLoginUserToken == null || mLoginUserToken.length() == 0)
				throw new RuntimeException(mAppContext.getString(R.string.runtime_user_login_info_missing));

			// Insert user info to local database 
			ezmaxDBHelper.storeEMMUserCredentials(username, null, mLoginUserToken, json.toString());


		} catch (Exception e) {
			// Rewrapped with the same message so that doInBackground records it as mErrMsg.
			throw new RuntimeException(e.getMessage());

		}
	}

	/*****************************************************************************************
	 * Extract userNativeAppSettings from the JSON object, and set app preferences values.
	 *
	 * @param json The JSONObject
	 *****************************************************************************************/
	private void setUserNativeAppPreferences(JSONObject json) {

		try {

			// Read again here and saved as the "userToken" preference.
			String userToken = json.optString("token", null);

			String deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			boolean autoSyncEnabled = false;
			boolean sqLite = false;
			boolean txPolling = false;
			boolean videoEnabled = false;
			boolean serverAllowsNullEnabled = false;
			// Defaults used only for keys that cannot be found; see the else branch for the values
			// used when nativeAppSettings is absent.
			boolean cellularEnabled = true;
			String autoSyncInterval = "";
			boolean widgetEnabled = true;
			String userWidgetWSCall = "";
			boolean gpsTrackEnabled = false;
			String gpsTrackWSCall = "";
			String gpsTrackInterval = "";

			// Check if the native app settings exist in the JSON from server
			if (json.has("nativeAppSettings")) {
				JSONObject jsonObj1 = json.getJSONObject("nativeAppSettings");

				String autoSyncEnabledStr = jsonObj1.optString("autoSyncEnabled", null);
				// optString turns a JSON boolean true into "true", so both true and "TRUE" enable
				// a flag.
				if (autoSyncEnabledStr != null && autoSyncEnabledStr.equalsIgnoreCase("true")) {
					autoSyncEnabled = true;
				}

				// The interval is read only when auto-sync is on.
				if (autoSyncEnabled && jsonObj1.has("autoSyncInterval"))
					autoSyncInterval = jsonObj1.getString("autoSyncInterval");

				String sqliteEnabledStr = jsonObj1.optString("sqliteEnabled", null);
				if (sqliteEnabledStr != null && sqliteEnabledStr.equalsIgnoreCase("true")) {
					sqLite = true;
				}

				String txPollingEnabledStr = jsonObj1.optString("txPollingEnabled", null);
				if (txPollingEnabledStr != null && txPollingEnabledStr.equalsIgnoreCase("true")) {
					txPolling = true;
				}


				String videoEnabledStr = jsonObj1.optString("videoEnabled", null);
				if (videoEnabledStr != null && videoEnabledStr.equalsIgnoreCase("true")) {
					videoEnabled = true;
				}

				if (jsonObj1.has("serverAllowsNull")) {
					String serverAllowsNull = jsonObj1.getString("serverAllowsNull");
					if (serverAllowsNull != null && serverAllowsNull.equalsIgnoreCase("true")) {
						serverAllowsNullEnabled = true;
					}
				}

				// Unlike the defaults above, cellular, widget and GPS tracking become false when
				// nativeAppSettings exists but omits the key.
				String cellularEnabledStr = jsonObj1.optString("cellularEnabled", null);
				if (cellularEnabledStr != null && cellularEnabledStr.equalsIgnoreCase("true")) {
					cellularEnabled = true;
				} else {
					cellularEnabled = false;
				}

				String widgetEnabledStr = jsonObj1.optString("widgetEnabled", null);
				if (widgetEnabledStr != null && widgetEnabledStr.equalsIgnoreCase("true")) {
					widgetEnabled = true;
				} else {
					widgetEnabled = false;
				}

				userWidgetWSCall = jsonObj1.optString("widgetWebServiceURL", "");

				String gpsTrackEnabledStr = jsonObj1.optString("gpsTrackEnabled", null);
				if (gpsTrackEnabledStr != null && gpsTrackEnabledStr.equalsIgnoreCase("true")) {
					gpsTrackEnabled = true;
				} else {
					gpsTrackEnabled = false;
				}

				gpsTrackWSCall = jsonObj1.optString("gpsSendWebServiceURL", "");
				gpsTrackInterval = jsonObj1.optString("gpsTrackInterval", "");

			} else {

				widgetEnabled = true;
				gpsTrackEnabled = false;
				gpsTrackInterval = "";
				sqLite = false;
				autoSyncEnabled = false;
				autoSyncInterval = "";
				cellularEnabled = true;
				// txPolling is true here but false when nativeAppSettings exists without
				// txPollingEnabled.
				txPolling = true;
				serverAllowsNullEnabled = false;
				videoEnabled = false;
			}


			// Save the settings to the default shared preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("autoSyncEnabled", autoSyncEnabled);
			editor.putBoolean("videoEnabled", videoEnabled);
			editor.putBoolean("cellularEnabled", cellularEnabled);
			// An empty interval keeps any stored value; a non-numeric one such as "15min" makes
			// parseInt throw, which aborts the login.
			if (autoSyncInterval != null && !autoSyncInterval.equalsIgnoreCase("")) {
				editor.putInt("autoSyncInterval", Integer.parseInt(autoSyncInterval));
			}
			editor.putBoolean("serverSQLiteEnabled", sqLite);
			editor.putBoolean("txPollingEnabled", txPolling);
			editor.putString("deviceId", deviceId);
			editor.putBoolean("serverAllowsNullEnabled", serverAllowsNullEnabled);
			editor.putBoolean("widgetEnabled", widgetEnabled);
			editor.putString("widgetWSCall", userWidgetWSCall);
			editor.putBoolean("gpsTrackEnabled", gpsTrackEnabled);
			editor.putString("gpsTrackWSCall", gpsTrackWSCall);
			editor.putString("gpsTrackInterval", gpsTrackInterval);
			editor.putString("userToken", userToken);
			// commit writes synchronously, so the widgetEnabled check in doInBackground sees the
			// new value.
			editor.commit();


		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());

		}
	}

	/*****************************************************************************************
	 * Extract user alias and tags from the JSON object.
	 *
	 * @param json The JSONObject
	 *****************************************************************************************/
	private void setUserPushAliasTags(JSONObject json) {

		try {

			// optString without a fallback returns "" for a missing key.
			String aliasStr = json.optString("alias");
			if (aliasStr != null && !aliasStr.equalsIgnoreCase("")) {
			}

			Set<String> tagSet = new HashSet<String>();

			// tags must be a JSON array, or getJSONArray throws and the login fails; empty strings
			// are skipped and duplicates collapse in the set.
			if (json.has("tags")) {
				JSONArray tags = json.getJSONArray("tags");
				for (int i = 0; i < tags.length(); i++) {
					String tagi = tags.getString(i);
					if (tagi != null && tagi.length() > 0) {
						tagSet.add(tagi);
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());

		}
	}

}
