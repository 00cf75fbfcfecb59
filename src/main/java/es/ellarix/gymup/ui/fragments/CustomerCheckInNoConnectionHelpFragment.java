/*
 * Help dialog shown after repeated failed check-in location checks, offering retry or close and
 * reporting either to a listener passed to newInstance. The listener is held only in a field, not
 * in arguments, so before building the view closedAfterProcessEnd is given the listener and can
 * cancel view creation. Any dismissal also reports a close to the listener, so after a retry that
 * dismisses the dialog the listener sees onCloseClick too.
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

public class CustomerCheckInNoConnectionHelpFragment extends BaseDialogFragment {

    /*
    **********************************************************************
      Attributes
    **********************************************************************
     */
    CustomerCheckInNoConnectionHelpListener mListener;

    /*
    **********************************************************************
      Interfaces
    **********************************************************************
     */
    public interface CustomerCheckInNoConnectionHelpListener {
        /**
         * Receives the dialog so the callback can dismiss it.
         */
        void onRetryClick(CustomerCheckInNoConnectionHelpFragment dialog);

        void onCloseClick(CustomerCheckInNoConnectionHelpFragment dialog);
    }

    /*
    **********************************************************************
      Constructors
    **********************************************************************
     */
    public static CustomerCheckInNoConnectionHelpFragment newInstance(CustomerCheckInNoConnectionHelpListener callback) {
        CustomerCheckInNoConnectionHelpFragment fragment = new CustomerCheckInNoConnectionHelpFragment();
        // Stored only in a field, so it is lost if the system recreates the fragment.
        fragment.mListener = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When this returns true no view is built and null is returned.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_customer_checkin_no_connection_help, container, false);
        View button = view.findViewById(R.id.bt_customer_checkin_help_retry);
        // Buttons only forward to the listener; dismissing is left to its callbacks.
        button.setOnClickListener(view1 -> mListener.onRetryClick(CustomerCheckInNoConnectionHelpFragment.this));
        view.findViewById(R.id.ibt_cancel).setOnClickListener(view1 -> mListener.onCloseClick(CustomerCheckInNoConnectionHelpFragment.this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(view1 -> mListener.onCloseClick(CustomerCheckInNoConnectionHelpFragment.this));
        int principalColor = ContextResourceHelper.getPrincipalColor(getContext());
        button.setBackgroundColor(principalColor);
        ((TextView) view.findViewById(R.id.tv_customer_checkin_help_title)).setTextColor(principalColor);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers back press, outside taps and dismissals made from the listener's own callbacks,
        // so onCloseClick also follows onRetryClick.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
