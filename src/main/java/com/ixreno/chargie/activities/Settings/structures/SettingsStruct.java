/*
 * Holds every per-device setting as public fields with defaults, in the shape SettingsManager
 * writes to and reads from JSON. The constructor gives each of the seven weekdays one default
 * schedule entry and fills the device profile with 100 blank charge samples. The nested types
 * describe a schedule entry, a named profile and one charge sample.
 */
package com.ixreno.chargie.activities.Settings.structures;

import android.content.SharedPreferences;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.App;

import java.util.ArrayList;
import java.util.List;

public class SettingsStruct {
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    public int workMode = 0;
    public boolean passthroughDataModeActive = false;
    /**
     * The zero address marks a struct never tied to a device; it is saved under that key but left
     * out of the device list.
     */
    public String deviceAddress = "00:00:00:00:00:00";
    public String deviceName = "Chargie";
    public int tickerUpdateInterval = 30000;
    public int chargeLimit = 85;
    public boolean hardwareLimiterEnabled = false;
    public String stringVersionName = "";
    public String stringServiceUUID = "";
    public boolean forceNightMode = false;
    public boolean completeDarkMode = false;
    public String serialNumber = "0000000000";
    public int cutOffTemperature = 60;
    public int cutOffVoltage = 4200;
    public int cutOffCurrent = 3000;
    public int cutOffWattage = 10000;
    /**
     * Indexed by day 0 to 6, with at least one entry per day after construction.
     */
    public List<ScheduleTimeStruct>[] weekScheduleArray;
    public int schedulerLastClickedDay = 0;
    public int schedulerLastClickedTask = 0;
    public int checkPowerStateDelay = 5000;
    public boolean toppingUp = false;
    public boolean topUpEnabled = false;
    public boolean chargingSchedulerEnabled = true;
    public boolean chargingSchedulerActive = false;
    public boolean overnightChargingEnabled = false;
    public boolean overnightChargingActive = false;
    public DeviceProfileStruct deviceProfileStruct;
    public List<Double> chargingCurrents;
    public double userProvidedChargingCurrent;
    public boolean disableDeviceCheck = false;
    public boolean coldUnplugDetection = false;
    /**
     * Unlike deviceProfileStruct, this profile keeps an empty data list after construction.
     */
    public DeviceProfileStruct devicePowerProfiles = new DeviceProfileStruct();
    public int currentPowerProfile;
    public int unplugWaitDelay = 2000;
    public long capabilities;
    /**
     * Stored inverted as the IMPERIAL_UNITS preference.
     */
    public boolean useMetricSystem = true;
    public int allowedChargeDrop = 3;
    public float maxChargingTemperature = 60;

    public SettingsStruct(){
        weekScheduleArray = new ArrayList[7];
        deviceProfileStruct = new DeviceProfileStruct();
        chargingCurrents = new ArrayList<>();
        userProvidedChargingCurrent = 1000;

        for(int i =0; i < weekScheduleArray.length; i++){
            if(weekScheduleArray[i] == null) {
                weekScheduleArray[i] = new ArrayList<>();
                weekScheduleArray[i].add(new ScheduleTimeStruct());
            }
        }

        // Always true here, since the new profile's data list starts empty, so every new struct
        // gets exactly 100 samples.
        if(deviceProfileStruct.data.size() == 0){
            for(int i = 0; i < 100;i++){
                deviceProfileStruct.data.add(new ChargeStruct());
            }
        }
    }

    public static class ScheduleTimeStruct{
        public String content = "";
        public int hour = 0;
        public int minute = 0;
        public int overnightLevel = 60;
        public int topUpLevel = 90;
        public boolean active = false;
        public boolean overnightChargingEnabled = false;
    }

    public static class DeviceProfileStruct{
        /**
         * The default name comes from the app's resources, so App.getInstance() must be ready
         * whenever a profile, and therefore any SettingsStruct, is constructed.
         */
        public String name = App.getInstance().getString(R.string.this_device);
        public ArrayList<ChargeStruct> data;
        public DeviceProfileStruct(){
            this.data = new ArrayList<>();
        }
    }

    public static class ChargeStruct{
        public long duration = 0;
        public double volts = 0;
        public double amps = 0;
        public double milliampHours = 0;
        public double watts = 0;
        public double temperature = 0;
        public ChargeStruct() { }
    }
}
