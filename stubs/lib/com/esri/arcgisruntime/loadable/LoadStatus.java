// Stand-in for the ArcGIS Runtime API (no registry serves it): load states of a loadable.
package com.esri.arcgisruntime.loadable;

/** Load state of a loadable resource. */
public enum LoadStatus {
    NOT_LOADED, LOADED, FAILED
}
