// Stand-in for the ArcGIS Runtime API (no registry serves it): a polyline geometry.
package com.esri.arcgisruntime.geometry;

/** A polyline; each part is a path. */
public class Polyline extends Multipart {
    public Polyline(PartCollection parts) {
        super(parts);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYLINE;
    }
}
