/*
 * Each public method names a path and a list of key/value pairs and passes them to call, which
 * packs them into an ordered map. send drops null values, resolves the path to a URL, builds an
 * ApiRequest, and runs requestDidStart on the main thread before the request goes onto the shared
 * queue. ApiRequest puts GET and DELETE parameters into the query string when it is built. It
 * builds any body only when Volley asks for it, choosing multipart, JSON or form encoding from the
 * values. The process shares one queue and the default preferences: access_token and cookie are
 * sent with every request to the server, and every response merges its Set-Cookie headers back
 * into cookie.
 */
package es.ellarix.gymup.io;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import es.ellarix.gymup.App;
import es.ellarix.gymup.QuickstartPreferences;
import es.ellarix.gymup.model.CloudDocument;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.Provider;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.Summon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the manager's REST API. Each call sends one request on the shared Volley queue, with
 * the stored token and session cookie, and reports to its listener on the main thread:
 * requestDidStart before the request goes out, then the response body to requestDidFinishOK, or
 * the error body (non-2xx) or the transport error's message to requestDidFailed.
 * GET and DELETE carry their parameters in the query; POST and PUT send a form, a JSON object when
 * a parameter is a structure, or a multipart form when one holds a file. Null parameters are left
 * out, dates go as yyyy-MM-dd.
 */
public class HttpClient {

    /**
     * Requests get the token and cookie only when their URL starts with this origin followed by
     * "/". Paths that begin with "/" are resolved against it.
     */
    private static final String ORIGIN = "https://manager.example";
    /**
     * The root that plain relative paths such as "users/profile_data" are appended to.
     */
    private static final String API = ORIGIN + "/api/v1/";
    // Where the web views post id and access_token to open a web session (login_url preference).
    private static final String WEB_LOGIN_URL = API + "users/app_web_navigate_menu";

    /**
     * Short aliases for Volley's method codes. ApiRequest compares against GET and DELETE to
     * decide that the parameters go into the query string, not the body.
     */
    private static final int GET = Request.Method.GET;
    private static final int POST = Request.Method.POST;
    private static final int PUT = Request.Method.PUT;
    private static final int DELETE = Request.Method.DELETE;

    /**
     * One queue for the whole process, shared by every HttpClient and created on first use by
     * queue().
     */
    private static RequestQueue sQueue;

    /**
     * Each ApiRequest also holds this listener, so results reach the HttpClient that sent the
     * request even after that client is no longer referenced.
     */
    private final HttpClientListener mListener;

    /**
     * shouldAbort is asked twice: right after requestDidStart, where true means the request is
     * never queued, and again before the result is delivered, where true means neither
     * requestDidFinishOK nor requestDidFailed is called. A listener that aborts gets
     * requestDidStart and then nothing.
     */
    public interface HttpClientListener {
        void requestDidStart();

        void requestDidFinishOK(String data);

        void requestDidFailed(String error);

        boolean shouldAbort();
    }

    public HttpClient(HttpClientListener listener) {
        mListener = listener;
    }

    /**
     * The "name=value; name=value" text that saveCookies writes. It is null until some response
     * has set a cookie.
     */
    public static String getCookie() {
        return prefs().getString("cookie", null);
    }

    /**
     * Nothing in this class writes the token. getHeaders sends it only when it is non-empty and
     * only to the server's own origin.
     */
    public static String getAuthToken() {
        return prefs().getString("access_token", null);
    }

    //region Users, login, dashboards
    public void app_login(String email, String password, String pushToken, String versionName, Integer versionCode) {
        // The preference is written before the request goes out, so it is stored whether or not
        // the login succeeds.
        prefs().edit().putString("login_url", WEB_LOGIN_URL).apply();
        // All these values are scalars, so the body is a url-encoded form. A null pushToken or
        // versionCode is dropped and not sent as empty.
        call(POST, "users/app_login", "email", email, "password", password, "push_token", pushToken,
                "version_name", versionName, "version_code", versionCode, "platform", "android");
    }

    public void checkAppVersion(String versionName) {
        call(GET, "users/check_app_version", "version_name", versionName, "platform", "android");
    }

    public void profile_data() {
        call(GET, "users/profile_data");
    }

    public void working_dates() {
        call(GET, "users/working_dates");
    }

    public void getSpecialDays() {
        call(GET, "users/special_days");
    }

    public void userInteractiveInfos() {
        call(GET, "users/interactive_infos");
    }

    public void requestResetToken() {
        call(POST, "users/reset_check_in_token");
    }

    /**
     * seg encodes the key as a single path segment, so a "/" in it becomes %2F and a space becomes
     * %20. Neither can change the path.
     */
    public void externalAppHasRegistrationForm(String appKey) {
        call(GET, "external_apps/" + seg(appKey) + "/registration_form");
    }

    public void registerAppCustomer(String appKey, HashMap<String, Object> fields) {
        // Copied into a LinkedHashMap, so the caller's map is not changed by the replacement below
        // or by the null removal in send. The field order is whatever the HashMap iterates in.
        Map<String, Object> values = new LinkedHashMap<>(fields);
        // Turning null into "" keeps an unanswered field in the request as an empty value. send
        // would otherwise drop it.
        values.replaceAll((key, value) -> value == null ? "" : value);
        send(POST, "external_apps/" + seg(appKey) + "/customers", values);
    }

    public void dashboard() {
        call(GET, "dashboards/employee");
    }

    public void customersDashboard() {
        call(GET, "dashboards/customer");
    }

    public void dashboardIncidents() {
        call(GET, "dashboards/incidents");
    }

    public void acceptBusinessRequest(Long requestId, String acceptanceToken) {
        call(POST, "customer_business_requests/" + requestId + "/accept", "acceptance_token", acceptanceToken);
    }

    public void rejectBusinessRequest(Long requestId, String acceptanceToken) {
        call(POST, "customer_business_requests/" + requestId + "/reject", "acceptance_token", acceptanceToken);
    }

    /**
     * The int attendance is sent as its decimal text in a url-encoded body.
     */
    public void updateMeetingConfirmedAttendance(long meetingId, int attendance) {
        call(PUT, "meetings/" + meetingId + "/confirmed_attendance", "attendance", attendance);
    }
    //endregion

    //region URLs given by the caller
    public void doRestRequest(String method, String url, String accessToken, Map<String, String> params,
                              Map<String, String> headers, Map<String, Map<String, Object>> files) {
        // access_token is inserted first, so it leads the query or form. A params entry with the
        // same key replaces its value, because putAll runs afterwards. A null token is later
        // dropped by send.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("access_token", accessToken);
        if (params != null) fields.putAll(params);
        if (files != null) {
            // Each files entry must map "fileName" to a String and "file" to a byte[], otherwise
            // the casts throw ClassCastException. Any entry makes the whole request multipart,
            // with its map key as the field name.
            for (Map.Entry<String, Map<String, Object>> file : files.entrySet()) {
                fields.put(file.getKey(), new FilePart((String) file.getValue().get("fileName"),
                        (byte[]) file.getValue().get("file")));
            }
        }
        // Only the exact upper-case names are matched, and any other text becomes POST. For
        // example, "get", "PATCH" and null all send a POST.
        int verb = "PUT".equals(method) ? PUT : "GET".equals(method) ? GET : "DELETE".equals(method) ? DELETE : POST;
        // The caller's headers are applied last in getHeaders, so they can replace Authorization
        // or Cookie. A full URL on another host gets no token or cookie, only these headers.
        send(verb, url, fields, headers);
    }

    /**
     * The URL may be full, "/"-relative or relative to the API root, as send resolves it. With no
     * parameters the POST carries an empty form body.
     */
    public void apiUrl(String url) {
        call(POST, url);
    }

    /**
     * The preview fetches the scanned URL with GET; qrScanValidate below sends the same kind of
     * URL with POST.
     */
    public void qrScanPreview(String url) {
        call(GET, url);
    }

    public void qrScanValidate(String url) {
        call(POST, url);
    }
    //endregion

    //region Punch in/out, check-ins, check points, reports
    public void punchInStatus() {
        call(GET, "punch_in_outs/status");
    }

    /**
     * The check-in token is read from the preferences when the call is made. When it is missing,
     * or a coordinate is null, that field is left out and the rest is still sent as a form.
     */
    public void punchIn(Double latitude, Double longitude) {
        call(POST, "punch_in_outs", "latitude", latitude, "longitude", longitude,
                "check_in_token", prefs().getString(QuickstartPreferences.CHECK_IN_TOKEN, null));
    }

    /**
     * The booleans go as the texts "true" and "false". punchInId is written into the path, not
     * sent as a parameter.
     */
    public void punchOut(int punchInId, Double latitude, Double longitude, boolean forgotten, boolean paused) {
        call(POST, "punch_in_outs/" + punchInId + "/punch_out", "latitude", latitude, "longitude", longitude,
                "forgotten", forgotten, "paused", paused,
                "check_in_token", prefs().getString(QuickstartPreferences.CHECK_IN_TOKEN, null));
    }

    /**
     * A Uri value makes the request multipart. Its bytes are read through the content resolver on
     * the network thread only when Volley asks for the body. The part is named after the Uri's
     * last path segment, with the resolver's MIME type.
     */
    public void punchIncident(int type, Uri document) {
        call(POST, "punch_in_outs/incidents", "type", type, "document", document);
    }

    public void getInOutsReport(long from) {
        call(GET, "punch_in_outs/report", "from", from);
    }

    /**
     * Same endpoint as the one-argument overload. user_id comes first, so it leads the query.
     */
    public void getInOutsReport(long userId, long from) {
        call(GET, "punch_in_outs/report", "user_id", userId, "from", from);
    }

    /**
     * Only businessId and filter can be dropped. For example, state 1, page 20, offset 0, a null
     * businessId and filter "x y" end in "...&offset=0&filter=x+y" with no business_id at all,
     * while a zero int is still sent.
     */
    public void inOutsReportsList(long day, int state, int pageSize, int offset, Long businessId, String filter) {
        call(GET, "punch_in_outs/reports", "day", day, "state", state, "page_size", pageSize, "offset", offset,
                "business_id", businessId, "filter", filter);
    }

    public void whoIsIn(int state, int pageSize, int offset, Long businessId, String filter) {
        call(GET, "punch_in_outs/who_is_in", "state", state, "page_size", pageSize, "offset", offset,
                "business_id", businessId, "filter", filter);
    }

    /**
     * FilePart gives the bytes the name "signature.png". Its Content-Type is guessed from that
     * extension in part, and the request becomes multipart.
     */
    public void validateWeeklyReport(Integer weeklyReportId, byte[] signaturePng) {
        call(POST, "weekly_reports/" + weeklyReportId + "/validate", "signature",
                new FilePart("signature.png", signaturePng));
    }

    public void my_remuneration(long from) {
        call(GET, "remunerations/mine", "from", from);
    }

    /**
     * Same token rule as punchIn: the preference is read now, and the field is dropped when it is
     * absent.
     */
    public void customerCheckIn(Double latitude, Double longitude) {
        call(POST, "customer_check_ins", "latitude", latitude, "longitude", longitude,
                "check_in_token", prefs().getString(QuickstartPreferences.CHECK_IN_TOKEN, null));
    }

    public void checkInStatus() {
        call(GET, "customer_check_ins/status");
    }

    /**
     * Primitive doubles can never be null, so both coordinates are always sent. punchIn, which
     * takes Double, can drop them.
     */
    public void createCheckPoint(double latitude, double longitude) {
        call(POST, "check_points", "latitude", latitude, "longitude", longitude);
    }

    public void updateCheckPoint(Long checkPointId, int rating, String comments) {
        call(PUT, "check_points/" + checkPointId, "rating", rating, "comments", comments);
    }
    //endregion

    //region Permissions (employee)
    public void permissions(int year) {
        call(GET, "permissions", "year", year);
    }

    /**
     * The Date values go into the query as yyyy-MM-dd, formatted by text in the device's default
     * time zone.
     */
    public void days_consumed_by_permission(int permissionType, Date from, Date to) {
        call(GET, "permissions/days_consumed", "permission_type", permissionType, "from", from, "to", to);
    }

    /**
     * A List is a structure, so the body is JSON: {"ranges":[[from,to],...]}. json turns each
     * String[] into a JSON array.
     */
    public void createHolidaysRequests(List<String[]> ranges) {
        call(POST, "holidays_requests", "ranges", ranges);
    }

    public void updateHolidaysRequest(Integer permissionId, Date from, Date to) {
        call(PUT, "holidays_requests/" + permissionId, "from", from, "to", to);
    }

    public void cancelHolidaysRequest(Integer permissionId) {
        call(POST, "holidays_requests/" + permissionId + "/cancel");
    }

    public void createPersonalDayPermission(List<String[]> ranges) {
        call(POST, "personal_days", "ranges", ranges);
    }

    public void updatePersonalDayPermission(Integer permissionId, Date from, Date to) {
        call(PUT, "personal_days/" + permissionId, "from", from, "to", to);
    }

    public void cancelPersonalDayPermission(Integer permissionId) {
        call(POST, "personal_days/" + permissionId + "/cancel");
    }

    /**
     * files is a list of maps. If any map holds a Uri, byte[] or FilePart, the request is
     * multipart and each map is flattened into files[0][key], files[1][key] and so on. Otherwise
     * the body is JSON, with files as an array of objects.
     */
    public void createPaidLeavePermission(Date from, Date to, String start, String end, String reasons,
                                          List<? extends Map<String, ?>> files) {
        call(POST, "paid_leave_permissions", "from", from, "to", to, "start", start, "end", end,
                "reasons", reasons, "files", files);
    }

    public void updatePaidLeavePermission(Integer permissionId, Date from, Date to, String start, String end,
                                          String reasons, List<? extends Map<String, ?>> docs) {
        call(PUT, "paid_leave_permissions/" + permissionId, "from", from, "to", to, "start", start, "end", end,
                "reasons", reasons, "files", docs);
    }

    public void cancelPaidLeavePermission(Integer permissionId) {
        call(POST, "paid_leave_permissions/" + permissionId + "/cancel");
    }

    public void createEhc(Date from, String start, String end) {
        call(POST, "extra_hours_compensations", "from", from, "start", start, "end", end);
    }

    public void updateEhc(Integer permissionId, Date from, String start, String end) {
        call(PUT, "extra_hours_compensations/" + permissionId, "from", from, "start", start, "end", end);
    }

    public void cancelExtraHoursPermission(Integer permissionId) {
        call(POST, "extra_hours_compensations/" + permissionId + "/cancel");
    }

    /**
     * Only files is sent, so whether the body is multipart or JSON depends only on whether some
     * entry holds file content.
     */
    public void updateTemporaryIncapacitation(Integer permissionId, List<? extends Map<String, ?>> docs) {
        call(PUT, "temporary_incapacitations/" + permissionId, "files", docs);
    }

    /**
     * The document's url is parsed into a Uri and read through the content resolver when the body
     * is built. id, name and type go as plain text parts next to it.
     */
    public void chunk(Document document) {
        call(POST, "documents/chunks", "id", document.id, "name", document.name, "type", document.type,
                "file", Uri.parse(document.url));
    }
    //endregion

    //region Permissions (admin)
    public void permissionsAdminList(int pageSize, int offset, int year, String type, int roleId, int userId,
                                     String userTextFilter, List<Integer> companyIds) {
        // companyIds goes into the query as one comma-joined value; for example [3, 5] gives
        // company_ids=3%2C5. The int parameters are sent even when 0, and a null userTextFilter is
        // dropped.
        call(GET, "admin/permissions", "page_size", pageSize, "offset", offset, "year", year, "type", type,
                "role_id", roleId, "user_id", userId, "filter", userTextFilter, "company_ids", companyIds);
    }

    public void adminAvailablePermissionDays(Long userId, int year) {
        call(GET, "admin/permissions/available_days", "user_id", userId, "year", year);
    }

    public void adminPermissionUsers(long from, long to, Long businessId) {
        call(GET, "admin/permissions/users", "from", from, "to", to, "business_id", businessId);
    }

    /**
     * A list of ids sent in a GET query is comma-joined by text, as in permissionsAdminList.
     */
    public void permissionAdminTimetableRoles(List<Integer> businessIds) {
        call(GET, "admin/permissions/timetable_roles", "business_ids", businessIds);
    }

    public void permissionAdminUsersByRoles(List<Integer> businessIds, int roleId) {
        call(GET, "admin/permissions/users_by_role", "business_ids", businessIds, "role_id", roleId);
    }

    /**
     * shortType and message go in a form body. A null message is dropped, not sent as empty.
     */
    public void permissionAdminUpdateReasons(Integer permissionId, String shortType, String message) {
        call(POST, "admin/permissions/" + permissionId + "/reasons", "type", shortType, "message", message);
    }

    /**
     * The accept, reject and destroy calls below carry their id only in the path. The POSTs send
     * an empty form and the DELETEs have no query.
     */
    public void acceptHR(Integer permissionId) {
        call(POST, "admin/holidays_requests/" + permissionId + "/accept");
    }

    public void acceptPD(Integer permissionId) {
        call(POST, "admin/personal_days/" + permissionId + "/accept");
    }

    public void acceptPLP(Integer permissionId) {
        call(POST, "admin/paid_leave_permissions/" + permissionId + "/accept");
    }

    public void acceptTI(Integer permissionId) {
        call(POST, "admin/temporary_incapacitations/" + permissionId + "/accept");
    }

    public void acceptEHC(Integer permissionId) {
        call(POST, "admin/extra_hours_compensations/" + permissionId + "/accept");
    }

    public void rejectHR(Integer permissionId) {
        call(POST, "admin/holidays_requests/" + permissionId + "/reject");
    }

    public void rejectPD(Integer permissionId) {
        call(POST, "admin/personal_days/" + permissionId + "/reject");
    }

    public void rejectPLP(Integer permissionId) {
        call(POST, "admin/paid_leave_permissions/" + permissionId + "/reject");
    }

    public void rejectTI(Integer permissionId) {
        call(POST, "admin/temporary_incapacitations/" + permissionId + "/reject");
    }

    public void rejectEHC(Integer permissionId) {
        call(POST, "admin/extra_hours_compensations/" + permissionId + "/reject");
    }

    public void destroyHR(Integer permissionId) {
        call(DELETE, "admin/holidays_requests/" + permissionId);
    }

    public void destroyPD(Integer permissionId) {
        call(DELETE, "admin/personal_days/" + permissionId);
    }

    public void destroyPLP(Integer permissionId) {
        call(DELETE, "admin/paid_leave_permissions/" + permissionId);
    }

    public void destroyTI(Integer permissionId) {
        call(DELETE, "admin/temporary_incapacitations/" + permissionId);
    }

    public void destroyEHC(Integer permissionId) {
        call(DELETE, "admin/extra_hours_compensations/" + permissionId);
    }

    /**
     * Here from and to are Strings and are sent exactly as given. The update methods take Date and
     * send it formatted as yyyy-MM-dd.
     */
    public void adminCreateHolidaysRequests(Long userId, String from, String to) {
        call(POST, "admin/holidays_requests", "user_id", userId, "from", from, "to", to);
    }

    public void adminUpdateHolidaysRequest(Integer permissionId, Long userId, Date from, Date to) {
        call(PUT, "admin/holidays_requests/" + permissionId, "user_id", userId, "from", from, "to", to);
    }

    public void adminCreatePersonalDayPermission(Long userId, String from, String to) {
        call(POST, "admin/personal_days", "user_id", userId, "from", from, "to", to);
    }

    public void adminUpdatePersonalDayPermission(Integer permissionId, Long userId, Date from, Date to) {
        call(PUT, "admin/personal_days/" + permissionId, "user_id", userId, "from", from, "to", to);
    }

    public void adminCreatePaidLeavePermission(Long userId, Date from, Date to, String start, String end,
                                               String reasons, List<? extends Map<String, ?>> files) {
        call(POST, "admin/paid_leave_permissions", "user_id", userId, "from", from, "to", to, "start", start,
                "end", end, "reasons", reasons, "files", files);
    }

    public void adminUpdatePaidLeavePermission(Integer permissionId, Long userId, Date from, Date to, String start,
                                               String end, String reasons, List<? extends Map<String, ?>> docs) {
        call(PUT, "admin/paid_leave_permissions/" + permissionId, "user_id", userId, "from", from, "to", to,
                "start", start, "end", end, "reasons", reasons, "files", docs);
    }

    public void adminCreateTemporaryIncapacitation(Long userId, Date from, Date to, String start, String end,
                                                   String reasons, List<? extends Map<String, ?>> files) {
        call(POST, "admin/temporary_incapacitations", "user_id", userId, "from", from, "to", to, "start", start,
                "end", end, "reasons", reasons, "files", files);
    }

    public void adminUpdateTemporaryIncapacitation(Integer permissionId, Long userId, Date from, Date to,
                                                   String start, String end, String reasons,
                                                   List<? extends Map<String, ?>> docs) {
        call(PUT, "admin/temporary_incapacitations/" + permissionId, "user_id", userId, "from", from, "to", to,
                "start", start, "end", end, "reasons", reasons, "files", docs);
    }

    public void adminCreateEhc(Long userId, Date from, String start, String end) {
        call(POST, "admin/extra_hours_compensations", "user_id", userId, "from", from, "start", start, "end", end);
    }

    public void adminUpdateEhc(Integer permissionId, Long userId, Date from, String start, String end) {
        call(PUT, "admin/extra_hours_compensations/" + permissionId, "user_id", userId, "from", from,
                "start", start, "end", end);
    }
    //endregion

    //region Schedule, sessions, replacements
    public void eventSessionsTimetable(long from, long to) {
        call(GET, "event_sessions/timetable", "from", from, "to", to);
    }

    public void eventSessionsCreateRequestSubstitution(int sessionId) {
        call(POST, "event_sessions/" + sessionId + "/substitution_requests");
    }

    public void eventSessionsCancelRequest(int cancelRequestId) {
        call(POST, "event_sessions/substitution_requests/" + cancelRequestId + "/cancel");
    }

    public void eventSessionsSessionSignature(int sessionId, int attendance) {
        call(POST, "event_sessions/" + sessionId + "/sign", "attendance", attendance);
    }

    public void passAssistanceEventSession(Session session) {
        // One map per booking, in the session's order. The map's id is always present, and the
        // check-in fields only when the booking has a check-in.
        List<Map<String, Object>> bookings = new ArrayList<>();
        for (Session.Bookings.Data data : session.bookings.data) {
            Map<String, Object> booking = new LinkedHashMap<>();
            booking.put("id", data.id);
            if (data.checkIn != null) {
                booking.put("check_in_id", data.checkIn.id);
                // A null status stays in the map. Only top-level nulls are removed by send, so
                // json writes it as JSON null.
                booking.put("check_in_status", data.checkIn.status);
            }
            bookings.add(booking);
        }
        // The bookings list makes the body JSON, {"bookings":[{...},...]}. seg encodes the session
        // id as a single path segment.
        call(POST, "event_sessions/" + seg(session.id) + "/pass_assistance", "bookings", bookings);
    }

    public void timetableSessionsCreateRequestSubstitution(int sessionId) {
        call(POST, "timetable_sessions/" + sessionId + "/substitution_requests");
    }

    public void timetableSessionsCancelRequest(int cancelRequestId) {
        call(POST, "timetable_sessions/substitution_requests/" + cancelRequestId + "/cancel");
    }

    public void passAssistanceGroupSession(Session session) {
        // All five keys are set for every participant. Null values therefore reach the server as
        // JSON null, not as missing keys.
        List<Map<String, Object>> participants = new ArrayList<>();
        for (Summon.SummonedGroupSessionParticipant.Participant p : session.participants) {
            Map<String, Object> participant = new LinkedHashMap<>();
            participant.put("id", p.id);
            participant.put("group_member_id", p.group_member_id);
            participant.put("group_session_participant_id", p.group_session_participant_id);
            participant.put("attendee", p.attendee);
            participant.put("delay", p.delay);
            participants.add(participant);
        }
        call(POST, "group_sessions/" + seg(session.id) + "/pass_assistance", "participants", participants);
    }

    public void communicateNoAttendance(Long summonedParticipantId, String comments) {
        call(POST, "summoned_participants/" + summonedParticipantId + "/no_attendance", "comments", comments);
    }

    public void colors() {
        call(GET, "pt_sessions/colors");
    }

    /**
     * price is a Double and is dropped when null. colorId and locationId are primitives and are
     * always sent.
     */
    public void createPtSession(int colorId, String dateStart, String dateEnd, String customerName, Double price,
                                int locationId) {
        call(POST, "pt_sessions", "color_id", colorId, "date_start", dateStart, "date_end", dateEnd,
                "customer_name", customerName, "price", price, "location_id", locationId);
    }

    public void updatePtSession(Integer sessionId, int colorId, String dateStart, String dateEnd,
                                String customerName, Double price, int locationId) {
        call(PUT, "pt_sessions/" + sessionId, "color_id", colorId, "date_start", dateStart, "date_end", dateEnd,
                "customer_name", customerName, "price", price, "location_id", locationId);
    }

    public void destroyPtSession(Integer sessionId) {
        call(DELETE, "pt_sessions/" + sessionId);
    }

    public void adminCreateSpecialSession(Long userId, String timetableRoleKey, int colorId, String dateStart,
                                          String dateEnd, String customerName, Double price, int locationId) {
        call(POST, "admin/special_sessions", "user_id", userId, "timetable_role_key", timetableRoleKey,
                "color_id", colorId, "date_start", dateStart, "date_end", dateEnd, "customer_name", customerName,
                "price", price, "location_id", locationId);
    }

    public void adminUpdateSpecialSession(Integer sessionId, int colorId, String dateStart, String dateEnd,
                                          String customerName, Double price, Integer locationId) {
        call(PUT, "admin/special_sessions/" + sessionId, "color_id", colorId, "date_start", dateStart,
                "date_end", dateEnd, "customer_name", customerName, "price", price, "location_id", locationId);
    }

    public void adminDestroySpecialSession(Integer sessionId) {
        call(DELETE, "admin/special_sessions/" + sessionId);
    }

    /**
     * A null to, businessId or locationId is left out of the query. fetch_users is always present
     * as "true" or "false".
     */
    public void timetablesAdmin(long from, Long to, Long businessId, Long locationId, boolean fetchUsers) {
        call(GET, "admin/timetables", "from", from, "to", to, "business_id", businessId, "location_id", locationId,
                "fetch_users", fetchUsers);
    }

    public void timetablesLocations(Long businessId) {
        call(GET, "admin/timetables/locations", "business_id", businessId);
    }

    public void adminEventSessions(Long from, Long to, Long businessId, Long roomId, boolean fetchUsers) {
        call(GET, "admin/event_sessions", "from", from, "to", to, "business_id", businessId, "room_id", roomId,
                "fetch_users", fetchUsers);
    }

    public void eventSessionRooms(Long businessId) {
        call(GET, "admin/event_sessions/rooms", "business_id", businessId);
    }

    public void replacements(int option, int state, int pageLength, int offset) {
        call(GET, "replacements", "option", option, "state", state, "page_size", pageLength, "offset", offset);
    }

    public void substitutionRequest(Integer replacementId, String requestType) {
        call(POST, "replacements/" + replacementId + "/accept", "request_type", requestType);
    }

    public void cancelRequest(Integer replacementId, String requestType) {
        call(POST, "replacements/" + replacementId + "/cancel", "request_type", requestType);
    }
    //endregion

    //region Customer sessions and bookings
    public void activities(Long businessId) {
        call(GET, "activities", "business_id", businessId);
    }

    public void activitiesByName(String name, Long businessId) {
        call(GET, "activities/search", "name", name, "business_id", businessId);
    }

    public void customerEventSessions(long from, long to, Long businessId, Long activityId, Long roomId) {
        call(GET, "customer/event_sessions", "from", from, "to", to, "business_id", businessId,
                "activity_id", activityId, "room_id", roomId);
    }

    public void customerSchedule(long from, long to) {
        call(GET, "customer/schedule", "from", from, "to", to);
    }

    public void eventSessionPassableInfoForUserBooking(Long eventSessionId) {
        call(GET, "event_sessions/" + eventSessionId + "/passable_info");
    }

    public void createWaitingList(Long eventSessionId) {
        call(POST, "event_sessions/" + eventSessionId + "/waiting_list");
    }

    /**
     * This overload books an event session, while the ten-argument one below books a booking
     * configuration through a different path.
     */
    public void createBooking(Long eventSessionId, Long passId, Long paymentOptionPassId) {
        call(POST, "event_sessions/" + eventSessionId + "/bookings", "pass_id", passId,
                "payment_option_pass_id", paymentOptionPassId);
    }

    public void createBooking(Long bookingConfigurationId, int numberSlots, String start, Long productId,
                              Long employeeUserId, Long userCompanyId, int totalPeople, Boolean useCoupon,
                              Long passId, Long orderPaymentId) {
        call(POST, "bookings", "booking_configuration_id", bookingConfigurationId, "number_slots", numberSlots,
                "start", start, "product_id", productId, "employee_user_id", employeeUserId,
                "user_company_id", userCompanyId, "total_people", totalPeople, "use_coupon", useCoupon,
                "pass_id", passId, "order_payment_id", orderPaymentId);
    }

    public void cancelBooking(Long bookingId) {
        call(POST, "bookings/" + bookingId + "/cancel");
    }

    /**
     * Same path as the Long overload, plus a token field in the form body.
     */
    public void cancelBooking(int bookingId, String token) {
        call(POST, "bookings/" + bookingId + "/cancel", "token", token);
    }

    public void userBookings() {
        call(GET, "bookings/mine");
    }

    public void employeeBookings() {
        call(GET, "bookings/employee");
    }

    public void bookingPayOrder(Long bookingId, String paymentType, String paymentValue) {
        call(POST, "bookings/" + bookingId + "/pay", "payment_type", paymentType, "payment_value", paymentValue);
    }

    public void redeemBookingWithPass(Long bookingId, String passReference) {
        call(POST, "bookings/" + bookingId + "/redeem_pass", "pass_reference", passReference);
    }

    public void bookingCategories(Long businessId, int customerFlag) {
        call(GET, "booking_categories", "business_id", businessId, "customer", customerFlag);
    }

    public void bookingCategoryLocations(Long bookingCategoryId, Long businessId, int customerFlag) {
        call(GET, "booking_categories/" + bookingCategoryId + "/locations", "business_id", businessId,
                "customer", customerFlag);
    }

    /**
     * The three booleans are always sent, so the server sees each time of day as "true" or
     * "false", never missing.
     */
    public void bookingCategoryHours(Long bookingCategoryId, Long businessId, boolean morning, boolean afternoon,
                                     boolean night, String day, int customerFlag) {
        call(GET, "booking_categories/" + bookingCategoryId + "/hours", "business_id", businessId,
                "morning", morning, "afternoon", afternoon, "night", night, "day", day, "customer", customerFlag);
    }

    public void bookingCategoryHoursLocation(long locationId, Long businessId, int customerFlag) {
        call(GET, "locations/" + locationId + "/booking_hours", "business_id", businessId, "customer", customerFlag);
    }

    public void bookingServiceEmployees(Long bookingCategoryId, Long serviceId, Long businessId) {
        call(GET, "booking_categories/" + bookingCategoryId + "/services/" + serviceId + "/employees",
                "business_id", businessId);
    }

    public void bookingServiceHours(Long bookingCategoryId, Long serviceId, boolean morning, boolean afternoon,
                                    boolean night, String day, int customerFlag, Long businessId) {
        call(GET, "booking_categories/" + bookingCategoryId + "/services/" + serviceId + "/hours",
                "morning", morning, "afternoon", afternoon, "night", night, "day", day, "customer", customerFlag,
                "business_id", businessId);
    }

    public void bookingServiceEmployeeHours(Long bookingCategoryId, Long serviceId, int employeeId,
                                            int customerFlag, Long businessId) {
        call(GET, "booking_categories/" + bookingCategoryId + "/services/" + serviceId + "/employees/"
                + employeeId + "/hours", "customer", customerFlag, "business_id", businessId);
    }

    public void getAvailableSlotsFromStarts(Long bookingCategoryId, Long bookingConfigurationId, String start) {
        call(GET, "booking_configurations/" + bookingConfigurationId + "/available_slots",
                "booking_category_id", bookingCategoryId, "start", start);
    }

    public void nextServiceAvailableHours(long productId, int pageSize, Long timestamp) {
        call(GET, "products/" + productId + "/next_available_hours", "page_size", pageSize, "timestamp", timestamp);
    }
    //endregion

    //region Notifications and messages
    public void notifications(int pageSize, int offset, Integer[] types, String profile) {
        // types is an array, which text turns into a comma-joined list; for example {1, 4} gives
        // types=1%2C4. A null array removes the parameter.
        call(GET, "notifications", "page_size", pageSize, "offset", offset, "types", types, "profile", profile);
    }

    public void notificationsModalIndex(String profile) {
        call(GET, "notifications/modal", "profile", profile);
    }

    public void notificationsViewed(Integer notificationId, String profile) {
        call(POST, "notifications/" + notificationId + "/viewed", "profile", profile);
    }

    public void notificationsHide(Integer notificationId, String profile) {
        call(POST, "notifications/" + notificationId + "/hide", "profile", profile);
    }

    public void notificationsViewedAll() {
        call(POST, "notifications/viewed_all");
    }

    public void messages(String messageType, int pageLength, int offset) {
        call(GET, "messages", "message_type", messageType, "page_size", pageLength, "offset", offset);
    }

    public void viewed(Long messageId) {
        call(POST, "messages/" + messageId + "/viewed");
    }

    public void messagesAllUsers(Long businessId) {
        call(GET, "messages/users", "business_id", businessId);
    }

    public void sendMessage(String title, String content, Long replyToMessageId, boolean allUsers, JSONArray users,
                            List<?> files, boolean sendPush, boolean sendEmail, Long businessId, Long templateId) {
        // The JSONArray users makes the body JSON. If any files entry holds file content, the
        // request is multipart instead, and users goes as one text part holding its JSON.
        call(POST, "messages", "title", title, "content", content, "reply_to_message_id", replyToMessageId,
                "all_users", allUsers, "users", users, "files", files, "send_push", sendPush,
                "send_email", sendEmail, "business_id", businessId, "template_id", templateId);
    }

    public void sendMessage(String title, String content, Long replyToMessageId, boolean allUsers, JSONObject user,
                            List<? extends Map<String, ?>> files) {
        // The single recipient is wrapped in a new one-element JSONArray, so the server gets the
        // same users array as in the multi-recipient overload.
        call(POST, "messages", "title", title, "content", content, "reply_to_message_id", replyToMessageId,
                "all_users", allUsers, "users", new JSONArray().put(user), "files", files);
    }

    public void resendMessage(Long messageId, JSONArray users) {
        call(POST, "messages/" + messageId + "/resend", "users", users);
    }

    public void recipientGroups(Long businessId) {
        call(GET, "messages/recipient_groups", "business_id", businessId);
    }

    public void templatesForEmailNotification(Long businessId) {
        call(GET, "messages/email_templates", "business_id", businessId);
    }

    public void usersByName(Long businessId, String name, boolean employeeScreen) {
        call(GET, "users/by_name", "business_id", businessId, "name", name, "employee_screen", employeeScreen);
    }

    public void usersByRole(String roleKey, Long businessId) {
        call(GET, "users/by_role", "role_key", roleKey, "business_id", businessId);
    }

    public void usersByActivity(long activityId, Long businessId) {
        call(GET, "users/by_activity", "activity_id", activityId, "business_id", businessId);
    }

    public void usersByMailingList(long mailingListId) {
        call(GET, "users/by_mailing_list", "mailing_list_id", mailingListId);
    }

    public void customer_messages(String messageType, int pageLength, int offset) {
        call(GET, "customer/messages", "message_type", messageType, "page_size", pageLength, "offset", offset);
    }

    public void customerViewed(Long messageId) {
        call(POST, "customer/messages/" + messageId + "/viewed");
    }

    public void customerMessagesAllUsers() {
        call(GET, "customer/messages/users");
    }

    public void customerSendMessage(String title, String content, Long replyToMessageId, boolean allUsers,
                                    JSONArray users, List<? extends Map<String, ?>> files) {
        call(POST, "customer/messages", "title", title, "content", content, "reply_to_message_id", replyToMessageId,
                "all_users", allUsers, "users", users, "files", files);
    }

    public void customerResendMessage(Long messageId, JSONArray users) {
        call(POST, "customer/messages/" + messageId + "/resend", "users", users);
    }
    //endregion

    //region Shop, orders, stock, customers
    public void allProducts(Long businessId) {
        call(GET, "products", "business_id", businessId);
    }

    public void productByEan(String ean, Long businessId) {
        call(GET, "products/by_ean", "ean", ean, "business_id", businessId);
    }

    public void productAddToStock(Product product, int quantity) {
        // The product's own businessId is sent, not a separate parameter. It is left out when that
        // field is null.
        call(POST, "products/" + product.id + "/stock", "quantity", quantity, "business_id", product.businessId);
    }

    public void productNewToStock(Product product, int quantity) {
        // product() turns the product into a JSONObject. With image bytes the request is
        // multipart: "product" becomes one part holding its JSON text, and a part named image.jpg
        // carries the bytes. Without an image the null is dropped and the body is plain JSON.
        call(POST, "products", "product", product(product), "quantity", quantity,
                "image", product.image != null ? new FilePart("image.jpg", product.image) : null);
    }

    public void cartAmount(List<Product> products) {
        // The products list becomes a JSON array of product() objects, so every null product field
        // is left out.
        call(POST, "orders/amount", "products", products);
    }

    public void orderBook(Long customerId, Long businessId, List<Product> products) {
        call(POST, "orders", "customer_id", customerId, "business_id", businessId, "products", products);
    }

    public void orderApplyDiscount(Long orderId, List<Product> products) {
        call(POST, "orders/" + orderId + "/apply_discount", "products", products);
    }

    public void orderByReference(String reference, Long businessId) {
        call(GET, "orders/by_reference", "reference", reference, "business_id", businessId);
    }

    public void orderCheckPaymentMade(Long orderId) {
        call(GET, "orders/" + orderId + "/payment_made");
    }

    public void orderConfigure(Long orderId, Long customerId, Long businessId, String guestEmail, boolean cashPayment,
                               String paymentOption, String paymentMethodId, String cardInfo, Long locationId,
                               String deliveryOption, String deliveryAddress, boolean paymentMade, boolean delivered,
                               Double cashAmount, Double cashReturned, Long cashRegisterId, int points,
                               String shoppingOptionKey) {
        // This overload carries the cash fields: amount, returned and register. The one below
        // sends postpay and location fields to the same endpoint.
        call(POST, "orders/" + orderId + "/configure", "customer_id", customerId, "business_id", businessId,
                "guest_email", guestEmail, "cash_payment", cashPayment, "payment_option", paymentOption,
                "payment_method_id", paymentMethodId, "card_info", cardInfo, "location_id", locationId,
                "delivery_option", deliveryOption, "delivery_address", deliveryAddress, "payment_made", paymentMade,
                "delivered", delivered, "cash_amount", cashAmount, "cash_returned", cashReturned,
                "cash_register_id", cashRegisterId, "points", points, "shopping_option_key", shoppingOptionKey);
    }

    public void orderConfigure(Long orderId, Long customerId, Long businessId, String guestEmail, boolean cashPayment,
                               String paymentOption, String paymentMethodId, String cardInfo, Long locationId,
                               String deliveryOption, String deliveryAddress, boolean paymentMade, boolean delivered,
                               String postpayPromoId, String receptionLocation, String deliveryLocation, int points,
                               String shoppingOptionKey) {
        call(POST, "orders/" + orderId + "/configure", "customer_id", customerId, "business_id", businessId,
                "guest_email", guestEmail, "cash_payment", cashPayment, "payment_option", paymentOption,
                "payment_method_id", paymentMethodId, "card_info", cardInfo, "location_id", locationId,
                "delivery_option", deliveryOption, "delivery_address", deliveryAddress, "payment_made", paymentMade,
                "delivered", delivered, "postpay_promo_id", postpayPromoId, "reception_location", receptionLocation,
                "delivery_location", deliveryLocation, "points", points, "shopping_option_key", shoppingOptionKey);
    }

    public void orderLocations(Long businessId, long offset) {
        call(GET, "orders/locations", "business_id", businessId, "offset", offset);
    }

    public void orderSetDelivered(Long orderId, Long businessId, boolean delivered) {
        call(POST, "orders/" + orderId + "/delivered", "business_id", businessId, "delivered", delivered);
    }

    public void cancelOrder(Long orderId, Long businessId, Long customerId) {
        call(POST, "orders/" + orderId + "/cancel", "business_id", businessId, "customer_id", customerId);
    }

    public void payOrder(Long orderId, String paymentType, String paymentValue) {
        call(POST, "orders/" + orderId + "/pay", "payment_type", paymentType, "payment_value", paymentValue);
    }

    public void getOrderShoppingOptions(Long businessId, Long orderId, long customerId) {
        call(GET, "orders/" + orderId + "/shopping_options", "business_id", businessId, "customer_id", customerId);
    }

    public void getCustomerUsersByName(Long businessId, String name, Long locationId, long requestTimestamp) {
        call(GET, "customers/search", "business_id", businessId, "name", name, "location_id", locationId,
                "__timestamp", requestTimestamp);
    }

    public void searchCustomerUserByNif(Long businessId, String nif) {
        call(GET, "customers/by_nif", "business_id", businessId, "nif", nif);
    }

    public void getLocation(Long locationId, Long customerId, Long businessId) {
        call(GET, "locations/" + locationId, "customer_id", customerId, "business_id", businessId);
    }

    public void cashRegisters(Long businessId) {
        call(GET, "cash_registers", "business_id", businessId);
    }

    public void asignCashRegister(long cashRegisterId) {
        call(POST, "cash_registers/" + cashRegisterId + "/assign");
    }

    public void paymentMethods(Long businessId) {
        call(GET, "customer/payment_methods", "business_id", businessId);
    }

    public void unregisterCard(String cardValue, long businessId) {
        call(POST, "customer/payment_methods/unregister", "card_value", cardValue, "business_id", businessId);
    }

    public void loyaltyProfile(Long businessId) {
        call(GET, "customer/loyalty_profile", "business_id", businessId);
    }

    public void customerProfile(Long businessId) {
        call(GET, "customer/profile", "business_id", businessId);
    }

    public void customerProfileSave(Long businessId, HashMap<String, Object> modifiedFields) {
        // business_id is put first. A "business_id" key in modifiedFields replaces its value but
        // keeps its first position.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("business_id", businessId);
        fields.putAll(modifiedFields);
        // A cleared field goes as an empty value rather than being left out.
        fields.replaceAll((key, value) -> value == null ? "" : value);
        send(PUT, "customer/profile", fields);
    }

    public void uploadCloudDocument(CloudDocument document) {
        // The document's url becomes a Uri that is read when the body is built, which makes this a
        // multipart request.
        call(POST, "customer/cloud_documents", "business_id", document.businessId, "name", document.document.name,
                "signature_required", document.signatureRequired, "file", Uri.parse(document.document.url));
    }

    public void deleteCloudDocument(long documentId) {
        call(DELETE, "customer/cloud_documents/" + documentId);
    }
    //endregion

    //region Expenses, accounting, incidents, forms
    public void expense_types(Long businessId) {
        call(GET, "expense_types", "business_id", businessId);
    }

    public void createExpense(long expenseTypeId, String date, String amount, String description, byte[] attachment) {
        // A byte[] attachment makes the request multipart. part names the file "attachment", and
        // with no extension its type falls back to application/octet-stream. A null attachment is
        // dropped and the rest is sent as a form.
        call(POST, "expenses", "expense_type_id", expenseTypeId, "date", date, "amount", amount,
                "description", description, "attachment", attachment);
    }

    public void uploadAccountingItem(Long businessId, byte[] attachment) {
        call(POST, "accounting_items", "business_id", businessId, "attachment", attachment);
    }

    public void updateAccountingItem(Long accountingItemId, String date, Double amount, String issuer) {
        call(PUT, "accounting_items/" + accountingItemId, "date", date, "amount", amount, "issuer", issuer);
    }

    public void spaces(long businessId) {
        call(GET, "spaces", "business_id", businessId);
    }

    public void createIncident(Long spaceId, String spaceType, String title, String description,
                               List<byte[]> attachments) {
        // Each byte[] in the list becomes a part named attachments[0], attachments[1] and so on,
        // and its file name is just the index: "0", "1".
        call(POST, "incidents", "space_id", spaceId, "space_type", spaceType, "title", title,
                "description", description, "attachments", attachments);
    }

    public void dynamicFormSave(JSONObject result, String subscriptionType) {
        // A JSONObject counts as a structure, so the body is JSON with result nested as an object.
        call(POST, "forms/results", "result", result, "subscription_type", subscriptionType);
    }

    public void ratingGroupSave(JSONObject result) {
        call(POST, "rating_groups/results", "result", result);
    }
    //endregion

    //region Request building
    private static SharedPreferences prefs() {
        // App's constructor sets the instance, so this works even before Application.onCreate.
        // These are the app's default preferences, which the rest of the app shares.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    /**
     * Synchronized so that calls from two threads cannot each create a queue. The queue uses the
     * Application context, so it outlives any activity.
     */
    private static synchronized RequestQueue queue() {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(App.getInstance());
        }
        return sQueue;
    }

    /**
     * The arguments alternate between a String key and its value, and an odd count throws
     * ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the given order in the query, form,
     * JSON and multipart output. A repeated key keeps its first position with the last value.
     */
    private void call(int method, String path, Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        send(method, path, params);
    }

    private void send(int method, String path, Map<String, Object> params) {
        send(method, path, params, null);
    }

    /**
     * Queues the request once requestDidStart has run on the main thread, unless the listener
     * then asks to abort. A path is taken under the API root; a full URL or one starting with
     * "/" (relative to the origin) is used as it is.
     */
    private void send(int method, String path, Map<String, Object> params, Map<String, String> headers) {
        // Nulls are removed from the map itself, which every caller in this class passes as a
        // fresh map. Parameters only reach the server as empty when a caller turns null into ""
        // first, as registerAppCustomer and customerProfileSave do.
        params.values().removeIf(v -> v == null);
        // For example, "users/profile_data" goes under the API root, "/x" goes under the origin,
        // and any path starting with "http" is used as it is.
        String url = path.startsWith("http") ? path : path.startsWith("/") ? ORIGIN + path : API + path;
        // The request is built now, so a GET or DELETE query is fixed at this point. The body is
        // only built later, on the network thread.
        ApiRequest request = new ApiRequest(method, url, params, headers, mListener);
        Runnable start = () -> {
            mListener.requestDidStart();
            if (!mListener.shouldAbort()) {
                queue().add(request);
            }
        };
        // On the main thread the listener hears requestDidStart before send returns. From any
        // other thread both the start and the queuing are posted, so they happen later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }

    private static String seg(String value) {
        // URLEncoder writes a space as "+", which a path does not read as a space, so it becomes
        // %20. A literal "+" was already encoded as %2B and is not touched. For example, "a b+c"
        // becomes "a%20b%2Bc".
        return encode(value).replace("+", "%20");
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is
            // only rethrown unchecked.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A value as one text field: dates as yyyy-MM-dd, lists comma-joined, JSON as its text. */
    private static String text(Object value) {
        if (value instanceof Date) {
            // SimpleDateFormat uses the device's default time zone, so the day sent is the local
            // calendar day of the Date.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format((Date) value);
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            StringBuilder joined = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                // Items are converted recursively, so nested lists flatten. For example, [[1, 2],
                // 3] gives "1,2,3".
                joined.append(joined.length() > 0 ? "," : "").append(text(item));
            }
            return joined.toString();
        }
        // Anything else uses String.valueOf. For example, Boolean true gives "true" and a Double
        // gives its Java text form.
        return String.valueOf(value);
    }

    /** A value as JSON: maps and products as objects, lists and arrays as arrays. */
    private static Object json(Object value) throws JSONException {
        if (value == null) {
            // A null nested inside a map or list becomes JSON null. Top-level nulls were already
            // removed by send.
            return JSONObject.NULL;
        }
        if (value instanceof Date) {
            return text(value);
        }
        if (value instanceof Product) {
            return product((Product) value);
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are converted with String.valueOf, so non-String keys become their text.
                object.put(String.valueOf(entry.getKey()), json(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(json(item));
            }
            return array;
        }
        // Numbers, Strings, Booleans, JSONObject and JSONArray are put into the JSON as they are.
        return value;
    }

    /**
     * Builds the product object the server expects. Null fields are left out, but provider_ids is
     * always present, and productProviders must not be null.
     */
    private static JSONObject product(Product product) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", product.id);
        fields.put("name", product.name);
        fields.put("ean", product.ean);
        fields.put("description", product.description);
        fields.put("business_id", product.businessId);
        fields.put("category_id", product.categoryId);
        fields.put("price", product.price);
        fields.put("cost_price", product.costPrice);
        fields.put("taxes_percentage", product.taxesPercentage);
        fields.put("quantity", product.quantity);
        fields.put("discount_percentage", product.discountPercentage);
        fields.put("order_line_id", product.orderLineId);
        fields.put("loyalty_points_to_redeem", product.loyaltyPointsToRedeem);
        List<Long> providerIds = new ArrayList<>();
        for (Provider provider : product.productProviders) {
            providerIds.add(provider.id);
        }
        // A product with no providers still sends "provider_ids":[].
        fields.put("provider_ids", new JSONArray(providerIds));
        fields.values().removeIf(v -> v == null);
        return new JSONObject(fields);
    }

    /**
     * These three types are written as file parts with a file name. Everything else is written as
     * text or JSON.
     */
    private static boolean isFile(Object value) {
        return value instanceof byte[] || value instanceof Uri || value instanceof FilePart;
    }

    /**
     * Searches map values and collection items at any depth. For example, [{name: "a", file:
     * someUri}] is true, while [{name: "a"}] is false.
     */
    private static boolean hasFile(Object value) {
        if (isFile(value)) {
            return true;
        }
        Collection<?> items = value instanceof Map ? ((Map<?, ?>) value).values()
                : value instanceof Collection ? (Collection<?>) value : null;
        if (items != null) {
            for (Object item : items) {
                if (item != null && hasFile(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checked only on the top-level values. One such value is enough to make a file-free request
     * JSON instead of a url-encoded form. JSONObject and JSONArray are listed on their own because
     * they are not Maps or Collections.
     */
    private static boolean isStructure(Object value) {
        return value instanceof Map || value instanceof Collection || value instanceof Object[]
                || value instanceof JSONObject || value instanceof JSONArray || value instanceof Product;
    }

    /** A file part's content with its file name. */
    private static class FilePart {
        /**
         * The file name goes in the part's Content-Disposition, and its extension decides the
         * guessed Content-Type.
         */
        final String fileName;
        final byte[] data;

        FilePart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /**
     * One HTTP exchange. The URL and query are fixed when it is built, the body is built lazily
     * and only once, and results are passed to the listener unless it aborts.
     */
    private static class ApiRequest extends Request<String> {
        private final Map<String, Object> mParams;
        private final Map<String, String> mHeaders;
        private final HttpClientListener mListener;
        /**
         * A new random boundary for each request, so it is very unlikely to occur inside any
         * part's content.
         */
        private final String mBoundary = "----" + UUID.randomUUID();
        /**
         * build sets the content type and body together. A null mBody means build has not run yet.
         */
        private String mContentType;
        private byte[] mBody;

        ApiRequest(int method, String url, Map<String, Object> params, Map<String, String> headers,
                   HttpClientListener listener) {
            // The query has to be in place before the superclass stores the URL. The error
            // listener is null because deliverError is overridden and never passes anything to it.
            super(method, method == GET || method == DELETE ? withQuery(url, params) : url, null);
            mParams = params;
            mHeaders = headers;
            mListener = listener;
            // Responses are never cached, so every call reaches the server.
            setShouldCache(false);
            // A 30 second timeout, no retries and a backoff multiplier of 1. A POST that times out
            // is reported as failed and is not sent again.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        }

        private static String withQuery(String url, Map<String, Object> params) {
            // With no parameters the URL is left as it is, without a bare "?".
            if (params.isEmpty()) {
                return url;
            }
            // Caller-supplied URLs may already have a query, so the parameters are joined with "&"
            // in that case.
            return url + (url.contains("?") ? "&" : "?") + form(params);
        }

        /**
         * Keys and values are form-encoded as text(). For example, name "x y" and ids [1, 2] give
         * name=x+y&ids=1%2C2.
         */
        private static String form(Map<String, Object> params) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.append(query.length() > 0 ? "&" : "").append(encode(param.getKey())).append('=')
                        .append(encode(text(param.getValue())));
            }
            return query.toString();
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            // The extra "/" stops a host whose name merely begins with the origin text from
            // matching.
            boolean ownServer = getUrl().startsWith(ORIGIN + "/");
            String token = getAuthToken();
            if (ownServer && token != null && !token.isEmpty()) {
                // The token is sent in double quotes, as Token "value".
                headers.put("Authorization", String.format("Token \"%s\"", token));
            }
            String cookie = getCookie();
            if (ownServer && cookie != null && !cookie.isEmpty()) {
                headers.put("Cookie", cookie);
            }
            if (mHeaders != null) {
                // Caller headers are added last, so they replace the Authorization or Cookie set
                // above.
                headers.putAll(mHeaders);
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            // Volley asks for both the content type and the body. Whichever it asks for first
            // triggers the single build.
            build();
            return mContentType;
        }

        @Override
        public byte[] getBody() {
            build();
            return mBody;
        }

        /** Builds the body once, on the network thread (file contents are read here). */
        private synchronized void build() {
            // Synchronized, with this early return, so the body is built at most once, even if
            // Volley asks for it twice.
            if (mBody != null) {
                return;
            }
            try {
                boolean files = false;
                boolean structures = false;
                // Files anywhere in the values, at any depth, win: the body is multipart.
                // Otherwise any top-level structure makes it JSON, and plain scalars make it a
                // url-encoded form. For example, punchIn sends a form, passAssistanceEventSession
                // sends JSON, and validateWeeklyReport sends multipart.
                for (Object value : mParams.values()) {
                    files |= hasFile(value);
                    structures |= isStructure(value);
                }
                if (files) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (Map.Entry<String, Object> param : mParams.entrySet()) {
                        part(out, param.getKey(), param.getValue());
                    }
                    // The closing delimiter ends with "--" after the boundary, which marks the end
                    // of the multipart body.
                    out.write(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    mContentType = "multipart/form-data; boundary=" + mBoundary;
                    mBody = out.toByteArray();
                } else if (structures) {
                    mContentType = "application/json; charset=utf-8";
                    // The whole parameter map becomes one JSON object, with the keys in call
                    // order.
                    mBody = json(mParams).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    mContentType = "application/x-www-form-urlencoded; charset=UTF-8";
                    mBody = form(mParams).getBytes(StandardCharsets.UTF_8);
                }
            } catch (IOException | JSONException e) {
                // getBody and getBodyContentType cannot throw checked exceptions, so any failure
                // to read a file or write JSON is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Writes one multipart field. Maps, and lists holding maps or files, are flattened into
         * name[key] / name[index] fields; other structures go as their JSON text.
         */
        private void part(ByteArrayOutputStream out, String name, Object value) throws IOException, JSONException {
            // A null nested inside a map is left out of multipart output, whereas the JSON path
            // writes it as null.
            if (value == null) {
                return;
            }
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // A map is flattened into name[key] fields. For example, files[0] holding
                    // {name, file} gives files[0][name] and files[0][file].
                    part(out, name + "[" + entry.getKey() + "]", entry.getValue());
                }
                return;
            }
            // Only collections that hold files are split into indexed parts. A collection with no
            // files goes below as a single part holding its JSON text.
            if (value instanceof Collection && hasFile(value)) {
                int index = 0;
                for (Object item : (Collection<?>) value) {
                    part(out, name + "[" + index++ + "]", item);
                }
                return;
            }
            String fileName = null;
            byte[] data;
            String type = null;
            if (value instanceof FilePart) {
                fileName = ((FilePart) value).fileName;
                data = ((FilePart) value).data;
            } else if (value instanceof byte[]) {
                // The regex removes everything up to the last "[" and every "]", leaving the
                // innermost key. For example, "attachments[2]" gives "2", "files[0][file]" gives
                // "file", and "attachment" stays as it is.
                fileName = name.replaceAll(".*\\[|\\]", "");
                data = (byte[]) value;
            } else if (value instanceof Uri) {
                Uri uri = (Uri) value;
                // The part's file name is the Uri's last path segment.
                fileName = uri.getLastPathSegment();
                // The resolver's MIME type is used when it knows one. Otherwise the file-name
                // guess below applies.
                type = App.getInstance().getContentResolver().getType(uri);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The whole content is read into memory before the part is written.
                try (InputStream in = App.getInstance().getContentResolver().openInputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        content.write(buffer, 0, read);
                    }
                }
                data = content.toByteArray();
            } else {
                // A non-file value becomes UTF-8 text: JSON text for structures and text() for
                // scalars.
                data = (isStructure(value) ? json(value).toString() : text(value)).getBytes(StandardCharsets.UTF_8);
            }
            StringBuilder head = new StringBuilder("--").append(mBoundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(name).append('"');
            if (fileName != null) {
                if (type == null) {
                    // guessContentTypeFromName works from the extension, so a name without one,
                    // such as "attachment", falls back to application/octet-stream.
                    type = URLConnection.guessContentTypeFromName(fileName);
                }
                head.append("; filename=\"").append(fileName).append("\"\r\n")
                        .append("Content-Type: ").append(type != null ? type : "application/octet-stream");
            } else {
                // Plain fields get their own text/plain Content-Type header, with no filename
                // attribute.
                head.append("\r\nContent-Type: text/plain; charset=UTF-8");
            }
            // The empty line ends the part headers. The CRLF after the data comes before the next
            // boundary line.
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Runs on the network thread before delivery, so a follow-up request made in
            // requestDidFinishOK already sends the updated cookie.
            saveCookies(response.allHeaders);
            // The body is decoded as UTF-8 whatever charset the response declares. The null cache
            // entry matches setShouldCache(false).
            return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
        }

        @Override
        protected void deliverResponse(String response) {
            // Volley delivers on the main thread. A listener that now asks to abort gets no result
            // at all.
            if (!mListener.shouldAbort()) {
                mListener.requestDidFinishOK(response);
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            if (mListener.shouldAbort()) {
                return;
            }
            // Volley reports non-2xx responses here, and parseNetworkResponse does not run for
            // them. So their cookies are saved here, and the server's error body is what the
            // listener receives.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                saveCookies(error.networkResponse.allHeaders);
                mListener.requestDidFailed(new String(error.networkResponse.data, StandardCharsets.UTF_8));
            } else {
                // With no response at all, such as a timeout or no connection, the listener gets
                // the error's message, or its class text when there is no message.
                mListener.requestDidFailed(error.getMessage() != null ? error.getMessage() : error.toString());
            }
        }

        /** Merges each Set-Cookie (name=value) into the "cookie" preference. */
        private static synchronized void saveCookies(List<Header> headers) {
            // Synchronized and static, because responses from every request on the shared queue
            // may merge cookies at the same time.
            if (headers == null) {
                return;
            }
            Map<String, String> jar = new LinkedHashMap<>();
            String stored = getCookie();
            if (stored != null && !stored.isEmpty()) {
                // The stored text is split on ";" and any following spaces, and each cookie is
                // keyed by its name.
                for (String cookie : stored.split(";\\s*")) {
                    jar.put(cookie.split("=", 2)[0], cookie);
                }
            }
            boolean changed = false;
            for (Header header : headers) {
                if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                    // Only name=value is kept and attributes such as Path are dropped. A cookie
                    // with the same name replaces the old one. For example, stored "a=1; b=2" plus
                    // "b=3; Path=/" gives "a=1; b=3".
                    String cookie = header.getValue().split(";", 2)[0].trim();
                    jar.put(cookie.split("=", 2)[0], cookie);
                    changed = true;
                }
            }
            // The preference is written only when some Set-Cookie header was present. apply writes
            // it asynchronously, but later reads in the process already see the new value.
            if (changed) {
                prefs().edit().putString("cookie", String.join("; ", jar.values())).apply();
            }
        }
    }
    //endregion
}
