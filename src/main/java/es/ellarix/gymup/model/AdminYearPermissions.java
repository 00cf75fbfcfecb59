/*
 * Groups one year's leave and absence figures into three parts: heading totals, figures for a
 * single selected user, and a list of Permission entries. Both holder parts start as empty
 * instances, so callers can set their fields at once without null checks, while the permissions
 * list stays null until it is assigned.
 */
package es.ellarix.gymup.model;

import java.util.List;

public class AdminYearPermissions {

    public HeadingInfo headingInfo = new HeadingInfo();
    public UserSelectedInfo userSelectedInfo = new UserSelectedInfo();
    public List<Permission> permissions;

    /**
     * Each heading category pairs an int count, which defaults to zero, with a nullable Integer
     * userInfo, which stays null where no per-user figure is set.
     */
    public static class HeadingInfo {

        public ExtraHoursCompensation extraHoursCompensation;
        public PaidLeavePermissions paidLeavePermissions;
        public PersonalDays personalDays;
        public TemporaryIncapacitations temporaryIncapacitations;
        public Holidays holidays;
        public boolean nonPastYear;

        public static class ExtraHoursCompensation {
            public int number;
            public Integer userInfo;
        }

        public static class PersonalDays {
            public int number;
            public Integer userInfo;
        }

        public static class PaidLeavePermissions {
            public int number;
            public Integer userInfo;
        }

        public static class TemporaryIncapacitations {
            public int number;
            public Integer userInfo;
        }

        public static class Holidays {
            public int number;
            public Integer userInfo;
        }
    }

    /**
     * Per-user figures: day counts are whole ints, while extra-hours compensation is a double so
     * it can hold fractional hours.
     */
    public static class UserSelectedInfo {
        public User user;
        public int paidLeavePermissionDays;
        public int socialSecurityBenefitsDays;
        public int temporaryIncapacitationDays;
        public double extraHoursCompensationHours;
        public UnusedPersonalDaysInfo unusedPersonalDaysInfo = new UnusedPersonalDaysInfo();
        public UnusedHolidaysInfo unusedHolidaysInfo = new UnusedHolidaysInfo();

        /**
         * Mixes String fields for year labels and day lists with int tallies, and every int here
         * is zero until filled.
         */
        public static class UnusedHolidaysInfo {

            public String previousYear;
            public String thisYear;
            public int unused;
            public int used;
            public String previousYearDays;
            public String thisYearDays;
            public int total;
            public int totalFromIitialBalance;
            public int totalByContract;
            public int usedFromInitialBalance;
            public int usedFromPrevYear;
            public int payedAtThisYearExpiredContracts;
        }

        public class UnusedPersonalDaysInfo {
            public int unused;
            public int used;
            public int total;
        }

    }

}
