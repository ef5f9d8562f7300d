/*
 * Tests the page's scanNFCTag bridge call from the web screen through ScanNfcActivity and back to
 * the page's JavaScript callback. A host URL is saved before the web activity and its WebView are
 * built. scanTag asks for a scan, checks which screen was started for a result, and builds that
 * screen with the request intent. When records are given, it delivers an NDEF tag intent, then
 * returns the screen's result code and intent to the web screen. Each test reads the last URL the
 * page loaded, which holds the callback with JSON error and message fields.
 */
package com.renreno.ezmaxnfc;

import static com.renreno.PageHost.bridge;
import static com.renreno.PageHost.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.renreno.ezmaxandroid.EZMaxWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The page's scanNFCTag bridge call: ScanNfcActivity reads a text/plain NDEF tag and the page's callback gets it. */
@RunWith(RobolectricTestRunner.class)
public class ScanNfcActivityTest {

    private EZMaxWebActivity web;
    private WebView page;

    @Before
    public void openWebScreen() {
        // commit writes synchronously, so the web activity sees hostUrl when it is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hostUrl", "10.1.2.3:8080").commit();
        web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        page = page(web);
    }

    /** The page asks for a scan; the scan screen opens and, given a tag, hands its result back to the web screen. */
    private void scanTag(NdefRecord... records) {
        // The assertions show EZJSONRESULT in the callback replaced by the JSON result, for
        // example nfcRead({"error":false,...}).
        bridge(page).scanNFCTag("{\"jsCallBack\":\"nfcRead(EZJSONRESULT)\"}");
        // Takes the next queued start, so each scanTag call checks only the screen its own request
        // opened.
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(ScanNfcActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<ScanNfcActivity> nfc = Robolectric.buildActivity(ScanNfcActivity.class, started.intent).setup();
        // With no records, no tag intent is sent, and the result comes only from the screen's
        // setup.
        if (records.length > 0) {
            nfc.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                    .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(records)}));
        }
        ShadowActivity screen = shadowOf(nfc.get());
        // Returns the result under the original request intent, so the web screen matches it to
        // its scan request.
        shadowOf(web).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
    }

    /** A device with an NFC reader, switched on or off in settings. */
    private void nfcReader(boolean enabled) {
        // Declares an NFC feature so the adapter's enabled state can be set for the test.
        shadowOf(web.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(web)).setEnabled(enabled);
    }

    @Test
    public void tagTextReachesThePage() {
        nfcReader(true);

        // Two text records give a two-element message array in record order, with the language
        // codes left out.
        scanTag(NdefRecord.createTextRecord("en", "Pump 7"), NdefRecord.createTextRecord("fr", "Pompe n\u00b07"));

        assertEquals("javascript:nfcRead({\"error\":false,\"message\":[\"Pump 7\",\"Pompe n\u00b07\"]})",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void deviceWithoutNfcTellsThePage() {
        // Without nfcReader the NFC feature is never declared, which yields "NFC not available on
        // device".
        scanTag();
        assertEquals("javascript:nfcRead({\"error\":true,\"message\":\"NFC not available on device\"})",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void nfcOffOrUnreadableTagTellsThePage() {
        nfcReader(false);
        scanTag();
        assertEquals("javascript:nfcRead({\"error\":true,\"message\":\"NFC turned off in settings\"})",
                shadowOf(page).getLastLoadedUrl());

        nfcReader(true);
        // An empty record beside a good one makes the whole read fail, with no partial text passed
        // on.
        scanTag(NdefRecord.createTextRecord("en", "Pump 7"), new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
        assertEquals("javascript:nfcRead({\"error\":true,\"message\":\"Could not read NFC message\"})",
                shadowOf(page).getLastLoadedUrl());
    }
}
