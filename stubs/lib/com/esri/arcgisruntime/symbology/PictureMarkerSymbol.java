// Stand-in for the ArcGIS Runtime API (no registry serves it): a marker drawn from an image.
package com.esri.arcgisruntime.symbology;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import com.esri.arcgisruntime.concurrent.DoneFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;

/** An image marker; width, height and offsets in dp, the size starting at the image's size. */
public class PictureMarkerSymbol extends Symbol {
    /**
     * The size comes from the image at the system display density, not at the density of the
     * context that shows the symbol.
     */
    private final BitmapDrawable image;
    private float width;
    private float height;
    private float offsetX;
    private float offsetY;

    public PictureMarkerSymbol(BitmapDrawable image) {
        this.image = image;
        float density = Resources.getSystem().getDisplayMetrics().density;
        width = image.getIntrinsicWidth() / density;
        height = image.getIntrinsicHeight() / density;
    }

    /**
     * This stub builds the symbol on the calling thread before it returns the future, while the
     * ArcGIS Runtime creates it asynchronously.
     */
    public static ListenableFuture<PictureMarkerSymbol> createAsync(BitmapDrawable image) {
        return DoneFuture.of(new PictureMarkerSymbol(image));
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    void drawSwatch(Canvas canvas, int size) {
        float scale = Math.min(size / Math.max(width, 1f), size / Math.max(height, 1f));
        int w = Math.round(width * scale), h = Math.round(height * scale);
        int left = Math.round((size - w) / 2f + offsetX * scale), top = Math.round((size - h) / 2f - offsetY * scale);
        image.setBounds(left, top, left + w, top + h);
        image.draw(canvas);
    }
}
