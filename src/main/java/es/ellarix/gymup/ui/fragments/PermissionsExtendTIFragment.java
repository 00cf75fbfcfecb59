/*
 * Shows a dialog form for changing the end date and end time of one permission, then sends the
 * changed permission to the server. newInstance hands over the Permission and a listener. The date
 * calendar and time picker write straight into that shared Permission object, set mModified and
 * re-run checkEditButton, which decides whether the edit button is enabled. The edit button calls
 * doUpdateIT, whose HttpClient callbacks report success or errors. Closing, from either cancel
 * control or from a dismiss, is passed to the listener's onCloseClick; the fragment does not
 * remove itself.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.TimeView;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.GymupCalendar;
import es.ellarix.gymup.ui.views.calendar.MaterialCalendarView;
import es.ellarix.gymup.ui.views.calendar.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class PermissionsExtendTIFragment extends BaseDialogFragment {
    private static final String TAG = PermissionsExtendTIFragment.class.getSimpleName();
    /**
     * Set only by newInstance; the picker callbacks change this object in place, so the caller's
     * Permission sees every edit even if the update is never sent.
     */
    Permission permission;
    PermissionsExtendTIListener mListener;
    /**
     * Stays false until the user picks a date or a time, which keeps the edit button disabled on
     * first display.
     */
    private boolean mModified = false;
    private TextView tvDateTo;
    private CustomButton btEdit;

    /**
     * Stores both references directly on the instance; nothing is put into an arguments Bundle.
     */
    public static PermissionsExtendTIFragment newInstance(Permission permission, PermissionsExtendTIListener mListener) {
        PermissionsExtendTIFragment f = new PermissionsExtendTIFragment();
        f.mListener = mListener;
        f.permission = permission;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the inherited closedAfterProcessEnd check is true, no view is built and null is
        // returned.
        if (closedAfterProcessEnd(permission))
            return null;
        return bindPermission(inflater, container);
    }

    private View bindPermission(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_permissions_extend_ti, container, false);
        ScrollView nsv = v.findViewById(R.id.nsv);

        v.findViewById(R.id.ibt_cancel).setOnClickListener(view -> mListener.onCloseClick(this));

        // Set title message
        boolean isProlongationOrFinished = new SimpleDateFormat("yyyyMMdd").format(permission.to).compareTo(new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())) < 0;
        // Both dates are formatted as fixed-width yyyyMMdd digit strings, so string order matches
        // day order. An end day before today gives a negative result and the finished message; an
        // end day equal to today gives zero and the regular message.
        String messageFormat = getString(isProlongationOrFinished ? R.string.extend_finished_ti_message: R.string.extend_ti_message);
        TextView tvMessageTitle = v.findViewById(R.id.tv_permissions_extend_ti_subtitle);
        // The message format gets the user's full name and the start date written as day, "de" and
        // month name.
        tvMessageTitle.setText(String.format(messageFormat, permission.user.fullname, new SimpleDateFormat("dd 'de' MMMM").format(permission.from)));

        // Cancel button
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> mListener.onCloseClick(this));

        // Date to
        tvDateTo = v.findViewById(R.id.tv_permissions_extend_ti_date_to);
        tvDateTo.setText(new SimpleDateFormat("dd/MM/yyyy").format(permission.to));
        final GymupCalendar calendarViewSetDateTo = v.findViewById(R.id.v_permissions_extend_ti_calendar_to);
        calendarViewSetDateTo.setDecorateSelectedWeek(false);
        // Opening the calendar points it at the current end date, shows the triangle and
        // container, then scrolls to the bottom. The zero-delay post runs the scroll after the
        // newly visible views are laid out.
        tvDateTo.setOnClickListener(view -> {
            calendarViewSetDateTo.setTag(view);
            calendarViewSetDateTo.setCurrentDate(permission.to);
            v.findViewById(R.id.iv_permissions_extend_ti_triangle_to).setVisibility(View.VISIBLE);
            v.findViewById(R.id.la_permissions_extend_ti_calendar_container_to).setVisibility(View.VISIBLE);
            nsv.postDelayed(() -> nsv.fullScroll(ScrollView.FOCUS_DOWN), 0);
        });
        tvDateTo.setEnabled(true);
        // Tapping the calendar container closes it without changing the date.
        v.findViewById(R.id.la_permissions_extend_ti_calendar_container_to).setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            v.findViewById(R.id.iv_permissions_extend_ti_triangle_to).setVisibility(View.GONE);
        });
        calendarViewSetDateTo.widget.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Only a date selection is handled; long clicks do nothing.
                setDateTo(date);
            }

            @Override
            public void onDateLongClick(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {

            }
        });

        // Edit button
        btEdit = v.findViewById(R.id.bt_permissions_extend_ti_edit);

        // End Time picker
        TimeView timeEnd = v.findViewById(R.id.time_permissions_extend_ti_end);
        timeEnd.setEnabled(true);
        // For extra-hours compensation the end-date row is hidden, so only the end time can be
        // edited.
        v.findViewById(R.id.la_permissions_extend_ti_date_to).setVisibility(permission.isExtraHoursCompensation() ? View.GONE : View.VISIBLE);
        timeEnd.setVisibility(View.VISIBLE);
        // permission.end is expected as "HH:mm". A parse failure is ignored and the picker keeps
        // its default time.
        if (!TextUtils.isEmpty(permission.end)) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTime(new SimpleDateFormat("HH:mm").parse(permission.end));
                timeEnd.setmTime(c);
            } catch (Exception ignore) { }
        }
        // Each time change overwrites permission.end in the same "HH:mm" form and enables the
        // button if the other checks pass.
        timeEnd.setOnTimeChangeListener(time -> {
            permission.end = new SimpleDateFormat("HH:mm").format(time.getTime());
            mModified = true;
            checkEditButton();
        });

        // UpdateIT
        btEdit.setOnClickListener(view -> doUpdateIT());

        // Background tint for triangle depending team principal color
        View vTriangleTo = v.findViewById(R.id.iv_permissions_extend_ti_triangle_to);
        // A single empty state set matches every view state, so the triangle always takes the
        // principal color.
        vTriangleTo.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{ContextResourceHelper.getPrincipalColor(getContext())}));

        // Sets the initial button color and disabled state, since mModified is still false here.
        checkEditButton();

        // Tapping the form closes the calendar; the lookups search inside the form view that was
        // tapped.
        v.findViewById(R.id.la_permissions_extend_ti_form).setOnClickListener(view -> {
            view.findViewById(R.id.iv_permissions_extend_ti_triangle_to).setVisibility(View.GONE);
            view.findViewById(R.id.la_permissions_extend_ti_calendar_container_to).setVisibility(View.GONE);
        });
        return v;
    }

    /**
     * Needs a live fragment view, because it hides the calendar through getView().
     */
    private void setDateTo(@NonNull CalendarDay date) {
        Calendar cal = Calendar.getInstance();
        date.copyTo(cal);
        tvDateTo.setText(new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()));
        getView().findViewById(R.id.la_permissions_extend_ti_calendar_container_to).setVisibility(View.GONE);
        getView().findViewById(R.id.iv_permissions_extend_ti_triangle_to).setVisibility(View.GONE);
        // Replaces the end date that checkEditButton compares against permission.from.
        permission.to = cal.getTime();
        mModified = true;
        checkEditButton();
    }

    /**
     * Checks run in order: holidays first, then paid leave or personal day, then extra-hours
     * compensation, else the default pink.
     */
    public int getPermissionColorResId() {
        int colorResId;
        if (permission.isHolidaysRequest()) {
            colorResId = R.color.selected_holidays_icon_color;
        } else {
            if (permission.isPaidLeavePermission() || permission.isPersonalDayPermission()) {
                colorResId = R.color.greenish_teal;
            } else if (permission.isExtraHoursCompensation()) {
                colorResId = R.color.extra_hour_compensation_color;
            } else {
                colorResId = R.color.rosy_pink;
            }
        }
        return colorResId;
    }

    private void showErrorMessage(JSONObject json) {
        String error = "Error de operacion";
        try {
            // Expects {"error":{"errors":[message,...]}}. If any level is missing, optJSONObject
            // or optJSONArray returns null and the call throws, so the default text stays; an
            // empty object such as {} gives the default.
            error = json.optJSONObject("error").optJSONArray("errors").getString(0);
        } catch (Exception ignore) {
        }

        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Error")
                .setMessage(error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        d.dismiss();
                    }
                })
                .show();
    }

    /**
     * Recolors the button from the permission type on every call.
     */
    private void checkEditButton() {
        ContextResourceHelper.prepareCustomButton(getContext(), btEdit, ContextCompat.getColor(getContext(), getPermissionColorResId()));
        // Enabled only when something changed, the type is non-empty, both dates exist and the
        // start is not later than the end, compared to the millisecond.
        boolean editEnabled = mModified &&
                !TextUtils.isEmpty(permission.type) &&
                permission.from != null &&
                permission.to != null &&
                permission.from.getTime() <= permission.to.getTime();

        btEdit.setEnabled(editEnabled);
        btEdit.setTextColor(getResources().getColor(editEnabled ? R.color.white : R.color.disabled_bt_text_color));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismiss, including back or outside touch, reaches the listener. The cancel controls
        // call onCloseClick directly as well.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained fragment, clearing the dismiss message keeps view destruction during
        // recreation from dismissing the dialog and running onDismiss.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    // Cloud methods
    public void doUpdateIT() {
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
                    // Only a true "success" flag counts as success; a missing flag reads as false
                    // and shows the error dialog.
                    if (json.optBoolean("success")) {
                        mListener.onPermissionEditedOk(PermissionsExtendTIFragment.this);
                    } else {
                        showErrorMessage(json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that is not valid JSON shows the default error text, because an
                    // empty object has no error path.
                    showErrorMessage(new JSONObject());
                }
            }

            @Override
            public void requestDidFailed(String response) {
                // A failed request hides the progress dialog and shows the response text.
                try {
                    // Exceptions here are swallowed, for example when the fragment no longer has a
                    // context.
                    showProgressDialog(false);
                    Toast.makeText(getContext(), response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                // The request is never aborted from this side.
                return false;
            }
        });
        // Sends the permission's current fields, including any edited end date and time, with an
        // empty list as the last argument.
        httpClient.adminUpdateTemporaryIncapacitation(permission.id, permission.user.id, permission.from, permission.to, permission.start, permission.end, permission.requestReasons, new ArrayList<>());
    }

    /**
     * Implemented by the host, which closes the dialog and handles a successful edit.
     */
    public interface PermissionsExtendTIListener {
        void onCloseClick(PermissionsExtendTIFragment f);
        void onPermissionEditedOk(PermissionsExtendTIFragment f);
    }
}
