package es.ellarix.gymup.ui.views;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that forwards one click to onSingleClick and ignores any further click that comes
 * within a second of it, so a double tap does not start the same action twice.
 */
public abstract class OnOneOffClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;

    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(v);
    }
}
