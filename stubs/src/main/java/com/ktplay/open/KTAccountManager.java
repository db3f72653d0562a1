/**
 * Stand-in for the KTPlay account manager: game users log in by their game user id (each gets a
 * player id and a profile that is kept across logins) and can update their profile. Answers come
 * on the main looper.
 */
package com.ktplay.open;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class KTAccountManager {
    private static final Map<String, KTUser> profiles = new HashMap<>();
    private static KTUser currentUser;

    public interface KTGameUserLoginListener { void onLoginResult(boolean success, String playerID, KTUser user, KTError error); }
    public interface OnUpdateProfileListener { void onUpdateProfileResult(boolean success, KTUser user, KTError error); }

    public static synchronized boolean isLoggedIn() {
        System.out.println("[KTPlay] isLoggedIn -> " + (currentUser != null));
        return currentUser != null;
    }

    public static synchronized void logout() {
        System.out.println("[KTPlay] logout " + (currentUser == null ? null : currentUser.getUserId()));
        currentUser = null;
    }

    public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
        System.out.println("[KTPlay] loginWithGameUser " + gameUserId);
        post(() -> {
            KTUser user = null;
            KTError error = null;
            synchronized (KTAccountManager.class) {
                if (KTPlay.appKey == null) {
                    error = new KTError(1, "SDK not started");
                } else if (gameUserId == null || gameUserId.isEmpty()) {
                    error = new KTError(2, "Empty game user id");
                } else {
                    user = profiles.computeIfAbsent(gameUserId, k -> new KTUser("player-" + (profiles.size() + 1)));
                    currentUser = user;
                }
            }
            if (listener != null) {
                listener.onLoginResult(user != null, user == null ? null : user.getUserId(), user, error);
            }
        });
    }

    /** A null avatarUrl means no avatar. */
    public static void updateProfile(String nickname, String avatarUrl, final int gender,
            OnUpdateProfileListener listener) {
        System.out.println("[KTPlay] updateProfile " + nickname + " avatar=" + avatarUrl + " gender=" + gender);
        post(() -> {
            KTUser user;
            KTError error = null;
            synchronized (KTAccountManager.class) {
                user = currentUser;
                if (user == null) {
                    error = new KTError(3, "Not logged in");
                } else if (nickname == null || nickname.isEmpty()) {
                    error = new KTError(4, "Empty nickname");
                } else {
                    user.nickname = nickname;
                    user.avatarUrl = avatarUrl;
                    user.gender = gender;
                }
            }
            if (listener != null) listener.onUpdateProfileResult(error == null, user, error);
        });
    }

    /** Test hook: the logged-in user, or null. */
    public static synchronized KTUser getCurrentUser() { return currentUser; }
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
