/*
 * Hosts the settings screen: onCreate hands a new SettingsFragment and R.id.settings to a
 * transaction from the support fragment manager. The fragment loads root_preferences. A0 registers
 * it as a listener on the shared preferences obtained through v1(), and v0 unregisters it.
 * onSharedPreferenceChanged routes each change by key: it validates or converts values, copies
 * some into AppState, enables dependent preferences and sends commands through BleController.
 * onCreatePreferences sets the starting enabled state of the stealth and ANDROID_AUTO_BLIP
 * preferences from BleController.isFlagSet.
 */
package com.ixreno.chargie.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.singletons.AppState;
import com.ixreno.chargie.singletons.BleController;

public class ActivitySettings extends AppCompatActivity {
	BleController bleController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

		bleController = BleController.getInstance();
		bleController.setServiceActive(false);


        FragmentTransaction transaction = getSupportFragmentManager().i();
        transaction.n(R.id.settings, new SettingsFragment());
        transaction.g();
        // enable ActionBar app icon to behave as action to go back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    // close activity when ActionBar app icon is tapped
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The Up arrow is handled as Back, and the item is still passed to the superclass, whose
        // result is returned.
        if (itemId == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


	public static class SettingsFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {

    	@Override
        public void A0() {
            super.A0();
            v1().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }


		/**
		 * Enables normalPreference from the saved value of stealthPreference. defaultValue is the
		 * default passed to getSetting.
		 */
		public void bindStealthPreference(String stealthPreference, String normalPreference, boolean defaultValue) {
			// The preference looked up and toggled is normalPreference, not stealthPreference. For
			// example, LED_STEALTH_MODE saved as true enables COMPLETE_STEALTH_MODE.
			Preference stealthMode = v1().findPreference(normalPreference);
			BleController bleController = BleController.getInstance();
			stealthMode.setEnabled(bleController.getSetting(stealthPreference, defaultValue));
		}

    	@Override
    	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
    	        String key) {
            AppState appState = AppState.getInstance();
            BleController bleController = BleController.getInstance();
	        // Cases ending in break, MAXIMUM_CHARGING_TEMPERATURE and ALLOWED_DISCHARGE_SLIDER, go
	        // on to the TAKECHARGEACTION command after the switch. Every other key, including
	        // unknown ones, returns without sending it.
	        switch (key) {
	            case "MAXIMUM_CHARGING_TEMPERATURE":
	            	// validate input when user types in safe charging temperature
					EditTextPreference temperatureEdittext = (EditTextPreference) findPreference("MAXIMUM_CHARGING_TEMPERATURE");

					try {

						// The parsed value is discarded; the parse only tests that the text is a
						// number. Text that fails is replaced by "60" after a toast.
						double temperatureNumber = Double.valueOf(temperatureEdittext.getText());
					} catch (NumberFormatException nfe) {
						// number is not a float
						bleController.showToast("Insert a positive number");
						temperatureEdittext.setText("60");   // default value
					}
					break;
				case "CONTINUOUS_SCANNING":
					// disable device scanning timeout field if we're continuously scanning
					boolean continuousScanning = PreferenceManager.getDefaultSharedPreferences(e1()).getBoolean("CONTINUOUS_SCANNING", false);
					Preference scanTimeout = v1().findPreference("SCANNING_TIMEOUT");
					scanTimeout.setEnabled(!continuousScanning);
					return;
				case "MAX_CONNECTION_RETRIES":
					// Copies the retry limit into AppState, using 10 if none is stored.
					appState.maxConnectionRetries = PreferenceManager.getDefaultSharedPreferences(e1())
							.getInt("MAX_CONNECTION_RETRIES", 10);
					return;
				case "ALLOWED_DISCHARGE_SLIDER":
					break;
				case "STOP_CHARGING_BT_DROP":
					// One of two fixed SEND_STRING payloads is sent depending on the switch; the
					// println only echoes the new value to standard output.
					boolean stopChargingBTdrop = PreferenceManager.getDefaultSharedPreferences(e1())
							.getBoolean("STOP_CHARGING_BT_DROP", false);
					System.out.println("stopChargingBTdrop=" + stopChargingBTdrop);
					if (stopChargingBTdrop) {
						bleController.sendStringCommand("SEND_STRING",
								"value", ("AT+BEFC000"));
					} else {
						bleController.sendStringCommand("SEND_STRING",
								"value", ("AT+BEFC3FF"));
					}
					return;
				case "IMPERIAL_UNITS":
					boolean useImperial = PreferenceManager.getDefaultSharedPreferences(e1()).getBoolean("IMPERIAL_UNITS", false);
					String oldTemperatureText = PreferenceManager.getDefaultSharedPreferences(t()).getString("MAXIMUM_CHARGING_TEMPERATURE", ("60"));
					// Converts the stored limit to the newly chosen unit. Switching to imperial
					// turns 60 into 60 × 1.8 + 32 = 140, and switching back turns 140 into (140 −
					// 32) / 1.8 = 60. The result is written back through Double.toString, so it
					// carries a decimal point.
					@SuppressWarnings("ConstantConditions") double oldTemperatureRaw = Double.parseDouble(oldTemperatureText);
					double newTemperatureRaw;
					if (useImperial) {
						newTemperatureRaw = (oldTemperatureRaw * 1.8) + 32;
					} else {
						newTemperatureRaw = (oldTemperatureRaw - 32) / 1.8;
					}
					EditTextPreference temperatureInput = (EditTextPreference) findPreference("MAXIMUM_CHARGING_TEMPERATURE");
					@SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"}) String newTemperatureText = Double.toString(newTemperatureRaw);
					temperatureInput.setText(newTemperatureText);
					return;
				case "COMPLETE_STEALTH_MODE":
					// The new value goes straight into setServiceActive, while the LED branch
					// always passes false.
					boolean hideChargeScreen = bleController.getSetting("COMPLETE_STEALTH_MODE", Boolean.FALSE);
					bleController.setServiceActive(hideChargeScreen);
					return;
				case "LED_STEALTH_MODE":
					boolean deactivateLed = bleController.getSetting("LED_STEALTH_MODE", Boolean.FALSE);
					// Rebinds both dependent preferences, so their enabled state follows the new
					// LED_STEALTH_MODE value.
					bleController.setServiceActive(false);
					bindStealthPreference("LED_STEALTH_MODE", "COMPLETE_STEALTH_MODE", false);
					bindStealthPreference("LED_STEALTH_MODE", "SCREEN_OFF_TIMEOUT", false);
					return;
	            case "WAKELOCK":
					// WAKELOCK counts as true when unset, and the value is forwarded as a boolean
					// command.
					boolean wakelock = bleController.getSetting("WAKELOCK", Boolean.TRUE);
					bleController.sendBooleanCommand("WAKELOCK",
							"value",
							wakelock);
	            	return;
	            case "ANDROID_AUTO":
					// The setting is stored in AppState and sent twice: as a SEND_STRING payload
					// ending in "1" or "0", and as an ANDROID_AUTO boolean command.
					appState.androidAuto = bleController.getSetting("ANDROID_AUTO", Boolean.FALSE);
					String value = (appState.androidAuto) ? "1" : "0";
					bleController.sendStringCommand("SEND_STRING",
							"value", ("AT+AAUT" + value));
					bleController.sendBooleanCommand("ANDROID_AUTO",
							"value", appState.androidAuto);
					return;
				default:
					return;
	        }
	bleController.sendBooleanCommand("TAKECHARGEACTION", "value", true);
    	}

    	@Override
    	public void v0() {
    	    super.v0();
    	    // Unregister the listener
    	    v1().getSharedPreferences()
    	            .unregisterOnSharedPreferenceChangeListener(this);
    	}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			BleController bleController = BleController.getInstance();
			// The preferences must be loaded before the lookups below, which find them by key.
			setPreferencesFromResource(R.xml.root_preferences, rootKey);

			// enable /disable LED and Chargie screen stealth mode preferences
	        Preference stealthMode = v1().findPreference("LED_STEALTH_MODE");
			// All three stealth preferences are enabled only when isFlagSet(128) is true. In that
			// case the bindings that follow override COMPLETE_STEALTH_MODE and SCREEN_OFF_TIMEOUT
			// from the saved LED_STEALTH_MODE value, so this order matters.
			stealthMode.setEnabled(bleController.isFlagSet(128));
	        stealthMode = v1().findPreference("COMPLETE_STEALTH_MODE");
			stealthMode.setEnabled(bleController.isFlagSet(128));
	        stealthMode = v1().findPreference("SCREEN_OFF_TIMEOUT");
			stealthMode.setEnabled(bleController.isFlagSet(128));

			if (bleController.isFlagSet(128)) {
				bindStealthPreference("LED_STEALTH_MODE", "COMPLETE_STEALTH_MODE", false);
				bindStealthPreference("LED_STEALTH_MODE", "SCREEN_OFF_TIMEOUT", false);
			}

			// enable /disable Android Auto blip preference
			Preference autoBlip = v1().findPreference("ANDROID_AUTO_BLIP");
			// ANDROID_AUTO_BLIP is enabled only when isFlagSet(1) is true.
			autoBlip.setEnabled(bleController.isFlagSet(1));
		}
	}



}
