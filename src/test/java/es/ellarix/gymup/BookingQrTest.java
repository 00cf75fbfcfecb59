/*
 * Checks a booking QR at the door and the camera permission. The first test encodes booking 1's
 * preview and validation URLs in a QR picture with scan(). The reader decodes it through the
 * CodeScanner picture property, and the test checks that StandInServer's booking row gets its
 * check-in. The second test opens the reader without the camera permission and checks what the app
 * asks for.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;

import org.junit.After;
import org.junit.Test;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.BookingQrReaderFragment;

/** Staff validate a customer's booking QR at the door. */
public class BookingQrTest extends BookingJobsTestCase {

    /**
     * System properties belong to the whole JVM, so the picture path that scan sets would
     * otherwise outlast this test.
     */
    @After
    public void noPicture() {
        System.clearProperty(CodeScanner.PICTURE_PROPERTY);
    }

    @Test
    public void validateABookingQrAtTheDoor() throws Exception {
        // Session 1 starts a minute from now and ends 60 minutes from now when the QR is read.
        startsNow(1, 60);
        View screen = scan(1, "bk-1-a1");
        // The validate button comes up only after the preview request has answered. await lets the
        // clock run and prints the screen and the last dialog if it never does.
        await(screen, () -> screen.findViewById(R.id.la_booking_qr_reader_validate_button).getVisibility() == View.VISIBLE);
        assertTrue(viewText(screen), viewText(screen).contains("Ana López Díaz"));
        screen.findViewById(R.id.bt_booking_qr_reader_validate).performClick();
        // check_in_at is added to booking 1 only once the validation request has reached the
        // server, so this polls.
        assertTrue(pump(() -> row("bookings", b -> b.optLong("id") == 1).has("check_in_at")));
        assertEquals(1, row("bookings", b -> b.optLong("id") == 1).optLong("validated_by"));
        assertTrue(pump(() -> screen.findViewById(R.id.la_booking_qr_reader_checked_booking).getVisibility() == View.VISIBLE));
    }

    @Test
    public void withoutTheCameraTheReaderAsksForIt() {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_qr_reader);
        // Opening the reader is what makes the app ask for the permission; dialog fails the test
        // if the reader never shows.
        dialog(BookingQrReaderFragment.class);
        // Never asked before: the system prompt asks for the camera, not the settings page.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(find(ConfirmationDialog.class));
    }
}
