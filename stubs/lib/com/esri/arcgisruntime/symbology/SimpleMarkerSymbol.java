// Stand-in for the ArcGIS Runtime API (no registry serves it): a simple marker for points.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A coloured shape of a given size (dp). */
public class SimpleMarkerSymbol extends Symbol {
    public enum Style {
        CIRCLE
    }

    private final int color;
    private final float size;

    public SimpleMarkerSymbol(Style style, int color, float size) {
        this.color = color;
        this.size = size;
    }

    @Override
    void drawSwatch(Canvas canvas, int swatchSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(swatchSize / 2f, swatchSize / 2f, Math.min(size, swatchSize) / 2f, paint);
    }
}
