/*
 * Wraps a MaterialCalendarView as a small single-month view with paging turned off, and styles its
 * days through decorators. Every day gets a bold font. Days that fall outside the month the widget
 * currently shows get a muted color and a regular font. The month bounds live in two Calendar
 * fields: init sets them for the current month, and the outside-day check recomputes them from the
 * widget's current date on each call. The styling therefore follows whichever month the widget is
 * set to.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PermissionCalendarYearGrid extends FrameLayout {

    /**
     * Public so that containing views can set the widget's range, title and current date directly.
     */
    public MaterialCalendarView widget;
    /**
     * The month shown runs from the 1st at 00:00:00.000 to the last day at 23:59:59, and the day
     * checks treat this as an inclusive range.
     */
    private Calendar mSelectedMonthStart;
    private Calendar mSelectedMonthEnd;
    private Map<String, List<Date>> specialDays;
    private ViewGroup topbar;
    public PermissionCalendarYearGrid(Context context) {
        super(context);
        init();
    }

    public PermissionCalendarYearGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendarYearGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionCalendarYearGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setClickable(false);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.la_permission_calendar_min, null, false);

        widget = parent.findViewById(R.id.widget);
        // Turns off swiping between months, so the displayed month follows the current date set
        // from code.
        widget.setPagingEnabled(false);
        mSelectedMonthStart = Calendar.getInstance();
        mSelectedMonthEnd = Calendar.getInstance();

        // Keeps the year and month of now, but moves to the 1st at midnight; the milliseconds are
        // cleared on the next line.
        mSelectedMonthStart.set(
                mSelectedMonthStart.get(Calendar.YEAR),
                mSelectedMonthStart.get(Calendar.MONTH),
                1, 0, 0, 0);
        mSelectedMonthStart.clear(Calendar.MILLISECOND);

        // The end starts on the 1st at 23:59:59 of the start's month. Adding a month and
        // subtracting a day gives the last day, so a 30-day month ends on the 30th at 23:59:59.999
        // once the milliseconds are set.
        mSelectedMonthEnd.set(
                mSelectedMonthStart.get(Calendar.YEAR),
                mSelectedMonthStart.get(Calendar.MONTH),
                1, 23, 59, 59);
        mSelectedMonthEnd.add(Calendar.MONTH, 1);
        mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
        mSelectedMonthEnd.set(Calendar.MILLISECOND, 999);

        // FontDecorator matches every day, so the days matched by OtherDaysDecorator carry both
        // the bold span and the regular typeface span.
        widget.addDecorators(
                new FontDecorator(),
                new OtherDaysDecorator(),
                new SelectedHolidaysDecorator(),
                new SelectedPlpDecorator()
        );

        addView(parent);
        // The header view from the inflated layout becomes the widget's title bar.
        setTopbar(parent.findViewById(R.id.la_calendar_header_1));
    }


    private void refreshDecorators(MaterialCalendarView widget) {
        widget.removeDecorators();
        widget.addDecorators(
                new FontDecorator(),
                new OtherDaysDecorator(),
                new SelectedHolidaysDecorator(),
                new SelectedPlpDecorator()
        );

    }

    public void setTopbar(ViewGroup topbar) {
        widget.setTopbar(topbar);
    }

    /**
     * Moves the widget to the month of date and sets both range ends to that same instant, so the
     * state allows only that date.
     */
    public void setCurrentDate(Calendar date) {
        widget.setCurrentDate(date);
        widget.state().edit()
                .setMinimumDate(date.getTime())
                .setMaximumDate(date.getTime())
                .commit();
    }

    public class SelectedPlpDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        public SelectedPlpDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color);
            view.addSpan(new ForegroundColorSpan(color));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));

        }
    }

    public class SelectedHolidaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        public SelectedHolidaysDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color);
            view.addSpan(new ForegroundColorSpan(color));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));

        }
    }

    public class OtherDaysDecorator implements DayViewDecorator {

        /**
         * Reused for every day checked, so it holds only the most recent day passed to
         * shouldDecorate.
         */
        private final Calendar calendar = Calendar.getInstance();

        public OtherDaysDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            boolean outsideCurrentMonth = false;
            // The bounds are rebuilt from the widget's current date on each call and written back
            // to the outer fields, so they follow the month on display rather than the month at
            // construction.
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 0, 0, 0);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 23, 59, 59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);

            // Days before the 1st at midnight or after the last day at 23:59:59 count as outside.
            // For example, a leading tile from the previous month has a time below the start and
            // returns true.
            if (calendar.getTimeInMillis() < mSelectedMonthStart.getTimeInMillis()
                    || calendar.getTimeInMillis() > mSelectedMonthEnd.getTimeInMillis()) {
                outsideCurrentMonth = true;
            }
            return outsideCurrentMonth;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // A muted color and a regular font mark the days from neighbouring months.
            int color = ContextCompat.getColor(getContext(), R.color.closed_title_bg_color);
            view.addSpan(new ForegroundColorSpan(color));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));

        }
    }

    public class FontDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();


        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // Matches every day, giving the whole grid the bold font.
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Typeface.createFromAsset loads the font from the app's assets on each decorate call.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));
        }
    }

    /**
     * Exact complement of OtherDaysDecorator: it matches days inside the shown month, with both
     * bounds inclusive, and gives them the slate color without a font span.
     */
    public class CurrentMonthDaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        public CurrentMonthDaysDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            boolean isCurrentMonth = false;

            // Same bound computation as OtherDaysDecorator, taken from the widget's current date
            // at call time and written to the shared fields.
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 0, 0, 0);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);

            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 23, 59, 59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);

            if (calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis()
                    && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis()) {
                isCurrentMonth = true;
            }

            return isCurrentMonth;
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.slate);
            view.addSpan(new ForegroundColorSpan(color));
        }
    }
}
