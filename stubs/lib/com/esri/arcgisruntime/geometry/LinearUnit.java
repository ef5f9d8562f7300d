// Stand-in for the ArcGIS Runtime API (no registry serves it): a unit of length.
package com.esri.arcgisruntime.geometry;

/** A unit of length (metres, kilometres, miles). */
public final class LinearUnit extends Unit {
    private final LinearUnitId unitId;

    public LinearUnit(LinearUnitId unitId) {
        this.unitId = unitId;
    }

    public LinearUnitId getUnitId() {
        return unitId;
    }

    /** Converts a length in this unit into the given unit. */
    public double convertTo(LinearUnit to, double value) {
        return value * unitId.metres / to.unitId.metres;
    }
}
