package es.ellarix.gymup;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import es.ellarix.gymup.ui.fragments.CreateEmployeeBookingHourFragment;
import es.ellarix.gymup.ui.fragments.EmployeeBookingCategoryHoursFragment;
import es.ellarix.gymup.ui.fragments.EmployeeBookingCategoryServiceHoursFragment;
import es.ellarix.gymup.ui.fragments.EmployeeBookingServiceFragment;
import es.ellarix.gymup.ui.fragments.EmployeeBookingsFragment;
import stubs.server.StandInServer;

/** Staff book for a customer (or themselves), and their bookings list with cancelling. */
public class StaffBookingTest extends BookingJobsTestCase {

    @Test
    public void staffBookAnHourForACustomer() throws Exception {
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(EmployeeBookingCategoryHoursFragment.class));
        View form = firstFreeHour();
        // The customer is looked up by name and picked from the list.
        ((EditText) form.findViewById(R.id.et_create_employee_booking_hours_search_customer_name)).setText("Pedro");
        await(form, () -> findText(form, "Pedro Sánchez") != null);
        clickable(findText(form, "Pedro Sánchez")).performClick();
        form.findViewById(R.id.bt_create_employee_booking_hours_book).performClick();
        assertTrue(pump(() -> count("bookings", b -> b.optLong("user_id") == 4 && b.optLong("booking_category_id") == 1
                && b.optLong("created_by") == 1 && b.optInt("status") == 1) == 1));
        assertTrue(pump(() -> find(CreateEmployeeBookingHourFragment.class) == null));
    }

    @Test
    public void hourFormAfterTheProcessEnds() {
        // Laura has a Pádel hour's form open when the system ends the app; she comes back to the bookings screen.
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(EmployeeBookingCategoryHoursFragment.class));
        firstFreeHour();
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CreateEmployeeBookingHourFragment.class) == null));
        assertTrue(waitForFragment(EmployeeBookingsFragment.class));
    }

    @Test
    public void staffBookAnHourForThemselves() throws Exception {
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(EmployeeBookingCategoryHoursFragment.class));
        View form = firstFreeHour();
        form.findViewById(R.id.bt_create_employee_booking_hours_search_customer_for_me).performClick();
        form.findViewById(R.id.bt_create_employee_booking_hours_book).performClick();
        assertTrue(pump(() -> count("bookings", b -> b.optLong("user_id") == 1 && b.optLong("booking_category_id") == 1
                && b.optLong("created_by") == 1 && b.optInt("status") == 1) == 1));
        // It is now among her own bookings.
        assertTrue(pump(() -> find(CreateEmployeeBookingHourFragment.class) == null));
        activity.onBackPressed();
        assertTrue(waitForFragment(EmployeeBookingsFragment.class));
        click(R.id.bt_customer_bookings_my_bookings);
        await(activity.getWindow().getDecorView(), () -> screenText(activity).contains("1h · 12.00"));
    }

    @Test
    public void hoursScreenAfterTheProcessEnds() {
        // Laura has the Pádel hours open when the system ends the app; she comes back to the bookings screen.
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        openPadelHours();
        assertTrue(waitForFragment(EmployeeBookingCategoryHoursFragment.class));
        restoreAfterTheProcessEnds();
        assertTrue(String.valueOf(current()), waitForFragment(EmployeeBookingsFragment.class));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Pádel")));
    }

    @Test
    public void serviceListAfterTheProcessEnds() {
        // Laura has the service list open when the system ends the app; she comes back to the bookings screen.
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        tapInRow("Fisioterapia", R.id.vg_item_booking_category_service);
        dialog(EmployeeBookingServiceFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(EmployeeBookingServiceFragment.class) == null));
        assertTrue(waitForFragment(EmployeeBookingsFragment.class));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Fisioterapia")));
    }

    @Test
    public void serviceHoursScreenAfterTheProcessEnds() {
        // Laura has a service's hours open when the system ends the app; she comes back to the bookings screen.
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        pickPhysiotherapy45(EmployeeBookingServiceFragment.class);
        assertTrue(waitForFragment(EmployeeBookingCategoryServiceHoursFragment.class));
        restoreAfterTheProcessEnds();
        assertTrue(String.valueOf(current()), waitForFragment(EmployeeBookingsFragment.class));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Fisioterapia")));
    }

    /** Opens the form of the first free hour, once it shows the lengths that can be booked. */
    private View firstFreeHour() {
        tapText("Disponible");
        View form = dialog(CreateEmployeeBookingHourFragment.class).getDialog().getWindow().getDecorView();
        await(form, () -> ((ViewGroup) form.findViewById(R.id.la_create_employee_booking_hours_duration_selector_options))
                .getChildCount() > 0);
        return form;
    }

    @Test
    public void staffBookingsListAndCancel() throws Exception {
        // A Pádel hour that Laura booked for herself ("for me"); staff cancel only their own bookings.
        synchronized (StandInServer.class) {
            StandInServer.data().getJSONArray("bookings").put(new JSONObject(row("bookings", b -> b.optLong("id") == 4).toString())
                    .put("id", 90).put("user_id", 1).put("customer_id", 1).put("created_by", 1).put("token", "bk-90"));
        }
        open("laura.martin@example.com", "secreto123", "employee_bookings", EmployeeBookingsFragment.class);
        click(R.id.bt_customer_bookings_my_bookings);
        await(activity.getWindow().getDecorView(), () -> screenText(activity).contains("1h · 12.00"));
        tapInRow("1h · 12.00", R.id.iv_item_customer_booking_cancel_big);
        confirm();
        assertTrue(pump(() -> row("bookings", b -> b.optLong("id") == 90).optInt("status") == 2));
        assertTrue(screenText(activity), pump(() -> !screenText(activity).contains("1h · 12.00")));
    }
}
