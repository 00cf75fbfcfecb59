package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import es.ellarix.gymup.ui.fragments.BookingCategoryHoursFragment;
import es.ellarix.gymup.ui.fragments.BookingCategoryServiceHoursFragment;
import es.ellarix.gymup.ui.fragments.BookingServiceFragment;
import es.ellarix.gymup.ui.fragments.CreateCustomerBookingHourFragment;
import es.ellarix.gymup.ui.fragments.CustomerBookingsFragment;
import es.ellarix.gymup.ui.fragments.NoPaymentOptionFragment;
import es.ellarix.gymup.ui.fragments.PayOrderFragment;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import stubs.server.StandInServer;

/** Book a bookable hour, book a service with staff, my bookings and cancelling them. */
public class CustomerBookingTest extends BookingJobsTestCase {

    @Test
    public void bookAnHourWithThePass() throws Exception {
        // Called before the screen opens, so that the payment below is confirmed in the PIN dialog
        // at typePin.
        noBiometrics();
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(BookingCategoryHoursFragment.class));
        // The hour grid fills in after the screen shows, so tapping "Disponible" too early finds
        // no view; the screen text is the failure message.
        assertTrue(screenText(activity), pump(() -> findText(activity.getWindow().getDecorView(), "Disponible") != null));
        tapText("Disponible");
        CreateCustomerBookingHourFragment create = dialog(CreateCustomerBookingHourFragment.class);
        create.getDialog().findViewById(R.id.bt_create_customer_booking_hours_book).performClick();
        idle();
        // Ana's pass covers Pádel: the payment offers the pass, and accepting (with her PIN) redeems it.
        PayOrderFragment pay = dialog(PayOrderFragment.class);
        pay.getDialog().findViewById(R.id.bt_pay_order_pay).performClick();
        idle();
        typePin(dialog(UserPinFragment.class), "2468");
        // Pass 1 is seeded with 3 uses, the same count the class booking test sees rise to 4, so 4
        // means exactly one use was redeemed for this hour.
        assertTrue(pump(() -> row("customer_passes", p -> p.optLong("id") == 1).optInt("used") == 4));
        // Booking 4 is Ana's seeded hour, so leaving it out counts only the new one; it must be
        // confirmed (status 1) and linked to pass 1.
        assertEquals(1, count("bookings", b -> b.optLong("user_id") == 3 && b.optLong("booking_category_id") == 1 && b.optInt("status") == 1
                && b.optLong("customer_pass_id") == 1 && b.optLong("id") != 4));
        // Both the payment and the create dialogs must close once the booking succeeds.
        assertTrue(pump(() -> find(PayOrderFragment.class) == null && find(CreateCustomerBookingHourFragment.class) == null));
    }

    @Test
    public void closingAnHourWithNoWayToPayUndoesIt() throws Exception {
        NoPaymentOptionFragment none = hourWithNoWayToPay();
        // Seeded bookings stop at id 5, so any id above it is the new hour, which waits unpaid at
        // status 0.
        assertEquals(1, count("bookings", b -> b.optLong("user_id") == 3 && b.optLong("id") > 5 && b.optInt("status") == 0));
        none.getDialog().findViewById(R.id.bt_no_payment_option_cancel).performClick();
        // Cancelling the no-payment dialog turns that same booking to status 2, the value the
        // cancel tests also use.
        assertTrue(pump(() -> count("bookings", b -> b.optLong("user_id") == 3 && b.optLong("id") > 5 && b.optInt("status") == 2) == 1));
    }

    @Test
    public void bookAServiceWithStaffAndPayByCard() {
        noBiometrics();
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        pickPhysiotherapy45(BookingServiceFragment.class);
        assertTrue(waitForFragment(BookingCategoryServiceHoursFragment.class));
        // By staff member, once the staff list is in (the mode asks for nothing before): Carlos's free hours over
        // the next days.
        assertTrue(pump(() -> "CARLOS RUIZ PÉREZ".contentEquals(((android.widget.TextView) activity
                .findViewById(R.id.tv_booking_service_hours_selected_employee)).getText())));
        // Only after the label reads Carlos does the by-employee mode have someone whose free
        // hours it can list.
        click(R.id.bt_booking_service_hours_by_employee);
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("CARLOS RUIZ")
                && findText(activity.getWindow().getDecorView(), "Disponible") != null));
        tapText("Disponible");
        CreateCustomerBookingHourFragment create = dialog(CreateCustomerBookingHourFragment.class);
        create.getDialog().findViewById(R.id.bt_create_customer_booking_hours_book).performClick();
        idle();
        PayOrderFragment pay = dialog(PayOrderFragment.class);
        View screen = pay.getDialog().getWindow().getDecorView();
        assertTrue(pump(() -> findText(screen, "VISA ****4242") != null));
        findText(screen, "VISA ****4242").performClick();
        screen.findViewById(R.id.bt_pay_order_pay).performClick();
        idle();
        typePin(dialog(UserPinFragment.class), "2468");
        // Employee 2 is Carlos Ruiz, the same user id the messages test finds for him; exactly one
        // confirmed booking must carry him.
        assertTrue(pump(() -> count("bookings", b -> b.optLong("user_id") == 3 && b.optLong("product_id") == 10
                && b.optLong("employee_user_id") == 2 && b.optInt("status") == 1) == 1));
        // Booking 5 already has a seeded order, so leaving it out makes this count only the order
        // paid just now.
        assertEquals(1, count("orders", o -> o.optLong("user_id") == 3 && "paid".equals(o.optString("status"))
                && o.optString("concept").startsWith("Sesión de fisioterapia") && o.optLong("booking_id") != 5));
    }

    @Test
    public void serviceListAfterTheProcessEnds() {
        // Ana has the service list open when the system ends the app; she comes back to the bookings screen.
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        tapInRow("Fisioterapia", R.id.vg_item_booking_category_service);
        dialog(BookingServiceFragment.class);
        restoreAfterTheProcessEnds();
        // The restored app must not show the service list dialog again, whether or not the
        // fragment object survives.
        assertTrue(waitFor(() -> shownFragment(BookingServiceFragment.class) == null));
        assertTrue(waitForFragment(CustomerBookingsFragment.class));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Fisioterapia")));
    }

    @Test
    public void myBookingsListAndCancel() {
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        click(R.id.bt_customer_bookings_my_bookings);
        // The seeded physiotherapy booking is listed with its unpaid label, which shows the list
        // has loaded before the tap.
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Sesión de fisioterapia 45 min (pendiente de pago)")));
        // The cancel icon in the "1h · 12.00" row belongs to booking 4, as the next check shows.
        tapInRow("1h · 12.00", R.id.iv_item_customer_booking_cancel_big);
        confirm();
        assertTrue(waitFor(() -> row("bookings", b -> b.optLong("id") == 4).optInt("status") == 2));
        assertTrue(screenText(activity), pump(() -> !screenText(activity).contains("1h · 12.00")));
        // With booking 4 cancelled, one of Ana's bookings that carry a category is still active.
        assertEquals(1, count("bookings", b -> b.optLong("user_id") == 3 && b.optLong("booking_category_id") > 0 && b.optInt("status") != 2));
    }

    @Test
    public void hoursScreensAfterTheProcessEnds() {
        // Ana has the Pádel hours, then a service's hours, open when the system ends the app; each time she comes
        // back to the bookings screen.
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(BookingCategoryHoursFragment.class));
        restoreAfterTheProcessEnds();
        // On failure, the message names the fragment that was shown instead.
        assertTrue(String.valueOf(current()), waitForFragment(CustomerBookingsFragment.class));
        pickPhysiotherapy45(BookingServiceFragment.class);
        assertTrue(waitForFragment(BookingCategoryServiceHoursFragment.class));
        // A second restore in the same run, this time from a service's hours rather than from the
        // Pádel hours.
        restoreAfterTheProcessEnds();
        assertTrue(String.valueOf(current()), waitForFragment(CustomerBookingsFragment.class));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Fisioterapia")));
    }

    @Test
    public void noWayToPayAfterTheProcessEnds() throws Exception {
        // Ana's hour has no way to pay when the system ends the app; she comes back to the bookings screen.
        hourWithNoWayToPay();
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(NoPaymentOptionFragment.class) == null));
        assertTrue(String.valueOf(current()), waitForFragment(CustomerBookingsFragment.class));
    }

    /** Ana's pass is used up and the centre takes no payments in the app: she books a free Pádel hour. */
    private NoPaymentOptionFragment hourWithNoWayToPay() throws Exception {
        // The changes are made under the same lock the other tests use for server data, and before
        // open, so the app loads the used-up pass (10 uses) and the setting that turns off app
        // payments.
        synchronized (StandInServer.class) {
            row("customer_passes", p -> p.optLong("id") == 1).put("used", 10);
            row("businesses", b -> b.optLong("id") == 1).put("business_allows_app_payments", false);
        }
        open("ana.lopez@example.com", "cliente2024", "customer_bookings", CustomerBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(BookingCategoryHoursFragment.class));
        assertTrue(screenText(activity), pump(() -> findText(activity.getWindow().getDecorView(), "Disponible") != null));
        tapText("Disponible");
        dialog(CreateCustomerBookingHourFragment.class).getDialog().findViewById(R.id.bt_create_customer_booking_hours_book).performClick();
        idle();
        // With no pass and no payment, the booking stays unpaid (status 0) behind this dialog, and
        // the caller decides what happens next.
        return dialog(NoPaymentOptionFragment.class);
    }
}
