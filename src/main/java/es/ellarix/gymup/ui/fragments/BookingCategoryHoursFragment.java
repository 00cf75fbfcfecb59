/*
 * Shows the bookable hour ranges of one booking category and opens a booking dialog when the user
 * taps a free one. Two modes share one RecyclerView: by date, where requestHours sends currentDay
 * and the morning, afternoon and night flags, and by location, where requestHoursByLocation sends
 * mSelectedLocation, which is set once the locations request started in onViewCreated returns.
 * Both success paths flatten their response into mAdapterItems, with a header item per date
 * followed by one item per hour range, and install a new BookingCategoryHourAdapter over it.
 * onCreateView must run setDates before onViewCreated fires, because requestHours formats
 * currentDay and would fail on null.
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
import es.ellarix.gymup.model.CustomerPass;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.Pass;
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

public class BookingCategoryHoursFragment extends BaseFragment {

    private TextView mTvDayLabel;
    private CustomButton mBtByDate;
    private CustomButton mBtByLocation;

    private CustomButton mBtMorning;
    private CustomButton mBtAfternoon;
    private CustomButton mBtNight;

    private ViewGroup mVgLocationSelector;

    /**
     * Set only through newInstance and read without null checks in every request, so the
     * fragment must be created through newInstance; a rebuilt one goes back in onCreateView.
     */
    private BookingCategory mBookingCategory;
    /**
     * Start of the chosen day, shifted by the local zone offset; written by setDates and not read
     * elsewhere in this class.
     */
    private Calendar mCalendarTimetableStart;
    /**
     * mCalendarTimetableStart in whole seconds since the epoch; setDates shows how the value is
     * built.
     */
    private long mTimetableStart;
    /**
     * Day sent by requestHours as dd-MM-yyyy. setDates writes it from onCreateView and from
     * calendar taps, so it is non-null from then on.
     */
    private CalendarDay currentDay;

    /**
     * List of possible passes to buy that can be applied in current booking.
     */
    private List<Pass> mPassesToBuy = new ArrayList<>();
    /**
     * List of CustomerPass that can be applied in current booking.
     */
    private List<CustomerPass> mPassesToRedeem = new ArrayList<>();


    private ViewGroup mVgLocationSelectorOptions;
    private ViewGroup mVgLocationSelectorOptionsContainer;
    private ScrollView mSvLocationSelectorOptions;
    private TextView mTvLocation;
    /**
     * Locations from the latest successful locations response, in response order; the first one
     * becomes the default selection.
     */
    private final List<Location> locations = new ArrayList<>();
    /**
     * Null until a locations response with at least one entry arrives. requestHoursByLocation
     * dereferences it, so each caller either checks it first or sets it just before calling.
     */
    private Location mSelectedLocation;

    private TextView mTvLocationArrow;

    private RecyclerView mRvBookingCategoryHours;
    /**
     * Parsed result of the latest successful hours request, replaced by a new list each time. In
     * location mode it holds a single unnamed entry that wraps all returned dates.
     */
    private ArrayList<BookingCategoryHour> mBookingCategoryHours = new ArrayList<>();
    /**
     * Flat list given to the adapter: items with only text are date headers, and items with a
     * range are bookable rows.
     */
    private ArrayList<BookingCategoryHourAdapter.BookingCategoryHourAdapterItem> mAdapterItems;
    /**
     * The three flags mirror the selected state of the morning, afternoon and night buttons and
     * are sent with each requestHours call. All start true, and the click handlers never clear the
     * last one that is still true.
     */
    private boolean mNightFlag = true;
    private boolean mMorningFlag = true;
    private boolean mAfternoonFlag = true;

    private GymupCalendar gymupCalendar;

    public BookingCategoryHoursFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the category straight into the field rather than in an arguments Bundle, and sets
     * nothing else.
     */
    public static BookingCategoryHoursFragment newInstance(BookingCategory bookingCategory) {
        BookingCategoryHoursFragment fragment = new BookingCategoryHoursFragment();
        fragment.mBookingCategory = bookingCategory;
        return fragment;
    }

    public TextView mTvTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null view, none of the setup below runs and every view field stays unset.
        if (wentBackAfterProcessEnd(mBookingCategory))
            return null;
        View view = inflater.inflate(R.layout.fragment_booking_hours, container, false);

        mRvBookingCategoryHours = (RecyclerView) view.findViewById(R.id.rv_booking_category_hours_hours);
        mRvBookingCategoryHours.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRvBookingCategoryHours.setHasFixedSize(false);
        mRvBookingCategoryHours.setNestedScrollingEnabled(false);
        // Keeps up to 12 off-screen rows bound instead of rebinding them on scroll; nested
        // scrolling is off, so the list scrolls with its parent.
        mRvBookingCategoryHours.setItemViewCacheSize(12);



        mTvTitle = view.findViewById(R.id.tv_booking_category_hours_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // The category name fills the placeholder in the title string resource, and the title
        // takes the principal color.
        mTvTitle.setText(String.format(getString(R.string.booking_hours_title), mBookingCategory.name));
        mTvDayLabel = view.findViewById(R.id.tv_booking_category_hours_day);

        mBtByDate = view.findViewById(R.id.bt_booking_category_by_date);
        mBtByLocation = view.findViewById(R.id.bt_booking_category_by_location);

        // ColorStateList uses the first state spec that matches. The empty spec matches every
        // state, so it has to stay last, or selected and pressed buttons would lose the principal
        // color.
        int[][] statesBg = new int[][] {
                new int[] {android.R.attr.state_selected },
                new int[] {android.R.attr.state_pressed },
                new int[] {}
        };

        int[] colors = new int[] {
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextCompat.getColor(view.getContext(), R.color.button_unselected_bg)
        };
        int[][] statesText = new int[][] {
                new int[] {android.R.attr.state_selected },
                new int[] {android.R.attr.state_pressed },
                new int[] {}
        };

        // Text is white on the principal-colored background when selected or pressed, and gunmetal
        // on the unselected background otherwise; the two arrays line up with statesText by index.
        int[] colorText = new int[] {
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.gunmetal)
        };

        ColorStateList backgroundTint = new ColorStateList(statesBg, colors);
        ColorStateList textColor = new ColorStateList(statesText, colorText);
        mBtByLocation.setBackgroundTintList(backgroundTint);
        mBtByDate.setBackgroundTintList(backgroundTint);
        // Date mode is the starting mode, matching the requestHours call made in onViewCreated.
        mBtByDate.setSelected(true);
        mBtByDate.setTextColor(textColor);
        mBtByLocation.setTextColor(textColor);

        // Switching to location mode hides the date filters and shows the location header. Hours
        // are only requested if a location is already chosen; before the locations response
        // arrives, the list keeps the date results.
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
        // Switching back to date mode re-requests with the current day and filters, because the
        // list may be showing location results.
        mBtByDate.setOnClickListener(v -> {
            collapseLocationSelector();
            mBtByLocation.setSelected(false);
            mBtByDate.setSelected(true);
            view.findViewById(R.id.la_booking_category_hours_date_filters).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_booking_category_hours_location_selector_header).setVisibility(View.GONE);
            requestHours();
        });

        // FILTERS
        mBtMorning = view.findViewById(R.id.bt_booking_category_hours_morning);
        mBtAfternoon = view.findViewById(R.id.bt_booking_category_hours_afternoon);
        mBtNight = view.findViewById(R.id.bt_booking_category_hours_night);

        // All three periods start selected, matching the flags' initial true values.
        mBtMorning.setSelected(true);
        mBtAfternoon.setSelected(true);
        mBtNight.setSelected(true);

        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtMorning);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtAfternoon);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);
        ContextResourceHelper.prepareSelectablePrincipalColorButton(getContext(), mBtNight);

        // A selected period can only be turned off while another one is still selected. Turning
        // off the last one returns early, so no request is sent. Example: with only morning on,
        // tapping morning does nothing; tapping night then turns night on and requests morning and
        // night.
        mBtMorning.setOnClickListener(v -> {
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

        // Same rule as the morning button, applied to the afternoon.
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

        // Same rule as the morning button, applied to the night.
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


        // SELECTOR
        mVgLocationSelector = (ViewGroup) view.findViewById(R.id.la_booking_category_hours_location_selector_header);
        mVgLocationSelectorOptions = (ViewGroup) view.findViewById(R.id.la_booking_category_hours_location_selector_options);
        mVgLocationSelectorOptionsContainer = (ViewGroup) view.findViewById(R.id.la_booking_category_hours_location_selector_options_container);
        mSvLocationSelectorOptions = (ScrollView) view.findViewById(R.id.sv_booking_category_hours_location_selector_options);
        mTvLocation = (TextView) view.findViewById(R.id.tv_booking_category_hours_selected_location);
        mTvLocationArrow = (TextView) view.findViewById(R.id.tv_booking_category_hours_selected_location_arrow);


        // Any visibility other than GONE counts as open, so a tap on the header collapses it.
        mVgLocationSelector.setOnClickListener(v -> {
            if (mVgLocationSelectorOptionsContainer.getVisibility() == View.GONE) {
                unCollapseLocationSelector();
            } else {
                collapseLocationSelector();
            }
        });

        gymupCalendar = view.findViewById(R.id.v_booking_category_hours_calendar);
        gymupCalendar.setDecorateSelectedWeek(false);
        gymupCalendar.setCurrentDate(new Date());
        // Calendar taps set the day, move the highlighted week and, after a short delay, close the
        // calendar and reload the hours.
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Days before today are ignored: compareTo returns a negative value for them, so
                // nothing changes and no request is sent.
                if (date.compareTo(CalendarDay.today()) >= 0) {
                    setDates(date);
                    Calendar calendar = Calendar.getInstance();
                    date.copyTo(calendar);
                    gymupCalendar.setSelectedWeek(calendar);

                    // Only onFinish matters, since the duration and the interval are both 500 ms.
                    // The calendar closes and hours load half a second after the tap.
                    CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            // The fragment's view may be destroyed within the delay; in that case
                            // there is nothing to hide and no list to fill.
                            if (getView() == null) {
                                return;
                            }
                            getView().findViewById(R.id.la_booking_category_hours_calendar_container).setVisibility(View.GONE);

                            requestHours();
                        }
                    };
                    countDownTimer.start();
                }
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });

        View calendarContainer = view.findViewById(R.id.la_booking_category_hours_calendar_container);
        View pickerButton = view.findViewById(R.id.la_booking_category_hours_calendar_picker);
        // Opening the calendar first closes the location options, so the two panels are not open
        // together.
        pickerButton.setOnClickListener(v -> {
            collapseLocationSelector();
            calendarContainer.setVisibility(View.VISIBLE);
        });
        // Must run before onViewCreated, because requestHours reads currentDay.
        setDates(CalendarDay.today());

        return view;
    }


    /**
     * Closes the location options and sets the arrow glyph, which is read from an HTML string
     * resource.
     */
    public void collapseLocationSelector() {
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgLocationSelectorOptionsContainer.setVisibility(View.GONE);
    }

    public void unCollapseLocationSelector() {
        // Scrolls back to the top so reopening starts at the first location.
        mSvLocationSelectorOptions.scrollTo(0, 0);
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgLocationSelectorOptionsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Records the chosen day, computes its timetable start, shows the day label and moves the
     * calendar to that day.
     */
    private void setDates(CalendarDay inicio) {
        currentDay = inicio;

        Calendar calendar = Calendar.getInstance();
        Calendar calendarTimetableStart = Calendar.getInstance();
        inicio.copyTo(calendar);
        inicio.copyTo(calendarTimetableStart);
        TimeZone timeZone = calendar.getTimeZone();
        // Sets the time to the day's local midnight and then adds the zone offset, giving midnight
        // UTC of the same date. Example: at UTC+2, local midnight is 22:00 UTC of the day before;
        // adding 2 hours gives 00:00 UTC, and dividing by 1000 gives mTimetableStart in seconds.
        // The offset is taken at the instant in calendar, not at midnight.
        calendarTimetableStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarTimetableStart.clear(Calendar.MINUTE);
        calendarTimetableStart.clear(Calendar.SECOND);
        calendarTimetableStart.clear(Calendar.MILLISECOND);
        calendarTimetableStart.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
        mCalendarTimetableStart = calendarTimetableStart;
        mTimetableStart = calendarTimetableStart.getTimeInMillis() / 1000;
        // Uses the default locale for the month name. With dd, the first two characters are always
        // the day digits, as in 05 MARCH, and they are passed as the part to highlight.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");
        String dateString = sdf.format(calendar.getTime()).toUpperCase();
        Spannable dateSpannable = ContextResourceHelper.getSpannableString(getContext(), dateString, dateString.substring(0,2));

        // Shrinks everything after the two day digits to 83% size, so the month reads smaller than
        // the day number.
        dateSpannable.setSpan(new RelativeSizeSpan(0.83f), 2, dateString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvDayLabel.setText(dateSpannable);
        gymupCalendar.setCurrentDate(currentDay);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts two independent requests, the date-mode hours and the category's locations; their
        // responses may arrive in either order.
        requestHours();

        // BookingCategoryLocations

            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {

                }

                @Override
                public void requestDidFinishOK(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A response whose success flag is missing or false takes the error branch
                        // below.
                        if (jsonResponse.optBoolean("success")) {


                            // Locations replace the contents of the field list, so a second
                            // successful response does not add them again.
                            locations.clear();
                            // If the locations key is missing, optJSONArray returns null and the
                            // length call throws, which lands in the catch that shows an empty
                            // error dialog.
                            JSONArray jsonLocations = jsonResponse.optJSONArray("locations");
                            for (int i = 0; i < jsonLocations.length(); i++) {
                                Location location = JSONParser.parseLocation(jsonLocations.getJSONObject(i));
                                locations.add(location);
                            }

                            // Preselects the first location, so location mode can request at once;
                            // with an empty list, mSelectedLocation stays null and the selector
                            // label is left as it was.
                            if (locations.size() > 0) {
                                mSelectedLocation = locations.get(0);
                                mVgLocationSelectorOptionsContainer.setVisibility(View.GONE);
                                mTvLocation.setText(mSelectedLocation.name.toUpperCase());
                                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                            }

                            // Inflates one button per location. Each button's tag holds its
                            // Location, and the options container's tag holds the currently
                            // selected button so that a later click can deselect it.
                            for (int i=0; i<locations.size(); i++) {
                                Location location = locations.get(i);
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                final View child = inflater.inflate(R.layout.item_location_selector, null, true);

                                CustomButton button = child.findViewById(R.id.bt_item_location_selector);
                                button.setText(location.name.toUpperCase());
                                button.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
                                button.setTag(location);
                                // Only the button of the preselected first location starts
                                // selected and becomes the container's tag.
                                button.setSelected(mSelectedLocation.id == location.id);
                                if (mSelectedLocation.id == location.id) {
                                    mVgLocationSelectorOptions.setTag(button);
                                }
                                mVgLocationSelectorOptions.addView(child);

                                // Moves the selection to the tapped button, stores its Location,
                                // closes the options, updates the label and arrow, and requests
                                // that location's hours.
                                button.setOnClickListener(view1 -> {
                                    if (mVgLocationSelectorOptions.getTag() != null) {
                                        ((Button)mVgLocationSelectorOptions.getTag()).setSelected(false);
                                    }
                                    button.setSelected(true);
                                    mVgLocationSelectorOptions.setTag(button);
                                    Location location1 = (Location) view1.getTag();
                                    mSelectedLocation = location1;
                                    mVgLocationSelectorOptionsContainer.setVisibility(View.GONE);
                                    mTvLocation.setText(location1.name.toUpperCase());
                                    mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                                    mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                                    requestHoursByLocation();
                                });
                            }

                        } else {
                            // Takes the first entry of error.errors as the message. If any part of
                            // that path is missing, the exception is swallowed and the dialog
                            // shows an empty message.
                            String errorMsg = "";
                            try {
                                errorMsg = jsonResponse.optJSONObject("error").optJSONArray("errors").getString(0);
                            } catch (Exception e) {}
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(errorMsg)
                                    .setTitle("Error")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (Exception e) {
                        // Any parsing or runtime failure above ends here, in an error dialog with
                        // no message.
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("")
                                .setTitle("Error")
                                .setCancelable(false)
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
                public void requestDidFailed(String response) {
                    // A failed locations request shows an empty error dialog; any exception while
                    // building it, for example with no context left, is swallowed.
                    try {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } catch (Exception e) {}
                }

                @Override
                public boolean shouldAbort() {
                    // Returning false lets the request run to completion.
                    return false;
                }
            });
            httpClient.bookingCategoryLocations(mBookingCategory.id, mBookingCategory.businessId, 1);
    }

    /**
     * Loads hour ranges for currentDay, limited to the selected day periods, and rebuilds the list
     * in date mode. The progress dialog shows on start and hides on both finish and failure.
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
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {

                        // The response array is named locations; each entry is parsed as one
                        // BookingCategoryHour with a name and its available dates.
                        mBookingCategoryHours = new ArrayList<>();
                        JSONArray locations = jsonResponse.optJSONArray("locations");
                        for (int i = 0; i < locations.length(); i++) {
                            JSONObject jsonBookingCategoryHour = locations.optJSONObject(i);
                            BookingCategoryHour bookingCategoryHour = JSONParser.parseBookingCategoryHour(jsonBookingCategoryHour);
                            mBookingCategoryHours.add(bookingCategoryHour);
                        }
                        // Flattens locations, then dates, then ranges. Example: location A with
                        // one date holding two ranges, and B with one date holding one range,
                        // gives five items: header A · date, two ranges, header B · date, one
                        // range.
                        mAdapterItems = new ArrayList<>();
                        for (BookingCategoryHour bookingCategoryHour1 : mBookingCategoryHours) {
                            for (BookingCategoryHour.AvailableDate availableDate : bookingCategoryHour1.dates) {

                                BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItem = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                                adapterItem.text = (bookingCategoryHour1.name + " · " + availableDate.date).toUpperCase();
                                mAdapterItems.add(adapterItem);
                                for (BookingCategoryHour.AvailableDate.HourRange range : availableDate.hourRanges) {
                                    BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItem1 = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();

                                    adapterItem1.range = range;
                                    // Writes the location name into the parsed range object
                                    // itself, so the booking dialog receives it with the range.
                                    adapterItem1.range.location = bookingCategoryHour1.name;
                                    mAdapterItems.add(adapterItem1);
                                }
                            }

                        }
                        mRvBookingCategoryHours.setAdapter(new BookingCategoryHourAdapter(
                               mAdapterItems,
                                new OnBookingCategoryHourListener() {
                                    @Override
                                    public void onItemSelected(BookingCategoryHourAdapter.BookingCategoryHourAdapterItem selectedItem) {
                                        // Header rows have no range, and rows without booking info
                                        // or already booked are not bookable, so a tap on them
                                        // does nothing.
                                        if (selectedItem.range == null || selectedItem.range.bookingInfo == null || selectedItem.range.bookingInfo.isBooked) {
                                            return;
                                        }
                                        // Passes the range's own lists of passes to buy and to
                                        // redeem to the booking dialog. Closing it or creating a
                                        // booking dismisses it and reloads the date-mode hours.
                                        CreateCustomerBookingHourFragment.newInstance(mBookingCategory, selectedItem.range, selectedItem.range.bookingInfo.availablePassesToBuy, selectedItem.range.bookingInfo.availablePassesToRedeem, new CreateCustomerBookingHourFragment.CreateCustomerBookingHourFragmentListener() {
                                            @Override
                                            public void onClose(CreateCustomerBookingHourFragment fragment) {
                                                fragment.dismiss();
                                                requestHours();
                                            }

                                            @Override
                                            public void onBookingCreated(CreateCustomerBookingHourFragment fragment) {
                                                fragment.dismiss();
                                                requestHours();
                                            }
                                        }).show(getParentFragmentManager(), "dialog");
                                    }
                                }
                        ));

                    } else {
                        String errorMsg = "";
                        try {
                            errorMsg = jsonResponse.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) {}
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(errorMsg)
                                .setTitle("Error")
                                .setCancelable(false)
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
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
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
            public void requestDidFailed(String response) {
                showProgressDialog(false);
                try {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {}
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // The day is sent as dd-MM-yyyy, together with the three period flags.
        httpClient.bookingCategoryHours(
                mBookingCategory.id,
                mBookingCategory.businessId,
                mMorningFlag,
                mAfternoonFlag,
                mNightFlag,
                new SimpleDateFormat("dd-MM-yyyy").format(currentDay.getDate()),
                1
                );
    }

    /**
     * Loads the hour ranges for mSelectedLocation and rebuilds the list in location mode. The
     * caller must make sure mSelectedLocation is non-null.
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
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optBoolean("success")) {

                        // The response has no per-location grouping, so a single empty
                        // BookingCategoryHour wraps all returned dates to keep the same data shape
                        // as date mode.
                        mBookingCategoryHours = new ArrayList<>();
                        BookingCategoryHour bookingCategoryHour = new BookingCategoryHour();
                        mBookingCategoryHours.add(bookingCategoryHour);

                        // A missing dates key gives null here, and the loop then throws into the
                        // catch below, which shows an empty error dialog.
                        JSONArray dates = jsonResponse.optJSONArray("dates");
                        for (int i = 0; i < dates.length(); i++) {
                            JSONObject jsonDate = dates.optJSONObject(i);
                            BookingCategoryHour.AvailableDate availableDate = JSONParser.parseAvailableDate(jsonDate);
                            bookingCategoryHour.dates.add(availableDate);
                        }

                        mAdapterItems = new ArrayList<>();
                        for (BookingCategoryHour.AvailableDate availableDate : bookingCategoryHour.dates) {
                            BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItem = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();
                            // Headers show only the date, since every row belongs to the selected
                            // location.
                            adapterItem.text = availableDate.date.toUpperCase();
                            mAdapterItems.add(adapterItem);
                            for (BookingCategoryHour.AvailableDate.HourRange range : availableDate.hourRanges) {
                                BookingCategoryHourAdapter.BookingCategoryHourAdapterItem adapterItem1 = new BookingCategoryHourAdapter.BookingCategoryHourAdapterItem();

                                adapterItem1.range = range;
                                // Each range gets the selected location's name for the booking
                                // dialog.
                                adapterItem1.range.location = mSelectedLocation.name;
                                mAdapterItems.add(adapterItem1);
                            }

                        }

                        mRvBookingCategoryHours.setAdapter(new BookingCategoryHourAdapter(
                                mAdapterItems,
                                new OnBookingCategoryHourListener() {
                                    @Override
                                    public void onItemSelected(BookingCategoryHourAdapter.BookingCategoryHourAdapterItem selectedItem) {
                                        // Same tap filter as in date mode: headers, rows without
                                        // booking info and booked rows are ignored.
                                        if (selectedItem.range == null || selectedItem.range.bookingInfo == null || selectedItem.range.bookingInfo.isBooked) {
                                            return;
                                        }
                                        // In this mode, closing the dialog only dismisses it; only
                                        // a created booking reloads the location's hours.
                                        CreateCustomerBookingHourFragment.newInstance(mBookingCategory, selectedItem.range, selectedItem.range.bookingInfo.availablePassesToBuy, selectedItem.range.bookingInfo.availablePassesToRedeem, new CreateCustomerBookingHourFragment.CreateCustomerBookingHourFragmentListener() {
                                            @Override
                                            public void onClose(CreateCustomerBookingHourFragment fragment) {
                                                fragment.dismiss();

                                            }

                                            @Override
                                            public void onBookingCreated(CreateCustomerBookingHourFragment fragment) {
                                                fragment.dismiss();
                                                requestHoursByLocation();
                                            }
                                        }).show(getParentFragmentManager(), "dialog");
                                    }
                                }
                        ));

                    } else {
                        String errorMsg = "";
                        try {
                            errorMsg = jsonResponse.optJSONObject("error").optJSONArray("errors").getString(0);
                        } catch (Exception e) {}
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(errorMsg)
                                .setTitle("Error")
                                .setCancelable(false)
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
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage("")
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            // A failed request in this mode hides the progress dialog, clears the list and shows
            // an error.
            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);
                mRvBookingCategoryHours.setAdapter(null);
                showErrorAlert();
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // Reads mSelectedLocation.id, so this throws if no location has been chosen yet.
        httpClient.bookingCategoryHoursLocation(mSelectedLocation.id, mBookingCategory.businessId, 1);
    }

    /**
     * Empty: this fragment does no work on this callback.
     */
    @Override
    public void onActivityCreated() {

    }

    /**
     * Empty: a back press does nothing extra in this fragment.
     */
    @Override
    public void onBackPressed() {

    }
}
