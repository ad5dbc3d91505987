package com.valsadex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import vendorserver.VendorServer;

/** What the system and the network give the app under Robolectric: Wi-Fi on 127.0.0.1, the vendor server on loopback. */
public final class AppHost {
	private AppHost() {
	}

	/** A phone with its ids, and Wi-Fi connected with the given loopback address, so every address the app derives stays in 127.0.0.0/8. */
	public static void phone(String ip, String imei) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a" + imei);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setInetAddress(InetAddress.getByName(ip));
		shadow.setSSID("\"loopback\"");
		shadow.setBSSID("02:00:00:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** Starts the vendor server replacement on 127.0.0.1 and points the app at it. */
	public static VendorServer server() throws Exception {
		VendorServer server = VendorServer.start(0);
		System.setProperty("sdc.server.url", server.baseUrl());
		return server;
	}
}
