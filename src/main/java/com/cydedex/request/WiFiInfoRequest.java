/*
 * Joins a Wi-Fi name and password into one newline-separated string, treating null as empty, and
 * decides from a scan result's capability text whether a network is encrypted.
 */
package com.cydedex.request;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

public class WiFiInfoRequest {
	/**
	 * wifi信号强度等级
	 */
	public static enum RSSI {
		lower, low, high, higher
	}

	public static String getWiFiString(String wifiName, String wifiPwd) {
		String wifiInfo = (wifiName == null ? "" : wifiName) + "\n" + (wifiPwd == null ? "" : wifiPwd);
		return wifiInfo;
	}

	@SuppressLint("DefaultLocale")
	public static boolean isEncrypted(ScanResult aResult) {
		// A null result or empty capabilities counts as encrypted; otherwise a case-insensitive
		// "wep" or "wpa" substring, as in "[WPA2-PSK-CCMP]", marks it encrypted.
		if (aResult == null || TextUtils.isEmpty(aResult.capabilities))
			return true;

		String pwdType = aResult.capabilities.toLowerCase();
		if (pwdType.indexOf("wep") != -1 || pwdType.indexOf("wpa") != -1)
			return true;

		return false;
	}

}
