/*
 * Holds string constants for AT commands sent over the BLE link; the response processor sends
 * CALIBRATE_AMP right after a voltage calibration reply containing "x".
 */
package com.ixreno.chargie.engines.BLE;

public class Commands {
    public static final String AT_STAT = "AT+STAT";
    public static final String CHECK_CAPABILITIES = "AT+CAPA?";
    public static final String CALIBRATE_AMP = "AT+ACAL?";
    public static final String AT_NAME = "AT+NAME";
    public static final String POWER_ON = "AT+PIO21";
    public static final String POWER_OFF = "AT+PIO20";
    public static final String AA_POWER_ON = "AT+PIO31";
    public static final String AA_POWER_OFF = "AT+PIO30";
}
