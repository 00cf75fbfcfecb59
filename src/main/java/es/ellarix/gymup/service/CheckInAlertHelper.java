/*
 * Schedules check-in (IN) and check-out (OUT) reminder alarms from a list of working dates and
 * cancels them again. A server response passes through createAlerts. It first cancels every alarm
 * recorded in the previous stored lists, then saves the new "dates" and "dates_end" arrays to
 * default SharedPreferences and sets one alarm per future IN date and up to two per OUT date. Each
 * alarm is a broadcast PendingIntent to CheckInAlertReceiver. Its request code comes from the
 * alarm time in seconds, so creating and cancelling must compute the same id from the same date
 * and interval.
 */
package es.ellarix.gymup.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import es.ellarix.gymup.App;
import es.ellarix.gymup.io.HttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInAlertHelper {

    static final String TAG = "CheckInAlarmHelper";

    /**
     * Stored in the "type" extra of each alarm intent and handed back to CheckInAlertReceiver when
     * the alarm fires.
     */
    public static final String TYPE_IN = "IN";

    public static final String TYPE_OUT = "OUT";

    /**
     * Offsets are added to the parsed date's epoch milliseconds; both expressions here evaluate to
     * 0 ms, so IN and first OUT alarms fire exactly at the listed time.
     */
    public final static int REMINDER_IN_INTERVAL = 1000 * 60 * 0; // In milliseconds
    public final static int REMINDER_OUT_INTERVAL = 1000 * 60 * 0; // In milliseconds
    /**
     * 180000 ms; divided by 1000 it gives 180, which the OUT callers add to the id so the second
     * OUT alarm gets its own request code.
     */
    public final static int REMINDER_OUT2_INTERVAL = 1000 * 60 * 3; // In milliseconds

    /**
     * The date string is both parsed for the trigger time and carried in the intent extras.
     */
    public static void craeteAlarmIn(Context context, int id, String date) {
        createAlarm(context, id, date, TYPE_IN, REMINDER_IN_INTERVAL);
    }

    public static void craeteAlarmsOut(Context context, int id, String date) {
        createAlarm(context, id, date, TYPE_OUT, REMINDER_OUT_INTERVAL);
        // The second alarm's id is id + 180, matching what createAlerts derives from (time +
        // 180000) / 1000; with id 1700000000 the two alarms use 1700000000 and 1700000180.
        createAlarm(context, id + REMINDER_OUT2_INTERVAL / 1000, date, TYPE_OUT, REMINDER_OUT2_INTERVAL);
    }

    /**
     * Sets one wake-up alarm at the parsed date plus interval milliseconds; any exception,
     * including a ParseException from a malformed date, is printed and no alarm is set.
     */
    public static void createAlarm(Context context, int id, String date, String type, int interval) {
        try {
            Date dateTime = parseDate(date);
            PendingIntent pendingNotificationIntent = getPendingIntent(context, id, date, type);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // Cancelling first clears any alarm already registered under the same request code and
            // intent, so rescheduling a date replaces it rather than adding one.
            alarmManager.cancel(pendingNotificationIntent);

            // RTC_WAKEUP measures against wall-clock UTC time and wakes the device when it fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateTime.getTime() + interval, pendingNotificationIntent);

            Log.d(TAG, "Start Alarm " + date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses strings shaped like 2000-01-01T12:30:00.000Z; the Z is matched as a literal character
     * and the GMT zone makes the fields read as UTC. A string of any other shape throws
     * ParseException.
     */
    public static Date parseDate(String date) throws ParseException {
        // A new formatter per call means no formatter state is shared between callers on different
        // threads.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.parse(date);
    }

    /**
     * Builds the broadcast PendingIntent both creation and cancellation use; returns null if
     * construction throws.
     */
    private static PendingIntent getPendingIntent(Context context, int id, String date, String type) {
        PendingIntent result = null;
        try {
            Intent alarmIntent = new Intent(context, CheckInAlertReceiver.class);
            alarmIntent.setAction(context.getPackageName() + ".checkinalert");
            alarmIntent.putExtra("date", date);
            alarmIntent.putExtra("type", type);
            alarmIntent.putExtra("id", id);
            // Android matches PendingIntents on request code plus the intent's action and
            // component, not its extras, so cancelAlarm finds the alarm from the id alone.
            // Example: id 1700000000 gives request code 1700001000.
            result = PendingIntent.getBroadcast(context, id + 1000, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Rebuilds the same PendingIntent and cancels it; failures are swallowed silently.
     */
    public static void cancelAlarm(Context context, int id, String date, String type) {
        try {
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getPendingIntent(context, id, date, type));
            Log.d(TAG, "Cancel! " + id);
        } catch (Exception e) {
        }
    }

    /**
     * Only a successful response reaches createAlerts; on failure nothing is cancelled or
     * rescheduled, so existing alarms stay as they were.
     */
    public static void requestAndCreateCheckInOutAlerts(final Context context) {
        HttpClient httpClient = new HttpClient(new HttpClient.HttpClientListener() {
            @Override
            public boolean shouldAbort() {
                return false;
            }

            @Override
            public void requestDidStart() {
                // Nothing to do here...
            }

            @Override
            public void requestDidFinishOK(String response) {
                try {
                    CheckInAlertHelper.createAlerts(context, response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestDidFailed(String errorMessage) {

            }
        });
        httpClient.working_dates();
    }

    /**
     * Expects a JSON object with a boolean "success" and, when true, the arrays "dates" and
     * "dates_end"; a missing key throws JSONException to the caller.
     */
    public static void createAlerts(Context context, String response) throws JSONException {
        // If no context was given, use the application context.
        if (context == null) {
            context = App.getInstance().getApplicationContext();
        }
        // Must run before the stored lists are overwritten below, because removeAllAlerts reads
        // those old lists to know which request codes to cancel.
        removeAllAlerts(context);

        JSONObject json = new JSONObject(response);
        // Fill workingDates IN
        if (json.getBoolean("success")) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            JSONArray datesIn = json.getJSONArray("dates");

            // commit writes synchronously, so OnBootReceiver and removeAllAlerts see the new list
            // as soon as this returns.
            preferences.edit()
                    .putString("working_dates", datesIn.toString())
                    .commit();

            // Let's run over all workingDates and create an alarm for each one.
            for (int i = 0; i < datesIn.length(); i++) {
                try {
                    String itemDate = datesIn.getString(i);
                    Date dateTime = parseDate(itemDate);

                    // Only create alarms that are still in the future
                    if ((dateTime.getTime() + REMINDER_IN_INTERVAL) >= System.currentTimeMillis()) {
                        // The id is the trigger time in whole seconds: 1700000000123 ms plus 0
                        // gives 1700000000. intValue keeps only the low 32 bits of the long.
                        craeteAlarmIn(context, Long.valueOf((dateTime.getTime() + REMINDER_IN_INTERVAL) / 1000).intValue(), itemDate);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Let's save the dates_end
            JSONArray datesOut = json.getJSONArray("dates_end");
            // "dates" has already been saved and scheduled here, so a missing "dates_end" throws
            // after the IN alarms exist.
            preferences.edit().putString("working_dates_out", datesOut.toString()).commit();
            for (int i = 0; i < datesOut.length(); i++) {
                try {
                    String itemDate = datesOut.getString(i);
                    Date dateTime = parseDate(itemDate);

                    // Only create alarms that are still in the future
                    if ((dateTime.getTime() + REMINDER_OUT_INTERVAL) >= System.currentTimeMillis()) {
                        createAlarm(context, Long.valueOf((dateTime.getTime() + REMINDER_OUT_INTERVAL) / 1000).intValue(), itemDate, TYPE_OUT, REMINDER_OUT_INTERVAL);
                    }
                    // Checked separately, so three minutes after an end time only the second
                    // reminder is still scheduled.
                    if ((dateTime.getTime() + REMINDER_OUT2_INTERVAL) >= System.currentTimeMillis()) {
                        createAlarm(context, Long.valueOf((dateTime.getTime() + REMINDER_OUT2_INTERVAL) / 1000).intValue(), itemDate, TYPE_OUT, REMINDER_OUT2_INTERVAL);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same default SharedPreferences lists that createAlerts wrote; with no stored lists
     * it cancels nothing.
     */
    public static void removeAllAlerts(Context context) {
        if (context == null) {
            context = App.getInstance().getApplicationContext();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A malformed list jumps to the outer catch and leaves the remaining entries
            // uncancelled. A date that fails to parse is skipped.
            if (preferences.contains("working_dates")) {
                // First delete all pending checkin aleards, then add more.
                JSONArray entriesIn = new JSONArray(preferences.getString("working_dates", "[]"));
                Date dateTime;
                for (int i = 0; i < entriesIn.length(); i++) {
                    String itemDate = entriesIn.getString(i);
                    try {
                        dateTime = parseDate(itemDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    // The id must be derived exactly as at creation, seconds of time plus
                    // interval, or the cancel targets a different request code.
                    cancelAlarm(context,  Long.valueOf(((dateTime.getTime() + REMINDER_IN_INTERVAL) / 1000)).intValue(), CheckInAlertHelper.TYPE_IN, itemDate);
                }
            }

            if (preferences.contains("working_dates_out")) {
                // First delete all pending checkin aleards, then add more.
                JSONArray entriesOut = new JSONArray(preferences.getString("working_dates_out", "[]"));
                for (int i = 0; i < entriesOut.length(); i++) {
                    String itemDate = entriesOut.getString(i);
                    Date dateTime;
                    try {
                        dateTime = parseDate(itemDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        continue;
                    }
                    cancelAlarm(context,  Long.valueOf(((dateTime.getTime() + REMINDER_OUT_INTERVAL) / 1000)).intValue(), itemDate, CheckInAlertHelper.TYPE_OUT);
                    // Both OUT reminders are cancelled, at offsets 0 and 180 seconds, matching the
                    // two alarms createAlerts may have set.
                    cancelAlarm(context,  Long.valueOf(((dateTime.getTime() + REMINDER_OUT2_INTERVAL) / 1000)).intValue(), itemDate, CheckInAlertHelper.TYPE_OUT);
                }
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }
}
