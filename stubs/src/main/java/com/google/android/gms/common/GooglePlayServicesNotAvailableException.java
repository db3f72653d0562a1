/** Stand-in for Google Play services' "not available" error. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services not available, code " + errorCode);
	}
}
