package com.renreno.ezmaxmap;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.DefaultAuthenticationChallengeHandler;
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxmap.models.EZMapBasemap;
import com.renreno.ezmaxmap.models.EZMapBasemapViewModel;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {

    /**
     * Request codes must stay distinct so results can be told apart. FragmentActivity also rejects
     * codes that do not fit in 16 bits.
     */
    private static final int CAPTURE_BARCODE_ACTIVITY_REQUEST_CODE = 400;
    private static final int CAPTURE_FORM_BARCODE_ACTIVITY_REQUEST_CODE = 500;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 2000;
    private static final int DISPLAY_OFFLINE_ATTACHMENT_ACTIVITY_RESULT_CODE = 7000;
    /**
     * DrawerArrowDrawable progress runs from 0 (hamburger) to 1 (arrow).
     */
    private static final float MENU_BUTTON_PROGRESS_ARROW = 1.0F;
    private static final float MENU_BUTTON_PROGRESS_HAMBURGER = 0.0F;
    private static final int OFFLINE_CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 800;
    private static final int OFFLINE_CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 4000;
    private static final int OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE = 900;
    private static final int OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE = 5000;
    private static final int OFFLINE_SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 700;
    private static final int OFFLINE_SYNC_ACTIVITY_REQUEST_CODE = 600;
    /**
     * This is the same string as LocationManager.GPS_PROVIDER.
     */
    private static final String PROVIDER = "gps";
    private static final int SEARCH_BARCODE_ACTIVITY_REQUEST_CODE = 10;
    private static final int SELECT_MEDIA_ACTIVITY_REQUEST_CODE = 300;
    private static final int SET_PREF_ACTIVITY_REQUEST_CODE = 1000;
    private static final int UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE = 6000;
    /**
     * Static, so these values outlive this activity instance and are shared by every instance in
     * the process, including one recreated after a configuration change.
     */
    private static boolean isPinClicked;
    private static int mLayerTotal;
    private static int mLayerTotalLoaded;
    private static JSONObject mPinClickedJson = new JSONObject();
    private static String mPinClickedKey = "";
    private static String mPinClickedUrl = "";
    private static JSONObject mPinLookup = new JSONObject();
    private static String mMapSavedUrl = "";
    private SharedPreferences mAppPrefs;
    private EZMapBasemapViewModel mBasemapViewModel;
    private ArrayList<String> mCalloutOfflineUrlArray;
    private ArrayList<String> mCalloutOnlineUrlArray;
    private WebView mCalloutWebview;
    private double mCenterLat;
    private double mCenterLog;
    private int mConnectionMode;
    private JSONObject mCurrentBounds;
    private EZMaxDBHelper mDBHelper;
    private List<String> mDSDataHeader;
    private ArrayList<String> mDataSourceKeyArray;
    private HashMap<String, GraphicsOverlay> mDataSourceKeyGraphicLayersMap;
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private ArrayList<String> mDataSourceModulesArray;
    private HashMap<String, String> mDataSourceOfflineQuery;
    private HashMap<String, JSONObject> mDataSourceOfflineQueryKeys;
    private ArrayList<String> mDataSourceTitleArray;
    private HashMap<String, Boolean> mDataSourceToLoadMap;
    private ArrayList<String> mDataSourcesArray;
    private DefaultMapViewOnTouchListener mDefaultListener;
    private SlidingUpPanelLayout mDetailSlideUp;
    private LinearLayout mDetailSlideUpDragAnchorLayout;
    private LinearLayout mDetailSlideUpDragExpandLayout;
    private LinearLayout mDetailSlideUpLayout;
    private LinearLayout mDetailWebViewLayout;
    private WebView mDetailWebview;
    private ProgressBar mDetailWebviewProgressbar;
    private Display mDisplay;
    private float mDisplayDensity;
    private DisplayMetrics mDisplayMetrics;
    private DownloadManager mDownloadManager;
    private LinearLayout mDragExpandView;
    private RelativeLayout mDragHandleView;
    private ImageView mDragViewDownButton;
    private ImageView mDragViewHandleButton;
    private ImageView mDragViewHandleDownButton;
    private ImageView mDragViewSearchButton;
    private TextView mDragViewSearchText;
    private TextView mDragViewTitle;
    private Map<String, Boolean> mDsCategoryOfflineUseMap;
    private Map<String, String> mDsCategoryTitleMap;
    private Map<String, List<String>> mDsKeyCategoryMap;
    private Map<String, Map<String, String>> mDsSearchFieldsMap;
    private ArrayList<ArcGISMapImageLayer> mDynamicLayerArray;
    private List<String> mEsriDataHeader;
    private HashMap<String, ArcGISMapImageLayer> mEsriDynamicLayerMap;
    private HashMap<String, List<FeatureLayer>> mEsriFeatureLayerMap;
    private ArrayList<String> mEsriMapModulesIdArray;
    private LinkedHashMap<String, String> mEsriMapServersDisplayNameMap;
    private LinkedHashMap<String, String> mEsriMapServersUrlMap;
    private ExpandableListView mExpandableList;
    private ExpandableListAdapter mExpandableListAdapter;
    private ExpandableListAdapter mExpandableListAdapterDownloadMode;
    private ExpandableListView mExpandableListDownloadMode;
    private GeodatabaseSyncTask mFLSync;
    private HashMap<String, String> mFeatureLayerAlias;
    private HashMap<String, ArrayList<String>> mFeatureLayerFields;
    private OnFocusChangeListener mFocusChangeListener;
    private EZMapGPSTracker mGPSTracker;
    private ArrayList<String> mGetBoundsPartialUrlArray;
    private ArrayList<String> mGetBoundsUrlArray;
    private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
    private boolean mIsFocused;
    private ArrayList<String> mLatLogArray;
    private ImageButton mLayerButtonForDownloadMode;
    private LinearLayout mLayerDownloadModeLayout;
    private HashMap<String, List<String>> mListChildData;
    private HashMap<String, List<Bitmap>> mListChildImage;
    private List<String> mListDataHeader;
    private HashMap<String, Bitmap> mListImageHeader;
    private ImageButton mLocateButton;
    private EZMapJsonObject mMapJsonObject;
    private JSONObject mMapJsonWS;
    private View mMapMainLayout;
    private Map<String, Bitmap> mMapMarkerBitmap;
    private int mMapProvider;
    private EZMapVarsObject mMapVarsObject;
    private MapView mMapView;
    private RelativeLayout mMapViewContainer;
    private ProgressBar mMapviewProgressbar;
    private DrawerLayout mNavigateDrawer;
    private NavigationView mNavigateView;
    private Button mOfflineCancelTilesButton;
    private LinearLayout mOfflineDownloadButtons;
    private LinearLayout mOfflineDownloadList;
    private Button mOfflineDownloadTilesButton;
    private Button mOfflineMapBackButton;
    private LinearLayout mOfflineMapBackLayout;
    private Button mOfflineMapDownloadButton;
    private ImageView mOfflineMapDownloadImageView;
    private LinearLayout mOfflineMapDownloadLayout;
    private ListView mOfflineSiteListView;
    private Map<String, String> mOnBoundsChanged;
    private Button mRefreshMapButton;
    private Button mRefreshMapButton_Landscape;
    private Map<String, Boolean> mRetrievalMap;
    private ImageView mSearchBarcode;
    private ImageView mSearchClear;
    private EZMapSearchInputView mSearchInput;
    private DrawerArrowDrawable mSearchMenuDrawable;
    private ImageView mSearchMenuImageView;
    private LinearLayout mSearchView;
    private int mSpatialReference;
    private float mX1;
    private float mY1;
    private Context mContext = this;
    private String mHttpStr = "";
    private String mHostUrl = "";
    private String mServerToken = "";
    private String mMapJsonParam = "";
    private String mFilterDataSource = "";
    private String mBaseMapUrl = "";
    private String mPinDropCallOutOnline = "";
    private String mPinDropCallOutOffline = "";
    private String mPinDropImageUrl = "";
    private String mFeatureLayerCalloutOnline = "";
    private String mFeatureLayerCalloutOffline = "";
    private String mFeatureLayerCalloutImageUrl = "";
    private String mOnlineListViewUrl = "";
    private String mOfflineListViewUrl = "";
    private boolean isVectorOnline = false;
    private boolean isVectorOffline = false;
    private String mDataQueryLimitRadius = "";
    private String mDataQueryLimitUnit = "";
    private String mDataListLimit = "";
    private Map<Integer, Integer> mClusterLevelMap = new HashMap<>();
    private int mZoom = 14;
    private int mRefreshZoomLimit = 10;
    private boolean isHitZoomLevel = false;
    private boolean isPortrait = false;
    private boolean isPerformSearch = false;
    private JSONArray mZoomToPoint = new JSONArray();
    private JSONArray mZoomToObject = new JSONArray();
    private JSONArray mZoomToEsriObject = new JSONArray();
    private boolean isLoaded = false;
    private boolean isRefreshing = false;
    private boolean isFiltering = false;
    private boolean isDrawerInited = false;
    private PropertyChangeSupport extentChangeListener = new PropertyChangeSupport(this);
    private GraphicsOverlay mPinLayer = new GraphicsOverlay();
    private GraphicsOverlay mFeaturePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mMultiplePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mSelectMultiplePinLayer = new GraphicsOverlay();
    private GraphicsOverlayNameMapping gonMapping = new GraphicsOverlayNameMapping();
    private Envelope mCurEnvelope = null;
    private Envelope mRadiusEnvelope = null;
    private List<GraphicsOverlay> mCustomGraphicMap = new ArrayList<>();
    private boolean mIsFromLongPress = false;
    private Graphic mCurSelectGraphic = null;
    private ArrayList<String> mToggledOnList = new ArrayList<>();
    private boolean longPressDropsPin = true;
    private JSONArray mOfflineSites = new JSONArray();
    private boolean isZoomToEsriObject = false;
    private List<LevelOfDetail> mBasemapLOD = new ArrayList<>();
    private boolean isResetArea = false;
    private boolean isDownloadMode = false;
    private boolean isNetworkLost = false;
    private GraphicsOverlay mSelectLayer = new GraphicsOverlay();
    private GraphicsOverlay mDownloadLayer = new GraphicsOverlay();
    private GraphicsOverlay mGrayedLayer = new GraphicsOverlay();
    private GraphicsOverlay mDownloadUILayer = new GraphicsOverlay();
    private ArrayList<EZMapBasemap> mBasemaps = new ArrayList<>();
    /**
     * The index starts at 0, so the first entry in mBasemaps is selected until the user picks
     * another one.
     */
    private int mBasemapSelectedIndex = 0;

    /**
     * onCreate()
     * Loads the map configuration and sets up the map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The runtime license is set before super.onCreate and before any map object exists, so
        // every map and layer this activity creates runs under it.
        ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_RUNTIME_LICENSE");

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.map_layout);
            // Stays true from here so the first load counts as a refresh until the map
            // configuration has been applied.
            isRefreshing = true;

            // The soft keyboard neither resizes nor pans this window. The map and the sliding
            // panels keep their size while the search input has focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            // Must run before the URL below is built, because the URL reads mHttpStr and mHostUrl.
            initializeVars();

            // The launching intent must carry extras. Without them this line throws, the catch
            // below swallows it, and the configuration request is never sent.
            mMapJsonParam = this.getIntent().getExtras().getString("mapJsonParam");

            // Plain concatenation with no separator. The path starts with a slash, so mHostUrl
            // should not end with one, and mHttpStr must supply the scheme.
            String mapConfigurationUrl = mHttpStr + mHostUrl + "/map/getMapConfigJson.action";

            ImageView basemapSelector = (ImageView) findViewById(R.id.button_basemap_selector);
            basemapSelector.setOnClickListener(view -> {
                EZMapBottomModalDialog bottomSheetDialog = new EZMapBottomModalDialog();
                bottomSheetDialog.show(getSupportFragmentManager(), bottomSheetDialog.getTag());
            });

            // Both the success and the error callback call onCreateSetUp. The map is always built,
            // with an empty configuration if the fetch fails. Volley delivers these callbacks on
            // the main thread after onCreate has returned.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET, mapConfigurationUrl, null,
                    response -> {
                        mMapJsonWS = response;
                        onCreateSetUp();
                    },
                    error -> {
                        mMapJsonWS = new JSONObject();
                        onCreateSetUp();
                    }
            ) {
                // Volley calls this when it sends the request, not when the request is built. The
                // cookie therefore reflects the WebView session at send time.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    CookieManager cookieManager = CookieManager.getInstance();
                    // A missing cookie becomes an empty string, so the Cookie header value is
                    // never null.
                    String cookie = cookieManager.getCookie(mapConfigurationUrl) != null ? cookieManager.getCookie(mapConfigurationUrl) : "";

                    headers.put("Cookie", cookie);
                    return headers;
                }
            };
            // A new queue is created on every onCreate, including when the activity is recreated.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(jsObjRequest);

        } catch (Exception e) {
            // Any failure above is only logged. The activity stays open with its layout but may
            // have no map.
            e.printStackTrace();
        }
    }

    /**
     * Runs once per successful onCreate, from whichever request callback fires, after mMapJsonWS
     * has been assigned.
     */
    private void onCreateSetUp() {
        initializeMapView();
        implementListeners();

        // This 'gets' and 'sets' the DefaultAuthenticationChallengeHandler class as the AuthenticationChallengeHandler
        AuthenticationManager.setAuthenticationChallengeHandler(
                new DefaultAuthenticationChallengeHandler(this));

    }

    /**
     * onConfigurationChanged()
     * Changes the map view when the screen is rotated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This is called only when the manifest lets the activity handle the change itself.
        // Otherwise Android recreates the activity and onCreate runs again.
        try {
            super.onConfigurationChanged(newConfig);

            // Takes the longer screen side, so the landscape widths below are right whichever
            // orientation mDisplayMetrics was read in. For example, 1080x1920 gives 1920, a 576px
            // search view and a 768px detail panel.
            float displayWidth = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);

            //Checks the orientation of the screen
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;

                ViewGroup.LayoutParams params = mSearchView.getLayoutParams();
                params.width = (int) (displayWidth * 0.3); //width of search view during landscape
                mSearchView.setLayoutParams(params);

                SlidingUpPanelLayout.LayoutParams params1 = (SlidingUpPanelLayout.LayoutParams) mDetailSlideUpLayout.getLayoutParams();
                params1.width = (int) (displayWidth * 0.4); //width of panel during landscape
                mDetailSlideUpLayout.setLayoutParams(params1);

                // The refresh buttons can only show in connection mode 1. In any other mode both
                // are hidden.
                if (mConnectionMode == 1) {
                    // The portrait button moves to its landscape twin only if it was showing and
                    // no search is in progress. Otherwise neither button shows.
                    if (mRefreshMapButton.getVisibility() == View.VISIBLE) {
                        if (!isPerformSearch) {
                            mRefreshMapButton.setVisibility(View.GONE);
                            mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                        } else {
                            mRefreshMapButton.setVisibility(View.GONE);
                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                        }
                    } else {
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                } else {
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = true;

                ViewGroup.LayoutParams params = mSearchView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT; // Full page search view during portrait
                mSearchView.setLayoutParams(params);

                SlidingUpPanelLayout.LayoutParams params1 = (SlidingUpPanelLayout.LayoutParams) mDetailSlideUpLayout.getLayoutParams();
                params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mDetailSlideUpLayout.setLayoutParams(params1);

                if (mConnectionMode == 1) {
                    // This mirrors the landscape case: the landscape button's visibility is
                    // carried back to the portrait one, subject to the same search check.
                    if (mRefreshMapButton_Landscape.getVisibility() == View.VISIBLE) {
                        if (!isPerformSearch) {
                            mRefreshMapButton.setVisibility(View.VISIBLE);
                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                        } else {
                            mRefreshMapButton.setVisibility(View.GONE);
                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                        }
                    } else {
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                } else {
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }
            }

            // The panel is hidden on every rotation, because its width has just changed and an
            // open panel would be laid out at the old size.
            mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

            // The locate button's margin is reapplied because the surrounding layout changed size.
            marginLocateButton(20);

            // Saving the current centre and scale as the initial viewpoint keeps the map where the
            // user left it if the map resets its view after rotation.
            Viewpoint currentViewpoint = mMapView.getCurrentViewpoint(Viewpoint.Type.CENTER_AND_SCALE);
            mMapView.getMap().setInitialViewpoint(currentViewpoint);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //============================== Interfaces ====================================//
    public interface OnFocusChangeListener {
        void onFocus();
        void onFocusCleared();
    }
}
