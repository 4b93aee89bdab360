/*
 * Wraps a BluetoothDevice with a mutable name and signal strength, built either from a scan result
 * or from a bonded device, and identifies devices by MAC address only.
 */
package com.norvorio.exercise.exerciseapp.controller;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ExtendedBluetoothDevice {

    public final BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean isBonded;

    /**
     * RSSI given to bonded devices, which have no signal reading until a scan result updates them.
     */
    static final int NO_RSSI = -1000;

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        this.device = scanResult.getDevice();
        // Name comes from the advertisement's scan record and is null when the record is missing.
        this.name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        this.rssi = scanResult.getRssi();
        this.isBonded = false;
    }

    public ExtendedBluetoothDevice(final BluetoothDevice bondedDevice) {
        this.device = bondedDevice;
        this.name = bondedDevice.getName();
        this.rssi = NO_RSSI;
        this.isBonded = true;
    }

    /**
     * Compares addresses only, so results from one device match even when their name or RSSI
     * differ.
     */
    public boolean matches(final ScanResult scanResult) {
        return (device.getAddress().equals(scanResult.getDevice().getAddress()));
    }
}
