// Stand-in for Google Play services tasks: told when a task completes, failed or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
