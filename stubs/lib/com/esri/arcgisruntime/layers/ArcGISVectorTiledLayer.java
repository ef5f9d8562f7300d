// Stand-in for the ArcGIS Runtime API (no registry serves it): a vector tiled layer from a URL or .vtpk.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.data.VectorTileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;

/** Vector tiles (not an ImageTiledLayer) in the standard Web Mercator scheme. */
public class ArcGISVectorTiledLayer extends Layer {
    private final String source;
    private final TileInfo sourceInfo = TileInfo.webMercator();

    public ArcGISVectorTiledLayer(String url) {
        source = url;
    }

    public ArcGISVectorTiledLayer(VectorTileCache vectorTileCache) {
        source = vectorTileCache.getPath();
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        return checkSource(source);
    }

    /** The tiling scheme, or null unless the layer loaded. */
    public TileInfo getSourceInfo() {
        return getLoadStatus() == LoadStatus.LOADED ? sourceInfo : null;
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
