/*
 * Handles Google Play games sign-in errors. resolveConnectionFailure starts the system resolution
 * flow when the result offers one and falls back to an alert otherwise. showActivityResultError
 * always shows the alert with the given message.
 */
package com.tools.sdk.googleplus;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/** Error handling for the Google Play games sign-in. */
public class BaseGameUtils {

	/**
	 * Starts the result's resolution and returns true when it has one; otherwise shows the message
	 * and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackMessage) {
		if (result.hasResolution()) {
			// The outcome of the resolution comes back to the activity's onActivityResult with
			// this requestCode.
			result.startResolutionForResult(activity, requestCode);
			return true;
		}
		showError(activity, fallbackMessage);
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int resultCode, String message) {
		showError(activity, message);
	}

	private static void showError(Activity activity, String message) {
		// A plain dialog whose single OK button only closes it.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).create().show();
	}
}
