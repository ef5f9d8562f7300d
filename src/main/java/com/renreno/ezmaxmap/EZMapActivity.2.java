package com.renreno.ezmaxmap;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * EZMaxMobile map screen with a sliding detail panel.
 */

public class EZMapActivity extends FragmentActivity {

	// Map View Global Variables
	private MapView mMapView;
	private View mMapMainLayout;

	// Other Global Variables
	private Context mContext = this;
	private Display mDisplay;
	private DisplayMetrics mDisplayMetrics;
	private float mDisplayDensity;
	private SharedPreferences mAppPrefs;
	private String mHostUrl = "";
	private String mServerToken = "";
	private String mHttpStr = "";
	private boolean isPortrait = false;
	private boolean isPerformSearch = false;

	private EZMapGPSTracker mGPSTracker;
	private ProgressBar mMapviewProgressbar;
	private ProgressBar mDetailWebviewProgressbar;

	// Map Detail Views
	private SlidingUpPanelLayout mDetailSlideUp;
	private WebView mDetailWebview;
	private LinearLayout mDetailWebViewLayout;
	private LinearLayout mDetailSlideUpLayout;
	private LinearLayout mDetailSlideUpDragAnchorLayout;
	private LinearLayout mDetailSlideUpDragExpandLayout;
	private RelativeLayout mDragHandleView;
	private LinearLayout mDragExpandView;
	private ImageView mDragViewDownButton;
	private ImageView mDragViewSearchButton;
	private TextView mDragViewSearchText;
	private TextView mDragViewTitle;
	private ImageView mDragViewHandleButton;
	private RelativeLayout mMapViewContainer;

	// Navigation Views
	private DrawerLayout mNavigateDrawer;
	private NavigationView mNavigateView;

	// Search Views
	private LinearLayout mSearchView;
	private ImageView mSearchBarcode;
	private ImageView mSearchClear;
	private ImageView mSearchMenuImageView;
	private EZMapSearchInputView mSearchInput;

	// Buttons
	private ImageButton mLayerButtonForDownloadMode;
	private ImageButton mLocateButton;

	// Button Views
	private Button mRefreshMapButton_Landscape;
	private Button mRefreshMapButton;
	private Button mOfflineMapDownloadButton;
	private Button mOfflineMapBackButton;
	private Button mOfflineDownloadTilesButton;
	private Button mOfflineCancelTilesButton;
	private LinearLayout mOfflineDownloadList;
	private LinearLayout mOfflineMapDownloadLayout;
	private LinearLayout mOfflineMapBackLayout;
	private LinearLayout mOfflineDownloadButtons;
	private LinearLayout mLayerDownloadModeLayout;
	private ListView mOfflineSiteListView;

	// Workspace Global Variable
	private EZMaxDBHelper mDBHelper;

	// Map Display Mode
	private int mConnectionMode;

	private ImageView mOfflineMapDownloadImageView;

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
}
