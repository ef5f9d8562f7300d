/*
 * Posts, refreshes and removes one ongoing download notification under a single fixed id.
 * createNotification must run first, because it sets the manager, title and tap intent that
 * progressUpdate and completed read. Calling either of those earlier leaves the manager null.
 */
package com.renreno.ezmobileutil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renreno.ezmaxandroid.R;

public class NotificationHelper {
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Every notify and cancel uses this id, so each post replaces the previous entry. Two helpers
	 * in one app would overwrite each other.
	 */
	private int NOTIFICATION_ID = 1;
	private Context mContext; // need a context object
	private CharSequence mContentTitle;
	private PendingIntent mContentIntent;
	
	public NotificationHelper(Context context) { 
        mContext = context;
	}

	public void createNotification() {
		// get a handle on the notification manager
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Create a notification
		CharSequence tickerText = mContext.getString(R.string.map_downloading_cache_map);
		long when = System.currentTimeMillis();
		mNotification = new Notification(android.R.drawable.stat_sys_download, tickerText, when);

		// setup the notification itself
		mContentTitle = mContext.getString(R.string.map_downloading_map_file);
		Intent notificationIntent = new Intent();
		// This wraps an empty Intent with request code 0 and no flags. It is kept in a field so
		// that progressUpdate can attach the same tap action.
		mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)  
		.setContentTitle(mContentTitle)
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setTicker(tickerText)
		.setWhen(when)
		.setOngoing(true)
		.setContentIntent(mContentIntent); 
    
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public void progressUpdate(int percentageComplete) {
		// This builds a fresh notification from the stored title and intent, leaving out the
		// ticker and time. Posting it under the same id replaces the shown entry.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)  
			.setContentTitle(mContentTitle)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.setContentIntent(mContentIntent); 
		
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());  
	}

	/**
	 * cancel removes the entry through the shared id, and the new title is not posted.
	 */
	public void completed() {
		//alter title when completed
		mContentTitle = mContext.getString(R.string.map_download_complete);

		//remove from status bar
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
