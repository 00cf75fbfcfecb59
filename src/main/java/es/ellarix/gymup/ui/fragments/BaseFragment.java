/*
 * Base screen that hooks into its host activity, a pull-to-refresh layout, a swipe gesture and an
 * attachment picker, and leaves empty hooks for subclasses to override. On attach it observes the
 * activity lifecycle until the activity is created, then calls onActivityCreated.
 * openDocumentOrCameraDialog first secures the camera permission, then offers camera, video or
 * document sources. All three sources launch through mGetContent, whose result goes to
 * _onActivityResult with REQUEST_DOCUMENT_OR_CAMERA. The camera and video sources first fill
 * mDocumentFile, mDocumentUri and mCurrentDocumentFilePath, so a subclass reads them there to find
 * the captured file.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.GymUpFragmentCallback;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.gesture.SwipeGestureListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

abstract public class BaseFragment extends Fragment implements GymUpFragmentCallback
        , DefaultLifecycleObserver
{
    // Request code passed to _onActivityResult for document or camera results
    public static final int REQUEST_DOCUMENT_OR_CAMERA = 1111;

    // Camera permission request code
    private static final int REQUEST_CAMERA_PERMISSION = 1999;
    /**
     * Optional pull-to-refresh view with id srl; it stays null when the layout lacks one, so every
     * use checks it first.
     */
    private SwipeRefreshLayout mSrl;
    /**
     * The camera and video sources set these three just before launching capture, and the result
     * handler reads them afterwards; mDocumentFile is null when creating the file failed.
     */
    protected Uri mDocumentUri;
    protected File mDocumentFile;
    protected String mCurrentDocumentFilePath;
    // Whether the camera permission has been requested from this fragment
    private boolean mCameraPermissionRequested;

    //--------------------------------------------  Fragment Cycle  ---------------------------------

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (getActivity() != null)
        {
            // Posting defers the registration until after onAttach returns, and the second check
            // at run time skips it if the fragment lost its activity in between.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        // A newly added observer is brought up to the owner's current state, so an
                        // activity already past CREATED delivers ON_CREATE at once and
                        // onActivityCreated still runs.
                        getActivity().getLifecycle().addObserver(BaseFragment.this);
                    }
                }
            });
        }
    }

    /**
     * Stops observing the activity lifecycle once the activity has been created
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreated()
    {
        if (getActivity() != null)
        {
            // Either this method or onCreate(owner) can receive the creation event, and both
            // remove the observer, so it acts only once; removing an observer that is no longer
            // registered does nothing.
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner)
    {
        // Removing first means a later dispatch cannot call onActivityCreated a second time.
        owner.getLifecycle().removeObserver(this);
        onActivityCreated();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Every touch on the root view goes through this listener, and a right swipe casts the
        // host to MainActivity, so this base class expects to be hosted by MainActivity.
        view.setOnTouchListener(new SwipeGestureListener(getContext())
        {
            @Override
            public void onSwipeRight()
            {
                ((MainActivity) getActivity()).menuClick(null);
            }

            @Override
            public void onSwipeLeft() {}
            @Override
            public void onClick() {}
        });

        mSrl = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        if (mSrl != null)
        {
            mSrl.setOnRefreshListener(() -> {
                // The swipe spinner stops immediately, so a subclass that loads in onRefresh shows
                // its own progress, for example through showProgressDialog.
                mSrl.setRefreshing(false);
                onRefresh();
            });
        }
    }

    public String getAppBaseFolder()
    {
        // getContext() is null once the fragment is detached, so callers need an attached
        // fragment.
        return ContextResourceHelper.getStorageDir(getContext()).getAbsolutePath();
    }

    protected void openDocumentOrCameraDialog(boolean showVideoOption, @NonNull final String mimeTypes[])
    {
        // Request CAMERA

        final String[] PERMISSIONS_STORAGE;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            PERMISSIONS_STORAGE = new String[]{Manifest.permission.CAMERA};
        }
        else
        {
            // Android 10 solo permite la cámara, el resto con Intent.ACTION_OPEN_DOCUMENT
            PERMISSIONS_STORAGE = new String[]{Manifest.permission.CAMERA};
        }
        // When the permission is missing, this call only asks for it and returns, so the chooser
        // opens on a later call once the permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), PERMISSIONS_STORAGE[0]) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is also false before the first request, so the
            // system prompt is shown while this fragment has made no request yet, or after an
            // earlier refusal. Otherwise the settings dialog is offered.
            if (!mCameraPermissionRequested || shouldShowRequestPermissionRationale(PERMISSIONS_STORAGE[0]))
            {
                // The flag belongs to this instance, so a recreated fragment starts at false and
                // asks the system again before offering settings.
                mCameraPermissionRequested = true;
                requestPermissions(PERMISSIONS_STORAGE, REQUEST_CAMERA_PERMISSION);
            }
            else
            {
                // Offered when the user has refused and the system gives no rationale: OK opens
                // this app's details screen in system settings, and any exception from starting it
                // is ignored.
                ConfirmationDialog dialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener()
                {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog)
                    {
                        dialog.dismiss();
                        try
                        {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Builds a package URI from this app's package name, which the app
                            // details screen uses to pick the app.
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        }
                        catch (Exception ignore)
                        {
                        }
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog)
                    {
                        dialog.dismiss();
                    }
                }, getString(R.string.camera_title), new SpannableString(getString(R.string.request_camera_text))
                        , new SpannableString(getString(R.string.request_camera_storage_text2)), getString(R.string.ok)
                        , getString(R.string.cancel), ContextResourceHelper.getPrincipalColor(getActivity())
                        , ContextResourceHelper.getPrincipalColor(getActivity()));
                // This dialog uses the parent manager while the source chooser uses the child
                // manager; both are tagged "dialog".
                dialog.show(getParentFragmentManager(), "dialog");
            }
            return;
        }

        // Let the user choose the attachment source
        AttachmentSourceChooserDialogFragment.OnImageSourceSelectedListener listener = new AttachmentSourceChooserDialogFragment
                .OnImageSourceSelectedListener()
        {
            @Override
            public void onCameraSelected()
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mDocumentFile = null;

                try
                {
                    // Create the File where the photo should go
                    mDocumentFile = createImageFile();
                    // A FileProvider content URI lets the camera app write into this app's file;
                    // if creating the file or the URI throws, the intent is still launched,
                    // without an output location.
                    mDocumentUri = FileProvider.getUriForFile(getContext(),
                            "com.example.attachments", mDocumentFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mDocumentUri);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                // Launching happens whether or not the output setup succeeded, so the result
                // handler sees every attempt.
                mGetContent.launch(intent);
            }

            @Override
            public void onVideoSelected()
            {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                mDocumentFile = null;

                try
                {
                    // Create the File where the video should go
                    mDocumentFile = createVideoFile();
                    // Same as the photo path, with a video file; a failure again leaves
                    // mDocumentFile null.
                    mDocumentUri = FileProvider.getUriForFile(getContext(),
                            "com.example.attachments", mDocumentFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mDocumentUri);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                mGetContent.launch(intent);
            }

            @Override
            public void onGalerySelected()
            {
                // create a intent
                Intent intent;
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // set image type
                StringBuilder builder = new StringBuilder(Arrays.toString(mimeTypes));
                String types = builder.toString().replace("[", "").replace("]", "")
                        .replace(" ", "");
                intent.setType(types);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                // Launch the document picker
                mGetContent.launch(intent);
            }
        };
        AttachmentSourceChooserDialogFragment attachmentSourceChooserDialogFragment = AttachmentSourceChooserDialogFragment
                .newInstance(listener);
        // The video source is offered only when the caller asks for it.
        attachmentSourceChooserDialogFragment.setShowVideoOption(showVideoOption);
        attachmentSourceChooserDialogFragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Registered in a field initializer, that is during construction, because
     * registerForActivityResult must be called before the fragment is created. Every result,
     * including cancellations, reaches _onActivityResult with the same request code, so a subclass
     * tells cases apart by resultCode and by the document fields.
     */
    ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // Forward the result to the subclass
                    _onActivityResult(REQUEST_DOCUMENT_OR_CAMERA, result.getResultCode(), result.getData());
                }
            });

    protected File createImageFile() throws IOException
    {
        File image = ContextResourceHelper.createImageFile(getContext());
        // Keeps the absolute path as a string for subclasses; an override should set it too if
        // callers rely on it.
        mCurrentDocumentFilePath = image.getAbsolutePath();
        return image;
    }

    protected File createVideoFile() throws IOException
    {
        File image = ContextResourceHelper.createVideoFile(getContext());
        mCurrentDocumentFilePath = image.getAbsolutePath();
        return image;
    }

    public abstract void onBackPressed();

    public void showProgressDialog(boolean show)
    {
        // Does nothing while the fragment is not visible, so a hidden screen never changes the
        // shared progress indicators.
        if (isVisible())
        {
            if (mSrl != null)
            {
                // Pull-to-refresh is disabled while progress shows and enabled again when it
                // hides.
                mSrl.setEnabled(!show);
            }
            View v = getActivity().findViewById(R.id.v_processing);
            if (v != null)
            {
                // v_processing is looked up in the activity layout, so this toggles a view shared
                // by the whole screen.
                v.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (getActivity() != null)
            {
                ((MainActivity) getActivity()).showProgress(show);
            }
        }
    }

    /**
     * The plain "Error" alert that the booking screens show when a list fails to load. Exceptions
     * from building or showing it are ignored.
     */
    public void showErrorAlert()
    {
        try
        {
            new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                    .setMessage("")
                    .setTitle("Error")
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Check if the location is within the radius stored in the preferences
     *
     * @param userLocation User location
     * @return True if the location is not mocked and lies within the stored radius
     */
    public boolean checkLocation(Location userLocation)
    {
        if (userLocation == null) return false;
        if (userLocation.isFromMockProvider())
        {
            return false;
        }
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // With no stored values the centre is 0,0 and the radius 0, so only a location exactly
            // at that point passes.
            float lat = prefs.getFloat("latitude", 0);
            float longi = prefs.getFloat("longitude", 0);
            int radius = prefs.getInt("radius", 0);

            float[] results = new float[1];
            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat,
                    longi, results);
            // distanceBetween writes metres into results[0]; with a stored radius of 100, a
            // distance of 80.5 returns true and 120.0 returns false.
            return (results[0] <= radius);
        }
    }

    public void downloadAndPreviewAndSave(@NonNull String url, @NonNull String mime)
    {
        // Passes this fragment to the helper, which gets its context from it; the overload below
        // also names the saved file.
        ContextResourceHelper.downloadAndPreviewAndSave(this, url, mime);
    }

    protected void downloadAndPreviewAndSave(@NonNull String url, @NonNull String fileName, @NonNull String mime)
    {
        ContextResourceHelper.downloadAndPreviewAndSave(this, url, fileName, mime);
    }

    /**
     * Rebuilt by the system after its process ended, a screen has lost the data and listener that
     * its opener handed it (null here): it goes back to the one that opened it. Returns whether it
     * did.
     */
    protected boolean wentBackAfterProcessEnd(Object handedOver)
    {
        if (handedOver != null)
            return false;
        // The pop runs asynchronously, and returning true tells the caller to stop setting up this
        // screen.
        getParentFragmentManager().popBackStack();
        return true;
    }

    /**
     * Empty hook that receives every result of mGetContent; subclasses that attach documents
     * override it.
     */
    public void _onActivityResult(int requestCode, int resultCode, Intent intent)
    {

    }

    /**
     * Called after a pull-to-refresh gesture, once the spinner has been stopped.
     */
    public void onRefresh()
    {

    }

    public void refreshData()
    {

    }

    @Override
    public void onNetworkConnected()
    {

    }

    /**
     * Receives a notification; does nothing by default
     *
     * @param bundle Bundle containing data
     */
    public void onNotificationReceived(Bundle bundle)
    {

    }

    /**
     * Called once when the host activity reaches CREATED, through the lifecycle observer added in
     * onAttach.
     */
    public void onActivityCreated()
    {

    }

    @Override
    public void updateLocation(Location userLocation)
    {

    }

    @Override
    public void updateLocationFailed(String error)
    {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning false reports the key as not handled, so the caller keeps processing it.
        return false;
    }
}
