/*
 * Shows a minutes:seconds duration with a collapsible editor of four hold-to-repeat buttons. Each
 * button's touch listener starts a repeating timer on press and cancels it on release or cancel.
 * Each tick hides the soft keyboard, steps mMinutes or mSeconds by one with wrap-around inside 0
 * to 59, and calls refreshTime, which rewrites the three time texts and notifies the listener.
 * Tapping the header toggles the editor's visibility while the view is enabled. mMinutes and
 * mSeconds are the shared state read by refreshTime and written by init and the timers.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.ellarix.gymup.R;

public class ChronoTimeView extends LinearLayout {
    private TextView mTvLabel;
    private TextView mTvTime;
    private TextView mTvMinute;
    private TextView mTvSecond;
    private TextView mTvArrow;
    /**
     * Both counters stay in 0..59, and seconds do not carry into minutes: one step up from 59
     * seconds gives 0 seconds with minutes unchanged.
     */
    private int mSeconds = 0;
    private int mMinutes = 0;
    /**
     * Container of the step buttons; GONE means collapsed, which isCollapsed relies on.
     */
    private View vEdit;
    private ChronoTimeView.OnTimeChangeListener mListener;


    /**
     * Called from refreshTime after every step, with both values in 0..59.
     */
    public interface OnTimeChangeListener {
        void onTimeChanged(int minutes, int seconds);
    }

    public ChronoTimeView(Context context) {
        super(context);
        init(null);
    }

    public ChronoTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ChronoTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ChronoTimeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    /**
     * Setting a listener does not report the current value; the first call comes with the next
     * step.
     */
    public void setOnTimeChangeListener(ChronoTimeView.OnTimeChangeListener l) {
        mListener = l;
    }

    private void init(AttributeSet attrs) {
        mMinutes = 0;
        mSeconds = 0;

        // Inflated without a parent and then added, so the layout's root becomes a child of this
        // LinearLayout and the findViewById calls below search it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.la_chrono_time, null, false);
        addView(view);

        findViewById(R.id.bt_chrono_time_min_next).setOnTouchListener(new View.OnTouchListener() {
            long mDownTime = 0;
            // Effectively endless countdown used as a repeating ticker: it ticks every 175 ms
            // while the button is held, until onTouch cancels it.
            CountDownTimer mCDTMinUp = new CountDownTimer(Long.MAX_VALUE, 175) {
                public void onTick(long millisUntilFinished) {
                    hideKeyboard();
                    // Example: 59 becomes (59 + 1) % 60 = 0.
                    mMinutes = (mMinutes + 1) % 60;
                    refreshTime();
                }

                public void onFinish() {
                }
            };

            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP or ACTION_CANCEL stops the repeat. Other actions are not consumed.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancelling stops further ticks; the value keeps its last step.
                    mCDTMinUp.cancel();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownTime = System.currentTimeMillis();
                    mCDTMinUp.start();
                    return true;
                } else
                    return false;
            }
        });

        findViewById(R.id.bt_chrono_time_min_prev).setOnTouchListener(new View.OnTouchListener() {
            long mDownTime = 0;
            CountDownTimer mCDTMinDown = new CountDownTimer(Long.MAX_VALUE, 175) {
                public void onTick(long millisUntilFinished) {
                    hideKeyboard();
                    // Adding 60 before subtracting keeps the operand non-negative, since Java's %
                    // keeps the sign of the left side: 0 becomes (0 + 59) % 60 = 59.
                    mMinutes = (mMinutes + 60 - 1) % 60;
                    refreshTime();
                }

                public void onFinish() {
                }
            };

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mCDTMinDown.cancel();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownTime = System.currentTimeMillis();
                    mCDTMinDown.start();
                    return true;
                } else
                    return false;
            }
        });

        // Seconds step up the same way as minutes, wrapping 59 to 0 without changing minutes.
        findViewById(R.id.bt_chrono_time_sec_next).setOnTouchListener(new View.OnTouchListener() {
            long mDownTime = 0;
            CountDownTimer mCDTSecondUp = new CountDownTimer(Long.MAX_VALUE, 175) {
                public void onTick(long millisUntilFinished) {
                    hideKeyboard();
                    mSeconds = (mSeconds + 1) % 60;
                    refreshTime();
                }

                public void onFinish() {
                }
            };

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mCDTSecondUp.cancel();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownTime = System.currentTimeMillis();
                    mCDTSecondUp.start();
                    return true;
                } else
                    return false;
            }
        });

        findViewById(R.id.bt_chrono_time_sec_prev).setOnTouchListener(new View.OnTouchListener() {
            long mDownTime = 0;
            CountDownTimer mCDTSecondDown = new CountDownTimer(Long.MAX_VALUE, 175) {
                public void onTick(long millisUntilFinished) {
                    hideKeyboard();
                    // Wraps 0 to 59 the same way as the minute-down step.
                    mSeconds = (mSeconds + 60 - 1) % 60;
                    refreshTime();
                }

                public void onFinish() {
                }
            };

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mCDTSecondDown.cancel();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownTime = System.currentTimeMillis();
                    mCDTSecondDown.start();
                    return true;
                } else
                    return false;
            }
        });

        mTvLabel = findViewById(R.id.tv_chrono_time_label);
        mTvMinute = findViewById(R.id.tv_chrono_time_min);
        mTvSecond = findViewById(R.id.tv_chrono_time_sec);
        mTvTime = findViewById(R.id.tv_chrono_time_chrono_time);
        mTvArrow = findViewById(R.id.tv_chrono_time_arrow);
        vEdit = findViewById(R.id.la_chrono_time_edit);

        // Starts collapsed; this only hides the editor and does not set the arrow text as
        // collapse() does, so the arrow shows whatever the layout defines.
        vEdit.setVisibility(View.GONE);
        View header = findViewById(R.id.la_chrono_time_hedaer);
        header.setOnClickListener(v -> {
            // A disabled view ignores header taps, so setEnabled(false) locks the editor closed or
            // open as it is.
            if (isEnabled()) {
                hideKeyboard();
                if (vEdit.getVisibility() == View.VISIBLE)
                    collapse();
                else
                    uncollapse();
            }
        });

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TimeView);
            // index 0: label text
            String labelString = ta.getString(0);
            if (labelString != null)
                mTvLabel.setText(labelString);
            ta.recycle();
        }
        // Fills the texts with 00 on creation; no listener can be set yet, so none is notified.
        refreshTime();
    }

    /**
     * Cambia label
     *
     * @param label
     */
    public void setLabel(String label) {
        mTvLabel.setText(label);
    }

    /**
     * Expande el time view para que se pueda editar
     */
    public void uncollapse() {
        vEdit.setVisibility(View.VISIBLE);
        // The arrow string goes through Html.fromHtml, so the resource can hold HTML entities or
        // markup.
        mTvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_up)));
    }

    /**
     * Contrae el time view
     */
    public void collapse() {
        vEdit.setVisibility(View.GONE);
        mTvArrow.setText(Html.fromHtml(getContext().getString(R.string.gym_profile_arrow_down)));
    }

    /**
     * Indica si la vista de edición esta expandido o contraido
     *
     * @return true si está contraida (no expandida) o false en otro caso
     */
    public boolean isCollapsed() {
        return vEdit.getVisibility() != View.VISIBLE;
    }

    /**
     * Pads both values to two digits: 5 minutes 7 seconds gives "05 Min", "07 Sec" and "05:07".
     * The time color is set again on every call.
     */
    private void refreshTime() {
        mTvMinute.setText(String.format("%02d Min", mMinutes));
        mTvSecond.setText(String.format("%02d Sec", mSeconds));
        mTvTime.setText(String.format("%02d:%02d", mMinutes, mSeconds));
        mTvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.time_text_color_set));

        if (mListener != null) {
            mListener.onTimeChanged(mMinutes, mSeconds);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides any soft keyboard shown for this view's window, found by its window token.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
