/*
 * Checks local notifications. The engine queues messages through NotificationHelper from its own
 * thread. Leaving the activity, by pause then stop, starts NotificationService with the queued
 * texts and times as intent extras; coming back stops it. The service posts each message when it
 * is due. The BUILD and COMBAT switches decide whether anything is sent or shown: with both off
 * nothing is, and with either on the queue goes out.
 */
package game;

import static android.app.Notification.FLAG_AUTO_CANCEL;
import static android.app.Service.START_FLAG_REDELIVERY;
import static android.app.Service.START_NOT_STICKY;
import static android.app.Service.START_REDELIVER_INTENT;
import static com.tools.localnotification.NotificationHelper.addLocalPush;
import static com.tools.localnotification.NotificationHelper.cancelAllLocalPush;
import static com.tools.localnotification.NotificationHelper.setLocalPushSwitch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tools.localnotification.NotificationService;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Runs job on a fresh thread and joins it, so the helper is called off the main thread.
	 */
	private static void engine(Runnable job) throws Exception {
		Thread t = new Thread(job);
		t.start();
		t.join();
	}

	/**
	 * Leaves the activity and returns the next service start recorded, or null when none was.
	 */
	private static Intent leave() {
		Game.controller.pause().stop();
		return app().getNextStartedService();
	}

	private static void back() {
		Game.controller.restart().resume();
	}

	private static void screenOff() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pairs NOTIFICATION_CONTENTS with NOTIFICATION_TIMES by index; a repeated text would keep its
	 * last time.
	 */
	private static Map<String, Long> queued(Intent in) {
		Map<String, Long> map = new HashMap<>();
		String[] texts = in.getStringArrayExtra("NOTIFICATION_CONTENTS");
		for (int i = 0; i < texts.length; i++) {
			map.put(texts[i], in.getLongArrayExtra("NOTIFICATION_TIMES")[i]);
		}
		return map;
	}

	/**
	 * Creates the service with the intent and requires onStartCommand, called with start id 1, to
	 * return expected.
	 */
	private static NotificationService run(Intent in, int flags, int expected) {
		NotificationService s = Robolectric.buildService(NotificationService.class, in).create().get();
		assertEquals(expected, s.onStartCommand(in, flags, 1));
		return s;
	}

	@Test
	public void queueKeepsOneTimePerMessageAndNeedsASwitchOn() throws Exception {
		Game.start();
		engine(() -> {
			// Adding build twice keeps only the later time, 5.
			addLocalPush("build", 1);
			addLocalPush("build", 5);
			addLocalPush("fight", 9);
		});
		assertEquals(Map.of("build", 5L, "fight", 9L), queued(leave()));

		back();
		// After cancelAllLocalPush the queue is empty, so leaving starts no service.
		engine(() -> cancelAllLocalPush());
		assertNull(leave());

		back();
		engine(() -> {
			addLocalPush("x", 3);
			setLocalPushSwitch("BUILD", false);
			// With both switches off, leaving starts nothing even though x is still queued.
			// Turning either switch back on sends it again.
			setLocalPushSwitch("COMBAT", false);
		});
		assertNull(leave());

		back();
		engine(() -> setLocalPushSwitch("COMBAT", true));
		assertEquals(Map.of("x", 3L), queued(leave()));

		back();
		engine(() -> {
			setLocalPushSwitch("COMBAT", false);
			setLocalPushSwitch("BUILD", true);
		});
		assertEquals(Map.of("x", 3L), queued(leave()));
	}

	@Test
	public void leavingStartsTheServiceOnceAndResumeStopsIt() throws Exception {
		Game.start();
		engine(() -> addLocalPush("build", 1));
		// A notification already shown before leaving is cleared on return, as size 0 below shows.
		manager().notify(7, new Notification());
		assertEquals(NotificationService.class.getName(), leave().getComponent().getClassName());
		// While the player is away, a screen-off broadcast starts no second service.
		screenOff();
		assertNull(app().getNextStartedService());

		back();
		assertEquals(NotificationService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(manager()).size());
		// Back in the game, screen off starts the service with the same queue, and the leave that
		// follows starts none.
		screenOff();
		assertEquals(Map.of("build", 1L), queued(app().getNextStartedService()));
		assertNull(leave());
	}

	@Test
	public void serviceShowsEachMessageAtItsTimeThenStops() throws Exception {
		Game.start();
		long soon = System.currentTimeMillis() + 4000;
		engine(() -> {
			addLocalPush("past", 1000);
			addLocalPush("soon", soon);
		});
		// The due message is listed first; it must not stop the service before the later one.
		Intent in = leave().putExtra("NOTIFICATION_CONTENTS", new String[] {"past", "soon"})
				.putExtra("NOTIFICATION_TIMES", new long[] {1000, soon});
		// The extras are overwritten so the due message comes first. START_REDELIVER_INTENT asks
		// for the intent to be redelivered if the service is killed.
		NotificationService s = run(in, 0, START_REDELIVER_INTENT);
		ShadowNotificationManager shown = shadowOf(manager());
		String[] texts = in.getStringArrayExtra("NOTIFICATION_CONTENTS");
		Game.until(() -> shown.size() > 0);
		// Ids start at 200 in list order. The past message shows at once with when 1000, while 201
		// waits for soon.
		assertNull(shown.getNotification(201));
		assertEquals(1000L, shown.getNotification(200).when);
		assertFalse(shadowOf(s).isStoppedBySelf());

		// The service stops itself only after the second message, once the clock has passed soon.
		Game.until(() -> shown.size() == 2 && shadowOf(s).isStoppedBySelf());
		assertTrue(System.currentTimeMillis() >= soon);
		for (int i = 0; i < 2; i++) {
			Notification n = shown.getNotification(200 + i);
			assertEquals(Game.activity.getString(R.string.local_notification_title),
					n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[i], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// Each notification cancels itself on tap and opens AppActivity.
			assertEquals(FLAG_AUTO_CANCEL, n.flags & FLAG_AUTO_CANCEL);
			assertTrue(shadowOf(n.contentIntent).isActivityIntent());
			assertEquals(AppActivity.class.getName(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void redeliveredStartRechecksTheSwitches() throws Exception {
		Game.start();
		engine(() -> addLocalPush("past", 1000));
		Intent in = leave();
		engine(() -> {
			setLocalPushSwitch("BUILD", false);
			setLocalPushSwitch("COMBAT", false);
		});
		// A redelivered start reads the switches again: with both off, onStartCommand returns
		// START_NOT_STICKY and the service stops itself.
		assertTrue(shadowOf(run(in, START_FLAG_REDELIVERY, START_NOT_STICKY)).isStoppedBySelf());

		engine(() -> setLocalPushSwitch("COMBAT", true));
		// messageHandler is put back after destroy, so the redelivered start runs with the
		// activity gone but the handler in place.
		Handler handler = AppActivity.messageHandler;
		Game.controller.destroy();
		AppActivity.messageHandler = handler;
		run(in, START_FLAG_REDELIVERY, START_REDELIVER_INTENT);
		// With COMBAT on, the redelivered past message is shown once.
		Game.until(() -> shadowOf(manager()).size() == 1);
	}
}
