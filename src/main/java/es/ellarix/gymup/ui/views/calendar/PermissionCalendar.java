/*
 * Builds a month calendar for picking holiday and PLP permission days, with one mode toggle for
 * each kind, six week-row buttons, a long-press popup and a request button. The mode is not stored
 * in a field: it is read from the selected state of btHolidays and btPlps, and every day tap, week
 * tap and refresh branches on it. Day and week taps change selectedHolidaysDates or
 * selectedPlpsDates, then rebuild the decorators and recount the buttons. Those two lists are the
 * state that the inner decorators, the counters and the request listener all share. The inner
 * decorators also rewrite the outer month-bound fields whenever they test a day.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PermissionCalendar extends FrameLayout {

    /**
     * Filled from ContextResourceHelper in init.
     */
    private Map<String, List<Date>> specialDays;
    /**
     * Bounds of the shown month: the first day at midnight and the last day at 23:59:59. They are
     * set in init and set again by the month decorators each time shouldDecorate runs.
     */
    private Calendar mSelectedMonthStart;
    private Calendar mSelectedMonthEnd;

    public void setListener(OnPermissionSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Called with no null check by the request button, so setListener must be called before that
     * button can be clicked.
     */
    OnPermissionSelectedListener listener;

    public MaterialCalendarView widget;
    private ViewGroup topbar;
    /**
     * Becomes true once a long press has placed the popup after a layout pass, with real measured
     * sizes. After that, long presses place it directly.
     */
    private boolean popupShown = false;

    /**
     * One button per calendar row; index i is the week offset passed to firstDayOfWeekOfMonth.
     */
    private CustomButton[] btWeeks;
    private CustomButton btRequestPermission;
    private CustomButton btPlpDays;
    private CustomButton btHolidayDays;
    private CustomButton btPlps;
    private CustomButton btHolidays;
    private CustomButton btSelectWeek0,btSelectWeek1,btSelectWeek2,btSelectWeek3,btSelectWeek4,btSelectWeek5,btSelectWeek6;

    /**
     * Quotas checked against the list sizes to decide whether another full week of seven days
     * still fits.
     */
    private int availablePlp = 4;
    private int availableHolidays = 22;
    /**
     * Days picked in holiday mode. Each path that adds a day to one list also removes it from the
     * other, so a day is never in both lists at once.
     */
    private List<CalendarDay> selectedHolidaysDates = new ArrayList<>();
    private List<CalendarDay> selectedPlpsDates = new ArrayList<>();

    /**
     * Each constructor delegates to init, so the view is fully built however it is created.
     */
    public PermissionCalendar(Context context) {
        super(context);
        init();
    }

    public PermissionCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionCalendar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflated with no parent, so the root's layout_ attributes are dropped, and addView gives
        // it FrameLayout's default match-parent params.
        final ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_permission_calendar, null, false);
        addView(view);

        widget = (MaterialCalendarView) view.findViewById(R.id.widget);
        // Looked up from this view, which only works because the inflated layout was added just
        // above.
        ViewGroup decorators = findViewById(R.id.la_permission_calendar_left_decorator);
        // Ajustar el tamaño de las vistas decorativas al de los tiles del calendario
        int tileWidth = getTileWidth();
        int tileHeight = getTileHeight();
        // Makes every child of the decorator column one calendar tile in size, so its buttons line
        // up with the day rows.
        for (int i=0; i<decorators.getChildCount(); i++){
            decorators.getChildAt(i).getLayoutParams().height = tileHeight;
            decorators.getChildAt(i).getLayoutParams().width = tileWidth;
        }


        widget.setShowOtherDates(7);
        widget.setPagingEnabled(false);

        // Both bounds start from now and are then reset, so only the year and month of the current
        // time carry over.
        mSelectedMonthStart = Calendar.getInstance();
        mSelectedMonthEnd = Calendar.getInstance();

        // Establecer días inicial y final del mes actual
        mSelectedMonthStart.set(mSelectedMonthStart.get(Calendar.YEAR), mSelectedMonthStart.get(Calendar.MONTH), 1,0,0,0);
        mSelectedMonthStart.clear(Calendar.MILLISECOND);
        // End bound: day 1 at 23:59:59, plus one month, minus one day. For a 30-day month that is
        // day 1 of the next month, then back to day 30.
        mSelectedMonthEnd.set(mSelectedMonthStart.get(Calendar.YEAR), mSelectedMonthStart.get(Calendar.MONTH), 1,23,59,59);
        mSelectedMonthEnd.add(Calendar.MONTH, 1);
        mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
        mSelectedMonthEnd.set(Calendar.MILLISECOND,999);

        specialDays = ContextResourceHelper.getSpecialDays(getContext());

        // The same six decorators are built again in refreshDecorators. A change to this list must
        // be mirrored there.
        widget.addDecorators(
                new ApprovedHolidaysDecorator(),
                new ApprovedPlpDecorator(),
                new FontDecorator(),
                new OtherDaysDecorator(),
                new SelectedHolidaysDecorator(),
                new SelectedPlpDecorator()
        );

        setTopbar(view.findViewById(R.id.la_calendar_headerl));
        widget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        });

        btHolidayDays = view.findViewById(R.id.bt_holidays_days);
        CustomButton btHolidayIcon = view.findViewById(R.id.bt_holidays_icon);
        CustomButton btHolidayText = view.findViewById(R.id.bt_holidays_text);
        final CustomButton btHolidayBg = view.findViewById(R.id.bt_holidays);
        btPlpDays = view.findViewById(R.id.bt_plps_days);
        final CustomButton btPlpIcon = view.findViewById(R.id.bt_plps_icon);
        final CustomButton btPlpText = view.findViewById(R.id.bt_plps_text);
        final CustomButton btPlpBg = view.findViewById(R.id.bt_plps);
        btHolidays = view.findViewById(R.id.bt_holidays);
        btPlps = view.findViewById(R.id.bt_plps);

        btHolidayIcon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        btHolidayText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // Turns on holiday mode and turns PLP mode off. The selected flags set here are what every
        // other handler reads to know the mode.
        btHolidays.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                btHolidays.setSelected(true);
                btHolidayIcon.setSelected(true);
                btHolidayText.setSelected(true);
                btHolidayBg.setSelected(true);

                btPlps.setSelected(false);
                btPlpIcon.setSelected(false);
                btPlpText.setSelected(false);
                btPlpBg.setSelected(false);

                // A week stays clickable when all of its seven days are already holidays, so it
                // can be cleared, or when at least seven holiday days remain. With 22 available
                // and 16 chosen, 6 remain, so only full weeks stay enabled.
                for (int i=0; i<btWeeks.length; i++){
                    btWeeks[i].setEnabled(isFullWeekOfMonthSelected(i) || availableHolidays - selectedHolidaysDates.size() >= 7);
                }
            }
        });
        // Sends each touch to the icon, text and background so the parts show pressed together.
        // Returning false lets the button still handle its own click.
        btHolidays.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                btHolidayIcon.onTouchEvent(motionEvent);
                btHolidayText.onTouchEvent(motionEvent);
                btHolidayBg.onTouchEvent(motionEvent);
                return false;
            }
        });

        btPlpIcon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        btPlpText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // Turns on PLP mode and turns holiday mode off, mirroring the holiday handler.
        btPlps.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                btPlps.setSelected(true);
                btPlpIcon.setSelected(true);
                btPlpText.setSelected(true);
                btPlpBg.setSelected(true);

                btHolidays.setSelected(false);
                btHolidayIcon.setSelected(false);
                btHolidayText.setSelected(false);
                btHolidayBg.setSelected(false);

                // With availablePlp at 4 and a list size of zero or more, 4 minus the size never
                // reaches 7, so every week button ends up disabled in PLP mode.
                for (int i=0; i<btWeeks.length; i++){
                    btWeeks[i].setEnabled(availablePlp - selectedPlpsDates.size() >= 7);
                }
            }
        });
        btPlps.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                btPlpIcon.onTouchEvent(motionEvent);
                btPlpText.onTouchEvent(motionEvent);
                btPlpBg.onTouchEvent(motionEvent);
                return false;
            }
        });

        btSelectWeek0 = findViewById(R.id.bt_select_week_0);
        btSelectWeek1 = findViewById(R.id.bt_select_week_1);
        btSelectWeek2 = findViewById(R.id.bt_select_week_2);
        btSelectWeek3 = findViewById(R.id.bt_select_week_3);
        btSelectWeek4 = findViewById(R.id.bt_select_week_4);
        btSelectWeek5 = findViewById(R.id.bt_select_week_5);
        // Six row buttons are gathered in order, so the array index matches the week offset used
        // when a row is clicked.
        btWeeks = new CustomButton[6];
        btWeeks[0] = btSelectWeek0;
        btWeeks[1] = btSelectWeek1;
        btWeeks[2] = btSelectWeek2;
        btWeeks[3] = btSelectWeek3;
        btWeeks[4] = btSelectWeek4;
        btWeeks[5] = btSelectWeek5;

        prepareWeekButtons();

        btRequestPermission = findViewById(R.id.bt_request_permission);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), btRequestPermission);
        btRequestPermission.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the field lists themselves, so the listener holds the same lists that
                // later taps keep changing.
                listener.onPermissionSelected(selectedHolidaysDates,selectedPlpsDates);
            }
        });

        widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView materialCalendarView, final CalendarDay calendarDay, boolean b) {
                // While the popup is showing, a tap only hides it and leaves the selection as it
                // was.
                View vPopup = view.findViewById(R.id.v_popup);
                if (vPopup.getVisibility() == View.VISIBLE){
                    vPopup.setVisibility(GONE);
                } else {
                    // Toggles the day in the active mode's list, then rebuilds the decorators so
                    // the new styling shows.
                    checkSelectedDate(calendarDay);
                    refreshDecorators(materialCalendarView);
                }
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, final CalendarDay date) {
                // The popup's width and height are only right after it has been laid out. On the
                // first long press, a one-shot layout listener places it a second time with the
                // measured size, then removes itself.
                final View popup = view.findViewById(R.id.v_popup);
                if (!popupShown) {
                    popup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            showPopup(widget, date, (ViewGroup) popup);
                            popup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            popupShown = true;
                        }
                    });
                }
                // Placed at once as well. Before the first layout pass this may use zero sizes,
                // which the listener above corrects.
                showPopup(widget, date, (ViewGroup) popup);
            }
        });
        // With both lists empty at this point, the request button starts out disabled.
        checkRequestPermissionsButton();
    }

    private void checkRequestPermissionsButton() {
        // Enabled when at least one day is chosen in either list.
        btRequestPermission.setEnabled(selectedHolidaysDates.size() + selectedPlpsDates.size() > 0);
    }

    private void prepareWeekButtons() {
        for (int i=0; i<btWeeks.length; i++) {
            setWeekOnClickListener(btWeeks[i], i);
        }
    }

    private void showPopup(MaterialCalendarView widget, CalendarDay date, ViewGroup popup) {
        // Read before the popup is made visible, so these sizes can be zero on the first call.
        int popupWidth = popup.getWidth();
        int popupHeight = popup.getHeight();


        // Ajuste layout en caso necesario
        popup.setVisibility(VISIBLE);

        Calendar pickedDateCalendar = Calendar.getInstance();
        date.copyTo(pickedDateCalendar);

		/* Get destination location */
        int displayWidth = (int) (getResources().getDisplayMetrics().widthPixels
                - getResources().getDimension(R.dimen.calendar_margin));
        int tileWidth = getTileWidth();
        int tileHeight = getTileHeight();

        int y = 0;
        // The row comes from the picked day's week of month, adjusted for days that fall outside
        // the shown month.
        int weekOfMonth = pickedDateCalendar.get(Calendar.WEEK_OF_MONTH);
        // A date before the widget's current date is placed on row 1.
        if (date.isBefore(widget.getCurrentDate())) {
            weekOfMonth = 1;
        } else if (pickedDateCalendar.get(Calendar.YEAR) * 12 + pickedDateCalendar.get(Calendar.MONTH)
                > widget.getCurrentDate().getYear() * 12 + widget.getCurrentDate().getMonth()){
            Calendar nextCurrentDate = Calendar.getInstance();
            widget.getCurrentDate().copyTo(nextCurrentDate);
            nextCurrentDate.add(Calendar.MONTH, 1);
            // Retroceder al último día del mes mostrado para sumar sus semanas
            nextCurrentDate.add(Calendar.DAY_OF_MONTH, -nextCurrentDate.get(Calendar.DAY_OF_MONTH));
            weekOfMonth += nextCurrentDate.get(Calendar.WEEK_OF_MONTH)-1;
        }
        // The popup's bottom edge sits weekOfMonth + 2 tile heights from the top. With tiles 129
        // high, row 3 and a popup 200 high, y = 129 * 5 - 200 = 445.
        y = tileHeight * (weekOfMonth +2) - popupHeight;

        // Gives the day's column from 1 to 7, counted from the locale's first weekday. With a
        // Monday start, Sunday gives 1 - 2 = -1, which wraps to 6 and then becomes 7.
        int dayOfWeek = pickedDateCalendar.get(Calendar.DAY_OF_WEEK) - pickedDateCalendar.getFirstDayOfWeek();
        if (dayOfWeek < 0){
            dayOfWeek += 7;
        }
        dayOfWeek++;
        // Center of the day's column, skipping one leading tile, plus the margin. The next line
        // shifts it left by half the popup so the popup is centered on the day. Tile 129, column
        // 7, margin 24 and popup 300 give 967 + 24 - 150 = 841.
        int x = (int) (tileWidth * (dayOfWeek + 0.5)) + (int) getResources().getDimension(R.dimen.permission_calendar_margin);
        x -= popupWidth / 2;

		/* Ajustar layout para que no quede en los bordes */
        popup.requestLayout();
        // Only the right side is clamped. With a usable width of 1032, a popup 300 wide and tiles
        // 129 wide, the limit is 1032 - 300 - 32 = 700, so 841 becomes 700.
        popup.setX(Math.min(x, displayWidth - popupWidth - tileWidth / 4));
        popup.setY(y);

        TextView tvPopup = popup.findViewById(R.id.tv_popup);
        String oneSessionAffected = this.getContext().getString(R.string.one_session_affected);
        String affectedJourneys = String.format(this.getContext().getString(R.string.affected_journeys), 2);
        String textPopup = String.format(this.getContext().getString(R.string.sessions_and_journeys_affected),
                oneSessionAffected,affectedJourneys);
        String textPopupBold = String.format(this.getContext().getString(R.string.sessions_and_journeys_affected_bold),
                oneSessionAffected,affectedJourneys);
        // Both the plain and the bold variant of the text are built from the same two parts and
        // handed to spanText together.
        ContextResourceHelper.spanText(this.getContext(), tvPopup, textPopup, textPopupBold);

        View popupTriangle = popup.findViewById(R.id.iv_popup_triangle);
        FrameLayout.LayoutParams params = (LayoutParams) popupTriangle.getLayoutParams();
        // In the last column the popup may have been pushed left by the clamp, so the triangle
        // moves to its right edge. In other columns it stays centered under the popup.
        params.gravity = dayOfWeek == 7 ? Gravity.RIGHT | Gravity.BOTTOM : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        popupTriangle.requestLayout();
    }

    /**
     * Uses the widget's tile width once it is positive. Before that, it splits the display width,
     * less two margins, into eight equal columns. For example, (1080 - 48) / 8 = 129.
     */
    private int getTileWidth() {
        if (widget.getTileWidth() < 0) {
            return (int) (getContext().getResources().getDisplayMetrics().widthPixels
                    - getResources().getDimension(R.dimen.permission_calendar_margin) * 2) / 8;
        } else {
            return widget.getTileWidth();
        }
    }

    /**
     * Falls back to the same width-based value, so tiles are square until the widget reports its
     * own height.
     */
    private int getTileHeight() {
        if (widget.getTileHeight() < 0) {
            return (int) (getContext().getResources().getDisplayMetrics().widthPixels
                    - getResources().getDimension(R.dimen.permission_calendar_margin) * 2) / 8;
        } else {
            return widget.getTileHeight();
        }
    }


    /**
     * Called after the selection lists change. New instances replace the old ones so the date
     * styling follows the current lists.
     */
    private void refreshDecorators(MaterialCalendarView materialCalendarView) {
        materialCalendarView.removeDecorators();
        materialCalendarView.addDecorators(
                new ApprovedHolidaysDecorator(),
                new ApprovedPlpDecorator(),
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
     * Shows the given date's month and sets both the minimum and the maximum date to that same
     * instant.
     */
    public void setCurrentDate(Calendar calendar) {
        widget.setCurrentDate(calendar);
        widget.state().edit()
                .setMinimumDate(calendar.getTime())
                .setMaximumDate(calendar.getTime())
                .commit();
    }

    private void setWeekOnClickListener(final CustomButton weekButton, final int weekOfMonth) {
        weekButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when a mode is active. With no mode, only the request button is
                // rechecked.
                if (btHolidays.isSelected() || btPlps.isSelected()) {
                    // The new selected state decides whether the whole row is added or removed.
                    view.setSelected(!view.isSelected());
                    Calendar dayOfWeek = firstDayOfWeekOfMonth(weekOfMonth);
                    for (int i = 0; i < 7; ++i) {
                        // The day counter crosses month ends, so a row can take in days of the
                        // next or previous month.
                        CalendarDay day = CalendarDay.from(dayOfWeek);

                        if (btHolidays.isSelected()) {
                            // The contains checks keep each list free of duplicates. Removing the
                            // day from the PLP list afterwards keeps the two lists apart.
                            if (selectedHolidaysDates.contains(day) && !view.isSelected()) {
                                selectedHolidaysDates.remove(day);
                            } else if (!selectedHolidaysDates.contains(day) && view.isSelected()) {
                                selectedHolidaysDates.add(day);
                            }
                            selectedPlpsDates.remove(day);
                        } else if (btPlps.isSelected()) {
                            if (selectedPlpsDates.contains(day) && !view.isSelected()) {
                                selectedPlpsDates.remove(day);
                            } else if (!selectedPlpsDates.contains(day) && view.isSelected()) {
                                selectedPlpsDates.add(day);
                            }
                            selectedHolidaysDates.remove(day);
                        }

                        dayOfWeek.add(Calendar.DATE, 1);
                    }
                    refreshDecorators(widget);
                    refreshPermissionDayCounters();
                }
                checkRequestPermissionsButton();
            }
        });
    }

    /**
     * True only when all seven days of the row are in the holiday list. PLP days are not checked.
     * The loop stops at the first day that is missing.
     */
    boolean isFullWeekOfMonthSelected(int weekOfMonth) {
        Calendar dayOfWeek = firstDayOfWeekOfMonth(weekOfMonth);
        boolean isEverySelected = true;
        for (int i = 0; i < 7 && isEverySelected; ++i) {
            boolean thisDateSelected = selectedHolidaysDates.contains(CalendarDay.from(dayOfWeek.getTime()));
            isEverySelected = isEverySelected && thisDateSelected;
            dayOfWeek.add(Calendar.DATE, 1);
        }
        return isEverySelected;
    }

    /**
     * Returns a new Calendar set to the first day of row weekOfMonth, so callers can move it
     * forward freely.
     */
    private Calendar firstDayOfWeekOfMonth(int weekOfMonth) {
        CalendarDay currentMonth = widget.getCurrentDate();

        Calendar calendar = Calendar.getInstance();
        currentMonth.copyTo(calendar);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        // Steps back to the first day of the locale's week. A day that sorts before the first
        // weekday wraps around the week, so Sunday with a Monday start goes back 1 - 2 + 7 = 6. A
        // month starting on Wednesday with a Monday start goes back 4 - 2 = 2 days, to Monday.
        int deltaToFirstDay = dayOfWeek >= firstDayOfWeek ? dayOfWeek - firstDayOfWeek : dayOfWeek - firstDayOfWeek + 7;
        calendar.add(Calendar.DATE, -deltaToFirstDay);
        // Moves ahead whole weeks from the first row's start. Row index 2 lands 14 days later.
        calendar.add(Calendar.WEEK_OF_MONTH, weekOfMonth);
        return calendar;
    }

    /**
     * Each counter shows its list size and looks selected while its list is not empty.
     */
    private void refreshPermissionDayCounters() {
        btHolidayDays.setText(String.valueOf((selectedHolidaysDates.size())));
        btPlpDays.setText(String.valueOf((selectedPlpsDates.size())));
        btHolidayDays.setSelected(selectedHolidaysDates.size() > 0);
        btPlpDays.setSelected(selectedPlpsDates.size() > 0);

        // The counter button's selected state means at least one holiday day is chosen. When it is
        // set and PLP mode is not active, the holiday rule applies. Otherwise the PLP rule applies
        // only in PLP mode.
        if (btHolidayDays.isSelected() && !btPlps.isSelected()){
            // When holiday mode is on but no holiday day is chosen, neither branch runs, and the
            // week buttons keep whatever enabled state they had.
            for (int i = 0; i < btWeeks.length; ++i) {
                btWeeks[i].setEnabled(isFullWeekOfMonthSelected(i) || availableHolidays - selectedHolidaysDates.size() >= 7);
            }
        } else if (btPlps.isSelected()){
            for (int i = 0; i < btWeeks.length; ++i) {
                btWeeks[i].setEnabled(availablePlp - selectedPlpsDates.size() >= 7);
            }
        }
    }

    private void checkSelectedDate(CalendarDay calendarDay){
        // Toggles the tapped day in the active mode's list and removes it from the other list.
        // With no mode, both lists stay unchanged.
        if (btHolidays.isSelected()){
            if (selectedHolidaysDates.contains(calendarDay)){
                selectedHolidaysDates.remove(calendarDay);
            } else {
                selectedHolidaysDates.add(calendarDay);
            }
            selectedPlpsDates.remove(calendarDay);
        } else if (btPlps.isSelected()){
            if (selectedPlpsDates.contains(calendarDay)){
                selectedPlpsDates.remove(calendarDay);
            } else {
                selectedPlpsDates.add(calendarDay);
            }
            selectedHolidaysDates.remove(calendarDay);
        }

        // Every row is rechecked with the holiday rule whatever the mode, and is marked selected
        // only when its seven days are all holidays. In PLP mode, the counter refresh below then
        // replaces the enabled flags with the PLP rule.
        for (int i = 0; i<btWeeks.length; ++i) {
            final boolean weekAllSelected = isFullWeekOfMonthSelected(i);
            btWeeks[i].setEnabled(weekAllSelected || availableHolidays - selectedHolidaysDates.size() >= 7);
            btWeeks[i].setSelected(weekAllSelected);
        }
        refreshPermissionDayCounters();
        checkRequestPermissionsButton();
    }

    /**
     * Receives the holiday days and the PLP days chosen when the request button is clicked.
     */
    public interface OnPermissionSelectedListener {
        void onPermissionSelected(List<CalendarDay> holidays, List<CalendarDay> plps);
    }

    /**
     * Matches days inside the widget's shown month and colors them slate. Each check rebuilds the
     * outer class's month-bound fields from the widget's current date.
     */
    public class CurrentMonthDaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1, 0, 0, 0);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1,23,59,59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
            return calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis()
                    && calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis();
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = ContextCompat.getColor(getContext(), R.color.slate);
            view.addSpan(new ForegroundColorSpan(color));
        }
    }

    /**
     * The opposite of the shown-month test: it matches days outside the shown month. Like
     * CurrentMonthDaysDecorator, it overwrites the outer class's month-bound fields on every
     * check.
     */
    public class OtherDaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            mSelectedMonthStart = Calendar.getInstance();
            mSelectedMonthStart.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1,0,0,0);
            mSelectedMonthStart.set(Calendar.MILLISECOND, 0);
            mSelectedMonthEnd = Calendar.getInstance();
            mSelectedMonthEnd.set(widget.getCurrentDate().getYear(), widget.getCurrentDate().getMonth(), 1,23,59,59);
            mSelectedMonthEnd.add(Calendar.MONTH, 1);
            mSelectedMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
            return !(calendar.getTimeInMillis() >= mSelectedMonthStart.getTimeInMillis() &&
                    calendar.getTimeInMillis() <= mSelectedMonthEnd.getTimeInMillis());
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Days outside the month get a muted color and the regular font.
            int color = ContextCompat.getColor(getContext(), R.color.closed_title_bg_color);
            view.addSpan(new ForegroundColorSpan(color));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("",font));
        }
    }

    /**
     * Matches every day and applies the regular font as the base style for all days.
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
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
            view.addSpan(new CustomTypefaceSpan("",font));
        }
    }

    public class ApprovedHolidaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();
        /**
         * Loaded once per decorator instance. Since refreshDecorators builds new instances, it is
         * loaded again on each refresh.
         */
        private final Drawable drawable = ContextCompat.getDrawable(getContext(),R.drawable.holidays_circle);

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // AQUÍ CARGAR LAS FECHAS APROBADAS DEL PERMISO DE VACACIONES
            return day.getDay() > 7 && day.getDay() < 15 && day.getMonth() == 9;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Approved days get a circle background, the holiday color and the bold font.
            view.setSelectionDrawable(drawable);
            int iconColor = ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color);
            view.addSpan(new ForegroundColorSpan(iconColor));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("",font));
        }
    }

    public class ApprovedPlpDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();
        private final Drawable drawable = ContextCompat.getDrawable(getContext(),R.drawable.plp_circle);

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // AQUÍ CARGAR LAS FECHAS APROBADAS DEL PERMISO DE PLP
            return (day.getDay() == 21 || day.getDay() == 28) && day.getMonth() == 9;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Same styling as approved holidays, but with the PLP circle and the PLP color.
            view.setSelectionDrawable(drawable);
            int textColor = ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color);
            view.addSpan(new ForegroundColorSpan(textColor));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("",font));
        }
    }

    public class SelectedHolidaysDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // Matches any day in the holiday list. contains depends on CalendarDay equality, the
            // same equality that the tap and week code use to add and remove days.
            return selectedHolidaysDates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Chosen holiday days use the approved holiday color and bold font, but without the
            // circle background.
            int textColor = ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color);
            view.addSpan(new ForegroundColorSpan(textColor));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("",font));
        }
    }

    public class SelectedPlpDecorator implements DayViewDecorator {

        private final Calendar calendar = Calendar.getInstance();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            day.copyTo(calendar);
            // Matches any day in the PLP list, the same way SelectedHolidaysDecorator does.
            return selectedPlpsDates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Chosen PLP days use the approved PLP color and bold font, with no circle.
            int textColor = ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color);
            view.addSpan(new ForegroundColorSpan(textColor));
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Bold.ttf");
            view.addSpan(new CustomTypefaceSpan("",font));
        }
    }
}
