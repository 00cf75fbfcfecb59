/*
 * Plain data holder for a timetable session: an id, two dates and a status string.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class TimetableSession {
        public Long id;
        public Date date;
        public Date dateEnd;
        public String status;
}
