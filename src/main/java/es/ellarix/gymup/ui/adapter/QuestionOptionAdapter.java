/*
 * Shows answer options as buttons in a RecyclerView. A non-null option shows its name, or its
 * formatted date when the name is empty, or blank text otherwise. Its selected flag drives the
 * button's selected state. A null entry renders as a principal-colored "Más opciones" button that
 * reports null to the listener. The adapter only reads the selected flags and never changes them
 * itself.
 */
package es.ellarix.gymup.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.model.OptionObject;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.CustomButton;

import java.text.SimpleDateFormat;
import java.util.List;

public class QuestionOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OptionObject> mValues;
    /**
     * May be null, in which case taps on any button are ignored.
     */
    private final OnOptionSelectedListener mListener;

    public QuestionOptionAdapter(List<OptionObject> items, OnOptionSelectedListener listener) {
        mValues = items;
        mListener = listener;
    }

    public OptionObject getItem(int position) {
        return mValues.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_form_question_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mItem = mValues.get(position);
        final OptionObject option;

        if (viewHolder.mItem != null) {
            // Background and text color are reset on every bind because holders are recycled. A
            // holder that last showed the null button would otherwise keep the principal color and
            // white text on a normal option.
            viewHolder.mBt.setBackgroundResource(R.drawable.bg_question_option_item);
            viewHolder.mBt.setTextColor(App.getInstance().getResources().getColor(R.color.slate));
            option = mValues.get(position);
            viewHolder.mBt.setSelected(option.selected);
            if (!TextUtils.isEmpty(viewHolder.mItem.name)) {
                viewHolder.mBt.setText(viewHolder.mItem.name);
            } else if (viewHolder.mItem.date != null) {
                // The pattern gives day/month/year with 24-hour hours and minutes. It is formatted
                // in the device's default time zone and locale, with a new formatter created for
                // each bind.
                String stringDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(viewHolder.mItem.date);
                viewHolder.mBt.setText(stringDate);
            } else {
                // Explicit empty text stops a recycled holder from keeping the previous option's
                // label.
                viewHolder.mBt.setText("");
            }

            // The listener receives the option captured at bind time.
            viewHolder.mView.setOnClickListener(v -> {
                if (null != mListener) {
                    mListener.onItemSelected(option);
                }
            });
        } else {
            // A null entry stands for the "more options" button
            viewHolder.mBt.setText("Más opciones");
            viewHolder.mBt.setBackgroundColor(ContextResourceHelper.getPrincipalColor(viewHolder.mBt.getContext()));
            viewHolder.mBt.setTextColor(App.getInstance().getResources().getColor(R.color.white));
            // Cleared so a recycled holder that showed a selected option does not draw the button
            // as selected.
            viewHolder.mBt.setSelected(false);
            viewHolder.mView.setOnClickListener(v -> {
                if (null != mListener) {
                    mListener.onItemSelected(null);
                }
            });
        }
    }

    /**
     * Replaces the reference without copying. A null list would fail in getItemCount. Null
     * elements are allowed and each becomes a "Más opciones" button.
     */
    public void setList(List<OptionObject> list) {
        mValues = list;
        notifyDataSetChanged();
}

    @Override
    public int getItemCount() {
            return mValues.size();
    }

    /**
     * Holds the row view and its button so onBindViewHolder can reuse them without looking the
     * button up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CustomButton mBt;

        public OptionObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mBt = view.findViewById(R.id.bt_item_form_question_option_term);
        }
    }
}
