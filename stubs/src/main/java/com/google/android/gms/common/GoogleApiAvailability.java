/** Stand-in for Google Play services' availability check: available unless a test sets another code. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
	private static volatile int availability = ConnectionResult.SUCCESS;

	public static GoogleApiAvailability getInstance() {
		log("GoogleApiAvailability.getInstance");
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		log("isGooglePlayServicesAvailable " + availability);
		// Ignores the context and returns the set code, whereas Google's check inspects the
		// installed Play services.
		return availability;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		log("getErrorDialog code " + errorCode + " request " + requestCode);
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are unavailable (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/** Test hook: the code isGooglePlayServicesAvailable reports from now on. */
	public static void setAvailability(int code) {
		availability = code;
	}

	private static void log(String line) {
		System.out.println("[PlayServices] " + line);
	}
}
