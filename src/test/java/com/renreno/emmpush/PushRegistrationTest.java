/*
 * Checks that the push registration job sends the device token to the stub server. After a login,
 * the service intent the login started registers the user with client, type and groups. An intent
 * without JSONUSERINFO registers nothing. A token refresh starts a registration that carries the
 * logged-in user and the new token. The class rule starts one server for the class, each test
 * points the app at it, and waits are done by polling the server's registration list.
 */
package com.renreno.emmpush;

import static com.renreno.PageHost.pointAt;
import static com.renreno.PageHost.serving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renreno.emmlogin.LoginFlow;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static AppServer server;
    private Application app;

    /**
     * One AppServer serves the whole class, and the callback stores it in the static field before
     * any test runs.
     */
    @ClassRule
    public static final TestRule SERVING = serving(s -> server = s);

    @Before
    public void pointAtServer() {
        app = RuntimeEnvironment.getApplication();
        // pointAt sets the app's host to the server. pushServerUrl is set to the same host so that
        // registrations land on it.
        pointAt(server).edit().putString("pushServerUrl", "http://" + server.getHostUrl()).commit();
    }

    /** Runs the service as Android does and waits until the server holds count registrations. */
    private List<JSONObject> register(Intent intent, int count) throws Exception {
        Robolectric.buildService(EZMaxJobIntentService.class, intent).create().startCommand(0, 1);
        // Polls every 25 ms up to 200 times, about 5 s, then returns whatever list is there. A
        // missing registration therefore shows up as a failed assertion, not a hang.
        for (int i = 0; i < 200 && server.getPushRegistrations().size() < count; i++) {
            Thread.sleep(25);
        }
        return server.getPushRegistrations();
    }

    @Test
    public void loginRegistersTheDeviceTokenForTheUser() throws Exception {
        Intent registration = LoginFlow.startedFor(LoginFlow.login("wilson", "wilson1"), EZMaxJobIntentService.class);
        // Registrations made by earlier tests stay on the shared server, so the wait is for one
        // more than the current count.
        int before = server.getPushRegistrations().size();

        List<JSONObject> registered = register(registration, before + 1);

        JSONObject last = registered.get(registered.size() - 1);
        // The user was logged in as "wilson" but is registered upper-cased.
        assertEquals("WILSON", last.getString("user"));
        assertEquals("demo", last.getString("client"));
        assertEquals("ANDROID", last.getString("type"));
        assertEquals("[\"field\",\"north\"]", last.getJSONArray("group").toString());
    }

    @Test
    public void withoutJsonUserInfoNothingIsRegistered() throws Exception {
        int before = server.getPushRegistrations().size();
        Robolectric.buildService(EZMaxJobIntentService.class, new Intent(app, EZMaxJobIntentService.class))
                .create().startCommand(0, 1);
        // With nothing to wait for, a fixed 300 ms sleep gives any background request time to
        // reach the server before the count is compared.
        Thread.sleep(300);
        assertEquals(before, server.getPushRegistrations().size());
    }

    @Test
    public void tokenRefreshAfterLoginRegistersTheNewToken() throws Exception {
        LoginFlow.login("wilson", "wilson1");
        Robolectric.buildService(EZMaxFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        Intent registration = shadowOf(app).getNextStartedService();
        assertTrue(registration.getStringExtra("JSONUSERINFO").contains("WILSON"));
        int before = server.getPushRegistrations().size();

        List<JSONObject> registered = register(registration, before + 1);

        // The expected token is the one in the firebase_iid preferences, compared with the
        // deviceId of the newest registration.
        String newToken = app.getSharedPreferences("firebase_iid", 0).getString("token", null);
        assertEquals(newToken, registered.get(registered.size() - 1).getString("deviceId"));
    }
}
