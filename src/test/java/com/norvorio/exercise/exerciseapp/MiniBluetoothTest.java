package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.ListView;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.AutoHRSMultiService;
import com.norvorio.exercise.exerciseapp.view.BluetoothConnectUp1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * MiniActivity finds, selects, connects and reconnects a sensor, from its start, with the sensor
 * played by Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniBluetoothTest {
    private final AppHost host = new AppHost();
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private Sensor sensor;
    private MiniActivity activity;

    /** Starts the app and lets its scan run until the sensor is seen. */
    private void startAndSee() {
        activity = host.startMini();
        sensor = new Sensor(ADDRESS, "Balankey-1");
        AppHost.idleFor(Duration.ofSeconds(10));
        sensor.advertise();
        AppHost.idleFor(Duration.ofSeconds(1));
    }

    private boolean shows(String text) {
        return AppHost.texts(activity.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void scanListShowsEachAdvertisingSensor() {
        startAndSee();
        assertTrue(shows("Balankey-1"));
        // Two scan refreshes (20 s each) without a sighting age the row out.
        AppHost.idleFor(Duration.ofSeconds(45));
        assertFalse(shows("Balankey-1"));
    }

    @Test
    public void tappedSensorIsSavedAndConnected() {
        startAndSee();
        ListView list = activity.findViewById(R.id.bluetoothUp1_scan_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idleFor(Duration.ofSeconds(2));
        assertEquals(ADDRESS, SharePreManger.getInstance(activity).getString("device"));
        assertTrue(SharePreManger.getInstance(activity).getContain("option"));
        assertNotNull(sensor.gatt());
        sensor.acceptConnection();
        AppHost.idleFor(Duration.ofSeconds(1));
        assertTrue(shows("밸런키와 연결되었습니다"));
        View calibration = activity.findViewById(R.id.calibrationButton);
        assertTrue(calibration.isEnabled());
        assertNotNull(calibration.getAnimation());
    }

    /** Saves the sensor as an earlier run of the app did. */
    private void save() {
        SharePreManger preferences = SharePreManger.getInstance(AppHost.device());
        preferences.setString("device", ADDRESS);
        preferences.setString("option", "0");
    }

    /** Starts with the sensor saved; it is connected once seen, without a tap. */
    private void startConnected() {
        save();
        startAndSee();
        AppHost.idleFor(Duration.ofSeconds(1));
        sensor.acceptConnection();
        AppHost.idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void savedSensorReconnectsOnTheNextStart() {
        startConnected();
        assertTrue(shows("밸런키와 연결되었습니다"));
        assertTrue(activity.findViewById(R.id.calibrationButton).isEnabled());
    }

    @Test
    public void valuesReachTheActivityWhileSendingIsOn() {
        startConnected();
        sensor.send(120);
        sensor.send(700);
        List<Integer> values = ReflectionHelpers.getField(activity, "sensorArray");
        assertEquals(Arrays.asList(120, 700), values);
        ReflectionHelpers.<AutoHRSMultiService.AutoHRSMultiBinder>getField(activity, "binder").isSending(false);
        sensor.send(300);
        assertEquals(2, values.size());
    }

    @Test
    public void lostSensorReturnsToTheBluetoothScreen() {
        startConnected();
        sensor.powerOff();
        AppHost.idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_left) instanceof BluetoothConnectUp1);
        assertFalse(activity.findViewById(R.id.calibrationButton).isEnabled());
        assertFalse(activity.findViewById(R.id.step1button).isEnabled());
    }

    @Test
    @Config(instrumentedPackages = "com.norvorio.exercise.exerciseapp.nordic.android.hrs") // its clock: the looper's
    public void attemptNotConnectedWithinTwoSecondsIsDroppedAndRetried() {
        save();
        startAndSee();
        AppHost.idleFor(Duration.ofSeconds(1));
        BluetoothGatt first = sensor.gatt();
        assertNotNull(first);
        AppHost.idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(first).isClosed());
        sensor.advertise();
        AppHost.idleFor(Duration.ofSeconds(2));
        assertNotSame(first, sensor.gatt());
    }
}
