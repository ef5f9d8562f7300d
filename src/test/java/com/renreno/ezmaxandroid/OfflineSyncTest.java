package com.renreno.ezmaxandroid;

import static android.os.Looper.getMainLooper;
import static com.renreno.PageHost.open;
import static com.renreno.PageHost.page;
import static com.renreno.PageHost.pointAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.renreno.emmlogin.LoginFlow;
import com.renreno.emmoffline.EZMaxOfflineSyncProcUtil;
import com.renreno.emmoffline.EZMaxSqliteBackgroundSync;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxBackgroundSync;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import stubserver.AppServer;

/**
 * The offline sync as the page starts it after a login: ezofflinesync:// in JSON mode and in
 * SQLite mode, and the automatic background sync when a page finishes loading, against the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    /**
     * The server's answer to a WOSTATUS change to NOPE. The error list, the detail screen and the
     * e-mailed log are all compared with it, and the SQLite test builds its QQHOLD counterpart by
     * swapping that one word.
     */
    private static final String REFUSED = "NOPE is not a valid STATUS (domain WOSTATUS)";

    /** One port for all: the web screen keeps the last server in a static and resets its settings when it changes. */
    private static int port;
    private AppServer server;
    private Application app;
    private SharedPreferences prefs;
    /**
     * The controller is kept rather than the activity so pageLoadAfterInterval can pause and
     * resume the web screen.
     */
    private ActivityController<EZMaxWebActivity> web;

    @Before
    public void setUp() throws Exception {
        EZMaxOfflineSyncProcUtil.jsonMapResultArr = null; // as in a new process: no key map of an earlier sync
        // On the first run the static still holds 0. After that, every test starts the server on
        // the port recorded by the line below, which keeps the server the web screen remembers
        // unchanged.
        server = AppServer.start(port);
        port = server.getPort();
        app = RuntimeEnvironment.getApplication();
        // pointAt returns the preferences the app reads. The tests read userToken and
        // serverSQLiteEnabled through it and backdate LastBackgroundSyncTime.
        prefs = pointAt(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until done holds (at most ~30 s): the sync works on its own threads. */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        // 1500 rounds with a 20 ms sleep each come to about 30 s. The looper is idled before each
        // check so results posted from the sync threads have run on the main thread before done is
        // evaluated.
        for (int i = 0; i < 1500; i++) {
            shadowOf(getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError that names what was awaited.
        fail("timed out waiting for " + what);
    }

    /** Logs in as the user and opens the app's web screen. */
    private WebView loginAndOpen(String user, String password) throws Exception {
        LoginFlow.login(user, password);
        web = Robolectric.buildActivity(EZMaxWebActivity.class).setup();
        // Drains every pending start-for-result, so the next one runStartedSync reads is the sync
        // screen and not a permission request.
        while (shadowOf(web.get()).getNextStartedActivityForResult() != null) {
            // the permission requests of the first start
        }
        return page(web.get());
    }

    private static String param(String json) throws Exception {
        // Encodes the JSON so its braces, quotes and spaces survive as the jsonParam query value.
        return URLEncoder.encode(json, "UTF-8");
    }

    /** Runs the sync screen the web screen started until it set its result, and hands the result back. */
    @SuppressWarnings("unchecked")
    private Activity runStartedSync(Class<? extends Activity> expected) throws Exception {
        // Only the next start-for-result is taken, so callers must have drained anything queued
        // before the sync link.
        ShadowActivity.IntentForResult started = shadowOf(web.get()).getNextStartedActivityForResult();
        assertNotNull("no sync screen started", started);
        // When the intent has no component, its toString is compared instead, so a wrong start
        // still shows up in the failure message.
        assertEquals(expected.getName(), started.intent.getComponent() == null ? started.intent.toString()
                : started.intent.getComponent().getClassName());
        // setup runs create, start and resume with the very intent the web screen sent. The sync
        // then works on its own threads until setResult.
        final Activity sync = Robolectric.buildActivity((Class<Activity>) expected, started.intent).setup().get();
        await("the sync result", () -> shadowOf(sync).getResultIntent() != null);
        // Delivers the sync's code and data to the web activity's result handler, which is what
        // loads the page's callback URL. The sync activity is returned so tests can press its
        // buttons.
        shadowOf(web.get()).receiveResult(started.intent, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        return sync;
    }

    private static String lastLoaded(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    /**
     * Runs a single-value query with positional arguments and reads the first column of the first
     * row. count(*) always yields one row, and the cursor is closed even when the read throws.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the given button of the most recent dialog, then idles the looper so the work the
     * click posts has run before the caller checks.
     */
    private static void clickDialog(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reports a connected Wi-Fi network as active. The SQLite tests call it before logging in.
     */
    private void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** After a manual sync: the interval passes and the next page load starts the background sync. */
    private void pageLoadAfterInterval(WebView wv) {
        // Backdates the last background sync by 16 minutes, one more than the 15-minute interval.
        // The pause/resume and onPageFinished then replay the page load that checks the interval.
        prefs.edit().putLong("LastBackgroundSyncTime", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        web.pause().resume();
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://" + server.getHostUrl() + "/");
    }

    // ------------------------------------------------------------------ JSON mode

    @Test
    public void jsonSyncFromLinkFillsTablesCommitsOfflineWorkAndListsTheRefusedTransaction() throws Exception {
        // wilson's login leaves serverSQLiteEnabled false, as the next assertion checks, so the
        // JSON-mode sync screen is the one started.
        WebView wv = loginAndOpen("wilson", "wilson1");
        String token = prefs.getString("userToken", "");
        assertFalse(prefs.getBoolean("serverSQLiteEnabled", true));

        // open returns true when the web screen handled the link. EZJSONRESULT in the callback is
        // replaced by the result JSON seen in lastLoaded.
        assertTrue(open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)"));
        runStartedSync(EZMaxOfflineSyncActivity.class);
        assertEquals("javascript:syncDone({\"SYNCSTATUS\":\"PASS\"})", lastLoaded(wv));
        SQLiteDatabase db = new EZMaxDBHelper(app).getWritableDatabase();
        // Three rows a page: every page of both tables arrived.
        assertEquals(5, count(db, "SELECT count(*) FROM WORKORDER"));
        assertEquals(5, count(db, "SELECT count(*) FROM ALNDOMAIN WHERE DOMAINID = 'WOSTATUS'"));
        // The one document link of record 501 came down with the tables.
        assertEquals(1, count(db, "SELECT count(*) FROM DOCLINKS WHERE DOCINFOID = '501'"));

        // Offline work: a new work order, a status the server accepts and one it refuses.
        open(wv, "ezdbinsert://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOCREATE\","
                + "\"sqlparams\":{\"DESCRIPTION\":\"Made offline\",\"STATUS\":\"WAPPR\"}}"));
        // WONUM 1002 gets a status the server accepts, and 1003 below gets NOPE, which the server
        // refuses with REFUSED.
        open(wv, "ezxformupdate://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOSTATUS\","
                + "\"sqlparams\":{\"STATUS\":\"COMP\",\"WHERECLAUSE\":\"WONUM = '1002'\"}}"));
        open(wv, "ezxformupdate://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOSTATUS\","
                + "\"sqlparams\":{\"STATUS\":\"NOPE\",\"WHERECLAUSE\":\"WONUM = '1003'\"}}"));
        // and a photo saved offline for 1002, as the photo screen queues it.
        File photo = new File(app.getCacheDir(), "seal.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes("UTF-8"));
        // Queues the photo as a pending upload owned by work order 1002, in the same table as the
        // other offline transactions.
        new EZMaxDBHelper(app).insertOfflineDocToSQLDB("{\"ownerentity\":\"WORKORDER\",\"ownerentityid\":\"1002\","
                + "\"syncaction\":\"EMM_FILE_UPLOAD\"}", "Seal", "Seal photo", photo.getPath(), "image/jpeg", true, false);
        // Four pending transactions: one insert, two status updates and the photo.
        assertEquals(4, new EZMaxDBHelper(app).getUserTxCount(token));

        // The second sync asks quick or full: quick.
        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        // Any sync after the first asks quick or full, and the positive button takes the quick
        // path.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Activity sync = runStartedSync(EZMaxOfflineSyncActivity.class);
        // FAIL because one of the four transactions was refused. The assertions that follow show
        // the other three reached the server.
        assertEquals("javascript:syncDone({\"SYNCSTATUS\":\"FAIL\",\"CANREUSEOFFLINE\":\"YES\"})", lastLoaded(wv));
        assertEquals("COMP", server.getStore().row("WORKORDER", "1002").get("STATUS"));
        // INPRG is 1003's status before the refused change, so the server kept it.
        assertEquals("INPRG", server.getStore().row("WORKORDER", "1003").get("STATUS"));
        // The offline insert became 1006, the number after the five synced rows.
        assertEquals("Made offline", server.getStore().row("WORKORDER", "1006").get("DESCRIPTION"));
        assertEquals(1, server.getUploads().size());
        assertEquals("1002", server.getUploads().get(0).getString("ownerId"));
        // 10 is the byte length of "jpeg bytes" written above.
        assertEquals(10, server.getUploads().get(0).getInt("size"));
        db = new EZMaxDBHelper(app).getWritableDatabase();
        // Only the refused transaction is left queued, and it also counts as the one error.
        assertEquals(1, count(db, "SELECT count(*) FROM TBL_TRANS WHERE usertoken = ?", token));
        assertEquals(1, new EZMaxDBHelper(app).getUserTxErrorCount(token));

        // The error list shows it with the server's reason; its detail deletes it.
        View errorButton = sync.findViewById(R.id.buttonError);
        assertTrue(errorButton.isEnabled());
        errorButton.performClick();
        Intent listIntent = shadowOf(sync).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(EZMaxOfflineSyncTxErrActivity.class, listIntent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listTx);
        assertEquals(1, rows.getAdapter().getCount());
        Cursor row = (Cursor) rows.getAdapter().getItem(0);
        // lasttranserror holds the server's message for the queued transaction.
        assertEquals(REFUSED, row.getString(row.getColumnIndex("lasttranserror")));
        shadowOf(rows).performItemClick(0);
        ShadowActivity.IntentForResult detailStart = shadowOf(list).getNextStartedActivityForResult();
        Activity detail = Robolectric.buildActivity(EZMaxOfflineSyncTxErrDtlActivity.class, detailStart.intent).setup().get();
        assertEquals(REFUSED, text(detail, R.id.textTxErrMsg));
        assertEquals("WOSTATUS", text(detail, R.id.textTxDetailAction));
        // The detail text lists the request's fields as "NAME - value" pairs.
        assertTrue(text(detail, R.id.textTxDetail), text(detail, R.id.textTxDetail).contains("STATUS - NOPE"));
        detail.findViewById(R.id.buttonTxErrDel).performClick();
        // Confirms the delete. The detail screen then finishes with a result.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        // Hands the detail's result to the list, which reloads and now shows its empty-list title.
        shadowOf(list).receiveResult(detailStart.intent, shadowOf(detail).getResultCode(), null);
        assertEquals(list.getString(R.string.offlinesynctx_no_failed_transactions), text(list, R.id.textTxTitle));
        // Zero: the only transaction left was the one just deleted.
        assertEquals(0, new EZMaxDBHelper(app).getUserTxCount(token));

        // The sync log goes out by e-mail with what the server said.
        sync.findViewById(R.id.buttonEmail).performClick();
        Intent email = shadowOf(sync).getNextStartedActivity();
        // The log goes out as attached streams; the first stream's path is read back as UTF-8
        // text.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        ArrayList<Uri> logs = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String log = new String(Files.readAllBytes(new File(logs.get(0).getPath()).toPath()), "UTF-8");
        assertTrue(log, log.contains(REFUSED));
    }

    @Test
    public void deltaSyncReplacesRowsChangedOnTheServerAndDropsDeletedOnes() throws Exception {
        WebView wv = loginAndOpen("wilson", "wilson1");
        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        runStartedSync(EZMaxOfflineSyncActivity.class);
        // Waits a second so the server-side changes below fall in a later second than this sync.
        Thread.sleep(1000); // the server's sync times count whole seconds

        // Another user changes 1004; the back office deletes 1005.
        LinkedHashMap<String, String> login = new LinkedHashMap<String, String>();
        login.put("jsonParam", "{\"username\":\"jones\",\"password\":\"jones1\"}");
        // Logs in as jones over HTTP to get a second user's token.
        String other = EZMaxHttpUtil.getJSONHttpPost("http://" + server.getHostUrl() + "/login", login).getString("token");
        // One WOEDIT transaction in the shape the commit endpoint takes, changing 1004's
        // description.
        JSONArray txs = new JSONArray().put(new JSONObject().put("_id", "1").put("entityname", "WORKORDER").put("syncaction", "WOEDIT")
                .put("transjsonrequest", "{\"WORKORDER\":[{\"WONUM\":\"1004\",\"DESCRIPTION\":\"Roof fixed\"}]}"));
        LinkedHashMap<String, String> commit = new LinkedHashMap<String, String>();
        commit.put("jsonParam", new JSONObject().put("TRANSACTIONS", txs).toString());
        // Committed under jones's token, so the change comes from another user.
        EZMaxHttpUtil.getJSONHttpPost("http://" + server.getHostUrl() + "/offline/commit?token=" + other, commit);
        // delete returns true only when the row existed in the server's store.
        assertTrue(server.getStore().delete("WORKORDER", "1005"));

        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        // Quick sync, which is the delta path checked below.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        runStartedSync(EZMaxOfflineSyncActivity.class);
        assertEquals("javascript:syncDone({\"SYNCSTATUS\":\"PASS\"})", lastLoaded(wv));
        SQLiteDatabase db = new EZMaxDBHelper(app).getWritableDatabase();
        assertEquals(1, count(db, "SELECT count(*) FROM WORKORDER WHERE WONUM = '1004' AND DESCRIPTION = 'Roof fixed'"));
        assertEquals(0, count(db, "SELECT count(*) FROM WORKORDER WHERE WONUM = '1005'"));
        // Five rows minus the deleted 1005 leaves four. 1004 was replaced in place, not added as a
        // duplicate.
        assertEquals(4, count(db, "SELECT count(*) FROM WORKORDER"));
    }

    // ------------------------------------------------------------------ SQLite mode

    @Test
    public void sqliteSyncFromLinkInstallsTheServerDbCommitsOfflineWorkAndDownloadsAttachments() throws Exception {
        // Wi-Fi is set before the login so it is already in place when the SQLite sync starts.
        useWifi();
        WebView wv = loginAndOpen("smith", "smith1");
        // smith's login enables server SQLite, so the sync link starts
        // EZMaxOfflineSQLiteSyncActivity.
        assertTrue(prefs.getBoolean("serverSQLiteEnabled", false));

        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        runStartedSync(EZMaxOfflineSQLiteSyncActivity.class);
        assertEquals("javascript:syncDone({\"SYNCSTATUS\":\"PASS\"})", lastLoaded(wv));
        // The synced database is opened directly at DB_PATH and closed before the app writes to it
        // again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(5, count(db, "SELECT count(*) FROM WORKORDER"));
        assertEquals(5, count(db, "SELECT count(*) FROM ALNDOMAIN"));
        db.close();

        open(wv, "ezdbinsert://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOCREATE\","
                + "\"sqlparams\":{\"DESCRIPTION\":\"Made offline\",\"STATUS\":\"WAPPR\"}}"));
        open(wv, "ezxformupdate://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOSTATUS\","
                + "\"sqlparams\":{\"STATUS\":\"NOPE\",\"WHERECLAUSE\":\"WONUM = '1003'\"}}"));
        // QQHOLD is refused as well, so two refusals come back from this sync.
        open(wv, "ezxformupdate://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOSTATUS\","
                + "\"sqlparams\":{\"STATUS\":\"QQHOLD\",\"WHERECLAUSE\":\"WONUM = '1002'\"}}"));
        File photo = new File(app.getCacheDir(), "seal.jpg");
        Files.write(photo.toPath(), "jpeg bytes".getBytes("UTF-8"));
        new EZMaxDBHelper(app).insertOfflineDocToSQLDB("{\"ownerentity\":\"WORKORDER\",\"ownerentityid\":\"1002\","
                + "\"syncaction\":\"EMM_FILE_UPLOAD\"}", "Seal", "Seal photo", photo.getPath(), "image/jpeg", true, false);
        // Marks document 501 as requested, so the next sync downloads it.
        open(wv, "ezdocrequest://?jsonParam=" + param("{\"requests\":[{\"DOCINFOID\":\"501\",\"REQUESTED\":\"1\","
                + "\"OWNERENTITY\":\"WORKORDER\",\"OWNERENTITYID\":\"1001\",\"DOCTYPE\":\"\",\"DOCNAME\":\"Pump manual\",\"DOCDESCRIPTION\":\"\"}]}"));

        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Activity sync = runStartedSync(EZMaxOfflineSQLiteSyncActivity.class);
        // PASS here even though two changes were refused; the refusals are read from the error
        // list below.
        assertEquals("javascript:syncDone({\"SYNCSTATUS\":\"PASS\"})", lastLoaded(wv));
        // Each offline change went up once, in its own batch.
        assertEquals("Made offline", server.getStore().row("WORKORDER", "1006").get("DESCRIPTION"));
        // No 1007 on the server, so the offline insert was not sent twice.
        assertNull(server.getStore().row("WORKORDER", "1007"));
        assertEquals("INPRG", server.getStore().row("WORKORDER", "1003").get("STATUS"));
        db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(1, count(db, "SELECT count(*) FROM WORKORDER WHERE WONUM = '1006' AND DESCRIPTION = 'Made offline'"));
        // The queue is empty afterwards, refused changes included.
        assertEquals(0, count(db, "SELECT count(*) FROM TBL_TRANS"));
        // The photo went up and got the server's id; the requested manual came down.
        assertEquals(1, server.getUploads().size());
        // The server assigns its own DOCINFOID to the upload. The local row must carry that id and
        // be no longer dirty.
        String photoId = server.getUploads().get(0).getString("DOCINFOID");
        assertEquals(1, count(db, "SELECT count(*) FROM EMMDOCINFO WHERE docname = 'Seal' AND docinfoid = ? AND isdirty = 0", photoId));
        // The requested manual is flagged as downloaded and no longer requested.
        assertEquals(1, count(db, "SELECT count(*) FROM EMMDOCINFO WHERE docinfoid = '501' AND downloaded = 1 AND requested = 0"));
        Cursor doc = db.rawQuery("SELECT docurlname FROM EMMDOCINFO WHERE docinfoid = '501'", null);
        doc.moveToFirst();
        File manual = new File(doc.getString(0));
        doc.close();
        db.close();
        // docurlname holds the local path, and the file there must be non-empty.
        assertTrue(manual + " was not downloaded", manual.isFile() && manual.length() > 0);

        // The refused transactions are listed from the server's answer, each with its request,
        // by a tap on the row and by the row's long-press menu alike.
        View errorButton = sync.findViewById(R.id.buttonError);
        assertTrue(errorButton.isEnabled());
        errorButton.performClick();
        Intent listIntent = shadowOf(sync).getNextStartedActivityForResult().intent;
        // SQLite mode lists errors with EZMaxOfflineTXSyncTxErrActivity, not the JSON-mode list
        // used above.
        assertEquals(EZMaxOfflineTXSyncTxErrActivity.class.getName(), listIntent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(EZMaxOfflineTXSyncTxErrActivity.class, listIntent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listTx);
        // Two rows: the NOPE change and the QQHOLD change.
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        Intent detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity detail = Robolectric.buildActivity(EZMaxOfflineTXSyncTxErrDtlActivity.class, detailIntent).setup().get();
        assertEquals(REFUSED, text(detail, R.id.textTxErrMsg));
        assertTrue(text(detail, R.id.textTxDetail), text(detail, R.id.textTxDetail).contains("STATUS - NOPE"));
        // The second row is opened through the long-press menu to cover that path too.
        detail = showDetailByLongPress(list, rows, 1);
        assertEquals(REFUSED.replace("NOPE", "QQHOLD"), text(detail, R.id.textTxErrMsg));
        assertTrue(text(detail, R.id.textTxDetail), text(detail, R.id.textTxDetail).contains("STATUS - QQHOLD"));
    }

    /** Long-presses the row and picks the menu's "Show Detail"; answers the detail screen it starts. */
    private static Activity showDetailByLongPress(Activity list, ListView rows, int position) {
        // Idling first lets the list lay out its rows, so getChildAt finds the row to long-press.
        shadowOf(getMainLooper()).idle();
        // showContextMenuForChild returns true only when a menu was shown.
        assertTrue(rows.showContextMenuForChild(rows.getChildAt(position)));
        shadowOf(getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the menu dialog is taken as "Show Detail".
        shadowOf(menu.getListView()).performItemClick(0);
        return Robolectric.buildActivity(EZMaxOfflineTXSyncTxErrDtlActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
    }

    // ------------------------------------------------------------------ background sync

    @Test
    public void pageLoadStartsTheBackgroundSyncOnceTheIntervalPassedAndTheStatusBarUpdates() throws Exception {
        // The first sync sets the last sync time to now, so the page load below falls inside the
        // interval.
        WebView wv = loginAndOpen("jones", "jones1");
        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        runStartedSync(EZMaxOfflineSyncActivity.class);
        LoginFlow.startedServices();

        // Just synced: the interval (15 minutes) has not passed.
        web.pause().resume();
        // The same page-load replay as pageLoadAfterInterval, but without backdating the last sync
        // time.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://" + server.getHostUrl() + "/");
        // No background sync service was started.
        assertNull(LoginFlow.startedFor(LoginFlow.startedServices(), EZMaxBackgroundSync.class));

        // A one-second gap so the deletion lands after the last sync's timestamp.
        Thread.sleep(1000);
        server.getStore().delete("WORKORDER", "1001");
        pageLoadAfterInterval(wv);
        Intent service = LoginFlow.startedFor(LoginFlow.startedServices(), EZMaxBackgroundSync.class);
        assertNotNull(service);
        // Started services are not run by Robolectric, so the service is built and started here
        // with the recorded intent.
        Robolectric.buildService(EZMaxBackgroundSync.class, service).create().startCommand(0, 1);
        await("the background sync's broadcast",
                () -> app.getString(R.string.offline_data_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(EZMaxBackgroundSync.getBackgroundIsRunning());
        assertEquals(View.GONE, web.get().findViewById(R.id.databaseUpdateBar).getVisibility());
        SQLiteDatabase db = new EZMaxDBHelper(app).getWritableDatabase();
        assertEquals(0, count(db, "SELECT count(*) FROM WORKORDER WHERE WONUM = '1001'"));
        // Five rows minus the deleted 1001.
        assertEquals(4, count(db, "SELECT count(*) FROM WORKORDER"));
    }

    @Test
    public void sqliteBackgroundSyncBroadcastsAndTheStatusBarSaysUpdated() throws Exception {
        useWifi();
        WebView wv = loginAndOpen("smith", "smith1");
        open(wv, "ezofflinesync://?jsCallBack=syncDone(EZJSONRESULT)");
        runStartedSync(EZMaxOfflineSQLiteSyncActivity.class);
        // The same call as in the JSON background test, made right after the first sync.
        LoginFlow.startedServices();
        Thread.sleep(1000);
        server.getStore().delete("WORKORDER", "1001");

        // Queues a change the server refuses, so the background sync's answer carries a refusal.
        open(wv, "ezxformupdate://?jsonParam=" + param("{\"entityname\":\"WORKORDER\",\"syncaction\":\"WOSTATUS\","
                + "\"sqlparams\":{\"STATUS\":\"NOPE\",\"WHERECLAUSE\":\"WONUM = '1003'\"}}"));
        pageLoadAfterInterval(wv);
        // In SQLite mode the page load starts EZMaxSqliteBackgroundSync instead.
        Intent service = LoginFlow.startedFor(LoginFlow.startedServices(), EZMaxSqliteBackgroundSync.class);
        assertNotNull(service);
        Robolectric.buildService(EZMaxSqliteBackgroundSync.class, service).create().startCommand(0, 1);
        final TextView status = (TextView) web.get().findViewById(R.id.syncResultButton);
        // The status text starting with offline_data_updated marks the SQLite sync's broadcast as
        // handled.
        await("the SQLite background sync's broadcast",
                () -> status.getText().toString().startsWith(app.getString(R.string.offline_data_updated)));
        // with a refused change in the answer, the status bar opens the error list, and only that
        while (shadowOf(web.get()).getNextStartedActivity() != null) {
        }
        // The newest dialog is remembered so the check below shows the click opened none.
        Dialog before = ShadowDialog.getLatestDialog();
        web.get().findViewById(R.id.syncResultBar).performClick();
        assertEquals(EZMaxOfflineTXSyncTxErrActivity.class.getName(),
                shadowOf(web.get()).getNextStartedActivity().getComponent().getClassName());
        assertSame(before, ShadowDialog.getLatestDialog());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(EZMaxDBHelper.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        assertEquals(0, count(db, "SELECT count(*) FROM WORKORDER WHERE WONUM = '1001'"));
        assertEquals(4, count(db, "SELECT count(*) FROM WORKORDER"));
        db.close();
    }
}
