package com.renreno.ezmaxandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Full-screen still camera, used when no camera app takes the capture intent. The capture button
 * takes one picture, writes the JPEG to a file and returns its Uri string as "CUSTOMPICURI" with
 * RESULT_OK.
 */
public class EZMaxCustomCameraActivity extends Activity {

    private Camera mCamera;
    private MyCameraSurfaceView mPreview;
    private ImageButton mCaptureButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.customcameraview);

        // the first rear-facing camera, or null when there is none
        mCamera = EZMaxVideoCustomActivity.getCameraInstance();
        if (mCamera == null) {
            promptAlertMsg(getString(R.string.error_title_error), getString(R.string.missing_camera));
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        // the preview is shown turned by 90 degrees; the picture gets the same turn
        params.setRotation(90);
        mCamera.setParameters(params);

        mPreview = new MyCameraSurfaceView(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        mCaptureButton = (ImageButton) findViewById(R.id.captureButton);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // one picture per screen
                mCaptureButton.setEnabled(false);
                mCamera.takePicture(null, null, mPictureCallback);
            }
        });
    }

    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                File pictureFile = getOutputMediaFile();
                FileOutputStream out = new FileOutputStream(pictureFile);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                Intent result = new Intent();
                result.putExtra("CUSTOMPICURI", Uri.fromFile(pictureFile).toString());
                setResult(RESULT_OK, result);
                finish();
            } catch (Exception e) {
                promptAlertMsg(getString(R.string.error_title_error), e.getMessage());
            }
        }
    };

    /** A new JPEG file in the app's "EMM Photo" folder, next to its cache folder. */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(getCacheDir().toString().replace("cache", "EMM Photo"));
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            throw new RuntimeException(String.format(getString(R.string.runtime_error_file_cannot_be_created), mediaStorageDir.getPath()));
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the camera was released in onPause and onCreate does not run again
        if (mCamera == null && mPreview != null)
            finish();
    }

    /**
     * Every alert here ends the activity when OK is tapped.
     */
    private void promptAlertMsg(String subject, String emsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(subject);
        builder.setMessage(emsg);
        builder.setIcon(R.drawable.info);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}
