package com.ixreno.chargie.engines.BLE;

import android.os.ParcelUuid;

import java.util.List;

/**
 * Holds one device found by a scan. Name and RSSI can be changed after construction; address, scan
 * record and service UUIDs cannot.
 */
public class MyScanResult {
    private String deviceName;
    private String deviceAddress;
    private int rssi;
    private byte[] scanRecord;
    private List<ParcelUuid> serviceUuids;
    /**
     * Stays false until setPowerDiscoveryDevice is called.
     */
    private boolean isPowerDiscoveryEnabled = false; // Indicates if the device supports discovery

    /**
     * Constructor
     *
     * @param name Name of the discovered device
     * @param address Bluetooth MAC-address of the discovered device
     * @param rssi RSSI value of the discovered device (in dBm)
     * @param scanRecord Raw bytes of the discovered device's scan record
     * @param serviceUuids Service UUIDs of the discovered device
     */
    public MyScanResult(String name, String address, int rssi, byte[] scanRecord, List<ParcelUuid> serviceUuids) {
        this.deviceName = name;
        this.deviceAddress = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.serviceUuids = serviceUuids;
    }

    /**
     * @return Name of the discovered device
     */
    public String getName() {
        return deviceName;
    }

    /**
     * Sets the name of the discovered device
     * @param deviceName
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * @return Bluetooth MAC-address of the discovered device
     */
    public String getAddress() {
        return deviceAddress;
    }

    /**
     * @return RSSI value of the discovered device (in dBm)
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Sets the RSSI value of the discovered device
     * @param rssi
     */
    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    /**
     * @return Raw bytes of the discovered device's scan record
     */
    public byte[] getScanRecord() {
        // The stored array itself is returned, so changes made by a caller are visible through
        // this object.
        return scanRecord;
    }

    /**
     * @return Service UUIDs of the discovered device
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Sets whether the device supports discovery
     * @param isEnabled
     */
    public void setPowerDiscoveryDevice(boolean isEnabled) {
        isPowerDiscoveryEnabled = isEnabled;
    }

    /**
     * @return Whether the device supports discovery
     */
    public boolean isPowerDiscoveryDevice() {
        return isPowerDiscoveryEnabled;
    }
}
