/*
 * Booking list callbacks: open a customer booking or ask to cancel it.
 */
package es.ellarix.gymup.ui.adapter;

import es.ellarix.gymup.model.CustomerBooking;

public interface OnCustomerBookingSelectorListener {
    void onCustomerBookingClick(CustomerBooking item);
    void onCustomerBookingCancelClick(CustomerBooking item);
}
