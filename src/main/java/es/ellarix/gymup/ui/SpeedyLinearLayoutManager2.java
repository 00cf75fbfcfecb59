/*
 * A LinearLayoutManager that reports its vertical scrollbar in fixed units, counting every item as
 * SMOOTH_VALUE units whatever its real height. The three compute overrides supply range, extent
 * and offset in those units, so the thumb keeps a constant size and moves evenly.
 */
package es.ellarix.gymup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager2 extends LinearLayoutManager {

    private static final float MILLISECONDS_PER_INCH = 5f;
    private static final int SMOOTH_VALUE = 200;

    public SpeedyLinearLayoutManager2(Context context) {
        super(context);
    }

    public SpeedyLinearLayoutManager2(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        // Only the two longer constructors turn off the parent's smooth scrollbar; the
        // context-only one keeps the default.
        setSmoothScrollbarEnabled(false);
    }

    public SpeedyLinearLayoutManager2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSmoothScrollbarEnabled(false);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        int childCount = getChildCount();
        if (childCount>0)
            return 600;
        return 0;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // With 11 items the range is 10 * 200 = 2000; zero or one item gives 0.
        return Math.max((getItemCount()-1) * SMOOTH_VALUE,0);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() <= 0) {
            return 0;
        }

        int value = 0;
        final int position = findFirstVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return 0;
        }

        final View fullyVisibleView = findViewByPosition(position);
        if (fullyVisibleView == null) {
            return 0;
        }
        final int top = getDecoratedTop(fullyVisibleView);
        final int measure = getDecoratedMeasuredHeight(fullyVisibleView);
        if (measure > 0) {
            // Part of the first visible item scrolled past, in units: an item 400 px tall with its
            // top at -100 gives |-100 * 200 / 400| = 50, so position 3 reports 650.
            value = Math.abs(top * SMOOTH_VALUE / measure);
        }
        if (value == 0 && position > 0) {
            return position * SMOOTH_VALUE -1;// -1 for removing first indicator
        }
        return position * SMOOTH_VALUE + value;
    }
}
