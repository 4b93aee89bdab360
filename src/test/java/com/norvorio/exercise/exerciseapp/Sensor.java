package com.norvorio.exercise.exerciseapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSManager;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * The strength sensor, played with Robolectric's Bluetooth shadows: it advertises the Heart Rate
 * service, accepts a GATT connection and notifies HR Measurement values.
 */
public class Sensor {
    /**
     * Standard Heart Rate Measurement characteristic and Client Characteristic Configuration
     * descriptor.
     */
    public static final UUID MEASUREMENT = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattService service = new BluetoothGattService(HRSManager.HR_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Notify only, no permissions: values reach the app only by notification.
     */
    public final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final String name;

    public Sensor(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Without the CCCD the app has nothing to write to enable notifications.
        measurement.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
    }

    /** One advertisement: flags, the 16-bit service 0x180D and the name, to every running scan. */
    public void advertise() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // 7 bytes for the flags and service structures, 2 for the name's length and type;
        // "BalanceKey" gives 9 + 10 = 19.
        byte[] record = new byte[7 + 2 + nameBytes.length];
        // A length byte counts its type byte too, hence the name's length + 1.
        byte[] head = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (byte) (nameBytes.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(nameBytes, 0, record, head.length, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Delivered straight to every callback registered with the shadow scanner, on the calling
        // thread.
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The GATT client the app opened last to this sensor, or null. */
    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Every connect opens a new client, so the last one is current.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * Accepts the app's pending connection: the link comes up (in the shadow stack too, so that the
     * app's disconnect() is answered) and the HR service is found.
     */
    public void acceptConnection() {
        BluetoothGatt gatt = gatt();
        // Service and notification are in place before the link comes up, so the app's discovery
        // and notification request find them.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Notifies one measurement: the uint8 form below 256, the uint16 form above. */
    public void send(int value) {
        // Flags byte 0 means a uint8 value, 1 a uint16 little-endian one: 940 goes as {1, 0xAC,
        // 0x03} (3 * 256 + 172). Values above 65535 lose their high bits.
        measurement.setValue(value < 256 ? new byte[]{0, (byte) value} : new byte[]{1, (byte) value, (byte) (value >> 8)});
        // Called directly on the app's GATT callback, so the app handles the value before send
        // returns.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), measurement);
    }

    /** The sensor goes away: the link drops without the app asking. */
    public void powerOff() {
        BluetoothGatt gatt = gatt();
        // The app did not call disconnect(), so this drop reaches it unrequested.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }
}
