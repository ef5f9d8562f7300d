package com.renreno.emmlogin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.renreno.emmpush.EZMaxJobIntentService;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import stubserver.AppServer;

/** Login as the server's page starts it: an ezmaxlogin:// link in the web screen, or ezprofile through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class EZMaxLoginTaskTest {

    private static AppServer server;
    private Application app;
    private SharedPreferences prefs;
    private WebView web;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openWebScreen() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("hostUrl", server.getHostUrl()).commit();
        EZMaxWebActivity screen = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        web = (WebView) screen.findViewById(R.id.mainWebview);
    }

    private static String loginLink(String path, String username, String password, String callback) throws Exception {
        String jsonParam = new JSONObject().put("username", username).put("password", password).toString();
        return "ezmaxlogin://" + path + "?loginurl=login&jsonParam=" + URLEncoder.encode(jsonParam, "UTF-8")
                + (callback == null ? "" : "&jsCallBack=" + callback);
    }

    /** The page opens url; the main looper runs while the login shows its progress. */
    private void pageOpens(String url) throws Exception {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        for (int i = 0; i < 400 && showingProgress(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(showingProgress());
    }

    private static boolean showingProgress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<String>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void pageLoginStoresTokenAndUserAndStartsPushAndWidget() throws Exception {
        String link = loginLink("app/workorder", "wilson", "wilson1", null);
        pageOpens(link);

        String token = prefs.getString("userToken", "");
        assertEquals(32, token.length());
        assertEquals("http://" + server.getHostUrl() + "/" + link.substring("ezmaxlogin://".length()) + "&token=" + token,
                shadowOf(web).getLastLoadedUrl());
        JSONObject stored = new JSONObject(new EZMaxDBHelper(app).getEMMLoginUserJsonInfo(token));
        assertEquals("WILSON", stored.getString("username"));
        assertEquals("/widget", prefs.getString("widgetWSCall", null));
        assertTrue(prefs.getBoolean("gpsTrackEnabled", false));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(EZMaxJobIntentService.class.getName()));
        assertTrue(started.toString(), started.contains(EZMaxWidgetIntentService.class.getName()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageOrCallsThePageBack() throws Exception {
        pageOpens(loginLink("", "WILSON", "nope", null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(app.getString(R.string.progress_login_failed), shadowOf(alert).getTitle());
        assertEquals("Invalid username or password", shadowOf(alert).getMessage());
        assertEquals("", prefs.getString("userToken", ""));
        assertEquals("http://" + server.getHostUrl(), shadowOf(web).getLastLoadedUrl());

        ShadowAlertDialog.reset();
        pageOpens(loginLink("", "WILSON", "nope", "loginFailed()"));
        assertEquals("javascript:loginFailed()", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void aLinkWithoutLoginUrlIsReportedWithoutAsking() throws Exception {
        pageOpens("ezmaxlogin://app?jsonParam=%7B%7D");
        assertEquals(app.getString(R.string.runtime_login_service_url_not_provided),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", prefs.getString("userToken", ""));
    }

    @Test
    public void profileFromTheBridgeStoresTheUserAndHidesTheWidget() throws Exception {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>();
        form.put("jsonParam", new JSONObject().put("username", "SMITH").put("password", "smith1").toString());
        JSONObject profile = EZMaxHttpUtil.getJSONHttpPost("http://" + server.getHostUrl() + "/login", form);
        EZMaxJavaScriptInterface bridge = (EZMaxJavaScriptInterface) shadowOf(web)
                .getJavascriptInterface(app.getString(R.string.emm_offline_db_javascript_interface_name));

        bridge.callFromAndroid("ezprofile://?jsonParam=" + URLEncoder.encode(profile.toString(), "UTF-8"));

        String token = profile.getString("token");
        assertEquals(token, prefs.getString("userToken", null));
        assertEquals("SMITH", new JSONObject(new EZMaxDBHelper(app).getEMMLoginUserJsonInfo(token)).getString("username"));
        assertTrue(prefs.getBoolean("serverSQLiteEnabled", false));
        assertEquals(15, prefs.getInt("autoSyncInterval", 0));
        assertFalse(prefs.getBoolean("widgetEnabled", true));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(EZMaxJobIntentService.class.getName()));
        assertFalse(started.toString(), started.contains(EZMaxWidgetIntentService.class.getName()));
    }
}
