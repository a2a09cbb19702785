/*
 * Static helpers for screen orientation, unbonding Bluetooth devices, and building six-byte
 * command frames from stored alarm settings. Each configure method reads its preference afresh,
 * fills a frame that starts 0x55 0xAA 0x06 followed by a command byte and a value byte, places a
 * check byte last, and hands it to sendCmd. sendCmd only broadcasts the frame, so nothing is
 * written to a device unless a receiver for that action is registered. The class keeps no state of
 * its own.
 */
package com.ixroria.tpms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.branetix.android.comm.L;
import com.branetix.android.comm.SpUtils;
import com.ixroria.tpms.component.CommUtil;

import java.lang.reflect.Method;
import java.util.Set;

public class Utilities {

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Removes the bond of every bonded device whose name contains "TPMS"; devices with no name are
	 * skipped.
	 */
	public static void unpairDevice(BluetoothAdapter btAdapter) {
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		BluetoothDevice btDevicesArray[] = new BluetoothDevice[pairedDevices.size()];
		btDevicesArray = pairedDevices.toArray(btDevicesArray);
		for (BluetoothDevice btDevice : btDevicesArray) {
			if (btDevice.getName() != null && btDevice.getName().contains("TPMS")) {
				try {
					// removeBond is a hidden BluetoothDevice method, so it is looked up and called
					// by reflection.
					Method method = btDevice.getClass().getMethod("removeBond",
							(Class[]) null);
					method.invoke(btDevice, (Object[]) null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * The frame is not sent here. It is broadcast for whichever receiver handles
	 * "com.ixroria.tpms.send_cmd".
	 */
	public static void sendCmd(Context context, byte[] cmd) {
		Intent intent = new Intent("com.ixroria.tpms.send_cmd");
		intent.putExtra("extra_data", cmd);
		context.sendBroadcast(intent);
	}
	
	public static void configurePressureUpperLimit(Context context) {
		// The stored limit is converted with unit index 1, the index the settings screen uses for
		// psi, and raised by 1; the byte cast keeps only the low 8 bits.
		int upperPressure = CommUtil.getPressureInt(SpUtils.getInt(context, "pressure_upper_value", 300), 1)+1;
        // Command byte 0x0b carries the upper pressure limit; the last byte is a placeholder for
        // the check byte.
        byte [] cmd = new byte[] {0x55, (byte) 0xAA, 0x06, 0x0b, (byte) upperPressure, 0x00 };
        // The check byte is computed by CommUtil.getCheckByte with arguments 0 and 4 and
        // overwrites the placeholder, so it must be set after every other byte is final.
        cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
        Utilities.sendCmd(context, cmd);
        
        L.d("sendCmd: Updated receiverAlarmPressureUpperLimit "+ upperPressure +" PSI");
	}
	
	public static void configurePressureLowerLimit(Context context) {
		// Same conversion as the upper limit but raised by 2, sent with command byte 0x0a.
		int lowerPressure = CommUtil.getPressureInt(SpUtils.getInt(context, "pressure_lower_value", 180), 1)+2;
        byte [] cmd = new byte[] {0x55, (byte) 0xAA, 0x06, 0x0a, (byte) lowerPressure, 0x00 };
        cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
        Utilities.sendCmd(context, cmd);
        
        L.d("sendCmd: Updated receiverAlarmPressureLowerLimit "+ lowerPressure +" PSI");
	}
	
	public static void configureTemperatureUpperLimit(Context context) {
		// The temperature is converted with unit index 1, the settings screen's °F index, lowered
		// by 1 and sent with command byte 0x09.
		int upperTemperature = CommUtil.getTemperatureInt(SpUtils.getInt(context, "temperature_upper_value", 75), 1)-1;
        byte [] cmd = new byte[] {0x55, (byte) 0xAA, 0x06, 0x09, (byte) upperTemperature, 0x00 };
        cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
        Utilities.sendCmd(context, cmd);
        
        L.d("sendCmd: Updated receiverAlarmPressureLowerLimit "+ upperTemperature +" F");
	}

	/**
	 * Sends command byte 0x08 with value 0x44 when the stored buzzer flag is set and 0x00
	 * otherwise; an unset flag counts as off.
	 */
	public static void configureBuzzer(Context context) {
		boolean mBuzzerAlarm = SpUtils.getBoolean(context, "buzzer_alarm_value", false);
				
		if (mBuzzerAlarm) {
			L.d("Buzzer enabled");
	        byte [] cmd = new byte[] {0x55, (byte) 0xAA, 0x06, 0x08, 0x44, 0x00 };
	        cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
	        Utilities.sendCmd(context, cmd);
	        
	        L.d("sendCmd: buzzerAlarm enabled");
		} else {
			L.d("Buzzer disabled");
	        byte [] cmd = new byte[] {0x55, (byte) 0xAA, 0x06, 0x08, 0x00, 0x00 };
			cmd[cmd.length - 1] = CommUtil.getCheckByte(cmd, 0, cmd.length - 2);
		    Utilities.sendCmd(context, cmd);
		    
		    L.d("sendCmd: buzzerAlarm disabled");
		}
	}
}
