/*
 * Reads build-channel flags from the application's manifest meta-data through
 * GameApplication.instance, so it works only once the application object's onCreate has run. The
 * channel checks compare the "Channel" string exactly, including case. The boolean flags read
 * false when their key is missing.
 */
package com.zaltalin.stormofwar;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Channel settings from the application's meta-data in the manifest. The bundle is read on every
 * call, so a changed value takes effect at once.
 */
public class ChannelConfig {

	/** The meta-data value as text, or null when the key is absent. */
	public static String getMetaData(String key) {
		Object value = metaData().get(key);
		return (value != null) ? value.toString() : null;
	}

	public static boolean isGooglePlayChannel() {
		return "googleplay".equals(getMetaData("Channel"));
	}

	public static boolean isChinaChannel() {
		return "china".equals(getMetaData("Channel"));
	}

	public static boolean isAmazonChannel() {
		return "amazon".equals(getMetaData("Channel"));
	}

	public static boolean isPushEnabled() {
		return metaData().getBoolean("PushEnabled");
	}

	public static boolean isAnalyticsEnabled() {
		return metaData().getBoolean("AnalyticsEnabled");
	}

	public static boolean isFlurryEnabled() {
		return metaData().getBoolean("FlurryEnabled");
	}

	private static Bundle metaData() {
		try {
			return GameApplication.instance.getPackageManager().getApplicationInfo(
					GameApplication.instance.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty bundle, so every check then answers false or null.
			return new Bundle();
		}
	}
}
