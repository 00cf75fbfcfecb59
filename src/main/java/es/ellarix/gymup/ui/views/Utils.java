/*
 * Converts dp and sp sizes to pixels using the display metrics.
 */
package es.ellarix.gymup.ui.views;

import android.content.res.Resources;

public final class Utils {

    private Utils() {}

    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // The added 0.5 makes a later int cast round: at density 2, 10dp gives 20.5, which casts
        // to 20.
        return dp * scale + 0.5f;
    }

    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        return sp * scale;
    }
}
