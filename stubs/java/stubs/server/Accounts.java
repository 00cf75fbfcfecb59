// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Fail;
import stubs.server.StandInServer.Part;
import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: users and sessions (login, tokens, profiles as the login body gives
 * them), the registration form, app version, the customer's profile, cards and cloud documents,
 * signatures, business link requests and meeting attendance.
 */
final class Accounts {

    static final String COOKIE = "_gymup_session";
    /** A cloud document's document id: apart from the documents' ids, as both are signed at documents/{id}/sign. */
    static final long CLOUD_DOCUMENT_IDS = 100000;

    private Accounts() {
    }

    static void routes() {
        on("POST", "/api/v1/users/app_login", Accounts::login);
        on("GET", "/api/v1/users/check_app_version", r -> {
            String latest = Store.db.getJSONObject("app").getString("latest_version");
            if (r.token() != null) {
                // The version each signed-in user runs, as the app reports it.
                r.user().put("app_version", r.s("version_name", ""));
            }
            return Store.ok().put("latest_version", latest)
                    .put("update_available", latest.compareTo(r.s("version_name", "0")) > 0);
        });
        on("GET", "/api/v1/users/profile_data", r -> Store.ok().put("user", userJson(r.user())));
        on("POST", "/api/v1/users/reset_check_in_token", r -> {
            // A new token replaces the old one; the app gets it with its next login.
            r.user().put("check_in_token", "cit-" + UUID.randomUUID().toString().substring(0, 8));
            return Store.ok();
        });
        on("GET", "/api/v1/external_apps/{key}/registration_form", r -> {
            JSONObject b = businessByAppKey(r.seg(1));
            return Store.ok().put("has_registration_form", b.optBoolean("has_registration_form"))
                    .put("privacy_policy_url", "https://manager.webapp.example" + b.optString("privacy_policy_url"));
        });
        on("POST", "/api/v1/external_apps/{key}/customers", Accounts::register);
        on("POST", "/api/v1/users/upload_signature", r -> {
            r.user().put("signature", signature(r)).put("signature_at", Store.iso(Store.now()));
            return Store.ok();
        });
        on("POST", "/api/v1/documents/{id}/sign", r -> {
            // Cloud documents are signed here too, under their offset document ids (documentJson).
            if (r.id() > CLOUD_DOCUMENT_IDS) {
                JSONObject c = Store.get("cloud_documents", r.id() - CLOUD_DOCUMENT_IDS);
                if (c.optLong("user_id") != r.uid()) {
                    throw Store.missing("Documento no encontrado");
                }
                signature(r);
                c.put("signed_at", Store.iso(Store.now()));
                return Store.ok();
            }
            JSONObject d = Store.get("documents", r.id());
            if (d.optLong("user_id") != r.uid()) {
                throw Store.missing("Documento no encontrado");
            }
            d.put("signature", signature(r)).put("signed_at", Store.iso(Store.now()));
            return Store.ok();
        });
        on("POST", "/api/v1/customer_business_requests/{id}/accept", r -> businessRequest(r, true));
        on("POST", "/api/v1/customer_business_requests/{id}/reject", r -> businessRequest(r, false));
        on("PUT", "/api/v1/meetings/{id}/confirmed_attendance", Accounts::meetingAttendance);
        on("GET", "/api/v1/customer/profile", r -> profile(r.user(), customer(r, r.l("business_id"))));
        on("PUT", "/api/v1/customer/profile", Accounts::saveProfile);
        on("GET", "/api/v1/customer/payment_methods", r -> Store.ok().put("payment_options", cards(r.uid(), r.l("business_id"))));
        on("POST", "/api/v1/customer/payment_methods/unregister", r -> {
            for (JSONObject card : Store.where("payment_methods", "user_id", r.uid())) {
                if (card.optString("value").equals(r.s("card_value"))) {
                    Store.remove("payment_methods", card.optLong("id"));
                    return Store.ok();
                }
            }
            throw Store.missing("Tarjeta no encontrada");
        });
        on("POST", "/api/v1/customer/cloud_documents", Accounts::uploadCloudDocument);
        on("DELETE", "/api/v1/customer/cloud_documents/{id}", r -> {
            JSONObject d = Store.get("cloud_documents", r.id());
            if (d.optLong("user_id") != r.uid()) {
                throw Store.missing("Documento no encontrado");
            }
            if (!d.optBoolean("user_can_edit")) {
                return Store.refuse("Este documento no se puede borrar");
            }
            Store.remove("cloud_documents", d.optLong("id"));
            return Store.ok();
        });
    }

    // ---- login ----

    private static Object login(Req r) throws Exception {
        JSONObject u = null;
        for (JSONObject o : Store.rows("users")) {
            if (o.optString("email").equalsIgnoreCase(r.s("email", ""))) {
                u = o;
            }
        }
        if (u == null || !u.optString("password").equals(r.s("password"))) {
            JSONObject body = Store.error("Email o contraseña incorrectos", 401);
            return Reply.json(401, body);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Store.db.getJSONObject("tokens").put(token, u.optLong("id"));
        u.put("push_token", r.s("push_token")).put("app_version", r.s("version_name")).put("last_login", Store.iso(Store.now()));
        return Reply.json(200, loginBody(u, token)).header("Set-Cookie", COOKIE + "=" + token + "; Path=/; Secure");
    }

    /** The body SharedPreferencesHelper.saveUserData reads: user, employee and customer profiles. */
    static JSONObject loginBody(JSONObject u, String token) throws Exception {
        JSONObject user = userJson(u).put("accessToken", token).put("pin", u.optString("pin"))
                .put("check_in_token", u.opt("check_in_token")).put("everou_api_key", u.opt("everou_api_key"));
        JSONObject profiles = new JSONObject().put("id", u.optLong("id")).put("user", user);
        JSONObject e = u.optJSONObject("employee");
        if (e != null) {
            profiles.put("employee", employeeProfiles(u, e));
        }
        List<JSONObject> customers = Store.where("customers", "user_id", u.optLong("id"));
        if (!customers.isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject c : customers) {
                list.put(customerProfile(c));
            }
            profiles.put("customer", new JSONObject().put("info", new JSONObject()).put("customer_profiles", list));
        }
        return new JSONObject().put("success", true).put("user_profiles", profiles).put("cookie", COOKIE + "=" + token);
    }

    private static JSONObject employeeProfiles(JSONObject u, JSONObject e) throws Exception {
        JSONArray businesses = new JSONArray();
        JSONArray checkin = new JSONArray();
        for (int i = 0; i < e.getJSONArray("business_ids").length(); i++) {
            JSONObject b = Store.get("businesses", e.getJSONArray("business_ids").getLong(i));
            businesses.put(businessJson(b));
            checkin.put(checkinData(b));
        }
        JSONObject employee = new JSONObject();
        for (String k : Store.keys(e)) {
            if (!k.endsWith("_ids") && !"menu".equals(k) && !"contract".equals(k)) {
                employee.put(k, e.get(k));
            }
        }
        employee.put("timetable_roles", roles(u));
        JSONArray places = new JSONArray();
        for (int i = 0; e.optBoolean("is_personal_trainer") && i < e.getJSONArray("business_ids").length(); i++) {
            for (JSONObject l : Store.where("locations", "business_id", e.getJSONArray("business_ids").getLong(i))) {
                places.put(new JSONObject().put("id", l.optLong("id")).put("name", l.optString("name")));
            }
        }
        employee.put("auto_manageable_locations", places);
        JSONObject menu = Store.db.getJSONObject("menus").getJSONObject(e.getString("menu"));
        JSONObject profile = new JSONObject().put("employee", employee).put("checkin_data", checkin)
                .put("menu", new JSONObject().put("menuItems", menu.getJSONArray("items")))
                .put("shortcuts", new JSONObject().put("menuItems", shortcuts(menu)))
                .put("businesses", businesses)
                .put("businesses_supervised", businessList(e.optJSONArray("supervised_business_ids")))
                .put("e_commerce_businesses", businessList(e.optJSONArray("ecommerce_business_ids")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < businesses.length(); i++) {
            list.put(new JSONObject().put("id", u.optLong("id")).put("business_id", businesses.getJSONObject(i).optLong("id"))
                    .put("check_in_enabled", e.optBoolean("check_in_enabled"))
                    .put("allow_messages_with_email", e.optBoolean("allow_messages_with_email")).put("profile", profile));
        }
        JSONObject first = Store.get("businesses", e.getJSONArray("business_ids").getLong(0));
        return new JSONObject().put("info", colors(first)).put("employee_profiles", list);
    }

    private static JSONObject customerProfile(JSONObject c) throws Exception {
        JSONObject b = Store.get("businesses", c.getLong("business_id"));
        JSONObject menu = Store.db.getJSONObject("menus").getJSONObject(c.getString("menu"));
        JSONObject profile = colors(b)
                .put("customer", new JSONObject().put("id", c.optLong("id")).put("card_number", c.optString("card_number"))
                        .put("check_geolocation", c.optBoolean("checkin_allowed")).put("check_ssids", c.optBoolean("check_ssids"))
                        .put("check_bssids", c.optBoolean("check_bssids"))
                        .put("biometric_required_on_checkin", c.optBoolean("biometric_required_on_checkin")))
                .put("checkin_data", new JSONArray().put(checkinData(b)))
                .put("menu", new JSONObject().put("menuItems", menu.getJSONArray("items")))
                .put("shortcuts", new JSONObject().put("menuItems", shortcuts(menu)));
        JSONObject o = businessJson(b);
        o.remove("id");
        return o.put("id", c.optLong("id")).put("business_id", b.optLong("id")).put("business_name", b.getString("name"))
                .put("customer_checkin_allowed", c.optBoolean("checkin_allowed")).put("profile", profile);
    }

    /** Where the business lets its people check in: its circle and its Wi-Fi networks. */
    private static JSONObject checkinData(JSONObject b) throws Exception {
        return new JSONObject().put("latitude", b.getDouble("latitude")).put("longitude", b.getDouble("longitude"))
                .put("radius", b.getInt("radius")).put("ssid", b.optJSONArray("ssids")).put("bssid", b.optJSONArray("bssids"));
    }

    private static JSONObject colors(JSONObject b) throws Exception {
        return new JSONObject().put("menu_image", b.optString("menu_image")).put("principal_color", b.optString("color"))
                .put("hover_color", b.optString("hover_color"));
    }

    private static JSONArray shortcuts(JSONObject menu) throws Exception {
        JSONArray a = new JSONArray();
        JSONArray keys = menu.getJSONArray("shortcuts");
        for (int i = 0; i < keys.length(); i++) {
            a.put(new JSONObject().put("menuItemId", keys.getString(i)));
        }
        return a;
    }

    static JSONObject businessJson(JSONObject b) throws Exception {
        JSONObject o = new JSONObject().put("id", b.optLong("id")).put("name", b.getString("name"))
                .put("corporate_name", b.optString("corporate_name")).put("color", b.optString("color"));
        for (String k : new String[]{"business_allows_app_payments", "business_has_loyalty_system",
                "available_for_delivery_home", "available_for_pick_up"}) {
            o.put(k, b.optBoolean(k));
        }
        o.put("has_expense_type", !Store.where("expense_types", "business_id", b.optLong("id")).isEmpty());
        return o.put("message_max_recipients", b.optInt("message_max_recipients"));
    }

    private static JSONArray businessList(JSONArray ids) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            a.put(businessJson(Store.get("businesses", ids.getLong(i))));
        }
        return a;
    }

    // ---- people ----

    static String fullname(JSONObject u) {
        return (u.optString("name") + " " + u.optString("surname") + " " + u.optString("surname2")).trim();
    }

    /** A user as JSONParser.parseUser reads it. */
    static JSONObject userJson(JSONObject u) throws Exception {
        JSONObject o = new JSONObject().put("id", u.optLong("id")).put("name", u.optString("name"))
                .put("surname", u.optString("surname")).put("surname2", u.optString("surname2"))
                .put("fullname", fullname(u)).put("email", u.optString("email")).put("phone", u.optString("phone"))
                .put("full_avatar_url", u.optString("avatar"));
        JSONObject e = u.optJSONObject("employee");
        if (e != null) {
            o.put("category", e.optString("category")).put("is_self_employed", e.optBoolean("self_employed"))
                    .put("is_external_employee", e.optBoolean("external_employee"))
                    .put("is_commercial", e.optBoolean("is_commercial")).put("timetable_roles", roles(u));
        }
        return o;
    }

    /** userJson plus, for a customer, its customer id and business. */
    static JSONObject customerUserJson(JSONObject c) throws Exception {
        JSONObject u = Store.get("users", c.getLong("user_id"));
        JSONObject b = Store.get("businesses", c.getLong("business_id"));
        return userJson(u).put("customer_id", c.optLong("id")).put("business_id", b.optLong("id"))
                .put("business_name", b.getString("name")).put("full_my_card_qr_url", qrUrl(c.optString("card_number")));
    }

    static String qrUrl(String text) {
        return "https://manager.example/qr/" + text + ".png";
    }

    static JSONArray roles(JSONObject u) throws Exception {
        JSONArray a = new JSONArray();
        JSONObject e = u.optJSONObject("employee");
        JSONArray ids = e == null ? null : e.optJSONArray("role_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            a.put(roleJson(Store.get("timetable_roles", ids.getLong(i))));
        }
        return a;
    }

    static JSONObject roleJson(JSONObject role) throws Exception {
        return new JSONObject().put("id", role.optLong("id")).put("key", role.getString("key"))
                .put("name", role.getString("name")).put("icon", role.optString("icon"));
    }

    static boolean worksAt(JSONObject u, long businessId) {
        JSONObject e = u.optJSONObject("employee");
        return e != null && Store.contains(e.optJSONArray("business_ids"), businessId);
    }

    static boolean supervises(JSONObject u, long businessId) {
        JSONObject e = u.optJSONObject("employee");
        return e != null && (e.optBoolean("is_admin") && Store.contains(e.optJSONArray("business_ids"), businessId)
                || Store.contains(e.optJSONArray("supervised_business_ids"), businessId));
    }

    /** Employees of a business. */
    static List<JSONObject> staff(long businessId) {
        return Store.where("users", u -> worksAt(u, businessId));
    }

    /** The caller's customer record at that business (the first one when no business is given); 404 if none. */
    static JSONObject customer(Req r, long businessId) {
        for (JSONObject c : Store.where("customers", "user_id", r.uid())) {
            if (businessId == 0 || c.optLong("business_id") == businessId) {
                return c;
            }
        }
        throw Store.missing("No eres cliente de este centro");
    }

    static List<JSONObject> customers(Req r) {
        return Store.where("customers", "user_id", r.uid());
    }

    static JSONObject businessByAppKey(String key) {
        for (JSONObject b : Store.rows("businesses")) {
            if (key.equals(b.optString("app_key"))) {
                return b;
            }
        }
        throw Store.missing("Aplicación desconocida: " + key);
    }

    // ---- registration and profile ----

    private static Object register(Req r) throws Exception {
        JSONObject b = businessByAppKey(r.seg(1));
        if (!b.optBoolean("has_registration_form")) {
            return Store.refuse("Este centro no admite altas desde la app");
        }
        String email = r.s("email", "").trim();
        String password = r.s("password", "");
        List<String> errors = new ArrayList<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("El email no es válido");
        }
        for (JSONObject u : Store.rows("users")) {
            if (u.optString("email").equalsIgnoreCase(email)) {
                errors.add("Ya existe un usuario con ese email");
            }
        }
        if (password.length() < 8) {
            errors.add("La contraseña debe tener al menos 8 caracteres");
        }
        if (r.has("password_confirmation") && !password.equals(r.s("password_confirmation"))) {
            errors.add("Las contraseñas no coinciden");
        }
        if (!r.has("name")) {
            errors.add("El nombre es obligatorio");
        }
        if (b.has("privacy_policy_url") && r.p.has("accept_privacy") && !r.b("accept_privacy")) {
            errors.add("Debes aceptar la política de privacidad");
        }
        if (!errors.isEmpty()) {
            // The registration screen reads its message as error.errors[0][0].
            JSONObject refusal = Store.refuse(String.join(". ", errors));
            refusal.getJSONObject("error").put("errors", new JSONArray().put(new JSONArray().put(String.join(". ", errors))));
            return refusal;
        }
        JSONObject u = Store.add("users", new JSONObject().put("email", email).put("password", password)
                .put("name", r.s("name")).put("surname", r.s("surname", "")).put("surname2", r.s("surname2", ""))
                .put("phone", r.s("phone", "")).put("nif", r.s("nif", "")).put("pin", "")
                .put("birth_date", r.s("birthdate", r.s("birth_date", ""))).put("gender", r.s("gender", ""))
                .put("avatar", r.files.containsKey("avatar") ? "https://manager.example/avatars/new.png" : "")
                .put("check_in_token", "cit-" + UUID.randomUUID().toString().substring(0, 8)));
        Store.add("customers", new JSONObject().put("user_id", u.optLong("id")).put("business_id", b.optLong("id"))
                .put("menu", "customer").put("checkin_allowed", true).put("points", 0)
                .put("card_number", "GU-" + String.format("%04d", u.optLong("id"))));
        return Store.ok();
    }

    /** The customer's profile screen: editable sections, orders, cards, cloud documents. */
    static JSONObject profile(JSONObject u, JSONObject c) throws Exception {
        JSONArray personal = new JSONArray()
                .put(field("name", "Nombre", "string", u.optString("name"), true))
                .put(field("surname", "Primer apellido", "string", u.optString("surname"), true))
                .put(field("surname2", "Segundo apellido", "string", u.optString("surname2"), false))
                .put(field("nif", "DNI", "string", u.optString("nif"), false));
        // The screen formats a date field's value: the field is sent only when the user has one.
        if (!u.optString("birth_date").isEmpty()) {
            personal.put(field("birth_date", "Fecha de nacimiento", "date", u.optString("birth_date"), false));
        }
        personal.put(field("avatar", "Foto", "image", u.optString("avatar"), false));
        JSONArray contact = new JSONArray()
                .put(field("email", "Email", "string", u.optString("email"), true))
                .put(field("phone", "Teléfono", "string", u.optString("phone"), false))
                .put(field("address", "Dirección", "string", u.optString("address", null), false));
        JSONArray sections = new JSONArray()
                .put(new JSONObject().put("name", "Datos personales").put("order", 1).put("collapsable", false).put("fields", personal))
                .put(new JSONObject().put("name", "Contacto").put("order", 2).put("collapsable", true).put("fields", contact));
        JSONArray orders = new JSONArray();
        for (JSONObject o : Store.where("orders", "customer_id", c.optLong("id"))) {
            if ("paid".equals(o.optString("status"))) {
                orders.put(Shop.cartOrderJson(o));
            }
        }
        JSONArray docs = new JSONArray();
        for (JSONObject d : Store.where("cloud_documents", x -> x.optLong("user_id") == u.optLong("id")
                && x.optLong("business_id") == c.optLong("business_id"))) {
            docs.put(new JSONObject().put("id", d.optLong("id")).put("business_id", d.getLong("business_id"))
                    .put("user_can_edit", d.optBoolean("user_can_edit")).put("signature_required", d.optBoolean("signature_required")
                            && d.isNull("signed_at"))
                    .put("document", documentJson(d, "cloud_documents")));
        }
        JSONObject payment = new JSONObject().put("add_card_url", "https://manager.webapp.example/customer/cards/new?business_id=" + c.getLong("business_id"))
                .put("payment_options", cards(u.optLong("id"), c.getLong("business_id")));
        return Store.ok().put("basic_info", sections).put("orders", orders).put("payment", payment).put("cloud_documents", docs);
    }

    private static JSONObject field(String key, String label, String type, String value, boolean mandatory) throws Exception {
        return new JSONObject().put("key", key).put("label", label).put("type", type).put("value", value == null ? JSONObject.NULL : value)
                .put("mandatory", mandatory).put("editable", true);
    }

    /** A stored document as JSONParser.parseDocument reads it. */
    static JSONObject documentJson(JSONObject d, String table) throws Exception {
        String url = "https://manager.example/files/" + table + "/" + d.optLong("id") + "/" + d.optString("name");
        long id = "cloud_documents".equals(table) ? CLOUD_DOCUMENT_IDS + d.optLong("id") : d.optLong("id");
        return new JSONObject().put("id", id).put("name", d.optString("name"))
                .put("mimetype", d.optString("mimetype", "application/pdf")).put("download_url", url)
                .put("thumbnail_url", url + "?thumb=1").put("medium_url", url);
    }

    private static Object saveProfile(Req r) throws Exception {
        JSONObject u = r.user();
        JSONObject c = customer(r, r.l("business_id"));
        for (String k : new String[]{"name", "surname", "surname2", "nif", "birth_date", "email", "phone", "address"}) {
            if (r.p.has(k)) {
                String v = r.s(k);
                if (("name".equals(k) || "surname".equals(k) || "email".equals(k)) && v == null) {
                    return Store.refuse("El campo " + k + " es obligatorio");
                }
                u.put(k, v == null ? JSONObject.NULL : v);
            }
        }
        if (r.files.containsKey("avatar")) {
            u.put("avatar", "https://manager.example/avatars/" + u.optLong("id") + "-" + r.files.get("avatar").bytes.length + ".png");
        }
        return profile(u, c).put("user_data", loginBody(u, r.token()));
    }

    private static JSONArray cards(long userId, long businessId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject card : Store.where("payment_methods", x -> x.optLong("user_id") == userId
                && (businessId == 0 || x.optLong("business_id") == businessId))) {
            JSONObject cardData = new JSONObject().put("id", card.optString("value")).put("lastDigits", card.optString("last_digits"))
                    .put("maskedCard", "**** **** **** " + card.optString("last_digits")).put("typeMaskedCard", "VISA")
                    .put("expirationMonth", card.optInt("expiration_month")).put("expirationYear", card.optInt("expiration_year"))
                    .put("valid", true);
            a.put(new JSONObject().put("label", card.optString("label")).put("type", card.optString("type"))
                    .put("value", card.optString("value"))
                    .put("data", new JSONObject().put("reference", card.optString("value")).put("status", "active").put("card", cardData)));
        }
        return a;
    }

    private static Object uploadCloudDocument(Req r) throws Exception {
        Part file = r.files.get("file");
        if (file == null || file.bytes.length == 0) {
            return Store.refuse("Falta el archivo");
        }
        JSONObject c = customer(r, r.l("business_id"));
        Store.add("cloud_documents", new JSONObject().put("user_id", r.uid()).put("business_id", c.getLong("business_id"))
                .put("name", r.s("name", file.fileName)).put("mimetype", file.contentType).put("size", file.bytes.length)
                .put("user_can_edit", true).put("signature_required", r.b("signature_required"))
                .put("created_at", Store.iso(Store.now())));
        return Store.ok();
    }

    /** The uploaded signature (PNG), as the base64 text the store keeps. */
    static String signature(Req r) {
        Part p = r.files.get("signature");
        if (p == null || p.bytes.length == 0) {
            throw new Fail(200, Store.refuse("Falta la firma"));
        }
        return Base64.getEncoder().encodeToString(p.bytes);
    }

    // ---- business requests and meetings ----

    private static Object businessRequest(Req r, boolean accept) throws Exception {
        JSONObject q = Store.get("business_requests", r.id());
        if (q.optLong("user_id") != r.uid() || !q.optString("acceptance_token").equals(r.s("acceptance_token"))) {
            throw new Fail(403, Store.error("La solicitud no es válida", 403));
        }
        if (!"pending".equals(q.optString("status"))) {
            return Store.refuse("La solicitud ya fue respondida");
        }
        q.put("status", accept ? "accepted" : "rejected").put("answered_at", Store.iso(Store.now()));
        if (accept && Store.where("customers", x -> x.optLong("user_id") == r.uid()
                && x.optLong("business_id") == q.optLong("business_id")).isEmpty()) {
            Store.add("customers", new JSONObject().put("user_id", r.uid()).put("business_id", q.getLong("business_id"))
                    .put("menu", "customer").put("checkin_allowed", true).put("points", 0)
                    .put("card_number", "GU-" + String.format("%04d", r.uid())));
        }
        return Store.ok();
    }

    private static Object meetingAttendance(Req r) throws Exception {
        JSONObject m = Store.get("meetings", r.id());
        int attendance = r.i("attendance");
        if (attendance != 1 && attendance != 2) {
            return Store.refuse("Respuesta no válida");
        }
        for (JSONObject mu : Store.objects(m.optJSONArray("users"))) {
            if (mu.optLong("user_id") == r.uid()) {
                mu.put("attendance", attendance).put("answered_at", Store.iso(Store.now()));
                return Store.ok();
            }
        }
        throw Store.missing("No estás convocado a esta reunión");
    }

    static boolean isPast(Date d) {
        return d != null && d.before(Store.now());
    }
}
