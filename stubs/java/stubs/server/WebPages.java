// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: the web side the app opens in web views (web session from the
 * app's token, menu pages, profile edit, forgotten password, card checkout) and the files it links
 * to (PDF reports, images). Pages are plain HTML built from the store for the web session's user.
 */
final class WebPages {

    private WebPages() {
    }

    // A 1x1 PNG for every image link (avatars, product photos, QR codes).
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    static void routes() {
        on("POST", "/api/v1/users/app_web_navigate_menu", r -> {
            JSONObject u = r.user();
            if (r.l("id") != 0 && r.l("id") != u.optLong("id")) {
                return page(401, "Sesión no válida", "<p>El usuario no coincide.</p>");
            }
            String target = r.s("url");
            if (target == null && r.has("menu_item_id")) {
                target = menuUrl(r.s("menu_item_id"));
            }
            if (target == null && r.has("to_controller")) {
                target = "/" + r.s("to_controller") + (r.has("to_action") ? "/" + r.s("to_action") : "");
            }
            return redirect(target == null ? "/dashboard" : target).header("Set-Cookie", Accounts.COOKIE + "=" + r.token() + "; Path=/; Secure");
        });
        on("GET", "/users/secret/new", r -> page(200, "Recuperar contraseña",
                "<form method='post' action='/users/secret'><label>Email <input name='email' type='email'></label>"
                        + "<button type='submit'>Enviar</button></form>"));
        on("POST", "/users/secret", r -> {
            for (JSONObject u : Store.rows("users")) {
                if (u.optString("email").equalsIgnoreCase(r.s("email", ""))) {
                    Store.add("password_resets", new JSONObject().put("user_id", u.optLong("id")).put("created_at", Store.iso(Store.now())));
                }
            }
            // The same answer either way, so the page does not reveal which emails exist.
            return page(200, "Recuperar contraseña", "<p>Si el email está registrado, recibirás un enlace para cambiar la contraseña.</p>");
        });
        on("GET", "/privacy", r -> page(200, "Política de privacidad", "<p>Tratamos tus datos solo para gestionar tu relación con el centro.</p>"));
        on("GET", "/users/login", r -> page(200, "Iniciar sesión", "<p>Vuelve a iniciar sesión desde la app.</p>"));
        on("GET", "/users/logout", r -> redirect("/users/login").header("Set-Cookie", Accounts.COOKIE + "=; Path=/; Max-Age=0"));
        on("GET", "/users/edit", r -> {
            JSONObject u = r.user();
            return page(200, "Mi perfil", "<form method='post' action='/users/edit'>"
                    + field("name", "Nombre", u.optString("name")) + field("surname", "Primer apellido", u.optString("surname"))
                    + field("surname2", "Segundo apellido", u.optString("surname2")) + field("phone", "Teléfono", u.optString("phone"))
                    + "<button type='submit'>Guardar</button></form>");
        });
        on("POST", "/users/edit", r -> {
            JSONObject u = r.user();
            for (String k : new String[]{"name", "surname", "surname2", "phone"}) {
                if (r.p.has(k)) {
                    u.put(k, r.s(k, ""));
                }
            }
            return redirect("/dashboard");
        });
        for (String kind : new String[]{"bookings", "orders"}) {
            on("GET", "/" + kind + "/{id}/checkout", r -> checkoutPage(r, kind));
            on("GET", "/" + kind + "/{id}/pay_with_card", r -> checkoutPage(r, kind));
            on("POST", "/" + kind + "/{id}/checkout", r -> checkout(r, kind));
            on("GET", "/" + kind + "/pay_with_card_result_OK", r -> page(200, "Pago realizado", "<p>El pago se ha completado.</p>"));
            on("GET", "/" + kind + "/pay_with_card_result_KO", r -> page(200, "Pago rechazado", "<p>El pago no se ha podido completar.</p>"));
        }
        on("GET", "/customer/cards/new", r -> page(200, "Nueva tarjeta", "<form method='post' action='/customer/cards'>"
                + "<input type='hidden' name='business_id' value='" + r.l("business_id") + "'>" + cardFields()
                + "<button type='submit'>Guardar tarjeta</button></form>"));
        on("POST", "/customer/cards", r -> {
            String number = r.s("number", "").replaceAll("\\D", "");
            // The app's payment dialog closes on the result pages it knows.
            if (!luhn(number)) {
                return redirect("/orders/pay_with_card_result_KO");
            }
            String last = number.substring(number.length() - 4);
            Store.add("payment_methods", new JSONObject().put("user_id", r.uid()).put("business_id", r.l("business_id"))
                    .put("label", "Tarjeta ****" + last).put("type", "card").put("value", "card_" + last + "_" + Store.rows("payment_methods").size())
                    .put("last_digits", last).put("expiration_month", r.i("month")).put("expiration_year", r.i("year")));
            return redirect("/orders/pay_with_card_result_OK");
        });
        on("GET", "/qr/{text}", r -> image());
        on("GET", "/avatars/{file}", r -> image());
        on("GET", "/images/{file}", r -> image());
        on("GET", "/products/{file}", r -> image());
        on("GET", "/roles/{file}", r -> image());
        on("GET", "/files/{table}/{id}/{name}", r -> pdf("Documento " + r.seg(3)));
        on("GET", "/files/{table}/{sub}/{id}/{name}", r -> pdf("Documento " + r.seg(4)));
        on("GET", "/permissions/{id}/documents/{doc}", r -> pdf("Justificante " + r.seg(2)));
        on("GET", "/permissions/{id}/{doc}/documents/download", r -> pdf("Justificante " + r.seg(2)));
        on("GET", "/api/v1/permissions/{id}/report_{type}", r -> {
            JSONObject p = Store.get("permissions", r.id());
            JSONObject u = Store.get("users", p.getLong("user_id"));
            return pdf(Permissions.label(p.getString("type")) + " de " + Accounts.fullname(u) + " del " + p.getString("from") + " al " + p.getString("to"));
        });
        on("GET", "/timetables/{user}", r -> pdf("Horario de " + Accounts.fullname(Store.get("users", idOf(r.seg(1))))));
        on("GET", "/timetables/{user}/slots.pdf", r -> pdf("Franjas de " + Accounts.fullname(Store.get("users", r.id()))));
        on("GET", "/punch_in_outs/report.pdf", r -> pdf("Registro de jornada de " + Accounts.fullname(Store.get("users", r.l("user_id")))
                + " " + r.s("month", "")));
        on("GET", "/remuneration/payslip/{user}/{month}", r -> pdf("Nómina " + r.seg(2).replace(".pdf", "")
                + " de " + Accounts.fullname(Store.get("users", r.id()))));
        on("GET", "/remuneration/invoice/{user}/{month}", r -> pdf("Factura " + r.seg(2).replace(".pdf", "")
                + " de " + Accounts.fullname(Store.get("users", r.id()))));
        on("GET", "/customer/schedule.pdf", r -> pdf("Agenda de " + Accounts.fullname(r.user())));
        on("GET", "/dashboard", r -> listPage(r, "Inicio", null));
        on("GET", "/agenda", r -> listPage(r, "Agenda", "meetings"));
        on("GET", "/staff", r -> listPage(r, "Equipo", "staff"));
        on("GET", "/incidents", r -> listPage(r, "Incidencias", "incidents"));
        on("GET", "/incidents/history", r -> listPage(r, "Historial de incidencias", "incidents"));
        on("GET", "/messages/received", r -> listPage(r, "Mensajes recibidos", "messages"));
        on("GET", "/notifications", r -> listPage(r, "Notificaciones", "notifications"));
        on("GET", "/notifications/customer_index", r -> listPage(r, "Notificaciones", "notifications"));
        on("GET", "/replacements", r -> listPage(r, "Sustituciones", "replacements"));
        on("GET", "/substitutions", r -> listPage(r, "Sustituciones", "replacements"));
    }

    private static long idOf(String segment) {
        return Long.parseLong(segment.replaceAll("\\D.*", ""));
    }

    private static String menuUrl(String key) {
        for (String menu : Store.keys(Store.db.optJSONObject("menus"))) {
            for (JSONObject item : Store.objects(Store.db.optJSONObject("menus").optJSONObject(menu).optJSONArray("items"))) {
                if (key.equals(item.optString("menuItemId")) && item.has("url")) {
                    return item.optString("url");
                }
            }
        }
        return "/" + key;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static String field(String name, String label, String value) {
        return "<p><label>" + label + " <input name='" + name + "' value='" + esc(value) + "'></label></p>";
    }

    private static String cardFields() {
        return "<p><label>Número <input name='number' inputmode='numeric'></label></p><p><label>Mes <input name='month' size='2'></label>"
                + " <label>Año <input name='year' size='4'></label></p><p><label>CVV <input name='cvv' size='3'></label></p>";
    }

    static Reply page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html lang='es'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String location) {
        return new Reply(302, "text/html; charset=utf-8", new byte[0]).header("Location", location);
    }

    private static Reply image() {
        return new Reply(200, "image/png", PNG);
    }

    /** A one-page PDF holding the text. */
    static Reply pdf(String text) {
        String safe = text.replace("\\", "").replace("(", "[").replace(")", "]");
        String stream = "BT /F1 12 Tf 50 780 Td (" + safe + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Reply(200, "application/pdf", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static boolean luhn(String number) {
        if (number.length() < 12 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static JSONObject orderFor(Req r, String kind) {
        if ("orders".equals(kind)) {
            return Store.get("orders", r.id());
        }
        JSONObject b = Store.get("bookings", r.id());
        JSONObject o = Store.find("orders", b.optLong("order_id"));
        if (o == null) {
            throw Store.missing("La reserva no tiene nada pendiente de pago");
        }
        return o;
    }

    private static Object checkoutPage(Req r, String kind) throws Exception {
        JSONObject o = orderFor(r, kind);
        if (!"pending".equals(o.optString("status")) && !"confirmed".equals(o.optString("status"))) {
            return page(200, "Pago", "<p>Este pedido ya no está pendiente de pago.</p>");
        }
        return page(200, "Pago con tarjeta", "<p>" + esc(o.optString("concept")) + ": <b>" + String.format(java.util.Locale.US, "%.2f", Shop.total(o))
                + " €</b></p><form method='post' action='/" + kind + "/" + r.id() + "/checkout'>" + cardFields()
                + "<p><label><input type='checkbox' name='save' value='1'" + (r.b("save") ? " checked" : "") + "> Guardar la tarjeta</label></p>"
                + "<button type='submit'>Pagar</button></form>");
    }

    private static Object checkout(Req r, String kind) throws Exception {
        JSONObject o = orderFor(r, kind);
        String number = r.s("number", "").replaceAll("\\D", "");
        if (!luhn(number)) {
            return redirect("/" + kind + "/pay_with_card_result_KO");
        }
        if (!"pending".equals(o.optString("status")) && !"confirmed".equals(o.optString("status"))) {
            return redirect("/" + kind + "/pay_with_card_result_KO");
        }
        Shop.markPaid(o, "card");
        if (r.b("save") && o.optLong("user_id") != 0) {
            String last = number.substring(number.length() - 4);
            Store.add("payment_methods", new JSONObject().put("user_id", o.optLong("user_id")).put("business_id", o.optLong("business_id"))
                    .put("label", "Tarjeta ****" + last).put("type", "card").put("value", "card_" + last + "_" + Store.rows("payment_methods").size())
                    .put("last_digits", last).put("expiration_month", r.i("month")).put("expiration_year", r.i("year")));
        }
        return redirect("/" + kind + "/pay_with_card_result_OK");
    }

    /** A simple list of what the web session's user has of that kind. */
    private static Object listPage(Req r, String title, String what) throws Exception {
        JSONObject u = r.user();
        long id = u.optLong("id");
        StringBuilder sb = new StringBuilder("<p>" + esc(Accounts.fullname(u)) + "</p><ul>");
        if ("meetings".equals(what)) {
            for (JSONObject m : Store.rows("meetings")) {
                if (m.optLong("employee_id") == id || m.optJSONArray("users").toString().contains("\"user_id\":" + id + ",")) {
                    sb.append("<li>").append(esc(m.optString("name"))).append(" · ").append(Store.fmt("dd/MM HH:mm", Store.date(m, "start_time"))).append("</li>");
                }
            }
        } else if ("staff".equals(what)) {
            JSONObject e = u.optJSONObject("employee");
            for (int i = 0; e != null && i < e.getJSONArray("business_ids").length(); i++) {
                for (JSONObject s : Accounts.staff(e.getJSONArray("business_ids").getLong(i))) {
                    sb.append("<li>").append(esc(Accounts.fullname(s))).append(" · ").append(esc(s.getJSONObject("employee").optString("category"))).append("</li>");
                }
            }
        } else if ("incidents".equals(what)) {
            for (JSONObject i : Store.rows("incidents")) {
                if (i.optLong("user_id") == id || Accounts.supervises(u, i.optLong("business_id"))) {
                    sb.append("<li>").append(esc(i.optString("subject"))).append(" · ").append(new String[]{"Pendiente", "En curso", "Resuelta", "Sin resolver"}[Math.min(3, i.optInt("status"))]).append("</li>");
                }
            }
        } else if ("messages".equals(what)) {
            for (JSONObject m : Store.rows("messages")) {
                if (m.optJSONArray("recipients").toString().contains("\"user_id\":" + id + ",")) {
                    sb.append("<li>").append(esc(m.optString("title"))).append("</li>");
                }
            }
        } else if ("notifications".equals(what)) {
            for (JSONObject n : Store.where("notifications", "user_id", id)) {
                sb.append("<li>").append(esc(n.optString("title"))).append(" · ").append(esc(n.optString("subtitle"))).append("</li>");
            }
        } else if ("replacements".equals(what)) {
            List<JSONObject> list = Store.rows("replacements");
            for (JSONObject q : list) {
                JSONObject s = Store.find("sessions", q.optLong("session_id"));
                if (s != null && Accounts.worksAt(u, s.optLong("business_id"))) {
                    sb.append("<li>").append(esc(s.optString("title"))).append(" · ").append(Store.fmt("dd/MM HH:mm", Store.date(s, "start")))
                            .append(" · ").append(new String[]{"Pendiente", "Aceptada", "", "Anulada"}[Math.min(3, q.optInt("state"))]).append("</li>");
                }
            }
        }
        return page(200, title, sb.append("</ul>").toString());
    }
}
