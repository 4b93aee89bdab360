/*
 * Runs one device connection as a started service. onCreate builds the manager through
 * initializeManager and registers the service as its callbacks. onStartCommand takes the address,
 * opens the optional log session, resolves the device and calls connect. Each BleManagerCallbacks
 * method becomes a local broadcast built by the static helpers. mBluetoothDevice also marks that a
 * device was taken, so later starts only return, and disconnect or link loss stops the service so
 * that onDestroy can close the manager.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManager;
import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManagerCallbacks;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Base service for one BLE device. It is started with the device's address in
 * {@link #EXTRA_DEVICE_ADDRESS}, connects it through the manager from initializeManager and sends
 * each step as the local broadcasts that AutoBleMulticonnectProfileServiceReadyActivity reads. It
 * stops itself once the device has disconnected.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
    /**
     * Without this extra, onStartCommand stops the start instead of connecting.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.EXTRA_DEVICE_ADDRESS";
    /**
     * Optional; when absent, the manager is given a null log session.
     */
    public static final String EXTRA_LOG_URI = "no.nordicsemi.android.EXTRA_LOG_URI";

    /**
     * Created once in onCreate; every later method uses it without a null check.
     */
    private BleManager mBleManager;
    private BluetoothDevice mBluetoothDevice;
    private ILogSession mLogSession;

    public class LocalBinder extends Binder {
        public void disconnect() {
            // When the manager reports the disconnect, onDeviceDisconnected stops the service.
            mBleManager.disconnect();
        }
    }

    protected abstract LocalBinder getBinder();

    /**
     * Called once, from onCreate; the manager it returns is closed in onDestroy.
     */
    protected abstract BleManager initializeManager();

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager has to exist before onStartCommand, which sets its logger and connects it.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String address = intent == null ? null : intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        if (address == null) {
            // stopSelf(startId) stops the service only if no later start has arrived since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Only the first start with an address connects; an address in a later start is ignored
        // while a device is held.
        if (mBluetoothDevice == null) {
            final Uri logUri = intent.getParcelableExtra(EXTRA_LOG_URI);
            mLogSession = logUri == null ? null : Logger.openSession(getApplicationContext(), logUri);
            mBleManager.setLogger(mLogSession);
            final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            mBluetoothDevice = adapter.getRemoteDevice(address);
            onServiceStarted();
            mBleManager.connect(mBluetoothDevice);
        }
        // START_REDELIVER_INTENT makes Android restart the service with this same intent if its
        // process is killed, so the address arrives again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return getBinder();
    }

    @Override
    public final void onRebind(final Intent intent) {
        onRebind();
    }

    @Override
    public final boolean onUnbind(final Intent intent) {
        onUnbind();
        // Asks for onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Closing the manager here ends its connection along with the service.
        mBleManager.close();
        super.onDestroy();
    }

    /** Called when a client binds again after all had unbound. */
    protected void onRebind() {
        // empty default implementation
    }

    /** Called when the last client unbinds. */
    protected void onUnbind() {
        // empty default implementation
    }

    /** Called once, when the service is first started with a device. */
    protected void onServiceStarted() {
        // empty default implementation
    }

    protected BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    protected ILogSession getLogSession() {
        return mLogSession;
    }

    protected boolean isConnected() {
        return mBleManager.isConnected();
    }

    /** Sends a local broadcast of the action for the device, with the given extra pairs. */
    public static void broadcast(final Context context, final String action, final BluetoothDevice device, final Object... extras) {
        final Intent intent = new Intent(action);
        intent.putExtra("no.nordicsemi.android.EXTRA_DEVICE", device);
        // Extras are read as key/value pairs. Integer and Boolean values keep their types, and any
        // other value is cast to String. Example: ("k", 5, "m", "x") puts int 5 under "k" and the
        // string "x" under "m".
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer)
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean)
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // A local broadcast reaches only receivers registered in this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Sends the connection state: 2 connecting, 1 connected, 3 disconnecting, 0 disconnected, -1 link loss. */
    public static void broadcastConnectionState(final Context context, final BluetoothDevice device, final int state) {
        broadcast(context, "no.nordicsemi.android.BROADCAST_CONNECTION_STATE", device, "no.nordicsemi.android.EXTRA_CONNECTION_STATE", state);
    }

    public static void broadcastServicesDiscovered(final Context context, final BluetoothDevice device, final boolean primary, final boolean secondary) {
        broadcast(context, "no.nordicsemi.android.BROADCAST_SERVICES_DISCOVERED", device,
                "no.nordicsemi.android.EXTRA_SERVICE_PRIMARY", primary, "no.nordicsemi.android.EXTRA_SERVICE_SECONDARY", secondary);
    }

    public static void broadcastBondState(final Context context, final BluetoothDevice device, final int state) {
        broadcast(context, "no.nordicsemi.android.BROADCAST_BOND_STATE", device, "no.nordicsemi.android.EXTRA_BOND_STATE", state);
    }

    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
        // Connecting sends 2; the other state codes are listed on broadcastConnectionState.
        broadcastConnectionState(this, device, 2);
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        broadcastConnectionState(this, device, 1);
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
        broadcastConnectionState(this, device, 3);
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        // The 0 state is broadcast before stopSelf. stopSelf ends the started state, and Android
        // calls onDestroy once no client is still bound.
        broadcastConnectionState(this, device, 0);
        stopSelf();
    }

    @Override
    public void onLinklossOccur(final BluetoothDevice device) {
        // A lost link sends -1 instead of 0 and ends the service in the same way.
        broadcastConnectionState(this, device, -1);
        stopSelf();
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
        // primary true marks a supported device; onDeviceNotSupported sends both flags false.
        broadcastServicesDiscovered(this, device, true, optionalServicesFound);
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        broadcast(this, "no.nordicsemi.android.DEVICE_READY", device);
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
        broadcastServicesDiscovered(this, device, false, false);
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        // The managers here read no battery level.
        return false;
    }

    @Override
    public void onBatteryValueReceived(final BluetoothDevice device, final int value) {
        broadcast(this, "no.nordicsemi.android.BROADCAST_BATTERY_LEVEL", device, "no.nordicsemi.android.EXTRA_BATTERY_LEVEL", value);
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
        // Bond states reuse the BluetoothDevice constants, so receivers compare against those.
        broadcastBondState(this, device, BluetoothDevice.BOND_BONDING);
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
        broadcastBondState(this, device, BluetoothDevice.BOND_BONDED);
    }

    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
        // The message goes as a String extra and the code as an int extra.
        broadcast(this, "no.nordicsemi.android.BROADCAST_ERROR", device,
                "no.nordicsemi.android.EXTRA_ERROR_MESSAGE", message, "no.nordicsemi.android.EXTRA_ERROR_CODE", errorCode);
    }
}
