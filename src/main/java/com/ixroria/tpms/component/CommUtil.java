package com.ixroria.tpms.component;

import android.content.Context;
import android.content.pm.PackageManager;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.R;
import com.ixroria.tpms.bean.TireData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommUtil {

    private static final float PSI_PER_KPA = 0.1450377f;

    /**
     * The check byte of a frame: XOR of bytes start..end, both included.
     */
    public static byte getCheckByte(byte[] bytes, int start, int end) {
        byte check = 0;
        for (int i = start; i <= end; i++) {
            check ^= bytes[i];
        }
        return check;
    }

    /**
     * Two upper-case hex digits a byte, separated by spaces: "1A 2B 3C".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Eight characters '0' or '1', most significant bit first.
     */
    public static String byteToBinaryString(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int bit = 7; bit >= 0; bit--) {
            sb.append((b >> bit) & 1);
        }
        return sb.toString();
    }

    /**
     * kPa in the unit of Constant.PRESSURE_UNITS[unitIndex], rounded to a whole number.
     */
    public static int getPressureInt(int kPa, int unitIndex) {
        switch (unitIndex) {
            case 1:
                return Math.round(kPa * PSI_PER_KPA);
            case 2:
                return Math.round(kPa / 100f);
            default:
                return kPa;
        }
    }

    /**
     * Degrees C in the unit of Constant.TEMPERATURE_UNITS[unitIndex], rounded.
     */
    public static int getTemperatureInt(int celsius, int unitIndex) {
        return unitIndex == 1 ? Math.round(celsius * 9 / 5f + 32) : celsius;
    }

    /**
     * kPa as text in the chosen unit: kPa whole, psi with one decimal, bar with two.
     */
    public static String getPressure(int kPa, int unitIndex) {
        switch (unitIndex) {
            case 1:
                return String.format(Locale.US, "%.1f", kPa * PSI_PER_KPA);
            case 2:
                return String.format(Locale.US, "%.2f", kPa / 100f);
            default:
                return String.valueOf(kPa);
        }
    }

    public static String getTemperature(int celsius, int unitIndex) {
        return String.valueOf(getTemperatureInt(celsius, unitIndex));
    }

    public static String getPressureWithUnit(int kPa, int unitIndex) {
        return getPressure(kPa, unitIndex) + " " + Constant.PRESSURE_UNITS[unitIndex];
    }

    public static String getTemperatureWithUnit(int celsius, int unitIndex) {
        return getTemperature(celsius, unitIndex) + Constant.TEMPERATURE_UNITS[unitIndex];
    }

    public static String getVoltage(float volts) {
        return String.format(Locale.US, "%.1fV", volts);
    }

    public static String getConnectStateText(Context ctx, int state) {
        return ctx.getResources().getStringArray(R.array.connectState)[state];
    }

    public static boolean isSupportBle(Context ctx) {
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The alarm texts of one tyre: pressure above the upper or under the lower limit, temperature
     * above its limit (limits as the settings store them, in kPa and degrees C), then its flags.
     * Empty when the tyre is fine.
     */
    public static String[] getAlarmText(Context ctx, TireData td) {
        List<String> alarms = new ArrayList<>();
        if (td.pressure > SpUtils.getInt(ctx, "pressure_upper_value", 300)) {
            alarms.add(ctx.getString(R.string.alarm_high_pressure));
        }
        if (td.pressure < SpUtils.getInt(ctx, "pressure_lower_value", 180)) {
            alarms.add(ctx.getString(R.string.alarm_low_pressure));
        }
        if (td.temperature > SpUtils.getInt(ctx, "temperature_upper_value", 75)) {
            alarms.add(ctx.getString(R.string.alarm_high_temperature));
        }
        if (td.isLeak) {
            alarms.add(ctx.getString(R.string.alarm_leak));
        }
        if (td.isLowBattery) {
            alarms.add(ctx.getString(R.string.alarm_low_battery));
        }
        if (td.isSignalError) {
            alarms.add(ctx.getString(R.string.alarm_signal_error));
        }
        return alarms.toArray(new String[0]);
    }
}
