package com.ralveren.watchdroidassistant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import phonestub.Phone;
import phonestub.ShadowRfcommAdapter;

/**
 * Plays the Android system's part for the app under Robolectric: Bluetooth on, boot delivered to the
 * manifest's receivers, started services created and bound as the framework would, activities launched
 * from the intents the app starts.
 */
final class AndroidSystem {

    /**
     * Static, so it outlives one test in the same JVM; the next boot uses it to keep the previous
     * service from listening again.
     */
    private static WDS lastService;

    private AndroidSystem() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth on, BOOT_COMPLETED to WDIS, the service it starts created and made bindable. */
    static WDS boot() {
        // Granted before the boot broadcast so everything started from it already has them.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (lastService != null) {
            // El servicio de una prueba anterior no vuelve a escuchar cuando su temporizador de reconexion vence.
            ReflectionHelpers.setField(lastService, "serviceEnabled", false);
        }
        // Drops listening servers left by earlier tests before this boot opens its own.
        ShadowRfcommAdapter.forgetServers();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Sticky, so receivers registered later still get level 80 and unplugged; the battery
        // tests measure their changes from this 80.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs queued main-looper work so the boot receiver's started service is recorded before
        // it is read.
        Phone.idle(0);
        Intent started = shadowOf(app()).getNextStartedService();
        // The started service is built by hand from the intent the receiver used, then given
        // onStartCommand with flags 0 and startId 1.
        WDS service = Robolectric.buildService(WDS.class, started).create().startCommand(0, 1).get();
        lastService = service;
        // Makes bindService for WDS return this same instance, so activities talk to the service
        // the test drives.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WDS.class), service.onBind(started));
        return service;
    }

    /** Turns Bluetooth on or off and broadcasts the change, as the system does. */
    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Phone.idle(0);
    }

    /** Boots the watch and connects the phone's stand-in; the handshake is left for the caller to read. */
    static Phone bootAndConnect() throws Exception {
        boot();
        return Phone.connect(5000);
    }

    /** Boots and links the phone, which sends its version (protocol 15) and options; the watch has applied them on return. */
    static Phone link(String options) throws Exception {
        Phone phone = bootAndConnect();
        // Both handshake messages are read before the phone replies.
        if (phone.receive("35:36", 5000) == null || phone.receive("20:23", 5000) == null) {
            throw new AssertionError("no handshake from the watch");
        }
        // Version reply; its last field, 15, is the protocol number.
        phone.send("20:23:1.0:1:15");
        phone.sendOptions(options);
        // El reloj contesta en orden: cuando llega el 35:38 ya atendio lo enviado antes.
        phone.send("35:38");
        if (phone.receive("35:38", 5000) == null) throw new AssertionError("no answer to 35:38");
        return phone;
    }

    /** Creates and shows the activity of the next intent the app started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launchNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Needs an explicit component in the intent; the unchecked cast relies on the caller's T
        // matching it.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Phone.idle(0);
        return controller.get();
    }

    /** Waits for the screen the app starts, checks it is the expected one, and creates and shows it. */
    static Activity launchNext(Class<? extends Activity> expected) {
        Intent intent = null;
        // Idles up to 100 times 50 ms, about 5 s, before giving up.
        for (int i = 0; i < 100 && intent == null; i++) {
            Phone.idle(50);
            intent = shadowOf(app()).getNextStartedActivity();
        }
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
        }
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        // Extra idling lets the screen's startup work settle before the test acts on it.
        Phone.idle(500);
        return activity;
    }
}
