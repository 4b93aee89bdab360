/*
 * List-row model for one Bluetooth device: icon, display name, MAC address, a scan live count and
 * an integer status. The constructor resets status to 0 through statusInit, and statusPlus raises
 * it by one. toString prints every field except the icon, separated by tabs.
 */
package com.norvorio.exercise.exerciseapp.model;

import android.graphics.drawable.Drawable;

public class BluetoothListItem {
    private Drawable icon; //블루투스 디바이스 아이콘
    private String deviceName; //디바이스 이름
    private String deviceAddress; //디바이스 MAC 주소
    /**
     * Stored and printed as given; only the constructor and setter change it.
     */
    private int scanLiveCount;
    /**
     * Starts at 0. statusPlus adds 1 with no upper bound, so after three calls it reads 3 until
     * statusInit or setStatus changes it.
     */
    private int status;      //아이템의 상태를 나타내기 위함

    public BluetoothListItem(Drawable icon, String deviceName, String deviceAddress, int scanLiveCount) {
        this.icon = icon;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.scanLiveCount = scanLiveCount;
        // Status is not a constructor argument; every new item starts at 0.
        statusInit();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getScanLiveCount() {
        return scanLiveCount;
    }

    public void setScanLiveCount(int scanLiveCount) {
        this.scanLiveCount = scanLiveCount;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void statusPlus() {
        this.status += 1;
    }

    //상태를 초기화한다.
    public void statusInit() {
        this.status = 0;
    }

    /**
     * The icon is left out; null name or address values print as "null".
     */
    @Override
    public String toString() {

        return "BluetoothListItem {\t deviceName : " + deviceName + "\t deviceAddress : " + deviceAddress
                + "\t scanLiveCount : " + scanLiveCount + "\t status : " + status + "\t}";

    }
}
