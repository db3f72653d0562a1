/** Stand-in for the Flurry analytics agent: it keeps the logged events instead of sending them. */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final List<String> events = new ArrayList<>();

    public static synchronized void logEvent(String eventName) {
        // Kept in memory only, whereas the Flurry agent sends events to its servers.
        events.add(eventName);
        System.out.println("[Flurry] logEvent " + eventName);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        String line = eventName + " " + (parameters == null ? "{}" : parameters);
        events.add(line);
        System.out.println("[Flurry] logEvent " + line);
    }

    /** Test hook: the logged events, oldest first: "name" or "name {param=value}". */
    public static synchronized List<String> getEvents() { return new ArrayList<>(events); }
}
