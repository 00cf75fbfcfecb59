package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress indicator: an arc that turns and grows and shrinks while the view is
 * shown. reset() starts the animation again from its first frame.
 */
public class GymupProgressBar extends View {
    private static final long TURN_MILLIS = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private long startTime = SystemClock.uptimeMillis();

    public GymupProgressBar(Context context) {
        this(context, null);
    }

    public GymupProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GymupProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(66, 145, 241));
        paint.setStrokeWidth(Utils.dp2px(getResources(), 4));
    }

    /**
     * Back to the first frame: the arc starts again at 12 o'clock with its shortest length.
     */
    public void reset() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - stroke;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        rect.set(left, top, left + size, top + size);

        long elapsed = SystemClock.uptimeMillis() - startTime;
        float turn = (elapsed % TURN_MILLIS) / (float) TURN_MILLIS;
        // The sweep grows from 30 to 270 degrees and back over two turns.
        float phase = (elapsed % (2 * TURN_MILLIS)) / (float) TURN_MILLIS;
        float sweep = 30 + 240 * (phase <= 1 ? phase : 2 - phase);
        canvas.drawArc(rect, -90 + 360 * turn, sweep, false, paint);

        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
