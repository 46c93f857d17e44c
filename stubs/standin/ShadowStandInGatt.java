package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the phone's GATT client link to a stand-in light. The stock shadow calls every
 * callback at once, nested in the app's call; a real link hands each request to the remote bulb,
 * whose answer comes later from another thread. This one passes each request to the StandInLight
 * at the other end, which answers on its own thread.
 */
@Implements(BluetoothGatt.class)
public class ShadowStandInGatt extends ShadowBluetoothGatt {
    StandInLight light;
    BluetoothGatt gatt;
    volatile boolean closed;
    final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

    @Override
    @Implementation
    protected boolean discoverServices() {
        if (light == null || closed) return false;
        light.discover(this);
        return true;
    }

    @Override
    @Implementation
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<BluetoothGattService>(services);
    }

    @Override
    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) return service;
        }
        return null;
    }

    @Override
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return !closed && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Override
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (light == null || closed) return false;
        light.descriptorWritten(this, descriptor, descriptor.getValue().clone());
        return true;
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // There is no busy check here or in writeDescriptor: a request is passed on while an
        // earlier one is unanswered, where BluetoothGatt refuses it and returns false.
        if (light == null || closed) return false;
        light.written(this, characteristic, characteristic.getValue().clone());
        return true;
    }

    @Override
    @Implementation
    protected void disconnect() {
        if (light != null && !closed) light.disconnect(this);
    }

    @Override
    @Implementation
    protected void close() {
        closed = true;
        if (light != null) light.closed(this);
    }
}
