/*
 * Builds twelve PermissionCalendar views up front, one per month, inside a ScrollView, and fills
 * them for a chosen year, sending each selection to one outer listener. The calendars are created
 * in the constructor, but posted runnables attach them to the scroll container, so they join the
 * view tree on later turns of the UI message loop. setCurrentYear rewrites each month's date
 * range, current date and height. setCurrentMonth scrolls to one month from a posted runnable.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import es.ellarix.gymup.R;

import java.util.Calendar;
import java.util.List;

public class PermissionCalendarSv extends LinearLayout {

    /**
     * With a delay of 0, each posted step still waits for the message loop instead of running
     * inline, and DELAY * (i + 1) stays 0 for every month.
     */
    public static final int DELAY = 0;
    /**
     * Indexed by month, 0 to 11, and filled in the constructor, so it is complete before any
     * setter can run.
     */
    PermissionCalendar[] pcs;

    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    PermissionCalendar.OnPermissionSelectedListener listener;

    public PermissionCalendarSv(Context context) {
        super(context);
        init();
    }

    public PermissionCalendarSv(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendarSv(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionCalendarSv(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setListener(PermissionCalendar.OnPermissionSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurrentMonth(int currentMonth) {
        final ScrollView view = (ScrollView) this.findViewById(R.id.sv);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getTop is read when the runnable runs, so the scroll target reflects the layout
                // at that moment, not at the time of the call.
                view.scrollTo(0, pcs[currentMonth].getTop());
            }
        }, DELAY);
    }

    public void setCurrentYear(int currentYear) {
        this.currentYear = currentYear;

        for (int i = 0; i < pcs.length; i++) {
            Calendar curDate = Calendar.getInstance();
            // The loop index is passed as the month, so each calendar starts on the 1st of its own
            // month in the given year.
            CalendarDay.from(currentYear, i, 1).copyTo(curDate);

            Calendar minDate = Calendar.getInstance();
            minDate.setTime(curDate.getTime());

            Calendar maxDate = Calendar.getInstance();
            maxDate.setTime(curDate.getTime());
            maxDate.add(Calendar.MONTH, 1);
            // For a 31-day month, the 1st plus one month minus one day gives the 31st, the upper
            // end of the range.
            maxDate.add(Calendar.DAY_OF_MONTH, -1);
            pcs[i].widget.state().edit()
                    .setMinimumDate(CalendarDay.from(minDate))
                    .setMaximumDate(CalendarDay.from(maxDate))
                    .commit();
            pcs[i].widget.setCurrentDate(curDate);
            // The outer listener is read only when a selection happens, so setListener may be
            // called after setCurrentYear.
            pcs[i].setListener(new PermissionCalendar.OnPermissionSelectedListener() {
                @Override
                public void onPermissionSelected(List<CalendarDay> notesSelected, List<CalendarDay> permissionSelected) {
                    listener.onPermissionSelected(notesSelected, permissionSelected);
                }
            });
            // months with fewer than six weeks drop one row of tiles
            if (maxDate.get(Calendar.WEEK_OF_MONTH) < 6) {
                ((ViewGroup) pcs[i].widget.getParent()).measure(0, 0);
                ((ViewGroup) pcs[i].widget.getParent())
                        .getLayoutParams()
                        .height = ((ViewGroup) pcs[i].widget.getParent()).getMeasuredHeight()
                        - pcs[i].widget.getTileHeight();
            }
        }
    }


    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.permission_calendar_sv, null, false);
        addView(parentView);

        final ViewGroup sv_container = parentView.findViewById(R.id.sv_container);

        pcs = new PermissionCalendar[12];
        for (int i = 0; i < pcs.length; i++) {
            // Each calendar is created right away, while attaching it to the container is deferred
            // to the posted runnable below.
            pcs[i] = createCalendar(parentView);
            final int index = i;
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sv_container.addView(pcs[index]);
                }
            }, DELAY * (i + 1));
        }
    }

    private PermissionCalendar createCalendar(ViewGroup parentView) {
        PermissionCalendar pc = new PermissionCalendar(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The dimension resource is truncated to whole pixels and used only as the top margin,
        // leaving the others at 0.
        int top_margin = (int) getResources().getDimension(R.dimen.calendar_list_margin_top);
        params.setMargins(0, top_margin, 0, 0);
        pc.setLayoutParams(params);
        return pc;
    }
}
