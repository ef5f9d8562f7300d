/*
 * Checks that a barcode scanned from the map's search button becomes the map's search text. Before
 * each test, a stub server is started, the app is pointed at it, and fine location is granted. The
 * test logs in, opens the work-order map from the web screen, and waits for the map's first load.
 * It then clicks the barcode button and scans a QR image holding "1001". Once two pins are drawn,
 * it checks that both the search bar and the drag-view title show that code.
 */
package com.renreno.ezmaxmap;

import static android.os.Looper.getMainLooper;
import static com.renreno.PageHost.pointAt;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.renreno.PageHost;
import com.renreno.emmlogin.LoginFlow;
import com.renreno.ezmaxandroid.BarcodeScanTest;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.AppServer;

/** The map's barcode button: the scanned code becomes the map's search. */
@RunWith(RobolectricTestRunner.class)
public class EZMapBarcodeSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start(0);
        // Runs only after the server has started, so the app is pointed at this server.
        pointAt(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() {
        // Stopping the server after each test keeps each test's server separate.
        server.stop();
    }

    /** Runs the main looper until the map's pin overlay holds count graphics (~10 s at most). */
    private static void waitForPins(EZMapActivity map, int count) throws Exception {
        // 500 rounds of 20 ms sleep plus 20 ms of looper time bound the wait at about 10 s.
        for (int i = 0; i < 500; i++) {
            // Private fields are read by name, so renaming them in EZMapActivity breaks this
            // helper.
            Boolean refreshing = ReflectionHelpers.getField(map, "isRefreshing");
            GraphicsOverlay pins = ReflectionHelpers.getField(map, "mMultiplePinLayer");
            // A count of 0 waits only for refreshing to end, whatever the overlay holds.
            if (!refreshing && (count == 0 || pins.getGraphics().size() == count)) {
                return;
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("the map did not finish");
    }

    @Test
    public void scannedCodeIsSearchedOnTheMap() throws Exception {
        LoginFlow.login("wilson", "wilson1");
        EZMaxWebActivity web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        EZMapActivity map = PageHost.openMap(web, PageHost.WORK_ORDER_MAP);
        // Lets the first load finish, so the pins counted later come from the barcode search.
        waitForPins(map, 0);

        map.findViewById(R.id.map_search_barcode).performClick();
        BarcodeScanTest.scan(map, BarcodeScanTest.qrImage(tmp.getRoot(), "1001"));
        // Waits until refreshing has stopped and the overlay holds exactly two graphics.
        waitForPins(map, 2);

        assertEquals("1001", ((TextView) map.findViewById(R.id.search_bar_text)).getText().toString());
        assertEquals("1001", ((TextView) map.findViewById(R.id.dragViewTitle)).getText().toString());
    }
}
