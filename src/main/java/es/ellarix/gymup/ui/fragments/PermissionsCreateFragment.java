/*
 * Builds a leave request inside a dialog: the user picks a request type, a date or date range, and
 * for some types start and end times, a cause and attached files, and then submits it over HTTP.
 * bindPermission wires the views, onViewCreated sets both dates to today and loads the closed
 * days. The date, time and cause handlers write into the shared Permission object and then call
 * updateConsumedDays and checkCreateButton. Those two compute the consumed amount, first locally
 * and then from the server, and enable the create button only when the request fits the yearly
 * balance. The create button calls one of four create methods according to the selected type
 * button. Picked files are tracked in docsToAdd, and camera photos are re-encoded and deleted when
 * the dialog is dismissed.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.YearPermissions;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances are configured by newInstance, which assigns the listener, the balances and a fresh
 * Permission directly to fields. The many view fields are read by listener lambdas and by
 * selectorClick after bindPermission has run.
 */
public class PermissionsCreateFragment  extends BaseDialogFragment {

    private static final String TAG = "PermissionsCreateFragment";

    /**
     * Callbacks to the host. onCloseClick is fired by both cancel controls and again from
     * onDismiss. onPermissionCreatedOk is fired only when a create call's JSON reply has "success"
     * set to true.
     */
    public interface PermissionsCreateListener {
        void onCloseClick(PermissionsCreateFragment p);
        void onPermissionCreatedOk(PermissionsCreateFragment p);
    }

    PermissionsCreateListener mListener;
    /**
     * The request being edited. The date, time and cause handlers, and selectorClick, write into
     * it. checkCreateButton, updateConsumedDays and the create methods read its dates, times, type
     * and consumed amounts.
     */
    Permission permission;
    private TextView tvAvailableDays, tvDateTo, tvDateFrom, tvTitle, tvRequestedDays, tvRequestedDaysLabel;
    /** Counts the day-count requests, so that only the newest one's reply is shown. */
    private int consumedDaysRequests;
    private GymupCalendar gymupCalendarTo, gymupCalendarFrom;
    private CustomButton btCreate;
    private TimeView timeStart, timeEnd;
    /**
     * Times formatted as "HH:mm" by the time pickers. They stay null until the user changes a
     * picker, and createPLP and createEhc send them as they are.
     */
    private String start, end;
    private EditText etRequestReasons;

    private TextView tvType;
    private TextView tvArrow;
    private ViewGroup laOptions;
    private CustomButton btHolidays, btPlp, btPd, btEhc;
    private ViewGroup laHeader;
    private View vSeparator;
    /**
     * Yearly balances. Their unused values cap the request in checkCreateButton and are shown as
     * the available amount in selectorClick.
     */
    private YearPermissions yearPermissions;
    private View laCause;
    private TextView etCause;
    private ViewGroup laActionButtons;

    /**
     * Files attached to the request, keyed by Document.id. _onActivityResult adds an entry, the
     * row's delete button removes it, and a title edit puts the renamed document back under the
     * same key. createPLP sends every value.
     */
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();
    /**
     * The document row whose tap opened the picker. _onActivityResult fills this row with the
     * chosen file's name and thumbnail.
     */
    private ViewGroup mCurrentDocumentItem;
    /**
     * Camera files created for this dialog. They are deleted in onDismiss, and a canceled capture
     * removes its own file here.
     */
    private final List<File> mGeneratedFiles = new ArrayList<>();
    /**
     * Set to true each time a calendar tap is accepted, meaning the tapped day is not a closed
     * day.
     */
    private boolean mDateSelected = false;
    /**
     * Loaded in onViewCreated. Only the list under "closed" is read, by both calendar listeners,
     * and each of those dates is compared with a date at the start of the day.
     */
    private Map<String, List<Date>> specialDays;

    /**
     * Both dates start as today, so the range is valid before the user touches either calendar.
     * The listener and the balances are stored directly on the new instance.
     */
    public static PermissionsCreateFragment newInstance(PermissionsCreateListener listener,
                                                        YearPermissions yearPermissions) {
        PermissionsCreateFragment fragment = new PermissionsCreateFragment();
        fragment.mListener = listener;
        fragment.permission = new Permission();
        fragment.permission.from = CalendarDay.today().getDate();
        fragment.permission.to = CalendarDay.today().getDate();
        fragment.yearPermissions = yearPermissions;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true for the new permission, no view is built and the
        // method returns null.
        if (closedAfterProcessEnd(permission))
            return null;
        View v = bindPermission(inflater, container);
        return v;
    }

    private View bindPermission(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_permissions_create, container, false);

        // Both cancel controls only notify the listener; closing the dialog is left to the host.
        v.findViewById(R.id.ibt_cancel).setOnClickListener(view -> mListener.onCloseClick(PermissionsCreateFragment.this));
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> mListener.onCloseClick(PermissionsCreateFragment.this));

        tvAvailableDays = (TextView) v.findViewById(R.id.tv_permissions_create_available_days1);
        tvAvailableDays.setVisibility(View.GONE);
        tvDateTo = (TextView) v.findViewById(R.id.tv_permissions_create_date_to);
        tvDateFrom = (TextView) v.findViewById(R.id.tv_permissions_create_date_from);
        tvTitle = (TextView) v.findViewById(R.id.tv_permissions_create_title);
        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        tvRequestedDaysLabel = v.findViewById(R.id.tv_permissions_create_available_days1);
        tvRequestedDays = v.findViewById(R.id.tv_permissions_create_available_days_value);
        // The label's format string receives the current year, taken from today's date.
        tvRequestedDaysLabel.setText(String.format(getString(R.string.requested_days), CalendarDay.today().getYear()));

        gymupCalendarFrom = (GymupCalendar) v.findViewById(R.id.v_permissions_create_calendar_from);
        gymupCalendarTo = (GymupCalendar) v.findViewById(R.id.v_permissions_create_calendar_to);
        gymupCalendarFrom.setDecorateSelectedWeek(false);
        gymupCalendarTo.setDecorateSelectedWeek(false);

        // Opening the "to" calendar first hides the keyboard and collapses both time pickers, then
        // shows the calendar at the current end date and hides the "from" calendar, so only one
        // picker is open at a time. The scroll is posted instead of run at once, so it happens
        // after this click handler returns.
        tvDateTo.setOnClickListener(view -> {
            hideKeyboard();
            timeEnd.collapse();
            timeStart.collapse();
            gymupCalendarTo.setTag(view);
            gymupCalendarTo.setCurrentDate(permission.to != null ? permission.to : new Date());
            v.findViewById(R.id.iv_permissions_create_triangle_to).setVisibility(View.VISIBLE);
            v.findViewById(R.id.la_permissions_create_calendar_container_to).setVisibility(View.VISIBLE);
            v.findViewById(R.id.iv_permissions_create_triangle_from).setVisibility(View.GONE);
            v.findViewById(R.id.la_permissions_create_calendar_container_from).setVisibility(View.GONE);
            ScrollView root = getView().findViewById(R.id.sv);
            root.postDelayed(() -> root.fullScroll(ScrollView.FOCUS_DOWN), 0);
        });

        // Mirror of the "to" handler for the start date. It opens the "from" calendar at the
        // current start date and closes the "to" calendar.
        tvDateFrom.setOnClickListener(view -> {
            hideKeyboard();
            timeEnd.collapse();
            timeStart.collapse();
            gymupCalendarFrom.setTag(view);
            gymupCalendarFrom.setCurrentDate(permission.from != null ? permission.from : new Date());
            v.findViewById(R.id.iv_permissions_create_triangle_from).setVisibility(View.VISIBLE);
            v.findViewById(R.id.la_permissions_create_calendar_container_from).setVisibility(View.VISIBLE);
            v.findViewById(R.id.iv_permissions_create_triangle_to).setVisibility(View.GONE);
            v.findViewById(R.id.la_permissions_create_calendar_container_to).setVisibility(View.GONE);
            ScrollView root = getView().findViewById(R.id.sv);
            root.postDelayed(() -> root.fullScroll(ScrollView.FOCUS_DOWN), 0);
        });

        // A tap on the container around the calendar, not on a day, closes that calendar and its
        // pointer triangle.
        v.findViewById(R.id.la_permissions_create_calendar_container_from).setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            v.findViewById(R.id.iv_permissions_create_triangle_from).setVisibility(View.GONE);
        });

        v.findViewById(R.id.la_permissions_create_calendar_container_to).setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            v.findViewById(R.id.iv_permissions_create_triangle_to).setVisibility(View.GONE);
        });

        // The tapped day is formatted as yyyy-MM-dd and parsed back, which gives a Date at local
        // midnight with no time part. List.contains can then match it by equals against the closed
        // days. If parsing failed, dateInDate would keep the current time instead.
        gymupCalendarFrom.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String fecha = sdf.format(date.getCalendar().getTime());
                Date dateInDate = new Date();
                try {
                    dateInDate = sdf.parse(fecha);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A closed day is ignored: the date, the label and the calendar stay as they were.
                // specialDays must already be loaded and must hold a "closed" list, or this line
                // throws.
                if (!specialDays.get("closed").contains(dateInDate)) {
                    setDateFrom(date, v);
                    mDateSelected = true;
                }
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {

            }
        });
        // Same closed-day check as the "from" calendar, applied to the end date.
        gymupCalendarTo.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String fecha = sdf.format(date.getCalendar().getTime());
                Date dateInDate = new Date();
                try {
                    dateInDate = sdf.parse(fecha);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (!specialDays.get("closed").contains(dateInDate)) {
                    setDateTo(date, v);
                    mDateSelected = true;
                }
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {

            }
        });

        btCreate = (CustomButton) v.findViewById(R.id.bt_permissions_create_create);
        ScrollView sv = (ScrollView) v.findViewById(R.id.sv);
        timeStart = (TimeView) v.findViewById(R.id.time_permissions_create_start);
        timeEnd = (TimeView) v.findViewById(R.id.time_permissions_create_end);

        laCause = v.findViewById(R.id.la_permissions_create_cause);
        laCause.setVisibility(View.GONE);

        etCause = v.findViewById(R.id.et_permissions_create_requested_cause);
        // The cause text goes into permission.reasons. The button state is checked again because a
        // paid leave request needs a non-empty reason.
        etCause.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                permission.reasons = editable.toString();
                checkCreateButton();
            }
        });

        // Runs on every layout pass. While the start picker is expanded the form scrolls to the
        // bottom. If both pickers end up expanded, the end picker is collapsed, so at most one
        // stays open.
        timeStart.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!timeStart.isCollapsed()) {
                sv.fullScroll(View.FOCUS_DOWN);
            }
            if (!timeStart.isCollapsed() && !timeEnd.isCollapsed()) {
                timeEnd.collapse();
            }
        });
        // The observer belongs to the whole view tree, so this listener runs on any layout pass.
        // It reacts to the end picker expanding even though it is registered through timeStart.
        timeStart.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!timeEnd.isCollapsed()) {
                sv.smoothScrollTo(0, sv.getHeight());
            }
        });
        // Each time change is stored as "HH:mm" and the hours are computed again. For extra hours
        // compensation this is the only input to the amount, so the button is checked afterwards.
        timeStart.setOnTimeChangeListener(time -> {
            start = new SimpleDateFormat("HH:mm").format(time.getTime());
            permission.start = start;
            updateConsumedDays();
            checkCreateButton();
        });

        timeEnd.setOnTimeChangeListener(time -> {
            end = new SimpleDateFormat("HH:mm").format(time.getTime());
            permission.end = end;
            updateConsumedDays();
            checkCreateButton();
        });

        // Looks up the same view id as etCause, so both watchers run on each edit. This one only
        // stores requestReasons and does not check the button again.
        etRequestReasons = v.findViewById(R.id.et_permissions_create_requested_cause);
        etRequestReasons.setText(permission.requestReasons);
        etRequestReasons.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                permission.requestReasons = editable.toString();
            }
        });

        laActionButtons = v.findViewById(R.id.la_permissions_create_buttons);

        // The selected type button decides which endpoint is called. If none is selected nothing
        // happens, and the button is disabled in that case anyway because permission.type is
        // empty.
        btCreate.setOnClickListener(view -> {
            if (btHolidays.isSelected()) {
                createHR();
            } else if (btPd.isSelected()) {
                createPD();
            } else if (btPlp.isSelected()) {
                createPLP();
            } else if (btEhc.isSelected()) {
                createEhc();
            }
        });

        tvType = v.findViewById(R.id.tv_permissions_create_type);
        tvArrow = v.findViewById(R.id.tv_permissions_create_arrow);
        laOptions = v.findViewById(R.id.la_permissions_create_options);
        btHolidays = v.findViewById(R.id.bt_permissions_create_holidays);
        btPlp = v.findViewById(R.id.bt_permissions_create_plp);
        btPd = v.findViewById(R.id.bt_permissions_create_pd);
        btEhc = v.findViewById(R.id.bt_permissions_create_ehc);
        laHeader = v.findViewById(R.id.la_permissions_create_header);
        vSeparator = v.findViewById(R.id.v_permissions_create_separator);
        // The header toggles the type list open or closed through selectorClick.
        laHeader.setOnClickListener(view -> selectorClick());
        // Each type button selects itself and clears the other three, so exactly one is selected
        // afterwards. Because the option list is visible when the button is tapped, selectorClick
        // takes its apply branch, closes the list and lays out the form for the chosen type.
        btPd.setOnClickListener(view -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(false);
            btPd.setSelected(true);
            btEhc.setSelected(false);
            selectorClick();
        });
        btHolidays.setOnClickListener(view -> {
            btHolidays.setSelected(true);
            btPlp.setSelected(false);
            btPd.setSelected(false);
            btEhc.setSelected(false);
            selectorClick();
        });
        btPlp.setOnClickListener(view -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(true);
            btPd.setSelected(false);
            btEhc.setSelected(false);
            selectorClick();
        });
        btEhc.setOnClickListener(view -> {
            btHolidays.setSelected(false);
            btPlp.setSelected(false);
            btPd.setSelected(false);
            btEhc.setSelected(true);
            selectorClick();
        });

        // Times, cause and documents stay hidden until a type that needs them is chosen in
        // selectorClick.
        timeStart.setVisibility(View.GONE);
        timeEnd.setVisibility(View.GONE);
        v.findViewById(R.id.la_permissions_create_documents).setVisibility(View.GONE);

        // No type is chosen yet, so this first check leaves the create button disabled.
        checkCreateButton();

        // Starts the document list with one empty row; each filled row later appends a new empty
        // one.
        addDocumentItem(v);

        // tapping the form hides both calendars
        View form = v.findViewById(R.id.la_permissions_create_form);
        form.setOnClickListener((vv) -> {
            vv.findViewById(R.id.iv_permissions_create_triangle_to).setVisibility(View.GONE);
            vv.findViewById(R.id.la_permissions_create_calendar_container_to).setVisibility(View.GONE);
            vv.findViewById(R.id.iv_permissions_create_triangle_from).setVisibility(View.GONE);
            vv.findViewById(R.id.la_permissions_create_calendar_container_from).setVisibility(View.GONE);
        });

        // tint the calendar triangles with the principal color
        int mainColor = ContextResourceHelper.getPrincipalColor(getContext());
        // A single empty state set matches every view state, so the tint applies in every state.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{mainColor});
        v.findViewById(R.id.iv_permissions_create_triangle_from).setBackgroundTintList(colorStateList);
        v.findViewById(R.id.iv_permissions_create_triangle_to).setBackgroundTintList(colorStateList);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Self-employed and external employees cannot choose a type. With the list disabled,
        // performClick runs the holidays button's listener, and selectorClick then skips opening
        // the list and applies the holidays layout directly.
        if (SharedPreferencesHelper.isSelfEmployee()
                || SharedPreferencesHelper.isExternalEmployee()) {
            laOptions.setEnabled(false);
            btHolidays.performClick();
        }

        // Each calendar is tagged with its date label, as the label click handlers do.
        gymupCalendarFrom.setTag(tvDateFrom);
        gymupCalendarTo.setTag(tvDateTo);
        // These calls show today in both labels and start the first day-count request. The closed
        // days are loaded afterwards, which is enough because they are read only when a calendar
        // is tapped.
        setDateFrom(CalendarDay.today(), getView());
        setDateTo(CalendarDay.today(), getView());

        specialDays = ContextResourceHelper.getSpecialDays(getContext());
    }

    @Override
    protected void hideKeyboard() {
        ((MainActivity) getActivity()).hideSystemUI();
        // The activity is cast to MainActivity, so the host must be that activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Shows the new end date as dd/MM/yyyy, closes its calendar and stores the date. If the start
     * is now later, the start is moved to the same day. For example, with the start two days after
     * the new end, setDateFrom receives the end day, finds the two dates equal and then checks and
     * recomputes, so the chain stops after one hop.
     */
    private void setDateTo(CalendarDay day, View v) {
        Calendar c = Calendar.getInstance();
        day.copyTo(c);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        tvDateTo.setText(sdf.format(c.getTime()));
        View calendarContainer = v.findViewById(R.id.la_permissions_create_calendar_container_to);
        calendarContainer.setVisibility(View.GONE);
        View iv = v.findViewById(R.id.iv_permissions_create_triangle_to);
        iv.setVisibility(View.GONE);
        this.permission.to = c.getTime();
        tvDateTo.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));
        if (permission.from.compareTo(permission.to) <= 0) {
            checkCreateButton();
            updateConsumedDays();
        } else {
            setDateFrom(day, getView());
        }
    }

    /**
     * Mirror of setDateTo. Picking a start after the current end moves the end to the same day
     * before anything is recomputed.
     */
    private void setDateFrom(CalendarDay day, View v) {
        Calendar c = Calendar.getInstance();
        day.copyTo(c);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        tvDateFrom.setText(sdf.format(c.getTime()));
        View calendarContainer = v.findViewById(R.id.la_permissions_create_calendar_container_from);
        calendarContainer.setVisibility(View.GONE);
        View iv = v.findViewById(R.id.iv_permissions_create_triangle_from);
        iv.setVisibility(View.GONE);
        this.permission.from = c.getTime();
        tvDateFrom.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));
        if (permission.from.compareTo(permission.to) <= 0) {
            checkCreateButton();
            updateConsumedDays();
        } else {
            setDateTo(day, getView());
        }
    }

    /**
     * Appends one document row. The row has no document tag until a file is chosen, and only an
     * untagged row opens the picker, offering images and PDFs. The delete button drops the tagged
     * document from docsToAdd and removes the row.
     */
    void addDocumentItem(View v) {
        final ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.item_permission_document, null, false);
        final ViewGroup itemsContainer = (ViewGroup) v.findViewById(R.id.la_permissions_create_documents);

        item.findViewById(R.id.bt_item_permission_document_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Document document = (Document) item.getTag(R.id.document);
                if (document != null) {
                    docsToAdd.remove(document.id);
                }
                itemsContainer.removeView(item);
            }
        });

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.getTag(R.id.document) == null) {
                    mCurrentDocumentItem = item;
                    openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
                }
            }
        });

        ((EditText) item.findViewById(R.id.tv_item_permission_document_title)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before a file is chosen the row has no document, so title edits are ignored.
                // After that each edit renames the document and puts it back under its id.
                Document doc = (Document) item.getTag(R.id.document);
                if (doc == null) return;
                doc.name = s.toString();
                docsToAdd.put(doc.id, doc);
            }
        });
        itemsContainer.addView(item);
    }

    /**
     * Shows the amount the request would use in two stages. First a local value is shown: hours
     * for extra hours compensation, an inclusive day count otherwise. Then the server is asked for
     * the day count and its reply replaces the shown number. If either date is missing or the end
     * is before the start, 0 is shown and the stored amounts are left as they are.
     */
    public void updateConsumedDays() {

        if (permission.from != null && permission.to != null && permission.to.getTime() >= permission.from.getTime()) {

            if (permission.isExtraHoursCompensation()) {
                float hours = 0f;
                try {
                    // Both times are parsed on the same base day, so their difference in
                    // milliseconds gives the hours. For example, 09:00 to 11:30 gives 9,000,000 ms
                    // and 2.5 hours. A null or unparsable time leaves hours at 0, which later
                    // disables the button because the hours must be above 0.
                    long from = new SimpleDateFormat("HH:mm").parse(permission.start).getTime();
                    long to = new SimpleDateFormat("HH:mm").parse(permission.end).getTime();
                    hours = (to - from) / 3600000f;
                } catch (Exception ignored) {
                }
                permission.hoursConsumedByPermission = hours;
                // Trims trailing zeros for display: 2.00 becomes "2", and 2.50 becomes "2.5"
                // because it equals the one-decimal text plus "0"; 2.25 stays "2.25". Locale.US
                // fixes the decimal separator as '.', which these string checks rely on.
                String hoursText = String.format(Locale.US, "%.2f", hours);
                String hoursTextOneDecimal = String.format(Locale.US, "%.1f", hours);
                if (hoursText.endsWith(".00")) hoursText = hoursText.replace(".00", "");
                else if (hoursText.equals(hoursTextOneDecimal + "0")) hoursText = hoursTextOneDecimal;
                tvRequestedDays.setText(hoursText);
            } else {
                // This is an inclusive day count used until the server answers. From 03/05 to
                // 05/05 is 2 days of milliseconds, and adding 1 gives 3. Rounding to whole days
                // absorbs the hour gained or lost at a daylight-saving change.
                int days = (int) Math.round((permission.to.getTime() - permission.from.getTime()) / 3600000d / 24) + 1;
                tvRequestedDays.setText(String.valueOf(days));

                permission.daysConsumedByPermission = days;
            }

            // permission type code sent to the server: 1 holidays, 4 personal day, 3 paid leave, 5 extra hours
            int consumedType = 1;
            if (!btHolidays.isSelected()) {
                if (btPd.isSelected()) {
                    consumedType = 4;
                } else if (btPlp.isSelected()) {
                    consumedType = 3;
                } else if (btEhc.isSelected()) {
                    consumedType = 5;
                }
            }

            // Each call takes a new number. shouldAbort turns true as soon as a later call has
            // raised the counter, which lets a stale reply be told apart from the newest one.
            final int request = ++consumedDaysRequests;
            HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {

                }

                @Override
                public void requestDidFinishOK(String jsonString) {
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        // The server's "days" value replaces both the shown number and
                        // daysConsumedByPermission, also when extra hours are selected. A reply
                        // without a readable "days" is ignored and the local value stays.
                        tvRequestedDays.setText(String.valueOf(json.get("days")));

                        permission.daysConsumedByPermission = json.getInt("days");
                        checkCreateButton();
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void requestDidFailed(String msg) {
                }

                @Override
                public boolean shouldAbort() {
                    return request != consumedDaysRequests;
                }
            });
            httpClient.days_consumed_by_permission(consumedType, permission.from, permission.to);
        } else {
            tvRequestedDays.setText(String.valueOf(0));
        }
    }

    /**
     * Sends the range as a single pair of yyyy-MM-dd strings. A progress dialog covers the
     * request. A reply with "success" true notifies the listener, any other reply opens the error
     * dialog, and an unreadable reply shows its exception message in a toast. shouldAbort is
     * always false, so the reply is never dropped as stale.
     */
    public void createHR() {
        List<String[]> holidays = new ArrayList<>();
        String from = new SimpleDateFormat("yyyy-MM-dd").format(permission.from);
        String to = new SimpleDateFormat("yyyy-MM-dd").format(permission.to);
        holidays.add(new String[]{from, to});

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String jsonString) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    if (json.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsCreateFragment.this);
                    } else {
                        showCreateError(json);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String msg) {
                // Hides the progress dialog and shows the failure message. Any exception thrown
                // while doing this is swallowed.
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

        });
        httpClient.createHolidaysRequests(holidays);
    }

    /**
     * Shows the first string in error.errors. If any level is missing, the lookup throws and the
     * default message is kept.
     */
    private void showCreateError(JSONObject json) {
        String message = "Error de operacion";
        try {
            message = json.optJSONObject("error").optJSONArray("errors").getString(0);
        } catch (Exception e) {
        }

        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as createHR, sent to the personal day endpoint with the range as one pair of
     * yyyy-MM-dd strings.
     */
    public void createPD() {
        List<String[]> personalDays = new ArrayList<>();
        String from = new SimpleDateFormat("yyyy-MM-dd").format(permission.from);
        String to = new SimpleDateFormat("yyyy-MM-dd").format(permission.to);
        personalDays.add(new String[]{from, to});
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String jsonString) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    if (json.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsCreateFragment.this);
                    } else {
                        showCreateError(json);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String msg) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

        });
        httpClient.createPersonalDayPermission(personalDays);
    }

    /**
     * Each attached document becomes a map holding its Uri, its name and the status "add", in
     * HashMap order. It is sent with the dates, the start and end times (null when a picker was
     * never changed) and the cause. The reply is handled as in createHR.
     */
    public void createPLP() {
        List<Map<String, Object>> files = new ArrayList<>();

        for (Document doc : docsToAdd.values()) {
            Map<String, Object> d = new HashMap<>();
            d.put("file", Uri.parse(doc.url));
            d.put("file_name", doc.name);
            d.put("file_status", "add");
            files.add(d);
        }

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String jsonString) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    if (json.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsCreateFragment.this);
                    } else {
                        showCreateError(json);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String msg) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.createPaidLeavePermission(permission.from, permission.to, start, end, permission.reasons, files);

    }

    /**
     * Only the start date is sent, with the two times. The end date row is hidden for this type,
     * and the reply is handled as in createHR.
     */
    public void createEhc() {

        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String jsonString) {
                showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    if (json.optBoolean("success", false)) {
                        mListener.onPermissionCreatedOk(PermissionsCreateFragment.this);
                    } else {
                        showCreateError(json);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String msg) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }

        });
        httpClient.createEhc(permission.from, start, end);

    }

    /**
     * When the type list is enabled and hidden, the method only opens it. Otherwise it first
     * resets the form to its defaults: end date shown, times, cause and documents hidden, and
     * default labels. It then applies the selected type's layout, closes the list and sets
     * permission.type, or null when no type is selected. Both paths end by checking the button and
     * computing the consumed amount again.
     */
    private void selectorClick() {
        if (laOptions.isEnabled() && laOptions.getVisibility() == View.GONE) {
            tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_up)));
            laOptions.setVisibility(View.VISIBLE);
        } else {
            // The available-days block is hidden here and shown again below only for holidays,
            // personal days and extra hours.
            getView().findViewById(R.id.la_permissions_create_available_days).setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) laActionButtons.getLayoutParams();
            // Sets the default top margin of the action buttons; only paid leave changes it below.
            lp.setMargins(0, (int) getResources().getDimension(R.dimen.edit_permission_hr_action_buttons_margin_top), 0, 0);
            getView().findViewById(R.id.la_permissions_create_date_to).setVisibility(View.VISIBLE);
            TextView daysAvailableHint = getView().findViewById(R.id.tv_permissions_create_available_days0);
            daysAvailableHint.setText(R.string.create_permission_available_days_empty);
            timeStart.setVisibility(View.GONE);
            timeEnd.setVisibility(View.GONE);
            laCause.setVisibility(View.GONE);
            getView().findViewById(R.id.la_permissions_create_documents).setVisibility(View.GONE);
            TextView fromTextView = getView().findViewById(R.id.tv_permissions_create_date_from_label);
            fromTextView.setText(R.string.from_date_asterisk);
            tvArrow.setText(Html.fromHtml(getString(R.string.gym_profile_arrow_down)));
            laOptions.setVisibility(View.GONE);
            if (btHolidays.isSelected()) {
                getView().findViewById(R.id.la_permissions_create_available_days).setVisibility(View.VISIBLE);
                permission.type = Permission.TYPE_HOLIDAYS_REQUEST;
                tvType.setText(R.string.holidays);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color));
                // Holidays show the unused holidays from the yearly balance.
                tvAvailableDays.setText(String.format(getString(R.string.create_permission_available_days_num), yearPermissions.availableHolidays.unused));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_holidays_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
            } else if (btPlp.isSelected()) {
                permission.type = Permission.TYPE_PAID_LEAVE_PERMISSION;
                tvType.setText(R.string.paid_leave_permission);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                // Paid leave shows 0 available, and checkCreateButton applies no balance limit to
                // this type.
                tvAvailableDays.setText(String.format(getString(R.string.create_permission_available_days_num), 0));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
                laCause.setVisibility(View.VISIBLE);
                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.la_permissions_create_documents).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) laActionButtons.getLayoutParams();
                // The margin depends on permission.type, which was set to the paid leave type a
                // few lines above.
                lp1.setMargins(0, (int) getResources().getDimension(permission.isPaidLeavePermission() ? R.dimen.edit_permission_plp_action_buttons_margin_top : R.dimen.edit_permission_hr_action_buttons_margin_top), 0, 0);
            } else if (btPd.isSelected()) {
                getView().findViewById(R.id.la_permissions_create_available_days).setVisibility(View.VISIBLE);
                permission.type = Permission.TYPE_PERSONAL_DAY;
                tvType.setText(R.string.personal_days);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));

                tvAvailableDays.setText(String.format(getString(R.string.create_permission_available_days_num), yearPermissions.availablePersonalDays.unused));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_plp_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
            } else if (btEhc.isSelected()) {
                getView().findViewById(R.id.la_permissions_create_available_days).setVisibility(View.VISIBLE);
                permission.type = Permission.TYPE_EXTRA_HOURS_COMPENSATION;
                tvType.setText(R.string.free_hours);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_ehc_icon_color));
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_selected_text_color));

                // Same trimming as for the requested hours: 3.00 is shown as "3" and 1.50 as
                // "1.5".
                String hoursText = String.format(Locale.US, "%.2f", yearPermissions.availableExtraHours.unused);
                String hoursTextOneDecimal = String.format(Locale.US, "%.1f", yearPermissions.availableExtraHours.unused);
                if (hoursText.endsWith(".00")) hoursText = hoursText.replace(".00", "");
                else if (hoursText.equals(hoursTextOneDecimal + "0")) hoursText = hoursTextOneDecimal;
                tvAvailableDays.setText(String.format(getString(R.string.create_permission_available_hours_num), hoursText));
                tvAvailableDays.setTextColor(ContextCompat.getColor(getContext(), R.color.selected_ehc_icon_color));
                tvAvailableDays.setVisibility(View.VISIBLE);
                daysAvailableHint.setText(R.string.extra_hours);

                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);

                // Extra hours compensation covers a single day, so the end date row is hidden and
                // the start label is changed to a plain date label.
                getView().findViewById(R.id.la_permissions_create_date_to).setVisibility(View.GONE);
                fromTextView.setText(R.string.date_asterisk);
            } else {
                permission.type = null;
                tvType.setText(R.string.select_permission_type);
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.permission_type_unselected_text_color));
                vSeparator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.permission_type_unselected_line_bgcolor));
                tvAvailableDays.setVisibility(View.GONE);
            }
        }
        // Runs after either branch, so opening the list also recomputes the amount and sends a new
        // request.
        checkCreateButton();
        updateConsumedDays();

        // Self-employed and external employees never see the available balance.
        if (SharedPreferencesHelper.isSelfEmployee() || SharedPreferencesHelper.isExternalEmployee()) {
            tvAvailableDays.setVisibility(View.GONE);
        }

    }

    /**
     * The button is colored by type. Self-employed and external employees skip the balance check.
     * For everyone else, personal days, holidays and extra hours must use more than 0 and no more
     * than the unused balance, and paid leave has no limit. The type, both dates in order, and for
     * paid leave a non-empty cause are also required.
     */
    private void checkCreateButton() {
        ContextResourceHelper.prepareCustomButton(getContext(), btCreate, ContextCompat.getColor(getContext(), getPermissionColorResId()));

        boolean permissionEnoughDays = SharedPreferencesHelper.isSelfEmployee()
                || SharedPreferencesHelper.isExternalEmployee();

        if (!permissionEnoughDays) {
            permissionEnoughDays = true;
            if (permission.isPersonalDayPermission()) {
                // intValue truncates the balance: with 2.5 unused personal days, a 3-day request
                // is refused and a 2-day request passes.
                if (permission.daysConsumedByPermission > yearPermissions.availablePersonalDays.unused.intValue()
                        || permission.daysConsumedByPermission <= 0) {
                    permissionEnoughDays = false;
                }
            } else if (permission.isHolidaysRequest()) {
                if (permission.daysConsumedByPermission > yearPermissions.availableHolidays.unused.intValue()
                        || permission.daysConsumedByPermission <= 0) {
                    permissionEnoughDays = false;
                }
            } else if (permission.isExtraHoursCompensation()) {
                // Hours are compared as floats, so 2.5 requested against 3.0 unused passes, while
                // 3.5 against 3.0 fails.
                if (permission.hoursConsumedByPermission > yearPermissions.availableExtraHours.unused.floatValue()
                        || permission.hoursConsumedByPermission <= 0) {
                    permissionEnoughDays = false;
                }
            }
        }

        boolean enable = permissionEnoughDays
                && !TextUtils.isEmpty(permission.type)
                && permission.from != null
                && permission.to != null
                && permission.from.getTime() <= permission.to.getTime()
                && (!permission.isPaidLeavePermission() || !TextUtils.isEmpty(permission.reasons));
        btCreate.setEnabled(enable);
        btCreate.setTextColor(getResources().getColor(enable ? R.color.white : R.color.disabled_bt_text_color));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is told about every dismissal, not only the ones started by the cancel
        // controls.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(PermissionsCreateFragment.this);
        }

        // Deletes each camera file made for this dialog; any error while deleting is ignored.
        for (File file : mGeneratedFiles) {
            try {
                if (file.exists()) file.delete();
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog's teardown during
        // view destruction from sending a dismiss.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // Any result other than Activity.RESULT_OK counts as a cancel.
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            // A result that carries a data Uri is a picked file. Otherwise the photo in
            // mCurrentDocumentFilePath is rotated and re-encoded, its file is recorded for
            // deletion, and mDocumentUri points to it.
            if (resultCode == Activity.RESULT_OK) {
                Uri origUri = null;

                if (data != null && data.getData() != null) {
                    origUri = data.getData();
                } else {
                    processCameraImage();
                    if (mDocumentFile != null) mGeneratedFiles.add(mDocumentFile);
                    origUri = mDocumentUri;
                }

                // fill document item
                Document doc = (Document) mCurrentDocumentItem.getTag(R.id.document);
                // A row without a document gets a new one whose id is the current time in
                // milliseconds, negated.
                if (doc == null) {
                    doc = new Document();
                    doc.id = -System.currentTimeMillis();
                }
                doc.url = origUri.toString();
                docsToAdd.put(doc.id, doc);
                mCurrentDocumentItem.setTag(R.id.document, doc);

                ContentResolver cr = getContext().getContentResolver();
                // getType can return null, for example for a Uri it cannot resolve. The equals
                // call below would then throw and be caught, so the row only gets no thumbnail.
                doc.type = cr.getType(origUri);
                String fileName = UriHelper.composeFileNameFromUri(getContext(), origUri);
                try {
                    // The thumbnail is chosen by MIME type: a PDF is rendered through UriHelper,
                    // anything else is decoded as an image. If this fails, the item only gets no
                    // thumbnail.
                    if (cr.getType(origUri).equals("application/pdf")) {
                        Bitmap bmp = UriHelper.getPdfBitmapFromUri(getContext(), origUri);
                        ImageView iv = (ImageView) mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageBitmap(bmp);
                    } else {
                        Bitmap bmp = UriHelper.getBitmapFromUri(getContext(), origUri);
                        ImageView iv = (ImageView) mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageBitmap(bmp);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The filled row shows its delete button and the file name as its title. The name
                // is typed into the title field, so its watcher also runs.
                mCurrentDocumentItem.findViewById(R.id.bt_item_permission_document_delete).setVisibility(View.VISIBLE);
                TextView tvNote = (TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_note);
                tvNote.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
                TextView tvDocumentTitle = (TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_title);
                tvDocumentTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                tvDocumentTitle.setText(fileName);

                // A new empty row is appended, so another file can be attached.
                addDocumentItem(getView());
            } else {
                // A canceled capture deletes the file prepared for the photo and forgets it, so
                // onDismiss has nothing left to delete for it.
                if (mDocumentFile != null && mDocumentFile.exists()) {
                    try {
                        mDocumentFile.delete();
                        mGeneratedFiles.remove(mDocumentFile);
                        mDocumentFile = null;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Holidays use their own color. Paid leave and personal days keep the default teal. Extra
     * hours use the compensation color, and a request with no type is pink.
     */
    public int getPermissionColorResId() {
        int res = R.color.greenish_teal;
        if (permission.isHolidaysRequest()) {
            res = R.color.selected_holidays_icon_color;
        } else if (!permission.isPaidLeavePermission() && !permission.isPersonalDayPermission()) {
            res = permission.isExtraHoursCompensation() ? R.color.extra_hour_compensation_color : R.color.rosy_pink;
        }
        return res;
    }

    /**
     * Reads the EXIF orientation of the photo in mCurrentDocumentFilePath and turns the codes for
     * 90, 180 and 270 into a rotation. A missing tag counts as normal, and any other code, or an
     * error while reading, gives 0. The image is then decoded, rotated if needed, compressed to
     * JPEG at quality 80 and written back over the same path.
     */
    void processCameraImage() {
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(mCurrentDocumentFilePath);
            String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int exifOrientationCode = ExifInterface.ORIENTATION_NORMAL;
            if (exifOrientation != null) {
                exifOrientationCode = Integer.parseInt(exifOrientation);
            }
            if (exifOrientationCode == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            }
            if (exifOrientationCode == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            }
            if (exifOrientationCode == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole bitmap is decoded into memory before the output stream opens, so rewriting the
        // same path reads no half-written data. If decoding returns null, the exception is caught
        // before the file is opened for writing, and the file is left as it was.
        try (FileInputStream is = new FileInputStream(new File(mCurrentDocumentFilePath))) {
            ByteArrayInputStream bis = null;
            if (degrees != 0) {
                // foto necesita ser rotada
                Bitmap myBitmap = BitmapFactory.decodeStream(is);
                Matrix m = new Matrix();
                m.setRotate(degrees, (float) myBitmap.getWidth(), (float) myBitmap.getHeight());
                // createBitmap sizes the result to the rotated bounds and moves it into view, so a
                // 90 degree turn swaps width and height whatever pivot setRotate was given;
                // filtering smooths the rotated pixels.
                Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), m, true);
                ByteArrayOutputStream bytesout2 = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytesout2);
                byte[] imageBytes2 = bytesout2.toByteArray();
                bis = new ByteArrayInputStream(imageBytes2);
            } else {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                byte[] imageBytes = bytes.toByteArray();
                bis = new ByteArrayInputStream(imageBytes);
            }
            // Overwrites the original file, so the Uri set by the capture now refers to the
            // upright, re-encoded image.
            try (FileOutputStream os = new FileOutputStream(mCurrentDocumentFilePath)) {
                IOUtils.copy(bis, os);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
