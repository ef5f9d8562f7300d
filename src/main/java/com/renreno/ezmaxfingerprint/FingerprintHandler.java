/*
 * Turns fingerprint authentication events into calls on a two-method Callback. startAuth starts a
 * scan with a fresh cancellation signal and registers this object as the receiver. The framework
 * then calls back into the overridden methods, which forward success to onAuthenticated and
 * failures or errors to onError. stopAuth cancels the current scan, and the cancel error that
 * follows is filtered out.
 */
package com.renreno.ezmaxfingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Holds the signal of the running scan; it is null before startAuth and after stopAuth.
     */
    private CancellationSignal cancellationSignal;
    private Context context;
    private final Callback mCallback;

    // Constructor
    public FingerprintHandler(Context mContext, Callback callback) {
        context = mContext;
        mCallback = callback;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // Flags are 0 and no handler is given; this object receives every result.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the reference makes a second stopAuth call do nothing.
            cancellationSignal = null;
        }
    }

    /**
     * Help messages and the cancel that stopAuth causes are not passed to the callback; failed
     * reads and other errors reach onError.
     */
    @Override
    public void onAuthenticationError(int errMsgId,
                                      CharSequence errString) {
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED)
            mCallback.onError();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId,
                                     CharSequence helpString) {
    }

    @Override
    public void onAuthenticationFailed() {
        mCallback.onError();
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
       mCallback.onAuthenticated();
    }

    // Callback custom interface
    public interface Callback {
        void onAuthenticated();
        void onError();
    }
}
