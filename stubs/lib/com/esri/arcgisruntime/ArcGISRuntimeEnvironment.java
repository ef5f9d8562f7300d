// Stand-in for the ArcGIS Runtime API (no registry serves it): the runtime's licence holder.
package com.esri.arcgisruntime;

/** Keeps the licence string; it grants nothing, as nothing in the app checks the licence level. */
public final class ArcGISRuntimeEnvironment {
    private static String license;

    private ArcGISRuntimeEnvironment() {
    }

    public static void setLicense(String licenseString) {
        license = licenseString;
    }
}
