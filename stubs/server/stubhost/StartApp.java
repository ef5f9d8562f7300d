// Stand-in for the device: the host that starts the app under Robolectric (not a test of the app).
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstubserver.port=8089]
//      [-Dstubhost.open=<a URL the page opens, e.g. its sign-in link>]
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import stubserver.AppServer;

/**
 * Starts the server replacement, points the app's hostUrl setting at it, launches the manifest's
 * MAIN/LAUNCHER activity, runs the main looper, follows the activities it starts and prints what
 * the screen shows. Under Robolectric a WebView runs no page: the URL the page's script would open
 * (stubhost.open) is handed to the web screen's WebViewClient, as the WebView does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long WAIT_MS = 10000;

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start(Integer.getInteger("stubserver.port", 0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hostUrl", server.getHostUrl()).commit();
            System.out.println("Server replacement: http://" + server.getHostUrl() + "/");

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = follow(app, launch);
            print(screen);

            String open = System.getProperty("stubhost.open", "");
            WebView web = find(screen.getWindow().getDecorView(), WebView.class);
            if (open.length() > 0 && web != null) {
                System.out.println("The page opens: " + open);
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, open);
                // the app answers on its own threads (AsyncTasks): run the main looper while it shows progress
                long end = System.currentTimeMillis() + WAIT_MS;
                while (System.currentTimeMillis() < end && busy()) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                    Thread.sleep(50);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Activity next = follow(app, null);
                print(next != null ? next : screen);
            }
        } finally {
            server.stop();
        }
    }

    /** True while a progress dialog is showing. */
    private static boolean busy() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Starts intent (or takes the next started activity), and follows each activity it starts in turn. */
    private static Activity follow(Application app, Intent intent) throws Exception {
        Activity current = null;
        for (int i = 0; i < 10; i++) {
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent == null) {
                break;
            }
            android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (intent.getComponent() == null && resolved == null) {
                System.out.println("Asked for (no activity of the app answers): " + intent);
                intent = null;
                continue;
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolved.activityInfo.name;
            System.out.println("Started: " + name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            current = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = null;
        }
        return current;
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finishing)" : ""));
        System.out.println("  title: " + screen.getTitle());
        StringBuilder texts = new StringBuilder();
        texts(screen.getWindow().getDecorView(), texts);
        System.out.println("  texts:" + (texts.length() == 0 ? " (none)" : texts));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                StringBuilder dialogTexts = new StringBuilder();
                texts(d.getWindow().getDecorView(), dialogTexts);
                System.out.println("  dialog:" + dialogTexts);
            }
        }
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        if (web != null) {
            System.out.println("  WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        }
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" [").append(((TextView) v).getText()).append("]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
