// Stand-in for Urban Airship's push SDK (a push service that no registry serves): builds a push's notification.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;
import com.urbanairship.util.NotificationIdGenerator;

public abstract class NotificationFactory {

    private final Context context;

    public NotificationFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** Returns null when the push gets no notification. */
    public abstract Notification createNotification(PushMessage message, int notificationId);

    public boolean requiresLongRunningTask(PushMessage message) {
        return false;
    }

    public int getNextId(PushMessage message) {
        return NotificationIdGenerator.nextID();
    }
}
