/*
 * Reports the employee booking category hour row that was picked.
 */
package es.ellarix.gymup.ui.adapter;

public interface OnEmployeeBookingCategoryHourListener {
    void onItemSelected(EmployeeBookingCategoryHourAdapter.BookingCategoryHourAdapterItem item);
}
