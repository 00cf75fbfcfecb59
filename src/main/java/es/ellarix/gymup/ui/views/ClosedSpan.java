/*
 * Foreground color span that also carries a text label, returned unchanged by getLabel.
 */
package es.ellarix.gymup.ui.views;

import android.text.style.ForegroundColorSpan;

public class ClosedSpan extends ForegroundColorSpan {
    private String label;

    public ClosedSpan(int color, String label) {
        super(color);

        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
