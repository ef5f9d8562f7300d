/*
 * Drives the app's photo and video flows end to end under Robolectric against a local AppServer.
 * Each test makes a page follow a custom-scheme URL, answers the gallery, picker or camera as a
 * device would, fills in and submits the screen that was started, then checks what reached the
 * server or the local database. Steps share the fields set in startAppAndLogIn and the static
 * opened, which openStarted sets and returnResult reads, so a screen's result must be handed back
 * before another screen is opened with openStarted. GalleryProvider's static file list is the
 * gallery, and a file's position in it is its content Uri id. Background work is awaited by idling
 * the main looper until an expected alert or result appears.
 */
package com.renreno.ezmaxandroid;

import static android.os.Looper.getMainLooper;
import static com.renreno.PageHost.follow;
import static com.renreno.PageHost.idleUntil;
import static com.renreno.PageHost.page;
import static com.renreno.PageHost.pointAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renreno.PageHost;
import com.renreno.ShadowImagesMedia;
import com.renreno.emmlogin.LoginFlow;
import com.renreno.ezmaxmap.EZMapActivity;
import com.renreno.ezmaxmultiattach.AttachFilesActivity;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.AppServer;

/**
 * Photos and videos from the page: ezimage:// (gallery or camera) to the photo upload screen,
 * ezphoto:// and ezofflinephoto:// to the attach files screen, the map callout's ezphoto:// and
 * ezofflinephoto:// to the video upload and offline save screens, ezdoclink:// to the offline
 * viewers, and the offline photo uploaded at the next sync. The gallery and the camera are devices:
 * the gallery's answer is a content Uri that GalleryProvider (the device's media store here)
 * resolves, the camera's picture comes from ShadowCameraWithPicture. Screens get their intent
 * through a Parcel, as from the system (a Hashtable extra arrives as a HashMap).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowImagesMedia.class, EZMaxMediaTest.ShadowCameraWithPicture.class,
        EZMaxMediaTest.ShadowFileClose.class })
public class EZMaxMediaTest {

    // Owner and sync action for the offline save. URLs carry it URL-encoded as jsonParam, and
    // offlineSaveRefusesADocumentWithoutOwnerOrSyncAction uses the same shape with one key dropped
    // per case.
    private static final String WORKORDER_DOC = "{\"ownerentity\":\"WORKORDER\",\"ownerentityid\":\"1001\",\"syncaction\":\"EMM_FILE_UPLOAD\"}";

    /** The screen opened last with openStarted, as its caller started it. */
    private static IntentForResult opened;

    // Started in startAppAndLogIn and stopped in stopServer. Its getUploads list, in arrival
    // order, is what every upload assertion reads.
    private AppServer server;
    private EZMaxWebActivity web;
    private WebView view;
    // Session token from login. The ezimage and ezphoto URLs pass it as a query parameter, and the
    // offline transaction row must store the same value.
    private String token;
    /** A 2048x1536 photo in the gallery (content://media/external/images/media/0). */
    private File photo;

    @Before
    public void startAppAndLogIn() throws Exception {
        // Order matters below: the token is read only after LoginFlow.login, and the gallery list
        // is cleared before pump.png is added so that pump.png gets id 0.
        server = AppServer.start(0);
        SharedPreferences prefs = pointAt(server);
        LoginFlow.login("WILSON", "wilson1");
        // Empty string when the login stored no token.
        token = prefs.getString("userToken", "");
        // files is static and outlives a test; without this clear, ids would shift by the files
        // earlier tests added.
        GalleryProvider.files.clear();
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        photo = galleryPhoto("pump.png", 2048, 1536);
        web = Robolectric.buildActivity(EZMaxWebActivity.class).setup().get();
        view = page(web);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ezimageGalleryPhotoIsUploadedWithNameAndDescription() throws Exception {
        // Recorded before the flow, so the last assertion can show that the page's last loaded URL
        // is this one again once the upload screen has returned.
        String page = shadowOf(view).getLastLoadedUrl();
        // Gallery id 0 is pump.png, 2048x1536.
        EZMaxPhotoUploadActivity upload = pickFromGalleryForUpload(0);
        // ezimage hides the name and description; they keep the screen's own text
        assertEquals(android.view.View.GONE, upload.findViewById(R.id.docname).getVisibility());
        upload.findViewById(R.id.buttonUpload).performClick();
        // The upload runs in the background; this waits until the success alert is showing.
        AlertDialog done = waitForDialog(R.string.photo_file_uploaded);

        assertEquals(1, server.getUploads().size());
        JSONObject doc = server.getUploads().get(0);
        assertEquals("1001", doc.getString("ownerId"));
        assertEquals(upload.getString(R.string.photo_default_doc_name), doc.getString("docName"));
        assertEquals(upload.getString(R.string.photo_default_doc_desc), doc.getString("docDesc"));
        // compressAttachment (on by default): a photo wider than 1024 is sent scaled to that width
        Bitmap sent = BitmapFactory.decodeFile(doc.getString("path"));
        // 2048x1536 scaled to width 1024 keeps the 4:3 ratio: 1536 * 1024 / 2048 = 768.
        assertEquals(1024, sent.getWidth());
        assertEquals(768, sent.getHeight());

        // OK closes the screen; the web screen goes back to the page that asked for the photo
        ok(done);
        assertTrue(upload.isFinishing());
        // Works because pickFromGalleryForUpload opened the screen through openStarted, which set
        // opened.
        returnResult(web, upload);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aJpegTurnedByItsExifTagIsUploadedUprightAndStillAJpeg() throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        // Written next to the gallery PNGs and added as gallery id 1, after pump.png.
        File seal = new File(photo.getParentFile(), "seal.jpg");
        FileOutputStream out = new FileOutputStream(seal);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(seal.getPath());
        // Marks the stored 800x600 pixels as turned by 90 degrees, so the upright picture is 600
        // wide and 800 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        GalleryProvider.files.add(seal);

        pickFromGalleryForUpload(1).findViewById(R.id.buttonUpload).performClick();
        waitForDialog(R.string.photo_file_uploaded);
        File sent = new File(server.getUploads().get(0).getString("path"));
        // The upright 600x800 picture scaled by 960/800 gives 600 * 960 / 800 = 720. A width of
        // 720 shows that the upload is the upright picture, not the stored landscape one.
        assertEquals(600 * 960 / 800, BitmapFactory.decodeFile(sent.getPath()).getWidth());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the turned upload was not re-encoded in
        // another format.
        byte[] head = Arrays.copyOf(Files.readAllBytes(sent.toPath()), 2);
        assertTrue(Arrays.toString(head), head[0] == (byte) 0xFF && head[1] == (byte) 0xD8);
    }

    @Test
    public void ezimageWithoutCameraAppTakesThePhotoWithTheAppsOwnCamera() throws Exception {
        follow(view, "ezimage://" + server.getHostUrl() + "/doclink/upload?token=" + token + "&ownerId=1002");
        // no camera app answers the capture intent
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Item 1 is the camera choice; item 0, used in pickFromGalleryForUpload, is the gallery.
        // With checkActivities on, an intent no activity resolves makes startActivity throw, and
        // the app then starts its own camera screen.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        IntentForResult capture = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(EZMaxCustomCameraActivity.class.getName(), capture.intent.getComponent().getClassName());
        // The request code under which the web screen must get the picture back.
        assertEquals(100, capture.requestCode);

        EZMaxCustomCameraActivity camera = open(EZMaxCustomCameraActivity.class, capture.intent);
        camera.findViewById(R.id.captureButton).performClick();
        assertTrue(camera.isFinishing());
        // CUSTOMPICURI is a Uri string. Its path must name a non-empty file written from the
        // 640x480 JPEG that ShadowCameraWithPicture delivers.
        String picUri = shadowOf(camera).getResultIntent().getStringExtra("CUSTOMPICURI");
        assertTrue(new File(Uri.parse(picUri).getPath()).length() > 0);
        // Robolectric does not return results by itself, so the camera's result is fed back to the
        // web screen here.
        shadowOf(web).receiveResult(capture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        // the upload screen gets a copy of the picture
        EZMaxPhotoUploadActivity upload = openStarted(EZMaxPhotoUploadActivity.class, 200);
        upload.findViewById(R.id.buttonUpload).performClick();
        waitForDialog(R.string.photo_file_uploaded);
        JSONObject doc = server.getUploads().get(0);
        assertEquals("1002", doc.getString("ownerId"));
        // 640 is under the 1024 limit, so the camera picture keeps its width.
        assertEquals(640, BitmapFactory.decodeFile(doc.getString("path")).getWidth());
    }

    @Test
    public void ezphotoUploadsEveryPickedFile() throws Exception {
        // Becomes gallery id 1, 300x200.
        File second = galleryPhoto("gauge.png", 300, 200);
        follow(view, "ezphoto://" + server.getHostUrl() + "/doclink/upload?token=" + token + "&ownerId=1003");
        AttachFilesActivity attach = openStarted(AttachFilesActivity.class, 8000);
        // The first item comes from newRawUri and the second is appended after it. The uploads are
        // therefore checked as pump.png, then gauge.png.
        ClipData clip = ClipData.newRawUri("", GalleryProvider.uri(0));
        clip.addItem(new ClipData.Item(GalleryProvider.uri(1)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answerPicker(attach, picked);
        ((EditText) attach.findViewById(R.id.docname)).setText("Gauge");
        ((EditText) attach.findViewById(R.id.docdesc)).setText("Before and after");
        attach.findViewById(R.id.buttonUpload).performClick();
        waitForDialog(R.string.photo_file_uploaded);

        List<JSONObject> ups = server.getUploads();
        assertEquals(2, ups.size());
        assertEquals("pump.png", ups.get(0).getString("fileName"));
        assertEquals("gauge.png", ups.get(1).getString("fileName"));
        for (JSONObject up : ups) {
            assertEquals("1003", up.getString("ownerId"));
            assertEquals("Gauge", up.getString("docName"));
            assertEquals("Before and after", up.getString("docDesc"));
        }
        // pump.png is compressed from 2048 to 1024 wide.
        assertEquals(1024, BitmapFactory.decodeFile(ups.get(0).getString("path")).getWidth());
        // gauge.png is only 300 wide, and its reported size equals the original's byte count.
        assertTrue(Files.readAllBytes(second.toPath()).length == ups.get(1).getInt("size"));
    }

    @Test
    public void ezofflinephotoIsSavedOfflineViewedAndUploadedAtTheNextSync() throws Exception {
        sync();
        // EZJSONRESULT marks where the saved document's JSON goes, as the javascript: URL checked
        // below shows.
        String callBack = "photoSaved(EZJSONRESULT)";
        // Both parameters are URL-encoded because they hold JSON braces, quotes and parentheses.
        follow(view, "ezofflinephoto://?jsonParam=" + URLEncoder.encode(WORKORDER_DOC, "UTF-8") + "&jsCallBack=" + URLEncoder.encode(callBack, "UTF-8"));
        AttachFilesActivity attach = openStarted(AttachFilesActivity.class, 3000);
        answerPicker(attach, new Intent().setData(GalleryProvider.uri(0)));
        ((EditText) attach.findViewById(R.id.docname)).setText("Seal");
        ((EditText) attach.findViewById(R.id.docdesc)).setText("Worn seal");
        attach.findViewById(R.id.buttonUpload).performClick();
        // The offline save only stores the photo, so the server must still have no upload.
        ok(waitForDialog(R.string.offlinevideo_file_saved));
        assertTrue(attach.isFinishing());
        assertEquals(0, server.getUploads().size());

        // the offline document and the transaction that uploads it
        Cursor doc = db().rawQuery("SELECT _id, ownerentity, ownerentityid, docname, docdescription, docurlname, doctype, isdirty FROM EMMDOCINFO", null);
        assertEquals(1, doc.getCount());
        doc.moveToFirst();
        String id = doc.getString(0);
        // Columns 1–4, 6 and 7 are joined with | so that one assertion covers them all and a
        // failure prints every value. Column 5, the stored path, is checked next by size.
        assertEquals("WORKORDER|1001|Seal|Worn seal|OFFLNIMG|1", doc.getString(1) + "|" + doc.getString(2) + "|" + doc.getString(3)
                + "|" + doc.getString(4) + "|" + doc.getString(6) + "|" + doc.getString(7));
        // The stored copy has the original's byte count, so nothing is compressed at save time.
        // Compression happens only at the sync checked further down.
        assertTrue(Files.readAllBytes(new File(doc.getString(5)).toPath()).length == photo.length());
        doc.close();
        Cursor tx = db().rawQuery("SELECT entityname, transentityname, syncaction, usertoken, transjsonrequest FROM TBL_TRANS", null);
        assertEquals(1, tx.getCount());
        tx.moveToFirst();
        // The queued transaction must carry the logged-in user's token.
        assertEquals("WORKORDER|WORKORDER|EMM_FILE_UPLOAD|" + token, tx.getString(0) + "|" + tx.getString(1) + "|" + tx.getString(2) + "|" + tx.getString(3));
        // transjsonrequest is JSON whose EMMDOCINFO array holds the document as its first element.
        assertEquals("Seal", new JSONObject(tx.getString(4)).getJSONArray("EMMDOCINFO").getJSONObject(0).getString("DOCNAME"));
        tx.close();

        // the page gets the saved document through its callback
        returnResult(web, attach);
        // After the attach screen's result is returned, the page's last load is the callback, with
        // EZJSONRESULT replaced by the saved document.
        String js = shadowOf(view).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:photoSaved({\"EMMDOCINFO\":[") && js.contains("\"DOCNAME\":\"Seal\""));

        // ezdoclink shows the offline photo
        follow(view, "ezdoclink://?id=" + id);
        // The viewer is started with startActivity, not for a result, so it is read from the plain
        // started-activity queue.
        Intent viewer = shadowOf(web).getNextStartedActivity();
        assertEquals(EZMaxOfflinePhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        ImageView shown = (ImageView) open(EZMaxOfflinePhotoViewActivity.class, viewer).findViewById(R.id.imgofflnview);
        // A non-null drawable shows that the file at docurlname was loaded into the view.
        assertNotNull(shown.getDrawable());

        // This sync sends the queued transaction, which is the first upload the server sees in
        // this test.
        sync();
        assertEquals(1, server.getUploads().size());
        JSONObject up = server.getUploads().get(0);
        assertEquals("WORKORDER|1001|Seal|Worn seal", up.getString("ownerTable") + "|" + up.getString("ownerId") + "|"
                + up.getString("docName") + "|" + up.getString("docDesc"));
        // compressAttachment holds at the sync too: the 2048 wide photo goes up 1024 wide
        assertEquals(1024, BitmapFactory.decodeFile(up.getString("path")).getWidth());
        // A successful upload removes its transaction from the queue.
        Cursor left = db().rawQuery("SELECT _id FROM TBL_TRANS", null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void mapCalloutsUploadAVideoAndSaveAPhotoAndAVideoOffline() throws Exception {
        // The .mp4 name makes GalleryProvider.getType report video/mp4. The file becomes gallery
        // id 1, after pump.png.
        File video = galleryFile("walkdown.mp4", new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
        sync();
        EZMapActivity map = openMap();
        WebView callout = (WebView) map.findViewById(R.id.detailWebview);

        // ezphoto with a video from the gallery (videos are on for this user): the video upload screen
        callout(map, callout, "ezphoto://" + server.getHostUrl() + "/doclink/upload?token=" + token + "&ownerId=1004");
        // The map started the gallery with request code 300; the answer is gallery id 1, the
        // video.
        answerGallery(map, 300, 1);
        EZMaxVideoUploadActivity videoUpload = openStarted(map, EZMaxVideoUploadActivity.class, 6000);
        ((EditText) videoUpload.findViewById(R.id.docname)).setText("Walkdown");
        ((EditText) videoUpload.findViewById(R.id.docdesc)).setText("Pump walkdown");
        videoUpload.findViewById(R.id.buttonUpload).performClick();
        waitForDialog(R.string.photo_file_uploaded);
        JSONObject up = server.getUploads().get(0);
        assertEquals("1004|Walkdown|Pump walkdown", up.getString("ownerId") + "|" + up.getString("docName") + "|" + up.getString("docDesc"));
        // The video goes up byte for byte, with no compression step.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(up.getString("path")).toPath())));

        // ezofflinephoto with a photo, then with a video: the offline save screens
        String offline = "ezofflinephoto://?jsonParam=" + URLEncoder.encode(WORKORDER_DOC, "UTF-8") + "&jsCallBack=saved(EZJSONRESULT)";
        callout(map, callout, offline);
        // Gallery id 0 is the photo; this time the map used request code 700.
        answerGallery(map, 700, 0);
        EZMaxOfflinePhotoSaveActivity photoSave = openStarted(map, EZMaxOfflinePhotoSaveActivity.class, 900);
        ((EditText) photoSave.findViewById(R.id.docname)).setText("Seal");
        ((EditText) photoSave.findViewById(R.id.docdesc)).setText("Worn seal");
        photoSave.findViewById(R.id.buttonSave).performClick();
        ok(waitForDialog(R.string.offlinevideo_file_saved));
        // The result goes to the map, the caller recorded in opened by the openStarted just
        // before.
        returnResult(map, photoSave);
        // The callback goes to the callout's WebView, not to the main page.
        assertTrue(shadowOf(callout).getLastLoadedUrl().startsWith("javascript:saved({\"EMMDOCINFO\":[{"));

        callout(map, callout, offline);
        answerGallery(map, 700, 1);
        EZMaxOfflineVideoSaveActivity videoSave = openStarted(map, EZMaxOfflineVideoSaveActivity.class, 5000);
        ((EditText) videoSave.findViewById(R.id.docname)).setText("Walkdown");
        ((EditText) videoSave.findViewById(R.id.docdesc)).setText("Offline walkdown");
        videoSave.findViewById(R.id.buttonSave).performClick();
        ok(waitForDialog(R.string.offlinevideo_file_saved));
        // This result is not handed back to the map; only the screen's result intent is checked.
        assertTrue(shadowOf(videoSave).getResultIntent().getStringExtra("jsonSaveResult").contains("\"DOCNAME\":\"Walkdown\""));

        // each offline document is the app's own copy of the picked file, queued for upload
        Cursor docs = db().rawQuery("SELECT _id, docurlname FROM EMMDOCINFO ORDER BY _id", null);
        assertEquals(2, docs.getCount());
        File[] originals = { photo, video };
        // ORDER BY _id puts the photo row first and the video row second, which matches the index
        // into originals.
        for (int i = 0; docs.moveToNext(); i++) {
            File copy = new File(docs.getString(1));
            // Each stored path must be a separate copy in a path containing EMM Edit Pics, not the
            // gallery file itself.
            assertTrue(copy.getPath(), copy.exists() && !copy.equals(originals[i]) && copy.getPath().contains("EMM Edit Pics"));
            assertEquals(originals[i].length(), copy.length());
        }
        // ezdoclink plays the offline video
        docs.moveToLast();
        // The document saved from the map callout is opened from the main page.
        follow(view, "ezdoclink://?id=" + docs.getString(0));
        Intent viewer = shadowOf(web).getNextStartedActivity();
        assertEquals(EZMaxOfflineVideoViewActivity.class.getName(), viewer.getComponent().getClassName());
        VideoView player = (VideoView) open(EZMaxOfflineVideoViewActivity.class, viewer).findViewById(R.id.mobileVideoview);
        assertEquals(docs.getString(1), shadowOf(player).getVideoURIString());
        docs.close();
        // Both offline saves queued an upload transaction.
        Cursor tx = db().rawQuery("SELECT _id FROM TBL_TRANS WHERE syncaction = 'EMM_FILE_UPLOAD'", null);
        assertEquals(2, tx.getCount());
        tx.close();
    }

    @Test
    public void uploadNeedsNameAndDescriptionAndSendsTheOriginalWithoutCompressAttachment() throws Exception {
        // commit writes the preference synchronously, so it is in place before the upload screen
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(web).edit().putBoolean("compressAttachment", false).commit();
        EZMaxPhotoUploadActivity upload = pickFromGalleryForUpload(0);
        ((EditText) upload.findViewById(R.id.docname)).setText("");
        ((EditText) upload.findViewById(R.id.docdesc)).setText("");
        // Both fields are empty, so two alerts are expected: name first, then description.
        upload.findViewById(R.id.buttonUpload).performClick();
        // Idles so that the validation alerts are actually shown before they are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("[" + getString(R.string.photo_name_required) + ", " + getString(R.string.photo_desc_required) + "]",
                messages(2).toString());
        ((EditText) upload.findViewById(R.id.docname)).setText("Pump");
        upload.findViewById(R.id.buttonUpload).performClick();
        shadowOf(getMainLooper()).idle();
        // Only the description is still missing, so a single alert is shown.
        assertEquals("[" + getString(R.string.photo_desc_required) + "]", messages(1).toString());
        // No upload is sent while either field is empty.
        assertEquals(0, server.getUploads().size());

        ((EditText) upload.findViewById(R.id.docdesc)).setText("Pump house");
        upload.findViewById(R.id.buttonUpload).performClick();
        waitForDialog(R.string.photo_file_uploaded);
        // without compressAttachment the picked photo goes up as it is
        JSONObject doc = server.getUploads().get(0);
        assertEquals("Pump|Pump house", doc.getString("docName") + "|" + doc.getString("docDesc"));
        // Byte equality with the gallery file shows that nothing was re-encoded.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(doc.getString("path")).toPath())));

        // the attach files screen asks for both too
        follow(view, "ezphoto://" + server.getHostUrl() + "/doclink/upload?token=" + token + "&ownerId=1003");
        AttachFilesActivity attach = openStarted(AttachFilesActivity.class, 8000);
        answerPicker(attach, new Intent().setData(GalleryProvider.uri(0)));
        ((EditText) attach.findViewById(R.id.docname)).setText("Gauge");
        attach.findViewById(R.id.buttonUpload).performClick();
        shadowOf(getMainLooper()).idle();
        // The name is set but the description is not, so the description alert is shown again.
        assertEquals("[" + getString(R.string.photo_desc_required) + "]", messages(1).toString());
        // The count stays 1, from the upload earlier in this test.
        assertEquals(1, server.getUploads().size());
    }

    @Test
    public void offlineSaveRefusesADocumentWithoutOwnerOrSyncAction() throws Exception {
        sync();
        // Each case is the jsonParam with one key dropped, paired with the text the error message
        // must end with.
        String[][] cases = {
                { "{\"ownerentity\":\"WORKORDER\",\"syncaction\":\"EMM_FILE_UPLOAD\"}", getString(R.string.runtime_ownerentity_missing) },
                { "{\"ownerentity\":\"WORKORDER\",\"ownerentityid\":\"1001\"}", getString(R.string.runtime_missing_json_element_syncaction_missing) } };
        for (String[] c : cases) {
            follow(view, "ezofflinephoto://?jsonParam=" + URLEncoder.encode(c[0], "UTF-8") + "&jsCallBack=saved(EZJSONRESULT)");
            // Each case gets its own attach screen, started again from the page.
            AttachFilesActivity attach = openStarted(AttachFilesActivity.class, 3000);
            answerPicker(attach, new Intent().setData(GalleryProvider.uri(0)));
            ((EditText) attach.findViewById(R.id.docname)).setText("Seal");
            ((EditText) attach.findViewById(R.id.docdesc)).setText("Worn seal");
            attach.findViewById(R.id.buttonUpload).performClick();
            AlertDialog error = waitForDialog(R.string.offlinephoto_save_error);
            // String.valueOf turns a missing message into "null", so the assertion fails with a
            // readable text instead of throwing.
            assertTrue(String.valueOf(shadowOf(error).getMessage()), String.valueOf(shadowOf(error).getMessage()).endsWith(c[1]));
            // A refused save ends the screen with RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(attach).getResultCode());
        }
        // Neither refused case may leave a document row or a queued transaction behind.
        for (String table : new String[] { "EMMDOCINFO", "TBL_TRANS" }) {
            Cursor rows = db().rawQuery("SELECT * FROM " + table, null);
            assertEquals(table, 0, rows.getCount());
            rows.close();
        }
    }

    // ------------------------------------------------------------------ steps

    /** ezimage:// then "Choose from library" and the gallery's answer: the upload screen for the photo. */
    private EZMaxPhotoUploadActivity pickFromGalleryForUpload(int galleryId) throws Exception {
        follow(view, "ezimage://" + server.getHostUrl() + "/doclink/upload?token=" + token + "&ownerId=1001");
        // Item 0 is "Choose from library".
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        IntentForResult pick = shadowOf(web).getNextStartedActivityForResult();
        // The gallery pick is started for a result with code 300.
        assertEquals(300, pick.requestCode);
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(GalleryProvider.uri(galleryId)));
        // Goes through openStarted, so opened holds the upload screen's intent for a later
        // returnResult.
        return openStarted(EZMaxPhotoUploadActivity.class, 200);
    }

    private <T extends Activity> T openStarted(Class<T> screen, int requestCode) {
        return openStarted(web, screen, requestCode);
    }

    // Takes the next activity the caller started for a result and records it in opened for
    // returnResult. It then checks the class and request code and builds the screen through open.
    // The assertNotNull fails when the caller has started nothing, because Robolectric returns
    // null then.
    private static <T extends Activity> T openStarted(Activity caller, Class<T> screen, int requestCode) {
        IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        opened = next;
        assertNotNull(screen.getName() + " is not started", next);
        // An intent without a component is compared as a whole string, so a failure prints the
        // full intent.
        assertEquals(screen.getName(), String.valueOf(next.intent.getComponent() == null ? next.intent : next.intent.getComponent().getClassName()));
        assertEquals(requestCode, next.requestCode);
        return open(screen, next.intent);
    }

    /** Logs in is done; the page opens the map through the bridge's load(). */
    private EZMapActivity openMap() {
        // Idling afterwards lets the map finish posted start-up work before the test reads its
        // views.
        EZMapActivity map = PageHost.openMap(web, PageHost.WORK_ORDER_MAP);
        shadowOf(getMainLooper()).idle();
        return map;
    }

    /** The map's callout page opens url and the user takes "Choose from library". */
    private static void callout(EZMapActivity map, WebView callout, String url) {
        follow(callout, url);
        // The chooser alert appears on following the URL; item 0 picks the gallery, and idling
        // lets the gallery start.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
    }

    /** The gallery, opened with requestCode, answers with its file galleryId. */
    private static void answerGallery(Activity caller, int requestCode, int galleryId) {
        IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(requestCode, pick.requestCode);
        // Idling after the result lets the caller start its next screen, which openStarted then
        // takes.
        shadowOf(caller).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(GalleryProvider.uri(galleryId)));
        shadowOf(getMainLooper()).idle();
    }

    /** Starts the screen with the intent as the system hands it over: through a Parcel. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        // The screen receives this rebuilt Intent, never the test's own object.
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Recycled only after reading, since the Parcel's data is gone once it is recycled.
        parcel.recycle();
        T activity = Robolectric.buildActivity(screen, delivered).setup().get();
        // Runs the work the new screen posted while it was being created and resumed.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The attach files screen opens the picker at once; the picker answers with data. */
    private static void answerPicker(AttachFilesActivity attach, Intent data) {
        // The attach screen has already started its picker on creation; the request code is not
        // checked here.
        IntentForResult pick = shadowOf(attach).getNextStartedActivityForResult();
        shadowOf(attach).receiveResult(pick.intent, Activity.RESULT_OK, data);
    }

    /** Hands the result of the screen opened last back to its caller, as the system does. */
    private static void returnResult(Activity caller, Activity screen) {
        // Uses the intent recorded by the last openStarted, so it pairs with that call only.
        shadowOf(caller).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** ezofflinesync://, Yes, and the sync screen until it has its result. */
    private void sync() throws Exception {
        // An empty jsCallBack leaves the page without a sync callback.
        follow(view, "ezofflinesync://?jsCallBack=");
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        // Null means nothing was started yet, because the page is waiting on a question.
        if (started == null) {
            // after the first sync the page asks first (Yes, or Quick Sync when there are deltas)
            clickPositive();
            started = shadowOf(web).getNextStartedActivityForResult();
        }
        final EZMaxOfflineSyncActivity screen = open(EZMaxOfflineSyncActivity.class, started.intent);
        // Polls until the sync screen has set its result, which marks the sync as finished.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).getResultIntent() != null;
            }
        });
        // The sync result is JSON carried in the jsonSyncResult extra, and SYNCSTATUS must be
        // PASS.
        assertEquals("PASS", new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("jsonSyncResult")).getString("SYNCSTATUS"));
        // Finishes the screen directly, since no caller takes its result.
        screen.finish();
    }

    /** The messages of the last n alerts shown, oldest first. */
    private static List<String> messages(int n) {
        // Robolectric lists shown dialogs in the order they were shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<String> messages = new ArrayList<String>();
        // The last n entries; an n larger than the number shown makes subList throw.
        for (Dialog d : shown.subList(shown.size() - n, shown.size())) {
            messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return messages;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void clickPositive() {
        // A snapshot, so iteration is not affected by dialogs that ok's idling may show.
        List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        // Newest first, so the most recent showing alert is the one answered.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                android.widget.Button b = ((AlertDialog) shown.get(i)).getButton(AlertDialog.BUTTON_POSITIVE);
                // Skips alerts whose positive button is absent or has no label.
                if (b != null && b.getText().length() > 0) {
                    ok((AlertDialog) shown.get(i));
                    return;
                }
            }
        }
        throw new AssertionError("no dialog to answer");
    }

    /** Waits (bounded) for an alert titled with the string, as the screens' tasks show it when done. */
    private static AlertDialog waitForDialog(final int title) throws Exception {
        // Resolved once, outside the polled callable.
        final String text = getString(title);
        // One-element holder, because the anonymous Callable can only read final locals, yet has
        // to hand the dialog back.
        final AlertDialog[] found = new AlertDialog[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = latestDialog();
                // Only the newest dialog is examined. contentEquals compares the CharSequence
                // title by its text.
                if (d instanceof AlertDialog && d.isShowing() && text.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                    found[0] = (AlertDialog) d;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        idleUntil(600, 20, done);
        // Checks again after idling, so a condition that never came true fails with "timed out".
        assertTrue("timed out", done.call());
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static android.database.sqlite.SQLiteDatabase db() {
        // Opens a new helper on each call; callers close the cursors they get from it.
        return new EZMaxDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static File galleryFile(String name, byte[] content) throws Exception {
        File file = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // Appended, so the file's id is the number of gallery files before it.
        GalleryProvider.files.add(file);
        return file;
    }

    /** A PNG in the gallery: its left half red, its right half blue. */
    private static File galleryPhoto(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < height; y++) {
            // For a width of 2048, columns 1024 to 2047 are blue and 0 to 1023 stay red.
            for (int x = width / 2; x < width; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        GalleryProvider.files.add(file);
        return file;
    }

    // ------------------------------------------------------------------ devices

    /**
     * The device's media store as the app reads it: content://media/external/images/media/N is
     * the N-th gallery file (its _data path, title, display name, orientation 0 and content);
     * an insert (the camera's new photo) gives the next id.
     */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static and shared by every test and provider call; a file's index is the id in its Uri.
         */
        static final List<File> files = new ArrayList<File>();

        static Uri uri(int id) {
            return Uri.parse("content://media/external/images/media/" + id);
        }

        private static File file(Uri uri) {
            // The last path segment is parsed as the id; an id at or past the list size gives
            // null.
            int id = Integer.parseInt(uri.getLastPathSegment());
            return id < files.size() ? files.get(id) : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File f = file(uri);
            // Built with the caller's columns; an unknown id yields an empty cursor rather than an
            // error.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (f != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String c = projection[i];
                    // _data is the path, orientation is 0, title is the name without its last
                    // extension, _size is the length, and any other column is the full name. For
                    // pump.png, title is "pump".
                    row[i] = c.equals("_data") ? f.getPath() : c.equals("orientation") ? (Object) 0
                            : c.equals("title") ? f.getName().replaceAll("\\.[^.]*$", "") : c.equals("_size") ? (Object) f.length() : f.getName();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            File f = file(uri);
            // Names ending in .mp4 are video/mp4, any other name is image/png, and an unknown id
            // has no type.
            return f == null ? null : f.getName().endsWith(".mp4") ? "video/mp4" : "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id starts past the list (with 2 files, .../102), so file() returns null for
            // it and query, getType and openFile treat it as unknown.
            return Uri.withAppendedPath(uri, String.valueOf(files.size() + 100));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = file(uri);
            if (f == null) {
                // Unknown ids fail as a missing file.
                throw new java.io.FileNotFoundException(uri.toString());
            }
            // Read-only, which is enough because the app only copies or decodes gallery files.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever removed; 0 rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is ever changed; 0 rows are reported.
            return 0;
        }
    }

    /** The camera's sensor: a picture taken is a 640x480 JPEG. */
    @Implements(Camera.class)
    public static class ShadowCameraWithPicture extends ShadowCamera {
        /**
         * The real Camera, handed to the callback as a device would do.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A plain green 640x480 picture, compressed to JPEG at quality 90.
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is invoked; the shutter and raw callbacks are never called.
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        }
    }

    /**
     * Closing a file as on a device. Robolectric's own moves a FileDescriptor field that Java 17
     * keeps closed without --add-opens java.base/java.io (BitmapFactory.decodeFile closes so).
     */
    @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
    public static class ShadowFileClose {
        @Implementation
        protected static void closeAndSignalBlockedThreads(FileDescriptor fd) throws java.io.IOException {
            // Null or already invalid descriptors are left alone, so closing a file twice does
            // nothing.
            if (fd != null && fd.valid()) {
                new FileInputStream(fd).close();
            }
        }
    }
}
