/*
 * Lays out years as blocks of twelve mini-month views, three per row in four rows, starting from
 * today's year and appending later years one block at a time. Each year's months are configured
 * synchronously, but posted runnables attach them to their rows. A tap on a month's button passes
 * that month's current date to the listener.
 */
package es.ellarix.gymup.ui.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import es.ellarix.gymup.ui.views.calendar.format.DateFormatTitleFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PermissionCalendarYearGridList extends FrameLayout {


    public interface OnCalendarSelectedListener {
        public void onCalendarSelected(CalendarDay date);
    }

    /**
     * Used by each month's click handler, so it has to be set before any month is tapped.
     */
    private OnCalendarSelectedListener mListener;
    public void setListener(OnCalendarSelectedListener listener) {
        mListener = listener;
    }

    public static final int DELAY = 0;

    /**
     * Year of the block built last. addYear increments it before building, so the years run
     * consecutively.
     */
    private int curYear;
    /**
     * Counts every child built across all years and gives the column as mChildCount % 3. Each year
     * builds exactly 12, so every year starts again in column 0.
     */
    int mChildCount = 0;

    public PermissionCalendarYearGridList(Context context) {
        super(context);
        init();
    }

    public PermissionCalendarYearGridList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PermissionCalendarYearGridList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PermissionCalendarYearGridList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * parentView has to be the scroll layout inflated in init, because its container receives the
     * new year block.
     */
    public void addYear(ViewGroup parentView) {
        ViewGroup child_container = parentView.findViewById(R.id.la_permission_calendar_min_year_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup childView = (ViewGroup) inflater.inflate(R.layout.la_permission_calendar_min_year, null, false);
        child_container.addView(childView);
        prepareYear(childView, ++curYear);
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup parentView = (ViewGroup) inflater.inflate(R.layout.la_permission_calendar_year_sv, null, false);

        curYear = CalendarDay.today().getYear();

        ViewGroup viewInicial = parentView.findViewById(R.id.la_permission_calendar_min_cur_year);
        prepareYear(viewInicial, curYear);

        // Appends the year after the current one on a later message-loop turn.
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                addYear(parentView);
            }
        }, DELAY);
        addView(parentView);
    }


    private PermissionCalendarYearGrid prepareChild() {
        PermissionCalendarYearGrid child = new PermissionCalendarYearGrid(getContext());

        // Width 0 with weight 1 splits each row evenly among its three months.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Columns 1 and 2 get a start margin and columns 0 and 1 an end margin, so there is a gap
        // only between neighbours. For example, mChildCount 4 is column 1 and gets both.
        if (mChildCount % 3 > 0){
            params.setMarginStart((int)getContext().getResources().getDimension(R.dimen.calendar_grid_margin));
        }
        if (mChildCount % 3 < 2){
            params.setMarginEnd((int)getContext().getResources().getDimension(R.dimen.calendar_grid_margin));
        }
        child.setLayoutParams(params);
        // Incremented after the margins are chosen, so the next child takes the next column.
        mChildCount++;
        return child;
    }


    private void prepareYear(ViewGroup childView, int year) {

        // set year in title
        TextView tvTitle = childView.findViewById(R.id.tv_permission_calendar_min_year);
        tvTitle.setText(String.valueOf(year));
        int color = ContextResourceHelper.getPrincipalColor(getContext());
        tvTitle.setTextColor(color);

        // Twelve calls in order advance mChildCount by 12, so childs[i] gets the margins of column
        // i % 3.
        PermissionCalendarYearGrid [] childs = new PermissionCalendarYearGrid[] {
                prepareChild(),
                prepareChild(),
                prepareChild(),

                prepareChild(),
                prepareChild(),
                prepareChild(),

                prepareChild(),
                prepareChild(),
                prepareChild(),

                prepareChild(),
                prepareChild(),
                prepareChild()
        };

        ViewGroup [] children = new ViewGroup [] {
                childView.findViewById(R.id.la_r0),
                childView.findViewById(R.id.la_r1),
                childView.findViewById(R.id.la_r2),
                childView.findViewById(R.id.la_r3)
        };



        // add each month to the grid
        for (int i = 0; i < childs.length; i++) {
            final int index = i;
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // index / 3 picks the row. For example, index 7 goes to row 2 at column 1, the
                    // middle of the third row.
                    children[index / 3].addView(childs[index]);
                }
            }, DELAY * (i+1));
        }

        // limit each month to its own days in the given year
        for (int i = 0; i < childs.length; i++) {
            // The month's button set up below is what reports a tap.
            childs[i].widget.setClickable(false);

            // The loop index is the month, so month i starts on its 1st in the given year.
            CalendarDay minDay = CalendarDay.from(year, i, 1);

            Calendar maxDay = Calendar.getInstance();
            minDay.copyTo(maxDay);
            maxDay.add(Calendar.MONTH, 1);
            // Last day of the month: a 30-day month goes from the 1st to the 1st of the next month
            // and back to the 30th.
            maxDay.add(Calendar.DAY_OF_MONTH, -1);

            // This runs before the posted additions, so each month is configured before it is
            // attached to its row.
            childs[i].widget.newState()
                    .setMinimumDate(minDay)
                    .setMaximumDate(maxDay)
                    .commit();
            childs[i].widget.setCurrentDate(minDay);

            // The "LLLL" pattern gives the full standalone month name in the default locale as the
            // title.
            childs[i].widget.setTitleFormatter(new DateFormatTitleFormatter(new SimpleDateFormat("LLLL", Locale.getDefault())));

            childs[i].findViewById(R.id.bt_permission_calendar_min).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button and the widget share a parent, so the handler finds the widget
                    // from the tapped view. Its current date is the 1st of the month set above.
                    ViewGroup vg = (ViewGroup) view.getParent();
                    MaterialCalendarView widget = vg.findViewById(R.id.widget);

                    mListener.onCalendarSelected(widget.getCurrentDate());
                }
            });

        }
    }
}
