/*
 * Checks the link rules the app's sensor code rests on, using the Sensor class as the remote
 * device. manager() builds an HRSManager whose callbacks are a dynamic proxy: every callback's
 * name goes into calls and any DataHRS passed last goes into values. Each test then acts on the
 * sensor and inspects those two lists. The scan test instead drives CustomScanner with a 2 s
 * period and counts the statuses it reports.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.norvorio.exercise.exerciseapp.nordic.android.hrs.DataHRS;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSManager;
import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSManagerCallbacks;
import com.norvorio.exercise.exerciseapp.nordic.android.scanner.CustomScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the sensor jobs rest on: HRSManager's measurements, BleManager's link loss and
 * unsupported device, CustomScanner's timed end and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {
    /**
     * Instance fields, so each test starts with empty lists.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<DataHRS> values = new ArrayList<>();

    private HRSManager manager(Sensor sensor) {
        HRSManager manager = new HRSManager(AppHost.device());
        manager.setGattCallbacks((HRSManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HRSManagerCallbacks.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (args[args.length - 1] instanceof DataHRS)
                        values.add((DataHRS) args[args.length - 1]);
                    // Boolean callbacks answer false and all others null; a null returned for a
                    // primitive boolean would make the proxy call throw.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // connect only starts the link; each test then calls acceptConnection on the sensor to
        // complete it.
        manager.connect(sensor.device);
        return manager;
    }

    @Test
    public void measurementsAreReadInBothForms() {
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:02", "S");
        manager(sensor);
        sensor.acceptConnection();
        // 200 goes out in the one-byte form with flags 0 and 940 in the two-byte form with flags
        // 1; getPacketInfo gives back that flag and getValue the decoded number.
        sensor.send(200);
        sensor.send(940);
        assertEquals(200, values.get(0).getValue());
        assertEquals(0, values.get(0).getPacketInfo());
        assertEquals(940, values.get(1).getValue());
        assertEquals(1, values.get(1).getPacketInfo());
        assertTrue(calls.contains("onDeviceReady"));
    }

    @Test
    public void droppedLinkIsALossAndARequestedDisconnectIsNot() {
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:03", "S");
        HRSManager manager = manager(sensor);
        sensor.acceptConnection();
        // The link drops without the app asking, which the manager reports as link loss, leaving
        // it disconnected.
        sensor.powerOff();
        assertTrue(calls.contains("onLinklossOccur"));
        assertFalse(manager.isConnected());

        calls.clear();
        manager.connect(sensor.device);
        sensor.acceptConnection();
        // A disconnect the app asks for is reported as a plain disconnection, not as link loss.
        manager.disconnect();
        assertTrue(calls.contains("onDeviceDisconnected"));
        assertFalse(calls.contains("onLinklossOccur"));
    }

    @Test
    public void deviceWithoutTheHeartRateServiceIsNotSupported() {
        Sensor sensor = new Sensor("AA:BB:CC:DD:EE:04", "S");
        // The service keeps its UUID but loses the measurement characteristic, which is enough for
        // the manager to reject the device.
        sensor.service.getCharacteristics().clear();
        HRSManager manager = manager(sensor);
        sensor.acceptConnection();
        assertTrue(calls.contains("onDeviceNotSupported"));
        assertFalse(calls.contains("onDeviceReady"));
        assertFalse(manager.isConnected());
    }

    @Test
    public void scanEndsAfterItsTimeOrRestartsAndSaysSo() {
        List<Integer> statuses = new ArrayList<>();
        CustomScanner.ScanListener listener = new CustomScanner.ScanListener() {
            @Override public void scannedDevice(BluetoothDevice device) { }
            @Override public void alertScanStatus(int status) { statuses.add(status); }
        };
        BluetoothManager bluetooth = (BluetoothManager) AppHost.device().getSystemService(Context.BLUETOOTH_SERVICE);
        // The 2 makes a scan end after 2 s of simulated time; with the last argument false, the
        // end reports no status.
        CustomScanner scanner = CustomScanner.getInstance(bluetooth, HRSManager.HR_SERVICE_UUID, 2, listener, false);
        scanner.startScan();
        AppHost.idleFor(Duration.ofSeconds(2));
        assertFalse(scanner.isScanning());
        assertTrue(statuses.isEmpty());

        // With the last argument true the scan restarts at each end: two 2 s periods in 4 s give
        // two status reports of 1, and the first reference still reports scanning, so getInstance
        // handed back the same scanner.
        CustomScanner.getInstance(bluetooth, HRSManager.HR_SERVICE_UUID, 2, listener, true).startScan();
        AppHost.idleFor(Duration.ofSeconds(4));
        assertTrue(scanner.isScanning());
        assertEquals(List.of(1, 1), statuses);
    }
}
