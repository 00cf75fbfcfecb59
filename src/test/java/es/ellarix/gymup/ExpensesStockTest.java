package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import es.ellarix.gymup.ui.fragments.CreateAccountingItemFragment;
import es.ellarix.gymup.ui.fragments.CreateExpenseFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.ProductToStockFragment;
import stubs.server.StandInServer;

/** Jobs 76-78: record an expense, upload an invoice, add a product to stock. */
public class ExpensesStockTest extends AppTestCase {

    @Test
    public void recordAnExpense() throws Exception {
        CreateExpenseFragment f = openExpense();
        fillExpense(f, "Dietas", "12.50", "Comida del curso");
        f.getView().findViewById(R.id.bt_create_expense_add).performClick();
        assertTrue(waitFor(() -> "Gasto subido".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(waitFor(() -> !f.isAdded()));
        JSONObject e = last("expenses");
        assertEquals(2, e.getLong("user_id"));
        assertEquals(2, e.getLong("expense_type_id"));
        assertEquals(12.5, e.getDouble("amount"), 0.001);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), e.getString("date"));
        assertEquals("Comida del curso", e.getString("description"));
    }

    @Test
    public void expenseRules() throws Exception {
        CreateExpenseFragment f = openExpense();
        View add = f.getView().findViewById(R.id.bt_create_expense_add);
        // Dietas has a 30 € cap: a larger amount can't be typed, and no amount keeps the button off.
        fillExpense(f, "Dietas", "45", "");
        assertEquals("", ((EditText) f.getView().findViewById(R.id.et_expenses_create_amount)).getText().toString());
        assertFalse(add.isEnabled());
        // The same expense twice: the server refuses the second one as a duplicate.
        fillExpense(f, "Dietas", "20", "");
        add.performClick();
        assertTrue(waitFor(() -> count("expenses") == 1));
        add.performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String screen = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen, screen.contains(activity.getString(R.string.duplicated_expense)) && screen.contains("Ya registraste este gasto"));
        assertEquals(1, count("expenses"));
    }

    @Test
    public void uploadAnInvoice() throws Exception {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        CreateAccountingItemFragment f = openDrawerItem(R.id.bt_nav_invoices, CreateAccountingItemFragment.class);
        View v = f.getView();
        pickFile(v.findViewById(R.id.iv_accounting_item_create), "factura.pdf",
                "%PDF-1.4\nDeportes Norte S.L.\nFecha 03/02/2025\nBase 100,00 EUR\nTotal 121,00 EUR\nVence 03/03/2025\n");
        v.findViewById(R.id.bt_create_accounting_item_confirm).performClick();
        assertTrue(waitFor(() -> v.findViewById(R.id.la_accounting_item_create_form).getVisibility() == View.VISIBLE));
        // Two totals and two dates to choose from; the single issuer needs no choice.
        assertEquals(View.GONE, v.findViewById(R.id.la_accounting_item_create_issuer_selector).getVisibility());
        View save = v.findViewById(R.id.bt_create_accounting_item_add);
        v.findViewById(R.id.la_accounting_item_create_amount_selector).performClick();
        ((ViewGroup) v.findViewById(R.id.la_accounting_item_create_amount_selector_options)).getChildAt(1)
                .findViewById(R.id.bt_item_business_selector).performClick();
        assertFalse(save.isEnabled());
        v.findViewById(R.id.la_accounting_item_create_date_selector).performClick();
        withText(v.findViewById(R.id.la_accounting_item_create_date_selector_options), "03/02/2025").performClick();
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
        ProductToStockFragment f = scanToStock("8410000000016");
        View v = f.getView();
        assertEquals("Agua 50 cl", ((EditText) v.findViewById(R.id.et_product_to_stock_name)).getText().toString());
        String screen = screenOf(v);
        assertTrue(screen, screen.contains("8410000000016") && screen.contains("48"));
        ((EditText) v.findViewById(R.id.et_product_to_stock_quantity)).setText("12");
        v.findViewById(R.id.bt_product_to_stock_continue).performClick();
        assertTrue(waitFor(() -> activity.getString(R.string.product_added_to_stock).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertEquals(60, product(1).getInt("stock_quantity"));
        assertEquals(12, last("stock_movements").getInt("quantity"));
    }

    @Test
    public void stockRules() throws Exception {
        // An existing product with no quantity: the server refuses it and the stock stays.
        ProductToStockFragment f = scanToStock("8410000000023");
        f.getView().findViewById(R.id.bt_product_to_stock_continue).performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        String text = dialogText(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(text, text.contains("La cantidad debe ser mayor que cero"));
        assertEquals(30, product(2).getInt("stock_quantity"));
    }

    // ---- helpers ----

    @After
    public void takeAwayPicture() {
        System.clearProperty("codescanner.picture");
    }

    /** Opens "product to stock" from the drawer as Laura, with the camera seeing this EAN-13 code. */
    private ProductToStockFragment scanToStock(String ean) throws Exception {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        showToCamera(BarcodeFormat.EAN_13, ean);
        ProductToStockFragment f = openDrawerItem(R.id.bt_nav_product_to_stock, ProductToStockFragment.class);
        assertTrue(waitPlaying(() -> f.getView().findViewById(R.id.la_product_to_stock_form).getVisibility() == View.VISIBLE));
        return f;
    }

    /** Puts a picture of this code in front of the scanner stand-in's camera. */
    static void showToCamera(BarcodeFormat format, String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 300 : 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                if (m.get(x, y)) bitmap.setPixel(x + 20, y + 20, Color.BLACK);
            }
        }
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("codescanner.picture", file.getAbsolutePath());
        // The confirmation sound the app plays after a scan: a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Like waitFor, letting time pass on the main looper (the confirmation sounds play to the end). */
    static boolean waitPlaying(BooleanSupplier condition) {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static JSONObject product(long id) throws Exception {
        JSONArray t = table("products");
        for (int i = 0; i < t.length(); i++) {
            if (t.getJSONObject(i).getLong("id") == id) return t.getJSONObject(i);
        }
        throw new AssertionError("no product " + id);
    }

    /** The documents app the user picks a file from: it tells the file's type; the resolver hands its bytes. */
    public static class PickedDocuments extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** Taps the view that asks for a document, picks "files" in the chooser and hands back this file. */
    void pickFile(View picker, String name, String content) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        picker.performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 1);
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Robolectric.buildContentProvider(PickedDocuments.class).create("picked.documents");
        Uri uri = Uri.parse("content://picked.documents/" + name);
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private CreateExpenseFragment openExpense() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        CreateExpenseFragment f = openDrawerItem(R.id.bt_nav_expenses, CreateExpenseFragment.class);
        ViewGroup options = f.getView().findViewById(R.id.la_expenses_create_type_selector_options);
        assertTrue(waitFor(() -> options.getChildCount() == 2));
        return f;
    }

    private void fillExpense(CreateExpenseFragment f, String type, String amount, String description) {
        View v = f.getView();
        v.findViewById(R.id.la_expenses_create_type_selector).performClick();
        withText(v.findViewById(R.id.la_expenses_create_type_selector_options), type).performClick();
        idle();
        ((EditText) v.findViewById(R.id.et_expenses_create_amount)).setText(amount);
        ((EditText) v.findViewById(R.id.et_expenses_create_description)).setText(description);
        idle();
    }

    /** Opens the side drawer from the toolbar and taps one of its items; returns the dialog it shows. */
    <T extends Fragment> T openDrawerItem(int id, Class<T> type) {
        click(R.id.bt_tb_side_menu);
        click(id);
        assertTrue(waitFor(() -> find(type) != null && find(type).getView() != null));
        return find(type);
    }

    <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** The view that takes the taps for the text shown under root: the text view or its nearest clickable parent. */
    static View withText(View root, String text) {
        View t = textView(root, text);
        assertNotNull(text, t);
        for (View v = t; v != root && v != null; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) return v;
        }
        return t;
    }

    static View textView(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String dialogText(android.app.Dialog d) {
        return screenOf(d.getWindow().getDecorView());
    }

    static String screenOf(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screenOf(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static JSONArray table(String name) {
        synchronized (StandInServer.class) {
            return StandInServer.data().optJSONArray(name);
        }
    }

    static int count(String name) {
        return table(name).length();
    }

    static JSONObject last(String name) throws Exception {
        JSONArray t = table(name);
        assertNotNull(t);
        return t.getJSONObject(t.length() - 1);
    }
}
