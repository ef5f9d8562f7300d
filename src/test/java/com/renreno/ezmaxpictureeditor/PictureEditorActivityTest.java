package com.renreno.ezmaxpictureeditor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renreno.ShadowImagesMedia;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxpicturecrop.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The picture editor as the photo upload screen uses it: it gets a photo as ImageUri, the user
 * draws, writes, crops and saves, and NewImageUri names the edited picture.
 *
 * The editor scales the photo to the screen width, so the photo here is as wide as the screen
 * (320 px) and pixels map one to one: its top half is green, its bottom half yellow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = ShadowImagesMedia.class)
public class PictureEditorActivityTest {

    private File photo;
    private PictureEditorActivity editor;
    private FrameLayout pad;

    @Before
    public void openPhotoInEditor() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 320; x++) {
                bitmap.setPixel(x, y, Color.GREEN);
            }
        }
        // A folder name with spaces, like the copies EZMaxWebActivity makes for the upload screen.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "EMM Edit Pics");
        folder.mkdirs();
        photo = new File(folder, "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // As EZMaxPhotoUploadActivity passes it: the photo's file Uri as a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureEditorActivity.class);
        intent.putExtra("ImageUri", Uri.fromFile(photo).toString());
        editor = Robolectric.buildActivity(PictureEditorActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        pad = editor.findViewById(R.id.view_drawing_pad);
    }

    @Test
    public void drawWriteCropAndSaveGivesTheCroppedPicture() throws Exception {
        int top = imageTop();

        // Draw tab: pick blue and draw a line across the photo, a little above its middle.
        chooseMenu(R.string.picture_menu_pick_a_color);
        pickColor(Color.BLUE);
        drag(child(PictureEditorActivity.DrawingView.class), 40, top + 60, 280, top + 60);

        // Text tab: type a caption into the text box in the middle of the pad.
        selectTab(1);
        EditText caption = child(EditText.class);
        caption.setText("Hello");
        shadowOf(getMainLooper()).idle();

        // Crop tab: pull the top and the bottom edge of the crop frame in by a quarter of the
        // photo each, keeping the middle band with the line and the caption, and apply.
        selectTab(2);
        CropImageView cropView = child(CropImageView.class);
        drag(cropView, 160, top + 1, 160, top + 41);
        drag(cropView, 160, top + 159, 160, top + 119);
        editor.findViewById(R.id.cropApplyButton).performClick();
        shadowOf(getMainLooper()).idle();

        chooseMenu(R.string.picture_menu_save);
        waitForSaveAndClose();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String newUri = shadowOf(editor).getResultIntent().getStringExtra("NewImageUri");
        assertNotNull(newUri);
        Bitmap saved = decode(newUri);
        assertNotNull(saved);
        // Rows 40 to 120 of the 320x160 photo are left: green above, yellow below.
        assertEquals(320, saved.getWidth());
        assertEquals(80, saved.getHeight());
        assertEquals(Color.GREEN, saved.getPixel(5, 5));
        assertEquals(Color.YELLOW, saved.getPixel(5, 75));
        assertTrue("the blue line is in the picture", count(saved, Color.BLUE) > 100);
        assertTrue("the red caption is in the picture", countReddish(saved) > 10);
    }

    @Test
    public void resetAfterCropSavesTheWholePicture() throws Exception {
        int top = imageTop();
        selectTab(2);
        drag(child(CropImageView.class), 160, top + 159, 160, top + 79);
        editor.findViewById(R.id.cropApplyButton).performClick();
        shadowOf(getMainLooper()).idle();

        chooseMenu(R.string.picture_menu_reset);
        shadowOf(getMainLooper()).idle();
        chooseMenu(R.string.picture_menu_save);
        waitForSaveAndClose();

        Bitmap saved = decode(shadowOf(editor).getResultIntent().getStringExtra("NewImageUri"));
        assertEquals(320, saved.getWidth());
        assertEquals(160, saved.getHeight());
        assertEquals(Color.YELLOW, saved.getPixel(5, 155));
    }

    @Test
    public void aSaveThatCannotWriteKeepsTheEditorOpenAndSaysSo() throws Exception {
        // the photo's folder is gone by the time the picture is saved
        photo.delete();
        photo.getParentFile().delete();
        chooseMenu(R.string.picture_menu_save);
        String failed = editor.getString(R.string.offlinephoto_save_error);
        long end = System.currentTimeMillis() + 15000;
        Thread.sleep(2000);
        while (!failed.equals(ShadowToast.getTextOfLatestToast()) && !editor.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void cancelAndDiscardLeavesThePhotoAsItWas() throws Exception {
        byte[] before = Files.readAllBytes(photo.toPath());
        int top = imageTop();
        drag(child(PictureEditorActivity.DrawingView.class), 40, top + 30, 280, top + 30);

        chooseMenu(R.string.picture_menu_cancel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.picture_discard_changes),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertArrayEquals(before, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void textTypedAfterAMergeStaysWhenTheTabsChange() throws Exception {
        // Preview tab: confirm the merge and wait until the pad holds the merged picture alone.
        selectTab(3);
        long end = System.currentTimeMillis() + 15000;
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog) && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (pad.getChildCount() != 1 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, pad.getChildCount());

        selectTab(1);
        child(EditText.class).setText("Note");
        selectTab(0);
        selectTab(1);
        assertEquals("Note", child(EditText.class).getText().toString());
    }

    /** Top of the photo in the pad (the photo is centred in it). */
    private int imageTop() {
        ImageView image = child(ImageView.class);
        return image.getTop();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T child(Class<T> type) {
        for (int i = 0; i < pad.getChildCount(); i++) {
            View view = pad.getChildAt(i);
            if (view.getClass() == type) {
                return (T) view;
            }
        }
        fail("no " + type.getSimpleName() + " on the pad");
        return null;
    }

    private void selectTab(int index) {
        // Robolectric's TabHost keeps the tabs as specs without indicator views; choosing one
        // reaches the editor's tab listener the same way a tap on the tab bar does.
        editor.getTabHost().setCurrentTab(index);
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the options menu as the current mode shows it and chooses the visible item titled so. */
    private void chooseMenu(int title) {
        // Closing first drops a menu prepared for an earlier mode, as a real close does.
        editor.closeOptionsMenu();
        editor.openOptionsMenu();
        shadowOf(getMainLooper()).idle();
        Menu menu = shadowOf(editor).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && item.getTitle().toString().equals(editor.getString(title))) {
                menu.performIdentifierAction(item.getItemId(), 0);
                editor.closeOptionsMenu();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        fail("menu shows no " + editor.getString(title));
    }

    private void pickColor(int color) {
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        View swatch = find(picker.getWindow().getDecorView(), color);
        assertNotNull("a swatch of the colour", swatch);
        swatch.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(picker.isShowing());
    }

    private View find(View view, int color) {
        if (view.getBackground() instanceof ColorDrawable && view.isClickable()
                && ((ColorDrawable) view.getBackground()).getColor() == color) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 10; step++) {
            float x = x0 + (x1 - x0) * step / 10;
            float y = y0 + (y1 - y0) * step / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The editor saves on a pool thread and closes itself on the main thread. The main looper is
     * left alone while the picture is taken, then run so the editor can close.
     */
    private void waitForSaveAndClose() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (shadowOf(editor).getResultIntent() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        while (!editor.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("the editor closed after saving", editor.isFinishing());
    }

    private static Bitmap decode(String uri) throws IOException {
        InputStream in = new FileInputStream(Uri.parse(uri).getPath());
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int countReddish(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 120 && Color.blue(c) < 120) {
                    n++;
                }
            }
        }
        return n;
    }
}
