// Stand-in for the ArcGIS Runtime API (no registry serves it): a layer of graphics over the map.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.util.ListenableList;

/** A live list of graphics and a visibility. */
public class GraphicsOverlay {
    private final ListenableList<Graphic> graphics = new ListenableList<>();
    private boolean visible = true;

    public ListenableList<Graphic> getGraphics() {
        return graphics;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
