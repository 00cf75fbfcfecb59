/*
 * Location point with signature and rating requirements and their current status.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class CheckPoint {
    public Long id;
    public Double latitude;
    public Double longitude;
    public Boolean signatureRequired;
    public Boolean ratingRequired;
    public Integer rating = 0;
    public Boolean signed = false;
    public Date createdAt;
    public Date updatedAt;

    /**
     * Complete when each requirement is met: a required signature needs signed, and a required
     * rating needs at least 1; e.g. with a rating required and a rating of 0, it returns false.
     */
    public boolean isCompleted() {
        return (!signatureRequired || signed) && (!ratingRequired || rating >= 1);
    }
}
