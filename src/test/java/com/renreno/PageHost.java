package com.renreno;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.EZMapActivity;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import stubserver.AppServer;

/**
 * The page's part, which a WebView under Robolectric leaves to the test: the server it comes from,
 * the links it opens, its bridge calls; and the main looper run while the app works in the background.
 */
public final class PageHost {

    /** What the page passes to the bridge's load(): online, with the work order data source to show. */
    public static final String WORK_ORDER_MAP = "{\"connectionMode\":1,\"dataSourceModules\":[{\"dataSourceId\":\"WO\",\"isLookup\":false}]}";

    private PageHost() {
    }

    /** A class rule: the server replacement runs (on a free port) while the class's tests do; use gets it once started. */
    public static TestRule serving(Consumer<AppServer> use) {
        return new ExternalResource() {
            private AppServer server;

            @Override
            protected void before() throws Throwable {
                server = AppServer.start(0);
                use.accept(server);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Points the hostUrl setting at the server, over http; returns the settings. */
    public static SharedPreferences pointAt(AppServer server) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("hostUrl", server.getHostUrl()).putBoolean("useSecurePort", false).commit();
        return prefs;
    }

    /** The web screen's WebView. */
    public static WebView page(Activity web) {
        return (WebView) web.findViewById(R.id.mainWebview);
    }

    /** What the web screen's WebView loaded last. */
    public static String loadedUrl(Activity web) {
        return shadowOf(page(web)).getLastLoadedUrl();
    }

    /** The page opens url: the WebView's client gets it; true when the app caught it. */
    public static boolean open(WebView page, String url) {
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The page opens url, the app catches it and the main looper runs. Returns what the WebView loaded last. */
    public static String follow(WebView page, String url) {
        assertTrue(open(page, url));
        shadowOf(getMainLooper()).idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The JS bridge the app gave the WebView. */
    public static EZMaxJavaScriptInterface bridge(WebView page) {
        return (EZMaxJavaScriptInterface) shadowOf(page).getJavascriptInterface(
                RuntimeEnvironment.getApplication().getString(R.string.emm_offline_db_javascript_interface_name));
    }

    /** The page calls the bridge's load(param); returns the map screen the web screen opens. */
    public static EZMapActivity openMap(EZMaxWebActivity web, String param) {
        bridge(page(web)).load(param);
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals(EZMapActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(EZMapActivity.class, opened).setup().get();
    }

    /** The message of the alert shown last, or null. */
    public static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Runs the main looper, sleepMillis apart, until done holds or it was run times times. */
    public static void idleUntil(int times, long sleepMillis, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < times && !done.call(); i++) {
            Thread.sleep(sleepMillis);
            shadowOf(getMainLooper()).idle();
        }
    }
}
