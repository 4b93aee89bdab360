/*
 * Stand-in for the BleManager of Nordic's Android BLE library in the old form this app calls
 * (setGattCallbacks, setLogger, connect(device), onLinklossOccur); the served 2.x library has
 * another API. Written for this project from its callers: it does the GATT work itself.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.Logger;

/**
 * Connects one device over GATT: discovers its services, checks the required one, lets the
 * subclass queue its initialisation requests (run one at a time), hands notifications and reads
 * to the subclass and reports each step to the callbacks.
 *
 * @param <E> the callbacks the subclass reports to
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Only kept here: the manager may be built before its context is ready. */
    protected final Context mContext;
    protected E mCallbacks;
    private ILogSession mLogSession;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    private boolean mConnected;
    private boolean mUserDisconnected;
    private final LinkedList<Object> mInitQueue = new LinkedList<>();

    public BleManager(final Context context) {
        mContext = context;
    }

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    public void setLogger(final ILogSession session) {
        mLogSession = session;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect(final BluetoothDevice device) {
        if (mConnected)
            return;
        close();
        mUserDisconnected = false;
        mBluetoothDevice = device;
        log(LogContract.Log.Level.VERBOSE, "Connecting to " + device.getAddress());
        mCallbacks.onDeviceConnecting(device);
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Asks for the link to be closed; the callbacks then get onDeviceDisconnected, not a link loss.
     *
     * @return true when there was a connection or an attempt to end
     */
    public boolean disconnect() {
        mUserDisconnected = true;
        if (mBluetoothGatt == null)
            return false;
        log(LogContract.Log.Level.VERBOSE, "Disconnecting...");
        mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
        final boolean wasConnected = mConnected;
        mBluetoothGatt.disconnect();
        if (!wasConnected) {
            // An attempt that never connected gets no state change from the stack.
            close();
            mCallbacks.onDeviceDisconnected(mBluetoothDevice);
        }
        return true;
    }

    /** Releases the GATT client; the manager may connect again afterwards. */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
        mInitQueue.clear();
    }

    /** Whether the device has the service this manager works with. */
    protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

    /** Queues the requests that set the device up, with {@link #enableNotifications} and {@link #readCharacteristic}. */
    protected abstract void initialize(BluetoothGatt gatt);

    protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // empty default implementation
    }

    protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // empty default implementation
    }

    /** Called when the link is gone, to forget the device's characteristics. */
    protected abstract void onDeviceDisconnected();

    protected final void enableNotifications(final BluetoothGattCharacteristic characteristic) {
        if (characteristic != null)
            mInitQueue.add(characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG));
    }

    protected final void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (characteristic != null)
            mInitQueue.add(characteristic);
    }

    protected void log(final int level, final String message) {
        Logger.log(mLogSession, level, message);
    }

    /** Runs the next queued request, or reports the device ready when none is left. */
    private void nextRequest(final BluetoothGatt gatt) {
        final Object request = mInitQueue.poll();
        if (request == null) {
            log(LogContract.Log.Level.INFO, "Device ready");
            mCallbacks.onDeviceReady(gatt.getDevice());
            return;
        }
        final boolean started;
        if (request instanceof BluetoothGattDescriptor) {
            final BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) request;
            gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            log(LogContract.Log.Level.VERBOSE, "Enabling notifications for " + descriptor.getCharacteristic().getUuid());
            started = gatt.writeDescriptor(descriptor);
        } else {
            started = gatt.readCharacteristic((BluetoothGattCharacteristic) request);
        }
        if (!started)
            nextRequest(gatt);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            final BluetoothDevice device = gatt.getDevice();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                log(LogContract.Log.Level.INFO, "Connected to " + device.getAddress());
                mCallbacks.onDeviceConnected(device);
                gatt.discoverServices();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED)
                return;
            final boolean wasConnected = mConnected;
            close();
            onDeviceDisconnected();
            if (status != BluetoothGatt.GATT_SUCCESS && !wasConnected) {
                log(LogContract.Log.Level.ERROR, "Connection failed, status " + status);
                mCallbacks.onError(device, "Error on connection state change", status);
            }
            if (mUserDisconnected || !wasConnected) {
                log(LogContract.Log.Level.INFO, "Disconnected");
                mCallbacks.onDeviceDisconnected(device);
            } else {
                log(LogContract.Log.Level.WARNING, "Connection lost");
                mCallbacks.onLinklossOccur(device);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            final BluetoothDevice device = gatt.getDevice();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(device, "Error on discovering services", status);
                return;
            }
            if (!isRequiredServiceSupported(gatt)) {
                log(LogContract.Log.Level.WARNING, "Device is not supported");
                mCallbacks.onDeviceNotSupported(device);
                disconnect();
                return;
            }
            // Optional services are never checked, so this always passes false, unlike the
            // library's manager, which reports whether the subclass found its optional services.
            mCallbacks.onServicesDiscovered(device, false);
            mInitQueue.clear();
            initialize(gatt);
            // Unlike the library's manager, this stub never reads the battery level or subscribes
            // to it after initialisation.
            nextRequest(gatt);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                mCallbacks.onError(gatt.getDevice(), "Error on writing descriptor", status);
            nextRequest(gatt);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                BleManager.this.onCharacteristicRead(gatt, characteristic);
            else
                mCallbacks.onError(gatt.getDevice(), "Error on reading characteristic", status);
            nextRequest(gatt);
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            onCharacteristicNotified(gatt, characteristic);
        }
    };
}
