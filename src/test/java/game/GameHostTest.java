/*
 * Robolectric tests of how AppActivity hosts the engine: startup with the storage permission and
 * the data unpack, the GL thread and its surface, input, lifecycle, dialogs and sensors. Each test
 * starts with Game.launch, start or play, depending on how far startup must get. The engine's side
 * is checked through Engine's call log: calls are matched by their text, and Engine.await returns
 * the name of the thread a call ran on.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tools.input.TextInput;
import com.tools.openGL.GL2JNILib;
import com.tools.routine.CommonTools;
import com.tools.routine.DataTools;
import com.tools.routine.DeviceInfo;
import com.tools.video.SoundEngine;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {
	@Test
	public void theGlThreadRunsTheEnginesViewWithTheExtraContextsItAskedFor() throws Exception {
		Game.start();
		// Set before the surface exists; the engine must never see it reset to 0 once the GL
		// thread starts.
		GL2JNILib.setNumExtraContext(2);
		Game.surface();
		String gl = Engine.await("step");
		assertTrue(gl.startsWith("GLThread"));
		assertEquals(gl, Engine.await("stateChanged(true)"));
		assertEquals(gl, Engine.await("resize(720, 1280)"));
		List<String> calls = Engine.calls();
		// getViewSettings() must come before the first stateChanged(true).
		assertTrue(calls.indexOf("getViewSettings()") < calls.indexOf("stateChanged(true)"));
		assertEquals(0, Engine.count("setNumExtraContext(0)"));
		// With two extra contexts, 2 and -1 are accepted and 3 is refused.
		assertTrue(GL2JNILib.setCurrentContext(2));
		assertTrue(GL2JNILib.setCurrentContext(-1));
		assertFalse(GL2JNILib.setCurrentContext(3));
	}

	@Test
	public void touchesReachTheEngineAndMovesOnlyAfterTravellingFarEnough() throws Exception {
		AppActivity activity = Game.play();
		// The move threshold in pixels is 20 times the width scale.
		int near = (int) (20 * DeviceInfo.getWidthScale());
		touch(activity, MotionEvent.ACTION_DOWN, 10);
		// A move exactly near away is not sent; one pixel further is, so the engine sees a single
		// move.
		touch(activity, MotionEvent.ACTION_MOVE, 10 + near);
		touch(activity, MotionEvent.ACTION_MOVE, 11 + near);
		touch(activity, MotionEvent.ACTION_UP, 11 + near);
		List<String> touches = new ArrayList<String>();
		for (String call : Engine.calls()) {
			if (call.startsWith("touchEvent")) {
				touches.add(call);
			}
		}
		int x = 11 + near;
		// The engine's codes are 1 for down, 2 for move and 0 for up, and the up keeps the last x.
		assertEquals(List.of("touchEvent(1, 10, 50, 100)", "touchEvent(2, " + x + ", 50, 100)", "touchEvent(0, " + x + ", 50, 100)"), touches);
	}

	@Test
	public void aSecondLaunchStartsWithoutUnpackingAfterTheFirstCopiedTheUpdateData() throws Exception {
		AppActivity first = Game.launch();
		Game.until(() -> shadowOf(first).getLastRequestedPermission() != null);
		// An update file placed in the external docs folder before storage is allowed is expected
		// to be copied to the internal docs folder once it is allowed.
		File update = new File(DataTools.externalDocsDir, "UD.gec");
		update.getParentFile().mkdirs();
		Files.write(update.toPath(), new byte[] { 1, 2, 3 });
		Game.allowStorage();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(DataTools.internalDocsDir, "UD.gec").toPath()));

		// launch resets Engine's log, so the single init() counted here belongs to the second
		// launch, which neither asks for storage again nor waits for it.
		AppActivity second = Game.launch();
		assertEquals(1, Engine.count("init()"));
		assertNull(shadowOf(second).getLastRequestedPermission());
		assertTrue(DataTools.getPrefs().getBoolean("KEY_HAS_UNZIP_DATA", false));
	}

	@Test
	public void aFailedUnpackShowsDialogFourWhoseOkEndsTheGame() throws Exception {
		// A plain file where the examplestudio folder must go makes the unpack fail.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "examplestudio").createNewFile();
		AppActivity activity = Game.launch();
		Game.until(() -> activity.getString(R.string.dialog_msg_unzip_failed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_msg_unzip_failed), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.until(activity::isFinishing);
		// The engine is never initialised after a failed unpack.
		assertEquals(0, Engine.count("init()"));
	}

	@Test
	public void aRefusedPermissionIsAskedAgainAndDecliningTheRationaleStillStarts() throws Exception {
		AppActivity activity = Game.launch();
		Game.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
		Object asked = shadowOf(activity).getLastRequestedPermission();
		// With a rationale to show, the first refusal brings a dialog whose positive button asks
		// again, which shows up as a new requested-permission object.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Game.STORAGE, true);
		Game.answer(2, Game.STORAGE, false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.until(() -> shadowOf(activity).getLastRequestedPermission() != asked);

		// A second refusal shows the storage rationale, and declining it still starts the game
		// without the permission.
		Game.answer(2, Game.STORAGE, false);
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.storage_perimission), shadowOf(rationale).getMessage());
		assertEquals(0, Engine.count("init()"));
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.until(() -> Engine.count("init()") == 1);
	}

	@Test
	public void aPermissionRefusedForGoodStartsTheGameWithoutAskingAgain() throws Exception {
		AppActivity activity = Game.launch();
		Game.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
		Object asked = shadowOf(activity).getLastRequestedPermission();
		// Without a rationale the refusal counts as final: the game starts and no new request is
		// made.
		Game.answer(2, Game.STORAGE, false);
		Game.until(() -> Engine.count("init()") == 1);
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void aCrashOnAnyThreadReachesTheSystemHandler() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Installed before play, so any handler the game sets up must still pass the crash on to
		// this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		Game.play();
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		assertEquals("boom", crashes.get(0).getMessage());
	}

	@Test
	public void pauseSilencesAndTellsLuaAndResumeRestores() throws Exception {
		Game.play();
		SoundEngine.setEffectsVolume(0.8f);
		GL2JNILib.enableAccelerometer(true, 60);
		SensorManager sensors = (SensorManager) Game.activity.getSystemService(Context.SENSOR_SERVICE);
		// The two listeners are the activity itself and the one enableAccelerometer added; pause
		// removes only the second.
		assertEquals(2, shadowOf(sensors).getListeners().size());
		Game.controller.pause();
		// Pause sets the effects volume to 0, and resume brings back the 0.8 set above.
		assertEquals(0f, SoundEngine.getEffectsVolume(), 0);
		assertTrue(Engine.await("callLuaOnPause").startsWith("GLThread"));
		assertEquals(List.of(Game.activity), shadowOf(sensors).getListeners());
		Game.controller.resume();
		assertEquals(0.8f, SoundEngine.getEffectsVolume(), 0);
		assertTrue(Engine.await("callLuaOnResume").startsWith("GLThread"));
		assertEquals(2, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void destroyReleasesTheGameAndTheEngineGetsEachRelease() throws Exception {
		Game.play();
		Handler handler = AppActivity.messageHandler;
		Game.controller.pause().stop().destroy();
		AppActivity.messageHandler = handler;
		// Every listed part must report its release to the engine.
		for (String part : new String[] { "CommonTools", "CustomHttpConnection", "NetTools", "TextInput",
				"NotificationHelper", "MovieEngine", "SoundEngine", "GEStoreUtils" }) {
			Engine.await(part + ".releaseJNI");
		}
		assertNull(AppActivity.instance);
		// The teardown ends by killing the process, which the shadow records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backBecomesOneLuaCallOnTheNextFrameAlsoWhileTyping() throws Exception {
		AppActivity activity = Game.play();
		activity.onBackPressed();
		Engine.await("callLuaPressBack");
		// While text is being edited, the back key is caught before the IME, and both its down and
		// up are consumed.
		TextInput._isEditing = true;
		assertTrue(activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.getGameLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		TextInput._isEditing = false;
		// Down and up together make a single call, so the second press brings the count to 2, and
		// three more frames add none.
		Game.until(() -> Engine.count("callLuaPressBack") == 2);
		Game.frames(3);
		assertEquals(2, Engine.count("callLuaPressBack"));
	}

	@Test
	public void dialogsShowTheirTextsAndLearnMoreOpensTheHelpPageOfTheLocale() throws Exception {
		AppActivity activity = Game.start();
		// Dialog ids 1 to 7 show these texts in this order.
		int[] messages = { R.string.dialog_msg_exit_game, R.string.dialog_msg_need_mount_sd, R.string.dialog_msg_sd_space_not_enough,
				R.string.dialog_msg_unzip_failed, R.string.dialog_msg_cannot_connect, R.string.dialog_msg_billing_not_supported,
				R.string.dialog_msg_payment_purchased };
		Locale.setDefault(Locale.FRENCH);
		for (int id = 1; id <= 7; id++) {
			activity.showDialog(id);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(messages[id - 1]), shadowOf(dialog).getMessage());
			// Locale.FRENCH has no country, yet the expected help link uses hl=fr-fr; Locale.US
			// gives en-us.
			if (id == 5) {
				assertEquals("https://support.google.com/googleplay/?hl=fr-fr", learnMore(dialog));
				// Switched after dialog 5, so dialog 6 is built under the US locale.
				Locale.setDefault(Locale.US);
			} else if (id == 6) {
				assertEquals("https://support.google.com/googleplay/?hl=en-us", learnMore(dialog));
			}
		}
	}

	@Test
	public void readingsReachTheEngineScaledAndAShakeIsSentOnceUntilItRan() throws Exception {
		Game.play();
		SensorManager sensors = (SensorManager) Game.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		GL2JNILib.enableAccelerometer(true, 60);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.81f, 0f, -4.905f }).build());
		// The last engine call holds the reading; everything but digits, signs, dots, commas and
		// spaces is stripped, and the rest is split into numbers.
		String[] values = Engine.calls().get(Engine.calls().size() - 1).replaceAll("[^-0-9., ]", "").split(", ");
		// Readings are divided by -9.81: 9.81 gives -1 and -4.905 gives 0.5.
		assertEquals(-1f, Float.parseFloat(values[0]), 1e-4);
		assertEquals(0.5f, Float.parseFloat(values[2]), 1e-4);
		// Two strong readings in a row produce one ShakeScreen on the GL thread; after two frames,
		// a new strong reading gives a second one.
		for (int i = 0; i < 2; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 18f, 0f }).build());
		}
		assertTrue(Engine.await("ShakeScreen").startsWith("GLThread"));
		Game.frames(2);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { -18f, 0f, 0f }).build());
		Game.until(() -> Engine.count("ShakeScreen") == 2);

		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Two enables followed by one disable release the lock, so repeated enables don't stack.
		CommonTools.Gelib_DisableIdleTimer(true);
		CommonTools.Gelib_DisableIdleTimer(true);
		Game.until(lock::isHeld);
		CommonTools.Gelib_DisableIdleTimer(false);
		Game.until(() -> !lock.isHeld());
	}

	/**
	 * The negative button of dialogs 5 and 6 starts a view intent, and its URL is returned.
	 */
	private static String learnMore(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.until(() -> shadowOf(Game.activity).peekNextStartedActivity() != null);
		return shadowOf(Game.activity).getNextStartedActivity().getDataString();
	}

	/**
	 * A one-pointer event at (x, 50), sent straight to the game view.
	 */
	private static void touch(AppActivity activity, int action, int x) {
		activity.gameScene.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50, 0));
	}
}
