package com.renreno.emmoffline;

import java.util.EventListener;

/**
 * This is listener interface that handles various listeners while sync
 */
public interface IEZMaxSyncProgressListener extends EventListener {


    void onProgressUpdate(String... message);


    void onSQLiteBgDownloaded();
}
