/*
 * Keeps one saved heart-rate sensor connected automatically, stores exercise settings in shared
 * preferences, and passes heart-rate values to a registered activity. onServiceStarted reads the
 * app version, creates the device lists and loads settings; after that the binder's
 * AutoConnectStart begins AutoConnectRunnable, which runs again every second. Each run drives the
 * scanner and matches addresses collected by scannedDevice against the saved device. On a match it
 * posts a ConnectJob that asks for a connection through a local broadcast and marks the entry
 * "connectstart". onDeviceConnected, onDeviceDisconnected or a 2000 ms timeout then move that
 * entry to "connected" or "notConnected". isConnectStartAtomicBoolean lets only one attempt be
 * pending at a time.
 */
package com.norvorio.exercise.exerciseapp.nordic.android.hrs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.AutoBleMulticonnectProfileServiceReadyActivity;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedDeviceInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;
import com.norvorio.exercise.exerciseapp.nordic.android.ble.BleManager;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.multiconnect.AutoBleMulticonnectProfileService;
import com.norvorio.exercise.exerciseapp.nordic.android.scanner.CustomScanner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import no.nordicsemi.android.log.LogContract;

public class AutoHRSMultiService extends AutoBleMulticonnectProfileService implements HRSManagerCallbacks, CustomScanner.ScanListener {
    private final String LOCAL_SERVICE_BROADCAST_MESSAGE = "com.norvorio.exercise.exerciseapp.LOCAL_SERVICE_BROADCAST_MESSAGE";
    private final String LOCAL_SERVICE_BROADCAST_WHAT = "com.norvorio.exercise.exerciseapp.LOCAL_SERVICE_BROADCAST_WHAT";

    private static final String TAG = "AutoHRSMultiService";
    /**
     * Returned by getBinder; the disconnect receiver also uses it for logging and disconnecting.
     */
    private final AutoBleMulticonnectProfileService.LocalBinder mBinder = new AutoHRSMultiBinder();

    private BroadcastReceiver mReceiver = null;
    private CustomScanner customScanner = null;
    private SharePreManger sharePreManger = null;
    /**
     * Saved devices with their status and connect-start time. These entries are read and replaced
     * by the runnable, the jobs, the device callbacks and the binder.
     */
    private CopyOnWriteArrayList<SavedDeviceInfo> savedDeviceInfos = null;
    /**
     * Devices seen by the scanner since it last reported status 1 or a ConnectJob last ran, with
     * no two sharing an address; AutoConnectRunnable picks connect candidates from this list.
     */
    private CopyOnWriteArrayList<BluetoothDevice> connectStartList = null;
    private final AtomicBoolean isUiScanning = new AtomicBoolean(false);
    /**
     * Counts pending forced scan restarts: setUiScanning(true) adds one, and each restart the
     * runnable schedules uses one up.
     */
    private final AtomicInteger uiScanCount = new AtomicInteger(0);
    /**
     * Throttles the system enable-Bluetooth prompt while the adapter is off; zero means the prompt
     * may be shown on the next run.
     */
    private final AtomicInteger bluetoothPermissionCount = new AtomicInteger(0);
    /**
     * Runs AutoConnectRunnable. The other three handlers hold ConnectJobs, DisconnectJobs and
     * delayed scan restarts, and autoConnectStop empties all four.
     */
    private final Handler mHandler = new Handler();
    private final Handler mConnectHandler = new Handler();
    private final Handler mDisconnectHandler = new Handler();
    private final Handler mScanHandler = new Handler();
    private final int MAX_CONNECTION_NUMBER = 1;
    /**
     * Milliseconds a connect attempt may stay in "connectstart" before AutoConnectRunnable drops
     * it and starts scanning again.
     */
    private final int DELAY_CONNECTION_TIME = 2000;
    private boolean isAutoConnectRunning = false;

    private SavedExerciseInfo savedExerciseInfo = null;
    private final int SCAN_TIME = 20;
    private AutoBleMulticonnectProfileServiceReadyActivity readyActivity = null;
    public static final String BROADCAST_HRS_DATA = "no.nordicsemi.android.hrs.BROADCAST_HRS_DATA";
    public static final String EXTRA_HRS_VALUE = "no.nordicsemi.android.hrs.EXTRA_HRS_VALUE";
    /**
     * Written by setScanner and passed to CustomScanner.getInstance, so it only counts when
     * createScanner builds the scanner.
     */
    private boolean isAutoRestart = false;
    /**
     * True from the moment a candidate is chosen until the attempt connects, disconnects or times
     * out; while it is set, no new attempt is started.
     */
    private final AtomicBoolean isConnectStartAtomicBoolean = new AtomicBoolean(false);
    private static final String ACTION_DISCONNECT = "no.nordicsemi.android.hrs.ACTION_DISCONNECT";
    private static final int NOTIFICATION_ID = 200;


    private String versionName = "";
    private int versionCode = 0;

    /**
     * Gates onHRValueReceived; it starts true and the binder's isSending can switch it.
     */
    private AtomicBoolean isSending = new AtomicBoolean(true);


    /**
     * The lists and savedExerciseInfo must exist before getSharedData runs, because it adds to
     * them. versionName must be read first because it picks the key layout.
     */
    @Override
    protected void onServiceStarted() {
        super.onServiceStarted();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        savedDeviceInfos = new CopyOnWriteArrayList<SavedDeviceInfo>();
        connectStartList = new CopyOnWriteArrayList<BluetoothDevice>();
        savedExerciseInfo = new SavedExerciseInfo();

        getSharedData();
    }

    /**
     * Removing any pending run first means repeated calls still leave a single self-rescheduling
     * loop.
     */
    private void autoConnectStart() {
        mHandler.removeCallbacks(AutoConnectRunnable);
        mHandler.postDelayed(AutoConnectRunnable, 0);
    }

    /**
     * Sets autoRestart to false, stops scanning and drops every pending runnable and job, so
     * nothing connects or broadcasts after the service stops.
     */
    private void autoConnectStop() {

        setScanner(SCAN_TIME, false);

        if (null != customScanner)
            customScanner.stopScan();

        mHandler.removeCallbacks(AutoConnectRunnable);
        mConnectHandler.removeCallbacksAndMessages(null);
        mDisconnectHandler.removeCallbacksAndMessages(null);
        mScanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds state from preferences. The saved device is restored only when the "device" key
     * exists, and its status and start time are reset. Exercise settings are then read in one of
     * two key layouts chosen by the version's major number. Finally the result is broadcast so
     * listeners get the loaded settings.
     */
    private void getSharedData() {
        sharePreManger = SharePreManger.getInstance(this.getApplicationContext());

        SavedDeviceInfo savedDeviceInfo = new SavedDeviceInfo();

        if (sharePreManger.getContain("device")) {
            savedDeviceInfo.setDeviceAddress(sharePreManger.getString("device"));
            // The options are stored as a string and turned back into an int by the entry's own
            // converter.
            savedDeviceInfo.setOptions(savedDeviceInfo.getOptionstoInt(sharePreManger.getString("option")));
            savedDeviceInfo.setStatusInit();
            savedDeviceInfo.setConnectStartTimeInit();

            savedDeviceInfos.add(savedDeviceInfo);
        }


        // The major version is the text before the first dot, so "1.4" gives 1 and takes this flat
        // count/percent layout. Any other major number takes the per-type PARAM layout below.
        if (Integer.parseInt(versionName.split("\\.")[0]) == 1) {
            if (sharePreManger.getContain("EXERCISE_SET_COUNT"))
                savedExerciseInfo.setExercise_set_count(Integer.parseInt(sharePreManger.getString("EXERCISE_SET_COUNT")));
            else
                savedExerciseInfo.setExercise_set_count(SavedExerciseInfo.EXERCISE_SET_COUNT);

            if (sharePreManger.getContain("EXERCISE_COUNTING_TIME"))
                savedExerciseInfo.setExercise_counting_time(Integer.parseInt(sharePreManger.getString("EXERCISE_COUNTING_TIME")));
            else
                savedExerciseInfo.setExercise_counting_time(SavedExerciseInfo.EXERCISE_COUNTING_TIME);

            int setcount = 0;
            int percent = 0;
            // Fills slots 1 to 4. A slot with no stored count uses row i-1 of
            // SETCOUNTPERCENTARRAY; for example, slot 3 uses row 2's count and percent.
            for (int i = 1; i <= 4; i++) {
                if (sharePreManger.getContain("NUM_EXERCISE_SET_COUNT_" + i) ) {
                    setcount = Integer.parseInt(sharePreManger.getString("NUM_EXERCISE_SET_COUNT_" + i));
                    percent = Integer.parseInt(sharePreManger.getString("NUM_EXERCISE_SET_PERCENT_" + i));
                    savedExerciseInfo.addExerciseCountPercent(i, setcount, percent);
                } else {
                    setcount = SavedExerciseInfo.SETCOUNTPERCENTARRAY[i - 1][0];
                    percent = SavedExerciseInfo.SETCOUNTPERCENTARRAY[i - 1][1];
                    savedExerciseInfo.addExerciseCountPercent(i, setcount, percent);
                }
            }
        } else {
              // When the major version is not 1, keys from the flat layout are deleted, so they
              // cannot be read again later.
              if (sharePreManger.getContain("EXERCISE_SET_COUNT")) {
                  sharePreManger.removeString("EXERCISE_SET_COUNT");
              }

              if (sharePreManger.getContain("EXERCISE_COUNTING_TIME")) {
                  sharePreManger.removeString("EXERCISE_COUNTING_TIME");
              }

              for (int i = 1; i <= 4; i++) {
                  // The percent key is removed together with the count key, because the count key
                  // alone decides whether that slot was stored.
                  if (sharePreManger.getContain("NUM_EXERCISE_SET_COUNT_" + i) ) {
                      sharePreManger.removeString("NUM_EXERCISE_SET_COUNT_" + i);
                      sharePreManger.removeString("NUM_EXERCISE_SET_PERCENT_" + i);
                  }
              }


            for (int i = 1; i <= 4; i++) {
                // PARAM_BREAKTIME_SET_i stands in for the whole group: when it is present, all six
                // PARAM keys for type i are read and parsed as ints. Otherwise row i-1 of
                // DEFAULT_VALUE supplies the six values in the same order.
                if (sharePreManger.getContain("PARAM_BREAKTIME_SET_" + i)) {
                    savedExerciseInfo.addExercise(i,
                            Integer.parseInt(sharePreManger.getString("PARAM_SET_COUNT_" + i)),
                            Integer.parseInt(sharePreManger.getString("PARAM_COUNT_TIME_" + i)),
                            Integer.parseInt(sharePreManger.getString("PARAM_TOTAL_SET_" + i)),
                            Integer.parseInt(sharePreManger.getString("PARAM_STANDARD_PERCENT_" + i)),
                            Integer.parseInt(sharePreManger.getString("PARAM_BREAKTIME_COUNT_" + i)),
                            Integer.parseInt(sharePreManger.getString("PARAM_BREAKTIME_SET_" + i)));
                } else {
                    savedExerciseInfo.addExercise(i, SavedExerciseInfo.DEFAULT_VALUE[i - 1][0], SavedExerciseInfo.DEFAULT_VALUE[i - 1][1],
                            SavedExerciseInfo.DEFAULT_VALUE[i - 1][2], SavedExerciseInfo.DEFAULT_VALUE[i - 1][3],
                            SavedExerciseInfo.DEFAULT_VALUE[i - 1][4], SavedExerciseInfo.DEFAULT_VALUE[i - 1][5]);
                }
            }
        }

        // The LocalBroadcastManager delivers this only inside the app process; savedExerciseInfo
        // goes in as an extra.
        Intent intent = new Intent("no.nordicsemi.android.BROADCAST_GETSHAREDDATA");
        intent.putExtra("savedExerciseInfo", savedExerciseInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Writes the current device and exercise settings back in the same layout getSharedData reads,
     * chosen by the same major-version test.
     */
    private void setSharedData() {
        sharePreManger = SharePreManger.getInstance(this.getApplicationContext());

        // Each entry writes to the same "device" and "option" keys, so after the loop only the
        // last entry's values are stored.
        for (int i = 0; i < savedDeviceInfos.size(); i++) {
            sharePreManger.setString("device", savedDeviceInfos.get(i).getDeviceAddress());
            sharePreManger.setString("option", savedDeviceInfos.get(i).getOptionstoString(savedDeviceInfos.get(i).getOptions()));
        }


        if (Integer.parseInt(versionName.split("\\.")[0]) == 1) {
            sharePreManger.setString("EXERCISE_SET_COUNT", String.valueOf(savedExerciseInfo.getExercise_set_count()));
            sharePreManger.setString("EXERCISE_COUNTING_TIME", String.valueOf(savedExerciseInfo.getExercise_counting_time()));
            List<Map<String, Integer>> exerciseCountPercentList = savedExerciseInfo.getExerciseCountPercent();
            int number = 0, count = 0, percent = 0;
            // Each map supplies its own slot number under "number", so the keys are
            // "NUM_EXERCISE_SET_COUNT_" plus that number, not plus the list index.
            for (int i = 0; i < exerciseCountPercentList.size(); i++) {
                number = exerciseCountPercentList.get(i).get("number");
                count = exerciseCountPercentList.get(i).get("count");
                percent = exerciseCountPercentList.get(i).get("percent");

                sharePreManger.setString("NUM_EXERCISE_SET_COUNT_" + number, String.valueOf(count));
                sharePreManger.setString("NUM_EXERCISE_SET_PERCENT_" + number, String.valueOf(percent));
            }
        } else {
            List<Map<String, Integer>> exerciseTypeList = savedExerciseInfo.getExerciseType();
            int number = 0, setCount = 0, countTime = 0, totalSet = 0, standardPercent = 0, breaktimeCount = 0, breaktimeSet = 0;
            // Each map holds the six values under the key prefixes themselves, plus "number" for
            // the type slot that ends each key.
            for (int i = 0; i < exerciseTypeList.size(); i++) {
                number = exerciseTypeList.get(i).get("number");
                setCount = exerciseTypeList.get(i).get("PARAM_SET_COUNT_");
                countTime = exerciseTypeList.get(i).get("PARAM_COUNT_TIME_");
                totalSet = exerciseTypeList.get(i).get("PARAM_TOTAL_SET_");
                standardPercent = exerciseTypeList.get(i).get("PARAM_STANDARD_PERCENT_");
                breaktimeCount = exerciseTypeList.get(i).get("PARAM_BREAKTIME_COUNT_");
                breaktimeSet = exerciseTypeList.get(i).get("PARAM_BREAKTIME_SET_");

                sharePreManger.setString("PARAM_SET_COUNT_" + number, String.valueOf(setCount));
                sharePreManger.setString("PARAM_COUNT_TIME_" + number, String.valueOf(countTime));
                sharePreManger.setString("PARAM_TOTAL_SET_" + number, String.valueOf(totalSet));
                sharePreManger.setString("PARAM_STANDARD_PERCENT_" + number, String.valueOf(standardPercent));
                sharePreManger.setString("PARAM_BREAKTIME_COUNT_" + number, String.valueOf(breaktimeCount));
                sharePreManger.setString("PARAM_BREAKTIME_SET_" + number, String.valueOf(breaktimeSet));

            }
        }
    }

    /**
     * Writes the flat-layout defaults to preferences and to savedExerciseInfo, whatever the
     * version, then broadcasts the result like getSharedData does.
     */
    private void setExerciseDefault() {
        sharePreManger = SharePreManger.getInstance(this.getApplicationContext());

        for (int i = 0; i < savedDeviceInfos.size(); i++) {
            sharePreManger.setString("device", savedDeviceInfos.get(i).getDeviceAddress());
            sharePreManger.setString("option", savedDeviceInfos.get(i).getOptionstoString(savedDeviceInfos.get(i).getOptions()));
        }

        sharePreManger.setString("EXERCISE_SET_COUNT", String.valueOf(SavedExerciseInfo.EXERCISE_SET_COUNT));
        savedExerciseInfo.setExercise_set_count(SavedExerciseInfo.EXERCISE_SET_COUNT);
        sharePreManger.setString("EXERCISE_COUNTING_TIME", String.valueOf(SavedExerciseInfo.EXERCISE_COUNTING_TIME));
        savedExerciseInfo.setExercise_counting_time(SavedExerciseInfo.EXERCISE_COUNTING_TIME);
        // Resets as many slots as the list holds: slot i+1 takes row i of SETCOUNTPERCENTARRAY and
        // is updated in place, not added.
        for (int i = 0; i < savedExerciseInfo.getExerciseCountPercent().size(); i++) {
            int number = i + 1;
            int count = SavedExerciseInfo.SETCOUNTPERCENTARRAY[i][0];
            int percent = SavedExerciseInfo.SETCOUNTPERCENTARRAY[i][1];
            sharePreManger.setString("NUM_EXERCISE_SET_COUNT_" + number, String.valueOf(count));
            sharePreManger.setString("NUM_EXERCISE_SET_PERCENT_" + number, String.valueOf(percent));
            savedExerciseInfo.updateExerciseCountPercent(number, count, percent);
        }
        Intent intent = new Intent("no.nordicsemi.android.BROADCAST_GETSHAREDDATA");
        intent.putExtra("savedExerciseInfo", savedExerciseInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * readyActivity must have been set through the binder's setListener before values arrive.
     * Values are dropped while isSending is false.
     */
    @Override
    public void onHRValueReceived(BluetoothDevice bluetoothDevice, DataHRS dataHRS) {
        if (isSending.get()) {
            readyActivity.gainHrValue(bluetoothDevice.getAddress(), dataHRS);
        }

    }

    @Override
    public void onHRSensorPositionFound(BluetoothDevice bluetoothDevice, String position) {

    }

    @Override
    public void scannedDevice(BluetoothDevice bluetoothDevice) {

        if (connectStartList.size() == 0)
            connectStartList.add(bluetoothDevice);
        else {
            boolean isEqual = false;
            for (int i = 0; i < connectStartList.size(); i++) {
                if (connectStartList.get(i).getAddress().equals(bluetoothDevice.getAddress())) {

                    isEqual = true;
                }
            }
            if (!isEqual)
                connectStartList.add(bluetoothDevice);
        }

        // Scan results go to the UI only while it asked for scanning. isDisabled is true when any
        // saved device has a pending connect attempt.
        if (isUiScanning.get()) {
            Intent intent = new Intent("no.nordicsemi.android.BROADCAST_SCANNEDDEVICE");
            intent.putExtra("scannedDeviceAddress", bluetoothDevice.getAddress());
            intent.putExtra("scannedDeviceName", bluetoothDevice.getName());
            boolean isDisabled = false;
            for (int i = 0; i < savedDeviceInfos.size(); i++) {
                SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);
                if (savedDeviceInfo.getStatustoString(savedDeviceInfo.getStatus()).equals("connectstart"))
                    isDisabled = true;
            }
            intent.putExtra("isDisabled", isDisabled);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

    }


    /**
     * The client's handle on the service: it sets the listener and UI scanning, selects or resets
     * the saved device, stores preferences and starts auto-connect.
     */
    public class AutoHRSMultiBinder extends LocalBinder {
        public final List<BluetoothDevice> getConnectedDevicesList() {
            return AutoHRSMultiService.this.getConnectedDevices();
        }

        public void setListener(final AutoBleMulticonnectProfileServiceReadyActivity listener) {
            AutoHRSMultiService.this.setReadyActivity(listener);
        }

        /**
         * Only the exact string "true" turns UI scanning on; any other value, "TRUE" included,
         * turns it off.
         */
        public void UiScanning(final String flag) {
            if (flag.equals("true"))
                AutoHRSMultiService.this.setUiScanning(true);
            else AutoHRSMultiService.this.setUiScanning(false);
        }

        /**
         * Replaces the saved device. When exactly one is saved, a disconnect is broadcast for it
         * and it is removed first. The new entry starts with reset status and start time and
         * options 0. It is then written to preferences, so it is the one restored on the next
         * start.
         */
        public void DeviceSelect(final String address) {
            if (savedDeviceInfos.size() - 1 == 0) {
                disConnectDevice(savedDeviceInfos.get(0).getDeviceAddress());
                savedDeviceInfos.remove(0);
            } else if (savedDeviceInfos.size() > 1) {
                int lastIndex = savedDeviceInfos.size() - 1;
                for (int i = 0; i <= lastIndex; i++) {
                    disConnectDevice(savedDeviceInfos.get(i).getDeviceAddress());
                    savedDeviceInfos.remove(0);
                }
            }

            SavedDeviceInfo savedDeviceInfo = new SavedDeviceInfo();
            savedDeviceInfo.setDeviceAddress(address);
            savedDeviceInfo.setConnectStartTimeInit();
            savedDeviceInfo.setStatusInit();
            savedDeviceInfo.setOptions(0);
            savedDeviceInfos.add(savedDeviceInfo);
            setSharedData();
        }

        /**
         * Swaps in the caller's settings object and saves it at once in the layout that fits the
         * current version.
         */
        public void SetPreferences(final SavedExerciseInfo savedExerciseInfo) {
            AutoHRSMultiService.this.savedExerciseInfo = savedExerciseInfo;
            setSharedData();
        }

        /**
         * Asks each saved device to disconnect, then forgets them all in memory and in
         * preferences; the auto-connect loop then has no addresses to match.
         */
        public void ResetDevices() {
            for (int i = 0; i < savedDeviceInfos.size(); i++) {
                disConnectDevice(savedDeviceInfos.get(i).getDeviceAddress());
            }
            savedDeviceInfos.clear();
            sharePreManger = SharePreManger.getInstance(AutoHRSMultiService.this.getApplicationContext());
            sharePreManger.removeString("device");
            sharePreManger.removeString("option");
        }

        public void AutoConnectStart() {
            AutoHRSMultiService.this.autoConnectStart();
        }

        public void isSending(boolean start) {
            isSending.set(start);
        }
    }

    public void setReadyActivity(AutoBleMulticonnectProfileServiceReadyActivity listener) {
        this.readyActivity = listener;
    }


    @Override
    protected BleManager<HRSManagerCallbacks> initializeManager() {
        return new HRSManager(this);
    }

    @Override
    protected AutoBleMulticonnectProfileService.LocalBinder getBinder() {
        return mBinder;
    }

    /**
     * Each request to turn scanning on adds one to uiScanCount, so the next run of
     * AutoConnectRunnable while connected schedules one forced rescan for it.
     */
    public void setUiScanning(boolean setting) {
        isUiScanning.set(setting);

        if (setting) {
            uiScanCount.incrementAndGet();
        }

    }


    /**
     * Registered with the Context (not the local manager) so the notification's disconnect action
     * reaches it; onServiceStopped unregisters it.
     */
    @Override
    protected void onServiceCreated() {
        registerReceiver(mDisconnectActionBroadcastReceiver, new IntentFilter(ACTION_DISCONNECT));
    }

    /**
     * The receiver is unregistered and the auto-connect loop stopped before super runs, so no scan
     * or job keeps working on a stopping service.
     */
    @Override
    protected void onServiceStopped() {
        unregisterReceiver(mDisconnectActionBroadcastReceiver);
        autoConnectStop();
        super.onServiceStopped();
    }

    /**
     * True only when every saved entry is "connected". With no saved devices the loop never clears
     * the flag, so an empty list also counts as fully connected and the runnable only manages UI
     * scanning.
     */
    private boolean isMaxConnected() {
        boolean isConnectedFlag = true;
        for (int i = 0; i < savedDeviceInfos.size(); i++) {
            SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);

            if (!"connected".equals(savedDeviceInfo.getStatustoString(savedDeviceInfo.getStatus())))
                isConnectedFlag = false;
        }

        return isConnectedFlag;
    }



    /**
     * One second per run; it reschedules itself at the end whatever branch it took. It first makes
     * sure Bluetooth is on. Then, while the saved device is not connected, it starts a connect
     * attempt for a scanned match or ends one older than DELAY_CONNECTION_TIME. Once connected, it
     * runs scanning only as the UI asks.
     */
    private Runnable AutoConnectRunnable = new Runnable() {
        @Override
        public void run() {

            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // The prompt is shown when the counter is 0, which then becomes 10 and counts down
                // once per run. So with Bluetooth off it reappears every eleventh run, about every
                // 11 seconds.
                if (bluetoothPermissionCount.get() == 0) {
                    bluetoothPermissionCount.set(10);
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(enableBtIntent);
                } else {
                    bluetoothPermissionCount.decrementAndGet();
                }
            } else {
                bluetoothPermissionCount.set(0);

                if (!isMaxConnected()) {

                    // Every saved entry whose address is among the scanned devices gets a
                    // ConnectJob 50 ms later, and scanning stops. The job, not this loop, sets
                    // status to "connectstart".
                    if (!isConnectStartAtomicBoolean.get()) {
                        for (int i = 0; i < savedDeviceInfos.size(); i++) {
                            for (int j = 0; j < connectStartList.size(); j++) {
                                if (savedDeviceInfos.get(i).getDeviceAddress().equals(connectStartList.get(j).getAddress())) {
                                    isConnectStartAtomicBoolean.set(true);
                                    scanFlag(false, false, false);
                                    connectStart(i, connectStartList.get(j), 50L);
                                }
                            }
                        }
                    }
                    // In the same run that posted a job, no entry is in "connectstart" yet,
                    // because the job has not run; the timeout check only applies on later runs.
                    // For example, a job that ran at t ms is dropped on the first run at or after
                    // t+2000.
                    if (isConnectStartAtomicBoolean.get()) {
                        for (int i = 0; i < savedDeviceInfos.size(); i++) {
                            SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);
                            if ("connectstart".equals(savedDeviceInfo.getStatustoString(savedDeviceInfo.getStatus()))) {
                                if (System.currentTimeMillis() - savedDeviceInfo.getConnectStartTime() >= DELAY_CONNECTION_TIME)
                                {
                                    // An attempt that timed out is undone: scanning restarts from
                                    // scratch, a disconnect is broadcast, and the entry goes back
                                    // to "notConnected", so a later run may try again.
                                    scanFlag(true, true, true);
                                    disConnectDevice(savedDeviceInfo.getDeviceAddress());
                                    isConnectStartAtomicBoolean.set(false);
                                    savedDeviceInfo.setStatus(savedDeviceInfo.getStatustoInt("notConnected"));
                                    savedDeviceInfo.setConnectStartTimeInit();

                                    savedDeviceInfos.set(i, savedDeviceInfo);
                                }
                            }
                        }

                    } else {
                        // No candidate has been found yet, so scanning goes on; it is started only
                        // if it is not already running.
                        scanFlag(true, true, false);
                    }

                } else {


                    // When everything is connected, scanning runs only for the UI. One forced
                    // restart per pending request is scheduled 5 s later, and scanning stops when
                    // the UI is not scanning.
                    if (isUiScanning.get()) {
                        if (uiScanCount.get() > 0) {
                            mScanHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scanFlag(true, true, true);
                                }
                            }, 5000);
                            uiScanCount.decrementAndGet();
                        } else {
                            scanFlag(true, true, false);
                        }
                    } else {
                        scanFlag(false, false, false);
                    }
                }
            }
            mHandler.postDelayed(AutoConnectRunnable, 1000);
        }
    };


    /**
     * Handles the notification's disconnect action for the device carried in the extra, logging it
     * and disconnecting through the binder.
     */
    private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice bluetoothDevice = intent.getParcelableExtra("no.nordicsemi.android.EXTRA_DEVICE");

            mBinder.log(bluetoothDevice, LogContract.Log.Level.INFO,
                    "[Notification] DISCONNECT action pressed");

            mBinder.disconnect(bluetoothDevice);
        }
    };


    /**
     * Counts only when an attempt is pending and this device's entry is in "connectstart". The
     * entry becomes "connected", the pending flag clears and the UI is told. Other connections
     * change no saved state.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        super.onDeviceConnected(bluetoothDevice);
        if (isConnectStartAtomicBoolean.get()) {
            for (int i = 0; i < savedDeviceInfos.size(); i++) {
                SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);
                if (bluetoothDevice.getAddress().equals(savedDeviceInfo.getDeviceAddress())) {
                    if ("connectstart".equals(savedDeviceInfo.getStatustoString(savedDeviceInfo.getStatus()))) {
                        savedDeviceInfo.setConnectStartTimeInit();
                        savedDeviceInfo.setStatus(savedDeviceInfo.getStatustoInt("connected"));
                        savedDeviceInfos.set(i, savedDeviceInfo);

                        isConnectStartAtomicBoolean.set(false);

                        Intent intent = new Intent("no.nordicsemi.android.BROADCAST_CONNECTEDDEVICE");
                        intent.putExtra("deviceAddress", bluetoothDevice.getAddress());
                        intent.putExtra("deviceName", bluetoothDevice.getName());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Status changes go through DisconnectJob on the disconnect handler. While an attempt is
     * pending, only the entry still in "connectstart" is handled, and the pending flag is cleared.
     * Otherwise every saved entry with this address is reset.
     */
    @Override
    public void onDeviceDisconnected(final BluetoothDevice bluetoothDevice) {
        super.onDeviceDisconnected(bluetoothDevice);


        if (isConnectStartAtomicBoolean.get()) {
            for (int i = 0; i < savedDeviceInfos.size(); i++) {
                SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);
                if (bluetoothDevice.getAddress().equals(savedDeviceInfo.getDeviceAddress())) {
                    if ("connectstart".equals(savedDeviceInfo.getStatustoString(savedDeviceInfo.getStatus()))) {
                        isConnectStartAtomicBoolean.set(false);
                        mDisconnectHandler.postDelayed(new DisconnectJob(i, savedDeviceInfo, this, bluetoothDevice.getAddress(), bluetoothDevice.getName()), 0);
                    }
                }
            }

        } else {
            for (int i = 0; i < savedDeviceInfos.size(); i++) {
                SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);
                if (bluetoothDevice.getAddress().equals(savedDeviceInfo.getDeviceAddress())) {
                    mDisconnectHandler.postDelayed(new DisconnectJob(i, savedDeviceInfo, this, bluetoothDevice.getAddress(), bluetoothDevice.getName()), 0);
                }
            }
        }
    }


    /**
     * The service does not disconnect here itself. It broadcasts the address, and whatever
     * receives BROADCAST_DISCONNECTDEVICE does the disconnect.
     */
    public void disConnectDevice(final String address) {

        Intent intent = new Intent("no.nordicsemi.android.BROADCAST_DISCONNECTDEVICE");
        intent.putExtra("deviceAddress", address);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Only autoRestart is kept; scanTime is not stored here.
     */
    private void setScanner(int scanTime, boolean autoRestart) {

        isAutoRestart = autoRestart;
    }

    /**
     * Called once, from scanFlag, while customScanner is null. The current isAutoRestart and
     * SCAN_TIME are fixed at creation, and the scanner filters for the heart-rate service UUID.
     */
    private void createScanner(int scanTime) {
        customScanner = CustomScanner.getInstance((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE), HRSManager.HR_SERVICE_UUID, scanTime, this, isAutoRestart);
        customScanner.startScan();
    }

    /**
     * accurateScan wins and always restarts scanning; flag alone starts it only if it is idle;
     * with neither set, scanning stops. The scanner is created first if needed, so customScanner
     * is never null below.
     */
    private void scanFlag(boolean flag, boolean setScan, boolean accurateScan) {

        setScanner(SCAN_TIME, setScan);

        if (null == customScanner) createScanner(SCAN_TIME);

        if (accurateScan) {
            customScanner.stopScan();
            customScanner.startScan();
        } else if (flag) {
            if (!customScanner.isScanning()) {
                customScanner.startScan();
            }
        } else {
            customScanner.stopScan();
        }
    }

    /**
     * Broadcasts the address being connected together with flag.
     */
    private void connectDevice(String address, boolean flag) {
        Intent intent = new Intent("no.nordicsemi.android.BROADCAST_CONNECTINGDEVICE");
        intent.putExtra("ConnectingDevice", address);
        intent.putExtra("flag", flag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Posts a ConnectJob with slot index i, which the job uses to look up the saved entry.
     */
    private void connectStart(int i, BluetoothDevice savedBluetoothDevice, long delay) {

        mConnectHandler.postDelayed(new ConnectJob(i, this, savedBluetoothDevice), delay);

    }

    /**
     * Status 1 empties the candidate list, so only devices found after it can start a connect
     * attempt; a UI that is scanning is told to refresh its list.
     */
    @Override
    public void alertScanStatus(int status) {
        if (status == 1) {
            connectStartList.clear();
            if (isUiScanning.get()) {
                Intent intent = new Intent("no.nordicsemi.android.BROADCAST_SCANREFRESH");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    /**
     * Resets a saved entry to "notConnected" after a disconnect and tells the UI. Because it runs
     * on mDisconnectHandler, the change lands after the callback returns, and the next
     * AutoConnectRunnable run then scans again.
     */
    private class  DisconnectJob implements Runnable {
        private int i;
        private SavedDeviceInfo savedDeviceInfo;
        private AutoHRSMultiService autoHRSMultiService;
        private String address;
        private String name;
        /**
         * Address and name are copied from the device when the callback runs; i is the entry's
         * position in savedDeviceInfos at that time.
         */
        public DisconnectJob(int i,  SavedDeviceInfo savedDeviceInfo, AutoHRSMultiService autoHRSMultiService, String address, String name) {
            this.i = i;
            this.savedDeviceInfo =savedDeviceInfo;
            this.autoHRSMultiService = autoHRSMultiService;
            this.address = address;
            this.name = name;
        }

        @Override
        public void run() {
            savedDeviceInfo.setConnectStartTimeInit();
            savedDeviceInfo.setStatus(savedDeviceInfo.getStatustoInt("notConnected"));
            savedDeviceInfos.set(i, savedDeviceInfo);
            Intent intent = new Intent("no.nordicsemi.android.BROADCAST_DISCONNECTEDDEVICE");
            intent.putExtra("deviceAddress", address);
            intent.putExtra("deviceName", name);
            LocalBroadcastManager.getInstance(autoHRSMultiService).sendBroadcast(intent);
        }
    }


    /**
     * Starts one connect attempt: it broadcasts the device with its saved options, then marks the
     * entry "connectstart" with the current time, which AutoConnectRunnable measures the 2000 ms
     * timeout from.
     */
    private class ConnectJob implements Runnable {
        private int i;
        private AutoHRSMultiService autoHRSMultiService;
        private final BluetoothDevice bluetoothDevice;

        public ConnectJob(int i, AutoHRSMultiService autoHRSMultiService, BluetoothDevice savedBluetoothDevice) {
            this.i = i;
            this.autoHRSMultiService = autoHRSMultiService;
            this.bluetoothDevice = savedBluetoothDevice;
        }

        @Override
        public void run() {
            Intent intent = new Intent("no.nordicsemi.android.BROADCAST_CONNECTDEVICE");
            intent.putExtra("bluetoothDevice", bluetoothDevice);
            intent.putExtra("options", savedDeviceInfos.get(i).getOptionstoString(savedDeviceInfos.get(i).getOptions()));
            LocalBroadcastManager.getInstance(autoHRSMultiService).sendBroadcast(intent);

            SavedDeviceInfo savedDeviceInfo = savedDeviceInfos.get(i);
            savedDeviceInfo.setConnectStartTime(System.currentTimeMillis());
            savedDeviceInfo.setStatus(savedDeviceInfos.get(i).getStatustoInt("connectstart"));
            savedDeviceInfos.set(i, savedDeviceInfo);
            // Clearing the candidates means the same scan result cannot start a second attempt
            // once this one ends.
            connectStartList.clear();

        }
    }


}
