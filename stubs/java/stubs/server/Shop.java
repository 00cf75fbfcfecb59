// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Fail;
import stubs.server.StandInServer.Part;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: shop, orders and payments, stock, cash registers, loyalty points,
 * expenses and invoices. An order's total comes from its lines (price with taxes, less discount);
 * booking an order takes the stock, cancelling gives it back; paying adds the loyalty points.
 * Order status: pending, confirmed (to pay at the desk), paid, cancelled.
 */
final class Shop {

    private Shop() {
    }

    static void routes() {
        on("GET", "/api/v1/products", r -> Store.ok().put("products", catalogue(r.l("business_id"))));
        on("GET", "/api/v1/products/by_ean", Shop::productByEan);
        on("POST", "/api/v1/products/{id}/stock", r -> {
            JSONObject p = Store.get("products", r.id());
            staff(r, p.getLong("business_id"));
            int quantity = r.i("quantity");
            if (quantity <= 0) {
                return Store.refuse("La cantidad debe ser mayor que cero");
            }
            p.put("stock_quantity", p.optInt("stock_quantity") + quantity);
            Store.add("stock_movements", new JSONObject().put("product_id", p.optLong("id")).put("quantity", quantity)
                    .put("user_id", r.uid()).put("created_at", Store.iso(Store.now())));
            return Store.ok().put("stock_quantity", p.getInt("stock_quantity"));
        });
        on("POST", "/api/v1/products", Shop::newProduct);
        on("POST", "/api/v1/orders/amount", r -> {
            JSONArray lines = lines(r.arr("products"));
            JSONObject o = new JSONObject().put("lines", lines);
            return Store.ok().put("amounts", new JSONObject().put("taxes", round(taxes(o))).put("total", round(total(o)))
                    .put("points", points(lines)));
        });
        on("POST", "/api/v1/orders", Shop::book);
        on("POST", "/api/v1/orders/{id}/apply_discount", r -> {
            JSONObject o = Store.get("orders", r.id());
            staff(r, o.getLong("business_id"));
            if (!"pending".equals(o.optString("status"))) {
                return Store.refuse("El pedido ya no se puede modificar");
            }
            for (JSONObject p : Store.objects(r.arr("products"))) {
                for (JSONObject line : Store.objects(o.getJSONArray("lines"))) {
                    if (line.optLong("id") == p.optLong("order_line_id") || (p.optLong("order_line_id") == 0 && line.optLong("product_id") == p.optLong("id"))) {
                        double d = p.optDouble("discount_percentage", 0);
                        if (d < 0 || d > 100) {
                            return Store.refuse("Descuento no válido");
                        }
                        line.put("discount_percentage", d);
                    }
                }
            }
            return Store.ok().put("order", orderJson(o));
        });
        on("GET", "/api/v1/orders/by_reference", r -> {
            for (JSONObject o : Store.rows("orders")) {
                if (o.optString("reference").equalsIgnoreCase(r.s("reference", "")) && (r.l("business_id") == 0 || o.optLong("business_id") == r.l("business_id"))) {
                    staff(r, o.getLong("business_id"));
                    return Store.ok().put("order", cartOrderJson(o));
                }
            }
            return Store.refuse("No hay ningún pedido con la referencia " + r.s("reference", ""));
        });
        on("GET", "/api/v1/orders/{id}/payment_made", r -> {
            JSONObject o = Store.get("orders", r.id());
            if ("cancelled".equals(o.optString("status"))) {
                return Store.refuse("El pedido ha sido cancelado");
            }
            return Store.ok().put("payment_made", "paid".equals(o.optString("status")));
        });
        on("POST", "/api/v1/orders/{id}/configure", Shop::configure);
        on("GET", "/api/v1/orders/locations", r -> Store.ok().put("locations", Store.array(Store.where("locations", "business_id", r.l("business_id")))));
        on("POST", "/api/v1/orders/{id}/delivered", r -> {
            JSONObject o = Store.get("orders", r.id());
            staff(r, o.getLong("business_id"));
            if (!"paid".equals(o.optString("status")) && r.b("delivered")) {
                return Store.refuse("El pedido no está pagado");
            }
            o.put("delivered", r.b("delivered"));
            return Store.ok();
        });
        on("POST", "/api/v1/orders/{id}/cancel", r -> {
            JSONObject o = Store.get("orders", r.id());
            boolean mine = Store.where("customers", x -> x.optLong("user_id") == r.uid() && x.optLong("id") == o.optLong("customer_id")).size() > 0;
            if (!mine) {
                staff(r, o.getLong("business_id"));
            }
            if ("paid".equals(o.optString("status"))) {
                return Store.refuse("El pedido ya está pagado");
            }
            if ("cancelled".equals(o.optString("status"))) {
                return Store.refuse("El pedido ya estaba cancelado");
            }
            cancel(o);
            return Store.ok();
        });
        on("POST", "/api/v1/orders/{id}/pay", r -> {
            JSONObject o = Store.get("orders", r.id());
            if (Store.where("customers", x -> x.optLong("user_id") == r.uid() && x.optLong("id") == o.optLong("customer_id")).isEmpty()) {
                throw Store.missing("Pedido no encontrado");
            }
            return pay(o, r.s("payment_type", ""), r.s("payment_value"), "/orders/" + o.optLong("id"));
        });
        on("GET", "/api/v1/orders/{id}/shopping_options", r -> {
            JSONObject o = Store.get("orders", r.id());
            JSONObject c = Store.get("customers", r.l("customer_id"));
            return Store.ok().put("loyalty_data", loyaltyData(c, o));
        });
        on("GET", "/api/v1/customers/search", r -> {
            staff(r, r.l("business_id"));
            String name = r.s("name", "").toLowerCase(Locale.ROOT);
            JSONArray users = new JSONArray();
            for (JSONObject c : Store.where("customers", "business_id", r.l("business_id"))) {
                JSONObject u = Store.get("users", c.getLong("user_id"));
                if (Accounts.fullname(u).toLowerCase(Locale.ROOT).contains(name) || u.optString("email").toLowerCase(Locale.ROOT).contains(name)) {
                    users.put(Accounts.customerUserJson(c).put("loyalty_data", loyaltyData(c, null)));
                }
            }
            return Store.ok().put("users", users).put("__timestamp", r.l("__timestamp"));
        });
        on("GET", "/api/v1/customers/by_nif", r -> {
            staff(r, r.l("business_id"));
            for (JSONObject c : Store.where("customers", "business_id", r.l("business_id"))) {
                JSONObject u = Store.get("users", c.getLong("user_id"));
                if (u.optString("nif").equalsIgnoreCase(r.s("nif", ""))) {
                    return Store.ok().put("user", Accounts.customerUserJson(c));
                }
            }
            return Store.refuse("No hay ningún cliente con ese DNI");
        });
        on("GET", "/api/v1/locations/{id}", r -> {
            JSONObject l = Store.find("locations", r.id());
            // A customer scans the places of the centre they buy from.
            JSONObject c = r.has("customer_id") ? Store.find("customers", r.l("customer_id")) : null;
            if (l == null || (c != null && (c.optLong("user_id") != r.uid() || c.optLong("business_id") != l.optLong("business_id")))) {
                return Store.refuse("Este lugar no es de tu centro");
            }
            return Store.ok().put("location", l);
        });
        on("GET", "/api/v1/cash_registers", r -> {
            staff(r, r.l("business_id"));
            return registers(r, r.l("business_id"));
        });
        on("POST", "/api/v1/cash_registers/{id}/assign", r -> {
            JSONObject cr = Store.get("cash_registers", r.id());
            staff(r, cr.getLong("business_id"));
            for (JSONObject other : Store.where("cash_registers", "assigned_user_id", r.uid())) {
                other.put("assigned_user_id", 0);
            }
            cr.put("opened", true).put("assigned_user_id", r.uid()).put("opened_at", Store.iso(Store.now()));
            return registers(r, cr.getLong("business_id"));
        });
        on("GET", "/api/v1/customer/loyalty_profile", r -> Store.ok().put("loyalty_profile", loyaltyProfile(Accounts.customer(r, r.l("business_id")))));
        on("POST", "/api/v1/customer/loyalty_profile/validate_voucher", Shop::validateVoucher);
        on("GET", "/api/v1/expense_types", r -> Store.ok().put("expense_types", Store.array(Store.where("expense_types", "business_id", r.l("business_id")))));
        on("POST", "/api/v1/expenses", Shop::createExpense);
        on("POST", "/api/v1/accounting_items", Shop::uploadInvoice);
        on("PUT", "/api/v1/accounting_items/{id}", r -> {
            JSONObject item = Store.get("accounting_items", r.id());
            if (item.optLong("user_id") != r.uid()) {
                throw Store.missing("Factura no encontrada");
            }
            // The app sends only the fields it had to choose; the others keep their single candidate.
            Date date = r.has("date") ? Store.date(r.s("date")) : Store.date(item.optString("date", null));
            if (date == null || !(r.has("amount") || item.has("amount")) || !(r.has("issuer") || item.has("issuer"))) {
                return Store.refuse("Indica fecha, importe y emisor");
            }
            item.put("date", Store.day(date)).put("amount", r.has("amount") ? r.d("amount", 0) : item.getDouble("amount"))
                    .put("issuer", r.has("issuer") ? r.s("issuer") : item.getString("issuer")).put("status", "reviewed");
            return Store.ok();
        });
    }

    static void staff(Req r, long businessId) {
        if (!Accounts.worksAt(r.user(), businessId)) {
            throw new Fail(403, Store.error("No trabajas en este centro", 403));
        }
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- products ----

    static JSONObject productJson(JSONObject p) throws Exception {
        double price = p.optDouble("price", 0);
        double pct = p.optDouble("taxes_percentage", 0);
        String img = "https://manager.example/products/" + p.optLong("id") + ".png";
        JSONObject o = new JSONObject().put("id", p.optLong("id")).put("business_id", p.optLong("business_id"))
                .put("name", p.optString("name")).put("description", p.optString("description", p.optString("name")))
                .put("price", price).put("total_price", price).put("taxes", round(price - price / (1 + pct / 100)))
                .put("taxes_percentage", pct).put("cost_price", p.optDouble("cost_price", 0)).put("ean", p.optString("ean", null))
                .put("stock_quantity", p.optInt("stock_quantity")).put("image_url", img).put("thumbnail_image_url", img)
                .put("medium_image_url", img).put("loyalty_points_to_add", p.optInt("loyalty_points_to_add"))
                .put("loyalty_points_to_redeem", p.optInt("loyalty_points_to_redeem")).put("slug", "p-" + p.optLong("id"))
                .put("attributes", p.opt("attributes"));
        JSONArray providers = new JSONArray();
        for (int i = 0; p.optJSONArray("provider_ids") != null && i < p.getJSONArray("provider_ids").length(); i++) {
            providers.put(Store.get("providers", p.getJSONArray("provider_ids").getLong(i)));
        }
        o.put("product_providers", providers);
        JSONObject cat = Store.find("product_categories", p.optLong("category_id"));
        if (cat != null) {
            o.put("category", new JSONObject().put("id", cat.optLong("id")).put("name", cat.getString("name")));
        }
        return o;
    }

    static JSONObject categoryJson(JSONObject c, boolean withProducts) throws Exception {
        JSONObject o = new JSONObject().put("id", c.optLong("id")).put("business_id", c.getLong("business_id"))
                .put("name", c.getString("name")).put("slug", c.optString("slug")).put("description", c.optString("description"))
                .put("attributes", new JSONArray());
        JSONArray subs = new JSONArray();
        for (JSONObject sub : Store.where("product_categories", "parent_id", c.optLong("id"))) {
            subs.put(categoryJson(sub, withProducts));
        }
        o.put("subcategories", subs);
        if (withProducts) {
            JSONArray products = new JSONArray();
            for (JSONObject p : Store.where("products", "category_id", c.optLong("id"))) {
                products.put(productJson(p));
            }
            o.put("products", products);
        }
        return o;
    }

    private static JSONArray catalogue(long businessId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject c : Store.where("product_categories", x -> x.optLong("business_id") == businessId
                && x.optLong("parent_id") == 0 && !x.optBoolean("hidden"))) {
            a.put(categoryJson(c, true));
        }
        return a;
    }

    private static Object productByEan(Req r) throws Exception {
        long businessId = r.l("business_id");
        staff(r, businessId);
        JSONObject o = Store.ok().put("providers", Store.array(Store.where("providers", "business_id", businessId)));
        for (JSONObject p : Store.where("products", "business_id", businessId)) {
            if (p.optString("ean").equals(r.s("ean"))) {
                return o.put("product", productJson(p));
            }
        }
        JSONArray cats = new JSONArray();
        for (JSONObject c : Store.where("product_categories", x -> x.optLong("business_id") == businessId
                && x.optLong("parent_id") == 0 && !x.optBoolean("hidden"))) {
            cats.put(categoryJson(c, false));
        }
        return o.put("product_categories", cats);
    }

    private static Object newProduct(Req r) throws Exception {
        JSONObject p = r.p.optJSONObject("product");
        if (p == null) {
            return Store.refuse("Faltan los datos del producto");
        }
        long businessId = p.optLong("business_id");
        staff(r, businessId);
        if (p.optString("name", "").trim().isEmpty()) {
            return Store.refuse("El nombre es obligatorio");
        }
        if (Store.find("product_categories", p.optLong("category_id")) == null) {
            return Store.refuse("Elige una categoría");
        }
        for (JSONObject other : Store.where("products", "business_id", businessId)) {
            if (!p.optString("ean", "").isEmpty() && other.optString("ean").equals(p.optString("ean"))) {
                return Store.refuse("Ya existe un producto con ese código");
            }
        }
        int quantity = r.i("quantity");
        if (quantity <= 0) {
            return Store.refuse("La cantidad debe ser mayor que cero");
        }
        Part image = r.files.get("image");
        JSONObject row = Store.add("products", new JSONObject().put("business_id", businessId).put("category_id", p.optLong("category_id"))
                .put("name", p.getString("name")).put("description", p.optString("description", "")).put("ean", p.optString("ean", ""))
                .put("price", p.optDouble("price", 0)).put("cost_price", p.optDouble("cost_price", 0))
                .put("taxes_percentage", p.optDouble("taxes_percentage", 21)).put("stock_quantity", quantity)
                .put("provider_ids", p.optJSONArray("provider_ids") == null ? new JSONArray() : p.getJSONArray("provider_ids"))
                .put("image_bytes", image == null ? 0 : image.bytes.length));
        return Store.ok().put("product", productJson(row));
    }

    // ---- orders ----

    static JSONObject line(long productId, String name, double quantity, double price, double taxesPercentage) throws Exception {
        return new JSONObject().put("product_id", productId).put("name", name).put("quantity", quantity).put("price", price)
                .put("taxes_percentage", taxesPercentage).put("discount_percentage", 0);
    }

    /** Order lines from the app's products: the store's price and taxes, the app's quantity and discount. */
    private static JSONArray lines(JSONArray products) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject p : Store.objects(products)) {
            double quantity = p.optDouble("quantity", 1);
            if (quantity <= 0) {
                continue;
            }
            if (p.optLong("id") <= 0) {
                // An extra line made at the desk: its concept, its price before taxes and its taxes.
                double pct = p.optDouble("taxes_percentage", 0);
                a.put(line(0, p.optString("name"), quantity, round(p.optDouble("price", 0) * (1 + pct / 100)), pct)
                        .put("discount_percentage", p.optDouble("discount_percentage", 0)));
                continue;
            }
            JSONObject stored = Store.get("products", p.optLong("id"));
            a.put(line(stored.optLong("id"), stored.getString("name"), quantity, stored.optDouble("price", 0),
                    stored.optDouble("taxes_percentage", 0)).put("discount_percentage", p.optDouble("discount_percentage", 0)));
        }
        return a;
    }

    static double lineTotal(JSONObject l) {
        return l.optDouble("quantity", 1) * l.optDouble("price", 0) * (1 - l.optDouble("discount_percentage", 0) / 100);
    }

    static double total(JSONObject order) {
        double t = 0;
        for (JSONObject l : Store.objects(order.optJSONArray("lines"))) {
            t += lineTotal(l);
        }
        return round(t - order.optDouble("loyalty_redeemed_amount", 0));
    }

    static double taxes(JSONObject order) {
        double t = 0;
        for (JSONObject l : Store.objects(order.optJSONArray("lines"))) {
            double v = lineTotal(l);
            t += v - v / (1 + l.optDouble("taxes_percentage", 0) / 100);
        }
        return round(t);
    }

    private static int points(JSONArray lines) {
        int p = 0;
        for (JSONObject l : Store.objects(lines)) {
            JSONObject prod = Store.find("products", l.optLong("product_id"));
            p += prod == null ? 0 : (int) (prod.optInt("loyalty_points_to_add") * l.optDouble("quantity", 1));
        }
        return p;
    }

    /** A new pending order of a customer (or of the desk when customer is null). */
    static JSONObject createOrder(JSONObject customer, String concept, JSONArray lines, long bookingId, long passId) throws Exception {
        long businessId = customer != null ? customer.getLong("business_id") : 0;
        JSONObject o = new JSONObject().put("business_id", businessId).put("customer_id", customer == null ? 0 : customer.optLong("id"))
                .put("user_id", customer == null ? 0 : customer.getLong("user_id")).put("concept", concept).put("status", "pending")
                .put("date", Store.iso(Store.now())).put("lines", lines).put("booking_id", bookingId).put("pass_id", passId);
        Store.add("orders", o);
        long lineId = 0;
        for (JSONObject other : Store.rows("orders")) {
            for (JSONObject l : Store.objects(other.optJSONArray("lines"))) {
                lineId = Math.max(lineId, l.optLong("id"));
            }
        }
        for (JSONObject l : Store.objects(lines)) {
            if (l.optLong("id") == 0) {
                l.put("id", ++lineId);
            }
        }
        o.put("reference", String.format("PED-%04d", o.optLong("id")));
        return o;
    }

    private static Object book(Req r) throws Exception {
        JSONArray lines = lines(r.arr("products"));
        if (lines.length() == 0) {
            return Store.refuse("El carrito está vacío");
        }
        JSONObject customer = r.has("customer_id") ? Store.get("customers", r.l("customer_id")) : null;
        long businessId = customer != null ? customer.getLong("business_id") : r.l("business_id");
        if (customer != null && customer.optLong("user_id") != r.uid()) {
            staff(r, businessId);
        } else if (customer == null) {
            staff(r, businessId);
        }
        List<String> errors = new ArrayList<>();
        JSONArray stock = new JSONArray();
        for (JSONObject l : Store.objects(lines)) {
            if (l.optLong("product_id") == 0) {
                continue;
            }
            JSONObject p = Store.get("products", l.getLong("product_id"));
            if (p.optLong("business_id") != businessId) {
                errors.add(p.getString("name") + " no se vende en este centro");
            } else if (p.optInt("stock_quantity") < l.optDouble("quantity")) {
                errors.add("No hay suficiente stock de " + p.getString("name") + " (quedan " + p.optInt("stock_quantity") + ")");
                // The app cuts the lines listed here down to what is left.
                stock.put(new JSONObject().put("product_id", p.optLong("id")).put("stock_quantity", p.optInt("stock_quantity")));
            }
        }
        if (!errors.isEmpty()) {
            return Store.refuse(String.join("\n", errors)).put("stock_quantities", stock);
        }
        JSONObject o = createOrder(customer, "Compra en tienda", lines, 0, 0);
        o.put("business_id", businessId).put("created_by", r.uid()).put("stock_taken", true);
        JSONArray left = new JSONArray();
        for (JSONObject l : Store.objects(lines)) {
            JSONObject p = Store.find("products", l.getLong("product_id"));
            if (p == null) {
                continue;
            }
            p.put("stock_quantity", p.optInt("stock_quantity") - (int) l.optDouble("quantity"));
            left.put(new JSONObject().put("product_id", l.getLong("product_id")).put("stock_quantity",
                    Store.get("products", l.getLong("product_id")).optInt("stock_quantity")));
        }
        return Store.ok().put("order", cartOrderJson(o)).put("stock_quantities", left)
                .put("loyalty_data", customer == null ? new JSONObject() : loyaltyData(customer, o));
    }

    static void cancel(JSONObject o) throws Exception {
        if ("pending".equals(o.optString("status")) || "confirmed".equals(o.optString("status"))) {
            for (JSONObject l : Store.objects(o.optJSONArray("lines"))) {
                JSONObject p = Store.find("products", l.optLong("product_id"));
                if (p != null && o.optBoolean("stock_taken")) {
                    p.put("stock_quantity", p.optInt("stock_quantity") + (int) l.optDouble("quantity"));
                }
            }
        }
        o.put("status", "cancelled").put("cancelled_at", Store.iso(Store.now()));
        JSONObject b = Store.find("bookings", o.optLong("booking_id"));
        if (b != null && b.optInt("status") == 0) {
            b.put("status", 2).put("cancelled_at", Store.iso(Store.now()));
        }
    }

    /** Pays an order: a saved card at once, anything else through the web checkout page. */
    static JSONObject pay(JSONObject o, String type, String value, String basePath) throws Exception {
        if ("paid".equals(o.optString("status"))) {
            return Store.refuse("El pedido ya está pagado");
        }
        if ("cancelled".equals(o.optString("status"))) {
            return Store.refuse("El pedido está cancelado");
        }
        if ("CARD".equalsIgnoreCase(type)) {
            for (JSONObject card : Store.where("payment_methods", "user_id", o.optLong("user_id"))) {
                if (card.optString("value").equals(value)) {
                    markPaid(o, "card");
                    return Store.ok().put("direct_checkout_link", "");
                }
            }
            return Store.refuse("Tarjeta no encontrada");
        }
        return Store.ok().put("direct_checkout_link", "https://manager.example" + basePath + "/checkout");
    }

    /** A paid order: status, points earned, and what it paid for (a booking, a pass). */
    static void markPaid(JSONObject o, String method) throws Exception {
        o.put("status", "paid").put("payment_made", true).put("payment_method", method).put("paid_at", Store.iso(Store.now()));
        JSONObject c = Store.find("customers", o.optLong("customer_id"));
        JSONObject biz = Store.find("businesses", o.optLong("business_id"));
        if (c != null && biz != null && biz.optBoolean("business_has_loyalty_system")) {
            int earned = points(o.optJSONArray("lines"));
            if (earned > 0) {
                c.put("points", c.optInt("points") + earned);
                Store.add("loyalty_operations", new JSONObject().put("customer_id", c.optLong("id")).put("operation_type", 0)
                        .put("points", earned).put("concept", "Compra " + o.optString("reference")).put("operation_date", Store.iso(Store.now())));
            }
        }
        JSONObject b = Store.find("bookings", o.optLong("booking_id"));
        if (o.optLong("pass_id") > 0 && c != null) {
            JSONObject pass = Store.get("passes", o.getLong("pass_id"));
            JSONObject cp = Store.add("customer_passes", new JSONObject().put("user_id", c.getLong("user_id")).put("customer_id", c.optLong("id"))
                    .put("business_id", c.getLong("business_id")).put("pass_id", pass.optLong("id")).put("name", pass.getString("name"))
                    .put("units", pass.getInt("units")).put("used", 0).put("reference", String.format("BONO-%04d", Store.rows("customer_passes").size() + 1))
                    .put("expiration_date", Store.day(Store.addDays(Store.now(), 90))));
            if (b != null && Bookings.redeem(cp, b) == null) {
                b.put("customer_pass_id", cp.optLong("id"));
            }
        }
        if (b != null && b.optInt("status") == 0) {
            b.put("status", 1);
        }
    }

    private static Object configure(Req r) throws Exception {
        JSONObject o = Store.get("orders", r.id());
        long businessId = o.optLong("business_id");
        boolean staff = Accounts.worksAt(r.user(), businessId) && !Accounts.customers(r).stream().anyMatch(c -> c.optLong("id") == o.optLong("customer_id"));
        if (!staff && Store.where("customers", x -> x.optLong("user_id") == r.uid() && x.optLong("id") == o.optLong("customer_id")).isEmpty()) {
            throw Store.missing("Pedido no encontrado");
        }
        if (!"pending".equals(o.optString("status"))) {
            return Store.refuse("El pedido ya no se puede modificar");
        }
        String payment = r.s("payment_option", "CASH_PAYMENT");
        String delivery = r.s("delivery_option", "PICK_UP");
        if ("PLACE".equals(delivery) && Store.find("locations", r.l("location_id")) == null) {
            return Store.refuse("Elige dónde entregar el pedido");
        }
        if ("HOME".equals(delivery) && !r.has("delivery_address")) {
            return Store.refuse("Indica la dirección de entrega");
        }
        if (r.has("customer_id")) {
            JSONObject c = Store.get("customers", r.l("customer_id"));
            o.put("customer_id", c.optLong("id")).put("user_id", c.getLong("user_id"));
        }
        o.put("customer_email", r.s("guest_email")).put("delivery_mode", delivery).put("location_id", r.l("location_id"))
                .put("delivery_address_text", r.s("delivery_address")).put("payment_method", payment.toLowerCase(Locale.ROOT));
        int points = r.i("points");
        if (points > 0) {
            JSONObject c = Store.find("customers", o.optLong("customer_id"));
            JSONObject biz = Store.get("businesses", businessId);
            if (c == null || c.optInt("points") < points) {
                return Store.refuse("No hay puntos suficientes");
            }
            double amount = Math.min(total(o), points * biz.optDouble("euros_per_point", 0));
            c.put("points", c.optInt("points") - points);
            Store.add("loyalty_operations", new JSONObject().put("customer_id", c.optLong("id")).put("operation_type", 1)
                    .put("points", points).put("concept", "Canje en " + o.optString("reference")).put("operation_date", Store.iso(Store.now())));
            o.put("loyalty_redeemed_points", points).put("loyalty_redeemed_amount", round(amount));
        }
        if (staff) {
            boolean paid = r.b("payment_made") || total(o) == 0;
            if ("CASH_PAYMENT".equals(payment) && paid) {
                JSONObject cr = Store.find("cash_registers", r.l("cash_register_id"));
                if (cr == null || cr.optLong("assigned_user_id") != r.uid() || !cr.optBoolean("opened")) {
                    return Store.refuse("No tienes asignada esta caja").put("error", new JSONObject().put("code", 101)
                            .put("errors", new JSONArray().put("No tienes asignada ninguna caja abierta")));
                }
                double given = r.d("cash_amount", total(o));
                if (given < total(o)) {
                    return Store.refuse("El importe entregado no cubre el total");
                }
                o.put("cash_payment", true).put("cash_payment_amount", given).put("cash_payment_amount_returned", round(given - total(o)))
                        .put("cash_register_id", cr.optLong("id"));
                cr.put("balance", round(cr.optDouble("balance", 0) + total(o)));
            }
            if ("APP".equals(payment)) {
                if (o.optLong("customer_id") == 0) {
                    return Store.refuse("El pago con la app necesita un cliente");
                }
                o.put("status", "pending");
                Messages.notify(o.optLong("user_id"), "customer", "Order", "Pedido pendiente de pago",
                        "Tienes un pedido de " + String.format(Locale.US, "%.2f", total(o)) + " € pendiente de pago", null);
            } else if (paid) {
                markPaid(o, payment.toLowerCase(Locale.ROOT));
            } else {
                o.put("status", "confirmed");
            }
            o.put("delivered", r.b("delivered") && "paid".equals(o.optString("status")));
            return Store.ok().put("order", orderJson(o));
        }
        // The customer's own order.
        if ("APP".equals(payment)) {
            if (r.has("payment_method_id")) {
                // A saved card: the app sends its type and, as card_info, its value.
                return pay(o, "CARD", r.s("card_info", r.s("payment_method_id")), "/orders/" + o.optLong("id"));
            }
            return Store.ok().put("direct_checkout_link", "https://manager.example/orders/" + o.optLong("id") + "/checkout");
        }
        if ("CARD".equals(payment)) {
            // A card typed in on the web checkout page.
            return pay(o, "WEB", null, "/orders/" + o.optLong("id"));
        }
        o.put("status", "confirmed");
        return Store.ok().put("direct_checkout_link", "");
    }

    private static JSONObject loyaltyData(JSONObject c, JSONObject order) throws Exception {
        JSONObject biz = Store.get("businesses", c.getLong("business_id"));
        JSONArray options = new JSONArray();
        if (biz.optBoolean("business_has_loyalty_system")) {
            double total = order == null ? 0 : total(order);
            double perPoint = biz.optDouble("euros_per_point", 0.05);
            int balance = c.optInt("points");
            options.put(new JSONObject().put("key", "money").put("points", 0).put("euro", total));
            int needed = (int) Math.ceil(total / perPoint);
            if (order != null && balance >= needed && needed > 0) {
                options.put(new JSONObject().put("key", "points").put("points", needed).put("euro", 0));
            } else if (order != null && balance > 0) {
                options.put(new JSONObject().put("key", "money_and_points").put("points", balance).put("euro", round(total - balance * perPoint)));
            }
        }
        return new JSONObject().put("balance", c.optInt("points")).put("loyalty_purchase_options", options);
    }

    /** An order as JSONParser.parseOrder reads it. */
    static JSONObject orderJson(JSONObject o) throws Exception {
        JSONArray lines = new JSONArray();
        double discount = 0;
        for (JSONObject l : Store.objects(o.optJSONArray("lines"))) {
            double v = lineTotal(l);
            discount += l.optDouble("quantity", 1) * l.optDouble("price", 0) - v;
            lines.put(new JSONObject().put("id", l.optLong("id")).put("product_id", l.optLong("product_id")).put("name", l.optString("name"))
                    .put("quantity", l.optDouble("quantity", 1)).put("price", l.optDouble("price", 0))
                    .put("taxes", round(v - v / (1 + l.optDouble("taxes_percentage", 0) / 100)))
                    .put("taxes_percentage", l.optDouble("taxes_percentage", 0)).put("management_percentage", 0)
                    .put("discount_percentage", l.optDouble("discount_percentage", 0)));
        }
        JSONObject res = new JSONObject().put("id", o.optLong("id")).put("name", o.optString("concept"))
                .put("reference", o.optString("reference")).put("customer_id", o.optLong("customer_id"))
                .put("customer_email", o.optString("customer_email", null)).put("date", o.optString("date"))
                .put("total_price", total(o)).put("total_taxes", taxes(o)).put("total_discount", round(discount))
                .put("cash_payment", o.optBoolean("cash_payment")).put("payment_made", "paid".equals(o.optString("status")))
                .put("delivered", o.optBoolean("delivered")).put("payment_method", o.optString("payment_method", null))
                .put("cash_payment_amount", o.optDouble("cash_payment_amount", 0))
                .put("cash_payment_amount_returned", o.optDouble("cash_payment_amount_returned", 0))
                .put("delivery_mode", o.optString("delivery_mode", "PICK_UP")).put("location_id", o.optLong("location_id"))
                .put("delivery_address_text", o.optString("delivery_address_text", null)).put("lines", lines)
                .put("status", o.optString("status")).put("invoicing_date", o.optString("paid_at", null));
        JSONObject loc = Store.find("locations", o.optLong("location_id"));
        if (loc != null) {
            res.put("location", loc);
        }
        JSONObject c = Store.find("customers", o.optLong("customer_id"));
        if (c != null) {
            res.put("customer_user_data", Accounts.customerUserJson(c));
        }
        return res;
    }

    /** An order as JSONParser.parseCartOrder reads it (lines as products). */
    static JSONObject cartOrderJson(JSONObject o) throws Exception {
        JSONObject res = orderJson(o);
        JSONArray lines = new JSONArray();
        for (JSONObject l : Store.objects(o.optJSONArray("lines"))) {
            JSONObject p = Store.find("products", l.optLong("product_id"));
            JSONObject item = p == null ? new JSONObject().put("id", 0).put("name", l.optString("name")) : productJson(p);
            lines.put(item.put("order_line_id", l.optLong("id")).put("quantity", l.optDouble("quantity", 1))
                    .put("price", l.optDouble("price", 0)).put("discount_percentage", l.optDouble("discount_percentage", 0)));
        }
        JSONObject biz = Store.find("businesses", o.optLong("business_id"));
        return res.put("lines", lines).put("business_id", o.optLong("business_id"))
                .put("business_name", biz == null ? "" : biz.optString("name")).put("business_color", biz == null ? "#546e7a" : biz.optString("color"))
                .put("full_qr_url", Accounts.qrUrl(o.optString("reference")))
                .put("loyalty_redeemed_points", o.optInt("loyalty_redeemed_points")).put("loyalty_redeemed_amount", o.optDouble("loyalty_redeemed_amount", 0))
                .put("loyalty_payed_total", o.optDouble("loyalty_redeemed_amount", 0));
    }

    /** A customer's pending order as the customer dashboard lists it, with its ways to pay. */
    static JSONObject pendingOrderJson(JSONObject o) throws Exception {
        JSONObject c = Store.get("customers", o.getLong("customer_id"));
        JSONObject info = Bookings.paymentInfo(o, null, c);
        return new JSONObject().put("id", o.optLong("id")).put("concept", o.optString("concept")).put("customer_id", c.optLong("id"))
                .put("price", total(o)).put("pay_with_card_url", info.getString("pay_with_card_url"))
                .put("pay_with_card_and_save_url", info.getString("pay_with_card_and_save_url"))
                .put("payment_options", info.getJSONArray("payment_options"));
    }

    // ---- cash registers ----

    private static JSONObject registers(Req r, long businessId) throws Exception {
        JSONArray opened = new JSONArray();
        JSONArray closed = new JSONArray();
        JSONObject assigned = null;
        for (JSONObject cr : Store.where("cash_registers", "business_id", businessId)) {
            JSONObject j = new JSONObject().put("id", cr.optLong("id")).put("name", cr.getString("name")).put("identifier", cr.optString("identifier"));
            (cr.optBoolean("opened") ? opened : closed).put(j);
            if (cr.optLong("assigned_user_id") == r.uid()) {
                assigned = j;
            }
        }
        JSONObject o = Store.ok().put("opened", opened).put("closed", closed);
        return assigned == null ? o : o.put("assigned", assigned);
    }

    // ---- loyalty ----

    private static JSONObject levelJson(JSONObject l) throws Exception {
        return new JSONObject().put("id", l.optLong("id")).put("name", l.getString("name")).put("points_from", l.getInt("points_from"))
                .put("points_to", l.getInt("points_to")).put("position", l.getInt("position")).put("color_hex", l.optString("color_hex"))
                .put("icon_css_class", l.optString("icon_css_class")).put("description", l.optString("description"))
                .put("benefits", l.optJSONArray("benefits"));
    }

    private static JSONObject loyaltyProfile(JSONObject c) throws Exception {
        JSONObject biz = Store.get("businesses", c.getLong("business_id"));
        if (!biz.optBoolean("business_has_loyalty_system")) {
            throw new Fail(200, Store.refuse("Este centro no tiene programa de puntos"));
        }
        JSONObject u = Store.get("users", c.getLong("user_id"));
        List<JSONObject> ops = Store.where("loyalty_operations", "customer_id", c.optLong("id"));
        ops.sort((a, b) -> Store.date(b, "operation_date").compareTo(Store.date(a, "operation_date")));
        int balance = c.optInt("points");
        int accumulated = 0;
        for (JSONObject op : ops) {
            // The app's operation types: 0 points earned, 1 redeemed, 2 expired; points are always positive.
            accumulated += op.optInt("operation_type") == 0 ? op.optInt("points") : 0;
        }
        List<JSONObject> levels = Store.where("loyalty_levels", "business_id", biz.optLong("id"));
        levels.sort((a, b) -> a.optInt("position") - b.optInt("position"));
        JSONObject current = levels.get(0);
        JSONObject next = null;
        for (JSONObject l : levels) {
            if (accumulated >= l.optInt("points_from")) {
                current = l;
            } else if (next == null) {
                next = l;
            }
        }
        JSONArray history = new JSONArray();
        int running = balance;
        for (JSONObject op : ops) {
            history.put(new JSONObject().put("id", op.optLong("id")).put("operation_type", op.optInt("operation_type"))
                    .put("points", op.optInt("points")).put("concept", op.optString("concept")).put("balance", running)
                    .put("operation_date", op.optString("operation_date")).put("partials", new JSONArray()));
            running -= op.optInt("operation_type") == 0 ? op.optInt("points") : -op.optInt("points");
        }
        JSONArray levelList = new JSONArray();
        for (JSONObject l : levels) {
            levelList.put(levelJson(l));
        }
        return new JSONObject().put("name", Accounts.fullname(u)).put("card_color", biz.optString("color")).put("logo", biz.optString("menu_image"))
                .put("full_avatar_url", u.optString("avatar")).put("full_my_card_qr_url", Accounts.qrUrl(c.optString("card_number")))
                .put("current_level", levelJson(current)).put("max_level", levels.size()).put("balance", balance).put("acc_points", accumulated)
                .put("points_to_next_level", next == null ? 0 : next.optInt("points_from") - accumulated)
                .put("next_expiration_balance", new JSONObject().put("date", Store.day(Store.addDays(Store.now(), 90))).put("points", balance))
                .put("levels", levelList).put("balance_historic", history);
    }

    /** A voucher of the business, redeemed once: its points go to the customer's balance. */
    private static Object validateVoucher(Req r) throws Exception {
        JSONObject c = Accounts.customer(r, r.l("business_id"));
        String code = r.s("voucher", "").trim();
        for (JSONObject v : Store.where("loyalty_vouchers", "business_id", c.getLong("business_id"))) {
            if (!v.optString("code").equalsIgnoreCase(code)) {
                continue;
            }
            if (v.optLong("redeemed_by_customer_id") != 0) {
                return Store.refuse("El vale " + code + " ya se ha canjeado");
            }
            if (Store.date(v, "expiration_date").before(Store.today().getTime())) {
                return Store.refuse("El vale " + code + " ha caducado");
            }
            int points = v.getInt("points");
            c.put("points", c.optInt("points") + points);
            v.put("redeemed_by_customer_id", c.optLong("id")).put("redeemed_at", Store.iso(Store.now()));
            Store.add("loyalty_operations", new JSONObject().put("customer_id", c.optLong("id")).put("operation_type", 0)
                    .put("points", points).put("concept", "Vale " + v.getString("code")).put("operation_date", Store.iso(Store.now())));
            return Store.ok().put("points", points);
        }
        return Store.refuse("El vale " + code + " no existe");
    }

    // ---- expenses and invoices ----

    private static Object createExpense(Req r) throws Exception {
        JSONObject type = Store.get("expense_types", r.l("expense_type_id"));
        staff(r, type.getLong("business_id"));
        Date date = Store.date(r.s("date"));
        double amount = r.d("amount", -1);
        List<String> errors = new ArrayList<>();
        if (date == null || date.after(Store.now())) {
            errors.add("La fecha no puede ser futura");
        }
        if (amount <= 0) {
            errors.add("El importe debe ser mayor que cero");
        } else if (type.optDouble("max_amount", 0) > 0 && amount > type.getDouble("max_amount")) {
            errors.add("El importe máximo para " + type.getString("name") + " es " + type.getDouble("max_amount") + " €");
        }
        if (!errors.isEmpty()) {
            return Store.refuse(String.join("\n", errors));
        }
        for (JSONObject e : Store.where("expenses", "user_id", r.uid())) {
            if (e.optLong("expense_type_id") == type.optLong("id") && e.optString("date").equals(Store.day(date))
                    && Math.abs(e.optDouble("amount") - amount) < 0.005) {
                JSONObject refusal = Store.refuse("Ya registraste este gasto");
                refusal.getJSONObject("error").put("code", 1);
                return refusal;
            }
        }
        Part file = r.files.get("attachment");
        Store.add("expenses", new JSONObject().put("user_id", r.uid()).put("business_id", type.getLong("business_id"))
                .put("expense_type_id", type.optLong("id")).put("date", Store.day(date)).put("amount", amount)
                .put("description", r.s("description", "")).put("attachment_size", file == null ? 0 : file.bytes.length)
                .put("status", "pending").put("created_at", Store.iso(Store.now())));
        return Store.ok();
    }

    private static Object uploadInvoice(Req r) throws Exception {
        long businessId = r.l("business_id");
        staff(r, businessId);
        Part file = r.files.get("attachment");
        if (file == null || file.bytes.length == 0) {
            return Store.refuse("Falta el archivo de la factura");
        }
        // What the document's text offers: amounts, dates and issuer lines it holds.
        String text = new String(file.bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        JSONArray totals = new JSONArray();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,6}[.,]\\d{2})\\s*(?:€|EUR)").matcher(text);
        while (m.find() && totals.length() < 5) {
            totals.put(Double.parseDouble(m.group(1).replace(',', '.')));
        }
        JSONArray dates = new JSONArray();
        m = java.util.regex.Pattern.compile("\\b(\\d{2}/\\d{2}/\\d{4})\\b").matcher(text);
        while (m.find() && dates.length() < 5) {
            // The app reads the candidates as yyyy-MM-dd.
            Date d = Store.date(m.group(1));
            dates.put(Store.day(d));
        }
        JSONArray issuers = new JSONArray();
        m = java.util.regex.Pattern.compile("(?m)^(.{3,60}\\b(?:S\\.L\\.|S\\.A\\.|SL\\b|SA\\b))").matcher(text);
        while (m.find() && issuers.length() < 5) {
            issuers.put(m.group(1).trim());
        }
        JSONObject item = Store.add("accounting_items", new JSONObject().put("user_id", r.uid()).put("business_id", businessId)
                .put("file_name", file.fileName).put("size", file.bytes.length).put("status", "uploaded").put("created_at", Store.iso(Store.now()))
                .put("extracted_issuers", issuers).put("extracted_totals", totals).put("extracted_dates", dates));
        // A field with a single candidate needs no choice: it is the invoice's value already.
        if (issuers.length() == 1) {
            item.put("issuer", issuers.getString(0));
        }
        if (totals.length() == 1) {
            item.put("amount", totals.getDouble(0));
        }
        if (dates.length() == 1) {
            item.put("date", dates.getString(0));
        }
        return Store.ok().put("accounting_item", new JSONObject().put("id", item.optLong("id")).put("extracted_issuers", issuers)
                .put("extracted_totals", totals).put("extracted_dates", dates));
    }
}
