/*
 * Publishes the application object in a static field as soon as it is created, so code without a
 * Context passed in can still reach one. It also sets up the support SDK when asked to.
 */
package com.zaltalin.stormofwar;

import android.app.Application;

import com.helpshift.support.Support;

/**
 * The application object named in the manifest; it is created before any activity.
 */
public class GameApplication extends Application {
	public static GameApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void initHelpshift() {
		Support.install(this, "YOUR_HELPSHIFT_API_KEY", "YOUR_HELPSHIFT_DOMAIN", "YOUR_HELPSHIFT_APP_ID");
	}
}
