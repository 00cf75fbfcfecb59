/*
 * Shows a dialog for writing the reason text for a Permission and sends it through
 * HttpClient.permissionAdminUpdateReasons. onCreateView builds a subtitle from the permission's
 * kind and requester name and keeps the send button disabled until the content field has text.
 * sendMessage posts the permission id, its shortType and the text. On success the text is stored
 * in mPermission.reasons before onMessageSent is called. A server-side failure shows the first
 * entry of error.errors in an alert, and an unparsable reply or a failed request shows
 * operation_error.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomEditText;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendRejectPermissionMessageFragment extends BaseDialogFragment {

    /**
     * Callbacks to the host: onCloseClick for the close icon and dismissal, and onMessageSent
     * after a successful update.
     */
    public interface SendMessageListener {
        void onCloseClick(SendRejectPermissionMessageFragment dialogFragment);

        void onMessageSent(SendRejectPermissionMessageFragment dialogFragment);
    }

    // Views
    private CustomTextView mTvTitle, mTvSubtitle;
    private CustomEditText mTvMessageContent;
    private CustomButton btSendMessage;

    SendMessageListener mListener;
    /**
     * Assigned only by newInstance, directly on the instance rather than through the fragment's
     * arguments.
     */
    Permission mPermission;

    public static SendRejectPermissionMessageFragment newInstance(SendMessageListener listener, Permission permission) {

        // Prepare to dialog
        SendRejectPermissionMessageFragment f = new SendRejectPermissionMessageFragment();
        f.mListener = listener;
        f.mPermission = permission;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd(mPermission) reports true, no view is created.
        if (closedAfterProcessEnd(mPermission))
            return null;

        View v = inflater.inflate(R.layout.fragment_send_reject_permission_message, container, false);

        // Views
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> mListener.onCloseClick(SendRejectPermissionMessageFragment.this));
        btSendMessage = v.findViewById(R.id.bt_messages_resend_messages_resend);
        btSendMessage.setOnClickListener((View view) -> sendMessage());

        ContextResourceHelper.preparePrincipalColorButton(getContext(), btSendMessage);

        mTvTitle = v.findViewById(R.id.tv_messages_resend_title);
        mTvSubtitle = v.findViewById(R.id.tv_messages_resend_subtitle);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        String title = "";
        // The first matching kind picks the label. Temporary incapacitation and any kind not
        // listed keep the empty string.
        if (mPermission.isHolidaysRequest()) {
            title = getString(R.string.holidays_requested_by);
        } else if (mPermission.isTemporaryIncapacitation()) {
            // Temporary incapacitation keeps an empty label
        } else if (mPermission.isPaidLeavePermission()) {
            title = getString(R.string.plp_requested_by);
        } else if (mPermission.isPersonalDayPermission()) {
            title = getString(R.string.pd_requested_by);
        } else if (mPermission.isExtraHoursCompensation()) {
            title = getString(R.string.ehc_requested_by);
        }

        // The label is first formatted with the requester's full name, then inserted into the
        // subtitle and trimmed. For a holidays request, holidays_requested_by receives fullname.
        // With an empty label, the inner format yields an empty string.
        mTvSubtitle.setText(String.format(getString(R.string.send_reject_permission_message_subtitle), String.format(title, mPermission.user.fullname)).trim());

        mTvMessageContent = v.findViewById(R.id.tv_messages_resend_message_content);
        mTvMessageContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkSendMessageButton();
            }
        });

        v.findViewById(R.id.la_messages_resend_message_documents).setVisibility(View.VISIBLE);

        mTvMessageContent.setEnabled(true);

        // Disabled until the content watcher sees at least one character.
        btSendMessage.setEnabled(false);

        return v;
    }

    /**
     * Builds a listener that handles progress, success and error display, then issues the update
     * with the text read at click time.
     */
    private void sendMessage() {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {

                showProgressDialog(false);

                try {
                    JSONObject response = new JSONObject(result);
                    if (response.optBoolean("success")) {
                        // reasons is updated only after the server confirms, so the listener sees
                        // the new text on the model.
                        mPermission.reasons = mTvMessageContent.getText().toString();
                        mListener.onMessageSent(SendRejectPermissionMessageFragment.this);
                    } else {
                        String message = "";
                        try {
                            // If error or errors is missing, the opt call returns null and the
                            // next call throws. The empty catch keeps message as "", and the alert
                            // opens with no text.
                            JSONObject error = response.optJSONObject("error");
                            JSONArray jsonArray = error.optJSONArray("errors");
                            message = jsonArray.getString(0);
                        } catch (Exception e) {
                        }

                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(message)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }
                } catch (Exception e) {
                    // Also reached when the reply is not valid JSON. The generic operation_error
                    // is shown in place of a server message.
                    showProgressDialog(false);
                    String message = getString(R.string.operation_error);

                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(message)
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();


                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {
                // The progress dialog is hidden before the alert. Any exception while building or
                // showing the alert is swallowed.
                showProgressDialog(false);
                try {
                    String message = getString(R.string.operation_error);

                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(message)
                            .setTitle("Error")
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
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
        // The text is read again here, at send time, and the same field supplies reasons after
        // success.
        httpClient.permissionAdminUpdateReasons(mPermission.id, mPermission.shortType(), mTvMessageContent.getText().toString());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal reports onCloseClick as well, whenever a listener is set.
        if (getParentFragmentManager() != null && mListener != null)
            mListener.onCloseClick(this);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed on rotation
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    private final HashMap<Long, Document> docsToAdd = new HashMap<>();

    /**
     * Sending is allowed only with a non-empty content field.
     */
    private void checkSendMessageButton() {
        btSendMessage.setEnabled(mTvMessageContent.getText().length() > 0);
    }

}
