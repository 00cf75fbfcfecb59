/*
 * Reports the session booking entry selected in a check list.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Session;

public interface OnCheckListSelectorListener {
    void onItemSelected(Session.Bookings.Data item);
}
