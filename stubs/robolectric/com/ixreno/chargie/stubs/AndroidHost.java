/*
 * Stand-in for the parts of the Android host that Robolectric leaves to its caller: the phone's
 * user grants what the manifest asks for and has Bluetooth on, and the system runs the services
 * the app starts, stops or binds and the app's activities it starts. Used by StartApp and the tests.
 */
package com.ixreno.chargie.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.InitializationProvider;

import com.ixreno.chargie.engines.BLE.BluetoothLe;
import com.ixreno.chargie.engines.battery.BatteryEngine;
import com.ixreno.chargie.singletons.Variables;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public AndroidHost() throws Exception {
        newProcess();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowApp.grantPermissions(info.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        registerReceivers();
        // The manifest's start-up provider, which initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // Bound services answer every bind with their one instance, as Android's do.
        ServiceController<BluetoothLe> ble = service(new Intent(app, BluetoothLe.class));
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLe.class), ble.get().onBind(new Intent(app, BluetoothLe.class)));
    }

    /**
     * Each run of the app gets a new process on a phone, but tests share one sandbox: the app's
     * singletons that outlive a test start over here (Variables' fields, the local broadcast
     * receivers, BatteryEngine's receiver on the App of that earlier test).
     */
    private void newProcess() throws Exception {
        Field instance = Variables.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Variables kept = (Variables) instance.get(null);
        instance.set(null, null);
        Variables fresh = Variables.getInstance();
        instance.set(null, kept);
        for (Field field : Variables.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(kept, field.get(fresh));
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        BatteryEngine.getInstance().destroy();
        BatteryEngine.initialize(app);
    }

    /** The manifest's receivers, registered now that the App has started (see the build script). */
    private void registerReceivers() throws Exception {
        NodeList receivers = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("receiver");
        for (int i = 0; i < receivers.getLength(); i++) {
            Element receiver = (Element) receivers.item(i);
            IntentFilter filter = new IntentFilter();
            NodeList actions = receiver.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                filter.addAction(((Element) actions.item(j)).getAttribute("android:name"));
            }
            String name = app.getPackageName() + receiver.getAttribute("android:name");
            app.registerReceiver((BroadcastReceiver) Class.forName(name).getDeclaredConstructor().newInstance(),
                    filter, Context.RECEIVER_EXPORTED);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<T> controller = (ServiceController<T>) services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Runs the main looper and what the app has started or stopped until nothing is pending,
     * including work the app's own threads (handler threads, executors) still have to hand back.
     */
    public void settle() throws Exception {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStoppedService();
            if (intent != null && intent.getComponent() != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) controller.destroy();
                continue;
            }
            intent = shadowApp.getNextStartedService();
            if (intent != null && intent.getComponent() != null) {
                service(intent).withIntent(intent).startCommand(0, round);
                continue;
            }
            intent = shadowApp.getNextStartedActivity();
            if (intent != null) {
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    if (!activities.isEmpty()) top().pause().stop();
                    activities.add(Robolectric.buildActivity(type, intent).setup());
                }
                continue;
            }
            if (!activities.isEmpty() && top().get().isFinishing()) {
                activities.remove(activities.size() - 1).pause().stop().destroy();
                if (!activities.isEmpty()) top().restart().start().resume();
                continue;
            }
            if (quiet()) return;
        }
    }

    /** Whether no other thread (the app's handler threads, executors) runs and nothing is due. */
    private static boolean quiet() throws InterruptedException {
        for (int check = 0; check < 3; check++) {
            Thread.sleep(1);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Thread.State state = thread.getState();
                if (thread != Thread.currentThread() && !thread.isDaemon()
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return false;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) return false;
        }
        return true;
    }

    /**
     * Lets time pass, settling whenever a task on the main looper comes due (at most every 100 ms),
     * so the app's own threads finish what those tasks hand them before time moves on.
     */
    public void advance(Duration duration) throws Exception {
        long end = SystemClock.uptimeMillis() + duration.toMillis();
        for (long now = SystemClock.uptimeMillis(); now < end; now = SystemClock.uptimeMillis()) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            long until = next == 0 ? end : Math.min(end, Math.max(next, now + 100));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(until - now));
            settle();
        }
    }

    /** Starts an activity as the launcher or another app would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) throws Exception {
        if (!activities.isEmpty()) top().pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        settle();
        return controller.get();
    }

    /** The activity on top, the one the user sees. */
    public ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    public <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }
}
