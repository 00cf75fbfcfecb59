/*
 * Draws a progress ring whose look is held in fields. Each setter stores its value and calls
 * invalidate(). The bounding square rectF is computed in onSizeChanged, and again in
 * setStrokeWidth because it depends on the stroke. onDraw reads rectF and must not run before it
 * is set. Each pass draws the full background arc, then the finished arc over it, then the rounded
 * percentage centred in the ring, then the optional bottom text.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress arc. The unfinished colour draws the whole arc, and the finished colour draws the part
 * progress / max of it on top, starting at the start angle (degrees, 0 = 3 o'clock, -90 = 12
 * o'clock, clockwise). The progress is written as a percentage in the middle and the bottom text
 * under it. Without a start angle the arc is centred on the bottom gap.
 */
public class ArcProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();

    private int progress = 0;
    private int max = 100;
    private int finishedStrokeColor = Color.rgb(66, 145, 241);
    private int unfinishedStrokeColor = Color.rgb(221, 221, 221);
    private int textColor = Color.rgb(66, 145, 241);
    private float strokeWidth;
    private float textSize;
    private float bottomTextSize;
    /**
     * By default the arc spans 288 degrees, which leaves a 72-degree gap.
     */
    private float arcAngle = 360 * 0.8f;
    /**
     * NaN means no start angle was set; onDraw then centres the gap at the bottom.
     */
    private float startAngle = Float.NaN;
    private String bottomText;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = Utils.dp2px(getResources(), 4);
        textSize = Utils.sp2px(getResources(), 18);
        bottomTextSize = Utils.sp2px(getResources(), 10);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps extend each end of the arc by half the stroke past its sweep.
        paint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // The value is not clamped here; onDraw clamps it for the arc only, so 150 of 100 draws a
        // full arc labelled "150%".
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        // A zero or negative max is ignored, which keeps the divisions in onDraw away from zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setFinishedStrokeColor(int finishedStrokeColor) {
        this.finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor) {
        this.unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // The inset depends on the stroke, so the rect is rebuilt at the current size.
        updateRect(getWidth(), getHeight());
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRect(w, h);
    }

    private void updateRect(int w, int h) {
        // The arc is a circle centred in the view, inset by half the stroke so it is not clipped.
        float size = Math.min(w, h);
        float left = (w - size) / 2f + strokeWidth / 2f;
        // Example: w=200, h=100, stroke 10 gives size 100, left 55, top 5, so the rect runs from
        // (55,5) to (145,95), a 90-pixel square.
        float top = (h - size) / 2f + strokeWidth / 2f;
        rectF.set(left, top, left + size - strokeWidth, top + size - strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Default: 270 - 288/2 = 126, so the arc runs clockwise from 126 to 414 degrees. The gap
        // then spans 54 to 126 degrees, centred on 90, which is 6 o'clock.
        float start = Float.isNaN(startAngle) ? 270 - arcAngle / 2f : startAngle;
        // Example: progress 30, max 100, arc 288 gives a sweep of 86.4 degrees; a negative
        // progress gives 0, and the finished arc is skipped.
        float finishedSweep = Math.max(0, Math.min(progress, max)) / (float) max * arcAngle;

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(unfinishedStrokeColor);
        canvas.drawArc(rectF, start, arcAngle, false, paint);
        if (finishedSweep > 0) {
            paint.setColor(finishedStrokeColor);
            canvas.drawArc(rectF, start, finishedSweep, false, paint);
        }

        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline until
        // the glyphs sit centred on the ring's centre.
        float textY = rectF.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Rounded to a whole percent: 2 of 3 gives 66.67, shown as "67%".
        canvas.drawText(Math.round(progress * 100f / max) + "%", rectF.centerX(), textY, textPaint);

        // Null or empty text, or a size of zero or less, draws no bottom line.
        if (bottomText != null && !bottomText.isEmpty() && bottomTextSize > 0) {
            textPaint.setTextSize(bottomTextSize);
            // rect.bottom is the stroke's centre line. A baseline one stroke width plus the
            // descent above it ends the descenders half a stroke inside the arc's inner edge.
            canvas.drawText(bottomText, rectF.centerX(), rectF.bottom - strokeWidth - textPaint.descent(), textPaint);
        }
    }
}
