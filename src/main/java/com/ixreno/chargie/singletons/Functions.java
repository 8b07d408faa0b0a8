/*
 * Collects app-wide helpers on one lazily created instance: typed in-app broadcasts, a rolling log
 * kept both in memory and on disk, device and system queries, and a few charger commands sent out
 * as SEND_STRING broadcasts. Log writes are queued on a single worker thread. Each entry always
 * reaches logcat. When logging is enabled it is also added to Variables.logText, and unless it
 * contains +STAT it is appended with a timestamp to log_chargie.txt in app storage and announced
 * as UPDATELOG on the main thread. Many helpers read or change the shared Variables instance, and
 * the file, preference and service helpers use the application context captured when the instance
 * is built.
 */
package com.ixreno.chargie.singletons;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.ixreno.chargie.R;
import com.ixreno.chargie.activities.Settings.SettingsActivity;
import com.ixreno.chargie.locale.LocaleHelper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only one instance should exist: the constructor throws if the static field is already set, so a
 * second copy cannot be built after getInstance has run.
 */
public class Functions {
    private static volatile Functions instance = null;
    private Functions() {
        if( instance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second null check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static Functions getInstance() {
        if ( instance == null ) {
            synchronized (Functions.class) {
                if ( instance == null ) {
                    instance = new Functions();
                }
            }
        }
        return instance;
    }

    private String TAG = "CMF";
    /**
     * A single worker thread runs every queued log write, so entries are applied in the order
     * appendLog was called.
     */
    private ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards Variables.logText and the temporary swap of Variables.logEnabled made by the
     * two-argument appendLog.
     */
    private final Object varsLock = new Object();
    
    /**
     * Captured once when the singleton is built; the log file, preference and service helpers use
     * it rather than a caller's context.
     */
    Context mContext = App.getInstance();

    private Variables vars = Variables.getInstance();

    public static String getPhoneType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
    public Context getUpdatedContext() {
        return LocaleHelper.applyLocale(App.getInstance());
    }
    /**
     * Puts every action from the array into one filter, so a single receiver can listen for all of
     * them.
     */
    public IntentFilter makeVarUpdateIntentFilter(String[] actions) {
        final IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * If this object is ever deserialised, Java replaces the result with the shared instance.
     */
    protected Functions readResolve() {
        return getInstance();
    }
    /**
     * Sends the list under the extra key value through LocalBroadcastManager; unlike the other
     * overloads, it sets no target package on the intent.
     */
    public void shout(String action, ArrayList<String> value) {
        Intent intent = new Intent(action).putStringArrayListExtra("value", value);
        LocalBroadcastManager.getInstance(this.getUpdatedContext()).sendBroadcast(intent);
    }
    /**
     * The value is first treated as the name of a string resource. getIdentifier returns 0 when no
     * resource has that name, and the text is then sent unchanged. So a value equal to a resource
     * name goes out as that string in the current language, while free text such as a log line
     * goes out as is.
     */
    public void shout(String action, String value) {
        // Get an updated context with the current language
        Context localizedContext = LocaleHelper.applyLocale(App.getInstance());
        
        try {
            // If the value is a string resource ID in the current language, get its localized version
            int resId = localizedContext.getResources().getIdentifier(value, "string", localizedContext.getPackageName());
            if (resId != 0) {
                value = localizedContext.getString(resId);
            }
        } catch (Resources.NotFoundException e) {
            // If the value is not a resource ID, use it as is
        }
        
        Intent intent = new Intent(action)
                .putExtra("value", value)
                .setPackage(localizedContext.getPackageName());
        LocalBroadcastManager.getInstance(localizedContext).sendBroadcast(intent);
    }
    /**
     * The int, long, float and boolean overloads all put the value under the extra key value and
     * limit the intent to this app's package, so receivers must read it with the matching typed
     * getter.
     */
    public void shout(String action, int value) {
        Context localizedContext = getUpdatedContext();
        Intent intent = new Intent(action)
                .putExtra("value", value)
                .setPackage(localizedContext.getPackageName());
        LocalBroadcastManager.getInstance(localizedContext).sendBroadcast(intent);
    }
    public void shout(String action, long value) {
        Context localizedContext = getUpdatedContext();
        Intent intent = new Intent(action)
                .putExtra("value", value)
                .setPackage(localizedContext.getPackageName());
        LocalBroadcastManager.getInstance(localizedContext).sendBroadcast(intent);
    }
    public void shout(String action, float value) {
        Context localizedContext = getUpdatedContext();
        Intent intent = new Intent(action)
                .putExtra("value", value)
                .setPackage(localizedContext.getPackageName());
        LocalBroadcastManager.getInstance(localizedContext).sendBroadcast(intent);
    }
    public void shout(String action, boolean value) {
        Context localizedContext = getUpdatedContext();
        Intent intent = new Intent(action)
                .putExtra("value", value)
                .setPackage(localizedContext.getPackageName());
        LocalBroadcastManager.getInstance(localizedContext).sendBroadcast(intent);
    }
    /**
     * The locale is applied first so the weekday names and the context given to
     * LocalBroadcastManager already use it. Receivers get the code in the language_code extra of a
     * LANGUAGE_CHANGED intent.
     */
    public void broadcastLanguageChange(Context context, String languageCode) {
        // First set the locale
        Context newContext = LocaleHelper.setLocale(context, languageCode);
        // The day names were resolved in the old language, so they are resolved again in the new one.
        vars.weekdays = Variables.weekdayNames(newContext);

        // Create and send the broadcast to notify all components
        Intent languageIntent = new Intent("LANGUAGE_CHANGED");
        languageIntent.putExtra("language_code", languageCode);
        LocalBroadcastManager.getInstance(newContext).sendBroadcast(languageIntent);
    }
    /**
     * The restart relies on the alarm firing after the process has ended. The pending intent uses
     * request code 123456, and System.exit then kills the process, so nothing after this call
     * runs. If no AlarmManager is available, the app still exits and no restart is scheduled.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // Replace any previous pending intent and make it immutable
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 123456, intent, flags);

        // Schedule the restart
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 1000, // Delay in milliseconds
                    pendingIntent
            );
        }

        // Exit the app completely to allow the scheduled task to restart it
        System.exit(0);

    }
    /**
     * Blocks the calling thread for the given milliseconds, so calling it on the main thread
     * freezes the UI for that long. An interruption ends the wait early; the exception is only
     * printed and the thread's interrupted status stays cleared.
     */
    public void delay(long delay)
    {
        try
        {
            Thread.sleep(delay);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }


    }
    /**
     * Converts an H:MM or HH:MM string to minutes since midnight, e.g. 07:30 gives 7 * 60 + 30 =
     * 450. Spaces around each part are trimmed. Input without a colon throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException. Ranges
     * are not checked, so 25:99 gives 1599.
     */
    public int timeToMinutes(String time) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());
        return hour * 60 + minute;
    }
    /**
     * Checks every display, so an external display, or one in a doze state, makes the result true
     * even while the built-in screen is off.
     */
    public boolean isScreenOn(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        boolean screenOn = false;
        for (Display display : dm.getDisplays()) {
            // Any display that is not off counts as the screen being on
            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
            }
        }
        return screenOn;
    }
    /**
     * Reads the app's default shared preferences and returns initialCondition when token has never
     * been stored. Passing a null Boolean throws NullPointerException when it is unboxed.
     */
    public boolean getBooleanPreference(String token, Boolean initialCondition) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getBoolean(token,initialCondition);
    }


    /**
     * Returns up to the last 100 non-empty lines of log_chargie.txt, oldest first, by reading the
     * file one byte at a time from its end. Each byte is cast to one char, and carriage returns
     * and empty lines are dropped. A missing or unreadable file yields an empty or partial list,
     * because the exception is only printed.
     */
    public List<String> readLogLines() {
        List<String> lines = new ArrayList<>();
        File logFile = new File(mContext.getFilesDir(), "log_chargie.txt");

        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            // For an empty file this is -1, so the loop never runs and an empty list is returned.
            long filePointer = raf.length() - 1;
            StringBuilder line = new StringBuilder();
            int linesNeeded = 100;

            // Read the file backwards, collecting the last lines
            while (filePointer != -1 && lines.size() < linesNeeded) {
                raf.seek(filePointer);
                int readByte = raf.readByte();

                // A newline closes the line gathered so far. Its chars were collected back to
                // front, so they are reversed and inserted at index 0 to keep file order.
                if (readByte == '\n' && line.length() > 0) {
                    lines.add(0, line.reverse().toString());
                    line.setLength(0);
                } else if (readByte != '\r' && readByte != '\n') {
                    line.append((char) readByte);
                }

                filePointer--;

                // No newline precedes the first line of the file, so it is flushed here if it is
                // non-empty and the limit has not been reached.
                if (filePointer == -1 && line.length() > 0 && lines.size() < linesNeeded) {
                    lines.add(0, line.reverse().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }
    /**
     * Nothing is created when the file does not exist; an existing file is emptied in place.
     */
    public void clearLogFile() {
        File logFile = new File(mContext.getFilesDir(), "log_chargie.txt");
        if (logFile.exists()) {
            try {
                // Truncate the file to 0 bytes
                new FileOutputStream(logFile).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads up to linesToRead non-empty lines backwards from startPosition, or from the last byte
     * when startPosition is -1, and returns them oldest first. A start past the end is clamped to
     * the last byte, e.g. start 9000 in a 4000-byte file begins at 3999. The byte at startPosition
     * is itself included, and the method does not report where it stopped.
     */
    public List<String> readMoreLogLines(File logFile, long startPosition, int linesToRead) {
        List<String> lines = new ArrayList<>();
        long filePointer = logFile.length() - 1;

        if (startPosition != -1) {
            filePointer = Math.min(startPosition, filePointer);
        }

        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            StringBuilder line = new StringBuilder();

            while (filePointer >= 0 && lines.size() < linesToRead) {
                raf.seek(filePointer);
                int readByte = raf.readByte();
                // The pointer is moved before the checks, so right after byte 0 is read it is -1
                // and the flush below fires.
                filePointer--;

                if (readByte == '\n' && line.length() > 0) {
                    lines.add(0, line.reverse().toString());
                    line.setLength(0);
                } else if (readByte != '\r' && readByte != '\n') {
                    line.append((char) readByte);
                }

                // Byte 0 has been read and no newline precedes the first line, so any leftover
                // text is added as the oldest line.
                if (filePointer < 0 && line.length() > 0) {
                    lines.add(0, line.reverse().toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Logs message as if Variables.logEnabled were isHosting, then restores the previous flag. The
     * swap and the write both happen under varsLock on the log thread. So with isHosting true the
     * message is logged even while logging is off, and with false it reaches only logcat.
     */
    public void appendLog(String message, boolean isHosting) {
        logExecutor.execute(() -> {
            synchronized(varsLock) {
                boolean originalLogEnabled = vars.logEnabled;
                vars.logEnabled = isHosting;
                appendLogInternal(message);
                vars.logEnabled = originalLogEnabled;
            }
        });
    }
    /**
     * Queued on the log thread. The Variables.logEnabled value used is the one current when the
     * task runs, not when it was queued.
     */
    public void appendLog(String message) {
        logExecutor.execute(() -> appendLogInternal(message));
    }

    /**
     * Runs only on the log executor. Every message goes to logcat; everything after that is
     * skipped while logging is disabled.
     */
    private void appendLogInternal(String message) {
        Log.d(TAG, message);

        if (!vars.logEnabled) return;

        synchronized(varsLock) {
            // Keeps only the newest 100 * 1024 = 102400 chars; for example, a buffer of 102410
            // chars loses its first 10.
            vars.logText += message + "\n";
            if (vars.logText.length() > 100 * 1024) {
                vars.logText = vars.logText.substring(vars.logText.length() - 100 * 1024);
            }
        }

        // Messages containing +STAT stay in memory and logcat only: they are neither written to
        // the file nor broadcast as UPDATELOG.
        if (!message.contains("+STAT")) {
            Date currentTime = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            String currentTimeString = sdf.format(currentTime);
            // The stored line looks like 14:05:09.123: message followed by a newline. HH gives a
            // 24-hour clock, and no date is recorded.
            message = currentTimeString + ": " + message + "\n";

            try {
                File file = new File(mContext.getFilesDir(), "log_chargie.txt");
                // Trimming runs before each append, so the file can exceed 500 KiB only by the
                // newest line.
                trimLogFile(file);

                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(raf.length());
                    // writeBytes writes one byte per char, taking its low eight bits, and
                    // readLogLines turns each byte back into one char the same way.
                    raf.writeBytes(message);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error writing to log file: " + e.toString());
            }

            // Notify listeners from the main thread
        final String finalMessage = message;
        // Posted to the main looper, so UPDATELOG receivers run on the UI thread. The text goes
        // through shout(String, String), which would swap it for a string resource if it matched a
        // resource name.
        new Handler(Looper.getMainLooper()).post(() -> {
            shout("UPDATELOG", finalMessage);
        });
        }

    }

    /**
     * Once the file is larger than 500 * 1024 = 512000 bytes, keeps only its newest 512000 bytes.
     * For a 614400-byte file, bytes from offset 102400 onward are copied to offset 0 and the
     * length is set to 512000. The cut can fall mid-line, so the first kept line may be partial.
     * The kept part is read into one byte array, so trimming briefly needs about 500 KiB of
     * memory.
     */
    private void trimLogFile(File file) throws IOException {
        if (file.exists() && file.length() > 500 * 1024) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                long targetSize = 500 * 1024;
                long startPosition = raf.length() - targetSize;

                raf.seek(startPosition);
                byte[] buffer = new byte[(int) targetSize];
                raf.readFully(buffer);

                // Reset file to beginning and write buffer
                raf.seek(0);
                raf.write(buffer);
                raf.setLength(targetSize);  // Truncate remaining content
            }
        }
    }
    /**
     * Copies toCopy by serialising it to JSON and parsing the text back as myClass. The result is
     * cast to Gson, so any myClass not assignable to Gson throws ClassCastException.
     */
    public Gson getGson(Gson toCopy, Class<?> myClass) {
        return (Gson) new Gson().fromJson(new Gson().toJson(toCopy), myClass);
    }

    public void showMessageOK(String message, DialogInterface.OnClickListener okListener, Context mContext) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("Ok", okListener)
                .create()
                .show();
    }
    /**
     * Drops every character except ASCII letters, digits and spaces, e.g. Unit-C #2 becomes UnitC
     * 2; null stays null.
     */
    public String sanitizeName(String uncleanName) {
        if (uncleanName == null) {
            return null;
        }
        return uncleanName.replaceAll("[^a-zA-Z0-9 ]", "");
    }
    /**
     * Compares fully qualified class names against each service ActivityManager reports, and keeps
     * scanning after a match.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        boolean serviceRunning = false;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
            }
        }
        return  serviceRunning;
    }
    /**
     * Returns this package's versionName, or Unknown if the package manager cannot find the
     * package.
     */
    public String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * With true, turns the default adapter on and then spins for up to 1000 ms until it reports
     * enabled, blocking the calling thread; after that time it returns even if the adapter is
     * still off. With false, turns the adapter off if it is on. Both paths call getDefaultAdapter,
     * which returns null on devices without Bluetooth, so they then throw NullPointerException.
     */
    public void requestEnableBT(boolean onOff) {
        if (onOff == true) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
                long cT = System.currentTimeMillis();
                while (!BluetoothAdapter.getDefaultAdapter().isEnabled() && (System.currentTimeMillis()-cT) < 1000 ) { }
            }
        } else {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                BluetoothAdapter.getDefaultAdapter().disable();
            }
        }
    }

    /**
     * Parses Variables.sHWversion as an int. Null, empty or unparsable text falls back to 1, e.g.
     * 2 gives 2 and v2 gives 1.
     */
    public int getHardwareVersion() {
        int retval = 1;
        try {
            if ((vars.sHWversion != null) && (!vars.sHWversion.equals(""))) {
                retval = Integer.parseInt(vars.sHWversion);
            }
        } catch (Throwable t) {
            retval = 1;
        }
        return (retval);
    }

    /**
     * Reads the whole log file line by line and puts a newline before every line, so a file
     * holding lines a and b comes back as newline, a, newline, b, and CRLF endings become plain
     * newlines. A missing file logs the error and returns an empty string.
     */
    public String readFromFile(Context context) {
        String ret = "";

        try (InputStream inputStream = context.openFileInput("log_chargie.txt")) {

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append("\n").append(receiveString);
                }

                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }
    /**
     * Appends raw data to the same file appendLog uses, but with no timestamp, no trimming, and
     * outside the log executor.
     */
    public void writeToLogFile(String data, Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("log_chargie.txt", Context.MODE_APPEND));
            outputStreamWriter.append(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    /**
     * MODE_PRIVATE, unlike MODE_APPEND, truncates the file and creates it if it is missing;
     * writing the empty string then adds nothing.
     */
    public void clearLogFile(Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("log_chargie.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write("");
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
    /**
     * If the model already starts with the manufacturer name, only the model is returned;
     * otherwise the two are joined, e.g. manufacturer maker and model X1 give Maker X1. The prefix
     * test is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Looks only at the active network, and counts a network that is still connecting as
     * connected.
     */
    public boolean isConnectedToInternet(Context context) {
        boolean connected = false;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null
                    && networkInfo.isConnectedOrConnecting())
            {
                connected = true;
            }
        }
        return connected;
    }
    /**
     * Uppercases only the first char; null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Rounds half up to the given number of decimal places through BigDecimal, e.g.
     * round(3.14159f, 2) gives 3.14 and round(2.5f, 0) gives 3.0. Negative places throw
     * IllegalArgumentException. The result is converted back to float, so it carries float
     * precision.
     */
    public float round(float value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    /**
     * Sends AT+STLH1 or AT+STLH0 as a SEND_STRING broadcast, but only while
     * Variables.mConnectionStable is set and the LED_STEALTH_MODE preference is on.
     * completeDarkMode forces the 1 suffix whatever visibilityView is; otherwise the suffix
     * follows visibilityView.
     */
    public void setLEDstealthMode(boolean visibilityView) {
        if (vars.mConnectionStable) {
            if (Functions.getInstance().getBooleanPreference("LED_STEALTH_MODE", false)) {
                String message = "AT+STLH";

                if (vars.settings.completeDarkMode == true) {
                    message = message + "1";
                } else {
                    if (visibilityView == true) {
                        message = message + "1";
                    } else {
                        message = message + "0";
                    }
                }
                Functions.getInstance().shout("SEND_STRING",message);
            }
        }
    }

    /**
     * Variables.capabilities is a bit mask, and 0 means not yet known. While it is 0 this returns
     * false and, unless chargieVersionType contains Founder, sends AT+CAPA? once, setting
     * capabilitiesRead so the query is not repeated. With a mask of 5 (binary 101), checking 4
     * gives true and checking 2 gives false.
     */
    public boolean checkCapabilities(int capabilityToCheck) {
        boolean retval = true;

        if (vars.capabilities == 0) {
            if ((!vars.chargieVersionType.contains("Founder")) && (!vars.capabilitiesRead)) {
                vars.capabilitiesRead = true;
                Functions.getInstance().shout("SEND_STRING", "AT+CAPA?");
            }
            retval = false;
        } else {
            // This logs on every call made while capabilitiesRead is still false.
            if (!vars.capabilitiesRead) {
                Functions.getInstance().appendLog("Capabilities: " + vars.capabilities);
            }
            retval = ((capabilityToCheck & vars.capabilities) > 0);
        }

        return(retval);
    }

    /**
     * Chooses a drawable from substrings of the service id. The checks run in order with no early
     * exit, so when several match, the last one wins. A null id keeps the default logo, and
     * deviceName is read only when the id contains ffd1.
     */
    public int getDeviceImageID(String imageServiceID, String deviceName) {
        int imageID = R.drawable.chargie_logo;
        if (imageServiceID != null) {
            if (imageServiceID.contains("ffe0")) {
                imageID = R.drawable.ffe0;
            }
            if (imageServiceID.contains("ffd0")) {
                imageID = R.drawable.ffd0;
            }
            if (imageServiceID.contains("ffd1")) {
                imageID = R.drawable.ffd1;
            }
            if (imageServiceID.contains("ffd2")) {
                imageID = R.drawable.ffd2;
            }
            if (imageServiceID.contains("ffd3")) {
                imageID = R.drawable.ffd3;
            }
            if (imageServiceID.contains("ffd4")) {
                imageID = R.drawable.ffd4;
            }
            if (imageServiceID.contains("ffd5")) {
                imageID = R.drawable.ffd5;
            }
            if (imageServiceID.contains("ffd6")) {
                imageID = R.drawable.ffd5;
            }
            if (imageServiceID.contains("ffee")) {
                imageID = R.drawable.ffee;
            }
            if (imageServiceID.contains("ffef")) {
                imageID = R.drawable.ffef;
            }
            if (imageServiceID.contains("ffd1")) {
                if (deviceName.contains("Chargie C")) {
                    imageID = R.drawable.ffd2;
                }
            }
        }
        return (imageID);
    }

    /**
     * Converts Variables.settings.cutOffTemperature to Fahrenheit when celsius is false and
     * truncates toward zero. For example, 40 gives 40 * 9 / 5 + 32 = 104, and 37.5 gives 99.5,
     * returned as 99.
     */
    public int getCutoffTemperature(boolean celsius) {
        float temp = 0;
        temp = vars.settings.cutOffTemperature;
        if (celsius == false) {
            temp = temp * 9.0F / 5.0F + 32;
        }
        return (int) temp;
    }
    /**
     * Calendar numbers Sunday 1 to Saturday 7. Subtracting 1, then moving Sunday from 0 to 6 and
     * every other day down by one, yields Monday 0 to Sunday 6; Wednesday, for example, goes 4,
     * then 3, then 2.
     */
    public int getCurrentDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        int retVal = (calendar.get(Calendar.DAY_OF_WEEK) -1);
        if (retVal == 0) {
            retVal = 6;
        } else {
            retVal = retVal - 1;
        }
        return (retVal);
    }

    /**
     * Does nothing when there is no vibrator; otherwise durationMs is one pulse at the default
     * strength.
     */
    public void vibratePhone(Context context, int durationMs) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // For API level 26 and above use the new VibrationEffect API
                VibrationEffect effect = VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
                v.vibrate(effect);
            } else {
                // Fallback for older devices
                v.vibrate(durationMs);
            }
        }
    }

    /**
     * Same lookup as getAppVersionName, with the same Unknown fallback.
     */
    public String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * Detected by the text cheets in the lowercased device name.
     */
    public boolean isChromeOS() {
        return Build.DEVICE != null && Build.DEVICE.toLowerCase().contains("cheets");
    }

}
