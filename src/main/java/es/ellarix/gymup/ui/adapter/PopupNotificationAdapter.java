package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Notification;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

/**
 * Lists every notification and then one footer row with the unread count and a "check all" button.
 * View type 0 is a notification and type 1 is the footer.
 */
public class PopupNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Notification> mValues;
    private final OnPopupNotificationFragmentInteractionListener mListener;
    private int numberOfUnreadNotifications;

    public PopupNotificationAdapter(List<Notification> items, int numberOfUnreadNotifications, OnPopupNotificationFragmentInteractionListener listener) {
        mValues = items;
        this.numberOfUnreadNotifications = numberOfUnreadNotifications;
        mListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than 0 inflates the footer.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_popup_notification, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_popup_notification, parent, false);
            return new PopupNotificationAdapter.FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Type 0 is only returned for positions below mValues.size(), so this get stays in
            // range.
            viewHolder.mItem = mValues.get(position);
            viewHolder.mTitleView.setText(mValues.get(position).modalTitle);
            // The first row has no divider above it.
            viewHolder.mIvDivider.setVisibility(position > 0 ? View.VISIBLE : View.GONE);

            // The divider stays gray at the top and next to any unread (viewed == null) row. It
            // turns white only between two viewed rows. position <= 0 is checked first, so
            // position - 1 never reaches -1.
            if (position <= 0 || mValues.get(position).viewed == null || mValues.get(position-1).viewed == null) {
                ColorStateList colorStateList = ContextResourceHelper.getColorResourceStateList(viewHolder.mView.getContext(), R.color.principalGrayBackground);
                viewHolder.mIvDivider.setBackgroundTintList(colorStateList);
            } else {
                // A single empty state set matches every view state, so the tint is white whatever
                // the state.
                int[][] states = new int[][] {
                        new int[] {},
                };
                int[] colors = new int[] {
                        Color.WHITE,
                };
                ColorStateList whiteTint = new ColorStateList(states, colors);
                viewHolder.mIvDivider.setBackgroundTintList(whiteTint);
            }

            Context context = viewHolder.itemView.getContext();
            int principalColor = ContextResourceHelper.getPrincipalColor(context);

            // With an additional part, both parts are trimmed and joined, so "A " and " B" become
            // "A · B". modalSubtitle must not be null on this branch, because trim() would throw.
            if (viewHolder.mItem.modalSubtitleAdditional == null) {
                viewHolder.mSubtitleView.setText(mValues.get(position).modalSubtitle);
            } else {
                ContextResourceHelper.spanText(context,
                        viewHolder.mSubtitleView,
                        mValues.get(position).modalSubtitle.trim() + " · " + viewHolder.mItem.modalSubtitleAdditional.trim(),
                        new String[]{viewHolder.mItem.modalSubtitleAdditional},
                        "fonts/SourceSansPro-Regular.ttf",
                        "fonts/SourceSansPro-Bold.ttf",
                        0.86f);
            }

            viewHolder.mTimeAgo.setText(String.format(context.getString(R.string.timeAago), viewHolder.mItem.timeAgo));

            // A viewed notification uses a fixed icon color. An unread one uses the principal
            // color.
            viewHolder.mIcon.setTextColor((viewHolder.mItem.viewed != null) ? ContextCompat.getColor(context, R.color.popup_notification_icon_color_viewed) : principalColor);

            // modalIcon must name an existing string resource. Otherwise getIdentifier returns 0
            // and getString(0) throws Resources.NotFoundException.
            if (!TextUtils.isEmpty(viewHolder.mItem.modalIcon)) {
                String iconResourceName = context.getString(context.getResources().getIdentifier(
                        viewHolder.mItem.modalIcon,
                        "string",
                        context.getPackageName()
                ));
                // The resource text is parsed as HTML, so entities in it become characters.
                viewHolder.mIcon.setText(Html.fromHtml(iconResourceName));
            }

            // Reports the item bound to this holder at click time. Nothing happens when there is
            // no listener.
            viewHolder.mView.setOnClickListener(v -> {
                if (null != mListener) {
                    mListener.onItemSelected(viewHolder.mItem);
                }
            });
            // The background always tells viewed and unread rows apart, because both cases are set
            // on every bind.
            viewHolder.itemView.setBackgroundColor(((viewHolder.mItem.viewed != null) ? ContextCompat.getColor(context, R.color.popup_notification_background_viewed) : ContextCompat.getColor(context, R.color.popup_notification_background)));
        } else {
            FooterViewHolder footerViewHolder = (PopupNotificationAdapter.FooterViewHolder) holder;
            Context context = footerViewHolder.itemView.getContext();
            int principalColor = ContextResourceHelper.getPrincipalColor(context);
            footerViewHolder.mBtCheckAll.setBackgroundColor(principalColor);
            footerViewHolder.mBtCheckAll.setOnClickListener(v -> mListener.onCheckAllSelected());
            // When there are no unread notifications, the label uses its own zero-count color.
            footerViewHolder.mTvUnreadNotifications.setTextColor((numberOfUnreadNotifications == 0) ? ContextCompat.getColor(App.getInstance(), R.color.zero_unread_notifications_text_color) : ContextCompat.getColor(App.getInstance(), R.color.unread_notifications_text_color));
            footerViewHolder.mTvNumberOfUnreadNotifications.setTextColor((numberOfUnreadNotifications == 0) ? ContextCompat.getColor(App.getInstance(), R.color.zero_unread_notifications_text_color) : ContextResourceHelper.getPrincipalColor(context));
            footerViewHolder.mTvNumberOfUnreadNotifications.setText(String.valueOf(numberOfUnreadNotifications));
            footerViewHolder.mTvNumberOfUnreadNotifications.setTextColor(principalColor);
        }
}

    // The position after the last notification holds the footer
    @Override
    public int getItemViewType(int position) {
        return (position == mValues.size()) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so the footer is shown even when there are no
        // notifications.
        return mValues.size() + 1;
    }

    /**
     * mItem is replaced on every bind, so the click listener always sees the current notification.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTimeAgo;
        public final TextView mIcon;
        public final TextView mTitleView;
        public final TextView mSubtitleView;
        public final AppCompatImageView mIvDivider;

        public Notification mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTimeAgo = view.findViewById(R.id.tv_ago);
            mIcon = view.findViewById(R.id.tv_popup_icon);
            mTitleView = view.findViewById(R.id.tv_popup_notifications_title);
            mSubtitleView = view.findViewById(R.id.tv_popup_notifications_subtitle);
            mIvDivider = view.findViewById(R.id.iv_popup_notification_item_divider);
        }

        @NonNull
        @Override
        public String toString() {
            // Adds the subtitle text to the default description, which helps tell holders apart in
            // logs.
            return super.toString() + " '" + mSubtitleView.getText() + "'";
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Button mBtCheckAll;
        public final TextView mTvNumberOfUnreadNotifications;
        public final TextView mTvUnreadNotifications;

        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mBtCheckAll = view.findViewById(R.id.bt_popup_notifications_check_all);
            mTvNumberOfUnreadNotifications = view.findViewById(R.id.tv_popup_notifications_unread_notifications_number);
            mTvUnreadNotifications = view.findViewById(R.id.tv_popup_notifications_unread_notifications);
        }
    }
}
