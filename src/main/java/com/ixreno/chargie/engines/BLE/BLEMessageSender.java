/*
 * Queues text messages in a shared list and writes them one at a time to the BLE service's
 * transmit characteristic, keeping each at the head of the list until a receipt arrives. After
 * each write, a delayed check on the main looper either resends the head with a doubled wait or,
 * once the retry limit is reached, drops it and moves on. A receipt containing "OK" removes the
 * head, resets the retry state and sends the next entry. queueIsRunning records whether a head
 * message is in flight, so sendString starts the queue only when it is idle.
 */
package com.ixreno.chargie.engines.BLE;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixreno.chargie.singletons.Functions;

import java.util.List;

public class BLEMessageSender {
    private static final String TAG = "BLEMessageSender";

    /**
     * The first wait for a receipt; each timeout doubles it, so the head is written up to four
     * times, with waits of 2000, 4000, 8000 and 16000 ms (about 30 s in all), before it is
     * dropped.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 2000L;
    private static final int MAX_RETRY_COUNT = 3;
    private static final double BACKOFF_MULTIPLIER = 2.0;

    /**
     * True while the head of sendBuffer has been written and awaits its receipt or timeout;
     * cleared when the buffer empties, the link is down or destroy runs.
     */
    private volatile boolean queueIsRunning = false;
    private volatile int retryCount = 0;
    private volatile long retryDelay = INITIAL_RETRY_DELAY_MS;

    private final Handler messageSentCheckHandler = new Handler(Looper.getMainLooper());
    private final Object sendBufferLock = new Object();

    private volatile boolean isDestroyed = false;

    private volatile BluetoothLe bluetoothLeService;
    /**
     * Shared with the caller and not copied; the head entry is the one in flight, and every change
     * to its contents here happens under sendBufferLock.
     */
    private final List<String> sendBuffer;
    private final BleMessageSenderListener listener;
    private final Functions fn = Functions.getInstance();

    public interface BleMessageSenderListener {
        void onMessageSent();
        void onMessageFailed();
    }

    /**
     * All three arguments are required. The buffer may already hold messages, which start sending
     * once the posted sendNext runs on the main thread after the constructor returns.
     */
    public BLEMessageSender(BluetoothLe service, List<String> sendBuffer, BleMessageSenderListener listener) {
        if (service == null || sendBuffer == null || listener == null) {
            throw new IllegalArgumentException("service, sendBuffer and listener cannot be null");
        }

        this.bluetoothLeService = service;
        this.sendBuffer = sendBuffer;
        this.listener = listener;
        Log.i(TAG, "BLEMessageSender: Initialized");
        messageSentCheckHandler.post(() -> { if (!isDestroyed)sendNext("BLEMessageSender: Constructor");  });
    }

    /**
     * Refuses null or empty text. When the link is down it reports onMessageFailed without
     * queueing. Otherwise it appends the text, or inserts it near the front when atFront is set,
     * and starts the queue if it is idle.
     */
    public void sendString(String string, boolean atFront, String from) {
        if (isDestroyed || string == null || string.isEmpty()) {
            Log.e(TAG, "sendString: Invalid parameters or destroyed");
            return;
        }

        if (bluetoothLeService == null) {
            Log.e(TAG, "sendString: bluetoothLeService is null; ignoring.");
            return;
        }

        if (!bluetoothLeService.isConnected()) {
            Log.e(TAG, "sendString: Bluetooth not connected");
            if (listener != null && !isDestroyed) listener.onMessageFailed();
            return;
        }

        // Add message to buffer
        synchronized (sendBufferLock) {
            if (atFront) {
                // While the queue runs, index 0 is the message being sent or awaiting its receipt,
                // so the new one goes right behind it.
                sendBuffer.add(queueIsRunning && !sendBuffer.isEmpty() ? 1 : 0, string);
            } else {
                sendBuffer.add(string);
            }
        }

        // Start queue if not already running. Under sendBufferLock, as sendNext takes it before
        // this; holding this first could deadlock against the receipt and retry handlers.
        synchronized (sendBufferLock) {
            if (!queueIsRunning && !isDestroyed) {
                sendNext("sendString(starting queue)");
            }
        }
    }

    /**
     * Writes the current head without removing it. Removal happens only on an OK receipt or once
     * retries run out, so a resend writes the same entry again.
     */
    private void sendNext(String from) {
        if (isDestroyed) {
            return;
        }

        if (bluetoothLeService == null) {
            Log.e(TAG, "SendNext: BluetoothLeService is null");
            return;
        }

        if (!bluetoothLeService.isConnected()) {
            Log.e(TAG, "SendNext: Bluetooth not connected");
            synchronized (this) {
                queueIsRunning = false;
            }
            return;
        }

        // Cancel any existing message sent check
        messageSentCheckHandler.removeCallbacksAndMessages(null);

        synchronized (sendBufferLock) {
            if (sendBuffer == null || sendBuffer.isEmpty()) {
                synchronized (this) {
                    queueIsRunning = false;
                }
                Log.i(TAG, "SendNext: buffer empty");
                return;
            }

            final String outgoing = sendBuffer.get(0);

            synchronized (this) {
                queueIsRunning = true;
            }

            // A null or empty head cannot be sent, so it is discarded and the next entry is tried
            // at once, recursing through each such entry in a row.
            if (outgoing != null && !outgoing.isEmpty()) {
                directBLESend(outgoing, "sendNext: " + from);
                scheduleMessageSentCheck();
            } else {
                Log.e(TAG, "Empty message in buffer, removing");
                sendBuffer.remove(0);
                synchronized (this) {
                    queueIsRunning = false;
                }
                if (!sendBuffer.isEmpty() && !isDestroyed) {
                    sendNext("sendNext: after removing empty message");
                }
            }
        }
    }

    /**
     * When the characteristic is missing or the link is down, this returns without a callback, yet
     * sendNext still schedules the timeout, so the head is tried again later.
     */
    private void directBLESend(String string, String from) {
        if (isDestroyed || bluetoothLeService == null) {
            Log.e(TAG, "directBLESend: service is null or destroyed");
            return;
        }

        if (!bluetoothLeService.isConnected()) {
            Log.e(TAG, "directBLEsend: Bluetooth not connected");
            return;
        }

        if (bluetoothLeService.characteristicTX == null) {
            Log.e(TAG, "BluetoothLeService characteristicTX is null");
            return;
        }

        if (bluetoothLeService.isBluetoothEnabled() && bluetoothLeService.isConnected()) {
            try {
                BluetoothGattCharacteristic characteristic = bluetoothLeService.characteristicTX;
                // Text is encoded with the platform default charset before the write.
                characteristic.setValue(string.getBytes());
                bluetoothLeService.writeCharacteristic(characteristic);
            } catch (Exception e) {
                Log.e(TAG, "Send error: " + e.getMessage());
                if (listener != null && !isDestroyed) listener.onMessageFailed();
            }
        } else {
            Log.w(TAG, "Bluetooth not connected or enabled");
            if (listener != null && !isDestroyed) listener.onMessageFailed();
        }
    }

    /**
     * The delay is read from retryDelay when the check is posted, so a retry's doubled value
     * applies to the check scheduled by that retry's own sendNext.
     */
    private void scheduleMessageSentCheck() {
        if (isDestroyed) {
            return;
        }

        messageSentCheckHandler.removeCallbacksAndMessages(null);
        messageSentCheckHandler.postDelayed(() -> {
            if (isDestroyed) {
                return;
            }

            synchronized (sendBufferLock) {
                if (sendBuffer == null || sendBuffer.isEmpty()) return;

                // On timeout with the link still up, the head is resent if retries remain;
                // otherwise it is dropped, the retry state is reset and the next entry is started.
                // If the link is down, the queue just stops and the head stays in place for a
                // later send.
                if (bluetoothLeService != null && bluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    if (retryCount < MAX_RETRY_COUNT) {
                        retryCount++;
                        // Example: 2000 becomes 4000 on retry one, 8000 on retry two and 16000 on
                        // retry three.
                        retryDelay = (long)(retryDelay * BACKOFF_MULTIPLIER);
                        Log.i(TAG, "Retry " + retryCount + " for message: " + sendBuffer.get(0));
                        sendNext("scheduleMessageSentCheck retry");
                    } else {
                        Log.e(TAG, "Max retries reached, message dropped: " + sendBuffer.get(0));
                        sendBuffer.remove(0);
                        resetRetryLogic();
                        synchronized (this) {
                            queueIsRunning = false;
                        }
                        if (!sendBuffer.isEmpty() && !isDestroyed) {
                            sendNext("scheduleMessageSentCheck: after max retries");
                        }
                    }
                } else {
                    Log.w(TAG, "Connection lost during retry check");
                    synchronized (this) {
                        queueIsRunning = false;
                    }
                }
            }
        }, retryDelay);
    }

    /**
     * Called after a message completes or is dropped, so the next message starts with a zero count
     * and the initial delay.
     */
    private void resetRetryLogic() {
        retryCount = 0;
        retryDelay = INITIAL_RETRY_DELAY_MS;
    }

    // Called when we receive an acknowledgment
    public void OKmessageHandler(String receipt) {
        // Receipts are ignored after destroy or when empty. Any other receipt is logged, but only
        // text containing "OK" counts as delivery of the head.
        if (isDestroyed || receipt == null || receipt.isEmpty()) {
            return;
        }

        if (sendBuffer == null) return;
        fn.appendLog("Response: " + receipt);

        if (receipt.contains("OK")) {
            synchronized (sendBufferLock) {
                if (!sendBuffer.isEmpty()) {
                    Log.w(TAG, "Sent: " + sendBuffer.get(0));
                    sendBuffer.remove(0);
                    resetRetryLogic();
                    // Stops the pending timeout so the acknowledged message is not resent or
                    // dropped after its removal.
                    messageSentCheckHandler.removeCallbacksAndMessages(null);

                    if (!sendBuffer.isEmpty() && !isDestroyed) {
                        sendNext("OKmessageHandler");
                    } else {
                        synchronized (this) {
                            queueIsRunning = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Afterwards, sendString and OKmessageHandler return early. Clearing the list also empties the
     * caller's shared list, since it is the same object, and the service reference is released.
     */
    public void destroy() {
        isDestroyed = true;

        if (messageSentCheckHandler != null) {
            messageSentCheckHandler.removeCallbacksAndMessages(null);
        }

        synchronized (sendBufferLock) {
            if (sendBuffer != null) {
                sendBuffer.clear();
            }
        }

        synchronized (this) {
            queueIsRunning = false;
        }

        bluetoothLeService = null;

        Log.i(TAG, "BLEMessageSender: Destroyed");
    }
}
