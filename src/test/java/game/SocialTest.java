/*
 * Robolectric tests drive the game's Facebook, Google Play Games, KTPlay and portrait-upload
 * bridges the way the engine would: each bridge call runs on a fresh thread through engine, and
 * results are read back from the calls standin.Engine records, from library test hooks, and from
 * toasts, dialogs and started activities. The helpers at the bottom share static state. capture
 * and captured must be paired, because capture redirects System.out until captured restores it.
 * await and kt count recorded calls so a test can wait for the n-th one with a given prefix.
 */
package game;

import static com.tools.sdk.facebook.facebookActivity.*;
import static com.tools.sdk.googleplus.GooglePlusTrack.*;
import static game.Game.activity;
import static game.Game.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Engine.count;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;

import com.facebook.*;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.ktplay.open.*;
import com.tools.routine.CommonTools;
import com.tools.sdk.KTPlay.KTplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * Saved when the class loads, so captured can put the real console back after capture has
	 * replaced it.
	 */
	static final PrintStream OUT = System.out;
	/**
	 * Buffer of the latest capture; each capture call makes a new one, so captured returns only
	 * what was printed since then.
	 */
	static ByteArrayOutputStream printed;

	@Test
	public void facebookLoginShareSignOutEvents() throws Exception {
		Game.play();
		// Closes any session so the first login starts signed out and must produce the first
		// user-ID callback.
		FBcloseSession();
		engine(() -> loginFacebook(true, false));
		await("OnGetFacebookUserID", 1);
		var token = AccessToken.getCurrentAccessToken();
		var user = "OnGetFacebookUserID(" + token.getToken() + ", " + token.getUserId() + ", " + Profile.getCurrentProfile().getName() + ")";
		onGL(user);
		// A second login while signed in must report the identical user string again (the second
		// matching call) and keep the very same token object.
		engine(() -> loginFacebook(true, false));
		await(user, 2);
		assertSame(token, AccessToken.getCurrentAccessToken());

		Runnable share = () -> shareFacebook("t", "p", "i", "http://g/link", "Join");
		engine(share);
		onGL(await("OnShareFacebookSucc", 1));
		assertEquals("ShareLinkContent{http://g/link, \"Join\"}", "" + ShareDialog.getLastShared());
		// With an exception the next share fails and the program toasts the exception text; with
		// null the next share ends as cancelled, which toasts Cancel.
		ShareDialog.failNextShare(new FacebookException("offline"));
		engine(share);
		until(() -> ("" + ShadowToast.getTextOfLatestToast()).contains("offline"));
		ShareDialog.failNextShare(null);
		engine(share);
		until(() -> "Cancel".equals(ShadowToast.getTextOfLatestToast()));
		// Two frames give any late report time to arrive; the failure and the cancel must not add
		// a second success.
		Game.frames(2);
		assertEquals(1, count("OnShareFacebookSucc"));

		assertTrue(HasAvailableFacebookAccount());
		engine(() -> FBcloseSession());
		assertFalse(HasAvailableFacebookAccount());

		// Each helper logs one event: FBEventPurchasePeopleSum(2, gems) gives fb_mobile_purchase
		// with value 2.0 and content id gems. FBEventDefine with false logs quit without a value,
		// so the boolean decides whether the number is sent. FBEventPurchase(1.25) adds USD as
		// currency.
		engine(() -> {
			FBEventPurchasePeopleSum(2, "gems");
			FBEventLevelUp(7);
			FBEventPurchaseMoneySum(4.5f, "EUR", "gold");
			FBEventDefine("boss", true, 3, "map", "cave");
			FBEventDefine("quit", false, 3, "map", "sea");
			FBEventPurchase(1.25f);
		});
		// endsWith, because events logged earlier in the run come before these six.
		assertTrue(("" + AppEventsLogger.getLoggedEvents()).endsWith("fb_mobile_purchase value=2.0 params=Bundle[{fb_content_id=gems}], fb_mobile_level_achieved value=7.0, "
				+ "fb_mobile_spent_credits value=4.5 params=Bundle[{fb_currency=EUR, fb_content_id=gold}], "
				+ "boss value=3.0 params=Bundle[{map=cave}], quit params=Bundle[{map=sea}], "
				+ "fb_mobile_purchase value=1.25 params=Bundle[{fb_currency=USD}]]"));
	}

	@Test
	public void gamesSignInServicesSignOut() throws Exception {
		Game.play();
		// Login asks for GET_ACCOUNTS, and denying it must still sign in: the regex wants a
		// ten-digit id as the first field, a Player name with four digits, and the same id again
		// as the third field (\1).
		engine(() -> Login());
		answer(false);
		assertTrue(await("OnGetGooglePlusUserInfo", 1).matches(".*\\((\\d{10}), Player\\d{4}, \\1\\)"));
		onGL("OnGetGooglePlusUserInfo");

		// These calls return before the scores are stored, so the test waits for the board score
		// before checking all three.
		engine(() -> {
			CompleteAchievement("first");
			IncrementAchievement("steps", 3);
			UploadLeaderboardsScroe("board", 420);
		});
		until(() -> Games.Leaderboards.getScores().containsKey("board"));
		assertEquals("[first] {steps=3} {board=420}", Games.Achievements.getUnlocked() + " " + Games.Achievements.getSteps() + " " + Games.Leaderboards.getScores());
		// Each UI opens an activity for result with its own request code: 1053 for achievements,
		// 1052 for a leaderboard (carrying the board id), 1054 for the share text.
		engine(() -> OpenAchievementUI());
		started(1053);
		engine(() -> OpenLeaderboardsUI("board"));
		assertEquals("board", started(1052).getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		engine(() -> GooglePlusShare("Come", "http://g/x"));
		assertEquals("Come", started(1054).getStringExtra(Intent.EXTRA_TEXT));

		capture();
		// SwitchAccount must print signOut before disconnect; (?s) lets .* run across lines. The
		// next answer then serves the permission request of the new sign-in.
		engine(() -> SwitchAccount());
		assertTrue(captured().matches("(?s).*signOut.*disconnect.*"));
		answer(true);
		assertTrue(await("OnGetGooglePlusUserInfo", 2).matches(".*\\(player(\\d{4})@example\\.com, Player\\1, \\d{6}\\1\\)"));
		engine(() -> Logout());

		// The next connect fails with a result that carries a resolution intent, which the program
		// starts with request code 1051. When that returns OK, both achievements made while
		// disconnected must still be unlocked.
		GoogleApiClient.failNextConnect(new ConnectionResult(4, new Intent("resolve")));
		engine(() -> {
			CompleteAchievement("second");
			CompleteAchievement("fourth");
		});
		assertEquals("resolve", started(1051).getAction());
		host().callOnActivityResult(1051, Activity.RESULT_OK, null);
		until(() -> Games.Achievements.getUnlocked().containsAll(java.util.List.of("second", "fourth")));

		engine(() -> Logout());
		// A failed connect without a resolution intent ends in a dialog instead of a started
		// activity.
		GoogleApiClient.failNextConnect(new ConnectionResult(7, null));
		engine(() -> CompleteAchievement("third"));
		until(() -> ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void ktplayShowLoginPause() throws Exception {
		Game.play();
		capture();
		// Before KTPlay is started, pause and resume must print no KTPlay lifecycle lines.
		Game.controller.pause().resume();
		assertFalse(captured().contains("[KTPlay] on"));
		// An empty first argument still logs in with callback code 0. With no gateway meta-data
		// set, the key in use is enAppId.
		kt(() -> KTplay.login("", "Ann", "", 0), 0);
		assertEquals(KTplay.enAppId, KTPlay.getAppKey());
		// Clearing started makes the next call start KTPlay again, so the gateway value cn, set
		// just after, makes it pick appId.
		KTplay.started = false;
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("GameGateway", "cn");
		kt(() -> KTplay.show("", "Ann", "", 0), 0);
		assertEquals(KTplay.appId, KTPlay.getAppKey());
		kt(() -> KTplay.show("g1", "", "", 0), 0);
		kt(() -> KTplay.login("g2", "", "", 0), 0);
		// Only the call with a nickname, an avatar and last argument 1 answers 1. The profile then
		// reads gender 2, and after logout a show with 0 reads gender 1, so the test expects one
		// more than the argument.
		kt(() -> KTplay.login("g2", "Bob", "http://a/b.png", 1), 1);
		assertEquals("Bob http://a/b.png 2", profile());
		assertFalse(KTPlay.isShowing());
		engine(KTplay::logout);
		// After logout, show answers 1, keeps an empty avatar as null and leaves the KTPlay view
		// showing.
		kt(() -> KTplay.show("g3", "Cy", "", 0), 1);
		assertEquals("Cy null 1", profile());
		assertTrue(KTPlay.isShowing());
		onGL("KTplay.callback(1)");
		capture();
		// Now that KTPlay is started, pause and resume must forward onPause and then onResume, in
		// that order.
		Game.controller.pause().resume();
		assertTrue(captured().matches("(?s).*KTPlay\\] onPause.*KTPlay\\] onResume.*"));
	}

	@Test
	public void photoUpload() throws Exception {
		Game.play();
		// A 16 by 16 bitmap of one colour; its JPEG at quality 90 gives the byte count that both
		// uploads are expected to have.
		var photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff336699);
		var jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The PNG copy in the app's files folder is what the gallery answer points to.
		try (var out = activity.openFileOutput("p.png", 0)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The camera answer carries the bitmap as the data extra and the gallery answer a file
		// URI. Both must upload the same JPEG size, so count(upload) is 2.
		assertEquals("android.media.action.IMAGE_CAPTURE", choose("Take Photo", new Intent().putExtra("data", photo)).getAction());
		assertEquals("image/*", choose("Choose from Gallery", new Intent().setData(Uri.fromFile(activity.getFileStreamPath("p.png")))).getType());
		var upload = "UploadCustomizedPortrait(" + jpeg.size() + " bytes)";
		assertEquals(2, count(upload));
		onGL(upload);

		// Tapping Cancel closes the picker.
		open().performClick();
		assertNull(view("Cancel"));
		((View) open().getParent().getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, -5, 0));
		assertNull(view("Cancel"));
		assertEquals(2, host().getNextStartedActivityForResult().requestCode); // the storage permission
	}

	/**
	 * Opens the picker, taps the button and checks that the picker closed. It then answers the
	 * activity the program started with RESULT_OK and the given data, and waits two frames for the
	 * upload to reach the engine. Returns the intent the program sent.
	 */
	static Intent choose(String button, Intent result) throws Exception {
		open();
		view(button).performClick();
		assertNull(view(button));
		var asked = host().getNextStartedActivityForResult();
		host().callOnActivityResult(asked.requestCode, Activity.RESULT_OK, result);
		Game.frames(2);
		return asked.intent;
	}

	/**
	 * Calls OpenUploadPic off the test thread and waits until a view with the text Cancel exists
	 * in some window, which marks the picker as open.
	 */
	static View open() throws Exception {
		engine(() -> CommonTools.OpenUploadPic());
		until(() -> view("Cancel") != null);
		return view("Cancel");
	}

	/**
	 * Collects views from every window's root whose text contains label, ignoring case, and
	 * returns the first one or null. Callers read null as the picker being gone.
	 */
	static View view(String label) {
		var found = new java.util.ArrayList<View>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Waits until a new permission request replaces the one seen before, compared by reference, so
	 * a first request after null also counts. Checks that it is request code 1 for GET_ACCOUNTS,
	 * then grants or denies it through Game.answer.
	 */
	static void answer(boolean allow) throws Exception {
		var before = host().getLastRequestedPermission();
		until(() -> host().getLastRequestedPermission() != before);
		var asked = host().getLastRequestedPermission();
		assertEquals("1 android.permission.GET_ACCOUNTS", asked.requestCode + " " + asked.requestedPermissions[0]);
		Game.answer(1, asked.requestedPermissions[0], allow);
	}

	/**
	 * Waits until the next queued activity for result has this request code, then removes it from
	 * the queue and returns its intent, so a later call sees the following one.
	 */
	static Intent started(int requestCode) throws Exception {
		until(() -> host().peekNextStartedActivityForResult().requestCode == requestCode);
		return host().getNextStartedActivityForResult().intent;
	}

	/**
	 * Counts KTplay.callback calls first, so it waits for the one this call adds (number n) and
	 * checks that it carries code.
	 */
	static void kt(Runnable call, int code) throws Exception {
		int n = count("KTplay.callback") + 1;
		engine(call);
		assertEquals("KTplay.callback(" + code + ")", await("KTplay.callback", n));
	}

	/**
	 * Joins the current KTPlay user's nickname, avatar URL and gender into one string, so one
	 * assert can check all three.
	 */
	static String profile() {
		var u = KTAccountManager.getCurrentUser();
		return u.getNickname() + " " + u.getAvatarUrl() + " " + u.getGender();
	}

	/**
	 * Waits until at least n recorded calls start with prefix, then returns the latest of them.
	 * reduce keeps the last element, and get cannot fail because at least n calls match.
	 */
	static String await(String prefix, int n) throws Exception {
		until(() -> count(prefix) >= n);
		return Engine.calls().stream().filter(c -> c.startsWith(prefix)).reduce((a, b) -> b).get();
	}

	/**
	 * Asserts that the entry standin.Engine returns for prefix begins with GLThread, the recorded
	 * thread name, meaning the program posted that call to the GL thread.
	 */
	static void onGL(String prefix) throws Exception {
		assertTrue(Engine.await(prefix).startsWith("GLThread"));
	}

	static ShadowActivity host() {
		return shadowOf(activity);
	}

	/**
	 * Runs the bridge call on a new thread and joins it, so the code under test runs off the
	 * test's own thread, as it would when called from the engine. Work it posts elsewhere still
	 * has to be waited for.
	 */
	static void engine(Runnable call) throws Exception {
		Thread t = new Thread(call);
		t.start();
		t.join();
	}

	/**
	 * Everything printed goes to the buffer until captured is called.
	 */
	static void capture() {
		System.setOut(new PrintStream(printed = new ByteArrayOutputStream(), true));
	}

	static String captured() {
		System.setOut(OUT);
		return "" + printed;
	}
}
