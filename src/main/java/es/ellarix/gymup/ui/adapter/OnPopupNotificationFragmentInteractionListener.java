/*
 * Callbacks from a notification popup: one notification chosen, or the check-all action.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Notification;

public interface OnPopupNotificationFragmentInteractionListener {
    void onItemSelected(Notification notification);

    void onCheckAllSelected();
}
