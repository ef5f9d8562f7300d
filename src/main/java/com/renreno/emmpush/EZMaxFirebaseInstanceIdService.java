/*
 * Reacts to Firebase token refreshes by looking up the stored login JSON for the saved userToken
 * preference. It hands that JSON to EZMaxJobIntentService, which registers the device with the
 * push server again. Any failure is only printed.
 */
package com.renreno.emmpush;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;

public class EZMaxFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        try {

            super.onTokenRefresh();

            // Re-runs push registration for the logged-in user (its stored login JSON) whenever
            // Firebase issues a new token.
            Intent intent = new Intent(this, EZMaxJobIntentService.class);
            // An absent userToken falls back to an empty string for the lookup.
            intent.putExtra("JSONUSERINFO", new EZMaxDBHelper(this).getEMMLoginUserJsonInfo(PreferenceManager.getDefaultSharedPreferences(this).getString("userToken", "")));
            startService(intent);

            //Debug
            Log.d("GCM OnTokenRefresh", "GCM Token Refreshed");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
