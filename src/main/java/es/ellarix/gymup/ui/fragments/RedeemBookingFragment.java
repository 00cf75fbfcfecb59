/*
 * A dialog that lets the user pick one of a booking's customer passes and redeem the booking with
 * it, after confirming by biometrics or PIN. newInstance stores the redemption info, listener and
 * accent color. onCreateView builds the text and buttons with pay disabled, and onViewCreated
 * attaches the pass list, whose selection enables pay. Pay runs authenticate, which falls back to
 * requestPin when biometrics can't be used; both paths end in redeemBooking, which sends the
 * booking id and the selected pass reference. The listener is cleared once onClose or
 * onPaymentDone fires, so the host hears at most one of them.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.BiometricCallback;
import es.ellarix.gymup.io.BiometricManager;
import es.ellarix.gymup.io.BiometricUtils;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.model.CustomerPass;
import es.ellarix.gymup.model.PassRedemptionInfo;
import es.ellarix.gymup.ui.adapter.CustomerPassSelectorAdapter;
import es.ellarix.gymup.ui.adapter.OnCustomerPassSelectorListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTextView;

import org.json.JSONObject;

public class RedeemBookingFragment extends BaseDialogFragment {


    /**
     * Host callbacks: onClose when the dialog goes away without a confirmed redemption,
     * onPaymentDone when the server answers with success true.
     */
    public interface PayOrderFragmentListener{
        void onClose(RedeemBookingFragment dialog);
        void onPaymentDone(RedeemBookingFragment dialog);
    }

    /**
     * Set only by newInstance and set to null after the first callback, which is how every close
     * path avoids reporting twice.
     */
    PayOrderFragmentListener mListener;
    private PassRedemptionInfo mRedemptionInfo;
    private int mColor;
    private RecyclerView mRvPaymentOptions;
    private CustomButton mBtPay;
    private CustomButton mBtCancel;
    private CustomTextView mTvTitle;
    private CustomTextView mTvSubtitle;
    private CustomerPassSelectorAdapter mAdapter;
    private BiometricManager mBiometricManager;
    /**
     * Set true just before the biometric prompt and cleared by the not-supported, not-available,
     * permission, cancel and error callbacks; onAuthenticationSuccessful redeems only while it is
     * still true.
     */
    private boolean mBiometricAuthInProgress;
    private CustomerPass mSelectedCustomerPass = null;
    private final Object lock = new Object();
    /**
     * Set once the server confirms the redemption, so the big close icon then skips onClose.
     */
    private boolean mPaymentDone = false;

    /**
     * A non-empty principalColor must be a string Color.parseColor accepts, such as "#1E88E5";
     * null or empty falls back to the app's principal color.
     */
    public static RedeemBookingFragment newInstance(PassRedemptionInfo pc, String principalColor, PayOrderFragmentListener listener) {
        RedeemBookingFragment orderDialog = new RedeemBookingFragment();
        orderDialog.mListener = listener;
        orderDialog.mRedemptionInfo = pc;
        orderDialog.mColor = (TextUtils.isEmpty(principalColor)) ? ContextResourceHelper.getPrincipalColor(App.getInstance()) : Color.parseColor(principalColor);
        return orderDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_order, container, false);
        int accentColor = mColor;

        // The close icon reports onClose only if no redemption was confirmed, but clears the
        // listener either way.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener((v) -> {
            if (mListener!= null){
                if (!mPaymentDone){
                    mListener.onClose(this);
                }
                mListener = null;
            }
        });


        mRvPaymentOptions = view.findViewById(R.id.rv_payment_methods);
        mBtPay = view.findViewById(R.id.bt_pay_order_pay);
        mBtCancel = view.findViewById(R.id.bt_pay_order_cancel);
        // Cancel reports onClose and clears the listener, so the onDismiss that may follow stays
        // silent.
        mBtCancel.setOnClickListener((v)->{
            if (mListener!= null ){
                mListener.onClose(this);
                mListener = null;
            }
        });
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtPay);
        // Pay stays disabled until onItemSelected runs, because redeemBooking reads
        // mSelectedCustomerPass.reference.
        mBtPay.setEnabled(false);
        mBtPay.setOnClickListener((v) -> authenticate());
        ContextResourceHelper.prepareCustomButton(getContext(), mBtCancel);

        mTvTitle = view.findViewById(R.id.tv_pay_order_title);
        mTvSubtitle = view.findViewById(R.id.tv_pay_order_text);

        mTvTitle.setTextColor(accentColor);

        // The price is formatted with two decimals and a euro sign in the default locale, so 12.5
        // becomes "12.50€" (or "12,50€" where a comma is the decimal mark); concept and price are
        // also passed as the parts of s to mark.
        String s = String.format(getString(R.string.select_payment_method_text), mRedemptionInfo.concept, String.format("%.2f€", mRedemptionInfo.price));
        SpannableString ss = ContextResourceHelper.getSpannableString(getContext(), s, new String[]{mRedemptionInfo.concept, String.format("%.2f€", mRedemptionInfo.price)});
        mTvSubtitle.setText(ss);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mRvPaymentOptions.setLayoutManager(layoutManager);
        mRvPaymentOptions.setHasFixedSize(false);
        mRvPaymentOptions.setNestedScrollingEnabled(false);

        mRvPaymentOptions.setItemViewCacheSize(5);

        return view;
    }


    /**
     * With hardware and SDK support and an enrolled fingerprint, the biometric prompt is shown;
     * with support but no enrolled fingerprint, or without support, the PIN dialog is used
     * instead.
     */
    private void authenticate(){
        boolean hardwareSupported = BiometricUtils.isHardwareSupported(getContext());
        boolean sdkVersionSupported = BiometricUtils.isSdkVersionSupported();
        boolean fingerPrintAvailable = BiometricUtils.isFingerprintAvailable(getContext());

        if (hardwareSupported && sdkVersionSupported){
            if (!fingerPrintAvailable){
                requestPin();
                return;
            }

            mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                    .setTitle(getString(R.string.biometric_title))
                    .setSubtitle(getString(R.string.biometric_subtitle))
                    .setDescription(getString(R.string.biometric_description))
                    .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                    .build();

            //start authentication
            mBiometricAuthInProgress = true;

            // The flag was set before this call so that a success arriving from the prompt passes
            // the check in onAuthenticationSuccessful.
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

                    if (getView() != null) {
                        Toast.makeText(getContext(), "No hay huellas registradas", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onBiometricAuthenticationPermissionNotGranted() {

                    mBiometricAuthInProgress = false;

                    if (getView() != null) {
                        Toast.makeText(getContext(),
                                "permiso de huella no concecido", Toast.LENGTH_LONG).show();
                    }
                }

                // Unlike the other failure callbacks, this one leaves the in-progress flag set, so
                // a later success from the same prompt still redeems.
                @Override
                public void onBiometricAuthenticationInternalError(String error) {

                    if (getView() != null) {
                        Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                    }

                }

                // A single rejected attempt also keeps the flag set, so the user can retry within
                // the same prompt.
                @Override
                public void onAuthenticationFailed() {

                    if (getView() != null) {
                        Toast.makeText(getContext(), "Fallo de autenticación", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAuthenticationCancelled() {

                    mBiometricAuthInProgress = false;
                }

                @Override
                public void onAuthenticationSuccessful() {
                    // The flag is read under lock; a success after cancel or error is ignored, and
                    // redemption also requires the view to still exist.
                    synchronized (lock) {
                        if (!mBiometricAuthInProgress){
                            return;
                        }
                        if (getView() != null) {
                            redeemBooking();
                        }

                    }

                }

                // Help hints from the prompt are ignored.
                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {

                    mBiometricAuthInProgress = false;
                    if (getView() != null) {
                        Toast.makeText(getContext(), "error: " + errString, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }else{
            requestPin();
        }

    }

    /**
     * Shows the PIN dialog on the parent fragment manager; closing it only dismisses it, while a
     * correct PIN dismisses it and goes on to redeemBooking.
     */
    private void requestPin() {
       UserPinFragment.newInstance(new UserPinFragment.UserPinFragmentListener() {
           @Override
           public void onClose(UserPinFragment dialog) {
               dialog.dismiss();
           }

           @Override
           public void onPinOk(UserPinFragment dialog) {
               dialog.dismiss();
               redeemBooking();
           }
       }).show(getParentFragmentManager(), "dialog");
   }

    /**
     * Each call builds a new HttpClient whose listener shows the progress dialog at the start and
     * hides it on both outcomes.
     */
    private void redeemBooking(){
        HttpClient mClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                showProgressDialog(true);
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    showProgressDialog(false);
                    JSONObject jObjetc = new JSONObject(response);
                    // optBoolean yields false when "success" is missing, and a false result leaves
                    // the dialog open with no message.
                    boolean succes = jObjetc.optBoolean("success");
                    if (succes){
                        // Set before the callback so the close icon no longer reports onClose if
                        // it is tapped afterwards.
                        mPaymentDone = true;
                        // The listener is cleared before the callback, so a dismissal from it
                        // does not also report onClose through onDismiss.
                        PayOrderFragmentListener l = mListener;
                        mListener = null;
                        l.onPaymentDone(RedeemBookingFragment.this);
                    }
                }catch (Exception e){
                    // A response that is not valid JSON lands here and only shows a toast.
                    Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void requestDidFailed(String error) {
                showProgressDialog(false);
                Toast.makeText(getContext(), "fallo inesperado", Toast.LENGTH_LONG).show();
            }

            // Returning false means this listener never asks the client to abort the request.
            @Override
            public boolean shouldAbort() {
                return false;
            }
        });
        // mSelectedCustomerPass is non-null here because pay is enabled only after a pass has been
        // selected.
        mClient.redeemBookingWithPass(mRedemptionInfo.booking_id, mSelectedCustomerPass.reference);

    }

    /**
     * Covers dismissals that don't go through the buttons, such as back or an outside tap,
     * reporting onClose only if no callback has fired yet.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
            mListener = null;
        }
    }

    /**
     * For a retained instance, clearing the dismiss message stops the dialog being torn down with
     * the view from delivering a dismiss, which would otherwise run onDismiss and report onClose.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built here, after onCreateView has found mRvPaymentOptions and mBtPay.
        mAdapter = new CustomerPassSelectorAdapter(mRedemptionInfo.customer_passes,
                new OnCustomerPassSelectorListener() {
            @Override
            public void onItemSelected(CustomerPass customerPass) {
                // Passes are matched by reference: selecting B among A, B and C marks B selected
                // and unmarks A and C, and the whole list is then redrawn.
                for (CustomerPass pass: mRedemptionInfo.customer_passes) {
                    if (pass.reference.equals(customerPass.reference)){
                        pass.selected = true;
                        // The object handed in by the adapter is stored, not the list element
                        // whose flag was set.
                        mSelectedCustomerPass = customerPass;

                    } else{
                        pass.selected = false;
                    }
                }
                mAdapter.notifyDataSetChanged();
                mBtPay.setEnabled(true);
            }
        });

        mRvPaymentOptions.setAdapter(mAdapter);

    }



}
