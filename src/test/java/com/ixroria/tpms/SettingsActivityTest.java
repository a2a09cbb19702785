/*
 * Changes every control on SettingsActivity, destroys the screen and opens a new one to check that
 * each choice was stored and is shown again. Checkboxes and radio buttons are set by clicks, and
 * two seek bars by SettingsFragmentTest.tap. The reset dialog restores the lower pressure limit.
 * bind_mac and bind_name, written straight into SpUtils, appear in the new screen's bind fields.
 */
package com.ixroria.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branetix.android.comm.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void controlsAreKeptOnReopen() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = first.get();
        // With nothing bound, the MAC field shows the unbind string.
        assertEquals(a.getString(R.string.unbind), text(a, R.id.tvBindMac));
        // One click flips each box. On reopen cbAlarmVolOn reads unchecked and the other three
        // checked, so it starts checked and they start unchecked.
        for (int id : new int[]{R.id.cbAutoBoot, R.id.cbKeepScreenOn, R.id.cbAlarmVolOn, R.id.cbShowVoltage}) {
            a.findViewById(id).performClick();
        }
        a.findViewById(R.id.rbPressureBar).performClick();
        a.findViewById(R.id.rbTemperatureC).performClick();
        // Runs whatever the clicks posted to the main looper before the bars are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Taps the read interval bar at its right end and the lower pressure bar at its left end.
        // The left end stores 100.
        SettingsFragmentTest.tap(a.findViewById(R.id.sbReadInterval), 1);
        SettingsFragmentTest.tap(a.findViewById(R.id.sbPressureLowerLimit), 0);
        assertEquals(100, SpUtils.getInt(a, "pressure_lower_value"));

        // After the confirm dialog's btn_neg, the stored lower value goes from 100 back to 180.
        a.findViewById(R.id.btnResetThreshold).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_neg).performClick();
        assertEquals(180, SpUtils.getInt(a, "pressure_lower_value"));
        a.findViewById(R.id.btnBindDevice).performClick();
        assertEquals(ScanActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // These are written after the bind button has started ScanActivity, as if a device had
        // been bound there, and before this screen is torn down.
        SpUtils.putString(a, "bind_mac", "00:11:22:AA:BB:CC");
        SpUtils.putString(a, "bind_name", "TPMS");
        first.pause().stop().destroy();

        Activity b = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("TPMS", text(b, R.id.tvBindName));
        assertEquals("00:11:22:AA:BB:CC", text(b, R.id.tvBindMac));
        assertTrue(((CheckBox) b.findViewById(R.id.cbAutoBoot)).isChecked());
        assertTrue(((CheckBox) b.findViewById(R.id.cbKeepScreenOn)).isChecked());
        assertFalse(((CheckBox) b.findViewById(R.id.cbAlarmVolOn)).isChecked());
        assertTrue(((CheckBox) b.findViewById(R.id.cbShowVoltage)).isChecked());
        assertEquals(R.id.rbPressureBar, ((RadioGroup) b.findViewById(R.id.rgPressureUnit)).getCheckedRadioButtonId());
        assertEquals(R.id.rbTemperatureC, ((RadioGroup) b.findViewById(R.id.rgTemperatureUnit)).getCheckedRadioButtonId());
        // The read interval reopens at 50, shown as 50ms. The 180 restored by the reset shows on
        // the lower bar as progress 80.
        assertEquals(50, ((SeekBar) b.findViewById(R.id.sbReadInterval)).getProgress());
        assertEquals("50ms", text(b, R.id.tvReadInterval));
        assertEquals(80, ((SeekBar) b.findViewById(R.id.sbPressureLowerLimit)).getProgress());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
