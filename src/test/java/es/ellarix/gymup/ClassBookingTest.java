package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.dialog.PassConfirmationDialog;
import es.ellarix.gymup.ui.fragments.PayOrderFragment;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import es.ellarix.gymup.ui.fragments.WebDialogFragment;
import stubs.server.StandInServer;

/** Browse and book classes (with a pass or paying), cancel, waiting list, pay by card or on the card page. */
public class ClassBookingTest extends BookingJobsTestCase {

    @Test
    public void bookAClassWithAPass() throws Exception {
        openSessions("ana.lopez@example.com", "cliente2024", 2);
        tapText("Body Pump 1h");
        confirm();
        // The pass the customer owns pays the class: one use less, and the class shows as booked.
        assertTrue(waitFor(() -> row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3 && b.optInt("status") == 1) != null));
        assertEquals(4, row("customer_passes", p -> p.optLong("id") == 1).optInt("used"));
        assertTrue(screenText(activity) + lastDialog(), pump(() -> screenText(activity).contains("Reservado")));
    }

    @Test
    public void cancelAClassBookingFreesThePlace() throws Exception {
        // Pedro holds one of the two places of tomorrow's Yoga, paid with his pass (1 use taken).
        openSessions("pedro.sanchez@example.com", "pedro12345", 1);
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Reservado")));
        tapText("Yoga 1h");
        confirm();
        assertTrue(waitFor(() -> row("bookings", b -> b.optLong("id") == 2).optInt("status") == 2));
        assertEquals(0, row("customer_passes", p -> p.optLong("id") == 2).optInt("used"));
        assertTrue(screenText(activity) + lastDialog(), pump(() -> screenText(activity).contains("1/2")));
    }

    @Test
    public void aFullClassOffersTheWaitingList() throws Exception {
        openSessions("ana.lopez@example.com", "cliente2024", 1);
        tapText("Yoga 1h");
        // Yoga has its two places taken: the dialog offers the waiting list instead of a booking.
        ConfirmationDialog d = dialog(ConfirmationDialog.class);
        assertTrue(viewText(d.getDialog().getWindow().getDecorView()).contains("lista de espera"));
        confirm();
        dialog(MessageDialog.class);
        assertNotNull(row("waiting_list", w -> w.optLong("session_id") == 2 && w.optLong("user_id") == 3));
        assertEquals(2, count("bookings", b -> b.optLong("session_id") == 2 && b.optInt("status") != 2));
    }

    @Test
    public void payAClassWithASavedCardAndPin() throws Exception {
        // Ana's pass is used up, so Body Pump (8 €) is paid: she picks her saved card and types her PIN.
        synchronized (StandInServer.class) {
            row("customer_passes", p -> p.optLong("id") == 1).put("used", 10);
        }
        noBiometrics();
        openSessions("ana.lopez@example.com", "cliente2024", 2);
        tapText("Body Pump 1h");
        confirm();
        PayOrderFragment pay = dialog(PayOrderFragment.class);
        View screen = pay.getDialog().getWindow().getDecorView();
        assertTrue(pump(() -> findText(screen, "VISA ****4242") != null));
        findText(screen, "VISA ****4242").performClick();
        screen.findViewById(R.id.bt_pay_order_pay).performClick();
        idle();
        typePin(dialog(UserPinFragment.class), "2468");
        assertTrue(pump(() -> row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3).optInt("status") == 1));
        JSONObject order = row("orders", o -> o.optLong("booking_id") == row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3).optLong("id"));
        assertEquals("paid", order.optString("status"));
        assertTrue(screenText(activity) + lastDialog(), pump(() -> screenText(activity).contains("Reservado")));
    }

    @Test
    public void buyAPassForAClassAndPayOnTheCardPage() throws Exception {
        // Spinning needs a pass and Pedro has none for it: he buys one with the booking and pays by card on the web page.
        noBiometrics();
        openSessions("pedro.sanchez@example.com", "pedro12345", 3);
        tapText("Spinning 1h");
        View offer = dialog(PassConfirmationDialog.class).getDialog().getWindow().getDecorView();
        assertTrue(pump(() -> findText(offer, "BONO 10 SESIONES") != null));
        clickable(findText(offer, "BONO 10 SESIONES")).performClick();
        offer.findViewById(R.id.bt_ok).performClick();
        idle();
        View pay = dialog(PayOrderFragment.class).getDialog().getWindow().getDecorView();
        pay.findViewById(R.id.bt_pay_order_pay).performClick();
        idle();
        typePin(dialog(UserPinFragment.class), "1357");
        WebDialogFragment web = dialog(WebDialogFragment.class);
        JSONObject booking = row("bookings", b -> b.optLong("session_id") == 5 && b.optLong("user_id") == 4);
        String checkout = "https://manager.example/bookings/" + booking.optLong("id") + "/checkout";
        WebView view = web.getDialog().findViewById(R.id.webview);
        assertEquals(checkout, shadowOf(view).getLastLoadedUrl());
        // The page's form: card details posted to the server, which answers with the result page.
        HttpsURLConnection c = (HttpsURLConnection) new URL(checkout).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("number=4242424242424242&month=12&year=2030&cvv=123".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        String result = "https://manager.example" + c.getHeaderField("Location");
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, result);
        idle();
        assertEquals(1, row("bookings", b -> b.optLong("id") == booking.optLong("id")).optInt("status"));
        JSONObject pass = row("customer_passes", p -> p.optLong("user_id") == 4 && p.optLong("pass_id") == 1);
        assertEquals(1, pass.optInt("used"));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Reservado")));
    }
}
