/*
 * Holds a serializable notification: a type string, display texts for list and modal views,
 * optional ids of related records, and fast-action buttons that each carry a confirm dialog.
 * Identity rests on the id alone, so notifications with the same id are equal and hash alike
 * whatever their other fields hold.
 */
package es.ellarix.gymup.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Notification implements Serializable {


    /**
     * These are values meant for notificationType, and nothing in this class validates that field
     * against them.
     */
    public static final String TYPE_CONTRACT_NOTIFICATION = "ContractNotification";
    public static final String TYPE_MESSAGE_NOTIFICATION = "MessageNotification";
    public static final String TYPE_PAYSLIP_NOTIFICATION = "PayslipNewNotification";
    public static final String TYPE_IN_OUT_WEEKLY_REPORTS_NOTIFICATION = "InOutWeeklyReportNotification";
    public static final String TYPE_ORDER_NOTIFICATION = "OrderNotification";

    public static final String TYPE_PENDING_SIGNATURE_DOCUMENT_NOTIFICATION = "PendingSignatureDocumentNotification";

    public static final String TYPE_PLP_NOTIFICATION = "PaidLeavePermissionNotification";

    public static final String TYPE_HOLIDAYS_REQUEST_NOTIFICATION = "HolidaysRequestNotification";
    public static final String TYPE_EHC_NOTIFICATION = "ExtraHoursCompensationNotification";
    public static final String TYPE_MULTICANCEL_REQUEST_NOTIFICATION = "MultiCancelRequestNotification";
    public static final String TYPE_REPLACEMENT_NOTIFICATION = "SubstitutionRequestNotification";

    public Integer id;
    public Date viewed;

    public String title;
    public String subtitle;
    public String dateSubtitle;
    public String notificationType;

    /**
     * The related-record ids are boxed Integers with no defaults, so any of them may be null.
     * Unboxing one without a check throws NullPointerException.
     */
    public Integer invoiceId;
    public Integer messageId;
    public Integer incidentId;
    public Date createdAt;
    public Integer substitutionRequestId;
    public Integer cancelRequestId;
    public Integer tsCancelRequestId;
    public Integer tsSubstitutionRequestId;
    public Integer eventSessionId;

    public Integer holidaysRequestId;
    public Integer paidLeavePermissionId;

    /**
     * Starts empty, so a notification with no buttons yields zero iterations instead of a null
     * failure.
     */
    public List<FastActionButton> fastActionButtons = new ArrayList<>();
    public String modalTitle;
    public String modalSubtitle;
    public String additionalSubtitle;
    public String modalSubtitleAdditional;
    public String modalIcon;
    public String listText;
    public String listIcon;
    public String avatarUrl;
    public String timeAgo;

    public String avatarOverlayIcon;
    public String avatarOverlayIconStatus;

    public Integer punchInOutIncidentId;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Notification)) return false;

        Notification that = (Notification) o;

        // Compares ids only, and two null ids count as equal. For example, ids 7 and 7 with
        // different titles give true.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals: it returns the id's hash, or 0 for a null id, so every
        // null-id notification shares one hash.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Serializable like the outer class, so buttons in the list can be written out with a
     * serialized notification. Each button starts with an empty, non-null confirm dialog.
     */
    public static class FastActionButton implements Serializable {
        public String title;
        public String url;
        public String type;

        public String targetAction;
        public String targetParams;

        public ConfirmDialog confirmDialog = new ConfirmDialog();

        public String buttonType;
    }

    /**
     * Holds only strings, all of them null until set.
     */
    public static class ConfirmDialog implements Serializable {
        public String textString;
        public String boldText;
        public String questionString;
        public String titleString;
        public String positiveActionTitle;
        public String negativeActionTitle;
    }
}
