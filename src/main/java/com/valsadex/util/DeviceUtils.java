/*
 * Static helpers for an Android app that finds peers on the local Wi-Fi network: they read device,
 * account and network state, find storage roots, build avatar bitmaps and turn a BitMatrix into a
 * bitmap, post and cancel notifications, and keep the nearby service in step with the Wi-Fi
 * connection. Several methods share fixed state. Single messages use notification id 1001, and the
 * nearby-devices summary uses 1002, which cancelNearbyNotification clears. showNearbyNotification
 * and handleNearbyCommand both read the same marker wrapping around a command code.
 * loadAvatarBitmap reads the ImageLoader disk cache that initImageLoader configures, and
 * syncNearbyService drives A2AnearbyService and NearbyScanThread through their static running
 * flags and stored local IP.
 */
package com.valsadex.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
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
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.valsadex.sdc.ui.SdcMainUi;
import com.valsadex.softdatacable.R;
import com.google.zxing.common.BitMatrix;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norletor.anyness.Contact;
import com.norletor.anyness.SdcNearbyMsgView;
import com.norletor.anyness.ServerUrls;
import com.norletor.apdatacable.A2AnearbyService;
import com.norletor.apdatacable.DeviceInfo;
import com.norletor.apdatacable.NearbyScanThread;
import com.norletor.apdatacable.NetworkUtils;
import com.norletor.ftpservice.Util;
import com.norletor.softdatacable.GlobalConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class DeviceUtils {

	/**
	 * Reads the versionCode of the running package from PackageManager; -1 is returned when the
	 * package lookup throws NameNotFoundException.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			PackageManager pm=context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return versionCode;
	}

	/**
	 * When mfgPdt is non-empty, the avatar URL built by ServerUrls is looked up in the ImageLoader
	 * disk cache, decoded at reduced size and turned upright by its EXIF tag. If nothing usable
	 * was found, the unknown-avatar drawable gets the first letter of username drawn on it, so
	 * username must be non-empty whenever that fallback runs.
	 */
	public static Bitmap loadAvatarBitmap(Context context, String mfgPdt, String imei, String username){
		Bitmap bitmap = null;
		if(!TextUtils.isEmpty(mfgPdt)){
			File file = DiskCacheUtils.findInCache(ServerUrls.buildAvatarUrl(mfgPdt, imei), ImageLoader.getInstance().getDiskCache());
			if(file != null){
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels, so
				// the sample size can be chosen before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				int userBounds = 512;
				int scale = 1;
				// The sample size is the shorter side divided by 512, rounded. A 2048x1536 image
				// gives round(1536/512) = 3, while 600x500 gives round(500/512) = 1 and decodes at
				// full size; images within 512 on both sides keep 1.
				if (imageHeight > userBounds || imageWidth > userBounds) {
					if(imageWidth > imageHeight){
						scale = Math.round((float)imageHeight / (float)userBounds);
					} else {
						scale = Math.round((float)imageWidth / (float)userBounds);
					}
				}
				// The second decode must run with inJustDecodeBounds cleared, otherwise it would
				// again return no pixels.
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

				//Check image orientation
				int rotation = 0;	
				// Only the three rotation tags are mapped; any other orientation value, or an EXIF
				// read error, leaves rotation at 0 and the decoded bitmap is used as is.
				try {
					ExifInterface exif = new ExifInterface(file.getAbsolutePath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
						rotation = 90;
					} else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
						rotation = 180;
					} else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
						rotation = 270;
					}
				}
				catch (IOException e) {e.printStackTrace();}

				if(rotation != 0){
					Matrix mtx = new Matrix();
					mtx.preRotate(rotation);
					// createBitmap with the rotation matrix returns a new bitmap; for 90 and 270
					// degrees its width and height are swapped relative to the decoded one.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
				}
			}
		}

		if(bitmap == null){
			// Decoded resources are immutable, so a mutable RGB_565 copy is made before a Canvas
			// draws on it.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_avatar_unknown).copy(Bitmap.Config.RGB_565, true);
			if(bitmap != null){
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(context.getResources().getColor(R.color.white));

				float scale = context.getResources().getDisplayMetrics().density;
				// 50dp converted to pixels with rounding: at density 2.0 the text size is 50*2+0.5
				// = 100.5 px.
				paint.setTextSize(50 * scale + 0.5f); //50dp
				String _c = Character.toUpperCase(username.charAt(0)) + "";
				Rect bounds = new Rect();
				paint.getTextBounds(_c, 0, _c.length(), bounds);

				// x is half of the width left beside the glyph, and the baseline y sits half the
				// text height below the canvas middle, so the glyph's box is centred both ways.
				int xPos = (canvas.getWidth() - bounds.width()) / 2;
				int yPos = (canvas.getHeight() + bounds.height()) / 2;
				canvas.drawText(_c, xPos, yPos, paint);
			}
		}

		return bitmap;
	}

	/**
	 * Each BitMatrix cell becomes one pixel, black where the bit is set and white elsewhere, so
	 * the bitmap has exactly the matrix's width and height; RGB_565 suffices for two colours.
	 */
	public static Bitmap bitMatrixToBitmap(BitMatrix matrix) {
		int height = matrix.getHeight();
		int width = matrix.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	/**
	 * Hashes the UTF-8 bytes of message and returns the 32-character lowercase hex digest; a null
	 * message or any digest error makes it return null instead.
	 */
	@SuppressLint("DefaultLocale")
	public static String md5Hex(String message) {
		String hex = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			byte[] b = md.digest(message.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte value : b) {
				// Integer.toHexString drops leading zeros, so bytes below 0x10 get a padding 0:
				// 0x0a becomes "0a" rather than "a", keeping every byte at two characters.
				if ((value & 0xff) < 0x10){
					sb.append("0");
				}
				sb.append(Integer.toHexString(value & 0xff));
			}
			hex = sb.toString();
		}
		catch (Exception e) {}
		return hex;
	}

	public static String encodeColons(String filePath, boolean encode) {
		if(encode){
			return filePath.replaceAll(":", "!@sdc@!");
		} else {
			return filePath.replaceAll("!@sdc@!", ":");
		}
	}

	/**
	 * Below API 23 the list starts with the primary external storage path and adds mounts read
	 * from /proc/mounts; from API 23 it holds only "/sdcard". The list is raw-typed but only
	 * Strings are added.
	 */
	@SuppressLint("SdCardPath")
	public static ArrayList listStoragePaths() {
	    ArrayList storagePaths = new ArrayList();

	    if (Build.VERSION.SDK_INT < 23) {
	        String sdcard = Environment.getExternalStorageDirectory().getPath();

	        if (!TextUtils.isEmpty(sdcard)){
	        	storagePaths.add(sdcard);
	        }

	        BufferedReader br = null;
	        try {
	            br = new BufferedReader(new FileReader("/proc/mounts"));
	            String line;

	            // A line is looked at only if it mentions vfat, /mnt or /storage; its second
	            // space-separated field is the mount point, so a line beginning "/dev/block/vold/x
	            // /mnt/ext vfat" yields "/mnt/ext".
	            while ((line = br.readLine()) != null) {
	                if (line.contains("vfat") || line.contains("/mnt") || line.contains("/storage")) {
	                    StringTokenizer tokens = new StringTokenizer(line, " ");
	                    tokens.nextToken();                   // device
	                    String mountPoint = tokens.nextToken();    // mount point

	                    // The primary storage path was added before the loop, so a matching mount
	                    // line is skipped.
	                    if (mountPoint.equals(sdcard)) continue;  // duplicate

	                    // Only lines naming /dev/block/vold are kept, and secure, asec, obb,
	                    // device-mapper and tmpfs mounts are excluded even when they sit under
	                    // /mnt or /storage.
	                    if(line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec") && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")){
	                        storagePaths.add(mountPoint);
	                    }
	                }
	            }
	        } catch (FileNotFoundException e) { e.printStackTrace();
	        } catch (Exception e) { e.printStackTrace();
	        } finally {
	            // The reader is closed in finally, so an error partway through still releases the
	            // file; any exception during reading ends the scan with the paths found so far.
	            try{
	                if(br!=null){
	                    br.close();
	                }
	            } catch(IOException e){}
	        }
	    } else {
	        storagePaths.add("/sdcard");
	    }

	    return storagePaths;
	}

	/**
	 * Each per-app external files directory is trimmed back to its volume root. Mounts from
	 * listStoragePaths are then merged in unless they duplicate a known root, and finally the
	 * primary external storage path is added if it is mounted and still absent. When
	 * getExternalFilesDirs returns null, the plain listStoragePaths result is returned instead.
	 */
	public static ArrayList listExternalStoragePaths(Context context) {
		ArrayList<String> storagePaths = new ArrayList<String>();
		File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);
		if(externalDirs != null){
			for(File dir : externalDirs){
				// getExternalFilesDirs leaves null entries for volumes that are not currently
				// available, so those are skipped.
				if(dir != null){
					//strip the app specific part to get the storage root
					storagePaths.add(dir.getAbsolutePath().replace("/Android/data/com.valsadex.softdatacable/files", ""));
				}
			}

			// A mount counts as a duplicate if its path string matches a known root, if both
			// resolve to the same canonical path, or if both report the same total and available
			// block counts. Because the whole merge sits in one try, a StatFs failure on any path
			// ends the merge and keeps only the roots gathered so far.
			try {
				for(String mountPath : (ArrayList<String>) listStoragePaths()){
					File mountDir = new File(mountPath);
					StatFs mountStat = new StatFs(mountPath);
					boolean duplicate = false;
					for(String knownPath : storagePaths){
						if(mountPath.equals(knownPath)){
							duplicate = true;
							break;
						}
						File knownDir = new File(knownPath);
						try {
							// A failed canonical lookup is ignored, and the block-count test still
							// runs for that pair.
							if(mountDir.getCanonicalPath().equals(knownDir.getCanonicalPath())){
								duplicate = true;
								break;
							}
						} catch (IOException e) {}
						//same size and free space: treat as the same volume
						StatFs knownStat = new StatFs(knownPath);
						if(mountStat.getBlockCount() == knownStat.getBlockCount() && mountStat.getAvailableBlocks() == knownStat.getAvailableBlocks()){
							duplicate = true;
							break;
						}
					}
					if(!duplicate){
						storagePaths.add(mountPath);
					}
				}
			} catch (Exception e) {}

			// The primary root is appended last and only while its state is MEDIA_MOUNTED, so an
			// unmounted primary appears only if an earlier step already added it.
			String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			boolean listed = false;
			for(String path : storagePaths){
				if(path.equals(primaryPath)){
					listed = true;
					break;
				}
			}
			if(!listed && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				storagePaths.add(primaryPath);
			}
			return storagePaths;
		}
		return listStoragePaths();
	}

	@SuppressWarnings("deprecation")
	public static void playHelpAnimation(Context context, EditText text){
		text.startAnimation(AnimationUtils.loadAnimation(context, R.anim.help_action));
	}

	/**
	 * From API 9 the ACTION_APPLICATION_DETAILS_SETTINGS action with a package: URI is used. Older
	 * releases get an explicit InstalledAppDetails intent whose extra key is "pkg" on API 8 and
	 * "com.android.settings.ApplicationPkgName" below that.
	 */
	public static void openAppSettings(Context context, String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= 9) { //2.3 and above
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", packageName, null);
			intent.setData(uri);
		} else { //below 2.3
			final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
		}

		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets the settings screen be dropped from the task
		// when the task is reset, for example when it is relaunched from the home screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(intent);
	}

	/**
	 * A message wrapped at both ends in the command marker is shown as its action label. An
	 * unknown sender (nearbyContact null) on API 16+ gets Add and Block broadcast buttons, while
	 * known senders, and any sender below API 16, get a tap that opens SdcNearbyMsgView with the
	 * sender's details as extras. Both paths post under id 1001, so a newer message replaces the
	 * previous one.
	 */
	@SuppressWarnings("deprecation")
	public static void showNearbyNotification(Context context, String username, String mfgPdt, String imei, String contacts, String rawMessage, Contact nearbyContact, String ip, String whatsUp) {
		String tickertext = context.getResources().getString(R.string.newp2pMsg);
		String displayMessage = rawMessage;

		// A message of marker + "2001" + marker strips to "2001", parses to 2001 and is shown as
		// getActionLabel's vibrate label. Text that does not parse leaves typeCode at -1, which
		// maps to the unknown label, and messages without the marker at both ends are shown
		// unchanged.
		if(rawMessage.startsWith("@#sdc#@nearby!ZAD-=!") && rawMessage.endsWith("@#sdc#@nearby!ZAD-=!")){
			displayMessage = rawMessage.replaceAll("@#sdc#@nearby!ZAD-=!", "");
			int typeCode = -1;
			try {
				typeCode = Integer.parseInt(displayMessage);
			}
			catch (Exception e) {}
			displayMessage = getActionLabel(context, typeCode);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setContentTitle(username)
		.setContentText(displayMessage)
		.setTicker(tickertext)
		.setWhen(System.currentTimeMillis())
		.setDefaults(Notification.DEFAULT_ALL)
		.setLights(0x3F51B5, 500, 50)
		.setAutoCancel(true);

		mBuilder.setSmallIcon(R.drawable.notification_loli);

		if(!TextUtils.isEmpty(contacts)){
			mBuilder.setContentInfo(contacts);
		}

		Bitmap bitmap = null;
		// Peers whose mfgPdt ends in "_desktop" get a bundled icon, with a different drawable
		// below API 21; every other peer goes through loadAvatarBitmap.
		if((mfgPdt != null) && mfgPdt.endsWith("_desktop")){
			if(Build.VERSION.SDK_INT < 21){
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_desktop);
			} else {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_my_desktop);
			}
		} else {
			bitmap = loadAvatarBitmap(context, imei, DeviceUtils.getAccountEmailOrAndroidId(context), username);
		}

		if(bitmap != null){
			mBuilder.setLargeIcon(bitmap);
		}

		if(Build.VERSION.SDK_INT >= 16){
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		}

		Intent notificationIntent;
		PendingIntent pi = null;
		// The millisecond clock truncated to int serves only as the request code in the
		// message-view branch, so each posting gets its own PendingIntent instead of
		// FLAG_UPDATE_CURRENT rewriting a shared one's extras.
		int notifId = (int) System.currentTimeMillis();

		// The Add and Block intents share request code 1001 but carry different actions, so they
		// resolve to two separate broadcasts. Only the accept broadcast carries the sender extras,
		// and the ticker and text switch to the new-contact and confirm-sender strings.
		if((nearbyContact == null) && (Build.VERSION.SDK_INT >= 16)) {
			String subText = context.getResources().getString(R.string.newp2pContact);
			mBuilder.setTicker(subText);

			notificationIntent = new Intent();
			notificationIntent.setAction("com.valsadex.softdatacable.nearby.accept");
			notificationIntent.putExtra("nearbymsg_avatar", imei);
			notificationIntent.putExtra("nearbymsg_ip", ip);
			notificationIntent.putExtra("nearbymsg_intro", contacts);
			notificationIntent.putExtra("nearbymsg_username", username);
			notificationIntent.putExtra("nearbymsg_imei", mfgPdt);
			notificationIntent.putExtra("nearbymsg_whatsup", whatsUp);
			notificationIntent.putExtra("nearbymsg_message", displayMessage);

			subText = context.getResources().getString(R.string.confirmSender, username);
			mBuilder.setContentText(subText);

			int notification = 1001;
			PendingIntent contentIntent = PendingIntent.getBroadcast(context, notification, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String addTxt = context.getResources().getString(R.string.addTxt);
			mBuilder.addAction(R.drawable.action_add, addTxt, contentIntent);
			notificationIntent = new Intent();
			notificationIntent.setAction("com.valsadex.softdatacable.nearby.block");
			contentIntent = PendingIntent.getBroadcast(context, notification, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			addTxt = context.getResources().getString(R.string.blockTxt);
			mBuilder.addAction(R.drawable.action_block, addTxt, contentIntent);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notification, mBuilder.build());
		} else {
			// Below API 16 no action buttons are added, so an unknown sender gets the same
			// confirm-sender wording but falls through to the tap-to-open path.
			if(nearbyContact == null){
				String subText = context.getResources().getString(R.string.newp2pContact);
				mBuilder.setTicker(subText);

				subText = context.getResources().getString(R.string.confirmSender, username);
				mBuilder.setContentText(subText);
			}

			notificationIntent = new Intent(context, SdcNearbyMsgView.class);
			notificationIntent.setAction("com.valsadex.softdatacable.nearby.message");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			notificationIntent.putExtra("nearbymsg_avatar", imei);
			notificationIntent.putExtra("nearbymsg_ip", ip);
			notificationIntent.putExtra("nearbymsg_intro", contacts);
			notificationIntent.putExtra("nearbymsg_username", username);
			notificationIntent.putExtra("nearbymsg_imei", mfgPdt);
			// For a known contact, the whatsUp stored on the Contact takes precedence over the
			// value passed in.
			notificationIntent.putExtra("nearbymsg_whatsup", (nearbyContact != null) ? nearbyContact.getWhatsUp() : whatsUp);
			notificationIntent.putExtra("nearbymsg_message", displayMessage);

			pi = PendingIntent.getActivity(context, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pi);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(1001, mBuilder.build());
		}
	}

	/**
	 * Dialog builders get AppDialogStyle on API 11 and above, where the themed constructor exists;
	 * older releases use the default theme.
	 */
	@SuppressLint("NewApi")
	public static AlertDialog.Builder createDialogBuilder(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(context, R.style.AppDialogStyle);
		} else {
			return new AlertDialog.Builder(context);
		}
	}

	public static void showInterstitialAd(Context context){
		InterstitialAd interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitial.setAdListener(new InterstitialAdListener(interstitial));
		new AdRequest.Builder().build();
	}

	/**
	 * Accepts a non-null name of at least one character made only of ASCII letters, digits and
	 * dots: "file.v2" passes, while "my_file", "a b" and "" fail.
	 */
	public static boolean isSimpleName(String name) {
		return (name != null) && Pattern.compile("[a-zA-Z0123456789\\.]+", Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}

	/**
	 * Returns the telephony device ID, falling back to the Wi-Fi MAC address when that ID is null.
	 * Any exception, such as a SecurityException when the phone-state permission is missing,
	 * leaves the result null.
	 */
	public static String getDeviceId2(Context context){
		String devId = null;
		try{
			devId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if(devId == null){
				WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				devId = wifi.getConnectionInfo().getMacAddress();
			}
		}
		catch(Exception e){}
		return devId;
	}

	public static void showNearbyDevicesNotification(Context context, ArrayList<DeviceInfo> nearbyDevices){
		String tickertext = context.getResources().getString(R.string.devNearbyTxt, nearbyDevices.size());

		String devices = "";
		String avatar = "";
		for(DeviceInfo nd: nearbyDevices){
			// The separator goes before every entry except the first, so no trailing comma is
			// left.
			if(!TextUtils.isEmpty(devices)){
				devices += ", ";
			}
			devices += nd.getUsername() + " (" + nd.getIp() + ")";

			if(TextUtils.isEmpty(avatar)){
				if(!TextUtils.isEmpty(nd.getAvatar())){
					avatar = nd.getAvatar();
				}
			}
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		.setContentTitle(tickertext)
		.setContentText(devices)
		.setTicker(tickertext)
		.setWhen(System.currentTimeMillis())
		.setDefaults(Notification.DEFAULT_ALL)
		.setLights(0xFF45C01A, 500, 50)
		.setAutoCancel(true);

		mBuilder.setSmallIcon(R.drawable.notification_loli);

		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		if(bitmap != null){
			mBuilder.setLargeIcon(bitmap);
		}

		if(Build.VERSION.SDK_INT >= 16){
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		}

		Intent notificationIntent;
		PendingIntent pi = null;
		int notifId = (int) System.currentTimeMillis();

		notificationIntent = new Intent(context, SdcMainUi.class);
		notificationIntent.setAction("com.valsadex.softdatacable.nearby.message");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		pi = PendingIntent.getActivity(context, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pi);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1002, mBuilder.build());
	}

	/**
	 * When the platform's WifiConfiguration declares the hidden mWifiApProfile field, the SSID of
	 * the object stored there is copied from config, secureType is set to "open" and dhcpEnable to
	 * 1. The first lookup only probes for the field; force bypasses that probe, but a missing
	 * field then fails at the second lookup. Every reflection error is swallowed, so a failure
	 * partway through keeps whatever fields were already written.
	 */
	public static void configureHotspotProfile(WifiConfiguration config, boolean force){
		boolean profileSupported = true;
		try{
			Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
		} catch (Exception e) { profileSupported = false; }

		if(profileSupported || force){
			try {
				Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
				field.setAccessible(true);
				Object obj = field.get(config);
				// Accessibility is switched off again right after each read or write.
				field.setAccessible(false);

				if(obj != null){
					Field mSSID = obj.getClass().getDeclaredField("SSID");
					mSSID.setAccessible(true);
					mSSID.set(obj, config.SSID);
					mSSID.setAccessible(false);

					Field mSecureType = obj.getClass().getDeclaredField("secureType");
					mSecureType.setAccessible(true);
					mSecureType.set(obj, "open");
					mSecureType.setAccessible(false);

					Field mDhcpEnable = obj.getClass().getDeclaredField("dhcpEnable");
					mDhcpEnable.setAccessible(true);
					mDhcpEnable.setInt(obj, 1);
					mDhcpEnable.setAccessible(false);
				}
			}
			catch (Exception e){}
		}
	}

	/**
	 * nextInt(5) gives 0 to 4, and only 0 and 2 have cases, so 1, 3 and 4 all keep the default
	 * conn_user_avatar_1: that avatar comes up with probability 3/5, and each of the other two
	 * with 1/5.
	 */
	public static int randomAvatarResId(){
		int avatarResId = R.drawable.conn_user_avatar_1;
		Random r = new Random();
		int random = r.nextInt(5);
		switch (random) {
		case 0:
			avatarResId = R.drawable.conn_user_avatar_0;
			break;
		case 2:
			avatarResId = R.drawable.conn_user_avatar_2;
			break;
		}

		return avatarResId;
	}

	/**
	 * Builds the "⚪ [label]" text for a nearby command code. Only 1001, 1002, 2001, 2002 and 2003
	 * are recognised; any other value, including the -1 used for unparsable input, gets the
	 * unknown label. For 2002 the result is "⚪ [" + action_find + "]".
	 */
	public static String getActionLabel(Context context, int actionType){
		String actionText = "⚪";
		switch (actionType) 
		{
			case 1001:
				actionText += " [" + context.getResources().getString(R.string.action_login) + "]";
				break;
			case 1002:
				actionText += " [" + context.getResources().getString(R.string.action_reset) + "]";
				break;
			case 2001:
				actionText += " [" + context.getResources().getString(R.string.action_vibrate) + "]";
				break;
			case 2002:
				actionText += " [" + context.getResources().getString(R.string.action_find) + "]";
				break;
			case 2003:
				actionText += " [" + context.getResources().getString(R.string.action_flash) + "]";
				break;
			default:
				actionText += " [" + context.getResources().getString(R.string.unknown) + "]";
				break; 
		}
		return actionText;
	}

	/**
	 * Creates a MediaScanListener for filePath only when GlobalConfig.isAutoStart() returns true;
	 * notifyAlways does the same without the check.
	 */
	public static void notifyIfEnabled(Context context, String filePath){
		if(GlobalConfig.isAutoStart()){
			new MediaScanListener(context, filePath);
		}
	}

	/**
	 * False when the connectivity service is missing or there is no active network; otherwise the
	 * active network's own connected state.
	 */
	public static boolean isNetworkConnected(Context ctx){
		boolean isConnected = false;
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMgr == null){
			isConnected = false;
		} else {
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			if(activeNetwork == null) {
				isConnected = false;
			} else {
				isConnected = activeNetwork.isConnected();
			}
		}
		return isConnected;
	}

	/**
	 * Returns 1 (ConnectivityManager.TYPE_WIFI) for a connected Wi-Fi network, 2 for any other
	 * connected type and 0 for none. When the active network is absent or not connected, an
	 * enabled hotspot on this device still returns 1.
	 */
	public static int getNetworkType(Context ctx){
		int connectionType = 0;
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMgr == null){
			connectionType = 0;
		} else {
			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			if(activeNetwork == null) {
				connectionType = (NetworkUtils.isWifiApOn((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE))) ? ConnectivityManager.TYPE_WIFI : 0;
			} else {
				if(activeNetwork.isConnected()){
					if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
						connectionType = ConnectivityManager.TYPE_WIFI;
					} else {
						connectionType = 2;
					}
				} else {
					connectionType = (NetworkUtils.isWifiApOn((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE))) ? ConnectivityManager.TYPE_WIFI : 0;
				}
			}
		}
		return connectionType;
	}

	public static boolean isValidEmail(String email) {
		return (email != null) && Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}

	/**
	 * When the model already begins with the manufacturer (case-sensitive), only the capitalised
	 * model is returned, so the name is not repeated. Otherwise the manufacturer is capitalised
	 * and the model appended untouched, e.g. "acme" with "X1" gives "Acme X1".
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalizeWords(model);
		} else {
			return capitalizeWords(manufacturer) + " " + model;
		}
	}

	/**
	 * Uppercases the first letter after the start or after whitespace; non-letters do not use up
	 * that turn, so "hello  world" becomes "Hello  World" and "1st place" becomes "1St Place".
	 * Empty or null input is returned as is.
	 */
	private static String capitalizeWords(String txt) {
		String result = txt;
		if(!TextUtils.isEmpty(txt)){
			char[] arr = txt.toCharArray();
			boolean capitalise = true;
			result = "";

			for (char ch : arr) {
				if (capitalise && Character.isLetter(ch)) {
					result += Character.toUpperCase(ch);
					capitalise = false;
					continue;
				} else if (Character.isWhitespace(ch)) {
					capitalise = true;
				}
				result += ch;
			}
		}
		return result;
	}

	/**
	 * Acts on a marker-wrapped command from a peer: 2001 vibrates for 3 seconds, 2002 vibrates and
	 * plays the conn_request sound, and other codes do nothing. Text that does not parse, and any
	 * failure from the vibrator or player, is silently ignored.
	 */
	public static void handleNearbyCommand(Context context, String message){
		if(message.startsWith("@#sdc#@nearby!ZAD-=!") && message.endsWith("@#sdc#@nearby!ZAD-=!")){
			String displayMessage = message.replaceAll("@#sdc#@nearby!ZAD-=!", "");
			try {
				int typeCode = Integer.parseInt(displayMessage);

				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				MediaPlayer player;
				switch (typeCode) {
				case 2002:
					v.vibrate(3000);

					player= MediaPlayer.create(context, R.raw.conn_request);
					if(player != null){
						// The player releases itself when the sound finishes, since no other
						// reference to it is kept.
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						player.start();
					}
					break;

				case 2001:
					v.vibrate(3000);
					break;

				default:
					break;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * A name passes only if every character is at or below code 127 and it contains neither '/'
	 * nor '*': "report.txt" passes, while "a/b" and "café" fail. A null name throws.
	 */
	public static boolean isSafeFileName(String fileName) {
		boolean isSafe = false;
		char[] thisChar = fileName.toCharArray();
		for (char c: thisChar) {
			if((int) c > 127) {
				return false;
			}
		}
		if(!fileName.contains("/") && !fileName.contains("*")) {
			isSafe = true;
		}
		return isSafe;
	}

	/**
	 * The checks run in order. The no-interrupt preference stops the service and clears the nearby
	 * notification, and a missing Wi-Fi address does the same. A stopped service is started for
	 * the current address, and a running service whose stored IP differs is restarted for the new
	 * one. Otherwise only the scan thread is started if none is running, and any exception
	 * abandons the sync without retry.
	 */
	public static void syncNearbyService(Context context){
		SharedPreferences prefs = context.getSharedPreferences(GlobalConfig.getAppName(), GlobalConfig.getMode());
		if(prefs.getBoolean("pref_nearby_nointerrupt", false)){
			if(A2AnearbyService.isRunning()){
				context.stopService(new Intent(context, A2AnearbyService.class));
			}
			cancelNearbyNotification(context);
			return;
		}
		try{
			String connectedIsp = getWifiInfo(context, 0);

			if(TextUtils.isEmpty(connectedIsp)){ //WIFI not connected
				if(A2AnearbyService.isRunning()){ //service running
					context.stopService(new Intent(context, A2AnearbyService.class)); //so stop it
				}
				cancelNearbyNotification(context);
				return;
			}

			if(!A2AnearbyService.isRunning()){  //starting scan
				// The address is stored on A2AnearbyService before startService is called, so it
				// is already in place when the service is started.
				A2AnearbyService.setLocalIp(connectedIsp);

				context.startService(new Intent(context, A2AnearbyService.class));

				if(!NearbyScanThread.isRunning()){
					new NearbyScanThread(context).start();
				}

				return;
			}

			if(A2AnearbyService.isRunning()){
				// The service is stopped and started again, with the new address set in between; a
				// scan thread is started only if none is already running.
				if(!A2AnearbyService.getLocalIp().equals(connectedIsp)){ //if not in scan space, then rescan
					context.stopService(new Intent(context, A2AnearbyService.class));

					A2AnearbyService.setLocalIp(connectedIsp);
					context.startService(new Intent(context, A2AnearbyService.class));

					if(!NearbyScanThread.isRunning()){
						new NearbyScanThread(context).start();
					}

					return;
				}

				if(!NearbyScanThread.isRunning()){
					new NearbyScanThread(context).start();
				}
			}
		}
		catch(Exception e){}

		return;
	}

	/**
	 * Accounts of every type are checked, and the first name that passes isValidEmail is returned.
	 * With no such account, including when there are no accounts at all,
	 * Settings.Secure.ANDROID_ID is returned instead.
	 */
	public static String getAccountEmailOrAndroidId(Context context) {
		boolean validAccountEmail = false;
		String emailString = "";

		Account[] tmpAccounts = AccountManager.get(context).getAccountsByType(null);
		for (int m = 0; m < tmpAccounts.length; m++) {
			emailString = tmpAccounts[m].name;
			if (isValidEmail(emailString)) {
				validAccountEmail = true;
				break;
			}
		}

		if (!validAccountEmail) {
			emailString = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
		}

		return emailString;
	}

	/**
	 * The message is profileName, followed by a blank line and extraMsg when that is non-empty.
	 * The positive button reads enable or disable according to enableService, and a touch outside
	 * the dialog cancels it.
	 */
	public static void showDataToggleDialog(Context context, String profileName, boolean enableService, String extraMsg){
		AlertDialog.Builder adBuilder = createDialogBuilder(context);

		adBuilder.setTitle(R.string.dataToggleTitle);

		if(TextUtils.isEmpty(extraMsg)){
			adBuilder.setMessage(profileName);
		} else {
			adBuilder.setMessage(profileName+"\n\n"+extraMsg);
		}

		adBuilder.setPositiveButton((enableService) ? R.string.dataEnableTxt : R.string.dataDisableTxt, new EnableDataListener(context));
		adBuilder.setNegativeButton(R.string.dismissTxt, new DismissClickListener());

		final AlertDialog loadingBox = adBuilder.create();

		loadingBox.setCanceledOnTouchOutside(true);
		loadingBox.show();
	}

	/**
	 * Removes only the nearby-devices summary posted under 1002; message notifications under 1001
	 * stay.
	 */
	public static void cancelNearbyNotification(Context context) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1002);
	}

	/**
	 * With request 1 it returns the connected SSID with its surrounding quotes stripped; with any
	 * other value it returns the Wi-Fi address as text from Util.intToInet. The result is null
	 * when there is no active connected Wi-Fi network, when the address is 0, or when any call
	 * fails.
	 */
	public static String getWifiInfo(Context context, int request){
		String result = null;
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectionManager != null){
			NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
			if(activeNetwork != null) {
				try {
					if(activeNetwork.isConnected()){
						if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
							WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							if(request == 1){
								result = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
							} else {
								int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
								// An address of 0 is treated as none assigned, so null is kept
								// rather than formatting it.
								if(ipAddress != 0){
									InetAddress inetAddress = Util.intToInet(ipAddress);
									String host = inetAddress.getHostAddress();
									result = host;
								}
							}
						}
					}
				} catch (Exception e) {}
			}
		}

		return result;
	}

	public static void notifyAlways(Context context, String filePath){
		new MediaScanListener(context, filePath);
	}
	
	/**
	 * Appends keyLen random lowercase letters, prefixed with "sdc-" when counter is 0 and suffixed
	 * with "-a2adp" when counter is 100; other counters get neither. (4, 0) gives something like
	 * "sdc-qkfz", and (4, 100) gives something like "qkfz-a2adp".
	 */
	public static String generateRandomId(final int keyLen, int counter) {
		final String charset="abcdefghijklmnopqrstuvwxyz";
		final StringBuilder sb=new StringBuilder(keyLen);
		
		if(counter == 0){
			sb.append("sdc-");
		}
		
		Random r=new Random();
		for(int i=0;i<keyLen;i++) {
			sb.append(charset.charAt(r.nextInt(charset.length())));
		}
		
		if(counter == 100) {
			sb.append("-a2adp");
		}
		
		return sb.toString();
	}
	
	/**
	 * Configures the ImageLoader singleton only once; later calls see isInited() and leave the
	 * existing setup. The disk cache holds 536870912 bytes (512 MiB) with file names made from an
	 * MD5 of each key. Tasks run first-in first-out, only one size of each image is kept in
	 * memory, and AppIconImageDownloader is used as the downloader.
	 */
	public static void initImageLoader(Context context){
		if(!ImageLoader.getInstance().isInited()){
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(3)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(536870912)
			.tasksProcessingOrder(QueueProcessingType.FIFO)
			.imageDownloader(new AppIconImageDownloader(context))
			.build();

			ImageLoader.getInstance().init(config);
		}
	}
}
