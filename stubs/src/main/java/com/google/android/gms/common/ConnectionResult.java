/** Stand-in for Google Play services' connection result: an error code and an optional resolution intent. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	private final int errorCode;
	private final Intent resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		System.out.println("[PlayServices] hasResolution " + (resolution != null) + " for code " + errorCode);
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) {
		System.out.println("[PlayServices] startResolutionForResult " + resolution + " request " + requestCode);
		if (resolution != null) {
			// Starts a plain Intent, whereas Google's class sends a PendingIntent and may throw
			// SendIntentException.
			activity.startActivityForResult(resolution, requestCode);
		}
	}

	@Override
	public String toString() {
		return "ConnectionResult{code=" + errorCode + ", resolution=" + resolution + "}";
	}
}
