package com.renreno.ezmaxwidget;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renreno.emmlogin.EZMaxLoginUtil;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.net.URLEncoder;

/**
 * Refreshes the home-screen widget: fetches the user's dashboard (FAVORITEAPPARR, QUICKINSERTARR,
 * OFFLINESYNCOBJ) from the server call stored at login under "widgetWSCall" and hands it to
 * EZMaxLoginUtil.storeWidgetInfo. Started with no extras.
 */
public class EZMaxWidgetIntentService extends IntentService {

    public EZMaxWidgetIntentService() {
        super("EZMaxWidgetIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String serverUrl = (appPrefs.getBoolean("useSecurePort", false) ? "https://" : "http://")
                    + appPrefs.getString("hostUrl", "");
            // Joined to the server URL as the GPS track call is.
            String widgetWSCall = appPrefs.getString("widgetWSCall", "");
            if (!widgetWSCall.startsWith("/")) {
                widgetWSCall = "/" + widgetWSCall;
            }
            String url = serverUrl + widgetWSCall + (widgetWSCall.contains("?") ? "&" : "?")
                    + "token=" + URLEncoder.encode(appPrefs.getString("userToken", ""), "UTF-8");
            // A failed call gives null, which storeWidgetInfo only logs: the widget keeps its state.
            new EZMaxLoginUtil(this).storeWidgetInfo(EZMaxHttpUtil.getJSONService(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
