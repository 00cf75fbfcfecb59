/*
 * Button that sets its typeface from the app's assets when constructed. init reads a font file
 * name from index 0 of the CustomTextview styleable and loads it from the fonts folder. Without
 * that attribute, or without any attributes when the button is created in code, it loads
 * SourceSansPro-Regular.ttf.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import es.ellarix.gymup.R;

public class CustomButton extends AppCompatButton {
    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomButton(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextview);
            // index 0: typeface file name
            String fontName = ta.getString(0);
            // A name with no matching file under assets/fonts makes createFromAsset throw, so the
            // constructor fails.
            if (fontName != null)
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
            else
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf"));
            ta.recycle();
        } else {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf"));
        }
    }
}
