/** Stand-in for the Facebook SDK login button: a click signs in a local user for this device. */
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {
	private static String userId;
	private List<String> readPermissions;
	private volatile FacebookCallback<LoginResult> callback;

	public LoginButton(Context context) {
		super(context);
		System.out.println("[Facebook] new LoginButton");
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
		System.out.println("[Facebook] LoginButton.setReadPermissions " + permissions);
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> cb) {
		callback = cb;
		System.out.println("[Facebook] LoginButton.registerCallback");
	}

	/** Signs the local user in; may be called off the UI thread. */
	@Override
	public boolean performClick() {
		String id;
		synchronized (LoginButton.class) {
			if (userId == null) {
				userId = String.valueOf(1000000000L + new SecureRandom().nextInt(Integer.MAX_VALUE));
			}
			id = userId;
		}
		System.out.println("[Facebook] LoginButton click: signing in user " + id + " with " + readPermissions);
		// Signs in at once with a random token and no login screen, whereas the Facebook button
		// opens the Facebook login flow.
		AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), id);
		Profile.setCurrentProfile(new Profile(id, "Player" + id.substring(id.length() - 4)));
		AccessToken.setCurrentAccessToken(token);
		FacebookCallback<LoginResult> cb = callback;
		if (cb != null) {
			new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(new LoginResult(token)));
		}
		return true;
	}
}
