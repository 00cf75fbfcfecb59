/*
 * Binds PermissionUser records to rows of the item_admin_permission_user layout, one row per
 * request. Each row shows the user's upper-cased name and a date or time range built from
 * fromDateReal and toDateReal. It also shows the user's avatar and an overlay whose tint and icon
 * text follow permissionType. The list is held by reference and changed in place by removeItem,
 * add, clear and setList, each notifying RecyclerView of what changed.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.PermissionUser;

import java.text.SimpleDateFormat;
import java.util.List;

public class PermissionUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<PermissionUser> mValues;
    private final OnPermissionUserFragmentInteractionListener mListener;

    public PermissionUserAdapter(List<PermissionUser> items, OnPermissionUserFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_admin_permission_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ViewHolder mHolder = (ViewHolder) holder;
        // Read straight from the list; position comes from RecyclerView and stays within
        // getItemCount.
        PermissionUser currentPermission = mValues.get(position);
        mHolder.item = currentPermission;

        // user and its fullname must be present; upper-casing uses the default locale.
        mHolder.mTvTitle.setText(currentPermission.user.fullname.toUpperCase());

        Context context = mHolder.itemView.getContext();
        String text;
        // Only the calendar date is compared, so a request inside one day shows its times. For
        // example, 09:00 to 13:00 on one day gives "dd MMM | 09:00 a 13:00", while a request
        // across days shows only "dd MMM - dd MMM".
        String fromDate = new SimpleDateFormat("yyyy-MM-dd").format(currentPermission.fromDateReal);
        String toDate = new SimpleDateFormat("yyyy-MM-dd").format(currentPermission.toDateReal);
        if (fromDate.equals(toDate)) {
            text = String.format("%s | %s a %s",
                    new SimpleDateFormat("dd MMM").format(currentPermission.fromDateReal),
                    new SimpleDateFormat("HH:mm").format(currentPermission.fromDateReal),
                    new SimpleDateFormat("HH:mm").format(currentPermission.toDateReal));
        } else {
            text = String.format("%s - %s",
                    new SimpleDateFormat("dd MMM").format(currentPermission.fromDateReal),
                    new SimpleDateFormat("dd MMM").format(currentPermission.toDateReal));
        }
        mHolder.mTvSubtitle.setText(text);

        // 0 means no icon text. The colour's 0 is a fully transparent ARGB value, so an unmatched
        // type gets an invisible tint and empty icon text.
        int overlayIconResId = 0;

        int color = 0;
        // PersonalDay is matched by a literal string and shares the paid leave icon and colour.
        // The checks stop at the first type that matches, and equals on the constant side also
        // copes with a null permissionType.
        if ("PersonalDay".equals(currentPermission.permissionType)) {
            overlayIconResId = R.string.alert_paid_leave_permission;
            color = ContextCompat.getColor(context, R.color.selected_plp_icon_color);
        } else if (Permission.TYPE_PAID_LEAVE_PERMISSION.equals(currentPermission.permissionType)) {
            overlayIconResId = R.string.alert_paid_leave_permission;
            color = ContextCompat.getColor(context, R.color.selected_plp_icon_color);
        } else if (Permission.TYPE_HOLIDAYS_REQUEST.equals(currentPermission.permissionType)) {
            overlayIconResId = R.string.alert_holidays;
            color = ContextCompat.getColor(context, R.color.selected_holidays_icon_color);
        } else if (Permission.TYPE_TEMPORARY_INCAPACITATION.equals(currentPermission.permissionType)) {
            overlayIconResId = R.string.alert_incapacitation;
            color = ContextCompat.getColor(context, R.color.selected_ti_icon_color);
        } else if (Permission.TYPE_EXTRA_HOURS_COMPENSATION.equals(currentPermission.permissionType)) {
            overlayIconResId = R.string.alert_extra_hours_compensation;
            color = ContextCompat.getColor(context, R.color.charcoal_grey);
        }

        // A single empty state set matches every view state, so the overlay shows this one colour
        // whether pressed, focused or disabled.
        int[][] states = new int[][]{
                new int[]{}
        };
        int[] colors = new int[]{
                color
        };
        ColorStateList list = new ColorStateList(states, colors);
        mHolder.mIvOverlay.setBackgroundTintList(list);

        // Loaded on each bind; Picasso fetches asynchronously and fills the ImageView when ready.
        Picasso.get()
                .load(currentPermission.user.full_avatar_url)
                .into(mHolder.mIvAvatar);

        if (overlayIconResId != 0) {
            // The resource string is parsed as HTML, so entities or markup in it are rendered
            // rather than shown literally.
            mHolder.mTvOverlayIcon.setText(Html.fromHtml(context.getString(overlayIconResId)));
        } else {
            mHolder.mTvOverlayIcon.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public PermissionUser getItem(int position) {
        return mValues.get(position);
    }

    public void removeItem(int position) {
        // position must be inside the list, or List.remove throws IndexOutOfBoundsException.
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    public void add(PermissionUser permissionUser) {
        mValues.add(permissionUser);
        // The appended row sits at the last index, size minus one.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Null empties the list; otherwise the given items are copied into the held list after it is
     * cleared.
     */
    public void setList(List<PermissionUser> permissionUsers) {
        mValues.clear();
        if (permissionUsers != null)
            mValues.addAll(permissionUsers);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once at creation so that binds reuse the references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvTitle;
        public final TextView mTvSubtitle;
        public final ImageView mIvAvatar;
        public final AppCompatImageView mIvOverlay;
        public final TextView mTvOverlayIcon;
        public PermissionUser item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = view.findViewById(R.id.tv_item_admin_permission_user_title);
            mTvSubtitle = view.findViewById(R.id.tv_item_admin_permission_user_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_item_admin_permission_user_avatar);
            mIvOverlay = view.findViewById(R.id.iv_item_admin_permission_user_overlay);
            mTvOverlayIcon = view.findViewById(R.id.tv_item_admin_permission_user_overlay_icon);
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
