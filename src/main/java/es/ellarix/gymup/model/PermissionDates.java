/*
 * Holds four lists of strings, one per absence kind, each null until assigned.
 */
package es.ellarix.gymup.model;

import java.util.List;

public class PermissionDates {

    public List<String> holidaysRequests;
    public List<String> paidLeavePermissions;
    public List<String> temporaryIncapacitations;
    public List<String> personalDays;
}
