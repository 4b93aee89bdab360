package com.norvorio.exercise.exerciseapp.nordic.android.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The one shared BLE scanner of the services: it scans for devices advertising one service UUID,
 * hands every result to the listener and ends each scan after the given number of seconds. With
 * auto restart it then starts again at once and reports status 1 ("scan refreshed").
 */
public class CustomScanner {

    /**
     * Status given to alertScanStatus when a timed-out scan was restarted.
     */
    private static final int STATUS_SCAN_REFRESHED = 1;

    public interface ScanListener {
        void scannedDevice(BluetoothDevice device);

        void alertScanStatus(int status);
    }

    private static CustomScanner instance = null;

    /**
     * Main looper, so timeouts and restarts run on the main thread whatever thread started the
     * scan.
     */
    private final Handler mScanHandler = new Handler(Looper.getMainLooper());
    private BluetoothManager bluetoothManager;
    private ParcelUuid mUuid;
    private int scanSeconds;
    private ScanListener scanListener;
    private boolean isAutoRestart;
    private boolean mIsScanning = false;

    private CustomScanner() {
    }

    /**
     * Returns the shared scanner; every call replaces its manager, UUID, scan time, listener and
     * auto restart choice. The new UUID is used from the next startScan.
     */
    public static synchronized CustomScanner getInstance(BluetoothManager bluetoothManager, UUID uuid, int seconds, ScanListener scanListener, boolean autoRestart) {
        if (instance == null) {
            instance = new CustomScanner();
        }
        instance.bluetoothManager = bluetoothManager;
        instance.mUuid = new ParcelUuid(uuid);
        instance.scanSeconds = seconds;
        instance.scanListener = scanListener;
        instance.isAutoRestart = autoRestart;
        return instance;
    }

    /**
     * Does nothing while a scan is running, or when Bluetooth is off (the scanner library would
     * throw then).
     */
    public void startScan() {
        if (mIsScanning) {
            return;
        }
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        final List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(mUuid).build());

        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback);
        // Set only after the library accepted the start, so a throw leaves the scanner idle.
        mIsScanning = true;

        // Any older timeout is dropped so only one is pending; for example, 10 seconds posts the
        // stop 10000 ms from now.
        mScanHandler.removeCallbacks(scanTimeout);
        mScanHandler.postDelayed(scanTimeout, scanSeconds * 1000L);
    }

    /**
     * Stops a running scan and cancels its pending timeout.
     */
    public void stopScan() {
        mScanHandler.removeCallbacks(scanTimeout);
        if (mIsScanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;
        }
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // Stopping first clears mIsScanning, so startScan's running check lets the restart
            // through.
            stopScan();
            if (isAutoRestart) {
                // If Bluetooth went off meanwhile, startScan returns without scanning, yet status
                // 1 is still reported.
                startScan();
                if (scanListener != null) {
                    scanListener.alertScanStatus(STATUS_SCAN_REFRESHED);
                }
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            if (scanListener != null) {
                scanListener.scannedDevice(result.getDevice());
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (final ScanResult result : results) {
                // Batched results reach the listener one by one, like single results.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            // The callback is released too, so a later startScan can register it again.
            stopScan();
        }
    };
}
