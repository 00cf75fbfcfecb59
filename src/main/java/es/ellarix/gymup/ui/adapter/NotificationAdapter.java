/*
 * Backs a RecyclerView of notifications in which position 0 is a header row and later positions
 * are notification rows, or a single empty-state row when nothing sits past index 0.
 * getItemViewType and getItemCount work out the row kinds from the size of the shared list and the
 * mShowEmpty flag, and the methods that change the list pick the notify call that keeps row counts
 * consistent. Binding styles each row by its viewed state and wires a swipe that slides the row to
 * reveal a delete button. Clicks, fast actions, deletions, header buttons and reaching the last
 * row are reported to the fragment's listener.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Notification;
import es.ellarix.gymup.ui.gesture.SwipeGestureListener;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.Date;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller and this adapter share one list. Index 0 sits
     * under the header row and is never bound as a notification, which is why setList stores null
     * there.
     */
    private final List<Notification> mValues;
    private final OnNotificationFragmentInteractionListener mListener;
    /**
     * Header selector text, set by setTitle and shown only when the header row is next bound.
     */
    private String mTitle;
    private int numberOfUnreadNotifications;

    /**
     * When true and the list holds at most the header slot, getItemCount adds an empty-state row
     * at position 1.
     */
    private boolean mShowEmpty = false;
    /**
     * Drives the header's mark-all-viewed button, which is shown only while this is above zero.
     */
    private int mUnreadNotifications = 0;

    public NotificationAdapter(List<Notification> items, int unreadNotifications, OnNotificationFragmentInteractionListener listener) {
        mValues = items;
        this.numberOfUnreadNotifications = unreadNotifications;
        this.mUnreadNotifications = unreadNotifications;
        mListener = listener;
        mTitle = App.getInstance().getString(R.string.all_f);
    }

    /**
     * Rebinds only the header. The non-null payload lets the default item animator update the
     * existing header holder in place instead of cross-fading a new one.
     */
    public void setUnreadNotifications(int unreadNotifications) {
        this.mUnreadNotifications = unreadNotifications;
        if (mValues.size() > 0) {
            notifyItemChanged(0, new Object());
        }
    }

    /**
     * Only sets the flag: getItemCount changes without any notify call, so the change appears only
     * after the next notify, such as the one in setList or clear.
     */
    public void showEmpty(boolean showEmpty) {
        this.mShowEmpty = showEmpty;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh;
        // Types come from getItemViewType: 0 is a notification row, 1 is the header and anything
        // else is the empty-state row. All three use the same ViewHolder, whose lookups return
        // null for any id a layout lacks.
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            vh = new NotificationAdapter.ViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_notifications, parent, false);
            vh = new NotificationAdapter.ViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.la_notifications_no_notifs, parent, false);
            vh = new NotificationAdapter.ViewHolder(view);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder.getItemViewType() == 0) {
            ViewHolder holder = (ViewHolder) viewHolder;
            // The position indexes mValues directly because index 0 is the header slot.
            holder.item = mValues.get(position);

            holder.mTvTitle.setText(holder.item.title);
            holder.mSeparator.setVisibility(position > 0? View.VISIBLE : View.GONE);
            if (holder.mTvTimeAgo != null) {
                holder.mTvTimeAgo.setText(holder.item.timeAgo);
            }

            holder.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            holder.mLaContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            Context context = holder.itemView.getContext();

            // The width is changed on the existing params object, so it takes effect at the next
            // layout pass. The swipe animations then shift the content by the delete box width.
            ViewGroup.LayoutParams params = holder.mLaContent.getLayoutParams();
            params.width = context.getResources().getDisplayMetrics().widthPixels;

            int primaryColor = ContextResourceHelper.getPrincipalColor(context);

            ColorStateList colorState;
            String notificationIconText;

            // Example: subtitle "Yoga " and additional " Room 2" become "Yoga · Room 2", and the
            // trimmed "Room 2" is passed as the part to style with the second font.
            if (!TextUtils.isEmpty(holder.item.additionalSubtitle)) {
                ContextResourceHelper.spanText(context, holder.mTvSubtitle,
                        holder.item.subtitle.trim() + " " + "\u00b7" + " " + holder.item.additionalSubtitle.trim(),
                        new String[]{holder.item.additionalSubtitle.trim()},
                        "fonts/SourceSansPro-Regular.ttf", "fonts/SourceSansPro-Bold.ttf", 0.86f);
            } else {
                holder.mTvSubtitle.setText(holder.item.subtitle);
            }

            // A non-null viewed date marks the notification as read. Each branch sets the views it
            // touches to a definite state because recycled holders keep the previous row's text,
            // colors and visibility.
            if (holder.item.viewed != null) {
                holder.mTvOverlayIcon.setVisibility(View.VISIBLE);
                holder.mTvTitle.setTextColor(
                        ContextCompat.getColor(context, R.color.item_notification_title_viewed_text_color));
                holder.mTvSubtitle.setTextColor(
                        ContextCompat.getColor(context, R.color.item_notification_subtitle_viewed_text_color));
                holder.mIvStatusIndicator.setVisibility(View.GONE);

                String res = context.getString(R.string.bar_icon_notification);
                holder.mTvOverlayIcon.setText(Html.fromHtml(res));
                holder.mTvOverlayIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.viewed_notification_overlay_icon_text_size));

                // The empty int array matches every view state, so this one entry applies whether
                // the view is pressed, focused or neither.
                int[][] states = new int[][] {
                    new int[] {}
                };

                // A single default state tinted with the primary color
                int[] colors = new int[] {
                    primaryColor
                };

                colorState = new ColorStateList(states, colors);
                holder.mIvOverlay.setBackgroundTintList(colorState);

            } else {
                holder.mTvTitle.setTextColor(
                        ContextCompat.getColor(context, R.color.item_notification_title_unread_text_color));
                holder.mTvSubtitle.setTextColor(
                        ContextCompat.getColor(context, R.color.item_notification_subtitle_unread_text_color));

                holder.mIvStatusIndicator.setVisibility(View.VISIBLE);

                holder.mTvOverlayIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.unread_notification_overlay_icon_text_size));

                // avatarOverlayIcon names a string resource that is looked up at run time. A name
                // with no matching resource makes getIdentifier return 0, and getString then
                // throws.
                if (!TextUtils.isEmpty(holder.item.avatarOverlayIcon)) {
                    notificationIconText = context.getString(context.getResources().getIdentifier(
                            holder.item.avatarOverlayIcon, "string",
                            context.getPackageName()));
                    holder.mTvOverlayIcon.setText(Html.fromHtml(notificationIconText));
                    holder.mTvOverlayIcon.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space reserved.
                    holder.mTvOverlayIcon.setVisibility(View.INVISIBLE);
                }

                // Statuses are matched exactly and case-sensitively. Null or any other value, such
                // as "accepted", leaves the overlay transparent.
                int colorRes = android.R.color.transparent;
                if ("Accepted".equals(holder.item.avatarOverlayIconStatus)) {
                    colorRes = R.color.greenish_teal;
                } else if ("Pending".equals(holder.item.avatarOverlayIconStatus)) {
                    colorRes = R.color.conflict_level_2;
                } else if ("Rejected".equals(holder.item.avatarOverlayIconStatus)) {
                    colorRes = R.color.checkInAlert;
                }
                colorState = ContextResourceHelper.getColorResourceStateList(context, colorRes);
                holder.mIvOverlay.setBackgroundTintList(colorState);
            }

            // An empty URL hides the avatar but keeps its space, so the other row views do not
            // shift.
            if (TextUtils.isEmpty(holder.item.avatarUrl)) {
                holder.mIvAvatar.setVisibility(View.INVISIBLE);
            } else {
                holder.mIvAvatar.setVisibility(View.VISIBLE);
                Picasso.get()
                        .load(holder.item.avatarUrl)
                        .into(holder.mIvAvatar);
            }

            // Only the first fast action is shown. On tablets the label is cut to its first word,
            // so "Join class" becomes "Join".
            if (holder.item.fastActionButtons.size() > 0) {
                Notification.FastActionButton fabAction = holder.item.fastActionButtons.get(0);

                holder.mBtFabNeutral.setBackgroundColor(primaryColor);
                if (context.getResources().getBoolean(R.bool.tablet)) {
                    holder.mBtFabNeutral.setText(fabAction.title.split(" ")[0]);
                } else {
                    holder.mBtFabNeutral.setText(fabAction.title);
                }
                holder.mBtFabNeutral.setVisibility(View.VISIBLE);
                // The lambda reads holder.item when clicked, so it reports the notification bound
                // at that moment.
                holder.mBtFabNeutral.setOnClickListener(v -> mListener.onActionClick(holder.item, holder.item.fastActionButtons.get(0)));
            } else {
                holder.mBtFabNeutral.setVisibility(View.GONE);
            }

            // These optional views may be absent from the inflated layout, so they are
            // null-checked before use.
            if (holder.mTvMoreInfoIcon != null) {
                holder.mTvMoreInfoIcon.setTextColor(primaryColor);

                if (!TextUtils.isEmpty(holder.item.listIcon)) {
                    notificationIconText = context.getString(context.getResources().getIdentifier(
                            holder.item.listIcon, "string",
                            context.getPackageName()));
                    holder.mTvMoreInfoIcon.setText(Html.fromHtml(notificationIconText));
                    holder.mTvMoreInfoIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mTvMoreInfoIcon.setVisibility(View.INVISIBLE);
                }
            }

            if (holder.mTvMoreInfoText != null) {
                holder.mTvMoreInfoText.setText(holder.item.listText);
            }

            // Resets the swipe state because a recycled holder may still show the delete box from
            // an earlier row. clearAnimation drops the offset that fillAfter kept.
            holder.direction = SwipeDirection.RIGHT;
            holder.mBtDelete.setVisibility(View.GONE);
            holder.mLaContent.clearAnimation();
            holder.mLaDelete.clearAnimation();

            // A tap on delete only counts while a left swipe has revealed the box.
            holder.mBtDelete.setOnClickListener(v -> {
                if (holder.direction == SwipeDirection.LEFT) {
                    mListener.onItemRemoved(holder.item);
                }
            });

            // A new listener is made on each bind to capture this holder. Each swipe acts only
            // when it changes direction, so a second swipe the same way does not restart the
            // slide.
            SwipeGestureListener gestureListener = new SwipeGestureListener(holder.itemView.getContext()) {
                @Override
                public void onSwipeLeft() {
                    if (holder.direction != SwipeDirection.LEFT) {
                        holder.direction = SwipeDirection.LEFT;
                        holder.mBtDelete.setVisibility(View.VISIBLE);
                        float width = holder.mLaDelete.getContext().getResources().getDimension(R.dimen.delete_notification_box_width);
                        // Content and delete box share one animation so they slide together by the
                        // delete box width. fillAfter holds them at the end offset.
                        TranslateAnimation animation = new TranslateAnimation(0, -width, 0, 0);
                        animation.setDuration(ViewHolder.DURATION_MILLIS);
                        animation.setFillAfter(true);
                        holder.mLaContent.startAnimation(animation);
                        holder.mLaDelete.startAnimation(animation);
                    }
                }

                @Override
                public void onSwipeRight() {
                    if (holder.direction != SwipeDirection.RIGHT) {
                        holder.direction = SwipeDirection.RIGHT;
                        holder.mBtDelete.setVisibility(View.GONE);
                        float width = holder.mLaDelete.getContext().getResources().getDimension(R.dimen.delete_notification_box_width);
                        // Starts from the shifted offset and slides back to rest.
                        TranslateAnimation animation = new TranslateAnimation(-width, 0, 0, 0);
                        animation.setDuration(ViewHolder.DURATION_MILLIS);
                        animation.setFillAfter(true);
                        holder.mLaContent.startAnimation(animation);
                        holder.mLaDelete.startAnimation(animation);
                    }
                }

                @Override
                public void onClick() {
                    // Guards against a holder that has no bound item.
                    if (holder.item != null) {
                        mListener.onItemSelected(holder.item);
                    }
                }
            };

            float density = context.getResources().getDisplayMetrics().density;
            // Converts 20 dp to pixels, truncated: a density of 2.0 gives 40, and 2.625 gives 52
            // rather than 52.5.
            int swipeDistance = (int) (20 * density);
            gestureListener.setSwipeDistance(swipeDistance);

            // Set on the row and its inner views so a touch landing on any of them reaches the
            // same gesture handling.
            holder.itemView.setOnTouchListener(gestureListener);
            holder.mLaContent.setOnTouchListener(gestureListener);
            holder.mLaContent2.setOnTouchListener(gestureListener);
            holder.mTvTitle.setOnTouchListener(gestureListener);
            holder.mTvSubtitle.setOnTouchListener(gestureListener);

            // Fires on every bind of the last position, so scrolling back to it signals the
            // listener again.
            if (position == getItemCount() - 1) {
                mListener.onLastItemReached();
            }
        } else if (viewHolder.getItemViewType() == 1) {
            View button = viewHolder.itemView.findViewById(R.id.bt_notifications_viewed_all);
            button.setVisibility(View.VISIBLE);
            viewHolder.itemView.findViewById(R.id.bt_notifications_selector_title).setOnClickListener(view -> mListener.onTypeSelectorClick());
            ((TextView) viewHolder.itemView.findViewById(R.id.tv_notifications_selector_title)).setText(mTitle);
            button.setOnClickListener(view -> mListener.onViewedAllClick());
            // Made visible above, but hidden again unless unread notifications remain.
            button.setVisibility(mUnreadNotifications > 0 ? View.VISIBLE : View.GONE);
            // The type selector shows only outside customer mode.
            boolean isAdmin = !SharedPreferencesHelper.isCustomerMode();
            viewHolder.itemView.findViewById(R.id.la_notifications_selector_title).setVisibility(isAdmin? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a notification past the header slot, position 0 is the header (1) and the rest are
        // notification rows (0). Otherwise position 0 is the header and position 1 is the
        // empty-state row (2).
        if(mValues.size() > 1) {
            return  position > 0? 0 : 1;
        }
        return position > 0? 2 : 1;
    }

    @Override
    public int getItemCount() {
        // Examples: [null] with mShowEmpty set gives 1 + 1 = 2 rows, the header and the empty
        // state. [null, A, B] gives 3 rows, and [null] with mShowEmpty unset gives only the
        // header.
        return mValues.size() + (mValues.size() > 1 || !mShowEmpty ? 0 : 1);
    }

    /**
     * Returns null for index 0 after setList.
     */
    public Notification getItem(int position) {
        return mValues.get(position);
    }

    /**
     * When mShowEmpty is set, removing the last notification leaves the row count unchanged, so
     * the position is turned into the empty row instead of being removed. For example, [null, A]
     * minus index 1 gives [null], and the count stays 2.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        if (mShowEmpty && mValues.size() == 1) {
            notifyItemChanged(position);
        } else {
            notifyItemRemoved(position);
        }
    }

    /**
     * The reverse of removeItem: [null] with mShowEmpty set already shows 2 rows, so adding A
     * turns the empty row at position 1 into a notification row.
     */
    public void add(Notification item) {
        mValues.add(item);
        if (mShowEmpty && mValues.size() == 2) {
            notifyItemChanged(1);
        } else {
            notifyItemInserted(mValues.size() - 1);
        }
    }

    /**
     * Also drops the header slot. With mShowEmpty set, one row remains: the header at position 0.
     */
    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Refills the shared list itself and turns on the empty-state row.
     */
    public void setList(List<Notification> items) {
        mShowEmpty = true;
        mValues.clear();
        mValues.add(null); // Placeholder for the header row at position 0
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    public void setViewed(Notification notification) {
        // Matched with equals. A notification that is not in the list gives -1, and get then
        // throws.
        int index = mValues.indexOf(notification);
        mValues.get(index).viewed = new Date();
        notifyItemChanged(index);
    }
    public void setTitle(String title) {
        // Upper-cased in the default locale, and a null title throws. There is no notify here, so
        // the header shows the new title on its next bind.
        mTitle = title.toUpperCase();
    }

    /**
     * LEFT means the delete box is revealed, and RIGHT means the row is at rest.
     */
    public enum SwipeDirection {
        LEFT, RIGHT;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Duration of both slide animations.
         */
        public static final int DURATION_MILLIS = 250;

        public final View mView;
        public final View mSeparator;
        public final TextView mTvTitle;
        public final TextView mTvSubtitle;
        public final ImageView mIvAvatar;
        public final AppCompatImageView mIvOverlay;
        public final TextView mTvOverlayIcon;
        public final Button mBtFabNeutral;
        private final TextView mTvMoreInfoIcon;
        public final TextView mTvTimeAgo;
        private final TextView mTvMoreInfoText;
        private final ViewGroup mLaContent;
        private final ViewGroup mLaContent2;
        private final ViewGroup mLaDelete;
        private final Button mBtDelete;
        private final AppCompatImageView mIvStatusIndicator;

        /**
         * The notification last bound here; the click and swipe listeners read it when the event
         * happens.
         */
        public Notification item;
        /**
         * Current swipe state, reset to RIGHT on each bind.
         */
        public SwipeDirection direction = SwipeDirection.RIGHT;

        /**
         * Looks up every item view whichever layout was inflated, so header and empty-state
         * holders hold nulls for ids their layouts lack.
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSeparator = view.findViewById(R.id.v_notification_divider);
            mTvTitle = view.findViewById(R.id.tv_notification_item_title);
            mTvSubtitle = view.findViewById(R.id.tv_notification_item_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_notification_item_avatar);
            mIvOverlay = view.findViewById(R.id.iv_notification_item_overlay);
            mTvOverlayIcon = view.findViewById(R.id.tv_notification_item_overlay_icon);
            mBtFabNeutral = view.findViewById(R.id.bt_notification_item_fab_neutral);
            mTvMoreInfoIcon = view.findViewById(R.id.tv_notification_item_more_info_icon);
            mTvTimeAgo = view.findViewById(R.id.tv_notification_item_time_ago);
            mTvMoreInfoText = view.findViewById(R.id.tv_notification_item_more_info_text);
            mLaContent = view.findViewById(R.id.la_notification_content);
            mLaContent2 = view.findViewById(R.id.la_notification_content2);
            mLaDelete = view.findViewById(R.id.la_delete_notification);
            mBtDelete = view.findViewById(R.id.bt_item_notification_delete);
            mIvStatusIndicator = view.findViewById(R.id.iv_notification_item_status_indicator);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }
    }
}
