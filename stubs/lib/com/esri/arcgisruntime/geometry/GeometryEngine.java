// Stand-in for the ArcGIS Runtime API (no registry serves it): projection and spatial tests.
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import java.util.List;

/** Projects between WGS 84 and Web Mercator (spherical formulas); planar containment and distance. */
public final class GeometryEngine {
    private static final double RADIUS = 6378137.0;
    private static final double MAX_LAT = 85.0511287798066;

    private GeometryEngine() {
    }

    /** The geometry in the given reference; the same geometry when the references match or one is unknown. */
    public static Geometry project(Geometry geometry, SpatialReference to) {
        SpatialReference from = geometry == null ? null : geometry.getSpatialReference();
        if (from == null || to == null || from.equals(to) || (from.isWebMercator() && to.isWebMercator())) {
            return geometry;
        }
        if (!(from.isGeographic() && to.isWebMercator()) && !(from.isWebMercator() && to.isGeographic())) {
            throw new ArcGISRuntimeException("Projection from " + from + " to " + to + " is not supported");
        }
        switch (geometry.getGeometryType()) {
            case POINT:
                return projectPoint((Point) geometry, to);
            case ENVELOPE:
                // Both projections are monotonic in x and in y, so the corners map to the corners.
                Envelope e = (Envelope) geometry;
                return new Envelope(projectPoint(new Point(e.getXMin(), e.getYMin(), from), to),
                        projectPoint(new Point(e.getXMax(), e.getYMax(), from), to));
            case MULTIPOINT:
                PointCollection points = new PointCollection(to);
                for (Point p : ((Multipoint) geometry).getPoints()) {
                    points.add(projectPoint(p, to));
                }
                return new Multipoint(points);
            default:
                PartCollection parts = new PartCollection(to);
                for (List<Point> part : geometry.parts()) {
                    PointCollection projected = new PointCollection(to);
                    for (Point p : part) {
                        projected.add(projectPoint(p, to));
                    }
                    parts.add(projected);
                }
                return geometry instanceof Polygon ? new Polygon(parts) : new Polyline(parts);
        }
    }

    private static Point projectPoint(Point p, SpatialReference to) {
        if (to.isWebMercator()) {
            double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, p.getY()));
            return new Point(RADIUS * Math.toRadians(p.getX()),
                    RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)), to);
        }
        return new Point(Math.toDegrees(p.getX() / RADIUS),
                Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / RADIUS)) - Math.PI / 2), to);
    }

    /** True when every vertex of the second geometry lies inside (or on the edge of) the first. */
    public static boolean contains(Geometry container, Geometry within) {
        Geometry inner = project(within, container.getSpatialReference());
        for (List<Point> part : inner.parts()) {
            for (Point p : part) {
                if (!covers(container, p)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean covers(Geometry container, Point p) {
        switch (container.getGeometryType()) {
            case ENVELOPE:
                Envelope e = (Envelope) container;
                return p.getX() >= e.getXMin() && p.getX() <= e.getXMax() && p.getY() >= e.getYMin() && p.getY() <= e.getYMax();
            case POLYGON:
                return insideRings(container.parts(), p) || distance(container, p) == 0;
            default:
                return distance(container, p) == 0;
        }
    }

    /** Even-odd test over all rings of a polygon. */
    private static boolean insideRings(List<List<Point>> rings, Point p) {
        boolean inside = false;
        for (List<Point> ring : rings) {
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                Point a = ring.get(i), b = ring.get(j);
                if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                        && p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    /**
     * Planar distance, in the units of the first geometry's reference, between two geometries one of
     * which is a point (0 when the point lies in a polygon or envelope).
     */
    public static double distanceBetween(Geometry geometry1, Geometry geometry2) {
        Geometry other = project(geometry2, geometry1.getSpatialReference());
        Geometry area = geometry1 instanceof Point ? other : geometry1;
        Point p = (Point) (geometry1 instanceof Point ? geometry1 : other);
        if ((area instanceof Polygon || area instanceof Envelope) && covers(area, p)) {
            return 0;
        }
        return distance(area, p);
    }

    /** Smallest distance from a point to the vertices and segments of a geometry (rings closed). */
    private static double distance(Geometry geometry, Point p) {
        boolean rings = geometry instanceof Polygon;
        double best = Double.POSITIVE_INFINITY;
        for (List<Point> part : geometry.parts()) {
            for (int i = 0; i < part.size(); i++) {
                Point a = part.get(i);
                Point b = part.get(i + 1 < part.size() ? i + 1 : rings ? 0 : i);
                double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
                double len2 = dx * dx + dy * dy;
                double t = len2 == 0 ? 0 : ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len2;
                t = Math.max(0, Math.min(1, t));
                best = Math.min(best, Math.hypot(a.getX() + t * dx - p.getX(), a.getY() + t * dy - p.getY()));
            }
        }
        return best;
    }
}
