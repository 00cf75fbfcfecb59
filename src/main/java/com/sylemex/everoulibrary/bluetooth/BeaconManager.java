/*
 * Scans for Bluetooth LE beacons of the devices that region triggers refer to, and fires those
 * triggers. start loads regions from UserManager, builds one scan filter per trigger whose action
 * device is in the given list, and schedules a low-power scan delivered through a PendingIntent to
 * BeaconDetectedReceiver. The receiver drops weak or stale results and posts the rest to a single
 * handler thread. There beaconDetected maps the beacon to a device and runs each executable
 * trigger of its location on a new thread through EverouManager.enableDevice. Status, detections,
 * executions and errors go to registered observers.
 */
package com.sylemex.everoulibrary.bluetooth;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.sylemex.everoulibrary.EverouManager;
import com.sylemex.everoulibrary.exceptions.FailedEnablingDeviceException;
import com.sylemex.everoulibrary.exceptions.GenerateBluetoothKeyException;
import com.sylemex.everoulibrary.exceptions.InitializationErrorException;
import com.sylemex.everoulibrary.managers.UserManager;
import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.Region;
import com.sylemex.everoulibrary.model.Trigger;
import com.sylemex.everoulibrary.model.User;
import com.sylemex.everoulibrary.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class BeaconManager implements BeaconManagerI, BeaconManagerSubject {
    /**
     * Added to the current UTC time by setLastExectution, so a trigger cannot fire again until
     * five seconds after it last succeeded.
     */
    private static final int TIMEOUT_CONTACT = 5;   // seconds
    private static final int TIMEOUT_CLOCKIN = 15;
    private static final int TIMEOUT_APPROACH = 120;
    private static final int TIMEOUT_ENTER = 300;
    private static final String TAG = "BeaconManager";
    /**
     * The receiver drops results whose RSSI is below -90 dBm; -95 is skipped and -85 is kept.
     */
    private static final int SCAN_DETECTION_LIMIT_DEFAULT = -90;

    private final Context context;
    private BluetoothLeScanner mLEScanner;
    private boolean mRunning;
    private ScanSettings settings;
    private final ArrayList<ScanFilter> mFilters;
    private PendingIntent pendingScan;
    private boolean mBeaconScanning;
    /**
     * Largest delay in nanoseconds seen between a result's timestamp and its receipt; it is only
     * ever raised, never reset.
     */
    private long maxBeaconDelay;

    /**
     * Minimum gap between two scan starts; enqueueStartBeaconsScanning delays a start by whatever
     * remains of it.
     */
    private static final long START_SCANNING_MIN_INTERVAL_MiLLIS = TimeUnit.SECONDS.toMillis(8);
    /**
     * A one-element array that serves both as the flag and as its lock; it is true while a start
     * runnable is queued.
     */
    private final Boolean[] startScanningBeaconsPending = new Boolean[]{false};
    /**
     * elapsedRealtime of the last start runnable; it is null before the first one runs.
     */
    private Long lastBeaconsStartScanEllapsed = null;
    private HandlerThread mHandlerThread = null;
    private final Object mHandlerLock = new Object();
    private Handler mHandler = null;

    private List<Region> regions;
    private List<Device> devices;
    private final ArrayList<BeaconManagerObserver> observers;
    /**
     * Uids of devices whose enableDevice call is still running.
     */
    private final Set<Object> enablingDevices = Collections.synchronizedSet(new HashSet<>());
    private final Object beaconScanningLock = new Object();
    private static final Object lockManager = new Object();
    private static BeaconManagerI instance = null;

    /**
     * Returns the interface type; the receiver casts it back to BeaconManager to reach its private
     * members.
     */
    public static BeaconManagerI getInstance(Context context) {
        synchronized (lockManager){
            if (instance == null) instance = new BeaconManager(context);
            return instance;
        }
    }

    private BeaconManager(Context context) {
        this.context = context.getApplicationContext();
        this.mFilters = new ArrayList<>();
        this.observers = new ArrayList<>();
    }

    @Override
    public synchronized boolean start(User user, List<Device> devices) {
        if (!mRunning) {
            BluetoothManager btMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btMgr == null) {
                // Returns false without changing state when the system has no Bluetooth service,
                // or when the adapter is missing or switched off.
                return false;
            }
            BluetoothAdapter btAdapt = btMgr.getAdapter();
            if (btAdapt == null || !btAdapt.isEnabled()) {
                return false;
            }
            mRunning = true;
            mLEScanner = btAdapt.getBluetoothLeScanner();
            settings = getScanSettings(context).build();
        }
        postBeaconDetectorStatus();
        try {
            // Regions are fetched from UserManager on every call; a UserManager failure is logged
            // and returns false.
            return scan(UserManager.getInstance(context).extendedRegions(user, null), devices);
        } catch (UserManager.InvalidApiKeyException | UserManager.UnknownErrorException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean stop() {
        if (mRunning) {
            // The scan is stopped first; destroying the handler then also discards any queued
            // start or detection runnables.
            stopBeaconScanning();
            destroyHandler();
            mRunning = false;
            postBeaconDetectorStatus();
            postDeviceList(null, null);
            return true;
        }
        return false;
    }

    /* BEACON SCANNING */
    private ScanSettings.Builder getScanSettings(Context context) {

        ScanSettings.Builder builder = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, every matching advertisement is reported, not only the first match.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothLeServiceBinder.Ble5PhyOption phy5Option = BluetoothLeServiceBinder.getBluetooth5PhysicalLayerOption(context);
            // Coded PHY and extended advertising are enabled only when the LE receive option
            // reported by BluetoothLeServiceBinder is the coded mask.
            if (phy5Option != null && phy5Option.rxPhy == BluetoothDevice.PHY_LE_CODED_MASK) {
                builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
                builder.setLegacy(false);
            }
        }

        return builder;
    }

    private boolean scan(List<Region> regions, List<Device> devices) {
        // Filters are rebuilt from scratch on each scan; regions and devices are kept for
        // beaconDetected and handleTrigger.
        mFilters.clear();
        this.regions = regions;
        this.devices = devices;
        List<ScanFilter> scanFilterList = buildScanFilters(regions, devices);
        enqueueStartBeaconsScanning(scanFilterList);
        postDeviceList(null, scanFilterList);
        return true;
    }

    private List<ScanFilter> buildScanFilters(List<Region> regions, List<Device> devices) {
        List<ScanFilter> list = new LinkedList<>();
        // A device referenced by several triggers gets one filter per trigger; a trigger whose
        // action device is not in the list adds nothing.
        for (Region region : regions) {
            if (region.triggers == null) continue;
            for (Trigger trigger : region.triggers) {
                devices.stream()
                       .filter(d -> d.uid.equals(trigger.action.deviceUid))
                       .findAny()
                       .ifPresent(d -> list.add(d.getScanFilter()));
            }
        }

        return list;
    }

    private void enqueueStartBeaconsScanning(List<ScanFilter> scanFilterList) {
        Handler handler = getHandler();
        if (handler == null) {
            Log.e(TAG, "Scan handler is null");
            return;
        }
        synchronized (startScanningBeaconsPending) {
            // If a start is already queued, this call returns without posting, so the queued
            // runnable keeps the filter list it was created with.
            if (startScanningBeaconsPending[0]) {
                Log.d(TAG, "Pending startBeaconScanning");
                return;
            } else {
                startScanningBeaconsPending[0] = true;
            }
        }

        long lastStartPost = lastBeaconsStartScanEllapsed != null ? lastBeaconsStartScanEllapsed : 0;
        long elapsedSinceLast = SystemClock.elapsedRealtime() - lastStartPost;
        // Example: if the last start ran 3000 ms ago, delay is 5000 ms; before any start
        // lastStartPost is 0, so the device uptime is used and the start usually runs at once.
        long delay = START_SCANNING_MIN_INTERVAL_MiLLIS - elapsedSinceLast;

        Runnable starts = () -> {
            Log.d(TAG, "Start runnable scanning");
            // The flag is cleared before scanning, so a request that arrives during the start
            // queues a new runnable.
            startScanningBeaconsPending[0] = false;
                startBeaconScanningInternal(scanFilterList);
                lastBeaconsStartScanEllapsed = SystemClock.elapsedRealtime();
        };

        if (delay > 0) {
            Log.d(TAG, "Delaying startBeaconScanningInternal " + delay + "ms");
            handler.postDelayed(starts, delay);
        } else {
            Log.d(TAG, "Execute post handler scan");
            handler.post(starts);
        }
    }

    private Handler getHandler() {
        synchronized (mHandlerLock) {
            if (mHandlerThread == null) {
                mHandlerThread = new HandlerThread("BEACON_DETECTOR_HANDLER");
                mHandlerThread.setDaemon(true);
                mHandlerThread.setPriority(Thread.MAX_PRIORITY);
                mHandlerThread.start();
            }
            if (mHandler == null) {
                mHandler = new Handler(mHandlerThread.getLooper());
            }
            return mHandler;
        }
    }

    private void destroyHandler() {
        synchronized (mHandlerLock) {
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }
    }

    private void startBeaconScanningInternal(List<ScanFilter> scanFilterList) {
        synchronized (beaconScanningLock) {
            // A null or empty list leaves any current scan running and returns.
            if (scanFilterList != null && !scanFilterList.isEmpty()) {
                // A running scan is stopped first so that only one PendingIntent scan is active.
                if (mBeaconScanning) stopBeaconScanning();

                if (pendingScan == null) {
                    Intent intent = new Intent(context, BeaconDetectedReceiver.class);
                    // Created once and reused; FLAG_MUTABLE lets the system add the scan results
                    // to the intent as extras.
                    pendingScan = PendingIntent.getBroadcast(context, 2212, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                }

                boolean success = false;
                try {
                    int result = mLEScanner.startScan(scanFilterList, settings, this.pendingScan);
                    Log.d(TAG, "Scan code result: " + result);
                    // 0 means the scan was started
                    success = result == 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!success) {
                    // On failure the filters and flags are reset, so mBeaconScanning stays false.
                    stopBeaconScanning();
                    return;
                }

                // mFilters holds only the filters of a scan that actually started.
                mFilters.clear();
                mFilters.addAll(scanFilterList);
                setBeaconScanning();
            }
        }
    }

    private void stopBeaconScanning() {
        synchronized (beaconScanningLock) {
            if (pendingScan != null) {
                Log.d(TAG, "Stop Oreo scan");
                try {
                    // Errors from stopScan are ignored so that the reset below always runs.
                    mLEScanner.stopScan(pendingScan);
                } catch (Exception ignored) {
                }
            }
            mFilters.clear();
            mBeaconScanning = false;
            // Clearing the pending flag lets the next enqueueStartBeaconsScanning call post again.
            startScanningBeaconsPending[0] = false;
        }
    }

    private void setBeaconScanning() {
        Log.d(TAG, "setBeaconScanning()");
        synchronized (beaconScanningLock) {
            for (ScanFilter filter : mFilters) {
                String address = filter.getDeviceAddress();
                // For filters without an address, four manufacturer-data bytes are logged as
                // upper-case hex instead.
                if (address == null) {
                    byte[] data = filter.getManufacturerData();
                    address = Util.toHexString(new byte[]{data[18], data[19], data[20], data[21]}).toUpperCase();
                    Log.d(TAG, "Scanning beacons of device " + address + " (by manufacturer data)");
                } else {
                    Log.d(TAG, "Scanning beacons of device " + address + " (by device address)");
                }
            }
            mBeaconScanning = true;
        }
    }

    private long getMaxBeaconDelay() {
        return maxBeaconDelay;
    }

    private void setMaxBeaconDelay(long delay) {
        this.maxBeaconDelay = delay;
    }

    private void enqueueBeaconDetected(ScanResult mResult) {
        // Detection work runs on the same handler thread as scan starts, so detections are handled
        // one at a time, in arrival order.
        BeaconDetectedRunnable beaconDetected = new BeaconDetectedRunnable(mResult);
        Handler h = getHandler();
        if (h != null) {
            h.post(beaconDetected);
        }
    }

    class BeaconDetectedRunnable implements Runnable {
        public ScanResult mResult;

        public BeaconDetectedRunnable(ScanResult result) {
            this.mResult = result;
        }

        @Override
        public void run() {
            beaconDetected(mResult);
        }
    }

    public static class BeaconDetectedReceiver extends BroadcastReceiver {
        /**
         * Ten seconds in nanoseconds; results older than this on arrival are discarded.
         */
        static final long MAX_BEACON_DELAY = TimeUnit.SECONDS.toNanos(10);

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
                ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                if (results == null) {
                    return;
                }
                for (ScanResult result : results) {
                    try {
                        // Weak results are skipped before any other work.
                        if (result.getRssi() < SCAN_DETECTION_LIMIT_DEFAULT) {
                            continue;
                        }
                        String address = result.getDevice().getAddress();
                        // Age of the result, measured on the elapsedRealtime nanosecond clock; a
                        // result stamped 12 s ago, for example, gives 12e9 ns and is discarded
                        // below.
                        long timestampDiff = SystemClock.elapsedRealtimeNanos() - result.getTimestampNanos();
                        // The system delivers results to this static receiver, so the singleton is
                        // looked up for each result.
                        BeaconManager manager = (BeaconManager)BeaconManager.getInstance(context);
                        if (timestampDiff > manager.getMaxBeaconDelay()) {
                            manager.setMaxBeaconDelay(timestampDiff);
                        }
                        if (timestampDiff >= MAX_BEACON_DELAY) {
                            Log.e(TAG, "Beacon discarded for device " + address + ". delay = " + TimeUnit.NANOSECONDS.toMillis(timestampDiff) + "ms");
                            continue;
                        } else {
                            manager.enqueueBeaconDetected(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void beaconDetected(ScanResult mResult) {
        // Results without a readable id are ignored.
        String bluetoothId = getDeviceBluetoothId(mResult);
        if (bluetoothId == null) return;

        Log.d(TAG, "BLE_ID: " + bluetoothId + " RSSI: " + mResult.getRssi());
        // Observers are told of every identified beacon, even one that matches no known device.
        postDeviceDetected(bluetoothId, mResult.getRssi());
        List<Device> currentDevices = devices.stream()
                .filter(d -> bluetoothId.equals(d.getBluetoothId()))
                .collect(Collectors.toList());
        if (currentDevices.isEmpty()) return;

        // Only the first device with this Bluetooth id is used.
        Device device = currentDevices.get(0);
        // The region used is the first whose location uid equals the device's location uid.
        regions.stream().filter(region -> device.locUid.equals(region.location.uid))
                .findFirst()
                .ifPresent(region -> {
                    if (region.triggers == null) return;
                    List<Trigger> triggers = Arrays.stream(region.triggers)
                        .filter(t -> t.localizationEvent.deviceUid.equals(device.uid))
                        .filter(this::isTriggerExecutable)
                        .collect(Collectors.toList());

                    for (Trigger trigger : triggers) {
                        if (trigger == null) continue;
                        if (trigger.action == null || trigger.action.deviceUid == null) continue;
                        if (trigger.localizationEvent.actionType == Trigger.LocalizationEvent.ACTION_TYPE_CONTACT) {
                            if (mResult.getRssi() < SCAN_DETECTION_LIMIT_DEFAULT) {
                                Log.e(TAG, "Invalid rssi!");
                                // This return leaves the lambda, so the remaining triggers of the
                                // region are skipped too.
                                return;
                            }
                        }
                        handleTrigger(trigger);
                    }
                });
    }

    private String getDeviceBluetoothId(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) return null;
        byte[] bytes = record.getBytes();
        // Records shorter than 29 bytes yield null; otherwise bytes 25 to 28 are returned as eight
        // upper-case hex characters.
        if (bytes == null || bytes.length < 29) return null;
        return Util.toHexString(new byte[]{bytes[25], bytes[26], bytes[27], bytes[28]}).toUpperCase();
    }

    private boolean isTriggerExecutable(Trigger trigger) {
        if (!trigger.enabled) return false;
        // lastExecution holds the earliest time of the next run, as set by setLastExectution; the
        // trigger runs only once that UTC time has passed.
        if (trigger.lastExecution != null && !trigger.lastExecution.isEmpty()) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("utc"));
                Calendar calFinish = Calendar.getInstance(TimeZone.getTimeZone("utc"));
                calFinish.setTime(format.parse(trigger.lastExecution));
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("utc"));
                return now.after(calFinish);
            } catch (ParseException e) {
                // A time that cannot be parsed does not block the trigger.
                return true;
            }
        } else {
            return true;
        }
    }

    private void handleTrigger(Trigger trigger) {
        devices.stream()
               .filter(d -> d.uid.equals(trigger.action.deviceUid))
               .findAny()
               .ifPresent(device -> {
                   // add returns false when this device uid is already being enabled, so
                   // overlapping detections start at most one thread per device.
                   if (!enablingDevices.add(device.uid)) return;
                   // Checked again after claiming the uid, because a run that has just finished
                   // may have moved lastExecution forward.
                   if (!isTriggerExecutable(trigger)) {
                       enablingDevices.remove(device.uid);
                       return;
                   }
                   // The enable runs on its own thread so that the handler thread can go on with
                   // other detections.
                   new Thread(() -> {
                       try {
                           EverouManager
                               .getInstance(context)
                               .enableDevice(device);
                           // The next allowed time is set only after success; a failure leaves the
                           // trigger eligible on the next detection.
                           setLastExectution(trigger);
                           postActionExecuted(device, trigger);
                       } catch (GenerateBluetoothKeyException | FailedEnablingDeviceException | InitializationErrorException e) {
                           postError(device, e.getMessage());
                       } finally {
                           // The uid is released whether enabling succeeded or failed.
                           enablingDevices.remove(device.uid);
                       }
                   }).start();
               });

    }

    private void setLastExectution(Trigger trigger) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("utc"));
        Calendar nextExcecution = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        nextExcecution.add(Calendar.SECOND, TIMEOUT_CONTACT);
        // Example: a success at 10:00:00 UTC stores 10:00:05 of the same day, which blocks the
        // trigger for five seconds.
        trigger.lastExecution = format.format(nextExcecution.getTime());
    }


    @Override
    public void registerObserver(BeaconManagerObserver o) {
        synchronized (observers) {
            // Duplicates are ignored, so each observer is notified once per event.
            if (!observers.contains(o)) observers.add(o);
        }
    }

    @Override
    public void removeObserver(BeaconManagerObserver o) {
        synchronized (observers) {
            observers.remove(o);
        }
    }

    private List<BeaconManagerObserver> snapshotObservers() {
        synchronized (observers) {
            // Callbacks run on a copy outside the lock, so an observer may register or remove
            // observers while it is being notified.
            return new ArrayList<>(observers);
        }
    }

    @Override
    public void postDeviceList(List<Device> devices, List<ScanFilter> filters) {
    }

    @Override
    public void postBeaconDetectorStatus() {
        for (BeaconManagerObserver observer : snapshotObservers()) {
            // Reports the current mRunning, so start reports true, and stop reports false after
            // clearing it.
            observer.updateStatus(mRunning);
        }
    }

    @Override
    public void postDeviceDetected(String bluetoothId, int rssi) {
        for (BeaconManagerObserver observer : snapshotObservers()) {
            observer.deviceDetected(bluetoothId, rssi);
        }
    }

    @Override
    public void postActionExecuted(Device device, Trigger trigger) {
        for (BeaconManagerObserver observer : snapshotObservers()) {
            observer.triggerActionExecuted(device, trigger);
        }
    }

    @Override
    public void postActionRetry(Device device, Trigger trigger) {}

    @Override
    public void postActionAsk(Device device, Trigger trigger) {}

    @Override
    public void postActionIgnored(Device device, Trigger trigger) {}

    @Override
    public void postErrorBarriersEntryNotAllowed(Device device) {}

    @Override
    public void postErrorNoSubscriptionConfigured(Device device) {}

    @Override
    public void postErrorNoClockinSubscriptionAdded(Device device) {}

    @Override
    public void postErrorNoReservation(Device device, Trigger trigger) {}

    @Override
    public void postError(Device device, String message) {
        for (BeaconManagerObserver observer : snapshotObservers()) {
            observer.error(device, message);
        }
    }

    @Override
    public void postClockinAction(Device device, String message) {}

}
