// Stand-in for the ArcGIS Runtime API (no registry serves it): what the tiled layers share.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;

/** Tiled layers use the standard Web Mercator scheme, which covers the world. */
final class TiledLayers {
    static final SpatialReference WEB_MERCATOR = SpatialReference.create(3857);
    static final Envelope WORLD = new Envelope(-20037508.342789244, -20037508.342789244,
            20037508.342789244, 20037508.342789244, WEB_MERCATOR);

    private TiledLayers() {
    }
}
