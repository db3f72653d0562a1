/** Stand-in for the Facebook SDK profile: the signed-in user's id and name. */
package com.facebook;

public class Profile {
	private static Profile current;
	private final String id;
	private final String name;

	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static synchronized Profile getCurrentProfile() {
		System.out.println("[Facebook] Profile.getCurrent " + (current == null ? "none" : current.id));
		return current;
	}

	/** Sets the current profile (null forgets it); used by the login stand-in. */
	public static synchronized void setCurrentProfile(Profile profile) {
		current = profile;
	}

	public String getName() {
		System.out.println("[Facebook] Profile.name " + name);
		return name;
	}
}
