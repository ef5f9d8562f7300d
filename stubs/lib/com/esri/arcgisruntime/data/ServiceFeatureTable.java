// Stand-in for the ArcGIS Runtime API (no registry serves it): a feature table of a feature service.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;

/** A service table by URL; no network is used, so it loads with no features. */
public class ServiceFeatureTable extends FeatureTable {
    private final String url;

    /** The display name is the URL's last path segment (e.g. the layer id). */
    public ServiceFeatureTable(String url) {
        super(url.replaceAll("/+$", "").substring(url.replaceAll("/+$", "").lastIndexOf('/') + 1), null);
        this.url = url;
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        return checkSource(url);
    }
}
