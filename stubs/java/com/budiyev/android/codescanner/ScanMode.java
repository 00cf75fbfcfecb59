/*
 * Stand-in for com.budiyev.android.codescanner.ScanMode (the code-scanner library is not served
 * here), with the mode the app uses.
 */
package com.budiyev.android.codescanner;

public enum ScanMode {
    /** The preview stops after the first decoded code. */
    SINGLE
}
