/*
 * Runs as a foreground Android service that finds a TPMS module through classic Bluetooth
 * discovery, holds an RFCOMM socket to it, and turns its framed byte stream into shared tire
 * readings and broadcasts. Commands arrive as onStartCommand flags and as permission-guarded
 * broadcasts, and the main-thread handler and mReceiver route both into startScan, connectDevice
 * and disConnectDevice. ConnectThread opens the socket and starts or resumes the single read
 * thread, which passes bytes through onDataReceive and parseCmd into CommData. A one-second
 * handler heartbeat rebuilds the alarm notification and sound while connected, and retries
 * scanning while disconnected with a saved binding. The bound address is kept through SpUtils
 * under bind_mac, and the connection state is mirrored there under bt_connection_status.
 */
package com.ixroria.tpms.component;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.branetix.android.comm.L;
import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.MainActivity;
import com.ixroria.tpms.R;
import com.ixroria.tpms.Utilities;
import com.ixroria.tpms.bean.MyBtDevice;
import com.ixroria.tpms.bean.TireData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Core Service of TPMS
 * Responsible for bluetooth communication
 * Dynamically registered broadcast
 */
public class MyBTService extends Service {

	/**
	 * Flags carried in EXTRA_FLAG and dispatched by handler message 301; other values, such as the
	 * -1 read when the extra is missing, match no case and are ignored.
	 */
	public static final int FLAG_CONNECT = 1;
	public static final int FLAG_START_SCAN = 2;
	public static final int FLAG_DISCONNECT = 3;
	public static final int FLAG_STOP_SCAN = 4;
	public static final int FLAG_UNPAIR = 5;
	/**
	 * Evaluates to 10 (4 + 6), which keeps it apart from flags 1 to 5; it runs startFresh before
	 * the normal connect path.
	 */
	public static final int FLAG_CONNECT_FRESH = FLAG_STOP_SCAN + 6;//start fresh
	/**
	 * State values double as indexes into R.array.connectState in setState and are persisted under
	 * bt_connection_status.
	 */
	public static final int STATE_DISCONNECTED = 0;// 已断开
	public static final int STATE_CONNECTING = 1;// 连接中
	public static final int STATE_CONNECTED = 2;// 已连接

	public static final String ACTION_OUT_BLEDEVICE_FOUND = "com.ixroria.tpms.bledevice_found";
	/**
	 * ACTION_IN_ actions reach mReceiver only through the registration in onCreate that requires
	 * PERMISSION_IN.
	 */
	public static final String ACTION_IN_STARTSCAN = "com.ixroria.tpms.action_in_startscan";
	public static final String ACTION_IN_STOPSCAN = "com.ixroria.tpms.action_in_stopscan";
	public static final String ACTION_OUT_STATE_CHANGE = "com.ixroria.tpms.state_change";
	public static final String ACTION_IN_CONNECT = "com.ixroria.tpms.connect";
	/**
	 * Sent at the start of every disConnectDevice call, even when the service is already
	 * disconnected.
	 */
	public static final String ACTION_STATE_DISCONNECTED = "com.ixroria.tpms.state_disconnected";
	public static final String ACTION_IN_ALARM_SOUND = "com.ixroria.tpms.alarm_sound";
	public static final String ACTION_IN_SEND_CMD = "com.ixroria.tpms.send_cmd";
	/** Senders of the ACTION_IN_ actions must hold it: a signature permission of this app's. */
	public static final String PERMISSION_IN = "com.ixroria.tpms.permission.SEND_CMD";

	/**
	 * Response actions carry the raw frame in EXTRA_DATA, except ACTION_RESP_TIRE_DATA, which
	 * carries null; listeners read the values from CommData.
	 */
	public static final String ACTION_RESP_QUERY_TIREID = "com.ixroria.tpms.ACTION_RESP_QUERY_TIREID";
	public static final String ACTION_RESP_ID_LEARN = "com.ixroria.tpms.ACTION_RESP_ID_LEARN";
	public static final String ACTION_RESP_ID_SWITCH = "com.ixroria.tpms.ACTION_RESP_ID_SWITCH";
	public static final String ACTION_RESP_TIRE_DATA = "com.ixroria.tpms.ACTION_RESP_TIRE_DATA";
	public static final String ACTION_RESP_QUERY_TIRE_VOLTAGE = "com.ixroria.tpms.ACTION_RESP_QUERY_TIRE_VOLTAGE";

	/**
	 * EXTRA_DATA holds a byte[] for commands and responses but an int state for
	 * ACTION_OUT_STATE_CHANGE.
	 */
	public static final String EXTRA_FLAG = "extra_flag";
	public static final String EXTRA_DATA = "extra_data";

	/**
	 * Standard Serial Port Profile UUID, used by ConnectThread to open the RFCOMM socket.
	 */
	private static final UUID RF_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private final String TAG = getClass().getName();
	private BluetoothAdapter mBTAdapter;
	/**
	 * The socket and its two streams are set by ConnectThread on success and closed and nulled by
	 * disConnectDevice or ConnectThread.cancel.
	 */
	private BluetoothSocket mSocket;
	private SoundPlayer mPlayer;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private ConnectThread mConnectThread;
	/**
	 * Written only by setState, which runs on the main thread and on ConnectThread; it decides
	 * whether scanning, sending and the heartbeat's connected branch apply.
	 */
	private int mState = STATE_DISCONNECTED;
	/**
	 * Used by sendCmd for BLE writes and closed by disConnectDevice when BLE is supported.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	private NotificationManager notificationManager;
	/**
	 * When true, discovery results bind the first suitable device named TPMS; startScan sets it
	 * and connectDevice sets it when no binding exists, and it is cleared once a binding is
	 * chosen.
	 */
	private boolean needAutoBind = false;
	/**
	 * Read by disConnectDevice to decide whether to queue a rescan 5 s later; failure paths set
	 * it, while an explicit disconnect, startScan and onDestroy clear it.
	 */
	private boolean needReconnect = false;
    /**
     * Set only in onDestroy; volatile so the read thread sees it and leaves its loop, and it also
     * suppresses notifications during shutdown.
     */
    private volatile boolean isStop=false;
	/**
	 * Pauses the read loop without ending it: false parks it in 1 s sleeps, true resumes reads.
	 */
	boolean bRun = true;
	/**
	 * Guards readThread.start(), since a Thread object can be started only once; later connections
	 * just set bRun.
	 */
	boolean bThread = false;

	/**
	 * Counts retries made by handler message 601; reset by each explicit connect and on reaching
	 * STATE_CONNECTED.
	 */
	private int tryReConnectCount = 0;

	/**
	 * Text of the most recent notification, set inside createNotification; the heartbeat re-posts
	 * only when its summary differs.
	 */
	private String lastNotifyText = null;

	/**
	 * Static, so one timer reference is shared; startBTScanConnectTimeoutTimer replaces it and
	 * cancelBTScanConnectTimeoutTimer nulls it.
	 */
	private static Timer btScanConnectTimeoutTimer = null;

	/**
	 * Holds received bytes across reads until onDataReceive cuts out complete frames; only touched
	 * inside that synchronized method.
	 */
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();

	/**
	 * Lets DISCOVERY_FINISHED be acted on once per discovery run; reset when discovery starts.
	 */
	private static Boolean discoveryHasFinishedState = false;

	/**
	 * Devices seen since the last discovery start; one device can be added more than once, because
	 * both found and name-changed intents add it.
	 */
	private List<MyBtDevice> tempScanResult = new ArrayList<>();

	/**
	 * Binding being connected or connected, null after teardown; connectDevice compares against it
	 * to avoid reconnecting the same address.
	 */
	private MyBtDevice mDevice;
	/**
	 * Address whose socket connect last failed; auto-binding skips it, and a successful connection
	 * empties it.
	 */
	private String btSocketExceptionAddress = "";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Runs on the main thread: 201 and 202 drive the one-second status heartbeat, 301
		// dispatches command flags and 601 retries a connection; any other code is only logged.
		public void dispatchMessage(Message msg) {
			Log.d(TAG, "mHandler called :" + msg.what);
			switch (msg.what) {
			case 201:
				// 201 only delays the first heartbeat by 100 ms.
				this.sendEmptyMessageDelayed(202, 100);
				break;
			case 202:
				// Removing queued 201 and 202 messages before re-posting leaves a single heartbeat
				// pending, so an extra 202 cannot speed up the cycle.
				removeMessages(201);
				removeMessages(202);
				sendEmptyMessageDelayed(202, 1000);
				if (mState == STATE_CONNECTED) {
					StringBuilder sb = new StringBuilder();
					boolean hasAlarm = false;
					// Builds text such as "Name: alarm1; alarm2; " for each tire that has alarms,
					// taking the name from R.array.tireNameArr at the tire's index, so that array
					// needs at least as many entries as CommData.tireDatas.
					for (int i = 0; i < CommData.tireDatas.length; i++) {
						TireData td = CommData.tireDatas[i];
						String[] alarmTextArray = td.isUnavailable() ? null : td.alarmStringArray;// Unavailable tire data raises no alarm.
						if(alarmTextArray != null) { Log.d(TAG, "alarmTextArray.length " + alarmTextArray.length); }
						if (alarmTextArray != null && alarmTextArray.length > 0) {
							hasAlarm = true;
							sb.append(getResources().getStringArray(R.array.tireNameArr)[i]);
							sb.append(": ");
							for (int n = 0; n < alarmTextArray.length; n++) {
								if (n != 0) {
									sb.append("; ");
								}
								sb.append(alarmTextArray[n]);
							}
							if(i < CommData.tireDatas.length - 1){
								sb.append("; ");
							}
						}
						Log.d(TAG, "sb: " + sb.toString());
					}
					// sb is only written when a tire has alarms, so a non-empty sb means hasAlarm
					// is true; the sound starts only with alarm volume on and when it isn't
					// already playing.
					if (sb.length() > 0) {
						if (hasAlarm && CommData.Config.ALARM_VOL_ON) {
							if(!mPlayer.isPlaying())mPlayer.play();
						}
					} else {
						// With no alarms the fallback text is shown and any playing alarm stops.
						sb.append(getString(R.string.all_nothing));
						if(mPlayer.isPlaying())mPlayer.stop();
					}
					// createNotification stores its text in lastNotifyText, so an unchanged
					// summary is not re-posted every second.
					if (!sb.toString().equals(lastNotifyText)) {
						if(!isStop)
							notificationManager.notify(R.drawable.ic_launcher, createNotification(sb.toString(), hasAlarm));
					}
				} else {
					// While not connected and a binding exists, startScan is retried every second;
					// it only acts while the state is disconnected.
					String bindAddress = SpUtils.getString(getBaseContext(), "bind_mac");
					if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
						startScan();
					}
				}
				break;
            case 301:
				// The flag comes from onStartCommand or from disConnectDevice's delayed rescan.
				int flag = msg.arg1;
				L.d("msg 301 flag=" + flag);
				switch (flag) {
				case FLAG_CONNECT:
				case FLAG_CONNECT_FRESH:
					if (flag == FLAG_CONNECT_FRESH) {
						startFresh();
					}
					// If the adapter is off, the link is torn down and the adapter is asked to
					// turn on; enable() only requests the change and returns before it completes.
					if (!mBTAdapter.isEnabled()) {
						disConnectDevice();
						mBTAdapter.enable();
					}
					// An explicit connect opts into automatic rescans after later failures and
					// restarts the retry count.
					needReconnect = true;
					tryReConnectCount = 0;
					connectDevice();
					break;
				case FLAG_DISCONNECT:
					// Clearing needReconnect first stops disConnectDevice from queuing a rescan.
					needReconnect = false;
					disConnectDevice();
					break;
				case FLAG_START_SCAN:
					// startScan sets needAutoBind again whenever it starts discovery, so this
					// clearing only lasts when no discovery is started.
					needAutoBind = false;
					startScan();
					break;
				case FLAG_STOP_SCAN:
					stopScan();
					break;
				case FLAG_UNPAIR:
					{
						Log.d(TAG, "FLAG_UNPAIR");
						Utilities.unpairDevice(mBTAdapter);
					}
					break;
				}
				break;
			case 402:// showPairCodeTips
				L.d("show pairCodeTips");
				break;
			case 601:// reConnectHandler
				// Folds any queued retries into this one and counts the attempt before
				// connectDevice.
				removeMessages(601);
				String strTip = String.format(getString(R.string.re_connecting), ++tryReConnectCount);
				L.d("reConnect " + tryReConnectCount);
				connectDevice();
				break;
			}
		}
	};

	/**
	 * Single reader shared by all connections: started once by ConnectThread, it blocks on
	 * mInputStream and passes each chunk, copied to its exact length, to onDataReceive until
	 * onDestroy sets isStop.
	 */
	Thread readThread = new Thread() {

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes;
			bRun = true;
			while (!isStop) {
				if (bRun) {
					try {
						bytes = mInputStream.read(buffer);
						if (bytes > 0) {
							L.d("read data:" + CommUtil.bytesToHexString(Arrays.copyOf(buffer, bytes)));
							onDataReceive(Arrays.copyOf(buffer,bytes));
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any read failure, including a null stream after teardown, marks a
						// reconnect and disconnects; when a link was up, disConnectDevice clears
						// bRun, which parks this loop.
						needReconnect = true;
						disConnectDevice();
					}
					// Optional pause between reads from CommData.Config; zero or less reads back
					// to back.
					if (CommData.Config.READ_INTERVAL > 0) {
						try {
							Thread.sleep(CommData.Config.READ_INTERVAL);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Answers a pairing with the PIN from R.string.device_pin: on API 22 and below it first calls
	 * setPairingConfirmation(false), then sends the parsed number's decimal digits as UTF-8, e.g.
	 * 1234 becomes the bytes '1','2','3','4'. Any exception, such as a non-numeric resource, is
	 * logged and false is returned.
	 */
	private boolean setPin(BluetoothDevice btDevice, String strPin){
		Boolean returnValue = false;
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				boolean pairingConfirmationStatus = btDevice.setPairingConfirmation(false);
				Log.d(TAG, "Pairing Confirmation status: " + pairingConfirmationStatus);
			}

			int pin = Integer.parseInt(getResources().getString(R.string.device_pin));
			L.d("Pin: " + pin);
			try {
				byte[] pinBytes = ("" + pin).getBytes("UTF-8");
				returnValue = btDevice.setPin(pinBytes);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch(SecurityException e){
			L.e ("returnValue>>setPin:" + e.getMessage());
			e.printStackTrace();
		}catch (IllegalArgumentException e) {
			L.e ("returnValue>>setPin:" + e.getMessage());
			e.printStackTrace();
		}catch (Exception e) {
			L.e ("returnValue>>setPin:" + e.getMessage());
			e.printStackTrace();
		}

		return returnValue;
	}

	/**
	 * Invokes BluetoothDevice's hidden cancelPairingUserInput by reflection; a missing method or a
	 * failed invocation is thrown to the caller.
	 */
	private boolean cancelPairingUserInput(BluetoothDevice btDevice) throws Exception {
		/// Already paired.
		Class<? extends BluetoothDevice> btClass = btDevice.getClass();
		Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
		Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(btDevice);
		L.d("returnValue>>Cancel Pairing User Input :" + returnValue);
		return returnValue;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			L.d("[MyBTService BroadcastReceiver] get action:" + action + "  state: " + mState);
			
			if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				// Scan results are only collected while disconnected, so devices seen during a
				// connect attempt are dropped.
				if (mState == STATE_DISCONNECTED) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					L.d("found device:" + device.getName() + ":" + device.getAddress());

					MyBtDevice mbDevice = new MyBtDevice();
					mbDevice.address = device.getAddress();
					mbDevice.name = device.getName();
					mbDevice.isBLe = false;
					// The device type is only read where BLE is supported; elsewhere every device
					// counts as classic.
					if (CommUtil.isSupportBle(MyBTService.this)) {
						mbDevice.isBLe = device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
					}
					mbDevice.bondState = device.getBondState();
					tempScanResult.add(mbDevice);
					// During auto-bind, a BLE device named TPMS is bound as soon as it is seen
					// instead of waiting for discovery to finish.
					if (needAutoBind && mbDevice.isBLe && "TPMS".equals(mbDevice.name)) {
						L.d("found ble 自动绑定ble");
						needAutoBind = false;
						stopScan();
						SpUtils.putString(MyBTService.this, "bind_mac", mbDevice.address);
						SpUtils.putString(MyBTService.this, "bind_name", mbDevice.name);
						SpUtils.putBoolean(MyBTService.this, "bind_isble", mbDevice.isBLe);
						Message msg = mHandler.obtainMessage(401);
						msg.obj = String.format(getString(R.string.auto_bind_ble) + mbDevice.name, tryReConnectCount);
						mHandler.sendMessage(msg);
						connectDevice();
					}
					SpUtils.putInt(MyBTService.this, "bt_connection_status", STATE_DISCONNECTED);
				}
			}
			
			if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// This is the adapter's overall connection state, not this socket's; a
				// disconnected report tears down and, through needReconnect, queues a rescan.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
				if(state == BluetoothAdapter.STATE_DISCONNECTED) {
					needReconnect = true;
					disConnectDevice();
					SpUtils.putInt(MyBTService.this, "bt_connection_status", STATE_DISCONNECTED);
				} else if(state == BluetoothAdapter.STATE_CONNECTED) {
					SpUtils.putInt(MyBTService.this, "bt_connection_status", STATE_CONNECTED);
				} else if(state == BluetoothAdapter.STATE_CONNECTING) {
					SpUtils.putInt(MyBTService.this, "bt_connection_status", STATE_CONNECTING);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				L.d("discovery finish");
				L.d("mBTAdapter.isDiscovering() " + mBTAdapter.isDiscovering());
				// Only the first finish after each discovery start is acted on; it also cancels
				// the 15 s timeout.
				if(!discoveryHasFinishedState) {
					discoveryHasFinishedState = true;
					cancelBTScanConnectTimeoutTimer();
					if (needAutoBind) {
						// Bind the first TPMS device that did not just fail to connect.
						boolean hasFound = false;
						for (MyBtDevice mbDevice : tempScanResult) {
							Log.d(TAG, "TPMS Scan Result: " + mbDevice.name + " " + mbDevice.address);
							// Same as: named TPMS and either no failed address or a different one.
							// E.g. results [TPMS A, TPMS B] after a socket failure on A bind B;
							// with no failure, A is bound.
							if (("TPMS".equals(mbDevice.name) && btSocketExceptionAddress.length() > 0 && !btSocketExceptionAddress.equals(mbDevice.address)) || ("TPMS".equals(mbDevice.name) && btSocketExceptionAddress.length() == 0)) {
								SpUtils.putString(MyBTService.this, "bind_mac", mbDevice.address);
								SpUtils.putString(MyBTService.this, "bind_name", mbDevice.name);
								SpUtils.putBoolean(MyBTService.this, "bind_isble", mbDevice.isBLe);
								hasFound = true;
								needAutoBind = false;
								stopScan();
								connectDevice();
								break;
							}
						}
						// With nothing bindable, connectDevice falls back to the saved binding or,
						// if none exists, starts another auto-bind scan.
						if(!hasFound && !mBTAdapter.isDiscovering()) {
							connectDevice();
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				L.d("discovery start");

				// Each discovery starts with empty results and arms a 15 s timer that restarts the
				// scan unless the finish event cancels it.
				tempScanResult.clear();
				discoveryHasFinishedState = false;
				startBTScanConnectTimeoutTimer();
				
			} else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				Log.d(TAG, "[MyBTService BroadcastReceiver] ACTION_PAIRING_REQUEST");
				BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				try {
					// Pairing is answered automatically: on API 22 and below confirmation is
					// refused first, on API 23 and up bonding is requested by reflection,
					// otherwise setPairingConfirmation(false) is invoked reflectively; then the
					// resource PIN is set and the PIN prompt cancelled.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
						boolean pairingConfirmationStatus = btDevice.setPairingConfirmation(false);
						L.d("MyBTService :Pairing Confirmation status: " + pairingConfirmationStatus);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Method createBondMethod = btDevice.getClass().getMethod("createBond", (Class[]) null);
						createBondMethod.invoke(btDevice, (Object[]) null);
					} else {
						Method setPairingConfirmationMethod = btDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
						setPairingConfirmationMethod.invoke(btDevice, false);
					}

					int pin = Integer.parseInt(getResources().getString(R.string.device_pin));
					L.d("Pin: " + pin);
					try {
						byte[] pinBytes = ("" + pin).getBytes("UTF-8");
						boolean pinStatus = btDevice.setPin(pinBytes);
						L.d("Pin was set status: " + pinStatus);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					Method cancelPairingUserInputMethod = btDevice.getClass().getMethod("cancelPairingUserInput");
					cancelPairingUserInputMethod.invoke(btDevice);

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}  else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				L.d("[MyBTService BroadcastReceiver] ACTION_BOND_STATE_CHANGED");
				BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A lost bond restarts discovery, a new bond cancels any leftover PIN prompt, and
				// the bonding state itself is ignored.
				switch (device.getBondState()) {
					case BluetoothDevice.BOND_NONE: {
						Log.d(TAG, "[MyBTService BroadcastReceiver] BOND_NONE");
						Log.e("returnValue", ">>BOND_NONE:");
						mBTAdapter.startDiscovery();
						break;
					}
					case BluetoothDevice.BOND_BONDED: {
						L.d("[MyBTService BroadcastReceiver] BOND_BONDED");
						Log.e("returnValue", ">>BOND_BONDED");
						try {
							cancelPairingUserInput(device);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			} else if(ACTION_IN_STARTSCAN.equals(action)) {
				// These start or stop discovery directly, without startScan's state check or
				// setting needAutoBind.
				mBTAdapter.startDiscovery();
			} else if(ACTION_IN_STOPSCAN.equals(action)) {
				mBTAdapter.cancelDiscovery();
			} else if(ACTION_IN_CONNECT.equals(action)) {
				L.d("get connect broadcast");
				connectDevice();
			} else if(ACTION_IN_SEND_CMD.equals(action)) {
				L.d("get send cmd broadcast");
				// The command bytes come from EXTRA_DATA and are written only while connected; the
				// returned length is discarded.
				byte[] cmd = intent.getByteArrayExtra(EXTRA_DATA);
				sendCmd(cmd);
			} else if(ACTION_IN_ALARM_SOUND.equals(action)) {
				L.d("Config.ALARM_VOL_ON:" + CommData.Config.ALARM_VOL_ON);
				// Unlike the heartbeat, this check does not skip unavailable tires; the first tire
				// with alarm text starts the sound, and with alarms off any sound stops.
				if(CommData.Config.ALARM_VOL_ON) {
					for (int i = 0; i < CommData.tireDatas.length; i++) {
						TireData td = CommData.tireDatas[i];
						if (td.alarmStringArray != null) {
							if (td.alarmStringArray.length > 0) {
								if(!mPlayer.isPlaying())mPlayer.play();
								break;
							}
						}
					}
				} else {
					if(mPlayer.isPlaying())mPlayer.stop();
				}
			}
		}
	};

	/**
	 * Starts an auto-bind discovery only while disconnected: it clears needReconnect, stops any
	 * scan and its timeout, tears down if the adapter is off, and starts discovery with
	 * needAutoBind set if none is running. mReceiver's discovery events handle the outcome.
	 */
	private void startScan() {
		needReconnect = false;
		if (mState == STATE_DISCONNECTED) {
			stopScan();
			if (!mBTAdapter.isEnabled()) {
				disConnectDevice();
			}
			if (!mBTAdapter.isDiscovering()) {
				needAutoBind = true;
				boolean startDiscoveryState = mBTAdapter.startDiscovery();
				Log.d(TAG, "DiscoveryState: " + startDiscoveryState);
			}
		}
	}

	private void stopScan() {
		// The timeout is cancelled first so it cannot restart the scan being stopped.
		cancelBTScanConnectTimeoutTimer();
		boolean cancelDiscoveryState = mBTAdapter.cancelDiscovery();
		Log.d(TAG, "DiscoveryState: " + cancelDiscoveryState);
	}

	/**
	 * Connects to the saved binding: an address of at least 12 characters, such as the
	 * 17-character AA:BB:CC:DD:EE:FF form, counts as bound; a shorter or missing one starts an
	 * auto-bind scan instead.
	 */
	private void connectDevice() {
		stopScan();
		String bindAddress = SpUtils.getString(MyBTService.this, "bind_mac");
		Log.d(TAG, "bindAddress: " + bindAddress);
		if (bindAddress != null && bindAddress.length() >= 12) {
			needAutoBind = false;
			MyBtDevice mbDevice = new MyBtDevice();
			mbDevice.address = bindAddress;
			mbDevice.isBLe = SpUtils.getBoolean(MyBTService.this, "bind_isble", false);
			// A live or pending link to the same address just re-announces the state; a link to
			// another address is dropped first, without queuing a rescan.
			if (mState != STATE_DISCONNECTED) {
				if (mDevice != null && mDevice.address.equals(mbDevice.address)) {
					//设备连接
					L.d("device is already connect");

                    Intent it = new Intent(ACTION_OUT_STATE_CHANGE);
                    it.putExtra(EXTRA_DATA, mState);
                    sendBroadcast(it);
					return;
				} else {
					needReconnect = false;
					disConnectDevice();
				}
			}
			// mDevice is set before connecting, so later calls compare against this address once
			// the state leaves disconnected.
			mDevice = mbDevice;


			BluetoothDevice btDeviceConnect = null;
			Set<BluetoothDevice> bondedDevices = mBTAdapter.getBondedDevices();
			L.d("bondedDevices.size() " + bondedDevices.size());
			// Prefers the bonded BluetoothDevice with this address, keeping the last match; an
			// unbonded address falls back to getRemoteDevice, which throws
			// IllegalArgumentException for a malformed address.
			for (Iterator<BluetoothDevice> btDeviceIterator = bondedDevices.iterator(); btDeviceIterator.hasNext(); )
			{
				BluetoothDevice btDevice = btDeviceIterator.next();
                Log.d(TAG, "btDeviceIterator >" + btDevice.getAddress() + "< >" + mDevice.address + "< " + btDevice.getAddress().equals(mDevice.address));
                if (btDevice.getAddress().equals(mDevice.address)) {
					btDeviceConnect = btDevice;
				}
			}
			if(btDeviceConnect == null) {
				btDeviceConnect = mBTAdapter.getRemoteDevice(mbDevice.address);
			}
			Log.d(TAG, "connect to :" + btDeviceConnect.getAddress());
			// Only classic bindings, or BLE bindings on devices without BLE support, get a socket
			// connection here.
			if (!(mbDevice.isBLe && CommUtil.isSupportBle(MyBTService.this))) {
				connectBTDevice(btDeviceConnect);
			}
		} else {
			needAutoBind = true;
			startScan();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disConnectDevice() {
		L.d("disConnectDevice");
        Intent intent = new Intent(ACTION_STATE_DISCONNECTED);
        sendBroadcast(intent);
		String bindAddress = SpUtils.getString(MyBTService.this, "bind_mac");
		if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
			Log.i(TAG, "Disconnected : Start scanning");
			BluetoothManager mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			// A local adapter from BluetoothManager is used here, hiding the field of the same
			// name.
			BluetoothAdapter mBTAdapter = mBluetoothManager.getAdapter();
			if (mBTAdapter.isEnabled() && !mBTAdapter.isDiscovering()) {
				mBTAdapter.startDiscovery();
			}
		}

		mPlayer.stop();
		if(mState != STATE_DISCONNECTED) {
			// Streams are closed before the socket, and each reference is nulled so sendCmd and
			// the read thread stop using them.
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mInputStream = null;
			}
			if (mOutputStream != null) {
				try {
					mOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mOutputStream = null;
			}
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mSocket = null;
			}

			// Parks the read thread rather than ending it; ConnectThread resumes it on the next
			// connection.
			bRun = false;
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}

			if (mBluetoothGatt != null && CommUtil.isSupportBle(MyBTService.this)) {
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
				mBluetoothGatt = null;
				mCharacteristic = null;
			}

			mDevice = null;
			setState(STATE_DISCONNECTED);
			// CommData.reset clears the readings, and the tire broadcast with null data tells
			// listeners to read them again.
			CommData.reset();
			sendBC(ACTION_RESP_TIRE_DATA, null);

			// With needReconnect set, a FLAG_START_SCAN message 5 s later runs startScan, which
			// clears needReconnect and begins an auto-bind scan.
			if (needReconnect) {
				Message msg = new Message();
				msg.what = 301;
				msg.arg1 = FLAG_START_SCAN;
				mHandler.sendMessageDelayed(msg, 5000);
			}
		}
	}

	/**
	 * Each call creates a new ConnectThread; the previous one is only cancelled by
	 * disConnectDevice.
	 */
	protected void connectBTDevice(BluetoothDevice device) {
		L.d("connectBTDevice");
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	@Override
	public void onCreate() {
		L.d("onCreate");
		super.onCreate();
		BluetoothManager mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		mBTAdapter = mBluetoothManager.getAdapter();
		mPlayer = new SoundPlayer(MyBTService.this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The foreground notification id, R.drawable.ic_launcher, is reused by every later notify,
		// so status updates replace it.
		startForeground(R.drawable.ic_launcher, createNotification(getString(R.string.app_name) + " " + getString(R.string.is_running), false));

		// Starts the heartbeat immediately.
		mHandler.sendEmptyMessage(202);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// System Bluetooth intents are registered without a permission, app commands behind
		// PERMISSION_IN, and the notification's close action separately.
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter();
		filter.addAction(ACTION_IN_STARTSCAN);
		filter.addAction(ACTION_IN_STOPSCAN);
		filter.addAction(ACTION_IN_CONNECT);
		filter.addAction(ACTION_IN_SEND_CMD);
		filter.addAction(ACTION_IN_ALARM_SOUND);
		registerReceiver(mReceiver, filter, PERMISSION_IN, null);
		IntentFilter closeAppIntentFilter = new IntentFilter();
		closeAppIntentFilter.addAction("tpms.closeApp");
		registerReceiver(closeAppReceiver,closeAppIntentFilter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		L.d("onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.d("onStartCommand");
		super.onStartCommand(intent, flags, startId);
		// A null intent defaults to scanning; an intent without EXTRA_FLAG yields -1, which
		// message 301 ignores.
		int flag = FLAG_START_SCAN;
		if (intent != null) {
			flag = intent.getIntExtra(EXTRA_FLAG, -1);
		}
		Message msg = new Message();
		msg.what = 301;
		msg.arg1 = flag;
		mHandler.sendMessage(msg);
		// START_REDELIVER_INTENT makes the system restart the service with the last intent, so its
		// flag is replayed.
		return START_REDELIVER_INTENT;
	}

	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, Thread.currentThread().getName());
	}

	@Override
	public void onDestroy() {

		L.d("onDestroy MyBTService");
		// isStop is set first so the read loop ends and setState stops posting notifications
		// during teardown.
		isStop=true;
		bRun = false;
		unregisterReceiver(mReceiver);
		unregisterReceiver(closeAppReceiver);
		mHandler.removeMessages(201);
		mHandler.removeMessages(202);

		// Clearing needReconnect keeps disConnectDevice from queuing a rescan for a service that
		// is going away.
		needReconnect = false;
		disConnectDevice();
		notificationManager.cancel(R.drawable.ic_launcher);
		mPlayer.destroy();
		try {
			if(mSocket != null){
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
		Log.d(TAG,    "Reached end of onDestroy");
		stopSelf();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private synchronized int sendCmd(byte[] cmd) {
		int returnValue = -1;
		if(mState != STATE_CONNECTED) {
			L.d("write nothing because state is no connected");
		} else {
			if(mDevice != null && mDevice.isBLe) {
				if(mBluetoothGatt != null && mCharacteristic != null) {
					boolean svFlag = mCharacteristic.setValue(cmd);
					boolean flag = mBluetoothGatt.writeCharacteristic(mCharacteristic);
					L.d("write characteristic success? " + svFlag + "," + flag);
					return cmd.length;
				}
			} else {
				if(mOutputStream != null) {
					try {
						mOutputStream.write(cmd);
						L.d("write success:" + CommUtil.bytesToHexString(cmd));
						returnValue = cmd.length;
						return returnValue;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			L.d("write fail:" + CommUtil.bytesToHexString(cmd));
		}
		return returnValue;
	}

	/**
	 * Reassembles frames from arbitrary chunks: a frame starts 55 AA, its third byte is the whole
	 * frame's length including that header, and its last byte is a check byte, not verified when
	 * the length is 7. Complete frames go to parseCmd in order; bytes after the last accepted
	 * frame stay buffered for the next chunk.
	 */
	private synchronized void onDataReceive(byte[] inData) {

		Log.d(TAG, "onDataReceive Length :" + inData.length);
		try {
			bos.write(inData);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		byte[] data = bos.toByteArray();
		L.d("all data:" +  CommUtil.bytesToHexString(data));
		// E.g. chunk 55 AA 08 00 64 4B 00 cs arrives whole: at i = 0, len = 8 and 0 + 8 <= 8, so
		// the frame is parsed, lastIndex = 8 and the buffer empties. Had only five bytes arrived,
		// 0 + 8 > 5 and they wait in bos; fewer than four bytes are just kept.
		if (data.length > 3) {
			int lastIndex = -1;
			for (int i = 0; i < data.length - 1; i++) {
				if (data[i] != (byte)0x55 || data[i + 1] != (byte)0xAA) {
					continue;
				} else {
					if (i + 2 < data.length) {
						int len = data[i + 2] & 0xFF;
						if (i + len <= data.length) {
							byte[] cmd = Arrays.copyOfRange(data, i, i + len);
							L.d("Take out :" + CommUtil.bytesToHexString(cmd));
							if (cmd.length > 2 && cmd[2] != 0x07) {
								byte checkByte = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
								// A frame with a wrong check byte is skipped and does not move
								// lastIndex.
								if (checkByte != cmd[cmd.length - 1]) {
									L.w("cmd check digit is incorrect:" + Arrays.toString(cmd) + ",Check Digit:" + checkByte);
									continue;
								}
							}
							lastIndex = i + len;
							parseCmd(cmd);
						}
					}
				}
			}
			// lastIndex stays -1 when nothing was accepted, so the whole buffer waits for more
			// data; otherwise everything up to the end of the last accepted frame is dropped.
			if (lastIndex > 0) {
				bos.reset();
				if (lastIndex < data.length) {
					try {
						bos.write(Arrays.copyOfRange(data, lastIndex, data.length));
					}catch (Exception e) {
						L.e("lastIndex:" +  lastIndex);
						L.e("lenght-1=" +  (data.length - 1));
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Dispatches a frame by its length byte, then by its function byte at index 3: length 6 and 7
	 * frames and standard-voltage replies are rebroadcast raw, while length 8 frames update
	 * CommData and signal ACTION_RESP_TIRE_DATA.
	 */
	private void parseCmd(byte[] cmd) {
		L.d("parse cmd:" + CommUtil.bytesToHexString(cmd));
		if (cmd.length >= 4) {
			int len = cmd[2];
			byte func = cmd[3];
			// 接收数据之后分析不同功能分别处理
			switch (len) {
			case 0x06:
				switch (func) {
				case (byte) 0x30:
					//回复切换胎码命令
					sendBC(ACTION_RESP_ID_SWITCH, cmd);
					break;
				case 0x18:
					//传回普通轮胎id
					sendBC(ACTION_RESP_ID_LEARN, cmd);
					break;
				case 0x10:
					//传回备胎id
					sendBC(ACTION_RESP_ID_LEARN, cmd);
					break;
				}
				break;
			case 0x07:
				//传回胎码
				sendBC(ACTION_RESP_QUERY_TIREID, cmd);
				break;
			case 0x08:
				int tireIndex = -1;
				switch (func) {
				case 0x00: // 左前轮
					tireIndex = 0;
					break;
				case 0x01: // 右前轮
					tireIndex = 1;
					break;
				case 0x10: // 左后轮
					tireIndex = 2;
					break;
				case (byte) 0x11: // 右后轮
					tireIndex = 3;
					break;
				case (byte) 0xBB:
					// Reads a big-endian 16-bit value in tenths: bytes 0x00 0x7B give 123 / 10 =
					// 12.3.
					CommData.voltage.value = ((0xFF & cmd[4]) * 256 + (0xFF & cmd[5])) / 10f;
					CommData.voltage.lastGetTime = System.currentTimeMillis();
					break;
				}
				if (tireIndex > -1 && tireIndex < CommData.tireDatas.length) {
					String status = CommUtil.byteToBinaryString(cmd[6]);
					TireData td = CommData.tireDatas[tireIndex];
					// Worked values: pressure byte 100 gives (int)(100 * 3.44) = 344, and
					// temperature byte 75 gives 75 - 50 = 25.
					td.pressure = (int) ((0xFF & cmd[4]) * 3.44);
					td.temperature = (0xFF & cmd[5]) - 50 ;
					// The flags come from characters 2, 3 and 4 of CommUtil's binary-string form
					// of byte 6.
					td.isSignalError = (status.charAt(2) == '1');
					td.isLowBattery = (status.charAt(3) == '1');
					td.isLeak  = (status.charAt(4) == '1');
					td.lastGetTime = System.currentTimeMillis();
					// Alarm text is recomputed from the new values and read later by the
					// heartbeat.
					td.alarmStringArray = CommUtil.getAlarmText(this, td);
				}
				// Sent for every length-8 frame, including the voltage frame and unknown tire
				// codes.
				sendBC(ACTION_RESP_TIRE_DATA, null);//If it reaches here, it means data received from module.
				break;
			case 0x0a:
				if(cmd[3] == 0x20) {
					if(cmd[4] == 0x01) {
						//传回标准电压
						sendBC(ACTION_RESP_QUERY_TIRE_VOLTAGE, cmd);
					}
				}
				break;
			}
		}
	}

	private void sendBC(String intentAction, byte[] data) {
		Intent intent = new Intent(intentAction);
		intent.putExtra(EXTRA_DATA, data);
		sendBroadcast(intent);
	}

	/**
	 * Builds the ongoing status notification and, as a side effect, stores msg in lastNotifyText
	 * for the heartbeat's change check. The close action broadcasts tpms.closeApp to
	 * closeAppReceiver, tapping the body opens MainActivity, and warnings add vibration.
	 */
	private Notification createNotification(String msg, boolean isWarning) {
		lastNotifyText = msg;
		//Custom layout
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.paly_pause_music, pendingIntent);

		//Close app action
		Intent closeIntent = new Intent("tpms.closeApp");
		PendingIntent closeAppPendingIntent=PendingIntent.getBroadcast(getApplicationContext(),0,closeIntent,0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setOngoing(true);
		builder.setTicker(getString(R.string.app_name) + " " + getString(R.string.is_running));
		builder.setContentTitle(getString(R.string.app_name) + " " + getString(R.string.is_running));
		builder.setContentText(msg);
		builder.setSmallIcon(R.drawable.tpms_notif_icon);
		builder.setLargeIcon(null);
		builder.addAction(R.drawable.close_notification,"Close the app",closeAppPendingIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(false);
		if (isWarning) {
			// Pattern in milliseconds: wait 0, vibrate 500, pause 200, vibrate 300.
			builder.setVibrate(new long[] { 0, 500, 200, 300});
		}
		Intent resultIntent = new Intent(this, MainActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		return builder.build();
	}

	/**
	 * Applies a state change once, ignoring repeats: it persists the state, stops discovery when
	 * connecting or connected, restarts it when disconnected with a binding, broadcasts
	 * ACTION_OUT_STATE_CHANGE and re-posts the notification, with the warning flag on for every
	 * state but connected. Runs on ConnectThread as well as the main thread.
	 */
	private void setState(int state) {
		if (mState != state) {
			mState = state;

			SpUtils.putInt(MyBTService.this, "bt_connection_status", state);

			if (mState == STATE_CONNECTED) {
                Log.d(TAG, "STATE_CONNECTED");
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                mAdapter.cancelDiscovery();
                cancelBTScanConnectTimeoutTimer();
				tryReConnectCount=0;
				// Once connected, the module is sent the buzzer and limit settings.
				configureReceiver();
            }
            if (mState == STATE_CONNECTING) {
                Log.d(TAG, "STATE_CONNECTING");
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                mAdapter.cancelDiscovery();
            }
            if (mState == STATE_DISCONNECTED) {
                Log.d(TAG, "STATE_DISCONNECTED");
                String bindAddress = SpUtils.getString(MyBTService.this, "bind_mac");
                if (bindAddress != null && !bindAddress.equalsIgnoreCase("")) {
                    mBTAdapter.startDiscovery();
                }
            }

			Intent it = new Intent(ACTION_OUT_STATE_CHANGE);
			it.putExtra(EXTRA_DATA, mState);
			sendBroadcast(it);

			// mState indexes this array, so it needs entries for states 0 to 2.
			String[] connectStatus = getResources().getStringArray(R.array.connectState);
			String stateStr = connectStatus[mState];

			Notification nft = createNotification(getString(R.string.connect_state) + ": " + stateStr, state != STATE_CONNECTED);
			if(!isStop) {
				notificationManager.notify(R.drawable.ic_launcher, nft);

				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			}
		}
	}

	/**
	 * Reflectively calls setPin with the string's bytes in the platform default charset and
	 * unboxes the Boolean result.
	 */
	public static boolean autoBond(Class btClass, BluetoothDevice device, String strPin) throws Exception
	{
		Method autoBondMethod = btClass.getMethod("setPin", byte[].class);
		Boolean result = (Boolean)autoBondMethod.invoke(device, new Object[]{strPin.getBytes()});
		return result;
	}

	/**
	 * Reflectively calls createBond and unboxes its Boolean result; lookup and invocation errors
	 * propagate to the caller.
	 */
	public static boolean createBond(Class btClass,BluetoothDevice device) throws Exception
	{
		Method createBondMethod=btClass.getMethod("createBond");
		Boolean returnValue=(Boolean) createBondMethod.invoke(device);
		return returnValue.booleanValue();
	}

	private void startFresh() {
		//Unpair all devices.
		Utilities.unpairDevice(mBTAdapter);
	}

	/**
	 * Opens the RFCOMM link on its own thread so the blocking connect stays off the main thread.
	 * Its mDevice is the platform device and hides the service's MyBtDevice field of the same
	 * name.
	 */
	private class ConnectThread extends Thread
	{
		private BluetoothDevice mDevice;
		public ConnectThread(BluetoothDevice device){
			mDevice = device;
		}
		
		public void run(){
			Log.d(TAG, "ConnectThread");

			// Entering the connecting state cancels discovery through setState before the socket
			// is created.
			setState(STATE_CONNECTING);

			BluetoothSocket btSocket;
			try
			{
				L.d("About to create socket with: " + mDevice.getName() + "  " + mDevice.getAddress());
				btSocket = mDevice.createRfcommSocketToServiceRecord(RF_UUID);
				Log.d(TAG, "btSocket.isConnected() " + btSocket.isConnected());
			}
			catch (IOException ioe)
			{
				L.e("create RfcommSocket failed" + ioe);
				ioe.printStackTrace();
				needReconnect = true;
				disConnectDevice();
				return;
			}

			// If it exists, cancel the device discovery
			if(mBTAdapter != null && mBTAdapter.isDiscovering()){
				mBTAdapter.cancelDiscovery();
			}
			
			try {
				L.d("start connect...");
				btSocket.connect();
				L.d("debug F");
			} catch (IOException ioe) {
				ioe.printStackTrace();
				try
				{
					// Remembering the failed address makes the next auto-bind skip this device.
					btSocketExceptionAddress = mDevice.getAddress();
					L.d("Closing BT socket");
					btSocket.close();
				}
				catch (IOException ioe1)
				{
					ioe1.printStackTrace();
				}
				// The state is already connecting, so disConnectDevice runs its full teardown and,
				// with needReconnect set, queues a rescan in 5 s.
				needReconnect = true;
				disConnectDevice();
				return;
			}
			L.d("connect ok:" + mDevice.getName());
			
			mSocket = btSocket;
			try {
				mOutputStream = mSocket.getOutputStream();
				L.d("debug G");
				mInputStream = mSocket.getInputStream();
				L.d("debug H");
			} catch (IOException e) {
				e.printStackTrace();
				needReconnect = true;
				disConnectDevice();
				try {
					if (mSocket != null) {
						mSocket.close();
						mOutputStream.close();
						mInputStream.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mSocket = null;
				mOutputStream = null;
				mInputStream = null;
				return;
			}
			L.d("stream get ok:" + mDevice.getName());
			// The read thread is reused across connections: started the first time, later only
			// resumed through bRun.
			if(!bThread) {
				readThread.start();
				bThread = true;
			} else {
				bRun = true;
			}
			//send query cmd
			btSocketExceptionAddress = "";
			// The query goes out after the state is connected, since sendCmd refuses to write in
			// any other state.
			setState(STATE_CONNECTED);
			sendCmd(Constant.TX.QUERY_TIRE_ID);
		}
		
		/**
		 * Closes the socket and then its streams, nulling the fields; called from
		 * disConnectDevice.
		 */
		public void cancel(){
			try{
				if(mSocket != null){
					mSocket.close();
					mSocket = null;
					mOutputStream.close();
					mInputStream.close();
					mOutputStream = null;
					mInputStream = null;
				}
			} catch (IOException e) {
				L.e("close socket fail：" + e);
			}
		}
	}
	
	/**
	 * Arms one 15 s timer that calls startScan on the timer's own thread unless a finished
	 * discovery, a connection or stopScan cancels it first.
	 */
	private void startBTScanConnectTimeoutTimer() {
		cancelBTScanConnectTimeoutTimer();
    	Log.d(TAG, "startBTScanConnectTimeoutTimer");
        btScanConnectTimeoutTimer = new Timer("BTScanConnectTimeoutTimer");
        btScanConnectTimeoutTimer.schedule(new TimerTask() {
    		
    		@Override
    		public void run() {
    			Log.d(TAG, "Timer: btScanConnectTimeoutTimer");
    			startScan();

    		}
    	}, 15000);
	}
	
	private void cancelBTScanConnectTimeoutTimer() {
		Log.d(TAG, "cancelBTScanConnectTimeoutTimer");
		if(btScanConnectTimeoutTimer != null) {
			try {
				// cancel stops the timer thread, purge drops the cancelled task, and nulling the
				// field makes the next start build a new Timer.
				btScanConnectTimeoutTimer.cancel();
                btScanConnectTimeoutTimer.purge();
				btScanConnectTimeoutTimer = null;
			}
			catch(NullPointerException npe) {
			}
		}
	}

	// Configure all triggers normal and abnormal.
	private void configureReceiver() {
		// Sends the buzzer setting and the pressure and temperature limits through Utilities;
		// setState calls this on every new connection.
		Utilities.configureBuzzer(MyBTService.this);
		Utilities.configurePressureUpperLimit(MyBTService.this);
		Utilities.configurePressureLowerLimit(MyBTService.this);
		Utilities.configureTemperatureUpperLimit(MyBTService.this);
	}

	private BroadcastReceiver closeAppReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		// Stopping the service leads to onDestroy, which tears down the link and removes the
		// notification.
		MyBTService.this.stopSelf();
	}
	};
}
