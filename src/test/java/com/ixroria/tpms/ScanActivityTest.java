package com.ixroria.tpms;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.TpmsReceiver;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private final TpmsReceiver receiver = new TpmsReceiver();

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
        receiver.stop();
    }

    @Test
    public void bindsADiscoveredReceiverAndRemovesIt() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BluetoothDevice tpms = receiver.start();
        shadowOf(tpms).setBondState(BluetoothDevice.BOND_NONE);
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(phone).setName("Phone");
        final ScanActivity scan = Host.launch(ScanActivity.class).get();
        final ListView connected = scan.findViewById(R.id.connectedDevices);
        ListView available = scan.findViewById(R.id.availableDevices);
        TextView emptyAvailable = scan.findViewById(R.id.emptyAvailableTextView);

        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.step();
        assertEquals(scan.getString(R.string.device_list_empty), emptyAvailable.getText().toString());
        for (BluetoothDevice device : new BluetoothDevice[]{phone, tpms}) {
            scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        Host.step();
        assertEquals(1, available.getCount());
        assertEquals(0, connected.getCount());

        available.performItemClick(available.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return receiver.isLinked() && stateText(connected).equals(CommUtil.getConnectStateText(scan, 2));
            }
        }, 5000));
        assertEquals(tpms.getAddress(), SpUtils.getString(scan, "bind_mac"));
        assertEquals(0, available.getCount());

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
        // Ends the scan screen's discovery timer.
        scan.sendBroadcast(new Intent("tpms.closeApp"));
        Host.step();
    }

    private static String stateText(ListView list) {
        if (list.getCount() == 0) {
            return "";
        }
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvDeviceState)).getText().toString();
    }
}
