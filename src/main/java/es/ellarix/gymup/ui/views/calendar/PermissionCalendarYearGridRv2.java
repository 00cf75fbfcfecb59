/*
 * Stacks year grids in a vertical list and hands them one listener. Each row is a
 * PermissionCalendarYearGridRv built in code. When a row is bound, it receives the listener held
 * here and the year curYear plus its position. setCurrentYear installs a new adapter, so every row
 * is rebound against the new year.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;

/**
 * Vertical list of year grids, one row per year, counted from the year passed to setCurrentYear.
 */
public class PermissionCalendarYearGridRv2 extends FrameLayout {

    private RecyclerView rv;
    private int curYear;

    /**
     * Read when a row is bound, so rows bound before a later setListener call keep the old value
     * until they are bound again.
     */
    private PermissionCalendarYearGridRv.OnCalendarSelectedListener mListener;

    public void setListener(PermissionCalendarYearGridRv.OnCalendarSelectedListener _listener) {
        mListener = _listener;
    }

    public PermissionCalendarYearGridRv2(Context context) {
        super(context);
        init();
    }

    public PermissionCalendarYearGridRv2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendarYearGridRv2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionCalendarYearGridRv2(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setCurrentYear(int year) {
        this.curYear = year;
        // A fresh adapter makes the list rebind every row against the new curYear.
        rv.setAdapter(new PermissionCalendarMinAdapter());
    }

    private void init() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_permission_calendar_year_rv2, null, false);
        addView(root);
        rv = findViewById(R.id.recyclerview1);
        // Vertical and not reversed, so lower positions, and with them earlier years, come first.
        rv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    class PermissionCalendarMinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Builds the row view in code with the outer view's context, instead of inflating it.
            // The local name rv hides the field of the same name.
            PermissionCalendarYearGridRv rv = new PermissionCalendarYearGridRv(PermissionCalendarYearGridRv2.this.getContext());
            return new ViewHolder(rv);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder) holder;
            vh.mPc.setListener(mListener);
            // Row 0 is the year given to setCurrentYear and row 1 the next, e.g. 2024 and 2025. Each
            // bind rebuilds the inner grid's adapter.
            vh.mPc.setCurrentYear(curYear + position);
        }

        @Override
        public int getItemCount() {
            // Two rows, that is, two consecutive years.
            return 2;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final PermissionCalendarYearGridRv mPc;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                // The cast always succeeds, because onCreateViewHolder only ever creates
                // PermissionCalendarYearGridRv views.
                mPc = (PermissionCalendarYearGridRv) view;
            }
        }
    }
}
