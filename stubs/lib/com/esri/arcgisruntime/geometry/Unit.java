// Stand-in for the ArcGIS Runtime API (no registry serves it): a unit of measure.
package com.esri.arcgisruntime.geometry;

/** Base of linear and angular units. */
public abstract class Unit {
    Unit() {
    }

    public static Unit fromUnitId(LinearUnitId unitId) {
        return new LinearUnit(unitId);
    }
}
