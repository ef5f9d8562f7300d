package com.renreno.emmpush;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class EZMaxFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        try {

            super.onTokenRefresh();

            // Re-runs push registration in the background whenever Firebase issues a new token.
            Intent intent = new Intent(this, EZMaxJobIntentService.class);
            startService(intent);

            //Debug
            Log.d("GCM OnTokenRefresh", "GCM Token Refreshed");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
