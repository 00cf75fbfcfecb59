/*
 * Shows booking categories as cards, each with up to three actions, hours, services and create
 * match, whose visibility follows the category's flags. onBindViewHolder tints the line, labels
 * and action icons with the category's color, falling back to the principal color, and loads the
 * category image with Picasso. Each action tap hands the holder's current category to the
 * listener. setList refills the adapter's own list and redraws every row.
 */
package es.ellarix.gymup.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class BookingCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so setList changes the caller's list object.
     */
    private final List<BookingCategory> mValues;
    private final OnBookingCategorySelectorListener mListener;
    public BookingCategoryAdapter(
            List<BookingCategory> items,
            OnBookingCategorySelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public BookingCategory getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_booking_category, parent, false);
        // There is a single row type, so viewType is not checked.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ViewHolder holder1 = (ViewHolder) holder;
        BookingCategory item = mValues.get(position);
        holder1.mVgHours.setVisibility(item.allow_booking_hours ? View.VISIBLE : View.GONE);
        // The services action needs both the flag and at least one service. Because && stops
        // early, services is read only when the flag is set.
        holder1.mVgService.setVisibility(item.allow_booking_services && item.services.size() > 0 ? View.VISIBLE : View.GONE);
        holder1.mVgCreateMatch.setVisibility(item.allow_self_organized_games ? View.VISIBLE : View.GONE);
        holder1.mItem = mValues.get(position);
        holder.itemView.setSelected(true);
        holder1.mTvName.setText(item.name);
        // A null or empty color uses the principal color. Any other value goes to
        // Color.parseColor, which throws IllegalArgumentException for a string it can't parse, and
        // nothing here catches it.
        int currentColor = TextUtils.isEmpty(item.color) ? ContextResourceHelper.getPrincipalColor(holder.itemView.getContext()) : Color.parseColor(item.color);
        holder1.mVLine.setBackgroundColor(currentColor);
        holder1.mTvHoursLabel.setTextColor(currentColor);
        holder1.mTvCreateMatchLabel.setTextColor(currentColor);
        holder1.mTvServiceLabel.setTextColor(currentColor);
        holder1.mTvHoursIcon.setImageTintList(ContextResourceHelper.getColorStateList(currentColor));
        holder1.mTvServiceIcon.setImageTintList(ContextResourceHelper.getColorStateList(currentColor));
        holder1.mTvCreateMatchIcon.setImageTintList(ContextResourceHelper.getColorStateList(currentColor));
        // Picasso shows the default category image while loading and when loading fails.
        Picasso.get().load(item.image_url)
                .placeholder(R.drawable.booking_category_default_image)
                .error(R.drawable.booking_category_default_image)
                .into(holder1.mIvImage);
        // The listeners read holder1.mItem when tapped, not when bound, so a recycled row reports
        // the category it currently shows.
        holder1.mVgCreateMatch.setOnClickListener(v -> mListener.onCreateMatchClick(holder1.mItem));
        holder1.mVgService.setOnClickListener(v -> mListener.onServicesClick(holder1.mItem));
        holder1.mVgHours.setOnClickListener(v -> mListener.onHoursClick(holder1.mItem));
    }

    public void setList(List<BookingCategory> list) {
        // When the adapter's own list is passed in, it is neither cleared nor copied, so its rows
        // are kept once. A null list leaves the adapter empty.
        if (mValues != list) {
            mValues.clear();
        }
        if (list != null && mValues != list) {
            mValues.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Declared as a non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final ViewGroup mVgService;
        public final ViewGroup mVgCreateMatch;
        public final ViewGroup mVgHours;
        public final View mVLine;
        public final TextView mTvServiceLabel;
        public final ImageView mTvServiceIcon;
        public final TextView mTvCreateMatchLabel;
        public final ImageView mTvCreateMatchIcon;
        public final TextView mTvHoursLabel;
        public final ImageView mTvHoursIcon;
        public final ImageView mIvImage;

        public BookingCategory mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvName = view.findViewById(R.id.tv_item_booking_category_name);
            mVgService = view.findViewById(R.id.vg_item_booking_category_service);
            mVgCreateMatch = view.findViewById(R.id.vg_item_booking_category_create_match);
            mVgHours = view.findViewById(R.id.vg_item_booking_category_hours);
            mVLine = view.findViewById(R.id.v_item_booking_category_line);
            mTvServiceLabel = view.findViewById(R.id.tv_item_booking_category_services_label);
            mTvServiceIcon = view.findViewById(R.id.iv_item_booking_category_services_icon);
            mTvCreateMatchLabel = view.findViewById(R.id.tv_item_booking_category_create_match_label);
            mTvCreateMatchIcon = view.findViewById(R.id.iv_item_booking_category_create_match_icon);
            mTvHoursLabel = view.findViewById(R.id.tv_item_booking_category_hours_label);
            mTvHoursIcon = view.findViewById(R.id.iv_item_booking_category_hours_icon);
            mIvImage = view.findViewById(R.id.iv_item_booking_category_image);
        }
    }
}
