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
 * Stand-in for the app's backend: leave (holidays, personal days, paid leave, temporary incapacity,
 * extra-hours compensation). Days consumed are the working days (Monday to Friday, less the
 * business's holidays and closed days) a range covers; holidays and personal days draw on the
 * contract's yearly allowance and compensations on the extra-hours balance.
 * Status: 0 pending, 1 approved, 2 denied, 3 cancelled.
 */
final class Permissions {

    static final String HR = "HolidaysRequest";
    static final String PD = "PersonalDay";
    static final String PLP = "PaidLeavePermission";
    static final String TI = "TemporaryIncapacitation";
    static final String EHC = "ExtraHoursCompensation";

    private Permissions() {
    }

    static void routes() {
        on("GET", "/api/v1/permissions", r -> year(r.user(), r.has("year") ? r.i("year") : Store.cal(Store.now()).get(Calendar.YEAR)));
        on("GET", "/api/v1/permissions/days_consumed", r -> {
            String type = typeOfCode(r.i("permission_type"));
            Date from = Store.date(r.s("from"));
            Date to = r.has("to") ? Store.date(r.s("to")) : from;
            if (from == null || to == null || to.before(from)) {
                return Store.ok().put("days", 0);
            }
            return Store.ok().put("days", days(type, from, to, r.user()));
        });
        on("POST", "/api/v1/holidays_requests", r -> createRanges(r, HR));
        on("POST", "/api/v1/personal_days", r -> createRanges(r, PD));
        on("POST", "/api/v1/paid_leave_permissions", r -> create(r, r.user(), PLP, false));
        on("POST", "/api/v1/extra_hours_compensations", r -> create(r, r.user(), EHC, false));
        for (String[] t : new String[][]{{"holidays_requests", HR}, {"personal_days", PD}, {"paid_leave_permissions", PLP},
                {"extra_hours_compensations", EHC}, {"temporary_incapacitations", TI}}) {
            String path = t[0];
            String type = t[1];
            on("PUT", "/api/v1/" + path + "/{id}", r -> update(r, own(r, type), false));
            on("POST", "/api/v1/" + path + "/{id}/cancel", r -> {
                JSONObject p = own(r, type);
                int status = p.optInt("status");
                if (status == 2 || status == 3) {
                    return Store.refuse("La solicitud ya no está activa");
                }
                if (status == 1 && !Store.date(p, "from").after(Store.now())) {
                    return Store.refuse("No puedes cancelar un permiso ya disfrutado");
                }
                p.put("status", 3).put("cancelled_at", Store.iso(Store.now()));
                return Store.ok();
            });
            on("POST", "/api/v1/admin/" + path, r -> create(r, Store.get("users", r.l("user_id")), type, true));
            on("PUT", "/api/v1/admin/" + path + "/{id}", r -> update(r, managed(r, type), true));
            on("POST", "/api/v1/admin/" + path + "/{id}/accept", r -> decide(r, managed(r, type), 1));
            on("POST", "/api/v1/admin/" + path + "/{id}/reject", r -> decide(r, managed(r, type), 2));
            on("DELETE", "/api/v1/admin/" + path + "/{id}", r -> {
                JSONObject p = managed(r, type);
                Store.remove("permissions", p.optLong("id"));
                return Store.ok();
            });
        }
        on("POST", "/api/v1/documents/chunks", r -> {
            Part file = r.files.get("file");
            if (file == null) {
                return Store.refuse("Falta el archivo");
            }
            Store.add("uploads", new JSONObject().put("document_id", r.l("id")).put("name", r.s("name", file.fileName))
                    .put("type", r.s("type", file.contentType)).put("size", file.bytes.length).put("user_id", r.uid()));
            return Store.ok();
        });
        on("GET", "/api/v1/admin/permissions", Permissions::adminList);
        on("GET", "/api/v1/admin/permissions/available_days", r -> {
            JSONObject u = Store.get("users", r.l("user_id"));
            managedUser(r, u);
            int year = r.has("year") ? r.i("year") : Store.cal(Store.now()).get(Calendar.YEAR);
            return Store.ok().put("hr", new JSONObject().put("unused", allowance(u, HR, year) - used(u, HR, year)))
                    .put("pd", new JSONObject().put("unused", allowance(u, PD, year) - used(u, PD, year)))
                    .put("ehc", new JSONObject().put("unused", extraHours(u)));
        });
        on("GET", "/api/v1/admin/permissions/users", r -> {
            long businessId = r.l("business_id");
            if (!Accounts.supervises(r.user(), businessId)) {
                throw new Fail(403, Store.error("No supervisas este centro", 403));
            }
            Date from = Store.seconds(r.l("from"));
            Date to = Store.seconds(r.l("to"));
            JSONArray a = new JSONArray();
            for (JSONObject p : Store.rows("permissions")) {
                JSONObject u = Store.find("users", p.optLong("user_id"));
                if (u != null && Accounts.worksAt(u, businessId) && p.optInt("status") == 1
                        && !Store.date(p, "from").after(to) && !Store.addDays(Store.date(p, "to"), 1).before(from)) {
                    a.put(new JSONObject().put("id", p.optLong("id")).put("permission_type", p.getString("type"))
                            .put("from_date_real", Store.iso(Store.date(p, "from")))
                            .put("to_date_real", Store.iso(Store.addDays(Store.date(p, "to"), 1))).put("user", Accounts.userJson(u)));
                }
            }
            return Store.ok().put("permissions", a);
        });
        on("GET", "/api/v1/admin/permissions/timetable_roles", r -> {
            JSONArray businessIds = r.arr("business_ids");
            JSONArray a = new JSONArray();
            for (JSONObject role : Store.rows("timetable_roles")) {
                boolean used = false;
                for (JSONObject u : Store.rows("users")) {
                    JSONObject e = u.optJSONObject("employee");
                    used |= e != null && Store.contains(e.optJSONArray("role_ids"), role.optLong("id")) && anyBusiness(u, businessIds);
                }
                if (used) {
                    a.put(Accounts.roleJson(role));
                }
            }
            return Store.ok().put("timetable_roles", a);
        });
        on("GET", "/api/v1/admin/permissions/users_by_role", r -> {
            JSONArray businessIds = r.arr("business_ids");
            JSONArray a = new JSONArray();
            for (JSONObject u : Store.rows("users")) {
                JSONObject e = u.optJSONObject("employee");
                if (e != null && anyBusiness(u, businessIds) && (r.l("role_id") == 0 || Store.contains(e.optJSONArray("role_ids"), r.l("role_id")))) {
                    a.put(Accounts.userJson(u));
                }
            }
            return Store.ok().put("users", a);
        });
        on("POST", "/api/v1/admin/permissions/{id}/reasons", r -> {
            JSONObject p = Store.get("permissions", r.id());
            managedUser(r, Store.get("users", p.getLong("user_id")));
            if (!r.has("message")) {
                return Store.refuse("Escribe el motivo");
            }
            p.put("reasons", r.s("message"));
            Messages.notify(p.getLong("user_id"), "employee", p.getString("type"), "Motivo de tu solicitud", r.s("message"),
                    new JSONObject().put(idKey(p.getString("type")), p.optLong("id")));
            return Store.ok();
        });
    }

    private static boolean anyBusiness(JSONObject u, JSONArray businessIds) {
        for (int i = 0; i < businessIds.length(); i++) {
            if (Accounts.worksAt(u, businessIds.optLong(i))) {
                return true;
            }
        }
        return false;
    }

    // ---- types ----

    static String typeOfCode(int code) {
        switch (code) {
            case 2:
                return TI;
            case 3:
                return PLP;
            case 4:
                return PD;
            case 5:
                return EHC;
            default:
                return HR;
        }
    }

    static String shortType(String type) {
        switch (type) {
            case PD:
                return "PD";
            case PLP:
                return "PLP";
            case TI:
                return "TI";
            case EHC:
                return "EHC";
            default:
                return "HR";
        }
    }

    static String label(String type) {
        switch (type) {
            case PD:
                return "Asuntos propios";
            case PLP:
                return "Permiso retribuido";
            case TI:
                return "Incapacidad temporal";
            case EHC:
                return "Compensación de horas";
            default:
                return "Vacaciones";
        }
    }

    static String conflictName(String type) {
        switch (type) {
            case PLP:
                return "paid_leave_permission";
            case TI:
                return "incapacitation";
            case EHC:
                return "extra_hours_compensation";
            default:
                return "holidays";
        }
    }

    private static String idKey(String type) {
        return PLP.equals(type) ? "paidLeavePermissionId" : "holidaysRequestId";
    }

    // ---- days ----

    /** Whether the permission covers that day (from and to are whole days). */
    static boolean covers(JSONObject p, Date day) {
        Date from = Store.date(p, "from");
        Date to = Store.date(p, "to");
        Date d = Store.startOfDay(day);
        return from != null && to != null && !d.before(Store.startOfDay(from)) && !d.after(Store.startOfDay(to));
    }

    private static boolean workingDay(JSONObject u, Date d) {
        int dow = Store.cal(d).get(Calendar.DAY_OF_WEEK);
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
            return false;
        }
        JSONObject e = u.optJSONObject("employee");
        JSONArray ids = e == null ? null : e.optJSONArray("business_ids");
        String day = Store.day(d);
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject b = Store.find("businesses", ids.optLong(i));
            if (b != null && (contains(b.optJSONArray("holidays"), day) || contains(b.optJSONArray("closed"), day))) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (s.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Days a range consumes: working days, or calendar days for incapacity. */
    static int days(String type, Date from, Date to, JSONObject u) {
        int n = 0;
        for (Date d = Store.startOfDay(from); !d.after(Store.startOfDay(to)); d = Store.addDays(d, 1)) {
            if (TI.equals(type) || workingDay(u, d)) {
                n++;
            }
        }
        return n;
    }

    static double hours(JSONObject p) {
        String start = p.optString("from_time", "");
        String end = p.optString("to_time", "");
        if (start.length() < 5 || end.length() < 5) {
            return 0;
        }
        Date day = Store.date(p, "from");
        return Math.max(0, Store.minutesBetween(Schedule.at(day, start), Schedule.at(day, end)) / 60.0);
    }

    /** Hours of work a permission covers in [from, to): its hours, or the contract's day for each day. */
    static double hoursIn(JSONObject p, JSONObject u, Date from, Date to) {
        JSONObject contract = u.optJSONObject("employee") == null ? null : u.optJSONObject("employee").optJSONObject("contract");
        double day = contract == null ? 8 : contract.optDouble("hours_per_week", 40) / 5;
        if (hours(p) > 0) {
            return covers(p, from) || (!Store.date(p, "from").before(from) && Store.date(p, "from").before(to)) ? hours(p) : 0;
        }
        double h = 0;
        for (Date d = Store.startOfDay(Store.date(p, "from")); !d.after(Store.date(p, "to")); d = Store.addDays(d, 1)) {
            if (!d.before(from) && d.before(to) && workingDay(u, d)) {
                h += day;
            }
        }
        return h;
    }

    static int allowance(JSONObject u, String type, int year) {
        JSONObject e = u.optJSONObject("employee");
        JSONObject contract = e == null ? null : e.optJSONObject("contract");
        if (contract == null) {
            return 0;
        }
        return HR.equals(type) ? contract.optInt("holidays") : PD.equals(type) ? contract.optInt("personal_days") : 0;
    }

    /** Days of that type taken or asked for in the year (pending and approved). */
    static int used(JSONObject u, String type, int year) {
        int n = 0;
        for (JSONObject p : Store.where("permissions", "user_id", u.optLong("id"))) {
            if (type.equals(p.optString("type")) && (p.optInt("status") == 0 || p.optInt("status") == 1)
                    && Store.cal(Store.date(p, "from")).get(Calendar.YEAR) == year) {
                n += days(type, Store.date(p, "from"), Store.date(p, "to"), u);
            }
        }
        return n;
    }

    static double extraHours(JSONObject u) {
        double balance = 0;
        for (JSONObject x : Store.rows("extra_hours")) {
            if (x.optLong("user_id") == u.optLong("id")) {
                balance += x.optDouble("hours", 0);
            }
        }
        for (JSONObject p : Store.where("permissions", "user_id", u.optLong("id"))) {
            if (EHC.equals(p.optString("type")) && (p.optInt("status") == 0 || p.optInt("status") == 1)) {
                balance -= hours(p);
            }
        }
        return Shop.round(balance);
    }

    private static double extraHoursUsed(JSONObject u) {
        double used = 0;
        for (JSONObject p : Store.where("permissions", "user_id", u.optLong("id"))) {
            if (EHC.equals(p.optString("type")) && p.optInt("status") == 1) {
                used += hours(p);
            }
        }
        return used;
    }

    // ---- views ----

    static JSONObject permissionJson(JSONObject p) throws Exception {
        JSONObject u = Store.get("users", p.getLong("user_id"));
        String type = p.getString("type");
        int sessions = 0;
        int shifts = 0;
        for (JSONObject s : Store.where("sessions", "user_id", u.optLong("id"))) {
            if (covers(p, Store.date(s, "start"))) {
                if (Schedule.isShift(s)) {
                    shifts++;
                } else {
                    sessions++;
                }
            }
        }
        JSONArray docs = new JSONArray();
        for (JSONObject d : Store.objects(p.optJSONArray("documents"))) {
            String url = "https://manager.example/permissions/" + p.optLong("id") + "/documents/" + d.optLong("id");
            docs.put(new JSONObject().put("id", d.optLong("id")).put("name", d.optString("name")).put("type", d.optString("type", "application/pdf"))
                    .put("url", url).put("thumbnail", url + "?thumb=1").put("preview", url + "?preview=1"));
        }
        double hours = hours(p);
        String subtitle = hours > 0 ? p.optString("from_time") + " - " + p.optString("to_time")
                : days(type, Store.date(p, "from"), Store.date(p, "to"), u) + " días";
        JSONObject e = u.optJSONObject("employee");
        return new JSONObject().put("id", p.optLong("id")).put("type", type).put("from", p.getString("from")).put("to", p.getString("to"))
                .put("status", p.optInt("status")).put("requested", p.optString("requested", Store.iso(Store.now())))
                .put("from_time", p.optString("from_time", null)).put("to_time", p.optString("to_time", null))
                .put("reasons", p.optString("reasons", null)).put("request_reasons", p.optString("request_reasons", null))
                .put("authorizator", p.optString("authorizator", null)).put("authorizated_at", p.optString("authorizated_at", null))
                .put("days_consumed_by_permission", days(type, Store.date(p, "from"), Store.date(p, "to"), u))
                .put("sessions_affected", sessions).put("timetable_sessions_affected", shifts)
                .put("affected_text", sessions + shifts == 0 ? "" : (sessions + shifts) + " sesiones y jornadas afectadas")
                .put("documents", docs).put("report_url", "https://backoffice.example/api/v1/permissions/" + p.optLong("id") + "/report_" + reportSuffix(type))
                .put("requested_substitutions", false).put("permission_can_request_substitutions", sessions > 0)
                .put("permission_can_generate_report", p.optInt("status") == 1)
                .put("permission_affected_timetable_sessions_can_be_removed", shifts > 0)
                .put("extraInfoSubtitle", new JSONObject().put("icon", conflictName(type)).put("text", subtitle))
                .put("user_id", u.optLong("id")).put("user_name", Accounts.fullname(u)).put("avatar", u.optString("avatar"))
                .put("self_employed", e != null && e.optBoolean("self_employed"))
                .put("external_employee", e != null && e.optBoolean("external_employee"));
    }

    /** Report path suffix of each type (backoffice PDF links). */
    private static String reportSuffix(String type) {
        switch (type) {
            case PD:
                return "personal_days";
            case PLP:
                return "paid_leave_permission";
            case TI:
                return "temporary_incapacitation";
            case EHC:
                return "extra_hours_compensation";
            default:
                return "holidays";
        }
    }

    private static JSONObject year(JSONObject u, int year) throws Exception {
        if (u.optJSONObject("employee") == null) {
            throw new Fail(403, Store.error("Solo para empleados", 403));
        }
        JSONArray list = new JSONArray();
        int ti = 0;
        int plp = 0;
        List<JSONObject> mine = Store.where("permissions", "user_id", u.optLong("id"));
        mine.sort((a, b) -> Store.date(b, "from").compareTo(Store.date(a, "from")));
        for (JSONObject p : mine) {
            if (Store.cal(Store.date(p, "from")).get(Calendar.YEAR) != year) {
                continue;
            }
            list.put(permissionJson(p));
            if (p.optInt("status") == 1 && TI.equals(p.getString("type"))) {
                ti += days(TI, Store.date(p, "from"), Store.date(p, "to"), u);
            }
            if (p.optInt("status") == 1 && PLP.equals(p.getString("type"))) {
                plp += days(PLP, Store.date(p, "from"), Store.date(p, "to"), u);
            }
        }
        int hrUsed = used(u, HR, year);
        int pdUsed = used(u, PD, year);
        return Store.ok().put("user", Accounts.userJson(u))
                .put("available_holidays", new JSONObject().put("total", allowance(u, HR, year)).put("used", hrUsed).put("unused", allowance(u, HR, year) - hrUsed))
                .put("available_personal_days", new JSONObject().put("total", allowance(u, PD, year)).put("used", pdUsed).put("unused", allowance(u, PD, year) - pdUsed))
                .put("available_extra_hours", new JSONObject().put("unused", extraHours(u)).put("used", extraHoursUsed(u)))
                .put("temporary_incapacitation_days", ti).put("paid_leave_permission_days", plp).put("social_security_benefits_days", ti)
                .put("permissions", list);
    }

    // ---- requests ----

    private static JSONObject own(Req r, String type) {
        JSONObject p = Store.get("permissions", r.id());
        if (p.optLong("user_id") != r.uid() || !type.equals(p.optString("type"))) {
            throw Store.missing("Solicitud no encontrada");
        }
        return p;
    }

    private static void managedUser(Req r, JSONObject u) {
        JSONObject e = u.optJSONObject("employee");
        JSONArray ids = e == null ? null : e.optJSONArray("business_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (Accounts.supervises(r.user(), ids.optLong(i))) {
                return;
            }
        }
        throw new Fail(403, Store.error("No gestionas los permisos de este empleado", 403));
    }

    private static JSONObject managed(Req r, String type) {
        JSONObject p = Store.get("permissions", r.id());
        if (!type.equals(p.optString("type"))) {
            throw Store.missing("Solicitud no encontrada");
        }
        managedUser(r, Store.get("users", p.optLong("user_id")));
        return p;
    }

    /** Why a range can't be asked for, or null. */
    private static String check(JSONObject u, String type, Date from, Date to, long exceptId, boolean admin) {
        if (from == null || to == null) {
            return "Indica las fechas";
        }
        if (to.before(from)) {
            return "La fecha de fin es anterior a la de inicio";
        }
        if (!admin && !TI.equals(type) && Store.startOfDay(from).before(Store.startOfDay(Store.now()))) {
            return "No puedes pedir días pasados";
        }
        if (!TI.equals(type) && days(type, from, to, u) == 0) {
            return "El rango no incluye ningún día laborable";
        }
        for (JSONObject p : Store.where("permissions", "user_id", u.optLong("id"))) {
            if (p.optLong("id") != exceptId && (p.optInt("status") == 0 || p.optInt("status") == 1)
                    && !Store.date(p, "from").after(to) && !Store.date(p, "to").before(Store.startOfDay(from))
                    && hours(p) == 0) {
                return "Ya tienes " + label(p.optString("type")).toLowerCase(Locale.ROOT) + " del " + Store.fmt("dd/MM", Store.date(p, "from"))
                        + " al " + Store.fmt("dd/MM", Store.date(p, "to"));
            }
        }
        return null;
    }

    private static Object createRanges(Req r, String type) throws Exception {
        JSONObject u = r.user();
        JSONArray ranges = r.arr("ranges");
        if (ranges.length() == 0) {
            return Store.refuse("Elige al menos un día");
        }
        int year = Store.cal(Store.now()).get(Calendar.YEAR);
        int asked = 0;
        List<Date[]> list = new ArrayList<>();
        for (int i = 0; i < ranges.length(); i++) {
            Object item = ranges.get(i);
            String a;
            String b;
            if (item instanceof JSONArray) {
                a = ((JSONArray) item).optString(0);
                b = ((JSONArray) item).optString(1, a);
            } else {
                JSONObject o = (JSONObject) item;
                a = o.optString("from");
                b = o.optString("to", a);
            }
            Date from = Store.date(a);
            Date to = Store.date(b);
            String why = check(u, type, from, to, 0, false);
            if (why != null) {
                return Store.refuse(why);
            }
            year = Store.cal(from).get(Calendar.YEAR);
            asked += days(type, from, to, u);
            list.add(new Date[]{from, to});
        }
        int left = allowance(u, type, year) - used(u, type, year);
        if (asked > left) {
            return Store.refuse("No tienes suficientes días disponibles: pides " + asked + " y te quedan " + left);
        }
        for (Date[] range : list) {
            insert(u, type, range[0], range[1], null, null, r, false);
        }
        return Store.ok();
    }

    private static Object create(Req r, JSONObject u, String type, boolean admin) throws Exception {
        if (admin) {
            managedUser(r, u);
        }
        Date from = Store.date(r.s("from"));
        Date to = r.has("to") ? Store.date(r.s("to")) : from;
        String why = check(u, type, from, to, 0, admin);
        if (why != null) {
            return Store.refuse(why);
        }
        if (HR.equals(type) || PD.equals(type)) {
            int left = allowance(u, type, Store.cal(from).get(Calendar.YEAR)) - used(u, type, Store.cal(from).get(Calendar.YEAR));
            if (days(type, from, to, u) > left) {
                return Store.refuse("No hay suficientes días disponibles: quedan " + left);
            }
        }
        String start = r.s("start");
        String end = r.s("end");
        if (EHC.equals(type) || ((PLP.equals(type)) && start != null)) {
            if (start == null || end == null || start.compareTo(end) >= 0) {
                return Store.refuse("La hora de fin debe ser posterior a la de inicio");
            }
        }
        if (EHC.equals(type)) {
            double h = Store.minutesBetween(Schedule.at(from, start), Schedule.at(from, end)) / 60.0;
            if (h > extraHours(u)) {
                return Store.refuse("No tienes suficientes horas extra: te quedan " + extraHours(u) + " h");
            }
        }
        JSONObject p = insert(u, type, from, to, start, end, r, admin);
        return Store.ok().put("permission", permissionJson(p));
    }

    private static JSONObject insert(JSONObject u, String type, Date from, Date to, String start, String end, Req r, boolean admin) throws Exception {
        JSONObject e = u.optJSONObject("employee");
        boolean auto = admin || (e != null && e.optBoolean("auto_accept_own_permissions"));
        JSONObject me = r.user();
        JSONObject p = new JSONObject().put("user_id", u.optLong("id")).put("business_id", e == null ? 0 : e.getJSONArray("business_ids").optLong(0))
                .put("type", type).put("from", Store.day(from)).put("to", Store.day(to)).put("status", auto ? 1 : 0)
                .put("requested", Store.iso(Store.now())).put("request_reasons", r.s("reasons"))
                .put("documents", files(r, new JSONArray()));
        if (start != null) {
            p.put("from_time", start).put("to_time", end);
        }
        if (auto) {
            p.put("authorizator", Accounts.fullname(me)).put("authorizated_at", Store.iso(Store.now()));
        }
        Store.add("permissions", p);
        if (!auto) {
            for (JSONObject boss : Store.rows("users")) {
                if (boss.optLong("id") != u.optLong("id") && Accounts.supervises(boss, p.optLong("business_id"))) {
                    Messages.notify(boss.optLong("id"), "employee", type, "Solicitud de " + label(type).toLowerCase(Locale.ROOT),
                            Accounts.fullname(u) + " ha solicitado " + label(type).toLowerCase(Locale.ROOT),
                            new JSONObject().put(idKey(type), p.optLong("id")));
                }
            }
        } else if (admin && u.optLong("id") != me.optLong("id")) {
            Messages.notify(u.optLong("id"), "employee", type, label(type) + " registradas", "Te han registrado " + label(type).toLowerCase(Locale.ROOT)
                    + " del " + Store.fmt("dd/MM", from) + " al " + Store.fmt("dd/MM", to), new JSONObject().put(idKey(type), p.optLong("id")));
        }
        return p;
    }

    /** Applies the files list (add / delete / update_name) of a request to the documents. */
    private static JSONArray files(Req r, JSONArray docs) throws Exception {
        JSONArray list = r.arr("files");
        for (int i = 0; r.has("files[" + i + "][file_status]") || r.files.containsKey("files[" + i + "][file]"); i++) {
            JSONObject f = new JSONObject().put("file_status", r.s("files[" + i + "][file_status]", "add"))
                    .put("file_id", r.l("files[" + i + "][file_id]")).put("file_name", r.s("files[" + i + "][file_name]"));
            Part part = r.files.get("files[" + i + "][file]");
            if (part != null) {
                f.put("file_name", f.optString("file_name", part.fileName)).put("size", part.bytes.length).put("mime", part.contentType);
            }
            list.put(f);
        }
        long next = 0;
        for (JSONObject p : Store.rows("permissions")) {
            for (JSONObject d : Store.objects(p.optJSONArray("documents"))) {
                next = Math.max(next, d.optLong("id"));
            }
        }
        for (JSONObject f : Store.objects(list)) {
            String status = f.optString("file_status", "add");
            if ("add".equals(status)) {
                docs.put(new JSONObject().put("id", ++next).put("name", f.optString("file_name", "documento"))
                        .put("type", f.optString("mime", "application/pdf")));
            } else {
                for (int k = 0; k < docs.length(); k++) {
                    if (docs.getJSONObject(k).optLong("id") == f.optLong("file_id")) {
                        if ("delete".equals(status)) {
                            docs.remove(k);
                        } else {
                            docs.getJSONObject(k).put("name", f.optString("file_name"));
                        }
                        break;
                    }
                }
            }
        }
        return docs;
    }

    private static Object update(Req r, JSONObject p, boolean admin) throws Exception {
        String type = p.getString("type");
        JSONObject u = Store.get("users", p.getLong("user_id"));
        if (TI.equals(type) && !admin) {
            p.put("documents", files(r, p.optJSONArray("documents") == null ? new JSONArray() : p.getJSONArray("documents")));
            return Store.ok().put("permission", permissionJson(p));
        }
        if (!admin && p.optInt("status") != 0) {
            return Store.refuse("Solo puedes modificar solicitudes pendientes");
        }
        Date from = r.has("from") ? Store.date(r.s("from")) : Store.date(p, "from");
        Date to = r.has("to") ? Store.date(r.s("to")) : EHC.equals(type) ? from : Store.date(p, "to");
        String why = check(u, type, from, to, p.optLong("id"), admin);
        if (why != null) {
            return Store.refuse(why);
        }
        if (HR.equals(type) || PD.equals(type)) {
            int year = Store.cal(from).get(Calendar.YEAR);
            int left = allowance(u, type, year) - used(u, type, year) + days(type, Store.date(p, "from"), Store.date(p, "to"), u);
            if (days(type, from, to, u) > left) {
                return Store.refuse("No hay suficientes días disponibles: quedan " + left);
            }
        }
        p.put("from", Store.day(from)).put("to", Store.day(to));
        if (r.has("start") && r.has("end")) {
            if (r.s("start").compareTo(r.s("end")) >= 0) {
                return Store.refuse("La hora de fin debe ser posterior a la de inicio");
            }
            p.put("from_time", r.s("start")).put("to_time", r.s("end"));
        }
        if (r.p.has("reasons")) {
            p.put("request_reasons", r.s("reasons"));
        }
        p.put("documents", files(r, p.optJSONArray("documents") == null ? new JSONArray() : p.getJSONArray("documents")));
        p.put("updated_at", Store.iso(Store.now()));
        return Store.ok().put("permission", permissionJson(p));
    }

    private static Object decide(Req r, JSONObject p, int status) throws Exception {
        if (p.optInt("status") == 3) {
            return Store.refuse("La solicitud fue cancelada");
        }
        if (p.optInt("status") == status) {
            return Store.refuse(status == 1 ? "La solicitud ya estaba aceptada" : "La solicitud ya estaba denegada");
        }
        p.put("status", status).put("authorizator", Accounts.fullname(r.user())).put("authorizated_at", Store.iso(Store.now()));
        String type = p.getString("type");
        Messages.notify(p.getLong("user_id"), "employee", type, label(type) + (status == 1 ? " aceptadas" : " denegadas"),
                "Del " + Store.fmt("dd/MM", Store.date(p, "from")) + " al " + Store.fmt("dd/MM", Store.date(p, "to")),
                new JSONObject().put(idKey(type), p.optLong("id")));
        return Store.ok();
    }

    // ---- admin list ----

    private static Object adminList(Req r) throws Exception {
        JSONObject me = r.user();
        int year = r.has("year") ? r.i("year") : Store.cal(Store.now()).get(Calendar.YEAR);
        String type = r.s("type", "");
        long roleId = r.l("role_id");
        long userId = r.l("user_id");
        String filter = r.s("filter", "").toLowerCase(Locale.ROOT);
        JSONArray companies = r.arr("company_ids");
        List<JSONObject> visible = new ArrayList<>();
        int[] counts = new int[5];
        int[] userCounts = new int[5];
        String[] keys = {"HR", "PLP", "EHC", "TI", "PD"};
        for (JSONObject p : Store.rows("permissions")) {
            JSONObject u = Store.find("users", p.optLong("user_id"));
            if (u == null || Store.cal(Store.date(p, "from")).get(Calendar.YEAR) != year) {
                continue;
            }
            boolean managedHere = false;
            JSONArray ids = u.optJSONObject("employee") == null ? null : u.getJSONObject("employee").optJSONArray("business_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                boolean companyOk = companies.length() == 0 || Store.contains(companies, ids.optLong(i));
                managedHere |= companyOk && Accounts.supervises(me, ids.optLong(i));
            }
            if (!managedHere || (roleId != 0 && !Store.contains(u.getJSONObject("employee").optJSONArray("role_ids"), roleId))
                    || !Accounts.fullname(u).toLowerCase(Locale.ROOT).contains(filter)) {
                continue;
            }
            int k = java.util.Arrays.asList(keys).indexOf(shortType(p.getString("type")));
            if (p.optInt("status") == 0) {
                counts[k]++;
                if (u.optLong("id") == userId) {
                    userCounts[k]++;
                }
            }
            String t = shortType(p.getString("type"));
            boolean typeOk = type.isEmpty() || type.equals(t) || ("HR".equals(type) && "PD".equals(t));
            if (typeOk && (userId == 0 || u.optLong("id") == userId)) {
                visible.add(p);
            }
        }
        visible.sort((a, b) -> a.optInt("status") != b.optInt("status") ? a.optInt("status") - b.optInt("status")
                : Store.date(b, "requested").compareTo(Store.date(a, "requested")));
        JSONArray list = new JSONArray();
        int offset = r.i("offset");
        int size = r.has("page_size") ? r.i("page_size") : 20;
        for (int i = offset; i < visible.size() && i < offset + size; i++) {
            list.put(permissionJson(visible.get(i)));
        }
        JSONObject heading = new JSONObject().put("non_past_year", year >= Store.cal(Store.now()).get(Calendar.YEAR))
                .put("holidays", new JSONObject().put("number", counts[0] + counts[4]).put("user_info", userCounts[0] + userCounts[4]))
                .put("paid_leave_permissions", new JSONObject().put("number", counts[1]).put("user_info", userCounts[1]))
                .put("extra_hours_compensations", new JSONObject().put("number", counts[2]).put("user_info", userCounts[2]))
                .put("temporary_incapacitations", new JSONObject().put("number", counts[3]).put("user_info", userCounts[3]))
                .put("personal_days", new JSONObject().put("number", counts[4]).put("user_info", userCounts[4]));
        JSONObject selected = new JSONObject();
        JSONObject u = userId == 0 ? null : Store.find("users", userId);
        if (u != null) {
            JSONObject y = year(u, year);
            selected.put("user", Accounts.userJson(u)).put("extra_hours_compensation_hours", extraHours(u))
                    .put("paid_leave_permission_days", y.getInt("paid_leave_permission_days"))
                    .put("temporary_incapacitation_days", y.getInt("temporary_incapacitation_days"))
                    .put("social_security_benefits_days", y.getInt("social_security_benefits_days"))
                    .put("unused_holidays_info", new JSONObject().put("total", allowance(u, HR, year)).put("used", used(u, HR, year))
                            .put("unused", allowance(u, HR, year) - used(u, HR, year)).put("total_by_contract", allowance(u, HR, year))
                            .put("this_year", String.valueOf(year)).put("this_year_days", String.valueOf(allowance(u, HR, year))))
                    .put("unused_personal_days_info", new JSONObject().put("total", allowance(u, PD, year)).put("used", used(u, PD, year))
                            .put("unused", allowance(u, PD, year) - used(u, PD, year)));
        }
        return Store.ok().put("permissions", list).put("heading_info", heading).put("user_selected_info", selected);
    }
}
