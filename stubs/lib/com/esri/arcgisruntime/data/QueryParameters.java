// Stand-in for the ArcGIS Runtime API (no registry serves it): what a feature query selects.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;

/** A where clause and an optional geometry with its spatial relationship (INTERSECTS by default). */
public class QueryParameters {
    public enum SpatialRelationship {
        INTERSECTS, CONTAINS
    }

    String whereClause = "";
    Geometry geometry;
    SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
        this.spatialRelationship = spatialRelationship;
    }
}
