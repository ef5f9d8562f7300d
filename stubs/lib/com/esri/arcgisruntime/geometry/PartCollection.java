// Stand-in for the ArcGIS Runtime API (no registry serves it): the parts of a polygon or polyline.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

/** Parts (rings or paths), each a list of points. */
public class PartCollection extends ArrayList<PointCollection> {
    private final SpatialReference spatialReference;

    public PartCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** All points of all parts, in order. */
    public Iterable<Point> getPartsAsPoints() {
        List<Point> points = new ArrayList<>();
        for (PointCollection part : this) {
            points.addAll(part);
        }
        return points;
    }
}
