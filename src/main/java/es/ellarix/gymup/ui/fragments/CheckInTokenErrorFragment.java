/*
 * Shows the dialog for a check-in token error, with the user's stored email and a button that asks
 * the server to reset the token. The request goes through HttpClient.requestResetToken. A JSON
 * reply with "success" true hides the button, shows the requested notice and opens a
 * non-cancelable alert. The close views, that alert's accept button and every dismissal all report
 * to MainActivity through onCheckInErrorTokenClosed.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import org.json.JSONObject;

public class CheckInTokenErrorFragment extends BaseDialogFragment {

    /**
     * Kept as a field so the HTTP callback can hide the button after a successful request.
     */
    private Button mBtReport;
    private TextView mTvEmail;

    public CheckInTokenErrorFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkin_token_error, container, false);

        View button = view.findViewById(R.id.ibt_cancel);
        button.setOnClickListener(v -> {
            // Guards against the button being clicked after the fragment has left its activity.
            if(getActivity()!=null)((MainActivity) getActivity()).onCheckInErrorTokenClosed();
        });
        View button1 = view.findViewById(R.id.iv_cancel_big);
        button1.setOnClickListener(v -> {
            if(getActivity()!=null)((MainActivity) getActivity()).onCheckInErrorTokenClosed();
        });

        mBtReport = view.findViewById(R.id.bt_checkin_token_error_request);
        mBtReport.setOnClickListener(v -> {
            // A new client and listener are created on each click, so repeated clicks send
            // repeated requests.
            HttpClient client = new HttpClient(new HttpClient.HttpClientListener() {
                @Override
                public void requestDidStart() {
                }

                @Override
                public void requestDidFinishOK(String responseData) {
                    try {
                        JSONObject object = new JSONObject(responseData);
                        // A reply without "success", or with it false, changes nothing on screen.
                        if (object.optBoolean("success", false)) {
                            mBtReport.setVisibility(View.GONE);
                            getView().findViewById(R.id.la_checkin_token_error_requested).setVisibility(View.VISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                    .setMessage(R.string.reset_token_request_sent_message)
                                    .setTitle(R.string.reset_token_request_sent_title)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if(getActivity()!=null)((MainActivity) getActivity()).onCheckInErrorTokenClosed();
                                        }
                                    });

                            builder.show();
                        }
                    } catch (Exception ignored) {
                        // Reached when the reply is not valid JSON or building the success UI
                        // throws. A toast is shown only while a context is still available.
                        if (getContext() != null) Toast.makeText(getContext(), R.string.report_incident_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public boolean shouldAbort() {
                    // The listener never asks the client to abort the request.
                    return false;
                }

                @Override
                public void requestDidFailed(String reason) {
                    // Failures are only logged, and the user sees no message.
                    Log.e("Checkin", reason);
                }
            });
            client.requestResetToken();
        });

        mTvEmail = view.findViewById(R.id.tv_checkin_token_error_email);
        mTvEmail.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        // Reads the "email" preference, which shows as empty text if it is missing.
        String email = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("email", "");
        mTvEmail.setText(email);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal by back or outside touch reaches the activity through this same call.
        if(getActivity()!=null)((MainActivity) getActivity()).onCheckInErrorTokenClosed();
    }

}
