/*
 * Hosts the app's preference screen and keeps it in step with the in-memory device settings and
 * with the device itself. When the screen is built, the current Variables settings are copied into
 * the default preference store before the XML hierarchy reads it. While the fragment is resumed,
 * changes to watched keys are written back into Variables.settings and saved per device through
 * SettingsManager; a stealth mode change is also sent to the device as an AT command. A
 * BLEResponseProcessor created with the screen pushes a device-reported stealth state into the
 * settings, the store and the switch.
 */
package com.ixreno.chargie.activities.Settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.BaseActivity;
import com.ixreno.chargie.activities.Settings.structures.SettingsManager;
import com.ixreno.chargie.engines.BLE.BLEResponseProcessor;
import com.ixreno.chargie.singletons.Functions;
import com.ixreno.chargie.singletons.Variables;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the activity's whole content view, so the activity needs no layout
        // of its own.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        private BLEResponseProcessor bleResponseProcessor;

        /**
         * Every change event, including keys with no case here, ends in a full save of
         * Variables.settings, keyed by its deviceAddress.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = (sharedPreferences, key) -> {
            Variables variables = Variables.getInstance();
            Functions functions = Functions.getInstance();

            switch (key) {
                case "SILENT_NOTIFICATIONS":
                    functions.shout("SILENT_RUN", true);
                    break;
                case "CHARGER_UNPLUG_DELAY":
                    // 1500 only applies when the key is absent; a stored value, including the one
                    // seeded from settings on creation, takes precedence.
                    variables.settings.unplugWaitDelay = sharedPreferences.getInt("CHARGER_UNPLUG_DELAY", 1500);
                    break;
                case "IMPERIAL_UNITS":
                    // The preference asks for imperial units while the settings hold the opposite
                    // flag, so true here stores useMetricSystem = false.
                    variables.settings.useMetricSystem = !sharedPreferences.getBoolean("IMPERIAL_UNITS", false);
                    break;
                case "COMPLETE_STEALTH_MODE":
                    variables.settings.completeDarkMode = sharedPreferences.getBoolean("COMPLETE_STEALTH_MODE", false);
                    // For version types containing Founder the flag is still stored and saved, but
                    // no command goes to the device and the user only gets a toast.
                    if (!Variables.getInstance().chargieVersionType.contains("Founder")) {
                        // Sends AT+STLH1 to enable and AT+STLH0 to disable.
                        functions.shout("SEND_STRING", "AT+STLH" + (variables.settings.completeDarkMode ? "1" : "0"));
                    } else {
                        Toast.makeText(getContext(), getString(R.string.stealth_mode_not_supported), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            new SettingsManager(requireContext()).saveSettings(variables.settings);
        };

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Stored settings are pushed into the preference store before the screen reads it and
            // before onResume registers the change listener. These writes therefore do not loop
            // back into it or send device commands.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            Variables variables = Variables.getInstance();

            initializePreferences(prefs, variables);
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Has to follow setPreferencesFromResource, since findPreference returns null until
            // the hierarchy exists.
            setupLanguagePreferenceListener(prefs);

            bleResponseProcessor = new BLEResponseProcessor(requireContext(), new BLEResponseProcessor.ResponseProcessorListener() {
                @Override
                public void onStealthModeReceived(boolean isEnabled) {
                    Variables.getInstance().settings.completeDarkMode = isEnabled;
                    // If this changes the stored value while the fragment is resumed, the change
                    // listener above also runs for this key, so the state is saved and, for
                    // non-Founder types, sent back as AT+STLH with the same value.
                    PreferenceManager.getDefaultSharedPreferences(requireContext())
                            .edit()
                            .putBoolean("COMPLETE_STEALTH_MODE", isEnabled)
                            .apply();

                    Preference preference = findPreference("COMPLETE_STEALTH_MODE");
                    if (preference instanceof SwitchPreferenceCompat) {
                        ((SwitchPreferenceCompat) preference).setChecked(isEnabled);
                    }
                }

                @Override
                public void numbRequestCallback(String response, int payloadSize) {
                }

                @Override
                public void disconnectRequested() {
                }

                @Override
                public void takeChargeActionNeeded(String command) {
                }
            });
        }

        private void initializePreferences(SharedPreferences prefs, Variables variables) {
            if (variables.settings != null) {
                // Runs only when settings exist; otherwise the store keeps whatever values it
                // already held.
                prefs.edit()
                        .putBoolean("IMPERIAL_UNITS", !variables.settings.useMetricSystem)
                        .putBoolean("COMPLETE_STEALTH_MODE", variables.settings.completeDarkMode)
                        .putInt("CHARGER_UNPLUG_DELAY", variables.settings.unplugWaitDelay)
                        .apply();

                Functions.getInstance().appendLog("SettingsFragment: vars.settings.completeDarkMode: " +
                        variables.settings.completeDarkMode);
            }
        }

        private void setupLanguagePreferenceListener(SharedPreferences prefs) {
            Preference languagePreference = findPreference("language_preference");

            if (languagePreference != null) {
                languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    String newLanguage = (String) newValue;
                    // The value is stored directly, the language change is broadcast, and this
                    // activity is recreated to apply it; the two flags are then set for the
                    // control and scan activities to act on. Returning true also lets the
                    // preference persist the new value itself.
                    prefs.edit().putString("language_preference", newLanguage).apply();

                    Functions.getInstance().broadcastLanguageChange(requireContext(), newLanguage);
                    requireActivity().recreate();

                    Variables.getInstance().controlActivityNeedsRecreate = true;
                    Variables.getInstance().scanActivityNeedsRecreate = true;

                    return true;
                });
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listening only between onResume and onPause keeps changes made while the screen is
            // hidden from reaching the listener.
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

            if (!Variables.getInstance().chargieVersionType.contains("Founder")) {
                // Each resume asks a non-Founder device for its current stealth state.
                Functions.getInstance().shout("SEND_STRING", "AT+STLH?");
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        }

        public BLEResponseProcessor getBleResponseProcessor() {
            return bleResponseProcessor;
        }

        public void setBleResponseProcessor(BLEResponseProcessor bleResponseProcessor) {
            this.bleResponseProcessor = bleResponseProcessor;
        }
    }
}
