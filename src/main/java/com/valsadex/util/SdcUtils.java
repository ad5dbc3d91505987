/*
 * Gathers static helpers used across the app's UI, networking and storage code: decoding
 * marker-wrapped nearby commands into labels or vibration, reading device identity and connection
 * state, finding storage volumes, building avatar and matrix bitmaps, and posting notifications
 * and dialogs. updateNearbyService relies on getWifiInfo for the local IP and on
 * cancelNearbyNotification, which clears the id 1002 notification that
 * showNearbyDevicesNotification posts. getExternalStorageDirs builds on getStoragePaths.
 * showNearbyMessageNotification builds on createAvatarBitmap, which reads files from the image
 * loader disk cache that initImageLoader configures. Every preference read here comes from the
 * shared-preferences file named by AppConfig.getAppName() with AppConfig.getMode().
 */
package com.valsadex.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.Pinkamena;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.common.BitMatrix;
import com.norletor.anyness.ServerUrls;
import com.norletor.anyness.SdcNearbyMsgView;
import com.norletor.anyness.SyncRecord;
import com.norletor.apdatacable.A2AnearbyService;
import com.norletor.apdatacable.DeviceInfo;
import com.norletor.apdatacable.NearbyHostScanner;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.softdatacable.AppConfig;
import com.norletor.widgets.MessageDialog;
import com.norletor.ftpservice.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class SdcUtils {

	/**
	 * Maps a numeric nearby command code to a display label "⚪ [name]", with a string resource for
	 * each of the five known codes (1001, 1002, 2001, 2002, 2003). Any other code gets the unknown
	 * label, including the -1 that resolveCommandText uses for unparsable input.
	 */
	public static String getActionLabel(Context context, int action) {
		String ret;
		
		switch (action) {
		case 1001:
			ret = "⚪ ["+context.getResources().getString(R.string.action_login)+"]";
			break;
		case 1002:
			ret = "⚪ ["+context.getResources().getString(R.string.action_reset)+"]";
			break;
		case 2001:
			ret = "⚪ ["+context.getResources().getString(R.string.action_vibrate)+"]";
			break;
		case 2002:
			ret = "⚪ ["+context.getResources().getString(R.string.action_find)+"]";
			break;
		case 2003:
			ret = "⚪ ["+context.getResources().getString(R.string.action_flash)+"]";
			break;

		default:
			ret = "⚪ ["+context.getResources().getString(R.string.unknown)+"]";
			break;
		}
		
		return ret;

	}

	/**
	 * Returns plain text unchanged and turns a command message into its label. A command is a code
	 * wrapped by the marker at both ends: every occurrence of the marker is removed and the rest
	 * is parsed as an int. For example, marker + "2001" + marker becomes "2001", then "⚪ [" plus
	 * the vibrate string plus "]".
	 */
	public static String resolveCommandText(Context context, String content) {

		String result = content;

		// Both ends must carry the marker, so text with it at only one end is shown as is. A
		// message that is just the marker itself also passes this test, strips to "", fails to
		// parse and gets the unknown label.
		if (result.startsWith("@#sdc#@nearby!ZAD-=!")
				&& result.endsWith("@#sdc#@nearby!ZAD-=!")) {
			result = content.replaceAll("@#sdc#@nearby!ZAD-=!", "");

			int cmd = -1;

			// A parse failure leaves cmd at -1, which getActionLabel sends to its default case.
			try {
				cmd = Integer.parseInt(result);
			} catch (Exception e) {
			}

			result = getActionLabel(context, cmd);
		}

		return result;

	}

	/**
	 * Performs the physical side of a received command, using the same marker wrapping as
	 * resolveCommandText. Code 2001 vibrates for 3000 ms, and 2002 vibrates the same and also
	 * plays the conn_request sound. Other codes do nothing, and so does content that does not
	 * parse as an int, because the exception is swallowed.
	 */
	public static void handleVibrateCommand(Context context, String content) {
		if (content.startsWith("@#sdc#@nearby!ZAD-=!") && content.endsWith("@#sdc#@nearby!ZAD-=!")) {
			content = content.replaceAll("@#sdc#@nearby!ZAD-=!", "");

			try {
				int cmd = Integer.parseInt(content);
				
				switch (cmd) {
				case 2001:
					Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(3000);
					break;
				case 2002 ://find
					Vibrator vibrator2 = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator2.vibrate(3000);
					// MediaPlayer.create returns null when the resource cannot be prepared, so
					// playback is skipped then. The completion listener releases the player so
					// each find request does not leave one behind.
					MediaPlayer mp = MediaPlayer.create(context, R.raw.conn_request);
			        if (mp != null) {
			            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			                @Override
			                public void onCompletion(MediaPlayer player) {
			                    player.release();
			                }
			            });
			            mp.start();
			        }
					break;
				}
				
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Returns the telephony device ID, or the Wi-Fi MAC address when that is null. Any exception,
	 * such as a SecurityException without phone-state permission, yields null.
	 */
	public static String getDeviceId2(Context context) {
		String deviceId;

		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			deviceId = telephonyManager.getDeviceId();
			if (deviceId == null) {
				WifiManager wifiMan = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				deviceId = wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
			deviceId = null;
		}

		return deviceId;
	}

	/**
	 * Reports whether an interface named exactly "tun0" is up. Names are gathered first, so an
	 * exception partway through still returns a result based on the interfaces already seen, and
	 * false when enumeration fails outright.
	 */
	public static boolean isTunnelUp() {
		List<String> interfaceNames = new ArrayList<String>();
		
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.isUp()) {
					interfaceNames.add(intf.getName());
				}
			}
		} catch (Exception e) {
		}
		
		return interfaceNames.contains("tun0");
	}

	/**
	 * Builds a readable device name without repeating the maker. If the model already starts with
	 * the manufacturer (case-sensitive), only the model is used; otherwise the capitalized
	 * manufacturer is put in front. For manufacturer "acme" and model "X1" the result is "Acme
	 * X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		return model.startsWith(manufacturer) ? capitalizeWords(model)
				: (capitalizeWords(manufacturer) + " " + model);
	}

	/**
	 * Upper-cases the first letter of each whitespace-separated word and leaves every other
	 * character as is. The flag stays set across non-letters, so "1st place" becomes "1St Place"
	 * and "big-world" becomes "Big-world". Null or empty input is returned unchanged.
	 */
	private static String capitalizeWords(final String string) {
		String result = string;

		if (!TextUtils.isEmpty(string)) {
			final StringBuilder builder = new StringBuilder();

			boolean capitalizeAfter = true;

			final char[] chars = string.toCharArray();

			for (final char c : chars) {
				if (capitalizeAfter && Character.isLetter(c)) {
					builder.append(Character.toUpperCase(c));
					capitalizeAfter = false;
				} else {
					if (Character.isWhitespace(c))
						capitalizeAfter = true;
					builder.append(c);
				}
			}

			result = builder.toString();
		}

		return result;
	}

	/**
	 * Accepts a name only if every char is in the 0..127 range and it contains no '/' or '*'. So
	 * "photo.jpg" passes, while "a/b" and any accented name fail. A null name throws.
	 */
	public static boolean isAsciiPath(String name) {
		boolean result = true;

		char[] chars = name.toCharArray();

		for (char c : chars) {
			if (c > 127) {
				result = false;
				break;
			}
		}

		if (result) {
			if (name.contains("/") || name.contains("*"))
				result = false;
		}

		return result;
	}

	/**
	 * Plays the help_action animation on the given field; the caller decides when.
	 */
	public static void shakeView(Context context, EditText view) {
		Animation shakeAnim = AnimationUtils.loadAnimation(context,
				R.anim.help_action);
		view.startAnimation(shakeAnim);
	}

	/**
	 * Opens the system page with an app's details. FLAG_ACTIVITY_NEW_TASK is not added, so the
	 * caller should pass a context that can start activities without it, such as an Activity.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;

		// API 9 and up has a public action that takes a "package:" URI; below that, the settings
		// activity is addressed by class name.
		if (apiLevel >= 9) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", packageName, null));
		} else {
			// older settings apps take the package name as an extra whose key depends on the version
			final String extraName = (apiLevel == 8 ? "pkg"
					: "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra(extraName, packageName);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(intent);
	}

	public static boolean isValidEmail(String target) {
		boolean ret = false;

		if (null != target) {
			String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
			if (Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE)
					.matcher(target).matches()) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * True only for a non-empty string made of ASCII letters, digits and dots. So "v1.2" passes,
	 * while "" and "a_b" fail; null returns false.
	 */
	public static boolean isAlphanumericOrDot(String target) {
		boolean ret = false;

		if (null != target) {
			String namePattern = "[a-zA-Z0123456789\\.]+";
			if (Pattern.compile(namePattern, Pattern.CASE_INSENSITIVE)
					.matcher(target).matches()) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Same as scanFile, but only when AppConfig.isEnabled() is true.
	 */
	public static void scanFileIfEnabled(Context context, String path) {

		if (AppConfig.isEnabled()) {
			new SingleFileScanTask(context, path);
		}

	}

	/**
	 * Starts an asynchronous media scan of one path. The task object is not returned, and the scan
	 * proceeds through the connection callbacks.
	 */
	public static void scanFile(Context context, String path) {
		new SingleFileScanTask(context, path);
	}

	/**
	 * Runs a single-file scan through the connection lifecycle: connect in the constructor,
	 * request the scan once connected, and disconnect when the scanner reports completion. The
	 * path is set before connect() because onMediaScannerConnected reads it.
	 */
	private static class SingleFileScanTask implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection connection;
		private String path;

		public SingleFileScanTask(Context context, String p) {
			path = p;
			connection = new MediaScannerConnection(context, this);
			connection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// Errors are printed and not rethrown, since this runs in a callback with no caller to
			// receive them.
			try {
				connection.scanFile(path, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}

	}

	/**
	 * Returns size random lowercase letters with an optional marker. Limit 0 puts "sdc-" in front,
	 * limit 100 appends "-a2adp", and any other limit adds nothing. For size 6 and limit 0 the
	 * result has 10 characters: "sdc-" plus six letters. The builder capacity is only an initial
	 * hint.
	 */
	public static String generateRandomName(int size, int limit) {

		StringBuilder sb = new StringBuilder(size);
		if (limit == 0)
			sb.append("sdc-");

		final String lexicon = "abcdefghijklmnopqrstuvwxyz";

		Random rnd = new Random();

		for (int i = 0; i < size; i++)
			sb.append(lexicon.charAt(rnd.nextInt(lexicon.length())));

		if (limit == 100)
			sb.append("-a2adp");

		return sb.toString();
	}

	/**
	 * True only when an active network exists and reports connected. A missing ConnectivityManager
	 * or no active network gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = false;
		if (cm == null) {
			ret = false;
		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				ret = false;
			} else {
				ret = ni.isConnected();

			}
		}

		return ret;
	}

	/**
	 * Classifies connectivity as 0 (none or unknown), 1 (Wi-Fi) or 2 (connected through any other
	 * network type). When there is no active network, or it is not connected, the device's own
	 * hotspot being on also counts as 1, so a device serving a hotspot is treated like one on
	 * Wi-Fi.
	 */
	public static int getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int result = 0;
		if (cm == null) {
			// unknown
		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				// unknown

				WifiManager wifi_manager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				boolean hotspotOn = NetworkUtils.isWifiApOn(wifi_manager);
				if (hotspotOn)
					result = 1;

			} else {
				if (ni.isConnected()) {
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
						result = 1;
					} else {
						result = 2;
					}

				} else {

					// unknown

					WifiManager wifi_manager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					boolean hotspotOn = NetworkUtils.isWifiApOn(wifi_manager);
					if (hotspotOn)
						result = 1;
				}
			}
		}

		return result;

	}

	/**
	 * Returns Wi-Fi details only while the active network is a connected Wi-Fi one; otherwise
	 * null. requestType 1 gives the SSID with quote characters stripped. Any other value gives the
	 * IPv4 address as dotted text, converted from the int by Util.intToInet. An IP of 0 gives
	 * null, and so does any exception.
	 */
	public static String getWifiInfo(Context context, int requestType) {

		String wifiInfo = null;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			wifiInfo = null;

		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				wifiInfo = null;
			} else {
				if (ni.isConnected()) {
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {

						try {
							WifiManager wifi = (WifiManager) context
									.getSystemService(Context.WIFI_SERVICE);
							if (requestType == 1)
								wifiInfo = wifi.getConnectionInfo().getSSID()
										.replace("\"", "");
							else {
								// request IP address

								int ipAddr = wifi.getConnectionInfo()
										.getIpAddress();

								if (ipAddr == 0) {
									wifiInfo = null;
								} else {
									InetAddress ip = Util.intToInet(ipAddr);
									wifiInfo = ip.getHostAddress();

								}

							}

						} catch (Exception e) {
							wifiInfo = null;
						}

					} else {
						wifiInfo = null;
					}

				} else
					wifiInfo = null;

			}
		} // outest if

		return wifiInfo;

	}

	/**
	 * Lists candidate storage roots in this order: "/sdcard" on API 23 and up, then the primary
	 * external storage path when it is non-empty, then extra mounts read from /proc/mounts.
	 * Entries are not de-duplicated, so "/sdcard" and the primary path can both appear.
	 */
	@SuppressLint("SdCardPath")
	public static ArrayList<String> getStoragePaths() {
		ArrayList<String> list = new ArrayList<String>();

		//add default for 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			list.add("/sdcard");
		}

		
		String fdPath = Environment.getExternalStorageDirectory().getPath();

		if (!TextUtils.isEmpty(fdPath))
			list.add(fdPath);

		BufferedReader reader = null;

		try {

			// Each /proc/mounts line has the form "device mountpoint fstype options ...", so the
			// first token is skipped and the second is the mount point.
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;

			while ((line = reader.readLine()) != null) {

				// A line is kept only if it passes every check: it mentions vfat, /mnt or
				// /storage; it is not the primary path; it comes from a /dev/block/vold device;
				// and it is not a secure, asec, obb, device-mapper or tmpfs mount. For example,
				// "/dev/block/vold/x /storage/ext vfat rw" adds "/storage/ext".
				if (!line.contains("vfat") && !line.contains("/mnt")
						&& !line.contains("/storage")) {

					continue;
				}

				StringTokenizer tokens = new StringTokenizer(line, " ");

				tokens.nextToken();

				String mountPoint = tokens.nextToken();

				if (mountPoint.equals(fdPath))
					continue;

				if (!line.contains("/dev/block/vold")) {
					continue;
				}

				if (line.contains("/mnt/secure")
						|| line.contains("/mnt/asec")
						|| line.contains("/mnt/obb")
						|| line.contains("/dev/mapper") || line.contains("tmpfs")) {
					continue;
				}

				list.add(mountPoint);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ex) {
			}
		}

		return list;

	}

	/**
	 * Returns this app's versionCode, or -1 if the package manager cannot find the app's own
	 * package.
	 */
	public static int getVersionCode(Context context) {
		int result = -1;

		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			result = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * Builds the list of storage locations the app can offer. Each app-specific external files
	 * directory is cut back to its volume root by removing this app's "/Android/data/.../files"
	 * suffix. Non-primary roots that fail a create-or-delete probe also get the app's own data
	 * folder added next to them. Entries from getStoragePaths are merged in unless they match an
	 * existing one, and the primary storage is added last if it is mounted and not yet listed. If
	 * no directory array is returned, getStoragePaths is used as is.
	 */
	public static ArrayList<String> getExternalStorageDirs(Context context) {
		ArrayList<String> resultSet = new ArrayList<String>();
		File[] files = ContextCompat.getExternalFilesDirs(context, null);

		if (files != null) {
			for (File f : files) {
				if (f != null) {
					resultSet.add(f.getAbsolutePath().replace(
							"/Android/data/com.valsadex.softdatacable/files",
							""));
				}
			}

			// roots that cannot be written directly are used through the app's own folder

			ArrayList<String> need_test = new ArrayList<String>();
			
			// Roots whose canonical path equals the primary storage are skipped, so the probe only
			// runs on secondary volumes.
			for (String p : resultSet) {
				try {
					String canon = Environment.getExternalStorageDirectory()
							.getCanonicalPath();

					File test = new File(p);
					String check = test.getCanonicalPath();
					if (check != null) {
						if (check.equals(canon))
							continue;
					}

					// The probe toggles a ".sdcTestFolder": it deletes the folder if present,
					// otherwise creates it, and treats failure as not writable. On success, a
					// newly created folder is removed again so nothing is left behind. For
					// example, a card root where mkdir fails adds
					// "<root>/Android/data/com.valsadex.softdatacable".
					File test2 = new File(p, ".sdcTestFolder");

					boolean ok = true;
					if (test2.exists()) {
						ok = test2.delete();
					} else {
						ok = test2.mkdir();
					}

					if (!ok) {
						need_test.add(p + "/Android/data/com.valsadex.softdatacable");
					} else {
						if (test2.exists())
							test2.delete();
					}

				} catch (Exception e) {
				}
			}

			// These are added after the loop because resultSet is iterated above, and changing it
			// there would throw ConcurrentModificationException.
			for (String n : need_test) {
				resultSet.add(n);
			}

			try {

				// A path counts as a duplicate if it equals an entry, has the same canonical path,
				// or its volume reports the same total and available block counts; the last test
				// catches one volume mounted under two names. An exception, for example from
				// StatFs on a path it cannot read, ends the merge for all remaining paths.
				for (String p : getStoragePaths()) {

					File test = new File(p);
					boolean exist = false;
					StatFs tstat = new StatFs(p);

					for (String ss : resultSet) {
						if (p.equals(ss)) {
							exist = true;
							break;
						}

						File test_2 = new File(ss);

						try {
							if (test.getCanonicalPath().equals(
									test_2.getCanonicalPath())) {
								exist = true;
								break;
							}
						} catch (IOException e) {
						}

						StatFs tstat_2 = new StatFs(ss);

						if (tstat.getBlockCount() == tstat_2.getBlockCount()
								&& tstat.getAvailableBlocks() == tstat_2
										.getAvailableBlocks()) {
							exist = true;
							break;
						}

					}

					if (!exist) {
						resultSet.add(p);
					}

				}

			} catch (Exception e) {
			}

			// Absolute paths are compared as plain strings here, so an entry that differs only
			// through a symlink does not count as a match.
			String main = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			boolean mc = false;

			for (String p : resultSet) {
				if (p.equals(main)) {
					mc = true;
					break;
				}
			}

			if (!mc && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				resultSet.add(main);
			}

		}
		else {
			resultSet = getStoragePaths();
		}

		return resultSet;
	}

	/**
	 * Produces a notification-sized avatar. It first tries the image loader's disk cache, using
	 * the URL built from avatar and android_id. Otherwise it uses the default avatar with the
	 * upper-cased first letter of name drawn on it. Any exception is swallowed, and whatever
	 * bitmap exists by then, possibly null, is returned.
	 */
	public static Bitmap createAvatarBitmap(Context context, String avatar,
			String android_id, String name) {

		Bitmap bm = null;
		try {

			if (!TextUtils.isEmpty(avatar)) {

				File avatarFile = DiskCacheUtils.findInCache(ServerUrls.buildAvatarUrl(
						avatar, android_id), ImageLoader.getInstance().getDiskCache());
				if (avatarFile != null) {

					// The target edge is 64 dp; at density 2.0 that is 128 px.
					final int maxSize = (int) (64.0f * context.getResources()
							.getDisplayMetrics().density);

					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the dimensions, so the sample size can be chosen
					// before pixel memory is allocated.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(avatarFile.getAbsolutePath(),
							options);
					final int height = options.outHeight;
					final int width = options.outWidth;
					int inSampleSize = 1;

					// The sample size comes from the shorter side, so the decoded image stays at
					// least about maxSize on that side. A 1024x768 file with maxSize 128 gives
					// round(768 / 128) = 6.
					if (height > maxSize || width > maxSize) {
						if (width > height) {
							inSampleSize = Math.round((float) height
									/ (float) maxSize);
						} else {
							inSampleSize = Math.round((float) width
									/ (float) maxSize);
						}

					}

					options.inJustDecodeBounds = false;
					options.inSampleSize = inSampleSize;

					bm = BitmapFactory.decodeFile(avatarFile.getAbsolutePath(),
							options);

					// EXIF orientation codes are mapped to degrees and anything else is treated as
					// upright. A read error leaves 0 and only prints the exception.
					int orientation = 0;

					try {
						ExifInterface exif = new ExifInterface(
								avatarFile.getAbsolutePath());
						orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);

						if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
							orientation = 90;
						else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
							orientation = 180;
						else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
							orientation = 270;
						else {
							orientation = 0;
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

					if (orientation != 0) {
						Matrix matrix = new Matrix();
						matrix.preRotate(orientation);
						// createBitmap with the rotation matrix returns a rotated copy, with width
						// and height swapped for 90 and 270 degrees.
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), matrix, true);
					}

				}

			}

			if (bm == null) {

				bm = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.user_avatar_unknown);
				// Resource bitmaps are immutable, so a mutable RGB_565 copy is made before a
				// Canvas draws on it.
				bm = bm.copy(Bitmap.Config.RGB_565, true);
				if (bm != null) {

					final int w = bm.getWidth();
					final int h = bm.getHeight();
					Canvas canvas = new Canvas(bm);

					Paint TxtPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
					TxtPnt.setColor(context.getResources().getColor(
							R.color.white));
					// The text size is 50 dp plus half a pixel, which is 100.5 px at density 2.0.
					float sizePx = 0.5f + (50 * context.getResources()
							.getDisplayMetrics().density);
					TxtPnt.setTextSize(sizePx);

					// name must be non-empty; charAt(0) on an empty string throws, the exception
					// is caught below, and the plain default avatar is returned.
					String _one = "" + Character.toUpperCase(name.charAt(0));

					Rect textBounds = new Rect();
					TxtPnt.getTextBounds(_one, 0, _one.length(), textBounds);

					int totalWidth = textBounds.width();
					// The letter is centred: x is half the leftover width, and the baseline y is
					// (h + text height) / 2. With h 128 and a text height of 70, the baseline is
					// at 99, so the glyph spans about 29 to 99.
					int start = (w - totalWidth) / 2;

					int posY = h;

					// draw the initial on the canvas
					canvas.drawText(_one, start,
							(posY + textBounds.height()) / 2, TxtPnt);
				}

			}

		} catch (Exception e) {
		}

		return bm;
	}

	/**
	 * Renders a zxing BitMatrix at one pixel per cell, set bits black and clear bits white. A
	 * larger image needs scaling afterwards.
	 */
	public static Bitmap matrixToBitmap(BitMatrix matrix) {
		final int height = matrix.getHeight();
		final int width = matrix.getWidth();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bmp;
	}

	/**
	 * nextInt(5) yields 0 to 4. 0 picks avatar_0, 2 picks avatar_2, and 1, 3 and 4 keep the
	 * default avatar_1, so avatar_1 is chosen three times in five.
	 */
	public static int randomAvatarResource() {
		int ret = R.drawable.conn_user_avatar_1;
		Random rand = new Random();

		switch (rand.nextInt(5)) {
		case 0:
			ret = R.drawable.conn_user_avatar_0;
			break;

		case 2:
			ret = R.drawable.conn_user_avatar_2;
			break;
		}
		return ret;

	}

	/**
	 * Hashes the UTF-8 bytes with MD5 and returns 32 lowercase hex digits. Each byte is masked to
	 * 0..255 and padded to two digits, so 0x0a becomes "0a" rather than "a". Null content throws
	 * inside the try and gives null.
	 */
	public static String md5Hex(String content) {

		String ret = null;

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(array.length * 2);
			for (byte b : array) {
				if ((b & 0xFF) < 0x10)
					sb.append("0");
				sb.append(Integer.toHexString(b & 0xFF));
			}

			ret = sb.toString();

		} catch (Exception e) {

		}

		return ret;

	}

	public static String encodeColons(String content, boolean encode) {
		String ret = null;
		if (encode) {
			ret = content.replaceAll(":", "!@sdc@!");
		} else {
			ret = content.replaceAll("!@sdc@!", ":");
		}

		return ret;
	}

	/**
	 * Works only when WifiConfiguration has a private "mWifiApProfile" field. It copies the SSID
	 * into that hidden hotspot profile object and sets the profile to open security with DHCP on.
	 * newVersion forces the attempt even when detection fails. A reflection error stops the
	 * remaining updates without being reported.
	 */
	public static void configureHotspot(WifiConfiguration wifiConfig, boolean newVersion) {

		// some builds keep the hotspot settings in a separate profile object
		boolean more_5 = false;

		try {
			WifiConfiguration.class.getDeclaredField("mWifiApProfile");
			more_5 = true;

		} catch (Exception e) {
		}

		Object mWifiApProfile = null;

		if (more_5 || newVersion) {
			try {
				// Accessibility is switched back off after each read or write. If the profile
				// object is null, nothing is written.
				Field wmWifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
				wmWifiApProfileField.setAccessible(true);
				mWifiApProfile = wmWifiApProfileField.get(wifiConfig); 
				wmWifiApProfileField.setAccessible(false);
				if (mWifiApProfile != null) {						
					Field field = mWifiApProfile.getClass().getDeclaredField("SSID");
					field.setAccessible(true);
					field.set(mWifiApProfile, wifiConfig.SSID);	
					field.setAccessible(false);
					
					field = mWifiApProfile.getClass().getDeclaredField("secureType");
					field.setAccessible(true);
					field.set(mWifiApProfile,"open");
					field.setAccessible(false);
					
					field = mWifiApProfile.getClass().getDeclaredField("dhcpEnable");
					field.setAccessible(true);
					field.setInt(mWifiApProfile, 1);
					field.setAccessible(false);
				}

			} catch (Exception e) {
			}

		}

	}

	/**
	 * Posts one notification listing nearby devices as "name (ip)" joined by commas, with their
	 * count in the title, unless the user turned this off in preferences. It uses id 1002, so each
	 * post replaces the previous one, and cancelNearbyNotification removes it.
	 */
	public static void showNearbyDevicesNotification(Context context,
			ArrayList<DeviceInfo> devices) {

		if (!context.getSharedPreferences(AppConfig.getAppName(), AppConfig.getMode())
				.getBoolean("pref_nearby_disable_device_notification", false)) {
			String contentTitle = context.getResources().getString(
					R.string.devNearbyTxt, devices.size());
			String content = "";
			String avatar = "";

			for (DeviceInfo dev : devices) {
				if (!TextUtils.isEmpty(content))
					content += ", ";
				content += dev.getUsername() + " (" + dev.getIp() + ")";

				if (TextUtils.isEmpty(avatar)
						&& !TextUtils.isEmpty(dev.getAvatar()))
					avatar = dev.getAvatar();

			}

			// The light colour has full alpha and flashes 500 ms on, 50 ms off.
			int color = 0xff45c01a;

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context)

					.setContentTitle(contentTitle).setContentText(content).setTicker(contentTitle)

					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_ALL).setLights(color, 500, 50).setAutoCancel(true);

			mBuilder.setSmallIcon(R.drawable.notification_loli);

			Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon);

			if (icon != null) {

				mBuilder.setLargeIcon(icon);
			}

			if (Build.VERSION.SDK_INT >= 16) {
				mBuilder.setPriority(Notification.PRIORITY_MAX);
			}

			Intent resultIntent = new Intent(context, SdcMainUi.class);
			resultIntent.setAction("com.valsadex.softdatacable.nearby.message");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			// The request code comes from the current time and changes between calls, so each post
			// gets its own PendingIntent instead of reusing an earlier one.
			int requestCode = (int) System.currentTimeMillis();

			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, requestCode, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

			NotificationManager mm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = mBuilder.build();
			// With FLAG_ONLY_ALERT_ONCE, replacing an existing id 1002 notification does not sound
			// or vibrate again.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			mm.notify(1002, notification);

		}

	}

	/**
	 * Shows the mobile-data dialog unless the user ticked its "don't show again" box earlier. The
	 * box writes the preference at once: checked stores false, and unchecked removes the key so
	 * the default true applies again.
	 */
	public static void showDataToggleDialog(final Context context,
			String message, boolean enable, String message2) {

		SharedPreferences prefs = context.getSharedPreferences(AppConfig.getAppName(),
				AppConfig.getMode());

		if (prefs.getBoolean("showDataDiaglog", true)) {

			final MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(
					context, "dataDiaglog");

			builder.setTitle(context.getResources().getString(
					R.string.dataToggleTitle));

			// message2 is appended after a blank line only when it is non-empty.
			if (TextUtils.isEmpty(message2)) {
				builder.setMessage(message);
			} else {
				builder.setMessage(message + "\n\n" + message2);
			}

			builder.setCheckBox(true, R.string.noShowDataToggle);
			builder.setCheckBoxListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					SharedPreferences prefs = context.getSharedPreferences(
							AppConfig.getAppName(), AppConfig.getMode());
					SharedPreferences.Editor edit = prefs.edit();

					if (cb.isChecked()) {
						edit.putBoolean("showDataDiaglog", false);
					} else {
						edit.remove("showDataDiaglog");
					}

					edit.commit();

				}
			});

			// The label follows enable, but both labels open the same data usage screen. If that
			// cannot start, general settings are tried, and then a toast is shown.
			builder.setPositiveButton(
					enable ? R.string.dataEnableTxt : R.string.dataDisableTxt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent mobileNet = new Intent();
								mobileNet.setComponent(new ComponentName(
										"com.android.settings",
										"com.android.settings.Settings$DataUsageSummaryActivity"));

								context.startActivity(mobileNet);
							} catch (Exception ex) {

								try {
									context.startActivity(new Intent(
											Settings.ACTION_SETTINGS));
								} catch (Exception e) {
									Toast.makeText(context,
											R.string.checkDataSettings,
											Toast.LENGTH_SHORT).show();
								}

							}
							dialog.dismiss();

						}
					});
			builder.setNegativeButton(R.string.dismissTxt,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});

			MessageDialog dialog = builder.create();

			// Touching outside dismisses the dialog without changing any setting.
			dialog.setCanceledOnTouchOutside(true);

			dialog.show();
		}
	}

	/**
	 * Notifies about a nearby message with id 1001, so newer messages replace older ones. When
	 * record is given, or on API below 16, tapping opens SdcNearbyMsgView with the sender's
	 * details as extras. When record is null on API 16 and up, the notification asks to confirm
	 * the sender and offers Add and Block buttons that send broadcasts instead of a tap action.
	 */
	public static void showNearbyMessageNotification(Context context,
			String username, String android_id, String avatar,
			String userIntro, String message, SyncRecord record, String ip,
			String tag) {

		String ticker = context.getResources().getString(R.string.newp2pMsg);
		String contentText = message;

		int color = 0x3f51b5;

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)

				.setContentTitle(username).setContentText(contentText)
				.setTicker(ticker)

				.setWhen(System.currentTimeMillis())
				.setDefaults(Notification.DEFAULT_ALL)
				.setLights(color, 500, 50).setAutoCancel(true);

		mBuilder.setSmallIcon(R.drawable.notification_loli);

		if (!TextUtils.isEmpty(userIntro))
			mBuilder.setContentInfo(userIntro);

		Bitmap icon = null;
		// Senders whose id ends with "_desktop" get a fixed desktop icon, with a different
		// drawable before API 21. Others get an avatar from createAvatarBitmap, looked up with
		// this device's Android ID.
		if (android_id != null && android_id.endsWith("_desktop")) {

			if (Build.VERSION.SDK_INT < 21) {
				icon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.notification_desktop);
			} else {
				icon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_my_desktop);
			}

		} else {
			icon = createAvatarBitmap(context, avatar, getAndroidId(context),
					username);
		}

		if (icon != null) {

			mBuilder.setLargeIcon(icon);
		}

		if (Build.VERSION.SDK_INT >= 16) {
			mBuilder.setPriority(Notification.PRIORITY_MAX);
		}

		// As in the devices notification, the time-based request code keeps this PendingIntent
		// separate from earlier ones.
		int requestCode = (int) System.currentTimeMillis();

		// Notification action buttons need API 16, so a sender without a record on older devices
		// lands here. It then shows the confirm text with a tap action instead.
		if (record != null || Build.VERSION.SDK_INT < 16) {
			if (record == null) {
				ticker = context.getResources().getString(
						R.string.newp2pContact);
				mBuilder.setTicker(ticker);
				contentText = context.getResources().getString(
						R.string.confirmSender, username);
				mBuilder.setContentText(contentText);
			}

			Intent resultIntent = new Intent(context, SdcNearbyMsgView.class);
			resultIntent.setAction("com.valsadex.softdatacable.nearby.message");
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			resultIntent.putExtra("nearbymsg_avatar", avatar);
			resultIntent.putExtra("nearbymsg_ip", ip);
			resultIntent.putExtra("nearbymsg_intro", userIntro);
			resultIntent.putExtra("nearbymsg_username", username);
			resultIntent.putExtra("nearbymsg_imei",
					android_id);
			resultIntent.putExtra("nearbymsg_whatsup",
					record != null ? record.getTag() : tag);
			resultIntent.putExtra("nearbymsg_message", message);

			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, requestCode, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(resultPendingIntent);

			NotificationManager mm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = mBuilder.build();
			mm.notify(1001, notification);
		} else {
			if (Build.VERSION.SDK_INT >= 16) {
				ticker = context.getResources().getString(
						R.string.newp2pContact);
				mBuilder.setTicker(ticker);

				Intent resultIntent = new Intent();
				resultIntent.setAction("com.valsadex.softdatacable.nearby.accept");
				resultIntent.putExtra("nearbymsg_avatar", avatar);
				resultIntent.putExtra("nearbymsg_ip", ip);
				resultIntent.putExtra("nearbymsg_intro",
						userIntro);
				resultIntent.putExtra("nearbymsg_username",
						username);
				resultIntent.putExtra("nearbymsg_imei",
						android_id);
				resultIntent.putExtra("nearbymsg_whatsup", tag);
				resultIntent.putExtra("nearbymsg_message", message);

				contentText = context.getResources().getString(
						R.string.confirmSender, username);
				mBuilder.setContentText(contentText);

				// Both broadcasts use request code 1001 but different actions, so they are
				// distinct PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an earlier
				// accept intent with this sender's.
				PendingIntent resultPendingIntent = PendingIntent
						.getBroadcast(context, 1001, resultIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.addAction(R.drawable.action_add, context
						.getResources().getString(R.string.addTxt),
						resultPendingIntent);

				resultIntent = new Intent();
				resultIntent.setAction("com.valsadex.softdatacable.nearby.block");

				resultPendingIntent = PendingIntent.getBroadcast(context,
						1001, resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.addAction(R.drawable.action_block, context
						.getResources().getString(R.string.blockTxt),
						resultPendingIntent);

				NotificationManager mm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification notification = mBuilder.build();
				mm.notify(1001, notification);
			}

		}

	}

	/**
	 * Uses the themed dialog builder from API 11, where the theme constructor exists, and the
	 * plain builder below that.
	 */
	@SuppressLint("NewApi")
	public static AlertDialog.Builder createDialogBuilder(Context context) {
		if (Build.VERSION.SDK_INT < 11) {
			return new AlertDialog.Builder(context);
		} else {
			return new AlertDialog.Builder(context, R.style.AppDialogStyle);
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Reads the stored email, or "unknown" if none has been saved.
	 */
	public static String getUserEmail(Context context) {

		String userEmailIn = context.getSharedPreferences(AppConfig.getAppName(),
				AppConfig.getMode()).getString(
				"directpush_useremail", "unknown");

		return userEmailIn;
	}

	/**
	 * Configures the global ImageLoader only on the first call; later calls keep the first
	 * configuration. The disk cache is capped at 512 MB with MD5-based file names, tasks run first
	 * in, first out, and images load through AppIconImageDownloader.
	 */
	public static void initImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2)

					.denyCacheImageMultipleSizesInMemory()

					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(512 * 1024 * 1024)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.imageDownloader(new AppIconImageDownloader(context))
					.build();
			ImageLoader.getInstance().init(config);
		}
	}

	/**
	 * Keeps the nearby service and host scanner in line with the current state. If the user chose
	 * no interruptions, or there is no Wi-Fi IP, the service is stopped and its notification
	 * removed. Otherwise the service is started with the current IP, or restarted if its stored IP
	 * differs. The scanner is started in each of these cases when it is not already running.
	 * Exceptions are swallowed, so a failed call leaves the earlier state.
	 */
	public static void updateNearbyService(Context context) {

		SharedPreferences prefs = context.getSharedPreferences(AppConfig.getAppName(),
				AppConfig.getMode());

		if (prefs.getBoolean("pref_nearby_nointerrupt", false)) {
			if (A2AnearbyService.isRunning()) {
				context.stopService(new Intent(context, A2AnearbyService.class));
			}

			cancelNearbyNotification(context);

		} else {

			try {
				String ip = SdcUtils.getWifiInfo(context, 0);

				if (TextUtils.isEmpty(ip)) {
					if (A2AnearbyService.isRunning()) {
						context.stopService(new Intent(context,
								A2AnearbyService.class));
					}

					cancelNearbyNotification(context);
				} else {

					if (!A2AnearbyService.isRunning()) {
						// The IP is set before startService is requested.
						A2AnearbyService.setLocalIp(ip);
						context.startService(new Intent(context,
								A2AnearbyService.class));
						if (!NearbyHostScanner.isRunning()) {
							NearbyHostScanner scanner = new NearbyHostScanner(
									context);
							scanner.start();
						}

					} else {
						// On an IP change the service is stopped first, then the new IP is stored
						// and the service started again.
						if (!A2AnearbyService.getLocalIp().equals(ip)) {
							context.stopService(new Intent(context,
									A2AnearbyService.class));

							A2AnearbyService.setLocalIp(ip);
							context.startService(new Intent(context,
									A2AnearbyService.class));
							if (!NearbyHostScanner.isRunning()) {
								NearbyHostScanner scanner = new NearbyHostScanner(
										context);
								scanner.start();
							}

						} else {
							if (!NearbyHostScanner.isRunning()) {
								NearbyHostScanner scanner = new NearbyHostScanner(
										context);
								scanner.start();
							}
						}

					}

				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Removes the notification with id 1002, the one showNearbyDevicesNotification posts.
	 */
	public static void cancelNearbyNotification(Context context) {
		NotificationManager mm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mm.cancel(1002);
	}

	/**
	 * Creates an interstitial and attaches a listener that calls Pinkamena.DianePie only once the
	 * ad reports loaded. The method also makes that call directly once at its end.
	 */
	public static void showInterstitialAd(Context context) {

		final InterstitialAd interstitialAd = new InterstitialAd(context);
		// Set the ad unit ID.
		interstitialAd.setAdUnitId("=");

		AdListener adListener = new AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitialAd != null && interstitialAd.isLoaded())
					Pinkamena.DianePie();
			}
		};
		interstitialAd.setAdListener(adListener);

		// Create ad request.
		new AdRequest.Builder().build();

		Pinkamena.DianePie();
	}

	/**
	 * Scans several paths. Once connected, it hands them to the static
	 * MediaScannerConnection.scanFile, which opens its own connection, so this instance's
	 * connection is disconnected right away; onScanCompleted disconnects as well if it is called.
	 */
	private static class MediaScanTask implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection connection;
		private String[] paths;
		private Context context;

		public MediaScanTask(Context context, String[] p_paths) {
			paths = p_paths;
			this.context = context;
			connection = new MediaScannerConnection(context, this);
			connection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			try {
				MediaScannerConnection.scanFile(context, paths, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			connection.disconnect();
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}

	}

	/**
	 * Starts a multi-path scan; as with scanFile, the task runs through callbacks and is not
	 * returned.
	 */
	public static void scanMediaFiles(Context context,String[] paths) {

		new MediaScanTask(context,paths);
	}

}
