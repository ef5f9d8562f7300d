package com.renreno.emmlogin;

import java.util.EventListener;

/**
 * This is listener interface that handles various listeners while login
 */
public interface IEZMaxLoginProgressListener extends EventListener {

    void onProgressUpdate(String... message);

    void onLoginSuccess(String ezmaxweburl, boolean syncFlag);

    void onLoginFailed(String callBack);

    void onError(String callBack);
}
