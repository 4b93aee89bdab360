/*
 * Runs the app's main screen on top of a BLE multi-connection service. A left container swaps
 * between a Bluetooth scan/connect fragment and an exercise fragment, and a right side menu whose
 * button names feed changeFragment. Sensor readings arrive through gainHrValue, which depends on
 * the selected button. Under "calibartionButton" it records a minimum and maximum while
 * calibrationRunnable counts a power-up and a power-down phase; under a "step" button it counts
 * repetitions by timing how long readings stay at or above a standard value derived from that
 * calibration. Connection callbacks keep connectedDeviceList, isConnected and the side menu in
 * step, and initFunction clears the counters on connect, disconnect and pause. The binder arrives
 * asynchronously, so work that needs it earlier retries on a one-second Handler delay.
 */
package com.norvorio.exercise.exerciseapp;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.AutoBleMulticonnectProfileServiceReadyActivity;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedDeviceInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.AutoHRSMultiService;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.DataHRS;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSManager;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.multiconnect.AutoBleMulticonnectProfileService;
import com.norvorio.exercise.exerciseapp.view.BluetoothConnect;
import com.norvorio.exercise.exerciseapp.view.BluetoothConnectUp1;
import com.norvorio.exercise.exerciseapp.view.BreakTimeDialogFragment;
import com.norvorio.exercise.exerciseapp.view.ExerciseFragment;
import com.norvorio.exercise.exerciseapp.view.ExerciseFragmentUp1;
import com.norvorio.exercise.exerciseapp.view.SettingDialogFragment;
import com.norvorio.exercise.exerciseapp.view.SideMenuFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers itself as the binder's listener in onServiceBinded, so the service's scan, connection
 * and reading callbacks below all land on this activity.
 */
public class UiTestActivity  extends AutoBleMulticonnectProfileServiceReadyActivity<AutoHRSMultiService.AutoHRSMultiBinder> {
    private String TAG = "UiTestActivity";
    // integrate
    private final int MAX_CONNECTION_NUMBER = 1;
    /**
     * Request codes for single permissions; the batch request in checkAndRequestPermissions uses
     * only REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    public final int MY_PERMISSINO_READ_EXTERNAL_STORAGE = 1;
    public final int MY_PERMISSINO_WRITE_EXTERNAL_STORAGE = 2;
    public final int MY_PERMISSINO_ACCESS_FINE_LOCATION = 3;
    public final int MY_PERMISSINO_ACCESS_COARSE_LOCATION = 4;
    public final int MY_PERMISSINO_BLUETOOTH_ADMIN = 5;
    public final int MY_PERMISSINO_BLUETOOTH = 6;
    public final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;
    /**
     * Every entry is checked on Android M and later, and only the ones not yet granted are
     * requested together.
     */
    public final String[] MY_PERMISSION_LIST = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH
    };
    private final String LOCAL_BROADCAST_MESSAGE = "com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE";
    private final String LOCAL_BROADCAST_WHAT = "com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT";

    /**
     * Lowest reading seen since the last reset. The 10000 start value sits above MAX_SENSOR_VALUE,
     * so the first reading always replaces it.
     */
    private BroadcastReceiver mReceiver = null;
    private SoundPool soundPool;
    private int beep_do=0, endAudio=0;
    // Data
    private ArrayList<SavedDeviceInfo> connectedDeviceList = new ArrayList<>();
    /**
     * Runs calibrationRunnable once per SECOND; removeCallbacks on this handler is what stops a
     * calibration in progress.
     */
    public Handler timerHandler = new Handler();
    public Handler autoConnectStartHandler = new Handler();
    private SettingDialogFragment settingDialogFragment;
    // Calibration
    public int calibrationMinValue, calibrationMaxValue;
    /**
     * Number of power-up/power-down cycles per calibration; calibrationMode(true) loads it into
     * calibrationCounter.
     */
    private final int CALIBRATION_COUNT = 1;
    private final int CALIBRATION_POWER_UP_TIMER = 5;
    private final int CALIBRATION_POWER_DOWN_TIMER = 3;
    /**
     * Remaining calibration cycles. The start value only matters until calibrationMode(true)
     * overwrites it with CALIBRATION_COUNT.
     */
    public int calibrationCounter = 3;
    public int calibrationStage = 0; // 0:reset, 1:power up, 2:power down, 3:stop
    public int calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;
    public int calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
    /**
     * Range kept from the last completed calibration. calibrationMode(false) restores it when
     * non-zero, so an aborted recalibration falls back to the previous result. initFunction does
     * not clear it.
     */
    public int calibrationMinValueTemp = 0, calibrationMaxValueTemp = 0;
    public boolean calibrationOnOff = false;
    public boolean isCalibrationDone = false;
    /**
     * Armed by calibrationMode(true) and cleared when the first strong reading starts the timer,
     * so calibrationRunnable is posted only once per calibration.
     */
    private boolean isCalibrationStartFlag = false;

    // Exercise
    private int viewStage =0;
    /**
     * Hold timing in milliseconds. exerciseLastTime is 0 while no hold is in progress;
     * exerciseAccumulateTime keeps adding across dips below the standard until a repetition
     * completes.
     */
    private long exerciseLastTime = 0, exerciseAccumulateTime = 0;
    /**
     * Total repetitions finished in the current step across all sets; set and in-set counts are
     * derived from it by division and remainder.
     */
    private int exerciseCounter = 0;
    private final int SECOND = 1000;
    /**
     * Exercise programs per step, delivered by getSharedData; checkStatus reads the step's
     * parameters from it, so it must be set before a step button is used after calibration.
     */
    private SavedExerciseInfo savedExerciseInfo=null;
    private int exerciseTotalSet = 0;
    /**
     * Accumulated time at the last one-second beep; resetting it to 0 restarts the beep rhythm for
     * the next repetition.
     */
    private long exerciseSecondGap = 0;
    /**
     * Raw reading a hold must reach. 9999 keeps it out of reach, above MAX_SENSOR_VALUE, so no
     * repetition is counted before a step is set up or after all sets are done.
     */
    private int exerciseStandardValue = 0;
    private int device_min_value = 10000;
    private AutoHRSMultiService.AutoHRSMultiBinder binder=null;

    // etc
    private final AtomicBoolean isOnPause = new AtomicBoolean(false);
    /**
     * Time of the last back press in milliseconds, or 0 before the first one.
     */
    private long exitCount = 0;
    private final int EXIT_LIMIT_SECOND = 3;

    /**
     * Fragments are created once and reused on every replace, so the casts to BluetoothConnect and
     * ExerciseFragment elsewhere always reach these same instances.
     */
    private android.app.Fragment bluetoothConnetFragment = new BluetoothConnect();
    private android.support.v4.app.Fragment bluetoothConnetFragmentUp1 = new BluetoothConnectUp1();
    private android.app.Fragment exerciseFragmentFragment = new ExerciseFragment();
    private android.support.v4.app.Fragment exerciseFragmentFragmentUp1 = new ExerciseFragmentUp1();

    /**
     * True between a completed connection and the next disconnect or pause; checkStatus picks the
     * Bluetooth screen's status from it.
     */
    private AtomicBoolean isConnected = new AtomicBoolean();
    /**
     * Name of the last side-menu button passed to changeFragment. gainHrValue, BallChangeRunnable
     * and checkStatus branch on it; it is first set by the changeFragment call in setEnv.
     */
    private AtomicReference<String> selectedButtonString = new AtomicReference<>();
    /**
     * Top of the sensor scale that devicePercent is measured against.
     */
    public final int MAX_SENSOR_VALUE = 940;
    public final int MAX_PERCENT = 100;
    public int exerciseSetCount = 0, exerciseCountTime = 0;
    /**
     * Target level for a step on the 0..MAX_PERCENT scale. Multiplied by one bucket of the
     * calibration range, it gives exerciseStandardValue.
     */
    public double exerciseStandardPercent = 0.0;
    public int exerciseNowSetCount = 0;
    public boolean isBreakTimeFlag = false;
    public Handler ballChangeHandler = new Handler();
    public Handler breakTimeHandler = new Handler();
    private BreakTimeDialogFragment breakTimeDialogFragment;
    /**
     * Break countdown length in seconds.
     */
    public final int BREAK_TIME_SECOND = 4;

    /**
     * Reading as a share of the calibrated range, shown by the ball in step mode.
     */
    public int caliPercent;
    /**
     * Reading as a share of the span above device_min_value, shown by the ball in calibration
     * mode.
     */
    public int devicePercent;

    /**
     * Counts down in BreakTimeRunnable; it must be above zero before the first run.
     */
    public int remainBreakTimeSecond = 0;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // Forces the Korean locale into the base context's configuration before setEnv inflates
        // the layout, so resources resolve in Korean whatever the device language.
        Locale locale =  Locale.KOREAN;
        Configuration newConfig = this.getBaseContext().getResources().getConfiguration();
        newConfig.locale = locale;
        this.getBaseContext().getResources().updateConfiguration(newConfig, null);
        setEnv();
    }

    /**
     * Retries every SECOND until onServiceBinded has stored the binder, then calls
     * AutoConnectStart once and stops reposting.
     */
    private Runnable AutoConnectStartRunnable = new Runnable() {
        @Override
        public void run() {
            if(binder!=null){
                binder.AutoConnectStart();
            }else{
                autoConnectStartHandler.postDelayed(AutoConnectStartRunnable, SECOND);
            }
        }
    };
    /**
     * One tick per SECOND. It runs CALIBRATION_POWER_UP_TIMER ticks with a beep each, then
     * CALIBRATION_POWER_DOWN_TIMER silent ticks, then an end tick that plays endAudio and uses up
     * one cycle. With the counts 5, 3 and 1 that is 9 ticks. The power-up bar shows 0, 20, 40, 60,
     * 80 and the power-down bar shows 0, 33, 66. The min/max are collected by gainHrValue
     * meanwhile, not here.
     */
    public Runnable calibrationRunnable = new Runnable() {
        @Override
        public void run() {
            if (calibrationCounter > 0) {
                if (calibrationPowerUpTimer > 0) {
                    calibrationStage = 1;
                    // Elapsed power-up seconds times 20, because the phase has five ticks: a timer
                    // of 5 gives 0 and a timer of 1 gives 80.
                    final int remainPercent = (CALIBRATION_POWER_UP_TIMER - calibrationPowerUpTimer) * 20;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(true, remainPercent, calibrationPowerUpTimer, true, "최대한 힘을 주세요.");
                        }
                    });
                    // Decremented after the UI post is queued. The Runnable reads the field
                    // itself, so the remaining count it shows can already be the decremented
                    // value.
                    calibrationPowerUpTimer--;
                    soundPool.play(beep_do, 1, 1, 0, 0, 1);
                } else if (calibrationPowerDownTimer > 0) {
                    calibrationStage = 2;
                    // Elapsed power-down seconds times 33, with three ticks: 3 gives 0, 2 gives 33
                    // and 1 gives 66.
                    final int remainPercent = (CALIBRATION_POWER_DOWN_TIMER - calibrationPowerDownTimer) * 33;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(true, remainPercent, calibrationPowerDownTimer, true, "힘을 빼세요.");
                        }
                    });
                    calibrationPowerDownTimer--;
                } else {
                    soundPool.play(endAudio, 1, 1, 0, 0, 1);
                    calibrationStage = 3;
                    // Timers are reloaded so a further cycle, if calibrationCounter allows one,
                    // starts from a full power-up phase.
                    calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;
                    calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
                    calibrationCounter--;
                    if (calibrationCounter == 0) {
                        // Marks the calibration complete, enables the exercise buttons and copies
                        // the range into the temp fields. The calibrationMode(false) below
                        // restores from those fields, so it keeps this new range and does not fall
                        // back.
                        isCalibrationDone = true;
                        calibrationFlag(true);
                        exerciseEnable();
                        calibrationOnOff = false;
                        calibrationMinValueTemp = calibrationMinValue;
                        calibrationMaxValueTemp = calibrationMaxValue;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(true, 0, 0, true, "근력 측정 완료");
                            }
                        });
                        calibrationMode(false);
                        // Returns without reposting, which ends the timer chain; in every other
                        // branch the tick reposts itself.
                        return;
                    }
                }
                timerHandler.postDelayed(calibrationRunnable, SECOND);
            }
        }
    };

    /**
     * Posted after each reading. It moves the ball to devicePercent during calibration and to
     * caliPercent in step mode; it does nothing for other buttons.
     */
    private Runnable BallChangeRunnable = new Runnable() {
        @Override
        public void run() {

            if(selectedButtonString.get().equals("calibartionButton")) {
                ((ExerciseFragment) exerciseFragmentFragment).ballChange(devicePercent);
            }else if(selectedButtonString.get().startsWith("step")) {
                ((ExerciseFragment) exerciseFragmentFragment).ballChange(caliPercent);
            }
        }
    };

    /**
     * Counts remainBreakTimeSecond down once per SECOND and updates the dialog's set label and
     * number. At zero it dismisses the dialog and calls endBreakTime instead of reposting. From
     * BREAK_TIME_SECOND it shows 3, 2, 1, 0.
     */
    private Runnable BreakTimeRunnable = new Runnable() {
        @Override
        public void run() {
            remainBreakTimeSecond--;
            breakTimeDialogFragment.setBreakTimeTop(exerciseNowSetCount+"/"+exerciseSetCount+"\n쉬는 시간 입니다. 힘을 빼주세요");
            breakTimeDialogFragment.setBreakTimeMiddle(""+remainBreakTimeSecond);
            if(remainBreakTimeSecond!=0){
                breakTimeHandler.postDelayed(BreakTimeRunnable, SECOND);
            }else{
                breakTimeDialogFragment.dismiss();
                endBreakTime();
            }
        }
    };

    private Runnable BluetoothConnectionStart = new Runnable() {
        @Override
        public void run() {
        }
    };
    // service close
    @Override
    protected void onServiceUnbinded() {
        // Stops the service once unbound, so it does not keep running without this activity.
        stopService(new Intent(this, getServiceClass()));
    }
    // Binded listener
    @Override
    protected void onServiceBinded(AutoHRSMultiService.AutoHRSMultiBinder binder) {
        // Stored before anything else, because AutoConnectStartRunnable, scanUiFlag, deviceSelect
        // and setSavedExerciseInfo all use this field.
        this.binder = binder;
        this.binder.setListener(this);
    }

    // Scan result device

    @Override
    protected void scanRefresh() {
        ((BluetoothConnect)bluetoothConnetFragment).scanRefresh();
    }
    // Receive sensor value
    @Override
    public void gainHrValue(String address,  DataHRS hrData){
        // The reading goes to both modes: device_min_value and devicePercent are updated for every
        // button, and only calibration or step buttons use it further.
        int bpmValue = hrData.getValue();
        // (last preprocessing result 940 ~ 0) device percent
        if(device_min_value>bpmValue){
            device_min_value = bpmValue;
        }
        // Scales the reading into 0..MAX_PERCENT+1 buckets above the lowest value seen since the
        // last reset. The divisor is an integer step of at least 1, also for a minimum of 840 or
        // more. A reading of 500 with minimum 300 gives (500-300)/(640/101=6) = 33.
        devicePercent = (bpmValue-device_min_value)/Math.max(1, (MAX_SENSOR_VALUE-device_min_value)/(MAX_PERCENT+1));
        if(selectedButtonString.get().equals("calibartionButton")) {
            if(calibrationOnOff) {
                // start calibration
                if(isCalibrationStartFlag && bpmValue>(device_min_value+100)) {
                    // Cleared first so later readings above the threshold do not post
                    // calibrationRunnable again. The timer starts only once a reading rises more
                    // than 100 above the lowest value seen.
                    isCalibrationStartFlag = false;
                    timerHandler.postDelayed(calibrationRunnable, 0);
                }

                // calibration sensor value before real sensor value
                if (calibrationMinValue > bpmValue) {
                    calibrationMinValue = bpmValue;
                }
                if (calibrationMaxValue < bpmValue) {
                    calibrationMaxValue = bpmValue;
                }

                // ball location change
                ballChangeHandler.postDelayed(BallChangeRunnable, 0);
            }
            // if not calibration mode
        }else if(selectedButtonString.get().startsWith("step")) {
            // exercise step setting
            if(isCalibrationDone) {
                // A reading at or above the standard counts as holding. Time adds up across
                // readings until it reaches exerciseCountTime seconds, and each such span is one
                // repetition.
                if (exerciseStandardValue <= bpmValue) {
                    // first check
                    if (0L == exerciseLastTime) {
                        // First reading of a hold only sets the start time; time is added from the
                        // next reading on.
                        exerciseLastTime = System.currentTimeMillis();
                    } else {
                        exerciseAccumulateTime += System.currentTimeMillis() - exerciseLastTime;
                        exerciseLastTime = System.currentTimeMillis();
                        // if exercise finished
                        if ((int) (exerciseAccumulateTime / SECOND) >= exerciseCountTime) {
                            // One repetition is done: play the end sound, count it and clear the
                            // hold timing so the next repetition starts from zero.
                            exerciseSecondGap = 0;
                            soundPool.play(endAudio, 1, 1, 0, 0, 1);
                            exerciseCounter++;
                            exerciseLastTime = 0;
                            exerciseAccumulateTime = 0;
                            // The set number and in-set count come from exerciseCounter: with
                            // exerciseSetCount 10 and exerciseCounter 13, the UI shows set 1 and
                            // count 3.
                            int nowSetCount = (exerciseCounter / exerciseSetCount);
                            // go next set
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(false, 100, 0,false, "");
                                    ((ExerciseFragment) exerciseFragmentFragment).setCount(exerciseSetCount, (exerciseCounter % exerciseSetCount));
                                    ((ExerciseFragment) exerciseFragmentFragment).setSet(exerciseTotalSet, (exerciseCounter / exerciseSetCount));
                                }
                            });

                            // With exerciseTotalSet 3 and exerciseSetCount 10, the step ends at
                            // the 30th repetition. The standard is then pushed to 9999 so later
                            // readings never count.
                            if (exerciseCounter >= (exerciseTotalSet * exerciseSetCount)) {
                                exerciseStandardValue = 9999;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(false, 100, 0,true, "운동 끝");
                                    }
                                });
                            }
                        } else {
                            // beep every second
                            if ((exerciseAccumulateTime - exerciseSecondGap) >= SECOND) {
                                // Beeps once for each full second of hold time since the last
                                // beep, measured on accumulated time, not on the wall clock.
                                exerciseSecondGap = exerciseAccumulateTime;
                                soundPool.play(beep_do, 1, 1, 0, 0, 1);
                            }
                            // The whole seconds held are divided by the target before scaling:
                            // 2500 ms against a 5-second target gives 2/5*100 = 40, and the
                            // remaining time shows as 5-2 = 3.
                            final int timePercent = (int) (((double) (exerciseAccumulateTime / SECOND) / exerciseCountTime) * 100);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(false, timePercent, (exerciseCountTime - (int) (exerciseAccumulateTime / SECOND)) ,false, "");
                                }
                            });
                        }
                    }
                } else {
                    // if real sensor value below standard value
                    if (0L != exerciseLastTime) {
                        // Dropping below the standard adds the time since the last reading and
                        // then pauses timing. exerciseAccumulateTime is kept, so the hold resumes
                        // from there on the next strong reading.
                        exerciseAccumulateTime += System.currentTimeMillis() - exerciseLastTime;
                    }
                    exerciseLastTime = 0;
                }
                // Position of the reading in the calibrated range, split into MAX_PERCENT+1
                // buckets. With min 200 and max 807, one bucket is 607/101 ≈ 6.01, so a reading of
                // 500 gives 300/6.01 ≈ 49.
                caliPercent = (int)(((double)(bpmValue-calibrationMinValue))/((double)(calibrationMaxValue-calibrationMinValue)/(MAX_PERCENT+1)));
                // ball location change
                ballChangeHandler.postDelayed(BallChangeRunnable, 0);
            }
        }
    }

    @Override
    protected int getAboutTextId() {
        // No about text for this screen.
        return 0;
    }

    @Override
    protected Class<? extends AutoBleMulticonnectProfileService> getServiceClass() {
        // The base class binds and starts this service; onServiceUnbinded stops the same class.
        return AutoHRSMultiService.class;
    }

    @Override
    protected void getHrValue(String address, int hurtRate) {

    }

    @Override
    protected void scannedDevice(String deviceAddress, String deviceName,  boolean isDisabled) {
        ((BluetoothConnect)bluetoothConnetFragment).scanResult(deviceAddress, deviceName);
    }

    @Override
    protected void getSharedData(SavedExerciseInfo uiSharedData) {
        // Keeps the exercise programs that checkStatus reads per step and that
        // setSavedExerciseInfo writes back through the binder.
        savedExerciseInfo = uiSharedData;
    }

    public void setConnectedDeviceList(ArrayList<SavedDeviceInfo> connectedDeviceList) {
        this.connectedDeviceList = connectedDeviceList;
    }

    // get connect button
    @Override
    protected void setConnectDevice(BluetoothDevice megaDevice, String deviceName) {
        // Set when the address is already listed. A second connect request for a device that is
        // already connecting or connected then does nothing.
        boolean checkFlag = false;
        // duplicate device check
        for(int i=0; i<connectedDeviceList.size(); i++){
            if(connectedDeviceList.get(i).getDeviceAddress().equals(megaDevice.getAddress())){
                checkFlag  = true;
            }
        }
        if(!checkFlag) {
            // The entry is added before onDeviceSelected, so the setConnectedDevice callback finds
            // it and can change its status to "connected".
            SavedDeviceInfo tempDevice = new SavedDeviceInfo();

            tempDevice.setDeviceAddress(megaDevice.getAddress());
            tempDevice.setStatus(tempDevice.getStatustoInt("connectstart"));
            connectedDeviceList.add(tempDevice);
            onDeviceSelected(megaDevice, megaDevice.getName(), deviceName);
            ((BluetoothConnect)bluetoothConnetFragment).connectingDevice(megaDevice.getAddress(), megaDevice.getName());
        }
    }

    public void deviceSelect(String address){
        // Needs the binder, so it must not be called before onServiceBinded.
        binder.DeviceSelect(address);
    }
    @Override
    protected void setConnectingDevice(String deviceAddress, boolean isConnected) {

    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    // Connected device process
    @Override
    protected void setConnectedDevice(String deviceAddress, String deviceName) {
        // The order matters: scanning is turned off, calibration and exercise state are cleared by
        // initFunction, and then the side menu is updated. Each newly connected device therefore
        // needs a fresh calibration before any step is enabled.
        scanUiFlag(false);
        initFunction();
        calibartionBlinkStart();
        // Update exercise, Calibration, Help
        ((BluetoothConnect)bluetoothConnetFragment).connectedResult(deviceAddress);
        isConnected.set(true);
        calibrationButtonEnable(true);
        sideMenuConnectSet(true);
        // Resets the side menu's calibration indicator to match isCalibrationDone, which
        // initFunction has just cleared.
        calibrationFlag(false);
        sideMenuClickOff();
        for(int i=0; i<connectedDeviceList.size(); i++){
            SavedDeviceInfo tempDevice = connectedDeviceList.get(i);
            if(deviceAddress.equals(tempDevice.getDeviceAddress())){
                // Updates the entry added by setConnectDevice; an address that is not listed is
                // left alone.
                tempDevice.setStatus(tempDevice.getStatustoInt("connected"));
                connectedDeviceList.set(i, tempDevice);
            }
        }
    }

    // Disconnected device process
    @Override
    protected void setDisconnectDevice(String deviceAddress) {
        // Resetting the minimum makes the next device's percentages start again from its own
        // lowest reading.
        device_min_value = 10000;
        // Asks the base class to disconnect, then drops the entry and returns the UI to scan mode
        // without waiting for the disconnected callback.
        disconnectDevice(deviceAddress);
        for(int i=0; i<connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(deviceAddress)) {
                connectedDeviceList.remove(i);
            }
        }
        calibrationFlag(false);
        sideMenuClickOff();
        bluetoothButtonClicked();
        scanUiFlag(true);
    }


    @Override
    protected void setDisconnectedDevice(String deviceAddress, String deviceName) {

        // The teardown runs only for an address that is still in connectedDeviceList. An address
        // that setDisconnectDevice has already removed only resets device_min_value here.
        device_min_value = 10000;
        for(int i=0; i<connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(deviceAddress)) {
                connectedDeviceList.remove(i);
                scanUiFlag(true);
                ((BluetoothConnect)bluetoothConnetFragment).disconnectedDevice(deviceAddress);
                // The settings dialog is dismissed only while it is visible, so a dialog created
                // earlier but closed is left untouched.
                if (settingDialogFragment != null) {
                    if (settingDialogFragment.isVisible()) {
                        settingDialogFragment.dismiss();
                    }
                }
                ((BluetoothConnect)bluetoothConnetFragment).removeAll();
                isConnected.set(false);
                calibartionBlinkEnd();
                sideMenuConnectSet(false);
                calibrationButtonEnable(false);
                exerciseDisable();
                calibrationFlag(false);
                sideMenuClickOff();
                // Returns to the Bluetooth screen before initFunction clears calibration and
                // exercise state.
                changeFragment("bluetoothButton");
                initFunction();
            }
        }
    }


    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        // Only forwards to the base class; list and UI cleanup happen in the disconnected
        // callbacks.
        super.onDeviceDisconnecting(device);

    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // Same teardown as setDisconnectedDevice, minus the settings dialog and the calibration
        // flag. It also runs only for a listed address.
        device_min_value = 10000;
        for(int i=0; i<connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(device.getAddress())) {
                connectedDeviceList.remove(i);
                scanUiFlag(true);
                ((BluetoothConnect)bluetoothConnetFragment).disconnectedDevice(device.getAddress());
                isConnected.set(false);
                calibartionBlinkEnd();
                sideMenuConnectSet(false);
                calibrationButtonEnable(false);
                exerciseDisable();
                sideMenuClickOff();
                changeFragment("bluetoothButton");
                initFunction();
            }
        }
    }



    @Override
    protected UUID getFilterUUID() {
        // Scans are filtered to devices advertising this service UUID.
        return HRSManager.HR_SERVICE_UUID;
    }

    // ui method
    public void sideMenuClickListener(String buttonName){
        // Entry point for side-menu button names.
        changeFragment(buttonName);
    }

    /**
     * Records the button name first, so the checkStatus call inside this method,
     * BallChangeRunnable and gainHrValue all see the new mode. It then stops any running
     * calibration. When the fitting fragment is already shown, it calls checkStatus directly;
     * otherwise it replaces the left container.
     */
    private void changeFragment(String buttonName){
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container_left);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        selectedButtonString.set(buttonName);
        // Leaving any screen, including a switch between calibration and a step, cancels the
        // calibration timer and restores the last completed range.
        calibrationMode(false);
        if(buttonName.equals("bluetoothButton")){
            scanUiFlag(true);
            bluetoothButtonClicked();
            if(fragment instanceof BluetoothConnect){
                checkStatus("BluetoothConnect");
            }else{
                fragmentTransaction.replace(R.id.fragment_container_left,bluetoothConnetFragment);
                fragmentTransaction.commit();
            }
        }else if(buttonName.startsWith("step")){
            scanUiFlag(false);
            if(fragment instanceof ExerciseFragment){
                checkStatus("ExerciseFragment");
            }else{
                fragmentTransaction.replace(R.id.fragment_container_left,exerciseFragmentFragment);
                fragmentTransaction.commit();
            }
        }else if(buttonName.startsWith("calibartionButton")){
            // calibartion
            scanUiFlag(false);
            if(fragment instanceof ExerciseFragment){
                checkStatus("ExerciseFragment");
            }else{
                fragmentTransaction.replace(R.id.fragment_container_left,exerciseFragmentFragment);
                fragmentTransaction.commit();
            }
        }else if(buttonName.startsWith("settingButton")){
            // A new dialog is created on every press and shown through the support fragment
            // manager, while the left container is switched to the Bluetooth screen.
            settingDialogFragment = new SettingDialogFragment();
            settingDialogFragment.show(getSupportFragmentManager(),"SettingDialogFragment");
            if(fragment instanceof BluetoothConnect){
                checkStatus("BluetoothConnect");
            }else{
                fragmentTransaction.replace(R.id.fragment_container_left,bluetoothConnetFragment);
                fragmentTransaction.commit();
            }
            bluetoothButtonClicked();

        }else if(buttonName.startsWith("exitButton")){
            // Finishes every activity in the task and then ends the process.
            finishAffinity();
            System.runFinalization();
            System.exit(0);
        }
    }

    /**
     * On: arms a calibration only when at least one device is listed; otherwise nothing changes.
     * The min starts at MAX_SENSOR_VALUE and the max at 0, so the first reading replaces both.
     * Off: stops the timer and restores the temp range when it is non-zero.
     */
    public void calibrationMode(boolean onOff){
        // on
        if(onOff){
            // check device
            if(connectedDeviceList.size()>0) {
                calibrationCounter = CALIBRATION_COUNT;
                calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;
                calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
                calibrationMinValue = MAX_SENSOR_VALUE;
                calibrationMaxValue = 0;
                calibrationOnOff = true;
                // Only arms the start. The timer begins in gainHrValue once a reading exceeds the
                // lowest value by more than 100.
                isCalibrationStartFlag = true;
            }
        // off
        }else{
            calibrationOnOff=false;
            // Removing the pending tick stops the calibration chain at whatever stage it reached.
            timerHandler.removeCallbacks(calibrationRunnable);
            isCalibrationStartFlag = false;
            // check temp
            if(calibrationMinValueTemp!=0){
                calibrationMinValue = calibrationMinValueTemp;
            }
            if(calibrationMaxValueTemp!=0){
                calibrationMaxValue = calibrationMaxValueTemp;
            }
        }
    }
    /**
     * Applies the current mode to the fragment named by requestMessage. For the exercise fragment
     * it either arms calibration or loads the selected step. UI updates go through runOnUiThread.
     */
    public void checkStatus(String requestMessage){
        // bluetooth connect activity
        if(requestMessage.equals("BluetoothConnect")){
            // connect
            if(isConnected.get()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnect)bluetoothConnetFragment).bluetoothStatus(((BluetoothConnect)bluetoothConnetFragment).BLUETOOTH_CONNECTED_SCAN);
                    }
                });
                // disconnect
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnect)bluetoothConnetFragment).bluetoothStatus(((BluetoothConnect)bluetoothConnetFragment).BLUETOOTH_SCAN);
                        // While disconnected, calibration and exercise buttons are kept disabled
                        // whenever the Bluetooth screen is refreshed.
                        calibrationButtonEnable(false);
                        exerciseDisable();
                    }
                });
            }
        //  excise activity
        }else if(requestMessage.equals("ExerciseFragment")){
            // new calibration mode
            if(selectedButtonString.get().equals("calibartionButton")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ExerciseFragment)exerciseFragmentFragment).exerciseStatus(((ExerciseFragment)exerciseFragmentFragment).CALIBRATION_STATUS);
                    }
                });
                // Arming happens after the status post is queued. The timer still waits for a
                // strong reading.
                calibrationMode(true);
            }
            // new exercise button
            else if(selectedButtonString.get().startsWith("step")){
                // Takes the single character at index 4 of the button name: "step2" gives 2, which
                // selects entry 1 of the exercise types. Only steps 1 to 9 fit this form.
                final int stepNumber = Integer.valueOf(selectedButtonString.get().substring(4,5));
                // Without a finished calibration a step button loads nothing, and
                // exerciseStandardValue stays at 9999.
                if(isCalibrationDone){
                    exerciseSecondGap = 0;
                    exerciseTotalSet = (int)savedExerciseInfo.getExerciseType().get(stepNumber-1).get(SavedExerciseInfo.PARAM_TOTAL_SET);
                    // Read through an int cast, so the percent stays a whole number even though
                    // the field is a double.
                    exerciseStandardPercent = (int)savedExerciseInfo.getExerciseType().get(stepNumber-1).get(SavedExerciseInfo.PARAM_STANDARD_PERCENT);

                    exerciseSetCount = (int)savedExerciseInfo.getExerciseType().get(stepNumber-1).get(SavedExerciseInfo.PARAM_SET_COUNT);
                    exerciseCountTime = (int)savedExerciseInfo.getExerciseType().get(stepNumber-1).get(SavedExerciseInfo.PARAM_COUNT_TIME);

                    exerciseNowSetCount = 0;
                    exerciseLastTime = 0;
                    exerciseCounter = 0;
                    exerciseAccumulateTime = 0;
                    // Converts the step's percent into a raw reading with the same buckets as
                    // caliPercent. With min 200, max 807 and 50 percent, 607/101*50+200 ≈ 500.5
                    // gives 500, so a reading of 500 is the first to count.
                    exerciseStandardValue = (int)(((double)(calibrationMaxValue-calibrationMinValue)/(MAX_PERCENT+1))*exerciseStandardPercent+calibrationMinValue);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ExerciseFragment) exerciseFragmentFragment).setCount(exerciseSetCount, 0);
                            ((ExerciseFragment) exerciseFragmentFragment).setSet(exerciseTotalSet, 0);
                            ((ExerciseFragment) exerciseFragmentFragment).standardChange((int)exerciseStandardPercent);
                            ((ExerciseFragment) exerciseFragmentFragment).exerciseStatus(((ExerciseFragment)exerciseFragmentFragment).EXERCISE_STEP + String.valueOf(stepNumber));
                            ((ExerciseFragment) exerciseFragmentFragment).progressBarSet(false, 0, 0,true,"운동 시작");
                        }
                    });
                }
            }
            // go to setting menu
        }else if(requestMessage.startsWith("SettingDialogFragment")){
            // Sizes the settings dialog; its dismiss listener does nothing.
            settingDialogFragment.sizeSetting();
            settingDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }else if(requestMessage.startsWith("exitButton")){
        }else if(requestMessage.startsWith("ExerciseFragmentUp1")){

        }
    }

    /**
     * Each side-menu helper looks up the SideMenuFragment in the right container through the
     * support fragment manager. It assumes the fragment is present there.
     */
    public void calibartionBlinkStart() {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.calibartionBlinkStart();
    }
    public void calibartionBlinkEnd() {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.calibartionBlinkEnd();
    }
    public void exerciseEnable() {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.exerciseEnable();
    }
    public void exerciseDisable() {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.exerciseDisable();
    }
    public void calibrationButtonEnable(boolean onOff) {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.calibrationButtonEnable(onOff);
    }
    public void sideMenuConnectSet(boolean onOff) {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.setIsConnected(onOff);
    }
    public void sideMenuClickOff() {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.clickOff();
    }
    public void bluetoothButtonClicked() {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.bluetoothButtonClicked();
    }
    public void calibrationFlag(boolean onOff) {
        SideMenuFragment sideMenuFragment =  (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right);
        sideMenuFragment.setIsCalibration(onOff);
    }
    // initialization
    private void setEnv(){
        // The layout must be set before changeFragment, which looks up and replaces
        // fragment_container_left.
        setContentView(R.layout.activity_uitest);
        changeFragment("bluetoothButton");
        // Asking for permissions also schedules the delayed auto-connect when everything is
        // already granted.
        checkAndRequestPermissions();
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // One stream at a time for the beep and end sounds. The IDs returned by load are the ones
        // passed to play.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
        beep_do = soundPool.load(this, R.raw.beep_do, 1);
        endAudio= soundPool.load(this, R.raw.endaudio, 1);
    }

    /**
     * Returns false and skips the auto-connect schedule when any permission still has to be
     * requested. Otherwise, and always below Android M, it schedules AutoConnectStartRunnable
     * after 3000 ms and returns true.
     */
    private boolean checkAndRequestPermissions() {
        // Runtime permissions are needed from Android M on
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for(int i=0; i<MY_PERMISSION_LIST.length; i++){
                if(ContextCompat.checkSelfPermission(this, MY_PERMISSION_LIST[i])!= PackageManager.PERMISSION_GRANTED){
                    permissionsNeeded.add(MY_PERMISSION_LIST[i]);
                }
            }
            // Request the permissions not granted yet
            if (!permissionsNeeded.isEmpty()) {
                // Only the missing permissions go into one request under
                // REQUEST_ID_MULTIPLE_PERMISSIONS.
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
            autoConnectStartHandler.postDelayed(AutoConnectStartRunnable, 3000);
        }else{
            autoConnectStartHandler.postDelayed(AutoConnectStartRunnable, 3000);
        }
        return true;
    }

    /**
     * Sends the scan flag to the service one second later. While the binder is null it retries
     * every second with the same value.
     */
    private void scanUiFlag(final boolean onOff){
        // Each call creates its own Handler on the calling thread's looper.
        Handler scanUiFlagHandler = new Handler();
        if(binder!=null){
            scanUiFlagHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binder.UiScanning((onOff?"true":"false"));
                }
            },SECOND);
        }else{
            // Without a binder it calls itself again after SECOND with the same value, until
            // onServiceBinded has stored one.
            scanUiFlagHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanUiFlag(onOff);
                }
            },SECOND);
        }
    }

    /**
     * Clears everything tied to a connected device: the lowest reading, any running calibration,
     * the calibrated range, and all exercise counters and timing. The standard goes back to the
     * unreachable 9999. The temp range from the last completed calibration is left as it is.
     */
    private void initFunction(){
        device_min_value = 10000;
        timerHandler.removeCallbacks(calibrationRunnable);
        isCalibrationDone = false;
        calibrationOnOff = false;
        isCalibrationStartFlag = false;
        // init values
        calibrationMinValue = MAX_SENSOR_VALUE;
        calibrationMaxValue = 0;
        exerciseStandardValue = 9999;
        exerciseLastTime=0;
        exerciseAccumulateTime=0;
        exerciseCounter=0;
        exerciseSecondGap=0;
        exerciseSetCount=0;
        exerciseNowSetCount=0;
        exerciseTotalSet=0;
        exerciseCountTime=0;
        isBreakTimeFlag=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds only after onPause has run its teardown: it checks permissions again, which
        // reschedules auto-connect when they are granted, and returns to an emptied Bluetooth
        // screen.
        if(isOnPause.get()){
            checkAndRequestPermissions();
            isOnPause.set(false);
            changeFragment("bluetoothButton");
            ((BluetoothConnect)bluetoothConnetFragment).removeAll();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guarded so the teardown runs once per pause. It drops every listed device, resets the
        // side menu and clears state with initFunction, and the following onResume rebuilds from
        // there.
        if(!isOnPause.get()){
            // Cancels a pending ball update so it doesn't touch the exercise fragment after the
            // switch to the Bluetooth screen.
            ballChangeHandler.removeCallbacks(BallChangeRunnable);
            device_min_value=10000;
            connectedDeviceList.clear();
            if (settingDialogFragment != null) {
                if (settingDialogFragment.isVisible()) {
                    settingDialogFragment.dismiss();
                }
            }
            changeFragment("bluetoothButton");
            ((BluetoothConnect)bluetoothConnetFragment).removeAll();
            isConnected.set(false);
            calibartionBlinkEnd();
            sideMenuConnectSet(false);
            calibrationButtonEnable(false);
            calibrationFlag(false);
            exerciseDisable();
            sideMenuClickOff();
            initFunction();
            isOnPause.set(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the loaded sounds; soundPool is not used after this.
        soundPool.release();
    }

    public SavedExerciseInfo getSavedExerciseInfo() {
        return savedExerciseInfo;
    }

    public void setSavedExerciseInfo() {
        // Sends the current programs to the service through the binder, which must already be
        // bound.
        binder.SetPreferences(savedExerciseInfo);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // A first back press shows a toast and starts a window of EXIT_LIMIT_SECOND seconds. A
        // second press inside it exits the process, and a later press restarts the window. The
        // method returns false in every case.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(0L==exitCount){
                exitCount = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.please_click_back_again_to_exit),Toast.LENGTH_LONG).show();
            }else if((int)(System.currentTimeMillis()-exitCount)<(SECOND*EXIT_LIMIT_SECOND)){
                finishAffinity();
                System.runFinalization();
                System.exit(0);
            }else{
                exitCount = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.please_click_back_again_to_exit),Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return false;
    }

    public void endBreakTime(){
        // Called when the break countdown reaches zero.
        isBreakTimeFlag = false;
    }
}
