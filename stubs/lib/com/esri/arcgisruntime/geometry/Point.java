// Stand-in for the ArcGIS Runtime API (no registry serves it): a point geometry.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;

/** A point (x, y) in a spatial reference. */
public class Point extends Geometry {
    private final double x;
    private final double y;

    public Point(double x, double y) {
        this(x, y, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        super(spatialReference);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POINT;
    }

    @Override
    List<List<Point>> parts() {
        return Collections.singletonList(Collections.singletonList(this));
    }
}
