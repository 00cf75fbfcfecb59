/*
 * Turns a list of Permission records into admin list rows. Each row shows a title and icon chosen
 * by the permission's type, a date-range subtitle and an avatar. Action buttons appear or hide
 * according to the permission's status and type. Rows come from one layout, and the ViewHolder
 * looks up their views once. Each bind resets every conditional view, so a recycled row keeps
 * nothing from its previous item. Clicks go to the OnAdminPermissionFragmentInteractionListener
 * with the bound Permission. The list given to the constructor is the list that removeItem, add,
 * clear and setList change in place, each followed by the matching RecyclerView notification.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Basic adapter for es.ellarix.gymup.model.Permission list.
 */
public class AdminPermissionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so the caller and this adapter's mutators work on the same list object.
     */
    private final List<Permission> mValues;
    private final OnAdminPermissionFragmentInteractionListener mListener;
    /**
     * Stays false if reading preferences throws. Then accept/deny is hidden on the current user's
     * own pending requests.
     */
    private boolean mAcceptOwnPermissions = false;
    /**
     * Compared with permission.user.id when deciding whether to show accept/deny. Stays 0 if the
     * preference read throws.
     */
    private long mCurrentUserId;
    /**
     * Assigned by setList, then replaced with the bound permission's user on every bind. Title and
     * avatar therefore always use the current row's user.
     */
    private User mUser;
	
	public AdminPermissionAdapter( List<Permission> items, OnAdminPermissionFragmentInteractionListener listener) {
		mValues = items;
		mListener = listener;

        // Both reads share one try block. If the first read throws, the second is skipped and the
        // defaults stay in place.
        try {
            mAcceptOwnPermissions = SharedPreferencesHelper.acceptOwnPermissions();
            mCurrentUserId = SharedPreferencesHelper.getUserId();
        }catch (Exception exception){}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // Passing the parent with attachToRoot false applies the item layout's params, while
        // RecyclerView still attaches the view itself.
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_admin_permission, parent, false );
        // viewType is not used here because getItemViewType returns one constant.
        return new ViewHolder( view );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {

        // The cast holds because onCreateViewHolder creates only this ViewHolder type.
        final ViewHolder viewHolder = (ViewHolder)holder;
		Context context = viewHolder.itemView.getContext();
        final Permission permission = mValues.get( position );
        mUser = permission.user;

        viewHolder.item = permission;

        // Both stay empty if the permission matches none of the five type checks. The result is a
        // blank overlay icon and an empty name in the status title.
        String overlayIcon = "",
                permissionName = "";
        // The first matching type check wins. This color only tints the report button; the overlay
        // color is chosen again further down.
        @ColorRes int iconColor = R.color.greenish_teal;
        
        viewHolder.mLaMessageSent.setVisibility(View.GONE);

        if (permission.isHolidaysRequest()){
            permissionName = context.getString(R.string.holidays);
            overlayIcon = context.getString(R.string.permissions_icon_photo_holidays);
            iconColor = R.color.selected_holidays_icon_color;
        }else if (permission.isPaidLeavePermission()){
            permissionName = context.getString(R.string.paid_leave_permissions);
            overlayIcon = context.getString(R.string.permissions_icon_home_paid_leave);
            iconColor = R.color.greenish_teal;
        }else if (permission.isPersonalDayPermission()){
            permissionName = context.getString(R.string.personal_days);
            overlayIcon = context.getString(R.string.permissions_icon_home_paid_leave);
            iconColor = R.color.greenish_teal;
        }else if (permission.isTemporaryIncapacitation()){
            permissionName = context.getString(R.string.temporary_incapacitations);
            overlayIcon = context.getString(R.string.permissions_icon_photo_it);
            iconColor = R.color.rosy_pink;
        }else if (permission.isExtraHoursCompensation()){
            permissionName = context.getString(R.string.free_hours_request);
            overlayIcon = context.getString(R.string.alert_extra_hours_compensation);
            iconColor = R.color.extra_hour_compensation_color;
        }

        // The tint comes from the type chain above, e.g. selected_holidays_icon_color for a
        // holidays request.
        ContextResourceHelper.prepareCustomButton(context, viewHolder.mBtGenerateReport);
            viewHolder.mBtGenerateReport.setBackgroundTintList(
                    ContextResourceHelper.getColorResourceStateList(context, iconColor));

        // A temporary incapacitation always uses its own template filled with the user's name.
        // Other permissions fill the template for status 0, 1, 2 or 3 with the type name, and any
        // other status gives an empty string.
        String title = permission.isTemporaryIncapacitation() ?
                String.format(context.getString(R.string.temporary_incapacitation_title), mUser.fullname) :
                permission.status == 0 ?
                        String.format(context.getString(R.string.permission_request_pending), permissionName) :
                        permission.status == 1 ?
                                String.format(context.getString(R.string.permission_request_approved), permissionName) :
                                permission.status == 2 ?
                                        String.format(context.getString(R.string.permission_request_denied), permissionName) :
                                        permission.status == 3 ?
                                                String.format(context.getString(R.string.permission_request_cancelled), permissionName) :
                                                "";
        // Every title, including the empty one, gets ": " plus the upper-cased full name, so
        // mUser.fullname must not be null.
        title = String.format("%s: %s", title,mUser.fullname.toUpperCase());

        viewHolder.mTvTitle.setText(title);

        // Conditional controls are reset before the status rules below because a recycled holder
        // keeps its last visibility.
        viewHolder.mLaMessageSent.setVisibility(View.GONE);
        viewHolder.mLaAcceptDeny.setVisibility(View.GONE);
        viewHolder.mBtExtendPermission.setVisibility(View.GONE);
        // Listeners are set on every bind so each lambda captures the permission now bound, not a
        // previous row's.
        viewHolder.mBtExtendPermission.setOnClickListener(view -> {
            mListener.onExtendPermission(permission);
        });

        // A pending request shows accept/deny unless it belongs to the current user and own
        // acceptance is off. Example: current user 7 with the flag false sees no buttons on user
        // 7's request but sees them on user 9's.
        if (permission.status == 0 &&
                (mAcceptOwnPermissions || permission.user.id != mCurrentUserId))
            viewHolder.mLaAcceptDeny.setVisibility(View.VISIBLE);

        // Extension is offered only for approved temporary incapacitations.
        if (permission.status == 1 && permission.isTemporaryIncapacitation())
            viewHolder.mBtExtendPermission.setVisibility(View.VISIBLE);

        // For status 2, stored reasons show the sent-message layout. Without reasons, the send
        // button appears instead. Any other status hides both.
        if (permission.status == 2){
            if (!TextUtils.isEmpty(permission.reasons)){
                viewHolder.mLaMessageSent.setVisibility(View.VISIBLE);
                viewHolder.mBtSendMessage.setVisibility(View.GONE);
            }else{
                viewHolder.mLaMessageSent.setVisibility(View.GONE);
                viewHolder.mBtSendMessage.setVisibility(View.VISIBLE);
            }
        }else{
            viewHolder.mLaMessageSent.setVisibility(View.GONE);
            viewHolder.mBtSendMessage.setVisibility(View.GONE);
        }

        // A null or empty documents list hides the download icon; the same test drives the
        // documents layouts below.
        viewHolder.mIvDocuments.setVisibility( permission.documents != null && permission.documents.size() > 0 ?
                View.VISIBLE : View.GONE );
        viewHolder.mIvDocuments.setOnClickListener( view -> {
            mListener.onDownloadDocuments(permission);
        });
        
        // The pattern has no year and uses the default locale, e.g. "05/03".
        SimpleDateFormat time_format = new SimpleDateFormat( "dd/MM" );
        viewHolder.mTvRequestTime.setText( time_format.format( permission.requested ) );
        
        // The range is compared as formatted text. A one-day permission shows "12 March", while 12
        // to 14 March shows "12 March - 14 March".
        time_format = new SimpleDateFormat( "dd MMMM" );
        String fromTo = time_format.format( permission.from );
        String to_text = time_format.format( permission.to );
        
        // After this reassignment, fromTo equals to_text only when both ends formatted the same
        // way.
        if (!fromTo.equals( to_text ))
            fromTo = String.format( "%s - %s", fromTo, to_text );
        
        String affectedText = permission.affectedText;
        
        // The second subtitle is cleared, not just hidden, when it doesn't apply, so a recycled
        // row can't show stale reasons.
        if ((permission.isPaidLeavePermission() || permission.isTemporaryIncapacitation()) &&
                !TextUtils.isEmpty(permission.requestReasons)){
            viewHolder.mTvSubtitle2.setVisibility( View.VISIBLE );
            viewHolder.mTvSubtitle2.setText( permission.requestReasons);
        }else{
            viewHolder.mTvSubtitle2.setVisibility( View.GONE );
            viewHolder.mTvSubtitle2.setText("");
        }
        
        if (TextUtils.isEmpty( affectedText )){
            viewHolder.mTvSubtitle.setText(fromTo);
        }else{
            // Unboxed in the comparison below, so a null count would throw.
            Integer affectedDays = permission.daysConsumedByPermission;
            // A one-day permission that reports 0 consumed days is shown as 1 and selects the
            // singular template. Example: 12 March to 12 March with 0 days displays 1.
            if (fromTo.equals( to_text ) && affectedDays == 0)
                affectedDays = 1;
            // The template takes the day count first, then the original affected text. The result
            // replaces affectedText, so the span helper receives the whole formatted phrase.
            affectedText = String.format( context.getString(
                    affectedDays == 1 ? R.string.affected_days_sessions_and_journeys_one_day :
                            R.string.affected_days_sessions_and_journeys), affectedDays, affectedText);
            
            // Produces text such as "12 March - 14 March · <formatted phrase>", with the dot as
            // the only separator between the two parts.
            String fullText = String.format("%s · %s", fromTo, affectedText);
            SpannableString subtitleText = ContextResourceHelper.getSpannableString(context, fullText, affectedText);
            // Both the color span and the typeface span cover only the first "·" character, found
            // with indexOf.
            subtitleText.setSpan( new ForegroundColorSpan( ContextCompat.getColor(
                    context, R.color.picker_date_separator)), fullText.indexOf("·"),fullText.indexOf("·") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The font is loaded from assets on every bind of a row that has affected text.
            Typeface tf = Typeface.createFromAsset( context.getAssets(),"fonts/SourceSansPro-Black.ttf");

            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan( "", tf);
            subtitleText.setSpan( typefaceSpan, fullText.indexOf("·"), fullText.indexOf("·") + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE );

            viewHolder.mTvSubtitle.setText(subtitleText);
        }
        
        // Shows the glyph string picked in the type chain, or empty text if no type matched.
        viewHolder.mTvOverlayIcon.setVisibility( View.VISIBLE);
            viewHolder.mTvOverlayIcon.setText( overlayIcon );

        // The overlay color follows status, not type, except that a temporary incapacitation is
        // always rosy_pink. An unlisted status falls back to greenish_teal.
        iconColor = permission.isTemporaryIncapacitation() ?
                R.color.rosy_pink :
                permission.status == 1 ?
                        R.color.greenish_teal :
                        permission.status == 0 ?
                                R.color.conflict_level_2 :
                                permission.status == 2 ?
                                        R.color.checkInAlert :
                                        permission.status == 3 ?
                                                R.color.overlay_cancelled_color :
                                                R.color.greenish_teal;

        ColorStateList colorTint = ContextResourceHelper.getColorResourceStateList(context, iconColor);
        viewHolder.mIvOverlay.setBackgroundTintList(colorTint);

        // An empty or null URL makes the avatar INVISIBLE rather than GONE, so the row layout
        // keeps its space.
        if ( TextUtils.isEmpty( mUser.full_avatar_url ) ) {
            viewHolder.mIvAvatar.setVisibility( View.INVISIBLE );
		}
		else {
            viewHolder.mIvAvatar.setVisibility( View.VISIBLE );
            Picasso.get().load(mUser.full_avatar_url).into(viewHolder.mIvAvatar);
		}

        ContextResourceHelper.prepareCustomButton(context, viewHolder.mBtSendMessage);

        // The report button shows only for approved holiday or personal-day requests; its tint was
        // already set near the top of the bind.
        viewHolder.mBtGenerateReport.setVisibility(permission.status == 1 &&
                (permission.isHolidaysRequest() || permission.isPersonalDayPermission())?
                View.VISIBLE : View.GONE);

        viewHolder.mBtGenerateReport.setOnClickListener(view -> {
            mListener.onGenerateReport(permission);
        });

        viewHolder.mBtSendMessage.setOnClickListener(view -> {
            mListener.onSendMessage(permission);
        });
        viewHolder.mLaHeader.setOnClickListener(view -> {
            mListener.onItemSelected(permission);
        });

        // Uses the same null-or-empty documents test as the download icon, showing exactly one of
        // the two layouts.
        if (permission.documents != null && permission.documents.size() > 0) {
            viewHolder.mLaDocuments.setVisibility(View.VISIBLE);
            viewHolder.mLaNoDocuments.setVisibility(View.GONE);
        }else{
            viewHolder.mLaNoDocuments.setVisibility(View.VISIBLE);
            viewHolder.mLaDocuments.setVisibility(View.GONE);
        }

        // Delete is offered for every status except pending (0).
        viewHolder.mBtDeletePermission.setVisibility(permission.status == 0 ?
                View.GONE : View.VISIBLE);

        viewHolder.mBtDeletePermission.setOnClickListener(view -> {
            mListener.onDeletePermission(permission);
        });

        viewHolder.mBtAccept.setOnClickListener(view -> {
            mListener.onAcceptPermission(permission);
        });

        viewHolder.mBtDeny.setOnClickListener(view -> {
            mListener.onDenyPermission(permission);
        });

    }
        
    @Override
    public int getItemViewType( int position ) {
        // Every row shares one layout, so a single constant type is returned.
        return 1;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
	
	/**
	 * Reads the shared list directly; an invalid position throws from the list.
	 */
	public Permission getItem( int position ){
    	return mValues.get( position );
	}

    /**
     * Removes from the shared list before notifying, so RecyclerView sees the new size when it
     * animates the removal.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    public void add(Permission item) {
        mValues.add(item);
        // The appended item's index is the new size minus one, e.g. index 4 after growing to 5
        // items.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * Refills the existing list object rather than swapping it. The user set here is replaced by
     * each row's own user on bind.
     */
    public void setList(List<Permission> items, User user) {
        mValues.clear();
        mUser = user;
        mValues.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Caches every view lookup once per inflated row. The fields are reused across binds and reset
     * by onBindViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
		public final TextView mTvTitle;
		public final TextView mTvSubtitle;
		public final ImageView mIvAvatar;
        public final AppCompatImageView mIvOverlay;
        public final TextView mTvOverlayIcon;
        public final CustomButton mBtSendMessage;
        public final TextView mTvRequestTime;
        public ViewGroup mLaMessageSent;
        public CustomButton mBtExtendPermission;
        public CustomButton mBtAccept;
        public CustomButton mBtDeny;
        public ViewGroup mLaAcceptDeny;
        public final ViewGroup mLaHeader;
        public CustomButton mBtGenerateReport;
        public ImageView mIvDocuments;
        public TextView mTvSubtitle2;
        public ViewGroup mLaText;
        public ViewGroup mLaIcons;
        public ViewGroup mLaContent;
        public ViewGroup mLaDocuments;
        private ViewGroup mLaNoDocuments;
        private CustomButton mBtDeletePermission;

        /**
         * Set on every bind to the permission currently shown.
         */
        public Permission item;
        
		public ViewHolder( View view ) {
            super( view );
            mView = view;
			mTvTitle =  view.findViewById( R.id.tv_admin_permission_item_title );
			mTvSubtitle =  view.findViewById( R.id.tv_admin_permission_item_subtitle );
			mIvAvatar =  view.findViewById( R.id.iv_admin_permission_item_avatar );
            mIvOverlay =  view.findViewById( R.id.iv_admin_permission_item_overlay );
            mTvOverlayIcon = view.findViewById( R.id.tv_admin_permission_item_overlay_icon );
            mBtSendMessage = view.findViewById( R.id.bt_admin_permission_item_send_message );
            mTvRequestTime = view.findViewById( R.id.tv_admin_permission_item_request_time );
            mLaMessageSent = view.findViewById( R.id.la_admin_permission_item_message_sent );
            mBtExtendPermission = view.findViewById( R.id.bt_admin_permission_item_extend_permission );
            mBtAccept =  view.findViewById( R.id.bt_admin_permission_item_accept );
            mBtDeny =  view.findViewById( R.id.bt_admin_permission_item_deny );
            mLaAcceptDeny = view.findViewById( R.id.la_admin_permission_item_accept_deny );
            mLaHeader = view.findViewById( R.id.la_admin_permission_item_header );
            mBtGenerateReport = view.findViewById( R.id.bt_admin_permission_item_generate_report );
            mIvDocuments = view.findViewById( R.id.iv_admin_permission_item_documents );
            mTvSubtitle2 = view.findViewById( R.id.tv_admin_permission_item_subtitle2 );
            mLaText =  view.findViewById( R.id.la_admin_permissions_text );
            mLaIcons =  view.findViewById( R.id.la_admin_permission_item_avatar );
            mLaContent =  view.findViewById( R.id.la_admin_permission_item_content );
            mLaDocuments = view.findViewById( R.id.la_admin_permission_item_documents );
            mLaNoDocuments = view.findViewById( R.id.la_admin_permission_item_no_documents );
            mBtDeletePermission = view.findViewById( R.id.bt_admin_permission_item_delete );
		}
		
        @Override
        public String toString() {
            // Appends the current subtitle text to the default description for debugging output.
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }
    }
}
