/*
 * Lets the user schedule a charge top-up for a chosen time and level, start one immediately, or
 * cancel it. All state lives in the shared AppState singleton. Each of the three actions sets the
 * topupActive and topupNow flags, then asks BleController to broadcast TAKECHARGEACTION and
 * UPDATENOTIFICATION and to persist through saveWhitelist. onCreate fills the time picker and
 * level seekbar from AppState before bindButtons wires the buttons, and every button closes the
 * screen after applying its change.
 */
package com.ixreno.chargie.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

import java.util.Date;

public class ActivityTopup extends AppCompatActivity {

    /**
     * Both singletons are shared with the rest of the app; this screen only changes AppState
     * fields and then uses BleController to broadcast those changes and save them.
     */
    BleController bleController = BleController.getInstance();
    AppState chargeSettings = AppState.getInstance();

    private Context context;

    private TimePicker timePicker;
    Button topupSetButton;
    Button topupCancelButton;
    Button saveButton;


    /**
     * Clears both flags, so neither a scheduled nor an immediate top-up stays active, then shows a
     * toast, asks for a charge action and a notification refresh, and saves.
     */
    private void cancelTopup() {
        chargeSettings.topupActive = false;
        chargeSettings.topupNow = false;
        bleController.broadcastString("TOAST", "value", "Top up canceled");
        bleController.broadcastBoolean( "TAKECHARGEACTION", "value", true );
        bleController.broadcastBoolean( "UPDATENOTIFICATION", "value", true );
        bleController.saveWhitelist(chargeSettings.whitelistedDevices, chargeSettings.selectedDevice);
    }


    /**
     * Builds an "HH:mm" string from the picker and marks a scheduled (not immediate) top-up;
     * unlike the other actions it also sends START_MINUTE_TICKER.
     */
    private void saveTopup() {

        // Any Throwable is swallowed. The Set button still calls finish(), so a failure here just
        // closes the screen.
        try {
            String hour = String.valueOf(timePicker.getHour());
            String minute = String.valueOf(timePicker.getMinute());

            // Zero-pads single digits so the stored time parses back cleanly in onCreate, e.g.
            // hour 7 and minute 5 become "07:05".
            if (timePicker.getHour() < 10)
                hour =  "0" + timePicker.getHour() ;
            if (timePicker.getMinute() < 10)
                minute = "0" + timePicker.getMinute();

            chargeSettings.topupTime = hour + ":" + minute;
            chargeSettings.topupActive = true;
            chargeSettings.topupNow = false;
            // Records the battery level at the moment of scheduling.
            chargeSettings.topupStartLevel = chargeSettings.batteryLevel;
            bleController.saveWhitelist(chargeSettings.whitelistedDevices, chargeSettings.selectedDevice);

            bleController.log("sWhiteListedDevicesHashMapList: " + chargeSettings.whitelistedDevices);

            bleController.broadcastBoolean( "TAKECHARGEACTION", "value", true );
            bleController.broadcastBoolean( "UPDATENOTIFICATION", "value", true );
            bleController.broadcastBoolean( "START_MINUTE_TICKER", "value", true );
            bleController.saveWhitelist(chargeSettings.whitelistedDevices, chargeSettings.selectedDevice);
        } catch (Throwable e){
        }
    }

    private void bindButtons() {

        topupSetButton = (Button)findViewById(R.id.btnTopupSet);
        topupCancelButton = (Button)findViewById(R.id.btnTopupCancel);
        saveButton = (Button)findViewById(R.id.btnSave);

        topupSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                saveTopup();
                finish();
            }
        });

        topupCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelTopup();
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTopupToNow();
                finish();
            }
        });
    }

    /**
     * Marks an immediate top-up (topupNow true). The android.icu formatter needs API 24 (N), so on
     * older devices topupTime keeps its previous value while the flags are still set.
     */
    private void setTopupToNow(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Date myDate = Calendar.getInstance().getTime();
            // "HH" is the 24-hour field, matching the zero-padded format saveTopup writes, e.g.
            // 14:03 gives "14:03".
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String myTime = sdf.format(myDate);

            chargeSettings.topupTime = myTime;
            bleController.log("Current time is: "+ myTime);
        }
        chargeSettings.topupActive = true;
        chargeSettings.topupNow = true;

        bleController.broadcastBoolean( "TAKECHARGEACTION", "value", true );
        bleController.broadcastBoolean( "UPDATENOTIFICATION", "value", true );
        bleController.saveWhitelist(chargeSettings.whitelistedDevices, chargeSettings.selectedDevice);
    }

// ------------------------- LIFECYCLE METHODS ------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.timepicker_activity);
        bleController.setMainActivityActive(false);

        String time = chargeSettings.topupTime;

        timePicker = (TimePicker) findViewById(R.id.timePicker1);
        // The 24-hour view matches the HH:mm strings this screen stores and reads.
        timePicker.setIs24HourView(true);
        // When topupTime is null, the picker keeps its own time and the seekbar is not set up.
        if(time != null) {
            // Expects "HH:mm": a value without a colon throws ArrayIndexOutOfBoundsException and a
            // non-numeric part throws NumberFormatException, either of them out of onCreate.
            String[] divided = time.split(":");
            timePicker.setHour(Integer.parseInt(divided[0].trim()));
            timePicker.setMinute(Integer.parseInt(divided[1].trim()));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SeekBar topupSeekbar = (SeekBar) findViewById(R.id.topupSeekbar);
            // The stored TOPUP_LEVEL preference (default 90) is used only when topupLevel is -1;
            // otherwise progress is overwritten below with topupLevel. Example: topupLevel -1 and
            // no stored preference give 90 and the label "90%".
            topupSeekbar.setProgress(prefs.getInt("TOPUP_LEVEL", 90));
            if (chargeSettings.topupLevel == -1)
                chargeSettings.topupLevel = topupSeekbar.getProgress();
            TextView tvTopupLevel = (TextView) findViewById(R.id.tvTopupLevel);
            tvTopupLevel.setText(String.format("%d%%", chargeSettings.topupLevel));
            topupSeekbar.setProgress(chargeSettings.topupLevel);

            // The listener is attached after both setProgress calls, so those initial values don't
            // fire it; from then on every move writes topupLevel.
            topupSeekbar.setOnSeekBarChangeListener(

                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int currentValue, boolean fromUser) {
                        chargeSettings.topupLevel = currentValue;
                        tvTopupLevel.setText(String.format("%d%%", currentValue));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
            );
        }
        // Runs whether or not topupTime was null, so the buttons always work.
        bindButtons();
    }
}
