/*
 * Checks the core rules with no screens: the byte frames BleCommands builds per CustomType, hex
 * and byte conversions in Util, the per-address defaults Cache falls back to, how LightObject
 * keeps a colour across close and open, how stored timers are read and sent, how scan records are
 * parsed, and how GATT replies update a LightObject. Most tests call the code directly. The timer
 * test records calls through a dynamic proxy, the scan test feeds records to the scan callback
 * held by the shadow adapter, and the reply test pushes values through the callback that a real
 * LightBluetoothService registered.
 */
package com.bluetooth.smart.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.database.MatrixCursor;

import com.smart.light.core.ThreadTask.ScanDeviceThread;
import com.smart.light.core.ThreadTask.SetLightTimerThread;
import com.smart.light.core.interfaces.LightOperateInterface;
import com.smart.light.core.interfaces.ScanDeviceInterface;
import com.smart.light.core.model.LightObject;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.parameter.Cache;
import com.smart.light.core.services.BluetoothLeService;
import com.smart.light.core.services.LightBluetoothService;
import com.smart.light.core.symbol.AuthorizeState;
import com.smart.light.core.symbol.BleCommands;
import com.smart.light.core.symbol.CustomType;
import com.smart.light.core.symbol.LightState;
import com.smart.light.core.utils.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.AndroidHost;

/** The rules under the screens: command frames, conversions, stored settings, timers, scan records, replies. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, used as the Context for Cache and LightObject.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the reply test starts a service, and stopService passes this field to AndroidHost.stop
     * after every test.
     */
    private BluetoothLeService service;

    @After
    public void stopService() {
        AndroidHost.stop(service);
    }

    /**
     * Each int is cast to a byte, so values of 0x80 and above become negative, e.g. 200 becomes
     * −56.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void commandFrames() {
        // Pins the exact ZX timer frame, so any change to its layout fails here.
        assertArrayEquals(bytes(48, 1, 1, 44, 0, 0, 0, 0, 0),
                BleCommands.getTimerAddCommand(LightState.ON.getValue(), 18_000_000L, CustomType.ZX));
        // For JD the leading 0x80 is followed by the four bytes of the time as given, highest
        // first: 0x01020304 becomes 1, 2, 3, 4.
        assertArrayEquals(bytes(0x80, 1, 2, 3, 4, 0, 0, 0, 0),
                BleCommands.getTimerAddCommand(LightState.ON.getValue(), 0x01020304L, CustomType.JD));
        // Only the first byte follows the state: 64 for OFF and 0 for EMPTY, against 0x80 for ON
        // above.
        assertEquals(64, BleCommands.getTimerAddCommand(LightState.OFF.getValue(), 0, CustomType.JD)[0]);
        assertEquals(0, BleCommands.getTimerAddCommand(LightState.EMPTY.getValue(), 0, CustomType.JD)[0]);
        assertArrayEquals(bytes(21, 0, 0, 0, 0, 0, 0, 0, 0), BleCommands.getGradualChange(CustomType.ZX));
        // ZX_NONE gets a one-byte frame while Elgato gets 13 bytes starting with 53, so frame
        // lengths differ by type and callers cannot assume a fixed size.
        assertEquals(1, BleCommands.getGradualChange(CustomType.ZX_NONE).length);
        assertEquals(53, BleCommands.getGradualChange(CustomType.Elgato)[0]);
        assertEquals(13, BleCommands.getGradualChange(CustomType.Elgato).length);
        assertEquals(52, BleCommands.getRGBWCommand(CustomType.Elgato)[0]);
        assertEquals(20, BleCommands.getRGBWCommand(CustomType.ZX)[0]);
        // The name-end frame is 20 bytes; the 44 in its second byte is the low byte of 300
        // (0x12C).
        byte[] nameEnd = BleCommands.getUpNameEndCommand(300);
        assertEquals(20, nameEnd.length);
        assertArrayEquals(bytes(32, 44), Arrays.copyOf(nameEnd, 2));
    }

    @Test
    public void conversions() throws Exception {
        // Reads the value as a signed byte: 200 − 256 = −56, while 100 is unchanged.
        assertEquals(-56, Util.Unsigned_signed(200));
        assertEquals(100, Util.Unsigned_signed(100));
        // Hex colour parsing ignores case, and each digit pair becomes one byte.
        assertArrayEquals(bytes(0xFF, 0x80, 0x00, 0xC0), Util.getColorByte("ff8000C0"));
        // Writes the UTF-8 bytes as upper-case pairs separated by spaces; é takes two bytes.
        assertEquals("41 C3 A9", Util.stringToHex("Aé"));
        // hexToString reverses stringToHex only after the spaces are removed.
        assertEquals("Lampe à lire", Util.hexToString(Util.stringToHex("Lampe à lire").replace(" ", "")));
        // An odd number of digits gives null here but an exception from hexToByte below.
        assertNull(Util.hexToString("4"));
        try {
            Util.hexToByte("ABC");
            fail("odd length");
        } catch (Exception expected) {
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LightObject a = new LightObject(adapter.getRemoteDevice("A4:C1:38:00:00:01"), app);
        LightObject b = new LightObject(adapter.getRemoteDevice("A4:C1:38:00:00:02"), app);
        // The devices key ignores list order but changes when a light is added.
        assertEquals(Util.getDevicesKey(new ArrayList<>(Arrays.asList(a, b))), Util.getDevicesKey(new ArrayList<>(Arrays.asList(b, a))));
        assertFalse(Util.getDevicesKey(new ArrayList<>(Arrays.asList(a))).equals(Util.getDevicesKey(new ArrayList<>(Arrays.asList(a, b)))));
    }

    @Test
    public void storedSettingsHaveDefaultsAndRemovals() {
        String address = "A4:C1:38:00:00:09";
        // With nothing stored the password reads "0000". Storing null removes the entry so the
        // default returns, and a null address is refused with false.
        assertEquals("0000", Cache.getLightPassword(app, address));
        Cache.setLightPassword(app, address, "1234");
        assertEquals("1234", Cache.getLightPassword(app, address));
        Cache.setLightPassword(app, address, null);
        assertEquals("0000", Cache.getLightPassword(app, address));
        assertFalse(Cache.setLightPassword(app, null, "1234"));
        // Colours default to FFFFFFFF and the scene to MOVIE.
        assertEquals("FFFFFFFF", Cache.getLightColor(app, address));
        assertEquals("FFFFFFFF", Cache.getLightlastColor(app, address));
        assertEquals("MOVIE", Cache.getLightScene(app, address));
        Cache.setDeviceLockState(app, address, 0);
        assertEquals(0, Cache.getDeviceLockState(app, address));
        Cache.delDeviceLockState(app, address);
        // After deletion the lock state reads −1 and the kind 0, not their last stored values.
        assertEquals(-1, Cache.getDeviceLockState(app, address));
        Cache.setDeviceKind(app, address, 16);
        Cache.delDeviceKind(app, address);
        assertEquals(0, Cache.getDeviceKind(app, address));
        Cache.setLightPasswordErrorTake(app, address, true);
        Cache.setLightPasswordErrorTake(app, address, false);
        // A later false overwrites an earlier true.
        assertFalse(Cache.getLightPasswordErrorTake(app, address));
    }

    @Test
    public void closingKeepsTheColourThatOpeningBringsBack() {
        LightObject light = new LightObject(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:03"), app);
        light.setColor(app, "12345678");
        // Closing shows CLOSE_COLOR while keeping the colour in use, which open restores.
        light.close(app);
        assertEquals(LightObject.CLOSE_COLOR, light.getColor());
        assertTrue(light.isClose());
        light.open(app);
        assertEquals("12345678", light.getColor());

        light.close(app);
        // After two closes in a row, open no longer restores the earlier colour and gives
        // DEFAULT_COLOR.
        light.close(app);
        light.open(app);
        assertEquals(LightObject.DEFAULT_COLOR, light.getColor());

        light.bulbKind = 1;
        // With bulbKind 1, getColorByte gives 0, 0, 0, 0xFF for the default colour.
        assertArrayEquals(bytes(0, 0, 0, 0xFF), light.getColorByte());
    }

    @Test
    public void storedTimersReadTheirWeekAndAreSplitIntoDatedCommands() {
        // The columns are the ones TimerObject reads, and the cursor must be on a row before
        // construction.
        MatrixCursor rows = new MatrixCursor(new String[]{"id", "time", "state", "isRun", "week", "delayed"});
        rows.addRow(new Object[]{5L, 1000L, 2, 1, "1000001", 0});
        rows.addRow(new Object[]{6L, 1000L, 1, 0, "101", 1});
        rows.moveToFirst();
        TimerObject weekend = new TimerObject(rows);
        // State 2 reads as OFF, isRun 1 as true, and week "1000001" ticks only indexes 0 and 6.
        assertEquals(LightState.OFF, weekend.state);
        assertTrue(weekend.isRun && weekend.week[0] && weekend.week[6] && !weekend.week[1]);
        assertEquals("1000001", weekend.weekToString());
        // clone copies the week array, so changing the copy leaves the original string as it was.
        weekend.clone().week[1] = true;
        assertEquals("1000001", weekend.weekToString());
        rows.moveToNext();
        // The second row, not running and with a three-character week, gives −1 from getFirstWeek.
        assertEquals(-1, new TimerObject(rows).getFirstWeek());

        List<String> calls = new ArrayList<>();
        List<Object[]> added = new ArrayList<>();
        // The proxy plays the light: it logs every method name, keeps addTimer's arguments, and
        // answers false for boolean methods and null for the rest.
        LightOperateInterface light = (LightOperateInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LightOperateInterface.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("addTimer")) added.add(args);
                    return method.getReturnType() == boolean.class ? false : null;
                });
        long now = System.currentTimeMillis() / 1000;
        TimerObject everyDay = new TimerObject();
        // One hour ahead, every day, switching on.
        everyDay.time = now + 3600;
        everyDay.isRun = true;
        everyDay.state = LightState.ON;
        Arrays.fill(everyDay.week, true);
        TimerObject passed = new TimerObject();
        // A minute in the past, with no days ticked, switching off.
        passed.time = now - 60;
        passed.isRun = true;
        passed.state = LightState.OFF;
        // run is called directly, so the work happens on the test thread and the checks need no
        // waiting.
        new SetLightTimerThread(light, new ArrayList<>(Arrays.asList(everyDay, passed))).run();

        // Timers are cleared first and started last, with the adds in between.
        assertEquals("closeTimer", calls.get(0));
        assertEquals("startTimer", calls.get(calls.size() - 1));
        // Eight adds: seven days of the daily timer and one for the past timer.
        assertEquals(8, added.size());
        // The first delay is about 3,600,000 ms, with 2 s allowed for the clock to move.
        assertTrue(Math.abs((Integer) added.get(0)[0] - 3_600_000) < 2000);
        for (int day = 1; day < 7; day++) {
            // Each later day comes one day after the one before.
            assertEquals(86_400_000, added.get(day)[0]);
            assertEquals(LightState.ON, added.get(day)[1]);
        }
        // The numbers match delays counted from the previous command. The past timer moves a week
        // ahead to 604,800 − 60 s from now, the last daily one sits at 3,600 + 6 × 86,400 s, and
        // the gap is 82,740 s, which is 86,400,000 − 3,660,000 ms.
        assertEquals(86_400_000 - 3_660_000, added.get(7)[0]);
        assertEquals(LightState.OFF, added.get(7)[1]);
    }

    @Test
    public void scanRecordsGiveKindVersionAndLock() {
        List<String> found = new ArrayList<>();
        // Reports are compared with addresses, so LightObject.toString must give the address.
        ScanDeviceThread scan = new ScanDeviceThread(app);
        scan.setScanDeviceListener(new ScanDeviceInterface() {
            public void discoverDevice(LightObject device) {
                found.add(device.toString());
            }

            public void changeDevices(ArrayList<LightObject> devices) {
            }

            public void scanEnd() {
            }
        });
        // Starting the scan registers the single LeScanCallback that the shadow adapter hands
        // back.
        scan.scanLeDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        byte[] early = new byte[62], late = new byte[62], negative = new byte[62], other = new byte[62];
        // early has the marker pair at offsets 9–10 with kind 1 at 12. late has it at 23–24 with
        // kind 2 at 26, and its values at 12 and 14 must be ignored.
        early[9] = 0x59; early[10] = 0x46; early[12] = 1; early[14] = 0x60;
        late[23] = 0x59; late[24] = 0x46; late[26] = 2; late[28] = 0x5F; late[12] = 7; late[14] = 0x70;
        // negative has the high bit set at offset 14; other has the marker bytes swapped and must
        // not be reported.
        negative[9] = 0x59; negative[10] = 0x46; negative[14] = (byte) 0x80;
        other[9] = 0x46; other[10] = 0x59;
        String[] addresses = {"A4:C1:38:00:00:04", "A4:C1:38:00:00:05", "A4:C1:38:00:00:06", "A4:C1:38:00:00:07"};
        byte[][] records = {early, late, negative, other};
        for (int i = 0; i < 4; i++) callback.onLeScan(adapter.getRemoteDevice(addresses[i]), -50, records[i]);
        // A second record from the first address must not be reported again.
        callback.onLeScan(adapter.getRemoteDevice(addresses[0]), -50, early);

        // Three reports in scan order; the swapped marker and the repeat are dropped.
        assertEquals(Arrays.asList(addresses[0], addresses[1], addresses[2]), found);
        // The parsed kind and lock state of the first light are saved in Cache.
        assertEquals(1, Cache.getDeviceKind(app, addresses[0]));
        assertEquals(0, Cache.getDeviceLockState(app, addresses[0]));
        // The late record gives kind 2 from offset 26, and both it and the negative one leave the
        // lock state at −1.
        assertEquals(2, scan.getScanLeDevice(addresses[1]).bulbKind);
        assertEquals(-1, scan.getScanLeDevice(addresses[1]).lockState);
        assertEquals(-1, scan.getScanLeDevice(addresses[2]).lockState);
    }

    @Test
    public void lightRepliesAreReadAsColourPasswordOrName() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:08");
        // Builds the LightBluetoothService, which opens a GATT on the device; that GATT's callback
        // is read back below.
        service = AndroidHost.start(true);
        LightBluetoothService light = new LightBluetoothService(service, null, device, CustomType.ZX);
        ShadowBluetoothGatt gatt = Shadow.extract(shadowOf(device).getBluetoothGatts().get(0));
        BluetoothGattCallback replies = gatt.getGattCallback();
        // Colour and password replies arrive on the ffe2 characteristic, and names on
        // INFO_LIGHT_NAME_UUID.
        BluetoothGattCharacteristic colour = new BluetoothGattCharacteristic(UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"), 16, 0);
        BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(LightBluetoothService.INFO_LIGHT_NAME_UUID, 16, 0);

        // A frame starting 0x34 takes the bytes at offsets 1, 3, 5 and 7 (A0, C2, E4, 06) last to
        // first, giving 06E4C2A0.
        colour.setValue(bytes(0x34, 0xA0, 0, 0xC2, 0, 0xE4, 0, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), colour);
        assertEquals("06E4C2A0", light.getLightObject().getColor());
        // A frame starting 0x14 takes bytes 1 to 4 in order.
        colour.setValue(bytes(0x14, 0x11, 0x22, 0x33, 0x44, 0, 0, 0, 0));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), colour);
        assertEquals("11223344", light.getLightObject().getColor());

        // From DEFAULT, a 1 before 0x21 refuses and a 0 passes; once passed, a later refusal frame
        // leaves PASS.
        light.getLightObject().authorizeState = AuthorizeState.DEFAULT;
        colour.setValue(bytes(1, 0x21));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), colour);
        assertEquals(AuthorizeState.REFUSE, light.getLightObject().authorizeState);
        light.getLightObject().authorizeState = AuthorizeState.DEFAULT;
        colour.setValue(bytes(0, 0x21));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), colour);
        assertEquals(AuthorizeState.PASS, light.getLightObject().authorizeState);
        colour.setValue(bytes(1, 0x21));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), colour);
        assertEquals(AuthorizeState.PASS, light.getLightObject().authorizeState);

        // Names arrive in chunks led by a length byte: 19 characters, then a chunk claiming 20
        // that adds nothing, then 3 more. The joined 22 characters go to the light and to Cache.
        byte[] first = new byte[20];
        first[0] = 19;
        System.arraycopy("ABCDEFGHIJKLMNOPQRS".getBytes(), 0, first, 1, 19);
        name.setValue(first);
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), name);
        name.setValue(bytes(20, 'X', 'X'));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), name);
        name.setValue(bytes(3, 'T', 'U', 'V'));
        replies.onCharacteristicChanged(shadowOf(device).getBluetoothGatts().get(0), name);
        assertEquals("ABCDEFGHIJKLMNOPQRSTUV", light.getLightObject().getDeviceName());
        assertEquals("ABCDEFGHIJKLMNOPQRSTUV", Cache.getLightName(app, device.getAddress()));
    }
}
