// Stand-in for the ArcGIS Runtime API (no registry serves it): a polygon geometry.
package com.esri.arcgisruntime.geometry;

/** A polygon; each part is a ring (closed implicitly). */
public class Polygon extends Multipart {
    public Polygon(PointCollection points) {
        super(single(points));
    }

    public Polygon(PartCollection parts) {
        super(parts);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYGON;
    }
}
