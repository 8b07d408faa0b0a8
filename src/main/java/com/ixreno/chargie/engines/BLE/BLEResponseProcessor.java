/*
 * Turns text replies from the charging device into shared app state, saved settings, broadcasts
 * and listener callbacks. processResponse logs each reply and routes it by marker. "OK+" replies
 * go through a four-letter code switch and are then rebroadcast for the hardware limiter screen.
 * "RR" replies carry comma-separated data for calibration points, ADC readings, a number request
 * or a disconnect. Most results are written into the Variables singleton and announced through
 * Functions.shout, and the first capabilities reply also triggers a one-time batch of setup
 * commands; once destroy is called, every later reply is dropped.
 */
package com.ixreno.chargie.engines.BLE;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.HardwareLimiter.ActivityHardwareLimiterConstants;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.singletons.Constants;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BLEResponseProcessor {
    private final Context context;
    // Callback interface for events raised while processing device responses
    public interface ResponseProcessorListener {
        /**
         * Called with "OK+CAPA" when a capabilities reply arrives before the setup batch has been
         * sent, just before that batch is queued.
         */
        void takeChargeActionNeeded(String command);

        void onStealthModeReceived(boolean isEnabled);

        /**
         * Raised when an RR DISC reply arrives.
         */
        void disconnectRequested();

        /**
         * Receives the fixed text "NUMB Received" and the first field of an RR NUMB reply parsed
         * as an integer.
         */
        void numbRequestCallback(String msg, int seconds);
    }

    /**
     * Latest power readings parsed from WATT, AMPS, VOLT or STAT replies; volatile so other
     * threads read the newest values without locking.
     */
    public volatile float externalWatts, externalAmps, externalVolt;
    private final ResponseProcessorListener listener;
    private final Variables vars = Variables.getInstance();
    private final Functions fn = Functions.getInstance();
    /**
     * Counts of voltage and amperage calibration points received since the last calibration reply
     * holding "x"; zero means the next point starts a new list.
     */
    private volatile int calCounterVolt = 0;
    private volatile int calCounterAmp = 0;
    private volatile int chargingStateMismatchCounter = 0;
    /**
     * Set by destroy and never cleared; checked at each entry point and again before listener
     * calls.
     */
    private volatile boolean isDestroyed = false;

    public BLEResponseProcessor(Context context, ResponseProcessorListener listener) {
        if (context == null || listener == null) {
            throw new IllegalArgumentException("Context and listener cannot be null");
        }
        this.context = context;
        this.listener = listener;
    }

    public void processResponse(String response) {
        // Null, empty and post-destroy replies return before logging, so nothing is logged for
        // them.
        if (isDestroyed || response == null || response.isEmpty()) {
            return;
        }
        fn.appendLog(response);
        // The OK+ test runs first, so a reply containing both markers is handled as an OK reply.
        if (response.contains("OK+")) {
            processOKResponse(response);
        } else if (response.contains("RR")) {
            processRRResponse(response);
        }
    }

    private void processOKResponse(String response) {
        if (isDestroyed) return;

        // Slicing assumes the marker sits at the start: for "OK+STAT:0.50/5.10", cmd is
        // "STAT:0.50/5.10", command is "STAT" and value is "0.50/5.10", with the single character
        // after the code skipped.
        String cmd = response.substring(3);
        // The code plus one separator character are required; with exactly five characters the
        // value is empty.
        if (cmd.length() < 5) return;

        String command = cmd.substring(0, 4);
        String value = cmd.substring(5);

        // Codes without a case, such as HWSM, skip the switch and still reach the broadcast below.
        switch (command) {
            case "WATT":
                handleWattResponse(value);
                break;
            case "AMPS":
                handleAmpsResponse(value);
                break;
            case "VOLT":
                handleVoltResponse(value);
                break;
            case "STAT":
                handleStatResponse(value);
                break;
            case "AUTO":
                handleAutoResponse(value);
                break;
            case "AAUT":
                handleAndroidAutoResponse(value);
                break;
            case "RETR":
                handleRetryResponse(value);
                break;
            case "RESE":
                handleResetResponse();
                break;
            case "FWVR":
                handleFirmwareVersionResponse(value);
                break;
            case "HWVR":
                handleHardwareVersionResponse(value);
                break;
            case "HLEN":
                handleHardwareLimiterEnabledResponse(value);
                break;
            case "STLH":
                handleStealthModeResponse(value);
                break;
            case "PWGA":
                handlePowerGainResponse(value);
                break;
            case "LPWR":
                handleLowPowerResponse(value);
                break;
            case "HPWR":
                handleHighPowerResponse(value);
                break;
            case "CAPA":
                handleCapabilitiesResponse(value);
                break;
            case "VCAL":
                handleVoltageCalibrationResponse(value);
                break;
            case "ACAL":
                handleAmperageCalibrationResponse(value);
                break;
            case "VLTM":
                handleVoltageLimitResponse(value);
                break;
            case "VLTT":
                handleVoltageTimeoutResponse(value);
                break;
            case "VHYS":
                handleVoltageHysteresisResponse(value);
                break;
        }

        // Every reply is handed on to the hardware limiter screen, whose HWSM parser reads the
        // whole reply and the others the value.
        Intent atResponse = new Intent(ActivityHardwareLimiterConstants.AT_RESPONSE_RECEIVED);
        atResponse.putExtra(ActivityHardwareLimiterConstants.EXTRA_COMMAND_PREFIX, command);
        atResponse.putExtra(ActivityHardwareLimiterConstants.EXTRA_RESPONSE_PAYLOAD, command.equals("HWSM") ? response : value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(atResponse);

        // Cleared after every OK reply, including unknown codes, once the broadcast has been sent.
        vars.muteResponse = false;
    }

    private void processRRResponse(String response) {
        if (isDestroyed) return;

        // Sliced the same way as OK replies, but the payload is split on commas, so
        // "RR+ACAL:512,3300" gives values "512" and "3300".
        String cmd = response.substring(3);
        if (cmd == null || cmd.length() < 5) return;

        String command = cmd.substring(0, 4);
        String[] values = cmd.substring(5).split(",");

        switch (command) {
            case "ACAL":
                handleAmperageCalibrationData(values);
                break;
            case "VCAL":
                handleVoltageCalibrationData(values);
                break;
            case "ADCX":
                handleADCResponse(values);
                break;
            case "NUMB":
                handleNumberResponse(values);
                break;
            case "DISC":
                handleDisconnectResponse();
                break;
        }
    }

    private void handleCapabilitiesResponse(String value) {
        // A "?" anywhere in the payload means there is no number to store, so nothing changes and
        // the setup batch is not triggered.
        if (value.contains("?") || isDestroyed) return;

        try {
            vars.capabilities = Long.parseLong(value);
            fn.appendLog("Device capabilities: " + vars.capabilities);
            vars.capabilitiesRead = true;

            // When the stored settings already carry a capability mask but the current-sensor
            // check fails, the stored mask is replaced with a fixed set of six flags and saved;
            // the device mask parsed above is left as it is.
            if (vars.settings.capabilities > 0 && !fn.checkCapabilities(Constants.CAPA_CURRENT_SENSOR)) {
                vars.settings.capabilities = Constants.CAPA_ANDROID_AUTO | Constants.CAPA_TIMED_CHARGING | Constants.CAPA_CURRENT_SENSOR
                        | Constants.CAPA_CALIBRATION | Constants.CAPA_STEALTH_MODE | Constants.CAPA_FLASH_WRITABLE;
                new SettingsManager(context).saveSettings(vars.settings);
            }

            // vars.initialRequestsSent, which sendInitialRequests sets, keeps later CAPA replies
            // from repeating the listener call and the setup batch.
            if (!vars.initialRequestsSent && !isDestroyed) {
                if (listener != null) {
                    listener.takeChargeActionNeeded("OK+CAPA");
                }
                sendInitialRequests(context);
            }
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid capabilities format: " + value);
        }
    }

    /**
     * A malformed number here, and in the amps and volts handlers below, leaves the previous
     * reading in place and is only logged.
     */
    private void handleWattResponse(String value) {
        try {
            externalWatts = Float.parseFloat(value);
            fn.appendLog("Watts: " + externalWatts);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid watts format: " + value);
        }
    }

    private void handleAmpsResponse(String value) {
        try {
            externalAmps = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid amps format: " + value);
        }
    }

    private void handleVoltResponse(String value) {
        try {
            externalVolt = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid volt format: " + value);
        }
    }

    /**
     * The payload is "amps/volts". Fewer than two parts are ignored silently, and any parse or
     * other error is only logged, possibly after some fields were already updated.
     */
    private void handleStatResponse(String value) {
        try {
            String[] values = value.split("/");
            if (values.length >= 2) {
                externalAmps = Float.parseFloat(values[0].trim());
                externalVolt = Float.parseFloat(values[1].trim());

                // The raw readings are copied out before the noise floors below can zero them.
                vars.instantVolts = externalVolt;
                vars.instantAmps = externalAmps;

                // Readings under 2 V or 0.05 A count as zero, which makes the computed power zero
                // too.
                if (externalVolt < 2) {
                    externalVolt = 0;
                }
                if (externalAmps < 0.05) {
                    externalAmps = 0;
                }

                // For example, 0.50 A and 5.10 V give 2.55 W after rounding to two places.
                externalWatts = fn.round(externalAmps * externalVolt, 2);

                // Any product above 100 W is discarded as zero.
                if (externalWatts > 100) {
                    externalWatts = 0;
                }

                fn.shout("DEBUG_TEXT", String.format(Locale.US, "%.2f/%.2f/%.2f", externalWatts, externalVolt, externalAmps));
                fn.appendLog("Watts: " + externalWatts + " Volts: " + externalVolt + " Amps: " + externalAmps);

                // A half-weight running mean: a previous average of 2.00 and a new 2.55 give
                // 2.275.
                vars.averagePower = (externalWatts + vars.averagePower) / 2f;
                // The old instant value is kept before it is overwritten, so the last two samples
                // stay available.
                vars.previousInstantPower = vars.instantPower;
                vars.instantPower = externalWatts;
            }
        } catch (Exception e) {
            fn.appendLog("Error processing STAT response: " + e.getMessage());
        }
    }

    private void handlePowerGainResponse(String value) {
        try {
            vars.wattHours = Float.parseFloat(value);
            fn.appendLog(String.valueOf(vars.wattHours));
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid power gain format: " + value);
        }
    }

    private void handleLowPowerResponse(String value) {
        try {
            vars.lPwr = Float.parseFloat(value);
            fn.appendLog("LPWR read: " + vars.lPwr);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid LPWR format: " + value);
        }
    }

    private void handleHighPowerResponse(String value) {
        try {
            vars.hPwr = Float.parseFloat(value);
            fn.appendLog("HPWR read: " + vars.hPwr);
            // Only HPWR, not LPWR, asks the chart to refresh.
            fn.shout("UPDATECHART", true);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid HPWR format: " + value);
        }
    }

    private void handleAutoResponse(String value) {
        // Only the exact payload "1" counts as active; anything else, including "?", turns it off.
        vars.hwLimiterActive = value.equals("1");
        fn.shout("HWLIMITERACTIVE", vars.hwLimiterActive);
    }

    private void handleAndroidAutoResponse(String value) {
        // Any payload other than "1" switches passthrough mode off, and the result is saved at
        // once.
        vars.settings.passthroughDataModeActive = value.equals("1");
        fn.shout("ANDROID_AUTO_LABEL", vars.settings.passthroughDataModeActive
                ? context.getString(R.string.passthrough_data_on)
                : context.getString(R.string.passthrough_data_off));

        new SettingsManager(context).saveSettings(vars.settings);
        fn.shout("UPDATE_MY_LABELS", true);
    }

    private void handleRetryResponse(String value) {
        try {
            vars.retryTimeout = Integer.parseInt(value);
            fn.shout("UPDATECHART", true);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid retry timeout format: " + value);
        }
    }

    private void handleVoltageCalibrationResponse(String value) {
        // A payload containing "x" ends or restarts voltage calibration. The counter reset makes
        // the next data point open a new list, and the amperage calibration query is sent next.
        if (value.contains("x")) {
            calCounterVolt = 0;
            fn.shout("UPDATECALIBRATIONVOLT", true);
            fn.shout("SEND_STRING", Commands.CALIBRATE_AMP);
        }
    }

    private void handleAmperageCalibrationResponse(String value) {
        // Applies the same reset to the amperage list, without a follow-up query.
        if (value.contains("x")) {
            calCounterAmp = 0;
            fn.shout("UPDATECALIBRATIONAMP", true);
        }
    }

    private void handleVoltageLimitResponse(String value) {
        try {
            vars.hwVoltageLimiterValue = Float.parseFloat(value);
            fn.shout("UPDATECHART", true);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid voltage limit format: " + value);
        }
    }

    private void handleVoltageTimeoutResponse(String value) {
        try {
            // Parsed as a long, unlike the float limit and hysteresis values.
            vars.hwVoltageRecheckTimeout = Long.parseLong(value);
            fn.shout("UPDATECHART", true);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid voltage timeout format: " + value);
        }
    }

    private void handleVoltageHysteresisResponse(String value) {
        try {
            vars.hwVoltageHysteresis = Float.parseFloat(value);
            fn.shout("UPDATECHART", true);
        } catch (NumberFormatException e) {
            fn.appendLog("Invalid voltage hysteresis format: " + value);
        }
    }

    private void handleResetResponse() {
        // After a device reset, the UI is asked to read all hardware values again.
        fn.shout("HWQUERYVALUES", true);
    }

    private void handleHardwareVersionResponse(String sHWversion) {
        vars.sHWversion = sHWversion;
    }

    private void handleFirmwareVersionResponse(String sFWversion) {
        vars.sFWversion = sFWversion;
    }

    private void handleHardwareLimiterEnabledResponse(String value) {
        // Only "1" enables it; any other payload disables it.
        vars.hwLimiterEnabled = value.equals("1");
        fn.shout("HWBASICENABLE", vars.hwLimiterEnabled);
    }

    private void handleStealthModeResponse(String value) {
        // A "?" reports the locally stored choice without saving. Any other payload turns the mode
        // on only for "1", is saved, and is then reported.
        if (value.equals("?")) {
            if (listener != null && !isDestroyed) {
                listener.onStealthModeReceived(vars.settings.completeDarkMode);
            }
        } else {
            vars.settings.completeDarkMode = value.equals("1");
            new SettingsManager(context).saveSettings(vars.settings);

            if (listener != null && !isDestroyed) {
                listener.onStealthModeReceived(vars.settings.completeDarkMode);
            }
        }
    }

    private void handleNumberResponse(String[] values) {
        // Only the first field is used, parsed as the seconds argument; if that field cannot be
        // parsed, it is logged and no callback is made.
        if (values.length > 0 && listener != null && !isDestroyed) {
            try {
                listener.numbRequestCallback("NUMB Received", Integer.parseInt(values[0]));
            } catch (NumberFormatException e) {
                fn.appendLog("Invalid number response format: " + values[0]);
            }
        }
    }

    private void handleVoltageCalibrationData(String[] values) {
        if (values.length >= 2) {
            try {
                // The list is rebuilt on the first point after a reset, so points from an earlier
                // run are dropped. Each point is a map with keys "adc" and "value"; for example,
                // "512,3300" stores adc 512 and value 3300.
                if (vars.adcVoltValueArray == null || calCounterVolt == 0) {
                    vars.adcVoltValueArray = new ArrayList<>();
                }

                HashMap<String, Integer> hm = new HashMap<>();
                hm.put("adc", Integer.parseInt(values[0]));
                hm.put("value", Integer.parseInt(values[1]));
                vars.adcVoltValueArray.add(hm);

                // The counter rises only after a successful parse, so if the first point fails,
                // the next one recreates the list again.
                calCounterVolt++;
                fn.shout("UPDATECALIBRATIONVOLT", true);
            } catch (NumberFormatException e) {
                fn.appendLog("Invalid voltage calibration data: " + values[0] + ", " + values[1]);
            }
        }
    }

    private void handleAmperageCalibrationData(String[] values) {
        if (values.length >= 2) {
            try {
                // Uses the same per-run list handling as the voltage points above.
                if (vars.adcAmpValueArray == null || calCounterAmp == 0) {
                    vars.adcAmpValueArray = new ArrayList<>();
                }

                HashMap<String, Integer> hm = new HashMap<>();
                hm.put("adc", Integer.parseInt(values[0]));
                hm.put("value", Integer.parseInt(values[1]));
                vars.adcAmpValueArray.add(hm);

                calCounterAmp++;
                fn.shout("UPDATECALIBRATIONAMP", true);
            } catch (NumberFormatException e) {
                fn.appendLog("Invalid amperage calibration data: " + values[0] + ", " + values[1]);
            }
        }
    }

    private void handleADCResponse(String[] values) {
        // Fields are passed on as raw strings, the first as the voltage ADC and the second as the
        // amperage ADC; fewer than two fields are ignored.
        if (values.length >= 2) {
            fn.shout("UPDATEADCVOLT", values[0]);
            fn.shout("UPDATEADCAMP", values[1]);
            fn.appendLog("Volt ADC: " + values[0] + " Amp ADC: " + values[1]);
        }
    }

    private void handleDisconnectResponse() {
        if (listener != null && !isDestroyed) {
            listener.disconnectRequested();
        }
    }

    /**
     * Queues setup commands as SEND_STRING broadcasts, chosen by capability flags.
     */
    private void sendInitialRequests(Context context) {
        if (isDestroyed) return;

        // Flag that we've sent initial requests to prevent duplicates
        vars.initialRequestsSent = true;

        // Query hardware and firmware versions
        if (fn.checkCapabilities(Constants.CAPA_FLASH_WRITABLE)) {
            fn.appendLog("Flash writable");
            fn.shout("SEND_STRING", "AT+HWVR?");
            fn.shout("SEND_STRING", "AT+FWVR?");
            fn.shout("SEND_STRING", "AT+PLEN1");

            // The passthrough mode is read back from the device only when the Android Auto flag is
            // also set.
            if (fn.checkCapabilities(Constants.CAPA_ANDROID_AUTO)) {
                fn.shout("SEND_STRING", "AT+AAUT?");
            }
        } else {
            // Push the stored passthrough data mode to the device
            fn.shout("SEND_STRING", "AT+AAUT" + (vars.settings.passthroughDataModeActive ? "1" : "0"));
        }

        // With a current sensor, the stored stealth choice is always pushed. Power limits, retry
        // timeout and AT+POWE3 are pushed from app state only when the flash-writable flag is
        // absent; for example, an LPWR of 1.5 is sent as "AT+LPWR1.5".
        if (fn.checkCapabilities(Constants.CAPA_CURRENT_SENSOR)) {
            fn.shout("SEND_STRING", "AT+STLH" + (vars.settings.completeDarkMode ? "1" : "0"));

            if (!fn.checkCapabilities(Constants.CAPA_FLASH_WRITABLE)) {
                fn.shout("SEND_STRING", "AT+LPWR" + vars.lPwr);
                fn.shout("SEND_STRING", "AT+HPWR" + vars.hPwr);
                fn.shout("SEND_STRING", "AT+RETR" + vars.retryTimeout);
                fn.shout("SEND_STRING", "AT+POWE3");
            }
        }
    }

    public void destroy() {
        // The flag is never reset, so this instance cannot be re-enabled; handlers already running
        // check the flag again before listener calls.
        isDestroyed = true;
    }

}
