// Stand-in for Urban Airship's push SDK (a push service that no registry serves): the shared instance.
package com.urbanairship;

import android.content.Context;

public class UAirship {

    private static UAirship shared;

    private final Context applicationContext;

    private UAirship(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The app calls no takeOff: each intent reaching an AirshipReceiver (re)sets the instance. */
    static synchronized void takeOff(Context context) {
        shared = new UAirship(context.getApplicationContext());
    }

    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("No push intent has reached an AirshipReceiver yet");
        }
        return shared;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
