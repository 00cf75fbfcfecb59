/*
 * Builds a permission confirmation dialog with start and end time pickers for a list of picked
 * days. bindPermission inflates the layout and colours the title, available-days text and info
 * line by request type. It also shows the number of picked days and wires the controls to a
 * PermissionsEditListener. Two layout listeners keep the scroll view at its bottom while either
 * time picker is not collapsed. Dismissing the dialog also reports onCloseClick.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.views.TimeView;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;

import java.util.List;

public class PermissionsConfirmPlpFragment extends BaseDialogFragment {

    /**
     * Receives close and confirm actions; set only in newInstance.
     */
    PermissionsEditListener mListener;
    private List<CalendarDay> dates;
    /**
     * Only compared with "HolidaysRequest" to choose the accent colour.
     */
    private String type;

    /**
     * All three values are held in plain fields; no arguments Bundle is set.
     */
    public static PermissionsConfirmPlpFragment newInstance(
            String type,
            List<CalendarDay> pick,
            PermissionsEditListener listener) {
        PermissionsConfirmPlpFragment fragment = new PermissionsConfirmPlpFragment();
        fragment.mListener = listener;
        fragment.dates = pick;
        fragment.type = type;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When closedAfterProcessEnd returns true for these dates, no view is created.
        if (closedAfterProcessEnd(dates))
            return null;
       return bindPermission(inflater, container);
    }

    private View bindPermission(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_permissions_confirm_plp, container,false);

        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> {
            mListener.onCloseClick(this);
        });

        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            mListener.onCloseClick(this);
        });

        // "HolidaysRequest" selects the holidays colour; any other type, null included, selects
        // the plp colour.
        int colorId =
                "HolidaysRequest".equals(type) ?
                        R.color.selected_holidays_icon_color :
                        R.color.selected_plp_icon_color;
        TextView tv = view.findViewById(R.id.tv_permissions_confirm_available_days);
        tv.setTextColor(ContextCompat.getColor(getContext(), colorId));
        view.findViewById(R.id.v_permissions_confirm_info_line)
                .setBackgroundColor(ContextCompat.getColor(getContext(), colorId));

        tv = view.findViewById(R.id.tv_permissions_confirm_title);
        tv.setTextColor(ContextCompat.getColor(getContext(), colorId));

        tv = view.findViewById(R.id.tv_permissions_confirm_requested_days);
        // Number of picked days, with no grouping.
        tv.setText(String.valueOf(dates.size()));

        view.findViewById(R.id.bt_permissions_confirm_confirm).setOnClickListener(v -> {
            // The only path that reports onConfirmed.
            mListener.onConfirmed(this);
        });

        view.findViewById(R.id.bt_permissions_confirm_cancel).setOnClickListener(v -> {
            mListener.onCloseClick(this);
        });

        ScrollView sv = view.findViewById(R.id.sv);
        TimeView tvs = view.findViewById(R.id.time_permissions_confirm_start);
        TimeView tve = view.findViewById(R.id.time_permissions_confirm_end);

        // These listeners are not removed here, so they run on every global layout pass while the
        // view is attached.
        tvs
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    // While the start picker is not collapsed, each layout jumps straight to the
                    // bottom of the scroll view.
                    if (!tvs.isCollapsed()) {
                        sv.fullScroll(View.FOCUS_DOWN);
                    }
                });

        // Registered on the start picker's observer, but it tests the end picker.
        tvs
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    if (!tve.isCollapsed()) {
                        // Scrolls to a y equal to the viewport height, which ScrollView clamps to
                        // its maximum scroll offset.
                        sv.smoothScrollTo(0, sv.getHeight());
                    }
                });

        return view;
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
        // the view from arriving as a dismissal and calling onCloseClick.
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
         * Reported by both cancel icons, the cancel button and onDismiss.
         */
        void onCloseClick(PermissionsConfirmPlpFragment f);
        /**
         * Reported only by the confirm button.
         */
        void onConfirmed(PermissionsConfirmPlpFragment f);
    }
}
