// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Fail;
import stubs.server.StandInServer.Part;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: punching in and out (with pauses), punch incidents, the check-in
 * token, customers' check-ins, monthly in/out reports and weekly validation, who is in, check points
 * and remuneration. Whether a position is in range comes from the business's position and radius.
 */
final class Punches {

    private Punches() {
    }

    static void routes() {
        on("GET", "/api/v1/punch_in_outs/status", r -> status(r.user()));
        on("POST", "/api/v1/punch_in_outs", Punches::punchIn);
        on("POST", "/api/v1/punch_in_outs/{id}/punch_out", Punches::punchOut);
        on("POST", "/api/v1/punch_in_outs/incidents", r -> {
            int type = r.i("type");
            if (type < 1 || type > 4) {
                return Store.refuse("Tipo de incidencia no válido").put("status", 422);
            }
            Part doc = r.files.get("document");
            Store.add("punch_incidents", new JSONObject().put("user_id", r.uid()).put("type", type)
                    .put("document", doc == null ? JSONObject.NULL : doc.fileName).put("status", "pending")
                    .put("created_at", Store.iso(Store.now())));
            return Store.ok().put("status", 200);
        });
        on("GET", "/api/v1/punch_in_outs/report", r -> {
            JSONObject u = r.has("user_id") ? Store.get("users", r.l("user_id")) : r.user();
            if (u.optLong("id") != r.uid()) {
                supervisor(r, u);
            }
            return report(u, r.has("from") ? Store.seconds(r.l("from")) : Store.now());
        });
        on("GET", "/api/v1/punch_in_outs/reports", r -> inOuts(r, r.has("day") ? Store.seconds(r.l("day")) : Store.now()));
        on("GET", "/api/v1/punch_in_outs/who_is_in", r -> inOuts(r, Store.now()));
        on("POST", "/api/v1/weekly_reports/{id}/validate", Punches::validateWeek);
        on("GET", "/api/v1/remunerations/mine", r -> remuneration(r.user(), r.has("from") ? Store.seconds(r.l("from")) : Store.now()));
        on("POST", "/api/v1/customer_check_ins", Punches::customerCheckIn);
        on("GET", "/api/v1/customer_check_ins/status", r -> customerStatus(r.user(), 0));
        on("POST", "/api/v1/check_points", r -> {
            JSONObject e = r.user().optJSONObject("employee");
            if (e == null || !e.optBoolean("can_add_check_points")) {
                return Store.refuse("No puedes registrar puntos de control");
            }
            if (!r.has("latitude") || !r.has("longitude")) {
                return Store.refuse("Falta la posición");
            }
            JSONObject cp = Store.add("check_points", new JSONObject().put("user_id", r.uid()).put("latitude", r.d("latitude", 0))
                    .put("longitude", r.d("longitude", 0)).put("created_at", Store.iso(Store.now())).put("signed", false).put("rating", 0));
            return Store.ok().put("check_point", checkPointJson(cp, r.user()));
        });
        on("PUT", "/api/v1/check_points/{id}", r -> {
            JSONObject cp = Store.get("check_points", r.id());
            if (cp.optLong("user_id") != r.uid()) {
                throw Store.missing("Punto de control no encontrado");
            }
            if (r.files.containsKey("signature")) {
                cp.put("signed", true).put("signature", Accounts.signature(r)).put("signed_at", Store.iso(Store.now()));
            }
            if (r.has("rating")) {
                int rating = r.i("rating");
                if (rating < 1 || rating > 5) {
                    return Store.refuse("La valoración va de 1 a 5");
                }
                cp.put("rating", rating).put("comments", r.s("comments", ""));
            }
            cp.put("updated_at", Store.iso(Store.now()));
            return Store.ok().put("check_point", checkPointJson(cp, r.user()));
        });
    }

    private static void supervisor(Req r, JSONObject employee) {
        JSONArray ids = employee.optJSONObject("employee") == null ? null : employee.optJSONObject("employee").optJSONArray("business_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (Accounts.supervises(r.user(), ids.optLong(i))) {
                return;
            }
        }
        throw new Fail(403, Store.error("No supervisas a este empleado", 403));
    }

    // ---- distance ----

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** The business among these whose radius holds the position, or null. */
    static JSONObject inRange(List<Long> businessIds, double lat, double lng) {
        for (long id : businessIds) {
            JSONObject b = Store.find("businesses", id);
            if (b != null && meters(lat, lng, b.optDouble("latitude"), b.optDouble("longitude")) <= b.optInt("radius")) {
                return b;
            }
        }
        return null;
    }

    private static List<Long> ids(JSONArray a) {
        List<Long> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optLong(i));
        }
        return list;
    }

    private static Object badToken(Req r) throws Exception {
        String sent = r.s("check_in_token");
        if (sent != null && !sent.equals(r.user().optString("check_in_token"))) {
            return StandInServer.Reply.json(403, new JSONObject().put("success", false)
                    .put("error", new JSONObject().put("type", "bad_check_in_token").put("message", "El token de fichaje no es válido")));
        }
        return null;
    }

    private static Object outOfRange(String message) throws Exception {
        return StandInServer.Reply.json(422, new JSONObject().put("success", false)
                .put("error", new JSONObject().put("type", "out_of_range").put("message", message)
                        .put("errors", new JSONArray().put(message))));
    }

    // ---- punches ----

    static List<JSONObject> punches(long userId) {
        List<JSONObject> list = Store.where("punches", "user_id", userId);
        list.sort((a, b) -> Store.date(a, "datetime_in").compareTo(Store.date(b, "datetime_in")));
        return list;
    }

    static JSONObject open(long userId) {
        for (JSONObject p : punches(userId)) {
            if (p.isNull("datetime_out") || !p.has("datetime_out")) {
                return p;
            }
        }
        return null;
    }

    /** Minutes punched in [from, to); an open punch counts up to now. */
    static int worked(long userId, Date from, Date to) {
        long ms = 0;
        Date now = Store.now();
        for (JSONObject p : punches(userId)) {
            Date in = Store.date(p, "datetime_in");
            Date out = p.isNull("datetime_out") || !p.has("datetime_out") ? now : Store.date(p, "datetime_out");
            long a = Math.max(in.getTime(), from.getTime());
            long b = Math.min(out.getTime(), to.getTime());
            if (b > a) {
                ms += b - a;
            }
        }
        return (int) (ms / 60000);
    }

    /** Minutes of shifts (timetable and PT sessions) in [from, to). */
    static int expected(long userId, Date from, Date to) {
        int min = 0;
        for (JSONObject s : Schedule.ofUser(userId, from, to)) {
            if (Schedule.isShift(s)) {
                min += Schedule.minutes(s);
            }
        }
        return min;
    }

    static Date weekStart(Date d) {
        Calendar c = Store.cal(Store.startOfDay(d));
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c.getTime();
    }

    static Date monthStart(Date d) {
        Calendar c = Store.cal(Store.startOfDay(d));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    static Date nextMonth(Date monthStart) {
        Calendar c = Store.cal(monthStart);
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    static JSONObject status(JSONObject u) throws Exception {
        long id = u.optLong("id");
        JSONObject open = open(id);
        List<JSONObject> all = punches(id);
        JSONObject last = all.isEmpty() ? null : all.get(all.size() - 1);
        JSONObject lastPunch = new JSONObject().put("id", JSONObject.NULL).put("datetime", JSONObject.NULL);
        boolean paused = false;
        if (open != null) {
            lastPunch.put("id", open.optLong("id")).put("datetime", open.getString("datetime_in"));
        } else if (last != null) {
            lastPunch.put("id", last.optLong("id")).put("datetime", last.getString("datetime_out"));
            paused = last.optBoolean("paused") && Store.sameDay(Store.date(last, "datetime_out"), Store.now());
        }
        Date now = Store.now();
        Date today = Store.startOfDay(now);
        JSONObject e = u.optJSONObject("employee");
        return Store.ok().put("status", new JSONObject().put("value", open != null ? "IN" : "OUT").put("paused", paused)
                        .put("last_punch_in_out", lastPunch))
                .put("initial_able_datetime", JSONObject.NULL).put("mobility", e != null && e.optBoolean("mobility"))
                .put("weekData", new JSONObject().put("workedHours", worked(id, weekStart(now), now) / 60)
                        .put("expectedHours", expected(id, weekStart(now), Store.addDays(weekStart(now), 7)) / 60))
                .put("monthData", new JSONObject().put("workedHours", worked(id, monthStart(now), now) / 60)
                        .put("expectedHours", expected(id, monthStart(now), nextMonth(monthStart(now))) / 60))
                // As CheckInFragment reads it: the closed punches; the app adds the open one's time.
                .put("today_worked_seconds", worked(id, today, open != null ? Store.date(open, "datetime_in") : now) * 60);
    }

    private static Object punchIn(Req r) throws Exception {
        Object bad = badToken(r);
        if (bad != null) {
            return bad;
        }
        JSONObject u = r.user();
        JSONObject e = u.optJSONObject("employee");
        if (e == null || !e.optBoolean("check_in_enabled")) {
            return Store.refuse("El fichaje no está activado para ti");
        }
        if (open(u.optLong("id")) != null) {
            return Store.refuse("Ya has fichado la entrada");
        }
        List<Long> businesses = ids(e.optJSONArray("business_ids"));
        long businessId = businesses.get(0);
        JSONObject row = new JSONObject().put("user_id", u.optLong("id")).put("paused", false).put("forgotten", false)
                .put("datetime_in", Store.iso(Store.now())).put("datetime_out", JSONObject.NULL);
        if (r.has("latitude") && r.has("longitude")) {
            double lat = r.d("latitude", 0);
            double lng = r.d("longitude", 0);
            JSONObject b = inRange(businesses, lat, lng);
            if (b == null && !e.optBoolean("mobility")) {
                return outOfRange("Estás fuera del centro de trabajo");
            }
            if (b != null) {
                businessId = b.optLong("id");
            }
            row.put("latitude_in", lat).put("longitude_in", lng);
        }
        row.put("business_id", businessId);
        Store.add("punches", row);
        return Store.ok().put("checkData", new JSONObject().put("id", row.optLong("id")).put("datetime_in", row.getString("datetime_in")));
    }

    private static Object punchOut(Req r) throws Exception {
        Object bad = badToken(r);
        if (bad != null) {
            return bad;
        }
        JSONObject p = Store.get("punches", r.id());
        JSONObject u = r.user();
        if (p.optLong("user_id") != u.optLong("id")) {
            throw Store.missing("Fichaje no encontrado");
        }
        if (!p.isNull("datetime_out") && p.has("datetime_out")) {
            return Store.refuse("Ese fichaje ya tiene salida");
        }
        JSONObject e = u.optJSONObject("employee");
        if (r.has("latitude") && r.has("longitude")) {
            double lat = r.d("latitude", 0);
            double lng = r.d("longitude", 0);
            if (inRange(ids(e.optJSONArray("business_ids")), lat, lng) == null && !e.optBoolean("mobility") && !r.b("forgotten")) {
                return outOfRange("Estás fuera del centro de trabajo");
            }
            p.put("latitude_out", lat).put("longitude_out", lng);
        }
        Date out = Store.now();
        if (r.b("forgotten")) {
            // A forgotten punch-out closes at the end of that day's shift (or now, if earlier).
            Date in = Store.date(p, "datetime_in");
            for (JSONObject s : Schedule.ofUser(u.optLong("id"), Store.startOfDay(in), Store.addDays(Store.startOfDay(in), 1))) {
                if (Schedule.isShift(s) && Store.date(s, "end").before(out) && Store.date(s, "end").after(in)) {
                    out = Store.date(s, "end");
                }
            }
        }
        p.put("datetime_out", Store.iso(out)).put("paused", r.b("paused")).put("forgotten", r.b("forgotten"));
        return Store.ok().put("checkData", new JSONObject().put("id", p.optLong("id")).put("datetime_in", p.getString("datetime_in"))
                .put("datetime_out", p.getString("datetime_out")).put("paused", r.b("paused")));
    }

    // ---- monthly report and weekly validation ----

    /** The weekly report of the week starting on that Monday, created when first shown. */
    private static JSONObject weekly(long userId, Date monday) throws Exception {
        String day = Store.day(monday);
        for (JSONObject w : Store.where("weekly_reports", "user_id", userId)) {
            if (w.optString("initial_date").equals(day)) {
                return w;
            }
        }
        return Store.add("weekly_reports", new JSONObject().put("user_id", userId).put("initial_date", day)
                .put("final_date", Store.day(Store.addDays(monday, 6))).put("status", 0));
    }

    static JSONObject weeklyJson(JSONObject w) throws Exception {
        Date from = Store.date(w.getString("initial_date"));
        int conducted = 0;
        for (JSONObject s : Schedule.ofUser(w.getLong("user_id"), from, Store.addDays(from, 7))) {
            if (!Schedule.isShift(s) && s.has("signed_at") && !s.isNull("signed_at")) {
                conducted++;
            }
        }
        return new JSONObject().put("id", w.optLong("id")).put("status", w.optInt("status")).put("conducted_sessions", conducted)
                .put("initial_date", w.getString("initial_date")).put("final_date", w.getString("final_date"));
    }

    static JSONObject report(JSONObject u, Date any) throws Exception {
        long id = u.optLong("id");
        Date month = monthStart(any);
        Date end = nextMonth(month);
        Date now = Store.now();
        Date until = end.before(now) ? end : now;
        int worked = worked(id, month, until);
        int expectedToNow = expected(id, month, until);
        int unsigned = 0;
        int conducted = 0;
        for (JSONObject s : Schedule.ofUser(id, month, until)) {
            if ("EventSession".equals(s.optString("type")) && Store.date(s, "end").before(now)) {
                if (s.has("signed_at") && !s.isNull("signed_at")) {
                    conducted++;
                } else {
                    unsigned++;
                }
            }
        }
        JSONObject header = new JSONObject().put("balance_hours", (worked - expectedToNow) / 60).put("this_month_hours", worked / 60)
                .put("this_month_expected_hours", expected(id, month, end) / 60)
                .put("user_unsigned_event_sessions_to_now", unsigned).put("user_conducted_event_sessions_to_now", conducted);
        JSONArray reports = new JSONArray();
        int total = 0;
        int validated = 0;
        for (Date monday = weekStart(month); monday.before(end); monday = Store.addDays(monday, 7)) {
            JSONArray days = new JSONArray();
            int weekMinutes = 0;
            int weekConducted = 0;
            for (int d = 0; d < 7; d++) {
                Date day = Store.addDays(monday, d);
                if (day.before(month) || !day.before(end)) {
                    continue;
                }
                days.put(dayJson(u, day));
                weekMinutes += worked(id, day, Store.addDays(day, 1));
            }
            JSONObject rep = new JSONObject().put("week", Store.fmt("w", monday) + "-" + (Store.cal(month).get(Calendar.MONTH) + 1) + " " + Store.day(Store.addDays(monday, 6)))
                    .put("recorded_seconds_formatted", String.format(Locale.US, "%02d:%02d", weekMinutes / 60, weekMinutes % 60))
                    .put("data", days);
            if (Store.addDays(monday, 7).before(now) || Store.addDays(monday, 7).equals(now)) {
                JSONObject w = weekly(id, monday);
                total++;
                validated += w.optInt("status") == 1 ? 1 : 0;
                JSONObject wj = weeklyJson(w);
                weekConducted = wj.getInt("conducted_sessions");
                rep.put("in_out_weekly_report", wj);
            }
            rep.put("conducted_sessions", weekConducted);
            reports.put(rep);
        }
        String pdf = "https://manager.example/punch_in_outs/report.pdf?user_id=" + id + "&month=" + Store.fmt("yyyy-MM", month);
        return Store.ok().put("user", Accounts.userJson(u)).put("header", header)
                .put("in_outs_report", new JSONObject().put("total", total).put("validated", validated).put("show_signature_pad", true)
                        .put("pdf_url", pdf).put("pdf_incomplete_url", pdf + "&incomplete=1").put("reports", reports));
    }

    private static JSONObject dayJson(JSONObject u, Date day) throws Exception {
        long id = u.optLong("id");
        Date next = Store.addDays(day, 1);
        JSONArray icons = new JSONArray();
        JSONArray forms = new JSONArray();
        List<JSONObject> dayPunches = new ArrayList<>();
        for (JSONObject p : punches(id)) {
            if (Store.sameDay(Store.date(p, "datetime_in"), day)) {
                dayPunches.add(p);
                JSONObject pos = new JSONObject().put("datetime_in", p.getString("datetime_in"))
                        .put("datetime_out", p.isNull("datetime_out") ? "" : p.optString("datetime_out"))
                        .put("forgotten", p.optBoolean("forgotten")).put("latitude_in", p.optDouble("latitude_in", 0))
                        .put("longitude_in", p.optDouble("longitude_in", 0)).put("latitude_out", p.optDouble("latitude_out", 0))
                        .put("longitude_out", p.optDouble("longitude_out", 0));
                icons.put(new JSONObject().put("device_info", new JSONObject().put("device_name", "App")
                        .put("icon_class", p.has("latitude_in") ? "icon icon-reports_icon_geolocation" : "icon icon-reports_icon_checkingin")
                        .put("recorded_on_at", Store.hhmm(Store.date(p, "datetime_in"))).put("data_position", pos)));
            }
        }
        int signed = 0;
        int unsigned = 0;
        for (JSONObject s : Schedule.ofUser(id, day, next)) {
            JSONObject f = new JSONObject().put("date", s.optString("start"))
                    .put("type", Schedule.isShift(s) ? "timetable_session" : "event_session");
            if (Schedule.isShift(s)) {
                boolean covered = false;
                // With no punch that day the row shows the shift's own times.
                f.put("punch_in_out", new JSONObject().put("datetime_in", s.optString("start")).put("datetime_out", s.optString("end")));
                for (JSONObject p : dayPunches) {
                    covered |= !Store.date(p, "datetime_in").after(new Date(Store.date(s, "start").getTime() + 15 * 60000));
                    f.put("punch_in_out", new JSONObject().put("datetime_in", p.getString("datetime_in"))
                            .put("datetime_out", p.isNull("datetime_out") ? p.getString("datetime_in") : p.optString("datetime_out")));
                }
                f.put("conflicts", Store.date(s, "start").before(Store.now()) && !covered);
            } else {
                boolean isSigned = s.has("signed_at") && !s.isNull("signed_at");
                if (Store.date(s, "end").before(Store.now())) {
                    if (isSigned) {
                        signed++;
                    } else {
                        unsigned++;
                    }
                }
                f.put("conflicts", false).put("event_session", new JSONObject().put("color", Schedule.color(s)).put("title", s.optString("title"))
                        .put("date", s.optString("start")).put("date_end", s.optString("end")));
            }
            forms.put(f);
        }
        int minutes = worked(id, day, next);
        JSONObject o = new JSONObject().put("date", Store.day(day)).put("in_outs_signed_sessions_number", signed)
                .put("in_outs_unsigned_sessions_number", unsigned)
                .put("in_outs_time_data_text", minutes == 0 ? "" : String.format(Locale.US, "%dh %02dmin", minutes / 60, minutes % 60))
                .put("in_outs_icons_info", icons).put("forms_data", forms);
        for (JSONObject p : Store.where("permissions", "user_id", id)) {
            if (p.optInt("status") == 1 && Permissions.covers(p, day)) {
                o.put("absent_type", p.getString("type")).put("special_days_info", new JSONObject().put("class", "holidays")
                        .put("text", Permissions.label(p.getString("type"))).put("text_abbr", Permissions.shortType(p.getString("type"))));
            }
        }
        return o;
    }

    private static Object validateWeek(Req r) throws Exception {
        JSONObject w = Store.get("weekly_reports", r.id());
        if (w.optLong("user_id") != r.uid()) {
            throw Store.missing("Informe no encontrado");
        }
        if (w.optInt("status") == 1) {
            return Store.refuse("Este informe ya está validado").put("show_signature_pad", true);
        }
        if (!Store.addDays(Store.date(w.getString("final_date")), 1).before(Store.now())) {
            return Store.refuse("La semana aún no ha terminado");
        }
        Part signature = r.files.get("signature");
        if (signature == null || signature.bytes.length == 0) {
            return Store.refuse("Falta la firma").put("show_signature_pad", true);
        }
        w.put("status", 1).put("validated_at", Store.iso(Store.now())).put("signature_size", signature.bytes.length);
        return weeklyJson(w).put("success", true).put("show_signature_pad", true);
    }

    // ---- staff in/out overview ----

    private static Object inOuts(Req r, Date day) throws Exception {
        long businessId = r.l("business_id");
        JSONObject me = r.user();
        List<JSONObject> staff = new ArrayList<>();
        for (JSONObject u : Store.rows("users")) {
            JSONObject e = u.optJSONObject("employee");
            if (e == null) {
                continue;
            }
            boolean visible = false;
            for (long b : ids(e.optJSONArray("business_ids"))) {
                visible |= (businessId == 0 || b == businessId) && Accounts.worksAt(me, b);
            }
            String filter = r.s("filter", "").toLowerCase(Locale.ROOT);
            if (visible && Accounts.fullname(u).toLowerCase(Locale.ROOT).contains(filter)) {
                staff.add(u);
            }
        }
        Date from = Store.startOfDay(day);
        Date to = Store.addDays(from, 1);
        Date now = Store.now();
        int[] counts = new int[9];
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : staff) {
            long id = u.optLong("id");
            List<JSONObject> shifts = new ArrayList<>();
            List<JSONObject> classes = new ArrayList<>();
            for (JSONObject s : Schedule.ofUser(id, from, to)) {
                (Schedule.isShift(s) ? shifts : classes).add(s);
            }
            List<JSONObject> dayPunches = new ArrayList<>();
            for (JSONObject p : punches(id)) {
                if (Store.sameDay(Store.date(p, "datetime_in"), day)) {
                    dayPunches.add(p);
                }
            }
            boolean working = Store.sameDay(day, now) && open(id) != null;
            boolean onPermission = false;
            JSONArray permissions = new JSONArray();
            for (JSONObject p : Store.where("permissions", "user_id", id)) {
                if (p.optInt("status") == 1 && Permissions.covers(p, day)) {
                    onPermission = true;
                    permissions.put(new JSONObject().put("date_from", p.getString("from")).put("date_to", p.getString("to")).put("type", p.getString("type")));
                }
            }
            boolean late = false;
            boolean early = false;
            if (!shifts.isEmpty() && !dayPunches.isEmpty()) {
                late = Store.date(dayPunches.get(0), "datetime_in").after(new Date(Store.date(shifts.get(0), "start").getTime() + 10 * 60000));
                JSONObject lastP = dayPunches.get(dayPunches.size() - 1);
                early = lastP.has("datetime_out") && !lastP.isNull("datetime_out")
                        && Store.date(lastP, "datetime_out").before(new Date(Store.date(shifts.get(shifts.size() - 1), "end").getTime() - 10 * 60000));
            }
            boolean incident = false;
            for (JSONObject i : Store.where("punch_incidents", "user_id", id)) {
                incident |= Store.sameDay(Store.date(i, "created_at"), day);
            }
            boolean activity = !classes.isEmpty();
            boolean[] in = {true, working, onPermission, incident, !working && !onPermission, activity, !activity, late, early};
            for (int i = 0; i < in.length; i++) {
                if (in[i]) {
                    counts[i]++;
                }
            }
            int state = r.i("state");
            if (state < 0 || state >= in.length || !in[state]) {
                continue;
            }
            rows.add(checkinData(u, day, shifts, classes, dayPunches, permissions));
        }
        JSONArray data = new JSONArray();
        int offset = r.i("offset");
        int size = r.has("page_size") ? r.i("page_size") : 50;
        for (int i = offset; i < rows.size() && i < offset + size; i++) {
            data.put(rows.get(i));
        }
        return Store.ok().put("punch_in_limit", 10).put("working_employees", counts[1]).put("permission_employees", counts[2])
                .put("in_out_incidents", counts[3]).put("out_employees", counts[4]).put("activity_employees", counts[5])
                .put("without_actuvity_employees", counts[6]).put("late_arrival_employees", counts[7])
                .put("early_leave_employees", counts[8]).put("in_outs_data", data);
    }

    private static JSONObject checkinData(JSONObject u, Date day, List<JSONObject> shifts, List<JSONObject> classes,
                                          List<JSONObject> dayPunches, JSONArray permissions) throws Exception {
        long id = u.optLong("id");
        JSONArray ts = new JSONArray();
        for (JSONObject s : shifts) {
            ts.put(new JSONObject().put("id", s.optLong("id")).put("date", s.optString("start")).put("date_end", s.optString("end"))
                    .put("status", Store.date(s, "end").before(Store.now()) ? "done" : "pending"));
        }
        JSONArray es = new JSONArray();
        for (JSONObject s : classes) {
            es.put(new JSONObject().put("date", s.optString("start")).put("date_end", s.optString("end"))
                    .put("signature", s.has("signed_at") && !s.isNull("signed_at") ? s.getString("signed_at") : JSONObject.NULL)
                    .put("signature_required", "EventSession".equals(s.optString("type"))));
        }
        JSONArray ios = new JSONArray();
        for (JSONObject p : dayPunches) {
            ios.put(new JSONObject().put("datetime_in", p.getString("datetime_in")).put("datetime_out", p.opt("datetime_out"))
                    .put("forgotten", p.optBoolean("forgotten")).put("latitude_in", p.optDouble("latitude_in", 0))
                    .put("longitude_in", p.optDouble("longitude_in", 0)).put("latitude_out", p.optDouble("latitude_out", 0))
                    .put("longitude_out", p.optDouble("longitude_out", 0)).put("type", "punch_in_out"));
        }
        JSONObject status = status(u).getJSONObject("status");
        JSONObject state = new JSONObject().put("value", status.getString("value")).put("last_punch_in_out", status.getJSONObject("last_punch_in_out"));
        JSONObject next = null;
        for (JSONObject s : Schedule.ofUser(id, Store.now(), Store.addDays(Store.now(), 30))) {
            if (Schedule.isShift(s) && next == null) {
                next = s;
            }
        }
        int minutes = worked(id, Store.startOfDay(day), Store.addDays(Store.startOfDay(day), 1));
        return new JSONObject().put("user", Accounts.userJson(u)).put("timetable_sessions", ts).put("event_sessions", es)
                .put("permissions_data", permissions).put("in_outs", ios).put("state", state).put("now", Store.iso(Store.now()))
                .put("current_day_worked_time", minutes * 60)
                .put("start_working", shifts.isEmpty() ? JSONObject.NULL : shifts.get(0).optString("start"))
                .put("end_working", shifts.isEmpty() ? JSONObject.NULL : shifts.get(shifts.size() - 1).optString("end"))
                .put("next_incorporation", next == null ? JSONObject.NULL : next.optString("start"))
                .put("in_outs_message", minutes == 0 ? "Sin fichajes" : String.format(Locale.US, "%dh %02dmin trabajados", minutes / 60, minutes % 60));
    }

    // ---- remuneration ----

    static JSONObject remuneration(JSONObject u, Date any) throws Exception {
        JSONObject e = u.optJSONObject("employee");
        if (e == null) {
            throw new Fail(403, Store.error("Solo para empleados", 403));
        }
        JSONObject contract = e.optJSONObject("contract") == null ? new JSONObject() : e.getJSONObject("contract");
        long id = u.optLong("id");
        Date month = monthStart(any);
        Date end = nextMonth(month);
        Date until = end.before(Store.now()) ? end : Store.now();
        JSONArray roles = new JSONArray();
        double total = 0;
        double hoursTotal = 0;
        int sessions = 0;
        int sessionMinutes = 0;
        int unsigned = 0;
        for (JSONObject role : Store.rows("timetable_roles")) {
            double minutes = 0;
            for (JSONObject s : Schedule.ofUser(id, month, until)) {
                if (s.optLong("role_id") == role.optLong("id") && Store.date(s, "end").before(Store.now())) {
                    boolean counts = Schedule.isShift(s) || (s.has("signed_at") && !s.isNull("signed_at"));
                    if (!counts) {
                        unsigned++;
                        continue;
                    }
                    minutes += Schedule.minutes(s);
                    if (!Schedule.isShift(s)) {
                        sessions++;
                        sessionMinutes += Schedule.minutes(s);
                    }
                }
            }
            if (minutes == 0) {
                continue;
            }
            double hours = Shop.round(minutes / 60.0);
            double price = role.optDouble("price_hour", 0);
            double amount = Shop.round(hours * price);
            total += amount;
            hoursTotal += hours;
            roles.put(new JSONObject().put("key", role.getString("key")).put("name", role.getString("name")).put("icon", role.optString("icon"))
                    .put("total_hours", hours).put("total_price", amount)
                    .put("items", new JSONArray().put(new JSONObject().put("key", "hours").put("name", "Horas").put("num_hours", hours)
                            .put("price", price).put("total", amount))));
        }
        double holidays = 0;
        double plp = 0;
        double ti = 0;
        for (JSONObject p : Store.where("permissions", "user_id", id)) {
            if (p.optInt("status") != 1) {
                continue;
            }
            double h = Permissions.hoursIn(p, u, month, end);
            switch (p.getString("type")) {
                case "HolidaysRequest":
                case "PersonalDay":
                    holidays += h;
                    break;
                case "PaidLeavePermission":
                    plp += h;
                    break;
                case "TemporaryIncapacitation":
                    ti += h;
                    break;
                default:
                    break;
            }
        }
        boolean selfEmployed = e.optBoolean("self_employed");
        JSONObject r = Store.ok().put("user", Accounts.userJson(u).put("iva_perc", contract.optDouble("iva", 0))
                        .put("irpf_perc", contract.optDouble("irpf", 0)).put("payslip_amount_visible", true))
                .put("contract_hours_per_week", contract.optDouble("hours_per_week", 0)).put("contract_profile", e.optBoolean("self_employed") ? 1 : 0)
                .put("holidays_hours", Shop.round(holidays)).put("holidays_requests_hours", Shop.round(holidays))
                .put("paid_leave_permissions_hours", Shop.round(plp)).put("incapacitation_hours", Shop.round(ti))
                .put("sessions_info", new JSONObject().put("unsigned_event_sessions", unsigned).put("number", sessions).put("duration", sessionMinutes / 60))
                .put("role_infos", roles).put("total_price", Shop.round(total))
                .put("payslip_url", "https://manager.example/remuneration/payslip/" + id + "/" + Store.fmt("yyyy-MM", month) + ".pdf")
                .put("invoice_url", selfEmployed ? "https://manager.example/remuneration/invoice/" + id + "/" + Store.fmt("yyyy-MM", month) + ".pdf" : JSONObject.NULL)
                .put("info", new JSONArray().put(info("hours", "Horas trabajadas", String.format(Locale.US, "%.2f", hoursTotal), "#1e88e5"))
                        .put(info("total", "Total", String.format(Locale.US, "%.2f €", total), "#43a047")))
                .put("alerts", unsigned == 0 ? new JSONArray() : new JSONArray().put(info("unsigned", "Sesiones sin firmar",
                        String.valueOf(unsigned), "#e53935")));
        if (selfEmployed) {
            double iva = Shop.round(total * contract.optDouble("iva", 0) / 100);
            double irpf = Shop.round(total * contract.optDouble("irpf", 0) / 100);
            r.put("self_employed_data", new JSONObject().put("total_iva", iva).put("total_irpf", irpf).put("hours", hoursTotal)
                    .put("total_without_taxes", Shop.round(total)));
        }
        return r;
    }

    private static JSONObject info(String key, String text, String value, String color) throws Exception {
        return new JSONObject().put("key", key).put("text", text).put("value", value).put("color", color).put("icon", "").put("icon_text", "");
    }

    // ---- customers' check-ins ----

    private static List<JSONObject> allowedCustomers(JSONObject u) {
        return Store.where("customers", c -> c.optLong("user_id") == u.optLong("id") && c.optBoolean("checkin_allowed"));
    }

    private static JSONObject lastCheckIn(long userId, long businessId) {
        JSONObject last = null;
        for (JSONObject c : Store.where("customer_check_ins", "user_id", userId)) {
            if ((businessId == 0 || c.optLong("business_id") == businessId) && Store.sameDay(Store.date(c, "registration_date"), Store.now())) {
                last = c;
            }
        }
        return last;
    }

    static JSONObject customerStatus(JSONObject u, long businessId) throws Exception {
        long id = u.optLong("id");
        JSONObject last = lastCheckIn(id, businessId);
        boolean in = last != null && "in".equals(last.optString("kind"));
        Date now = Store.now();
        int week = 0;
        int month = 0;
        for (JSONObject c : Store.where("customer_check_ins", "user_id", id)) {
            if ("in".equals(c.optString("kind"))) {
                Date d = Store.date(c, "registration_date");
                week += d.before(weekStart(now)) ? 0 : 1;
                month += d.before(monthStart(now)) ? 0 : 1;
            }
        }
        JSONObject o = Store.ok().put("value", in ? "IN" : "OUT").put("check_in_this_week", week).put("check_in_this_month", month);
        JSONObject biz = in ? Store.find("businesses", last.optLong("business_id")) : null;
        if (biz == null && !allowedCustomers(u).isEmpty()) {
            biz = Store.find("businesses", allowedCustomers(u).get(0).optLong("business_id"));
        }
        if (biz != null) {
            o.put("resource", new JSONObject().put("resource_name", biz.getString("name")).put("business_id", biz.optLong("id")));
        }
        return o;
    }

    private static Object customerCheckIn(Req r) throws Exception {
        Object bad = badToken(r);
        if (bad != null) {
            return bad;
        }
        JSONObject u = r.user();
        List<JSONObject> customers = allowedCustomers(u);
        if (customers.isEmpty()) {
            return Store.refuse("Tu centro no tiene activado el check-in");
        }
        JSONObject biz;
        if (r.has("latitude") && r.has("longitude")) {
            List<Long> ids = new ArrayList<>();
            for (JSONObject c : customers) {
                ids.add(c.optLong("business_id"));
            }
            biz = inRange(ids, r.d("latitude", 0), r.d("longitude", 0));
            if (biz == null) {
                return outOfRange("No estás en ninguno de tus centros");
            }
        } else {
            biz = Store.get("businesses", customers.get(0).getLong("business_id"));
        }
        JSONObject last = lastCheckIn(u.optLong("id"), biz.optLong("id"));
        String kind = last != null && "in".equals(last.optString("kind")) ? "out" : "in";
        JSONObject row = Store.add("customer_check_ins", new JSONObject().put("user_id", u.optLong("id")).put("business_id", biz.optLong("id"))
                .put("kind", kind).put("registration_date", Store.iso(Store.now()))
                .put("latitude", r.d("latitude", 0)).put("longitude", r.d("longitude", 0)));
        return Store.ok().put("checkData", new JSONObject().put("id", row.optLong("id")).put("registration_date", row.getString("registration_date"))
                .put("kind", kind.toUpperCase(Locale.ROOT)).put("business_name", biz.getString("name")));
    }

    static JSONObject checkPointJson(JSONObject cp, JSONObject u) throws Exception {
        JSONObject e = u.optJSONObject("employee");
        return new JSONObject().put("id", cp.optLong("id")).put("latitude", cp.optDouble("latitude")).put("longitude", cp.optDouble("longitude"))
                .put("created_at", cp.optString("created_at")).put("updated_at", cp.optString("updated_at", cp.optString("created_at")))
                .put("signed", cp.optBoolean("signed")).put("rating", cp.optInt("rating"))
                .put("rating_required", e != null && e.optBoolean("check_point_require_rating"))
                .put("signature_required", e != null && e.optBoolean("check_point_require_signature"));
    }
}
