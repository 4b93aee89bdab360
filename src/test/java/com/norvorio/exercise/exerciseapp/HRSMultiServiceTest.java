/*
 * Drives HRSMultiService the way its client would. The test sends commands as local broadcasts on
 * IN, naming the command in IN_WHAT, and records each reply broadcast on OUT, whose kind is in
 * OUT_WHAT. Replies are recorded in arrival order, so event() gives the latest reply of a kind and
 * count() gives how many there were. A connection needs three steps in order: select the address,
 * let the scan see the sensor, then call connect on the binder with the device taken from the
 * connectDevice reply.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SavedExerciseInfo;
import com.norvorio.exercise.exerciseapp.nordic.android.autoconnection.SharePreManger;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSMultiService;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.multiconnect.AutoBleMulticonnectProfileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * HRSMultiService on its own: the test is its client, talking through the local broadcasts and
 * its binder as an app would; the sensor is played by {@link Sensor}.
 */
@RunWith(RobolectricTestRunner.class)
public class HRSMultiServiceTest {
    /**
     * The action the service listens on; OUT is the action it answers on.
     */
    private static final String IN = "com.norvorio.exercise.exerciseapp.LOCAL_SERVICE_BROADCAST_MESSAGE";
    private static final String OUT = "com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_MESSAGE";
    private static final String IN_WHAT = "com.norvorio.exercise.exerciseapp.LOCAL_SERVICE_BROADCAST_WHAT";
    private static final String OUT_WHAT = "com.norvorio.exercise.exerciseapp.LOCAL_BROADCAST_WHAT";
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Prepared while the field is initialised, so the device exists before any test body runs or a
     * SharePreManger is obtained.
     */
    private final Application app = AppHost.device();
    private final Sensor sensor = new Sensor(ADDRESS, "BalanceKey");
    private final List<Intent> events = new ArrayList<>();
    private ServiceController<HRSMultiService> service;

    /**
     * The receiver is registered before the service is created, so replies sent during create and
     * startCommand, such as getSharedData, are recorded as well.
     */
    private void start() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(OUT));
        // Passes flags 0 and start id 1, which is the first start request the service sees.
        service = Robolectric.buildService(HRSMultiService.class, new Intent(app, HRSMultiService.class)).create().startCommand(0, 1);
        AppHost.idle();
    }

    /** The last event of that kind, or null. */
    private Intent event(String what) {
        // Keeps overwriting, so the latest match wins. With no match the result is null, and
        // callers that chain a getter on it then throw a NullPointerException.
        Intent last = null;
        for (Intent intent : events)
            if (what.equals(intent.getStringExtra(OUT_WHAT)))
                last = intent;
        return last;
    }

    private void tell(String what, String key, Serializable value) {
        // ResetDevices passes a null key and a null value because that command carries no data.
        Intent intent = new Intent(IN).putExtra(IN_WHAT, what).putExtra(key, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        AppHost.idle();
    }

    /** Selects the sensor, lets the scan see it and connects it as the client does on "connectDevice". */
    private void connectSensor() {
        // The address is selected before the advertisement, so the scan result can be matched to
        // it and answered with a connectDevice reply that carries the BluetoothDevice.
        tell("DeviceSelect", "address", ADDRESS);
        sensor.advertise();
        AppHost.idle();
        BluetoothDevice device = event("connectDevice").getParcelableExtra("bluetoothDevice");
        ((AutoBleMulticonnectProfileService.LocalBinder) service.get().onBind(null)).connect(device, null);
        // The binder's connect only starts the attempt. The sensor has to accept it before
        // connectComplete can be sent.
        sensor.acceptConnection();
        AppHost.idle();
    }

    @Test
    public void startSendsTheSavedSettingsAndSeeksTheSavedSensor() {
        // These are written before start() so the service reads them at creation. Its
        // getSharedData reply converts the stored string "7" back to the int 7.
        SharePreManger.getInstance(app).setString("EXERCISE_SET_COUNT", "7");
        SharePreManger.getInstance(app).setString("device", ADDRESS);
        SharePreManger.getInstance(app).setString("option", "upper");
        start();
        SavedExerciseInfo info = (SavedExerciseInfo) event("getSharedData").getSerializableExtra("savedExerciseInfo");
        assertEquals(7, info.getExercise_set_count());
        // Four percent entries come back even though none was written.
        assertEquals(4, info.getExerciseCountPercent().size());
        // The saved device is sought only once it advertises, and the connectDevice reply then
        // carries the saved option "upper".
        sensor.advertise();
        AppHost.idle();
        assertEquals("upper", event("connectDevice").getStringExtra("options"));
    }

    @Test
    public void selectedSensorIsSavedFoundConnectedAndLost() {
        start();
        connectSensor();
        assertEquals(ADDRESS, SharePreManger.getInstance(app).getString("device"));
        assertEquals(ADDRESS, event("connectComplete").getStringExtra("deviceAddress"));
        // Losing the sensor produces a disconnectedDevice reply with its address.
        sensor.powerOff();
        AppHost.idle();
        assertEquals(ADDRESS, event("disconnectedDevice").getStringExtra("deviceAddress"));
    }

    @Test
    public void uiScanningPreferencesAndReset() {
        start();
        // The flag is sent as the String "true", not as a boolean.
        tell("UiScanning", "isUiScanning", "true");
        sensor.advertise();
        AppHost.idle();
        assertEquals(ADDRESS, event("scannedDevice").getStringExtra("scannedDeviceAddress"));
        SavedExerciseInfo info = new SavedExerciseInfo();
        info.setExercise_counting_time(12);
        tell("SetPreferences", "savedExerciseInfo", info);
        assertEquals("12", SharePreManger.getInstance(app).getString("EXERCISE_COUNTING_TIME"));
        // The address is selected first, so ResetDevices has a saved device to remove.
        tell("DeviceSelect", "address", ADDRESS);
        tell("ResetDevices", null, null);
        assertFalse(SharePreManger.getInstance(app).getContain("device"));
    }

    @Test
    @Config(instrumentedPackages = "com.norvorio.exercise.exerciseapp.nordic.android.hrs") // its clock: the looper's
    public void aPendingAttemptIsAskedOnceUntilItTimesOut() {
        SharePreManger.getInstance(app).setString("device", ADDRESS);
        start();
        // Sightings at about 0, 1 and 2 s give a single connectDevice, because the first attempt
        // is still pending. After about 3 s more, a new sighting asks again, which makes 2.
        for (int i = 0; i < 3; i++) {
            sensor.advertise();
            AppHost.idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, count("connectDevice"));
        AppHost.idleFor(Duration.ofSeconds(3));
        sensor.advertise();
        AppHost.idle();
        assertEquals(2, count("connectDevice"));
    }

    @Test
    public void stoppedServiceNoLongerScans() {
        start();
        // The three idle seconds give any delayed scan restart the chance to run before the
        // scanner shadow is checked for leftover callbacks.
        service.destroy();
        AppHost.idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Counts every reply of that kind, whereas event() returns only the last one.
     */
    private int count(String what) {
        int count = 0;
        for (Intent intent : events)
            if (what.equals(intent.getStringExtra(OUT_WHAT)))
                count++;
        return count;
    }

    @Test
    public void valuesOfTheConnectedSensorComeOut() {
        start();
        connectSensor();
        // The value 700 comes out as an int extra hrValue, together with the sender's address
        // under deviceAddr.
        sensor.send(700);
        AppHost.idle();
        Intent value = event("hrValue");
        assertEquals(700, value.getIntExtra("hrValue", 0));
        assertEquals(ADDRESS, value.getStringExtra("deviceAddr"));
    }
}
