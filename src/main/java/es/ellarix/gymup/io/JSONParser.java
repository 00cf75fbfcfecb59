/*
 * Turns org.json objects received from the server into the app's model objects, with one static
 * method per model type and no state shared between calls. Most methods read leniently through the
 * optX accessors and the optString helper, so a missing key gives 0, false, NaN or null. Others
 * use the getX accessors, which throw JSONException on a missing key, and many of those wrap their
 * work in a try block that prints the stack trace and returns null. Nested objects are built by
 * calling the other parsers: parseSession hands slots to parseSlot and conflicts to parseConflict,
 * orders reuse parseUser, parseLocation and parseProduct, and parseMessage calls itself for
 * replies. Every Date field is produced by parseDate, which picks a SimpleDateFormat pattern from
 * the string's length.
 */
package es.ellarix.gymup.io;

import android.text.TextUtils;
import android.util.Log;

import es.ellarix.gymup.model.Activity;
import es.ellarix.gymup.model.AdminYearPermissions;
import es.ellarix.gymup.model.AssignableUserToSpecialSession;
import es.ellarix.gymup.model.Booking;
import es.ellarix.gymup.model.BookingCategory;
import es.ellarix.gymup.model.BookingCategoryHour;
import es.ellarix.gymup.model.CallVisit;
import es.ellarix.gymup.model.CartOrder;
import es.ellarix.gymup.model.CashRegister;
import es.ellarix.gymup.model.CheckInsData;
import es.ellarix.gymup.model.CheckPoint;
import es.ellarix.gymup.model.Checkin;
import es.ellarix.gymup.model.CloudDocument;
import es.ellarix.gymup.model.Commission;
import es.ellarix.gymup.model.CustomerBooking;
import es.ellarix.gymup.model.CustomerCreateBookingResponse;
import es.ellarix.gymup.model.CustomerPass;
import es.ellarix.gymup.model.DeliveryAddress;
import es.ellarix.gymup.model.Document;
import es.ellarix.gymup.model.EmailTemplate;
import es.ellarix.gymup.model.Employee;
import es.ellarix.gymup.model.EmptyDay;
import es.ellarix.gymup.model.InOutsResponse;
import es.ellarix.gymup.model.Incident;
import es.ellarix.gymup.model.Instructor;
import es.ellarix.gymup.model.Location;
import es.ellarix.gymup.model.LoyaltyLevel;
import es.ellarix.gymup.model.LoyaltyLevelBenefit;
import es.ellarix.gymup.model.LoyaltyOperation;
import es.ellarix.gymup.model.LoyaltyOperationVoucher;
import es.ellarix.gymup.model.LoyaltyProfile;
import es.ellarix.gymup.model.MailingList;
import es.ellarix.gymup.model.Meeting;
import es.ellarix.gymup.model.Message;
import es.ellarix.gymup.model.Notification;
import es.ellarix.gymup.model.OptionObject;
import es.ellarix.gymup.model.Order;
import es.ellarix.gymup.model.Pass;
import es.ellarix.gymup.model.PaymentInfo;
import es.ellarix.gymup.model.PaymentMethod;
import es.ellarix.gymup.model.Permission;
import es.ellarix.gymup.model.PermissionDates;
import es.ellarix.gymup.model.PermissionUser;
import es.ellarix.gymup.model.PermissionUserAvailableDays;
import es.ellarix.gymup.model.Pill;
import es.ellarix.gymup.model.Product;
import es.ellarix.gymup.model.ProductCategory;
import es.ellarix.gymup.model.ProfileUserData;
import es.ellarix.gymup.model.Provider;
import es.ellarix.gymup.model.Question;
import es.ellarix.gymup.model.QuestionObjectMultipleOptions;
import es.ellarix.gymup.model.Rating;
import es.ellarix.gymup.model.RatingGroup;
import es.ellarix.gymup.model.Remuneration;
import es.ellarix.gymup.model.RemunerationInfo;
import es.ellarix.gymup.model.Replacement;
import es.ellarix.gymup.model.RoleInfo;
import es.ellarix.gymup.model.RoleInfoItem;
import es.ellarix.gymup.model.Room;
import es.ellarix.gymup.model.Session;
import es.ellarix.gymup.model.Skill;
import es.ellarix.gymup.model.Space;
import es.ellarix.gymup.model.Summon;
import es.ellarix.gymup.model.TestObject;
import es.ellarix.gymup.model.TimetableRole;
import es.ellarix.gymup.model.User;
import es.ellarix.gymup.model.UserRole;
import es.ellarix.gymup.model.UserState;
import es.ellarix.gymup.model.YearPermissions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Builds a User from either a full user object or an object that carries user fields under
     * prefixed keys. For name, surname and surname2 the user_ prefixed key wins when it is
     * present, and otherwise the plain key is read. Missing ids become 0, missing flags false, the
     * two tax percentages NaN and missing strings null. The argument must be a non-null object,
     * because the first optLong call dereferences it.
     */
    public static User parseUser (JSONObject jsonUser) {
        User user = new User();
        user.id = jsonUser.optLong("id");
        user.everouApiKey = optString(jsonUser, "everou_api_key");
        user.category = optString(jsonUser, "category");
        user.email = optString(jsonUser, "email");
        user.customerId = jsonUser.optLong("customer_id");
        user.selfEmployed = jsonUser.optBoolean("is_self_employed");
        user.externalEmployee = jsonUser.optBoolean("is_external_employee");
        // The avatar key counts only when it holds a string, so an avatar object or number falls
        // through to user_avatar_url and then to full_avatar_url. A string avatar is taken even
        // when optString turns the text "null" into null, and in that case no fallback is tried.
        if (jsonUser.has("avatar") && jsonUser.opt("avatar") instanceof String) {
            user.full_avatar_url = optString(jsonUser, "avatar");
        } else if (optString(jsonUser, "user_avatar_url") != null) {
            user.full_avatar_url = optString(jsonUser, "user_avatar_url");
        } else {
            user.full_avatar_url = optString(jsonUser, "full_avatar_url");
        }
        user.full_my_card_qr_url = optString(jsonUser, "full_my_card_qr_url");
        user.fullname = optString(jsonUser, "fullname");
        // Prefixed keys take precedence. An object with both user_name and name keeps user_name,
        // and an object with only name keeps name. The same rule is applied to surname and
        // surname2 below.
        if (optString(jsonUser, "user_name") != null) {
            user.name = optString(jsonUser, "user_name");
        } else {
            user.name = optString(jsonUser, "name");
        }
        user.phone = optString(jsonUser, "phone");
        user.phone2 = optString(jsonUser, "phone2");
        if (optString(jsonUser, "user_surname") != null) {
            user.surname = optString(jsonUser, "user_surname");
        } else {
            user.surname = optString(jsonUser, "surname");
        }
        if (optString(jsonUser, "user_surname2") != null) {
            user.surname2 = optString(jsonUser, "user_surname2");
        } else {
            user.surname2 = optString(jsonUser, "surname2");
        }
        user.businessName = optString(jsonUser, "business_name");
        user.businessId = optString(jsonUser, "business_id");
        user.groupId = optString(jsonUser, "group_id");
        user.groupName = optString(jsonUser, "group_name");
        // The payslip, hour-compensation and commercial flags default to false when absent.
        user.payslip_amount_visible = jsonUser.optBoolean("payslip_amount_visible");
        user.compensate_hours_between_months = jsonUser.optBoolean("compensate_hours_between_months");
        // optDouble has no fallback here, so a user object without iva_perc or irpf_perc gives
        // NaN, not 0, and NaN spreads through any arithmetic it enters.
        user.iva_perc = jsonUser.optDouble("iva_perc");
        user.irpf_perc = jsonUser.optDouble("irpf_perc");
        user.is_commercial = jsonUser.optBoolean("is_commercial");
        // timetableRoles is created unconditionally, so it is an empty list rather than null when
        // timetable_roles is missing or is not an array.
        user.timetableRoles = new ArrayList<>();
        JSONArray jsonTimetableRolesArray = jsonUser.optJSONArray("timetable_roles");
        if (jsonTimetableRolesArray != null) {
            for (int j = 0; j < jsonTimetableRolesArray.length(); j++) {
                // optJSONObject returns null for an element that is not an object, and
                // parseTimetableRole dereferences its argument at once, so every element of the
                // array must be an object.
                JSONObject jsonRole = jsonTimetableRolesArray.optJSONObject(j);
                TimetableRole timetableRole = JSONParser.parseTimetableRole(jsonRole);
                user.timetableRoles.add(timetableRole);
            }
        }

        return user;
    }

    /**
     * Copies four string arrays into four lists on a new PermissionDates. All four arrays are
     * required: when one is missing, optJSONArray gives null, the length() call throws, and the
     * catch turns the whole result into null rather than a partly filled object. Elements are read
     * with getString, which coerces a number element to its text.
     */
    public static PermissionDates parsePermissionDates(JSONObject jsonPermissionDates) {
        try {
            PermissionDates permissionDates = new PermissionDates();
            permissionDates.holidaysRequests = new ArrayList<>();
            permissionDates.paidLeavePermissions = new ArrayList<>();
            permissionDates.personalDays = new ArrayList<>();
            permissionDates.temporaryIncapacitations = new ArrayList<>();

            // The arrays are read in a fixed order, holidays, personal days, paid leave and
            // incapacitations, and the first missing or unreadable one ends the parse.
            JSONArray jsonHolidaysArray = jsonPermissionDates.optJSONArray("holidays_requests");
            for (int i = 0; i < jsonHolidaysArray.length(); i++) {
                permissionDates.holidaysRequests.add(jsonHolidaysArray.getString(i));
            }

            JSONArray jsonPersonalDaysArray = jsonPermissionDates.optJSONArray("personal_days");
            for (int i=0; i < jsonPersonalDaysArray.length(); i++) {
                permissionDates.personalDays.add(jsonPersonalDaysArray.getString(i));
            }

            JSONArray jsonPaidLeavePermissionsArray = jsonPermissionDates.optJSONArray("paid_leave_permissions");
            for (int i=0; i < jsonPaidLeavePermissionsArray.length(); i++) {
                permissionDates.paidLeavePermissions.add(jsonPaidLeavePermissionsArray.getString(i));
            }

            JSONArray jsonTemporaryIncapacitationsArray = jsonPermissionDates.optJSONArray("temporary_incapacitations");
            for (int i=0; i < jsonTemporaryIncapacitationsArray.length(); i++) {
                permissionDates.temporaryIncapacitations.add(jsonTemporaryIncapacitationsArray.getString(i));
            }
            return permissionDates;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one counter, unused, from three nested objects keyed ehc, hr and pd. The ehc value is
     * read as a double and the other two as ints, so 2.5 unused days under hr is truncated to 2.
     * All three nested objects are required, and a missing one throws NullPointerException
     * straight to the caller, as there is no try block here.
     */
    public static PermissionUserAvailableDays parsePermissionUserAvailableDays (JSONObject jsonPermissionUserAvailableDays) {
        PermissionUserAvailableDays p = new PermissionUserAvailableDays();
        p.unusedExtraHourCompensationHours =
                jsonPermissionUserAvailableDays.optJSONObject("ehc").optDouble("unused");
        p.unusedHolidaysRequestDays =
                jsonPermissionUserAvailableDays.optJSONObject("hr").optInt("unused");
        p.unusedPersonalDays =
                jsonPermissionUserAvailableDays.optJSONObject("pd").optInt("unused");
        return p;
    }

    /**
     * Builds a user's yearly allowance summary: holiday, personal-day and extra-hour counters,
     * three day totals, the year's permissions and an optional user. Counters default to 0 when
     * their groups are absent, but permissions is required, and its absence or one bad permission
     * sends the catch to return null.
     */
    public static YearPermissions parseYearHolidays(JSONObject yearHolidaysJSON) {

        try {
            YearPermissions yearHolidays = new YearPermissions();
            // The holder is created before the JSON check, so availableHolidays is never null in a
            // returned summary; with no available_holidays group its unused, used and total are
            // simply not written here.
            YearPermissions.AvailableHolidays availableHolidays = new YearPermissions.AvailableHolidays();
            JSONObject jsonAvHolidays = yearHolidaysJSON.optJSONObject("available_holidays");
            if (jsonAvHolidays != null) {
                // Explicit fallbacks of 0 make a present group with a missing counter read as 0
                // instead of depending on the model's initial value.
                availableHolidays.unused = jsonAvHolidays.optInt("unused", 0);
                availableHolidays.used = jsonAvHolidays.optInt("used", 0);
                availableHolidays.total = jsonAvHolidays.optInt("total", 0);
            }
            yearHolidays.availableHolidays = availableHolidays;

            JSONObject jsonAvPersonalDays = yearHolidaysJSON.optJSONObject("available_personal_days");
            // Personal days follow the same pattern as holidays: the holder is always attached,
            // and its counters are written only from a present group.
            YearPermissions.AvailablePersonalDays availablePersonalDays = new YearPermissions.AvailablePersonalDays();
            if (jsonAvPersonalDays != null) {
                availablePersonalDays.unused = jsonAvPersonalDays.optInt("unused", 0);
                availablePersonalDays.used = jsonAvPersonalDays.optInt("used", 0);
                availablePersonalDays.total = jsonAvPersonalDays.optInt("total", 0);
            }
            yearHolidays.availablePersonalDays = availablePersonalDays;

            JSONObject jsonAvExtraHours = yearHolidaysJSON.optJSONObject("available_extra_hours");
            YearPermissions.AvailableExtraHours availableExtraHours = new YearPermissions.AvailableExtraHours();
            if (jsonAvExtraHours != null) {
                // Extra hours are fractional, so they go through optDouble and are narrowed to
                // float. This group carries no total, only unused and used.
                availableExtraHours.unused = (float) jsonAvExtraHours.optDouble("unused", 0f);
                availableExtraHours.used = (float) jsonAvExtraHours.optDouble("used", 0f);
            }
            yearHolidays.availableExtraHours = availableExtraHours;

            // These three day totals sit directly on the root object rather than in a group, and
            // each defaults to 0.
            yearHolidays.temporaryIncapacitationDays = yearHolidaysJSON.optInt("temporary_incapacitation_days", 0);
            yearHolidays.paidLeavePermissionDays = yearHolidaysJSON.optInt("paid_leave_permission_days", 0);
            yearHolidays.socialSecurityBenefitsDays = yearHolidaysJSON.optInt("social_security_benefits_days", 0);

            // getJSONArray throws when permissions is missing or is not an array, which ends the
            // whole parse with null through the catch below.
            JSONArray permissions = yearHolidaysJSON.getJSONArray("permissions");
            yearHolidays.permissions = new ArrayList<>();
            for (int i=0; i< permissions.length(); i++) {
                JSONObject permission = permissions.getJSONObject(i);
                // parsePermission throws on a missing or unreadable from, to or requested date, so
                // a single malformed permission discards the entire year summary.
                Permission p = JSONParser.parsePermission(permission);
                yearHolidays.permissions.add(p);
            }

            // Unlike the counter groups, the user is only attached when the key holds an object,
            // so yearHolidays.user can be null.
            JSONObject jsonUser = yearHolidaysJSON.optJSONObject("user");
            if (jsonUser != null) {
                User user = parseUser(jsonUser);
                yearHolidays.user = user;
            }
            return yearHolidays;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps one permission request. The from, to and requested dates are required and read in GMT
     * mode; a missing one throws JSONException and an unreadable one ParseException, both passed
     * on to the caller. The nested user is assembled from flat keys on the permission object, not
     * through parseUser, so only five of its fields are set here.
     */
    public static Permission parsePermission(JSONObject permission) throws JSONException, ParseException {
        Permission p = new Permission();
        // The plain org.json optString returns an empty string for a missing key, so p.type is
        // never null, unlike the fields read through the helper.
        p.type = permission.optString("type");
        p.id = permission.optInt("id", 0);
        // getString makes from and to mandatory; parseDate then chooses the pattern by length and
        // reads zoned forms as GMT.
        p.from = parseDate(permission.getString("from"));
        p.to = parseDate(permission.getString("to"));
        p.status = permission.optInt("status", 0);
        p.sessionsAffected = permission.optInt("sessions_affected", 0);
        p.timetableSessionsAffected = permission.optInt("timetable_sessions_affected", 0);
        // affected_text and the reason strings are optional and become null when missing or JSON
        // null.
        p.affectedText = optString(permission, "affected_text");
        p.requested = JSONParser.parseDate(permission.getString("requested"));
        p.reasons = JSONParser.optString(permission, "reasons");
        p.requestReasons = JSONParser.optString(permission, "request_reasons");
        p.authorizator = JSONParser.optString(permission, "authorizator");
        // The from and to times are kept as strings next to the parsed from and to dates.
        p.start = JSONParser.optString(permission, "from_time");
        p.end = JSONParser.optString(permission, "to_time");
        // authorizatedAt is written only when authorizated_at is present and not null, so an
        // unauthorized request leaves the field unset rather than passing null into parseDate.
        if (JSONParser.optString(permission, "authorizated_at") != null) {
            p.authorizatedAt = JSONParser.parseDate(JSONParser.optString(permission, "authorizated_at"));
        }

        // A missing day count reads as 0 through the explicit fallback.
        p.daysConsumedByPermission = permission.optInt("days_consumed_by_permission", 0);

        // Documents attached to a permission use the keys thumbnail, url and type, while
        // parseDocument reads thumbnail_url, download_url and mimetype, so the two document shapes
        // cannot be parsed with each other's method.
        JSONArray documentsJsonArray = permission.optJSONArray("documents");
        p.documents = new ArrayList<>();
        if (documentsJsonArray != null) {
            for (int k = 0; k < documentsJsonArray.length(); k++) {
                // getJSONObject throws on a non-object element, and the exception leaves
                // parsePermission, which makes callers such as parseYearHolidays return null.
                JSONObject jsonDocument = documentsJsonArray.getJSONObject(k);
                Document document = new Document();
                p.documents.add(document);
                document.id = jsonDocument.optLong("id");
                document.name = optString(jsonDocument, "name");
                document.thumbnail = optString(jsonDocument, "thumbnail");
                document.url = optString(jsonDocument, "url");
                document.type = optString(jsonDocument, "type");
                document.preview = optString(jsonDocument, "preview");
            }
        }

        p.reportUrl = optString(permission, "report_url");
        // The substitution and report flags default to false when absent, so a missing flag reads
        // as not allowed.
        p.requestedSubstitutions = permission.optBoolean("requested_substitutions");

        p.permissionCanRequestSubstitutions = permission.optBoolean("permission_can_request_substitutions");
        p.permissionCanGenerateReport = permission.optBoolean("permission_can_generate_report");
        p.permissionAffectedTimetableSessionsCanBeRemoved = permission.optBoolean("permission_affected_timetable_sessions_can_be_removed");

        // extraInfoSubtitle is created unconditionally, so it is never null in a returned
        // permission. When the JSON object exists, a missing icon or text becomes an empty string
        // because the plain optString is used.
        p.extraInfoSubtitle = new Permission.ExtraInfoSubtitle();
        if (permission.optJSONObject("extraInfoSubtitle") != null) {
            JSONObject jsonExtraInfoSubtitle = permission.optJSONObject("extraInfoSubtitle");
            p.extraInfoSubtitle.icon = jsonExtraInfoSubtitle.optString("icon");
            p.extraInfoSubtitle.text = jsonExtraInfoSubtitle.optString("text");
        }

        // A fresh User is built for every permission. A missing user_id gives id 0, and the
        // display name comes from user_name into fullname, not into name.
        p.user = new User();
        p.user.id = permission.optLong("user_id", 0);
        p.user.fullname = JSONParser.optString(permission, "user_name");
        p.user.full_avatar_url = JSONParser.optString(permission, "avatar");

        // The flags here are self_employed and external_employee, whereas parseUser reads
        // is_self_employed and is_external_employee.
        p.user.selfEmployed = permission.optBoolean("self_employed");
        p.user.externalEmployee = permission.optBoolean("external_employee");

        return p;
    }

    /**
     * Builds the administrator's view of a year: the permission list, five heading counters and,
     * when a user is selected, that user's balances. Every failure, including one bad permission
     * date, is caught and turns the whole result into null.
     */
    public static AdminYearPermissions parseAdminYearPermissions(JSONObject adminYearPermissions) {
        try {
            AdminYearPermissions a = new AdminYearPermissions();
            a.permissions = new ArrayList<>();
            // permissions is optional here, unlike in parseYearHolidays; a missing array leaves an
            // empty list.
            JSONArray permissions = adminYearPermissions.optJSONArray("permissions");
            if (permissions != null) {
                for (int i = 0; i < permissions.length(); i++) {
                    // optJSONObject yields null for a non-object element, parsePermission then
                    // throws NullPointerException, and the catch below turns the result into null.
                    JSONObject permission = permissions.optJSONObject(i);
                    Permission p = JSONParser.parsePermission(permission);
                    a.permissions.add(p);
                }
            }
            // headingInfo itself is always attached, but its five groups and nonPastYear are
            // written only when heading_info is present, so without it the groups stay as the
            // model initializes them.
            a.headingInfo = new AdminYearPermissions.HeadingInfo();
            JSONObject headingInfo = adminYearPermissions.optJSONObject("heading_info");
            if (headingInfo != null) {
                // Each group is created before its own JSON lookup, so a present heading_info that
                // lacks holidays still yields a holidays group whose number and userInfo are not
                // written.
                a.headingInfo.holidays = new AdminYearPermissions.HeadingInfo.Holidays();
                JSONObject jsonHolidays = headingInfo.optJSONObject("holidays");
                if (jsonHolidays != null) {
                    a.headingInfo.holidays.number = jsonHolidays.optInt("number", 0);
                    a.headingInfo.holidays.userInfo = jsonHolidays.optInt("user_info", 0);
                }

                a.headingInfo.extraHoursCompensation = new AdminYearPermissions.HeadingInfo.ExtraHoursCompensation();
                // The JSON key is the plural extra_hours_compensations while the group is stored
                // in extraHoursCompensation.
                JSONObject jsonExtraHoursCompensation = headingInfo.optJSONObject("extra_hours_compensations");
                if (jsonExtraHoursCompensation != null) {
                    a.headingInfo.extraHoursCompensation.number = jsonExtraHoursCompensation.optInt("number", 0);
                    a.headingInfo.extraHoursCompensation.userInfo = jsonExtraHoursCompensation.optInt("user_info", 0);
                }

                a.headingInfo.paidLeavePermissions = new AdminYearPermissions.HeadingInfo.PaidLeavePermissions();
                JSONObject jsonPaidLeavePermissions = headingInfo.optJSONObject("paid_leave_permissions");
                if (jsonPaidLeavePermissions != null) {
                    a.headingInfo.paidLeavePermissions.number = jsonPaidLeavePermissions.optInt("number", 0);
                    a.headingInfo.paidLeavePermissions.userInfo = jsonPaidLeavePermissions.optInt("user_info", 0);
                }

                a.headingInfo.personalDays = new AdminYearPermissions.HeadingInfo.PersonalDays();
                JSONObject jsonPersonalDays = headingInfo.optJSONObject("personal_days");
                if (jsonPersonalDays != null) {
                    a.headingInfo.personalDays.number = jsonPersonalDays.optInt("number", 0);
                    a.headingInfo.personalDays.userInfo = jsonPersonalDays.optInt("user_info", 0);
                }

                a.headingInfo.temporaryIncapacitations = new AdminYearPermissions.HeadingInfo.TemporaryIncapacitations();
                JSONObject jsonTemporaryIncapacitations = headingInfo.optJSONObject("temporary_incapacitations");
                if (jsonTemporaryIncapacitations != null) {
                    a.headingInfo.temporaryIncapacitations.number = jsonTemporaryIncapacitations.optInt("number", 0);
                    a.headingInfo.temporaryIncapacitations.userInfo = jsonTemporaryIncapacitations.optInt("user_info", 0);
                }
                a.headingInfo.nonPastYear = headingInfo.optBoolean("non_past_year");
            }

            // userSelectedInfo is always attached. It is filled only when user_selected_info is an
            // object with at least one key, so an empty object {} leaves every field of it
            // unwritten.
            a.userSelectedInfo = new AdminYearPermissions.UserSelectedInfo();
            if (adminYearPermissions.optJSONObject("user_selected_info") != null) {
                JSONObject jsonUserSelectedInfo = adminYearPermissions.optJSONObject("user_selected_info");
                if (jsonUserSelectedInfo != null && jsonUserSelectedInfo.keys().hasNext()) {
                    // A non-empty user_selected_info must contain a user object; parseUser
                    // receives null otherwise, throws, and the whole result becomes null.
                    a.userSelectedInfo.user = parseUser(jsonUserSelectedInfo.optJSONObject("user"));
                    // The compensation hours use optDouble without fallback and become NaN when
                    // missing, while the three day counts become 0.
                    a.userSelectedInfo.extraHoursCompensationHours = jsonUserSelectedInfo.optDouble("extra_hours_compensation_hours");
                    a.userSelectedInfo.paidLeavePermissionDays = jsonUserSelectedInfo.optInt("paid_leave_permission_days");
                    a.userSelectedInfo.socialSecurityBenefitsDays = jsonUserSelectedInfo.optInt("social_security_benefits_days");
                    a.userSelectedInfo.temporaryIncapacitationDays = jsonUserSelectedInfo.optInt("temporary_incapacitation_days");
                    // unusedHolidaysInfo is created before its key check, so it is present
                    // whenever the selected-user section was parsed, even with no
                    // unused_holidays_info in the JSON.
                    a.userSelectedInfo.unusedHolidaysInfo = new AdminYearPermissions.UserSelectedInfo.UnusedHolidaysInfo();
                    if (jsonUserSelectedInfo.optJSONObject("unused_holidays_info") != null) {
                        JSONObject unusedHolidays = jsonUserSelectedInfo.optJSONObject("unused_holidays_info");
                        a.userSelectedInfo.unusedHolidaysInfo.payedAtThisYearExpiredContracts = unusedHolidays.optInt("payed_at_this_year_expired_contracts", 0);
                        // The year labels and their day values are kept as strings, null when
                        // absent, while the counters around them are ints that default to 0.
                        a.userSelectedInfo.unusedHolidaysInfo.previousYear = optString(unusedHolidays, "previous_year");
                        a.userSelectedInfo.unusedHolidaysInfo.previousYearDays = optString(unusedHolidays, "previous_year_days");
                        a.userSelectedInfo.unusedHolidaysInfo.thisYear = optString(unusedHolidays, "this_year");
                        a.userSelectedInfo.unusedHolidaysInfo.thisYearDays = optString(unusedHolidays, "this_year_days");
                        a.userSelectedInfo.unusedHolidaysInfo.total = unusedHolidays.optInt("total", 0);
                        a.userSelectedInfo.unusedHolidaysInfo.totalByContract = unusedHolidays.optInt("total_by_contract", 0);
                        a.userSelectedInfo.unusedHolidaysInfo.totalFromIitialBalance = unusedHolidays.optInt("total_from_iitial_balance", 0);
                        a.userSelectedInfo.unusedHolidaysInfo.unused = unusedHolidays.optInt("unused", 0);
                        a.userSelectedInfo.unusedHolidaysInfo.used = unusedHolidays.optInt("used", 0);
                        a.userSelectedInfo.unusedHolidaysInfo.usedFromInitialBalance = unusedHolidays.optInt("used_from_initial_balance", 0);
                        a.userSelectedInfo.unusedHolidaysInfo.usedFromPrevYear = unusedHolidays.optInt("used_from_prev_year", 0);
                    }

                    if (jsonUserSelectedInfo.optJSONObject("unused_personal_days_info") != null) {
                        JSONObject unusedPersonalDays =jsonUserSelectedInfo.optJSONObject("unused_personal_days_info");
                        a.userSelectedInfo.unusedPersonalDaysInfo.unused = unusedPersonalDays.optInt("unused", 0);
                        a.userSelectedInfo.unusedPersonalDaysInfo.used = unusedPersonalDays.optInt("used", 0);
                        a.userSelectedInfo.unusedPersonalDaysInfo.total = unusedPersonalDays.optInt("total", 0);
                    }
                }
            }
            return a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns one calendar entry into a Session: display fields, an optional booking, a bookings
     * roster with check-ins, booking and waiting-list availability, conflicts, slots, responsible
     * employees and participants. id, start, end, type, startTime, weekDay, weekDayShort,
     * monthDay, icon, color, title, subtitle and duration are read with getX, so the server must
     * send them all; one missing key or any parse error returns null through the catch.
     */
    public static Session parseSession (JSONObject jsonSession) {
        try {
            Session session = new Session();

            // parseUser is reached only with a real object, so a missing or non-object user leaves
            // session.user unset.
            if (jsonSession.optJSONObject("user") != null) {
                session.user = parseUser(jsonSession.optJSONObject("user"));
            }

            session.isPtSession = jsonSession.optBoolean("is_pt_session");
            session.has_related_booking = jsonSession.optBoolean("has_related_booking");
            session.autoPtClientName = optString(jsonSession, "auto_pt_client_name");
            // autoPtPrice is written only for a non-zero value. A price of 0, a missing key and a
            // non-numeric value all fall back to 0 in optDouble and therefore leave the field
            // unwritten.
            if (jsonSession.optDouble("auto_pt_price", 0) != 0)
                session.autoPtPrice = jsonSession.optDouble("auto_pt_price", 0);
            session.autoPtClientName = optString(jsonSession, "auto_pt_client_name");
            session.autoPtLocationName = optString(jsonSession, "auto_pt_location_name");

            // The summon coordinates use optDouble without a fallback, so a session with no summon
            // position has NaN latitude and longitude, not 0.
            session.summon = jsonSession.optBoolean("summon");
            session.summon_latitude = jsonSession.optDouble("summon_latitude");
            session.summon_longitude = jsonSession.optDouble("summon_longitude");
            session.summon_location = optString(jsonSession, "summon_location");
            session.summon_url = optString(jsonSession, "summon_url");

            // isNull is true both for a missing key and for JSON null, so the booking is built
            // only when booking holds a value. Once it is built, its six fields are required and a
            // missing one aborts the whole session.
            if (!jsonSession.isNull("booking")) {

                session.booking = new Session.Booking();
                JSONObject jsonBooking = jsonSession.getJSONObject("booking");
                // useGmt false means the patterns whose trailing Z is matched as text are read in
                // the device's default zone; strings that carry a numeric offset resolve by that
                // offset either way.
                session.booking.createdAt = parseDate(jsonBooking.getString("created_at"), false);
                session.booking.updatedAt = parseDate(jsonBooking.getString("updated_at"), false);
                session.booking.dateEndHour = parseDate(jsonBooking.getString("date_end_hour"),false);
                session.booking.dateStartHour = parseDate(jsonBooking.getString("date_start_hour"),false);
                session.booking.id = jsonBooking.getLong("id");
                session.booking.status = jsonBooking.getInt("status");
            }

            // Once bookings is present, its four counters and minimum_pass_assistance_datetime are
            // all required; only the data array is optional.
            if (!jsonSession.isNull("bookings")) {
                JSONObject jsonBookings = jsonSession.getJSONObject("bookings");
                session.bookings = new Session.Bookings();
                session.bookings.data = new ArrayList<>();
                session.bookings.checkInAbsenceSize = jsonBookings.getInt("checkInAbsenceSize");
                session.bookings.checkInLateSize = jsonBookings.getInt("checkInLateSize");
                session.bookings.checkInOKSize = jsonBookings.getInt("checkInOKSize");
                session.bookings.size = jsonBookings.getInt("size");
                session.bookings.minimum_pass_assistance_datetime = parseDate(jsonBookings.getString("minimum_pass_assistance_datetime"));
                JSONArray jsonData = jsonBookings.optJSONArray("data");
                if (jsonData != null) {
                    for (int k = 0; k < jsonData.length(); k++) {
                        JSONObject jsonDatum = jsonData.getJSONObject(k);
                        Session.Bookings.Data datum = new Session.Bookings.Data();
                        // Each roster entry needs an int id and status. Its user, when present,
                        // must carry fullName, avatarUrl, email and phone, all read with
                        // getString.
                        datum.id = jsonDatum.getInt("id");
                        datum.status = jsonDatum.getInt("status");
                        JSONObject jsonUser = jsonDatum.optJSONObject("user");
                        if (jsonUser != null) {
                            datum.user = new User();
                            // Roster users come with camelCase keys and only four fields, so they
                            // are built by hand here rather than passed to parseUser.
                            datum.user.fullname = jsonUser.getString("fullName");
                            datum.user.full_avatar_url = jsonUser.getString("avatarUrl");
                            datum.user.email = jsonUser.getString("email");
                            datum.user.phone = jsonUser.getString("phone");
                        }
                        if (jsonDatum.optJSONObject("checkIn") != null) {
                            datum.checkIn = new Session.Bookings.Data.CheckIn();
                            JSONObject jsonCheckIn = jsonDatum.optJSONObject("checkIn");
                            datum.checkIn.id = jsonCheckIn.getInt("id");
                            datum.checkIn.registrationDate = parseDate(jsonCheckIn.getString("registrationDate"));
                            // When a check-in is present its status overwrites the booking status
                            // read above, so datum.status reports the check-in state rather than
                            // the booking state.
                            datum.status = jsonCheckIn.getInt("status");
                        }
                        session.bookings.data.add(datum);
                    }
                }
            }

            // finishedStatus is nullable: a missing or JSON-null key gives null, and any other
            // value must be readable as a boolean or the session fails.
            if (jsonSession.isNull("finished_status")) {
                session.finishedStatus = null;
            } else {
                session.finishedStatus = jsonSession.getBoolean("finished_status");
            }

            if (!jsonSession.isNull("booking_info")) {
                JSONObject jsonBookingInfo = jsonSession.getJSONObject("booking_info");
                // An empty booking_info object {} leaves bookingInfo null, as does a missing or
                // null key. A non-empty one must contain available, i_have_booked, login_required,
                // pass_required, places, sold_out and too_soon; hide_places alone is optional.
                if (jsonBookingInfo.keys().hasNext()) {
                    session.bookingInfo = new Session.BookingInfo();
                    session.bookingInfo.available = jsonBookingInfo.getBoolean("available");
                    session.bookingInfo.iHaveBooked = jsonBookingInfo.getBoolean("i_have_booked");
                    session.bookingInfo.loginRequired = jsonBookingInfo.getBoolean("login_required");
                    session.bookingInfo.passRequired = jsonBookingInfo.getBoolean("pass_required");
                    JSONObject jsonPlaces = jsonBookingInfo.getJSONObject("places");
                    // Inside a present places object, a missing booked or total count reads as 0.
                    session.bookingInfo.placesBooked = jsonPlaces.optInt("booked", 0);
                    session.bookingInfo.placesTotal = jsonPlaces.optInt("total", 0);
                    session.bookingInfo.soldOut = jsonBookingInfo.getBoolean("sold_out");
                    session.bookingInfo.tooSoon = jsonBookingInfo.getBoolean("too_soon");
                    session.bookingInfo.hidePlaces = jsonBookingInfo.optBoolean("hide_places", false);
                }
            }

            if (!jsonSession.isNull("booking_waiting_list_info")) {
                JSONObject jsonBookingWaitingListInfo = jsonSession.getJSONObject("booking_waiting_list_info");
                // The waiting-list info follows the same rule as booking_info: an empty object
                // leaves it null, and too_late is its only optional flag.
                if (jsonBookingWaitingListInfo.keys().hasNext()) {
                    session.bookingWaitingListInfo = new Session.BookingWaitingListInfo();
                    session.bookingWaitingListInfo.available = jsonBookingWaitingListInfo.getBoolean("available");
                    session.bookingWaitingListInfo.iHaveBooked = jsonBookingWaitingListInfo.getBoolean("i_have_booked");
                    session.bookingWaitingListInfo.soldOut = jsonBookingWaitingListInfo.getBoolean("sold_out");
                    session.bookingWaitingListInfo.tooSoon = jsonBookingWaitingListInfo.getBoolean("too_soon");
                    session.bookingWaitingListInfo.tooLate = jsonBookingWaitingListInfo.optBoolean("too_late", false);
                }
            }

            // The session id is a string, not a number, and the same holds for slot ids in
            // parseSlot.
            session.id = jsonSession.getString("id");
            session.start = parseDate(jsonSession.getString("start"));
            // attendance is nullable: a missing or JSON-null attendees gives null, while a present
            // value that is not a number gives 0 through optInt's fallback.
            session.attendance = jsonSession.isNull("attendees") ? null : Integer.valueOf(jsonSession.optInt("attendees", 0));
            session.end = parseDate(jsonSession.getString("end"));
            session.type = jsonSession.getString("type");
            session.target = jsonSession.optInt("target");
            session.startTime = jsonSession.getString("startTime");
            session.weekDay = jsonSession.getString("weekDay");
            session.weekDayShort = jsonSession.getString("weekDayShort");
            session.monthDay = jsonSession.getInt("monthDay");
            session.icon = jsonSession.getString("icon");
            session.color = jsonSession.getString("color");
            // roles stays null, not empty, when the array is missing, whereas parseSlot requires
            // its roles array.
            JSONArray jsonArrayRoles = jsonSession.optJSONArray("roles");
            if (jsonArrayRoles != null) {
                session.roles = new ArrayList<>();
                for (int k = 0; k < jsonArrayRoles.length(); k++) {
                    session.roles.add(jsonArrayRoles.getString(k));
                }
            }
            session.title = jsonSession.getString("title");
            session.subtitle = jsonSession.getString("subtitle");
            session.duration = jsonSession.getString("duration");
            session.roomOrder = jsonSession.optInt("roomOrder");
            // Only the first entry of instructors is used. With no instructors the Instructor
            // object still exists, but its name, surname and avatar are not written; with one, all
            // three keys are required.
            session.instructor = new Instructor();
            JSONArray jsonInstructors = jsonSession.optJSONArray("instructors");
            if (jsonInstructors != null && jsonInstructors.length() > 0) {
                JSONObject jsonInstructor = jsonInstructors.getJSONObject(0);
                session.instructor.name = jsonInstructor.getString("name");
                session.instructor.surname = jsonInstructor.getString("surname");
                session.instructor.avatar = jsonInstructor.getString("avatar");
            }

            // conflicts may arrive as an array of conflict objects or as one bare object, and both
            // shapes are handed to parseConflict, which appends to session.conflicts.
            if (!jsonSession.isNull("conflicts")) {
                if (jsonSession.get("conflicts") instanceof JSONArray) {
                    JSONArray jsonConflicts = jsonSession.getJSONArray("conflicts");
                    for (int j = 0; j < jsonConflicts.length(); j++) {
                        JSONObject jsonConflict = jsonConflicts.getJSONObject(j);
                        parseConflict (session, jsonConflict);
                    }
                } else {
                    JSONObject jsonConflict = jsonSession.getJSONObject("conflicts");
                    parseConflict (session, jsonConflict);
                }
            }

            // slots accepts the same two shapes as conflicts. A slot that fails a required read
            // throws out of parseSlot and makes this whole session null.
            if (!jsonSession.isNull("slots")) {
                if (jsonSession.get("slots") instanceof JSONArray) {
                    JSONArray jsonSlots = jsonSession.getJSONArray("slots");
                    for (int j = 0; j < jsonSlots.length(); j++) {
                        JSONObject jsonSlot = jsonSlots.getJSONObject(j);
                        parseSlot(session, jsonSlot);
                    }
                } else {
                    JSONObject jsonSlot = jsonSession.getJSONObject("slots");
                    parseSlot(session, jsonSlot);
                }
            }

            // responsibleEmployees is always a fresh list, empty when the array is missing, and
            // every entry must carry a numeric id.
            session.responsibleEmployees = new ArrayList<>();
            JSONArray jsonResponsibleEmployees = jsonSession.optJSONArray("responsible_employees");
            if (jsonResponsibleEmployees != null) {
                for (int j = 0; j < jsonResponsibleEmployees.length(); j++) {
                    JSONObject jsonResponsibleEmployee = jsonResponsibleEmployees.getJSONObject(j);
                    // Responsible employees reuse the type defined for summons, so sessions and
                    // summons expose these entries in one shape.
                    Summon.SummonedGroupSessionParticipant.ResponsibleEmployee responsibleEmployee =
                            new Summon.SummonedGroupSessionParticipant.ResponsibleEmployee();

                    responsibleEmployee.fullname = optString(jsonResponsibleEmployee, "fullname");
                    responsibleEmployee.id = jsonResponsibleEmployee.getLong("id");
                    responsibleEmployee.category = optString(jsonResponsibleEmployee, "category");
                    responsibleEmployee.full_avatar_url = optString (jsonResponsibleEmployee, "full_avatar_url");
                    session.responsibleEmployees.add(responsibleEmployee);
                }
            }

            // participants is always a fresh list as well; unlike responsible employees, a
            // participant's ids fall back to 0 instead of being required.
            session.participants = new ArrayList<>();
            JSONArray jsonParticipants = jsonSession.optJSONArray("participants");
            if (jsonParticipants != null) {
                for (int j = 0; j < jsonParticipants.length(); j++) {
                    JSONObject jsonParticipant = jsonParticipants.getJSONObject(j);
                    Summon.SummonedGroupSessionParticipant.Participant participant =
                            new Summon.SummonedGroupSessionParticipant.Participant();
                    participant.fullname = optString(jsonParticipant, "fullname");
                    // participant.id prefers group_session_participant_id and falls back to id
                    // when that key is missing or JSON null. Example: {"id": 7,
                    // "group_session_participant_id": null} gives id 7 and
                    // group_session_participant_id 0.
                    if (!jsonParticipant.isNull("group_session_participant_id"))
                        participant.id = jsonParticipant.optLong("group_session_participant_id", 0);
                    else
                        participant.id = jsonParticipant.optLong("id", 0);
                    participant.category = optString(jsonParticipant, "category");
                    participant.full_avatar_url = optString (jsonParticipant, "full_avatar_url");

                    participant.group_member_id = jsonParticipant.optLong("group_member_id", 0);
                    participant.group_session_participant_id = jsonParticipant.optLong("group_session_participant_id", 0);
                    // attendee and delay default to false, so a participant without them reads as
                    // present on time.
                    participant.attendee = jsonParticipant.optBoolean("attendee", false);
                    participant.delay = jsonParticipant.optBoolean("delay", false);
                    session.participants.add(participant);
                }
            }
            return session;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one conflict to session.conflicts, but only when the object has a name; a nameless
     * entry is dropped without notice. name and icon are required, and level may be an empty
     * string standing for 0, while any other non-integer level throws JSONException to
     * parseSession. Data entries are read with defaults, so a missing id becomes 0 and missing
     * text null.
     */
    private static void parseConflict(Session session, JSONObject jsonConflict) throws JSONException {
        Session.Conflict conflict = new Session.Conflict ();
        if (jsonConflict.has("name")) {
            conflict.name = jsonConflict.getString("name");
            // The empty-string test has to come before getInt, because getInt throws on "".
            // Example: level "" gives 0, level 2 or "2" gives 2.
            if ("".equals(jsonConflict.get("level"))) {
                conflict.level = 0;
            } else {
                conflict.level = jsonConflict.getInt("level");
            }
            conflict.icon = jsonConflict.getString("icon");
            // The conflict is appended before its data list is filled. The list holds the same
            // object, so the data added below is visible through session.conflicts.
            session.conflicts.add(conflict);
            // data is optional, but when present it must be an array of objects.
            if (jsonConflict.has("data")) {
                JSONArray jsonConflictDataArray = jsonConflict.getJSONArray("data");
                for (int k = 0; k < jsonConflictDataArray.length(); k++) {
                    JSONObject jsonConflictDatum = jsonConflictDataArray.getJSONObject(k);
                    Session.Conflict.Data conflictDatum = new Session.Conflict.Data();
                    conflictDatum.cancelRequestId = jsonConflictDatum.optInt("cancelRequestId", 0);
                    conflictDatum.conflictName = JSONParser.optString(jsonConflictDatum, "conflictName");
                    conflictDatum.userId = jsonConflictDatum.optInt("userId", 0);
                    conflictDatum.user = JSONParser.optString(jsonConflictDatum, "user");
                    conflictDatum.userAvatarUrl = JSONParser.optString(jsonConflictDatum, "userAvatarUrl");
                    conflictDatum.newUserId = jsonConflictDatum.optInt("newUserId", 0);
                    conflictDatum.newUser = JSONParser.optString(jsonConflictDatum, "newUser");
                    conflictDatum.newUserAvatarUrl =
                            JSONParser.optString(jsonConflictDatum, "newUserAvatarUrl");
                    conflict.data.add(conflictDatum);
                }
            }
        }
    }

    /**
     * Same reading rules as parseConflict, but the conflict is appended to the given slot's
     * conflicts, so a change to how conflicts are read has to be made in both methods.
     */
    private static void parseConflictSlot(Session.Slot slot, JSONObject jsonConflict) throws JSONException {
        Session.Conflict conflict = new Session.Conflict ();
        if (jsonConflict.has("name")) {
            conflict.name = jsonConflict.getString("name");
            if ("".equals(jsonConflict.get("level"))) {
                conflict.level = 0;
            } else {
                conflict.level = jsonConflict.getInt("level");
            }
            conflict.icon = jsonConflict.getString("icon");
            slot.conflicts.add(conflict);
            if (jsonConflict.has("data")) {
                JSONArray jsonConflictDataArray = jsonConflict.getJSONArray("data");
                for (int k = 0; k < jsonConflictDataArray.length(); k++) {
                    JSONObject jsonConflictDatum = jsonConflictDataArray.getJSONObject(k);
                    Session.Conflict.Data conflictDatum = new Session.Conflict.Data();
                    conflictDatum.cancelRequestId = jsonConflictDatum.optInt("cancelRequestId", 0);
                    conflictDatum.conflictName = JSONParser.optString(jsonConflictDatum, "conflictName");
                    conflictDatum.userId = jsonConflictDatum.optInt("userId", 0);
                    conflictDatum.user = JSONParser.optString(jsonConflictDatum, "user");
                    conflictDatum.userAvatarUrl = JSONParser.optString(jsonConflictDatum, "userAvatarUrl");
                    conflictDatum.newUserId = jsonConflictDatum.optInt("newUserId", 0);
                    conflictDatum.newUser = JSONParser.optString(jsonConflictDatum, "newUser");
                    conflictDatum.newUserAvatarUrl =
                            JSONParser.optString(jsonConflictDatum, "newUserAvatarUrl");
                    conflict.data.add(conflictDatum);
                }
            }
        }
    }

    /**
     * Builds one slot of a session and appends it to session.slots as its last step, so a slot
     * reaches the list only if every uncaught read succeeded. type, id and roles are required, and
     * their failure propagates to parseSession, which then returns null. Unreadable dates and
     * failures inside the bookings, booking and booking_info blocks are caught locally and only
     * leave those parts unset or partly filled.
     */
    private static void parseSlot(Session session, JSONObject jsonSlot) throws JSONException {
        Session.Slot slot = new Session.Slot();
        slot.type = jsonSlot.getString("type");
        slot.id = jsonSlot.getString("id");
        slot.isPtSession = jsonSlot.optBoolean("is_pt_session");
        slot.has_related_booking = jsonSlot.optBoolean("has_related_booking");
        slot.autoPtClientName = optString(jsonSlot, "auto_pt_client_name");
        // As in parseSession, a price of 0 or a missing price leaves autoPtPrice unwritten.
        if (jsonSlot.optDouble("auto_pt_price", 0) != 0)
            slot.autoPtPrice = jsonSlot.optDouble("auto_pt_price", 0);
        // attendance is written only for a present, non-null attendees value; a non-numeric one
        // then becomes 0.
        if (!jsonSlot.isNull("attendees")) {
            slot.attendance = jsonSlot.optInt("attendees");
        }
        slot.autoPtClientName = jsonSlot.optString("auto_pt_client_name");
        slot.autoPtLocationName = optString(jsonSlot, "auto_pt_location_name");
        slot.summon = jsonSlot.optBoolean("summon");

        // Only ParseException is caught, so an unreadable start leaves slot.start unset, but a
        // missing start key throws JSONException out of parseSlot.
        try {
            slot.start = parseDate(jsonSlot.getString("start"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            slot.end = parseDate(jsonSlot.getString("end"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        slot.startTime = optString(jsonSlot, "startTime");
        slot.weekDay = optString(jsonSlot, "weekDay");
        slot.weekDayShort = optString(jsonSlot, "weekDayShort");
        // monthDay is kept as a string on slots, while parseSession reads it with getInt; the
        // remaining display fields here are optional, unlike on the session.
        slot.monthDay = optString(jsonSlot, "monthDay");
        slot.icon = optString(jsonSlot, "icon");
        slot.color = optString(jsonSlot, "color");
        slot.title = optString(jsonSlot, "title");
        slot.subtitle = optString(jsonSlot, "subtitle");
        slot.duration = optString(jsonSlot, "duration");
        slot.target = jsonSlot.optInt("target");
        slot.specialName = optString(jsonSlot, "specialName");
        slot.roomOrder = jsonSlot.optInt("roomOrder");

        // The role id, duration in minutes and parent id all default to 0 when absent.
        slot.role_id = jsonSlot.optInt("role_id", 0);
        slot.duration_in_minutes = jsonSlot.optInt("duration_in_minutes", 0);
        slot.ts_parent = jsonSlot.optInt("ts_parent", 0);
        slot.role_icon = optString(jsonSlot, "role_icon");

        // roles is required. A missing array throws out of parseSlot and makes parseSession return
        // null. An empty array gives an empty list, and each element is kept as one entry.
        JSONArray jsonSlotRoles = jsonSlot.getJSONArray("roles");
        slot.roles = new ArrayList<>();
        for (int k = 0; k < jsonSlotRoles.length(); k++) {
            slot.roles.add(jsonSlotRoles.getString(k));
        }

        // Conflicts follow the same array-or-object rule as on the session but land in
        // slot.conflicts. Failures here are not caught and end the whole session parse.
        if (!jsonSlot.isNull("conflicts")) {
            if (jsonSlot.get("conflicts") instanceof JSONArray) {
                JSONArray jsonConflicts = jsonSlot.getJSONArray("conflicts");
                for (int j = 0; j < jsonConflicts.length(); j++) {
                    JSONObject jsonConflict = jsonConflicts.getJSONObject(j);
                    parseConflictSlot(slot, jsonConflict);
                }
            } else {
                JSONObject jsonConflict = jsonSlot.getJSONObject("conflicts");
                parseConflictSlot(slot, jsonConflict);
            }
        }

        // Every exception in the roster is swallowed. slot.bookings is assigned before its
        // counters are read, so a missing counter leaves a Bookings object holding only what was
        // read before the failure, and the slot is still added.
        try {
            if (!jsonSlot.isNull("bookings")) {
                JSONObject jsonBookings = jsonSlot.getJSONObject("bookings");
                slot.bookings = new Session.Bookings();
                slot.bookings.data = new ArrayList<>();
                slot.bookings.checkInAbsenceSize = jsonBookings.getInt("checkInAbsenceSize");
                slot.bookings.checkInLateSize = jsonBookings.getInt("checkInLateSize");
                slot.bookings.checkInOKSize = jsonBookings.getInt("checkInOKSize");
                slot.bookings.size = jsonBookings.getInt("size");
                // An unreadable minimum date is printed and skipped so that the roster entries
                // below are still read.
                try {
                    slot.bookings.minimum_pass_assistance_datetime = parseDate(jsonBookings.getString("minimum_pass_assistance_datetime"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                JSONArray jsonData = jsonBookings.optJSONArray("data");
                if (jsonData != null) {
                    for (int k = 0; k < jsonData.length(); k++) {
                        JSONObject jsonDatum = jsonData.getJSONObject(k);
                        Session.Bookings.Data datum = new Session.Bookings.Data();
                        // Roster entries are read exactly as in parseSession, with the check-in
                        // status replacing the booking status.
                        datum.id = jsonDatum.getInt("id");
                        datum.status = jsonDatum.getInt("status");
                        JSONObject jsonUser = jsonDatum.optJSONObject("user");
                        if (jsonUser != null) {
                            datum.user = new User();
                            datum.user.fullname = jsonUser.getString("fullName");
                            datum.user.full_avatar_url = jsonUser.getString("avatarUrl");
                            datum.user.email = jsonUser.getString("email");
                            datum.user.phone = jsonUser.getString("phone");
                        }
                        if (jsonDatum.optJSONObject("checkIn") != null) {
                            datum.checkIn = new Session.Bookings.Data.CheckIn();
                            JSONObject jsonCheckIn = jsonDatum.optJSONObject("checkIn");
                            datum.checkIn.id = jsonCheckIn.getInt("id");
                            try {
                                datum.checkIn.registrationDate = parseDate(jsonCheckIn.getString("registrationDate"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            datum.status = jsonCheckIn.getInt("status");
                        }
                        slot.bookings.data.add(datum);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // The booking is assigned before its fields are read, so a missing field leaves a
        // Session.Booking with only the fields read so far, and the failure is swallowed.
        try {
            if (!jsonSlot.isNull("booking")) {
                slot.booking = new Session.Booking();
                JSONObject jsonBooking = jsonSlot.getJSONObject("booking");
                slot.booking.createdAt = parseDate(jsonBooking.getString("created_at"), false);
                slot.booking.updatedAt = parseDate(jsonBooking.getString("updated_at"), false);
                slot.booking.dateEndHour = parseDate(jsonBooking.getString("date_end_hour"), false);
                slot.booking.dateStartHour = parseDate(jsonBooking.getString("date_start_hour"), false);
                slot.booking.id = jsonBooking.getLong("id");
                slot.booking.status = jsonBooking.getInt("status");
            }
        } catch (Exception ignored) {
        }

        try {
            // Slot booking info follows the session rule that an empty object leaves it null, but
            // it reads no pass_required flag; a failure after the object is created leaves it
            // partly filled.
            if (!jsonSlot.isNull("booking_info")) {
                JSONObject jsonBookingInfo = jsonSlot.getJSONObject("booking_info");
                if (jsonBookingInfo.keys().hasNext()) {
                    slot.bookingInfo = new Session.BookingInfo();
                    slot.bookingInfo.available = jsonBookingInfo.getBoolean("available");
                    slot.bookingInfo.iHaveBooked = jsonBookingInfo.getBoolean("i_have_booked");
                    slot.bookingInfo.loginRequired = jsonBookingInfo.getBoolean("login_required");
                    JSONObject jsonPlaces = jsonBookingInfo.getJSONObject("places");
                    slot.bookingInfo.placesBooked = jsonPlaces.optInt("booked", 0);
                    slot.bookingInfo.placesTotal = jsonPlaces.optInt("total", 0);
                    slot.bookingInfo.soldOut = jsonBookingInfo.getBoolean("sold_out");
                    slot.bookingInfo.tooSoon = jsonBookingInfo.getBoolean("too_soon");
                    slot.bookingInfo.hidePlaces = jsonBookingInfo.optBoolean("hide_places", false);
                }
            }
        } catch (Exception ignored) {
        }
        // Appending last means a slot whose required reads threw never reaches the list.
        // session.slots is not created by any parser in this class, so it has to exist when the
        // Session is constructed.
        session.slots.add(slot);
    }

    /**
     * Reads in GMT mode. Most parsers here use this form, while booking times, available starts
     * and check-in event sessions call the two-argument form with false.
     */
    public static Date parseDate(String dateStr) throws ParseException {
        return parseDate(dateStr, true);
    }

    // The format is chosen from the length of the string; when useGmt is set, zoned formats are read as GMT
    public static Date parseDate(String dateStr, boolean useGmt) throws ParseException {
        // A null string gives a null Date instead of an exception, which lets callers pass
        // optString results for optional keys straight in.
        if (dateStr == null) {
            return null;
        }
        // Slashes become dashes before any check, so date parts written with slashes match the
        // dash patterns; the replacement keeps the length unchanged.
        String normalized = dateStr.replace("/", "-");
        SimpleDateFormat format;
        // 29 characters fit a date (10), T (1), time (8), a dot with milliseconds (4) and an
        // offset such as +01:00 (6). XXX also accepts Z, but a Z-suffixed string with milliseconds
        // has 24 characters and goes to a later branch.
        if (normalized.length() == 29) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            if (useGmt) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else if (normalized.length() == 25) {
            // 25 characters fit date, T and time (19) plus a six-character offset with no
            // milliseconds. For this and the previous pattern the offset parsed from the string
            // decides the instant, so the GMT setting has no effect on the result.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            if (useGmt) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else if (normalized.length() == 20 && normalized.endsWith("Z")) {
            // 20 characters ending in Z are seconds precision with a Z matched as plain text.
            // Because that Z carries no zone meaning, only the GMT zone set here makes the time
            // UTC; with useGmt false the same digits are read in the device's default zone.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            if (useGmt) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else if (normalized.length() > 19) {
            // Any other string longer than 19 characters is read as milliseconds with a textual Z,
            // 24 characters in the usual form, with the same GMT rule as the branch above.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (useGmt) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        } else if (normalized.length() == 10) {
            format = new SimpleDateFormat("yyyy-MM-dd");
        } else if (normalized.charAt(10) == 'T') {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
        // Every call logs the normalized input at info level under the PARSE DATE tag before
        // parsing, so an unreadable value shows up in the log just ahead of its ParseException.
        Log.i("PARSE DATE", normalized);
        // The formatter is local to the call, so concurrent calls share no SimpleDateFormat state,
        // which that class requires.
        return format.parse(normalized);
    }

    // Returns null for missing keys, JSON nulls and the literal "null"
    public static String optString(JSONObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        // isNull catches a JSON null before optString runs, so a null value never reaches the text
        // conversion below.
        if (json.isNull(key)) {
            return null;
        }
        // For a present, non-null value, optString converts numbers and booleans to their text, so
        // {"id": 5} read through this helper gives "5".
        String value = json.optString(key, null);
        if ("null".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Reads id, a name and a color. The name falls back to title when name is missing, null or
     * "null", so objects keyed either way produce a name. Example: {"id": 3, "title": "Main"}
     * gives name Main.
     */
    public static Location parseLocation(JSONObject location) {
        Location loc = new Location();
        loc.id = location.optInt("id");
        loc.name = optString(location, "name");
        if (loc.name == null)
            loc.name = optString(location, "title");
        // The color is read from eventColor, the same key parseRoom uses.
        loc.color = JSONParser.optString(location, "eventColor");
        return loc;
    }

    /**
     * Flat copy of id, name and identifier; a missing id gives 0 and missing strings null.
     */
    public static CashRegister parseCashRegister(JSONObject cashRegister) {
        CashRegister cr = new CashRegister();
        cr.id = cashRegister.optInt("id");
        cr.name = optString(cashRegister, "name");
        cr.identifier = optString(cashRegister, "identifier");
        return cr;
    }

    /**
     * Only id and name are read; a missing id gives 0.
     */
    public static Provider parseProvider(JSONObject provider) {
        Provider p = new Provider();
        p.id = provider.optLong("id");
        p.name = optString(provider, "name");
        return p;
    }

    /**
     * Rooms keep their title and eventColor under those names; a missing id gives 0.
     */
    public static Room parseRoom(JSONObject jsonRoom) {
        Room room = new Room();
        room.id = jsonRoom.optLong("id");
        room.title = optString(jsonRoom, "title");
        room.eventColor = optString(jsonRoom, "eventColor");
        return room;
    }

    /**
     * Builds a category tree: attributes with their possible values, subcategories parsed by this
     * same method, and products through parseProduct. Each of the three lists is always created
     * and is empty when its array is missing. Recursion follows the JSON nesting, and a product
     * that embeds its own category calls back into this method.
     */
    public static ProductCategory parseProductCategory(JSONObject productCategory) {
        ProductCategory productCategoryObj = new ProductCategory();
        productCategoryObj.id = productCategory.optLong("id", 0);
        productCategoryObj.businessId = productCategory.optLong("business_id");
        productCategoryObj.description = optString(productCategory, "description");
        productCategoryObj.name = optString(productCategory, "name");
        productCategoryObj.slug = optString(productCategory, "slug");
        productCategoryObj.attributes = new ArrayList<>();
        JSONArray attributes = productCategory.optJSONArray("attributes");
        // The null test inside the loop condition lets a missing attributes array skip the loop
        // and leave an empty list; the same pattern is used for subcategories and products below.
        for (int j = 0; attributes != null && j < attributes.length(); j++) {
            ProductCategory.Attribute attribute = new ProductCategory.Attribute();
            JSONObject jsonAttribute = attributes.optJSONObject(j);
            attribute.id = jsonAttribute.optLong("id");
            attribute.name = optString(jsonAttribute, "name");
            attribute.possibleValues = new ArrayList<>();
            // possible_values is required on every attribute, whereas the outer arrays are guarded
            // by the loop conditions.
            JSONArray possibleValues = jsonAttribute.optJSONArray("possible_values");
            for (int k = 0; k < possibleValues.length(); k++) {
                // Values are kept as text; the plain optString coerces a number element, so 42
                // becomes "42".
                attribute.possibleValues.add(possibleValues.optString(k));
            }
            productCategoryObj.attributes.add(attribute);
        }
        productCategoryObj.subcategories = new ArrayList<>();
        JSONArray subCategoriesArray = productCategory.optJSONArray("subcategories");
        for (int j = 0; subCategoriesArray != null && j < subCategoriesArray.length(); j++) {
            JSONObject subCategory = subCategoriesArray.optJSONObject(j);
            // Each subcategory is parsed with the full rules of this method, including its own
            // subcategories and products.
            ProductCategory subCategoryObj = JSONParser.parseProductCategory(subCategory);
            productCategoryObj.subcategories.add(subCategoryObj);
        }
        productCategoryObj.products = new ArrayList<>();
        JSONArray productsArray = productCategory.optJSONArray("products");
        for (int j = 0; productsArray != null && j < productsArray.length(); j++) {
            JSONObject product = productsArray.optJSONObject(j);
            Product productObj = JSONParser.parseProduct(product);
            productCategoryObj.products.add(productObj);
        }
        return productCategoryObj;
    }

    /**
     * Maps one product or cart line. Money and tax values default to 0 except total_price, which
     * has no fallback and becomes NaN when missing. Providers, category, subcategory and
     * attributes are read when present, the category ones through parseProductCategory.
     */
    public static Product parseProduct(JSONObject product) {
        Product productObj = new Product();
        productObj.id = product.optLong("id");
        productObj.totalPrice = product.optDouble("total_price");
        productObj.businessId = product.optLong("business_id");
        productObj.description = optString(product, "description");
        // stock_quantity is read as an int, but quantity goes through optDouble and is truncated,
        // so 2.7 becomes 2.
        productObj.stockQuantity = product.optInt("stock_quantity", 0);
        productObj.quantity = (int) product.optDouble("quantity", 0);
        productObj.price = product.optDouble("price", 0);
        productObj.taxes = product.optDouble("taxes", 0);
        productObj.ean = optString(product, "ean");
        productObj.name = optString(product, "name");
        productObj.slug = optString(product, "slug");
        productObj.imageUrl = optString(product, "image_url");
        productObj.taxesPercentage = product.optDouble("taxes_percentage", 0);
        productObj.price = product.optDouble("price", 0);
        productObj.costPrice = product.optDouble("cost_price", 0);
        productObj.thumbnailImageUrl = optString(product, "thumbnail_image_url");
        productObj.mediumImageUrl = optString(product, "medium_image_url");
        productObj.loyaltyPointsToAdd = product.optInt("loyalty_points_to_add", 0);
        productObj.loyaltyPointsToRedeem = product.optInt("loyalty_points_to_redeem", 0);
        productObj.discountPercentage = product.optDouble("discount_percentage", 0);
        // productProviders is created only when the array exists, so it stays unset for products
        // without providers, whereas attributes below is always a list.
        if (product.optJSONArray("product_providers") != null) {
            JSONArray providers = product.optJSONArray("product_providers");
            productObj.productProviders = new ArrayList<>();
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.optJSONObject(i);
                Provider providerObj = JSONParser.parseProvider(provider);
                productObj.productProviders.add(providerObj);
            }
        }
        // The embedded category is parsed fully through parseProductCategory, including any
        // subcategories and products it carries.
        if (product.optJSONObject("category") != null) {
            productObj.category = JSONParser.parseProductCategory(product.optJSONObject("category"));
            productObj.categoryId = productObj.category.id;
        }
        // categoryId takes the category's id and is then overwritten by the subcategory's id when
        // a subcategory is present, so the more specific one wins. Example: category 4 with
        // subcategory 9 gives categoryId 9.
        if (product.optJSONObject("subcategory") != null) {
            productObj.subcategory = JSONParser.parseProductCategory(product.optJSONObject("subcategory"));
            productObj.categoryId = productObj.subcategory.id;
        }
        productObj.attributes = new ArrayList<>();
        JSONArray attributes = product.optJSONArray("attributes");
        for (int j = 0; attributes != null && j < attributes.length(); j++) {
            Product.Attribute attribute = new Product.Attribute();
            JSONObject jsonAttribute = attributes.optJSONObject(j);
            attribute.id = jsonAttribute.optLong("id");
            attribute.name = optString(jsonAttribute, "name");
            attribute.value = optString(jsonAttribute, "value");
            productObj.attributes.add(attribute);
        }
        return productObj;
    }

    /**
     * Flat copy of an address; every text field is null when missing and id is 0.
     */
    public static DeliveryAddress parseDeliveryAddress(JSONObject deliveryAddress) {
        DeliveryAddress da = new DeliveryAddress();
        da.id = deliveryAddress.optLong("id");
        da.name = optString(deliveryAddress, "name");
        da.surname = optString(deliveryAddress, "surname");
        da.surname2 = optString(deliveryAddress, "surname2");
        da.address = optString(deliveryAddress, "address");
        da.municipality = optString(deliveryAddress, "municipality");
        da.province = optString(deliveryAddress, "province");
        da.country = optString(deliveryAddress, "country");
        da.postalCode = optString(deliveryAddress, "postal_code");
        return da;
    }

    /**
     * Every numeric field uses optDouble without fallback, so a missing quantity, price, tax or
     * percentage becomes NaN rather than 0, and NaN spreads through any arithmetic it enters.
     */
    public static Order.OrderLine parseOrderLine(JSONObject ol) {
        Order.OrderLine o = new Order.OrderLine();
        o.id = ol.optLong("id");
        o.productId = ol.optLong("product_id");
        o.name = optString(ol, "name");
        o.quantity = ol.optDouble("quantity");
        o.price = ol.optDouble("price");
        o.taxes = ol.optDouble("taxes");
        o.taxesPercentage = ol.optDouble("taxes_percentage");
        o.managementPercentage = ol.optDouble("management_percentage");
        o.discountPercentage = ol.optDouble("discount_percentage");
        return o;
    }

    /**
     * Maps an order with its delivery address, order lines and customer. There is no outer try, so
     * exceptions from the nested parsers reach the caller. The two date fields are optional: a
     * missing key gives null through parseDate, and an unreadable value is dropped without
     * logging.
     */
    public static Order parseOrder(JSONObject order) {
        Order orderObj = new Order();
        orderObj.customerEmail = optString(order, "customer_email");
        // has is true for a JSON-null value too, so when delivery_address is present it has to
        // hold an object; lines and customer_user_data below follow the same rule for an array and
        // an object.
        if (order.has("delivery_address")) {
            orderObj.deliveryAddress = JSONParser.parseDeliveryAddress(order.optJSONObject("delivery_address"));
        }
        orderObj.orderLines = new ArrayList<>();
        if (order.has("lines")) {
            JSONArray lines = order.optJSONArray("lines");
            // Each line goes through parseOrderLine, which reads prices as NaN when they are
            // missing.
            for (int i = 0; i < lines.length(); i++) {
                Order.OrderLine ol = parseOrderLine(lines.optJSONObject(i));
                orderObj.orderLines.add(ol);
            }
        }
        if (order.has("customer_user_data")) {
            orderObj.customerUserData = JSONParser.parseUser(order.optJSONObject("customer_user_data"));
        }
        orderObj.id = order.optLong("id");
        orderObj.name = optString(order, "name");
        orderObj.customerId = order.optLong("customer_id");
        try {
            // Any failure in reading the date is swallowed without a log, leaving date unset.
            orderObj.date = parseDate(optString(order, "date"));
        } catch (Exception e) {
        }
        orderObj.totalPrice = order.optDouble("total_price");
        orderObj.totalTaxes = order.optDouble("total_taxes");
        orderObj.cashPayment = order.optBoolean("cash_payment");
        orderObj.slimpayPaymentId = optString(order, "slimpay_payment_id");
        orderObj.paymentMade = order.optBoolean("payment_made");
        orderObj.delivered = order.optBoolean("delivered");
        orderObj.paymentMethod = optString(order, "payment_method");
        orderObj.cashPaymentAmount = order.optDouble("cash_payment_amount");
        orderObj.cashPaymentAmountReturned = order.optDouble("cash_payment_amount_returned");
        try {
            orderObj.invoicingDate = parseDate(optString(order, "invoicing_date"));
        } catch (Exception e) {
        }
        orderObj.slimpayOrderReference = optString(order, "slimpay_order_reference");
        orderObj.totalDiscount = order.optDouble("total_discount");
        orderObj.reference = optString(order, "reference");
        orderObj.deliveryMode = optString(order, "delivery_mode");
        orderObj.locationId = order.optLong("location_id");
        // location_id and the embedded location are independent: locationId is 0 when missing, and
        // location is parsed only when an object is sent.
        if (order.optJSONObject("location") != null) {
            orderObj.location = JSONParser.parseLocation(order.optJSONObject("location"));
        }
        orderObj.deliveryAddressText = optString(order, "delivery_address_text");
        return orderObj;
    }

    /**
     * Reads the same order fields as parseOrder plus business and loyalty fields, but its lines
     * are full products: each goes through parseProduct and then receives order_line_id, which
     * links the product to its line. A missing order_line_id gives 0.
     */
    public static CartOrder parseCartOrder(JSONObject order) {
        CartOrder orderObj = new CartOrder();
        if (order.has("delivery_address")) {
            orderObj.deliveryAddress = JSONParser.parseDeliveryAddress(order.optJSONObject("delivery_address"));
        }
        orderObj.businessId = order.optLong("business_id");
        orderObj.businessName = optString(order, "business_name");
        orderObj.businessColor = optString(order, "business_color");
        orderObj.orderLines = new ArrayList<>();
        if (order.has("lines")) {
            JSONArray lines = order.optJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject jsonLine = lines.optJSONObject(i);
                Product ol = parseProduct(jsonLine);
                ol.orderLineId = jsonLine.optLong("order_line_id", 0);
                orderObj.orderLines.add(ol);
            }
        }
        // The QR URL is cart-specific and is not read by parseOrder.
        orderObj.fullQrUrl = optString(order, "full_qr_url");
        if (order.has("customer_user_data")) {
            orderObj.customerUserData = JSONParser.parseUser(order.optJSONObject("customer_user_data"));
        }
        orderObj.customerEmail = optString(order, "customer_email");
        orderObj.id = order.optLong("id");
        orderObj.name = optString(order, "name");
        orderObj.customerId = order.optLong("customer_id");
        try {
            orderObj.date = parseDate(optString(order, "date"));
        } catch (Exception e) {
        }
        orderObj.totalPrice = order.optDouble("total_price");
        orderObj.totalTaxes = order.optDouble("total_taxes");
        orderObj.cashPayment = order.optBoolean("cash_payment");
        orderObj.slimpayPaymentId = optString(order, "slimpay_payment_id");
        orderObj.paymentMade = order.optBoolean("payment_made");
        orderObj.delivered = order.optBoolean("delivered");
        orderObj.paymentMethod = optString(order, "payment_method");
        orderObj.cashPaymentAmount = order.optDouble("cash_payment_amount");
        orderObj.cashPaymentAmountReturned = order.optDouble("cash_payment_amount_returned");
        try {
            orderObj.invoicingDate = parseDate(optString(order, "invoicing_date"));
        } catch (Exception e) {
        }
        orderObj.slimpayOrderReference = optString(order, "slimpay_order_reference");
        orderObj.totalDiscount = order.optDouble("total_discount");
        orderObj.reference = optString(order, "reference");
        orderObj.deliveryMode = optString(order, "delivery_mode");
        orderObj.locationId = order.optLong("location_id");
        if (order.optJSONObject("location") != null) {
            orderObj.location = JSONParser.parseLocation(order.optJSONObject("location"));
        }
        orderObj.deliveryAddressText = optString(order, "delivery_address_text");
        // The loyalty amounts pass an explicit fallback, so they default to 0 instead of NaN like
        // total_price.
        orderObj.loyaltyPayedTotal = order.optDouble("loyalty_payed_total", 0);
        orderObj.loyaltyRedeemedAmount = order.optDouble("loyalty_redeemed_amount", 0);
        orderObj.loyaltyRedeemedPoints = order.optInt("loyalty_redeemed_points", 0);
        return orderObj;
    }

    /**
     * Always builds the multiple-options subtype and returns it as a Question. Only the header
     * texts and id are read, with no option list.
     */
    public static Question parseQuestion(JSONObject jQuestion) {
        QuestionObjectMultipleOptions question = new QuestionObjectMultipleOptions();
        question.questionID = jQuestion.optInt("id");
        question.icon = optString(jQuestion, "icon");
        question.background = optString(jQuestion, "background");
        question.title = optString(jQuestion, "title");
        question.subtitle = optString(jQuestion, "subtitle");
        question.question = optString(jQuestion, "question");
        question.infoTitle = optString(jQuestion, "info_title");
        question.infoText = optString(jQuestion, "info_text");
        return question;
    }

    /**
     * Flattens a form's steps into one question list on the TestObject. Each question whose
     * form_question_type matches one of seven known types is added through the matching add
     * method, in step order and then question order; questions of other types are skipped. Every
     * step must carry a form_questions array. Titles and subtitles fall back to the form name and
     * then to the step name.
     */
    public static TestObject parseForm(JSONObject jForm) {
        TestObject form = new TestObject();
        form.testID = jForm.optInt("id");
        form.isAutomaticTest = jForm.optBoolean("automatic");
        form.isMandatoryTest = jForm.optBoolean("mandatory");
        form.businessId = jForm.optLong("business_id");
        form.name = optString(jForm, "name");
        form.questionsArray = new ArrayList<>();
        JSONArray jFormSteps = jForm.optJSONArray("form_steps");
        // form_steps itself is optional; a missing array leaves questionsArray empty.
        for (int i = 0; jFormSteps != null && i < jFormSteps.length(); i++) {
            JSONObject jFormStep = jFormSteps.optJSONObject(i);
            String stepName = optString(jFormStep, "name");
            JSONArray jQuestions = jFormStep.optJSONArray("form_questions");
            String backgroundImage = optString(jFormStep, "background_image");
            for (int j = 0; j < jQuestions.length(); j++) {
                JSONObject jFormQuestion = jQuestions.optJSONObject(j);
                String title = optString(jFormQuestion, "title");
                String subtitle = optString(jFormQuestion, "subtitle");
                String smallImage = optString(jFormQuestion, "title_image");
                String largeImage = optString(jFormQuestion, "title_background_image");
                // A question without its own background image takes the step's background_image,
                // which may itself be null.
                if (largeImage == null) largeImage = backgroundImage;
                // The two flags keep the title and the subtitle from showing the same fallback
                // text.
                boolean testNameUsed = false;
                boolean stepNameUsed = false;
                // Example: in a form named Intake with a step named Diet, a question with neither
                // title nor subtitle gets title Intake and subtitle Diet; with no form name it
                // gets title Diet and subtitle "".
                if (TextUtils.isEmpty(title)) {
                    if (!TextUtils.isEmpty(form.name)) {
                        title = form.name;
                        testNameUsed = true;
                    } else if (!TextUtils.isEmpty(stepName)) {
                        title = stepName;
                        stepNameUsed = true;
                    } else
                        title = "";
                }
                // A question that has its own title but no subtitle takes the form name as
                // subtitle, because testNameUsed is still false.
                if (TextUtils.isEmpty(subtitle)) {
                    if (!TextUtils.isEmpty(form.name) && !testNameUsed)
                        subtitle = form.name;
                    else if (!TextUtils.isEmpty(stepName) && !stepNameUsed)
                        subtitle = stepName;
                    else
                        subtitle = "";
                }
                // Selection bounds default to 1 and 1 when a question does not set them.
                int numberOfOptionsToSelect = jFormQuestion.optInt("min_options_selected", 1);
                int numberOfOptionsToSelectMax = jFormQuestion.optInt("max_options_selected", 1);
                if (TestObject.FORM_QUESTION_TYPE_RADIO == jFormQuestion.optInt("form_question_type") ||
                        TestObject.FORM_QUESTION_TYPE_SELECT == jFormQuestion.optInt("form_question_type") ||
                        TestObject.FORM_QUESTION_TYPE_CHECKBOX == jFormQuestion.optInt("form_question_type") ||
                        TestObject.FORM_QUESTION_TYPE_GRID == jFormQuestion.optInt("form_question_type")) {
                    // Radio questions are forced to exactly one selection, overriding whatever
                    // min_options_selected and max_options_selected say.
                    if (TestObject.FORM_QUESTION_TYPE_RADIO == jFormQuestion.optInt("form_question_type")) {
                        numberOfOptionsToSelect = 1;
                        numberOfOptionsToSelectMax = 1;
                    }
                    // The list is passed while still empty and filled after the call, so the
                    // question shows these options only if addQuestionMultipleOption keeps the
                    // list instance it is given.
                    List<OptionObject> options = new ArrayList<>();
                    form.addQuestionMultipleOption(jFormQuestion.optInt("id"),
                            smallImage, largeImage, title, subtitle,
                            optString(jFormQuestion, "question_text"),
                            optString(jFormQuestion, "info_title"),
                            optString(jFormQuestion, "info_text"),
                            options,
                            numberOfOptionsToSelect,
                            numberOfOptionsToSelectMax);
                    JSONArray jQuestionOptions = jFormQuestion.optJSONArray("form_question_options");
                    // Each option needs an id, read as 0 when missing; a missing text leaves the
                    // option label null.
                    for (int k = 0; jQuestionOptions != null && k < jQuestionOptions.length(); k++) {
                        JSONObject jQuestionOption = jQuestionOptions.optJSONObject(k);
                        String optionText = optString(jQuestionOption, "text");
                        options.add(new OptionObject(jQuestionOption.optInt("id"), optionText));
                    }
                } else if (TestObject.FORM_QUESTION_TYPE_TEXT_FIELD == jFormQuestion.optInt("form_question_type")) {
                    // Text fields and text areas read the same keys and differ only in the add
                    // method; number_max_characters is 0 when missing.
                    form.addQuestionTextField(jFormQuestion.optInt("id"),
                            smallImage, largeImage, title, subtitle,
                            optString(jFormQuestion, "question_text"),
                            optString(jFormQuestion, "info_title"),
                            optString(jFormQuestion, "info_text"),
                            optString(jFormQuestion, "placeholder"),
                            optString(jFormQuestion, "regular_expression"),
                            jFormQuestion.optInt("number_max_characters"));
                } else if (TestObject.FORM_QUESTION_TYPE_TEXT_AREA == jFormQuestion.optInt("form_question_type")) {
                    form.addQuestionTextView(jFormQuestion.optInt("id"),
                            smallImage, largeImage, title, subtitle,
                            optString(jFormQuestion, "question_text"),
                            optString(jFormQuestion, "info_title"),
                            optString(jFormQuestion, "info_text"),
                            optString(jFormQuestion, "placeholder"),
                            optString(jFormQuestion, "regular_expression"),
                            jFormQuestion.optInt("number_max_characters"));
                } else if (TestObject.FORM_QUESTION_TYPE_BOOKING == jFormQuestion.optInt("form_question_type")) {
                    // Booking questions get an empty option list and fixed bounds of 1 and 1, plus
                    // the booking configuration and product ids, 0 when missing.
                    form.addQuestionBooking(jFormQuestion.optInt("id"),
                            smallImage, largeImage, title, subtitle,
                            optString(jFormQuestion, "question_text"),
                            optString(jFormQuestion, "info_title"),
                            optString(jFormQuestion, "info_text"),
                            new ArrayList<>(), 1, 1,
                            jFormQuestion.optInt("booking_configuration_id"),
                            jFormQuestion.optInt("booking_product_id")
                    );
                }
            }
        }
        return form;
    }

    /**
     * Maps a rating group with its ratings and each rating's skills. The mandatory flag is copied
     * into both mandatory and isMandatoryRating. Missing ratings or skills arrays give empty
     * lists.
     */
    public static RatingGroup parseRatingGroup(JSONObject jRatingGroup) {
        RatingGroup ratingGroup = new RatingGroup();
        ratingGroup.ratingGroupID = jRatingGroup.optInt("id");
        ratingGroup.mandatory = jRatingGroup.optBoolean("mandatory");
        ratingGroup.ratingArray = new ArrayList<>();
        ratingGroup.isMandatoryRating = jRatingGroup.optBoolean("mandatory");
        JSONArray jRatings = jRatingGroup.optJSONArray("ratings");
        for (int i = 0; jRatings != null && i < jRatings.length(); i++) {
            Rating rating = new Rating();
            JSONObject jSubRating = jRatings.optJSONObject(i);
            rating.ratingID = jSubRating.optInt("id");
            rating.subTitle = optString(jSubRating, "subtitle");
            rating.title = optString(jSubRating, "title");
            rating.commentTitle = optString(jSubRating, "comment_title");
            rating.background = optString(jSubRating, "background");
            rating.icon = optString(jSubRating, "icon");
            JSONArray jSkills = jSubRating.optJSONArray("skills");
            rating.skills = new ArrayList<>();
            for (int j = 0; jSkills != null && j < jSkills.length(); j++) {
                JSONObject jSkill = jSkills.optJSONObject(j);
                // Each skill is built from its id, 0 when missing, and its title, null when
                // missing.
                rating.skills.add(new Skill(jSkill.optInt("id"), optString(jSkill, "title")));
            }
            ratingGroup.ratingArray.add(rating);
            JSONObject jPill = jRatingGroup.optJSONObject("pill");
            if (jPill != null) {
                ratingGroup.pill = JSONParser.parsePill(jPill);
            }
        }
        return ratingGroup;
    }

    /**
     * Copies a pill's texts and its bold_strings list in order; a missing array gives an empty
     * list.
     */
    public static Pill parsePill(JSONObject jPillInfo) {
        Pill pill = new Pill();
        pill.pillID = jPillInfo.optInt("id");
        pill.pillTitle = optString(jPillInfo, "pill_title");
        pill.pillText = optString(jPillInfo, "pill_text");
        pill.title = optString(jPillInfo, "title");
        pill.subTitle1 = optString(jPillInfo, "subtitle1");
        pill.subTitle2 = optString(jPillInfo, "subtitle2");
        pill.boldStringsArray = new ArrayList<>();
        JSONArray boldStringsArray = jPillInfo.optJSONArray("bold_strings");
        for (int i = 0; boldStringsArray != null && i < boldStringsArray.length(); i++) {
            // The plain optString gives "" for an element that is neither string nor number-like
            // text, so the list has one entry per array element.
            pill.boldStringsArray.add(boldStringsArray.optString(i));
        }
        return pill;
    }

    /**
     * Only the name and id of a template are read; id defaults to 0.
     */
    public static EmailTemplate parseEmailTemplate(JSONObject jEmailTemplate) {
        EmailTemplate emailTemplate = new EmailTemplate();
        emailTemplate.name = JSONParser.optString(jEmailTemplate, "name");
        emailTemplate.id = jEmailTemplate.optLong("id", 0);
        return emailTemplate;
    }

    /**
     * Missing numbers become 0 through explicit fallbacks; taxes and total_price are taken as sent
     * rather than computed from price.
     */
    public static Pass parsePass(JSONObject pass) {
        Pass p = new Pass();
        p.name = optString(pass, "name");
        p.id = pass.optLong("id", 0);
        p.price = pass.optDouble("price", 0);
        p.totalPrice = pass.optDouble("total_price", 0);
        p.taxes = pass.optDouble("taxes", 0);
        p.units = pass.optInt("units", 0);
        return p;
    }

    /**
     * The name comes from name whenever that key exists, even with a null value, and from label
     * otherwise. Example: {"name": null, "label": "Ten"} gives a null name, while {"label": "Ten"}
     * gives Ten.
     */
    public static CustomerPass parseCustomerPass(JSONObject customerPass) {
        CustomerPass cp = new CustomerPass();
        if (customerPass.has("name")) {
            cp.name = optString(customerPass, "name");
        } else {
            cp.name = optString(customerPass, "label");
        }
        // An unreadable expiration_date is swallowed without logging and leaves expirationDate
        // unset.
        if (customerPass.has("expiration_date")) {
            try {
                cp.expirationDate = parseDate(optString(customerPass, "expiration_date"));
            } catch (Exception e) {
            }
        }
        cp.id = customerPass.optLong("id", 0);
        cp.price = customerPass.optDouble("price", 0);
        cp.units = customerPass.optInt("units", 0);
        cp.reference = optString(customerPass, "reference");
        return cp;
    }

    /**
     * Maps one points movement and its voucher partials. An unreadable operation_date is printed
     * and skipped, and a missing one gives null.
     */
    public static LoyaltyOperation parseLoyaltyOperation(JSONObject operation) {
        LoyaltyOperation o = new LoyaltyOperation();
        o.id = operation.optLong("id");
        o.operation_type = operation.optInt("operation_type");
        o.points = operation.optInt("points");
        o.concept = optString(operation, "concept");
        o.balance = operation.optInt("balance");
        try {
            o.operationDate = parseDate(optString(operation, "operation_date"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        o.partials = new ArrayList<>();
        JSONArray jsonPartials = operation.optJSONArray("partials");
        // Partials are optional; each needs to be an object, with id and points defaulting to 0.
        for (int i=0; jsonPartials != null && i<jsonPartials.length(); i++) {
            JSONObject partial = jsonPartials.optJSONObject(i);
            LoyaltyOperationVoucher v = new LoyaltyOperationVoucher();
            v.id = partial.optLong("id");
            v.voucher = optString(partial, "voucher");
            v.points = partial.optInt("points");
            o.partials.add(v);
        }
        return o;
    }

    /**
     * Flat copy of a level benefit's id, text and benefit_type.
     */
    public static LoyaltyLevelBenefit parseLoyaltyLevelBenefit(JSONObject levelBenefit) {
        LoyaltyLevelBenefit l = new LoyaltyLevelBenefit();
        l.id = levelBenefit.optLong("id");
        l.text = optString(levelBenefit, "text");
        l.benefitType = optString(levelBenefit, "benefit_type");
        return l;
    }

    /**
     * Reads a level's point range, position and appearance, and its benefits through
     * parseLoyaltyLevelBenefit. points_from, points_to and position default to 0, and benefits is
     * an empty list when missing.
     */
    public static LoyaltyLevel parseLoyaltyLevel(JSONObject level) {
        LoyaltyLevel l = new LoyaltyLevel();
        l.id = level.optLong("id");
        l.name = optString(level, "name");
        l.pointsFrom = level.optInt("points_from");
        l.pointsTo = level.optInt("points_to");
        l.description = optString(level, "description");
        l.position = level.optInt("position");
        l.iconUrl = optString(level, "icon_url");
        l.iconCssClass = optString(level, "icon_css_class");
        l.colorHex = optString(level, "color_hex");

        l.benefits = new ArrayList<>();
        JSONArray jsonBenefits = level.optJSONArray("benefits");
        for (int i=0; jsonBenefits != null && i<jsonBenefits.length(); i++) {
            JSONObject levelBenefit = jsonBenefits.optJSONObject(i);
            l.benefits.add(JSONParser.parseLoyaltyLevelBenefit(levelBenefit));
        }
        return l;
    }

    /**
     * Builds a customer's loyalty card: the current level, the full level list and the balance
     * history, each entry handed to its own parser. current_level must be an object, because
     * parseLoyaltyLevel dereferences what optJSONObject returns.
     */
    public static LoyaltyProfile parseLoyaltyProfile(JSONObject loyalty) {
        LoyaltyProfile l = new LoyaltyProfile();
        l.cardColor = optString(loyalty, "card_color");
        l.myQrUrl = optString(loyalty, "full_my_card_qr_url");
        l.fullAvatarUrl = optString(loyalty, "full_avatar_url");
        l.logo = optString(loyalty, "logo");
        l.name = optString(loyalty, "name");

        l.currentLevel = parseLoyaltyLevel(loyalty.optJSONObject("current_level"));
        l.maxLevel = loyalty.optInt("max_level");
        l.balance = loyalty.optInt("balance");
        l.accPoints = loyalty.optInt("acc_points");

        // The expiration date and points are read only when next_expiration_balance exists; an
        // unreadable date is printed and the points are still read.
        JSONObject nextExpirationBalance = loyalty.optJSONObject("next_expiration_balance");
        if (nextExpirationBalance != null) {
            try {
                l.nextExpirationBalanceDate = parseDate(optString(nextExpirationBalance, "date"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            l.nextExpirationBalancePoints = nextExpirationBalance.optInt("points");
        }
        l.pointsToNextLevel = loyalty.optInt("points_to_next_level");

        l.levels = new ArrayList<>();
        JSONArray jsonLevels = loyalty.optJSONArray("levels");
        for (int i=0; jsonLevels != null && i<jsonLevels.length(); i++) {
            JSONObject levelJSON = jsonLevels.optJSONObject(i);
            l.levels.add(JSONParser.parseLoyaltyLevel(levelJSON));
        }

        l.balanceHistoric = new ArrayList<>();
        JSONArray jsonHistoric = loyalty.optJSONArray("balance_historic");
        for (int i=0; jsonHistoric != null && i<jsonHistoric.length(); i++) {
            JSONObject operation = jsonHistoric.optJSONObject(i);
            l.balanceHistoric.add(JSONParser.parseLoyaltyOperation(operation));
        }
        return l;
    }

    /**
     * Maps a booking category with its services. Every service must carry
     * booking_timetable_role_ids; its entries are read with optLong, so a non-numeric entry gives
     * 0.
     */
    public static BookingCategory parseBookingCategory(JSONObject jsonCategory) {
        BookingCategory bookingCategory = new BookingCategory();
        bookingCategory.businessId = jsonCategory.optLong("business_id");
        bookingCategory.allow_booking_hours = jsonCategory.optBoolean("allow_booking_hours");
        bookingCategory.allow_booking_services = jsonCategory.optBoolean("allow_booking_services");
        bookingCategory.allow_self_organized_games = jsonCategory.optBoolean("allow_self_organized_games");
        bookingCategory.id = jsonCategory.optLong("id");
        bookingCategory.image_url = optString(jsonCategory, "image_url");
        bookingCategory.color = optString(jsonCategory, "color");
        bookingCategory.name = optString(jsonCategory, "name");
        bookingCategory.short_name = optString(jsonCategory, "short_name");
        bookingCategory.services = new ArrayList<>();
        // services is optional; a missing array leaves an empty list.
        JSONArray jsonServices = jsonCategory.optJSONArray("services");
        if (jsonServices != null) {
            for (int i = 0; i < jsonServices.length(); i++) {
                JSONObject jsonService = jsonServices.optJSONObject(i);
                BookingCategory.Service service = new BookingCategory.Service();
                service.id = jsonService.optLong("id");
                service.name = optString(jsonService, "name");
                service.booking_product_type = jsonService.optLong("booking_product_type");
                service.booking_timetable_role_ids = new ArrayList<>();
                JSONArray jsonBookingTimetableRoleIds = jsonService.optJSONArray("booking_timetable_role_ids");
                service.booking_timetable_role_ids = new ArrayList<>();
                for (int j = 0; j < jsonBookingTimetableRoleIds.length(); j++ ) {
                    service.booking_timetable_role_ids.add(jsonBookingTimetableRoleIds.optLong(j));
                }
                bookingCategory.services.add(service);
            }
        }
        return bookingCategory;
    }

    /**
     * Maps a bookable resource with its role keys and, per date, hour ranges parsed through
     * parseAvailableDate. dates and roleKeys are always lists, empty when their arrays are
     * missing.
     */
    public static BookingCategoryHour parseBookingCategoryHour(JSONObject jsonHour) {
        BookingCategoryHour bookingCategoryHour = new BookingCategoryHour();
        bookingCategoryHour.id = jsonHour.optLong("id");
        bookingCategoryHour.name = optString(jsonHour, "name");
        bookingCategoryHour.bookableByCustomers = jsonHour.optBoolean("bookable_by_customers");
        bookingCategoryHour.bookableByEmployees = jsonHour.optBoolean("bookable_by_employees");
        bookingCategoryHour.dates = new ArrayList<>();
        JSONArray jsonRoleKeysArray = jsonHour.optJSONArray("role_keys");
        bookingCategoryHour.roleKeys = new ArrayList<>();
        if (jsonRoleKeysArray != null) {
            for (int i=0; i< jsonRoleKeysArray.length(); i++) {
                bookingCategoryHour.roleKeys.add(jsonRoleKeysArray.optString(i));
            }
        }
        bookingCategoryHour.full_avatar_url = optString(jsonHour, "full_avatar_url");
        JSONArray jsonDatesArray = jsonHour.optJSONArray("dates");
        if (jsonDatesArray != null) {
            for (int i = 0; i< jsonDatesArray.length(); i++) {
                JSONObject jsonDate = jsonDatesArray.optJSONObject(i);
                BookingCategoryHour.AvailableDate availableDate = JSONParser.parseAvailableDate(
                        jsonDate);
                bookingCategoryHour.dates.add(availableDate);
            }
        }
        return bookingCategoryHour;
    }

    /**
     * The date is kept as a string, not a Date. hour_ranges must be present, because its length is
     * read directly, and each range goes through parseHourRange.
     */
    public static BookingCategoryHour.AvailableDate parseAvailableDate(JSONObject jsonDate) {
        BookingCategoryHour.AvailableDate date = new BookingCategoryHour.AvailableDate();
        date.date = optString(jsonDate, "date");
        date.hourRanges = new ArrayList<>();
        JSONArray jsonHourRanges = jsonDate.optJSONArray("hour_ranges");
        for (int i = 0; i < jsonHourRanges.length(); i++) {
            JSONObject jsonHourRange = jsonHourRanges.optJSONObject(i);
            BookingCategoryHour.AvailableDate.HourRange hourRange = JSONParser.parseHourRange(jsonHourRange);
            date.hourRanges.add(hourRange);
        }
        return date;
    }

    /**
     * Builds one bookable range: its start times, bounds, booking details and passes.
     * available_starts are parsed with useGmt false, and an unreadable entry is printed and left
     * out, so the list can be shorter than the JSON array. booking_info is required.
     */
    public static BookingCategoryHour.AvailableDate.HourRange parseHourRange(JSONObject jsonHourRange) {
        BookingCategoryHour.AvailableDate.HourRange hourRange = new BookingCategoryHour.AvailableDate.HourRange();
        hourRange.color = optString(jsonHourRange, "color");
        hourRange.availableStarts = new ArrayList<>();
        JSONArray jsonAvailableStarts = jsonHourRange.optJSONArray("available_starts");
        for (int i = 0; jsonAvailableStarts != null && i < jsonAvailableStarts.length(); i++) {
            try {
                // Plain optString gives "" for a missing element, and parseDate then fails on it,
                // so such an entry is skipped.
                hourRange.availableStarts.add(parseDate(jsonAvailableStarts.optString(i),false));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        hourRange.dayOrder = jsonHourRange.optInt("day_order");
        try {
            String end = optString(jsonHourRange, "end");
            // GMT mode is chosen only when the text ends in Z, so Z-suffixed bounds are read as
            // UTC and zone-less ones in the device zone. Example: a 20-character value ending in Z
            // is read as UTC, while the same value without the Z, 19 characters with T at index
            // 10, is read in the device zone.
            hourRange.end = parseDate(end, (end != null && end.endsWith("Z")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            String start = optString(jsonHourRange, "start");
            hourRange.start = parseDate(start, (start != null && start.endsWith("Z")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        hourRange.bookingEmployeeName = optString(jsonHourRange, "booking_employee_name");
        hourRange.bookingUserName = optString(jsonHourRange, "booking_user_name");
        hourRange.bookingInfo = new BookingCategoryHour.AvailableDate.HourRange.BookingInfo();
        JSONObject jsonBookingInfo = jsonHourRange.optJSONObject("booking_info");
        // booking_info has no null check, so a range without it throws NullPointerException to the
        // caller of this method.
        hourRange.bookingInfo.isBooked = jsonBookingInfo.optBoolean("is_booked", false);
        hourRange.bookingInfo.title = optString(jsonBookingInfo, "title");
        hourRange.bookingInfo.titleForEmployee = optString(jsonBookingInfo, "title_for_employee");
        hourRange.bookingInfo.durationMinutes = jsonBookingInfo.optInt("duration_minutes");
        hourRange.bookingInfo.maxSlots = jsonBookingInfo.optInt("max_slots");
        hourRange.bookingInfo.minimunBookigTime = jsonBookingInfo.optInt("minimun_booking_time");
        // unit_price is NaN when missing because optDouble has no fallback here.
        hourRange.bookingInfo.unitPrice = jsonBookingInfo.optDouble("unit_price");
        hourRange.bookingInfo.type = jsonBookingInfo.optInt("type");
        hourRange.bookingInfo.availablePassesToBuy = new ArrayList<>();
        JSONArray jsonAvailablePassesToBuy = jsonBookingInfo.optJSONArray("available_passes_to_buy");
        for (int i = 0; jsonAvailablePassesToBuy != null && i < jsonAvailablePassesToBuy.length(); i++) {
            JSONObject jsonPass = jsonAvailablePassesToBuy.optJSONObject(i);
            // Buyable passes go through parsePass, while redeemable ones go through
            // parseCustomerPass, which also reads expiration_date and reference.
            Pass pass = JSONParser.parsePass(jsonPass);
            hourRange.bookingInfo.availablePassesToBuy.add(pass);
        }
        hourRange.bookingInfo.availablePassesToRedeem = new ArrayList<>();
        JSONArray jsonAvaliblePassesToRedeem = jsonBookingInfo.optJSONArray("available_passes_to_redeem");
        for (int i = 0; jsonAvaliblePassesToRedeem != null && i < jsonAvaliblePassesToRedeem.length(); i++) {
            JSONObject jsonPass = jsonAvaliblePassesToRedeem.optJSONObject(i);
            CustomerPass pass = JSONParser.parseCustomerPass(jsonPass);
            hourRange.bookingInfo.availablePassesToRedeem.add(pass);
        }
        // params stays null unless the object is present; its ids then default to 0 and its names
        // to null.
        JSONObject jsonParams = jsonBookingInfo.optJSONObject("params");
        if (jsonParams != null) {
            hourRange.bookingInfo.params = new BookingCategoryHour.AvailableDate.HourRange.BookingInfo.Param();
            hourRange.bookingInfo.params.bookableName = optString(jsonParams, "bookable_name");
            hourRange.bookingInfo.params.bookingConfigurationId = jsonParams.optLong("booking_configuration_id");
            hourRange.bookingInfo.params.productId = jsonParams.optLong("product_id");
            hourRange.bookingInfo.params.employeeUserId = jsonParams.optLong("employee_user_id");
            hourRange.bookingInfo.params.employeeUserName = optString(jsonParams, "employee_user_name");
        }
        return hourRange;
    }

    /**
     * Maps a call or visit entry. Date failures are swallowed without a log, and postalCode is
     * read under that camelCase key while most others are snake_case.
     */
    public static CallVisit parseCallVisit (JSONObject jsonCallVisit) {
        CallVisit visit = new CallVisit();
        visit.id = jsonCallVisit.optLong("id", 0);
        visit.name = optString(jsonCallVisit, "name");
        visit.surname = optString(jsonCallVisit, "surname");
        visit.surname2 = optString(jsonCallVisit, "surname2");
        visit.phone = optString(jsonCallVisit, "phone");
        try {
            visit.date = parseDate(optString(jsonCallVisit, "date"));
        } catch (Exception e) {}
        // Both flags default to false, and the four ids below default to 0.
        visit.showCallSchedule = jsonCallVisit.optBoolean("show_call_schedule", false);
        visit.sendReminderNotification = jsonCallVisit.optBoolean("send_reminder_notification", false);
        visit.address = optString(jsonCallVisit, "address");
        visit.city = optString(jsonCallVisit, "city");
        visit.postalCode = optString(jsonCallVisit, "postalCode");
        visit.parentId = jsonCallVisit.optLong("parent_id", 0);
        visit.callVisitsType = optString(jsonCallVisit, "call_visits_type");
        visit.state = jsonCallVisit.optInt("state", 0);
        visit.customerId = jsonCallVisit.optLong("customer_id", 0);
        visit.employeeId = jsonCallVisit.optLong("employee_id", 0);
        visit.businessId = jsonCallVisit.optLong("business_id", 0);
        visit.weekDay = optString(jsonCallVisit, "weekDay");
        visit.color = optString(jsonCallVisit, "color");
        return visit;
    }

    /**
     * Maps a meeting with its employee and attendee users, all built by parseUser. employee must
     * be an object, as parseUser dereferences its argument. start_time and end_time are read in
     * GMT mode, and an unreadable value is printed and left unset.
     */
    public static Meeting parseMeeting (JSONObject jsonMeeting) {
        Meeting meeting = new Meeting();
        meeting.id = jsonMeeting.optLong("id", 0);
        meeting.description = optString(jsonMeeting, "description");
        meeting.deleted = jsonMeeting.optBoolean("deleted", false);
        meeting.color = optString(jsonMeeting, "color");
        meeting.tipology = optString(jsonMeeting, "tipology");
        meeting.duration = optString(jsonMeeting, "duration");
        meeting.confirmAttendance = jsonMeeting.optBoolean("confirm_attendance", false);
        meeting.name = optString(jsonMeeting, "name");
        meeting.employeeId = jsonMeeting.optLong("employee_id", 0);
        meeting.businessId = jsonMeeting.optLong("business_id", 0);

        meeting.employee = parseUser(jsonMeeting.optJSONObject("employee"));
        meeting.users = new ArrayList<>();
        JSONArray jsonMeetingUsers = jsonMeeting.optJSONArray("users");
        // users is optional; a missing array leaves an empty list.
        for (int i = 0; jsonMeetingUsers != null && i < jsonMeetingUsers.length(); i++) {
            JSONObject jsonMeetingUser = jsonMeetingUsers.optJSONObject(i);
            meeting.users.add(parseUser(jsonMeetingUser));
        }

        meeting.weekDay = optString(jsonMeeting, "weekDay");
        try {
            meeting.startTime = parseDate(optString(jsonMeeting, "start_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            meeting.endTime = parseDate(optString(jsonMeeting, "end_time"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return meeting;
    }

    /**
     * An empty day keeps monthDay, weekDay and weekDayShort as strings; only start is parsed, and
     * an unreadable value is printed and left unset.
     */
    public static EmptyDay parseEmptyDay (JSONObject jsonEmptyDay) {
        EmptyDay day = new EmptyDay();
        day.monthDay = optString(jsonEmptyDay, "monthDay");
        try {
            day.start = parseDate(optString(jsonEmptyDay, "start"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        day.weekDay = optString(jsonEmptyDay, "weekDay");
        day.weekDayShort = optString(jsonEmptyDay, "weekDayShort");
        return day;
    }

    /**
     * timetable_role and users are both required, and each user goes through parseUser. location
     * is parsed only when it is present and not JSON null.
     */
    public static AssignableUserToSpecialSession parseAssignableUserToSpecialSession (JSONObject jsonAssignableUser) {
        AssignableUserToSpecialSession assignableUserToSpecialSession = new AssignableUserToSpecialSession();
        assignableUserToSpecialSession.timetableRole =
                parseTimetableRole(jsonAssignableUser.optJSONObject("timetable_role"));
        // isNull covers both a missing key and JSON null, so parseLocation receives an object
        // whenever the key carries one.
        if (!jsonAssignableUser.isNull("location")) {
            assignableUserToSpecialSession.location = parseLocation(jsonAssignableUser.optJSONObject("location"));
        }
        JSONArray usersArray = jsonAssignableUser.optJSONArray("users");
        assignableUserToSpecialSession.users = new ArrayList<>();
        for (int i=0; i<usersArray.length();i++) {
            JSONObject jsonUser = usersArray.optJSONObject(i);
            User user = parseUser(jsonUser);
            assignableUserToSpecialSession.users.add(user);
        }
        return assignableUserToSpecialSession;
    }

    /**
     * Flat copy of a space's id, type and name.
     */
    public static Space parseSpace(JSONObject jsonSpace) {
        Space space = new Space();
        space.id = jsonSpace.optLong("id");
        space.type = optString(jsonSpace, "type");
        space.name = optString(jsonSpace, "name");
        return space;
    }

    /**
     * Maps a notification with its fast-action buttons. Most text fields, createdAt and
     * fastActionsButtons are read with getX and are required; avatarOverlayIconStatus, avatarUrl,
     * viewed and the numeric ids are optional. Any failure returns null.
     */
    public static Notification parseNotification(JSONObject jsonNotification) {
        try {
            Notification notification = new Notification();
            notification.id = jsonNotification.getInt("id");
            notification.createdAt = parseDate(jsonNotification.getString("createdAt"));
            notification.notificationType = jsonNotification.getString("notificationType");
            notification.title = jsonNotification.getString("title");
            notification.subtitle = jsonNotification.getString("subtitle");
            notification.modalTitle = jsonNotification.getString("modalTitle");
            notification.modalSubtitle = jsonNotification.getString("modalSubtitle");
            notification.modalSubtitleAdditional = jsonNotification.getString("modalSubtitleAdditional");
            notification.avatarOverlayIcon = jsonNotification.getString("avatarOverlayIcon");
            notification.avatarOverlayIconStatus = optString(jsonNotification, "avatarOverlayIconStatus");
            notification.avatarUrl = optString(jsonNotification, "avatarUrl");
            notification.additionalSubtitle = jsonNotification.getString("additionalSubtitle");
            // viewed is optional: when it is missing, null or "null", notification.viewed stays
            // unset; otherwise it is parsed in GMT mode and an unreadable value makes the whole
            // notification null.
            String viewed = optString(jsonNotification, "viewed");
            if (viewed != null) {
                notification.viewed = parseDate(viewed);
            }
            notification.timeAgo = jsonNotification.getString("timeAgo");
            notification.listIcon = jsonNotification.getString("listIcon");
            notification.listText = jsonNotification.getString("listText");
            notification.modalIcon = jsonNotification.getString("modalIcon");
            // The related ids default to 0 when absent, so a notification normally carries only
            // the ids that apply to its type.
            notification.eventSessionId = jsonNotification.optInt("eventSessionId");
            notification.invoiceId = jsonNotification.optInt("invoiceId");
            notification.holidaysRequestId = jsonNotification.optInt("holidaysRequestId");
            notification.substitutionRequestId = jsonNotification.optInt("substitutionRequestId");
            notification.cancelRequestId = jsonNotification.optInt("cancelRequestId");
            notification.incidentId = jsonNotification.optInt("incidentId");
            notification.messageId = jsonNotification.optInt("messageId");
            notification.punchInOutIncidentId = jsonNotification.optInt("punchInOutIncidentId");
            notification.tsCancelRequestId = jsonNotification.optInt("tsCancelRequestId");
            notification.tsSubstitutionRequestId = jsonNotification.optInt("tsSubstitutionRequestId");
            notification.paidLeavePermissionId = jsonNotification.optInt("paidLeavePermissionId");
            JSONArray jsonButtons = jsonNotification.getJSONArray("fastActionsButtons");
            for (int i = 0; i < jsonButtons.length(); i++) {
                JSONObject jsonButton = jsonButtons.getJSONObject(i);
                Notification.FastActionButton button = new Notification.FastActionButton();
                button.type = jsonButton.getString("type");
                // Each button needs a target object with action and params, plus apiUrl, title,
                // buttonType and a confirmDialog object, which may be empty.
                button.targetAction = jsonButton.getJSONObject("target").getString("action");
                button.targetParams = jsonButton.getJSONObject("target").getString("params");
                button.url = jsonButton.getString("apiUrl");
                button.title = jsonButton.getString("title");
                button.buttonType = jsonButton.getString("buttonType");
                JSONObject jsonConfirmDialog = jsonButton.getJSONObject("confirmDialog");
                // An empty confirmDialog {} leaves the dialog texts unwritten; a non-empty one
                // must carry all six texts.
                if (jsonConfirmDialog.keys().hasNext()) {
                    button.confirmDialog.boldText = jsonConfirmDialog.getString("boldText");
                    button.confirmDialog.negativeActionTitle = jsonConfirmDialog.getString("negativeActionTitle");
                    button.confirmDialog.positiveActionTitle = jsonConfirmDialog.getString("positiveActionTitle");
                    button.confirmDialog.questionString = jsonConfirmDialog.getString("questionString");
                    button.confirmDialog.textString = jsonConfirmDialog.getString("textString");
                    button.confirmDialog.titleString = jsonConfirmDialog.getString("titleString");
                }
                notification.fastActionButtons.add(button);
            }
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an incident with its assigned users, user, author, space, state history and documents.
     * user, author and space must be objects, because their values go straight into parseUser and
     * parseSpace. Top-level and per-state dates are printed and left unset when they cannot be
     * read.
     */
    public static Incident parseIncident(JSONObject jsonIncident) {
        Incident incident = new Incident();
        incident.id = jsonIncident.optLong("id");
        incident.subject = optString(jsonIncident, "subject");
        try {
            incident.created_at = parseDate(optString(jsonIncident, "created_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        incident.description = optString(jsonIncident, "description");
        incident.open_comment = optString(jsonIncident, "open_comment");
        incident.status = jsonIncident.optInt("status");
        incident.pre_assignment_comment = optString(jsonIncident, "pre_assignment_comment");
        try {
            incident.pre_assignment_comment_at = parseDate(optString(jsonIncident, "pre_assignment_comment_at"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        incident.urgent_for_order = jsonIncident.optBoolean("urgent_for_order");

        // assigned_users is optional; each entry goes through parseUser.
        incident.assigned_users = new ArrayList<>();
        JSONArray jsonAssignedUsers = jsonIncident.optJSONArray("assigned_users");
        for(int i = 0; jsonAssignedUsers != null && i < jsonAssignedUsers.length(); i++) {
            JSONObject jsonAssignedUser = jsonAssignedUsers.optJSONObject(i);
            incident.assigned_users.add(parseUser(jsonAssignedUser));
        }

        incident.user = parseUser(jsonIncident.optJSONObject("user"));
        incident.author = parseUser(jsonIncident.optJSONObject("author"));
        incident.space = parseSpace(jsonIncident.optJSONObject("space"));

        incident.states = new ArrayList<>();
        JSONArray jsonStates = jsonIncident.optJSONArray("states");
        // Each state gets id, status and description with defaults, and its two dates in GMT mode.
        for(int i = 0; jsonStates != null && i < jsonStates.length(); i++) {
            Incident.State state = new Incident.State();
            JSONObject jsonState = jsonStates.optJSONObject(i);
            state.id = jsonState.optLong("id");
            state.status = jsonState.optInt("status");
            state.description = optString(jsonState,"description");
            try {
                state.created_at = parseDate(optString(jsonState, "created_at"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                state.updated_at = parseDate(optString(jsonState, "updated_at"));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            incident.states.add(state);
        }

        incident.documents = new ArrayList<>();
        JSONArray jsonDocuments = jsonIncident.optJSONArray("documents");
        // Incident documents use the keys read by parseDocument, not the ones parsePermission
        // reads.
        for(int i = 0; jsonDocuments != null && i < jsonDocuments.length(); i++) {
            incident.documents.add(parseDocument(jsonDocuments.optJSONObject(i)));
        }
        return incident;
    }

    /**
     * Builds the profile screen: sections of fields, past orders, saved payment methods and cloud
     * documents. Every list is created here and is empty when its JSON array is missing. Orders
     * are parsed as cart orders, payment methods through parseCardAlias and documents through
     * parseCloudDocument.
     */
    public static ProfileUserData parseProfileUserData(JSONObject profileJSON) {
        ProfileUserData p = new ProfileUserData();
        JSONArray basicInfoJSONArray = profileJSON.optJSONArray("basic_info");
        p.sections = new ArrayList<>();
        for (int i = 0; basicInfoJSONArray != null && i < basicInfoJSONArray.length(); i++) {
            JSONObject sectionJSON = basicInfoJSONArray.optJSONObject(i);
            ProfileUserData.Section s = new ProfileUserData.Section();
            s.collapsable = sectionJSON.optBoolean("collapsable");
            s.name = optString(sectionJSON, "name");
            s.order = sectionJSON.optInt("order");
            s.fields = new ArrayList<>();
            JSONArray fieldsJSONArray = sectionJSON.optJSONArray("fields");
            for (int j = 0; fieldsJSONArray != null && j < fieldsJSONArray.length(); j++) {
                JSONObject fieldJSON = fieldsJSONArray.optJSONObject(j);
                ProfileUserData.Section.Field f = new ProfileUserData.Section.Field();
                f.editable = fieldJSON.optBoolean("editable");
                f.key = optString(fieldJSON, "key");
                f.label = optString(fieldJSON, "label");
                f.mandatory = fieldJSON.optBoolean("mandatory");
                f.type = optString(fieldJSON, "type");
                // Each field's value is stored four ways. Example: value 12 gives valueFloat 12.0,
                // valueInt 12, valueStr "12", and since "12" has two characters parseDate throws
                // and valueDate stays unset; value "abc" gives NaN, 0 and "abc".
                f.valueFloat = fieldJSON.optDouble("value");
                f.valueInt = fieldJSON.optInt("value");
                f.valueStr = optString(fieldJSON, "value");
                // The minimum image dimensions default to 0 when a field has none.
                f.minHeight = fieldJSON.optInt("min_height", 0);
                f.minWidth = fieldJSON.optInt("min_width", 0);
                f.relatedField = optString(fieldJSON, "related_field");
                f.matchFieldErrorMessage = optString(fieldJSON, "match_field_error_message");
                try {
                    // Any exception from parsing the value as a date is swallowed without a log,
                    // since most field values are not dates.
                    f.valueDate = parseDate(optString(fieldJSON, "value"));
                } catch( Exception e) {
                }
                f.regularExpression = optString(fieldJSON, "regular_expression");
                f.regularExpressionInfo = optString(fieldJSON, "regular_expression_info");
                s.fields.add(f);
                JSONArray optionsJSONArray = fieldJSON.optJSONArray("options");
                for (int k = 0; optionsJSONArray != null && k < optionsJSONArray.length(); k++) {
                    JSONObject optionJSON = optionsJSONArray.optJSONObject(k);
                    ProfileUserData.Section.Field.Option o = new ProfileUserData.Section.Field.Option();
                    o.key = optString(optionJSON, "key");
                    o.value = optString(optionJSON, "value");
                    f.options.add(o);
                }
            }
            p.sections.add(s);
        }

        p.orders = new ArrayList<>();
        p.paymentMethods = new ArrayList<>();
        p.cloudDocuments = new ArrayList<>();
        JSONObject jsonPayment = profileJSON.optJSONObject("payment");
        // addCardUrl and the payment methods both come from the payment object; when it is
        // missing, the URL stays unset and the list empty.
        if (jsonPayment != null)
            p.addCardUrl = optString(jsonPayment, "add_card_url");

        JSONArray jsonOrders = profileJSON.optJSONArray("orders");
        for (int i=0; jsonOrders!=null && i<jsonOrders.length(); i++) {
            JSONObject jsonOrder = jsonOrders.optJSONObject(i);
            p.orders.add(JSONParser.parseCartOrder(jsonOrder));
        }

        if (jsonPayment != null) {
            JSONArray jsonPaymentMethods = jsonPayment.optJSONArray("payment_options");
            for (int i = 0; jsonPaymentMethods !=null && i<jsonPaymentMethods.length(); i++) {
                JSONObject jsonPM = jsonPaymentMethods.optJSONObject(i);
                p.paymentMethods.add(JSONParser.parseCardAlias(jsonPM));
            }
        }

        JSONArray jsonCloudDocuments = profileJSON.optJSONArray("cloud_documents");
        for (int i=0; jsonCloudDocuments != null && i<jsonCloudDocuments.length(); i++) {
            JSONObject jsonCloudDocument = jsonCloudDocuments.optJSONObject(i);
            CloudDocument cd = parseCloudDocument(jsonCloudDocument);
            p.cloudDocuments.add(cd);
        }

        return p;
    }

    /**
     * data is always created; card is reset to null and is filled only when data holds a card
     * object. Card strings default to null, the expiry month and year to 0, and valid to false.
     */
    public static PaymentMethod parseCardAlias(JSONObject jsonCardAlias) {
        PaymentMethod pm = new PaymentMethod();
        pm.label = optString(jsonCardAlias, "label");
        pm.type = optString(jsonCardAlias, "type");
        pm.value = optString(jsonCardAlias, "value");
        pm.data = new PaymentMethod.Data();
        JSONObject jsonPMData = jsonCardAlias.optJSONObject("data");
        if (jsonPMData != null) {
            pm.data.reference = optString(jsonPMData, "reference");
            pm.data.status = optString(jsonPMData, "status");
            pm.data.card = null;
            JSONObject jsonCard = jsonPMData.optJSONObject("card");
            if (jsonCard != null) {
                pm.data.card = new PaymentMethod.Data.Card();
                pm.data.card.bin = optString(jsonCard, "bin");
                pm.data.card.country = optString(jsonCard, "country");
                pm.data.card.expirationMonth = jsonCard.optInt("expirationMonth");
                pm.data.card.expirationYear = jsonCard.optInt("expirationYear");
                pm.data.card.id = optString(jsonCard, "id");
                pm.data.card.lastDigits = optString(jsonCard, "lastDigits");
                pm.data.card.maskedCard = optString(jsonCard, "maskedCard");
                pm.data.card.typeMaskedCard = optString(jsonCard, "typeMaskedCard");
                pm.data.card.valid = jsonCard.optBoolean("valid");
            }
        }
        return pm;
    }

    /**
     * Reads the real from and to dates in GMT mode, each printed and left unset when unreadable,
     * plus the type, id and a user that must be an object.
     */
    public static PermissionUser parsePermissionUser (JSONObject jsonPermission) {
        PermissionUser permission = new PermissionUser();
        try {
            permission.fromDateReal = parseDate(optString(jsonPermission, "from_date_real"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            permission.toDateReal = parseDate(optString(jsonPermission, "to_date_real"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        permission.permissionType = optString(jsonPermission, "permission_type");
        permission.id = jsonPermission.optLong("id");
        permission.user = parseUser(jsonPermission.optJSONObject("user"));

        return permission;
    }

    /**
     * Reads the document through parseDocument, which needs document to be an object;
     * signature_required defaults to false.
     */
    public static CloudDocument parseCloudDocument(JSONObject jsonCloudDocument) {
        CloudDocument cd = new CloudDocument();
        cd.id = jsonCloudDocument.optLong("id");
        cd.businessId = jsonCloudDocument.optLong("business_id");
        cd.userCanEdit = jsonCloudDocument.optBoolean("user_can_edit");
        cd.document = parseDocument(jsonCloudDocument.optJSONObject("document"));
        cd.signatureRequired = jsonCloudDocument.optBoolean("signature_required", false);
        return cd;
    }

    /**
     * Documents here are keyed mimetype, thumbnail_url, medium_url and download_url, which differ
     * from the keys parsePermission reads for its documents.
     */
    public static Document parseDocument(JSONObject jsonDocument) {
        Document d = new Document();
        d.id = jsonDocument.optLong("id");
        d.type = optString(jsonDocument, "mimetype");
        d.name = optString(jsonDocument, "name");
        d.duration = optString(jsonDocument, "duration");
        d.thumbnail = optString(jsonDocument, "thumbnail_url");
        d.medium = optString(jsonDocument, "medium_url");
        d.url = optString(jsonDocument, "download_url");
        return d;
    }

    /**
     * Flat copy of an activity's id and name.
     */
    public static Activity parseActivity(JSONObject jsonActivity) {
        Activity activity = new Activity();
        activity.id = jsonActivity.optLong("id");
        activity.name = optString(jsonActivity, "name");
        return activity;
    }

    /**
     * Builds the check-in screen: user, header counters and the in-outs report with weekly
     * reports, daily data, punch icons and form entries. It returns early when in_outs_report or
     * its reports array is missing, and on any exception it prints the stack trace and still
     * returns the partly built Checkin, never null.
     */
    public static Checkin parseCheckIn(JSONObject jsonCheckIn) {
        Checkin checkin = new Checkin();
        try {
            checkin.header = new Checkin.Header();
            // user starts as an empty User and is replaced only when a user object exists, so
            // checkin.user is never null; the header is created the same way.
            checkin.user = new User();
            JSONObject jsonUser = jsonCheckIn.optJSONObject("user");
            if (jsonUser != null) {
                checkin.user = parseUser(jsonUser);
            }
            JSONObject jsonHeader = jsonCheckIn.optJSONObject("header");
            if (jsonHeader != null) {
                // The hour counters are ints, so a fractional value from the server is truncated,
                // for example 7.5 becomes 7.
                checkin.header.balanceHours = jsonHeader.optInt("balance_hours");
                checkin.header.thisMonthHours = jsonHeader.optInt("this_month_hours");
                checkin.header.thisMonthExpectedHours = jsonHeader.optInt("this_month_expected_hours");
                checkin.header.userUnsignedEventSessionsToNow = jsonHeader.optInt("user_unsigned_event_sessions_to_now");
                checkin.header.userConductedEventSessionsToNow = jsonHeader.optInt("user_conducted_event_sessions_to_now");
            }
            // inOutsReport is attached before the early return, so a Checkin without
            // in_outs_report still has an empty report object.
            checkin.inOutsReport = new Checkin.InOutsReport();
            JSONObject jsonInOutsReport = jsonCheckIn.optJSONObject("in_outs_report");
            if (jsonInOutsReport == null) {
                return checkin;
            }
            checkin.inOutsReport.total = jsonInOutsReport.optInt("total");
            checkin.inOutsReport.validated = jsonInOutsReport.optInt("validated");
            checkin.inOutsReport.showSignaturePad = jsonInOutsReport.optBoolean("show_signature_pad");
            checkin.inOutsReport.pdfUrl = optString(jsonInOutsReport, "pdf_url");
            checkin.inOutsReport.pdfIncompleteUrl = optString(jsonInOutsReport, "pdf_incomplete_url");
            checkin.inOutsReport.reports = new ArrayList<>();
            JSONArray jsonReports = jsonInOutsReport.optJSONArray("reports");
            if (jsonReports == null) {
                return checkin;
            }
            for (int i = 0; i < jsonReports.length(); i++) {
                Checkin.InOutsReport.Report report = new Checkin.InOutsReport.Report();
                // Reports and daily entries are added before they are filled, so after a failure
                // the partial entry stays in the returned Checkin.
                checkin.inOutsReport.reports.add(report);
                JSONObject jsonReport = jsonReports.getJSONObject(i);
                report.week = optString(jsonReport, "week");
                report.recordedSecondsFormatted = optString(jsonReport, "recorded_seconds_formatted");
                report.conductedSessions = jsonReport.optInt("conducted_sessions");
                JSONObject jsonWeeklyReport = jsonReport.optJSONObject("in_out_weekly_report");
                if (jsonWeeklyReport != null) {
                    report.inOutWeeklyReport = parseInOutWeeklyReport(jsonWeeklyReport);
                }
                report.data = new ArrayList<>();
                JSONArray jsonData = jsonReport.optJSONArray("data");
                // Each report must have a data array and each day a forms_data array; a missing
                // one ends the parse at that point and keeps what was already read.
                for (int j = 0; j < jsonData.length(); j++) {
                    JSONObject jsonDatum = jsonData.getJSONObject(j);
                    Checkin.InOutsReport.Report.Data data = new Checkin.InOutsReport.Report.Data();
                    report.data.add(data);
                    // A day's date is read in GMT mode; a missing date gives null, but an
                    // unreadable one ends the remaining parse.
                    data.date = parseDate(optString(jsonDatum, "date"));
                    data.inOutsUnsignedSessionsNumber = jsonDatum.optInt("in_outs_unsigned_sessions_number");
                    data.inOutsSignedSessionsNumber = jsonDatum.optInt("in_outs_signed_sessions_number");
                    data.inOutsTimeDataText = optString(jsonDatum, "in_outs_time_data_text");
                    data.absentType = optString(jsonDatum, "absent_type");
                    data.specialDaysInfo = new Checkin.InOutsReport.Report.Data.SpecialDaysInfo();
                    JSONObject jsonSpecialDaysInfo = jsonDatum.optJSONObject("special_days_info");
                    if (jsonSpecialDaysInfo != null) {
                        // The class key is stored in klass because class is a reserved word in
                        // Java.
                        data.specialDaysInfo.klass = optString(jsonSpecialDaysInfo, "class");
                        data.specialDaysInfo.text = optString(jsonSpecialDaysInfo, "text");
                        data.specialDaysInfo.textAbbr = optString(jsonSpecialDaysInfo, "text_abbr");
                    }
                    data.inOutsIconsInfo = new ArrayList<>();
                    JSONArray jsonIconsInfo = jsonDatum.optJSONArray("in_outs_icons_info");
                    for (int k = 0; jsonIconsInfo != null && k < jsonIconsInfo.length(); k++) {
                        Checkin.InOutsReport.Report.Data.InOutsIconsInfo info = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo();
                        data.inOutsIconsInfo.add(info);
                        JSONObject jsonIconInfo = jsonIconsInfo.getJSONObject(k);
                        JSONObject jsonDeviceInfo = jsonIconInfo.optJSONObject("device_info");
                        info.deviceInfo = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo.DeviceInfo();
                        if (jsonDeviceInfo != null) {
                            info.deviceInfo.deviceName = optString(jsonDeviceInfo, "device_name");
                            info.deviceInfo.iconClass = optString(jsonDeviceInfo, "icon_class");
                            info.deviceInfo.recordedOnAt = optString(jsonDeviceInfo, "recorded_on_at");
                            info.deviceInfo.dataPosition = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo.DeviceInfo.DataPosition();
                            JSONObject jsonDataPosition = jsonDeviceInfo.optJSONObject("data_position");
                            if (jsonDataPosition != null) {
                                try {
                                    // These dates use the plain optString, which gives "" for a
                                    // missing key; parseDate fails on "" and the empty catch
                                    // leaves the field unset.
                                    info.deviceInfo.dataPosition.datetimeIn = parseDate(jsonDataPosition.optString("datetime_in"));
                                } catch (Exception ignored) {
                                }
                                try {
                                    info.deviceInfo.dataPosition.datetimeOut = parseDate(jsonDataPosition.optString("datetime_out"));
                                } catch (Exception ignored) {
                                }
                                info.deviceInfo.dataPosition.forgotten = jsonDataPosition.optBoolean("forgotten");
                                // The coordinates use optDouble without fallback and are NaN when
                                // missing.
                                info.deviceInfo.dataPosition.latitudeIn = jsonDataPosition.optDouble("latitude_in");
                                info.deviceInfo.dataPosition.latitudeOut = jsonDataPosition.optDouble("latitude_out");
                                info.deviceInfo.dataPosition.longitudeIn = jsonDataPosition.optDouble("longitude_in");
                                info.deviceInfo.dataPosition.longitudeOut = jsonDataPosition.optDouble("longitude_out");
                                try {
                                    info.deviceInfo.dataPosition.timetableSessionEnd = parseDate(jsonDataPosition.optString("timetable_session_end"));
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        JSONObject jsonIncidentInfo = jsonIconInfo.optJSONObject("incident_info");
                        // incidentInfo, like deviceInfo, is always created, and its texts are
                        // filled only when the JSON object exists.
                        info.incidentInfo = new Checkin.InOutsReport.Report.Data.InOutsIconsInfo.IncidentInfo();
                        if (jsonIncidentInfo != null) {
                            info.incidentInfo.deviceName = optString(jsonIncidentInfo, "device_name");
                            info.incidentInfo.iconClass = optString(jsonIncidentInfo, "icon_class");
                            info.incidentInfo.recordedOnAt = optString(jsonIncidentInfo, "recorded_on_at");
                            info.incidentInfo.popoverText1 = optString(jsonIncidentInfo, "popover_text1");
                        }
                    }
                    data.formsData = new ArrayList<>();
                    JSONArray jsonFormsData = jsonDatum.optJSONArray("forms_data");
                    for (int k = 0; k < jsonFormsData.length(); k++) {
                        JSONObject jsonFormData = jsonFormsData.getJSONObject(k);
                        Checkin.InOutsReport.Report.Data.FormsData formData = new Checkin.InOutsReport.Report.Data.FormsData();
                        data.formsData.add(formData);
                        formData.conflicts = jsonFormData.optBoolean("conflicts");
                        formData.date = parseDate(optString(jsonFormData, "date"));
                        formData.type = optString(jsonFormData, "type");
                        formData.eventSession = new Checkin.InOutsReport.Report.Data.FormsData.EventSession();
                        formData.punchInOut = new Checkin.InOutsReport.Report.Data.FormsData.PunchInOut();
                        JSONObject jsonEventSession = jsonFormData.optJSONObject("event_session");
                        if (jsonEventSession != null) {
                            formData.eventSession.color = optString(jsonEventSession, "color");
                            // Event session dates use useGmt false, while the punch times below
                            // are read in GMT mode.
                            formData.eventSession.date = parseDate(optString(jsonEventSession, "date"), false);
                            formData.eventSession.dateEnd = parseDate(optString(jsonEventSession, "date_end"), false);
                            formData.eventSession.title = optString(jsonEventSession, "title");
                        }
                        JSONObject jsonPunchInOut = jsonFormData.optJSONObject("punch_in_out");
                        if (jsonPunchInOut != null) {
                            // Inside a present punch_in_out, an unreadable time ends the whole
                            // check-in parse rather than only this entry.
                            formData.punchInOut.datetimeIn = parseDate(optString(jsonPunchInOut, "datetime_in"));
                            formData.punchInOut.datetimeOut = parseDate(optString(jsonPunchInOut, "datetime_out"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkin;
    }

    /**
     * Reads a weekly report's id, session count, status and date range in GMT mode. An unreadable
     * date throws ParseException to parseCheckIn, whose catch ends the parse there.
     */
    public static Checkin.InOutsReport.Report.InOutWeeklyReport parseInOutWeeklyReport(JSONObject jsonWeeklyReport)
            throws ParseException {
        Checkin.InOutsReport.Report.InOutWeeklyReport report = new Checkin.InOutsReport.Report.InOutWeeklyReport();
        report.id = jsonWeeklyReport.optInt("id");
        report.conductedSessions = jsonWeeklyReport.optInt("conducted_sessions");
        report.status = jsonWeeklyReport.optInt("status");
        report.initialDate = parseDate(optString(jsonWeeklyReport, "initial_date"));
        report.finalDate = parseDate(optString(jsonWeeklyReport, "final_date"));
        return report;
    }

    /**
     * Copies a role's id, avatar, key and name; missing strings become null and a missing id 0.
     */
    public static UserRole parseUserRole(JSONObject jsonUserRole) throws ParseException {
        UserRole role = new UserRole();
        role.id = jsonUserRole.optLong("id");
        role.avatar = optString(jsonUserRole, "avatar");
        role.key = optString(jsonUserRole, "key");
        role.name = optString(jsonUserRole, "name");
        return role;
    }

    /**
     * Copies a mailing list's id and name; a missing id gives 0.
     */
    public static MailingList parseMailingList(JSONObject jsonMailingList) throws ParseException {
        MailingList list = new MailingList();
        list.id = jsonMailingList.optLong("id");
        list.name = optString(jsonMailingList, "name");
        return list;
    }

    /**
     * Maps a substitution entry. replacement_info, replacement_subtitle and date are required and
     * read with getX, and any failure is printed and returns null; the remaining ids default to 0.
     */
    public static Replacement parseReplacement(JSONObject jsonReplacement) {
        Replacement replacement = new Replacement();
        try {
            replacement.replacementInfo = new Replacement.ReplacementInfo();
            JSONObject jsonReplacementInfo = jsonReplacement.getJSONObject("replacement_info");
            replacement.replacementInfo.dot = jsonReplacementInfo.optBoolean("dot");
            replacement.replacementInfo.title = optString(jsonReplacementInfo, "title");
            replacement.replacementInfo.type = optString(jsonReplacementInfo, "type");
            replacement.replacementSubtitle = new Replacement.ReplacementSubtitle();
            JSONObject jsonReplacementSubtitle = jsonReplacement.getJSONObject("replacement_subtitle");
            replacement.replacementSubtitle.activityRole = optString(jsonReplacementSubtitle, "activityRole");
            replacement.replacementSubtitle.additional = optString(jsonReplacementSubtitle, "additional");
            replacement.replacementSubtitle.requester = optString(jsonReplacementSubtitle, "requester");
            replacement.replacementSubtitle.subtitle = optString(jsonReplacementSubtitle, "subtitle");
            replacement.requesterAvatarUrl = optString(jsonReplacement, "requester_avatar_url");
            replacement.requesterId = jsonReplacement.optInt("requester_id");
            replacement.substituteId = jsonReplacement.optInt("substitute_id");
            replacement.substituteAvatarUrl = optString(jsonReplacement, "substitute_avatar_url");
            replacement.replacementId = jsonReplacement.optInt("replacement_id");
            replacement.date = parseDate(jsonReplacement.getString("date"));
            replacement.replacementType = optString(jsonReplacement, "replacement_type");
            replacement.color = optString(jsonReplacement, "color");
            return replacement;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a check point. Both timestamps are read in GMT mode and left unset when unreadable;
     * coordinates are NaN when missing, rating 0 and the flags false.
     */
    public static CheckPoint parseCheckPoint (JSONObject jsonCheckPoint) {
        CheckPoint checkPoint = new CheckPoint();
        checkPoint.id = jsonCheckPoint.optLong("id");
        checkPoint.latitude = jsonCheckPoint.optDouble("latitude");
        checkPoint.longitude = jsonCheckPoint.optDouble("longitude");
        try {
            checkPoint.createdAt = parseDate(optString(jsonCheckPoint, "created_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            checkPoint.updatedAt = parseDate(optString(jsonCheckPoint, "updated_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        checkPoint.signed = jsonCheckPoint.optBoolean("signed", false);
        checkPoint.rating = jsonCheckPoint.optInt("rating", 0);
        checkPoint.ratingRequired = jsonCheckPoint.optBoolean("rating_required", false);
        checkPoint.signatureRequired = jsonCheckPoint.optBoolean("signature_required", false);
        return checkPoint;
    }

    /**
     * Reads an employee's role flags, each false when absent, and the timetable roles. The roles
     * are built inline with id, key and name only, so unlike parseTimetableRole their icon is not
     * read.
     */
    public static Employee parseEmployee(JSONObject jsonEmployee) {
        Employee employee = new Employee();
        employee.isInstructor = jsonEmployee.optBoolean("is_instructor", false);
        employee.isCommercial = jsonEmployee.optBoolean("is_commercial", false);
        employee.isAdmin = jsonEmployee.optBoolean("is_admin", false);
        employee.isPersonalTrainer = jsonEmployee.optBoolean("is_personal_trainer", false);
        employee.canAddCheckPoints = jsonEmployee.optBoolean("can_add_check_points", false);
        employee.checkPointRequireRating = jsonEmployee.optBoolean("check_point_require_rating", false);
        employee.checkPointRequireSignature = jsonEmployee.optBoolean("check_point_require_signature", false);
        employee.timetableRoles = new ArrayList<>();
        employee.category = optString(jsonEmployee, "category");
        JSONArray jsonTimetableRolesArray = jsonEmployee.optJSONArray("timetable_roles");
        if (jsonTimetableRolesArray != null) {
            for (int i = 0; i < jsonTimetableRolesArray.length(); i++) {
                TimetableRole t = new TimetableRole();
                JSONObject jsonTimetableRole = jsonTimetableRolesArray.optJSONObject(i);
                // The role is added before its fields are set. A non-object element makes the
                // field reads throw out of this method, which has no try block.
                employee.timetableRoles.add(t);
                t.id = jsonTimetableRole.optInt("id");
                t.key = JSONParser.optString(jsonTimetableRole, "key");
                t.name = JSONParser.optString(jsonTimetableRole, "name");

            }
        }
        return employee;
    }

    /**
     * Reads id, key, name and icon. The argument must be a non-null object, because parseUser
     * passes each array element straight in.
     */
    public static TimetableRole parseTimetableRole(JSONObject jsonTimetableRole) {
        TimetableRole t = new TimetableRole();
        t.id = jsonTimetableRole.optInt("id");
        t.key = optString(jsonTimetableRole, "key");
        t.name = optString(jsonTimetableRole, "name");
        t.icon = optString(jsonTimetableRole, "icon");
        return t;
    }

    /**
     * id is required, and a missing one throws to the caller. endDate and initialDate are optional
     * and any failure reading them is swallowed. penalizeDateFull is parsed only when non-empty,
     * and an unreadable value throws ParseException to the caller.
     */
    public static Booking parseBooking (JSONObject jsonBooking) throws JSONException, ParseException {
        Booking booking = new Booking();
        booking.id = jsonBooking.getInt("id");
        booking.userId = jsonBooking.optLong("user_id");
        booking.employeeUserId = jsonBooking.optLong("employee_user_id");
        booking.businessName = optString(jsonBooking, "businessName");
        booking.color = optString(jsonBooking, "color");
        try {
            booking.endDate = parseDate(jsonBooking.getString("endDate"));
        } catch (Exception e) {
        }
        try {
            booking.initialDate = parseDate(jsonBooking.getString("initialDate"));
        } catch (Exception e) {
        }
        booking.startTime = optString(jsonBooking, "startTime");
        booking.weekDay = optString(jsonBooking, "weekDay");
        booking.title = optString(jsonBooking, "title");
        booking.subtitle = optString(jsonBooking, "subtitle");
        booking.token = optString(jsonBooking, "token");
        booking.cancelable = jsonBooking.optBoolean("cancelable");
        booking.penalize = jsonBooking.optBoolean("penalize");
        booking.penalizeDate = optString(jsonBooking, "penalizeDate");
        booking.penalizeTime = optString(jsonBooking, "penalizeTime");

        // TextUtils.isEmpty is true for null and "", so a missing, null or empty penalizeDateFull
        // leaves the field unset.
        if (!TextUtils.isEmpty(optString(jsonBooking,"penalizeDateFull"))) {
            booking.penalizeDateFull = parseDate(optString(jsonBooking, "penalizeDateFull"));
        }

        return booking;
    }


    /**
     * Builds a pay summary: user, contract and leave hours, per-role breakdowns with items and
     * commissions, info lines, alerts and self-employed totals. user and, in each role, key, name,
     * icon, the two totals and items are required; any missing required value returns null through
     * the catch.
     */
    public static Remuneration parseRemuneration(JSONObject remuneration) {
        try {
            Remuneration r = new Remuneration();
            r.user = parseUser(remuneration.getJSONObject("user"));
            // The hour figures use optDouble without fallback and are NaN when missing.
            r.contractHoursPerWeek = remuneration.optDouble("contract_hours_per_week");
            r.contractProfile = remuneration.optInt("contract_profile");
            r.holidaysHours = remuneration.optDouble("holidays_hours");
            r.holidaysRequestsHours = remuneration.optDouble("holidays_requests_hours");
            r.paidLeavePermissionsHours = remuneration.optDouble("paid_leave_permissions_hours");
            r.incapacitationHours = remuneration.optDouble("incapacitation_hours");
            JSONObject jsonSessionsInfo = remuneration.optJSONObject("sessions_info");
            if (jsonSessionsInfo != null) {
                // The session counters are read only when sessions_info exists.
                r.sessionsInfoUnsignedEventSessions = jsonSessionsInfo.optInt("unsigned_event_sessions");
                r.sessionsInfoNumber = jsonSessionsInfo.optInt("number");
                r.sessionsInfoDuration = jsonSessionsInfo.optInt("duration");
            }

            r.roleInfos = new ArrayList<>();
            JSONArray jsonRoleInfos = remuneration.optJSONArray("role_infos");
            if (jsonRoleInfos != null) {
                for (int i = 0; i < jsonRoleInfos.length(); i++) {
                    JSONObject jsonRoleInfo = jsonRoleInfos.getJSONObject(i);
                    RoleInfo role = new RoleInfo();
                    r.roleInfos.add(role);
                    role.key = jsonRoleInfo.getString("key");
                    role.name = jsonRoleInfo.getString("name");
                    role.icon = jsonRoleInfo.getString("icon");
                    role.totalHours = jsonRoleInfo.getDouble("total_hours");
                    role.totalPrice = jsonRoleInfo.getDouble("total_price");
                    JSONArray jsonItems = jsonRoleInfo.getJSONArray("items");
                    role.items = new ArrayList<>();
                    for (int j = 0; j < jsonItems.length(); j++) {
                        JSONObject jsonItem = jsonItems.getJSONObject(j);
                        RoleInfoItem item = new RoleInfoItem();
                        role.items.add(item);
                        // Item keys use the plain optString and become "" when missing, while
                        // names and numbers are required.
                        item.key = jsonItem.optString("key");
                        item.name = jsonItem.getString("name");
                        item.numHours = jsonItem.getDouble("num_hours");
                        item.price = jsonItem.getDouble("price");
                        item.total = jsonItem.getDouble("total");
                    }

                    JSONObject jsonCommissionsData = jsonRoleInfo.optJSONObject("commissions_data");
                    role.commissions = new ArrayList<>();
                    if (jsonCommissionsData != null) {
                        // Once commissions_data exists, its commission array is required; entries
                        // default to "" for key and name and to 0 for the numbers.
                        role.commissionsTotal = jsonCommissionsData.optDouble("total_price", 0);
                        JSONArray jsonCommissions = jsonCommissionsData.getJSONArray("commisions");
                        for (int j = 0; j < jsonCommissions.length(); j++) {
                            Commission commission = new Commission();
                            role.commissions.add(commission);
                            JSONObject jsonCommission = jsonCommissions.getJSONObject(j);
                            commission.key = jsonCommission.optString("key");
                            commission.name = jsonCommission.optString("name");
                            commission.num = jsonCommission.optInt("num", 0);
                            commission.price = jsonCommission.optDouble("price", 0);
                            commission.total = jsonCommission.optDouble("total", 0);
                        }
                    }
                }
            }

            r.payslipUrl = optString(remuneration, "payslip_url");
            r.invoiceUrl = optString(remuneration, "invoice_url");

            // info and alerts are read into RemunerationInfo with the same keys: color, text,
            // value and key are required for every entry, while icon and icon_text default to "".
            JSONArray jsonInfos = remuneration.optJSONArray("info");
            r.infos = new ArrayList<>();
            if (jsonInfos != null) {
                for (int i = 0; i < jsonInfos.length(); i++) {
                    RemunerationInfo info = new RemunerationInfo();
                    r.infos.add(info);
                    JSONObject jsonInfo = jsonInfos.getJSONObject(i);
                    info.icon = jsonInfo.optString("icon");
                    info.iconText = jsonInfo.optString("icon_text");
                    info.color = jsonInfo.getString("color");
                    info.text = jsonInfo.getString("text");
                    info.value = jsonInfo.getString("value");
                    info.key = jsonInfo.getString("key");
                }
            }
            // total_price is NaN when missing, unlike the self-employed totals, which default to
            // 0.
            r.totalPrice = remuneration.optDouble("total_price");
            JSONArray jsonAlerts = remuneration.optJSONArray("alerts");
            r.alerts = new ArrayList<>();
            if (jsonAlerts != null) {
                for (int i = 0; i < jsonAlerts.length(); i++) {
                    RemunerationInfo info = new RemunerationInfo();
                    r.alerts.add(info);
                    JSONObject jsonInfo = jsonAlerts.getJSONObject(i);
                    info.icon = jsonInfo.optString("icon");
                    info.iconText = jsonInfo.optString("icon_text");
                    info.color = jsonInfo.getString("color");
                    info.text = jsonInfo.getString("text");
                    info.value = jsonInfo.getString("value");
                    info.key = jsonInfo.getString("key");
                }
            }

            JSONObject jsonSelfEmployedData = remuneration.optJSONObject("self_employed_data");
            if (jsonSelfEmployedData != null) {
                r.selfEmployedDataTotalIrpf = jsonSelfEmployedData.optDouble("total_irpf", 0);
                r.selfEmployedDataTotalIva = jsonSelfEmployedData.optDouble("total_iva", 0);
                r.selfEmployedHours = jsonSelfEmployedData.optDouble("hours", 0);
                r.selfEmployedTotalWithoutTaxes = jsonSelfEmployedData.optDouble("total_without_taxes", 0);
            }

            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a message thread, parsing each entry in messages with this same method. id, users and
     * documents are required, and any failure returns null. A reply that fails comes back null and
     * is added to the parent's list as null, while the parent itself still parses.
     */
    public static Message parseMessage(JSONObject jsonMessage) {
        try {
            Message m = new Message();
            m.id = jsonMessage.getLong("id");
            // avatar is an array of avatar objects, each with a URL and a forwarded flag, not a
            // single URL.
            JSONArray jsonAvatars = jsonMessage.optJSONArray("avatar");
            if (jsonAvatars != null) {
                for (int i = 0; i < jsonAvatars.length(); i++) {
                    JSONObject jsonAvatar = jsonAvatars.getJSONObject(i);
                    Message.MessageAvatar a = new Message.MessageAvatar();
                    a.forwarded = jsonAvatar.optBoolean("forwarded", false);
                    a.url = optString(jsonAvatar, "url");
                    m.avatar.add(a);
                }
            }
            m.agoText = optString(jsonMessage, "agoText");
            m.userId = jsonMessage.optLong("user_id");
            m.userFullname = optString(jsonMessage, "user_fullname");
            m.userAvatar = optString(jsonMessage, "user_avatar");
            m.parentId = jsonMessage.optLong("parent_id");
            // viewed and the user sent times are kept as strings, not parsed into dates.
            m.viewed = optString(jsonMessage, "viewed");
            m.from = optString(jsonMessage, "from");
            m.title = optString(jsonMessage, "title");
            m.subtitle = optString(jsonMessage, "subtitle");
            m.contentTitle = optString(jsonMessage, "content_title");
            m.contentText = optString(jsonMessage, "content_text");
            m.chainedMessage = jsonMessage.optBoolean("chained_message", false);
            m.profile = jsonMessage.optInt("profile", 0);
            // Each entry in users becomes a MessageUser with its own read and send texts; a
            // missing user_id gives 0.
            JSONArray jsonUsers = jsonMessage.getJSONArray("users");
            for (int j = 0; j < jsonUsers.length(); j++) {
                Message.MessageUser user = new Message.MessageUser();
                JSONObject jsonUser = jsonUsers.getJSONObject(j);
                user.userId = jsonUser.optLong("user_id");
                user.url = optString(jsonUser, "url");
                user.forwarded = jsonUser.optBoolean("forwarded", false);
                user.fullname = optString(jsonUser, "fullname");
                user.viewed = optString(jsonUser, "viewed");
                user.sentAt = optString(jsonUser, "sent_at");
                m.users.add(user);
            }
            m.allUsers = jsonMessage.optBoolean("all_users");
            m.createDate = optString(jsonMessage, "create_date");
            m.createHour = optString(jsonMessage, "create_hour");
            m.chainedText = optString(jsonMessage, "chained_text");
            JSONArray jsonDocuments = jsonMessage.optJSONArray("documents");
            for(int i = 0; i < jsonDocuments.length(); i++) {
                Document doc = parseDocument(jsonDocuments.getJSONObject(i));
                m.documents.add(doc);
            }
            JSONArray jsonSubMessages = jsonMessage.optJSONArray("messages");
            if (jsonSubMessages != null) {
                for (int i = 0; i < jsonSubMessages.length(); i++) {
                    m.messages.add(parseMessage(jsonSubMessages.getJSONObject(i)));
                }
            }
            return m;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one employee's day: user, scheduled timetable sessions, permission periods, punch
     * records, event sessions and current state. user, timetable_sessions and permissions_data are
     * required, and any failure returns null.
     */
    public static CheckInsData parseCheckinData(JSONObject jsonCheckInsData) {
        try {
            CheckInsData checkInsData = new CheckInsData();
            checkInsData.user = parseUser(jsonCheckInsData.getJSONObject("user"));
            if (!jsonCheckInsData.isNull("next_incorporation"))
                checkInsData.nextIncorporation = parseDate(jsonCheckInsData.getString("next_incorporation"));
            JSONArray jsonTimetableSessions = jsonCheckInsData.optJSONArray("timetable_sessions");
            checkInsData.timetableSessions = new ArrayList<>();
            for (int j = 0; j < jsonTimetableSessions.length(); j++) {
                JSONObject jsonTimetableSession = jsonTimetableSessions.getJSONObject(j);
                CheckInsData.TimetableSession ts = new CheckInsData.TimetableSession();
                // Timetable session dates and ids are required, so each entry either parses fully
                // or ends the whole parse.
                ts.date = parseDate(jsonTimetableSession.getString("date"));
                ts.dateEnd = parseDate(jsonTimetableSession.getString("date_end"));
                ts.id = jsonTimetableSession.getLong("id");
                ts.status = optString(jsonTimetableSession, "status");
                checkInsData.timetableSessions.add(ts);
            }
            // order timetable_sessions by date
            Collections.sort(checkInsData.timetableSessions, new Comparator<CheckInsData.TimetableSession>() {
                @Override
                public int compare(CheckInsData.TimetableSession o1, CheckInsData.TimetableSession o2) {
                    // Every timetable session has a non-null date, because parseDate on a
                    // getString value either returns a Date or throws, so this comparison needs no
                    // null handling, unlike the in_outs sort below.
                    return o1.date.compareTo(o2.date);
                }
            });
            JSONArray jsonPermissionsData = jsonCheckInsData.optJSONArray("permissions_data");
            checkInsData.permissionsData = new ArrayList<>();
            for (int j = 0; j < jsonPermissionsData.length(); j++) {
                JSONObject jsonPR = jsonPermissionsData.getJSONObject(j);
                CheckInsData.PermissionData pr = new CheckInsData.PermissionData();
                // Permission periods need both dates and a type; they are kept in server order,
                // unsorted.
                pr.dateFrom = parseDate(jsonPR.getString("date_from"));
                pr.dateTo = parseDate(jsonPR.getString("date_to"));
                pr.type = jsonPR.getString("type");
                checkInsData.permissionsData.add(pr);
            }
            if (jsonCheckInsData.has("now"))
            checkInsData.now = parseDate(jsonCheckInsData.getString("now"));
            // The worked time defaults to 0 when missing.
            checkInsData.currentDayWorkedTime = jsonCheckInsData.optLong("current_day_worked_time", 0);
            // start_working and end_working are optional: a missing or JSON-null value leaves them
            // unset.
            if (!jsonCheckInsData.isNull("start_working"))
                checkInsData.startWorking = parseDate(jsonCheckInsData.getString("start_working"));
            if (!jsonCheckInsData.isNull("end_working"))
                checkInsData.endWorking = parseDate(jsonCheckInsData.getString("end_working"));
            checkInsData.inOutsMessage = optString(jsonCheckInsData, "in_outs_message");

            JSONArray jsonInOuts = jsonCheckInsData.optJSONArray("in_outs");
            checkInsData.inOuts = new ArrayList<>();
            if (jsonInOuts != null) {
                for (int j = 0; j < jsonInOuts.length(); j++) {
                    JSONObject jsonInOut = jsonInOuts.getJSONObject(j);
                    CheckInsData.InOut inOut = new CheckInsData.InOut();
                    // The punch times are optional per record; a missing or null datetime_out
                    // leaves the record open with datetimeOut unset.
                    if (!jsonInOut.isNull("datetime_in"))
                        inOut.datetimeIn = parseDate(jsonInOut.getString("datetime_in"));
                    if (!jsonInOut.isNull("datetime_out"))
                        inOut.datetimeOut = parseDate(jsonInOut.getString("datetime_out"));
                    inOut.forgotten = jsonInOut.optBoolean("forgotten", false);
                    // Coordinates here default to 0, not NaN as in parseCheckIn.
                    inOut.latitudeIn = jsonInOut.optDouble("latitude_in", 0.0);
                    inOut.latitudeOut = jsonInOut.optDouble("latitude_out", 0);
                    inOut.longitudeIn = jsonInOut.optDouble("longitude_in", 0);
                    inOut.longitudeOut = jsonInOut.optDouble("longitude_out", 0);
                    if (!jsonInOut.isNull("timetable_session_end"))
                        inOut.timetableSessionEnd = parseDate(jsonInOut.getString("timetable_session_end"));
                    inOut.timetableSessionId = jsonInOut.optLong("timetable_session_id", 0);
                    // type uses the plain optString, so it is "" rather than null when missing.
                    inOut.type = jsonInOut.optString("type");
                    checkInsData.inOuts.add(inOut);
                }
            }
            // order in_outs by date
            Collections.sort(checkInsData.inOuts, new Comparator<CheckInsData.InOut>() {
                @Override
                public int compare(CheckInsData.InOut o1, CheckInsData.InOut o2) {
                    // datetime_in may be JSON null, which leaves datetimeIn null. Such entries
                    // sort after the dated ones.
                    if (o1.datetimeIn == null || o2.datetimeIn == null) {
                        // Example: records punched at 9:00, at no time and at 8:00 sort as 8:00,
                        // 9:00 and then the undated one.
                        return o1.datetimeIn == null ? (o2.datetimeIn == null ? 0 : 1) : -1;
                    }
                    return o1.datetimeIn.compareTo(o2.datetimeIn);
                }
            });

            JSONArray jsonEventSessions = jsonCheckInsData.optJSONArray("event_sessions");
            checkInsData.eventSessions = new ArrayList<>();
            if (jsonEventSessions != null) {
                for (int j = 0; j < jsonEventSessions.length(); j++) {
                    JSONObject jsonEventSession = jsonEventSessions.getJSONObject(j);
                    CheckInsData.EventSession eventSession = new CheckInsData.EventSession();
                    // Event session dates are required; the signature time is optional and left
                    // unset when missing or null.
                    eventSession.date = parseDate(jsonEventSession.getString("date"));
                    eventSession.dateEnd = parseDate(jsonEventSession.getString("date_end"));
                    if (!jsonEventSession.isNull("signature"))
                        eventSession.signature = parseDate(jsonEventSession.getString("signature"));
                    eventSession.signature_required = jsonEventSession.optBoolean("signature_required", false);
                    checkInsData.eventSessions.add(eventSession);
                }
            }

            // state is null when the key is missing. When present it must contain a
            // last_punch_in_out object, whose datetime is optional and whose id defaults to 0.
            JSONObject jsonState = jsonCheckInsData.optJSONObject("state");
            if (jsonState != null) {
                checkInsData.state = new UserState();
                checkInsData.state.value = optString(jsonState, "value");
                checkInsData.state.lastPunchInOut = new UserState.PunchInOut();
                JSONObject jsonLastPunchInOut = jsonState.optJSONObject("last_punch_in_out");
                if (!jsonLastPunchInOut.isNull("datetime"))
                    checkInsData.state.lastPunchInOut.datetime = parseDate(jsonLastPunchInOut.getString("datetime"));
                checkInsData.state.lastPunchInOut.id = jsonLastPunchInOut.optLong("id");
            } else {
                checkInsData.state = null;
            }
            return checkInsData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the day's employee counters and one CheckInsData per entry through parseCheckinData.
     * That parser catches its own failures, so a bad entry is added to the list as null and the
     * rest still parse.
     */
    public static InOutsResponse parseInOutsReports(JSONObject inOutsReports) {
        try {
            InOutsResponse r = new InOutsResponse();
            r.punchInLimit = inOutsReports.optLong("punch_in_limit");
            r.workingEmployees = inOutsReports.optInt("working_employees");
            r.permissionEmployees = inOutsReports.optInt("permission_employees");
            r.outEmployees = inOutsReports.optInt("out_employees");
            r.inOutIncidents = inOutsReports.optInt("in_out_incidents");
            r.activityEmployees = inOutsReports.optInt("activity_employees");
            // The count is read from the key exactly as written here, and it is 0 when the key is
            // missing.
            r.withoutActivityEmployees = inOutsReports.optInt("without_actuvity_employees");
            r.lateArrivalEmployees = inOutsReports.optInt("late_arrival_employees");
            r.earlyLeaveEmployees = inOutsReports.optInt("early_leave_employees");

            JSONArray jsonInOutsData = inOutsReports.optJSONArray("in_outs_data");
            r.checkInsData = new ArrayList<>();
            for (int i = 0; jsonInOutsData != null && i < jsonInOutsData.length(); i++) {
                JSONObject jsonCheckinData = jsonInOutsData.getJSONObject(i);
                CheckInsData checkInsData = JSONParser.parseCheckinData(jsonCheckinData);
                r.checkInsData.add(checkInsData);
            }

            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a summon with its participant groups. On a JSONException it returns the Summon built so
     * far rather than null: a missing title leaves everything unset, and a failing group stops the
     * list after the groups already added.
     */
    public static Summon parseSummon(JSONObject jsonSummon) {
        Summon s = new Summon();
        try {
            s.title = jsonSummon.getString("title");
            JSONArray summonedGroupSessionParticipants = jsonSummon.getJSONArray(
                    "summoned_group_session_participants");
            s.summonedGroupSessionParticipants = new ArrayList<>();
            for (int i = 0; i < summonedGroupSessionParticipants.length(); i++) {
                JSONObject jsonSummoned = summonedGroupSessionParticipants.getJSONObject(i);
                Summon.SummonedGroupSessionParticipant summoned = parseSummonedGroupSessionParticipant(
                        jsonSummoned);
                s.summonedGroupSessionParticipants.add(summoned);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * groupSessionId, id, participants and responsible_employees are required, and every
     * participant and employee needs an id; a JSONException propagates to parseSummon. The dates
     * stay strings here, and the coordinates are NaN when missing.
     */
    public static Summon.SummonedGroupSessionParticipant parseSummonedGroupSessionParticipant(JSONObject jsonSummoned) throws JSONException {
        Summon.SummonedGroupSessionParticipant s = new Summon.SummonedGroupSessionParticipant();
        s.color = optString(jsonSummoned, "color");
        s.duration = optString(jsonSummoned, "duration");
        s.endDate = optString(jsonSummoned, "endDate");
        s.groupSessionId = jsonSummoned.getLong("groupSessionId");
        s.icon = optString(jsonSummoned, "icon");
        s.id = jsonSummoned.getLong("id");
        s.title = optString(jsonSummoned, "title");
        s.initialDate = optString(jsonSummoned, "initialDate");
        s.location = optString(jsonSummoned, "location");
        s.observations = optString(jsonSummoned, "observations");
        s.participantName = optString(jsonSummoned, "participantName");
        s.startTime = optString(jsonSummoned, "startTime");
        s.subtitle = optString(jsonSummoned, "subtitle");

        s.summon_latitude = jsonSummoned.optDouble("summon_latitude");
        s.summon_longitude = jsonSummoned.optDouble("summon_longitude");
        s.summon_url = optString(jsonSummoned, "summon_url");

        s.weekDay = optString(jsonSummoned, "weekDay");
        s.participants = new ArrayList<>();
        // Participants here carry only fullname and id, unlike the participants read in
        // parseSession.
        JSONArray jsonParticipants = jsonSummoned.getJSONArray("participants");
        for (int i = 0; i < jsonParticipants.length(); i++) {
            JSONObject jsonParticipant = jsonParticipants.getJSONObject(i);
            Summon.SummonedGroupSessionParticipant.Participant participant =
                    new Summon.SummonedGroupSessionParticipant.Participant();
            participant.fullname = optString(jsonParticipant, "fullname");
            participant.id = jsonParticipant.getLong("id");

            s.participants.add(participant);
        }

        s.responsibleEmployees = new ArrayList<>();
        JSONArray jsonResponsibleEmployees = jsonSummoned.getJSONArray("responsible_employees");
        for (int i = 0; i < jsonResponsibleEmployees.length(); i++) {
            JSONObject jsonResp = jsonResponsibleEmployees.getJSONObject(i);
            Summon.SummonedGroupSessionParticipant.ResponsibleEmployee responsibleEmployee =
                    new Summon.SummonedGroupSessionParticipant.ResponsibleEmployee();

            responsibleEmployee.fullname = optString(jsonResp, "fullname");
            responsibleEmployee.id = jsonResp.getLong("id");
            responsibleEmployee.category = optString(jsonResp, "category");
            responsibleEmployee.full_avatar_url = optString(jsonResp, "full_avatar_url");

            s.responsibleEmployees.add(responsibleEmployee);
        }

        return s;
    }

    /**
     * Maps the reply to a customer booking: booking details with user and penalty info, an
     * optional customer pass, and payment info with per-option pass details. Each top-level part
     * stays null when its object is missing, and booking.user is created whenever booking exists.
     */
    public static CustomerCreateBookingResponse parseCustomerCreateBookingResponse(JSONObject jsonResponse) {
        CustomerCreateBookingResponse bookingResponse = new CustomerCreateBookingResponse();
        JSONObject jsonBooking = jsonResponse.optJSONObject("booking");
        if (jsonBooking != null) {
            bookingResponse.booking = new CustomerCreateBookingResponse.Booking();
            bookingResponse.booking.link = optString(jsonBooking, "link");
            // booking.user is created even when user is absent, in which case its fields stay
            // unwritten.
            bookingResponse.booking.user = new CustomerCreateBookingResponse.Booking.User();
            JSONObject jsonUser = jsonBooking.optJSONObject("user");
            if (jsonUser != null) {
                bookingResponse.booking.user.id = jsonUser.optLong("id");
                bookingResponse.booking.user.name = optString(jsonUser, "name");
                bookingResponse.booking.user.email = optString(jsonUser, "email");
                bookingResponse.booking.user.phone = optString(jsonUser, "phone");
                bookingResponse.booking.user.avatar = optString(jsonUser, "avatar");
                bookingResponse.booking.user.short_name = optString(jsonUser, "short_name");
                bookingResponse.booking.user.logout_text = optString(jsonUser, "logout_text");
            }
            JSONObject jsonPenalize = jsonBooking.optJSONObject("penalize_info");
            if (jsonPenalize != null) {
                bookingResponse.booking.penalize_info = new CustomerCreateBookingResponse.Booking.PenalizeInfo();
                bookingResponse.booking.penalize_info.penalize = jsonPenalize.optBoolean("penalize");
                bookingResponse.booking.penalize_info.bonus_consumption = jsonPenalize.optBoolean("bonus_consumption");
                bookingResponse.booking.penalize_info.penalize = jsonPenalize.optBoolean("penalize");
                bookingResponse.booking.penalize_info.blocking_user_unit = optString(jsonPenalize, "blocking_user_unit");
            }
            // Start and end dates and hours are kept as strings, as sent; the ids below default to
            // 0.
            bookingResponse.booking.start_date = optString(jsonBooking, "start_date");
            bookingResponse.booking.start_hour = optString(jsonBooking, "start_hour");
            bookingResponse.booking.end_date = optString(jsonBooking, "end_date");
            bookingResponse.booking.end_hour = optString(jsonBooking, "end_hour");
            bookingResponse.booking.name = optString(jsonBooking, "name");
            bookingResponse.booking.email = optString(jsonBooking, "email");
            bookingResponse.booking.phone = optString(jsonBooking, "phone");
            bookingResponse.booking.comments = optString(jsonBooking, "comments");
            bookingResponse.booking.token = optString(jsonBooking, "token");
            bookingResponse.booking.id = jsonBooking.optLong("id");
            bookingResponse.booking.booking_configuration_id = jsonBooking.optLong("booking_configuration_id");
            bookingResponse.booking.event_session_id = jsonBooking.optLong("event_session_id");
            bookingResponse.booking.status = jsonBooking.optInt("status");
            bookingResponse.booking.order_id = jsonBooking.optLong("order_id");
            bookingResponse.booking.product_id = jsonBooking.optLong("product_id");
            bookingResponse.booking.employee_user_id = jsonBooking.optLong("employee_user_id");
        }
        JSONObject jsonPassCustomer = jsonResponse.optJSONObject("pass_customer");
        if (jsonPassCustomer != null) {
            bookingResponse.customerPass = parseCustomerPass(jsonPassCustomer);
        }
        JSONObject jsonPaymentInfo = jsonResponse.optJSONObject("payment_info");
        if (jsonPaymentInfo != null) {
            bookingResponse.payment_info = new PaymentInfo();
            bookingResponse.payment_info.pay_with_card_url = optString(jsonPaymentInfo, "pay_with_card_url");
            bookingResponse.payment_info.pay_with_card_and_save_url = optString(jsonPaymentInfo, "pay_with_card_and_save_url");
            bookingResponse.payment_info.payment_options = new ArrayList<>();
            JSONArray jsonPaymentOptions = jsonPaymentInfo.optJSONArray("payment_options");
            // payment_options is optional; each entry must be an object, and pass_info is read
            // only when it is one.
            if (jsonPaymentOptions != null) {
                for (int i = 0; i < jsonPaymentOptions.length(); i++) {
                    PaymentInfo.PaymentOption paymentOption = new PaymentInfo.PaymentOption();
                    JSONObject jsonPaymentOption = jsonPaymentOptions.optJSONObject(i);
                    paymentOption.value = optString(jsonPaymentOption, "value");
                    paymentOption.label = optString(jsonPaymentOption, "label");
                    paymentOption.type = optString(jsonPaymentOption, "type");
                    if (jsonPaymentOption.optJSONObject("pass_info") != null) {
                        JSONObject jsonPassInfo = jsonPaymentOption.optJSONObject("pass_info");
                        paymentOption.passInfo = new PaymentInfo.PaymentOption.PassInfo();
                        paymentOption.passInfo.units = jsonPassInfo.optInt("units");
                        paymentOption.passInfo.available = jsonPassInfo.optInt("available");
                        // expiration_date is parsed only when present; an unreadable value is
                        // printed and left unset.
                        if (optString(jsonPassInfo, "expiration_date") != null) {
                            try {
                                paymentOption.passInfo.expirationDate = parseDate(optString(jsonPassInfo, "expiration_date"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    bookingResponse.payment_info.payment_options.add(paymentOption);
                }
            }
            bookingResponse.payment_info.concept = optString(jsonPaymentInfo, "concept");
            // price is NaN when missing, while the booking and order ids default to 0.
            bookingResponse.payment_info.price = jsonPaymentInfo.optDouble("price");
            bookingResponse.payment_info.booking_id = jsonPaymentInfo.optLong("booking_id");
            bookingResponse.payment_info.order_id = jsonPaymentInfo.optLong("order_id");
        }
        return bookingResponse;
    }

    /**
     * Maps a booking for the customer's list; price and duration stay strings as sent. start and
     * end are read in GMT mode, and penalizeDateFull only when non-empty, with any unreadable date
     * printed and left unset.
     */
    public static CustomerBooking parseCustomerBooking(JSONObject jsonBooking) {
        CustomerBooking b = new CustomerBooking();
        b.id = jsonBooking.optLong("id");
        b.business_name = optString(jsonBooking, "business_name");
        b.image_url = optString(jsonBooking, "image_url");
        b.user_id = jsonBooking.optLong("user_id");
        b.employee_user_id = jsonBooking.optLong("employee_user_id");
        try {
            b.start = parseDate(optString(jsonBooking, "start"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            b.end = parseDate(optString(jsonBooking, "end"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        b.duration = optString(jsonBooking, "duration");
        b.price = optString(jsonBooking, "price");
        b.title = optString(jsonBooking, "title");
        b.type = optString(jsonBooking, "type");
        b.color = optString(jsonBooking, "color");
        b.penalize = jsonBooking.optBoolean("penalize");
        b.penalizeDate = optString(jsonBooking, "penalizeDate");
        b.penalizeTime = optString(jsonBooking, "penalizeTime");
        if (!TextUtils.isEmpty(optString(jsonBooking,"penalizeDateFull")))
            try {
                b.penalizeDateFull = parseDate(optString(jsonBooking,"penalizeDateFull"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        return b;
    }

}
