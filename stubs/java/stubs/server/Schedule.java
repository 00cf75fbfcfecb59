// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: work schedule and sessions. One "sessions" table holds shifts
 * (TimetableSession), classes (EventSession), group sessions and PT sessions; the app sees them as
 * "es_N" / "ts_N". Substitution requests live in "replacements". Conflicts are computed from the data
 * (pending or accepted substitutions, unsigned reports, permissions over the session).
 */
final class Schedule {

    private Schedule() {
    }

    /** Expands the seed's weekly shifts into TimetableSession rows, and past shifts into punches. */
    static void seed(JSONObject db) throws Exception {
        JSONArray shifts = db.optJSONArray("shifts");
        for (JSONObject shift : Store.objects(shifts)) {
            for (int d = shift.getInt("days_from"); d <= shift.getInt("days_to"); d++) {
                Calendar day = Store.today();
                day.add(Calendar.DAY_OF_MONTH, d);
                int dow = day.get(Calendar.DAY_OF_WEEK);
                if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                    continue;
                }
                Date start = at(day.getTime(), shift.getString("from"));
                Date end = at(day.getTime(), shift.getString("to"));
                JSONObject role = Store.get("timetable_roles", shift.getLong("role_id"));
                Store.add("sessions", new JSONObject().put("type", "TimetableSession").put("business_id", shift.getLong("business_id"))
                        .put("user_id", shift.getLong("user_id")).put("role_id", role.optLong("id"))
                        .put("location_id", shift.getLong("location_id")).put("title", role.getString("name"))
                        .put("start", Store.iso(start)).put("end", Store.iso(end)));
                if (d < 0) {
                    // Punched in a few minutes early, out a few minutes late.
                    Store.add("punches", new JSONObject().put("user_id", shift.getLong("user_id"))
                            .put("business_id", shift.getLong("business_id"))
                            .put("datetime_in", Store.iso(new Date(start.getTime() - 4 * 60000)))
                            .put("datetime_out", Store.iso(new Date(end.getTime() + 3 * 60000)))
                            .put("latitude_in", Store.get("businesses", shift.getLong("business_id")).getDouble("latitude"))
                            .put("longitude_in", Store.get("businesses", shift.getLong("business_id")).getDouble("longitude"))
                            .put("latitude_out", Store.get("businesses", shift.getLong("business_id")).getDouble("latitude"))
                            .put("longitude_out", Store.get("businesses", shift.getLong("business_id")).getDouble("longitude"))
                            .put("paused", false).put("forgotten", false));
                }
            }
        }
    }

    static Date at(Date day, String hhmm) {
        Calendar c = Store.cal(Store.startOfDay(day));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        return c.getTime();
    }

    static void routes() {
        on("GET", "/api/v1/event_sessions/timetable", Schedule::timetable);
        on("POST", "/api/v1/event_sessions/{id}/substitution_requests", r -> requestSubstitution(r, false));
        on("POST", "/api/v1/timetable_sessions/{id}/substitution_requests", r -> requestSubstitution(r, true));
        on("POST", "/api/v1/event_sessions/substitution_requests/{id}/cancel", Schedule::cancelSubstitution);
        on("POST", "/api/v1/timetable_sessions/substitution_requests/{id}/cancel", Schedule::cancelSubstitution);
        on("POST", "/api/v1/event_sessions/{id}/sign", r -> {
            JSONObject s = session(r.seg(1));
            if (s.optLong("user_id") != r.uid() || !Accounts.isPast(Store.date(s, "start"))) {
                return new JSONObject().put("session_signed", "refused").put("error", new JSONObject().put("message", "No puedes firmar esta sesión"));
            }
            s.put("signed_at", Store.iso(Store.now())).put("attendees", r.i("attendance"));
            return new JSONObject().put("session_signed", "done").put("success", true);
        });
        on("POST", "/api/v1/event_sessions/{id}/pass_assistance", Schedule::passAssistanceEvent);
        on("POST", "/api/v1/group_sessions/{id}/pass_assistance", Schedule::passAssistanceGroup);
        on("POST", "/api/v1/summoned_participants/{id}/no_attendance", r -> {
            JSONObject summon = Store.get("summons", r.id());
            if (summon.optLong("user_id") != r.uid()) {
                throw Store.missing("Convocatoria no encontrada");
            }
            if (Accounts.isPast(Store.date(session("" + summon.getLong("session_id")), "start"))) {
                return Store.refuse("La sesión ya ha empezado");
            }
            summon.put("attendance", false).put("comments", r.s("comments", "")).put("answered_at", Store.iso(Store.now()));
            return Store.ok();
        });
        on("GET", "/api/v1/pt_sessions/colors", r -> Store.ok().put("colors", Store.table("colors")));
        on("POST", "/api/v1/pt_sessions", r -> savePt(r, null, r.uid(), 4));
        on("PUT", "/api/v1/pt_sessions/{id}", r -> savePt(r, ownPt(r), r.uid(), 4));
        on("DELETE", "/api/v1/pt_sessions/{id}", r -> {
            Store.remove("sessions", ownPt(r).optLong("id"));
            return Store.ok();
        });
        on("POST", "/api/v1/admin/special_sessions", r -> {
            JSONObject role = roleByKey(r.s("timetable_role_key", "personal_trainer"));
            admin(r, Store.get("users", r.l("user_id")));
            return savePt(r, null, r.l("user_id"), role.optLong("id"));
        });
        on("PUT", "/api/v1/admin/special_sessions/{id}", r -> {
            JSONObject s = Store.get("sessions", r.id());
            admin(r, Store.get("users", s.getLong("user_id")));
            return savePt(r, s, s.getLong("user_id"), s.optLong("role_id", 4));
        });
        on("DELETE", "/api/v1/admin/special_sessions/{id}", r -> {
            JSONObject s = Store.get("sessions", r.id());
            admin(r, Store.get("users", s.getLong("user_id")));
            Store.remove("sessions", s.optLong("id"));
            return Store.ok();
        });
        on("GET", "/api/v1/admin/timetables", Schedule::adminTimetables);
        on("GET", "/api/v1/admin/timetables/locations", r -> Store.ok().put("locations",
                Store.array(Store.where("locations", "business_id", r.l("business_id")))));
        on("GET", "/api/v1/admin/event_sessions", Schedule::adminEventSessions);
        on("GET", "/api/v1/admin/event_sessions/rooms", r -> Store.ok().put("rooms",
                Store.array(Store.where("rooms", "business_id", r.l("business_id")))));
        on("GET", "/api/v1/replacements", r -> new JSONObject().put("replacements", replacements(r)));
        on("POST", "/api/v1/replacements/{id}/accept", r -> answerReplacement(r, true));
        on("POST", "/api/v1/replacements/{id}/cancel", r -> answerReplacement(r, false));
        on("GET", "/api/v1/activities", r -> Store.ok().put("activities", activities(r.l("business_id"), "")));
        on("GET", "/api/v1/activities/search", r -> Store.ok().put("activities", activities(r.l("business_id"), r.s("name", ""))));
    }

    // ---- sessions ----

    /** A session by the id the app holds ("es_12", "ts_3" or "12"). */
    static JSONObject session(String appId) {
        String digits = appId.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            throw Store.missing("Sesión no encontrada: " + appId);
        }
        return Store.get("sessions", Long.parseLong(digits));
    }

    static String appId(JSONObject s) {
        String t = s.optString("type");
        return ("TimetableSession".equals(t) || "PtSession".equals(t) ? "ts_" : "es_") + s.optLong("id");
    }

    static boolean isShift(JSONObject s) {
        return "TimetableSession".equals(s.optString("type")) || "PtSession".equals(s.optString("type"));
    }

    /** Sessions of an employee (shifts, classes, group and PT sessions) starting in [from, to). */
    static List<JSONObject> ofUser(long userId, Date from, Date to) {
        List<JSONObject> list = Store.where("sessions", s -> s.optLong("user_id") == userId && in(s, from, to));
        list.sort((a, b) -> Store.date(a, "start").compareTo(Store.date(b, "start")));
        return list;
    }

    static boolean in(JSONObject s, Date from, Date to) {
        Date start = Store.date(s, "start");
        return (from == null || !start.before(from)) && (to == null || start.before(to));
    }

    static String color(JSONObject s) {
        if (s.has("color_id")) {
            JSONObject c = Store.find("colors", s.optLong("color_id"));
            if (c != null) {
                return c.optString("hex");
            }
        }
        JSONObject a = Store.find("activities", s.optLong("activity_id"));
        if (a != null) {
            return a.optString("color");
        }
        return isShift(s) ? "#546e7a" : "#1e88e5";
    }

    static String icon(JSONObject s) {
        JSONObject role = Store.find("timetable_roles", s.optLong("role_id"));
        return role != null ? role.optString("icon") : "staff_icon_personaltrainer";
    }

    static String subtitle(JSONObject s) {
        JSONObject room = Store.find("rooms", s.optLong("room_id"));
        JSONObject loc = Store.find("locations", s.optLong("location_id"));
        JSONObject b = Store.find("businesses", s.optLong("business_id"));
        return (room != null ? room.optString("title") : loc != null ? loc.optString("name") : "")
                + (b != null ? " · " + b.optString("name") : "");
    }

    static int minutes(JSONObject s) {
        return Store.minutesBetween(Store.date(s, "start"), Store.date(s, "end"));
    }

    /** The short entry the dashboards list (startTime, weekDay, title, subtitle, duration, icon, color, type). */
    static JSONObject brief(JSONObject s) throws Exception {
        Date start = Store.date(s, "start");
        return new JSONObject().put("id", appId(s)).put("startTime", Store.hhmm(start)).put("weekDay", Store.weekDay(start))
                .put("initialDate", Store.iso(start)).put("endDate", s.optString("end"))
                .put("title", s.optString("title")).put("subtitle", subtitle(s)).put("duration", Store.duration(minutes(s)))
                .put("icon", icon(s)).put("color", color(s)).put("type", s.optString("type"));
    }

    /** A session as JSONParser.parseSession reads it, as the given user sees it. */
    static JSONObject sessionJson(JSONObject s, long viewer) throws Exception {
        Date start = Store.date(s, "start");
        Date end = Store.date(s, "end");
        String type = s.optString("type");
        boolean pt = "PtSession".equals(type);
        JSONObject o = new JSONObject().put("id", appId(s)).put("type", pt ? "TimetableSession" : type)
                .put("start", s.optString("start")).put("end", s.optString("end"))
                .put("startTime", Store.hhmm(start)).put("weekDay", Store.weekDay(start))
                .put("weekDayShort", Store.fmt("EEE", start)).put("monthDay", Store.cal(start).get(Calendar.DAY_OF_MONTH))
                .put("icon", icon(s)).put("color", color(s)).put("title", s.optString("title"))
                .put("subtitle", subtitle(s)).put("duration", Store.duration(minutes(s)))
                .put("target", s.optInt("capacity")).put("roomOrder", s.optInt("room_id"))
                .put("is_pt_session", pt).put("has_related_booking", s.optLong("booking_id") > 0);
        JSONObject role = Store.find("timetable_roles", s.optLong("role_id"));
        o.put("roles", new JSONArray().put(role != null ? role.optString("key") : "monitor"));
        JSONObject employee = Store.find("users", s.optLong("user_id"));
        if (employee != null) {
            o.put("user", Accounts.userJson(employee));
            o.put("instructors", new JSONArray().put(new JSONObject().put("name", employee.optString("name"))
                    .put("surname", employee.optString("surname")).put("avatar", employee.optString("avatar"))));
            o.put("responsible_employees", new JSONArray().put(responsible(employee)));
        }
        if (pt) {
            JSONObject loc = Store.find("locations", s.optLong("location_id"));
            o.put("auto_pt_client_name", s.optString("customer_name")).put("auto_pt_price", s.optDouble("price", 0))
                    .put("auto_pt_location_name", loc == null ? "" : loc.optString("name"));
        }
        if (s.has("attendees")) {
            o.put("attendees", s.optInt("attendees"));
        }
        if (!isShift(s)) {
            o.put("finished_status", end.before(Store.now()) ? !s.isNull("signed_at") && s.has("signed_at") : JSONObject.NULL);
        }
        if ("GroupSession".equals(type)) {
            JSONArray participants = new JSONArray();
            for (JSONObject p : Store.objects(s.optJSONArray("participants"))) {
                JSONObject u = Store.get("users", p.getLong("user_id"));
                participants.put(new JSONObject().put("id", p.optLong("id")).put("group_session_participant_id", p.optLong("id"))
                        .put("group_member_id", u.optLong("id")).put("fullname", Accounts.fullname(u))
                        .put("full_avatar_url", u.optString("avatar")).put("category", "Participante")
                        .put("attendee", p.optBoolean("attendee")).put("delay", p.optBoolean("delay")));
            }
            o.put("participants", participants).put("summon", s.optBoolean("summon"))
                    .put("summon_location", s.optString("summon_location")).put("summon_url", "https://maps.example/?q="
                            + s.optDouble("summon_latitude", 0) + "," + s.optDouble("summon_longitude", 0));
            if (s.has("summon_latitude")) {
                o.put("summon_latitude", s.getDouble("summon_latitude")).put("summon_longitude", s.getDouble("summon_longitude"));
            }
        }
        if ("EventSession".equals(type)) {
            if (s.optLong("user_id") == viewer) {
                o.put("bookings", Bookings.sessionBookings(s));
            } else {
                o.put("booking_info", Bookings.bookingInfo(s, viewer));
                o.put("booking_waiting_list_info", Bookings.waitingListInfo(s, viewer));
                JSONObject mine = Bookings.activeBooking(s, viewer);
                if (mine != null) {
                    o.put("booking", new JSONObject().put("id", mine.optLong("id")).put("status", mine.optInt("status"))
                            .put("created_at", mine.optString("created_at", s.optString("start")))
                            .put("updated_at", mine.optString("updated_at", mine.optString("created_at", s.optString("start"))))
                            .put("date_start_hour", s.optString("start")).put("date_end_hour", s.optString("end")));
                }
            }
        }
        o.put("conflicts", conflicts(s));
        if (isShift(s)) {
            // A shift or PT session is listed through its slots (here one, the session itself).
            o.put("slots", new JSONArray().put(new JSONObject(o.toString())));
        }
        return o;
    }

    static JSONObject responsible(JSONObject u) throws Exception {
        JSONObject e = u.optJSONObject("employee");
        return new JSONObject().put("id", u.optLong("id")).put("fullname", Accounts.fullname(u))
                .put("category", e == null ? "" : e.optString("category")).put("full_avatar_url", u.optString("avatar"));
    }

    /** Conflicts of a session: substitutions, unsigned or running sessions, permissions over its day. */
    static JSONArray conflicts(JSONObject s) throws Exception {
        JSONArray a = new JSONArray();
        Date start = Store.date(s, "start");
        Date end = Store.date(s, "end");
        Date now = Store.now();
        for (JSONObject r : Store.where("replacements", "session_id", s.optLong("id"))) {
            JSONObject requester = Store.get("users", r.getLong("requester_id"));
            JSONObject datum = new JSONObject().put("cancelRequestId", r.optLong("id")).put("conflictName", "Sustitución")
                    .put("userId", requester.optLong("id")).put("user", Accounts.fullname(requester))
                    .put("userAvatarUrl", requester.optString("avatar"));
            if (r.optInt("state") == 0) {
                a.put(conflict("substitution_pending", 1, "conflict", datum));
            } else if (r.optInt("state") == 1) {
                JSONObject sub = Store.get("users", r.getLong("substitute_id"));
                datum.put("newUserId", sub.optLong("id")).put("newUser", Accounts.fullname(sub)).put("newUserAvatarUrl", sub.optString("avatar"));
                a.put(conflict("substitution_done", 0, "conflict", datum));
            }
        }
        if (start.after(now)) {
            a.put(conflict("session_not_started", 0, "report", null));
        } else if (end.after(now)) {
            a.put(conflict("session_not_finished", 0, "report", null));
        } else if ("EventSession".equals(s.optString("type")) && (s.isNull("signed_at") || !s.has("signed_at"))) {
            a.put(conflict("session_unsigned", 2, "report", null));
        }
        for (JSONObject p : Store.where("permissions", "user_id", s.optLong("user_id"))) {
            int status = p.optInt("status");
            if ((status == 0 || status == 1) && Permissions.covers(p, start)) {
                String name = Permissions.conflictName(p.getString("type"));
                a.put(conflict(name + (status == 0 ? "_pending" : "_solved"), status == 0 ? 2 : 1, name, null));
            }
        }
        return a;
    }

    private static JSONObject conflict(String name, int level, String icon, JSONObject datum) throws Exception {
        JSONObject c = new JSONObject().put("name", name).put("level", level).put("icon", icon);
        if (datum != null) {
            c.put("data", new JSONArray().put(datum));
        }
        return c;
    }

    /** Days in [from, to) that have none of the given sessions, as JSONParser.parseEmptyDay reads them. */
    static JSONArray emptyDays(List<JSONObject> sessions, Date from, Date to) throws Exception {
        JSONArray a = new JSONArray();
        for (Date d = Store.startOfDay(from); d.before(to); d = Store.addDays(d, 1)) {
            final Date day = d;
            if (sessions.stream().noneMatch(s -> Store.sameDay(Store.date(s, "start"), day))) {
                a.put(emptyDay(day));
            }
        }
        return a;
    }

    static JSONObject emptyDay(Date day) throws Exception {
        return new JSONObject().put("start", Store.iso(day)).put("monthDay", String.valueOf(Store.cal(day).get(Calendar.DAY_OF_MONTH)))
                .put("weekDay", Store.weekDay(day)).put("weekDayShort", Store.fmt("EEE", day));
    }

    static Date from(Req r) {
        return r.has("from") ? Store.seconds(r.l("from")) : Store.startOfDay(Store.now());
    }

    static Date to(Req r, Date from, int defaultDays) {
        return r.has("to") ? Store.seconds(r.l("to")) : Store.addDays(from, defaultDays);
    }

    private static Object timetable(Req r) throws Exception {
        Date from = from(r);
        // "to" names the last day of the week asked for (its midnight), which is included.
        Date to = r.has("to") ? Store.addDays(Store.startOfDay(Store.seconds(r.l("to"))), 1) : Store.addDays(from, 7);
        List<JSONObject> sessions = ofUser(r.uid(), from, to);
        JSONArray items = new JSONArray();
        for (JSONObject s : sessions) {
            items.put(sessionJson(s, r.uid()));
        }
        String range = "from=" + r.l("from") + "&to=" + r.l("to");
        return Store.ok().put("userTimetableItems", items).put("empty_days", emptyDays(sessions, from, to))
                .put("pdf_url", "https://manager.example/timetables/" + r.uid() + ".pdf?" + range)
                .put("slot_pdf_url", "https://manager.example/timetables/" + r.uid() + "/slots.pdf?" + range);
    }

    // ---- substitutions ----

    private static Object requestSubstitution(Req r, boolean shift) throws Exception {
        JSONObject s = session(r.seg(1));
        if (s.optLong("user_id") != r.uid()) {
            return notDone("Esta sesión no es tuya");
        }
        if (isShift(s) != shift) {
            return notDone("Tipo de sesión incorrecto");
        }
        if (!Store.date(s, "start").after(Store.now())) {
            return notDone("La sesión ya ha empezado");
        }
        for (JSONObject q : Store.where("replacements", "session_id", s.optLong("id"))) {
            if (q.optInt("state") == 0) {
                return notDone("Ya hay una sustitución pedida para esta sesión");
            }
        }
        JSONObject q = Store.add("replacements", new JSONObject().put("kind", "substitution").put("session_id", s.optLong("id"))
                .put("requester_id", r.uid()).put("substitute_id", 0).put("state", 0).put("created_at", Store.iso(Store.now())));
        return new JSONObject().put("done", true).put("cancel_request_Id", q.optLong("id"));
    }

    private static Object cancelSubstitution(Req r) throws Exception {
        JSONObject q = Store.get("replacements", r.id());
        if (q.optLong("requester_id") != r.uid()) {
            return notDone("Solo quien pidió la sustitución puede anularla");
        }
        if (q.optInt("state") != 0) {
            return notDone("La sustitución ya no está pendiente");
        }
        q.put("state", 3).put("answered_at", Store.iso(Store.now()));
        return new JSONObject().put("done", true).put("cancel_request_Id", q.optLong("id"));
    }

    private static JSONObject notDone(String message) throws Exception {
        return new JSONObject().put("done", false).put("error", new JSONObject().put("message", message).put("errors", new JSONArray().put(message)));
    }

    /** option 0 all, 1 my requests, 2 others'; state 0 all, 1 pending, 2 accepted, 3 cancelled. */
    private static JSONArray replacements(Req r) throws Exception {
        long me = r.uid();
        JSONObject user = r.user();
        int option = r.i("option");
        int state = r.i("state");
        List<JSONObject> list = Store.where("replacements", q -> {
            JSONObject s = Store.find("sessions", q.optLong("session_id"));
            if (s == null || !Accounts.worksAt(user, s.optLong("business_id"))) {
                return false;
            }
            boolean mine = q.optLong("requester_id") == me;
            return (option == 0 || (option == 1) == mine) && (state == 0 || q.optInt("state") == state - 1
                    || (state == 3 && q.optInt("state") == 3));
        });
        list.sort((a, b) -> Store.date(b, "created_at").compareTo(Store.date(a, "created_at")));
        JSONArray a = new JSONArray();
        int offset = r.i("offset");
        int size = r.has("page_size") ? r.i("page_size") : 50;
        for (int i = offset; i < list.size() && i < offset + size; i++) {
            a.put(replacementJson(list.get(i), me));
        }
        return a;
    }

    static JSONObject replacementJson(JSONObject q, long me) throws Exception {
        JSONObject s = Store.get("sessions", q.getLong("session_id"));
        JSONObject requester = Store.get("users", q.getLong("requester_id"));
        JSONObject sub = Store.find("users", q.optLong("substitute_id"));
        int state = q.optInt("state");
        String type = state == 1 ? "accepted" : state == 3 ? "canceled" : q.optLong("requester_id") == me ? "requested" : "pending";
        Date start = Store.date(s, "start");
        String additional = Store.fmt("dd/MM HH:mm", start);
        JSONObject info = new JSONObject().put("dot", state == 0 && q.optLong("requester_id") != me)
                .put("title", (state == 1 ? "Sustitución aceptada: " : "Sustitución de ") + s.optString("title")).put("type", type);
        JSONObject subtitle = new JSONObject().put("activityRole", s.optString("title")).put("additional", additional)
                .put("requester", Accounts.fullname(requester))
                .put("subtitle", Accounts.fullname(requester) + " · " + Store.weekDay(start) + " " + additional);
        return new JSONObject().put("replacement_id", q.optLong("id")).put("replacement_info", info)
                .put("replacement_subtitle", subtitle).put("requester_id", requester.optLong("id"))
                .put("requester_avatar_url", requester.optString("avatar"))
                .put("substitute_id", sub == null ? 0 : sub.optLong("id"))
                .put("substitute_avatar_url", sub == null ? JSONObject.NULL : sub.optString("avatar"))
                .put("date", s.optString("start")).put("replacement_type", isShift(s) ? "timetable_session" : "event_session")
                .put("color", color(s));
    }

    private static Object answerReplacement(Req r, boolean accept) throws Exception {
        JSONObject q = Store.get("replacements", r.id());
        JSONObject s = Store.get("sessions", q.getLong("session_id"));
        long me = r.uid();
        if (q.optInt("state") != 0) {
            return Store.refuse("La sustitución ya no está pendiente").put("replacements", new JSONArray().put(replacementJson(q, me)));
        }
        if (accept) {
            if (q.optLong("requester_id") == me || !Accounts.worksAt(r.user(), s.optLong("business_id"))) {
                return Store.refuse("No puedes aceptar esta sustitución").put("replacements", new JSONArray());
            }
            for (JSONObject other : ofUser(me, Store.date(s, "start"), Store.date(s, "end"))) {
                if (!isShift(other) || !isShift(s)) {
                    return Store.refuse("Ya tienes una sesión a esa hora").put("replacements", new JSONArray());
                }
            }
            q.put("state", 1).put("substitute_id", me);
            s.put("original_user_id", s.optLong("user_id")).put("user_id", me);
        } else {
            if (q.optLong("requester_id") != me) {
                return Store.refuse("Solo quien pidió la sustitución puede anularla").put("replacements", new JSONArray());
            }
            q.put("state", 3);
        }
        q.put("answered_at", Store.iso(Store.now()));
        return Store.ok().put("replacements", new JSONArray().put(replacementJson(q, me)));
    }

    // ---- attendance ----

    private static Object passAssistanceEvent(Req r) throws Exception {
        JSONObject s = session(r.seg(1));
        if (s.optLong("user_id") != r.uid()) {
            return Store.refuse("Esta sesión no es tuya");
        }
        for (JSONObject b : Store.objects(r.arr("bookings"))) {
            JSONObject booking = Store.find("bookings", b.optLong("id"));
            if (booking != null && booking.optLong("session_id") == s.optLong("id")) {
                booking.put("check_in_status", b.optInt("check_in_status")).put("check_in_at", Store.iso(Store.now()));
            }
        }
        return Store.ok();
    }

    private static Object passAssistanceGroup(Req r) throws Exception {
        JSONObject s = session(r.seg(1));
        if (s.optLong("user_id") != r.uid()) {
            return Store.refuse("Esta sesión no es tuya");
        }
        int saved = 0;
        for (JSONObject p : Store.objects(r.arr("participants"))) {
            long id = p.optLong("group_session_participant_id", p.optLong("id"));
            for (JSONObject mine : Store.objects(s.optJSONArray("participants"))) {
                if (mine.optLong("id") == id) {
                    mine.put("attendee", p.optBoolean("attendee")).put("delay", p.optBoolean("attendee") && p.optBoolean("delay"));
                    saved++;
                }
            }
        }
        return saved == 0 ? Store.refuse("Ningún participante coincide con la sesión") : Store.ok();
    }

    // ---- PT and special sessions ----

    private static JSONObject ownPt(Req r) {
        JSONObject s = Store.get("sessions", r.id());
        if (!"PtSession".equals(s.optString("type")) || s.optLong("user_id") != r.uid()) {
            throw Store.missing("Sesión PT no encontrada");
        }
        return s;
    }

    private static void admin(Req r, JSONObject employee) {
        JSONObject e = employee.optJSONObject("employee");
        JSONArray ids = e == null ? null : e.optJSONArray("business_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (Accounts.supervises(r.user(), ids.optLong(i))) {
                return;
            }
        }
        throw new StandInServer.Fail(403, Store.error("No supervisas a este empleado", 403));
    }

    static JSONObject roleByKey(String key) {
        for (JSONObject role : Store.rows("timetable_roles")) {
            if (role.optString("key").equals(key)) {
                return role;
            }
        }
        throw Store.missing("Rol desconocido: " + key);
    }

    private static Object savePt(Req r, JSONObject s, long userId, long roleId) throws Exception {
        Date start = r.has("date_start") ? Store.date(r.s("date_start")) : s == null ? null : Store.date(s, "start");
        Date end = r.has("date_end") ? Store.date(r.s("date_end")) : s == null ? null : Store.date(s, "end");
        if (start == null || end == null || !end.after(start)) {
            return Store.refuse("La hora de fin debe ser posterior a la de inicio");
        }
        for (JSONObject other : Store.where("sessions", o -> o.optLong("user_id") == userId && (!isShift(o) || "PtSession".equals(o.optString("type"))))) {
            if (other.optLong("user_id") == userId && (s == null || other.optLong("id") != s.optLong("id"))
                    && Store.date(other, "start").before(end) && Store.date(other, "end").after(start)) {
                return Store.refuse("Ya hay otra sesión a esa hora: " + other.optString("title") + " " + Store.hhmm(Store.date(other, "start")));
            }
        }
        long locationId = r.has("location_id") ? r.l("location_id") : s == null ? 0 : s.optLong("location_id");
        JSONObject loc = Store.find("locations", locationId);
        if (loc == null) {
            return Store.refuse("Elige un espacio");
        }
        JSONObject row = s == null ? new JSONObject() : s;
        row.put("type", "PtSession").put("user_id", userId).put("role_id", roleId).put("business_id", loc.getLong("business_id"))
                .put("location_id", locationId).put("title", Store.get("timetable_roles", roleId).optString("name"))
                .put("start", Store.iso(start)).put("end", Store.iso(end));
        if (r.has("color_id")) {
            row.put("color_id", r.l("color_id"));
        }
        if (r.p.has("customer_name")) {
            row.put("customer_name", r.s("customer_name", ""));
        }
        if (r.p.has("price")) {
            row.put("price", r.d("price", 0));
        }
        if (s == null) {
            Store.add("sessions", row);
        }
        return Store.ok().put("session", sessionJson(row, userId));
    }

    // ---- admin views ----

    /** For each place of the business and each role, the staff who can take a special session there. */
    private static JSONArray assignable(long businessId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject location : Store.where("locations", "business_id", businessId)) {
            for (JSONObject role : Store.rows("timetable_roles")) {
                JSONArray users = new JSONArray();
                for (JSONObject u : Accounts.staff(businessId)) {
                    if (Store.contains(u.getJSONObject("employee").optJSONArray("role_ids"), role.optLong("id"))) {
                        users.put(Accounts.userJson(u));
                    }
                }
                if (users.length() > 0) {
                    a.put(new JSONObject().put("timetable_role", Accounts.roleJson(role)).put("users", users)
                            .put("location", new JSONObject().put("id", location.optLong("id")).put("name", location.optString("name"))));
                }
            }
        }
        return a;
    }

    /** The business asked for, or (week views send only the place) the business of the location or room. */
    private static long businessOf(Req r, String placeTable, String placeKey) {
        if (r.l("business_id") != 0) {
            return r.l("business_id");
        }
        JSONObject place = Store.find(placeTable, r.l(placeKey));
        return place == null ? 0 : place.optLong("business_id");
    }

    private static Object adminTimetables(Req r) throws Exception {
        long businessId = businessOf(r, "locations", "location_id");
        if (!Accounts.supervises(r.user(), businessId)) {
            throw new StandInServer.Fail(403, Store.error("No supervisas este centro", 403));
        }
        Date from = from(r);
        boolean week = r.has("to");
        // A week's "to" names its last day (its midnight), which is included.
        Date to = Store.addDays(Store.startOfDay(week ? Store.seconds(r.l("to")) : from), 1);
        long locationId = r.l("location_id");
        List<JSONObject> sessions = Store.where("sessions", s -> s.optLong("business_id") == businessId && isShift(s) && in(s, from, to)
                && (locationId == 0 || s.optLong("location_id") == locationId));
        sessions.sort((a, b) -> Store.date(a, "start").compareTo(Store.date(b, "start")));
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (JSONObject s : sessions) {
            String key = week ? Store.day(Store.date(s, "start")) : String.valueOf(s.optLong("location_id"));
            groups.computeIfAbsent(key, k -> new JSONArray()).put(sessionJson(s, 0));
        }
        JSONObject items = new JSONObject();
        for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
            items.put(e.getKey(), e.getValue());
        }
        JSONObject o = Store.ok().put("userTimetableItems", items).put("empty_days", emptyDays(sessions, from, to));
        if (r.b("fetch_users")) {
            o.put("assignable_users_to_special_session", assignable(businessId));
        }
        if (!week) {
            o.put("empty_locations", Store.array(Store.where("locations", l -> l.optLong("business_id") == businessId
                    && !groups.containsKey(String.valueOf(l.optLong("id"))))));
        }
        return o;
    }

    private static Object adminEventSessions(Req r) throws Exception {
        long businessId = businessOf(r, "rooms", "room_id");
        if (!Accounts.supervises(r.user(), businessId)) {
            throw new StandInServer.Fail(403, Store.error("No supervisas este centro", 403));
        }
        Date from = from(r);
        boolean week = r.has("to") && Store.seconds(r.l("to")).getTime() - from.getTime() > 36 * 3600 * 1000L;
        // A day view sends "to" equal to "from": the whole day is meant.
        Date to = week ? Store.seconds(r.l("to")) : Store.addDays(Store.startOfDay(from), 1);
        long roomId = r.l("room_id");
        List<JSONObject> sessions = Store.where("sessions", s -> s.optLong("business_id") == businessId && !isShift(s) && in(s, from, to)
                && (roomId == 0 || s.optLong("room_id") == roomId));
        sessions.sort((a, b) -> Store.date(a, "start").compareTo(Store.date(b, "start")));
        Object items;
        if (week) {
            JSONObject byDay = new JSONObject();
            for (JSONObject s : sessions) {
                String key = Store.day(Store.date(s, "start"));
                if (!byDay.has(key)) {
                    byDay.put(key, new JSONArray());
                }
                byDay.getJSONArray(key).put(sessionJson(s, 0));
            }
            items = byDay;
        } else {
            JSONArray list = new JSONArray();
            for (JSONObject s : sessions) {
                list.put(sessionJson(s, 0));
            }
            items = list;
        }
        JSONObject o = Store.ok().put("userTimetableItems", items);
        if (r.b("fetch_users")) {
            o.put("assignable_users_to_special_session", assignable(businessId));
        }
        return o;
    }

    private static JSONArray activities(long businessId, String name) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject act : Store.rows("activities")) {
            if ((businessId == 0 || act.optLong("business_id") == businessId)
                    && act.optString("name").toLowerCase().contains(name.toLowerCase())) {
                a.put(new JSONObject().put("id", act.optLong("id")).put("name", act.getString("name")));
            }
        }
        return a;
    }

    static List<JSONObject> upcoming(List<JSONObject> sessions, int days) {
        Date now = Store.now();
        Date until = Store.addDays(now, days);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : sessions) {
            if (Store.date(s, "end").after(now) && Store.date(s, "start").before(until)) {
                list.add(s);
            }
        }
        list.sort((a, b) -> Store.date(a, "start").compareTo(Store.date(b, "start")));
        return list;
    }
}
