/*
 * A FrameLayout that wraps a month calendar widget, styles its days through a set of decorators,
 * and adds its own grid for picking a month and year. init inflates the layout, limits navigation
 * to two years either side of the current year, installs the decorators and wires the header
 * buttons. The month button or title opens the picker, which edits selectedYear and selectedMonth;
 * refreshCalendar then moves the widget to that month. The decorators share state with the outer
 * class: the week bounds set by setSelectedWeek or setSelectedDay, month bounds recomputed from
 * the widget's current date, the specialDays lists loaded in init, and mMaxDate. The calendar mode
 * decides whether picking a month only moves the view or also reports day 1 of that month to the
 * widget's listener.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.ClosedSpan;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GymupCalendar extends FrameLayout {

    //MODES
    public static final int CALENDAR_MODE_DAY = 0;
    /**
     * In month mode the today button and the month buttons snap to day 1 of the month and pass it
     * to the widget's listener. In day mode, picking a month only closes the picker and moves the
     * view.
     */
    public static final int CALENDAR_MODE_MONTH = 1;

    //VIEWS
    public MaterialCalendarView widget;
    private ViewGroup topbar;
    /**
     * Holds twelve buttons indexed in Calendar month order (0 to 11). It is filled in
     * prepareMonthView, and checkMonthButtons and refreshSelectedMonthButton are reached only from
     * there or from handlers set there.
     */
    private CustomButton[] mButtonMonths;
    private CustomButton mButtonJan, mButtonFeb, mButtonMar, mButtonApr, mButtonMay, mButtonJun, mButtonJul, mButtonAug, mButtonSep, mButtonOct, mButtonNov, mButtonDec;

    //FIELDS
    private int selectedMonth;
    /**
     * Year shown in the picker. It is copied from the widget's current date when the picker opens
     * and changed by the year arrows, and it reaches the widget only when a month is picked.
     */
    private int selectedYear;
    private int mCalendarMode = CALENDAR_MODE_DAY;
    /**
     * Lists of dates under the keys "holidays", "closed" and "conflicts", read by the decorators.
     * This empty map is replaced in init. Decorators compare against the day at local midnight, so
     * entries must be midnight dates to match.
     */
    private Map<String, List<Date>> specialDays = new HashMap<>();
    /**
     * Inclusive bounds read by SelectedWeekDecorator. After setSelectedWeek, the start is midnight
     * of the week's first day and the end is one millisecond before the next week starts.
     */
    private Calendar mSelectedWeekStart;
    private Calendar mSelectedWeekEnd;
    /**
     * Bounds of the month the widget shows, from midnight on day 1 to 23:59:59 on the last day.
     * OtherDaysDecorator and CurrentMonthDaysDecorator overwrite them on each check, and
     * ConflictsDecorator reads them.
     */
    private Calendar mSelectedMonthStart;
    private Calendar mSelectedMonthEnd;
    /**
     * Null means no limit. When set, this is the latest date passed to the widget, and it also
     * caps the picker's next-year arrow and month buttons.
     */
    private Calendar mMaxDate;
    /**
     * Read when decorators are added in init and refreshDecorators, and again inside
     * SelectedWeekDecorator's check.
     */
    private boolean mDecorateSelectedWeek = true;

    /**
     * All four constructors run the same init, so the view behaves the same whether it is built in
     * code or inflated from XML.
     */
    public GymupCalendar(Context context) {
        super(context);
        init();
    }

    public GymupCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GymupCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GymupCalendar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * SelectedWeekDecorator also checks this flag in shouldDecorate. Turning it off therefore
     * hides the highlight on the next decoration pass, even for a decorator that init has already
     * added.
     */
    public void setDecorateSelectedWeek(boolean decorateSelectedWeek) {
        mDecorateSelectedWeek = decorateSelectedWeek;
    }

    /**
     * The order of steps matters. widget must be found before setSelectedWeek and setTopbar,
     * because both use it. The decorators must exist before refreshDecorators' delayed run
     * replaces them.
     */
    private void init() {
        //inflate view
        ViewGroup inflatedLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_gymup_calendar, null, false);
        this.addView(inflatedLayout);

        widget = (MaterialCalendarView) inflatedLayout.findViewById(R.id.widget);
        widget.setShowOtherDates(7);

        //init variables
        mSelectedMonthStart = Calendar.getInstance();
        mSelectedMonthEnd = Calendar.getInstance();

        mSelectedMonthStart.set(mSelectedMonthStart.get(Calendar.YEAR),
                mSelectedMonthStart.get(Calendar.MONTH), 1, 00, 00, 00);
        mSelectedMonthStart.clear(Calendar.MILLISECOND);
        // Starts the end at day 1 at 23:59:59 of the same month, then adds one month, subtracts
        // one day and sets the milliseconds to 999. From March 1 this gives April 1 and then March
        // 31 at 23:59:59.999, so months of any length end correctly.
        mSelectedMonthEnd.set(mSelectedMonthStart.get(Calendar.YEAR),
                mSelectedMonthStart.get(Calendar.MONTH), 1, 23, 59, 59);
        mSelectedMonthEnd.add(Calendar.MONTH, 1);
        mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
        mSelectedMonthEnd.set(Calendar.MILLISECOND, 999);

        specialDays = ContextResourceHelper.getSpecialDays(getContext());
        Calendar calendar = Calendar.getInstance();

        // The selection and the highlighted week both start at today. setSelectedWeek gets its own
        // fresh Calendar because it changes and keeps the instance it is given.
        widget.setSelectedDate(calendar.getTime());
        setSelectedWeek(Calendar.getInstance());
        // Each page change rebuilds the decorators, so the month-bounded ones recompute against
        // the new current month.
        widget.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                refreshDecorators(widget);
            }
        });

        // refreshDecorators re-adds this same list, so any change here has to be made there as
        // well.
        widget.addDecorators(
                new FontDecorator(),
                new OtherDaysDecorator(),
                new HolidaysDecorator(),
                new ClosedDecorator(),
                new TodayDecorator()
        );

        if (mDecorateSelectedWeek) {
            widget.addDecorator(new SelectedWeekDecorator());
        }
        widget.findViewById(R.id.bt_calendar_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        widget.findViewById(R.id.bt_calendar_year).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Background
        ViewGroup topbar = (ViewGroup) inflatedLayout.findViewById(R.id.la_calendar_headerla_calendar_header_1);
        try {
            topbar.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));
        } catch (Exception ignored) {
        }

        // setTopbar hands the header to the widget and then calls prepareButtons with this view as
        // the root for its handlers.
        setTopbar(topbar);

        //Scale the calendar so its width fits the screen
        widget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = widget.getViewTreeObserver();
                float delta = (getContext().getResources().getDisplayMetrics().widthPixels - getContext().getResources().getDimension(R.dimen.calendar_margin));
                int calendarMonthWidth = ((int) delta / 7) * 7;//Multiple of 7
                widget.setScaleX(delta / calendarMonthWidth);
                widget.setScaleY(delta / calendarMonthWidth);
                obs.removeOnGlobalLayoutListener(this);
            }
        });


        // Wires the header buttons a second time, with inflatedLayout as the root their handlers
        // use. This replaces the handlers set through setTopbar above.
        prepareButtons(inflatedLayout);

        //set date limits
        Calendar minCal = Calendar.getInstance();
        // For current year Y, navigation runs from January 1 of Y−2 to January 1 of Y+2.
        // refreshCalendar and the today button re-center this window on the year they move to.
        widget.state().edit()
                .setMinimumDate(CalendarDay.from(minCal.get(Calendar.YEAR) - 2, Calendar.JANUARY, 1))
                .setMaximumDate(CalendarDay.from(minCal.get(Calendar.YEAR) + 2, Calendar.JANUARY, 1))
                .commit();

    }

    /**
     * Set max selectable date in a calendar
     *
     * @param date max date
     */
    public void setMaxDate(Calendar date) {
        setMaxDate(date, false);
    }

    /**
     * mMaxDate is kept by reference, so the caller's later changes to date show up in the picker
     * checks. With updateMaximumDate the widget's state maximum is also set to this day, replacing
     * the two-years-ahead bound.
     */
    public void setMaxDate(Calendar date, boolean updateMaximumDate) {
        mMaxDate = date;
        widget.setMaxDate(CalendarDay.from(date));

        if (updateMaximumDate) {
            widget.state().edit()
                    .setMaximumDate(CalendarDay.from(date))
                    .commit();
        }
    }

    /**
     * A month is disabled when its first day falls after the first day of mMaxDate's month. For
     * example, a max in May of selectedYear leaves indices 0 to 4 enabled and 5 to 11 disabled.
     * With no max, all twelve stay enabled.
     */
    private void checkMonthButtons() {
        for (int i = 0; i < mButtonMonths.length; ++i) {
            CustomButton button = mButtonMonths[i];
            boolean disabled = (mMaxDate != null) && (CalendarDay.from(selectedYear, i, 1)
                    .compareTo(CalendarDay.from(mMaxDate.get(Calendar.YEAR), mMaxDate.get(Calendar.MONTH), 1)) > 0);
            button.setEnabled(!disabled);
        }
    }

    /**
     * Only relabels the back button. The click handlers read mCalendarMode on each click, so the
     * new mode applies straight away.
     */
    public void setCalendarMode(int calendarMode) {
        mCalendarMode = calendarMode;

        Button backMonthButton = (Button) findViewById(R.id.bt_calendar_month_back);
        backMonthButton.setText(mCalendarMode == CALENDAR_MODE_MONTH ? R.string.today : R.string.come_back);
    }

    /**
     * view is the root whose month panel and title the handlers look up. The month button opens
     * the picker and hides the widget; the title opens the picker and leaves the widget visible.
     */
    private void prepareButtons(final ViewGroup view) {

        findViewById(R.id.bt_calendar_month).requestLayout();
        findViewById(R.id.bt_calendar_month).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                view.findViewById(R.id.la_months).setVisibility(View.VISIBLE);
                // The picker opens at the widget's shown year and month, so the year arrows count
                // from there.
                selectedYear = widget.getCurrentDate().getYear();
                selectedMonth = widget.getCurrentDate().getMonth();
                prepareMonthView(view);
                setTitle(view);
                widget.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.tv_calendar_title).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                view.findViewById(R.id.la_months).setVisibility(View.VISIBLE);
                selectedYear = widget.getCurrentDate().getYear();
                selectedMonth = widget.getCurrentDate().getMonth();
                prepareMonthView(view);
                setTitle(view);
            }
        });

        findViewById(R.id.bt_calendar_today).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Limits are re-centered on today's year before the move, so the target lies
                // inside them. The widget's listener is then called as if the user had picked the
                // day, so widget.listener must already be set.
                CalendarDay calendarDay = CalendarDay.today();

                if (mCalendarMode == CALENDAR_MODE_MONTH) {
                    calendarDay = CalendarDay.from(calendarDay.getYear(), calendarDay.getMonth(), 1);
                }

                widget.state().edit()
                        .setMinimumDate(CalendarDay.from(calendarDay.getYear() - 2, Calendar.JANUARY, 1))
                        .setMaximumDate(CalendarDay.from(calendarDay.getYear() + 2, Calendar.JANUARY, 1))
                        .commit();

                widget.setCurrentDate(calendarDay);
                widget.listener.onDateSelected(widget, calendarDay, true);
            }
        });
    }

    /**
     * Clears the decorators at once and adds a fresh set 500 ms later. The delayed run clears
     * again first, so several calls close together still leave a single set. New instances also
     * let TodayDecorator pick up the current date.
     */
    private void refreshDecorators(final MaterialCalendarView materialCalendarView) {
        materialCalendarView.removeDecorators();

        //re-add the decorators after a delay
        postDelayed(new Runnable() {
            @Override
            public void run() {
                materialCalendarView.removeDecorators();
                materialCalendarView.addDecorators(
                        new FontDecorator(),
                        new OtherDaysDecorator(),
                        new HolidaysDecorator(),
                        new ClosedDecorator(),
                        new TodayDecorator()
                );

                if (mDecorateSelectedWeek) {
                    materialCalendarView.addDecorator(new SelectedWeekDecorator());
                }
            }
        }, 500);
    }

    /**
     * date is changed in place and stored as the start bound, so callers should pass a Calendar
     * they do not reuse.
     */
    public void setSelectedWeek(Calendar date) {
        mSelectedWeekStart = date;

        //set to first day of week
        mSelectedWeekStart.set(Calendar.HOUR_OF_DAY, 00);
        mSelectedWeekStart.clear(Calendar.MINUTE);
        mSelectedWeekStart.clear(Calendar.SECOND);
        mSelectedWeekStart.clear(Calendar.MILLISECOND);

        int dif = 0;
        int currentDay = mSelectedWeekStart.get(Calendar.DAY_OF_WEEK);
        int firstDay = mSelectedWeekStart.getFirstDayOfWeek();

        // Counts the days back to the first day of the week. With Monday (2) as first day, a
        // Wednesday (4) goes back 2 days and a Sunday (1), which wraps around the week, goes back
        // 6.
        if (currentDay >= firstDay) {
            dif = currentDay - firstDay;
        } else {
            dif = currentDay - firstDay + 7;
        }

        // Steps back dif days. If the step crosses a month or year boundary, Calendar rolls those
        // fields over.
        mSelectedWeekStart.add(Calendar.DATE, -dif);

        //set to last day of week
        mSelectedWeekEnd = Calendar.getInstance();
        mSelectedWeekEnd.setTime(mSelectedWeekStart.getTime());
        mSelectedWeekEnd.add(Calendar.DATE, 7);
        mSelectedWeekEnd.add(Calendar.MILLISECOND, -1);

        refreshDecorators(widget);
    }

    /**
     * Both bounds point to the same unmodified Calendar. The range is a single instant at
     * selectedDay's own time, and SelectedWeekDecorator matches a day only when its millis equal
     * that instant.
     */
    public void setSelectedDay(Calendar selectedDay) {
        //Day interval
        mSelectedWeekStart = selectedDay;
        mSelectedWeekEnd = selectedDay;

        refreshDecorators(widget);
    }

    /**
     * Sizes the month buttons into a 3-by-4 grid that covers the widget's current size. It must
     * run after the widget has been laid out, and before the caller hides it, since it reads the
     * widget's width and height.
     */
    private void prepareMonthView(final View view) {

        int widgetWidth = widget.getWidth();
        int widgetHeight = widget.getHeight();

        View layout = view.findViewById(R.id.la_months);
        layout.measure(0, 0);

        View topbarMonths = view.findViewById(R.id.la_calendar_title_month);
        int topbarHeight = view.findViewById(R.id.la_calendar_headerla_calendar_header_1).getHeight();
        topbarMonths.setBackgroundColor(ContextResourceHelper.getPrincipalColor(getContext()));

        // Splits the widget height over four rows. dif holds the leftover pixels, from 0 to 3. For
        // example, height 403 gives 100 px per row and dif 3.
        int buttonHeight = widgetHeight / 4;
        int dif = widgetHeight - 4 * buttonHeight;
        // The width is split into three columns. The remainder is not spread out, so the grid can
        // be up to 2 px narrower than the widget.
        int buttonWidth = widgetWidth / 3;

        mButtonJan = view.findViewById(R.id.bt_calendar_month0);
        mButtonFeb = view.findViewById(R.id.bt_calendar_month1);
        mButtonMar = view.findViewById(R.id.bt_calendar_month2);
        mButtonApr = view.findViewById(R.id.bt_calendar_month3);
        mButtonMay = view.findViewById(R.id.bt_calendar_month4);
        mButtonJun = view.findViewById(R.id.bt_calendar_month5);
        mButtonJul = view.findViewById(R.id.bt_calendar_month6);
        mButtonAug = view.findViewById(R.id.bt_calendar_month7);
        mButtonSep = view.findViewById(R.id.bt_calendar_month8);
        mButtonOct = view.findViewById(R.id.bt_calendar_month9);
        mButtonNov = view.findViewById(R.id.bt_calendar_month10);
        mButtonDec = view.findViewById(R.id.bt_calendar_month11);

        // Array order must follow Calendar month numbers, because indices serve as month values in
        // the handlers and in the selection check.
        mButtonMonths = new CustomButton[]{
                mButtonJan,
                mButtonFeb,
                mButtonMar,
                mButtonApr,
                mButtonMay,
                mButtonJun,
                mButtonJul,
                mButtonAug,
                mButtonSep,
                mButtonOct,
                mButtonNov,
                mButtonDec
        };

        int gapsCounter = 0;

        for (int i = 0; i < mButtonMonths.length; ++i) {

            CustomButton button = mButtonMonths[i];

            // While some remainder is left, each button gets extra height. The remainder goes down
            // after every third button, which ends a row. With a remainder of 3, rows 1 to 3 get
            // +1 px and row 4 gets none.
            if (dif > 0) {
                gapsCounter = dif >= 4 ? 2 : 1;
            } else {
                gapsCounter = 0;
            }

            setSize(button,
                    buttonWidth,
                    buttonHeight + gapsCounter);

            if (i % 3 == 2) {
                dif -= gapsCounter;
            }
        }


        // Each handler stores its own index as selectedMonth and lets refreshCalendar apply it
        // together with selectedYear.
        mButtonMonths[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 0;
                refreshCalendar(view);
            }
        });

        mButtonMonths[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 1;
                refreshCalendar(view);
            }
        });

        mButtonMonths[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 2;
                refreshCalendar(view);
            }
        });

        mButtonMonths[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 3;
                refreshCalendar(view);
            }
        });

        mButtonMonths[4].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 4;
                refreshCalendar(view);
            }
        });

        mButtonMonths[5].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 5;
                refreshCalendar(view);
            }
        });

        mButtonMonths[6].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 6;
                refreshCalendar(view);
            }
        });

        mButtonMonths[7].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 7;
                refreshCalendar(view);
            }
        });

        mButtonMonths[8].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 8;
                refreshCalendar(view);
            }
        });

        mButtonMonths[9].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 9;
                refreshCalendar(view);
            }
        });

        mButtonMonths[10].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 10;
                refreshCalendar(view);
            }
        });

        mButtonMonths[11].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMonth = 11;
                refreshCalendar(view);
            }
        });

        refreshSelectedMonthButton();

        // In month mode this acts as the today button. In day mode it closes the picker and shows
        // the widget again without moving it.
        view.findViewById(R.id.bt_calendar_month_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCalendarMode == CALENDAR_MODE_MONTH) {
                    findViewById(R.id.bt_calendar_today).performClick();
                } else {
                    view.findViewById(R.id.la_months).setVisibility(View.GONE);
                    widget.setVisibility(View.VISIBLE);
                }
            }
        });

        // The year stops at mMaxDate's year. After each step the title, the enabled state and the
        // selection highlight are all redone for the new year.
        view.findViewById(R.id.bt_calendar_year_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mMaxDate == null) || selectedYear < mMaxDate.get(Calendar.YEAR)) {
                    selectedYear++;
                    setTitle(view);
                    checkMonthButtons();
                    refreshSelectedMonthButton();
                }
            }
        });

        // This arrow has no lower bound. checkMonthButtons only compares months against mMaxDate,
        // so earlier years keep all months enabled.
        view.findViewById(R.id.bt_calendar_year_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedYear--;
                setTitle(view);
                checkMonthButtons();
                refreshSelectedMonthButton();
            }
        });

        checkMonthButtons();
    }

    /**
     * Fills the year placeholder of the calendar_year string with selectedYear.
     */
    private void setTitle(View view) {
        TextView textView = (TextView) view.findViewById(R.id.tv_calendar_year_title);
        textView.setText(String.format(getContext().getString(R.string.calendar_year), selectedYear));
    }

    /**
     * Moves the widget to the picked month. In day mode it closes the picker. It recomputes the
     * month bounds, re-centers the limits on selectedYear so the jump is allowed, and sets the
     * current date. In month mode it also reports day 1 of that month to the listener.
     */
    private void refreshCalendar(View view) {

        refreshSelectedMonthButton();

        if (mCalendarMode == CALENDAR_MODE_DAY) {
            view.findViewById(R.id.la_months).setVisibility(View.GONE);
            widget.setVisibility(View.VISIBLE);
        }
        //Refresh calendar
        Calendar date = Calendar.getInstance();
        date.set(selectedYear, selectedMonth, 1, 0, 0, 0);

        mSelectedMonthStart = Calendar.getInstance();
        mSelectedMonthEnd = Calendar.getInstance();
        mSelectedMonthStart.set(selectedYear, selectedMonth, 1, 00, 00, 00);
        mSelectedMonthStart.clear(Calendar.MILLISECOND);
        mSelectedMonthEnd.set(selectedYear, selectedMonth, 1, 23, 59, 59);
        mSelectedMonthEnd.add(Calendar.MONTH, 1);
        mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
        mSelectedMonthEnd.set(Calendar.MILLISECOND, 999);

        widget.state().edit()
                .setMinimumDate(CalendarDay.from(date.get(Calendar.YEAR) - 2, Calendar.JANUARY, 1))
                .setMaximumDate(CalendarDay.from(date.get(Calendar.YEAR) + 2, Calendar.JANUARY, 1))
                .commit();

        widget.setCurrentDate(date);

        if (mCalendarMode == CALENDAR_MODE_MONTH) {
            widget.listener.onDateSelected(widget, CalendarDay.from(date), true);
        }
    }

    /**
     * The state list uses the first entry that matches. A disabled month therefore shows the
     * disabled color even when it is selected, and the empty state set is the fallback.
     */
    private void refreshSelectedMonthButton() {

        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{android.R.attr.state_selected}, // selected
                        new int[]{}
                },
                new int[]{
                        ContextCompat.getColor(getContext(), R.color.disabled_month_text_color),
                        ContextResourceHelper.getPrincipalColor(getContext()),
                        ContextCompat.getColor(getContext(), R.color.slate)
                }
        );

        //check selected of month
        for (int i = 0; i < mButtonMonths.length; ++i) {
            final CustomButton customButton = mButtonMonths[i];
            customButton.setTextColor(colorStateList);

            // A button is selected only when both its index and selectedYear match the widget's
            // current month and year. Paging to another year removes the highlight.
            if (widget.getCurrentDate().getMonth() == i && selectedYear == widget.getCurrentDate().getYear()) {
                //Current month
                customButton.setSelected(true);
            } else {
                customButton.setSelected(false);
            }
        }

    }

    /**
     * Writes into the existing layout params without calling requestLayout, so the size takes
     * effect on the next layout pass. A null state list animator removes any animation driven by
     * press or focus state.
     */
    void setSize(View v, int width, int height) {
        v.getLayoutParams().width = width;
        v.getLayoutParams().height = height;

        //delete animator
        v.setStateListAnimator(null);
    }

    /**
     * Keeps the header in the widget and rewires its buttons, using this whole view as the
     * handlers' root.
     */
    public void setTopbar(ViewGroup topbar) {
        widget.setTopbar(topbar);
        prepareButtons(GymupCalendar.this);
    }

    /**
     * The CalendarDay and Date overloads both convert to a new Calendar and pass it to
     * widget.setCurrentDate.
     */
    public void setCurrentDate(CalendarDay date) {

        Calendar calendar = Calendar.getInstance();
        date.copyTo(calendar);

        setCurrentDate(calendar);
    }

    public void setCurrentDate(Calendar date) {
        widget.setCurrentDate(date);
    }

    public void setCurrentDate(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        setCurrentDate(calendar);
    }

    /**
     * Matches days inside the widget's shown month. Like OtherDaysDecorator, it overwrites the
     * shared month bounds on each check.
     */
    public class CurrentMonthDaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {

            // Uses the same month bounds as OtherDaysDecorator.
            day.copyTo(calendar);

            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(),
                    widget.getCurrentDate().getMonth(), 1, 00, 00, 00);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(),
                    widget.getCurrentDate().getMonth(), 1, 23, 59, 59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);

            return (calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis() && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis());
        }

        @Override
        public void decorate(DayViewFacade view) {

            view.addSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.slate)));

        }
    }

    /**
     * Today is left to TodayDecorator. Other days inside the inclusive week bounds get the
     * principal color and a bold font.
     */
    public class SelectedWeekDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {

            day.copyTo(calendar);
            return !day.equals(CalendarDay.today())
                    && mDecorateSelectedWeek
                    && calendar.getTimeInMillis() >= mSelectedWeekStart.getTimeInMillis()
                    && calendar.getTimeInMillis() <= mSelectedWeekEnd.getTimeInMillis();
        }

        @Override
        public void decorate(DayViewFacade view) {

            int principalColor = ContextResourceHelper.getPrincipalColor(getContext());

            view.addSpan(new ForegroundColorSpan(principalColor));

            // A new Typeface is created from the asset on each decorate call.
            Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", tfBold));
        }
    }

    /**
     * Normalizes the day to local midnight by formatting it as yyyy-MM-dd and parsing it back, so
     * it can equal the stored holiday dates. The "holidays" key must be present, since the list is
     * used directly.
     */
    public class HolidaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {

            day.copyTo(calendar);

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String decorateDate = dateFormat.format(calendar.getTime());

            Date dayDate = new Date();

            try {
                dayDate = dateFormat.parse(decorateDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            List<Date> holidays = specialDays.get("holidays");

            return holidays.contains(dayDate);
        }

        @Override
        public void decorate(DayViewFacade view) {

            int color = ContextCompat.getColor(getContext(), R.color.turquoise_blue);
            view.addSpan(new ForegroundColorSpan(color));

            Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", tfRegular));
        }
    }

    /**
     * Today's date is captured when the decorator is built. refreshDecorators builds new
     * instances, so the mark moves to a new day on the next refresh. setDate replaces the captured
     * day.
     */
    public class TodayDecorator implements DayViewDecorator {

        private CalendarDay date = CalendarDay.today();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return date != null && day.equals(date);
        }

        @Override
        public void decorate(DayViewFacade view) {

            Typeface tfBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("", tfBold));

        }

        public void setDate(Date date) {
            this.date = CalendarDay.from(date);
        }
    }

    /**
     * Matches every day, so each day gets the regular font as its base.
     */
    public class FontDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            return true;
        }

        @Override
        public void decorate(DayViewFacade view) {

            Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", tfRegular));

        }
    }

    /**
     * Greys days outside the shown month. When mMaxDate is set, days after today also count as
     * outside, so future days of the current month are greyed too.
     */
    public class OtherDaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {

            day.copyTo(calendar);

            // Rebuilds the shared month bounds from the widget's current date on each check. These
            // are the bounds ConflictsDecorator reads.
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(),
                    widget.getCurrentDate().getMonth(), 1, 00, 00, 00);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(),
                    widget.getCurrentDate().getMonth(), 1, 23, 59, 59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);

            Boolean insideSelectedMonth = calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis()
                    && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis();

            if (mMaxDate != null && insideSelectedMonth) {
                insideSelectedMonth = insideSelectedMonth && day.getDate().getTime() <= CalendarDay.today().getDate().getTime();
            }

            Log.d("CALENDAR", calendar.getTime().toString() + " " + mSelectedMonthStart.getTime().toString() + " " + mSelectedMonthEnd.getTime().toString() + " " + insideSelectedMonth);

            return !insideSelectedMonth;
        }

        @Override
        public void decorate(DayViewFacade view) {

            int color = ContextCompat.getColor(getContext(), R.color.closed_title_bg_color);
            view.addSpan(new ForegroundColorSpan(color));

            Typeface tfRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("", tfRegular));
        }
    }

    /**
     * Checks only days inside the stored month bounds, normalized to midnight as in
     * HolidaysDecorator. The result depends on whichever code last set mSelectedMonthStart and
     * mSelectedMonthEnd. The "conflicts" key must be present for days inside the bounds.
     */
    public class ConflictsDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String decorateDate = dateFormat.format(calendar.getTime());
            Date dayDate = new Date();

            try {
                dayDate = dateFormat.parse(decorateDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            boolean isVisibleDate = calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis() && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis();

            if (isVisibleDate) {
                List<Date> conflicts = specialDays.get("conflicts");

                return conflicts.contains(dayDate);
            }

            return false;
        }

        @Override
        public void decorate(DayViewFacade view) {

            int color = ContextCompat.getColor(getContext(), R.color.rosy_pink);
            view.addSpan(new ForegroundColorSpan(color));
        }
    }

    /**
     * Marks each listed closed day with a ClosedSpan in cool grey and the label "C". The "closed"
     * key must be present, since the list is used directly.
     */
    public class ClosedDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {

            day.copyTo(calendar);

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String decorateDate = dateFormat.format(calendar.getTime());

            Date dayDate = new Date();

            try {
                dayDate = dateFormat.parse(decorateDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            List<Date> closed = specialDays.get("closed");

            return closed.contains(dayDate);
        }

        @Override
        public void decorate(DayViewFacade view) {

            int color = ContextCompat.getColor(getContext(), R.color.cool_grey);
            view.addSpan(new ClosedSpan(color, "C"));

        }
    }
}
