/*
 * Checks how the game calls its SDK wrappers: helpshiftTrack, JPushUtil, appsFlyerTrack,
 * FlurryTrack, MatTrack, GcloudVoiceMessage and Chartboost. The tests read back the calls each SDK
 * class recorded and the tagged lines it printed. System.out is teed once for the class into a
 * buffer so printed text can be searched. Engine-side calls run on a joined worker thread, and
 * idling the main looper lets posted work run.
 */
package game;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.os.Looper.getMainLooper;
import static com.tools.sdk.GcloudVoice.GcloudVoiceMessage.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.helpshift.support.Support;
import com.spx.smas.smasManager;
import com.tools.routine.DataTools;
import com.tools.routine.DeviceInfo;
import com.tools.sdk.appsflyer.appsFlyerTrack;
import com.tools.sdk.flurry.FlurryTrack;
import com.tools.sdk.helpshift.helpshiftTrack;
import com.tools.sdk.jpush.JPushUtil;
import com.tools.sdk.mat.MatTrack;
import com.zaltalin.stormofwar.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	// what the stand-ins print (some keep nothing else)
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static {
		// Each byte goes to both the original console and out. out is static and keeps collecting
		// across tests, so tests that search it reset it first.
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				out.write(b);
			}
		}, true));
	}

	@Test
	public void helpshiftShowsScreensOnTheUiThreadAndCountsRepliesThroughTheHandler() throws Exception {
		Game.play();
		helpshiftTrack.InitHelpShift();
		assertTrue(Support.isInstalled());
		engine(() -> {
			helpshiftTrack.showHelpShift();
			helpshiftTrack.SetUserInHelpShift("hero");
		});
		// These calls only post to the UI thread, so no screen is shown until the main looper is
		// idled.
		assertNull(Support.getLastScreen());
		idle();
		assertEquals("FAQs", Support.getLastScreen());
		assertEquals("hero", Support.getUserIdentifier());
		engine(() -> helpshiftTrack.showHelpShiftContantUs(new String[] { "a", "b" }));
		idle();
		assertEquals("Conversation", Support.getLastScreen());
		// The string array becomes metadata keyed by each index as a string.
		assertEquals(Map.of("0", "a", "1", "b"), Support.getLastMetadata());
		Support.addReply();
		Support.addReply();
		// The count arrives through the activity's handler, hence the idle before newResponseCount
		// is read.
		engine(helpshiftTrack::GetHelpShiftNewResponseCount);
		idle();
		assertEquals(2, AppActivity.newResponseCount);
	}

	@Test
	public void jpushAppliesTheAliasAndRetriesATimeoutAfterAMinuteWithANetwork() throws Exception {
		Game.play();
		ShadowLooper main = shadowOf(getMainLooper());
		engine(() -> JPushUtil.setAlias("hero"));
		// setAlias goes through message 8008 on AppActivity.messageHandler, and the alias is
		// applied only when the main looper runs it.
		assertTrue(AppActivity.messageHandler.hasMessages(8008));
		main.idle();
		assertEquals("hero", JPushInterface.getAlias());

		// After error 6002 the alias stays unchanged for 59 seconds and is applied at the
		// 60-second mark.
		JPushInterface.failNextWith(6002);
		engine(() -> JPushUtil.setAlias("knight"));
		main.idle();
		assertEquals("hero", JPushInterface.getAlias());
		main.idleFor(Duration.ofSeconds(59));
		assertEquals("hero", JPushInterface.getAlias());
		main.idleFor(Duration.ofSeconds(1));
		assertEquals("knight", JPushInterface.getAlias());

		// Error 6012 is logged under JPushUtil with its code.
		JPushInterface.failNextWith(6012);
		engine(() -> JPushUtil.setAlias("mage"));
		main.idle();
		assertTrue(ShadowLog.getLogsForTag("JPushUtil").stream().anyMatch(l -> l.msg.equals("Failed with errorCode = 6012")));
		// With neither mobile nor wifi network, a 6002 failure queues no 8008 retry, so the alias
		// is still knight after 61 seconds.
		shadowOf(DeviceInfo.getConnectivityManager()).setNetworkInfo(TYPE_MOBILE, null);
		shadowOf(DeviceInfo.getConnectivityManager()).setNetworkInfo(TYPE_WIFI, null);
		JPushInterface.failNextWith(6002);
		engine(() -> JPushUtil.setAlias("mage"));
		main.idle();
		assertFalse(AppActivity.messageHandler.hasMessages(8008));
		main.idleFor(Duration.ofSeconds(61));
		assertEquals("knight", JPushInterface.getAlias());
	}

	@Test
	public void analyticsReachTheirTrackersWhileTheChannelEnablesThem() throws Exception {
		out.reset();
		Game.play();
		// AppsFlyer is not set up until the Channel metadata reads china; after relaunching, both
		// AppsFlyer and smas start.
		assertFalse(printed("[AppsFlyer] telephony id"));
		meta().putString("Channel", "china");
		Game.launch();
		assertTrue(printed("[AppsFlyer] telephony id") && printed("[smas] onCreate") && printed("[smas] onResume"));
		engine(() -> {
			appsFlyerTrack.setUserId("42");
			appsFlyerTrack.trackEvent("af_purchase", "price", "0.99");
			appsFlyerTrack.trackEvent("level_up", "level", "3");
		});
		List<String> af = AppsFlyerLib.getEvents();
		// af_purchase gets af_currency USD and its price as af_revenue, other events keep their
		// own key and value, and both carry the user id.
		assertEquals(List.of("af_purchase {af_currency=USD, af_revenue=0.99} user=42", "level_up {level=3} user=42"),
				af.subList(af.size() - 2, af.size()));

		int flurry = FlurryAgent.getEvents().size();
		engine(() -> {
			FlurryTrack.setEnabled(false);
			// setEnabled(false) drops an event. FlurryEnabled false in the metadata also drops
			// one, even after setEnabled(true).
			FlurryTrack.TrackEvent("off", "");
			FlurryTrack.setEnabled(true);
			FlurryTrack.TrackEvent("open", "");
			FlurryTrack.TrackEvent("battle", "won");
			meta().putBoolean("FlurryEnabled", false);
			FlurryTrack.TrackEvent("hidden", "");
		});
		List<String> logged = FlurryAgent.getEvents();
		assertEquals(List.of("open", "battle {param=won}"), logged.subList(flurry, logged.size()));

		smasManager smas = smasManager.getInstance();
		int tracked = smas.getEvents().size();
		Game.controller.pause();
		assertTrue(printed("[smas] onPause"));
		engine(() -> {
			MatTrack.SetUserUid("42");
			MatTrack.SetServerId("s1");
			MatTrack.TrackRegSucc("42");
			MatTrack.TrackLoginSucc("42");
			MatTrack.TrackPurchase(4.99, "o1");
			// Once AnalyticsEnabled is false, later MatTrack calls record no event and leave the
			// uid at 42.
			meta().putBoolean("AnalyticsEnabled", false);
			MatTrack.SetUserUid("43");
			MatTrack.TrackLoginSucc("43");
		});
		assertEquals(List.of("register uid=42 (user=42 server=s1)", "login uid=42 (user=42 server=s1)",
				"purchase price=4.99 order=o1 (user=42 server=s1)"), smas.getEvents().subList(tracked, smas.getEvents().size()));
		assertEquals("42", smas.getUserUid());
		Game.controller.stop();
		// smas gets onPause when the activity pauses, but nothing prints onStop.
		assertFalse(printed("[smas] onStop"));
	}

	@Test
	public void voiceMessagesNeedInitAndAnswerThroughPollOnTheGlThread() throws Exception {
		// Before InitGVoice every call fails.
		assertFalse(StartRecording("a.amr") || StopRecording() || UploadMessage() || DownloadMessage("f", "b.amr")
				|| StartPlayingRecord("a.amr"));
		Game.play();
		// the engine keeps its saves there (the first unzip removed the empty folder)
		new File(DataTools.internalDocsDir).mkdirs();
		InitGVoice("u1");
		SetMessageMode();
		// a second set-up would put the engine back in its first mode, where recording fails
		InitGVoice("u2");
		ApplyMessageKey();
		onGl("OnApplyGVoiceMessageKey()");

		File recording = new File(DataTools.internalDocsDir, "a.amr");
		assertTrue(StartRecording("a.amr"));
		// Robolectric's clock moves three seconds, which appears as length 3 in the upload result.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		assertTrue(StopRecording() && recording.isFile());
		assertTrue(UploadMessage());
		// The id is the last word before the closing parenthesis of the upload result, and it is
		// passed straight to the download.
		String id = onGl("OnUploadMessage(true, 3, ").replaceAll(".*, (\\w+)\\)", "$1");
		assertTrue(DownloadMessage(id, "b.amr"));
		onGl("OnDownloadGVoiceMsg(true, " + DataTools.internalDocsDir + "/b.amr)");
		assertTrue(StartPlayingRecord("b.amr"));
		onGl("OnFinishPlayingGVoiceRecord()");

		// With the recording deleted, upload still returns true but reports false with length 0
		// and an empty id.
		recording.delete();
		assertTrue(UploadMessage());
		onGl("OnUploadMessage(false, 0, )");
	}

	@Test
	public void chartboostFollowsTheLifecycleAndAnAdTakesTheBackKey() throws Exception {
		out.reset();
		Game.play();
		assertTrue(printed("[Chartboost] startWithAppId") && printed("[Chartboost] onCreate"));
		assertEquals("onResume", Chartboost.getLastLifecycleStep());
		// While an interstitial is showing, the first back press does not reach the engine as
		// callLuaPressBack; the second one does.
		Chartboost.showInterstitial("menu");
		Game.activity.onBackPressed();
		Game.frames(3);
		assertEquals(0, Engine.count("callLuaPressBack"));
		Game.activity.onBackPressed();
		Game.frames(3);
		assertEquals(1, Engine.count("callLuaPressBack"));

		Game.controller.pause();
		assertEquals("onPause", Chartboost.getLastLifecycleStep());
		Game.controller.stop();
		assertEquals("onStop", Chartboost.getLastLifecycleStep());
	}

	/** Polls as the engine does; the answer must reach it on the GL thread. */
	private static String onGl(String prefix) throws InterruptedException {
		engine(() -> Poll());
		assertTrue(Engine.await(prefix).startsWith("GLThread"));
		return Engine.calls().stream().filter(c -> c.startsWith(prefix)).findFirst().get();
	}

	private static void engine(Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static boolean printed(String text) {
		return out.toString().contains(text);
	}

	private static Bundle meta() {
		Application app = RuntimeEnvironment.getApplication();
		// Returns the package's metaData bundle from the mutable package info, so puts change what
		// the app reads afterwards.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}
}
