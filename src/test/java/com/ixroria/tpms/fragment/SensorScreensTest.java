package com.ixroria.tpms.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.component.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubs.Host;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Battery, Configure sensors and Change sensors, opened from the drawer, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    /**
     * connect() adds the sensors and starts it; a test that never calls connect() leaves it
     * unstarted.
     */
    private final TpmsReceiver receiver = new TpmsReceiver();
    /**
     * Kept so a test can pause and resume MainActivity.
     */
    private ActivityController<MainActivity> activity;
    private MainActivity main;

    @Before
    public void skipTutorial() {
        // commit() writes before any activity launches; unlike MyBTServiceTest's openApp, these
        // tests answer no activity result.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_in_app_help", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        receiver.stop();
    }

    @Test
    public void batteryShowsEachTyresBandAndClearsOnDisconnect() throws Exception {
        // 3.0, 2.3, 1.9 and 3.1 put tyres in the good, low and replace bands, plus a second good
        // one.
        connect(3.0, 2.3, 1.9, 3.1);
        open(R.id.battery_item_menu);
        // RR's value is the last to fill, so the wait is on it; voltages show with one decimal and
        // a "V".
        assertTrue(Host.waitFor(() -> text(R.id.tvInfoRR).equals("3.1V"), 10000));
        assertEquals("3.0V", text(R.id.tvInfoFL));
        assertEquals("2.3V", text(R.id.tvInfoFR));
        assertEquals("1.9V", text(R.id.tvInfoRL));
        int good = color(R.color.good_volt_color_state_list), white = color(R.color.white);
        int low = color(R.color.low_volt_message_background), replace = color(R.color.replace_volt_message_background);
        // Good band: no message, good tint, white text, a bar of 16; low and replace colour text,
        // bar and message background alike, with a bar of 1.
        assertBand("FL", "", good, white, 16);
        assertBand("FR", main.getString(R.string.volt_low), low, low, 1);
        assertBand("RL", main.getString(R.string.volt_replace), replace, replace, 1);
        // With one low and one replace tyre the car takes the low colour; once FR is good again
        // only RL's replace colour is left.
        assertEquals(low, car());

        // a new battery in FR: back to the good band's colours
        receiver.sensor(TpmsReceiver.FR, 0x2B3C4D, 240, 25, 0, 3.0);
        assertTrue(Host.waitFor(() -> text(R.id.tvInfoFR).equals("3.0V"), 10000));
        assertBand("FR", "", good, white, 16);
        assertEquals(replace, car());

        // leaving the app and coming back keeps one voltage query a second
        activity.pause().resume();
        // Counted before five seconds of looper time; one repeating query gives about five, six
        // leaves room for one at the edge, and a second timer started by resume would roughly
        // double it.
        int queries = queries(Constant.TX.QUERY_SENSOR_VOLTAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(queries(Constant.TX.QUERY_SENSOR_VOLTAGE) - queries <= 6);

        receiver.dropLink();
        // After the link drops every tyre shows "--", an empty message, a hidden bar, and the car
        // turns white.
        assertTrue(Host.waitFor(() -> text(R.id.tvInfoFL).equals("--"), 10000));
        for (String t : new String[]{"FL", "FR", "RL", "RR"}) {
            assertEquals("--", text(id("tvInfo" + t)));
            assertEquals("", text(id("tv" + t + "Message")));
            assertEquals(View.INVISIBLE, main.findViewById(id("volt" + t + "ProgressBar")).getVisibility());
        }
        assertEquals(white, car());
    }

    @Test
    public void voltageBandEdgesAt2Point2And2Point5() {
        // Edges: 2.2 is still replace, 2.3 and 2.4 are low, 2.5 is the first good value.
        connect(2.2, 2.3, 2.4, 2.5);
        open(R.id.battery_item_menu);
        assertTrue(Host.waitFor(() -> text(R.id.tvInfoRR).equals("2.5V"), 10000));
        assertEquals(main.getString(R.string.volt_replace), text(R.id.tvFLMessage));
        assertEquals(main.getString(R.string.volt_low), text(R.id.tvFRMessage));
        assertEquals(main.getString(R.string.volt_low), text(R.id.tvRLMessage));
        assertEquals("", text(R.id.tvRRMessage));
    }

    @Test
    public void learnFrameSpinnerSuccessDialogAndCancel() {
        connect(3.0, 3.0, 3.0, 3.0);
        open(R.id.configure_sensors_item_menu);
        // IDs show as three spaced hex bytes: 0x1A2B3C reads "1A 2B 3C".
        assertTrue(Host.waitFor(() -> text(R.id.tvFLMessage).equals("1A 2B 3C"), 10000));

        // A new sensor is near: learning FL ends as soon as the receiver takes it.
        receiver.presentNewSensor(0x5A6B7C);
        click(R.id.boxFL);
        // ShadowDialog is used because the success dialog is the support library's AlertDialog,
        // not the android.app one ShadowAlertDialog tracks.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success instanceof android.support.v7.app.AlertDialog && success.isShowing());
        // Function 0x01 with value 0x00 learns FL; RL below uses 0x10, the same position codes as
        // in data frames.
        assertTrue(sent(0x01, 0x00));
        assertEquals(0x5A6B7C, receiver.sensorId(TpmsReceiver.FL));
        // the IDs are asked again and the new one shows
        assertTrue(Host.waitFor(() -> text(R.id.tvFLMessage).equals("5A 6B 7C"), 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.labelFL).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.learningSpinnerFL).getVisibility());
        // The dialog closes by itself, with no tap.
        assertTrue(Host.waitFor(() -> !success.isShowing(), 10000));

        // No sensor near: RL keeps learning with its spinner until tapped again.
        click(R.id.boxRL);
        // Learning RL with no sensor near: spinner in, label out, frame 01 10 sent.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.learningSpinnerRL).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, main.findViewById(R.id.labelRL).getVisibility());
        assertTrue(sent(0x01, 0x10));
        // Quit frames are counted before the second tap so a new one can be told from earlier
        // ones.
        int quits = count(0x06, 0x00);
        // The second tap swaps spinner and label back at once, without waiting on the receiver;
        // the quit frame 06 00 follows.
        click(R.id.boxRL);
        assertEquals(View.GONE, main.findViewById(R.id.learningSpinnerRL).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.labelRL).getVisibility());
        assertTrue(Host.waitFor(() -> count(0x06, 0x00) > quits, 10000));
    }

    @Test
    public void swapTwoTyresSendsFrameAndResets() {
        connect(3.0, 3.0, 3.0, 3.0);
        open(R.id.change_sensors_item_menu);
        // wait until the ID queries are answered
        assertTrue(Host.waitFor(this::idsAnswered, 10000));
        // idsAnswered only sees the replies broadcast; one more step lets the screen handle them
        // before tapping.
        Host.step();
        // The first tap selects FL: box activated, switch label hidden.
        click(R.id.boxFL);
        assertTrue(main.findViewById(R.id.boxFL).isActivated());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.switchLabelFL).getVisibility());
        // Tapping a second, different tyre asks for confirmation.
        click(R.id.boxRR);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_sure_to_switch), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // FL (-1) + RR (3) = 2; the receiver swaps the two sensors and answers
        assertTrue(Host.waitFor(() -> main.getString(R.string.switch_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(sent(0x03, 0x02));
        // The receiver has swapped the two IDs, and the screen deselects every box.
        assertEquals(0x4D5E6F, receiver.sensorId(TpmsReceiver.FL));
        assertEquals(0x1A2B3C, receiver.sensorId(TpmsReceiver.RR));
        assertReset();

        // a confirmed swap whose screen is left at once
        click(R.id.boxFL);
        click(R.id.boxRR);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        open(R.id.battery_item_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void sameTyreTwiceOrCancelResetsTheSwap() {
        connect(3.0, 3.0, 3.0, 3.0);
        open(R.id.change_sensors_item_menu);
        click(R.id.boxFR);
        // Tapping the same tyre twice clears the selection with no dialog; the null check relies
        // on no AlertDialog having been shown in this test.
        click(R.id.boxFR);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertReset();

        click(R.id.boxFL);
        click(R.id.boxRL);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel also resets; the step lets the dismissal run first.
        Host.step();
        assertReset();
    }

    @Test
    public void notConnectedSensorScreensShowTheToast() {
        // No receiver is started, so the app stays unconnected.
        main = Host.launch(MainActivity.class).get();
        String toast = main.getString(R.string.no_connected_device);
        open(R.id.configure_sensors_item_menu);
        click(R.id.boxFL);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Configure sensors starts no learning: the spinner stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.learningSpinnerFL).getVisibility());

        // Cleared so the next check can't pass on the first toast.
        ShadowToast.reset();
        open(R.id.change_sensors_item_menu);
        click(R.id.boxFL);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Change sensors selects no tyre.
        assertFalse(main.findViewById(R.id.boxFL).isActivated());
    }

    private void connect(double fl, double fr, double rl, double rr) {
        // All four share pressure and temperature, differing only in ID and voltage.
        receiver.sensor(TpmsReceiver.FL, 0x1A2B3C, 240, 25, 0, fl)
                .sensor(TpmsReceiver.FR, 0x2B3C4D, 240, 25, 0, fr)
                .sensor(TpmsReceiver.RL, 0x3C4D5E, 240, 25, 0, rl)
                .sensor(TpmsReceiver.RR, 0x4D5E6F, 240, 25, 0, rr)
                .period(0);
        receiver.start();
        activity = Host.launch(MainActivity.class);
        main = activity.get();
        // Sensor screens show a toast when unconnected, so every screen test waits for the
        // connection first, up to 20 s of real time.
        assertTrue(Host.waitFor(() -> main.getConnectState() == 2, 20000));
    }

    private void open(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // The step lets the fragment transaction and the screen's first queries run.
        Host.step();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Handlers posted by the click run before the next assertion.
        Host.step();
    }

    /** Whether every ID query, the connection's own and those the screen sent, has its four replies. */
    private boolean idsAnswered() {
        // queries starts at 1 for the query the service sends on connecting, which no screen
        // broadcast records; one screen query makes 2 and needs 8 replies, four per query.
        int queries = 1, replies = 0;
        // Iterates over an array snapshot of the recorded broadcasts.
        for (Intent i : shadowOf(main).getBroadcastIntents().toArray(new Intent[0])) {
            if (Arrays.equals(Constant.TX.QUERY_TIRE_ID, i.getByteArrayExtra("extra_data"))) {
                queries++;
            } else if ("com.ixroria.tpms.ACTION_RESP_QUERY_TIREID".equals(i.getAction())) {
                replies++;
            }
        }
        // queries > 1 makes it also wait until the screen itself has asked.
        return queries > 1 && replies == 4 * queries;
    }

    /** How many times the app has broadcast this frame for the receiver. */
    private int queries(byte[] frame) {
        int n = 0;
        for (Intent i : shadowOf(main).getBroadcastIntents().toArray(new Intent[0])) {
            // Whole frames are compared byte for byte against the broadcast's extra.
            if (Arrays.equals(frame, i.getByteArrayExtra("extra_data"))) {
                n++;
            }
        }
        return n;
    }

    private boolean sent(int func, int v) {
        return count(func, v) > 0;
    }

    /** How many frames 55 AA 06 func v the app has sent. */
    private int count(int func, int v) {
        int n = 0;
        for (byte[] f : receiver.received()) {
            // Comparing bytes with ints works because every function and value code used here is
            // below 0x80.
            if (f[3] == func && f[4] == v) {
                n++;
            }
        }
        return n;
    }

    private void assertBand(String tyre, String message, int barTint, int textColor, int bar) {
        // View IDs are built from the tyre's name, so "FR" reaches tvInfoFR, tvFRMessage,
        // voltFRProgressBar and labelFR.
        ProgressBar progress = (ProgressBar) main.findViewById(id("volt" + tyre + "ProgressBar"));
        assertEquals(message, text(id("tv" + tyre + "Message")));
        assertEquals(barTint, progress.getProgressTintList().getDefaultColor());
        assertEquals(bar, progress.getProgress());
        assertEquals(textColor, ((TextView) main.findViewById(id("tvInfo" + tyre))).getCurrentTextColor());
        assertEquals(textColor, ((TextView) main.findViewById(id("label" + tyre))).getCurrentTextColor());
        int background = ((ColorDrawable) main.findViewById(id("tv" + tyre + "Message")).getBackground()).getColor();
        // The message background is colour 0 when there is no message, else the text colour.
        assertEquals(message.isEmpty() ? 0 : textColor, background);
    }

    private void assertReset() {
        for (String t : new String[]{"FL", "FR", "RL", "RR"}) {
            assertFalse(main.findViewById(id("box" + t)).isActivated());
            // Reset means no box activated and every switch label visible.
            assertEquals(View.VISIBLE, main.findViewById(id("switchLabel" + t)).getVisibility());
        }
    }

    private int car() {
        return ((ImageView) main.findViewById(R.id.carImageView)).getImageTintList().getDefaultColor();
    }

    private int color(int res) {
        // The resource is a colour state list; its default colour is compared with what the views
        // report.
        return main.getResources().getColorStateList(res).getDefaultColor();
    }

    private int id(String name) {
        // getIdentifier returns 0 for a name with no such ID.
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
