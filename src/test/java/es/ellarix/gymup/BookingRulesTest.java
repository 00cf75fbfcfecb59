/*
 * Tests the booking and payment rules against StandInServer's rows. bookBodyPumpToPay marks a
 * customer's pass as used, so booking Body Pump opens an order to pay. Two tests then close that
 * payment or type a wrong PIN. A third checks that a class the user has no pass for offers passes
 * instead of booking it. A fourth holds up the QR of a cancelled booking. Each test writes its
 * rows under the StandInServer.class lock before the app reads them, then checks the result in
 * those same rows.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.budiyev.android.codescanner.CodeScanner;

import es.ellarix.gymup.ui.dialog.PassConfirmationDialog;
import es.ellarix.gymup.ui.fragments.PayOrderFragment;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import stubs.server.StandInServer;

/** The rules and error paths that the class, booking and payment jobs rest on. */
public class BookingRulesTest extends BookingJobsTestCase {

    /**
     * Clears the picture path that scan set, since system properties outlive the test.
     */
    @After
    public void noPicture() {
        System.clearProperty(CodeScanner.PICTURE_PROPERTY);
    }

    /**
     * The booking of user 3 in session 3, or null while none exists. Callers use it only after
     * confirm has made the booking.
     */
    private JSONObject anasBodyPump() {
        return row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3);
    }

    /** Ana's pass is used up, so booking Body Pump leaves a booking to pay. */
    private PayOrderFragment bookBodyPumpToPay() throws Exception {
        // With no biometric hardware the payment asks for the PIN, which aWrongPinPaysNothing then
        // types.
        noBiometrics();
        synchronized (StandInServer.class) {
            // Written before login, so the sessions the app loads already find this pass with used
            // set to 10.
            row("customer_passes", p -> p.optLong("id") == 1).put("used", 10);
        }
        // Two days ahead is where the test then looks for Body Pump.
        openSessions("ana.lopez@example.com", "cliente2024", 2);
        tapText("Body Pump 1h");
        confirm();
        return dialog(PayOrderFragment.class);
    }

    @Test
    public void closingThePaymentUndoesTheBooking() throws Exception {
        PayOrderFragment pay = bookBodyPumpToPay();
        // The new booking holds status 0 while its order is unpaid.
        assertEquals(0, anasBodyPump().optInt("status"));
        pay.getDialog().findViewById(R.id.bt_pay_order_cancel).performClick();
        // Closing the payment takes the booking to status 2, the same value the QR test below
        // writes to mark a booking cancelled.
        assertTrue(pump(() -> anasBodyPump().optInt("status") == 2));
        // The order is matched through the booking's id, read again here, because orders point to
        // bookings and not to sessions.
        assertEquals("cancelled", row("orders", o -> o.optLong("booking_id") == anasBodyPump().optLong("id")).optString("status"));
        // The session list is polled until it shows 0/15 again, once the undone booking has
        // reached the screen.
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("0/15")));
    }

    @Test
    public void aWrongPinPaysNothing() throws Exception {
        PayOrderFragment pay = bookBodyPumpToPay();
        View screen = pay.getDialog().getWindow().getDecorView();
        // The saved card appears only after the payment methods load; tapping it selects it before
        // pay is pressed.
        assertTrue(pump(() -> findText(screen, "VISA ****4242") != null));
        findText(screen, "VISA ****4242").performClick();
        screen.findViewById(R.id.bt_pay_order_pay).performClick();
        idle();
        // typePin presses one digit button per character and then lets the clock run past the
        // tick.
        typePin(dialog(UserPinFragment.class), "1111");
        // Two more seconds let any late answer arrive before the checks: the booking stays at 0,
        // the order stays pending and the PIN screen stays open.
        advance(2000);
        assertEquals(0, anasBodyPump().optInt("status"));
        assertEquals("pending", row("orders", o -> o.optLong("booking_id") == anasBodyPump().optLong("id")).optString("status"));
        assertTrue(find(UserPinFragment.class) != null);
    }

    @Test
    public void aClassThatNeedsAPassOffersPassesToBuy() {
        // Pedro's only pass is for Yoga: Spinning needs a pass, so the app offers the passes on sale.
        openSessions("pedro.sanchez@example.com", "pedro12345", 3);
        // Three days ahead is where the test then looks for Spinning.
        tapText("Spinning 1h");
        PassConfirmationDialog offer = dialog(PassConfirmationDialog.class);
        View screen = offer.getDialog().getWindow().getDecorView();
        // The offer's text fills in after the dialog shows, so it is polled.
        assertTrue(viewText(screen), pump(() -> viewText(screen).contains("BONO 10 SESIONES (10 UNID) · 60.00 €")));
        screen.findViewById(R.id.bt_cancel).performClick();
        idle();
        // Cancelling the offer books nothing: user 4 has no booking in session 5.
        assertNull(row("bookings", b -> b.optLong("session_id") == 5 && b.optLong("user_id") == 4));
    }

    @Test
    public void theQrOfACancelledBookingIsRefusedAtTheDoor() throws Exception {
        synchronized (StandInServer.class) {
            // Status 2 is written before the scan, so the app's preview request already sees the
            // booking as cancelled.
            row("bookings", b -> b.optLong("id") == 1).put("status", 2);
        }
        startsNow(1, 60);
        View screen = scan(1, "bk-1-a1");
        await(screen, () -> screen.findViewById(R.id.la_booking_qr_reader_invalid_booking).getVisibility() == View.VISIBLE);
        assertTrue(viewText(screen), viewText(screen).contains("La reserva está cancelada"));
        // The invalid panel replaces the validate button, and booking 1 gets no check_in_at.
        assertTrue(screen.findViewById(R.id.la_booking_qr_reader_validate_button).getVisibility() != View.VISIBLE);
        assertTrue(!row("bookings", b -> b.optLong("id") == 1).has("check_in_at"));
    }
}
