/*
 * Shows a dialog listing businesses so the user can pick one, and reports the pick or the close to
 * a BusinessSelectorListener. The list is either passed to newInstance or, when absent, loaded in
 * onCreateView with its first entry preselected. Tapping a row marks it as the only selected
 * business and calls onItemSelected 500 ms later. The cancel icon and onDismiss both report
 * onClose instead. The listener is cleared before either callback runs, so one fragment reports at
 * most one of onItemSelected or onClose.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Business;
import es.ellarix.gymup.ui.adapter.BusinessSelectorAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class BusinessSelectorFragment extends BaseDialogFragment {

    private RecyclerView mRecyclerView;
    /**
     * Stays null when the single-argument newInstance is used, and onCreateView then fills it.
     */
    private List<Business> mBusinesses;
    private BusinessSelectorAdapter mAdapter;
    /**
     * Set to null once a selection or close has been reported, which stops any later path from
     * calling the listener again.
     */
    BusinessSelectorListener mListener;
    private SharedPreferences sharedPreferences;

    /**
     * Without a list, onCreateView loads the supervised or working businesses and marks the first
     * one as selected.
     */
    public static BusinessSelectorFragment newInstance(BusinessSelectorListener listener) {
        BusinessSelectorFragment newFragment = new BusinessSelectorFragment();
        newFragment.mListener = listener;
        return newFragment;
    }

    /**
     * The given list is used as passed, and its selected flags stay unchanged until a row is
     * tapped.
     */
    public static BusinessSelectorFragment newInstance(BusinessSelectorListener listener, List<Business> businesses) {
        BusinessSelectorFragment newFragment = new BusinessSelectorFragment();
        newFragment.mListener = listener;
        newFragment.mBusinesses = businesses;
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_selector, container, false);
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> closeAndResetListener());
        TextView tvTitle = view.findViewById(R.id.tv_business_selector_title);
        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mRecyclerView = view.findViewById(R.id.rv_business_selector);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setItemViewCacheSize(7);

        // Only the loaded list gets a default selection, and it must hold at least one entry
        // because get(0) is read at once.
        if (mBusinesses == null) {
            mBusinesses = SharedPreferencesHelper.supervisedOrWorkingBusinesses();
            mBusinesses.get(0).selected = true; // Seleccionar principal
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        }
        // Clicks act only while a listener is set, so taps during the 500 ms wait after a pick do
        // nothing, because mListener is already null.
        mAdapter = new BusinessSelectorAdapter(mBusinesses, business -> {
            if (mListener != null) {
                // Resetear seleccionado
                for (Business b : mBusinesses) {
                    b.selected = false;
                }
                business.selected = true;
                // A local copy is needed because the field is cleared on the next line, before the
                // delayed callback runs.
                BusinessSelectorListener listener = mListener;
                mListener = null;
                // The callback runs 500 ms later through the root view's message queue and
                // receives this fragment and the chosen business.
                getView().postDelayed(() -> listener.onItemSelected(this, business), 500);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismiss also reports onClose, unless a selection or close has already consumed the
        // listener.
        closeAndResetListener();
    }

    /**
     * Reports onClose once and clears the listener, but does not dismiss the dialog itself, so
     * closing is left to the listener.
     */
    private void closeAndResetListener() {
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
            mListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance, the dismiss message is cleared so that destroying the view does
        // not send it.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    public interface BusinessSelectorListener {
        void onItemSelected(BusinessSelectorFragment dialog, Business business);
        void onClose(BusinessSelectorFragment dialog);
    }
}
