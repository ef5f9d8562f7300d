/*
 * Registers the device with the push server from a background intent. onHandleIntent parses the
 * login JSON in the JSONUSERINFO extra. registerAWSPushService waits for the Firebase instance
 * token, builds a registration JSON from the token and the user info, and sends it as a URL
 * parameter on a new thread. getDeviceId_2 returns the stored device id or the system one.
 */
package com.renreno.emmpush;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class EZMaxJobIntentService extends IntentService {

    public EZMaxJobIntentService() {
        super("EZMaxGcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            String strJSONUserinfo = intent.getStringExtra("JSONUSERINFO");

            // A missing extra or malformed JSON throws here, so nothing is registered.
            JSONObject jsonUserinfo = new JSONObject(strJSONUserinfo);

            registerAWSPushService(jsonUserinfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void registerAWSPushService(final JSONObject jsonUserInfo) {

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        try {
                            Log.d("test","test");
                            // getResult throws if the token task failed; the catch below then logs
                            // a registration error.
                            String deviceToken = task.getResult().getToken();

                            String alias=jsonUserInfo.optString("alias","");
                            String strUserId= jsonUserInfo.optString("personId","");
                            // The client code is the alias with "_" plus the person id removed.
                            // For example, alias "acme_42" with personId "42" gives "acme".
                            String strClientCode = alias.replace("_" + strUserId,"");

                            String	strJsonParam = "{\"deviceId\":\""+deviceToken+"\"" +
                                    ",\"type\":\"ANDROID\"" +
                                    ",\"client\":\""+strClientCode+"\"" +
                                    ",\"user\":\"" +strUserId +"\"" +
                                    ",\"group\":"+jsonUserInfo.optJSONArray("tags")+"}";

                            // The whole JSON is URL-encoded into the jsonParam query of the
                            // register endpoint. A built-in base URL is used when pushServerUrl is
                            // unset.
                            final String finalUrl = PreferenceManager.getDefaultSharedPreferences(EZMaxJobIntentService.this).getString("pushServerUrl", "https://push-service.example") + "/API/register?jsonParam="+URLEncoder.encode(strJsonParam,"UTF-8");
                            // The request runs on its own thread because the completion callback
                            // runs on the main thread, where Android forbids network calls.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonRegisterResults = EZMaxHttpUtil.getJSONService(finalUrl);
                                        Log.w("GCMRegIntentService", "token registered");
                                        Log.d("New Push Register",jsonRegisterResults.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } catch (Exception e1) {
                            Log.w("GCMRegIntentService", "Registration error");
                        }

                    }
                });
    }

    /**
     * Prefers the deviceId preference and falls back to the system ANDROID_ID when that preference
     * is empty or unset.
     */
    public String getDeviceId_2(){

        String strDeviceId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("deviceId","");

        if (strDeviceId.equalsIgnoreCase(""))
            strDeviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        return strDeviceId;
    }
}
