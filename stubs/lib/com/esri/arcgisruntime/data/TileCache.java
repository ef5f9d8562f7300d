// Stand-in for the ArcGIS Runtime API (no registry serves it): a local tile package (.tpk) by path.
package com.esri.arcgisruntime.data;

/** A tile package file. */
public class TileCache {
    private final String path;

    public TileCache(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
