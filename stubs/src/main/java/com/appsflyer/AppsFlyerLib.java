/**
 * Stand-in for the AppsFlyer attribution tracker: it keeps the device
 * ids, the dev key, the customer user id and the tracked events instead of sending them.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private final List<String> events = new ArrayList<>();
    private String telephonyId;
    private String androidId;
    private String devKey;
    private String customerUserId;

    /** The tracker instance. */
    public static AppsFlyerLib getInstance() { return instance; }

    /** Sets the device's telephony id. */
    public synchronized void setImeiData(String imei) {
        telephonyId = imei;
        System.out.println("[AppsFlyer] telephony id " + imei);
    }

    /** Sets the Android id. */
    public synchronized void setAndroidIdData(String id) {
        androidId = id;
        System.out.println("[AppsFlyer] android id " + id);
    }

    /** Starts tracking the application with the dev key. */
    public synchronized void startTracking(Application application, String key) {
        devKey = key;
        System.out.println("[AppsFlyer] start tracking devKey=" + key + " telephonyId=" + telephonyId
                + " androidId=" + androidId);
    }

    /** Sets the customer user id. */
    public synchronized void setCustomerUserId(String userId) {
        customerUserId = userId;
        System.out.println("[AppsFlyer] customer user id " + userId);
    }

    /** Tracks an in-app event. */
    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> values) {
        String line = eventName + " " + (values == null ? "{}" : values) + " user=" + customerUserId
                + (devKey == null ? " (before start)" : "");
        // Events are only kept in memory and printed, whereas the AppsFlyer SDK sends them to its
        // servers.
        events.add(line);
        System.out.println("[AppsFlyer] event " + line);
    }

    /** Test hook: the tracked events, oldest first, e.g. "af_purchase {af_currency=USD, af_revenue=0.99} user=42". */
    public static List<String> getEvents() {
        synchronized (instance) {
            return new ArrayList<>(instance.events);
        }
    }
}
