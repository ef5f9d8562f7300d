/*
 * Stores the application context in a static field when the app is created and exposes it through
 * getContext(), and installs an empty StrictMode VM policy.
 */
package com.renreno.ezmaxandroid;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import com.urbanairship.push.notifications.CustomLayoutNotificationFactory;

public class EZMaxApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	private static Context mContext;

	private void initPushNotifyLayout() {
		// Builds a notification factory from the notification layout with small and large icons
		// and a subject title view.
		CustomLayoutNotificationFactory wn = new CustomLayoutNotificationFactory(this, R.layout.notification);
		wn.setSmallIconId(R.drawable.ezmaxmobile29);
		wn.setLargeIcon(R.drawable.ezmaxmobile58);
		wn.setTitleId(R.id.subject);
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
		    mContext = getApplicationContext();
		    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Context getContext(){
		return mContext;
	}
}
