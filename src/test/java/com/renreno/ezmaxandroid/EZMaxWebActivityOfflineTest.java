/*
 * Logs in against a new stub server for each test and drives the web screen through the custom URL
 * schemes its page uses. It covers template-driven selects and updates on the local SQLite copy,
 * the bounce to offline pages on network errors, the JavaScript bridge, GPS answers and tracking,
 * downloads, and phone links. Each test enters through start(), which logs in, builds the screen,
 * drains its startup intents and, if asked, runs a first sync. sync() can be called again later to
 * push queued transactions with the same intent. up() resets static fields of the web screen,
 * bridge, background sync and sync util so nothing an earlier test left carries over; down() tears
 * the screen down before stopping the server.
 */
package com.renreno.ezmaxandroid;

import static android.os.Looper.getMainLooper;
import static com.renreno.PageHost.alertMessage;
import static com.renreno.PageHost.follow;
import static com.renreno.PageHost.idleUntil;
import static com.renreno.PageHost.page;
import static com.renreno.PageHost.pointAt;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renreno.emmlogin.LoginFlow;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import com.renreno.ezmobileutil.EZMaxXMLUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.AppServer;

/** Offline pages, the JS bridge, GPS and files from the page, run from the web screen. */
@RunWith(RobolectricTestRunner.class)
public class EZMaxWebActivityOfflineTest {
    /**
     * The select reused across tests: one named query, wo, whose rows reach the template under
     * that name, ordered by WONUM so the rendered row order is fixed.
     */
    static final String LIST = "{\"sqlselects\":{\"wo\":{\"sqlstmt\":\"SELECT WONUM, DESCRIPTION, STATUS FROM WORKORDER ORDER BY WONUM\"}}}";
    AppServer server;
    Application app;
    SharedPreferences prefs;
    Intent syncIntent;
    ActivityController<EZMaxWebActivity> screen;

    @Before
    public void up() throws Exception {
        server = AppServer.start(0);
        app = RuntimeEnvironment.getApplication();
        prefs = pointAt(server);
        // a new process: no server used before, no bounce route, no sync under way
        Field svr = EZMaxWebActivity.class.getDeclaredField("mEZMaxMobileSvrURL");
        svr.setAccessible(true);
        svr.set(null, "");
        EZMaxJavaScriptInterface.mEZBounceRoute = "";
        EZMaxJavaScriptInterface.mEZCheckJsonArray = null;
        EZMaxBackgroundSync.setIsUpdating(false);
        new EZMaxOfflineSyncProcUtil(app).setNeedFreezeUI(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the device's type table
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    @After
    public void down() {
        // Only set once start() has built a screen; a test that fails before that has nothing to
        // tear down.
        if (screen != null) {
            screen.pause().stop().destroy();  // ends the GPS track schedule
        }
        server.stop();
    }

    /** Logs in, opens the web screen and, if asked, runs the sync the page starts with ezofflinesync://. */
    EZMaxWebActivity start(String user, boolean sync) throws Exception {
        LoginFlow.login(user, user + "1");
        screen = Robolectric.buildActivity(EZMaxWebActivity.class).setup();
        EZMaxWebActivity web = screen.get();
        // Drains every queued started activity, the permission request among them, so later
        // getNextStartedActivity calls see only what the test itself triggers.
        while (shadowOf(web).getNextStartedActivity() != null) {
            // the screen's permission request
        }
        if (sync) {
            follow(page(web), "ezofflinesync://?jsCallBack=synced(EZJSONRESULT)");
            syncIntent = shadowOf(web).getNextStartedActivity();
            assertEquals(EZMaxOfflineSyncActivity.class.getName(), syncIntent.getComponent().getClassName());
            // The first sync must report PASS, because the offline schemes refuse to run before
            // one (see offlineSchemesBeforeSyncSayNotReady).
            assertTrue(sync().contains("PASS"));
        }
        return web;
    }

    /** Runs the sync screen to its result; returns the sync result JSON. */
    String sync() throws Exception {
        // Reuses the intent saved by start(), so a later call runs a second sync with the same
        // parameters and sends whatever was queued meanwhile.
        ActivityController<EZMaxOfflineSyncActivity> c = Robolectric.buildActivity(EZMaxOfflineSyncActivity.class, syncIntent).setup();
        // The result intent is set asynchronously, so the test polls with the looper until it
        // appears.
        idleUntil(600, 20, () -> shadowOf(c.get()).getResultIntent() != null);
        String result = shadowOf(c.get()).getResultIntent().getStringExtra("jsonSyncResult");
        c.pause().stop().destroy();
        return result;
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static String read(String fileUrl) throws Exception {
        return new String(Files.readAllBytes(new File(fileUrl.replace("file://", "").replaceAll("[?#].*", "")).toPath()), "UTF-8");
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or -1; the stream passed in is closed here, so callers must
        // not reuse it.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    String one(String sql, String... args) {
        Cursor c = new EZMaxDBHelper(app).getReadableDatabase().rawQuery(sql, args);
        try {
            // Returns the first column of the first row, or null when nothing matches; the cursor
            // is closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Job 13: after a sync, offline, the page's select shows the replacement's records; an update is queued and committed. */
    @Test
    public void offlineSelectShowsRecordsAndUpdateIsCommittedAtNextSync() throws Exception {
        EZMaxWebActivity web = start("wilson", true);
        // the synced start page links to the list through its template
        String startPage = follow(page(web), "ezdefault://");
        assertTrue(startPage, startPage.endsWith("/offline/index.htm"));
        Matcher link = Pattern.compile("href=\"(ezxformselect://[^\"]+)\"").matcher(read(startPage));
        assertTrue(link.find());
        // The link comes from rendered HTML, where & is written as &amp;, so it is turned back
        // before the link is followed.
        String page = follow(page(web), link.group(1).replace("&amp;", "&"));
        assertTrue(page, page.endsWith("/offline/wolist.htm"));
        assertTrue(read(page).contains("Replace pump seal"));
        // Each row renders as WONUM, DESCRIPTION and STATUS cells, in the select's column order.
        assertTrue(read(page).contains("<td>1002</td><td>Inspect fire extinguishers</td><td>WAPPR</td>"));

        // an HTML template gets the selected rows as the page's data
        page = follow(page(web), "ezxformselect://?xslxform=offline/index.htm&jsonParam=" + enc(LIST));
        // The same select with an .htm template: the rows are embedded as JSON with quoted column
        // names rather than as table cells.
        assertTrue(page, page.endsWith("/offline/index.htm"));
        assertTrue(read(page).contains("\"DESCRIPTION\":\"Replace pump seal\""));

        String update = new JSONObject().put("entityname", "WORKORDER").put("syncaction", "WOSTATUS")
                .put("sqlparams", new JSONObject().put("STATUS", "COMP").put("WHERECLAUSE", "WONUM = '1002'")).toString();
        // The update changes the local row, queues a TBL_TRANS entry keyed by its WONUM with the
        // given syncaction, and puts the updated row where EZJSONRESULT stands in the callback.
        String answer = follow(page(web), "ezxformupdate://?jsCallBack=saved(EZJSONRESULT)&jsonParam=" + enc(update));
        assertTrue(answer, answer.startsWith("javascript:saved({\"WORKORDER\":[{") && answer.contains("\"STATUS\":\"COMP\""));
        assertEquals("COMP", one("SELECT STATUS FROM WORKORDER WHERE WONUM = ?", "1002"));
        assertEquals("WOSTATUS", one("SELECT syncaction FROM TBL_TRANS WHERE transentityid = ?", "1002"));

        // the list reread shows the change
        page = follow(page(web), link.group(1).replace("&amp;", "&"));
        // The same link rendered again reads the updated local row, so the change shows before any
        // sync.
        assertTrue(read(page).contains("<td>1002</td><td>Inspect fire extinguishers</td><td>COMP</td>"));

        // The second sync sends the queued transaction; the server row then holds COMP and the
        // local queue is empty.
        assertTrue(sync().contains("PASS"));
        assertEquals("COMP", server.getStore().row("WORKORDER", "1002").get("STATUS"));
        assertEquals("0", one("SELECT count(*) FROM TBL_TRANS"));
    }

    /** Job 13 rules: the bounce to the offline pages on a network error, the other page schemes, the bridge. */
    @Test
    public void networkErrorBouncesToOfflinePagesAndBridgeReadsOfflineDb() throws Exception {
        EZMaxWebActivity web = start("wilson", true);
        WebView view = page(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // This local name hides the field: this.server is the stub server, server is its base URL.
        String server = "http://" + this.server.getHostUrl();
        // the server itself fails: the offline start page opens at once
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", server);
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/offline/index.htm"));
        // other errors (here a login prompt) are left to the page
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // An authentication error opens no dialog: the latest dialog is still the same object.
        client.onReceivedError(view, WebViewClient.ERROR_AUTHENTICATION, "auth", server + "/app/workorder");
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // a page the user saved as bounce target, with its route, for the online list it stands in for
        EZMaxJavaScriptInterface bridge = new EZMaxJavaScriptInterface(web);
        String bounce = "ezxformselect://?xslxform=offline/wolist.xsl&jsonParam=" + enc(LIST)
                + "&backOnlineUrl=" + enc(enc(server + "/app/workorder"));
        bridge.sendToAndroid(new JSONObject().put("ezsavebounceurl", bounce).put("ezsavebounceroute", "#wo")
                .put("ezcheck", new JSONArray().put("WONUM")).toString());
        // The bounce URL is stored in the offline DB under the user token, and ezcheck is kept as
        // JSON text in the static field reset in up().
        assertEquals(bounce, new EZMaxDBHelper(app).getUserBounceBounceUrl(prefs.getString("userToken", "")));
        assertEquals("[\"WONUM\"]", EZMaxJavaScriptInterface.mEZCheckJsonArray);
        // A host-lookup error on the saved online list asks whether to work offline.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", server + "/app/workorder");
        assertTrue(alertMessage().endsWith(app.getString(R.string.bounce_wish_work_offline)));
        // Accepting renders the saved xsl into an .htm page and loads it with the saved route as
        // its fragment: wolist.xsl with route #wo gives wolist.htm#wo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The load is posted after the click, so the main looper is idled before the last URL is
        // read.
        shadowOf(getMainLooper()).idle();
        String page = shadowOf(view).getLastLoadedUrl();
        assertTrue(page, page.endsWith("/offline/wolist.htm#wo"));
        assertTrue(read(page).contains("Replace pump seal"));
        // another online page than the saved one: the user is told the offline pages differ
        client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "slow", server + "/app/other");
        assertTrue(alertMessage().contains(app.getString(R.string.bounce_continue_offline)));

        assertTrue(follow(page(web), "ezofflinepageview://offline/index.htm").endsWith("/offline/index.htm"));
        follow(page(web), "ezofflinepageview://offline/nothere.htm");
        assertEquals(app.getString(R.string.runtime_file_doesnot_exist, "offline/nothere.htm"), alertMessage());
        assertEquals(server + "/app/workorder", follow(page(web), "ezonline://app/workorder"));
        follow(page(web), "ezonline://?x=1");
        assertEquals(app.getString(R.string.runtime_incorrect_url_format), alertMessage());

        // the bridge reads the offline db
        String one = "{\"sqlselects\":{\"wo\":{\"sqlstmt\":\"SELECT WONUM, STATUS FROM WORKORDER WHERE WONUM = '1003'\"}}}";
        // query returns JSON text in which each named select is a string holding a JSON array of
        // row strings, hence the nested parsing; callFromAndroid gives the same data as parsed
        // JSON.
        JSONObject row = new JSONObject(new JSONArray(new JSONObject(bridge.query("ezquery://?jsonParam=" + enc(one))).getString("wo")).getString(0));
        assertEquals("INPRG", row.getString("STATUS"));
        assertEquals("INPRG", bridge.callFromAndroid("ezquery://?jsonParam=" + enc(one)).getJSONArray("wo").getJSONObject(0).getString("STATUS"));
        // A bad table name comes back as an errMsg key rather than as an exception.
        assertTrue(new JSONObject(bridge.query("ezquery://?jsonParam=" + enc(one.replace("FROM WORKORDER", "FROM NOSUCH")))).has("errMsg"));

        // a photo taken offline for a record, as the photo screen saves it, comes back to the page as a data URL
        File photo = new File(app.getCacheDir(), "wo1001.jpg");
        java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
        // A real 4x4 JPEG on disk gives getDoclinksImage a file to read and encode.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The document is linked to WORKORDER 1001, the same objectName and id the bridge call
        // below asks for.
        new EZMaxDBHelper(app).insertOfflineDocToSQLDB(new JSONObject().put("ownerentity", "WORKORDER").put("ownerentityid", "1001").put("syncaction", JSONObject.NULL).toString(),
                "wo1001.jpg", "seal", photo.getPath(), "image/jpeg", true, false);
        String image = bridge.getDoclinksImage(new JSONObject().put("id", "1001").put("objectName", "WORKORDER").toString());
        // The answer is a data URL carrying the stored MIME type and the file's Base64.
        assertTrue(image, image.startsWith("data:image/jpeg;base64,/9j/"));

        // ezdbaction runs each action and reports each one's outcome; ezdbinsert gives the new row its offline key
        JSONArray actions = new JSONArray()
                .put(new JSONObject().put("entityname", "WORKORDER").put("syncaction", "WOEDIT").put("dbaction", "UPDATE")
                        .put("sqlparams", new JSONObject().put("DESCRIPTION", "Lubricate conveyor belt").put("WHERECLAUSE", "WONUM = '1003'")))
                .put(new JSONObject().put("entityname", "WORKORDER").put("syncaction", "NOSUCH").put("dbaction", "UPDATE")
                        .put("sqlparams", new JSONObject().put("STATUS", "CLOSE").put("WHERECLAUSE", "WONUM = '1004'")));
        String answer = follow(page(web), "ezdbaction://?jsCallBack=done(EZJSONRESULT)&jsonParam=" + enc(actions.toString()));
        // Removing the javascript:done( prefix and the closing ) leaves a JSON array with one
        // outcome per action, in request order.
        JSONArray outcome = new JSONArray(answer.substring("javascript:done(".length(), answer.length() - 1));
        assertEquals("Lubricate conveyor belt", outcome.getJSONObject(0).getJSONObject("entity").getJSONArray("WORKORDER").getJSONObject(0).getString("DESCRIPTION"));
        // The unknown syncaction fails only its own action; the first update was still applied and
        // queued.
        assertTrue(outcome.getJSONObject(1).getString("error").contains(app.getString(R.string.runtime_config_error)));
        assertEquals("WOEDIT", one("SELECT syncaction FROM TBL_TRANS WHERE transentityid = ?", "1003"));
        // An action without dbaction stops with an alert instead of a result.
        follow(page(web), "ezdbaction://?jsonParam=" + enc(new JSONArray().put(new JSONObject().put("entityname", "WORKORDER").put("syncaction", "WOEDIT")).toString()));
        assertTrue(alertMessage().contains(app.getString(R.string.runtime_missing_json_element_dbaction_missing)));

        String insert = new JSONObject().put("entityname", "WORKORDER").put("syncaction", "WOCREATE")
                .put("sqlparams", new JSONObject().put("DESCRIPTION", "Made offline").put("STATUS", "WAPPR")).toString();
        answer = follow(page(web), "ezdbinsert://?jsCallBack=done(EZJSONRESULT)&jsonParam=" + enc(insert));
        String key = new JSONObject(answer.substring("javascript:done(".length(), answer.length() - 1)).getJSONArray("WORKORDER").getJSONObject(0).getString("WONUM");
        // A row inserted offline gets a generated WONUM that starts with OFFLN, and TBL_TRANS
        // records that key.
        assertTrue(key, key.startsWith("OFFLN"));
        assertEquals("WOCREATE", one("SELECT syncaction FROM TBL_TRANS WHERE transentityid = ?", key));
    }

    /** Job 13 rules: nothing offline runs before a sync; each says so. */
    @Test
    public void offlineSchemesBeforeSyncSayNotReady() throws Exception {
        // No sync has run, so each scheme that needs offline data shows its own alert.
        EZMaxWebActivity web = start("wilson", false);
        String server = "http://" + this.server.getHostUrl();
        follow(page(web), "ezxformselect://?xslxform=offline/wolist.xsl&jsonParam=" + enc(LIST));
        assertEquals(app.getString(R.string.runtime_sync_not_ready), alertMessage());
        follow(page(web), "ezdefault://");
        assertEquals(app.getString(R.string.runtime_offline_not_ready), alertMessage());
        WebViewClient client = shadowOf(page(web)).getWebViewClient();
        client.onReceivedError(page(web), WebViewClient.ERROR_CONNECT, "refused", server);
        // With no offline pages, a connect error on the server root shows the error's description,
        // a blank line, then the network hint.
        assertEquals("refused\n\n" + app.getString(R.string.bounce_check_server_network), alertMessage());
    }

    /** Job 14: the page's GPS request answers with the fix or an error key; tracking on resume reaches the server. */
    @Test
    public void gpsAnswersThePageAndTrackReachesServer() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3601);
        fix.setLongitude(-71.0589);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // The fix is set before the screen starts because tracking begins when the screen resumes.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        EZMaxWebActivity web = start("wilson", false);
        // Track points reach the server asynchronously, so the test polls; the user name arrives
        // in upper case.
        idleUntil(500, 10, () -> !server.getGpsPoints().isEmpty());
        assertEquals(42.3601, server.getGpsPoints().get(0).getDouble("latitude"), 1e-9);
        assertEquals("WILSON", server.getGpsPoints().get(0).getString("username"));

        String answer = follow(page(web), "ezgps://?jsCallBack=gps(EZJSONRESULT)");
        JSONObject gps = new JSONObject(answer.substring("javascript:gps(".length(), answer.length() - 1));
        // The page's answer uses upper-case keys such as LONGITUDE and PROVIDER.
        assertEquals(-71.0589, gps.getDouble("LONGITUDE"), 1e-9);
        assertEquals("gps", gps.getString("PROVIDER"));

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        answer = follow(page(web), "ezgps://?jsCallBack=gps(EZJSONRESULT)");
        // With no last fix the answer carries one error key; with both providers off it carries
        // the other.
        assertTrue(answer, answer.contains("EMMNA1001I"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        answer = follow(page(web), "ezgps://?jsCallBack=gps(EZJSONRESULT)");
        assertTrue(answer, answer.contains("EMMNA1000I"));
        // the requests stop once a new fix comes
        Location moved = new Location(fix);
        moved.setLatitude(42.3611);
        // The new fix is 61 seconds later and 0.001 degrees north of the first.
        moved.setTime(fix.getTime() + 61000);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(moved);
        shadowOf(getMainLooper()).idle();
        // No listener left means the screen removed its update request once the fix arrived.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    /** Job 19: a download from the page is fetched and shown through the FileProvider; tel/sms/mailto go to the device. */
    @Test
    public void downloadIsShownThroughFileProviderAndPhoneLinksGoToDevice() throws Exception {
        EZMaxWebActivity web = start("wilson", false);
        String url = "http://" + server.getHostUrl() + "/doclink/view?id=501&token=" + prefs.getString("userToken", "");
        // the web view's part: it reads the answer's headers and hands them to the listener
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        String disposition = con.getHeaderField("Content-Disposition");
        byte[] sent = readAll(con.getInputStream());
        con.disconnect();
        // The MIME type passed in is generic; text/plain on the view intent matches the txt
        // mapping added in up().
        shadowOf(page(web)).getDownloadListener().onDownloadStart(url, "", disposition, "application/octet-stream", 0);
        Intent view = null;
        // The download finishes asynchronously: up to 200 checks 10 ms apart with the looper
        // idled, about 2 seconds.
        for (int n = 0; n < 200 && (view = shadowOf(web).getNextStartedActivity()) == null; n++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("com.renreno.ezmaxandroid.provider", view.getData().getAuthority());
        // the provider's "external" path names the file the download wrote
        String path = view.getData().getPath();
        assertTrue(path, path.startsWith("/external/"));
        // The provider path after /external/ is relative to external storage, so the two are
        // joined to find the written file.
        File file = new File(Environment.getExternalStorageDirectory(), path.substring("/external/".length()));
        assertArrayEquals(sent, Files.readAllBytes(file.toPath()));

        // a doc link the page requested: fetched the way the background sync fetches attachments, then opened
        String req = new JSONObject().put("requests", new JSONArray().put(new JSONObject().put("DOCINFOID", "501").put("OWNERENTITY", "WORKORDER")
                .put("OWNERENTITYID", "1001").put("DOCTYPE", "Attachments").put("DOCNAME", "Pump manual").put("DOCDESCRIPTION", "Seal steps").put("REQUESTED", "1"))).toString();
        assertTrue(follow(page(web), "ezdocrequest://?jsCallBack=req(EZJSONRESULT)&jsonParam=" + enc(req)).startsWith("javascript:req({\"requests\""));
        Document config = EZMaxXMLUtil.getXMLDocfromString(EZMaxHttpUtil.getXmlEMMOfflineConfig("http://" + server.getHostUrl() + "/offline/offlineconfig.xml"));
        // After the request is queued, the attachment steps run by hand in order: read the
        // server's offline config, find requested attachments, download them, then record where
        // each was saved.
        EZMaxOfflineSyncProcUtil proc = new EZMaxOfflineSyncProcUtil(app, config, EZMaxDBHelper.DB_PATH, prefs.getString("userToken", ""));
        JSONObject attachments = proc.processServerAttachment(false);
        assertTrue(proc.downloadAttachment(attachments.getString("ACTION"), false));
        proc.updateEMMAttachmentInfo(attachments.getJSONArray("ATTACHMENTS").getJSONObject(0));
        follow(page(web), "ezdoclink://?id=" + one("SELECT _id FROM EMMDOCINFO WHERE docinfoid = ?", "501"));
        view = shadowOf(web).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals("/external/EMM Folders/EMM Download/display.txt", view.getData().getPath());
        assertArrayEquals(sent, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "EMM Folders/EMM Download/display.txt").toPath()));

        // Each link goes to the device unchanged, as the data of an ACTION_VIEW intent.
        for (String link : new String[] {"tel:5551234", "sms:5551234", "mailto:ops@example.com"}) {
            follow(page(web), link);
            Intent i = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(link, i.getDataString());
        }
    }
}
