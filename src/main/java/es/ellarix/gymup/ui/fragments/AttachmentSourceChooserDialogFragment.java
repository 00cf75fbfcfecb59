/*
 * Lets the user pick an attachment source from an AlertDialog list: camera, video camera only when
 * enabled, and files. Each row shows an icon and a label. A tap is routed to the listener callback
 * that matches the row's type code, and the dialog is then dismissed. The video flag is kept both
 * in a field and in the arguments Bundle, so it survives recreation; the listener lives only in a
 * field.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import es.ellarix.gymup.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentSourceChooserDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance; after recreation it is null and the dialog closes itself.
     */
    private OnImageSourceSelectedListener mListener;

    private static final String ARG_SHOW_VIDEO_OPTION = "show_video_option";

    private boolean mShowVideoOption = false;

    public AttachmentSourceChooserDialogFragment() {
    }

    public static AttachmentSourceChooserDialogFragment newInstance(OnImageSourceSelectedListener listener) {
        AttachmentSourceChooserDialogFragment fragment = new AttachmentSourceChooserDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    /**
     * Call it after newInstance, which creates the arguments, and before show, so that onCreate
     * reads back the same value. It returns this so the call can be chained.
     */
    public AttachmentSourceChooserDialogFragment setShowVideoOption(boolean showVideoOption) {
        mShowVideoOption = showVideoOption;
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean(ARG_SHOW_VIDEO_OPTION, showVideoOption);
        }
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The field's current value is the default, so a missing key keeps what the setter
            // stored.
            mShowVideoOption = args.getBoolean(ARG_SHOW_VIDEO_OPTION, mShowVideoOption);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt by the system after its process ended, the chooser has lost its listener: it
        // closes itself instead of ignoring the pick.
        if (mListener == null) dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getResources().getString(R.string.choiceAnAction));
        // Type codes are 0 for camera, 1 for video and 2 for files. The list position differs from
        // the type when video is hidden: files is then at index 1 with type 2, which is why the
        // click handler reads the type rather than using which.
        final List<DocumentSource> documentSources = new ArrayList<>();
        documentSources.add(new DocumentSource(getString(R.string.camera),0, R.drawable.icon_camera));
        if (mShowVideoOption) {
            documentSources.add(new DocumentSource(getString(R.string.video_camera),1, R.drawable.icon_video));
        }
        documentSources.add(new DocumentSource(getString(R.string.files), 2, R.drawable.icon_documents));

        builder.setAdapter(
                buildAdapter(getActivity(), documentSources),
                (dialog, which) -> {
                    // With no listener the tap only dismisses the dialog.
                    if (mListener != null) {
                        if (documentSources.get(which).type == 0) {
                            mListener.onCameraSelected();
                        } else if (documentSources.get(which).type == 1) {
                            mListener.onVideoSelected();
                        }
                        else if (documentSources.get(which).type == 2) {
                            mListener.onGalerySelected();
                        }
                    }
                    // Every pick closes the chooser, whether or not a callback ran.
                    dismiss();
                }
        );

        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

        return builder.create();
    }


    /**
     * One row of the list: the visible label, the type code the click handler switches on, and the
     * icon resource.
     */
    private static class DocumentSource {
        public String name;
        public Integer type;
        public Integer drawableId;

        public DocumentSource(String name, Integer type, Integer drawableId) {
            this.name = name;
            this.type = type;
            this.drawableId = drawableId;
        }
    }

    private static ArrayAdapter<DocumentSource> buildAdapter(Context ctx, List<DocumentSource> documentSources) {

        // R.id.tvTitle lets ArrayAdapter fill that TextView with toString(); getView then
        // overwrites it with the real name and sets the icon.
        return new ArrayAdapter<DocumentSource>(ctx, R.layout.li_intent, R.id.tvTitle, documentSources) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // The row is looked up in the captured list by position, the same list the adapter
                // was built from.
                DocumentSource documentSource = documentSources.get(position);

                ImageView imageView = (ImageView) v.findViewById(R.id.ivIcon);
                imageView.setImageResource(documentSource.drawableId);

                TextView text = (TextView) v.findViewById(R.id.tvTitle);
                text.setText(documentSource.name);

                return v;
            }

        };
    }


    public interface OnImageSourceSelectedListener {
        void onCameraSelected();
        void onVideoSelected();
        void onGalerySelected();
    }
}
