/*
 * Checks fingerprint login on the web screen against one stub server shared by the class.
 * Registering stores the user name in the credentials preferences and keeps the password out of
 * them in plain form. A successful fingerprint hands the stored user to the page's callback; a
 * failed finger or Touch ID turned off hands nothing. AndroidKeyStoreStandIn is installed before
 * each screen is built and removed after each test, and ShadowFingerprintManager supplies
 * hardware, enrolment and match results. ShadowPageLog records every loaded URL, because the last
 * test needs scripts that are not the last one loaded.
 */
package com.renreno.ezmaxandroid;

import static com.renreno.PageHost.open;
import static com.renreno.PageHost.page;
import static com.renreno.PageHost.pointAt;
import static com.renreno.PageHost.serving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.webkit.WebView;

import com.renreno.emmlogin.LoginFlow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/** Touch ID login: eztouchidregister:// stores the user under an AndroidKeyStore key, eztouchid:// hands it back. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest {

    private static AppServer server;
    private EZMaxWebActivity web;
    private WebView page;

    /** A WebView that keeps every URL loaded into it, as the page would run each script in turn. */
    @Implements(WebView.class)
    public static class ShadowPageLog extends ShadowWebView {
        /**
         * Every URL passed to loadUrl, in order; calling super keeps the shadow's last-loaded URL
         * working for other checks.
         */
        final List<String> loaded = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    @ClassRule
    public static final TestRule SERVING = serving(s -> server = s);

    @Before
    public void openWebScreen() {
        // Installed before the screen is built and removed again in removeKeyStore after each
        // test.
        AndroidKeyStoreStandIn.install();
        pointAt(server);
        web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        page = page(web);
    }

    @After
    public void removeKeyStore() {
        AndroidKeyStoreStandIn.uninstall();
    }

    private void register(boolean enable, String user, String password) throws Exception {
        String jsonParam = new JSONObject().put("user", new JSONObject().put("username", user).put("password", password)).toString();
        // enableTouchID goes as a plain query flag; the user goes as URL-encoded JSON under
        // jsonParam.
        open(page, "eztouchidregister://?enableTouchID=" + enable + "&jsonParam=" + URLEncoder.encode(jsonParam, "UTF-8"));
    }

    private ShadowFingerprintManager fingerprints() {
        // The shadow of the screen's FingerprintManager, through which tests set hardware,
        // enrolment and the match outcome.
        return Shadow.extract(web.getSystemService(FingerprintManager.class));
    }

    @Test
    public void registeredFingerprintHandsThePageTheStoredUser() throws Exception {
        LoginFlow.login("wilson", "wilson1");
        register(true, "wilson", "wilson1");
        SharedPreferences credentials = web.getSharedPreferences("credentials", 0);
        assertEquals("wilson", credentials.getString("username", null));
        // The stored password must not contain the plain text; the next steps show it can still be
        // recovered.
        assertFalse(credentials.getString("password", "").contains("wilson1"));

        open(page, "eztouchid://?jsCallback=" + URLEncoder.encode("touchLogin(EZJSONRESULT)", "UTF-8"));
        // On a match, EZJSONRESULT in jsCallback is replaced by the stored user's JSON and the
        // script is loaded into the page.
        fingerprints().authenticationSucceeds();

        String handed = shadowOf(page).getLastLoadedUrl();
        assertEquals("javascript:touchLogin({\"username\":\"wilson\",\"password\":\"wilson1\"})", handed);
        JSONObject user = new JSONObject(handed.substring("javascript:touchLogin(".length(), handed.length() - 1));
        // The handed credentials are proved by logging in with them.
        LoginFlow.login(user.getString("username"), user.getString("password"));
    }

    @Test
    public void unknownFingerOrTouchIdOffGivesThePageNothing() throws Exception {
        register(true, "wilson", "wilson1");
        String before = shadowOf(page).getLastLoadedUrl();
        open(page, "eztouchid://?jsCallback=touchLogin(EZJSONRESULT)");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        // A failed match only shows a toast; the prompt stays open until cancelled, and the page
        // gets no new URL.
        fingerprints().authenticationFails();
        assertEquals(web.getString(R.string.finger_print_failed), ShadowToast.getTextOfLatestToast());
        prompt.findViewById(R.id.fingerprint_cancel).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(before, shadowOf(page).getLastLoadedUrl());

        // Reset so the null check below sees only dialogs opened after this point.
        ShadowAlertDialog.reset();
        register(false, "wilson", "wilson1");
        open(page, "eztouchid://?jsCallback=touchLogin(EZJSONRESULT)");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(before, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = ShadowPageLog.class)
    public void pageLearnsWhetherTouchIdCanBeUsed() {
        ShadowPageLog log = Shadow.extract(page);
        // After each finished page the script is told whether fingerprint login can be used; the
        // shadow's defaults give false.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://" + server.getHostUrl());
        assertTrue(log.loaded.contains("javascript:enableNativeAppFeatures({\"touchIDEnabled\":false,\"type\":\"ANDROID\",\"nfcEnabled\":false})"));

        fingerprints().setIsHardwareDetected(true);
        fingerprints().setHasEnrolledFingerprints(true);
        shadowOf(web.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://" + server.getHostUrl());
        // With hardware, an enrolled finger and a secure lock screen all set, the same call
        // reports true.
        assertTrue(log.loaded.contains("javascript:enableNativeAppFeatures({\"touchIDEnabled\":true,\"type\":\"ANDROID\",\"nfcEnabled\":false})"));
    }
}
