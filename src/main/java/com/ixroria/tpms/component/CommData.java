package com.ixroria.tpms.component;

import android.content.Context;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.bean.TireData;

/**
 * Data shared by the service and the screens: the four tyres' last readings, the receiver's
 * voltage, and the settings they run by.
 */
public class CommData {

    /** FL, FR, RL, RR */
    public static TireData[] tireDatas = {new TireData(), new TireData(), new TireData(), new TireData()};

    public static Voltage voltage = new Voltage();

    public static class Voltage {
        /** volts */
        public float value;
        public long lastGetTime;
    }

    public static class Config {
        public static boolean ALARM_VOL_ON = true;
        public static boolean KEEP_SCREEN_ON = false;
        public static int PRESSURE_UNIT = 1;
        public static int TEMPERATURE_UNIT = 1;
        /** ms the read thread sleeps after each read */
        public static int READ_INTERVAL = 0;
    }

    /** Forgets every reading, as after a disconnect. */
    public static void reset() {
        for (int i = 0; i < tireDatas.length; i++) {
            tireDatas[i] = new TireData();
        }
        voltage = new Voltage();
    }

    /** Reads Config from the stored settings, with the settings screens' defaults. */
    public static void reloadConfig(Context ctx) {
        Config.ALARM_VOL_ON = SpUtils.getBoolean(ctx, "alarm_vol_on", true);
        Config.KEEP_SCREEN_ON = SpUtils.getBoolean(ctx, "keep_screen_on", false);
        Config.PRESSURE_UNIT = SpUtils.getInt(ctx, "pressure_unit", 1);
        Config.TEMPERATURE_UNIT = SpUtils.getInt(ctx, "temperature_unit", 1);
        Config.READ_INTERVAL = SpUtils.getInt(ctx, "read_interval", 0);
    }
}
