// Stand-in for the ArcGIS Runtime API (no registry serves it): named by a field the app never uses.
package com.esri.arcgisruntime.tasks.geodatabase;

/** Geodatabase sync task; the app only declares a field of this type. */
public class GeodatabaseSyncTask {
}
