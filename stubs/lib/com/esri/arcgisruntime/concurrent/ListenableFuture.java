// Stand-in for the ArcGIS Runtime API (no registry serves it): the result of an asynchronous call.
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Future;

/** A future; the stand-in's futures are always already done. */
public interface ListenableFuture<V> extends Future<V> {
}
