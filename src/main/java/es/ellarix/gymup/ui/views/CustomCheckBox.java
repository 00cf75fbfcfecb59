/*
 * Check box that picks its typeface from the app's assets at construction. The font file named at
 * index 0 of the CustomTextview styleable is loaded from the fonts folder. When that attribute is
 * missing, or the box is built in code with no attributes, SourceSansPro-Regular.ttf is used.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import es.ellarix.gymup.R;

public class CustomCheckBox extends AppCompatCheckBox {
    public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomCheckBox(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextview);
            // index 0: typeface file name
            String fontName = ta.getString(0);
            // createFromAsset throws for a name with no file under assets/fonts, which makes
            // construction fail.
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
