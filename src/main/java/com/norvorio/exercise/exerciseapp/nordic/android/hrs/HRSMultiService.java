/*
 * Keeps one saved heart rate sensor connected by scanning for it and asking the UI, through local
 * broadcasts, to connect when it is seen. On start the service loads the saved device address and
 * exercise settings from shared preferences, sends the exercise settings to the UI, and starts the
 * AutoConnect runnable on mHandler, which reposts itself: every second while a connection is still
 * needed, every 10 seconds while the UI scans, and every 60 seconds when idle. Scan results,
 * connection callbacks, the AutoConnect loop and the local command receiver all read and change
 * savedDeviceInfos, whose status moves between "connectstart", "connected" and "notConnected".
 * Connection attempts that stay in "connectstart" for 5 seconds are cancelled so a later scan
 * result can retry.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.hrs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedDeviceInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;
import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManager;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.multiconnect.AutoBleMulticonnectProfileService;
import com.norvorio.exercise.exerciseapp.nordic.android.scanner.CustomScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.log.LogContract;

public class HRSMultiService extends AutoBleMulticonnectProfileService implements HRSManagerCallbacks, CustomScanner.ScanListener {
    private static final String ACTION_DISCONNECT = "no.nordicsemi.android.hrs.ACTION_DISCONNECT";
    public static final String BROADCAST_HRS_DATA = "no.nordicsemi.android.hrs.BROADCAST_HRS_DATA";
    public static final String EXTRA_HRS_VALUE = "no.nordicsemi.android.hrs.EXTRA_HRS_VALUE";
    private static final int NOTIFICATION_ID = 200;
    private static final String TAG = "HRSService";
    final private String LOCAL_SERVICE_BROADCAST_MESSAGE = "com.norvorio.exercise.exerciseapp.LOCAL_SERVICE_BROADCAST_MESSAGE";
    final private String LOCAL_SERVICE_BROADCAST_WHAT = "com.norvorio.exercise.exerciseapp.LOCAL_SERVICE_BROADCAST_WHAT";
    final private LocalBinder mBinder = new HRSMultiBinder();
    private BroadcastReceiver mReceiver= null;
    private CustomScanner customScanner = null;
    private SharePreManger sharePreManger = null;
    private ArrayList<SavedDeviceInfo> savedDeviceInfos = null;
    private boolean isUiScanning = false;
    private final Handler mHandler = new Handler();
    /**
     * Only declared here; AutoConnect does not consult it.
     */
    private final int MAX_CONNECTION_NUMBER = 1;
    /**
     * Milliseconds a device may stay in "connectstart" before AutoConnect cancels the attempt.
     */
    private final int DELAY_CONNECTION_TIME = 5000;
    /**
     * True while AutoConnect is in its connecting branch; callers check it so a pending idle cycle
     * of up to 60 seconds can be replaced by an immediate run.
     */
    private boolean isAutoConnectRunning = false;
    private SavedExerciseInfo savedExerciseInfo = null;

    @Override
    protected void onServiceStarted() {
        super.onServiceStarted();
        // Both holders must exist before getSharedData fills them, and the saved device must be
        // loaded before the first AutoConnect run looks for it.
        savedDeviceInfos = new ArrayList<>();
        savedExerciseInfo = new SavedExerciseInfo();
        customregisterReceiver();
        getSharedData();
        autoConnectStart();
        setScanner(10, true);
    }

    @Override
    public void alertScanStatus(int mscanStatus) {
        // A status of 1 only reaches the UI while it is showing a scan, as a request to refresh
        // its list.
        if ( mscanStatus == 1 && isUiScanning ) {
            Intent intentScanRefresh = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
            intentScanRefresh.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "scanRefresh");
            LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentScanRefresh);
        }
    }

    private void autoConnectStart() {
        // Removing any pending run first keeps a single AutoConnect chain alive; without it each
        // call would start another self-reposting loop.
        mHandler.removeCallbacks(AutoConnect);
        mHandler.postDelayed(AutoConnect,0);
    }

    private void autoConnectStop() {
        mHandler.removeCallbacks(AutoConnect);
    }

    private void getSharedData() {
        sharePreManger = SharePreManger.getInstance(getApplicationContext());
        SavedDeviceInfo tempdeviceInfo = new SavedDeviceInfo();
        // At most one device is restored; with no "device" key the list stays empty and
        // AutoConnect scans without ever matching.
        if( sharePreManger.getContain("device") ) {
            tempdeviceInfo.setDeviceAddress(sharePreManger.getString("device"));
            tempdeviceInfo.setOptions(tempdeviceInfo.getOptionstoInt(sharePreManger.getString("option")));
            tempdeviceInfo.setStatusInit();
            tempdeviceInfo.setConnectStartTimeInit();
            savedDeviceInfos.add( tempdeviceInfo );
        }
        if( sharePreManger.getContain("EXERCISE_SET_COUNT") ) {
            // Stored values are strings and are parsed back here, so a non-numeric stored value
            // makes Integer.parseInt throw.
            savedExerciseInfo.setExercise_set_count(Integer.parseInt(sharePreManger.getString("EXERCISE_SET_COUNT")));
        } else {
            savedExerciseInfo.setExercise_set_count(SavedExerciseInfo.EXERCISE_SET_COUNT);
        }
        if( sharePreManger.getContain("EXERCISE_COUNTING_TIME") ) {
            savedExerciseInfo.setExercise_counting_time(Integer.parseInt(sharePreManger.getString("EXERCISE_COUNTING_TIME")));
        } else {
            savedExerciseInfo.setExercise_counting_time(SavedExerciseInfo.EXERCISE_COUNTING_TIME);
        }
        // Exercise numbers 1 to 4 map to rows 0 to 3 of SETCOUNTPERCENTARRAY, whose column 0 is
        // passed as the count and column 1 as the percent when nothing is stored.
        for( int i=1; i <=4; i++) {
            if( sharePreManger.getContain("NUM_EXERCISE_SET_COUNT_"+(i)) ) {
                savedExerciseInfo.addExerciseCountPercent(i, Integer.parseInt(sharePreManger.getString("NUM_EXERCISE_SET_COUNT_"+(i))), Integer.parseInt(sharePreManger.getString("NUM_EXERCISE_SET_PERCENT_"+(i))) );
            } else {
                savedExerciseInfo.addExerciseCountPercent(i, SavedExerciseInfo.SETCOUNTPERCENTARRAY[i-1][0], SavedExerciseInfo.SETCOUNTPERCENTARRAY[i-1][1]);
            }
        }
        Intent intentExercise = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
        intentExercise.putExtra("savedExerciseInfo", savedExerciseInfo);
        intentExercise.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "getSharedData");
        LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentExercise);
    }

    private void setSharedData() {
        sharePreManger = SharePreManger.getInstance(getApplicationContext());
        // The list holds at most one entry in this class, so the single "device" and "option" keys
        // describe that entry.
        for(int i=0;i<savedDeviceInfos.size();i++) {
            sharePreManger.setString("device", savedDeviceInfos.get(i).getDeviceAddress() );
            sharePreManger.setString("option", savedDeviceInfos.get(i).getOptionstoString(savedDeviceInfos.get(i).getOptions()));
        }
        sharePreManger.setString("EXERCISE_SET_COUNT", String.valueOf(savedExerciseInfo.getExercise_set_count()) );
        sharePreManger.setString("EXERCISE_COUNTING_TIME", String.valueOf(savedExerciseInfo.getExercise_counting_time()) );
        // Each map carries "number", "count" and "percent"; entry number 2 with count 10 is stored
        // under NUM_EXERCISE_SET_COUNT_2 as "10", the key getSharedData reads back.
        List<Map<String, Integer>> scp = savedExerciseInfo.getExerciseCountPercent();
        for(int i=0; i<scp.size(); i++) {
            int number = scp.get(i).get("number");
            int count = scp.get(i).get("count");
            int percent = scp.get(i).get("percent");
            sharePreManger.setString("NUM_EXERCISE_SET_COUNT_"+number, String.valueOf(count) );
            sharePreManger.setString("NUM_EXERCISE_SET_PERCENT_"+number, String.valueOf(percent) );
        }
    }

    private void setScanner( int scanSeconds, boolean autoRestart) {
        // Scans only for devices that advertise the heart rate service. AutoConnect passes
        // autoRestart true while connecting or during UI scanning and false when it goes idle.
        customScanner = CustomScanner.getInstance( (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE), HRSManager.HR_SERVICE_UUID, scanSeconds, HRSMultiService.this, autoRestart);
    }
    @Override
    public void onHRSensorPositionFound(final BluetoothDevice bluetoothDevice, final String position) {
    }

    @Override
    public void onHRValueReceived(BluetoothDevice bluetoothDevice, final DataHRS hrs) {
        // Forwards each reading with the sender's address so the UI can tell which device it came
        // from.
        int hrValue = hrs.getValue();
        Intent intentSetConnected = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
        intentSetConnected.putExtra("hrValue", hrValue);
        intentSetConnected.putExtra("deviceAddr", bluetoothDevice.getAddress());
        intentSetConnected.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "hrValue");
        LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentSetConnected);
    }
    /**
     * Called for each scan result. A match with a saved address that has no attempt pending asks
     * the UI to connect and starts that device's connection timeout.
     */
    @Override
    public void scannedDevice(final BluetoothDevice scannedDevice) {
        //get saved device and connect
        for( int i=0;i< savedDeviceInfos.size(); i++) {
            // Only a device already in "connectstart" is skipped, so repeated advertisements
            // during one attempt do not send repeated connect requests.
            if( scannedDevice.getAddress().equals( savedDeviceInfos.get(i).getDeviceAddress())
                    && !"connectstart".equals(savedDeviceInfos.get(i).getStatustoString(savedDeviceInfos.get(i).getStatus())) ) {
                Intent intentSetConnected = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
                intentSetConnected.putExtra("bluetoothDevice", scannedDevice);
                intentSetConnected.putExtra("options", savedDeviceInfos.get(i).getOptionstoString(savedDeviceInfos.get(i).getOptions()) );
                intentSetConnected.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "connectDevice");
                LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentSetConnected);
                // The start time lets AutoConnect cancel the attempt once DELAY_CONNECTION_TIME
                // has passed.
                savedDeviceInfos.get(i).setConnectStartTime(System.currentTimeMillis());
                savedDeviceInfos.get(i).setStatus(savedDeviceInfos.get(i).getStatustoInt("connectstart") );
            }
        }
        //alert scanned devices to ui
        if( isUiScanning ) {
            Intent intentScanRefresh = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
            intentScanRefresh.putExtra("scannedDeviceAddress", scannedDevice.getAddress());
            // BluetoothDevice.getName can return null, so the UI may receive a null name.
            intentScanRefresh.putExtra("scannedDeviceName", scannedDevice.getName());
            intentScanRefresh.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "scannedDevice");
            LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentScanRefresh);
        }
    }

    @Override
    protected BleManager<HRSManagerCallbacks> initializeManager() {
        return new HRSManager(this);
    }

    @Override
    protected LocalBinder getBinder() {
        return mBinder;
    }

    /**
     * This local binder class extends {@link AutoBleMulticonnectProfileService.LocalBinder}.
     */
    public class HRSMultiBinder extends LocalBinder {
        /**
         * Returns a list of the connected devices.
         *
         * @return list of connected devices.
         */
        public final List<BluetoothDevice> getConnectedDevicesList() {
            return getConnectedDevices();
        }


    }
    public boolean isUiScanning() {
        return isUiScanning;
    }

    public void setUiScanning(boolean uiScanning) {
        isUiScanning = uiScanning;
        // Turning UI scanning on runs AutoConnect at once instead of waiting out an idle delay of
        // up to 60 seconds; turning it off just lets the next run take the idle branch.
        if( uiScanning ) {
            autoConnectStart();
        }
    }

    @Override
    protected void onServiceCreated() {
        // This receiver uses the global broadcast system, not LocalBroadcastManager, and
        // onServiceStopped unregisters it.
        IntentFilter disconnectFilter = new IntentFilter();
        disconnectFilter.addAction(ACTION_DISCONNECT);
        registerReceiver(mDisconnectActionBroadcastReceiver, disconnectFilter);
    }
    private void customregisterReceiver() {
        // Prevents a second registration; customunregisterReceiver resets the field so the
        // receiver can be registered again.
        if(mReceiver != null) {
            return;
        }
        final IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(LOCAL_SERVICE_BROADCAST_MESSAGE);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if( intent.getAction().equals(LOCAL_SERVICE_BROADCAST_MESSAGE)) {
                    int what = -1;
                    // Command strings map to 0 to 3; any other value leaves what at -1, so no case
                    // runs.
                    switch ( intent.getStringExtra(LOCAL_SERVICE_BROADCAST_WHAT)) {
                        case "UiScanning" : what = 0; break;
                        case "DeviceSelect" : what = 1; break;
                        case "SetPreferences" : what = 2; break;
                        case "ResetDevices" : what = 3; break;
                    }
                    SavedDeviceInfo tempdeviceInfo = null;
                    switch( what ) {
                        case 0 :
                            // The flag arrives as the string "true" or something else, not as a
                            // boolean extra.
                            if( intent.getStringExtra("isUiScanning").equals("true")) {
                                setUiScanning(true);
                            } else {
                                setUiScanning(false);
                            }
                            break;
                        case 1 :
                            String deviceSelected = intent.getStringExtra("address");
                            // Every previously saved device is released and dropped so the
                            // selection replaces it; the new entry starts with options 0 and no
                            // pending attempt.
                            int lastIndex = savedDeviceInfos.size()-1;
                            for(int i=0; i<=lastIndex; i++) {
                                disConnectDevice( savedDeviceInfos.get(i).getDeviceAddress() );
                                savedDeviceInfos.remove(0);
                            }
                            tempdeviceInfo = new SavedDeviceInfo();
                            tempdeviceInfo.setDeviceAddress( deviceSelected );
                            tempdeviceInfo.setConnectStartTimeInit();
                            tempdeviceInfo.setStatusInit();
                            tempdeviceInfo.setOptions(0);
                            savedDeviceInfos.add( tempdeviceInfo );
                            setSharedData();
                            //check running auto connect
                            if( !isAutoConnectRunning ) {
                                autoConnectStart();
                            }
                            break;
                        case 2 :
                            // The whole settings object is replaced by the one from the UI and
                            // then persisted.
                            savedExerciseInfo = (SavedExerciseInfo)intent.getSerializableExtra("savedExerciseInfo");
                            setSharedData();
                            break;
                        case 3 :
                            // Asks the UI to disconnect each saved device, then forgets them in
                            // memory and in preferences; exercise settings stay stored.
                            for(int i=0;i<savedDeviceInfos.size();i++) {
                                disConnectDevice(savedDeviceInfos.get(i).getDeviceAddress());
                            }
                            savedDeviceInfos = new ArrayList<>();
                            sharePreManger = SharePreManger.getInstance(getApplicationContext());
                            sharePreManger.removeString("device");
                            sharePreManger.removeString("option");
                            break;
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(HRSMultiService.this).registerReceiver(mReceiver, localFilter);
    }
    private void customunregisterReceiver() {
        if(mReceiver != null) {
            LocalBroadcastManager.getInstance(HRSMultiService.this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    @Override
    protected void onServiceStopped() {
        // Both receivers are removed before the loop and scan stop so no command can restart
        // AutoConnect during shutdown.
        unregisterReceiver(mDisconnectActionBroadcastReceiver);
        customunregisterReceiver();
        // The AutoConnect loop and its scan end with the service.
        autoConnectStop();
        if (customScanner != null)
            customScanner.stopScan();
        super.onServiceStopped();
    }
    private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The device to disconnect comes from the notification's intent extra.
            final BluetoothDevice device = intent.getParcelableExtra("no.nordicsemi.android.EXTRA_DEVICE");
            mBinder.log(device, LogContract.Log.Level.INFO, "[Notification] DISCONNECT action pressed");
            mBinder.disconnect(device);
        }
    };
    /**
     * Returns true only when at least one device is connected and every connected device matches a
     * saved address. With A connected and A saved the count is 1 of 1, so true; with A and B
     * connected and only A saved it is 1 of 2, so false.
     */
    private boolean isMaxConnected() {
        boolean result = false;
        List<BluetoothDevice> connects;
        // A NullPointerException from getConnectedDevices is treated as nothing connected, so
        // AutoConnect keeps searching.
        try {
            connects = getConnectedDevices();
        } catch(NullPointerException e) {
            // no connected device list available yet
            return result;
        }
        if (connects.size() == 0) {
            return false;
        } else {
            int numConnected = 0;
            for (int i = 0; i < connects.size(); i++) {
                for (int j = 0; j < savedDeviceInfos.size(); j++) {
                    if (connects.get(i).getAddress().equals(savedDeviceInfos.get(j).getDeviceAddress())) {
                        ++ numConnected;
                    }
                }
            }
            if( numConnected == connects.size() ) {
                result = true;
            }
        }

        return result;
    }
    private Runnable AutoConnect = new Runnable() {
        @Override
        public void run() {
            // Delay in seconds before the next run; the 10 is kept only on the UI scanning branch.
            int delayTime = 10;
            if( !isMaxConnected() ) {
                // The scanner is created lazily here in case setScanner has not run.
                if (customScanner == null) {
                    setScanner(10, true);
                }
                if (!customScanner.isScanning()) {
                    customScanner.startScan();
                }
                for(int i=0;i<savedDeviceInfos.size(); i++) {
                    SavedDeviceInfo myDevice = savedDeviceInfos.get(i);
                    if( "connectstart".equals(myDevice.getStatustoString(myDevice.getStatus())) ) {
                        // An attempt started at time t is cancelled on the first run at or after t
                        // plus 5000 ms: the UI is asked to disconnect and the status returns to
                        // "notConnected", which lets scannedDevice retry.
                        long elipsedTime = System.currentTimeMillis() - myDevice.getConnectStartTime();
                        if( elipsedTime >= DELAY_CONNECTION_TIME ) {
                            disConnectDevice( myDevice.getDeviceAddress() );
                            myDevice.setStatus(myDevice.getStatustoInt("notConnected"));
                            myDevice.setConnectStartTimeInit();
                            savedDeviceInfos.set(i, myDevice);
                        }
                    }
                }
                delayTime = 1;
                isAutoConnectRunning = true;
            } else {
                isAutoConnectRunning = false;
                if( isUiScanning() ) {
                    // While the UI scans, the scanner is recreated with autoRestart and the scan
                    // restarted each 10-second cycle so fresh results keep reaching the UI.
                    setScanner(10, true);
                    if ( customScanner.isScanning() ) {
                        customScanner.stopScan();
                    }
                    customScanner.startScan();
                }
                else {
                    // When idle the scanner is recreated without autoRestart, scanning stops, and
                    // the loop waits 60 seconds.
                    setScanner(10, false);
                    customScanner.stopScan();
                    delayTime = 60;
                }

            }
            // The runnable reposts itself, so the loop only ends through autoConnectStop.
            mHandler.postDelayed(AutoConnect, delayTime*1000);
        }
    };
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        super.onDeviceConnected(device);
        for(int i=0; i<savedDeviceInfos.size(); i++) {
            SavedDeviceInfo myDevice = savedDeviceInfos.get(i);
            if( device.getAddress().equals(myDevice.getDeviceAddress()) ) {
                // The status check keeps a repeated connect callback from sending a second
                // "connectComplete"; clearing the start time ends the attempt's timeout.
                if( !"connected".equals(myDevice.getStatustoString(myDevice.getStatus())) ) {
                    myDevice.setConnectStartTimeInit();
                    myDevice.setStatus (myDevice.getStatustoInt("connected") );
                    savedDeviceInfos.set( i, myDevice );
                    Intent intentSetConnected = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
                    intentSetConnected.putExtra("deviceAddress", device.getAddress());
                    intentSetConnected.putExtra("deviceName", device.getName());
                    intentSetConnected.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "connectComplete");
                    LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentSetConnected);
                }
            }
        }
    }
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        for(int i=0; i<savedDeviceInfos.size(); i++) {
            SavedDeviceInfo myDevice = savedDeviceInfos.get(i);
            if( device.getAddress().equals(myDevice.getDeviceAddress() ) ) {
                // Any disconnect of a saved device returns it to "notConnected" so a later scan
                // result can request a new connection.
                myDevice.setConnectStartTimeInit();
                myDevice.setStatus (myDevice.getStatustoInt("notConnected") );
                savedDeviceInfos.set( i, myDevice );
                Intent intentSetConnected = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
                intentSetConnected.putExtra("deviceAddress", device.getAddress());
                intentSetConnected.putExtra("deviceName", device.getName());
                intentSetConnected.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "disconnectedDevice");
                LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentSetConnected);
                // An idle loop is restarted at once so reconnecting starts without waiting for the
                // 60-second cycle.
                if( !isAutoConnectRunning ) {
                    autoConnectStart();
                }
            }
        }
    }
    public void disConnectDevice( String disconnect_address ) {
        // Only asks the UI, by local broadcast, to drop the connection; the status changes when
        // onDeviceDisconnected is called.
        Intent intentSetConnected = new Intent("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE");
        intentSetConnected.putExtra("deviceAddress", disconnect_address);
        intentSetConnected.putExtra("com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT", "disconnectDevice");
        LocalBroadcastManager.getInstance(HRSMultiService.this).sendBroadcast(intentSetConnected);
    }
}
