/*
 * Shows users as rows with their full name and an avatar loaded by Picasso, and reports a tapped
 * row's user to the listener. `setList` swaps in a new list by reference and redraws every row.
 */
package es.ellarix.gymup.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.User;

import java.util.List;

public class CustomerUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnCustomerUserSelectorListener mListener;
    /**
     * Not final because `setList` replaces the reference. The list passed in is held directly, not
     * copied, so a null list makes `getItemCount` throw.
     */
    private List<User> mValues;

    public CustomerUserAdapter(List<User> items, OnCustomerUserSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }


    public User getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_, int position) {
        ViewHolder holder = ((ViewHolder) holder_);

        holder.mItem = mValues.get(position);
        // Every row is marked selected unconditionally, so any selected-state styling in the row
        // layout always shows.
        holder.itemView.setSelected(true);
        final User user = mValues.get(position);

        holder.mTvName.setText(user.fullname);

        // Picasso loads the image asynchronously into the avatar. The default user drawable shows
        // while loading and stays if the load fails.
        Picasso.get().load(user.full_avatar_url)
                .placeholder(R.drawable.staff_default_user)
                .error(R.drawable.staff_default_user)
                .into(holder.mIvAvatar);

        // Captures the user bound at this position, so a tap reports that user even if the list
        // has been replaced since, as long as the row was not rebound.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onItemSelected(user);
            }
        });
    }

    public void setList(List<User> users) {
        // Replaces the list outright instead of copying it, so later changes the caller makes to
        // `users` show up after the next notify.
        mValues = users;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    /**
     * Holds one user row's name and avatar views, looked up once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public User mItem;
        public final View mView;

        public final TextView mTvName;
        public final ImageView mIvAvatar;
        

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mIvAvatar = (ImageView) view.findViewById(R.id.iv_item_user_avatar);
            mTvName = (TextView) view.findViewById(R.id.tv_item_user_name);
        }

    }

}
