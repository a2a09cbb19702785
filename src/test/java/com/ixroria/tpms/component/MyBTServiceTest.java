package com.ixroria.tpms.component;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.TpmsReceiver.FL;
import static stubs.TpmsReceiver.FR;
import static stubs.TpmsReceiver.RL;
import static stubs.TpmsReceiver.RR;

@RunWith(RobolectricTestRunner.class)
public class MyBTServiceTest {

    /**
     * Milliseconds of real time for Host.waitFor, which steps the looper until its condition holds
     * or this much wall-clock time passes.
     */
    private static final long TIMEOUT = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Four sensors, each with an ID, pressure, temperature, flag value, where reading() also takes
     * TpmsReceiver.LEAK, and a voltage; tests change single readings before or after connecting.
     */
    private final TpmsReceiver receiver = new TpmsReceiver()
            .sensor(FL, 0x1A2B3C, 240, 25, 0, 3.0)
            .sensor(FR, 0x2B3C4D, 220, 30, 0, 3.0)
            .sensor(RL, 0x3C4D5E, 258, 35, 0, 3.0)
            .sensor(RR, 0x4D5E6F, 240, 25, 0, 3.0);
    private MainActivity main;
    private String address;

    @After
    public void tearDown() throws Exception {
        // Host.shutdown also clears its discovery state, so the next test starts with none under
        // way.
        Host.shutdown();
        receiver.stop();
    }

    /** The user opens the app and passes the tutorial; MainActivity binds the receiver. */
    private void openApp() {
        // The address is kept for the bind_mac check in the first test.
        address = receiver.start().getAddress();
        main = Host.launch(MainActivity.class).get();
        // Host.answer returns false if MainActivity started nothing for a result, so this fails
        // when that step is missing; 1001 is the result code handed back.
        assertTrue(Host.answer(main, 1001));
        assertTrue(Host.waitFor(() -> main.getConnectState() == MyBTService.STATE_CONNECTED, TIMEOUT));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up with the launcher drawable's resource ID as its ID; with
        // none posted the text is empty, so callers can poll with contains().
        Notification n = shadowOf(nm).getNotification(R.drawable.ic_launcher);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void connectsToTheBondedReceiverAndSendsItsSettings() {
        openApp();
        // temperatureUpperF stays -1 until that setting reaches the receiver, so this waits for
        // the settings and for the tyre-ID query.
        assertTrue(Host.waitFor(() -> receiver.temperatureUpperF() != -1 && receiver.received().stream()
                .anyMatch(f -> Arrays.equals(Constant.TX.QUERY_TIRE_ID, f)), TIMEOUT));

        assertEquals(address, SpUtils.getString(app, "bind_mac"));
        assertEquals("TPMS", SpUtils.getString(app, "bind_name"));
        List<Integer> states = new ArrayList<>();
        // State-change broadcasts in order; exactly 1 then 2 means no state is repeated or skipped
        // on a clean connect.
        for (Intent it : shadowOf(app).getBroadcastIntents()) {
            if (MyBTService.ACTION_OUT_STATE_CHANGE.equals(it.getAction())) {
                states.add(it.getIntExtra(MyBTService.EXTRA_DATA, -1));
            }
        }
        assertEquals(Arrays.asList(1, 2), states);
        // With no preferences stored, these are the settings written to the receiver: buzzer 0,
        // pressure limits 44 and 26, upper temperature 167.
        assertEquals(0, receiver.buzzer());
        assertEquals(44, receiver.pressureUpperPsi());
        assertEquals(26, receiver.pressureLowerPsi());
        assertEquals(167, receiver.temperatureUpperF());
    }

    @Test
    public void monitorShowsEachTyreInTheChosenUnits() {
        // Pressure unit 2 and temperature unit 0 show as bar and °C: 240 reads "2.40 bar" and 25
        // reads "25 °C".
        SpUtils.putInt(app, "pressure_unit", 2);
        SpUtils.putInt(app, "temperature_unit", 0);
        receiver.removeSensor(RR);
        openApp();

        // a refresh may run while the frames are read: wait until one shows all three tyres
        assertTrue(Host.waitFor(() -> text(R.id.tvFLPressureNum).equals("2.40")
                && text(R.id.tvFRPressureNum).equals("2.20") && text(R.id.tvRLPressureNum).equals("2.58"), TIMEOUT));
        assertEquals("2.40 bar 25 \u00B0C", text(R.id.tvFLPressureNum) + " " + text(R.id.tvFLPressureUnit)
                + " " + text(R.id.tvFLTempNum) + " " + text(R.id.tvFLTempUnit));
        assertEquals("2.20 30", text(R.id.tvFRPressureNum) + " " + text(R.id.tvFRTempNum));
        assertEquals("35", text(R.id.tvRLTempNum));
        // A tyre with no data shows "-- -- --" in its pressure field and blanks its unit and
        // temperature.
        assertEquals("-- -- --", text(R.id.tvRRPressureNum));
        assertEquals("", text(R.id.tvRRPressureUnit) + text(R.id.tvRRTempNum));
    }

    @Test
    public void alarmsHighlightTheTyreFillTheNotificationAndSound() {
        // RL at 150 is expected to read as low pressure, while FR keeps a normal pressure, so the
        // leak flag alone raises its alarm.
        receiver.reading(RL, 150, 35, 0).reading(FR, 220, 30, TpmsReceiver.LEAK);
        openApp();

        assertTrue(Host.waitFor(() -> text(R.id.tvRLAlarmMessage).equals("LOW PRESSURE")
                && text(R.id.tvFRAlarmMessage).equals("LEAK") && MusicUtil.isPlaying(), TIMEOUT));
        assertEquals(main.getResources().getColor(R.color.highlight_sensor),
                ((ColorDrawable) main.findViewById(R.id.boxRL).getBackground()).getColor());
        assertEquals("", text(R.id.tvFLAlarmMessage));
        // The notification names each alarmed tyre with its alarm.
        assertTrue(Host.waitFor(() -> notificationText().contains("Front right: Leak")
                && notificationText().contains("Rear left: Low pressure"), TIMEOUT));

        // With normal readings again the notification falls back to the all_nothing text and the
        // sound stops.
        receiver.reading(RL, 240, 35, 0).reading(FR, 220, 30, 0);
        assertTrue(Host.waitFor(() -> notificationText().equals(main.getString(R.string.all_nothing))
                && !MusicUtil.isPlaying(), TIMEOUT));

        receiver.reading(RL, 150, 35, 0);
        assertTrue(Host.waitFor(MusicUtil::isPlaying, TIMEOUT));
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.settings_item_menu));
        // One step lets the settings screen come up before its checkbox is clicked.
        Host.step();
        main.findViewById(R.id.cbAlarmVolOn).performClick();
        assertTrue(Host.waitFor(() -> !MusicUtil.isPlaying(), TIMEOUT));
        // About 300 ms more of real time while RL still reads 150; the sound must stay off instead
        // of restarting on the next alarm reading.
        Host.run(300);
        assertFalse(MusicUtil.isPlaying());
    }

    @Test
    public void lostLinkShowsTheLastReadingsAndReconnectsWhenTheReceiverIsBack() throws Exception {
        receiver.reading(FR, 220, 30, TpmsReceiver.LEAK);
        openApp();
        // "34.8" is how 240 shows in the default units.
        assertTrue(Host.waitFor(() -> text(R.id.tvFLPressureNum).equals("34.8") && text(R.id.tvFRAlarmMessage).equals("LEAK"), TIMEOUT));

        receiver.dropLink();
        // After the link drops, pressures stay on screen under a "LAST UPDATED: " line, alarm
        // messages clear, the service starts a discovery that Host plays out, and CommData marks
        // the tyres unavailable.
        assertTrue(Host.waitFor(() -> main.getConnectState() == MyBTService.STATE_DISCONNECTED
                && text(R.id.normalStateTextView).startsWith("LAST UPDATED: "), TIMEOUT));
        assertEquals("34.8", text(R.id.tvFLPressureNum));
        assertEquals("", text(R.id.tvFRAlarmMessage));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(CommData.tireDatas[FL].isUnavailable());

        // The restarted receiver must be found again, hence the longer wait; FL's new 250 shows as
        // "36.4" and FR's leak returns.
        receiver.reading(FL, 250, 25, 0).start();
        assertTrue(Host.waitFor(() -> main.getConnectState() == MyBTService.STATE_CONNECTED
                && text(R.id.tvFLPressureNum).equals("36.4") && text(R.id.tvFRAlarmMessage).equals("LEAK"), 3 * TIMEOUT));
    }

    @Test
    public void closeActionStopsTheServiceAndClosesTheApp() throws Exception {
        openApp();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first action's PendingIntent stands in for the user tapping it.
        shadowOf(nm).getNotification(R.drawable.ic_launcher).actions[0].actionIntent.send();

        // Closing must destroy the service, finish MainActivity and release the receiver's link.
        assertTrue(Host.waitFor(() -> Host.service(MyBTService.class) == null && main.isFinishing()
                && !receiver.isLinked(), TIMEOUT));
    }

    @Test
    public void framesBroadcastByScreensReachTheReceiver() throws Exception {
        openApp();
        SpUtils.putBoolean(app, "buzzer_alarm_value", true);
        // configureBuzzer sends the stored buzzer value; the receiver shows 1 once it arrives.
        Utilities.configureBuzzer(main);
        assertTrue(Host.waitFor(() -> receiver.buzzer() == 1, TIMEOUT));

        // another app's command broadcast, here one without data, doesn't reach the service
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // An installed second package gives a context whose broadcasts come from outside the app.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(MyBTService.ACTION_IN_SEND_CMD));
        Host.step();
        assertEquals(MyBTService.STATE_CONNECTED, main.getConnectState());
    }

    /** Connects MyBTService alone, with the receiver sending only what the test gives it. */
    private void connectService() {
        // The service connects to whatever address is stored under bind_mac, so it is written
        // before FLAG_CONNECT is sent.
        SpUtils.putString(app, "bind_mac", receiver.period(0).start().getAddress());
        app.startService(new Intent(app, MyBTService.class).putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_CONNECT));
        assertTrue(Host.waitFor(() -> !receiver.received().isEmpty(), TIMEOUT));
    }

    @Test
    public void framesAreTakenWholeAcrossAndWithinReads() {
        connectService();
        // The assertions show position bytes 0x00, 0x01 and 0x10 as FL, FR and RL, and the byte
        // pairs 70/75, 64/80 and 75/85 decoding to 240/25, 220/30 and 258/35.
        byte[] fl = TpmsReceiver.frame(0x00, 70, 75, 0);
        // FL's frame arrives split across two four-byte reads.
        receiver.send(Arrays.copyOfRange(fl, 0, 4), Arrays.copyOfRange(fl, 4, 8));
        // FR and RL frames arrive back to back in one 16-byte read, so two frames must be taken
        // from one buffer.
        byte[] two = new byte[16];
        System.arraycopy(TpmsReceiver.frame(0x01, 64, 80, 0), 0, two, 0, 8);
        System.arraycopy(TpmsReceiver.frame(0x10, 75, 85, 0), 0, two, 8, 8);
        receiver.send(two);

        // RL's frame comes last, so once it is in the earlier ones are too.
        assertTrue(Host.waitFor(() -> CommData.tireDatas[RL].pressure == 258, TIMEOUT));
        assertEquals(240, CommData.tireDatas[FL].pressure);
        assertEquals(25, CommData.tireDatas[FL].temperature);
        assertEquals(30, CommData.tireDatas[FR].temperature);
        assertEquals(35, CommData.tireDatas[RL].temperature);
    }

    @Test
    public void frameWithWrongCheckByteIsDropped() {
        connectService();
        byte[] bad = TpmsReceiver.frame(0x00, 75, 99, 0);
        // Flipping the low bit of the last byte breaks the check; otherwise FL's temperature would
        // become 49, as 75 gives 25.
        bad[7] ^= 0x01;
        // a header whose length byte is 0x80 or more waits for its bytes and holds up no later frame
        receiver.send(bad, new byte[]{0x55, (byte) 0xAA, (byte) 0x80, 0x01}, TpmsReceiver.frame(0x01, 64, 80, 0));

        assertTrue(Host.waitFor(() -> CommData.tireDatas[FR].pressure == 220, TIMEOUT));
        assertNotEquals(49, CommData.tireDatas[FL].temperature);
        // A bad frame drops only itself, not the link.
        assertTrue(receiver.isLinked());
    }
}
