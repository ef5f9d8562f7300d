// Stand-in for the ArcGIS Runtime API (no registry serves it): base of raster tiled layers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;

/** A raster tiled layer in the standard Web Mercator scheme. */
public abstract class ImageTiledLayer extends Layer {
    private final TileInfo tileInfo = TileInfo.webMercator();

    /** The tiling scheme, or null unless the layer loaded. */
    public TileInfo getTileInfo() {
        return getLoadStatus() == LoadStatus.LOADED ? tileInfo : null;
    }

    @Override
    public Envelope getFullExtent() {
        return getLoadStatus() == LoadStatus.LOADED ? TiledLayers.WORLD : null;
    }

    @Override
    public SpatialReference getSpatialReference() {
        return TiledLayers.WEB_MERCATOR;
    }
}
