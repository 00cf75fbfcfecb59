/*
 * Groups one user's yearly leave figures. Holidays and personal days each have a total, used and
 * unused count. Social security benefits, temporary incapacitation and paid leave have day counts.
 * Extra hours are split into used and unused, and a list of Permission entries follows. Every
 * numeric field is boxed, so any of them may be null if it was not filled.
 */
package es.ellarix.gymup.model;

import java.util.List;

public class YearPermissions {
    public User user;
    public AvailableHolidays availableHolidays;
    public AvailablePersonalDays availablePersonalDays;
    public Integer socialSecurityBenefitsDays;
    public Integer temporaryIncapacitationDays;
    public Integer paidLeavePermissionDays;
    public AvailableExtraHours availableExtraHours;
    public List<Permission> permissions;


    public static class AvailableHolidays {
        public Integer total;
        public Integer used;
        public Integer unused;
    }



    public static class AvailablePersonalDays {
        public Integer total;
        public Integer used;
        public Integer unused;
    }


    /**
     * Uses Float, so hours can be fractional, and unlike the two day counters it has no total
     * field.
     */
    public static class AvailableExtraHours {
        public Float used;
        public Float unused;
    }



}
