/*
 * Offers a choice between taking a photo and picking an image, and reports the choice to a
 * listener. The default handling app for each of the two intents is found with PackageManager, and
 * each one found becomes a row with its icon and label. A tap is mapped by position to
 * onCameraSelected or onGalerySelected, then the dialog closes. Apps that do not resolve are left
 * out, so the list has at most two rows.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import es.ellarix.gymup.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSourceChooserDialogFragment extends DialogFragment {

    private OnImageSourceSelectedListener mListener;
    /**
     * Each list records the app resolved for its intent. Only mListCam's size is read, to split
     * row positions between the two callbacks.
     */
    private final List<ResolveInfo> mListCam = new ArrayList<>();
    private final List<ResolveInfo> mListGall = new ArrayList<>();

    public static ImageSourceChooserDialogFragment newInstance(
            OnImageSourceSelectedListener listener) {
        ImageSourceChooserDialogFragment fragment = new ImageSourceChooserDialogFragment();
        // The arguments bundle is empty; the listener lives only in the field, so it is gone after
        // the system rebuilds the fragment.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    public ImageSourceChooserDialogFragment() {
    }

    private static ArrayAdapter<ResolveInfo> buildAdapter(final Context ctx,
                                                          final List<ResolveInfo> activitiesInfo) {
        // The base adapter fills tvTitle from toString(); getView then overwrites it with the
        // app's label and sets the app's icon for that position.
        return new ArrayAdapter<ResolveInfo>(ctx, R.layout.li_intent, R.id.tvTitle, activitiesInfo) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View v = super.getView(position, convertView, parent);
                final ResolveInfo ri = activitiesInfo.get(position);
                ((ImageView) v.findViewById(R.id.ivIcon)).setImageDrawable(ri.loadIcon(ctx.getPackageManager()));
                ((TextView) v.findViewById(R.id.tvTitle)).
                        setText(ri.loadLabel(ctx.getPackageManager()).toString());
                return v;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt by the system after its process ended, the chooser has lost its listener: it
        // closes itself instead of ignoring the pick.
        if (mListener == null)
            dismiss();
        //crear los dos intents
        final Intent i1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent i2 = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME type limits the content picker to images.
        i2.setType("image/*");

        //obtener los intents y darle los intents especificos a cada uno
        final List<Intent> intents = new ArrayList<>();
        List<ResolveInfo> rs = new ArrayList<>();

        PackageManager pm = getActivity().getPackageManager();
        // With flags 0 this gives the single best match or null. On null, the camera row is left
        // out.
        ResolveInfo ri = pm.resolveActivity(i1, 0);
        if (ri != null) {
            final Intent newIntent = new Intent(i1);
            newIntent.setComponent(new
                    ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            intents.add(newIntent);
            // The order added to rs fixes list positions: camera first, then picker.
            rs.add(ri);
            mListCam.add(ri);
        }
        ri = pm.resolveActivity(i2, 0);
        if (ri != null) {
            final Intent newIntent2 = new Intent(i2);
            newIntent2.setComponent(new
                    ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            intents.add(newIntent2);
            rs.add(ri);
            mListGall.add(ri);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.choiceAnAction));
        ArrayAdapter<ResolveInfo> adapter = buildAdapter(getActivity(), rs);

        builder.setAdapter(adapter, (dialog, which) -> {
            if (mListener != null) {
                // Example: with a camera app resolved, mListCam has size 1, so position 0 is
                // camera and 1 is gallery. Without one the size is 0, and position 0 is gallery.
                if (which < mListCam.size())
                    mListener.onCameraSelected();
                else
                    mListener.onGalerySelected();
            }
            // Closes after any pick, even when there is no listener to tell.
            dismiss();
        });
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                (dialog, which) -> dialog.dismiss());

        return builder.create();
    }

    public interface OnImageSourceSelectedListener {
        void onCameraSelected();
        void onGalerySelected();
    }
}
