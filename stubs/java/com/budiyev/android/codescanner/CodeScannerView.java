/*
 * Stand-in for com.budiyev.android.codescanner.CodeScannerView (the code-scanner library is not
 * served here): the area where the camera preview would show, usable from layout XML. The
 * stand-in camera (CodeScanner) draws no frames, so the area is a plain dark placeholder.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.DKGRAY);
    }
}
