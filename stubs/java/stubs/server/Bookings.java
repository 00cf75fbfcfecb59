// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Fail;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: classes and bookings. A class takes bookings up to its capacity and
 * then a waiting list; bookable hours and services are cut into slots from each category's opening
 * hours and the bookings already made; passes lose a use when redeemed and get it back on a timely
 * cancellation; anything with a price leaves an order to pay.
 * Booking status: 0 pending payment, 1 confirmed, 2 cancelled.
 */
final class Bookings {

    private static final int BOOKING_WINDOW_DAYS = 14;

    private Bookings() {
    }

    static void routes() {
        on("GET", "/api/v1/customer/event_sessions", Bookings::customerEventSessions);
        on("GET", "/api/v1/customer/schedule", Bookings::customerSchedule);
        on("GET", "/api/v1/event_sessions/{id}/passable_info", r -> {
            JSONObject s = Schedule.session(r.seg(1));
            JSONObject c = customerAt(r, s.getLong("business_id"));
            return Store.ok().put("info", new JSONObject().put("available_passes_to_buy", passesToBuy(s.getLong("business_id"), "activity_ids", s.optLong("activity_id")))
                    .put("available_passes_to_redeem", passesToRedeem(c, "activity_ids", s.optLong("activity_id"))));
        });
        on("POST", "/api/v1/event_sessions/{id}/waiting_list", Bookings::joinWaitingList);
        on("POST", "/api/v1/event_sessions/{id}/bookings", Bookings::bookClass);
        on("POST", "/api/v1/bookings", Bookings::bookSlot);
        on("POST", "/api/v1/bookings/{id}/cancel", Bookings::cancel);
        on("GET", "/api/v1/bookings/mine", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject b : sorted(Store.where("bookings", b -> b.optLong("user_id") == r.uid() && b.optInt("status") != 2
                    && Store.date(end(b)).after(Store.now())))) {
                a.put(customerBookingJson(b));
            }
            return Store.ok().put("bookings", a);
        });
        on("GET", "/api/v1/bookings/employee", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject b : sorted(Store.where("bookings", b -> b.optInt("status") != 2 && Store.date(end(b)).after(Store.now())
                    && (b.optLong("employee_user_id") == r.uid() || b.optLong("created_by") == r.uid())))) {
                a.put(customerBookingJson(b));
            }
            return Store.ok().put("bookings", a);
        });
        on("POST", "/api/v1/bookings/{id}/pay", r -> {
            JSONObject b = ownBooking(r);
            JSONObject order = Store.find("orders", b.optLong("order_id"));
            if (order == null) {
                return Store.refuse("Esta reserva no tiene nada pendiente de pago");
            }
            return Shop.pay(order, r.s("payment_type", ""), r.s("payment_value"), "/bookings/" + b.optLong("id"));
        });
        on("POST", "/api/v1/bookings/{id}/redeem_pass", r -> {
            JSONObject b = ownBooking(r);
            JSONObject cp = null;
            for (JSONObject x : Store.where("customer_passes", "user_id", r.uid())) {
                if (x.optString("reference").equals(r.s("pass_reference"))) {
                    cp = x;
                }
            }
            if (cp == null) {
                throw Store.missing("Bono no encontrado");
            }
            String why = redeem(cp, b);
            if (why != null) {
                return Store.refuse(why);
            }
            JSONObject order = Store.find("orders", b.optLong("order_id"));
            if (order != null && "pending".equals(order.optString("status"))) {
                order.put("status", "cancelled");
            }
            b.put("status", 1).put("customer_pass_id", cp.optLong("id")).remove("order_id");
            return Store.ok().put("pass_customer", customerPassJson(cp));
        });
        // A booking's door QR holds {"url_preview": "/api/v1/bookings/<id>/qr_preview?token=<token>",
        // "url_validation": "/api/v1/bookings/<id>/qr_validate?token=<token>"}.
        on("GET", "/api/v1/bookings/{id}/qr_preview", r -> qr(r, false));
        on("POST", "/api/v1/bookings/{id}/qr_validate", r -> qr(r, true));
        on("GET", "/api/v1/booking_categories", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : Store.where("booking_categories", "business_id", r.l("business_id"))) {
                if (r.i("customer") == 1 ? c.optBoolean("bookable_by_customers") : c.optBoolean("bookable_by_employees")) {
                    a.put(categoryJson(c));
                }
            }
            return Store.ok().put("booking_categories", a);
        });
        on("GET", "/api/v1/booking_categories/{id}/locations", r -> {
            JSONObject c = Store.get("booking_categories", r.id());
            JSONArray a = new JSONArray();
            for (JSONObject cfg : Store.where("booking_configurations", "booking_category_id", c.optLong("id"))) {
                a.put(Store.copy(Store.get("locations", cfg.getLong("location_id"))).put("booking_configuration_id", cfg.optLong("id")));
            }
            return Store.ok().put("locations", a);
        });
        on("GET", "/api/v1/booking_categories/{id}/hours", Bookings::categoryHours);
        on("GET", "/api/v1/locations/{id}/booking_hours", r -> {
            JSONObject cfg = configForLocation(r.id());
            JSONObject c = Store.get("booking_categories", cfg.getLong("booking_category_id"));
            JSONArray dates = new JSONArray();
            for (int d = 0; d < BOOKING_WINDOW_DAYS; d++) {
                Date day = Store.addDays(Store.startOfDay(Store.now()), d);
                JSONArray ranges = hourRanges(r, c, cfg, day, null, 0, true, true, true);
                if (ranges.length() > 0) {
                    dates.put(new JSONObject().put("date", Store.day(day)).put("hour_ranges", ranges));
                }
            }
            return bookable(Store.ok().put("dates", dates), c);
        });
        on("GET", "/api/v1/booking_categories/{c}/services/{s}/employees", r -> {
            JSONObject product = service(r);
            JSONArray a = new JSONArray();
            for (JSONObject u : serviceStaff(product)) {
                a.put(new JSONObject().put("id", u.optLong("id")).put("name", Accounts.fullname(u)));
            }
            return Store.ok().put("employees", a);
        });
        on("GET", "/api/v1/booking_categories/{c}/services/{s}/hours", r -> {
            JSONObject c = Store.get("booking_categories", r.id(1));
            JSONObject product = service(r);
            JSONObject cfg = configForService(c, product);
            Date day = r.has("day") ? Store.date(r.s("day")) : Store.startOfDay(Store.now());
            JSONArray employees = new JSONArray();
            for (JSONObject u : serviceStaff(product)) {
                JSONArray ranges = hourRanges(r, c, cfg, day, product, u.optLong("id"), r.b("morning"), r.b("afternoon"), r.b("night"));
                employees.put(new JSONObject().put("id", u.optLong("id")).put("name", Accounts.fullname(u))
                        .put("full_avatar_url", u.optString("avatar")).put("bookable_by_customers", c.optBoolean("bookable_by_customers"))
                        .put("bookable_by_employees", c.optBoolean("bookable_by_employees"))
                        .put("dates", new JSONArray().put(new JSONObject().put("date", Store.day(day)).put("hour_ranges", ranges))));
            }
            return bookable(Store.ok().put("employees", employees), c);
        });
        on("GET", "/api/v1/booking_categories/{c}/services/{s}/employees/{e}/hours", r -> {
            JSONObject c = Store.get("booking_categories", r.id(1));
            JSONObject product = service(r);
            JSONObject cfg = configForService(c, product);
            JSONObject employee = Store.get("users", r.id(3));
            JSONArray dates = new JSONArray();
            for (int d = 0; d < BOOKING_WINDOW_DAYS; d++) {
                Date day = Store.addDays(Store.startOfDay(Store.now()), d);
                JSONArray ranges = hourRanges(r, c, cfg, day, product, employee.optLong("id"), true, true, true);
                if (ranges.length() > 0) {
                    dates.put(new JSONObject().put("date", Store.day(day)).put("hour_ranges", ranges));
                }
            }
            return bookable(Store.ok().put("dates", dates), c);
        });
        on("GET", "/api/v1/booking_configurations/{id}/available_slots", r -> {
            JSONObject cfg = Store.get("booking_configurations", r.id());
            JSONObject c = Store.get("booking_categories", cfg.getLong("booking_category_id"));
            Date start = Store.date(r.s("start"));
            return Store.ok().put("number_available_slots", freeSlots(c, cfg, start, cfg.optLong("employee_user_id")));
        });
        on("GET", "/api/v1/products/{id}/next_available_hours", r -> {
            JSONObject product = Store.get("products", r.id());
            JSONObject c = categoryOfService(product);
            JSONObject cfg = configForService(c, product);
            Date after = r.has("timestamp") ? Store.seconds(r.l("timestamp")) : Store.now();
            int size = r.has("page_size") ? r.i("page_size") : 5;
            JSONArray ranges = new JSONArray();
            long last = after.getTime() / 1000;
            for (int d = 0; d < BOOKING_WINDOW_DAYS && ranges.length() < size; d++) {
                Date day = Store.addDays(Store.startOfDay(after), d);
                for (JSONObject u : serviceStaff(product)) {
                    for (JSONObject hr : Store.objects(hourRanges(r, c, cfg, day, product, u.optLong("id"), true, true, true))) {
                        Date start = Store.date(hr, "start");
                        if (start.after(after) && !hr.getJSONObject("booking_info").optBoolean("is_booked") && ranges.length() < size) {
                            ranges.put(hr);
                            last = Math.max(last, start.getTime() / 1000);
                        }
                    }
                }
            }
            return Store.ok().put("hour_ranges", ranges).put("timestamp", last);
        });
    }

    // ---- customer views ----

    static JSONObject customerAt(Req r, long businessId) {
        return Accounts.customer(r, businessId);
    }

    private static Object customerEventSessions(Req r) throws Exception {
        Date from = Schedule.from(r);
        // The app asks for one day with from == to (that day's midnight).
        Date to = Schedule.to(r, from, 1).after(from) ? Schedule.to(r, from, 1) : Store.addDays(from, 1);
        long businessId = r.l("business_id");
        long activityId = r.l("activity_id");
        long roomId = r.l("room_id");
        List<JSONObject> sessions = Store.where("sessions", s -> "EventSession".equals(s.optString("type"))
                && (businessId == 0 || s.optLong("business_id") == businessId) && (activityId == 0 || s.optLong("activity_id") == activityId)
                && (roomId == 0 || s.optLong("room_id") == roomId) && Schedule.in(s, from, to));
        sessions.sort((a, b) -> Store.date(a, "start").compareTo(Store.date(b, "start")));
        boolean week = to.getTime() - from.getTime() > 36 * 3600 * 1000L;
        if (!week) {
            JSONArray a = new JSONArray();
            for (JSONObject s : sessions) {
                a.put(Schedule.sessionJson(s, r.uid()));
            }
            return Store.ok().put("userTimetableItems", a);
        }
        JSONObject byDay = new JSONObject();
        for (Date d = Store.startOfDay(from); d.before(to); d = Store.addDays(d, 1)) {
            byDay.put(Store.day(d), new JSONArray());
        }
        for (JSONObject s : sessions) {
            String key = Store.day(Store.date(s, "start"));
            if (!byDay.has(key)) {
                byDay.put(key, new JSONArray());
            }
            byDay.getJSONArray(key).put(Schedule.sessionJson(s, r.uid()));
        }
        return Store.ok().put("userTimetableItems", byDay);
    }

    private static Object customerSchedule(Req r) throws Exception {
        Date from = Schedule.from(r);
        Date to = Schedule.to(r, from, 7);
        long me = r.uid();
        List<JSONObject> sessions = Store.where("sessions", s -> Schedule.in(s, from, to) && (activeBooking(s, me) != null
                || participates(s, me)));
        sessions.sort((a, b) -> Store.date(a, "start").compareTo(Store.date(b, "start")));
        JSONArray a = new JSONArray();
        for (JSONObject s : sessions) {
            JSONObject o = Schedule.sessionJson(s, me);
            // The app takes a summons' first participant as the customer's own: hers comes first, under her summons' id.
            for (JSONObject sm : Store.where("summons", x -> x.optLong("session_id") == s.optLong("id") && x.optLong("user_id") == me)) {
                List<JSONObject> participants = Store.objects(o.getJSONArray("participants"));
                participants.sort((p, q) -> Boolean.compare(q.optLong("group_member_id") == me, p.optLong("group_member_id") == me));
                participants.get(0).put("id", sm.optLong("id"));
                o.put("participants", new JSONArray(participants)).put("observations", sm.optString("observations"));
            }
            a.put(o);
        }
        return Store.ok().put("userTimetableItems", a).put("pdf_url", "https://manager.example/customer/schedule.pdf?from=" + r.l("from")
                + "&access_token=" + r.token());
    }

    static boolean participates(JSONObject s, long userId) {
        for (JSONObject p : Store.objects(s.optJSONArray("participants"))) {
            if (p.optLong("user_id") == userId) {
                return true;
            }
        }
        return false;
    }

    // ---- class bookings ----

    static List<JSONObject> active(JSONObject s) {
        return Store.where("bookings", b -> b.optLong("session_id") == s.optLong("id") && b.optInt("status") != 2);
    }

    static JSONObject activeBooking(JSONObject s, long userId) {
        for (JSONObject b : active(s)) {
            if (b.optLong("user_id") == userId) {
                return b;
            }
        }
        return null;
    }

    private static JSONObject waiting(JSONObject s, long userId) {
        for (JSONObject w : Store.where("waiting_list", "session_id", s.optLong("id"))) {
            if (w.optLong("user_id") == userId) {
                return w;
            }
        }
        return null;
    }

    static JSONObject bookingInfo(JSONObject s, long viewer) throws Exception {
        int booked = active(s).size();
        int total = s.optInt("capacity");
        Date start = Store.date(s, "start");
        boolean mine = activeBooking(s, viewer) != null;
        boolean soldOut = booked >= total;
        boolean tooSoon = start.after(Store.addDays(Store.now(), BOOKING_WINDOW_DAYS));
        boolean started = !start.after(Store.now());
        boolean passRequired = s.optDouble("price", 0) == 0 && s.optJSONArray("pass_ids") != null && s.optJSONArray("pass_ids").length() > 0;
        return new JSONObject().put("available", !mine && !soldOut && !tooSoon && !started).put("i_have_booked", mine)
                .put("login_required", false).put("pass_required", passRequired)
                .put("places", new JSONObject().put("booked", booked).put("total", total))
                .put("sold_out", soldOut).put("too_soon", tooSoon).put("hide_places", false);
    }

    static JSONObject waitingListInfo(JSONObject s, long viewer) throws Exception {
        boolean soldOut = active(s).size() >= s.optInt("capacity");
        boolean inList = waiting(s, viewer) != null;
        boolean started = !Store.date(s, "start").after(Store.now());
        boolean listFull = Store.where("waiting_list", "session_id", s.optLong("id")).size() >= 5;
        return new JSONObject().put("available", soldOut && !inList && !started && !listFull && activeBooking(s, viewer) == null)
                .put("i_have_booked", inList).put("sold_out", listFull).put("too_soon", false).put("too_late", started);
    }

    /** The bookings of a class as its instructor sees them (attendance list). */
    static JSONObject sessionBookings(JSONObject s) throws Exception {
        JSONArray data = new JSONArray();
        int ok = 0, late = 0, absent = 0;
        for (JSONObject b : active(s)) {
            JSONObject u = Store.get("users", b.getLong("user_id"));
            JSONObject d = new JSONObject().put("id", b.optLong("id")).put("status", b.optInt("status"))
                    .put("user", new JSONObject().put("fullName", Accounts.fullname(u)).put("avatarUrl", u.optString("avatar"))
                            .put("email", u.optString("email")).put("phone", u.optString("phone")));
            if (b.has("check_in_status")) {
                int st = b.optInt("check_in_status");
                d.put("checkIn", new JSONObject().put("id", b.optLong("id")).put("status", st)
                        .put("registrationDate", b.optString("check_in_at", s.optString("start"))));
                if (st == 1) {
                    ok++;
                } else if (st == 2) {
                    late++;
                } else {
                    absent++;
                }
            }
            data.put(d);
        }
        Date minimum = new Date(Store.date(s, "start").getTime() - 15 * 60000);
        return new JSONObject().put("size", data.length()).put("checkInOKSize", ok).put("checkInLateSize", late)
                .put("checkInAbsenceSize", absent).put("minimum_pass_assistance_datetime", Store.iso(minimum)).put("data", data);
    }

    private static Object joinWaitingList(Req r) throws Exception {
        JSONObject s = Schedule.session(r.seg(1));
        customerAt(r, s.getLong("business_id"));
        JSONObject info = waitingListInfo(s, r.uid());
        if (!info.getBoolean("available")) {
            String why = info.getBoolean("i_have_booked") ? "Ya estás en la lista de espera"
                    : activeBooking(s, r.uid()) != null ? "Ya tienes plaza en esta clase"
                    : !info.getBoolean("sold_out") && active(s).size() < s.optInt("capacity") ? "Aún quedan plazas: reserva directamente"
                    : "No es posible apuntarse a la lista de espera";
            return Store.refuse(why);
        }
        Store.add("waiting_list", new JSONObject().put("session_id", s.optLong("id")).put("user_id", r.uid())
                .put("created_at", Store.iso(Store.now())));
        return Store.ok();
    }

    private static Object bookClass(Req r) throws Exception {
        JSONObject s = Schedule.session(r.seg(1));
        if (!"EventSession".equals(s.optString("type"))) {
            return Store.refuse("Esta sesión no admite reservas");
        }
        JSONObject c = customerAt(r, s.getLong("business_id"));
        long me = r.uid();
        JSONObject existing = activeBooking(s, me);
        if (existing != null && existing.optInt("status") == 1) {
            return Store.refuse("Ya tienes plaza en esta clase");
        }
        if (!Store.date(s, "start").after(Store.now())) {
            return Store.refuse("La clase ya ha empezado");
        }
        if (existing == null && active(s).size() >= s.optInt("capacity")) {
            return Store.refuse("La clase está completa");
        }
        JSONObject b = existing != null ? existing : Store.add("bookings", new JSONObject().put("session_id", s.optLong("id"))
                .put("business_id", s.getLong("business_id")).put("user_id", me).put("customer_id", c.optLong("id"))
                .put("status", 0).put("token", "bk-" + s.optLong("id") + "-" + me + "-" + Store.rows("bookings").size())
                .put("created_at", Store.iso(Store.now())));
        JSONObject w = waiting(s, me);
        if (w != null) {
            Store.remove("waiting_list", w.optLong("id"));
        }
        JSONObject res = Store.ok();
        if (r.has("pass_id")) {
            // Buying a pass: an order for it; once paid, the pass is created and pays this class.
            JSONObject pass = Store.get("passes", r.l("pass_id"));
            JSONObject order = Shop.createOrder(c, pass.getString("name"), new JSONArray().put(Shop.line(0, pass.getString("name"), 1, pass.getDouble("price"), 21)),
                    b.optLong("id"), pass.optLong("id"));
            b.put("order_id", order.optLong("id"));
            return res.put("booking", bookingResult(b)).put("payment_info", paymentInfo(order, b, c));
        }
        for (JSONObject cp : Store.objects(passesToRedeemRows(c, "activity_ids", s.optLong("activity_id")))) {
            if (redeem(cp, b) == null) {
                b.put("status", 1).put("customer_pass_id", cp.optLong("id"));
                return res.put("booking", bookingResult(b)).put("pass_customer", customerPassJson(cp));
            }
        }
        double price = s.optDouble("price", 0);
        if (price > 0) {
            JSONObject order = Shop.createOrder(c, s.optString("title") + " " + Store.fmt("dd/MM HH:mm", Store.date(s, "start")),
                    new JSONArray().put(Shop.line(0, s.optString("title"), 1, price, 21)), b.optLong("id"), 0);
            b.put("order_id", order.optLong("id"));
            return res.put("booking", bookingResult(b)).put("payment_info", paymentInfo(order, b, c));
        }
        if (s.optJSONArray("pass_ids") != null && s.getJSONArray("pass_ids").length() > 0) {
            Store.remove("bookings", b.optLong("id"));
            return Store.refuse("Necesitas un bono para reservar esta clase");
        }
        b.put("status", 1);
        return res.put("booking", bookingResult(b));
    }

    /** Takes one use of the pass for the booking; the reason it can't, or null. */
    static String redeem(JSONObject cp, JSONObject booking) throws Exception {
        if (cp.optInt("used") >= cp.optInt("units")) {
            return "El bono no tiene usos disponibles";
        }
        Date expiry = Store.date(cp, "expiration_date");
        if (expiry != null && Store.addDays(expiry, 1).before(Store.now())) {
            return "El bono ha caducado";
        }
        JSONObject pass = Store.find("passes", cp.optLong("pass_id"));
        JSONObject s = Store.find("sessions", booking.optLong("session_id"));
        if (pass != null && s != null && !Store.contains(pass.optJSONArray("activity_ids"), s.optLong("activity_id"))) {
            return "Este bono no vale para esta actividad";
        }
        if (pass != null && booking.has("booking_category_id")
                && !Store.contains(pass.optJSONArray("booking_category_ids"), booking.optLong("booking_category_id"))) {
            return "Este bono no vale para esta reserva";
        }
        cp.put("used", cp.optInt("used") + 1);
        return null;
    }

    private static JSONArray passesToBuy(long businessId, String key, long id) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject p : Store.where("passes", "business_id", businessId)) {
            if (Store.contains(p.optJSONArray(key), id)) {
                double price = p.getDouble("price");
                a.put(new JSONObject().put("id", p.optLong("id")).put("name", p.getString("name")).put("price", price)
                        .put("total_price", price).put("taxes", p.optDouble("taxes", 0)).put("units", p.optInt("units")));
            }
        }
        return a;
    }

    private static JSONArray passesToRedeemRows(JSONObject c, String key, long id) {
        JSONArray a = new JSONArray();
        for (JSONObject cp : Store.where("customer_passes", "customer_id", c.optLong("id"))) {
            JSONObject pass = Store.find("passes", cp.optLong("pass_id"));
            Date expiry = Store.date(cp, "expiration_date");
            if (cp.optInt("used") < cp.optInt("units") && (expiry == null || !Store.addDays(expiry, 1).before(Store.now()))
                    && pass != null && Store.contains(pass.optJSONArray(key), id)) {
                a.put(cp);
            }
        }
        return a;
    }

    private static JSONArray passesToRedeem(JSONObject c, String key, long id) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject cp : Store.objects(passesToRedeemRows(c, key, id))) {
            a.put(customerPassJson(cp));
        }
        return a;
    }

    static JSONObject customerPassJson(JSONObject cp) throws Exception {
        return new JSONObject().put("id", cp.optLong("id")).put("name", cp.optString("name"))
                .put("units", cp.optInt("units") - cp.optInt("used")).put("reference", cp.optString("reference"))
                .put("expiration_date", cp.optString("expiration_date")).put("price", 0);
    }

    /** What parseCustomerCreateBookingResponse reads under "booking". */
    static JSONObject bookingResult(JSONObject b) throws Exception {
        JSONObject u = Store.get("users", b.getLong("user_id"));
        Date start = Store.date(start(b));
        Date end = Store.date(end(b));
        return new JSONObject().put("id", b.optLong("id")).put("status", b.optInt("status")).put("token", b.optString("token"))
                .put("event_session_id", b.optLong("session_id")).put("booking_configuration_id", b.optLong("booking_configuration_id"))
                .put("product_id", b.optLong("product_id")).put("employee_user_id", b.optLong("employee_user_id"))
                .put("order_id", b.optLong("order_id")).put("name", Accounts.fullname(u)).put("email", u.optString("email"))
                .put("phone", u.optString("phone")).put("start_date", Store.fmt("dd/MM/yyyy", start)).put("start_hour", Store.hhmm(start))
                .put("end_date", Store.fmt("dd/MM/yyyy", end)).put("end_hour", Store.hhmm(end))
                .put("user", new JSONObject().put("id", u.optLong("id")).put("name", Accounts.fullname(u)).put("email", u.optString("email")));
    }

    /** How to pay an order: the customer's passes valid for it, saved cards, a new card. */
    static JSONObject paymentInfo(JSONObject order, JSONObject booking, JSONObject c) throws Exception {
        JSONArray options = new JSONArray();
        if (booking != null && order.optLong("pass_id") == 0) {
            JSONObject s = Store.find("sessions", booking.optLong("session_id"));
            JSONArray passes = s != null ? passesToRedeemRows(c, "activity_ids", s.optLong("activity_id"))
                    : passesToRedeemRows(c, "booking_category_ids", booking.optLong("booking_category_id"));
            for (JSONObject cp : Store.objects(passes)) {
                options.put(new JSONObject().put("type", "PASS").put("value", cp.optString("reference"))
                        .put("label", cp.optString("name") + " (" + (cp.optInt("units") - cp.optInt("used")) + " usos)")
                        .put("pass_info", new JSONObject().put("id", cp.optLong("id")).put("units", cp.optInt("units"))
                                .put("available", cp.optInt("units") - cp.optInt("used")).put("expiration_date", cp.optString("expiration_date"))));
            }
        }
        JSONObject b = Store.get("businesses", order.getLong("business_id"));
        // With a pass that covers it, the booking is redeemed with a pass (the app lists passes only, then).
        if (options.length() == 0 && b.optBoolean("business_allows_app_payments")) {
            for (JSONObject card : Store.where("payment_methods", x -> x.optLong("user_id") == c.optLong("user_id")
                    && x.optLong("business_id") == b.optLong("id"))) {
                options.put(new JSONObject().put("type", "CARD").put("value", card.optString("value")).put("label", card.optString("label")));
            }
            options.put(new JSONObject().put("type", "NEW_CARD").put("value", "new").put("label", "Pagar con otra tarjeta"));
        }
        String base = "https://manager.example" + (booking != null ? "/bookings/" + booking.optLong("id") : "/orders/" + order.optLong("id"));
        return new JSONObject().put("payment_options", options).put("concept", order.optString("concept"))
                .put("price", Shop.total(order)).put("booking_id", booking == null ? 0 : booking.optLong("id"))
                .put("order_id", order.optLong("id")).put("pay_with_card_url", base + "/pay_with_card")
                .put("pay_with_card_and_save_url", base + "/pay_with_card?save=1");
    }

    // ---- bookable hours and services ----

    static JSONObject categoryJson(JSONObject c) throws Exception {
        JSONArray services = new JSONArray();
        for (int i = 0; i < c.getJSONArray("services").length(); i++) {
            JSONObject p = Store.get("products", c.getJSONArray("services").getLong(i));
            services.put(new JSONObject().put("id", p.optLong("id")).put("name", p.getString("name"))
                    .put("booking_product_type", p.optLong("booking_product_type", 1))
                    .put("booking_timetable_role_ids", p.optJSONArray("booking_timetable_role_ids")));
        }
        return new JSONObject().put("id", c.optLong("id")).put("business_id", c.getLong("business_id")).put("name", c.getString("name"))
                .put("short_name", c.optString("short_name")).put("color", c.optString("color")).put("image_url", c.optString("image_url"))
                .put("allow_booking_hours", c.optBoolean("allow_booking_hours")).put("allow_booking_services", c.optBoolean("allow_booking_services"))
                .put("allow_self_organized_games", c.optBoolean("allow_self_organized_games")).put("services", services);
    }

    private static JSONObject bookable(JSONObject o, JSONObject c) throws Exception {
        return o.put("bookable_by_customers", c.optBoolean("bookable_by_customers")).put("bookable_by_employees", c.optBoolean("bookable_by_employees"));
    }

    private static JSONObject configForLocation(long locationId) {
        for (JSONObject cfg : Store.where("booking_configurations", "location_id", locationId)) {
            if (cfg.optLong("product_id") == 0) {
                return cfg;
            }
        }
        throw Store.missing("Este espacio no admite reservas");
    }

    private static JSONObject configForService(JSONObject c, JSONObject product) {
        for (JSONObject cfg : Store.where("booking_configurations", "booking_category_id", c.optLong("id"))) {
            if (cfg.optLong("product_id") == product.optLong("id")) {
                return cfg;
            }
        }
        throw Store.missing("Servicio sin configuración de reservas");
    }

    private static JSONObject categoryOfService(JSONObject product) {
        for (JSONObject c : Store.rows("booking_categories")) {
            if (Store.contains(c.optJSONArray("services"), product.optLong("id"))) {
                return c;
            }
        }
        throw Store.missing("El producto no es un servicio reservable");
    }

    private static JSONObject service(Req r) {
        JSONObject c = Store.get("booking_categories", r.id(1));
        JSONObject p = Store.get("products", r.id(2));
        if (!Store.contains(c.optJSONArray("services"), p.optLong("id"))) {
            throw Store.missing("El servicio no pertenece a esta categoría");
        }
        return p;
    }

    /** Employees whose roles can give the service. */
    private static List<JSONObject> serviceStaff(JSONObject product) {
        JSONArray roles = product.optJSONArray("booking_timetable_role_ids");
        return Store.where("users", u -> {
            JSONObject e = u.optJSONObject("employee");
            if (e == null || !Store.contains(e.optJSONArray("business_ids"), product.optLong("business_id"))) {
                return false;
            }
            for (int i = 0; roles != null && i < roles.length(); i++) {
                if (Store.contains(e.optJSONArray("role_ids"), roles.optLong(i))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static Object categoryHours(Req r) throws Exception {
        JSONObject c = Store.get("booking_categories", r.id());
        Date day = r.has("day") ? Store.date(r.s("day")) : Store.startOfDay(Store.now());
        JSONArray locations = new JSONArray();
        for (JSONObject cfg : Store.where("booking_configurations", "booking_category_id", c.optLong("id"))) {
            if (cfg.optLong("product_id") != 0) {
                continue;
            }
            JSONObject loc = Store.get("locations", cfg.getLong("location_id"));
            JSONArray ranges = hourRanges(r, c, cfg, day, null, 0, r.b("morning"), r.b("afternoon"), r.b("night"));
            locations.put(new JSONObject().put("id", loc.optLong("id")).put("name", loc.getString("name"))
                    .put("bookable_by_customers", c.optBoolean("bookable_by_customers")).put("bookable_by_employees", c.optBoolean("bookable_by_employees"))
                    .put("dates", new JSONArray().put(new JSONObject().put("date", Store.day(day)).put("hour_ranges", ranges))));
        }
        return Store.ok().put("locations", locations);
    }

    /** Bookings that hold a slot of this configuration (and employee, for services). */
    private static List<JSONObject> taken(JSONObject cfg, long employeeId) {
        return Store.where("bookings", b -> b.optInt("status") != 2 && (employeeId != 0 ? b.optLong("employee_user_id") == employeeId
                : b.optLong("booking_configuration_id") == cfg.optLong("id") || (b.optLong("location_id") == cfg.optLong("location_id")
                && b.optLong("booking_category_id") == cfg.optLong("booking_category_id") && !b.has("booking_configuration_id"))));
    }

    private static JSONObject takenAt(List<JSONObject> bookings, Date start, Date end) {
        for (JSONObject b : bookings) {
            if (Store.date(start(b)).before(end) && Store.date(end(b)).after(start)) {
                return b;
            }
        }
        return null;
    }

    /** The day's slots from opening to closing, each free or naming who booked it. */
    private static JSONArray hourRanges(Req r, JSONObject c, JSONObject cfg, Date day, JSONObject product, long employeeId,
                                        boolean morning, boolean afternoon, boolean night) throws Exception {
        boolean all = !morning && !afternoon && !night;
        int step = product != null ? product.optInt("duration_minutes", c.optInt("slot_minutes", 60)) : c.optInt("slot_minutes", 60);
        double price = product != null ? product.optDouble("price", 0) : c.optDouble("unit_price", 0);
        List<JSONObject> bookings = taken(cfg, employeeId);
        JSONObject employee = Store.find("users", employeeId);
        JSONObject loc = Store.get("locations", cfg.getLong("location_id"));
        JSONArray a = new JSONArray();
        int order = 0;
        for (Date start = Schedule.at(day, c.optString("opening")); !new Date(start.getTime() + step * 60000L).after(Schedule.at(day, c.optString("closing")));
             start = new Date(start.getTime() + step * 60000L)) {
            Date end = new Date(start.getTime() + step * 60000L);
            int hour = Store.cal(start).get(Calendar.HOUR_OF_DAY);
            boolean wanted = all || (morning && hour < 14) || (afternoon && hour >= 14 && hour < 20) || (night && hour >= 20);
            if (!wanted || !start.after(Store.now())) {
                continue;
            }
            JSONObject b = takenAt(bookings, start, end);
            JSONObject booker = b == null ? null : Store.find("users", b.optLong("user_id"));
            String title = product != null ? product.getString("name") : c.getString("name") + " · " + loc.getString("name");
            JSONObject params = new JSONObject().put("bookable_name", title).put("booking_configuration_id", cfg.optLong("id"))
                    .put("product_id", product == null ? 0 : product.optLong("id")).put("employee_user_id", employeeId)
                    .put("employee_user_name", employee == null ? JSONObject.NULL : Accounts.fullname(employee));
            JSONObject info = new JSONObject().put("is_booked", b != null).put("title", title)
                    .put("title_for_employee", b == null ? title : title + " · " + Accounts.fullname(booker))
                    .put("duration_minutes", step).put("max_slots", c.optInt("max_slots", 1)).put("minimun_booking_time", step)
                    .put("unit_price", price).put("type", product == null ? 0 : 1).put("params", params)
                    .put("available_passes_to_buy", passesToBuy(c.getLong("business_id"), "booking_category_ids", c.optLong("id")));
            JSONObject me = customerOrNull(r, c.getLong("business_id"));
            info.put("available_passes_to_redeem", me == null ? new JSONArray() : passesToRedeem(me, "booking_category_ids", c.optLong("id")));
            JSONObject hr = new JSONObject().put("start", Store.iso(start)).put("end", Store.iso(end)).put("day_order", order++)
                    .put("color", b == null ? c.optString("color") : "#9e9e9e")
                    .put("available_starts", b == null ? new JSONArray().put(Store.iso(start)) : new JSONArray())
                    .put("booking_employee_name", employee == null ? JSONObject.NULL : Accounts.fullname(employee))
                    .put("booking_user_name", booker == null ? JSONObject.NULL : Accounts.fullname(booker)).put("booking_info", info);
            a.put(hr);
        }
        return a;
    }

    private static JSONObject customerOrNull(Req r, long businessId) {
        try {
            return Accounts.customer(r, businessId);
        } catch (Fail f) {
            return null;
        }
    }

    /** Consecutive free slots from start, up to the category's maximum. */
    private static int freeSlots(JSONObject c, JSONObject cfg, Date start, long employeeId) {
        int step = c.optInt("slot_minutes", 60);
        JSONObject product = Store.find("products", cfg.optLong("product_id"));
        if (product != null) {
            step = product.optInt("duration_minutes", step);
        }
        List<JSONObject> bookings = taken(cfg, employeeId);
        Date closing = Schedule.at(start, c.optString("closing"));
        int n = 0;
        for (Date s = start; n < c.optInt("max_slots", 1); s = new Date(s.getTime() + step * 60000L)) {
            Date e = new Date(s.getTime() + step * 60000L);
            if (e.after(closing) || takenAt(bookings, s, e) != null) {
                break;
            }
            n++;
        }
        return n;
    }

    private static Object bookSlot(Req r) throws Exception {
        JSONObject cfg = Store.get("booking_configurations", r.l("booking_configuration_id"));
        JSONObject c = Store.get("booking_categories", cfg.getLong("booking_category_id"));
        long businessId = c.getLong("business_id");
        JSONObject customer;
        long createdBy = 0;
        if (r.has("user_company_id") || (r.user().optJSONObject("employee") != null && Accounts.worksAt(r.user(), businessId)
                && Store.where("customers", x -> x.optLong("user_id") == r.uid() && x.optLong("business_id") == businessId).isEmpty())) {
            // Staff booking for a customer (or for themselves when they are no customer there).
            if (!Accounts.worksAt(r.user(), businessId)) {
                throw new Fail(403, Store.error("No trabajas en este centro", 403));
            }
            createdBy = r.uid();
            // The app sends the customer's user id (its own for "for me").
            customer = null;
            for (JSONObject x : Store.where("customers", x -> x.optLong("user_id") == r.l("user_company_id") && x.optLong("business_id") == businessId)) {
                customer = x;
            }
            if (customer == null && r.has("user_company_id") && r.l("user_company_id") != r.uid()) {
                throw Store.missing("Cliente no encontrado");
            }
        } else {
            customer = customerAt(r, businessId);
        }
        long productId = r.l("product_id");
        JSONObject product = productId == 0 ? null : Store.get("products", productId);
        long employeeId = r.l("employee_user_id");
        int slots = Math.max(1, r.i("number_slots"));
        if (slots > c.optInt("max_slots", 1)) {
            return Store.refuse("Como máximo puedes reservar " + c.optInt("max_slots", 1) + " tramos");
        }
        Date start = Store.date(r.s("start"));
        if (start == null || !start.after(Store.now())) {
            return Store.refuse("Elige una hora futura");
        }
        if (freeSlots(c, cfg, start, employeeId) < slots) {
            return Store.refuse("Esa hora ya no está disponible");
        }
        int step = product != null ? product.optInt("duration_minutes", c.optInt("slot_minutes", 60)) : c.optInt("slot_minutes", 60);
        double unit = product != null ? product.optDouble("price", 0) : c.optDouble("unit_price", 0);
        long userId = customer != null ? customer.getLong("user_id") : r.uid();
        JSONObject b = Store.add("bookings", new JSONObject().put("booking_category_id", c.optLong("id"))
                .put("booking_configuration_id", cfg.optLong("id")).put("location_id", cfg.getLong("location_id"))
                .put("business_id", businessId).put("user_id", userId).put("customer_id", customer == null ? 0 : customer.optLong("id"))
                .put("product_id", productId).put("employee_user_id", employeeId).put("created_by", createdBy)
                .put("status", 0).put("token", "bk-" + businessId + "-" + userId + "-" + Store.rows("bookings").size())
                .put("start", Store.iso(start)).put("end", Store.iso(new Date(start.getTime() + (long) step * slots * 60000L)))
                .put("slots", slots).put("people", Math.max(1, r.i("total_people"))).put("price", unit * slots)
                .put("created_at", Store.iso(Store.now())));
        JSONObject res = Store.ok();
        if (createdBy != 0 || unit == 0) {
            // Staff bookings are confirmed and paid at the desk; free ones need no payment.
            b.put("status", 1);
            return res.put("booking", bookingResult(b));
        }
        if (r.has("pass_id")) {
            JSONObject pass = Store.get("passes", r.l("pass_id"));
            JSONObject order = Shop.createOrder(customer, pass.getString("name"), new JSONArray().put(Shop.line(0, pass.getString("name"), 1, pass.getDouble("price"), 21)),
                    b.optLong("id"), pass.optLong("id"));
            b.put("order_id", order.optLong("id"));
            return res.put("booking", bookingResult(b)).put("payment_info", paymentInfo(order, b, customer));
        }
        String concept = (product != null ? product.getString("name") : c.getString("name")) + " " + Store.fmt("dd/MM HH:mm", start);
        JSONObject order = Shop.createOrder(customer, concept, new JSONArray().put(Shop.line(productId, concept, slots, unit, 21)), b.optLong("id"), 0);
        b.put("order_id", order.optLong("id"));
        return res.put("booking", bookingResult(b)).put("payment_info", paymentInfo(order, b, customer));
    }

    // ---- cancelling and listing ----

    static String start(JSONObject b) {
        JSONObject s = Store.find("sessions", b.optLong("session_id"));
        return s != null ? s.optString("start") : b.optString("start");
    }

    static String end(JSONObject b) {
        JSONObject s = Store.find("sessions", b.optLong("session_id"));
        return s != null ? s.optString("end") : b.optString("end");
    }

    private static List<JSONObject> sorted(List<JSONObject> list) {
        list.sort((a, b) -> Store.date(start(a)).compareTo(Store.date(start(b))));
        return list;
    }

    private static JSONObject ownBooking(Req r) {
        JSONObject b = Store.get("bookings", r.id());
        if (b.optLong("user_id") != r.uid()) {
            throw Store.missing("Reserva no encontrada");
        }
        return b;
    }

    /** Whether cancelling now loses the pass use (inside the business's penalty window). */
    static boolean penalized(JSONObject b) {
        JSONObject biz = Store.find("businesses", b.optLong("business_id"));
        int hours = biz == null ? 0 : biz.optInt("penalize_hours");
        return b.optInt("status") == 1 && Store.date(start(b)).getTime() - Store.now().getTime() < hours * 3600000L;
    }

    static Date penalizeFrom(JSONObject b) {
        JSONObject biz = Store.find("businesses", b.optLong("business_id"));
        int hours = biz == null ? 0 : biz.optInt("penalize_hours");
        return new Date(Store.date(start(b)).getTime() - hours * 3600000L);
    }

    private static Object cancel(Req r) throws Exception {
        JSONObject b = Store.get("bookings", r.id());
        boolean owner = b.optLong("user_id") == r.uid() || (r.has("token") && r.s("token").equals(b.optString("token")));
        boolean staff = Accounts.worksAt(r.user(), b.optLong("business_id")) && (b.optLong("employee_user_id") == r.uid()
                || b.optLong("created_by") == r.uid() || Accounts.supervises(r.user(), b.optLong("business_id")));
        if (!owner && !staff) {
            throw Store.missing("Reserva no encontrada");
        }
        if (b.optInt("status") == 2) {
            return Store.refuse("La reserva ya estaba cancelada");
        }
        if (!Store.date(start(b)).after(Store.now())) {
            return Store.refuse("La reserva ya ha empezado");
        }
        boolean penalty = penalized(b);
        JSONObject cp = Store.find("customer_passes", b.optLong("customer_pass_id"));
        if (cp != null && !penalty) {
            cp.put("used", Math.max(0, cp.optInt("used") - 1));
        }
        JSONObject order = Store.find("orders", b.optLong("order_id"));
        if (order != null && "pending".equals(order.optString("status"))) {
            order.put("status", "cancelled");
        }
        b.put("status", 2).put("cancelled_at", Store.iso(Store.now())).put("penalized", penalty);
        promoteWaitingList(Store.find("sessions", b.optLong("session_id")));
        return Store.ok().put("penalized", penalty);
    }

    /** A freed place goes to the first on the waiting list who has a pass for it. */
    private static void promoteWaitingList(JSONObject s) throws Exception {
        if (s == null || active(s).size() >= s.optInt("capacity")) {
            return;
        }
        for (JSONObject w : Store.where("waiting_list", "session_id", s.optLong("id"))) {
            JSONObject c = null;
            for (JSONObject x : Store.where("customers", "user_id", w.getLong("user_id"))) {
                if (x.optLong("business_id") == s.optLong("business_id")) {
                    c = x;
                }
            }
            if (c == null) {
                continue;
            }
            JSONObject b = new JSONObject().put("session_id", s.optLong("id")).put("business_id", s.getLong("business_id"))
                    .put("user_id", w.getLong("user_id")).put("customer_id", c.optLong("id")).put("status", 1)
                    .put("token", "bk-wl-" + w.optLong("id")).put("created_at", Store.iso(Store.now())).put("from_waiting_list", true);
            for (JSONObject cp : Store.objects(passesToRedeemRows(c, "activity_ids", s.optLong("activity_id")))) {
                if (redeem(cp, b) == null) {
                    b.put("customer_pass_id", cp.optLong("id"));
                    break;
                }
            }
            if (b.has("customer_pass_id") || s.optJSONArray("pass_ids") == null || s.getJSONArray("pass_ids").length() == 0) {
                Store.add("bookings", b);
                Store.remove("waiting_list", w.optLong("id"));
                Messages.notify(w.getLong("user_id"), "customer", "Booking", "Tienes plaza", "Has entrado en " + s.optString("title")
                        + " el " + Store.fmt("dd/MM HH:mm", Store.date(s, "start")), null);
                return;
            }
        }
    }

    /** Staff at the door: what a booking QR shows, and (validate) letting the customer in once. */
    private static Object qr(Req r, boolean validate) throws Exception {
        JSONObject b = Store.find("bookings", r.id());
        String error = null;
        if (b == null || !b.optString("token").equals(r.s("token"))) {
            error = "Código QR no válido";
        } else if (!Accounts.worksAt(r.user(), b.optLong("business_id"))) {
            error = "La reserva es de otro centro";
        } else if (b.optInt("status") != 1) {
            error = b.optInt("status") == 2 ? "La reserva está cancelada" : "La reserva está pendiente de pago";
        } else if (!Store.sameDay(Store.date(start(b)), Store.now()) || Store.date(end(b)).before(Store.now())) {
            error = "La reserva no es para ahora: " + Store.fmt("dd/MM HH:mm", Store.date(start(b)));
        } else if (b.has("check_in_at")) {
            error = "Esta reserva ya se validó a las " + Store.hhmm(Store.date(b, "check_in_at"));
        }
        if (validate && error == null) {
            b.put("check_in_status", 1).put("check_in_at", Store.iso(Store.now())).put("validated_by", r.uid());
        }
        JSONObject o = Store.ok().put("state", new JSONObject().put("success", error == null).put("error_description", error == null ? "" : error));
        if (b != null && b.optString("token").equals(r.s("token"))) {
            JSONObject u = Store.get("users", b.getLong("user_id"));
            JSONObject biz = Store.get("businesses", b.getLong("business_id"));
            JSONObject j = bookingJson(b);
            o.put("qr", new JSONObject().put("color", j.getString("color")).put("title", j.getString("title"))
                            .put("description", Store.duration(Store.minutesBetween(Store.date(start(b)), Store.date(end(b)))))
                            .put("date", Store.iso(Store.date(start(b)))).put("place", j.getString("subtitle")))
                    .put("user", new JSONObject().put("fullname", Accounts.fullname(u)).put("avatar", u.optString("avatar")))
                    .put("business", new JSONObject().put("color", biz.optString("color")).put("business_name", biz.getString("name")));
        } else {
            o.put("qr", JSONObject.NULL);
        }
        return o;
    }

    /** A booking as JSONParser.parseBooking reads it (dashboards). */
    static JSONObject bookingJson(JSONObject b) throws Exception {
        Date start = Store.date(start(b));
        Date end = Store.date(end(b));
        JSONObject biz = Store.get("businesses", b.getLong("business_id"));
        JSONObject s = Store.find("sessions", b.optLong("session_id"));
        JSONObject cat = Store.find("booking_categories", b.optLong("booking_category_id"));
        JSONObject product = Store.find("products", b.optLong("product_id"));
        String title = s != null ? s.optString("title") : product != null ? product.getString("name") : cat != null ? cat.getString("name") : "Reserva";
        String subtitle = s != null ? Schedule.subtitle(s) : Store.get("locations", b.optLong("location_id", 1)).optString("name");
        Date penalizeFrom = penalizeFrom(b);
        JSONObject o = new JSONObject().put("id", b.optLong("id")).put("user_id", b.optLong("user_id"))
                .put("employee_user_id", b.optLong("employee_user_id")).put("businessName", biz.getString("name"))
                .put("color", s != null ? Schedule.color(s) : cat != null ? cat.optString("color") : biz.optString("color"))
                .put("initialDate", Store.iso(start)).put("endDate", Store.iso(end)).put("startTime", Store.hhmm(start))
                .put("weekDay", Store.weekDay(start)).put("title", title).put("subtitle", subtitle).put("token", b.optString("token"))
                .put("cancelable", start.after(Store.now())).put("penalize", b.optInt("status") == 1 && b.optLong("customer_pass_id") > 0)
                .put("penalizeDate", Store.fmt("dd/MM/yyyy", penalizeFrom)).put("penalizeTime", Store.hhmm(penalizeFrom))
                .put("penalizeDateFull", Store.iso(penalizeFrom));
        if (cat != null) {
            o.put("booking_category", categoryJson(cat));
        }
        if (product != null) {
            o.put("product", new JSONObject().put("id", product.optLong("id")).put("name", product.getString("name"))
                    .put("booking_product_type", product.optLong("booking_product_type", 1)));
        }
        return o;
    }

    /** A booking as JSONParser.parseCustomerBooking reads it (booking lists). */
    static JSONObject customerBookingJson(JSONObject b) throws Exception {
        JSONObject o = bookingJson(b);
        Date start = Store.date(start(b));
        Date end = Store.date(end(b));
        JSONObject cat = Store.find("booking_categories", b.optLong("booking_category_id"));
        JSONObject s = Store.find("sessions", b.optLong("session_id"));
        JSONObject u = Store.get("users", b.getLong("user_id"));
        return o.put("business_name", o.getString("businessName")).put("start", Store.iso(start)).put("end", Store.iso(end))
                .put("duration", Store.duration(Store.minutesBetween(start, end)))
                .put("price", String.format(java.util.Locale.US, "%.2f", b.optDouble("price", s == null ? 0 : s.optDouble("price", 0))))
                .put("type", s != null ? "event_session" : b.optLong("product_id") > 0 ? "service" : "hour")
                .put("image_url", cat != null ? cat.optString("image_url") : u.optString("avatar"))
                .put("title", o.getString("title") + (b.optInt("status") == 0 ? " (pendiente de pago)" : ""));
    }

    static List<JSONObject> upcomingOf(long userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : Store.where("bookings", "user_id", userId)) {
            if (b.optInt("status") == 1 && Store.date(end(b)).after(Store.now())) {
                list.add(b);
            }
        }
        return sorted(list);
    }
}
