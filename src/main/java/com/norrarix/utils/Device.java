/*
 * Static helpers that answer questions about the device, the installed app and the current time,
 * often by asking Android system services through the context returned by
 * Application.getContext(). The outer class holds hardware, storage and network checks. Screen
 * reads display size and view positions from an Activity. App starts, stops and inspects the
 * service classes listed in FoboActivity and tests whether the app is on screen. Utils formats and
 * parses times and builds random values and temporary tokens. No state is kept between calls, so
 * the methods can be called in any order.
 */
package com.norrarix.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.norrarix.R;
import com.norrarix.activities.FoboActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Device {
	/**
	 * Plateform type
	 */
	public static final int OS_TYPE = 2;

	/**
	 * TEMP_TOKEN_PREFIX
	 */
	public static final String TEMP_TOKEN_PREFIX = "temp";

	/**
	 * PLAY_SERVICES_RESOLUTION_REQUEST
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * DBExist
	 * 
	 * @return
	 */
	public static boolean DBExist() {
		// Only checks that the database file exists at the app's database path. It does not open
		// it, so a present but empty or damaged file still counts as existing.
		File mFile = Application.getContext().getDatabasePath(
				"FoboDB6.sqlite");
		return mFile.exists();
	}

	/**
	 * getMacAddress
	 * 
	 * @return String mac address
	 */
	public static String getMacAddress() {
		WifiManager wifiManager = (WifiManager) Application.getContext()
				.getSystemService(Context.WIFI_SERVICE);
		// getConnectionInfo().getMacAddress() gives null when no address is reported.
		String macAddress = wifiManager.getConnectionInfo().getMacAddress();
		// On null a readable sentence is returned in place of an address, so callers cannot detect
		// the failure by a null check. isMacAddressValid rejects that sentence.
		if (macAddress == null) {
			macAddress = "Device don't have mac address or wi-fi is disabled.";
		}

		// Removes every colon, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
		return macAddress.replaceAll("[:]", "");
	}

	/**
	 * isMacAddressValid
	 * 
	 * @param macAddress
	 * @return boolean
	 */
	public static boolean isMacAddressValid(String macAddress) {
		boolean result = false;

		// A null or empty argument gives false without compiling the pattern.
		if (macAddress != null && !macAddress.isEmpty()) {
			// Matches six pairs of hex digits, the first five each followed by ':' or '-'. The
			// anchors make find() cover the whole string. Mixed separators such as
			// "AA:BB-CC:DD-EE:FF" pass, while twelve bare digits such as "AABBCCDDEEFF" fail, so
			// the colon-free output of getMacAddress does not match.
			Pattern p = Pattern
					.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
			Matcher m = p.matcher(macAddress);
			result = m.find();
		}

		return result;
	}

	/**
	 * Get IP address from first non-localhost interface
	 * 
	 * @param useIPv4 : boolean true=return ipv4, false=return ipv6
	 * @return address or empty string
	 */
	public static String getIPAddress(boolean useIPv4) {
		String result = "";

		try {
			// Walks every interface and each of its addresses in enumeration order and returns the
			// first non-loopback address of the wanted family. Any exception during enumeration
			// ends the search and yields an empty string.
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());

				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						// The address is uppercased with the app locale before the family test, so
						// IPv6 results come back in capitals, e.g. "fe80::1%wlan0" becomes
						// "FE80::1%WLAN0".
						result = addr.getHostAddress().toUpperCase(
								Device.getLocale());
						boolean isIPv4 = InetAddressUtils.isIPv4Address(result);

						if (useIPv4) {
							if (isIPv4)
								return result;
						} else {
							if (!isIPv4) {
								// Cuts the scope suffix, so "FE80::1%WLAN0" returns "FE80::1". An
								// address without '%' is returned as is.
								int delim = result.indexOf('%'); // drop ipv6 zone
																 // suffix
								return delim < 0 ? result : result.substring(0,
										delim);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Reached when no address of the wanted family exists. result is not returned here, so a
		// non-matching address seen last never leaks out.
		return "";
	}

	/**
	 * getLocale
	 * 
	 * @return
	 */
	public static Locale getLocale() {
		// Locale of the app's current resource configuration. It can differ from
		// Locale.getDefault(), which the Utils formatters use.
		return Application.getContext().getResources().getConfiguration().locale;
	}

	/**
	 * isExternalStorageWritable
	 * 
	 * @return boolean
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Writable only when fully mounted. MEDIA_MOUNTED_READ_ONLY counts as readable but not
		// writable.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * isExternalStorageReadable
	 * 
	 * @return boolean
	 */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * getStorageDir
	 * 
	 * @param fileName
	 * @return
	 */
	public static File getStorageDir(String fileName) {
		File file = null;
		try {
			// getExternalFilesDir(null) returns null when external storage is unavailable. new
			// File with a null parent then gives a relative path of just the name instead of
			// failing. The File is only a path; nothing is created on disk.
			file = new File(Application.getContext().getExternalFilesDir(null),
					fileName);
		} catch (Exception ex) {
		}
		return file;
	}

	/**
	 * isLocationServiceEnabled
	 * 
	 * @return boolean
	 */
	public static boolean isLocationServiceEnabled() {
		LocationManager locationManager;
		locationManager = (LocationManager) Application.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so network-based location alone reports false.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * isConnected
	 * 
	 * @return boolean
	 */
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) Application.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as not connected, as does a
		// network that is present but still connecting.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * getModel
	 * 
	 * @return String
	 */
	public static String getModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * getOSVersion
	 * 
	 * @return
	 */
	public static int getOSVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * hasLe
	 * 
	 * @return
	 */
	public static boolean hasLe() {
		// Reports whether the hardware declares Bluetooth LE. hasLeSupportedApi separately checks
		// for API level 18 or higher; the two checks are independent.
		return Application
				.getContext()
				.getPackageManager()
				.hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * hasLeSupportedApi
	 * 
	 * @return
	 */
	public static boolean hasLeSupportedApi() {
		return getOSVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * isBluetoothEnabled
	 * 
	 * @return boolean
	 */
	public static boolean isBluetoothEnabled() {
		boolean mResult = false;

		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			// getDefaultAdapter() gives null on devices without Bluetooth, which counts as
			// disabled. Any exception also leaves the result false.
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				mResult = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mResult;
	}

	/**
	 * hasPlayServices
	 * 
	 * @return boolean
	 */
	public static boolean hasPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(Application.getContext());
		// Any status other than SUCCESS, including ones the user could resolve by updating Play
		// services, gives false.
		return resultCode == (ConnectionResult.SUCCESS);
	}

	/**
	 * Screen utilities
	 */
	public static class Screen {
		/**
		 * getWidthPixel
		 * 
		 * @param context
		 * @return
		 */
		public static int getWidthPixel(Context context) {
			// The context must be an Activity, since the cast fails for other contexts. The size
			// is that of the default display as reported by the Activity's window manager.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);

			return displaymetrics.widthPixels;
		}

		/**
		 * getHeightPixel
		 * 
		 * @param context
		 * @return
		 */
		public static int getHeightPixel(Context context) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);

			return displaymetrics.heightPixels;
		}
		
		/**
		 * viewPosX
		 * 
		 * @param view
		 * @return
		 */
		public static int viewPosX(View view) {
			int[] offset = new int[2];
			// getLocationOnScreen fills the array with the x and y of the view's top-left corner
			// in screen pixels. viewPosX takes index 0 and viewPosY takes index 1.
			view.getLocationOnScreen(offset);
			return offset[0];
		}

		/**
		 * viewPosY
		 * 
		 * @param view
		 * @return
		 */
		public static int viewPosY(View view) {
			int[] offset = new int[2];
			view.getLocationOnScreen(offset);
			return offset[1];
		}
	}

	/**
	 * App utilities
	 */
	public static class App {
		/**
		 * appVersion
		 * 
		 * @return
		 */
		public static String appVersion() {
			String appVersion = "";
			Context context = Application.getContext(); 

			try {
				/*
				 * PackageInfo
				 */
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(Application.getAppPackageName(), 0);
				// This is the manifest's versionName string, not the numeric versionCode.
				appVersion = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// When the package lookup fails, the returned text is a localized message rather
				// than a version.
				appVersion = Application
						.getStringResourceById(R.string.message_appvarsion_notfound);
			}

			return appVersion;
		}

		/**
		 * startBTServices
		 */
		public static void startBTServices() {
			// Starts every Bluetooth service without checking whether it already runs.
			// startService on a running service only delivers another start request to it.
			for (Class<?> service : FoboActivity.BT_SERVICES) {
				forceStartService(service);
			}
		}
		
		public static void startBootServices() {
			for (Class<?> service : FoboActivity.BOOT_SERVICES) {
				// Boot services are started only when not already running, matched by fully
				// qualified class name through isServiceRunning.
				if (!isServiceRunning(service.getName())) {
					forceStartService(service);
				}
			}
		}
		
		public static void stopBootServices() {
			for (Class<?> service : FoboActivity.BOOT_SERVICES) {
				if (isServiceRunning(service.getName())) {
					forceStopService(service);
				}
			}
		}
		
		public static void stopBTServices() {
			for (Class<?> service : FoboActivity.BT_SERVICES) {
				if (isServiceRunning(service.getName())) {
					forceStopService(service);
				}
			}
		}
		
		/**
		 * Unlike startBootServices, this starts each boot service even when it is already running.
		 */
		public static void forceStartBootServices() {
			for (Class<?> service : FoboActivity.BOOT_SERVICES) {
				forceStartService(service);
			}
		}
		
		public static void forceStartService(Class<?> service) {
			Intent serviceIntent = new Intent(Application.getContext(), service);
			Application.getContext().startService(serviceIntent);
		}
		
		public static void forceStopService(Class<?> service) {
			Intent serviceIntent = new Intent(Application.getContext(), service);
			Application.getContext().stopService(serviceIntent);
		}

		/**
		 * serviceName must be the fully qualified class name as given by Class.getName(); a simple
		 * name never matches. Integer.MAX_VALUE asks for all running services.
		 */
		public static boolean isServiceRunning(String serviceName) {
			ActivityManager manager = (ActivityManager) Application
					.getContext().getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceName.equals(service.service.getClassName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * isInForeground
		 * 
		 * @return
		 */
		public static boolean isInForeground() {
			boolean result = false;

			if (Application.getContext() == null) {
				return result;
			}

			/*
			 * PowerManager
			 */
			PowerManager pm = ((PowerManager) Application.getContext()
					.getSystemService(Context.POWER_SERVICE));
			// Each check returns false before the task list is read: a null context, then the
			// screen being off, then the keyguard being shown.
			if (!pm.isScreenOn()) {
				return result;
			}

			/*
			 * KeyguardManager
			 */
			KeyguardManager kgMgr = (KeyguardManager) Application.getContext()
					.getSystemService(Context.KEYGUARD_SERVICE);
			if (kgMgr.inKeyguardRestrictedInputMode()) {
				return result;
			}

			/*
			 * ActivityManager
			 */
			ActivityManager am = (ActivityManager) Application.getContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
			// Foreground means the top activity of the most recent task belongs to this app's
			// package, compared without regard to case.
			return tasks.get(0).topActivity
					.getPackageName().toString()
					.equalsIgnoreCase(Application.getContext().getPackageName()
							.toString());
		}

		/**
		 * isBehindLock
		 * 
		 * @return
		 */
		public static boolean isBehindLock() {
			boolean result = false;

			if (Application.getContext() == null) {
				return result;
			}

			KeyguardManager km = (KeyguardManager) Application.getContext()
					.getSystemService(Context.KEYGUARD_SERVICE);

			// True while the keyguard restricts input, such as when the lock screen is showing.
			result = km.inKeyguardRestrictedInputMode();

			return result;
		}
	}

	/**
	 * Utils
	 */
	public static class Utils {
		/**
		 * getUTCEpoch
		 * 
		 * @return
		 */
		public static long getUTCEpoch() {
			// Whole seconds since the Unix epoch. The division truncates, so 1,999 ms gives 1.
			return System.currentTimeMillis() / 1000L;

		}

		/**
		 * getLocalEpoch
		 * 
		 * @return
		 */
		public static long getLocalEpoch() {
			Calendar calendar = Calendar.getInstance();
			// Calendar.getTimeInMillis is the same epoch count as System.currentTimeMillis, so
			// this equals getUTCEpoch whatever the time zone.
			return calendar.getTimeInMillis() / 1000;
		}

		/**
		 * getLocalDateTime
		 * 
		 * @return
		 */
		public static String getLocalDateTime() {

			// Formats now as "yyyy-MM-dd HH:mm" in the default zone. getUTCDateTime uses the same
			// pattern in UTC, so the two strings differ only by the zone offset.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault());
			sdf.setTimeZone(TimeZone.getDefault());
			Date currentLocalTime = new Date();

			return sdf.format(currentLocalTime);
		}

		/**
		 * getLocalDate
		 */
		public static String getLocalDate() {
			// The month is spelled out in the default locale's language, so the text changes with
			// the device language.
			SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy",
					Locale.getDefault());
			sdf.setTimeZone(TimeZone.getDefault());
			Date currentLocalTime = new Date();

			return sdf.format(currentLocalTime);
		}

		/**
		 * getUTCDateTime
		 * 
		 * @return
		 */
		public static String getUTCDateTime() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date currentLocalTime = new Date();

			return sdf.format(currentLocalTime);
		}

		/**
		 * getLocalDateTimeFromTimeInSeconds
		 * @param timeInSeconds in seconds
		 * @return
		 */
		public static String getLocalDateTimeFromTimeInSeconds(long timeInSeconds) {
			try {
				Calendar calendar = Calendar.getInstance();
				// Converts seconds to milliseconds, e.g. 90 becomes 90,000. The result is
				// formatted in the default time zone, since no zone is set on the formatter.
				calendar.setTimeInMillis(timeInSeconds * 1000);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
						Locale.getDefault());
				return sdf.format(calendar.getTime());
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		/**
		 * getLocalDateFromTimeInSeconds
		 * @param timeInSeconds in seconds
		 * @return
		 */
		public static String getLocalDateFromTimeInSeconds(long timeInSeconds) {
			try {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(timeInSeconds * 1000);
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy",
						Locale.getDefault());
				return sdf.format(calendar.getTime());
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * getRandomNumber
		 * 
		 * @return
		 */
		public static long getRandomNumber() {
			Random rnd = new Random();
			
			// The bound is the current epoch in seconds cut to an int. With a bound of 1,000,000,
			// for example, the result lies between 100,000 and 1,099,999.
			return 100000 + rnd.nextInt(Long.valueOf(getUTCEpoch()).intValue());
		}

		/**
		 * getTimeFromTimeString
		 * 
		 * @param timeInString
		 * @return calendar
		 */
		public static Calendar getTimeFromTimeString(String timeInString) {
			Calendar c = Calendar.getInstance();
			try {
				// Locale.US keeps the digits parsed as ASCII. Only hour and minute come from the
				// text; the other fields are the parser's defaults. On a parse error the calendar
				// keeps the current date and time.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
				Date date = sdf.parse(timeInString);
				c.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return c;
		}

		/**
		 * getCurrentTime
		 * 
		 * @return calendar current time
		 */
		public static Calendar getCurrentTime() {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			// Round-trips now through "HH:mm", so seconds and milliseconds become zero:
			// 14:37:52.311 turns into 14:37:00.000. Its date fields then match those of other
			// getTimeFromTimeString results, so the two can be compared.
			return getTimeFromTimeString(sdf.format(c.getTime()));
		}

		/**
		 * getTempToken
		 * 
		 * @return String
		 */
		public static String getTempToken() {
			String randomUUID = UUID.randomUUID().toString();
			// SimpleCipher.encrypt must return at least 11 characters, because substring(0, 11)
			// throws otherwise. The token is "temp" plus those 11 characters, 15 characters in
			// all.
			randomUUID = SimpleCipher.encrypt(randomUUID);

			return Device.TEMP_TOKEN_PREFIX + randomUUID.substring(0, 11);

		}
	}
}
