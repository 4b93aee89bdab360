/*
 * Runs HRSService with the sensor address passed in its start intent. A receiver records the
 * EXTRA_HRS_VALUE of each BROADCAST_HRS_DATA local broadcast into values. The disconnect action is
 * sent as an ordinary app-wide broadcast, not a local one. The sensor side is played by Sensor,
 * and the service's result is checked through Robolectric shadows of the GATT and the service.
 */
package com.norvorio.exercise.exerciseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.norvorio.exercise.exerciseapp.nordic.android.hrs.HRSService;
import com.norvorio.exercise.exerciseapp.nordic.android.profile.BleProfileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * HRSService on its own: started with the sensor's address, it sends the values as local
 * broadcasts and answers the disconnect action.
 */
@RunWith(RobolectricTestRunner.class)
public class HRSServiceTest {
    /**
     * This address differs from the ones the other tests use.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:02";
    private static final String ACTION_DISCONNECT = "no.nordicsemi.android.hrs.ACTION_DISCONNECT";

    private final Application app = AppHost.device();
    private final Sensor sensor = new Sensor(ADDRESS, "BalanceKey");
    private final List<Integer> values = new ArrayList<>();
    private ServiceController<HRSService> service;

    private void start() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that arrived without the value extra.
                values.add(intent.getIntExtra(HRSService.EXTRA_HRS_VALUE, -1));
            }
        }, new IntentFilter(HRSService.BROADCAST_HRS_DATA));
        // The address travels in the start intent, and the service uses it to open its connection.
        Intent intent = new Intent(app, HRSService.class).putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, ADDRESS);
        service = Robolectric.buildService(HRSService.class, intent).create().startCommand(0, 1);
        AppHost.idle();
    }

    private void disconnectAction() {
        app.sendBroadcast(new Intent(ACTION_DISCONNECT));
        AppHost.idle();
    }

    @Test
    public void connectsTheSensorSendsItsValuesAndDisconnectsOnTheAction() {
        start();
        // Accepting after start() lets the connection the service opened at start complete before
        // a value is sent.
        sensor.acceptConnection();
        sensor.send(612);
        AppHost.idle();
        // Exactly one broadcast is expected, carrying 612.
        assertEquals(List.of(612), values);
        disconnectAction();
        // After the disconnect action the service closes the sensor's GATT.
        assertTrue(shadowOf(sensor.gatt()).isClosed());
    }

    @Test
    public void disconnectActionWithoutSensorStopsTheService() {
        start();
        disconnectAction();
        // With no sensor connected, the same action makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
