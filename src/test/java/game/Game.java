/*
 * Drives AppActivity through Robolectric for the tests and keeps the current controller and
 * activity in static fields that the tests read. launch builds the activity, start also answers
 * the storage request, and play also gives the game view its surface, so each step builds on the
 * one before. until is how tests wait: it keeps running the main looper while the game's own
 * threads work, so the work those threads post to the UI thread can happen.
 */
package game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import com.tools.input.TextInput;
import com.tools.openGL.EglSurfaceView;
import com.tools.routine.DataTools;
import com.zaltalin.stormofwar.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.Engine;

/** Plays the host's part for the tests: the device, its window system and the player. */
public final class Game {
	/**
	 * The permission start grants; allowStorage answers it with request code 2.
	 */
	public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	public static ActivityController<AppActivity> controller;
	public static AppActivity activity;

	/** Builds AppActivity through create/start/resume, with a fresh engine log. */
	public static AppActivity launch() throws Exception {
		// Engine's call log starts empty on each launch, so counts such as init() cover this
		// launch only.
		Engine.reset();
		TextInput.editText = null;
		// DataTools computes its folders once per process; each test has its own app folders.
		if (AppActivity.instance != null) {
			// Runs only when an activity has existed before in this process; the stored paths are
			// then moved under the current test's folders.
			rebase("internalDataDir", RuntimeEnvironment.getApplication().getFilesDir());
			rebase("internalDocsDir", RuntimeEnvironment.getApplication().getFilesDir());
			rebase("externalDataDir", Environment.getExternalStorageDirectory());
			rebase("externalDocsDir", Environment.getExternalStorageDirectory());
		}
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the activity is built, so the sensor manager already offers an
		// accelerometer when the game registers its listeners.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		return activity = controller.get();
	}

	/** Launches, waits for the game data and the storage question, and answers Allow. */
	public static AppActivity start() throws Exception {
		launch();
		until(() -> shadowOf(activity).getLastRequestedPermission() != null);
		allowStorage();
		return activity;
	}

	/** Starts the game and gives its view a 720 x 1280 surface; returns after the first frame. */
	public static AppActivity play() throws Exception {
		start();
		surface();
		return activity;
	}

	/** The window system's part: creates and sizes the game view's surface. */
	public static void surface() throws InterruptedException {
		EglSurfaceView scene = activity.gameScene;
		scene.surfaceCreated(scene.getHolder());
		// RGBA_8888 at 720 x 1280, which the engine sees as resize(720, 1280).
		scene.surfaceChanged(scene.getHolder(), PixelFormat.RGBA_8888, 720, 1280);
		Engine.await("step");
	}

	public static void allowStorage() {
		answer(2, STORAGE, true);
	}

	/** The player's answer to a permission request, delivered the way the system does. */
	public static void answer(int requestCode, String permission, boolean allow) {
		// Granting first makes later permission checks agree with the result delivered below.
		if (allow) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		}
		// These extras and the "@android:requestPermissions:" tag are what the platform turns into
		// onRequestPermissionsResult instead of onActivityResult.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permission })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms, and each pass runs all due main-looper tasks before testing the
		// condition.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		// One more check after the deadline; if it still fails, the test fails with "timed out".
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the engine has stepped n more frames. */
	public static void frames(int n) throws InterruptedException {
		// The target is fixed before waiting: with 5 steps so far and n = 2, it waits for 7.
		int target = Engine.count("step") + n;
		until(() -> Engine.count("step") >= target);
	}

	/**
	 * Keeps the stored path from /examplestudio on and puts it under base, so
	 * /old/files/examplestudio/data becomes <base>/examplestudio/data. The path must contain
	 * /examplestudio, or substring throws.
	 */
	private static void rebase(String name, File base) throws Exception {
		Field field = DataTools.class.getField(name);
		String path = (String) field.get(null);
		field.set(null, base.getAbsolutePath() + path.substring(path.indexOf("/examplestudio")));
	}
}
