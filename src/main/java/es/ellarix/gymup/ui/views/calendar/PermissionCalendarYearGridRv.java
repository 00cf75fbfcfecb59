/*
 * Shows one year as a three-column grid of twelve single-month calendars under a year label, and
 * reports the month whose button is tapped. setCurrentYear stores the year, updates the label and
 * installs a fresh adapter. The adapter binds each cell from curYear and the cell's position, and
 * limits that cell's calendar to the first and last day of one month. A tap reads the date shown
 * by the calendar beside the button and passes it to the listener given in setListener.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.calendar.format.DateFormatTitleFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PermissionCalendarYearGridRv extends FrameLayout {

    /**
     * Created in init, so it is non-null in every constructed instance; setCurrentYear relies on
     * that.
     */
    private RecyclerView rv;
    /**
     * Read by the adapter at bind time, so a change takes effect only for cells bound after it.
     */
    private int curYear;

    public interface OnCalendarSelectedListener {
        void onCalendarSelected(CalendarDay calDay);
    }

    /**
     * Called without a null check when a month button is tapped, so setListener has to run before
     * the user can tap.
     */
    private OnCalendarSelectedListener mListener;

    public void setListener(OnCalendarSelectedListener _listener) {
        mListener = _listener;
    }

    public PermissionCalendarYearGridRv(Context context) {
        super(context);
        init();
    }

    public PermissionCalendarYearGridRv(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendarYearGridRv(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionCalendarYearGridRv(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Installing a new adapter, rather than keeping the old one, makes the grid rebind all twelve
     * cells with the new curYear.
     */
    public void setCurrentYear(int year) {
        this.curYear = year;
        TextView tvYear = findViewById(R.id.tv_permission_calendar_min_year);
        tvYear.setText(String.valueOf(year));
        tvYear.setTextColor(ContextResourceHelper.getPrincipalColor(getContext()));
        rv.setAdapter(new PermissionCalendarMinAdapter());
    }

    private void init() {
        // No parent is passed, so layout_ attributes on the XML root are ignored and the view
        // takes the layout params that addView supplies.
        ViewGroup root = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.la_permission_calendar_year_rv, null, false);
        addView(root);
        rv = findViewById(R.id.recyclerview);
        // Three columns with twelve items give four rows of three months.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
    }

    class PermissionCalendarMinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The root of this layout must be a PermissionCalendarYearGrid, because the ViewHolder
            // casts the inflated view to that type.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.test, null, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder) holder;
            vh.mPc.widget.setClickable(false);
            // The position, from 0 to 11, is passed as the month, and the day is always the 1st.
            CalendarDay minDate = CalendarDay.from(curYear, position, 1);
            Calendar cal = Calendar.getInstance();
            minDate.copyTo(cal);
                // Moving forward one month and back one day gives the last day of minDate's month.
                // For example, the 1st of April becomes the 1st of May and then the 30th of April.
                cal.add(Calendar.MONTH, 1);
                cal.add(Calendar.DAY_OF_MONTH, -1);
            vh.mPc.widget.state().edit()
                    .setMinimumDate(minDate)
                    .setMaximumDate(cal)
                    .commit();
            // Showing minDate keeps each cell on its own month, inside the range that was just
            // committed.
            vh.mPc.widget.setCurrentDate(minDate);
            vh.mPc.widget.setTitleFormatter(new DateFormatTitleFormatter(new SimpleDateFormat("LLLL", Locale.getDefault())));
            vh.mPc.findViewById(R.id.bt_permission_calendar_min)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // detect which calendar is fired
                            MaterialCalendarView calendarView = ((ViewGroup) v.getParent()).findViewById(R.id.widget);
                            Toast.makeText(getContext(), calendarView.getCurrentDate().toString(), Toast.LENGTH_LONG).show();
                            mListener.onCalendarSelected(calendarView.getCurrentDate());
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // One cell per month of the year.
            return 12;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final PermissionCalendarYearGrid mPc;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mPc = (PermissionCalendarYearGrid) view;
            }
        }

    }
}
