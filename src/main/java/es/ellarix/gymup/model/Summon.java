/*
 * Describes a summons: a title and a list of summoned group-session participant entries. Each
 * entry carries schedule text, location coordinates and display fields, plus two nested lists of
 * responsible employees and participants. Session and Session.Slot use these nested entry types
 * for their own employee and participant lists. Lists start empty; every other field is a plain
 * public value filled from outside.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;

public class Summon {

    public String title;

    public List<SummonedGroupSessionParticipant> summonedGroupSessionParticipants = new ArrayList();

    public static class SummonedGroupSessionParticipant {

        public Long id;
        public String participantName;
        public String observations;
        public String startTime;
        public String duration;
        public String location;
        public String weekDay;
        public String initialDate;
        public String endDate;
        public Long groupSessionId;
        public String color;
        public String subtitle;
        public String summon_url;
        public Double summon_latitude;
        public Double summon_longitude;
        public String icon;

        public String title;

        public List<ResponsibleEmployee> responsibleEmployees = new ArrayList();
        public List<Participant> participants = new ArrayList();


        public static class ResponsibleEmployee {
            public Long id;
            public String fullname;
            public String category;
            public String full_avatar_url;
        }

        public static class Participant {
            public Long id;
            public String fullname;
            public String category;
            public String full_avatar_url;
            public Long group_member_id;
            public Long group_session_participant_id;
            public boolean attendee;
            public boolean delay;
            public boolean selected;
        }
    }





}
