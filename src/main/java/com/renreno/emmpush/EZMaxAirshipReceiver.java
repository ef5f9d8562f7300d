/*
 * Handles push events from the Urban Airship library. Most callbacks only log channel and
 * notification events. When a notification is tapped, the receiver clears the app's notifications
 * and opens EZMaxWebActivity. Any "notificationurl" value in the push payload is passed to that
 * activity in two ways: through a static field and as an intent extra.
 */
package com.renreno.emmpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

public class EZMaxAirshipReceiver extends AirshipReceiver {

	
	 /**
     * TAG for logging
     */
    private static final String TAG = "AirshipReceiver";

    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        Log.i(TAG, "Channel created. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelUpdated(@NonNull Context context, @NonNull String channelId) {
        Log.i(TAG, "Channel updated. Channel Id:" + channelId + ".");
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i(TAG, "Channel registration failed.");
    }

    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted) {

        Log.i(TAG, "Received push message. Alert: "
                + message.getAlert()
                + ". posted notification: "
                + notificationPosted);
    }

    @Override
    protected void onNotificationPosted(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i(TAG, "Notification posted. Alert: "
                + notificationInfo.getMessage().getAlert()
                + ". NotificationId: "
                + notificationInfo.getNotificationId());
    }

    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i(TAG, "Notification opened. Alert: "
                + notificationInfo.getMessage().getAlert()
                + ". NotificationId: "
                + notificationInfo.getNotificationId());
        
        // cancelAll removes every notification this app has posted, not just the one that was
        // opened.
        NotificationManager notificationManager =
        	      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	notificationManager.cancelAll();
       
       // --- Launch the app on the MAIN activity, passing the push link along in the bundle
       
           Intent launch = new Intent(Intent.ACTION_MAIN);
           // The application context is used instead of the callback's context, so the target
           // class resolves against the app itself.
           launch.setClass(UAirship.shared().getApplicationContext(), EZMaxWebActivity.class);
           // NEW_TASK is required because the activity is started from outside an activity.
           // CLEAR_TOP together with SINGLE_TOP reuses a running EZMaxWebActivity in the task
           // instead of stacking a second one.
           launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
           
           // The bundle value comes back as an Object, so toString also handles non-string
           // payloads. A missing key yields null.
           Object pushValue = notificationInfo.getMessage().getPushBundle().get("notificationurl");
           String pushLink = pushValue != null ? pushValue.toString() : null;
           // A null or empty link adds no extra, and EMM_PUSH_LINK keeps whatever value it held
           // before.
           if(pushLink != null && pushLink.length() > 0) 
           {
               EZMaxWebActivity.EMM_PUSH_LINK = pushLink;
	                   Bundle b = new Bundle();
	                   b.putString("notificationurl", pushLink);
	                   launch.putExtras(b);
           }
           
           UAirship.shared().getApplicationContext().startActivity(launch);
       
        // Returning true tells Airship that this method already launched an activity, so its
        // default launch is skipped.
        return true;
    }
    
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo, @NonNull ActionButtonInfo actionButtonInfo) {
        Log.i(TAG, "Notification action button opened. Button ID: "
                + actionButtonInfo.getButtonId()
                + ". NotificationId: "
                + notificationInfo.getNotificationId());
        
        // Returning false leaves button taps to Airship's default handling; no activity is started
        // here.
        return false;
        
    }

    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        Log.i(TAG, "Notification dismissed. Alert: "
                + notificationInfo.getMessage().getAlert()
                + ". Notification ID: "
                + notificationInfo.getNotificationId());
    }
}
