/*
 * Shows the bookable hours of one service within a booking category and lets the user open a
 * booking dialog for a free slot. Hours are listed in one of two modes: by date, filtered by
 * morning, afternoon and night toggles and a day picked on a calendar, or for one employee chosen
 * from a dropdown that a separate employees request fills. onCreateView wires the views and calls
 * setDates for today, so currentDay and the calendar are ready before onViewCreated sends the
 * first requestHours and the employees request. Both hour requests parse the server JSON into
 * BookingCategoryHour objects, flatten them into header rows and hour-range rows, and replace the
 * list adapter. Picking an unbooked range opens CreateCustomerBookingHourFragment, and a created
 * booking reloads the same list.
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
import es.ellarix.gymup.ui.adapter.BookingCategoryHourAdapter;
import es.ellarix.gymup.ui.adapter.OnBookingCategoryHourListener;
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

/**
 * Holds the category and service it was created for, the current filter state (selected day,
 * period flags, selected employee) and the last parsed hours. Every network callback writes back
 * into these fields and into the views found in onCreateView.
 */
public class BookingCategoryServiceHoursFragment extends BaseFragment {

    /**
     * Set only by newInstance, not through an arguments Bundle. Both must be non-null before
     * onCreateView, which reads their names for the title; the requests send their ids.
     */
    private BookingCategory mBookingCategory;
    private BookingCategory.Service mService;

    /**
     * Assigns the two fields directly on the new instance, so nothing here restores them if the
     * system recreates the fragment through its no-argument constructor.
     */
    public static BookingCategoryServiceHoursFragment newInstance(BookingCategory mBookingCategory, BookingCategory.Service mService) {
        BookingCategoryServiceHoursFragment fragment = new BookingCategoryServiceHoursFragment();
        fragment.mBookingCategory = mBookingCategory;
        fragment.mService = mService;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    private RecyclerView mRvBookingCategoryHours;
    public TextView mTvTitle;
    private TextView mTvDayLabel;
    private CustomButton mBtByDate;
    private CustomButton mBtByEmployee;
    private CustomButton mBtMorning;
    private CustomButton mBtAfternoon;
    private CustomButton mBtNight;
    private ViewGroup mVgEmployeeSelector;
    private ViewGroup mVgEmployeeSelectorOptions;
    private ScrollView mSvEmployeeSelectorOptions;
    private ViewGroup mVgEmployeeSelectorOptionsContainer;
    private TextView mTvEmployee;
    private TextView mTvEmployeeArrow;
    /**
     * Employees from the employees request, in the order the server sends them. The list is
     * cleared and refilled on each successful response, and its first entry becomes the default
     * selection.
     */
    private final List<Location> employees = new ArrayList<>();
    /**
     * Employee whose hours the by-employee mode requests. It stays null until the employees
     * response arrives, or when that response lists no employees; while null,
     * requestHoursByEmployee returns without a request.
     */
    private Location mSelectedEmployee;
    /**
     * Midnight of the selected day shifted by the time zone offset, together with the same instant
     * in whole seconds below; setDates recomputes both.
     */
    private Calendar mCalendarTimetableStart;
    private long mTimetableStart;
    /**
     * Hours parsed from the last successful response. Date mode stores one entry per employee;
     * employee mode stores a single entry built locally.
     */
    private ArrayList<BookingCategoryHour> mBookingCategoryHours = new ArrayList<>();
    /**
     * Flattened rows given to the adapter: a header row that has text and no range, followed by
     * one row per hour range.
     */
    private ArrayList<BookingCategoryHourAdapter.BookingCategoryHourAdapterItem> mAdapterItems;
    /**
     * Period filters sent with requestHours. They start true to match the three buttons that
     * onCreateView selects, and the click handlers keep each flag equal to its button's selected
     * state.
     */
    private boolean mNightFlag = true;
    private boolean mMorningFlag = true;
    private boolean mAfternoonFlag = true;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the base class check on mService holds, no view is inflated. Returning null also
        // means the framework does not call onViewCreated, so no request is sent.
        if (wentBackAfterProcessEnd(mService))
            return null;
        View v = inflater.inflate(R.layout.fragment_booking_service_hours, container, false);
        mRvBookingCategoryHours = v.findViewById(R.id.rv_booking_service_hours);
        mRvBookingCategoryHours.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Fixed size is off because the row count changes with every response. Nested scrolling is
        // disabled, and up to 12 off-screen rows are kept bound in the cache.
        mRvBookingCategoryHours.setHasFixedSize(false);
        mRvBookingCategoryHours.setNestedScrollingEnabled(false);
        mRvBookingCategoryHours.setItemViewCacheSize(12);
        mTvTitle = v.findViewById(R.id.tv_booking_service_hours_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTitle.setText(String.format(getString(R.string.booking_service_title), mService.name, mBookingCategory.name));
        mTvDayLabel = v.findViewById(R.id.tv_booking_service_hours_day);

        mBtByDate = v.findViewById(R.id.bt_booking_service_hours_by_date);
        mBtByEmployee = v.findViewById(R.id.bt_booking_service_hours_by_employee);

        // Each ColorStateList uses the first state set the button matches, so the empty set must
        // stay last as the fallback. Selected or pressed buttons get the principal color with
        // white text; any other button gets the unselected background with gunmetal text.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] { }
        };

        int[] colors = new int[] {
                ContextResourceHelper.getPrincipalColor(v.getContext()),
                ContextResourceHelper.getPrincipalColor(v.getContext()),
                ContextCompat.getColor(v.getContext(), R.color.button_unselected_bg)
        };

        int[][] textStates = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] { }
        };

        int[] textColors = new int[] {
                ContextCompat.getColor(v.getContext(), R.color.white),
                ContextCompat.getColor(v.getContext(), R.color.white),
                ContextCompat.getColor(v.getContext(), R.color.gunmetal)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        ColorStateList textColorStateList = new ColorStateList(textStates, textColors);

        mBtByEmployee.setBackgroundTintList(colorStateList);
        mBtByDate.setBackgroundTintList(colorStateList);
        // By-date mode is the starting mode, which matches the requestHours sent from
        // onViewCreated.
        mBtByDate.setSelected(true);
        mBtByDate.setTextColor(textColorStateList);
        mBtByEmployee.setTextColor(textColorStateList);

        // Switching to employee mode hides the date filters, shows the employee dropdown header
        // and reloads hours for mSelectedEmployee. The dropdown is closed first so it never stays
        // open across a mode switch.
        mBtByEmployee.setOnClickListener(view -> {
            collapseEmployeeSelector();
            mBtByEmployee.setSelected(true);
            mBtByDate.setSelected(false);
            v.findViewById(R.id.la_booking_service_hours_date_filters).setVisibility(View.GONE);
            v.findViewById(R.id.la_booking_service_hours_employee_selector_header).setVisibility(View.VISIBLE);

            requestHoursByEmployee();
        });

        // Switching back to date mode reverses the visibility and reloads using the current day
        // and the period flags.
        mBtByDate.setOnClickListener(view -> {
            collapseEmployeeSelector();
            mBtByEmployee.setSelected(false);
            mBtByDate.setSelected(true);
            v.findViewById(R.id.la_booking_service_hours_date_filters).setVisibility(View.VISIBLE);
            v.findViewById(R.id.la_booking_service_hours_employee_selector_header).setVisibility(View.GONE);

            requestHours();

        });

        mBtMorning = v.findViewById(R.id.bt_booking_service_hours_morning);
        mBtAfternoon = v.findViewById(R.id.bt_booking_service_hours_afternoon);
        mBtNight = v.findViewById(R.id.bt_booking_service_hours_night);

        // All three periods start selected, matching the flags' default of true.
        mBtMorning.setSelected(true);
        mBtAfternoon.setSelected(true);
        mBtNight.setSelected(true);

        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtMorning);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtAfternoon);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);

        // Each period button toggles its own flag and reloads, but it refuses to clear the last
        // selected period. With only morning selected, tapping morning finds afternoon and night
        // unselected and returns with no change and no request, so requestHours never runs with
        // all three flags false.
        mBtMorning.setOnClickListener(view -> {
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

        // Same rule as the morning button: morning and night are checked before afternoon is
        // cleared.
        mBtAfternoon.setOnClickListener(view -> {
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

        // Same rule: morning and afternoon are checked before night is cleared.
        mBtNight.setOnClickListener(view -> {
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


        mVgEmployeeSelector = v.findViewById(R.id.la_booking_service_hours_employee_selector_header);
        mVgEmployeeSelectorOptions = v.findViewById(R.id.la_booking_service_hours_employee_selector_options);
        mSvEmployeeSelectorOptions = v.findViewById(R.id.sv_booking_service_hours_employee_selector_options);
        mVgEmployeeSelectorOptionsContainer = v.findViewById(R.id.la_booking_service_hours_employee_selector_options_container);
        mTvEmployee = v.findViewById(R.id.tv_booking_service_hours_selected_employee);
        mTvEmployeeArrow = v.findViewById(R.id.tv_booking_service_hours_selected_employee_arrow);

        // Tapping the header opens the options when they are hidden and closes them otherwise; the
        // container's visibility serves as the open state.
        mVgEmployeeSelector.setOnClickListener(view -> {
            if (mVgEmployeeSelectorOptionsContainer.getVisibility() == View.GONE) {
                unCollapseEmployeeSelector();
            } else {
                collapseEmployeeSelector();
            }
        });


        gymupCalendar = v.findViewById(R.id.v_booking_service_hours_calendar);
        // Starts on the current date; setDates at the end of onCreateView then sets it to today's
        // CalendarDay.
        gymupCalendar.setDecorateSelectedWeek(false);
        gymupCalendar.setCurrentDate(new Date());

        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Past days are ignored. Only today or a later day updates currentDay and the
                // label, marks its week and, after a short delay, closes the calendar and reloads
                // hours.
                if (date.compareTo(CalendarDay.today()) >= 0) {
                    setDates(date);
                    // The selected CalendarDay is copied into a java.util.Calendar because
                    // setSelectedWeek takes that type.
                    Calendar itemCalendar = Calendar.getInstance();
                    date.copyTo(itemCalendar);

                    gymupCalendar.setSelectedWeek(itemCalendar);

                    // The total time and the tick interval are both 500 ms, so onTick does nothing
                    // and onFinish runs once about half a second later. The selection stays
                    // visible for that time before the calendar hides.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            // The view may have been destroyed during the delay, and findViewById
                            // would then be called on null.
                            if (getView() == null) {
                                return;
                            }
                            getView().findViewById(R.id.la_booking_service_hours_calendar_container).setVisibility(View.GONE);
                            requestHours();
                        }
                    }.start();
                }
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });


        View calendarContainer = v.findViewById(R.id.la_booking_service_hours_calendar_container);

        // The picker only opens the calendar; it is closed by the delayed onFinish after a valid
        // day is picked.
        v.findViewById(R.id.la_booking_service_hours_calendar_picker).setOnClickListener(view -> {
            calendarContainer.setVisibility(View.VISIBLE);
        });

        // Must run after gymupCalendar and mTvDayLabel are assigned, since setDates uses both. It
        // must also run before onViewCreated, whose requestHours formats currentDay.
        setDates(CalendarDay.today());
        return v;
    }

    /**
     * Closes the dropdown and shows the down arrow. Both mode buttons call this, so the options
     * are hidden whenever the mode changes.
     */
    public void collapseEmployeeSelector() {
        mTvEmployeeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgEmployeeSelectorOptionsContainer.setVisibility(View.GONE);
    }

    /**
     * Scrolls the option list back to the top before showing it, so it opens at the first employee
     * whatever the last scroll position was.
     */
    public void unCollapseEmployeeSelector() {
        mSvEmployeeSelectorOptions.scrollTo(0, 0);
        mTvEmployeeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgEmployeeSelectorOptionsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated() {

    }


    private CalendarDay currentDay;
    private GymupCalendar gymupCalendar;

    /**
     * Stores the selected day and derives the timetable start and the day label from it. The
     * second calendar only supplies the time zone offset and the label text.
     */
    private void setDates(CalendarDay day) {
        currentDay = day;

        Calendar mCalendarTimetableEnd = Calendar.getInstance();
        mCalendarTimetableStart = Calendar.getInstance();

        day.copyTo(mCalendarTimetableEnd);
        day.copyTo(mCalendarTimetableStart);

        TimeZone tz = mCalendarTimetableEnd.getTimeZone();

        // Truncates the start to local midnight of the chosen day.
        mCalendarTimetableStart.set(Calendar.HOUR_OF_DAY, 0);
        mCalendarTimetableStart.clear(Calendar.MINUTE);
        mCalendarTimetableStart.clear(Calendar.SECOND);
        mCalendarTimetableStart.clear(Calendar.MILLISECOND);

        // Adds the zone's offset in effect on that day. With an offset of +1 hour, local midnight
        // is 23:00 UTC of the previous day, and adding 3,600,000 ms moves the instant to 00:00 UTC
        // of the chosen day.
        mCalendarTimetableStart.add(Calendar.MILLISECOND, tz.getOffset(mCalendarTimetableEnd.getTimeInMillis()));

        // Integer division turns the milliseconds into whole seconds since the epoch.
        mTimetableStart = mCalendarTimetableStart.getTimeInMillis() / 1000;

        // The label is the two-digit day followed by the month name in the default locale,
        // upper-cased. substring(0, 2) relies on the dd pattern producing exactly two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");
        String labelFormatedDate = sdf.format(mCalendarTimetableEnd.getTime()).toUpperCase();
        Spannable dateSpannable = ContextResourceHelper.getSpannableString(getContext(), labelFormatedDate, labelFormatedDate.substring(0, 2));
        // Characters from index 2 to the end, which are the space and the month, are drawn at 83%
        // of the day's size.
        dateSpannable.setSpan(new RelativeSizeSpan(0.83f), 2, labelFormatedDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvDayLabel.setText(dateSpannable);

        // Keeps the calendar showing the day now stored in currentDay.
        gymupCalendar.setCurrentDate(this.currentDay);
    }

    @Override
    public void onBackPressed() {

    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Sends the by-date hours request and the employees request one after the other. Their
        // responses are handled independently, and each updates its own views.
        super.onViewCreated(v, savedInstanceState);
        requestHours();
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response with success false shows the first server error message. Invalid
                    // JSON or a parse failure shows an error dialog with an empty message.
                    if (jsonObject.optBoolean("success")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("employees");
                        // The list is cleared before refilling so that repeated responses do not
                        // duplicate entries.
                        employees.clear();
                        for (int i = 0; i<jsonArray.length(); i++) {
                            Location user = JSONParser.parseLocation(jsonArray.getJSONObject(i));
                            employees.add(user);
                        }

                        // The first employee becomes the default. With an empty list, no employee
                        // is selected and the header text is blank.
                        mSelectedEmployee = employees.size() > 0 ? employees.get(0) : null;

                        mVgEmployeeSelectorOptionsContainer.setVisibility(View.GONE);
                        mTvEmployee.setText(mSelectedEmployee != null ? mSelectedEmployee.name.toUpperCase() : "");
                        mTvEmployee.setTextColor(getResources().getColor(R.color.slate, null));

                        // One option view is added per employee. The button's tag holds its
                        // Location, and the options layout's tag holds the currently selected
                        // button; a click uses that tag to find and deselect the previous choice.
                        for (int i = 0; i<employees.size(); i++) {
                            Location location = employees.get(i);
                            LayoutInflater inflater = LayoutInflater.from(getContext());
                            View employeeOptionItem = inflater.inflate(R.layout.item_employee_selector, null, true);
                            CustomButton btEmployee = employeeOptionItem.findViewById(R.id.bt_item_employee_selector);
                            btEmployee.setText(location.name.toUpperCase());
                            btEmployee.setTag(location);

                            // set principal color background
                            btEmployee.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                            // Selection is matched by id, so the default employee's button starts
                            // selected and is stored as the options layout's tag.
                            btEmployee.setSelected(mSelectedEmployee != null && mSelectedEmployee.id == location.id);

                            if (mSelectedEmployee != null && mSelectedEmployee.id == location.id) {
                                mVgEmployeeSelectorOptions.setTag(btEmployee);
                            }

                            mVgEmployeeSelectorOptions.addView(employeeOptionItem);


                            // A click deselects the previously tagged button, then tags and
                            // selects this one. It then stores the employee, closes the dropdown
                            // and reloads hours for that employee.
                            btEmployee.setOnClickListener(view -> {
                                if (mVgEmployeeSelectorOptions.getTag() != null) {
                                    ((Button) mVgEmployeeSelectorOptions.getTag()).setSelected(false);
                                }
                                btEmployee.setSelected(true);
                                mVgEmployeeSelectorOptions.setTag(btEmployee);

                                // The Location is read from the clicked view's tag rather than
                                // from the loop variable.
                                Location selectedEmployee = (Location) view.getTag();
                                mSelectedEmployee = selectedEmployee;
                                mVgEmployeeSelectorOptionsContainer.setVisibility(View.GONE);
                                mTvEmployee.setText(selectedEmployee.name.toUpperCase());
                                mTvEmployee.setTextColor(getResources().getColor(R.color.slate, null));
                                mTvEmployeeArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                                requestHoursByEmployee();
                            });
                        }
                    } else {
                        // Stays empty when the error object, its errors array or the first element
                        // is missing, because any exception in that chain is swallowed.
                        String serverErrorMessage = "";
                        try {
                            serverErrorMessage = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) { }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
                        alertDialog.setMessage(serverErrorMessage)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Invalid JSON, a missing employees array or a failed parse ends up here, and
                    // an error dialog with no message is shown.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
                    alertDialog.setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            // A failed employees request changes nothing, so the previous options and selection
            // remain.
            @Override
            public void requestDidFailed(String response) {

            }

            @Override
            public boolean shouldAbort() {
                // The listener never asks the client to abort this request.
                return false;
            }
        }).bookingServiceEmployees(mBookingCategory.id, mService.id, mBookingCategory.businessId);
    }


    /**
     * Loads hours for currentDay, filtered by the three period flags. Progress shows from the
     * start of the request until success or failure, and the list adapter is replaced only on a
     * success response.
     */
    private void requestHours() {
        // The request carries the category and service ids, the three flags, currentDay formatted
        // as day, month and four-digit year joined by hyphens, a fixed 1 and the business id.
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response with success false leaves the previous list on screen and shows
                    // no message.
                    if (jsonObject.optBoolean("success")) {
                        // A fresh list is built so rows from the previous response are not kept.
                        mBookingCategoryHours = new ArrayList<>();

                        JSONArray jsonArray = jsonObject.optJSONArray("employees");
                        for (int i = 0; i<jsonArray.length(); i++) {
                            mBookingCategoryHours.add(JSONParser.parseBookingCategoryHour(jsonArray.optJSONObject(i)));
                        }

                        // Flattens the hours per employee and per date: a header row reading
                        // employee name and date, then one row per hour range. Two employees, each
                        // with one date of three ranges, give 2 × (1 + 3) = 8 rows.
                        mAdapterItems = new ArrayList<>();
                        for (BookingCategoryHour bookingCategoryHour: mBookingCategoryHours) {
                            for (BookingCategoryHour.AvailableDate availableDate: bookingCategoryHour.dates) {
                                BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItemDate = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                adapterItemDate.text = (bookingCategoryHour.name + " · " + availableDate.date).toUpperCase();
                                mAdapterItems.add(adapterItemDate);

                                for (BookingCategoryHour.AvailableDate.HourRange hourRange: availableDate.hourRanges) {
                                    BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItemRange = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                    adapterItemRange.range = hourRange;
                                    // The employee and service names are written into the parsed
                                    // range object itself, so the booking dialog receives them
                                    // along with the range.
                                    adapterItemRange.range.employeeName = bookingCategoryHour.name;
                                    adapterItemRange.range.productName = mService.name;
                                    mAdapterItems.add(adapterItemRange);
                                }

                            }
                        }

                        // Selection rule: header rows (no range), ranges without booking info and
                        // booked ranges are ignored. Any other range opens the booking dialog with
                        // its passes to buy and passes to redeem.
                        BookingCategoryHourAdapter bookingCategoryHourAdapter = new BookingCategoryHourAdapter(mAdapterItems, new OnBookingCategoryHourListener() {
                            @Override
                            public void onItemSelected(BookingCategoryHourAdapter.BookingCategoryHourAdapterItem item) {
                                if (item.range == null || item.range.bookingInfo == null) {
                                    return;
                                }
                                if (item.range != null) {
                                    if (item.range.bookingInfo != null) {
                                        // Booked slots stay in the list but cannot be opened.
                                        if (item.range.bookingInfo.isBooked) {
                                            return;
                                        }
                                    }
                                }

                                // The dialog is shown through the parent fragment manager. Closing
                                // it only dismisses it, while a created booking dismisses it and
                                // reloads so that the slot's new state appears.
                                CreateCustomerBookingHourFragment
                                        .newInstance(
                                                mBookingCategory,
                                                item.range,
                                                item.range.bookingInfo.availablePassesToBuy,
                                                item.range.bookingInfo.availablePassesToRedeem,
                                                new CreateCustomerBookingHourFragment.CreateCustomerBookingHourFragmentListener() {
                                                    @Override
                                                    public void onClose(CreateCustomerBookingHourFragment fragment) {
                                                        fragment.dismiss();
                                                    }

                                                    @Override
                                                    public void onBookingCreated(CreateCustomerBookingHourFragment fragment) {
                                                        fragment.dismiss();
                                                        requestHours();
                                                    }
                                                })
                                        .show(getParentFragmentManager(),"dialog");
                            }
                        });
                        mRvBookingCategoryHours.setAdapter(bookingCategoryHourAdapter);
                    }
                } catch (Exception e) {
                    // Parse failures are only logged; the progress dialog was already hidden
                    // before parsing.
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // A failed request hides the progress dialog and leaves the previous list in
                // place.
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).bookingServiceHours(mBookingCategory.id, mService.id, mMorningFlag, mAfternoonFlag, mNightFlag, new SimpleDateFormat("dd-MM-yyyy").format(currentDay.getDate()), 1, mBookingCategory.businessId);
    }

    /**
     * Loads every available date for mSelectedEmployee, without the day or period filters. Nothing
     * is sent until an employee has been taken from the employees response.
     */
    private void requestHoursByEmployee() {
        if (mSelectedEmployee == null) {
            return;
        }

        new HttpClient(new HttpClient.HttpClientListener() {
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
                        // This response carries dates rather than employees, so they are wrapped
                        // in one new BookingCategoryHour to keep the same list shape as date mode.
                        mBookingCategoryHours = new ArrayList<>();

                        BookingCategoryHour bookingCategoryHour = new BookingCategoryHour();
                        mBookingCategoryHours.add(bookingCategoryHour);

                        JSONArray jsonArray = jsonObject.optJSONArray("dates");
                        for (int i = 0; i<jsonArray.length(); i++) {
                            bookingCategoryHour.dates.add(JSONParser.parseAvailableDate(jsonArray.optJSONObject(i)));
                        }


                        mAdapterItems = new ArrayList<>();
                        for (BookingCategoryHour.AvailableDate availableDate: bookingCategoryHour.dates) {
                            BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItemDate = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                            // Headers show only the date, since every row belongs to the same
                            // employee.
                            adapterItemDate.text = availableDate.date.toUpperCase();
                            mAdapterItems.add(adapterItemDate);

                            for (BookingCategoryHour.AvailableDate.HourRange hourRange: availableDate.hourRanges) {
                                BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItemRange = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                adapterItemRange.range = hourRange;
                                // The name is read from mSelectedEmployee when the response
                                // arrives, not when the request was sent.
                                adapterItemRange.range.employeeName = mSelectedEmployee.name;
                                adapterItemRange.range.productName = mService.name;
                                mAdapterItems.add(adapterItemRange);

                            }
                        }

                        // Same selection rule as in requestHours, except that a created booking
                        // reloads this employee's hours instead of the by-date list.
                        BookingCategoryHourAdapter bookingCategoryHourAdapter = new BookingCategoryHourAdapter(mAdapterItems, new OnBookingCategoryHourListener() {
                            @Override
                            public void onItemSelected(BookingCategoryHourAdapter.BookingCategoryHourAdapterItem item) {
                                if (item.range == null || item.range.bookingInfo == null) {
                                    return;
                                }
                                if (item.range != null) {
                                    if (item.range.bookingInfo != null) {
                                        if (item.range.bookingInfo.isBooked) {
                                            return;
                                        }
                                    }
                                }

                                CreateCustomerBookingHourFragment
                                        .newInstance(
                                                mBookingCategory,
                                                item.range,
                                                item.range.bookingInfo.availablePassesToBuy,
                                                item.range.bookingInfo.availablePassesToRedeem,
                                                new CreateCustomerBookingHourFragment.CreateCustomerBookingHourFragmentListener() {
                                                    @Override
                                                    public void onClose(CreateCustomerBookingHourFragment fragment) {
                                                        fragment.dismiss();
                                                    }

                                                    @Override
                                                    public void onBookingCreated(CreateCustomerBookingHourFragment fragment) {
                                                        fragment.dismiss();
                                                        requestHoursByEmployee();
                                                    }
                                                })
                                        .show(getParentFragmentManager(),"dialog");
                            }
                        });
                        mRvBookingCategoryHours.setAdapter(bookingCategoryHourAdapter);
                    } else {
                        // Stays empty when the error chain is incomplete, as in the employees
                        // response handler.
                        String serverErrorMessage = "";
                        try {
                            serverErrorMessage = jsonObject.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) { }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
                        alertDialog.setMessage(serverErrorMessage)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures are logged and then shown as an error dialog with no message.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
                    alertDialog.setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // Hides the progress dialog shown in requestDidStart, clears the list and shows an
                // error.
                showProgressDialog(false);
                mRvBookingCategoryHours.setAdapter(null);
                showErrorAlert();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).bookingServiceEmployeeHours(mBookingCategory.id, mService.id, mSelectedEmployee.id,  1, mBookingCategory.businessId);
    }


}
