// Stand-in for the ArcGIS Runtime API (no registry serves it): shared load logic of maps, layers, tables.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import java.io.File;

/** Loads once, synchronously: LOADED, or FAILED with a load error when the source can't be read. */
public abstract class LoadableBase {
    private LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    private ArcGISRuntimeException loadError;

    /** Reads the source; returns the error that stops the load, or null when it loaded. */
    protected abstract ArcGISRuntimeException doLoad();

    /** Checks a file path or URL: http(s) URLs load (no network is used), files must be readable. */
    protected static ArcGISRuntimeException checkSource(String pathOrUrl) {
        if (pathOrUrl == null) {
            return new ArcGISRuntimeException("No source given");
        }
        String lower = pathOrUrl.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return null;
        }
        File file = new File(lower.startsWith("file://") ? pathOrUrl.substring(7) : pathOrUrl);
        return file.canRead() ? null : new ArcGISRuntimeException("File not found: " + pathOrUrl);
    }

    public synchronized void loadAsync() {
        if (loadStatus == LoadStatus.NOT_LOADED) {
            loadError = doLoad();
            loadStatus = loadError == null ? LoadStatus.LOADED : LoadStatus.FAILED;
        }
    }

    /** Loads if needed, then runs the listener once, at once. */
    public void addDoneLoadingListener(Runnable listener) {
        loadAsync();
        listener.run();
    }

    public synchronized LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public synchronized ArcGISRuntimeException getLoadError() {
        return loadError;
    }
}
