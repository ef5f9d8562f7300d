// Stand-in for the ArcGIS Runtime API (no registry serves it): a table of features held in memory.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.DoneFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.loadable.LoadableBase;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.symbology.Symbol;
import java.util.ArrayList;
import java.util.List;

/** Features in memory, queried by where clause and geometry. */
public abstract class FeatureTable extends LoadableBase {
    private final String displayName;
    private final Symbol symbol;
    final List<Feature> features = new ArrayList<>();

    FeatureTable(String displayName, Symbol symbol) {
        this.displayName = displayName;
        this.symbol = symbol;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The symbol the table's source gives its features, or null when it gives none. */
    public Symbol getSymbol() {
        return symbol;
    }

    /** Loads the table if needed; fails with the load error, or with an invalid where clause. */
    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters query) {
        loadAsync();
        if (getLoadStatus() == LoadStatus.FAILED) {
            return DoneFuture.failed(getLoadError());
        }
        List<Feature> result = new ArrayList<>();
        try {
            for (Feature feature : features) {
                if (WhereClause.matches(query.whereClause, feature.getAttributes()) && spatialMatch(query, feature.getGeometry())) {
                    result.add(feature);
                }
            }
        } catch (ArcGISRuntimeException e) {
            return DoneFuture.failed(e);
        }
        return DoneFuture.of(new FeatureQueryResult(result));
    }

    /** CONTAINS: the query geometry contains the feature; INTERSECTS: their extents overlap. */
    private static boolean spatialMatch(QueryParameters query, Geometry geometry) {
        if (query.geometry == null) {
            return true;
        }
        if (geometry == null) {
            return false;
        }
        if (query.spatialRelationship == QueryParameters.SpatialRelationship.CONTAINS) {
            return GeometryEngine.contains(query.geometry, geometry);
        }
        Envelope a = query.geometry.getExtent();
        Envelope b = GeometryEngine.project(geometry, query.geometry.getSpatialReference()).getExtent();
        return a.getXMin() <= b.getXMax() && b.getXMin() <= a.getXMax() && a.getYMin() <= b.getYMax() && b.getYMin() <= a.getYMax();
    }
}
