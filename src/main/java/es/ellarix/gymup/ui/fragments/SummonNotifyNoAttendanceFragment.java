/*
 * Shows a dialog where a summoned participant reports that they will not attend a group session,
 * with an optional comment. newInstance stores the participant and a listener, and onCreateView
 * builds the view from them. The notify button sends the participant id and comment through
 * HttpClient, and its callbacks toggle the progress dialog. A success response dismisses the
 * dialog and reports onNoAttendanceNotified, while failures show an error alert. Closing by the
 * cancel controls, or dismissing the dialog, reports onCloseClick to the same listener.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SummonNotifyNoAttendanceFragment extends BaseDialogFragment {
    /**
     * Participant being reported; onCreateView reads its dates, names and id, so it must be set
     * through newInstance before the view is built.
     */
    Summon.SummonedGroupSessionParticipant sgp;
    /**
     * Receives close and notified callbacks; the click handlers call it without a null check.
     */
    SummonNotifyNoAttendanceFragmentListener mListener;
    private EditText mEtComments;

    /**
     * Assigns the fields directly on the new instance rather than passing them as arguments.
     */
    public static SummonNotifyNoAttendanceFragment newInstance(Summon.SummonedGroupSessionParticipant sgp, SummonNotifyNoAttendanceFragmentListener listener) {
        SummonNotifyNoAttendanceFragment f = new SummonNotifyNoAttendanceFragment();
        f.mListener = listener;
        f.sgp = sgp;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the base class reports that the process for this participant has ended, no view is
        // created.
        if (closedAfterProcessEnd(sgp))
            return null;
        View root = inflater.inflate(R.layout.fr_summon_notify_no_attendance, container, false);
        View btCancel = root.findViewById(R.id.ibt_cancel);
        View ivCancelBig = root.findViewById(R.id.iv_cancel_big);

        btCancel.setOnClickListener(v -> mListener.onCloseClick(this));
        ivCancelBig.setOnClickListener(v -> mListener.onCloseClick(this));

        TextView tvSummonTitle = root.findViewById(R.id.tv_summon_notify_no_attendance_title);
        TextView tvSummonSubtitle = root.findViewById(R.id.tv_summon_notify_no_attendance_subtitle);
        try {
            Date date = JSONParser.parseDate(sgp.initialDate);
            // The day pattern spells the month name in the default locale, and the time uses a
            // 24-hour clock, so an afternoon start at half past five appears as 17:30.
            tvSummonSubtitle.setText(String.format(getString(R.string.notify_no_attendance_text1),
                    sgp.subtitle, sgp.participantName, (new SimpleDateFormat("dd 'de' MMMM")).format(date), (new SimpleDateFormat("HH:mm")).format(date)));
        } catch (Exception ignored) {
            // the subtitle is left empty if the date cannot be parsed
        }
        tvSummonTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        Button btNotify = root.findViewById(R.id.bt_summon_notify_no_attendance_notify);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), (CustomButton) btNotify);
        // Each tap builds a new HttpClient whose listener drives the progress dialog and the
        // result handling.
        btNotify.setOnClickListener(v -> {
            HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                    SummonNotifyNoAttendanceFragment.this.showProgressDialog(true);
                }

                @Override
                public void requestDidFinishOK(String response) {
                    SummonNotifyNoAttendanceFragment.this.showProgressDialog(false);
                    // The response can arrive after the fragment is detached; without a context no
                    // toast or alert can be built, so handling stops once the progress dialog is
                    // hidden.
                    if (getContext() == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(response);
                        // A response without a boolean "success" key makes getBoolean throw, which
                        // falls to the generic error alert below.
                        if (json.getBoolean("success")) {
                            Toast.makeText(getContext(), "Se ha comunicado la no asistencia correctamente", Toast.LENGTH_LONG).show();
                            // Dismissing also runs onDismiss, which reports onCloseClick, so the
                            // listener can receive both callbacks for one successful notification.
                            SummonNotifyNoAttendanceFragment.this.dismiss();
                            mListener.onNoAttendanceNotified(SummonNotifyNoAttendanceFragment.this);
                        } else {
                            String errorMsg;
                            try {
                                // Shows the first server error message when the "errors" array
                                // exists and has one; otherwise it uses the fixed fallback text.
                                errorMsg = json.getJSONArray("errors").getString(0);
                            } catch (Exception e) {
                                errorMsg = "Error confirmando no asistencia";
                            }
                            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(errorMsg)
                                    .setTitle("Error")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (Exception e) {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("Error confirmando no asistencia")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }

                @Override
                public void requestDidFailed(String error) {
                    // Any exception while hiding the progress dialog or building the alert is
                    // ignored, so a failed request never crashes the handler.
                    try {
                        SummonNotifyNoAttendanceFragment.this.showProgressDialog(false);
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage("Error confirmando no asistencia")
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } catch (Exception e) {
                    }
                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });
            // mEtComments is read at click time, after onCreateView has assigned it further down,
            // so the later assignment is still in place when the handler runs.
            client.communicateNoAttendance(sgp.id, mEtComments.getText().toString());
        });

        root.findViewById(R.id.bt_summon_notify_no_attendance_cancel).setOnClickListener(v -> mListener.onCloseClick(this));

        // tapping the background hides the keyboard
        root.setOnClickListener(v -> hideKeyboard());

        mEtComments = root.findViewById(R.id.et_summon_notify_no_attendance_comments);

        return root;
    }

    /**
     * Requires the host activity to be MainActivity and a created view, since it casts the
     * activity and uses the view's window token.
     */
    @Override
    protected void hideKeyboard() {
        ((MainActivity) getActivity()).hideSystemUI();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public interface SummonNotifyNoAttendanceFragmentListener {
        void onCloseClick(SummonNotifyNoAttendanceFragment frag);

        void onNoAttendanceNotified(SummonNotifyNoAttendanceFragment frag);
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);
        // Treats any dismissal as a close, so the listener learns of it even when the dialog is
        // closed by other means than the cancel controls.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onCloseClick(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog that is destroyed
        // with the view from reporting a dismissal, so recreating the view does not trigger
        // onDismiss and onCloseClick.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
