package es.ellarix.gymup.ui.views.calendar;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a decorator gives a day: spans for its label and a drawable shown behind it.
 */
public class DayViewFacade {
    private final List<Object> spans = new ArrayList<>();
    private Drawable selectionDrawable;

    DayViewFacade() {
    }

    /**
     * A span (e.g. ForegroundColorSpan or CustomTypefaceSpan) set over the whole day label.
     */
    public void addSpan(Object span) {
        if (span != null) {
            spans.add(span);
        }
    }

    /**
     * Drawn behind the day label instead of the plain selection mark.
     */
    public void setSelectionDrawable(Drawable drawable) {
        selectionDrawable = drawable;
    }

    void reset() {
        spans.clear();
        selectionDrawable = null;
    }

    /**
     * Adds this facade's spans after the other's, and its drawable over the other's.
     */
    void applyTo(DayViewFacade other) {
        other.spans.addAll(spans);
        if (selectionDrawable != null) {
            other.selectionDrawable = selectionDrawable;
        }
    }

    List<Object> getSpans() {
        return spans;
    }

    Drawable getSelectionDrawable() {
        return selectionDrawable;
    }
}
