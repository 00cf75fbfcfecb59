/*
 * Builds the voucher dialog and sends one redemption request per button press. A press reads the
 * trimmed code, adds the selected business's id when there is one, and posts both with the stored
 * auth token through HttpClient. The callbacks switch the button off while the request runs and
 * back on when it ends, then parse the reply. A success shows the points, hides the keyboard and
 * closes. Anything else lands in showError. The listener field is shared by the cancel icon and
 * the success path, and close() clears it, so only the first of them reaches the listener.
 */
package es.ellarix.gymup.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Redeems a loyalty voucher: the customer types the voucher code and the points it carries are
 * added to their balance in the selected business. A redeemed voucher closes the dialog; a
 * refused one shows the server's reason and lets the customer try again.
 */
public class ValidateVoucherFragment extends BaseDialogFragment {

    private static final String VALIDATE_VOUCHER_PATH = "/api/v1/customer/loyalty_profile/validate_voucher";

    ValidateVoucherFragmentListener mListener;
    private EditText mEtVoucher;
    private TextView mTvMessage;
    private Button mBtValidate;

    public static ValidateVoucherFragment newInstance(ValidateVoucherFragmentListener listener) {
        ValidateVoucherFragment f = new ValidateVoucherFragment();
        f.mListener = listener;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true, no view is inflated and null is returned.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_validate_voucher, container, false);

        // Cancel goes through close(), so it shares the one-time report with a successful
        // redemption.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> close());

        // The same principal colour tints both the title and the validate button.
        int color = ContextResourceHelper.getPrincipalColor(getContext());
        ((TextView) view.findViewById(R.id.tv_title)).setTextColor(color);
        mEtVoucher = view.findViewById(R.id.et_validate_voucher_code);
        mTvMessage = view.findViewById(R.id.tv_validate_voucher_message);
        mBtValidate = view.findViewById(R.id.bt_validate_voucher);
        mBtValidate.setBackgroundColor(color);
        mBtValidate.setOnClickListener(v -> validateVoucher());

        return view;
    }

    private void validateVoucher() {
        // Trimming means a code of only spaces counts as empty and shows the empty-code message
        // without sending a request.
        String voucher = mEtVoucher.getText().toString().trim();
        if (voucher.isEmpty()) {
            mTvMessage.setText(R.string.vs_validate_voucher_empty);
            return;
        }
        // business_id is sent only when a business is selected and has an id, e.g. an id of 12
        // becomes "12"; otherwise only "voucher" is posted.
        Business business = SharedPreferencesHelper.customerSelectedBusiness();
        Map<String, String> params = new HashMap<>();
        params.put("voucher", voucher);
        if (business != null && business.id != null) {
            params.put("business_id", String.valueOf(business.id));
        }

        new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public void requestDidStart() {
                // One request at a time: the button stays off until the answer arrives.
                mBtValidate.setEnabled(false);
                mTvMessage.setText("");
            }

            @Override
            public void requestDidFinishOK(String response) {
                // The button is re-enabled before parsing, so a malformed reply still leaves it
                // usable for another try.
                mBtValidate.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    // optBoolean gives false when "success" is absent, so such a reply goes to
                    // showError; optInt gives 0 when "points" is absent.
                    if (json.optBoolean("success")) {
                        Toast.makeText(getContext(), getString(R.string.vs_validate_voucher_done, json.optInt("points")), Toast.LENGTH_LONG).show();
                        hideKeyboard();
                        close();
                    } else {
                        showError(json);
                    }
                } catch (Exception e) {
                    // A reply that is not JSON shows the generic error text.
                    mTvMessage.setText(R.string.vs_validate_voucher_error);
                }
            }

            @Override
            public void requestDidFailed(String error) {
                mBtValidate.setEnabled(true);
                try {
                    // The failure text is read as a JSON error body; if it is not JSON, the
                    // generic error is shown.
                    showError(new JSONObject(error));
                } catch (Exception e) {
                    mTvMessage.setText(R.string.vs_validate_voucher_error);
                }
            }

            @Override
            public boolean shouldAbort() {
                // Asks to abort once the fragment is no longer added, because every callback above
                // uses its views or resources.
                return !isAdded();
            }
        }).doRestRequest("POST", VALIDATE_VOUCHER_PATH, HttpClient.getAuthToken(), params, null, null);
    }

    /**
     * Shows the first of the server's error messages, or a generic one when there is none.
     */
    private void showError(JSONObject json) {
        JSONObject error = json.optJSONObject("error");
        // For {"error":{"errors":["Voucher used"]}} this yields "Voucher used"; a missing "error"
        // or "errors", or an empty array, yields "" and the generic text.
        String message = error != null && error.optJSONArray("errors") != null
                ? error.optJSONArray("errors").optString(0, "") : "";
        if (message.isEmpty()) {
            mTvMessage.setText(R.string.vs_validate_voucher_error);
        } else {
            mTvMessage.setText(message);
        }
    }

    /**
     * Reported once: the listener is dropped after the first close.
     */
    private void close() {
        if (mListener != null) {
            // The field is cleared before the call, so a second close() during or after onClose
            // reports nothing.
            ValidateVoucherFragmentListener listener = mListener;
            mListener = null;
            listener.onClose(this);
        }
    }

    public interface ValidateVoucherFragmentListener {
        void onClose(ValidateVoucherFragment dialogFragment);
    }
}
