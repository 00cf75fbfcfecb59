/*
 * Builds the dialog in which a staff member's leave is created through the admin endpoints: a
 * user, one of five types (holidays, personal day, paid leave, extra hours compensation, temporary
 * incapacitation), a date range and, for some types, times, a reason and attached documents.
 * Changes of type, date or time run checkCreateButton, which enables Create only when required
 * fields and the user's quota allow it, and updateConsumedDays, which counts the requested days or
 * hours locally and then asks the server for its count. Picking a user reruns the check and, for
 * hired users, loads quotas through requestAvailableDays. Documents come back through
 * _onActivityResult, which fills the current row and appends a new one. The create button sends
 * one of five create requests and reports success to the PermissionsCreateListener, and camera
 * files made along the way are deleted in onDismiss.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.PermissionUserAvailableDays;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.RoundedImageView;
import es.ellarix.gymup.ui.views.TimeView;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances must come from newInstance, which seeds permission, mListener and the user lists
 * before any view exists; the lifecycle then runs onCreateView (bindPermission), onViewCreated
 * (initial dates and closed days) and, on close, onDismiss.
 */
public class PermissionsAdminCreateFragment extends BaseDialogFragment {
    private static final String TAG = "PermissionsCreateFragment";
    /**
     * The user the permission is for; null until a row in the user list is tapped. Switching to
     * any type but holidays resets it to null when it holds a self-employed or external user,
     * because only the holidays list offers those users.
     */
    private User mSelectedUser;
    private ViewGroup mVgUser;
    private ViewGroup mVgUserOptions;
    private TextView mTvUser;
    private RoundedImageView mIvAvatar;
    private TextView mTvUserArrow;
    /**
     * The five type buttons act as one choice: each click handler selects its own button and
     * deselects the other four, and the create dispatch, the server type code and selectorClick
     * all read whichever one isSelected.
     */
    private CustomButton btHolidays;
    private CustomButton btPlp;
    private CustomButton btPd;
    private CustomButton btEhc;
    private CustomButton btTI;
    private CustomButton btCreate;
    private TextView tvDateFrom;
    private TextView tvDateTo;
    private GymupCalendar gymupCalendarFrom;
    private GymupCalendar gymupCalendarTo;
    private ViewGroup laHeader;
    private TextView tvType;
    private ViewGroup laOptions;
    private View vSeparator;
    private TextView tvArrow;
    private TextView tvAvailableDays;
    private TextView etCause;
    private TextView tvRequestedDays;
    /** Counts the day-count requests, so that only the newest one's reply is shown. */
    private int consumedDaysRequests;
    private TextView tvRequestedDaysLabel;
    private View laCause;
    private TextView tvTitle;
    private EditText etRequestReasons;
    private ViewGroup laActionButtons;
    private TimeView timeEnd;
    private TimeView timeStart;
    private String start;
    private String end;
    /**
     * Special days keyed by category, loaded in onViewCreated; the calendar listeners read only
     * the "closed" list, comparing midnight-normalised dates against it.
     */
    private Map<String, List<Date>> specialDays;
    /**
     * Documents to upload, keyed by Document.id; new documents get a negative id in
     * _onActivityResult. Rows add entries when a file is picked or retitled and remove them on
     * delete, and createPLP and createTI turn every entry into a file map.
     */
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();
    /**
     * The document row whose picker is open; set on a row click and read by _onActivityResult to
     * know which row receives the chosen file.
     */
    private ViewGroup mCurrentDocumentItem;
    /**
     * Camera files kept so onDismiss can delete them; a cancelled capture removes its own file
     * straight away.
     */
    private final List<File> mGeneratedFiles = new ArrayList<>();
    private boolean mDateSelected = false;
    PermissionsCreateListener mListener;
    /**
     * Remaining quotas for the selected user, replaced by each successful availability reply and
     * reset to a new object when that request fails; checkCreateButton compares the requested
     * amount against it.
     */
    private PermissionUserAvailableDays mPermissionUserAvailableDays = new PermissionUserAvailableDays();
    /**
     * The permission under construction: its type, dates, times, reasons and consumed amounts are
     * written by the view handlers and read when validating, counting and sending.
     */
    Permission permission;
    /**
     * All users passed to newInstance, offered while holidays is the type or before the type
     * buttons are bound; hiredUsers holds those that are neither self-employed nor external and is
     * offered for every other type.
     */
    private List<User> users = new ArrayList<>();
    private List<User> hiredUsers = new ArrayList<>();

    /**
     * Builds the fragment with both dates at today and splits the users into the full list and the
     * hired list. Example: of three users where one is self-employed, hiredUsers gets the other
     * two.
     */
    public static PermissionsAdminCreateFragment newInstance(PermissionsCreateListener listener, List<User> users) {
        PermissionsAdminCreateFragment fragment = new PermissionsAdminCreateFragment();
        fragment.mListener = listener;
        fragment.permission = new Permission();
        // Both ends start at today, so a new form already holds a one-day range; onViewCreated
        // sets today again through the setters to fill the labels.
        fragment.permission.from = CalendarDay.today().getDate();
        fragment.permission.to = CalendarDay.today().getDate();
        fragment.users = users;
        fragment.hiredUsers = new ArrayList<>();
        for (User user: fragment.users){
            if (!user.selfEmployed && !user.externalEmployee){
                fragment.hiredUsers.add(user);
            }
        }
        return fragment;
    }

    /**
     * Callbacks to the host: onPermissionCreatedOk after any create call returns success, and
     * onCloseClick from either close control and from onDismiss.
     */
    public interface PermissionsCreateListener {
        void onPermissionCreatedOk( PermissionsAdminCreateFragment fragment);
        void onCloseClick(PermissionsAdminCreateFragment permissionsFragment);
    }

    /**
     * Loads the selected user's unused days and hours for the current calendar year and updates
     * the label for the current type. A failed request clears the figures. Unparsable answers are
     * ignored, so the previous figures stay.
     */
    public void requestAvailableDays() {
        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    // Figures change only when success is true; any other reply keeps the old
                    // figures and labels.
                    if (jsonRespuesta.optBoolean("success")){
                        mPermissionUserAvailableDays = JSONParser.parsePermissionUserAvailableDays(jsonRespuesta);
                        // The quota object is stamped with the id of the user selected when the
                        // reply arrives.
                        mPermissionUserAvailableDays.userId = mSelectedUser.id;
                        checkCreateButton();
                        // Only holidays, personal days and extra hours compensation have a quota
                        // label; for other types the label keeps what selectorClick set. Extra
                        // hours are clamped at zero for display, so -1.5 unused hours shows as 0.
                        if (permission.isHolidaysRequest()) {
                            tvRequestedDaysLabel.setText(String.format(getString(R.string.create_permission_available_days_num), mPermissionUserAvailableDays.unusedHolidaysRequestDays));
                        } else if (permission.isPersonalDayPermission()) {
                            tvRequestedDaysLabel.setText(String.format(getString(R.string.create_permission_available_days_num), mPermissionUserAvailableDays.unusedPersonalDays));
                        } else if (permission.isExtraHoursCompensation()) {
                            tvRequestedDaysLabel.setText(String.format(getString(R.string.create_permission_available_days_num_f), Math.max(0.0, mPermissionUserAvailableDays.unusedExtraHourCompensationHours)));

                        }
                    }
                    if (mSelectedUser.selfEmployed || mSelectedUser.externalEmployee){
                        tvRequestedDaysLabel.setText(R.string.self_employed);
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                mPermissionUserAvailableDays = new PermissionUserAvailableDays();
                try {
                    checkCreateButton();
                } catch (Exception e) {
                }
            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);
        // The year comes from the device's current date, so quotas are those of the current
        // calendar year whatever dates are chosen.
        httpClient.adminAvailablePermissionDays(mSelectedUser.id, Calendar.getInstance().get(Calendar.YEAR));

    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true for the permission no view is built and null is
        // returned.
        if (closedAfterProcessEnd(permission))
            return null;
        return bindPermission(inflater, container);
    }

    /**
     * Inflates the form and wires every control to the shared permission object. The click and
     * change handlers set up here run only after this method returns, when every field below has
     * been assigned; refreshUserOptions is the one call that runs now.
     */
    private View bindPermission(LayoutInflater inflater, @Nullable ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_admin_permissions_create, container, false);
        // Both close controls only notify the listener; closing the dialog is left to it.
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> mListener.onCloseClick(this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> mListener.onCloseClick(this));

        // tvAvailableDays and tvRequestedDaysLabel are looked up by the same id, so they refer to
        // one view: text and colour set through either name show on that single label.
        tvAvailableDays = (TextView)view.findViewById(R.id.tv_admin_permissions_create_available_days1);
        tvAvailableDays.setVisibility(View.GONE);
        tvDateTo = (TextView)view.findViewById(R.id.tv_admin_permissions_create_date_to);
        tvDateFrom = (TextView)view.findViewById(R.id.tv_admin_permissions_create_date_from);

        tvTitle = (TextView) view.findViewById(R.id.tv_admin_permissions_create_title);
        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        tvRequestedDaysLabel = (TextView) view.findViewById(R.id.tv_admin_permissions_create_available_days1);
        tvRequestedDays = (TextView) view.findViewById(R.id.tv_admin_permissions_create_available_days_value);

        // Calendario
        gymupCalendarFrom = (GymupCalendar) view.findViewById(R.id.v_admin_permissions_create_calendar_from);
        gymupCalendarTo = (GymupCalendar) view.findViewById(R.id.v_admin_permissions_create_calendar_to);
        gymupCalendarFrom.setDecorateSelectedWeek(false);
        gymupCalendarTo.setDecorateSelectedWeek(false);

        // Entrenador
        mIvAvatar = (RoundedImageView) view.findViewById(R.id.iv_admin_permissions_create_user_avatar);
        mTvUser = (TextView) view.findViewById(R.id.tv_admin_permissions_create_user);
        mTvUserArrow = (TextView) view.findViewById(R.id.tv_admin_permissions_create_user_arrow);
        mVgUser = (ViewGroup) view.findViewById(R.id.la_admin_permissions_create_user_selector);
        mVgUserOptions = (ViewGroup) view.findViewById(R.id.la_admin_permissions_create_user_selector_options);
        // btHolidays is still null here, so refreshUserOptions lists every user; the list is
        // rebuilt for the chosen type once a type button is tapped.
        refreshUserOptions(getLayoutInflater());

        // Opens the end calendar on the stored end date, or today when none is stored, and closes
        // the start calendar, so at most one calendar shows; both time pickers are collapsed and
        // the keyboard hidden first.
        tvDateTo.setOnClickListener(v -> {
            hideKeyboard();
            timeEnd.collapse();
            timeStart.collapse();
            gymupCalendarTo.setTag(v);
            gymupCalendarTo.setCurrentDate(permission.to == null ? new Date() : permission.to);
            view.findViewById(R.id.iv_admin_permissions_create_triangle_to).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_admin_permissions_create_calendar_container_to).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_admin_permissions_create_triangle_from).setVisibility(View.GONE);
            view.findViewById(R.id.la_admin_permissions_create_calendar_container_from).setVisibility(View.GONE);

            // postDelayed with a zero delay queues the scroll to run after this click handler
            // returns instead of during it, so it happens once the calendar has been made visible.
            NestedScrollView scrollView=(NestedScrollView) getView().findViewById(R.id.sv);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            },0);
        });

        // Same steps for the start calendar, which opens on the stored start date and closes the
        // end calendar.
        tvDateFrom.setOnClickListener(v -> {
            hideKeyboard();
            timeEnd.collapse();
            timeStart.collapse();
            gymupCalendarFrom.setTag(v);
            gymupCalendarFrom.setCurrentDate(permission.from == null ? new Date() : permission.from);
            view.findViewById(R.id.iv_admin_permissions_create_triangle_from).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_admin_permissions_create_calendar_container_from).setVisibility(View.VISIBLE);
            view.findViewById(R.id.iv_admin_permissions_create_triangle_to).setVisibility(View.GONE);
            view.findViewById(R.id.la_admin_permissions_create_calendar_container_to).setVisibility(View.GONE);

            NestedScrollView scrollView=(NestedScrollView) getView().findViewById(R.id.sv);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            },0);
        });

        // Tapping a calendar container closes it together with its pointer triangle.
        view.findViewById(R.id.la_admin_permissions_create_calendar_container_from).setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            view.findViewById(R.id.iv_admin_permissions_create_triangle_from).setVisibility(View.GONE);

        });
        view.findViewById(R.id.la_admin_permissions_create_calendar_container_to).setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            view.findViewById(R.id.iv_admin_permissions_create_triangle_to).setVisibility(View.GONE);
        });

        // A tapped day becomes the start date unless it is in the "closed" special days list; a
        // closed day is ignored and leaves both dates as they were.
        gymupCalendarFrom.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay d, boolean selected) {
                // Formatting to yyyy-MM-dd and parsing back gives that day at local midnight, so
                // the contains check, which uses Date.equals, compares whole days rather than
                // exact instants. If parsing fails, datetime keeps the current moment.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                String date = dateformat.format(d.getCalendar().getTime());
                Date datetime = new Date();

                try {
                    datetime = dateformat.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // specialDays must hold a "closed" list by the time a day is tapped; it is loaded
                // in onViewCreated.
                if (!specialDays.get("closed").contains(datetime)) {
                    setDateFrom(d, view);
                    mDateSelected = true;
                }
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay d) {

            }
        });
        // Same rule for the end date: closed days are ignored, other days go to setDateTo.
        gymupCalendarTo.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay d, boolean selected) {
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

                String date = dateformat.format(d.getCalendar().getTime());
                Date datetime = new Date();

                try {
                    datetime = dateformat.parse(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (!specialDays.get("closed").contains(datetime)) {
                    setDateTo(d, view);
                    mDateSelected = true;
                }
            }

            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay d) {

            }
        });

        btCreate = view.findViewById(R.id.bt_admin_permissions_create_create);
        NestedScrollView scrollView=(NestedScrollView) view.findViewById(R.id.sv);

        timeStart = view.findViewById(R.id.time_admin_permissions_create_start);
        timeEnd = view.findViewById(R.id.time_admin_permissions_create_end);
        laCause = view.findViewById(R.id.la_admin_permissions_create_cause);
        laCause.setVisibility(View.GONE);

        // etCause and etRequestReasons below are looked up by the same id, so one EditText carries
        // both watchers: typing sets permission.reasons and rechecks the button, and also sets
        // permission.requestReasons.
        etCause = (TextView) view.findViewById(R.id.et_admin_permissions_create_requested_cause);
        etCause.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // reasons is what createPLP and createTI send, and what checkCreateButton requires
                // for those two types.
                permission.reasons = s.toString();
                checkCreateButton();
            }
        });

        // Runs after every layout pass of the dialog's view tree: while the start picker is
        // expanded the form stays scrolled to the bottom, and when both pickers are expanded the
        // end picker is collapsed.
        timeStart.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!timeStart.isCollapsed()) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
            if (!timeStart.isCollapsed() && !timeEnd.isCollapsed()) {
                timeEnd.collapse();
            }
        });
        // Second layout listener on the same tree: while the end picker is expanded it
        // smooth-scrolls to a vertical offset equal to the scroll view's height, bringing the
        // picker into sight.
        timeStart.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!timeEnd.isCollapsed()) {
                scrollView.smoothScrollTo(0, scrollView.getHeight());
            }
        });

        // Each time change stores HH:mm both in start, sent by the create calls, and in
        // permission.start, read by updateConsumedDays for extra hours; then the amount is
        // recounted and the button rechecked. Example: choosing 9:05 stores "09:05".
        timeStart.setOnTimeChangeListener(calendar -> {
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            start = time.format(calendar.getTime());
            permission.start = start;

            updateConsumedDays();
            checkCreateButton();
        });

        // End time mirrors the start handler, filling end and permission.end.
        timeEnd.setOnTimeChangeListener(calendar -> {
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            end = time.format(calendar.getTime());
            permission.end = end;

            updateConsumedDays();
            checkCreateButton();
        });

        etRequestReasons = (EditText) view.findViewById(R.id.et_admin_permissions_create_requested_cause);
        // Only the watcher added through etCause exists yet, so this initial text is copied into
        // permission.reasons and the button is rechecked; the requestReasons watcher is attached
        // afterwards.
        etRequestReasons.setText(permission.requestReasons);
        etRequestReasons.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                permission.requestReasons = s.toString();
            }
        });

        laActionButtons = (ViewGroup) view.findViewById(R.id.la_admin_permissions_create_buttons);
        // Sends the create request for the selected type button; with no type button selected
        // nothing is sent.
        btCreate.setOnClickListener(v -> {
            if (btHolidays.isSelected()) {
                createHR();
            } else if (btPd.isSelected()) {
                createPD();
            } else if (btPlp.isSelected()) {
                createPLP();
            } else if (btEhc.isSelected()) {
                createEhc();
            } else if (btTI.isSelected()) {
                createTI();
            }
        });

        tvType = (TextView) view.findViewById(R.id.tv_admin_permissions_create_type);
        tvArrow = (TextView) view.findViewById(R.id.tv_admin_permissions_create_arrow);
        laOptions = (ViewGroup) view.findViewById(R.id.la_admin_permissions_create_options);

        btHolidays = (CustomButton) view.findViewById(R.id.bt_admin_permissions_create_holidays);
        btPlp = (CustomButton) view.findViewById(R.id.bt_admin_permissions_create_plp);
        btPd = (CustomButton) view.findViewById(R.id.bt_admin_permissions_create_pd);
        btTI = (CustomButton) view.findViewById(R.id.bt_admin_permissions_create_ti);
        btEhc = (CustomButton) view.findViewById(R.id.bt_admin_permissions_create_ehc);
        laHeader = (ViewGroup) view.findViewById(R.id.la_admin_permissions_create_header);
        vSeparator = view.findViewById(R.id.v_admin_permissions_create_separator);

        // The header toggles the type list; choosing a type also goes through selectorClick, which
        // applies that type as the list closes.
        laHeader.setOnClickListener(v -> selectorClick());

        // Personal day: the selection is set before selectorClick so that call applies this type;
        // the user list is rebuilt with hired users only, and a self-employed or external user
        // chosen earlier is cleared because the list no longer offers them.
        btPd.setOnClickListener(v -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(false);
            btPd.setSelected(true);
            btEhc.setSelected(false);
            btTI.setSelected(false);
            selectorClick();
            refreshUserOptions(getLayoutInflater());
            if (mSelectedUser != null && (mSelectedUser.selfEmployed || mSelectedUser.externalEmployee)){
                mSelectedUser = null;
                mTvUser.setText(R.string.select_user);
                mIvAvatar.setImageResource(R.drawable.staff_default_user);
            }

        });
        // Temporary incapacitation: same steps as personal day, including clearing a self-employed
        // or external user.
        btTI.setOnClickListener(v -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(false);
            btPd.setSelected(false);
            btEhc.setSelected(false);
            btTI.setSelected(true);
            selectorClick();
            refreshUserOptions(getLayoutInflater());
            if (mSelectedUser != null && (mSelectedUser.selfEmployed || mSelectedUser.externalEmployee)){
                mSelectedUser = null;
                mTvUser.setText(R.string.select_user);
                mIvAvatar.setImageResource(R.drawable.staff_default_user);
            }
        });
        // Holidays keeps the current user, because its list includes every user.
        btHolidays.setOnClickListener(v -> {
            btHolidays.setSelected(true);
            btPlp.setSelected(false);
            btPd.setSelected(false);
            btEhc.setSelected(false);
            btTI.setSelected(false);
            selectorClick();
            refreshUserOptions(getLayoutInflater());
        });
        // Paid leave: same steps as personal day.
        btPlp.setOnClickListener(v -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(true);
            btPd.setSelected(false);
            btEhc.setSelected(false);
            btTI.setSelected(false);
            selectorClick();
            refreshUserOptions(getLayoutInflater());
            if (mSelectedUser != null && (mSelectedUser.selfEmployed || mSelectedUser.externalEmployee)){
                mSelectedUser = null;
                mTvUser.setText(R.string.select_user);
                mIvAvatar.setImageResource(R.drawable.staff_default_user);
            }
        });
        // Extra hours compensation: same steps as personal day.
        btEhc.setOnClickListener(v -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(false);
            btPd.setSelected(false);
            btEhc.setSelected(true);
            btTI.setSelected(false);
            selectorClick();
            refreshUserOptions(getLayoutInflater());
            if (mSelectedUser != null && (mSelectedUser.selfEmployed || mSelectedUser.externalEmployee)){
                mSelectedUser = null;
                mTvUser.setText(R.string.select_user);
                mIvAvatar.setImageResource(R.drawable.staff_default_user);
            }
        });

        // The time pickers and the documents stay hidden until selectorClick applies a type that
        // uses them.
        timeStart.setVisibility(View.GONE);
        timeEnd.setVisibility(View.GONE);
        view.findViewById(R.id.la_admin_permissions_create_documents).setVisibility(View.GONE);
        checkCreateButton();

        // Adds the first empty document row; each attached file appends another, so a free row
        // follows the last attached document.
        addDocumentItem(view);

        // Tapping the form background closes both calendars; the lookups run on the tapped form
        // view, so the calendars must sit inside it.
        view.findViewById(R.id.la_admin_permissions_create_form).setOnClickListener(v -> {
            v.findViewById(R.id.iv_admin_permissions_create_triangle_to).setVisibility(View.GONE);
            v.findViewById(R.id.la_admin_permissions_create_calendar_container_to).setVisibility(View.GONE);
            v.findViewById(R.id.iv_admin_permissions_create_triangle_from).setVisibility(View.GONE);
            v.findViewById(R.id.la_admin_permissions_create_calendar_container_from).setVisibility(View.GONE);
        });

        // A ColorStateList with one empty state set matches every state, so the triangle keeps the
        // principal colour whatever its state.
        view.findViewById(R.id.iv_admin_permissions_create_triangle_from).setBackgroundTintList(new ColorStateList(
                new int[][]{new int[0]},
                new int[]{ContextResourceHelper.getPrincipalColor(getContext())}

        ));

        view.findViewById(R.id.iv_admin_permissions_create_triangle_to).setBackgroundTintList(new ColorStateList(
                new int[][]{new int[0]},
                new int[]{ContextResourceHelper.getPrincipalColor(getContext())}
        ));

        return view;
    }

    /**
     * Needs a MainActivity host, because of the cast, and a built view, whose window token is used
     * to hide the soft keyboard.
     */
    @Override
    protected void hideKeyboard() {
        ((MainActivity)getActivity()).hideSystemUI();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Stores and shows the end date as dd/MM/yyyy and closes its calendar. When the start now lies
     * after it, setDateFrom moves the start to the same day and does the recheck and recount
     * itself; otherwise they run here. Example: start on the 15th, picking the 10th as end sets
     * both to the 10th.
     */
    private void setDateTo(CalendarDay date, View v) {
        Calendar selectedDay = Calendar.getInstance();
        date.copyTo(selectedDay);

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        tvDateTo.setText(df.format(selectedDay.getTime()));

        v.findViewById(R.id.la_admin_permissions_create_calendar_container_to).setVisibility(View.GONE);
        v.findViewById(R.id.iv_admin_permissions_create_triangle_to).setVisibility(View.GONE);
        permission.to = selectedDay.getTime();
        tvDateTo.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));
        if (permission.from.compareTo(permission.to) > 0) {
            setDateFrom(date, getView());
        } else {
            checkCreateButton();
            updateConsumedDays();
        }
    }

    /**
     * Mirror of setDateTo: picking a start after the end moves the end to the same day through
     * setDateTo. Example: end on the 5th, picking the 8th as start sets both to the 8th.
     */
    private void setDateFrom(CalendarDay date, View v) {
        Calendar selectedDay = Calendar.getInstance();
        date.copyTo(selectedDay);

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        tvDateFrom.setText(df.format(selectedDay.getTime()));

        v.findViewById(R.id.la_admin_permissions_create_calendar_container_from).setVisibility(View.GONE);
        v.findViewById(R.id.iv_admin_permissions_create_triangle_from).setVisibility(View.GONE);
        permission.from = selectedDay.getTime();
        tvDateFrom.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));
        if (permission.from.compareTo(permission.to) > 0) {
            setDateTo(date, getView());
        } else {
            checkCreateButton();
            updateConsumedDays();
        }
    }

    /**
     * Appends one document row to the documents container. The row's tag under R.id.document holds
     * its Document once a file is attached, and the delete, click and title handlers all key off
     * that tag.
     */
    void addDocumentItem(View rootView) {
        ViewGroup vItem = (ViewGroup) getLayoutInflater().inflate(R.layout.item_permission_document, null, false);
        ViewGroup laDocuments = (ViewGroup) rootView.findViewById(R.id.la_admin_permissions_create_documents);
        // Deleting drops the row's document from docsToAdd, when it has one, so it is no longer
        // sent, and removes the row.
        vItem.findViewById(R.id.bt_item_permission_document_delete).setOnClickListener(v -> {
            Document document = (Document) vItem.getTag(R.id.document);
            if (document != null) {
                docsToAdd.remove(document.id);
            }
            laDocuments.removeView(vItem);
        });
        vItem.setOnClickListener(v -> {
            if (vItem.getTag(R.id.document) == null) {//Si ya se ha introducido documento en este item, no hago nada
                // Remembering the row lets _onActivityResult attach the picked file to it; images
                // and PDFs are the accepted types.
                mCurrentDocumentItem = vItem;
                openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
            }
        });
        EditText tvDocumentTitle = (EditText) vItem.findViewById(R.id.tv_item_permission_document_title);
        tvDocumentTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Renaming takes effect only once a file is attached; the title becomes the
                // document name sent as file_name, and putting it under the same id replaces the
                // existing entry.
                Document document = (Document) vItem.getTag(R.id.document);
                if (document == null) {
                    return;
                }
                document.name = s.toString();
                docsToAdd.put(document.id, document);
            }
        });
        laDocuments.addView(vItem);
    }

    /**
     * Shows the amount the current dates or times request and stores it in permission: hours for
     * extra hours compensation, whole days otherwise. Missing dates or an end before the start
     * show 0 and send no request.
     */
    public void updateConsumedDays() {
        if (permission.from == null || permission.to == null) {
            tvRequestedDays.setText(String.valueOf(0));
            return;
        }
        if (permission.to.getTime() < permission.from.getTime()) {
            tvRequestedDays.setText(String.valueOf(0));
            return;
        }
        if (permission.isExtraHoursCompensation()) {
            long difference = 0;
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                // Both times are parsed onto the same base day, so their difference is the span in
                // milliseconds; a missing or unparsable time leaves it at 0.
                difference = (simpleDateFormat.parse(permission.end).getTime() - simpleDateFormat.parse(permission.start).getTime());
            } catch (Exception e) {
            }
            // The display drops trailing zeros. Example: 09:00 to 11:30 is 2.5 h; "%.2f" gives
            // "2.50", which equals "2.5" plus "0", so "2.5" is shown. 3 h gives "3.00", shown as
            // "3"; 1.75 h stays "1.75". An end before the start gives a negative figure, which
            // checkCreateButton rejects.
            float hoursConsumed = (float) difference / (60f * 60f * 1000f);
            permission.hoursConsumedByPermission = hoursConsumed;
            String formattedHoursConsumed = String.format(Locale.US, "%.2f", hoursConsumed);
            String hoursConsumedOneDecimal = String.format(Locale.US, "%.1f", hoursConsumed);
            if (formattedHoursConsumed.endsWith(".00")) {
                formattedHoursConsumed = formattedHoursConsumed.replace(".00", "");
            }else if (formattedHoursConsumed.equals(hoursConsumedOneDecimal + "0")){
                formattedHoursConsumed = hoursConsumedOneDecimal;
            }
            tvRequestedDays.setText(formattedHoursConsumed);
        } else {
            long difference = permission.to.getTime() - permission.from.getTime();
            // Counts days inclusively: the 24 h blocks between the two dates, plus one.
            // Example: the 10th to the 12th at the same time of day is 48 h, so 48 / 24 + 1 = 3,
            // and the same date gives 1. Rounding absorbs the hour gained or lost at a
            // daylight-saving change. This local figure is shown until the server answer below
            // replaces it.
            int days = (int) Math.round(difference / (1000d * 60 * 60) / 24) + 1;
            tvRequestedDays.setText(String.valueOf(days));

            permission.daysConsumedByPermission = days;
        }
        // Códigos de tipo de permiso esperados por el servidor
        int type = 1;
        // Maps the selected button to the server code: holidays 1, temporary incapacitation 2,
        // paid leave 3, personal day 4, extra hours compensation 5. With no type selected the
        // holidays code 1 is sent.
        if (!btHolidays.isSelected()) {
            if (btPd.isSelected()) {
                type = 4;
            } else if (btPlp.isSelected()) {
                type = 3;
            } else if (btEhc.isSelected()) {
                type = 5;
            } else if (btTI.isSelected()) {
                type = 2;
            }
        }
        // Each call takes the next number, and shouldAbort reports true for this request once a
        // later call has changed the counter.
        final int request = ++consumedDaysRequests;
        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return request != consumedDaysRequests;
            }

            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    // The server count replaces the local one, on screen (except for extra hours
                    // compensation, which keeps its hours) and in daysConsumedByPermission, and
                    // the button is then checked again against the quota. A failed request or an
                    // answer without "days" leaves the local count in place.
                    if (!permission.isExtraHoursCompensation()) {
                        tvRequestedDays.setText(String.valueOf((jsonRespuesta.get("days"))));
                    }
                    permission.daysConsumedByPermission = jsonRespuesta.getInt("days");
                    checkCreateButton();
                } catch (Exception e) {
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {

            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);
        httpClient.days_consumed_by_permission(type, permission.from, permission.to);
    }

    /**
     * Sends the selected user's holidays range as yyyy-MM-dd strings. Success is reported to the
     * listener; a server refusal shows its first error message, a reply that is not JSON toasts
     * the exception message, and a request failure toasts the error text.
     */
    public void createHR() {
        List<String[]> holidaysRequests = new ArrayList<>();


        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                // The progress dialog opened here is closed on both the finished and the failed
                // path.
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    // optBoolean with a false default treats a missing or non-boolean "success" as
                    // a refusal and routes it to showCreateError.
                    if (jsonRespuesta.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsAdminCreateFragment.this);

                    } else {
                        showCreateError(jsonRespuesta);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // Any exception from hiding the dialog or showing the toast is swallowed.
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);
        // Only the dates are sent for holidays; times, reasons and documents are not.
        httpClient.adminCreateHolidaysRequests(mSelectedUser.id, new SimpleDateFormat("yyyy-MM-dd").format(permission.from), new SimpleDateFormat("yyyy-MM-dd").format(permission.to));
    }

    /**
     * Shows the first entry of error.errors from the reply in an alert. A missing error object or
     * a missing or empty errors array throws inside the try and leaves the generic message.
     * Example: {"error":{"errors":["Overlap"]}} shows "Overlap".
     */
    private void showCreateError(JSONObject jsonResponse) {
        String errorMessage = "Error de operacion";
        try {
            JSONArray errorsArray = jsonResponse.optJSONObject("error").optJSONArray("errors");
            errorMessage = errorsArray.getString(0);
        } catch (Exception e) {
        }

        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as createHR, calling the personal day endpoint with the selected user and
     * yyyy-MM-dd dates.
     */
    public void createPD() {
        List<String[]> personalDaysRequests = new ArrayList<>();
        personalDaysRequests.add(new String[]{new SimpleDateFormat("yyyy-MM-dd").format(permission.from), new SimpleDateFormat("yyyy-MM-dd").format(permission.to)});
        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    if (jsonRespuesta.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsAdminCreateFragment.this);
                    } else {
                        showCreateError(jsonRespuesta);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);

        httpClient.adminCreatePersonalDayPermission(mSelectedUser.id, new SimpleDateFormat("yyyy-MM-dd").format(permission.from), new SimpleDateFormat("yyyy-MM-dd").format(permission.to));

    }

    /**
     * Paid leave request: every entry in docsToAdd becomes a map with the file Uri, its name and
     * file_status "add", sent with the Date range, the HH:mm start and end (null if never set) and
     * the reasons. HashMap iteration gives the files no fixed order.
     */
    public void createPLP() {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Document document : docsToAdd.values()) {
            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("file", Uri.parse(document.url));
            // The name is the row's title, filled with the file name when the file was attached
            // and changed by later edits.
            fileMap.put("file_name", document.name);
            fileMap.put("file_status", "add");
            files.add(fileMap);
        }
        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    if (jsonRespuesta.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsAdminCreateFragment.this);
                    } else {
                        showCreateError(jsonRespuesta);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);
        httpClient.adminCreatePaidLeavePermission(mSelectedUser.id, permission.from, permission.to, start, end, permission.reasons, files);
    }

    /**
     * Temporary incapacitation request, built the same way as createPLP but sent to its own
     * endpoint.
     */
    public void createTI() {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Document document : docsToAdd.values()) {
            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("file", Uri.parse(document.url));
            fileMap.put("file_name", document.name);
            fileMap.put("file_status", "add");
            files.add(fileMap);
        }
        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    if (jsonRespuesta.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsAdminCreateFragment.this);
                    } else {
                        showCreateError(jsonRespuesta);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);
        httpClient.adminCreateTemporaryIncapacitation(mSelectedUser.id, permission.from, permission.to, start, end, permission.reasons, files);
    }
    /**
     * Extra hours compensation sends only the start date and the two times; the end date is not
     * used, which matches the hidden end row that selectorClick sets for this type. The reply is
     * handled as in createHR.
     */
    public void createEhc() {
        HttpClient.HttpClientListener httpClientListener = new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                showProgressDialog(false);
                try {
                    JSONObject jsonRespuesta = new JSONObject(response);
                    if (jsonRespuesta.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsAdminCreateFragment.this);
                    } else {
                        showCreateError(jsonRespuesta);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        };
        HttpClient httpClient = new HttpClient(httpClientListener);
        httpClient.adminCreateEhc(mSelectedUser.id, permission.from, start, end);
    }

    /**
     * Toggles the type list. Opening only shows the options. Closing, by a type button or a second
     * header tap, first resets every type-dependent view to a base state, then applies the
     * selected button's type, texts, colours and extra fields.
     */
    private void selectorClick() {
        if (laOptions.getVisibility() == View.GONE) {//Mostrar opciones
            tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
            laOptions.setVisibility(View.VISIBLE);
        } else {//Seleccionar una opcion
            // Base state: quota row hidden, short button margin, end row shown, times, cause and
            // documents hidden, start label reset. Each type branch below turns on only what it
            // needs.
            getView().findViewById(R.id.la_admin_permissions_create_available_days).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) laActionButtons.getLayoutParams()).setMargins(0, (int) getResources().getDimension(R.dimen.edit_permission_hr_action_buttons_margin_top), 0, 0);
            getView().findViewById(R.id.la_admin_permissions_create_date_to).setVisibility(View.VISIBLE);
            TextView tvInfo = (TextView) getView().findViewById(R.id.tv_admin_permissions_create_available_days0);
            tvInfo.setText(R.string.create_permission_available_days_empty);
            timeStart.setVisibility(View.GONE);
            timeEnd.setVisibility(View.GONE);
            laCause.setVisibility(View.GONE);
            getView().findViewById(R.id.la_admin_permissions_create_documents).setVisibility(View.GONE);
            TextView tvDateFromLabel = (TextView) getView().findViewById(R.id.tv_admin_permissions_create_date_from_label);
            tvDateFromLabel.setText(R.string.from_date_asterisk);
            tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            laOptions.setVisibility(View.GONE);
            // Holidays and personal days show the matching unused-day quota from the last
            // availability reply; paid leave and temporary incapacitation show the label with 0
            // plus the cause, times and documents.
            if (btHolidays.isSelected()) {
                tvRequestedDaysLabel.setText(String.format(getString(R.string.create_permission_available_days_num), mPermissionUserAvailableDays.unusedHolidaysRequestDays));
                getView().findViewById(R.id.la_admin_permissions_create_available_days).setVisibility(View.VISIBLE);
                permission.type = Permission.TYPE_HOLIDAYS_REQUEST;
                tvType.setText(R.string.holidays);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
            } else if (btPlp.isSelected()) {
                permission.type = Permission.TYPE_PAID_LEAVE_PERMISSION;
                tvType.setText(R.string.paid_leave_permission);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                tvAvailableDays.setText(String.format(getString(R.string.create_permission_available_days_num), 0));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
                laCause.setVisibility(View.VISIBLE);
                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.la_admin_permissions_create_documents).setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) laActionButtons.getLayoutParams()).setMargins(0, (int) getResources().getDimension(permission.isPaidLeavePermission() ? R.dimen.edit_permission_plp_action_buttons_margin_top : R.dimen.edit_permission_hr_action_buttons_margin_top), 0, 0);
            } else if (btPd.isSelected()) {
                tvRequestedDaysLabel.setText(String.format(getString(R.string.create_permission_available_days_num), mPermissionUserAvailableDays.unusedPersonalDays));
                getView().findViewById(R.id.la_admin_permissions_create_available_days).setVisibility(View.VISIBLE);
                permission.type = Permission.TYPE_PERSONAL_DAY;
                tvType.setText(R.string.personal_days);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
            } else if (btEhc.isSelected()) {
                tvRequestedDaysLabel.setText(String.format(getString(R.string.create_permission_available_days_num_f), Math.max(0.0, mPermissionUserAvailableDays.unusedExtraHourCompensationHours)));
                getView().findViewById(R.id.la_admin_permissions_create_available_days).setVisibility(View.VISIBLE);
                permission.type = Permission.TYPE_EXTRA_HOURS_COMPENSATION;
                tvType.setText(R.string.free_hours);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_ehc_icon_color));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_ehc_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.extra_hours);
                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.la_admin_permissions_create_date_to).setVisibility(View.GONE);
                tvDateFromLabel.setText(R.string.date_asterisk);
            }  else if (btTI.isSelected()) {
                permission.type = Permission.TYPE_TEMPORARY_INCAPACITATION;
                tvType.setText(R.string.temporary_incapacitation);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.rosy_pink));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                tvAvailableDays.setText(String.format(getString(R.string.create_permission_available_days_num), 0));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.rosy_pink));
                tvAvailableDays.setVisibility(View.VISIBLE);
                laCause.setVisibility(View.VISIBLE);
                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.la_admin_permissions_create_documents).setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) laActionButtons.getLayoutParams()).setMargins(0, (int) getResources().getDimension(permission.isPaidLeavePermission() ? R.dimen.edit_permission_plp_action_buttons_margin_top : R.dimen.edit_permission_hr_action_buttons_margin_top), 0, 0);
            } else {
                // With no button selected the type is cleared, which keeps the create button
                // disabled.
                permission.type = null;
                tvType.setText(R.string.select_permission_type);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_unselected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.permission_type_unselected_line_bgcolor));
                tvAvailableDays.setVisibility(View.GONE);
            }
        }
        // Both run whether the list was opened or closed, so opening the list also starts a
        // days-consumed request.
        checkCreateButton();
        updateConsumedDays();
    }

    /**
     * Colours the button for the current type and enables it only when a user, a type and an
     * ordered date range are set and the requested amount fits the quota. Self-employed and
     * external users skip every quota check; paid leave and temporary incapacitation have no quota
     * but need a non-empty reason.
     */
    private void checkCreateButton() {
        ContextResourceHelper.prepareCustomButton(getContext(), btCreate, ContextCompat.getColor(getContext(), getPermissionColorResId()));
        // && binds tighter than ||, so the quota group is an alternative to the two user flags,
        // and the conditions after the group apply in every case. Example: holidays with 2 unused
        // days allows 1 or 2 requested days but not 0 or 3; extra hours with 4.0 unused hours
        // allows 2.5 but not 0 or 4.5.
        boolean enabled = (mSelectedUser != null && mSelectedUser.externalEmployee || mSelectedUser != null && mSelectedUser.selfEmployed || ( //Para el resto de peticiones...
                (!permission.isPersonalDayPermission() || (permission.daysConsumedByPermission <= mPermissionUserAvailableDays.unusedPersonalDays && permission.daysConsumedByPermission > 0)) && //O todos los días consumidos menor a los disponibles
                        (!permission.isHolidaysRequest() || (permission.daysConsumedByPermission <= mPermissionUserAvailableDays.unusedHolidaysRequestDays && permission.daysConsumedByPermission > 0)) &&
                        (!permission.isExtraHoursCompensation() || ((permission.hoursConsumedByPermission > mPermissionUserAvailableDays.unusedExtraHourCompensationHours || permission.hoursConsumedByPermission <= 0) == false))))
                && mSelectedUser != null
                && !TextUtils.isEmpty(permission.type)
                && permission.from != null
                && permission.to != null
                && permission.from.getTime() <= permission.to.getTime();

        if (permission.isPaidLeavePermission() || permission.isTemporaryIncapacitation()) {
            // Example: paid leave with an empty cause keeps the button disabled even when every
            // other condition holds.
            enabled = enabled && !TextUtils.isEmpty(permission.reasons);
        }
        btCreate.setEnabled(enabled);
        btCreate.setTextColor(getResources().getColor(enabled ? R.color.white : R.color.disabled_bt_text_color));
    }

    /**
     * Runs after bindPermission: tags each calendar with its date label, then sets both dates to
     * today through the setters, which fills the labels and runs the first check and count.
     * specialDays is read only by the calendar listeners, so loading it afterwards is enough.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        gymupCalendarFrom.setTag(tvDateFrom);
        gymupCalendarTo.setTag(tvDateTo);
        setDateFrom(CalendarDay.today(), getView());
        setDateTo(CalendarDay.today(), getView());

        specialDays = ContextResourceHelper.getSpecialDays(getContext());
    }

    /**
     * Tells the listener the dialog closed, then deletes every camera file recorded in
     * mGeneratedFiles; failures to delete are ignored.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
        for (File file : mGeneratedFiles) {
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a retained instance, clearing the dismiss message keeps the dialog's teardown from
     * reporting a dismissal, so onDismiss does not run when only the view is being destroyed.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Handles the document or camera chooser result. A result with a data Uri is a picked file;
     * one without is treated as a camera capture, whose file is re-encoded and recorded for
     * deletion on dismiss. A cancelled result deletes a pending camera file.
     */
    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else {
                    // The capture is rewritten in place before use, and its Uri then comes from
                    // mDocumentUri.
                    processCameraImage();
                    if (mDocumentFile != null) mGeneratedFiles.add(mDocumentFile);
                    uri = mDocumentUri;
                }
                Document document = (Document) mCurrentDocumentItem.getTag(R.id.document);
                if (document == null) {
                    document = new Document();
                    // A new document gets the negated current time as id: negative, and distinct
                    // from picks made in other milliseconds.
                    document.id = -System.currentTimeMillis();
                }
                document.url = uri.toString();
                docsToAdd.put(document.id, document);
                mCurrentDocumentItem.setTag(R.id.document, document);
                Log.i(TAG, "Uri: " + uri.toString());
                ContentResolver cR = getContext().getContentResolver();

                // If the resolver knows no type, getType returns null and the equals call below
                // throws; the Throwable catch then leaves the row without a thumbnail, and the row
                // is still filled after it.
                document.type = cR.getType(uri);
                String name = UriHelper.composeFileNameFromUri(getContext(), uri);

                try {
                    Bitmap bitmap = null;
                    // PDFs go through getPdfBitmapFromUri and other files through
                    // getBitmapFromUri; either bitmap becomes the row's thumbnail.
                    if (cR.getType(uri).equals("application/pdf")) {
                        bitmap = UriHelper.getPdfBitmapFromUri(getContext(), uri);
                        ImageView ivThumb = mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        ivThumb.setVisibility(View.VISIBLE);
                        ivThumb.setImageBitmap(bitmap);
                    } else {
                        bitmap = UriHelper.getBitmapFromUri(getContext(), uri);
                        ImageView ivThumb = mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        ivThumb.setVisibility(View.VISIBLE);
                        ivThumb.setImageBitmap(bitmap);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                mCurrentDocumentItem.findViewById(R.id.bt_item_permission_document_delete).setVisibility(View.VISIBLE);
                ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_note)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
                TextView tvDocumentTitle = mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_title);
                tvDocumentTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                // Setting the title fires the row's title watcher, so the composed file name
                // becomes the document's name until the user edits it.
                tvDocumentTitle.setText(name);
                // A new empty row is appended for the next document.
                addDocumentItem(getView());
            } else {
                // A cancelled capture leaves its prepared file unused, so it is deleted and
                // dropped from the cleanup list.
                if (mDocumentFile != null && mDocumentFile.exists()) {
                    try {
                        mDocumentFile.delete();
                        mGeneratedFiles.remove(mDocumentFile);
                        mDocumentFile = null;
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    /**
     * Holidays has its own colour, paid leave and personal days share greenish teal, extra hours
     * compensation has its own colour, and every other case, temporary incapacitation or no type,
     * falls to rosy pink.
     */
    public int getPermissionColorResId() {
        return permission.isHolidaysRequest() ?
                R.color.selected_holidays_icon_color
                :
                permission.isPaidLeavePermission() || permission.isPersonalDayPermission() ?
                        R.color.greenish_teal
                        :
                        permission.isExtraHoursCompensation() ?
                                R.color.extra_hour_compensation_color
                                :
                                R.color.rosy_pink;
    }

    /**
     * Rewrites the captured photo in place as JPEG at quality 80, turned upright according to its
     * EXIF orientation.
     */
    void processCameraImage() {
        int rotationDegrees = 0;
        try {
            ExifInterface exif = new ExifInterface(mCurrentDocumentFilePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // Only the three plain rotations are mapped; any other orientation value, a missing
            // tag or an unreadable file leaves 0 degrees. A non-numeric tag throws
            // NumberFormatException, which the catch also turns into 0.
            int exifOrientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationDegrees = 90;
            }
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationDegrees = 180;
            }
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationDegrees = 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Se recomprime la imagen aunque no se haya podido leer la orientación
        try (InputStream is = new FileInputStream(new File(mCurrentDocumentFilePath))) {
            InputStream is2;
            if (rotationDegrees != 0) {
                Bitmap b = BitmapFactory.decodeStream(is);
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationDegrees, b.getWidth(), b.getHeight());
                // createBitmap sizes the result from the rotated bounds, so a 4000×3000 photo
                // turned 90 degrees comes out 3000×4000.
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 80, os);

                byte[] data = os.toByteArray();
                is2 = new ByteArrayInputStream(data);
            } else {
                Bitmap b = BitmapFactory.decodeStream(is);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 80, os);

                byte[] data = os.toByteArray();
                is2 = new ByteArrayInputStream(data);
            }
            // Writing starts only once the input has been fully decoded and re-encoded into
            // memory, because opening FileOutputStream on the same path truncates the file.
            try (FileOutputStream fos = new FileOutputStream(mCurrentDocumentFilePath)) {
                IOUtils.copy(is2, fos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     *
     *  Gestión de Usuarios (Listado Desplegable)
     *
     */
    private void refreshUserOptions(LayoutInflater inflater) {
        // Rebuilds the user list for the current type: every user when holidays is selected or the
        // type buttons are not bound yet, hired users otherwise.
        mVgUserOptions.removeAllViews();
        List<User> users = new ArrayList<>();
        users.addAll(btHolidays == null || btHolidays.isSelected() ? this.users : hiredUsers);
        mVgUserOptions.removeAllViews();
            for (int i = 0; i < users.size(); i++) {
                User user = users.get(i);
                View vgUser = inflater.inflate(R.layout.item_user, null, true);
                ((TextView) vgUser.findViewById(R.id.tv_item_user_name)).setText(user.fullname);
                ImageView ivAvatar = (ImageView) vgUser.findViewById(R.id.iv_item_user_avatar);
                // Users with a positive id get their avatar through Picasso, with the default
                // image as placeholder and on error; a null or non-positive id hides the avatar
                // and separator and centres the name.
                if (user.id != null && user.id > 0) {
                    Picasso.get()
                            .load(user.full_avatar_url)
                            .placeholder(R.drawable.staff_default_user)
                            .error(R.drawable.staff_default_user)
                            .into(ivAvatar);
                } else {
                    ((TextView) vgUser.findViewById(R.id.tv_item_user_name)).setGravity(Gravity.CENTER);
                    vgUser.findViewById(R.id.tv_item_user_separator).setVisibility(View.GONE);
                    vgUser.findViewById(R.id.la_item_user_avatar).setVisibility(View.GONE);
                }
                vgUser.setTag(user);
                mVgUserOptions.addView(vgUser);
                // Selecting a row closes the list, shows the name in upper case with the avatar
                // and rechecks the button. Hired users then load their quotas; self-employed and
                // external users get the self-employed label instead, as checkCreateButton skips
                // their quota checks.
                vgUser.setOnClickListener(v -> {
                    mSelectedUser = (User) v.getTag();
                    mVgUserOptions.setVisibility(View.GONE);
                    mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                    mTvUser.setText(user.fullname.toUpperCase());
                    Picasso.get()
                            .load(mSelectedUser.full_avatar_url)
                            .placeholder(R.drawable.staff_default_user)
                            .error(R.drawable.staff_default_user)
                            .into(mIvAvatar);
                    mTvUser.setTextColor(getResources().getColor(R.color.slate, null));
                    checkCreateButton();
                    if (!mSelectedUser.selfEmployed && !mSelectedUser.externalEmployee){
                    requestAvailableDays();
                    } else {
                        tvRequestedDaysLabel.setText(R.string.self_employed);
                    }
                });
            }
        // The header toggles the user list; the listener is set again on each rebuild, replacing
        // the previous one.
        mVgUser.setOnClickListener(v -> {
            if (mVgUserOptions.getVisibility() == View.GONE){//Mostrar opciones
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
                mVgUserOptions.setVisibility(View.VISIBLE);
            }else{//Seleccionar una opcion
                mTvUserArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
                mVgUserOptions.setVisibility(View.GONE);
            }
        });

    }
}
