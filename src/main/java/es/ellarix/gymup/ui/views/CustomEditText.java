/*
 * Edit text that takes its typeface from the app's assets on construction. The file named at index
 * 0 of the CustomTextview styleable is loaded from the fonts folder. With that attribute missing,
 * or with no attributes at all when created in code, SourceSansPro-Regular.ttf is loaded instead.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import es.ellarix.gymup.R;

public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomEditText(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextview);
            // index 0: typeface file name
            String fontName = ta.getString(0);
            // createFromAsset throws when the name has no file under assets/fonts, so construction
            // fails.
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
