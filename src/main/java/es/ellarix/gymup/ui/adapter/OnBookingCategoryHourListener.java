/*
 * Reports which booking category hour row was picked.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnBookingCategoryHourListener {
    void onItemSelected(BookingCategoryHourAdapter.BookingCategoryHourAdapterItem item);
}
