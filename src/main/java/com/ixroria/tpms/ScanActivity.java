/*
 * Lists TPMS Bluetooth devices so the user can bind one. The connected list is rebuilt from the
 * stored "bind_mac" preference and from bond events, and the available list is filled from
 * discovery results named "TPMS". Discovery starts in onStart and a Timer restarts it every 7.5
 * seconds until onStop, a list tap or the close-app broadcast stops it. Three receivers drive the
 * lists and the refresh spinner: mReceiver handles discovery, name, bond and app state broadcasts,
 * btStateReceiver handles the adapter turning on or off, and closeAppReceiver handles shutdown.
 * Choosing a device writes the binding to preferences and starts MyBTService, and removing it
 * stops the service, unpairs and clears those preferences.
 */
package com.ixroria.tpms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branetix.android.comm.L;
import com.branetix.android.comm.SpUtils;
import com.branetix.android.comm.view.ViewInject;
import com.branetix.android.comm.view.annotation.LayoutId;
import com.branetix.android.comm.view.annotation.ViewId;
import com.branetix.android.comm.view.annotation.event.OnItemClick;
import com.ixroria.tpms.adapter.DeviceAdapter;
import com.ixroria.tpms.bean.MyBtDevice;
import com.ixroria.tpms.component.CommUtil;
import com.ixroria.tpms.component.MyBTService;
import com.ixroria.tpms.widget.IosAlertDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The layout comes from LayoutId, and the ViewId fields are filled by ViewInject.inject in
 * onCreate, so those views are null until that call has run.
 */
@LayoutId(R.layout.activity_scan)
public class ScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @ViewId(R.id.emptyAvailableTextView)
    private TextView emptyAvailableTextView;
    @ViewId(R.id.emptyConnectedTextView)
    private TextView emptyConnectedTextView;

    /**
     * Built from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getName();

    @ViewId(R.id.connectedDevices)
    private ListView connectedDevices;
    @ViewId(R.id.availableDevices)
    private ListView availableDevices;
    /**
     * Holds the bound device rebuilt from preferences plus devices reported as bonded or bonding;
     * its select device is the stored "bind_mac" address.
     */
    private DeviceAdapter connectedDeviceAdapter;
    /**
     * Holds unbonded TPMS-named devices found by discovery; it is emptied lazily through
     * clearAvailableDevices rather than when a scan starts.
     */
    private DeviceAdapter availableDeviceAdapter;
    /**
     * Drives the refresh item: set true when discovery starts or the adapter turns on, and false
     * when discovery finishes or the adapter turns off.
     */
    private boolean refreshing = false;
    private BluetoothAdapter mBTAdapter;
    /**
     * Updated from "com.ixroria.tpms.state_change" broadcasts and used here only in a log line.
     */
    private int mState = MyBTService.STATE_DISCONNECTED;
    /**
     * Null until onCreateOptionsMenu runs; refreshActionView does nothing while it is null.
     */
    private MenuItem itemRefresh;
    /**
     * The current restart timer, read and written under the activity's monitor; a timer task
     * compares itself with this field to learn whether it has been cancelled.
     */
    private Timer btScanTimeoutTimer = null;
    /**
     * Set when a discovery starts, so the first device found afterwards clears the previous
     * results before being added.
     */
    private boolean clearAvailableDevices = false;
    /**
     * Created once and reused, so repeated onStart calls do not stack enable dialogs.
     */
    private IosAlertDialog enableDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any use of the ViewId fields, such as the setAdapter calls below.
        ViewInject.inject(this);
        configureOrientationByScreenSize();
        ActionBar actionBar = getSupportActionBar();
        // Portrait styling is applied only when an action bar exists; landscape keeps the theme
        // defaults.
        if (Utilities.isPortrait(this) && actionBar != null) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.notification_bar_portrait));
            // An opaque colour int is negative, so toHexString gives eight digits in AARRGGBB
            // order, and parseColor reads "#AARRGGBB" back to the same colour.
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.action_bar_background_portrait)))));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            TextView customTitle = new TextView(this);
            customTitle.setText(this.getResources().getString(R.string.bind_device));
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            // Converts a 20dp left margin into pixels for the current display density.
            layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());

            customTitle.setLayoutParams(layoutParams);
            customTitle.setGravity(Gravity.CENTER_VERTICAL);
            customTitle.setTextColor(this.getResources().getColor(R.color.white));
            actionBar.setCustomView(customTitle);
        }

        connectedDeviceAdapter = new DeviceAdapter(this);
        // The stored address of the bound device; passing it to the adapter marks that row as
        // selected.
        final String selectAddress = SpUtils.getString(this, "bind_mac");
        connectedDeviceAdapter.setSelectDevice(selectAddress);
        availableDeviceAdapter = new DeviceAdapter(this);
        connectedDevices.setAdapter(connectedDeviceAdapter);
        connectedDevices.setEmptyView(emptyConnectedTextView);
        availableDevices.setAdapter(availableDeviceAdapter);
        availableDevices.setEmptyView(emptyAvailableTextView);

        // getAdapter returns null on hardware without Bluetooth, which is why startRefresh,
        // startScan, stopScan and onStart test mBTAdapter before using it.
        BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = mBluetoothManager.getAdapter();
        IntentFilter closeAppIntentFilter = new IntentFilter();
        // Registered here instead of in onStart, so the close request is still received while the
        // activity is stopped; it is removed in onDestroy or by the receiver itself.
        closeAppIntentFilter.addAction("tpms.closeApp");
        this.registerReceiver(closeAppReceiver, closeAppIntentFilter);
    }

    @Override
    protected void onStart() {
        L.d("onStart");
        super.onStart();
        // Rebuilds both lists and the spinner state before the receivers below start delivering
        // discovery results.
        startRefresh();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction("com.ixroria.tpms.bledevice_found");
        filter.addAction("com.ixroria.tpms.state_change");
        filter.addAction("com.ixroria.tpms.state_disconnected");
        // The three "com.ixroria.tpms" actions are app-defined broadcasts; the rest are system
        // Bluetooth broadcasts.
        this.registerReceiver(mReceiver, filter);

        IntentFilter btStateFilter = new IntentFilter();
        btStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(btStateReceiver, btStateFilter);

        // The scan below still runs, but startScan does nothing while the adapter is off.
        if (mBTAdapter != null && !mBTAdapter.isEnabled()) {
            showEnableBTDialog();
        }

        startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        L.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.d("onStop");
        // onStart scans again.
        stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; closeAppReceiver nulls the fields it has already unregistered, so these null
        // checks skip them.
        try {
            if (mReceiver != null) {
                this.unregisterReceiver(mReceiver);
            }

            if (closeAppReceiver != null) {
                this.unregisterReceiver(closeAppReceiver);
            }

            if (btStateReceiver != null) {
                this.unregisterReceiver(btStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            // There are no receiver , so we don't need operate
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Only clears and rebuilds the lists; discovery itself keeps being restarted by
                // the scan timer.
                startRefresh();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties both lists, puts the stored bound device back, and sets the spinner from whether the
     * adapter is on.
     */
    private void startRefresh() {
        connectedDeviceAdapter.clear();
        availableDeviceAdapter.clear();
        Log.d(TAG, "connectedDeviceAdapter.getCount() " + connectedDeviceAdapter.getCount());
        Log.d(TAG, "availableDeviceAdapter.getCount() " + availableDeviceAdapter.getCount());
        // Runs after the clears, so the stored bound device is the only entry in the connected
        // list right after a refresh.
        currentBondedDevices();

        // refreshing reflects only whether the adapter is on, since startScan starts discovery
        // whenever it is.
        if (mBTAdapter != null && mBTAdapter.isEnabled() == true) {
            refreshing = true;

        } else {
            refreshing = false;

        }
        refreshActionView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.d("onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scan, menu);

        itemRefresh = menu.findItem(R.id.action_refresh);
        // Applies a refreshing value set earlier by startRefresh in onStart, which may run before
        // the menu exists.
        refreshActionView();
        return true;
    }


    public void refreshActionView() {
        if (itemRefresh != null) {
            Log.d(TAG, "refreshing :" + refreshing);
            // The refresh item is visible only while refreshing and then shows an indeterminate
            // progress view in place of its icon.
            if (refreshing == true) {
                itemRefresh.setActionView(R.layout.actionbar_indeterminate_progress);
                itemRefresh.setVisible(true);
            } else {
                itemRefresh.setActionView(null);
                itemRefresh.setVisible(false);
            }
        }

    }

    /**
     * Adds a placeholder for the stored binding, with the fixed name "TPMS", not BLE and bonded,
     * built from the "bind_mac" preference rather than the system bonded list; nothing is added
     * when that preference is empty.
     */
    private void currentBondedDevices() {
        if (SpUtils.getString(this, "bind_mac", "").length() > 0) {
            MyBtDevice mbDevice = new MyBtDevice();
            mbDevice.address = SpUtils.getString(this, "bind_mac", "");
            mbDevice.name = "TPMS";
            mbDevice.isBLe = false;
            mbDevice.bondState = BluetoothDevice.BOND_BONDED;
            connectedDeviceAdapter.add(mbDevice);
        }
    }

    @Override
    @OnItemClick({R.id.connectedDevices, R.id.availableDevices})
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        // The same listener serves both lists, so the choice is made on the list's view id.
        switch (adapterView.getId()) {
            case R.id.connectedDevices:
                // Confirmation before unbinding; the negative button only closes the dialog.
                AlertDialog disconnectDeviceAlertView = new AlertDialog.Builder(this).setTitle(
                        getString(R.string.remove_connect_device_title)).setMessage(
                        getString(R.string.remove_connected_device_message)).setNegativeButton(
                        getString(R.string.negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Unbinding stops the service, unpairs through Utilities, clears the three
                        // binding preferences and auto_connect, empties the connected list, and
                        // restarts discovery with its timer.
                        Intent it = new Intent(ScanActivity.this, MyBTService.class);
                        ScanActivity.this.stopService(it);
                        Utilities.unpairDevice(mBTAdapter);
                        SpUtils.putString(ScanActivity.this, "bind_mac", "");
                        SpUtils.putString(ScanActivity.this, "bind_name", "");
                        SpUtils.putBoolean(ScanActivity.this, "bind_isble", false);
                        connectedDeviceAdapter.clear();
                        SpUtils.putBoolean(ScanActivity.this, "auto_connect", false);
                        startScan();
                    }
                }).create();
                disconnectDeviceAlertView.show();
                break;
            case R.id.availableDevices:
                // A null entry leaves everything unchanged.
                MyBtDevice bd = availableDeviceAdapter.get(position);
                if (bd != null) {
                    // The preferences are written before currentBondedDevices because that method
                    // reads "bind_mac"; for example, tapping a device stores its address there and
                    // the connected list then shows it under the name "TPMS".
                    SpUtils.putBoolean(this, "auto_connect", true);
                    SpUtils.putString(this, "bind_mac", bd.address);
                    SpUtils.putString(this, "bind_name", bd.name);
                    SpUtils.putBoolean(this, "bind_isble", bd.isBLe);
                    connectedDeviceAdapter.setSelectDevice(bd.address);
                    currentBondedDevices();
                    // After starting the service the device leaves the available list, and
                    // stopScan cancels discovery and its restart timer while the connection is
                    // made.
                    Intent connectIntent = new Intent(this, MyBTService.class);
                    connectIntent.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_CONNECT);
                    connectIntent.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_START_SCAN);

                    this.startService(connectIntent);
                    availableDeviceAdapter.remove(bd);

                    stopScan();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized because it is called both on the UI thread and from the Timer thread; calling
     * stopScan first leaves at most one timer and one discovery running.
     */
    private synchronized void startScan() {
        stopScan();
        L.d("Start Discovery");
        if (mBTAdapter != null && mBTAdapter.isEnabled()) {
            mBTAdapter.startDiscovery();
            // Each timer fires once after 7500 ms and calls startScan, which schedules the next
            // one; from onStart at time 0, discovery restarts at 7.5 s, 15 s and so on. When the
            // adapter is off, nothing is scheduled and the chain stops.
            final Timer timer = new Timer();
            btScanTimeoutTimer = timer;
            btScanTimeoutTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Only while this timer is still the current one: stopScan may just have cancelled it.
                    synchronized (ScanActivity.this) {
                        if (btScanTimeoutTimer == timer) {
                            startScan();
                        }
                    }
                }
            }, 7500L);
        }
    }

    /**
     * Cancels the restart timer and any running discovery; it does nothing when neither is active.
     */
    private synchronized void stopScan() {
        if (btScanTimeoutTimer != null) {
            btScanTimeoutTimer.cancel();
            btScanTimeoutTimer = null;
        }
        if (mBTAdapter != null && mBTAdapter.isDiscovering()) {
            mBTAdapter.cancelDiscovery();
        }
    }

    /**
     * The lazy clear keeps old results visible between the periodic restarts, until the new
     * discovery reports its first device.
     */
    private void addAvailableDevice(MyBtDevice myBtDevice) {
        if (clearAvailableDevices) {
            availableDeviceAdapter.clear();
            clearAvailableDevices = false;
        }
        availableDeviceAdapter.add(myBtDevice);
        availableDeviceAdapter.notifyDataSetChanged();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each case builds a MyBtDevice from the broadcast and files it into one of the two
            // lists.
            switch (action) {

                case "com.ixroria.tpms.state_change":
                    // The state arrives in "extra_data", with 0 when the extra is missing; the
                    // connected list is redrawn to show it.
                    mState = intent.getIntExtra("extra_data", 0);
                    connectedDeviceAdapter.notifyDataSetChanged();
                    L.e("Notify Data set change");
                    L.e("Connection State(" + mState + ") :" + CommUtil.getConnectStateText(ScanActivity.this, mState));
                    break;
                case "com.ixroria.tpms.state_disconnected":
                	Log.d(TAG,"onReceive: I am in disconnected else");
                    //Here we first stop the service.
                    Intent it = new Intent(ScanActivity.this, MyBTService.class);
                    // A disconnect from the app stops the service before the binding is cleared
                    // below.
                    ScanActivity.this.stopService(it);
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        L.d("found device(action :ACTION_STATE_DISCONNECTED):" + device.getName() + ":" + device.getAddress());
                        MyBtDevice mbDevice = new MyBtDevice();
                        mbDevice.address = device.getAddress();
                        mbDevice.name = device.getName();
                        mbDevice.isBLe = false;
                        if ("TPMS".equalsIgnoreCase(device.getName())) {
                            if (CommUtil.isSupportBle(ScanActivity.this)) {
                                mbDevice.isBLe = (device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
                            }
                            mbDevice.bondState = device.getBondState();

                            if (mbDevice.bondState == BluetoothDevice.BOND_BONDED) {
                                connectedDeviceAdapter.add(mbDevice);
                                Log.d(TAG, "Added connected device");
                            } else {
                                if (!connectedDeviceAdapter.contains(mbDevice)) {
                                    addAvailableDevice(mbDevice);
                                    Log.d(TAG, "Added available device");
                                }
                            }
                        } else {
                            connectedDeviceAdapter.remove(mbDevice);

                        }
                    }
                    else{
                    	Log.d(TAG, "onReceive: I am in disconnected else");
                    	// Rebuilds the bound device from preferences, using a fresh MyBtDevice's
                    	// own field values as defaults, removes it from the connected list, then
                    	// clears the binding and auto_connect so it is not reconnected.
                    	MyBtDevice mbDevice = new MyBtDevice();
                    	mbDevice.address = SpUtils.getString(ScanActivity.this, "bind_mac", mbDevice.address);
                        mbDevice.name = SpUtils.getString(ScanActivity.this, "bind_name", mbDevice.name);
                        mbDevice.isBLe= SpUtils.getBoolean(ScanActivity.this, "bind_isble", mbDevice.isBLe);
                        Log.d(TAG, "onReceive: the device address is :"+mbDevice.address );
                        Log.d(TAG, "onReceive: the device name is :"+mbDevice.name );
                        Log.d(TAG, "onReceive: the device state is :"+mbDevice.isBLe );
                        SpUtils.putBoolean(ScanActivity.this, "auto_connect", false);
                        connectedDeviceAdapter.remove(mbDevice);
                        connectedDeviceAdapter.notifyDataSetChanged();
                        SpUtils.putString(ScanActivity.this, "bind_mac", "");
                        SpUtils.putString(ScanActivity.this, "bind_name", "");
                        SpUtils.putBoolean(ScanActivity.this, "bind_isble", false);
                        SpUtils.putBoolean(ScanActivity.this, "auto_connect", false);
                    }
                    break;
                // Falls through, so found and renamed devices are handled by the same code.
                case BluetoothDevice.ACTION_FOUND:
                    Log.e(TAG, "ACTION_FOUND");
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only devices named "TPMS", in any case, are kept; a device with no name
                    // fails this test because equalsIgnoreCase returns false for null.
                    if ("TPMS".equalsIgnoreCase(device.getName())) {
                        L.d("found TPMS device:" + device.getName() + ":" + device.getAddress());
                        MyBtDevice mbDevice = new MyBtDevice();
                        mbDevice.address = device.getAddress();
                        mbDevice.name = device.getName();
                        mbDevice.isBLe = false;
                        // isBLe stays false unless the phone supports BLE and the device reports
                        // itself as LE only.
                        if (CommUtil.isSupportBle(ScanActivity.this)) {
                            mbDevice.isBLe = (device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
                        }

                        mbDevice.bondState = device.getBondState();

                        // A bonded device moves to the connected list and the service is started
                        // for it; a device that is still bonding is ignored here, and any other
                        // device is offered as available unless it is already connected.
                        if (mbDevice.bondState == BluetoothDevice.BOND_BONDED) {
                            connectedDeviceAdapter.add(mbDevice);
                            Intent connectIntent = new Intent(ScanActivity.this, MyBTService.class);
                            connectIntent.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_CONNECT);
                            connectIntent.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_START_SCAN);
                            ScanActivity.this.startService(connectIntent);

                            availableDeviceAdapter.remove(mbDevice);
                        } else if (mbDevice.bondState != BluetoothDevice.BOND_BONDING) {
                            if (!connectedDeviceAdapter.contains(mbDevice)) {
                                addAvailableDevice(mbDevice);
                                Log.d(TAG, "Added available device");
                            }
                        }
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    L.d("discover finish");
                    // The empty view switches from the searching text to the empty text; found
                    // devices stay listed until the next discovery reports one.
                    emptyAvailableTextView.setText(R.string.device_list_empty);
                    refreshing = false;
                    refreshActionView();
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    emptyAvailableTextView.setText(R.string.device_list_searching);
                    refreshing = true;
                    refreshActionView();
                    // The next addAvailableDevice call clears the results of the previous
                    // discovery.
                    clearAvailableDevices = true;
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice mdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Read only for the log line; the branches below use the device's own
                    // getBondState.
                    final int deviceBondState = intent.getIntExtra(BluetoothDevice
                            .EXTRA_BOND_STATE, -1);

                    MyBtDevice mbDevice = new MyBtDevice();
                    mbDevice.address = mdevice.getAddress();
                    mbDevice.name = mdevice.getName();
                    mbDevice.isBLe = false;
                    if (CommUtil.isSupportBle(ScanActivity.this)) {
                        mbDevice.isBLe = (mdevice.getType() == BluetoothDevice.DEVICE_TYPE_LE);
                    }

                    mbDevice.bondState = mdevice.getBondState();
                    Log.e(TAG, "ACTION_BOND_STATE_CHANGED:" + mbDevice.name + ":" + mbDevice.address + " Bond State: " + deviceBondState);

                    // Bonded: re-adds the stored binding placeholder, dismisses the system pairing
                    // prompt, and removes the device from the available list.
                    if (mbDevice.bondState == BluetoothDevice.BOND_BONDED) {
                        currentBondedDevices();
                        try {
                            // cancelPairingUserInput is not part of the public BluetoothDevice
                            // API, so it is looked up by reflection; if it is missing or fails,
                            // the stack trace is printed and handling continues.
                            Method cancelPairingUserInput = mdevice.getClass().getMethod("cancelPairingUserInput");
                            cancelPairingUserInput.invoke(mdevice);
                            Log.d(TAG, "[MyBTService BroadcastReceiver] BT Pairing Request dialog should be dismissed");
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }

                        availableDeviceAdapter.remove(mbDevice);
                        availableDeviceAdapter.notifyDataSetChanged();

                    }
                    else if (mbDevice.bondState == BluetoothDevice.BOND_BONDING) {
                        connectedDeviceAdapter.add(mbDevice);

                        Intent connectIntent = new Intent(ScanActivity.this, MyBTService.class);
                        connectIntent.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_CONNECT);
                        connectIntent.putExtra(MyBTService.EXTRA_FLAG, MyBTService.FLAG_START_SCAN);
                        ScanActivity.this.startService(connectIntent);

                        availableDeviceAdapter.remove(mbDevice);
                        Log.d(TAG, "scan BOND_BONDING");

                    }
                    else if (mbDevice.bondState == BluetoothDevice.BOND_NONE) {
                        Log.d(TAG, "Scan BOND_NONE");
                    }
                    else {
                        // Both branches add the device to the available list.
                        if (!connectedDeviceAdapter.contains(mbDevice)) {
                            addAvailableDevice(mbDevice);
                            Log.d(TAG, "scan Added available device");
                        } else {
                            addAvailableDevice(mbDevice);
                            Log.d(TAG, "Added available device");
                        }
                    }
                    break;
            }

        }

    };

    /**
     * Tracks the adapter turning off or on and keeps discovery and the spinner in step with it.
     */
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore, if there is no action associated with intent
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaults to BluetoothAdapter.ERROR, which matches none of the cases, so an
                // intent without the extra changes nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "State OFF Received");
                        if (mBTAdapter.isDiscovering()) {
                            mBTAdapter.cancelDiscovery();
                        }
                        refreshing = false;
                        refreshActionView();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "Turning Bluetooth OFF...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "Bluetooth ON...");
                        // Calls startDiscovery directly, so no restart timer is scheduled by this
                        // case.
                        if (!mBTAdapter.isDiscovering()) {
                            mBTAdapter.startDiscovery();
                        }
                        refreshing = true;
                        refreshActionView();
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "Turning Bluetooth ON...");
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {


        }
    };


    /**
     * Shuts the screen down on "tpms.closeApp": stops scanning and the service, unregisters every
     * receiver, then finishes.
     */
    private BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopScan();
            stopService(new Intent(ScanActivity.this, MyBTService.class));
            // Each field is nulled after unregistering so the null checks in onDestroy skip it and
            // do not unregister twice.
            if (mReceiver != null) {
                ScanActivity.this.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if (closeAppReceiver != null) {
                ScanActivity.this.unregisterReceiver(closeAppReceiver);
                closeAppReceiver = null;
            }
            if (btStateReceiver != null) {
                ScanActivity.this.unregisterReceiver(btStateReceiver);
                btStateReceiver = null;
            }
            finish();
        }
    };

    /**
     * Locks landscape on large and xlarge screens and portrait on normal and small ones; an
     * undefined size leaves the orientation unchanged.
     */
    private void configureOrientationByScreenSize() {
        // The mask keeps only the size bits of screenLayout, dropping the other bits packed into
        // the same int.
        int screenSize = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenSize) {
            // XLARGE falls through to LARGE, and NORMAL falls through to SMALL, so each pair
            // shares one orientation.
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.d(TAG, "SCREENLAYOUT_SIZE_XLARGE");
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.d(TAG, "SCREENLAYOUT_SIZE_LARGE");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.d(TAG, "SCREENLAYOUT_SIZE_NORMAL");
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.d(TAG, "SCREENLAYOUT_SIZE_SMALL");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the user to turn Bluetooth on; the dialog cannot be cancelled, so one of its two
     * buttons must be pressed.
     */
    private void showEnableBTDialog() {
        if (enableDialog == null) {
            enableDialog = new IosAlertDialog(this).builder();
        }
        // Prevents showing the dialog again while it is already on screen, for example when
        // onStart runs a second time.
        if (!enableDialog.isShowing()) {
            enableDialog.setMsg(this.getString(R.string.enable_message))
                    .setCancelable(false)
                    .setNegativeButton("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining closes the screen, since this screen lists nothing with
                            // Bluetooth off.
                            ScanActivity.this.finish();
                        }
                    })
                    .setPositiveButton("Yes", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // enable returns before the adapter is on, so startScan may find it
                            // still off and skip discovery; btStateReceiver's STATE_ON case then
                            // starts discovery.
                            mBTAdapter.enable();
                            startScan();
                        }
                    }).show();
        }
    }
}
