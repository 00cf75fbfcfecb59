package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import es.ellarix.gymup.ui.fragments.CustomerBookingsFragment;

/** Jobs 61-63: book a bookable hour, book a service with staff, my bookings and cancelling them. */
public class CustomerBookingTest extends BookingJobsTestCase {

    @Test
    public void myBookingsListAndCancel() {
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        click(R.id.bt_customer_bookings_my_bookings);
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Sesión de fisioterapia 45 min (pendiente de pago)")));
        tapInRow("1h · 12.00", R.id.iv_item_customer_booking_cancel_big);
        confirm();
        assertTrue(waitFor(() -> row("bookings", b -> b.optLong("id") == 4).optInt("status") == 2));
        assertTrue(screenText(activity), pump(() -> !screenText(activity).contains("1h · 12.00")));
        assertEquals(1, count("bookings", b -> b.optLong("user_id") == 3 && b.optLong("booking_category_id") > 0 && b.optInt("status") != 2));
    }
}
