/*
 * Host callbacks for the notification list: row taps, swipe deletions, fast actions, header
 * buttons, type selection and reaching the last row.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.Notification;

public interface OnNotificationFragmentInteractionListener {
    void onItemSelected(Notification item);
    void onItemRemoved(Notification item);
    void onActionClick(Notification item, Notification.FastActionButton action);
    void onViewedAllClick();
    void onSelectionChanged(Integer[] selectedTypes);
    void onTypeSelectorClick();
    void onLastItemReached();
}
