/** Stand-in for the Chartboost ads SDK: keeps the app id and lifecycle step; a shown ad takes the back key. */
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {
	private static String appId;
	private static String lastStep;
	private static String adShowing;

	/**
	 * The signature is ignored and nothing is contacted, whereas the Chartboost SDK uses it to
	 * authenticate the app with its servers.
	 */
	public static synchronized void startWithAppId(Activity activity, String id, String signature) {
		appId = id;
		log("startWithAppId " + id + " in " + activity);
	}

	public static void onCreate(Activity activity) { step("onCreate", activity); }
	public static void onResume(Activity activity) { step("onResume", activity); }
	public static void onPause(Activity activity) { step("onPause", activity); }
	public static void onStop(Activity activity) { step("onStop", activity); }
	public static void onDestroy(Activity activity) { step("onDestroy", activity); }

	private static synchronized void step(String name, Activity activity) {
		lastStep = name;
		log(name + " " + activity);
	}

	/** Back key: closes a showing ad and returns true, else false. */
	public static synchronized boolean onBackPressed() {
		boolean took = adShowing != null;
		log("onBackPressed " + (took ? "closed ad at " + adShowing : "no ad"));
		adShowing = null;
		return took;
	}

	/** Test hook: shows an interstitial at the location (only once started). */
	public static synchronized void showInterstitial(String location) {
		adShowing = appId == null ? null : location;
		log("showInterstitial " + location + (appId == null ? " ignored: not started" : " for app " + appId));
	}

	/** Test hook: the last lifecycle step, e.g. "onResume". */
	public static synchronized String getLastLifecycleStep() {
		return lastStep;
	}

	private static void log(String line) {
		System.out.println("[Chartboost] " + line);
	}
}
