// Stand-in for the ArcGIS Runtime API (no registry serves it): base of all layers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadableBase;

/** A loadable layer with a name, an id and a visibility (names and ids start empty). */
public abstract class Layer extends LoadableBase {
    private String name = "";
    private String id = "";
    private boolean visible = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The layer's extent, or null when it has none known. */
    public Envelope getFullExtent() {
        return null;
    }

    /** The layer's spatial reference, or null when it has none known. */
    public SpatialReference getSpatialReference() {
        return null;
    }
}
