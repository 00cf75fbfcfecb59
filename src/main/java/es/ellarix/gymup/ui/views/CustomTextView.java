package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import es.ellarix.gymup.R;

/**
 * Text view whose typeface comes from assets/fonts. SourceSansPro-Regular is used unless a font
 * file name is given in the layout. Subclasses extend init to read their own attributes.
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomTextView(Context context) {
        super(context);
        init(null);
    }

    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextview);
            // index 0: typeface file name, relative to fonts/
            String fontName = ta.getString(0);
            if (fontName != null)
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName));
            else
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf"));
            ta.recycle();
        } else {
            // Created from code, so no attributes: the default font is used.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf"));
        }
    }
}
