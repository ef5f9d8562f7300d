package com.renreno.emmlogin;

import static com.renreno.PageHost.bridge;
import static com.renreno.PageHost.idleUntil;
import static com.renreno.PageHost.open;
import static com.renreno.PageHost.page;
import static com.renreno.PageHost.pointAt;
import static com.renreno.PageHost.serving;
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
import android.webkit.WebView;

import com.renreno.emmpush.EZMaxJobIntentService;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmaxwidget.EZMaxWidgetIntentService;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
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

    @ClassRule
    public static final TestRule SERVING = serving(s -> server = s);

    /**
     * pointAt runs before the activity is built, so the settings already hold the stub server's
     * host when the web screen is set up.
     */
    @Before
    public void openWebScreen() {
        app = RuntimeEnvironment.getApplication();
        prefs = pointAt(server);
        web = page(Robolectric.buildActivity(EZMaxWebActivity.class).setup().get());
    }

    /** The page opens url; the main looper runs while the login shows its progress. */
    private void pageOpens(String url) throws Exception {
        // Fails unless the WebView client catches the link instead of letting the WebView load it.
        assertTrue(open(web, url));
        // Up to 400 runs, 10 ms apart, which is about four seconds. The loop stops as soon as no
        // ProgressDialog is showing, and the check runs before each run.
        idleUntil(400, 10, () -> !showingProgress());
        assertFalse(showingProgress());
    }

    private static boolean showingProgress() {
        // Only a ProgressDialog that is still showing counts; one shown and then dismissed does
        // not.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<String>();
        // Keeps each started intent's component class name, so the tests can compare them with the
        // service classes.
        for (Intent i : LoginFlow.startedServices()) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void pageLoginStoresTokenAndUserAndStartsPushAndWidget() throws Exception {
        String link = LoginFlow.link("app/workorder", "wilson", "wilson1", null);
        pageOpens(link);

        // The empty default makes a missing token fail the length check below instead of throwing.
        String token = prefs.getString("userToken", "");
        assertEquals(32, token.length());
        assertEquals("http://" + server.getHostUrl() + "/" + link.substring("ezmaxlogin://".length()) + "&token=" + token,
                shadowOf(web).getLastLoadedUrl());
        JSONObject stored = new JSONObject(new EZMaxDBHelper(app).getEMMLoginUserJsonInfo(token));
        // The link gives "wilson", yet the stored user is upper case.
        assertEquals("WILSON", stored.getString("username"));
        assertEquals("/widget", prefs.getString("widgetWSCall", null));
        assertTrue(prefs.getBoolean("gpsTrackEnabled", false));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(EZMaxJobIntentService.class.getName()));
        assertTrue(started.toString(), started.contains(EZMaxWidgetIntentService.class.getName()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageOrCallsThePageBack() throws Exception {
        // No callback is given, so the failure shows as an alert and the WebView goes back to the
        // server's root.
        pageOpens(LoginFlow.link("", "WILSON", "nope", null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(app.getString(R.string.progress_login_failed), shadowOf(alert).getTitle());
        assertEquals("Invalid username or password", shadowOf(alert).getMessage());
        assertEquals("", prefs.getString("userToken", ""));
        assertEquals("http://" + server.getHostUrl(), shadowOf(web).getLastLoadedUrl());

        // Clears the first alert, so the checks below see only what the second login shows.
        ShadowAlertDialog.reset();
        pageOpens(LoginFlow.link("", "WILSON", "nope", "loginFailed()"));
        // With a callback, the failure is handed to the page as a javascript: URL.
        assertEquals("javascript:loginFailed()", shadowOf(web).getLastLoadedUrl());
        // The latest dialog is still the progress one, so no failure alert was shown this time.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void aLinkWithoutLoginUrlIsReportedWithoutAsking() throws Exception {
        // jsonParam is an empty JSON object, so the app has no login URL and reports that without
        // showing a prompt.
        pageOpens("ezmaxlogin://app?jsonParam=%7B%7D");
        assertEquals(app.getString(R.string.runtime_login_service_url_not_provided),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("", prefs.getString("userToken", ""));
    }

    @Test
    public void profileFromTheBridgeStoresTheUserAndHidesTheWidget() throws Exception {
        LinkedHashMap<String, String> form = new LinkedHashMap<String, String>();
        form.put("jsonParam", new JSONObject().put("username", "SMITH").put("password", "smith1").toString());
        // Gets the profile straight from the server's /login, then passes it URL-encoded through
        // the bridge, as the page would.
        JSONObject profile = EZMaxHttpUtil.getJSONHttpPost("http://" + server.getHostUrl() + "/login", form);
        bridge(web).callFromAndroid("ezprofile://jsonParam=" + URLEncoder.encode(profile.toString(), "UTF-8"));

        String token = profile.getString("token");
        assertEquals(token, prefs.getString("userToken", null));
        assertEquals("SMITH", new JSONObject(new EZMaxDBHelper(app).getEMMLoginUserJsonInfo(token)).getString("username"));
        // These values come from the profile the server returns for SMITH.
        assertTrue(prefs.getBoolean("serverSQLiteEnabled", false));
        assertEquals(15, prefs.getInt("autoSyncInterval", 0));
        assertFalse(prefs.getBoolean("widgetEnabled", true));
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(EZMaxJobIntentService.class.getName()));
        // The widget is off in this profile, so its service must not start, while push still does.
        assertFalse(started.toString(), started.contains(EZMaxWidgetIntentService.class.getName()));
    }
}
