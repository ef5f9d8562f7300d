// Stand-in for the ArcGIS Runtime API (no registry serves it): a sublayer of a map image layer.
package com.esri.arcgisruntime.layers;

/** A map service's sublayer: id, name, visibility. */
public class ArcGISSublayer {
    private final long id;
    private final String name;
    private boolean visible = true;

    public ArcGISSublayer(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
