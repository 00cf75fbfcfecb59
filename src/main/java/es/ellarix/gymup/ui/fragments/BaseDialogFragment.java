/*
 * Base for frameless dialogs that fill the screen. It offers a progress overlay, keyboard hiding,
 * location checks against stored circles and a camera-or-document picking flow.
 * openDocumentOrCameraDialog checks the camera permission, then either requests it, offers the app
 * settings screen, or shows AttachmentSourceChooserDialogFragment. A chosen intent goes out
 * through mGetContent, and its result reaches _onActivityResult for subclasses. onAttach registers
 * the fragment as an observer of the activity lifecycle; on ON_CREATE it unregisters and calls
 * onActivityCreated, which wires the SwipeRefreshLayout to onRefresh.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Dialog;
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
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseDialogFragment extends DialogFragment implements DefaultLifecycleObserver {

    /**
     * The request code that mGetContent passes to _onActivityResult for every result, whether from
     * the camera, video or a document.
     */
    public static final int REQUEST_DOCUMENT_OR_CAMERA = 1111;
    /**
     * Set when the camera or video option is chosen: the FileProvider URI that the capture app
     * writes to, plus the file and its path, for subclasses to read in _onActivityResult.
     */
    protected Uri mDocumentUri;
    protected String mCurrentDocumentFilePath;
    protected File mDocumentFile;

    /**
     * El SwipeRefreshLayout, si existe
     */
    private SwipeRefreshLayout mSrl;

    /**
     * Whether the camera permission has been requested from this fragment
     */
    private boolean mCameraPermissionRequested;

    public BaseDialogFragment() {
    }

    /**
     * The launchers are registered during field initialisation, that is, while the fragment is
     * constructed; the Activity Result API requires registration before the fragment is created.
     */
    ActivityResultLauncher<Intent> mGetContent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                _onActivityResult(REQUEST_DOCUMENT_OR_CAMERA, result.getResultCode(), result.getData());
            });

    private final ActivityResultLauncher<String> mRequestPermissionCamera = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // A grant reruns the flow, which now reaches the chooser; it always passes no video and
        // image/PDF types, whatever the original call used.
        if (granted) {
            openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
        } else {
            Toast.makeText(getContext(), "Permisos no concedidos", Toast.LENGTH_SHORT).show();
        }
    });

    /**
     * On return from the app settings screen the permission is checked again; if it is now
     * granted, the chooser opens with the same fixed image/PDF arguments.
     */
    ActivityResultLauncher<Intent> mAppSettingsCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {

                String[] permissions;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    permissions = new String[]{Manifest.permission.CAMERA};
                } else {
                    permissions = new String[]{Manifest.permission.CAMERA};
                }
                if (!(ContextCompat.checkSelfPermission(getContext(),
                        permissions[0])
                        == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
                } else {
                    openDocumentOrCameraDialog(false, new String[]{"image/*", "application/pdf"});
                }
            });

    public void downloadAndPreviewAndSave(String url, String mime) {
        ContextResourceHelper.downloadAndPreviewAndSave(this, url, mime);
    }
    protected void downloadAndPreviewAndSave(String url, String fileName, String mime){
        ContextResourceHelper.downloadAndPreviewAndSave(this, url, fileName, mime);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The observer is added in a posted runnable, after onAttach returns; the runnable checks
        // the activity again because the fragment may have been detached by then.
        if (getActivity() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        getActivity().getLifecycle().addObserver(BaseDialogFragment.this);
                    }
                }
            };
            handler.post(runnable);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getDialog() != null) {
            // Stretches the dialog window to the full screen in both directions.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Does nothing unless the fragment is visible. While progress shows, swipe refresh is
     * disabled. The layout must contain R.id.v_processing.
     */
    public void showProgressDialog(final boolean show) {
        if(isVisible()) {
            if (mSrl != null) {
                mSrl.setEnabled(!show);
            }
            getView().findViewById(R.id.v_processing).setVisibility(show ? View.VISIBLE : View.GONE);

            showProgress(show);
        }
    }

    public void showProgress(final boolean show) {
        // Requires R.id.login_progress in the layout; the two early returns skip setting a
        // visibility the view already has.
        View progress = getView().findViewById(R.id.login_progress);
        if (show && progress.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!show && progress.getVisibility() == View.GONE) {
            return;
        }
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Comprueba si la posición está en circle
     * @param userLocation
     * @return
     */
    public boolean checkLocation(Location userLocation){
        // Each entry of the "lat_lng_radius" set is a "lat,lng,radius" string with radius in
        // metres; an entry with only two parts throws here. For example, "40.0,-3.0,100" with the
        // user 80 m away counts as inside. A mock location, a null location or an empty set gives
        // false.
        if (userLocation == null) {
            return false;
        }
        if (userLocation.isFromMockProvider()) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> circleLocations = sp.getStringSet("lat_lng_radius", new HashSet<String>());

        boolean userInCircle = false;
        for (String circleString : circleLocations) {
            float lat = Float.valueOf(circleString.split(",")[0]);
            float lng = Float.valueOf(circleString.split(",")[1]);
            int radius = Integer.valueOf(circleString.split(",")[2]);


            float [] dist = new float[1];
            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat, lng, dist);
            boolean dentroRadio = dist[0] <= radius;
            // The result is ORed, so a single matching circle is enough and all entries are still
            // checked.
            userInCircle = userInCircle | dentroRadio;
        }
        return userInCircle;
    }

    /**
     * Comprueba si la fila de checkin del business
     * @param userLocation
     * @return
     */
    public boolean checkCustomerLocation(Location userLocation, int id_business){
        // Reads "user_profiles" JSON: customer.customer_profiles[], each with business_id and
        // profile.checkin_data[] entries holding latitude, longitude and radius. Only the first
        // profile whose business_id matches decides the result. No match, a mock location or any
        // missing key or parse error gives false; the default "{}" has no "customer" key, so it
        // throws and returns false.
        if (userLocation == null) {
            return false;
        }
        try {
            if (userLocation.isFromMockProvider()) {
                return false;
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            String userProfilesString = sp.getString("user_profiles", "{}");
            JSONObject userProfilesObject = new JSONObject(userProfilesString);
            JSONArray customerProfiles = userProfilesObject.getJSONObject("customer").getJSONArray("customer_profiles");
            boolean userInCircle = false;
            for (int i = 0; i < customerProfiles.length(); i++) {
                JSONObject customerProfileObject = customerProfiles.getJSONObject(i);
                if (customerProfileObject.getInt("business_id") == id_business) {
                    JSONArray profilesArray = customerProfileObject.getJSONObject("profile").getJSONArray("checkin_data");
                    for (int j = 0; j < profilesArray.length(); j++) {
                        JSONObject profileObject = profilesArray.getJSONObject(j);
                        // The coordinates are narrowed to float before Location.distanceBetween.
                        float lat = Double.valueOf(profileObject.getDouble("latitude")).floatValue();
                        float lng = Double.valueOf(profileObject.getDouble("longitude")).floatValue();
                        int radius = profileObject.getInt("radius");


                        float[] dist = new float[1];
                        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat, lng, dist);
                        boolean dentroRadio = dist[0] <= radius;
                        userInCircle = userInCircle | dentroRadio;
                    }
                    return userInCircle;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDialog);
    }

    /**
     * Runs from onCreate(LifecycleOwner) once the activity is created. When the layout has
     * R.id.srl, a pull stops the spinner at once and hands over to the subclass's onRefresh.
     */
    public void onActivityCreated(){
        //SwipeRefreshLayout
        mSrl = (SwipeRefreshLayout) getView().findViewById(R.id.srl);
        if(mSrl != null) {
            mSrl.setOnRefreshListener(() -> {
                mSrl.setRefreshing(false);
                onRefresh();
            });
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Same as in subclasses: a retained instance clears the dismiss message, so destroying the
        // view does not fire onDismiss.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Rebuilt by the system after its process ended, a dialog has lost the data and listener that
     * its opener handed it (null here): it closes itself. Returns whether it did.
     */
    protected boolean closedAfterProcessEnd(Object handedOver) {
        // Subclasses call this early in onViewCreated with whatever newInstance handed over, and
        // return when it gives true.
        if (handedOver != null)
            return false;
        dismiss();
        return true;
    }



    /**
     * Action refresh que sobreescribirán los hijos
     */
    public void onRefresh(){}

    /**
     * Any failure, for example no view or no context, is swallowed; under MainActivity the
     * activity's own hideKeyboard also runs.
     */
    protected void hideKeyboard() {
        try{
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            if (getActivity() instanceof MainActivity) {
                final MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.hideKeyboard(getActivity());
            }
        }catch (Exception e){

        }
    }


    public String getAppBaseFolder() {
        return ContextResourceHelper.getStorageDir(getContext()).getAbsolutePath();
    }


    /**
     * There are three outcomes: without permission, either request it or offer the settings
     * screen; with permission, show the chooser. mime sets the document types, and showVideoOption
     * adds the video row.
     */
    protected void openDocumentOrCameraDialog(boolean showVideoOption, String[] mime) {

        String[] permissions;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions = new String[]{Manifest.permission.CAMERA};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        if (!(ContextCompat.checkSelfPermission(getActivity(),
                permissions[0])
                == PackageManager.PERMISSION_GRANTED)) {
            // The rationale check is false both before the first request and after a permanent
            // denial. Only after a request has been made does it lead to the dialog that offers
            // the app settings screen.
            if (!mCameraPermissionRequested || shouldShowRequestPermissionRationale(permissions[0])) {
                // This flag is per instance and is not saved, so it starts as false again after
                // recreation and the next call requests the permission once more.
                mCameraPermissionRequested = true;
                // You can directly ask for the permission.
                mRequestPermissionCamera.launch(permissions[0]);
            } else {
                // Offers the app details settings screen; OK launches it through
                // mAppSettingsCamera, so the return checks the permission again.
                ConfirmationDialog menuDialog = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        try {
                            mAppSettingsCamera.launch(new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getActivity().getPackageName(), null)));
                        }catch (Exception e){

                        }
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                    }
                }
                        ,getString(R.string.camera_title)
                        , new SpannableString(getString(R.string.request_camera_text))
                        , new SpannableString(getString(R.string.request_camera_storage_text2))
                        , getString(R.string.ok)
                        , getString(R.string.cancel)
                        ,ContextResourceHelper.getPrincipalColor(getActivity())
                        ,ContextResourceHelper.getPrincipalColor(getActivity()));
                // A return here ends the call without showing the chooser.
                menuDialog.show(getParentFragmentManager(), "dialog");
                return;
            }
        } else {
            AttachmentSourceChooserDialogFragment dialogFragment = AttachmentSourceChooserDialogFragment.newInstance(new AttachmentSourceChooserDialogFragment.OnImageSourceSelectedListener() {
                @Override
                public void onCameraSelected() {
                    // If creating the file or the URI fails, the error is printed and the intent
                    // is launched anyway, without EXTRA_OUTPUT.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Create the File where the photo should go
                    mDocumentFile = null;
                    try {
                        mDocumentFile = createImageFile();

                        // The authority must match a FileProvider declared by the app, or
                        // getUriForFile throws, which the catch handles.
                        mDocumentUri = FileProvider.getUriForFile(getContext(), "com.ellarix.larcosta", mDocumentFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mDocumentUri);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    mGetContent.launch(intent);
                }

                @Override
                public void onVideoSelected() {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // Create the File where the video should go
                    mDocumentFile = null;
                    try {
                        mDocumentFile = createVideoFile();

                        mDocumentUri = FileProvider.getUriForFile(getContext(), "com.ellarix.larcosta", mDocumentFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mDocumentUri);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    mGetContent.launch(intent);
                }

                @Override
                public void onGalerySelected() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    intent.setType(Arrays.toString(mime).replace("[", "").replace("]", "").replace(" ", ""));
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mime);

                    mGetContent.launch(intent);
                }
            });
            // The chooser is shown through the child fragment manager, so this fragment is its
            // parent.
            dialogFragment.setShowVideoOption(showVideoOption).show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Keeps the absolute path in mCurrentDocumentFilePath for use when the result arrives.
     */
    protected File createImageFile() throws IOException {
        File image = ContextResourceHelper.createImageFile(getContext());
        mCurrentDocumentFilePath = image.getAbsolutePath();
        return image;
    }

    protected File createVideoFile() throws IOException {
        File image = ContextResourceHelper.createVideoFile(getContext());
        mCurrentDocumentFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Annotated ON_CREATE handler dispatched by BaseDialogFragment_LifecycleAdapter; it only
     * unregisters from the activity lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreated(){
        /**
         * Deja de observar el ciclo de vida de la actividad una vez creada
         */

        if(getActivity() != null) {
            getActivity().getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // An observer added after the activity is created is brought up to the current state, so
        // this runs right after the posted registration. Removing the observer first makes it
        // one-shot.
        owner.getLifecycle().removeObserver(this);
        onActivityCreated();
    }

    /**
     * Hook for subclasses: every mGetContent result arrives here with REQUEST_DOCUMENT_OR_CAMERA,
     * and data may be null.
     */
    protected void _onActivityResult(int requestCode, int resultCode, Intent data){

    }


    /**
     * Acción a realizar al recibir una notificacion
     * @param data
     */
    public void onNotificationReceived(Bundle data){

    }
}
