/*
 * Draws text with an outline. onDraw first lets the parent draw the filled text. When a stroke
 * color is set, it then switches the shared TextPaint to stroke style with the stored join, miter
 * and width, draws the text again in the stroke color, and restores fill style and the previous
 * text color. The stroke fields are written by setStroke, either from XML attributes in init or by
 * callers, and are read only in onDraw; a null strokeColor means no outline.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import es.ellarix.gymup.R;

public class BorderTextView extends CustomTextView {
    private Paint.Join strokeJoin;
    private float strokeMiter;
    private float strokeWidth;
    private Integer strokeColor;

    public BorderTextView(Context context) {
        super(context);
        init(null);
    }

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    public void init(AttributeSet attrs) {
        super.init(attrs);

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CoustomTextView);
            // indices: 1 = stroke color, 2 = stroke join, 3 = stroke miter, 4 = stroke width
            if (ta.hasValue(1)) {
                // Width and miter are read only when a stroke color is given; without their
                // attributes they default to 1 and 10 pixels after dimension conversion.
                float stkWidth = ta.getDimensionPixelSize(4, 1);
                int stkColor = ta.getColor(1, Color.BLACK);
                float stkMiter = ta.getDimensionPixelSize(3, 10);

                Paint.Join stkJoin = null;

                // Join codes 0, 1 and 2 map to miter, bevel and round; any other value leaves the
                // join null.
                switch (ta.getInt(2, 0)) {
                    case 0:
                        stkJoin = Paint.Join.MITER;
                        break;
                    case 1:
                        stkJoin = Paint.Join.BEVEL;
                        break;
                    case 2:
                        stkJoin = Paint.Join.ROUND;
                        break;
                }

                setStroke(stkWidth, stkColor, stkJoin, stkMiter);
            }
            ta.recycle();
        }
    }

    /**
     * Only stores the values; they take effect the next time onDraw runs.
     */
    public void setStroke(float width, int color, Paint.Join join, float miter) {
        strokeWidth = width;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saved before the outline pass overwrites the text color, so it can be restored
        // afterwards.
        int currentTextColor = getCurrentTextColor();
        if (strokeColor!=null) {
            TextPaint tp = getPaint();
            tp.setStyle(Paint.Style.STROKE);
            tp.setStrokeJoin(strokeJoin);
            tp.setStrokeMiter(strokeMiter);
            setTextColor(strokeColor);
            tp.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
            tp.setStyle(Paint.Style.FILL);
            setTextColor(currentTextColor);
        }
    }
}
