/*
 * Binds a list of replacement records into RecyclerView rows, each showing a title, a two-part
 * subtitle, status-coloured avatars and, for some states, a countdown and accept or cancel
 * buttons. The adapter keeps the list it is given and edits it in place through add, removal,
 * status update, clear and replace calls, notifying the RecyclerView after each change.
 * onBindViewHolder picks one of two layouts: a requester-and-substitute pair when both ids are
 * positive, otherwise a single requester avatar with the countdown and action buttons. Clicks go
 * to the listener passed in, which receives the bound replacement.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Replacement;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class ReplacementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed to the constructor, kept by reference, so add, removeItem, clear and setList
     * change the caller's list too.
     */
    private final List<Replacement> mValues;
    private final OnReplacementFragmentInteractionListener mListener;

    public ReplacementAdapter(List<Replacement> items, OnReplacementFragmentInteractionListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same view type, so onCreateViewHolder ignores viewType and always
        // inflates item_replacement.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_replacement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        ViewHolder holder = (ViewHolder) h;
        Replacement replacement = mValues.get(position);

        holder.item = replacement;
        holder.mTvTitle.setText(replacement.replacementInfo.title.toUpperCase());

        Context context = holder.itemView.getContext();
        // Views are recycled, so each visibility is set on every bind rather than only when it
        // changes.
        holder.mVDot.setVisibility(replacement.replacementInfo.dot ? View.VISIBLE : View.GONE);

        String separator = " \u00b7 ";
        // Event sessions put the additional text on its own line; other types join both parts on
        // one line with a middle dot.
        if (replacement.replacementType.equals("event_session")) {
            separator = "\n";
        }
        String subtitle = String.format("%s%s%s", replacement.replacementSubtitle.subtitle, separator, replacement.replacementSubtitle.additional);

        SpannableString spannableString = ContextResourceHelper.getSpannableString(context,subtitle, replacement.replacementSubtitle.additional);
        ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.picker_date_separator));
        // Colours only the separator; with subtitle "A" and additional "B" the text is "A · B" and
        // the span covers the range 1 to 4. indexOf finds the first occurrence, so a subtitle that
        // already contains the separator moves the span there.
        spannableString.setSpan(fcsBlue,subtitle.indexOf(separator),subtitle.indexOf(separator)+separator.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Typeface type = Typeface.createFromAsset(context.getAssets(),"fonts/SourceSansPro-Black.ttf");
        // Inclusive at the end, so text inserted right after the separator also takes the bold
        // typeface.
        spannableString.setSpan(new CustomTypefaceSpan("", type), subtitle.indexOf(separator), subtitle.indexOf(separator) + separator.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        holder.mTvSubtitle.setText(spannableString);

        holder.mTvTick.setVisibility(View.GONE);

        // A type matching none of the four branches keeps 0, a fully transparent tint.
        int color = 0;
        if ("resolved".equals(replacement.replacementInfo.type)) {
            color = ContextCompat.getColor(context, R.color.greenish_teal);
        } else if ("accepted".equals(replacement.replacementInfo.type)) {
            color = ContextCompat.getColor(context, R.color.greenish_teal);
            holder.mTvTick.setVisibility(View.VISIBLE);
        } else if ("requested".equals(replacement.replacementInfo.type)) {
            color = ContextCompat.getColor(context, R.color.salmon);
        } else if ("canceled".equals(replacement.replacementInfo.type)) {
            color = ContextCompat.getColor(context, R.color.charcoal_grey);
        }

        // A single empty state set matches every view state, so the ColorStateList gives the same
        // status colour whatever the view's state.
        int[][] states = new int[][] {
                new int[] { }
        };
        int[] colors = new int[] {
                color
        };

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The signed-in user's id, 0 if none is stored; it decides whether the overlay icon and
        // the cancel button appear.
        int userId = preferences.getInt("id", 0);

        ColorStateList colorStateList = new ColorStateList(states, colors);
        // Both ids must be non-null and positive to show the paired layout; anything else falls to
        // the single-avatar layout.
        if (replacement.requesterId != null && replacement.substituteId != null && replacement.requesterId > 0 && replacement.substituteId > 0) {
            holder.mLaRequesterSubstitute.setVisibility(View.VISIBLE);
            holder.mLaRequesterNoSubstitute.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(replacement.requesterAvatarUrl)) {
                Picasso.get().load(replacement.requesterAvatarUrl).into(holder.mIvRequesterAvatar);
            } else {
                // Cancelling first stops a load still pending from this view's earlier binding
                // from replacing the default image after it is set.
                Picasso.get().cancelRequest(holder.mIvRequesterAvatar);
                holder.mIvRequesterAvatar.setImageResource(R.drawable.staff_default_user);
            }

            if (!TextUtils.isEmpty(replacement.substituteAvatarUrl)) {
                Picasso.get().load(replacement.substituteAvatarUrl).into(holder.mIvSubstituteAvatar);
            } else {
                Picasso.get().cancelRequest(holder.mIvSubstituteAvatar);
                holder.mIvSubstituteAvatar.setImageResource(R.drawable.staff_default_user);
            }

            holder.mIvRequesterOverlay.setBackgroundTintList(colorStateList);

        } else {

            // Comparing the Integer with the int unboxes it, so the null check must come first.
            holder.mTvOverlayIcon.setVisibility((replacement.requesterId != null && replacement.requesterId == userId) ? View.VISIBLE : View.GONE);

            holder.mLaRequesterSubstitute.setVisibility(View.GONE);
            holder.mLaRequesterNoSubstitute.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(replacement.requesterAvatarUrl)) {
                Picasso.get().load(replacement.requesterAvatarUrl).into(holder.mIvAvatar);
            } else {
                Picasso.get().cancelRequest(holder.mIvAvatar);
                holder.mIvAvatar.setImageResource(R.drawable.staff_default_user);
            }

            Instant instantNow = new Instant();
            Instant instantEventStart = new Instant(replacement.date);

            // Measured from now to the event, so it is positive for future events; past events
            // give negative values and fall to the hidden case below.
            Duration durationFromEvent = new Duration(instantNow, instantEventStart);
            long standardDays = durationFromEvent.getStandardDays();

            if ("canceled".equals(replacement.replacementInfo.type)) {
                holder.mTvAgo.setVisibility(View.GONE);
            } else {
                // Two days or more shows whole days, e.g. 2 days 5 hours gives "2 días".
                if (standardDays >= 2) {
                    holder.mTvAgo.setVisibility(View.VISIBLE);
                    holder.mTvAgo.setText(String.format("%d d\u00edas", standardDays));

                } else if (durationFromEvent.getStandardMinutes() >= 120) {
                    holder.mTvAgo.setVisibility(View.VISIBLE);
                    holder.mTvAgo.setText(String.format("%02d:%02dh",
                            durationFromEvent.getStandardHours(),
                            durationFromEvent.getStandardMinutes() - durationFromEvent.getStandardHours()*60
                    ));

                } else {
                    holder.mTvAgo.setVisibility(View.GONE);
                }
            }

            ContextResourceHelper.prepareCustomButton(context, (CustomButton) holder.mBtCancel, ContextCompat.getColor(context, R.color.charcoal_grey));
            // replacement.color must be a colour string that Color.parseColor accepts, or it
            // throws IllegalArgumentException.
            ContextResourceHelper.prepareCustomButton(context, (CustomButton) holder.mBtAccept, Color.parseColor(replacement.color));

            // Both buttons are hidden first so a recycled row does not keep buttons from a
            // previous record; the branches below reveal at most one.
            holder.mBtCancel.setVisibility(View.GONE);
            holder.mBtAccept.setVisibility(View.GONE);

            // Listeners are reset on each bind so a click reports the record currently shown, not
            // one from an earlier binding.
            holder.mBtAccept.setOnClickListener(v -> mListener.onItemAccept(replacement));
            holder.mBtCancel.setOnClickListener(v -> mListener.onItemCancel(replacement));

            // A requested replacement offers cancel only to its own requester; a pending one
            // offers accept to any user.
            if ("requested".equals(replacement.replacementInfo.type)) {
                if (replacement.requesterId != null && replacement.requesterId == userId) {
                    holder.mBtCancel.setVisibility(View.VISIBLE);
                    holder.mBtAccept.setVisibility(View.GONE);
                }
            } else if ("pending".equals(replacement.replacementInfo.type)) {
                holder.mBtCancel.setVisibility(View.GONE);
                holder.mBtAccept.setVisibility(View.VISIBLE);
            }

            holder.mIvOverlay.setBackgroundTintList(colorStateList);

        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Replacement getItem(int position) { return mValues.get(position); }

    /**
     * Finds the first entry whose replacementId equals the update's, swaps in the update and
     * redraws only that row; if no id matches, nothing changes.
     */
    public void updateItemStatus(Replacement replacementUpdate) {
        int pos = 0;
        for (Replacement replacement : mValues) {
            if (replacement.replacementId.equals(replacementUpdate.replacementId)) {
                mValues.set(pos, replacementUpdate);
                notifyItemChanged(pos);
                break;
            }
            pos++;
        }
    }

    /**
     * The position must be in range, as List.remove throws otherwise.
     */
    public void removeItem(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Holds direct references to the row's child views, looked up once in the constructor so
     * binding avoids repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvTitle;
        public final TextView mTvSubtitle;
        public final ImageView mIvAvatar;
        private final View mTvTick;
        public final AppCompatImageView mIvOverlay;
        public final TextView mTvOverlayIcon;
        public final ViewGroup mLaRequesterNoSubstitute;
        public final ViewGroup mLaRequesterSubstitute;
        public final TextView mTvAgo;
        public final Button mBtCancel;
        public final Button mBtAccept;
        public final View mVDot;

        public final ImageView mIvRequesterAvatar;
        public final AppCompatImageView mIvRequesterOverlay;
        public final ImageView mIvSubstituteAvatar;

        /**
         * The record most recently bound to this row, set at the start of onBindViewHolder.
         */
        public Replacement item;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle =  view.findViewById(R.id.tv_replacement_item_title);
            mTvSubtitle =  view.findViewById(R.id.tv_replacement_item_subtitle);
            mIvAvatar = view.findViewById(R.id.iv_replacement_item_avatar);
            mIvOverlay = view.findViewById(R.id.iv_replacement_item_overlay);

            mLaRequesterSubstitute = view.findViewById(R.id.la_replacement_item_requester_substitute);
            mIvRequesterAvatar =  view.findViewById(R.id.iv_replacement_item_requester_avatar);
            mIvRequesterOverlay =  view.findViewById(R.id.iv_replacement_item_requester_overlay);
            mIvSubstituteAvatar =  view.findViewById(R.id.iv_replacement_item_substitute_avatar);

            mLaRequesterNoSubstitute = view.findViewById(R.id.la_replacement_item_requester_no_substitute);
            mTvAgo = view.findViewById(R.id.tv_replacement_item_ago);

            mBtAccept =  view.findViewById(R.id.bt_item_replacement_accept);
            mBtCancel =  view.findViewById(R.id.bt_item_replacement_cancel);

            mVDot =  view.findViewById(R.id.v_replacement_item_dot);
            mTvOverlayIcon =  view.findViewById(R.id.tv_replacement_item_overlay_icon);

            mTvTick = view.findViewById(R.id.tv_replacement_item_tick);
        }

        @Override
        public String toString() {
            // Adds the subtitle text so a holder can be told apart in logs.
            return super.toString() + " '" + mTvSubtitle.getText() + "'";
        }
    }

    public void add(Replacement replacement) {
        mValues.add(replacement);
        // The new entry is appended, so its position is the last index after the add.
        notifyItemInserted(mValues.size() - 1);
    }

    public void clear() {
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list just empties the adapter; the whole view is redrawn since any row may have
     * changed.
     */
    public void setList(List<Replacement> list) {
        mValues.clear();
        if (list != null) {
            mValues.addAll(list);
        }
        notifyDataSetChanged();
    }
}
