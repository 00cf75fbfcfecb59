/*
 * Describes one replacement between a requester and a substitute, each with an ID and an avatar
 * URL. It also has a date, a colour and nested title and subtitle details.
 */
package es.ellarix.gymup.model;

import java.util.Date;

public class Replacement {
    public String replacementType;
    public ReplacementInfo replacementInfo;
    public ReplacementSubtitle replacementSubtitle;
    public String color;
    public Date date;
    public Integer replacementId;
    public String requesterAvatarUrl;
    public Integer requesterId;
    public String substituteAvatarUrl;
    public Integer substituteId;

    public static class ReplacementSubtitle {
        public String requester;
        public String subtitle;
        public String activityRole;
        public String additional;
    }

    public static class ReplacementInfo {
        public String title;
        /**
         * Boxed, so it may be null as well as true or false.
         */
        public Boolean dot;
        public String type;
    }
}
