// Stand-in for the ArcGIS Runtime API (no registry serves it): an axis-aligned rectangle.
package com.esri.arcgisruntime.geometry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A rectangle; min/max are normalised when given swapped; equal when bounds and reference are equal. */
public class Envelope extends Geometry {
    /**
     * Bounds are two-dimensional only: this stub keeps no z or m ranges, unlike the ArcGIS
     * Envelope, which can also hold z and m minimums and maximums.
     */
    private final double xMin, yMin, xMax, yMax;

    public Envelope(double x1, double y1, double x2, double y2, SpatialReference spatialReference) {
        super(spatialReference);
        xMin = Math.min(x1, x2);
        yMin = Math.min(y1, y2);
        xMax = Math.max(x1, x2);
        yMax = Math.max(y1, y2);
    }

    public Envelope(Point corner1, Point corner2) {
        this(corner1.getX(), corner1.getY(), corner2.getX(), corner2.getY(), corner1.getSpatialReference());
    }

    public Envelope(Point center, double width, double height) {
        this(center.getX() - width / 2, center.getY() - height / 2, center.getX() + width / 2,
                center.getY() + height / 2, center.getSpatialReference());
    }

    public double getXMin() {
        return xMin;
    }

    public double getYMin() {
        return yMin;
    }

    public double getXMax() {
        return xMax;
    }

    public double getYMax() {
        return yMax;
    }

    public double getWidth() {
        return xMax - xMin;
    }

    public double getHeight() {
        return yMax - yMin;
    }

    public Point getCenter() {
        return new Point((xMin + xMax) / 2, (yMin + yMax) / 2, getSpatialReference());
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.ENVELOPE;
    }

    @Override
    public Envelope getExtent() {
        return this;
    }

    @Override
    List<List<Point>> parts() {
        SpatialReference sr = getSpatialReference();
        return Collections.singletonList(Arrays.asList(new Point(xMin, yMin, sr), new Point(xMin, yMax, sr),
                new Point(xMax, yMax, sr), new Point(xMax, yMin, sr), new Point(xMin, yMin, sr)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Envelope)) {
            return false;
        }
        Envelope e = (Envelope) o;
        return xMin == e.xMin && yMin == e.yMin && xMax == e.xMax && yMax == e.yMax
                && Objects.equals(getSpatialReference(), e.getSpatialReference());
    }

    @Override
    public int hashCode() {
        return Objects.hash(xMin, yMin, xMax, yMax, getSpatialReference());
    }
}
