package com.renreno.emmlogin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renreno.PageHost;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A login as the web screen runs it when the page opens an ezmaxlogin:// link: EZMaxLoginTask
 * against the server at the hostUrl setting.
 */
public class LoginFlow {

    /** Logs in and answers the services the login started (push registration, widget refresh). */
    public static List<Intent> login(String username, String password) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] outcome = new String[1];
        IEZMaxLoginProgressListener listener = new IEZMaxLoginProgressListener() {
            public void onProgressUpdate(String... message) {
            }

            public void onLoginSuccess(String ezmaxweburl, boolean syncFlag) {
                outcome[0] = ezmaxweburl;
            }

            public void onLoginFailed(String callBack) {
                outcome[0] = "failed " + callBack;
            }

            public void onError(String callBack) {
                outcome[0] = "failed " + callBack;
            }
        };
        new EZMaxLoginTask(screen, listener).execute(link("", username, password, null));
        PageHost.idleUntil(400, 25, () -> outcome[0] != null);
        assertTrue(String.valueOf(outcome[0]), outcome[0] != null && !outcome[0].startsWith("failed"));
        return startedServices();
    }

    /** The page's ezmaxlogin:// link to the server's login for the user, with its callback if not null. */
    public static String link(String path, String username, String password, String callback) throws Exception {
        String jsonParam = new JSONObject().put("username", username).put("password", password).toString();
        return "ezmaxlogin://" + path + "?loginurl=login&jsonParam=" + URLEncoder.encode(jsonParam, "UTF-8")
                + (callback == null ? "" : "&jsCallBack=" + callback);
    }

    /** The services started since last asked, oldest first. */
    public static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<Intent>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    /** The started service intent for the class, or null. */
    public static Intent startedFor(List<Intent> started, Class<?> service) {
        for (Intent i : started) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }
}
