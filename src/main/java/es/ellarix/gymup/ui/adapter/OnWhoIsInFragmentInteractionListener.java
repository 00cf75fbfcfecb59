/*
 * Callbacks from a check-in list: item taps, employee search text, collapsing or expanding the
 * business filter, reaching the last item, and the working, permission and out group taps.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.CheckInsData;

public interface OnWhoIsInFragmentInteractionListener {
    void onItemSelected(CheckInsData item);

    void onSearchEmployee(String query);

    void onCollapseBusinessFilter();

    void onUnCollapseBusinessFilter();

    void onLastItemReached();

    void onWorkingEmployeesClick();

    void onPermissionEmployeesClick();

    void onOutEmployeesClick();
}
