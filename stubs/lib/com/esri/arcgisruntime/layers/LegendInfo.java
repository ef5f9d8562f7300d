// Stand-in for the ArcGIS Runtime API (no registry serves it): one legend entry of a layer.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.symbology.Symbol;

/** A legend entry: the symbol features are drawn with. */
public class LegendInfo {
    private final Symbol symbol;

    LegendInfo(Symbol symbol) {
        this.symbol = symbol;
    }

    public Symbol getSymbol() {
        return symbol;
    }
}
