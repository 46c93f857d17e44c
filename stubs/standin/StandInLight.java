package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Bluetooth LE bulb of the ZX kind, reached only through Robolectric's Bluetooth
 * shadows. It keeps its own state and answers from it on its own thread, a little later than it
 * was asked, as a bulb over the radio does: it advertises while powered and not connected, takes
 * one connection, shows its GATT service, takes colour, fade, flash, password and name commands,
 * answers the colour read and the password check, and can be switched off and on (power cycle).
 */
public class StandInLight {
    static final UUID SERVICE = uuid("fe02");
    static final UUID COMMANDS = uuid("ffe1");
    static final UUID REPLIES = uuid("ffe2");
    static final UUID MODES = uuid("ffe7");
    static final UUID NAME = uuid("ffee");
    static final UUID CONFIG = uuid("2902");
    private static final long RADIO_MILLIS = 20;
    private static final List<StandInLight> LIGHTS = new CopyOnWriteArrayList<StandInLight>();

    public final String address;
    public final int kind;
    public final int version;
    public volatile String name;
    /** RRGGBBWW, the colour it shows. */
    public volatile String colour = "FFFFFFFF";
    public volatile String password = "0000";
    public volatile int flash;
    /** How many colour frames it has taken. */
    public volatile int colourFrames;
    public volatile int fade = -1;
    /** Whether it keeps its name in the name characteristic (ffee). */
    public volatile boolean keepsName;
    /** Whether it shows the light service at all; without it the app finds nothing to drive. */
    public volatile boolean lightService = true;
    private volatile boolean powered;
    private volatile ShadowStandInGatt central;
    private final Set<UUID> notifying = new HashSet<UUID>();
    private final ByteArrayOutputStream nameUpload = new ByteArrayOutputStream();
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public StandInLight(String address, String name, int kind, int version) {
        this.address = address;
        this.name = name;
        this.kind = kind;
        this.version = version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> connectRequested(gatt));
        radio = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "stand-in light " + address));
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
        LIGHTS.add(this);
    }

    /** Stops every light's thread; their links are gone with the phone's process. */
    public static void unplugAll() {
        for (StandInLight light : LIGHTS) light.radio.shutdownNow();
        LIGHTS.clear();
    }

    public void powerOn() {
        powered = true;
    }

    /** Off: the link drops (the phone sees it go) and nothing answers until it is on again. */
    public void powerOff() {
        powered = false;
        later(() -> drop(central));
    }

    public void powerCycle() {
        powerOff();
        later(this::powerOn);
    }

    public boolean isConnected() {
        return central != null;
    }

    /** The phone's Bluetooth went off: its links to the lights are gone. */
    static void radioOff() {
        for (StandInLight light : LIGHTS) light.later(() -> light.drop(light.central));
    }

    /** The 62-byte scan record: 0x59 0x46 at 9-10, then the kind at 12 and the version at 14. */
    byte[] scanRecord() {
        byte[] record = new byte[62];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 0x0D;
        record[4] = (byte) 0xFF;
        record[9] = 0x59;
        record[10] = 0x46;
        record[12] = (byte) kind;
        record[14] = (byte) version;
        return record;
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!powered || central != null || !adapter.isEnabled()) return;
        List<BluetoothAdapter.LeScanCallback> scanners;
        try {
            scanners = new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return;
        }
        // The phone's Bluetooth stack hands scan results to the app one at a time, on its main thread.
        for (BluetoothAdapter.LeScanCallback scanner : scanners) {
            // Every result reports a fixed signal strength of -50, where a real radio's varies
            // from one result to the next.
            mainThread.post(() -> scanner.onLeScan(device, -50, scanRecord()));
        }
    }

    private void connectRequested(BluetoothGatt gatt) {
        ShadowStandInGatt link = Shadow.extract(gatt);
        link.gatt = gatt;
        link.light = this;
        later(() -> {
            // A request made while off or already linked gets no callback at all, where Android
            // reports a failed connection once its connect attempt times out.
            if (!powered || central != null || link.closed) return;
            central = link;
            synchronized (notifying) {
                notifying.clear();
            }
            link.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    void discover(ShadowStandInGatt link) {
        later(() -> {
            if (central != link) return;
            link.services.clear();
            if (lightService) link.services.add(service());
            link.getGattCallback().onServicesDiscovered(link.gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private BluetoothGattService service() {
        // Discovery finds only this service, while a real LE device also shows the Generic Access
        // and Generic Attribute services.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        service.addCharacteristic(characteristic(COMMANDS, write));
        service.addCharacteristic(characteristic(REPLIES, write | notify));
        service.addCharacteristic(characteristic(MODES, write));
        if (keepsName) service.addCharacteristic(characteristic(NAME, write | notify));
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        }
        return characteristic;
    }

    void descriptorWritten(ShadowStandInGatt link, BluetoothGattDescriptor descriptor, byte[] value) {
        later(() -> {
            if (central != link) return;
            synchronized (notifying) {
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(descriptor.getCharacteristic().getUuid());
                } else {
                    notifying.remove(descriptor.getCharacteristic().getUuid());
                }
            }
            link.getGattCallback().onDescriptorWrite(link.gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void written(ShadowStandInGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
        later(() -> {
            if (central != link) return;
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(COMMANDS)) {
                command(value);
            } else if (uuid.equals(REPLIES) && value.length > 0 && value[0] == 0x14) {
                notify(link, REPLIES, colourFrame());
            } else if (uuid.equals(MODES) && value.length > 1 && value[0] == 0x45) {
                flash = value[1];
            } else if (uuid.equals(NAME)) {
                nameFrame(link, value);
            }
            characteristic.setValue(value);
            link.getGattCallback().onCharacteristicWrite(link.gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
    }

    private void command(byte[] value) {
        if (value.length == 0) return;
        switch (value[0]) {
        case 0x14:
            colour = hex(Arrays.copyOfRange(value, 1, 5));
            colourFrames++;
            break;
        case 0x15:
            fade = value[1] & 0xFF;
            break;
        case 0x21:
            int refused = digits(value).equals(password) ? 0 : 1;
            notify(central, REPLIES, new byte[]{(byte) refused, 0x21});
            break;
        case 0x24:
            password = digits(value);
            break;
        case 0x20:
            password = "0000";
            break;
        default:
            break;
        }
    }

    private static String digits(byte[] value) {
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i <= 4; i++) digits.append(value[i]);
        return digits.toString();
    }

    private byte[] colourFrame() {
        byte[] frame = new byte[9];
        frame[0] = 0x14;
        for (int i = 0; i < 4; i++) frame[i + 1] = (byte) Integer.parseInt(colour.substring(i * 2, i * 2 + 2), 16);
        return frame;
    }

    /** Name frames on ffee: [0x80 ...] asks for it; 20 zeros, then [length, bytes], then [0x20, total] store one. */
    private void nameFrame(ShadowStandInGatt link, byte[] value) {
        int first = value[0] & 0xFF;
        if (first == 0x80) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            int sent = 0;
            do {
                int length = Math.min(19, bytes.length - sent);
                byte[] chunk = new byte[1 + length];
                chunk[0] = (byte) length;
                System.arraycopy(bytes, sent, chunk, 1, length);
                notify(link, NAME, chunk);
                sent += length;
                if (length < 19) break;
            } while (true);
        } else if (first == 0) {
            nameUpload.reset();
        } else if (first == 0x20) {
            if (nameUpload.size() == (value[1] & 0xFF) && nameUpload.size() > 0) {
                name = new String(nameUpload.toByteArray(), StandardCharsets.UTF_8);
                shadowOf(device).setName(name);
            }
        } else if (first < 20) {
            nameUpload.write(value, 1, first);
        }
    }

    private void notify(ShadowStandInGatt link, UUID uuid, byte[] value) {
        synchronized (notifying) {
            if (!notifying.contains(uuid)) return;
        }
        BluetoothGattCharacteristic characteristic = link.getService(SERVICE).getCharacteristic(uuid);
        later(() -> {
            if (central != link) return;
            characteristic.setValue(value);
            link.getGattCallback().onCharacteristicChanged(link.gatt, characteristic);
        });
    }

    void disconnect(ShadowStandInGatt link) {
        later(() -> drop(link));
    }

    void closed(ShadowStandInGatt link) {
        later(() -> {
            if (central == link) central = null;
        });
    }

    private void drop(ShadowStandInGatt link) {
        if (link == null || central != link) return;
        central = null;
        if (!link.closed) {
            // Every drop reports GATT_SUCCESS, even a link lost to power-off or to the phone's
            // radio going off, where Android reports a lost link with an error status.
            link.getGattCallback().onConnectionStateChange(link.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void later(Runnable answer) {
        // Each answer waits a fixed RADIO_MILLIS on the light's single thread, so answers come in
        // the order asked, while a real link's delay varies.
        if (!radio.isShutdown()) radio.schedule(answer, RADIO_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
