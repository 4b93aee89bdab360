/*
 * Keeps one BleManager per BluetoothDevice for a bound activity. LocalBinder.connect creates or
 * reuses the manager, records the log session and connects. Every callback becomes the same local
 * broadcast that BleProfileService builds. A disconnect, including one that follows a link loss,
 * closes that manager and removes both map entries. Because both maps are LinkedHashMaps, device
 * lists come out in connect order. onDestroy closes whatever managers remain.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.profile.multiconnect;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManager;
import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManagerCallbacks;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.BleProfileService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Base service for several BLE devices at once: one manager per device from initializeManager,
 * with the service as its callbacks. Each callback is sent as the local broadcast that
 * AutoBleMulticonnectProfileServiceReadyActivity reads.
 */
public abstract class AutoBleMulticonnectProfileService extends Service implements BleManagerCallbacks {
    /**
     * Holds a device from its first connect until onDeviceDisconnected or onServiceStopped.
     */
    private final Map<BluetoothDevice, BleManager> mBleManagers = new LinkedHashMap<>();
    /**
     * Same keys as mBleManagers; each connect replaces the device's session, even when its manager
     * is reused.
     */
    private final Map<BluetoothDevice, ILogSession> mLogSessions = new LinkedHashMap<>();
    /**
     * Set on the first onStartCommand and never cleared, so onServiceStarted runs once per service
     * instance.
     */
    private boolean mStarted;
    /**
     * Set by the activity through the binder and read in onUnbind.
     */
    private boolean mActivityIsChangingConfiguration;

    public class LocalBinder extends Binder {
        public void connect(final BluetoothDevice device, final ILogSession session) {
            BleManager manager = mBleManagers.get(device);
            // A repeated connect for a managed device reuses its manager instead of creating a
            // second one.
            if (manager == null) {
                manager = initializeManager();
                manager.setGattCallbacks(AutoBleMulticonnectProfileService.this);
                mBleManagers.put(device, manager);
            }
            mLogSessions.put(device, session);
            manager.setLogger(session);
            manager.connect(device);
        }

        public void disconnect(final BluetoothDevice device) {
            final BleManager manager = mBleManagers.get(device);
            if (manager != null)
                manager.disconnect();
        }

        public List<BluetoothDevice> getManagedDevices() {
            // Returns a new list of the keys in connect order, so later changes to the map don't
            // alter it.
            return new ArrayList<>(mBleManagers.keySet());
        }

        public boolean isConnected(final BluetoothDevice device) {
            final BleManager manager = mBleManagers.get(device);
            // A device with no manager counts as not connected.
            return manager != null && manager.isConnected();
        }

        /** Logs to the session of every managed device. */
        public void log(final int level, final String message) {
            for (final ILogSession session : mLogSessions.values())
                Logger.log(session, level, message);
        }

        public void log(final BluetoothDevice device, final int level, final String message) {
            // The session is looked up by device; a device that was never connected, or has
            // disconnected, has none.
            Logger.log(mLogSessions.get(device), level, message);
        }

        public void setActivityIsChangingConfiguration(final boolean changing) {
            mActivityIsChangingConfiguration = changing;
        }
    }

    protected abstract LocalBinder getBinder();

    protected abstract BleManager initializeManager();

    @Override
    public void onCreate() {
        super.onCreate();
        onServiceCreated();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The activity starts the service on every resume; only the first start counts.
        if (!mStarted) {
            mStarted = true;
            // Later starts from the activity's resumes skip this hook.
            onServiceStarted();
        }
        // START_NOT_STICKY: Android does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return getBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Asks for onRebind, so the service keeps its devices while the activity only rotates.
        return mActivityIsChangingConfiguration;
    }

    @Override
    public void onDestroy() {
        // Managers are closed before super.onDestroy runs.
        onServiceStopped();
        super.onDestroy();
    }

    /** Called from onCreate. */
    protected void onServiceCreated() {
        // empty default implementation
    }

    /** Called on the first start only. */
    protected void onServiceStarted() {
        // empty default implementation
    }

    /** Called from onDestroy; closes every manager. */
    protected void onServiceStopped() {
        for (final BleManager manager : mBleManagers.values())
            manager.close();
        // Clearing both maps makes getManagedDevices empty after the stop.
        mBleManagers.clear();
        mLogSessions.clear();
    }

    protected List<BluetoothDevice> getConnectedDevices() {
        final List<BluetoothDevice> devices = new ArrayList<>();
        // Keeps only the devices whose manager reports isConnected, in connect order.
        for (final Map.Entry<BluetoothDevice, BleManager> entry : mBleManagers.entrySet()) {
            if (entry.getValue().isConnected())
                devices.add(entry.getKey());
        }
        return devices;
    }

    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
        BleProfileService.broadcastConnectionState(this, device, 2);
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        BleProfileService.broadcastConnectionState(this, device, 1);
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
        BleProfileService.broadcastConnectionState(this, device, 3);
    }

    /** The device's manager is closed and forgotten. */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        // The entry is removed before close, so a second disconnect report for the device finds no
        // manager and nothing is closed twice.
        final BleManager manager = mBleManagers.remove(device);
        if (manager != null)
            manager.close();
        mLogSessions.remove(device);
        // The 0 state goes out after the entries are gone, so receivers that query the binder no
        // longer see the device.
        BleProfileService.broadcastConnectionState(this, device, 0);
    }

    /** The manager does not reconnect by itself, so a lost link ends with the device disconnected. */
    @Override
    public void onLinklossOccur(final BluetoothDevice device) {
        BleProfileService.broadcastConnectionState(this, device, -1);
        // Receivers get -1 first, then the 0 that onDeviceDisconnected sends.
        onDeviceDisconnected(device);
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
        BleProfileService.broadcastServicesDiscovered(this, device, true, optionalServicesFound);
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        BleProfileService.broadcast(this, "no.nordicsemi.android.DEVICE_READY", device);
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
        // Both flags false tell receivers that the device lacks the required service.
        BleProfileService.broadcastServicesDiscovered(this, device, false, false);
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        // The managers here read no battery level.
        return false;
    }

    @Override
    public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
        BleProfileService.broadcast(this, "no.nordicsemi.android.BROADCAST_BATTERY_LEVEL", device, "no.nordicsemi.android.EXTRA_BATTERY_LEVEL", value);
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
        BleProfileService.broadcastBondState(this, device, BluetoothDevice.BOND_BONDING);
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
        BleProfileService.broadcastBondState(this, device, BluetoothDevice.BOND_BONDED);
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
        BleProfileService.broadcast(this, "no.nordicsemi.android.BROADCAST_ERROR", device,
                "no.nordicsemi.android.EXTRA_ERROR_MESSAGE", message, "no.nordicsemi.android.EXTRA_ERROR_CODE", errorCode);
    }
}
