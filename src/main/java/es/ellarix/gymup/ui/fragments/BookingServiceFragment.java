/*
 * Shows a dialog listing the services of one booking category, lets the user pick one, and reports
 * the pick or the close to a listener. The OK button stays disabled until a service is tapped; the
 * choice is kept on the Service objects' selected flags and mirrored in mServiceSelected.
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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.ui.adapter.BookingServiceAdapter;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

public class BookingServiceFragment extends BaseDialogFragment {

    public interface BookingServiceFragmentListener {
        void onClose(BookingServiceFragment fragment);
        void onServiceSelected(BookingServiceFragment fragment, BookingCategory.Service service);
    }

    BookingServiceFragmentListener mListener;
    private RecyclerView mRvServices;

    private BookingServiceAdapter mAdapter;
    private BookingCategory mBookingCategory;
    private BookingCategory.Service mServiceSelected;
    private CustomButton mBtOk;
    private CustomButton mBtCancel;

    /**
     * Category and listener are kept in fields rather than in arguments, so both are null in a
     * fragment recreated by the system.
     */
    public static BookingServiceFragment newInstance(BookingCategory bookingCategory, BookingServiceFragmentListener listener) {
        BookingServiceFragment fragment = new BookingServiceFragment();
        fragment.mListener = listener;
        fragment.mBookingCategory = bookingCategory;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When closedAfterProcessEnd returns true for the category, no view is created, so
        // onViewCreated does not run either.
        if (closedAfterProcessEnd(mBookingCategory))
            return null;
        View view = inflater.inflate(R.layout.fragment_booking_service, container, false);

        // Botón cancelar
        View ivClose = view.findViewById(R.id.iv_cancel_big);
        // Notifies once, then clears the listener so onDismiss and the cancel button don't report
        // the close again.
        ivClose.setOnClickListener(v -> {
            if(mListener != null) {
                mListener.onClose(BookingServiceFragment.this);
                mListener = null;
            }
        });

        mRvServices = view.findViewById(R.id.rv_booking_service_services);

        TextView mTvTitle = view.findViewById(R.id.tv_booking_service_title);
        mTvTitle.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));

        mBtCancel = view.findViewById(R.id.bt_booking_service_cancel);

        mBtOk = view.findViewById(R.id.bt_booking_service_ok);
        // Stays disabled until a tap sets mServiceSelected, so the OK handler passes a non-null
        // service.
        mBtOk.setEnabled(false);
        ContextResourceHelper.preparePrincipalColorButton(getContext(),
                mBtOk);
        mBtOk.setOnClickListener(view12 -> mListener.onServiceSelected(BookingServiceFragment.this, mServiceSelected));
        mBtCancel.setOnClickListener(view1 -> {
            // The listener is cleared before the call, so a dismissal triggered inside onClose
            // finds it null and doesn't report twice.
            BookingServiceFragmentListener listener = mListener;
            mListener = null;
            if(listener != null)
                listener.onClose(BookingServiceFragment.this);
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvServices.setLayoutManager(new LinearLayoutManager(getContext(),RecyclerView.VERTICAL,false));
        mRvServices.setHasFixedSize(true);
        mRvServices.setNestedScrollingEnabled(false);
        // Keeps up to 12 offscreen item views before recycling them.
        mRvServices.setItemViewCacheSize(12);
        mAdapter = new BookingServiceAdapter(mBookingCategory.services, service -> {
            // Tapping the already selected service does nothing. Tapping another makes it the only
            // selected entry, compared by identity. Because the flags live on the category's
            // Service objects, the choice stays on them after the dialog closes.
            if(!service.selected) {
                service.selected = true;
                for( BookingCategory.Service service1 : mBookingCategory.services ) {
                    if(service1 != service)
                        service1.selected = false;
                }
                // The whole list is refreshed because the previously selected row can be anywhere
                // in it.
                mAdapter.notifyDataSetChanged();
                mServiceSelected = service;
                mBtOk.setEnabled(true);
            }
        });
        mRvServices.setAdapter(mAdapter);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Reports dismissals that the close icon or cancel button have not already reported, since
        // both clear mListener.
        if(getParentFragmentManager() != null)
            if(mListener != null)
                mListener.onClose(BookingServiceFragment.this);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated() {

    }
}
