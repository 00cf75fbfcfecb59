/*
 * Callbacks from a Replacement list: open an item, accept it, or cancel it.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Replacement;

public interface OnReplacementFragmentInteractionListener {
    void onItemSelected(Replacement item);

    void onItemAccept(Replacement item);

    void onItemCancel(Replacement item);
}
