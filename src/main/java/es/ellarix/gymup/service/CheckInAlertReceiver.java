/*
 * Handles the check-in alarms set by CheckInAlertHelper when they fire. Once the action string
 * matches, it cancels the fired alarm's PendingIntent. If the app is in the foreground it forwards
 * the type and date as a CHECKIN_ALERT broadcast for the UI; otherwise it posts a system
 * notification that opens MainActivity with the date.
 */
package es.ellarix.gymup.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.ellarix.gymup.App;
import es.ellarix.gymup.R;
import es.ellarix.gymup.ui.activities.MainActivity;

public class CheckInAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An intent with no id yields 0, which later makes createNotification skip the
        // notification.
        int id = intent.getIntExtra("id",0);

        // Only the package-prefixed action that CheckInAlertHelper puts on its alarm intents is
        // handled; any other broadcast is ignored.
        if ((context.getPackageName() + ".checkinalert").equals(action)) {
            // Frees the PendingIntent of the alarm that just fired, using the same id so the
            // request code matches.
            CheckInAlertHelper.cancelAlarm(context, id, intent.getStringExtra("date"), intent.getStringExtra("type"));
            if (App.getInstance().isAppOnForeground(context)) {
                // setPackage restricts delivery of the system broadcast to receivers inside this
                // app.
                Intent intentAlert = new Intent(context.getPackageName() + ".CHECKIN_ALERT");
                intentAlert.setPackage(context.getPackageName());
                Log.d("CheckInAlertReceiver", context.getPackageName() + ".CHECKIN_ALERT");
                intentAlert.putExtra("title", context.getString(R.string.checkin_notification_text));
                intentAlert.putExtra("type", intent.getStringExtra("type"));
                intentAlert.putExtra("date", intent.getStringExtra("date"));
                // The alert goes out both in-process, through LocalBroadcastManager, and as a
                // broadcast limited to this app's package with the same intent.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentAlert);
                context.sendBroadcast(intentAlert);
            } else {
                Log.d("CheckInAlertReceiver", "Crea notificación estado");
                // The App is closed or in background. SHOW NOTIFICATION.
                createNotification(context, id, intent.getStringExtra("date"), intent.getStringExtra("type"));
            }
        }
    }

    /**
     * Posts the check-in notification when id is positive; otherwise it only cancels the alarm for
     * that id.
     */
    private void createNotification(Context context, int id, String date, String type) {
        if ( id > 0 ) {
            int REQUEST_CODE = 0;
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("checkin", true);
            intent.putExtra("date", date);
            // Request code 0 is shared by every check-in notification, so FLAG_UPDATE_CURRENT
            // replaces the date extra of any earlier pending one; FLAG_ONE_SHOT lets it be used
            // only once.
            PendingIntent pIntent = PendingIntent.getActivity(context,
                    REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String appName = context.getString(R.string.app_name);
            String temp_description = context.getString(R.string.app_name);
            // Channels exist only from Android O; recreating one with the same id on each call
            // leaves the existing channel in place, updating only its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_MAX; // This is important!!!
                NotificationChannel mChannel = new NotificationChannel("my_channel_01", appName, importance);
                // Configure the notification channel.
                mChannel.setDescription(temp_description);
                mChannel.setShowBadge(true);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The builder names the same channel id created above, which Android O and later
            // require for the notification to be shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01")
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setLargeIcon(getBitmapFromDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher_round)))
                    .setContentTitle(context.getString(R.string.check_in_notification_title))
                    .setContentText(context.getString(R.string.checkin_notification_text))
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.checkin_notification_text)))
                    .setAutoCancel(true)  // hides the notification after its been selected
                    .setSound(sound)
                    .setNumber(1)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setContentIntent(pIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed notification id of 0 means each new check-in notification replaces the
            // previous one instead of stacking.
            notificationManager.notify(0, builder.build());
        } else {
            try {
                // Something went wrong, cancel and remove this alarm.
                CheckInAlertHelper.cancelAlarm(context, id, date, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Renders the drawable into an ARGB_8888 bitmap at its intrinsic size, so the large icon
     * matches the resource's natural dimensions.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
