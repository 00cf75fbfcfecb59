/*
 * Builds a confirmation dialog for a list of picked calendar days and reports confirm or close
 * through a PermissionsEditListener. bindPermission inflates the layout, wires the buttons to the
 * listener, fills in the day count and a year label, then calls bindPermissionViews. That method
 * sorts the dates and folds runs of three or more consecutive days into from–to ranges with full
 * dates. Other days are listed as dd/MM singles, two per row, with days numbered across singles
 * and ranges. Dismissing the dialog also reports onCloseClick.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PermissionsConfirmFragment extends BaseDialogFragment {

    /**
     * Receives every close and confirm action; set only through newInstance.
     */
    PermissionsEditListener mListener;
    /**
     * This is the caller's list itself, which bindPermissionViews sorts in place.
     */
    private List<CalendarDay> dates;
    private String type;

    /**
     * Listener, dates and type are kept in plain fields; no arguments Bundle is set.
     */
    public static PermissionsConfirmFragment newInstance(
            String type,
            List<CalendarDay> pick,
            PermissionsEditListener listener) {
        PermissionsConfirmFragment fragment = new PermissionsConfirmFragment();
        fragment.mListener = listener;
        fragment.dates = pick;
        fragment.type = type;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When the base class's closedAfterProcessEnd returns true for these dates, no view is
        // created.
        if (closedAfterProcessEnd(dates))
            return null;
       return bindPermission(inflater, container);
    }

    private View bindPermission(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_permissions_confirm, container,false);

        // The small cancel icon, the big cancel icon and the cancel button all report
        // onCloseClick.
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> {
            mListener.onCloseClick(this);
        });

        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            mListener.onCloseClick(this);
        });

        TextView tv = view.findViewById(R.id.tv_permissions_confirm_subtitle);
        ContextResourceHelper.spanText(
                getContext(),
                tv,
                getString(R.string.confirm_permission_message),
                getString(R.string.confirm_permission_message_bold));

        tv = view.findViewById(R.id.tv_permissions_confirm_requested_days_num);
        // Count of picked days, before any grouping into ranges.
        tv.setText(String.valueOf(dates.size()));

        tv = view.findViewById(R.id.tv_permissions_confirm_requested_days);
        // The year comes from the first date as passed in, since sorting happens later; an empty
        // list uses today's year.
        tv.setText(String.format(
                getString(R.string.available_days),
                dates.size() > 0 ? dates.get(0).getYear() : CalendarDay.today().getYear()));

        view.findViewById(R.id.bt_permissions_confirm_confirm).setOnClickListener(v -> {
            // The only path that reports onOnConfirmed.
            mListener.onOnConfirmed(this);
        });

        view.findViewById(R.id.bt_permissions_confirm_cancel).setOnClickListener(v -> {
            mListener.onCloseClick(this);
        });


        bindPermissionViews(LayoutInflater.from(getContext()), view);

        return view;
    }

    private ViewGroup bindPermissionViews(LayoutInflater inflater, View view) {

        // Group runs of consecutive dates into ranges; shorter runs are listed as single days
        List<String[]> ranges = new ArrayList<>();

        // Sorting requires CalendarDay to be comparable and reorders the list shared with the
        // caller, so the scan below only has to compare neighbours.
        Collections.sort(dates);

        // Example with 03/06, 04/06, 05/06 and 09/06: the scan from 03/06 stops before 09/06,
        // giving a 03/06/yyyy to 05/06/yyyy range, and 09/06 becomes a single.
        for (int start = 0; start < dates.size(); start++) {
            int ix_range = start;
            boolean is_range = true;
            // The step that finds a gap still advances ix_range once more, and with no gap
            // ix_range ends one past the last date; the decrement after the loop brings it back to
            // the run's last day in both cases.
            while (ix_range < dates.size() && is_range) {
                if (ix_range + 1 < dates.size()) {
                    Calendar day = Calendar.getInstance();
                    Calendar nextDay = Calendar.getInstance();
                    dates.get(ix_range).copyTo(day);
                    dates.get(ix_range + 1).copyTo(nextDay);
                    // Whole days by rounded division, so 23- or 25-hour days still give 1.
                    int dias_diferencia =
                            (int) Math.round((nextDay.getTimeInMillis() - day.getTimeInMillis()) / 1000d / 3600d / 24d);

                    is_range = is_range && dias_diferencia == 1;
                }
                ix_range++;
            }
            ix_range--;
            Calendar rangeStart = Calendar.getInstance();
            Calendar rangeEnd = Calendar.getInstance();
            dates.get(start).copyTo(rangeStart);
            dates.get(ix_range).copyTo(rangeEnd);

            // True only for runs of three or more days; a run of two becomes two singles, because
            // its second day is scanned again on its own and meets the gap after it.
            if (ix_range - start > 1) {
                ranges.add(new String[]{
                        new SimpleDateFormat("dd/MM/yyyy")
                                .format(rangeStart.getTime()),
                        new SimpleDateFormat("dd/MM/yyyy")
                                .format(rangeEnd.getTime())});
            } else {
                ranges.add(new String[]{
                        new SimpleDateFormat("dd/MM")
                                .format(rangeStart.getTime()), null});
                // Only the first date is listed here; the next one is handled on its own
                ix_range = start;
            }


            // After a range this points at its last day, so the loop increment moves to the first
            // date after it; after a single it stays at start, moving on by one.
            start = ix_range;
        }

        // Rows are appended to this layout in the order of the ranges list.
        ViewGroup container = view.findViewById(R.id.la_permissions_confirm_dates);
        ViewGroup daysContainer = null;

        // day_num numbers days across the whole list; counter tracks which half of a two-slot row
        // the next single takes.
        int day_num = 0;
        int counter = 0;

        for (String[] dr : ranges) {
            if (dr[1] == null) {
                // An even counter starts a new two-slot row and fills its first slot; an odd one
                // fills the second slot and makes it visible.
                if (counter % 2 == 0) {
                    daysContainer = (ViewGroup) inflater.inflate(R.layout.la_permissions_confirm_date_day, null, false);
                    container.addView(daysContainer);
                }

                TextView tvLabel, tvDate;
                if (counter % 2 == 0) {
                    tvLabel = daysContainer.findViewById(R.id.tv_permissions_confirm_date_label0);
                    tvDate = daysContainer.findViewById(R.id.tv_permissions_confirm_date_date0);
                } else {
                    daysContainer.findViewById(R.id.la_permissions_confirm_day1).setVisibility(View.VISIBLE);
                    tvLabel = daysContainer.findViewById(R.id.tv_permissions_confirm_date_label1);
                    tvDate = daysContainer.findViewById(R.id.tv_permissions_confirm_date_date1);
                }

                // Example: a single 01/06, then the range 03/06 to 05/06, then 09/06 labels the
                // singles day 1 and day 5, since the range advances day_num by 3.
                tvLabel.setText(String.format(getString(R.string.day_num), ++day_num));
                tvDate.setText(dr[0]);
                counter++;
            } else {
                // A range breaks the pairing, so the next single starts a fresh row.
                counter = 0;
                ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.la_permissions_confirm_date_range, null, false);
                TextView tvFrom = vg.findViewById(R.id.tv_permissions_confirm_date_from);
                TextView tvTo = vg.findViewById(R.id.tv_permissions_confirm_date_to);

                tvFrom.setText(dr[0]);
                tvTo.setText(dr[1]);
                container.addView(vg);

                Calendar dateFrom = Calendar.getInstance();
                Calendar dateTo = Calendar.getInstance();

                // The strings were produced with this same pattern above; if parsing failed, the
                // calendar would keep the current time.
                try {
                    dateFrom.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(dr[0]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    dateTo.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(dr[1]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The count is inclusive: 03/06 to 05/06 adds 2, then 1 more, for 3 days. Rounded,
                // so a 23- or 25-hour day still counts as 1.
                day_num += (int) Math.round((dateTo.getTimeInMillis() - dateFrom.getTimeInMillis()) / 1000d / 3600d / 24d);
                day_num++;
            }
        }


        return container;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().findViewById(R.id.la_permissions_confirm_dates)
                .getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout(){
                getView().findViewById(R.id.la_permissions_confirm_dates)
                        .getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Any dismissal of the dialog also reports onCloseClick when a listener is set.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message stops the dialog's teardown with
        // the view from arriving as a dismissal and so calling onCloseClick.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Callback interface for the permission confirmation dialog.
     */
    public interface PermissionsEditListener {
        /**
         * Reported by all three cancel controls and by onDismiss.
         */
        void onCloseClick(PermissionsConfirmFragment f);
        /**
         * Reported only by the confirm button.
         */
        void onOnConfirmed(PermissionsConfirmFragment f);
    }
}
