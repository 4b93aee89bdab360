package com.norvorio.exercise.exerciseapp.nordic.android.hrs;

/**
 * One measurement of the sensor: the value, the flags byte it came with and the body sensor
 * location (0 until it is read).
 */
public class DataHRS {
    private final int value;
    /**
     * The flags byte as received; bit 0 tells whether the value was read as uint16.
     */
    private final int packetInfo;
    private final int sensorType;

    public DataHRS(int value, int packetInfo, int sensorType) {
        this.value = value;
        this.packetInfo = packetInfo;
        this.sensorType = sensorType;
    }

    public int getValue() {
        return value;
    }

    public int getPacketInfo() {
        return packetInfo;
    }

    public int getSensorType() {
        return sensorType;
    }
}
