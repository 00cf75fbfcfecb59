// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: the three home dashboards (employee, customer, incidents), built
 * from the store at each request, plus the calendars' special days, the shift times the check-in
 * reminders use, and the pending forms and rating surveys.
 */
final class Dashboards {

    private Dashboards() {
    }

    static void routes() {
        on("GET", "/api/v1/dashboards/employee", r -> employee(r.user()));
        on("GET", "/api/v1/dashboards/customer", r -> customer(r, r.user()));
        on("GET", "/api/v1/dashboards/incidents", r -> incidents(r, r.user()));
        on("GET", "/api/v1/users/special_days", r -> specialDays(r.user()));
        on("GET", "/api/v1/users/working_dates", r -> {
            // UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", the form CheckInAlertHelper parses.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONArray starts = new JSONArray();
            JSONArray ends = new JSONArray();
            for (JSONObject s : Schedule.ofUser(r.uid(), Store.now(), Store.addDays(Store.now(), 14))) {
                if (Schedule.isShift(s)) {
                    starts.put(f.format(Store.date(s, "start")));
                    ends.put(f.format(Store.date(s, "end")));
                }
            }
            return Store.ok().put("dates", starts).put("dates_end", ends);
        });
        on("GET", "/api/v1/users/interactive_infos", r -> {
            JSONArray forms = new JSONArray();
            for (JSONObject f : Store.rows("forms")) {
                if (Store.contains(f.optJSONArray("user_ids"), r.uid()) && !Store.contains(f.optJSONArray("answered_user_ids"), r.uid())) {
                    JSONObject o = Store.copy(f);
                    o.remove("user_ids");
                    o.remove("answered_user_ids");
                    forms.put(o);
                }
            }
            JSONArray ratings = new JSONArray();
            for (JSONObject g : Store.rows("rating_groups")) {
                if (Store.contains(g.optJSONArray("user_ids"), r.uid()) && !Store.contains(g.optJSONArray("answered_user_ids"), r.uid())) {
                    JSONObject o = Store.copy(g);
                    o.remove("user_ids");
                    o.remove("answered_user_ids");
                    ratings.put(o);
                }
            }
            return Store.ok().put("forms", forms).put("rating_groups", ratings);
        });
    }

    /** "03"-style counter; "00" reads as nothing pending. */
    private static String counter(int n) {
        return String.format(Locale.US, "%02d", n);
    }

    /** Position on a 12-hour dial, 100 units a turn (the dashboard's arcs). */
    private static int dial(Date d) {
        Calendar c = Store.cal(d);
        return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 100 / 720;
    }

    private static int unreadNotifications(long userId, String profile) {
        return Store.where("notifications", n -> n.optLong("user_id") == userId && profile.equals(n.optString("profile"))
                && n.isNull("viewed") && !n.optBoolean("hidden")).size();
    }

    private static int unreadMessages(long userId, String profile) {
        int n = 0;
        for (JSONObject m : Store.where("messages", x -> profile.equals(x.optString("profile")))) {
            for (JSONObject x : Store.objects(m.optJSONArray("recipients"))) {
                if (x.optLong("user_id") == userId && (x.isNull("viewed") || !x.has("viewed"))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static JSONArray pendingDocuments(long userId, long businessId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject d : Store.where("documents", "user_id", userId)) {
            if ((d.isNull("signed_at") || !d.has("signed_at")) && (businessId == 0 || d.optLong("business_id", businessId) == businessId)) {
                a.put(Accounts.documentJson(d, "documents"));
            }
        }
        return a;
    }

    private static JSONArray businessRequests(long userId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject q : Store.where("business_requests", "user_id", userId)) {
            if ("pending".equals(q.optString("status"))) {
                JSONObject b = Store.get("businesses", q.getLong("business_id"));
                a.put(new JSONObject().put("id", q.optLong("id")).put("business_name", b.getString("name"))
                        .put("acceptance_token", q.getString("acceptance_token")).put("created_at", q.getString("created_at"))
                        .put("business_color", b.optString("color")));
            }
        }
        return a;
    }

    private static JSONArray pendingBookings(long userId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject b : Store.where("bookings", "user_id", userId)) {
            if (b.optInt("status") == 0 && Store.date(Bookings.end(b)).after(Store.now()) && b.has("booking_category_id")) {
                a.put(Bookings.bookingJson(b));
            }
        }
        return a;
    }

    static JSONObject meetingJson(JSONObject m) throws Exception {
        Date start = Store.date(m, "start_time");
        JSONArray users = new JSONArray();
        for (JSONObject mu : Store.objects(m.optJSONArray("users"))) {
            JSONObject u = Store.find("users", mu.optLong("user_id"));
            if (u != null) {
                users.put(Accounts.userJson(u).put("attendance", mu.optInt("attendance")));
            }
        }
        JSONObject organizer = Store.get("users", m.getLong("employee_id"));
        return new JSONObject().put("id", m.optLong("id")).put("name", m.optString("name")).put("description", m.optString("description"))
                .put("color", Store.get("businesses", m.getLong("business_id")).optString("color")).put("tipology", m.optString("tipology"))
                .put("duration", Store.duration(Store.minutesBetween(start, Store.date(m, "end_time"))))
                .put("confirm_attendance", m.optBoolean("confirm_attendance")).put("employee_id", organizer.optLong("id"))
                .put("business_id", m.getLong("business_id")).put("employee", Accounts.userJson(organizer)).put("users", users)
                .put("weekDay", Store.weekDay(start)).put("start_time", m.getString("start_time")).put("end_time", m.getString("end_time"))
                .put("deleted", false);
    }

    /** Upcoming meetings of the user: confirmed (or organised) ones, and those still waiting for an answer. */
    private static JSONArray[] meetings(long userId) throws Exception {
        JSONArray confirmed = new JSONArray();
        JSONArray pending = new JSONArray();
        for (JSONObject m : Store.rows("meetings")) {
            if (!Store.date(m, "end_time").after(Store.now())) {
                continue;
            }
            if (m.optLong("employee_id") == userId) {
                confirmed.put(meetingJson(m));
                continue;
            }
            for (JSONObject mu : Store.objects(m.optJSONArray("users"))) {
                if (mu.optLong("user_id") == userId) {
                    int a = mu.optInt("attendance");
                    if (a == 1 || !m.optBoolean("confirm_attendance")) {
                        confirmed.put(meetingJson(m));
                    } else if (a == 0) {
                        pending.put(meetingJson(m));
                    }
                }
            }
        }
        return new JSONArray[]{confirmed, pending};
    }

    private static JSONArray callVisits(long userId) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject v : Store.where("call_visits", "employee_id", userId)) {
            if (Store.date(v, "date").after(Store.now())) {
                JSONObject o = Store.copy(v);
                o.put("weekDay", Store.weekDay(Store.date(v, "date"))).put("color", Store.get("businesses", v.getLong("business_id")).optString("color"));
                a.put(o);
            }
        }
        return a;
    }

    private static JSONObject timeBlock(long id, Date from, Date to) throws Exception {
        int expected = Punches.expected(id, from, to);
        int worked = Punches.worked(id, from, to);
        return new JSONObject().put("toWorkTimeParts", Store.parts(expected)).put("workedTimeParts", Store.parts(worked))
                .put("progress", expected == 0 ? 0 : Math.min(100, worked * 100 / expected));
    }

    static JSONObject employee(JSONObject u) throws Exception {
        long id = u.optLong("id");
        JSONObject e = u.optJSONObject("employee");
        if (e == null) {
            throw new StandInServer.Fail(403, Store.error("Solo para empleados", 403));
        }
        Date now = Store.now();
        Date today = Store.startOfDay(now);
        Date tomorrow = Store.addDays(today, 1);

        // Today: each shift with the punches inside it.
        JSONArray rows = new JSONArray();
        List<JSONObject> punches = Punches.punches(id);
        for (JSONObject s : Schedule.ofUser(id, today, tomorrow)) {
            if (!Schedule.isShift(s)) {
                continue;
            }
            Date start = Store.date(s, "start");
            Date end = Store.date(s, "end");
            String in = "--:--";
            String out = "--:--";
            for (JSONObject p : punches) {
                Date pin = Store.date(p, "datetime_in");
                if (Store.sameDay(pin, now) && pin.before(end)) {
                    if ("--:--".equals(in)) {
                        in = Store.hhmm(pin);
                    }
                    out = p.isNull("datetime_out") ? "--:--" : Store.hhmm(Store.date(p, "datetime_out"));
                }
            }
            rows.put(new JSONObject().put("checkIn", in).put("checkOut", out).put("progressColor", "--:--".equals(in) ? "#9e9e9e" : "#43a047")
                    .put("startTime", dial(start)).put("endTime", dial(end)).put("now", dial(now)));
        }
        JSONObject todayData = new JSONObject().put("sessionsAndPunchInOuts", rows)
                .put("workedTimeParts", Store.parts(Punches.worked(id, today, tomorrow)))
                .put("expectedTimeParts", Store.parts(Punches.expected(id, today, tomorrow)));
        Date week = Punches.weekStart(now);
        Date month = Punches.monthStart(now);

        // Counters.
        int unsigned = 0;
        for (JSONObject s : Schedule.ofUser(id, Store.addDays(today, -60), now)) {
            if ("EventSession".equals(s.optString("type")) && Store.date(s, "end").before(now) && (s.isNull("signed_at") || !s.has("signed_at"))) {
                unsigned++;
            }
        }
        int pendingPermissions = 0;
        for (JSONObject p : Store.rows("permissions")) {
            if (p.optInt("status") == 0 && p.optLong("user_id") != id && Accounts.supervises(u, p.optLong("business_id"))) {
                pendingPermissions++;
            }
        }
        int openReplacements = 0;
        for (JSONObject q : Store.rows("replacements")) {
            JSONObject s = Store.find("sessions", q.optLong("session_id"));
            if (q.optInt("state") == 0 && q.optLong("requester_id") != id && s != null && Accounts.worksAt(u, s.optLong("business_id"))
                    && Store.date(s, "start").after(now)) {
                openReplacements++;
            }
        }
        int reports = 0;
        for (JSONObject w : Store.where("weekly_reports", "user_id", id)) {
            reports += w.optInt("status") == 0 ? 1 : 0;
        }
        JSONObject counters = new JSONObject().put("unreadNotifications", counter(unreadNotifications(id, "employee")))
                .put("unreadSessions", counter(unsigned)).put("unreadMessages", counter(unreadMessages(id, "employee")))
                .put("unreadPermissions", counter(pendingPermissions)).put("unreadReplacements", counter(openReplacements))
                .put("unreadReports", counter(reports));

        // Next sessions (classes, group and PT sessions) and bookings given by the employee.
        JSONArray sessions = new JSONArray();
        for (JSONObject s : Schedule.upcoming(Schedule.ofUser(id, today, Store.addDays(today, 7)), 7)) {
            if (!"TimetableSession".equals(s.optString("type"))) {
                sessions.put(Schedule.brief(s));
            }
        }
        JSONArray bookings = new JSONArray();
        for (JSONObject b : Store.rows("bookings")) {
            if (b.optLong("employee_user_id") == id && b.optInt("status") != 2 && Store.date(Bookings.end(b)).after(now)) {
                bookings.put(Bookings.bookingJson(b));
            }
        }
        JSONArray permissions = new JSONArray();
        for (JSONObject p : Store.where("permissions", "user_id", id)) {
            if ((p.optInt("status") == 0 || p.optInt("status") == 1) && !Store.date(p, "to").before(today)) {
                permissions.put(new JSONObject().put("from", p.getString("from")).put("to", p.getString("to"))
                        .put("from_time", p.optString("from_time", "")).put("to_time", p.optString("to_time", ""))
                        .put("type", p.getString("type")).put("status", p.optInt("status"))
                        .put("days_consumed_by_permission", Permissions.days(p.getString("type"), Store.date(p, "from"), Store.date(p, "to"), u)));
            }
        }
        JSONArray birthdays = new JSONArray();
        for (JSONObject other : Store.rows("users")) {
            String b = other.optString("birthday", "");
            if (other.optLong("id") != id && b.length() == 10 && b.substring(5).equals(Store.day(now).substring(5))) {
                JSONArray ids = e.optJSONArray("business_ids");
                boolean colleague = false;
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    colleague |= Accounts.worksAt(other, ids.optLong(i));
                }
                if (colleague) {
                    JSONObject ju = Accounts.userJson(other);
                    ju.put("greeted", Store.where("messages", m -> m.optLong("from_user_id") == id && m.optString("created_at").startsWith(Store.day(now))
                            && m.optString("title").startsWith("Feliz")).size() > 0);
                    birthdays.put(ju);
                }
            }
        }
        JSONArray incidents = new JSONArray();
        for (JSONObject i : Store.rows("incidents")) {
            if (i.optInt("status") != 2 && (i.optLong("user_id") == id || Accounts.supervises(u, i.optLong("business_id")))) {
                incidents.put(Messages.incidentJson(i));
            }
        }
        JSONArray checkPoints = new JSONArray();
        for (JSONObject cp : Store.where("check_points", "user_id", id)) {
            if (Store.sameDay(Store.date(cp, "created_at"), now)) {
                checkPoints.put(Punches.checkPointJson(cp, u));
            }
        }
        JSONArray[] meetings = meetings(id);
        Date yearStart = Store.date(Store.cal(now).get(Calendar.YEAR) + "-01-01");
        Date fourMonths = Punches.monthStart(Store.addDays(now, -100));
        int yearBalance = (Punches.worked(id, yearStart, now) - Punches.expected(id, yearStart, now)) / 60;
        int fourBalance = (Punches.worked(id, fourMonths, now) - Punches.expected(id, fourMonths, now)) / 60;
        Date signature = Store.date(u, "signature_at");
        return Store.ok().put("countersData", counters).put("todayData", todayData)
                .put("weekData", timeBlock(id, week, Store.addDays(week, 7))).put("monthData", timeBlock(id, month, Punches.nextMonth(month)))
                .put("nextBookingsData", new JSONObject().put("title", "Próximas reservas").put("bookings", bookings))
                .put("nextSessionsData", new JSONObject().put("title", "Próximas sesiones").put("sessions", sessions))
                .put("nextPermissions", permissions).put("pending_bookings", pendingBookings(id))
                .put("pending_customer_business_requests", businessRequests(id)).put("year_balance_hours", yearBalance)
                .put("four_month_balance_hour", fourBalance).put("four_month_balance_visible", e.optBoolean("is_admin"))
                .put("happyBirthdayUsers", birthdays).put("incidents", incidents).put("meetings", meetings[0])
                .put("pending_agenda_events", meetings[1]).put("call_visits", callVisits(id)).put("check_points", checkPoints)
                .put("pending_signature_documents", pendingDocuments(id, 0)).put("pendingSignature", signature == null)
                .put("signatureRegisteredInLast24Hours", signature != null && signature.after(Store.addDays(now, -1)));
    }

    static JSONObject customer(Req r, JSONObject u) throws Exception {
        long id = u.optLong("id");
        Date now = Store.now();
        Date today = Store.startOfDay(now);
        long businessId = r.l("business_id");
        List<JSONObject> customers = Accounts.customers(r);
        if (customers.isEmpty()) {
            throw new StandInServer.Fail(403, Store.error("Solo para clientes", 403));
        }
        // Group sessions the customer takes part in, and the summons among them.
        JSONArray groups = new JSONArray();
        JSONArray summoned = new JSONArray();
        for (JSONObject s : Schedule.upcoming(Store.where("sessions", x -> "GroupSession".equals(x.optString("type"))), 14)) {
            if (!Bookings.participates(s, id) || (businessId != 0 && s.optLong("business_id") != businessId)) {
                continue;
            }
            JSONArray participants = new JSONArray();
            for (JSONObject p : Store.objects(s.optJSONArray("participants"))) {
                JSONObject pu = Store.get("users", p.getLong("user_id"));
                participants.put(new JSONObject().put("id", pu.optLong("id")).put("fullname", Accounts.fullname(pu)));
            }
            JSONObject employee = Store.get("users", s.getLong("user_id"));
            JSONObject g = Schedule.brief(s).put("participants", participants)
                    .put("responsible_employees", new JSONArray().put(Schedule.responsible(employee)));
            groups.put(g);
            for (JSONObject sm : Store.where("summons", "session_id", s.optLong("id"))) {
                if (sm.optLong("user_id") == id && sm.isNull("attendance")) {
                    summoned.put(Store.copy(g).put("id", sm.optLong("id")).put("groupSessionId", s.optLong("id"))
                            .put("location", s.optString("summon_location")).put("observations", sm.optString("observations"))
                            .put("participantName", Accounts.fullname(u)).put("summon_latitude", s.optDouble("summon_latitude", 0))
                            .put("summon_longitude", s.optDouble("summon_longitude", 0))
                            .put("summon_url", "https://maps.example/?q=" + s.optDouble("summon_latitude", 0) + "," + s.optDouble("summon_longitude", 0)));
                }
            }
        }
        // Classes booked.
        JSONArray sessions = new JSONArray();
        JSONArray bookings = new JSONArray();
        for (JSONObject b : Bookings.upcomingOf(id)) {
            if (businessId != 0 && b.optLong("business_id") != businessId) {
                continue;
            }
            JSONObject s = Store.find("sessions", b.optLong("session_id"));
            if (s != null) {
                sessions.put(Schedule.brief(s).put("booking_id", b.optLong("id")));
            } else {
                bookings.put(Bookings.bookingJson(b));
            }
        }
        JSONArray orders = new JSONArray();
        for (JSONObject c : customers) {
            for (JSONObject o : Store.where("orders", "customer_id", c.optLong("id"))) {
                if ("pending".equals(o.optString("status")) && o.optLong("booking_id") == 0 && (businessId == 0 || o.optLong("business_id") == businessId)) {
                    orders.put(Shop.pendingOrderJson(o));
                }
            }
        }
        JSONArray[] meetings = meetings(id);
        return Store.ok().put("countersData", new JSONObject().put("unreadNotifications", counter(unreadNotifications(id, "customer")))
                        .put("unreadMessages", counter(unreadMessages(id, "customer"))))
                .put("pending_signature_documents", pendingDocuments(id, businessId))
                .put("nextGroupSessionParticipantsData", new JSONObject().put("title", "Tus grupos").put("group_session_participants", groups))
                .put("nextSummonedGroupSessionParticipantsData", new JSONObject().put("title", "Convocatorias").put("summoned_group_session_participants", summoned))
                .put("nextSessionsData", new JSONObject().put("title", "Tus próximas clases").put("sessions", sessions))
                .put("nextBookingsData", new JSONObject().put("title", "Tus próximas reservas").put("bookings", bookings))
                .put("pending_bookings", pendingBookings(id)).put("pending_customer_business_requests", businessRequests(id))
                .put("orders", orders).put("meetings", meetings[0]).put("pending_agenda_events", meetings[1])
                .put("call_visits", new JSONArray()).put("today", Store.day(today));
    }

    static JSONObject incidents(Req r, JSONObject u) throws Exception {
        long id = u.optLong("id");
        JSONArray incidents = new JSONArray();
        List<JSONObject> mine = Store.where("incidents", "user_id", id);
        mine.sort((a, b) -> Store.date(b, "created_at").compareTo(Store.date(a, "created_at")));
        for (JSONObject i : mine) {
            incidents.put(Messages.incidentJson(i));
        }
        JSONArray[] meetings = meetings(id);
        Date signature = Store.date(u, "signature_at");
        return Store.ok().put("countersData", new JSONObject().put("unreadNotifications", counter(unreadNotifications(id, "customer")))
                        .put("unreadMessages", counter(unreadMessages(id, "customer"))))
                .put("pending_signature_documents", pendingDocuments(id, r.l("business_id"))).put("pendingSignature", signature == null)
                .put("signatureRegisteredInLast24Hours", signature != null && signature.after(Store.addDays(Store.now(), -1)))
                .put("pending_bookings", pendingBookings(id)).put("incidents", incidents)
                .put("pending_customer_business_requests", businessRequests(id)).put("meetings", meetings[0])
                .put("pending_agenda_events", meetings[1]).put("call_visits", new JSONArray());
    }

    /** Per year: the user's session days with a conflict, and the businesses' closed days and holidays. */
    static JSONObject specialDays(JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        int year = Store.cal(Store.now()).get(Calendar.YEAR);
        JSONObject event = new JSONObject();
        JSONObject timetable = new JSONObject();
        for (JSONObject s : Store.where("sessions", "user_id", u.optLong("id"))) {
            JSONArray conflicts = Schedule.conflicts(s);
            boolean serious = false;
            for (JSONObject c : Store.objects(conflicts)) {
                serious |= c.optInt("level") == 2;
            }
            if (serious) {
                JSONObject target = Schedule.isShift(s) ? timetable : event;
                String key = Schedule.appId(s);
                target.put(key, new JSONArray().put(Store.day(Store.date(s, "start"))));
            }
        }
        JSONArray closed = new JSONArray();
        JSONArray holidays = new JSONArray();
        java.util.Set<Long> businesses = new java.util.LinkedHashSet<>();
        JSONObject e = u.optJSONObject("employee");
        for (int i = 0; e != null && i < e.getJSONArray("business_ids").length(); i++) {
            businesses.add(e.getJSONArray("business_ids").getLong(i));
        }
        for (JSONObject c : Store.where("customers", "user_id", u.optLong("id"))) {
            businesses.add(c.getLong("business_id"));
        }
        for (long b : businesses) {
            JSONObject biz = Store.get("businesses", b);
            for (int i = 0; i < biz.optJSONArray("closed").length(); i++) {
                closed.put(biz.getJSONArray("closed").getString(i));
            }
            for (int i = 0; i < biz.optJSONArray("holidays").length(); i++) {
                holidays.put(biz.getJSONArray("holidays").getString(i));
            }
        }
        return o.put(String.valueOf(year), new JSONObject().put("event_sessions", event).put("timetable_sessions", timetable)
                .put("closed", closed).put("holidays", holidays));
    }
}
