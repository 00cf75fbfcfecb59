/*
 * Reports a chrono round chosen from a preview list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.ChronoRound;

public interface OnChronoRoundPreviewSelectedListener {
    void onItemSelected(ChronoRound item);
}
