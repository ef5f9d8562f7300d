package com.renreno.ezmaxmap.util;

import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.ArcGISSublayer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the top-level sublayers of a loaded map image layer from the last to the first.
 * Nested sublayers are not visited: callers count one feature layer per step against
 * getSublayers().size().
 */
public class ArcGISMapImageLayerBackwardIterator implements Iterator<ArcGISSublayer> {
    private final ArcGISMapImageLayer mImageLayer;
    private int mPosition;

    public ArcGISMapImageLayerBackwardIterator(ArcGISMapImageLayer imageLayer) {
        mImageLayer = imageLayer;
        reset();
    }

    @Override
    public boolean hasNext() {
        return mPosition >= 0;
    }

    @Override
    public ArcGISSublayer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mImageLayer.getSublayers().get(mPosition--);
    }

    /** Starts again from the last sublayer, as the list stands now. */
    public void reset() {
        mPosition = mImageLayer.getSublayers().size() - 1;
    }
}
