/*
 * Lets the user set, with a slider, the temperature at which charging is cut off, between 26 and
 * 60 °C. cutoffTemperature always holds the value in Celsius. When the IMPERIAL_UNITS preference
 * is set, only the displayed texts are converted to Fahrenheit. OK copies the value into the
 * shared settings, saves them and sends SET_TEMPERATURE_THRESHOLD. Cancel and the
 * EXIT_SECONDARY_ACTIVITY local broadcast close the popup without saving.
 */
package com.ixreno.chargie.activities.Control.Popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.SeekBar;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.databinding.ActivitySetTemperatureThresholdBinding;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class SetTemperatureThresholdPopup extends BaseActivity {
	Variables vars = Variables.getInstance();
	private ActivitySetTemperatureThresholdBinding binding;
	private int cutoffTemperature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		binding = ActivitySetTemperatureThresholdBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		cutoffTemperature = vars.settings.cutOffTemperature;

		LocaleHelper.applyLocale(this);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing key reads as false, so Celsius is the default.
		boolean useMetric = !preferences.getBoolean("IMPERIAL_UNITS", false);
		String unit = useMetric ? "°C" : "°F";
		// The cast truncates after 32 is added: 40 °C gives 104 °F, and 27 °C gives 48.6 + 32 =
		// 80.6, shown as 80.
		int displayTemperature = (useMetric) ? cutoffTemperature : (int) ((cutoffTemperature * 1.8) + 32);

		binding.temperatureThresholdTextview.setText(String.format("%s%d%s", getString(R.string.temperature_threshold), displayTemperature, unit));
		// Logs the stored Celsius value, whatever unit is displayed.
		Functions.getInstance().appendLog("SetTemperatureThresholdPopup: Received temperature threshold:" + cutoffTemperature);

		binding.slider.setSecondaryProgressTintList(ContextCompat.getColorStateList(this, R.color.colorPrimaryDark));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			binding.slider.setMin(26);
			binding.slider.setMax(60);
			// Here the progress is the Celsius value itself.
			binding.slider.setProgress(cutoffTemperature);
		} else {
			binding.slider.setMax(60 - 26); // API < 26: no setMin, so the progress counts from 26
			// A cutoff of 40 becomes progress 14, and the listener adds the 26 back.
			binding.slider.setProgress(cutoffTemperature-26);
		}
		// These are fixed labels for 26, 43 and 60 °C, rounded to whole Fahrenheit degrees.
		binding.minTemp.setText(useMetric ? "26°C" : "79°F");
		binding.midTemp.setText(useMetric ? "43°C" : "109°F");
		binding.maxTemp.setText(useMetric ? "60°C" : "140°F");

		binding.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress stays in Celsius (below API 26 counted from 26), and cutoffTemperature
				// keeps that Celsius value. Only the text is converted.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) progress += 26;
				// Gives the same result as the first conversion because 32 is a whole number: 27
				// gives (int) 48.6 = 48, plus 32 is 80.
				int displayTemperature = (useMetric) ? progress : (int) (progress * 1.8) + 32;
				binding.temperatureThresholdTextview.setText(getString(R.string.temperature_threshold) + displayTemperature + unit);
				cutoffTemperature = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		binding.btnOk.setOnClickListener(v -> {
			vars.settings.cutOffTemperature = cutoffTemperature;
			SettingsManager settingsManager = new SettingsManager(this);
			settingsManager.saveSettings(vars.settings);
			// Sent only on OK and after the save. Cancel sends nothing and leaves the stored
			// threshold unchanged.
			Functions.getInstance().shout("SET_TEMPERATURE_THRESHOLD", true);
			finish();
		});
		binding.btnCancel.setOnClickListener(v -> finish());
		// The action is sent locally (ControlActivity, ControlEngine).
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("EXIT_SECONDARY_ACTIVITY"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate, so the receiver lives as long as the
		// popup.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXIT_SECONDARY_ACTIVITY is the only registered action. It closes the popup without
			// saving the slider value.
			switch (intent.getAction()) {
				case "EXIT_SECONDARY_ACTIVITY":
					finish();
					break;
			}
		}
	};
}
