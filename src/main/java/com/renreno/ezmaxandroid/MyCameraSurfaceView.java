package com.renreno.ezmaxandroid;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Camera preview surface: shows the given camera's preview while the surface exists. The owning
 * activity opens and releases the camera.
 */
public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;

    public MyCameraSurfaceView(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
        // needed by platforms before 3.0 for a camera preview
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null)
            return;
        // the preview is restarted on the changed surface
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the activity stops the camera when it releases it
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // portrait, as the recorder's orientation hint and the still camera's rotation
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d("MyCameraSurfaceView", "Error starting camera preview: " + e.getMessage());
        }
    }
}
