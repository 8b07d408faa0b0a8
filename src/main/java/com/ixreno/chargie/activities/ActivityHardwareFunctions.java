/*
 * Shows a chart of samples from the shared AppState and lets the user set the low-power cutoff and
 * the remeasure time, which are sent to the device as AT commands over BLE. onCreate wires the
 * buttons, switch and two sliders, queries the current settings and starts a loop. Every 3 seconds
 * that loop redraws the chart, refreshes the power, current and voltage line, and asks for status
 * when needed. A broadcast receiver reacts to chart updates, settings queries and the override
 * flag. Tapping a chart point or releasing a slider goes through sendSettings, which also stores
 * the settings through saveSettings.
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

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;

public class ActivityHardwareFunctions extends AppCompatActivity implements OnChartValueSelectedListener{
	/**
	 * Kept so the anonymous click listeners can build intents against this activity.
	 */
	Context context = this;
	private AppState deviceSettings;
	private BleController bleService;
	TextView cutoffPowerText;
	TextView remeasureTimeText;
	private SeekBar powerSeekBar;
	private SeekBar remeasureSeekBar;
	private SwitchCompat overrideSwitch;
	private Button voltageLimiterButton;
	private Button resetDefaultsButton;
	Handler pollHandler;
	
	/**
	 * Used as the dataset label only when updateChart first creates the dataset.
	 */
	String chartLabel;
	protected Typeface typeface;
	LineChart chart;
	/**
	 * Scans the 100 state-of-charge samples for their largest value. It returns 0 when no array is
	 * stored or no sample is positive, so the result is never below 0. It reads indexes 0 to 99,
	 * matching the array updateChart creates.
	 */
	private float getMaxValue(){
		float maxVal = 0;
		if(deviceSettings.socSamples != null){
		for (int i = 0; i<100; i++){
			if(deviceSettings.socSamples[i] > maxVal)
				maxVal = deviceSettings.socSamples[i];
		}
		}
		
		return maxVal;
	}
	
	/**
	 * Created on the first chart tap and reused afterwards, so one pending delayed send can be
	 * cancelled by the next tap.
	 */
	Handler saveHandler;
	private void startPolling()
	{
		pollHandler = new Handler();
		// The first pass runs at once; each pass then reposts itself after 3000 ms until onStop
		// removes the handler's callbacks.
		pollHandler.post(new Runnable() {
			@Override
			public void run() {
					updateChart();
					//poll for status
					if((deviceSettings.statusFlags & 0x04) > 0){
						if(deviceSettings.statusText.isEmpty())
							bleService.sendCommand("SEND_STRING", "value", "AT+STAT");
					}
					
					TextView tv = (TextView) findViewById(R.id.tvCurrentStatus);
					// For example, 12.5 W at 2.5 A and 5 V shows as 12.50W (2.50A/5.00V).
					tv.setText(String.format("%.2fW (%.2fA/%.2fV)",deviceSettings.power , deviceSettings.current, deviceSettings.voltage));
					
					pollHandler.postDelayed(this, 3000);
					}
		});
	}
	private IntentFilter createFilter()
	{
	    IntentFilter intentFilter = new IntentFilter();
	    // Only these actions reach the receiver below.
	    final String[] actions = {"UPDATECHART" , "HWENABLE" , "HWQUERYVALUES"};
	    
	    for(int i = 0; i < actions.length ; i++){
	        intentFilter.addAction(actions[i]);
	    }
	    return intentFilter;
	}
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch(action){
			case "UPDATECHART":{
				//redraw the chart
				updateChart();
				bleService.log("chart updated");
				
				//update slider range to the new samples, then its position
				powerSeekBar.setMax(((Math.round(getMaxValue()) + 5) * 100));
				// A cutoff of 3.0 W becomes progress 300.
				powerSeekBar.setProgress(Math.round(deviceSettings.lowPower*100));
				//update time slider position
				remeasureSeekBar.setProgress(Math.round(deviceSettings.remeasureTime));
				//update label
				cutoffPowerText.setText(String.valueOf(deviceSettings.lowPower + "W"));

				break;
			}
			case "HWQUERYVALUES":{
				requestStatus();
				break;
			}
			case "HWENABLE":{
				// A missing extra defaults to false, which leaves the switch off.
				overrideSwitch.setChecked(intent.getBooleanExtra("value",Boolean.FALSE));
				break;
			}
			
			}
		}
	};
	
	/**
	 * Queries the settings shown by the sliders and switch; the replies arrive later as
	 * broadcasts.
	 */
	private void requestStatus(){
		//send query to get settings
		bleService.sendCommand("SEND_STRING", "value", "AT+LPWR?");
		bleService.sendCommand("SEND_STRING", "value", "AT+HPWR?");
		bleService.sendCommand("SEND_STRING", "value", "AT+AUTO?");
		bleService.sendCommand("SEND_STRING", "value", "AT+RETR?");
		bleService.sendCommand("SEND_STRING", "value", "AT+AAUT?");
	}

	
	/**
	 * Restyles the chart and fills the sample array with zeros if it is missing. It then builds
	 * one entry per sample for the current chart mode. Finally it either swaps the values into the
	 * existing dataset or creates and styles a dataset on first use.
	 */
	private void updateChart(){
		chart.h();
		chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setOnChartValueSelectedListener(this);
        chart.setDrawGridBackground(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        
		AxisBase xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        
        AxisBase leftAxis = chart.getAxisLeft();
        AxisBase rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        
        // The axis top is one unit above the largest sample, so the peak never touches the edge;
        // with no samples the axis runs from 0 to 1.
        leftAxis.setAxisMaximum(getMaxValue()+1);
        leftAxis.setAxisMinimum(0f);

        

	    LimitLine llXAxis = new LimitLine(9f, "Index 10");
	    llXAxis.s(4f);
	    llXAxis.enableDashedLine(10f, 10f, 0f);
	    llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
	    llXAxis.h(13f);
	    llXAxis.setTypeface(typeface);
        
        leftAxis.I(true);
	    xAxis.I(true);
        
        chart.f(5000);

        ArrayList<Entry> values = new ArrayList<Entry>();
		
		// A null array is replaced by 100 zeros, so this method and getMaxValue can index 0 to 99.
		// The Save button nulls the array to clear the chart.
		if(deviceSettings.socSamples == null){
			deviceSettings.socSamples = new float[100];
			for(int i = 0 ; i < 100; i++)
				deviceSettings.socSamples[i] = 0;
		}
		
		// Mode 0 plots the 100 state-of-charge samples with their index as x. Any other mode plots
		// the time samples, which may be empty and then give an empty line.
		if(deviceSettings.chartMode == 0){
			for (int i = 0; i < 100; i++)
			{
				values.add(new Entry(i, deviceSettings.socSamples[i]));
				chartLabel = "State of Charge (%)";
			}
		}else{
			chartLabel = "Time";
			if(deviceSettings.timeSamples.size() > 0){
				for(int i = 0; i<deviceSettings.timeSamples.size();i++)
					values.add( new Entry(i, deviceSettings.timeSamples.get(i)));
			}

		}
		
		
		
		
 
			// Reusing the existing dataset keeps its styling and label, so a changed chartLabel
			// takes effect only when the dataset is first built.
			if (chart.getData() != null &&
	                chart.getData().e() > 0) {
	        	LineDataSet set1 = (LineDataSet) chart.getData().d(0);
	        	set1.setValues(values);
	        	set1.n0();
	        	chart.getData().q();
	        	chart.notifyDataSetChanged();
	        } else {
	            // create a dataset with the chart label
	        	LineDataSet set1 = new LineDataSet(values, chartLabel);
	        	
		    	set1.q0(false);
		    	set1.enableDashedLine(10f, 5f, 0f);
		    	set1.setColor(Color.BLACK);
		    	set1.setCircleColor(Color.BLACK);
		    	set1.setLineWidth(1f);
		    	set1.setCircleRadius(3f);
		    	set1.setDrawCircleHole(false);
		    	set1.s0(1f);
		    	set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
		    	set1.t0(15f);
	
		    	set1.setValueTextSize(12f);
		    	set1.B0(10f, 5f, 0f);
		    	set1.setDrawFilled(true);
		    	set1.setFillFormatter(new IFillFormatter() {
	
		    	    // fill down to the bottom of the left axis
		    	    @Override
		    	    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
		    	        // Anchors the fill at the left axis minimum, which is set to 0 above.
		    	        return chart.getAxisLeft().getAxisMinimum();
		    	    }
		    	});
		    	// fill the area below the line
				if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					set1.setFillDrawable(ContextCompat.getDrawable(this, R.drawable.fade_red));
				} else {
					set1.setFillColor(Color.BLACK);
				}
				
				
				ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
				dataSets.add(set1);
				
				LineData data = new LineData(dataSets);

				
	            // set data
	        	chart.setData(data);
	        	chart.getLegend().setForm(Legend.LegendForm.LINE);
	        	
	        	
		    	
		    	
	        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceSettings = AppState.getInstance();
		bleService = BleController.getInstance();
		chartLabel = getString(R.string.strStateOfCharge);
        
        setContentView(R.layout.hardware_functions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //enable back button in actionbar
        
        try {
			registerReceiver(receiver,createFilter());
		} catch (Throwable e) {
			bleService.log("error: mGeneralChannelReceiver already registered");
		}
        
        // Queries the settings right away so the replies can fill in the sliders and switch.
        requestStatus();
        
        resetDefaultsButton = (Button) findViewById(R.id.btnResetDefaults);
        resetDefaultsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bleService.sendCommand("SEND_STRING", "value", "AT+RESE");
				
			}
		});
        
        voltageLimiterButton = (Button) findViewById(R.id.btnVoltageLimiter);
        voltageLimiterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bleService.sendCommand("SEND_STRING", "value", "AT+SERI?");
				
			}
		});
        
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both sample sets before redrawing; updateChart then rebuilds the
				// state-of-charge array as zeros.
				deviceSettings.socSamples = null;
				deviceSettings.timeSamples.clear();
				updateChart();
				bleService.saveSettings(deviceSettings.deviceAddress,deviceSettings.deviceName);
			}
		});
        
        final Button btnSwitchScale = (Button) findViewById(R.id.btnSwitchScale);
        btnSwitchScale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between 0 and 1: 1 - 0 gives 1, and 1 - 1 gives 0.
				deviceSettings.chartMode = 1 - deviceSettings.chartMode;
				if(deviceSettings.chartMode == 1)
					chartLabel = getString(R.string.strTimeMinutes);
				updateChart();
			}
		});
        
        // The chart and sliders are looked up before the cutoff defaults and startPolling below,
        // both of which use them.
        chart = (LineChart) findViewById(R.id.chart);
        powerSeekBar = (SeekBar)findViewById(R.id.powerCutoffSeekbar);
        remeasureSeekBar = (SeekBar)findViewById(R.id.seekBarRemeasureTime);
        
        cutoffPowerText	= (TextView) findViewById(R.id.tvCutoffPower);
        remeasureTimeText = (TextView) findViewById(R.id.tvRemeasureTime);
        
        final Button btnCal = (Button) findViewById(R.id.btnCalibrationMenu);
        btnCal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, ActivityCalibration.class));
				
			}
		});
        
        overrideSwitch = (SwitchCompat)findViewById(R.id.swOvrrideCalibration);
        overrideSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored flag follows the switch, and AT+AUTO1 or AT+AUTO0 sends the same
				// state to the device.
				deviceSettings.overrideEnabled = overrideSwitch.isChecked();
				if(overrideSwitch.isChecked())
					bleService.sendCommand("SEND_STRING", "value", "AT+AUTO1");
				else
					bleService.sendCommand("SEND_STRING", "value", "AT+AUTO0");
			}
		});
        

        
        // default cutoff values when none are set
        if(deviceSettings.lowPower == 0){
        	// A lowPower of exactly 0 is treated as unset and becomes 3 W, with highPower one watt
        	// above it.
        	deviceSettings.lowPower = 3f;
        	deviceSettings.highPower = 4f;
        }
        
        powerSeekBar.setMax(((Math.round(getMaxValue()) + 5) * 100));
        powerSeekBar.setProgress(Math.round(deviceSettings.lowPower * 100));

        // set listener for seekbar
        powerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// display progress
				cutoffPowerText.setText(String.format("%.2fW" , ((float)seekBar.getProgress()/100)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
	        	// The high threshold follows the low one by 1 W, so progress 250 gives 2.5 W and
	        	// 3.5 W. Values are sent only when the slider is released, not on every drag step.
	        	deviceSettings.lowPower = (float)seekBar.getProgress()/100;
	        	deviceSettings.highPower = deviceSettings.lowPower + 1;
				sendSettings();
				
			}
		});
        
        // One step per minute, so 360 steps cover six hours.
        remeasureSeekBar.setMax(360); //6 hours
        remeasureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			// Formats the minutes as hours and minutes: progress 135 gives 135/60 = 2 and 135 mod
			// 60 = 15, shown as 2h15m. The value is stored on every change but sent only when the
			// slider is released.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// display progress
			
				remeasureTimeText.setText(String.format("%dh%dm", 
						Math.round(progress / 60),
						mod(progress, 60)));
				deviceSettings.remeasureTime = progress;
			}
			
			// Keeps the remainder between 0 and y-1 even for a negative x; for example, mod(-5,
			// 60) is 55.
			private int mod(int x, int y)
			{
			    int result = x % y;
			    return result < 0? result + y : result;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sendSettings();
			}
		});
		startPolling();
    }
    
    private void sendSettings(){
		// Float.toString writes the watts in decimal, so 4 W goes out as AT+HPWR4.0 followed by a
		// NUL character. The remeasure time is sent as whole minutes without one.
		bleService.sendCommand("SEND_STRING", "value", "AT+HPWR" +Float.toString(deviceSettings.highPower) +"\0");
		bleService.sendCommand("SEND_STRING", "value", "AT+LPWR" +Float.toString(deviceSettings.lowPower) +"\0");
		bleService.sendCommand("SEND_STRING", "value", "AT+RETR" +Integer.toString(deviceSettings.remeasureTime));
		// Stores the settings after all three commands are queued.
		bleService.saveSettings(deviceSettings.deviceAddress,deviceSettings.deviceName);
    }

    @Override 
    public void onDestroy() 
    { 
        unregisterReceiver(receiver); 
            super.onDestroy(); 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }   
        
        return(true);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The tapped point's y value becomes the new low cutoff, with the high cutoff 1 W above it; a
	 * tapped 2.4 gives 2.4 W and 3.4 W.
	 */
	@Override
	public void onValueSelected(Entry e, Highlight h) {
		deviceSettings.lowPower = e.getY();
		deviceSettings.highPower = e.getY() + 1;
		powerSeekBar.setProgress((Math.round(deviceSettings.lowPower * 100)));
		cutoffPowerText.setText(String.format("%.2fW" , (deviceSettings.lowPower)));
		bleService.applyWhitelist(deviceSettings.deviceAddress, "whitelist");
		// Each tap cancels any pending send and schedules a new one a second later, so several
		// quick taps send only the last choice.
		if(saveHandler != null)
			saveHandler.removeCallbacksAndMessages(null);
		else saveHandler = new Handler();
		
		saveHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendSettings();
			}
		}, 1000);
	}
	
	@Override
	public void onNothingSelected() {
		Toast.makeText(this, "Tap a point", Toast.LENGTH_SHORT).show();

	}
	
	@Override
	public void onResume() {
		startPolling();
		super.onResume();
	}
	
	@Override
	public void onStop() {
     	// Stops the 3-second loop while the activity is not visible.
     	pollHandler.removeCallbacksAndMessages(null);
		super.onStop();
	}
}
