/*
 * Check-in overview: per-employee CheckInsData, starting as an empty list, plus counts of
 * employees by state and of incidents, and a nullable punchInLimit.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class InOutsResponse {

    public List<CheckInsData> checkInsData = new ArrayList<>();
    public int workingEmployees;
    public int permissionEmployees;
    public int activityEmployees;
    public int inOutIncidents;
    public int lateArrivalEmployees;
    public int earlyLeaveEmployees;
    public int withoutActivityEmployees;
    public Long punchInLimit;
    public int outEmployees;
}
