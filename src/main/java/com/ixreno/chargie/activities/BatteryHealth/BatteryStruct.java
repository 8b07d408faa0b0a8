package com.ixreno.chargie.activities.BatteryHealth;

/**
 * Mutable holder shared through Variables. All fields stay 0 until the first fill, and
 * BatteryHealthEngine treats a declared capacity of 0 as not yet filled.
 */
public class BatteryStruct {
    public double dDeclaredBatteryCapacityMAH = 0; //Capacity as reported in the manual.
    public double dEstimatedCurrentFullChargeCapacityMAH = 0; //System telling us his guess what is the current full charge capacity
    public int iCurrentBatteryChargeMAH = 0; //Current battery charge
    public double dCurrentChargePercentage = 0; //Current battery charge in percentage taken from data above
    public float fSystemChargePercentage = 0; //Charge as reported by the system.
    public double dBatteryDegradationPercentage = 0; //How much battery health is left compared to when battery was new.

    public BatteryStruct() {

    }
}
