// Stand-in for the ArcGIS Runtime API (no registry serves it): a map service layer with sublayers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.util.ListenableList;

/** A map service by URL; no network is used, so it loads with no sublayers unless some are added. */
public class ArcGISMapImageLayer extends Layer {
    private final String url;
    private final ListenableList<ArcGISSublayer> sublayers = new ListenableList<>();

    public ArcGISMapImageLayer(String url) {
        this.url = url;
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        return checkSource(url);
    }

    public void loadTablesAndLayersAsync() {
        loadAsync();
    }

    public ListenableList<ArcGISSublayer> getSublayers() {
        return sublayers;
    }
}
