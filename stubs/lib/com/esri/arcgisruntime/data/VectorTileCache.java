// Stand-in for the ArcGIS Runtime API (no registry serves it): a local vector tile package (.vtpk) by path.
package com.esri.arcgisruntime.data;

/** A vector tile package file. */
public class VectorTileCache {
    private final String path;

    public VectorTileCache(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
