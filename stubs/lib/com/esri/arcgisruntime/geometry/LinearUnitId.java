// Stand-in for the ArcGIS Runtime API (no registry serves it): ids of linear units.
package com.esri.arcgisruntime.geometry;

/** Linear units, with their length in metres. */
public enum LinearUnitId {
    METERS(1.0), KILOMETERS(1000.0), MILES(1609.344);

    final double metres;

    LinearUnitId(double metres) {
        this.metres = metres;
    }
}
