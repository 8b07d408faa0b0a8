/*
 * Shows a transparent popup with details of the current Bluetooth device and lets the user
 * connect, disconnect or rename it. On creation it fills the labels from the shared `Variables`
 * singleton and sends a capability query string through `fn.shout`. It wires three click handlers:
 * connect/disconnect, rename and close. A local broadcast receiver is registered in `onCreate` and
 * removed in `onDestroy`, so an "EXIT_SECONDARY_ACTIVITY" broadcast closes the popup for as long
 * as it exists.
 */
package com.ixreno.chargie.activities.Control.Popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Control.Popups.Basic.TextInputDialog;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.databinding.ActivityBluetoothPopupBinding;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class BluetoothPopup extends BaseActivity {

    Functions fn = Functions.getInstance();
    Variables vars = Variables.getInstance();

    /**
     * Filled from the launching intent in `onCreate`. If the launcher passes no extras, `uuid`
     * becomes null and `capabilities` stays 0.
     */
    String uuid = "";
    long capabilities = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uuid = getIntent().getStringExtra("uuid");
        capabilities = getIntent().getLongExtra("capabilities", 0);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Window features have to be requested before `setContentView`, so this call must stay
        // above the inflation below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        //Setup viewBinding
        LocaleHelper.applyLocale(this);

        final ActivityBluetoothPopupBinding binding = ActivityBluetoothPopupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The log takes the UUID from `vars.stringServiceUUID`, not from the intent's "uuid"
        // extra.
        fn.appendLog("BluetoothPopup: onCreate: Showing popup for device " + vars.stringServiceUUID + " with address " + vars.currentDeviceAddress);

        fn.shout("SEND_STRING", "AT+CAPA?");

        //SetImage for device
        int imageID = fn.getDeviceImageID(vars.stringServiceUUID, vars.settings.deviceName);
        binding.ivProductImage.setImageResource(imageID);

        //Set device name
        binding.tvDeviceName.setText(vars.settings.deviceName);
        //Set mac address
        binding.tvDeviceMacAddress.setText(vars.settings.deviceAddress);
        //Set device type
        binding.tvDeviceType.setText(vars.settings.stringVersionName);

        // For a "Founder" version type both version labels keep whatever text the layout gives
        // them.
        if (!vars.chargieVersionType.contains("Founder")) {
            binding.tvHwVersion.setText(vars.sHWversion);
            binding.tvFirmwareVersion.setText(vars.sFWversion);
        }

        //set connected status
        String connectionStatus = getString(R.string.disconnected);
        // Both this status text and the link label below are set once, from the connection flag as
        // it is at creation time.
        if (vars.isBleConnected) {
            connectionStatus = getString(R.string.connected);
        }
        binding.tvConnectedDisconnected.setText(connectionStatus);

        //set connect/disconnect link text
        String conn = getString(R.string.connect);
        if (vars.isBleConnected){
            conn = getString(R.string.disconnect);
        }
        binding.tvConnectDisconnectLink.setText(conn);

        // Set an OnClickListener for the TextView
        binding.tvConnectDisconnectLink.setOnClickListener(view -> {
            // The flag is read at click time. Disconnecting also closes the popup. Connecting
            // flips the link label at once, but leaves the status label unchanged.
            if (vars.isBleConnected) {
                // Currently connected: disconnect and close the popup
                fn.shout("CONNECTION", false);

                binding.tvConnectDisconnectLink.setText(getString(R.string.connect));

                finish();
            } else {
                // Not connected: connect
                fn.shout("CONNECTION", true);
                binding.tvConnectDisconnectLink.setText(getString(R.string.disconnect));
            }
        });

        binding.tvDeviceRename.setOnClickListener(view -> {
            TextInputDialog textInputDialog = new TextInputDialog(this, new TextInputDialog.TextInputCallback() {
                @Override
                public void onOk(String text) {
                    // The new name is appended straight to the command; for example, "Garage"
                    // sends "AT+NAMEGarage". The name is then saved to settings and shown in the
                    // label.
                    fn.shout("SEND_STRING", "AT+NAME" + text);
                    vars.settings.deviceName = text;
                    SettingsManager settingsManager = new SettingsManager(BluetoothPopup.this);
                    settingsManager.saveSettings(vars.settings);
                    binding.tvDeviceName.setText(vars.settings.deviceName);
                }

                @Override
                public void onCancel() {
                    // User canceled the action, nothing to do.
                }
            });
            textInputDialog.show(getString(R.string.rename_device), getString(R.string.enter_new_name_for_device));
        });

        binding.btnClose.setOnClickListener(v -> finish());

        // Register BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("EXIT_SECONDARY_ACTIVITY"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration at the end of `onCreate`.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * As a field initializer, this receiver exists before `onCreate` registers it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle the action and manipulate the UI accordingly
            switch (action) {
                case "EXIT_SECONDARY_ACTIVITY":
                    finish();
                    break;
            }
        }
    };
}
