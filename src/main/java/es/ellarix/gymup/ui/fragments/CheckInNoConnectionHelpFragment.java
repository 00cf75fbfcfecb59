/*
 * Shows the help dialog that appears after repeated failed check-in attempts. It forwards the
 * retry and close actions to the listener given to newInstance, which is responsible for
 * dismissing the dialog. Dismissing by any route also reports a close to that listener.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

public class CheckInNoConnectionHelpFragment extends BaseDialogFragment {

    /**
     * Kept only in this field and never in arguments, so it is null if the system recreates the
     * fragment.
     */
    CheckInNoConnectionHelpListener mListener;

    public interface CheckInNoConnectionHelpListener {
        void onRetryClick(CheckInNoConnectionHelpFragment fragment);
        void onCloseClick(CheckInNoConnectionHelpFragment fragment);
    }

    public CheckInNoConnectionHelpFragment() {
        // Required empty public constructor
    }

    public static CheckInNoConnectionHelpFragment newInstance(CheckInNoConnectionHelpListener listener) {
        CheckInNoConnectionHelpFragment fragment = new CheckInNoConnectionHelpFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns no view when closedAfterProcessEnd reports true for the listener, so the click
        // handlers below can rely on mListener.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_checkin_no_connection_help, container, false);

        View mButton = view.findViewById(R.id.bt_checkin_help_retry);
        // The fragment itself is passed in, so the listener can dismiss it.
        mButton.setOnClickListener(v -> mListener.onRetryClick(CheckInNoConnectionHelpFragment.this));
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> mListener.onCloseClick(CheckInNoConnectionHelpFragment.this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> mListener.onCloseClick(CheckInNoConnectionHelpFragment.this));

        int color = ContextResourceHelper.getPrincipalColor(getContext());
        mButton.setBackgroundColor(color);
        ((TextView) view.findViewById(R.id.tv_checkin_help_title)).setTextColor(color);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismiss, so a listener that dismisses from onRetryClick or
        // onCloseClick also gets onCloseClick from here.
        if ((getParentFragmentManager() != null) && (mListener != null))
            mListener.onCloseClick(CheckInNoConnectionHelpFragment.this);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message stops the view being torn down on
        // a configuration change from dismissing the dialog.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
