/*
 * Callbacks for each booking category to show its hours, show its services or create a match.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.BookingCategory;

public interface OnBookingCategorySelectorListener {
    void onHoursClick(BookingCategory item);
    void onServicesClick(BookingCategory item);
    void onCreateMatchClick(BookingCategory item);
}
