/*
 * Holds the map configuration for one map screen, read from two JSON objects: the first is checked
 * first and the second is the fallback, through getInt, getBool, getString, getJSONObj and
 * getJSONArray. The constructor reads the scheme and host from the default SharedPreferences and
 * then runs initMapJson once. That parse fills fields with zoom, provider, callout paths, cluster
 * levels, categories, map center, layer retrieval flags and offline site definitions. When offline
 * definitions exist, it checks stored preferences against site and geodatabase timestamps and
 * fills a ListView on the hosting EZMapActivity. Marker images are saved to external storage and
 * cached as bitmaps by name, and the remaining fields are plain accessors that callers set.
 */
package com.renreno.ezmaxmap;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ListView;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.renreno.ezmaxandroid.R;
import com.renreno.ezmobileutil.EZMaxHttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapJsonObject {

	private Context mContext;
	private SharedPreferences mAppPrefs;
	private EZMapGPSTracker mGPSTracker;
	/**
	 * Primary configuration source; every lookup helper tries this object before mMapJsonWS.
	 */
	private JSONObject mMapJson = new JSONObject();
	/**
	 * Fallback source, consulted only when the primary lacks the key or holds null.
	 */
	private JSONObject mMapJsonWS = new JSONObject();
	private String mHttpStr = "";
	/**
	 * Host from the "hostUrl" preference, empty when unset; only used while the constructor builds
	 * image URLs.
	 */
	private String mHostUrl = "";
	
	// Json Array String
	private ArrayList<String> mDataSourceKeyArray;
	/**
	 * This list and the other data-source collections down to mDsKeyCategoryMap, except the
	 * category maps and mRetrievalMap, are only assigned through setters and stay null until a
	 * caller sets them.
	 */
	private ArrayList<String> mDataSourceTitleArray;
	private ArrayList<String> mGetBoundsUrlArray;
	private ArrayList<String> mGetBoundsPartialUrlArray;
	private ArrayList<String> mDataSourcesArray;
	private ArrayList<String> mCalloutOnlineUrlArray;
	private ArrayList<String> mCalloutOfflineUrlArray;
	private ArrayList<String> mLatLogArray;
	private ArrayList<String> mDataSourceModulesArray;
	private Map<String,ArrayList<String>> mDataSourceLatLog;
	private Map<String,String> mOnBoundsChanged;
	/**
	 * Bitmaps keyed by the name given to downloadImage, e.g. "DroppedPin"; a value is null when
	 * the file could not be decoded.
	 */
	private Map<String,Bitmap> mMapMarkerBitmap;
	private JSONObject mCurrentBounds;
	private DownloadManager mDownloadManager;
	private Map<String,Map<String,String>> mDsSearchFieldsMap;
	/**
	 * Category string to title from "dsCategories"; a repeated category keeps the last entry's
	 * title.
	 */
	private Map<String,String> mDsCategoryTitleMap;
	private Map<String,Boolean> mDsCategoryOfflineUseMap;
	private Map<String,List<String>> mDsKeyCategoryMap;
	/**
	 * Layer name to its isToGetLayerObj flag, merged across all servers, so a name repeated on
	 * another server keeps the last flag read.
	 */
	private Map<String,Boolean> mRetrievalMap;
	
	private String mBaseMapUrl = "";
	private String mPinDropCallOutOnline = "";
	private String mPinDropCallOutOffline = "";
	private String mPinDropImageUrl = "";
	private String mFeatureLayerCalloutOnline = "";
	private String mFeatureLayerCalloutOffline = "";
	private String mFeatureLayerCalloutImageUrl = "";
	private String mOnlineListViewUrl = "";
	private String mOfflineListViewUrl = "";
	private boolean isVector = false;
	private boolean isVectorOffline = false;
	
	
	/**
	 * Radius, unit and list limit are kept as the raw strings from the configuration, empty when
	 * absent.
	 */
	private String mDataQueryLimitRadius = "";
	private String mDataQueryLimitUnit = "";
	private String mDataListLimit = "";
	/**
	 * Created at declaration and never cleared, so each cluster entry parsed is added to whatever
	 * the map already holds.
	 */
	private Map<Integer,Integer> mClusterLevelMap = new HashMap<Integer,Integer>();
	/**
	 * Defaults apply only until initMapJson overwrites them with configured values or the same
	 * defaults.
	 */
	private int mZoom = 14;
	private int mRefreshZoomLimit = 10;
	private int mMapProvider;
	private int mConnectionMode;
	/**
	 * Spatial reference WKID used for the map center; 4326 when not configured.
	 */
	private int mSpatialReference;
	/**
	 * True when the configured zoom is at or above mRefreshZoomLimit; computed only in
	 * initMapJson.
	 */
	private boolean isHitZoomLevel = false;
	/**
	 * Orientation, search flag and display fields below are set only through their setters.
	 */
	private boolean isPortrait = false;
	private boolean isPerformSearch = false;
	
	// Map Screen Size
	private DisplayMetrics mDisplayMetrics;
	private float mDisplayDensity;
	private Display mDisplay;
	
	// Zoom to Point
	private JSONArray mZoomToPoint = new JSONArray();
	private JSONArray mZoomToObject = new JSONArray();
	private JSONArray mZoomToEsriObject = new JSONArray();
	
	// Offline JSON Obj
	private JSONObject mOfflineMapDefs = new JSONObject();
	private JSONArray mOfflineSites = new JSONArray();
	private JSONArray mOfflineGeoDB = new JSONArray();
	/**
	 * Geodatabase geoID to its server timestamp, used to detect stale downloaded geodatabases.
	 */
	private Map<String,String> mOfflineGeoDBTS = new HashMap<String, String>();
	
	/**
	 * All per-site maps are keyed by the site's siteid, which is also its folder name.
	 */
	private Map<String,String> mOfflineSiteDesc = new HashMap<String,String>();
	private Map<String,String> mOfflineSiteTimestamp = new HashMap<String,String>();
	/**
	 * Either four strings in the order xmin, ymin, xmax, ymax or an empty list when any bound is
	 * missing.
	 */
	private Map<String,ArrayList<String>> mOfflineSiteCoordinates = new HashMap<String,ArrayList<String>>();
	/**
	 * The site's raw "siteBlocks" array, empty when absent.
	 */
	private Map<String,JSONArray> mOfflineSitesCoordinates = new HashMap<String,JSONArray>();
	/**
	 * geoIDs of the geodatabases attached to each site.
	 */
	private Map<String,ArrayList<String>> mOfflineSiteGeoDB = new HashMap<String,ArrayList<String>>();
			
	/**
	 * Center in the units of mSpatialReference; stays 0.0 when neither the configuration nor the
	 * device gives a position.
	 */
	private double centerLat;
	private double centerLog;
	
	private JSONArray mBasemaps = new JSONArray();
	/**
	 * Paths already downloaded by this instance; downloadImage skips these, and its worker thread
	 * appends to the list.
	 */
	private List<String> mDownloadedFile = new ArrayList<String>();
	
	/**
	 * Any exception is printed and swallowed, so a partly built object keeps the defaults of every
	 * field not yet assigned.
	 */
	public EZMapJsonObject(Context context, JSONObject mapJson, JSONObject mapJsonWS) {
		try {
			mContext = context;
			
			// Scheme and host must be read before initMapJson, because the image downloads it
			// starts build their URLs from them.
			mAppPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			mGPSTracker = new EZMapGPSTracker(mContext);
			mHostUrl = mAppPrefs.getString("hostUrl", "");
			if(mAppPrefs.getBoolean("useSecurePort", false)) {
				mHttpStr = "https://";
			} else {
				mHttpStr = "http://";
			}
			
			this.mMapJson = mapJson;
			this.mMapJsonWS = mapJsonWS;
			
			initMapJson();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * isNull is true for a missing key or a JSON null. In the primary branch optInt(key) takes no
	 * default, so a non-numeric primary value such as "abc" yields 0, not defaultValue.
	 */
	public int getInt(String key, int defaultValue) {
		if(!mMapJson.isNull(key)) {
			return mMapJson.optInt(key);
		} else if(!mMapJsonWS.isNull(key)) {
			return mMapJsonWS.optInt(key, defaultValue);
		} else {
			return defaultValue;
		}		
	}
	
	/**
	 * Same lookup order as getInt; a primary value that is not a boolean yields false.
	 */
	public boolean getBool(String key, boolean defaultValue) {
		if(!mMapJson.isNull(key)) {
			return mMapJson.optBoolean(key);
		} else if(!mMapJsonWS.isNull(key)) {
			return mMapJsonWS.optBoolean(key, defaultValue);
		} else {
			return defaultValue;
		}		
	}
	
	/**
	 * A non-null primary value of any type comes back as its string form, e.g. 5 gives "5".
	 */
	public String getString(String key, String defaultValue) {
		if(!mMapJson.isNull(key)) {
			return mMapJson.optString(key);
		} else if(!mMapJsonWS.isNull(key)) {
			return mMapJsonWS.optString(key, defaultValue);
		} else {
			return defaultValue;
		}		
	}
	
	/**
	 * getJSONObject throws when the key is missing or holds something else, and that triggers the
	 * fallback. A fresh empty object is returned when both fail, so callers can call optString on
	 * the result without null checks.
	 */
	public JSONObject getJSONObj(String key) {
		try {
			return mMapJson.getJSONObject(key);
		} catch (Exception e) {
			try {
				return mMapJsonWS.getJSONObject(key);
			} catch (Exception e2) {
				return new JSONObject();
			}
		}		
	}
	
	/**
	 * Same fallback as getJSONObj but for arrays; an empty array lets callers loop on length()
	 * with no null checks.
	 */
	public JSONArray getJSONArray(String key) {
		try {
			return mMapJson.getJSONArray(key);
		} catch (Exception e) {
			try {
				return mMapJsonWS.getJSONArray(key);
			} catch (Exception e2) {
				return new JSONArray();
			}
		} 
	}
	
	/**
	 * Single-object variant with no fallback source: it returns an empty array when the key is
	 * missing or not an array.
	 */
	private JSONArray getJSONArrray(JSONObject json, String key){
		JSONArray linearray = json.optJSONArray(key);
		if(linearray==null){
			return new JSONArray();
		}else {
			return linearray;
		}
	}
	
	/**
	 * Runs once from the constructor. An exception at any step stops the rest of the parse,
	 * leaving later fields at their earlier values.
	 */
	private void initMapJson(){
		try {
			
			// Reset first so the zoom-to arrays are empty if parsing fails before they are read
			// again below.
			mZoomToPoint = new JSONArray();
			mZoomToObject = new JSONArray();
			mZoomToEsriObject = new JSONArray();
			
			mZoom = getInt("zoom",14);
			mRefreshZoomLimit = getInt("refreshZoomLimit",10);
			
			// Check default zoom only hit when reached
			if(mZoom >= mRefreshZoomLimit) {
				// E.g. zoom 14 with limit 10 sets true; zoom 8 with limit 10 sets false.
				isHitZoomLevel = true;
			} else {
				isHitZoomLevel = false;
			}
			
			mMapProvider = getInt("provider",2);
			mConnectionMode = getInt("connectionMode",1);
			mSpatialReference = getInt("spatialReference",4326);
			mBaseMapUrl = getString("baseMapUrl", "");
			mBasemaps = getJSONArray("baseMaps");
			isVector = getBool("isVectorOnline",false);
			isVectorOffline = getBool("isVectorOffline",false);
			// Created before the image downloads below, because downloadImage stores each decoded
			// bitmap into this map.
			mMapMarkerBitmap = new HashMap<String, Bitmap>();
			
			JSONObject pinDropCallOut = getJSONObj("pinDropCallout");				
			mPinDropCallOutOnline = pinDropCallOut.optString("pinDropCalloutOnline","");
			// Each callout path is forced to start with "/", e.g. "callout" becomes "/callout"; an
			// empty value becomes "/".
			mPinDropCallOutOnline = mPinDropCallOutOnline.startsWith("/") ? mPinDropCallOutOnline : "/" + mPinDropCallOutOnline;
			mPinDropCallOutOffline = pinDropCallOut.optString("pinDropCalloutOffline","");
			mPinDropCallOutOffline = mPinDropCallOutOffline.startsWith("/") ? mPinDropCallOutOffline : "/" + mPinDropCallOutOffline;
			mPinDropImageUrl = pinDropCallOut.optString("image","");
			// The pin image is fetched only when configured, and downloadImage blocks until the
			// download ends.
			if(!mPinDropImageUrl.isEmpty()){
				mPinDropImageUrl = mPinDropImageUrl.startsWith("/") ? mPinDropImageUrl : "/" + mPinDropImageUrl;
				downloadImage(mHttpStr+mHostUrl+mPinDropImageUrl,"DroppedPin");
			}
			
			// Handled the same way as the pin-drop callout; its image is cached under the name
			// "DroppedFeaturePin".
			JSONObject featureLayerCallOut = getJSONObj("featureLayerCallout");				
			mFeatureLayerCalloutOnline = featureLayerCallOut.optString("featureLayerCalloutOnline","");
			mFeatureLayerCalloutOnline = mFeatureLayerCalloutOnline.startsWith("/") ? mFeatureLayerCalloutOnline : "/" + mFeatureLayerCalloutOnline;
			mFeatureLayerCalloutOffline = featureLayerCallOut.optString("featureLayerCalloutOffline","");
			mFeatureLayerCalloutOffline = mFeatureLayerCalloutOffline.startsWith("/") ? mFeatureLayerCalloutOffline : "/" + mFeatureLayerCalloutOffline;
			mFeatureLayerCalloutImageUrl = featureLayerCallOut.optString("image","");
			if(!mFeatureLayerCalloutImageUrl.isEmpty()){
				mFeatureLayerCalloutImageUrl = mFeatureLayerCalloutImageUrl.startsWith("/") ? mFeatureLayerCalloutImageUrl : "/" + mFeatureLayerCalloutImageUrl;
				downloadImage(mHttpStr+mHostUrl+mFeatureLayerCalloutImageUrl,"DroppedFeaturePin");
			}
			
			mOnlineListViewUrl = getString("onlineListView", "");
			// Normalized like the callout paths, so an absent list view becomes "/".
			mOnlineListViewUrl = mOnlineListViewUrl.startsWith("/") ? mOnlineListViewUrl : "/" + mOnlineListViewUrl;
			
			mOfflineListViewUrl = getString("offlineListView", "");
			mOfflineListViewUrl = mOfflineListViewUrl.startsWith("/") ? mOfflineListViewUrl : "/" + mOfflineListViewUrl;
			
			mDataListLimit = getString("listLimit","");
			
			JSONArray mClusterLevelConf = getJSONArray("clusterLevels");
			
			// getInt throws when an entry lacks "zoom" or "hash", which aborts the rest of
			// initMapJson. E.g. {"zoom":12,"hash":5} stores 12 → 5.
			for (int i = 0; i < mClusterLevelConf.length(); i++) {
				JSONObject clusterLevel = mClusterLevelConf.getJSONObject(i);
				int mapKey = clusterLevel.getInt("zoom");
				int hash = clusterLevel.getInt("hash");
				mClusterLevelMap.put(mapKey, hash);
			}
			
			JSONObject dataQueryLimt = getJSONObj("dataQueryLimit");
			mDataQueryLimitRadius = dataQueryLimt.optString("radius", "");
			mDataQueryLimitUnit = dataQueryLimt.optString("unit", "");
			
			JSONArray ezdsCategories = getJSONArray("dsCategories");
			
			mDsCategoryTitleMap = new HashMap<String, String>();
			mDsCategoryOfflineUseMap = new HashMap<String, Boolean>();
			// Title and offline flag maps share the category string as key; a missing category is
			// stored under "".
			for (int i = 0; i < ezdsCategories.length(); i++) {
				JSONObject ezdsCategory = ezdsCategories.getJSONObject(i);
				mDsCategoryTitleMap.put(ezdsCategory.optString("category",""), ezdsCategory.optString("title",""));
				mDsCategoryOfflineUseMap.put(ezdsCategory.optString("category",""), ezdsCategory.optBoolean("canBeUsedOffline", false));
				
				// Each category's "LayerPref_<title>" preference is reset to an empty string and
				// committed immediately, e.g. title "Assets" clears "LayerPref_Assets".
				SharedPreferences.Editor editor = mAppPrefs.edit();
				editor.putString("LayerPref_"+ezdsCategory.optString("title",""), "");
				editor.commit();
			}
			
			JSONObject center = getJSONObj("center");
			Location location = null; 
			// The device location is asked for only when internet is available; getCurrentLocation
			// may show the GPS settings prompt.
			if(EZMaxHttpUtil.isInternetAvailable()){
				location = getCurrentLocation();
			}
			
			if(center.length() > 0){	
				// Both coordinates must be present and non-null to be used; with only one, the
				// device location is used instead.
				if(!center.isNull("latitude") && center.has("latitude") && !center.isNull("longitude") && center.has("longitude")){
					centerLat = center.getDouble("latitude");
					centerLog = center.getDouble("longitude");
				}else {
					if(location != null){
						// Point takes x = longitude and y = latitude in WGS84 (4326); after
						// projection y goes to centerLat and x to centerLog.
						Point devLocPt = new Point(location.getLongitude(), location.getLatitude(), SpatialReference.create(4326));
						Point mLoc = (Point) GeometryEngine.project(devLocPt, SpatialReference.create(mSpatialReference));
						centerLat = mLoc.getY();
						centerLog = mLoc.getX();
					}
				}
			}else {
				// With no configured center, the device location is the only source; without one
				// the center keeps its previous value.
				if(location != null){
					Point devLocPt = new Point(location.getLongitude(), location.getLatitude(), SpatialReference.create(4326));
					Point mLoc = (Point) GeometryEngine.project(devLocPt, SpatialReference.create(mSpatialReference));
					centerLat = mLoc.getY();
					centerLog = mLoc.getX();
				}
			}
			
			mZoomToPoint = getJSONArray("zoomToPoint");
			mZoomToObject = getJSONArray("zoomToObject");
			mZoomToEsriObject = getJSONArray("zoomToEsriObject");
			
			// Rebuilt on every parse so only layers from the current configuration remain.
			mRetrievalMap = new HashMap<String, Boolean>();			
			
			JSONArray esriMapServers = getJSONArray("esriMapServers");
			for (int m = 0; m < esriMapServers.length(); m++) {
				JSONObject esriMapServer = esriMapServers.getJSONObject(m);
				// Every server entry must carry an id; a missing one aborts parsing
				esriMapServer.getString("esriServerId");
				// "layers" is optional, but each layer must carry "name" and "isToGetLayerObj", or
				// the exception ends parsing.
				if(esriMapServer.has("layers")){
					JSONArray mLayerArray = esriMapServer.getJSONArray("layers");
					for (int i = 0; i < mLayerArray.length(); i++) {
						JSONObject mlayerData = mLayerArray.getJSONObject(i);
						String name = mlayerData.getString("name");
						boolean isToGetLayerObj = mlayerData.getBoolean("isToGetLayerObj");
						mRetrievalMap.put(name, isToGetLayerObj);
					}			
				}
			}
						
			// With no offline definitions, all site parsing and the site list setup below are
			// skipped.
			mOfflineMapDefs = getJSONObj("offlineMapDefs");
			if(mOfflineMapDefs.length() > 0){				
				
				// Read only from the offline definitions object, with no fallback; missing arrays
				// become empty.
				mOfflineSites = getJSONArrray(mOfflineMapDefs, "sites");
				mOfflineGeoDB = getJSONArrray(mOfflineMapDefs, "geodatabases");
				
				// optString turns a missing geoID or timestamp into "", so such entries are stored
				// under "".
				for (int i = 0; i < mOfflineGeoDB.length(); i++) {
					JSONObject offlineGeoDBObj = mOfflineGeoDB.getJSONObject(i);
					String geoId = offlineGeoDBObj.optString("geoID");
					String timestamp = offlineGeoDBObj.optString("timestamp");
					mOfflineGeoDBTS.put(geoId, timestamp);
				}
				
				// One item per site, in array order, for the site list adapter.
				ArrayList<SiteItem> siteItems = new ArrayList<SiteItem>();
				
				for (int i = 0; i < mOfflineSites.length(); i++) {
					
					// Set only when a block timestamp differs; it stops the geodatabase check from
					// running for that site.
					boolean isUpdate = false;
					
					JSONObject offlineSiteObj = mOfflineSites.getJSONObject(i);
					String siteid = offlineSiteObj.optString("siteid");
					String displayName = offlineSiteObj.optString("displayName");
					String timestamp = offlineSiteObj.optString("timestamp");
					
					JSONArray siteBlocksArray = new JSONArray();
					if (offlineSiteObj.has("siteBlocks")) {
						siteBlocksArray = offlineSiteObj.optJSONArray("siteBlocks");
					}
					// The siteid names the site's folder and builds every per-site preference key
					// below.
					String mFolderName = siteid;
						
					JSONArray attachedGeodataArray = new JSONArray();
					if (offlineSiteObj.has("attachedGeodata")) {
						attachedGeodataArray = offlineSiteObj.optJSONArray("attachedGeodata");
					}
					
					ArrayList<String> mBoundsList = new ArrayList<String>();
					// All four bounds are needed; if any is missing the list stays empty, which
					// also changes the joined string compared below.
					if (offlineSiteObj.has("xmin") && offlineSiteObj.has("ymin")
							&& offlineSiteObj.has("xmax") && offlineSiteObj.has("ymax")) {
						String xmin = offlineSiteObj.optString("xmin");
						String ymin = offlineSiteObj.optString("ymin");
						String xmax = offlineSiteObj.optString("xmax");
						String ymax = offlineSiteObj.optString("ymax");  
						mBoundsList.add(xmin);
						mBoundsList.add(ymin);
						mBoundsList.add(xmax);
						mBoundsList.add(ymax);
					}
					mOfflineSiteDesc.put(mFolderName, displayName);
					mOfflineSiteTimestamp.put(mFolderName, timestamp);
					mOfflineSiteCoordinates.put(mFolderName, mBoundsList);
					mOfflineSitesCoordinates.put(mFolderName, siteBlocksArray);
					
					// Get Geo DB
					ArrayList<String> mGeoDBList = new ArrayList<String>();
					for (int j = 0; j < attachedGeodataArray.length(); j++) {
						JSONObject attachedGeodataObj = attachedGeodataArray.getJSONObject(j);
						String mGeoDB = attachedGeodataObj.optString("geoID");
						mGeoDBList.add(mGeoDB);
					}
					mOfflineSiteGeoDB.put(mFolderName, mGeoDBList);
	
					// Check Status
					File folder = getMapFolder(siteid);
					// Count of entries in the site folder, or 0 when the folder does not exist.
					int downloadStatus = 0;
					if(folder != null){
						File[] listOfFiles = folder.listFiles();
						downloadStatus = listOfFiles.length;
					}
					
					// E.g. 3 files and 5 site blocks give "3/5"; it becomes "Update" if a stale
					// check below matches.
					String updateStatus = downloadStatus+"/"+siteBlocksArray.length();
					// Bounds joined with a trailing comma, e.g. ["1","2","3","4"] gives
					// "1,2,3,4,"; empty bounds give "".
					String bCoordinatesBtwn = "";
					Iterator<String> it = mOfflineSiteCoordinates.get(mFolderName).iterator();
					
					while(it.hasNext()) { 	
						bCoordinatesBtwn = bCoordinatesBtwn + it.next() + ",";
					}
					
					// Highlight colour of the site entry; empty when nothing needs updating
					String mDownloadedCoord = "";
					// Only sites with stored "SiteCoordinates_<siteid>" are checked; others keep
					// the count status and no highlight.
					if(mAppPrefs.getString("SiteCoordinates_"+mFolderName, "").length() > 0){
						
						String CoordinatesInPref = mAppPrefs.getString("SiteCoordinates_"+mFolderName, "");
						// True when the stored bounds equal the current ones ignoring case;
						// changed bounds take the else branch and mark the site for update.
						boolean isCoordinateChange = CoordinatesInPref.equalsIgnoreCase(bCoordinatesBtwn);
						
						if (isCoordinateChange) {
							
							// Blocks with no stored marker are skipped. For the rest, the stored
							// "<siteid>-<blockid>" timestamp is compared with the site timestamp,
							// and the first difference (e.g. "T2" against "T1") marks the site and
							// stops the loop.
							for (int j = 0; j < siteBlocksArray.length(); j++) {
								JSONObject siteBlocksObj = siteBlocksArray.getJSONObject(j);
								String blcoCoordinate = siteBlocksObj.optString("blockid");
								if(mAppPrefs.getString(mFolderName+"="+siteBlocksObj, "").length() == 0){
									continue;
								}
								String downloadedTS = mAppPrefs.getString(mFolderName+"-"+blcoCoordinate, "");
								
								boolean isSiteUpdateAvl = mOfflineSiteTimestamp.get(mFolderName).equalsIgnoreCase(downloadedTS);
								
								if(!isSiteUpdateAvl){
									((EZMapActivity) mContext).updateOfflineMapImageView();
									updateStatus = "Update";
									mDownloadedCoord = "#ff7f00";
									isUpdate = true;
									break;
								}
									
							}	
							
							if(!isUpdate){
								// Each attached geodatabase with a stored "GEOTS_<siteid>_<geoID>"
								// timestamp is compared with its server timestamp; an empty stored
								// value means it was never downloaded and is skipped.
								for (int j = 0; j < mGeoDBList.size(); j++) {
									String geoDB = mGeoDBList.get(j);
									String downloadedTS = mAppPrefs.getString("GEOTS_"+mFolderName+"_"+geoDB, "");
									
									if(downloadedTS.length() > 0 && !mOfflineGeoDBTS.get(geoDB).equalsIgnoreCase(downloadedTS)){
										((EZMapActivity) mContext).updateOfflineMapImageView();
										updateStatus = "Update";
										mDownloadedCoord = "#ff7f00";
										break;
									}
								}
							}
						
						} else {
							((EZMapActivity) mContext).updateOfflineMapImageView();
							// Changed bounds mark the site for update without checking any blocks.
							updateStatus = "Update";
							mDownloadedCoord = "#ff7f00";
						}
							
					}
					
					// Marks the site whose siteid matches the "OfflineDefaultSite" preference,
					// ignoring case.
					boolean isPrefSite = false;
					if(mAppPrefs.getString("OfflineDefaultSite", "").length() > 0){
						isPrefSite = mAppPrefs.getString("OfflineDefaultSite", "").equalsIgnoreCase(mFolderName);
					}
					
					siteItems.add(new SiteItem(displayName, updateStatus, isPrefSite, mFolderName, mDownloadedCoord, 8, 1.0));
				}
					
				// The cast needs mContext to be an EZMapActivity; any other Context throws here
				// and is caught by the outer handler.
				ListView listView = (ListView) ((EZMapActivity) mContext).findViewById(R.id.offlineMapSiteList);
				
				SiteListAdapter adapter = new SiteListAdapter(mContext, siteItems);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the parent offline-maps folder first, then the geodatabase folder inside it, and
	 * returns the path whether or not creation succeeded.
	 */
	public File getMapGeoFolder() {
		getMapDownloadFolder();
		File geoFolder = new File(Environment.getExternalStorageDirectory() + "/EMM Folders/EMMOfflineMaps/EMMOfflineGeoDB");
		if (!geoFolder.exists()) {
			geoFolder.mkdirs();
		}
		return geoFolder;
	}
	
	/**
	 * Root of all offline map storage, created when absent.
	 */
	public File getMapDownloadFolder() {
		File downloadFolder = new File(Environment.getExternalStorageDirectory() + "/EMM Folders/EMMOfflineMaps");
		if (!downloadFolder.exists()) {
			downloadFolder.mkdirs();
		}
		return downloadFolder;
	}

	/**
	 * Basemap storage folder, created when absent.
	 */
	public File getMapBasemapFolder() {
		File mapFolder = new File(Environment.getExternalStorageDirectory() + "/EMM Folders/EMMOfflineMaps/basemap");
		if (!mapFolder.exists()) {
			mapFolder.mkdirs();
		}
		return mapFolder;
	}

	/**
	 * Unlike the other folder helpers, it does not create the site folder: it returns null when
	 * the site folder is absent, which callers read as nothing downloaded.
	 */
	public File getMapFolder(String siteName) {
		
		File mapFolder = null;
		getMapDownloadFolder();
		
		File newDir = new File(Environment.getExternalStorageDirectory() + "/EMM Folders/EMMOfflineMaps/" + siteName);
		if( newDir.exists() ) {
			mapFolder = newDir;
		} else {
			mapFolder = null;
		}
		
		return mapFolder;
	}
	
	/**
	 * Matches by substring of the file name, so ".geodatabase" matches "a.geodatabase" and also
	 * any name that merely contains it.
	 */
	public boolean checkFileExists(File folder, String fileExt) {
		
		File[] mFiles = folder.listFiles();
		
		boolean status = false;
		for (int i = 0; i < mFiles.length; i++) {
			
			File file = mFiles[i];
			
			if(file.getName().contains(fileExt)){
				status = true;
				break;
			}
		}
		
		return status;
	}
	
	/**
	 * When the GPS provider is off, the settings prompt is shown but the tracker is still asked;
	 * the caller treats a null result as no fix.
	 */
	public Location getCurrentLocation(){
		LocationManager locManager =  (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!gpsEnabled){
			mGPSTracker.showSettingsAlert();
		}
		return mGPSTracker.getLocation();
	}
	
	/**
	 * Saves the image under DCIM/EMM Folders/MapImage by its last URL segment, decodes it, and
	 * caches the bitmap under imageName. The calling thread waits until the download thread ends.
	 */
	public Bitmap downloadImage(String url,String imageName){
		
		Bitmap chooseBitmap = null;
		
		try {
			File folder = new File(Environment.getExternalStorageDirectory()+File.separator+Environment.DIRECTORY_DCIM+"/EMM Folders/MapImage");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			
			// Keeps the leading slash, e.g. ".../img/pin.png" gives "/pin.png"; two URLs with the
			// same last segment share one file.
			String fileExt = url.substring(url.lastIndexOf("/"));	
			String fileToDownload = folder.getPath() + fileExt;
			File file = new File(fileToDownload);
			
			
			// Files already fetched by this instance are not downloaded again. With no network,
			// whatever file exists from earlier is decoded.
			if (mDownloadedFile.contains(fileToDownload)) {
				// Already Downloaded skip
			} else if(EZMaxHttpUtil.isWiFiAvailable() || EZMaxHttpUtil.isEthernetAvailable() || EZMaxHttpUtil.isCellularAvailable()) {
				
				// The old copy is deleted first so a failed download cannot leave a stale image to
				// decode.
				if (file.exists()) {
					file.delete();
				}
			
				// The path is recorded only after downloadFile returns, so a later call for the
				// same file skips the download.
				Thread downloadThread = new Thread(() -> { 
					EZMaxHttpUtil.downloadFile(url, fileToDownload);
					mDownloadedFile.add(fileToDownload);
				});
	
					downloadThread.start();
					
					while (downloadThread.getState() != Thread.State.TERMINATED) {	
					}
			}
			
			// decodeFile gives null for a missing or unreadable file, and that null is still
			// stored under imageName.
			chooseBitmap = BitmapFactory.decodeFile(fileToDownload);
				
			mMapMarkerBitmap.put(imageName, chooseBitmap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chooseBitmap;
	}
	
	// Get and Set method
	public JSONObject getMapJson() {
		// Returns the primary configuration object itself, so edits to it change what the lookup
		// helpers return.
		return mMapJson;
	}

	/**
	 * Replaces only the primary lookup source; fields parsed in the constructor are not
	 * recomputed.
	 */
	public void setMapJson(JSONObject mapJson) {
		this.mMapJson = mapJson;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * initMapJson already used the original Context for preferences, location and the site list.
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}

	public SharedPreferences getAppPrefs() {
		return mAppPrefs;
	}

	public void setAppPrefs(SharedPreferences appPrefs) {
		this.mAppPrefs = appPrefs;
	}

	public EZMapGPSTracker getGPSTracker() {
		return mGPSTracker;
	}

	public void setGPSTracker(EZMapGPSTracker iGPSTracker) {
		this.mGPSTracker = iGPSTracker;
	}

	public String getHttpStr() {
		return mHttpStr;
	}

	public void setHttpStr(String httpStr) {
		this.mHttpStr = httpStr;
	}

	public String getHostUrl() {
		return mHostUrl;
	}

	/**
	 * Images fetched in the constructor keep the URL built from the original host.
	 */
	public void setHostUrl(String hostUrl) {
		this.mHostUrl = hostUrl;
	}

	public ArrayList<String> getDataSourceKeyArray() {
		return mDataSourceKeyArray;
	}

	public void setDataSourceKeyArray(ArrayList<String> dataSourceKeyArray) {
		this.mDataSourceKeyArray = dataSourceKeyArray;
	}

	public ArrayList<String> getDataSourceTitleArray() {
		return mDataSourceTitleArray;
	}

	public void setDataSourceTitleArray(ArrayList<String> dataSourceTitleArray) {
		this.mDataSourceTitleArray = dataSourceTitleArray;
	}

	public ArrayList<String> getGetBoundsUrlArray() {
		return mGetBoundsUrlArray;
	}

	public void setGetBoundsUrlArray(ArrayList<String> getBoundsUrlArray) {
		this.mGetBoundsUrlArray = getBoundsUrlArray;
	}

	public ArrayList<String> getGetBoundsPartialUrlArray() {
		return mGetBoundsPartialUrlArray;
	}

	public void setGetBoundsPartialUrlArray(
			ArrayList<String> getBoundsPartialUrlArray) {
		this.mGetBoundsPartialUrlArray = getBoundsPartialUrlArray;
	}

	public ArrayList<String> getDataSourcesArray() {
		return mDataSourcesArray;
	}

	public void setDataSourcesArray(ArrayList<String> dataSourcesArray) {
		this.mDataSourcesArray = dataSourcesArray;
	}

	public ArrayList<String> getCalloutOnlineUrlArray() {
		return mCalloutOnlineUrlArray;
	}

	public void setCalloutOnlineUrlArray(ArrayList<String> calloutOnlineUrlArray) {
		this.mCalloutOnlineUrlArray = calloutOnlineUrlArray;
	}

	public ArrayList<String> getCalloutOfflineUrlArray() {
		return mCalloutOfflineUrlArray;
	}

	public void setCalloutOfflineUrlArray(
			ArrayList<String> calloutOfflineUrlArray) {
		this.mCalloutOfflineUrlArray = calloutOfflineUrlArray;
	}

	public ArrayList<String> getLatLogArray() {
		return mLatLogArray;
	}

	public void setLatLogArray(ArrayList<String> latLogArray) {
		this.mLatLogArray = latLogArray;
	}

	public ArrayList<String> getDataSourceModulesArray() {
		return mDataSourceModulesArray;
	}

	public void setDataSourceModulesArray(
			ArrayList<String> dataSourceModulesArray) {
		this.mDataSourceModulesArray = dataSourceModulesArray;
	}

	public Map<String, ArrayList<String>> getDataSourceLatLog() {
		return mDataSourceLatLog;
	}

	public void setDataSourceLatLog(
			Map<String, ArrayList<String>> dataSourceLatLog) {
		this.mDataSourceLatLog = dataSourceLatLog;
	}

	public Map<String, String> getOnBoundsChanged() {
		return mOnBoundsChanged;
	}

	public void setOnBoundsChanged(Map<String, String> onBoundsChanged) {
		this.mOnBoundsChanged = onBoundsChanged;
	}

	/**
	 * Returns the live cache that downloadImage writes into.
	 */
	public Map<String, Bitmap> getMapMarkerBitmap() {
		return mMapMarkerBitmap;
	}

	public void setMapMarkerBitmap(Map<String, Bitmap> mapMarkerBitmap) {
		this.mMapMarkerBitmap = mapMarkerBitmap;
	}

	public JSONObject getCurrentBounds() {
		return mCurrentBounds;
	}

	public void setCurrentBounds(JSONObject currentBounds) {
		this.mCurrentBounds = currentBounds;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.mDownloadManager = downloadManager;
	}

	public Map<String, Map<String, String>> getDsSearchFieldsMap() {
		return mDsSearchFieldsMap;
	}

	public void setDsSearchFieldsMap(
			Map<String, Map<String, String>> dsSearchFieldsMap) {
		this.mDsSearchFieldsMap = dsSearchFieldsMap;
	}

	public Map<String, String> getDsCategoryTitleMap() {
		return mDsCategoryTitleMap;
	}

	public void setDsCategoryTitleMap(Map<String, String> dsCategoryTitleMap) {
		this.mDsCategoryTitleMap = dsCategoryTitleMap;
	}

	public Map<String, Boolean> getDsCategoryOfflineUseMap() {
		return mDsCategoryOfflineUseMap;
	}

	public void setDsCategoryOfflineUseMap(
			Map<String, Boolean> dsCategoryOfflineUseMap) {
		this.mDsCategoryOfflineUseMap = dsCategoryOfflineUseMap;
	}

	public Map<String, List<String>> getDsKeyCategoryMap() {
		return mDsKeyCategoryMap;
	}

	public void setDsKeyCategoryMap(Map<String, List<String>> dsKeyCategoryMap) {
		this.mDsKeyCategoryMap = dsKeyCategoryMap;
	}

	public Map<String, Boolean> getRetrievalMap() {
		return mRetrievalMap;
	}

	public void setRetrievalMap(Map<String, Boolean> retrievalMap) {
		this.mRetrievalMap = retrievalMap;
	}

	public String getBaseMapUrl() {
		return mBaseMapUrl;
	}
	
	/**
	 * Raw "baseMaps" array from the configuration, empty when absent; it has no setter.
	 */
	public JSONArray getBasemaps() {
		return mBasemaps;
	}

	public void setBaseMapUrl(String baseMapUrl) {
		this.mBaseMapUrl = baseMapUrl;
	}

	public String getPinDropCallOutOnline() {
		return mPinDropCallOutOnline;
	}

	public void setPinDropCallOutOnline(String pinDropCallOutOnline) {
		this.mPinDropCallOutOnline = pinDropCallOutOnline;
	}

	public String getPinDropCallOutOffline() {
		return mPinDropCallOutOffline;
	}

	public void setPinDropCallOutOffline(String pinDropCallOutOffline) {
		this.mPinDropCallOutOffline = pinDropCallOutOffline;
	}

	public String getPinDropImageUrl() {
		return mPinDropImageUrl;
	}

	public void setPinDropImageUrl(String pinDropImageUrl) {
		this.mPinDropImageUrl = pinDropImageUrl;
	}

	public String getFeatureLayerCalloutOnline() {
		return mFeatureLayerCalloutOnline;
	}

	public void setFeatureLayerCalloutOnline(String featureLayerCalloutOnline) {
		this.mFeatureLayerCalloutOnline = featureLayerCalloutOnline;
	}

	public String getFeatureLayerCalloutOffline() {
		return mFeatureLayerCalloutOffline;
	}

	public void setFeatureLayerCalloutOffline(String featureLayerCalloutOffline) {
		this.mFeatureLayerCalloutOffline = featureLayerCalloutOffline;
	}

	public String getFeatureLayerCalloutImageUrl() {
		return mFeatureLayerCalloutImageUrl;
	}

	public void setFeatureLayerCalloutImageUrl(
			String featureLayerCalloutImageUrl) {
		this.mFeatureLayerCalloutImageUrl = featureLayerCalloutImageUrl;
	}

	public String getOnlineListViewUrl() {
		return mOnlineListViewUrl;
	}

	public void setOnlineListViewUrl(String onlineListViewUrl) {
		this.mOnlineListViewUrl = onlineListViewUrl;
	}

	public String getOfflineListViewUrl() {
		return mOfflineListViewUrl;
	}

	public void setOfflineListViewUrl(String offlineListViewUrl) {
		this.mOfflineListViewUrl = offlineListViewUrl;
	}

	public boolean isVector() {
		return isVector;
	}

	public void setVector(boolean isVector) {
		this.isVector = isVector;
	}

	public String getDataQueryLimitRadius() {
		return mDataQueryLimitRadius;
	}

	public void setDataQueryLimitRadius(String dataQueryLimitRadius) {
		this.mDataQueryLimitRadius = dataQueryLimitRadius;
	}

	public String getDataQueryLimitUnit() {
		return mDataQueryLimitUnit;
	}

	public void setDataQueryLimitUnit(String dataQueryLimitUnit) {
		this.mDataQueryLimitUnit = dataQueryLimitUnit;
	}

	public String getDataListLimit() {
		return mDataListLimit;
	}

	public void setDataListLimit(String dataListLimit) {
		this.mDataListLimit = dataListLimit;
	}

	/**
	 * Live map of cluster zoom to hash, filled during the constructor's parse.
	 */
	public Map<Integer, Integer> getClusterLevelMap() {
		return mClusterLevelMap;
	}

	public void setClusterLevelMap(Map<Integer, Integer> clusterLevelMap) {
		this.mClusterLevelMap = clusterLevelMap;
	}

	/**
	 * Latitude value, in the units of the configured spatial reference.
	 */
	public double getCenterLat() {
		return centerLat;
	}

	public void setCenterLat(double centerLat) {
		this.centerLat = centerLat;
	}

	public double getCenterLog() {
		return centerLog;
	}

	public void setCenterLog(double centerLog) {
		this.centerLog = centerLog;
	}

	public int getZoom() {
		return mZoom;
	}

	public void setZoom(int zoom) {
		this.mZoom = zoom;
	}

	public int getRefreshZoomLimit() {
		return mRefreshZoomLimit;
	}

	public void setRefreshZoomLimit(int refreshZoomLimit) {
		this.mRefreshZoomLimit = refreshZoomLimit;
	}

	public int getMapProvider() {
		return mMapProvider;
	}

	public void setMapProvider(int mapProvider) {
		this.mMapProvider = mapProvider;
	}

	public int getConnectionMode() {
		return mConnectionMode;
	}

	public void setConnectionMode(int connectionMode) {
		this.mConnectionMode = connectionMode;
	}

	/**
	 * WKID used when projecting the device location in initMapJson.
	 */
	public int getSpatialReference() {
		return mSpatialReference;
	}

	public void setSpatialReference(int spatialReference) {
		this.mSpatialReference = spatialReference;
	}

	/**
	 * Not recomputed when setZoom or setRefreshZoomLimit is called.
	 */
	public boolean isHitZoomLevel() {
		return isHitZoomLevel;
	}

	public void setHitZoomLevel(boolean isHitZoomLevel) {
		this.isHitZoomLevel = isHitZoomLevel;
	}

	public boolean isPortrait() {
		return isPortrait;
	}

	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	public boolean isPerformSearch() {
		return isPerformSearch;
	}

	public void setPerformSearch(boolean isPerformSearch) {
		this.isPerformSearch = isPerformSearch;
	}

	public DisplayMetrics getDisplayMetrics() {
		return mDisplayMetrics;
	}

	public void setDisplayMetrics(DisplayMetrics displayMetrics) {
		this.mDisplayMetrics = displayMetrics;
	}

	public float getDisplayDensity() {
		return mDisplayDensity;
	}

	public void setDisplayDensity(float displayDensity) {
		this.mDisplayDensity = displayDensity;
	}

	public Display getDisplay() {
		return mDisplay;
	}

	public void setDisplay(Display display) {
		this.mDisplay = display;
	}

	public JSONArray getZoomToPoint() {
		return mZoomToPoint;
	}

	public void setZoomToPoint(JSONArray zoomToPoint) {
		this.mZoomToPoint = zoomToPoint;
	}

	public JSONArray getZoomToObject() {
		return mZoomToObject;
	}

	public void setZoomToObject(JSONArray zoomToObject) {
		this.mZoomToObject = zoomToObject;
	}

	public JSONArray getZoomToEsriObject() {
		return mZoomToEsriObject;
	}

	public void setZoomToEsriObject(JSONArray zoomToEsriObject) {
		this.mZoomToEsriObject = zoomToEsriObject;
	}

	public JSONObject getOfflineMapDefs() {
		return mOfflineMapDefs;
	}

	public void setOfflineMapDefs(JSONObject offlineMapDefs) {
		this.mOfflineMapDefs = offlineMapDefs;
	}

	public JSONArray getOfflineSites() {
		return mOfflineSites;
	}

	public void setOfflineSites(JSONArray offlineSites) {
		this.mOfflineSites = offlineSites;
	}

	/**
	 * Server timestamps by geoID, compared with stored "GEOTS_" preferences to flag stale
	 * geodatabases.
	 */
	public Map<String,String> getOfflineGeoDBTS() {
		return mOfflineGeoDBTS;
	}
	
	public void setOfflineGeoDBTS(Map<String,String> offlineGeoDBTS) {
		this.mOfflineGeoDBTS = offlineGeoDBTS;
	}

	public JSONArray getOfflineGeoDB() {
		return mOfflineGeoDB;
	}

	public void setOfflineGeoDB(JSONArray offlineGeoDB) {
		this.mOfflineGeoDB = offlineGeoDB;
	}

	public Map<String, String> getOfflineSiteDesc() {
		return mOfflineSiteDesc;
	}

	public void setOfflineSiteDesc(Map<String, String> mapSiteDesc) {
		this.mOfflineSiteDesc = mapSiteDesc;
	}

	public Map<String, String> getOfflineSiteTimestamp() {
		return mOfflineSiteTimestamp;
	}

	public void setOfflineSiteTimestamp(Map<String, String> mapSiteTimestamp) {
		this.mOfflineSiteTimestamp = mapSiteTimestamp;
	}

	/**
	 * Bounds lists in xmin, ymin, xmax, ymax order, or empty per site.
	 */
	public Map<String, ArrayList<String>> getOfflineSiteCoordinates() {
		return mOfflineSiteCoordinates;
	}

	public void setOfflineSiteCoordinates(
			Map<String, ArrayList<String>> mapSiteCoordinates) {
		this.mOfflineSiteCoordinates = mapSiteCoordinates;
	}

	/**
	 * Raw site block arrays by siteid, whose lengths form the "n/m" status denominator.
	 */
	public Map<String, JSONArray> getOfflineSitesCoordinates() {
		return mOfflineSitesCoordinates;
	}

	public void setOfflineSitesCoordinates(
			Map<String, JSONArray> mapSitesCoordinates) {
		this.mOfflineSitesCoordinates = mapSitesCoordinates;
	}
	
	/**
	 * geoIDs attached to each site, in the order of its "attachedGeodata" array.
	 */
	public Map<String, ArrayList<String>> getOfflineSiteGeoDB() {
		return mOfflineSiteGeoDB;
	}

	public void setOfflineSiteGeoDB(Map<String, ArrayList<String>> offlineSiteGeoDB) {
		this.mOfflineSiteGeoDB = offlineSiteGeoDB;
	}
	
	public boolean isVectorOffline() {
		return isVectorOffline;
	}

	public void setVectorOffline(boolean isVectorOffline) {
		this.isVectorOffline = isVectorOffline;
	}
	
	
	
}
