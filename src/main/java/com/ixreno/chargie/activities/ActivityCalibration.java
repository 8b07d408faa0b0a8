/*
 * Lets the user edit the voltage and current calibration tables held in the shared AppState and
 * push them to the connected device over BLE. Tapping a row in either list copies its ADC/value
 * pair into the two edit boxes and records which table and row are selected. Save writes the
 * edited pair back into that table and resends the whole table. A broadcast receiver redraws the
 * lists and the live ADC readouts when update actions arrive. A handler loop queries the ADC
 * readings every 500 ms until onStop clears the polling flag.
 */
package com.ixreno.chargie.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.ixreno.chargie.R;
import com.ixreno.chargie.adapters.CurrentTableAdapter;
import com.ixreno.chargie.adapters.VoltageTableAdapter;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

import java.util.HashMap;

public class ActivityCalibration extends AppCompatActivity implements AdapterView.OnItemClickListener{
	private AppState 			deviceSettings;
	
	private BleController 		bleService;
	/**
	 * 0 means no row has been tapped yet, 1 the voltage table and 2 the current table; Save
	 * refuses to act while it is 0.
	 */
	int selectedTable = 0;
	/**
	 * Row in the selected table that Save overwrites; onItemClick sets it in the same call that
	 * makes selectedTable non-zero.
	 */
	int selectedIndex = 0;

	ListView 					voltList;
	ListView					ampList;
	VoltageTableAdapter 		voltAdapter;
	CurrentTableAdapter			ampAdapter;
	
	Button						saveButton;
	Button						resetButton;
	EditText 					adcEdit;
	EditText					valueEdit;

	
	final Handler handler = new Handler();
	/**
	 * The ADC polling runnable checks this before it reposts itself, so setting it false ends the
	 * loop at its next run.
	 */
	boolean polling = true;
	
	private IntentFilter createFilter()
	{
	    IntentFilter intentFilter = new IntentFilter();
	    // Only these actions reach the receiver below; each one maps to a case in its switch.
	    final String[] actions = {"UPDATECALIBRATIONVOLT" , "UPDATECALIBRATIONAMP" , "UPDATEADCAMP" ,"UPDATEADCVOLT"};
	    
	    for(int i = 0; i < actions.length ; i++){
	        intentFilter.addAction(actions[i]);
	    }
	    return intentFilter;
	}
	private void bindButtons(){
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh map per save, so the row stored in the table is a new object rather than
				// one shared with an earlier pair.
				HashMap<String , Integer> pair = new HashMap<String, Integer>();
				
				if(selectedTable > 0){
					// Empty or non-numeric text is not sent.
					try {
						pair.put("adc", Integer.valueOf(adcEdit.getText().toString()));
						pair.put("value",Integer.valueOf(valueEdit.getText().toString()));
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Enter numbers for the ADC/Value pair", Toast.LENGTH_SHORT).show();
						return;
					}
					if(selectedTable == 1){
						// Replaces the row in place, so the list size stays the same and the
						// resend below covers every row.
						deviceSettings.voltTable.set(selectedIndex , pair);
		
						// Sends the table in two passes: first every row's ADC reading, then every
						// row's value, each with the AT+VCAL prefix. A three-row table gives three
						// ADC commands, three value commands and the closing AT+VCALx, seven in
						// all.
						for(int j = 0 ; j <= 1 ; j++){
							for(int i = 0 ; i < deviceSettings.voltTable.size() ; i++){
								if(j == 0)
									bleService.sendCommand("SEND_STRING", "value", "AT+VCAL"+
											(deviceSettings.voltTable.get(i).get("adc")));
								else
									bleService.sendCommand("SEND_STRING", "value", "AT+VCAL"+
											(deviceSettings.voltTable.get(i).get("value")));
							}
						}
						// Sent only after both passes, marking the end of the table.
						bleService.sendCommand("SEND_STRING", "value", "AT+VCALx");
					}
					else {
						deviceSettings.ampTable.set(selectedIndex , pair);
	
						// Same two-pass layout as the voltage branch, using the AT+ACAL prefix and
						// closing with AT+ACALx.
						for(int j = 0 ; j <= 1 ; j++){
							for(int i = 0 ; i < deviceSettings.ampTable.size() ; i++){
								if(j == 0)
									bleService.sendCommand("SEND_STRING", "value", "AT+ACAL"+
											(deviceSettings.ampTable.get(i).get("adc")));
								else
									bleService.sendCommand("SEND_STRING", "value", "AT+ACAL"+
											(deviceSettings.ampTable.get(i).get("value")));
							}
						}
						bleService.sendCommand("SEND_STRING", "value", "AT+ACALx");
					}
				}
				else Toast.makeText(getApplicationContext(), "Click on a table to change the ADC/Value pair", Toast.LENGTH_SHORT).show();
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset command is followed by a voltage calibration query. The lists are
				// redrawn from whatever the shared tables hold now; fresh values arrive later
				// through the UPDATECALIBRATION broadcasts.
				bleService.sendCommand("SEND_STRING", "value", "AT+RESE1");
				bleService.sendCommand("SEND_STRING", "value", "AT+VCAL?");
				
				ampAdapter.notifyDataSetChanged();
				voltAdapter.notifyDataSetChanged();
			}
		});
	}
	private void bindViews(){
		// bind views to resources
		final SwitchCompat overrideSwitch = (SwitchCompat)findViewById(R.id.swOvrrideCalibration);
		
		voltList		= (ListView) findViewById(R.id.voltList);
		ampList			= (ListView) findViewById(R.id.ampList);
		adcEdit			= (EditText) findViewById(R.id.tndADCedit);
		valueEdit		= (EditText) findViewById(R.id.tndValueEdit);
		
		// create the table adapters
		voltAdapter        = new VoltageTableAdapter(this);
        ampAdapter         = new CurrentTableAdapter(getApplicationContext());

		voltList.setAdapter(voltAdapter);
		ampList.setAdapter(ampAdapter);
		
		voltAdapter.notifyDataSetChanged();
		ampAdapter.notifyDataSetChanged();
		
		voltList.setOnItemClickListener(this);
		ampList.setOnItemClickListener(this);
		
		// The buttons are looked up here, so bindViews must run before bindButtons attaches their
		// listeners, as onCreate does.
		saveButton = (Button)findViewById(R.id.btnSave);
		resetButton = (Button)findViewById(R.id.btnReset);

	}
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			TextView tv;
			

			switch(action){
			// Table contents live in AppState, so the adapters only need to be told to redraw.
			case "UPDATECALIBRATIONVOLT":{
				voltAdapter.notifyDataSetChanged();
				break;
			}				
			case "UPDATECALIBRATIONAMP":{
				ampAdapter.notifyDataSetChanged();
				break;
			}
			case "UPDATEADCVOLT":{
				tv = (TextView) findViewById(R.id.tvADC1);
				// Shows the string carried in the adc1 extra as it is.
				tv.setText((intent.getStringExtra("adc1")));
				break;
			}
			
			case "UPDATEADCAMP":{
				tv = (TextView) findViewById(R.id.tvADC2);
				tv.setText((intent.getStringExtra("adc2")));
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		deviceSettings = AppState.getInstance();
		bleService = BleController.getInstance();
	
		setContentView(R.layout.calibration_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);//enable back button in actionbar

		try {
			// A registration failure is logged instead of ending the activity.
			registerReceiver(receiver,createFilter());
		} catch (Throwable e) {
			bleService.log("error: mGeneralChannelReceiver already registered");
		}
		bindViews();
		bindButtons();
		
		// poll the ADC readings until the activity stops
		final Handler h = new Handler();
		// Runs once at once, then reposts itself every 500 ms while polling stays true.
		h.post(new Runnable() {
			@Override
			public void run() {
				if(polling) {
					bleService.sendCommand("SEND_STRING", "value", "AT+ADCX?");
					h.postDelayed(this, 500);
				}
			}
		});
		
		
		// Asks the device for the voltage calibration table once on entry.
		bleService.sendCommand("SEND_STRING", "value", "AT+VCAL?");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Registered once in onCreate, so released once here.
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
    	selectedIndex = index;

    	
		// The clicked list's id picks the table, so both lists can share this one listener.
		switch(adapter.getId()){
		case R.id.voltList:{
			HashMap<String,Integer> pair;
			pair = deviceSettings.voltTable.get(index);
    		// Both keys are read from the row map and shown as decimal text, which Save later
    		// parses back with Integer.valueOf.
    		adcEdit.setText((pair.get("adc")).toString());
    		valueEdit.setText(pair.get("value").toString());
    		
    		bleService.log(pair.get("adc").toString());
    		
    		selectedTable = 1;
			break;
		}
		
		case R.id.ampList:{
			HashMap<String,Integer> pair;
			pair = deviceSettings.ampTable.get(index);
    		adcEdit.setText((pair.get("adc")).toString());
    		valueEdit.setText(pair.get("value").toString());
    		selectedTable = 2;
			break;
		}
		}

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
	public void onStop()
	{
		super.onStop();
		handler.removeCallbacksAndMessages(null);
		// Once this is false, the next run of the ADC polling runnable returns without reposting.
		polling = false;
	}
	
}
