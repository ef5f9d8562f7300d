package com.renreno.ezmaxmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.zxing.client.android.CaptureActivity;
import com.renreno.ezmaxandroid.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen that combines the map view, the search bar, the detail slide-up panel, the layer
 * drawer and offline tile download. The listeners that drive all of these are attached in
 * implementListeners.
 */
public class EZMapActivity extends FragmentActivity {

	private ProgressBar mMapviewProgressbar;
	private ImageButton mLocateButton;
	private Button mRefreshMapButton;
	private Button mRefreshMapButton_Landscape;
	private ImageView mSearchMenuImageView;
	private EZMapSearchInputView mSearchInput;
	private ImageView mSearchClear;
	private ImageView mSearchBarcode;
	private LinearLayout mSearchView;
	private LinearLayout mDetailSlideUpLayout;
	private SlidingUpPanelLayout mDetailSlideUp;
	private LinearLayout mDragExpandView;
	private RelativeLayout mDragHandleView;
	private ImageView mDragViewDownButton;
	private ImageView mDragViewSearchButton;
	private TextView mDragViewSearchText;
	private LinearLayout mDetailSlideUpDragAnchorLayout;
	private LinearLayout mDetailSlideUpDragExpandLayout;
	private DrawerLayout mNavigateDrawer;
	private ImageButton mLayerButtonForDownloadMode;
	private ExpandableListView mExpandableList;
	private Button mOfflineMapDownloadButton;
	private Button mOfflineMapBackButton;
	private LinearLayout mOfflineMapDownloadLayout;
	private LinearLayout mLayerDownloadModeLayout;
	private LinearLayout mOfflineMapBackLayout;
	private LinearLayout mOfflineDownloadButtons;
	private ListView mOfflineSiteListView;
	private LinearLayout mOfflineDownloadList;
	private Button mOfflineDownloadTilesButton;
	private Button mOfflineCancelTilesButton;
	private MapView mMapView;

	private SharedPreferences mAppPrefs;
	private EZMapJsonObject mMapJsonObject;
	private OnFocusChangeListener mFocusChangeListener;
	private boolean mIsFocused;
	private float mX1;
	private float mY1;

	private Context mContext = this;
	private float mDisplayDensity;
	/**
	 * Until this is set, the landscape branches are the ones used.
	 */
	private boolean isPortrait = false;
	/**
	 * When set, the drag handle shows the search button as well as the text. The text is shown in
	 * either case.
	 */
	private boolean isPerformSearch = false;
	private boolean isRefreshing = false;
	private int mConnectionMode;
	private boolean isDrawerInited = false;
	/**
	 * The overlays are created when the activity is constructed, so handlers can clear or hide
	 * them before the map has loaded.
	 */
	private GraphicsOverlay mMultiplePinLayer = new GraphicsOverlay();
	private GraphicsOverlay mSelectMultiplePinLayer = new GraphicsOverlay();
	private Graphic mCurSelectGraphic = null;
	private DisplayMetrics mDisplayMetrics;
	/**
	 * This is false while the drawer is open or sliding, and true again once it is fully closed.
	 */
	private boolean longPressDropsPin = true;
	private boolean isResetArea = false;
	private boolean isDownloadMode = false;
	private GraphicsOverlay mSelectLayer = new GraphicsOverlay();
	private GraphicsOverlay mDownloadLayer = new GraphicsOverlay();
	private GraphicsOverlay mGrayedLayer = new GraphicsOverlay();
	private GraphicsOverlay mDownloadUILayer = new GraphicsOverlay();

	/**
	 * onFocus is sent when the drag-handle search button focuses the search input.
	 */
	public static interface OnFocusChangeListener {
		void onFocus();
		void onFocusCleared();
	}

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
					startActivityForResult(intent, 10);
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

}
