/*
 * Displays a mixed list of day headers, open booking slots and already-booked slots in a
 * RecyclerView, choosing each row's layout from the item's fields. getItemViewType maps an item to
 * code 1, 3 or 0. onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * fills it using the same codes. Both kinds of slot row pass taps to the listener with their item.
 * Booked rows own a repeating timer that swaps an availability label with a title and duration
 * line; bind and attach start it and detach stops it.
 */
package es.ellarix.gymup.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class BookingCategoryHourAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list itself rather than a copy, so add, clear and setList change that
     * list too.
     */
    private final List<BookingCategoryHourAdapterItem> mValues;
    private final OnBookingCategoryHourListener mListener;

    public BookingCategoryHourAdapter(List<BookingCategoryHourAdapterItem> items, OnBookingCategoryHourListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Codes come from getItemViewType: 0 is an open slot and 3 a booked slot, while 1 or any
        // other value gets the header layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_category_slot, parent, false);
            return new SlotViewHolder(view);
        }

        if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_category_slot_booked, parent, false);
            return new BookedSlotViewHolder(view);
        }

        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_booking_category_day_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        BookingCategoryHourAdapterItem adapterItem = mValues.get(position);
        // Fallback tint for slots whose range has no color string.
        int defaultColor = ContextResourceHelper.getPrincipalColor(holder.itemView.getContext());

        if (holder.getItemViewType() == 0) {
            int slotColor = defaultColor;
            // A non-empty color string on the range overrides the default tint and is parsed by
            // Color.parseColor.
            if (!TextUtils.isEmpty(adapterItem.range.color))
                slotColor = Color.parseColor(adapterItem.range.color);

            SlotViewHolder slotViewHolder = (SlotViewHolder) holder;
            slotViewHolder.item = adapterItem;
            // The lambda captures this bind's item, so a recycled holder reports the item it was
            // last bound to.
            slotViewHolder.mView.setOnClickListener(v -> {
                mListener.onItemSelected(adapterItem);
            });
            slotViewHolder.mTvAvailability.setText("Disponible");

            slotViewHolder.mTvDuration.setText(adapterItem.range.bookingInfo.durationMinutes + " min");
            // A zero unit price leaves the price text blank; any other price is formatted through
            // the booking_category_price string resource.
            if (adapterItem.range.bookingInfo.unitPrice.doubleValue() == 0.0)
                slotViewHolder.mTvPrice.setText("");
            else
                slotViewHolder.mTvPrice.setText(String.format(context.getString(R.string.booking_category_price), adapterItem.range.bookingInfo.unitPrice));

            // Only the hour and minute of the slot start are shown, in 24-hour form.
            @SuppressLint("SimpleDateFormat") DateFormat formatter = new SimpleDateFormat("HH:mm");
            slotViewHolder.mTvDate.setText(formatter.format(adapterItem.range.start));

            // Any exception while tinting is swallowed so the rest of the row still binds.
            try {
                slotViewHolder.mVgSessionsContainer.setBackgroundColor(slotColor);
            } catch (Exception ignored) {}
            return;
        }
        if (holder.getItemViewType() == 3) {
            int slotColor = defaultColor;
            if (!TextUtils.isEmpty(adapterItem.range.color))
                slotColor = Color.parseColor(adapterItem.range.color);
            BookedSlotViewHolder slotViewHolder = (BookedSlotViewHolder) holder;
            // Stops the timer still running from this holder's previous item, so the alternation
            // restarts from the availability label.
            slotViewHolder.mBanner.cancel();
            slotViewHolder.item = adapterItem;
            // Resets the banner to its first state, with availability shown and the title line
            // hidden.
            slotViewHolder.mTvAvailability.setVisibility(View.VISIBLE);
            slotViewHolder.mTvData.setVisibility(View.GONE);
            slotViewHolder.mView.setOnClickListener(v -> {
                mListener.onItemSelected(adapterItem);
            });

            @SuppressLint("SimpleDateFormat") DateFormat formatter = new SimpleDateFormat("HH:mm");
            slotViewHolder.mTvDate.setText(formatter.format(adapterItem.range.start));
            try {
                slotViewHolder.mVgSessionsContainer.setBackgroundColor(slotColor);
                slotViewHolder.mVgTimeContainer.setBackgroundColor(slotColor);
            } catch (Exception ignored) {}

            // For title "yoga" and 60 minutes this builds "YOGA · 60m"; indexOf finds the first
            // "·" at 5, so the half-size span runs from 6 to the end and shrinks " 60m". A title
            // that contains "·" would move the span start into the title.
            String input = String.format("%s · %dm", adapterItem.range.bookingInfo.title.toUpperCase(), adapterItem.range.bookingInfo.durationMinutes);
            Spannable spannable = new SpannableString(input);
            spannable.setSpan(new RelativeSizeSpan(0.5f), input.indexOf("·") + 1, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            slotViewHolder.mTvData.setText(spannable);
            // Restarts the alternation with the new content; the attach listener also restarts it
            // when the row returns to the window.
            slotViewHolder.mBanner.start();
            return;
        }

        // Every remaining type is a header, whose only content is the item's text.
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        String text = adapterItem.text;
        headerViewHolder.mTvTitle.setText(text);
    }

    @Override
    public int getItemViewType(int position) {
        BookingCategoryHourAdapterItem item = mValues.get(position);

        // Text is checked first, so an item with both text and a range is shown as a header.
        if (item.text != null)
            return 1;

        // A booked slot needs a range with booking info whose isBooked is true; anything else
        // returns 0.
        if (item.range != null && item.range.bookingInfo != null && item.range.bookingInfo.isBooked)
            return 3;

        return 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public BookingCategoryHourAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    public void add(BookingCategoryHourAdapterItem item) {
        mValues.add(item);
        // The new item is last, so only its position is announced.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void setList(List<BookingCategoryHourAdapterItem> list) {
        // When the given list is the adapter's own, clearing it first would empty it before
        // addAll, so only the refresh runs.
        if (list != mValues) {
            mValues.clear();
            mValues.addAll(list);
        }
        notifyDataSetChanged();
    }

    public static class SlotViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvDate;
        public final TextView mTvLabelH;
        public final View mVDayLine;
        private TextView mTvAvailability;
        private TextView mTvPrice;
        private TextView mTvDuration;
        private ViewGroup mVgSessionsContainer;
        public BookingCategoryHourAdapterItem item;

        public SlotViewHolder(View view) {
            super(view);
            mView = view;
            mTvAvailability = view.findViewById(R.id.tv_item_booking_category_slot_session_availability);
            mTvPrice = view.findViewById(R.id.tv_item_booking_category_slot_price);
            mTvDuration = view.findViewById(R.id.tv_item_booking_category_slot_duration);
            mVgSessionsContainer = view.findViewById(R.id.la_item_booking_category_slot_container);
            mVDayLine = view.findViewById(R.id.v_item_booking_category_slot_day_line);
            mTvLabelH = view.findViewById(R.id.tv_item_booking_category_slot_h);
            mTvDate = view.findViewById(R.id.tv_item_booking_category_slot_date);
        }
    }

    public static class BookedSlotViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvDate;
        public TextView mTvData;
        /**
         * The holder owns this timer; bind, attach and detach start or stop it.
         */
        public CountDownTimer mBanner;
        public BookingCategoryHourAdapterItem item;
        private TextView mTvAvailability;
        private ViewGroup mVgSessionsContainer;
        private ViewGroup mVgTimeContainer;

        public BookedSlotViewHolder(View view) {
            super(view);
            mView = view;
            mTvAvailability = view.findViewById(R.id.tv_item_booking_category_slot_session_availability);
            mTvData = view.findViewById(R.id.tv_item_booking_category_slot_session_data);
            mVgSessionsContainer = view.findViewById(R.id.la_item_booking_category_slot_container);
            mTvDate = view.findViewById(R.id.tv_item_booking_category_slot_date);
            mVgTimeContainer = view.findViewById(R.id.la_item_booking_category_slot_time_box);
            // The timer runs for Long.MAX_VALUE milliseconds with a tick every 2000 ms, so in
            // practice it never finishes and the row flips every two seconds.
            mBanner = new CountDownTimer(Long.MAX_VALUE, 2000) {
                @Override
                public void onTick(long l) {
                    try {
                        // Whichever of the availability label and the title line is showing gets
                        // hidden, and the other is shown.
                        if (mTvAvailability.getVisibility() == View.VISIBLE) {
                            mTvAvailability.setVisibility(View.GONE);
                            mTvData.setVisibility(View.VISIBLE);
                        } else {
                            mTvAvailability.setVisibility(View.VISIBLE);
                            mTvData.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // If toggling throws, the timer stops itself instead of failing on every
                        // tick.
                        cancel();
                    }
                }

                @Override
                public void onFinish() {}
            };
            mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Cancelling first makes the countdown restart from scratch on each attach.
                    mBanner.cancel();
                    mBanner.start();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Stops the ticking while the row is off screen, so detached views are not
                    // toggled.
                    mBanner.cancel();
                }
            });
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView mTvTitle;

        public BookingCategoryHourAdapterItem item;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = view.findViewById(R.id.tv_item_booking_category_header_title);
        }
    }

    /**
     * One list entry: a header when text is set, otherwise a slot described by range.
     */
    public static class BookingCategoryHourAdapterItem {
        public BookingCategoryHour.AvailableDate.HourRange range;
        public String text;
    }
}
