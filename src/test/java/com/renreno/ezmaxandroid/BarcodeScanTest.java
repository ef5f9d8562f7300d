package com.renreno.ezmaxandroid;

import static com.renreno.PageHost.loadedUrl;
import static com.renreno.PageHost.open;
import static com.renreno.PageHost.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The page's barcode links (ezscan, ezscans, ezformscan) and the settings screen's QR host scan. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setHost() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("hostUrl", "10.1.2.3:8080").putBoolean("useSecurePort", false).commit();
    }

    /** A PNG holding text as a QR code: what the camera sees. */
    public static File qrImage(File dir, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("scan", ".png", dir);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the scanner the caller started, pointed at the image, and hands its result back. */
    public static void scan(Activity caller, File image) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        started.intent.putExtra(CaptureActivity.EXTRA_IMAGE_PATH, image.getPath());
        ShadowActivity scanner = shadowOf(Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get());
        shadowOf(caller).receiveResult(started.intent, scanner.getResultCode(), scanner.getResultIntent());
    }

    @Test
    public void scannedCodeFillsThePageUrl() throws Exception {
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();

        open(page(web), "ezscan://10.1.2.3:8080/ezmax/asset.jsp?assetnum=EZSCANVALUE&siteid=BEDFORD");
        scan(web, qrImage(tmp.getRoot(), "PUMP-1001"));

        assertEquals("http://10.1.2.3:8080/ezmax/asset.jsp?assetnum=PUMP-1001&siteid=BEDFORD",
                loadedUrl(web));
    }

    @Test
    public void oldLinkWithoutPlaceholderGetsTheCodeAppendedOverHttps() throws Exception {
        prefs.edit().putBoolean("useSecurePort", true).commit();
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();

        open(page(web), "ezscans://10.1.2.3:8080/ezmax/asset.jsp?assetnum=");
        scan(web, qrImage(tmp.getRoot(), "PUMP-1001"));

        assertEquals("https://10.1.2.3:8080/ezmax/asset.jsp?assetnum=PUMP-1001", loadedUrl(web));
    }

    @Test
    public void formScanHandsTheCodeToTheCallbackAsAStringLiteral() throws Exception {
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();

        open(page(web), "ezformscan://?cb=setAsset('EZSCANVALUE')");
        scan(web, qrImage(tmp.getRoot(), "O'Neil <7> 5%"));

        assertEquals("javascript:setAsset('O\\u0027Neil \\u003c7\\u003e 5\\u0025')", loadedUrl(web));
    }

    @Test
    public void pictureWithoutACodeLeavesThePageAsItWas() throws Exception {
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        String before = loadedUrl(web);
        File blank = tmp.newFile("blank.png");
        try (OutputStream out = new FileOutputStream(blank)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        open(page(web), "ezscan://10.1.2.3:8080/ezmax/asset.jsp?assetnum=EZSCANVALUE");
        scan(web, blank);
        open(page(web), "ezformscan://?cb=setAsset('EZSCANVALUE')");
        scan(web, blank);

        assertEquals(before, loadedUrl(web));
    }

    @Test
    public void settingsQrScanFillsTheHostAndOkSavesIt() throws Exception {
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        open(page(web), "ezsettings://");
        Intent settingsIntent = shadowOf(web).getNextStartedActivityForResult().intent;
        EZMaxAppPrefActivity settings = Robolectric.buildActivity(EZMaxAppPrefActivity.class, settingsIntent).setup().get();

        Preference scanHost = settings.findPreference("scanHostUrl");
        scanHost.getOnPreferenceClickListener().onPreferenceClick(scanHost);
        AlertDialog hostDialog = ShadowAlertDialog.getLatestAlertDialog();
        hostDialog.findViewById(R.id.hostScanBarcode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        scan(settings, qrImage(tmp.getRoot(), "10.0.0.7:8443"));

        EditText host = (EditText) hostDialog.findViewById(R.id.hostUrlInDialog);
        assertEquals("10.0.0.7:8443", host.getText().toString());
        hostDialog.findViewById(R.id.scanHostOk).performClick();
        assertEquals("10.0.0.7:8443", prefs.getString("hostUrl", ""));
        assertEquals("ONLINE", prefs.getString("LASTCONNMODE", ""));
        assertEquals(3, shadowOf(settings).getResultCode());
    }
}
