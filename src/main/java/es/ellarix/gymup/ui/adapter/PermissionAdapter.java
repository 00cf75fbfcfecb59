/*
 * Binds a list of Permission records to rows of the item_permission layout, all belonging to one
 * user. setList replaces the rows and stores the User whose name and avatar the rows show.
 * removeItem, add and clear change only the list and notify RecyclerView of the affected range.
 * onBindViewHolder builds each row's title, date range, tints, overlay icon text, message panel
 * and document area from the permission's type checks and its numeric status. Clicks on the
 * documents icon, the report button and the header go to the listener. When a row has documents, a
 * global-layout listener stored on the holder keeps the icon and content columns at the same
 * height.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.text.SimpleDateFormat;
import java.util.List;

public class PermissionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept as passed in, not copied, so removeItem, add, clear and setList change the caller's
     * list in place.
     */
    private final List<Permission> mValues;
    private final OnPermissionFragmentInteractionListener mListener;
    /**
     * Set only by setList. Every bind reads full_avatar_url, and temporary incapacitation rows
     * also read fullname, so setList has to run before any row is bound.
     */
    private User mUser;

    public PermissionAdapter(List<Permission> values, OnPermissionFragmentInteractionListener listener) {
        mValues = values;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent is still
        // passed so the layout's XML params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_permission, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        final ViewHolder mHolder = (ViewHolder) holder;
        final Context context = mHolder.itemView.getContext();
        // Stored on the holder so the click lambdas below read mHolder.item at tap time and get
        // whatever permission is bound then, even after the view is reused.
        mHolder.item = mValues.get(position);

        String title;
        // Defaults for a permission that matches none of the type checks: empty label, empty icon
        // text and a teal button tint.
        String permissionText = "";
        String permissionTextMin = "";
        int permissionColor = R.color.greenish_teal;
        // The checks run in this order and the first match wins. For example, a holidays request
        // gets the holidays label, the photo_holidays icon text and selected_holidays_icon_color.
        // Paid leave and personal days share icon text and colour and differ only in label.
        if (mHolder.item.isHolidaysRequest()) {
            permissionText = context.getString(R.string.holidays);
            permissionTextMin = context.getString(R.string.permissions_icon_photo_holidays);
            permissionColor = R.color.selected_holidays_icon_color;
        } else if (mHolder.item.isPaidLeavePermission()) {
            permissionText = context.getString(R.string.paid_leave_permissions);
            permissionTextMin = context.getString(R.string.permissions_icon_home_paid_leave);
            permissionColor = R.color.greenish_teal;
        } else if (mHolder.item.isPersonalDayPermission()) {
            permissionText = context.getString(R.string.personal_days);
            permissionTextMin = context.getString(R.string.permissions_icon_home_paid_leave);
            permissionColor = R.color.greenish_teal;
        } else if (mHolder.item.isTemporaryIncapacitation()) {
            permissionText = context.getString(R.string.temporary_incapacitations);
            permissionTextMin = context.getString(R.string.permissions_icon_photo_it);
            permissionColor = R.color.rosy_pink;
        } else if (mHolder.item.isExtraHoursCompensation()) {
            permissionText = context.getString(R.string.free_hours_request);
            permissionTextMin = context.getString(R.string.alert_extra_hours_compensation);
            permissionColor = R.color.extra_hour_compensation_color;
        }

        // Centralized style application
        ContextResourceHelper.prepareCustomButton(context, mHolder.mBtGenerateReport);
        // Applied after prepareCustomButton, so the per-type colour is the last tint set on the
        // report button.
        mHolder.mBtGenerateReport.setBackgroundTintList(ContextResourceHelper.getColorResourceStateList(context, permissionColor));

        // Temporary incapacitation ignores status and puts the user's full name in its template.
        // Other types fill a status template with permissionText: status 1 on a holidays row fills
        // the approved template with the holidays label. Any status outside 0 to 3 leaves the
        // title empty.
        if (mHolder.item.isTemporaryIncapacitation()) {
            title = String.format(context.getString(R.string.temporary_incapacitation_title),
                    mUser.fullname);
        } else {
            if (mHolder.item.status == 0)
                title = String.format(context.getString(R.string.permission_request_pending),
                        permissionText);
            else if (mHolder.item.status == 1)
                title = String.format(context.getString(R.string.permission_request_approved),
                        permissionText);
            else if (mHolder.item.status == 2)
                title = String.format(context.getString(R.string.permission_request_denied),
                        permissionText);
            else if (mHolder.item.status == 3)
                title = String.format(context.getString(R.string.permission_request_cancelled),
                        permissionText);
            else
                title = "";
        }

        mHolder.mTvTitle.setText(title);

        // Set documents Icon
        mHolder.mIvDocuments.setVisibility(mHolder.item.documents == null || mHolder.item.documents.size() <= 0 ?
                View.GONE : View.VISIBLE);

        // Reattached on every bind; when there are no documents the icon is GONE and cannot be
        // tapped.
        mHolder.mIvDocuments.setOnClickListener(v -> {
            mListener.onDownloadDocuments(mHolder.item);
        });

        // Only day and month are shown, formatted with the default locale and time zone.
        mHolder.mTvRequestTime.setText(new SimpleDateFormat("dd/MM")
                .format(mHolder.item.requested));

        // The two strings are compared, not the dates. So "05 March" to "05 March" becomes one
        // date, while 05 to 07 March gives "05 March - 07 March". Years are not part of the
        // comparison.
        String fromDate = new SimpleDateFormat("dd MMMM").format(mHolder.item.from);
        String toDate = new SimpleDateFormat("dd MMMM").format(mHolder.item.to);
        String subtitle2;
        if (fromDate.equals(toDate))
            subtitle2 = fromDate;
        else
            subtitle2 = String.format("%s - %s", fromDate, toDate);

        // Set affected text
        String affectedText = mHolder.item.affectedText;

        // The reasons line appears only for paid leave or temporary incapacitation with non-empty
        // requestReasons. Otherwise it is hidden and its text cleared, so a reused view shows no
        // stale reasons.
        if ((mHolder.item.isPaidLeavePermission() || mHolder.item.isTemporaryIncapacitation())
                && !TextUtils.isEmpty(mHolder.item.requestReasons)) {
            mHolder.mTvSubtitle2.setVisibility(View.VISIBLE);
            mHolder.mTvSubtitle2.setText(mHolder.item.requestReasons);
        } else {
            mHolder.mTvSubtitle2.setVisibility(View.GONE);
            mHolder.mTvSubtitle2.setText("");
        }

        // With no affected text, the subtitle is just the date range and carries no spans.
        if (TextUtils.isEmpty(affectedText)) {
            mHolder.mTvSubtitle.setText(subtitle2);
        } else {
            // A single-date permission that reports 0 consumed days is shown as 1, which picks the
            // singular template. So from equal to to with numDays 0 formats the one-day string
            // with 1; 3 days uses the plural string with 3.
            Integer numDays = mHolder.item.daysConsumedByPermission;
            if (fromDate.equals(toDate) && numDays == 0)
                numDays = 1;
            String partialTitle = String.format(context.getString(numDays == 1
                    ? R.string.affected_days_sessions_and_journeys_one_day
                    : R.string.affected_days_sessions_and_journeys), numDays, affectedText);

            // For example, "05 March · <partialTitle>". getSpannableString gets the whole text
            // plus the part to emphasise, and the first "·" then gets its own colour and font.
            subtitle2 = String.format("%s · %s", subtitle2, partialTitle);
            Spannable spannableString = ContextResourceHelper.getSpannableString(context,
                    subtitle2,
                    partialTitle);
            // The span covers only the one separator character at the first "·".
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator)),
                    subtitle2.indexOf("·"),
                    subtitle2.indexOf("·") + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Loaded from the app's assets each time this branch runs.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Black.ttf");
            // EXCLUSIVE_INCLUSIVE would extend the font to text inserted right after the dot. The
            // string is not edited after this, so only the dot is affected.
            spannableString.setSpan(new CustomTypefaceSpan("", font),
                    subtitle2.indexOf("·"),
                    subtitle2.indexOf("·") + 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            mHolder.mTvSubtitle.setText(spannableString);
        }

        // Always made visible; a type with no match shows the empty default text.
        mHolder.mTvOverlayIcon.setVisibility(View.VISIBLE);
        mHolder.mTvOverlayIcon.setText(permissionTextMin);

        // Temporary incapacitation takes precedence over status. Statuses 1, 0, 2 and 3 (the
        // approved, pending, denied and cancelled title templates) each get their own colour, and
        // any other status keeps the teal default.
        int overColor = R.color.greenish_teal;
        if (mHolder.item.isTemporaryIncapacitation()) {
            overColor = R.color.rosy_pink;
        } else if (mHolder.item.status == 1) {
            overColor = R.color.greenish_teal;
        } else if (mHolder.item.status == 0) {
            overColor = R.color.conflict_level_2;
        } else if (mHolder.item.status == 2) {
            overColor = R.color.checkInAlert;
        } else if (mHolder.item.status == 3) {
            overColor = R.color.overlay_cancelled_color;
        }

        // The overlay carries the status tint, while the report button above carries the type
        // tint.
        ColorStateList list = ContextResourceHelper.getColorResourceStateList(context, overColor);
        mHolder.mIvOverlay.setBackgroundTintList(list);

        // INVISIBLE rather than GONE keeps the avatar's space, so rows without an avatar keep the
        // same layout. Picasso loads the image asynchronously into the view.
        if (TextUtils.isEmpty(mUser.full_avatar_url)) {
            mHolder.mIvAvatar.setVisibility(View.INVISIBLE);
        } else {
            mHolder.mIvAvatar.setVisibility(View.VISIBLE);
            Picasso.get()
                    .load(mUser.full_avatar_url)
                    .into(mHolder.mIvAvatar);
        }

        // Centralized style application
        ContextResourceHelper.prepareCustomButton(context, mHolder.mBtCheckMessage);
        ContextResourceHelper.prepareCustomButton(context, mHolder.mBtHideMessage);

        // Report Btn
        mHolder.mBtGenerateReport.setVisibility(mHolder.item.status == 1
                        && (mHolder.item.isHolidaysRequest()
                        || mHolder.item.isPersonalDayPermission())
                ? View.VISIBLE
                : View.GONE);
        // The report button is visible only for status 1 holidays or personal-day rows. The click
        // reports the item bound at tap time.
        mHolder.mBtGenerateReport.setOnClickListener(v -> {
            mListener.onGenerateReport(mHolder.item);
        });

        // Set Message
        String permissionMessage = mHolder.item.reasons;
        // The check-message button shows only on status 2 rows that have non-empty reasons and an
        // authorizator. The panel is hidden on every bind, so a reused view always starts
        // collapsed.
        mHolder.mBtCheckMessage.setVisibility(mHolder.item.status == 2 && !TextUtils.isEmpty(permissionMessage)
                && mHolder.item.authorizator != null ? View.VISIBLE : View.GONE);
        mHolder.mLaMessage.setVisibility(View.GONE);
        // The title and text are filled whenever reasons and an authorizator exist, whatever the
        // status; the panel only becomes visible through the check button.
        if (!TextUtils.isEmpty(permissionMessage) && mHolder.item.authorizator != null) {
            mHolder.mTvMessageText.setText(permissionMessage);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm'h'");
            String dateTime = simpleDateFormat.format(mHolder.item.authorizatedAt);
            // The authorizator name is upper-cased and followed by the "dd/MM/yyyy - HH:mm'h'"
            // stamp and a trailing space. The emphasised part runs from the start through the
            // first "-".
            String partialMessageTitle = String.format("%s · %s ", mHolder.item.authorizator.toUpperCase(), dateTime);
            Spannable spannableMessageTitle = ContextResourceHelper.getSpannableString(context,
                    partialMessageTitle,
                    partialMessageTitle.substring(0, partialMessageTitle.indexOf("-") + 1));

            // The dot gets the separator colour, and the range from just after the dot to the end
            // gets the datetime colour; the two ranges do not overlap.
            spannableMessageTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator)),
                    partialMessageTitle.indexOf("·"),
                    partialMessageTitle.indexOf("·") + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableMessageTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.permission_message_datetime_text_color)),
                    partialMessageTitle.indexOf("·") + 1,
                    partialMessageTitle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/SourceSansPro-Black.ttf");
            spannableMessageTitle.setSpan(new CustomTypefaceSpan("", font),
                    partialMessageTitle.indexOf("·"),
                    partialMessageTitle.indexOf("·") + 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            mHolder.mTvMessageTitle.setText(spannableMessageTitle);
        }
        // Show and hide swap the message panel and the check button, so only one of them is
        // visible after either tap.
        mHolder.mBtCheckMessage.setOnClickListener(v -> {
            mHolder.mLaMessage.setVisibility(View.VISIBLE);
            mHolder.mBtCheckMessage.setVisibility(View.GONE);
        });
        mHolder.mBtHideMessage.setOnClickListener(v -> {
            mHolder.mLaMessage.setVisibility(View.GONE);
            mHolder.mBtCheckMessage.setVisibility(View.VISIBLE);
        });

        // The whole header reports the bound item as selected.
        mHolder.mLaHeader.setOnClickListener(v -> {
            mListener.onItemSelected(mHolder.item);
        });

        // Documents
        if (mHolder.item.documents != null && mHolder.item.documents.size() > 0) {
            mHolder.mLaDocuments.setVisibility(View.VISIBLE);
            mHolder.mLaNoDocuments.setVisibility(View.GONE);
            // Makes the icon column and the content column the same height, never less than
            // min_permission_avatar_height. The measured height is only known after layout. The
            // listener runs on every global layout pass of the tree and sets the heights only when
            // they change, so a pass does not ask for another.
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Every bind stores its new listener in mLayoutListener. A listener left on
                    // this reused view by an earlier bind finds it is no longer current and
                    // unregisters itself on its next callback.
                    if (mHolder.mLayoutListener != this) {
                        mHolder.mLaIcons.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        return;
                    }
                    // getDimension returns pixels. A measured icon column of 40px with a 64px
                    // minimum gives 64 for both columns; 90px gives 90.
                    int finalHeight = (int) Math.max(mHolder.mLaIcons.getHeight(),
                            context.getResources().getDimension(R.dimen.min_permission_avatar_height));
                    ViewGroup.LayoutParams lp = mHolder.mLaIcons.getLayoutParams();
                    if (lp.height == finalHeight) return;
                    lp.height = finalHeight;
                    mHolder.mLaIcons.setLayoutParams(lp);

                    lp = mHolder.mLaContent.getLayoutParams();
                    lp.height = finalHeight;
                    mHolder.mLaContent.setLayoutParams(lp);
                }
            };
            mHolder.mLayoutListener = layoutListener;
            mHolder.mLaIcons.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else {
            // Clearing the field makes any listener left from an earlier bind remove itself on its
            // next callback; heights it already set are not reset here.
            mHolder.mLayoutListener = null;
            mHolder.mLaNoDocuments.setVisibility(View.VISIBLE);
            mHolder.mLaDocuments.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Permission getItem(int position) {
        return mValues.get(position);
    }

    /**
     * position must be inside the list, or List.remove throws IndexOutOfBoundsException;
     * notifyItemRemoved lets RecyclerView animate only that row.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    public void add(Permission permission) {
        mValues.add(permission);
        // After appending, the new row is the last index, size minus one.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * The held list is cleared before addAll, so passing the adapter's own list would leave it
     * empty. items must not be null.
     */
    public void setList(List<Permission> items, User user) {
        mValues.clear();
        mUser = user;
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once at creation so that binds reuse the references.
     * mLayoutListener records the listener the most recent bind installed, or null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvTitle;
        public final TextView mTvSubtitle;
        public final ImageView mIvAvatar;
        public final AppCompatImageView mIvOverlay;
        public final TextView mTvOverlayIcon;
        public final TextView mTvRequestTime;
        public final ViewGroup mLaHeader;
        public ViewGroup mLaContent;
        public Permission item;
        public CustomButton mBtGenerateReport;
        public ImageView mIvDocuments;
        private final ViewGroup mLaMessage;
        public final CustomButton mBtCheckMessage;
        public TextView mTvSubtitle2;
        public ViewGroup mLaText;
        public ViewGroup mLaIcons;
        public ViewGroup mLaDocuments;
        private ViewGroup mLaNoDocuments;
        ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

        // Message
        public CustomButton mBtHideMessage;
        public TextView mTvMessageTitle;
        public TextView mTvMessageText;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = view.findViewById(R.id.tv_permission_item_title);
            mTvSubtitle = view.findViewById(R.id.tv_permission_item_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_permission_item_avatar);
            mIvOverlay = view.findViewById(R.id.iv_permission_item_overlay);
            mTvOverlayIcon = view.findViewById(R.id.tv_permission_item_overlay_icon);
            mBtCheckMessage = view.findViewById(R.id.bt_permission_item_check_message);
            mTvRequestTime = view.findViewById(R.id.tv_permission_item_request_time);
            mLaMessage = view.findViewById(R.id.la_permission_item_message);
            mBtHideMessage = view.findViewById(R.id.bt_permission_item_hide_message);
            mTvMessageTitle = view.findViewById(R.id.tv_permission_item_message_title);
            mTvMessageText = view.findViewById(R.id.tv_permission_item_message_subtitle);
            mLaHeader = view.findViewById(R.id.la_permission_item_header);
            mBtGenerateReport = view.findViewById(R.id.bt_permission_item_generate_report);
            mIvDocuments = view.findViewById(R.id.iv_permission_item_documents);
            mTvSubtitle2 = view.findViewById(R.id.tv_permission_item_subtitle2);
            mLaText = view.findViewById(R.id.la_permissions_text);
            mLaIcons = view.findViewById(R.id.la_permission_item_avatar);
            mLaContent = view.findViewById(R.id.la_permission_item_content);
            mLaDocuments = view.findViewById(R.id.la_permission_item_documents);
            mLaNoDocuments = view.findViewById(R.id.la_permission_item_no_documents);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }
    }

    /**
     * Every row has the same view type, so any holder can be reused for any position.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
