// Stand-in for the ArcGIS Runtime API (no registry serves it): a raster tiled layer from a service or .tpk.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.TileCache;

/** Tiles from a service URL (loads, no network) or a tile package file (fails when unreadable). */
public class ArcGISTiledLayer extends ImageTiledLayer {
    private final String source;

    public ArcGISTiledLayer(String url) {
        source = url;
    }

    public ArcGISTiledLayer(TileCache tileCache) {
        source = tileCache.getPath();
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        return checkSource(source);
    }
}
