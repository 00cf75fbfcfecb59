/*
 * Reports the picked color, which is declared non-null.
 */
package es.ellarix.gymup.ui.adapter;

import androidx.annotation.NonNull;

import es.ellarix.gymup.model.Color;

public interface OnColorSelectorListener {
    void onItemSelected(@NonNull Color color);
}
