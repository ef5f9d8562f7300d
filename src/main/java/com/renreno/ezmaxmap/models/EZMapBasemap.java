package com.renreno.ezmaxmap.models;

import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.Basemap;
import com.renreno.ezmaxandroid.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One basemap the user can switch to: a tiled service url, vector or raster, with the name and
 * thumbnail shown by EZMapBasemapAdapter.
 */
public class EZMapBasemap {
    private String mUrl;
    private boolean mIsVector;
    private String mName;
    private int mThumbnail;
    private boolean mIsSelected = false;

    /**
     * An entry of the map configuration's baseMaps array, e.g.
     * {"name":"Streets","url":"https://.../MapServer","isVector":false}.
     * url and name are required (a missing one throws); isVector defaults to false.
     */
    public EZMapBasemap(JSONObject basemapJson) throws JSONException {
        this(basemapJson.getString("url"), basemapJson.optBoolean("isVector", false),
                basemapJson.getString("name"), R.drawable.street_map_icon);
    }

    public EZMapBasemap(String url, boolean isVector, String name, int thumbnail) {
        mUrl = url;
        mIsVector = isVector;
        mName = name;
        mThumbnail = thumbnail;
    }

    /**
     * A new Basemap on every call: a layer belongs to one map, and the caller sets the result on
     * the current map each time the choice changes.
     */
    public Basemap getMap() {
        Layer baseLayer;
        if (mIsVector) {
            baseLayer = new ArcGISVectorTiledLayer(mUrl);
        } else {
            baseLayer = new ArcGISTiledLayer(mUrl);
        }
        return new Basemap(baseLayer);
    }

    public String getName() {
        return mName;
    }

    public int getThumbnail() {
        return mThumbnail;
    }

    public boolean getIsSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
