/*
 * Builds a swipeable month calendar as a vertical LinearLayout: a top bar over a CalendarPager
 * whose MonthPagerAdapter creates one MonthView per month from minDate to maxDate. Every page
 * move, whether from a swipe, an arrow, setCurrentDate or a range commit, ends in onMonthShown,
 * which updates currentMonth, the title and the arrows, and tells the month listener only when the
 * month really changed. Any change to how days look (selection, maximum selectable day, flags,
 * decorators) calls refreshPages, which re-runs bind on every live page. Decorators fill their
 * facades once when added, and bind merges the cached facades for each day. onMeasure derives the
 * tile size and sets the pager to seven rows of tiles.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.views.ClosedSpan;
import es.ellarix.gymup.ui.views.calendar.format.DateFormatTitleFormatter;
import es.ellarix.gymup.ui.views.calendar.format.TitleFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Month calendar: one page per month on a CalendarPager, each a row of weekday initials over six
 * weeks of day tiles, starting with the week of the 1st. A tap on a day selects it and reports it
 * to listener, a long press reports onDateLongClick. Decorators style the day labels.
 * <p>
 * The months it can show run from the minimum to the maximum date of its state (200 years either
 * side of today by default). Days outside that range, and days after setMaxDate, cannot be picked.
 * <p>
 * Its own top bar holds the previous/next arrows and the month (bt_calendar_month) and year
 * (bt_calendar_year) of the page shown. setTopbar hands it the host's header instead: it then
 * writes the title into the header's tv_calendar_title and drives the header's bt_calendar_prev /
 * bt_calendar_next, hiding what the header replaces.
 */
public class MaterialCalendarView extends LinearLayout {
    private static final int DAYS_IN_WEEK = 7;
    private static final int WEEKS = 6;
    /**
     * The weekday initials take one row above the six weeks.
     */
    private static final int ROWS = WEEKS + 1;
    // setShowOtherDates flags: days of the neighbouring months, days out of the range.
    private static final int SHOW_OTHER_MONTHS = 1;
    private static final int SHOW_OUT_OF_RANGE = 2;
    /**
     * Sets neither of the two bits that bind tests, so by default only the month's days inside the
     * range are visible.
     */
    private static final int SHOW_DEFAULTS = 4;
    private static final int DAY_TEXT_COLOR = Color.parseColor("#4f636b");
    private static final int SELECTION_COLOR = Color.parseColor("#5542a5f5");

    /**
     * The selection listener, also called directly by the wrappers to report a day as picked.
     */
    public OnDateSelectedListener listener;
    /**
     * Null until setOnMonthChangedListener is called, and checked before every use.
     */
    private OnMonthChangedListener monthChangedListener;

    private final LinearLayout topbar;
    private final TextView buttonPast;
    private final TextView buttonFuture;
    private final TextView buttonMonth;
    private final TextView buttonYear;
    private final CalendarPager pager;
    private final MonthPagerAdapter adapter;

    /**
     * The host header's views, set by setTopbar and null until then; each is null-checked wherever
     * it is used.
     */
    private TextView hostTitle;
    private View hostPast;
    private View hostFuture;

    /**
     * minDate and maxDate are set only by applyRange, so they are never null once the constructor
     * has run.
     */
    private CalendarDay minDate;
    private CalendarDay maxDate;
    /**
     * Null means no limit beyond the range itself.
     */
    private CalendarDay maxSelectableDate;
    /**
     * Always the 1st of a month, since it comes from firstOfMonth or adapter.getItem, so equals
     * against another month's first day is a plain month comparison.
     */
    private CalendarDay currentMonth;
    /**
     * Null when nothing is selected.
     */
    private CalendarDay selectedDate;
    private TitleFormatter titleFormatter;
    private int showOtherDates = SHOW_DEFAULTS;
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private final List<DecoratorResult> decoratorResults = new ArrayList<>();
    /**
     * -1 until the first onMeasure; setTextSizes skips its work while either size is not positive.
     */
    private int tileWidth = -1;
    private int tileHeight = -1;
    /**
     * True only inside StateBuilder.commit, so that page callbacks fired while the adapter is
     * rebuilt are ignored.
     */
    private boolean updatingRange;
    /**
     * Read once from the default locale, so all pages share one week start even if the locale
     * changes later.
     */
    private final int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        topbar = new LinearLayout(context);
        topbar.setOrientation(HORIZONTAL);
        topbar.setGravity(Gravity.CENTER_VERTICAL);
        buttonPast = newBarButton("\u2039");
        buttonMonth = newBarButton("");
        buttonMonth.setId(R.id.bt_calendar_month);
        buttonYear = newBarButton("");
        buttonYear.setId(R.id.bt_calendar_year);
        buttonFuture = newBarButton("\u203a");
        // Only the month button takes weight 1, so it fills what the arrows and the year leave.
        topbar.addView(buttonPast, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        topbar.addView(buttonMonth, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        topbar.addView(buttonYear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        topbar.addView(buttonFuture, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttonPast.setOnClickListener(v -> goBy(-1));
        buttonFuture.setOnClickListener(v -> goBy(1));
        addView(topbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The pager starts with height 0; onMeasure sets its real height before the layout pass.
        pager = new CalendarPager(context);
        pager.setId(View.generateViewId());
        adapter = new MonthPagerAdapter();
        titleFormatter = new DateFormatTitleFormatter(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()));
        // currentMonth and the range must be set before the adapter is attached, as getCount and
        // indexOf read minDate and maxDate.
        currentMonth = firstOfMonth(CalendarDay.today());
        applyRange(null, null);
        pager.setAdapter(adapter);
        pager.setCurrentItem(adapter.indexOf(currentMonth), false);
        // The listener is added after the first setCurrentItem, so the opening jump to today's
        // month does not run onMonthShown; updateUi below does the same work.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!updatingRange) {
                    onMonthShown(position);
                }
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        updateUi();
    }

    private TextView newBarButton(String text) {
        TextView button = new TextView(getContext());
        // 8 dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(DAY_TEXT_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setText(text);
        button.setClickable(true);
        return button;
    }

    //--------------------------------------------  Current and selected date  --------------------

    /**
     * The first day of the month shown.
     */
    public CalendarDay getCurrentDate() {
        return currentMonth;
    }

    /**
     * Shows the month of the given day, or the nearest month of the range.
     */
    public void setCurrentDate(CalendarDay day) {
        if (day == null) {
            return;
        }
        // indexOf clamps, so a day before or after the range shows the first or last month.
        pager.setCurrentItem(adapter.indexOf(day), false);
        // Called directly so the title and arrows are right even when the page does not change; if
        // onPageSelected has already handled a move, the equals check in onMonthShown keeps the
        // listener from firing twice.
        onMonthShown(pager.getCurrentItem());
    }

    public void setCurrentDate(Calendar calendar) {
        setCurrentDate(CalendarDay.from(calendar));
    }

    public void setCurrentDate(Date date) {
        setCurrentDate(CalendarDay.from(date));
    }

    /**
     * Marks the day as selected, without moving to its month or telling the listener.
     */
    public void setSelectedDate(Date date) {
        // A null date clears the selection, as CalendarDay.from returns null and no day equals it.
        selectedDate = CalendarDay.from(date);
        refreshPages();
    }

    /**
     * Days after this one cannot be picked. The months shown do not change.
     */
    public void setMaxDate(CalendarDay date) {
        maxSelectableDate = date;
        // refreshPages re-runs bind, which disables and fades the days after this one.
        refreshPages();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthChangedListener = listener;
    }

    //--------------------------------------------  Look  -----------------------------------------

    public void addDecorator(DayViewDecorator decorator) {
        if (decorator != null) {
            decorators.add(decorator);
            // Each add re-runs decorate on every decorator, not just the new one.
            invalidateDecorators();
        }
    }

    public void addDecorators(DayViewDecorator... decorators) {
        for (DayViewDecorator decorator : decorators) {
            if (decorator != null) {
                this.decorators.add(decorator);
            }
        }
        invalidateDecorators();
    }

    public void removeDecorators() {
        decorators.clear();
        invalidateDecorators();
    }

    /**
     * Flags of the days shown besides the range's days of the month: 1 the neighbouring months'
     * days, 2 the month's days out of the range; 7 shows them all.
     */
    public void setShowOtherDates(int showOtherDates) {
        // refreshPages rebinds the tiles, so the new flags show at once.
        this.showOtherDates = showOtherDates;
        refreshPages();
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        pager.setPagingEnabled(pagingEnabled);
    }

    public void setTitleFormatter(TitleFormatter titleFormatter) {
        if (titleFormatter != null) {
            this.titleFormatter = titleFormatter;
            updateUi();
        }
    }

    /**
     * Tile width in pixels once the widget has been measured, -1 before.
     */
    public int getTileWidth() {
        return tileWidth;
    }

    /**
     * Tile height in pixels once the widget has been measured, -1 before.
     */
    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Takes the host's header as the top bar: its tv_calendar_title gets the month title and its
     * bt_calendar_prev / bt_calendar_next turn the page. The parts of the own bar that the header
     * replaces are hidden.
     */
    public void setTopbar(ViewGroup header) {
        if (header == null) {
            return;
        }
        // Each id is looked up on its own; a header without an id just leaves that part to the own
        // bar.
        View title = header.findViewById(R.id.tv_calendar_title);
        hostTitle = title instanceof TextView ? (TextView) title : null;
        hostPast = header.findViewById(R.id.bt_calendar_prev);
        hostFuture = header.findViewById(R.id.bt_calendar_next);
        if (hostPast != null) {
            hostPast.setOnClickListener(v -> goBy(-1));
        }
        if (hostFuture != null) {
            hostFuture.setOnClickListener(v -> goBy(1));
        }

        buttonMonth.setVisibility(hostTitle != null ? GONE : VISIBLE);
        buttonYear.setVisibility(hostTitle != null ? GONE : VISIBLE);
        buttonPast.setVisibility(hostPast != null ? GONE : VISIBLE);
        buttonFuture.setVisibility(hostFuture != null ? GONE : VISIBLE);
        // When the header replaces all four controls the whole bar is hidden, and onMeasure then
        // leaves no height for it.
        boolean anyShown = false;
        for (int i = 0; i < topbar.getChildCount(); i++) {
            anyShown |= topbar.getChildAt(i).getVisibility() != GONE;
        }
        topbar.setVisibility(anyShown ? VISIBLE : GONE);
        updateUi();
    }

    //--------------------------------------------  State  ----------------------------------------

    public State state() {
        return new State();
    }

    /**
     * A builder starting from the default range, whatever the current one is.
     */
    public StateBuilder newState() {
        return new StateBuilder(null, null);
    }

    /**
     * The range of the months the widget shows.
     */
    public class State {
        /**
         * Field initializers copy the range when the State is created, so a later commit does not
         * change it.
         */
        private final CalendarDay minimumDate = minDate;
        private final CalendarDay maximumDate = maxDate;

        public StateBuilder edit() {
            return new StateBuilder(minimumDate, maximumDate);
        }
    }

    public class StateBuilder {
        private CalendarDay minimumDate;
        private CalendarDay maximumDate;

        private StateBuilder(CalendarDay minimumDate, CalendarDay maximumDate) {
            this.minimumDate = minimumDate;
            this.maximumDate = maximumDate;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            minimumDate = day;
            return this;
        }

        /**
         * A null calendar or date gives a null bound, which commit turns into the default 200-year
         * bound.
         */
        public StateBuilder setMinimumDate(Calendar calendar) {
            return setMinimumDate(CalendarDay.from(calendar));
        }

        public StateBuilder setMinimumDate(Date date) {
            return setMinimumDate(CalendarDay.from(date));
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            maximumDate = day;
            return this;
        }

        public StateBuilder setMaximumDate(Calendar calendar) {
            return setMaximumDate(CalendarDay.from(calendar));
        }

        public StateBuilder setMaximumDate(Date date) {
            return setMaximumDate(CalendarDay.from(date));
        }

        /**
         * Applies the range. The month shown stays, or moves to the nearest month of the range.
         */
        public void commit() {
            // The shown month is saved before applyRange, as indexOf must measure it from the new
            // minDate.
            CalendarDay shown = currentMonth;
            updatingRange = true;
            applyRange(minimumDate, maximumDate);
            // getItemPosition returns POSITION_NONE, so every live page is dropped and rebuilt for
            // its new position.
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(adapter.indexOf(shown), false);
            updatingRange = false;
            // Run once, after the flag is cleared, so the month listener sees only the settled
            // page.
            onMonthShown(pager.getCurrentItem());
            // Rebinds the pages in adapter.pages against the new range.
            refreshPages();
        }
    }

    private void applyRange(CalendarDay min, CalendarDay max) {
        Calendar calendar = Calendar.getInstance();
        if (min == null) {
            // The default minimum is 1 January of the year 200 years back, and the maximum 31
            // December of the year 200 years ahead.
            calendar.add(Calendar.YEAR, -200);
            min = CalendarDay.from(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1);
        }
        if (max == null) {
            // A fresh Calendar is needed because the first one was moved 200 years back.
            calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, 200);
            max = CalendarDay.from(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 31);
        }
        // Swapped bounds are put in order rather than giving an empty range.
        if (max.isBefore(min)) {
            CalendarDay swap = min;
            min = max;
            max = swap;
        }
        minDate = min;
        maxDate = max;
    }

    //--------------------------------------------  Paging  ---------------------------------------

    private void goBy(int months) {
        int position = pager.getCurrentItem() + months;
        // Taps past the first or last month are ignored, though updateUi also disables those
        // arrows.
        if (position >= 0 && position < adapter.getCount()) {
            pager.setCurrentItem(position, false);
            onMonthShown(pager.getCurrentItem());
        }
    }

    private void onMonthShown(int position) {
        CalendarDay month = adapter.getItem(position);
        // Swipes, arrows, setCurrentDate and commit can all land here for the same month; only a
        // real change reaches the listener.
        boolean changed = !month.equals(currentMonth);
        currentMonth = month;
        updateUi();
        if (changed && monthChangedListener != null) {
            monthChangedListener.onMonthChanged(this, currentMonth);
        }
    }

    private void updateUi() {
        // The host title gets the formatter's text, while the own bar shows the standalone month
        // name and the year on separate buttons.
        CharSequence title = titleFormatter.format(currentMonth);
        if (hostTitle != null) {
            hostTitle.setText(title);
        }
        buttonMonth.setText(new SimpleDateFormat("LLLL", Locale.getDefault()).format(currentMonth.getDate()));
        buttonYear.setText(String.valueOf(currentMonth.getYear()));

        int position = pager.getCurrentItem();
        // The previous arrows are off on the first page and the next arrows on the last, both the
        // own bar's and the header's.
        setArrowEnabled(buttonPast, position > 0);
        setArrowEnabled(hostPast, position > 0);
        setArrowEnabled(buttonFuture, position < adapter.getCount() - 1);
        setArrowEnabled(hostFuture, position < adapter.getCount() - 1);
    }

    private static void setArrowEnabled(View arrow, boolean enabled) {
        if (arrow != null) {
            arrow.setEnabled(enabled);
            // Disabled arrows are dimmed to 30% as well as made unclickable.
            arrow.setAlpha(enabled ? 1f : 0.3f);
        }
    }

    private static CalendarDay firstOfMonth(CalendarDay day) {
        return CalendarDay.from(day.getYear(), day.getMonth(), 1);
    }

    private static int monthsBetween(CalendarDay from, CalendarDay to) {
        // The day of the month is ignored; from November of one year to February of the next gives
        // 12 + 1 - 10 = 3.
        return (to.getYear() - from.getYear()) * 12 + to.getMonth() - from.getMonth();
    }

    //--------------------------------------------  Days  -----------------------------------------

    private void invalidateDecorators() {
        // Each decorator fills a new facade once; bind reuses these cached facades rather than
        // calling decorate per day.
        decoratorResults.clear();
        for (DayViewDecorator decorator : decorators) {
            DayViewFacade facade = new DayViewFacade();
            decorator.decorate(facade);
            decoratorResults.add(new DecoratorResult(decorator, facade));
        }
        refreshPages();
    }

    private void refreshPages() {
        // Only the pages the pager currently holds are rebound; pages created later bind
        // themselves in their constructor.
        for (MonthView page : adapter.pages) {
            page.bind();
        }
    }

    private void onDayClicked(CalendarDay day) {
        selectedDate = day;
        // All pages are rebound so the previous day's mark is cleared, wherever it is shown.
        refreshPages();
        if (listener != null) {
            listener.onDateSelected(this, day, true);
        }
    }

    private boolean onDayLongClicked(CalendarDay day) {
        if (listener != null) {
            listener.onDateLongClick(this, day);
        }
        // Returning true consumes the long press, so the tile's click does not also fire.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified or zero width falls back to the screen width, so the tiles never get
        // their size from a zero width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // With a 1080-pixel width and no padding, each tile is 1080 / 7 = 154 pixels wide, as the
        // division truncates.
        int newTileWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / DAYS_IN_WEEK);
        // Square tiles, unless the height is fixed: the rows then share what the top bar leaves.
        int newTileHeight = newTileWidth;
        // With an exact height of 1200 and a 100-pixel bar, the rows get (1200 - 100) / 7 = 157
        // pixels each.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            int barHeight = 0;
            if (topbar.getVisibility() != GONE) {
                measureChild(topbar, widthMeasureSpec, heightMeasureSpec);
                barHeight = topbar.getMeasuredHeight();
            }
            int available = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom() - barHeight;
            newTileHeight = Math.max(0, available / ROWS);
        }
        // Text sizes are recomputed only when a tile dimension changes, not on every measure.
        if (newTileWidth != tileWidth || newTileHeight != tileHeight) {
            tileWidth = newTileWidth;
            tileHeight = newTileHeight;
            for (MonthView page : adapter.pages) {
                page.setTextSizes();
            }
        }
        // Set before super.onMeasure so the pager is measured at seven rows; in the example above
        // that is 157 * 7 = 1099 pixels.
        pager.getLayoutParams().height = tileHeight * ROWS;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static class DecoratorResult {
        final DayViewDecorator decorator;
        final DayViewFacade facade;

        DecoratorResult(DayViewDecorator decorator, DayViewFacade facade) {
            this.decorator = decorator;
            this.facade = facade;
        }
    }

    private class MonthPagerAdapter extends PagerAdapter {
        /**
         * The pages the pager holds now, kept so refreshPages and onMeasure can reach them;
         * instantiateItem adds and destroyItem removes.
         */
        private final List<MonthView> pages = new ArrayList<>();

        @Override
        public int getCount() {
            // With the default range, 400 years from January to December, this gives 400 * 12 + 11
            // + 1 = 4812 pages.
            return monthsBetween(minDate, maxDate) + 1;
        }

        CalendarDay getItem(int position) {
            // The month may run past 11 and rolls over: minDate in January with position 14 gives
            // March of the next year.
            return CalendarDay.from(minDate.getYear(), minDate.getMonth() + position, 1);
        }

        int indexOf(CalendarDay day) {
            // Clamped to the pages that exist, so any day maps to a valid page.
            return Math.max(0, Math.min(getCount() - 1, monthsBetween(minDate, day)));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MonthView page = new MonthView(getItem(position));
            container.addView(page);
            pages.add(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            pages.remove(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view is itself the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt when the range changes, as their positions move.
            return POSITION_NONE;
        }
    }

    /**
     * One month: the weekday initials and six rows of seven day tiles, from the first day of the
     * week that holds the 1st.
     */
    private class MonthView extends LinearLayout {
        private final CalendarDay month;
        private final TextView[] weekdays = new TextView[DAYS_IN_WEEK];
        private final TextView[] tiles = new TextView[DAYS_IN_WEEK * WEEKS];
        private final CalendarDay[] days = new CalendarDay[DAYS_IN_WEEK * WEEKS];

        MonthView(CalendarDay month) {
            super(MaterialCalendarView.this.getContext());
            this.month = month;
            setOrientation(VERTICAL);

            Calendar calendar = Calendar.getInstance();
            month.copyTo(calendar);
            // With weeks starting on Monday (2) and the 1st on a Sunday (1), offset is (1 - 2 + 7)
            // % 7 = 6, so the grid starts the Monday before.
            int offset = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
            calendar.add(Calendar.DAY_OF_MONTH, -offset);

            LinearLayout header = newRow();
            for (int i = 0; i < DAYS_IN_WEEK; i++) {
                // The narrow weekday name (L, M, X... in Spanish), else the short name's initial.
                String weekday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.NARROW_FORMAT, Locale.getDefault());
                if (weekday == null) {
                    weekday = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()).substring(0, 1);
                }
                weekdays[i] = newTile();
                weekdays[i].setText(weekday.toUpperCase(Locale.getDefault()));
                header.addView(weekdays[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            // The header loop moved the calendar one week ahead; this steps it back so the first
            // tile is the header's first weekday.
            calendar.add(Calendar.DAY_OF_MONTH, -DAYS_IN_WEEK);

            for (int week = 0; week < WEEKS; week++) {
                LinearLayout row = newRow();
                for (int i = 0; i < DAYS_IN_WEEK; i++) {
                    int index = week * DAYS_IN_WEEK + i;
                    // Each tile gets its own CalendarDay, captured by its click and long-click
                    // listeners.
                    final CalendarDay day = CalendarDay.from(calendar);
                    days[index] = day;
                    TextView tile = newTile();
                    // The tag lets a day's tile be found with findViewWithTag(CalendarDay).
                    tile.setTag(day);
                    tile.setOnClickListener(v -> onDayClicked(day));
                    tile.setOnLongClickListener(v -> onDayLongClicked(day));
                    tiles[index] = tile;
                    row.addView(tile, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            setTextSizes();
            bind();
        }

        private LinearLayout newRow() {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            // Height 0 with weight 1 makes all seven rows share the page height equally.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            return row;
        }

        private TextView newTile() {
            TextView tile = new TextView(getContext());
            tile.setGravity(Gravity.CENTER);
            tile.setTextColor(DAY_TEXT_COLOR);
            tile.setIncludeFontPadding(false);
            return tile;
        }

        void setTextSizes() {
            if (tileWidth <= 0 || tileHeight <= 0) {
                return;
            }
            // A 154 by 157 tile gives 154 * 0.4 = 61.6 pixels for the day numbers and 49.28 for
            // the weekday initials.
            float size = Math.min(tileWidth, tileHeight) * 0.4f;
            for (TextView weekday : weekdays) {
                weekday.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.8f);
            }
            for (TextView tile : tiles) {
                tile.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }

        void bind() {
            // One facade is reused for every tile and reset before each day's decorators are
            // merged in.
            DayViewFacade facade = new DayViewFacade();
            for (int i = 0; i < tiles.length; i++) {
                CalendarDay day = days[i];
                TextView tile = tiles[i];

                boolean inMonth = day.getMonth() == month.getMonth() && day.getYear() == month.getYear();
                boolean inRange = !day.isBefore(minDate) && !maxDate.isBefore(day);
                // A day is selectable only inside the range and not after maxSelectableDate; with
                // that set to the 15th, the 16th stays visible but disabled and faded.
                boolean selectable = inRange && (maxSelectableDate == null || !maxSelectableDate.isBefore(day));
                // The month's own days show when in range or when flag 2 is set; the neighbouring
                // months' days show only with flag 1.
                boolean visible = inMonth
                        ? inRange || (showOtherDates & SHOW_OUT_OF_RANGE) != 0
                        : (showOtherDates & SHOW_OTHER_MONTHS) != 0;
                tile.setVisibility(visible ? VISIBLE : INVISIBLE);
                // Invisible tiles are also disabled, so a hidden day cannot be tapped.
                tile.setEnabled(visible && selectable);
                tile.setAlpha(selectable ? 1f : 0.4f);

                facade.reset();
                // Decorators merge in the order they were added, so a later drawable replaces an
                // earlier one.
                for (DecoratorResult result : decoratorResults) {
                    if (result.decorator.shouldDecorate(day)) {
                        result.facade.applyTo(facade);
                    }
                }

                // The decorators' spans cover the whole label. A ClosedSpan's label is written
                // small under the day number.
                String label = null;
                // If several ClosedSpans apply, the last one's label is used.
                for (Object span : facade.getSpans()) {
                    if (span instanceof ClosedSpan) {
                        label = ((ClosedSpan) span).getLabel();
                    }
                }
                SpannableStringBuilder text = new SpannableStringBuilder(String.valueOf(day.getDay()));
                if (label != null && !label.isEmpty()) {
                    // The small-size span starts at the line break, so it covers the break and the
                    // label but not the day number.
                    int start = text.length();
                    text.append('\n').append(label);
                    text.setSpan(new RelativeSizeSpan(0.6f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                for (Object span : facade.getSpans()) {
                    // Set after the label is appended, so each span covers the number and the
                    // label.
                    text.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tile.setText(text);

                Drawable background = null;
                Drawable decorated = facade.getSelectionDrawable();
                if (decorated != null) {
                    // Each tile gets its own copy, as one drawable cannot be drawn by two views.
                    background = decorated.getConstantState() != null
                            ? decorated.getConstantState().newDrawable(getResources()).mutate()
                            : decorated;
                } else if (day.equals(selectedDate)) {
                    GradientDrawable mark = new GradientDrawable();
                    mark.setShape(GradientDrawable.OVAL);
                    mark.setColor(SELECTION_COLOR);
                    background = mark;
                }
                tile.setBackground(background);
                // The selected state is set whichever background the tile ends up with.
                tile.setSelected(day.equals(selectedDate));
            }
        }
    }
}
