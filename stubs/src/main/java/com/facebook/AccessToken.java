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

	public static synchronized AccessToken a() {
		log("AccessToken.getCurrent " + (current == null ? "none" : "user " + current.userId));
		return current;
	}

	public static synchronized void a(AccessToken token) {
		current = token;
		log("AccessToken.setCurrent " + (token == null ? "none (signed out)" : "user " + token.userId));
	}

	/** Forgets the signed-in profile too. */
	public static void b() {
		Profile.a((Profile) null);
		log("AccessToken: profile forgotten");
	}

	public String j() {
		log("AccessToken.token for user " + userId);
		return token;
	}

	public String e() {
		log("AccessToken.userId " + userId);
		return userId;
	}

	private static void log(String line) {
		System.out.println("[Facebook] " + line);
	}
}
