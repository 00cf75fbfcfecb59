/*
 * Reports the business chosen from a selector list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Business;

public interface OnBusinessSelectorListener {
    void onItemSelected(Business item);
}
