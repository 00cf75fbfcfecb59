/*
 * One user's pay summary: session counts and durations, self-employed totals, hour balances by
 * cause, links to the invoice and payslip, and per-role breakdowns with info lines and alerts.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class Remuneration {
    public User user;
    public Integer sessionsInfoNumber;
    public Integer sessionsInfoDuration;
    public Integer sessionsInfoUnsignedEventSessions;
    public Integer contractProfile;
    public Double selfEmployedTotalWithoutTaxes;
    public Double selfEmployedDataTotalIva;
    public Double selfEmployedDataTotalIrpf;
    public Double totalPrice;
    public Double contractHoursPerWeek;
    public Double selfEmployedHours;
    public Double incapacitationHours;
    public Double paidLeavePermissionsHours;
    public Double holidaysHours;
    public Double holidaysRequestsHours;
    public String invoiceUrl;
    public String payslipUrl;
    /**
     * The three lists start empty rather than null, so they can be iterated right away.
     */
    public List<RoleInfo> roleInfos = new ArrayList<>();
    public List<RemunerationInfo> infos = new ArrayList<>();
    public List<RemunerationInfo> alerts = new ArrayList<>();
}
