/*
 * Shows a list of skills, each row with a title and five image buttons that act as a 1–5 rating.
 * Button n is tinted with the principal color when the skill's value is at least n. Tapping button
 * n reports the pair (skill, n) to OnSkillSelectedListener. Rows whose skill is selected get a
 * translucent principal-color background. setList swaps the backing list and redraws every row.
 */
package es.ellarix.gymup.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.model.Skill;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;

import java.util.List;

public class SkillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Skill> mValues;
    /**
     * Receives every rating tap. The adapter never writes skill.value itself, so the tints change
     * only after the model is updated and the row is bound again.
     */
    private final OnSkillSelectedListener mListener;

    public SkillAdapter(List<Skill> items, OnSkillSelectedListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * There is no bounds check: a position outside 0..getItemCount()-1 throws from List.get.
     */
    public Skill getItem(int position) {
        return mValues.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_skill, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = ((ViewHolder) holder);
        viewHolder.mItem = mValues.get(position);
        final Skill skill = mValues.get(position);
        viewHolder.mTvTitle.setText(skill.title);
        // This is the tint for buttons above the skill's value. Highlighted buttons use the
        // principal color read from the row's context on each bind.
        int onTint = Color.parseColor("#2c373c");
        int onTintHighlighted = ContextResourceHelper.getPrincipalColor(viewHolder.mView.getContext());
        // Button n lights up when value >= n. For value 3, buttons 1–3 get the principal color and
        // buttons 4–5 the base tint. A value of 0 or less lights none, and a value above 5 lights
        // all five.
        viewHolder.mBt1.setImageTintList(ContextResourceHelper.getColorStateList(skill.value >= 1 ? onTintHighlighted : onTint));
        viewHolder.mBt2.setImageTintList(ContextResourceHelper.getColorStateList(skill.value >= 2 ? onTintHighlighted : onTint));
        viewHolder.mBt3.setImageTintList(ContextResourceHelper.getColorStateList(skill.value >= 3 ? onTintHighlighted : onTint));
        viewHolder.mBt4.setImageTintList(ContextResourceHelper.getColorStateList(skill.value >= 4 ? onTintHighlighted : onTint));
        viewHolder.mBt5.setImageTintList(ContextResourceHelper.getColorStateList(skill.value >= 5 ? onTintHighlighted : onTint));

        // Prefixing "99" to the principal hex sets the alpha byte, so "#1E88E5" becomes
        // "#991E88E5", about 60% opaque (153 of 255). An unselected row gets Color.TRANSPARENT.
        int background = skill.selected ?
                Color.parseColor("#99" + ContextResourceHelper.getPrincipalColorHex(viewHolder.mView.getContext()).replace("#", "")) :
                Color.TRANSPARENT;

        // The background is set on every bind, so a recycled row that was selected before does not
        // keep its color.
        viewHolder.mView.setBackgroundColor(background);

        // Listeners are replaced on every bind, so a recycled row reports the skill it now shows,
        // not the one from an earlier bind.
        viewHolder.mBt1.setOnClickListener(view -> mListener.onValueSet(skill, 1));
        viewHolder.mBt2.setOnClickListener(view -> mListener.onValueSet(skill, 2));
        viewHolder.mBt3.setOnClickListener(view -> mListener.onValueSet(skill, 3));
        viewHolder.mBt4.setOnClickListener(view -> mListener.onValueSet(skill, 4));
        viewHolder.mBt5.setOnClickListener(view -> mListener.onValueSet(skill, 5));

        // The bottom spacer shows only under the last row. The GONE branch resets rows that are
        // recycled away from the end.
        viewHolder.mVMargin.setVisibility(position == (mValues.size() - 1) ? View.VISIBLE : View.GONE);
    }

    /**
     * The new list is kept by reference, and notifyDataSetChanged rebinds everything without
     * item-level diffing.
     */
    public void setList(List<Skill> list){
        mValues = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the title, the five buttons and the bottom spacer once per inflated row, so binding
     * does not repeat findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView mTvTitle;
        public final ImageButton mBt1;
        public final ImageButton mBt2;
        public final ImageButton mBt3;
        public final ImageButton mBt4;
        public final ImageButton mBt5;
        public final View mVMargin;

        public Skill mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTvTitle = view.findViewById(R.id.tv_item_skill_title);
            mBt1 = view.findViewById(R.id.ibt_item_skill_1);
            mBt2 = view.findViewById(R.id.ibt_item_skill_2);
            mBt3 = view.findViewById(R.id.ibt_item_skill_3);
            mBt4 = view.findViewById(R.id.ibt_item_skill_4);
            mBt5 = view.findViewById(R.id.ibt_item_skill_5);
            mVMargin = view.findViewById(R.id.v_item_skill_bottom_padding);
        }
    }
}
