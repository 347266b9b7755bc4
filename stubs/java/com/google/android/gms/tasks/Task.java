// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): here only a finished task
// that failed.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final Exception mException;

    public Task(Exception exception) {
        this.mException = exception;
    }

    public boolean isSuccessful() {
        return false;
    }

    public TResult getResult() {
        throw new IllegalStateException(this.mException);
    }

    public Exception getException() {
        return this.mException;
    }
}
