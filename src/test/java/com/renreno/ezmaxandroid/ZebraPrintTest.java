package com.renreno.ezmaxandroid;

import static com.renreno.PageHost.alertMessage;
import static com.renreno.PageHost.open;
import static com.renreno.PageHost.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;

/** The page's ezprint:// link: the ZPL template goes to the first paired Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class ZebraPrintTest {

    /**
     * The template holds &, #, + and % next to spaces, all of which must survive the URL encoding
     * in print unchanged.
     */
    private static final String ZPL = "^XA^FO50,50^A0N,40,40^FDWO 1001 & Pump #7 +50%^FS^BY2^BCN,80^FD1001^FS^XZ";
    private static final String MAC = "00:11:22:AA:BB:CC";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EZMaxWebActivity web;

    @Before
    public void openWebScreen() {
        // Each test gets its own printer folder, and the property is cleared again after the test.
        System.setProperty("zebra.stub.dir", tmp.getRoot().getPath());
        // A host URL is stored so the web screen opens against a server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("hostUrl", "10.1.2.3:8080").commit();
        web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
    }

    @After
    public void clearPrinterDir() {
        System.clearProperty("zebra.stub.dir");
    }

    private void print() throws Exception {
        open(page(web), "ezprint://?template=" + URLEncoder.encode(ZPL, "UTF-8"));
    }

    private static void bluetooth(boolean enabled, String... paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        // Only the first address given is bonded; with none, the bonded set is empty.
        shadowOf(adapter).setBondedDevices(paired.length == 0 ? Collections.<BluetoothDevice>emptySet()
                : Collections.singleton(adapter.getRemoteDevice(paired[0])));
    }

    @Test
    public void templateReachesThePairedPrinterByteForByte() throws Exception {
        bluetooth(true, MAC);

        print();

        // The file is named by the device address with colons turned into underscores, plus .prn.
        // Its bytes must equal the template's US-ASCII bytes.
        assertArrayEquals(ZPL.getBytes("US-ASCII"), Files.readAllBytes(new File(tmp.getRoot(), "00_11_22_AA_BB_CC.prn").toPath()));
    }

    @Test
    public void missingPrinterOrBluetoothIsReported() throws Exception {
        bluetooth(true);
        print();
        assertEquals(web.getString(R.string.please_connect_bluetooth_printer), alertMessage());

        bluetooth(false, MAC);
        print();
        assertEquals(web.getString(R.string.bluetooth_not_enabled_go_setting), alertMessage());

        bluetooth(true, MAC);
        // A plain file in place of the folder makes the connection fail, which the screen reports
        // under the connection_error title.
        System.setProperty("zebra.stub.dir", tmp.newFile("not-a-folder").getPath());
        print();
        assertEquals(web.getString(R.string.connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(alertMessage().startsWith("Could not connect to the printer"));
    }

    @Test
    public void deviceWithoutBluetoothIsReported() throws Exception {
        // The adapter reports no Bluetooth support, so no printer is looked for.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        print();
        assertEquals(web.getString(R.string.bluetooth_not_supported), alertMessage());
    }
}
