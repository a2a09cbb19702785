/*
 * Opens Settings from MainActivity's drawer once the app's service reports itself connected to a
 * TpmsReceiver, then exercises the controls. The checks cover values stored through SpUtils,
 * frames the receiver records, unit dialogs, reset, and the buttons that start other screens. A
 * state broadcast of 0 must disable the controls. tap is shared with SettingsActivityTest. sent
 * scans only the frames received after a given count, so each check sees what its own action
 * caused.
 */
package com.ixroria.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branetix.android.comm.SpUtils;
import com.ixroria.materialhelptutorial.tutorial.MaterialTutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.TpmsReceiver;

/** The Settings screen of MainActivity's drawer, with the stand-in receiver connected. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final TpmsReceiver receiver = new TpmsReceiver();
    /**
     * Used for SpUtils reads and writes outside the activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openSettings() {
        receiver.start();
        main = Host.launch(MainActivity.class).get();
        Host.answer(main, 1001);
        // Polls up to 5000 ms for connect state 2, so the tests start with the controls enabled.
        assertTrue(Host.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return main.getConnectState() == 2;
            }
        }, 5000));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls onNavigationItemSelected directly with the menu item instead of going through the
        // menu, then steps so the Settings fragment is shown.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.settings_item_menu));
        Host.step();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        receiver.stop();
    }

    @Test
    public void controlsWorkWhileConnected() {
        // The box stores true at once. The receiver sees a buzzer value of 1 only after a frame
        // arrives, hence the 3000 ms wait.
        main.findViewById(R.id.buzzerAlarmCheckBox).performClick();
        assertTrue(SpUtils.getBoolean(ctx, "buzzer_alarm_value", false));
        assertTrue(Host.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return receiver.buzzer() == 1;
            }
        }, 3000));

        // Cancel restores the unit shown before; OK keeps the pick and redraws the limits in it.
        pickUnit(R.id.pressure_unit_layout, R.id.rbdPressureBar, DialogInterface.BUTTON_NEGATIVE);
        // After Cancel, both the shown unit and the stored pressure_unit remain Psi, which is 1.
        assertEquals("Psi", text(R.id.pressure_unit_textview));
        assertEquals(1, SpUtils.getInt(ctx, "pressure_unit", 1));
        pickUnit(R.id.pressure_unit_layout, R.id.rbdPressureKpa, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kpa", text(R.id.pressure_unit_textview));
        // In kPa the upper limit is shown unconverted, so the default 300 leads the text.
        assertTrue(text(R.id.tvPressureUpperLimit).startsWith("300 "));
        pickUnit(R.id.temperature_unit_layout, R.id.rbdTemperatureC, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.celsius_unit), text(R.id.temperature_unit_textview));

        // An upper value of 500 is stored, and the reset brings it back to 300, which the bar
        // shows as progress 200.
        SpUtils.putInt(ctx, "pressure_upper_value", 500);
        main.findViewById(R.id.btnResetThreshold).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        assertEquals(300, SpUtils.getInt(ctx, "pressure_upper_value"));
        assertEquals(200, bar(R.id.sbPressureUpperLimit).getProgress());

        main.findViewById(R.id.btnHelp).performClick();
        assertEquals(main.getString(R.string.url_help_video), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btnBindDevice).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnInstallationGuide).performClick();
        assertEquals(MaterialTutorialActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertTrue(bar(R.id.sbPressureUpperLimit).isEnabled());
        main.sendBroadcast(new Intent("com.ixroria.tpms.state_change").putExtra("extra_data", 0));
        Host.step();
        // State 0 disables the limit bars, the alarm volume box and the unit row.
        assertFalse(bar(R.id.sbPressureUpperLimit).isEnabled());
        assertFalse(main.findViewById(R.id.cbAlarmVolOn).isEnabled());
        assertFalse(main.findViewById(R.id.pressure_unit_layout).isEnabled());
    }

    @Test
    public void slidersKeepLowerUnderUpperAndSendOnRelease() {
        // The lower bar stops at the upper one; that value is stored and sent on release.
        int from = receiver.received().size();
        // Tapping the lower bar's right end stops it at the upper bar: progress 200 and stored
        // 300. Its 0x0A frame carries 44 + 2, where 44 is CommUtil.getPressureInt(300, 1).
        tap(bar(R.id.sbPressureLowerLimit), 1);
        assertEquals(200, bar(R.id.sbPressureLowerLimit).getProgress());
        assertEquals(300, SpUtils.getInt(ctx, "pressure_lower_value", 180));
        assertTrue(sent(from, 0x0A, 44 + 2));

        // The upper bar's left end likewise stops at the lower value, 300.
        tap(bar(R.id.sbPressureUpperLimit), 0);
        assertEquals(200, bar(R.id.sbPressureUpperLimit).getProgress());
        assertEquals(300, SpUtils.getInt(ctx, "pressure_upper_value", 300));
        from = receiver.received().size();
        // The right end stores 800, shown as 116 psi, since 800 × 34.8 / 240 = 116. Its 0x0B frame
        // carries 116 + 1.
        tap(bar(R.id.sbPressureUpperLimit), 1);
        assertEquals(800, SpUtils.getInt(ctx, "pressure_upper_value"));
        assertTrue(text(R.id.tvPressureUpperLimit).startsWith("116"));
        assertTrue(sent(from, 0x0B, 116 + 1));
        // The temperature bar's left end stores 50. Its 0x09 frame carries 122 - 1, where 122 = 50
        // × 9 / 5 + 32.
        tap(bar(R.id.sbTemperatureUpperLimit), 0);
        assertEquals(50, SpUtils.getInt(ctx, "temperature_upper_value"));
        assertTrue(sent(from, 0x09, 122 - 1));
    }

    /** Taps a bar at a fraction of its width, as a finger that lifts at once. */
    static void tap(View bar, float fraction) {
        // Fraction 0 is the left edge and 1 the right, so the bar must already have a laid-out
        // width. Down and up land at the same point at mid-height, 10 ms apart.
        float x = fraction * bar.getWidth();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether the receiver gets, after its first `from` frames, a frame of this function and value. */
    private boolean sent(final int from, final int func, final int value) {
        // Polls up to 3000 ms. Byte 3 is compared as the function and byte 4, read unsigned, as
        // the value, so values above 127 still match.
        return Host.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                List<byte[]> frames = receiver.received();
                // Starting the sublist at from skips frames that arrived before the action being
                // checked.
                for (byte[] f : frames.subList(from, frames.size())) {
                    if (f[3] == func && (f[4] & 0xFF) == value) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
    }

    /**
     * Opens the unit dialog from its row, picks a radio button inside it, presses the given
     * AlertDialog button, then steps.
     */
    private void pickUnit(int row, int radio, int button) {
        main.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        dialog.getButton(button).performClick();
        Host.step();
    }

    private SeekBar bar(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
