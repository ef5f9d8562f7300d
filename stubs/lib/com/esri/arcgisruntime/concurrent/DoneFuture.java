// Stand-in for the ArcGIS Runtime API (no registry serves it): an already computed future.
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** A future whose result (or failure) was computed before it was returned. */
public final class DoneFuture<V> implements ListenableFuture<V> {
    private final V value;
    private final Throwable failure;

    private DoneFuture(V value, Throwable failure) {
        this.value = value;
        this.failure = failure;
    }

    public static <V> DoneFuture<V> of(V value) {
        return new DoneFuture<>(value, null);
    }

    public static <V> DoneFuture<V> failed(Throwable failure) {
        return new DoneFuture<>(null, failure);
    }

    @Override
    public V get() throws ExecutionException {
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }
}
