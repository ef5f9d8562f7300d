// Stand-in for the ArcGIS Runtime API (no registry serves it): a multipoint geometry.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A set of points. */
public class Multipoint extends Geometry {
    private final List<Point> points;

    public Multipoint(PointCollection points) {
        super(points.getSpatialReference());
        this.points = Collections.unmodifiableList(new ArrayList<>(points));
    }

    public List<Point> getPoints() {
        return points;
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.MULTIPOINT;
    }

    @Override
    List<List<Point>> parts() {
        List<List<Point>> parts = new ArrayList<>();
        for (Point p : points) {
            parts.add(Collections.singletonList(p));
        }
        return parts;
    }
}
