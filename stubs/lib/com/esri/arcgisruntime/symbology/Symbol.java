// Stand-in for the ArcGIS Runtime API (no registry serves it): base of all symbols.
package com.esri.arcgisruntime.symbology;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.esri.arcgisruntime.concurrent.DoneFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;

/** A symbol; a swatch is a small bitmap of it on a background colour. */
public abstract class Symbol {
    Symbol() {
    }

    public ListenableFuture<Bitmap> createSwatchAsync(Context context, int backgroundColor) {
        int size = Math.max(1, Math.round(24 * context.getResources().getDisplayMetrics().density));
        Bitmap swatch = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(swatch);
        canvas.drawColor(backgroundColor);
        drawSwatch(canvas, size);
        return DoneFuture.of(swatch);
    }

    /** Draws the symbol into a size x size square. */
    abstract void drawSwatch(Canvas canvas, int size);
}
