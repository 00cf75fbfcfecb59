/*
 * Bundles one employee's check-in picture: user, state, clock-in and clock-out pairs, worked time,
 * permissions and scheduled sessions. The user starts as an empty User, while the lists stay null
 * until set.
 */
package es.ellarix.gymup.model;

import java.util.Date;
import java.util.List;

public class CheckInsData {

    public User user = new User();

    public UserState state;
    public List<InOut> inOuts;
    public String inOutsMessage;
    public Date now;
    public Date nextIncorporation;
    public Date startWorking;
    public Date endWorking;
    public Long currentDayWorkedTime;
    public List<PermissionData> permissionsData;
    public List<EventSession> eventSessions;
    public List<TimetableSession> timetableSessions;

    /**
     * Coordinates are boxed Doubles for each end of the pair, so a missing in or out position
     * stays null; forgotten is likewise a nullable Boolean.
     */
    public static class InOut {
        public String type;
        public Date datetimeIn;
        public Date timetableSessionEnd;
        public Date datetimeOut;

        public Double latitudeIn;
        public Double longitudeIn;
        public Double latitudeOut;
        public Double longitudeOut;

        public Long timetableSessionId;

        public Boolean forgotten;
    }

    public static class PermissionData {
        public Date dateFrom;
        public Date dateTo;
        public String type;
    }

    public static class EventSession {
        public Date date;
        public Date dateEnd;
        /**
         * signature holds a Date rather than a flag, and signature_required is a nullable Boolean.
         */
        public Date signature;
        public Boolean signature_required;
    }

    public static class TimetableSession {
        public Long id;
        public Date date;
        public Date dateEnd;
        public String status;
    }


}
