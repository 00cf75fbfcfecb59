/*
 * Shows a dialog for writing a message to one user, with optional attached files, and posts it
 * through HttpClient.sendMessage. onCreateView builds the form and adds the first empty document
 * slot. Tapping an empty slot stores it in mCurrentDocumentItem and opens a picker.
 * _onActivityResult then fills that slot, records its Document in docsToAdd and appends a fresh
 * slot. Deleting a slot drops its document from docsToAdd, so only the documents still in that map
 * are sent as attachments. Results reach the host through SendMessageListener.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomEditText;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBirthdayMessageFragment extends BaseDialogFragment {

    /**
     * Callbacks to the host: onCloseClick runs for the close icon and on dismissal, and
     * onMessageSent runs only after the server answers with success true.
     */
    public interface SendMessageListener {
        void onCloseClick(SendBirthdayMessageFragment dialogFragment);

        void onMessageSent(SendBirthdayMessageFragment dialogFragment);
    }

    // Views
    private CustomTextView mTvTitle, mTvSubtitle;
    /**
     * The title text is sent as the message title and the content as its body, but only the
     * content length decides whether the send button is enabled.
     */
    private CustomEditText mTvMessageTitle, mTvMessageContent;
    private CustomButton btSendMessage;

    /**
     * Assigned only by newInstance, directly on the instance rather than through the fragment's
     * arguments.
     */
    SendMessageListener mListener;
    User mDstUser;

    // Aux
    private ViewGroup mCurrentDocumentItem;

    /**
     * Picked documents keyed by Document.id. A slot keeps its Document in the R.id.document tag,
     * so renaming or re-picking in the same slot overwrites one entry instead of adding a second.
     */
    private final HashMap<Long, Document> docsToAdd = new HashMap<>();

    public static SendBirthdayMessageFragment newInstance(SendMessageListener listener, User dstUser) {

        // Prepare to dialog
        SendBirthdayMessageFragment f = new SendBirthdayMessageFragment();
        f.mListener = listener;
        f.mDstUser = dstUser;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd(mDstUser) reports true, no view is created at all.
        if (closedAfterProcessEnd(mDstUser))
            return null;

        View v = inflater.inflate(R.layout.fragment_send_birthday_message, container, false);

        // Views
        v.findViewById(R.id.iv_cancel_big).setOnClickListener(view -> mListener.onCloseClick(SendBirthdayMessageFragment.this));
        btSendMessage = v.findViewById(R.id.bt_messages_resend_messages_resend);
        btSendMessage.setOnClickListener((View view) -> {

            // Everything below is read at click time, so the request carries the current title,
            // body and document set.
            final String messageTitle = mTvMessageTitle.getText().toString();

            // Looking for added documents
            List<Map<String, Object>> attachments = new ArrayList<>();
            // Each remaining document becomes a map holding the file Uri parsed from its url
            // string, its possibly edited name, and the status "add".
            for (Document doc : docsToAdd.values()) {
                Map<String, Object> docMap = new HashMap<>();
                docMap.put("file", Uri.parse(doc.url));
                docMap.put("file_name", doc.name);
                docMap.put("file_status", "add");
                attachments.add(docMap);
            }

            // Recipient of the message
            JSONObject jsonObject = new JSONObject();
            // If put throws, the trace is printed and the request still goes out with whatever the
            // object holds.
            try {
                jsonObject.put("user_id", mDstUser.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Send message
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
                        // optBoolean yields false when "success" is missing or not a boolean, so
                        // such a reply shows the error toast rather than reporting a sent message.
                        if (response.optBoolean("success")) {
                            // sent OK
                            mListener.onMessageSent(SendBirthdayMessageFragment.this);
                        } else {
                            Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON ends here and shows the same generic
                        // error.
                        Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void requestDidFailed(String errorMessage) {
                    // Any exception from hiding the progress dialog or showing the toast is
                    // swallowed.
                    try {
                        showProgressDialog(false);
                        Toast.makeText(getContext(), R.string.operation_error, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }

                }

                @Override
                public boolean shouldAbort() {
                    return false;
                }
            });
            httpClient.sendMessage(messageTitle, mTvMessageContent.getText().toString(), null, false, jsonObject, attachments);

        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), btSendMessage);

        mTvTitle = v.findViewById(R.id.tv_messages_resend_title);
        mTvSubtitle = v.findViewById(R.id.tv_messages_resend_subtitle);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        // The format takes the name and surname, and trim strips the edges, so an empty surname
        // leaves no trailing space.
        mTvTitle.setText(String.format(getString(R.string.congratulate_user_name), mDstUser.name, mDstUser.surname).trim());

        mTvMessageTitle = v.findViewById(R.id.tv_messages_resend_message_title);
        mTvMessageContent = v.findViewById(R.id.tv_messages_resend_message_content);

        v.findViewById(R.id.la_messages_resend_message_documents).setVisibility(View.VISIBLE);

        mTvMessageContent.setEnabled(true);
        mTvMessageTitle.setEnabled(true);

        // The button reuses the title format with an empty surname, and trim removes the space
        // this leaves.
        btSendMessage.setText(String.format(getString(R.string.congratulate_user_name), mDstUser.name, "").trim());

        // Adds the first empty slot, and every later slot is appended after a successful pick.
        addDocumentItem(v);

        // Title edits re-run the button check as well, although the check reads only the content
        // field.
        mTvMessageTitle.addTextChangedListener(new TextWatcher() {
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

        // Starts disabled, and checkSendMessageButton enables it once the content has at least one
        // character.
        btSendMessage.setEnabled(false);

        return v;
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

    /**
     * Inflates one attachment slot, wires its delete, pick and rename handlers, and appends it to
     * the documents container of view v.
     */
    void addDocumentItem(View v) {

        ViewGroup la = (ViewGroup) getLayoutInflater().inflate(R.layout.item_message_document, null, false);
        ViewGroup documentsContainer = v.findViewById(R.id.la_messages_resend_message_documents);

        // Delete removes the slot's document from docsToAdd when it has one, then removes the slot
        // view. An empty slot is simply removed.
        la.findViewById(R.id.bt_item_message_document_delete).setOnClickListener((View view) -> {
            Document doc = (Document) la.getTag(R.id.document);
            if (doc != null) {
                docsToAdd.remove(doc.id);
            }
            documentsContainer.removeView(la);
        });

        la.setOnClickListener((View view) -> {
            // Only a slot without a document opens the picker, limited to PDF, image and video
            // types. Filled slots ignore taps.
            if (la.getTag(R.id.document) == null) {
                mCurrentDocumentItem = la;
                openDocumentOrCameraDialog(true, new String[]{"application/pdf", "image/*", "video/*"});
            }
        });

        EditText tvTitle = la.findViewById(R.id.tv_item_message_document_title);
        tvTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Renaming is ignored until a file has been picked. After that, the typed text
                // becomes doc.name and the entry is re-put under the same id.
                Document doc = (Document) la.getTag(R.id.document);
                if (doc == null) {
                    return;
                }
                doc.name = s.toString();
                docsToAdd.put(doc.id, doc);
            }
        });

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

        documentsContainer.addView(la);
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        // Only results for request code REQUEST_DOCUMENT_OR_CAMERA with RESULT_OK are handled. A
        // null Intent is ignored above.
        if (requestCode == REQUEST_DOCUMENT_OR_CAMERA && resultCode == Activity.RESULT_OK) {

            Uri path = data.getData();

            // Reuses the Document of the slot that was tapped. A new Document gets the negated
            // current time in milliseconds as its id, so a clock value of 5000 gives -5000.
            Document doc = (Document) mCurrentDocumentItem.getTag(R.id.document);

            if (doc == null) {
                doc = new Document();
                doc.id = -System.currentTimeMillis();
            }

            doc.url = path.toString();

            docsToAdd.put(doc.id, doc);

            // The tag must be set before setText further down, so the title watcher finds the
            // document and copies the filename into doc.name.
            mCurrentDocumentItem.setTag(R.id.document, doc);

            ContentResolver cR = getContext().getContentResolver();

            // The MIME type comes from the ContentResolver.
            doc.type = cR.getType(path);

            String filename = UriHelper.composeFileNameFromUri(getContext(), path);

            try {
                // If getType returns null, equals throws here. The Throwable catch below absorbs
                // it, and the slot is left without a thumbnail.
                if (cR.getType(path).equals("application/pdf")) {

                    Bitmap bitmap = UriHelper.getPdfBitmapFromUri(getContext(), path);


                    ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_message_document_thb);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                } else {


                    Bitmap bitmap = UriHelper.getBitmapFromUri(getContext(), path);

                    ImageView imageView = mCurrentDocumentItem.findViewById(R.id.iv_item_message_document_thb);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Once filled, the slot shows its delete button, and its note and title are recolored.
            mCurrentDocumentItem.findViewById(R.id.bt_item_message_document_delete).setVisibility(View.VISIBLE);
            ((TextView) mCurrentDocumentItem.findViewById(R.id.tv_item_message_document_note)).setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
            TextView tvTitle = mCurrentDocumentItem.findViewById(R.id.tv_item_message_document_title);
            tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.slate));

            // Triggers the slot's title watcher, which stores the filename as doc.name.
            tvTitle.setText(filename);

            // A fresh empty slot is appended after a pick, so the list ends with a
            // slot for the next file. A failed thumbnail does not skip this.
            addDocumentItem(getView());
        }

    }

    /**
     * Only the message content counts here, so an empty title still allows sending.
     */
    private void checkSendMessageButton() {
        btSendMessage.setEnabled(mTvMessageContent.getText().length() > 0);
    }

}
