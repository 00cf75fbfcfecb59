/*
 * Wraps BetterViewPager with a paging switch. While pagingEnabled is false, every touch and scroll
 * query returns false without asking the parent class, so swipes neither change pages nor get
 * consumed. Paging is on unless a boolean constructor or setPagingEnabled turns it off.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.support.v4.view.BetterViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

class CalendarPager extends BetterViewPager {
    private boolean pagingEnabled;

    public CalendarPager(Context context) {
        super(context);
        pagingEnabled = true;
    }

    public CalendarPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagingEnabled = true;
    }

    /**
     * Only context and attrs are passed to super; defStyleAttr, and defStyleRes in the next
     * constructor, are not used.
     */
    public CalendarPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        pagingEnabled = true;
    }

    public CalendarPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        pagingEnabled = true;
    }

    public CalendarPager(Context context, boolean pagingEnabled) {
        super(context);
        this.pagingEnabled = pagingEnabled;
    }

    public CalendarPager(Context context, AttributeSet attrs, boolean pagingEnabled) {
        super(context, attrs);
        this.pagingEnabled = pagingEnabled;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so a disabled pager never reaches the parent's touch handling and
        // leaves the event to its children.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // While paging is off, the pager reports that it has nothing to scroll in either axis.
        return pagingEnabled && super.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return pagingEnabled && super.canScrollHorizontally(direction);
    }
}
