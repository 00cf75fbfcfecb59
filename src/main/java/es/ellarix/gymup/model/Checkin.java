/*
 * Holds an employee's clock-in report: a header of monthly totals and an in-outs report split into
 * weeks, with each week holding dated entries that carry special-day info, icons for recorded
 * in-outs and form entries. To reach a value, walk from the header or from reports to data and
 * then to the inner lists. Most values are boxed or objects, so absent ones stay null; the title
 * defaults to an empty string, and the primitive forgotten flag defaults to false.
 */
package es.ellarix.gymup.model;

import java.util.Date;
import java.util.List;

public class Checkin {
    public User user;
    public InOutsReport inOutsReport;
    public Header header;


    /**
     * Monthly worked and expected hours, the hour balance and event-session counts up to now, all
     * nullable Integers.
     */
    public static class Header {
        public Integer thisMonthHours;
        public Integer thisMonthExpectedHours;
        public Integer balanceHours;
        public Integer userConductedEventSessionsToNow;
        public Integer userUnsignedEventSessionsToNow;
    }

    /**
     * pdfUrl and pdfIncompleteUrl link to report files, while total and validated are counts kept
     * beside the weekly reports.
     */
    public static class InOutsReport {
        public String pdfUrl;
        public String pdfIncompleteUrl;
        public Boolean showSignaturePad;
        public Integer total;
        public Integer validated;
        public List<Report> reports;


        /**
         * One week of the report: a label, recorded time already formatted as text, a session
         * count, an optional weekly summary and a list of Data entries, each with its own date.
         */
        public static class Report {
            public String week;
            public String recordedSecondsFormatted;
            public Integer conductedSessions;
            public InOutWeeklyReport inOutWeeklyReport;
            public List<Data> data;

            /**
             * status is a numeric code, and initialDate and finalDate give the summary's first and
             * last dates.
             */
            public static class InOutWeeklyReport {
                public Integer id;
                public Integer conductedSessions;
                public Integer status;
                public Date initialDate;
                public Date finalDate;
            }

            public static class Data {
                public Date date;
                public String absentType;
                public SpecialDaysInfo specialDaysInfo;
                public Integer inOutsSignedSessionsNumber;
                public Integer inOutsUnsignedSessionsNumber;
                public String inOutsTimeDataText;
                public List<InOutsIconsInfo> inOutsIconsInfo;
                public List<FormsData> formsData;

                /**
                 * title starts as an empty string rather than null.
                 */
                public static class InOutsIconsInfo {
                    public DeviceInfo deviceInfo;
                    public IncidentInfo incidentInfo;
                    public String title = "";


                    public static class DeviceInfo {
                        public DataPosition dataPosition;

                        /**
                         * Has the same in and out coordinates as CheckInsData.InOut, but forgotten
                         * is a primitive boolean here, so it defaults to false rather than null.
                         */
                        public static class DataPosition {
                            public Double latitudeIn;
                            public Double longitudeIn;
                            public Double latitudeOut;
                            public Double longitudeOut;
                            public Date datetimeIn;
                            public Date datetimeOut;
                            public Date timetableSessionEnd;
                            public boolean forgotten;
                        }

                        public String iconClass;
                        public String deviceName;
                        public String recordedOnAt;
                    }

                    /**
                     * Has the same icon, device and time text as DeviceInfo, plus popoverText1,
                     * but no position data.
                     */
                    public static class IncidentInfo {
                        public String iconClass;
                        public String deviceName;
                        public String recordedOnAt;
                        public String popoverText1;
                    }
                }

                public static class SpecialDaysInfo {
                    public String klass;
                    public String text;
                    public String textAbbr;
                }

                /**
                 * A day's form entry can carry an event session or a punch-in and punch-out pair;
                 * conflicts is a nullable Boolean.
                 */
                public static class FormsData {
                    public EventSession eventSession;
                    public String type;
                    public PunchInOut punchInOut;
                    public Date date;
                    public Boolean conflicts;

                    public static class PunchInOut {
                        public Date datetimeIn;
                        public Date datetimeOut;
                    }

                    /**
                     * Differs from CheckInsData.EventSession: this one carries color and title
                     * instead of signature fields.
                     */
                    public static class EventSession {
                        public Date date;
                        public Date dateEnd;
                        public String color;
                        public String title;
                    }
                }


            }
        }

    }

}
