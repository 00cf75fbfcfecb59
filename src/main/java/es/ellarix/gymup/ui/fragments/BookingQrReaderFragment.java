/*
 * Shows a dialog that scans a booking QR code with the back camera, reads the preview and
 * validation URLs from the code's JSON text, calls them over HTTP, and shows the returned person,
 * booking and outcome. Camera permission is checked when the view is created, either through the
 * system request or through a confirmation dialog that opens the app's settings page. A decode
 * plays a sound and stops the camera; once the sound ends, it calls either the preview or the
 * validation endpoint, and the preview's validate button calls the validation endpoint too. Both
 * calls fill the same panels through bindQr and set mPreviewStateError, which decides whether the
 * close icon goes back to scanning or closes the dialog. The camera is restarted on resume only
 * while the scanner panel shows, and it is released on pause.
 */
package es.ellarix.gymup.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.JSONParser;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingQrReaderFragment extends BaseDialogFragment {

    /**
     * Receives the close event; it is set through newInstance and cleared once the close icon has
     * notified it.
     */
    public interface QrReaderFragmentListener {
        void onClose(BookingQrReaderFragment fragment);
    }

    private CodeScanner mCodeScanner;
    private CodeScannerView mScannerView;
    // Whether the camera permission has been requested from this fragment
    private boolean mCameraPermissionRequested;
    private ViewGroup mVgPreview;
    private ViewGroup mVgPreviewOk;
    private ViewGroup mVgPreviewKo;
    private ViewGroup mVgScanner;
    private ViewGroup mVgValidBooking;
    private ViewGroup mVgInvalidBooking;
    private ViewGroup mVgBtValidate;
    private TextView mTvQrTitle;
    private TextView mTvQrDescription;
    private TextView mTvQrDate;
    private TextView mTvQrLocation;
    private TextView mTvQrArc;
    private TextView mTvQrName;
    private TextView mTvQrRole;
    private TextView mTvCause;
    private ImageView mIvAvatar;
    private ImageView mIvCircle;
    private ImageView mIvCircleBig;
    private View arrowView;
    /**
     * Endpoints read from the most recently decoded code; callPreview and callValidate use
     * whichever values the last decode stored.
     */
    private String mPreviewUrl;
    private String mValidateUrl;
    /**
     * Taken from the optional skip_preview key, default false; when true, the decode goes straight
     * to validation.
     */
    private boolean mSkipPreview;
    private Button mBtValidate;
    private Button mBtRetry;

    /**
     * True while a scanned booking's result is shown such that the close icon should return to the
     * scanner rather than close. It is set by a preview that returned a qr object and by a failed
     * validation. It is cleared when validation succeeds, when no qr comes back, or when the
     * response can't be handled.
     */
    private boolean mPreviewStateError = false;
    QrReaderFragmentListener mListener;

    /**
     * Result of the system permission request: on grant the scanner is configured and started; on
     * denial only a toast is shown and the camera stays off.
     */
    private final ActivityResultLauncher<String> mRequestPermissionCamera =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    startPreview();
                } else {
                    Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
                }
            });

    ActivityResultLauncher<Intent> mAppSettingsCamera = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Opening the settings page returns no permission result, so the permission is
                // checked again when the user comes back.
                String[] permissions = new String[]{
                        Manifest.permission.CAMERA
                };
                if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    startPreview();
                }else {
                    Toast.makeText(getContext(), "Se requiere el permiso de la cámara para poder escanear códigos QR", Toast.LENGTH_SHORT).show();
                }
            }
    );

    /**
     * The listener is kept in a field rather than in the arguments bundle, so a fragment recreated
     * by the system starts with a null listener and the close icon falls back to dismiss().
     */
    public static BookingQrReaderFragment newInstance(QrReaderFragmentListener listener) {
        BookingQrReaderFragment fragment = new BookingQrReaderFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_qr_reader, container, false);

        // Botón cancelar
        View ivClose = view.findViewById(R.id.iv_cancel_big);
        ivClose.setOnClickListener(v -> {
            // While a result is shown with mPreviewStateError set, closing goes back to the
            // scanner and restarts the camera instead of leaving.
            if(mPreviewStateError) {
                mVgScanner.setVisibility(View.VISIBLE);
                mVgPreview.setVisibility(View.GONE);
                mCodeScanner.startPreview();
            }else if (mListener != null) {
                mListener.onClose(BookingQrReaderFragment.this);
                // Clearing the listener after notifying keeps onDismiss from reporting this close
                // a second time.
                mListener = null;
            }else {
                dismiss();
            }
        });

        mScannerView = view.findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(getContext(), mScannerView);
        // Runs for each decode. The QR text must be a JSON object with url_preview and
        // url_validation strings; otherwise the JSONObject constructor or getString throws, and
        // the catch shows a toast and restarts scanning.
        mCodeScanner.setDecodeCallback(result -> {

            try {
                JSONObject jsonResult = new JSONObject(result.getText());

                mPreviewUrl = jsonResult.getString("url_preview");
                mValidateUrl = jsonResult.getString("url_validation");
                mSkipPreview = jsonResult.optBoolean("skip_preview", false);

                // Camera and view work is hopped onto the UI thread and then queued on the scanner
                // view, since the decode callback is not assumed to run on the main thread.
                getActivity().runOnUiThread(() -> mScannerView.post(() -> {
                    mCodeScanner.stopPreview();

                    // Play positive sound
                    final MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.access_positive);
                    mp.setVolume(1, 1);
                    mp.start();
                    // The HTTP call starts only after the sound has finished, and each scan's
                    // MediaPlayer is released before that call.
                    mp.setOnCompletionListener(mediaPlayer -> {
                        mp.release();
                        if(mSkipPreview)
                            callValidate();
                        else
                            callPreview();
                    });
                }));
            }catch (Exception e){
                getView().post(() -> {
                    Toast.makeText(getActivity(), "Error inesperado", Toast.LENGTH_LONG).show();
                    // Restarting is needed because in single scan mode the scanner does not resume
                    // after a decode on its own.
                    mCodeScanner.startPreview();
                });
            }
        });

        mVgPreview = view.findViewById(R.id.la_booking_qr_reader_preview);
        mVgPreviewOk = view.findViewById(R.id.la_booking_qr_reader_preview_ok);
        mVgPreviewKo = view.findViewById(R.id.la_booking_qr_reader_preview_ko);

        mTvQrTitle = view.findViewById(R.id.tv_booking_qr_reader_title);
        mTvQrDescription = view.findViewById(R.id.tv_booking_qr_reader_description);
        mTvQrDate = view.findViewById(R.id.tv_booking_qr_reader_date);
        mTvQrLocation = view.findViewById(R.id.tv_booking_qr_reader_location);
        mTvQrArc = view.findViewById(R.id.tv_booking_qr_reader_arc);
        mTvQrName = view.findViewById(R.id.tv_booking_qr_reader_name);
        mTvQrRole = view.findViewById(R.id.tv_booking_qr_reader_role);
        mIvAvatar = view.findViewById(R.id.iv_booking_qr_reader_avatar);
        mIvCircle = view.findViewById(R.id.iv_booking_qr_reader_circle);
        mIvCircleBig = view.findViewById(R.id.iv_booking_qr_reader_circle_big);
        mVgScanner = view.findViewById(R.id.la_booking_qr_reader_scanner);
        mVgPreview = view.findViewById(R.id.la_booking_qr_reader_preview);
        // Starts on the scanner panel; the preview panel is shown only once a response is bound.
        mVgScanner.setVisibility(View.VISIBLE);
        mVgPreview.setVisibility(View.GONE);
        mVgBtValidate = view.findViewById(R.id.la_booking_qr_reader_validate_button);
        mVgInvalidBooking = view.findViewById(R.id.la_booking_qr_reader_invalid_booking);
        mVgValidBooking = view.findViewById(R.id.la_booking_qr_reader_checked_booking);
        mBtValidate = view.findViewById(R.id.bt_booking_qr_reader_validate);

        mBtRetry = view.findViewById(R.id.bt_booking_qr_reader_retry);
        mTvCause = view.findViewById(R.id.tv_booking_qr_reader_cause);

        // Validating from the preview uses the mValidateUrl stored by the same scan.
        mBtValidate.setOnClickListener(v -> callValidate());

        String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };
        if (ContextCompat.checkSelfPermission(getContext(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // The system dialog is launched when this fragment hasn't asked yet or the platform
            // says a rationale should be shown; otherwise a confirmation dialog offers the app's
            // settings page, where the permission can be granted by hand.
            if (!mCameraPermissionRequested || shouldShowRequestPermissionRationale(permissions[0])) {
                mCameraPermissionRequested = true;
                mRequestPermissionCamera.launch(permissions[0]);
            } else {
                ConfirmationDialog cd = ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                    @Override
                    public void onOkClick(ConfirmationDialog fragment) {
                        fragment.dismiss();

                        try {
                            // Any exception from launching the settings activity is swallowed,
                            // which leaves the camera off.
                            mAppSettingsCamera.launch(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getActivity().getPackageName(), null)));
                        }catch (Exception e){}
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog fragment) {
                        fragment.dismiss();
                    }
                },
                getString(R.string.camera_title),
                new SpannableString(getString(R.string.request_camera_text)),
                new SpannableString(getString(R.string.request_camera_storage_text2)),
                getString(R.string.ok),
                getString(R.string.cancel),
                ContextResourceHelper.getPrincipalColor(getActivity()),
                ContextResourceHelper.getPrincipalColor(getActivity()));

                cd.show(getParentFragmentManager(), "dialog");
            }
        }else {
            startPreview();
        }

        // Retry returns from the result panels to a fresh scan without clearing the stored URLs.
        mBtRetry.setOnClickListener(v -> {
            mVgScanner.setVisibility(View.VISIBLE);
            mVgPreview.setVisibility(View.GONE);
            mCodeScanner.startPreview();
        });
        return view;
    }

    /**
     * Limits the scanner to QR codes, the back camera, single scan mode and safe autofocus, then
     * opens the camera. It is called only after the permission is known to be granted.
     */
    private void startPreview(){
        mCodeScanner.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));
        mCodeScanner.setCamera(CodeScanner.CAMERA_BACK);// or CAMERA_FRONT or specific camera id
        mCodeScanner.setScanMode(ScanMode.SINGLE);
        mCodeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        mCodeScanner.setAutoFocusEnabled(true);
        mCodeScanner.startPreview();
    }

    /**
     * Requests the preview for mPreviewUrl. When the response has a qr object, the booking is
     * shown either with the validate button (state.success true) or with the cause from
     * state.error_description in pink. Without qr, the KO panel is shown.
     */
    private void callPreview() {

        HttpClient webClient;
        webClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);

                    JSONObject jsonObject = new JSONObject(response);
                    // state is required; if it is missing, getJSONObject throws and control
                    // reaches the catch below, as with any malformed JSON.
                    JSONObject stateJson = jsonObject.getJSONObject("state");
                    if (jsonObject.has("qr") && !jsonObject.isNull("qr")) {

                        bindQr(jsonObject);

                        if(stateJson.getBoolean("success")) {
                            // Both outcomes set the flag, so closing from a previewed booking
                            // returns to scanning.
                            mPreviewStateError = true;
                            mVgBtValidate.setVisibility(View.VISIBLE);
                            mVgValidBooking.setVisibility(View.GONE);
                            mVgInvalidBooking.setVisibility(View.GONE);
                        } else {
                            mPreviewStateError = true;
                            mVgBtValidate.setVisibility(View.GONE);
                            mVgValidBooking.setVisibility(View.GONE);
                            mVgInvalidBooking.setVisibility(View.VISIBLE);
                            mTvCause.setText(stateJson.getString("error_description"));

                            // These tints come after bindQr, which sets green, so the failure
                            // colours win.
                            mTvQrArc.setTextColor(getResources().getColor(R.color.rosy_pink));
                            mIvCircle.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.rosy_pink));
                            mIvCircleBig.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.white));
                        }

                    } else {

                        mPreviewStateError = false;
                        mVgPreview.setVisibility(View.VISIBLE);
                        mVgScanner.setVisibility(View.GONE);
                        mVgPreviewOk.setVisibility(View.GONE);
                        mVgPreviewKo.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {

                    // Also reached when bindQr fails midway, such as on an unparsable colour or
                    // date; the preview panel may already be visible, and the invalid panel is
                    // shown without a cause text.
                    mPreviewStateError = false;

                    Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();

                    mVgBtValidate.setVisibility(View.GONE);
                    mVgValidBooking.setVisibility(View.GONE);
                    mVgInvalidBooking.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);

                // Errors raised while showing the toast are swallowed.
                try {
                    Toast.makeText(getContext(), "Error inesperado: " + response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                // The request is never aborted from this side.
                return false;
            }
        });
        webClient.qrScanPreview(mPreviewUrl);
    }

    /**
     * Switches to the preview-OK panel and fills it from the response's user, business and qr
     * objects. Each object and key must be present, and the colour strings must parse with
     * Color.parseColor; otherwise an exception reaches the caller's catch.
     */
    private void bindQr(JSONObject jsonObject) throws JSONException, ParseException {
        mVgScanner.setVisibility(View.GONE);
        mVgPreview.setVisibility(View.VISIBLE);
        mVgPreviewOk.setVisibility(View.VISIBLE);
        mVgPreviewKo.setVisibility(View.GONE);

        JSONObject userJson = jsonObject.getJSONObject("user");
        JSONObject businessJson = jsonObject.getJSONObject("business");
        JSONObject qrJson = jsonObject.getJSONObject("qr");
        int businessColor = Color.parseColor(businessJson.getString("color"));
        int qrColor = Color.parseColor(qrJson.getString("color"));

        mTvQrName.setText(userJson.getString("fullname"));
        mTvQrRole.setTextColor(businessColor);
        // The default picture is shown both while the avatar loads and when loading fails.
        Picasso.get()
                .load(userJson.getString("avatar"))
                .placeholder(R.drawable.default_customer)
                .error(R.drawable.default_customer)
                .into(mIvAvatar);

        mTvQrTitle.setText(qrJson.getString("title"));
        mTvQrDescription.setText(qrJson.getString("description"));
        mTvQrDescription.setTextColor(qrColor);
        Date qrDate = JSONParser.parseDate(qrJson.getString("date"));
        // With this pattern the dot always follows the ten-character day/month/year part and a
        // space, so it sits at index 11, and only that one character is tinted with the qr colour.
        String date = new SimpleDateFormat("dd/MM/yyyy '·' HH:mm'h'").format(qrDate);
        Spannable spannable = new SpannableString(date);
        spannable.setSpan(
                new ForegroundColorSpan(qrColor),
                date.indexOf("·"),
                date.indexOf("·") + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTvQrRole.setText(String.format(getString(R.string.booking_customer), businessJson.getString("business_name")));
        mTvQrDate.setText(spannable);
        // The formatted place text is upper-cased. Its part up to and including the first '·' goes
        // to the helper with the two font files, and that dot alone is then tinted. The
        // booking_place text must contain a '·': without one, the span offsets are -1, setSpan
        // throws, and the caller shows the invalid panel.
        String location = String.format(getString(R.string.booking_place), qrJson.getString("place")).toUpperCase();
        spannable = ContextResourceHelper.getSpannableString(
                getContext(),
                location,
                location.substring(0, location.indexOf("·") + 1),
                "fonts/SourceSansPro-Regular.ttf",
                "fonts/SourceSansPro-Semibold.ttf");
        spannable.setSpan(
                new ForegroundColorSpan(qrColor),
                location.indexOf("·"),
                location.indexOf("·") + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvQrLocation.setText(spannable);

        // Success colours are set on every bind, so callers overwrite them afterwards for a
        // failure.
        mTvQrArc.setTextColor(getResources().getColor(R.color.greenish_teal));
        mIvCircle.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.greenish_teal));
        mIvCircleBig.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.white));
    }

    /**
     * Calls mValidateUrl and shows the outcome with the same panels as the preview. Only a
     * successful validation reaches the timed return to the scanner; every other path returns
     * early and leaves the result on screen.
     */
    private void callValidate() {

        HttpClient webClient;
        webClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);

                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject stateJson = jsonObject.getJSONObject("state");
                    if (jsonObject.has("qr") && !jsonObject.isNull("qr")) {

                        bindQr(jsonObject);

                        if(stateJson.getBoolean("success")) {
                            // Cleared so the close icon now leaves the dialog instead of returning
                            // to scanning.
                            mPreviewStateError = false;
                            mVgBtValidate.setVisibility(View.GONE);
                            mVgValidBooking.setVisibility(View.VISIBLE);
                            mVgInvalidBooking.setVisibility(View.GONE);
                        } else {
                            // mIvCircleBig is not re-tinted here because bindQr has just set it
                            // white.
                            mPreviewStateError = true;
                            mVgBtValidate.setVisibility(View.GONE);
                            mVgValidBooking.setVisibility(View.GONE);
                            mVgInvalidBooking.setVisibility(View.VISIBLE);
                            mTvCause.setText(stateJson.getString("error_description"));

                            mTvQrArc.setTextColor(getResources().getColor(R.color.rosy_pink));
                            mIvCircle.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(getContext(), R.color.rosy_pink));

                            return;
                        }

                    } else {
                        mPreviewStateError = false;
                        mVgPreview.setVisibility(View.VISIBLE);
                        mVgScanner.setVisibility(View.GONE);
                        mVgPreviewOk.setVisibility(View.GONE);
                        mVgPreviewKo.setVisibility(View.VISIBLE);

                        return;
                    }
                } catch (Exception e) {

                    mPreviewStateError = false;

                    Toast.makeText(getContext(), "Error inesperado", Toast.LENGTH_LONG).show();

                    mVgBtValidate.setVisibility(View.GONE);
                    mVgValidBooking.setVisibility(View.GONE);
                    mVgInvalidBooking.setVisibility(View.VISIBLE);

                    return;
                }

                try {
                    // After 2000 ms the scanner panel comes back and the camera restarts for the
                    // next booking. The try catches the case where getView() is null because the
                    // fragment's view is already gone.
                    getView().postDelayed(() -> {

                        mVgScanner.setVisibility(View.VISIBLE);
                        mVgPreview.setVisibility(View.GONE);
                        mCodeScanner.startPreview();

                    },2000);
                }catch (Exception e){ }
            }

            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);

                try {
                    Toast.makeText(getContext(), "Error inesperado: " + response, Toast.LENGTH_LONG).show();
                } catch (Exception e) {

                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        webClient.qrScanValidate(mValidateUrl);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reports any dismissal not already reported by the close icon, since that path clears
        // mListener after notifying.
        if(getParentFragmentManager() != null)
            if(mListener != null)
                mListener.onClose(BookingQrReaderFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera only when the scanner panel is showing and the permission is held,
        // so returning to a shown result keeps the camera off.
        if (mVgScanner.getVisibility() == View.VISIBLE
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            mCodeScanner.startPreview();
    }

    @Override
    public void onPause() {
        // Releasing before super.onPause frees the camera whenever the fragment leaves the
        // foreground; onResume reopens it.
        mCodeScanner.releaseResources();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
