package com.renreno.ezmaxmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.renreno.ezmaxandroid.EZMaxWebActivity;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmaxsqldb.EZMaxDBHelper;
import com.renreno.ezmobileutil.EZMaxHttpUtil;
import com.renreno.ezmobileutil.EZMaxJavaScriptInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapActivity extends FragmentActivity {
	private Context mContext = this;
	private MapView mMapView;
	private EZMapVarsObject mMapVarsObject;

	private JSONArray mZoomToPoint = new JSONArray();
	private JSONArray mZoomToObject = new JSONArray();
	private JSONArray mZoomToEsriObject = new JSONArray();
	private boolean isRefreshing = false;
	private Map<String, Boolean> mRetrievalMap;
	private Map<String, String> mOnBoundsChanged;
    
    private Map<String, ArrayList<String>> mDataSourceLatLog;
	private int mConnectionMode;
	private int mSpatialReference;
	private int mMapProvider; // 4 => ESRI Map
	private ArrayList<String> mGetBoundsPartialUrlArray; 
	private EZMaxDBHelper mDBHelper;
	private EZMapGPSTracker mGPSTracker;
	private static int mLayerTotal = 0;
	private static int mLayerTotalLoaded = 0;
	private HashMap<String, String> mDataSourceOfflineQuery;
	private HashMap<String, JSONObject> mDataSourceOfflineQueryKeys;
	private HashMap<String, ArrayList<String>> mFeatureLayerFields;
	private HashMap<String, Boolean> mDataSourceToLoadMap;

	private SharedPreferences mAppPrefs;
	private Button mRefreshMapButton;
	private Button mRefreshMapButton_Landscape;
	private ProgressBar mMapviewProgressbar;

	private ArrayList<String> mToggledOnList = new ArrayList<String>();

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
				if (mRetrievalMap.containsKey(fl.getName()) && mRetrievalMap.get(name)) {
					toBeSelected = mRetrievalMap.get(fl.getName());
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
		builder.show();
	}
}
