// Stand-in for Google Play services Tasks (part of a push service that no registry serves): a finished task.
package com.google.android.gms.tasks;

/** Always complete: it holds its result from the start. */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    /** Calls the listener at once, the task being complete. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public TResult getResult() {
        return result;
    }
}
