/*
 * Stand-in for the callbacks interface of Nordic's Android BLE library in the old form this app
 * calls (the served 2.x library has another API). Written for this project from its callers.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.ble;

import android.bluetooth.BluetoothDevice;

/**
 * The steps of a connection that a {@link BleManager} reports to its owner.
 */
public interface BleManagerCallbacks {

    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnecting(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    /** The link dropped without {@link BleManager#disconnect()} being asked for. */
    void onLinklossOccur(BluetoothDevice device);

    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    /** The manager's initialisation requests are all done. */
    void onDeviceReady(BluetoothDevice device);

    /**
     * Unlike the library's manager, this stub never calls these battery or bonding callbacks.
     */
    boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

    void onBatteryValueReceived(BluetoothDevice device, int value);

    void onBondingRequired(BluetoothDevice device);

    void onBonded(BluetoothDevice device);

    void onError(BluetoothDevice device, String message, int errorCode);

    /** The required service is missing on the device; it is disconnected. */
    void onDeviceNotSupported(BluetoothDevice device);
}
