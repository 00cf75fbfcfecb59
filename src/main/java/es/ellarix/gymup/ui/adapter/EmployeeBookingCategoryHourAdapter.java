/*
 * Drives a RecyclerView that mixes day headers with hour slots of a booking category, using three
 * view types chosen from each adapter item. getItemViewType returns 1 for items with header text,
 * 3 for slots whose booking info is marked booked, and 0 for the rest. onCreateViewHolder maps 0
 * and 3 to their own layouts and any other value to the header layout, and onBindViewHolder fills
 * the matching holder after the same check. Taps on free and booked slots both pass the item to
 * the listener. Booked rows own a repeating timer that swaps two info lines every two seconds,
 * stopped and started as the row is bound, attached and detached.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class EmployeeBookingCategoryHourAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the same list object as the one passed in, and add, clear and setList change it in
     * place.
     */
    private final List<BookingCategoryHourAdapterItem> mValues;
    private final OnEmployeeBookingCategoryHourListener mListener;

    public EmployeeBookingCategoryHourAdapter(List<BookingCategoryHourAdapterItem> items,
                                              OnEmployeeBookingCategoryHourListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Slot items
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_category_slot, parent, false);
            return new SlotViewHolder(view);
        }
        // Booked items
        else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_category_slot_booked, parent, false);
            return new BookedSlotViewHolder(view);
        }
        // Header items
        else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_category_day_header, parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Assign params
        Context context = holder.itemView.getContext();
        BookingCategoryHourAdapterItem item = mValues.get(position);

        int principalColor = ContextResourceHelper.getPrincipalColor(
                holder.itemView.getContext());
        if (holder.getItemViewType() == 0) {
            // Free slot items must carry a range with booking info, because its colour, duration,
            // price and start are read without checks. An empty range colour falls back to the
            // principal colour.
            int mainColor = TextUtils.isEmpty(item.range.color) ? principalColor
                    : Color.parseColor(item.range.color);

            SlotViewHolder viewHolder = (SlotViewHolder) holder;
            viewHolder.item = item;
            viewHolder.mView.setOnClickListener(v -> mListener.onItemSelected(item));
            // The availability text is a fixed literal here rather than a string resource.
            viewHolder.mTvAvailability.setText("Disponible");
            viewHolder.mTvDuration.setText(item.range.bookingInfo.durationMinutes + " min");
            // A zero unit price leaves the price blank, so a free slot shows only time and
            // duration. Any other value is inserted into the booking_category_price format string.
            if (item.range.bookingInfo.unitPrice.doubleValue() == 0) {
                viewHolder.mTvPrice.setText("");
            } else {
                String priceStr = String.format(context.getString(R.string.booking_category_price),
                        item.range.bookingInfo.unitPrice);
                viewHolder.mTvPrice.setText(priceStr);
            }

            viewHolder.mTvDate.setText(new SimpleDateFormat("HH:mm").format(item.range.start));
            // Any exception while setting the container colour is swallowed, and the row keeps its
            // previous background.
            try {
                viewHolder.mVgSessionsContainer.setBackgroundColor(mainColor);
            } catch (Exception e) {
                // ignored
            }
            // Booked item
        } else if (holder.getItemViewType() == 3) {
            BookedSlotViewHolder viewHolder = (BookedSlotViewHolder) holder;
            int mainColor = TextUtils.isEmpty(item.range.color) ? principalColor
                    : Color.parseColor(item.range.color);
            // The holder's timer is stopped before the row is refilled so it does not toggle over
            // half-updated content. It is started again once all texts are set.
            viewHolder.mBanner.cancel();


            viewHolder.item = item;
            // Each bind resets the cycle so the booked-by line shows and the employee and duration
            // line is hidden.
            viewHolder.mTvAvailability.setVisibility(View.VISIBLE);
            viewHolder.mTvData.setVisibility(View.GONE);
            viewHolder.mView.setOnClickListener(v -> mListener.onItemSelected(item));
            viewHolder.mTvDate.setText(new SimpleDateFormat("HH:mm").format(item.range.start));
            try {
                viewHolder.mVgSessionsContainer.setBackgroundColor(mainColor);
                viewHolder.mVgTimeContainer.setBackgroundColor(mainColor);
            } catch (Exception e) {
                // ignored
            }

            // Name and duration as JOHN DOE · 45m
            if (item.range.employeeName != null) {
                // With employee name x and 45 minutes the text is X · 45m. The dot is at index 2,
                // so the 0.75 size span runs from index 3 to the end at 7, shrinking the space and
                // 45m.
                String text = String.format("%s \u00b7 %dm",
                        item.range.employeeName.toUpperCase(),
                        item.range.bookingInfo.durationMinutes);
                Spannable content = new SpannableString(text);
                content.setSpan(new RelativeSizeSpan(0.75f),
                        text.indexOf("\u00b7") + 1,
                        text.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                viewHolder.mTvData.setText(content);
            } else {
                // Without an employee name only the minutes are shown, for example 45m, with no
                // size span.
                viewHolder.mTvData.setText(
                        String.format("%dm", item.range.bookingInfo.durationMinutes));
            }
            // Booked by user name
            viewHolder.mTvAvailability.setText(
                    String.format(context.getString(R.string.booking_of),
                            item.range.bookingUserName));
            // Restarted only after both lines hold the new item's text, so the first swap shows
            // current data.
            viewHolder.mBanner.start();
        } else {
            // Header rows show only the item's text as the day title.
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            // Day header
            String day = item.text;
            viewHolder.mTvTitle.setText(day);
        }
    }

    @Override
    public int getItemViewType(int position) {
        BookingCategoryHourAdapterItem item = mValues.get(position);
        // header item, status not relevant
        if (item.text != null) {
            return 1;
            // slot item, status relevant
        } else if (item.range != null && item.range.bookingInfo != null
                && item.range.bookingInfo.isBooked) {
            return 3;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public BookingCategoryHourAdapterItem getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Appends one item and notifies only that last position, so existing rows are not rebound.
     */
    public void add(BookingCategoryHourAdapterItem item) {
        mValues.add(item);
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents wholesale and redraws every row, so newItems is expected to be
     * non-null.
     */
    public void setList(List<BookingCategoryHourAdapterItem> newItems) {
        mValues.clear();
        mValues.addAll(newItems);
        notifyDataSetChanged();
    }

    public static class SlotViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final View mVDayLine;
        public final TextView mTvLabelH;
        public BookingCategoryHourAdapterItem item;
        public TextView mTvDate;
        private TextView mTvAvailability, mTvPrice, mTvDuration;
        private ViewGroup mVgSessionsContainer;

        public SlotViewHolder(View view) {
            super(view);
            mView = view;
            mTvAvailability = view.findViewById(
                    R.id.tv_item_booking_category_slot_session_availability);
            mTvPrice = view.findViewById(R.id.tv_item_booking_category_slot_price);
            mTvDuration = view.findViewById(R.id.tv_item_booking_category_slot_duration);
            mVgSessionsContainer = view.findViewById(R.id.la_item_booking_category_slot_container);
            mVDayLine = view.findViewById(R.id.v_item_booking_category_slot_day_line);
            mTvLabelH = view.findViewById(R.id.tv_item_booking_category_slot_h);
            mTvDate = view.findViewById(R.id.tv_item_booking_category_slot_date);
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
     * Holds a booked slot row together with the timer that alternates its availability and data
     * lines.
     */
    public static class BookedSlotViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private TextView mTvAvailability;
        public TextView mTvData;
        private ViewGroup mVgSessionsContainer;
        public BookingCategoryHourAdapterItem item;
        public TextView mTvDate;
        private ViewGroup mVgTimeContainer;
        public CountDownTimer mBanner;

        public BookedSlotViewHolder(View view) {
            super(view);
            mView = view;
            mTvAvailability = view.findViewById(
                    R.id.tv_item_booking_category_slot_session_availability);
            mTvData = view.findViewById(R.id.tv_item_booking_category_slot_session_data);
            mVgSessionsContainer = view.findViewById(R.id.la_item_booking_category_slot_container);
            mTvDate = view.findViewById(R.id.tv_item_booking_category_slot_date);
            mVgTimeContainer = view.findViewById(R.id.la_item_booking_category_slot_time_box);

            // Alternates the two info elements every two seconds
            mBanner = new CountDownTimer(Long.MAX_VALUE, 2000) {
                @Override
                public void onTick(long l) {
                    // If toggling the views throws, the timer cancels itself instead of ticking
                    // on.
                    try {
                        if (mTvAvailability.getVisibility() == View.VISIBLE) {
                            mTvAvailability.setVisibility(View.GONE);
                            mTvData.setVisibility(View.VISIBLE);
                        } else {
                            mTvAvailability.setVisibility(View.VISIBLE);
                            mTvData.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            // The timer runs only while the row is on screen. Attaching cancels before starting so
            // ticks from an earlier start are dropped, and detaching stops it.
            mView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    mBanner.cancel();
                    mBanner.start();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mBanner.cancel();
                }
            });
        }
    }


    // Adapter item
    public static class BookingCategoryHourAdapterItem {
        // Range. Null if text header
        public BookingCategoryHour.AvailableDate.HourRange range;
        // Header text
        public String text;
        public boolean bookableByCustomers;
        public boolean bookableByEmployees;
    }
}
