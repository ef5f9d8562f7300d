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
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import android.text.TextUtils;
import android.widget.Toast;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import java.net.URLEncoder;
import java.util.Iterator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import com.renreno.ezmaxandroid.EZMaxMobileSplashActivity;
import com.renreno.ezmaxandroid.EZMaxOfflinePhotoSaveActivity;
import com.renreno.ezmaxandroid.EZMaxOfflineVideoSaveActivity;
import com.renreno.ezmaxandroid.EZMaxPhotoUploadActivity;
import com.renreno.ezmaxandroid.EZMaxVideoCustomActivity;
import com.renreno.ezmaxandroid.EZMaxVideoUploadActivity;
import java.io.File;
import java.util.Hashtable;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.layers.ArcGISSublayer;
import com.esri.arcgisruntime.layers.LegendInfo;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.UserCredential;
import com.esri.arcgisruntime.symbology.Symbol;
import com.renreno.ezmaxmap.util.ArcGISMapImageLayerBackwardIterator;
import android.graphics.Color;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Unit;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.ImageTiledLayer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import java.util.Set;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Environment;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.data.VectorTileCache;
import com.esri.arcgisruntime.mapping.Basemap;
import com.renreno.ezmobileutil.EZMaxMediaUtil;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import com.google.zxing.client.android.CaptureActivity;
import com.esri.arcgisruntime.geometry.Geometry;
import android.location.Location;
import android.location.LocationManager;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import java.util.Arrays;
import com.renreno.ezmobileutil.EZMaxXMLUtil;
import java.net.URLDecoder;
import org.json.JSONException;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import android.database.Cursor;
import android.provider.MediaStore;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Polyline;
import com.renreno.ezmaxandroid.EZMaxApplication;
import com.esri.arcgisruntime.geometry.EnvelopeBuilder;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;

@SuppressWarnings("FieldCanBeLocal")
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
    /**
     * Pin state is static, so all instances of this activity share it and it outlives any single
     * one.
     */
    private static boolean isPinClicked = false;
    /**
     * Running count of this screen's sublayers across all map servers. It is volatile, as the
     * refresh worker waits on it.
     */
    private volatile int mLayerTotal = 0;
    /**
     * Incremented by each sublayer feature layer's done-loading listener. It is counted against
     * mLayerTotal.
     */
    private volatile int mLayerTotalLoaded = 0;
    /**
     * Pin click state is static, so it is shared by every instance of this activity and outlives
     * any single one.
     */
    private static JSONObject mPinClickedJson = new JSONObject();
    private static String mPinClickedKey = "";
    private static String mPinClickedUrl = "";
    private static JSONObject mPinLookup = new JSONObject();
    /**
     * Static, so the saved url is shared by all instances and outlives a recreated activity while
     * the process lives.
     */
    private static String mMapSavedUrl = "";
    /*** SharedPreferences properties */
    private SharedPreferences mAppPrefs;
    private EZMapBasemapViewModel mBasemapViewModel;
    private ArrayList<String> mCalloutOfflineUrlArray;
    private ArrayList<String> mCalloutOnlineUrlArray;
    private WebView mCalloutWebview;
    private double mCenterLat;
    private double mCenterLog;
    // Map Display Mode
    /**
     * 1 selects the TBL_MAP_ tables and the online views. Any other value selects the
     * TBL_MAP_OFFLN_ tables and, in the text search result, the offline views.
     */
    //記錄連線狀態的變數 1:online
    private int mConnectionMode;
    private JSONObject mCurrentBounds;
    // Workspace Global Variable
    //宣告DB Helper
    private EZMaxDBHelper mDBHelper;
    private List<String> mDSDataHeader;
    private ArrayList<String> mDataSourceKeyArray;
    private HashMap<String, GraphicsOverlay> mDataSourceKeyGraphicLayersMap;
    /**
     * Per data source id, the names of the coordinate fields. Index 0 is read as the Y field and
     * index 1 as the X field.
     */
    private Map<String, ArrayList<String>> mDataSourceLatLog;
    private ArrayList<String> mDataSourceModulesArray;
    private HashMap<String, String> mDataSourceOfflineQuery;
    private HashMap<String, JSONObject> mDataSourceOfflineQueryKeys;
    /**
     * mDataSourceTitleArray, mDataSourceKeyArray and both callout URL arrays are indexed in
     * parallel. The position of an id in mDataSourceKeyArray picks its title and its callout URLs.
     */
    private ArrayList<String> mDataSourceTitleArray;
    private HashMap<String, Boolean> mDataSourceToLoadMap;
    private ArrayList<String> mDataSourcesArray;
    private DefaultMapViewOnTouchListener mDefaultListener;
    // Map Detail Views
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
    /*** ExpandListView variables */
    private ExpandableListAdapter mExpandableListAdapter;
    private ExpandableListAdapter mExpandableListAdapterDownloadMode;
    private ExpandableListView mExpandableListDownloadMode;
    private GeodatabaseSyncTask mFLSync;
    /**
     * Display aliases for sublayers, keyed by sublayer name and id joined with "_".
     */
    private HashMap<String, String> mFeatureLayerAlias;
    private HashMap<String, ArrayList<String>> mFeatureLayerFields;
    private OnFocusChangeListener mFocusChangeListener;
    private EZMapGPSTracker mGPSTracker;
    private ArrayList<String> mGetBoundsPartialUrlArray;
    private ArrayList<String> mGetBoundsUrlArray;
    private HashMap<String, GraphicsOverlay> mGraphicLayersMap;
    private boolean mIsFocused;
    private ArrayList<String> mLatLogArray;
    // Buttons
    private ImageButton mLayerButtonForDownloadMode;
    private LinearLayout mLayerDownloadModeLayout;
    private HashMap<String, List<String>> mListChildData;
    private HashMap<String, List<Bitmap>> mListChildImage;
    private List<String> mListDataHeader;
    /*** Map properties */
    private HashMap<String, Bitmap> mListImageHeader;
    private ImageButton mLocateButton;
    private EZMapJsonObject mMapJsonObject;
    private JSONObject mMapJsonWS;
    private View mMapMainLayout;
    private Map<String, Bitmap> mMapMarkerBitmap;
    // 4 => ESRI Map
    private int mMapProvider;
    private EZMapVarsObject mMapVarsObject;
    // Map View Global Variables
    /*** Map Offline Download */
    private MapView mMapView;
    private RelativeLayout mMapViewContainer;
    private ProgressBar mMapviewProgressbar;
    // Navigation Views
    private DrawerLayout mNavigateDrawer;
    /*** User interface views */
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
    // Button Views
    private Button mRefreshMapButton_Landscape;
    private Map<String, Boolean> mRetrievalMap;
    private ImageView mSearchBarcode;
    private ImageView mSearchClear;
    private EZMapSearchInputView mSearchInput;
    private DrawerArrowDrawable mSearchMenuDrawable;
    private ImageView mSearchMenuImageView;
    // Search Views
    private LinearLayout mSearchView;
    private int mSpatialReference;
    private float mX1;
    private float mY1;
    // Other Global Variables
    //取得activity context
    /*** Context */
    private Context mContext = this;
    //伺服器post request相關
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
    /*** Vector tile flags */
    private boolean isVectorOnline = false;
    /**
     * isVectorOnline picks the package extension checked in configDownloadGrid. isVectorOffline
     * picks the cache type used when addOtherLayers loads packages.
     */
    private boolean isVectorOffline = false;
    private String mDataQueryLimitRadius = "";
    private String mDataQueryLimitUnit = "";
    /**
     * Maximum number of records listed per search. It is held as a decimal string and parsed each
     * time it is compared.
     */
    private String mDataListLimit = "";
    private Map<Integer, Integer> mClusterLevelMap = new HashMap<>();
    /**
     * Index into mBasemapLOD used when several hits are shown. The list must have more entries
     * than this value.
     */
    /**
     * mZoom indexes mBasemapLOD, the levels of detail of the first base layer.
     */
    private int mZoom = 14;
    /**
     * Map level at or above which the refresh button may be shown.
     */
    private int mRefreshZoomLimit = 10;
    private boolean isHitZoomLevel = false;
    /**
     * Until this is set, the landscape branches are the ones used.
     */
    /**
     * Stays false unless set elsewhere, so configSlideupUI takes the landscape path by default.
     */
    private boolean isPortrait = false;
    //keep track of whether the searchBar is performing search currently.
    /**
     * When set, the drag handle shows the search button as well as the text. The text is shown in
     * either case.
     */
    private boolean isPerformSearch = false;
    private JSONArray mZoomToPoint = new JSONArray();
    private JSONArray mZoomToObject = new JSONArray();
    private JSONArray mZoomToEsriObject = new JSONArray();
    private boolean isLoaded = false;
    //keep track of whether the searchBar is refreshing map currently.
    private boolean isRefreshing = false;
    private boolean isFiltering = false;
    private boolean isDrawerInited = false;
    private PropertyChangeSupport extentChangeListener = new PropertyChangeSupport(this);
    private GraphicsOverlay mPinLayer = new GraphicsOverlay();
    private GraphicsOverlay mFeaturePinLayer = new GraphicsOverlay();
    /**
     * Starts out detached from the map. It is added to the map view, and re-created if it was
     * removed, only when the first pin is placed.
     */
    /**
     * The overlays are created when the activity is constructed, so handlers can clear or hide
     * them before the map has loaded.
     */
    private GraphicsOverlay mMultiplePinLayer = new GraphicsOverlay();
    private GraphicsOverlay mSelectMultiplePinLayer = new GraphicsOverlay();
    /**
     * Names each graphics overlay. The tap handler dispatches on these names.
     */
    /*** GraphicsOverlay properties */
    private GraphicsOverlayNameMapping gonMapping = new GraphicsOverlayNameMapping();
    private Envelope mCurEnvelope = null;
    private Envelope mRadiusEnvelope = null;
    private List<GraphicsOverlay> mCustomGraphicMap = new ArrayList<>();
    private boolean mIsFromLongPress = false;
    private Graphic mCurSelectGraphic = null;
    private ArrayList<String> mToggledOnList = new ArrayList<>();
    /**
     * This is false while the drawer is open or sliding, and true again once it is fully closed.
     */
    private boolean longPressDropsPin = true;
    private JSONArray mOfflineSites = new JSONArray();
    private boolean isZoomToEsriObject = false;
    private List<LevelOfDetail> mBasemapLOD = new ArrayList<>();
    private boolean isResetArea = false;
    /**
     * Set to true when the download grid is shown.
     */
    private boolean isDownloadMode = false;
    private boolean isNetworkLost = false;
    /**
     * These overlays are created once and reused across calls. configDownloadGrid clears them and
     * removes them from the map view before refilling them.
     */
    private GraphicsOverlay mSelectLayer = new GraphicsOverlay();
    /**
     * mDownloadLayer holds the fills of blocks selected for download. mDownloadUILayer holds their
     * plus markers.
     */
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
    /**
     * onFocus is sent when the drag-handle search button focuses the search input.
     */
    /*
     *    Listener for focus changes
     * */
    /**
     * Listener notified when focus is set or cleared
     */
    public interface OnFocusChangeListener {
        void onFocus();
        void onFocusCleared();
    }

	/*
	 * EZMaxMobile map screen with a sliding detail panel.
	 */

	private void initializeVars() {
		try {
			// Create a new EZMapGPSTracker for GPS calls
			mGPSTracker = new EZMapGPSTracker(EZMapActivity.this);
			mLocateButton = (ImageButton) findViewById(R.id.locateButton);
			mLocateButton.setEnabled(false);

			mLayerButtonForDownloadMode = (ImageButton) findViewById(R.id.layerButtonForDownloadMode);

			mMapviewProgressbar = (ProgressBar) findViewById(R.id.mapviewProgressbar);
			mDetailWebviewProgressbar = (ProgressBar) findViewById(R.id.detailWebviewProgressbar);
			mMapViewContainer = (RelativeLayout) findViewById(R.id.mapViewContainer);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mDisplay = wm.getDefaultDisplay();

			mDisplayMetrics = getResources().getDisplayMetrics();
			mDisplayDensity = mDisplayMetrics.density;
			float displayWidth = mDisplayMetrics.widthPixels
					/ mDisplayMetrics.density;
			float displayHeight = mDisplayMetrics.heightPixels
					/ mDisplayMetrics.density;
			float screenSize = Math.min(displayWidth, displayHeight);

			mRefreshMapButton = (Button) findViewById(R.id.refreshMapButton);
			mRefreshMapButton.setEnabled(false);
			mRefreshMapButton_Landscape = (Button) findViewById(R.id.refreshMapButton_landscape);
			mRefreshMapButton_Landscape.setEnabled(false);

			mOfflineMapDownloadButton = (Button) findViewById(R.id.offlineMapDownloadButton);
			mOfflineMapBackButton = (Button) findViewById(R.id.offlineMapBackButton);
			mOfflineDownloadTilesButton = (Button) findViewById(R.id.offlineDownloadTilesButton);
			mOfflineCancelTilesButton = (Button) findViewById(R.id.offlineCancelTilesButton);
			mOfflineDownloadList = (LinearLayout) findViewById(R.id.offline_download_list);
			mOfflineMapDownloadLayout = (LinearLayout) findViewById(R.id.offlineMapDownloadLayout);
			mOfflineMapBackLayout = (LinearLayout) findViewById(R.id.offlineMapBackLayout);
			mOfflineDownloadButtons = (LinearLayout) findViewById(R.id.offlineMapDownloadButtonLayout);
			mLayerDownloadModeLayout = (LinearLayout) findViewById(R.id.layerDownloadModeLayout);
			mOfflineSiteListView = (ListView) findViewById(R.id.offlineMapSiteList);

			// ------ Gets user preference values -------
			mAppPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			Boolean secureSetting = mAppPrefs.getBoolean("useSecurePort", false);
			if (secureSetting) {
				mHttpStr = "https://";
			} else {
				mHttpStr = "http://";
			}
			mHostUrl = mAppPrefs.getString("hostUrl", "");
			mServerToken = mAppPrefs.getString("userToken", "");
			mDBHelper = new EZMaxDBHelper(mContext);

			mNavigateDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			mNavigateView = (NavigationView) findViewById(R.id.nav_view);

			mDetailSlideUpLayout = (LinearLayout) findViewById(R.id.detailSlideUp);
			mDetailSlideUpDragExpandLayout = (LinearLayout) findViewById(R.id.dragViewExpandTitleLayout);
			mDetailSlideUpDragAnchorLayout = (LinearLayout) findViewById(R.id.dragViewHandleInside);
			mDragExpandView = (LinearLayout) findViewById(R.id.dragViewExpandTitle);
			mDragHandleView = (RelativeLayout) findViewById(R.id.dragViewHandleTitle);
			mDetailWebViewLayout = (LinearLayout) findViewById(R.id.detailWebviewLayout);
			mDragViewDownButton = (ImageView) findViewById(R.id.dragViewDownButton);
			mDragViewSearchButton = (ImageView) findViewById(R.id.dragViewSearchButton);
			mDragViewSearchText = (TextView) findViewById(R.id.dragViewSearchText);
			mDragViewTitle = (TextView) findViewById(R.id.dragViewTitle);
			mDragViewHandleButton = (ImageView) findViewById(R.id.dragViewHanlde);

			// Sliding detail panel
			mDetailSlideUp = (SlidingUpPanelLayout) findViewById(R.id.detail_sliding_layout);
			// Detail WebView panel is slid up so make sure we disable sliding
			mDetailSlideUp.setTouchEnabled(false);

			mDetailWebview = (WebView) findViewById(R.id.detailWebview);
			EZMapCalloutWebview w = new EZMapCalloutWebview(mContext, "{}");
			mDetailWebview.setWebViewClient(w);
			mDetailWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mDetailWebview.getSettings().setDomStorageEnabled(true);
			mDetailWebview.getSettings().setJavaScriptEnabled(true);
			mDetailWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mDetailWebview.getSettings().setDefaultTextEncodingName("UTF-8");
			mDetailWebview.getSettings().setAllowFileAccessFromFileURLs(true);

			// Pass JavaScriptInterface Object to WebView
			mDetailWebview.addJavascriptInterface(new EZMaxJavaScriptInterface(
					mContext), getString(R.string.emm_offline_db_javascript_interface_name));

			// Search Box Views
			mSearchView = (LinearLayout) findViewById(R.id.floating_search_view);
			mSearchInput = (EZMapSearchInputView) findViewById(R.id.search_bar_text);
			mSearchBarcode = (ImageView) findViewById(R.id.map_search_barcode);
			mSearchBarcode.setEnabled(false);
			mSearchClear = (ImageView) findViewById(R.id.map_search_clear);
			mMapMainLayout = ((LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.map_layout, null);

			mSearchMenuImageView = (ImageView) findViewById(R.id.left_action);
			mSearchMenuImageView.setEnabled(false);

			// add hamburger icon
			Bitmap bMap = BitmapFactory.decodeResource(getResources(),
					R.drawable.hamburger);
			mSearchMenuImageView.setImageBitmap(bMap);

			mOfflineMapDownloadImageView = (ImageView) findViewById(R.id.offlineMapDownloadImageView);

			// Initialize ArcGIS Mapping View
			mMapView = (MapView) findViewById(R.id.mapView);

			if (screenSize <= 700) {
				isPortrait = true;
			} else {
				isPortrait = false;
			}

			// Set visibility and size of views based on orientation
			int currentOrientation = this.getResources().getConfiguration().orientation;
			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {

				isPortrait = true;
			} else {
				isPortrait = false;

				double usage = 0.4; // 40% of the screen width
				screenSize = Math.max(displayWidth, displayHeight);
				ViewGroup.LayoutParams paramsSearch = mSearchView
						.getLayoutParams();
				paramsSearch.width = (int) (screenSize * usage * mDisplayDensity);

				mSearchView.setLayoutParams(paramsSearch);
				SlidingUpPanelLayout.LayoutParams params = (SlidingUpPanelLayout.LayoutParams) mDetailSlideUpLayout
						.getLayoutParams();
				usage = 0.5; // 50% of the screen width
				params.width = (int) (screenSize * usage * mDisplayDensity);
				if (!isPortrait) {
					params.width = (int) (screenSize * 0.4 * mDisplayDensity);
				}
				mDetailSlideUpLayout.setLayoutParams(params);

				// Landscape refresh button is shown only in connection mode 1
				// while no search is running
				if (mConnectionMode == 1) {
					if (mRefreshMapButton.getVisibility() == View.VISIBLE) {
						if (!isPerformSearch) {
							mRefreshMapButton.setVisibility(View.GONE);
							mRefreshMapButton_Landscape
									.setVisibility(View.VISIBLE);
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

			mDetailWebview.setWebChromeClient(new WebChromeClient() {
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d("MyApplication", cm.message() + " -- From line "
							+ cm.lineNumber() + " of " + cm.sourceId());
					return super.onConsoleMessage(cm);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /*
     * Activity for viewing the map and the features in the map.
     */

    /**
     * Runs a map search for the text typed in the search bar and shows the hits as pins and in the
     * detail panel. Input containing a comma with only numeric parts is a coordinate search. Any
     * other input is matched against the local data source tables first and then against visible
     * feature layers. The method waits on ListenableFuture.get() for identify and query calls, so
     * running it on the UI thread would stall the UI until they finish. View changes here go
     * through runOnUiThread.
     */
    private void performSearch(final String searchInputStr) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMapviewProgressbar.setVisibility(View.VISIBLE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            });
            //if map is in refreshing mode, skip performing function
            if (isRefreshing)
                return;
            runOnUiThread(new Runnable() {
                public void run() {
                    lostSearchFocus();
                }
            });
            //if do search, display all layers that had been hidden previously.
            if (isPerformSearch)
                displayLayersTemp();
            //if the searchInputStr is empty, clear pins in the multiple pin layer.
            if (searchInputStr.length() == 0) {
                // An empty search ends search mode and removes earlier result pins. This return
                // and the refresh return above both end the method before the hideProgress call at
                // the bottom.
                isPerformSearch = false;
                mMultiplePinLayer.getGraphics().clear();
                mMapviewProgressbar.setVisibility(View.GONE);
                return;
            } else
                isPerformSearch = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    mDragViewTitle.setText(searchInputStr);
                    mDragViewSearchText.setText(searchInputStr);
                }
            });
            mMultiplePinLayer.getGraphics().clear();
            lostSearchFocus();
            ArrayList<com.esri.arcgisruntime.mapping.view.Graphic> resultIdentifiedGraphics = new ArrayList<>();
            ArrayList<String > resultLayerNames = new ArrayList<>();
            ArrayList<com.esri.arcgisruntime.mapping.view.Graphic> esriDS_Graphics = new ArrayList<>();
            JSONObject esriDS_DS = new JSONObject();
            JSONObject coordinateDS = new JSONObject();
            JSONObject searchDS = new JSONObject();
            JSONObject allDS = new JSONObject();
            boolean isCoordinateSearch = false;
            //search text without parentheses when it contains ","
            String searchText = searchInputStr;
            clearPinLayerGraphics();
            PictureMarkerSymbol droppedPinSymbol = createSymbol("DroppedPin", 30);
            PictureMarkerSymbol droppedPinSymbolSelected = createSymbol("DroppedPin", 50);
            //if searchInputStr contains "," we assume it's coordinate search
            if (searchInputStr.indexOf(",") >= 0) {
                String tempString = searchInputStr.replace("(", "");
                tempString = tempString.replace(")", "");
                searchText = tempString;
                String[] coordinateParams = tempString.split(",");
                boolean isIntervalPartsDigit = coordinateParams.length > 0;
                for (int i = 0; i < coordinateParams.length; i++) {
                    // A part counts as numeric when only digits remain after dropping '-', '.' and
                    // parentheses. A part containing a space fails this check, so "1, 2" is
                    // handled as a text search, not a coordinate search.
                    if (!TextUtils.isDigitsOnly(coordinateParams[i].replace("-", "").
                            replace(".", "").replace("(", "").
                            replace(")", ""))) {
                        isIntervalPartsDigit = false;
                        break;
                    }
                }
                isCoordinateSearch = isIntervalPartsDigit;

                //if all parts are numeric, look for data source records at the coordinate
                if (isIntervalPartsDigit) {
                    int resultDsLimit = 0;
                    for (int i = 0; i < mDataSourceKeyArray.size(); i++) {
                        String dataSourceId = mDataSourceKeyArray.get(i);
                        ArrayList<String> latLogval = mDataSourceLatLog.get(dataSourceId);
                        JSONObject dsJson;
                        // The visibility of the data source overlay, looked up by title, decides
                        // whether the source is searched. Hidden sources are skipped.
                        GraphicsOverlay layer = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceId)));

                        if (layer.isVisible()) {
                            // A source without its local table has no cached records, so it is
                            // skipped rather than queried.
                            if (mConnectionMode == 1) {
                                if (!mDBHelper.checkTableExistence("TBL_MAP_" + dataSourceId))
                                    continue;
                            } else {
                                if (!mDBHelper.checkTableExistence("TBL_MAP_OFFLN_" + dataSourceId))
                                    continue;
                            }
                            // The first comma part is used as Y and the second as X. For example,
                            // "(40.5,-3.7)" queries x = -3.7 and y = 40.5 in the configured
                            // spatial reference.
                            dsJson = mDBHelper.getDataWithCoordinates(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                                    dataSourceId, latLogval, SpatialReference.create(mSpatialReference), mConnectionMode);
                            if (dsJson.length() > 0) {
                                JSONArray dataArray = dsJson.getJSONArray(dataSourceId);
                                resultDsLimit += dataArray.length();
                                JSONArray newdataArray = new JSONArray();
                                if (resultDsLimit > Integer.valueOf(mDataListLimit)) {
                                    // resultDsLimit is a running total over all sources, so only
                                    // the part of this source that still fits under the cap is
                                    // kept. Example: with a cap of 50, 40 earlier records and 25
                                    // here, the total is 65 and the overflow 15, so the first 10
                                    // are kept. Once the total is past the cap, any later source
                                    // has a loop bound of zero or less and gets an empty array.
                                    for (int j = 0; j < dataArray.length() - (resultDsLimit - Integer.valueOf(mDataListLimit)); j++) {
                                        newdataArray.put(dataArray.getJSONObject(j));
                                    }
                                } else {
                                    newdataArray = dsJson.getJSONArray(dataSourceId);
                                }
                                coordinateDS.put(dataSourceId, newdataArray);
                            }//End of if
                        }//End of if
                    }   //End of for
                    //if is coordinate search and no DS layer found, identify the feature layer and graphic layer.
                    if (coordinateDS.length() == 0) {
                        Point point = new Point(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                                SpatialReference.create(mSpatialReference));
                        Point mapPoint = (Point) GeometryEngine.project(point, mMapView.getSpatialReference());
                        android.graphics.Point screenPoint = mMapView.locationToScreen(mapPoint);
                        for (Layer fl : mMapView.getMap().getOperationalLayers()) {
                            if (fl.isVisible()) {
                                // The tolerance of 10 is in device-independent pixels around the
                                // screen point. Only the first visible operational layer is
                                // identified, so at most one name is collected.
                                final ListenableFuture<IdentifyLayerResult> identifyFuture = mMapView.identifyLayerAsync(fl, screenPoint, 10, false);
                                IdentifyLayerResult result = identifyFuture.get();
                                Layer layer1 = (Layer) result.getLayerContent();
                                resultLayerNames.add(layer1.getName());
                                break;
                            }
                        }
                        for (GraphicsOverlay graphicLyr : mMapView.getGraphicsOverlays()) {
                            if (graphicLyr.isVisible()) {
                                final ListenableFuture<IdentifyGraphicsOverlayResult> identifyFutureForGraphicLayer = mMapView.identifyGraphicsOverlayAsync(graphicLyr, screenPoint, 10, false);
                                // Only the first visible overlay that returns a hit contributes,
                                // and only its first graphic.
                                List<Graphic> identifiedGraphics = identifyFutureForGraphicLayer.get().getGraphics();
                                if (identifiedGraphics != null && identifiedGraphics.size() > 0) {
                                    resultIdentifiedGraphics.add(identifiedGraphics.get(0));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            //if isCoordinateSearch and coordinateDS is found, load DS json
            if (coordinateDS.length() > 0) {
                ArrayList<Graphic> graphicArray = new ArrayList<>();
                Iterator<String> Iterator = coordinateDS.keys();
                while (Iterator.hasNext()) {
                    String dataSourceId = Iterator.next();
                    ArrayList<String> latLog = mDataSourceLatLog.get(dataSourceId);
                    JSONArray recordsArray = coordinateDS.getJSONArray(dataSourceId);
                    for (int i = 0; i < recordsArray.length(); i++) {
                        JSONObject recordObj = recordsArray.getJSONObject(i);
                        // Records with a null or empty X or Y value get no pin, but they stay in
                        // coordinateDS for the list view.
                        if (recordObj.isNull(latLog.get(1)) || recordObj.isNull(latLog.get(0)) ||
                                recordObj.optString(latLog.get(1), "").length() == 0 || recordObj.optString(latLog.get(0), "").length() == 0)
                            continue;
                        Point objPoint = new Point(Float.valueOf(recordObj.getString(latLog.get(1))), Float.valueOf(recordObj.getString(latLog.get(0))), SpatialReference.create(mSpatialReference));
                        objPoint = (Point) GeometryEngine.project(objPoint, mMapView.getSpatialReference());
                        JSONObject JSONDataSet = new JSONObject();
                        JSONArray DataSet = new JSONArray();
                        DataSet.put(recordObj);
                        JSONDataSet.put(dataSourceId, DataSet);
                        Map<String, Object> graphicAttr = new HashMap<>();
                        graphicAttr.put("PINJSON", JSONDataSet.toString());
                        // NATIVE_TYPE records what kind of pin this is. "LIST" marks a source that
                        // had several records at the searched coordinate.
                        if (recordsArray.length() > 1)
                            graphicAttr.put("NATIVE_TYPE", "LIST");
                        else
                            graphicAttr.put("NATIVE_TYPE", "DS");
                        // JSONDataSet holds a single key, so this is always dataSourceId. The same
                        // holds for the other keys().next() calls on pin JSON below.
                        String keyId = (String) JSONDataSet.keys().next();
                        PictureMarkerSymbol droppedPinSymbolOther = createSymbol(keyId, 30);
                        // Shifts the marker vertically by half its height, so the image is
                        // anchored at its edge rather than its centre.
                        droppedPinSymbolOther.setOffsetY(droppedPinSymbolOther.getHeight() / 2);
                        Graphic gr = new Graphic(objPoint, graphicAttr, droppedPinSymbolOther);
                        graphicArray.add(gr);
                        // The pin overlay may have been removed from the map view. In that case a
                        // new one is created, registered under "Multiple Pin Layer" and attached
                        // before any graphic is added.
                        if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                            mMultiplePinLayer = new GraphicsOverlay();
                            gonMapping.put("Multiple Pin Layer",mMultiplePinLayer);
                            mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                        }
                        mMultiplePinLayer.getGraphics().add(gr);
                    } // end looping through array of records in data source
                }// end looping through json of data sources
                // A single pin is drawn a second time with the 50-sized symbol to mark it as
                // selected, and its callout opens directly. It is always typed "DS" here, even if
                // the first pin was typed "LIST".
                if (graphicArray.size() == 1) {
                    Graphic gr = graphicArray.get(0);
                    Point pt = (Point) gr.getGeometry();
                    Map<String, Object> graphicAttr = new HashMap<>();
                    JSONObject pinJson = new JSONObject(graphicArray.get(0).getAttributes().get("PINJSON").toString());
                    graphicAttr.put("PINJSON", graphicArray.get(0).getAttributes().get("PINJSON").toString());
                    graphicAttr.put("NATIVE_TYPE", "DS");
                    String key = (String) pinJson.keys().next();
                    PictureMarkerSymbol droppedPinSymbolSelected_DS = createSymbol(key, 50);
                    droppedPinSymbolSelected_DS.setOffsetY(droppedPinSymbolSelected_DS.getHeight() / 2);
                    Graphic pinResult = new Graphic(pt, graphicAttr, droppedPinSymbolSelected_DS);
                    mMultiplePinLayer.getGraphics().add(pinResult);
                    mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
                    boolean toBeSelected = false;
                    // toBeSelected stays false for ids that have no entry in mDataSourceToLoadMap.
                    if (mDataSourceToLoadMap.containsKey(key))
                        toBeSelected = mDataSourceToLoadMap.get(key);
                    loadDetailWebview(mHttpStr + mHostUrl + mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(key)) + "?dataSourceId=" + URLEncoder.encode(key, "UTF-8") + "&toBeSelected=" + toBeSelected, pinJson);
                } else {
                    String tempString = searchInputStr.replace("(", "");
                    tempString = tempString.replace(")", "");
                    String[] coordinateParams = tempString.split(",");
                    Point pt = new Point(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                            SpatialReference.create(mSpatialReference));
                    Point mapPoint = (Point) GeometryEngine.project(pt, mMapView.getSpatialReference());
                    mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
                    JSONObject allSet = new JSONObject();
                    Iterator<String> iterator = coordinateDS.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String key_title = key;
                        if (mDataSourceKeyArray.contains(key))
                            key_title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));
                        JSONObject DataSet = new JSONObject();
                        DataSet.put(key_title, coordinateDS.getJSONArray(key));
                        allSet.put(key, DataSet);
                    }
                    loadDetailWebview(mHttpStr + mHostUrl + mOnlineListViewUrl, allSet);
                }
            } else if (resultIdentifiedGraphics.size() > 0) {
                ArrayList<Graphic> resultPins = new ArrayList<>();
                for (int i = 0; i < resultIdentifiedGraphics.size(); i++) {
                    com.esri.arcgisruntime.mapping.view.Graphic gr = resultIdentifiedGraphics.get(i);
                    String layerName = resultLayerNames.get(i);
                    Point pt = getGeometryPoint(gr.getGeometry());
                    JSONObject DataSet = new JSONObject();
                    try {
                        for (String attr : gr.getAttributes().keySet()) {
                            // Attribute values are URL-encoded as UTF-8 before going into the pin
                            // JSON. A failure on one graphic is logged and only that pin is
                            // skipped.
                            DataSet.put(attr, URLEncoder.encode(gr.getAttributes().get(attr).toString(), "UTF-8"));
                        }
                        DataSet.put("emmmap_type", "ESRI");
                        // emmmap_x/y are in the configured spatial reference and emm4326_x/y in
                        // WKID 4326 (WGS 84 longitude and latitude). The extent bounds are sent
                        // along with them.
                        Point tmpPt = (Point) GeometryEngine.project(pt, SpatialReference.create(mSpatialReference));
                        Point latLngPT = (Point) GeometryEngine.project(pt, SpatialReference.create(4326));
                        DataSet.put("emmmap_x", String.valueOf(tmpPt.getX()));
                        DataSet.put("emmmap_y", String.valueOf(tmpPt.getY()));
                        DataSet.put("emm4326_x", String.valueOf(latLngPT.getX()));
                        DataSet.put("emm4326_y", String.valueOf(latLngPT.getY()));
                        Envelope env = getCurrentSeverSPExtent();
                        DataSet.put("xmin", String.valueOf(env.getXMin()));
                        DataSet.put("xmax", String.valueOf(env.getXMax()));
                        DataSet.put("ymin", String.valueOf(env.getYMin()));
                        DataSet.put("ymax", String.valueOf(env.getYMax()));
                        JSONObject JSONDataSet = new JSONObject();
                        JSONArray DataSetArray = new JSONArray();
                        DataSetArray.put(DataSet);
                        JSONDataSet.put("DROPPED_PIN", DataSetArray);
                        Map<String, Object> graphicAttr = new HashMap<>();
                        graphicAttr.put("PINJSON", JSONDataSet.toString());
                        graphicAttr.put("DATASOURCEID", layerName);
                        graphicAttr.put("NATIVE_TYPE", "ESRI");
                        droppedPinSymbol.setOffsetY(droppedPinSymbol.getHeight() / 2);
                        Graphic newGR = new Graphic(pt, graphicAttr, droppedPinSymbol);
                        resultPins.add(newGR);
                        if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                            mMultiplePinLayer = new GraphicsOverlay();
                            gonMapping.put("Multiple Pin Layer", mMultiplePinLayer);
                            mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                        }
                        mMultiplePinLayer.getGraphics().add(newGR);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The first identified pin is the one selected: it is redrawn with the larger
                // symbol, centred on, and its callout opened.
                Point pt = getGeometryPoint(resultPins.get(0).getGeometry());
                JSONObject pinJson = new JSONObject(resultPins.get(0).getAttributes().get("PINJSON").toString());
                String objId = resultPins.get(0).getAttributes().get("DATASOURCEID").toString();
                Map<String, Object> graphicAttr = new HashMap<>();
                graphicAttr.put("PINJSON", resultPins.get(0).getAttributes().get("PINJSON").toString());
                graphicAttr.put("NATIVE_TYPE", "ESRI");
                String key = (String) pinJson.keys().next();
                droppedPinSymbolSelected.setOffsetY(droppedPinSymbolSelected.getHeight() / 2);
                Graphic pinResult = new Graphic(pt, graphicAttr, droppedPinSymbolSelected);
                mMultiplePinLayer.getGraphics().add(pinResult);
                mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
                loadDetailWebview(mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + "?dataSourceId=" + URLEncoder.encode(objId, "UTF-8"), pinJson);
            } else {
                int resultDsLimit = 0;
                //quotes in the search text are doubled for the SQL literals
                String sqlSearchText = searchText.replace("'", "''");
                //for datasource feature
                for (int i = 0; i < mDataSourceKeyArray.size(); i++) {
                    String dataSourceId = mDataSourceKeyArray.get(i);
                    JSONObject resultJSON;
                    GraphicsOverlay layer = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceId)));
                    if (layer.isVisible()) {
                        if (mConnectionMode == 1) {
                            if (!mDBHelper.checkTableExistence("TBL_MAP_" + dataSourceId))
                                continue;
                        } else {
                            if (!mDBHelper.checkTableExistence("TBL_MAP_OFFLN_" + dataSourceId))
                                continue;
                        }
                        Map<String, String> searchFields = mDsSearchFieldsMap.get(dataSourceId);
                        String[] exactFields = searchFields.get("EXACT").split(",");
                        String[] wildFields = searchFields.get("WILD").split(",");
                        String exactQuery = "";
                        String wildQuery = "";

                        if (searchFields.get("EXACT").length() > 0) {
                            for (int x = 0; x < exactFields.length; x++) {
                                if (x != 0)
                                    exactQuery += " OR " + exactFields[x] + " = '" + sqlSearchText + "'";
                                else
                                    exactQuery += exactFields[x] + " = '" + sqlSearchText + "'";
                            }
                        }
                        if (searchFields.get("WILD").length() > 0) {
                            for (int x = 0; x < wildFields.length; x++) {
                                if (x != 0)
                                    wildQuery += " OR " + wildFields[x] + " LIKE '%" + sqlSearchText + "%'";
                                else
                                    wildQuery += wildFields[x] + " LIKE '%" + sqlSearchText + "%'";
                            }
                        }
                        if (exactQuery.length() == 0 && wildQuery.length() == 0)
                            continue;
                        String sqlQuery;
                        if (mConnectionMode == 1) {
                            sqlQuery = "SELECT * FROM TBL_MAP_" + dataSourceId;
                        } else {
                            sqlQuery = "SELECT * FROM TBL_MAP_OFFLN_" + dataSourceId;
                        }
                        if (exactQuery.length() > 0) {
                            sqlQuery += " WHERE " + exactQuery;
                            if (wildQuery.length() > 0)
                                sqlQuery += " OR " + wildQuery;
                        } else if (wildQuery.length() > 0)
                            sqlQuery += " WHERE " + wildQuery;
                        resultJSON = mDBHelper.getDataWithSearchQuery(dataSourceId, sqlQuery, mDataSourceLatLog.get(dataSourceId), SpatialReference.create(mSpatialReference));
                        if (resultJSON.length() > 0) {

                            JSONArray dataArray = resultJSON.getJSONArray(dataSourceId);
                            resultDsLimit += dataArray.length();
                            JSONArray newdataArray = new JSONArray();
                            // Same cap rule as the coordinate search, but here the loop stops at
                            // the first source that crosses the cap, so later sources are not
                            // queried at all.
                            if (resultDsLimit > Integer.valueOf(mDataListLimit)) {
                                for (int j = 0; j < dataArray.length() - (resultDsLimit - Integer.valueOf(mDataListLimit)); j++) {
                                    newdataArray.put(dataArray.getJSONObject(j));
                                }
                                searchDS.put(dataSourceId, newdataArray);
                                allDS.put(dataSourceId, newdataArray);
                                break;
                            } else if (resultJSON.length() > 0) {
                                JSONArray finalArray = resultJSON.getJSONArray(dataSourceId);
                                searchDS.put(dataSourceId, finalArray);
                                allDS.put(dataSourceId, finalArray);
                            }
                        } //End if
                    }   //End if
                }   //End for

                // Feature layers are searched only while the total is strictly below the cap. A
                // data source total exactly equal to the cap skips them.
                if (resultDsLimit < Integer.valueOf(mDataListLimit)) {
                    try {
                        for (Layer layer : mMapView.getMap().getOperationalLayers()) {
                            String layerName = getCompareLayerName(layer);
                            if (mMapVarsObject.getFeatureLayerFields().containsKey(layerName) && layer.isVisible()) {
                                ArrayList<String> fields ;
                                // Fields are looked up by the layer's own name, while the check
                                // above uses getCompareLayerName. A layer missing from
                                // mFeatureLayerFields searches with no fields and so matches
                                // nothing.
                                if(!mFeatureLayerFields.containsKey(layer.getName())){
                                    fields = new ArrayList<>();
                                }else fields = mFeatureLayerFields.get(layer.getName());
                                // Map image layers are skipped. Every other visible layer that has
                                // configured search fields is cast to FeatureLayer.
                                if (layer instanceof ArcGISMapImageLayer)
                                    continue;
                                FeatureLayer featureLayer = ((FeatureLayer) layer);
                                JSONArray resultArray = new JSONArray();
                                if (featureLayer.isVisible()) {
                                    QueryParameters query = new QueryParameters();
                                    // "1=1" fetches every feature of the table. Filtering is done
                                    // on the client below.
                                    query.setWhereClause("1=1");
                                    ListenableFuture<FeatureQueryResult> future =
                                            featureLayer.getFeatureTable().queryFeaturesAsync(query);
                                    FeatureQueryResult rs = future.get();
                                    Iterator iterator = rs.iterator();
                                    while (iterator.hasNext()) {
                                        String compareString = "";
                                        Feature data = (Feature) iterator.next();
                                        Point pt = getGeometryPoint(data.getGeometry());
                                        // Builds one comma-joined string from the configured
                                        // fields. For example, fields NAME and CITY holding "Pump
                                        // 3" and "Oslo" give "Pump 3,Oslo,". The match is a
                                        // case-insensitive substring test. With no fields
                                        // configured the string stays empty, so the non-empty
                                        // search text never matches.
                                        for (int field = 0; field < fields.size(); field++) {
                                            compareString += data.getAttributes().get(fields.get(field)) + ",";
                                        }
                                        if (compareString.toLowerCase().contains(searchText.toLowerCase())) {
                                            JSONObject attrs = new JSONObject();
                                            try {
                                                StringBuilder selectPinBuilder = new StringBuilder();
                                                for (String attr : data.getAttributes().keySet()) {
                                                    // Null attributes are left out of the pin JSON.
                                                    if (data.getAttributes().get(attr) != null) {
                                                        selectPinBuilder.append(attr).append(": ").append(data.getAttributes().get(attr)).append("\n");
                                                        attrs.put(attr, data.getAttributes().get(attr));
                                                    }
                                                }
                                                attrs.put("emmmap_type", "ESRI");
                                                Point tmpPt = (Point) GeometryEngine.project(pt, SpatialReference.create(mSpatialReference));
                                                Point latLngPT = (Point) GeometryEngine.project(pt, SpatialReference.create(4326));
                                                attrs.put("emmmap_x", String.valueOf(tmpPt.getX()));
                                                attrs.put("emmmap_y", String.valueOf(tmpPt.getY()));
                                                attrs.put("emm4326_x", String.valueOf(latLngPT.getX()));
                                                attrs.put("emm4326_y", String.valueOf(latLngPT.getY()));
                                                Envelope env = getCurrentSeverSPExtent();
                                                attrs.put("xmin", String.valueOf(env.getXMin()));
                                                attrs.put("xmax", String.valueOf(env.getXMax()));
                                                attrs.put("ymin", String.valueOf(env.getYMin()));
                                                attrs.put("ymax", String.valueOf(env.getYMax()));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            JSONObject JSONDataSet = new JSONObject();
                                            JSONArray DataSetArray = new JSONArray();
                                            DataSetArray.put(attrs);
                                            JSONDataSet.put("DROPPED_PIN", DataSetArray);
                                            Map<String, Object> featureLayerGraphicAttr = new HashMap<>();
                                            featureLayerGraphicAttr.put("PINJSON", JSONDataSet.toString());
                                            featureLayerGraphicAttr.put("NATIVE_TYPE", "ESRI");
                                            featureLayerGraphicAttr.put("DATASOURCEID", featureLayer.getName());
                                            droppedPinSymbol.setOffsetY(droppedPinSymbol.getHeight() / 2);
                                            com.esri.arcgisruntime.mapping.view.Graphic resultQueryFeaturePin =
                                                    new com.esri.arcgisruntime.mapping.view.Graphic(pt, featureLayerGraphicAttr, droppedPinSymbol);
                                            esriDS_Graphics.add(resultQueryFeaturePin);
                                            resultArray.put(attrs);
                                        }
                                    }
                                }
                                resultDsLimit += resultArray.length();
                                JSONArray finalArray = new JSONArray();
                                // Feature layer hits share the running total with the data source
                                // hits, so the cap covers both. Example: with a cap of 50, 45 data
                                // source records and 8 matches here, 5 are kept. The loop stops at
                                // the first layer that crosses the cap. esriDS_Graphics still
                                // holds a pin for every match, including those trimmed from the
                                // list.
                                if (resultDsLimit > Integer.valueOf(mDataListLimit)) {
                                    for (int j = 0; j < resultArray.length() - (resultDsLimit - Integer.valueOf(mDataListLimit)); j++) {
                                        finalArray.put(resultArray.getJSONObject(j));
                                    }
                                    if (resultArray.length() > 0) {
                                        esriDS_DS.put(featureLayer.getName(), finalArray);
                                        allDS.put(featureLayer.getName(), finalArray);
                                    }
                                    break;
                                } else if (resultArray.length() > 0) {
                                    esriDS_DS.put(featureLayer.getName(), resultArray);
                                    allDS.put(featureLayer.getName(), resultArray);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // allDS can hold entries while searchDS is empty, namely when only feature layers
            // matched.
            if (searchDS.length() > 0 || allDS.length() > 0) {
                ArrayList<Graphic> resultPins = new ArrayList<>();
                ArrayList<Graphic> datasourceGraphics = new ArrayList<>();
                ArrayList<Graphic> featureLayerGraphics = new ArrayList<>();
                if (searchDS.length() > 0) {
                    Iterator<String> Iterator = searchDS.keys();
                    while (Iterator.hasNext()) {
                        String dataSourceId = Iterator.next();
                        ArrayList<String> latLog = mDataSourceLatLog.get(dataSourceId);
                        JSONArray recordsArray = searchDS.getJSONArray(dataSourceId);
                        for (int i = 0; i < recordsArray.length(); i++) {
                            JSONObject recordObj = recordsArray.getJSONObject(i);
                            if (recordObj.isNull(latLog.get(1)) || recordObj.isNull(latLog.get(0)) ||
                                    recordObj.optString(latLog.get(1), "").length() == 0 || recordObj.optString(latLog.get(0), "").length() == 0)
                                continue;
                            Point objPoint = new Point(Float.valueOf(recordObj.getString(latLog.get(1))), Float.valueOf(recordObj.getString(latLog.get(0))), SpatialReference.create(mSpatialReference));
                            objPoint = (Point) GeometryEngine.project(objPoint, mMapView.getSpatialReference());
                            JSONObject JSONDataSet = new JSONObject();
                            JSONArray DataSet = new JSONArray();
                            DataSet.put(recordObj);
                            JSONDataSet.put(dataSourceId, DataSet);
                            Map<String, Object> graphicAttr = new HashMap<>();
                            graphicAttr.put("PINJSON", JSONDataSet.toString());
                            graphicAttr.put("NATIVE_TYPE", "DS");
                            String keyId = (String) JSONDataSet.keys().next();
                            PictureMarkerSymbol droppedPinSymbol_DS = createSymbol(keyId, 30);
                            droppedPinSymbol_DS.setOffsetY(droppedPinSymbol_DS.getHeight() / 2);
                            Graphic gr = new Graphic(objPoint, graphicAttr, droppedPinSymbol_DS);
                            datasourceGraphics.add(gr);
                            resultPins.add(gr);
                            if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                                mMultiplePinLayer = new GraphicsOverlay();
                                gonMapping.put("Multiple Pin Layer", mMultiplePinLayer);
                                mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                            }
                            mMultiplePinLayer.getGraphics().add(gr);
                        } // end looping through array of records in data source
                    }// end looping through json of data sources
                }

                if (esriDS_Graphics.size() > 0) {
                    for (Graphic graphic : esriDS_Graphics) {
                        featureLayerGraphics.add(graphic);
                        resultPins.add(graphic);
                        if (!(mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))) {
                            mMultiplePinLayer = new GraphicsOverlay();
                            gonMapping.put("Multiple Pin Layer", mMultiplePinLayer);
                            mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                        }
                        mMultiplePinLayer.getGraphics().add(graphic);
                    }
                }

                // This branch covers zero pins as well as several. The map centres on the hit
                // closest to the current view centre at the zoom level mZoom. Data source pins
                // take precedence over feature layer pins. When no pin was built, for example
                // because every record lacked coordinates, the current centre is kept.
                if (resultPins.size() != 1) {
                    double shortestDistance = 0;
                    Graphic targetPin = null;
                    Envelope viewPoint = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
                    Point centerPnt = viewPoint.getCenter();
                    //first find if one of the datasource pin is closest to center
                    for (Graphic graphic : datasourceGraphics) {
                        double distance = GeometryEngine.distanceBetween(centerPnt, (Point) GeometryEngine.project((Point) graphic.getGeometry(), mMapView.getSpatialReference()));
                        if (shortestDistance == 0 || distance < shortestDistance) {
                            shortestDistance = distance;
                            targetPin = graphic;
                        }
                    }
                    //if there is no datasource pin, find the feature layer pin closest to center
                    if (targetPin == null) {
                        for (Graphic graphic : featureLayerGraphics
                                ) {
                            double distance = GeometryEngine.distanceBetween(centerPnt, (Point) GeometryEngine.project(getGeometryPoint(graphic.getGeometry()), mMapView.getSpatialReference()));
                            if (shortestDistance == 0 || distance < shortestDistance) {
                                shortestDistance = distance;
                                targetPin = graphic;
                            }
                        }
                    }
                    Point pt;
                    if (targetPin == null) {
                        pt = viewPoint.getCenter();
                    } else {
                        pt = getGeometryPoint(targetPin.getGeometry());
                    }
                    mMapView.setViewpointCenterAsync(pt, mBasemapLOD.get(mZoom).getScale());
                    if (mConnectionMode == 1) {
                        JSONObject allSet = new JSONObject();
                        Iterator<String> iterator = allDS.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String key_title = key;
                            if (mDataSourceKeyArray.contains(key))
                                key_title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));
                            JSONObject DataSet = new JSONObject();
                            DataSet.put(key_title, allDS.getJSONArray(key));
                            allSet.put(key, DataSet);
                        }
                        loadDetailWebview(mHttpStr + mHostUrl + mOnlineListViewUrl, allSet);
                    } else {
                        loadOfflineDetailWebview(getOfflineUrl(allDS, mOfflineListViewUrl));
                        configSlideupUI();
                    }
                } else {
                    Graphic gr = resultPins.get(0);
                    String nativeType = gr.getAttributes().get("NATIVE_TYPE").toString();
                    Point pt = (Point) resultPins.get(0).getGeometry();
                    Map<String, Object> graphicAttr = new HashMap<>();
                    JSONObject pinJson = new JSONObject(gr.getAttributes().get("PINJSON").toString());
                    // Data source pins carry no DATASOURCEID, so an empty string is stored
                    // instead.
                    String objId = gr.getAttributes().get("DATASOURCEID") == null ? "" : gr.getAttributes().get("DATASOURCEID").toString();
                    graphicAttr.put("PINJSON", resultPins.get(0).getAttributes().get("PINJSON").toString());
                    graphicAttr.put("DATASOURCEID", objId);
                    graphicAttr.put("NATIVE_TYPE", nativeType);
                    String key = (String) pinJson.keys().next();
                    // Feature layer pins store their record under "DROPPED_PIN", which maps to the
                    // "DroppedPin" icon.
                    if (key.equalsIgnoreCase("DROPPED_PIN"))
                        key = "DroppedPin";
                    PictureMarkerSymbol droppedPinSymbolSelected_DS = createSymbol(key, 50);
                    droppedPinSymbolSelected_DS.setOffsetY(droppedPinSymbolSelected_DS.getHeight() / 2);
                    Graphic pinResult = new Graphic(pt, graphicAttr, droppedPinSymbolSelected_DS);
                    mMultiplePinLayer.getGraphics().add(pinResult);
                    mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
                    // The callout URL is chosen by the pin kind and the connection mode. Data
                    // source pins use the URLs at the id's position in the parallel arrays.
                    // Feature layer pins use the shared feature layer callout.
                    if (nativeType.equalsIgnoreCase("DS")) {
                        boolean toBeSelected = false;
                        if (mDataSourceToLoadMap.containsKey(key))
                            toBeSelected = mDataSourceToLoadMap.get(key);
                        if (mConnectionMode == 1) {
                            loadDetailWebview(mHttpStr + mHostUrl + mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(key)) + "?dataSourceId=" + URLEncoder.encode(key, "UTF-8") + "&toBeSelected=" + toBeSelected, pinJson);
                        } else {
                            loadOfflineDetailWebview(getOfflineUrl(pinJson, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(key))));
                            configSlideupUI();
                        }
                    } else {
                        if (mConnectionMode == 1) {
                            loadDetailWebview(mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + "?dataSourceId=" + URLEncoder.encode(objId, "UTF-8"), pinJson);
                        } else {
                            loadOfflineDetailWebview(getOfflineUrl(pinJson, mFeatureLayerCalloutOffline));
                            configSlideupUI();
                        }
                    }
                }
            } else if (coordinateDS.length() == 0 && resultIdentifiedGraphics.size() == 0 && isCoordinateSearch) {
                String tempString = searchText;
                String[] coordinateParams = tempString.split(",");
                Point pt = new Point(Double.valueOf(coordinateParams[1]), Double.valueOf(coordinateParams[0]),
                        SpatialReference.create(mSpatialReference));
                Point mapPoint = (Point) GeometryEngine.project(pt, mMapView.getSpatialReference());
                // The input point is projected to the map and back, so emmmap_x/y and emm4326_x/y
                // both come from the same map point. isfromsearch marks the pin as created by a
                // search.
                Point sourcePoint = (Point) GeometryEngine.project(mapPoint, SpatialReference.create(mSpatialReference));
                Point latLngPt = (Point) GeometryEngine.project(mapPoint, SpatialReference.create(4326));
                JSONObject DataSet = new JSONObject();
                DataSet.put("emmmap_x", String.valueOf(sourcePoint.getX()));
                DataSet.put("emmmap_y", String.valueOf(sourcePoint.getY()));
                DataSet.put("emm4326_x", String.valueOf(latLngPt.getX()));
                DataSet.put("emm4326_y", String.valueOf(latLngPt.getY()));
                DataSet.put("spatialReference", "" + mSpatialReference );
                DataSet.put("provider", mMapProvider);
                Envelope env = getCurrentSeverSPExtent();
                DataSet.put("xmin", String.valueOf(env.getXMin()));
                DataSet.put("xmax", String.valueOf(env.getXMax()));
                DataSet.put("ymin", String.valueOf(env.getYMin()));
                DataSet.put("ymax", String.valueOf(env.getYMax()));
                DataSet.put("isfromsearch", true);
                JSONObject JSONDataSet = new JSONObject();
                JSONArray DataSetArray = new JSONArray();
                DataSetArray.put(DataSet);
                JSONDataSet.put("DROPPED_PIN", DataSetArray);
                dropPin(mapPoint, JSONDataSet, droppedPinSymbol, "Pin Layer", "", "Dropped Pin");
                mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
            } else if (coordinateDS.length() == 0 && resultIdentifiedGraphics.size() == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.map_search_no_result), Toast.LENGTH_SHORT).show();
                    }
                });
                mMultiplePinLayer.getGraphics().clear();
                // The panel is hidden only if it is showing, so marginLocateButton runs only on
                // that change.
                if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                    mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    marginLocateButton(20);
                }
            }
            // Runs on every path that reaches this point. Errors anywhere in the search are logged
            // and the progress bar is hidden in the catch block as well.
            hideLayersTemp();
            hideProgress("MAPVIEW");
        } catch (Exception ex) {
            ex.printStackTrace();
            hideProgress("MAPVIEW");
        }
    }

    //创建图标
    private PictureMarkerSymbol createSymbol(String type, double imageWidth) {
        BitmapDrawable markerDrawable;
        Bitmap finalBitmap = mMapMarkerBitmap.get(type);
        float ez = getResources().getDisplayMetrics().density;
        double imageReduceCount = finalBitmap.getWidth() / imageWidth;
        int imageHeight = (int)(finalBitmap.getHeight() / imageReduceCount * ez);
        imageWidth = (imageWidth * ez);
        Resources resources = getResources();
        markerDrawable = new BitmapDrawable(resources, Bitmap.createScaledBitmap(finalBitmap, (int )imageWidth , imageHeight, true));
        return new PictureMarkerSymbol(markerDrawable);
    }

    private void marginLocateButton(int margin) {
        try {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mLocateButton.getLayoutParams();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mlp.bottomMargin = (int)(margin * metrics.density);
            mLocateButton.setLayoutParams(mlp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //拖放底部容器
    private void setDetailWebviewLayout(String status) {
        try {
            ViewGroup.LayoutParams lp;
            lp = mDetailWebViewLayout.getLayoutParams();
            switch(status) {
                case "COLLAPSE":
                    lp.height = (int) (140 * mDisplayDensity);
                    break;
                case "EXPAND":
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
                case "ANCHOR":
                    lp.height = (int) (mDisplayMetrics.heightPixels * mDetailSlideUp.getAnchorPoint() + 70 * mDisplayDensity);
                    break;
            }
            mDetailWebViewLayout.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSearchFocusedInternal(boolean focused) {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mIsFocused = focused;
            if (mIsFocused) {
                mSearchInput.requestFocus();
                mSearchInput.setLongClickable(true);
                mSearchBarcode.setVisibility(View.GONE);
                mSearchClear.setVisibility(View.VISIBLE);
                if (mFocusChangeListener != null) {
                    mFocusChangeListener.onFocus();
                }
            } else {
                mSearchInput.clearFocus();
                mMapMainLayout.requestFocus();
                mSearchClear.setVisibility(View.GONE);
                mSearchBarcode.setVisibility(View.VISIBLE);
                mSearchInput.setLongClickable(false);
                if (mFocusChangeListener != null) {
                    mFocusChangeListener.onFocusCleared();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //所有的回调都在此方法中进行处理
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        try {
            switch (requestCode) {
                case 10:
                    if(resultCode != RESULT_OK) break;
                    final String scanValue = intent.getExtras().getString("SCAN_RESULT");
                    mSearchInput.setText(scanValue);
                    clearPinLayerGraphics();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                performSearch(scanValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case 100:
                    if (resultCode == RESULT_OK) {
                        Intent photoUploadIntent = new Intent(getApplicationContext(), EZMaxPhotoUploadActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        photoUploadBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                        Hashtable<String, Uri> hashtable = new Hashtable<String, Uri>();
                        hashtable.put("imgUri", getCopyUri(EZMapCalloutWebview.mImageUri));
                        photoUploadBundle.putSerializable("htImage", hashtable);
                        photoUploadIntent.putExtras(photoUploadBundle);
                        startActivityForResult(photoUploadIntent, UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 2000:
                    if (resultCode != RESULT_OK) break;
                    Uri uri0 = Uri.parse(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
                    File file0 =new File(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
                    long videoFileSize = file0.length();  // in bytes
                    Intent videoUploadIntent = new Intent(getApplicationContext(), EZMaxVideoUploadActivity.class);
                    Bundle videoUploadBundle = new Bundle();
                    videoUploadBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                    videoUploadBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                    Hashtable<String, Uri> hashtable0 = new Hashtable<String, Uri>();
                    hashtable0.put("videoUri", uri0);
                    videoUploadBundle.putSerializable("htImage", hashtable0);
                    videoUploadIntent.putExtras(videoUploadBundle);
                    videoUploadIntent.putExtra("Video Uri", uri0.toString());
                    startActivityForResult(videoUploadIntent, UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE);
                    break;
                case 200:
                    if (resultCode == RESULT_OK) {
                        if (EZMapCalloutWebview.mWebViewDocLinkURL != null && EZMapCalloutWebview.mWebViewDocLinkURL.length() > 0) {
                            mDetailWebview.loadUrl(EZMapCalloutWebview.mWebViewDocLinkURL);
                        } else {
                            mDetailWebview.reload();
                        }
                    }
                    break;
                case 6000:
                    if (resultCode == RESULT_OK) {
                        if (EZMapCalloutWebview.mWebViewDocLinkURL != null && EZMapCalloutWebview.mWebViewDocLinkURL.length() > 0) {
                            mDetailWebview.loadUrl(EZMapCalloutWebview.mWebViewDocLinkURL);
                        } else {
                            mDetailWebview.reload();
                        }
                    }
                    break;
                case 300:
                    if (resultCode != RESULT_OK) break;
                    final Uri gUri = intent.getData();
                    String fileType = "";
                    String uriStr = this.getRealPathFromURI(gUri);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String extension = "";
                    if (uriStr.lastIndexOf(".") > 0) extension = uriStr.substring(uriStr.lastIndexOf(".") + 1);
                    if (!extension.equalsIgnoreCase("")) {
                        fileType = mime.getMimeTypeFromExtension(extension);
                    }

                    if (fileType == null || fileType.equalsIgnoreCase(""))
                        break;

                    if (fileType.contains("video")) {
                        Uri guri1 = getCopyVideoUri(Uri.parse(uriStr));
                        String filePath = guri1.getPath();
                        EZMaxVideoCustomActivity.setVideoOutputFile(filePath);
                        Intent selectedVIdeoIntent = new Intent(getApplicationContext(), EZMaxVideoUploadActivity.class);
                        Bundle videoBundle = new Bundle();
                        videoBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        videoBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("videoUri", Uri.parse(uriStr));
                        videoBundle.putSerializable("htImage", ht);
                        selectedVIdeoIntent.putExtras(videoBundle);
                        selectedVIdeoIntent.putExtra("Video Uri", guri1.getPath());
                        startActivityForResult(selectedVIdeoIntent, UPLOAD_VIDEO_ACTIVITY_REQUEST_CODE);

                    } else if (fileType.contains("image")) {
                        Uri tempUri = getCopyUri(gUri);

                        Intent selectedPhotoIntent = new Intent(getApplicationContext(), EZMaxPhotoUploadActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoUploadURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        photoUploadBundle.putString("woNum", EZMapCalloutWebview.mWonum);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("imgUri", tempUri);
                        photoUploadBundle.putSerializable("htImage", ht);
                        selectedPhotoIntent.putExtras(photoUploadBundle);
                        startActivityForResult(selectedPhotoIntent, UPLOAD_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 700:
                    if (resultCode != RESULT_OK) break;
                    final Uri guri = intent.getData();
                    String t = "";
                    String uriStrOff = this.getRealPathFromURI(guri);
                    MimeTypeMap mim = MimeTypeMap.getSingleton();
                    String extensionOff = "";
                    if (uriStrOff.lastIndexOf(".") > 0)
                        extensionOff = uriStrOff.substring(uriStrOff.lastIndexOf(".") + 1);
                    if (!extensionOff.equalsIgnoreCase("")) {
                        t = mim.getMimeTypeFromExtension(extensionOff);
                    }
                    if (t == null || t.equalsIgnoreCase("")) break;
                    if (t.contains("video")) {
                        Uri guri1 = getCopyVideoUri(Uri.parse(uriStrOff));
                        String filePath = guri1.getPath();
                        EZMaxVideoCustomActivity.setVideoOutputFile(filePath);
                        Intent selectedVIdeoIntent = new Intent(getApplicationContext(), EZMaxOfflineVideoSaveActivity.class);
                        Bundle videoBundle = new Bundle();
                        videoBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("videoUri", guri1);
                        videoBundle.putSerializable("htImage", ht);
                        selectedVIdeoIntent.putExtras(videoBundle);
                        selectedVIdeoIntent.putExtra("Video Uri", guri1.getPath());
                        startActivityForResult(selectedVIdeoIntent, OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE);

                    } else if (t.contains("image")) {
                        Uri tUri = getCopyUri(guri);
                        Intent selectedPhotoIntent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> ht = new Hashtable<String, Uri>();
                        ht.put("imgUri", tUri);
                        photoUploadBundle.putSerializable("htImage", ht);
                        selectedPhotoIntent.putExtras(photoUploadBundle);
                        startActivityForResult(selectedPhotoIntent, OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 800:
                    if (resultCode == RESULT_OK) {
                        Intent photoUploadIntent = new Intent(getApplicationContext(), EZMaxOfflinePhotoSaveActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> hashtable = new Hashtable<String, Uri>();
                        hashtable.put("imgUri", getCopyUri(EZMapCalloutWebview.mImageUri));
                        photoUploadBundle.putSerializable("htImage", hashtable);
                        photoUploadIntent.putExtras(photoUploadBundle);
                        startActivityForResult(photoUploadIntent, OFFLINE_SAVE_IMAGE_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 900:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String jsCallback = bundle.getString("jsCallBack");
                        String result = bundle.getString("jsonSaveResult");
                        if (jsCallback != null && jsCallback.length() > 0) {
                            jsCallback = jsCallback.replace("EZJSONRESULT", result);
                            mDetailWebview.loadUrl("javascript:" + jsCallback);
                        }
                    }
                    break;
                case 4000:
                    if (resultCode == RESULT_OK) {
                        Uri vuri = Uri.parse(EZMaxVideoCustomActivity.getVideoOutputFile().getPath());
                        Intent photoUploadIntent = new Intent(getApplicationContext(), EZMaxOfflineVideoSaveActivity.class);
                        Bundle photoUploadBundle = new Bundle();
                        photoUploadBundle.putString("fotoOfflineActionURL", EZMapCalloutWebview.mEZPhotoUploadURL);
                        Hashtable<String, Uri> hashtable = new Hashtable<String, Uri>();
                        hashtable.put("videoUri", vuri);
                        photoUploadBundle.putSerializable("htImage", hashtable);
                        photoUploadIntent.putExtras(photoUploadBundle);
                        photoUploadIntent.putExtra("Video Uri", vuri.toString());
                        startActivityForResult(photoUploadIntent, OFFLINE_SAVE_VIDEO_ACTIVITY_REQUEST_CODE);
                    }
                    break;
                case 5000:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String jsCallback = bundle.getString("jsCallBack");
                        String result = bundle.getString("jsonSaveResult");
                        if (jsCallback != null && jsCallback.length() > 0) {
                            jsCallback = jsCallback.replace("EZJSONRESULT", result);
                            mDetailWebview.loadUrl("javascript:" + jsCallback);
                        }
                    }
                    break;
                case 400:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String scanURL="";
                        if(EZMapCalloutWebview.mEZScanURL.indexOf("EZSCANVALUE") != -1) {
                            scanURL = EZMapCalloutWebview.mEZScanURL.replace("EZSCANVALUE", bundle.getString("SCAN_RESULT"));
                        } else {
                            scanURL = EZMapCalloutWebview.mEZScanURL + bundle.getString("SCAN_RESULT");
                        }
                        mDetailWebview.loadUrl(scanURL);
                    }
                    break;
                case 500:
                    if (resultCode == RESULT_OK) {
                        Bundle bundle = intent.getExtras();
                        String scanURL = EZMapCalloutWebview.mEZScanURL.replace("EZSCANVALUE", escapeJsString(bundle.getString("SCAN_RESULT")));
                        scanURL = "javascript:"+scanURL;
                        mDetailWebview.loadUrl(scanURL);
                    }
                    break;
                case 1000:
                    if (resultCode == 3) {
                        finish();
                        Intent intent0 = new Intent(getApplicationContext(), EZMaxMobileSplashActivity.class);
                        startActivity(intent0);
                    }
                    break;
                case 600:
                    if (resultCode == RESULT_OK) {
                        setIsFromManualSync(true);
                        Bundle bundle = intent.getExtras();
                        String jsCallback = bundle.getString("jsCallBack");
                        String result = bundle.getString("jsonSyncResult");
                        if (jsCallback != null && jsCallback.length() > 0) {
                            jsCallback = jsCallback.replace("EZJSONRESULT", result);
                            mDetailWebview.loadUrl("javascript:" + jsCallback);
                        }
                    }
                    break;
                case 7000:
                    File attachmentFile = new File(EZMapCalloutWebview.mAttachmentFilePath);
                    attachmentFile.deleteOnExit();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private void lostSearchFocus() {
        try {
            mSearchInput.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   //强制隐藏键盘
            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Load Layers from ESRI MapServer
    private void setupEsriServerLayer() {
        try {
            for (Map.Entry<String, String> mapLoopArray : mEsriMapServersDisplayNameMap.entrySet()) {
                final String keyVal = mapLoopArray.getKey();
                final String mapsServerdef = mapLoopArray.getValue();
                final String mapsServerUrl = mEsriMapServersUrlMap.get(mapsServerdef);
                // Only servers whose key is listed in the module id array are loaded.
                if (mEsriMapModulesIdArray.indexOf(keyVal) < 0)
                    continue;
                // Local folder names are matched against the server key (keyVal), not the display
                // name.
                String[] szListGeoDir = mMapJsonObject.getMapGeoFolder().list();
                ArrayList<String> arrGeoDir = new ArrayList<>();
                for (String fileName : szListGeoDir) {
                    arrGeoDir.add(fileName);
                }
                // servers that already have a local geo folder are skipped
                if (arrGeoDir.contains(keyVal))
                    continue;
                final ArcGISMapImageLayer nImageLayer = new ArcGISMapImageLayer(mEsriMapServersUrlMap.get(mapsServerdef));
                nImageLayer.setName(mapsServerdef);
                mDynamicLayerArray.add(nImageLayer);
                mEsriDataHeader.add(mapsServerdef);
                mEsriDynamicLayerMap.put(mapsServerdef, nImageLayer);
                // Sublayers only become available after this load, so all per-sublayer work waits
                // for the done-loading listener below.
                nImageLayer.loadTablesAndLayersAsync();
                nImageLayer.getLoadStatus();
                LoadStatus loadStats = LoadStatus.LOADED;
                nImageLayer.addDoneLoadingListener(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UserCredential sUserCredential = null;
                            if (sUserCredential != null && sUserCredential.getUsername() != null
                                    && sUserCredential.getPassword() != null) {
                                SharedPreferences.Editor editor = mAppPrefs.edit();
                                editor.putString("MapUsername", sUserCredential.getUsername());
                                editor.putString("MapPassword", sUserCredential.getPassword());
                                editor.commit();

                                try {
                                    String layerCred = mAppPrefs.getString("Layer Credentials", "{}");
                                    JSONObject jsonCred = new JSONObject(layerCred);
                                    JSONObject jsonCredObj = new JSONObject();
                                    jsonCredObj.put("Username", sUserCredential.getUsername());
                                    jsonCredObj.put("Password", sUserCredential.getPassword());
                                    jsonCred.put(nImageLayer.getName(), jsonCredObj);
                                    editor.putString("Layer Credentials", jsonCred.toString());
                                    editor.commit();
                                } catch (Exception jsonExp) {
                                    jsonExp.printStackTrace();
                                }
                            }
                            nImageLayer.getSublayers();
                            List<String> listHeaders = new ArrayList<>();
                            List<FeatureLayer> curListFeatureLayer = new ArrayList<>();
                            String mapServerUrl = mEsriMapServersUrlMap.get(mapsServerdef);
                            ArrayList<Bitmap> arrBitmaps = new ArrayList<>();
                            // set the child data source and bitmap data
                            ArcGISMapImageLayerBackwardIterator itSubLayer = new ArcGISMapImageLayerBackwardIterator(nImageLayer);
                            while (itSubLayer.hasNext()) {
                                ArcGISSublayer mSubLayer = itSubLayer.next();
                                // Alias keys take the form name_id, for example "Pipes_3". Without
                                // an alias the sublayer name is shown.
                                listHeaders.add((mFeatureLayerAlias.containsKey(mSubLayer.getName()+"_"+mSubLayer.getId()) ? mFeatureLayerAlias.get(mSubLayer.getName()+"_"+mSubLayer.getId()): mSubLayer.getName()));
                                long lSubLayerId = mSubLayer.getId();
                                // Each sublayer is queried as its own table at "<server
                                // url>/<sublayer id>", for example ".../3" for sublayer id 3.
                                ServiceFeatureTable curServiceTable = new ServiceFeatureTable(mapServerUrl + "/" + lSubLayerId);
                                FeatureLayer subLayer = new FeatureLayer(curServiceTable);
                                // Tags the feature layer with its server key so it can be traced
                                // back to that server.
                                subLayer.setId(keyVal); // set the current map id
                                // create bitmap layer each subLayer for the list view
                                try {
                                    // get() blocks until the legend arrives. An empty legend list
                                    // throws here, and that sublayer then gets no swatch.
                                    List<LegendInfo> mList = subLayer.fetchLegendInfosAsync().get();
                                    Symbol mListSymbols = mList.get(0).getSymbol();

                                    // The swatch background 0x00FFFFFF has alpha 0, so it is
                                    // transparent. The swatch is then scaled to a fixed 64x64
                                    // icon.
                                    Bitmap mookBitmap = mListSymbols.createSwatchAsync(mContext, 0x00FFFFFF).get();
                                    Bitmap mBitmap = Bitmap.createScaledBitmap(mookBitmap, 64, 64, true);
                                    arrBitmaps.add(mBitmap);
                                }
                                catch (Exception chPre){
                                    chPre.printStackTrace();
                                }

                                subLayer.addDoneLoadingListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs once per sublayer feature layer when its load
                                        // finishes, whether it succeeds or fails.
                                        mLayerTotalLoaded++;
                                    }
                                });
                                curListFeatureLayer.add(subLayer);
                                // add feature layers to maps operational layers
                                mMapView.getMap().getOperationalLayers().add(subLayer);
                            }
                            mListChildData.put(mapsServerdef, listHeaders);
                            nImageLayer.loadTablesAndLayersAsync();
                            int layerTotalCount = nImageLayer.getSublayers().size();
                            // Adds this server's sublayer count to the shared total, for example 3
                            // + 5 = 8 after two servers.
                            mLayerTotal += layerTotalCount;
                            mListChildImage.put(mapsServerdef, arrBitmaps);

                            //Load option preference to each map child layer
                            itSubLayer.reset();
                            // The stored value is a comma-separated list of booleans, one per
                            // sublayer in iteration order, for example "true,false,true".
                            String layerPrefValue = mAppPrefs.getString("LayerPref_" + nImageLayer.getName(), "");
                            String[] layerArrPrefVal = {};
                            if (!layerPrefValue.isEmpty()) {
                                layerArrPrefVal = layerPrefValue.split(",");
                            }
                            boolean setValue = false;
                            while (itSubLayer.hasNext()){
                                ArcGISSublayer nSubLayer = itSubLayer.next();
                                if (layerArrPrefVal.length > 0) {
                                    nSubLayer.setVisible(Boolean.valueOf(layerArrPrefVal[0]));
                                } else {
                                    // When no preference exists yet, one "true" is appended per
                                    // sublayer. Three sublayers give "true,true,true,", and the
                                    // trailing comma is trimmed below.
                                    layerPrefValue += "true,";
                                    setValue = true;
                                }
                            }
                            if (setValue) {
                                if (layerPrefValue.endsWith(",")) {
                                    layerPrefValue = layerPrefValue.substring(0, layerPrefValue.length() - 1);
                                }
                                SharedPreferences.Editor editor = mAppPrefs.edit();
                                editor.putString("LayerPref_" + nImageLayer.getName(), layerPrefValue);
                                editor.commit();
                            }

                            mEsriFeatureLayerMap.put(nImageLayer.getName(), curListFeatureLayer);

                            // zoom map to esri feature object
                            try {
                                // Zooming happens at most once. The first server with a matching
                                // feature sets isZoomToEsriObject, and later servers skip this
                                // block.
                                if (!isZoomToEsriObject && mZoomToEsriObject.length() > 0) {
                                    // Entries 0 and 1 form a where clause such as "FIELD=VALUE".
                                    // The value goes in as is, so any SQL quoting must already be
                                    // part of it.
                                    final String fieldZoom = mZoomToEsriObject.getString(0) + "=" + mZoomToEsriObject.getString(1);
                                    Feature mEsriFeature = null;
                                    final List<Feature> listFeature = new ArrayList<>();
                                    for (Layer curFLayer : curListFeatureLayer) {
                                        QueryParameters qClause = new QueryParameters();
                                        qClause.setWhereClause(fieldZoom);
                                        FeatureTable workOrderTable = ((FeatureLayer) curFLayer).getFeatureTable();
                                        // get() blocks until the query finishes, on whichever
                                        // thread runs this listener.
                                        if (((FeatureQueryResult) workOrderTable.queryFeaturesAsync(qClause).get()).iterator().hasNext()) {
                                            mEsriFeature = ((FeatureQueryResult) workOrderTable.queryFeaturesAsync(qClause).get()).iterator().next();
                                        } else {
                                            mEsriFeature = null;
                                        }
                                        if (mEsriFeature != null) {
                                            isZoomToEsriObject = true;
                                            break;
                                        }
                                    }
                                    // zoom map if there's an esri feature
                                    Point mapPoint = getGeometryPoint(mEsriFeature.getGeometry());
                                    // mZoom (14) indexes mBasemapLOD directly, so the basemap
                                    // needs at least 15 levels of detail. Otherwise the exception
                                    // is caught and no zoom happens.
                                    mMapView.setViewpointCenterAsync(mapPoint, mBasemapLOD.get(mZoom).getScale());
                                }
                            } catch (Exception znExp2) {
                                znExp2.printStackTrace();
                            }
                        }
                        catch (Exception chF){
                            chF.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    public void updateParentLayerDisplay(String headerName, boolean checkedVal) {
        try {
            // Toggling a parent applies to the map image layer and to every feature layer built
            // from its sublayers.
            if (mEsriDynamicLayerMap.containsKey(headerName)) {
                mEsriDynamicLayerMap.get(headerName).setVisible(checkedVal);
                List<FeatureLayer> curListFeatureLayers = mEsriFeatureLayerMap.get(headerName);
                for (int i = 0; i < curListFeatureLayers.size(); i++) {
                    curListFeatureLayers.get(i).setVisible(checkedVal);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean getParentLayerDisplay(String headerName, int childPosition) {
        try {
            // Returns false for headers that are not ESRI servers, and on any exception.
            if (mEsriDynamicLayerMap.containsKey(headerName)) {
                return mEsriDynamicLayerMap.get(headerName).isVisible();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void updateChildLayerDisplay(String headerName, int childPosition, boolean checkedVal, String famName) {
        try {
            if (mEsriFeatureLayerMap.containsKey(headerName)) {
                List<FeatureLayer> curListFeatureLayers = mEsriFeatureLayerMap.get(headerName);
                // childPosition follows the same sublayer order used when the list was built.
                curListFeatureLayers.get(childPosition).setVisible(checkedVal);
            } else if(mGraphicLayersMap.containsKey(famName)){
                mGraphicLayersMap.get(famName).setVisible(checkedVal);
                if(checkedVal){
                    // mToggledOnList holds data-source keys, not titles. The title is mapped to
                    // its key through its index in mDataSourceTitleArray.
                    if(!mToggledOnList.contains(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName))) && !mDBHelper.checkTableExistence("TBL_MAP_"+mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)))) {
                        mToggledOnList.add(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)));
                    }
                }
                else if(mToggledOnList.contains(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)))){
                    mToggledOnList.remove(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName)));
                }
                // If the selected pin belongs to the data source just toggled, the pin is cleared
                // and the detail panel hidden. The first key of the pin's PINJSON is taken as its
                // data-source key.
                if(mCurSelectGraphic != null){
                    String mJsonKey = mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(famName));
                    JSONObject pinObject = new JSONObject(mCurSelectGraphic.getAttributes().get("PINJSON").toString());
                    ArrayList<String> pinObjectKeys = new ArrayList<String>();
                    Iterator<String> it = pinObject.keys();
                    while (it.hasNext()) {
                        pinObjectKeys.add(it.next());
                    }
                    String pinKeyVal = (pinObjectKeys.size() > 0 ? pinObjectKeys.get(0) : "");
                    if(mJsonKey.equalsIgnoreCase(pinKeyVal)){
                        mPinLayer.getGraphics().clear();
                        mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    }
                }
            }
            //update layer child preference
            String layerPrefValue = mAppPrefs.getString("LayerPref_" + headerName, "");
            // Replaces one entry and rejoins the list. For "true,true,true" with childPosition 1
            // and false, the result is "true,false,true". A childPosition past the end throws,
            // which is caught, so the preference is left unchanged and the cluster refresh is
            // skipped.
            String[] arrLayerPref = layerPrefValue.split(",");
            arrLayerPref[childPosition] = String.valueOf(checkedVal);
            String newVal = "";
            for (int j = 0; j < arrLayerPref.length; j++) {
                if (j != arrLayerPref.length - 1)
                    newVal += arrLayerPref[j] + ",";
                else
                    newVal += arrLayerPref[j];
            }
            SharedPreferences.Editor mEditor = mAppPrefs.edit();
            mEditor.putString("LayerPref_" + headerName, newVal);
            mEditor.commit();
            // Clustered geo data is redrawn after every child toggle.
            addGeoClusterToMapView(mConnectionMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean getChildLayerDisplay(String headerName, int childPosition, String famName) {
        try {
            if (mEsriFeatureLayerMap.containsKey(headerName)) {
                List<FeatureLayer> curListFeatureLayers = mEsriFeatureLayerMap.get(headerName);
                // The displayed state comes from the stored preference. The live layer visibility
                // is only the default when no entry exists yet.
                return Boolean.valueOf(this.getLayerPreference(headerName, childPosition, curListFeatureLayers.get(childPosition).isVisible())[childPosition]);

            } else if(mGraphicLayersMap.containsKey(famName)){
                return Boolean.valueOf(this.getLayerPreference(headerName, childPosition, mGraphicLayersMap.get(famName).isVisible())[childPosition]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Makes sure an entry exists for childPosition, then returns the whole stored list split on
     * commas.
     */
    public String[] getLayerPreference(String headerName, int childPosition, boolean defaultValue) {
        SharedPreferences.Editor mEditor = mAppPrefs.edit();
        String ret = mAppPrefs.getString("LayerPref_" + headerName, "");
        try {
            if (ret.length() > 0) {
                String[] arrString = ret.split(",");
                // Only one entry is appended per call. With "true" stored and childPosition 2, the
                // list becomes two entries long, so index 2 is still missing for the caller.
                if (childPosition > arrString.length - 1) {
                    mEditor.putString("LayerPref_" + headerName, ret + "," + defaultValue);
                }
            } else {
                // With nothing stored, the list starts with just the default value, for example
                // "false".
                mEditor.putString("LayerPref_" + headerName, ret + defaultValue);
            }
            mEditor.commit();
            ret = mAppPrefs.getString("LayerPref_" + headerName, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret.split(",");
    }

  // Returns the query bounds as a JSON string, widened to the configured radius when one is set
  private String getExtentBounds() {
    Envelope mapViewEnvelope;
    Envelope shiftedMapEnvelop;
    Envelope mapExtent;
    Point pMin, pMax;
    String qMapBounds = null;
    try {
      mapViewEnvelope = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
      SpatialReference srWGS84 = SpatialReference.create(mSpatialReference);

      pMin = new Point(mapViewEnvelope.getXMin(), mapViewEnvelope.getYMin(), mMapView.getSpatialReference());
      pMax = new Point(mapViewEnvelope.getXMax(), mapViewEnvelope.getYMax(), mMapView.getSpatialReference());

      pMin = (Point) GeometryEngine.project(pMin, srWGS84);
      pMax = (Point) GeometryEngine.project(pMax, srWGS84);

      mapExtent = new Envelope(pMin, pMax);
      double xMin = pMin.getX();
      double yMin = pMin.getY();
      double xMax = pMax.getX();
      double yMax = pMax.getY();

      // Only the first call can widen the bounds to the radius. Later calls replace the cached
      // envelope only when the view leaves it.
      if (mCurEnvelope == null) {
        if (mDataQueryLimitRadius.length() > 0 && mDataQueryLimitUnit.length() > 0) {
          LinearUnit linearUnit = new LinearUnit(LinearUnitId.MILES);

          // Unknown or unlisted unit strings fall back to miles.
          switch (mDataQueryLimitUnit) {
            case "KILO":
              linearUnit = new LinearUnit(LinearUnitId.KILOMETERS);
              break;

            case "METER":
              linearUnit = new LinearUnit(LinearUnitId.METERS);
              break;

            case "MILE_US":
              linearUnit = new LinearUnit(LinearUnitId.MILES);
              break;
          }

          Unit.fromUnitId(linearUnit.getUnitId());
          // The radius is converted into the map's own unit, so the map's spatial reference needs
          // a linear unit; otherwise the cast throws and null is returned.
          double radius = (double) linearUnit.convertTo((LinearUnit) mMapView.getSpatialReference().getUnit(), Double.valueOf(mDataQueryLimitRadius));

          // The radius is a half-width. With a radius of 5 miles on a map in meters, this gives
          // about 8046.72 m, so the box is about 16093.44 m on each side.
          double radiusWidth = radius * 2;
          double radiusHeight = radius * 2;
          Point newPin = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
          Envelope radiusEnvelope = new Envelope(newPin, radiusWidth, radiusHeight);
          Point pRMin = new Point(radiusEnvelope.getXMin(), radiusEnvelope.getYMin(), mMapView.getSpatialReference());
          Point pRMax = new Point(radiusEnvelope.getXMax(), radiusEnvelope.getYMax(), mMapView.getSpatialReference());

          pRMin = (Point) GeometryEngine.project(pRMin, srWGS84);
          pRMax = (Point) GeometryEngine.project(pRMax, srWGS84);

          shiftedMapEnvelop = new Envelope(pRMin.getX(), pRMin.getY(), pRMax.getX(), pRMax.getY(), srWGS84);

          // If the radius box already holds the view, the view extent is used. Otherwise the
          // radius box is used and kept in mRadiusEnvelope, so later moves recenter it.
          if (GeometryEngine.contains(shiftedMapEnvelop, mapExtent)) {
            // current map extent
            mCurEnvelope = new Envelope(xMin, yMin, xMax, yMax, srWGS84);
          } else {
            // bigger map extent
            mCurEnvelope = shiftedMapEnvelop;
            mRadiusEnvelope = shiftedMapEnvelop;
          }
        } else {
          mCurEnvelope = new Envelope(xMin, yMin, xMax, yMax, srWGS84);
        }
      } else {
        Envelope LCurEnvelope = new Envelope(xMin, yMin, xMax, yMax, srWGS84);

        // Panning inside the cached envelope keeps the same bounds.
        if (!GeometryEngine.contains(mCurEnvelope, mapExtent)) {
          if (mRadiusEnvelope != null) {
            LinearUnit linearUnit = new LinearUnit(LinearUnitId.MILES);

            switch (mDataQueryLimitUnit) {
              case "KILO":
                linearUnit = new LinearUnit(LinearUnitId.KILOMETERS);
                break;

              case "METER":
                linearUnit = new LinearUnit(LinearUnitId.METERS);
                break;

              case "MILE_US":
                linearUnit = new LinearUnit(LinearUnitId.MILES);
                break;
            }

            double radius = (double) linearUnit.convertTo((LinearUnit) mMapView.getSpatialReference().getUnit(), Double.valueOf(mDataQueryLimitRadius));
            double radiusWidth = radius * 2;
            double radiusHeight = radius * 2;

            Point newPin = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
            Envelope radiusEnvelope = new Envelope(newPin, radiusWidth, radiusHeight);
            Point pRMin = new Point(radiusEnvelope.getXMin(), radiusEnvelope.getYMin(), mMapView.getSpatialReference());
            Point pRMax = new Point(radiusEnvelope.getXMax(), radiusEnvelope.getYMax(), mMapView.getSpatialReference());

            pRMin = (Point) GeometryEngine.project(pRMin, srWGS84);
            pRMax = (Point) GeometryEngine.project(pRMax, srWGS84);

            shiftedMapEnvelop = new Envelope(pRMin.getX(), pRMin.getY(), pRMax.getX(), pRMax.getY(), srWGS84);

            mCurEnvelope = shiftedMapEnvelop;
          } else {
            mCurEnvelope = LCurEnvelope;
          }
        }
      }

      // Coordinates are written as quoted strings, not as JSON numbers.
      qMapBounds = "{\"xmin\":\"" + String.valueOf(mCurEnvelope.getXMin()) + "\", \"xmax\":\"" + String.valueOf(mCurEnvelope.getXMax()) + "\", \"ymin\":\"" + String.valueOf(mCurEnvelope.getYMin()) + "\", \"ymax\":\"" + String.valueOf(mCurEnvelope.getYMax()) + "\"}";
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Returns null if any step above throws.
    return qMapBounds;
  }

  private void setupEsriGraphicLayer() {
    try {
      Bitmap b;
      mGraphicLayersMap = new HashMap<>();
      mDataSourceKeyGraphicLayersMap = new HashMap<>();
      mDsKeyCategoryMap = new HashMap<>();

      JSONArray arr = mMapJsonObject.getJSONArray("dataSources");
      if (arr.length() > 0) {
        for (int i = 0; i < arr.length(); i++) {
          JSONObject obj = arr.getJSONObject(i);
          String dataSourceKey = obj.getString("dataSourceId");
          String dataSourceTitle = obj.getString("title");
          String dataSourceCategory = obj.getString("category");
          b = null;
          if (mMapMarkerBitmap.containsKey(dataSourceKey)) {
            b = mMapMarkerBitmap.get(dataSourceKey);
          }
          GraphicsOverlay g = new GraphicsOverlay();


          // Each overlay is registered by data source key here and in
          // mDataSourceKeyGraphicLayersMap, and by title in mGraphicLayersMap; a repeated title
          // replaces the earlier entry.
          gonMapping.put(dataSourceKey, g);

          String dsTitle = mDsCategoryTitleMap.get(dataSourceCategory);

          // Groups data source titles under their category title in JSON order; the saved layer
          // preference relies on this same order.
          if (mDsKeyCategoryMap.containsKey(dsTitle)) {
            List<String> dsKeyArr = mDsKeyCategoryMap.get(dsTitle);
            dsKeyArr.add(dataSourceTitle);

            mDsKeyCategoryMap.put(dsTitle, dsKeyArr);
          } else {
            List<String> dsKeyArr = new ArrayList<>();
            dsKeyArr.add(dataSourceTitle);

            mDsKeyCategoryMap.put(dsTitle, dsKeyArr);
          }


          mDataSourceKeyGraphicLayersMap.put(dataSourceKey, g);
          mGraphicLayersMap.put(dataSourceTitle, g);

          // Mode 0 lists only categories flagged for offline use and mode 1 lists all of them; the
          // overlay is still added to the map in every mode.
          if(mConnectionMode == 0) {
            // Unboxing throws if the category has no offline flag, and the catch below then ends
            // the setup.
            if(mDsCategoryOfflineUseMap.get(dataSourceCategory)) {
              if (!mListDataHeader.contains(dsTitle) && !mListDataHeader.contains(dsTitle)) {
                mListDataHeader.add(dsTitle);
              }
              if (mListChildData.containsKey(dsTitle)) {
                List<String> grps = mListChildData.get(dsTitle);
                if (!grps.contains(dataSourceTitle)) {
                  grps.add(dataSourceTitle);
                  mListChildData.put(dsTitle, grps);
                }
              } else {
                List<String> grps = new ArrayList<>();
                grps.add(dataSourceTitle);
                mListChildData.put(dsTitle, grps);
              }
              if (mListChildImage.containsKey(dsTitle)) {
                List<Bitmap> grpImage = mListChildImage.get(dsTitle);
                // Sources that share one bitmap add it only once.
                if (!grpImage.contains(b)) {
                  grpImage.add(b);
                  mListChildImage.put(dsTitle, grpImage);
                }
              } else {
                List<Bitmap> grpImg = new ArrayList<>();
                grpImg.add(b);
                mListChildImage.put(dsTitle, grpImg);
              }
            }
          } else if(mConnectionMode == 1) {
            if (!mListDataHeader.contains(dsTitle) && !mListDataHeader.contains(dsTitle)) {
              mListDataHeader.add(dsTitle);
            }
            if (mListChildData.containsKey(dsTitle)) {
              List<String> grps = mListChildData.get(dsTitle);
              if (!grps.contains(dataSourceTitle)) {
                grps.add(dataSourceTitle);
                mListChildData.put(dsTitle, grps);
              }
            } else {
              List<String> grps = new ArrayList<>();
              grps.add(dataSourceTitle);
              mListChildData.put(dsTitle, grps);
            }
            if (mListChildImage.containsKey(dsTitle)) {
              List<Bitmap> grpImage = mListChildImage.get(dsTitle);
              if (!grpImage.contains(b)) {
                grpImage.add(b);
                mListChildImage.put(dsTitle, grpImage);
              }
            } else {
              List<Bitmap> grpImg = new ArrayList<>();
              grpImg.add(b);
              mListChildImage.put(dsTitle, grpImg);
            }
          }

          mMapView.getGraphicsOverlays().add(g);
        }


        // Restore saved layer visibility per category, or build and save defaults
        for (Map.Entry<String, List<String>> entry : mDsKeyCategoryMap.entrySet()) {
          String dsTitle = entry.getKey();
          List<String> dsTitleArray = entry.getValue();

          String shPref = mAppPrefs.getString("LayerPref_" + dsTitle, "");
          if (shPref.length() > 0) {
            String[] lPref = shPref.split(",");

            for (int j = 0; j < lPref.length; j++) {
              // Saved values are matched to data source titles by position in JSON order. Extra
              // saved entries are ignored, and titles with no saved entry keep their current
              // visibility.
              if(j <= dsTitleArray.size() - 1){
                if (mGraphicLayersMap.containsKey(dsTitleArray.get(j))) {
                  // Any value other than "true" (in any letter case) hides the layer.
                  mGraphicLayersMap.get(dsTitleArray.get(j)).setVisible(Boolean.valueOf(lPref[j]));
                }
              }
            }
          } else {
            // The first category without a saved preference rewrites the preferences of every
            // category from mDataSourceToLoadMap, overwriting any value saved earlier.
            for (Map.Entry<String, List<String>> entrys : mDsKeyCategoryMap.entrySet()) {
              SharedPreferences.Editor editor = mAppPrefs.edit();
              String dsTitles = entrys.getKey();
              List<String> dsTitleArra = entrys.getValue();
              String preference = "";
              for (String dsTitl : dsTitleArra) {
                // Titles map back to keys by position in the parallel title and key arrays; a
                // title missing from mDataSourceTitleArray gives index -1, the get throws, and the
                // rest of the setup is skipped.
                if (mDataSourceToLoadMap.containsKey(mDataSourceKeyArray.get(mDataSourceTitleArray.indexOf(dsTitl)))) {
                  preference += "true" + ",";
                  mGraphicLayersMap.get(dsTitl).setVisible(true);
                } else {
                  preference += "false" + ",";
                  mGraphicLayersMap.get(dsTitl).setVisible(false);
                }
              }
              // Drops the trailing comma, so "true,false," is stored as "true,false". Each list
              // holds at least one title, so a comma is always present.
              preference = preference.substring(0, preference.lastIndexOf(","));
              editor.putString("LayerPref_" + dsTitles, preference);
              editor.commit();
            }
          }
        }
        // The cluster overlay is added after all data source overlays, so it draws above them.
        GraphicsOverlay g = new GraphicsOverlay();
        gonMapping.put("mixedClusterLayer", g);
        mDataSourceKeyGraphicLayersMap.put("mixedClusterLayer", g);
        mGraphicLayersMap.put("mixedClusterLayer", g);
        // Point takes x as longitude and y as latitude.
        Point pMarker = new Point(mCenterLog, mCenterLat, SpatialReference.create(mSpatialReference));
        pMarker = (Point) GeometryEngine.project(pMarker, mMapView.getSpatialReference());
        SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 10);
        Graphic g1 = new Graphic(pMarker, pointSymbol);
        g.getGraphics().add(g1);
        mMapView.getGraphicsOverlays().add(g);
        // The cluster layer's preference is a single boolean, not a list.
        String str = mAppPrefs.getString("LayerPref_mixedClusterLayer", "");

        if(str.length() > 0){
          g.setVisible(Boolean.valueOf(str));
        } else {
          g.setVisible(true);
        }
      } else {
        // Without data sources no overlays are added, so the progress bar is hidden here.
        mMapviewProgressbar.setVisibility(View.GONE);
      }

      // Esri headers are appended after the data source categories, skipping any already listed.
      for (String str : mEsriDataHeader) {
        if (!mListDataHeader.contains(str)) {
          mListDataHeader.add(str);
        }
      }
    } catch (Exception e) {
      // An exception stops the setup partway; overlays already added stay on the map.
      e.printStackTrace();
    }
  }

    /**
     * Hooks the map's load completion and installs the gesture listener. With no map set, it
     * returns before doing either.
     */
    private void setupEsriBaseLayer() {
        mDynamicLayerArray = new ArrayList<>();
        ArcGISMap map = mMapView.getMap();
        if(map == null) {
            return;
        }

        map.addDoneLoadingListener(new Runnable() {
            @Override
            public void run() {
                try {
                if (map.getLoadStatus() == LoadStatus.LOADED) {
                    try {
                        // The first base layer is tried as a vector tiled layer first. If that
                        // cast throws, it is read as an ImageTiledLayer. If both fail, the outer
                        // catch skips the rest of this listener, isLoaded stays false and
                        // readMapJsonParam is never scheduled.
                        ArcGISVectorTiledLayer baseLayer = (ArcGISVectorTiledLayer) map.getBasemap().getBaseLayers().get(0);
                        mBasemapLOD = baseLayer.getSourceInfo().getLevelsOfDetail();
                    } catch (Exception e) {
                        ImageTiledLayer baseLayer = (ImageTiledLayer) map.getBasemap().getBaseLayers().get(0);
                        mBasemapLOD = baseLayer.getTileInfo().getLevelsOfDetail();
                    }
                    mMapView.getLocationDisplay().startAsync();

                }

                try {
                    if (!isLoaded) {
                        // Initial viewpoint priority: mZoomToObject, only when mZoomToEsriObject
                        // is empty; then mZoomToPoint; then the configured centre, only when
                        // mZoomToEsriObject is empty. mZoomToObject holds lat/lng at indices 3 and
                        // 4, mZoomToPoint at 0 and 1. An empty lat or lng string leaves the
                        // viewpoint unchanged.
                        if (mZoomToObject.length() > 0 && mZoomToEsriObject.length() == 0) {
                            String lat = mZoomToObject.getString(3);
                            String lng = mZoomToObject.getString(4);
                            if (lat.length() > 0 && lng.length() > 0) {
                                // Point takes x then y, so longitude goes first. The point is
                                // built in mSpatialReference and projected into the view's
                                // reference before centring.
                                Point pinPt = new Point(Double.valueOf(lng).doubleValue(), Double.valueOf(lat).doubleValue(), SpatialReference.create(mSpatialReference));
                                pinPt = (Point) GeometryEngine.project(pinPt, mMapView.getSpatialReference());
                                // mZoom (14 by default) is an index into mBasemapLOD, so the
                                // basemap needs at least mZoom + 1 levels. A shorter list throws
                                // here, the catch below swallows it, the map keeps its own
                                // viewpoint and isLoaded is still set.
                                mMapView.setViewpointCenterAsync(pinPt, mBasemapLOD.get(mZoom).getScale());
                            }
                        } else if (mZoomToPoint.length() > 0) {
                            String lat = mZoomToPoint.getString(0);
                            String lng = mZoomToPoint.getString(1);
                            if (lat.length() > 0 && lng.length() > 0) {
                                Point pinPt = new Point(Double.valueOf(lng).doubleValue(), Double.valueOf(lat).doubleValue(), SpatialReference.create(mSpatialReference));
                                pinPt = (Point) GeometryEngine.project(pinPt, mMapView.getSpatialReference());
                                mMapView.setViewpointCenterAsync(pinPt, mBasemapLOD.get(mZoom).getScale());
                            }
                        } else if (mZoomToEsriObject.length() <= 0) {
                            Point myLocation = new Point(mCenterLog, mCenterLat, SpatialReference.create(mSpatialReference));
                            mMapView.setViewpointCenterAsync(myLocation, mBasemapLOD.get(mZoom).getScale());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // isLoaded is set before the delayed call is posted, so the initial centring and
                // readMapJsonParam run once even if the done-loading listener fires again.
                if(!isLoaded) {
                    isLoaded = true;
                    // runOnUiThread makes the Handler bind to the main looper, so readMapJsonParam
                    // runs on the UI thread whichever thread calls the listener. getExtentBounds()
                    // is evaluated only when the delayed runnable fires, 1500 ms later, so the
                    // extent reflects the viewpoint set just above.
                    runOnUiThread(() -> new Handler().postDelayed(() -> readMapJsonParam(getExtentBounds()), 1500));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            }
        });
        // touch listener handling fling, long press, scale and tap gestures on the map
        mDefaultListener = new DefaultMapViewOnTouchListener(this, mMapView) {
            @Override
            public boolean onFling(MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {
                if(isDownloadMode) return false;
                // Only the ACTION_UP end of the fling is handled.
                if(event2.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        // Fling handling is skipped entirely while a refresh is running.
                        if(!isRefreshing) {
                            // Below mRefreshZoomLimit a fling leaves the refresh buttons as they
                            // are. onScaleEnd hides them instead.
                            if(getCurrentMapLevel() >= mRefreshZoomLimit)
                                isHitZoomLevel = true;
                            else
                                isHitZoomLevel = false;
                            if (isHitZoomLevel) {
                                // Mode 1 uses the online server URLs and any other value takes the
                                // offline path. The refresh button appears only online, only
                                // without an active search, and only the variant matching the
                                // orientation.
                                if (mConnectionMode == 1) {
                                    if (isPortrait) {
                                        if (!isPerformSearch) {
                                            mRefreshMapButton.setVisibility(View.VISIBLE);
                                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                        } else {
                                            mRefreshMapButton.setVisibility(View.GONE);
                                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (!isPerformSearch) {
                                            mRefreshMapButton.setVisibility(View.GONE);
                                            mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                                        } else {
                                            mRefreshMapButton.setVisibility(View.GONE);
                                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                }
                            }

                            // After a long-press drop the first fling settles the panel: collapsed
                            // with a 200 margin in portrait, expanded with a 20 margin in
                            // landscape.
                            if(mIsFromLongPress) {
                                if(isPortrait) {
                                    mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    setDetailWebviewLayout("COLLAPSE");
                                    mDragViewHandleButton.setVisibility(View.VISIBLE);
                                    mDragViewDownButton.setVisibility(View.GONE);
                                    mDragHandleView.setVisibility(View.VISIBLE);
                                    mDragExpandView.setVisibility(View.GONE);
                                    if (isPerformSearch) {
                                        mDragViewSearchButton.setVisibility(View.VISIBLE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    } else {
                                        mDragViewSearchButton.setVisibility(View.GONE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    }
                                    marginLocateButton(200);
                                }
                                else {
                                    mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                    setDetailWebviewLayout("EXPAND");
                                    mDragViewHandleButton.setVisibility(View.GONE);
                                    mDragViewDownButton.setVisibility(View.VISIBLE);
                                    mDragHandleView.setVisibility(View.GONE);
                                    mDragExpandView.setVisibility(View.VISIBLE);
                                    if (isPerformSearch) {
                                        mDragViewSearchButton.setVisibility(View.VISIBLE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    } else {
                                        mDragViewSearchButton.setVisibility(View.GONE);
                                        mDragViewSearchText.setVisibility(View.VISIBLE);
                                    }
                                    marginLocateButton(20);
                                }
                                mIsFromLongPress = false;
                            }

                            // Clusters are recomputed after every fling and scale gesture for the
                            // new extent.
                            addGeoClusterToMapView(mConnectionMode);

                            // In offline mode the online basemap is restored only on the first
                            // fling after connectivity returns. isNetworkLost is set on any fling
                            // without internet.
                            if(mConnectionMode == 0){
                                if(EZMaxHttpUtil.isInternetAvailable()){
                                    if(isNetworkLost) {
                                        // Iterates a toArray() copy so removing from the
                                        // base-layer list inside the loop is allowed. Only the
                                        // first match is removed.
                                        for (Object item : mMapView.getMap().getBasemap().getBaseLayers().toArray()) {
                                            Layer urlLayer = (Layer) item;
                                            if (urlLayer.getName().equalsIgnoreCase("URL_Basemap")) {
                                                mMapView.getMap().getBasemap().getBaseLayers().remove(urlLayer);
                                                break;
                                            }
                                        }
                                        isNetworkLost = false;
                                        if(isVectorOffline){
                                            ArcGISVectorTiledLayer vtpkLayer = new ArcGISVectorTiledLayer("https://www.arcgis.com/home/item.html?id=63c47b7177f946b49902c24129b87252");
                                            vtpkLayer.setId("URL_Basemap");
                                            // Inserted at index 1 so the layer at index 0, whose
                                            // levels of detail were read at load, stays first.
                                            mMapView.getMap().getBasemap().getBaseLayers().add(1, vtpkLayer);
                                        }else{
                                            ArcGISTiledLayer normaLayer = new ArcGISTiledLayer("https://services.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer");
                                            normaLayer.setId("URL_Basemap");
                                            mMapView.getMap().getBasemap().getBaseLayers().add(1, normaLayer);
                                        }
                                        // Server layers and the expand list are rebuilt after the
                                        // basemap swap.
                                        setupEsriServerLayer();
                                        initExpandList();
                                    }
                                }else{
                                    isNetworkLost = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Long press does nothing in download mode or when pin dropping is switched off.
                if(isDownloadMode) return;
                if(!longPressDropsPin) return;
                try{
                    lostSearchFocus();
                    // convert screencoords to mappoint geometry
                    Point devicePoint  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()));
                    // The point is reported in both the configured reference (emmmap_*) and WGS
                    // 84, EPSG 4326 (emm4326_*).
                    Point userMapPoint = (Point) GeometryEngine.project(devicePoint, SpatialReference.create(mSpatialReference));
                    Point userGeoPoint = (Point) GeometryEngine.project(devicePoint, SpatialReference.create(4326));
                    JSONObject param = new JSONObject();
                    param.put("emmmap_x", String.valueOf(userMapPoint.getX()));
                    param.put("emmmap_y", String.valueOf(userMapPoint.getY()));
                    param.put("emm4326_x", String.valueOf(userGeoPoint.getX()));
                    param.put("emm4326_y", String.valueOf(userGeoPoint.getY()));

                    param.put("spatialReference", mSpatialReference + "");
                    param.put("provider", mMapProvider);

                    Envelope curLatLngExtent = getCurrentSeverSPExtent();
                    param.put("xmin", String.valueOf(curLatLngExtent.getXMin()));
                    param.put("xmax", String.valueOf(curLatLngExtent.getXMax()));
                    param.put("ymin", String.valueOf(curLatLngExtent.getYMin()));
                    param.put("ymax", String.valueOf(curLatLngExtent.getYMax()));
                    // The tap handler checks isfromlongpress, isfromsearch and isfrominit. A
                    // single-record pin carrying any of them does not open a dataset callout.
                    param.put("isfromlongpress", true);

                    Bitmap pinImg = mMapMarkerBitmap.get("DroppedPin");
                    // Pin icons are scaled to 40 dp wide and keep their aspect ratio. Example: an
                    // 80x120 bitmap gives a factor of 2.0. At density 3.0 it becomes 120 px wide
                    // and (120 / 2.0) * 3.0 = 180 px high. A missing "DroppedPin" entry ends in
                    // the catch below with no pin dropped.
                    double density = pinImg.getWidth() / 40.0;
                    float scale = getResources().getDisplayMetrics().density;
                    int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                    Resources res = getResources();
                    Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(40*scale), imageHeight, true);
                    // get() blocks the calling gesture thread until the symbol is built.
                    PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                    // add a new graphic to the graphics overlay
                    JSONArray callOutJSONArray = new JSONArray();
                    JSONObject callOutJSONObj = new JSONObject();
                    callOutJSONArray.put(param);
                    callOutJSONObj.put("DROPPED_PIN", callOutJSONArray);
                    dropPin(devicePoint, callOutJSONObj, myMapMarkerDroppedPin, "Pin Layer", "", "Dropped Pin");
                    // Recentres so the pin is not covered by the panel. In portrait the centre
                    // moves down by panel height / density px, which lifts the tapped spot that
                    // far above centre. Example: a 300 px panel at density 2.0 gives 150 px. In
                    // landscape the centre moves left by panel width / density + 150 px.
                    if(isPortrait){
                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                        devicePoint  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                        mMapView.setViewpointCenterAsync( devicePoint, mMapView.getMapScale());
                    }else{
                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                        devicePoint  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                        mMapView.setViewpointCenterAsync( devicePoint, mMapView.getMapScale());
                    }
                    // Consumed by the next fling, which settles the panel state once and then
                    // clears this flag.
                    mIsFromLongPress = true;

                    // get URL for initial WebView load
                    if (mConnectionMode == 1) {
                        String postUrl = mHttpStr + mHostUrl + mPinDropCallOutOnline;
                        // loadDataWithBaseURL cannot POST, so a page with a hidden form submits
                        // itself on load. This sends the callout JSON as the form field jsonParam
                        // to postUrl, which also serves as base and history URL.
                        String postData = "<!DOCTYPE html><html><body onload='document.frm1.submit()'>" +
                                "<form action='" + postUrl + "' method='post' name='frm1'>" +
                                "<textarea style=\"display:none;\" name='jsonParam'>" + callOutJSONObj.toString() + "</textarea>" +
                                "<br></form></body></html>";
                        mDetailWebview.loadDataWithBaseURL(postUrl, postData, "text/html", "UTF-8", postUrl);
                    } else {
                        //Run in offline mode
                        displayProgress("DETAILVIEW");
                        // Offline callouts load a URL built from the payload instead of posting
                        // it, and the progress view is shown first.
                        final String offlineUrl = getOfflineUrl(callOutJSONObj,mPinDropCallOutOffline);
                        loadOfflineDetailWebview(offlineUrl);
                    }
                    configSlideupUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                try {
                    // Unlike onFling, falling below mRefreshZoomLimit here hides both refresh
                    // buttons.
                    if (isDownloadMode) return;
                    if (getCurrentMapLevel() >= mRefreshZoomLimit) {
                        isHitZoomLevel = true;
                        if (mConnectionMode == 1) {
                            if (isPortrait) {
                                if (!isPerformSearch) {
                                    mRefreshMapButton.setVisibility(View.VISIBLE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                } else {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                }
                            } else {
                                if (!isPerformSearch) {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                                } else {
                                    mRefreshMapButton.setVisibility(View.GONE);
                                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            mRefreshMapButton.setVisibility(View.GONE);
                            mRefreshMapButton_Landscape.setVisibility(View.GONE);
                        }
                    } else {
                        isHitZoomLevel = false;
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                    addGeoClusterToMapView(mConnectionMode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                try {
                    // Every tap closes the download mode layout and drops search focus before
                    // identifying.
                    mLayerDownloadModeLayout.setVisibility(View.GONE);
                    lostSearchFocus();
                    isHitZoomLevel = false;
                    final android.graphics.Point screenPoint = new android.graphics.Point((int) event.getX(), (int) event.getY());
                    boolean md = false;
                    boolean isTapFlagSet = false;
                    double tolerance = 10;
                    // get all layers that have graphics near the selected point
                    final ListenableFuture<List<IdentifyGraphicsOverlayResult>> identifyFuture = mMapView.identifyGraphicsOverlaysAsync(screenPoint, tolerance, md);
                    final ListenableFuture<List<IdentifyLayerResult>> identifyResult = mMapView.identifyLayersAsync(screenPoint, tolerance, md);

                    // Graphics overlays take precedence. Feature layers are considered only when
                    // no graphic is within the tolerance. Both identify calls start up front, and
                    // get() blocks until each finishes.
                    if (identifyFuture.get().size() > 0) {
                        GraphicsOverlay clickedLayer = identifyFuture.get().get(0).getGraphicsOverlay();
                        String clickedLayerName = gonMapping.get(clickedLayer);

                        Graphic result = null;
                        if (identifyFuture.get().size() > 0)
                            result = identifyFuture.get().get(0).getGraphics().get(0);
                        Point pinPt = getGeometryPoint(result.getGeometry());
                        // Tapping a block in the selectable grid marks it for download. A block
                        // already in mDownloadLayer, matched by equal extent, is ignored and the
                        // tap returns false.
                        if ("Offline Select Layer".equals(clickedLayerName)) {
                            boolean foundMatchBlock = false;
                            for(Object item: mDownloadLayer.getGraphics().toArray()){
                                Graphic mg = (Graphic) item;
                                if (mg.getGeometry().getExtent().equals(result.getGeometry().getExtent())) {
                                    foundMatchBlock = true;
                                    break;
                                }
                            }
                            if(foundMatchBlock) return false;

                            // Draw filled region
                            Polygon polygon = (Polygon) result.getGeometry();
                            // Set Fill symbol and color
                            SimpleFillSymbol.Style fillStyle = SimpleFillSymbol.Style.SOLID;
                            int fillColor = Color.parseColor("#99195ea8");
                            SimpleLineSymbol.Style outlineStyle = SimpleLineSymbol.Style.SOLID;
                            SimpleLineSymbol simpleLineSymbol = new SimpleLineSymbol(outlineStyle, Color.TRANSPARENT, 0);
                            SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(fillStyle, fillColor, simpleLineSymbol);
                            Graphic fillGraphic = new Graphic(polygon, simpleFillSymbol);
                            for (Map.Entry<String, Object> entry : result.getAttributes().entrySet()) {
                                fillGraphic.getAttributes().put(entry.getKey(),entry.getValue());
                            }
                            // Copies every attribute of the grid graphic, so BLOCKID carries over.
                            // It is read just below and must be present.
                            fillGraphic.getAttributes().put("STATUS", "DOWNLOAD");
                            // Registering the name on each selection lets later taps on a filled
                            // block reach the deselect branch. Repeating the put is harmless.
                            gonMapping.put("Offline Download Layer", mDownloadLayer);

                            // Add filled region to graphic layer
                            if(!mDownloadLayer.getGraphics().contains(fillGraphic))mDownloadLayer.getGraphics().add(fillGraphic);

                            Bitmap pullImg = BitmapFactory.decodeResource(getResources(), R.drawable.mapplus);
                            Resources res = getResources();
                            PictureMarkerSymbol myMapMarkerPullPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, pullImg)).get();

                            myMapMarkerPullPin.setWidth(30f);
                            myMapMarkerPullPin.setHeight(30f);
                            // The 30x30 plus icon is anchored at the block's bottom-right corner
                            // (xmax, ymin). The -15 / +15 offsets pull it inside the block.
                            myMapMarkerPullPin.setOffsetX(-15f);
                            myMapMarkerPullPin.setOffsetY(15f);

                            double x_pt = polygon.getExtent().getXMax();
                            double y_pt = polygon.getExtent().getYMin();
                            SpatialReference spatialReference = mMapView.getSpatialReference();
                            Point pt = new Point(x_pt, y_pt, spatialReference);

                            Graphic pullGraphic = new Graphic(pt, myMapMarkerPullPin);
                            String blockId = fillGraphic.getAttributes().get("BLOCKID").toString();
                            // STATUS "PLUS_<BLOCKID>" ties the marker to its block so deselecting
                            // can find and remove it.
                            pullGraphic.getAttributes().put("STATUS", "PLUS_" + blockId);
                            if(!mDownloadLayer.getGraphics().contains(pullGraphic))mDownloadUILayer.getGraphics().add(pullGraphic);

                            setDownloadButtonText();
                        } else if ("Offline Download Layer".equals(clickedLayerName)) {
                            String blockId = result.getAttributes().get("BLOCKID").toString();
                            mDownloadLayer.getGraphics().remove(result);
                            result.getGeometry();
                            for(Object item: mDownloadUILayer.getGraphics().toArray()){
                                Graphic pull = (Graphic) item;
                                if(pull.getAttributes().get("STATUS").toString().equals("PLUS_" + blockId)){
                                    mDownloadUILayer.getGraphics().remove(pull);
                                    break;
                                }
                            }
                            setDownloadButtonText();
                        } else {
                            // In download mode only the block layers react to taps.
                            if(isDownloadMode) return false;
                            if ("Pin Layer".equals(clickedLayerName)) {
                                String inputStr = result.getAttributes().get("PINJSON").toString();
                                JSONObject jsonData = new JSONObject(inputStr);
                                if (result != null){
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }

                                    ArrayList<String> dataSetKeysArray = new ArrayList<>();
                                    Iterator<String> it = jsonData.keys();
                                    while (it.hasNext()) {
                                        dataSetKeysArray.add(it.next());
                                    }

                                    // Keys come in JSONObject iteration order. An empty PINJSON
                                    // object makes get(0) throw, and the tap returns through the
                                    // outer catch.
                                    JSONArray jsonArray = jsonData.getJSONArray(dataSetKeysArray.get(0));
                                    if (dataSetKeysArray.size() <= 1 && jsonArray.length() <= 1) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                                        // Only a single record from one dataset opens that
                                        // dataset's callout, and only if it did not come from a
                                        // long press, search or init. Flagged records still set
                                        // isTapFlagSet, so the panel opens on whatever it already
                                        // shows.
                                        if (!jsonObj.optBoolean("isfromlongpress",false) && !jsonObj.optBoolean("isfromsearch", false) && !jsonObj.optBoolean("isfrominit", false)) {
                                            String datasetKey = jsonData.keys().next();

                                            boolean toBeSelected = false;
                                            // toBeSelected defaults to false for datasets absent
                                            // from mDataSourceToLoadMap.
                                            if (mDataSourceToLoadMap.containsKey(datasetKey))
                                                toBeSelected = mDataSourceToLoadMap.get(datasetKey);

                                            if (mConnectionMode == 1) {

                                                // mCalloutOnlineUrlArray, mCalloutOfflineUrlArray
                                                // and mDataSourceTitleArray are read by position in
                                                // mDataSourceKeyArray. A key missing from that list
                                                // gives index -1, and get() throws.
                                                String datasetUrlSuffix = mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey));
                                                final String detailViewUrl = mHttpStr + mHostUrl + datasetUrlSuffix + "?dataSourceId="
                                                        + URLEncoder.encode(datasetKey, "UTF-8") + "&toBeSelected=" + toBeSelected;
                                                loadDetailWebview(detailViewUrl, jsonData);
                                            } else {
                                                final String offlineUrl = getOfflineUrl(jsonData,mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey)));
                                                loadOfflineDetailWebview(offlineUrl);
                                            }
                                        }
                                    } else {
                                        if (mConnectionMode == 1) {
                                            final String detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl;
                                            loadDetailWebview(detailViewUrl, jsonData);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData,mOfflineListViewUrl);
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    }
                                    isTapFlagSet = true;
                                }
                            } else if ("Feature Pin Layer".equals(clickedLayerName)) {
                                String inputStr = result.getAttributes().get("PINJSON").toString();
                                JSONObject jsonData = new JSONObject(inputStr);
                                if (result != null){
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }
                                    if (mConnectionMode == 1) {
                                        String preParams = "?dataSourceId=" + URLEncoder.encode(result.getAttributes().get("DATASOURCEID").toString(), "UTF-8");
                                        final String detailViewUrl = mHttpStr + mHostUrl + mFeatureLayerCalloutOnline +preParams;
                                        loadDetailWebview(detailViewUrl, jsonData);
                                    } else {
                                        final String offlineUrl = getOfflineUrl(jsonData,mFeatureLayerCalloutOffline);
                                        loadOfflineDetailWebview(offlineUrl);
                                    }
                                    isTapFlagSet = true;
                                }
                            } else if ("Multiple Pin Layer".equals(clickedLayerName)) {
                                mSelectMultiplePinLayer.getGraphics().clear();
                                if (result != null){
                                    String inputStr = result.getAttributes().get("PINJSON").toString();
                                    JSONObject jsonData = new JSONObject(inputStr);
                                    String dataType = "";
                                    String datasetKey="";
                                    if(result.getAttributes().get("NATIVE_TYPE")!=null){
                                        dataType = result.getAttributes().get("NATIVE_TYPE").toString();
                                    }
                                    if(result.getAttributes().get("DATASOURCEID")!=null){
                                        datasetKey = result.getAttributes().get("DATASOURCEID").toString();
                                    }
                                    Bitmap pinImg = mMapMarkerBitmap.get("DroppedPin");
                                    if(dataType.equalsIgnoreCase("DS"))
                                        pinImg = mMapMarkerBitmap.get(jsonData.keys().next());
                                    // Same scaling at 50 dp wide. For NATIVE_TYPE "DS" the marker
                                    // is looked up by the first key of PINJSON, so every such
                                    // dataset key needs an entry in mMapMarkerBitmap.
                                    double density = pinImg.getWidth() / 50.0;
                                    float scale = getResources().getDisplayMetrics().density;
                                    int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                                    Resources res = getResources();
                                    Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(50*scale), imageHeight, true);
                                    PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                                    dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Select Multiple Pin Layer", "", "Search Result");
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }
                                    if (dataType.equalsIgnoreCase("DS")) {
                                        datasetKey = jsonData.keys().next();
                                        boolean toBeSelected = false;
                                        if (mDataSourceToLoadMap.containsKey(datasetKey))
                                            toBeSelected = mDataSourceToLoadMap.get(datasetKey);

                                        if (mConnectionMode == 1) {
                                            String datasetUrlSuffix = mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey));
                                            final String detailViewUrl = mHttpStr + mHostUrl + datasetUrlSuffix + "?dataSourceId=" + URLEncoder.encode(datasetKey, "UTF-8")
                                                    + "&toBeSelected=" + toBeSelected+"&fromList=true";
                                            loadDetailWebview(detailViewUrl, jsonData);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(datasetKey)));
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    } else if (dataType.equalsIgnoreCase("ESRI")) {
                                        if (mConnectionMode == 1) {
                                            String preParams = "?dataSourceId=" + URLEncoder.encode(datasetKey, "UTF-8") + "&fromList=true";
                                            final String detailViewUrl = mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + preParams;
                                            loadDetailWebview(detailViewUrl, jsonData);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData, mFeatureLayerCalloutOffline);
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    }else if (dataType.equalsIgnoreCase("LIST")) {
                                        if (mConnectionMode == 1) {
                                            JSONObject tempJSON=new JSONObject();
                                            Iterator<String> it = jsonData.keys();
                                            while (it.hasNext()) {
                                                String key = it.next();
                                                String title = key;
                                                // Each dataset's array is wrapped under its display
                                                // title, {key: {title: [...]}}. Keys without a known
                                                // title use the key itself.
                                                if(mDataSourceKeyArray.contains(key))
                                                    title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));

                                                JSONObject vr=new JSONObject();
                                                vr.put(title, jsonData.getJSONArray(key)) ;
                                                tempJSON.put(key, vr);
                                            }

                                            final String detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl;
                                            loadDetailWebview(detailViewUrl, tempJSON);
                                        } else {
                                            final String offlineUrl = getOfflineUrl(jsonData,mOfflineListViewUrl);
                                            loadOfflineDetailWebview(offlineUrl);
                                        }
                                    }
                                    isTapFlagSet = true;
                                }
                            } else if ("Select Multiple Pin Layer".equals(clickedLayerName)) {
                                String inputStr = result.getAttributes().get("PINJSON").toString();
                                JSONObject jsonData = new JSONObject(inputStr);
                                if (result != null) {
                                    if(isPortrait){
                                        float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }else{
                                        float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                        pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                        mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                                    }
                                    isTapFlagSet = true;
                                }
                            } else {
                                // Graphics layer of a custom data source
                                String dataSourceName = clickedLayerName;
                                Set<String> keys = mDataSourceKeyGraphicLayersMap.keySet();
                                // Custom data source overlays are named by their dataset key and
                                // must be registered in mDataSourceKeyGraphicLayersMap. Unknown
                                // names fall through, and the tap counts as empty.
                                if (dataSourceName != null && keys.contains(dataSourceName)) {
                                    // Move to custom callout view
                                    clearPinLayerGraphics();

                                    if (result != null) {
                                        if(isPortrait){
                                            float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                            Point centerPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                            mMapView.setViewpointCenterAsync(centerPt, mMapView.getMapScale());
                                        }else{
                                            float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                            Point centerPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                            mMapView.setViewpointCenterAsync( centerPt, mMapView.getMapScale());
                                        }
                                        String cluster = result.getAttributes().get("clusterCount").toString();
                                        // A single-record cluster is hidden and its overlay kept
                                        // in mCustomGraphicMap. It is replaced by a "Custom Layer"
                                        // pin, and the record is read from the database by _id
                                        // within the current server extent.
                                        if(cluster.equalsIgnoreCase("1")) {
                                            String uuid = (String) result.getAttributes().get("_id");
                                            Envelope extent = getCurrentSeverSPExtent();
                                            mCustomGraphicMap.add(clickedLayer);
                                            result.setVisible(false);
                                            Bitmap pinImg = mMapMarkerBitmap.get(dataSourceName);
                                            double density = pinImg.getWidth() / 50.0;
                                            float scale = getResources().getDisplayMetrics().density;
                                            int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                                            Resources res = getResources();
                                            Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(50*scale), imageHeight, true);
                                            PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                                            JSONObject jsonData;
                                            String datasetTitle;
                                            if (mConnectionMode == 1) {
                                                jsonData = mDBHelper.getDataWithId(uuid, dataSourceName, extent, mDataSourceLatLog.get(dataSourceName), SpatialReference.create(mSpatialReference), mConnectionMode);
                                                datasetTitle = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceName));
                                                dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Custom Layer", "", datasetTitle);
                                                boolean toBeSelected = false;
                                                if (mDataSourceToLoadMap.containsKey(dataSourceName))
                                                    toBeSelected = mDataSourceToLoadMap.get(dataSourceName);

                                                String datasetUrlSuffix = mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceName));
                                                final String detailViewUrl = mHttpStr + mHostUrl + datasetUrlSuffix + "?dataSourceId=" +URLEncoder.encode(dataSourceName, "UTF-8")
                                                        + "&toBeSelected=" + toBeSelected;
                                                loadDetailWebview(detailViewUrl, jsonData);
                                            } else {
                                                jsonData = mDBHelper.getDataWithId(uuid, dataSourceName, extent, mDataSourceLatLog.get(dataSourceName), SpatialReference.create(mSpatialReference), mConnectionMode);
                                                datasetTitle = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceName));
                                                dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Custom Layer", "", datasetTitle);
                                                final String offlineUrl = getOfflineUrl(jsonData, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceName)));
                                                loadOfflineDetailWebview(offlineUrl);
                                                configSlideupUI();
                                            }
                                            isTapFlagSet = true;
                                        }else{

                                            if (result.getAttributes().get("isSameXYCluster").toString().equalsIgnoreCase("true")) {
                                                // cluster of pins at the same location
                                                String clusterUUID = (String) result.getAttributes().get("_id");

                                                // _id of a same-location cluster is a
                                                // comma-separated list of "<dataset>_<uuid>"
                                                // entries. Each entry is split at its last
                                                // underscore, so dataset keys may contain
                                                // underscores but uuids may not. Example:
                                                // "ds_a_12,ds_a_13,ds_b_7" gives {ds_a: "12,13",
                                                // ds_b: "7"}. An entry with no underscore makes
                                                // substring(0, -1) throw, and the tap falls to the
                                                // outer catch.
                                                String[] uuidArray = clusterUUID.split(",");
                                                HashMap<String, String> uuidHashMapList = new HashMap<String, String>();
                                                for (int i = 0; i < uuidArray.length; i++) {
                                                    String uuidStr = uuidArray[i];
                                                    String datasetStr = uuidStr.substring(0, uuidStr.lastIndexOf("_"));
                                                    String uuidValueStr = uuidStr.substring(uuidStr.lastIndexOf("_") + 1);
                                                    if (uuidHashMapList.containsKey(datasetStr))
                                                        uuidHashMapList.put(datasetStr, uuidHashMapList.get(datasetStr) + "," + uuidValueStr);
                                                    else
                                                        uuidHashMapList.put(datasetStr, uuidValueStr);
                                                }

                                                Envelope extent = getCurrentSeverSPExtent();
                                                JSONObject jsonData = mDBHelper.getDataWithMixId(uuidHashMapList, extent, mDataSourceLatLog, SpatialReference.create(mSpatialReference),mConnectionMode);
                                                mCustomGraphicMap.add(clickedLayer);
                                                result.setVisible(false);

                                                Bitmap pinImg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cluster);
                                                double density = pinImg.getWidth() / 50.0;
                                                float scale = getResources().getDisplayMetrics().density;
                                                int imageHeight = (int) ((pinImg.getHeight()/density) * scale);

                                                Bitmap bitmap = Bitmap.createScaledBitmap(pinImg, (int)(50*scale), imageHeight, true);
                                                // Canvas needs a mutable bitmap, so the scaled icon
                                                // is copied as a mutable ARGB_8888 bitmap before the
                                                // count is drawn on it.
                                                Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                                Canvas c = new Canvas(bmp);
                                                Paint p = new Paint();
                                                p.setColor(Color.WHITE);
                                                // Text size ends up 22 * density px (11 * density,
                                                // then doubled). Example: at density 3.0 the count
                                                // is drawn at 66 px.
                                                p.setTextSize(11f*scale);
                                                p.setTextSize(p.getTextSize()*2);
                                                Rect bounds = new Rect();
                                                p.getTextBounds(cluster, 0, cluster.length(), bounds);
                                                // Integer maths centres the count horizontally and
                                                // places the baseline so the text is centred
                                                // vertically. Example: a 150x150 icon with 40x30
                                                // text bounds draws at x = 55, baseline y = 90.
                                                c.drawText(cluster, ((bmp.getWidth() - bounds.width()) / 2), ((bmp.getHeight() + bounds.height()) / 2), p);

                                                Resources res = getResources();
                                                // Scaling to the bitmap's own size leaves the
                                                // dimensions unchanged.
                                                Bitmap bitmapImg = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);

                                                PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();
                                                dropPin(pinPt, jsonData, myMapMarkerDroppedPin, "Custom Layer", "", "List View");

                                                if (mConnectionMode == 1) {
                                                    JSONObject tempJSON=new JSONObject();
                                                    Iterator<String> it = jsonData.keys();
                                                    while (it.hasNext()) {
                                                        String key = it.next();
                                                        String title = key;
                                                        if(mDataSourceKeyArray.contains(key))
                                                            title = mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(key));

                                                        JSONObject vr=new JSONObject();
                                                        vr.put(title, jsonData.getJSONArray(key)) ;
                                                        tempJSON.put(key, vr);
                                                    }

                                                    String detailViewUrl ;
                                                    // fromCluster is appended with & or ? depending on
                                                    // whether the list URL already has a query.
                                                    if (mOnlineListViewUrl.contains("?"))
                                                        detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl+"&fromCluster=true";
                                                    else
                                                        detailViewUrl = mHttpStr + mHostUrl + mOnlineListViewUrl+"?fromCluster=true";

                                                    loadDetailWebview(detailViewUrl, tempJSON);
                                                } else {
                                                    final String offlineUrl = getOfflineUrl(jsonData,mOfflineListViewUrl);
                                                    loadOfflineDetailWebview(offlineUrl);
                                                }
                                                isTapFlagSet = true;
                                            } else {
                                                int zoom = getCurrentMapLevel();
                                                // Tapping a cluster of distinct locations zooms in
                                                // two levels around it. When the current level is
                                                // within two of the last level of detail, get()
                                                // throws and the tap ends in the outer catch.
                                                // isTapFlagSet stays false here, so the panel is
                                                // hidden and clusters are redrawn again below.
                                                double scale = mBasemapLOD.get(zoom + 2).getScale();
                                                mMapView.setViewpointCenterAsync(pinPt, scale);
                                                addGeoClusterToMapView(mConnectionMode);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (identifyResult.get().size() > 0) {
                        if(isDownloadMode) return false;
                        FeatureLayer layerTapped = (FeatureLayer)identifyResult.get().get(0).getLayerContent();
                        Feature feature = (Feature) identifyResult.get().get(0).getElements().get(0);
                        Point pinPt;
                        // Non-point features are pinned where the finger landed, not at a vertex
                        // of their geometry.
                        if (feature.getGeometry().getGeometryType() != GeometryType.POINT) {
                            pinPt = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()));
                        } else {
                            pinPt = (Point) feature.getGeometry();
                        }
                        Set<String> properties = feature.getAttributes().keySet();
                        String callOutStr = "";
                        JSONObject jsonObj = new JSONObject();
                        try {
                            Iterator<String> it = properties.iterator();

                            while (it.hasNext()) {
                                String key = it.next();
                                // Null attributes are skipped. The rest are URL-encoded into the
                                // payload, and the layer name serves as DATASOURCEID.
                                if (feature.getAttributes().get(key) != null){// default callout -- everything
                                    callOutStr += key + ": " + feature.getAttributes().get(key) + "\n";
                                    jsonObj.put(key,URLEncoder.encode(feature.getAttributes().get(key).toString(),"UTF-8"));
                                }
                            }

                            jsonObj.put("emmmap_type", "ESRI");

                            Point userMapPoint = (Point) GeometryEngine.project(pinPt, SpatialReference.create(mSpatialReference));
                            Point userGeoPoint = (Point) GeometryEngine.project(pinPt, SpatialReference.create(4326));

                            jsonObj.put("emmmap_x", String.valueOf(userMapPoint.getX()));
                            jsonObj.put("emmmap_y", String.valueOf(userMapPoint.getY()));
                            jsonObj.put("emm4326_x", String.valueOf(userGeoPoint.getX()));
                            jsonObj.put("emm4326_y", String.valueOf(userGeoPoint.getY()));

                            Envelope curLatLngExtent = getCurrentSeverSPExtent();
                            jsonObj.put("xmin", String.valueOf(curLatLngExtent.getXMin()));
                            jsonObj.put("xmax", String.valueOf(curLatLngExtent.getXMax()));
                            jsonObj.put("ymin", String.valueOf(curLatLngExtent.getYMin()));
                            jsonObj.put("ymax", String.valueOf(curLatLngExtent.getYMax()));
                            jsonObj.put("DATASOURCEID", layerTapped.getName());

                            Bitmap pinImg = mMapMarkerBitmap.get("DroppedFeaturePin");
                            double density = pinImg.getWidth() / 40.0;
                            float scale = getResources().getDisplayMetrics().density;
                            int imageHeight = (int) ((pinImg.getHeight()/density) * scale);
                            Resources res = getResources();
                            Bitmap bitmapImg = Bitmap.createScaledBitmap(pinImg, (int)(40*scale), imageHeight, true);
                            PictureMarkerSymbol myMapMarkerDroppedPin = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(res, bitmapImg)).get();

                            // add a new graphic to the graphics overlay
                            JSONArray callOutJSONArray = new JSONArray();
                            JSONObject callOutJSONObj = new JSONObject();
                            callOutJSONArray.put(jsonObj);
                            callOutJSONObj.put("DROPPED_PIN", callOutJSONArray);
                            dropPin(pinPt, callOutJSONObj, myMapMarkerDroppedPin, "Feature Pin Layer", layerTapped.getName(), layerTapped.getName());

                            if(isPortrait){
                                float pinVerticalOffset = mDetailSlideUp.getPanelHeight() / mDisplayDensity;
                                pinPt  = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()+(int)pinVerticalOffset));
                                mMapView.setViewpointCenterAsync(pinPt, mMapView.getMapScale());
                            }else{
                                float pinHorizontalOffset = (mDetailSlideUpLayout.getWidth() / mDisplayDensity) + 150.0f;
                                pinPt  = mMapView.screenToLocation(new android.graphics.Point( (int) event.getX()-(int)pinHorizontalOffset, (int) event.getY()));
                                mMapView.setViewpointCenterAsync( pinPt, mMapView.getMapScale());
                            }

                            if (mConnectionMode == 1) {
                                String preParams = "?dataSourceId=" + URLEncoder.encode(layerTapped.getName(), "UTF-8");
                                final String detailViewUrl = mHttpStr + mHostUrl + mFeatureLayerCalloutOnline + preParams;
                                loadDetailWebview(detailViewUrl, callOutJSONObj);
                            } else {
                                final String offlineUrl = getOfflineUrl(callOutJSONObj,mFeatureLayerCalloutOffline);
                                loadOfflineDetailWebview(offlineUrl);
                            }
                            isTapFlagSet = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // When nothing handled the tap, pins are cleared and the panel is hidden.
                    // Otherwise it opens collapsed in portrait or expanded in landscape. A panel
                    // that is already COLLAPSED is left as is in either orientation.
                    if(!isTapFlagSet){
                        clearPinLayerGraphics();
                        addGeoClusterToMapView(mConnectionMode);
                        if(mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                            mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                            marginLocateButton(20);
                        }
                    }else {
                        if(mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            if (isPortrait) {
                                mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                setDetailWebviewLayout("COLLAPSE");
                                mDragHandleView.setVisibility(View.VISIBLE);
                                mDragExpandView.setVisibility(View.GONE);
                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility(View.VISIBLE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility(View.GONE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                }
                                marginLocateButton(200);
                            } else {
                                mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                                setDetailWebviewLayout("EXPAND");
                                mDragHandleView.setVisibility(View.GONE);
                                mDragExpandView.setVisibility(View.VISIBLE);
                                if (isPerformSearch) {
                                    mDragViewSearchButton.setVisibility(View.VISIBLE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                } else {
                                    mDragViewSearchButton.setVisibility(View.GONE);
                                    mDragViewSearchText.setVisibility(View.VISIBLE);
                                }
                                marginLocateButton(20);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures still report the tap as consumed.
                    return true;
                }
                return true;
            }
            @Override
            public boolean onRotate (MotionEvent event, double rotationAngle){
                // Overridden without calling the default handler, so a two-finger rotation does
                // not rotate the map.
                return true;
            }
        };
        mMapView.setOnTouchListener(mDefaultListener);
    }

    // Copies the app database to external storage as "EZMax_DB".
    private void copyFile() {
        try {
            File sd = mContext.getExternalFilesDir(null);
            Environment.getDataDirectory();
            // When there is no writable external files directory, nothing is copied and nothing is
            // logged.
            if (sd != null && sd.canWrite()) {
                String currentDBPath = EZMaxDBHelper.DB_PATH;
                String backupDBPath = "EZMax_DB";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // A single transfer of the source size; an existing "EZMax_DB" file is
                    // overwritten.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            Log.w("Settings Backup", e);
        }
    }

    private String getOfflineUrl(JSONObject jsonObj, String url) {
        String pUrl = "";
        try {
            // The click state is set before the HTML is built, so it holds even if a later step
            // throws.
            isPinClicked = true;
            mPinClickedJson = jsonObj;
            // Only the first key of the pin JSON is kept. On an empty object this throws, the
            // method returns "", and the click flag and JSON set above stay as they are.
            mPinClickedKey = jsonObj.keys().next();
            mPinLookup = new JSONObject();
            for(Map.Entry<String, Boolean> entry: mMapVarsObject.getDataSourceToLoadMap().entrySet()) {
                mPinLookup.put(entry.getKey(), entry.getValue());
            }

            String cacheDir = mContext.getCacheDir().toString();
            // Relative names are joined under the cache directory with exactly one slash, so
            // "/callout.html" and "callout.html" both give "<cacheDir>/callout.html".
            String fullUrl = (url.startsWith("/") ? cacheDir + url : cacheDir + "/" + url);

            String mEMMLoginUserJsonInfo = mDBHelper.getEMMLoginUserJsonInfo(mServerToken);
            int userTxCount = mDBHelper.getUserTxCount(mServerToken);
            // Dropped pins carry no paging, so every count is zero under the "DROPPED_PIN" data
            // source key.
            JSONObject paginationInfo = new JSONObject();
            paginationInfo.put("total", 0);
            paginationInfo.put("pagenum", 0);
            paginationInfo.put("pagesize", 0);
            paginationInfo.put("totalpages", 0);
            JSONObject dsPaginationJson = new JSONObject();
            dsPaginationJson.put("DROPPED_PIN", paginationInfo);

            EZMaxMediaUtil.insertEMMDataToHtmlFile(cacheDir, url, mEMMLoginUserJsonInfo, jsonObj.toString(), dsPaginationJson.toString(), userTxCount, null);

            pUrl = fullUrl.startsWith("/") ? "file://" + fullUrl : "file:///" + fullUrl;

            // This drops the first character, so "/callout.html" is stored as "callout.html". An
            // empty url throws here, after the file has already been written.
            mPinClickedUrl = url.substring(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pUrl;
    }

    private void displayLayersTemp() {
        try {
            for (Map.Entry<String, List<FeatureLayer>> entry : mMapVarsObject.getEsriFeatureLayerMap().entrySet()) {
                // Layer preferences are comma-separated booleans in layer order, for example
                // "true,false". Anything other than "true" (any case) counts as false.
                String preferences = mAppPrefs.getString("LayerPref_" + (entry.getKey()), "");
                if (preferences.length() > 0) {
                    String[] visibleList = preferences.split(",");
                    for (int i = 0; i < visibleList.length; i++) {
                        // This loop has no bounds check. A preference list longer than the layer
                        // list throws, which ends every remaining step, including the cluster
                        // reset.
                        entry.getValue().get(i).setVisible(Boolean.valueOf(visibleList[i]));
                    }
                }
            }

            for (Map.Entry<String, List<String>> entry : mDsKeyCategoryMap.entrySet()) {
                String key = entry.getKey();
                List<String> layerKeys = entry.getValue();
                String preferences = mAppPrefs.getString("LayerPref_" + (key), "");
                if (preferences.length() > 0) {
                    String[] visibleList = preferences.split(",");
                    for (int i = 0; i < visibleList.length; i++) {
                        // Entries past the end of the key list, or keys with no overlay, are
                        // skipped.
                        if (i <= layerKeys.size() - 1 && mGraphicLayersMap.containsKey(layerKeys.get(i))) {
                            mGraphicLayersMap.get(layerKeys.get(i)).setVisible(Boolean.valueOf(visibleList[i]));
                        }
                    }
                }
            }
            // The mixed cluster layer is always shown, whatever the stored preferences say, and
            // clusters are then rebuilt for the current mode.
            mGraphicLayersMap.get("mixedClusterLayer").setVisible(true);
            addGeoClusterToMapView(mConnectionMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLayersTemp() {
        try {
            // This hides every operational layer and overlay without changing the saved
            // preferences; displayLayersTemp restores visibility from them.
            for (Layer layer : mMapView.getMap().getOperationalLayers()) {
                layer.setVisible(false);
            }
            for (Map.Entry<String, GraphicsOverlay> entry : mGraphicLayersMap.entrySet()) {
                entry.getValue().setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void dropPin(Point mapPoint, JSONObject jsonObj, PictureMarkerSymbol pictureMarkerSymbol, String layerName, String dsKey, String title) {
        try {
            // The multiple pin layer is not cleared here; it is only replaced when it is the
            // target.
            mPinLayer.getGraphics().clear();
            mFeaturePinLayer.getGraphics().clear();
            mSelectMultiplePinLayer.getGraphics().clear();
            // While a search is running, the titles are left alone.
            if (!isPerformSearch) {
                mDragViewTitle.setText(title);
                mDragViewSearchText.setText(title);
            }
            Bitmap pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin);
            pinBitmap = Bitmap.createScaledBitmap(pinBitmap, 32, 40, false);
            BitmapDrawable pinDrawable = new BitmapDrawable(getResources(), pinBitmap);
            PictureMarkerSymbol pinSymbol = new PictureMarkerSymbol(pinDrawable);

            Map<String, Object> attributes = new HashMap<>();
            attributes.put("PINJSON", jsonObj.toString());
            attributes.put("DATASOURCEID", dsKey);

            PictureMarkerSymbol selectedSymbol = (pictureMarkerSymbol != null) ? pictureMarkerSymbol : pinSymbol;
            // The offset is always half the scaled pin height (40 / 2 = 20), even when a caller
            // symbol of a different size is used. A caller symbol is changed in place.
            selectedSymbol.setOffsetY(pinBitmap.getHeight() / 2);
            Graphic selectedPin = new Graphic(mapPoint, attributes, selectedSymbol);
            // This is recorded even when layerName matches no case and the graphic is never added.
            mCurSelectGraphic = selectedPin;

            switch (layerName) {
                case "Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mPinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mPinLayer);
                    }
                    // The overlay is replaced, not just cleared, and the new one is registered
                    // under the layer name so a tap on its pin finds it.
                    mPinLayer = new GraphicsOverlay();
                    gonMapping.put(layerName, mPinLayer);
                    mMapView.getGraphicsOverlays().add(mPinLayer);
                    mPinLayer.getGraphics().add(selectedPin);
                    break;
                case "Feature Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mFeaturePinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mFeaturePinLayer);
                    }
                    mFeaturePinLayer = new GraphicsOverlay();
                    gonMapping.put(layerName, mFeaturePinLayer);
                    mMapView.getGraphicsOverlays().add(mFeaturePinLayer);
                    mFeaturePinLayer.getGraphics().add(selectedPin);
                    break;
                case "Multiple Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mMultiplePinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mMultiplePinLayer);
                    }
                    mMultiplePinLayer = new GraphicsOverlay();
                    gonMapping.put(layerName, mMultiplePinLayer);
                    mMapView.getGraphicsOverlays().add(mMultiplePinLayer);
                    mMultiplePinLayer.getGraphics().add(selectedPin);
                    break;
                case "Select Multiple Pin Layer":
                    if (mMapView.getGraphicsOverlays().contains(mSelectMultiplePinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mSelectMultiplePinLayer);
                    }
                    mSelectMultiplePinLayer = new GraphicsOverlay();
                    gonMapping.put(layerName, mSelectMultiplePinLayer);
                    mMapView.getGraphicsOverlays().add(mSelectMultiplePinLayer);
                    mSelectMultiplePinLayer.getGraphics().add(selectedPin);
                    break;
                // "Custom Layer" shares mPinLayer with "Pin Layer", so each one replaces the
                // other's pin.
                case "Custom Layer":
                    if (mMapView.getGraphicsOverlays().contains(mPinLayer)) {
                        mMapView.getGraphicsOverlays().remove(mPinLayer);
                    }
                    mPinLayer = new GraphicsOverlay();
                    mMapView.getGraphicsOverlays().add(mPinLayer);
                    mPinLayer.getGraphics().add(selectedPin);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeMapView() {
        try {
            // Any exception while reading the config skips all remaining fields and the map setup;
            // fields that were already assigned keep their new values.
            mMapJsonObject = new EZMapJsonObject(this, new JSONObject(mMapJsonParam), mMapJsonWS);

            mZoom = mMapJsonObject.getZoom();
            mRefreshZoomLimit = mMapJsonObject.getRefreshZoomLimit();
            isHitZoomLevel = mMapJsonObject.isHitZoomLevel();
            mMapProvider = mMapJsonObject.getMapProvider();
            mConnectionMode = mMapJsonObject.getConnectionMode();
            mSpatialReference = mMapJsonObject.getSpatialReference();

            mBaseMapUrl = mMapJsonObject.getBaseMapUrl();
            isVectorOnline = mMapJsonObject.isVector();
            isVectorOffline = mMapJsonObject.isVectorOffline();
            mMapMarkerBitmap = mMapJsonObject.getMapMarkerBitmap();

            mPinDropCallOutOnline = mMapJsonObject.getPinDropCallOutOnline();
            mPinDropCallOutOffline = mMapJsonObject.getPinDropCallOutOffline();
            mPinDropImageUrl = mMapJsonObject.getPinDropImageUrl();
            mFeatureLayerCalloutOnline = mMapJsonObject.getFeatureLayerCalloutOnline();
            mFeatureLayerCalloutOffline = mMapJsonObject.getFeatureLayerCalloutOffline();
            mFeatureLayerCalloutImageUrl = mMapJsonObject.getFeatureLayerCalloutImageUrl();
            mOnlineListViewUrl = mMapJsonObject.getOnlineListViewUrl();
            mOfflineListViewUrl = mMapJsonObject.getOfflineListViewUrl();
            mDataListLimit = mMapJsonObject.getDataListLimit();
            mClusterLevelMap = mMapJsonObject.getClusterLevelMap();
            mDataQueryLimitRadius = mMapJsonObject.getDataQueryLimitRadius();
            mDataQueryLimitUnit = mMapJsonObject.getDataQueryLimitUnit();
            mDsCategoryTitleMap = mMapJsonObject.getDsCategoryTitleMap();
            mDsCategoryOfflineUseMap = mMapJsonObject.getDsCategoryOfflineUseMap();

            mCenterLat = mMapJsonObject.getCenterLat();
            mCenterLog = mMapJsonObject.getCenterLog();
            mZoomToPoint = mMapJsonObject.getZoomToPoint();
            mZoomToObject = mMapJsonObject.getZoomToObject();
            mZoomToEsriObject = mMapJsonObject.getZoomToEsriObject();

            mRetrievalMap = mMapJsonObject.getRetrievalMap();
            mOfflineSites = mMapJsonObject.getOfflineSites();
            // The download layout is only ever hidden here, never shown again.
            if (mOfflineSites.length() == 0) {
                mOfflineMapDownloadLayout.setVisibility(View.GONE);
            }

            // Order matters: initBasemap reads the connection mode, URL and vector flags assigned
            // above, and both later calls run after the map has been set.
            initBasemap();
            addOtherLayers(mConnectionMode);
            setupEsriBaseLayer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBasemap() {
        try {
            mMapView.setAttributionTextVisible(false);
            if (mConnectionMode == 1) {
                mBasemapViewModel = ViewModelProviders.of(this).get(EZMapBasemapViewModel.class);
                for (int i = 0; i < mMapJsonObject.getBasemaps().length(); i++) {
                    try {
                        JSONObject basemapJson = mMapJsonObject.getBasemaps().getJSONObject(i);
                        mBasemaps.add(new EZMapBasemap(basemapJson));
                    } catch (Exception ex) {
                        // The first unreadable entry stops the loop. Entries read before it are
                        // kept, and later ones are skipped.
                        break;
                    }
                }
                mBasemapViewModel.basemaps.setValue(mBasemaps);

                // The observer reads mBasemaps when it fires, not when it is registered. The
                // fallback entries added below are therefore the ones it selects from.
                mBasemapViewModel.index.observe(this, index -> {
                    mMapView.getMap().setBasemap(mBasemaps.get(index).getMap());
                    for (int i = 0; i < mBasemaps.size(); i++) {
                        if (index == i) {
                            mBasemaps.get(i).setIsSelected(true);
                        } else {
                            mBasemaps.get(i).setIsSelected(false);
                        }
                    }
                    mBasemapSelectedIndex = index;
                });

                // With nothing configured, two defaults are added (street and imagery), so the
                // selector button stays visible. With a configured URL there is only one entry, so
                // the button is hidden.
                if (mBasemaps.isEmpty()) {
                    if (mBaseMapUrl.length() == 0) {
                        if (isVectorOnline) {
                            mBasemaps.add(new EZMapBasemap("https://www.arcgis.com/home/item.html?id=63c47b7177f946b49902c24129b87252",
                                    true, getString(R.string.map_basemap_street_name), R.drawable.street_map_icon));
                        } else {
                            mBasemaps.add(new EZMapBasemap("https://services.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer",
                                    false, getString(R.string.map_basemap_street_name), R.drawable.street_map_icon));
                        }
                        mBasemaps.add(new EZMapBasemap("https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer",
                                false, getString(R.string.map_basemap_satellite_name), R.drawable.satellite_map_icon));

                    } else {
                        mBasemaps.add(new EZMapBasemap(mBaseMapUrl,
                                isVectorOnline, getString(R.string.map_basemap_default_name), R.drawable.street_map_icon));
                    }
                }

                // A map must be set before the index is pushed, because the observer calls
                // setBasemap on the current map.
                mMapView.setMap(new ArcGISMap(mBasemaps.get(0).getMap()));
                // Setting index 0 fires the observer, which marks entry 0 as selected and records
                // the index.
                mBasemapViewModel.index.setValue(0);

            } else {
                // Even outside mode 1, a reachable network gets the online street basemap.
                // isVectorOffline picks vector or raster tiles to match the downloaded format.
                if (EZMaxHttpUtil.isInternetAvailable()) {
                    ArcGISMap map;
                    if (isVectorOffline) {
                        ArcGISVectorTiledLayer arcGISOnlineLayer = new ArcGISVectorTiledLayer("https://www.arcgis.com/home/item.html?id=63c47b7177f946b49902c24129b87252");
                        arcGISOnlineLayer.setId("URL_Basemap");
                        Basemap basemap = new Basemap(arcGISOnlineLayer);
                        map = new ArcGISMap(basemap);
                    } else {
                        ArcGISTiledLayer arcGISOnlineLayer = new ArcGISTiledLayer("https://services.arcgisonline.com/arcgis/rest/services/World_Street_Map/MapServer");
                        arcGISOnlineLayer.setId("URL_Basemap");
                        Basemap basemap = new Basemap(arcGISOnlineLayer);
                        map = new ArcGISMap(basemap);
                    }

                    map.setMaxScale(71);
                    mMapView.setMap(map);

                } else if (isVectorOffline) {
                    File mapDownloadFolder = mMapJsonObject.getMapDownloadFolder();
                    // The vector package is expected in a "basemap" subfolder, while the raster
                    // package sits directly in the download folder.
                    File offlineMap = new File(mapDownloadFolder.getAbsolutePath() + "/basemap/basemap.vtpk");

                    if (offlineMap.exists()) {
                        VectorTileCache vectorBasemapCache = new VectorTileCache(offlineMap.getAbsolutePath());
                        ArcGISVectorTiledLayer vectorLayer = new ArcGISVectorTiledLayer(vectorBasemapCache);
                        vectorLayer.setId("Basemap");

                        Basemap basemap = new Basemap(vectorLayer);
                        ArcGISMap onlineVectorMap = new ArcGISMap(basemap);
                        onlineVectorMap.setMaxScale(71);

                        mMapView.setMap(onlineVectorMap);
                    } else {
                        // No map is set in this case, so the "MAPVIEW" progress is hidden here
                        // instead of waiting for a load that will never come.
                        if (!EZMaxHttpUtil.isInternetAvailable()) hideProgress("MAPVIEW");
                    }

                } else {

                    File mapDownloadFolder = mMapJsonObject.getMapDownloadFolder();
                    File offlineMap = new File(mapDownloadFolder.getAbsolutePath() + "/basemap.tpk");

                    if (offlineMap.exists()) {

                        TileCache tileCache = new TileCache(offlineMap.getAbsolutePath());
                        ArcGISTiledLayer tpkLayer = new ArcGISTiledLayer(tileCache);
                        tpkLayer.setId("Basemap");

                        Basemap basemap = new Basemap(tpkLayer);
                        ArcGISMap offlineMapTemp = new ArcGISMap(basemap);
                        offlineMapTemp.setMaxScale(71);

                        mMapView.setMap(offlineMapTemp);
                    } else {
                        if (!EZMaxHttpUtil.isInternetAvailable()) hideProgress("MAPVIEW");
                    }
                }

            }

            ImageView bBtnBasemapSelector = (ImageView) findViewById(R.id.button_basemap_selector);
            // Outside mode 1 this method adds nothing to mBasemaps, so the selector is hidden
            // unless entries were already present.
            if (mBasemaps.size() < 2) {
                bBtnBasemapSelector.setVisibility(View.GONE);
            } else {
                bBtnBasemapSelector.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Map screen that combines the map view, the search bar, the detail slide-up panel, the layer
	 * drawer and offline tile download. The listeners that drive all of these are attached in
	 * implementListeners.
	 */

	/**
	 * Attaches every view listener. All view fields must already be assigned, since each is
	 * dereferenced here.
	 */
	private void implementListeners() {

		// Current Location Icon
		this.mLocateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				lostSearchFocus();
				clearPinLayerGraphics();

				// The detail panel is hidden before the locate button is moved back to its default
				// margin of 20.
				if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
					mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				}
				marginLocateButton(20);
				zoomToCurrentLocation();
			}
		});

		// Shows the layer panel used in download mode.
		this.mLayerButtonForDownloadMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLayerDownloadModeLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		});

		// Map Refresh (Portrait)
		this.mRefreshMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mMapviewProgressbar.setVisibility(View.VISIBLE);
				// Locate, refresh, menu and barcode are disabled before the refresh starts, so
				// none of them can run mid-refresh.
				mLocateButton.setEnabled(false);
				mRefreshMapButton.setEnabled(false);
				mRefreshMapButton_Landscape.setEnabled(false);
				mSearchMenuImageView.setEnabled(false);
				mSearchBarcode.setEnabled(false);
				lostSearchFocus();
				clearPinLayerGraphics();

				if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
					mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				}
				marginLocateButton(20);
				refreshEsriObject();
			}
		});

		// Map Refresh (Landscape)
		this.mRefreshMapButton_Landscape.setOnClickListener(new View.OnClickListener() {
			// This handler repeats the portrait refresh handler line for line; keep the two in
			// sync.
			public void onClick(View view) {
				mMapviewProgressbar.setVisibility(View.VISIBLE);
				mLocateButton.setEnabled(false);
				mRefreshMapButton.setEnabled(false);
				mRefreshMapButton_Landscape.setEnabled(false);
				mSearchMenuImageView.setEnabled(false);
				mSearchBarcode.setEnabled(false);
				lostSearchFocus();
				clearPinLayerGraphics();

				if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
					mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				}
				marginLocateButton(20);
				refreshEsriObject();
			}
		});

		// Detail Slide Up (Show & Hide Anchored Panel)
		this.mDetailSlideUpDragAnchorLayout
				.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent touchevent) {
						// Only ACTION_DOWN and ACTION_UP are handled. Moves and other pointer
						// events are consumed but change nothing.
						int actionPerformed = touchevent.getAction();
						switch (actionPerformed) {
						case MotionEvent.ACTION_DOWN: {
							// mX1 and mY1 are shared with the expand-layout listener below. Each
							// ACTION_UP measures from the most recent ACTION_DOWN on either view.
							mX1 = touchevent.getX();
							mY1 = touchevent.getY();
							break;
						}
						case MotionEvent.ACTION_UP: {
							float mX2 = touchevent.getX();
							float mY2 = touchevent.getY();
							float difference = mX2 - mX1;
							float diffDuo = mY2 - mY1;
							// Screen y grows downward, so a negative delta is an upward swipe. A
							// tap with no vertical movement falls into the downward branch.
							if (diffDuo < 0) {
								// swipe up
								if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
									setDetailWebviewLayout("ANCHOR");
									mDragHandleView.setVisibility(LinearLayout.VISIBLE);
									mDragExpandView.setVisibility(LinearLayout.GONE);
									if (isPerformSearch) {
										mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									} else {
										mDragViewSearchButton.setVisibility(ImageView.GONE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									}
									marginLocateButton(20);
									if (mCurSelectGraphic != null) {
										if (isPortrait) {// portrait
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											// Example: heightPixels 1920, anchor point 0.5,
											// density 3 and panel height 180 give 1920*0.5/3 +
											// 180/3 = 320 + 60 = 380. The new centre sits 380 px
											// below the selected graphic, so at the same scale the
											// graphic moves up into the map area left above the
											// anchored panel.
											float totalHeightOfUI = mDisplayMetrics.heightPixels
													* (float) mDetailSlideUp
															.getAnchorPoint()
													/ mDisplayDensity
													+ mDetailSlideUp
															.getPanelHeight()
													/ mDisplayDensity;
											// The (int) cast truncates toward zero. A fractional
											// offset such as 380.7 therefore pans by 380 px.
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x,
													newScreenXY.y
															+ (int) (totalHeightOfUI));
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										} else {// landscape

											// Example: panel width 900 and density 3 give 900/3 +
											// 150 = 450. The centre moves 450 px left of the
											// graphic, which shifts the graphic right of the side
											// panel. The collapse branch adds the same amount,
											// undoing this shift.
											float totalHeightOfUI = (mDetailSlideUpLayout
													.getWidth() / mDisplayDensity) + 150;
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x
															- (int) (totalHeightOfUI),
													newScreenXY.y);
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										}
									}
								} else if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
									setDetailWebviewLayout("EXPAND");
									mDragHandleView.setVisibility(LinearLayout.GONE);
									mDragExpandView.setVisibility(LinearLayout.VISIBLE);
									if (isPerformSearch) {
										mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									} else {
										mDragViewSearchButton.setVisibility(ImageView.GONE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									}
									marginLocateButton(20);
								}
							} else {
								// Swiping down from EXPANDED goes to ANCHORED in portrait. In
								// landscape it hides the panel entirely.
								if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
									if (isPortrait) {// portrait
										mDetailSlideUp
												.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
										setDetailWebviewLayout("ANCHOR");
										mDragHandleView.setVisibility(LinearLayout.VISIBLE);
										mDragExpandView.setVisibility(LinearLayout.GONE);
										if (isPerformSearch) {
											mDragViewSearchButton
													.setVisibility(ImageView.VISIBLE);
											mDragViewSearchText
													.setVisibility(TextView.VISIBLE);
										} else {
											mDragViewSearchButton.setVisibility(ImageView.GONE);
											mDragViewSearchText.setVisibility(TextView.VISIBLE);
										}
										marginLocateButton(20);
									} else {// landscape

										mDetailSlideUp
												.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
										marginLocateButton(20);
										if (mCurSelectGraphic != null) {
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();

										}
									}
								} else if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
									setDetailWebviewLayout("COLLAPSE");
									mDragHandleView.setVisibility(LinearLayout.VISIBLE);
									mDragExpandView.setVisibility(LinearLayout.GONE);

									if (isPerformSearch) {
										mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									} else {
										mDragViewSearchButton.setVisibility(ImageView.GONE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									}
									// Only the COLLAPSED state uses a margin of 200. Every other
									// transition resets the margin to 20.
									marginLocateButton(200);
									if (mCurSelectGraphic != null) {
										if (isPortrait) {// portrait
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											// With the same numbers as the anchored case, 320 - 60
											// - 150 = 110, so the centre moves 110 px above the
											// graphic and the graphic is pulled back down. On a
											// short screen the total can go negative, and then the
											// pan direction flips.
											float totalHeightOfUI = mDisplayMetrics.heightPixels
													* (float) mDetailSlideUp
															.getAnchorPoint()
													/ mDisplayDensity
													- mDetailSlideUp
															.getPanelHeight()
													/ mDisplayDensity
													- 150;
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x,
													newScreenXY.y
															- (int) (totalHeightOfUI));
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										} else {// landscape

											float totalHeightOfUI = (mDetailSlideUpLayout
													.getWidth() / mDisplayDensity) + 150;
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x
															+ (int) (totalHeightOfUI),
													newScreenXY.y);
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										}
									}
								} else if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
									marginLocateButton(20);
									if (mCurSelectGraphic != null) {
										Point worldCor = (Point) mCurSelectGraphic
												.getGeometry();

									}
								}
							}
							break;
						}
						}
						// Returning true for every event, including ACTION_DOWN, keeps the touch
						// stream coming to this view. Without it ACTION_UP would never arrive and
						// no swipe would be seen.
						return true;
					}
				});

		// Detail Slide Up (Show & Hide Top Page Line Bar)
		this.mDetailSlideUpDragExpandLayout
				.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent touchevent) {
						int actionPerformed = touchevent.getAction();
						switch (actionPerformed) {
						case MotionEvent.ACTION_DOWN: {
							mX1 = touchevent.getX();
							mY1 = touchevent.getY();
							break;
						}
						case MotionEvent.ACTION_UP: {
							float mX2 = touchevent.getX();
							float mY2 = touchevent.getY();

							float difference = mX2 - mX1;
							float diffDuo = mY2 - mY1;

							if (diffDuo < 0) {
								// swipe up
								if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
									setDetailWebviewLayout("ANCHOR");
									mDragHandleView.setVisibility(LinearLayout.VISIBLE);
									mDragExpandView.setVisibility(LinearLayout.GONE);
									if (isPerformSearch) {
										mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									} else {
										mDragViewSearchButton.setVisibility(ImageView.GONE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									}
									marginLocateButton(20);
									if (mCurSelectGraphic != null) {
										if (isPortrait) {// portrait
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											float totalHeightOfUI = mDisplayMetrics.heightPixels
													* (float) mDetailSlideUp
															.getAnchorPoint()
													/ mDisplayDensity
													+ mDetailSlideUp
															.getPanelHeight()
													/ mDisplayDensity;
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x,
													newScreenXY.y
															+ (int) (totalHeightOfUI));
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										} else {// landscape

											float totalHeightOfUI = (mDetailSlideUpLayout
													.getWidth() / mDisplayDensity) + 150;
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x
															- (int) (totalHeightOfUI),
													newScreenXY.y);
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										}
									}
								} else if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
									setDetailWebviewLayout("EXPAND");
									mDragHandleView.setVisibility(LinearLayout.GONE);
									mDragExpandView.setVisibility(LinearLayout.VISIBLE);
									if (isPerformSearch) {
										mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									} else {
										mDragViewSearchButton.setVisibility(ImageView.GONE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									}
									marginLocateButton(20);
								}
							} else {
								if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
									if (isPortrait) {// portrait
										mDetailSlideUp
												.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
										setDetailWebviewLayout("ANCHOR");
										mDragHandleView.setVisibility(LinearLayout.VISIBLE);
										mDragExpandView.setVisibility(LinearLayout.GONE);
										if (isPerformSearch) {
											mDragViewSearchButton
													.setVisibility(ImageView.VISIBLE);
											mDragViewSearchText
													.setVisibility(TextView.VISIBLE);
										} else {
											mDragViewSearchButton.setVisibility(ImageView.GONE);
											mDragViewSearchText.setVisibility(TextView.VISIBLE);
										}
										marginLocateButton(20);
									} else {// landscape

										mDetailSlideUp
												.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
										marginLocateButton(20);
										if (mCurSelectGraphic != null) {
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();

										}
									}
								} else if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
									setDetailWebviewLayout("COLLAPSE");
									mDragHandleView.setVisibility(LinearLayout.VISIBLE);
									mDragExpandView.setVisibility(LinearLayout.GONE);

									if (isPerformSearch) {
										mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									} else {
										mDragViewSearchButton.setVisibility(ImageView.GONE);
										mDragViewSearchText.setVisibility(TextView.VISIBLE);
									}
									marginLocateButton(200);
									if (mCurSelectGraphic != null) {
										if (isPortrait) {// portrait
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											float totalHeightOfUI = mDisplayMetrics.heightPixels
													* (float) mDetailSlideUp
															.getAnchorPoint()
													/ mDisplayDensity
													- mDetailSlideUp
															.getPanelHeight()
													/ mDisplayDensity
													- 150;
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x,
													newScreenXY.y
															- (int) (totalHeightOfUI));
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										} else {// landscape

											float totalHeightOfUI = (mDetailSlideUpLayout
													.getWidth() / mDisplayDensity) + 150;
											Point worldCor = (Point) mCurSelectGraphic
													.getGeometry();
											android.graphics.Point newScreenXY = mMapView
													.locationToScreen(worldCor);
											android.graphics.Point newScreenXYAdd = new android.graphics.Point(
													newScreenXY.x
															+ (int) (totalHeightOfUI),
													newScreenXY.y);
											Point newPanedLoc = mMapView
													.screenToLocation(newScreenXYAdd);
											mMapView.setViewpointCenterAsync(newPanedLoc,
													mMapView.getMapScale());

										}
									}
								} else if (mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
									mDetailSlideUp
											.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
									marginLocateButton(20);
									if (mCurSelectGraphic != null) {
										Point worldCor = (Point) mCurSelectGraphic
												.getGeometry();

									}
								}
							}
							break;
						}
						}
						return true;
					}

				});

		// Slide Up Panel Down Button
		this.mDragViewDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (isPortrait) {
						mDetailSlideUp
								.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
						setDetailWebviewLayout("ANCHOR");
						mDragHandleView.setVisibility(LinearLayout.VISIBLE);
						mDragExpandView.setVisibility(LinearLayout.GONE);
						if (isPerformSearch) {
							mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
							mDragViewSearchText.setVisibility(TextView.VISIBLE);
						} else {
							mDragViewSearchButton.setVisibility(ImageView.GONE);
							mDragViewSearchText.setVisibility(TextView.VISIBLE);
						}
					} else {// landscape
						mDetailSlideUp
								.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		// Slide Up Panel Search Button
		this.mDragViewSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Exceptions from panel or keyboard handling are printed and otherwise ignored.
				try {
					if (isPortrait) {
						mDetailSlideUp
								.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
						setDetailWebviewLayout("ANCHOR");
						mDragHandleView.setVisibility(LinearLayout.VISIBLE);
						mDragExpandView.setVisibility(LinearLayout.GONE);
						if (isPerformSearch) {
							mDragViewSearchButton.setVisibility(ImageView.VISIBLE);
							mDragViewSearchText.setVisibility(TextView.VISIBLE);
						} else {
							mDragViewSearchButton.setVisibility(ImageView.GONE);
							mDragViewSearchText.setVisibility(TextView.VISIBLE);
						}
					} else {// landscape
						mDetailSlideUp
								.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					}
					mSearchInput.requestFocus();
					mSearchInput.setLongClickable(true);
					mSearchBarcode.setVisibility(ImageView.GONE);
					mSearchClear.setVisibility(ImageView.VISIBLE);
					// The focus listener is optional and may be null.
					if (mFocusChangeListener != null) {
						mFocusChangeListener.onFocus();
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput toggles the keyboard. If the keyboard is already showing,
					// this call can hide it.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Show Expandable List
		this.mSearchMenuImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (!isRefreshing) {

						lostSearchFocus();
						mNavigateDrawer.openDrawer(Gravity.LEFT);
						// The drawer list is built lazily, guarded here and in onDrawerOpened. If
						// initExpandList throws, the flag stays false and the build is retried on
						// the next open.
						if (!isDrawerInited) {
							initExpandList();
							isDrawerInited = true;
						}

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Search Listeners
		this.mSearchInput
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						try {
							if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
								mDetailSlideUp
										.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
							}
							marginLocateButton(20);
							// setSearchFocusedInternal is called only when focus differs from
							// mIsFocused, so repeat notifications do nothing.
							if (hasFocus != mIsFocused) {
								// the state changed
								setSearchFocusedInternal(hasFocus);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

		this.mSearchInput.setOnKeyboardDismissedListener(new EZMapSearchInputView.OnKeyboardDismissedListener() {
			@Override
			public void onKeyboardDismissed() {
				setSearchFocusedInternal(false);
			}
		});

		this.mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					// performSearch runs on a new thread so the UI thread is not blocked. Any view
					// work it does must be posted to the UI thread, and failures are only printed.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								performSearch(textView.getText().toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

					// true consumes the search action. Other IME actions return false so the
					// default handling still applies.
					return true;
				}
				return false;

			}
		});

		this.mSearchBarcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					lostSearchFocus();
					if (mDetailSlideUp.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
						mDetailSlideUp
								.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
					}
					marginLocateButton(20);
					//Launch the barcode scanner
					Intent intent = new Intent(mContext, CaptureActivity.class);
					intent.setAction("com.google.zxing.client.android.SCAN");
					// Request code 10 is what the scan result comes back with in onActivityResult.
					startActivityForResult(intent, SEARCH_BARCODE_ACTIVITY_REQUEST_CODE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});
		// Clear search
		this.mSearchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// displayLayersTemp runs only after a search and before isPerformSearch is
					// cleared, so the layers are restored once per search.
					if (isPerformSearch) {
						displayLayersTemp();
					}
					mSearchInput.setText("");
					mMultiplePinLayer.getGraphics().clear();
					mSelectMultiplePinLayer.getGraphics().clear();
					isPerformSearch = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});

		// Navigate drawer
		this.mNavigateDrawer
				.addDrawerListener(new DrawerLayout.DrawerListener() {
					@Override
					public void onDrawerSlide(View view, float v) {
						// An offset of 0 means the drawer is fully closed. Any other offset, even
						// mid-slide, turns off pin dropping on long press.
						if (v == 0) {
							longPressDropsPin = true;

						} else {
							longPressDropsPin = false;

						}
					}

					@Override
					public void onDrawerOpened(View view) {
						longPressDropsPin = false;
						try {
							if (!isRefreshing) {
								if (!isDrawerInited) {
									initExpandList();
									isDrawerInited = true;
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void onDrawerClosed(View view) {
						longPressDropsPin = true;

						// The toggle list is rebuilt on close unless a refresh is running. Mode 1
						// uses refreshToggleList; every other value uses the offline list.
						if (!isRefreshing) {
							if (mConnectionMode == 1) {
								refreshToggleList();
							} else {
								refreshOfflineToggleList();
							}
						}
					}

					@Override
					public void onDrawerStateChanged(int i) {
						Log.d("Drawer", "changed");
					}
				});

		this.mOfflineMapDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Entering download mode is ignored while a refresh is running.
				if(!isRefreshing){
					isDownloadMode = true;
					mExpandableList.setVisibility(View.GONE);
					mOfflineMapDownloadLayout.setVisibility(View.GONE);
					mOfflineDownloadList.setVisibility(View.VISIBLE);
					mOfflineMapBackLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		this.mOfflineMapBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mExpandableList.setVisibility(View.VISIBLE);
				mOfflineMapDownloadLayout.setVisibility(View.VISIBLE);
				mOfflineDownloadList.setVisibility(View.GONE);
				mOfflineMapBackLayout.setVisibility(View.GONE);
			}
		});

		this.mOfflineCancelTilesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancelling leaves download mode and restores the locate button and search bar
				// before the download overlays are cleared.
				mLayerButtonForDownloadMode.setVisibility(View.GONE);
				mOfflineDownloadButtons.setVisibility(View.GONE);
				mLayerDownloadModeLayout.setVisibility(View.GONE);
				mLocateButton.setVisibility(View.VISIBLE);
				mSearchView.setVisibility(View.VISIBLE);

				isDownloadMode = false;

				clearAndRemoveAllDownloadLayers();
			}
		});

		this.mOfflineDownloadTilesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
					try {
						mNavigateDrawer.openDrawer(Gravity.LEFT);
						mOfflineDownloadButtons.setVisibility(View.GONE);
						mLayerDownloadModeLayout.setVisibility(View.GONE);
						mLayerButtonForDownloadMode.setVisibility(View.GONE);
						mLocateButton.setVisibility(View.VISIBLE);
						mSearchView.setVisibility(View.VISIBLE);

						isDownloadMode = false;

						// The overlays are only hidden here, while cancel clears and removes them.
						mSelectLayer.setVisible(false);
						mDownloadLayer.setVisible(false);
						mGrayedLayer.setVisible(false);
						mDownloadUILayer.setVisible(false);

						final SiteListAdapter adapter = (SiteListAdapter) mOfflineSiteListView.getAdapter();
						// This requires a checked row in the site list. Any exception is only
						// printed, and by then the download UI has already been hidden.
						final SiteItem siteItem = adapter.getItem(mOfflineSiteListView.getCheckedItemPosition());

						siteItem.setProgressVisible(View.VISIBLE);
						adapter.notifyDataSetChanged();

						// The progress indicator is shown on the UI thread before the download
						// starts on its own thread. Anything downloadOfflineTiles does to views
						// must be posted back to the UI thread.
						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								downloadOfflineTiles(siteItem);
							}
						};

						Thread t = new Thread(myRunnable);
						t.start();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
		});

		this.mOfflineSiteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				mLayerButtonForDownloadMode.setVisibility(View.VISIBLE);

				final SiteItem siteItem = (SiteItem) adapterView.getItemAtPosition(i);

				// A count containing "Update" marks this site as needing a reset.
				if(siteItem.getSiteCount().contains("Update")){
					isResetArea = true;
				} else {
					isResetArea = false;
				}

				// The site's coordinates are joined with a trailing comma, so ["a","b"] becomes
				// "a,b,". The stored preference is compared against this exact string, so both
				// must be built the same way.
				ArrayList<String> arrayList = mMapJsonObject.getOfflineSiteCoordinates().get(siteItem.getSiteId());
				String curSiteXY = "";
				Iterator iterator = arrayList.iterator();
				while (iterator.hasNext()) {
					curSiteXY += (String) iterator.next() + ",";
				}

				final String resetCurSiteXY = curSiteXY;

				AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(EZMapActivity.this);
				deleteDialogBuilder.setTitle(getString(R.string.map_confirm_site_reset));
				deleteDialogBuilder.setMessage(getString(R.string.map_confirm_reset_msg));
				deleteDialogBuilder.setIcon(R.drawable.info);
				deleteDialogBuilder.setCancelable(false);
				// The positive slot carries the cancel label and does nothing. The reset runs from
				// the negative button.
				deleteDialogBuilder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});
				deleteDialogBuilder.setNegativeButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {

							SiteListAdapter adapter = (SiteListAdapter) mOfflineSiteListView.getAdapter();

							isResetArea = true;

							// The loop walks a toArray copy of the base layers. Removing from the
							// live list while iterating it directly would throw
							// ConcurrentModificationException.
							for (Layer toRemove : mMapView.getMap().getBasemap().getBaseLayers().toArray(new Layer[0])) {
								if (toRemove.getId().equalsIgnoreCase(siteItem.getSiteId())) {
									mMapView.getMap().getBasemap().getBaseLayers().remove(toRemove);
								}
							}

							SharedPreferences.Editor prefEditor = mAppPrefs.edit();
							prefEditor.putString("SiteCoordinates_" + siteItem.getSiteId(), resetCurSiteXY);
							prefEditor.commit();

							File deleteFolder = mMapJsonObject.getMapFolder(siteItem.getSiteId());
							if (deleteFolder != null) {
								File[] filesInFolder = deleteFolder.listFiles();
								// Only the files directly inside the folder are deleted.
								// File.delete on the folder succeeds only if it is then empty.
								for (File aFile : filesInFolder) {
									aFile.delete();
								}
								deleteFolder.delete();
							}

							// listFiles() is null once the folder is gone
							File[] remainingFiles = deleteFolder != null ? deleteFolder.listFiles() : null;
							int fileCount = remainingFiles != null ? remainingFiles.length : 0;

							// The count reads remaining/total, for example "0/12" when the folder
							// is gone and the site has 12 tiles. The colour has alpha 00, which
							// makes it fully transparent.
							siteItem.setSiteCount(fileCount + "/" + mMapJsonObject.getOfflineSitesCoordinates().get(siteItem.getSiteId()).length());
							siteItem.setSiteCountColor("#00FFFFFF");
							siteItem.setProgressVisible(View.GONE);

							JSONArray tileArray = mMapJsonObject.getOfflineSitesCoordinates().get(siteItem.getSiteId());
							for (int k = 0; k < tileArray.length(); k++) {
								JSONObject tileObject = tileArray.getJSONObject(k);

								String blockID = tileObject.optString("blockid");
								// Each tile's block key, "<siteId>-<blockid>", is reset to an
								// empty string. commit writes synchronously on the calling thread
								// for every tile.
								prefEditor.putString(siteItem.getSiteId() + "-" + blockID, "");
								prefEditor.commit();
							}

							// The list and menu are refreshed and the site's base layers removed
							// before configDownloadGrid rebuilds the grid for a fresh download.
							updateSiteListView(adapter);
							updateSiteMenu();
							removeBaseLayers(siteItem.getSiteId());

							configDownloadGrid(siteItem);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				// There are three cases. If nothing is stored yet, the coordinates are saved and
				// the grid is configured. If the stored value matches, ignoring case, the grid is
				// configured directly. If it differs, the drawer closes and the user must confirm
				// a reset first.
				if(mAppPrefs.getString("SiteCoordinates_" + siteItem.getSiteId(), "").length() > 0){
					if(!mAppPrefs.getString("SiteCoordinates_" + siteItem.getSiteId(), "").equalsIgnoreCase(curSiteXY)){
						mNavigateDrawer.closeDrawer(Gravity.LEFT);
						deleteDialogBuilder.show();
					} else {
						configDownloadGrid(siteItem);
					}
				} else {
					SharedPreferences.Editor prefEditor = mAppPrefs.edit();
					prefEditor.putString("SiteCoordinates_" + siteItem.getSiteId(), curSiteXY);
					prefEditor.commit();

					configDownloadGrid(siteItem);
				}
			}
		});

		// Returning true consumes the long press so the row's normal click does not also run.
		this.mOfflineSiteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				Log.d("position", position + "");

				AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(EZMapActivity.this);
				deleteDialogBuilder.setTitle(getString(R.string.map_confirm_site_deletion));
				deleteDialogBuilder.setMessage(getString(R.string.map_confirm_deletion_msg));
				deleteDialogBuilder.setIcon(R.drawable.info);
				deleteDialogBuilder.setCancelable(false);
				deleteDialogBuilder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				});
				deleteDialogBuilder.setNegativeButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							// The item is looked up again when delete is confirmed, using the
							// position captured at long-press time.
							SiteItem siteItem = (SiteItem) mOfflineSiteListView.getItemAtPosition(position);
							File deleteFolder = mMapJsonObject.getMapFolder(siteItem.getSiteId());
							if(deleteFolder != null){
								File[] filesInFolder = deleteFolder.listFiles();
								for(File aFile : filesInFolder){
									aFile.delete();
								}
								deleteFolder.delete();
							}

							SiteListAdapter adapter = (SiteListAdapter) mOfflineSiteListView.getAdapter();
							JSONArray tileArray = mMapJsonObject.getOfflineSitesCoordinates().get(siteItem.getSiteId());
							// After deletion the count restarts at zero, for example "0/12".
							siteItem.setSiteCount("0/" + tileArray.length());
							siteItem.setSiteCountColor("#00FFFFFF");

							for(int k = 0; k < tileArray.length(); k++){
								JSONObject tileObject = tileArray.getJSONObject(k);
								String blockID = tileObject.optString("blockid", "");
								SharedPreferences.Editor prefEditor = mAppPrefs.edit();
								prefEditor.putString(siteItem.getSiteId() + "-" + blockID, "");
								prefEditor.commit();
							}

							updateSiteListView(adapter);
							removeBaseLayers(siteItem.getSiteId());

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				deleteDialogBuilder.show();
				return true;
			}
		});
	}

    /*
     * Map screen that keeps references to the collections built by EZMapVarsObject. It loads data
     * source objects onto graphics overlays from online bounds requests or offline queries.
     */

    /**
     * Builds the map variables from the JSON string and copies their collections into fields. It
     * sets up server layers and the geodatabase, then loads data online in a background thread or
     * offline directly. Any exception is only printed.
     */
    private void readMapJsonParam(String jsonObjString) {
        try {
            mMapVarsObject = new EZMapVarsObject(EZMapActivity.this, mMapJsonObject, mMapView, mMapviewProgressbar, jsonObjString);

            mDataSourceKeyArray = mMapVarsObject.getDataSourceKeyArray();
            mDataSourceTitleArray = mMapVarsObject.getDataSourceTitleArray();
            mGetBoundsUrlArray = mMapVarsObject.getGetBoundsUrlArray();
            mGetBoundsPartialUrlArray = mMapVarsObject.getGetBoundsPartialUrlArray();
            mCalloutOnlineUrlArray = mMapVarsObject.getCalloutOnlineUrlArray();
            mCalloutOfflineUrlArray = mMapVarsObject.getCalloutOfflineUrlArray();
            mDataSourcesArray = mMapVarsObject.getDataSourcesArray();
            mDataSourceModulesArray = mMapVarsObject.getDataSourceModulesArray();

            mOnBoundsChanged = mMapVarsObject.getOnBoundsChanged();
            mCurrentBounds = mMapVarsObject.getCurrentBounds();
            mEsriMapServersUrlMap = mMapVarsObject.getEsriMapServersUrlMap();
            mEsriMapServersDisplayNameMap = mMapVarsObject.getEsriMapServersDisplayNameMap();
            mDataSourceToLoadMap = mMapVarsObject.getDataSourceToLoadMap();
            mDataSourceOfflineQuery = mMapVarsObject.getDataSourceOfflineQuery();
            mDataSourceOfflineQueryKeys = mMapVarsObject.getDataSourceOfflineQueryKeys();
            mEsriMapModulesIdArray = mMapVarsObject.getEsriMapModulesIdArray();

            mEsriDynamicLayerMap = mMapVarsObject.getEsriDynamicLayerMap();
            mEsriFeatureLayerMap = mMapVarsObject.getEsriFeatureLayerMap();
            mDataSourceLatLog = mMapVarsObject.getDataSourceLatLog();
            mDsSearchFieldsMap = mMapVarsObject.getDsSearchFieldsMap();

            mListDataHeader = mMapVarsObject.getListDataHeader();
            mEsriDataHeader = mMapVarsObject.getEsriDataHeader();
            mDSDataHeader = mMapVarsObject.getDSDataHeader();
            mListChildData = mMapVarsObject.getListChildData();
            mListChildImage = mMapVarsObject.getListChildImage();
            mListImageHeader = mMapVarsObject.getListImageHeader();

            mFeatureLayerFields = mMapVarsObject.getFeatureLayerFields();
            mFeatureLayerAlias = mMapVarsObject.getFeatureLayerAlias();

            // Server layers and the geodatabase are added before any data source objects are
            // loaded.
            setupEsriServerLayer();
            addGeoDB();

            Thread loadMapObject = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Delays the first bounds request 5 seconds after the thread starts. The
                        // viewpoint is read only after this wait.
                        Thread.sleep(5000);

                        for (Map.Entry<String, String> onBoundsUrl : mOnBoundsChanged.entrySet()) {
                            String dataSourceId = onBoundsUrl.getKey();
                            String url = onBoundsUrl.getValue();
                            boolean toBeSelected = false;
                            if (mDataSourceToLoadMap.containsKey(dataSourceId))
                                toBeSelected = mDataSourceToLoadMap.get(dataSourceId);

                            JSONObject extentObj = new JSONObject(getExtentBounds());

                            // Copies each extent entry with getString, so numeric bounds are sent
                            // as strings, e.g. 12.5 becomes "12.5". The center values added below
                            // are strings too.
                            Iterator<String> extentObjKeys = extentObj.keys();
                            JSONObject tempExtentObj = new JSONObject();
                            while (extentObjKeys.hasNext()) {
                                String keyxy = extentObjKeys.next();
                                String valxy = extentObj.getString(keyxy);
                                tempExtentObj.put(keyxy, valxy);
                            }

                            // Center of the visible extent, projected into the configured wkid.
                            // Projecting a point yields a point, so the cast holds.
                            Geometry centerPt = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
                            SpatialReference sr = SpatialReference.create(mSpatialReference);
                            Geometry geometryXY = GeometryEngine.project(centerPt, sr);
                            Point pointXY = (Point) geometryXY;
                            tempExtentObj.put("xcenter", String.valueOf(pointXY.getX()));
                            tempExtentObj.put("ycenter", String.valueOf(pointXY.getY()));

                            String finalURL = url;
                            // Appends with "&" when the URL already has a query string, otherwise
                            // starts one with "?". Example: "x/bounds" becomes
                            // "x/bounds?jsonParam=...&dataSourceId=...&toBeSelected=false".
                            if (url.indexOf("?") >= 0) {
                                finalURL += "&jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                            } else {
                                finalURL += "?jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                            }

                            if (mDataSourceToLoadMap.containsKey(dataSourceId)) {
                                // The index comes from the partial URL list. It is -1 when this
                                // exact URL is not in that list.
                                loadMapObjects(finalURL, mGetBoundsPartialUrlArray.indexOf(url));
                            }
                        }

                        // Graphic layers are set up only after every data source request has been
                        // issued.
                        setupEsriGraphicLayer();

                        finalizeMapLoading(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The offline path runs on its own thread too, including its 5 second sleep.
            if (mConnectionMode == 1)   // 1 = online, otherwise offline data is loaded
                loadMapObject.start();
            else
                new Thread(() -> loadOfflineData()).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * For each data source that has an offline query and no key object, adds a filter to the query
     * so rows need non-null, non-empty values in both location columns. Then it hands the query to
     * the database helper.
     */
    private void loadOfflineData() {
        try {
            Thread.sleep(5000);

            for (Map.Entry<String, Boolean> datasource : mMapVarsObject.getDataSourceToLoadMap().entrySet()) {
                String dataSourceId = datasource.getKey();
                String query = "";

                if (mMapVarsObject.getDataSourceOfflineQuery().containsKey(dataSourceId))
                    query = mMapVarsObject.getDataSourceOfflineQuery().get(dataSourceId);

                JSONObject keyJsonObj;
                if (mMapVarsObject.getDataSourceOfflineQueryKeys().containsKey(dataSourceId))
                    keyJsonObj = mMapVarsObject.getDataSourceOfflineQueryKeys().get(dataSourceId);
                else
                    keyJsonObj = new JSONObject();

                // Data sources with an empty query or a non-empty key object produce nothing here.
                if (query.length() > 0 && keyJsonObj.length() == 0) {
                    if (query.length() > 0 && keyJsonObj.length() == 0) {
                        String finalQuery = "";
                        if (keyJsonObj.length() == 0) {
                            // The WHERE test is a case-insensitive substring match, so WHERE
                            // anywhere in the text, even inside a name, makes the filter join with
                            // AND. Example: "SELECT * FROM T" with columns A and B becomes "SELECT
                            // * FROM T WHERE A IS NOT NULL AND A != '' AND B IS NOT NULL AND B !=
                            // ''".
                            if (query.toUpperCase().contains("WHERE")) {
                                // Needs a list of at least two column names for this data source.
                                // A missing entry throws, and the outer catch then skips all
                                // remaining data sources and the final layer setup.
                                finalQuery = query + " AND " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " != ''" +
                                        " AND " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " != ''";
                            } else {
                                finalQuery = query + " WHERE " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(0) + " != ''" +
                                        " AND " + mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " IS NOT NULL AND " +
                                        mMapVarsObject.getDataSourceLatLog().get(dataSourceId).get(1) + " != ''";
                            }
                        }
                        // Passes both the geodatabase feature table and the feature layer service
                        // table, plus the configured spatial reference.
                        mDBHelper.createOfflineClusterMapData(
                                finalQuery,
                                dataSourceId,
                                mConnectionMode,
                                mMapVarsObject.getDataSourceLatLog().get(dataSourceId),
                                keyJsonObj,
                                mMapVarsObject.getMapGeoDBFeatureTable(),
                                mMapVarsObject.getMapFeatureLayerServiceTable(),
                                SpatialReference.create(mSpatialReference));
                    } else {
                        String finalQuery = "";
                        String whereClause = "";
                        Iterator<String> keys = keyJsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (whereClause.length() == 0)
                                whereClause += " " + key + " IS NOT NULL";
                            else
                                whereClause += " AND " + key + " IS NOT NULL";
                        }

                        if (query.toUpperCase().contains("WHERE")) {
                            finalQuery = query + " AND " + whereClause;
                        } else {
                            finalQuery = query + " WHERE " + whereClause;
                        }

                        getOfflineQueryTables(mMapVarsObject.getMapGeoDBFeatureTable());
                        getOnlineQueryTables(mMapVarsObject.getMapFeatureLayerServiceTable());
                        mDBHelper.createOfflineClusterMapData(finalQuery, dataSourceId, mConnectionMode, mMapVarsObject.getDataSourceLatLog().get(dataSourceId), keyJsonObj, null, null, SpatialReference.create(mSpatialReference));
                    }
                }
            }

            // Runs once after every data source, as on the online path.
            setupEsriGraphicLayer();
            finalizeMapLoading(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadOfflineCallout(String calloutHtmlName) {
        File fileDir = mContext.getCacheDir();
        String mapLocationJsonStr = mDBHelper.getEMMLoginUserJsonInfo(mServerToken);
        int maxRowCount = mDBHelper.getUserTxCount(mServerToken);
        EZMaxMediaUtil.insertEMMDataToHtmlFile(fileDir.toString(), calloutHtmlName, mapLocationJsonStr, maxRowCount);

        String url = "file://" + fileDir + "/" + calloutHtmlName;
        mCalloutWebview.loadUrl(url);
    }

    private void addGraphicsWithAttr(Point point, PictureMarkerSymbol myPinSymbol, HashMap<String, Object> attributes, GraphicsOverlay myGraphicsLayer, int dataSourceOrderNum) {
        try {
            // Integer division happens before the float conversion, so order numbers 0 to 3 give
            // offset 0, 4 to 7 give 1, and 9 gives 2. The offset is stored on the symbol object,
            // so graphics sharing one symbol all show the last value set.
            myPinSymbol.setOffsetY(dataSourceOrderNum / 4);
            Graphic ptGraphic = new Graphic(point, attributes, myPinSymbol);
            myGraphicsLayer.getGraphics().add(ptGraphic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the overlays from the map view but keeps their graphics. The contains check makes a
     * repeat call do nothing.
     */
    private void removeAllGraphicLayers() {
        try {
            Set<String> keys = mDataSourceKeyGraphicLayersMap.keySet();
            for (String key : keys) {
                GraphicsOverlay tempGraphicLayer = mDataSourceKeyGraphicLayersMap.get(key);
                if (mMapView.getGraphicsOverlays().contains(tempGraphicLayer))
                    mMapView.getGraphicsOverlays().remove(tempGraphicLayer);
            }

            if (mMapView.getGraphicsOverlays().contains(mPinLayer))
                mMapView.getGraphicsOverlays().remove(mPinLayer);

            if (mMapView.getGraphicsOverlays().contains(mFeaturePinLayer))
                mMapView.getGraphicsOverlays().remove(mFeaturePinLayer);

            if (mMapView.getGraphicsOverlays().contains(mMultiplePinLayer))
                mMapView.getGraphicsOverlays().remove(mMultiplePinLayer);

            if (mMapView.getGraphicsOverlays().contains(mSelectMultiplePinLayer))
                mMapView.getGraphicsOverlays().remove(mSelectMultiplePinLayer);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties every data source overlay while leaving it attached to the map. A null overlay in
     * the map throws and stops the loop.
     */
    private void clearAllGraphics() {
        try {
            Set<String> keys = mDataSourceKeyGraphicLayersMap.keySet();
            for (String key : keys) {
                GraphicsOverlay tempGraphicLayer = mDataSourceKeyGraphicLayersMap.get(key);
                tempGraphicLayer.getGraphics().clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the single, feature and select-multiple pin layers. The multiple pin layer keeps its
     * graphics. The first custom overlay, if any, is made visible again.
     */
    private void clearPinLayerGraphics() {
        try {
            mPinLayer.getGraphics().clear();

            mFeaturePinLayer.getGraphics().clear();

            mSelectMultiplePinLayer.getGraphics().clear();

            if (mCustomGraphicMap.size() > 0) {
                mCustomGraphicMap.get(0).setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes views before starting the worker, so it has to be called on the UI thread.
     */
    private void refreshToggleList() {
        mMapviewProgressbar.setVisibility(View.VISIBLE);
        isRefreshing = true;

        mRefreshMapButton.setVisibility(View.GONE);
        mRefreshMapButton_Landscape.setVisibility(View.GONE);
        // The zoom lists are replaced with new empty arrays rather than cleared.
        EZMaxJavaScriptInterface.count = 0; // reset the interface counter and the zoom lists
        mZoomToPoint = new JSONArray();
        mZoomToObject = new JSONArray();
        mZoomToEsriObject = new JSONArray();

        Thread refreshBtnThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Map.Entry<String, String> onBoundsUrl : mOnBoundsChanged.entrySet()) {
                        String dataSourceId = onBoundsUrl.getKey();
                        String url = onBoundsUrl.getValue();
                        boolean toBeSelected = false;
                        if (mDataSourceToLoadMap.containsKey(dataSourceId))
                            toBeSelected = mDataSourceToLoadMap.get(dataSourceId);

                        JSONObject extentObj = new JSONObject(getExtentBounds());

                        Iterator<String> extentObjKeys = extentObj.keys();
                        JSONObject tempExtentObj = new JSONObject();
                        while (extentObjKeys.hasNext()) {
                            String keyxy = extentObjKeys.next();
                            String valxy = extentObj.getString(keyxy);
                            tempExtentObj.put(keyxy, valxy);
                        }

                        Geometry centerPt = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter();
                        SpatialReference sr = SpatialReference.create(mSpatialReference);
                        Geometry geometryXY = GeometryEngine.project(centerPt, sr);
                        Point pointXY = (Point) geometryXY;
                        tempExtentObj.put("xcenter", String.valueOf(pointXY.getX()));
                        tempExtentObj.put("ycenter", String.valueOf(pointXY.getY()));

                        String finalURL = url;
                        if (url.indexOf("?") >= 0) {
                            finalURL += "&jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                        } else {
                            finalURL += "?jsonParam=" + URLEncoder.encode(tempExtentObj.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(dataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
                        }

                        // Only data sources toggled on since the last refresh are requested. After
                        // each request, all overlays are removed and set up again.
                        if (mToggledOnList.contains(dataSourceId)) {
                            loadMapObjects(finalURL, mGetBoundsPartialUrlArray.indexOf(url));
                            removeAllGraphicLayers();
                            setupEsriGraphicLayer();
                        }
                    }

                    // Reassigned after the loop, so the next refresh requests nothing until
                    // sources are toggled on again.
                    mToggledOnList = new ArrayList<>();  //clear toggled on list

                    // true marks this as a refresh. The initial load passes false.
                    finalizeMapLoading(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshBtnThread.start();
    }

	private void refreshOfflineToggleList() {
		mMapviewProgressbar.setVisibility(View.VISIBLE);
		isRefreshing = true;
		mRefreshMapButton.setVisibility(View.GONE);
		mRefreshMapButton_Landscape.setVisibility(View.GONE);

		// Zoom targets are reset before the worker starts, so results from an earlier refresh are
		// not reused.
		EZMaxJavaScriptInterface.count = 0;
		mZoomToPoint = new JSONArray();
		mZoomToObject = new JSONArray();
		mZoomToEsriObject = new JSONArray();
	
		new Thread(new Runnable() {
			public void run() {
				try {
					Iterator<Map.Entry<String, String>> it = mDataSourceOfflineQuery.entrySet().iterator();
					while (it.hasNext()) {
						@SuppressWarnings("rawtypes")
						Map.Entry pair = (Map.Entry) it.next();
						String key = (String) pair.getKey(); // DataSourceID
						if (mToggledOnList.contains(key)) {
							String subsetQuery = "";
							String s = mDataSourceOfflineQuery.containsKey(key) ? mDataSourceOfflineQuery.get(key) : "";
							JSONObject queryKeys = mDataSourceOfflineQueryKeys.containsKey(key) ? mDataSourceOfflineQueryKeys.get(key) : new JSONObject();
							// A data source with an empty stored query is skipped and gets no
							// cluster data.
							if (s.length() > 0) {
								if (queryKeys.length() == 0) {
									// With no key columns, only rows whose lat and long columns
									// (entries 0 and 1 of mDataSourceLatLog) are neither NULL nor
									// '' are clustered. Any "WHERE" found, in any case, makes the
									// filter join with AND; otherwise it starts a new WHERE.
									s = s.toUpperCase().contains("WHERE") ?
											// we add the lat/long of each current feature into the query,
											// to make sure no null lat/long will be included.
											s + " AND "+ mDataSourceLatLog.get(key).get(0) + " IS NOT NULL AND " + mDataSourceLatLog.get(key).get(0) + " != ''" + 
													" AND "+ mDataSourceLatLog.get(key).get(1) + " IS NOT NULL AND " + mDataSourceLatLog.get(key).get(1) + " != ''" : 
														s + " WHERE "+ mDataSourceLatLog.get(key).get(0) + " IS NOT NULL AND " + mDataSourceLatLog.get(key).get(0) + " != ''" + 
																" AND "+ mDataSourceLatLog.get(key).get(1) + " IS NOT NULL AND " + mDataSourceLatLog.get(key).get(1) + " != ''";
									
									mDBHelper.createOfflineClusterMapData(s, key, mConnectionMode, (ArrayList<String>) mMapVarsObject.getDataSourceLatLog().get(key), queryKeys, null, null, SpatialReference.create(mSpatialReference));
								} else {
									Iterator<String> keys = queryKeys.keys(); 
									while (keys.hasNext()) {
										String k = keys.next();
										// Builds the filter from every query key, for example keys
										// a and b give " a IS NOT NULL AND b IS NOT NULL". This
										// branch only runs when queryKeys is non-empty, so the
										// filter is never blank.
										subsetQuery = subsetQuery.length() == 0 ? " " + k + " IS NOT NULL" : subsetQuery + " AND " + k + " IS NOT NULL";
									}

									s = s.toUpperCase().contains("WHERE") ? s + " AND " + subsetQuery : s + " WHERE " + subsetQuery;
									mDBHelper.createOfflineClusterMapData(s, key, mConnectionMode, (ArrayList<String>) mMapVarsObject.getDataSourceLatLog().get(key), queryKeys, mMapVarsObject.getMapGeoDBFeatureTable(), mMapVarsObject.getMapFeatureLayerServiceTable(), SpatialReference.create(mSpatialReference));
								}	
							}
						}
					}
					
					// The toggle list is emptied only after every data source is rebuilt, so each
					// refresh handles only newly toggled sources. An exception skips both this and
					// finalizeMapLoading.
					mToggledOnList = new ArrayList<String>();
					finalizeMapLoading(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}).start();	
	}
	
	private void refreshEsriObject() {
		isRefreshing = true;
		mRefreshMapButton.setVisibility(View.GONE);
		mRefreshMapButton_Landscape.setVisibility(View.GONE);
		
		EZMaxJavaScriptInterface.count = 0;
		mZoomToPoint = new JSONArray();
		mZoomToObject = new JSONArray();
		mZoomToEsriObject = new JSONArray();

		// remove and add tables after finishing
		removeAllGraphicLayers();
	
		new Thread(new Runnable() {
			public void run() {
				try {
					Iterator<Map.Entry<String, String>> it = mOnBoundsChanged.entrySet().iterator();
					while (it.hasNext()) {
						@SuppressWarnings("rawtypes")
						Map.Entry pair = (Map.Entry) it.next();
						String key = (String) pair.getKey(); // DataSourceID
						String url = (String) pair.getValue();
						
						// A data source missing from mDataSourceToLoadMap is requested with
						// toBeSelected=false.
						boolean toBeSelected = false;
						if (mDataSourceToLoadMap.containsKey(key)) {
							toBeSelected = mDataSourceToLoadMap.get(key);
						}

						JSONObject locationJObj = new JSONObject(getExtentBounds());
						Iterator<String> keys = locationJObj.keys();
						JSONObject JSONParam = new JSONObject();
						while (keys.hasNext()) {
							String curKey = keys.next();
							JSONParam.put(curKey, locationJObj.getString(curKey));
						}
						 
						// Create and set a new Point, with the SpatialReference of the map's associated Spatial Reference
						Point wgsPoint = (Point) GeometryEngine.project(mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent().getCenter(), SpatialReference.create(mSpatialReference));
						JSONParam.put("xcenter", String.valueOf(wgsPoint.getX()));
						JSONParam.put("ycenter", String.valueOf(wgsPoint.getY()));

						// Appends with "&" if the URL already has a query string, otherwise starts
						// one. For example "/bounds" becomes
						// "/bounds?jsonParam=...&dataSourceId=...&toBeSelected=false".
						if (url.indexOf("?") >= 0) {
							url = url + "&jsonParam=" + URLEncoder.encode(JSONParam.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(key, "UTF-8") + "&toBeSelected="
									+ toBeSelected;
						} else {
							url = url + "?jsonParam=" + URLEncoder.encode(JSONParam.toString(), "UTF-8") + "&dataSourceId=" + URLEncoder.encode(key, "UTF-8") + "&toBeSelected="
									+ toBeSelected;
						}

						// Requests only data sources marked to load, toggled on, or already
						// holding a local TBL_MAP_<id> table.
						if (mDataSourceToLoadMap.containsKey(key) || mToggledOnList.contains(key) || mDBHelper.checkTableExistence("TBL_MAP_" + key)) {
								// The index is looked up with the unmodified URL from the map
								// entry, not the one with parameters appended.
								loadMapObjects(url, mGetBoundsPartialUrlArray.indexOf(pair.getValue()));
						}
					}
				
					// if Esri, create graphic layer for selected objects
					setupEsriGraphicLayer(); 

					finalizeMapLoading(false);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	private Location getCurrentLocation() {
		LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGPSEnabled) {
			mGPSTracker.showSettingsAlert();
		}
		
		return mGPSTracker.getLocation();
	}

	private void zoomToCurrentLocation() {
		try {
			LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isGPSEnabled) {
				// If GPS is not enabled, indicate to user
				mGPSTracker.showSettingsAlert();
			}
			
			Location location = mGPSTracker.getLocation();
			if (location != null) {
				// GPS gives WGS84 degrees, and the Point takes longitude as x and latitude as y.
				// It is projected to the map's reference, and the current scale is kept.
				Point mapPoint = new Point(location.getLongitude(), location.getLatitude(), SpatialReference.create(4326));
				mapPoint = (Point) GeometryEngine.project(mapPoint, mMapView.getSpatialReference());
				mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
			}
			// Clusters are re-added even when no location fix was returned.
			addGeoClusterToMapView(mConnectionMode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private String getBoundsRequestUrl(String baseUrl) {
		String protocol = mAppPrefs.getBoolean("useSecurePort", false) ? "https://" : "http://";
		String host = mAppPrefs.getString("hostUrl", "");

		if (!baseUrl.startsWith("/")) {
			baseUrl = "/" + baseUrl;
		}
		String url = null;
		try {
			url = protocol + host + baseUrl;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	private void loadMapObjects(String urlString, int index) {
		// Only connection mode 1 fetches from the server; other modes return without doing
		// anything.
		if (mConnectionMode == 1) {
			String url = getBoundsRequestUrl(urlString);
			JSONObject serverResponse = null;
			JSONObject data = new JSONObject();
			JSONArray featArr = null;
			String datasourceid = "";
			
			if (url != null) {
				try {
					do { // reset the Layer Count
						if (mLayerTotal == mLayerTotalLoaded) {
							mLayerTotal = 0;
							mLayerTotalLoaded = 0;
						}
					} while (mLayerTotal != mLayerTotalLoaded);

					mLayerTotal = 0;
					mLayerTotalLoaded = 0;

					// For provider 4 the request body lists the visible, selected ESRI features;
					// otherwise an empty JSON object is posted.
					if (mMapProvider == 4) {
						data = getEsriObjectJson();
					}
					
					serverResponse = EZMaxHttpUtil.getMapJSONObject(url, data.toString());
					
					if (serverResponse != null) {
						// the first key of the response is the data source id
						Iterator<String> it = serverResponse.keys();
						if (it.hasNext()) {
							datasourceid = it.next();
						}

						if (datasourceid.length() > 0) {
							featArr = serverResponse.getJSONArray(datasourceid);
						}

						if (serverResponse.length() > 0) {
							mDBHelper.createClusterMapData(featArr, datasourceid, mConnectionMode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A null response, including one from an exception before the fetch returned, ends
			// this screen through the session-timeout dialog.
			if (serverResponse == null) {
				alertSessionTimeout(getString(R.string.session_time_out), getString(R.string.please_check_session_to_refresh));
			}

		}
	}
	
	private JSONObject getEsriObjectJson() {
		JSONObject Obj = new JSONObject();
		JSONArray ESRIObjects = new JSONArray();
		
		try {
			for(Layer l: mMapView.getMap().getOperationalLayers()) {
				// Every operational layer is cast to FeatureLayer. Any exception in this loop
				// leaves Obj without "ESRIObjects".
				FeatureLayer fl = (FeatureLayer)l;
				String name = getCompareLayerName(fl);
				
				boolean toBeSelected = false;
				if (mRetrievalMap.containsKey(name) && mRetrievalMap.get(name)) {
					toBeSelected = mRetrievalMap.get(name);
				}

				// Hidden layers and layers not marked for retrieval are left out of the request.
				if (!fl.isVisible() || !toBeSelected) {
					continue;
				}
				
				JSONObject featCollection = new JSONObject();
				JSONArray features = new JSONArray();
				
				QueryParameters query = new QueryParameters();
				query.setWhereClause("1=1");
				// Only features fully inside the current extent, expressed in the server
				// reference, are returned.
				query.setGeometry(getCurrentSeverSPExtent());
				query.setSpatialRelationship(QueryParameters.SpatialRelationship.CONTAINS);
				
				// get() blocks until the query finishes; this runs on the refresh worker thread.
				FeatureQueryResult featQResult = fl.getFeatureTable().queryFeaturesAsync(query).get();
				for (Feature feat : featQResult) {
					Geometry geom = feat.getGeometry();
					Point featMapPoint = getGeometryPoint(geom);
					// Each feature is sent as one point in both the server reference and WGS84, as
					// emmmap_* and emm4326_*.
					Point serverPoint = (Point)GeometryEngine.project(featMapPoint, SpatialReference.create(mSpatialReference));
					Point wgsPoint = (Point) GeometryEngine.project(featMapPoint, SpatialReference.create(4326));
					
					if (GeometryEngine.contains(geom, featMapPoint)) {
						JSONObject properties = new JSONObject();
						// A layer with no configured field list still adds its key, but with an
						// empty feature array.
						if (mFeatureLayerFields.containsKey(l.getName()))
						{
							ArrayList<String> fields = mFeatureLayerFields.get(l.getName());
							for (int attCount = 0; attCount < fields.size(); attCount++) {
								properties.put(fields.get(attCount), feat.getAttributes().get(fields.get(attCount)));
							}
							
							properties.put("emmmap_x",  serverPoint.getX());
							properties.put("emmmap_y",  serverPoint.getY());
							properties.put("emm4326_x", wgsPoint.getX());
							properties.put("emm4326_y", wgsPoint.getY());
							features.put(properties);
						}
					}
				}
				
				// Features are grouped under "<layerId>_<layerName>".
				featCollection.put(l.getId() + "_" + l.getName(), features);
				ESRIObjects.put(featCollection);
			}
			
			Obj.put("ESRIObjects", ESRIObjects);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return Obj;
	}
	
	
	private void alertMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(R.string.button_ok, null);
	}
	
	private void alertSessionTimeout(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.info);
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Closes the map first, then reloads the shared web view on the UI thread.
				finish();
				runOnUiThread(new Runnable() {
					public void run() {
						EZMaxWebActivity.dataSelectWebView.reload();
					}
				});
			}
		});
		runOnUiThread(builder::show);
	}


    /**
     * Runs on the UI thread in a fixed order: redraw clusters, then do the one-time zoom to an
     * object or point, then re-enable the controls. Errors in each zoom block are caught there, so
     * the controls are still re-enabled. Pass true from layer toggles to skip both zoom steps.
     */
    private void finalizeMapLoading(final boolean isFromToggleList) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    addGeoClusterToMapView(mConnectionMode);        //動態新增點至MapView中
                    isRefreshing=false;
                    // this part only happen when first initial
                    if (!isFromToggleList && mZoomToObject.length()>0) {

                        // this part only happen when object id receive from popup 抓目標物件位置、開啟callout網頁並移動待檢視點及callout的位置，並設定可使用狀態
                        try {
                            // mZoomToObject holds [dataSourceKey, unique column, unique value] and
                            // may add latitude and longitude at indexes 3 and 4.
                            String dataSourceKey = mZoomToObject.getString(0);
                            String uniqueColumnName = mZoomToObject.getString(1);
                            String uniqueColumnValue = mZoomToObject.getString(2);
                            String latitudeColumnValue = "", longitudeColumnValue = "";
                            JSONObject targetObjectJSONObject = new JSONObject();

                            targetObjectJSONObject = mDBHelper.getDataWithUniqueColumn(uniqueColumnName,
                                    uniqueColumnValue, dataSourceKey, mDataSourceLatLog.get(dataSourceKey),
                                    SpatialReference.create(mSpatialReference), mConnectionMode);
                            // getJSONArray throws if the key is absent. The local catch then skips
                            // the pin and the callout.
                            if (targetObjectJSONObject.getJSONArray(dataSourceKey).length() == 0) {
                                // if no objec found

                                Toast.makeText(mContext, getString(R.string.map_no_object), Toast.LENGTH_LONG).show();
                            } else {
                                // if object found
                                if (mZoomToObject.length() == 5) { // 如果有給從callout object chooser選定的經度緯度，就使用選定的經度緯度
                                    latitudeColumnValue = mZoomToObject.getString(3);
                                    longitudeColumnValue = mZoomToObject.getString(4);
                                } else { // 無就使用預設資料來源第一筆資料的經度緯度
                                    // With no chosen coordinates, the first matching row is used.
                                    // mDataSourceLatLog lists the latitude column at index 0 and
                                    // longitude at index 1.
                                    latitudeColumnValue = targetObjectJSONObject.getJSONArray(dataSourceKey).getJSONObject(0).getString(mDataSourceLatLog.get(dataSourceKey).get(0));
                                    longitudeColumnValue = targetObjectJSONObject.getJSONArray(dataSourceKey).getJSONObject(0).getString(mDataSourceLatLog.get(dataSourceKey).get(1));
                                }
                                // If either coordinate is empty, there is no pin, no recentering
                                // and no callout.
                                if (latitudeColumnValue.length() > 0 && longitudeColumnValue.length() > 0) {
                                    // Longitude becomes X and latitude becomes Y, in
                                    // mSpatialReference, before projection to the map's reference.
                                    double objectX = Double.valueOf(longitudeColumnValue);
                                    double objectY = Double.valueOf(latitudeColumnValue);
                                    SpatialReference dataSourceSP = SpatialReference.create(mSpatialReference);
                                    Point tempPoint = new Point(objectX, objectY, dataSourceSP);
                                    tempPoint = (Point) GeometryEngine.project(tempPoint, mMapView.getSpatialReference());

                                    // Screen position of the target object
                                    android.graphics.Point screenComparePoint = mMapView.locationToScreen(tempPoint);

                                    // dropPin中的screenW,screenH
                                    Bitmap bitMap = mMapMarkerBitmap.get(dataSourceKey);
                                    int pinsize = 50;
                                    int screenWidth = bitMap.getWidth();
                                    float padding = getResources().getDisplayMetrics().density;
                                    int screenHeight = bitMap.getHeight();

                                    // The pin width becomes pinsize dp and the height keeps the
                                    // bitmap's aspect ratio. A 100x150 bitmap at density 2 gives
                                    // proportion 2.0, width 100 px and height 150/2*2 = 150 px.
                                    double proportion = bitMap.getWidth() / (double) pinsize;
                                    pinsize = (int) (padding * pinsize);
                                    int pheight = (int) (bitMap.getHeight() / proportion * padding);
                                    Resources resource = getResources();
                                    bitMap = Bitmap.createScaledBitmap(bitMap, pinsize, pheight, true);
                                    BitmapDrawable bd = new BitmapDrawable(resource, bitMap);
                                    PictureMarkerSymbol marker = new PictureMarkerSymbol(bd);
                                    // FUNCTION: 在目標物件位置放上指定圖案的圖釘
                                    dropPin(tempPoint, targetObjectJSONObject, marker, "Custom Layer", "", mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));

                                    android.graphics.Point dropPinScreenLocation = screenComparePoint;

                                    // Portrait adds the panel height, turned into dp, to the pin's
                                    // screen y and centers the map there, so the pin sits above
                                    // the panel. A 120 px panel at density 2 moves the center 60
                                    // px below the pin.
                                    if (isPortrait) {
                                        // FUNCTION: 使被點的圖釘置於螢幕可視區域的中央
                                        // Get the height of layer when the slide-up panel is hidden.
                                        float mActionBarHeight = mDetailSlideUp.getPanelHeight();

                                        // Convert to dp.
                                        float size = (mActionBarHeight / mDisplayDensity);

                                        int x = dropPinScreenLocation.x;
                                        int y = dropPinScreenLocation.y + (int) size;
                                        Point mapPoint = mMapView.screenToLocation(new android.graphics.Point(x, y));
                                        // Keeps the current scale, so only the center moves.
                                        mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
                                    } else {
                                        // FUNCTION: 使被點的圖釘置於螢幕可視區域的右方
                                        // Func part #1: get the width of layer when the slide-up panel is fully expended
                                        float mActionBarHeight = mDetailSlideUpLayout.getWidth();

                                        // Func part #2: Convert to dp.
                                        float size = (mActionBarHeight / mDisplayDensity) + 150;

                                        // Func part #3: use getWidth() of #1 to shift the center of map for viewing
                                        int x = dropPinScreenLocation.x - (int) size;
                                        int y = dropPinScreenLocation.y;
                                        Point mapPoint = mMapView.screenToLocation(new android.graphics.Point(x, y));
                                        mMapView.setViewpointCenterAsync(mapPoint, mMapView.getMapScale());
                                    }

                                    // 開啟callout網頁
                                    if (mConnectionMode == 1) { // online模式開啟連接伺服器網頁
                                        boolean needToSelectObjectOption;
                                        // A data source missing from mDataSourceToLoadMap opens
                                        // the callout with toBeSelected=false.
                                        if (mDataSourceToLoadMap.containsKey(dataSourceKey)) {
                                            needToSelectObjectOption = mDataSourceToLoadMap.get(dataSourceKey);
                                        } else {
                                            needToSelectObjectOption = false;
                                        }
                                        // The key is URL-encoded as UTF-8, and toBeSelected is
                                        // sent as the text true or false.
                                        loadDetailWebview(mHttpStr + mHostUrl + mCalloutOnlineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)) + "?dataSourceId=" + URLEncoder.encode(dataSourceKey, "UTF-8") + "&toBeSelected=" + needToSelectObjectOption, targetObjectJSONObject);

                                    } else { // off line模式開啟sqllite網頁
                                        String postUrl = getOfflineUrl(targetObjectJSONObject, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));
                                        loadOfflineDetailWebview(postUrl);
                                        configSlideupUI();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // this part only happen when first initial 在指定座標放上圖釘
                    if (!isFromToggleList && mZoomToPoint.length() > 0) {
                        try {
                            String emm_x, emm_y, emm_lo, emm_la;
                            emm_x = mZoomToPoint.getString(0);
                            emm_y = mZoomToPoint.getString(1);
                            // Element 1 of mZoomToPoint becomes the point's X and element 0 its Y;
                            // emmmap_x and emmmap_y below record them in that X/Y order.
                            double pointX = Double.valueOf(emm_y);
                            double pointY = Double.valueOf(emm_x);
                            SpatialReference dataSourceSP = SpatialReference.create(mSpatialReference);
                            Point tempPoint = new Point(pointX, pointY, dataSourceSP);
                            Point projectedPoint = (Point) GeometryEngine.project(tempPoint, mMapView.getSpatialReference());
                            // The projected point draws the pin. tempPoint is then reprojected to
                            // WGS 84 (4326) only to fill emm4326_x and emm4326_y.
                            tempPoint = (Point) GeometryEngine.project(tempPoint, SpatialReference.create(4326));

                            JSONObject queryList = new JSONObject();
                            JSONArray values = new JSONArray();
                            JSONObject targetObjectJSONObject = new JSONObject();
                            targetObjectJSONObject.put("emmmap_x", String.valueOf(pointX));
                            targetObjectJSONObject.put("emmmap_y", String.valueOf(pointY));

                            emm_lo = String.valueOf(tempPoint.getX());
                            emm_la = String.valueOf(tempPoint.getY());
                            targetObjectJSONObject.put("emm4326_x", emm_lo);
                            targetObjectJSONObject.put("emm4326_y", emm_la);
                            targetObjectJSONObject.put("spatialReference", mSpatialReference + "");
                            targetObjectJSONObject.put("provider", mMapProvider);
                            Envelope sEvenlope = getCurrentSeverSPExtent();
                            targetObjectJSONObject.put("xmin", String.valueOf(sEvenlope.getXMin()));
                            targetObjectJSONObject.put("xmax", String.valueOf(sEvenlope.getXMax()));
                            targetObjectJSONObject.put("ymin", String.valueOf(sEvenlope.getYMin()));
                            targetObjectJSONObject.put("ymax", String.valueOf(sEvenlope.getYMax()));
                            targetObjectJSONObject.put("isfrominit", true);

                            // FUNCTION: 在指定位置放上指定圖案的圖釘
                            Bitmap bitMap = mMapMarkerBitmap.get("DroppedPin");
                            int pinsize = 40;
                            int screenWidth = bitMap.getWidth();
                            float padding = getResources().getDisplayMetrics().density;
                            int screenHeight = bitMap.getHeight();

                            double proportion = bitMap.getWidth() / (double) pinsize;
                            pinsize = (int) (padding * pinsize);
                            int pheight = (int) (bitMap.getHeight() / proportion * padding);
                            Resources resource = getResources();
                            bitMap = Bitmap.createScaledBitmap(bitMap, pinsize, pheight, true);
                            BitmapDrawable bd = new BitmapDrawable(resource, bitMap);
                            PictureMarkerSymbol marker = new PictureMarkerSymbol(bd);


                            // JSONArray.put returns the same array, so DROPPED_PIN maps to a
                            // one-element array holding the attributes.
                            queryList.put("DROPPED_PIN", values.put(targetObjectJSONObject));
                            dropPin(projectedPoint, queryList, marker, "Pin Layer", "", "Dropped Pin");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 視覺更新
                    mMapviewProgressbar.setVisibility(View.GONE);
                    mLocateButton.setEnabled(true);
                    mRefreshMapButton.setEnabled(true);
                    mRefreshMapButton_Landscape.setEnabled(true);
                    mSearchMenuImageView.setEnabled(true);
                    mSearchBarcode.setEnabled(true);
                    checkToRemoveDynamicaLayer();
                    // The drawer list is built only on the first completed load.
                    if (!isDrawerInited) {
                        initExpandList();
                        isDrawerInited = true;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes each layer of mDynamicLayerArray that is still on the map. mDynamicLayerArray itself
     * is left unchanged.
     */
    private void checkToRemoveDynamicaLayer() {
        try {
            for (int i = 0; i < mDynamicLayerArray.size(); i++) {
                if (mMapView.getMap().getOperationalLayers().contains(mDynamicLayerArray.get(i))) {
                    mMapView.getMap().getOperationalLayers().remove(mDynamicLayerArray.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 動態新增點至MapView中
     *
     * @param connectionMode 連線狀態
     */
    private void addGeoClusterToMapView(final int connectionMode) {
        try {
            // Online and offline data live in separate tables that share one suffix per data
            // source.
            String emmMapPrefix = (connectionMode == 1) ? "TBL_MAP_" : "TBL_MAP_OFFLN_";
            // Graphics are cleared before the visibility check, so when no visible layer has a
            // table the early return leaves the map without pins.
            clearAllGraphics();
            String unionQuery = "";
            for (int i = 0; i < mDataSourceKeyArray.size(); i++) { //組合可見圖層的查詢
                String dataSource = mDataSourceKeyArray.get(i);
                ArrayList<String> isLonLat = mDataSourceLatLog.get(dataSource);
                // mDataSourceKeyArray and mDataSourceTitleArray are index-aligned. A layer's
                // overlay is found by the title at the key's index.
                if (mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSource))).isVisible() && mDBHelper.checkTableExistence(emmMapPrefix + dataSource)) {
                    if (unionQuery.length() == 0) {
                        // UNION ALL keeps duplicate rows. MAPTBL tags each row with its source
                        // table so a cluster can be traced back to a data source.
                        unionQuery += "SELECT GEOHASH, _id, " + isLonLat.get(1) + " AS LONGITUDEX, " + isLonLat.get(0) + " AS LATITUDEY, '" + emmMapPrefix + dataSource + "' AS MAPTBL FROM " + emmMapPrefix + dataSource;
                    } else {
                        unionQuery += " UNION ALL SELECT GEOHASH, _id, " + isLonLat.get(1) + " AS LONGITUDEX, " + isLonLat.get(0) + " AS LATITUDEY, '" + emmMapPrefix + dataSource + "' AS MAPTBL FROM " + emmMapPrefix + dataSource;
                    }
                }
            }
            if (unionQuery.length() == 0) {
                return;
            }

            // The visible extent's corners are projected into the data's spatial reference so the
            // bounds match the stored coordinates.
            Envelope currentEnvelope = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
            double minX = currentEnvelope.getXMin();
            double minY = currentEnvelope.getYMin();
            Point p1 = new Point(minX, minY, mMapView.getSpatialReference());
            double maxX = currentEnvelope.getXMax();
            double maxY = currentEnvelope.getYMax();
            Point p2 = new Point(maxX, maxY, mMapView.getSpatialReference());
            SpatialReference srGCS = SpatialReference.create(mSpatialReference);
            Point pointMin = (Point) GeometryEngine.project(p1, srGCS);
            Point pointMax = (Point) GeometryEngine.project(p2, srGCS);
            double minX2 = pointMin.getX();
            double minY2 = pointMin.getY();
            double maxX2 = pointMax.getX();
            double maxY2 = pointMax.getY();
            Envelope envelope = new Envelope(minX2, minY2, maxX2, maxY2, srGCS);
            int currentLevel = getCurrentMapLevel();
            // Level-to-geohash rule: an exact key in mClusterLevelMap wins; a level below the
            // smallest key gives 3, above the largest gives 12, otherwise the first larger key's
            // value is used. With keys {10:5, 14:7}, level 12 gives 7, level 8 gives 3 and level
            // 16 gives 12.
            int geoHashLength = 3;
            if (mClusterLevelMap.containsKey(currentLevel)) {
                geoHashLength = mClusterLevelMap.get(currentLevel);
            }
            Object[] objectArray = mClusterLevelMap.keySet().toArray();
            Arrays.sort(objectArray);
            // If currentLevel is not a key, mClusterLevelMap must hold at least one entry, or
            // objectArray[0] throws and the outer catch returns with every graphic already
            // cleared.
            if (!mClusterLevelMap.containsKey(currentLevel)) {
                if (currentLevel < Integer.parseInt(objectArray[0].toString())) {
                    geoHashLength = 3;
                } else if (currentLevel > Integer.parseInt(objectArray[objectArray.length - 1].toString())) {
                    geoHashLength = 12;
                } else {
                    for (int i = 0; i < objectArray.length; i++) {
                        if (currentLevel <= Integer.parseInt(objectArray[i].toString())) {
                            geoHashLength = mClusterLevelMap.get(objectArray[i]);
                            break;
                        }
                    }
                }
            }

            // Visible layers are listed here even when their table is absent, unlike in the union
            // query above.
            List<String> selected = new ArrayList<>();
            for (int j = 0; j < mDataSourceKeyArray.size(); ++j) {
                String table = mDataSourceKeyArray.get(j);
                if (mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(table))).isVisible()) {
                    selected.add(table);
                }
            }
            //找群集
            JSONArray groupHashJSONArray = mDBHelper.getGroupHash(geoHashLength, envelope, unionQuery, selected, connectionMode);
            //根據範圍內群集繪製圖釘
            for (int i = 0; i < groupHashJSONArray.length(); i++) {
                JSONObject jo = groupHashJSONArray.getJSONObject(i);
                int clusterCount;
                // Removing the prefix recovers the data source key. A name that reduces to empty
                // is drawn on mixedClusterLayer.
                String dataSourceKey = jo.getString("MAP_TABLE_NAME").replace(emmMapPrefix, "");
                clusterCount = jo.getInt("CLUSTER_COUNT");
                boolean isSameXYCluster = jo.getBoolean("ISSAMEXYCLUSTER");
                String primaryKey = "";
                // An _id of -1 is stored as an empty primary key in the attributes.
                if (!jo.getString("_id").equalsIgnoreCase("-1")) {
                    primaryKey = jo.getString("_id");
                }
                // 資料本身的空間參考
                double emmaVEX = Double.parseDouble(jo.getString("EMMAVEX"));
                double emmaVEY = Double.parseDouble(jo.getString("EMMAVEY"));
                SpatialReference srGCSInDB = SpatialReference.create(mSpatialReference);
                Point p1InDB = new Point(emmaVEX, emmaVEY, srGCSInDB);
                Point pointInitial = (Point) GeometryEngine.project(p1InDB, mMapView.getSpatialReference());
                HashMap<String, Object> attributes = new HashMap<>();
                attributes.put("clusterCount", "" + clusterCount);
                attributes.put("_id", primaryKey);
                attributes.put("isSameXYCluster", isSameXYCluster);

                // Every count other than 1, including 0, draws the numbered cluster icon.
                if (clusterCount != 1) { // 如果count為一為一般點聚圖釘，如果不是為群集圖釘
                    // FUNCTION: 繪制叢集圖
                    Bitmap clusterBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cluster);

                    int clusterSize = 32;
                    int screenWidth = clusterBitmap.getWidth();
                    float padding = getResources().getDisplayMetrics().density;
                    int screenHeight = clusterBitmap.getHeight();

                    double proportion = screenWidth / (double) clusterSize;
                    clusterSize = (int) (padding * clusterSize);
                    int pheight = (int) (screenHeight / proportion * padding);

                    clusterBitmap = Bitmap.createScaledBitmap(clusterBitmap, clusterSize, pheight, true);
                    // The scaled bitmap is copied as mutable ARGB_8888 because a Canvas can only
                    // draw into a mutable bitmap.
                    clusterBitmap = clusterBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(clusterBitmap);
                    Paint paint = new Paint();//設定畫筆
                    paint.setColor(Color.WHITE);
                    // 11 is in dp, scaled by density like the icon, so the label keeps its size
                    // relative to the icon.
                    paint.setTextSize((float) (11 * padding));
                    // FUNCTION: 取得文字寬度與高度，讓文字置於叢集圖正中央
                    // Get the bound for the text to be placed in the middle
                    Rect bounds = new Rect();
                    paint.getTextBounds(String.valueOf(clusterCount), 0, String.valueOf(clusterCount).length(), bounds);
                    // 用來讓文字置中 x and y co-ordinates
                    int x = (clusterBitmap.getWidth() - bounds.width()) / 2;
                    // drawText takes the baseline as y, so adding half the text height centers the
                    // glyphs. A 64 px icon with 16 px-tall text gives y = 40, with the text
                    // spanning 24 to 40.
                    int y = (clusterBitmap.getHeight() + bounds.height()) / 2;
                    canvas.drawText(String.valueOf(clusterCount), x, y, paint);
                    Resources resource = getResources();
                    Bitmap resizedUMBitmap = Bitmap.createScaledBitmap(clusterBitmap, clusterBitmap.getWidth(), clusterBitmap.getHeight(), true);
                    BitmapDrawable bitmapDrawable;
                    bitmapDrawable = new BitmapDrawable(resource, resizedUMBitmap);
                    // get() blocks until the symbol is built, and this runs on the UI thread
                    // through finalizeMapLoading, once per cluster.
                    PictureMarkerSymbol repairPinSymbol = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(bitmapDrawable).get();
                    GraphicsOverlay overlay;
                    if (dataSourceKey.length() == 0) {
                        overlay = mGraphicLayersMap.get("mixedClusterLayer");
                    } else {
                        overlay = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));
                    }
                    // Receives the drawn icon height. The single pin below passes pheight for the
                    // same purpose.
                    addGraphicsWithAttr(pointInitial, repairPinSymbol, attributes, overlay, clusterBitmap.getHeight());

                } else { // 一般點聚圖釘
                    Bitmap bitMap = mMapMarkerBitmap.get(dataSourceKey);
                    int pinsize = 30;
                    int screenWidth = bitMap.getWidth();
                    float padding = getResources().getDisplayMetrics().density;
                    int screenHeight = bitMap.getHeight();

                    double proportion = bitMap.getWidth() / (double) pinsize;
                    pinsize = (int) (padding * pinsize);
                    int pheight = (int) (bitMap.getHeight() / proportion * padding);
                    Resources resource = getResources();
                    bitMap = Bitmap.createScaledBitmap(bitMap, pinsize, pheight, true);
                    BitmapDrawable bd = new BitmapDrawable(resource, bitMap);
                    PictureMarkerSymbol marker = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(bd).get();

                    GraphicsOverlay overlay;
                    if (dataSourceKey.length() == 0) {
                        overlay = mGraphicLayersMap.get("mixedClusterLayer");
                    } else {
                        overlay = mGraphicLayersMap.get(mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSourceKey)));
                    }
                    addGraphicsWithAttr(pointInitial, marker, attributes, overlay, pheight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void zoomToPoint(final double x, final double y, float setZoom, final boolean isAnimate, final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float currentScale = setZoom;
                if (currentScale >= mRefreshZoomLimit) {
                    isHitZoomLevel = true;
                    if(mConnectionMode == 1){
                        if (isPortrait){
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.VISIBLE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }else {
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                }else {
                    isHitZoomLevel = false;
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }
            }
        });

        Point pt = (Point) GeometryEngine.project(new Point(y,x
                , SpatialReference.create(mSpatialReference)),mMapView.getSpatialReference());

        MapView mapView =mMapView;
        if (!isShow) {
            if(mDetailSlideUp.getPanelState()== SlidingUpPanelLayout.PanelState.HIDDEN){
                mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setDetailWebviewLayout("COLLAPSE");
                if(isPortrait){
                    float xTranslation = mDetailSlideUp.getPanelHeight()/mDisplayDensity;
                    android.graphics.Point screenPoint = mapView.locationToScreen(pt);
                    int pointXOffset = screenPoint.x ;
                    int pointYOffset = screenPoint.y + (int) xTranslation;

                    android.graphics.Point newPoint = new android.graphics.Point(pointXOffset, pointYOffset);

                    Point tapPoint = mapView.screenToLocation(newPoint);
                    mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());
                }else {
                    float xtrans = mDetailSlideUpLayout.getWidth()/mDisplayDensity;
                    android.graphics.Point screenPoint = mapView.locationToScreen(pt);
                    int xOffset = -(int) (xtrans+150);
                    int pointXOffset = screenPoint.x +xOffset;
                    int pointYOffset = screenPoint.y ;
                    android.graphics.Point newPoint = new android.graphics.Point(pointXOffset, pointYOffset);
                    Point tapPoint = mapView.screenToLocation(newPoint);
                    mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());
                }
            }else {
                mMapView.setViewpointCenterAsync(pt, mMapView.getMapScale());
            }
        } else {
            mapView.setViewpointCenterAsync(pt, mapView.getMapScale());
        }

    }

    public void zoomToPointJS(final double x, final double y, float setZoom, final boolean isAnimate, final String showURL) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float currentScale = setZoom;
                if (currentScale >= mRefreshZoomLimit ) {
                    isHitZoomLevel = true;
                    if(mConnectionMode == 1){
                        if (isPortrait){
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.VISIBLE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }else {
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                }else {
                    isHitZoomLevel = false;
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                        mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        setDetailWebviewLayout("COLLAPSE");
                    }

                    Point pt = (Point)GeometryEngine.project(new Point(y, x, SpatialReference.create(mSpatialReference)), mMapView.getSpatialReference());
                    android.graphics.Point screenPoint = mMapView.locationToScreen(pt);

                    if(isPortrait){
                        float xTranslation = mDetailSlideUp.getPanelHeight()/mDisplayDensity;
                        android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x, screenPoint.y + (int)xTranslation);
                        Point p = mMapView.screenToLocation(newPoint);
                        mMapView.setViewpointCenterAsync(p, mMapView.getMapScale());
                    }else {
                        float xtrans = mDetailSlideUpLayout.getWidth()/mDisplayDensity;
                        android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x - (int)(xtrans + 150.0F), screenPoint.y);
                        Point p = mMapView.screenToLocation(newPoint);
                        mMapView.setViewpointCenterAsync(p, mMapView.getMapScale());
                    }

                    mDetailWebview.loadUrl(mHttpStr + mHostUrl + showURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void zoomToObject(final String dataSource, final String columnName, final String selectValue, final String showURL) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int setZooom = mZoom;
                float currentScale = getCurrentMapLevel();

                if (currentScale >= mRefreshZoomLimit) {
                    isHitZoomLevel = true;
                    if(mConnectionMode == 1){
                        if (isPortrait){
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.VISIBLE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }else {
                            if(!isPerformSearch){
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.VISIBLE);
                            }else{
                                mRefreshMapButton.setVisibility(View.GONE);
                                mRefreshMapButton_Landscape.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        mRefreshMapButton.setVisibility(View.GONE);
                        mRefreshMapButton_Landscape.setVisibility(View.GONE);
                    }
                }else {
                    isHitZoomLevel = false;
                    mRefreshMapButton.setVisibility(View.GONE);
                    mRefreshMapButton_Landscape.setVisibility(View.GONE);
                }

                zoomToEsriObject(dataSource, columnName, selectValue,currentScale, showURL);
            }
        });

    }

    public void zoomToEsriObject(final String dataSource, final String columnName, final String selectValue, float setZoom, final String showURL){
        try {
            if ((this.mDetailSlideUp.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)) {
                this.mDetailSlideUp.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                setDetailWebviewLayout("COLLAPSE");
            }

            Bitmap bmOriginal = (Bitmap)mMapMarkerBitmap.get(dataSource);
            int width = bmOriginal.getWidth();
            float density = this.getResources().getDisplayMetrics().density;
            double factor = width / 50.0;
            int heightAfterDensity = (int)(bmOriginal.getHeight() / factor * density);
            Resources resource = this.getResources();
            int newWidth = (int)(50.0F * density);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmOriginal, newWidth, heightAfterDensity, true);
            BitmapDrawable newbdDrawable = new BitmapDrawable(resource, resizedBitmap);
            PictureMarkerSymbol pin_normal = new PictureMarkerSymbol(newbdDrawable);
            pin_normal.setOffsetY((float) (pin_normal.getHeight() / 2.0D));

            JSONObject allDataSourceJson = new JSONObject();
            allDataSourceJson = mDBHelper.getDataWithUniqueColumn(columnName, selectValue, dataSource, mDataSourceLatLog.get(dataSource), SpatialReference.create(mSpatialReference), this.mConnectionMode);
            String showDetailURL;

            if (mConnectionMode == 1) {
                String detailUrl = showURL;
                if (!showURL.startsWith("/")) {
                    detailUrl = "/" + showURL;
                }
                showDetailURL = mHttpStr + mHostUrl + detailUrl;
            } else {
                showDetailURL = getOfflineUrl(allDataSourceJson, mCalloutOfflineUrlArray.get(mDataSourceKeyArray.indexOf(dataSource)));
            }

            JSONObject jobj = (allDataSourceJson.getJSONArray(dataSource)).getJSONObject(0);
            String x = jobj.getString((mDataSourceLatLog.get(dataSource)).get(0));
            String y = jobj.getString((mDataSourceLatLog.get(dataSource)).get(1));
            double c = Double.valueOf(y);
            double d = Double.valueOf(x);

            Point p = new Point(c, d, SpatialReference.create(mSpatialReference));
            Point newpt = (com.esri.arcgisruntime.geometry.Point) GeometryEngine.project(p, mMapView.getSpatialReference());
            //wkid 4326
            Point pt4326 = (Point) GeometryEngine.project(p, SpatialReference.create(4326));

            jobj.put("emm4326_x", pt4326.getX());
            jobj.put("emm4326_y", pt4326.getY());
            android.graphics.Point screenPoint;
            if(isPortrait){
                screenPoint = mMapView.locationToScreen(newpt);
                float xTranslation = mDetailSlideUp.getPanelHeight()/mDisplayDensity;
                int x1=(int) (xTranslation);
                android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x, screenPoint.y + x1);

                Point tapPoint = mMapView.screenToLocation(newPoint);
                mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());
            }else {
                float xtrans = mDetailSlideUpLayout.getWidth()/mDisplayDensity;
                screenPoint = mMapView.locationToScreen(newpt);

                int x1 = -(int) (xtrans+150);
                android.graphics.Point newPoint = new android.graphics.Point(screenPoint.x +x1, screenPoint.y);
                Point tapPoint = mMapView.screenToLocation(newPoint);
                mMapView.setViewpointCenterAsync(tapPoint, mMapView.getMapScale());

            }

            dropPin(newpt, allDataSourceJson, pin_normal, "Select Multiple Pin Layer",
                    "" , mDataSourceTitleArray.get(mDataSourceKeyArray.indexOf(dataSource)));

            if (mConnectionMode == 1) {
                loadDetailWebview(showDetailURL, allDataSourceJson);
            } else {
                loadOfflineDetailWebview(showDetailURL);
                configSlideupUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void returnToWB2(final String eventName, final String json) {
        finish();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EZMaxWebActivity.dataSelectWebView.loadUrl("javascript:window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ", {detail:" + toJsonLiteral(json) + "}))");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String toJsonLiteral(String json) throws JSONException {
        Object value = new JSONTokener(json).nextValue();
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

    public void returnToWB(final String ezmaxURL) {
        try {
            finish();
            String lastEsriWebaddVal = ezmaxURL.replace("ezweb://", "/");
            String lastEsriWebbackURL;
            if (this.mConnectionMode == 1) {
                lastEsriWebbackURL = this.mHttpStr + this.mHostUrl + lastEsriWebaddVal;
            } else {
                File ezileDir = this.mContext.getCacheDir();
                String urlQueryStr = lastEsriWebaddVal.replace("ezxformselect://", "");
                if (urlQueryStr.startsWith("?")) {
                    urlQueryStr = "file://" + ezileDir + urlQueryStr;
                } else {
                    urlQueryStr = "file://" + ezileDir + "?" + urlQueryStr;
                }

                Map<String, String> parameters = EZMaxHttpUtil.parseQueryParameters(urlQueryStr, "UTF-8");
                String jsonParam = parameters.get("jsonParam");
                String xslxformValue = parameters.get("xslxform");
                String backOnlineUrlValue = parameters.get("backOnlineUrl");
                Document document;
                String ezCachePath = ezileDir.toString();
                if (xslxformValue.toUpperCase().endsWith(".XSL")) {
                    document = this.mDBHelper.getQryXmlDocFromOfflineSQLDB(jsonParam);
                    if (backOnlineUrlValue != null && backOnlineUrlValue.length() > 0) {
                        backOnlineUrlValue = URLDecoder.decode(backOnlineUrlValue, "UTF-8");
                        if (backOnlineUrlValue.indexOf("token") == -1) {
                            backOnlineUrlValue = backOnlineUrlValue + "&token=" + this.mServerToken;
                        }

                        Element backOnlineEle = document.createElement("BACKONLINEURL");
                        backOnlineEle.appendChild(document.createTextNode(backOnlineUrlValue));
                        document.getDocumentElement().appendChild(backOnlineEle);
                    }

                    lastEsriWebbackURL = EZMaxXMLUtil.getXSLXformedHtm(ezCachePath, xslxformValue, document);
                } else {
                    File diHtmlFile;
                    if (xslxformValue.startsWith("/")) {
                        diHtmlFile = new File(ezCachePath + xslxformValue);
                    } else {
                        diHtmlFile = new File(ezCachePath + "/" + xslxformValue);
                    }

                    boolean processUserHtmlOK;
                    if (diHtmlFile.exists()) {
                        processUserHtmlOK = this.mDBHelper.processUserHtmlFromOfflineSQLDB(jsonParam, ezCachePath, xslxformValue, null);
                    } else {
                        String[] sr = xslxformValue.split("/");
                        processUserHtmlOK = this.mDBHelper.processUserHtmlFromOfflineSQLDB(jsonParam, ezCachePath, xslxformValue, null);
                    }

                    lastEsriWebbackURL = processUserHtmlOK ? xslxformValue : null;
                }

                if (lastEsriWebbackURL.startsWith("/")) {
                    lastEsriWebbackURL = "file://" + ezCachePath + lastEsriWebbackURL;
                } else {
                    lastEsriWebbackURL = "file://" + ezCachePath + "/" + lastEsriWebbackURL;
                }
            }

            EZMaxWebActivity.dataSelectWebView.loadUrl(lastEsriWebbackURL);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void filterList(final String FilterDataSource, final JSONObject currentBounds){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMapviewProgressbar.getVisibility()==View.GONE){
                    mMapviewProgressbar.setVisibility(View.VISIBLE);
                }
            }
        });
        try {
            mFilterDataSource = FilterDataSource;
            JSONObject resultJson = new JSONObject();

            Iterator<String> Extentkeys = mCurrentBounds.keys();
            Iterator<String> CurrentPositionKeys = currentBounds.keys();

            while (Extentkeys.hasNext()) {
                String key = Extentkeys.next();
                resultJson.put(key, mCurrentBounds.get(key));
            }
            while (CurrentPositionKeys.hasNext()) {
                String key = CurrentPositionKeys.next();
                resultJson.put(key, currentBounds.get(key));
            }

            String CurrentFilterOnBoundsChanged = "onBoundsChangedWithFilter(eval.call(window, "+mOnBoundsChanged.get(FilterDataSource)+")("+ resultJson.toString() +" ));";
            String fliterURL = "javascript:if(window.emmiface){window.emmiface."+ CurrentFilterOnBoundsChanged + "}";
            EZMaxWebActivity.dataSelectWebView.loadUrl(fliterURL);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void redoListSearch(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String searchInputStr = mSearchInput.getText().toString();
                    performSearch(searchInputStr);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private Envelope getCurrentSeverSPExtent(){
        Point point1_Compare = new Point(0, 0);
        // create envelope
        Envelope getBounds = new Envelope(point1_Compare, 0.0, 0.0);
        try {
            //1. get current viewpoint
            Viewpoint cVp = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY);
            getBounds = cVp.getTargetGeometry().getExtent();

            //2. project to server SR
            Point ptMin = (Point) GeometryEngine.project(new Point(getBounds.getXMin(), getBounds.getYMin(), mMapView.getSpatialReference()), SpatialReference.create(mSpatialReference));
            double  sers_lat_ymin=ptMin.getY();
            double  sers_lng_xmin=ptMin.getX();
            Point  ptMax = (Point) GeometryEngine.project(new Point(getBounds.getXMax(), getBounds.getYMax(), mMapView.getSpatialReference()), SpatialReference.create(mSpatialReference));
            double  sers_lat_ymax=ptMax.getY();
            double  sers_lng_xmax=ptMax.getX();

            //3. create a new envelope to return
            getBounds = new Envelope(sers_lng_xmin, sers_lat_ymin, sers_lng_xmax, sers_lat_ymax, SpatialReference.create(mSpatialReference));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return  getBounds;
    }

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

    /*
     *	<p>
     *	Map activity with offline map support: map tiles can be downloaded per site and shown
     *	as base layers when offline.
     *	</p>
     *  
     *  @see android.support.v4.app.FragmentActivity
     */

	/**
     * Setup the map offline download UI
     * @param siteitem selected site
     */
    private void configDownloadGrid( SiteItem siteitem)
    {
        // Any exception stops the remaining steps, for example a site id missing from the
        // coordinate or timestamp maps. Views already hidden stay hidden, and only the graphics
        // added so far are shown.
        try
        {
            // Clearing first keeps repeated calls from stacking graphics from the previous site or
            // adding the same overlay to the map view twice.
            clearAndRemoveAllDownloadLayers();

            // hide all buttons
            mLocateButton.setVisibility(View.GONE);
            mSearchView.setVisibility(View.GONE);
            mRefreshMapButton.setVisibility(View.GONE);
            mRefreshMapButton_Landscape.setVisibility(View.GONE);

            mSelectLayer.setVisible(true);
            mDownloadLayer.setVisible(true);
            mGrayedLayer.setVisible(true);
            mDownloadUILayer.setVisible(true);

            // select site item
            String sitetitle = siteitem.getSiteTitle(); // get site title
            String siteId = siteitem.getSiteId(); // get site id

            isDownloadMode = true;
            mNavigateDrawer.closeDrawer(Gravity.LEFT); // close menu
            mOfflineDownloadButtons.setVisibility(View.VISIBLE); // show all buttons

            // set symbol styles
            SimpleLineSymbol selectOutlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.GRAY, 2);
            SimpleFillSymbol selectSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.TRANSPARENT, selectOutlineSymbol);
            SimpleFillSymbol updateSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.parseColor("#cc66b2ff"),
                    new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT,0));

            // get offline site block coordinates
            JSONArray siteblockdetails = (JSONArray) mMapJsonObject.getOfflineSitesCoordinates().get(siteId);
            for (int i = 0; i < siteblockdetails.length(); i++) {
                ArrayList<String> sitecoordinates = new ArrayList<>();
                JSONObject blocks = siteblockdetails.getJSONObject(i);
                sitecoordinates.add(blocks.optString("xmin"));
                sitecoordinates.add(blocks.optString("ymin"));
                sitecoordinates.add(blocks.optString("xmax"));
                sitecoordinates.add(blocks.optString("ymax"));
                // get a polygon geometry projected to the map's spatial reference
                PointCollection mPolygon6 = getRect(sitecoordinates);
                Polygon polygon = new Polygon(mPolygon6);
                final Graphic newGP = new Graphic(polygon, selectSymbol); // add graphics with symbology
                newGP.getAttributes().put("SITEID", siteId); // add attributes to graphics
                newGP.getAttributes().put("BLOCKID", blocks.optString("blockid"));
                mSelectLayer.getGraphics().add(newGP); // add graphics to graphics overlay

                String tiledLayerName = siteId + "-" + blocks.optString("blockid");
                // The expected package name is "<siteId>-<blockid>". Its extension follows
                // isVectorOnline: .vtpk for vector packages, .tpk otherwise.
                String tiledLayerFileName = isVectorOnline ? (tiledLayerName + ".vtpk") : (tiledLayerName + ".tpk");

                File offlineMapdbDirectory = mMapJsonObject.getMapFolder(siteId);
                if(offlineMapdbDirectory!=null && mMapJsonObject.checkFileExists(offlineMapdbDirectory,tiledLayerFileName)) {
                    // A block counts as current only when the timestamp saved under its layer name
                    // equals the site's timestamp. A missing preference reads as an empty string,
                    // so that block is marked for update. Blocks with no file on disk get no
                    // status graphic, only the outline in mSelectLayer.
                    if (mMapJsonObject.getOfflineSiteTimestamp().get(siteId).equals(mAppPrefs.getString(tiledLayerName,""))) {
                        SimpleFillSymbol downloadSymbol1 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(179,169,169,169),
                                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT,0));
                        // Downloaded blocks go to mDownloadUILayer, not mDownloadLayer, so
                        // setDownloadButtonText does not count them.
                        final Graphic newGP1 = new Graphic(polygon, downloadSymbol1);
                        newGP1.getAttributes().put("STATUS","DOWNLOADEDED"); // downloaded
                        mDownloadUILayer.getGraphics().add(newGP1); // add graphics to graphics overlay

                        // check icon
                        Bitmap map_check_icon = BitmapFactory.decodeResource(getResources(), R.drawable.mapcheck);
                        // get() blocks until the symbol is built, so the icon exists before its
                        // graphic is added.
                        PictureMarkerSymbol pms2 = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(getResources(), map_check_icon)).get();
                        pms2.setWidth(30);
                        pms2.setHeight(30);
                        pms2.setOffsetX(-15);
                        pms2.setOffsetY(15);

                        // The icon is anchored at the block's (xmax, ymin) corner. The -15/15
                        // offset shifts the 30-size marker by half its width and height, so it
                        // sits against that corner instead of being centered on it.
                        Point pt2 = new Point(Double.valueOf(sitecoordinates.get(2)), Double.valueOf(sitecoordinates.get(1)),
                                SpatialReference.create(mSpatialReference));
                        Point pt3 = (Point) GeometryEngine.project(pt2, mMapView.getSpatialReference());

                        final Graphic newGP2 = new Graphic(pt3, pms2); // add graphics with symbology
                        newGP2.getAttributes().put("STATUS","");
                        mDownloadUILayer.getGraphics().add(newGP2); // add graphics to graphics overlay
                    } else {
                        SimpleFillSymbol downloadSymbol2 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(179,25,94,168),
                                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT,0));
                        final Graphic newGD1 = new Graphic(polygon, downloadSymbol2);
                        newGD1.getAttributes().put("SITEID", siteId); // add attributes to graphics
                        newGD1.getAttributes().put("BLOCKID", blocks.optString("blockid"));
                        newGD1.getAttributes().put("STATUS","UPDATE");
                        // Only blocks that need an update land in mDownloadLayer, each with SITEID
                        // and BLOCKID. Its graphic count is the number shown on the download
                        // button.
                        mDownloadLayer.getGraphics().add(newGD1); // add graphics to graphics overlay

                        // update icon
                        Bitmap update_icon = BitmapFactory.decodeResource(getResources(), R.drawable.mapcloud);
                        PictureMarkerSymbol pms2 = (PictureMarkerSymbol) PictureMarkerSymbol.createAsync(new BitmapDrawable(getResources(), update_icon)).get();
                        pms2.setWidth(30);
                        pms2.setHeight(30);
                        pms2.setOffsetX(-15);
                        pms2.setOffsetY(15);

                        Point pt2 = new Point(Double.valueOf(sitecoordinates.get(2)), Double.valueOf(sitecoordinates.get(1)),
                                SpatialReference.create(mSpatialReference));
                        Point pt3 = (Point) GeometryEngine.project(pt2, mMapView.getSpatialReference());

                        final Graphic newGn3 = new Graphic(pt3, pms2); // add graphics with symbology
                        newGn3.getAttributes().put("STATUS","");
                        mDownloadUILayer.getGraphics().add(newGn3); // add graphics to graphics overlay
                    }
                }
            }

            // Overlays are added in draw order, and later ones paint over earlier ones. The gray
            // mask ends on top, and the status icons sit above the block fills. Only the select
            // and download UI overlays are registered in gonMapping.
            gonMapping.put("Offline Select Layer", mSelectLayer);
            mMapView.getGraphicsOverlays().add(mSelectLayer); // add to map view

            mMapView.getGraphicsOverlays().add(mDownloadLayer);
            gonMapping.put("Offline Download UI Layer", mDownloadUILayer);
            mMapView.getGraphicsOverlays().add(mDownloadUILayer); // add to map view

            mMapView.getGraphicsOverlays().add(mGrayedLayer); // add to map view

            // get offline full site coordinate
            ArrayList<String> fullcoords = (ArrayList<String>) mMapJsonObject.getOfflineSiteCoordinates().get(siteId);
            PointCollection mPolygon = getRect(fullcoords);
            Polygon fullArea = new Polygon(mPolygon);
            SimpleFillSymbol grayedoutSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.parseColor("#80d3d3d3"),
                    new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.TRANSPARENT, 2));

            // West
            Envelope mapExtent = mMapView.getMap().getBasemap().getBaseLayers().get(0).getFullExtent();
            Point mCFClient = new Point(mapExtent.getXMin(), mapExtent.getYMin(), mMapView.getSpatialReference());
            // The mask is four rectangles around the site's full extent, reaching out to the first
            // base layer's full extent. West and East span the whole height, South and North only
            // the site's width. Example: a site at x 100..200, y 50..80 in a map of 0..1000 by
            // 0..500 gives West 0..100 by 0..500, South 100..200 by 0..50, East 200..1000 by
            // 0..500 and North 100..200 by 80..500.
            Point mCFServer = new Point(fullArea.getExtent().getXMin(), mapExtent.getYMax(), mMapView.getSpatialReference());
            Envelope mCF = new Envelope(mCFClient,mCFServer);
            Graphic graphic_cf = new Graphic(mCF, grayedoutSymbol);

            // South
            Point mWSClient = new Point(fullArea.getExtent().getXMin(), mapExtent.getYMin(), mMapView.getSpatialReference());
            Point mWSServer = new Point(fullArea.getExtent().getXMax(), fullArea.getExtent().getYMin(), mMapView.getSpatialReference());
            Envelope mWS = new Envelope(mWSClient,mWSServer);
            Graphic graphic_ws = new Graphic(mWS, grayedoutSymbol);

            // East
            Point mBFClient = new Point(fullArea.getExtent().getXMax(), mapExtent.getYMin(), mMapView.getSpatialReference());
            Point mBFServer = new Point(mapExtent.getXMax(), mapExtent.getYMax(), mMapView.getSpatialReference());
            Envelope mBF = new Envelope(mBFClient,mBFServer);
            Graphic graphic_bf = new Graphic(mBF, grayedoutSymbol);

            // North
            Point mEFClient = new Point(fullArea.getExtent().getXMin(), fullArea.getExtent().getYMax(), mMapView.getSpatialReference());
            Point mEFServer = new Point(fullArea.getExtent().getXMax(), mapExtent.getYMax(), mMapView.getSpatialReference());
            Envelope mEF = new Envelope(mEFClient,mEFServer);
            Graphic graphic_ef = new Graphic(mEF, grayedoutSymbol);

            mGrayedLayer.getGraphics().add(graphic_cf);
            mGrayedLayer.getGraphics().add(graphic_ws);
            mGrayedLayer.getGraphics().add(graphic_bf);
            mGrayedLayer.getGraphics().add(graphic_ef);

            // update download button text
            setDownloadButtonText();

            // zoom to site
            PointCollection mPolygon2 = getRect((ArrayList<String>) mMapJsonObject.getOfflineSiteCoordinates().get(siteId));
            Polygon zoomArea = new Polygon(mPolygon2);
            EnvelopeBuilder mbuilder = new EnvelopeBuilder(zoomArea.getExtent());
            // Scales the extent by 1.2 around its center, leaving a 10% margin on each side. A
            // site 100 units wide shows as 120 units.
            mbuilder.expand(1.2);
            Viewpoint mviewpoint = new Viewpoint(mbuilder.getExtent());
            mMapView.setViewpointAsync(mviewpoint);

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Helper method to get a PointCollection from an arraylist of coordinates
     */
    private PointCollection getRect(ArrayList<String> mCoordinates) {
        PointCollection mPoints = new PointCollection(mMapView.getSpatialReference());
        try
        {
            // Expects four strings ordered xmin, ymin, xmax, ymax in the mSpatialReference system,
            // and projects each corner into the map view's reference. Points are added only after
            // all four are projected, so any parse or projection failure returns an empty
            // collection.
            Point pt1 = new Point(Double.valueOf(mCoordinates.get(0)), Double.valueOf(mCoordinates.get(1)),
                    SpatialReference.create(mSpatialReference));

            Point pt2 = (Point) GeometryEngine.project(pt1, mMapView.getSpatialReference());
            Point pt3 = new Point(Double.valueOf(mCoordinates.get(2)), Double.valueOf(mCoordinates.get(1)),
                    SpatialReference.create(mSpatialReference));

            Point pt4 = (Point) GeometryEngine.project(pt3, mMapView.getSpatialReference());
            Point pt5 = new Point(Double.valueOf(mCoordinates.get(0)), Double.valueOf(mCoordinates.get(3)),
                    SpatialReference.create(mSpatialReference));

            Point pt6 = (Point) GeometryEngine.project(pt5, mMapView.getSpatialReference());
            Point pt7 = new Point(Double.valueOf(mCoordinates.get(2)), Double.valueOf(mCoordinates.get(3)),
                    SpatialReference.create(mSpatialReference));
            Point pt8 = (Point) GeometryEngine.project(pt7, mMapView.getSpatialReference());

            mPoints.add(pt2);
            // Corners are added in ring order (xmin,ymin), (xmax,ymin), (xmax,ymax), (xmin,ymax).
            // Adding pt6 before pt8 would give a self-crossing bow-tie polygon.
            mPoints.add(pt4);
            mPoints.add(pt8);
            mPoints.add(pt6);
        } catch (Exception e){
            e.printStackTrace();
        }

        return mPoints;
    }

    /**
     * Update the download button text with the number of sections to download
     */
    private void setDownloadButtonText() {
        // The singular text is used for 0 and 1 sections, the plural text from 2 upward.
        if(mDownloadLayer.getGraphics().size()<=1) {
            mOfflineDownloadTilesButton.setText(String.format(getString(R.string.map_offline_download_section), mDownloadLayer.getGraphics().size() + ""));
        } else {
            mOfflineDownloadTilesButton.setText(String.format(getString(R.string.map_offline_download_sections), mDownloadLayer.getGraphics().size() + ""));
        }
    }

    /** clear and remove all download graphics overlays from the map view */
    private void clearAndRemoveAllDownloadLayers() {
        mSelectLayer.getGraphics().clear();
        mDownloadLayer.getGraphics().clear();
        mDownloadUILayer.getGraphics().clear();
        mGrayedLayer.getGraphics().clear();

        mMapView.getGraphicsOverlays().remove(mSelectLayer);
        mMapView.getGraphicsOverlays().remove(mDownloadLayer);
        mMapView.getGraphicsOverlays().remove(mDownloadUILayer);
        mMapView.getGraphicsOverlays().remove(mGrayedLayer);
    }

    /** set the hamburger icon and download icon to their update images */
    public void updateOfflineMapImageView() {
        try
        {
            mSearchMenuImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hamburger_update));
            mOfflineMapDownloadImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.download_update));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Remove the base layers whose id matches the given name.
     * @param mLayerName name of the layer to be removed
     */
    public void removeBaseLayers(String mLayerName) {
        try {
            // Iterates over an array copy so layers can be removed from the live base layer list
            // inside the loop. Every layer whose id matches, ignoring case, is removed, so all
            // tile packages loaded for one site go together.
            Object[] otherLayers = mMapView.getMap().getBasemap().getBaseLayers().toArray();
            for (Object otherLayer : otherLayers) {
                Layer removeLayer = (Layer) otherLayer;
                if (removeLayer.getId().equalsIgnoreCase(mLayerName)) {
                    mMapView.getMap().getBasemap().getBaseLayers().remove(removeLayer);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Load the downloaded offline tile packages of the default site as base layers of the map.
     */
    public void addOtherLayers(int mLayerPosition) {
        try
        {
            File mMapDownload = mMapJsonObject.getMapDownloadFolder();
            // list() gives null when the folder is not a readable directory. The loop then throws,
            // and the catch ends the method with nothing added.
            final String[] mapFolderList = mMapDownload.list();

            for (String siteId : mapFolderList) {
                // Folders with these names are not sites and are skipped.
                if (!siteId.equalsIgnoreCase("EMMOfflineGeoDB") && !siteId.equalsIgnoreCase("basemap")) {
                    // Only the site stored as OfflineDefaultSite is loaded, and with no default
                    // set nothing is added. Every file in that site's folder is opened as a tile
                    // cache, vector or raster depending on isVectorOffline.
                    String defaultsiteId = mAppPrefs.getString("OfflineDefaultSite", "");
                    if(defaultsiteId.length()>0) {
                        if(defaultsiteId.equalsIgnoreCase(siteId)) {
                            // we do have downloaded offline tiles in the map folder
                            File file = new File(mMapDownload.getAbsolutePath() + "/" + siteId);
                            for (String tileName : file.list()) {
                                File path = new File(file.getAbsolutePath() + "/" + tileName);
                                if (isVectorOffline) {
                                    VectorTileCache tileCache = new VectorTileCache(path.getAbsolutePath());
                                    ArcGISVectorTiledLayer tiledLayer = new ArcGISVectorTiledLayer(tileCache);
                                    // All tile layers of a site share the site id as their layer
                                    // id, which is what removeBaseLayers matches.
                                    tiledLayer.setId(siteId);
                                    mMapView.getMap().getBasemap().getBaseLayers().add(tiledLayer);
                                } else {
                                    TileCache tileCache = new TileCache(path.getAbsolutePath());
                                    ArcGISTiledLayer tiledLayer = new ArcGISTiledLayer(tileCache);
                                    tiledLayer.setId(siteId);
                                    mMapView.getMap().getBasemap().getBaseLayers().add(tiledLayer);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Check whether any site has an update. If none has, restore the default hamburger and
     * download icons.
     */
    private void updateSiteMenu() {
        boolean isUpdateAvailable = false;
        for (int i = 0; i < mOfflineSiteListView.getCount(); i++) {
            SiteItem itemObj = (SiteItem) mOfflineSiteListView.getItemAtPosition(i);
            // getSiteCount holds the site's status text here. Any site whose status is "update",
            // ignoring case, keeps the update icons.
            String sitestatus = itemObj.getSiteCount();
            if(sitestatus.equalsIgnoreCase("update")) {
                isUpdateAvailable = true;
                break;
            }
        }

        // This only restores the default icons. The update icons are set by
        // updateOfflineMapImageView.
        if(!isUpdateAvailable) {
            mOfflineMapDownloadImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.download));
            mSearchMenuImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hamburger));
        }
    }

    /** Populate & initialize the expandable lists */
    private void initExpandList() {
        try {
            //============ProjectsList View==================
            mExpandableList = (ExpandableListView) mNavigateView.findViewById(R.id.nav_expand_list);
            mExpandableListAdapter = new ExpandableListAdapter(mContext, mListDataHeader, mListChildData, mListChildImage, mListImageHeader);
            mExpandableList.setAdapter(mExpandableListAdapter);

            // notify dataset change to display initial list
            mExpandableListAdapter.notifyDataSetChanged();

            //==========ESRI Project List View===================
            mExpandableListDownloadMode = (ExpandableListView) findViewById(R.id.nav_expand_list_download_mode);
            // Both lists share the child data and images and differ only in their header lists.
            // The download mode list is looked up in the activity layout, not in the navigation
            // view.
            mExpandableListAdapterDownloadMode = new ExpandableListAdapter(mContext, mEsriDataHeader, mListChildData, mListChildImage, mListImageHeader);
            mExpandableListDownloadMode.setAdapter(mExpandableListAdapterDownloadMode);
            mExpandableListAdapterDownloadMode.notifyDataSetChanged();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fetches the shared basemap, then every block of the site that is new or outdated, then the
     * site's geodatabases, updating the list row's progress as it goes. Map and adapter changes
     * are posted to the UI thread. Any exception stops the remaining steps and is only printed.
     */
    private void downloadOfflineTiles(final SiteItem siteItem) {
        try {
            SiteListAdapter adapterTemp = (SiteListAdapter) mOfflineSiteListView.getAdapter();
            File downloadFolder = mMapJsonObject.getMapDownloadFolder();
            final File geoFolder = mMapJsonObject.getMapGeoFolder();
            File basemapFolder = mMapJsonObject.getMapBasemapFolder();

            String downloadMapUrl = "";
            // The leading "/" check keeps exactly one slash between host and action. Both "/a" and
            // "a" give "<host>/a". The same rule applies to the next two URLs.
            if (mMapJsonObject.getOfflineMapDefs().optString("download_maptpk_action").startsWith("/"))
                downloadMapUrl = mHttpStr + mHostUrl + mMapJsonObject.getOfflineMapDefs().optString("download_maptpk_action");
            else
                downloadMapUrl = mHttpStr + mHostUrl + "/" + mMapJsonObject.getOfflineMapDefs().optString("download_maptpk_action");

            String geoDownloadUrl = "";
            if (mMapJsonObject.getOfflineMapDefs().optString("download_geodatabase_action").startsWith("/"))
                geoDownloadUrl = mHttpStr + mHostUrl + mMapJsonObject.getOfflineMapDefs().optString("download_geodatabase_action");
            else
                geoDownloadUrl = mHttpStr + mHostUrl + "/" + mMapJsonObject.getOfflineMapDefs().optString("download_geodatabase_action");

            String basemapDownloadUrl = "";
            if (mMapJsonObject.getOfflineMapDefs().optString("download_basemap_action").startsWith("/"))
                basemapDownloadUrl = mHttpStr + mHostUrl + mMapJsonObject.getOfflineMapDefs().optString("download_basemap_action");
            else
                basemapDownloadUrl = mHttpStr + mHostUrl + "/" + mMapJsonObject.getOfflineMapDefs().optString("download_basemap_action");

            // The basemap URL carries only the token, with no jsonParam, so the same basemap is
            // requested for every site.
            basemapDownloadUrl += "?token=" + mServerToken;

            // The graphics are copied into an array so this loop works on a snapshot. Downloaded
            // graphics are removed from mDownloadLayer later, so they drop out of the next call's
            // snapshot.
            Graphic[] gssArr = mDownloadLayer.getGraphics().toArray(new Graphic[mDownloadLayer.getGraphics().size()]);

            double totalSites = 0;
            HashMap<String, String> siteMap = new HashMap<String, String>();
            HashMap<String, Graphic> siteGraphic = new HashMap<String, Graphic>();
            for (Graphic graphic : gssArr) {
                JSONObject jsonObj = new JSONObject();
                final Map<String, Object> geoAttrs = graphic.getAttributes();
                // Each pending graphic must carry SITEID and BLOCKID attributes. The key
                // "siteId-blockId" (for example "S1-7") names the preference entry, the zip file
                // and the tile package.
                String siteId = geoAttrs.get("SITEID").toString();
                String blockId = geoAttrs.get("BLOCKID").toString();
                jsonObj.put("siteid", siteId);
                jsonObj.put("blockid", blockId);
                siteGraphic.put(siteId + "-" + blockId, graphic);
                String finalUrl = downloadMapUrl + "?jsonParam=" + Uri.encode(jsonObj.toString()) + "&token=" + mServerToken;
                // download blocks never fetched before, or whose stored timestamp is outdated
                if (mAppPrefs.getString(siteId + "-" + blockId, "").length() == 0) {
                    siteMap.put(siteId + "-" + blockId, finalUrl);
                } else {
                    if (!mMapJsonObject.getOfflineSiteTimestamp().get(siteId).equals(mAppPrefs.getString(siteId + "-" + blockId, "")))
                        siteMap.put(siteId + "-" + blockId, finalUrl);
                }
            }

            if (siteMap.size() > 0) {
                // Only when resetting the area in connection mode 0, and only when some block is
                // queued, the site's existing base layer (id equal to the site id) is removed so
                // the fresh tiles replace it.
                if (isResetArea) {
                    if (mConnectionMode == 0) {
                        Layer[] layers = mMapView.getMap().getBasemap().getBaseLayers().toArray(new Layer[mMapView.getMap().getBasemap().getBaseLayers().size()]);
                        for (final Layer layer : layers) {
                            if (layer.getId().equalsIgnoreCase(siteItem.getSiteId())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.getMap().getBasemap().getBaseLayers().remove(layer);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // The basemap is fetched on every call, whether or not any block is queued.
            if (gridDownload(basemapFolder, "basemap", basemapDownloadUrl)) {
                File basemapFile = EZMaxMediaUtil.unzipEMMDb(basemapFolder.getAbsolutePath() + "/" + "basemap.zip", basemapFolder.getAbsolutePath());
                // The zip is deleted after unzipping, whether or not the unzip returned a file.
                new File(basemapFolder.getAbsolutePath() + "/" + "basemap.zip").delete();
                if (basemapFile != null) {
                    if (mMapJsonObject.getConnectionMode() == 0) {
                        if (mMapJsonObject.isVector()) {
                            VectorTileCache localVectorTileCache = new VectorTileCache(downloadFolder.getAbsolutePath() + "/" + "basemap.vtpk");
                            final ArcGISVectorTiledLayer localTiledLayer = new ArcGISVectorTiledLayer(localVectorTileCache);
                            localTiledLayer.setId("Basemap");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Index 0 keeps the basemap at the bottom of the base layers,
                                    // so site tile layers appended later draw above it.
                                    mMapView.getMap().getBasemap().getBaseLayers().add(0, localTiledLayer);
                                }
                            });
                        } else {
                            TileCache localTileCache = new TileCache(downloadFolder.getAbsolutePath() + "/" + "basemap.tpk");
                            final ArcGISTiledLayer localTiledLayer = new ArcGISTiledLayer(localTileCache);
                            localTiledLayer.setId("Basemap");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMapView.getMap().getBasemap().getBaseLayers().add(0, localTiledLayer);
                                }
                            });
                        }
                    }
                }
            }

            for (Map.Entry<String, String> currSiteUrl : siteMap.entrySet()) {
                String siteKey = currSiteUrl.getKey();
                // The key is split at the first "-", so a site id must not contain "-", while a
                // block id may. For example, "S1-7" gives site "S1" and block "7".
                String currSiteId = siteKey.substring(0, siteKey.indexOf("-"));
                String userTiles = siteKey.substring(siteKey.indexOf("-") + 1);

                if (gridDownload(downloadFolder, siteKey, currSiteUrl.getValue())) {
                    totalSites++;
                    ArrayList<String> geoIdList = mMapJsonObject.getOfflineSiteGeoDB().get(siteItem.getSiteId());
                    // Progress counts the blocks queued in this call plus every geodatabase listed
                    // for the site, whether or not it needs downloading. With 3 blocks and 2
                    // geodatabases, the second finished download gives 2 / 5 * 100 = 40.00 %.
                    // totalSites is a double so the division is not truncated to an integer.
                    double percStatus = (totalSites / (siteMap.size() + geoIdList.size())) * 100;
                    siteItem.setSiteCount(String.format("%.2f", percStatus) + " %");
                    // Alpha 00 makes this colour fully transparent.
                    siteItem.setSiteCountColor("#00FFFFFF");
                    siteItem.setProgressPercentage(percStatus);

                    // The first site to finish any download becomes the default offline site and
                    // is toggled on.
                    if (mAppPrefs.getString("OfflineDefaultSite", "").length() == 0) {
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString("OfflineDefaultSite", siteItem.getSiteId());
                        editor.commit();
                        siteItem.setIsSiteToggle(true);
                    }
                    updateSiteListView(adapterTemp);

                    String siteZipName = siteKey + ".zip";
                    // Each site's blocks unpack into downloadFolder/<siteId>, for example
                    // S1/S1-7.tpk.
                    File ezUpdateLibDirectory = new File(downloadFolder.getAbsolutePath() + "/" + currSiteId);
                    if (!ezUpdateLibDirectory.exists()) {
                        ezUpdateLibDirectory.mkdirs();//directory is created;
                    }
                    File defFile = EZMaxMediaUtil.unzipEMMDb(downloadFolder.getAbsolutePath() + "/" + siteZipName, ezUpdateLibDirectory.getAbsolutePath());
                    new File(downloadFolder.getAbsolutePath() + "/" + siteZipName).delete();
                    if (defFile != null) {
                        // The timestamp is saved only when unzipping produced a file. A block
                        // whose unzip failed stays queued on the next call.
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString(siteKey, mMapJsonObject.getOfflineSiteTimestamp().get(siteItem.getSiteId()));
                        editor.commit();
                    }

                    if (defFile != null) {
                        String defaultOfflineSite = mAppPrefs.getString("OfflineDefaultSite", "");
                        // Tile layers are added to the map only for the default offline site.
                        // Other sites are downloaded but not displayed here.
                        if (defaultOfflineSite.length() > 0 && defaultOfflineSite.equalsIgnoreCase(siteItem.getSiteId())) {
                            // isVectorOnline chooses between the .vtpk vector package and the .tpk
                            // raster package of the same block.
                            if (isVectorOnline) {
                                String vtFileName = siteKey + ".vtpk";
                                File statFolder = new File(downloadFolder.getAbsolutePath() + "/" + currSiteId);
                                File localTileFile = new File(statFolder.getAbsolutePath() + "/" + vtFileName);
                                VectorTileCache localVectorTileCache2 = new VectorTileCache(localTileFile.getAbsolutePath());
                                final ArcGISVectorTiledLayer localTiledLayer2 = new ArcGISVectorTiledLayer(localVectorTileCache2);
                                localTiledLayer2.setId(currSiteId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.getMap().getBasemap().getBaseLayers().add(localTiledLayer2);
                                    }
                                });
                            } else {
                                String tileFileName = siteKey + ".tpk";
                                File statFolder = new File(downloadFolder.getAbsolutePath() + "/" + currSiteId);
                                File localTileFile = new File(statFolder.getAbsolutePath() + "/" + tileFileName);
                                TileCache localTileCache2 = new TileCache(localTileFile.getAbsolutePath());
                                final ArcGISTiledLayer localTiledLayer2 = new ArcGISTiledLayer(localTileCache2);
                                localTiledLayer2.setId(currSiteId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMapView.getMap().getBasemap().getBaseLayers().add(localTiledLayer2);
                                    }
                                });
                            }
                        }
                        // The finished block's graphic moves from the pending layer to the UI
                        // layer as a grey fill with a zero-width outline.
                        Graphic siteGraphic1 = siteGraphic.get(siteKey);
                        Polygon siteGeometry = (Polygon) siteGraphic1.getGeometry();
                        // This is an ARGB colour: alpha 0xCC is 204/255, about 80% opaque grey.
                        SimpleFillSymbol symb = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.parseColor("#CCA9A9A9"),
                                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, 0, 0));
                        Graphic siteGraphic2 = new Graphic(siteGeometry, symb);
                        siteGraphic2.getAttributes().put("STATUS", "DOWNLOADEDED");
                        mDownloadLayer.getGraphics().remove(siteGraphic1);
                        mDownloadUILayer.getGraphics().add(siteGraphic2);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDownloadButtonText();
                            }
                        });
                    }
                }
            }

            HashMap<String, String> geoDBMap = new HashMap<String, String>();
            for (int i = 0; i < mMapJsonObject.getOfflineSiteGeoDB().get(siteItem.getSiteId()).size(); i++) {
                String currSiteId = siteItem.getSiteId();
                String currGeoId = mMapJsonObject.getOfflineSiteGeoDB().get(currSiteId).get(i);
                String currTS = mMapJsonObject.getOfflineGeoDBTS().get(currGeoId);
                JSONObject geoJSON = new JSONObject();
                geoJSON.put("geoId", currGeoId);
                String finalUrl = geoDownloadUrl + "?jsonParam=" + Uri.encode(geoJSON.toString()) + "&token=" + mServerToken;
                // Geodatabase timestamps are stored per site under "GEOTS_<siteId>_<geoId>".
                if (mAppPrefs.getString("GEOTS_" + currSiteId + "_" + currGeoId, "").length() == 0) {
                    geoDBMap.put(currGeoId, finalUrl);
                } else {
                    if (!currTS.equalsIgnoreCase(mAppPrefs.getString("GEOTS_" + currSiteId + "_" + currGeoId, "")))
                        geoDBMap.put(currGeoId, finalUrl);
                }
            }
            // Before any geodatabase is replaced, operational layers whose id matches a folder in
            // geoFolder, or that folder's display name, are removed. addGeoDB then re-adds them,
            // which keeps duplicates off the map.
            if (geoDBMap.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> geoDBList = new ArrayList<String>();
                        for (String geodb : geoFolder.list()) {
                            geoDBList.add(mMapVarsObject.getEsriMapServersDisplayNameMap().containsKey(geodb) ? mMapVarsObject.getEsriMapServersDisplayNameMap().get(geodb) : geodb);
                        }
                        Layer[] layers = mMapView.getMap().getOperationalLayers().toArray(new Layer[mMapView.getMap().getOperationalLayers().size()]);
                        for (Layer layer : layers) {
                            if (geoDBList.contains(layer.getId())) {
                                mMapView.getMap().getOperationalLayers().remove(layer);
                            }
                        }
                    }
                });
            } else {
                // With nothing to fetch for geodatabases, the bar is pushed to 100 directly.
                siteItem.setProgressPercentage(100);
                updateSiteListView(adapterTemp);
            }
            for (Map.Entry<String, String> currSiteUrl : geoDBMap.entrySet()) {
                String geoDBKey = currSiteUrl.getKey();
                if (gridDownload(downloadFolder, geoDBKey, currSiteUrl.getValue())) {
                    totalSites++;
                    ArrayList<String> geoIdList = mMapJsonObject.getOfflineSiteGeoDB().get(siteItem.getSiteId());
                    double percStatus = (totalSites / (siteMap.size() + geoIdList.size())) * 100;
                    siteItem.setSiteCount(String.format("%.2f", percStatus) + " %");
                    siteItem.setSiteCountColor("#00FFFFFF");
                    siteItem.setProgressPercentage(percStatus);

                    if (mAppPrefs.getString("OfflineDefaultSite", "").length() == 0) {
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString("OfflineDefaultSite", siteItem.getSiteId());
                        editor.commit();
                        siteItem.setIsSiteToggle(true);
                    }
                    updateSiteListView(adapterTemp);

                    String geoZipName = geoDBKey + ".zip";
                    // Each geodatabase unpacks into geoFolder/<geoId>. addGeoDB opens the first
                    // file found there.
                    File defFile = EZMaxMediaUtil.unzipEMMDb(downloadFolder.getAbsolutePath() + "/" + geoZipName, geoFolder.getAbsolutePath() + "/" + geoDBKey);
                    new File(downloadFolder.getAbsolutePath() + "/" + geoZipName).delete();
                    if (defFile != null) {
                        SharedPreferences.Editor editor = mAppPrefs.edit();
                        editor.putString("GEOTS_" + siteItem.getSiteId() + "_" + geoDBKey, mMapJsonObject.getOfflineGeoDBTS().get(geoDBKey));
                        editor.commit();
                    }
                }
            }
            // This runs whenever something was queued, even if every download failed.
            if (geoDBMap.size() > 0) {
                addGeoDB();
            }
            // The row then shows "files in site folder / coordinates for the site", for example
            // "4/6". A null folder counts as 0.
            int totalCoordinates = ((JSONArray) mMapJsonObject.getOfflineSitesCoordinates().get(siteItem.getSiteId())).length();
            File siteFolder = mMapJsonObject.getMapFolder(siteItem.getSiteId());
            int siteFolderCount = 0;
            if (siteFolder != null) {
                siteFolderCount = siteFolder.list().length;
            }
            siteItem.setSiteCount(siteFolderCount + "/" + totalCoordinates);
            siteItem.setSiteCountColor("#00FFFFFF");
            siteItem.setProgressVisible(View.GONE);
            updateSiteListView(adapterTemp);
            updateSiteMenu();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the first file of every geoFolder subfolder whose name is in mEsriMapModulesIdArray.
     * Once it loads, one feature layer per table is added to the map and the list data, and stored
     * visibility is applied. The file name without ".geodatabase" is the lookup key for the
     * display name.
     */
    private void addGeoDB() {
        try {
            final File geoFolder = mMapJsonObject.getMapGeoFolder();
            for (final String geoDBFolder : geoFolder.list()) {

                if (mEsriMapModulesIdArray.contains(geoDBFolder)) {
                    // File.list() gives no fixed order, so each folder is expected to hold a
                    // single geodatabase.
                    String[] geoDBNamesArr = new File(geoFolder.getAbsolutePath() + "/" + geoDBFolder).list();
                    if (geoDBNamesArr.length > 0) {
                        final File f = new File(geoDBNamesArr[0]);
                        final String fileName = geoDBNamesArr[0].replace(".geodatabase", "");
                        final String displayName = mEsriMapServersDisplayNameMap.containsKey(fileName) ? mEsriMapServersDisplayNameMap.get(fileName) : fileName;

                        if (!mEsriDataHeader.contains(displayName)) {
                            mEsriDataHeader.add(displayName);
                        }

                        // f holds only the file name, so the full path is folder plus that name.
                        final Geodatabase geoDB = new Geodatabase(geoFolder.getAbsolutePath() + "/" + geoDBFolder + "/" + f);
                        geoDB.loadAsync();
                        geoDB.addDoneLoadingListener(new Runnable() {
                            @Override
                            public void run() {
                                mMapVarsObject.getGeoDBMap().put(fileName, geoDB);
                                final GeodatabaseFeatureTable[] geoDBFeatureTable = geoDB.getGeodatabaseFeatureTables().toArray(new GeodatabaseFeatureTable[geoDB.getGeodatabaseFeatureTables().size()]);
                                final List<FeatureLayer> geoDBFeatureLayerList = new ArrayList<FeatureLayer>();
                                HashMap<String, Bitmap> geoDBImageMap = new HashMap<String, Bitmap>();
                                final List<String> listDataHeader = new ArrayList<String>();
                                final ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
                                for (int i = 0; i < geoDBFeatureTable.length; i++) {
                                    final GeodatabaseFeatureTable gdbTable = geoDBFeatureTable[i];
                                    GeodatabaseFeatureTable currGdbTable = geoDB.getGeodatabaseFeatureTable(gdbTable.getDisplayName());
                                    currGdbTable.loadAsync();
                                    final FeatureLayer fLayer = new FeatureLayer(currGdbTable);
                                    // Every feature layer from one geodatabase gets the same id,
                                    // the display name. Aliases are therefore looked up by
                                    // "layerName_displayName".
                                    fLayer.setId(displayName);
                                    listDataHeader.add(mFeatureLayerAlias.containsKey(fLayer.getName() + "_" + fLayer.getId()) ? mFeatureLayerAlias.get(fLayer.getName() + "_" + fLayer.getId()) : fLayer.getName());
                                    try {
                                        // future.get() blocks this listener until the legend and
                                        // the swatch are ready. If either step throws, no bitmap
                                        // is added, and bitmapList then has fewer entries than
                                        // listDataHeader.
                                        final ListenableFuture<List<LegendInfo>> future = fLayer.fetchLegendInfosAsync();
                                        final List<LegendInfo> legends = future.get();
                                        final Bitmap symbolBitmap = legends.get(0).getSymbol()
                                                .createSwatchAsync(mContext, 0x00FFFFFF).get();
                                        // Legend swatches are scaled to 64x64 pixels for the list.
                                        bitmapList.add(Bitmap.createScaledBitmap(symbolBitmap, 64, 64, true));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mMapView.getMap().getOperationalLayers().add(fLayer);
                                        }
                                    });
                                    geoDBFeatureLayerList.add(fLayer);
                                    // This maps "<folder>_<serviceLayerId>" to the layer name.
                                    mMapVarsObject.getMapGeoDBDisplayNameIDMap().put(geoDBFolder + "_" + gdbTable.getServiceLayerId(), fLayer.getName());
                                }
                                mListChildData.put(displayName, listDataHeader);
                                mListChildImage.put(displayName, bitmapList);
                                String layerCheckbox = "";
                                SharedPreferences prefs2 = EZMapActivity.this.mAppPrefs;
                                // "LayerPref_<displayName>" holds one visibility flag per feature
                                // table, in table order, for example "true,false,true". Entry i
                                // applies to layer i, so the list must not hold more entries than
                                // there are tables.
                                String xx1 = prefs2.getString("LayerPref_" + displayName, "");
                                if (xx1.length() > 0) {
                                    String[] strArr = xx1.split(",");
                                    for (int i = 0; i < strArr.length; i++) {
                                        geoDBFeatureLayerList.get(i).setVisible(Boolean.valueOf(strArr[i]));
                                    }
                                } else {
                                    // On first load every layer is stored as visible. For example,
                                    // 3 layers give "true,true,true".
                                    for (int i = 0; i < geoDBFeatureLayerList.size(); i++) {
                                        if (i != geoDBFeatureLayerList.size() - 1)
                                            layerCheckbox = layerCheckbox + "true,";
                                        else
                                            layerCheckbox = layerCheckbox + "true";
                                    }
                                    SharedPreferences.Editor editor = mAppPrefs.edit();
                                    editor.putString("LayerPref_" + displayName, layerCheckbox);
                                    editor.commit();
                                }
                                mEsriFeatureLayerMap.put(displayName, geoDBFeatureLayerList);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can refresh the adapter.
     */
    private void updateSiteListView(final SiteListAdapter adapterTemp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapterTemp.notifyDataSetChanged();
            }
        });
    }

    /**
     * Saves the download as <folder>/<fileKey>.zip, for example "S1-7.zip". Returns false when the
     * download reports failure or throws.
     */
    private boolean gridDownload(File downloadFolder, String fileKey, String url) {
        boolean defFile = false;
        try {
            defFile = EZMaxHttpUtil.downloadFile(url, downloadFolder.getAbsolutePath() + "/" + fileKey + ".zip");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return defFile;
    }

    /**
     * Gets tables to query for offline geodatabase.
     *
     * @param lstToQuery all feature layers that was loaded into the map
     * @return feature layers to be queried to retrieve record details
     */
    private HashMap<String, GeodatabaseFeatureTable> getOfflineQueryTables(Map<String, GeodatabaseFeatureTable> lstToQuery){
        HashMap<String, GeodatabaseFeatureTable> lstTables = new HashMap<>();

        try {
            String layerName = "";
            boolean isQueryLayer = false;

            for (Map.Entry<String, GeodatabaseFeatureTable> entry : lstToQuery.entrySet()) {
                // Reset for every entry; otherwise a true flag from the previous layer would carry
                // over to one that has no query setting.
                isQueryLayer = false; // initialize every time
                layerName = "";
                // get layer name
                String srcLayerName = entry.getKey();
                // Only names that appear exactly as a value in the display-name map are resolved.
                // The loop below still matches ignoring case, so the first entry whose value
                // matches that way wins.
                if (mMapVarsObject.getMapGeoDBDisplayNameIDMap().containsValue(srcLayerName)) {
                    for (Map.Entry<String, String> entryGeoDBDisplayLookup : mMapVarsObject.getMapGeoDBDisplayNameIDMap().entrySet()) {
                        if (srcLayerName.equalsIgnoreCase(entryGeoDBDisplayLookup.getValue())) {
                            if (mMapVarsObject.getFeatureLayerIDName().containsKey(entryGeoDBDisplayLookup.getValue()))
                                layerName = mMapVarsObject.getFeatureLayerIDName().get(entryGeoDBDisplayLookup.getValue());
                            else
                                layerName = srcLayerName;

                            break;
                        }
                    }
                } else {
                    layerName = srcLayerName;
                }

                // check if service should be queried for
                if (mMapVarsObject.getFeatureLayerToQuery().containsKey(layerName)) {
                    // check if need to query
                    isQueryLayer = mMapVarsObject.getFeatureLayerToQuery().get(layerName);
                }

                // A layer with no entry in the query map is skipped, so only layers explicitly
                // marked true are returned.
                if (isQueryLayer) {
                    // Keyed by the original table key, not the resolved name, so callers can match
                    // results back to the loaded tables.
                    lstTables.put(entry.getKey(), entry.getValue());
                }

            }

        } catch (Exception ex) {
            // On failure the tables gathered so far are still returned, possibly an empty map.
            ex.printStackTrace();
        }

        return lstTables;
    }

    /**
     * Gets the layers that needs to be queried in online services
     *
     * @param lstToQuery all feature layers that was loaded into the map
     * @return feature layers to be queried to retrieve record details
     */
    private HashMap<String, ServiceFeatureTable> getOnlineQueryTables(Map<String, ServiceFeatureTable> lstToQuery){
        HashMap<String, ServiceFeatureTable> lstTables = new HashMap<>();
        // Unlike the offline case, keys are checked as they are, with no display-name resolution.
        for (Map.Entry<String, ServiceFeatureTable> entry : lstToQuery.entrySet()) {
            // check if service should be queried for
            // check if need to query
            if (mMapVarsObject.getFeatureLayerToQuery().containsKey(entry.getKey()) &&
                    mMapVarsObject.getFeatureLayerToQuery().get(entry.getKey())) {
                lstTables.put(entry.getKey(), entry.getValue());
            }

        }
        return lstTables;
    }

    /**
     * Get actual layer name of the specified ArcGIS layer.
     *
     * @param thisLayer data layer in current map instance
     * @return actual layer name of specified layer
     */
    private String getCompareLayerName(Layer thisLayer){
        // Stays empty if the lookup throws, so callers can get "" instead of a name.
        String layerName = "";
        try {
            // check if need to replace name to id
            if (mMapVarsObject.getMapGeoDBDisplayNameIDMap().containsValue(thisLayer.getName())) {
                for (Map.Entry<String, String> entryGeoDBDisplayLookup : mMapVarsObject.getMapGeoDBDisplayNameIDMap().entrySet()) {
                    if (thisLayer.getName().equalsIgnoreCase(entryGeoDBDisplayLookup.getValue())) {
                        if (mMapVarsObject.getFeatureLayerIDName().containsKey(entryGeoDBDisplayLookup.getValue()))
                            layerName = mMapVarsObject.getFeatureLayerIDName().get(entryGeoDBDisplayLookup.getValue());
                        else
                            layerName = thisLayer.getName();

                        break;
                    }
                }
            } else {
                layerName = thisLayer.getName();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return layerName;
    }

    public static boolean isPinClicked() {
        return isPinClicked;
    }

    public static void setIsPinClicked(boolean pIsPinClicked) {
        isPinClicked = pIsPinClicked;
    }

    public static JSONObject getPinClickedJson() {
        return mPinClickedJson;
    }

    public static void setPinClickedJson(JSONObject pPinClickedJson) {
        mPinClickedJson = pPinClickedJson;
    }

    public static String getPinClickedKey() {
        return mPinClickedKey;
    }

    public static void setPinClickedKey(String pPinClickedKey) {
        mPinClickedKey = pPinClickedKey;
    }

    public static String getPinClickedUrl() {
        return mPinClickedUrl;
    }

    public static JSONObject getPinLookup() {
        return mPinLookup;
    }

    public static void setPinLookup(JSONObject pPinLookup) {
        mPinLookup = pPinLookup;
    }

    public static void setMapSavedUrl(String pSavedMapUrl) {
        mMapSavedUrl = pSavedMapUrl;
    }

    public static String getMapSavedUrl() {
        return mMapSavedUrl;
    }
}
