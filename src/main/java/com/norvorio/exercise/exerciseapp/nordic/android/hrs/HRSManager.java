/*
 * Turns a Heart Rate sensor's GATT data into callbacks. isRequiredServiceSupported looks up the
 * measurement and location characteristics and keeps them in fields. initialize queues a read of
 * the location and enables measurement notifications, and the read and notify overrides hand
 * results to mCallbacks. The location byte is kept in mSensorType and stamped on every later
 * DataHRS, so measurements handled before that read completes carry 0. onDeviceDisconnected clears
 * all three fields, so the next connection looks them up again.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.hrs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManager;

import java.util.UUID;

/**
 * Heart Rate profile manager: enables the HR Measurement notifications, reads the Body Sensor
 * Location when the sensor has it, and turns each measurement into a DataHRS.
 */
public class HRSManager extends BleManager<HRSManagerCallbacks> {
    public static final UUID HR_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");
    private static final UUID HR_SENSOR_LOCATION_CHARACTERISTIC_UUID = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb");
    /**
     * Indexed by the location byte: 0 gives "Other" and 6 gives "Foot"; onCharacteristicRead
     * reports any byte from 7 up as "Unknown".
     */
    private static final String[] SENSOR_POSITIONS = {"Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot"};

    private BluetoothGattCharacteristic mHRCharacteristic, mHRLocationCharacteristic;
    /**
     * Location byte from the last read; 0 before that read and again after a disconnect, and
     * copied into each parsed DataHRS.
     */
    private int mSensorType = 0;

    public HRSManager(final Context context) {
        super(context);
    }

    @Override
    protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
        final BluetoothGattService service = gatt.getService(HR_SERVICE_UUID);
        if (service != null) {
            mHRCharacteristic = service.getCharacteristic(HR_MEASUREMENT_CHARACTERISTIC_UUID);
            // The location characteristic may be absent, in which case this field stays null and
            // only measurements are available.
            mHRLocationCharacteristic = service.getCharacteristic(HR_SENSOR_LOCATION_CHARACTERISTIC_UUID);
        }
        // Support depends on the measurement characteristic alone; without the service the fields
        // keep the null they had from construction or the last disconnect.
        return mHRCharacteristic != null;
    }

    @Override
    protected void initialize(final BluetoothGatt gatt) {
        readCharacteristic(mHRLocationCharacteristic);
        enableNotifications(mHRCharacteristic);
    }

    @Override
    protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (!HR_SENSOR_LOCATION_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            return;
        // Example: a byte of 1 gives "Chest", while 9 is past the table and gives "Unknown".
        mSensorType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final String position = mSensorType < SENSOR_POSITIONS.length ? SENSOR_POSITIONS[mSensorType] : "Unknown";
        mCallbacks.onHRSensorPositionFound(gatt.getDevice(), position);
    }

    @Override
    protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Notifications from any other characteristic are dropped.
        if (HR_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic.getUuid()))
            mCallbacks.onHRValueReceived(gatt.getDevice(), parse(characteristic.getValue(), mSensorType));
    }

    /**
     * Reads a measurement: the flags byte, then the value as uint8, or as little-endian uint16 when
     * flag bit 0 is set.
     */
    static DataHRS parse(final byte[] data, final int sensorType) {
        // Masking keeps bytes above 127 positive. Example: flags 0x00 with data[1] 0x48 gives 72;
        // flags 0x01 with bytes 0x2C, 0x01 gives 0x012C = 300. The whole flags byte is kept as
        // packetInfo.
        final int flags = data[0] & 0xFF;
        final int value = (flags & 0x01) == 0 ? data[1] & 0xFF : (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
        return new DataHRS(value, flags, sensorType);
    }

    @Override
    protected void onDeviceDisconnected() {
        mHRCharacteristic = null;
        mHRLocationCharacteristic = null;
        mSensorType = 0;
    }
}
