/*
 * Dialog that shows a document's name and preview image and lets the user sign it. The sign button
 * stays disabled until the preview is tapped, which opens the document for reading. Signing starts
 * SignatureActivity through an activity-result launcher. When that activity returns RESULT_OK, the
 * document id is reported to the listener. mDocument and mListener are set only by newInstance,
 * and onCreateView reads mDocument without a check, so the dialog must be created through that
 * method.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

public class DocumentSignFragment extends BaseDialogFragment
{
    private Document mDocument;

    private TextView mTvTitle;
    private TextView mTvDocumentTitle;
    private TextView mTvDocumentFormat;
    private CustomButton mBtSign;
    private ImageView mIvPreview;

    private OnDocumentSigned mListener;

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to run
     * before the fragment is created; results are forwarded with the fixed request code 3000 that
     * _onActivityResult checks.
     */
    ActivityResultLauncher<Intent> mPendingSignatureAction = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            _onActivityResult(3000, result.getResultCode(), result.getData());
        }
    });

    public static DocumentSignFragment newInstance(Document document, OnDocumentSigned listener)
    {
        DocumentSignFragment signFragment = new DocumentSignFragment();
        signFragment.mDocument = document;
        signFragment.mListener = listener;
        return signFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_document_sign,container,false);
        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> {
        });
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            // Clearing the listener before dismissing means a cancelled dialog never reports a
            // signed document.
            mListener = null;
            DocumentSignFragment.this.dismiss();
        });
        mTvDocumentTitle = (TextView) view.findViewById(R.id.tv_document_name);
        mTvTitle = (TextView) view.findViewById(R.id.tv_title);
        mTvDocumentFormat = (TextView) view.findViewById(R.id.tv_document_format);
        mBtSign = (CustomButton) view.findViewById(R.id.bt_sign);
        mIvPreview = (ImageView) view.findViewById(R.id.iv_document_preview);
        // Enabled only once the preview is tapped, so the document must be opened before it can be
        // signed.
        mBtSign.setEnabled(false);
        mBtSign.setOnClickListener(v -> {

            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            intent.putExtra("mode", 0);
            intent.putExtra("title", getString(R.string.sign_document_pad_title));
            intent.putExtra("subtitle",getString(R.string.sign_document_pad_subtitle));
            // The action extra is the signing endpoint for this document, with its id filled in
            // through %d.
            intent.putExtra("action", String.format("https://manager.gym.example/api/v1/documents/%d/sign", mDocument.id));
            mPendingSignatureAction.launch(intent);
        });
        // Clears any earlier image before Picasso loads the medium preview, which falls back to
        // the documents icon on error.
        mIvPreview.setImageResource(0);
        Picasso.get().load(mDocument.medium).error(R.drawable.icon_documents).into(mIvPreview);

        mIvPreview.setOnClickListener(v -> {
            // Enabled before the viewer is started, so the button is on even if both viewer
            // attempts fail.
            mBtSign.setEnabled(true);
            try {
                Intent intent = new Intent();
                // First tries a specific PDF viewer activity by package and class name; if
                // starting it throws, for example because it is not installed, the catch opens the
                // URL with a generic ACTION_VIEW intent.
                intent.setClassName("com.google.android.apps.docs", "com.google.android.apps.viewer.PdfViewerActivity");
                intent.setDataAndType(Uri.parse(mDocument.url), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
                mBtSign.setEnabled(true);
                String mimeType = mDocument.type;
                final Uri thisDestination = Uri.parse(mDocument.url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, thisDestination);
                // make sure it does NOT open in the stack of your activity
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        mTvDocumentTitle.setText(mDocument.name);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ContextResourceHelper.preparePrincipalColorButton(getActivity(), mBtSign);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getActivity()));
        mTvDocumentFormat.setTextColor(ContextResourceHelper.getPrincipalColor(getActivity()));
    }

    @Override
    public void _onActivityResult(int requestCode, int resultCode, Intent data) {

        super._onActivityResult(requestCode, resultCode, data);
        // Only code 3000 with RESULT_OK calls the listener, so a cancelled or failed signature
        // leaves the dialog open and reports nothing.
        if (requestCode == 3000 && resultCode == Activity.RESULT_OK)
        {
            mListener.onDocumentSigned(mDocument.id);
        }
    }

    /**
     * Callback that receives the id of the document after it has been signed.
     */
    public interface OnDocumentSigned
    {
        void onDocumentSigned(long documentId);
    }
}
