/*
 * Wraps a callback so that results from worker threads are posted to the main looper and forwarded
 * to the target only while the activity is not finishing.
 */
package com.google.androzd.youtube.core.async;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Delivers a result to the target on the UI thread, and drops it once the activity is finishing.
 */
public class ActivityCallback<R, S> implements Callback<R, S> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final Callback<R, S> target;

    public ActivityCallback(Activity activity, Callback<R, S> target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onResponse(final R request, final S response) {
        main.post(() -> {
            // Checked inside the posted task, so an activity that starts finishing between the
            // worker's call and the main thread's turn gets nothing.
            if (!activity.isFinishing()) {
                target.onResponse(request, response);
            }
        });
    }

    @Override
    public void onError(final R request, final Exception exception) {
        main.post(() -> {
            if (!activity.isFinishing()) {
                target.onError(request, exception);
            }
        });
    }
}
