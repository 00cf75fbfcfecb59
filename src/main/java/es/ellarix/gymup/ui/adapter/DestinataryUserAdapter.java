/*
 * Shows a list of message recipients and lets the user pick some of them. Each row wraps either a
 * single user or a grouping option such as a role, an activity or a show/hide toggle.
 * onBindViewHolder paints each row from its ItemWrapper flags and installs a click handler. That
 * handler flips the row's selected flag, keeps the first row exclusive of the rest, and then
 * passes the row to the listener. setList refreshes the kept list in place, so the list given to
 * the constructor is the one the adapter keeps editing.
 */
package es.ellarix.gymup.ui.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;

import java.util.List;

/** {@link RecyclerView.Adapter} that can display a {@link ItemWrapper}. */
public class DestinataryUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Also changed by setList and by the click handler, which writes selected flags straight into
	 * these items.
	 */
	private final List<ItemWrapper> mValues;
	private final OnDestinataryUserSelectorListener mListener;

	public ItemWrapper getItem(int position) {
		return mValues.get(position);
	}

	public DestinataryUserAdapter(List<ItemWrapper> items, OnDestinataryUserSelectorListener listener) {
		mValues = items;
		mListener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_message_destinatary_user, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
		final ViewHolder viewHolder = (ViewHolder) holder;
		viewHolder.mItem = mValues.get(position);
		viewHolder.mTvName.setText(mValues.get(position).name);

		// Each flag sets both branches because a recycled view keeps whatever the previous row
		// left on it.
		if (viewHolder.mItem.selected) {
			viewHolder.mView.setBackground(ContextCompat.getDrawable(viewHolder.mView.getContext(), R.drawable.bg_message_search_user_selected));
		} else {
			viewHolder.mView.setBackground(ContextCompat.getDrawable(viewHolder.mView.getContext(), R.drawable.bg_message_search_user));
		}

		if (viewHolder.mItem.disabled) {
			viewHolder.mIvAvatar.setAlpha((float) 0.3);
			viewHolder.mTvName.setAlpha((float) 0.3);
		} else {
			viewHolder.mIvAvatar.setAlpha(1);
			viewHolder.mTvName.setAlpha(1);
		}

		// Every type other than USER is an option rather than a person, so it drops the avatar and
		// centers its label.
		if (viewHolder.mItem.type != ItemWrapper.ItemWrapperType.USER) {
			viewHolder.mIvAvatar.setVisibility(View.GONE);
			viewHolder.mTvName.setGravity(Gravity.CENTER);
		} else {
			viewHolder.mIvAvatar.setVisibility(View.VISIBLE);
			Picasso.get().load(viewHolder.mItem.avatar).into(viewHolder.mIvAvatar);
			viewHolder.mTvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}

		// With a null listener a tap does nothing at all, not even toggling. Disabled rows are
		// ignored the same way.
		viewHolder.mView.setOnClickListener(view -> {
			if (null != mListener) {
				if (viewHolder.mItem.disabled) {
					return;
				}
				// SHOW_USERS and HIDE_USERS rows are never toggled; they only reach the listener.
				if (viewHolder.mItem.type != ItemWrapper.ItemWrapperType.SHOW_USERS &&
						viewHolder.mItem.type != ItemWrapper.ItemWrapperType.HIDE_USERS) {
					viewHolder.mItem.selected = !viewHolder.mItem.selected;

					if (viewHolder.mItem.selected) {
						viewHolder.mView.setBackground(ContextCompat.getDrawable(viewHolder.mView.getContext(), R.drawable.bg_message_search_user_selected));
					} else {
						viewHolder.mView.setBackground(ContextCompat.getDrawable(viewHolder.mView.getContext(), R.drawable.bg_message_search_user));
					}

					// Row 0 excludes the others. For rows [0, B, C] with B selected, tapping 0
					// selects it and clears B and C, and tapping C afterwards clears 0. Row 0 is
					// cleared on any other tap, even one that deselects.
					if (position != 0) {
						// Unselect the first option
						mValues.get(0).selected = false;
						notifyItemChanged(0);
					} else {
						// Unselect all other options
						for (int i = 1; i < mValues.size(); i++) {
							mValues.get(i).selected = false;
							notifyItemChanged(i);
						}
					}
				}

				mListener.onItemSelected(viewHolder.mItem);
			}
		});
	}

	/**
	 * Clears mValues and refills it from items, unless items is that same list, in which case it
	 * only redraws. A null argument leaves the list empty.
	 */
	public void setList(List<ItemWrapper> items) {
		if (mValues != items) {
			mValues.clear();
		}
		if (items != null && items != mValues)
			mValues.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mTvName;
		public final ImageView mIvAvatar;
		public ItemWrapper mItem;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			mIvAvatar = view.findViewById(R.id.iv_item_message_destinatary_avatar);
			mTvName = view.findViewById(R.id.tv_item_message_destinatary_name);
		}

	}

	/**
	 * selected and disabled set the row's background and alpha, and decide whether a tap toggles
	 * or is ignored.
	 */
	public static class ItemWrapper {
		public ItemWrapperType type;
		public String name;
		public Object wrappedObject;
		public String avatar;
		public boolean disabled = false;
		public boolean selected = false;

		public enum ItemWrapperType {
			ALL_USERS,
			ROLE,
			USER,
			ACTIVITY,
			ALL_PARTICIPANTS,
			ALL_ACTIVITIES,
			SHOW_USERS,
			HIDE_USERS,
			MAILING_LIST,
			SHOW_ROLES,
			SHOW_MAILING_LISTS
		}

	}
}
