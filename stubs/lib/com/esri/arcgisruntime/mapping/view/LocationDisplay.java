// Stand-in for the ArcGIS Runtime API (no registry serves it): the device-location display of a map view.
package com.esri.arcgisruntime.mapping.view;

/** Whether the location display was started (the stand-in draws no location symbol). */
public class LocationDisplay {
    private boolean started;

    public void startAsync() {
        started = true;
    }
}
