/**
 * Stand-in for the SMAS marketing-attribution tracker: it keeps the current user and server ids
 * and records every tracked event as a readable line instead of sending it.
 */
package com.spx.smas;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class smasManager {
    private static final smasManager instance = new smasManager();
    private final List<String> events = new ArrayList<>();
    private String userUid;
    private String serverUid;

    public static smasManager getInstance() { return instance; }
    public void onCreate(Activity activity) { System.out.println("[smas] onCreate " + activity); }
    public void onResume() { System.out.println("[smas] onResume"); }
    public void onPause() { System.out.println("[smas] onPause"); }
    public void onStop() { System.out.println("[smas] onStop"); }

    public synchronized void setUserUid(String uid) {
        userUid = uid;
        System.out.println("[smas] setUserUid " + uid);
    }

    public synchronized void setServerUid(String serverUid) {
        this.serverUid = serverUid;
        System.out.println("[smas] setServerUid " + serverUid);
    }

    public synchronized void trackRegSucess(String uid) { record("register uid=" + uid); }
    public synchronized void trackLoginSucess(String uid) { record("login uid=" + uid); }

    public synchronized void trackPurchaseSucess(double price, String orderUid) {
        record("purchase price=" + price + " order=" + orderUid);
    }

    private void record(String event) {
        String line = event + " (user=" + userUid + " server=" + serverUid + ")";
        events.add(line);
        System.out.println("[smas] track " + line);
    }

    /** Test hook: the tracked events, oldest first, e.g. "login uid=42 (user=42 server=s1)". */
    public synchronized List<String> getEvents() { return new ArrayList<>(events); }

    /** Test hook: the current user uid. */
    public synchronized String getUserUid() { return userUid; }
}
