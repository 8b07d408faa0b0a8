/*
 * Stand-in for the charge-limiter hardware, for the tests and the start command (StartApp): a
 * Bluetooth LE module with a relay (PIO2) between a wall charger and the phone. It works through
 * Robolectric's own Bluetooth LE shadows, so the app's scan, GATT and message code run unchanged:
 * it advertises its service to running scans, accepts GATT connections with the HM_RX_TX
 * characteristic and its client-config descriptor, and answers each written AT+ command by a
 * notification computed from the state it keeps. When it is this phone's charger, its relay plugs
 * and unplugs the phone as Android reports it (sticky ACTION_BATTERY_CHANGED, then
 * ACTION_POWER_CONNECTED or ACTION_POWER_DISCONNECTED).
 */
package com.ixreno.chargie.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ChargeLimiterDevice {
    /** The device advertises this often; a running scan sees it at its next advertisement. */
    public static final long ADVERTISING_INTERVAL_MS = 1000;

    public final String address;
    public final int rssi;
    private String name;
    private UUID service = Constants.CHARGIE_SERVICE_UUID.getUuid();
    private boolean powersThisPhone = true;
    private boolean inRange;
    private boolean phonePlugged;
    private int batteryLevel = 50;
    private int temperatureTenths = 250;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final List<String> commands = new CopyOnWriteArrayList<>();
    /** What each AT command sets and reports, by its four-letter name: "PIO2" holds "1" or "0". */
    private final Map<String, String> values = new HashMap<>();
    /** Calibration tables VCAL and ACAL: rows of {adc, value in mV or mA}. */
    private final Map<String, List<int[]>> tables = new HashMap<>();
    private final Map<String, List<Integer>> tableWrites = new HashMap<>();
    private Link link;

    /** A device that is this phone's charger, its relay on; call inRange() to switch it on. */
    public ChargeLimiterDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        reset();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Its output powers something else: its relay does not change this phone's power. */
    public ChargeLimiterDevice notPoweringThisPhone() {
        powersThisPhone = false;
        return this;
    }

    /** Advertises and offers another service UUID (of gatt_attributes_keys) than the default. */
    public ChargeLimiterDevice advertising(String serviceUuid) {
        service = UUID.fromString(serviceUuid);
        return this;
    }

    /**
     * Switches the device on within reach of the phone: it advertises, accepts connections and,
     * as this phone's charger, powers the phone while its relay is on.
     */
    public ChargeLimiterDevice inRange() {
        if (!inRange) main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
        inRange = true;
        powerPhone();
        return this;
    }

    /** Every command written to it, in order, e.g. "AT+PIO20". */
    public List<String> commands() {
        return commands;
    }

    /** The value it holds for a command: value("PIO2") is "1" while the relay is on. */
    public String value(String command) {
        return values.get(command);
    }

    /** Sets what it holds for a command ("CAPA", "FWVR", "PIO2"...), as the hardware would. */
    public void set(String command, String value) {
        values.put(command, value);
        if (command.equals("PIO2")) powerPhone();
    }

    public boolean relayOn() {
        return "1".equals(values.get("PIO2"));
    }

    public String name() {
        return name;
    }

    public boolean isConnected() {
        return link != null && link.open();
    }

    /** The phone's battery level, as reported while this device is its charger. */
    public void setBatteryLevel(int percent) {
        batteryLevel = percent;
        powerPhone();
    }

    /** The phone's battery temperature, as reported while this device is its charger. */
    public void setTemperature(double celsius) {
        temperatureTenths = (int) Math.round(celsius * 10);
        powerPhone();
    }

    /** Factory state; AT+RESE1 comes back to it. Capabilities and versions stay as set. */
    private void reset() {
        values.put("PIO2", "1");
        values.put("PIO3", "0");
        values.put("AAUT", "0");
        values.put("STLH", "0");
        values.put("HWSM", "0");
        values.put("AUTO", "0");
        values.put("LPWR", "3.0");
        values.put("HPWR", "4.0");
        values.put("RTRY", "60");
        values.putIfAbsent("CAPA", String.valueOf(Constants.CAPA_ANDROID_AUTO | Constants.CAPA_TIMED_CHARGING
                | Constants.CAPA_CURRENT_SENSOR | Constants.CAPA_CALIBRATION | Constants.CAPA_STEALTH_MODE
                | Constants.CAPA_FLASH_WRITABLE));
        values.putIfAbsent("FWVR", "3");
        values.putIfAbsent("HWVR", "2");
        tables.put("VCAL", new ArrayList<>(Arrays.asList(new int[]{0, 0}, new int[]{4095, 20000})));
        tables.put("ACAL", new ArrayList<>(Arrays.asList(new int[]{0, 0}, new int[]{4095, 5000})));
    }

    private void advertise() {
        if (!inRange) return;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    /** Flags, the complete list of 128-bit service UUIDs and the complete local name. */
    private byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** A GATT connection the phone opens: offers the service and, when in range, connects. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattCharacteristic rxTx = new BluetoothGattCharacteristic(UUID.fromString(app.getString(R.string.HM_RX_TX)),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        rxTx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(app.getString(R.string.CLIENT_CHARACTERISTIC_CONFIG)),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(rxTx);
        shadow.addDiscoverableService(gattService);
        shadow.allowCharacteristicNotification(rxTx);
        shadow.setRssi(rssi);
        link = new Link(gatt, shadow, rxTx, shadow.getGattCallback());
        shadow.setGattCallback(link);
        if (inRange) shadow.notifyConnection(address);
    }

    /** Runs one written command and answers it; each answer holds "OK", as the app's queue needs. */
    private void receive(String command) {
        commands.add(command);
        if (!command.startsWith("AT+") || command.length() < 7) return;
        String cmd = command.substring(3, 7);
        String arg = command.substring(7);
        if (arg.startsWith("=")) arg = arg.substring(1);
        boolean query = arg.isEmpty() || arg.equals("?");
        switch (cmd) {
            case "STAT":
                reply(String.format(Locale.US, "OK+STAT:%.2f/%.2f", amps(), volts()));
                return;
            case "ADCX":
                reply("RR+ADCX:" + adc("VCAL", volts() * 1000) + "," + adc("ACAL", amps() * 1000));
                reply("OK+ADCX");
                return;
            case "VCAL":
            case "ACAL":
                calibration(cmd, arg, query);
                return;
            case "RESE":
                reset();
                reply("OK+RESE:" + arg);
                powerPhone();
                return;
            case "NAME":
                if (!query) {
                    name = arg;
                    shadowOf(device).setName(arg);
                }
                reply("OK+NAME:" + name);
                return;
            case "THLD":
                if (!query) {
                    String[] powers = arg.split(",");
                    values.put("LPWR", powers[0]);
                    values.put("HPWR", powers.length > 1 ? powers[1] : "0.0");
                }
                reply("OK+THLD:" + values.get("LPWR") + "," + values.get("HPWR"));
                return;
        }
        String key = cmd.equals("RETR") ? "RTRY" : cmd;
        if (!query && !Arrays.asList("CAPA", "FWVR", "HWVR").contains(cmd)) values.put(key, arg);
        reply("OK+" + cmd + ":" + values.getOrDefault(key, "?"));
        if (cmd.equals("PIO2")) powerPhone();
    }

    /**
     * "?" sends the table row by row, then OK+VCAL:x. The app writes a table as its ADC column,
     * then its value column, one number per command, and closes it with "x".
     */
    private void calibration(String cmd, String arg, boolean query) {
        List<Integer> written = tableWrites.computeIfAbsent(cmd, k -> new ArrayList<>());
        if (query) {
            for (int[] row : tables.get(cmd)) reply("RR+" + cmd + ":" + row[0] + "," + row[1]);
        } else if (arg.equals("x")) {
            List<int[]> table = new ArrayList<>();
            int rows = written.size() / 2;
            for (int i = 0; i < rows; i++) table.add(new int[]{written.get(i), written.get(rows + i)});
            tables.put(cmd, table);
            written.clear();
        } else {
            written.add(Integer.parseInt(arg.trim()));
            reply("OK+" + cmd + ":" + arg);
            return;
        }
        reply("OK+" + cmd + ":x");
    }

    private double volts() {
        return relayOn() ? 5.1 : 0;
    }

    private double amps() {
        return relayOn() && powersThisPhone && inRange ? (batteryLevel < 100 ? 1.5 : 0.1) : 0;
    }

    /** The ADC reading for a value, scaled by the table's last row. */
    private int adc(String table, double value) {
        int[] top = tables.get(table).get(tables.get(table).size() - 1);
        return top[1] == 0 ? 0 : (int) Math.round(value * top[0] / top[1]);
    }

    private void reply(String text) {
        if (link != null) link.notify(text);
    }

    /** Reports the phone's battery as Android does: plugged while this device's relay feeds it. */
    private void powerPhone() {
        if (!powersThisPhone || !inRange) return;
        boolean plugged = relayOn();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperatureTenths)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3500 + 7 * batteryLevel)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, !plugged ? BatteryManager.BATTERY_STATUS_DISCHARGING
                        : batteryLevel >= 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowBatteryManager battery = shadowOf(app.getSystemService(BatteryManager.class));
        battery.setIsCharging(plugged);
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, batteryLevel);
        if (plugged != phonePlugged) {
            phonePlugged = plugged;
            app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    /**
     * One GATT connection. The shadow calls back at once, inside the app's own GATT calls; a radio
     * answers later, so the app's callbacks are posted to the main looper, and none comes after
     * the app closed the connection. Written commands reach the device the same way.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCharacteristic rxTx;
        private final BluetoothGattCallback app;
        private boolean notifying;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCharacteristic rxTx, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.rxTx = rxTx;
            this.app = app;
        }

        boolean open() {
            return shadow.isConnected() && !shadow.isClosed();
        }

        private void later(Runnable callback) {
            main.post(() -> {
                if (!shadow.isClosed()) callback.run();
            });
        }

        void notify(String text) {
            if (!open() || !notifying) return;
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            rxTx.setValue(bytes);
            app.onCharacteristicChanged(gatt, rxTx, bytes);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            later(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String command = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            later(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (link == this && open()) receive(command);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            later(() -> app.onReadRemoteRssi(g, rssi, status));
        }
    }
}
