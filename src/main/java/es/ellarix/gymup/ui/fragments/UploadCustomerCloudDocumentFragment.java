/*
 * Shows a full-width dialog that previews a file given by Uri and uploads it as a cloud document
 * for the customer's selected business. newInstance stores the listener and Uri, and onCreate
 * restores the Uri from the arguments and supplies a dismiss-only listener when none survives.
 * onViewCreated binds the views and then fills the thumbnail, type label and editable name from
 * the content resolver. The upload button stays disabled until that preparation succeeds. Pressing
 * it copies the edited name into the shared mUploadDocument and sends it through HttpClient, whose
 * callbacks report success to the listener and show failures in alert dialogs.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.io.UriHelper;
import es.ellarix.gymup.model.CloudDocument;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.helper.ExifInterfaceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.OnOneOffClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadCustomerCloudDocumentFragment extends BaseDialogFragment {

    /**
     * Host callbacks, set only by newInstance, so after the system recreates the fragment this is
     * null until onCreate installs the fallback.
     */
    UploadCustomerCloudDocumentListener mListener;

    //controls
    Button mBtOk;
    Button mBtCancel;
    ImageView mIvCancelBig;
    TextView mTvTitle;
    ImageView mIvThb;
    private TextView mTvType;
    private EditText mEtName;

    /**
     * Source of the file, kept both here and in the "uri" argument so it can be read back after
     * recreation.
     */
    private Uri mUri;
    /**
     * Request body built by processDocumentFile and sent by doUploadDocument; it is null until the
     * view has been created.
     */
    private CloudDocument mUploadDocument;

    /**
     * The Uri goes into the arguments bundle as well as the field, while the listener cannot be
     * put in a Bundle and lives only in the field.
     */
    public static UploadCustomerCloudDocumentFragment newInstance(
            UploadCustomerCloudDocumentListener listener, Uri uri) {
        UploadCustomerCloudDocumentFragment f = new UploadCustomerCloudDocumentFragment();
        f.mListener = listener;
        f.mUri = uri;
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_customer_upload_cloud_document_fragment, container, false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindView(view);
        // Must run after bindView, since it writes into the views bound there.
        processDocumentFile();
    }

    private void bindView(View v){

        mBtOk = v.findViewById(R.id.bt_customer_upload_cloud_document_upload);
        mBtCancel = v.findViewById(R.id.bt_customer_upload_cloud_document_cancel);
        mIvCancelBig = v.findViewById(R.id.iv_cancel_big);
        mTvTitle = v.findViewById(R.id.tv_customer_upload_cloud_document_title);
        mIvCancelBig = v.findViewById(R.id.iv_cancel_big);
        mIvThb = v.findViewById(R.id.iv_customer_upload_cloud_document_thb);
        mTvType = v.findViewById(R.id.tv_customer_upload_cloud_document_document_type);
        mEtName = v.findViewById(R.id.et_customer_upload_cloud_document_name);

        ContextResourceHelper.preparePrincipalColorButton(getContext(), (CustomButton) mBtOk);
        // Enabled only at the end of a successful processDocumentFile, so an upload never starts
        // before mUploadDocument has been prepared.
        mBtOk.setEnabled(false);

        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mBtOk.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View view) {
                doUploadDocument();
            }
        });

        mBtCancel.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Cancel is left to the listener; the fragment does not dismiss itself here.
                mListener.onCancelClick(UploadCustomerCloudDocumentFragment.this);
            }
        });

        mIvCancelBig.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View view) {
                mListener.onCancelClick(UploadCustomerCloudDocumentFragment.this);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Full width, height of the activity's decor view
        getDialog().getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                getActivity().getWindow().getDecorView().getMeasuredHeight()
        );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);

        // When the system recreates the dialog, newInstance never ran on this instance, so the Uri
        // is read back from the arguments.
        if (mUri == null && getArguments() != null)
            mUri = getArguments().getParcelable("uri");
        // A recreated dialog has lost its host's listener; both buttons then just close it.
        if (mListener == null)
            mListener = new UploadCustomerCloudDocumentListener() {
                @Override
                public void onOkClick(UploadCustomerCloudDocumentFragment f) {
                    f.dismiss();
                }

                @Override
                public void onCancelClick(UploadCustomerCloudDocumentFragment f) {
                    f.dismiss();
                }
            };
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // While hosted in a parent fragment, every dismissal, not only the cancel controls, is
        // reported to the listener as a cancel.
        if (getParentFragment() != null && mListener != null) {
            mListener.onCancelClick(
                    UploadCustomerCloudDocumentFragment.this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message keeps the dialog's teardown
        // during view destruction from being delivered as a dismissal of the fragment.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Implemented by the host: onOkClick follows a successful upload, onCancelClick follows either
     * cancel control or a dismissal under a parent fragment.
     */
    public interface UploadCustomerCloudDocumentListener {
        void onOkClick(UploadCustomerCloudDocumentFragment f);
        void onCancelClick(UploadCustomerCloudDocumentFragment f);
    }

    /**
     * Prepares the document to upload and shows its thumbnail, type and name
     */
    public void processDocumentFile() {
        ContentResolver contentResolver = getContext().getContentResolver();

        mUploadDocument = new CloudDocument();
        // The business id is taken from the selected business when the document is prepared, not
        // when it is uploaded.
        mUploadDocument.businessId = SharedPreferencesHelper.customerSelectedBusiness().id;
        mUploadDocument.document = new Document();

        // mUploadDocument carries the Uri string as its url; its name is filled from the provider
        // below and replaced by the edited text on upload.
        mUploadDocument.document.url = mUri.toString();

        // This local Document feeds the type label below; its id is the negated current time in
        // milliseconds.
        Document document = new Document();
        document.id = -System.currentTimeMillis();
        document.url = mUri.toString();
        document.type = contentResolver.getType(mUri);

        try {
            // The thumbnail depends on the MIME type: "application/pdf" renders a page bitmap, any
            // type containing "video" gets the default file drawable, and everything else is
            // decoded as an image. A null type from getType throws here and lands in the outer
            // catch, leaving the upload button disabled.
            if (contentResolver.getType(mUri).equals("application/pdf")){
                Bitmap bitmap = UriHelper.getPdfBitmapFromUri(getContext(), mUri);
                mIvThb.setImageBitmap(bitmap);
            } else if (contentResolver.getType(mUri).indexOf("video") >= 0){
                mIvThb.setImageResource(R.drawable.defaul_file_thumbnail);
            } else {
                Bitmap bitmap = UriHelper.getBitmapFromUri(getContext(), mUri);

                // The EXIF rotation is applied so the thumbnail shows upright; an angle of 0 keeps
                // the decoded bitmap unchanged.
                int angle = ExifInterfaceHelper.getRotationAngle(getContext(), mUri);

                if (angle != 0){
                    Matrix matrix = new Matrix();
                    matrix.setRotate(angle, bitmap.getWidth(), bitmap.getHeight());

                    // createBitmap sizes the output to the rotated bounds, so a 400x300 bitmap
                    // rotated by 90 degrees comes back as 300x400.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                }

                mIvThb.setImageBitmap(bitmap);
            }

            mTvType.setText(ContextResourceHelper.getFriendlyMimeType(
                    getContext(), document.type));

            Cursor returnCursor = null;
            try {
                // Reading the provider's display name may fail: a null cursor or an empty result
                // throws into the ignored catch. The name field then keeps its layout text and
                // document.name stays unset, but the upload button is still enabled below.
                returnCursor = contentResolver.query(mUri, null, null, null, null);
                returnCursor.moveToFirst();
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                mEtName.setText(returnCursor.getString(nameIndex));
                mEtName.setEnabled(true);
                mUploadDocument.document.name = returnCursor.getString(nameIndex);
            } catch (Exception ignore) {

            } finally {
                // The cursor is closed whether or not the name was read.
                if (returnCursor != null)
                    returnCursor.close();
            }

            // Reached only when the thumbnail and type label were set without throwing.
            mBtOk.setEnabled(true);

        } catch (Throwable t){
            // Any failure here, such as a null MIME type or an image that cannot be decoded, is
            // only logged, and the upload button stays disabled.
            t.printStackTrace();
        }
    }

    private void doUploadDocument() {
        // The user may have edited the name, so the field's text replaces the provider name; an
        // empty field sends an empty name.
        mUploadDocument.document.name = mEtName.getText().toString();

        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // The progress dialog stays up on success, where closing is left to onOkClick, and
                // is hidden on each failure path below.
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // A missing or non-boolean "success" counts as false.
                    if (jsonObj.optBoolean("success")){
                        mListener.onOkClick(UploadCustomerCloudDocumentFragment.this);
                    } else {
                        showProgressDialog(false);
                        String errorMsg = "";
                        try {
                            // The message is the first entry of error.errors: for
                            // {"success":false,"error":{"errors":["File too large"]}} it shows
                            // "File too large". A missing "error" or "errors" makes this chain
                            // throw, and the fixed fallback text is used instead.
                            JSONObject error = jsonObj.optJSONObject("error");
                            JSONArray errors = error.optJSONArray("errors");
                            errorMsg = errors.getString(0);
                        } catch (Exception ignore) {
                        }

                        if (TextUtils.isEmpty(errorMsg))
                            errorMsg = "Error subiendo documento";
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setMessage(errorMsg)
                                .setTitle(R.string.error)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                                .show();
                    }

                } catch (Exception e){
                    // A body that is not JSON, or an exception thrown by onOkClick, ends here with
                    // the generic error message.
                    e.printStackTrace();
                    showProgressDialog(false);
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(R.string.generic_error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }

            @Override
            public boolean shouldAbort() {
                // The request is never aborted from this side.
                return false;
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                // If building or showing the alert throws, the exception is swallowed, so the
                // progress dialog is hidden but no message appears.
                try {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setMessage(error)
                            .setTitle(R.string.error)
                            .setCancelable(false)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                }
            }
        }).uploadCloudDocument(mUploadDocument);
    }
}
