/*
 * Shows a pending-replacement view for one Session in a dialog, reusing the event session layout
 * and colouring its title and cancel button from session.color. The cancel button opens a
 * ConfirmationDialog built from the session title and start; confirming does nothing in this
 * class, and cancelling closes that dialog. Both the close controls and any dismissal of this
 * fragment are reported to SessionPendingReplacementListener.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;

import java.text.SimpleDateFormat;

public class SessionPendingReplacementFragment extends BaseDialogFragment
{
    SessionPendingReplacementListener mListener;
    Session session;

    /**
     * Stores the session and listener straight into the fields; both must be set before
     * onCreateView runs.
     */
    public static SessionPendingReplacementFragment newInstance(Session session, SessionPendingReplacementListener listener)
    {
        SessionPendingReplacementFragment fragment = new SessionPendingReplacementFragment();
        fragment.mListener = listener;
        fragment.session = session;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        // When closedAfterProcessEnd returns true, no view is built and null is returned before
        // any session colour is parsed.
        if (closedAfterProcessEnd(session))
            return null;
        View view = inflater.inflate(R.layout.fragment_schedule_session_info, container, false);
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> mListener.onCloseClick(this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> mListener.onCloseClick(this));

        TextView reserva = view.findViewById(R.id.tv_schedule_session_info_title);
        reserva.setTextColor(Color.parseColor(session.color));

        View btCancel = view.findViewById(R.id.bt_cancel_replacement);
        // setBackgroundColor replaces the button's background with a flat colour; session.color
        // must parse, for example "#3F51B5".
        btCancel.setBackgroundColor(Color.parseColor(session.color));
        btCancel.setOnClickListener(v -> {

            // The start is formatted in the default locale, so 5 March at 09:00 gives "5 de March
            // a las 09:00h" under English.
            String message = String
                    .format(getString(R.string.session_replacement_dialog_text),
                            session.title,
                            new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'").format(session.start));
            ConfirmationDialog
                    .newInstance(new ConfirmationDialog.ConfirmationDialogListener()
                                 {
                                     @Override
                                     public void onOkClick(ConfirmationDialog dialog)
                                     {
                                     }

                                     @Override
                                     public void onCancelClick(ConfirmationDialog dialog)
                                     {
                                         // Cancel closes only the confirmation dialog, leaving
                                         // this fragment open.
                                         dialog.dismiss();
                                     }
                                 }
                            , getString(R.string.request_replacement)
                            , message
                            , getString(R.string.session_replacement_dialog_highlighted_text)
                            , getString(R.string.request)
                            , getString(R.string.cancel)
                            , Color.parseColor(session.color)
                            , Color.parseColor(session.color))
                    .show(getParentFragmentManager(), "dialog");

        });
        return view;
    }

    /**
     * Any dismissal is forwarded as onCloseClick whenever a listener was set.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null)
        {
            if (mListener != null)
            {
                mListener.onCloseClick(this);
            }
        }
    }

    /**
     * Clears the dismiss message of a retained instance's dialog, so destroying the view does not
     * dismiss the fragment.
     */
    @Override
    public void onDestroyView()
    {

        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    public interface SessionPendingReplacementListener
    {
        void onCloseClick(SessionPendingReplacementFragment fragment);
    }

}
