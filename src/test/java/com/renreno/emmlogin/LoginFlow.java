package com.renreno.emmlogin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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
        String jsonParam = new JSONObject().put("username", username).put("password", password).toString();
        new EZMaxLoginTask(screen, listener).execute("ezmaxlogin://?loginurl=login&jsonParam=" + URLEncoder.encode(jsonParam, "UTF-8"));
        for (int i = 0; i < 400 && outcome[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(String.valueOf(outcome[0]), outcome[0] != null && !outcome[0].startsWith("failed"));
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
