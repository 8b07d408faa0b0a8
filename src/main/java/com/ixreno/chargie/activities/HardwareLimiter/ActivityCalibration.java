/*
 * Shows the device's voltage and current calibration tables and lets the user edit one ADC/value
 * pair at a time. On create it asks the device for both tables with AT+VCAL? and AT+ACAL?. While
 * the screen is started it polls the ADC readings every 500 ms and listens for local broadcasts
 * that refresh the two lists and the two live readings. Tapping a row loads that pair into the
 * edit fields and records which table and row were picked. Save writes the edited pair into the
 * shared Variables array and sends the whole table back, every adc entry first, then every value
 * entry, then a closing "x" command. The adapters read the same shared arrays, so the lists show
 * what Variables holds whenever they are notified.
 */
package com.ixreno.chargie.activities.HardwareLimiter;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.HardwareLimiter.adapters.CalibrationListAdapterAmp;
import com.ixreno.chargie.activities.HardwareLimiter.adapters.CalibrationListAdapterVolt;
import com.ixreno.chargie.databinding.CalibrationSettingsBinding;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.HashMap;

public class ActivityCalibration extends BaseActivity implements AdapterView.OnItemClickListener {
    ListView listVolt;
    ListView listAmp;
    CalibrationListAdapterVolt adapterVolt;
    CalibrationListAdapterAmp adapterAmp;
    Button btnSave;
    Button btnReset;

    CalibrationSettingsBinding binding;

    private Functions fn = Functions.getInstance();
    private Variables vars = Variables.getInstance();

    /**
     * Records which table was tapped last: 0 means none yet, 1 the voltage list and 2 the amp
     * list. Save refuses to send while this is 0. lastClickedPos is the row index into that
     * table's array in Variables.
     */
    int lastClickedList = 0;
    int lastClickedPos = 0;

    // sets up UI elements and starts polling the ADC values.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // create views and get singletons
        super.onCreate(savedInstanceState);
        vars = Variables.getInstance();
        fn = Functions.getInstance();
        // The layout must be set as content before setupViews, because setupViews looks up the
        // lists and buttons with findViewById on this content.
        binding = CalibrationSettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupViews();
        setupListeners();


        // request calibration
        fn.shout("SEND_STRING", "AT+VCAL?");
        // Asks the device for both tables. The voltage reply case in updateReceiver also sends
        // AT+ACAL? again.
        fn.shout("SEND_STRING", "AT+ACAL?");
    }

    // starts activity. start tracking broadcasts
    @Override
    protected void onStart() {

        super.onStart();
        // Polls the ADC readings every 500 ms. The loop reposts itself only while activityActive
        // is true, so clearing the flag ends it after the current run. It starts again on each
        // start, which pairs with onStop, so a pause without a stop adds no second loop.
        activityActive = true;
        adcUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                // request the current ADC values
                if (activityActive) {
                    fn.shout("SEND_STRING", "AT+ADCX?");
                    adcUpdateHandler.postDelayed(this, 500);
                }
            }
        });

        try {
            // Registered on every start, and released in onStop. A registration failure is
            // logged, not propagated.
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, makeVarUpdateIntentFilter());
        } catch (Throwable t) {
            fn.appendLog("error: mGeneralChannelReceiver already registered");
        }
    }

    // stops broadcast receiver tracking until resumed.
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // Removing every queued message on the handler cancels the next scheduled poll. Together
        // with the cleared flag below, this means only the loop posted by the next onStart will
        // run.
        adcUpdateHandler.removeCallbacksAndMessages(null);
        activityActive = false;
    }

    // destroy this activity
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // menu options on action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled, and it closes the screen. The method returns true
        // for every item, so it consumes all menu selections.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }


    // load the clicked ADC/value pair into the edit fields
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // The row position is stored before the list is identified. lastClickedList is set only
        // inside the matching branch.
        lastClickedPos = position;
        HashMap<String, Integer> calPair;
        int listId = parent.getId();
        if (listId == R.id.voltList) {
            calPair = vars.adcVoltValueArray.get(position);
            binding.tndADCedit.setText(calPair.get("adc").toString());
            binding.tndValueEdit.setText(calPair.get("value").toString());
            fn.appendLog(calPair.get("adc").toString());
            lastClickedList = 1;
        } else if (listId == R.id.ampList) {
            calPair = vars.adcAmpValueArray.get(position);
            binding.tndADCedit.setText(calPair.get("adc").toString());
            binding.tndValueEdit.setText(calPair.get("value").toString());
            lastClickedList = 2;
        }
    }


    // -----------------------------------------------------------------------------------------------------------
    // internal functions
    // -----------------------------------------------------------------------------------------------------------
    private void setupViews() {
        // These lookups rely on the binding's layout already being the content view.
        listVolt = (ListView) findViewById(R.id.voltList);
        listAmp = (ListView) findViewById(R.id.ampList);
        adapterVolt = new CalibrationListAdapterVolt(this);
        adapterAmp = new CalibrationListAdapterAmp(this);
        // Actually add the adapter to the list
        listVolt.setAdapter(adapterVolt);
        listAmp.setAdapter(adapterAmp);
        // Each adapter reads the shared Variables arrays directly, so notifying here shows
        // whatever pairs are already stored.
        adapterVolt.notifyDataSetChanged();
        adapterAmp.notifyDataSetChanged();

        listVolt.setOnItemClickListener(this);
        listAmp.setOnItemClickListener(this);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnReset = (Button) findViewById(R.id.btnReset);
    }

    private void setupListeners() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String msg;
                if (lastClickedList > 0) {
                    // A picked row has filled both fields; text edited to empty, non-numeric or too
                    // large sends nothing and says so.
                    HashMap<String, Integer> calPair = new HashMap<>();
                    try {
                        calPair.put("adc", Integer.valueOf(binding.tndADCedit.getText().toString()));
                        calPair.put("value", Integer.valueOf(binding.tndValueEdit.getText().toString()));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Here lastClickedList is known to be 1 or 2, so any value other than 1 means
                    // the amp table.
                    if (lastClickedList == 1) {
                        // edit voltage list
                        vars.adcVoltValueArray.set(lastClickedPos, calPair);
                        // Sends the adc column first, then the value column. For example, with
                        // rows (adc 100, value 5) and (adc 200, value 10) it sends AT+VCAL100,
                        // AT+VCAL200, AT+VCAL5, AT+VCAL10, and then AT+VCALx.
                        for (int columnItor = 0; columnItor <= 1; columnItor++) {
                            for (int rowItor = 0; rowItor < vars.adcVoltValueArray.size(); rowItor++) {
                                msg = "AT+VCAL" + vars.adcVoltValueArray.get(rowItor).get(columnItor == 0 ? "adc" : "value");
                                fn.shout("SEND_STRING", msg);
                            }
                        }
                        // Closing command, sent after all the table entries.
                        fn.shout("SEND_STRING", "AT+VCALx");
                    } else {
                        // edit amp list
                        vars.adcAmpValueArray.set(lastClickedPos, calPair);
                        // Uses the same column order as the voltage branch, with the AT+ACAL
                        // prefix and AT+ACALx as the closing command.
                        for (int columnItor = 0; columnItor <= 1; columnItor++) {
                            for (int rowItor = 0; rowItor < vars.adcAmpValueArray.size(); rowItor++) {
                                msg = "AT+ACAL" + vars.adcAmpValueArray.get(rowItor).get(columnItor == 0 ? "adc" : "value");
                                fn.shout("SEND_STRING", msg);
                            }

                        }
                        fn.shout("SEND_STRING", "AT+ACALx");
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.click_on_a_table_to_change_the_pair), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reset requests only the voltage table. The amp table is requested again when the voltage
        // update arrives in updateReceiver. The notifications below redraw the lists from the
        // arrays as they are now, before any reply has come in.
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fn.shout("SEND_STRING", "AT+RESE1");
                fn.shout("SEND_STRING", "AT+VCAL?");
                adapterAmp.notifyDataSetChanged();
                adapterVolt.notifyDataSetChanged();
            }
        });
    }


    // return a set of values to update in the UI
    private IntentFilter makeVarUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These four actions must match the case labels in updateReceiver.onReceive. An action
        // missing here is never delivered to the receiver.
        String[] the_filter = {"UPDATECALIBRATIONVOLT", "UPDATECALIBRATIONAMP",
                "UPDATEADCAMP", "UPDATEADCVOLT",};

        for (String s : the_filter) {
            intentFilter.addAction(s);
        }

        return intentFilter;
    }


    // receives calibration and ADC updates and refreshes the UI.
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action strings are matched exactly. Any other action falls through the switch
            // and does nothing.
            switch (intent.getAction()) {

                case "UPDATECALIBRATIONVOLT":
                    // The adapter is set on the list again before notifying, so the list redraws
                    // from the refreshed shared array.
                    listVolt.setAdapter(adapterVolt);
                    adapterVolt.notifyDataSetChanged();
                    // Chains the amp request to every voltage table update, so the two tables
                    // refresh one after the other.
                    fn.shout("SEND_STRING", "AT+ACAL?"); // resend after voltage.
                    break;
                case "UPDATECALIBRATIONAMP":
                    listAmp.setAdapter(adapterAmp);
                    adapterAmp.notifyDataSetChanged();
                    break;
                case "UPDATEADCVOLT":
                    // The TextView is looked up on every broadcast rather than being cached.
                    TextView tvADC1 = (TextView) findViewById(R.id.tvADC1);
                    // Both readings arrive as the string extra "value".
                    tvADC1.setText(intent.getStringExtra("value"));
                    break;
                case "UPDATEADCAMP":
                    TextView tvADC2 = (TextView) findViewById(R.id.tvADC2);
                    tvADC2.setText(intent.getStringExtra("value"));
                    break;
            }
        }
    };

    ////
    ////  private variables
    ////
    final Handler adcUpdateHandler = new Handler();
    /**
     * Gates the polling loop. onStart sets it to true and onStop sets it to false.
     */
    boolean activityActive = true;

}
