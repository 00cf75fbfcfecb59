/*
 * Lets an administrator edit another user's existing leave permission (holidays, personal days,
 * paid leave, temporary incapacitation or extra-hours compensation) inside a dialog fragment.
 * onCreateView builds the form from the Permission handed to newInstance and shows or hides the
 * date, time, cause, document and allowance parts by type. Date, time and reason edits write
 * straight into that same Permission, set mModified, and then run updateConsumedDays and
 * checkEditButton, which recount the requested days or hours and decide whether Save is enabled.
 * onViewCreated fetches the user's remaining allowance and the days this permission already holds,
 * and checkEditButton compares the request against both. Save passes through a confirmation dialog
 * to the doUpdate method for the type. Document changes collect in three id-keyed maps that are
 * sent as a list of maps, results go to the host through PermissionsEditListener, and camera files
 * made here are deleted on dismiss.
 */
package es.ellarix.gymup.ui.fragments;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.PermissionUserAvailableDays;
import es.ellarix.gymup.model.YearPermissions;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * showProgressDialog, openDocumentOrCameraDialog, closedAfterProcessEnd,
 * REQUEST_DOCUMENT_OR_CAMERA, mDocumentFile, mDocumentUri, mCurrentDocumentFilePath and
 * _onActivityResult are used here but not declared in this class, so they come from
 * BaseDialogFragment.
 */
public class PermissionsAdminEditFragment extends BaseDialogFragment {
    /**
     * Used by the Log.i call in _onActivityResult.
     */
    private static final String TAG = "PermissionsEditFragment";

    /**
     * Assigned by newInstance rather than through fragment arguments. onCloseClick comes from the
     * two cancel controls and from onDismiss, and onPermissionEditedOk follows a successful save.
     */
    PermissionsEditListener mListener;
    /**
     * Edited in place: the form listeners write dates, times and the reason into this object, and
     * each doUpdate method reads its fields at the moment the request is sent.
     */
    Permission permission;

    private TextView tvDateFrom;
    private TextView tvDateTo;
    /**
     * Shows a whole day count, or for extra-hours compensation an hour count with up to two
     * decimals, both written by updateConsumedDays.
     */
    private TextView tvRequestedDays;
    /** Counts the day-count requests, so that only the newest one's reply is shown. */
    private int consumedDaysRequests;
    /**
     * Its enabled state and text color are set by checkEditButton after each relevant change.
     */
    private CustomButton btEdit;

    /**
     * Server documents (id > 0) that the user removed, keyed by id, so removing the same document
     * twice leaves a single entry.
     */
    private final HashMap<Long, Document> docsToDelete = new HashMap<>();
    /**
     * Newly picked documents. They get negative ids in _onActivityResult, and the doc.id > 0 tests
     * use that sign to tell them from server documents.
     */
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();
    /**
     * Server documents whose name or file changed. A document is taken out of this map again when
     * the user deletes it.
     */
    private final HashMap<Long, Document> docsToModify = new HashMap<>();
    /**
     * The row the user last tapped to pick a file. _onActivityResult fills this row, so it must be
     * set before the picker opens.
     */
    private ViewGroup mCurrentDocumentItem;
    /**
     * Camera files created while this dialog is open. onDismiss deletes them, and a cancelled pick
     * removes its file from the list at once.
     */
    private final List<File> mGeneratedFiles = new ArrayList<>();
    /**
     * Starts false, so Save stays disabled until some field changes. Nothing sets it back to
     * false.
     */
    private boolean mModified = false;
    /**
     * Starts with default values so the label and checkEditButton have numbers before the server
     * replies. requestAvailableDays replaces it.
     */
    private PermissionUserAvailableDays mPermissionUserAvailableDays = new PermissionUserAvailableDays();
    /**
     * Days this permission holds according to the server. Starts at 1 until consumedDaysOriginal
     * answers, and for an accepted permission checkEditButton adds it back onto the remaining
     * allowance.
     */
    private int mOriginalConsumedDays = 1;


    /**
     * Hands the Permission and listener straight to the new instance, so the caller's Permission
     * object is the one the form edits.
     */
    public static PermissionsAdminEditFragment newInstance(Permission permission, YearPermissions yearPermissions, PermissionsEditListener listener) {
        PermissionsAdminEditFragment f = new PermissionsAdminEditFragment();
        f.mListener = listener;
        f.permission = permission;
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)  {
        // When the base class's closedAfterProcessEnd check is true for this permission, no view
        // is built.
        if (closedAfterProcessEnd(permission))
            return null;
        return bindPermission(inflater, container);
    }

    @SuppressLint("SetTextI18n")
    private View bindPermission(LayoutInflater inflater, ViewGroup container) {
        // Not attached here (attachToRoot false), because the dialog fragment attaches the
        // returned view itself.
        View v = inflater.inflate(R.layout.fragment_admin_permissions_edit, container, false);

        ScrollView nsv = v.findViewById(R.id.nsv);

        // Both cancel controls only notify the host. Closing the dialog is left to the listener.
        v.findViewById(R.id.ibt_cancel).setOnClickListener(v12 -> mListener.onCloseClick(PermissionsAdminEditFragment.this));

        v.findViewById(R.id.iv_cancel_big).setOnClickListener(v1 -> mListener.onCloseClick(PermissionsAdminEditFragment.this));

        TextView tvAvailableDays = v.findViewById(R.id.tv_admin_permissions_edit_available_days);
        // Temporary incapacitation has no allowance, so the label is hidden for it.
        tvAvailableDays.setVisibility(permission.isTemporaryIncapacitation() ? View.GONE : View.VISIBLE);
        // One type color, from getPermissionColorResId, tints this label, the info line, the title
        // and the Save button.
        int permissionColor = ContextCompat.getColor(getContext(), getPermissionColorResId());
        tvAvailableDays.setTextColor(permissionColor);
        // The first text uses the default allowance object: holidays show the holiday count and
        // every other type the personal-day count. requestAvailableDays overwrites it once the
        // server replies.
        tvAvailableDays.setText(String.format(
                getString(R.string.available_days_plp),
                permission.isHolidaysRequest() ?
                        mPermissionUserAvailableDays.unusedHolidaysRequestDays :
                        mPermissionUserAvailableDays.unusedPersonalDays));

        tvDateTo = v.findViewById(R.id.tv_admin_permissions_edit_date_to);
        // Dates are shown as dd/MM/yyyy, the same pattern setDateFrom and setDateTo use when a new
        // day is picked.
        tvDateTo.setText(new SimpleDateFormat("dd/MM/yyyy").format(permission.to));

        tvDateFrom = v.findViewById(R.id.tv_admin_permissions_edit_date_from);
        tvDateFrom.setText(new SimpleDateFormat("dd/MM/yyyy").format(permission.from));

        v.findViewById(R.id.v_admin_permissions_edit_info_line).setBackgroundColor(permissionColor);

        ((TextView) v.findViewById(R.id.tv_admin_permissions_edit_title)).setTextColor(permissionColor);

        GymupCalendar calFrom = v.findViewById(R.id.v_admin_permissions_edit_calendar_from);
        GymupCalendar calTo = v.findViewById(R.id.v_admin_permissions_edit_calendar_to);

        // Only single days are picked here, so week highlighting is turned off on both calendars.
        calFrom.setDecorateSelectedWeek(false);
        calTo.setDecorateSelectedWeek(false);

        // Opening the "to" calendar closes the "from" one, so at most one is open. The scroll is
        // posted rather than run at once so it happens after the newly visible calendar has been
        // laid out, which brings it into view.
        tvDateTo.setOnClickListener(view -> {
            calTo.setTag(view);
            calTo.setCurrentDate(permission.to);
            v.findViewById(R.id.iv_admin_permissions_edit_triangle_to).setVisibility(View.VISIBLE);
            v.findViewById(R.id.la_admin_permissions_edit_calendar_container_to).setVisibility(View.VISIBLE);
            v.findViewById(R.id.iv_admin_permissions_edit_triangle_from).setVisibility(View.GONE);
            v.findViewById(R.id.la_admin_permissions_edit_calendar_container_from).setVisibility(View.GONE);
            final ScrollView scrollView = getView().findViewById(R.id.nsv);
            scrollView.postDelayed(
                    () -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 0L);
        });

        // Mirror of the "to" handler: it shows the "from" calendar at permission.from and hides
        // the other one.
        tvDateFrom.setOnClickListener(view -> {
            calFrom.setTag(view);
            calFrom.setCurrentDate(permission.from);
            final ViewGroup laCalendarContainerFrom = v.findViewById(R.id.la_admin_permissions_edit_calendar_container_from);
            v.findViewById(R.id.iv_admin_permissions_edit_triangle_from).setVisibility(View.VISIBLE);
            laCalendarContainerFrom.setVisibility(View.VISIBLE);
            v.findViewById(R.id.iv_admin_permissions_edit_triangle_to).setVisibility(View.GONE);
            v.findViewById(R.id.la_admin_permissions_edit_calendar_container_to).setVisibility(View.GONE);
            final ScrollView scrollView = getView().findViewById(R.id.nsv);
            scrollView.postDelayed(
                    () -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 0L);
        });

        // A tap on the calendar container's background closes that calendar without changing the
        // date.
        v.findViewById(R.id.la_admin_permissions_edit_calendar_container_from).setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            v.findViewById(R.id.iv_admin_permissions_edit_triangle_from).setVisibility(View.GONE);
        });

        v.findViewById(R.id.la_admin_permissions_edit_calendar_container_to).setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            v.findViewById(R.id.iv_admin_permissions_edit_triangle_to).setVisibility(View.GONE);
        });

        // The type label follows the same order of type checks as the Save dispatch. The allowance
        // row starts hidden and is shown only for holidays and extra-hours compensation.
        TextView tvType = v.findViewById(R.id.tv_admin_permissions_edit_type);
        v.findViewById(R.id.la_admin_permissions_edit_available_days).setVisibility(View.GONE);
        int resType;
        if (permission.isHolidaysRequest()) {
            resType = R.string.holidays;
            v.findViewById(R.id.la_admin_permissions_edit_available_days).setVisibility(View.VISIBLE);
        } else if (permission.isTemporaryIncapacitation()) {
            resType = R.string.temporary_incapacitation;
        } else if (permission.isPaidLeavePermission()){
            resType = R.string.paid_leave_permission;
        } else if (permission.isExtraHoursCompensation()) {
            resType = R.string.free_hours_request;
            v.findViewById(R.id.la_admin_permissions_edit_available_days).setVisibility(View.VISIBLE);
        } else {
            resType = R.string.personal_days;
        }
        tvType.setText(resType);

        // Picking a day applies it at once through setDateFrom, which also closes the calendar.
        // Long clicks are ignored.
        calFrom.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                setDateFrom(date);
            }
            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) { }
        });

        // Same as the "from" calendar, but through setDateTo.
        calTo.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                setDateTo(date);
            }
            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) { }
        });

        btEdit = v.findViewById(R.id.bt_admin_permissions_edit_edit);
        btEdit.setBackgroundColor(permissionColor);


        // Temporary incapacitation shows no requested count.
        View laRequestedDays = v.findViewById(R.id.la_admin_permissions_edit_requested_days);
        laRequestedDays.setVisibility(permission.isTemporaryIncapacitation() ? View.GONE : View.VISIBLE);

        View laCause = v.findViewById(R.id.la_admin_permissions_edit_cause);
        // The cause field appears only for paid leave and temporary incapacitation, the two types
        // for which checkEditButton requires a non-empty reason.
        laCause.setVisibility(permission.isPaidLeavePermission() || permission.isTemporaryIncapacitation() ? View.VISIBLE : View.GONE);
        TimeView timeStart = v.findViewById(R.id.time_admin_permissions_edit_start);
        TimeView timeEnd = v.findViewById(R.id.time_admin_permissions_edit_end);

        // Extra-hours compensation covers a single day, so the "to" date is hidden and the "from"
        // label later reads as a plain date.
        if (permission.isExtraHoursCompensation()) {
            v.findViewById(R.id.la_admin_permissions_edit_date_to).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.la_admin_permissions_edit_date_to).setVisibility(View.VISIBLE);

        }
        v.findViewById(R.id.la_admin_permissions_edit_documents).setVisibility(View.GONE);
        // Supporting documents can be attached only to temporary incapacitation and paid leave,
        // the two types whose update calls send getDocsMapForRequest.
        if (permission.isTemporaryIncapacitation() || permission.isPaidLeavePermission()) {
            v.findViewById(R.id.la_admin_permissions_edit_documents).setVisibility(View.VISIBLE);
        }

        // Start and end times matter for the three types that send them, and for extra-hours
        // compensation they give the hour count.
        if (permission.isTemporaryIncapacitation() || permission.isPaidLeavePermission() || permission.isExtraHoursCompensation()) {
            timeStart.setVisibility(View.VISIBLE);
            timeEnd.setVisibility(View.VISIBLE);
        } else {
            timeStart.setVisibility(View.GONE);
            timeEnd.setVisibility(View.GONE);
        }

        // The stored HH:mm text is parsed into a Calendar for the picker. A value that fails to
        // parse is skipped, and the TimeView keeps its own time.
        if (!TextUtils.isEmpty(permission.start)) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new SimpleDateFormat("HH:mm").parse(permission.start));
                timeStart.setmTime(cal);
            } catch (Exception ignored) {}
        }
        if (!TextUtils.isEmpty(permission.end)) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new SimpleDateFormat("HH:mm").parse(permission.end));
                timeEnd.setmTime(cal);
            } catch (Exception ignored) {}
        }

        // A new time is stored back as HH:mm text. The recount matters for extra-hours
        // compensation, whose hours come from these two times.
        timeStart.setOnTimeChangeListener(time -> {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            permission.start = sdf.format(time.getTime());
            mModified = true;
            updateConsumedDays();
            checkEditButton();
        });

        timeEnd.setOnTimeChangeListener(time -> {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            permission.end = sdf.format(time.getTime());
            mModified = true;
            updateConsumedDays();
            checkEditButton();
        });


        // Save first shows a confirmation dialog, and OK then picks the update call by type. A
        // permission that matches none of the five checks only closes the dialog.
        btEdit.setOnClickListener(v13 -> ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        if (permission.isHolidaysRequest()) {
                            doUpdateHolidaysRequest();
                        } else if (permission.isPersonalDayPermission()) {
                            doUpdatePersonalDays();
                        } else if (permission.isPaidLeavePermission()) {
                            doUpdatePaidLeavePermission();
                        } else if (permission.isTemporaryIncapacitation()) {
                            doUpdateIT();
                        } else if (permission.isExtraHoursCompensation()) {
                            doUpdateEhc();
                        }
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                }, getString(R.string.conflict_registered_checkins_title),
                        getString(R.string.conflict_registered_checkins_message),
                        getString(R.string.conflict_registered_checkins_highlighted),
                        getString(R.string.save_changes),
                        getString(R.string.cancel),
                        ContextCompat.getColor(getContext(), R.color.rosy_pink),
                        ContextCompat.getColor(getContext(), R.color.rosy_pink))
                .show(getParentFragmentManager(), "dialog"));

        // Holidays and the other types use different top margins for the action buttons.
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) v.findViewById(R.id.la_admin_permissions_edit_buttons).getLayoutParams();
        rp.setMargins(0, (int) getResources().getDimension(permission.isHolidaysRequest() ? R.dimen.edit_permission_hr_action_buttons_margin_top : R.dimen.edit_permission_plp_action_buttons_margin_top), 0, 0);

        tvRequestedDays = v.findViewById(R.id.tv_admin_permissions_edit_requested_days);

        EditText etCause = v.findViewById(R.id.tv_admin_permissions_edit_requested_cause);
        // The stored reason is loaded before the watcher is attached, so filling the field does
        // not set mModified.
        etCause.setText(permission.requestReasons);
        etCause.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                permission.requestReasons = s.toString();
                mModified = true;
                checkEditButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // A ColorStateList with a single empty state set applies the principal color in every
        // state.
        v.findViewById(R.id.iv_admin_permissions_edit_triangle_from).setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{}},
                new int[] {ContextResourceHelper.getPrincipalColor(getContext())}
        ));
        v.findViewById(R.id.iv_admin_permissions_edit_triangle_to).setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{}},
                new int[] {ContextResourceHelper.getPrincipalColor(getContext())}
        ));

        // Shows the initial count. For day-based types this also sends the first server day-count
        // request.
        updateConsumedDays();

        // One row for each stored document, then one empty row that the user taps to add a new
        // one.
        for (Document doc : permission.documents) {
            addDocumentItem(v, doc);
        }
        addDocumentItem(v, null);
        // mModified is still false here, so this call styles the button and leaves it disabled.
        checkEditButton();

        // touch catcher
        v.findViewById(R.id.la_admin_permissions_edit_form).setOnClickListener(view -> {
            // view is the form itself, so these lookups search inside the form.
            view.findViewById(R.id.iv_admin_permissions_edit_triangle_to).setVisibility(View.GONE);
            view.findViewById(R.id.la_admin_permissions_edit_calendar_container_to).setVisibility(View.GONE);
            view.findViewById(R.id.iv_admin_permissions_edit_triangle_from).setVisibility(View.GONE);
            view.findViewById(R.id.la_admin_permissions_edit_calendar_container_from).setVisibility(View.GONE);
        });

        ((TextView) v.findViewById(R.id.tv_admin_permissions_edit_date_from_label)).setText(permission.isExtraHoursCompensation() ? R.string.date : R.string.from_date);

        // Extra-hours compensation counts hours, so the requested label changes with it.
        TextView requestedDaysLabelTextView = v.findViewById(R.id.tv_requested_days_edit_label);
        if (permission.isExtraHoursCompensation()) {
            requestedDaysLabelTextView.setText(R.string.requested_hours_edit);
        } else {
            requestedDaysLabelTextView.setText(R.string.requested_days_edit);
        }

        ((TextView) v.findViewById(R.id.tv_admin_permissions_edit_user)).setText(permission.user.fullname);
        // Picasso shows the default staff image while loading and when the avatar cannot be
        // loaded.
        ImageView ivUserAvatar = v.findViewById(R.id.iv_admin_permissions_edit_user_avatar);
        Picasso.get().load(permission.user.full_avatar_url)
                .placeholder(R.drawable.staff_default_user)
                .error(R.drawable.staff_default_user)
                .into(ivUserAvatar);

        return v;
    }

    /**
     * Shows the picked day, closes its calendar and stores it as permission.from. If that day is
     * later than permission.to, setDateTo is called with the same day, so the range becomes that
     * single day. For example, 10/03–12/03 with a new start of 15/03 becomes 15/03–15/03. Only an
     * ordered range is recounted and rechecked.
     */
    private void setDateFrom(CalendarDay date) {
        Calendar c = Calendar.getInstance();
        date.copyTo(c);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        tvDateFrom.setText(sdf.format(c.getTime()));
        getView().findViewById(R.id.la_admin_permissions_edit_calendar_container_from).setVisibility(View.GONE);
        getView().findViewById(R.id.iv_admin_permissions_edit_triangle_from).setVisibility(View.GONE);
        permission.from = c.getTime();
        mModified = true;
        if (permission.from.compareTo(permission.to) <= 0) {
            checkEditButton();
            updateConsumedDays();
        } else {
            setDateTo(date);
        }
    }

    /**
     * Mirror of setDateFrom. A "to" day earlier than the start also moves the start to that day,
     * and the two calls stop once from is no later than to.
     */
    private void setDateTo(CalendarDay date) {
        Calendar c = Calendar.getInstance();
        date.copyTo(c);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        tvDateTo.setText(sdf.format(c.getTime()));
        getView().findViewById(R.id.la_admin_permissions_edit_calendar_container_to).setVisibility(View.GONE);
        getView().findViewById(R.id.iv_admin_permissions_edit_triangle_to).setVisibility(View.GONE);
        permission.to = c.getTime();
        mModified = true;
        if (permission.from.compareTo(permission.to) <= 0) {
            checkEditButton();
            updateConsumedDays();
        } else {
            setDateFrom(date);
        }
    }

    /**
     * Types not listed here, such as temporary incapacitation, keep the default rosy_pink.
     */
    public int getPermissionColorResId() {
        int colorResId = R.color.rosy_pink;
        if (permission.isHolidaysRequest()) {
            colorResId = R.color.selected_holidays_icon_color;
        } else if (permission.isPaidLeavePermission() || permission.isPersonalDayPermission()){
            colorResId = R.color.greenish_teal;
        } else if (permission.isExtraHoursCompensation()) {
            colorResId = R.color.extra_hour_compensation_color;
        }
        return colorResId;
    }


    /**
     * Shows the first entry of error.errors from the reply. If any part of that path is missing,
     * the exception is swallowed and the built-in message stays, which is also what an empty
     * JSONObject produces.
     */
    private void showErrorMessage(JSONObject o) {
        String message = "Error de operacion";
        try {
            message = o.optJSONObject("error").optJSONArray("errors").getString(0);
        } catch (Exception ignored) {}

        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Holidays only send dates. On "success" the host is told. On a failed reply the server
     * message is shown. A reply that is not JSON shows the generic error, and a failed request
     * its message, after the progress dialog is closed.
     */
    public void doUpdateHolidaysRequest() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                PermissionsAdminEditFragment.this.showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                PermissionsAdminEditFragment.this.showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        PermissionsAdminEditFragment.this.mListener.onPermissionEditedOk(PermissionsAdminEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String error) {
                PermissionsAdminEditFragment.this.showProgressDialog(false);
                // getContext() is null once the fragment is detached, and the try keeps a late
                // failure reply from throwing.
                try {
                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) { }
            }

            // Save requests are not cancelled, unlike the day-count requests in
            // updateConsumedDays.
            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).adminUpdateHolidaysRequest(
                permission.id, permission.user.id, permission.from, permission.to);
    }

    /**
     * Same reply handling as the holidays update. Personal days also send only the id, the user id
     * and the two dates.
     */
    public void doUpdatePersonalDays() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                PermissionsAdminEditFragment.this.showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                PermissionsAdminEditFragment.this.showProgressDialog(false);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        PermissionsAdminEditFragment.this.mListener.onPermissionEditedOk(PermissionsAdminEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String error) {
                PermissionsAdminEditFragment.this.showProgressDialog(false);
                try {
                    Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                } catch (Exception ignored) { }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).adminUpdatePersonalDayPermission(
                permission.id, permission.user.id, permission.from, permission.to);
    }

    /**
     * Paid leave also sends times, reason and document changes. On success the document list
     * parsed from the reply replaces the edited permission's list before the host is told, so the
     * host sees the stored documents with their server ids.
     */
    public void doUpdatePaidLeavePermission() {
        List<Map<String, ?>> docMaps = getDocsMapForRequest();
        new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                        PermissionsAdminEditFragment.this.showProgressDialog(true);
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        PermissionsAdminEditFragment.this.showProgressDialog(false);
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optBoolean("success")) {
                                // This local permission is the server copy and shadows the field,
                                // so the assignment below must name the field explicitly.
                                Permission permission = JSONParser.parsePermission(json.getJSONObject("permission"));
                                PermissionsAdminEditFragment.this.permission.documents = permission.documents;
                                PermissionsAdminEditFragment.this.mListener.onPermissionEditedOk(PermissionsAdminEditFragment.this);
                            } else {
                                showErrorMessage(json);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorMessage(new JSONObject());
                        }
                    }

                    @Override
                    public void requestDidFailed(String error) {
                        PermissionsAdminEditFragment.this.showProgressDialog(false);
                        try {
                            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) { }
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).adminUpdatePaidLeavePermission(
                        permission.id, permission.user.id, permission.from, permission.to, permission.start, permission.end, permission.requestReasons, docMaps);
    }

    /**
     * Extra-hours compensation sends the single date and the two times, and no end date or
     * documents.
     */
    public void doUpdateEhc() {
        getDocsMapForRequest();
        new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                        PermissionsAdminEditFragment.this.showProgressDialog(true);
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        PermissionsAdminEditFragment.this.showProgressDialog(false);
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optBoolean("success")) {
                                PermissionsAdminEditFragment.this.mListener.onPermissionEditedOk(PermissionsAdminEditFragment.this);
                            } else {
                                showErrorMessage(json);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorMessage(new JSONObject());
                        }
                    }

                    @Override
                    public void requestDidFailed(String error) {
                        PermissionsAdminEditFragment.this.showProgressDialog(false);
                        try {
                            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) { }
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).adminUpdateEhc(
                        permission.id, permission.user.id, permission.from, permission.start, permission.end);
    }

    /**
     * Turns the pending document changes into one map per change: "add" with the file Uri and
     * name, "delete" with the server id, and "update_name" with id and name. For example, one new
     * photo and one removed stored file give two entries. Groups come in the order add, delete,
     * modify, and the order within a group follows HashMap iteration.
     */
    public List<Map<String, ?>> getDocsMapForRequest() {
        List<Map<String, ?>> docMaps = new ArrayList<>();
        for (Document doc : docsToAdd.values()) {
            Map<String, Object> elem = new HashMap<>();
            elem.put("file", Uri.parse(doc.url));
            elem.put("file_name", doc.name);
            elem.put("file_status", "add");
            docMaps.add(elem);
        }
        for (Document doc : docsToDelete.values()) {
            Map<String, Object> elem = new HashMap<>();
            elem.put("file_id", doc.id);
            elem.put("file_status", "delete");
            docMaps.add(elem);
        }
        for (Document doc : docsToModify.values()) {
            Map<String, Object> elem = new HashMap<>();
            elem.put("file_id", doc.id);
            elem.put("file_name", doc.name);
            elem.put("file_status", "update_name");
            docMaps.add(elem);
        }

        return docMaps;
    }

    /**
     * Same flow as the paid-leave update, sent to the temporary-incapacitation call. Its document
     * list is computed before the request starts, so later edits are not included.
     */
    public void doUpdateIT() {
        List<Map<String, ?>> docMaps = getDocsMapForRequest();
        new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                        PermissionsAdminEditFragment.this.showProgressDialog(true);
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        PermissionsAdminEditFragment.this.showProgressDialog(false);
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optBoolean("success")) {
                                Permission permission = JSONParser.parsePermission(json.getJSONObject("permission"));
                                PermissionsAdminEditFragment.this.permission.documents = permission.documents;
                                PermissionsAdminEditFragment.this.mListener.onPermissionEditedOk(PermissionsAdminEditFragment.this);
                            } else {
                                showErrorMessage(json);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorMessage(new JSONObject());
                        }
                    }

                    @Override
                    public void requestDidFailed(String error) {
                        PermissionsAdminEditFragment.this.showProgressDialog(false);
                        try {
                            Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                        } catch (Exception ignored) { }
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                }).adminUpdateTemporaryIncapacitation(
                        permission.id, permission.user.id, permission.from, permission.to, permission.start, permission.end, permission.requestReasons, docMaps);
    }

    /**
     * Restyles Save in the type color and enables it only when the request fits the allowance,
     * something changed, a type is set, both dates exist in order, and, for paid leave and
     * temporary incapacitation, a reason is given. For an accepted permission its own held days
     * are added to the remaining allowance. For example, an accepted holiday holding 5 days with 2
     * unused allows up to 7 days, and 8 or 0 days disable Save.
     */
    private void checkEditButton() {
        ContextResourceHelper.prepareCustomButton(getContext(), btEdit, ContextCompat.getColor(getContext(), getPermissionColorResId()));
        // Extra for an accepted permission only. Other statuses get nothing added to the remaining
        // allowance.
        int available;
        if (permission.status == Permission.STATUS_ACCEPTED) {
            available = mOriginalConsumedDays;
        } else {
            available = 0;
        }
        boolean bEditEnabled =
                (permission.isPersonalDayPermission() ?
                        !(permission.daysConsumedByPermission > mPermissionUserAvailableDays.unusedPersonalDays + available  || permission.daysConsumedByPermission <= 0) :
                        true) &&
                (permission.isHolidaysRequest() ?
                        !(permission.daysConsumedByPermission > mPermissionUserAvailableDays.unusedHolidaysRequestDays + available  || permission.daysConsumedByPermission <= 0) :
                        true) &&
                (permission.isExtraHoursCompensation() ?
                        !(permission.hoursConsumedByPermission > mPermissionUserAvailableDays.unusedExtraHourCompensationHours + available || permission.hoursConsumedByPermission <= 0)  :
                        true) &&
                mModified &&
                !TextUtils.isEmpty(permission.type) &&
                permission.from != null &&
                permission.to != null &&
                        permission.from.getTime() <= permission.to.getTime();
        // Paid leave and temporary incapacitation have no allowance limit, so the reason is their
        // extra requirement.
        if (permission.isPaidLeavePermission() || permission.isTemporaryIncapacitation()) {
            bEditEnabled = bEditEnabled && !TextUtils.isEmpty(permission.requestReasons);
        }
        btEdit.setEnabled(bEditEnabled);
        btEdit.setTextColor(
                getResources().getColor(bEditEnabled ? R.color.white : R.color.disabled_bt_text_color));
    }

    /**
     * Self-employed and external users get a fixed label and no allowance request, so
     * mPermissionUserAvailableDays keeps its default values for checkEditButton.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (permission.user.selfEmployed || permission.user.externalEmployee) {
            ((TextView) getView().findViewById(R.id.tv_admin_permissions_edit_available_days)).setText(R.string.self_employed);
        } else {
            requestAvailableDays();
        }
    }

    /**
     * Fetches the user's allowance for the current year from the device clock, writes the label
     * for the permission's type, and then fetches the days this permission already holds. Failures
     * and bad replies are silent. The button state is not recomputed here, so the new figures
     * apply at the next checkEditButton call, such as the next edit or day-count reply.
     */
    public void requestAvailableDays() {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart()  { }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optBoolean("success")) {
                        mPermissionUserAvailableDays = JSONParser.parsePermissionUserAvailableDays(json);
                        mPermissionUserAvailableDays.userId = permission.user.id;

                        TextView tvAvailableDays = getView().findViewById(R.id.tv_admin_permissions_edit_available_days);

                        if (permission.isHolidaysRequest()) {
                            tvAvailableDays.setText(String.format(getString(R.string.available_days_plp), mPermissionUserAvailableDays.unusedHolidaysRequestDays));
                        } else if (permission.isPersonalDayPermission()) {
                            tvAvailableDays.setText(String.format(getString(R.string.available_days_plp), mPermissionUserAvailableDays.unusedPersonalDays));
                        } else if (permission.isExtraHoursCompensation()){
                            tvAvailableDays.setText(String.format(getString(R.string.available_hours), mPermissionUserAvailableDays.unusedExtraHourCompensationHours));
                        } else {
                            // Paid leave and temporary incapacitation have no allowance figure, so
                            // the label shows the type text instead.
                            tvAvailableDays.setText(R.string.type);
                        }

                        // Runs only after a successful allowance reply. Otherwise
                        // mOriginalConsumedDays stays at 1.
                        consumedDaysOriginal();
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void requestDidFailed(String error) { }

            @Override
            public boolean shouldAbort() { return false; }
        }).adminAvailablePermissionDays(permission.user.id, Calendar.getInstance().get(Calendar.YEAR));
    }

    /**
     * Asks the server how many days the permission's current dates take, using the same
     * type-to-code mapping as updateConsumedDays, where any unlisted type keeps code 1. The
     * reply's "days" becomes mOriginalConsumedDays, and a failed or malformed reply leaves the old
     * value.
     */
    private void consumedDaysOriginal() {
        int perType = 1;
        if (permission.isHolidaysRequest()) {
            perType = 1;
        } else if (permission.isPersonalDayPermission()) {
            perType = 4;
        } else if (permission.isPaidLeavePermission()) {
            perType = 3;
        } else if (permission.isExtraHoursCompensation()) {
            perType = 5;
        }

        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart()  { }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    mOriginalConsumedDays = json.getInt("days");
                } catch (Exception ignored) {}
            }

            @Override
            public void requestDidFailed(String error) {}

            @Override
            public boolean shouldAbort() {
                return false;
            }
        }).days_consumed_by_permission(perType, permission.from, permission.to);
    }

    /**
     * Any dismissal also reports a close to the host, then deletes the camera files made while the
     * dialog was open. A file that cannot be deleted is skipped.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(PermissionsAdminEditFragment.this);
        }
        for (File f : mGeneratedFiles) {
            try {
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * For a retained instance, clearing the dismiss message stops the view's destruction from
     * sending a dismiss. Without it, onDismiss (close callback and file deletion) would run on a
     * configuration change.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    /**
     * Missing dates or an end before the start show 0 and leave the stored counts unchanged.
     * Extra-hours compensation counts hours locally. Other types show a local inclusive day
     * estimate at once and then ask the server, whose answer replaces it.
     */
    public void updateConsumedDays() {
        if (permission.from == null || permission.to == null || permission.to.getTime() < permission.from.getTime()) {
            tvRequestedDays.setText(String.valueOf(0));
        } else {
            // Hours come from the two HH:mm times, for example 09:00 to 11:30 gives 9,000,000 ms /
            // 3,600,000 = 2.5. A missing or unparsable time leaves 0, and an end before the start
            // gives a negative value, and checkEditButton rejects both.
            if (permission.isExtraHoursCompensation()) {
                long timeStart;
                long timeEnd;
                float hours = 0;
                try {
                    timeStart = new SimpleDateFormat("HH:mm").parse(permission.start).getTime();
                    timeEnd = new SimpleDateFormat("HH:mm").parse(permission.end).getTime();
                    hours = (timeEnd - timeStart) / (3600f * 1000f);
                } catch (Exception ignored) { }

                permission.hoursConsumedByPermission = hours;
                // Trims trailing zeros: 3 gives "3.00", shown as "3". 2.5 gives "2.50", which
                // equals "2.5" plus "0", so "2.5" is shown. 1.33 stays "1.33".
                String hoursText =  String.format(Locale.US, "%.2f", hours);
                String hoursTextHalf =  String.format(Locale.US, "%.1f", hours);
                if (hoursText.endsWith(".00")) {
                    hoursText = hoursText.replace(".00","");
                } else if (hoursText.equals(hoursTextHalf + "0")) {
                    hoursText = hoursTextHalf;
                }

                tvRequestedDays.setText(hoursText);

            } else {
                long time = permission.to.getTime() - permission.from.getTime();
                // Inclusive day count. From one midnight to the midnight two days later is
                // 172,800,000 ms, which gives 48 h, 2 days, plus 1 = 3. Rounding absorbs the hour
                // gained or lost at a daylight-saving change. This value is shown at once and
                // replaced when the server reply arrives.
                int days = (int) Math.round(time / (1000d * 3600) / 24) + 1;
                tvRequestedDays.setText(String.valueOf(days));
                permission.daysConsumedByPermission = days;
                // Numeric type code sent to the server, with the same mapping as in
                // consumedDaysOriginal.
                int perType = 1;
                if (permission.isHolidaysRequest()) {
                    perType = 1;
                } else if (permission.isPersonalDayPermission()) {
                    perType = 4;
                } else if (permission.isPaidLeavePermission()) {
                    perType = 3;
                } else if (permission.isExtraHoursCompensation()) {
                    perType = 5;
                }

                // Each call takes a new number. If two edits send requests 1 and 2, reply 1
                // arrives while the counter is already 2, so shouldAbort drops it and only reply 2
                // updates the count.
                final int request = ++consumedDaysRequests;
                HttpClient.HttpClientListener l = new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart()  { }

                    @Override
                    public void requestDidFinishOK(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A server count of 0 or less is shown and stored as 1.
                            int consumedDays = Math.max(json.getInt("days"), 1);
                            tvRequestedDays.setText(String.valueOf(consumedDays));
                            permission.daysConsumedByPermission = consumedDays;
                            checkEditButton();
                        } catch (Exception ignored) { }
                    }

                    @Override
                    public void requestDidFailed(String error) {}

                    @Override
                    public boolean shouldAbort() {
                        return request != consumedDaysRequests;
                    }
                };
                new HttpClient(l).days_consumed_by_permission(perType, permission.from, permission.to);
            }
        }
    }
    private String getCookie() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("cookie", null);
    }

    /**
     * Appends one document row to the documents section. A row built with null is an empty slot
     * that opens the picker when tapped. A filled row keeps its Document in the R.id.document tag,
     * which the delete, rename, preview and result handlers all read.
     */
    void addDocumentItem(View v, Document document) {
        final ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.item_permission_document, null, false);
        final ViewGroup container = v.findViewById(R.id.la_admin_permissions_edit_documents);
        // Deleting a server document queues it for deletion and drops any pending rename. Deleting
        // a new one just forgets it. The row is removed in every case.
        item.findViewById(R.id.bt_item_permission_document_delete).setOnClickListener(view -> {
            Document doc = (Document) item.getTag(R.id.document);
            if (doc != null) {
                if (doc != null && doc.id > 0) {
                    docsToDelete.put(doc.id, doc);
                    docsToModify.remove(doc.id);
                } else {
                    docsToAdd.remove(doc.id);
                }
                mModified = true;
            }
            container.removeView(item);
            checkEditButton();
        });
        // Only an empty slot opens the picker. Taps on a filled row do nothing here.
        item.setOnClickListener(view -> {
            if (item.getTag(R.id.document) == null) {
                mCurrentDocumentItem = item;
                openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
            }
        });

        EditText etDocumentTitle = item.findViewById(R.id.tv_item_permission_document_title);
        ImageView ivDocument = item.findViewById(R.id.iv_item_permission_document_thb);

        // A stored document shows its thumbnail, delete button and name. The name is set before
        // the watcher is attached, so loading it does not mark the form as modified.
        if (document != null) {
            item.setTag(R.id.document, document);
            ivDocument.setVisibility(View.VISIBLE);
            Picasso.get().load(document.thumbnail).fit().into(ivDocument);
            item.findViewById(R.id.bt_item_permission_document_delete).setVisibility(View.VISIBLE);
            ((TextView) item.findViewById(R.id.tv_item_permission_document_note)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
            etDocumentTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
            etDocumentTitle.setText(document.name);
        }

        // Renaming a server document queues an "update_name" change. Renaming a new document
        // updates its entry in docsToAdd. Both enable Save through mModified.
        etDocumentTitle.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                Document doc = (Document) item.getTag(R.id.document);
                // no document picked yet for this slot
                if (doc == null) {
                    return;
                }
                if (doc.id > 0) {
                    doc.name = s.toString();
                    docsToModify.put(doc.id, doc);
                } else {
                    doc.name = s.toString();
                    docsToAdd.put(doc.id, doc);
                }

                mModified = true;
                checkEditButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // An http URL is a stored server file that has to be downloaded first. Anything else is a
        // local Uri picked in this session and is previewed directly.
        ivDocument.setOnClickListener(view -> {
            Document doc = (Document) item.getTag(R.id.document);
            if (doc.url.startsWith("http")) {
                ContextResourceHelper.downloadAndPreviewAndSave(PermissionsAdminEditFragment.this, doc.url, doc.type);
            } else {
                ContextResourceHelper.previewUri(PermissionsAdminEditFragment.this, Uri.parse(doc.url), doc.name, doc.type);
            }
        });

        container.addView(item);
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        // Handles only the picker request. With RESULT_OK the picked or photographed file fills
        // mCurrentDocumentItem, a new empty slot is added and the upload starts. Otherwise any
        // camera file from this attempt is deleted and forgotten.
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {

                // A picked file arrives as data's Uri. A camera shot returns no Uri and was
                // written to the base class's document file.
                Uri uri = data != null && data.getData() != null ?  data.getData() : null;
                if (uri == null) {
                    // use local file
                    processCameraImage();
                    // Recorded so onDismiss deletes the camera file later.
                    if (mDocumentFile != null) mGeneratedFiles.add(mDocumentFile);
                    uri = mDocumentUri;
                }

                Document doc = (Document) mCurrentDocumentItem.getTag(R.id.document);
                // Replacing the file of a server document queues it as a modification. A new
                // document, or an empty slot, goes to docsToAdd.
                if (doc != null && doc.id > 0) {
                    doc.url = uri.toString();
                    docsToModify.put(doc.id, doc);
                } else {
                    if (doc == null) {
                        doc = new Document();
                        // A negative id marks the document as new for every doc.id > 0 test, for
                        // example -1,000,000 when the clock reads 1,000,000 ms.
                        doc.id = - System.currentTimeMillis();
                    }
                    doc.url = uri.toString();
                    docsToAdd.put(doc.id, doc);
                }
                // The tag must be set before the title is written below: that setText fires the
                // row's TextWatcher, which copies the name into doc, puts it in the right map and
                // sets mModified, and that is what enables Save after a pick.
                mCurrentDocumentItem.setTag(R.id.document, doc);

                Log.i(TAG, "Uri: " + uri.toString());

                ContentResolver cR = getContext().getContentResolver();
                // The MIME type from the ContentResolver is kept on the Document and later chooses
                // the preview kind.
                doc.type = cR.getType(uri);
                String name = UriHelper.composeFileNameFromUri(getContext(), uri);
                // A thumbnail failure is only logged; the slot is still filled and the upload sent.
                try {
                    if (cR.getType(uri).equals("application/pdf")) {
                        Bitmap thumbnail = UriHelper.getPdfBitmapFromUri(getContext(), uri);
                        ImageView ivDocument = mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        ivDocument.setVisibility(View.VISIBLE);
                        ivDocument.setImageBitmap(thumbnail);
                    } else {
                        Bitmap thumbnail = UriHelper.getBitmapFromUri(getContext(), uri);
                        ImageView ivDocument = mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        ivDocument.setVisibility(View.VISIBLE);
                        ivDocument.setImageBitmap(thumbnail);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                mCurrentDocumentItem.findViewById(R.id.bt_item_permission_document_delete).setVisibility(View.VISIBLE);
                ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_note)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
                TextView tvTitle = (TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_title);
                tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                tvTitle.setText(name);
                // The filled slot is no longer empty, so a fresh slot is added for the next
                // document.
                addDocumentItem(getView(), null);

                HttpClient.HttpClientListener l = new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart()  { }

                    @Override
                    public void requestDidFinishOK(String response) {
                    }

                    @Override
                    public void requestDidFailed(String error) {}

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                };
                // The file is uploaded as soon as it is picked, separate from Save, and the reply
                // is not used.
                new HttpClient(l).chunk(doc);
            } else {
                if (mDocumentFile != null && mDocumentFile.exists()) {
                    try {
                        mDocumentFile.delete();
                        mGeneratedFiles.remove(mDocumentFile);
                        mDocumentFile = null;
                    } catch (Exception ignored) { }
                }
            }
        }
    }

    /**
     * Fixes the orientation of the camera photo at mCurrentDocumentFilePath. The EXIF orientation
     * picks a 90, 180 or 270 degree turn, the image is decoded, turned if needed, re-encoded as
     * JPEG at quality 80 and written back over the same file. Any exception is printed and the
     * method returns.
     */
    void processCameraImage() {
        try {
            ExifInterface exif = null;
            int orientation = 0;
            try {
                exif = new ExifInterface(mCurrentDocumentFilePath);
                // A photo without an orientation tag counts as normal, so no turn.
                orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null ? Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) : ExifInterface.ORIENTATION_NORMAL;
            } catch (Exception e) {
                e.printStackTrace();
            }
            int rotate = 0;
            try {
                // Only the three plain rotations are handled. Other EXIF values, such as mirrored
                // ones, leave rotate at 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
            } catch (Exception ignored) {}
            InputStream in;
            ByteArrayInputStream inn;
            if (rotate != 0) {
                in = new FileInputStream(new File(mCurrentDocumentFilePath));
                Bitmap b;
                try {
                    b = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                Matrix m = new Matrix();
                // createBitmap sizes its output from the rotated bounds, so a 4000x3000 photo
                // turned 90 degrees comes out 3000x4000.
                m.setRotate(rotate, (float) b.getWidth(), (float) b.getHeight());
                Bitmap rotateB = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                rotateB.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                inn = new ByteArrayInputStream(stream.toByteArray());
            } else {
                in = new FileInputStream(new File(mCurrentDocumentFilePath));
                Bitmap b;
                try {
                    b = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // Photos without a turn are re-encoded too, so every camera shot is written back
                // as a JPEG at quality 80.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                inn = new ByteArrayInputStream(stream.toByteArray());
            }
            // The result overwrites the original path, so mDocumentUri still points to the
            // corrected image.
            OutputStream os = new FileOutputStream(mCurrentDocumentFilePath);
            try {
                IOUtils.copy(inn, os);
            } finally {
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Implemented by the host. onPermissionEditedOk follows a successful save of any type, and
     * onCloseClick follows either cancel control or any dismissal.
     */
    public interface PermissionsEditListener {
        void onPermissionEditedOk(PermissionsAdminEditFragment fragment);
        void onCloseClick(PermissionsAdminEditFragment fragment);
    }

}
