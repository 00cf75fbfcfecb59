/*
 * Stand-in for com.budiyev.android.codescanner.DecodeCallback (the code-scanner library is not
 * served here). Same shape as the library's interface; see CodeScanner for the stand-in camera.
 */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {

    /** Called on the scanner's decoder thread, not on the main thread. */
    void onDecoded(@NonNull Result result);
}
