/*
 * Runs a Bluetooth LE scan through the Nordic scanner compat library and reports newly seen
 * devices to a SimpleListner. startScan empties both device lists and starts a low-latency scan
 * limited to one service UUID. It also arms a 5-second timeout that reports "scanTimeOut" and
 * calls stopScan if the scan is still flagged as running. Each batched result is matched by
 * address, first against bonded devices and then against scanned ones: unknown addresses are
 * stored and reported as "addBluetoothList", while known ones get their name and RSSI refreshed.
 * onDeviceSelected later looks up a scanned device by address and passes it, or null, back through
 * the same listener.
 */
package com.norvorio.exercise.exerciseapp.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.ParcelUuid;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner {

    private static String logString = "BleScanner";

    private static final long SCAN_DURATION = 5000;              //스캔 타임 제한
    private BluetoothAdapter mBluetoothAdapter;                 //블루투스 어댑터
    /**
     * Devices registered through addBondedDevices, searched before scanned devices in findDevice;
     * clearDevices empties this list too, so every startScan drops them.
     */
    private final ArrayList<ExtendedBluetoothDevice> mListBondedValues = new ArrayList<>();
    /**
     * Devices first seen during the current scan, in arrival order; this is the only list
     * onDeviceSelected searches.
     */
    private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<>();

    /**
     * Bound to the looper of the thread that creates this object; it holds the pending timeout so
     * stopScan can remove it.
     */
    private final Handler mScanHandler = new Handler();     //타임아웃에 사용

    /**
     * Set by startScan and cleared by stopScan; the timeout runnable and stopScan only act while
     * it is true.
     */
    private boolean mIsScanning = false;                   //스캔 진행중 여부
    private ParcelUuid mUuid;
    /**
     * Receives every outgoing event; the first argument names the intended receiver
     * ("WebViewController" or "MainActivity") and the second names the event.
     */
    private SimpleListner simpleListner;

    private BleScanner(BluetoothManager bluetoothManager, ParcelUuid uuid, SimpleListner simpleListner) {

        this.simpleListner = simpleListner;

        this.mBluetoothAdapter = bluetoothManager.getAdapter();
        this.mUuid = uuid;
    }

    /** 이 클래스를 반환 하는 유일한 함수 */
    public static BleScanner getInstance(BluetoothManager bluetoothManager, UUID uuid, SimpleListner simpleListner){

        // Wraps the UUID in a ParcelUuid as ScanFilter requires; each call builds a new,
        // independent scanner rather than sharing one.
        return new BleScanner(bluetoothManager, new ParcelUuid(uuid), simpleListner);
    }

    public void startScan() {


        //리스트에 쌓여있던 디바이스 지우기
        clearDevices();

        //스캔 설정 값 가져오기
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // A 1000 ms report delay makes the library deliver results in batches to
        // onBatchScanResults about once per second, instead of one at a time to onScanResult; with
        // hardware batching off, the library does the batching itself.
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        final List<ScanFilter> filters = new ArrayList<>();
        // Only advertisements carrying the UUID passed to getInstance get through this filter.
        filters.add(new ScanFilter.Builder().setServiceUuid(mUuid).build());

        scanner.startScan(filters, settings, scanCallback);

        mIsScanning = true;

        //스캔 문제 시 5초 뒤에 스캔 멈춤.
        mScanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A scan started at t=0 is stopped at about t=5 s even if devices were found. The
                // listener is called before stopScan, so ismIsScanning still returns true during
                // that callback.
                if (mIsScanning) {
                    //성공에 관계없이 타임 아웃이라 판단.
                    simpleListner.callback("WebViewController", "scanTimeOut", null);
                    stopScan();
                }
            }
        }, SCAN_DURATION);
    }

    public void stopScan() {

        if (mIsScanning) {

            // The same callback object passed to startScan identifies which scan the library
            // should end.
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            mIsScanning = false;

            //핸들러 메세지 비우기    ( 혹시나 타이머가 파이어를 기다리고 있을 경우 업애기 위해 )
            mScanHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Matches by MAC address only, bonded list first. A bonded device that shows up in a scan is
     * therefore updated in place and never reported as new. Returns null when neither list holds
     * the address.
     */
    private ExtendedBluetoothDevice findDevice(final ScanResult result) {
        for (final ExtendedBluetoothDevice device : mListBondedValues)
            if (device.matches(result)) {
                return device;
            }

        for (final ExtendedBluetoothDevice device : mListValues)
            if (device.matches(result))
                return device;
        return null;
    }

    // Nordic Library 에서 지원 하는 scanner callback
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            //이 함수는 사용하지 않음.  onBatchScanResults 함수를 이용한다.
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {

            for (final ScanResult result : results) {

                final ExtendedBluetoothDevice device = findDevice(result);
                if (device == null) {
                    // An unknown address is stored before it is reported, so later batches from
                    // the same device only refresh its name and RSSI; each address is reported
                    // once per scan.
                    mListValues.add(new ExtendedBluetoothDevice(result));

                    simpleListner.callback("WebViewController", "addBluetoothList", result);

                } else {
                    // A result without a scan record sets the stored name to null rather than
                    // keeping the previous name.
                    device.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                    device.rssi = result.getRssi();
                }
            }

        }

        @Override
        public void onScanFailed(final int errorCode) {


        }
    };

    /**
     * Registers a bonded device so that scan results with its address count as already known; it
     * is not reported through the listener and is not found by onDeviceSelected.
     */
    public ExtendedBluetoothDevice addBondedDevices(BluetoothDevice device){

        ExtendedBluetoothDevice extendedDevice = new ExtendedBluetoothDevice(device);

        mListBondedValues.add(extendedDevice);

        return extendedDevice;
    }

    /**
     * Linear search of scanned devices by address. If nothing matches, the listener still receives
     * the event, with null as data.
     */
    public void onDeviceSelected(String deviceAddress) {

        BluetoothDevice bluetoothDevice = null;
        for(ExtendedBluetoothDevice device :  mListValues){
            if(device.device.getAddress().equals(deviceAddress)){
                bluetoothDevice = device.device;
                break;
            }

        }
        simpleListner.callback("MainActivity", "onDeviceSelected", bluetoothDevice);
    }

    public void clearDevices(){

        mListValues.clear();
        mListBondedValues.clear();
    }


    public boolean ismIsScanning() {
        return mIsScanning;
    }

    public void listenCallBack(String type, Object data) {

    }


}
