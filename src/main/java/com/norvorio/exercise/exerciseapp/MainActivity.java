/*
 * Hosts a local HTML page in a WebView and connects it to a Bluetooth heart-rate-service sensor
 * whose readings drive a calibration routine and timed exercise repetitions. Page scripts call
 * methods on an object registered as "CRETA" to scan, connect, start or stop calibration and
 * exercise, and exchange settings. The activity answers by loading javascript: URLs through
 * excuteWebViewJavaScript. Each reading from onHRValueReceived is routed by webviewStage: stage 1
 * feeds calibration, whose one-second countdown runs as calibrationRunnable on timerHandler.
 * Stages above 1, allowed only after calibration is done, time how long readings stay above a
 * threshold and count repetitions and sets. Scan events arrive through callback, and connection
 * changes through the HRSManagerCallbacks methods.
 */
package com.norvorio.exercise.exerciseapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norvorio.exercise.exerciseapp.controller.BleScanner;
import com.norvorio.exercise.exerciseapp.controller.SimpleListner;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.DataHRS;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSManager;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSManagerCallbacks;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.Logger;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements HRSManagerCallbacks, SimpleListner {

    private String TAG = "MainActivity";

    // 외부 저장시 퍼미션
    public final int MY_PERMISSINO_READ_EXTERNAL_STORAGE = 1;

    // 블루투스 접근시 퍼미션
    public final int MY_PERMISSINO_ACCESS_FINE_LOCATION = 2;

    // 블루투스 접근시 퍼미션
    public final int MY_PERMISSINO_ACCESS_COARSE_LOCATION = 3;

    // 블루투스 Heart Rate 매니저
    private final HRSManager manager = new HRSManager(this);


    /**
     * Assigned in setUI, which onCreate runs before settingWebView; excuteWebViewJavaScript posts
     * to it, so no script can be sent before setUI.
     */
    private WebView webView;
    private WebSettings webSettings;


    // 블루투스 스캔
    private BleScanner bleScanner;

    // 접속한 디바이스
    private BluetoothDevice connectedDevice = null;

    // 접속한 디바이스 bonding 체크
    private Handler mBondedHandler = new Handler();

    // timerhandler
    public Handler timerHandler = new Handler();

    /**
     * Calibration rounds per start; wvCalibartionMode(true) copies it into calibrationCounter, so
     * that field's initial 3 is overwritten before the countdown can run.
     */
    private final int CALIBRATION_COUNT       = 1;
    /**
     * Push-phase ticks, one per second; with 5 the bar gets 100/5 = 20 per tick and shows 0, 20,
     * 40, 60, 80.
     */
    private final int CALIBRATION_POWER_UP_TIMER   = 5;
    /**
     * Release-phase ticks; 100/3 truncates to 33, so the bar shows 0, 33, 66 before the round-end
     * tick resets it to 0.
     */
    private final int CALIBRATION_POWER_DOWN_TIMER = 3;



    private ILogSession mLogSession;
    /**
     * Created in onCreate with a single stream and released in onDestroy; beep_do and endAudio
     * hold the sample ids it returned.
     */
    private SoundPool soundPool;

    /**
     * Set to 1 during the push countdown, 2 during release and 3 on the tick that ends a round.
     */
    public int calibrationStage = 0;        // calibration 단계
    public int calibrationCounter = 3;        // calibration횟수
    public int calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;        // calibration자바타이머용 타이머
    public int calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;        // calibration자바타이머용 타이머
    /**
     * Widened by every reading while webviewStage is 1, including readings before the countdown
     * starts; wvExerciseStart derives exerciseStandardValue from this pair.
     */
    public int calibrationMinValue;    // calibration최저값
    public int calibrationMaxValue;    // calibration최고값
    public boolean calibrationOnOff = false;

    /**
     * Set when the last calibration round ends; nothing here resets it, so it stays true even
     * while a later calibration runs.
     */
    public boolean isCalibrationDone = false;

    /**
     * webViewStage 값
     * 0 : 대기 상태
     * 1 : Calibration 중
     * exStage : 운동중, 해당 stage로
     */
    private int webviewStage = 0;

    /**
     * Wall-clock millis of the last reading at or above the threshold; 0 means no hold is in
     * progress, so the next such reading only starts timing.
     */
    private long exerciseLastTime = 0;
    /**
     * Milliseconds held toward the current repetition; it survives readings below the threshold
     * and is cleared when a repetition completes or an exercise starts or stops.
     */
    private long exerciseAccumulateTime = 0;

    /**
     * Repetitions done in the running exercise; modulo EXERCISE_SET_COUNT gives the position
     * within the set, and divided by it gives the sets done.
     */
    private int exerciseCounter = 0;


    private final int SECOND = 1000;

    /**
     * Repetitions per set and seconds per repetition, both replaceable by wvSetPreferences;
     * onHRValueReceived reads them on every reading, so a change applies to an exercise already
     * running.
     */
    private int EXERCISE_SET_COUNT     = 5;
    private int EXERCISE_COUNTING_TIME = 10;

    /**
     * Sets for levels 1 to 4, chosen in wvExerciseStart where webviewStage 2 to 5 maps to these in
     * order.
     */
    private int NUM1_EXERCISE_SET_COUNT   = 2;
    private int NUM2_EXERCISE_SET_COUNT   = 3;
    private int NUM3_EXERCISE_SET_COUNT   = 4;
    private int NUM4_EXERCISE_SET_COUNT   = 1;

    /**
     * Percent of the calibrated range that a reading must reach at each level.
     */
    private int NUM1_EXERCISE_SET_PERCENT = 40;
    private int NUM2_EXERCISE_SET_PERCENT = 50;
    private int NUM3_EXERCISE_SET_PERCENT = 60;
    private int NUM4_EXERCISE_SET_PERCENT = 10;



    /**
     * Sets required for the running exercise, copied from one of the level set counts.
     */
    private int exerciseSetCount = 0;
    /**
     * Value of exerciseAccumulateTime at the last per-second beep.
     */
    private long exerciseSecondGap = 0;
    /**
     * Reading threshold for counting a hold; it is recomputed on each wvExerciseStart, and
     * wvExerciseStop sets it to 9999.
     */
    private int exerciseStandardValue = 0;
    private boolean isExerciseBeforeValueFlag = false;


    /**
     * Lowest reading since the last connection, starting at 10000 and reset to it in
     * onDeviceConnected; the calibration countdown waits for a reading more than 100 above it.
     */
    private int  device_min_value           = 10000;
    /**
     * Armed by wvCalibartionMode(true) and cleared when the countdown is posted, so
     * calibrationRunnable is started only once per calibration.
     */
    private boolean isCalibrationStartFlag  = false;

    /**
     * Sample ids returned by soundPool.load in onCreate; 0 until then.
     */
    private int beep_do = 0;

    private int endAudio = 0;


    /**
     * Performs one one-second calibration tick and reposts itself on timerHandler until
     * calibrationCounter reaches 0, doing nothing if it already is 0. A round is
     * CALIBRATION_POWER_UP_TIMER push ticks, each with a beep, then CALIBRATION_POWER_DOWN_TIMER
     * release ticks. A final tick then plays endAudio, reloads both timers and decrements the
     * counter. Example with 5 and 3: ticks 1-5 push, 6-8 release, tick 9 ends the round, about 8
     * seconds after the first tick; wvCalibartionMode(false) cancels a pending tick.
     */
    public Runnable calibrationRunnable = new Runnable() { @Override public void run() {
        if(calibrationCounter > 0){
            if(calibrationPowerUpTimer > 0){
                calibrationStage = 1;
                excuteWebViewJavaScript("javascript:exerciseHeaderChange('최대한 힘을 주세요! "+calibrationPowerUpTimer+"')");
                int timerGap = 100/CALIBRATION_POWER_UP_TIMER;
                int calibrationProgressValue = timerGap * (CALIBRATION_POWER_UP_TIMER-calibrationPowerUpTimer);
                excuteWebViewJavaScript("javascript:timeBarChange('"+ calibrationProgressValue +"')");
                calibrationPowerUpTimer--;
                soundPool.play(beep_do, 1, 1, 0, 0, 1);
            }else if(calibrationPowerDownTimer > 0){
                calibrationStage = 2;
                excuteWebViewJavaScript("javascript:exerciseHeaderChange('힘을 빼 주세요! "+calibrationPowerDownTimer+"')");
                int timerGap = 100/CALIBRATION_POWER_DOWN_TIMER;
                int calibrationProgressValue = timerGap * (CALIBRATION_POWER_DOWN_TIMER-calibrationPowerDownTimer);
                excuteWebViewJavaScript("javascript:timeBarChange('"+ calibrationProgressValue +"')");
                calibrationPowerDownTimer--;
            }else{
                // Round end: the timers are reloaded so a following round starts again from the
                // push phase.
                soundPool.play(endAudio, 1, 1, 0, 0, 1);
                excuteWebViewJavaScript("javascript:timeBarChange('0')");
                calibrationStage = 3;
                calibrationPowerUpTimer = CALIBRATION_POWER_UP_TIMER;        // calibration자바타이머용 타이머
                calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;        // calibration자바타이머용 타이머
                calibrationCounter--;
                // Every case sends the same footer update; a counter outside 0 to 2 sends none.
                switch (calibrationCounter) {
                    case 2:
                        excuteWebViewJavaScript("javascript:footerCircleChange('"+CALIBRATION_COUNT+"','"+calibrationCounter+"')");
                        break;
                    case 1:
                        excuteWebViewJavaScript("javascript:footerCircleChange('"+CALIBRATION_COUNT+"','"+calibrationCounter+"')");
                        break;
                    case 0:
                        excuteWebViewJavaScript("javascript:footerCircleChange('"+CALIBRATION_COUNT+"','"+calibrationCounter+"')");
                        break;
                    default:
                        break;
                }

                // Last round: the recorded min and max go to the page, webviewStage 0 stops
                // further calibration readings, and returning without reposting ends the timer.
                if(calibrationCounter == 0){
                    excuteWebViewJavaScript("javascript:exerciseHeaderChange('캘리브레이션 완료')");
                    excuteWebViewJavaScript("javascript:calibrationEnd('" + calibrationMinValue + "','"+ calibrationMaxValue+"')");
                    // The Toast is posted to the main looper, so it does not depend on which
                    // looper timerHandler runs on.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() { Toast.makeText(getApplicationContext(), "캘리브레이션 완료" , Toast.LENGTH_LONG).show(); } }, 0 );
                    isCalibrationDone = true;
                    calibrationOnOff = false;
                    webviewStage = 0;
                    return;
                }else{
                    excuteWebViewJavaScript("javascript:exerciseHeaderChange('다시 준비하세요')");
                }
            }
            // Every tick except the final one reposts, which keeps the one-second cadence.
            timerHandler.postDelayed(calibrationRunnable, SECOND);

        }
    }};

    /**
     * Order matters: setUI must assign webView before settingWebView registers the interface and
     * loads the page, and soundPool must exist before any tick plays a sample. The manager reports
     * back to this activity, and the scanner receives the heart rate service UUID and this
     * activity as its listener.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager.setGattCallbacks(this);
        bleScanner = BleScanner.getInstance((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE), HRSManager.HR_SERVICE_UUID, this);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        beep_do = soundPool.load(this, R.raw.beep_do, 1);
        endAudio = soundPool.load(this, R.raw.endaudio, 1);

        setUI();
        setPermission();
        settingWebView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
    }

    /**
     * Handles scanner events only from senderClass "MainActivity" or "WebViewController", choosing
     * the action by registerCode. For "addBluetoothList", an object that is not a ScanResult still
     * reaches the page, with both arguments as the text null because escapeJsString maps null to
     * "null".
     */
    @Override public void callback(String senderClass, String registerCode, Object object) {
        if(senderClass.equals("MainActivity") || senderClass.equals("WebViewController")) {
            if(registerCode.equals("onDeviceSelected") && object instanceof BluetoothDevice) {
                onDeviceSelected((BluetoothDevice)object);
            }
            if(registerCode.equals("addBluetoothList")) {
                String addr = null;
                String name = null;

                if (object instanceof ScanResult) {
                    ScanResult res = (ScanResult)object;
                    name = res.getDevice().getName();
                    addr = res.getDevice().getAddress();
                }
                // Escaping keeps quotes or other characters in a device name from closing the
                // single-quoted script argument.
                excuteWebViewJavaScript("javascript:modalBtScanDeviceAdd('" + escapeJsString(addr) + "','" + escapeJsString(name) + "')");
            }
            if(registerCode.equals("scanTimeOut")) {
                excuteWebViewJavaScript("javascript:scanTimeOut()");
            }
        }
    }

    /**
     * Opens a log session when getLoggerProfileTitle gives a positive resource id, falls back to
     * getLocalAuthorityLogger's URI, and hands the session, possibly null, to the manager before
     * connecting. connectedDevice is set here, before the link is up; onDeviceConnected later
     * passes it to the scanner.
     */
    public void onDeviceSelected(final BluetoothDevice device) {
        final int title = getLoggerProfileTitle();
        if (title > 0) {
            // When no logger session is returned and no local authority is given, mLogSession
            // is null and the manager gets no logger.
            mLogSession = Logger.newSession(getApplicationContext(), getString(title), device.getAddress(), device.getName());
            if (mLogSession == null) {
                Uri uri = getLocalAuthorityLogger();
                if (uri != null) {
                    mLogSession = LocalLogSession.newSession(getApplicationContext(), uri, device.getAddress(), device.getName());
                }
            }
        }
        manager.setLogger(mLogSession);
        connectedDevice = device;
        manager.connect(device);
    }


    /**
     * Handles each sensor reading. The running minimum is updated first, so the calibration start
     * test compares against a minimum that already includes this reading. Stage 1 widens the
     * calibration range and echoes the value. Stages above 1, after calibration, time holds at or
     * above exerciseStandardValue. Stage 0 only updates the minimum.
     */
    @Override public void onHRValueReceived(BluetoothDevice device, DataHRS hrData) {
        int hrValue = hrData.getValue();

        if(device_min_value > hrValue) {
            device_min_value = hrValue;
        }

        // calibration
        if(webviewStage == 1){
            // Example: with a lowest reading of 400, a reading of 501 starts the countdown and 500
            // does not; the flag is cleared first so later high readings do not post it again.
            if(isCalibrationStartFlag && (device_min_value + 100 < hrValue)) {
                isCalibrationStartFlag = false;
                timerHandler.postDelayed(calibrationRunnable, 0);
            }
            if(calibrationMinValue > hrValue) {
                calibrationMinValue = hrValue;
            }
            if(calibrationMaxValue < hrValue) {
                calibrationMaxValue = hrValue;
            }
            excuteWebViewJavaScript("javascript:rawCalibrationDataSendWeb('" + hrValue + "')");
        }
        else if(webviewStage > 1 && isCalibrationDone){

            //운동중
            if(exerciseStandardValue <= hrValue) {


                // The first reading at the threshold only stamps the time; the time between
                // readings is added from the next reading on.
                if(0 == exerciseLastTime){
                    exerciseLastTime = System.currentTimeMillis();
                } else {

                    //현재 시간으로 바꾸고 마지막 시간 값을 더해준다.
                    exerciseAccumulateTime = exerciseAccumulateTime + (System.currentTimeMillis() - exerciseLastTime);

                    //변수에 현재 시간 업데이트
                    exerciseLastTime = System.currentTimeMillis();

                    //한 세트가 끝났으면
                    if(EXERCISE_COUNTING_TIME <= ((int)(exerciseAccumulateTime/SECOND))) {
                        // Repetition complete: timing resets for the next one. Example with 5 per
                        // set: after the 7th repetition the footer gets 7 % 5 = 2 and the set
                        // count 7 / 5 = 1.
                        exerciseSecondGap = 0;
                        soundPool.play(endAudio, 1, 1, 0, 0, 1);
                        exerciseCounter++;
                        exerciseLastTime = 0;
                        exerciseAccumulateTime = 0;
                        excuteWebViewJavaScript("javascript:timeBarChange('100')");
                        excuteWebViewJavaScript("javascript:footerCircleChange('"+EXERCISE_SET_COUNT+"','"+(exerciseCounter % EXERCISE_SET_COUNT) + "')");
                        excuteWebViewJavaScript("javascript:setCountChange('" +exerciseSetCount+ "','" + (exerciseCounter / EXERCISE_SET_COUNT) + "')");
                        // The exercise ends after EXERCISE_SET_COUNT × exerciseSetCount
                        // repetitions, e.g. 5 × 2 = 10 at level 1; webviewStage - 1 gives back the
                        // stage the page passed to wvExerciseStart.
                        if(exerciseCounter >= EXERCISE_SET_COUNT * exerciseSetCount) {
                            excuteWebViewJavaScript("javascript:exerciseEnd('"+(webviewStage-1)+"')");
                            webviewStage = 0;
                        }

                    } else {
                        // One beep per second of accumulated hold. Example: totals of 900, 1300
                        // and 2350 ms beep at 1300 (1300 - 0) and at 2350 (2350 - 1300), not at
                        // 900.
                        if((exerciseAccumulateTime - exerciseSecondGap) >= SECOND) {
                            exerciseSecondGap = exerciseAccumulateTime;
                            soundPool.play(beep_do, 1, 1, 0, 0, 1);
                        }
                        // exerciseAccumulateTime/SECOND is a long division, so the bar moves in
                        // whole-second steps. Example: 7400 ms with a 10-second repetition gives
                        // 70.
                        excuteWebViewJavaScript("javascript:timeBarChange('" + ((int)(((double)(exerciseAccumulateTime/SECOND)/EXERCISE_COUNTING_TIME)*100)) + "')");
                    }
                }

            } else {
                //끝났으면
                if(0 != exerciseLastTime) {
                    //변수에 현재 시간 업데이트
                    exerciseAccumulateTime = exerciseAccumulateTime + (System.currentTimeMillis() - exerciseLastTime);
                }
                // The interval up to this low reading is still added, but clearing
                // exerciseLastTime makes the next high reading restart timing instead of counting
                // the gap.
                exerciseLastTime = 0;
            }
            // Raw values go to the page here only while exercising; stage 1 sends them through
            // rawCalibrationDataSendWeb instead.
            excuteWebViewJavaScript("javascript:rawDataSendWeb('" + hrValue + "')");
        }
    }

    /**
     * Clearing connectedDevice makes wvCalibartionMode(true) refuse to start until another device
     * is selected; the page gets an empty btConnectResult.
     */
    @Override public void onDeviceDisconnected(final BluetoothDevice device) {
        connectedDevice = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                excuteWebViewJavaScript("javascript:btConnectResult('')");
                Toast.makeText(getApplicationContext(), device.getName() + " 끊김" , Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resets the running minimum so the calibration start test uses only this connection's
     * readings, and hands connectedDevice, set in onDeviceSelected, to the scanner's bonded list.
     */
    @Override public void onDeviceConnected(final BluetoothDevice device) {
        device_min_value = 10000;
        bleScanner.addBondedDevices(connectedDevice);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                excuteWebViewJavaScript("javascript:btConnectResult('"+escapeJsString(device.getName())+"','"+escapeJsString(device.getAddress())+"')");
                Toast.makeText(getApplicationContext(), device.getName() + " 연결" , Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * The manager callbacks from here down to onServicesDiscovered are accepted and ignored.
     */
    @Override public void onBatteryValueReceived(BluetoothDevice device, int value) {}

    @Override public void onBonded(BluetoothDevice bluetoothDevice) {}

    @Override public void onBondingRequired(BluetoothDevice device) {}

    @Override public void onDeviceConnecting(BluetoothDevice device) {}

    @Override public void onDeviceDisconnecting(BluetoothDevice device) {}

    @Override public void onDeviceNotSupported(BluetoothDevice device) {}

    @Override public void onDeviceReady(BluetoothDevice device) {}

    @Override public void onError(BluetoothDevice device, String message, int errorCode) {}

    @Override public void onHRSensorPositionFound(BluetoothDevice device, String position) {}

    @Override public void onLinklossOccur(BluetoothDevice device) {}

    @Override public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {}

    /**
     * Returning false declines battery level notifications.
     */
    @Override public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) { return false; }

    /**
     * Permission results are ignored; checkPermissionMethod sends every request with code 0.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}


    private void addWebViewInterface() {
        webView.addJavascriptInterface(new Object() { // JavaScript 인터페이스 추가
            @JavascriptInterface
            public void wvBtScanStart() {
                bleScanner.stopScan();
                bleScanner.startScan();
            }

            @JavascriptInterface
            public void wvBluetoothConnect(String deviceId) {
                bleScanner.onDeviceSelected(deviceId);
                bleScanner.stopScan();
            }


            @JavascriptInterface
            public void wvBluetoothDisConnect(String deviceId) {
                // Disconnects whatever device the manager holds, and only if it is connected.
                if(manager.isConnected()) {
                    manager.disconnect();
                }
            }


            @JavascriptInterface
            public void wvStopScan() {
                bleScanner.stopScan();
            }

            @JavascriptInterface
            public void wvCalibartionMode(boolean flag) {
                if(flag){
                    if(connectedDevice != null) {
                        calibrationCounter       = CALIBRATION_COUNT;
                        calibrationPowerUpTimer  = CALIBRATION_POWER_UP_TIMER;
                        calibrationPowerDownTimer = CALIBRATION_POWER_DOWN_TIMER;
                        // Min starts at 940 and max at 0, so a reading below 940 lowers the
                        // minimum and any reading above 0 raises the maximum; the range is kept
                        // across rounds.
                        calibrationMinValue      = 940;
                        calibrationMaxValue      = 0;
                        calibrationOnOff         = true;

                        excuteWebViewJavaScript("javascript:setCountChange('0,0')");
                        excuteWebViewJavaScript("javascript:footerCircleChange('" + CALIBRATION_COUNT + "','" + calibrationCounter + "')");

                        isCalibrationStartFlag = true;
                        webviewStage = 1;

                    } else {
                        excuteWebViewJavaScript("javascript:calibartionMode('false')");
                        excuteWebViewJavaScript("javascript:btConnectResult('')");

                    }
                } else {
                    calibrationOnOff = false;
                    excuteWebViewJavaScript("javascript:footerCircleChange('0,0')");
                    timerHandler.removeCallbacks(calibrationRunnable);
                    webviewStage = 0;
                    isCalibrationStartFlag = false;
                }
            }

            @JavascriptInterface
            public void wvExerciseStart(int stage) {
                if(isCalibrationDone) {
                    if(webviewStage == 0) {
                        webviewStage = stage+1;
                        exerciseSecondGap = 0;

                        double exerciseLevelPersent = 0; // 1,2,3,4 = 40,50,60,10

                        switch (webviewStage) {
                            case 2:
                                exerciseSetCount = NUM1_EXERCISE_SET_COUNT;
                                exerciseLevelPersent = NUM1_EXERCISE_SET_PERCENT;
                                break;
                            case 3:
                                exerciseSetCount = NUM2_EXERCISE_SET_COUNT;
                                exerciseLevelPersent = NUM2_EXERCISE_SET_PERCENT;
                                break;
                            case 4:
                                exerciseSetCount = NUM3_EXERCISE_SET_COUNT;
                                exerciseLevelPersent = NUM3_EXERCISE_SET_PERCENT;
                                break;
                            case 5:
                                exerciseSetCount = NUM4_EXERCISE_SET_COUNT;
                                exerciseLevelPersent = NUM4_EXERCISE_SET_PERCENT;
                                break;
                        }

                        exerciseLastTime = 0;
                        exerciseCounter = 0;
                        exerciseAccumulateTime = 0;

                        // Threshold is min + (max - min) / 101 × percent, truncated. Example: min
                        // 200, max 705, 40%: 505 / 101 = 5.0, × 40 = 200, + 200 = 400.
                        exerciseStandardValue = (int)(((double)(calibrationMaxValue - calibrationMinValue) / 101)*exerciseLevelPersent + calibrationMinValue);

                    } else {
                        excuteWebViewJavaScript("javascript:snackBarShow('다른 운동을 종료해주세요,3')");
                    }
                }
            }

            @JavascriptInterface
            public void wvExerciseStop(int stage) {
                exerciseStandardValue = 9999;
                // webviewStage 0 stops onHRValueReceived from counting, and the reset timers let
                // the next wvExerciseStart begin from zero.
                webviewStage = 0;
                exerciseLastTime = 0;
                exerciseAccumulateTime = 0;
                exerciseCounter = 0;
                exerciseSecondGap = 0;
            }

            @JavascriptInterface
            public void wvBeepStart(final int toneType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new generator at volume 100 is created for each call and plays toneType
                        // for 500 ms; the generator is released when it ends.
                        final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        // toneType goes straight to ToneGenerator.startTone, so the page must send
                        // one of its tone constants.
                        toneGen.startTone(toneType, 500);
                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toneGen.release();
                            }
                        }, 500);
                    }
                });
            }

            @JavascriptInterface
            public void wvSetPreferences(String json) {
                try
                {
                    JSONObject obj = new JSONObject(json);

                    EXERCISE_SET_COUNT = obj.getInt("EXERCISE_SET_COUNT");
                    EXERCISE_COUNTING_TIME = obj.getInt("EXERCISE_COUNTING_TIME");

                    NUM1_EXERCISE_SET_COUNT = obj.getInt("NUM1_EXERCISE_SET_COUNT");
                    NUM1_EXERCISE_SET_PERCENT = obj.getInt("NUM1_EXERCISE_SET_PERCENT");

                    NUM2_EXERCISE_SET_COUNT = obj.getInt("NUM2_EXERCISE_SET_COUNT");
                    NUM2_EXERCISE_SET_PERCENT = obj.getInt("NUM2_EXERCISE_SET_PERCENT");

                    NUM3_EXERCISE_SET_COUNT = obj.getInt("NUM3_EXERCISE_SET_COUNT");
                    NUM3_EXERCISE_SET_PERCENT = obj.getInt("NUM3_EXERCISE_SET_PERCENT");

                    NUM4_EXERCISE_SET_COUNT = obj.getInt("NUM4_EXERCISE_SET_COUNT");
                    NUM4_EXERCISE_SET_PERCENT = obj.getInt("NUM4_EXERCISE_SET_PERCENT");

                }
                catch(JSONException e) {
                    e.getStackTrace();
                }
            }

            @JavascriptInterface
            public void wvGetPreferences() {
                JSONObject preferences = new JSONObject();
                try
                {
                    preferences.put("EXERCISE_SET_COUNT", EXERCISE_SET_COUNT);
                    preferences.put("EXERCISE_COUNTING_TIME", EXERCISE_COUNTING_TIME);

                    preferences.put("NUM1_EXERCISE_SET_COUNT", NUM1_EXERCISE_SET_COUNT);
                    preferences.put("NUM1_EXERCISE_SET_PERCENT", NUM1_EXERCISE_SET_PERCENT);

                    preferences.put("NUM2_EXERCISE_SET_COUNT", NUM2_EXERCISE_SET_COUNT);
                    preferences.put("NUM2_EXERCISE_SET_PERCENT", NUM2_EXERCISE_SET_PERCENT);

                    preferences.put("NUM3_EXERCISE_SET_COUNT", NUM3_EXERCISE_SET_COUNT);
                    preferences.put("NUM3_EXERCISE_SET_PERCENT", NUM3_EXERCISE_SET_PERCENT);

                    preferences.put("NUM4_EXERCISE_SET_COUNT", NUM4_EXERCISE_SET_COUNT);
                    preferences.put("NUM4_EXERCISE_SET_PERCENT", NUM4_EXERCISE_SET_PERCENT);

                }
                catch(JSONException e) {
                    e.getStackTrace();
                }

                excuteWebViewJavaScript("javascript:receivePreferences('"+preferences.toString().replace("\\","")+"')");
            }

        }  , "CRETA" );
    }

    /**
     * The interface and client are installed before startWebView loads the page, so page scripts
     * can reach CRETA from the first load.
     */
    private void settingWebView() {
        //웹뷰 세팅
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // allow script, 자바 스크립트 허용
        webSettings.setAllowFileAccess(true); // 파일 접근 허용
        webSettings.setMediaPlaybackRequiresUserGesture(false); // user gesture 없이 video와 audio 실행 허용

        webSettings.setDomStorageEnabled(true); // web Storage API 사용 허용

        addWebViewInterface();
        webViewClient();
        startWebView();
    }


    //운동 초기 웹뷰 페이지 시작
    private void startWebView() {
        // excuteWebViewJavaScript is plain loadUrl, so it also loads this asset page.
        excuteWebViewJavaScript("file:///android_asset/www/html/simple_exercise.html");
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == ':' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /**
     * Posting to the WebView runs loadUrl on its UI thread whichever thread calls this, in the
     * order posted; a javascript: URL runs in the current page, any other URL navigates.
     */
    private void excuteWebViewJavaScript(final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    private void webViewClient() {
        webView.setWebViewClient(new WebViewClient() { // 페이지 이동을 자연스럽게 하도록 WebViewClient 설정
            //url이 바뀌었을 경우 호출
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load every link itself instead of passing it to
                // another app.
                return false;
            }
        });
    }

    /**
     * Back finishes all activities of the task and ends the process, so the final return is
     * reached only for other keys.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAffinity();
            System.runFinalization();
            System.exit(0);
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setUI(){
        setContentView(R.layout.activity_main);
        // Keeps the screen on and hides the status bar while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView = findViewById(R.id.activity_main_webview);

    }

    /**
     * Asks the user to enable Bluetooth if it is off, then checks each listed permission and
     * requests those not yet granted, one request per permission.
     */
    private void setPermission(){

        //블루투스 활성화 여부 확인
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            checkPermissionMethod(Manifest.permission.READ_EXTERNAL_STORAGE);
            checkPermissionMethod(Manifest.permission.ACCESS_COARSE_LOCATION);
            checkPermissionMethod(Manifest.permission.ACCESS_FINE_LOCATION);

            checkPermissionMethod(Manifest.permission.BLUETOOTH_ADMIN);
            checkPermissionMethod(Manifest.permission.BLUETOOTH_PRIVILEGED);
            checkPermissionMethod(Manifest.permission.BLUETOOTH);
            checkPermissionMethod(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            checkPermissionMethod(Manifest.permission.WAKE_LOCK);
        }
    }

    /**
     * Requests the permission with code 0 when it is not granted; the rationale check only picks a
     * log line. It returns false in every case.
     */
    public boolean checkPermissionMethod(String permission) {
        int checkCallPhonePermission = ContextCompat.checkSelfPermission(this, permission);
        if (checkCallPhonePermission == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkPermissionMethod 1 ");
        }else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){
                Log.d(TAG, "checkPermissionMethod 2 ");
            } else {
                Log.d(TAG, "checkPermissionMethod 3 ");
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        }

        return false;
    }

    /**
     * Returning null leaves onDeviceSelected without a fallback log URI; being protected, it can
     * be overridden.
     */
    protected Uri getLocalAuthorityLogger() { return null; }

    /**
     * A resource id is positive, so onDeviceSelected always tries to open a log session.
     */
    protected int getLoggerProfileTitle() { return R.string.hrs_feature_title; }
 
}
