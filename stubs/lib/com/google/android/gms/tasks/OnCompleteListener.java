// Stand-in for Google Play services Tasks (part of a push service that no registry serves).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
