// Stand-in for the app's backend, which can't be had: part of the stand-in HTTPS server (stubs/).
package stubs.server;

import static stubs.server.StandInServer.on;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.StandInServer.Fail;
import stubs.server.StandInServer.Part;
import stubs.server.StandInServer.Req;

/**
 * Stand-in for the app's backend: messages between staff and customers, notifications (each with
 * its profile, read and hidden state), incidents and their spaces, the recipient lookups, and the
 * answers to forms and rating surveys.
 */
final class Messages {

    private Messages() {
    }

    static void routes() {
        on("GET", "/api/v1/messages", r -> list(r, "employee"));
        on("GET", "/api/v1/customer/messages", r -> list(r, "customer"));
        on("POST", "/api/v1/messages/{id}/viewed", r -> viewed(r));
        on("POST", "/api/v1/customer/messages/{id}/viewed", r -> viewed(r));
        on("GET", "/api/v1/messages/users", r -> Store.ok().put("users", users(Accounts.staff(r.l("business_id") == 0
                ? firstBusiness(r.user()) : r.l("business_id")), r.uid())));
        on("GET", "/api/v1/customer/messages/users", r -> {
            List<JSONObject> staff = new ArrayList<>();
            for (JSONObject c : Accounts.customers(r)) {
                staff.addAll(Accounts.staff(c.getLong("business_id")));
            }
            return Store.ok().put("users", users(staff, r.uid()));
        });
        on("POST", "/api/v1/messages", r -> send(r, "employee"));
        on("POST", "/api/v1/customer/messages", r -> send(r, "customer"));
        on("POST", "/api/v1/messages/{id}/resend", r -> resend(r, "employee"));
        on("POST", "/api/v1/customer/messages/{id}/resend", r -> resend(r, "customer"));
        on("GET", "/api/v1/messages/recipient_groups", r -> {
            long businessId = r.l("business_id");
            JSONArray roles = new JSONArray();
            for (JSONObject role : Store.rows("timetable_roles")) {
                roles.put(Accounts.roleJson(role).put("avatar", "https://manager.example/roles/" + role.getString("key") + ".png"));
            }
            // "instructor" groups the staff who give the centre's activities; the app lists those activities under it.
            roles.put(new JSONObject().put("id", 0).put("key", "instructor").put("name", "Monitores de actividades")
                    .put("avatar", "https://manager.example/roles/instructor.png"));
            return Store.ok().put("roles", roles).put("mailing_lists", Store.array(Store.where("mailing_lists", "business_id", businessId)));
        });
        on("GET", "/api/v1/messages/email_templates", r -> {
            List<JSONObject> templates = Store.where("email_templates", "business_id", r.l("business_id"));
            JSONObject def = null;
            for (JSONObject t : templates) {
                if (t.optBoolean("default")) {
                    def = t;
                }
            }
            JSONObject o = Store.ok().put("templates", Store.array(templates));
            return def == null ? o : o.put("default_template", def);
        });
        on("GET", "/api/v1/users/by_name", r -> {
            String name = r.s("name", "").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            List<Long> businesses = new ArrayList<>();
            if (r.l("business_id") != 0) {
                businesses.add(r.l("business_id"));
            } else {
                for (JSONObject c : Accounts.customers(r)) {
                    businesses.add(c.getLong("business_id"));
                }
            }
            for (long b : businesses) {
                for (JSONObject u : Accounts.staff(b)) {
                    add(found, u);
                }
                if (r.b("employee_screen") && Accounts.worksAt(r.user(), b)) {
                    for (JSONObject c : Store.where("customers", "business_id", b)) {
                        add(found, Store.get("users", c.getLong("user_id")));
                    }
                }
            }
            found.removeIf(u -> !Accounts.fullname(u).toLowerCase(Locale.ROOT).contains(name));
            return Store.ok().put("users", users(found, r.uid()));
        });
        on("GET", "/api/v1/users/by_role", r -> {
            if ("instructor".equals(r.s("role_key", ""))) {
                return Store.ok().put("users", users(instructors(r.l("business_id"), 0), r.uid()));
            }
            JSONObject role = Schedule.roleByKey(r.s("role_key", ""));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject u : Accounts.staff(r.l("business_id"))) {
                if (Store.contains(u.getJSONObject("employee").optJSONArray("role_ids"), role.optLong("id"))) {
                    found.add(u);
                }
            }
            return Store.ok().put("users", users(found, r.uid()));
        });
        on("GET", "/api/v1/users/by_mailing_list", r -> {
            JSONObject list = Store.get("mailing_lists", r.l("mailing_list_id"));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < list.getJSONArray("user_ids").length(); i++) {
                found.add(Store.get("users", list.getJSONArray("user_ids").getLong(i)));
            }
            return Store.ok().put("users", users(found, r.uid()));
        });
        on("GET", "/api/v1/users/by_activity", r -> Store.ok().put("users", users(instructors(r.l("business_id"), r.l("activity_id")), r.uid())));
        on("GET", "/api/v1/notifications", Messages::notifications);
        on("GET", "/api/v1/notifications/modal", r -> {
            String profile = r.s("profile", "employee");
            List<JSONObject> unread = Store.where("notifications", n -> n.optLong("user_id") == r.uid() && profile.equals(n.optString("profile"))
                    && n.isNull("viewed") && !n.optBoolean("hidden"));
            unread.sort((a, b) -> Store.date(b, "created_at").compareTo(Store.date(a, "created_at")));
            JSONArray a = new JSONArray();
            for (JSONObject n : unread) {
                a.put(notificationJson(n));
            }
            return Store.ok().put("numberUnreadNotifications", unread.size()).put("notifications", a);
        });
        on("POST", "/api/v1/notifications/{id}/viewed", r -> {
            JSONObject n = ownNotification(r);
            if (n.isNull("viewed")) {
                n.put("viewed", Store.iso(Store.now()));
            }
            return new JSONObject().put("result", true).put("success", true);
        });
        on("POST", "/api/v1/notifications/{id}/hide", r -> {
            JSONObject n = ownNotification(r);
            n.put("hidden", true);
            if (n.isNull("viewed")) {
                n.put("viewed", Store.iso(Store.now()));
            }
            String profile = r.s("profile", n.optString("profile"));
            return new JSONObject().put("result", true).put("data", page(r.uid(), profile, new ArrayList<>(), 20, 0));
        });
        on("POST", "/api/v1/notifications/viewed_all", r -> {
            for (JSONObject n : Store.where("notifications", "user_id", r.uid())) {
                if (n.isNull("viewed")) {
                    n.put("viewed", Store.iso(Store.now()));
                }
            }
            return new JSONObject().put("result", true).put("success", true);
        });
        on("POST", "/api/v1/notifications/{id}/actions/{action}", Messages::fastAction);
        on("GET", "/api/v1/spaces", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject s : Store.where("spaces", "business_id", r.l("business_id"))) {
                a.put(new JSONObject().put("id", s.optLong("id")).put("name", s.getString("name")).put("type", s.optString("type")));
            }
            return Store.ok().put("spaces", a);
        });
        on("POST", "/api/v1/incidents", Messages::createIncident);
        on("POST", "/api/v1/forms/results", r -> {
            JSONObject result = r.p.optJSONObject("result");
            JSONObject inner = result == null ? null : result.optJSONObject("user_test_result");
            if (inner == null) {
                return Store.refuse("Respuesta de formulario no válida");
            }
            JSONObject form = Store.get("forms", inner.optLong("user_test_id"));
            if (!Store.contains(form.optJSONArray("user_ids"), r.uid())) {
                throw Store.missing("Formulario no encontrado");
            }
            if (form.optBoolean("mandatory") && inner.optJSONArray("result") != null && inner.getJSONArray("result").length() == 0) {
                return Store.refuse("El formulario es obligatorio");
            }
            Store.add("form_answers", new JSONObject().put("form_id", form.optLong("id")).put("user_id", r.uid())
                    .put("subscription_type", r.s("subscription_type")).put("result", inner).put("created_at", Store.iso(Store.now())));
            form.getJSONArray("answered_user_ids").put(r.uid());
            return Store.ok();
        });
        on("POST", "/api/v1/rating_groups/results", r -> {
            JSONObject result = r.p.optJSONObject("result");
            JSONObject inner = result == null ? null : result.optJSONObject("rating_group_result");
            if (inner == null) {
                return Store.refuse("Valoración no válida");
            }
            JSONObject group = Store.get("rating_groups", inner.optLong("rating_group_id"));
            if (!Store.contains(group.optJSONArray("user_ids"), r.uid())) {
                throw Store.missing("Encuesta no encontrada");
            }
            Store.add("rating_answers", new JSONObject().put("rating_group_id", group.optLong("id")).put("user_id", r.uid())
                    .put("ratings", inner.optJSONArray("ratings")).put("created_at", Store.iso(Store.now())));
            group.getJSONArray("answered_user_ids").put(r.uid());
            return Store.ok();
        });
    }

    /** The staff who give sessions of that activity (any activity for 0), in that business (any for 0). */
    private static List<JSONObject> instructors(long businessId, long activityId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : Store.rows("sessions")) {
            if ((activityId == 0 || s.optLong("activity_id") == activityId) && (businessId == 0 || s.optLong("business_id") == businessId)
                    && Store.find("users", s.optLong("user_id")) != null) {
                add(found, Store.get("users", s.optLong("user_id")));
            }
        }
        return found;
    }

    private static long firstBusiness(JSONObject u) {
        JSONObject e = u.optJSONObject("employee");
        return e == null ? 0 : e.optJSONArray("business_ids").optLong(0);
    }

    private static void add(List<JSONObject> list, JSONObject u) {
        for (JSONObject x : list) {
            if (x.optLong("id") == u.optLong("id")) {
                return;
            }
        }
        list.add(u);
    }

    private static JSONArray users(List<JSONObject> list, long except) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject u : list) {
            if (u.optLong("id") != except) {
                a.put(Accounts.userJson(u));
            }
        }
        return a;
    }

    // ---- messages ----

    private static JSONObject recipient(JSONObject m, long userId) {
        for (JSONObject x : Store.objects(m.optJSONArray("recipients"))) {
            if (x.optLong("user_id") == userId) {
                return x;
            }
        }
        return null;
    }

    static JSONObject messageJson(JSONObject m, long viewer, boolean withChain) throws Exception {
        JSONObject from = Store.get("users", m.getLong("from_user_id"));
        java.util.Date created = Store.date(m, "created_at");
        JSONArray users = new JSONArray();
        JSONArray avatars = new JSONArray();
        for (JSONObject x : Store.objects(m.optJSONArray("recipients"))) {
            JSONObject u = Store.find("users", x.optLong("user_id"));
            if (u == null) {
                continue;
            }
            users.put(new JSONObject().put("user_id", u.optLong("id")).put("url", u.optString("avatar")).put("fullname", Accounts.fullname(u))
                    .put("forwarded", x.optBoolean("forwarded")).put("viewed", x.opt("viewed")).put("sent_at", m.getString("created_at")));
            if (avatars.length() < 3) {
                avatars.put(new JSONObject().put("url", u.optString("avatar")).put("forwarded", x.optBoolean("forwarded")));
            }
        }
        JSONObject mine = recipient(m, viewer);
        JSONArray docs = new JSONArray();
        for (JSONObject d : Store.objects(m.optJSONArray("documents"))) {
            docs.put(Accounts.documentJson(d, "messages/" + m.optLong("id")));
        }
        String content = m.optString("content");
        JSONObject o = new JSONObject().put("id", m.optLong("id")).put("user_id", from.optLong("id"))
                .put("user_fullname", Accounts.fullname(from)).put("user_avatar", from.optString("avatar"))
                .put("avatar", m.optLong("from_user_id") == viewer ? avatars : new JSONArray().put(new JSONObject().put("url", from.optString("avatar"))))
                .put("parent_id", m.optLong("parent_id")).put("viewed", mine == null ? JSONObject.NULL : mine.opt("viewed"))
                .put("from", Accounts.fullname(from)).put("title", m.optString("title"))
                .put("subtitle", content.length() > 60 ? content.substring(0, 60) + "…" : content)
                .put("content_title", m.optString("title")).put("content_text", content)
                .put("chained_message", m.optLong("parent_id") != 0).put("profile", "customer".equals(m.optString("profile")) ? 1 : 0)
                .put("users", users).put("all_users", m.optBoolean("all_users")).put("agoText", Store.ago(created))
                .put("create_date", Store.fmt("dd/MM/yyyy", created)).put("create_hour", Store.hhmm(created))
                .put("documents", docs);
        if (withChain) {
            JSONArray chain = new JSONArray();
            JSONObject parent = Store.find("messages", m.optLong("parent_id"));
            while (parent != null) {
                chain.put(messageJson(parent, viewer, false));
                parent = Store.find("messages", parent.optLong("parent_id"));
            }
            o.put("messages", chain).put("chained_text", chain.length() == 0 ? JSONObject.NULL : chain.length() + " mensajes anteriores");
        }
        return o;
    }

    private static Object list(Req r, String profile) throws Exception {
        long me = r.uid();
        boolean sent = "sent".equals(r.s("message_type", "received"));
        List<JSONObject> found = Store.where("messages", m -> profile.equals(m.optString("profile"))
                && (sent ? m.optLong("from_user_id") == me : recipient(m, me) != null));
        found.sort((a, b) -> Store.date(b, "created_at").compareTo(Store.date(a, "created_at")));
        JSONArray a = new JSONArray();
        int offset = r.i("offset");
        int size = r.has("page_size") ? r.i("page_size") : 20;
        for (int i = offset; i < found.size() && i < offset + size; i++) {
            a.put(messageJson(found.get(i), me, true));
        }
        return Store.ok().put("messages", new JSONObject().put("messages", a).put("total", found.size()));
    }

    private static Object viewed(Req r) throws Exception {
        JSONObject m = Store.get("messages", r.id());
        JSONObject mine = recipient(m, r.uid());
        if (mine == null) {
            throw Store.missing("Mensaje no encontrado");
        }
        if (mine.isNull("viewed") || !mine.has("viewed")) {
            mine.put("viewed", Store.iso(Store.now()));
        }
        for (JSONObject n : Store.where("notifications", "user_id", r.uid())) {
            if (n.optLong("message_id") == m.optLong("id") && n.isNull("viewed")) {
                n.put("viewed", Store.iso(Store.now()));
            }
        }
        return Store.ok();
    }

    /** Who a message goes to: the listed users, or everybody the sender may write to. */
    private static List<Long> recipients(Req r, long businessId) throws Exception {
        List<Long> ids = new ArrayList<>();
        if (r.b("all_users")) {
            // Everybody means the business's staff, for staff and customers alike.
            for (JSONObject u : Accounts.staff(businessId)) {
                ids.add(u.optLong("id"));
            }
        }
        Object users = r.p.opt("users");
        JSONArray list = users instanceof JSONObject ? new JSONArray().put(users) : r.arr("users");
        for (int i = 0; i < list.length(); i++) {
            Object x = list.get(i);
            long id = x instanceof JSONObject ? ((JSONObject) x).optLong("user_id") : list.optLong(i);
            if (id != 0 && !ids.contains(id) && Store.find("users", id) != null) {
                ids.add(id);
            }
        }
        ids.remove(r.uid());
        return ids;
    }

    private static Object send(Req r, String profile) throws Exception {
        if (!r.has("title") && !r.has("content")) {
            return Store.refuse("Escribe un asunto o un mensaje");
        }
        JSONObject parent = r.has("reply_to_message_id") ? Store.get("messages", r.l("reply_to_message_id")) : null;
        long businessId = r.l("business_id");
        if (businessId == 0) {
            businessId = parent != null ? parent.optLong("business_id")
                    : "customer".equals(profile) && !Accounts.customers(r).isEmpty() ? Accounts.customers(r).get(0).getLong("business_id")
                    : firstBusiness(r.user());
        }
        List<Long> ids = recipients(r, businessId);
        if (parent != null && ids.isEmpty()) {
            ids.add(parent.getLong("from_user_id"));
            ids.remove(r.uid());
        }
        if (ids.isEmpty()) {
            return Store.refuse("Elige al menos un destinatario");
        }
        JSONObject biz = Store.find("businesses", businessId);
        int max = biz == null ? 0 : biz.optInt("message_max_recipients");
        if ("employee".equals(profile) && max > 0 && ids.size() > max && !r.b("all_users")) {
            return Store.refuse("Como máximo puedes enviar el mensaje a " + max + " destinatarios");
        }
        JSONArray recipients = new JSONArray();
        for (long id : ids) {
            recipients.put(new JSONObject().put("user_id", id).put("viewed", JSONObject.NULL));
        }
        JSONArray docs = new JSONArray();
        long docId = 0;
        for (Map.Entry<String, Part> f : r.files.entrySet()) {
            docs.put(new JSONObject().put("id", ++docId).put("name", f.getValue().fileName).put("mimetype", f.getValue().contentType)
                    .put("size", f.getValue().bytes.length));
        }
        JSONObject m = Store.add("messages", new JSONObject().put("profile", profile).put("business_id", businessId)
                .put("from_user_id", r.uid()).put("title", r.s("title", parent == null ? "" : "Re: " + parent.optString("title")))
                .put("content", r.s("content", "")).put("parent_id", parent == null ? 0 : parent.optLong("id"))
                .put("created_at", Store.iso(Store.now())).put("all_users", r.b("all_users")).put("recipients", recipients)
                .put("documents", docs).put("send_email", r.b("send_email")).put("template_id", r.l("template_id")));
        String from = Accounts.fullname(r.user());
        for (long id : ids) {
            notify(id, profile, "Message", "Nuevo mensaje", from + ": " + m.optString("title"), new JSONObject().put("messageId", m.optLong("id")));
        }
        return Store.ok().put("message_id", m.optLong("id"));
    }

    private static Object resend(Req r, String profile) throws Exception {
        JSONObject m = Store.get("messages", r.id());
        if (m.optLong("from_user_id") != r.uid() && recipient(m, r.uid()) == null) {
            throw Store.missing("Mensaje no encontrado");
        }
        List<Long> ids = recipients(r, m.optLong("business_id"));
        if (ids.isEmpty()) {
            return Store.refuse("Elige al menos un destinatario");
        }
        for (long id : ids) {
            if (recipient(m, id) == null) {
                m.getJSONArray("recipients").put(new JSONObject().put("user_id", id).put("viewed", JSONObject.NULL).put("forwarded", true));
                notify(id, profile, "Message", "Mensaje reenviado", Accounts.fullname(r.user()) + ": " + m.optString("title"),
                        new JSONObject().put("messageId", m.optLong("id")));
            }
        }
        return Store.ok();
    }

    // ---- notifications ----

    /** Adds a notification for a user; extra holds the ids the app routes by (messageId, holidaysRequestId…). */
    static JSONObject notify(long userId, String profile, String type, String title, String subtitle, JSONObject extra) throws Exception {
        JSONObject n = new JSONObject().put("user_id", userId).put("profile", profile).put("type", type).put("title", title)
                .put("subtitle", subtitle).put("created_at", Store.iso(Store.now())).put("viewed", JSONObject.NULL).put("hidden", false);
        if (extra != null) {
            for (String k : Store.keys(extra)) {
                n.put(k.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT), extra.get(k));
            }
        }
        return Store.add("notifications", n);
    }

    private static final Map<String, Integer> CATEGORY = new LinkedHashMap<>();

    static {
        CATEGORY.put("Message", 1);
        CATEGORY.put("Booking", 2);
        CATEGORY.put("CheckinReminder", 2);
        CATEGORY.put("SubstitutionRequest", 3);
        CATEGORY.put("MultiCancelRequest", 3);
        CATEGORY.put("HolidaysRequest", 4);
        CATEGORY.put("PersonalDay", 4);
        CATEGORY.put("PaidLeavePermission", 4);
        CATEGORY.put("TemporaryIncapacitation", 4);
        CATEGORY.put("ExtraHoursCompensation", 4);
        CATEGORY.put("Contract", 5);
        CATEGORY.put("PayslipNew", 5);
        CATEGORY.put("PendingSignatureDocument", 5);
        CATEGORY.put("Order", 2);
        CATEGORY.put("InOutWeeklyReport", 6);
    }

    private static String appType(String type) {
        switch (type) {
            case "PersonalDay":
            case "TemporaryIncapacitation":
                return "HolidaysRequestNotification";
            default:
                return type + "Notification";
        }
    }

    private static String icon(String type) {
        int c = CATEGORY.getOrDefault(type, 2);
        return c == 1 ? "notification_icon_message" : c == 4 ? "notification_icon_holidays" : c == 6 ? "notification_icon_checkingin"
                : "bar_icon_notification";
    }

    static JSONObject notificationJson(JSONObject n) throws Exception {
        String type = n.optString("type");
        java.util.Date created = Store.date(n, "created_at");
        JSONArray buttons = new JSONArray();
        for (JSONObject b : Store.objects(n.optJSONArray("buttons"))) {
            buttons.put(new JSONObject().put("type", b.optString("type", "action")).put("title", b.optString("title"))
                    .put("buttonType", b.optString("button_type", "primary"))
                    .put("apiUrl", "/api/v1/notifications/" + n.optLong("id") + "/actions/" + b.optString("action"))
                    .put("target", new JSONObject().put("action", b.optString("action")).put("params", String.valueOf(n.optLong("id"))))
                    .put("confirmDialog", new JSONObject().put("titleString", b.optString("title")).put("questionString", "¿Seguro?")
                            .put("textString", n.optString("subtitle")).put("boldText", n.optString("title"))
                            .put("positiveActionTitle", b.optString("title")).put("negativeActionTitle", "Cancelar")));
        }
        JSONObject from = null;
        JSONObject m = Store.find("messages", n.optLong("message_id"));
        if (m != null) {
            from = Store.find("users", m.optLong("from_user_id"));
        }
        return new JSONObject().put("id", n.optLong("id")).put("createdAt", n.getString("created_at"))
                .put("notificationType", appType(type)).put("title", n.optString("title")).put("subtitle", n.optString("subtitle"))
                .put("modalTitle", n.optString("title")).put("modalSubtitle", n.optString("subtitle")).put("modalSubtitleAdditional", "")
                .put("avatarOverlayIcon", icon(type)).put("avatarOverlayIconStatus", n.isNull("viewed") ? "unread" : "read")
                .put("avatarUrl", from == null ? JSONObject.NULL : from.optString("avatar")).put("additionalSubtitle", Store.fmt("dd/MM/yyyy HH:mm", created))
                .put("viewed", n.opt("viewed")).put("timeAgo", Store.ago(created)).put("listIcon", icon(type))
                .put("listText", n.optString("title")).put("modalIcon", icon(type))
                .put("messageId", n.optLong("message_id")).put("holidaysRequestId", n.optLong("holidays_request_id"))
                .put("paidLeavePermissionId", n.optLong("paid_leave_permission_id")).put("incidentId", n.optLong("incident_id"))
                .put("substitutionRequestId", n.optLong("substitution_request_id")).put("eventSessionId", n.optLong("event_session_id"))
                .put("fastActionsButtons", buttons);
    }

    private static JSONObject page(long userId, String profile, List<Integer> types, int size, int offset) throws Exception {
        List<JSONObject> found = Store.where("notifications", n -> n.optLong("user_id") == userId && !n.optBoolean("hidden")
                && (profile == null || profile.isEmpty() || profile.equals(n.optString("profile")))
                && (types.isEmpty() || types.contains(CATEGORY.getOrDefault(n.optString("type"), 2))));
        found.sort((a, b) -> Store.date(b, "created_at").compareTo(Store.date(a, "created_at")));
        int unread = 0;
        for (JSONObject n : found) {
            unread += n.isNull("viewed") ? 1 : 0;
        }
        JSONArray a = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + size; i++) {
            a.put(notificationJson(found.get(i)));
        }
        return new JSONObject().put("numberUnreadNotifications", unread).put("notifications", a).put("total", found.size());
    }

    private static Object notifications(Req r) throws Exception {
        List<Integer> types = new ArrayList<>();
        JSONArray t = r.arr("types");
        for (int i = 0; i < t.length(); i++) {
            if (t.optInt(i) != 0) {
                types.add(t.optInt(i));
            }
        }
        JSONObject p = page(r.uid(), r.s("profile"), types, r.has("page_size") ? r.i("page_size") : 20, r.i("offset"));
        return Store.ok().put("numberUnreadNotifications", p.getInt("numberUnreadNotifications")).put("notifications", p.getJSONArray("notifications"));
    }

    private static JSONObject ownNotification(Req r) {
        JSONObject n = Store.get("notifications", r.id());
        if (n.optLong("user_id") != r.uid()) {
            throw Store.missing("Notificación no encontrada");
        }
        return n;
    }

    /** A notification's button: accepts or denies the permission it is about, or marks it read. */
    private static Object fastAction(Req r) throws Exception {
        JSONObject n = ownNotification(r);
        String action = r.seg(2);
        JSONObject permission = Store.find("permissions", n.optLong("holidays_request_id", n.optLong("paid_leave_permission_id")));
        if (permission != null && (action.startsWith("accept") || action.startsWith("reject"))) {
            if (!Accounts.supervises(r.user(), permission.optLong("business_id"))) {
                throw new Fail(403, Store.error("No gestionas este permiso", 403));
            }
            if (permission.optInt("status") != 0) {
                return Store.ok().put("message", "La solicitud ya estaba resuelta");
            }
            int status = action.startsWith("accept") ? 1 : 2;
            permission.put("status", status).put("authorizator", Accounts.fullname(r.user())).put("authorizated_at", Store.iso(Store.now()));
            notify(permission.getLong("user_id"), "employee", permission.getString("type"),
                    Permissions.label(permission.getString("type")) + (status == 1 ? " aceptadas" : " denegadas"),
                    "Del " + Store.fmt("dd/MM", Store.date(permission, "from")) + " al " + Store.fmt("dd/MM", Store.date(permission, "to")),
                    new JSONObject().put("holidaysRequestId", permission.optLong("id")));
            n.put("viewed", Store.iso(Store.now())).put("buttons", new JSONArray());
            return Store.ok().put("message", status == 1 ? "Solicitud aceptada" : "Solicitud denegada");
        }
        n.put("viewed", Store.iso(Store.now()));
        return Store.ok().put("message", "Hecho");
    }

    // ---- incidents ----

    static JSONObject incidentJson(JSONObject i) throws Exception {
        JSONObject author = Store.get("users", i.getLong("user_id"));
        JSONObject space = Store.get("spaces", i.getLong("space_id"));
        JSONArray docs = new JSONArray();
        for (JSONObject d : Store.objects(i.optJSONArray("documents"))) {
            docs.put(Accounts.documentJson(d, "incidents/" + i.optLong("id")));
        }
        return new JSONObject().put("id", i.optLong("id")).put("subject", i.optString("subject")).put("description", i.optString("description"))
                .put("status", i.optInt("status")).put("created_at", i.getString("created_at")).put("urgent_for_order", false)
                .put("user", Accounts.userJson(author)).put("author", Accounts.userJson(author))
                .put("space", new JSONObject().put("id", space.optLong("id")).put("name", space.getString("name")).put("type", space.optString("type")))
                .put("assigned_users", new JSONArray()).put("documents", docs);
    }

    private static Object createIncident(Req r) throws Exception {
        JSONObject space = Store.get("spaces", r.l("space_id"));
        long businessId = space.getLong("business_id");
        boolean allowed = Accounts.worksAt(r.user(), businessId);
        for (JSONObject c : Accounts.customers(r)) {
            allowed |= c.optLong("business_id") == businessId;
        }
        if (!allowed) {
            throw new Fail(403, Store.error("No perteneces a este centro", 403));
        }
        if (!r.has("title")) {
            return Store.refuse("Escribe un título");
        }
        JSONArray docs = new JSONArray();
        long id = 0;
        for (Map.Entry<String, Part> f : r.files.entrySet()) {
            if (f.getKey().startsWith("attachments")) {
                docs.put(new JSONObject().put("id", ++id).put("name", f.getValue().fileName).put("mimetype", f.getValue().contentType)
                        .put("size", f.getValue().bytes.length));
            }
        }
        if (docs.length() > 3) {
            return Store.refuse("Como máximo tres archivos");
        }
        JSONObject incident = Store.add("incidents", new JSONObject().put("business_id", businessId).put("user_id", r.uid())
                .put("space_id", space.optLong("id")).put("subject", r.s("title")).put("description", r.s("description", ""))
                .put("status", 0).put("created_at", Store.iso(Store.now())).put("documents", docs));
        for (JSONObject boss : Store.rows("users")) {
            if (boss.optLong("id") != r.uid() && Accounts.supervises(boss, businessId)) {
                notify(boss.optLong("id"), "employee", "Incident", "Nueva incidencia", space.getString("name") + ": " + r.s("title"),
                        new JSONObject().put("incidentId", incident.optLong("id")));
            }
        }
        return Store.ok().put("incident", incidentJson(incident));
    }
}
