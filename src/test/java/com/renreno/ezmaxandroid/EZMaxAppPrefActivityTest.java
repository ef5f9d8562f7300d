package com.renreno.ezmaxandroid;

import static com.renreno.PageHost.idleUntil;
import static com.renreno.PageHost.loadedUrl;
import static com.renreno.PageHost.open;
import static com.renreno.PageHost.page;
import static com.renreno.PageHost.pointAt;
import static com.renreno.PageHost.serving;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.Intents;
import com.renreno.ShadowImagesMedia;
import com.renreno.emmlogin.LoginFlow;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.AppServer;

/** The settings screen as the web screen opens it (menu or ezsettings://), driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class EZMaxAppPrefActivityTest {

    /**
     * Set once by the class rule before any test runs, and used by tests that point the app at it.
     */
    private static AppServer server;
    private Application app;
    private SharedPreferences prefs;

    @ClassRule
    public static final TestRule SERVING = serving(s -> server = s);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The next activity started for a result with the given class or request code (permission requests pass by). */
    private static IntentForResult startedForResult(Activity from, Class<?> type, int requestCode) {
        // Skips requests that match neither the request code nor the class, such as permission
        // requests, and fails once the queue runs dry. Request code 1000 finds settings, 100 the
        // scanner and 200 the gallery chooser. The chooser intent has no component, which is why
        // Void.class is passed for it.
        for (IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode == requestCode || (i.intent.getComponent() != null
                    && type.getName().equals(i.intent.getComponent().getClassName()))) {
                return i;
            }
        }
        throw new AssertionError("not started: " + type.getName());
    }

    /**
     * Runs the same search over plainly started activities. It is used for the splash and web
     * screens that a restart launches.
     */
    private Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        throw new AssertionError("not started: " + type.getName());
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(EZMaxAppPrefActivity settings, String key) {
        // Clicking the row through the list runs the preference's own click handling, as a real
        // tap would.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // This is an identity comparison: the adapter row must be the very Preference object
            // found for the key.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps "host server setup": the host dialog it opens. */
    private static AlertDialog openHostDialog(EZMaxAppPrefActivity settings) {
        tap(settings, "scanHostUrl");
        // The host dialog is taken to be the latest dialog shown after the tap.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newUserSetsTheHostAndTheAppRestartsOnIt() throws Exception {
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        shadowOf(web).clickMenuItem(R.id.itemSettings);
        IntentForResult request = startedForResult(web, EZMaxAppPrefActivity.class, 1000);
        assertEquals(EZMaxAppPrefActivity.class.getName(), request.intent.getComponent().getClassName());

        EZMaxAppPrefActivity settings = Robolectric.buildActivity(EZMaxAppPrefActivity.class, request.intent).setup().get();
        // With no host set, settings opens with the no-server-info message. Dismissing it leaves
        // result code 0.
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_no_server_info), shadowOf(info).getMessage());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, shadowOf(settings).getResultCode());

        AlertDialog hostDialog = openHostDialog(settings);
        EditText host = (EditText) hostDialog.findViewById(R.id.hostUrlInDialog);
        // A blank host must keep the dialog open and save nothing.
        host.setText("   ");
        hostDialog.findViewById(R.id.scanHostOk).performClick();
        assertTrue(hostDialog.isShowing());
        // Surrounding spaces are trimmed before saving, so the saved host equals the server's host
        // exactly.
        host.setText(" " + server.getHostUrl() + " ");
        hostDialog.findViewById(R.id.scanHostOk).performClick();
        assertFalse(hostDialog.isShowing());
        assertEquals(server.getHostUrl(), prefs.getString("hostUrl", null));

        settings.onBackPressed();
        // Going back after a host change gives result 3, and handing that to the web screen makes
        // it finish.
        assertEquals(3, shadowOf(settings).getResultCode());
        shadowOf(web).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(web.isFinishing());

        Activity splash = Robolectric.buildActivity(EZMaxMobileSplashActivity.class, started(EZMaxMobileSplashActivity.class)).setup().get();
        EZMaxWebActivity restarted = Robolectric.buildActivity(EZMaxWebActivity.class, started(EZMaxWebActivity.class)).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals("http://" + server.getHostUrl(), loadedUrl(restarted));

        // the new server's page logs the user in: the restart left the web screen ready for it
        open(page(restarted), LoginFlow.link("", "SMITH", "smith1", null));
        // The login from the new page is asynchronous, so the test waits until the loaded URL
        // carries a token. The URL must end with the token the login saved as userToken.
        idleUntil(400, 10, () -> loadedUrl(restarted).contains("token="));
        assertTrue(loadedUrl(restarted), loadedUrl(restarted).endsWith("&token=" + prefs.getString("userToken", "-")));
    }

    @Test
    public void onlyAChangeRestartsTheApp() {
        // pointAt saves this server as the host, so the host dialog opens already filled with it.
        pointAt(server);
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        open(page(web), "ezsettings://");
        IntentForResult request = startedForResult(web, EZMaxAppPrefActivity.class, 1000);

        EZMaxAppPrefActivity settings = Robolectric.buildActivity(EZMaxAppPrefActivity.class, request.intent).setup().get();
        AlertDialog hostDialog = openHostDialog(settings);
        assertEquals(server.getHostUrl(), ((EditText) hostDialog.findViewById(R.id.hostUrlInDialog)).getText().toString());
        // Cancel and back with nothing changed give RESULT_OK, and the web screen stays open.
        hostDialog.findViewById(R.id.scanHostCancel).performClick();
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(web.isFinishing());

        // the secure port is a change: the restarted web screen asks for https
        settings = Robolectric.buildActivity(EZMaxAppPrefActivity.class, request.intent).setup().get();
        // Toggling the secure port counts as a change: the result is 3 and the restarted web
        // screen loads https.
        tap(settings, "useSecurePort");
        settings.onBackPressed();
        assertEquals(3, shadowOf(settings).getResultCode());
        assertTrue(prefs.getBoolean("useSecurePort", false));
        shadowOf(web).receiveResult(request.intent, 3, null);
        Robolectric.buildActivity(EZMaxMobileSplashActivity.class, started(EZMaxMobileSplashActivity.class)).setup();
        assertEquals("https://" + server.getHostUrl(),
                loadedUrl(Robolectric.buildActivity(EZMaxWebActivity.class, started(EZMaxWebActivity.class)).setup().get()));
    }

    /**
     * NATIVE graphics mode makes the QR bitmap hold real pixels, which the scanner and gallery
     * decoding need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowImagesMedia.class)
    public void hostShownAsQrIsReadBackByCameraAndFromTheGallery() throws Exception {
        // The host has a port and a path, so the QR round trip must keep both.
        prefs.edit().putString("hostUrl", "emm.example.com:8443/emm").commit();
        EZMaxAppPrefActivity settings = Robolectric.buildActivity(EZMaxAppPrefActivity.class).setup().get();
        AlertDialog hostDialog = openHostDialog(settings);
        EditText host = (EditText) hostDialog.findViewById(R.id.hostUrlInDialog);

        hostDialog.findViewById(R.id.hostScanBarcode).performClick();
        // Item 2 of the scan choices shows the host as a QR code. Its bitmap is saved as a PNG
        // that both the camera and the gallery steps read back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ImageView qr = (ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hostBarcodeQRCode);
        File png = new File(app.getCacheDir(), "host-qr.png");
        OutputStream out = new FileOutputStream(png);
        ((BitmapDrawable) qr.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // camera: the scanner app is shown a picture of the QR code
        host.setText("");
        hostDialog.findViewById(R.id.hostScanBarcode).performClick();
        // Item 0 starts the scanner for request code 100 with the zxing scan action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult scan = startedForResult(settings, CaptureActivity.class, 100);
        assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
        // The saved picture's path is added as EXTRA_IMAGE_PATH. The scanner's result code and
        // intent are then handed back to settings as a camera scan's would be.
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(scan.intent).putExtra(CaptureActivity.EXTRA_IMAGE_PATH, png.getPath())).setup().get();
        shadowOf(settings).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("emm.example.com:8443/emm", host.getText().toString());
        assertEquals(app.getString(R.string.host_successful_input), ShadowToast.getTextOfLatestToast());

        // gallery: the picked picture is decoded off the main thread
        host.setText("");
        hostDialog.findViewById(R.id.hostScanBarcode).performClick();
        // Item 1 opens a chooser for request code 200. Its intent has no component, so it is
        // matched by that code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult pick = startedForResult(settings, Void.class, 200);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picked picture is decoded off the main thread, so the test waits for the field to
        // fill instead of checking at once.
        idleUntil(300, 10, () -> host.getText().length() != 0);
        assertEquals("emm.example.com:8443/emm", host.getText().toString());
    }
}
