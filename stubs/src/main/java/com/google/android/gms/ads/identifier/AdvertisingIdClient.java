/** Stand-in for Google Play services' advertising id: one random id kept for the install. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// There is no main-thread check here, whereas Google's client throws IllegalStateException
		// when called on the main thread.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (code != ConnectionResult.SUCCESS) {
			System.out.println("[PlayServices] getAdvertisingIdInfo: services unavailable, code " + code);
			throw new GooglePlayServicesNotAvailableException(code);
		}
		SharedPreferences prefs = context.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		System.out.println("[PlayServices] getAdvertisingIdInfo " + id);
		return new Info(id);
	}

	/**
	 * Has no isLimitAdTrackingEnabled(), unlike Google's Info.
	 */
	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
