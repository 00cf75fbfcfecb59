package com.sylemex.everoulibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylemex.everoulibrary.model.BleOrderS;
import com.sylemex.everoulibrary.utils.Util;

import java.util.List;
import java.util.UUID;

/** An object of this class manages the full BLE connection execution
 * (connect, services discover, read and write, read features ... ).
 * It manages automatically timeouts with ActionTimeout, CurrentTryTimeout and TotalTimeout.
 * Customized paramerts can be set through the xxx_MILLIS objects.
 * If something goes bad, an attempt to try again (by reusing the current Gatt object or creating a new one)
 * will be done if the close reason is retryable and if the retries counter is greater than zero.
 */


public class SentioBluetoothConnection extends BluetoothGattCallback {

    // public object values
    public static final String ACTION_UNKNOWN_ERROR = "SentioBluetoothConnection.ACTION_UNKNOWN_ERROR";
    public static final String ACTION_INVALID_PARAMS = "SentioBluetoothConnection.ACTION_INVALID_PARAMS";

    public static final String CONNECTION_STATE_UPDATED_BROADCAST = "SentioBluetoothConnection.CONNECTION_STATE_UPDATED";

    public static final boolean DEFAULT_AUTOCONNECT = false;
    public static final long DEFAULT_ACTION_TIMEOUT = 5000;
    /**
     * 0 disables the current-try timeout by default. Only the 5 s action and 10 s total timeouts
     * run.
     */
    public static final long DEFAULT_CONNECTION_TRY_TIMEOUT = 0;
    public static final long DEFAULT_CONNECTION_TRY_TIMEOUT_MAX = 0;
    public static final long DEFAULT_CONNECTION_TOTAL_TIMEOUT = 10*1000;
    public static final int DEFAULT_RETRIES = 10;
    public static final double TRY_TIMEOUT_INCREMENT_FACTOR_ON_RETRY = 0.0; // 0 for no increment
    public static final boolean DEFAULT_REUSE_GATT_OBJECT = false;
    public static final boolean DEFAULT_SKIP_SERVICES_DISCOVERY = false;
    public static final boolean DEFAULT_REQUIRE_LISTENING_RECEIVERS = true;

    // the time to wait before executing a retry: the real time will be a value between MIN and MAX
    // (shorter from Android 8 on)
    private static final long MIN_WAIT_BEFORE_RETRY_INTERVAL_MIN = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 400 : 150;
    private static final long MIN_WAIT_BEFORE_RETRY_INTERVAL_MAX = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 400 : 150;

    // Log Tags
    private static final String CONN_TAG = "BLE_CONNECTION";
    private static final String TIMEOUT_TAG = "BLE_CONN_TIMEOUT";

    /**
     * isConnectedToDevice means a link exists and end() must call disconnect(). mustBeDisconnected
     * means end() must tear something down. CONNECTING has only the latter.
     */
    public enum CONNECTION_STATE {
        UNKNOWN(false, false),
        DISCONNECTED(false, false),
        CONNECTING(false, true),
        CONNECTED(true, true),
        DISCOVERING_SERVICES(true, true),
        CACHING_SERVICES(true, true),
        SERVICES_DISCOVERED(true, true),
        SETTING_MTU(true, true),
        MTU_SET(true, true),
        ENDING(false, false),
        END(false, false);

        private boolean isConnectedToDevice;
        private boolean mustBeDisconnected;

        CONNECTION_STATE(boolean isConnectedToDevice, boolean mustBeDisconnected) {
            this.isConnectedToDevice = isConnectedToDevice;
            this.mustBeDisconnected = mustBeDisconnected;
        }

        public boolean isConnectedToDevice() {
            return isConnectedToDevice;
        }

        public boolean mustBeDisconnected() {
            return mustBeDisconnected;
        }
    }


    public enum CONN_TIMEOUT_TYPE {
        // the length of timeouts can be modified by the XXX_MILLIS objects (put 0 to disable)
        ACTION, // single BLE operation like write(), connect(), etc
        CURRENT_TRY, // current connect()
        TOTAL //entire connection process
    }

    /**
     * forceClose closes the Gatt on disconnect even when reuse is enabled. Only MANUAL and
     * RECONNECT keep it.
     */
    public enum CLOSE_REASON {
        UNKNOWN(true, true),
        ACTION_TIMEOUT(true, true),
        CURRENT_TRY_TIMEOUT(true, true),
        TOTAL_TIMEOUT(false, true), //max number of retries (if used) and total timeout are a prevention to have too many nested open connections
        BLE_ERROR(true, true),
        NO_RECEIVERS_ERROR(false, true),
        MANUAL(false, false),
        RECONNECT(true, false),
        MAX_CONNECTIONS_REACHED(false, true)
        ;

        private boolean canBeRetried;
        private boolean forceClose;

        CLOSE_REASON(boolean canBeRetried, boolean forceClose) {
            this.canBeRetried = canBeRetried;
            this.forceClose = forceClose;
        }

        public boolean canBeRetried() {
            return canBeRetried;
        }

        public boolean forceClose() {
            return forceClose;
        }
    }

    // Each value tells if the status issue is worth to a retry feature or not
    public enum BLE_STATUS {
        /**
         * SUCCESS is retryable so a clean status-0 disconnect does not by itself block a retry.
         * The close reason decides.
         */
        SUCCESS(0, true),
        TIMEOUT(8, true),
        REMOTE_USER_TERMINATED_CONNECTION(19, false),
        CONNECTION_ERROR(22, true),
        INSTANT_PASSED(40, true), // the central sent the PARAM_UPDATE event too late because the connection parameters were already fully applied
        OTHER_ERROR(133, true), // generic error
        CMD_STARTED(134, true),
        MAX_CONNECTIONS_REACHED(257, false),
        UNKNOWN(255, false); // a not identified error

        private int statusCode;
        private boolean canBeRetried;

        BLE_STATUS(int statusCode, boolean canBeRetried) {
            this.statusCode = statusCode;
            this.canBeRetried = canBeRetried;
        }

        private int getStatusCode() {
            return statusCode;
        }

        private boolean canBeRetried() {
            return canBeRetried;
        }

        /**
         * Linear search over the constants. Any code not listed, including 255 itself, maps to
         * UNKNOWN, which is not retryable.
         */
        public static BLE_STATUS getByStatusCode(int statusCode) {
            for (BLE_STATUS v : values()){
                if(v.getStatusCode() == statusCode)
                    return v;
            }
            return UNKNOWN;
        }
    }


    // the current connection state
    protected CONNECTION_STATE mConnectionState;
    protected Object mConnectionStateLock = new Object();

    // the last reason the connection has been closed
    protected CLOSE_REASON mCloseReason;

    // common context
    protected Context mContext;

    // local broadcast manager
    protected LocalBroadcastManager lbm;

    protected String mCurrentActionUid; // Unique identifier of the command or action running now (why the connection was established)
    protected BluetoothManager mBluetoothManager; // gatt service manager
    protected BluetoothAdapter mBluetoothAdapter; // the adapter of the BPM
    protected BluetoothDevice mDevice; // the remote device
    protected boolean mConnected = false; // true if a connection to the gatt server is established
    protected Handler mConnectionHandler; // the handler dedicated to managing connection operations (scan, connect, disconnect)
    protected Handler mEventsHandler; // the handler dedicated to managing events (notifications, callbacks ...)

    protected boolean mAutoConnect = DEFAULT_AUTOCONNECT;

    /** The maximum number of retries remaining. This is decremented by retry() */
    protected int mRetriesRemaining;

    protected long mActionTimeoutMillis; // the maximum time between 2 phases of a single command or action
    protected long mCurrentTryTimeoutMillis; // the time between a connect and a disconnect command in case of failure
    protected long mTotalTimeoutMillis; // the total amount of time regardless the number of individual timeouts and retries

    // reuse a previously allocated GATT object if possible
    protected boolean mReuseGattObject = DEFAULT_REUSE_GATT_OBJECT;
    protected boolean mSkipServicesDiscovery = DEFAULT_SKIP_SERVICES_DISCOVERY;
    protected boolean mRequireListeningReceivers;

    // GATT client
    protected volatile BluetoothGatt mBluetoothGatt = null;
    protected Object mBluetoothGattLock = new Object();

    // the last GATT state received, used to ignore a repeated connected state
    protected int mPrevGattState = BluetoothProfile.STATE_DISCONNECTED;

    // The connection TimeoutTask objects
    protected TimeoutTask mCurrentTryTimeoutTask;
    protected TimeoutTask mTotalTimeoutTask;
    protected TimeoutTask mActionTimeoutTask;

    // lock for the timeout operations
    private Object mTimeoutLock = new Object();


    /** Constructor to be used when using the Bluetooth device address and not the Bluetooth device object.
     * When a bluetooth device object is available, this is preferred to obtain the device.
     * */
    public SentioBluetoothConnection(Context context, String deviceAddress, boolean reuseGattObject, boolean skipServicesDiscovery, boolean requireListeningReceivers, Handler connectionHandler, Handler eventsHandler) throws DeviceException, ParametersException, BluetoothNotAvailableException {
        if(context == null)
            throw new ParametersException("context is null");
        if(deviceAddress == null)
            throw new ParametersException("deviceAddress is null");
        if(connectionHandler == null)
            throw new ParametersException("connection handler is null");
        if(eventsHandler == null)
            throw new ParametersException("events handler is null");

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null)
            throw new BluetoothNotAvailableException("Cannot obtain bluetooth manager from context");

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
            throw new BluetoothNotAvailableException("Cannot obtain bluetooth adapter from manager");

        // getRemoteDevice throws IllegalArgumentException for a malformed address, so that case
        // does not reach DeviceException.
        mDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        if (mDevice == null) {
            throw new DeviceException("Cannot get remote device with address " + deviceAddress);
        }

        mContext = context;
        mConnectionState = CONNECTION_STATE.DISCONNECTED;
        mCloseReason = CLOSE_REASON.UNKNOWN;

        mBluetoothGatt = null;
        mReuseGattObject = reuseGattObject;
        mSkipServicesDiscovery = skipServicesDiscovery;
        mRequireListeningReceivers = requireListeningReceivers;
        mConnectionHandler = connectionHandler;
        mEventsHandler = eventsHandler;

        mCurrentTryTimeoutTask = null;
        mTotalTimeoutTask = null;
        mActionTimeoutTask = null;

        lbm = LocalBroadcastManager.getInstance(mContext);
    }

    /** Constructor to be used when a bluetooth device object is available. This is preferred to obtain the device.
     * When using the bluetooth device address, use the other constructor.
     * */
    public SentioBluetoothConnection(Context context, BluetoothDevice btDevice, boolean reuseGattObject, boolean skipServicesDiscovery, boolean requireListeningReceivers, Handler connectionHandler, Handler eventsHandler) throws ParametersException, BluetoothNotAvailableException {
        if(context == null)
            throw new ParametersException("context is null");
        if(btDevice == null)
            throw new ParametersException("btDevice is null");
        if(connectionHandler == null)
            throw new ParametersException("connection handler is null");
        if(eventsHandler == null)
            throw new ParametersException("events handler is null");

        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null)
            throw new BluetoothNotAvailableException("Cannot obtain bluetooth manager from context");

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
            throw new BluetoothNotAvailableException("Cannot obtain bluetooth adapter from manager");

        mDevice = btDevice;

        mContext = context;
        mConnectionState = CONNECTION_STATE.DISCONNECTED;
        mCloseReason = CLOSE_REASON.UNKNOWN;

        mBluetoothGatt = null;
        mReuseGattObject = reuseGattObject;
        mSkipServicesDiscovery = skipServicesDiscovery;
        mRequireListeningReceivers = requireListeningReceivers;
        mConnectionHandler = connectionHandler;
        mEventsHandler = eventsHandler;

        mCurrentTryTimeoutTask = null;
        mTotalTimeoutTask = null;
        mActionTimeoutTask = null;

        lbm = LocalBroadcastManager.getInstance(mContext);
    }

    /** Constructor to be used when using the Bluetooth device address and not the Bluetooth device object.
     * When a bluetooth device object is available, this is preferred to obtain the device.
     * */
    public SentioBluetoothConnection(Context context, String deviceAddress, Handler connectionHandler, Handler eventsHandler) throws DeviceException, ParametersException, BluetoothNotAvailableException {
        this(context, deviceAddress, DEFAULT_REUSE_GATT_OBJECT, DEFAULT_SKIP_SERVICES_DISCOVERY, DEFAULT_REQUIRE_LISTENING_RECEIVERS, connectionHandler, eventsHandler);
    }

    /** Constructor to be used when a bluetooth device object is available. This is preferred to obtain the device.
     * When using the bluetooth device address, use the other constructor.
     * */
    public SentioBluetoothConnection(Context context, BluetoothDevice btDevice, Handler connectionHandler, Handler eventsHandler) throws ParametersException, BluetoothNotAvailableException {
        this(context, btDevice, DEFAULT_REUSE_GATT_OBJECT, DEFAULT_SKIP_SERVICES_DISCOVERY, DEFAULT_REQUIRE_LISTENING_RECEIVERS, connectionHandler, eventsHandler);
    }

    /** Requests the connection to the gatt server on the remote device.
     *
     */
    public boolean connect(String actionUid)
    {
        return connect(actionUid, DEFAULT_AUTOCONNECT, DEFAULT_RETRIES, DEFAULT_ACTION_TIMEOUT, DEFAULT_CONNECTION_TRY_TIMEOUT, DEFAULT_CONNECTION_TOTAL_TIMEOUT);
    }

    /** Requests the connection to the gatt server on the remote device.
     *
     * @param actionUid Target actionUid to which send the notification
     * @param autoConnect 	Whether to directly connect to the remote device (false)
     *                      or to automatically connect as soon as the remote
     *                      device becomes available (true)
     *                      NB: setting true does not trigger automatically services discovery
     * @param retriesRemaining 	Number of retries remaining in case of failure
     * @param actionTimeoutMillis maximum time between 2 phases of a single command or action
     * @param currentTryTimeoutMillis time between a connect and a disconnect command in case of failure
     * @param totalTimeoutMillis total ammount of time regardless the number of individual timeouts and retries
     * @return true if the connection has been initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(String actionUid, boolean autoConnect, int retriesRemaining, long actionTimeoutMillis, long currentTryTimeoutMillis, long totalTimeoutMillis)
    {
        // A null uid changes nothing and starts no timeout.
        if(actionUid == null)
            return false;

        mAutoConnect = autoConnect;
        mCurrentActionUid = actionUid;

        mRetriesRemaining = retriesRemaining;

        mActionTimeoutMillis = actionTimeoutMillis;
        mCurrentTryTimeoutMillis = currentTryTimeoutMillis;
        mTotalTimeoutMillis = totalTimeoutMillis;

        // acquire lock on BluetoothGatt Object
        synchronized (mBluetoothGattLock) {

            // The action timeout first covers the connect call itself, until the connected event
            // restarts it.
            boolean timeoutActionSet = (mActionTimeoutMillis > 0) ? beginTimeout(CONN_TIMEOUT_TYPE.ACTION, mActionTimeoutMillis) : false;
            // The total timeout is started only when none is pending. A retry calls connect()
            // again and keeps the one started by the first attempt, so the limit spans all
            // retries. Action and current-try timeouts are restarted on every call.
            boolean timeoutTotaltSet = (mTotalTimeoutMillis > 0) ? ((mTotalTimeoutTask == null) ? beginTimeout(CONN_TIMEOUT_TYPE.TOTAL, mTotalTimeoutMillis) : false) : false;
            boolean timeoutCurrentTrySet = (mCurrentTryTimeoutMillis > 0) ? beginTimeout(CONN_TIMEOUT_TYPE.CURRENT_TRY, mCurrentTryTimeoutMillis) : false;

            BluetoothLeServiceBinder.Ble5PhyOption blePhyOption = getBluetooth5Options();

            boolean scheduled = false;

            if(mReuseGattObject && mBluetoothGatt != null) {

                // Reuse the previous Gatt object
                scheduled = mBluetoothGatt.connect();

                Log.d(CONN_TAG, getDeviceAddress() + " - Reusing a previous Gatt object");
            }else{

                // From API 23, TRANSPORT_LE forces a LE link on dual-mode devices. Older levels
                // have no transport argument.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mBluetoothGatt = mDevice.connectGatt(mContext, autoConnect, this, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        // The 1M PHY bit is always set, so the mask is never empty. The optional
                        // Ble5 tx PHY is added on top.
                        int preferredPhy = BluetoothDevice.PHY_LE_1M_MASK; // the first bit of the phy mask specifies usage of the 1M channels in all cases

                        if (blePhyOption != null) {
                            preferredPhy |= blePhyOption.txPhy;
                        }
                        Log.d(CONN_TAG, getDeviceAddress()+" - Connecting with txPhy="+ BluetoothLeServiceBinder.Ble5PhyOption.getPhyMaskDesc(preferredPhy));
                        // This overload delivers the callbacks on mConnectionHandler, the same
                        // handler the timeouts run on.
                        mBluetoothGatt = mDevice.connectGatt(mContext, autoConnect, this, BluetoothDevice.TRANSPORT_LE, preferredPhy, mConnectionHandler);
                    }
                } else {
                    mBluetoothGatt = mDevice.connectGatt(mContext, autoConnect, this);
                }

                if(mBluetoothGatt != null)
                    scheduled = true;


                if(scheduled)
                    Log.d(CONN_TAG, getDeviceAddress() + " - New Gatt object created");
            }


            if (scheduled) {
                setConnectionState(CONNECTION_STATE.CONNECTING);
                return true;
            }else {
                // Only timeouts started by this call are cancelled. A TOTAL timeout kept from an
                // earlier attempt stays pending.
                if(timeoutActionSet)
                    cancelTimeout(CONN_TIMEOUT_TYPE.ACTION);

                if(timeoutCurrentTrySet)
                    cancelTimeout(CONN_TIMEOUT_TYPE.CURRENT_TRY);

                if(timeoutTotaltSet)
                    cancelTimeout(CONN_TIMEOUT_TYPE.TOTAL);

                setConnectionState(CONNECTION_STATE.DISCONNECTED);

                return false;
            }
        }
    }

    /** Retries the connection, after a random wait when the retry interval is set
     *
     * @return true if the new connection has been started or scheduled
     */
    public boolean retry()
    {
        // With the factor at 0.0 and the maximum at 0, any try timeout becomes 0 here. For
        // example, 3000 * 0.0 = 0, so retries run without a current-try timeout.
        mCurrentTryTimeoutMillis *= TRY_TIMEOUT_INCREMENT_FACTOR_ON_RETRY;

        // the new value must not be more than the maximum limit
        if (mCurrentTryTimeoutMillis > DEFAULT_CONNECTION_TRY_TIMEOUT_MAX)
        {
            mCurrentTryTimeoutMillis = DEFAULT_CONNECTION_TRY_TIMEOUT_MAX;
        }

        if(MIN_WAIT_BEFORE_RETRY_INTERVAL_MIN <= 0 && MIN_WAIT_BEFORE_RETRY_INTERVAL_MAX <= 0)
        {

            Log.d(CONN_TAG, getDeviceAddress() + " - Retrying connection");

            // try to connect again
            return connect(mCurrentActionUid, mAutoConnect, mRetriesRemaining - 1, mActionTimeoutMillis, mCurrentTryTimeoutMillis, mTotalTimeoutMillis);
        } else  {
            // the amount of time to wait is a random value between min and max
            long waitMilliseconds = Util.getRandomLong(MIN_WAIT_BEFORE_RETRY_INTERVAL_MIN, MIN_WAIT_BEFORE_RETRY_INTERVAL_MAX);

            Log.d(CONN_TAG, getDeviceAddress() + " - Retrying connection after " + waitMilliseconds + " milliseconds");

            // The runnable reads mRetriesRemaining and the other fields when it runs, not when it
            // is posted. Changes made during the wait, such as end() zeroing the retries, apply to
            // the retry.
            mConnectionHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // the session was ended during the wait: complete it instead of connecting again
                            if (getConnectionState() == CONNECTION_STATE.ENDING) {
                                cancelTimeout(CONN_TIMEOUT_TYPE.TOTAL);
                                String lastActionUid = mCurrentActionUid;
                                mCurrentActionUid = null;
                                if (mCloseReason == CLOSE_REASON.MANUAL && isAutoConnect())
                                    broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_MANUAL_DISCONNECTED, lastActionUid);
                                else
                                    broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_DISCONNECTED, lastActionUid);
                                setConnectionState(CONNECTION_STATE.END, lastActionUid);
                                mCloseReason = CLOSE_REASON.UNKNOWN;
                                return;
                            }
                            // try to connect again
                            connect(mCurrentActionUid, mAutoConnect, mRetriesRemaining - 1, mActionTimeoutMillis, mCurrentTryTimeoutMillis, mTotalTimeoutMillis);
                        }
                    }, waitMilliseconds);

            // True only means it was posted. The outcome of the delayed connect() is not reported
            // back.
            return true; // it has been actually scheduled
        }
    }

    public boolean end(CLOSE_REASON closeReason)
    {
        // Status 0 is passed, so a CONNECTING teardown reports SUCCESS.
        return end(closeReason, BLE_STATUS.SUCCESS.getStatusCode());
    }


    public boolean end(CLOSE_REASON closeReason, int status)
    {
        CONNECTION_STATE state = getConnectionState();

        // if already ending/ended return as already called
        if(state == CONNECTION_STATE.ENDING || state == CONNECTION_STATE.END || state == CONNECTION_STATE.UNKNOWN) return false;

        // Because the retry count is zeroed here, the disconnect that end() triggers finds no
        // retries left in onConnectionStateChange. This holds even for retryable reasons such as
        // ACTION_TIMEOUT.
        mRetriesRemaining = 0; // disallow for retries

        mCloseReason = closeReason;

        setConnectionState(CONNECTION_STATE.ENDING);

        Log.d(CONN_TAG,getDeviceAddress() +" - Ending connection with reason = "+closeReason.toString()+" and connectionState = "+state.toString());

        // only if it was connected to the device
        if(state.mustBeDisconnected()) {

            // if it was already connected
            if (state.isConnectedToDevice()) {

                synchronized (mBluetoothGattLock) {
                    // Disconnect from the remote device side
                    // then onConnectionStateChange will react to disconnect event to close file descriptor
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                    }
                }
            } else {

                synchronized (mBluetoothGattLock) {
                    // stop the pending connect attempt
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.disconnect();
                    }
                }

                // simulate a connection change event and free the unused file descriptors
                onConnectionStateChange(mBluetoothGatt, status, BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        return true;
    }

    protected BluetoothLeServiceBinder.Ble5PhyOption getBluetooth5Options() {
        return BluetoothLeServiceBinder.getBluetooth5PhysicalLayerOption(mContext);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);

        Log.d("PHY_UPDATE", String.format(
                "%s - Status=%d   txPhy=%s   rxPhy=%s", getDeviceAddress(),
                status, BluetoothLeServiceBinder.Ble5PhyOption.getPhyDesc(txPhy), BluetoothLeServiceBinder.Ble5PhyOption.getPhyDesc(rxPhy)));
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);

        Log.d("PHY_READ", String.format(
                "%s - Status=%d   txPhy=%s   rxPhy=%s", getDeviceAddress(),
                status, BluetoothLeServiceBinder.Ble5PhyOption.getPhyDesc(txPhy), BluetoothLeServiceBinder.Ble5PhyOption.getPhyDesc(rxPhy)));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {

        Log.d(CONN_TAG,getDeviceAddress() +" - onConnectionStateChange -> status="+status+" prevState="+mPrevGattState+" newState="+newState);

        /*
         BLE status code. GATT_SUCCESS (0) on success otherwise failure.
         */
        BLE_STATUS bleStatus = BLE_STATUS.getByStatusCode(status);

        Log.d(CONN_TAG, getDeviceAddress() + " - BLE_STATUS = " + bleStatus.toString());

        // acquire the lock due to some BluetoothGatt object operations
        synchronized (mBluetoothGattLock)
        {

            // do nothing if the BluetoothGatt object is null
            if (mBluetoothGatt == null) {
                // Late callbacks after the Gatt was closed and cleared stop here. mPrevGattState
                // is then left unchanged.
                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {

                // Compared with the last state seen, so a repeated connected event does not
                // restart discovery or broadcasts.
                if(newState == mPrevGattState) {
                    Log.d(CONN_TAG,getDeviceAddress() +" - onConnectionStateChange -> Received same state, ignoring...");
                    return;
                }

                // Update mAction timeout since the previous value could been set long
                beginTimeout(CONN_TIMEOUT_TYPE.ACTION, mActionTimeoutMillis);

                setConnectionState(CONNECTION_STATE.CONNECTED);
                broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_CONNECTED);

                // The should... hooks return false unless overridden, so by default none of these
                // requests are made.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (shouldGetPHY()) {
                        mBluetoothGatt.readPhy();
                    }


                    if (shouldSetPreferredPHY()) {
                        // try to set a preferred Ble5 phy option as conn params
                        BluetoothLeServiceBinder.Ble5PhyOption blePhyOption = getBluetooth5Options();

                        if (blePhyOption != null) {
                            Log.d(CONN_TAG, getDeviceAddress() + " -  Setting preferred phy: " + blePhyOption.toString());
                            mBluetoothGatt.setPreferredPhy(blePhyOption.txPhy, blePhyOption.rxPhy, blePhyOption.phyOptions);
                        }
                    }


                    if (shouldRequestHighPriorityConnection()) {
                        Log.d(CONN_TAG, getDeviceAddress() + " - Requesting high priority connection");
                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                }


                // With autoConnect nothing starts discovery here. The state stays CONNECTED and
                // the action timeout begun above keeps running.
                if(mAutoConnect) {
                    // no policy to discover services
                    Log.d(CONN_TAG, getDeviceAddress() + " - Skipping services discovery by autoConnect");
                    mPrevGattState = newState;
                    return;
                }else{

                    // if required skip the services discovery when the necessary services are already present
                    if (mSkipServicesDiscovery && hasValidGattServices()) {

                        Log.d(CONN_TAG, getDeviceAddress() + " - Skipping services discovery");
                        setConnectionState(CONNECTION_STATE.DISCOVERING_SERVICES);
                        // Called directly with GATT_SUCCESS so the cached services go through the
                        // same caching and broadcast path as a real discovery.
                        onServicesDiscovered(mBluetoothGatt, BluetoothGatt.GATT_SUCCESS);

                    } else {

                        Log.d(CONN_TAG, getDeviceAddress() + " - Discovering services");
                        setConnectionState(CONNECTION_STATE.DISCOVERING_SERVICES);
                        mBluetoothGatt.discoverServices();
                    }
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                boolean retryScheduled = false;

                // If a retry is scheduled the state later moves to CONNECTING. Otherwise it moves
                // to END below.
                setConnectionState(CONNECTION_STATE.DISCONNECTED);

                // cancel the action and retry timeout
                cancelTimeout(CONN_TIMEOUT_TYPE.ACTION);
                cancelTimeout(CONN_TIMEOUT_TYPE.CURRENT_TRY);

                // if the close reason is unknown and the ble_status is a real error
                if(mCloseReason == CLOSE_REASON.UNKNOWN && bleStatus != BLE_STATUS.SUCCESS){
                    Log.d(CONN_TAG, getDeviceAddress() + " - STATE_DISCONNECTED -> reason = " + mCloseReason.toString() + " but assuming BLE_ERROR");

                    if(bleStatus == BLE_STATUS.MAX_CONNECTIONS_REACHED)
                        mCloseReason = CLOSE_REASON.MAX_CONNECTIONS_REACHED;
                    else
                        mCloseReason = CLOSE_REASON.BLE_ERROR;
                }else {
                    Log.d(CONN_TAG, getDeviceAddress() + " - STATE_DISCONNECTED -> reason = " + mCloseReason.toString());
                }

                // close shopuld be called when the close reason suggests to close but also when the reuse object is false
                if(mCloseReason.forceClose() || !mReuseGattObject) {
                    Log.d(CONN_TAG, getDeviceAddress() + " - Closing gatt");

                    try {
                        // Exceptions from close() are ignored so the reference below is always
                        // cleared.
                        mBluetoothGatt.close();
                    } catch (Exception e) {

                    }

                    mBluetoothGatt = null;
                }

                // retry only if there was an error and not in case of a manual disconnection
                if ((getRetriesRemaining() > 0) && mCloseReason.canBeRetried() && bleStatus.canBeRetried()) {

                    retryScheduled = retry();
                    // if scheduled the Connection State will pass to CONNECTING when starting new connection

                }

                if (!retryScheduled) {
                    // cancel also the total connection timeout task
                    cancelTimeout(CONN_TIMEOUT_TYPE.TOTAL);

                    // save the last action uid and reset it currently
                    String lastActionUid = mCurrentActionUid;
                    mCurrentActionUid = null;

                    // Only a manual end while in autoConnect gets this distinct broadcast. Other
                    // manual ends report ACTION_GATT_DISCONNECTED.
                    if (mCloseReason == CLOSE_REASON.MANUAL && isAutoConnect()) {
                        // broadcast when request (a manual disconnect) while in auto-connection state
                        broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_MANUAL_DISCONNECTED, lastActionUid);
                    }else if (mCloseReason == CLOSE_REASON.MAX_CONNECTIONS_REACHED){
                        broadcastUpdate(BluetoothLeService_NEW.ACTION_MAX_CONNECTIONS_REACHED, lastActionUid);
                    } else { // broadcast to indicate the last action that requested the connection that the device has been disconnected for various reasons
                        broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_DISCONNECTED, lastActionUid);
                    }

                    setConnectionState(CONNECTION_STATE.END, lastActionUid);
                }

                // Reset so the next session starts with an UNKNOWN reason.
                mCloseReason = CLOSE_REASON.UNKNOWN;
            }
        }

        // Indicate to the GATT status that the connection state has been updated
        mPrevGattState = newState;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(CONN_TAG,getDeviceAddress() +" - onServicesDiscovered: status="+status);

        // an action is completed, cancel the timer
        cancelTimeout(CONN_TIMEOUT_TYPE.ACTION);

        // Success with the required service missing is treated as a discovery error.
        if(status == BluetoothGatt.GATT_SUCCESS && hasValidGattServices()) {

            // If the descriptor write starts, completion moves to onDescriptorWrite. Otherwise the
            // services are handled at once.
            if(shouldCacheServices() && setGattServicesChangeNotification(true))
            {
                setConnectionState(CONNECTION_STATE.CACHING_SERVICES);
            }
            else
            {
                handleServicesDiscovered(gatt, status);
            }

        }else{
            broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_SERVICES_DISCOVERY_ERROR);
            end(CLOSE_REASON.BLE_ERROR, status);
        }
    }

    protected void handleServicesDiscovered(BluetoothGatt gatt, int status)
    {
        setConnectionState(CONNECTION_STATE.SERVICES_DISCOVERED);
        final boolean broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_SERVICES_DISCOVERED);

        // With listening receivers required, a false result ends the session with
        // NO_RECEIVERS_ERROR, which is never retried.
        if(mRequireListeningReceivers && !broadcasted) {
            Log.d(CONN_TAG,getDeviceAddress() +" - No receivers available -> Force end (NO_RECEIVERS_ERROR)");
            end(CLOSE_REASON.NO_RECEIVERS_ERROR, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.d(CONN_TAG, getDeviceAddress() + " - onCharacteristicWrite status: " + status);

        // an action is completed, cancel the timer
        cancelTimeout(CONN_TIMEOUT_TYPE.ACTION);

        boolean broadcasted = false;

        // Statuses 0 and 9 are both reported as a successful write.
        if (status == BluetoothGatt.GATT_SUCCESS || status == 9) {
            broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_WRITE);
        } else if (status == 2) {
            // The result of this read arrives later through onCharacteristicRead and starts a new
            // action timeout. Here "broadcasted" only means the read was started.
            broadcasted = readCharacteristic(characteristic);
        } else if (status == 1) {
            broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_ERROR_KEY);
        } else
            broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_WRITE_ERROR);

        // The broadcastUpdate overloads here return true after posting, so this ends the
        // connection only when a result is false, such as the read above failing to start.
        if(mRequireListeningReceivers && !broadcasted) {
            Log.d(CONN_TAG,getDeviceAddress() +" - No receivers available -> Force end (NO_RECEIVERS_ERROR)");
            end(CLOSE_REASON.NO_RECEIVERS_ERROR, status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.d(CONN_TAG,getDeviceAddress() +" - onCharacteristicRead status: "+status);

        // an action is completed, cancel the timer
        cancelTimeout(CONN_TIMEOUT_TYPE.ACTION);

        boolean broadcasted = false;

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_DATA_AVAILABLE, characteristic);
        }
        else if (status == 2) {
            // Status 2 is reported as ACTION_GATT_READ with no characteristic data.
            broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_READ);
        } else
            broadcasted = broadcastUpdate(BluetoothLeService_NEW.ACTION_GATT_READ_ERROR);

        if(mRequireListeningReceivers && !broadcasted) {
            Log.d(CONN_TAG,getDeviceAddress() +" - No receivers available -> Force end (NO_RECEIVERS_ERROR)");
            end(CLOSE_REASON.NO_RECEIVERS_ERROR, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        Log.d(CONN_TAG,"onCharacteristicChanged = " + characteristic.toString());
    }

    // Methods

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * @param characteristic The characteristic to write
     * @return Returns true if the write operation was initiated successfully
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return false;
            }

            // first set the timeout for the action
            beginTimeout(CONN_TIMEOUT_TYPE.ACTION, mActionTimeoutMillis);

            return mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic
     *            The characteristic to read from.
     * @return true if the read operation was initiated successfully.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return false;
            }

            // first set the timeout for the action
            beginTimeout(CONN_TIMEOUT_TYPE.ACTION, mActionTimeoutMillis);

            return mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Request a new MTU value
     */

    public boolean requestMtu(int mtu) {
        Log.d(CONN_TAG, "Request mtu: " + mtu);

        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return false;
            }

            // first set the timeout for the action
            beginTimeout(CONN_TIMEOUT_TYPE.ACTION, mActionTimeoutMillis);

            return mBluetoothGatt.requestMtu(mtu);
        }
    }


    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d(CONN_TAG, getDeviceAddress() + " - onMtuChanged: " + mtu + " Status: " + status);

        // an action is completed, cancel the timer
        cancelTimeout(CONN_TIMEOUT_TYPE.ACTION);

        // Discovery starts after any MTU result, whatever the status.
        this.discoverServices();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the Generic Attribute configuration descriptor finishes the caching step. No action
        // timeout runs during this write, since onServicesDiscovered already cancelled it.
        if(descriptor.getUuid().equals(BluetoothLeServiceBinder.GENERIC_ATTRIBUTE_SERVICE_CONFIG_DESCRIPTOR_UUID))
            handleServicesDiscovered(gatt, status);
    }

    /**
     * Get a {@code BluetoothGattService} by UUID from the GATT client.
     *
     * @param serviceUUID UUID of the GATT service
     * @return a {@code BluetoothGattService} object
     */
    public BluetoothGattService getSupportedGattServiceByUUID(UUID serviceUUID) {

        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return null;
            }
            return mBluetoothGatt.getService(serviceUUID);
        }
    }

    /**
     * Get a list of supported {@link BluetoothGattService}
     *
     * @return a list of {@code BluetoothGattService}
     */
    public List<BluetoothGattService> getSupportedGattServices() {

        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) return null;

            return mBluetoothGatt.getServices();
        }
    }

    /**
     * Get the {@link BluetoothGattService} representing the bluetooth implemented in the
     * BPM firmware
     *
     * @return a {@code BluetoothGattService} object
     */
    public BluetoothGattService getBleGattService()
    {
        // 16-bit UUID 0xFFF0 expanded on the Bluetooth base UUID.
        return getSupportedGattServiceByUUID(UUID.fromString(BleOrderS.SERVICE_UUID));
    }

    /**
     * Get the Generic Attribute {@link BluetoothGattService}
     *
     * @return a {@code BluetoothGattService} object
     */
    public BluetoothGattService getGenericAttributeGattService() {
        return getSupportedGattServiceByUUID(BluetoothLeServiceBinder.GENERIC_ATTRIBUTE_SERVICE_UUID);
    }

    /**
     * returns true if in the GATT Server all services are already present (no services discovery to be done).
     * Can be overridden
     *
     * @return true if in the GATT Server all services are already present
     */
    public boolean hasValidGattServices() {
        // Only the service found by getBleGattService decides validity. Subclasses can require
        // more.
        return hasBleOrderService();
    }

    /**
     * Returns true if in the GATT Server the device has the Generic Attribute service
     *
     * @return true if in the GATT Server the device has the Generic Attribute service
     */
    public boolean hasGenericAttributeService() {
        return (getGenericAttributeGattService() != null);
    }

    /**
     * returns true if in the GATT Server the BLB has the Sentio Ble service
     *
     * @return true if in the GATT Server the BLB has the Sentio Ble service
     */
    public boolean hasBleOrderService() {
        return (getBleGattService() != null);
    }

    /**
     * Request the remote GATT Server to send its Services.
     *
     * @return the result of the services discovery
     */
    public boolean discoverServices() {

        Log.d(CONN_TAG, "Discovering services");

        synchronized (mBluetoothGattLock) {
            if (mBluetoothGatt == null) {
                return false;
            }

            setConnectionState(CONNECTION_STATE.DISCOVERING_SERVICES);

            return mBluetoothGatt.discoverServices();
        }
    }

    /**
     * Enables or disables the indications of the Generic Attribute service change characteristic
     *
     * @param enabled true to enable the indications
     * @return true if the descriptor is already set or has been written
     */
    public boolean setGattServicesChangeNotification(boolean enabled) {

        byte[] descVal;

        if(enabled)
            descVal = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE; // Indications
        else
            descVal = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE; // Notifications

        BluetoothGattService genericAttributeService = getGenericAttributeGattService();
        if(genericAttributeService == null) return false;

        BluetoothGattCharacteristic characteristic = genericAttributeService.getCharacteristic(BluetoothLeServiceBinder.GENERIC_ATTRIBUTE_SERVICE_CHARACTERISTIC_UUID);
        if(characteristic == null) return false;

        BluetoothGattDescriptor firmwareDescriptor = characteristic.getDescriptor(BluetoothLeServiceBinder.GENERIC_ATTRIBUTE_SERVICE_CONFIG_DESCRIPTOR_UUID);
        if(firmwareDescriptor == null) return false;

        // if descriptor is already equal, do not modify it
        byte[] val = firmwareDescriptor.getValue();

        if(val != null && val.equals(descVal)) return true;

        firmwareDescriptor.setValue(descVal);

        synchronized (mBluetoothGattLock) {

            if (mBluetoothGatt == null)
                return false;

            // before writing the descriptor, set the characteristic notification
            return (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled) & mBluetoothGatt.writeDescriptor(firmwareDescriptor));
        }
    }


    // broadcast methods

    /**
     * Broadcast a {@link BluetoothLeService} action to an target action uid
     *
     * @param action The action to broadcast
     */
    protected boolean broadcastUpdate(final String action) {
        // These overloads always send status 0.
        return broadcastUpdate(action, mCurrentActionUid, 0);
    }

    /**
     * Broadcast a {@link BluetoothLeService} action to an target action uid
     *
     * @param action The action to broadcast
     * @param actionUid Target actionUid to which send the notification
     */
    protected boolean broadcastUpdate(final String action, final String actionUid) {
        return broadcastUpdate(action, actionUid, 0);
    }

    protected boolean broadcastMtu(final String action, final int mtu) {

        final Intent intent = new Intent(mCurrentActionUid);

        intent.putExtra("action", action);
        intent.putExtra("mtu", mtu);

        // call broadcast synchronusliy in the next cycle
        mEventsHandler.post(() -> {
            lbm.sendBroadcastSync(intent);
        });

        return true;
    }
    /**
     * Broadcast a {@link BluetoothLeService} action to an target action uid
     *
     * @param action The action to broadcast
     * @param actionUid Target actionUid to which send the notification
     * @param status Status, 0 if success
     */
    protected boolean broadcastUpdate(final String action, final String actionUid, final int status)
    {
        // The target uid is the intent action, and the event name travels in the "action" extra.
        final Intent intent = new Intent(actionUid);

        intent.putExtra("action", action);
        intent.putExtra("status", status);

        // call broadcast synchronusliy in the next cycle
        Log.d(CONN_TAG,getDeviceAddress() + " - Broadcast " + action + " to actionUid " + actionUid);

        mEventsHandler.post(new Runnable() {
            @Override
            public void run() {
                lbm.sendBroadcastSync(intent);
            }
        });
        return true;
    }

    /**
     * Broadcast a {@link BluetoothLeService} action to an target action uid
     *
     * @param action The action to broadcast
     * @param characteristic the characteristic that has been read
     */
    protected boolean broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        return broadcastUpdate(action, mCurrentActionUid, characteristic);
    }

    /**
     * Broadcast a {@link BluetoothLeService} action to an target action uid
     *
     * @param action The action to broadcast
     * @param actionUid Target actionUid to which send the notification
     * @param characteristic the characteristic that has been read
     */
    protected boolean broadcastUpdate(final String action, final String actionUid, final BluetoothGattCharacteristic characteristic){
        final Intent intent = new Intent(actionUid);

        intent.putExtra("action", action);
        intent.putExtra(BluetoothLeService_NEW.EXTRA_UUID_CHAR, characteristic.getUuid().toString());

        // assign raw data (byte format) to the broadcast message
        final byte[] data = characteristic.getValue();

        // A null or empty value adds no EXTRA_DATA_RAW, so receivers must handle its absence.
        if (data != null && data.length > 0) {
            intent.putExtra(BluetoothLeService_NEW.EXTRA_DATA_RAW, data);
        }

        // call broadcast synchronusliy in the next cycle
        mEventsHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(CONN_TAG,getDeviceAddress() + " - Read Value: " + Util.toHexString(data) + " to actionUid " + actionUid);
                lbm.sendBroadcastSync(intent);
            }
        });
        return true;
    }

    /** broadcast connection state update
     */
    public boolean broadcastConnectionState(CONNECTION_STATE state) {
        // True while a Gatt object exists, meaning reuse is still possible.
        return broadcastConnectionState(mCurrentActionUid, getDeviceAddress(), (mBluetoothGatt != null), state);
    }

    /** broadcast connection state update
     */
    public boolean broadcastConnectionState(CONNECTION_STATE state, final String actionUid) {
        return broadcastConnectionState(actionUid, getDeviceAddress(), (mBluetoothGatt != null), state);
    }

    /** broadcast connection state update with advanced arguments
     */
    public boolean broadcastConnectionState(final String actionUid, final String address, boolean reusableConnection, CONNECTION_STATE state) {
        // After a final disconnect mCurrentActionUid is null, so state changes without an explicit
        // uid are only logged.
        if(actionUid == null) {
            Log.e(CONN_TAG,address + " - Cannot broadcast status "+state.toString()+". actionUid is null");
            return false;
        }

        final Intent intent = new Intent(CONNECTION_STATE_UPDATED_BROADCAST);

        intent.putExtra("actionUid", actionUid);
        intent.putExtra("address", address);
        intent.putExtra("reusableConnection", reusableConnection);
        // The state is sent as its ordinal, so receivers map the number back by position.
        // Reordering or inserting CONNECTION_STATE constants changes what every receiver reads.
        intent.putExtra("state", state.ordinal());
        intent.putExtra("autoconnect", mAutoConnect);

        Log.d(CONN_TAG,address + " - Broadcast status "+state.toString()+ " to actionUid " + actionUid);
        // Unlike the action broadcasts, which are posted to mEventsHandler, this one is delivered
        // synchronously on the calling thread, often while mBluetoothGattLock is held. On a final
        // disconnect the END state can therefore reach receivers before the posted
        // ACTION_GATT_DISCONNECTED does.
        lbm.sendBroadcastSync(intent);
        return true;
    }

    // getters and setters
    /** Returns the BluetoothDevice associated to this BPM
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Returns the action uid of the action that is managing the connection
     */
    public String getActionUid() {
        return mCurrentActionUid;
    }

    /** Returns the bluetooth address of the device
     */
    public String getDeviceAddress() {
        return mDevice.getAddress();
    }

    /**
     * Obtain the current state of the connection
     *
     * @return the current connection state
     */
    public CONNECTION_STATE getConnectionState()
    {
        // Read under the same lock as the writes so a state set on another thread is seen.
        synchronized (mConnectionStateLock) {
            return mConnectionState;
        }
    }

    /**
     * Get the Connection Handler of this Connection to allow other components to relate their handling to the same Connection Handler
     *
     * @return the connection handler
     */
    public Handler getConnectionHandler() {
        return mConnectionHandler;
    }

    public Handler getEventsHandler() {
        return mEventsHandler;
    }

    /**
     * Set the Connection Handler of this Connection to allow other components to relate their handling to the same Connection Handler
     *
     * @param connectionsHandler
     */
    public void setConnectionsHandler(Handler connectionsHandler) {
        this.mConnectionHandler = connectionsHandler;
    }

    public void setEventsHandler(Handler eventsHandler) {
        this.mEventsHandler = eventsHandler;
    }

    /**
     * Returns the IsAutoConnect object of this service
     */
    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    /**
     * Returns the number of retries remaining
     */
    public int getRetriesRemaining() {
        return mRetriesRemaining;
    }

    /** Update the connection state of this socket
     *
     * @param newState
     */
    protected void setConnectionState(final CONNECTION_STATE newState) {

        setConnectionState(newState, mCurrentActionUid);
    }

    /** Update the connection state of this socket
     *
     * @param newState
     */
    protected void setConnectionState(final CONNECTION_STATE newState, final String actionUid) {

        boolean differentState = false;

        // update the connection state if changed
        synchronized (mConnectionStateLock) {

            // Repeated states are not re-broadcast. The broadcast is sent after the lock is
            // released, so receivers do not run while holding it.
            if (mConnectionState != newState) {
                differentState = true;
                mConnectionState = newState;
            }
        }

        // broadcast status only when the state changes
        if (differentState) {

            // now broadcast the new state to update
            broadcastConnectionState(newState, actionUid);
        }
    }

    // Timeouts on Connection Actions and Socket Timeout

    /** Set a timeout task for a given type of timeout
     *
     * @param timeoutType type of timeout
     * @param timeoutMillis milliseconds until the timeout is activated
     * @return the success of the action
     */
    protected boolean beginTimeout(CONN_TIMEOUT_TYPE timeoutType, long timeoutMillis)
    {
        // A zero or negative length disables the timeout and leaves any pending task of that type
        // in place.
        if(timeoutMillis <= 0) {
           return false;
        }

        // At most one pending task exists per type. A new one replaces the previous one.
        cancelTimeout(timeoutType);

        try {

            final TimeoutTask tt;

            // lock timeout operations
            synchronized (mTimeoutLock) {
                switch (timeoutType) {
                    case CURRENT_TRY:
                        mCurrentTryTimeoutTask = tt = new TimeoutTask(timeoutType);

                        mConnectionHandler.postDelayed(tt, timeoutMillis);
                        break;
                    case TOTAL:
                        mTotalTimeoutTask = tt = new TimeoutTask(timeoutType);

                        mConnectionHandler.postDelayed(tt, timeoutMillis);
                        break;
                    case ACTION:
                        mActionTimeoutTask = tt = new TimeoutTask(timeoutType);

                        mConnectionHandler.postDelayed(tt, timeoutMillis);
                        break;

                    default:
                        break;
                }
            }

            Log.d(TIMEOUT_TAG, getDeviceAddress() + " - Timeout " + timeoutType.toString() + " set to " + timeoutMillis + " milliseconds.");
        }catch(Exception e){
            e.printStackTrace();
           return false;
        }

        return true;
    }

    /** Cancel a timeout task for a given type of timeout
     *
     * @param timeoutType
     * @return the success of the action
     */
    protected boolean cancelTimeout(CONN_TIMEOUT_TYPE timeoutType)
    {
        TimeoutTask tt;

        try {

            // lock timeout operations
            synchronized (mTimeoutLock) {
                switch (timeoutType) {
                    case CURRENT_TRY:
                        tt =mCurrentTryTimeoutTask;
                        // False means nothing of this type was pending.
                        if(tt == null) return false;
                        mConnectionHandler.removeCallbacks(tt);
                        mCurrentTryTimeoutTask = null;
                        break;
                    case TOTAL:
                        tt = mTotalTimeoutTask;
                        if(tt == null) return false;
                        mConnectionHandler.removeCallbacks(tt);
                        mTotalTimeoutTask = null;
                        break;
                    case ACTION:
                        tt = mActionTimeoutTask;
                        if(tt == null) return false;
                        mConnectionHandler.removeCallbacks(tt);
                        mActionTimeoutTask = null;
                        break;
                    default:
                        return false; // nothing to cancel
                }
            }

            Log.d(TIMEOUT_TAG, getDeviceAddress() + " - " + timeoutType.toString() + " timeout canceled.");
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Task ending the connection when a timeout of the given type fires
     */
    protected class TimeoutTask implements Runnable {

        private long mTimeout;
        private boolean mTimeoutFired = false;
        private boolean mFinished = false;

        private CONN_TIMEOUT_TYPE mTimeoutType;

        public TimeoutTask(CONN_TIMEOUT_TYPE timeoutType) {
            super();
            mTimeoutType = timeoutType;
        }

        @Override
        public void run() {
            mTimeoutFired = true;

            // Clears this type's field first, so connect() can start a fresh TOTAL timeout and a
            // later cancel finds nothing pending.
            cancelTimeout(mTimeoutType);

            Log.d(CONN_TAG,getDeviceAddress()+" - Timeout "+mTimeoutType.toString()+" fired");

            if(mTimeoutType == CONN_TIMEOUT_TYPE.ACTION) {
                end(CLOSE_REASON.ACTION_TIMEOUT, BLE_STATUS.TIMEOUT.getStatusCode());
            }else if(mTimeoutType == CONN_TIMEOUT_TYPE.TOTAL) {
                end(CLOSE_REASON.TOTAL_TIMEOUT, BLE_STATUS.TIMEOUT.getStatusCode());
            }else if(mTimeoutType == CONN_TIMEOUT_TYPE.CURRENT_TRY){
                end(CLOSE_REASON.CURRENT_TRY_TIMEOUT, BLE_STATUS.TIMEOUT.getStatusCode());
            }

            mFinished = true;
        }
    }


    // connection options, can be overridden
    protected boolean shouldGetPHY() {
        return false;
    }

    protected boolean shouldSetPreferredPHY() {
        return false;
    }

    protected boolean shouldRequestHighPriorityConnection() {
        return false;
    }

    protected boolean shouldCacheServices() {
        return false;
    }





    // EXCEPTIONS and ERRORS

    public static class DeviceException extends Exception {
        public DeviceException(String message) {
            super(message);
        }
    }


    public static class ParametersException extends Exception {
        public ParametersException(String message) {
            super(message);
        }
    }

    public static class BluetoothNotAvailableException extends Exception {
        public BluetoothNotAvailableException(String message) {
            super(message);
        }
    }

}
