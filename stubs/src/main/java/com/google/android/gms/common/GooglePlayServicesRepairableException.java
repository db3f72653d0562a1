/** Stand-in for Google Play services' "repairable" error (never thrown by the stand-ins). */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
