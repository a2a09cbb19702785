package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves out: Robolectric only records
 * startService, stopService, stopSelf and startActivityForResult. Host starts and stops the
 * recorded services, runs the main looper (moving its clock on) while the app's own threads work,
 * and hands an activity its result. Media files play as hour-long clips: Robolectric's player
 * restarts a looping clip at its end in an endless loop, so the alarm must not reach its end.
 * It plays Bluetooth discovery too: Robolectric's adapter only sets a flag on startDiscovery, so
 * Host, seeing the flag, broadcasts that the discovery started, an ACTION_FOUND for each stand-in
 * device in range, and after INQUIRY_MS of the looper's clock that it finished; the app's
 * cancelDiscovery ends it early.
 */
public final class Host {

    private static final long STEP_MS = 50;
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int startId;
    /** How long a discovery lasts, as a phone's inquiry does. */
    private static final long INQUIRY_MS = 12000;
    private static final Map<String, BluetoothDevice> inRange = new LinkedHashMap<>();
    private static final Set<String> found = new HashSet<>();
    /** When the discovery under way finishes, on the looper's clock; -1 while there is none. */
    private static long discoveryEnd = -1;

    private Host() {
    }

    /** Creates, starts and resumes an activity, then serves what it asked of the system. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        step();
        return controller;
    }

    /** Finishes the activity this one last started for a result, with that result code. */
    public static boolean answer(Activity activity, int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
        step();
        return true;
    }

    /** A stand-in device comes in range of the phone's discovery, or goes out of it. */
    public static synchronized void inRange(BluetoothDevice device, boolean in) {
        if (in) {
            inRange.put(device.getAddress(), device);
        } else {
            inRange.remove(device.getAddress());
        }
    }

    /**
     * Starts and stops recorded services, plays the discovery, then runs the main looper STEP_MS
     * of its clock on.
     */
    public static void step() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stop(name);
            }
        }
        discover(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
    }

    /** Steps until the condition holds or timeoutMs of real time pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Instant reads the real clock; System's clock is Robolectric's here.
        long end = Instant.now().toEpochMilli() + timeoutMs;
        while (Instant.now().toEpochMilli() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        step();
        return condition.getAsBoolean();
    }

    /** Steps for about realMs of real time. */
    public static void run(long realMs) {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, realMs);
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> controller = services.get(service.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Destroys every running service; call it after each test. */
    public static void shutdown() {
        for (String name : new ArrayList<>(services.keySet())) {
            stop(name);
        }
        startId = 0;
        discoveryEnd = -1;
    }

    private static synchronized void discover(Application app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (discoveryEnd < 0 && adapter.isDiscovering()) {
            discoveryEnd = SystemClock.uptimeMillis() + INQUIRY_MS;
            found.clear();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        }
        if (discoveryEnd < 0) {
            return;
        }
        if (adapter.isDiscovering() && SystemClock.uptimeMillis() < discoveryEnd) {
            for (BluetoothDevice device : inRange.values()) {
                if (found.add(device.getAddress())) {
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
            }
        } else {
            adapter.cancelDiscovery();
            discoveryEnd = -1;
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
    }

    private static void stop(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
