/*
 * A bare Dialog subclass that declares a two-method callback for authentication success and error
 * outcomes.
 */
package com.renreno.ezmaxfingerprint;

import android.app.Dialog;
import android.content.Context;

public class FingerprintCustomDialog extends Dialog {

    public FingerprintCustomDialog(Context context) {
        super(context);
    }

    public interface DialogCallback {
        void onAuthenticated();
        void onError();
    }

}
