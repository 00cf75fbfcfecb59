/*
 * Lists the bookable hour slots of one service in a booking category and lets the user book a free
 * slot, either by date or by employee. onCreateView builds the two mode buttons, the morning,
 * afternoon and night toggles, the calendar and the employee selector, then sets today as the
 * current day. onViewCreated loads the hours for that day and, separately, the service's
 * employees. requestHours and requestHoursByEmployee each turn the server response into a flat
 * list of header rows and hour rows for the RecyclerView. Tapping a row that is not booked opens
 * CreateEmployeeBookingHourFragment, and once a booking is created the same mode is reloaded.
 * Shared state is currentDay, the three period flags and mSelectedEmployee, which the handlers and
 * requests read.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.ui.adapter.EmployeeBookingCategoryHourAdapter;
import es.ellarix.gymup.ui.adapter.OnEmployeeBookingCategoryHourListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmployeeBookingCategoryServiceHoursFragment extends BaseFragment {

    /**
     * Set only by newInstance; every request reads its id, businessId and name from these two
     * fields.
     */
    private BookingCategory mBookingCategory;
    private BookingCategory.Service mService;
    private RecyclerView mRvBookingCategoryHours;

    private CustomButton mBtMorning;
    private CustomButton mBtAfternoon;
    private CustomButton mBtNight;

    private CustomButton mBtByEmployee;
    private CustomButton mBtByDate;
    public TextView mTvTitle;
    private TextView mTvDayLabel;

    private Calendar mCalendarTimetableStart;

    /**
     * Seconds since the epoch for the selected day, as computed in setDates; it is the start value
     * the calendar picker reads.
     */
    private long mTimetableStart;

    private ViewGroup mVgEmployeeSelector;
    private ViewGroup mVgEmployeeSelectorOptions;
    private TextView mTvEmployee;
    private TextView mTvEmployeeArrow;
    private ViewGroup mVgEmployeeSelectorOptionsContainer;
    private ScrollView mSvEmployeeSelectorOptionsContainer;
    /**
     * Replaced with a new list on each successful hours response, never appended to across
     * requests.
     */
    private ArrayList<BookingCategoryHour> mBookingCategoryHours = new ArrayList<>();
    /**
     * Flat list the adapter shows: a header item, then one item per hour range, repeated for each
     * date.
     */
    private ArrayList<EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem> mAdapterItems;
    /**
     * Filled from the employees response; it is cleared first, so a second response replaces the
     * list instead of adding duplicates.
     */
    private final List<Location> employees = new ArrayList<>();
    /**
     * Defaults to the first loaded employee and is null when the list is empty or not loaded yet;
     * requestHoursByEmployee does nothing while it is null.
     */
    private Location mSelectedEmployee;
    /**
     * Day sent by requestHours; setDates must run before the first request, which is why
     * onCreateView sets today before onViewCreated fires requestHours.
     */
    private CalendarDay currentDay;
    private GymupCalendar gymupCalendar;

    /**
     * Mirror the selected state of the three period buttons and are sent as-is to the hours
     * request; all start true like the buttons.
     */
    private boolean mNightFlag = true;
    private boolean mMorningFlag = true;
    private boolean mAfternoonFlag = true;

    /**
     * Builds the fragment from plain fields rather than an arguments Bundle, so both values must
     * be non-null for onCreateView and the requests to work.
     */
    public static EmployeeBookingCategoryServiceHoursFragment newInstance(BookingCategory bookingCategory,
                                                                          BookingCategory.Service service) {
        EmployeeBookingCategoryServiceHoursFragment fragment = new EmployeeBookingCategoryServiceHoursFragment();
        fragment.mBookingCategory = bookingCategory;
        fragment.mService = service;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * If the base-class check on mService returns true, no view is built; with a null view the
     * framework skips onViewCreated, so neither request is sent.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (wentBackAfterProcessEnd(mService))
            return null;
        final View view = inflater.inflate(R.layout.fragment_booking_service_hours, container, false);

        mRvBookingCategoryHours = view.findViewById(R.id.rv_booking_service_hours);
        mRvBookingCategoryHours.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRvBookingCategoryHours.setHasFixedSize(false);
        mRvBookingCategoryHours.setNestedScrollingEnabled(false);
        mRvBookingCategoryHours.setItemViewCacheSize(12);
        mTvTitle = view.findViewById(R.id.tv_booking_service_hours_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // The title string takes the service name first, then the category name.
        mTvTitle.setText(String.format(getString(R.string.booking_service_title), mService.name, mBookingCategory.name));

        mTvDayLabel = view.findViewById(R.id.tv_booking_service_hours_day);

        mBtByDate = view.findViewById(R.id.bt_booking_service_hours_by_date);
        mBtByEmployee = view.findViewById(R.id.bt_booking_service_hours_by_employee);

        // ColorStateList uses the first state that matches, so a selected or pressed mode button
        // gets the principal color and any other state falls through to the empty set,
        // button_unselected_bg.
        final int[][] statesSelectable = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        final int[] statesColorSelectable = new int[]{
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextCompat.getColor(view.getContext(), R.color.button_unselected_bg),
        };
        final int[][] statesTextColorSelectable = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };
        // Text colors follow the same order: white on a selected or pressed button, gunmetal
        // otherwise. At start By Date is principal with white text and By Employee is grey with
        // gunmetal text.
        final int[] statesTextColorSelected = new int[]{
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.gunmetal),
        };
        ColorStateList colorStateListOption = new ColorStateList(statesSelectable, statesColorSelectable);
        ColorStateList colorStateTextOption = new ColorStateList(statesTextColorSelectable, statesTextColorSelected);

        mBtByEmployee.setBackgroundTintList(colorStateListOption);
        mBtByDate.setBackgroundTintList(colorStateListOption);
        // By-date is the starting mode, which matches the requestHours call made in onViewCreated.
        mBtByDate.setSelected(true);
        mBtByDate.setTextColor(colorStateTextOption);
        mBtByEmployee.setTextColor(colorStateTextOption);
        // Switching to by-employee hides the date filters, shows the employee header and loads the
        // selected employee's hours. If no employee is loaded yet, the request returns early and
        // the list keeps its current rows.
        mBtByEmployee.setOnClickListener(v -> {
            collapseEmployeeSelector();
            mBtByEmployee.setSelected(true);
            mBtByDate.setSelected(false);
            view.findViewById(R.id.la_booking_service_hours_date_filters).setVisibility(View.GONE);
            view.findViewById(R.id.la_booking_service_hours_employee_selector_header).setVisibility(View.VISIBLE);
            requestHoursByEmployee();
        });
        // Switching back shows the date filters and reloads by date, using the current day and the
        // period flags as they were left.
        mBtByDate.setOnClickListener(v -> {
            collapseEmployeeSelector();
            mBtByEmployee.setSelected(false);
            mBtByDate.setSelected(true);
            view.findViewById(R.id.la_booking_service_hours_date_filters).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_booking_service_hours_employee_selector_header).setVisibility(View.GONE);
            requestHours();
        });

        mBtMorning = view.findViewById(R.id.bt_booking_service_hours_morning);
        mBtAfternoon = view.findViewById(R.id.bt_booking_service_hours_afternoon);
        mBtNight = view.findViewById(R.id.bt_booking_service_hours_night);

        // All three periods start selected, matching the flags that start true.
        mBtMorning.setSelected(true);
        mBtAfternoon.setSelected(true);
        mBtNight.setSelected(true);

        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtMorning);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtAfternoon);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);
        // Each period toggle refuses to deselect the last selected period: it returns before
        // changing anything or sending a request. For example, with only Morning on, tapping
        // Morning does nothing. Because the button state and flag change together, at least one
        // flag stays true.
        mBtMorning.setOnClickListener(v -> {
            if (mBtMorning.isSelected()) {
                if (!mBtAfternoon.isSelected() && !mBtNight.isSelected()) {
                    return;
                }

                mBtMorning.setSelected(false);
                mMorningFlag = false;
            } else {

                mBtMorning.setSelected(true);
                mMorningFlag = true;
            }
            requestHours();
        });
        // Same rule as the morning toggle: the afternoon cannot be turned off while it is the only
        // period selected.
        mBtAfternoon.setOnClickListener(v -> {
            if (mBtAfternoon.isSelected()) {
                if (!mBtMorning.isSelected() && !mBtNight.isSelected()) {
                    return;
                }

                mBtAfternoon.setSelected(false);
                mAfternoonFlag = false;
            } else {

                mBtAfternoon.setSelected(true);
                mAfternoonFlag = true;
            }
            requestHours();
        });
        // Same rule for the night toggle; each accepted change reloads the by-date hours right
        // away.
        mBtNight.setOnClickListener(v -> {
            if (mBtNight.isSelected()) {
                if (!mBtMorning.isSelected() && !mBtAfternoon.isSelected()) {
                    return;
                }

                mBtNight.setSelected(false);
                mNightFlag = false;
            } else {

                mBtNight.setSelected(true);
                mNightFlag = true;
            }
            requestHours();
        });

        mVgEmployeeSelector = view.findViewById(R.id.la_booking_service_hours_employee_selector_header);
        mVgEmployeeSelectorOptions = view.findViewById(R.id.la_booking_service_hours_employee_selector_options);
        mVgEmployeeSelectorOptionsContainer = view.findViewById(R.id.la_booking_service_hours_employee_selector_options_container);
        mSvEmployeeSelectorOptionsContainer = view.findViewById(R.id.sv_booking_service_hours_employee_selector_options);
        mTvEmployee = view.findViewById(R.id.tv_booking_service_hours_selected_employee);
        mTvEmployeeArrow = view.findViewById(R.id.tv_booking_service_hours_selected_employee_arrow);
        // The header tap toggles the options panel based on its current visibility, so the panel
        // opens and closes alternately.
        mVgEmployeeSelector.setOnClickListener(v -> {
            if (mVgEmployeeSelectorOptionsContainer.getVisibility() == View.GONE) {
                unCollapseEmployeeSelector();
            } else {
                collapseEmployeeSelector();
            }
        });


        gymupCalendar = view.findViewById(R.id.v_booking_service_hours_calendar);
        gymupCalendar.setDecorateSelectedWeek(false);
        gymupCalendar.setCurrentDate(new Date());
        // Days before today are ignored. An accepted day updates currentDay and the label, selects
        // the week, and then a single 500 ms timer (interval equal to the total, onTick unused)
        // hides the calendar and reloads the hours.
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                if (date.compareTo(CalendarDay.today()) >= 0) {
                    setDates(date);

                    Calendar c = Calendar.getInstance();
                    date.copyTo(c);
                    gymupCalendar.setSelectedWeek(c);

                    CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // The timer can finish after the fragment's view is gone, so it stops
                            // there instead of calling findViewById on a null view.
                            if (getView() == null) {
                                return;
                            }
                            getView().findViewById(R.id.la_booking_service_hours_calendar_container).setVisibility(View.GONE);
                            requestHours();
                        }
                    };
                    countDownTimer.start();
                }
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {

            }
        });
        final View calendarContainer = view.findViewById(R.id.la_booking_service_hours_calendar_container);
        final View calendarPicker = view.findViewById(R.id.la_booking_service_hours_calendar_picker);
        // The picker only makes the calendar container visible; the calendar hides itself again
        // after a valid day is chosen.
        calendarPicker.setOnClickListener(v -> {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mTimetableStart * 1000);
            calendarContainer.setVisibility(View.VISIBLE);
        });

        // Sets currentDay, the day label and the calendar before the view is returned, so the
        // first requestHours in onViewCreated has a day to format.
        setDates(CalendarDay.today());
        return view;
    }

    /**
     * Closes the options panel and sets the arrow back to pointing down; both mode buttons call
     * this so the panel never stays open across a mode switch.
     */
    public void collapseEmployeeSelector() {
        mTvEmployeeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgEmployeeSelectorOptionsContainer.setVisibility(View.GONE);
    }

    /**
     * Scrolls to the top before showing the panel, so it always reopens at the first employee.
     */
    public void unCollapseEmployeeSelector() {
        mSvEmployeeSelectorOptionsContainer.scrollTo(0, 0);
        mTvEmployeeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgEmployeeSelectorOptionsContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Stores the day, works out the timetable start and updates the day label and the calendar.
     * Two Calendar copies are used so c keeps the original day's instant for the time-zone offset
     * and the label.
     */
    private void setDates(CalendarDay calendarDay){
        currentDay = calendarDay;
        Calendar c = Calendar.getInstance();
        Calendar timetableStartCal = Calendar.getInstance();
        calendarDay.copyTo(c);
        calendarDay.copyTo(timetableStartCal);
        TimeZone tz = c.getTimeZone();

        // Moves the start copy to local midnight, then adds the zone offset at c's instant. In
        // UTC+2, local midnight is 22:00 UTC the previous day; adding 2 h gives 00:00 UTC of the
        // chosen date, which is then stored in seconds.
        timetableStartCal.set(Calendar.HOUR_OF_DAY, 0);
        timetableStartCal.clear(Calendar.MINUTE);
        timetableStartCal.clear(Calendar.SECOND);
        timetableStartCal.clear(Calendar.MILLISECOND);
        timetableStartCal.add(Calendar.MILLISECOND, tz.getOffset(c.getTimeInMillis()));
        mCalendarTimetableStart = timetableStartCal;
        mTimetableStart = timetableStartCal.getTimeInMillis() / 1000;

        // The label uses "dd MMMM" in the default locale, upper-cased. The first two characters
        // (the day digits) go to the helper, and everything from index 2 onward is shrunk to 83 %,
        // so "07 MARCH" keeps "07" full size and " MARCH" smaller.
        String date = (new SimpleDateFormat("dd MMMM")).format(c.getTime()).toUpperCase();
        Spannable spannable = ContextResourceHelper.getSpannableString(getContext(), date, date.substring(0,2));
        spannable.setSpan(new RelativeSizeSpan(0.83f),2, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvDayLabel.setText(spannable);

        // Keeps the calendar widget on the same day the label and requests now use.
        gymupCalendar.setCurrentDate(currentDay);
    }


    /**
     * Starts two independent requests: the hours for currentDay, and the employee list that fills
     * the selector. Either can finish first.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.requestHours();

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("success")) {
                        {
                            // optJSONArray gives null when "employees" is missing; the loop would
                            // then throw, and the outer catch shows the empty error dialog.
                            JSONArray employeesArray = jsonObject.optJSONArray("employees");
                            employees.clear();
                            for (int i = 0; i < employeesArray.length(); i++) {
                                Location employee = JSONParser.parseLocation(employeesArray.getJSONObject(i));
                                employees.add(employee);
                            }
                            // Picks the first employee by default; with an empty list the header
                            // shows an empty name and by-employee requests are skipped.
                            mSelectedEmployee = employees.size() > 0 ? employees.get(0) : null;
                            mVgEmployeeSelectorOptionsContainer.setVisibility(View.GONE);
                            mTvEmployee.setText(mSelectedEmployee != null ? mSelectedEmployee.name.toUpperCase() : "");
                            mTvEmployee.setTextColor(getResources().getColor(R.color.slate, null));
                            for (int i = 0; i < employees.size(); i++) {
                                final Location employee = employees.get(i);
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                // Each option is its own inflated view. The button's tag holds its
                                // Location, and the options container's tag holds the currently
                                // selected button so the next tap can deselect it directly.
                                View itemView = inflater.inflate(R.layout.item_employee_selector, null, true);
                                final Button bt_item = itemView.findViewById(R.id.bt_item_employee_selector);
                                bt_item.setText(employee.name.toUpperCase());
                                bt_item.setTag(employee);
                                bt_item.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                                // Selection is matched by employee id, not by object reference.
                                bt_item.setSelected(mSelectedEmployee != null && mSelectedEmployee.id == employee.id);
                                if (mSelectedEmployee != null && mSelectedEmployee.id == employee.id) {
                                    mVgEmployeeSelectorOptions.setTag(bt_item);
                                }
                                mVgEmployeeSelectorOptions.addView(itemView);
                                // A tap deselects the button stored in the container tag, marks
                                // this one selected and stores it, closes the panel, shows the
                                // name with a down arrow, and loads this employee's hours.
                                bt_item.setOnClickListener(v -> {
                                    if (mVgEmployeeSelectorOptions.getTag() != null) {
                                        ((Button) mVgEmployeeSelectorOptions.getTag()).setSelected(false);
                                    }
                                    bt_item.setSelected(true);
                                    mVgEmployeeSelectorOptions.setTag(bt_item);
                                    Location e = (Location) v.getTag();
                                    mSelectedEmployee = e;
                                    mVgEmployeeSelectorOptionsContainer.setVisibility(View.GONE);
                                    mTvEmployee.setText(e.name.toUpperCase());
                                    mTvEmployee.setTextColor(getResources().getColor(R.color.slate, null));
                                    mTvEmployeeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                                    requestHoursByEmployee();
                                });
                            }
                        }
                    } else {
                        // The message comes from error.errors[0]; if any part is missing, the
                        // exception is swallowed and the dialog shows an empty message.
                        String error = "";
                        try {
                            error = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) {
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(error)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Any exception in parsing or building the selector ends in this dialog with
                    // an empty message and the title "Error".
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            // A failed employee request does nothing, so the selector keeps whatever it showed
            // before.
            @Override
            public void requestDidFailed(String description) {
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.bookingServiceEmployees(mBookingCategory.id, mService.id, mBookingCategory.businessId);
    }

    /**
     * Loads by-date hours for currentDay and the three period flags. The progress dialog is shown
     * on start and hidden on both success and failure. A non-success response changes nothing, and
     * parse errors are only printed, so the list keeps its previous adapter.
     */
    private void requestHours() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("success")) {
                        mBookingCategoryHours = new ArrayList<>();
                        // Each element of "employees" becomes one BookingCategoryHour. The two
                        // top-level bookable flags apply to the whole response and are copied onto
                        // every entry.
                        JSONArray jsonArray = jsonObject.optJSONArray("employees");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            BookingCategoryHour bookingCategoryHour = JSONParser.parseBookingCategoryHour(jsonArray.optJSONObject(i));
                            bookingCategoryHour.bookableByCustomers = jsonObject.optBoolean("bookable_by_customers", false);
                            bookingCategoryHour.bookableByEmployees = jsonObject.optBoolean("bookable_by_employees", false);
                            mBookingCategoryHours.add(bookingCategoryHour);
                        }
                        mAdapterItems = new ArrayList<>();
                        // Flattens employees × dates × ranges. Every date adds a header "NAME ·
                        // DATE" in upper case, then one row per range. For example, 2 employees
                        // with one date of 3 ranges each give 8 rows.
                        for (BookingCategoryHour bookingCategoryHour: mBookingCategoryHours) {
                            for (BookingCategoryHour.AvailableDate availableDate : bookingCategoryHour.dates) {
                                EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem header = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                header.text = (bookingCategoryHour.name  + " · " + availableDate.date).toUpperCase();
                                mAdapterItems.add(header);
                                for (BookingCategoryHour.AvailableDate.HourRange range : availableDate.hourRanges) {
                                    EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem item = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                    item.range = range;
                                    item.bookableByCustomers = bookingCategoryHour.bookableByCustomers;
                                    item.bookableByEmployees = bookingCategoryHour.bookableByEmployees;
                                    // Writes the employee and service names into the range object
                                    // itself, so the booking dialog gets them through item.range.
                                    item.range.employeeName = bookingCategoryHour.name;
                                    item.range.productName = mService.name;
                                    mAdapterItems.add(item);
                                }
                            }
                        }
                        // A new adapter is set on every successful load instead of updating the
                        // old one.
                        mRvBookingCategoryHours.setAdapter(new EmployeeBookingCategoryHourAdapter(mAdapterItems, new OnEmployeeBookingCategoryHourListener() {
                            @Override
                            public void onItemSelected(EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem item) {
                                // Only rows whose range has booking info marked as booked are
                                // ignored; every other tap opens the booking dialog with that
                                // row's range and bookable flags.
                                if (item.range == null || item.range.bookingInfo == null || !item.range.bookingInfo.isBooked) {
                                    CreateEmployeeBookingHourFragment.newInstance(mBookingCategory, item.range, item.bookableByCustomers, item.bookableByEmployees, new CreateEmployeeBookingHourFragment.CreateEmployeeBookingHourFragmentListener() {
                                        @Override
                                        public void onClose(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                        }

                                        @Override
                                        public void onBookingCreated(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                            requestHours();
                                        }
                                    }).show(getParentFragmentManager(), "dialog");
                                }
                            }
                        }));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String description) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The day goes to the server as dd-MM-yyyy, for example 07-03-2025 for 7 March; the 0 that
        // follows is passed as-is.
        String day = new SimpleDateFormat("dd-MM-yyyy").format(currentDay.getDate());
        httpClient.bookingServiceHours(mBookingCategory.id, mService.id, mMorningFlag, mAfternoonFlag, mNightFlag, day, 0, mBookingCategory.businessId);
    }

    /**
     * Loads the hours of mSelectedEmployee across the dates the server returns. It returns before
     * any request when no employee is selected, and the progress dialog brackets the request as in
     * requestHours.
     */
    private void requestHoursByEmployee() {
        if (mSelectedEmployee == null) {
            return;
        }
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("success")) {
                        mBookingCategoryHours = new ArrayList<>();
                        // The response has no employee list, so one BookingCategoryHour is built
                        // locally to hold the top-level bookable flags and the parsed "dates".
                        BookingCategoryHour bookingCategoryHour = new BookingCategoryHour();
                        bookingCategoryHour.bookableByCustomers = jsonObject.optBoolean("bookable_by_customers", false);
                        bookingCategoryHour.bookableByEmployees = jsonObject.optBoolean("bookable_by_employees", false);
                        mBookingCategoryHours.add(bookingCategoryHour);
                        JSONArray jsonArray = jsonObject.optJSONArray("dates");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            bookingCategoryHour.dates.add(JSONParser.parseAvailableDate(jsonArray.optJSONObject(i)));
                        }
                        mAdapterItems = new ArrayList<>();
                        for (BookingCategoryHour.AvailableDate availableDate : bookingCategoryHour.dates) {
                            EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem header = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                            // The header shows only the date, since every row belongs to the same
                            // employee; each range takes its employee name from mSelectedEmployee
                            // when the response arrives.
                            header.text = availableDate.date.toUpperCase();
                            mAdapterItems.add(header);
                            for (BookingCategoryHour.AvailableDate.HourRange range : availableDate.hourRanges) {
                                EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem item = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                item.range = range;
                                item.bookableByEmployees = bookingCategoryHour.bookableByEmployees;
                                item.bookableByCustomers = bookingCategoryHour.bookableByCustomers;
                                item.range.employeeName = mSelectedEmployee.name;
                                item.range.productName = mService.name;
                                mAdapterItems.add(item);
                            }
                        }
                        // Same row handling as by-date, except that a created booking reloads the
                        // by-employee list.
                        mRvBookingCategoryHours.setAdapter(new EmployeeBookingCategoryHourAdapter(mAdapterItems, new OnEmployeeBookingCategoryHourListener() {
                            @Override
                            public void onItemSelected(EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem item) {
                                if (item.range == null || item.range.bookingInfo == null || !item.range.bookingInfo.isBooked) {
                                    CreateEmployeeBookingHourFragment.newInstance(mBookingCategory, item.range, item.bookableByCustomers, item.bookableByEmployees, new CreateEmployeeBookingHourFragment.CreateEmployeeBookingHourFragmentListener() {
                                        @Override
                                        public void onClose(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                        }

                                        @Override
                                        public void onBookingCreated(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                            requestHoursByEmployee();
                                        }
                                    }).show(getParentFragmentManager(), "dialog");
                                }
                            }
                        }));


                    } else {
                        // A non-success response shows the server's first error message, or an
                        // empty one if it cannot be read.
                        String error = "";
                        try {
                            error = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) {
                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(error)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Parse or build errors are printed and then shown as an error dialog with an
                    // empty message.
                    e.printStackTrace();
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String description) {
                // Unlike requestHours, a failed request clears the list by removing its adapter
                // and shows an error alert.
                showProgressDialog(false);
                mRvBookingCategoryHours.setAdapter(null);
                showErrorAlert();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.bookingServiceEmployeeHours(mBookingCategory.id, mService.id, mSelectedEmployee.id, 0, mBookingCategory.businessId);
    }

    /**
     * Overridden with an empty body, so this fragment adds no back handling of its own.
     */
    @Override
    public void onBackPressed() {

    }
}
