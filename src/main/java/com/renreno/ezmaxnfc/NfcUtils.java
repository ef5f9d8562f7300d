/*
 * Reports true only when the device has an NFC adapter and it is switched on.
 */
package com.renreno.ezmaxnfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public class NfcUtils {

    public static boolean checkNfcAvailability(Context ctx){
        NfcManager nfcManager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        boolean isNfcAvailable = (nfcAdapter != null);
        boolean isNfcEnabled = false;
        if(isNfcAvailable){
            // Queried only after the null check, so a device without NFC yields false.
            isNfcEnabled = nfcAdapter.isEnabled();
        }
        return (isNfcAvailable && isNfcEnabled);
    }
}
