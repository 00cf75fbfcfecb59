/*
 * Renders a customer's bookings as cards in a RecyclerView, one per CustomerBooking. Each card
 * shows the business name and colour, an image, the day, the start and end hours, the duration
 * with an optional price, and a cancel control. The business colour falls back to the app's
 * principal colour when the booking has none. Tapping the large cancel view passes the booking to
 * the listener's cancel callback; no other tap is handled here.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.CustomerBooking;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CustomerBookingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnCustomerBookingSelectorListener mListener;
    /**
     * Final and edited in place by setList, so it is the same list object the constructor
     * received.
     */
    private final List<CustomerBooking> mValues;

    public CustomerBookingAdapter(List<CustomerBooking> items, OnCustomerBookingSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public CustomerBooking getItem(int position) {
        return mValues.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer_booking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        vh.mItem = mValues.get(position);
        // Every row is put in the selected state on each bind, whatever the booking.
        vh.itemView.setSelected(true);

        Context context = holder.itemView.getContext();
        CustomerBooking item = mValues.get(position);
        vh.mTvBusinessName.setText(item.business_name);

        int colorNormal = ContextResourceHelper.getPrincipalColor(context);
        // Defaults to the principal colour and is replaced only when the booking carries a
        // non-empty colour string, which Color.parseColor must accept or it throws
        // IllegalArgumentException.
        int businessColor = colorNormal;
        if (!TextUtils.isEmpty(item.color)) {
            businessColor = Color.parseColor(item.color);
        }
        vh.mTvBusinessName.setBackgroundColor(businessColor);
        vh.mVLine.setBackgroundColor(businessColor);

        // Picasso loads the image into the recycled ImageView, showing the default category
        // drawable while the load is in progress.
        Picasso.get()
                .load(item.image_url)
                .placeholder(R.drawable.booking_category_default_image)
                .into(vh.mIvImage);

        // Both days are formatted as yyyyMMdd in the device's default time zone and compared as
        // strings, so a booking is labelled today only when its start falls on the current
        // calendar day; any other day, past or future, is shown as dd/MM/yyyy.
        SimpleDateFormat sdfTodayDate = new SimpleDateFormat("yyyyMMdd");
        String dateToday = sdfTodayDate.format(Calendar.getInstance().getTime());
        SimpleDateFormat sdfItemDate = new SimpleDateFormat("yyyyMMdd");
        String dateItem = sdfItemDate.format(item.start);
        boolean isToday = dateToday.equals(dateItem);
        if (isToday) {
            vh.mTvDate.setText(context.getString(R.string.today));
        } else {
            SimpleDateFormat sdfRealDate = new SimpleDateFormat("dd/MM/yyyy");
            vh.mTvDate.setText(sdfRealDate.format(item.start));
        }

        // Shows the start and end as 24-hour times joined by a separator, e.g. 09:30h · 10:15h.
        vh.mTvHours.setText(String.format("%sh · %sh", new SimpleDateFormat("HH:mm").format(item.start), new SimpleDateFormat("HH:mm").format(item.end)));
        // The quoted 'h' is a literal suffix, so a start at 18:05 gives 18:05h.
        vh.mTvStartHourLabel.setText(new SimpleDateFormat("HH:mm'h'").format(item.start));

        // The price is appended after the duration only when present; otherwise the duration
        // stands alone.
        if (TextUtils.isEmpty(item.price)) {
            vh.mTvDurationPrice.setText(item.duration);
        } else {
            vh.mTvDurationPrice.setText(String.format("%s · %s", item.duration, item.price));
        }
        vh.mTvDurationPrice.setTextColor(businessColor);

        vh.mTvResource.setText(vh.mItem.title);

        vh.tvCancel.setTextColor(colorNormal);
        // The lambda captures this bind's item directly, and the listener is set again on every
        // bind, so each click reports the booking currently shown.
        vh.ivCancel.setOnClickListener(v -> mListener.onCustomerBookingCancelClick(item));
    }

    public void setList(List<CustomerBooking> list) {
        // Passing the held list itself keeps its items; passing null leaves the adapter empty.
        if (mValues != list) {
            mValues.clear();
        }

        // The same list is already held; adding it again would duplicate its items
        if (list != null && mValues != list) {
            mValues.addAll(list);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvDate;
        public final TextView mTvBusinessName;
        public final TextView mTvHours;
        public final TextView mTvResource;
        public final TextView mTvDurationPrice;
        public final View mVLine;
        public final ImageView mIvImage;
        public CustomerBooking mItem;
        public final TextView mTvStartHourLabel;
        private final TextView tvCancel;
        private final View ivCancel;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvResource = (TextView) itemView.findViewById(R.id.tv_customer_booking_resource);
            mTvBusinessName = (TextView) itemView.findViewById(R.id.tv_item_customer_booking_business_name);
            mTvHours = (TextView) itemView.findViewById(R.id.tv_item_customer_booking_hours);
            mTvDurationPrice = (TextView) itemView.findViewById(R.id.tv_item_customer_booking_duration_price);
            mTvDate = (TextView) itemView.findViewById(R.id.tv_item_customer_booking_date);
            mVLine = itemView.findViewById(R.id.v_item_customer_booking_line);
            mTvStartHourLabel = (TextView) itemView.findViewById(R.id.tv_item_customer_booking_hour);
            mIvImage = (ImageView) itemView.findViewById(R.id.iv_item_booking_category_image);
            tvCancel = (TextView) itemView.findViewById(R.id.tv_item_customer_booking_cancel);
            ivCancel = itemView.findViewById(R.id.iv_item_customer_booking_cancel_big);
        }
    }

}
