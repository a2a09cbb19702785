/*
 * Checks CommUtil's unit conversions and alarm texts, first against the default limits and then
 * against limits written with SpUtils. Tire values are in kPa and Celsius. Pressure unit 0 keeps
 * kPa, 1 gives psi and 2 gives bar, and temperature unit 1 gives Fahrenheit.
 */
package com.ixroria.tpms.component;

import android.app.Application;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.bean.TireData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets only pressure and temperature, so the texts returned come from the limits.
     */
    private List<String> alarms(int kPa, int celsius) {
        TireData td = new TireData();
        td.pressure = kPa;
        td.temperature = celsius;
        return Arrays.asList(CommUtil.getAlarmText(app, td));
    }

    @Test
    public void alarmTextFollowsTheStoredLimits() {
        // Limits are inclusive: 300 kPa and 75 °C at the default upper limits, and 180 kPa at the
        // lower one, raise nothing, while one past each does.
        assertEquals(Collections.emptyList(), alarms(300, 75));
        assertEquals(Collections.emptyList(), alarms(180, 75));
        assertEquals(Arrays.asList("High pressure", "High temperature"), alarms(301, 76));
        assertEquals(Collections.singletonList("Low pressure"), alarms(179, 20));

        // Stored limits replace the defaults. A temperature equal to the stored upper limit of 60
        // raises no alarm.
        SpUtils.putInt(app, "pressure_upper_value", 250);
        SpUtils.putInt(app, "pressure_lower_value", 200);
        SpUtils.putInt(app, "temperature_upper_value", 60);
        assertEquals(Arrays.asList("High pressure", "High temperature"), alarms(251, 61));
        assertEquals(Collections.singletonList("Low pressure"), alarms(199, 60));
    }

    @Test
    public void alarmTextListsEachFlag() {
        // Pressure and temperature are within the defaults, so all three texts come from the
        // flags, in the order leak, battery, signal.
        TireData td = new TireData();
        td.pressure = 240;
        td.temperature = 25;
        td.isLeak = true;
        td.isLowBattery = true;
        td.isSignalError = true;
        assertEquals(Arrays.asList("Leak", "Low battery", "Signal error"),
                Arrays.asList(CommUtil.getAlarmText(app, td)));
    }

    @Test
    public void unitConversions() {
        // 240 kPa is 34.8 psi and 2.40 bar. getPressureInt rounds to the nearest whole: 300 kPa is
        // 43.5 psi and gives 44, 180 kPa is 26.1 psi and gives 26, and 300 kPa gives 3 bar.
        assertEquals("240 34.8 2.40", CommUtil.getPressure(240, 0) + " " + CommUtil.getPressure(240, 1)
                + " " + CommUtil.getPressure(240, 2));
        assertEquals("34.8 psi", CommUtil.getPressureWithUnit(240, 1));
        assertEquals(44, CommUtil.getPressureInt(300, 1));
        assertEquals(26, CommUtil.getPressureInt(180, 1));
        assertEquals(3, CommUtil.getPressureInt(300, 2));
        // Fahrenheit is C × 9 / 5 + 32: 25 gives 77, 75 gives 167, and -40 is the same on both
        // scales.
        assertEquals("25 77 -40", CommUtil.getTemperature(25, 0) + " " + CommUtil.getTemperature(25, 1)
                + " " + CommUtil.getTemperature(-40, 1));
        assertEquals("75\u00B0C", CommUtil.getTemperatureWithUnit(75, 0));
        assertEquals(167, CommUtil.getTemperatureInt(75, 1));
    }
}
