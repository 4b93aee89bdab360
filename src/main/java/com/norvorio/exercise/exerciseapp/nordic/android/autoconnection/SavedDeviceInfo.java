/*
 * Holds saved state for one device: its address, a body-position option, a connection status and
 * the time a connection started, with option and status kept as small int codes. getOptionstoInt
 * and getStatustoInt map strings to codes, getOptionstoString and getStatustoString map codes
 * back, and toString prints through the reverse maps. Unknown strings map to 0 and unknown codes
 * to "".
 */
package com.norvorio.exercise.exerciseapp.nordic.android.autoconnection;

public class SavedDeviceInfo {
    private String deviceAddress;
    private int options;
    private int status;
    private long connectStartTime;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getOptions() {
        return options;
    }

    /**
     * For example, "left-thigh" gives 3 and an unknown string gives 0. A null argument throws
     * NullPointerException. The field is not set here; the caller passes the result to setOptions.
     */
    public int getOptionstoInt(String options){
        return (options.equals("upper") ? 1 :
                (options.equals("lower") ? 2 :
                        (options.equals("left-thigh") ? 3 :
                                (options.equals("right-thigh") ? 4 :
                                        (options.equals("abdominal") ? 5 :
                                                (options.equals("left-foot") ? 6 :
                                                        (options.equals("right-foot") ? 7 : 0 )))))));
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public int getStatus() {
        return status;
    }

    /**
     * "connected" gives 2; any other string, including "notConnected", gives 0, which
     * getStatustoString shows as "notConnected".
     */
    public int getStatustoInt(String status){
        return (status.equals("connectstart") ? 1 :
                (status.equals("connected") ? 2 : 0 ));
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Resets to 0, the code printed as "notConnected".
     */
    public void setStatusInit() {
        this.status = 0;
    }

    public long getConnectStartTime() {
        return connectStartTime;
    }

    public void setConnectStartTime(long connectStartTime) {
        this.connectStartTime = connectStartTime;
    }

    public void setConnectStartTimeInit() {
        this.connectStartTime = 0;
    }

    @Override
    public String toString() {
        return "SavedDeviceInfo {\r\n" +
                " deviceAddress : " + deviceAddress + "\t" +
                " options : " + getOptionstoString(getOptions()) + "\t" +
                " status : " + getStatustoString(getStatus()) + "\t" +
                " connectStartTime : " + connectStartTime + "\r\n" +
                " }";
    }

    /**
     * Code 0 is not a case and gives "", just as any code above 7 does.
     */
    public String getOptionstoString(int sel){
        String result = null;
        switch(sel){
            case 1: result = "upper"; break;
            case 2: result = "lower"; break;
            case 3: result = "left-thigh"; break;
            case 4: result = "right-thigh"; break;
            case 5: result = "abdominal"; break;
            case 6: result = "left-foot"; break;
            case 7: result = "right-foot"; break;
            default: result = "";break;
        }
        return result;
    }

    public String getStatustoString(int sel){
        String result = null;
        switch(sel){
            case 0: result = "notConnected"; break;
            case 1: result = "connectstart"; break;
            case 2: result = "connected"; break;
            default: result = "";break;
        }
        return result;
    }
}
