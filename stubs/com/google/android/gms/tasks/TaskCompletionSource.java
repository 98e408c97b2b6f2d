// Stand-in for Google Play services tasks: the producer side of a Task, completed once.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public void setResult(TResult result) {
        task.finish(result, null);
    }

    public void setException(Exception exception) {
        task.finish(null, exception);
    }

    public Task<TResult> getTask() {
        return task;
    }
}
