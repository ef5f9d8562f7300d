// Stand-in for the ArcGIS Runtime API (no registry serves it): a feature table of a local geodatabase.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.symbology.Symbol;

/** A table read with its geodatabase; its features are in memory. */
public class GeodatabaseFeatureTable extends FeatureTable {
    private final long serviceLayerId;

    GeodatabaseFeatureTable(String displayName, long serviceLayerId, Symbol symbol) {
        super(displayName, symbol);
        this.serviceLayerId = serviceLayerId;
    }

    public long getServiceLayerId() {
        return serviceLayerId;
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        return null;
    }
}
