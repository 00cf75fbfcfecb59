/*
 * Renders question positions as two-digit labels colored by status. Earlier questions appear faded
 * gray on white, and the current one uses the principal color on a light gray background. Any
 * other status shows slate on white. The adapter holds one list object for its whole life and
 * setList refills it in place. Because that object is the one passed to the constructor, setList
 * also clears and refills the caller's original list.
 */
package es.ellarix.gymup.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.QuestionIndex;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class QuestionIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Never reassigned, only cleared and refilled. The constructor argument must therefore be
     * non-null and mutable for setList to work.
     */
    private final List<QuestionIndex> mValues;

    public QuestionIndex getItem(int position) {
        return mValues.get(position);
    }

    public QuestionIndexAdapter(List<QuestionIndex> questions) {
        mValues = questions;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_question_index, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mItem = mValues.get(position);

        final QuestionIndex questionIndex = mValues.get(position);
        Context context = viewHolder.itemView.getContext();
        // Statuses are compared with ==, so each status constant matches by value. Any status
        // other than the two tested falls to the last branch.
        if (questionIndex.status == QuestionIndex.STATUS_PREV) {
            viewHolder.mTv.setBackgroundColor(context.getResources().getColor(R.color.white));
            viewHolder.mTv.setTextColor(Color.parseColor("#dbdbdb"));
        } else if  (questionIndex.status == QuestionIndex.STATUS_CURRENT) {
            viewHolder.mTv.setBackgroundColor(Color.parseColor("#fafafa"));
            viewHolder.mTv.setTextColor(ContextResourceHelper.getPrincipalColor(context));
        }
        else {
            viewHolder.mTv.setBackgroundColor(context.getResources().getColor(R.color.white));
            viewHolder.mTv.setTextColor(context.getResources().getColor(R.color.slate));
        }
        // The index is zero-padded to at least two digits: 5 becomes "05" and 12 stays "12". Wider
        // numbers such as 123 are printed whole.
        viewHolder.mTv.setText(String.format("%02d", viewHolder.mItem.index));
    }

    public void setList(List<QuestionIndex> list) {
        // Clearing is skipped when list is mValues itself, because clearing first would empty the
        // source before it could be copied. A null list clears the adapter and leaves it empty.
        if (mValues != list) {
            mValues.clear();
        }

        // Passing the adapter's own list keeps it as is instead of duplicating it
        if (list != null && mValues != list) {
            mValues.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTv;

        public QuestionIndex mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTv = view.findViewById(R.id.tv_item_question_index);
        }
    }
}
