/*
 * Turns a colon-separated hex Bluetooth address into six bytes, reading it either from a given
 * string or from the "bluetooth_address" preference, and treats an all-zero result as invalid.
 */
package com.norlanor.sixaxiscompatibilitychecker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsUtil {
	public static byte[] getBluetoothAddress(String addrStr) {
		byte[] buf = new byte[]{0,0,0,0,0,0};
		String hexDigits = addrStr.replaceAll(":", "");
		// Any input that is not exactly twelve characters once colons are removed, or that holds a
		// non-hex digit, yields six zero bytes, which isValidBluetoothAddress rejects.
		if (hexDigits.length() != 12) {
			return buf;
		}

		for (int i = 0; i < 12; i+=2) {
			int a = Character.digit(hexDigits.charAt(i), 16);
			int b = Character.digit(hexDigits.charAt(i+1), 16);
			if (a >= 0 && a <= 15 && b >= 0 && b <= 15) {
				// Each pair of hex digits packs two nibbles into one byte, e.g. "1A" gives (1 <<
				// 4) + 10 = 26.
				buf[i/2] = (byte)((a << 4) + b);
			} else {
				buf = new byte[]{0,0,0,0,0,0};
				return buf;
			}
		}
		return buf;
	}
	
	public static byte[] getBluetoothAddress(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String addrStr = prefs.getString("bluetooth_address", "");
		return getBluetoothAddress(addrStr);
	}
	
	public static boolean isValidBluetoothAddress(byte[] addr) {
		if (addr.length != 6) {
			return false;
		}
		
		for (int i = 0; i < 6; i++) {
			if (addr[i] != 0) {
				return true;
			}
		}
		return false;
	}
}
