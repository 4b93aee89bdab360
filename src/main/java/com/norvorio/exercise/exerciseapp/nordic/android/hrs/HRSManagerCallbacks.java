package com.norvorio.exercise.exerciseapp.nordic.android.hrs;

import android.bluetooth.BluetoothDevice;

import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManagerCallbacks;

/**
 * What HRSManager reports besides the connection steps: each measurement and the sensor position.
 */
public interface HRSManagerCallbacks extends BleManagerCallbacks {

    /**
     * The position is the name from the location table, or "Unknown" for codes past it.
     */
    void onHRSensorPositionFound(BluetoothDevice device, String position);

    void onHRValueReceived(BluetoothDevice device, DataHRS data);
}
