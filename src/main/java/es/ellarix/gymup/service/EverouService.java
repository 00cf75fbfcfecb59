/*
 * Runs as a foreground service that keeps the Everou library's beacon scanning alive. On creation
 * it shows an ongoing notification and listens for Bluetooth state changes. Each start command,
 * and each switch of Bluetooth to on while a user id is stored, queues initEverou on a single
 * background thread. That task initialises the library with the stored user's API key and, on
 * Android O and later, fetches the user's devices and starts the BeaconManager with this service
 * as observer. Destruction stops the executor and detaches from the BeaconManager on a separate
 * thread.
 */
package es.ellarix.gymup.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.sylemex.everoulibrary.EverouManager;
import com.sylemex.everoulibrary.bluetooth.BeaconManager;
import com.sylemex.everoulibrary.bluetooth.BeaconManagerI;
import com.sylemex.everoulibrary.bluetooth.BeaconManagerObserver;
import com.sylemex.everoulibrary.exceptions.InitializationErrorException;
import com.sylemex.everoulibrary.exceptions.InvalidAPIKeyException;
import com.sylemex.everoulibrary.exceptions.ObtainingDevicesErrorException;
import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.Trigger;
import com.sylemex.everoulibrary.model.User;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EverouService extends Service implements BeaconManagerObserver {

    public static final String TAG = "EVEROUSERVICE";
    /**
     * Set by getUserDevices and passed to beaconManager.start.
     */
    private ArrayList<Device> devices = null;
    /**
     * Set by initEverouLibrary; enableAutoMode relies on it being set before it starts scanning.
     */
    private User everouUser = null;
    private EverouManager everouManager = null;
    private BeaconManagerI beaconManager = null;
    /**
     * Mirrors the last status reported through updateStatus.
     */
    private boolean  scannerStatus = false;
    /**
     * A single thread runs queued initEverou tasks one after another, so repeated starts never
     * initialise the library concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Servicio creado");
        // startForeground must be called soon after a foreground service starts; notification id 1
        // keeps this ongoing notification separate from others.
        startForeground(1, createNotification());
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Must be matched by the unregisterReceiver call in onDestroy.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so each start re-initialises the library and restarts
        // scanning.
        initEverou();
        if (intent != null) Log.d(TAG, "START COMMAND" + intent.getAction());
        // With START_STICKY the system may recreate the service after killing it and call this
        // with a null intent, which the check above allows.
        return START_STICKY;

    }

    // Re-initialises Everou when Bluetooth is switched on and a user is logged in.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // A user id of 0 means nobody is logged in, so Bluetooth turning on then
                        // starts nothing.
                        if (SharedPreferencesHelper.getUserId() != 0) {
                            initEverou();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // shutdownNow interrupts a running init task and drops queued ones.
        executor.shutdownNow();
        disableAutoMode();
        Log.d(TAG, "Servicio destruido");

    }

    private void initEverou() {
        Handler handler = new Handler(Looper.getMainLooper());

        // Library initialisation and device fetching run off the main thread; only the error toast
        // is posted back to it.
        executor.execute(() -> {
            Exception exception = null;
            try {
                // Any exception here, such as an invalid API key, skips enableAutoMode and ends up
                // in the toast below.
                initEverouLibrary(getBaseContext(), SharedPreferencesHelper.getUser().everouApiKey);
                Log.d(TAG, "Everou inicializado correctamente");
                boolean results = enableAutoMode();
                Log.d(TAG, "Beacon enabled " + results);
            } catch (Exception e) {
                exception = e;
            }

            final Exception finalException = exception;
            // Toasts must be shown from the main looper, hence the post through the handler.
            handler.post(() -> {

                if (finalException != null) {
                    Toast.makeText(this, "Error iniciando everou: " + finalException.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });

        });
    }

    /**
     * Stores both the manager and the user in fields, which getUserDevices and enableAutoMode read
     * afterwards.
     */
    private User initEverouLibrary(Context context, String apiKey) throws InvalidAPIKeyException, InitializationErrorException {
        everouManager = EverouManager.getInstance(context);
        everouUser = everouManager.init(apiKey);
        return everouUser;
    }

    /**
     * Requires initEverouLibrary to have succeeded first, since it uses everouManager.
     */
    private ArrayList<Device> getUserDevices() throws InvalidAPIKeyException, ObtainingDevicesErrorException, InitializationErrorException {
        devices = everouManager.getDevices();
        return devices;
    }

    /**
     * Returns false below Android O without touching the library, and false when fetching devices
     * fails.
     */
    private boolean enableAutoMode() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            beaconManager = BeaconManager.getInstance(getBaseContext());
            // The observer is registered before devices are fetched, so it stays registered even
            // when this method returns false.
            beaconManager.registerObserver(this);
            try {
                // If fetching devices fails, scanning is not started and false is returned.
                devices = getUserDevices();
            } catch (InvalidAPIKeyException e) {
                e.printStackTrace();
                return false;
            } catch (ObtainingDevicesErrorException e) {
                e.printStackTrace();
                return false;
            } catch (InitializationErrorException e) {
                e.printStackTrace();
                return false;
            }
            // Needs the user from initEverouLibrary and the devices just fetched.
            beaconManager.start(everouUser, devices);
            return true;

        }
        else return false;
    }

    private void disableAutoMode() {
        // Runs on a plain thread because the executor was already shut down in onDestroy; a null
        // beaconManager, as below Android O, makes this do nothing.
        new Thread(() -> {
            BeaconManagerI manager = beaconManager;
            if (manager != null) {
                manager.removeObserver(this);
                manager.stop();
            }
        }).start();
    }


    /**EVEROU LIBRARY INTERFACE IMPLEMENTATION**/
    // Everou library callback.
    @Override
    public void updateStatus(boolean status) {
        if (status) {
            Log.i(TAG, "BeaconManagerObserver: Scan devices started");
        } else {
            Log.i(TAG, "BeaconManagerObserver: Scan devices stopped");
        }
        scannerStatus = status;
    }

    // Everou library callback.
    @Override
    public void deviceDetected(String bluetoothId, int rssi) {
        Log.i(TAG, "BeaconManagerObserver: Device " + bluetoothId + " detected");
    }

    // Everou library callback.
    @Override
    public void error(Device device, String error) {
        Log.i(TAG, "BeaconManagerObserver: " + error);
    }

    // Everou library callback.
    @Override
    public void triggerActionExecuted(Device device, Trigger trigger) {
        Log.i(TAG, "BeaconManagerObserver: Device " + device.desc + " opened");
    }
    /**EVEROU LIBRARY INTERFACE IMPLEMENTATION**/


    private Notification createNotification() {

        // The same channel id is passed to the builder below on Android O and later.
        String channelId = getString(R.string.everou_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = String.format(getString(R.string.background_service_working), getString(R.string.app_name));
            // IMPORTANCE_LOW keeps the ongoing service notification from making sound or peeking.
            NotificationChannel chan = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an existing
        // instance and clears activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this, channelId);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        // setPriority affects only devices below Android O; from O on the channel's low importance
        // decides how the notification behaves.
        return notificationBuilder.setContentTitle(
                String.format(getString(R.string.everou_notif_title), getString(R.string.app_name)))
                .setContentText(String.format(getString(R.string.everou_notif_content), getString(R.string.app_name)))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setTicker(getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service startable but not bindable.
        return null;
    }
}
