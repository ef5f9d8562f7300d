// Stand-in for the ArcGIS Runtime API (no registry serves it): the features a tap hit in one layer.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.layers.Layer;
import java.util.List;

/** The layer and its features that were hit. */
public class IdentifyLayerResult {
    private final Layer layerContent;
    private final List<Feature> elements;

    IdentifyLayerResult(Layer layerContent, List<Feature> elements) {
        this.layerContent = layerContent;
        this.elements = elements;
    }

    public Layer getLayerContent() {
        return layerContent;
    }

    public List<Feature> getElements() {
        return elements;
    }
}
