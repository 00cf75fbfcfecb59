/*
 * Reports the booking category service that was selected.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.BookingCategory;

public interface OnBookingServiceSelectorListener {
    void onItemSelected(BookingCategory.Service item);
}
