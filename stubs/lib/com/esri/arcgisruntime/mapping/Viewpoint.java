// Stand-in for the ArcGIS Runtime API (no registry serves it): what a map view shows.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;

/** A target geometry: an extent to fit, or a centre with a scale. */
public class Viewpoint {
    public enum Type {
        BOUNDING_GEOMETRY, CENTER_AND_SCALE
    }

    private final Geometry targetGeometry;
    private final double targetScale;

    public Viewpoint(Geometry extent) {
        targetGeometry = extent;
        targetScale = Double.NaN;
    }

    public Viewpoint(Point center, double scale) {
        targetGeometry = center;
        targetScale = scale;
    }

    public Geometry getTargetGeometry() {
        return targetGeometry;
    }

    /** The scale of a centre-and-scale viewpoint; NaN for an extent. */
    public double getTargetScale() {
        return targetScale;
    }
}
