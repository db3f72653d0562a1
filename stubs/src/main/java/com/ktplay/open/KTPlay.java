/**
 * Stand-in for the KTPlay community SDK entry point: it keeps the started app key, the activity
 * status listener and whether the community window is showing. Listener calls come on the main looper.
 */
package com.ktplay.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class KTPlay {
    static volatile String appKey;
    private static volatile OnActivityStatusChangedListener listener;
    private static volatile boolean showing;

    public interface OnActivityStatusChangedListener { void onActivityChanged(boolean visible); }

    public static void startWithAppKey(Activity activity, String key, String secret) {
        appKey = key;
        System.out.println("[KTPlay] startWithAppKey " + key);
    }

    public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener l) {
        listener = l;
        System.out.println("[KTPlay] setOnActivityStatusChangedListener");
    }

    public static void onResume(Activity activity) { System.out.println("[KTPlay] onResume"); }
    public static void onPause(Activity activity) { System.out.println("[KTPlay] onPause"); }

    /** Shows the community window; needs a started SDK. */
    public static void show() {
        if (appKey == null) {
            System.out.println("[KTPlay] show ignored: SDK not started");
            return;
        }
        System.out.println("[KTPlay] show community");
        showing = true;
        final OnActivityStatusChangedListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onActivityChanged(true));
    }

    /** Test hook: the app key the SDK was started with, or null. */
    public static String getAppKey() { return appKey; }
    public static boolean isShowing() { return showing; }
}
