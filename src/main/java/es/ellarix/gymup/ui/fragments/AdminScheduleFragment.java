/*
 * Shows an admin's schedule for one business, either as a single day with a group per location or
 * as a week with a group per date. onCreateView wires the views and loads the businesses from
 * preferences. onViewCreated sets today and calls requestLocations, whose response fills the
 * location dropdown and then calls requestData. requestData sends the range held in
 * mTimetableStart and mTimetableEnd (set by setDate or setDates) and turns the response into a
 * flat list of header and session items. applyFilter narrows that list by user name. The mode is
 * read from the selected state of mBtDay and mBtWeek, and requestData tells a day request from a
 * week one by whether start equals end.
 */
package es.ellarix.gymup.ui.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.AssignableUserToSpecialSession;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.model.EmptyDay;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.PermissionUser;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.adapter.AdminScheduleSessionAdapter;
import es.ellarix.gymup.ui.adapter.OnAdminScheduleFragmentInteractionListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State is shared between view listeners and HTTP callbacks. The selected business, location and
 * range shape each request, and lists kept from earlier responses (mUsers, mEmptyLocationsMap)
 * feed later week responses.
 */
public class AdminScheduleFragment extends BaseFragment {

    private Button mBtDownload;
    private RecyclerView mRvSessions;
    private AdminScheduleSessionAdapter mAdapter;
    /**
     * Unfiltered header and session items from the last successful requestData. applyFilter always
     * starts from this copy, so clearing the search brings every item back.
     */
    private List<AdminScheduleSessionAdapter.SessionAdapterItem> mAdapterItems;
    /**
     * Defaults to the first business from preferences and stays null when there are none, in which
     * case requestData and requestLocations send nothing.
     */
    private Business mSelectedBusiness;
    private ViewGroup mVgBusinessSelector;
    private ViewGroup mVgBusinessSelectorOptions;
    private TextView mTvBusiness;

    private ViewGroup mVgLocationSelector;
    private ScrollView mSvLocationSelectorOptions;
    private ViewGroup mVgLocationSelectorOptions;
    private TextView mTvLocation;

    private TextView mTvBusinessArrow;
    private TextView mTvLocationArrow;

    private CustomButton mBtDay;
    private CustomButton mBtWeek;
    private EditText mEtSearch;
    private View mBtUserClear;

    private GymupCalendar gymupCalendar;

    private String slot_pdf_url;
    private String pdf_url;
    private Button mBtPermissionUsers;

    private List<Business> mBusinesses = new ArrayList<>();
    /**
     * The business option button currently drawn as selected, kept so that a new pick can unmark
     * it without scanning the list.
     */
    private Button mBtLastSelectedBusiness;
    JSONObject data = null;
    private TextView mTvWeek;
    private TextView mTvMonth;
    /**
     * Anchor date for both modes. In day mode it is the day shown. In week mode it is the day the
     * week was computed from, not necessarily the week's first day.
     */
    CalendarDay currentDay = CalendarDay.today();

    private ArrayList<Location> mEmptyLocations;
    /**
     * Rebuilt only from day responses and keyed by the location id written as a decimal string.
     * Week responses read it to decide whether headers offer session creation.
     */
    private HashMap<String, Location> mEmptyLocationsMap;
    private Location mSelectedLocation;
    private Button mBtLastSelectedLocation;
    private List<Location> mLocations = new ArrayList<>();
    private List<PermissionUser> mPermissionUsers = new ArrayList<>();
    private List<AssignableUserToSpecialSession> mUsers = new ArrayList<>();
    /**
     * Sent as the last argument of timetablesAdmin. After the first response that carries
     * assignable_users_to_special_session it turns false, so later responses no longer replace
     * mUsers.
     */
    private boolean mFetchUsers = true;
    /**
     * Seconds since the epoch. setDate makes start and end equal, and setDates puts end six days
     * after start. requestData relies on that equality to choose between day and week parameters.
     */
    long mTimetableStart;
    long mTimetableEnd;
    private Calendar mCalendarTimetableStart;
    private Calendar mCalendarTimetableEnd;


    public static AdminScheduleFragment newInstance() {
        AdminScheduleFragment fragment = new AdminScheduleFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the whole screen once per view creation. Selectors start collapsed, day mode
        // starts selected, and no data is requested here: that starts in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_admin_schedule, container, false);
        ImageView sessionsIcon = (ImageView) view.findViewById(R.id.iv_admin_schedule_sessions_no_sessions);
        // The placeholder icon is recoloured on a single background thread, and the bitmap is
        // posted back to the main looper because views may only be changed there. shutdown lets
        // the queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            // The cast requires the layout's drawable to be a BitmapDrawable.
            Bitmap coloredIcon = ContextResourceHelper.getPrincipalColorBitmap(view.getContext(), ((BitmapDrawable) sessionsIcon.getDrawable()).getBitmap());
            handler.post(() -> {
                sessionsIcon.setImageBitmap(coloredIcon);
            });
        });
        executor.shutdown();
        mRvSessions = view.findViewById(R.id.rv_admin_schedule_sessions);
        mRvSessions.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mBtDownload = view.findViewById(R.id.bt_admin_schedule_sessions_download);
        // Hands whatever pdf_url holds at click time to downloadAndPreviewAndSave with the PDF
        // MIME type.
        mBtDownload.setOnClickListener(v -> {
            downloadAndPreviewAndSave(pdf_url, "application/pdf");
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), (CustomButton) mBtDownload);
        TextView tvNoSessions = view.findViewById(R.id.tv_admin_schedule_sessions_no_sessions);
        String noSessionsBold = getString(R.string.no_sessions_text_bold);
        ContextResourceHelper.spanText(getContext(), tvNoSessions, getString(R.string.no_sessions_text), new String[]{noSessionsBold}, "fonts/SourceSansPro-Regular.ttf", "fonts/SourceSansPro-Bold.ttf", 1f);
        // The calendar overlay is opened by tapping the picker header and closed by tapping the
        // overlay itself. The triangle marker follows its visibility in both handlers.
        View vgPicker = view.findViewById(R.id.la_admin_schedule_calendar_container);
        view.findViewById(R.id.la_schedule_calendar_picker).setOnClickListener(v -> {
            collapseLocationSelector();
            vgPicker.setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_schedule_triangle).setVisibility(View.VISIBLE);
        });
        CustomButton btPrev = view.findViewById(R.id.bt_calendar_picker_prev);
        btPrev.setOnClickListener(v -> {
            collapseLocationSelector();
            // Steps from currentDay, not from the zone-shifted mTimetableStart. Day mode steps back
            // one day and reloads. Week mode steps a week and reloads.
            if (mBtDay.isSelected()) {
                Calendar calendar = Calendar.getInstance();
                currentDay.copyTo(calendar);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                setDate(CalendarDay.from(calendar));
                requestData();
            } else {
                Calendar startDay = Calendar.getInstance();
                currentDay.copyTo(startDay);
                startDay.add(Calendar.DAY_OF_MONTH, -7);
                setDates(CalendarDay.from(startDay));
                requestData();
            }
        });
        ContextResourceHelper.prepareCustomButton(getContext(), btPrev);
        CustomButton btNext = view.findViewById(R.id.bt_calendar_picker_next);
        // Day mode steps one day through setDate, and week mode seven days through setDates.
        btNext.setOnClickListener(v -> {
            collapseLocationSelector();

            if (mBtDay.isSelected()) {
                Calendar calendar = Calendar.getInstance();
                currentDay.copyTo(calendar);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                setDate(CalendarDay.from(calendar));
                requestData();
                // Ends the day branch so the week stepping below does not also run.
                return;
            }
            Calendar startDay = Calendar.getInstance();
            currentDay.copyTo(startDay);
            startDay.add(Calendar.DAY_OF_MONTH, 7);
            setDates(CalendarDay.from(startDay));
            requestData();
        });
        ContextResourceHelper.prepareCustomButton(getContext(), btNext);
        vgPicker.setOnClickListener(v -> {
            collapseLocationSelector();
            vgPicker.setVisibility(View.GONE);
            view.findViewById(R.id.iv_schedule_triangle).setVisibility(View.GONE);
        });
        gymupCalendar = view.findViewById(R.id.v_admin_schedule_calendar);
        gymupCalendar.setCurrentDate(new Date());
        // Picking a date re-anchors the range in the current mode: day mode selects that day, and
        // week mode selects the week that contains it.
        gymupCalendar.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                if (mBtDay.isSelected()) {
                    setDate(date);
                    Calendar calendar = Calendar.getInstance();
                    date.copyTo(calendar);
                    gymupCalendar.setSelectedDay(calendar);
                } else {
                    setDates(date);
                    Calendar calendar = Calendar.getInstance();
                    date.copyTo(calendar);
                    gymupCalendar.setSelectedWeek(calendar);
                }
                // One-shot 500 ms timer whose interval equals its duration, so onTick does no
                // work. onFinish closes the overlay and reloads.
                new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // The fragment's view can be destroyed before the timer fires. Without
                        // this check, the lookups below would run on a null view.
                        if (getView() == null) {
                            return;
                        }
                        getView().findViewById(R.id.la_admin_schedule_calendar_container).setVisibility(View.GONE);
                        getView().findViewById(R.id.iv_schedule_triangle).setVisibility(View.GONE);
                        requestData();
                    }
                }.start();
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {

            }
        });
        mTvWeek = view.findViewById(R.id.tv_schedule_week);
        mTvMonth = view.findViewById(R.id.tv_schedule_month);
        // A single entry with an empty state set matches every state, so the triangle is always
        // tinted with the principal colour.
        view.findViewById(R.id.iv_schedule_triangle).setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextResourceHelper.getPrincipalColor(getContext())}));
        // Sets the initial day labels and range. onViewCreated repeats this before the first
        // request.
        setDate(CalendarDay.from(Calendar.getInstance()));
        mVgBusinessSelector = (ViewGroup) view.findViewById(R.id.la_admin_schedule_business_selector_header);
        mVgBusinessSelectorOptions = (ViewGroup) view.findViewById(R.id.la_admin_schedule_business_selector_options);
        mTvBusiness = (TextView) view.findViewById(R.id.tv_admin_schedule_selected_business);
        mTvBusinessArrow = (TextView) view.findViewById(R.id.tv_admin_schedule_selected_business_arrow);
        mVgLocationSelector = (ViewGroup) view.findViewById(R.id.la_admin_schedule_location_selector_header);
        mVgLocationSelectorOptions = (ViewGroup) view.findViewById(R.id.la_admin_schedule_location_selector_options);
        mSvLocationSelectorOptions = (ScrollView) view.findViewById(R.id.sv_admin_schedule_location_selector_options);
        mTvLocation = (TextView) view.findViewById(R.id.tv_admin_schedule_selected_location);
        mTvLocationArrow = (TextView) view.findViewById(R.id.tv_admin_schedule_selected_location_arrow);

        // Toggles the business dropdown, closing the location dropdown first so that at most one
        // list is open.
        mVgBusinessSelector.setOnClickListener(v -> {
            collapseLocationSelector();
            if (mVgBusinessSelectorOptions.getVisibility() == View.GONE) {
                unCollapseBusinessSelector();
            } else {
                collapseBusinessSelector();
            }
        });

        mVgLocationSelector.setOnClickListener(v -> {

            if (mSvLocationSelectorOptions.getVisibility() == View.GONE) {
                unCollapseLocationSelector();
            } else {
                collapseLocationSelector();
            }
        });


        // The first business is selected by default, and the header shows its name before any
        // request is made.
        mBusinesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
        if (mBusinesses.size() > 0) {
            mTvBusiness.setText(mBusinesses.get(0).name);
            mSelectedBusiness = mBusinesses.get(0);
        }

        // One option button per business. The button's tag holds the Business so the click handler
        // can read it back. mSelectedBusiness is non-null inside the loop, because the loop only
        // runs when the list has entries.
        for (int i = 0; i < mBusinesses.size(); i++) {
            Business business = mBusinesses.get(i);
            View vOptionItem = inflater.inflate(R.layout.item_business_selector, null, true);
            Button btOption = vOptionItem.findViewById(R.id.bt_item_business_selector);
            btOption.setText(business.name);
            btOption.setTag(business);
            btOption.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            btOption.setSelected(mSelectedBusiness.id.longValue() == business.id.longValue());
            if (business.id == mSelectedBusiness.id) {
                mBtLastSelectedBusiness = btOption;
            }
            mVgBusinessSelectorOptions.addView(vOptionItem);
            // Switching business moves the selection mark, closes the list and calls
            // requestLocations(true, true). That rebuilds the location list and only then reloads
            // sessions, so the new request uses one of the new business's locations.
            btOption.setOnClickListener(v -> {

                if (mBtLastSelectedBusiness != null) {
                    mBtLastSelectedBusiness.setSelected(false);
                }
                btOption.setSelected(true);
                mBtLastSelectedBusiness = btOption;
                Business b = (Business) v.getTag();
                mSelectedBusiness = b;
                mVgBusinessSelectorOptions.setVisibility(View.GONE);
                mTvBusiness.setText(b.name);
                mTvBusiness.setTextColor(getResources().getColor(R.color.slate, null));
                mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                requestLocations(true, true);
            });
        }

        // The business selector is shown only when there is more than one business to choose from.
        mVgBusinessSelector.setVisibility(mBusinesses.size() > 1 ? View.VISIBLE : View.GONE);
        // Location choice applies only to week requests, so the selector stays hidden until the
        // week button is pressed.
        mVgLocationSelector.setVisibility(View.GONE);
        mEtSearch = view.findViewById(R.id.et_admin_schedule_location_search);
        // Typing only shows or hides the clear button. Filtering waits for the keyboard's search
        // action or the clear button.
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 1) {
                    mBtUserClear.setVisibility(View.VISIBLE);
                } else {
                    mBtUserClear.setVisibility(View.GONE);
                }
            }
        });
        // Only IME_ACTION_SEARCH is consumed. Returning false for other actions leaves them to the
        // default handling.
        mEtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                collapseLocationSelector();
                applyFilter();
                return true;
            }
            return false;
        });

        mEtSearch.setOnFocusChangeListener((v, hasFocus) -> {
            collapseLocationSelector();
        });

        mBtUserClear = view.findViewById(R.id.bt_admin_schedule_clear);
        // Clears the text and reapplies the filter at once, so the full list returns without a
        // search action.
        mBtUserClear.setOnClickListener(v -> {
            collapseLocationSelector();
            mEtSearch.setText("");
            mBtUserClear.setVisibility(View.GONE);
            applyFilter();
        });

        mBtDay = view.findViewById(R.id.bt_admin_schedule_day);
        mBtWeek = view.findViewById(R.id.bt_admin_schedule_week);

        // Crear ColorStateLists para bg_tint
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // Estado activo
                new int[]{android.R.attr.state_pressed},
                new int[]{} // Estado por defecto
        };

        int[] backgroundColors = new int[]{
                ContextResourceHelper.getPrincipalColor(view.getContext()), // Fondo activo
                ContextResourceHelper.getPrincipalColor(view.getContext()),
                ContextCompat.getColor(view.getContext(), R.color.button_unselected_bg) // Fondo por defecto
        };

        // Crear ColorStateLists para text_color
        int[] textColors = new int[]{
                ContextCompat.getColor(view.getContext(), R.color.white), // Texto activo
                ContextCompat.getColor(view.getContext(), R.color.white),
                ContextCompat.getColor(view.getContext(), R.color.gunmetal) // Texto por defecto
        };


        ColorStateList backgroundTintList = new ColorStateList(states, backgroundColors);
        ColorStateList textColorStateList = new ColorStateList(states, textColors);

        // Asignar las listas de color
        mBtWeek.setBackgroundTintList(backgroundTintList);
        mBtDay.setBackgroundTintList(backgroundTintList);
        mBtDay.setSelected(true);
        mBtDay.setTextColor(textColorStateList);
        mBtWeek.setTextColor(textColorStateList);


        // Entering week mode clears the search text and shows the location selector. It then
        // computes the week around currentDay and reloads. requestData(true) behaves the same as
        // requestData().
        mBtWeek.setOnClickListener(v -> {
            collapseLocationSelector();

            mEtSearch.setText("");
            mBtWeek.setSelected(true);
            mBtDay.setSelected(false);
            mVgLocationSelector.setVisibility(View.VISIBLE);
            setDates(currentDay);
            gymupCalendar.setSelectedWeek(currentDay.getCalendar());
            requestData(true);
        });
        // Entering day mode hides the permission-users button, because only week requests call
        // requestUsers to fill it. The location selector is hidden because day requests cover
        // every location.
        mBtDay.setOnClickListener(v -> {
            collapseLocationSelector();

            mBtPermissionUsers.setVisibility(View.GONE);
            mEtSearch.setText("");
            mBtWeek.setSelected(false);
            mBtDay.setSelected(true);
            mVgLocationSelector.setVisibility(View.GONE);
            setDate(currentDay);
            gymupCalendar.setSelectedDay(currentDay.getCalendar());
            requestData();
        });

        // The field is assigned after mBtDay's listener is installed. That listener reads it only
        // when clicked, by which time this line has run.
        mBtPermissionUsers = (Button) view.findViewById(R.id.bt_admin_schedule_permission_users);

        // Opens a dialog with the permission users from the last requestUsers response. The dialog
        // closes itself through onClose.
        mBtPermissionUsers.setOnClickListener(v -> {
            collapseLocationSelector();
            AdminPermissionUsersFragment.newInstance(mPermissionUsers, new AdminPermissionUsersFragment.AdminPermissionUsersFragmentListener() {
                @Override
                public void onClose(AdminPermissionUsersFragment dialog) {

                    dialog.dismiss();
                }
            }).show(getParentFragmentManager(), "dialog");
        });


        // Runs after the view is attached. When the business header is visible, it pushes the
        // location options down by 75 dp so they sit below both headers. At density 3, for
        // example, that adds 225 px to the existing top margin.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (mBusinesses.size() > 1) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSvLocationSelectorOptions.getLayoutParams();
                    int desiredMarginInDp = 75; // Define el margen deseado en dp
                    float scale = getContext().getResources().getDisplayMetrics().density; // Obtén la escala de densidad
                    int desiredMarginInPixels = (int) (desiredMarginInDp * scale); // Convierte el margen a píxeles

                    layoutParams.topMargin += desiredMarginInPixels; // Establece el nuevo margen superior en píxeles
                }
            }
        });

        return view;
    }

    /**
     * Restores the down arrow, hides the options and removes the touch blocker from the outer
     * scroll view. It reads getView(), so it must only be called while the view exists.
     */
    public void collapseBusinessSelector(){
        NestedScrollView sv = (NestedScrollView) getView().findViewById(R.id.nsv_la_admin_schedule);

        mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mVgBusinessSelectorOptions.setVisibility(View.GONE);
        sv.setOnTouchListener(null);
    }

    /**
     * Scrolls the page to the top and installs a touch listener that consumes every event, so the
     * page cannot scroll while the options are open.
     */
    public void unCollapseBusinessSelector(){
        NestedScrollView sv = (NestedScrollView) getView().findViewById(R.id.nsv_la_admin_schedule);
        sv.scrollTo(0, 0);
        mTvBusinessArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mVgBusinessSelectorOptions.setVisibility(View.VISIBLE);
        sv.setOnTouchListener((v, event) -> true);
    }


    public void collapseLocationSelector(){
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
        mSvLocationSelectorOptions.setVisibility(View.GONE);
        NestedScrollView sv = (NestedScrollView) getView().findViewById(R.id.nsv_la_admin_schedule);
        sv.setOnTouchListener(null);
    }

    /**
     * Closes the business dropdown first, then opens the location options scrolled to their top
     * and freezes the outer scroll the same way.
     */
    public void unCollapseLocationSelector(){
        collapseBusinessSelector();
        NestedScrollView sv = (NestedScrollView) getView().findViewById(R.id.nsv_la_admin_schedule);
        sv.scrollTo(0, 0);
        mSvLocationSelectorOptions.scrollTo(0,0);
        mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
        mSvLocationSelectorOptions.setVisibility(View.VISIBLE);
        sv.setOnTouchListener((v, event) -> true);
    }

    /**
     * Filters by a substring of the session user's full name, ignoring case and accents. Header
     * items (those with no session) are always kept, so a group header stays even when none of its
     * sessions match. Any exception, such as mAdapterItems still being null before the first
     * response, is swallowed and leaves the list unchanged.
     */
    private void applyFilter() {
        try {
            String s = mEtSearch.getText().toString();
            List<AdminScheduleSessionAdapter.SessionAdapterItem> filtered = new ArrayList<>(mAdapterItems);
            if (s.length() >= 1) {
                filtered = new ArrayList<>();
                for (AdminScheduleSessionAdapter.SessionAdapterItem adapterItem : mAdapterItems) {
                    if (adapterItem.session == null) {
                        filtered.add(adapterItem);
                        continue;
                    }
                    Session session = adapterItem.session;
                    // Joins name, surname and second surname, trimming so that an empty part does
                    // not leave a double space. For example, name Ana, empty surname and surname2
                    // Ruiz give "Ana Ruiz".
                    String text = ((session.user.name + " " + session.user.surname).trim() + " " + session.user.surname2.trim());
                    if (stripAccents(text).contains(stripAccents(s))) {
                        filtered.add(adapterItem);
                    }
                }
            }
            mAdapter.setList(filtered);
            // The keyboard is hidden after every filter pass, including one triggered by the clear
            // button.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark. The regex removes
     * those marks and the result is lower-cased, so "Ñúñez" becomes "nunez" and matches the search
     * "NUNEZ".
     */
    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s.toLowerCase();
    }

    /**
     * Computes the seven-day range that contains calendarDay, starting on the locale's first
     * weekday. It stores the range in both Calendar and epoch-second form and writes the month and
     * "dd·dd" labels.
     */
    private void setDates(CalendarDay calendarDay) {
        currentDay = calendarDay;

        Calendar calendar = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        currentDay.copyTo(calendar);
        currentDay.copyTo(startDate);

        int currentWeekDay = startDate.get(Calendar.DAY_OF_WEEK);
        int i = startDate.getFirstDayOfWeek();   // From 1 to 7, i = 2 in Spain and i = 1 in USA
        // daysBack counts back to the locale's first day of the week. With Monday first (2), a
        // Wednesday (4) gives 2. A day numbered below the first weekday wraps around the week, so
        // 7 is added: a Sunday (1) gives 6, the distance from Monday.
        int daysBack = currentWeekDay >= i ? currentWeekDay - i : currentWeekDay - i + 7 ;

        Calendar cal = Calendar.getInstance();
        TimeZone timeZone = cal.getTimeZone();
        startDate.add(Calendar.DAY_OF_MONTH, -daysBack);
        // Truncates to local midnight and then adds the zone offset at the chosen instant. The
        // stored value is therefore midnight UTC of the local date: in a zone two hours ahead,
        // local midnight is 22:00 UTC the day before, and adding two hours lands on 00:00 UTC.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.clear(Calendar.MINUTE);
        startDate.clear(Calendar.SECOND);
        startDate.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.getTimeInMillis()));
        startDate.clear(Calendar.MILLISECOND);

        // The end is six days after the start, so both ends are midnights and the range spans
        // seven calendar days. With Monday first, it runs from Monday to Sunday.
        endDate.setTime(startDate.getTime());
        endDate.add(Calendar.DAY_OF_MONTH, 6);

        mCalendarTimetableStart = startDate;
        mCalendarTimetableEnd = endDate;

        mTimetableStart = startDate.getTimeInMillis() / 1000;
        mTimetableEnd = endDate.getTimeInMillis() / 1000;

        // The month name comes from the week's last day, so a week that crosses into a new month
        // shows the later month.
        mTvMonth.setText(new SimpleDateFormat("MMMM").format(endDate.getTime()));
        // Two-digit start and end days around a middle dot. A week from the 29th to the 4th shows
        // "29·04", with only the dot drawn in the separator colour.
        String dates = String.format("%02d·%02d", startDate.get(Calendar.DAY_OF_MONTH), endDate.get(Calendar.DAY_OF_MONTH));
        SpannableString spannable = new SpannableString(dates);
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.picker_date_separator)),
                dates.indexOf("·"),
                dates.indexOf("·") + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvWeek.setText(spannable);
        gymupCalendar.setCurrentDate(this.currentDay);
    }

    /**
     * Sets a one-day range. Start and end are equal, and requestData reads that equality as day
     * mode. The label shows the weekday name and dd/MM in the default locale.
     */
    private void setDate(CalendarDay calendarDay) {
        currentDay = calendarDay;

        Calendar calendar = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        currentDay.copyTo(calendar);
        currentDay.copyTo(startDate);

        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.clear(Calendar.MINUTE);
        startDate.clear(Calendar.SECOND);
        // The offset is added after milliseconds are cleared. Since zone offsets are whole
        // minutes, the result is the same midnight-UTC value that setDates produces.
        startDate.clear(Calendar.MILLISECOND);
        startDate.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));

        mTimetableStart = startDate.getTimeInMillis() / 1000;
        mTimetableEnd = startDate.getTimeInMillis() / 1000;

        mTvMonth.setText(new SimpleDateFormat("EEEE").format(calendar.getTime()));
        String dates = new SimpleDateFormat("dd/MM").format(calendar.getTime());
        mTvWeek.setText(dates);
        gymupCalendar.setCurrentDate(this.currentDay);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets to today before the first load, then requests locations with requestSessions
        // true, so sessions load once the locations arrive.
        setDate(CalendarDay.today());
        requestLocations(true, true);
    }

    private void requestData() {
        requestData(true);
    }

    /**
     * Does nothing without a selected business. The response builds a new item list and a new
     * adapter on every call.
     */
    private void requestData(boolean showLoading) {
        if (mSelectedBusiness == null) {
            return;
        }
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // The spinner appears only when showLoading is true. Every path that finishes or
                // fails hides it again.
                showProgressDialog(showLoading);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    // Dates under the "holidays" and "closed" keys are later compared, with Date
                    // equality, against a parsed yyyy-MM-dd string. A date only matches when it
                    // holds exactly local midnight of that day.
                    Map<String, List<Date>> stringListMap = ContextResourceHelper.getSpecialDays(getContext());
                    data = new JSONObject(response);
                    // Users who can be assigned are replaced only while mFetchUsers is still true.
                    if (data.optJSONArray("assignable_users_to_special_session") != null && mFetchUsers) {
                        mUsers = new ArrayList<>();
                        JSONArray jsonArray = data.optJSONArray("assignable_users_to_special_session");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            AssignableUserToSpecialSession u = JSONParser.parseAssignableUserToSpecialSession(jsonArray.optJSONObject(i));
                            mUsers.add(u);
                        }
                        mFetchUsers = false;
                    }
                    // Groups sessions by key. Week mode keys are yyyy-MM-dd strings, and day mode
                    // keys are location ids as strings.
                    Map<String, List<Session>> sortedSessions = new TreeMap<>();
                    // getJSONObject throws when userTimetableItems is missing. The outer catch
                    // then leaves the previous list on screen.
                    JSONObject userTimeTable = data.getJSONObject("userTimetableItems");
                    Map<String, Integer> daysWithConflictsLevels = new LinkedHashMap<>();
                    List<AdminScheduleSessionAdapter.SessionAdapterItem> sessions = new ArrayList<>();
                    if (mBtWeek.isSelected()) {
                        List<EmptyDay> emptyDays = new ArrayList<>();
                        if (data.optJSONArray("empty_days") != null) {
                            JSONArray jsonArray = data.optJSONArray("empty_days");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                EmptyDay emptyDay = JSONParser.parseEmptyDay(jsonArray.optJSONObject(i));
                                emptyDays.add(emptyDay);
                            }
                        }
                        // Empty days still get a key, so they appear as headers with no sessions.
                        for (EmptyDay day : emptyDays) {
                            sortedSessions.put(new SimpleDateFormat("yyyy-MM-dd").format(day.start), new ArrayList<>());
                        }

                        // In week mode every key of userTimetableItems becomes a date group. Each
                        // session is then filed under its own start date, and a session whose date
                        // has no group is skipped by the null check below.
                        Iterator<String> keys = userTimeTable.keys();
                        List<String> dayKeys = new ArrayList<>();
                        while (keys.hasNext()) {
                            String day = keys.next();
                            dayKeys.add(day);
                            sortedSessions.put(day, new ArrayList<>());
                        }
                        Collections.sort(dayKeys);
                        for (String day : dayKeys) {
                            JSONArray jsonArray = userTimeTable.optJSONArray(day);

                            for (int j = 0; jsonArray != null && j < jsonArray.length(); j++) {
                                Session session = JSONParser.parseSession(jsonArray.getJSONObject(j));
                                // Removes conflicts above level 1 that carry no data. Only
                                // conflicts with data can raise a day's level, and the removed
                                // ones also stay out of the header's conflict list.
                                if (session.conflicts != null) {
                                    Iterator<Session.Conflict> iterator = session.conflicts.iterator();
                                    while (iterator.hasNext()) {
                                        Session.Conflict conflict = iterator.next();
                                        if (conflict.level > 1 && (conflict.data == null || conflict.data.size() == 0)) {
                                            iterator.remove();
                                        }
                                    }
                                }

                                String dayKey = new SimpleDateFormat("yyyy-MM-dd").format(session.start);
                                if (sortedSessions.get(dayKey) != null) {
                                    session.dayColor = ContextCompat.getColor(getContext(), R.color.normal_day_bg_color);
                                    sortedSessions.get(dayKey).add(session);
                                    // For regular sessions, the day's level starts at -1 and keeps
                                    // the maximum conflict level seen. Levels 1 and 2 give 2, and
                                    // only a maximum equal to 2 sets the header's conflict flag.
                                    // PT sessions have their conflicts emptied, so they never
                                    // affect it.
                                    if (!session.isPtSession) {
                                        for (Session.Conflict conflict : session.conflicts) {
                                            if (daysWithConflictsLevels.get(dayKey) == null)
                                                daysWithConflictsLevels.put(dayKey, -1);
                                            daysWithConflictsLevels.put(dayKey, Math.max(daysWithConflictsLevels.get(dayKey), conflict.level));
                                        }
                                    } else {
                                        session.conflicts = new ArrayList<>();
                                        try {
                                            // get(0) throws when the session has no slots. The
                                            // catch lets such a session through with only its own
                                            // conflicts emptied.
                                            session.slots.get(0).conflicts = new ArrayList<>();
                                        } catch (Exception x) {
                                            //ignored null pointer
                                        }
                                    }
                                }
                            }
                        }

                        // Creation is offered when any assignable user belongs to the selected
                        // location, or when the last day response listed that location as empty.
                        // The if/else below reduces to that OR and applies to every date in the
                        // week.
                        boolean hasLocationHere = false;
                        for (AssignableUserToSpecialSession u : mUsers) {
                            try {
                                if (u.location.id == mSelectedLocation.id) {
                                    hasLocationHere = true;
                                    break;
                                }
                            } catch (Exception x) {
                                //ignored
                            }
                        }
                        if (!hasLocationHere && !mEmptyLocationsMap.containsKey("" + mSelectedLocation.id)) {
                            hasLocationHere = false;
                        } else {
                            hasLocationHere = true;
                        }

                        // yyyy-MM-dd strings sort chronologically, so the date groups come out in
                        // calendar order.
                        List<String> sortedKeys = new ArrayList<>(sortedSessions.keySet());
                        Collections.sort(sortedKeys);
                        for (String date : sortedKeys) {
                            AdminScheduleSessionAdapter.SessionAdapterItem item = new AdminScheduleSessionAdapter.SessionAdapterItem();
                            // Round-trips the key through a Date to get an upper-cased weekday
                            // name in the default locale, a literal middle dot and the day number,
                            // e.g. "MONDAY · 05" in English.
                            item.label = new SimpleDateFormat("EEEE '·' dd").format(new SimpleDateFormat("yyyy-MM-dd").parse(date)).toUpperCase();
                            item.date = date;
                            item.locationId = mSelectedLocation.id;
                            item.showCreate = hasLocationHere;
                            if (daysWithConflictsLevels.get(date) != null && daysWithConflictsLevels.get(date) == 2) {
                                item.conflict = true;
                            }

                            if (stringListMap.get("holidays").contains(new SimpleDateFormat("yyyy-MM-dd").parse(date))) {
                                item.holidays = true;
                            }

                            if (stringListMap.get("closed").contains(new SimpleDateFormat("yyyy-MM-dd").parse(date))) {
                                item.closed = true;
                            }
                            // The header is added before its sessions, so the adapter list runs
                            // header, sessions, header, sessions, and so on.
                            sessions.add(item);
                            // Collects the pruned conflicts of every session in the group, PT
                            // sessions contributing none.
                            item.conflicts = new ArrayList<>();
                            int i = 0;
                            for (Session s : sortedSessions.get(date)) {
                                AdminScheduleSessionAdapter.SessionAdapterItem item1 = new AdminScheduleSessionAdapter.SessionAdapterItem();
                                item1.session = s;
                                // EventSession and GroupSession items with no slots get one slot
                                // copied from the session's own fields. Every such item then
                                // carries at least one slot, and that slot shares the session's
                                // conflicts list.
                                if (item1.session.slots.size() == 0 && (item1.session.type.equals("EventSession") || item1.session.type.equals("GroupSession"))) {
                                    Session.Slot slot = new Session.Slot();
                                    slot.user = s.user;
                                    slot.summon_longitude = s.summon_longitude;
                                    slot.summon_latitude = s.summon_latitude;
                                    slot.location = s.location;
                                    slot.responsibleEmployees = s.responsibleEmployees;
                                    slot.participants = s.participants;
                                    slot.summon = s.summon;
                                    slot.title = s.title;
                                    slot.subtitle = s.subtitle;
                                    slot.duration = s.duration;
                                    slot.start = s.start;
                                    slot.startTime = s.startTime;
                                    slot.end = s.end;
                                    slot.color = s.color;
                                    slot.target = s.target;
                                    slot.conflicts = s.conflicts;
                                    s.slots.add(slot);
                                }
                                sessions.add(item1);
                                item.conflicts.addAll(s.conflicts);
                                // The first session in a group always uses the normal line colour.
                                // Later ones switch to the holiday line colour on holiday or
                                // closed days.
                                if (i > 0) {
                                    if (item.holidays) {
                                        item1.lineColor = ContextCompat.getColor(getContext(), R.color.holiday_day_line_color);
                                    } else if (item.closed) {
                                        item1.lineColor = ContextCompat.getColor(getContext(), R.color.holiday_day_line_color);
                                    } else {
                                        item1.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                                    }
                                } else {
                                    item1.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                                }

                                // The hour text colour follows the same rule for every session in
                                // the group, the first included.
                                if (item.holidays) {
                                    item1.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                                } else if (item.closed) {
                                    item1.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                                } else {
                                    item1.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_text_color);
                                }
                                i++;
                            }
                        }
                    } else {

                        // In day mode every header uses currentDay's date, whatever the session
                        // keys say.
                        final String date = new SimpleDateFormat("yyyy-MM-dd").format(currentDay.getDate());

                        // The empty-location list and map are rebuilt from each day response and
                        // are kept for later week responses.
                        mEmptyLocations = new ArrayList<>();
                        mEmptyLocationsMap = new HashMap<>();

                        JSONArray jsonArray = data.optJSONArray("empty_locations");
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            Location location = JSONParser.parseLocation(jsonArray.optJSONObject(i));
                            mEmptyLocations.add(location);
                            mEmptyLocationsMap.put(location.id + "", location);
                        }

                        // Groups follow the order of mLocations, not the TreeMap. A location
                        // appears only if the response lists it as empty or userTimetableItems has
                        // sessions under its id.
                        List<String> keys = new ArrayList<>();
                        for (Location l : mLocations) {
                            if (mEmptyLocationsMap.containsKey("" + l.id) || userTimeTable.has("" + l.id)) {
                                keys.add(l.id + "");
                                sortedSessions.put(l.id + "", new ArrayList<>());
                            }
                        }

                        for (String locationId : keys) {
                            JSONArray jsonArray1 = userTimeTable.optJSONArray(locationId);

                            for (int j = 0; jsonArray1 != null && j < jsonArray1.length(); j++) {
                                Session session = JSONParser.parseSession(jsonArray1.getJSONObject(j));
                                if (session.conflicts != null) {
                                    Iterator<Session.Conflict> iterator = session.conflicts.iterator();
                                    while (iterator.hasNext()) {
                                        Session.Conflict conflict = iterator.next();
                                        if (conflict.level > 1 && (conflict.data == null || conflict.data.size() == 0)) {
                                            iterator.remove();
                                        }
                                    }
                                }

                                // Conflict levels are keyed by the session's date, not its
                                // location, and each header below reads the entry for currentDay's
                                // date. All location headers on the day therefore share one
                                // conflict flag.
                                String dayKey = new SimpleDateFormat("yyyy-MM-dd").format(session.start);
                                session.dayColor = ContextCompat.getColor(getContext(), R.color.normal_day_bg_color);
                                sortedSessions.get(locationId).add(session);
                                if (!session.isPtSession) {
                                    for (Session.Conflict conflict : session.conflicts) {
                                        if (daysWithConflictsLevels.get(dayKey) == null)
                                            daysWithConflictsLevels.put(dayKey, -1);
                                        daysWithConflictsLevels.put(dayKey, Math.max(daysWithConflictsLevels.get(dayKey), conflict.level));
                                    }
                                } else {
                                    session.conflicts = new ArrayList<>();
                                    try {
                                        session.slots.get(0).conflicts = new ArrayList<>();
                                    } catch (Exception x) {
                                        //ignored null pointer
                                    }
                                }
                            }
                        }

                        for (String locationId : keys) {
                            AdminScheduleSessionAdapter.SessionAdapterItem item = new AdminScheduleSessionAdapter.SessionAdapterItem();

                            for (Location l : mLocations) {
                                // Looks up the Location for this id to label the header with its
                                // upper-cased name and set its location id and date. An id missing
                                // from mLocations leaves those fields unset.
                                if (Integer.valueOf(locationId) == l.id) {
                                    item.label = l.name.toUpperCase();
                                    item.locationId = l.id;
                                    item.date = new SimpleDateFormat("yyyy-MM-dd").format(currentDay.getDate());
                                    break;
                                }
                            }

                            // Same rule as week mode, applied per location: an assignable user at
                            // this location, or the location listed as empty, enables creation on
                            // its header.
                            boolean hasLocationHere = false;
                            for (AssignableUserToSpecialSession u : mUsers) {
                                try {
                                    if (u.location.id == Integer.valueOf(locationId)) {
                                        hasLocationHere = true;
                                        break;
                                    }
                                } catch (Exception x) {
                                    //ignored
                                }
                            }
                            if (!hasLocationHere && !mEmptyLocationsMap.containsKey(locationId)) {
                                hasLocationHere = false;
                            } else {
                                hasLocationHere = true;
                            }

                            item.showCreate = hasLocationHere;

                            if (daysWithConflictsLevels.get(date) != null && daysWithConflictsLevels.get(date) == 2) {
                                item.conflict = true;
                            }

                            if (stringListMap.get("holidays").contains(new SimpleDateFormat("yyyy-MM-dd").parse(date))) {
                                item.holidays = true;
                            }

                            if (stringListMap.get("closed").contains(new SimpleDateFormat("yyyy-MM-dd").parse(date))) {
                                item.closed = true;
                            }
                            sessions.add(item);
                            item.conflicts = new ArrayList<>();
                            int i = 0;
                            for (Session s : sortedSessions.get(locationId)) {
                                AdminScheduleSessionAdapter.SessionAdapterItem item1 = new AdminScheduleSessionAdapter.SessionAdapterItem();
                                item1.session = s;
                                if (item1.session.slots.size() == 0 && (item1.session.type.equals("EventSession") || item1.session.type.equals("GroupSession"))) {
                                    Session.Slot slot = new Session.Slot();
                                    slot.summon_longitude = s.summon_longitude;
                                    slot.summon_latitude = s.summon_latitude;
                                    slot.location = s.location;
                                    slot.responsibleEmployees = s.responsibleEmployees;
                                    slot.participants = s.participants;
                                    slot.summon = s.summon;
                                    slot.title = s.title;
                                    slot.subtitle = s.subtitle;
                                    slot.duration = s.duration;
                                    slot.start = s.start;
                                    slot.startTime = s.startTime;
                                    slot.end = s.end;
                                    slot.color = s.color;
                                    slot.target = s.target;
                                    slot.conflicts = s.conflicts;
                                    s.slots.add(slot);
                                }
                                sessions.add(item1);
                                item.conflicts.addAll(s.conflicts);
                                if (i > 0) {
                                    if (item.holidays) {
                                        item1.lineColor = ContextCompat.getColor(getContext(), R.color.holiday_day_line_color);
                                    } else if (item.closed) {
                                        item1.lineColor = ContextCompat.getColor(getContext(), R.color.holiday_day_line_color);
                                    } else {
                                        item1.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                                    }
                                } else {
                                    item1.lineColor = ContextCompat.getColor(getContext(), R.color.normal_title_line_color);
                                }

                                if (item.holidays) {
                                    item1.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                                } else if (item.closed) {
                                    item1.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_holiday_text_color);
                                } else {
                                    item1.hColor = ContextCompat.getColor(getContext(), R.color.schedule_h_text_color);
                                }
                                i++;
                            }
                        }
                    }

                    // The copy keeps the full list for applyFilter, while the new adapter holds
                    // the list as built.
                    mAdapterItems = new ArrayList<>(sessions);
                    mAdapter = new AdminScheduleSessionAdapter(sessions, new OnAdminScheduleFragmentInteractionListener() {
                        @Override
                        public void onItemSelected(AdminScheduleSessionAdapter.SessionAdapterItem adapterItem) {
                            // Only PT sessions open the update dialog. A successful update reloads
                            // with the spinner and then dismisses the dialog.
                            if (adapterItem.session.isPtSession) {
                                AdminUpdatePtSessionFragment.newInstance(adapterItem.session, new SimpleDateFormat("yyyy-MM-dd").format(adapterItem.session.start), new AdminUpdatePtSessionFragment.AdminUpdateExpenseFragmentListener() {
                                    @Override
                                    public void onClose(AdminUpdatePtSessionFragment dialog) {
                                        dialog.dismiss();
                                    }


                                    @Override
                                    public void onSessionUpdated(AdminUpdatePtSessionFragment dialog) {
                                        requestData(true);
                                        dialog.dismiss();
                                    }
                                }).show(getParentFragmentManager(), "dialog");
                            }
                        }

                        @Override
                        public void onCreatePtSession(String date, int locationId) {
                            AdminCreatePtSessionFragment.newInstance(date, locationId, mUsers, new AdminCreatePtSessionFragment.CreateExpenseFragmentListener() {
                                @Override
                                public void onClose(AdminCreatePtSessionFragment dialog) {
                                    dialog.dismiss();
                                }


                                @Override
                                public void onSessionCreated(AdminCreatePtSessionFragment dialog) {
                                    requestData(true);
                                    dialog.dismiss();
                                }
                            }).show(getParentFragmentManager(), "dialog");
                        }
                    });
                    mRvSessions.setAdapter(mAdapter);
                    // The empty-state panel appears only when there are no groups at all. A group
                    // with no sessions still counts as content.
                    getView().findViewById(R.id.la_admin_schedule_no_sessions).setVisibility(sortedSessions.size() > 0 ? View.GONE : View.VISIBLE);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        // A day request sends start, no end, the business id and no location. A week request sends
        // start and end, no business, and the selected location's id, or null when there is none.
        // mFetchUsers always goes last.
        httpClient.timetablesAdmin(mTimetableStart, mTimetableStart == mTimetableEnd ? null : mTimetableEnd, mTimetableStart == mTimetableEnd ? mSelectedBusiness.id : null, mTimetableStart == mTimetableEnd ? null : mSelectedLocation != null ? (long) mSelectedLocation.id : null, mFetchUsers);

        // Only week requests also load permission users, which is why switching to day mode hides
        // their button.
        if (mTimetableStart != mTimetableEnd) {
            requestUsers();
        }
    }

    /**
     * Runs alongside the timetable request without showing a spinner. On success it replaces
     * mPermissionUsers and shows the button only when there is at least one user. When success is
     * false, the list is left empty and the button keeps its previous visibility.
     */
    private void requestUsers() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    mPermissionUsers = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("success")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("permissions");
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            mPermissionUsers.add(JSONParser.parsePermissionUser(jsonArray.getJSONObject(i)));
                        }
                        if (mPermissionUsers.size() > 0) {
                            mBtPermissionUsers.setVisibility(View.VISIBLE);
                        } else {
                            mBtPermissionUsers.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).adminPermissionUsers(mTimetableStart, mTimetableEnd, mSelectedBusiness.id);
    }

    @Override
    public void refreshData() {
        requestData(true);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        requestData(true);
    }

    /**
     * Loads the selected business's locations, rebuilds the dropdown and selects the first one.
     * When requestSessions is true it then calls requestData, which shows its own spinner. With no
     * locations, or when success is false, it hides the spinner, clears the selection and requests
     * no sessions.
     */
    private void requestLocations(boolean showLoading, boolean requestSessions) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(showLoading);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    mLocations = new ArrayList<>();
                    JSONObject data = new JSONObject(response);
                    if (data.getBoolean("success")) {
                        JSONArray jsonArray = data.getJSONArray("locations");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonSchedule = jsonArray.getJSONObject(i);
                            mLocations.add(JSONParser.parseLocation(jsonSchedule));
                        }
                    }

                    bindLocations();

                    // bindLocations has already chosen the first location; this branch repeats the
                    // choice and decides whether sessions are loaded.
                    if (mLocations.size() > 0) {
                        mSelectedLocation = mLocations.get(0);
                        mTvLocation.setText(mSelectedLocation.name);
                        if (requestSessions) {
                            requestData();
                        }
                    } else {
                        showProgressDialog(false);
                        mSelectedLocation = null;
                        mTvLocation.setText("");
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });

        // Without a selected business no request is sent, and the listener above is never called.
        if (mSelectedBusiness != null) {
            httpClient.timetablesLocations(mSelectedBusiness.id);
        }
    }

    /**
     * Replaces every location option button and preselects the first location, marking its button
     * as the current one. Each click stores the tapped Location, closes the list and reloads
     * sessions for it.
     */
    private void bindLocations() {

        mVgLocationSelectorOptions.removeAllViews();

        if (mLocations.size() > 0) {
            mTvLocation.setText(mLocations.get(0).name);
            mSelectedLocation = mLocations.get(0);
        }

        for (Location location : mLocations) {
            View vOptionItem = getLayoutInflater().inflate(R.layout.item_location_selector, null, true);
            Button btOption = vOptionItem.findViewById(R.id.bt_item_location_selector);
            btOption.setText(location.name);
            btOption.setTag(location);
            btOption.setBackground(ContextResourceHelper.getPrincipalColorOptionItemBackground(getContext()));
            // Compares ids so the first location's button starts out marked selected.
            btOption.setSelected(mSelectedLocation != null && mSelectedLocation.id == location.id);
            if (mSelectedLocation != null && location.id == mSelectedLocation.id) {
                mBtLastSelectedLocation = btOption;
            }
            mVgLocationSelectorOptions.addView(vOptionItem);
            btOption.setOnClickListener(v -> {
                if (mBtLastSelectedLocation != null) {
                    mBtLastSelectedLocation.setSelected(false);
                }
                btOption.setSelected(true);
                mBtLastSelectedLocation = btOption;
                Location selectedLocation = (Location) v.getTag();
                mSelectedLocation = selectedLocation;
                mSvLocationSelectorOptions.setVisibility(View.GONE);
                mTvLocation.setText(selectedLocation.name);
                mTvLocation.setTextColor(getResources().getColor(R.color.slate, null));
                mTvLocationArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                requestData();
            });
        }
    }

    @Override
    public void onActivityCreated() {

    }


    @Override
    public void onBackPressed() {

    }


}
