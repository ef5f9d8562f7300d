// Stand-in for the ArcGIS Runtime API (no registry serves it): the features a query matched.
package com.esri.arcgisruntime.data;

import java.util.Iterator;
import java.util.List;

/** The matched features, in table order. */
public class FeatureQueryResult implements Iterable<Feature> {
    private final List<Feature> features;

    FeatureQueryResult(List<Feature> features) {
        this.features = features;
    }

    @Override
    public Iterator<Feature> iterator() {
        return features.iterator();
    }
}
