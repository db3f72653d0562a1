/*
 * Gathers build, identifier, memory, screen, locale, app-version and storage-path details once
 * into a single static instance, which the static getters then serve to the rest of the app. init
 * builds that instance from AppActivity.instance, and the constructor runs the collectors in a
 * fixed sequence. Every collector also reads AppActivity.instance, so it must be set before init.
 * On the Google Play channel the advertising ID and push token are fetched on background threads,
 * so those fields can still be empty just after init returns. Most getters dereference instance
 * without a check, so init must run first, and they fail after release until init runs again.
 */
package com.tools.routine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.ChannelConfig;
import com.zaltalin.stormofwar.R;
import com.tools.network.NetTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 启动时收集一次设备、应用和路径信息
 * 
 */
public class  DeviceInfo {

	/**
	 * Set by init and cleared by release; every instance getter reads through it.
	 */
	private static DeviceInfo instance = null;
	/**
	 * Static rather than per-instance, so a token set by setPushToken or by the Firebase thread
	 * survives release and a later init.
	 */
	private static String pushToken = "";

	private ActivityManager activityManager = null;
	private ConnectivityManager connectivityManager = null;

	private int screenWidth;
	private int screenHeight;

	/**
	 * collectScreenInfo overwrites these with 750 x 1334 before any scale is computed.
	 */
	private float designWidth = 640;
	private float designHeight = 960;
	private String osVersion = "";
	private String deviceModel = "";
	private long cpuMaxFreq = 0;
	private String macAddress = "";
	private String udid = "";
	private String androidId = "";
	private String imei = "";
	private String advertisingId = "";
	private String telephonyDeviceId = "";
	private long totalMemory = 0;
	private int heapSizePerApp = 0;
	private long availableMemory = 0;
	private long memoryThreshold = 0;
	private float heightScale = 1;
	private float widthScale = 1;

	private String language = null;
	private String country = null;
	private String timeZone = null;

	private String packageName = "";
	private String versionName = "";
	private int versionCode = 0;
	private String appName = "";
	private String documentsPath = null;
	private String appDataPath = null;
	private String homePath = null;
	private String tempPath = null;

	public static void init()
	{
		instance = new DeviceInfo(AppActivity.instance);
	}

	/**
	 * Only the two system services come from activity; the collectors read AppActivity.instance
	 * instead.
	 */
	public DeviceInfo(Activity activity) {
		activityManager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);

		connectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		initAll();
	}

	private void initAll() {
		loadBuildInfo();
		collectMemoryInfo();
		collectScreenInfo();
		collectLocaleInfo();
		collectAppInfo();
		initPaths();
	}

	private void loadBuildInfo() {
		// Produces strings such as "9_SDK_28"; deviceModel joins brand, model and product with
		// underscores in the same way.
		osVersion = String.format("%s_SDK_%d", android.os.Build.VERSION.RELEASE,
				android.os.Build.VERSION.SDK_INT);
		deviceModel = String.format("%s_%s_%s", android.os.Build.BRAND,
				android.os.Build.MODEL, android.os.Build.PRODUCT);

		cpuMaxFreq = readCpuMaxFreq();
		udid = readUdid();
		// Only one branch fills the identifiers. Google Play builds get the advertising ID and
		// push token, while others read the Android ID, device ID, MAC and telephony ID directly.
		// Any exception here is printed, and the remaining fields keep their defaults.
		try {
			if (ChannelConfig.isGooglePlayChannel()) {
				fetchAdvertisingId();
				fetchPushToken();
			} else {
				androidId = readAndroidId();
				imei = readDeviceId();
				macAddress = readMacAddress();
				telephonyDeviceId = readTelephonyDeviceId();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		LogTools.logWarning("DeviceInfo",
				String.format("osVersion: %s", osVersion));
		LogTools.logWarning("DeviceInfo",
				String.format("deviceVersion: %s", deviceModel));
		LogTools.logWarning("DeviceInfo",
				String.format("CPU max frequence: %d", cpuMaxFreq));
		LogTools.logWarning("DeviceInfo",
				String.format("Mac Address: %s", macAddress));
		LogTools.logWarning("DeviceInfo",
				String.format("UDID: %s", udid));

		LogTools.logWarning("DeviceInfo",
				String.format("CPU_ABI: %s", android.os.Build.CPU_ABI));
		LogTools.logWarning("DeviceInfo",
				String.format("CPU_ABI2: %s", android.os.Build.CPU_ABI2));

	}

	/**
	 * Parses only the first line of /proc/meminfo and returns kilobytes. For "MemTotal:  3854844
	 * kB", the text after the colon is trimmed to "3854844 kB" and cut before " kB", giving
	 * 3854844. An IOException is logged and yields 0.
	 */
	private long readTotalMemory() {

		long totalInKB = 0;
		try {
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader br = new BufferedReader(fr, 2048);
			String firstLine = br.readLine();
			firstLine = firstLine.substring(firstLine.indexOf(":") + 1)
					.trim();
			totalInKB = Long.valueOf(firstLine.substring(0,
					firstLine.indexOf(" kB")));
			br.close();
		} catch (IOException ex) {
			LogTools.logException("DeviceInfo", ex);
		}

		return totalInKB;
	}

	/**
	 * Runs cat on cpu0's cpuinfo_max_freq and parses the collected output as a long after
	 * trimming. Returns 0 when the command throws an IOException, prints nothing, or its output
	 * cannot be parsed.
	 */
	private long readCpuMaxFreq() {
		long freq = 0;
		String result = "";
		try {

			String[] args = {
					"/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[24];
			try {
				while (in.read(re) != -1) {

					result = result + new String(re);
				}
			} finally {
				// Closing the stream and destroying the process in finally ends the child process
				// even if a read throws.
				in.close();
				process.destroy();
			}
		} catch (IOException ex) {

			LogTools.logException("DeviceInfo", ex);
			result = "";
		}

		if (result.equals("")) {
			freq = 0;
		} else {
			try {
				freq = Long.valueOf(result.trim());
			} catch (Exception e) {
				LogTools.logException("DeviceInfo", e);
				freq = 0;
			}
		}

		return freq;
	}

	/**
	 * Returns "" rather than null when there is no Wi-Fi connection info or it carries no MAC, and
	 * logs which of the two was null.
	 */
	private String readMacAddress() {

		WifiManager wifiMgr = (WifiManager) AppActivity.instance
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
			return wifiInfo.getMacAddress();
		}

		else {

			LogTools.logTrace("DeviceInfo", String.format(
					"wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s",
					wifiInfo == null, wifiInfo == null || wifiInfo.getMacAddress() == null));

			return "";
		}

	}

	/**
	 * Hashes the Android ID concatenated with the build serial through NetTools.md5Encode. The
	 * serial is read by reflection only above FROYO. If the lookup throws, the serial stays "", so
	 * the hash then covers the Android ID alone.
	 */
	private String readUdid() {
		String androidID = Settings.Secure.getString(AppActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		LogTools.logTrace("DeviceInfo", String.format("AndroidID: %s", androidID));
		
		String serial = "";

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			try {

				serial = android.os.Build.class.getField("SERIAL")
						.get(null).toString();

				LogTools.logTrace("DeviceInfo", "Serial: " + serial);

			} catch (Exception exception) {
				// 失败

				LogTools.logException("DeviceInfo", exception);
			}
		}

		return NetTools.md5Encode(androidID + serial);
	}

	private String readAndroidId() {
		return Settings.Secure.getString(AppActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Maps a null or refused device ID to "", so imei is never null from this path.
	 */
	private String readDeviceId() {
		TelephonyManager tm = (TelephonyManager) AppActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId;
		try {
			deviceId = tm.getDeviceId();
		} catch (SecurityException e) {
			deviceId = null;
		}

		if (null == deviceId) {
			deviceId = "";
		}

		return deviceId;

	}
	
	/**
	 * The token is fetched on its own thread and written to the static pushToken whenever the call
	 * returns; getPushToken gives "" until then.
	 */
	private void fetchPushToken() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				pushToken = FirebaseInstanceId.getInstance().getToken();
			}
		}).start();
	}

	public static void setPushToken(String token) {
		pushToken = token;
	}

	/**
	 * Runs on a new thread. A non-null info sets advertisingId. A null info or any exception
	 * instead fills androidId, imei, macAddress and telephonyDeviceId, as the non-Google-Play
	 * branch does. On this channel, however, telephonyDeviceId stays "" because
	 * readTelephonyDeviceId skips Google Play builds.
	 */
	private void fetchAdvertisingId() {
		new Thread(new Runnable() {
			@Override
			public void run() {

	            com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = null;

	            try {

	            	adInfo =com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.instance.getApplicationContext());

					if(adInfo != null)
					{
						advertisingId = adInfo.getId();
					}
					else
					{
		                androidId = readAndroidId();
		                imei = readDeviceId();
		                macAddress = readMacAddress();
		                telephonyDeviceId = readTelephonyDeviceId();
					}

				} catch (IOException e) {
					androidId = readAndroidId();
					imei = readDeviceId();
					macAddress = readMacAddress();
					telephonyDeviceId = readTelephonyDeviceId();
					e.printStackTrace();
				} catch (IllegalStateException e) {
					androidId = readAndroidId();
					imei = readDeviceId();
					macAddress = readMacAddress();
					telephonyDeviceId = readTelephonyDeviceId();
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					androidId = readAndroidId();
					imei = readDeviceId();
					macAddress = readMacAddress();
					telephonyDeviceId = readTelephonyDeviceId();
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					androidId = readAndroidId();
					imei = readDeviceId();
					macAddress = readMacAddress();
					telephonyDeviceId = readTelephonyDeviceId();
					e.printStackTrace();
				} catch (Exception e) {
					androidId = readAndroidId();
					imei = readDeviceId();
					macAddress = readMacAddress();
					telephonyDeviceId = readTelephonyDeviceId();
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Queries the telephony service only off the Google Play channel, and returns "" otherwise or
	 * on any exception. Unlike readDeviceId, it passes through whatever getDeviceId returns
	 * without mapping null.
	 */
	private String readTelephonyDeviceId() {
		if (!ChannelConfig.isGooglePlayChannel()) {
			try {
				TelephonyManager tManager = (TelephonyManager) AppActivity.instance
						.getSystemService(Context.TELEPHONY_SERVICE);
				return tManager.getDeviceId();
			} catch (Exception e) {
				System.out.print(e);
			}
		}

		return "";
	}

	private void collectMemoryInfo() {

		// readTotalMemory returns kilobytes, so multiplying by 1024 stores bytes; for example,
		// 3854844 kB becomes 3947360256 bytes.
		totalMemory = readTotalMemory() * 1024;
		// getMemoryClass gives the per-app heap limit in megabytes, matching the MB label logged
		// below.
		heapSizePerApp = activityManager.getMemoryClass();

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		availableMemory = memoryInfo.availMem;
		memoryThreshold = memoryInfo.threshold;

		LogTools.logWarning("DeviceInfo",
				String.format("Total memory: %s", DataTools.formatSize(totalMemory)));

		LogTools.logWarning("DeviceInfo", String.format("Heapsize per app: %dMB", heapSizePerApp));
		LogTools.logWarning("DeviceInfo",
				String.format("Current available memory: %s", DataTools.formatSize(availableMemory)));
		LogTools.logWarning("DeviceInfo",
				String.format("Threshold of available memory: %s", DataTools.formatSize(memoryThreshold)));
		LogTools.logWarning("DeviceInfo",
				"Is current state low memory: " + memoryInfo.lowMemory);

	}

	private void collectScreenInfo() {
		Display display = AppActivity.instance.getWindowManager()
				.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		designWidth = 750;
		designHeight = 1334;

		// designWidth is a float, so the division is floating point. A 1080 x 1920 screen gives
		// 1080 / 750 = 1.44 and 1920 / 1334 ≈ 1.439.
		widthScale = screenWidth / designWidth;
		heightScale = screenHeight / designHeight;

		LogTools.logWarning("DeviceInfo", String.format(
				"Screen size: %d x %d, widthScale: %f, heightScale: %f",
				screenWidth, screenHeight, widthScale, heightScale));

	}

	private void collectLocaleInfo() {
		language = DataTools.getDefaultLanguage();
		country = Locale.getDefault().getCountry();
		timeZone = TimeZone.getDefault().getID();

		LogTools.logWarning("DeviceInfo", "Language: " + language);
		LogTools.logWarning("DeviceInfo", "Country: " + country);
		LogTools.logWarning("DeviceInfo", "TimeZone: " + timeZone);
	}

	private void collectAppInfo() {
		appName = AppActivity.instance.getString(R.string.app_name);
		packageName = AppActivity.instance.getPackageName();
		PackageManager pm = AppActivity.instance.getPackageManager();
		try {
			// On NameNotFoundException, versionName stays "" and versionCode stays 0, and the log
			// shows those defaults.
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogTools.logException("DeviceInfo", e);
		}

		LogTools.logWarning("DeviceInfo", String.format("VersionName: %s, versionCode: %d", versionName, versionCode));
	}

	private void initPaths() {

        homePath = AppActivity.instance.getFilesDir().getAbsolutePath();
        tempPath = AppActivity.instance.getCacheDir().getAbsolutePath();
        // Both the app data and documents folders live under the internal files directory; mkdirs
        // creates any missing intermediate folders.
        appDataPath = homePath + "/examplestudio/aow/en/AppOriginalData";
        documentsPath = homePath + "/examplestudio/aow/en/Documents";

        ensureDirectory(appDataPath);
        ensureDirectory(documentsPath);

		// homePath and tempPath come from getFilesDir and getCacheDir; calling mkdirs on them
		// leaves existing directories as they are.
		ensureDirectory(homePath);
		ensureDirectory(tempPath);

		LogTools.logDebug(
				"DeviceInfo",
				String.format(
						"appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s",
						appDataPath, documentsPath, homePath, tempPath));

	}

	/**
	 * Exceptions from mkdirs are logged and swallowed, so path setup continues with the remaining
	 * directories.
	 */
	private void ensureDirectory(String path) {
		try {
			new File(path).mkdirs();
		} catch (Exception e) {
			LogTools.logException("DeviceInfo", e);
		}
	}

	public static String getDocumentsPath() {
		return instance.documentsPath;
	}
	
	public static String getAppDataPath() {
		return instance.appDataPath;
	}

	public static float getWidthScale() {
		return instance.widthScale;
	}

	public static float getHeightScale() {
		return instance.heightScale;
	}

	/**
	 * Unlike most getters, this one and getScreenHeight return 0 instead of failing when init has
	 * not run or release has cleared the instance.
	 */
	public static int getScreenWidth() {
		return null != instance ? instance.screenWidth : 0;
	}

	public static int getScreenHeight() {
		return null != instance ? instance.screenHeight : 0;
	}

	public static String getLanguage() {
		return instance.language;
	}

	public static String getCountry() {
		return instance.country;
	}

	public static String getTimeZone() {
		return instance.timeZone;
	}

	public static String getOsVersion() {
		return instance.osVersion;
	}

	public static String getDeviceModel() {
		return instance.deviceModel;
	}

	public static String getMacAddress() {
		return instance.macAddress;
	}
	
	public static String getUdid() {
		return instance.udid;
	}
	
	public static String getAndroidId() {
		return instance.androidId;
	}
	
	public static String getImei() {
		return instance.imei;
	}
	
	public static String getAdvertisingId() {
		return instance.advertisingId;
	}
	
	public static String getTelephonyDeviceId() {
		return instance.telephonyDeviceId;
	}
	
	public static String getPushToken() {
		return pushToken;
	}

	public static String getAppName() {
		return instance.appName;
	}

	public static String getPackageName() {
		return instance.packageName;
	}

	public static String getVersionName() {
		return instance.versionName;
	}

	
	/**
	 * Returns the service captured in the constructor from the activity passed in.
	 */
	public static ConnectivityManager getConnectivityManager() {
		return instance.connectivityManager;
	}
	
	/**
	 * Clears the activity manager and the instance but not pushToken; instance getters fail until
	 * init is called again.
	 */
	public static void release() {
		if (null != instance) {
			instance.activityManager = null;
			instance = null;
		}
	}
}
