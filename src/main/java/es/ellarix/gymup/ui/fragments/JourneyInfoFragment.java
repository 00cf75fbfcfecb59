/*
 * Dialog that shows one session's title, start and end times, tinted with the session's color,
 * plus a button that opens a replacement confirmation dialog. The session and listener are passed
 * in through fields by newInstance, not through arguments. The close buttons call the listener's
 * onCloseClick, and so does onDismiss while the listener is set. No view is built when
 * closedAfterProcessEnd returns true for the session.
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

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;

import java.text.SimpleDateFormat;

public class JourneyInfoFragment extends BaseDialogFragment {

    public static JourneyInfoFragment newInstance(Session session, SessionInfoListener listener){
        JourneyInfoFragment fragment = new JourneyInfoFragment();
        fragment.mListener = listener;
        fragment.session = session;
        return fragment;
    }

    Session session;
    SessionInfoListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view for this session when the inherited check reports true.
        if (closedAfterProcessEnd(session))
            return null;

        return bindJorney(inflater, container);
    }

    private View bindJorney(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_schedule_journey_info, container, false);

        view.findViewById(R.id.ibt_cancel).setOnClickListener((v)-> mListener.onCloseClick(this));
        view.findViewById(R.id.iv_cancel_big).setOnClickListener((v)-> mListener.onCloseClick(this));

        TextView tvRole = view.findViewById(R.id.tv_schedule_journey_info_role);
        tvRole.setText(session.title);

        TextView tvEnd = view.findViewById(R.id.tv_schedule_journey_info_end);
        // Times use "HH:mm'h'", so 09:30 shows as "09:30h".
        tvEnd.setText(new SimpleDateFormat("HH:mm'h'").format(session.end));

        TextView tvStart = view.findViewById(R.id.tv_schedule_journey_info_start);
        tvStart.setText(new SimpleDateFormat("HH:mm'h'").format(session.start));

        // session.color must parse with Color.parseColor, or binding throws
        // IllegalArgumentException; the same color tints the line, title, button and confirmation
        // dialog.
        view.findViewById(R.id.v_schedule_journey_info_line).setBackgroundColor(Color.parseColor(session.color));

        TextView tvTitle = view.findViewById(R.id.tv_schedule_journey_info_title);
        tvTitle.setTextColor(Color.parseColor(session.color));

        View btReplacement = view.findViewById(R.id.bt_schedule_journey_info_replacement);
        btReplacement.setBackgroundColor(Color.parseColor(session.color));

        btReplacement.setOnClickListener((v)->{
            String strMessageFormat = getString(R.string.journey_replacement_dialog_text);
            // Fills the format string with the session title and a date such as "5 de <month> a
            // las 09:30h", where the month name follows the default locale.
            String strReplacementMessage = String.format(strMessageFormat, session.title, new SimpleDateFormat("d' de 'MMMM' a las 'HH:mm'h'").format(session.start));

            ConfirmationDialog msgFragment = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener(){
                @Override
                public void  onCancelClick(ConfirmationDialog confirmationDialog){
                    confirmationDialog.dismiss();
                }

                @Override
                public void  onOkClick(ConfirmationDialog confirmationDialog){
                }
            },
                    getString(R.string.request_replacement),
                    strReplacementMessage,
                    getString(R.string.session_replacement_dialog_highlighted_text),
                    getString(R.string.request),
                    getString(R.string.cancel),
                    Color.parseColor(session.color),
                    Color.parseColor(session.color)
            );

            msgFragment.show(getParentFragmentManager(), "dialog");
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Notifies the listener on every dismissal while it is set, in addition to the
        // close-button clicks.
        if(getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }


    public interface SessionInfoListener {
        void onCloseClick(JourneyInfoFragment journeyInfoFragment);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Con retainInstance, se anula el mensaje de dismiss para que onDismiss
        // no se dispare al destruir la vista
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
