package es.ellarix.gymup.ui.views;

import android.os.SystemClock;
import android.view.View;

/**
 * Like OnOneOffClickListener with a longer lock-out: after a click is forwarded to onSingleClick,
 * further clicks are ignored for three seconds. Used on the punch buttons, whose action talks to
 * the server.
 */
public abstract class OnOneOffLongClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 3000;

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
