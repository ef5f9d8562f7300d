// Stand-in for Firebase Instance ID (a push service that no registry serves): the token of this install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** The token is made once per install and kept in the SharedPreferences file "firebase_iid". */
public class FirebaseInstanceId {

    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
    }

    /**
     * The library starts with the process and the app hands it no context (the token is first asked for by a
     * plain IntentService), so it takes the running application's.
     */
    public static FirebaseInstanceId getInstance() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            app = null;
        }
        if (app == null) {
            throw new IllegalStateException("No running application");
        }
        return new FirebaseInstanceId(app);
    }

    public Task<InstanceIdResult> getInstanceId() {
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = renewToken();
            }
            return new Task<>(new InstanceIdResult(token));
        }
    }

    /** Issues a new token, as the push service does before it signals a refresh. */
    String renewToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
            return token;
        }
    }
}
