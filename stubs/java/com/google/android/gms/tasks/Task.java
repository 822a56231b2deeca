// Stand-in for Google Play services Tasks, used because that library is not available here.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is already complete: successful with a result, or failed with an exception. */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** Failed when exception is not null. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The listener is posted to the main looper (run at once when there is none). */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        Runnable r = () -> listener.onComplete(this);
        Looper main = Looper.getMainLooper();
        if (main == null) r.run();
        else new Handler(main).post(r);
        return this;
    }
}
