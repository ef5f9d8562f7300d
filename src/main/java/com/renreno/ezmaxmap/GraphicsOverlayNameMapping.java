package com.renreno.ezmaxmap;

import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps names to GraphicsOverlays and back.
 */
public class GraphicsOverlayNameMapping {

    // Class variables
    private Map<String, GraphicsOverlay> mapping = new HashMap<String, GraphicsOverlay>();

    //allow putting by calling mapping.put(String, GraphicsOverlay)
    public void put(String s, GraphicsOverlay p) {
        mapping.put(s, p);
    }

    //allow getting GraphicsOverlay by calling .get(String)
    public GraphicsOverlay get(String s) {
        return mapping.get(s);
    }

    //allow reverse getting String by calling .get(GraphicsOverlay)
    public String get(GraphicsOverlay p) {
        // The reverse lookup scans every entry and returns the first key whose overlay equals p,
        // or null if none does. If one overlay is stored under several names, which name comes
        // back depends on HashMap order.
        for (String mapKey : mapping.keySet()) {
            if (mapping.get(mapKey).equals(p)) {
                return mapKey;
            }
        }
        return null;
    }

    public void clear() {
        mapping.clear();
    }

}
