/*
 * Runs a camera preview in a dialog that decodes one QR code, plays a confirmation sound and
 * passes the decoded text to a caller-supplied listener. onCreateView builds the scanner and
 * checks the camera permission. With the permission granted it starts the preview right away.
 * Otherwise it launches the system prompt or shows a dialog that leads to the app settings, and
 * the two result launchers start the preview once access is granted. The cancel button and
 * onDismiss report onClose, and onDestroyView releases the camera.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.BarcodeFormat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.Arrays;

@SuppressWarnings({"FieldCanBeLocal", "unused", "deprecation", "RedundantSuppression", "CheckResult"})
public class QrReaderFragment extends BaseDialogFragment {
    private ViewGroup mVgScanner;
    private CodeScannerView mScannerView;
    private CodeScanner mCodeScanner;
    // Whether the camera permission has been requested from this fragment
    private boolean mCameraPermissionRequested;
    // Set only by newInstance, so a re-created instance has no listener, and results and closes
    // are not reported.
    QrReaderFragmentListener mListener;
    // Both launchers are registered at field initialisation because an activity-result launcher
    // has to be registered before the fragment is created.
    ActivityResultLauncher<Intent> mAppSettingsCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                String[] permissions = new String[]{Manifest.permission.CAMERA};
                // Coming back from settings gives no result about the permission, so the
                // permission is checked again here.
                if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    startPreview();
                } else {
                    Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
                }
            });
    private final ActivityResultLauncher<String> mRequestPermissionCamera = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    startPreview();
                } else {
                    Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
                }
            });

    public static QrReaderFragment newInstance(QrReaderFragmentListener listener) {
        QrReaderFragment fragment = new QrReaderFragment();
        fragment.mListener = listener;
        return fragment;
    }

    private void startPreview() {
        // Only QR codes are decoded, using the back camera; single-scan mode stops decoding after
        // one result.
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.startPreview();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_qr_reader, container, false);
        // Clears the listener after onClose so that the following onDismiss does not report the
        // close a second time. Nothing is reported if the listener is already null.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClose(this);
                mListener = null;
            }
        });

        mScannerView = view.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(getContext(), mScannerView);
        // The decoder result is moved onto the UI thread and then posted to the scanner view
        // before the preview or any views are touched.
        mCodeScanner.setDecodeCallback(result -> {
            try {
                getActivity().runOnUiThread(() -> mScannerView.post(() -> {
                    // The preview is stopped first so that no further code is decoded while the
                    // sound plays.
                    mCodeScanner.stopPreview();
                    final MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.access_positive);
                    mp.setVolume(1.0f, 1.0f);
                    mp.start();
                    // The text is delivered only after the sound finishes and the player has been
                    // released, and only if a listener is still set.
                    mp.setOnCompletionListener(mp1 -> {
                        mp.release();
                        if (mListener != null) {
                            mListener.onResult(result.getText());
                        }
                    });
                }));
            } catch (Exception e) {
                // If the activity is already gone, getActivity returns null and the call throws;
                // the exception is caught here and an error toast is posted.
                getView().post(() -> Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show());
            }
        });

        mVgScanner = view.findViewById(R.id.la_qr_reader_scanner);
        mVgScanner.setVisibility(View.VISIBLE);

        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after the user chose not to be asked again, so the system prompt is shown while this
        // fragment has made no request yet, or after an earlier refusal. Otherwise the dialog
        // pointing to app settings is shown.
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        int permissionCamera = ContextCompat.checkSelfPermission(getContext(), permissions[0]);
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            boolean showRequest = !mCameraPermissionRequested || shouldShowRequestPermissionRationale(permissions[0]);
            if (showRequest) {
                // The flag is set before launching, so after a refusal without rationale the next
                // view creation on this instance goes to the settings dialog.
                mCameraPermissionRequested = true;
                mRequestPermissionCamera.launch(permissions[0]);
            } else {
                ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                                                   @Override
                                                   public void onOkClick(ConfirmationDialog fragment) {
                                                       fragment.dismiss();
                                                       try {
                                                           // Opens this app's details page in system settings,
                                                           // and the result is handled by mAppSettingsCamera; a
                                                           // failure to launch is ignored.
                                                           mAppSettingsCamera.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null)));
                                                       } catch (Exception e) {
                                                       }
                                                   }

                                                   @Override
                                                   public void onCancelClick(ConfirmationDialog fragment) {
                                                       // Cancelling leaves the scanner open without a
                                                       // preview.
                                                       fragment.dismiss();
                                                   }
                                               }, getString(R.string.camera_title),
                        new SpannableString(getString(R.string.request_camera_text)), new SpannableString(getString(R.string.request_camera_storage_text2)),
                        getString(R.string.ok), getString(R.string.cancel),
                        ContextResourceHelper.getPrincipalColor(getActivity()), ContextResourceHelper.getPrincipalColor(getActivity())).show(getParentFragmentManager(), "dialog");
            }
        } else {
            startPreview();
        }

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is not cleared here; it is null only when the cancel button already
        // reported the close.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With a retained instance this keeps recreation from dispatching a dismiss and reporting
        // a close.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        if (mCodeScanner != null) {
            // Releases the camera each time the view is destroyed, and onCreateView builds a new
            // scanner.
            mCodeScanner.releaseResources();
        }

        super.onDestroyView();
    }

    public interface QrReaderFragmentListener {
        /**
         * Receives the text of the single decoded QR code.
         */
        void onResult(String tag);

        void onClose(QrReaderFragment fragment);
    }
}
