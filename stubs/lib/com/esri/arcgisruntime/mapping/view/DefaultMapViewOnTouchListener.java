// Stand-in for the ArcGIS Runtime API (no registry serves it): the map view's gesture handling.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.esri.arcgisruntime.geometry.Point;

/** Feeds touches to gesture detectors: scroll pans, pinch zooms; taps, long presses and flings are forwarded. */
public class DefaultMapViewOnTouchListener implements View.OnTouchListener {
    private final MapView mapView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        this.mapView = mapView;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return DefaultMapViewOnTouchListener.this.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DefaultMapViewOnTouchListener.this.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return DefaultMapViewOnTouchListener.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return DefaultMapViewOnTouchListener.this.onFling(e1, e2, velocityX, velocityY);
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return DefaultMapViewOnTouchListener.this.onScale(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                DefaultMapViewOnTouchListener.this.onScaleEnd(detector);
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public void onLongPress(MotionEvent event) {
    }

    /**
     * Returns false and leaves the map still, unlike ArcGIS Runtime, whose default listener keeps
     * panning the map after a fling.
     */
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    /** Pans the map by the scrolled distance. */
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        Point center = mapView.screenToLocation(new android.graphics.Point(
                Math.round(mapView.viewWidth() / 2f + distanceX), Math.round(mapView.viewHeight() / 2f + distanceY)));
        if (center != null) {
            mapView.setViewpointCenterAsync(center, mapView.getMapScale());
        }
        return true;
    }

    /** Zooms about the view's centre by the pinch factor. */
    public boolean onScale(ScaleGestureDetector detector) {
        Point center = mapView.screenToLocation(new android.graphics.Point(mapView.viewWidth() / 2, mapView.viewHeight() / 2));
        if (center != null && detector.getScaleFactor() > 0) {
            // Keeps the view's centre fixed, unlike ArcGIS Runtime, which zooms about the point
            // between the two fingers.
            mapView.setViewpointCenterAsync(center, mapView.getMapScale() / detector.getScaleFactor());
        }
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** Rotation is not detected; there for subclasses to override. */
    public boolean onRotate(MotionEvent event, double rotationAngle) {
        return false;
    }
}
