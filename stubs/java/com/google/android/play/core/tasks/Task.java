/*
 * Stand-in for Play Core in-app updates (com.google.android.play:core, only on Google's Maven
 * repository, not served here; the Play Store is not on this host either). The stand-in answers
 * that no update is available.
 */
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that has already completed successfully with its result. As with Play Core, success
 * listeners are called on the main thread, posted rather than called from addOnSuccessListener.
 */
public class Task<ResultT> {

    private final ResultT mResult;

    private Task(ResultT result) {
        mResult = result;
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result);
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        return this;
    }
}
