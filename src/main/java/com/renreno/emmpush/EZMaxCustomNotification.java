/*
 * Builds the status-bar notification for Urban Airship push messages. createNotification turns a
 * message that has alert text into an auto-cancelling notification with the message title, the
 * alert text, the app icon and any action buttons. getNextId gives each message a fresh id, and
 * requiresLongRunningTask reports that building needs no background job.
 */
package com.renreno.emmpush;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.renreno.ezmaxandroid.R;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.ActionsNotificationExtender;
import com.urbanairship.push.notifications.NotificationFactory;
import com.urbanairship.util.NotificationIdGenerator;
import com.urbanairship.util.UAStringUtil;

public class EZMaxCustomNotification extends NotificationFactory {

    public EZMaxCustomNotification(Context context) {
        super(context);
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        if (UAStringUtil.isEmpty(message.getAlert())) {
            return null; // No alert, do not create a Notification.
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext())
                .setContentTitle(message.getTitle())
                .setContentText(message.getAlert())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ezmaxmobile58);

        // Passing the same notificationId ties the added action buttons to this notification.
        notificationBuilder.extend(new ActionsNotificationExtender(getContext(), message, notificationId));

        Notification notification = notificationBuilder.build();

        return notification;
    }

    @Override
    public boolean requiresLongRunningTask(PushMessage message) {
        return false;
    }

    @Override
    public int getNextId(PushMessage message) {
        // Each call takes a new id from the generator, so messages stack instead of replacing each
        // other.
        return NotificationIdGenerator.nextID();
    }
}
