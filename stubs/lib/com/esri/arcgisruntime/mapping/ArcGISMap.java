// Stand-in for the ArcGIS Runtime API (no registry serves it): a map of base and operational layers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadableBase;
import com.esri.arcgisruntime.util.ListenableList;

/**
 * A map. Loading loads its layers and fixes its spatial reference: that of the first base layer,
 * else Web Mercator. The map loads even when a layer fails.
 */
public class ArcGISMap extends LoadableBase {
    private Basemap basemap;
    private final ListenableList<Layer> operationalLayers = new ListenableList<>();
    private SpatialReference spatialReference;
    private double maxScale;
    private Viewpoint initialViewpoint;

    public ArcGISMap(Basemap basemap) {
        this.basemap = basemap;
    }

    @Override
    protected ArcGISRuntimeException doLoad() {
        for (Layer layer : basemap.getBaseLayers()) {
            layer.loadAsync();
        }
        for (Layer layer : operationalLayers) {
            layer.loadAsync();
        }
        SpatialReference first = basemap.getBaseLayers().isEmpty() ? null : basemap.getBaseLayers().get(0).getSpatialReference();
        spatialReference = first != null ? first : SpatialReference.create(3857);
        return null;
    }

    public Basemap getBasemap() {
        return basemap;
    }

    /** Swaps the base layers (loading them when the map is loaded); the spatial reference stays. */
    public void setBasemap(Basemap basemap) {
        this.basemap = basemap;
        if (getLoadStatus() == LoadStatus.LOADED) {
            for (Layer layer : basemap.getBaseLayers()) {
                layer.loadAsync();
            }
        }
    }

    public ListenableList<Layer> getOperationalLayers() {
        return operationalLayers;
    }

    /** Null until the map loaded. */
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /** The largest scale (most zoomed in) a view may show; 0 for no limit. */
    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setInitialViewpoint(Viewpoint initialViewpoint) {
        this.initialViewpoint = initialViewpoint;
    }

    public Viewpoint getInitialViewpoint() {
        return initialViewpoint;
    }
}
