// Stand-in for the ArcGIS Runtime API (no registry serves it): base of polygons and polylines.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A geometry made of parts (rings or paths). */
public abstract class Multipart extends Geometry {
    private final List<List<Point>> parts = new ArrayList<>();

    Multipart(PartCollection parts) {
        super(parts.getSpatialReference());
        for (PointCollection part : parts) {
            this.parts.add(Collections.unmodifiableList(new ArrayList<>(part)));
        }
    }

    static PartCollection single(PointCollection points) {
        PartCollection parts = new PartCollection(points.getSpatialReference());
        parts.add(points);
        return parts;
    }

    /** A copy of the parts. */
    public PartCollection getParts() {
        PartCollection copy = new PartCollection(getSpatialReference());
        for (List<Point> part : parts) {
            PointCollection points = new PointCollection(getSpatialReference());
            points.addAll(part);
            copy.add(points);
        }
        return copy;
    }

    @Override
    List<List<Point>> parts() {
        return Collections.unmodifiableList(parts);
    }
}
