/*
 * Drives MainActivity through Host.launch, with a TpmsReceiver whose start() hands back a
 * BluetoothDevice for the app's service to link to. The tests cover drawer navigation and back
 * handling, the exit item, the promo shown on a listed phone model, the prompt when Bluetooth is
 * off, and the landscape toolbar's connection status. The private helpers at the end open drawer
 * items, read the shown fragment and title, and click dialog buttons. The ones that act call
 * Host.step before the test reads the result.
 */
package com.ixroria.tpms;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.MyBTService;
import com.ixroria.tpms.fragment.BatteryFragment;
import com.ixroria.tpms.fragment.LearnFragment;
import com.ixroria.tpms.fragment.MonitorFragment;
import com.ixroria.tpms.fragment.SettingsFragment;
import com.ixroria.tpms.fragment.SwitchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

import stubs.Host;
import stubs.TpmsReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets its own receiver. tearDown calls stop whether or not the test called start.
     */
    private final TpmsReceiver receiver = new TpmsReceiver();

    /**
     * Uses commit, which writes synchronously, so show_in_app_help is already false when a
     * launched activity reads the default preferences.
     */
    @Before
    public void skipTutorial() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_in_app_help", false).commit();
    }

    /**
     * Runs after every test, failed ones included, so what Host and the receiver set up does not
     * carry into the next test.
     */
    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        receiver.stop();
    }

    /**
     * The default qualifiers give portrait. Back from any drawer screen returns to Monitor without
     * finishing, while back on Monitor itself finishes the activity.
     */
    @Test
    public void drawerOpensEachScreenAndBackReturnsToMonitor() {
        MainActivity main = Host.launch(MainActivity.class).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(main.getString(R.string.monitor_long), title(main));
        assertTrue(shown(main) instanceof MonitorFragment);

        // The three arrays must stay the same length and order: items[i] is checked against
        // titles[i] and screens[i].
        int[] items = {R.id.battery_item_menu, R.id.configure_sensors_item_menu, R.id.change_sensors_item_menu,
                R.id.settings_item_menu};
        String[] titles = {"Battery", "Configure sensors", "Change sensors", "Settings"};
        Class<?>[] screens = {BatteryFragment.class, LearnFragment.class, SwitchFragment.class, SettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(main, items[i]);
            assertTrue(screens[i].isInstance(shown(main)));
            assertEquals(titles[i], title(main));
            main.onBackPressed();
            Host.step();
            assertTrue(shown(main) instanceof MonitorFragment);
            assertEquals("Monitor", title(main));
            // Back from a drawer screen only swaps the fragment, so the activity must still be
            // running here.
            assertFalse(main.isFinishing());
        }

        // On Monitor, back finishes the activity and shows the msg_run_in_background toast instead
        // of returning anywhere.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.msg_run_in_background), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitStopsServiceAndCloses() {
        // The device returned by start is bonded next to a second device created with only an
        // address.
        BluetoothDevice tpms = receiver.start();
        // a bonded device whose name can't be read is passed over
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                new LinkedHashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"), tpms)));
        MainActivity main = Host.launch(MainActivity.class).get();
        // Waits up to 5000 ms for the link, so exit is tried while the service is running.
        // Afterwards, null from Host.service shows that the service is gone.
        assertTrue(Host.waitFor(receiver::isLinked, 5000));

        select(main, R.id.exit_item_menu);
        assertNull(Host.service(MyBTService.class));
        assertTrue(main.isFinishing());
    }

    /**
     * setModel makes Build.MODEL read OD7Pro. With haveTPMS not yet stored, that launch finishes
     * MainActivity at once and starts PromoActivity. Buy now opens promo_buy_now_link with
     * ACTION_VIEW. Have it stores haveTPMS as true, finishes the promo and starts MainActivity
     * again. After that, a second launch stays open and starts nothing.
     */
    @Test
    public void promoShowsOnListedModelUntilHaveTpmsIsStored() {
        ShadowBuild.setModel("OD7Pro");
        MainActivity main = Host.launch(MainActivity.class).get();
        assertTrue(main.isFinishing());
        Intent promoIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), promoIntent.getComponent().getClassName());

        // The promo is built from the captured intent, so it receives exactly what MainActivity
        // sent.
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, promoIntent).setup().get();
        promo.findViewById(R.id.buyNowButton).performClick();
        Intent buy = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(promo.getString(R.string.promo_buy_now_link), buy.getDataString());

        promo.findViewById(R.id.haveItButton).performClick();
        assertTrue(promo.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(promo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(promo).getBoolean("haveTPMS", false));

        // Preferences persist within one test, so this launch reads the haveTPMS value the promo
        // just wrote.
        MainActivity again = Host.launch(MainActivity.class).get();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * With the adapter off, the launch shows an enable_message prompt. btn_neg closes it and shows
     * a bt_message notice that can't be cancelled, and its btn_pos finishes the activity while
     * Bluetooth stays off. A second launch answered with btn_pos enables the adapter, links to the
     * receiver and stores the receiver's address under bind_mac.
     */
    @Test
    public void bluetoothOffPromptYesBindsReceiverNoCloses() {
        receiver.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);

        MainActivity declined = Host.launch(MainActivity.class).get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(declined.getString(R.string.enable_message), message(prompt));
        click(prompt, R.id.btn_neg);
        assertFalse(prompt.isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(declined.getString(R.string.bt_message), message(notice));
        assertFalse(shadowOf(notice).isCancelable());
        assertFalse(declined.isFinishing());
        click(notice, R.id.btn_pos);
        assertTrue(declined.isFinishing());
        assertFalse(adapter.isEnabled());

        MainActivity main = Host.launch(MainActivity.class).get();
        click(ShadowDialog.getLatestDialog(), R.id.btn_pos);
        assertTrue(adapter.isEnabled());
        assertTrue(Host.waitFor(receiver::isLinked, 5000));
        // The expected address must match the device that receiver.start creates.
        assertEquals("00:11:22:AA:BB:CC", SpUtils.getString(main, "bind_mac"));
    }

    /**
     * The large-land qualifiers make MainActivity request landscape, where the toolbar has a
     * connection status view. No receiver is started, so the shown states come only from the
     * broadcasts: state 2 gives green #88c540 and state 1 gives white.
     */
    @Test
    @Config(qualifiers = "large-land")
    public void landscapeToolbarFollowsConnectionState() {
        MainActivity main = Host.launch(MainActivity.class).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        TextView status = (TextView) main.findViewById(R.id.connection_status_textview);

        stateChange(main, 2);
        assertEquals(CommUtil.getConnectStateText(main, 2), status.getText().toString());
        assertEquals(Color.parseColor("#88c540"), status.getCurrentTextColor());

        stateChange(main, 1);
        assertEquals(CommUtil.getConnectStateText(main, 1), status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
    }

    /**
     * Fakes a connection state change through the state_change action and extra_data key, then
     * steps so the change is handled before the view is read.
     */
    private static void stateChange(MainActivity main, int state) {
        main.sendBroadcast(new Intent("com.ixroria.tpms.state_change").putExtra("extra_data", state));
        Host.step();
    }

    /**
     * Picks an item through the drawer menu's performIdentifierAction with no flags, as a tap on
     * it would.
     */
    private static void select(MainActivity main, int itemId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        Host.step();
    }

    /**
     * The fragment currently in containerLayout, or null if none has been added.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.containerLayout);
    }

    /**
     * Reads current_screen_textview, the on-screen title that is checked after every navigation.
     */
    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.current_screen_textview)).getText().toString();
    }

    /**
     * Fails if the dialog is no longer showing, so a dialog that was already dismissed cannot pass
     * as the latest one.
     */
    private static String message(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString();
    }

    /**
     * Clicks a button by id inside the app's dialog layout, then steps so a follow-up dialog, such
     * as the bt_message notice, is in place.
     */
    private static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        Host.step();
    }
}
