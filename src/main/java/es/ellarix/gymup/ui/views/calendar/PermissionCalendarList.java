/*
 * Shows the twelve months of one year as a vertical RecyclerView list, with one PermissionCalendar
 * per row, and sends every permission selection to a single outer listener. The year and the
 * listener are plain fields that are read each time a row is bound. setCurrentMonth installs a
 * fresh adapter and scrolls to that month's row, so setCurrentYear needs to be called before
 * setCurrentMonth for the new year to show. Each bind limits its calendar to the first through the
 * last day of its month. It also shortens the calendar's container by one tile row when the month
 * spans fewer than six weeks.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.decorator.DividerItemDecoration;

import java.util.Calendar;
import java.util.List;

public class PermissionCalendarList extends LinearLayout {

    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    private PermissionCalendar.OnPermissionSelectedListener listener;
    private int currentMonth;
    private RecyclerView mRecyclerView;

    public PermissionCalendarList(Context context) {
        super(context);
        init();
    }

    public PermissionCalendarList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendarList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(PermissionCalendar.OnPermissionSelectedListener listener) {
        this.listener = listener;
    }


    public void setCurrentYear(int currentYear) {
        this.currentYear = currentYear;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with a null root drops the layout root's own layout attributes, so the list is
        // added with this LinearLayout's default parameters.
        addView(inflater.inflate(R.layout.permission_calendar_list, null));

        mRecyclerView = findViewById(R.id.pc_list);
        // Tells RecyclerView that adapter changes do not alter its own size, which holds here
        // because the row count is fixed at twelve.
        mRecyclerView.setHasFixedSize(true);

        // Configurar el DividerItemDecoration
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST, R.drawable.divider_notifications);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Configurar el LinearLayoutManager
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

    }

    public void setCurrentMonth(int currentMonth) {
        this.currentMonth = currentMonth;
        // A new adapter makes every row rebind, which picks up the current year and listener. The
        // month index then also serves as the row position to scroll to.
        mRecyclerView.setAdapter(new PermissionCalendarAdapter());
        mRecyclerView.scrollToPosition(currentMonth);
    }

    class PermissionCalendarAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_permission_calendar, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final ViewHolder mHolder = (ViewHolder) holder;
            Calendar curDate = Calendar.getInstance();
            // The row position is passed as the month, so rows 0 to 11 map to the months of
            // currentYear, each starting on its 1st.
            CalendarDay.from(currentYear, position, 1).copyTo(curDate);

            Calendar minDate = Calendar.getInstance();
            minDate.setTime(curDate.getTime());

            Calendar maxDate = Calendar.getInstance();
            maxDate.setTime(curDate.getTime());
            maxDate.add(Calendar.MONTH, 1);
            // Adding one month to the 1st and then stepping back a day gives the month's last day.
            // For a 30-day month, the 1st becomes the 1st of the next month and then the 30th.
            maxDate.add(Calendar.DAY_OF_MONTH, -1);
            mHolder.mPc.widget.state().edit()
                    .setMinimumDate(CalendarDay.from(minDate))
                    .setMaximumDate(CalendarDay.from(maxDate))
                    .commit();
            // The height step below reads WEEK_OF_MONTH of the last day to count the month's week
            // rows. It measures the container with an unspecified spec (0) and subtracts one tile
            // height.
            mHolder.mPc.widget.setCurrentDate(curDate);
            // A new forwarding listener is set on each bind because holders are reused across
            // months. It reads the outer listener only when a selection happens, so setListener
            // may be called after binding.
            mHolder.mPc.setListener(new PermissionCalendar.OnPermissionSelectedListener() {
                @Override
                public void onPermissionSelected(List<CalendarDay> notesSelected, List<CalendarDay> permissionSelected) {
                    listener.onPermissionSelected(notesSelected, permissionSelected);
                }
            });
            // months with fewer than six weeks drop one row of tiles
            if (maxDate.get(Calendar.WEEK_OF_MONTH) < 6) {
                ((ViewGroup) mHolder.mPc.widget.getParent()).measure(0, 0);
                ((ViewGroup) mHolder.mPc.widget.getParent())
                        .getLayoutParams()
                        .height = ((ViewGroup) mHolder.mPc.widget.getParent()).getMeasuredHeight()
                        - mHolder.mPc.widget.getTileHeight();
            } else {
                ((ViewGroup) mHolder.mPc.widget.getParent())
                        .getLayoutParams()
                        .height = mHolder.mPcParentHeight;
            }

        }

        @Override
        public int getItemCount() {
            // One row per month of the year.
            return 12; // Número de elementos en la lista
        }
    }

    public class ViewHolder
            extends RecyclerView.ViewHolder {
        public final View mView;
        public final PermissionCalendar mPc;
        /**
         * Height of the calendar's container as inflated, before any shortening. Binding a
         * six-week month restores it, because a recycled holder may still carry the shorter height
         * from a five-week month.
         */
        final int mPcParentHeight;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mPc = view.findViewById(R.id.pc_item_pc);
            mPcParentHeight = ((ViewGroup) mPc.widget.getParent()).getLayoutParams().height;
        }
    }
}
