package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import stubs.server.StandInServer;

/** Jobs 18–27: the actions the dashboards offer, run from the app's start as a user runs them. */
public class DashboardActionsTest extends AppTestCase {

    // ---- helpers ----

    private void employee(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
    }

    /** The dashboard card (a row of a container) that holds the view with this id. */
    private static View card(View inner, int containerId) {
        View v = inner;
        ViewParent p = v.getParent();
        while (p instanceof View && ((View) p).getId() != containerId) {
            v = (View) p;
            p = v.getParent();
        }
        return v;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A copy of the stand-in's record with this id. */
    private static JSONObject row(String table, long id) throws Exception {
        synchronized (StandInServer.class) {
            for (int i = 0; i < StandInServer.data().optJSONArray(table).length(); i++) {
                JSONObject o = StandInServer.data().optJSONArray(table).optJSONObject(i);
                if (o.optLong("id") == id) {
                    return new JSONObject(o.toString());
                }
            }
        }
        return null;
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void assertPng(String base64) {
        byte[] png = Base64.getDecoder().decode(base64);
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
    }

    /**
     * Takes the signature screen the app started for a result, draws a stroke on its pad with the
     * finger, saves it and hands the screen's result back to the app. Returns the signature screen.
     */
    private SignatureActivity sign() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no signature screen started", started);
        assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<SignatureActivity> c = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup();
        SignatureActivity screen = c.get();
        idle();
        View pad = screen.findViewById(R.id.signature_pad);
        assertTrue(waitFor(() -> pad.getWidth() > 0));
        draw(pad);
        screen.findViewById(R.id.save_button).performClick();
        waitFor(screen::isFinishing);
        if (screen.isFinishing()) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            idle();
        }
        return screen;
    }

    private static void draw(View pad) {
        long t = SystemClock.uptimeMillis();
        float w = pad.getWidth();
        float h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * .2f, h * .5f, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (.2f + i * .06f), h * (.5f + (i % 2 == 0 ? .1f : -.1f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * .8f, h * .5f, 0));
        idle();
    }

    // ---- jobs ----

    /** Job 18: the employee registers their signature from the dashboard's pending-signature tile. */
    @Test
    public void registerMySignature() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View subtitle = activity.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle);
        assertNotNull(subtitle);
        card(subtitle, R.id.la_dashboard_unread_items).performClick();
        SignatureActivity screen = sign();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(activity.getString(R.string.registered), text(activity.findViewById(R.id.la_dashboard_unread_items),
                R.id.tv_item_dashboard_pending_signature_subtitle));
        JSONObject carlos = row("users", 2);
        assertFalse(carlos.isNull("signature_at"));
        assertPng(carlos.getString("signature"));
    }

    /** Job 19: the employee opens a pending document from the dashboard, reads it and signs it. */
    @Test
    public void signAPendingDocument() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View items = activity.findViewById(R.id.la_dashboard_unread_items);
        assertEquals("Contrato 2025", text(items, R.id.tv_item_dashboard_pending_signature_document_subtitle));
        card(items.findViewById(R.id.tv_item_dashboard_pending_signature_document_subtitle), R.id.la_dashboard_unread_items).performClick();
        idle();
        View dialog = dialog("sign").requireView();
        View signButton = dialog.findViewById(R.id.bt_sign);
        assertFalse(signButton.isEnabled());
        // The document is read first: the preview opens it in a viewer.
        dialog.findViewById(R.id.iv_document_preview).performClick();
        assertEquals("https://manager.example/files/documents/1/Contrato 2025", shadowOf(activity).getNextStartedActivity().getData().toString());
        signButton.performClick();
        sign();
        assertTrue(waitFor(() -> dialog("sign") == null));
        assertEquals(activity.getString(R.string.document_signed), text(items, R.id.tv_item_dashboard_pending_signature_document_title));
        JSONObject contract = row("documents", 1);
        assertFalse(contract.isNull("signed_at"));
        assertPng(contract.getString("signature"));
    }

    /**
     * Job 20: the employee signs and rates the day's last check point, then logs a new one where
     * the device's location says they are.
     */
    @Test
    public void routeCheckPoints() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        employee("marta.gomez@example.com", "monitora2024");
        View section = activity.findViewById(R.id.la_dashboard_check_point);
        assertEquals(View.VISIBLE, section.getVisibility());
        View create = activity.findViewById(R.id.bt_dashboard_check_point_create);
        // The last check point must be completed before another can be logged.
        assertFalse(create.isEnabled());
        TextView signButton = section.findViewById(R.id.bt_item_check_point_sign);
        assertEquals(activity.getString(R.string.sign), signButton.getText().toString());
        signButton.performClick();
        sign();
        // Signed: the rating is asked for at once.
        View rating = dialog("rating").requireView();
        rating.findViewById(R.id.bt_check_point_rate_4).performClick();
        rating.findViewById(R.id.bt_check_point_rating_send_rating).performClick();
        assertTrue(waitFor(() -> dialog("rating") == null));
        assertEquals(View.GONE, signButton.getVisibility());
        assertTrue(create.isEnabled());
        JSONObject first = row("check_points", 1);
        assertTrue(first.getBoolean("signed"));
        assertPng(first.getString("signature"));
        assertEquals(4, first.getInt("rating"));

        create.performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ViewGroup list = activity.findViewById(R.id.la_dashboard_check_point_content);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals("2", text(list.getChildAt(0), R.id.tv_item_check_point_position));
        assertEquals(activity.getString(R.string.sign), text(list.getChildAt(0), R.id.bt_item_check_point_sign));
        assertFalse(create.isEnabled());
        JSONObject second = row("check_points", 2);
        assertEquals(5, second.getLong("user_id"));
        assertEquals(40.4168, second.getDouble("latitude"), 1e-6);
        assertEquals(-3.7038, second.getDouble("longitude"), 1e-6);
    }
}
