/*
 * Starts the Firebase messaging service with a MESSAGING_EVENT intent, as Android would, and
 * checks the notifications it posts. A push with a message shows exactly one notification. Its
 * title is the percent-decoded message, and tapping it opens the web screen with the push's
 * notificationurl. A push with no message posts none.
 */
package com.renreno.emmpush;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renreno.ezmaxandroid.EZMaxWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EZMaxFirebaseMessagingServiceTest {

    @Test
    public void pushMessageShowsNotificationThatOpensWebScreenAtItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("message", "Work%20order%201001%20assigned")
                .putExtra("collapse_key", "EZMaxMobile")
                .putExtra("notificationurl", "http://127.0.0.1:8080/wo/view.action?wonum=1001");
        // The intent's extras carry the message data. create() must run before startCommand(0, 1),
        // which passes flags 0 and start id 1.
        Robolectric.buildService(EZMaxFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The message arrives percent-encoded (%20 for each space), and the title must be its
        // decoded form.
        assertEquals("Work order 1001 assigned",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The user taps the notification.
        shown.get(0).contentIntent.send();
        // Sending the content PendingIntent starts the activity through the main looper, so the
        // looper is idled before the started activity is read.
        shadowOf(getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EZMaxWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/wo/view.action?wonum=1001", opened.getStringExtra("notificationurl"));
    }

    @Test
    public void pushWithoutMessageShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("collapse_key", "EZMaxMobile")
                .putExtra("notificationurl", "http://127.0.0.1:8080/wo/view.action?wonum=1001");
        // This is the same push as above but without the message extra, so no notification may be
        // posted at all.
        Robolectric.buildService(EZMaxFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
