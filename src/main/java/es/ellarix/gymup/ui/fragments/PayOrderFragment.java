/*
 * Shows a dialog to pay an order or to redeem a booking with a pass, depending on the type of the
 * chosen payment option. onCreateView sets up the texts and, for passes, sorts the options and
 * preselects the first. onViewCreated then attaches the adapter, whose clicks keep one option
 * selected and enable Pay. Pay runs a biometric check, or a PIN dialog when fingerprint use is
 * unavailable; both end in payOrRedeemBooking, which sends the request through HttpClient and may
 * open a web checkout. Every path that notifies mListener reads it and clears the field, so a
 * later dismiss doesn't also report onClose.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.BiometricCallback;
import es.ellarix.gymup.io.BiometricManager;
import es.ellarix.gymup.io.BiometricUtils;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.ui.adapter.PaymentOptionSelectorAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class PayOrderFragment extends BaseDialogFragment {
    PayOrderFragmentListener mListener;
    private CustomButton mBtPay;
    private CustomButton mBtCancel;
    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private RecyclerView mRvPaymentOptions;
    private PaymentInfo mPaymentInfo;
    private int mColor;
    /**
     * Set to true just before the biometric prompt and cleared by the cancel, error and
     * unavailable callbacks. A success callback proceeds only while it is still true.
     */
    private boolean mBiometricAuthInProgress;
    /**
     * Synchronizes only the flag check in onAuthenticationSuccessful.
     */
    private final Object lock = new Object();
    private BiometricManager mBiometricManager;
    private SharedPreferences sharedPreferences;
    private PaymentOptionSelectorAdapter mAdapter;
    /**
     * Stays null until an option is preselected or tapped. payOrRedeemBooking dereferences it, so
     * Pay must not run before this is assigned.
     */
    private PaymentInfo.PaymentOption mSelectedPaymentOption = null;
    /**
     * Becomes true once the server or the web checkout confirms payment. Afterwards the close icon
     * stops reporting onClose, and the web dialog's onClose no longer dismisses it.
     */
    private boolean mPaymentDone = false;

    public static PayOrderFragment newInstance(PaymentInfo pc, String color, PayOrderFragmentListener listener) {
        PayOrderFragment dialogFragment = new PayOrderFragment();
        dialogFragment.mListener = listener;
        dialogFragment.mPaymentInfo = pc;
        // An empty color falls back to the app's principal color. Otherwise Color.parseColor is
        // used, which throws IllegalArgumentException for a string it cannot parse.
        dialogFragment.mColor = TextUtils.isEmpty(color) ? ContextResourceHelper.getPrincipalColor(App.getInstance()) : Color.parseColor(color);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_order, container, false);

        int mColor = this.mColor;

        // Reports onClose only while payment is not done. The field is cleared before the
        // callback, so a second tap or the later onDismiss finds it null and stays silent.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(a -> {
            PayOrderFragmentListener listener = mListener;
            if(listener != null && !mPaymentDone) {
                mListener = null;
                listener.onClose(this);
            }
        });

        mRvPaymentOptions = view.findViewById(R.id.rv_payment_methods);

        mBtPay =  view.findViewById(R.id.bt_pay_order_pay);
        mBtCancel =  view.findViewById(R.id.bt_pay_order_cancel);

        // Unlike the close icon, Cancel does not check mPaymentDone.
        mBtCancel.setOnClickListener(a -> {
            PayOrderFragmentListener listener = mListener;
            if(listener != null) {
                mListener = null;
                listener.onClose(this);
            }
        });

        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPay);
        // Pay stays disabled until some option becomes selected.
        mBtPay.setEnabled(false);
        mBtPay.setOnClickListener(a -> authenticate());
        ContextResourceHelper.prepareCustomButton(getContext(), mBtCancel);

        mTvTitle = view.findViewById(R.id.tv_pay_order_title);
        mTvSubtitle = view.findViewById(R.id.tv_pay_order_text);

        mTvTitle.setTextColor(mColor);
        // Pass mode is decided by the first option's type alone. The list must be non-empty,
        // because get(0) throws IndexOutOfBoundsException on an empty list.
        if("PASS".equals(mPaymentInfo.payment_options.get(0).type)) {
            mTvTitle.setText(R.string.make_booking_with_pass);
            String text = String.format(getString(R.string.select_customer_pass_text), mPaymentInfo.concept);
            // The price span is formatted with the default locale, so 12.5 becomes "12.50€", or
            // "12,50€" under a Spanish locale; it must match the text produced by the string
            // resource.
            SpannableString spanText = ContextResourceHelper.getSpannableString(getContext(), text, new String[]{
                    mPaymentInfo.concept,
                    String.format("%.2f€", mPaymentInfo.price)
            });
            mTvSubtitle.setText(spanText);

            mBtPay.setText(R.string.accept);

            // Fewest available uses first, then earliest expiration (no expiration sorts last)
            Collections.sort(mPaymentInfo.payment_options, (o1, o2) -> {
                // For example, a pass with 2 uses left sorts before one with 5. Both null-date
                // substitutes come from the same Calendar, so two undated passes compare equal,
                // and the stable Collections.sort keeps their input order.
                int result = Integer.valueOf(o1.passInfo.available).compareTo(Integer.valueOf(o2.passInfo.available));

                if(result == 0) {
                    Date d1 = o1.passInfo.expirationDate;
                    Date d2 = o2.passInfo.expirationDate;
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.YEAR, 999);

                    if(d1 == null) d1 = calendar.getTime();
                    if(d2 == null) d2 = calendar.getTime();

                    result = d1.compareTo(d2);
                }
                return result;
            });
            // The pass with the fewest uses is preselected and Pay is enabled, so the user can
            // accept without touching the list.
            mPaymentInfo.payment_options.get(0).selected = true;
            mSelectedPaymentOption = mPaymentInfo.payment_options.get(0);
            mBtPay.setEnabled(true);
        } else {
            mTvTitle.setText(R.string.select_payment_method);
            String text = String.format(getString(R.string.select_payment_method_text), mPaymentInfo.concept, String.format("%.2f€", mPaymentInfo.price));
            SpannableString spanText = ContextResourceHelper.getSpannableString(getContext(), text, new String[]{
                    mPaymentInfo.concept,
                    String.format("%.2f€", mPaymentInfo.price)
            });
            mTvSubtitle.setText(spanText);

            mBtPay.setText(R.string.pay);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        mRvPaymentOptions.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRvPaymentOptions.setHasFixedSize(false);
        mRvPaymentOptions.setNestedScrollingEnabled(false);
        mRvPaymentOptions.setItemViewCacheSize(5);

        // A lone option is auto-selected. In pass mode this repeats the preselection above, which
        // is harmless.
        if(mPaymentInfo.payment_options.size() == 1) {
            mPaymentInfo.payment_options.get(0).selected = true;
            mSelectedPaymentOption = mPaymentInfo.payment_options.get(0);
            mBtPay.setEnabled(true);

        }

        return view;
    }

    /**
     * Falls back to the PIN dialog when the hardware or SDK is unsupported or
     * isFingerprintAvailable is false. Both routes end in payOrRedeemBooking.
     */
    private void authenticate() {
        boolean hardwareSupported = BiometricUtils.isHardwareSupported(getContext());
        boolean sdkVersionSupported =  BiometricUtils.isSdkVersionSupported();
        boolean isFingerPrintAvailable = BiometricUtils.isFingerprintAvailable(getContext());

        if (!hardwareSupported || !sdkVersionSupported) {
            requestPin();
            return;
        }

        if (!isFingerPrintAvailable){
            requestPin();
            return;
        }

        mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                .build();


        mBiometricAuthInProgress = true;
        mBiometricManager.authenticate(new BiometricCallback() {
            @Override
            public void onSdkVersionNotSupported() {
                mBiometricAuthInProgress = false;
            }
            @Override
            public void onBiometricAuthenticationNotSupported() {
                mBiometricAuthInProgress = false;
            }
            @Override
            public void onBiometricAuthenticationNotAvailable() {
                mBiometricAuthInProgress = false;
                // The getView() check skips toasts that would otherwise run after this dialog's
                // view is gone.
                if(getView() != null) {
                    Toast.makeText(getContext(), "No hay huellas registradas", Toast.LENGTH_LONG).show();
                }

            }
            @Override
            public void onBiometricAuthenticationPermissionNotGranted() {
                mBiometricAuthInProgress = false;
                if(getView() != null) {
                    Toast.makeText(getContext(), "permiso de huella no concecido", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onBiometricAuthenticationInternalError(String error) {
                // Internal errors and failed attempts leave mBiometricAuthInProgress set, so a
                // later success from the same prompt still proceeds.
                if(getView() != null) {
                    Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onAuthenticationFailed() {
                if(getView() != null) {
                    Toast.makeText(getContext(), "Fallo de autenticación", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onAuthenticationCancelled() {
                mBiometricAuthInProgress = false;

            }

            @Override
            public void onAuthenticationSuccessful() {

                // Payment goes ahead only if no cancel or error callback has cleared the flag and
                // the view still exists.
                synchronized (lock) {
                    if (mBiometricAuthInProgress) {
                        if(getView() != null) {
                            payOrRedeemBooking();
                        }
                    }
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                mBiometricAuthInProgress = false;
                if(getView() != null) {
                    Toast.makeText(getContext(), "error: " + errString, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Redeems the selected pass against mPaymentInfo.booking_id. Only a response with success true counts
     * as done; success false just hides the progress dialog.
     */
    private void redeemBooking() {
        // The progress dialog shows at request start and is hidden on both finish and failure.
        HttpClient.HttpClientListener listener = new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                try {
                    showProgressDialog(false);
                    JSONObject response = new JSONObject(result);
                    // optBoolean returns false when the key is missing, so a response without
                    // "success" behaves like a refusal, and the dialog stays open.
                    if(response.optBoolean("success")) {
                        mPaymentDone = true;
                        PayOrderFragmentListener l = mListener;
                        mListener = null;

                        l.onPaymentDone(PayOrderFragment.this);
                    }
                } catch (Exception e) {
                    // Malformed JSON, or a null listener in the success path, ends up here as a
                    // toast.
                    Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);
                try {
                    Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        };
        // Both mPaymentInfo.booking_id and mSelectedPaymentOption are read here when the request is built.
        new HttpClient(listener).redeemBookingWithPass(mPaymentInfo.booking_id, mSelectedPaymentOption.value);
    }

    /**
     * The PIN dialog is shown on the parent fragment manager. A correct PIN dismisses it and
     * continues to payOrRedeemBooking. Closing it only dismisses it, leaving this dialog open for
     * another attempt.
     */
    private void requestPin() {
        UserPinFragment.newInstance(new UserPinFragment.UserPinFragmentListener() {
            @Override
            public void onPinOk(UserPinFragment fragment) {
                fragment.dismiss();
                payOrRedeemBooking();
            }

            @Override
            public void onClose(UserPinFragment fragment) {
                fragment.dismiss();
            }

        }).show(getParentFragmentManager(), "dialog");
    }

    /**
     * A selected option of type PASS redeems the booking; every other type goes through payOrder.
     */
    public void payOrRedeemBooking() {
        if("PASS".equals(mSelectedPaymentOption.type)) {
            redeemBooking();
        } else {
            payOrder();
        }
    }

    /**
     * After a success, an empty direct_checkout_link completes payment at once. optString yields
     * "" for a missing key, so a missing link also completes. Otherwise the checkout URL opens in
     * a web dialog, and only its onCloseOK marks the payment done.
     */
    private void payOrder() {
        HttpClient.HttpClientListener listener = new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String result) {
                showProgressDialog(false);
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.optBoolean("success")) {
                        if (TextUtils.isEmpty(response.optString("direct_checkout_link"))) {
                            mPaymentDone = true;
                            PayOrderFragmentListener l = mListener;
                            mListener = null;
                            l.onPaymentDone(PayOrderFragment.this);
                        } else {
                            WebDialogFragment.newInstance(response.optString("direct_checkout_link"),
                            new WebDialogFragment.OnWebDialogFragmentListener() {
                                @Override
                                public void onCloseOK(WebDialogFragment fragment, Bundle bundle) {
                                    mPaymentDone = true;
                                    fragment.dismiss();
                                    PayOrderFragmentListener l = mListener;
                                    mListener = null;
                                    l.onPaymentDone(PayOrderFragment.this);
                                }

                                @Override
                                public void onCloseKO(WebDialogFragment webDialogFragment, Bundle bundle) {
                                    webDialogFragment.dismiss();
                                    new AlertDialog.Builder(getContext(), R.style.AlertDialog).setMessage(R.string.error_on_payment)
                                            .setTitle(R.string.error).setCancelable(false)
                                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }

                                @Override
                                public void onClose(WebDialogFragment webDialogFragment) {
                                    // Once onCloseOK has set mPaymentDone, this close no longer
                                    // dismisses the web dialog; onCloseOK has already done so.
                                    if(!mPaymentDone) {
                                        webDialogFragment.dismiss();
                                    }
                                }
                            }).show(getParentFragmentManager(), "dialog");
                        }
                    }
                } catch (Exception e) {
                    try {
                        Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void requestDidFailed(String response) {
                showProgressDialog(false);
                try {
                    Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }

            @Override
            public boolean shouldAbort() {
                return false;
            }
        };

        // A positive booking_id pays through the booking endpoint. A null or 0 booking_id falls
        // back to order_id, for example when paying a cart order.
        if(mPaymentInfo.booking_id != null && mPaymentInfo.booking_id > 0) {
            new HttpClient(listener).bookingPayOrder(mPaymentInfo.booking_id, mSelectedPaymentOption.type, mSelectedPaymentOption.value);
        } else {
            new HttpClient(listener).payOrder(mPaymentInfo.order_id, mSelectedPaymentOption.type, mSelectedPaymentOption.value);
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(getParentFragmentManager() != null) {
            if(mListener != null) {
                mListener.onClose(this);
                mListener = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Clear the dismiss message of a retained dialog
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is built here, after onCreateView has set any preselection, so the first
        // bind already shows those flags. Options are matched by value with equals, so if two
        // options share a value, both end up selected.
        mAdapter = new PaymentOptionSelectorAdapter(mPaymentInfo.payment_options, selectedPaymentOption -> {
            for (PaymentInfo.PaymentOption p: mPaymentInfo.payment_options) {
                if(p.value.equals(selectedPaymentOption.value)) {
                    p.selected = true;
                    mSelectedPaymentOption = selectedPaymentOption;
                } else {
                    p.selected = false;
                }
            }

            // Rebinds every row so the old selection's indicator is cleared.
            mAdapter.notifyDataSetChanged();
            mBtPay.setEnabled(true);
        });

        mRvPaymentOptions.setAdapter(mAdapter);
    }

    /**
     * Each callback receives this dialog. On onPaymentDone the dialog does not dismiss itself, so
     * the receiver has to close it.
     */
    public interface PayOrderFragmentListener {
        void onClose(PayOrderFragment dialogFragment);
        void onPaymentDone(PayOrderFragment dialogFragment);
        void onPaymentOptionSelected(PayOrderFragment dialogFragment, PaymentInfo.PaymentOption paymentOption);
    }
}
