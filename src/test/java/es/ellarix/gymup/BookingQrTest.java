package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import es.ellarix.gymup.ui.fragments.BookingQrReaderFragment;

/** Job 66: staff validate a customer's booking QR at the door. */
public class BookingQrTest extends BookingJobsTestCase {

    @After
    public void noPicture() {
        System.clearProperty(CodeScanner.PICTURE_PROPERTY);
    }

    @Test
    public void validateABookingQrAtTheDoor() throws Exception {
        View screen = scan(1, "bk-1-a1");
        boolean ok = pump(() -> screen.findViewById(R.id.la_booking_qr_reader_validate_button).getVisibility() == View.VISIBLE);
        assertTrue(viewText(screen) + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " preview " + screen.findViewById(R.id.la_booking_qr_reader_preview).getVisibility(), ok);
        assertTrue(viewText(screen), viewText(screen).contains("Ana López Díaz"));
        screen.findViewById(R.id.bt_booking_qr_reader_validate).performClick();
        assertTrue(pump(() -> row("bookings", b -> b.optLong("id") == 1).has("check_in_at")));
        assertEquals(1, row("bookings", b -> b.optLong("id") == 1).optLong("validated_by"));
        assertTrue(pump(() -> screen.findViewById(R.id.la_booking_qr_reader_checked_booking).getVisibility() == View.VISIBLE));
    }

    /** Laura opens the QR reader from the side drawer and holds up the QR of this booking. */
    View scan(long bookingId, String token) throws Exception {
        String json = "{\"url_preview\": \"/api/v1/bookings/" + bookingId + "/qr_preview?token=" + token
                + "\", \"url_validation\": \"/api/v1/bookings/" + bookingId + "/qr_validate?token=" + token + "\"}";
        File png = File.createTempFile("booking-qr", ".png");
        png.deleteOnExit();
        BitMatrix m = new QRCodeWriter().encode(json, BarcodeFormat.QR_CODE, 400, 400);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        javax.imageio.ImageIO.write(image, "png", png);
        // The door sound plays through the device's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_qr_reader);
        BookingQrReaderFragment reader = dialog(BookingQrReaderFragment.class);
        System.setProperty(CodeScanner.PICTURE_PROPERTY, png.getPath());
        return reader.getDialog().getWindow().getDecorView();
    }
}
