// Stand-in for Urban Airship's push SDK (a push service that no registry serves): a push's action buttons.
package com.urbanairship.push.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

/** Adds a button per id in the push's EXTRA_BUTTONS; a tap broadcasts ACTION_NOTIFICATION_OPENED with it. */
public class ActionsNotificationExtender implements NotificationCompat.Extender {

    private final Context context;
    private final PushMessage message;
    private final int notificationId;

    public ActionsNotificationExtender(Context context, PushMessage message, int notificationId) {
        this.context = context;
        this.message = message;
        this.notificationId = notificationId;
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        // This stub reads its buttons from a comma-separated extra and shows each id as the
        // button's label, with no icon. The real extender builds its buttons from the action group
        // registered for the push's interactive type.
        String buttons = message.getPushBundle().getString(PushMessage.EXTRA_BUTTONS);
        if (buttons == null) {
            return builder;
        }
        for (String buttonId : buttons.split(",")) {
            Intent tap = new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                    .setPackage(context.getPackageName())
                    .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, message.getPushBundle())
                    .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId)
                    .putExtra(AirshipReceiver.EXTRA_BUTTON_ID, buttonId);
            PendingIntent pending = PendingIntent.getBroadcast(context, (notificationId + ":" + buttonId).hashCode(),
                    tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, buttonId, pending);
        }
        return builder;
    }
}
