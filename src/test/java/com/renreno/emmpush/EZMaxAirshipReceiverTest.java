/*
 * Checks that a notification-opened broadcast carrying a push bundle with a notificationurl makes
 * the app start the web screen at that link. The link is checked twice: once as the started
 * intent's extra and once in the web screen's static EMM_PUSH_LINK.
 */
package com.renreno.emmpush;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.urbanairship.AirshipReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EZMaxAirshipReceiverTest {

    @Test
    public void openedNotificationOpensTheWebScreenAtItsLink() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString("notificationurl", "http://127.0.0.1:8080/wo/view.action?wonum=1001");
        // setPackage makes the broadcast explicit to this app, so only its own receivers get it.
        // The push bundle and a notification id travel as the Airship extras.
        app.sendBroadcast(new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                .setPackage(app.getPackageName())
                .putExtra(AirshipReceiver.EXTRA_PUSH_BUNDLE, push)
                .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, 7));
        // Robolectric delivers broadcasts on the main looper, so the looper must be idled before
        // the started activity can be read.
        shadowOf(getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(EZMaxWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/wo/view.action?wonum=1001", opened.getStringExtra("notificationurl"));
        assertEquals("http://127.0.0.1:8080/wo/view.action?wonum=1001", EZMaxWebActivity.EMM_PUSH_LINK);
    }
}
