/*
 * Shows a signing pad, turns the drawn signature into PNG bytes on a worker thread, and then sends
 * them in one of two ways: as a multipart REST upload when mAction is set, or as a weekly-report
 * validation when only a report id is set. A successful response is reported to a
 * SignaturePadListener. Every field the view code reads is set in newInstance, so instances come
 * from there rather than the bare constructor. A rotation sets mScreenRotation, and the next
 * matching layout pass rescales the existing strokes into the resized pad. mData holds the last
 * encoded bytes and is shared between the worker thread and both response callbacks.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Works both as a dialog and inside SignatureActivity. Each cancel control asks the activity to
 * handle back in the second case and dismisses itself in the first.
 */
public class SignatureFragment extends BaseDialogFragment {

    private SignaturePad mSignaturePad;
    private CustomButton mSaveButton;
    private Button mClearButton;
    private TextView mTvTitle;
    private TextView mTvMessage;
    /**
     * REST path used by uploadSignature; when non-null it wins over mReportId in the save flow.
     */
    private String mAction;
    /**
     * HTTP method for the upload; newInstance turns a null argument into "POST".
     */
    private String mMethod;
    private Date mDate;
    /**
     * Mode 0 selects the digital-signature title and message, and any other value selects the
     * report-signing strings; mTitle and mSubtitle override either choice.
     */
    private int mMode;
    private String[] mSubititleBold;
    private String mTitle;
    private String mSubtitle;
    /**
     * Boxed from the int argument of newInstance, so here it is never null; the value 0 means
     * there is no report to validate.
     */
    private Integer mReportId;
    private SignaturePadListener mListener;
    /**
     * Written on the save worker thread, then read on the main thread by the upload and validation
     * callbacks and handed to the listener.
     */
    private byte[] mData;
    /**
     * Set in onConfigurationChanged and cleared only after the layout listener has placed the
     * rescaled signature in the pad.
     */
    private boolean mScreenRotation;
    /**
     * Pad size at the latest layout pass.
     */
    private int mLastWidth;
    private int mLastHeight;

    /**
     * Keeps the arguments in plain fields rather than a Bundle. A null bold array becomes an empty
     * one, so getSpannableString always gets an array.
     */
    public static SignatureFragment newInstance(SignaturePadListener signaturePadListener,
                                                Date date,
                                                int mode,
                                                String action,
                                                String method,
                                                String title,
                                                String subtitle,
                                                String []subititleBold,
                                                int reportId) {
        SignatureFragment fragment = new SignatureFragment();
        fragment.mListener = signaturePadListener;
        fragment.mDate = date;
        fragment.mMode = mode;
        fragment.mAction = action;
        fragment.mMethod = method == null ? "POST" : method;
        fragment.mTitle = title;
        fragment.mSubtitle = subtitle;
        fragment.mReportId = reportId;
        fragment.mSubititleBold = subititleBold == null ? new String[]{} : subititleBold;

        return fragment;
    }

    /**
     * data carries the PNG bytes after a successful request; uploadSignature passes null when the
     * server answers with error "1".
     */
    public interface SignaturePadListener {
        void onSignature(SignatureFragment signatureFragment, byte[] data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature, container, false);

        mSignaturePad = view.findViewById(R.id.signature_pad);
        // Keeps the enabled state of both buttons in step with the pad: a finished stroke enables
        // them and clearing disables them.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() { }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        view.findViewById(R.id.ibt_cancel).setOnClickListener(v -> {
            if (getActivity() instanceof SignatureActivity) {
                getActivity().onBackPressed();
            } else {
                dismiss();
            }
        });

        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if (getActivity() instanceof SignatureActivity) {
                getActivity().onBackPressed();
            } else {
                dismiss();
            }
        });

        mClearButton = view.findViewById(R.id.clear_button);
        mSaveButton = view.findViewById(R.id.save_button);

        // Both colours fall back to "#00ff00" when the preference is absent; Color.parseColor
        // throws IllegalArgumentException if a stored value cannot be parsed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        String colorHeader = prefs.getString("principal_color", "#00ff00");
        String pressedColor = prefs.getString("hover_color", "#00ff00");

        // A ColorStateList takes the first state set that matches, so order matters. A disabled
        // button gets the disabled colour even while pressed, an enabled pressed one gets
        // hover_color, and the empty set is the default.
        mSaveButton.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        getResources().getColor(R.color.disabled_bt_bg_color),
                        Color.parseColor(pressedColor),
                        Color.parseColor(colorHeader)
                }
        ));

        mClearButton.setOnClickListener(v -> mSignaturePad.clear());

        mTvTitle = view.findViewById(R.id.tv_title);
        mTvTitle.setTextColor(Color.parseColor(colorHeader));
        mTvMessage = view.findViewById(R.id.tv_message);
        // Defaults come from mMode and are then overridden by mTitle and mSubtitle when they are
        // given; the subtitle goes through getSpannableString together with mSubititleBold.
        mTvTitle.setText(mMode == 0 ?
                R.string.enter_digital_signature_title : R.string.sign_report);
        mTvMessage.setText(mMode == 0 ?
                R.string.enter_digital_signature_message : R.string.sign_report_message);
        if (mTitle != null) {
            mTvTitle.setText(mTitle);
        }

        if (mSubtitle != null) {
            mTvMessage.setText(ContextResourceHelper.getSpannableString(view.getContext(),
                    mSubtitle, mSubititleBold));
        }

        // Each tap creates a single-thread executor, because PNG encoding can be slow and should
        // not block the UI. The result is posted back through a main-looper Handler, since the
        // requests and alerts that follow touch views. Calling shutdown right after execute still
        // lets the queued task run and then ends the thread.
        mSaveButton.setOnClickListener(v -> {
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            final Handler handler = new Handler(Looper.getMainLooper());
            showProgressDialog(true);
            executor.execute(() -> {

                // With true, the signature-pad library trims the blank border, so the bytes cover
                // only the drawn area on a transparent background.
                final Bitmap bitmap = mSignaturePad.getTransparentSignatureBitmap(true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG keeps the transparency; the quality argument of 100 has no effect because
                // PNG is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                mData = baos.toByteArray();

                handler.post(() -> {
                    // mAction takes priority; a report is validated only when the id is non-zero,
                    // and when neither holds, this tap sends nothing.
                    if (mAction != null) {
                        uploadSignature(mData);
                    } else if (mReportId != null && mReportId != 0) {
                        validateReport(mData);
                    }
                });
            });
            executor.shutdown();
        });

        // Runs on every layout pass. The orientation check waits until the pad's aspect ratio
        // matches the new orientation, so the rescale uses the resized pad and not an intermediate
        // pass that still has the old size.
        mSignaturePad.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int width = mSignaturePad.getWidth();
            int height = mSignaturePad.getHeight();

            // Tras un giro, recoloca la firma cuando el pad ya tiene la nueva orientación
            if (mScreenRotation && ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                    (mSignaturePad.getHeight() > mSignaturePad.getWidth())) ||
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    (mSignaturePad.getHeight() < mSignaturePad.getWidth()))) {
                Bitmap bitmap = mSignaturePad.getTransparentSignatureBitmap(true);

                if (bitmap != null) {
                    // Fits the signature within 60% of the pad height and then 60% of its width,
                    // keeping the aspect ratio. Example: in a 1000x600 pad an 800x500 signature
                    // exceeds 360, so it is scaled by 0.72 to 576x360; 576 is below 600, so no
                    // second scale is applied.
                    if (bitmap.getHeight() > height * .6f) {

                        float zoomHeight = (height * .6f) / bitmap.getHeight();
                        bitmap = Bitmap.createScaledBitmap(bitmap,
                                (int)(bitmap.getWidth() * zoomHeight),
                                (int)(bitmap.getHeight() * zoomHeight), true);
                    }

                    if (bitmap.getWidth() > width * .6f) {

                        float zoomWidth = (width * .6f) / bitmap.getWidth();
                        bitmap = Bitmap.createScaledBitmap(bitmap,
                                (int)(bitmap.getWidth() * zoomWidth),
                                (int)(bitmap.getHeight() * zoomWidth), true);
                    }

                    // Builds a blank bitmap the size of the pad and draws the signature centred
                    // horizontally, with its vertical centre shifted down by 10% of the height.
                    // Continuing the example, x = 500 - 288 = 212 and y = 300 - 180 + 60 = 180,
                    // using integer halves.
                    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);

                    canvas.drawBitmap(bitmap,
                            (mSignaturePad.getWidth() / 2) - (bitmap.getWidth() / 2),
                            (float)((mSignaturePad.getHeight() / 2) - (bitmap.getHeight() / 2) +
                            height * .1), null);

                    mSignaturePad.setSignatureBitmap(result);
                    // Reset only after a bitmap was placed, so a null bitmap leaves the flag set
                    // and a later layout pass tries again.
                    mScreenRotation = false;
                }
            }

            mLastHeight = height;
            mLastWidth = width;

            // When a date is set, every layout pass replaces the message with sign_report_message
            // formatted with that date, which overrides the mode text and mSubtitle.
            if (mDate != null) {
                mTvMessage.setText(String.format(getString(R.string.sign_report_message), mDate));
            }
        });

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * For a retained instance, the dismiss message is cleared before the dialog is destroyed, so
     * tearing down the view is not reported as a dismissal of the fragment.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In landscape the message and the rectangle are hidden to leave room for the pad; the
        // flag set below is consumed by the layout listener.
        int orientationVisibility = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                View.VISIBLE : View.GONE;
        getView().findViewById(R.id.tv_message).setVisibility(orientationVisibility);
        getView().findViewById(R.id.v_rectangle).setVisibility(orientationVisibility);
        mScreenRotation = true;
    }

    @Override
    public void showProgressDialog (final boolean shouldShow) {
        // Calls made while the fragment is not visible, for example before it is shown, change
        // nothing.
        if (isVisible()) {
            getView().findViewById(R.id.v_processing).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.login_progress).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Submits mReportId with the bytes. A JSON reply with success true goes to the listener. Any
     * other reply shows the first string of error.errors, or the fixed generic text when that path
     * is missing. A reply that cannot be parsed and a transport failure show an error alert
     * instead.
     */
    private void validateReport(final byte[] data) {
        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {

            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        mListener.onSignature(SignatureFragment.this, mData);
                    } else {
                        showProgressDialog(false);
                        String errorMsg = "Error genérico";
                        try {
                            errorMsg =
                                    json.getJSONObject("error").
                                            getJSONArray("errors").getString(0);
                        } catch (Exception ignore) { }
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                                .setMessage(errorMsg)
                                .setTitle("Error")
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showProgressDialog(false);
                    try {
                        // Wrapped in a try because building the alert needs a context, and
                        // getContext can already be null if the fragment has been detached.
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setTitle("Error")
                                .setMessage(R.string.generic_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                .show();
                    } catch (Exception ignore) {}
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                try {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                            .setTitle("Error")
                            .setMessage(error)
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                            .show();
                } catch (Exception ignore) {}
            }
        }).validateWeeklyReport(mReportId, data);
    }

    /**
     * Sends one multipart file under the form field "signature", with the stored access token, or
     * an empty string when none is saved. An error of "1" gives the listener null, success false
     * shows the server message, and any other parsed reply gives the listener mData. A transport
     * failure only hides the overlay.
     */
    private void uploadSignature(byte[] signature) {

        showProgressDialog(true);
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        String accessToken = sharedPref.getString("access_token", "");

        // Rest request
        Map<String, Map<String, Object>> fileToUploadMap = new HashMap<>();
        Map<String, Object> fileParams = new HashMap<>();
        fileParams.put("fileName", "signature.png");
        fileParams.put("file", signature);

        fileToUploadMap.put("signature", fileParams);

        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject json = new JSONObject(response);

                    // Android's JSONObject.getString turns a number into text, so both 1 and "1"
                    // match here.
                    if (json.has("error") && "1".equals(json.getString("error"))) {
                        mListener.onSignature(SignatureFragment.this, null);
                        return;
                    }

                    // If "error" is missing or is not an object, optJSONObject returns null. The
                    // chained call then throws a NullPointerException, which is caught, and the
                    // generic message stays.
                    if (json.has("success") && !json.optBoolean("success")) {
                        String errorMsg = getString(R.string.generic_error);
                        try {
                            errorMsg =
                                    json.optJSONObject("error")
                                            .optJSONArray("errors")
                                            .optString(0);
                        } catch (Exception ignore) { }
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setTitle(R.string.error)
                                .setMessage(errorMsg)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    } else {
                        mListener.onSignature(SignatureFragment.this, mData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showProgressDialog(false);
                    try {
                        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                                .setTitle(R.string.error)
                                .setMessage(R.string.generic_error)
                                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                .show();
                    } catch (Exception ignore) {}
                }
            }

            @Override
            public void requestDidFailed(String errorMsg) {
                showProgressDialog(false);
            }

        }).doRestRequest(mMethod, mAction, accessToken, null, null, fileToUploadMap);
    }
}
