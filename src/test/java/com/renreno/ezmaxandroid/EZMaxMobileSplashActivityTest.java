/*
 * Checks, under Robolectric, that the app's launcher entry leads to the web screen and that the
 * web screen builds its URL from the stored host settings. One stub server serves the whole class:
 * the class rule starts it and hands it to the static field. pointAt then points the app at that
 * server before any screen starts. The second test writes the host and secure-port preferences
 * directly. It then reads back both the URL the screen loaded and how the screen rewrote those
 * preferences.
 */
package com.renreno.ezmaxandroid;

import static com.renreno.PageHost.loadedUrl;
import static com.renreno.PageHost.pointAt;
import static com.renreno.PageHost.serving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class EZMaxMobileSplashActivityTest {

    /**
     * Set by the class rule's callback once the server is up; it is static because the rule runs
     * before any test instance exists.
     */
    private static AppServer server;

    @ClassRule
    public static final TestRule SERVING = serving(s -> server = s);

    /** The URL the web screen loads when started with the settings as they are. */
    private static String webScreenUrl() {
        // Builds a new web screen through create, start and resume on each call, so every call
        // reads the preferences as they stand at that moment.
        return loadedUrl(Robolectric.buildActivity(EZMaxWebActivity.class).setup().get());
    }

    @Test
    public void launcherOpensTheWebScreenOnTheServerUrl() {
        Application app = RuntimeEnvironment.getApplication();
        pointAt(server);
        // The manifest's launcher entry must name the splash screen; if it didn't, the rest of
        // this path would never run.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EZMaxMobileSplashActivity.class.getName(), launch.getComponent().getClassName());

        EZMaxMobileSplashActivity splash = Robolectric.buildActivity(EZMaxMobileSplashActivity.class, launch).setup().get();
        // The splash screen starts the web screen and finishes itself during setup, so the intent
        // is already queued when setup returns.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(EZMaxWebActivity.class.getName(), next.getComponent().getClassName());

        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class, next).setup().get();
        // With no scheme typed and no secure flag set, the screen uses http followed by the host
        // URL as stored.
        assertEquals("http://" + server.getHostUrl(), loadedUrl(web));
    }

    @Test
    public void securePortOrSchemeInTheHostChoosesHttps() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A host with no scheme and the checkbox on gives https, and the port stays in the URL.
        prefs.edit().putString("hostUrl", "emm.example.com:8443").putBoolean("useSecurePort", true).commit();
        assertEquals("https://emm.example.com:8443", webScreenUrl());

        // a scheme typed into the host wins over the checkbox and is stored as the checkbox
        prefs.edit().putString("hostUrl", "HTTP://emm.example.com/emm").putBoolean("useSecurePort", true).commit();
        // The scheme is matched without regard to case and loaded in lower case; the path after
        // the host is kept.
        assertEquals("http://emm.example.com/emm", webScreenUrl());
        assertEquals("emm.example.com/emm", prefs.getString("hostUrl", null));
        assertFalse(prefs.getBoolean("useSecurePort", true));

        prefs.edit().putString("hostUrl", "https://emm.example.com").putBoolean("useSecurePort", false).commit();
        assertEquals("https://emm.example.com", webScreenUrl());
        assertTrue(prefs.getBoolean("useSecurePort", false));
    }
}
