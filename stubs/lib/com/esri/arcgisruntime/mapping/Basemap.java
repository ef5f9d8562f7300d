// Stand-in for the ArcGIS Runtime API (no registry serves it): the base layers of a map.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.util.ListenableList;

/** A live list of base layers. */
public class Basemap {
    private final ListenableList<Layer> baseLayers = new ListenableList<>();

    public Basemap(Layer baseLayer) {
        baseLayers.add(baseLayer);
    }

    public ListenableList<Layer> getBaseLayers() {
        return baseLayers;
    }
}
