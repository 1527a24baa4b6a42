/*
 * Reports device, network and SIM details as strings, substituting fixed defaults instead of
 * returning null. The network and SIM getters read the TelephonyManager stored by
 * setTelephonyManager, so until that call they return "" (roaming "0", line number "00"). The two
 * device-ID methods read ANDROID_ID through Game's activity context, while getDevice,
 * getPhoneModel and getUserAgent read Build fields.
 */
package com.quarinix.oac.GLUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quarinix.oac.Game;

import java.net.URLEncoder;

public class Device {
	/**
	 * Null until setTelephonyManager runs; every telephony getter checks it and returns its
	 * default while it is null.
	 */
	private static TelephonyManager telephonyManager;
	private static Carrier carrier = new Carrier();

	public static void init() {
		nativeInit();
	}

	public static void setTelephonyManager(TelephonyManager t) {
		telephonyManager = t;
	}

	/**
	 * Byte form of getDeviceId's result, encoded with the platform default charset: "no_context"
	 * without an activity context, "unknown_device" when ANDROID_ID is null.
	 */
	public static byte[] getDeviceIdBytes() {

		byte[] bytes = null;

		Context ctx = Game.getActivityContext();

		if (ctx == null)
			bytes = "no_context".getBytes();
		else {

			String device_id = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (device_id == null)
				device_id = "unknown_device";

			bytes = device_id.getBytes();

		}

		return bytes;
	}

	public static String getDeviceId() {
		Context ctx = Game.getActivityContext();
		String id = "";

		// Same fallbacks as getDeviceIdBytes; the initial "" is always overwritten by one of the
		// branches.
		if (ctx == null) {

			id = "no_context";

		} else {

			String device_id = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (device_id == null)
				device_id = "unknown_device";

			id = device_id;

		}
		return id;

	}

	public static String getDemoCode() {
		return "MMHP";
	}

	public static String getNetworkCountryIso() {
		String n = "";
		if (telephonyManager != null) {
			n = telephonyManager.getNetworkCountryIso();
			// Mapping null to "" keeps the empty-string result even when the manager itself
			// returns null; each operator and SIM getter below repeats this.
			if (n == null)
				n = "";
		}

		return n;
	}

	public static String getNetworkOperator() {
		String n = "";
		if (telephonyManager != null) {
			n = telephonyManager.getNetworkOperator();
			if (n == null)
				n = "";
		}

		return n;
	}

	public static String getNetworkOperatorName() {
		String n = "";
		if (telephonyManager != null) {
			n = telephonyManager.getNetworkOperatorName();
			if (n == null)
				n = "";
		}

		return n;
	}

	public static String getSimCountryIso() {
		String n = "";
		if (telephonyManager != null) {
			n = telephonyManager.getSimCountryIso();
			if (n == null)
				n = "";
		}

		return n;
	}

	public static String getSimOperator() {
		String n = "";
		if (telephonyManager != null) {
			n = telephonyManager.getSimOperator();
			if (n == null)
				n = "";
		}

		return n;
	}

	public static String getSimOperatorName() {
		String n = "";
		if (telephonyManager != null) {
			n = telephonyManager.getSimOperatorName();
			if (n == null)
				n = "";
		}

		return n;
	}

	/**
	 * "1" only when a manager is set and it reports roaming; otherwise "0".
	 */
	public static String getIsRoaming() {
		String n = "0";
		if (telephonyManager != null) {
			if (telephonyManager.isNetworkRoaming())
				n = "1";
		}
		return n;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	/**
	 * "00" when no manager is set or getLine1Number returns null; an empty number is passed
	 * through unchanged.
	 */
	public static String getLineNumber() {
		String n = "00";

		if (telephonyManager == null) {
			return n;
		}

		String l = telephonyManager.getLine1Number();
		if (l != null) {
			n = l;
		}
		return n;
	}

	public static String getUserAgent() {
		String release = Build.VERSION.RELEASE;
		String model = Build.MODEL;

		// Example: release "10", model "X1" and Build.ID "Q1" give "Mozilla/5.0 (Linux; Android
		// 10; X1 Build/Q1)".
		return "Mozilla/5.0 (Linux; Android " + release + "; " + model
				+ " Build/" + Build.ID + ")";
	}

	public static Carrier getCarrier() {
		return carrier;
	}

	private static native void nativeInit();

	/*
	 * Encode the string for use in a URL.
	 */
	public static String ValidateStringforURL(String bad_string) {
		// Null input yields "" rather than null.
		if (bad_string == null)
			return "";

		try {

			// Encodes as form data in UTF-8, so "a b&c" becomes "a+b%26c"; if encoding throws, the
			// input is returned unencoded.
			bad_string = URLEncoder.encode(bad_string, "UTF-8");

		} catch (Exception e) {

		}

		return bad_string;
	}

}
