// Stand-in for the ArcGIS Runtime API (no registry serves it): geometry kinds.
package com.esri.arcgisruntime.geometry;

/** Kind of a geometry. */
public enum GeometryType {
    POINT, MULTIPOINT, ENVELOPE, POLYLINE, POLYGON
}
