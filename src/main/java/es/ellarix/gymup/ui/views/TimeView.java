/*
 * Shows a time of day held in one Calendar, snapped to a 5-minute grid. A header toggles an edit
 * panel with hour and minute step buttons. init inflates the layout, wires the buttons and reads
 * the label attribute. setmTime replaces the Calendar, snaps it and redraws. Each button step and
 * each setmTime call ends in refreshTime, which updates the text views and hands the same Calendar
 * object to the registered listener.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Змінює час при надходженні нових об'єктів Calendar. Час прогортається
 * з шагом 5хв. Час округлюється з шагом 5хв.
 * 12:22   ->  12:20
 * 12:23   ->  12:25
 * 12:27   ->  12:30
 * 12:28   ->  12:30
 */
public class TimeView extends LinearLayout {
    /**
     * This is the one Calendar that every step mutates in place. setmTime stores the caller's
     * object itself, so the caller also sees later button changes.
     */
    private Calendar mTime;

    private TextView mTvHour, mTvMinute, mTvTime, mTvArrow, mTvLabel;
    private View vEdit;

    public interface OnTimeChangeListener {
        void onTimeChanged(Calendar pTime);
    }

    private OnTimeChangeListener mListener;

    public void setOnTimeChangeListener(OnTimeChangeListener mListener) {
        this.mListener = mListener;
    }

    /**
     * A null argument falls back to today's Calendar from CalendarDay. In either case the time is
     * snapped to 5 minutes, and the views and the listener are refreshed.
     */
    public void setmTime(Calendar pTime) {
        if (pTime != null)
            mTime = pTime;
        else
            mTime = CalendarDay.today().getCalendar();
        truncateTime();
        refreshTime();
    }

    /**
     * Обрізає час, приводить хвилини до шага 5 хвилин.
     * 12:22   ->  12:20
     * 12:23   ->  12:25
     * 12:27   ->  12:30
     * 12:28   ->  12:30
     */
    public void truncateTime() {
        // Only the last digit of the minute decides the rounding: 0-2 go down to the ten, 3-5 go
        // to the five, and 6-9 go up to the next ten. For example, 12:58 gives 8, and adding 2
        // makes it 13:00 because Calendar.add carries into the hour. Seconds are left untouched.
        int min = mTime.get(Calendar.MINUTE) % 10; // 0-9

        if (min == 0 || min == 1 || min == 2) {
            mTime.add(Calendar.MINUTE, -min);
        } else if (min == 3 || min == 4 || min == 5) {
            mTime.add(Calendar.MINUTE, 5 - min);
        } else {
            mTime.add(Calendar.MINUTE, 10 - min);
        }
    }

    public TimeView(Context context) {
        super(context);
        init(null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (mTime == null)
            mTime = CalendarDay.today().getCalendar();

        // Snaps the starting time, but refreshTime is not called here. The text views keep their
        // layout text until setmTime or a button runs.
        truncateTime();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        addView(inflater.inflate(R.layout.la_time, null, false));

        // Hour steps of ±1 and minute steps of ±5 keep an already snapped time on the 5-minute
        // grid. Calendar.add carries across hour and day boundaries, so 23:55 plus 5 minutes
        // becomes 00:00 of the next day. The click handlers do nothing while the view is disabled.
        findViewById(R.id.bt_time_hour_next).setOnClickListener(view -> {
            if (isEnabled()) {
                hideKeyboard();
                mTime.add(Calendar.HOUR_OF_DAY, 1);
                refreshTime();
            }
        });

        findViewById(R.id.bt_time_hour_prev).setOnClickListener(view -> {
            if (isEnabled()) {
                hideKeyboard();
                mTime.add(Calendar.HOUR_OF_DAY, -1);
                refreshTime();
            }
        });

        findViewById(R.id.bt_time_min_next).setOnClickListener(view -> {
            if (isEnabled()) {
                hideKeyboard();
                mTime.add(Calendar.MINUTE, 5);
                refreshTime();
            }
        });

        findViewById(R.id.bt_time_min_prev).setOnClickListener(view -> {
            if (isEnabled()) {
                hideKeyboard();
                mTime.add(Calendar.MINUTE, -5);
                refreshTime();
            }
        });

        mTvLabel = (TextView) findViewById(R.id.tv_time_label);
        mTvHour = (TextView) findViewById(R.id.tv_time_hour);
        mTvMinute = (TextView) findViewById(R.id.tv_time_min);
        mTvTime = (TextView) findViewById(R.id.tv_time_time);
        mTvArrow = (TextView) findViewById(R.id.tv_time_arrow);
        vEdit = findViewById(R.id.la_time_edit);
        // The edit panel starts hidden. The header click below toggles it through collapse and
        // uncollapse, which also swap the arrow text.
        vEdit.setVisibility(View.GONE);
        findViewById(R.id.la_time_hedaer).setOnClickListener(view -> {
            if (isEnabled()) {
                hideKeyboard();
                if (vEdit.getVisibility() == View.VISIBLE) {
                    collapse();
                } else {
                    uncollapse();
                }
            }
        });

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.TimeView);
            // Index 0 is the first attribute of the TimeView styleable. If no label is set, the
            // layout's own text stays.
            String label = a.getString(0);
            if (label != null) {
                mTvLabel.setText(label);
            }
            // The TypedArray must be recycled once the label has been read.
            a.recycle();
        }
    }

    public void setLabel(String label) {
        mTvLabel.setText(label);
    }

    public void uncollapse() {
        vEdit.setVisibility(VISIBLE);
        mTvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_up)));
    }

    public void collapse() {
        vEdit.setVisibility(GONE);
        mTvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_down)));
    }

    /**
     * Counts both GONE and INVISIBLE as collapsed.
     */
    public boolean isCollapsed(){
        return vEdit.getVisibility() != VISIBLE;
    }

    private void refreshTime() {
        mTvHour.setText(String.format("%02d", mTime.get(Calendar.HOUR_OF_DAY)));
        mTvMinute.setText(String.format("%02d", mTime.get(Calendar.MINUTE)));
        // Produces text such as 09:05h, with a literal h after the minutes.
        mTvTime.setText(new SimpleDateFormat("HH:mm'h'").format(mTime.getTime()));
        mTvTime.setTextColor(ContextCompat.getColor(TimeView.this.getContext(), R.color.time_text_color_set));
        if (mListener != null){
            // Passes the live Calendar, so a listener that modifies it also changes this view's
            // time, without a redraw.
            mListener.onTimeChanged(mTime);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
