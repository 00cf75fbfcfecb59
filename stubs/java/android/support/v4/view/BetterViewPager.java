/*
 * Stand-in for android.support.v4.view.BetterViewPager, a support-library-era pager that the
 * calendar widget's CalendarPager extends (the support library is not served here): a thin class
 * over AndroidX's ViewPager with the constructors CalendarPager calls.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class BetterViewPager extends ViewPager {

    public BetterViewPager(Context context) {
        super(context);
    }

    public BetterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
