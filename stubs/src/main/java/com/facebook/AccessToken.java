/** Stand-in for the Facebook SDK access token: a token string and user id, plus the current one. */
package com.facebook;

public class AccessToken {
	private static AccessToken current;
	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		log("AccessToken.getCurrent " + (current == null ? "none" : "user " + current.userId));
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken token) {
		// Kept only in memory, whereas the Facebook SDK also caches the current token across app
		// restarts.
		current = token;
		log("AccessToken.setCurrent " + (token == null ? "none (signed out)" : "user " + token.userId));
	}

	/** Forgets the signed-in profile too. */
	public static void b() {
		Profile.setCurrentProfile(null);
		log("AccessToken: profile forgotten");
	}

	public String getToken() {
		log("AccessToken.token for user " + userId);
		return token;
	}

	public String getUserId() {
		log("AccessToken.userId " + userId);
		return userId;
	}

	private static void log(String line) {
		System.out.println("[Facebook] " + line);
	}
}
