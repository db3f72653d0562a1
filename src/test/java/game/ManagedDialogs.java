/*
 * Redirects Activity.showDialog(int, Bundle) in this shadow to the framework's own method through
 * a reflector, so ShadowActivity's version of that call is bypassed.
 */
package game;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix, registered in robolectric.properties: Robolectric's showDialog asks only
 * onCreateDialog(int), while a device asks onCreateDialog(int, Bundle), which the game overrides;
 * this lets the framework's own showDialog run.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls the real Activity code rather than this shadow, so the call does not loop
		// back into this method.
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
