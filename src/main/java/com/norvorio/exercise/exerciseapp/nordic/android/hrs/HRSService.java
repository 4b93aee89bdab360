/*
 * Single-device heart rate service that forwards each heart rate reading, together with the
 * connected device, as a local BROADCAST_HRS_DATA broadcast. A global receiver handles the
 * notification's disconnect action: it disconnects if a device is connected and stops the service
 * otherwise. The notification with NOTIFICATION_ID is cancelled when a client rebinds and when the
 * service is destroyed.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.hrs;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManager;
import no.nordicsemi.android.log.Logger;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.BleProfileService;

public class HRSService extends BleProfileService implements HRSManagerCallbacks {
    private static final String TAG = "HRSService";

    public static final String BROADCAST_HRS_DATA = "no.nordicsemi.android.hrs.BROADCAST_HRS_DATA";
    public static final String EXTRA_HRS_VALUE = "no.nordicsemi.android.hrs.EXTRA_HRS_VALUE";

    private final static int NOTIFICATION_ID = 200;
    private final static String ACTION_DISCONNECT = "no.nordicsemi.android.hrs.ACTION_DISCONNECT";

    private HRSManager mManager;
    private final LocalBinder mBinder = new HRSBinder();

    /**
     * This local binder class extends {@link BleProfileService.LocalBinder}.
     */
    public class HRSBinder extends LocalBinder {
    }

    public HRSService() {
    }

    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    @Override
    protected void onRebind() {
        cancelNotification();
    }

    @Override
    protected void onUnbind() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Register broadcast receivers

        final IntentFilter disconnectFilter = new IntentFilter();
        disconnectFilter.addAction(ACTION_DISCONNECT);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the service.
        registerReceiver(mDisconnectActionBroadcastReceiver, disconnectFilter);
    }

    @Override
    protected BleManager initializeManager() {
        // The manager is kept in mManager as well as returned to the base class.
        mManager = new HRSManager(this);
        return mManager;
    }

    @Override
    protected void onServiceStarted() {
        super.onServiceStarted();
        Log.d(TAG, "onServiceStarted");
    }

    @Override
    public void onDestroy() {
        // The notification is cleared before the receiver goes away and before the base class
        // tears down.
        cancelNotification();
        // Unregister broadcast receivers
        unregisterReceiver(mDisconnectActionBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHRSensorPositionFound(final BluetoothDevice bluetoothDevice, final String position) { setHRSPositionOnView(position); }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHRValueReceived(BluetoothDevice bluetoothDevice, final DataHRS hrs) {
        setHRSValueOnView(hrs .getValue() );
    }

    private void setHRSValueOnView(int hrValue) {
        Intent localIntent = new Intent(BROADCAST_HRS_DATA);
        // The device comes from getBluetoothDevice, not from the callback's bluetoothDevice
        // argument.
        localIntent.putExtra("no.nordicsemi.android.EXTRA_DEVICE", getBluetoothDevice());
        localIntent.putExtra(EXTRA_HRS_VALUE, hrValue);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        Log.d(TAG, "value : " + hrValue);
    }

    private void setHRSPositionOnView(final String position) {
    }

    private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.i(getLogSession(), "[Notification] Disconnect action pressed");
            // With no connection there is nothing to disconnect, so pressing the action ends the
            // service instead.
            if (isConnected())
                getBinder().disconnect();
            else
                stopSelf();
        }
    };
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
