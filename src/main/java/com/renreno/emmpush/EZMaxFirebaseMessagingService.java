/*
 * Turns each incoming Firebase data message into a local notification. onMessageReceived
 * URL-decodes the "message" data field and the collapse key. sendNotification then posts a
 * notification that opens EZMaxWebActivity and carries the "notificationurl" value. Errors in
 * either step are logged and the message is dropped.
 */
package com.renreno.emmpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;

import java.net.URLDecoder;

//Received the message from GCM. Need to parse the data from the message & show in the notification
public class EZMaxFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        String strURL;

        try {

            // A missing "message" field or collapse key makes decode throw, and the catch below
            // logs it.
            strURL			= URLDecoder.decode(message.getData().get("message"),"UTF-8");
            String title 	= URLDecoder.decode(message.getCollapseKey(),"UTF-8");
            // The notification URL is passed on without decoding.
            String strNotificationurl = message.getData().get("notificationurl");

            sendNotification(strURL,title,strNotificationurl);


        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GCMReceiver", e.toString());

        }

    }

    private void sendNotification(String strURL,String title,String strnotificationurl) {
        try {

            Intent intent = new Intent(this, EZMaxWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notificationurl",strnotificationurl);
            // With the fixed request code 0, FLAG_UPDATE_CURRENT makes each message overwrite the
            // extras of the shared pending intent, and FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"NOTIFY_001")
                    .setSmallIcon(R.drawable.ezmaxmobile58)
                    .setContentTitle(strURL)
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On Android 8.0 and later a notification posted to a channel that does not exist is
            // not shown, so the channel is created first; creating it again on later messages
            // changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("NOTIFY_001","EZMaxMobile Channel",NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 means each new message replaces the notification already shown.
            notificationManager.notify(0, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GCMReceiver Send Notification", e.toString());

        }
    }

}
