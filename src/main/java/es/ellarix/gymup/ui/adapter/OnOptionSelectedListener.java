/*
 * Reports the option object that was selected.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.OptionObject;

public interface OnOptionSelectedListener {
    void onItemSelected(OptionObject item);
}
