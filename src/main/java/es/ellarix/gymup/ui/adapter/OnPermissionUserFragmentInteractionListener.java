/*
 * Callback reporting the Replacement item chosen from a permission user list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Replacement;

public interface OnPermissionUserFragmentInteractionListener {
    void onItemSelected(Replacement item);
}
