/*
 * Wraps a MaterialCalendarView as a one-month calendar, sizes it to the screen width and styles
 * its day cells with decorators. The decorators read shared state: the selected week's bounds, the
 * current month's bounds and lists of special dates that ContextResourceHelper loads under the
 * keys "holidays", "closed" and "conflicts". The month bounds are recomputed from the widget's
 * current date inside two of the decorators. Any month change and any call to setSelectedWeek
 * replace the whole decorator set. Header buttons open the month list or jump to today and select
 * it.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.ClosedSpan;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PermissionMinCalendar extends FrameLayout {
    public MaterialCalendarView widget;
    private int selectedMonth;
    private int selectedYear;
    /**
     * Inclusive bounds of the selected week: midnight of its first day through the last
     * millisecond of its seventh day. setSelectedWeek sets both.
     */
    private Calendar mSelectedWeekStart;
    private Calendar mSelectedWeekEnd;
    /**
     * First and last instants of the month the widget shows. OtherDaysDecorator and
     * CurrentMonthDaysDecorator overwrite these on every shouldDecorate call, and
     * ConflictsDecorator reads the latest values.
     */
    private Calendar mSelectedMonthStart;
    private Calendar mSelectedMonthEnd;
    /**
     * Each key a decorator looks up must map to a non-null list, because get(key).contains is
     * called directly. Entries match only when they equal a local-midnight Date.
     */
    private Map<String, List<Date>> specialDays;
    private ViewGroup topbar;

    public PermissionMinCalendar(Context context) {
        super(context);
        init();
    }

    public PermissionMinCalendar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionMinCalendar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionMinCalendar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_permission_calendar, null, false);
        addView(root);
        // size each left decorator cell to an eighth of the screen width
        ViewGroup leftDecorator = findViewById(R.id.la_permission_calendar_left_decorator);
        for (int i = 0; i < leftDecorator.getChildCount(); i++) {
            // Every left decorator cell becomes a square one eighth of the screen width. On a
            // 1080-pixel-wide screen that is 135 by 135 pixels.
            leftDecorator.getChildAt(i).getLayoutParams().height = getContext().getResources().getDisplayMetrics().widthPixels / 8;
            leftDecorator.getChildAt(i).getLayoutParams().width = getContext().getResources().getDisplayMetrics().widthPixels / 8;
        }

        widget = root.findViewById(R.id.widget);
        widget.setShowOtherDates(7);
        mSelectedMonthStart = Calendar.getInstance();
        mSelectedMonthEnd = Calendar.getInstance();
        mSelectedMonthStart.set(mSelectedMonthStart.get(Calendar.YEAR), mSelectedMonthStart.get(Calendar.MONTH), 1, 0, 0, 0);
        mSelectedMonthStart.clear(Calendar.MILLISECOND);
        // The end bound starts at 23:59:59 on the 1st, moves forward a month, then back a day,
        // which lands on the month's last day. For example, the 1st of February becomes the 1st of
        // March and then the 28th or 29th of February.
        mSelectedMonthEnd.set(mSelectedMonthStart.get(Calendar.YEAR), mSelectedMonthStart.get(Calendar.MONTH), 1, 23, 59, 59);
        mSelectedMonthEnd.add(Calendar.MONTH, 1);
        mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
        mSelectedMonthEnd.set(Calendar.MILLISECOND, 999);
        // Loaded before setSelectedWeek is called below, because that call's refresh installs the
        // holiday and closed decorators that read this map.
        specialDays = ContextResourceHelper.getSpecialDays(getContext());

        Calendar today = Calendar.getInstance();
        widget.setSelectedDate(today.getTime());
        // A separate Calendar is passed because setSelectedWeek modifies and keeps the object it
        // receives.
        setSelectedWeek(Calendar.getInstance());

        widget.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Rebuilding the decorators lets the day checks run again against the newly shown
                // month.
                refreshDecorators(widget);
            }
        });

        // These four are added on top of the set that the setSelectedWeek refresh has already
        // installed. The next refreshDecorators call clears both.
        widget.addDecorators(
                new FontDecorator(),
                new OtherDaysDecorator(),
                new SelectedWeekDecorator(),
                new TodayDecorator());

        widget.findViewById(R.id.bt_calendar_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        widget.findViewById(R.id.bt_calendar_year).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        setTopbar((ViewGroup) root.findViewById(R.id.la_calendar_headerl));
        // scale the calendar so its seven columns fill the screen width
        widget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = widget.getViewTreeObserver();
                float screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                // The width is rounded down to a multiple of seven, and the scale brings it back
                // to the full screen width. For 1080 pixels, 1080 / 7 is truncated to 154, times 7
                // gives 1078, so the scale is about 1.0019.
                float calendarWidth = (int)(screenWidth / 7) * 7;
                float scaleX = screenWidth / calendarWidth;
                widget.setScaleX(scaleX);
                widget.setScaleY(scaleX);
                // Removing the listener makes the scaling run only after the first layout pass.
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        // This second call, now with root, replaces the listeners that setTopbar's call attached,
        // so the month button looks up la_months inside root.
        prepareButtons(root);
    }

    private void prepareButtons(final ViewGroup view) {
        findViewById(R.id.bt_calendar_month).requestLayout();
        findViewById(R.id.bt_calendar_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the month list in place of the day grid. Nothing shown here reverses the
                // swap.
                view.findViewById(R.id.la_months).setVisibility(VISIBLE);
                widget.setVisibility(GONE);
            }
        });
        findViewById(R.id.tv_calendar_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.bt_calendar_today).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarDay currentDay = CalendarDay.today();
                widget.setCurrentDate(currentDay);
                // simulate a selection of today's date
                widget.listener.onDateSelected(widget, currentDay, true);
            }
        });
    }

    // rebuild all day decorators
    private void refreshDecorators(MaterialCalendarView widget) {
        // Clearing first keeps decorators from piling up across refreshes. Conflicts and
        // current-month decorators are not part of this set.
        widget.removeDecorators();
        widget.addDecorators(
                new FontDecorator(),
                new OtherDaysDecorator(),
                new SelectedWeekDecorator(),
                new HolidaysDecorator(),
                new ClosedDecorator(),
                new TodayDecorator());
    }

    // set week
    public void setSelectedWeek(Calendar _selected) {
        // The caller's Calendar is kept and changed in place, not copied.
        mSelectedWeekStart = _selected;
        mSelectedWeekStart.set(Calendar.HOUR_OF_DAY, 0);
        mSelectedWeekStart.clear(Calendar.MINUTE);
        mSelectedWeekStart.clear(Calendar.SECOND);
        mSelectedWeekStart.clear(Calendar.MILLISECOND);
        // move back to the first day of the week
        int dayOfWeek = mSelectedWeekStart.get(Calendar.DAY_OF_WEEK);
        int startOfWeek = mSelectedWeekStart.getFirstDayOfWeek();
        // Gives the number of days since the locale's first weekday. With Monday first, a Thursday
        // gives (5 - 2 + 7) % 7 = 3, and a Sunday gives (1 - 2 + 7) % 7 = 6, so the date moves
        // back to that Monday.
        dayOfWeek = (dayOfWeek - startOfWeek + 7) % 7;
        mSelectedWeekStart.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
        mSelectedWeekEnd = Calendar.getInstance();
        mSelectedWeekEnd.setTime(mSelectedWeekStart.getTime());
        mSelectedWeekEnd.add(Calendar.DAY_OF_MONTH, 7);
        // Seven days ahead minus one millisecond gives 23:59:59.999 on the week's last day, so the
        // week's bounds are inclusive.
        mSelectedWeekEnd.add(Calendar.MILLISECOND, -1);
        // widget must already be assigned, which init does before it first calls this method.
        refreshDecorators(widget);
    }

    private void setTitle(View view) {
        TextView tvTitle = view.findViewById(R.id.tv_calendar_year_title);
        // Fills the calendar_year string resource with selectedYear.
        String title = String.format(getContext().getString(R.string.calendar_year), selectedYear);
        tvTitle.setText(title);
    }

    public void setTopbar(ViewGroup topbar) {
        widget.setTopbar(topbar);
        // Button listeners are attached again so that the buttons found from this view get them.
        prepareButtons(this);
    }

    // set current date you want to show
    public void setCurrentDate(Calendar calendar) {
        setCurrentDate(calendar.getTime());
    }

    // set current date you want to show
    public void setCurrentDate(Date date) {
        widget.setCurrentDate(date);
    }

    public class SelectedWeekDecorator implements DayViewDecorator {
        /**
         * Reused buffer for each day being checked, so one decorator instance must not be shared
         * across threads.
         */
        private final Calendar calendar = Calendar.getInstance();

        public SelectedWeekDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // Today is left out, so only TodayDecorator styles it. Both ends of the week range
            // count as inside.
            return !day.equals(CalendarDay.today()) && calendar.getTimeInMillis() >= mSelectedWeekStart.getTimeInMillis() && calendar.getTimeInMillis() <= mSelectedWeekEnd.getTimeInMillis();
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextResourceHelper.getPrincipalColor(getContext());
            view.addSpan(new ForegroundColorSpan(color));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));
        }
    }

    public class FontDecorator implements DayViewDecorator {
        private final Calendar calendar = Calendar.getInstance();

        public FontDecorator() {
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));
        }
    }

    public class OtherDaysDecorator implements DayViewDecorator {
        private final Calendar calendar = Calendar.getInstance();

        public OtherDaysDecorator() {

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 0, 0, 0);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 23, 59, 59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
            // True for days outside the month shown, for example the leading and trailing days of
            // other months.
            return !(calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis() && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis());
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.closed_title_bg_color)));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));
        }
    }

    public class TodayDecorator implements DayViewDecorator {
        /**
         * Fixed when the decorator is built, so it follows the real date only when
         * refreshDecorators creates a new instance or setDate is called.
         */
        private CalendarDay date;

        public TodayDecorator() {
            this.date = CalendarDay.today();
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return date != null && day.equals(date);
        }

        @Override
        public void decorate(DayViewFacade view) {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));
        }

        /**
         * Sets the date to decorate.
         *
         * @param date Date to decorate
         */
        public void setDate(Date date) {
            this.date = CalendarDay.from(date);
        }
    }

    public class HolidaysDecorator implements DayViewDecorator {
        private final Calendar calendar = Calendar.getInstance();

        public HolidaysDecorator() {

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // Formatting and then parsing as yyyy-MM-dd removes the time of day. This yields a
            // local-midnight Date that can be compared for equality with the list entries. If
            // parsing fails, d keeps the current time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdf.format(calendar.getTime());
            Date d = new Date();
            try {
                d = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return specialDays.get("holidays").contains(d);
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.turquoise_blue);
            view.addSpan(new ForegroundColorSpan(color));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", font));
        }
    }

    public class ConflictsDecorator implements DayViewDecorator {
        private final Calendar calendar = Calendar.getInstance();

        public ConflictsDecorator() {

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdf.format(calendar.getTime());
            Date d = new Date();
            try {
                d = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Depends on month bounds last written by OtherDaysDecorator or
            // CurrentMonthDaysDecorator, or else those set in init.
            boolean isCurrentMonth = calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis() && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis();
            // A day counts only when it lies in the shown month and also appears in the conflicts
            // list.
            return isCurrentMonth && specialDays.get("conflicts").contains(d);
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.rosy_pink);
            view.addSpan(new ForegroundColorSpan(color));
        }
    }

    public class ClosedDecorator implements DayViewDecorator {
        private final Calendar calendar = Calendar.getInstance();

        public ClosedDecorator() {

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdf.format(calendar.getTime());
            Date d = new Date();
            try {
                d = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return specialDays.get("closed").contains(d);
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.cool_grey);
            // Draws a ClosedSpan marked "C" in cool grey instead of a text colour.
            view.addSpan(new ClosedSpan(color, "C"));
        }
    }

    public class CurrentMonthDaysDecorator implements DayViewDecorator {
        private final Calendar calendar = Calendar.getInstance();

        public CurrentMonthDaysDecorator() {

        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 0, 0, 0);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 23, 59, 59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
            // The opposite of OtherDaysDecorator: true only for days inside the month shown. It
            // overwrites the same shared bounds.
            return calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis() && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis();
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.slate);
            view.addSpan(new ForegroundColorSpan(color));
        }
    }
}
