/*
 * Shows bookable services as tappable rows in a RecyclerView and highlights each service whose
 * selected flag is set. onBindViewHolder colors each row from that flag and passes taps to the
 * listener. setList replaces the contents and redraws; this adapter never changes the selection
 * itself.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class BookingServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the caller's list itself, which setList empties and refills.
     */
    private final List<BookingCategory.Service> mValues;
    private final OnBookingServiceSelectorListener mListener;

    public BookingCategory.Service getItem(int position) {
        return mValues.get(position);
    }

    public BookingServiceAdapter(List<BookingCategory.Service> items, OnBookingServiceSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_booking_service, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mItem = mValues.get(position);
        Context context = viewHolder.itemView.getContext();
        BookingCategory.Service service = mValues.get(position);

        viewHolder.mTvName.setText(service.name);

        // Selected rows take the principal color with white text, and the rest are white with
        // cool_grey text; each rebind resets both colors on recycled rows.
        if (viewHolder.mItem.selected) {
            viewHolder.mVBg.setBackgroundColor(ContextResourceHelper.getPrincipalColor(context));
            viewHolder.mTvName.setTextColor(Color.WHITE);
        } else {
            viewHolder.mVBg.setBackgroundColor(Color.WHITE);
            viewHolder.mTvName.setTextColor(context.getResources().getColor(R.color.cool_grey));
        }

        // Reads mItem when the tap happens, so it reports the latest bound service; with no
        // listener a tap does nothing.
        viewHolder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onItemSelected(viewHolder.mItem);
            }
        });
    }

    public void setList(List<BookingCategory.Service> list) {
        // Passing the adapter's own list skips both clear and addAll, and passing null only clears
        // it, leaving an empty list.
        if (mValues != list)
            mValues.clear();

        if (list != null && mValues != list)
            mValues.addAll(list);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final View mVBg;
        public BookingCategory.Service mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = view.findViewById(R.id.tv_booking_service_name);
            mVBg = view.findViewById(R.id.v_item_booking_service_bg);
        }
    }
}
