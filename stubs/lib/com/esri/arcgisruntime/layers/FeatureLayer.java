// Stand-in for the ArcGIS Runtime API (no registry serves it): a layer showing a feature table.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.DoneFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import java.util.ArrayList;
import java.util.List;

/** Shows a feature table; named after the table; loads (and fails) with it. */
public class FeatureLayer extends Layer {
    private final FeatureTable featureTable;

    public FeatureLayer(FeatureTable featureTable) {
        this.featureTable = featureTable;
        setName(featureTable.getDisplayName());
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        featureTable.loadAsync();
        return featureTable.getLoadError();
    }

    /** One entry with the table's symbol, or none when the table gives no symbol. */
    public ListenableFuture<List<LegendInfo>> fetchLegendInfosAsync() {
        List<LegendInfo> legend = new ArrayList<>();
        if (featureTable.getSymbol() != null) {
            legend.add(new LegendInfo(featureTable.getSymbol()));
        }
        return DoneFuture.of(legend);
    }
}
