/*
 * Screen for the charging device's voltage limiter. It plots recorded voltages against state of
 * charge or against time, and lets the user pick a cutoff by tapping a chart point or dragging a
 * seekbar. Every setting goes to the device as an AT command through BleController's SEND_STRING
 * broadcast and is then saved. onCreate registers a receiver for UPDATECHART and HWENABLE, queries
 * the three current settings, and starts a 3-second loop that redraws the chart and polls status.
 * All values are read from and written to the shared AppState.
 */
package com.ixreno.chargie.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import b.a.a.a.c.g;
import b.a.a.a.g.b.e;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityVoltageLimiter extends AppCompatActivity implements OnChartValueSelectedListener {

    /**
     * Refers to the activity itself; it is used to launch the calibration screen.
     */
    Context context = this;

    private BleController bleController;
    private AppState chargeSettings;

    private SwitchCompat enableSwitch;

    private SeekBar cutoffSeekbar, remeasureSeekbar, hysteresisSeekbar;
    TextView tvCutoffPower, tvHWRecheckInterval, tvVoltageHysteresis;
    LineChart chart;
    Handler chartHandler, statusHandler;
    String chartLabel;
    protected Typeface typeface;

    /**
     * Scans indices 0–99 of socVoltages for the largest value. It returns 0 when the array is null
     * or all zero, so the chart axis then spans 0 to 1.
     */
    private float maxVoltage() {
        float voltage = 0;
        if(chargeSettings.socVoltages != null) {
            for (int i = 0; i < 100; i++) {
                if (chargeSettings.socVoltages[i] > voltage)
                    voltage = chargeSettings.socVoltages[i];
            }
        }
        return voltage;
    }

    /**
     * The runnable reposts itself every 3000 ms until onStop removes all pending callbacks from
     * statusHandler.
     */
    private void startStatusUpdates(){
        statusHandler = new Handler();
        statusHandler.post(new Runnable() {
            @Override
            public void run() {
                updateChart();

                // Request a real time status update
                if( (chargeSettings.hwCapabilities & 4) > 0 && chargeSettings.pendingCommands.isEmpty() )
                    bleController.broadcastString("SEND_STRING", "value", "AT+STAT");

                TextView tvCurrentStatus =(TextView)findViewById(R.id.tvCurrentStatus);
                // Example: power 12.5, current 2.5 and voltage 5 display as "12.50W
                // (2.50A/5.00V)".
                tvCurrentStatus.setText(String.format("%.2fW (%.2fA/%.2fV)", chargeSettings.power, chargeSettings.current, chargeSettings.voltage));

                statusHandler.postDelayed(this, 3000);
            }
        });
    }

    /**
     * UPDATECHART redraws the chart and syncs the controls from AppState; cutoff progress is volts
     * × 100, e.g. 4.2V gives 420. HWENABLE sets the switch from its boolean extra (false if
     * absent). setChecked doesn't trigger the switch's click listener, so no commands are sent
     * back.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "UPDATECHART":
                    updateChart();
                    bleController.log("chart updated");
                    cutoffSeekbar.setProgress(Math.round(chargeSettings.voltageCutoff * 100));
                    remeasureSeekbar.setProgress(Math.round(chargeSettings.voltageRecheckInterval));
                    tvCutoffPower.setText(chargeSettings.voltageCutoff + "V");

                    tvVoltageHysteresis.setText(chargeSettings.voltageHysteresis + "V");
                    break;
                case "HWENABLE": {
                    enableSwitch.setChecked(intent.getBooleanExtra("value", false));
                    break;
                }
            }
        }
    };


    private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();

        String[] actions = {"UPDATECHART", "HWENABLE"};
        for (String action : actions)
            filter.addAction(action);


        return filter;
    }

    @Override
    public void onResume() {
        startStatusUpdates();
        super.onResume();
    }

    @Override
    public void onStop() {
        statusHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the up arrow is handled, yet every item reports as consumed.
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Rebuilds the chart from AppState each call. Scale 0 plots 100 points, with x as the
     * state-of-charge index; any other scale plots timeVoltages with x as the sample index. When
     * the chart already holds a dataset, only its values are replaced; otherwise a styled dataset
     * is created.
     */
    private void updateChart(){

        chart.h();

        // disable description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setOnChartValueSelectedListener(this);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        chart.setDrawGridBackground(false);
        chart.setBackgroundColor(Color.WHITE);


        AxisBase xAxis = chart.getXAxis();

        xAxis.enableGridDashedLine(10f, 10f, 0f);


        AxisBase leftAxis = chart.getAxisLeft();
        AxisBase rightAxis = chart.getAxisRight();

        rightAxis.setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        // Adds 1 as headroom: a 4.2V maximum gives an axis top of 5.2.
        leftAxis.setAxisMaximum( maxVoltage() + 1 ); // Set axis to max measured voltage, plus padding
        leftAxis.setAxisMinimum(0f);


        g llXAxis = new g(9f, "Index 10");
        llXAxis.s(4f);
        llXAxis.j(10f, 10f, 0f);
        llXAxis.r(g.a_2.RIGHT_BOTTOM);
        llXAxis.h(13f);
        llXAxis.i(typeface);

        leftAxis.I( true );

        xAxis.I( true );


        chart.f(5000);

        ArrayList<Entry> values = new ArrayList<>();

        // A null array, as left by the reset button, becomes 100 zeros, which draws a flat line at
        // 0.
        if(chargeSettings.socVoltages==null){
            chargeSettings.socVoltages = new float[100];
            for(int i=0;i<100;i++)
                chargeSettings.socVoltages[i] = 0f;
        }

        if(chargeSettings.chartScale==0) {
            for (int i = 0; i < 100; i++) {
                values.add(new Entry(i, chargeSettings.socVoltages[i]));
                chartLabel = "State of Charge (%)";
            }
        } else {
            chartLabel = "Time";

            if(chargeSettings.timeVoltages.size()>0) {
                for (int i = 0; i < chargeSettings.timeVoltages.size(); i++) {
                    values.add(new Entry(i, chargeSettings.timeVoltages.get(i)));

                }
            }
        }
        // Update path: the label of the existing dataset is not changed here, so chartLabel takes
        // effect only when a dataset is first built.
        if (chart.getData() != null &&
                chart.getData().e() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().d(0);
            set1.setValues(values);
            set1.n0();
            chart.getData().q();

            chart.notifyDataSetChanged();
        } else {


            // create a dataset and give it a type
            LineDataSet set = new LineDataSet(values, chartLabel);

            set.q0(false);


            set.enableDashedLine(10f, 5f, 0f);

            set.setColor(Color.BLACK);
            set.setCircleColor(Color.BLACK);
            set.setLineWidth(1f);
            set.setCircleRadius(3f);
            set.setDrawCircleHole(false);


            set.s0(1f);
            set.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set.t0(15f);
            set.setValueTextSize(12f);

            set.B0(10f, 5f, 0f);

            set.setDrawFilled(true);

            // set the filled area
            set.L0(new b.a.a.a.e.d() {
                @Override
                public float a(e dataSet, b.a.a.a.g.a.d dataProvider) {
                    return chart.getAxisLeft ().getAxisMinimum();
                }
            });


            // API 18 and up gets the fade drawable; older devices get a plain black fill.
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                set.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_red));
            } else {
                set.setFillColor(Color.BLACK);
            }


            // create a data object with the data sets
            ArrayList<e> dataSets = new ArrayList<>();
            dataSets.add(set); // add the data sets

            LineData data = new LineData(dataSets);

            // set data
            chart.setData( data );

            // get the legend (only possible after setting data)
            Legend l = chart.getLegend();
            // modify the legend ...
            l.setForm(Legend.LegendForm.LINE);
        }
    }

    /**
     * Sends the cutoff, recheck interval and hysteresis by appending each value's string form to
     * its command, e.g. a cutoff of 4.2 gives "AT+VLTM4.2", and then saves.
     */
    private void sendVoltageSettings(){

        bleController.broadcastString("SEND_STRING", "value", "AT+VLTM" + chargeSettings.voltageCutoff);
        bleController.broadcastString("SEND_STRING", "value", "AT+VLTT" + chargeSettings.voltageRecheckInterval);
        bleController.broadcastString("SEND_STRING", "value", "AT+VHYS" + chargeSettings.voltageHysteresis);

        bleController.saveWhitelist(chargeSettings.whitelistedDevices, chargeSettings.selectedDevice);
    }

    /**
     * Chart point selection. The low cutoff and the voltage cutoff sent to the device become the
     * chosen point's value, and the high cutoff becomes that plus 1.
     */
    @Override
    public void onValueSelected(Entry chosenEntry, Highlight h) {
        chargeSettings.cutoffLow = chosenEntry.getY();
        chargeSettings.cutoffHigh = chosenEntry.getY() + 1;
        chargeSettings.voltageCutoff = chosenEntry.getY();
        // Setting progress fires the seekbar's onProgressChanged, which refreshes the label, but
        // not onStopTrackingTouch, so nothing is sent from here.
        cutoffSeekbar.setProgress(Math.round(chargeSettings.cutoffLow * 100));
        tvCutoffPower.setText(String.format("%.2fV", chargeSettings.cutoffLow));

        bleController.saveHashMapList( chargeSettings.whitelistedDevices, "whitelist" );

        if (chartHandler != null) { //Prevents multiple delayed updates
            chartHandler.removeCallbacksAndMessages(null);
        }
        else
            chartHandler = new Handler();

        // Each tap cancels the pending send and schedules a new one 1 s later, so several quick
        // taps lead to one send carrying the last chosen value.
        chartHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                sendVoltageSettings();

            }
        }, 1000);
    }

    @Override
    public void onNothingSelected() {
        // Fires when a tap hits no point, for example when the selection is cleared.
        Toast.makeText(this, "Tap a point", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        chargeSettings = AppState.getInstance();
        bleController = BleController.getInstance();
        chartLabel = getString(R.string.strStateOfCharge);


        setContentView(R.layout.voltage_limiter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bleController.setMainActivityActive(false);


        try {
            // A registration failure is only logged, and the screen continues without live
            // updates.
            registerReceiver(receiver, createFilter());
        } catch (Throwable e) {
            bleController.log("error: mGeneralChannelReceiver already registered");
        }

        // Queries the device's current hysteresis, cutoff and recheck interval when the screen
        // opens.
        bleController.broadcastString( "SEND_STRING", "value", "AT+VHYS?" );
        bleController.broadcastString( "SEND_STRING", "value", "AT+VLTM?" );
        bleController.broadcastString( "SEND_STRING", "value", "AT+VLTT?" );


        Button btnReset = (Button)findViewById(R.id.btnVoltageLimiterReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // Nulling the array makes updateChart rebuild it as zeros; the time series is
                // emptied too, and the result is saved.
                chargeSettings.socVoltages = null;
                chargeSettings.timeVoltages.clear();
                updateChart();

                bleController.saveWhitelist(chargeSettings.whitelistedDevices, chargeSettings.selectedDevice);
            }
        });

        Button btnSwitchScale = (Button)findViewById(R.id.btnVLSwitchScale);
        btnSwitchScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // Toggles between 0 (state of charge) and 1 (time).
                chargeSettings.chartScale = 1 - chargeSettings.chartScale;

                if(chargeSettings.chartScale == 1)
                    chartLabel = getString(R.string.strTimeMinutes);

                updateChart();
            }
        });

        chart = (LineChart)findViewById(R.id.voltageLimiterChart);
        cutoffSeekbar = (SeekBar)findViewById(R.id.voltageCutoffSeekbar);
        remeasureSeekbar = (SeekBar)findViewById(R.id.voltageRemeasureTime);
        tvCutoffPower = (TextView)findViewById(R.id.tvCutoffPower);
        tvHWRecheckInterval = (TextView)findViewById(R.id.tvHWRecheckInterval);
        tvVoltageHysteresis = (TextView)findViewById(R.id.tvVoltageHysteresis);


        Button btnCalibrationMenu = (Button)findViewById(R.id.btnCalibrationMenu);
        btnCalibrationMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                Intent intent = new Intent(context, ActivityCalibration.class);
                startActivity(intent);
            }
        });

        enableSwitch = (SwitchCompat)findViewById(R.id.swEnableVoltageLimiter);
        enableSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // isChecked already reflects the new state when the click fires. Disabling sends
                // AT+AUTO0 and a cutoff of "0"; enabling sends AT+AUTO1 and the seekbar value,
                // e.g. 420 gives "AT+VLTM4.2".
                chargeSettings.voltageLimiterEnabled = enableSwitch.isChecked();
                bleController.broadcastString( "SEND_STRING", "value", "AT+AUTO" + ((chargeSettings.voltageLimiterEnabled)?"1":"0") );
                bleController.broadcastString( "SEND_STRING", "value", "AT+VLTM" + ((chargeSettings.voltageLimiterEnabled)?Float.toString(cutoffSeekbar.getProgress()/100.0f):"0") );
            }
        });


        // default values: 3-4V

        if(chargeSettings.cutoffLow == 0f){
            // The 3–4V defaults apply only while cutoffLow is exactly 0.
            chargeSettings.cutoffLow = 3f; // 3V
            chargeSettings.cutoffHigh = 4f; // 4V
        }

        // Progress is in hundredths of a volt, so 1600 means 16.00V.
        cutoffSeekbar.setMax(1600); // 0 - 16V
        cutoffSeekbar.setProgress(Math.round(chargeSettings.voltageCutoff * 100));
        cutoffSeekbar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged( SeekBar seekBar, int currentValue, boolean fromUser ) {
                    // The label follows the drag live; the value is stored and sent only on
                    // release.
                    tvCutoffPower.setText(String.format("%.2fV", seekBar.getProgress()/100.0f));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Example: a release at 375 stores 3.75 and sends it.
                    chargeSettings.voltageCutoff =  seekBar.getProgress()/100.0f;
                    sendVoltageSettings();
                }
            }
        );

        // Progress is in minutes, up to 360 (six hours).
        remeasureSeekbar.setMax(360); // 6h

        remeasureSeekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Returns a non-negative remainder even for negative a, e.g. (-1, 60) gives
                    // 59.
                    private int positiveMod(int a, int b){
                        return ((a % b) + b) % b;
                    }

                    @Override
                    public void onProgressChanged( SeekBar seekBar, int currentValue, boolean fromUser ) {
                        // Integer division gives the hours: 135 becomes "2h15m".
                        tvHWRecheckInterval.setText(String.format("%dh%dm", Math.round(seekBar.getProgress()/60), positiveMod( seekBar.getProgress(), 60) ));
                        // Stored on every change but sent only when the user lets go.
                        chargeSettings.voltageRecheckInterval = seekBar.getProgress();
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        sendVoltageSettings();
                    }
                }
        );

        hysteresisSeekbar = (SeekBar)findViewById(R.id.seekbarVoltageHysteresis);
        // Progress is in hundredths of a volt, so 200 means 2.00V.
        hysteresisSeekbar.setMax(200); // 2V
        hysteresisSeekbar.setProgress(Math.round( chargeSettings.voltageHysteresis * 100));

        hysteresisSeekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int currentValue, boolean fromUser) {
                        tvVoltageHysteresis.setText(String.format("%.2fV", seekBar.getProgress()/100.0f));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Locale.US makes the decimal separator '.', which Float.valueOf requires;
                        // e.g. progress 37 becomes "0.3700", then 0.37.
                        chargeSettings.voltageHysteresis = Float.valueOf( String.format(Locale.US, "%.4f",seekBar.getProgress()/100.0f));
                        sendVoltageSettings();
                    }
                }
        );

        startStatusUpdates();
    }
}
