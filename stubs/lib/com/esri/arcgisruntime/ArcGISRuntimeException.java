// Stand-in for the ArcGIS Runtime API (no registry serves it): the runtime's error type.
package com.esri.arcgisruntime;

/** Error raised by the runtime, e.g. the load error of a loadable whose source can't be read. */
public class ArcGISRuntimeException extends RuntimeException {
    public ArcGISRuntimeException(String message) {
        super(message);
    }
}
