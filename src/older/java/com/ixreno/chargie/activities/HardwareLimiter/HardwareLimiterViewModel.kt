/*
 * Backs a hardware limiter screen. It holds LiveData for a cutoff-power slider, a retry-time
 * slider, a force-active switch, a basic or smart trip mode, a power chart and a live power
 * reading. User actions become AT command strings passed to fn.shout under the SEND_STRING tag.
 * Starting values come from the shared Variables singleton, and the init block then sends four
 * query commands and starts a three-second polling loop. Values coming in go through the
 * handle*Broadcast and *UpdatedFromDevice methods, which overwrite the local lPwr, hPwr and
 * retryTimeout copies and their LiveData.
 */
package com.ixreno.chargie.activities.HardwareLimiter

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ixreno.chargie.R
import com.ixreno.chargie.activities.Settings.structures.SettingsStruct
import com.ixreno.chargie.singletons.Functions
import com.ixreno.chargie.singletons.Variables
import com.github.mikephil.charting.data.Entry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HardwareLimiterViewModel(application: Application) : AndroidViewModel(application) {

    private val fn: Functions = Functions.getInstance()
    private val vars: Variables = Variables.getInstance()

    // Cutoff Power
    private val _cutoffPowerProgress = MutableLiveData<Int>() // Progress value for SeekBar
    /**
     * Holds watts times 100, so 1.50 W is progress 150.
     */
    val cutoffPowerProgress: LiveData<Int> = _cutoffPowerProgress

    private val _cutoffPowerText = MutableLiveData<String>()
    val cutoffPowerText: LiveData<String> = _cutoffPowerText

    // Retry Time
    private val _retryProgress = MutableLiveData<Int>() // Progress value for SeekBar
    /**
     * Progress is the retry time in whole minutes, with no scaling.
     */
    val retryProgress: LiveData<Int> = _retryProgress

    private val _retryText = MutableLiveData<String>()
    val retryText: LiveData<String> = _retryText

    // Auto Mode (HW Enable)
    // For the switch, Fragment can observe this and update the switch's isChecked state
    private val _forceActiveChecked = MutableLiveData<Boolean>()
    val forceActiveChecked: LiveData<Boolean> = _forceActiveChecked

    // HWSM/Smart Mode UI state
    private val _basicModeEnabled = MutableLiveData<Boolean>()
    val basicModeEnabled: LiveData<Boolean> = _basicModeEnabled

    private val _smartModeEnabled = MutableLiveData<Boolean>()
    val smartModeEnabled: LiveData<Boolean> = _smartModeEnabled

    /**
     * Starts at 10, and every reader below also falls back to 10 if the value is null.
     */
    private val _smartModeTripPercentage = MutableLiveData<Int>(10)
    val smartModeTripPercentage: LiveData<Int> = _smartModeTripPercentage
    private val _smartModeTripPercentageText = MutableLiveData<String>()
    val smartModeTripPercentageText: LiveData<String> = _smartModeTripPercentageText

    /**
     * These are the same LiveData objects as the mode flags, so group visibility always follows
     * the selected mode.
     */
    val basicGroupVisible: LiveData<Boolean> = _basicModeEnabled
    val smartGroupVisible: LiveData<Boolean> = _smartModeEnabled

    // Hardware Power Chart
    private val _chartData = MutableLiveData<List<Entry>>()
    val chartData: LiveData<List<Entry>> = _chartData

    /**
     * Set to the highest profile wattage plus 1, or 26 when the profile has no positive wattage.
     */
    private val _maxPowerForChartAxis = MutableLiveData<Float>() // For Y-axis scaling
    val maxPowerForChartAxis: LiveData<Float> = _maxPowerForChartAxis

    private val _scaleButtonText = MutableLiveData<String>()
    val scaleButtonText: LiveData<String> = _scaleButtonText

    // Current Status
    private val _currentStatusText = MutableLiveData<String>()
    val currentStatusText: LiveData<String> = _currentStatusText

    // UI Events
    private val _finishActivityEvent = MutableLiveData<Event<Unit>>()
    val finishActivityEvent: LiveData<Event<Unit>> = _finishActivityEvent

    private val _showToastEvent = MutableLiveData<Event<String>>()
    val showToastEvent: LiveData<Event<String>> = _showToastEvent

    private val _saveSettingsEvent = MutableLiveData<Event<SettingsStruct>>()
    val saveSettingsEvent: LiveData<Event<SettingsStruct>> = _saveSettingsEvent

    // Internal state variables
    private var lPwr: Float = 0f
    /**
     * hPwr is set 1 W above lPwr whenever the user changes the cutoff, and is only read back from
     * outside in handleHwQueryValuesBroadcast and the hPwr update methods.
     */
    private var hPwr: Float = 0f
    private var retryTimeout: Int = 0 // in minutes
    /**
     * Only 0 and 1 are produced by the toggle; 1 selects the minutes label, anything else the
     * state-of-charge label.
     */
    private var hardwarePowerChartScale: Int = 0

    private var statsReaderJob: Job? = null
    /**
     * Shared by chart taps and slider releases, so a newer change cancels a pending upload and
     * only the last one is sent.
     */
    private var sendSettingsDelayedJob: Job? = null // For debouncing settings upload

    init {
        // Initialize from Variables singleton
        lPwr = vars.lPwr
        hPwr = vars.hPwr
        retryTimeout = vars.retryTimeout
        hardwarePowerChartScale = vars.hardwarePowerChartScale

        // A zero cutoff in vars is treated as unset, so the slider starts at 1.00 W (progress 100)
        // with hPwr 2.0.
        if (lPwr == 0f) {
            lPwr = 1.0f
            hPwr = 2.0f
        }

        // Set initial LiveData values
        _cutoffPowerProgress.value = Math.round(lPwr * 100)
        _cutoffPowerText.value = formatWatts(lPwr)

        _retryProgress.value = retryTimeout
        _retryText.value = formatRetryTime(retryTimeout)

        _scaleButtonText.value = getScaleButtonTextValue()
        _currentStatusText.value = formatWatts(vars.instantPower)

        // Set initial state for HWSM UI elements before querying
        _basicModeEnabled.value = false
        _smartModeEnabled.value = false
        _smartModeTripPercentageText.value = "${_smartModeTripPercentage.value}%"


        // The queries run before the chart is built and before the polling loop starts.
        queryInitialDeviceStates()
        updateChartDataAndAxis() // Initial chart data

        startStatsReader()
    }

    fun onForceActiveSwitched(isChecked: Boolean) {
        _forceActiveChecked.value = isChecked
        // Sends AT+AUTO1 when checked and AT+AUTO0 otherwise.
        fn.shout("SEND_STRING", "AT+AUTO" + if (isChecked) "1" else "0")
    }

    fun onBasicModeSwitched(isOn: Boolean) {
        // Mirrors onSmartModeSwitched with the argument inverted. HWSM0 means basic, and any other
        // number is the smart trip percentage, e.g. AT+HWSM10 with the default.
        if (isOn) { // Basic mode turned ON
            _basicModeEnabled.value = true
            _smartModeEnabled.value = false
            fn.shout("SEND_STRING", "AT+HWSM0")
        } else { // Basic mode turned OFF (meaning Smart mode should be ON)
            _basicModeEnabled.value = false
            _smartModeEnabled.value = true
            // Send current smart mode percentage
            val percentage = _smartModeTripPercentage.value ?: 10 // Default if LiveData is null
            _smartModeTripPercentage.value = percentage // Ensure current value is set
            _smartModeTripPercentageText.value = "${percentage}%"
            fn.shout("SEND_STRING", "AT+HWSM$percentage")
        }
    }

    fun onSmartModeSwitched(isOn: Boolean) {
        if (isOn) { // Smart mode turned ON
            _smartModeEnabled.value = true
            _basicModeEnabled.value = false
            // Send current smart mode percentage
            val percentage = _smartModeTripPercentage.value ?: 10 // Default if LiveData is null
            _smartModeTripPercentage.value = percentage // Ensure current value is set
            _smartModeTripPercentageText.value = "${percentage}%"
            fn.shout("SEND_STRING", "AT+HWSM$percentage")
        } else { // Smart mode turned OFF (meaning Basic mode should be ON)
            _smartModeEnabled.value = false
            _basicModeEnabled.value = true
            fn.shout("SEND_STRING", "AT+HWSM0")
        }
    }

    fun onCutoffPowerProgressChanged(progress: Int, fromUser: Boolean) {
        // Only the label follows the drag: progress 275 shows "2.75W". Nothing is stored or sent
        // until the touch ends.
        if (fromUser) {
            val watts = progress / 100.0f
            _cutoffPowerText.value = formatWatts(watts)
        }
    }

    fun onCutoffPowerStopTrackingTouch(progress: Int) {
        // Progress 150 gives lPwr 1.5 and hPwr 2.5. vars.lPwr is left untouched here, unlike
        // vars.retryTimeout in the retry handler.
        lPwr = progress / 100.0f
        hPwr = lPwr + 1.0f
        _cutoffPowerProgress.value = progress
        _cutoffPowerText.value = formatWatts(lPwr)
        uploadSettingsToChargieInternal()
    }

    fun onRetryProgressChanged(progress: Int, fromUser: Boolean) {
        if (fromUser) {
            _retryText.value = formatRetryTime(progress)
        }
    }

    fun onRetryStopTrackingTouch(progress: Int) {
        retryTimeout = progress
        // Writes through to vars so later reads of vars.retryTimeout, such as after a reset, see
        // the new value.
        vars.retryTimeout = retryTimeout
        _retryProgress.value = retryTimeout
        _retryText.value = formatRetryTime(retryTimeout)
        uploadSettingsToChargieInternal()
    }

    fun onResetDefaultsClicked() {
        fn.shout("SEND_STRING", "AT+RESE")

        // Replaces the shared settings with a fresh SettingsStruct and passes it in an event,
        // because saving is left to the observer.
        vars.settings = SettingsStruct() // Reset to default implementation
        _saveSettingsEvent.value = Event(vars.settings) // Let Fragment save it

        // Update UI with cleared settings from vars
        lPwr = 1.0f
        hPwr = 2.0f
        // Re-read from vars after the settings object is replaced, so it takes whatever vars now
        // reports.
        retryTimeout = vars.retryTimeout

        _cutoffPowerProgress.value = Math.round(lPwr * 100)
        _cutoffPowerText.value = formatWatts(lPwr)
        _retryProgress.value = retryTimeout
        _retryText.value = formatRetryTime(retryTimeout)

        queryInitialDeviceStates()
        updateChartDataAndAxis()
    }

    fun onSwitchScaleClicked() {
        // 1 - x flips 0 to 1 and 1 to 0, and the choice is stored in vars so it persists for later
        // screens.
        hardwarePowerChartScale = 1 - hardwarePowerChartScale // Toggle 0 to 1, or 1 to 0
        vars.hardwarePowerChartScale = hardwarePowerChartScale
        _scaleButtonText.value = getScaleButtonTextValue()
        updateChartDataAndAxis()
    }

    fun onChartValueSelected(yValue: Float) { // yValue is watts
        // The tapped y value becomes the cutoff, e.g. 3.2 W gives progress 320 and hPwr 4.2.
        lPwr = yValue
        hPwr = lPwr + 1f

        _cutoffPowerProgress.value = Math.round(lPwr * 100)
        _cutoffPowerText.value = formatWatts(lPwr)

        // This job waits one second and then calls the upload, which replaces it with its own
        // one-second job. Rapid taps therefore collapse into a single upload of the last point
        // about two seconds later.
        sendSettingsDelayedJob?.cancel()
        sendSettingsDelayedJob = viewModelScope.launch {
            delay(1000L)
            uploadSettingsToChargieInternal()
        }
    }

    fun onChartNothingSelected() {
        _showToastEvent.value = Event(getApplication<Application>().getString(R.string.tap_a_point))
    }

    // Smart Mode percentage change (from slider)
    fun onSmartTripPercentageProgressChanged(progress: Int, fromUser: Boolean) {
        // During a drag only the label changes; the stored percentage and the device command wait
        // for the touch to end.
        if (fromUser) {
            _smartModeTripPercentageText.value = "$progress%"
        }
    }

    // Smart Mode percentage tracking stopped (from slider)
    fun onSmartTripPercentageStopTrackingTouch(progress: Int) {
        // The stored value is reused by both mode switches and by every settings upload. This
        // command is sent at once, without the debounce.
        _smartModeTripPercentage.value = progress
        _smartModeTripPercentageText.value = "$progress%"
        fn.shout("SEND_STRING", "AT+HWSM$progress")
    }


    fun handleExitSecondaryActivityEvent() {
        _finishActivityEvent.value = Event(Unit)
    }

    fun handleUpdateChartBroadcast() {
        // Only lPwr and retryTimeout are re-read; hPwr keeps its current value.
        lPwr = vars.lPwr // Re-fetch from vars
        retryTimeout = vars.retryTimeout // Re-fetch from vars

        // Update specific UI components based on new data from vars
        _cutoffPowerProgress.postValue(Math.round(lPwr * 100))
        _cutoffPowerText.postValue(formatWatts(lPwr))
        _retryProgress.postValue(retryTimeout)
        _retryText.postValue(formatRetryTime(retryTimeout))

        updateChartDataAndAxis()
    }
    fun handleHwEnableBroadcast(value: Boolean) {
        // Update the LiveData that controls the Force Active switch
        _forceActiveChecked.postValue(value)
    }

    fun handleHwQueryValuesBroadcast() {
        // Unlike the chart broadcast, this also re-reads hPwr. It then queries the device again
        // instead of rebuilding the chart.
        lPwr = vars.lPwr
        hPwr = vars.hPwr
        retryTimeout = vars.retryTimeout

        _cutoffPowerProgress.postValue(Math.round(lPwr * 100))
        _cutoffPowerText.postValue(formatWatts(lPwr))
        _retryProgress.postValue(retryTimeout)
        _retryText.postValue(formatRetryTime(retryTimeout))

        queryInitialDeviceStates()
    }
    fun onLPwrUpdatedFromDevice(newLpwr: Float) {
        // Rounds and posts, while onLpwrUpdatedFromDevice truncates and sets at once. For 1.999 W
        // this one gives progress 200 and that one gives 199.
        lPwr = newLpwr
        _cutoffPowerProgress.postValue(Math.round(newLpwr * 100))
        _cutoffPowerText.postValue(formatWatts(lPwr))
    }


    fun onHPwrUpdatedFromDevice(newHpwr: Float) {
        hPwr = newHpwr
    }

    fun onForceActiveUpdatedFromDevice(isActive: Boolean) {
        _forceActiveChecked.value = isActive
    }
    /**
     * Parsing works like this. "ok+hwsm:25 " is trimmed and matches the prefix case-insensitively,
     * so 25 selects smart mode. "OK+HWSM: 25" fails toInt because of the space and is only logged.
     */
    fun onHwsmResponseReceived(payload: String) {
        val cleanedPayload = payload.trim()
        Log.d("HWSM_Format", "Received HWSM payload: '${cleanedPayload}'")
        Log.d("HWSM_DEBUG", "onHwsmResponseReceived ENTERED with payload: $payload")


        if (cleanedPayload.startsWith("OK+HWSM:", ignoreCase = true)) {
            // The prefix is cut by length, not by text, so the rest keeps its original case and
            // spacing.
            val parts = cleanedPayload.substring("OK+HWSM:".length)
            Log.d("HWSM_Format", "Extracted value string: '${parts}'")
            try {
                val value = parts.toInt()
                Log.d("HWSM_Format", "Parsed HWSM value: $value")

                // Only 0 and the range 5 to 50 change the UI. For example, 3 or 60 is logged and
                // the current mode stays as it was.
                if (value == 0) { // Basic Mode
                    _basicModeEnabled.setValue(true)
                    _smartModeEnabled.setValue(false)
                    Log.d("HWSM_Format", "Set to Basic Mode")
                } else if (value in 5..50) { // Smart Mode (value between range)
                    _basicModeEnabled.setValue(false)
                    _smartModeEnabled.setValue(true)
                    _smartModeTripPercentage.setValue(value) // Update the slider's position
                    _smartModeTripPercentageText.setValue("$value%") // Update the text display
                    Log.d("HWSM_Format", "Set to Smart Mode, percentage: $value")
                } else {
                    // Value is invalid (not 0 and not in 5-50 range)
                    Log.w("HWSM_Format", "Parsed value '$value' is not 0 and not in valid smart range (5-50).")
                }

            } catch (e: NumberFormatException) {
                Log.e("HWSM_Format", "Error parsing HWSM value string: '$parts'", e)
            }
        } else {
            Log.w("HWSM_Format", "Payload '$cleanedPayload' does not match expected 'OK+HWSM:x' format.")
        }
    }
    fun onLpwrUpdatedFromDevice(newLpwr: Float) {
        lPwr = newLpwr
        // setValue must run on the main thread, unlike the postValue paths above.
        _cutoffPowerProgress.setValue((newLpwr * 100).toInt())
        _cutoffPowerText.setValue(formatWatts(lPwr))
    }

    fun onHpwrUpdatedFromDevice(newHpwr: Float) {
        hPwr = newHpwr
    }

    /**
     * Updates only the local copy and UI, not vars.retryTimeout.
     */
    fun onRetryTimeoutUpdatedFromDevice(newTimeout: Int) {
        retryTimeout = newTimeout // Update internal state variable
        _retryProgress.setValue(newTimeout)
        _retryText.setValue(formatRetryTime(newTimeout))
    }

    private fun queryInitialDeviceStates() {
        // Sends four queries in a fixed order: force-active, cutoff, retry and trip mode. The
        // answers come back through the update handlers.
        fn.shout("SEND_STRING", "AT+AUTO?")
        fn.shout("SEND_STRING", "AT+THLD?") // Query Cutoff
        fn.shout("SEND_STRING", "AT+RTRY?") // Query Retry
        fn.shout("SEND_STRING", "AT+HWSM?") // Query Hardware Smart Mode
    }

    /**
     * After one second it sends the current values. With lPwr 1.5, hPwr 2.5, retry 30 and basic
     * mode, that gives AT+THLD=1.5,2.5, then AT+RTRY=30, then AT+HWSM0. If neither mode flag is
     * true, no HWSM command is sent.
     */
    private fun uploadSettingsToChargieInternal() {
        sendSettingsDelayedJob?.cancel()
        sendSettingsDelayedJob = viewModelScope.launch {
            delay(1000L)
            fn.shout("SEND_STRING", "AT+THLD=$lPwr,$hPwr")
            fn.shout("SEND_STRING", "AT+RTRY=$retryTimeout")

            if (_basicModeEnabled.value == true) {
                fn.shout("SEND_STRING", "AT+HWSM0")
            }else if(_smartModeEnabled.value == true){
                val hwsmPercentage: Int =
                    _smartModeTripPercentage.value ?: 10
                fn.shout("SEND_STRING", "AT+HWSM$hwsmPercentage")

            }
        }
    }

    private fun getScaleButtonTextValue(): String {
        val strId = if (hardwarePowerChartScale == 1) R.string.strTimeMinutes else R.string.strStateOfCharge
        return getApplication<Application>().getString(strId)
    }

    private fun formatWatts(value: Float): String {
        // Always two decimals: 1.5 becomes "1.50W".
        return String.format("%.2fW", value)
    }

    private fun formatRetryTime(totalMinutes: Int): String {
        // Splits minutes into hours and remainder: 135 gives "2h15m" and 0 gives "0h0m".
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return String.format("%dh%dm", hours, minutes)
    }

    private fun calculateMaxPowerForChart(): Float {
        val settings = vars.settings
        // A missing settings object, profile or data list leaves max at 0, which becomes the 25
        // default.
        var max = 0f
        settings?.deviceProfileStruct?.data?.forEach { dataStruct ->
            if (dataStruct.watts > max) {
                max = dataStruct.watts.toFloat()
            }
        }
        return if (max == 0f) 25f else max // Default to 25 if all are zero
    }

    private fun updateChartDataAndAxis() {
        // One watt of headroom, so a highest point of 18 W gives an axis maximum of 19.
        val maxPwrForAxis = calculateMaxPowerForChart() + 1f // Add a little padding
        _maxPowerForChartAxis.value = maxPwrForAxis

        val entries = mutableListOf<Entry>()
        val profileData = vars.settings?.deviceProfileStruct?.data

        // The x value is the entry's position in the profile list, so skipped points keep the
        // later points at their own index.
        profileData?.forEachIndexed { index, dataStruct ->
            // Points with zero watts are not plotted, leaving a gap.
            if (dataStruct.watts > 0) {
                entries.add(Entry(index.toFloat(), dataStruct.watts.toFloat()))
            }
        }
        _chartData.value = entries
    }

    private fun startStatsReader() {
        statsReaderJob?.cancel()
        statsReaderJob = viewModelScope.launch {
            // Runs until the job is cancelled; delay is where cancellation takes effect.
            while (true) {
                // Request stats only when capability bit 0x4 is set
                if ((vars.capabilities and 4L) != 0L) {
                    fn.shout("SEND_STRING", "AT+STAT")
                }
                // The displayed power is refreshed on every pass, even when no AT+STAT was sent.
                _currentStatusText.postValue(formatWatts(vars.instantPower)) // Update UI with current power
                delay(3000)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the polling loop and drops any pending upload when the ViewModel goes away.
        statsReaderJob?.cancel()
        sendSettingsDelayedJob?.cancel()
    }

}
