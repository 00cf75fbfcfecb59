/*
 * Shows an employee the hour ranges of one booking category, either filtered by day and time of
 * day or listed for a single location, and opens the employee booking dialog for a chosen range.
 * onCreateView wires the views and makes today the current day through setDates. onViewCreated
 * then loads the hours for that day and, in a separate request, the category's locations, which
 * fill the location drop-down and preselect the first one. requestHours and requestHoursByLocation
 * each turn their JSON response into a flat list of header and range items for the RecyclerView.
 * They share currentDay, the three time-of-day flags and mSelectedLocation as inputs, and server
 * errors or unparsable responses end in an alert dialog.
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

public class EmployeeBookingCategoryHoursFragment extends BaseFragment {

    /**
     * Category whose hours are listed, set by newInstance. Its id and businessId go into every
     * request, and its name fills the title.
     */
    private BookingCategory mBookingCategory;
    /**
     * Hour entries parsed from the latest response; each successful request replaces the list with
     * a new one rather than appending to it.
     */
    private ArrayList<BookingCategoryHour> mBookingCategoryHours = new ArrayList<>();
    private RecyclerView mRvBookingCategoryHours;
    private TextView mTvDayLabel;
    private CustomButton mBtByDate, mBtByLocation, mBtMorning, mBtAfternoon, mBtNight;
    private ScrollView mSvLocationSelectorOptions;
    private ViewGroup mVgLocationSelector, mVgLocationSelectorOptions, mVgLocationSelectorOptionsContainer;
    private TextView mTvLocation, mTvLocationArrow;
    public TextView mTvTitle;

    /**
     * Day that requestHours asks for. It is set only through setDates: first to today in
     * onCreateView, then by the calendar.
     */
    private CalendarDay currentDay;
    private Calendar mCalendarTimetableStart;
    /**
     * Epoch seconds of the UTC midnight that falls on currentDay's calendar date, derived in
     * setDates.
     */
    private long mTimetableStart;
    private GymupCalendar gymupCalendar;
    /**
     * Location used by requestHoursByLocation. It stays null until the locations request returns
     * at least one entry, and the option buttons change it afterwards.
     */
    private Location mSelectedLocation;

    /**
     * Mirror the selected state of the night, morning and afternoon buttons and are sent unchanged
     * with requestHours. All start true to match the buttons, which begin selected.
     */
    private boolean mNightFlag = true;
    private boolean mMorningFlag = true;
    private boolean mAfternoonFlag = true;

    /**
     * Flat adapter list: header items that carry only text, each followed by one item per hour
     * range under it.
     */
    private ArrayList<EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem> mAdapterItems;

    /**
     * Locations from the last successful locations response; the list is final and is cleared
     * before each refill.
     */
    final private List<Location> locations = new ArrayList<>();

    /**
     * The category is kept only in the field, and onCreateView dereferences it straight away, so
     * callers must pass a non-null category.
     */
    public static EmployeeBookingCategoryHoursFragment newInstance(BookingCategory bookingCategory) {
        EmployeeBookingCategoryHoursFragment fragment = new EmployeeBookingCategoryHoursFragment();
        fragment.mBookingCategory = bookingCategory;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // When wentBackAfterProcessEnd returns true no view is built; with a null view the
        // framework does not call onViewCreated, so no request starts.
        if (wentBackAfterProcessEnd(mBookingCategory))
            return null;
        final View view = inflater.inflate(R.layout.fragment_booking_hours, container,
                false);

        mRvBookingCategoryHours = (RecyclerView) view.findViewById(R.id.rv_booking_category_hours_hours);
        mRvBookingCategoryHours.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRvBookingCategoryHours.setHasFixedSize(false);
        mRvBookingCategoryHours.setNestedScrollingEnabled(false);

        // Keeps up to 12 off-screen item views around before they return to the shared recycling
        // pool.
        mRvBookingCategoryHours.setItemViewCacheSize(12);

        mTvTitle = (TextView) view.findViewById(R.id.tv_booking_category_hours_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mTvTitle.setText(String.format(getString(R.string.booking_hours_title), mBookingCategory.name));
        mTvDayLabel = (TextView) view.findViewById(R.id.tv_booking_category_hours_day);
        mBtByDate = (CustomButton) view.findViewById(R.id.bt_booking_category_by_date);
        mBtByLocation = (CustomButton) view.findViewById(R.id.bt_booking_category_by_location);

        // ColorStateList uses the first row whose states match, so the empty catch-all row must
        // stay last. Selected or pressed buttons get the principal color, and any other state gets
        // the unselected background.
        int[][] states = {
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = {
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextCompat.getColor(view.getContext(), R.color.button_unselected_bg)
        };

        int[][] textStates = {
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        // Text colors follow the same row order: white on the principal color when selected or
        // pressed, gunmetal otherwise.
        int[] textColors = {
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.gunmetal)
        };

        ColorStateList myList = new ColorStateList(states, colors);
        ColorStateList myTextList = new ColorStateList(textStates, textColors);

        mBtByLocation.setBackgroundTintList(myList);
        mBtByDate.setBackgroundTintList(myList);

        // Date mode is the starting mode, which matches the date-based request issued from
        // onViewCreated.
        mBtByDate.setSelected(true);
        mBtByDate.setTextColor(myTextList);
        mBtByLocation.setTextColor(myTextList);

        // Location mode collapses the options, swaps the date filters for the location header, and
        // reloads only when a location is already known. Until the locations request returns, the
        // list keeps showing the last date results.
        mBtByLocation.setOnClickListener(v -> {
            collapseLocationSelector();
            mBtByLocation.setSelected(true);
            mBtByDate.setSelected(false);
            view.findViewById(R.id.la_booking_category_hours_date_filters).setVisibility(View.GONE);
            view.findViewById(R.id.la_booking_category_hours_location_selector_header).setVisibility(View.VISIBLE);
            if (mSelectedLocation != null) {
                requestHoursByLocation();
            }
        });

        // Date mode always reloads with currentDay and the flags, because the list may still hold
        // results for a location.
        mBtByDate.setOnClickListener(v -> {
            collapseLocationSelector();
            mBtByLocation.setSelected(false);
            mBtByDate.setSelected(true);
            view.findViewById(R.id.la_booking_category_hours_date_filters).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_booking_category_hours_location_selector_header).setVisibility(View.GONE);
            requestHours();
        });

        mBtMorning = (CustomButton) view.findViewById(R.id.bt_booking_category_hours_morning);
        mBtAfternoon = (CustomButton) view.findViewById(R.id.bt_booking_category_hours_afternoon);
        mBtNight = (CustomButton) view.findViewById(R.id.bt_booking_category_hours_night);

        // All three start selected so the UI agrees with the flags, which all start true.
        mBtMorning.setSelected(true);
        mBtAfternoon.setSelected(true);
        mBtNight.setSelected(true);

        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtMorning);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtAfternoon);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);

        // At least one time-of-day filter must stay selected
        mBtMorning.setOnClickListener(v -> {
            // Example: with only morning selected, tapping morning reaches the inner else and
            // returns with no request. With morning and night selected, tapping morning deselects
            // it, clears mMorningFlag and reloads with only the night flag set.
            if (mBtMorning.isSelected()) {
                if (mBtAfternoon.isSelected() || mBtNight.isSelected()) {
                    mBtMorning.setSelected(false);
                    mMorningFlag = false;
                } else {
                    return;
                }
            } else {
                mBtMorning.setSelected(true);
                mMorningFlag = true;
            }
            requestHours();
        });
        // Same rule for afternoon: it can be turned off only while morning or night is still
        // selected.
        mBtAfternoon.setOnClickListener(v -> {
            if (mBtAfternoon.isSelected()) {
                if (mBtMorning.isSelected() || mBtNight.isSelected()) {
                    mBtAfternoon.setSelected(false);
                    mAfternoonFlag = false;
                } else {
                    return;
                }
            } else {
                mBtAfternoon.setSelected(true);
                mAfternoonFlag = true;
            }
            requestHours();
        });
        // Same rule for night: it can be turned off only while morning or afternoon is still
        // selected.
        mBtNight.setOnClickListener(v -> {
            if (mBtNight.isSelected()) {
                if (mBtMorning.isSelected() || mBtAfternoon.isSelected()) {
                    mBtNight.setSelected(false);
                    mNightFlag = false;
                } else {
                    return;
                }
            } else {
                mBtNight.setSelected(true);
                mNightFlag = true;
            }
            requestHours();
        });


        mVgLocationSelector = view.findViewById(R.id.la_booking_category_hours_location_selector_header);
        mVgLocationSelectorOptions = view.findViewById(R.id.la_booking_category_hours_location_selector_options);
        mVgLocationSelectorOptionsContainer = view.findViewById(R.id.la_booking_category_hours_location_selector_options_container);
        mSvLocationSelectorOptions = view.findViewById(R.id.sv_booking_category_hours_location_selector_options);
        mTvLocation = view.findViewById(R.id.tv_booking_category_hours_selected_location);
        mTvLocationArrow = view.findViewById(R.id.tv_booking_category_hours_selected_location_arrow);

        // The header toggles the option list based on the container's current visibility.
        mVgLocationSelector.setOnClickListener(v -> {
            if (mVgLocationSelectorOptionsContainer.getVisibility() == View.GONE) {
                unCollapseLocationSelector();
            } else {
                collapseLocationSelector();
            }
        });

        gymupCalendar = (GymupCalendar) view.findViewById(R.id.v_booking_category_hours_calendar);
        gymupCalendar.setDecorateSelectedWeek(false);
        gymupCalendar.setCurrentDate(new Date());
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // A day before today is ignored, so currentDay, the label and the list stay as
                // they were.
                if (date.compareTo(CalendarDay.today()) < 0) {
                    return;
                }
                setDates(date);
                // One timer with equal total and interval, so onTick has nothing to do. After the
                // label and week are updated, it waits 500 ms, then hides the calendar and
                // reloads. getView is checked because the view may be destroyed before the timer
                // fires.
                new CountDownTimer(500, 500) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_booking_category_hours_calendar_container).setVisibility(View.GONE);
                        requestHours();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });
        final View calendarContainer = view.findViewById(R.id.la_booking_category_hours_calendar_container);
        // Positions the calendar on currentDay before showing it, so it opens on the day already
        // chosen.
        view.findViewById(R.id.la_booking_category_hours_calendar_picker).setOnClickListener(v -> {
            final Calendar globalCalendar = Calendar.getInstance();
            globalCalendar.setTimeInMillis(mTimetableStart * 1000);
            gymupCalendar.setCurrentDate(currentDay);
            calendarContainer.setVisibility(View.VISIBLE);
        });

        // Must run before onViewCreated, because requestHours formats currentDay.getDate(); it
        // also sets the day label and the highlighted week.
        setDates(CalendarDay.today());
        return view;
    }


    /**
     * Called from both mode buttons, so switching mode never leaves the option list open; the
     * arrow changes to its down form.
     */
    public void collapseLocationSelector() {
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgLocationSelectorOptionsContainer.setVisibility(View.GONE);
    }

    public void unCollapseLocationSelector() {
        // Resets the scroll so the options open at the first location.
        mSvLocationSelectorOptions.scrollTo(0, 0);
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgLocationSelectorOptionsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the day, derives mTimetableStart, writes the day label and marks the day's week in
     * the calendar. Two separate calendars are used: temp keeps the day as copied and supplies the
     * offset and label, while thisDay is truncated to midnight.
     */
    private void setDates(CalendarDay day) {
        currentDay = day;
        Calendar temp = Calendar.getInstance();
        Calendar thisDay = Calendar.getInstance();
        day.copyTo(temp);
        day.copyTo(thisDay);
        TimeZone timeZone = temp.getTimeZone();
        // Truncates to local midnight, then adds the zone offset for that day. Example: at UTC+1
        // the offset is 3,600,000 ms, and local midnight is 23:00 UTC the day before; adding one
        // hour gives 00:00 UTC on the same calendar date, which is divided by 1000 into seconds.
        thisDay.set(Calendar.HOUR_OF_DAY, 0);
        thisDay.clear(Calendar.MINUTE);
        thisDay.clear(Calendar.SECOND);
        thisDay.clear(Calendar.MILLISECOND);
        thisDay.add(Calendar.MILLISECOND, timeZone.getOffset(temp.getTimeInMillis()));
        mCalendarTimetableStart = thisDay;
        mTimetableStart = thisDay.getTimeInMillis() / 1000;

        // Pattern gives a two-digit day, a space and the month name in the default locale,
        // uppercased. The first two characters, the day, go to getSpannableString, and the span
        // from index 2 to the end draws the space and month at 83% size.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
        String date = simpleDateFormat.format(temp.getTime()).toUpperCase();

        Spannable spannableString = ContextResourceHelper.getSpannableString(getContext(), date, date.substring(0, 2));
        spannableString.setSpan(new RelativeSizeSpan((float) 0.83), 2, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvDayLabel.setText(spannableString);

        // A third copy, so the week selection gets a Calendar that no other part of this method
        // changes.
        Calendar tempCal = Calendar.getInstance();
        day.copyTo(tempCal);
        gymupCalendar.setSelectedWeek(tempCal);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hours for today load first, in date mode. The locations come from a second, independent
        // request, and the two can complete in either order.
        requestHours();
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        JSONArray JLocations = json.optJSONArray("locations");
                        // Cleared before refilling, so the list holds only this response's
                        // locations.
                        locations.clear();
                        for (int i = 0; i < JLocations.length(); i++) {
                            JSONObject c = JLocations.getJSONObject(i);
                            Location location = JSONParser.parseLocation(c);
                            locations.add(location);
                        }
                        // The first location is preselected so location mode has something to
                        // request; its name is shown uppercased in slate.
                        if (EmployeeBookingCategoryHoursFragment.this.locations.size() > 0) {
                            mSelectedLocation = EmployeeBookingCategoryHoursFragment.this.locations.get(0);
                            mVgLocationSelectorOptionsContainer.setVisibility(View.GONE);
                            mTvLocation.setText(mSelectedLocation.name.toUpperCase());
                            mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                        }

                        // One option button per location, each tagged with its Location. The
                        // options group's own tag holds the currently selected button, so the next
                        // click can deselect it. Example: with three locations, the first button
                        // starts selected and is the tag; tapping the third deselects the first,
                        // selects the third and makes it the tag.
                        for (int i = 0; i < EmployeeBookingCategoryHoursFragment.this.locations.size(); i++) {
                            Location location = EmployeeBookingCategoryHoursFragment.this.locations.get(i);

                            View newView = LayoutInflater.from(getContext()).inflate(R.layout.item_location_selector, null, true);

                            final Button button = (CustomButton) newView.findViewById(R.id.bt_item_location_selector);
                            button.setText(location.name.toUpperCase());
                            button.setTag(location);
                            button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                            button.setSelected(mSelectedLocation != null && mSelectedLocation.id == location.id);

                            if (mSelectedLocation != null && mSelectedLocation.id == location.id) {
                                mVgLocationSelectorOptions.setTag(button);
                            }
                            mVgLocationSelectorOptions.addView(newView);

                            // Choosing a location collapses the options, shows its name with the
                            // down arrow, and loads its hours at once.
                            button.setOnClickListener(v -> {
                                if (mVgLocationSelectorOptions.getTag() != null) {
                                    ((Button) mVgLocationSelectorOptions.getTag()).setSelected(false);
                                }
                                button.setSelected(true);
                                mVgLocationSelectorOptions.setTag(button);
                                Location location1 = (Location) v.getTag();
                                mSelectedLocation = location1;
                                mVgLocationSelectorOptionsContainer.setVisibility(View.GONE);
                                mTvLocation.setText(location1.name.toUpperCase());
                                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                                requestHoursByLocation();
                            });
                        }
                    } else {
                        // The message is the first entry of error.errors. If either is missing,
                        // the exception is swallowed and the dialog shows an empty message.
                        String errorMsg = "";
                        try {
                            JSONArray errors = json.optJSONObject("error").optJSONArray("errors");
                            errorMsg = errors.getString(0);
                        } catch (Exception eee) {

                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage(errorMsg).setTitle("Error").setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Any parsing exception ends here, including a response without a locations
                    // array, and shows an error dialog with no message.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage("").setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String failure) {
                try {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage("").setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception ignored) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Loads the category's locations for the option list, using the category id and business
        // id.
        httpClient.bookingCategoryLocations(mBookingCategory.id, mBookingCategory.businessId, 0);
    }

    /**
     * Requests hour ranges for currentDay, filtered by the three time-of-day flags. A progress
     * dialog shows while the request is pending, and on success the adapter is replaced with the
     * flattened result.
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
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        mBookingCategoryHours = new ArrayList<>();
                        // In this response the "locations" array holds the hour entries, one per
                        // element, each parsed with parseBookingCategoryHour.
                        JSONArray jBookingCategoryHours = json.optJSONArray("locations");

                        for (int i = 0; i < jBookingCategoryHours.length(); i++) {
                            mBookingCategoryHours.add(JSONParser.parseBookingCategoryHour(jBookingCategoryHours.optJSONObject(i)));
                        }

                        // Flattening example: two entries, each with one date of three ranges,
                        // give 2 headers plus 6 range items, 8 rows in all, each header placed
                        // just before its ranges.
                        mAdapterItems = new ArrayList<>();

                        for (BookingCategoryHour bookingCategoryHour : mBookingCategoryHours) {
                            for (BookingCategoryHour.AvailableDate date : bookingCategoryHour.dates) {
                                EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItem = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                adapterItem.text = (bookingCategoryHour.name + " · " + date.date).toUpperCase();
                                mAdapterItems.add(adapterItem);
                                for (BookingCategoryHour.AvailableDate.HourRange hourRange : date.hourRanges) {
                                    adapterItem = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                    adapterItem.bookableByCustomers = bookingCategoryHour.bookableByCustomers;
                                    adapterItem.bookableByEmployees = bookingCategoryHour.bookableByEmployees;
                                    // The item shares the parsed HourRange object, so writing
                                    // location here also changes it inside mBookingCategoryHours;
                                    // the booking dialog reads the location name through this
                                    // range.
                                    adapterItem.range = hourRange;
                                    adapterItem.range.location = bookingCategoryHour.name;
                                    mAdapterItems.add(adapterItem);
                                }
                            }
                        }

                        // A new adapter is set on each load instead of the old one being updated,
                        // so the list always shows only the latest response.
                        mRvBookingCategoryHours.setAdapter(new EmployeeBookingCategoryHourAdapter(mAdapterItems, new OnEmployeeBookingCategoryHourListener() {
                            @Override
                            public void onItemSelected(EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem selectedItem) {
                                // The dialog opens unless the range has booking info marked as
                                // booked. Both closing and creating dismiss it and reload with the
                                // same day and filters.
                                if (selectedItem.range == null || selectedItem.range.bookingInfo == null || !selectedItem.range.bookingInfo.isBooked)
                                    CreateEmployeeBookingHourFragment.newInstance(mBookingCategory, selectedItem.range, selectedItem.bookableByCustomers, selectedItem.bookableByEmployees, new CreateEmployeeBookingHourFragment.CreateEmployeeBookingHourFragmentListener() {
                                        @Override
                                        public void onClose(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                            requestHours();
                                        }

                                        @Override
                                        public void onBookingCreated(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                            requestHours();
                                        }
                                    }).show(getParentFragmentManager(), "dialog");
                            }
                        }));
                    } else {
                        String errorMsg = "";
                        try {
                            JSONArray errors = json.optJSONObject("error").optJSONArray("errors");
                            errorMsg = errors.getString(0);
                        } catch (Exception eee) {

                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage(errorMsg).setTitle("Error").setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage("").setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void requestDidFailed(String failure) {
                try {
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage("").setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception ignored) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Sends the three flags and currentDay formatted as dd-MM-yyyy, day first. currentDay must
        // already be set, which setDates in onCreateView ensures.
        httpClient.bookingCategoryHours(mBookingCategory.id, mBookingCategory.businessId, mMorningFlag, mAfternoonFlag, mNightFlag, new SimpleDateFormat("dd-MM-yyyy").format(currentDay.getDate()), 0);
    }

    /**
     * Lists the hour ranges of mSelectedLocation across its available dates. Both callers check or
     * set the location first, because it is dereferenced when sending the request and again when
     * building the items.
     */
    private void requestHoursByLocation() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        mBookingCategoryHours = new ArrayList<>();
                        // This response has no per-location entries, so one synthetic
                        // BookingCategoryHour holds the top-level bookable flags (false when
                        // absent) and every parsed date.
                        BookingCategoryHour bookingCategoryHour = new BookingCategoryHour();
                        mBookingCategoryHours.add(bookingCategoryHour);

                        bookingCategoryHour.bookableByCustomers = json.optBoolean("bookable_by_customers", false);
                        bookingCategoryHour.bookableByEmployees = json.optBoolean("bookable_by_employees", false);
                        JSONArray jDates = json.optJSONArray("dates");

                        for (int i = 0; i < jDates.length(); i++) {
                            bookingCategoryHour.dates.add(JSONParser.parseAvailableDate(jDates.optJSONObject(i)));
                        }
                        mAdapterItems = new ArrayList<>();
                        for (BookingCategoryHour.AvailableDate date : bookingCategoryHour.dates) {
                            EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItem = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                            // The header is just the date, because every range belongs to the
                            // selected location, whose name is written into each range below.
                            adapterItem.text = (date.date).toUpperCase();
                            mAdapterItems.add(adapterItem);
                            for (BookingCategoryHour.AvailableDate.HourRange hourRange : date.hourRanges) {
                                adapterItem = new EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                adapterItem.range = hourRange;
                                adapterItem.range.location = mSelectedLocation.name;
                                adapterItem.bookableByCustomers = bookingCategoryHour.bookableByCustomers;
                                adapterItem.bookableByEmployees = bookingCategoryHour.bookableByEmployees;
                                mAdapterItems.add(adapterItem);
                            }
                        }

                        mRvBookingCategoryHours.setAdapter(new EmployeeBookingCategoryHourAdapter(mAdapterItems, new OnEmployeeBookingCategoryHourListener() {
                            @Override
                            public void onItemSelected(EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem selectedItem) {
                                // In this mode only a created booking reloads the list; closing
                                // the dialog just dismisses it.
                                if (selectedItem.range == null || selectedItem.range.bookingInfo == null || !selectedItem.range.bookingInfo.isBooked)
                                    CreateEmployeeBookingHourFragment.newInstance(mBookingCategory, selectedItem.range, selectedItem.bookableByCustomers, selectedItem.bookableByEmployees, new CreateEmployeeBookingHourFragment.CreateEmployeeBookingHourFragmentListener() {
                                        @Override
                                        public void onClose(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                        }

                                        @Override
                                        public void onBookingCreated(CreateEmployeeBookingHourFragment fragment) {
                                            fragment.dismiss();
                                            requestHoursByLocation();
                                        }
                                    }).show(getParentFragmentManager(), "dialog");
                            }
                        }));
                    } else {
                        String errorMsg = "";
                        try {
                            JSONArray errors = json.optJSONObject("error").optJSONArray("errors");
                            errorMsg = errors.getString(0);
                        } catch (Exception eee) {

                        }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage(errorMsg).setTitle("Error").setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage("").setTitle("Error").setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            // On failure the adapter is removed, so no results from another day or location stay
            // visible, and then the error alert is shown.
            @Override
            public void requestDidFailed(String failure) {
                showProgressDialog(false);
                mRvBookingCategoryHours.setAdapter(null);
                showErrorAlert();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Sends the selected location's id, cast to long, with the category's business id.
        httpClient.bookingCategoryHoursLocation((long) mSelectedLocation.id, mBookingCategory.businessId, 0);
    }

    /**
     * Back presses delivered through this hook do nothing in this fragment.
     */
    @Override
    public void onBackPressed() {

    }
}
