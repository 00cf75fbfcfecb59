/*
 * Holds a leave or absence request: a type string, a status code, the requesting user, a date
 * range, consumption counts, capability flags and documents. The is-methods test type against the
 * type constants, shortType turns the matching type into a short code, and equality and hashing
 * rest on the id alone. The user starts as a fresh object, and the counters and flags start at
 * zero or false.
 */
package es.ellarix.gymup.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Permission implements Serializable {

    /**
     * Only TYPE_PERSONAL_DAY is final. The other type strings are plain static fields, so the
     * is-methods compare against whatever value those fields hold at call time.
     */
    public static String TYPE_HOLIDAYS_REQUEST = "HolidaysRequest";
    public static final String TYPE_PERSONAL_DAY = "PersonalDay";
    public static String TYPE_PAID_LEAVE_PERMISSION = "PaidLeavePermission";
    public static String TYPE_TEMPORARY_INCAPACITATION = "TemporaryIncapacitation";
    public static String TYPE_EXTRA_HOURS_COMPENSATION = "ExtraHoursCompensation";
    public static String TYPE_BENEFIT = "Benefit";

    /**
     * These are values meant for status, which is a boxed Integer and may be null; no method in
     * this class reads status.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_REJECTED = 2;
    public static final int STATUS_CANCELLED = 3;

    public Integer id;
    public String type;
    public User user = new User();
    public String reportUrl;
    public Date from;
    public Date to;
    public Date requested;
    public Date authorizatedAt;
    public Integer status;
    public String requestReasons;
    public String reasons;
    public String authorizator;
    public int daysConsumedByPermission = 0;
    public float hoursConsumedByPermission = 0;
    public boolean requestedSubstitutions = false;
    public boolean permissionCanRequestSubstitutions = false;
    public boolean permissionCanGenerateReport = false;
    public boolean permissionAffectedTimetableSessionsCanBeRemoved = false;
    public String start;
    public String end;
    public List<Document> documents;
    public ExtraInfoSubtitle extraInfoSubtitle;
    public String affectedText;
    public Integer sessionsAffected;
    public Integer timetableSessionsAffected;

    /**
     * Runs the checks in a fixed order and returns at the first match. Benefit, an unknown type
     * and a null type all fall through to an empty string. For example, type "PaidLeavePermission"
     * fails the first three checks and returns "PLP".
     */
    public String shortType() {

        if (isTemporaryIncapacitation()) {
            return "TI";

        } else if (isHolidaysRequest()) {
            return "HR";

        } else if (isPersonalDayPermission()) {
            return "PD";

        } else if (isPaidLeavePermission()) {
            return "PLP";

        }  else if (isExtraHoursCompensation()) {
            return "EHC";

        } else {
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Permission)) return false;

        Permission that = (Permission) o;

        // Compares ids with equals, and two null ids count as equal.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Returns the id's hash, or 0 for a null id, matching equals.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Calls equals on the constant rather than on type, so a null type returns false instead of
     * throwing.
     */
    public boolean isHolidaysRequest() {
        return TYPE_HOLIDAYS_REQUEST.equals(type);
    }

    public boolean isPaidLeavePermission() {
        return TYPE_PAID_LEAVE_PERMISSION.equals(type);
    }

    public boolean isTemporaryIncapacitation() {
        return TYPE_TEMPORARY_INCAPACITATION.equals(type);
    }

    public boolean isExtraHoursCompensation() {
        return TYPE_EXTRA_HOURS_COMPENSATION.equals(type);
    }

    public boolean isBenefit() {
        return TYPE_BENEFIT.equals(type);
    }

    public boolean isPersonalDayPermission() {
        return TYPE_PERSONAL_DAY.equals(type);
    }

    public static class ExtraInfoSubtitle {
        public String icon;
        public String text;
    }
}
