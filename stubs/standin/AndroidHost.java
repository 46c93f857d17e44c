package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.smart.light.core.services.BluetoothLeService;
import com.smart.light.core.services.LightBluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Host side, not the app: what Android itself does for the app and Robolectric leaves out. It
 * sets the phone's clock to the time of day, gives the app its data folder (SQLiteOperater copies its database there), switches the
 * Bluetooth adapter on or off (with the broadcasts the system sends), plugs in the microphone, creates BluetoothLeService and hands its binder to bindService as
 * Android does for a local service, runs the main looper while the app's own threads work, and
 * stops those threads when a run ends, as killing the app's process would.
 */
public final class AndroidHost {
    public static final String APP_DATA = "/data/data/com.lorrelor.smart.light";

    private AndroidHost() {
    }

    /** Prepares the phone and returns the service that the app's bindService will get. */
    public static BluetoothLeService start(boolean bluetoothOn) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        File data = new File(APP_DATA);
        data.mkdirs();
        delete(new File(data, "databases"));
        // The adapter is set here without any broadcast, unlike a state change that goes through
        // the system.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Microphone.plugIn();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        // The service is created, and its onBind has run, before the app binds. Android creates it
        // and calls onBind only when the first bindService arrives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        return service;
    }

    /**
     * Switches the phone's Bluetooth off or on as the system does: the adapter changes state, the
     * links to the lights are lost when it goes off, and the state changes are broadcast.
     */
    public static void setBluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // isEnabled() holds only in STATE_ON, so it is false from TURNING_OFF on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        if (!on) {
            broadcastState(app, BluetoothAdapter.STATE_TURNING_OFF);
            StandInLight.radioOff();
        }
        // Switching on broadcasts only STATE_ON, without the STATE_TURNING_ON the system sends
        // first. No broadcast here carries EXTRA_PREVIOUS_STATE, as the system's do.
        broadcastState(app, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private static void broadcastState(Application app, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idleFor(50);
    }

    /**
     * Hands a screen's result back as ActivityThread does: to the activity, which passes it on
     * to its child "who" (a tab of an ActivityGroup). Robolectric's own receiveResult takes a
     * path that ActivityGroup no longer overrides on SDK 35.
     */
    public static void returnResult(Activity activity, String who, int requestCode, int resultCode, Intent data) {
        for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("dispatchActivityResult") && method.getParameterCount() == 6) {
                    try {
                        method.setAccessible(true);
                        method.invoke(activity, who, requestCode, resultCode, data, null, "ACTIVITY_RESULT");
                        return;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalStateException("no dispatchActivityResult");
    }

    /** Runs the main looper, its clock going on in 10 ms steps, until done or the time is up. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            idleFor(10);
        }
    }

    /**
     * Runs the main looper for at least millis of real time and of its own clock, so that what the
     * app posted with a delay within millis has run even on a slow machine.
     */
    public static void idleFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        long ran = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ran += 10;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.nanoTime() < end || ran < millis);
    }

    /**
     * Ends what the app left running, as the end of its process would: no more messages reach its
     * screens, its connections are closed, its scan thread and command queue stop.
     */
    public static void stop(BluetoothLeService service) {
        if (service == null) return;
        service.setActivityHandler(null);
        StandInLight.unplugAll();
        Object lights = field(service, "mLightBluetoothServiceSet");
        if (lights instanceof Map) {
            for (Object light : ((Map<?, ?>) lights).values()) {
                ((LightBluetoothService) light).release();
            }
        }
        Object scan = field(service, "mScanDeviceThread");
        if (scan instanceof Thread) {
            ((com.smart.light.core.ThreadTask.ScanDeviceThread) scan).stopThread();
        }
        Object executor = field(service, "mSingleThreadExecutor");
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdownNow();
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
