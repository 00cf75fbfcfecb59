package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;

import org.junit.After;
import org.junit.Test;

/** Staff validate a customer's booking QR at the door. */
public class BookingQrTest extends BookingJobsTestCase {

    @After
    public void noPicture() {
        System.clearProperty(CodeScanner.PICTURE_PROPERTY);
    }

    @Test
    public void validateABookingQrAtTheDoor() throws Exception {
        startsNow(1, 60);
        View screen = scan(1, "bk-1-a1");
        await(screen, () -> screen.findViewById(R.id.la_booking_qr_reader_validate_button).getVisibility() == View.VISIBLE);
        assertTrue(viewText(screen), viewText(screen).contains("Ana López Díaz"));
        screen.findViewById(R.id.bt_booking_qr_reader_validate).performClick();
        assertTrue(pump(() -> row("bookings", b -> b.optLong("id") == 1).has("check_in_at")));
        assertEquals(1, row("bookings", b -> b.optLong("id") == 1).optLong("validated_by"));
        assertTrue(pump(() -> screen.findViewById(R.id.la_booking_qr_reader_checked_booking).getVisibility() == View.VISIBLE));
    }
}
