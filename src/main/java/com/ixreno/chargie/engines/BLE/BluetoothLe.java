/*
 * Bound Android service that owns one BLE GATT connection and reports its events to the rest of
 * the app as local broadcasts. connect() opens the GATT link and arms a main-thread timeout that
 * retries up to five times. The GATT callback then marks the link connected and starts service
 * discovery, and displayGattServices() picks the matching service, enables notifications on its
 * characteristic and creates a BLEMessageSender for outgoing text. Incoming notifications are
 * broadcast as ACTION_DATA_AVAILABLE and also handed to that sender. initialize() must run before
 * connect(), because it supplies the adapter and the GATT worker thread, and gattLock guards the
 * GATT handle and sender shared by callback and caller threads.
 */
package com.ixreno.chargie.engines.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.singletons.Constants;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothLe extends Service {

    private static final String TAG = BluetoothLe.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    // BLE
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private volatile BluetoothGatt mBluetoothGatt;
    /**
     * characteristicTX and characteristicRX are both looked up with this one UUID, so they end up
     * as the same characteristic, which is used both for writes and for notifications.
     */
    public static final UUID UUID_HM_RX_TX = UUID.fromString(GattAttributes.HM_RX_TX);
    /**
     * Public and assigned by displayGattServices, but nulled by disconnect and cleanupConnection,
     * so any caller must null-check it before use.
     */
    public BluetoothGattCharacteristic characteristicTX;
    public BluetoothGattCharacteristic characteristicRX;
    private BLEMessageSender bleMessageSender;
    
    // Le constants
    public final static String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    /**
     * The intent action string holds the services-discovered text, not the constant's name, so
     * receivers must filter on this constant. It is sent only after displayGattServices has
     * returned, which places it after ACTION_GOT_CHARACTERISTICS.
     */
    public final static String ACTION_GATT_READY =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GOT_CHARACTERISTICS =
            "com.example.bluetooth.le.ACTION_GOT_CHARACTERISTICS";
    public final static String ACTION_GATT_TIMEOUT =
            "com.example.bluetooth.le.ACTION_GATT_TIMEOUT";
    public final static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Volatile because the GATT callback thread writes it while callers and the main-thread
     * timeout read it. Written through updateConnectionState and read by isConnected,
     * handleConnectionTimeout and setConnectionTimeout.
     */
    public volatile int mConnectionState = STATE_DISCONNECTED;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING   = 1;
    public static final int STATE_CONNECTED    = 2;
    private final Variables vars = Variables.getInstance();
    private final Functions fn = Functions.getInstance();
    /**
     * Holds messages queued while no BLEMessageSender exists. The same list instance is passed to
     * the BLEMessageSender constructor, so both share it, and here it is guarded by sendBufferLock
     * and capped at 20 entries by sendString.
     */
    private final List<String> sendBuffer = new ArrayList<>();
    /**
     * Counts timeout retries for the current connect cycle. connect() and a successful connection
     * reset it to 0, and handleConnectionTimeout compares it against 5.
     */
    private volatile int connectionAttempts = 0;
    /**
     * Target of the timeout retry. An empty string means there is no target, and a timeout while
     * connecting then does nothing.
     */
    private volatile String lastConnectedDeviceAddress = "";
    private volatile boolean isBluetoothStateChangeReceiverRegistered = false;
    /**
     * In milliseconds; 5000 by default and changed through setConnectionTimeout.
     */
    private int CONNECTION_TIMEOUT = 5000;
    private final Handler connectionTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable instance on a main-looper handler, so removeCallbacks in cancelConnectionTimer
     * removes exactly the pending timeout that startConnectionTimer posted.
     */
    private final Runnable connectionTimeoutRunnable = this::handleConnectionTimeout;

    // Resource management flags and locks
    private volatile boolean isDestroyed = false;

    // Synchronization objects for thread safety
    private final Object gattLock = new Object();

    /**
     * sendString takes sendBufferLock and then gattLock. cleanupConnection and close take the two
     * locks one after the other, never nested.
     */
    private final Object sendBufferLock = new Object();
    private final Object receiverLock = new Object();
    /**
     * Created by initialize(). On API 26+ connect() passes it to connectGatt, so the GATT
     * callbacks run on this thread there. It also runs the service processing in
     * onServicesDiscovered, and it is null before initialize() and after onDestroy.
     */
    private Handler mGattHandler;
    private HandlerThread mGattHandlerThread;

    /**
     * When a sender exists the string goes to it directly. Otherwise RECONNECT is shouted and the
     * string is buffered. Null or empty strings, and any call after destroy, are dropped silently.
     */
    public void sendString(final String string, final boolean atFront, final String source) {
        // Add early return if service is being destroyed
        if (isDestroyed || string == null || string.isEmpty()) {
            return;
        }

        synchronized (sendBufferLock) {
            synchronized (gattLock) {
                if (bleMessageSender != null && !isDestroyed) {
                    bleMessageSender.sendString(string, atFront, source);
                } else if (!isDestroyed) {
                    fn.shout("RECONNECT",true);

                    Log.w(TAG, "Cannot send message: BLEMessageSender is null " +
                            "(missing characteristics)");

                    // Only add to buffer if the message is not already the last item in the buffer
                    if (sendBuffer.isEmpty() || !sendBuffer.get(sendBuffer.size() - 1).equals(string)) {
                        sendBuffer.add(string);
                        fn.appendLog("Added message to buffer: " + string);
                    }
                    // Checked after the add, so a 21st entry brings the size to 21 and removing
                    // index 0 evicts the oldest message, leaving 20.
                    if (sendBuffer.size() > 20) {
                        fn.appendLog("sendbuffer size > 20, clearing item 0");
                        sendBuffer.remove(0);
                    }

                }
            }
        }
    }

    /**
     * Returned from onBind. getService hands in-process clients the service instance itself for
     * direct method calls.
     */
    public class LocalBinder extends Binder {
        public BluetoothLe getService() {
            return BluetoothLe.this;
        }
    }
    
    // Implements callback methods for GATT events
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int RSSI, int status) {
            if (isDestroyed || gatt == null) {
                return;
            }

            // Stores the reading in the shared Variables. Nothing else here uses it.
            vars.readRSSIvalue = RSSI;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (isDestroyed || gatt == null) {
                fn.appendLog("BluetoothLe: gatt is null or service destroyed " +
                        "in onConnectionStateChange");
                return;
            }
            // Cancelling first means any state change, success or error, stops the pending
            // timeout, so handleConnectionTimeout cannot retry a connection that has already
            // reported.
            cancelConnectionTimer();

            // A non-success status counts as a disconnect whatever newState says. The state is
            // set, ACTION_GATT_DISCONNECTED is broadcast, and cleanupConnection releases the GATT
            // handle, the sender and the buffer.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fn.appendLog("BluetoothLe: Connection state change error, status: " +
                        status);

                vars.isBleConnected = false;
                synchronized (gattLock) {
                    updateConnectionState(STATE_DISCONNECTED);
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);

                cleanupConnection();

                return;
            }

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (gattLock) {
                    // mBluetoothGatt is null here if disconnect or cleanupConnection ran between
                    // connectGatt and this callback. In that case the link is not marked connected
                    // and TOTAL_FAILURES is shouted instead.
                    if (mBluetoothGatt == null || isDestroyed) {
                        fn.appendLog("BluetoothLe: mBluetoothGatt is null " +
                                "or service destroyed in onConnectionStateChange");
                        fn.shout("TOTAL_FAILURES",true);
                        return;
                    }
                }

                // The mBluetoothGatt check above runs under gattLock, but these writes do not.
                // They rely on the volatile fields and the shared Variables.
                vars.isBleConnected = true;
                updateConnectionState(STATE_CONNECTED);

                // Takes the address from the callback's own gatt, so a later timeout retry has a
                // target.
                lastConnectedDeviceAddress = gatt.getDevice().getAddress();
                connectionAttempts = 0;

                cancelConnectionTimer();
                broadcastUpdate(ACTION_GATT_CONNECTED);
                Log.i(TAG, "Connected to GATT server.");

                // Discover services
                boolean servicesStarted = gatt.discoverServices();
                Log.i(TAG, "Attempting to start service discovery: " +
                        servicesStarted);

                if (!servicesStarted) {
                    // Service discovery failed to start
                    fn.appendLog("BluetoothLe: Service discovery failed to start");
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                vars.isBleConnected = false;
                updateConnectionState(STATE_DISCONNECTED);

                Log.i(TAG, "Disconnected from GATT server.");

                // Cleanup runs before the broadcast, so receivers of ACTION_GATT_DISCONNECTED find
                // the GATT handle, sender and characteristics already cleared.
                cleanupConnection();
                try {
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                } catch (Exception e) {
                    fn.appendLog("onConnectionStateChange error: " +
                            e.getMessage(), true);
                    System.gc();
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt,
                                         int status) {
            if (isDestroyed || gatt == null) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // Process on GATT thread
                    if (mGattHandler != null) {
                        // Service walking runs on the GATT worker thread. If initialize() was
                        // never called, mGattHandler is null and the discovery result is ignored.
                        mGattHandler.post(() -> {
                            if (!isDestroyed) {
                                displayGattServices(getSupportedGattServices());

                                // Broadcast on main thread
                                new Handler(Looper.getMainLooper())
                                        .post(() -> {
                                            if (!isDestroyed) {
                                                broadcastUpdate(ACTION_GATT_READY);
                                            }
                                        });
                            }
                        });
                    }
                } catch (Exception e) {
                    fn.appendLog("onServicesDiscovered error: " +
                            e.getMessage(), true);
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (isDestroyed || gatt == null || characteristic == null) {
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful read is reported the same way as a notification, as
                // ACTION_DATA_AVAILABLE.
                broadcastUpdate(characteristic);
            } else {
                fn.appendLog("onCharacteristicRead error: status " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (isDestroyed || gatt == null || characteristic == null) {
                return;
            }

            // The broadcast comes first, so listeners get the text even when no sender exists yet.
            broadcastUpdate(characteristic);

            final byte[] data = characteristic.getValue();
            if (data != null) {
                lastConnectedDeviceAddress = gatt.getDevice().getAddress();

                synchronized (gattLock) {
                    if(bleMessageSender != null && !isDestroyed) {
                        // The value is decoded as UTF-8 and passed on under gattLock.
                        // cleanupConnection destroys the sender under the same lock, so it cannot
                        // vanish during this call.
                        bleMessageSender.OKmessageHandler(
                                new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
        }
    };

    /**
     * Maps adapter power changes to plain-string local broadcasts. STATE_TURNING_OFF and STATE_OFF
     * both send ACTION_BLUETOOTH_OFF, so one power-down can produce it twice. Other states, such
     * as STATE_TURNING_ON, send nothing.
     */
    private final BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDestroyed) return;

            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the default for a missing extra. It matches no case below, so nothing
                // is broadcast.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        fn.appendLog("BluetoothLe: BLE was turned off", true);
                        broadcastUpdate("ACTION_BLUETOOTH_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        broadcastUpdate("ACTION_BLUETOOTH_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        broadcastUpdate("ACTION_BLUETOOTH_OFF");
                        break;
                }
            }
        }
    };

    /**
     * The flag turns a repeated register or unregister into a no-op. A second onBind therefore
     * does not register the receiver twice, and unregisterReceiver is not called for a receiver
     * that is not registered. The method does nothing once isDestroyed is set.
     */
    private void registerBluetoothStateChangedReceiver(boolean bRegister) {
        synchronized (receiverLock) {
            if (isDestroyed) return;

            if(bRegister) {
                if(!isBluetoothStateChangeReceiverRegistered) {
                    try {
                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        registerReceiver(bluetoothStateChangeReceiver, filter);
                        isBluetoothStateChangeReceiverRegistered = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to register bluetooth receiver: " + e.getMessage());
                    }
                }
            }
            else if(isBluetoothStateChangeReceiverRegistered){
                try {
                    unregisterReceiver(bluetoothStateChangeReceiver);
                    isBluetoothStateChangeReceiverRegistered = false;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to unregister bluetooth receiver: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Also mirrored to vars.bluetoothConnectionState for code that reads the shared Variables
     * instead of binding to the service.
     */
    private void updateConnectionState(final int newState) {
        mConnectionState = newState;
        vars.bluetoothConnectionState = newState;
    }

    /**
     * Matches each discovered service's looked-up name against every GattAttributes name that
     * starts with "Chargie". For a match with the characteristic present, it records the UUID and
     * name in Variables, enables notifications, builds a BLEMessageSender over sendBuffer, sets
     * the capabilities and broadcasts ACTION_GOT_CHARACTERISTICS. A later matching service
     * overwrites all of these.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null || isDestroyed) {
            return;
        }
        
        final ArrayList<HashMap<String, String>> gattServiceData =
                new ArrayList<>();
        final List<String> chargieServiceNames = new ArrayList<>();

        // Get all possible Chargie service names
        for (Map.Entry<String, String> entry :
                GattAttributes.attributes.entrySet()) {
            String serviceName = entry.getValue();
            // Unknown services look up as "unknown_service", which lacks the prefix, so they never
            // match.
            if (serviceName.startsWith("Chargie")) {
                chargieServiceNames.add(serviceName);
            }
        }

        for (BluetoothGattService gattService : gattServices) {

            if (isDestroyed) {
                return;
            }

            final HashMap<String, String> currentServiceData =
                    new HashMap<>();
            final String uuid =
                    gattService.getUuid().toString();
            final String serviceName =
                    GattAttributes.lookup(uuid, "unknown_service");

            // Check if service name equals any Chargie service name
            if (chargieServiceNames.contains(serviceName)) {

                // Set the current Chargie's service UUID and name for having a reference
                vars.stringServiceUUID = uuid;
                vars.chargieVersionType = serviceName;
                fn.appendLog("Discovered Chargie type: " + vars.chargieVersionType);

                characteristicTX = gattService.getCharacteristic(UUID_HM_RX_TX);
                characteristicRX = gattService.getCharacteristic(UUID_HM_RX_TX) ;

                // Subscribe to receive data changes
                if (characteristicRX != null
                        && characteristicTX != null
                        && !isDestroyed) {

                    // Notifications are enabled before the sender exists. Data arriving in between
                    // is broadcast but not passed to a sender.
                    setCharacteristicNotification(characteristicRX, true);

                    synchronized (gattLock) {
                        // Initialize message handler with error callback
                        if (!isDestroyed) {
                            // The sender receives this service, which it writes through, and the
                            // shared sendBuffer.
                            bleMessageSender = new BLEMessageSender(this, sendBuffer,
                                    new BLEMessageSender.BleMessageSenderListener() {
                                        @Override
                                        public void onMessageSent() {
                                            // Message sent successfully, no action needed here
                                        }

                                        @Override
                                        public void onMessageFailed() {
                                            // A failed send is shouted through fn as
                                            // ACTION_GATT_DISCONNECTED. It is not sent through
                                            // broadcastUpdate, and no cleanup runs here.
                                            if (!isDestroyed) {
                                                fn.shout(ACTION_GATT_DISCONNECTED, true);
                                            }
                                        }
                                    });
                        }
                    }

                    Log.d(TAG, "Got TX/RX characteristics");

                    currentServiceData.put(
                            "NAME", serviceName);
                    currentServiceData.put("UUID", uuid);
                    gattServiceData.add(currentServiceData);

                    // Set Chargie capabilities based on type
                    if (serviceName.equals("Chargie Founder Edition") ||
                            serviceName.equals("Chargie Founder Edition v2")) {
                        vars.capabilities = 0;
                    } else {
                        vars.capabilities = ( Constants.CAPA_ANDROID_AUTO | Constants.CAPA_TIMED_CHARGING | Constants.CAPA_CURRENT_SENSOR
                                | Constants.CAPA_CALIBRATION | Constants.CAPA_STEALTH_MODE | Constants.CAPA_FLASH_WRITABLE );
                    }

                    if(!isDestroyed) {
                        broadcastUpdate(ACTION_GOT_CHARACTERISTICS);
                    }


                } else {
                    Log.w(TAG, "Characteristic RX or TX not found for " +
                            "service: " + serviceName);
                }
            }
        }
    }

    /**
     * Checks if the BLE connection is currently established and active.
     *
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        // Returns false once destroyed, even if the state field still says STATE_CONNECTED.
        return mConnectionState == STATE_CONNECTED && !isDestroyed;
    }

    /**
     * Sends a bare intent with no extras through LocalBroadcastManager, so only receivers in this
     * process get it. A failure is logged, not thrown.
     */
    private void broadcastUpdate(String action) {
        if (isDestroyed || action == null) return;

        try {
            final Intent intent = new Intent(action);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to broadcast update: " + e.getMessage());
        }
    }

    /**
     * EXTRA_DATA is set only for a non-empty value. For a null or zero-length value the intent
     * carries no extra, and getStringExtra on the receiving side returns null.
     */
    private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        if (isDestroyed || characteristic == null) return;

        try {
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.UTF_8));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to broadcast characteristic update: " + e.getMessage());
        }
    }

    /**
     * The adapter-state receiver lives for as long as clients are bound: it is registered here and
     * removed in onUnbind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Register broadcast receiver to get updates on bluetooth state change.
        registerBluetoothStateChangedReceiver(true);

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unregister broadcast receiver
        registerBluetoothStateChangedReceiver(false);
        return super.onUnbind(intent);
    }

    /**
     * Initializes the BluetoothLe. Returns true if the server initializes successfully.
     */
    public boolean initialize() {
        // Returns false when destroyed, when there is no BluetoothManager or when there is no
        // adapter. It can be called repeatedly: the manager and the worker thread are created
        // once, while the adapter is fetched again on each call.
        if (isDestroyed) return false;

        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // The worker thread is started only once. onDestroy quits it and nulls both references.
        if (mGattHandlerThread == null) {
            mGattHandlerThread = new HandlerThread("BLEGattThread");
            mGattHandlerThread.start();
            mGattHandler = new Handler(mGattHandlerThread.getLooper());
        }

        return true;
    }

    /**
     * Runs on the main looper once CONNECTION_TIMEOUT has passed after startConnectionTimer. While
     * still connecting and under the retry limit, it closes the half-open link and schedules
     * connect() to the same address. Otherwise it broadcasts ACTION_GATT_TIMEOUT.
     */
    private void handleConnectionTimeout() {
        if (isDestroyed) return;

        // Trace for one connect(): timeouts with attempts 0 to 4 each schedule a retry and
        // increment the count. The sixth timeout sees 5 and broadcasts ACTION_GATT_TIMEOUT, so one
        // connect() gets five retries. A timeout that fires while not connecting also takes the
        // else branch.
        if (mConnectionState == STATE_CONNECTING && connectionAttempts < 5) {
            // Without an address there is nothing to reconnect to, and it returns without
            // broadcasting.
            if (lastConnectedDeviceAddress == null || lastConnectedDeviceAddress.isEmpty()) {
                return;
            }

            // Keep the address, the cleanup below clears it
            final String retryAddress = lastConnectedDeviceAddress;

            // Try to reconnect
            disconnect("handleConnectionTimeout");
            cleanupConnection();

            // Schedule retry after a short delay using main handler
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!isDestroyed) {
                    // connect() starts a new count; a retry keeps this one, so the limit is reached
                    final int attempts = connectionAttempts;
                    connect(retryAddress);
                    connectionAttempts = attempts;
                }
            }, 1000);

            // Incremented right after scheduling and before the retry runs, so the snapshot taken
            // inside the retry already includes this increment.
            connectionAttempts++;
        } else {
            // Broadcast timeout error
            try {
                broadcastUpdate(ACTION_GATT_TIMEOUT);
            } catch (Exception e) {
                fn.appendLog("handleConnectionTimeout error: " +
                        e.getMessage(), true);
                System.gc();
            }
        }
    }

    /**
     * Sets the connection timeout duration in milliseconds
     * @param timeoutMs Connection timeout in milliseconds
     */
    public void setConnectionTimeout(int timeoutMs) {
        // The new value applies to the next startConnectionTimer call.
        CONNECTION_TIMEOUT = timeoutMs;

        // The restart counts the full new duration from now. Setting 8000 ms three seconds into a
        // 5000 ms wait makes the timeout fire 11 seconds after connect().
        if (mConnectionState == STATE_CONNECTING) {
            cancelConnectionTimer();
            startConnectionTimer();
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * @param address The device address of the destination device.
     * @return true if the connection is initiated successfully.
     *         The connection result is reported asynchronously through
     *         the GATT callback.
     */

    public boolean connect(final String address) {
        // Add early return if service is being destroyed
        if (isDestroyed || mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The cleanup closes any previous GATT handle, destroys the sender, and empties the buffer
        // and the address before a new link is opened.
        connectionAttempts = 0; // Reset the counter
        cleanupConnection();
        // Check if already connected
        synchronized (gattLock) {
            if (address.equals(lastConnectedDeviceAddress)
                    && mBluetoothGatt != null) {
                Log.d(TAG, "Already connected to this device. " +
                        "Trying to reconnect.");
                return mBluetoothGatt.connect();
            }
        }

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address. The catch
            // below logs it, shouts TOTAL_FAILURES and returns false.
            final BluetoothDevice device =
                    mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found. Unable to connect.");
                return false;
            }

            synchronized (gattLock) {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBluetoothGatt = device.connectGatt(this,
                            false,
                            mGattCallback,
                            BluetoothDevice.TRANSPORT_LE,
                            BluetoothDevice.PHY_LE_1M_MASK,
                            mGattHandler);
                } else {
                    mBluetoothGatt = device.connectGatt(this,
                            false,
                            mGattCallback,
                            BluetoothDevice.TRANSPORT_LE);
                }
            }

            Log.w(TAG, "Trying to create a new connection.");
            // The address is set after connectGatt so a timeout retry can use it. The state
            // becomes STATE_CONNECTING and the timer is armed last, and true means only that the
            // attempt has started.
            lastConnectedDeviceAddress = address;
            updateConnectionState(STATE_CONNECTING);
            startConnectionTimer();
            return true;

        } catch (IllegalArgumentException e) {
            fn.appendLog("connect error: " + e.getMessage(), true);
            fn.shout("TOTAL_FAILURES",true);

            return false;
        }
    }

    /**
     * Cancelling first keeps at most one timeout queued, however often this is called.
     */
    private void startConnectionTimer() {
        if (isDestroyed) return;

        cancelConnectionTimer();
        connectionTimeoutHandler.postDelayed(connectionTimeoutRunnable,
                CONNECTION_TIMEOUT);
    }

    private void cancelConnectionTimer() {
        connectionTimeoutHandler.removeCallbacks(connectionTimeoutRunnable);
    }

    /**
     * Changes the adapter only when its current state differs from the one requested. Does nothing
     * before initialize() or after destroy.
     */
    public void setBLEstate(final boolean enabled) {
        if (isDestroyed || mBluetoothAdapter == null) {
            return;
        }

        if (enabled) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
        }
    }

    /**
     * Calls disconnect and then close on the handle. The finally block clears the handle, both
     * characteristics and the address even if either call throws, so the next connect() builds a
     * fresh handle. mConnectionState is left as it is.
     */
    public void disconnect(final String source) {
        synchronized (gattLock) {
            if (mBluetoothGatt != null) {
                try {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error during disconnect: " + e.getMessage());
                } finally {
                    mBluetoothGatt = null;
                    characteristicRX = null;
                    characteristicTX = null;
                    lastConnectedDeviceAddress = "";
                }
            }
        }
    }

    /**
     * Destroys and drops the sender under gattLock, then close() tears down the GATT link and
     * empties the buffer. The remaining fields are then cleared. connect(), the disconnect
     * callbacks, the timeout and onDestroy all call it.
     */
    public void cleanupConnection() {
        synchronized (gattLock) {

            if (bleMessageSender != null) {
                bleMessageSender.destroy();
                bleMessageSender = null;
            }
        }

        close();

        synchronized (sendBufferLock) {
            if (sendBuffer != null) {
                sendBuffer.clear();
            }
        }
        lastConnectedDeviceAddress = "";
        characteristicTX = null;
        characteristicRX = null;
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are released
     * properly.
     */
    public void close() {

        // Disconnects and empties the message buffer. Unlike cleanupConnection, it leaves the
        // BLEMessageSender in place.
        disconnect("close");

        synchronized (sendBufferLock) {
            sendBuffer.clear();
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A missing adapter or characteristic shouts TOTAL_FAILURES, unless the service is
        // destroyed. With no GATT handle the read is skipped without any signal.
        if (isDestroyed || mBluetoothAdapter == null || characteristic == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or characteristic is null");
            if (!isDestroyed) {
                fn.shout("TOTAL_FAILURES",true);
            }
            return;
        }

        synchronized (gattLock) {
            if (mBluetoothGatt != null && !isDestroyed) {
                // The result comes back in onCharacteristicRead, which broadcasts it as
                // ACTION_DATA_AVAILABLE.
                mBluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }

    /**
     * Writes a given characteristic and its values to the associated remote device.
     *
     * @param characteristic The characteristic to write.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Add early return if service is being destroyed

        if (isDestroyed || characteristic == null) {
            Log.w(TAG, "Characteristic is null or service destroyed, cannot write");
            if (!isDestroyed) {
                fn.shout("TOTAL_FAILURES",true);
            }
            return;
        }

        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            if (!isDestroyed) {
                fn.shout("TOTAL_FAILURES",true);
            }
            return;
        }

        // Use the connection status helper to check if we're connected
        if (!isConnected()) {
            // When not connected the write is dropped quietly, without the TOTAL_FAILURES shout
            // used for the null checks above.
            return;
        }

        // Read without gattLock: BLEMessageSender writes while holding its sendBufferLock, which
        // sendString and onCharacteristicChanged take inside gattLock, so waiting for gattLock here
        // could deadlock. A write racing a disconnect fails and is caught below.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt != null && !isDestroyed) {
            try {
                gatt.writeCharacteristic(characteristic);
            } catch (Exception e) {
                Log.e(TAG, "Error writing characteristic: " + e.getMessage());
            }
        }
    }

    /**
     * False after destroy and before initialize() has obtained an adapter.
     */
    public boolean isBluetoothEnabled() {
        if (isDestroyed) return false;

        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (isDestroyed
                ||mBluetoothAdapter == null
                || characteristic == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or characteristic is null");
            if (!isDestroyed) {
                fn.shout("TOTAL_FAILURES", true);
            }
            return;
        }

        synchronized (gattLock) {
            if (mBluetoothGatt != null && !isDestroyed) {
                // Enabling locally only routes notifications to this callback. The CCCD descriptor
                // write below tells the peripheral to send them.
                mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
                BluetoothGattDescriptor descriptor
                        = characteristic.getDescriptor(
                        UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));

                if (descriptor != null) {
                    try {
                        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        // The descriptor write is queued asynchronously and its outcome is not
                        // awaited here. Exceptions are logged.
                        mBluetoothGatt.writeDescriptor(descriptor);
                    } catch (Exception e) {
                        Log.e(TAG, "Error writing descriptor: " + e.getMessage());
                    }
                } else {
                    Log.w(TAG, "Descriptor not found for characteristic "
                            + characteristic.getUuid());
                }
            }
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null when there is no GATT handle or after destroy. Otherwise it returns
        // whatever service discovery has filled in, and displayGattServices treats null as nothing
        // to do.
        synchronized (gattLock) {
            if (mBluetoothGatt == null || isDestroyed) {
                return null;
            }

            return mBluetoothGatt.getServices();
        }
    }

    @Override
    public void onDestroy() {
        // isDestroyed is set first, so callbacks and timer runs that arrive during teardown return
        // early. The timer is then cancelled, the connection cleaned up and the worker thread
        // stopped.
        super.onDestroy();

        // Mark as destroyed first to prevent new operations
        isDestroyed = true;

        // Cancel any pending handlers
        cancelConnectionTimer();

        // Clean up all BLE resources
        cleanupConnection();

        // Unregister the bluetooth state receiver
        registerBluetoothStateChangedReceiver(false);

        // Stop the GATT handler thread
        if (mGattHandlerThread != null) {
            mGattHandlerThread.quitSafely();
            try {
                // Waits at most 1000 ms for the worker thread. The references are dropped
                // afterwards even if the thread is still running.
                mGattHandlerThread.join(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while waiting for handler thread to finish");
            }
            mGattHandlerThread = null;
            mGattHandler = null;
        }

        Log.w(TAG, "BluetoothLe service destroyed");
    }

}
