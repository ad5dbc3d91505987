/*
 * Static helpers that read the addressing of a named network interface and reach hidden Android
 * Wi-Fi hotspot, telephony and connectivity methods through reflection. The interface lookups
 * return -1 or null instead of throwing, and the reflective setters report false when the call
 * cannot be made. NearbyHostScanner uses the wlan0 lookups for its broadcast address and subnet
 * prefix.
 */
package com.norletor.apdatacable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class NetworkUtils {

	/**
	 * Unlike the other helpers, reflection failures propagate to the caller; in setMobileData its
	 * own handler catches them.
	 */
	protected static Object getTelephonyService(Context context)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Method getITelephonyMethod = telephonyManager.getClass()
				.getDeclaredMethod("getITelephony");
		if (!getITelephonyMethod.isAccessible()) {
			getITelephonyMethod.setAccessible(true);
		}
		return getITelephonyMethod.invoke(telephonyManager);
	}

	public static short getPrefixLength(String device) {
		short ret = -1;
		try {
			NetworkInterface thisIf;
			Enumeration<NetworkInterface> ifs = NetworkInterface
					.getNetworkInterfaces();
			while (ifs.hasMoreElements()) {
				thisIf = ifs.nextElement();
				// Only the first non-loopback interface whose display name matches is examined,
				// and break ends the search after it.
				if (!thisIf.isLoopback()
						&& thisIf.getDisplayName().equals(device)) {
					for (InterfaceAddress ia : thisIf.getInterfaceAddresses()) {
						// Only IPv4 entries carry a broadcast address, so IPv6 addresses are
						// passed over and the first IPv4 entry's prefix, such as 24, is returned.
						if (ia.getBroadcast() != null) {
							return ia.getNetworkPrefixLength();
						}
					}
					break;
				}
			}
		} catch (SocketException ue) {

		} catch (Exception e) {
			;
		}

		return ret;
	}

	/**
	 * Scans every interface and returns the first non-loopback IPv4 address on one whose display
	 * name equals device, or null.
	 */
	public static String getIpAddress(String device) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface
						.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					if (inetAddress.isLoopbackAddress()) {
						continue;
					}
					if (inetAddress instanceof Inet4Address) {
						if (networkInterface.getDisplayName().equals(device)) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {

		}
		return null;
	}

	public static String getBroadcastAddress(String device) {
		String ret = null;

		// InterfaceAddress and its broadcast lookup exist from API 9, so older platforms return
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				NetworkInterface thisIf;
				Enumeration<NetworkInterface> ifs = NetworkInterface
						.getNetworkInterfaces();
				while (ifs.hasMoreElements()) {
					thisIf = ifs.nextElement();
					if (!thisIf.isLoopback()
							&& thisIf.getDisplayName().equals(device)) {
						for (InterfaceAddress ia : thisIf
								.getInterfaceAddresses()) {
							if (ia.getBroadcast() != null) {
								ret = ia.getBroadcast().toString();
								// InetAddress.toString prints an unset host name as empty before
								// the slash, so dropping the first character leaves only the
								// dotted address.
								return ret.substring(1);
							}
						}
						break;
					}
				}
			} catch (SocketException ue) {

			} catch (Exception e) {
				;
			}
		}

		return ret;
	}

	/**
	 * apiLevel comes from the caller rather than the running platform. Above KITKAT_WATCH it
	 * returns false at once; up to FROYO it calls the telephony service, otherwise
	 * ConnectivityManager's internal service. on equal to 1 enables and any other value disables;
	 * true means only that the reflective call did not throw.
	 */
	public static boolean setMobileData(Context ctx, int on, int apiLevel) {
		boolean ret = false;
		if (apiLevel > Build.VERSION_CODES.KITKAT_WATCH) {
			return false;
		}

		if (apiLevel <= Build.VERSION_CODES.FROYO) {
			try {
				Object telephonyService = NetworkUtils.getTelephonyService(ctx);
				Method setDataConnectionEnabledMethod;

				if (on == 1) {
					setDataConnectionEnabledMethod = telephonyService.getClass()
							.getMethod("enableDataConnectivity");
				} else {
					setDataConnectionEnabledMethod = telephonyService.getClass()
							.getMethod("disableDataConnectivity");
				}

				setDataConnectionEnabledMethod.setAccessible(true);
				setDataConnectionEnabledMethod.invoke(telephonyService);
				ret = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				final ConnectivityManager conman = (ConnectivityManager) ctx
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				Class conmanClass;
				conmanClass = Class.forName(conman.getClass().getName());
				final Field iConnectivityManagerField = conmanClass
						.getDeclaredField("mService");
				iConnectivityManagerField.setAccessible(true);
				final Object iConnectivityManager = iConnectivityManagerField
						.get(conman);
				final Class iConnectivityManagerClass = Class
						.forName(iConnectivityManager.getClass().getName());
				final Method setMobileDataEnabledMethod = iConnectivityManagerClass
						.getDeclaredMethod("setMobileDataEnabled",
								Boolean.TYPE);
				setMobileDataEnabledMethod.setAccessible(true);
				if (on == 1) {
					setMobileDataEnabledMethod.invoke(iConnectivityManager,
							true);
				} else {
					setMobileDataEnabledMethod.invoke(iConnectivityManager,
							false);
				}

				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public static int getApState(WifiManager manager) {
		// The default makes a failed lookup read as "AP off".
		int ret = WifiManager.WIFI_STATE_DISABLED;
		try {
			Method method = manager.getClass().getMethod("getWifiApState");
			ret = (Integer) method.invoke(manager);
			// Values above 10 are brought into the public range, so 13 becomes 3, the value of
			// WIFI_STATE_ENABLED.
			if (ret > 10) {
				ret -= 10;
			}

		} catch (Exception e) {
			;
		}
		return ret;
	}

	public static boolean isWifiApOn(WifiManager manager) {
		boolean ret = false;

		int ap = NetworkUtils.getApState(manager);
		// ENABLING counts as on, so a hotspot that is still starting already reports true.
		if ((WifiManager.WIFI_STATE_ENABLED == ap)
				|| (WifiManager.WIFI_STATE_ENABLING == ap)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns false only when the hidden setWifiApEnabled method cannot be found or invoked.
	 */
	public static boolean setWifiApWithConfig(WifiManager manager,
			WifiConfiguration config, boolean enabled, boolean enableAdhoc) {
		boolean ret = true;
		try {
			Method method = manager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			method.invoke(manager, config, enabled);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	public static boolean setWifiApEnabled(WifiManager manager, boolean enabled) {
		boolean ret = true;
		try {
			Method method = manager.getClass().getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			// Same hidden method as above, called with a null configuration.
			method.invoke(manager, null, enabled);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
}
