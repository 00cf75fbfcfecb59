/*
 * Models one scheduled gym session as a mutable set of public fields. Slot holds per-slot copies
 * of the session fields. Bookings, Booking, BookingInfo and BookingWaitingListInfo hold booking
 * and attendance data, and Conflict holds scheduling problems. Identity rests only on the string
 * id: equals and hashCode compare it alone, and id() turns it into a number by stripping its
 * prefixes. findCancelRequestForUser walks the conflicts list to find the cancel request of a
 * pending substitution for one user. The employee and participant lists reuse the entry types
 * nested in Summon, so sessions and summonses share those shapes.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

    public int dayColor;
    public int dayLineColor;
    public Date start;
    public Date end;
    public String weekDay;
    public String startTime;
    public String duration;
    public String location;

    public String title;
    public String subtitle;
    public String color;
    public String type;
    public String icon;
    /**
     * Boxed and null by default, so it has three states: not set, true and false. Unboxing it
     * while it is still null throws NullPointerException.
     */
    public Boolean finishedStatus = null;
    public int monthDay;
    public String weekDayShort;
    public List<String> roles = new ArrayList<>();

    public String id;
    public int roomOrder;
    public String summon_location;
    public Double summon_latitude;
    public Double summon_longitude;

    public boolean summon;
    public String summon_url;
    /**
     * Starts as an empty Instructor rather than null, so reading it before it is filled gives that
     * empty object.
     */
    public Instructor instructor = new Instructor();
    public int target;

    public User user;
    /**
     * Both lists start empty and reuse the entry types nested in
     * Summon.SummonedGroupSessionParticipant.
     */
    public ArrayList<Summon.SummonedGroupSessionParticipant.ResponsibleEmployee> responsibleEmployees = new ArrayList<>();
    public ArrayList<Summon.SummonedGroupSessionParticipant.Participant> participants = new ArrayList<>();

    /**
     * Read by findCancelRequestForUser; when this list is empty, that method returns 0.
     */
    public List<Conflict> conflicts = new ArrayList<>();
    public List<Slot> slots = new ArrayList<>();

    public boolean isPtSession;
    public String autoPtClientName;
    public String autoPtLocationName;
    public Double autoPtPrice;
    public Booking booking;
    public Bookings bookings;
    public Integer attendance;

    public BookingInfo bookingInfo;
    public BookingWaitingListInfo bookingWaitingListInfo;
    public boolean has_related_booking;

    /**
     * Per-slot counterpart of the session fields. roomOrder, target and duration_in_minutes are
     * boxed here, so they can be null, while the Session fields of the same names default to 0.
     * monthDay is a String here but an int on Session.
     */
    public static class Slot{

        public boolean isPtSession = false;
        public Date start;
        public Date end;
        public Date real_start;
        public Date real_end;
        public Integer duration_in_minutes;

        public String weekDay;
        public String startTime;
        public String duration;
        public String monthDay;
        public String weekDayShort;
        public List<String> roles = new ArrayList<>();
        public String role_icon;
        public Integer role_id;

        /**
         * Unlike the Session lists of the same names, these two start as null, not empty, so
         * iterating them before they are set throws NullPointerException.
         */
        public ArrayList<Summon.SummonedGroupSessionParticipant.ResponsibleEmployee> responsibleEmployees;
        public ArrayList<Summon.SummonedGroupSessionParticipant.Participant> participants;
        public List<Conflict> conflicts = new ArrayList<>();

        public Integer roomOrder;
        public String location;
        public Double summon_latitude;
        public Double summon_longitude;

        public Integer target;
        public String color;
        public String title;
        public String subtitle;
        public String type;
        public String icon;
        public String id;
        public Integer ts_parent;
        public String specialName;

        public boolean summon;
        public String autoPtClientName;
        public String autoPtLocationName;
        public Double autoPtPrice;
        public Booking booking;
        public Bookings bookings;
        public Integer attendance;

        public BookingInfo bookingInfo;
        public BookingWaitingListInfo bookingWaitingListInfo;
        public boolean has_related_booking;

        public User user;

    }

    /**
     * Two sessions are equal when their ids are equal or when both ids are null; every other
     * field, slots and conflicts included, is ignored. The exact class check means an instance of
     * a subclass never equals a plain Session.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Session session = (Session) o;

        return id != null ? id.equals(session.id) : session.id == null;
    }

    /**
     * Hashes only the id, which keeps it consistent with equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    // Numeric part of the id, without its "ts_" / "es_" prefix
    public int id() {
        // Each replace removes every occurrence, not just a leading one: "ts_42" becomes "42" and
        // returns 42, and "es_7" returns 7. A null id throws NullPointerException, and any
        // remainder that is not a decimal integer throws NumberFormatException.
        return Integer.valueOf(this.id.replace("ts_", "").replace("es_", ""));
    }

    /**
     * The four counts are separate fields beside the data list; nothing here derives them from
     * data or keeps them in step with it.
     */
    public static class Bookings {
        public int size;
        public int checkInAbsenceSize;
        public int checkInOKSize;
        public int checkInLateSize;
        public Date minimum_pass_assistance_datetime;
        public List<Data> data = new ArrayList<>();

        public static class Data {
            public int id;
            public int status;
            public boolean selected;
            public CheckIn checkIn;
            public User user;

            public static class CheckIn {
                public int id = 0;
                public int status;
                public Date registrationDate;
            }
        }
    }

    public static class Booking {
        public Long id;
        public Date createdAt;
        public Date updatedAt;
        public Date dateStartHour;
        public Date dateEndHour;
        public int status;
    }

    public static class BookingInfo {
        public boolean available;
        public boolean loginRequired;
        public boolean passRequired;
        public boolean soldOut;
        public int placesTotal;
        public int placesBooked;
        public boolean hidePlaces;
        public boolean iHaveBooked;
        public boolean tooSoon;
    }

    public static class BookingWaitingListInfo {
        public boolean available;
        public boolean soldOut;
        public boolean iHaveBooked;
        public boolean tooSoon;
        public boolean tooLate;
    }


    /**
     * findCancelRequestForUser compares name against these constants with equals, so name must
     * match the string exactly, case included. level is an int that defaults to 0.
     */
    public static class Conflict {
        public String name;
        public String icon;

        public List<Data> data = new ArrayList<>();
        public int level;

        public final static String CONFLICT_TYPE_INCIDENT_PENDING = "incident_pending";
        public final static String CONFLICT_TYPE_INCIDENT_SOLVED = "incident_solved";
        public final static String CONFLICT_TYPE_INCIDENT_UNSOLVED = "incident_unsolved";
        public final static String CONFLICT_TYPE_INCIDENT_IN_PROGRESS = "incident_in_progress";

        public final static String CONFLICT_TYPE_SUBTITUTION_PENDING = "substitution_pending";
        public final static String CONFLICT_TYPE_SUBTITUTION_DONE = "substitution_done";
        public final static String CONFLICT_TYPE_SUBTITUTION_UNSOLVED = "substitution_unsolved";

        public final static String CONFLICT_TYPE_SESSION_UNSIGNED = "session_unsigned";
        public final static String CONFLICT_TYPE_SESSION_WITHOUT_ATTENDEES = "session_without_attendees";
        public final static String CONFLICT_TYPE_SESSION_NOT_FINISHED = "session_not_finished";
        public final static String CONFLICT_TYPE_SESSION_NOT_STARTED = "session_not_started";
        public final static String CONFLICT_TYPE_END_TIME_CONFLICT = "end_time_conflict";
        public final static String CONFLICT_TYPE_START_TIME_CONFLICT = "start_time_conflict";
        public final static String CONFLICT_TYPE_NO_INSTRUCTOR = "no_instructor";

        public final static String CONFLICT_TYPE_INCAPACITATION_PENDING = "incapacitation_pending";
        public final static String CONFLICT_TYPE_INCAPACITATION_SOLVED = "incapacitation_solved";
        public final static String CONFLICT_TYPE_INCAPACITATION_IN_PROGRESS = "incapacitation_in_progress";

        public final static String CONFLICT_TYPE_HOLIDAYS_PENDING = "holidays_pending";
        public final static String CONFLICT_TYPE_HOLIDAYS_SOLVED = "holidays_solved";
        public final static String CONFLICT_TYPE_HOLIDAYS_IN_PROGRESS = "holidays_in_progress";

        public final static String CONFLICT_TYPE_EHC_SOLVED = "extra_hours_compensation_solved";
        public final static String CONFLICT_TYPE_EHC_PENDING = "extra_hours_compensation_pending";
        public final static String CONFLICT_TYPE_EHC_IN_PROGRESS = "extra_hours_compensation_in_progress";

        public final static String CONFLICT_TYPE_PAID_LEAVE_PERMISSION_PENDING = "paid_leave_permission_pending";
        public final static String CONFLICT_TYPE_PAID_LEAVE_PERMISSION_SOLVED = "paid_leave_permission_solved";
        public final static String CONFLICT_TYPE_PAID_LEAVE_PERMISSION_IN_PROGRESS = "paid_leave_permission_in_progress";

        /**
         * Carries two person records, user and newUser, each with a name, an avatar URL and an id.
         * findCancelRequestForUser matches on userId and returns cancelRequestId.
         */
        public static class Data {
            public String user;
            public String userAvatarUrl;
            public int userId;

            public String newUser;
            public String newUserAvatarUrl;
            public int newUserId;

            public String conflictName;
            public int cancelRequestId;

        }
    }

    /**
     * Looks only at conflicts whose name equals CONFLICT_TYPE_SUBTITUTION_PENDING and returns the
     * cancelRequestId of an entry whose userId matches. If nothing matches, the result stays 0,
     * which looks the same as a match whose cancelRequestId is 0.
     */
    public int findCancelRequestForUser(int userIdMatch) {

        int cancelRequestId = 0;

        for (Conflict conflict : this.conflicts) {

            if (Conflict.CONFLICT_TYPE_SUBTITUTION_PENDING.equals(conflict.name)) {

                for (Conflict.Data data : conflict.data) {
                    if (data.userId == userIdMatch) {
                        cancelRequestId = data.cancelRequestId;
                        // This break leaves only the inner loop, so the outer loop goes on and a
                        // later pending-substitution conflict for the same user overwrites the
                        // value. Example: two such conflicts for user 5 with ids 11 and then 12
                        // give 12.
                        break;
                    }
                }
            }
        }

        return cancelRequestId;
    }
}
