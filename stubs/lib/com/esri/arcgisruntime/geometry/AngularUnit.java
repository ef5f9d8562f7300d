// Stand-in for the ArcGIS Runtime API (no registry serves it): the degree, unit of geographic references.
package com.esri.arcgisruntime.geometry;

/** The degree. */
public final class AngularUnit extends Unit {
    AngularUnit() {
    }
}
