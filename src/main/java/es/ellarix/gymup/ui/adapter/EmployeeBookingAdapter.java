/*
 * Binds a list of customer bookings into RecyclerView rows, each inflated from one layout and
 * filled in onBindViewHolder. Each row shows the business name on a ribbon tinted with the
 * booking's own colour or the app's principal colour, a photo loaded with Picasso, the day, the
 * start and end times, the duration and price, and the title. Rows are split by comparing the
 * booking's user_id with the stored user id. The user's own bookings get a pale grey separator and
 * a cancel control that reports to the listener, while other bookings get an employee label
 * instead. setList refills the list handed to the constructor and redraws every row.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.CustomerBooking;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class EmployeeBookingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object passed to the constructor, and setList clears and refills it in
     * place, so the caller's list changes too.
     */
    private final List<CustomerBooking> mValues;
    private final OnCustomerBookingSelectorListener mListener;

    /**
     * Returns the booking at an adapter position, and a position outside the list throws as
     * List.get does.
     */
    public CustomerBooking getItem(int position) {
        return mValues.get(position);
    }

    public EmployeeBookingAdapter(List<CustomerBooking> items, OnCustomerBookingSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer_booking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.mItem = mValues.get(position);
        // Every bound row is put in the selected state, whatever its position or booking.
        holder.itemView.setSelected(true);

        // Assign params
        Context context = holder.itemView.getContext();
        // This is the same element as mItem, held in a local so the cancel click lambda below can
        // capture it.
        CustomerBooking item = mValues.get(position);

        // Name and ribbon color (based on business color)
        viewHolder.mTvBusinessName.setText(item.business_name);
        int principalColor = ContextResourceHelper.getPrincipalColor(context);
        // An empty or null colour string falls back to the principal colour, and a non-empty one
        // goes through Color.parseColor. The result tints the ribbon, the side line and the
        // duration text.
        int mainColor = TextUtils.isEmpty(item.color) ? principalColor : Color.parseColor(
                item.color);
        viewHolder.mTvBusinessName.setBackgroundColor(mainColor);
        viewHolder.mVLine.setBackgroundColor(mainColor);

        // Photo
        Picasso.get().load(item.image_url)
                .placeholder(R.drawable.booking_category_default_image)
                .into(viewHolder.mIvImage);

        // Start: Today is
        String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        // Both moments are formatted as yyyyMMdd, so the comparison ignores the time of day. A
        // start on the current calendar day shows the today string, and any other day shows
        // day/month/year.
        viewHolder.mTvDate.setText(
                today.equals(new SimpleDateFormat("yyyyMMdd").format(item.start)) ? context.getString(
                        R.string.today) : new SimpleDateFormat("dd/MM/yyyy").format(item.start));

        // Start and end hour as 10:15h · 11:45h
        viewHolder.mTvHours.setText(String.format("%sh · %sh", new SimpleDateFormat("HH:mm").format(
                item.start), new SimpleDateFormat("HH:mm").format(item.end)));

        // Start hour in bigger font
        viewHolder.mTvStartHourLabel.setText(new SimpleDateFormat("HH:mm'h'").format(item.start));

        // Vertical separator color depends on whether the booking belongs to the current user
        long userId = SharedPreferencesHelper.getUserId();
        // A booking whose user_id equals the stored user id gets a pale grey tint, and every other
        // booking gets the principal colour.
        ColorStateList list = ContextResourceHelper.getColorStateList(
                item.user_id == userId ? context.getResources().getColor(
                        R.color.pale_grey) : principalColor);
        viewHolder.mVerticalSeparator.setBackgroundTintList(list);
        viewHolder.mTvExtra.setTextColor(principalColor);

        // Duration and price to 1h50m · 35 €
        if (TextUtils.isEmpty(item.price)) {
            viewHolder.mTvDurationPrice.setText(item.duration);
        } else {
            viewHolder.mTvDurationPrice.setText(String.format("%s · %s", item.duration, item.price));
        }
        viewHolder.mTvDurationPrice.setTextColor(mainColor);

        // Booking span
        SpannableString content = new SpannableString(viewHolder.mItem.title);
        // Only the first middle dot in the title is coloured, with a span one character long, and
        // a title without one is shown in plain colour.
        if (viewHolder.mItem.title.indexOf("·") >= 0) {
            content.setSpan(new ForegroundColorSpan(principalColor),
                    viewHolder.mItem.title.indexOf("·"),
                    viewHolder.mItem.title.indexOf("·") + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        viewHolder.mTvResource.setText(content);

        // Cancel text color
        viewHolder.tvCancel.setTextColor(principalColor);
        // Employee label for bookings of other users; cancel only for the user's own bookings
        viewHolder.mTvExtra.setText(R.string.employee);
        // The employee label appears only on bookings of other users, which is the reverse of the
        // cancel controls below.
        viewHolder.mTvExtra.setVisibility(userId != item.user_id ? View.VISIBLE : View.GONE);
        viewHolder.ivCancel.setOnClickListener(v -> {
            // Ownership is checked again inside the handler, so a tap reaches the listener only
            // for the current user's own bookings.
            if (item.user_id == userId) {
                mListener.onCustomerBookingCancelClick(item);
            }
        });
        // Icon and text visibility are both set on every bind because a holder can be reused for
        // own and other users' bookings.
        viewHolder.ivCancel.setVisibility(item.user_id == userId ? View.VISIBLE : View.GONE);
        viewHolder.tvCancel.setVisibility(item.user_id == userId ? View.VISIBLE : View.GONE);
    }

    public void setList(List<CustomerBooking> newItems) {
        // When the adapter's own list object is passed back it is not cleared, since clearing
        // would also empty the source before the copy; the contents stay and only a redraw
        // happens.
        if (mValues != newItems) {
            mValues.clear();
        }
        // A null argument leaves the list empty after the clear above, and the redraw then shows
        // no rows.
        if (newItems != null && mValues != newItems) {
            mValues.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding never searches the view tree
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView tvCancel;
        private final View ivCancel;
        public final TextView mTvDate;
        public final TextView mTvHours;
        public final TextView mTvExtra;
        public final TextView mTvDurationPrice;
        public final View mVerticalSeparator;
        public final TextView mTvResource;
        public final TextView mTvBusinessName;
        public final View mVLine;
        public final TextView mTvStartHourLabel;
        public final ImageView mIvImage;
        /**
         * Booking last bound to this row, reassigned on every bind.
         */
        public CustomerBooking mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mVerticalSeparator = view.findViewById(R.id.v_customer_booking_vertical_separator);
            mTvResource = view.findViewById(R.id.tv_customer_booking_resource);
            mTvBusinessName = view.findViewById(R.id.tv_item_customer_booking_business_name);
            mTvHours = view.findViewById(R.id.tv_item_customer_booking_hours);
            mTvExtra = view.findViewById(R.id.tv_item_customer_booking_extra);
            mTvDurationPrice = view.findViewById(R.id.tv_item_customer_booking_duration_price);
            mTvDate = view.findViewById(R.id.tv_item_customer_booking_date);
            mVLine = view.findViewById(R.id.v_item_customer_booking_line);
            mTvStartHourLabel = view.findViewById(R.id.tv_item_customer_booking_hour);
            mIvImage = view.findViewById(R.id.iv_item_booking_category_image);
            tvCancel = view.findViewById(R.id.tv_item_customer_booking_cancel);
            ivCancel = view.findViewById(R.id.iv_item_customer_booking_cancel_big);
        }
    }
}
