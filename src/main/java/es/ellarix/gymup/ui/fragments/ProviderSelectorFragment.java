/*
 * Shows a dialog listing providers and reports to a caller-supplied listener which provider was
 * tapped and when the dialog closes. newInstance puts the list and the listener straight into
 * fields, not into arguments. The adapter calls onItemSelected on each tap without closing the
 * dialog, so closing is left to the listener. The cancel button and onDismiss both go through
 * closeAndResetListener, which nulls the listener after the first onClose so that a close is
 * reported once.
 */
package es.ellarix.gymup.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Provider;
import es.ellarix.gymup.ui.adapter.ProviderSelectorAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "CheckResult"})
public class ProviderSelectorFragment extends BaseDialogFragment {
    // Held only in fields, so a re-created instance starts with null providers and listener.
    private List<Provider> mProviders;
    ProviderSelectorListener mListener;
    private RecyclerView mRecyclerView;
    private ProviderSelectorAdapter mAdapter;

    public static ProviderSelectorFragment newInstance(List<Provider> providers, ProviderSelectorListener listener) {
        ProviderSelectorFragment fragment = new ProviderSelectorFragment();
        fragment.mListener = listener;
        fragment.mProviders = providers;
        return fragment;
    }

    // Same result as the other factory; only the parameter order differs.
    public static ProviderSelectorFragment newInstance(ProviderSelectorListener listener, List<Provider> providers) {
        ProviderSelectorFragment fragment = new ProviderSelectorFragment();
        fragment.mListener = listener;
        fragment.mProviders = providers;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd, given the current listener, returns true, no view is built.
        if (closedAfterProcessEnd(mListener))
            return null;
        View view = inflater.inflate(R.layout.fragment_provider_selector, container, false);
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> closeAndResetListener());

        TextView tvProviderSelectorTitle = view.findViewById(R.id.tv_provider_selector_title);
        tvProviderSelectorTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mRecyclerView = view.findViewById(R.id.rv_provider_selector);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Keeps up to seven off-screen item views bound, so they don't need rebinding when
        // scrolled back.
        mRecyclerView.setItemViewCacheSize(7);
        // A tap is reported only while a listener is set, so nothing is sent once the dialog has
        // reported its close.
        mAdapter = new ProviderSelectorAdapter(mProviders, provider -> {
            if (mListener != null) {
                mListener.onItemSelected(this, provider);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        closeAndResetListener();
    }

    private void closeAndResetListener() {
        // The listener is nulled after onClose, so a dismiss after the cancel button or a second
        // cancel reports nothing.
        if (getParentFragmentManager() != null && mListener != null) {
            mListener.onClose(this);
            mListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message keeps the dialog from sending a
        // dismiss while its view is destroyed during recreation, so onDismiss, and with it
        // onClose, does not fire for that.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    // onItemSelected can fire several times per dialog; onClose fires at most once per listener.
    public interface ProviderSelectorListener {
        void onItemSelected(ProviderSelectorFragment fragment, Provider provider);

        void onClose(ProviderSelectorFragment fragment);
    }
}
