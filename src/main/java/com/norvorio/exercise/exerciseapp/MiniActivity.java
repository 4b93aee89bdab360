/*
 * Runs a strength-training screen around a bound AutoHRSMultiService: it takes sensor readings,
 * leads the user through a timed calibration, then counts timed reps and sets with rests between
 * them, with progress bars, sounds and a closing summary. Each reading enters gainHrValue and is
 * averaged over the last eight samples. It is then routed by the menu key in selectedButtonString
 * either to calibration collection or to rep counting. Menu choices go through changeFragment,
 * which swaps the left fragment or calls checkStatus directly; checkStatus loads the workout
 * parameters and turns the calibration results into the rep threshold. Timed phases are Runnables
 * that repost themselves on Handlers, and the state they share lives in mutable fields that
 * initFunction, the disconnect callbacks and onPause reset, so a step workout counts only after a
 * calibration has finished since the last reset.
 */
package com.norvorio.exercise.exerciseapp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.norvorio.exercise.exerciseapp.view.BluetoothConnectUp1;
import com.norvorio.exercise.exerciseapp.view.BreakTimeDialogFragment;
import com.norvorio.exercise.exerciseapp.view.ExerciseFragmentUp1;
import com.norvorio.exercise.exerciseapp.view.SettingDialogFragment;
import com.norvorio.exercise.exerciseapp.view.SideMenuFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The binder type ties this activity to AutoHRSMultiService; getServiceClass returns that same
 * class and onServiceBinded receives its binder.
 */
public class MiniActivity extends AutoBleMulticonnectProfileServiceReadyActivity<AutoHRSMultiService.AutoHRSMultiBinder> {
    private String TAG = MiniActivity.class.getSimpleName();
    // permission check array
    public final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;
    /**
     * checkAndRequestPermissions checks these one by one and asks only for the ones not yet
     * granted, in a single request using REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    public final String[] MY_PERMISSION_LIST = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH
    };

    /**
     * Created in setEnv; the four ints below hold the sound IDs that load returns and stay 0 until
     * setEnv has run.
     */
    private SoundPool soundPool;
    private int beep_do = 0;
    private int endAudio = 0;
    private int startAudio = 0;
    private int endRepAudio = 0;

    /**
     * Devices this activity has started connecting to or has connected, matched by address;
     * setConnectDevice skips addresses already here, and the disconnect callbacks tear down only
     * when they find the address here.
     */
    private ArrayList<SavedDeviceInfo> connectedDeviceList = new ArrayList<>();
    /**
     * Carries calibrationRunnable; calibrationMode(false), initFunction and onPause cancel what it
     * holds.
     */
    public Handler timerHandler = new Handler();
    /**
     * Carries AutoConnectStartRunnable and its once-a-second retries until the binder exists.
     */
    public Handler autoConnectStartHandler = new Handler();

    /**
     * Index into every two-entry text array below; onCreateView sets it to 0 together with the
     * Korean locale.
     */
    private int LANG = 0;

    /**
     * Every text array here holds the Korean text at index 0 and the English text at index 1, so
     * LANG picks the language of all on-screen strings and the summary.
     */
    private final String[] WORKOUT_NAME_WARMUP_COOLDOWN = {"준비/마무리", "Warm-up/Cool-Down"};
    private final String[] WORKOUT_NAME_ENDURANCE = {"지구력", "Endurance"};
    private final String[] WORKOUT_NAME_STRENGTH = {"근력", "Strength"};
    private final String[] WORKOUT_NAME_AREOBIC = {"유산소", "Aerobic"};
    private final String[] WORKOUT_IS_FINISHED = {"운동 끝", "Workout is finished!"};
    private final String[] PRESS_CALIBRATION_BUTTON = {"근력측정 버튼을 누르세요", "Press Calibration Button"};
    private final String[] CONTRACT_YOUR_MUSCLE_AS_MUCH_AS_YOU_CAN = {"최대한 힘을 주고 유지하세요", "Contract Max. & Hold on!"};
    private final String[] CONTRACT_YOUR_MUCLE_A_LITTLE_MORE = {"조금 더 힘을 주세요", " Contract a little more!"};
    private final String[] CONTRACT_YOUR_MUCLE_MORE = {"더 힘을 주세요", " Contract more!"};
    private final String[] GOOD_JOB = {"잘하고 있어요", "Good Job!"};
    private final String[] LAST_SET = {" 마지막 세트입니다", "Last Set!"};
    private final String[] SETS_ARE_REMAINED = {" 세트남았습니다", "sets are remained"};
    private final String[] REALX_AND_WAIT_FOR_A_MOMENT = {"힘을 빼고 기다리세요", "Relax & Wait..."};
    private final String[] CALIBRATION_SUCCESS = {"근력측정 끝", "Calibration success"};
    private final String[] CONTINUE_LAST_WORKOUT = {"이어서 운동 하시겠습니까?", "Continue last workout?"};
    private final String[] SAY_YES = {"예", "Yes"};
    private final String[] SAY_NO = {"아니오", "No"};
    private final String[] CHOOSE_WORKOUT_TO_DO = {"원하시는 운동을 눌러주세요.", "Choose workout to do"};
    private final String[] PEAK_STRENGTH = {"순간최대근력", "Peak Strength"};
    private final String[] SET_MAX_STRENGTH = {"최대근력설정", "Set Max. Strength"};
    private final String[] RESTING_TIME = {"쉬는 시간 입니다", "Resting Time!"};
    private final String[] SET_IN_PROGRESS = {"세트 진행 중", "set in progress"};
    private final String[] RESUME_WORKOUT = {"운동을 다시 시작하세요!", "Resume workout!"};
    private final String[] REPS = {"회  ", " Reps   "};
    private final String[] SETS = {"세트", " Sets"};
    private final String[] WORKOUT_TIME = {"운동시간 : ", "WORKOUT TIME : "};
    private final String[] UNIT_MINUTES = {"분 ", " min. "};
    private final String[] UNIT_SECONDS = {"초", " sec."};
    private final String[] MAX_STRENGTH = {"최대근력 : ", "Max.Strength :"};
    private final String[] AVERABE_STRENGTH = {"평균근력 : ", "Avg.Strength :"};

    /**
     * Lowest and highest smoothed readings seen during calibration; calibrationMinValue is also
     * the zero point of the workout ball scale and of the rep threshold.
     */
    public int calibrationMinValue, calibrationMaxValue;
    private int valueAvgSum, valueAvgCount;
    /**
     * Last smoothed reading taken during calibration, shown as text by BallChangeRunnable.
     */
    private int sensorValue;
    /**
     * Reading placed on the device's own range, device_min_value up to MAX_SENSOR_VALUE; it moves
     * the ball during calibration.
     */
    public int devicePercent;
    /**
     * Reading placed on the calibrated range, calibrationMinValue up to maxCaliAvg; it moves the
     * ball during a workout.
     */
    public int caliPercent;
    /**
     * Rounds per calibration and the ticks of the contract and relax phases; calibrationMode
     * copies them into the counters below each time a calibration is armed.
     */
    private final int CALIBRATION_COUNT = 1;// 캘리브레이션 반복횟수
    private final int CALIBRATION_POWER_UP_TIMER = 5;
    private final int CALIBRATION_POWER_DOWN_TIMER = 5;
    /**
     * Starts at 3, but calibrationMode overwrites it with CALIBRATION_COUNT before any calibration
     * runs.
     */
    public int calibrationCounter = 3;
    /**
     * 1 during the contract phase, 2 during the relax phase, 3 after a round ends; only
     * calibrationRunnable sets it.
     */
    public int calibrationStage = 0;
    public int calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;
    public int calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
    /**
     * Number of 200 ms waits between the contract and relax phases; it is refilled only by
     * calibrationMode, not at the end of a round.
     */
    public int calibrationBreakTimer = CALIBRATION_COUNT;
    /**
     * Results of the last finished calibration; calibrationMode(false) copies nonzero ones back,
     * so leaving a calibration halfway restores the previous results instead of partial ones.
     */
    public int calibrationMinValueTemp = 0;
    public int calibrationMaxValueTemp = 0;
    /**
     * True from calibrationMode(true) until calibration ends or is cancelled; gainHrValue collects
     * calibration samples only while it is set.
     */
    public boolean calibrationOnOff = false;
    /**
     * Step workouts count only while this is true; initFunction clears it, so every new connection
     * and every pause needs a fresh calibration.
     */
    public boolean isCalibrationDone = false;
    /**
     * Armed by calibrationMode(true) and cleared by the first strong reading, so one calibration
     * posts calibrationRunnable only once from gainHrValue.
     */
    private boolean isCalibrationStartFlag = false;
    /**
     * Margin a smoothed reading must clear above device_min_value to start the calibration timer;
     * with a minimum of 140 the timer starts on a reading above 190.
     */
    private int calibrationTheshold = 50;

    // 운동 in out
    private int viewStage = 0;
    /**
     * Time of the last reading at or above the threshold; 0 after a drop below it and after each
     * counted rep, meaning the next strong reading only stamps the time.
     */
    private long exerciseLastTime = 0;
    /**
     * Milliseconds held at or above the threshold in the current rep; it pauses while the reading
     * is below and resets when a rep counts.
     */
    private long exerciseAccumulateTime = 0;
    /**
     * Reps done in the whole workout, across sets; the zero-based current set is exerciseCounter /
     * exerciseSetCount.
     */
    private int exerciseCounter = 0;
    private final int SECOND = 1000;
    private final int MINUTE = 60 * SECOND;
    /**
     * Stored settings from getSharedData; a fresh step start reads its parameters from it, so it
     * must be set before one starts.
     */
    private SavedExerciseInfo savedExerciseInfo = null;
    private int exerciseTotalSet = 0;

    /**
     * Value of exerciseAccumulateTime at the last once-a-second beep.
     */
    private long exerciseSecondGap = 0;
    // 운동 인식하기 위한 기준값
    public double exerciseStandardPercent;
    /**
     * Smoothed reading at or above which hold time counts; 9999 while no workout runs, a value no
     * reading reaches.
     */
    private int exerciseStandardValue = 0;

    //센서 최대최소값
    private int device_min_value = 10000;

    // Device Binder
    private AutoHRSMultiService.AutoHRSMultiBinder binder = null;

    // 종료
    private final AtomicBoolean isOnPause = new AtomicBoolean(false);
    /**
     * Time of the back press that showed the exit toast, 0 before the first press.
     */
    private long exitCount = 0;
    private final int EXIT_LIMIT_SECOND = 3;

    //Fragment 정의
    private Fragment bluetoothConnetFragmentUp1 = new BluetoothConnectUp1();
    /**
     * Both left-pane fragments are created once and reused by every replace; the casts elsewhere
     * in the class address these two instances.
     */
    private Fragment exerciseFragmentFragmentUp1 = new ExerciseFragmentUp1();

    // 블루투스 연결 상태
    private AtomicBoolean isConnected = new AtomicBoolean();

    // UI 상태
    private AtomicReference<String> selectedButtonString = new AtomicReference<>();
    /**
     * Step key active when settings were opened mid-workout; the Yes button of the resume dialog
     * passes it back to changeFragment.
     */
    private AtomicReference<String> beforeSelectedButtonString = new AtomicReference<>();

    //최대 암근력 델타값
    public final int MAX_SENSOR_VALUE = 940;
    /**
     * Top of the percentage scales; the scale steps divide a range by MAX_PERCENT + 1, which is
     * 101.
     */
    public final int MAX_PERCENT = 100;

    // 운동 관련
    public int exerciseSetCount = 0;
    /**
     * Reps per set and seconds each rep must be held, both from the step parameters or the saved
     * snapshot.
     */
    public int exerciseCountTime = 0;
    /**
     * Zero-based set index of the last counted rep; comparing it with the new index tells a rep
     * rest from a set rest.
     */
    public int exerciseNowSetCount = 0;

    //Break 관련
    public boolean isBreakTimeFlag = false;
    /**
     * True whenever no workout is counting: idle, calibration, settings or finished; checkStatus
     * clears it to start counting and gainHrValue ignores readings while it is set.
     */
    public boolean isExerciseFlag = true;
    /**
     * Set when settings open during a workout; the settings dismiss listener then offers to resume
     * and clears it.
     */
    public boolean isBeforeExerciseFlag = false;

    //운동공 관련
    public Handler ballChangeHandler = new Handler();

    //쉬는 시간 변수
    private BreakTimeDialogFragment breakTimeDialogFragment;

    //Setting
    private SettingDialogFragment settingDialogFragment;

    // BreakTimeDialog
    public Handler breakTimeHandler = new Handler();

    //Bluetooth버튼 Blinking 효과 변수
    public Handler bluetoothBlinkHandler = new Handler();
    /**
     * Blink length and half-period in ms: 3000 counted down in 500 ms ticks gives the sequence
     * worked through in bluetoothStartBlink.
     */
    public final int BLUETOOTH_PUSH_BLINK_TOTAL_TIME = 3000;
    public final int BLUETOOTH_PUSH_BLINK_ONE_TIME = 500;
    /**
     * Remaining blink time in ms, lowered by 500 on each blink tick and zeroed by
     * bluetoothTouchBlinkStop.
     */
    public int bluetoothBlinkTime = 0;
    public int bluetoothStepStage = 0;

    //쉬는시간 변수선언
    public final int BREAK_TIME_SECOND = 6;
    /**
     * Seconds left in the current rest, counted down by BreakTimeRunnable.
     */
    public int remainBreakTimeSecond = 0;
    /**
     * Rest seconds between reps inside a set and between sets, both taken from the step
     * parameters.
     */
    public int exerciseCountBreak = 0;
    public int exerciseSetBreak = 0;

    //최대값연산
    public long exerciseStartTime = 0;
    /**
     * 0 means the workout start has not been stamped yet; while counting it only serves as that
     * marker, and at the finish it holds the ms since exerciseStartTime.
     */
    public long totalExerciseTime = 0;

    //시스템에 저장된 변수
    private int saveExerciseCounter = 0;
    /**
     * Snapshot of the workout counters and parameters, taken when settings open mid-workout and
     * copied back by checkStatus when saveExerciseStage is 1.
     */
    private int saveExerciseSetCount = 0;
    private int saveExerciseTotalSet = 0;
    private double saveExerciseStandardPercent = 0;
    private int saveExerciseCountTime = 0;
    private int saveExerciseStage = 0; // 0) 이전운동 계속하기 아니오, 1) 이전운동계속하기 예
    private int saveExerciseNowSetCount = 0;
    private int saveExerciseCountBreak = 0;
    private int saveExerciseSetBreak = 0;

    /**
     * Peak of the 200-sample running average of readings at or above the threshold, shown as the
     * maximum strength in the summary.
     */
    private int maxAvg = 0;
    /**
     * Window for that average; null outside a workout and created by checkStatus before counting
     * starts.
     */
    private ArrayList<Integer> maxAvgArray = null;
    private int maxAvgCount = 200;

    //블루투스 터치가능한지
    private boolean isBluetoothInvisibleFlag = false;

    /**
     * Peak of a 50-sample running average taken during calibration; this, not the raw peak,
     * becomes the top of the workout scale, and maxCaliAvgTemp keeps the value from the last
     * finished calibration.
     */
    private int maxCaliAvg = 0, maxCaliAvgTemp = 0;
    private ArrayList<Integer> maxCaliAvgArray = null;
    private int maxCaliAvgCount = 50;

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        // The hardware volume keys then adjust the music stream that the SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //언어 설정 (LANG 0 :한글, 1:영어)
        Locale locale = Locale.KOREAN;
        // LANG is fixed to 0 here, matching the Korean locale forced just above.
        LANG = 0;

        Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = locale;
        // The locale goes into the resources before setEnv inflates the layout, so the layout is
        // built with it.
        getBaseContext().getResources().updateConfiguration(config, null);
        setEnv();
    }

    /**
     * Carries the delayed posts of scanUiFlag; onPause removes all of them.
     */
    public Handler scanHandler = new Handler();

    @Override
    protected void onServiceUnbinded() {
        // The service is stopped, not only unbound, when the binding ends.
        stopService(new Intent(this, getServiceClass()));
    }

    @Override
    protected void onServiceBinded(AutoHRSMultiService.AutoHRSMultiBinder binder) {
        // Until this runs, scanUiFlag and AutoConnectStartRunnable retry every second; onPause
        // sets the field back to null.
        this.binder = binder;
        // Registers this activity so the service calls back into it, including gainHrValue and the
        // connect and disconnect callbacks.
        this.binder.setListener(this);
    }

    /**
     * Ignored; readings are handled in gainHrValue instead.
     */
    @Override
    protected void getHrValue(String deviceAddress, int hr) {
    }

    @Override
    protected void scanRefresh() {
        // Forwarded only while the scan fragment is the one in the left container.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).scanRefresh();
        }
    }

    /**
     * Up to MAX_SENSOR_ARRAY_COUNT recent raw readings above 2; their mean is the smoothed value
     * used everywhere else in the class.
     */
    private ArrayList<Integer> sensorArray = new ArrayList<>();
    final public int MAX_SENSOR_ARRAY_COUNT = 8;
    private AtomicInteger nowDivide = new AtomicInteger();

    /**
     * Handles every reading in three steps: smooth it, update the device minimum and
     * devicePercent, then, by menu key, collect calibration data or count hold time toward reps.
     */
    @Override
    public void gainHrValue(String deviceAddress, DataHRS data) {
        int _value = data.getValue();

        int _avgSum = 0;
        int sensor_value = 0;
        int caliSumValue = 0;

        // The oldest sample is dropped before _value is checked, so a reading of 2 or less still
        // shortens the window by one.
        if (sensorArray.size() >= MAX_SENSOR_ARRAY_COUNT) {
            sensorArray.remove(0);
        }
        // Readings of 2 or less are not averaged and leave the smoothed value at 0 for this call.
        // Example: a window of 100, 110 and 120 plus a new 130 gives 460 / 4 = 115.
        if (_value > 2) {
            sensorArray.add(_value);
            for (int i = 0; i < sensorArray.size(); i++) {
                _avgSum += sensorArray.get(i);
            }
            _avgSum = _avgSum / sensorArray.size();
        }
        sensor_value = _avgSum;

        // The minimum follows the lowest smoothed value since its last reset to 10000; the _value
        // check keeps the 0 from low readings out.
        if (device_min_value > sensor_value && _value > 2) {
            device_min_value = sensor_value;
        }
        // While the minimum is still 10000 or otherwise at or above MAX_SENSOR_VALUE the device
        // range is empty, so devicePercent is 0.
        if (device_min_value < MAX_SENSOR_VALUE) {
            // Maps the smoothed value onto about 0 to 100 over device_min_value to
            // MAX_SENSOR_VALUE. The divisor is an integer step of at least 1: a minimum of 140
            // gives 800 / 101 = 7, so a value of 500 gives 360 / 7 = 51.
            devicePercent = (sensor_value - device_min_value) / Math.max(1, (MAX_SENSOR_VALUE - device_min_value) / (MAX_PERCENT + 1));

        } else {
            devicePercent = 0;
        }
        // Exactly "calibrationButton" collects calibration data, a key starting with "step" counts
        // exercise, and any other key uses the reading only for the device range above.
        if (selectedButtonString.get().equals("calibrationButton")) {
            if (calibrationOnOff) {
                // Starts the calibration timer on the first reading more than calibrationTheshold
                // above the device minimum; clearing the flag first keeps later readings from
                // posting it again.
                if (isCalibrationStartFlag && device_min_value + calibrationTheshold < sensor_value) {
                    isCalibrationStartFlag = false;
                    timerHandler.postDelayed(calibrationRunnable, 0);
                }

                // Minimum and maximum use the 8-sample value; the minimum skips the 0 that low raw
                // readings produce.
                if (calibrationMinValue > sensor_value && _value > 2) {
                    calibrationMinValue = sensor_value;
                }

                if (calibrationMaxValue < sensor_value) {
                    calibrationMaxValue = sensor_value;
                }
                sensorValue = sensor_value;

                // maxCaliAvgArray is created by calibrationMode(true), the only place that sets
                // calibrationOnOff, so it exists here; it keeps at most the last 50 smoothed
                // values.
                if (maxCaliAvgArray.size() >= maxCaliAvgCount) {
                    maxCaliAvgArray.remove(0);
                }
                maxCaliAvgArray.add(sensor_value);
                for (int i = 0; i < maxCaliAvgArray.size(); i++) {
                    caliSumValue += maxCaliAvgArray.get(i);
                }
                // sensor_value now holds the 50-sample mean; sensorValue above already kept the
                // 8-sample value for display. Example: 50 values summing to 25000 give 500.
                sensor_value = caliSumValue / maxCaliAvgArray.size();

                if (maxCaliAvg < sensor_value) {
                    maxCaliAvg = sensor_value;
                }
                // The ball update is posted to ballChangeHandler, created with the activity and so
                // bound to the main thread.
                ballChangeHandler.postDelayed(BallChangeRunnable, 0);
            }

        } else {
            // Counting needs a finished calibration, since the threshold and caliPercent are both
            // built from its results.
            if ((selectedButtonString.get().startsWith("step")) && isCalibrationDone) {
                //이전세트 진행중 확인
                if (!isBreakTimeFlag && !isExerciseFlag) {
                    // Only readings at or above the threshold add hold time and feed the strength
                    // statistics.
                    if (exerciseStandardValue <= sensor_value) {
                        // checkStatus creates maxAvgArray before it clears isExerciseFlag, and it
                        // is nulled only after isExerciseFlag is set again, so it exists whenever
                        // this branch runs.
                        if (maxAvgArray.size() >= maxAvgCount) {
                            maxAvgArray.remove(0);
                        }

                        maxAvgArray.add(sensor_value);
                        int maxSumValue = 0;
                        for (int i = 0; i < maxAvgArray.size(); i++) {
                            maxSumValue += maxAvgArray.get(i);
                        }
                        // Mean of up to the last 200 qualifying readings; maxAvg keeps its highest
                        // value over the workout.
                        int maxAvgValue = maxSumValue / maxAvgArray.size();

                        if (maxAvg < maxAvgValue) {
                            maxAvg = maxAvgValue;
                        }

                        //평균 센서값을 위한 카운팅 및 합계 계산!
                        valueAvgCount++;
                        // The average strength in the summary uses raw readings, while the maximum
                        // uses the smoothed running average.
                        valueAvgSum += _value;

                        //최대값 산정을 위한 연산처리
                        if (totalExerciseTime == 0) {
                            // Setting totalExerciseTime to 1 marks the start as taken, so
                            // exerciseStartTime is stamped only once per workout.
                            exerciseStartTime = System.currentTimeMillis();
                            totalExerciseTime = 1;
                        }

                        // The first strong reading after a drop or a counted rep only stamps the
                        // time; elapsed time is added from the next reading on.
                        if (0 == exerciseLastTime) {
                            exerciseLastTime = System.currentTimeMillis();

                        } else {
                            // Adds the time since the previous strong reading; with readings 100
                            // ms apart, a 5-second hold needs about 50 of them.
                            exerciseAccumulateTime += System.currentTimeMillis() - exerciseLastTime;
                            exerciseLastTime = System.currentTimeMillis();

                            //최대값 산정을 위한 연산처리!
                            totalExerciseTime += exerciseAccumulateTime;

                            // A rep counts once the whole seconds held reach exerciseCountTime.
                            // Example: with a count time of 5, 4999 ms gives 4 and keeps going,
                            // while 5000 ms counts the rep.
                            if ((int) (exerciseAccumulateTime / SECOND) >= exerciseCountTime) {
                                exerciseSecondGap = 0;

                                // exerciseSetCount must be nonzero here; initFunction sets it to 0
                                // but also sets isExerciseFlag, which keeps this branch from
                                // running.
                                exerciseCounter++;
                                // Zero-based set the counter now falls in: with 10 reps per set,
                                // rep 10 gives set 1.
                                int nowSet = exerciseCounter / exerciseSetCount;

                                // Clearing both time fields starts the next rep from zero.
                                exerciseLastTime = 0;
                                exerciseAccumulateTime = 0;

                                // The set-end sound plays when the counter lands on a multiple of
                                // the reps per set, the rep-end sound otherwise.
                                if ((exerciseCounter % exerciseSetCount) == 0) {
                                    soundPool.play(endAudio, 1, 1, 0, 0, 1);
                                } else {
                                    soundPool.play(endRepAudio, 1, 1, 0, 0, 1);
                                }

                                //카운트 종료시,
                                //UI관련처리
                                runOnUiThread(new Runnable() {
                                    // setCount gets the reps done in the current set and
                                    // remainSetText the sets left after it. Example: 3 sets of 10
                                    // at counter 12 show 2 reps and 3 - 1 - 1 = 1 set left.
                                    @Override
                                    public void run() {
                                        //프로그래스바 100%로 초기화
                                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).progressBarChange(100);
                                        //카운트 세트카운트를 UI에 반영하기 위함
                                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setCount(exerciseSetCount, exerciseCounter % exerciseSetCount);
                                        //남은 세트개수 표시
                                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).remainSetText(exerciseTotalSet - (exerciseCounter / exerciseSetCount) - 1);
                                    }
                                });

                                //카운트와 총세트카운트를 비교해서 끝인지를 비교한다.
                                if (exerciseCounter >= (exerciseTotalSet * exerciseSetCount)) {
                                    // With 3 sets of 10 the workout ends when the counter reaches
                                    // 30; the total time becomes the wall-clock span since the
                                    // first counted reading, rests included.
                                    totalExerciseTime = System.currentTimeMillis() - exerciseStartTime;
                                    //운동이 끝났으므로 운동flag = true;
                                    exerciseStandardValue = 9999;
                                    // The 9999 threshold and isExerciseFlag both stop further
                                    // counting, and the counter steps back by one, so 30 becomes
                                    // 29.
                                    isExerciseFlag = true;
                                    exerciseCounter--;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // valueAvgCount is at least 1 here, because each
                                            // counted rep required qualifying readings and each of
                                            // those raised it.
                                            int avgValue = valueAvgSum / valueAvgCount;

                                            //UI표시를 위한 카운트 세트카운트를 UI에 반영
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setCount(exerciseSetCount, exerciseSetCount);
                                            //쉬는시간 flag
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setIsBreakTime(true);
                                            //프로그래스바 100%로 초기화
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).progressBarChange(100);
                                            //남은 세트개수 표시 지우기
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).clearRemainSetText();
                                            //운동 시작 기준값 초기화
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).standardChange(0);
                                            //운동끝나면 Text
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange(WORKOUT_IS_FINISHED[LANG]);
                                            //운동끝나면 공 최대값 표시
                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setBallMax();

                                            // Characters 4 to 5 of a key such as "step3" give the
                                            // workout number, 3 here, which getExerciseName turns
                                            // into a name.
                                            int workoutNumber = Integer.valueOf(selectedButtonString.get().substring(4, 5));
                                            long now = System.currentTimeMillis();
                                            Date date = new Date(now);
                                            // kk is the 1 to 24 hour field of SimpleDateFormat;
                                            // the default locale is used for formatting.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                                            String strDate = sdf.format(date);

                                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).bottomTitleChange(strDate + "\n" + getExerciseName(workoutNumber) + "\n" + exerciseSetCount + REPS[LANG] + exerciseTotalSet + SETS[LANG] + "\n" + WORKOUT_TIME[LANG] + "\n" + totalExerciseTime / MINUTE + UNIT_MINUTES[LANG] + totalExerciseTime % MINUTE / SECOND + UNIT_SECONDS[LANG] + "\n" + MAX_STRENGTH[LANG] + maxAvg + "\n" + AVERABE_STRENGTH[LANG] + avgValue);


                                            // Initialize
                                            maxAvg = 0;
                                            // Statistics are cleared for the next workout;
                                            // maxAvgArray stays null until checkStatus creates it
                                            // again.
                                            maxAvgArray = null;
                                            maxAvgCount = 200;
                                            valueAvgSum = 0;
                                            valueAvgCount = 0;
                                            totalExerciseTime = 0;
                                        }
                                    });

                                } else {
                                    // A set index equal to the last one means a rep rest of
                                    // exerciseCountBreak seconds, a new index a set rest of
                                    // exerciseSetBreak seconds. Example: with 10 reps per set,
                                    // counter 3 gives set 0 and a rep rest, counter 10 gives set 1
                                    // and a set rest.
                                    if (exerciseNowSetCount == nowSet) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange("");
                                            }
                                        });

                                        //쉬는시간 flag
                                        isBreakTimeFlag = true;
                                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setIsBreakTime(isBreakTimeFlag);
                                        // Each rest shows a new dialog and starts
                                        // BreakTimeRunnable at once; readings are ignored while
                                        // isBreakTimeFlag is true.
                                        remainBreakTimeSecond = exerciseCountBreak;
                                        breakTimeDialogFragment = null;
                                        breakTimeDialogFragment = new BreakTimeDialogFragment();
                                        breakTimeDialogFragment.show(getSupportFragmentManager(), "breakTimeDialogFragment");
                                        breakTimeHandler.postDelayed(BreakTimeRunnable, 0);

                                    } else {
                                        //다른값
                                        exerciseNowSetCount = nowSet;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange("");
                                            }
                                        });

                                        //쉬는시간 flag
                                        isBreakTimeFlag = true;
                                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setIsBreakTime(isBreakTimeFlag);
                                        // The set index was updated above, so the later reps of
                                        // this set compare equal and take the rep rest.
                                        remainBreakTimeSecond = exerciseSetBreak;
                                        breakTimeDialogFragment = null;
                                        breakTimeDialogFragment = new BreakTimeDialogFragment();
                                        breakTimeDialogFragment.show(getSupportFragmentManager(), "breakTimeDialogFragment");
                                        breakTimeHandler.postDelayed(BreakTimeRunnable, 0);
                                    }
                                }
                            } else {
                                // Beeps once per second of hold: exerciseSecondGap remembers the
                                // hold time of the last beep, so the hold crossing 1000, 2000 and
                                // 3000 ms each sounds one beep.
                                if (exerciseAccumulateTime - exerciseSecondGap >= SECOND) {
                                    exerciseSecondGap = exerciseAccumulateTime;
                                    soundPool.play(beep_do, 1, 1, 0, 0, 1);
                                }
                                // The progress bar uses whole seconds: with a count time of 5 and
                                // 2300 ms held, 2 / 5 gives 40 percent.
                                final int timePercent = (int) (((double) (exerciseAccumulateTime / SECOND) / exerciseCountTime) * 100);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //프로그래스바  연산
                                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).progressBarChange(timePercent);
                                    }
                                });
                            }
                        }
                    } else {
                        // A drop below the threshold banks the time since the last strong reading
                        // and clears the stamp, so time below is not counted but the rep keeps its
                        // progress.
                        if (0L != exerciseLastTime) {
                            exerciseAccumulateTime += System.currentTimeMillis() - exerciseLastTime;
                        }
                        exerciseLastTime = 0;
                    }

                    //ball 표시 비율
                    double tempPercent = (double) (maxCaliAvg - calibrationMinValue) / (MAX_PERCENT + 1);
                    // Maps calibrationMinValue to 0 and maxCaliAvg to about 101, for readings
                    // above and below the threshold alike. Example: a minimum of 150 and
                    // maxCaliAvg of 655 give a step of 5.0, so a reading of 400 shows 50.
                    caliPercent = (int) ((sensor_value - calibrationMinValue) / tempPercent);

                    ballChangeHandler.postDelayed(BallChangeRunnable, 0);

                }
            }
        }
    }

    @Override
    protected Class<? extends AutoBleMulticonnectProfileService> getServiceClass() {
        return AutoHRSMultiService.class;
    }

    /**
     * Scan results are passed on only while the scan fragment is in the left container.
     */
    @Override
    protected void scannedDevice(final String deviceAddress, final String deviceName, boolean type) {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).scanResult(deviceAddress, deviceName);
                }
            });
        }
    }

    @Override
    protected void setConnectingDevice(String deviceAddress, boolean isConnected) {
    }

    @Override
    protected void getSharedData(SavedExerciseInfo savedExerciseInfo) {
        // Keeps the settings object; checkStatus reads it and setSavedExerciseInfo sends it back
        // to the service.
        this.savedExerciseInfo = savedExerciseInfo;
    }

    /**
     * Replaces the list outright; later adds and removes act on the list passed in.
     */
    public void setConnectedDeviceList(ArrayList<SavedDeviceInfo> connectedDeviceList) {
        this.connectedDeviceList = connectedDeviceList;
    }

    /**
     * Ignores an address that is already tracked, so a repeated callback does not start a second
     * connection.
     */
    @Override
    protected void setConnectDevice(final BluetoothDevice device, final String deviceName) {
        boolean deviceFlag = false;
        for (int i = 0; i < connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(device.getAddress())) {
                deviceFlag = true;
            }
        }

        if (!deviceFlag) {
            SavedDeviceInfo savedDeviceInfo = new SavedDeviceInfo();
            savedDeviceInfo.setDeviceAddress(device.getAddress());
            // A new entry starts in the "connectstart" status and setConnectedDevice moves it to
            // "connected".
            savedDeviceInfo.setStatus(savedDeviceInfo.getStatustoInt("connectstart"));
            connectedDeviceList.add(savedDeviceInfo);
            // Hands the device to the base class with both the device's own name and the name
            // passed in.
            onDeviceSelected(device, device.getName(), deviceName);
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).connectingDevice(device.getAddress(), device.getName());
                    }
                });
            }
        }
    }

    /**
     * A new connection resets all calibration and workout state through initFunction, so a fresh
     * calibration is needed; the side menu then blinks and enables the calibration button.
     */
    @Override
    protected void setConnectedDevice(final String deviceAddress, String deviceName) {
        scanUiFlag(false);
        initFunction();
        calibartionBlinkStart();
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).connectedResult(deviceAddress);
                }
            });
        }

        isConnected.set(true);
        calibrationButtonEnable(true);
        sideMenuConnectSet(true);
        calibrationFlag(false);

        // Every entry with this address is marked connected and written back at the same index.
        for (int i = 0; i < connectedDeviceList.size(); i++) {
            SavedDeviceInfo savedDeviceInfo = connectedDeviceList.get(i);
            if (deviceAddress.equals(savedDeviceInfo.getDeviceAddress())) {
                savedDeviceInfo.setStatus(savedDeviceInfo.getStatustoInt("connected"));
                connectedDeviceList.set(i, savedDeviceInfo);
            }
        }
    }

    @Override
    protected void setDisconnectDevice(final String deviceAddress) {
        // The device minimum is cleared so the next device's range starts fresh, then the base
        // class disconnects the device and its entry leaves the list.
        device_min_value = 10000;
        disconnectDevice(deviceAddress);
        for (int i = 0; i < connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(deviceAddress)) {
                connectedDeviceList.remove(i);
            }
        }
        calibrationFlag(false);
        sideMenuClickOff();
        // The side menu returns to the Bluetooth button and the service is told scanning UI is on
        // again.
        bluetoothButtonClicked();

        scanUiFlag(true);

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).disconnectedDevice(deviceAddress);
                }
            });
        }
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        super.onDeviceDisconnecting(device);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    /**
     * Teardown runs only for an address found in connectedDeviceList: it returns to the Bluetooth
     * screen, disables calibration and exercise, starts the connect-button blink and resets state.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        device_min_value = 10000;
        for (int i = 0; i < connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(device.getAddress())) {
                connectedDeviceList.remove(i);
                scanUiFlag(true);
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).disconnectedDevice(device.getAddress());
                        }
                    });
                }
                isConnected.set(false);
                calibartionBlinkEnd();
                sideMenuConnectSet(false);
                calibrationButtonEnable(false);
                exerciseDisable();
                sideMenuClickOff();
                changeFragment("bluetoothButton");
                bluetoothTouchBlinkStart();
                // initFunction runs after the screen change, so it also clears values that
                // calibrationMode(false) inside changeFragment has just restored.
                initFunction();
            }
        }
    }

    /**
     * Same teardown as onDeviceDisconnected, but it also clears the scan list and closes an open
     * settings dialog, and does not start the blink.
     */
    @Override
    protected void setDisconnectedDevice(final String deviceAddress, String deviceName) {
        device_min_value = 10000;
        for (int i = 0; i < connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getDeviceAddress().equals(deviceAddress)) {
                connectedDeviceList.remove(i);
                scanUiFlag(true);

                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).disconnectedDevice(deviceAddress);
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).removeAll();
                        }
                    });
                }

                // The dismiss runs on the UI thread and only while the dialog is showing.
                if (settingDialogFragment != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (settingDialogFragment.isVisible()) {
                                settingDialogFragment.dismiss();
                            }
                        }
                    });
                }
                isConnected.set(false);
                calibartionBlinkEnd();
                sideMenuConnectSet(false);
                calibrationButtonEnable(false);
                exerciseDisable();
                calibrationFlag(false);
                sideMenuClickOff();
                changeFragment("bluetoothButton");

                initFunction();
            }
        }
    }

    @Override
    protected UUID getFilterUUID() {
        // Service UUID handed to the base class for device filtering.
        return HRSManager.HR_SERVICE_UUID;
    }

    /**
     * Called by the side menu with a button key; every screen change goes through changeFragment.
     */
    public void sideMenuClickListener(String selectedSideMenu) {
        changeFragment(selectedSideMenu);
    }

    /**
     * Each switch first stops calibration through calibrationMode(false), which restores the last
     * finished results. If the target fragment is already shown, checkStatus runs at once;
     * otherwise the fragment is replaced, and commit applies that later.
     */
    private void changeFragment(String selectedSideMenu) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment frag = manager.findFragmentById(R.id.fragment_container_left);
        FragmentTransaction transaction = manager.beginTransaction();
        calibrationMode(false);
        if (selectedSideMenu.equals("bluetoothButton")) {
            // Going to the Bluetooth screen stops workout counting.
            isExerciseFlag = true;
            selectedButtonString.set(selectedSideMenu);
            scanUiFlag(true);

            bluetoothButtonClicked();
            if (frag instanceof BluetoothConnectUp1) {
                checkStatus("BluetoothConnect");
            } else {
                transaction.replace(R.id.fragment_container_left, bluetoothConnetFragmentUp1);
                transaction.commit();
            }
        } else if (selectedSideMenu.startsWith("step")) {
            // A step key leaves isExerciseFlag unchanged; checkStatus clears it only when the
            // workout actually starts.
            selectedButtonString.set(selectedSideMenu);

            scanUiFlag(false);

            if (frag instanceof ExerciseFragmentUp1) {
                checkStatus("ExerciseFragment");
            } else {
                transaction.replace(R.id.fragment_container_left, exerciseFragmentFragmentUp1);
                transaction.commit();
            }
        } else if (selectedSideMenu.startsWith("calibrationButton")) {
            // Calibration stops any workout counting before the calibration screen comes up.
            isExerciseFlag = true;

            selectedButtonString.set(selectedSideMenu);

            scanUiFlag(false);


            if (frag instanceof ExerciseFragmentUp1) {
                checkStatus("ExerciseFragment");
            } else {
                transaction.replace(R.id.fragment_container_left, exerciseFragmentFragmentUp1);
                transaction.commit();
            }
        } else if (selectedSideMenu.startsWith("settingButton")) {
            // Opening settings during a running workout copies the counters and parameters into
            // the save fields and keeps the step key, so the dismiss dialog can offer to resume.
            if (!isExerciseFlag) {
                isBeforeExerciseFlag = true;
                saveExerciseCounter = exerciseCounter;
                saveExerciseSetCount = exerciseSetCount;
                saveExerciseTotalSet = exerciseTotalSet;
                saveExerciseStandardPercent = exerciseStandardPercent;
                saveExerciseCountTime = exerciseCountTime;
                saveExerciseNowSetCount = exerciseNowSetCount;
                saveExerciseCountBreak = exerciseCountBreak;
                saveExerciseSetBreak = exerciseSetBreak;
                if (selectedButtonString.get() != null && selectedButtonString.get() != "") {
                    beforeSelectedButtonString.set(selectedButtonString.get());
                }
            }

            selectedButtonString.set(selectedSideMenu);

            // Counting stops while settings are open.
            isExerciseFlag = true;

            // Makes the next BluetoothConnect branch of checkStatus hide the scan fragment
            // contents once; that branch then clears the flag.
            isBluetoothInvisibleFlag = true;
            //공 없애는 핸들러
            ballChangeHandler.removeCallbacks(BallChangeRunnable);

            // A new dialog is made on every open; the SettingDialogFragment branch of checkStatus
            // attaches the dismiss listener to it.
            settingDialogFragment = new SettingDialogFragment();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    settingDialogFragment.show(getSupportFragmentManager(), "SettingDialogFragment");
                }
            });
            // Resets the resume choice; only the Yes button of the resume dialog sets it to 1.
            saveExerciseStage = 0;
            // Settings always open over the Bluetooth fragment in the left pane.
            if (frag instanceof BluetoothConnectUp1) {
                checkStatus("BluetoothConnect");
            } else {
                transaction.replace(R.id.fragment_container_left, bluetoothConnetFragmentUp1);
                transaction.commit();
            }

        }
    }

    // timer (캘리브레이션 타이머)
    public Runnable calibrationRunnable = new Runnable() {
        @Override
        public void run() {
            // One step per post: contract ticks as calibrationPowerUpTimer goes 5 down to 0 a
            // second apart, calibrationBreakTimer waits of 200 ms, relax ticks 5 down to 0 a
            // second apart, then the round ends. With CALIBRATION_COUNT 1 one round runs, about
            // 11.3 s from the first strong reading.
            if (calibrationCounter > 0) {
                if (calibrationPowerUpTimer >= 0) {
                    calibrationStage = 1;
                    final int workoutTimer = CALIBRATION_POWER_UP_TIMER - calibrationPowerUpTimer;
                    // 100 / 5 is 20, so the bar shows 0, 20, 40 and on up to 100 as workoutTimer
                    // goes from 0 to 5.
                    final int percent = workoutTimer * (100 / CALIBRATION_POWER_UP_TIMER);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange(CONTRACT_YOUR_MUSCLE_AS_MUCH_AS_YOU_CAN[LANG]);
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).progressBarChange(percent);
                        }
                    });
                    // The first tick is silent; ticks with 1 or more left beep and the last tick
                    // plays the rep-end sound.
                    if (workoutTimer > 0) {
                        if (calibrationPowerUpTimer >= 1) {
                            soundPool.play(beep_do, 1, 1, 0, 0, 1);
                        } else {
                            soundPool.play(endRepAudio, 1, 1, 0, 0, 1);
                        }
                    }

                    calibrationPowerUpTimer--;

                    // After the last contract tick the next step follows in 100 ms instead of a
                    // full second.
                    if (calibrationPowerUpTimer < 0) {
                        timerHandler.postDelayed(calibrationRunnable, 100);
                    } else {
                        timerHandler.postDelayed(calibrationRunnable, SECOND);
                    }
                } else if (calibrationBreakTimer > 0) {
                    // These ticks only wait; the counter is not refilled at the end of a round, so
                    // later rounds skip the wait.
                    calibrationBreakTimer--;
                    timerHandler.postDelayed(calibrationRunnable, 200);
                } else if (calibrationPowerDownTimer >= 0) {
                    calibrationStage = 2;
                    final int workoutTimer = CALIBRATION_POWER_DOWN_TIMER - calibrationPowerDownTimer;
                    // Same 0 to 100 progress in steps of 20 as the contract phase.
                    final int percent = workoutTimer * (100 / CALIBRATION_POWER_DOWN_TIMER);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange(REALX_AND_WAIT_FOR_A_MOMENT[LANG]);
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).progressBarChange(percent);

                        }
                    });

                    calibrationPowerDownTimer--;
                    timerHandler.postDelayed(calibrationRunnable, SECOND);
                } else {
                    // Round end: both phase timers are refilled for a possible next round.
                    soundPool.play(endAudio, 1, 1, 0, 0, 1);
                    calibrationStage = 3;
                    calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;
                    calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
                    calibrationCounter--;

                    // After the last round the results are saved into the Temp fields, collection
                    // stops and the exercise menu is enabled; the smoothed peak is shown as the
                    // set maximum and calibrationMaxValue as the peak strength.
                    if (calibrationCounter == 0) {
                        isCalibrationDone = true;
                        calibrationFlag(true);
                        ballChangeHandler.removeCallbacks(BallChangeRunnable);
                        exerciseEnable();
                        calibrationOnOff = false;
                        calibrationMinValueTemp = calibrationMinValue;
                        calibrationMaxValueTemp = calibrationMaxValue;
                        maxCaliAvgTemp = maxCaliAvg;
                        //캘리브레이션이 끝나면서 나올 text
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange(CALIBRATION_SUCCESS[LANG]);
                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).progressBarChange(100);
                                calibrationText(String.valueOf(maxCaliAvg));
                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).bottomTitleChange(PEAK_STRENGTH[LANG] + "\n" + calibrationMaxValue + "\n" + SET_MAX_STRENGTH[LANG] + "\n" + maxCaliAvg);
                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setBallMax();
                            }
                        });
                        // calibrationMode(false) cancels the timer and copies back the Temp values
                        // just written, so the measured results stay in place.
                        calibrationMode(false);
                    } else {
                        // The next round starts after 1 s without waiting for another strong
                        // reading.
                        timerHandler.postDelayed(calibrationRunnable, SECOND);
                    }
                }
            }
        }
    };

    //운동공 Handler
    private Runnable BallChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // During calibration the ball follows the device scale and the text shows the smoothed
            // reading; during a workout it follows the calibrated scale and stays at maximum
            // during rests and whenever counting is off.
            if (selectedButtonString.get().equals("calibrationButton")) {
                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).ballChange(devicePercent);
                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setCaliText(String.valueOf(sensorValue));
            } else if (selectedButtonString.get().startsWith("step")) {
                if (isBreakTimeFlag || isExerciseFlag) {
                    ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setBallMax();
                } else {
                    ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).ballChange(caliPercent);
                }
            }
        }
    };

    /**
     * Starting refills the timers, resets the ranges and arms the start trigger, but only while at
     * least one device is listed; otherwise nothing changes. Stopping cancels the pending timer
     * step and copies back the last finished results that are nonzero.
     */
    public void calibrationMode(boolean isStart) {
        if (isStart) {
            //연결이 되었을 경우만.
            if (connectedDeviceList.size() > 0) {
                calibrationCounter = CALIBRATION_COUNT;
                calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;
                calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
                calibrationBreakTimer = CALIBRATION_COUNT;
                // The minimum starts at MAX_SENSOR_VALUE and the maximum at 0, so the first
                // readings replace both.
                calibrationMinValue = MAX_SENSOR_VALUE;
                calibrationMaxValue = 0;
                calibrationOnOff = true;
                isCalibrationStartFlag = true;

                //일대일 캘리브레이션 최대값산정을 위한 initiallize
                maxCaliAvgArray = new ArrayList<Integer>();
                // Fresh 50-sample window and peak for this calibration.
                maxCaliAvg = 0;
            }
        } else {
            calibrationOnOff = false;
            timerHandler.removeCallbacks(calibrationRunnable);
            isCalibrationStartFlag = false;

            //다시원복
            if (calibrationMinValueTemp != 0) {
                calibrationMinValue = calibrationMinValueTemp;
            }

            if (calibrationMaxValueTemp != 0) {
                calibrationMaxValue = calibrationMaxValueTemp;
            }

            if (maxCaliAvgTemp != 0) {
                maxCaliAvg = maxCaliAvgTemp;
            }

        }
    }

    private Runnable AutoConnectStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts the service's auto connection once the binder exists, checking again every
            // second until then.
            if (binder != null) {
                binder.AutoConnectStart();
            } else {
                autoConnectStartHandler.postDelayed(AutoConnectStartRunnable, SECOND);
            }
        }
    };

    private Runnable BreakTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Keeps the ball at maximum during the rest.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //공 MAX_PERCENT로 설정
                    ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setBallMax();
                }
            });
            //쉬는시간임을 알려주기위한 dialog
            breakTimeDialogFragment.setBreakTimeTop(exerciseNowSetCount + 1 + "/" + exerciseTotalSet + SET_IN_PROGRESS[LANG] + "\r\n" + RESTING_TIME[LANG] + "\r\n" + REALX_AND_WAIT_FOR_A_MOMENT[LANG]);
            // Each tick shows the current value before decrementing, so a 6-second rest shows 6
            // down to 0 and ends on the tick that shows 0, about 6 s after it began.
            breakTimeDialogFragment.setBreakTimeMiddle("" + remainBreakTimeSecond);

            if (remainBreakTimeSecond != 0) {
                breakTimeHandler.postDelayed(BreakTimeRunnable, SECOND);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //운동을 다시 시작하세요!
                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).textChange(RESUME_WORKOUT[LANG]);
                    }
                });
                //쉬는시간 flag
                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setIsBreakTime(false);
                // At 0 the dialog closes, the start sound plays and endBreakTime lets readings
                // count again.
                breakTimeDialogFragment.dismiss();
                soundPool.play(startAudio, 1, 1, 0, 0, 1);
                endBreakTime();
            }
            // The decrement also runs on the final tick, leaving -1, which the next rest
            // overwrites before it is read.
            remainBreakTimeSecond--;
        }
    };


    /**
     * Each of these helpers casts the fragment in the right-hand container to SideMenuFragment and
     * forwards one call, so that fragment must be in place whenever they run.
     */
    public void calibartionBlinkStart() {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).calibartionBlinkStart();
    }

    public void calibartionBlinkEnd() {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).calibartionBlinkEnd();
    }

    public void exerciseEnable() {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).exerciseEnable();
    }

    public void exerciseDisable() {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).exerciseDisable();
    }

    public void calibrationButtonEnable(boolean status) {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).calibrationButtonEnable(status);
    }

    public void sideMenuConnectSet(boolean status) {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).setIsConnected(status);
    }

    public void sideMenuClickOff() {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).clickOff();
    }

    public void bluetoothButtonClicked() {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).bluetoothButtonClicked();
    }

    public void calibrationFlag(boolean status) {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).setIsCalibration(status);
    }

    public void calibrationText(String calivalue) {
        ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container_right)).setCalibrationText(calivalue);
    }

    /**
     * Applies the state for the fragment just shown, picked by name; each of the three branches
     * accepts the names it lists.
     */
    public void checkStatus(String frag) {
        if (frag.equals("BluetoothConnect") || frag.equals("BluetoothConnectUp1")) {
            if (isConnected.get()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After settings opened, the scan fragment's contents are hidden once and
                        // the flag is cleared; otherwise they are shown.
                        if (isBluetoothInvisibleFlag) {
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(false);
                            isBluetoothInvisibleFlag = false;
                        } else {
                            ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                        }
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).bluetoothStatus("BLUETOOTH_CONNECTED_SCAN");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //연결시작안하면 계속보이기.
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);

                        // Without a connection the calibration and exercise buttons are disabled.
                        calibrationButtonEnable(false);
                        exerciseDisable();
                    }
                });
            }
        } else if (frag.equals("ExerciseFragment") || frag.equals("ExerciseFragmentUp1")) {
            calibartionBlinkEnd();
            if (selectedButtonString.get().equals("calibrationButton")) {
                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setIsCalibration(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).exerciseStatus("CALIBRATION_STATUS");
                    }
                });
                // Only arms calibration; the timer itself starts on the first strong reading in
                // gainHrValue.
                calibrationMode(true);
            } else if (selectedButtonString.get().startsWith("step")) {
                // Workout number from the key, for example 2 from "step2"; without a finished
                // calibration nothing below runs.
                int exerciseNumber = Integer.valueOf(selectedButtonString.get().substring(4, 5));
                if (isCalibrationDone) {
                    //운동 타입으로 운동맥스값을 결정한다.
                    //최대값 초기화를 시켜주는 처리
                    maxAvg = 0;
                    // Fresh statistics window and sums before counting begins.
                    maxAvgArray = new ArrayList<Integer>();
                    maxAvgCount = 200;
                    valueAvgSum = 0;
                    valueAvgCount = 0;

                    ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setIsBreakTime(false);

                    // Resume path: the counters come back from the snapshot taken when settings
                    // opened, and the display shows the reps already done in the current set.
                    if (saveExerciseStage == 1) {
                        saveExerciseStage = 0;
                        exerciseTotalSet = saveExerciseTotalSet;
                        exerciseStandardPercent = saveExerciseStandardPercent;
                        exerciseSetCount = saveExerciseSetCount;
                        exerciseCountTime = saveExerciseCountTime;
                        exerciseCounter = saveExerciseCounter;

                        exerciseNowSetCount = saveExerciseNowSetCount;
                        exerciseCountBreak = saveExerciseCountBreak;
                        exerciseSetBreak = saveExerciseSetBreak;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setCount(exerciseSetCount, exerciseCounter % exerciseSetCount);
                            }
                        });

                    } else {
                        //운동 세팅값에서 가져오는 처리
                        List<Map> exerciseType = savedExerciseInfo.getExerciseType();
                        // A fresh start reads the parameter map at index number minus 1, so
                        // "step1" reads the first entry; each value is cast to Integer and the
                        // standard percent widened to double.
                        Map exerciseParams = exerciseType.get(exerciseNumber - 1);

                        exerciseTotalSet = (Integer) exerciseParams.get("PARAM_TOTAL_SET_");
                        exerciseStandardPercent = (Integer) exerciseParams.get("PARAM_STANDARD_PERCENT_");
                        exerciseSetCount = (Integer) exerciseParams.get("PARAM_SET_COUNT_");
                        exerciseCountTime = (Integer) exerciseParams.get("PARAM_COUNT_TIME_");
                        exerciseCountBreak = (Integer) exerciseParams.get("PARAM_BREAKTIME_COUNT_");
                        exerciseSetBreak = (Integer) exerciseParams.get("PARAM_BREAKTIME_SET_");

                        // A fresh workout starts at rep 0 of set 0.
                        exerciseNowSetCount = 0;
                        exerciseCounter = 0;


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).setCount(exerciseSetCount, 0);
                            }
                        });
                    }

                    //운동 1,2,3에 따라서 각각에 값들이 설정 된다.
                    isExerciseFlag = false;
                    // isExerciseFlag was cleared just above, so gainHrValue starts counting; rep
                    // timing starts from zero.
                    exerciseSecondGap = 0;
                    exerciseLastTime = 0;
                    exerciseAccumulateTime = 0;

                    // Threshold at exerciseStandardPercent of the calibrated range. Example: a
                    // minimum of 150 and maxCaliAvg of 655 give a step of 5.0, so 30 percent gives
                    // 30 * 5.0 + 150 = 300.
                    double tempPercent = (double) (maxCaliAvg - calibrationMinValue) / (MAX_PERCENT + 1);
                    exerciseStandardValue = (int) ((exerciseStandardPercent * tempPercent) + calibrationMinValue);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).exerciseStatus("EXERCISE_STEP" + String.valueOf(exerciseNumber));
                            //운동 시작 기준값 표시
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).standardChange((int) exerciseStandardPercent);
                            //남은 세트개수 표시
                            ((ExerciseFragmentUp1) exerciseFragmentFragmentUp1).remainSetText(exerciseTotalSet - (exerciseCounter / exerciseSetCount) - 1);
                        }
                    });
                }
            }
        } else if (frag.startsWith("SettingDialogFragment")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Attaches the dismiss listener; getDialog must already return the shown
                    // settings dialog when this runs.
                    settingDialogFragment.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // On dismiss: connected but not calibrated asks for calibration,
                            // calibrated after an interrupted workout asks whether to resume,
                            // calibrated otherwise asks to pick a workout, and not connected
                            // returns to the Bluetooth screen.
                            if (isConnected.get()) {
                                if (!isCalibrationDone) {
                                    calibartionBlinkStart();
                                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                                    ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).setText(PRESS_CALIBRATION_BUTTON[LANG]);

                                } else {
                                    if (isBeforeExerciseFlag) {
                                        AlertDialog.Builder ad = new AlertDialog.Builder(MiniActivity.this);
                                        ad.setTitle(CONTINUE_LAST_WORKOUT[LANG]);
                                        ad.setPositiveButton(SAY_YES[LANG], new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // saveExerciseStage becomes 1 after changeFragment
                                                // returns, so only a checkStatus that runs later,
                                                // not one made inside this call, takes the resume
                                                // path.
                                                changeFragment(beforeSelectedButtonString.get());
                                                saveExerciseStage = 1;
                                            }
                                        });

                                        ad.setNegativeButton(SAY_NO[LANG], new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Declining drops the snapshot's use and asks the
                                                // user to pick a workout.
                                                sideMenuClickOff();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(false);
                                                        //원하는 메뉴를 누르세요
                                                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).setText(CHOOSE_WORKOUT_TO_DO[LANG]);
                                                    }
                                                });
                                            }
                                        });
                                        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                sideMenuClickOff();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(false);
                                                        //원하는 메뉴를 누르세요
                                                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).setText(CHOOSE_WORKOUT_TO_DO[LANG]);
                                                    }
                                                });
                                            }
                                        });
                                        // The flag is cleared as soon as the dialog shows, so the
                                        // resume offer appears once per interrupted workout.
                                        ad.show();
                                        isBeforeExerciseFlag = false;
                                    } else {
                                        sideMenuClickOff();
                                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(false);
                                        //원하는 메뉴를 누르세요
                                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).setText(CHOOSE_WORKOUT_TO_DO[LANG]);
                                    }
                                }
                            } else {
                                ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).visibleFlag(true);
                                // Without a connection the user is sent back to the Bluetooth
                                // screen and the connect button blinks.
                                changeFragment("bluetoothButton");
                                bluetoothTouchBlinkStart();
                            }
                        }
                    });
                }
            });
        }
    }

    private boolean checkAndRequestPermissions() {
        // From API level M on, every permission in MY_PERMISSION_LIST not yet granted is requested
        // and false is returned without scheduling auto connection; when all are granted, or below
        // M, auto connection is scheduled 3 s later and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck;
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (int i = 0; i < MY_PERMISSION_LIST.length; i++) {
                permissionCheck = ContextCompat.checkSelfPermission(this, MY_PERMISSION_LIST[i]);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(MY_PERMISSION_LIST[i]);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            } else {
                autoConnectStartHandler.postDelayed(AutoConnectStartRunnable, 3000);
            }
        } else {
            autoConnectStartHandler.postDelayed(AutoConnectStartRunnable, 3000);
        }
        return true;
    }

    @Override
    protected int getAboutTextId() {
        return 0;
    }

    private void setEnv() {
        setContentView(R.layout.activity_uitest);

        // The returned value is not used here.
        checkAndRequestPermissions();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // maxStreams of 1 lets only one sound play at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        beep_do = soundPool.load(this, R.raw.beep_do, 1);
        endAudio = soundPool.load(this, R.raw.endaudio, 1);
        startAudio = soundPool.load(this, R.raw.startaudio, 1);
        endRepAudio = soundPool.load(this, R.raw.endrepaudio, 1);

        // Opening on the Bluetooth screen also sets selectedButtonString before any reading can be
        // routed.
        changeFragment("bluetoothButton");
    }

    /**
     * Sends the scan UI state to the service 1 s later. With no binder yet, it retries every
     * second with the same flag.
     */
    private void scanUiFlag(final boolean flag) {
        if (binder != null) {
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binder.UiScanning(flag ? "true" : "false");
                }
            }, SECOND);
        } else {
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanUiFlag(flag);
                }
            }, SECOND);
        }
    }

    /**
     * Returns calibration and workout state to idle: threshold 9999, counting off, windows null
     * and device minimum reset. The Temp calibration fields and the save fields keep their values.
     */
    private void initFunction() {

        device_min_value = 10000;

        // The pending calibration step is removed so the timer cannot run on reset values.
        timerHandler.removeCallbacks(calibrationRunnable);
        isCalibrationDone = false;
        calibrationOnOff = false;
        isCalibrationStartFlag = false;
        calibrationMinValue = MAX_SENSOR_VALUE;
        calibrationMaxValue = 0;

        exerciseStandardValue = 9999;
        exerciseLastTime = 0;
        exerciseAccumulateTime = 0;
        exerciseCounter = 0;
        exerciseSecondGap = 0;
        exerciseSetCount = 0;
        exerciseNowSetCount = 0;
        exerciseTotalSet = 0;
        exerciseCountTime = 0;
        isBreakTimeFlag = false;
        isExerciseFlag = true;

        maxAvg = 0;
        maxAvgArray = null;
        maxAvgCount = 200;
        valueAvgSum = 0;
        valueAvgCount = 0;
        exerciseCountBreak = 0;
        exerciseSetBreak = 0;

        maxCaliAvg = 0;
        maxCaliAvgArray = null;
    }

    //선택된 device연결시작
    public void deviceSelect(String deviceAddress) {
        // Calls the binder directly, so it must be bound.
        binder.DeviceSelect(deviceAddress);
    }

    public void setExerciseFlag(boolean exerciseFlag) {
        isExerciseFlag = exerciseFlag;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after onPause has torn down: permissions and auto connection are checked
        // again, the Bluetooth screen returns and its list is cleared; the connect-button blink
        // restarts on every resume.
        if (isOnPause.get()) {
            checkAndRequestPermissions();

            isOnPause.set(false);
            changeFragment("bluetoothButton");

            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).removeAll();
                    }
                });
            }
        }
        bluetoothTouchBlinkStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag keeps the teardown to once per pause and is set last, after initFunction. The
        // binder is dropped and every handler emptied, so no timer, rest countdown or retry runs
        // while paused.
        if (!isOnPause.get()) {
            binder = null;

            ballChangeHandler.removeCallbacks(BallChangeRunnable);

            scanHandler.removeCallbacksAndMessages(null);
            autoConnectStartHandler.removeCallbacksAndMessages(null);
            ballChangeHandler.removeCallbacksAndMessages(null);
            bluetoothBlinkHandler.removeCallbacksAndMessages(null);
            breakTimeHandler.removeCallbacksAndMessages(null);
            timerHandler.removeCallbacksAndMessages(null);

            device_min_value = 10000;

            // Devices are forgotten, so setConnectDevice accepts them again after resuming.
            connectedDeviceList.clear();

            if (settingDialogFragment != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (settingDialogFragment.isVisible()) {
                            settingDialogFragment.dismiss();
                        }
                    }
                });
            }
            if (breakTimeDialogFragment != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (breakTimeDialogFragment.isVisible()) {
                            breakTimeDialogFragment.dismiss();
                        }
                    }
                });
            }

            // Returns to the Bluetooth screen and clears its device list.
            changeFragment("bluetoothButton");
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).removeAll();
                    }
                });
            }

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
        // Frees the loaded sounds when the activity is destroyed.
        soundPool.release();
    }

    public SavedExerciseInfo getSavedExerciseInfo() {
        return savedExerciseInfo;
    }

    public void setSavedExerciseInfo() {
        // Sends the current settings object to the service; the binder must be bound.
        binder.SetPreferences(savedExerciseInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back must be pressed twice within EXIT_LIMIT_SECOND seconds to exit. Example: presses 2
        // s apart finish all activities and end the process; presses 4 s apart only restart the
        // window with a new toast.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (0 == exitCount) {
                exitCount = System.currentTimeMillis();
                Toast.makeText(this, getString(R.string.please_click_back_again_to_exit), Toast.LENGTH_LONG).show();
            } else {
                if ((int) (System.currentTimeMillis() - exitCount) < EXIT_LIMIT_SECOND * SECOND) {
                    finishAffinity();
                    System.runFinalization();
                    System.exit(0);
                } else {
                    exitCount = System.currentTimeMillis();
                    Toast.makeText(this, getString(R.string.please_click_back_again_to_exit), Toast.LENGTH_LONG).show();
                }
            }
        }
        // false is returned for every key, back included.
        return false;
    }

    public void endBreakTime() {
        isBreakTimeFlag = false;
    }

    private Runnable bluetoothStartBlink = new Runnable() {
        @Override
        public void run() {
            // From 3000 the ticks give 2500, 2000 and so on down to 0, then -500; odd multiples of
            // 500 show ON and even ones OFF, and -500 (remainder -1) shows ON. At 0 the check
            // still reposts, and after -500 the status becomes scan.
            bluetoothBlinkTime = bluetoothBlinkTime - BLUETOOTH_PUSH_BLINK_ONE_TIME;
            if (((bluetoothBlinkTime / BLUETOOTH_PUSH_BLINK_ONE_TIME) % 2) == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).bluetoothStatus("BLUETOOTH_START_OFF");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).bluetoothStatus("BLUETOOTH_START_ON");
                    }
                });
            }

            if (bluetoothBlinkTime >= 0) {
                bluetoothBlinkHandler.postDelayed(bluetoothStartBlink, BLUETOOTH_PUSH_BLINK_ONE_TIME);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BluetoothConnectUp1) bluetoothConnetFragmentUp1).bluetoothStatus("BLUETOOTH_SCAN");
                    }
                });
            }
        }
    };

    // 블루투스 실행시 touch Blink 효과
    public void bluetoothTouchBlinkStart() {
        // Stopping first keeps two blink chains from running at once on the shared counter.
        bluetoothTouchBlinkStop();
        bluetoothBlinkTime = BLUETOOTH_PUSH_BLINK_TOTAL_TIME;
        bluetoothBlinkHandler.postDelayed(bluetoothStartBlink, 0);
    }

    public void bluetoothTouchBlinkStop() {
        bluetoothBlinkTime = 0;
        bluetoothBlinkHandler.removeCallbacks(bluetoothStartBlink);
    }

    /**
     * Workout numbers 1 to 4 map to the four names in the current language; any other number gives
     * an empty string.
     */
    public String getExerciseName(int workoutNumber) {
        String workoutName = "";
        switch (workoutNumber) {
            case 1:
                workoutName = WORKOUT_NAME_WARMUP_COOLDOWN[LANG];
                break;
            case 2:
                workoutName = WORKOUT_NAME_ENDURANCE[LANG];
                break;
            case 3:
                workoutName = WORKOUT_NAME_STRENGTH[LANG];
                break;
            case 4:
                workoutName = WORKOUT_NAME_AREOBIC[LANG];
                break;
        }
        return workoutName;
    }

}
