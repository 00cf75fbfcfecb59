/*
 * Lists message recipients in a RecyclerView as ItemWrapper rows, each showing a name, a category
 * line and a background that reflects whether the row is selected. A wrapper can stand for a
 * single user, a role, an activity or a group of participants, or it can be one of the SHOW_USERS
 * and HIDE_USERS controls. A tap toggles selection for every type except those two controls, then
 * passes the wrapper to the listener.
 */
package es.ellarix.gymup.ui.adapter;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;

import java.util.List;

public class CustomerDestinataryUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnCustomerDestinataryUserSelectorListener mListener;
    private final List<ItemWrapper> mValues;

    public CustomerDestinataryUserAdapter(List<ItemWrapper> items, OnCustomerDestinataryUserSelectorListener listener) {
        mValues = items;
        mListener = listener;
    }

    public ItemWrapper getItem(int position) {
        return mValues.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer_message_destinatary_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ViewHolder vh = (ViewHolder) holder;
        vh.mItem = mValues.get(position);
        vh.mTvName.setText(vh.mItem.name);
        // The category is followed by a space and then the business name, or by the group name
        // when the business name is null or empty.
        vh.mTvCategory.setText(vh.mItem.category + " " + (TextUtils.isEmpty(vh.mItem.businessName) ? vh.mItem.groupName : vh.mItem.businessName));
        // Both background branches are set because a recycled row keeps the drawable it had last.
        if (vh.mItem.selected) {
            vh.mView.setBackground(ContextCompat.getDrawable(vh.mView.getContext(), R.drawable.bg_message_search_user_selected));
        } else {
            vh.mView.setBackground(ContextCompat.getDrawable(vh.mView.getContext(), R.drawable.bg_message_search_user));
        }
        // Only USER rows keep the name left-aligned; every other type, including the show and hide
        // controls, centres it.
        if (vh.mItem.type != ItemWrapper.ItemWrapperType.USER) {
            vh.mTvName.setGravity(Gravity.CENTER);
        } else {
            vh.mTvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        // With no listener set the tap does nothing, not even toggling selection.
        vh.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // SHOW_USERS and HIDE_USERS rows never change their selected flag, but they are
                // still reported to the listener below.
                if (vh.mItem.type != ItemWrapper.ItemWrapperType.SHOW_USERS && vh.mItem.type != ItemWrapper.ItemWrapperType.HIDE_USERS) {
                    // The flag lives on the wrapper itself, so the selection survives recycling
                    // and is redrawn from it on the next bind.
                    vh.mItem.selected = !vh.mItem.selected;
                    if (vh.mItem.selected) {
                        vh.mView.setBackground(ContextCompat.getDrawable(vh.mView.getContext(), R.drawable.bg_message_search_user_selected));
                    } else {
                        vh.mView.setBackground(ContextCompat.getDrawable(vh.mView.getContext(), R.drawable.bg_message_search_user));
                    }
                }
                mListener.onItemSelected(vh.mItem);
            }
        });
    }

    public void setList(List<ItemWrapper> list) {
        // Contents are replaced in place; a null list leaves the adapter empty.
        mValues.clear();

        if (list != null) {
            mValues.addAll(list);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Holder for one recipient row; wrappedObject is kept on it but is not read anywhere in this
     * adapter.
     */
    public static class ItemWrapper {
        public enum ItemWrapperType {
            ALL_USERS, // Para enviar el mensaje a todos los usuarios
            ROLE, // Para enviar el mensaje a administradores colaboradores, esimuladores o usuarios
            USER, // Para enviar el mensaje a un única persona
            ACTIVITY, // Para enviar el mensaje a todas las participantes de una actividad

            ALL_PARTICIPANTS, // Para enviar el mensaje a todas las participantes de bookings
            ALL_ACTIVITIES, // Para enviar el mensaje a todas las participantes de actividades programadas

            SHOW_USERS, // Para mostrar todos los usuarios a los que se puede mandar un mensaje
            HIDE_USERS // Para esconder todos los usuarios a los que se puede mandar un mensaje
        }
        public String name;
        public String businessName;
        public String groupName;
        public String category;
        public Object wrappedObject;
        public boolean selected = false;
        public ItemWrapperType type;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTvName;
        public final TextView mTvCategory;
        public ItemWrapper mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mTvName = (TextView) itemView.findViewById(R.id.tv_item_customer_message_destinatary_name);
            mTvCategory = (TextView) itemView.findViewById(R.id.tv_item_customer_message_destinatary_category);
        }
    }

}
