package com.renreno.ezmaxmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.renreno.ezmaxandroid.EZMaxApplication;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {

    private Context mContext = this;
    private LinearLayout mDragExpandView;
    /**
     * Stays false unless set elsewhere, so configSlideupUI takes the landscape path by default.
     */
    private boolean isPortrait = false;
    private SlidingUpPanelLayout mDetailSlideUp;
    private WebView mDetailWebview;

    private boolean isPerformSearch = false;
    private ImageView mDragViewSearchButton;
    private TextView mDragViewSearchText;
    private RelativeLayout mDragHandleView;
    private ProgressBar mDetailWebviewProgressbar;
    /**
     * Static, so the saved url is shared by all instances and outlives a recreated activity while
     * the process lives.
     */
    private static String mMapSavedUrl = "";
    private MapView mMapView;
    private ProgressBar mMapviewProgressbar;
    private List <LevelOfDetail> mBasemapLOD = new ArrayList <> ();
    private OnFocusChangeListener mFocusChangeListener;

    /**
     * Posts the JSON to url by loading a self-submitting hidden form, since a WebView load cannot
     * carry a POST body of this kind directly. The url and the JSON are HTML-encoded so quotes or
     * angle brackets in them cannot break out of the action attribute or the textarea. The server
     * receives the JSON as the form field jsonParam.
     */
    private void loadDetailWebview (final String url, final JSONObject json) {

        try {
            runOnUiThread (new Runnable () {
                @Override
                public void run () {
                    String htmlContent = "<!DOCTYPE html><html><body onload='document.frm1.submit()'>" +
                            "<form action='" + TextUtils.htmlEncode (url) + "' method='post' name='frm1'>" +
                            "<textarea style=\"display:none;\" name='jsonParam'>" + TextUtils.htmlEncode (json.toString ())
                            + "</textarea><br></form></body></html>";

                    // The url is used as both the base url and the history url, so the page's
                    // relative paths resolve against the target. Going back returns to the target
                    // rather than to the generated form.
                    mDetailWebview.loadDataWithBaseURL (url, htmlContent, "text/html", "UTF-8", url);

                    configSlideupUI ();
                }
            });
        } catch (Exception ex1) {
            ex1.printStackTrace ();
        }
    }

    /*
     * Blanks the detail view and keeps the url in mMapSavedUrl.
     * */
    private void loadOfflineDetailWebview (final String url) {

        try {
            runOnUiThread (new Runnable () {
                @Override
                public void run () {

                    // Clears whatever detail page is shown. The url is only stored for later use.
                    mDetailWebview.loadUrl ("about:blank");

                    mMapSavedUrl = url;
                }
            });
        } catch (Exception ex1) {
            ex1.printStackTrace ();
        }
    }

    /**
     * Portrait: a hidden panel opens collapsed. An anchored panel gets the anchor layout with a
     * locate margin of 20. An expanded panel gets the expand layout. Any other state is laid out
     * as collapsed, with a margin of 200 in every case except anchored. Landscape always forces
     * the panel expanded with a margin of 20. In every branch the search text stays visible, and
     * the search button shows only when isPerformSearch is true.
     */
    private void configSlideupUI () {

        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                try {
                    getWindow ().setSoftInputMode (
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    if (isPortrait) {
                        if (mDetailSlideUp.getPanelState () == SlidingUpPanelLayout.PanelState.HIDDEN) {
                            mDetailSlideUp.setPanelState (SlidingUpPanelLayout.PanelState.COLLAPSED);
                            setDetailWebviewLayout ("COLLAPSE");
                            mDragHandleView.setVisibility (View.VISIBLE);
                            mDragExpandView.setVisibility (View.GONE);

                            if (isPerformSearch) {
                                mDragViewSearchButton.setVisibility (View.VISIBLE);
                                mDragViewSearchText.setVisibility (View.VISIBLE);
                            } else {
                                mDragViewSearchButton.setVisibility (View.GONE);
                                mDragViewSearchText.setVisibility (View.VISIBLE);
                            }

                            marginLocateButton (200);
                        } else {
                            // Re-applies the panel's own current state before branching on it.
                            mDetailSlideUp.setPanelState (mDetailSlideUp.getPanelState ());

                            if (mDetailSlideUp.getPanelState () == SlidingUpPanelLayout.PanelState.ANCHORED) {
                                setDetailWebviewLayout ("ANCHOR");
                                mDragHandleView.setVisibility (View.VISIBLE);
                                mDragExpandView.setVisibility (View.GONE);

                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility (View.VISIBLE);
                                    mDragViewSearchText.setVisibility (View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility (View.GONE);
                                    mDragViewSearchText.setVisibility (View.VISIBLE);
                                }

                                marginLocateButton (20);
                            } else if (mDetailSlideUp.getPanelState () == SlidingUpPanelLayout.PanelState.EXPANDED) {

                                setDetailWebviewLayout ("EXPAND");

                                mDragHandleView.setVisibility (View.GONE);
                                mDragExpandView.setVisibility (View.VISIBLE);

                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility (View.VISIBLE);
                                    mDragViewSearchText.setVisibility (View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility (View.GONE);
                                    mDragViewSearchText.setVisibility (View.VISIBLE);
                                }

                                marginLocateButton (200);
                            } else {
                                setDetailWebviewLayout ("COLLAPSE");

                                mDragHandleView.setVisibility (View.VISIBLE);
                                mDragExpandView.setVisibility (View.GONE);

                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility (View.VISIBLE);
                                    mDragViewSearchText.setVisibility (View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility (View.GONE);
                                    mDragViewSearchText.setVisibility (View.VISIBLE);
                                }

                                marginLocateButton (200);
                            }
                        }
                    } else {
                        mDetailSlideUp.setPanelState (SlidingUpPanelLayout.PanelState.EXPANDED);
                        setDetailWebviewLayout ("EXPAND");

                        mDragHandleView.setVisibility (View.GONE);
                        mDragExpandView.setVisibility (View.VISIBLE);

                        if (isPerformSearch) {
                            mDragViewSearchButton.setVisibility (View.VISIBLE);
                            mDragViewSearchText.setVisibility (View.VISIBLE);
                        } else {
                            mDragViewSearchButton.setVisibility (View.GONE);
                            mDragViewSearchText.setVisibility (View.VISIBLE);
                        }

                        marginLocateButton (20);
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace ();
                }
            }
        });
    }

    /**
     * Returns one representative point: the center for an envelope, and the first vertex for a
     * multipoint, polygon or polyline, not a centroid. A null geometry, an empty geometry or any
     * other type yields (0, 0), because the exception is caught.
     */
    private Point getGeometryPoint (Geometry inputGeometry) {
        Point returnPoint = new Point (0.0, 0.0);

        try {
            if (inputGeometry.getGeometryType () == GeometryType.ENVELOPE) {
                returnPoint = ((Envelope) inputGeometry).getCenter ();
            } else if (inputGeometry.getGeometryType () == GeometryType.MULTIPOINT) {
                returnPoint = ((Multipoint) inputGeometry).getPoints ().get (0);
            } else if (inputGeometry.getGeometryType () == GeometryType.POINT) {
                returnPoint = (Point) inputGeometry;
            } else if (inputGeometry.getGeometryType () == GeometryType.POLYGON) {
                returnPoint = ((Polygon) inputGeometry).getParts ().getPartsAsPoints ().iterator ().next ();
            } else if (inputGeometry.getGeometryType () == GeometryType.POLYLINE) {
                returnPoint = ((Polyline) inputGeometry).getParts ().getPartsAsPoints ().iterator ().next ();
            }
        } catch (Exception ex1) {
            ex1.printStackTrace ();
        }
        return returnPoint;
    }

    /**
     * Gets the level of the first basemap level of detail whose scale is below the current map scale,
     * or the last index when there is none.
     */
    private int getCurrentMapLevel () {

        double dCurrentSCaleValue = mMapView.getMapScale ();

        // Fallback when no level matches. Note this is an index (size - 1), not a getLevel value,
        // and it is -1 when mBasemapLOD is empty.
        int currentLODLevelAtCenter = mBasemapLOD.size () - 1;

        try {
            // The first match is the nearest level only if the list is ordered by falling scale.
            // Example: scales 100000, 50000, 25000 with levels 0, 1, 2 and map scale 60000 give
            // level 1. Map scale 10000 matches none and gives 2.
            for (LevelOfDetail currentLOD : mBasemapLOD) {
                if (dCurrentSCaleValue > currentLOD.getScale ()) {
                    currentLODLevelAtCenter = currentLOD.getLevel ();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace ();
        }

        return currentLODLevelAtCenter;
    }

    /**
     * Show the Progress bar based on case
     */
    public void displayProgress (final String progressBarCase) {
        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                try {
                    // Unknown case strings do nothing. A null string throws from the switch and is
                    // caught.
                    switch (progressBarCase) {
                        case "MAPVIEW": {
                            mMapviewProgressbar.setVisibility (View.VISIBLE);
                            break;
                        }

                        case "DETAILVIEW": {
                            mDetailWebviewProgressbar.setVisibility (View.VISIBLE);
                            break;
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace ();
                }
            }
        });
    }

    /**
     * Hide the Progress bar based on case
     */
    public void hideProgress (final String progressBarCase) {
        runOnUiThread (new Runnable () {
            @Override
            public void run () {
                // There is no catch here, so a null case string throws on the UI thread.
                switch (progressBarCase) {
                    case "MAPVIEW": {
                        mMapviewProgressbar.setVisibility (View.GONE);
                        break;
                    }

                    case "DETAILVIEW": {
                        mDetailWebviewProgressbar.setVisibility (View.GONE);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

        return super.onKeyDown (keyCode, event);
    }

    /**
     * Sets the listener notified on focus and focus clear.
     *
     */
    private void setOnFocusChangeListener (OnFocusChangeListener mFocusChangeListener) {
        // Only one listener is held; a new one replaces the previous one.
        this.mFocusChangeListener = mFocusChangeListener;
    }

    @Override
    protected void onResume () {
        super.onResume ();
        try {
            if (mMapView != null) {
                mMapView.resume ();
            }

            // Stores the current center and scale as the map's initial viewpoint, so a reload of
            // the map starts where the user was. A null map view throws here and is only logged.
            Viewpoint currentViewpoint = mMapView.getCurrentViewpoint (Viewpoint.Type.CENTER_AND_SCALE);
            mMapView.getMap ().setInitialViewpoint (currentViewpoint);
        } catch (Exception ex1) {
            ex1.printStackTrace ();
        }
    }

    @Override
    protected void onPause () {
        super.onPause ();
        // Paired with resume in onResume; skipped while the map view is not yet created.
        if (mMapView != null) {
            mMapView.pause ();
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    /**
     * Show the alert message dialogue based on the String values provided including title
     *
     * @param sTitle : title of the alert box
     * @param sMsg   : message to be shown
     */
    private void promptAlertMsg (String sTitle, String sMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder (mContext);
        builder.setTitle (sTitle);
        builder.setMessage (sMsg);
        builder.setIcon (R.drawable.info);
        builder.setPositiveButton (R.string.button_ok, null);
        builder.show ();
    }

    /**
     * Fetch and get the local copy for the video file uri
     *
     * @param videoUri : actual uri of the video file
     * @return returns the local copy Uri
     */
    private Uri getCopyVideoUri (Uri videoUri) {
        Uri retVideoUri = null;

        try {
            String sVideoFilePath = videoUri.toString ();

            // Every "cache" in the cache path is replaced. For example, /data/user/0/pkg/cache
            // becomes /data/user/0/pkg/EMM Edit Pics. A path with "cache" elsewhere would change
            // there too.
            File mTempVideoFile = new File (mContext.getCacheDir ().toString ().replace ("cache", "EMM Edit Pics"));

            if (!mTempVideoFile.exists ()) {
                mTempVideoFile.mkdirs ();
            }

            // The name is the current time in milliseconds. Two copies made in the same
            // millisecond get the same file name.
            String timeStamp = String.valueOf (System.currentTimeMillis ());
            String vidName = timeStamp + ".mp4";

            mTempVideoFile = new File (mTempVideoFile, vidName);

            EZMaxMediaUtil.bCopyFile (sVideoFilePath, mTempVideoFile.getPath ());
            retVideoUri = Uri.fromFile (mTempVideoFile);
        } catch (Exception ex) {
            Log.d ("Uri Exception", ex.toString ());
        }

        return retVideoUri;
    }

    /**
     * Fetch and get the local copy for the image file uri
     *
     * @param imgUri : actual uri of the image file
     * @return returns the local copy Uri
     */
    private Uri getCopyUri (Uri imgUri) {
        Uri returnUri = null;
        try {
            // CHECK FOR THE URI
            String filemanagerstring = null;
            String selectedImagePath;

            Uri selectedImageUri = imgUri;

            String lastSegment = null;
            if (selectedImageUri.getScheme () != null &&
                    selectedImageUri.getScheme ().equalsIgnoreCase ("file")) {
                lastSegment = selectedImageUri.getLastPathSegment ();
            } else if (selectedImageUri.getScheme () != null &&
                    selectedImageUri.getScheme ().equalsIgnoreCase ("content")) {
                String[] proj = {MediaStore.Audio.Media.TITLE};
                Cursor cursor = mContext.getContentResolver ().query (selectedImageUri, proj, null, null, null);
                if (cursor != null && cursor.getCount () != 0) {
                    int column_index = cursor.
                            getColumnIndexOrThrow (MediaStore.Audio.Media.TITLE);
                    cursor.moveToFirst ();
                    lastSegment = cursor.getString (column_index);
                }
                if (cursor != null) {
                    cursor.close ();
                }
            }

            // The copy source is the path from the media DATA column, not the uri itself.
            selectedImagePath = getRealPathFromURI (imgUri);
            if (selectedImagePath != null) {
                filemanagerstring = selectedImagePath;
            }

            File mTempImgFile = new File (mContext.getCacheDir ().toString ().replace ("cache", "EMM Edit Pics"));
            if (!mTempImgFile.exists ()) {               /*if folder does not exists */
                mTempImgFile.mkdirs ();
            }

            String timeStamp = String.valueOf (System.currentTimeMillis ());
            // The copy is always named .png, whatever the source format.
            String imgName = timeStamp + ".png";

            mTempImgFile = new File (mTempImgFile, imgName);

            EZMaxMediaUtil.bCopyFile (filemanagerstring, mTempImgFile.getPath ());
            returnUri = Uri.fromFile (mTempImgFile);
        } catch (Exception ex) {
            ex.printStackTrace ();
        }

        return returnUri;
    }

    private String getRealPathFromURI (Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};

        // managedQuery ties the cursor to this activity's lifecycle, so the cursor is not closed
        // here. A null cursor or an empty result throws to the caller.
        Cursor cursor = this.managedQuery (contentUri, proj, null, null, null);

        int column_index = cursor.getColumnIndexOrThrow (MediaStore.Images.Media.DATA);

        cursor.moveToFirst ();

        return cursor.getString (column_index);
    }

    /*
     *    Listener for focus changes
     * */
    public interface OnFocusChangeListener {

        void onFocus ();

        void onFocusCleared ();
    }

    /**
     * Stores the manual sync flag in the default shared preferences
     *
     * @param isManualSync - from sync flag
     */
    public static void setIsFromManualSync (boolean isManualSync) {
        // Uses the application context, so this static method works without an activity instance.
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences (EZMaxApplication.getContext ());
        SharedPreferences.Editor prefsEditor = prefs.edit ();
        prefsEditor.putBoolean ("ISFROMMANUAL", isManualSync);
        // commit writes synchronously before returning, so a read right after sees the new flag.
        prefsEditor.commit ();
    }

}
