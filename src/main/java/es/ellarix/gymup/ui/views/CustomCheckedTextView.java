/*
 * Checked text view that applies a typeface from the app's assets as soon as it is constructed.
 * init looks up a font file name at index 0 of the CustomTextview styleable and loads it from the
 * fonts folder. If the attribute is absent, or the view is created in code without attributes, it
 * falls back to SourceSansPro-Regular.ttf.
 */
package es.ellarix.gymup.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import es.ellarix.gymup.R;

public class CustomCheckedTextView extends AppCompatCheckedTextView {
    public CustomCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomCheckedTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextview);
            // index 0: typeface file name
            String fontName = ta.getString(0);
            // A font name with no matching file under assets/fonts makes createFromAsset throw, so
            // the view cannot be constructed.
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
