/*
 * Parses a map configuration into lookup lists and maps, and holds the runtime map state that goes
 * with it. The constructor stores the context, the JSON configuration wrapper, the MapView and its
 * progress bar, then runs initMapVars once. initMapVars reads the esriMapModules, esriMapServers
 * (with their layers), dataSourceModules and dataSources arrays. For each data source that has an
 * onBoundsChanged URL it fills a set of parallel lists plus maps keyed by data source id. Layer,
 * table, geodatabase, graphic and list-view fields are not filled here; they change only through
 * the setters or by mutating the collections the getters return, since every getter hands back the
 * field itself.
 */
package com.renreno.ezmaxmap;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ProgressBar;

import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EZMapVarsObject {
	private Context mContext = null;
	private EZMapJsonObject mMapJsonObject = null;
	private MapView mMapView = null;
	private ArrayList<String> mDataSourceKeyArray = null;
	private ArrayList<String> mDataSourceTitleArray = null;
	private ArrayList<String> mGetBoundsUrlArray = null;
    private ArrayList<String> mGetBoundsPartialUrlArray = null;
    private ArrayList<String> mDataSourcesArray = null;
    private ArrayList<String> mCalloutOnlineUrlArray = null;
    private ArrayList<String> mCalloutOfflineUrlArray = null;
    private ArrayList<String> mLatLogArray = null;
    private ArrayList<String> mDataSourceModulesArray = null;
    /**
     * Maps a data source id to its two-element list of latitude then longitude, both kept as the
     * raw JSON strings.
     */
    private Map<String, ArrayList<String>> mDataSourceLatLog = null;
    /**
     * Never assigned by initMapVars, so it stays null until setMapMarkerBitmap is called.
     */
    private Map<String, Bitmap> mMapMarkerBitmap = null;
    private Map<String, String> mOnBoundsChanged = null; 
    private JSONObject mCurrentBounds = null;
    /**
     * Stays null until setDownloadManager is called; nothing here creates it.
     */
    private DownloadManager mDownloadManager = null;
    /**
     * Created eagerly at declaration, unlike most collections, which stay null until initMapVars
     * runs.
     */
    private Map<String, Geodatabase> mGeoDBMap = new HashMap<String, Geodatabase>();
    private Map<String, String> mMapGeoDBDisplayNameIDMap = new HashMap<String, String>();

    private Map<String, Map<String, String>> mDsSearchFieldsMap = null;
    /**
     * No code here assigns this map, so getDsKeyCategoryMap returns null unless the setter was
     * used.
     */
    private Map<String, List<String>> mDsKeyCategoryMap = null;
    /**
     * Maps a server display name to its URL, in the order the servers appear in esriMapServers.
     */
    private LinkedHashMap<String, String> mEsriMapServersUrlMap = null;
    /**
     * Maps an esriServerId to the server display name, in the order the servers appear in
     * esriMapServers.
     */
    private LinkedHashMap<String, String> mEsriMapServersDisplayNameMap = null;
    private ArrayList<String> mEsriMapModulesIdArray = null;
    /**
     * Maps a dataSourceId from dataSourceModules to its isLookup flag, not to a load decision.
     */
    private HashMap<String, Boolean> mDataSourceToLoadMap = null;
    private HashMap<String, String> mDataSourceOfflineQuery = null;
    private HashMap<String,JSONObject> mDataSourceOfflineQueryKeys = null;
    private HashMap<String, Boolean> mFeatureLayerToQuery = null; //record whether need to query the layer

    private HashMap<String, ArcGISMapImageLayer> mEsriDynamicLayerMap = null;
    private HashMap<String, List<FeatureLayer>> mEsriFeatureLayerMap = null;
    
    private HashMap<String, ArrayList<String>> mFeatureLayerFields = null; //key: featureLayerName, value: list of fields under the layer
    private HashMap<String, String> mFeatureLayerAlias = null; //key: featureLayerName_featureLayerId, value: alias

    private HashMap<String, String> mFeatureLayerIDName = null; //key: esriServerId_featureLayerId, value: featureLayerName
    
    private List<String> mListDataHeader = null;
    private List<String> mEsriDataHeader = null;
    private List<String> mDSDataHeader = null;
    private HashMap<String, List<String>> mListChildData = null;
    private HashMap<String, List<Bitmap>> mListChildImage = null;
    private HashMap<String, Bitmap> mListImageHeader = null;
    
    private ProgressBar mMapViewProgressBar = null;

    /**
     * Created eagerly at declaration, so both table maps are non-null unless a setter replaces
     * them with null.
     */
    private HashMap<String, ServiceFeatureTable> mMapFeatureLayerServiceTable = new HashMap<String, ServiceFeatureTable>();
    private HashMap<String, GeodatabaseFeatureTable> mMapGeoDBFeatureTable = new HashMap<String, GeodatabaseFeatureTable>();
    
    private Graphic mCurSelectGraphic = null;
    private Graphic mCurHiddenGraphic = null;
    
    /**
     * Created eagerly at declaration and never filled here; callers add to it through the getter.
     */
    private ArrayList<String> mToggledOnList = new ArrayList<String>();
	/**
	 * Parses everything at once, so currentBounds must already be JSON object text. The map view
	 * must already have a viewpoint if any data source declares onBoundsChanged.
	 */
	public EZMapVarsObject(Context contextParam,EZMapJsonObject mapJsonObjectParam, MapView mapViewParam, ProgressBar mapViewProgressBarParam, String currentBounds) {
		this.mContext = contextParam;
		this.mMapJsonObject = mapJsonObjectParam;
		this.mMapView = mapViewParam;
		this.mMapViewProgressBar = mapViewProgressBarParam;
		this.initMapVars(currentBounds);
	}
	
	/**
	 * Any exception stops parsing where it occurs and is only printed, so the object may be partly
	 * filled. Collections created before the failure stay empty and the constructor still returns
	 * normally. Sections run in a fixed order: modules, servers and layers, lookup flags, then
	 * data sources.
	 */
	private void initMapVars(String currentBounds) {
		try{
			// init vars 
			this.mDataSourceKeyArray = new ArrayList<String>();
			this.mDataSourceTitleArray = new ArrayList<String>();
			this.mGetBoundsUrlArray = new ArrayList<String>();
			this.mGetBoundsPartialUrlArray = new ArrayList<String>();
			this.mCalloutOnlineUrlArray = new ArrayList<String>();
			this.mCalloutOfflineUrlArray = new ArrayList<String>();
			this.mDataSourcesArray = new ArrayList<String>();
			this.mDataSourceModulesArray = new ArrayList<String>();
			this.mOnBoundsChanged = new HashMap<String, String>();
			this.mEsriMapServersUrlMap = new LinkedHashMap<String, String>();
	        this.mEsriMapServersDisplayNameMap = new LinkedHashMap<String, String>();
	        this.mDataSourceToLoadMap = new HashMap<String, Boolean>();
	        this.mDataSourceOfflineQuery = new HashMap<String, String>(); 
	        this.mDataSourceOfflineQueryKeys = new HashMap<String, JSONObject>();
	        this.mEsriMapModulesIdArray = new ArrayList<String>();
	        this.mEsriDynamicLayerMap = new HashMap<String, ArcGISMapImageLayer>();
	        this.mEsriFeatureLayerMap = new HashMap<String, List<FeatureLayer>>();
	        this.mDataSourceLatLog = new HashMap<String, ArrayList<String>>();
	        this.mDsSearchFieldsMap = new HashMap<String, Map<String, String>>();
	        
	        this.mListDataHeader = new ArrayList<String>();
	        this.mEsriDataHeader = new ArrayList<String>();
			this.mDSDataHeader = new ArrayList<String>();
	        this.mListChildData = new HashMap<String, List<String>>();
	        this.mListChildImage = new HashMap<String, List<Bitmap>>();
	        this.mListImageHeader = new HashMap<String, Bitmap>();

            this.mFeatureLayerFields = new HashMap<String, ArrayList<String>>();
            this.mFeatureLayerAlias = new HashMap<String, String>(); //key: layerName_layerId
            this.mFeatureLayerIDName = new HashMap<String, String>();
            this.mFeatureLayerToQuery = new HashMap<String,Boolean>();
            
            // get esri map module server id's
            JSONArray dataSourceModulesArray = this.mMapJsonObject.getJSONArray("esriMapModules");
	        // Records each module's esriServerId in JSON order, using an empty string for a module
	        // without one. getJSONArray throws if the key is missing, which aborts the whole
	        // parse.
	        for(int i = 0; i < dataSourceModulesArray.length(); i++) {
	        	JSONObject esriMapModuleItem = dataSourceModulesArray.getJSONObject(i);
	        	String esriServerId = esriMapModuleItem.optString("esriServerId", "");
	        	this.mEsriMapModulesIdArray.add(esriServerId);
	        }

	        // get map servers and related group id's
            JSONArray esriMapServersArray = this.mMapJsonObject.getJSONArray("esriMapServers");
	        // A repeated displayName overwrites the earlier URL but keeps the first insertion
	        // position in the LinkedHashMap. getString throws if displayName, url or esriServerId
	        // is missing.
	        for(int i = 0; i < esriMapServersArray.length(); i++) {
	        	JSONObject esriMapServerItem = esriMapServersArray.getJSONObject(i);
	        	this.mEsriMapServersUrlMap.put(esriMapServerItem.getString("displayName"), esriMapServerItem.getString("url"));
	        	this.mEsriMapServersDisplayNameMap.put(esriMapServerItem.getString("esriServerId"), esriMapServerItem.getString("displayName"));
                JSONArray layersArray = null;
                if(esriMapServerItem.has("layers")) {
                    layersArray = esriMapServerItem.getJSONArray("layers");
                } else {
                    layersArray = new JSONArray();
                }
                // Layer keys use the esriServerId written on the layer object, not the enclosing
                // server's id. For example, layer esriServerId "7", id "3", name "Pipes" gives
                // "7_3" to "Pipes", and "Pipes_3" to the alias. The fields and query flag are
                // keyed by name alone, so a later layer with the same name replaces the earlier
                // one's entries.
                for (int j = 0; j < layersArray.length(); j++) {
                    JSONObject layerObj = layersArray.getJSONObject(j);
                    String name = layerObj.optString("name", "");
                    String id = layerObj.optString("id", "");
                    String alias = layerObj.optString("alias", "");
                    String serverId = layerObj.optString("esriServerId", "");
                    boolean toQuery = layerObj.optBoolean("isToGetLayerObj", false);
                    // fields is required on every layer; a layer without it throws and ends the
                    // parse.
                    JSONArray fields = layerObj.getJSONArray("fields");
                    ArrayList<String> slist = new ArrayList<String>();
                    for (int k = 0; k < fields.length(); k++) {
                        slist.add(fields.getString(k));
                    }
                    this.mFeatureLayerIDName.put(serverId + "_" + id, name);
                    // An empty or absent alias adds no entry, so lookups for that layer return
                    // null rather than "".
                    if (alias.length() > 0) {
                        this.mFeatureLayerAlias.put(name + "_" + id, alias);
                    }
                    this.mFeatureLayerFields.put(name, slist);
                    this.mFeatureLayerToQuery.put(name,toQuery);
                }
	 		}
	        
	        // get data source setting 
            JSONArray dataSourceSettingArray = this.mMapJsonObject.getJSONArray("dataSourceModules");
	        // A duplicate dataSourceId keeps the last isLookup value; missing ids become the
	        // empty-string key.
	        for(int i = 0; i < dataSourceSettingArray.length(); i++) {
	        	JSONObject dataSourceSettingItem = dataSourceSettingArray.getJSONObject(i);
	        	String id = dataSourceSettingItem.optString("dataSourceId", "");
	        	Boolean isLookup = dataSourceSettingItem.optBoolean("isLookup", false);
	        	this.mDataSourceToLoadMap.put(id, isLookup);
	        }

	        // get offline query string 
	        Object[] oKeys = this.mDataSourceToLoadMap.keySet().toArray(); // used to iterate the hashmap by index
	        // HashMap key order is not the JSON order, so the "first" id is whichever key the map
	        // yields first. It is an empty string when dataSourceModules is empty.
	        String firstDataSourceId = (this.mDataSourceToLoadMap.keySet().size() > 0)? (String)oKeys[0] : "";
	        String strOfflineQuery = (this.mDataSourceToLoadMap.containsKey(firstDataSourceId) == true)? this.mDataSourceToLoadMap.get(firstDataSourceId).toString() : "";
	        String strOnlineListUrl = this.mMapJsonObject.getOnlineListViewUrl();
	        String dataSourceId = URLEncoder.encode(firstDataSourceId, "UTF-8");
	        JSONArray dataSourceArray = this.mMapJsonObject.getJSONArray("dataSources");
	        // With no data sources the progress bar is hidden and parsing stops, leaving every
	        // per-data-source collection empty.
	        if(dataSourceArray.length() == 0) {
	        	this.mMapViewProgressBar.setVisibility(ProgressBar.GONE);
	        	return;
	        }

	        Map<String, List<String>> listOfASiteMaps = new HashMap<String, List<String>>();
            for(int i = 0; i < dataSourceArray.length(); i++){
            	// A fresh list is made for every data source, including ones skipped below. After
            	// the loop the field therefore holds the last item's list, which is empty if that
            	// item had no onBoundsChanged.
            	this.mLatLogArray = new ArrayList<String>(); 
    	        JSONObject dataSourceItemJsonObject = dataSourceArray.getJSONObject(i);
    	        // get throws when dataSourceId, title or calloutOnline is absent, ending the parse
    	        // for this and all later data sources.
    	        String strDataSourceId = dataSourceItemJsonObject.get("dataSourceId").toString();
    	        String strTitle = dataSourceItemJsonObject.get("title").toString();
    	        
    	        String strCalloutOnlineValue = dataSourceItemJsonObject.get("calloutOnline").toString();
		        // prefix with "/" if not has "/"
    	        strCalloutOnlineValue = (!strCalloutOnlineValue.startsWith("/") ? "/" : "") + strCalloutOnlineValue;
    	        
		        // A missing calloutOffline reads as "" and so is stored as "/".
		        String strCalloutOfflineValue = dataSourceItemJsonObject.optString("calloutOffline", "").toString();
		        // prefix with "/" if not has "/"
		        strCalloutOfflineValue = (!strCalloutOfflineValue.startsWith("/") ? "/" : "") + strCalloutOfflineValue;
		        
		        // getString makes onBoundsChanged mandatory; an empty value skips the data source
		        // entirely, so none of its lists or maps get an entry.
		        String onBoundsChanged = dataSourceItemJsonObject.getString("onBoundsChanged");
		        if(onBoundsChanged.length() != 0){
		        	// The bounds text is re-parsed for each qualifying data source, and the field
		        	// keeps the last parsed object; text that is not a JSON object throws.
		        	JSONObject bounds = new JSONObject(currentBounds);
		        	this.mCurrentBounds = bounds;
			        Iterator iter = bounds.keys();
			        
			        JSONObject jsonParam = new JSONObject();
			        // Copies each bound into the request object as a string, since getString
			        // converts numbers to their text form.
			        while (iter.hasNext()) {
			            String key = (String)iter.next();
			            String val = bounds.getString(key);
			            jsonParam.put(key, val);
			        }
			        
			        SpatialReference sr = SpatialReference.create(this.mMapJsonObject.getSpatialReference());
			        
			        // Takes the centre of the currently visible extent and projects it into the
			        // configured spatial reference, so xcenter and ycenter are in that system, not
			        // the map's.
			        Envelope envb = this.mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).getTargetGeometry().getExtent();
			        Point newPoint = (Point)GeometryEngine.project(envb.getCenter(), sr);
			        jsonParam.put("xcenter", String.valueOf(newPoint.getX()));
			        jsonParam.put("ycenter", String.valueOf(newPoint.getY()));
			        // Uses the data source's isLookup flag from dataSourceModules, or false when
			        // the id is not listed there.
			        Boolean toBeSelected = (this.mDataSourceToLoadMap.containsKey(strDataSourceId) == true)? this.mDataSourceToLoadMap.get(strDataSourceId) : false;
			        // The choice of "&" or "?" depends on whether the base already has a query
			        // string. For example "/bounds?m=1" becomes
			        // "/bounds?m=1&jsonParam=...&dataSourceId=ds1&toBeSelected=false", while
			        // "/bounds" becomes "/bounds?jsonParam=...". The JSON and id are URL-encoded
			        // as UTF-8.
			        String onBoundChangedUrl = onBoundsChanged.indexOf("?")>=0 ? 
			        						onBoundsChanged + "&jsonParam=" + URLEncoder.encode(jsonParam.toString(), "UTF-8") + "&dataSourceId=" + 
					        				URLEncoder.encode(strDataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected :
			        						onBoundsChanged + "?jsonParam=" + URLEncoder.encode(jsonParam.toString(), "UTF-8") + "&dataSourceId=" + 
			        						URLEncoder.encode(strDataSourceId, "UTF-8") + "&toBeSelected=" + toBeSelected;
			        
			        // Keeps the raw base URL by id, so a fresh request can be rebuilt later
			        // without the bounds baked into the stored full URL.
			        this.mOnBoundsChanged.put(strDataSourceId, onBoundsChanged);
			        
			        // These seven lists are appended together, so index k in each refers to the
			        // same data source. That index counts only data sources with onBoundsChanged,
			        // not positions in the JSON array.
			        this.mGetBoundsPartialUrlArray.add(onBoundsChanged);
			        this.mGetBoundsUrlArray.add(onBoundChangedUrl);
			        this.mDataSourceKeyArray.add(strDataSourceId);
			        this.mDataSourceTitleArray.add(strTitle);
			        this.mCalloutOnlineUrlArray.add(strCalloutOnlineValue);
			        this.mCalloutOfflineUrlArray.add(strCalloutOfflineValue);
			        this.mDataSourcesArray.add(dataSourceItemJsonObject.toString());
			        
			        // get latlng 
			        JSONObject latlngMap = dataSourceItemJsonObject.getJSONObject("latlngMap");
			        String latitude = latlngMap.getString("latitude");
			        this.mLatLogArray.add(latitude);
			        
			        String longitude = latlngMap.getString("longitude");
			        this.mLatLogArray.add(longitude);
			        
			        this.mDataSourceLatLog.put(strDataSourceId, this.mLatLogArray);
					
			        // download marker png 
					String imageServerName = dataSourceItemJsonObject.getString("image");
					// Joins the scheme string, host and image path, adding a leading "/" when
					// missing. For example "img/pin.png" becomes scheme + host + "/img/pin.png";
					// the data source id is passed along with it to downloadImage.
					String imageUrl = this.mMapJsonObject.getHttpStr() + this.mMapJsonObject.getHostUrl() + ((imageServerName.startsWith("/") == false)? "/" + imageServerName : imageServerName);
					this.mMapJsonObject.downloadImage(imageUrl, strDataSourceId);
					
					// get search fields 
		        	if(dataSourceItemJsonObject.isNull("search") == false && dataSourceItemJsonObject.has("search")) {
		        		JSONObject jsonObj = dataSourceItemJsonObject.getJSONObject("search");
		        		String exactFields = jsonObj.optString("exact", "");
		        		String wildFields = jsonObj.optString("wild", "");
		        		Map<String, String> fieldsMap = new HashMap<String, String>();
		        		fieldsMap.put("EXACT", exactFields);
		        		fieldsMap.put("WILD", wildFields);
		        		this.mDsSearchFieldsMap.put(strDataSourceId, fieldsMap);
		        	}
		        	//get dsQuery string
		        	String offlineQueryStr = dataSourceItemJsonObject.optString("dsQuery", "");
		        	this.mDataSourceOfflineQuery.put(strDataSourceId, offlineQueryStr);
		        	JSONObject dsQueryKeys = (dataSourceItemJsonObject.optJSONObject("queryKeys")!=null)?dataSourceItemJsonObject.optJSONObject("queryKeys") : new JSONObject();
		        	this.mDataSourceOfflineQueryKeys.put(strDataSourceId, dsQueryKeys);
		        }                
            }
	        
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public EZMapJsonObject getMapJsonObject() {
		return mMapJsonObject;
	}

	public void setMapJsonObject(EZMapJsonObject mapJsonObject) {
		this.mMapJsonObject = mapJsonObject;
	}

	public MapView getMapView() {
		return mMapView;
	}

	public void setMapView(MapView mapView) {
		this.mMapView = mapView;
	}

	/**
	 * Returns the live list, so changes a caller makes to it alter this object's state; the same
	 * holds for every getter here.
	 */
	public ArrayList<String> getDataSourceKeyArray() {
		return mDataSourceKeyArray;
	}

	public void setDataSourceKeyArray(ArrayList<String> mDataSourceKeyArray) {
		this.mDataSourceKeyArray = mDataSourceKeyArray;
	}

	public ArrayList<String> getDataSourceTitleArray() {
		return mDataSourceTitleArray;
	}

	public void setDataSourceTitleArray(ArrayList<String> mDataSourceTitleArray) {
		this.mDataSourceTitleArray = mDataSourceTitleArray;
	}

	/**
	 * Each entry is a full URL with the bounds and map centre taken at construction time, aligned
	 * by index with getDataSourceKeyArray.
	 */
	public ArrayList<String> getGetBoundsUrlArray() {
		return mGetBoundsUrlArray;
	}

	public void setGetBoundsUrlArray(ArrayList<String> mGetBoundsUrlArray) {
		this.mGetBoundsUrlArray = mGetBoundsUrlArray;
	}
	
	/**
	 * Entries are the base onBoundsChanged values, aligned by index with getGetBoundsUrlArray.
	 */
	public ArrayList<String> getGetBoundsPartialUrlArray() {
		return mGetBoundsPartialUrlArray;
	}
	
	public void setGetBoundsPartialUrlArray(ArrayList<String> mGetBoundsPartialUrlArray) {
		this.mGetBoundsPartialUrlArray = mGetBoundsPartialUrlArray;
	}
	
	public ArrayList<String> getDataSourcesArray() {
		return mDataSourcesArray;
	}
	
	public void setDataSourcesArray(ArrayList<String> mDataSourcesArray) {
		this.mDataSourcesArray = mDataSourcesArray;
	}

	public ArrayList<String> getCalloutOnlineUrlArray() {
		return mCalloutOnlineUrlArray;
	}

	public void setCalloutOnlineUrlArray(ArrayList<String> mCalloutOnlineUrlArray) {
		this.mCalloutOnlineUrlArray = mCalloutOnlineUrlArray;
	}
	
	public ArrayList<String> getCalloutOfflineUrlArray() {
		return mCalloutOfflineUrlArray;
	}

	public void setCalloutOfflineUrlArray(ArrayList<String> mCalloutOfflineUrlArray) {
		this.mCalloutOfflineUrlArray = mCalloutOfflineUrlArray;
	}

	/**
	 * Holds only the latitude and longitude list made for the last data source processed; use
	 * getDataSourceLatLog for per-id values.
	 */
	public ArrayList<String> getLatLogArray() {
		return mLatLogArray;
	}

	public void setLatLogArray(ArrayList<String> mLatLogArray) {
		this.mLatLogArray = mLatLogArray;
	}
	
	public ArrayList<String> getDataSourceModulesArray() {
		return mDataSourceModulesArray;
	}
	
	public void setDataSourceModulesArray(ArrayList<String> mDataSourceModulesArray) {
		this.mDataSourceModulesArray = mDataSourceModulesArray;
	}
	
	public Map<String, ArrayList<String>> getDataSourceLatLog() {
		return mDataSourceLatLog;
	}
	
	public void setDataSourceLatLog(Map<String, ArrayList<String>> mDataSourceLatLog) {
		this.mDataSourceLatLog = mDataSourceLatLog;
	}

	public Map<String, String> getOnBoundsChanged() {
		return mOnBoundsChanged;
	}
	
	public void setOnBoundsChanged(Map<String, String> mOnBoundsChanged) {
		this.mOnBoundsChanged = mOnBoundsChanged;
	}

	public Map<String, Bitmap> getMapMarkerBitmap() {
		return mMapMarkerBitmap;
	}
	
	public void setMapMarkerBitmap(Map<String, Bitmap> mMapMarkerBitmap) {
		this.mMapMarkerBitmap = mMapMarkerBitmap;
	}

	/**
	 * Null when no data source had onBoundsChanged; otherwise the last bounds object parsed from
	 * the constructor argument.
	 */
	public JSONObject getCurrentBounds() {
		return mCurrentBounds;
	}
	
	public void setCurrentBounds(JSONObject mCurrentBounds) {
		this.mCurrentBounds = mCurrentBounds;
	}
	
	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}
	
	public void setDownloadManager(DownloadManager mDownloadManager) {
		this.mDownloadManager = mDownloadManager;
	}
	
	public Map<String, Map<String, String>> getDsSearchFieldsMap() {
		return mDsSearchFieldsMap;
	}
	
	public void setDsSearchFieldsMap(Map<String, Map<String, String>> mDsSearchFieldsMap) {
		this.mDsSearchFieldsMap = mDsSearchFieldsMap;
	}
	
	public Map<String, List<String>> getDsKeyCategoryMap() {
		return mDsKeyCategoryMap;
	}
	
	public void setDsKeyCategoryMap(Map<String, List<String>> mDsKeyCategoryMap) {
		this.mDsKeyCategoryMap = mDsKeyCategoryMap;
	}
	
	public LinkedHashMap<String, String> getEsriMapServersUrlMap() {
		return mEsriMapServersUrlMap;
	}
	
	public void setEsriMapServersUrlMap(LinkedHashMap<String, String> mEsriMapServersUrlMap) {
		this.mEsriMapServersUrlMap = mEsriMapServersUrlMap;
	}
	
	public LinkedHashMap<String, String> getEsriMapServersDisplayNameMap() {
		return mEsriMapServersDisplayNameMap;
	}
	
	public void setEsriMapServersDisplayNameMap(LinkedHashMap<String, String> mEsriMapServersDisplayNameMap) {
		this.mEsriMapServersDisplayNameMap = mEsriMapServersDisplayNameMap;
	}
	
	public ArrayList<String> getEsriMapModulesIdArray() {
		return mEsriMapModulesIdArray;
	}
	
	public void setEsriMapModulesIdArray(ArrayList<String> mEsriMapModulesIdArray) {
		this.mEsriMapModulesIdArray = mEsriMapModulesIdArray;
	}
	
	/**
	 * Values are the isLookup flags from dataSourceModules, which also feed the toBeSelected
	 * parameter of each bounds URL.
	 */
	public HashMap<String, Boolean> getDataSourceToLoadMap() {
		return mDataSourceToLoadMap;
	}
	
	public void setDataSourceToLoadMap(HashMap<String, Boolean> mDataSourceToLoadMap) {
		this.mDataSourceToLoadMap = mDataSourceToLoadMap;
	}
	
	/**
	 * Holds "" for data sources without dsQuery, and has entries only for data sources that had
	 * onBoundsChanged.
	 */
	public HashMap<String, String> getDataSourceOfflineQuery() {
		return mDataSourceOfflineQuery;
	}
	
	public void setDataSourceOfflineQuery(HashMap<String, String> mDataSourceOfflineQuery) {
		this.mDataSourceOfflineQuery = mDataSourceOfflineQuery;
	}
	
	public HashMap<String, ArcGISMapImageLayer> getEsriDynamicLayerMap() {
		return mEsriDynamicLayerMap;
	}
	
	public void setEsriDynamicLayerMap(HashMap<String, ArcGISMapImageLayer> mEsriDynamicLayerMap) {
		this.mEsriDynamicLayerMap = mEsriDynamicLayerMap;
	}

	public HashMap<String, List<FeatureLayer>> getEsriFeatureLayerMap() {
		return mEsriFeatureLayerMap;
	}

	public void setEsriFeatureLayerMap(HashMap<String, List<FeatureLayer>> mEsriFeatureLayerMap) {
		this.mEsriFeatureLayerMap = mEsriFeatureLayerMap;
	}

	/**
	 * Keyed by layer name alone, with field names in the order they were listed in the layer's
	 * fields array.
	 */
	public HashMap<String, ArrayList<String>> getFeatureLayerFields() {
		return mFeatureLayerFields;
	}

	public void setFeatureLayerFields(HashMap<String, ArrayList<String>> mFeatureLayerFields) {
		this.mFeatureLayerFields = mFeatureLayerFields;
	}

	/**
	 * Keys have the form layerName_layerId, for example "Pipes_3", and exist only for layers with
	 * a non-empty alias.
	 */
	public HashMap<String, String> getFeatureLayerAlias() {
		return mFeatureLayerAlias;
	}

	public void setFeatureLayerAlias(HashMap<String, String> mFeatureLayerAlias) {
		this.mFeatureLayerAlias = mFeatureLayerAlias;
	}

	/**
	 * Keys have the form esriServerId_layerId taken from each layer object, for example "7_3".
	 */
	public HashMap<String, String> getFeatureLayerIDName() {
		return mFeatureLayerIDName;
	}

	public void setFeatureLayerIDName(HashMap<String, String> mFeatureLayerIDName) {
		this.mFeatureLayerIDName = mFeatureLayerIDName;
	}

	public List<String> getEsriDataHeader() {
		return mEsriDataHeader;
	}

	public void setEsriDataHeader(List<String> mEsriDataHeader) {
		this.mEsriDataHeader = mEsriDataHeader;
	}

	public List<String> getDSDataHeader() {
		return mDSDataHeader;
	}

	public void setDSDataHeader(List<String> mDSDataHeader) {
		this.mDSDataHeader = mDSDataHeader;
	}

	public List<String> getListDataHeader() {
		return mListDataHeader;
	}

	public void setListDataHeader(List<String> mListDataHeader) {
		this.mListDataHeader = mListDataHeader;
	}

	public HashMap<String, List<String>> getListChildData() {
		return mListChildData;
	}

	public void setListChildData(HashMap<String, List<String>> mListChildData) {
		this.mListChildData = mListChildData;
	}

	public HashMap<String, List<Bitmap>> getListChildImage() {
		return mListChildImage;
	}

	public void setListChildImage(HashMap<String, List<Bitmap>> mListChildImage) {
		this.mListChildImage = mListChildImage;
	}

	public HashMap<String, Bitmap> getListImageHeader() {
		return mListImageHeader;
	}

	public void setListImageHeader(HashMap<String, Bitmap> mListImageHeader) {
		this.mListImageHeader = mListImageHeader;
	}

	public Map<String, Geodatabase> getGeoDBMap() {
		return mGeoDBMap;
	}

	public void setGeoDBMap(Map<String, Geodatabase> mGeoDBMap) {
		this.mGeoDBMap = mGeoDBMap;
	}

	public Map<String, String> getMapGeoDBDisplayNameIDMap() {
		return mMapGeoDBDisplayNameIDMap;
	}

	public void setMapGeoDBDisplayNameIDMap(Map<String, String> mMapGeoDBDisplayNameIDMap) {
		this.mMapGeoDBDisplayNameIDMap = mMapGeoDBDisplayNameIDMap;
	}

	public Graphic getCurSelectGraphic() {
		return mCurSelectGraphic;
	}

	public void setCurSelectGraphic(Graphic mCurSelectGraphic) {
		this.mCurSelectGraphic = mCurSelectGraphic;
	}

	public Graphic getCurHiddenGraphic() {
		return mCurHiddenGraphic;
	}

	/**
	 * Setter paired with getCurHiddenGraphic; callers must use this exact name.
	 */
	public void setmCurHiddenGraphic(Graphic mCurHiddenGraphic) {
		this.mCurHiddenGraphic = mCurHiddenGraphic;
	}

	public ArrayList<String> getToggledOnList() {
		return mToggledOnList;
	}

	public void setToggledOnList(ArrayList<String> mToggledOnList) {
		this.mToggledOnList = mToggledOnList;
	}

	public HashMap<String, ServiceFeatureTable> getMapFeatureLayerServiceTable() {
		return mMapFeatureLayerServiceTable;
	}
		
	public void setMapFeatureLayerServiceTable(HashMap<String, ServiceFeatureTable> mMapFeatureLayerServiceTable) {
		this.mMapFeatureLayerServiceTable = mMapFeatureLayerServiceTable;
	}

	public HashMap<String, GeodatabaseFeatureTable> getMapGeoDBFeatureTable() {
		return mMapGeoDBFeatureTable;
	}
	
	public void setMapGeoDBFeatureTable(HashMap<String, GeodatabaseFeatureTable> mMapGeoDBFeatureTable) {
		this.mMapGeoDBFeatureTable = mMapGeoDBFeatureTable;
	}

	/**
	 * Holds an empty JSONObject for data sources without queryKeys, so a recorded id never maps to
	 * null.
	 */
	public HashMap<String, JSONObject> getDataSourceOfflineQueryKeys() {
		return mDataSourceOfflineQueryKeys;
	}

	public void setDataSourceOfflineQueryKeys(HashMap<String, JSONObject> mDataSourceOfflineQueryKeys) {
		this.mDataSourceOfflineQueryKeys = mDataSourceOfflineQueryKeys;
	}

	/**
	 * Keyed by layer name, with false for layers whose isToGetLayerObj is absent.
	 */
	public HashMap<String, Boolean> getFeatureLayerToQuery() {
		return mFeatureLayerToQuery;
	}

	public void setFeatureLayerToQuery(HashMap<String, Boolean> mFeatureLayerToQuery) {
		this.mFeatureLayerToQuery = mFeatureLayerToQuery;
	}
}
