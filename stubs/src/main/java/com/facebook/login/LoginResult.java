/** Stand-in for the Facebook SDK login result: holds the new access token. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	/**
	 * There is no getter here, unlike Facebook's class, which has getAccessToken().
	 */
	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
