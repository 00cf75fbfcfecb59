/*
 * Chrono round list callbacks: select a round, delete one or add a new one.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.ChronoRound;

public interface OnChronoRoundSelectedListener {
    void onItemSelected(ChronoRound item);
    void onItemDeleted(ChronoRound item);
    void onAddItemClick();
}
