package com.ixreno.chargie.activities.UpdateActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Manages the display of update notifications to users based on app version changes.
 * 
 * This class handles:
 * - Version tracking using SharedPreferences
 * - First app run detection
 * - Version comparison to detect updates
 * - XML parsing for update notes data
 * - Update notification dialog display
 * 
 * Key behaviors:
 * - First run: no update notes are shown
 * - Subsequent runs: Only show dialog when the version code increases (actual updates)
 */
public class UpdateNotificationManager {
    private static final String PREF_VERSION_CODE_KEY = "version_code";
    private static final String PREF_FIRST_RUN_KEY = "first_run";
    /**
     * Sentinel for "no version code stored yet". It cannot clash with the fallback of 0 that
     * getCurrentVersionCode returns when the lookup fails.
     */
    private static final int DOESNT_EXIST = -1;
    
    private Context context;
    private SharedPreferences prefs;
    
    // Data class for update notes
    private String title;
    private List<Section> sections;
    
    private static class Section {
        String title;
        List<String> messages = new ArrayList<>();
    }
    
    public UpdateNotificationManager(Context context) {
        this.context = context;
        this.sections = new ArrayList<>();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Checks if current version is newer than the last recorded version
     * and shows update notification if needed
     */
    public void checkAndShowUpdateNotification() {
        int currentVersionCode = getCurrentVersionCode();
        int lastVersionCode = prefs.getInt(PREF_VERSION_CODE_KEY, DOESNT_EXIST);
        boolean isFirstRun = prefs.getBoolean(PREF_FIRST_RUN_KEY, true);

        // This branch shows notes only if first_run is already false but no version code was ever
        // stored. A normal first run writes both values, so that run and every later one skip this
        // branch.
        if (lastVersionCode == DOESNT_EXIST) {
            // No version code stored yet
            if (isFirstRun) {
                // First run after clean install, don't show update notes
                prefs.edit().putBoolean(PREF_FIRST_RUN_KEY, false).apply();
            } else {
                readUpdateNotesFromXML();
                showUpdateNotification();
            }
        } else if (currentVersionCode > lastVersionCode) {
            // Version upgrade
            readUpdateNotesFromXML();
            showUpdateNotification();
        }
        // Otherwise the version did not increase, do nothing

        // Update the stored version code
        prefs.edit().putInt(PREF_VERSION_CODE_KEY, currentVersionCode).apply();
    }
    
    private int getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode carries versionCodeMajor in its upper 32 bits. The int cast
                // keeps only the lower 32 bits, the same value that versionCode holds.
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure this returns 0, and 0 is stored. Since 0 is not above any non-negative
            // stored code, no dialog appears. The next successful run with a positive code then
            // counts as an upgrade.
            return 0;
        }
    }
    
    /**
     * Reads update notes from the XML resource file
     */
    public void readUpdateNotesFromXML() {
        // Resetting here keeps repeated calls from stacking duplicate sections and from showing a
        // title left over from an earlier parse.
        sections.clear();
        title = null;
        
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.update_notes)) {
            int eventType = parser.getEventType();
            Section currentSection = null;
            String currentTag = null;
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT events. It is only compared on START_TAG and END_TAG.
                String tagName = parser.getName();
                
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("section".equals(tagName)) {
                            currentSection = new Section();
                        }
                        currentTag = tagName;
                        break;
                    // Text inside a section is kept only under sectionTitle or message. Outside a
                    // section, only title is kept. Each TEXT event under message adds a separate
                    // entry, while a repeated title is overwritten.
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        if (currentSection != null) {
                            if ("sectionTitle".equals(currentTag)) {
                                currentSection.title = text.trim();
                            } else if ("message".equals(currentTag)) {
                                currentSection.messages.add(text.trim());
                            }
                        } else {
                            if ("title".equals(currentTag)) {
                                title = text.trim();
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A section is kept only once its closing tag arrives. A nested section
                        // start replaces the open one, which is then lost.
                        if ("section".equals(tagName) && currentSection != null) {
                            sections.add(currentSection);
                            currentSection = null;
                        }
                        // Clearing the tag stops text that follows a closing tag, such as
                        // whitespace, from being filed under the previous element.
                        currentTag = null;
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Parse errors are swallowed. Sections completed before the error are kept, so a
            // partial dialog can still appear.
            e.printStackTrace();
        }
    }
    
    /**
     * Shows the update notification dialog with formatted XML content
     */
    public void showUpdateNotification() {
        // With no sections nothing is shown, even if a title was parsed.
        if (sections.isEmpty()) {
            return;
        }
        
        SpannableStringBuilder dialogMessage = new SpannableStringBuilder();
        int titleColor = ContextCompat.getColor(context, R.color.update_notes_title_color);
        
        for (Section section : sections) {
            // A null or empty section title drops only the bold header. The section's bullets are
            // still listed.
            if (section.title != null && !section.title.isEmpty()) {
                SpannableString sectionTitle = new SpannableString(section.title + "\n");
                sectionTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sectionTitle.length(), 0);
                sectionTitle.setSpan(new ForegroundColorSpan(titleColor), 0, sectionTitle.length(), 0);
                dialogMessage.append(sectionTitle);
            }
            for (String message : section.messages) {
                dialogMessage.append("\u2022 ").append(message).append("\n");
            }
            // Every section, the last included, ends with a blank line.
            dialogMessage.append("\n");
        }
        
        // The context must be able to host a dialog window, which an Activity can and an
        // application context cannot.
        new AlertDialog.Builder(context)
                .setTitle(title != null ? title : context.getString(R.string.update_notes_title))
                .setMessage(dialogMessage)
                .setPositiveButton("OK", null)
                .show();
    }
}
