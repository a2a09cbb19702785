package com.ixroria.tpms.bean;

/**
 * The last reading of one tyre, as MyBTService.parseCmd fills it from a tyre data frame.
 */
public class TireData {
    /** kPa */
    public int pressure;
    /** degrees C */
    public int temperature;
    public boolean isSignalError;
    public boolean isLowBattery;
    public boolean isLeak;
    /** When the last frame came; 0 while none has. */
    public long lastGetTime;
    /** Alarm texts of the last reading, empty when there is no alarm. */
    public String[] alarmStringArray;

    /**
     * A tyre is unavailable until its first data frame arrives.
     */
    public boolean isUnavailable() {
        return lastGetTime == 0;
    }
}
