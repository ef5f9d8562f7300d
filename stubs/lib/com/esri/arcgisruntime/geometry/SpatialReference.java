// Stand-in for the ArcGIS Runtime API (no registry serves it): a spatial reference by well-known id.
package com.esri.arcgisruntime.geometry;

/** A spatial reference known by its WKID; equal when the WKIDs are equal. */
public final class SpatialReference {
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    /** True for WGS 84 (4326), whose unit is the degree. */
    public boolean isGeographic() {
        return wkid == 4326;
    }

    /** True for Web Mercator, under any of its WKIDs. */
    boolean isWebMercator() {
        return wkid == 3857 || wkid == 102100 || wkid == 102113 || wkid == 900913;
    }

    /** Degrees for WGS 84; metres for projected references. */
    public Unit getUnit() {
        return isGeographic() ? new AngularUnit() : new LinearUnit(LinearUnitId.METERS);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpatialReference && ((SpatialReference) o).wkid == wkid;
    }

    @Override
    public int hashCode() {
        return wkid;
    }

    @Override
    public String toString() {
        return "wkid " + wkid;
    }
}
