/*
 * Shows an editable form for one existing leave or absence request as a dialog, lets the user
 * change its dates, times, cause and attached documents, and sends the changes or a cancellation
 * to the server. bindPermission builds the form and wires every listener. Each edit writes
 * straight into the shared Permission object, sets mModified, and then calls updateConsumedDays
 * and checkEditButton, which recompute the requested amount and decide whether saving is allowed.
 * Document slots record their changes in three id-keyed maps of additions, deletions and renames,
 * which getDocsMapForRequest turns into the request payload. A picked file or camera photo comes
 * back through _onActivityResult, which fills the slot the picker was opened from and appends a
 * fresh empty slot. Server outcomes and closing are reported to the PermissionsEditListener.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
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
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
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
 * Uses members not declared in this class: showProgressDialog, closedAfterProcessEnd,
 * openDocumentOrCameraDialog, REQUEST_DOCUMENT_OR_CAMERA and the camera fields mDocumentFile,
 * mDocumentUri and mCurrentDocumentFilePath. The _onActivityResult override and its super call
 * show these come from BaseDialogFragment.
 */
public class PermissionsEditFragment extends BaseDialogFragment {
    private static final String TAG = "PermissionsEditFragment";

    /**
     * Unused balances for the year. The header text shows them, and checkEditButton compares the
     * requested days or hours against them.
     */
    private YearPermissions yearPermissions;
    /**
     * The request being edited. Form listeners write into this object directly, so the caller's
     * instance holds unsaved edits even when the user closes without saving.
     */
    Permission permission;
    /**
     * Receives onCloseClick from both close controls and from onDismiss. Receives
     * onPermissionEditedOk after any save or cancellation that the server reports as successful.
     */
    PermissionsEditListener mListener;
    private TextView tvDateFrom;
    private TextView tvDateTo;
    private TextView tvRequestedDays;
    /** Counts the day-count requests, so that only the newest one's reply is shown. */
    private int consumedDaysRequests;
    private CustomButton btEdit;
    /**
     * Pending document changes, keyed by document id. Server documents have positive ids.
     * Documents picked in this session get the negated current time in milliseconds, so the two
     * kinds of id cannot collide. getDocsMapForRequest reads all three maps when a paid leave or
     * temporary incapacitation is saved.
     */
    private final HashMap<Long, Document> docsToDelete = new HashMap<>();
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();
    private final HashMap<Long, Document> docsToModify = new HashMap<>();

    /**
     * Camera photos created while this dialog is open. onDismiss deletes those that still exist,
     * and a cancelled pick removes its own file from this list.
     */
    private final List<File> mGeneratedFiles = new ArrayList<>();
    /**
     * The document slot the picker was opened from. _onActivityResult fills this slot when the
     * result arrives, so it must be set before openDocumentOrCameraDialog is called.
     */
    private ViewGroup mCurrentDocumentItem;
    /**
     * Set by every user edit. While it is false, checkEditButton keeps the save button disabled,
     * so an untouched form cannot be submitted.
     */
    private boolean mModified = false;

    /**
     * Sets the fields directly rather than through an arguments Bundle. The permission, balances
     * and listener are kept by reference, not copied.
     */
    public static PermissionsEditFragment newInstance(Permission permission, YearPermissions yearPermissions,
            PermissionsEditListener mListener) {
        PermissionsEditFragment fragment = new PermissionsEditFragment();
        fragment.mListener = mListener;
        fragment.permission = permission;
        fragment.yearPermissions = yearPermissions;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the inherited closedAfterProcessEnd check returns true for this permission, no view
        // is built and null is returned.
        if (closedAfterProcessEnd(permission))
            return null;
        return bindPermission(inflater, container);
    }

    /**
     * Inflates the form and configures it by permission type: which rows, times and document area
     * are shown, which fields are enabled, and the colours and labels. It ends by making every
     * input read-only when the request is no longer pending.
     */
    private View bindPermission(@NonNull LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_permissions_edit, container, false);
        final ScrollView nsv = view.findViewById(R.id.nsv);

        // Both the small and the large close control only notify the listener, which is left to
        // dismiss the dialog.
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> {
            mListener.onCloseClick(this);
        });

        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> {
            mListener.onCloseClick(this);
        });

        final TextView tvAvailableDays = view.findViewById(R.id.tv_permissions_edit_available_days);
        // A temporary incapacitation hides the balance text, because no balance is consumed for
        // it.
        tvAvailableDays.setVisibility(permission.isTemporaryIncapacitation() ? View.GONE : View.VISIBLE);
        // One colour per request type, taken from getPermissionColorResId, is shared by the
        // balance text, the info line, the title and the save button.
        int permissionColor = ContextCompat.getColor(getContext(), getPermissionColorResId());
        tvAvailableDays.setTextColor(permissionColor);

        // Holiday requests show unused holidays, extra-hours compensation shows unused extra
        // hours, and every other type shows unused personal days.
        // The row itself is visible only for holidays and extra-hours compensation (see below).
        tvAvailableDays.setText(permission.isExtraHoursCompensation() ?
                String.format(getString(R.string.available_hours), yearPermissions.availableExtraHours.unused) :
                String.format(
                getString(R.string.available_days_plp),
                permission.isHolidaysRequest() ?
                        yearPermissions.availableHolidays.unused :
                        yearPermissions.availablePersonalDays.unused
        ));

        tvDateTo = view.findViewById(R.id.tv_permissions_edit_date_to);
        // Dates are shown as day/month/year, the same pattern setDateFrom and setDateTo use after
        // a pick.
        tvDateTo.setText(new SimpleDateFormat("dd/MM/yyyy").format(permission.to));

        tvDateFrom = view.findViewById(R.id.tv_permissions_edit_date_from);
        tvDateFrom.setText(new SimpleDateFormat("dd/MM/yyyy").format(permission.from));

        view.findViewById(R.id.v_permissions_edit_info_line).setBackgroundColor(permissionColor);

        TextView tvTitle = view.findViewById(R.id.tv_permissions_edit_title);
        tvTitle.setTextColor(permissionColor);

        final GymupCalendar calendarFrom = view.findViewById(R.id.v_permissions_edit_calendar_from);
        final GymupCalendar calendarTo = view.findViewById(R.id.v_permissions_edit_calendar_to);
        calendarFrom.setDecorateSelectedWeek(false);
        calendarTo.setDecorateSelectedWeek(false);

        // Opening the end-date calendar closes the start-date one, so at most one calendar is
        // open. The scroll is posted, even with zero delay, so that it runs after the visibility
        // change has been laid out.
        tvDateTo.setOnClickListener((view1) -> {
            calendarTo.setTag(view1);
            calendarTo.setCurrentDate(permission.to);

            view.findViewById(R.id.iv_permissions_edit_triangle_to).setVisibility(View.VISIBLE);
            view.findViewById(R.id.la_permissions_edit_calendar_container_to).setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_permissions_edit_triangle_from).setVisibility(View.GONE);
            view.findViewById(R.id.la_permissions_edit_calendar_container_from).setVisibility(View.GONE);
            ScrollView nsvFinal = getView().findViewById(R.id.nsv);
            nsvFinal.postDelayed(() -> nsvFinal.fullScroll(View.FOCUS_DOWN), 0);
        });

        // Mirrors the end-date handler. It opens the start-date calendar at the current start date
        // and hides the other calendar.
        tvDateFrom.setOnClickListener(view1 -> {
            calendarFrom.setTag(view1);
            calendarFrom.setCurrentDate(permission.from);
            ViewGroup fromContainer = view.findViewById(R.id.la_permissions_edit_calendar_container_from);
            view.findViewById(R.id.iv_permissions_edit_triangle_from).setVisibility(View.VISIBLE);
            fromContainer.setVisibility(View.VISIBLE);

            view.findViewById(R.id.iv_permissions_edit_triangle_to).setVisibility(View.GONE);
            view.findViewById(R.id.la_permissions_edit_calendar_container_to).setVisibility(View.GONE);

            ScrollView nsvFinal = getView().findViewById(R.id.nsv);
            nsvFinal.postDelayed(() -> nsvFinal.fullScroll(View.FOCUS_DOWN), 0);
        });

        // The dates of a temporary incapacitation cannot be changed in this form.
        tvDateTo.setEnabled(!permission.isTemporaryIncapacitation());
        tvDateFrom.setEnabled(!permission.isTemporaryIncapacitation());

        // Tapping the open calendar's container closes the calendar together with its pointer
        // triangle.
        view.findViewById(R.id.la_permissions_edit_calendar_container_from).setOnClickListener(view1 -> {
            view1.setVisibility(View.GONE);
            view.findViewById(R.id.iv_permissions_edit_triangle_from).setVisibility(View.GONE);
        });

        view.findViewById(R.id.la_permissions_edit_calendar_container_to).setOnClickListener(view1 -> {
            view1.setVisibility(View.GONE);
            view.findViewById(R.id.iv_permissions_edit_triangle_to).setVisibility(View.GONE);
        });

        final TextView tvType = view.findViewById(R.id.tv_permissions_edit_type);
        // The balance row starts hidden, and only holidays and extra-hours compensation turn it
        // on. Personal days is the fallback label for any type not matched below.
        view.findViewById(R.id.la_permissions_edit_available_days).setVisibility(View.GONE);
        int typeId = R.string.personal_days;
        if (permission.isHolidaysRequest()) {
            typeId = R.string.holidays;
            view.findViewById(R.id.la_permissions_edit_available_days).setVisibility(View.VISIBLE);
        } else if (permission.isTemporaryIncapacitation()) {
            typeId = R.string.temporary_incapacitation;
        } else if (permission.isPaidLeavePermission()) {
            typeId = R.string.paid_leave_permission;
        } else if (permission.isExtraHoursCompensation()) {
            typeId = R.string.free_hours_request;
            view.findViewById(R.id.la_permissions_edit_available_days).setVisibility(View.VISIBLE);
        }
        tvType.setText(typeId);

        // Selections go to setDateFrom and setDateTo, which keep the start no later than the end.
        // Long presses do nothing.
        calendarFrom.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date,
                    boolean selected) {
                setDateFrom(date);
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date) {
            }
        });

        calendarTo.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date,
                    boolean selected) {
                setDateTo(date);
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date) {
            }
        });

        btEdit = view.findViewById(R.id.bt_permissions_edit_edit);
        btEdit.setBackgroundColor(permissionColor);
        Button btCancel = view.findViewById(R.id.bt_permissions_edit_cancel);

        // Cancellation is offered only for requests that are still pending and are not a temporary
        // incapacitation.
        btCancel.setVisibility(permission.isTemporaryIncapacitation() || permission.status.intValue() != Permission.STATUS_PENDING ?
                View.GONE : View.VISIBLE);
        btCancel.setOnClickListener(v -> {
            String message = getString(R.string.cancel_permission_message);
            // The day is formatted as the day number, the literal 'de' and the abbreviated month
            // name in the device locale. Holidays is the fallback phrase for any type not matched
            // in the chain below.
            SimpleDateFormat df = new SimpleDateFormat("d 'de' MMM");
            String fromDay = df.format(permission.from);
            String ph = permission.isPaidLeavePermission() ?
                    getString(R.string.cancel_permission_message_plp) :
                    permission.isPersonalDayPermission() ?
                            getString(R.string.cancel_permission_message_pd) :
                            permission.isExtraHoursCompensation() ?
                                    getString(R.string.cancel_permission_message_ehc) :
                                    getString(R.string.cancel_permission_message_hr);

            // The message template takes the type phrase first and the formatted start day second.
            message = String.format(message, ph, fromDay);
            ConfirmationDialog.ConfirmationDialogListener listener = new ConfirmationDialog.ConfirmationDialogListener() {
                @Override
                public void onOkClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                    // Temporary incapacitation has no branch here, because its cancel button is
                    // hidden above.
                    if (permission.isHolidaysRequest()) {
                        doCancelHolidaysRequest();
                    } else if (permission.isPaidLeavePermission()) {
                        doCancelPaidLeavePermission();
                    } else if (permission.isPersonalDayPermission()) {
                        doCancelPersonalDay();
                    } else if (permission.isExtraHoursCompensation()) {
                        doCancelExtraHoursCompensation();
                    }
                }

                @Override
                public void onCancelClick(ConfirmationDialog dialog) {
                    dialog.dismiss();
                }
            };
            // Both colours passed to the confirmation dialog follow the request type.
            int permissionColorResId = getPermissionColorResId();
            ConfirmationDialog.newInstance(listener,
                            getString(R.string.cancel_permission),
                            message,
                            getString(R.string.cancel_permission_message_highlighted),
                            getString(R.string.cancel_permission),
                            getString(R.string.keep_permission),
                            ContextCompat.getColor(getContext(), permissionColorResId),
                            ContextCompat.getColor(getContext(), permissionColorResId))
                    .show(getParentFragmentManager(), "dialog");
        });

        // Only temporary incapacitation hides the requested-amount row. The cause row is shown
        // only for paid leave and temporary incapacitation.
        view.findViewById(R.id.la_permissions_edit_requested_days)
                .setVisibility(permission.isTemporaryIncapacitation() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.la_permissions_edit_cause)
                .setVisibility(!permission.isPaidLeavePermission() && !permission.isTemporaryIncapacitation() ? View.GONE : View.VISIBLE);

        TimeView timeStart = view.findViewById(R.id.time_permissions_edit_start);
        TimeView timeEnd = view.findViewById(R.id.time_permissions_edit_end);
        timeStart.setEnabled(!permission.isTemporaryIncapacitation());
        timeEnd.setEnabled(!permission.isTemporaryIncapacitation());

        // Extra-hours compensation uses a single date, so the end-date row is hidden and the start
        // label becomes a plain date further down.
        view.findViewById(R.id.la_permissions_edit_date_to).setVisibility(permission.isExtraHoursCompensation() ? View.GONE : View.VISIBLE);

        // Documents can be attached only to paid leave and temporary incapacitation. Every other
        // type hides the area.
        view.findViewById(R.id.la_permissions_edit_documents).setVisibility(View.GONE);

        if (permission.isTemporaryIncapacitation() || permission.isPaidLeavePermission()) {
            view.findViewById(R.id.la_permissions_edit_documents).setVisibility(View.VISIBLE);
        }

        // Start and end times apply to temporary incapacitation, paid leave and extra-hours
        // compensation. The other types hide both time views.
        if (permission.isTemporaryIncapacitation() || permission.isPaidLeavePermission() || permission.isExtraHoursCompensation()) {
            timeStart.setVisibility(View.VISIBLE);
            timeEnd.setVisibility(View.VISIBLE);
        } else {
            timeStart.setVisibility(View.GONE);
            timeEnd.setVisibility(View.GONE);
        }

        // Stored times use the HH:mm pattern. An empty or unparsable value leaves the time view at
        // its default, because the exception is ignored.
        if (!TextUtils.isEmpty(permission.start)) {
            try {
                Calendar startCal = Calendar.getInstance();
                Date start = new SimpleDateFormat("HH:mm").parse(permission.start);
                startCal.setTime(start);
                timeStart.setmTime(startCal);
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(permission.end)) {
            try {
                Calendar endCal = Calendar.getInstance();
                Date end = new SimpleDateFormat("HH:mm").parse(permission.end);
                endCal.setTime(end);
                timeEnd.setmTime(endCal);
            } catch (Exception e) {
            }
        }

        // Each time change rewrites the stored HH:mm value and then recomputes the requested
        // amount before checking the button. The check therefore sees the new hours.
        timeStart.setOnTimeChangeListener((Calendar calendar) -> {
            permission.start = new SimpleDateFormat("HH:mm").format(calendar.getTime());
            mModified = true;
            updateConsumedDays();
            checkEditButton();
        });
        timeEnd.setOnTimeChangeListener((Calendar calendar) -> {
            permission.end = new SimpleDateFormat("HH:mm").format(calendar.getTime());
            mModified = true;
            updateConsumedDays();
            checkEditButton();
        });

        // Saving first asks for confirmation in a dialog about check-ins that are already
        // registered. On OK the request type chooses the update call, and each call sends a
        // different set of fields.
        btEdit.setOnClickListener((v) -> {
            ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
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
                    .show(getParentFragmentManager(), "dialog");
        });

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                view.findViewById(R.id.la_permissions_edit_buttons).getLayoutParams();
        // The top margin of the action buttons comes from one of two dimensions, depending on
        // whether this is a holiday request.
        int newTopMargin = (int) getResources().getDimension(permission.isHolidaysRequest() ?
                R.dimen.edit_permission_hr_action_buttons_margin_top :
                R.dimen.edit_permission_plp_action_buttons_margin_top);

        layoutParams.setMargins(0, newTopMargin, 0, 0);

        tvRequestedDays = view.findViewById(R.id.tv_permissions_edit_requested_days);

        EditText tvRequestedCause = view.findViewById(R.id.tv_permissions_edit_requested_cause);
        // The cause can be edited except on a temporary incapacitation. Every change is stored at
        // once, and checkEditButton blocks saving a paid leave whose cause is empty.
        tvRequestedCause.setEnabled(!permission.isTemporaryIncapacitation());
        tvRequestedCause.setText(permission.requestReasons);
        tvRequestedCause.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                permission.requestReasons = editable.toString();
                mModified = true;
                checkEditButton();
            }
        });

        ImageView ivTriangleFrom = view.findViewById(R.id.iv_permissions_edit_triangle_from);
        // A single empty state set matches every view state, so the principal colour tints the
        // triangle in all states.
        ivTriangleFrom.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        ContextResourceHelper.getPrincipalColor(getContext())
                }
        ));
        ImageView ivTriangleTo = view.findViewById(R.id.iv_permissions_edit_triangle_to);
        ivTriangleTo.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        ContextResourceHelper.getPrincipalColor(getContext())
                }
        ));

        // The first computation fills the requested amount. For day-based types it also starts the
        // first server day count.
        updateConsumedDays();

        // Existing documents are listed first, followed by one empty slot that opens the picker.
        for (Document document : permission.documents) {
            addDocumentItem(view, document);
        }
        addDocumentItem(view, null);

        // mModified is still false at this point, so this call only styles the button in its
        // disabled state.
        checkEditButton();

        // Tapping the form background closes whichever calendar is open.
        view.findViewById(R.id.la_permissions_edit_form).setOnClickListener(v -> {
            v.findViewById(R.id.iv_permissions_edit_triangle_to).setVisibility(View.GONE);
            v.findViewById(R.id.la_permissions_edit_calendar_container_to).setVisibility(View.GONE);
            v.findViewById(R.id.iv_permissions_edit_triangle_from).setVisibility(View.GONE);
            v.findViewById(R.id.la_permissions_edit_calendar_container_from).setVisibility(View.GONE);
        });

        TextView tvDateFromLabel = view.findViewById(R.id.tv_permissions_edit_date_from_label);
        tvDateFromLabel.setText(permission.isExtraHoursCompensation() ? R.string.date : R.string.from_date);

        TextView tvRequestedDaysLabel = view.findViewById(R.id.tv_requested_days_edit_label);
        if (permission.isExtraHoursCompensation()) {
            tvRequestedDaysLabel.setText(R.string.requested_hours_edit);
        } else {
            tvRequestedDaysLabel.setText(R.string.requested_days_edit);
        }

        // Requests that are no longer pending become read-only. addDocumentItem hides the document
        // delete buttons using the same status check.
        if (permission.status.intValue() != Permission.STATUS_PENDING) {
            timeEnd.setEnabled(false);
            timeStart.setEnabled(false);
            calendarFrom.setEnabled(false);
            calendarTo.setEnabled(false);
            tvDateFrom.setEnabled(false);
            tvDateTo.setEnabled(false);
            tvRequestedCause.setEnabled(false);
        }

        return view;
    }

    /**
     * Applies a picked start date, closes its calendar and marks the form changed. When the new
     * start falls after the end, the end is moved as well. For example, with an end of 10/03 and a
     * pick of 12/03, setDateTo(12/03) sets the end to the same day, and that call's own check
     * recomputes the amount and the button.
     */
    private void setDateFrom(CalendarDay date) {
        Calendar c = Calendar.getInstance();
        date.copyTo(c);
        tvDateFrom.setText(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));
        getView().findViewById(R.id.la_permissions_edit_calendar_container_from).setVisibility(View.GONE);
        getView().findViewById(R.id.iv_permissions_edit_triangle_from).setVisibility(View.GONE);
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
     * Applies a picked end date. When it falls before the start, setDateFrom moves the start to
     * the same picked day, so the range becomes a single day rather than being left reversed.
     */
    private void setDateTo(CalendarDay date) {
        Calendar c = Calendar.getInstance();
        date.copyTo(c);
        tvDateTo.setText(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));
        getView().findViewById(R.id.la_permissions_edit_calendar_container_to).setVisibility(View.GONE);
        getView().findViewById(R.id.iv_permissions_edit_triangle_to).setVisibility(View.GONE);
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
     * Holidays, paid leave or personal days, and extra-hours compensation each have their own
     * colour. Any other type, including temporary incapacitation, falls back to rosy pink.
     */
    public int getPermissionColorResId() {
        return permission.isHolidaysRequest() ? R.color.selected_holidays_icon_color : permission.isPaidLeavePermission() || permission.isPersonalDayPermission() ? R.color.greenish_teal : permission.isExtraHoursCompensation() ? R.color.extra_hour_compensation_color : R.color.rosy_pink;
    }

    /**
     * Cancels the holiday request on the server by id. The progress dialog covers the call. A
     * reply with success true goes to the listener, a reply without it shows the server's first
     * error, and an unparsable reply shows the default error.
     */
    private void doCancelHolidaysRequest() {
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
                    // optBoolean returns false when the key is missing, so a reply without
                    // 'success' is handled as a failure.
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // Transport failures show the raw response text in a toast. Any exception while
                // hiding the progress or showing the toast is swallowed.
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.cancelHolidaysRequest(permission.id);

    }

    /**
     * Follows the same flow as the holiday cancellation, but calls the paid-leave cancellation
     * endpoint.
     */
    private void doCancelPaidLeavePermission() {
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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.cancelPaidLeavePermission(permission.id);

    }

    /**
     * Shows the first entry of error.errors from the reply in an alert. A missing level, such as
     * no 'error' object or an empty array, throws inside the try and keeps the default message. An
     * empty JSONObject gives that default message as well.
     */
    private void showErrorMessage(JSONObject json) {
        String message = "Error de operacion";
        try {
            JSONObject errorInfo = json.optJSONObject("error");
            JSONArray msgs = errorInfo.optJSONArray("errors");
            message = msgs.getString(0);
        } catch (Exception e) {
        }
        new android.app.AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Follows the same flow as the other cancellations, but calls the personal-day endpoint.
     */
    private void doCancelPersonalDay() {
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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.cancelPersonalDayPermission(permission.id);
    }

    /**
     * Follows the same flow as the other cancellations, but calls the extra-hours endpoint.
     */
    private void doCancelExtraHoursCompensation() {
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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.cancelExtraHoursPermission(permission.id);
    }

    /**
     * Sends only the id and the start and end dates. The reply is handled in the same way as for
     * the cancellation calls.
     */
    public void doUpdateHolidaysRequest() {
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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            // Failed updates hide the progress dialog and show the raw response text in a toast.
            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.updateHolidaysRequest(permission.id, permission.from, permission.to);
    }

    /**
     * Sends the same fields as the holiday update, the id and the date range, to the personal-day
     * endpoint.
     */
    public void doUpdatePersonalDays() {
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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.updatePersonalDayPermission(permission.id, permission.from, permission.to);
    }

    /**
     * Builds the document payload before the request starts, so it holds the maps as they are at
     * save time. It sends the dates, the HH:mm times, the cause and the document changes.
     */
    public void doUpdatePaidLeavePermission() {
        List<Map<String, ?>> docMaps = getDocsMapForRequest();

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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.updatePaidLeavePermission(permission.id, permission.from, permission.to, permission.start, permission.end,
                permission.requestReasons, docMaps);
    }

    /**
     * Sends the single date and the start and end times. permission.to is not part of this
     * request.
     */
    public void doUpdateEhc() {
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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.updateEhc(permission.id, permission.from, permission.start, permission.end);
    }

    /**
     * Additions carry the local file URI and the name, deletions carry only the server id, and
     * renames carry the id and the new name. The file_status value of each map tells which kind it
     * is. Entries come grouped as additions, then deletions, then renames, in HashMap order within
     * each group. Empty maps give an empty list. For example, one new photo and one removed server
     * document give {file, file_name, file_status=add} followed by {file_id, file_status=delete}.
     */
    public List<Map<String, ?>> getDocsMapForRequest() {
        List<Map<String, ?>> docMaps = new ArrayList<>();
        for (Document doc : docsToAdd.values()) {
            Map<String, Object> documentMap = new HashMap<>();
            documentMap.put("file", Uri.parse(doc.url));
            documentMap.put("file_name", doc.name);
            documentMap.put("file_status", "add");
            docMaps.add(documentMap);
        }
        for (Document doc : docsToDelete.values()) {
            Map<String, Object> documentMap = new HashMap<>();
            documentMap.put("file_id", doc.id);
            documentMap.put("file_status", "delete");
            docMaps.add(documentMap);
        }
        for (Document doc : docsToModify.values()) {
            Map<String, Object> documentMap = new HashMap<>();
            documentMap.put("file_id", doc.id);
            documentMap.put("file_name", doc.name);
            documentMap.put("file_status", "update_name");
            docMaps.add(documentMap);
        }

        return docMaps;
    }

    /**
     * Sends only the document changes, matching the form, in which the other fields of a temporary
     * incapacitation are disabled.
     */
    public void doUpdateIT() {
        List<Map<String, ?>> docMaps = getDocsMapForRequest();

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
                    boolean success = json.optBoolean("success");
                    if (success) {
                        mListener.onPermissionEditedOk(PermissionsEditFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                try {
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        httpClient.updateTemporaryIncapacitation(permission.id, docMaps);
    }


    /**
     * Implemented by the host, which decides what closing and a successful edit do to the dialog.
     */
    public interface PermissionsEditListener {
        void onCloseClick(PermissionsEditFragment fragment);

        void onPermissionEditedOk(PermissionsEditFragment fragment);
    }

    /**
     * Re-evaluated after every edit. It restyles the button in the type colour and then enables it
     * only when every rule below passes.
     */
    private void checkEditButton() {
        ContextResourceHelper.prepareCustomButton(getContext(), btEdit,
                ContextCompat.getColor(getContext(), getPermissionColorResId()));

        boolean enableBt = true;
        // Self-employed and external employees skip the balance checks and are held only to the
        // general rules further down.
        boolean selfOrExternal = SharedPreferencesHelper.isSelfEmployee() || SharedPreferencesHelper.isExternalEmployee();

        // Available balance is only checked for regular employees
        if (!selfOrExternal) {
            // A personal-day request must consume at least one day and no more than the unused
            // balance. With 3 unused days, 4 requested disables the button and 3 enables it. A
            // count of 0 or less, as after a reversed range, also disables it.
            if (permission.isPersonalDayPermission() &&
                    (permission.daysConsumedByPermission > yearPermissions.availablePersonalDays.unused.intValue() || permission.daysConsumedByPermission <= 0)) {
                enableBt = false;
            }

            if (permission.isHolidaysRequest() &&
                    (permission.daysConsumedByPermission > yearPermissions.availableHolidays.unused.intValue() || permission.daysConsumedByPermission <= 0)) {
                enableBt = false;
            }

            // Hours are compared as floats against the unused balance. With 2.5 hours unused, a
            // request of 2.5 hours passes and a request of 3 fails.
            if (permission.isExtraHoursCompensation() &&
                    (permission.hoursConsumedByPermission > yearPermissions.availableExtraHours.unused.floatValue() || permission.hoursConsumedByPermission <= 0)) {
                enableBt = false;
            }
        }
        // These rules apply to every type: the form must have been edited, the type and both dates
        // must be set with the start no later than the end, and paid leave needs a non-empty
        // cause.
        if (!mModified ||
                TextUtils.isEmpty(permission.type) ||
                permission.from == null ||
                permission.to == null ||
                permission.from.getTime() > permission.to.getTime() ||
                (permission.isPaidLeavePermission() && TextUtils.isEmpty(permission.requestReasons))
        ) {
            enableBt = false;
        }

        // The text colour follows the enabled state, so a disabled button also looks disabled.
        btEdit.setEnabled(enableBt);
        btEdit.setTextColor(getResources().getColor(enableBt ? R.color.white : R.color.disabled_bt_text_color));
    }

    /**
     * Notifies the listener of the close while a fragment manager is available. It then deletes
     * the camera photos taken during this session and ignores any deletion failure.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getParentFragmentManager() != null && mListener != null)
            mListener.onCloseClick(this);
        for (File file : mGeneratedFiles) {
            try {
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * For a retained instance, clearing the dismiss message keeps the destruction of the view from
     * sending the dialog's dismiss message.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Recomputes the requested amount shown in the form. A missing or reversed range shows 0 and
     * leaves the stored counts unchanged.
     */
    public void updateConsumedDays() {
        if (permission.from == null || permission.to == null || permission.to.getTime() < permission.from.getTime()) {
            tvRequestedDays.setText(String.valueOf(0));
        } else {
            // Hours are the end time minus the start time, both parsed as HH:mm, converted to
            // hours. Missing or bad times give 0, and an end before the start gives a negative
            // value that checkEditButton rejects. No server request is made for hours.
            if (permission.isExtraHoursCompensation()) {
                float diff = 0;
                try {
                    long startTime = new SimpleDateFormat("HH:mm").parse(permission.start).getTime();
                    long endTime = new SimpleDateFormat("HH:mm").parse(permission.end).getTime();
                    diff = (endTime - startTime) / 3600000f;
                } catch (Exception e) {
                }
                permission.hoursConsumedByPermission = diff;
                // Trailing zeros are trimmed for display. 2.0 formats as "2.00" and becomes "2",
                // 2.5 formats as "2.50", which equals "2.5" plus "0" and becomes "2.5", and 2.25
                // stays "2.25".
                String res = String.format(Locale.US, "%.2f", diff);
                String resOneDecimal = String.format(Locale.US, "%.1f", diff);
                if (res.endsWith(".00")) {
                    res = res.replace(".00", "");
                } else {
                    if (res.equals(resOneDecimal + "0")) {
                        res = resOneDecimal;
                    }
                }
                tvRequestedDays.setText(res);
            } else {

                // Local estimate: one day plus the number of 24-hour spans between the two
                // dates. For example, 01/03 to 03/03 at the same time of day is 48 h / 24 = 2, so
                // 3 days, and a single-day range gives 1. Rounding absorbs the hour gained or lost
                // at a daylight-saving change. This value is shown at once and later replaced by
                // the server count.
                int result = 1 + (int) Math.round((permission.to.getTime() - permission.from.getTime()) / 3600000d / 24);
                tvRequestedDays.setText(String.valueOf(result));
                permission.daysConsumedByPermission = result;
                // Type code sent to the day-count service. Holidays, and any type not matched
                // below, keep 1.
                int permissionTypePosition = 1;

                if (permission.isHolidaysRequest()) {

                } else if (permission.isPersonalDayPermission()) {
                    permissionTypePosition = 4;
                } else if (permission.isPaidLeavePermission()) {
                    permissionTypePosition = 3;
                } else if (permission.isExtraHoursCompensation()) {
                    permissionTypePosition = 5;
                }

                // Each request takes the next counter value. Its shouldAbort returns true once a
                // newer request has raised the counter, so a late reply for an older range cannot
                // overwrite the current count.
                final int request = ++consumedDaysRequests;
                HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The server count is raised to at least 1. A missing or non-integer
                            // 'days' value throws, and the local estimate stays in place, as it
                            // does when the request fails.
                            int count = Math.max(json.getInt("days"), 1);
                            tvRequestedDays.setText(String.valueOf(count));
                            permission.daysConsumedByPermission = count;
                            checkEditButton();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void requestDidFailed(String response) {
                    }

                    @Override
                    public boolean shouldAbort() {
                        return request != consumedDaysRequests;
                    }
                });

                httpClient.days_consumed_by_permission(permissionTypePosition, permission.from, permission.to);
            }
        }
    }

    /**
     * Reads the stored cookie string from the default shared preferences, or null when none is
     * saved.
     */
    private String getCookie() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        return prefs.getString("cookie", null);
    }

    /**
     * Appends one document slot to the documents container. With a document, the slot is tagged
     * with it and shows its thumbnail and name. With null, the slot is empty and a tap on it opens
     * the picker. The document is kept in the view tag under R.id.document, and every handler
     * below reads it back from there.
     */
    void addDocumentItem(View rootView, Document document) {
        final ViewGroup itemDocumentItem = (ViewGroup) getLayoutInflater()
                .inflate(R.layout.item_permission_document, null, false);
        ViewGroup documentsContainer = rootView.findViewById(R.id.la_permissions_edit_documents);

        // Slots can be removed only while the request is pending, matching the visibility of the
        // delete button.
        itemDocumentItem.findViewById(R.id.bt_item_permission_document_delete).setOnClickListener(v -> {
            if (permission.status.intValue() == Permission.STATUS_PENDING) {
                Document docToDelete = (Document) itemDocumentItem.getTag(R.id.document);
                if (docToDelete != null) {
                    // A server document is queued for deletion and any pending rename of it is
                    // dropped. A document picked in this session is only taken out of the
                    // additions.
                    if (docToDelete != null && docToDelete.id > 0) {
                        docsToDelete.put(docToDelete.id, docToDelete);
                        docsToModify.remove(docToDelete.id);
                    } else {
                        docsToAdd.remove(docToDelete.id);
                    }
                    mModified = true;
                }
                // A slot that holds no document is removed from the view without marking the form
                // changed.
                documentsContainer.removeView(itemDocumentItem);
                checkEditButton();
            }
        });
        // Only empty slots open the picker, limited to images and PDFs. A filled slot responds
        // through its thumbnail instead.
        itemDocumentItem.setOnClickListener(v -> {
            if (itemDocumentItem.getTag(R.id.document) == null) {
                mCurrentDocumentItem = itemDocumentItem;
                openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
            }
        });
        EditText tvTitle = itemDocumentItem.findViewById(R.id.tv_item_permission_document_title);
        ImageView ivThbNail = itemDocumentItem.findViewById(R.id.iv_item_permission_document_thb);

        // The tag is set before the title watcher is added below. Filling in the existing name
        // therefore neither queues a rename nor marks the form changed.
        if (document != null) {
            itemDocumentItem.setTag(R.id.document, document);
            ivThbNail.setVisibility(View.VISIBLE);
            Picasso.get().load(document.thumbnail).fit().into(ivThbNail);
            itemDocumentItem.findViewById(R.id.bt_item_permission_document_delete)
                    .setVisibility(permission.status.intValue() != Permission.STATUS_PENDING ? View.GONE : View.VISIBLE);
            ((TextView) itemDocumentItem.findViewById(R.id.tv_item_permission_document_note))
                    .setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
            tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));

            tvTitle.setText(document.name);
        }

        // Edits to the title rename the tagged document. Server documents go to the renames, and
        // session documents are put back into the additions with the new name. Typing in an empty
        // slot only marks the form changed.
        tvTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Document document = (Document) itemDocumentItem.getTag(R.id.document);
                if (document != null && document.id > 0) {
                    document.name = editable.toString();
                    docsToModify.put(document.id, document);
                } else if (document != null) {
                    document.name = editable.toString();
                    docsToAdd.put(document.id, document);
                }
                mModified = true;
                checkEditButton();
            }
        });
        // A document whose URL starts with "http" is downloaded for preview. Any other URL is
        // parsed as a local URI and previewed directly.
        ivThbNail.setOnClickListener(v -> {
            Document document1 = (Document) itemDocumentItem.getTag(R.id.document);
            if (document1.url.startsWith("http")) {
                ContextResourceHelper.downloadAndPreviewAndSave(PermissionsEditFragment.this, document1.url, document1.type);
            } else {
                ContextResourceHelper.previewUri(PermissionsEditFragment.this, Uri.parse(document1.url), document1.name, document1.type);
            }
        });

        documentsContainer.addView(itemDocumentItem);
    }

    /**
     * Handles the result of the document or camera picker for the slot in mCurrentDocumentItem. It
     * stores the file on the slot's document, draws a thumbnail, appends a new empty slot and
     * starts an upload.
     */
    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // Without a data URI the document is the photo just taken with the camera
                Uri uri;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else {
                    // The camera photo is first re-encoded in place and then registered for
                    // deletion when the dialog is dismissed.
                    processCameraImage();
                    if (mDocumentFile != null) mGeneratedFiles.add(mDocumentFile);
                    uri = mDocumentUri;
                }
                // A server document that gets a new file stays under its own id and is queued as a
                // rename with the new URI. Otherwise a new document gets the negated current time
                // in milliseconds as its id and goes to the additions.
                Document document = (Document) mCurrentDocumentItem.getTag(R.id.document);

                if (document != null && document.id > 0) {
                    document.url = uri.toString();
                    docsToModify.put(document.id, document);
                } else {
                    if (document == null) {
                        document = new Document();
                        document.id = -System.currentTimeMillis();
                    }
                    document.url = uri.toString();
                    docsToAdd.put(document.id, document);
                }
                // The slot is tagged before its title is set below. The title watcher then stores
                // the file name on the document, puts it back into its map and sets mModified.
                mCurrentDocumentItem.setTag(R.id.document, document);

                Log.i(TAG, "Uri: " + uri.toString());
                ContentResolver cR = getContext().getContentResolver();
                // If the resolver returns a null type, the equals call below throws. The catch
                // then skips only the thumbnail.
                document.type = cR.getType(uri);
                // The visible title, and through the watcher the document name, are derived from
                // the URI.
                String fileName = UriHelper.composeFileNameFromUri(getContext(), uri);
                try {
                    if (cR.getType(uri).equals("application/pdf")) {
                        Bitmap bitmap = UriHelper.getPdfBitmapFromUri(getContext(), uri);
                        ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmap = UriHelper.getBitmapFromUri(getContext(), uri);
                        ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_permission_document_thb);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The filled slot gets a visible delete button and the note and title colours used
                // for existing documents.
                mCurrentDocumentItem.findViewById(R.id.bt_item_permission_document_delete)
                        .setVisibility(View.VISIBLE);
                ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_note))
                        .setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
                TextView tvTitle = mCurrentDocumentItem.findViewById(R.id.tv_item_permission_document_title);
                tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                tvTitle.setText(fileName);

                // A new empty slot is appended so that another document can be attached.
                addDocumentItem(getView(), null);

                HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
                    @Override
                    public void requestDidStart() {
                    }

                    @Override
                    public void requestDidFinishOK(String response) {
                    }

                    @Override
                    public void requestDidFailed(String response) {
                    }

                    @Override
                    public boolean shouldAbort() {
                        return false;
                    }
                });

                // Starts sending the document's content through HttpClient.chunk. The listener's
                // callbacks do nothing and it never aborts.
                httpClient.chunk(document);
            } else if (mDocumentFile != null && mDocumentFile.exists()) {
                try {
                    mDocumentFile.delete();
                    mGeneratedFiles.remove(mDocumentFile);
                    mDocumentFile = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rewrites the camera photo at mCurrentDocumentFilePath as a JPEG at quality 80, rotated
     * upright when its EXIF orientation is 90, 180 or 270 degrees. Any other or unreadable
     * orientation leaves the angle at 0, and the image is still re-encoded. Errors are printed,
     * not thrown.
     */
    void processCameraImage() {
        // Image processing
        int angle = 0;
        try {
            ExifInterface exif = new ExifInterface(mCurrentDocumentFilePath);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag counts as normal orientation.
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) angle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) angle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) angle = 270;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            InputStream imageStream = new FileInputStream(new File(mCurrentDocumentFilePath));
            if (angle != 0) {
                // Decode image file, rotate and compress
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

                Matrix matrix = new Matrix();
                matrix.setRotate(angle, (float) bitmap.getWidth(), (float) bitmap.getHeight());
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOutputStream);
                byte[] rotatedImage = byteOutputStream.toByteArray();
                // The re-encoded bytes replace the file stream, so the copy below writes the
                // processed image over the original path.
                imageStream = new ByteArrayInputStream(rotatedImage);
            } else {
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                imageStream.close();

                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOutputStream);
                byte[] imageBytes = byteOutputStream.toByteArray();
                imageStream = new ByteArrayInputStream(imageBytes);
            }
            // The output stream is closed by try-with-resources even when the copy fails.
            try (FileOutputStream os = new FileOutputStream(mCurrentDocumentFilePath)) {
                IOUtils.copy(imageStream, os);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
