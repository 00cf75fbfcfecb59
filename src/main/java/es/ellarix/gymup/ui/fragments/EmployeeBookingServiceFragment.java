/*
 * Shows a dialog listing the services of one booking category and lets the user pick exactly one
 * before confirming. newInstance stores the category and a listener in fields. onCreateView wires
 * the buttons and starts with OK disabled, then onViewCreated binds an adapter whose tap handler
 * keeps a single service selected, remembers it and enables OK. Confirming hands the remembered
 * service to the listener, while the close icon, the cancel button and any other dismissal report
 * onClose.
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
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.ui.adapter.BookingServiceAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

public class EmployeeBookingServiceFragment extends BaseDialogFragment {

    public interface EmployeeBookingServiceFragmentListener{
        void onClose(EmployeeBookingServiceFragment fragment);

        void onServiceSelected(EmployeeBookingServiceFragment employeeBookingServiceFragment, BookingCategory.Service serviceSelected);
    }
    private RecyclerView mRvServices;
    private BookingServiceAdapter mAdapter;
    private CustomButton mBtCancel;
    private CustomButton mBtOk;
    EmployeeBookingServiceFragmentListener mListener;
    private BookingCategory mBookingCategory;
    private BookingCategory.Service mServiceSelected;

    public EmployeeBookingServiceFragment() {
        // Required empty public constructor
    }

    /**
     * The category and listener are written straight into fields rather than into an arguments
     * Bundle. The category must be non-null, because onCreateView passes it to
     * closedAfterProcessEnd and onViewCreated reads its services list.
     */
    public static EmployeeBookingServiceFragment newInstance(BookingCategory bookingCategory, EmployeeBookingServiceFragmentListener listener) {
        EmployeeBookingServiceFragment fragment = new EmployeeBookingServiceFragment();
        fragment.mListener = listener;
        fragment.mBookingCategory = bookingCategory;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd reports true for this category, no view is returned, so none
        // of the setup below or in onViewCreated runs.
        if (closedAfterProcessEnd(mBookingCategory))
            return null;
        View view = inflater.inflate(R.layout.fragment_booking_service, container, false);
        // Clearing the listener after onClose lets only the first close reach the caller, and
        // onDismiss checks the same field before forwarding another one.
        view.findViewById(R.id.iv_cancel_big).setOnClickListener(v -> {
            if(mListener != null){
                mListener.onClose(this);
                mListener = null;
            }
        });
        mRvServices = (RecyclerView) view.findViewById(R.id.rv_booking_service_services);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_booking_service_title);
        tvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        mBtCancel = view.findViewById(R.id.bt_booking_service_cancel);
        mBtOk = view.findViewById(R.id.bt_booking_service_ok);
        // OK stays disabled until a service is tapped, so mServiceSelected has been set before
        // this button's handler can run.
        mBtOk.setEnabled(false);
        ContextResourceHelper.preparePrincipalColorButton(getContext(), mBtOk);
        mBtOk.setOnClickListener(v -> {
            mListener.onServiceSelected(this, mServiceSelected);
        });

        mBtCancel.setOnClickListener(v -> {
            if(mListener != null){
                mListener.onClose(this);
                mListener = null;
            }
        });

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also runs when the dialog closes by back press or an outside tap. The close is forwarded
        // unless a cancel button already did it and cleared the listener.
        if(getParentFragmentManager() != null){
            if(mListener != null){
                mListener.onClose(this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained instance the dialog's dismiss message is removed before the view is torn
        // down, so destroying the view does not deliver a dismiss through that message.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvServices.setLayoutManager( new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRvServices.setHasFixedSize(true);
        mRvServices.setNestedScrollingEnabled(false);
        mRvServices.setItemViewCacheSize(12);
        // Selection is single-choice. Tapping an unselected service marks it and clears the flag
        // on every other service, while tapping the one already selected does nothing. For
        // example, with A selected among A, B and C, tapping C leaves only C true, redraws the
        // rows, stores C and enables OK.
        mAdapter = new BookingServiceAdapter(mBookingCategory.services, service -> {
            if(!service.selected) {
                service.selected = true;
                for (BookingCategory.Service serviceItem : mBookingCategory.services) {
                    if (serviceItem != service) {
                        serviceItem.selected = false;
                    }
                }
                // A full refresh is used because two rows can change at once: the newly selected
                // one and the one that was cleared.
                mAdapter.notifyDataSetChanged();
                mServiceSelected = service;
                mBtOk.setEnabled(true);
            }
        });
        mRvServices.setAdapter(mAdapter);
    }
}
