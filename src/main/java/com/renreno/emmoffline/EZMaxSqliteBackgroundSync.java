package com.renreno.emmoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.renreno.ezmaxandroid.EZMaxApplication;

/**
 * IntentService that runs the offline sqlite synchronization and broadcasts when it is done.
 */

public class EZMaxSqliteBackgroundSync extends IntentService {

    public static final String NOTIFICATION = "com.renreno.emmoffline";
    private static Context mContext = EZMaxApplication.getContext();
    private EZMaxSqliteSync mSqliteSync;
    private String mLoginUserToken = null;


    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public EZMaxSqliteBackgroundSync() {
        super("EZMaxSqliteBackgroundSync");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        mLoginUserToken = intent.getStringExtra("userToken");

        // Run the sqlite sync process
        mSqliteSync = new EZMaxSqliteSync(mLoginUserToken, null);
        mSqliteSync.doSqliteSyncProcess();

        // Let listeners know the sync is done
        publishResults();
    }

    /**
     * Call to on broadcast message to let the main activity know all tasks are done
     */
    public void publishResults() {
        Intent intent = new Intent(NOTIFICATION);
        sendBroadcast(intent);
    }

}
