// Stand-in for the ArcGIS Runtime API (no registry serves it): the graphics a tap hit in one overlay.
package com.esri.arcgisruntime.mapping.view;

import java.util.List;

/** The overlay and its graphics that were hit, topmost first. */
public class IdentifyGraphicsOverlayResult {
    private final GraphicsOverlay graphicsOverlay;
    private final List<Graphic> graphics;

    IdentifyGraphicsOverlayResult(GraphicsOverlay graphicsOverlay, List<Graphic> graphics) {
        this.graphicsOverlay = graphicsOverlay;
        this.graphics = graphics;
    }

    public GraphicsOverlay getGraphicsOverlay() {
        return graphicsOverlay;
    }

    public List<Graphic> getGraphics() {
        return graphics;
    }
}
