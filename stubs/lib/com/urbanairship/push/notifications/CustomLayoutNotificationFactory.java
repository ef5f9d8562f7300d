// Stand-in for Urban Airship's push SDK (a push service that no registry serves): a notification from a layout.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.urbanairship.push.PushMessage;
import com.urbanairship.util.UAStringUtil;

public class CustomLayoutNotificationFactory extends NotificationFactory {

    private final int layout;
    private int smallIconId;
    private int largeIcon;
    private int titleId;

    public CustomLayoutNotificationFactory(Context context, int layout) {
        super(context);
        this.layout = layout;
    }

    public void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    /** A drawable resource. */
    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    /** The layout's view that shows the title (or the alert when the push has no title). */
    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        if (UAStringUtil.isEmpty(message.getAlert())) {
            return null;
        }
        RemoteViews views = new RemoteViews(getContext().getPackageName(), layout);
        if (titleId != 0) {
            String title = message.getTitle();
            views.setTextViewText(titleId, UAStringUtil.isEmpty(title) ? message.getAlert() : title);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                .setContent(views)
                .setContentText(message.getAlert())
                .setSmallIcon(smallIconId)
                .setAutoCancel(true);
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), largeIcon));
        }
        return builder.build();
    }
}
