/*
 * Runs a scan screen that waits for an NDEF text tag and returns its text records to the calling
 * activity as a result. onCreate builds a pending intent that routes tag intents back to this same
 * single-top activity and, when NFC is present and on, a filter for text/plain NDEF messages;
 * otherwise it finishes at once with an error message. onResume and onPause turn foreground
 * dispatch on and off, so tags reach onNewIntent only while this screen is in front. onNewIntent
 * decodes the first message and finishes with its strings, while the cancel card finishes with
 * RESULT_CANCELED.
 */
package com.renreno.ezmaxnfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.CardView;
import android.view.View;

import com.renreno.ezmaxandroid.R;

import java.io.UnsupportedEncodingException;

public class ScanNfcActivity extends Activity {

    public final static String SCAN_NFC_CALLBACK_JSON_KEY = "jsCallBack";
    public final static String SCAN_NFC_CALLBACK_SHARED_PREF = "scanNfc_callback_name";

    public static final String NFC_READ_DATA_TYPE = "text/plain";
    /**
     * Result extra keys: one carries the decoded string array, the other an error message.
     */
    public static final String NFC_SCAN_RESULT_EXTRA = "MESSAGE_RESULT_EXTRA";
    public static final String NFC_SCAN_ERROR_EXTRA = "ERROR_EXTRA";
    public static final int NFC_SCAN_REQUEST_CODE = 10;

    private CardView mCancelButton;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFiltersArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_nfc);

        // Must be looked up before initViews, which attaches the click listener to it.
        mCancelButton = (CardView) findViewById(R.id.nfc_cancel);

        initViews();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // SINGLE_TOP makes a dispatched tag reuse this running instance and arrive in onNewIntent
        // instead of starting a new one.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        checkNFCAvailability(nfcAdapter);
    }

    private void checkNFCAvailability(NfcAdapter nfcAdapter){
        if(nfcAdapter != null && nfcAdapter.isEnabled()){
            setNFCIntentFilter();
        }
        else{
            String errorMessage = "";
            if(nfcAdapter == null){
                errorMessage = "NFC not available on device";
            }
            else if(!nfcAdapter.isEnabled()){
                errorMessage = "NFC turned off in settings";
            }

            Intent data = new Intent();
            data.putExtra(NFC_SCAN_ERROR_EXTRA, errorMessage);
            // Errors still return RESULT_OK, so callers tell failure apart by the presence of the
            // error extra.
            setResult(RESULT_OK, data);

            finish();
        }
    }

    private void initViews() {

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mNfcAdapter == null) {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        }
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent,
                    mIntentFiltersArray, null);
        }
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            // Dispatch is disabled before super.onPause() so it is off before the activity leaves
            // the foreground.
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    private void setNFCIntentFilter(){
        IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndefFilter.addDataType(NFC_READ_DATA_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        mIntentFiltersArray = new IntentFilter[]{ ndefFilter };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())){

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMessages != null) {
                // Only the first NDEF message is decoded; any further messages in the extra are
                // ignored.
                String[] array = parsePayload((NdefMessage) rawMessages[0]);
                handleNFCScanResult(array);
            }
        }
    }

    private String[] parsePayload(NdefMessage message){

        NdefRecord []records = message.getRecords();
        // Sized to the record count, so skipped or failed records leave null entries at the end of
        // the array.
        String []textRecords = new String[records.length];
        int ackCounter = 0;

        for(NdefRecord currentRecord : records){

            // Status byte: bit 7 selects the encoding, bits 0-5 hold the language code length
            byte[] payload = currentRecord.getPayload();
            if (payload == null || payload.length == 0) {
                continue;
            }
            // A clear bit 7 means UTF-8, a set bit means UTF-16.
            boolean isUtf8 = (payload[0] & 0x80) == 0;
            int languageCodeLength = payload[0] & 0x3F;
            // Skips records whose stated language code runs past the end of the payload.
            if (languageCodeLength + 1 > payload.length) {
                continue;
            }

            try {
                // Text starts right after the status byte and language code; for a payload 0x02
                // 'e' 'n' 'H' 'i', the language length is 2, so decoding starts at offset 3 with
                // length 5 - 1 - 2 = 2, giving "Hi".
                textRecords[ackCounter] = new String(currentRecord.getPayload(), languageCodeLength + 1, payload.length - 1 - languageCodeLength, isUtf8 ? "UTF-8" : "UTF-16");
                ackCounter++;
            } catch (UnsupportedEncodingException e) {
                // A failed decode leaves the slot empty and the counter unchanged, so the next
                // record fills it.
                e.printStackTrace();
            }

        }

        return textRecords;
    }

    private void handleNFCScanResult(String[]message){

        Intent data = new Intent();
        // The extra holds the whole array from parsePayload, including any trailing null entries.
        data.putExtra(NFC_SCAN_RESULT_EXTRA, message);
        setResult(RESULT_OK, data);
        finish();
    }

}
