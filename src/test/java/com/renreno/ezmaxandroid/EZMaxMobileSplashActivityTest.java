package com.renreno.ezmaxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class EZMaxMobileSplashActivityTest {

    private static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The URL the web screen loads when started with the settings as they are. */
    private static String webScreenUrl() {
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.mainWebview)).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensTheWebScreenOnTheServerUrl() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hostUrl", server.getHostUrl()).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EZMaxMobileSplashActivity.class.getName(), launch.getComponent().getClassName());

        EZMaxMobileSplashActivity splash = Robolectric.buildActivity(EZMaxMobileSplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        assertEquals(EZMaxWebActivity.class.getName(), next.getComponent().getClassName());

        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class, next).setup().get();
        assertEquals("http://" + server.getHostUrl(),
                shadowOf((WebView) web.findViewById(R.id.mainWebview)).getLastLoadedUrl());
    }

    @Test
    public void securePortOrSchemeInTheHostChoosesHttps() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("hostUrl", "emm.example.com:8443").putBoolean("useSecurePort", true).commit();
        assertEquals("https://emm.example.com:8443", webScreenUrl());

        // a scheme typed into the host wins over the checkbox and is stored as the checkbox
        prefs.edit().putString("hostUrl", "HTTP://emm.example.com/emm").putBoolean("useSecurePort", true).commit();
        assertEquals("http://emm.example.com/emm", webScreenUrl());
        assertEquals("emm.example.com/emm", prefs.getString("hostUrl", null));
        assertFalse(prefs.getBoolean("useSecurePort", true));

        prefs.edit().putString("hostUrl", "https://emm.example.com").putBoolean("useSecurePort", false).commit();
        assertEquals("https://emm.example.com", webScreenUrl());
        assertTrue(prefs.getBoolean("useSecurePort", false));
    }
}
