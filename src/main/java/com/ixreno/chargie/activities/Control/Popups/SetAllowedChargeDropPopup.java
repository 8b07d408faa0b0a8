/*
 * Lets the user choose how many percent the charge may drop, from 0 up to the charge limit minus
 * 10, using a slider and plus and minus buttons that repeat while held. The working value is kept
 * in allowedChargeDrop. The slider listener and both repeating runnables write it, and only the OK
 * button copies it into the shared settings and saves them. OK, Cancel and the
 * EXIT_SECONDARY_ACTIVITY local broadcast all close the popup through finish, and every stop sends
 * TAKECHARGEACTION through Functions.
 */
package com.ixreno.chargie.activities.Control.Popups;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.SeekBar;

import com.ixreno.chargie.activities.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatDelegate;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.databinding.ActivitySetAllowedChargeDropBinding;
import com.ixreno.chargie.locale.LocaleHelper;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

import java.util.Objects;

public class SetAllowedChargeDropPopup extends BaseActivity {
	/**
	 * Holds the pending value shown on screen. It reaches the settings only when OK is pressed, so
	 * Cancel discards it.
	 */
	private int allowedChargeDrop;
	private int chargeLimit;
	private String deviceAddress;
	Variables vars = Variables.getInstance();
	private ActivitySetAllowedChargeDropBinding binding;
	/**
	 * A Handler made without a looper binds to the thread that builds the activity, which is the
	 * main thread, so both runnables may update views directly.
	 */
	private Handler plusHandler = new Handler();
	private Handler minusHandler = new Handler();
	private Runnable plusRunnable = new Runnable() {
		@Override
		public void run() {
			// This upper bound matches the slider maximum, so a limit of 80 stops the value at 70.
			// Once the bound is reached the runnable stops reposting itself, so holding the button
			// past it ends the loop.
			if (allowedChargeDrop < chargeLimit - 10) {
				allowedChargeDrop++;
				binding.slider.setProgress(allowedChargeDrop);
				binding.allowedChargeDropTextview.setText(getString(R.string.charge_drop_label) + " " + allowedChargeDrop + "%");
				plusHandler.postDelayed(this, 200); // Repeat every 200ms
			}
		}
	};
	private Runnable minusRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops at 0, the slider minimum, by the same no-repost rule.
			if (allowedChargeDrop > 0) {
				allowedChargeDrop--;
				binding.slider.setProgress(allowedChargeDrop);
				binding.allowedChargeDropTextview.setText(getString(R.string.charge_drop_label) + " " + allowedChargeDrop + "%");
				minusHandler.postDelayed(this, 200); // Repeat every 200ms
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		binding = ActivitySetAllowedChargeDropBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		deviceAddress = vars.settings.deviceAddress;
		allowedChargeDrop = vars.settings.allowedChargeDrop;
		chargeLimit = vars.settings.chargeLimit;
		binding.allowedChargeDropTextview.setText(getString(R.string.charge_drop_label) + " " + allowedChargeDrop + "%");
		binding.slider.setSecondaryProgressTintList(getResources().getColorStateList(R.color.colorPrimaryDark));
		binding.slider.setProgress(allowedChargeDrop);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			binding.slider.setMin(0);
			binding.slider.setMax(chargeLimit - 10);
		} else {
			binding.slider.setMax(chargeLimit - 10); // API < 26: no setMin, min stays 0
			binding.slider.setProgress(allowedChargeDrop);
		}

		binding.minDrop.setText("0%");
		binding.maxDrop.setText(String.format("%d%%", chargeLimit - 10));
		// Uses integer division: a limit of 85 gives a maximum of 75 and a middle label of 37%.
		binding.midDrop.setText(String.format("%d%%", (chargeLimit - 10) / 2));

		binding.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also fires for the setProgress calls in the plus and minus runnables,
				// because fromUser is ignored. In that case it writes back the value they already
				// set.
				binding.allowedChargeDropTextview.setText(getString(R.string.charge_drop_label) + " " + progress + "%");
				allowedChargeDrop = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		binding.btnOk.setOnClickListener(v -> {
			// Writes into the shared settings object before saving, so any code reading
			// vars.settings sees the new value at once.
			SettingsManager settingsManager = new SettingsManager(this);
			vars.settings.allowedChargeDrop = allowedChargeDrop;
			settingsManager.saveSettings(vars.settings);
			finish();
		});

		binding.btnCancel.setOnClickListener(v -> finish());

		try {
			// Other screens can close this popup by broadcasting EXIT_SECONDARY_ACTIVITY. If
			// registering fails, it is only logged, and the popup works without it.
			// The action is sent locally (ControlActivity, ControlEngine).
			LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("EXIT_SECONDARY_ACTIVITY"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		binding.imgPlus.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A delay of 0 makes the first step happen at once. The runnable then repeats
					// every 200 ms until ACTION_UP or ACTION_CANCEL removes it. Returning true takes
					// the DOWN event, so the UP event reaches this listener too.
					plusHandler.postDelayed(plusRunnable, 0);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					plusHandler.removeCallbacks(plusRunnable);
					return true;
			}
			return false;
		});

		binding.imgMinus.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					minusHandler.postDelayed(minusRunnable, 0);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					minusHandler.removeCallbacks(minusRunnable);
					return true;
			}
			return false;
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		LocaleHelper.applyLocale(this);
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXIT_SECONDARY_ACTIVITY is the only registered action, so an action is always
			// present. The popup closes without saving.
			switch (Objects.requireNonNull(intent.getAction())) {
				case "EXIT_SECONDARY_ACTIVITY":
					finish();
					break;
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, including after Cancel or when another screen covers the popup, so
		// the action is sent even when nothing was saved.
		Functions.getInstance().shout("TAKECHARGEACTION", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Registered in onCreate and kept while the popup is stopped, so the exit broadcast
			// still closes it.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
