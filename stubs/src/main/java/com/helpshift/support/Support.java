/**
 * Stand-in for the Helpshift support SDK: it keeps the install state, the user identifier, the
 * last screen shown (with its metadata) and a count of unread replies from the support team.
 * Screens can only be shown after install; opening the conversation reads its replies.
 */
package com.helpshift.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public final class Support {
    private static boolean installed;
    private static String userIdentifier;
    private static String lastScreen;
    private static Map<String, String> lastMetadata;
    private static int unreadReplies;

    public static synchronized void install(Application application, String apiKey, String domain, String appId) {
        // The apiKey is ignored and install always succeeds. Helpshift uses the API key together
        // with the domain and app id to reach the support account.
        installed = true;
        System.out.println("[Helpshift] install domain=" + domain + " appId=" + appId);
    }

    public static void showFAQs(Activity activity) { show("FAQs", null); }
    public static void showConversation(Activity activity, Map<String, String> metadata) { show("Conversation", metadata); }

    private static synchronized void show(String screen, Map<String, String> metadata) {
        if (!installed) {
            System.out.println("[Helpshift] show" + screen + " ignored: not installed");
            return;
        }
        lastScreen = screen;
        lastMetadata = metadata == null ? null : new HashMap<>(metadata);
        if (screen.equals("Conversation")) unreadReplies = 0;
        System.out.println("[Helpshift] show" + screen + (metadata == null ? "" : " metadata=" + metadata));
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        System.out.println("[Helpshift] setUserIdentifier " + identifier);
    }

    /** success gets a Message, obj = Bundle with int "value" = unread replies; failure an empty one if not installed. */
    public static synchronized void getNotificationCount(Handler success, Handler failure) {
        if (!installed) {
            System.out.println("[Helpshift] getNotificationCount failed: not installed");
            if (failure != null) failure.sendEmptyMessage(0);
            return;
        }
        System.out.println("[Helpshift] getNotificationCount -> " + unreadReplies);
        if (success != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", unreadReplies);
            success.obtainMessage(0, bundle).sendToTarget();
        }
    }

    /** Test hook: the support team answered once more (one more unread reply). */
    public static synchronized void addReply() { unreadReplies++; }
    public static synchronized boolean isInstalled() { return installed; }

    /** Test hook: "FAQs", "Conversation", or null when nothing was shown. */
    public static synchronized String getLastScreen() { return lastScreen; }

    /** Test hook: the metadata of the last conversation shown (null for FAQs). */
    public static synchronized Map<String, String> getLastMetadata() {
        return lastMetadata == null ? null : new HashMap<>(lastMetadata);
    }

    public static synchronized String getUserIdentifier() { return userIdentifier; }
}
