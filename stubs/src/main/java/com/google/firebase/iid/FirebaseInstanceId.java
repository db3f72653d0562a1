/** Stand-in for Firebase instance id: a push token made once per install and kept. */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private String token;

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/** The push token; kept in the app's preferences when an application is running. */
	public synchronized String getToken() {
		Application app = ActivityThread.currentApplication();
		SharedPreferences prefs = app == null ? null : app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
		if (token == null && prefs != null) {
			token = prefs.getString("token", null);
		}
		// The token is made at once, so this stub never returns null. Firebase's getToken() can
		// return null until the token has been fetched.
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			if (prefs != null) {
				prefs.edit().putString("token", token).commit();
			}
		}
		System.out.println("[Firebase] instance id token " + token);
		return token;
	}
}
