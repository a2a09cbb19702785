/*
 * Takes ScanActivity through a full cycle. A faked discovery lists an unbonded receiver, tapping
 * it binds it and the service links, and tapping the connected entry and confirming unbinds it.
 * discover() sends the system's discovery broadcasts to the activity. Waits on the link go through
 * Host.waitFor with a 5000 ms limit. Leaving the screen is expected to stop the adapter's
 * discovery.
 */
package com.ixroria.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.MyBTService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.TpmsReceiver;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private final TpmsReceiver receiver = new TpmsReceiver();
    /**
     * The test sets this before discover or the wait conditions use it. discover sends every
     * broadcast through it.
     */
    private ScanActivity scan;

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        receiver.stop();
    }

    @Test
    public void bindsADiscoveredReceiverAndRemovesIt() {
        BluetoothDevice tpms = receiver.start();
        // BOND_NONE keeps the receiver out of the connected list, so it can only appear through
        // discovery.
        shadowOf(tpms).setBondState(BluetoothDevice.BOND_NONE);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(phone).setName("Phone");
        ActivityController<ScanActivity> screen = Host.launch(ScanActivity.class);
        scan = screen.get();
        final ListView connected = scan.findViewById(R.id.connectedDevices);
        ListView available = scan.findViewById(R.id.availableDevices);

        // A discovery that finds nothing must show device_list_empty in the available list's empty
        // view.
        discover();
        assertEquals(scan.getString(R.string.device_list_empty),
                ((TextView) scan.findViewById(R.id.emptyAvailableTextView)).getText().toString());
        // Of the two devices found, the list keeps exactly one. The click below stores tpms's
        // address, so the one kept is the receiver and not the named phone.
        discover(phone, tpms);
        assertEquals(1, available.getCount());
        assertEquals(0, connected.getCount());

        // Binding starts the service, which connects once its own discovery has found the receiver.
        available.performItemClick(available.getChildAt(0), 0, 0);
        assertEquals(tpms.getAddress(), SpUtils.getString(scan, "bind_mac"));
        // Once bound, the device leaves the available list. A step and a second discovery follow,
        // and the wait holds until the receiver links and the first connected row shows the text
        // for state 2.
        assertEquals(0, available.getCount());
        Host.step();
        discover(tpms);
        assertTrue(Host.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return receiver.isLinked() && stateText(connected).equals(CommUtil.getConnectStateText(scan, 2));
            }
        }, 5000));

        // Tapping the connected row opens an AlertDialog. Its positive button must drop the link,
        // stop the service, clear bind_mac to an empty string and empty the list.
        connected.performItemClick(connected.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !receiver.isLinked();
            }
        }, 5000));
        assertNull(Host.service(MyBTService.class));
        assertEquals("", SpUtils.getString(scan, "bind_mac"));
        assertEquals(0, connected.getCount());
        // Leaving the screen ends its scan and the timer that repeats it.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        screen.pause().stop();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    /** Plays one discovery of the system, finding the given devices. */
    private void discover(BluetoothDevice... found) {
        // Sends started, then one ACTION_FOUND per device in the given order, then finished, and
        // steps only once after all of them. With no devices it is an empty scan.
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (BluetoothDevice device : found) {
            scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.step();
    }

    /**
     * Builds the first row fresh from the adapter. An empty list reads as an empty string, so the
     * wait keeps polling instead of throwing.
     */
    private static String stateText(ListView list) {
        if (list.getCount() == 0) {
            return "";
        }
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvDeviceState)).getText().toString();
    }
}
