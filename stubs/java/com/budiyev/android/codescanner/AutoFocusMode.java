/*
 * Stand-in for com.budiyev.android.codescanner.AutoFocusMode (the code-scanner library is not
 * served here), with the mode the app uses. The stand-in camera has no focus to drive.
 */
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE
}
