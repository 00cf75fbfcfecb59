/*
 * Drives the expense, invoice and product-to-stock screens through Robolectric, as a user would.
 * Each test logs in, opens a form from the drawer, fills it by clicks and typed text, and then
 * checks what the screen shows (toast, dialog, enabled button) and what the server stored, read
 * through last, count and product. The helpers openExpense, fillExpense and scanToStock hold the
 * shared set-up steps. Background work is never awaited directly: waitFor polls a condition, and
 * idle runs queued main-thread work after a view change, so checks follow the screen's own
 * updates.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.CreateAccountingItemFragment;
import es.ellarix.gymup.ui.fragments.CreateExpenseFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.ProductToStockFragment;

/** Record an expense, upload an invoice, add a product to stock. */
public class ExpensesStockTest extends ShopTestCase {

    @Test
    public void recordAnExpense() throws Exception {
        CreateExpenseFragment f = openExpense();
        fillExpense(f, "Dietas", "12.50", "Comida del curso");
        f.getView().findViewById(R.id.bt_create_expense_add).performClick();
        // String.valueOf turns a missing toast into "null", so the poll keeps failing until the
        // toast appears instead of throwing.
        assertTrue(waitFor(() -> "Gasto subido".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The stored expense is read only once the form has closed itself after the upload, so the
        // check does not race the request.
        assertTrue(waitFor(() -> !f.isAdded()));
        JSONObject e = last("expenses");
        assertEquals(2, e.getLong("user_id"));
        assertEquals(2, e.getLong("expense_type_id"));
        assertEquals(12.5, e.getDouble("amount"), 0.001);
        // No date is entered in the form, so the expected date is today's, written yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), e.getString("date"));
        assertEquals("Comida del curso", e.getString("description"));
    }

    /** Carlos has the expense form open when the system ends the app: back in it, the form closes. */
    @Test
    public void expenseFormAfterTheProcessEnds() throws Exception {
        openExpense();
        // After the restore the form must not come back: the test waits for it to be gone and for
        // the dashboard to be shown instead.
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CreateExpenseFragment.class) == null));
        assertTrue(waitForFragment(DashboardFragment.class));
    }

    /** Laura has the invoice form, then the stock form open when the system ends the app: back in it, each closes. */
    @Test
    public void invoiceAndStockFormsAfterTheProcessEnds() throws Exception {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        openDrawerItem(R.id.bt_nav_invoices, CreateAccountingItemFragment.class);
        // Each restore is followed by a wait for that form to close before the next form is opened
        // from the drawer.
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CreateAccountingItemFragment.class) == null));
        openDrawerItem(R.id.bt_nav_product_to_stock, ProductToStockFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(ProductToStockFragment.class) == null));
        assertTrue(waitForFragment(DashboardFragment.class));
    }

    @Test
    public void expenseRules() throws Exception {
        CreateExpenseFragment f = openExpense();
        View add = f.getView().findViewById(R.id.bt_create_expense_add);
        // Dietas has a 30 € cap: a larger amount can't be typed, and no amount keeps the button off.
        fillExpense(f, "Dietas", "45", "");
        EditText amount = f.getView().findViewById(R.id.et_expenses_create_amount);
        // Typing 45 is refused whole, so the field stays empty rather than clamped to 30.
        assertEquals("", amount.getText().toString());
        assertFalse(add.isEnabled());
        // A leading point is taken, and a digit put before the amount is checked as the amount it makes.
        amount.setText(".");
        // The lone "." is accepted and then replaced by 5. Inserting "1" before it makes 15, which
        // is under the 30 cap, so the text stays "15".
        amount.setText("5");
        amount.getText().insert(0, "1");
        assertEquals("15", amount.getText().toString());
        // The same expense twice: the server refuses the second one as a duplicate.
        fillExpense(f, "Dietas", "20", "");
        add.performClick();
        // The first save must both be stored and close the form before the same expense is sent
        // again from a new form.
        assertTrue(waitFor(() -> count("expenses") == 1 && !f.isAdded()));
        CreateExpenseFragment again = openDrawerItem(R.id.bt_nav_expenses, CreateExpenseFragment.class);
        // The reopened form loads its types again, so the test waits for both options before
        // filling it.
        assertTrue(waitFor(() -> ((ViewGroup) again.getView().findViewById(R.id.la_expenses_create_type_selector_options)).getChildCount() == 2));
        fillExpense(again, "Dietas", "20", "");
        again.getView().findViewById(R.id.bt_create_expense_add).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String screen = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog is expected to show both the app's duplicate title and the server's own
        // message.
        assertTrue(screen, screen.contains(activity.getString(R.string.duplicated_expense)) && screen.contains("Ya registraste este gasto"));
        assertEquals(1, count("expenses"));
    }

    @Test
    public void changingTheBusinessDropsTheExpenseType() throws Exception {
        // Laura works at both centres: a type of one is no type of the other.
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        CreateExpenseFragment f = openDrawerItem(R.id.bt_nav_expenses, CreateExpenseFragment.class);
        View v = f.getView();
        // Laura starts on her first centre, whose two expense types must load before Dietas can be
        // picked.
        assertTrue(waitFor(() -> ((ViewGroup) v.findViewById(R.id.la_expenses_create_type_selector_options)).getChildCount() == 2));
        fillExpense(f, "Dietas", "20", "");
        assertTrue(v.findViewById(R.id.bt_create_expense_add).isEnabled());
        v.findViewById(R.id.la_expenses_create_business_selector).performClick();
        // Switching to GymUp Norte clears the chosen type, so the add button turns off even though
        // the amount is kept.
        withText(v.findViewById(R.id.la_expenses_create_business_selector_options), "GymUp Norte").performClick();
        idle();
        assertFalse(v.findViewById(R.id.bt_create_expense_add).isEnabled());
    }

    @Test
    public void uploadAnInvoice() throws Exception {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        CreateAccountingItemFragment f = openDrawerItem(R.id.bt_nav_invoices, CreateAccountingItemFragment.class);
        View v = f.getView();
        // The picked PDF's text has one issuer, two amounts (100,00 and 121,00) and two dates
        // (03/02/2025 and 03/03/2025).
        pickFile(v.findViewById(R.id.iv_accounting_item_create), "factura.pdf",
                "%PDF-1.4\nDeportes Norte S.L.\nFecha 03/02/2025\nBase 100,00 EUR\nTotal 121,00 EUR\nVence 03/03/2025\n");
        v.findViewById(R.id.bt_create_accounting_item_confirm).performClick();
        // Reading the invoice is awaited through the form becoming visible after confirm.
        assertTrue(waitFor(() -> v.findViewById(R.id.la_accounting_item_create_form).getVisibility() == View.VISIBLE));
        // Two totals and two dates to choose from; the single issuer needs no choice.
        assertEquals(View.GONE, v.findViewById(R.id.la_accounting_item_create_issuer_selector).getVisibility());
        View save = v.findViewById(R.id.bt_create_accounting_item_add);
        v.findViewById(R.id.la_accounting_item_create_amount_selector).performClick();
        ((ViewGroup) v.findViewById(R.id.la_accounting_item_create_amount_selector_options)).getChildAt(1)
                .findViewById(R.id.bt_item_business_selector).performClick();
        // The second amount option is the 121,00 total stored later. With no date chosen yet, save
        // stays off.
        assertFalse(save.isEnabled());
        v.findViewById(R.id.la_accounting_item_create_date_selector).performClick();
        withText(v.findViewById(R.id.la_accounting_item_create_date_selector_options), "03/02/2025").performClick();
        // Choosing the date is what enables save, and 03/02/2025 is stored as 2025-02-03.
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(waitFor(() -> "Factura subida".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        JSONObject item = last("accounting_items");
        assertEquals("reviewed", item.getString("status"));
        assertEquals(121, item.getDouble("amount"), 0.001);
        assertEquals("2025-02-03", item.getString("date"));
        assertEquals("Deportes Norte S.L.", item.getString("issuer"));
        assertEquals(1, item.getLong("business_id"));
    }

    @Test
    public void addAProductToStock() throws Exception {
        // 8410000000016 is a product the shop already has, so the form opens filled with its name,
        // code and current stock of 48.
        ProductToStockFragment f = scanToStock("8410000000016");
        View v = f.getView();
        assertEquals("Agua 50 cl", ((EditText) v.findViewById(R.id.et_product_to_stock_name)).getText().toString());
        String screen = screenOf(v);
        assertTrue(screen, screen.contains("8410000000016") && screen.contains("48"));
        ((EditText) v.findViewById(R.id.et_product_to_stock_quantity)).setText("12");
        v.findViewById(R.id.bt_product_to_stock_continue).performClick();
        assertTrue(waitFor(() -> activity.getString(R.string.product_added_to_stock).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The 12 typed are added to the 48 in stock: 48 + 12 = 60, and one movement of 12 is
        // recorded.
        assertEquals(60, product(1).getInt("stock_quantity"));
        assertEquals(12, last("stock_movements").getInt("quantity"));
    }

    @Test
    public void addANewProductToStock() throws Exception {
        // A code the shop doesn't know: Laura creates the product with its first stock.
        ProductToStockFragment f = scanToStock("5901234123457");
        View v = f.getView();
        v.findViewById(R.id.la_product_to_stock_category_selector).performClick();
        withText(v.findViewById(R.id.la_product_to_stock_category_selector_options), "Bebidas").performClick();
        type(v, R.id.et_product_to_stock_name, "Isotónica 33 cl");
        type(v, R.id.et_product_to_stock_description, "Bebida isotónica de limón");
        type(v, R.id.et_product_to_stock_cost_price, "0.8");
        type(v, R.id.et_product_to_stock_taxes_perc, "10");
        v.findViewById(R.id.et_product_to_stock_price).requestFocus();
        type(v, R.id.et_product_to_stock_price, "2");
        // The total is the price plus the tax percentage: 2 × 1.10 = 2.2.
        assertEquals("2.2", ((EditText) v.findViewById(R.id.et_product_to_stock_total_price)).getText().toString());
        type(v, R.id.et_product_to_stock_quantity, "24");
        View save = v.findViewById(R.id.bt_product_to_stock_continue);
        // All fields are filled but save is still off: the photo is required too.
        assertFalse(save.isEnabled());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // An 8×8 PNG is built in memory. ISO_8859_1 maps each byte to one char, so the text handed
        // to pickFile keeps the image bytes. The extension mapping lets "isotonica.png" resolve to
        // image/png.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        pickFile(v.findViewById(R.id.iv_product_to_stock_image), "isotonica.png", photo.toString(StandardCharsets.ISO_8859_1));
        assertTrue(save.isEnabled());
        save.performClick();
        assertTrue(waitFor(() -> activity.getString(R.string.product_added_to_stock).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        JSONObject p = last("products");
        assertEquals("Isotónica 33 cl", p.getString("name"));
        assertEquals("5901234123457", p.getString("ean"));
        assertEquals("Bebida isotónica de limón", p.getString("description"));
        assertEquals(1, p.getLong("category_id"));
        // The price stored is the 2 before tax, not the 2.2 total shown.
        assertEquals(2, p.getDouble("price"), 0.001);
        assertEquals(24, p.getInt("stock_quantity"));
        assertTrue(p.getInt("image_bytes") > 0);
    }

    @Test
    public void stockRules() throws Exception {
        // An existing product with no quantity: the server refuses it and the stock stays.
        ProductToStockFragment f = scanToStock("8410000000023");
        f.getView().findViewById(R.id.bt_product_to_stock_continue).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String text = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text, text.contains("La cantidad debe ser mayor que cero"));
        // After the refusal the product's stock is still its earlier 30.
        assertEquals(30, product(2).getInt("stock_quantity"));
    }

    @Test
    public void withoutTheCameraTheStockScannerAsksForIt() throws Exception {
        // Unlike scanToStock, no camera permission is granted here, so opening the scanner has to
        // ask for it.
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        openDrawerItem(R.id.bt_nav_product_to_stock, ProductToStockFragment.class);
        // Never asked before: the system prompt asks for the camera, not the settings page.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // No ConfirmationDialog is shown alongside the permission request.
        assertNull(find(ConfirmationDialog.class));
    }

    // ---- helpers ----

    private CreateExpenseFragment openExpense() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        CreateExpenseFragment f = openDrawerItem(R.id.bt_nav_expenses, CreateExpenseFragment.class);
        ViewGroup options = f.getView().findViewById(R.id.la_expenses_create_type_selector_options);
        // The form is returned only once both expense types have loaded, so fillExpense can find
        // the option it picks.
        assertTrue(waitFor(() -> options.getChildCount() == 2));
        return f;
    }

    private void fillExpense(CreateExpenseFragment f, String type, String amount, String description) {
        View v = f.getView();
        v.findViewById(R.id.la_expenses_create_type_selector).performClick();
        withText(v.findViewById(R.id.la_expenses_create_type_selector_options), type).performClick();
        // The type choice is applied before the amount is typed, since the amount is checked
        // against the chosen type's cap.
        idle();
        ((EditText) v.findViewById(R.id.et_expenses_create_amount)).setText(amount);
        ((EditText) v.findViewById(R.id.et_expenses_create_description)).setText(description);
        // Runs the listeners of the new text so the add button's state is current when the caller
        // checks it.
        idle();
    }

    /** Opens "product to stock" from the drawer as Laura, with the camera seeing this EAN-13 code. */
    private ProductToStockFragment scanToStock(String ean) throws Exception {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The camera is granted and the code placed before the screen opens, so the scanner can
        // start and read the code at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        showToCamera(BarcodeFormat.EAN_13, ean);
        ProductToStockFragment f = openDrawerItem(R.id.bt_nav_product_to_stock, ProductToStockFragment.class);
        // The form shows only after the code has been read, so its visibility marks the end of the
        // scan.
        assertTrue(waitPlaying(() -> f.getView().findViewById(R.id.la_product_to_stock_form).getVisibility() == View.VISIBLE));
        return f;
    }
}
