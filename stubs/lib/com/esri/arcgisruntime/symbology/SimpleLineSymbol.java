// Stand-in for the ArcGIS Runtime API (no registry serves it): a simple line symbol.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A line of a colour and width (dp). */
public class SimpleLineSymbol extends Symbol {
    public enum Style {
        SOLID
    }

    private final int color;
    private final float width;

    public SimpleLineSymbol(Style style, int color, float width) {
        this.color = color;
        this.width = width;
    }

    /** Sets up a paint to stroke this line. */
    void stroke(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    @Override
    void drawSwatch(Canvas canvas, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke(paint);
        canvas.drawLine(0, size / 2f, size, size / 2f, paint);
    }
}
