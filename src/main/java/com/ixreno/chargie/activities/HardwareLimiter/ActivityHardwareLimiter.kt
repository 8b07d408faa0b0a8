package com.ixreno.chargie.activities.HardwareLimiter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import com.ixreno.chargie.activities.BaseActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixreno.chargie.R
import com.ixreno.chargie.databinding.HardwareFunctionsBinding
import com.ixreno.chargie.singletons.Functions
import com.ixreno.chargie.singletons.Variables
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.Utils
import java.util.Locale

class ActivityHardwareLimiter : BaseActivity(), OnChartValueSelectedListener {
    private var basicModeEnabled = false
    private var forceActiveEnabled = false
    
    // Slider ranges (progress 0-100)
    // Power: Represented by SeekBar 0-100 (0W to 10W in 0.1W steps)
    // Retry: Represented by SeekBar 0-100 (0s to 200s in 2s steps), 0s is disabled

    @Suppress("SetTextI18n")
    private val messageBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return // Exit if action is null

            when (action) {
                "UPDATECHART" -> queryChartData()
                "EXIT_SECONDARY_ACTIVITY" -> finish()
                "HWQUERYVALUES" -> queryInitialDeviceStates()
                "HWENABLE" -> {
                    val enabled = intent.getBooleanExtra("value", false)
                    handleHwEnableBroadcast(enabled)
                }
                "com.ixreno.chargie.AT_RESPONSE_RECEIVED" -> {
                    Log.d("HWSM_DEBUG", "AT_RESPONSE_RECEIVED intent received")
                    val commandPrefixFromIntent = intent.getStringExtra("EXTRA_COMMAND_PREFIX")
                    val responsePayload = intent.getStringExtra("EXTRA_RESPONSE_PAYLOAD")

                    Log.d("HWSM_DEBUG", "Intent prefix: $commandPrefixFromIntent, payload: $responsePayload")

                    if (commandPrefixFromIntent != null && responsePayload != null) {
                        when (commandPrefixFromIntent.uppercase()) {
                            "HWSM" -> {
                                processHwsmResponse(responsePayload)
                            }
                            "AUTO" -> {
                                // Only the exact payload "1" counts as on. Any other reply,
                                // including "1 " or "ON", turns the switch off.
                                updateForceActiveState(responsePayload == "1")
                            }
                            "THLD" -> {
                                val parts = responsePayload.split(',')
                                // The reply needs exactly two comma-separated fields. Each field
                                // is parsed on its own, so one bad number does not block the
                                // other.
                                if (parts.size == 2) {
                                    parts[0].toFloatOrNull()?.let { lowPower ->
                                        updateLowPower(lowPower)
                                    }
                                    parts[1].toFloatOrNull()?.let { highPower ->
                                        updateHighPower(highPower)
                                    } // High power is not shown in the UI
                                }
                            }
                            "RTRY" -> {
                                responsePayload.toIntOrNull()?.let { seconds ->
                                    updateRetryTimeout(seconds)
                                }
                            }

                        }
                    } else {
                        Log.w("HWSM_DEBUG", "Prefix or payload was null. Prefix: $commandPrefixFromIntent, Payload: $responsePayload")
                    }
                }
                // No other actions are expected by this activity
            }
        }
    }

    private var smartModeEnabled = false
    private var smartModeTripPercentage = 10 // Default trip percentage for Smart Mode

    private val fn: Functions = Functions.getInstance()
    private val vars: Variables = Variables.getInstance()
    private lateinit var binding: HardwareFunctionsBinding
    private var maxPowerForChartAxis: Float = 25f // Initial max power for chart Y-axis
    
    // Store current values for calculations. These will be updated by device responses.
    private var cutoffPowerProgress = 50 // Initial SeekBar progress for Power (5.0W)
    private var retryProgress = 30 // Initial SeekBar progress for Retry (60s)

    private var chartDataEntries = ArrayList<Entry>() // Initialize as an empty list

    private fun progressToPower(progress: Int): Float {
        // SeekBar progress 0-100 maps to 0.0-10.0 W with 0.1 W steps
        return progress / 10.0f
    }
    
    private fun powerToProgress(power: Float): Int {
        // This truncates rather than rounds, and out-of-range input is clamped. For example, 5.0 W
        // gives 50, 12.5 W gives 100, and -1 W gives 0.
        return (power * 10).toInt().coerceIn(0, 100)
    }

    private fun progressToRetrySeconds(progress: Int): Int {
        // Each progress unit is 2 seconds; progress 0 means disabled
        return if (progress <= 0) 0 else progress * 2
    }

    private fun retrySecondsToProgress(seconds: Int): Int {
        // SeekBar progress 0-100 maps to 0-200 s with 2 s steps
        // 0s means disabled, progress 0 should map to 0s.
        // Each progress unit is 2 seconds.
        return if (seconds <= 0) 0 else (seconds / 2).coerceIn(0, 100)
    }

    private fun makeFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("EXIT_SECONDARY_ACTIVITY")
        filter.addAction("UPDATECHART")
        filter.addAction("HWENABLE")
        // Receiving this re-sends all four queries, so the UI can be refreshed after the first
        // replies have already passed.
        filter.addAction("HWQUERYVALUES") // To know when to query initial states
        filter.addAction("com.ixreno.chargie.AT_RESPONSE_RECEIVED") // Incoming device data
        return filter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HardwareFunctionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        setupUIEventListeners()
        setupChart()
        updateChartDisplay() // Plots the device profile at once; no UPDATECHART may come while open
        queryInitialDeviceStates() // Query current settings from device
    }

    override fun onStart() {
        super.onStart()
        // The receiver stays registered from onStart until onStop, so replies are still handled
        // while the activity is paused but visible, and a pause without a stop registers it once.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageBroadcastReceiver, makeFilter())
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageBroadcastReceiver)
    }

    private fun setupUIEventListeners() {
        binding.btnResetDefaults.setOnClickListener { resetToDefaults() }
        binding.btnSwitchScale.setOnClickListener { switchChartScale() }

        binding.swForceActive.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != forceActiveEnabled) { // Only act on user-initiated change
                setForceActive(isChecked)
            }
        }
        
        binding.swBasicEnable.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != basicModeEnabled) {
                setBasicMode(isChecked)
            }
        }
        
        binding.swSmartEnable.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != smartModeEnabled) { // Only act on user-initiated change
                setSmartMode(isChecked)
            }
        }
        
        binding.sbCutoffPower.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags update the label here. Programmatic progress changes from device
                // replies are handled by updateLowPower and do not send anything.
                if (fromUser) updateCutoffPowerUI(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The command is sent once when the drag ends, not on every progress step.
                setCutoffPower(seekBar.progress)
            }
        })

        binding.sbRetry.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) updateRetryUI(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                setRetryTimeout(seekBar.progress)
            }
        })

        binding.sbSmartTripPercentage?.let { seekBar ->
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        updateSmartTripPercentageUI(progress)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    setSmartTripPercentage(seekBar.progress)
                }
            })
        }

        binding.chart.setOnChartValueSelectedListener(this)
    }

    private fun setupChart() {
        val chart = binding.chart
        chart.setBackgroundColor(Color.WHITE)
        chart.description.isEnabled = false
        chart.setTouchEnabled(true)
        chart.isDragEnabled = true
        chart.setScaleEnabled(true)
        chart.setPinchZoom(true)
        
        val xAxis = chart.xAxis
        xAxis.enableGridDashedLine(10f, 10f, 0f)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.textSize = 10f
        
        val yAxisLeft: YAxis = chart.axisLeft
        chart.axisRight.isEnabled = false
        yAxisLeft.enableGridDashedLine(10f, 10f, 0f)
        yAxisLeft.axisMaximum = maxPowerForChartAxis
        yAxisLeft.axisMinimum = 0f
    }

    private fun queryInitialDeviceStates() {
        // Send all AT query commands to the device to populate the UI.
        fn.shout("SEND_STRING", "AT+HWSM?")
        fn.shout("SEND_STRING", "AT+AUTO?")
        fn.shout("SEND_STRING", "AT+THLD?")
        fn.shout("SEND_STRING", "AT+RTRY?")
    }

    // Handler for UPDATECHART
    private fun queryChartData() {
        updateChartDisplay() // Just update the chart with current chartDataEntries
    }

    // Handles HWSM responses from the device
    private fun processHwsmResponse(payload: String) {
        val cleanPayload = payload.trim()
        Log.d("HWSM_DEBUG", "Processing HWSM payload: '$cleanPayload'")
        
        // Only responses starting with "OK+HWSM:" are processed
        val prefixToCheck = "OK+HWSM:"
        // The prefix match ignores case, but the value after the colon must be a bare integer.
        // Trailing text such as "10%" fails toInt and is only logged.
        if (!cleanPayload.startsWith(prefixToCheck, ignoreCase = true)) {
            Log.w("HWSM_DEBUG", "HWSM payload doesn't match expected format: '$cleanPayload'")
            return
        }
        
        val valueStr = cleanPayload.substring(prefixToCheck.length)
        Log.d("HWSM_DEBUG", "Extracted HWSM value: '$valueStr'")
        
        try {
            val hwsmMode = valueStr.toInt()
            
            // Handle different HWSM mode values
            when {
                // HWSM encodes both modes in one number: 0 is Basic, and 5..50 is Smart with that
                // trip percentage. Other values leave the UI unchanged.
                hwsmMode == 0 -> {
                    // Mode 0 = Basic Mode
                    updateModeUI(basicMode = true, smartMode = false)
                }
                hwsmMode in 5..50 -> {
                    // Modes 5-50 = Smart Mode with trip percentage
                    updateModeUI(basicMode = false, smartMode = true, smartPercentage = hwsmMode)
                }
                else -> {
                    Log.w("HWSM_DEBUG", "Received HWSM value $hwsmMode is outside expected range (0 or 5-50)")
                }
            }
        } catch (e: NumberFormatException) {
            Log.e("HWSM_DEBUG", "Error parsing HWSM value: '$valueStr'", e)
        }
    }

    private fun updateModeUI(basicMode: Boolean, smartMode: Boolean, smartPercentage: Int = smartModeTripPercentage) {
        // The fields must be assigned before the switches are set below. The switch listeners
        // compare against these fields to tell user taps from programmatic changes, and a wrong
        // order would resend HWSM.
        basicModeEnabled = basicMode
        smartModeEnabled = smartMode
        
        // The percentage is kept while in Basic mode, so the next switch to Smart reuses the last
        // trip value.
        if (smartMode) {
            smartModeTripPercentage = smartPercentage
        }

        // Device replies can arrive on a broadcast callback, so view changes are posted to the UI
        // thread. From a listener already on the UI thread, this runs immediately.
        runOnUiThread {
            binding.swBasicEnable.isChecked = basicMode
            binding.swSmartEnable.isChecked = smartMode

            binding.grpBasicCfg.visibility = if (basicMode) View.VISIBLE else View.GONE
            binding.grpSmartCfg.visibility = if (smartMode) View.VISIBLE else View.GONE
            
            if (smartMode) {
                binding.sbSmartTripPercentage?.progress = smartPercentage
                binding.tvSmartTripPercentageValue?.text = "${smartPercentage}%"
            }
        }
    }

    private fun updateForceActiveState(isActive: Boolean) {
        forceActiveEnabled = isActive
        runOnUiThread {
            binding.swForceActive.isChecked = isActive
        }
    }

    private fun updateCutoffPowerUI(progress: Int) {
        cutoffPowerProgress = progress
        val watts = progressToPower(progress)
        runOnUiThread { binding.tvCutoffVal.text = "%.1f W".format(watts) }
    }

    private fun updateRetryUI(progress: Int) {
        retryProgress = progress
        val seconds = progressToRetrySeconds(progress)
        runOnUiThread { binding.tvRetryVal.text = if (seconds <= 0) getString(R.string.disabled) else "$seconds s" }
    }

    private fun updateSmartTripPercentageUI(percentage: Int) {
        smartModeTripPercentage = percentage
        runOnUiThread { binding.tvSmartTripPercentageValue?.text = "${percentage}%" }
    }

    private fun updateLowPower(value: Float) {
        cutoffPowerProgress = powerToProgress(value)
        runOnUiThread {
            binding.sbCutoffPower.progress = cutoffPowerProgress
            // The label shows the value the device reported, not the truncated slider position. A
            // reply of 12.5 W shows "12.5 W" while the slider sits at 100.
            binding.tvCutoffVal.text = "%.1f W".format(value)
        }
    }

    private fun updateHighPower(value: Float) {
        // High power value is not used in this screen.
    }

    private fun updateRetryTimeout(seconds: Int) {
        retryProgress = retrySecondsToProgress(seconds)
        runOnUiThread {
            binding.sbRetry.progress = retryProgress
            // The label also uses the reported seconds, so 61 s shows "61 s" even though the
            // slider represents 60 s.
            binding.tvRetryVal.text = if (seconds <= 0) getString(R.string.disabled) else "$seconds s"
        }
    }
    
    // --- Commands to Device ---
    private fun setBasicMode(enable: Boolean) {
        if (enable) {
            // If enabling Basic, disable Smart and set HWSM0
            fn.shout("SEND_STRING","AT+HWSM0") // Mode 0 = Basic
            updateModeUI(basicMode = true, smartMode = false)
        } else {
            // Basic and Smart are mutually exclusive, and one is always on. Turning Basic off
            // selects Smart. The recursion with setSmartMode ends because each side passes true.
            setSmartMode(true) // Default to Smart if Basic is turned off
        }
    }

    private fun setSmartMode(enable: Boolean) {
        if (enable) {
            // If enabling Smart, disable Basic and set HWSM with current trip percentage
            fn.shout("SEND_STRING","AT+HWSM${smartModeTripPercentage}") // Mode 5-50 = Smart
            updateModeUI(basicMode = false, smartMode = true)
        } else {
            // Turning Smart off falls back to Basic (HWSM0).
            setBasicMode(true) // Default to Basic if Smart is turned off
        }
    }

    private fun setSmartTripPercentage(percentage: Int) {
        smartModeTripPercentage = percentage
        // While Basic is active, the value is only stored. It is sent later by setSmartMode(true)
        // as AT+HWSM<percentage>.
        if (smartModeEnabled) { // Only send if smart mode is currently active
            fn.shout("SEND_STRING","AT+HWSM$percentage")
        }
        updateSmartTripPercentageUI(percentage) // Also update the UI label immediately
    }

    private fun setForceActive(enable: Boolean) {
        forceActiveEnabled = enable
        // AUTO1 forces the hardware active, and AUTO0 returns it to automatic.
        fn.shout("SEND_STRING",if(enable) "AT+AUTO1" else "AT+AUTO0")
    }

    private fun setCutoffPower(progress: Int) {
        cutoffPowerProgress = progress // Keep local state updated
        val watts = progressToPower(progress)
        // Progress 50 produces "AT+THLD5.0,0.0".
        val command = "AT+THLD%.1f,%.1f".format(Locale.US, watts, 0.0f) // Second value is always sent as 0.0
        fn.shout("SEND_STRING", command)
    }

    private fun setRetryTimeout(progress: Int) {
        retryProgress = progress // Keep local state updated
        val seconds = progressToRetrySeconds(progress)
        // Progress 30 sends "AT+RTRY60". Progress 0 sends "AT+RTRY0".
        fn.shout("SEND_STRING","AT+RTRY$seconds")
    }

    private fun resetToDefaults() {
        // Each call below sends its own AT command, so a reset issues four device writes in
        // sequence.
        setBasicMode(true) // Default to basic mode
        setCutoffPower(50) // progress for 5.0W
        setRetryTimeout(30) // progress for 60s
        setForceActive(false)
        Toast.makeText(this, getString(R.string.values_reset_to_defaults), Toast.LENGTH_SHORT).show()
    }

    private fun switchChartScale() {
        // The axis toggles between 25 W and 100 W. The threshold of 30 only needs to fall between
        // the two values.
        maxPowerForChartAxis = if (maxPowerForChartAxis > 30) 25f else 100f
        // The button names the scale the next tap will switch to, not the current one.
        binding.btnSwitchScale.text = getString(if (maxPowerForChartAxis > 30) R.string.scale_to_25 else R.string.scale_to_100)
        updateChartDisplay() // Redraw chart with new scale
    }

    private fun updateChartDisplay() {
        val chart = binding.chart
        // The device profile's watts per charge level; records with no watts are left as gaps.
        chartDataEntries.clear()
        vars.settings.deviceProfileStruct.data.forEachIndexed { index, record ->
            if (record.watts > 0) chartDataEntries.add(Entry(index.toFloat(), record.watts.toFloat()))
        }
        // With no entries, the chart is cleared instead of being given an empty data set.
        if (chartDataEntries.isEmpty()) {
            chart.clear()
            return
        }

        // A new data set is built on every redraw, so style changes here take effect on the next
        // UPDATECHART broadcast or scale switch.
        val set1: LineDataSet = LineDataSet(chartDataEntries, getString(R.string.power_w_label))
        set1.enableDashedLine(10f, 5f, 0f)
        set1.setColor(ContextCompat.getColor(this, R.color.colorPrimary))
        set1.setCircleColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        set1.lineWidth = 1.5f
        set1.circleRadius = 3f
        set1.setDrawCircleHole(false)
        set1.valueTextSize = 9f
        set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set1.setDrawFilled(true)

        // Drawable fills need API 18 or later. Older devices get a flat color fill instead.
        if (Utils.getSDKInt() >= 18) {
            val drawable = ContextCompat.getDrawable(this, R.drawable.fade_red)
            set1.fillDrawable = drawable
        } else {
            set1.fillColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }

        val data = LineData(set1)
        chart.data = data

        // Customize the chart
        val legend = chart.legend
        legend.form = Legend.LegendForm.LINE
        legend.textSize = 12f

        val yAxisLeft: YAxis = chart.axisLeft
        // The maximum is reapplied after new data is set, so the current 25/100 W scale survives
        // each redraw.
        yAxisLeft.axisMaximum = maxPowerForChartAxis // Set consistent max

        chart.invalidate() // Refresh chart
    }

    override fun onValueSelected(e: Entry, h: Highlight) {
        // Show the selected power value in the status text
        val power = e.y
        // Shows the y value (watts) of the tapped chart point, to one decimal.
        binding.tvCurrentStatus.text = "%.1f W".format(power)
    }

    override fun onNothingSelected() {
        binding.tvCurrentStatus.text = ""
    }

    private fun handleHwEnableBroadcast(isEnabled: Boolean) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
