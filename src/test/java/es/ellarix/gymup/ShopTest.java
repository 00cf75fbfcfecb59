/*
 * Robolectric UI tests drive the shop screens end to end: the desk employee's sale, register and
 * order scanning, the customer's in-app shop and checkout, and the loyalty card with its levels
 * and vouchers. Each test logs in through helpers inherited from ShopTestCase, taps views found by
 * id or shown text, and then checks both the screen and the server rows left behind (orders,
 * products, customers, cash registers). The private helpers build on one another: openDeskShop
 * feeds takeRegister, waterInCart, cartWithWater and payForWater, each returning the view the next
 * step needs. Every edit to a server row here is made while holding the StandInServer class lock.
 * Several tests call restoreAfterTheProcessEnds and then check which screen or dialog comes back.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.fragments.AddCartExtraLineDialog;
import es.ellarix.gymup.ui.fragments.ApplyOrderLineDiscountDialog;
import es.ellarix.gymup.ui.fragments.BusinessSelectorFragment;
import es.ellarix.gymup.ui.fragments.CartFragment;
import es.ellarix.gymup.ui.fragments.ConfigureOrderFragment;
import es.ellarix.gymup.ui.fragments.CustomerConfigureOrderFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.MyCardFragment;
import es.ellarix.gymup.ui.fragments.CustomerEcommerceFragment;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import es.ellarix.gymup.ui.fragments.WebDialogFragment;
import es.ellarix.gymup.ui.fragments.LoyaltyLevelsFragment;
import es.ellarix.gymup.ui.fragments.LoyaltyProfileFragment;
import es.ellarix.gymup.ui.fragments.ValidateVoucherFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.EcommerceFragment;
import es.ellarix.gymup.ui.fragments.OrderInfoFragment;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.StandInServer;

/** The desk's sale, delivering a scanned order, the customer's shop, the loyalty card. */
public class ShopTest extends ShopTestCase {

    /**
     * A whole desk sale: the test takes a register, fills the cart from the list and the scanner,
     * adds an extra line and a discount, pays in cash with change, and then checks the stored
     * order, the stock and the register balance.
     */
    @Test
    public void posSale() throws Exception {
        // Logs in as the desk employee; every later lookup in this test goes through the returned
        // shop view.
        View shop = openDeskShop();
        // Laura opens the bar's register, which is closed, and takes it.
        takeRegister(shop, "Caja bar");
        // Row 2 of cash_registers is the bar register, and taking it must leave it opened on the
        // server.
        assertTrue(row("cash_registers", 2).optBoolean("opened"));
        // A bottle of water from the list, a T-shirt by its barcode.
        View list = shop.findViewById(R.id.rv_ecommerce_products_list);
        // The category row has to be listed before it can be tapped to show its products.
        assertTrue(waitPlaying(() -> textView(list, "Bebidas") != null));
        withText(list, "Bebidas").performClick();
        assertTrue(waitPlaying(() -> textView(list, "Agua 50 cl") != null));
        // Tapping the product row itself puts one unit in the cart; the badge count below depends
        // on this.
        parentRow(textView(list, "Agua 50 cl")).performClick();
        // The code is queued with showToCamera before the scan button is pressed; the product it
        // finds is the T-shirt checked later in the cart.
        showToCamera(BarcodeFormat.EAN_13, "8410000000030");
        shop.findViewById(R.id.bt_ecommerce_scan_product).performClick();
        // A badge of 2 means the listed water and the scanned T-shirt both reached the cart, one
        // unit each.
        assertTrue(waitPlaying(() -> "2".contentEquals(((TextView) shop.findViewById(R.id.tv_item_ecommerce_badge)).getText())));
        // The cart: a towel as an extra line, 10 % off the T-shirt.
        shop.findViewById(R.id.bt_ecommerce_cart).performClick();
        // Waits for the cart fragment before reading current(), so the view taken is the cart's
        // and not the shop's.
        assertTrue(waitForFragment(CartFragment.class));
        View cart = current().getView();
        // The add-extra-line button is looked up inside the cart's view, so the test waits until
        // it exists before clicking it.
        assertTrue(waitPlaying(() -> cart.findViewById(R.id.bt_item_cart_add_extra_line) != null));
        cart.findViewById(R.id.bt_item_cart_add_extra_line).performClick();
        View line = dialog(AddCartExtraLineDialog.class).getView();
        // The towel extra line gets a price of 5 and a 21 % tax rate, which the total below adds
        // on top of the price.
        type(line, R.id.et_add_cart_extra_line_name, "Toalla");
        type(line, R.id.et_add_cart_extra_line_price, "5");
        type(line, R.id.et_add_cart_extra_line_taxes, "21");
        // Confirming with ok adds the line to the cart, and the total below counts it.
        ok(AddCartExtraLineDialog.class);
        assertTrue(waitPlaying(() -> textView(cart, "Camiseta GymUp") != null));
        // The discount button is taken from the T-shirt's own row, so the 10 % applies to that
        // line only.
        parentRow(textView(cart, "Camiseta GymUp")).findViewById(R.id.bt_item_cart_product_discount).performClick();
        type(dialog(ApplyOrderLineDiscountDialog.class).getView(), R.id.et_percentage, "10");
        ok(ApplyOrderLineDiscountDialog.class);
        // 1.00 + 15.00 - 10 % + 5.00 + 21 % taxes
        assertTrue(waitPlaying(() -> screenOf(cart).contains("20.55€")));
        // Paying opens ConfigureOrderFragment as a dialog over the cart.
        cart.findViewById(R.id.bt_cart_pay).performClick();
        // Paid at the desk in cash by a guest, taken to a padel court.
        View pay = dialog(ConfigureOrderFragment.class).getView();
        // A guest buyer is identified only by the email typed next, which the stored order keeps
        // as customer_email.
        choose(pay, R.id.la_configure_order_customer_type_selector, R.id.la_configure_order_customer_type_selector_options, activity.getString(R.string.guest));
        type(pay, R.id.et_configure_payment_guest_customer_email, "invitado@example.com");
        choose(pay, R.id.la_configure_order_delivery_selector, R.id.la_configure_order_delivery_selector_options, activity.getString(R.string.at_place));
        // The test waits for the court to be listed among the location options before it chooses
        // it.
        assertTrue(waitFor(() -> textView(pay.findViewById(R.id.la_configure_order_location_selector_options), "Pista de pádel 1") != null));
        choose(pay, R.id.la_configure_order_location_selector, R.id.la_configure_order_location_selector_options, "Pista de pádel 1");
        // Cash, marked as paid now, is what makes the stored order come out with status paid and a
        // change amount.
        choose(pay, R.id.la_configure_order_payment_method_selector, R.id.la_configure_order_payment_method_selector_options, activity.getString(R.string.with_cash));
        choose(pay, R.id.la_configure_order_payment_made_selector, R.id.la_configure_order_payment_made_selector_options, activity.getString(R.string.yes));
        type(pay, R.id.et_configure_order_cash_delivered, "30");
        // Cleared again, no cash covers the sale.
        type(pay, R.id.et_configure_order_cash_delivered, "");
        // With the cash field emptied the pay button is disabled, so a cash sale can't be sent
        // without the amount delivered.
        assertFalse(pay.findViewById(R.id.bt_configure_order_pay).isEnabled());
        type(pay, R.id.et_configure_order_cash_delivered, "30");
        // The change is the cash delivered less the total: 30 - 20.55 = 9.45, shown with two
        // decimals.
        assertEquals("9.45", ((TextView) pay.findViewById(R.id.tv_configure_order_cash_to_refund)).getText().toString());
        // A successful payment returns to the shop, and last("orders") is then the order just
        // made.
        pay.findViewById(R.id.bt_configure_order_pay).performClick();
        assertTrue(waitForFragment(EcommerceFragment.class));
        JSONObject order = last("orders");
        assertEquals("paid", order.getString("status"));
        assertEquals("invitado@example.com", order.getString("customer_email"));
        assertEquals("PLACE", order.getString("delivery_mode"));
        // Location 2 is the padel court chosen above; customerShop scans the code "2" and reaches
        // the same court.
        assertEquals(2, order.getLong("location_id"));
        // Three lines: the water, the T-shirt and the towel extra line.
        assertEquals(3, order.getJSONArray("lines").length());
        // The stored change matches the 9.45 shown on the dialog.
        assertEquals(9.45, order.getDouble("cash_payment_amount_returned"), 0.001);
        // Selling one unit of each takes the water down to 47 and the T-shirt down to 9.
        assertEquals(47, product(1).getInt("stock_quantity"));
        assertEquals(9, product(3).getInt("stock_quantity"));
        // The bar register's balance comes out at the 20.55 sale total, not the 30 handed over.
        assertEquals(20.55, row("cash_registers", 2).getDouble("balance"), 0.001);
    }

    /** Laura has the cart open when the system ends the app: the rebuilt cart has lost its lines and goes back to the shop. */
    @Test
    public void cartAfterTheProcessEnds() throws Exception {
        // Leaves the cart open with one bottle of water before the rebuild.
        cartWithWater();
        restoreAfterTheProcessEnds();
        assertTrue(waitForFragment(EcommerceFragment.class));
    }

    /** Ana is paying her cart, then adding a voucher, when the system ends the app: back in it, each dialog closes. */
    @Test
    public void customerDialogsAfterTheProcessEnds() throws Exception {
        // customerCart ends by tapping pay, so the customer payment dialog is already showing
        // here.
        customerCart();
        // Fetching the dialog before the rebuild ties the absence check below to a dialog that was
        // really open.
        dialog(CustomerConfigureOrderFragment.class);
        restoreAfterTheProcessEnds();
        // find() returning null shows the payment dialog did not come back with the rebuilt
        // activity.
        assertTrue(waitFor(() -> find(CustomerConfigureOrderFragment.class) == null));
        assertTrue(waitForFragment(CustomerEcommerceFragment.class));
        // The same check on a second path: the loyalty card opened from the drawer, with the
        // voucher dialog on top of it.
        View card = openDrawerItem(R.id.bt_nav_my_card, LoyaltyProfileFragment.class).getView();
        openVoucher(card);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(ValidateVoucherFragment.class) == null));
        // The card itself is rebuilt; only the voucher dialog over it goes away.
        assertTrue(find(LoyaltyProfileFragment.class) != null);
    }

    /**
     * A desk sale to a registered customer found by her surname, who pays part of it with loyalty
     * points.
     */
    @Test
    public void posSaleToACustomerWithPoints() throws Exception {
        View pay = payForWater();
        // Ana, found by name, pays the water with 20 of her points.
        choose(pay, R.id.la_configure_order_customer_type_selector, R.id.la_configure_order_customer_type_selector_options, activity.getString(R.string.app_customer));
        // Typing the surname fills rv_configure_order_customers with the matching customers.
        type(pay, R.id.et_configure_payment_search_customer_name, "López");
        View found = pay.findViewById(R.id.rv_configure_order_customers);
        // The first match is tapped once her name shows in the results.
        assertTrue(waitPlaying(() -> screenOf(found).contains("Ana")));
        ((ViewGroup) found).getChildAt(0).performClick();
        // The 20-point option is waited for only after the customer is picked, and then chosen.
        assertTrue(waitPlaying(() -> textView(pay.findViewById(R.id.la_configure_order_shopping_options_selector_options), "20 PUNTOS CLIENTE") != null));
        choose(pay, R.id.la_configure_order_shopping_options_selector, R.id.la_configure_order_shopping_options_selector_options, "20 PUNTOS CLIENTE");
        choose(pay, R.id.la_configure_order_delivery_selector, R.id.la_configure_order_delivery_selector_options, activity.getString(R.string.en_mostrador));
        pay.findViewById(R.id.bt_configure_order_pay).performClick();
        assertTrue(waitForFragment(EcommerceFragment.class));
        JSONObject order = last("orders");
        assertEquals("paid", order.getString("status"));
        // Customer 3 is the row whose points are checked here and in the loyalty tests.
        assertEquals(3, order.getLong("customer_id"));
        // loyalty_redeemed_points keeps what was spent; with the 620 points she has in the other
        // tests, 620 - 20 + 1 = 601.
        assertEquals(20, order.getInt("loyalty_redeemed_points"));
        // 20 points spent, 1 earned with the water.
        assertEquals(601, row("customers", 3).optInt("points"));
    }

    /**
     * A desk sale in which the customer is found by scanning a code from her identity document
     * instead of searching by name.
     */
    @Test
    public void posSaleToACustomerByHerCard() throws Exception {
        View pay = payForWater();
        // Ana shows her identity card: the desk scans its number.
        choose(pay, R.id.la_configure_order_customer_type_selector, R.id.la_configure_order_customer_type_selector_options, activity.getString(R.string.app_customer));
        // The camera permission is granted before the customer scan, as scanLocation does before a
        // location scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        showToCamera(BarcodeFormat.QR_CODE, "33333333P");
        pay.findViewById(R.id.bt_configure_order_search_customer_scan).performClick();
        // Her full name and her 20-point option must both show, so the scan found the same
        // customer as the name search.
        assertTrue(waitPlaying(() -> screenOf(pay).contains("Ana López Díaz")
                && textView(pay.findViewById(R.id.la_configure_order_shopping_options_selector_options), "20 PUNTOS CLIENTE") != null));
        choose(pay, R.id.la_configure_order_delivery_selector, R.id.la_configure_order_delivery_selector_options, activity.getString(R.string.en_mostrador));
        // Paid by card at the desk, marked as paid now; no cash field is filled, unlike in the
        // cash sale.
        choose(pay, R.id.la_configure_order_payment_method_selector, R.id.la_configure_order_payment_method_selector_options, activity.getString(R.string.with_card));
        choose(pay, R.id.la_configure_order_payment_made_selector, R.id.la_configure_order_payment_made_selector_options, activity.getString(R.string.yes));
        pay.findViewById(R.id.bt_configure_order_pay).performClick();
        assertTrue(waitForFragment(EcommerceFragment.class));
        JSONObject order = last("orders");
        assertEquals("paid", order.getString("status"));
        assertEquals(3, order.getLong("customer_id"));
    }

    /**
     * Scans the reference of a paid order, shows it in the cart, marks it served and opens its
     * details.
     */
    @Test
    public void deliverAScannedOrder() throws Exception {
        // Order 2 is reset to undelivered before the app loads it, so marking it served below is a
        // real change.
        synchronized (StandInServer.class) {
            row("orders", 2).put("delivered", false);
        }
        View shop = openDeskShop();
        takeRegister(shop, "Caja bar");
        // The QR value is the order reference; the same reference shows as "Compra PED-0002" in
        // the loyalty card's history.
        showToCamera(BarcodeFormat.QR_CODE, "PED-0002");
        shop.findViewById(R.id.bt_ecommerce_scan_order).performClick();
        // Scanning an order opens the cart instead of the shop, filled with that order's lines.
        assertTrue(waitPlaying(() -> current() instanceof CartFragment));
        View cart = current().getView();
        assertTrue(waitPlaying(() -> textView(cart, "Camiseta GymUp") != null));
        String screen = screenOf(cart);
        // The screen's text is the failure message; the cart must show the order as paid and list
        // its water line.
        assertTrue(screen, screen.contains(activity.getString(R.string.order_detail_paid)) && screen.contains("Agua 50 cl"));
        // Marking it served asks for confirmation; after that the served-off button shows and the
        // server row reads delivered.
        cart.findViewById(R.id.bt_cart_served_on).performClick();
        ok(ConfirmationDialog.class);
        assertTrue(waitFor(() -> cart.findViewById(R.id.bt_cart_served_off).getVisibility() == View.VISIBLE));
        assertTrue(row("orders", 2).optBoolean("delivered"));
        // The order info button opens OrderInfoFragment, which is then the screen rebuilt below.
        cart.findViewById(R.id.bt_cart_order_info).performClick();
        assertTrue(waitForFragment(OrderInfoFragment.class));
        // Rebuilt after the app's process ended, the order's detail goes back to its cart, which has
        // lost the order too and goes back to the shop.
        restoreAfterTheProcessEnds();
        assertTrue(waitForFragment(EcommerceFragment.class));
    }

    /**
     * Refusals in the desk shop: no register, an unknown product barcode, an unknown order
     * reference, and too little stock at payment.
     */
    @Test
    public void deskShopRules() throws Exception {
        View shop = openDeskShop();
        // No register yet: neither the cart nor order scanning open.
        assertTrue(waitPlaying(() -> textView(shop.findViewById(R.id.rv_ecommerce_products_list), "Bebidas") != null));
        // With no register taken, scanning an order shows the not-assigned message in a
        // MessageDialog.
        shop.findViewById(R.id.bt_ecommerce_scan_order).performClick();
        assertTrue(screenOf(dialog(MessageDialog.class).getView()).contains(activity.getString(R.string.cash_register_not_asigned)));
        ok(MessageDialog.class);
        // The scans below are made only after a register is taken.
        takeRegister(shop, "Caja bar");
        // A barcode that is not in the shop's catalogue.
        showToCamera(BarcodeFormat.EAN_13, "5901234123457");
        shop.findViewById(R.id.bt_ecommerce_scan_product).performClick();
        // These errors come as plain AlertDialogs, read through Robolectric's ShadowAlertDialog
        // rather than the app's MessageDialog.
        assertTrue(waitPlaying(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains(activity.getString(R.string.product_not_found)));
        // Dismissed before the next case.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // An order reference the shop doesn't know.
        ShadowAlertDialog.reset();
        // The reset() above clears the last recorded dialog, so the wait below can't be met by the
        // product error.
        showToCamera(BarcodeFormat.QR_CODE, "PED-9999");
        shop.findViewById(R.id.bt_ecommerce_scan_order).performClick();
        assertTrue(waitPlaying(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The message names the scanned reference.
        assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains("No hay ningún pedido con la referencia PED-9999"));
        // More units than are left: the booking is refused and the cart cut down to what is left.
        ShadowAlertDialog.reset();
        // Clothing this time, since the stock limit is tried on the T-shirt.
        View list = shop.findViewById(R.id.rv_ecommerce_products_list);
        withText(list, "Ropa").performClick();
        assertTrue(waitPlaying(() -> textView(list, "Camiseta GymUp") != null));
        View row = parentRow(textView(list, "Camiseta GymUp"));
        // The row click adds one unit and the add button a second, so the cart asks for 2.
        row.performClick();
        row.findViewById(R.id.bt_item_ecommerce_list_product_add).performClick();
        synchronized (StandInServer.class) {
            // The stock is cut to 1 after the units are in the cart, so the shortage shows up only
            // at payment.
            product(3).put("stock_quantity", 1);
        }
        shop.findViewById(R.id.bt_ecommerce_cart).performClick();
        assertTrue(waitForFragment(CartFragment.class));
        View cart = current().getView();
        assertTrue(waitPlaying(() -> textView(cart, "Camiseta GymUp") != null));
        cart.findViewById(R.id.bt_cart_pay).performClick();
        assertTrue(waitPlaying(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The refusal names the product and the units left.
        assertTrue(dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains("No hay suficiente stock de Camiseta GymUp (quedan 1)"));
        // The cart line's badge is lowered from 2 to the 1 unit left.
        assertEquals("1", ((TextView) parentRow(textView(cart, "Camiseta GymUp")).findViewById(R.id.tv_item_cart_product_badge)).getText().toString());
        // The refused booking adds no order: the count stays at 3.
        assertEquals(3, count("orders"));
    }

    /**
     * An employee allowed in two businesses switches shop, and the first shop's register and cart
     * must not carry over.
     */
    @Test
    public void deskShopSwitchesBusiness() throws Exception {
        // Laura sells in both centres' shops.
        synchronized (StandInServer.class) {
            // ecommerce_business_ids is set to 1 and 2 so the business selector offers both
            // centres.
            row("users", 1).getJSONObject("employee").put("ecommerce_business_ids", new JSONArray().put(1).put(2));
        }
        View shop = waterInCart();
        View list = shop.findViewById(R.id.rv_ecommerce_products_list);
        TextView badge = shop.findViewById(R.id.tv_item_ecommerce_badge);
        // One unit of water from waterInCart.
        assertEquals("1", badge.getText().toString());
        // She moves to the Norte shop: its own catalogue, none of her Centro register or cart.
        shop.findViewById(R.id.bt_ecommerce_business_selector).performClick();
        View picker = dialog(BusinessSelectorFragment.class).getView();
        assertTrue(waitPlaying(() -> textView(picker, "GymUp Norte") != null));
        withText(picker, "GymUp Norte").performClick();
        // The first shop's category disappears once the other business's catalogue loads.
        assertTrue(waitPlaying(() -> textView(list, "Bebidas") == null));
        // The badge is hidden rather than showing 0, since the new shop's cart is empty.
        assertEquals(View.GONE, badge.getVisibility());
        // The register label falls back to the not-assigned text.
        assertEquals(activity.getString(R.string.cash_register_not_asigned), ((TextView) shop.findViewById(R.id.tv_ecommerce_cash_register)).getText().toString());
        shop.findViewById(R.id.bt_ecommerce_cart).performClick();
        // With no register, the cart button is refused with the same message as order scanning in
        // deskShopRules.
        assertTrue(screenOf(dialog(MessageDialog.class).getView()).contains(activity.getString(R.string.cash_register_not_asigned)));
    }

    /**
     * Customer checkout in the app with a saved card, delivery to a scanned location, and
     * confirmation by PIN when biometrics can't be used.
     */
    @Test
    public void customerShop() throws Exception {
        // The bar comes in one flavour, whose name holds a comma.
        synchronized (StandInServer.class) {
            // Product 2's one attribute value holds a comma; the cart must show it whole.
            product(2).put("attributes", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Sabor").put("value", "Chocolate, avellana")));
        }
        // customerCart puts two waters and a bar in the cart and opens the payment dialog.
        View cart = customerCart();
        assertTrue(screenOf(cart).contains("Chocolate, avellana"));
        View pay = dialog(CustomerConfigureOrderFragment.class).getView();
        // Paid in the app with the saved card, confirmed with the PIN.
        choose(pay, R.id.la_customer_configure_order_payment_method_selector, R.id.la_customer_configure_order_payment_method_selector_options, activity.getString(R.string.with_app));
        // The saved cards are listed only after in-app payment is chosen, so the test waits for
        // the card option.
        assertTrue(waitFor(() -> textView(pay.findViewById(R.id.la_customer_configure_order_app_payment_method_selector_options), "VISA ****4242") != null));
        choose(pay, R.id.la_customer_configure_order_app_payment_method_selector, R.id.la_customer_configure_order_app_payment_method_selector_options, "VISA ****4242");
        // Brought to the padel court whose code she scans.
        choose(pay, R.id.la_customer_configure_order_delivery_selector, R.id.la_customer_configure_order_delivery_selector_options, activity.getString(R.string.at_place));
        // Scanning the code "2" finds the padel court, whose name the label shows in upper case.
        scanLocation(pay, "2");
        assertTrue(waitPlaying(() -> "PISTA DE PÁDEL 1".contentEquals(((TextView) pay.findViewById(R.id.tv_customer_configure_order_scan_location)).getText())));
        // A phone without a fingerprint reader: the app asks for the PIN.
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // With biometrics reported unavailable through ShadowBiometricManager, paying opens the
        // PIN pad that typePin presses.
        pay.findViewById(R.id.bt_customer_configure_order_pay).performClick();
        typePin("2468");
        // On success the flow returns to the customer shop.
        assertTrue(waitPlaying(() -> current() instanceof CustomerEcommerceFragment));
        JSONObject order = last("orders");
        assertEquals("paid", order.getString("status"));
        assertEquals(3, order.getLong("customer_id"));
        // The two bottles are one line with quantity 2.
        assertEquals(2, order.getJSONArray("lines").getJSONObject(0).getInt("quantity"));
        // In-app payment with a saved card is stored as payment_method card.
        assertEquals("card", order.getString("payment_method"));
        assertEquals(2, order.getLong("location_id"));
        // Water 48 - 2 = 46 and the bar 30 - 1 = 29.
        assertEquals(46, product(1).getInt("stock_quantity"));
        // Points: 620 before, plus 2 for the waters and 3 for the bar, gives 625.
        assertEquals(29, product(2).getInt("stock_quantity"));
        // 2 points a bottle of water, 3 the bar.
        assertEquals(625, row("customers", 3).optInt("points"));
    }

    /**
     * Card payment on the web checkout page: the app loads the page in a WebView, the test posts
     * the card form itself and passes the redirect back to the WebView's client.
     */
    @Test
    public void customerShopCardCheckout() throws Exception {
        customerCart();
        View pay = dialog(CustomerConfigureOrderFragment.class).getView();
        // By card, typed in on the web checkout page.
        choose(pay, R.id.la_customer_configure_order_payment_method_selector, R.id.la_customer_configure_order_payment_method_selector_options, activity.getString(R.string.with_card));
        choose(pay, R.id.la_customer_configure_order_delivery_selector, R.id.la_customer_configure_order_delivery_selector_options, activity.getString(R.string.en_mostrador));
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        pay.findViewById(R.id.bt_customer_configure_order_pay).performClick();
        typePin("2468");
        // Both the fragment and its view must exist before the WebView inside can be read.
        assertTrue(waitPlaying(() -> find(WebDialogFragment.class) != null && find(WebDialogFragment.class).getView() != null));
        WebView web = find(WebDialogFragment.class).getView().findViewById(R.id.webview);
        // The order id is read from the newest order, made when the customer paid, and builds the
        // expected page address.
        long id = last("orders").optLong("id");
        String page = "https://manager.example/orders/" + id + "/checkout";
        // The WebView was sent to that order's checkout page.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // What the page sends when she types her card and pays; the page then goes to the result.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        // The cookie from HttpClient.getCookie() goes with the post, so it runs in the app's
        // logged-in session.
        post.setRequestProperty("Cookie", HttpClient.getCookie());
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setDoOutput(true);
        post.getOutputStream().write("number=4111111111111111&month=12&year=2030&cvv=123".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        // Location may be relative, so it is resolved against the page address before the
        // comparison.
        String result = new URL(new URL(page), post.getHeaderField("Location")).toString();
        assertEquals("https://manager.example/orders/pay_with_card_result_OK", result);
        // Passing the result address to the WebView's client makes the app react as if the page
        // had gone there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);
        assertTrue(waitPlaying(() -> current() instanceof CustomerEcommerceFragment));
        // The order row, looked up by id, ends up paid by card.
        assertEquals("paid", row("orders", id).optString("status"));
        assertEquals("card", row("orders", id).optString("payment_method"));
    }

    /**
     * Payment rules for the customer: when the pay button is enabled, a location of another
     * centre, and cancelling to give the stock back.
     */
    @Test
    public void customerShopRules() throws Exception {
        customerCart();
        View pay = dialog(CustomerConfigureOrderFragment.class).getView();
        // Nothing chosen yet: no paying.
        assertFalse(pay.findViewById(R.id.bt_customer_configure_order_pay).isEnabled());
        // A method and a delivery are not enough for in-app payment: a saved card must be picked
        // too.
        choose(pay, R.id.la_customer_configure_order_payment_method_selector, R.id.la_customer_configure_order_payment_method_selector_options, activity.getString(R.string.with_app));
        choose(pay, R.id.la_customer_configure_order_delivery_selector, R.id.la_customer_configure_order_delivery_selector_options, activity.getString(R.string.en_mostrador));
        // In the app but no card picked yet.
        assertFalse(pay.findViewById(R.id.bt_customer_configure_order_pay).isEnabled());
        // A place of another centre is refused.
        choose(pay, R.id.la_customer_configure_order_payment_method_selector, R.id.la_customer_configure_order_payment_method_selector_options, activity.getString(R.string.with_cash));
        // The code "4" is a location of another centre; it is refused with a toast and the pay
        // button stays off.
        choose(pay, R.id.la_customer_configure_order_delivery_selector, R.id.la_customer_configure_order_delivery_selector_options, activity.getString(R.string.at_place));
        scanLocation(pay, "4");
        assertTrue(waitPlaying(() -> activity.getString(R.string.error_get_location).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(pay.findViewById(R.id.bt_customer_configure_order_pay).isEnabled());
        // Leaving the payment cancels the booked order and gives its stock back.
        assertEquals(46, product(1).getInt("stock_quantity"));
        // The water sits at 46 while the order is booked; closing the dialog cancels it.
        pay.findViewById(R.id.iv_cancel_big2).performClick();
        assertTrue(waitFor(() -> "cancelled".equals(last("orders").optString("status"))));
        // 46 + 2 = 48 waters, and the bar is back to 30.
        assertEquals(48, product(1).getInt("stock_quantity"));
        assertEquals(30, product(2).getInt("stock_quantity"));
    }

    /**
     * The loyalty card's figures, the levels dialog surviving a rotation, and redeeming a voucher.
     */
    @Test
    public void myCardAndLoyalty() throws Exception {
        View card = openMyCard();
        // 670 points gathered, 50 spent: silver, with gold the next level; earned points are +, redeemed ones -.
        String screen = screenOf(card);
        // 620 = 670 gathered - 50 spent, and 830 = 1500 for gold - 670, so the gap to the next
        // level counts gathered points, not the balance.
        assertTrue(screen, screen.contains("Nivel Plata: te faltan 830 puntos para el nivel Oro") && screen.contains("620 puntos"));
        // +170 comes from the order PED-0002 and -50 from the redeemed points.
        assertTrue(screen, screen.contains("Compra PED-0002") && screen.contains("+170 puntos") && screen.contains("-50 puntos"));
        card.findViewById(R.id.tv_loyalty_profile_level_check_levels).performClick();
        dialog(LoyaltyLevelsFragment.class);
        // Turning the device keeps the card and its levels open.
        RuntimeEnvironment.setQualifiers("+land");
        // After switching to landscape qualifiers, configurationChange rebuilds the activity, and
        // the levels dialog must still be there.
        controller.configurationChange();
        String levels = screenOf(dialog(LoyaltyLevelsFragment.class).getView());
        // Bronze is listed, and gold's range runs from 1500 up to the top figure shown.
        assertTrue(levels, levels.contains("Bronce") && levels.contains("De 1500 a 99999 puntos"));
        dialog(LoyaltyLevelsFragment.class).getView().findViewById(R.id.iv_cancel_big).performClick();
        // The levels dialog is closed and idle() runs before the voucher dialog is opened.
        idle();
        // A voucher adds its points.
        View voucher = openVoucher(card);
        type(voucher, R.id.et_validate_voucher_code, "VERANO50");
        voucher.findViewById(R.id.bt_validate_voucher).performClick();
        // The toast reports the 50 points added.
        assertTrue(waitFor(() -> "Vale validado: 50 puntos añadidos".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The card refreshes: the balance is 620 + 50 = 670, with a history entry for the voucher.
        assertTrue(waitFor(() -> screenOf(card).contains("670 puntos") && screenOf(card).contains("Vale VERANO50")));
        assertEquals(670, row("customers", 3).optInt("points"));
        // Voucher row 1 now records customer 3 as the one who redeemed it.
        assertEquals(3, row("loyalty_vouchers", 1).optLong("redeemed_by_customer_id"));
    }

    /** The card counts my level from one and fills the bar over my level's own span of points. */
    @Test
    public void myLevelAndHowFarIAmThroughIt() throws Exception {
        // Silver is level 2 of 3.
        View card = openMyCard();
        // Silver is the second of three levels; 670 points gathered, 170 of its 500-1499 span.
        assertEquals("2/3", ((TextView) card.findViewById(R.id.tv_loyalty_profile_level_indicator)).getText().toString());
        // Progress is (670 - 500) / 1000 points of silver's 500-1499 span = 17 %, using gathered
        // points, not the 620 balance.
        assertEquals(17, ((android.widget.ProgressBar) card.findViewById(R.id.pb_loyalty_profile_current_level)).getProgress());
    }

    /** Rebuilt after the app's process ended, my card's levels close and leave the card. */
    @Test
    public void levelsRebuiltAfterTheProcessEndsClose() throws Exception {
        openMyCard().findViewById(R.id.tv_loyalty_profile_level_check_levels).performClick();
        // Fetched first, so the check below refers to a dialog that was open.
        dialog(LoyaltyLevelsFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(LoyaltyLevelsFragment.class) == null));
        assertTrue(find(LoyaltyProfileFragment.class) != null);
    }

    /** Rebuilt after the app's process ended, the cart's discount dialog closes, and the cart, which has lost its lines, goes back to the shop. */
    @Test
    public void discountDialogRebuiltAfterTheProcessEndsCloses() throws Exception {
        View cart = cartWithWater();
        assertTrue(waitPlaying(() -> textView(cart, "Agua 50 cl") != null));
        // The discount dialog is opened from the water line, and then the activity is rebuilt
        // under it.
        parentRow(textView(cart, "Agua 50 cl")).findViewById(R.id.bt_item_cart_product_discount).performClick();
        dialog(ApplyOrderLineDiscountDialog.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(ApplyOrderLineDiscountDialog.class) == null));
        assertTrue(waitForFragment(EcommerceFragment.class));
    }

    /** Rebuilt after the app's process ended, the payment dialog closes, and the cart, which has lost its lines, goes back to the shop. */
    @Test
    public void paymentDialogRebuiltAfterTheProcessEndsCloses() throws Exception {
        // payForWater leaves the desk payment dialog open over the cart.
        payForWater();
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(ConfigureOrderFragment.class) == null));
        assertTrue(waitForFragment(EcommerceFragment.class));
    }

    /** Rebuilt after the app's process ended, the cart's extra line dialog closes, and the cart, which has lost its lines, goes back to the shop. */
    @Test
    public void extraLineDialogRebuiltAfterTheProcessEndsCloses() throws Exception {
        View cart = cartWithWater();
        // The extra line button is waited for before the click, as in posSale.
        assertTrue(waitPlaying(() -> cart.findViewById(R.id.bt_item_cart_add_extra_line) != null));
        cart.findViewById(R.id.bt_item_cart_add_extra_line).performClick();
        dialog(AddCartExtraLineDialog.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(AddCartExtraLineDialog.class) == null));
        assertTrue(waitForFragment(EcommerceFragment.class));
    }

    /**
     * A customer in a business without a points programme gets the plain card screen, not the
     * loyalty profile.
     */
    @Test
    public void myCardWithoutPoints() throws Exception {
        login("ana.lopez@example.com", "cliente2024");
        assertTrue(waitForFragment(CustomerDashboardFragment.class));
        // Ana changes to her other centre, which has no points programme: her card is the plain one.
        click(R.id.bt_tb_menu_big);
        // The toolbar menu opens the business selector, and picking the other centre reloads her
        // dashboard.
        click(R.id.la_business_selector);
        withText(activity.findViewById(R.id.la_business_selector_options), "GymUp Norte").performClick();
        // In that centre she lands on the incidents dashboard.
        assertTrue(waitForFragment(CustomerDashboardIncidentsFragment.class));
        // The My card entry stays in the drawer without points.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_my_card).getVisibility());
        View card = openDrawerItem(R.id.bt_nav_my_card, MyCardFragment.class).getView();
        String screen = screenOf(card);
        assertTrue(screen, screen.contains("Ana López Díaz"));
        // No loyalty profile fragment exists at all.
        assertTrue(find(LoyaltyProfileFragment.class) == null);
    }

    /**
     * Voucher errors: an empty code, one already redeemed, one expired and an unknown one, none of
     * which change the points.
     */
    @Test
    public void voucherRules() throws Exception {
        View voucher = openVoucher(openMyCard());
        TextView message = voucher.findViewById(R.id.tv_validate_voucher_message);
        voucher.findViewById(R.id.bt_validate_voucher).performClick();
        // An empty code gives the vs_validate_voucher_empty message in the message view.
        assertEquals(activity.getString(R.string.vs_validate_voucher_empty), message.getText().toString());
        // Each pair is a code and its expected message; the same message view is read on every
        // try.
        for (String[] c : new String[][]{{"BIENVENIDA", "El vale BIENVENIDA ya se ha canjeado"},
                {"NAVIDAD", "El vale NAVIDAD ha caducado"}, {"XYZ123", "El vale XYZ123 no existe"}}) {
            type(voucher, R.id.et_validate_voucher_code, c[0]);
            voucher.findViewById(R.id.bt_validate_voucher).performClick();
            // c[1] also serves as the assertion's failure message.
            assertTrue(c[1], waitFor(() -> c[1].contentEquals(message.getText())));
        }
        // The balance stays at 620 after all four refusals.
        assertEquals(620, row("customers", 3).optInt("points"));
    }

    // ---- helpers ----

    /** Ana opens the shop from the menu, puts two bottles of water and a bar in the cart and pays. */
    private View customerCart() {
        login("ana.lopez@example.com", "cliente2024");
        assertTrue(waitForFragment(CustomerDashboardFragment.class));
        // The "customer_ecommerce" menu key opens the customer shop, not the desk one.
        openMenuItem("customer_ecommerce");
        assertTrue(waitForFragment(CustomerEcommerceFragment.class));
        View shop = current().getView();
        View list = shop.findViewById(R.id.rv_ecommerce_products_list);
        assertTrue(waitPlaying(() -> textView(list, "Bebidas") != null));
        withText(list, "Bebidas").performClick();
        assertTrue(waitPlaying(() -> textView(list, "Agua 50 cl") != null));
        View water = parentRow(textView(list, "Agua 50 cl"));
        water.performClick();
        // The row click adds one water and the add button a second; the bar below is added by its
        // row click alone.
        water.findViewById(R.id.bt_item_ecommerce_list_product_add).performClick();
        withText(list, "Suplementos").performClick();
        assertTrue(waitPlaying(() -> textView(list, "Barrita proteica") != null));
        parentRow(textView(list, "Barrita proteica")).performClick();
        shop.findViewById(R.id.bt_ecommerce_cart).performClick();
        assertTrue(waitForFragment(CartFragment.class));
        View cart = current().getView();
        // 4.50 is the two waters at 1.00 each plus the bar.
        assertTrue(waitPlaying(() -> screenOf(cart).contains("4.50€")));
        // It ends on the pay tap, so callers find the customer payment dialog already open; the
        // returned view is the cart.
        cart.findViewById(R.id.bt_cart_pay).performClick();
        return cart;
    }

    /**
     * Grants the camera, queues the QR code and presses the location scan button; the dialog then
     * shows the location or an error toast.
     */
    private void scanLocation(View pay, String code) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        showToCamera(BarcodeFormat.QR_CODE, code);
        pay.findViewById(R.id.bt_customer_configure_order_scan_location).performClick();
    }

    private void typePin(String pin) {
        View pad = dialog(UserPinFragment.class).getView();
        // keys[d] is the button for digit d, so the array order must stay 0 to 9.
        int[] keys = {R.id.bt_user_pin_0, R.id.bt_user_pin_1, R.id.bt_user_pin_2, R.id.bt_user_pin_3, R.id.bt_user_pin_4,
                R.id.bt_user_pin_5, R.id.bt_user_pin_6, R.id.bt_user_pin_7, R.id.bt_user_pin_8, R.id.bt_user_pin_9};
        for (char c : pin.toCharArray()) {
            // c - '0' turns a digit character into its index, so only '0' to '9' are valid; any
            // other character gives an index outside 0-9 and throws.
            pad.findViewById(keys[c - '0']).performClick();
            // idle() runs after each press before the next key.
            idle();
        }
    }

    /** Ana opens her card from the drawer: her business has a points programme. */
    private View openMyCard() {
        login("ana.lopez@example.com", "cliente2024");
        assertTrue(waitForFragment(CustomerDashboardFragment.class));
        View card = openDrawerItem(R.id.bt_nav_my_card, LoyaltyProfileFragment.class).getView();
        // Waiting for the level name "Plata" shows that the card's data has loaded.
        assertTrue(waitFor(() -> screenOf(card).contains("Plata")));
        return card;
    }

    private View openVoucher(View card) {
        // The add-points button opens the voucher dialog, whose view is returned.
        card.findViewById(R.id.bt_loyalty_profile_add_points).performClick();
        return dialog(ValidateVoucherFragment.class).getView();
    }

    /** Opens the register selector and takes this register. */
    private void takeRegister(View shop, String name) {
        ViewGroup registers = shop.findViewById(R.id.la_ecommerce_cash_register_container);
        // The register container must hold three registers before one can be picked.
        assertTrue(waitFor(() -> registers.getChildCount() == 3));
        shop.findViewById(R.id.la_ecommerce_cash_register_selector).performClick();
        // Tapping the name asks for confirmation, which ok accepts.
        withText(registers, name).performClick();
        ok(ConfirmationDialog.class);
        // The label may differ in case from the register name, hence equalsIgnoreCase.
        assertTrue(waitFor(() -> ((TextView) shop.findViewById(R.id.tv_ecommerce_cash_register)).getText().toString().equalsIgnoreCase(name)));
    }

    /** Laura takes the bar's register and puts a bottle of water in the cart: the shop. */
    private View waterInCart() {
        View shop = openDeskShop();
        takeRegister(shop, "Caja bar");
        View list = shop.findViewById(R.id.rv_ecommerce_products_list);
        assertTrue(waitPlaying(() -> textView(list, "Bebidas") != null));
        withText(list, "Bebidas").performClick();
        assertTrue(waitPlaying(() -> textView(list, "Agua 50 cl") != null));
        // The row click alone puts one unit in the cart, as deskShopSwitchesBusiness expects from
        // its badge.
        parentRow(textView(list, "Agua 50 cl")).performClick();
        return shop;
    }

    /** Laura takes the bar's register, puts a bottle of water in the cart and opens it: the cart. */
    private View cartWithWater() {
        View shop = waterInCart();
        shop.findViewById(R.id.bt_ecommerce_cart).performClick();
        assertTrue(waitForFragment(CartFragment.class));
        View cart = current().getView();
        // A 1.00€ total confirms the single water before the cart is returned.
        assertTrue(waitPlaying(() -> screenOf(cart).contains("1.00€")));
        return cart;
    }

    /** Laura takes the bar's register, puts a bottle of water in the cart and pays: the payment dialog. */
    private View payForWater() {
        cartWithWater().findViewById(R.id.bt_cart_pay).performClick();
        // The payment dialog's view is returned for the caller to fill.
        return dialog(ConfigureOrderFragment.class).getView();
    }

    private View openDeskShop() {
        // Logs in with the desk employee's account.
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The "ecommerce" menu key opens the desk shop, as opposed to "customer_ecommerce".
        openMenuItem("ecommerce");
        assertTrue(waitForFragment(EcommerceFragment.class));
        return current().getView();
    }

    /** Opens a selector row and taps the option with this text. */
    static void choose(View root, int selector, int options, String text) {
        // Clicking the selector opens its options, then the option with the matching text is
        // tapped and idle() runs so the choice is handled.
        root.findViewById(selector).performClick();
        withText(root.findViewById(options), text).performClick();
        idle();
    }

    /** The list row (a RecyclerView's child) that holds this view. */
    static View parentRow(View v) {
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        // Climbs parents until it reaches the direct child of a RecyclerView; a view outside any
        // RecyclerView ends on a null or non-View parent and throws.
        return v;
    }
}
