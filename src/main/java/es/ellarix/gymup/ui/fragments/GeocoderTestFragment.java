/*
 * Shows a dialog where the user types an address and sees matching places found by the Android
 * Geocoder. Each edit starts a background lookup, and its result is posted back to the main thread
 * as tappable rows. Tapping a row copies that row's address text into the field. The cancel icon
 * reports onClose, and the floating button sends the field's text to onAddressSet. The listener is
 * set only through newInstance and is held in a plain field.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeocoderTestFragment extends BaseDialogFragment {

    /**
     * Holds the result rows; it is emptied and refilled each time a lookup result matching the
     * current text arrives.
     */
    private ViewGroup mVgResults;
    private EditText mEtAddress;
    /**
     * Set only by newInstance and not stored in the arguments, so a fragment rebuilt by the system
     * starts with it null. The cancel click also clears it, after which the floating button does
     * nothing.
     */
    private GeocoderListener mListener;

    public interface GeocoderListener {
        void onClose(GeocoderTestFragment f);
        void onAddressSet(GeocoderTestFragment f, String address);
    }

    public GeocoderTestFragment() {
    }

    public static GeocoderTestFragment newInstance(GeocoderListener listener) {
        GeocoderTestFragment fragment = new GeocoderTestFragment();
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true for the listener, no view is built and null is
        // returned.
        if (closedAfterProcessEnd(mListener))
            return null;
        View v = inflater.inflate(R.layout.fragment_geocoder_test, container, false);

        // CANCEL
        View ivCancel = v.findViewById(R.id.iv_cancel_big);
        // With a listener, closing is left to onClose; without one, the fragment dismisses itself.
        // The listener is dropped either way.
        ivCancel.setOnClickListener(v1 -> {
            hideKeyboard();
            if (mListener != null) mListener.onClose(this);
            else dismiss();
            mListener = null;
        });

        mVgResults = v.findViewById(R.id.la_geocoder_test_results);
        mEtAddress = v.findViewById(R.id.et_geocoder_test_address);
        // Returning false leaves the editor action to its default handling after the keyboard is
        // hidden.
        mEtAddress.setOnEditorActionListener((v1, actionId, event) -> {
            hideKeyboard();
            return false;
        });
        mEtAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts its own executor, so lookups for successive keystrokes run
                // independently. Only a result for the field's current text replaces the list.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                final String query = s.toString();
                // The lookup blocks on the executor thread, so the views are only touched from
                // this handler on the main looper.
                Handler mHandler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    try {
                        Geocoder geocoder = new Geocoder(getContext());
                        // Asks for at most 100 matches. If this throws, for example IOException
                        // when no network is available, the outer catch swallows it and the list
                        // stays as it was.
                        final List<Address> addresses = geocoder.getFromLocationName(query, 100);
                        mHandler.post(() -> {
                            try {
                                // Example: if the user types "Ma" and then "Mad", a late result
                                // for "Ma" is dropped because the field now reads "Mad".
                                if (!query.equals(mEtAddress.getText().toString())) return;
                                mVgResults.removeAllViews();
                                // A null result still clears the list, leaving it empty.
                                if (addresses != null) {
                                    for (Address address : addresses) {
                                        View v = inflater.inflate(R.layout.item_geocoder, null, true);
                                        String text = "";
                                        // The bound is inclusive. getMaxAddressLineIndex returns
                                        // -1 when there are no lines, which gives an empty row.
                                        // Lines "Calle 1" and "Madrid" build "Calle 1 Madrid ",
                                        // which is trimmed to "Calle 1 Madrid".
                                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                            text += address.getAddressLine(i) + " ";
                                        }
                                        final TextView tvName = v.findViewById(R.id.tv_name);
                                        tvName.setText(text.trim());
                                        mVgResults.addView(v);
                                        // Setting the text fires afterTextChanged again, so
                                        // tapping a row starts a fresh lookup for exactly that
                                        // text.
                                        v.setOnClickListener(v1 -> mEtAddress.setText(tvName.getText()));
                                    }
                                }
                            } catch (Exception e) {
                                // i don't need anything
                            }
                        });
                    } catch (Exception e) {
                        // i don't need anything
                    }
                });
            }
        });

        CustomButton fab = v.findViewById(R.id.fab_geocoder);
        fab.setBackgroundTintList(ContextResourceHelper
                .getPrincipalColorStateList(getContext()));
        fab.setOnClickListener(v12 -> {
            hideKeyboard();
            // Sends whatever the field holds, even an empty string. The fragment does not dismiss
            // itself here.
            if (mListener != null) mListener.onAddressSet(this, mEtAddress.getText().toString());
        });

        TextView tvTitle = v.findViewById(R.id.tv_geocoder_title);
        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        return v;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, clears the dialog's dismiss message so that destroying the view
        // does not send a dismissal through it.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
