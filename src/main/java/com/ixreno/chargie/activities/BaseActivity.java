/*
 * Makes every activity that extends it use the language stored under "language_preference", or
 * "en" if none is stored, by wrapping the base context with LocaleHelper before the framework
 * attaches it.
 */
package com.ixreno.chargie.activities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.locale.LocaleHelper;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        String language = prefs.getString("language_preference", "en");
        Context context = LocaleHelper.setLocale(newBase, language);

        // Use the custom wrapped context
        super.attachBaseContext(context);
    }


}
