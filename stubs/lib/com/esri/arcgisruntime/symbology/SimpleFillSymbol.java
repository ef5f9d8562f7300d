// Stand-in for the ArcGIS Runtime API (no registry serves it): a simple fill for polygons.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A fill colour with an outline. */
public class SimpleFillSymbol extends Symbol {
    public enum Style {
        SOLID
    }

    private final int color;
    private final SimpleLineSymbol outline;

    public SimpleFillSymbol(Style style, int color, SimpleLineSymbol outline) {
        this.color = color;
        this.outline = outline;
    }

    @Override
    void drawSwatch(Canvas canvas, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRect(0, 0, size, size, paint);
        if (outline != null) {
            outline.stroke(paint);
            canvas.drawRect(0, 0, size, size, paint);
        }
    }
}
