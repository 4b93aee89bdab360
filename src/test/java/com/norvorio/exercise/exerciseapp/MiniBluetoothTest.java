/*
 * Starts MiniActivity through AppHost and plays the sensor with Sensor on Robolectric's Bluetooth
 * shadows. startAndSee() lets the app scan for 10 s before the sensor advertises, and save()
 * writes the preferences an earlier run would have left. startConnected() combines the two and
 * accepts the connection the app opens without a tap. Private fields and methods are reached with
 * ReflectionHelpers, and a few tests instrument the hrs package so its clock follows the looper.
 * One test works on the two list adapters alone and needs no activity.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

import com.norvorio.exercise.exerciseapp.adapter.BluetoothListAdapter;
import com.norvorio.exercise.exerciseapp.adapter.BluetoothListAdapterUp1;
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
    /**
     * Keeps the activity controller, which is used as host.activity to pause and resume.
     */
    private final AppHost host = new AppHost();
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private Sensor sensor;
    private MiniActivity activity;

    /** Starts the app and lets its scan run until the sensor is seen. */
    private void startAndSee() {
        // The sensor is created after the app starts, and it advertises only after 10 s of
        // scanning.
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
    public void rowsTellTheirStatusApartAndReboundRowsLeaveNoListeners() {
        startAndSee();
        new Sensor("AA:BB:CC:DD:EE:02", "Balankey-2").advertise();
        AppHost.idleFor(Duration.ofSeconds(1));
        ListView list = activity.findViewById(R.id.bluetoothUp1_scan_list);
        // The count is taken before the rows are rebound three times by new sightings and must
        // come out the same afterwards.
        int listeners = AppHost.globalLayoutListeners(list);
        for (int i = 0; i < 3; i++) {
            sensor.advertise();
            AppHost.idleFor(Duration.ofSeconds(1));
        }
        assertEquals(listeners, AppHost.globalLayoutListeners(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idleFor(Duration.ofMillis(500));
        // After the tap, the selected first row's background differs from the unselected second
        // row's.
        assertEquals(0x4dffffff, rowColour(list.getChildAt(0)));
        assertEquals(0x1affffff, rowColour(list.getChildAt(1)));
    }

    private static int rowColour(View row) {
        // Reads the default colour of the solid GradientDrawable behind the row's name.
        return ((GradientDrawable) row.findViewById(R.id.deviceNameUp1).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void scanListRowsAgeByTheirOwnCounts() {
        BluetoothListAdapterUp1 adapter = new BluetoothListAdapterUp1();
        // The fourth argument is the row's scan count. refresh() raises the first row from 0 to 1.
        adapter.addItem(null, "A", "00:00:00:00:00:0A", 0);
        adapter.addItem(null, "B", "00:00:00:00:00:0B", 2);
        adapter.refresh();
        assertEquals(1, adapter.getListItems().get(0).getScanLiveCount());
        adapter.deleteAllExceptOne("00:00:00:00:00:0B");
        adapter.refresh();
        assertTrue(adapter.isItemHave("00:00:00:00:00:0B"));
        // An address that is not in the list leaves no row at all.
        adapter.deleteAllExceptOne("00:00:00:00:00:0C");
        assertEquals(0, adapter.getCount());

        // The older adapter must behave exactly the same way under the same steps.
        BluetoothListAdapter old = new BluetoothListAdapter();
        old.addItem(null, "A", "00:00:00:00:00:0A", 0);
        old.addItem(null, "B", "00:00:00:00:00:0B", 2);
        old.refresh();
        assertEquals(1, old.getListItems().get(0).getScanLiveCount());
        old.deleteAllExceptOne("00:00:00:00:00:0B");
        old.refresh();
        assertTrue(old.isItemHave("00:00:00:00:00:0B"));
        old.deleteAllExceptOne("00:00:00:00:00:0C");
        assertEquals(0, old.getCount());
    }

    @Test
    public void tappedSensorIsSavedAndConnected() {
        startAndSee();
        ListView list = activity.findViewById(R.id.bluetoothUp1_scan_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A tap saves both the address and an option, then opens a GATT that is waiting for the
        // sensor.
        AppHost.idleFor(Duration.ofSeconds(2));
        assertEquals(ADDRESS, SharePreManger.getInstance(activity).getString("device"));
        assertTrue(SharePreManger.getInstance(activity).getContain("option"));
        assertNotNull(sensor.gatt());
        sensor.acceptConnection();
        AppHost.idleFor(Duration.ofSeconds(1));
        assertTrue(shows("밸런키와 연결되었습니다"));
        View calibration = activity.findViewById(R.id.calibrationButton);
        assertTrue(calibration.isEnabled());
        // Once connected, the calibration button is enabled and has an animation attached.
        assertNotNull(calibration.getAnimation());
    }

    /** Saves the sensor as an earlier run of the app did. */
    private void save() {
        // AppHost.device() supplies the context, because no activity exists yet.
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
        // No idle is needed between send and check, so values reach sensorArray directly. After
        // isSending(false), the reading 300 is not added and the size stays 2.
        sensor.send(120);
        sensor.send(700);
        List<Integer> values = ReflectionHelpers.getField(activity, "sensorArray");
        assertEquals(Arrays.asList(120, 700), values);
        ReflectionHelpers.<AutoHRSMultiService.AutoHRSMultiBinder>getField(activity, "binder").isSending(false);
        sensor.send(300);
        assertEquals(2, values.size());
    }

    @Test
    public void aStrongFirstValueIsTakenLikeAnyOther() {
        startConnected();
        // 900 as the first reading is kept, just like the 930 that follows.
        sensor.send(900);
        sensor.send(930);
        assertEquals(Arrays.asList(900, 930), ReflectionHelpers.getField(activity, "sensorArray"));
    }

    @Test
    public void pausingAndResumingKeepsOneCopyOfTheConnectedSensor() {
        startConnected();
        // Two pause and resume rounds must leave exactly one managed device.
        for (int i = 0; i < 2; i++) {
            host.activity.pause().resume();
            AppHost.idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, ReflectionHelpers.<List<?>>callInstanceMethod(activity, "getManagedDevices").size());
    }

    @Test
    public void lostSensorReturnsToTheBluetoothScreen() {
        startConnected();
        // Losing the sensor brings back the Bluetooth fragment and disables the calibration and
        // step 1 buttons.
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
        // Four seconds after the sighting, the attempt the sensor never accepted has been closed.
        // A new sighting then opens a different GATT instance.
        AppHost.idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(first).isClosed());
        sensor.advertise();
        AppHost.idleFor(Duration.ofSeconds(2));
        assertNotSame(first, sensor.gatt());
    }
}
