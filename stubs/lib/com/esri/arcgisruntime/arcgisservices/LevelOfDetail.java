// Stand-in for the ArcGIS Runtime API (no registry serves it): one zoom level of a tiling scheme.
package com.esri.arcgisruntime.arcgisservices;

/** A level with its map scale. */
public class LevelOfDetail {
    private final int level;
    private final double scale;

    public LevelOfDetail(int level, double scale) {
        this.level = level;
        this.scale = scale;
    }

    public int getLevel() {
        return level;
    }

    public double getScale() {
        return scale;
    }
}
