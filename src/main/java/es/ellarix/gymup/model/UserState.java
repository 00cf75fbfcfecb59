/*
 * Holds a user state string and the last punch-in/out record, which has an id and a timestamp.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class UserState {
    public String value;
    public PunchInOut lastPunchInOut;

    public static class PunchInOut {
        public Long id;
        public Date datetime;
    }

    
}
