// Stand-in for the ArcGIS Runtime API (no registry serves it): an ordered list of points.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;

/** Points of one part (or of a multipoint), in one spatial reference. */
public class PointCollection extends ArrayList<Point> {
    private final SpatialReference spatialReference;

    public PointCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }
}
