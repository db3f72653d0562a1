/*
 * Robolectric tests of the engine-facing static calls in CommonTools and CustomHttpConnection,
 * made after Game has started the activity. They check the values the engine reads back and the
 * intents, views and dialogs the device is told to show. Device state is set through shadows
 * (device, pkg, net) before the game starts, because the game collects device facts while
 * starting. Calls the engine makes from its render thread are run there through onGl, which waits
 * for the call and then runs the main looper, so any UI work it posted is done before the asserts.
 */
package game;

import static android.content.Context.*;
import static android.content.Intent.*;
import static com.tools.network.CustomHttpConnection.openURL;
import static com.tools.routine.CommonTools.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.net.wifi.*;
import android.os.*;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.RelativeLayout.LayoutParams;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tools.routine.*;
import com.zaltalin.stormofwar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.util.*;

import standin.Engine;

/**
 * The 750 x 1334 dp xhdpi screen these tests run on fixes the scaled values expected below, such
 * as the webview margins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w750dp-h1334dp-xhdpi")
public class BridgeTest {
	@Test
	public void facts() throws Exception {
		Context app = getApplication();
		// The MAC and IMEI are left empty; brand, model and product set below are joined with
		// underscores in Gelib_SysDeviceVersion.
		device("a1d", "", "");
		ShadowBuild.setBrand("Acme");
		ShadowBuild.setModel("X1");
		ShadowBuild.setProduct("xp");
		Locale.setDefault(Locale.CANADA_FRENCH);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		pkg().versionName = "2.5";
		Game.play();
		// MD5 of "a1d" + serial "unknown"
		assertEquals(String.join("|", "2C2CD42D9497DCD2515E467C43FAE5E0", "2.5", "Asia/Tokyo", app.getString(R.string.app_name), "fr", "CA",
				app.getPackageName(), "Acme_X1_xp", Build.VERSION.RELEASE + "_SDK_" + Build.VERSION.SDK_INT),
				String.join("|", getUDID(), Gelib_GetAppVersion(), Gelib_SysTimeZone(), Gelib_SysAPPName(), Gelib_SysLanguage(),
						Gelib_SysCountry(), Gelib_AppBundleIdentifier(), Gelib_SysDeviceVersion(), Gelib_SysOSVersion()));
		// The advertising ID and the push token arrive asynchronously, so the looper is run until
		// both are filled.
		Game.until(() -> !getGoogleADID().isEmpty() && !getDeviceToken().isEmpty());
		// Expects getGoogleADID to be the ID kept in the gms_advertising_id preferences,
		// getDeviceToken to be the Firebase token, and getSDKUseID to be empty while an
		// advertising ID exists.
		assertEquals(app.getSharedPreferences("gms_advertising_id", 0).getString("id", null) + FirebaseInstanceId.getInstance().getToken(),
				getGoogleADID() + getDeviceToken() + getSDKUseID());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(264);
		SetFrameInterval(2);
		// getByteLength gives 4 for "añb", a UTF-8 count: a and b take 1 byte each and ñ takes 2.
		// With a frame interval of 2, the expected maximum is 30.
		assertEquals("12 4 30", getDragPixes() + " " + getByteLength("añb") + " " + GetMaxFPS());
		// Status 2 is BATTERY_STATUS_CHARGING and 3 is BATTERY_STATUS_DISCHARGING; idling delivers
		// the sticky broadcast before IsChargingBattery is read.
		for (int s = 2; s < 4; s++) {
			app.sendStickyBroadcast(new Intent(ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, s));
			idle();
			assertEquals(s == BatteryManager.BATTERY_STATUS_CHARGING, IsChargingBattery());
		}
		// pkg() returns the package manager's mutable PackageInfo, so meta-data added here is seen
		// by GetValueFromPlist. A missing key comes back as null and prints as "null".
		pkg().applicationInfo.metaData.putString("GameGateway", "gw2");
		assertEquals("gw2 null", GetValueFromPlist("GameGateway") + " " + GetValueFromPlist("Absent"));
		// Each net call returns the Wi-Fi flag and then the any-network flag as digits: Wi-Fi only
		// gives "11", mobile only "01", and none "00".
		assertEquals("110100", net(2) + net(1) + net(0));
	}

	/**
	 * In every case getSDKUseID falls back to the Android ID and getGoogleADID stays empty. Case 0
	 * is the Play channel with Play services unavailable, case 1 the china channel with them
	 * available, and case 2 the Play channel without phone-state permission, where getDeviceID is
	 * empty instead of the IMEI.
	 */
	@Test
	public void hardwareIdsOffPlayOrWithoutAdId() throws Exception {
		for (int i = 0; i < 3; i++) {
			String mac = "m" + i;
			device("id" + i, mac, "35" + i);
			pkg().applicationInfo.metaData.putString("Channel", i == 1 ? "china" : "googleplay");
			// 0 reports Play services as available (ConnectionResult.SUCCESS); 9 is a failure
			// code.
			GoogleApiAvailability.setAvailability(i == 1 ? 0 : 9);
			if (i == 2) {
				// the system refuses the device ID
				shadowOf((TelephonyManager) getApplication().getSystemService(TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
			}
			// The first case runs the full startup; the later cases only launch, which is enough
			// for the device facts to be collected.
			if (i == 0) Game.play(); else Game.launch();
			// Waiting for this case's own MAC makes sure the IDs read next come from this launch
			// and not the previous one.
			Game.until(() -> getMacAddress().equals(mac));
			assertEquals("id" + i + " " + (i < 2 ? "35" + i : "") + " ", getSDKUseID() + " " + getDeviceID() + " " + getGoogleADID());
		}
	}

	@Test
	public void uiFromTheEngine() throws Exception {
		Game.play();
		for (String m : new String[] { "Hi", null }) {
			int type = m == null ? 7 : 3;
			// showAlertView is called off the main thread and blocks it: the 300 ms join shows it
			// is still waiting, and Game.until runs the main looper so the dialog can be shown and
			// the thread released.
			Thread t = new Thread(() -> showAlertView(m, type));
			t.start();
			t.join(300);
			assertTrue(t.isAlive());
			Game.until(() -> !t.isAlive());
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d.isShowing());
			// A null message shows as empty text, not as "null".
			assertEquals(m == null ? "" : m, "" + shadowOf(d).getMessage());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The positive button reports the type passed in, such as 3 for "Hi", to Lua on the GL
			// thread.
			assertTrue(Engine.await("callLuaOnAlertViewCanceled(" + type).startsWith("GLThread"));
		}
		ViewGroup g = Game.activity.getGameLayout();
		onGl(() -> createWebview("a", 1, 2, 3, 4));
		int n = g.getChildCount();
		// A second webview replaces the first, so the child count stays the same.
		onGl(() -> CreateWebviewForCash("c", 10, 20, 30, 40));
		assertEquals(n, g.getChildCount());
		WebView w = (WebView) g.getChildAt(n - 1);
		LayoutParams p = (LayoutParams) w.getLayoutParams();
		// Position and size come out doubled on this test's screen: 10, 20, 30, 40 become 20, 40,
		// 60, 80.
		assertEquals("20 40 60 80", p.leftMargin + " " + p.topMargin + " " + p.width + " " + p.height);
		assertEquals("c", shadowOf(w).getLastLoadedUrl());
		// hideWebview's flag means visible: false hides the webview and true shows it again.
		onGl(() -> hideWebview(false));
		assertEquals(View.INVISIBLE, w.getVisibility());
		onGl(() -> hideWebview(true));
		assertEquals(View.VISIBLE, w.getVisibility());
		onGl(() -> destroyWebview());
		assertNull(w.getParent());
		// sendMail goes through a chooser, and chosen() unwraps the intent it carries.
		onGl(() -> sendMail("m@x.org", "S", "B"));
		Intent mail = chosen();
		assertEquals("m@x.orgSB", mail.getStringArrayExtra(EXTRA_EMAIL)[0] + mail.getStringExtra(EXTRA_SUBJECT) + mail.getStringExtra(EXTRA_TEXT));
		onGl(() -> OpenGooglePlayStore());
		assertEquals("market://details?id=" + Game.activity.getPackageName(), next().getDataString());
		onGl(() -> openURL("example.org/a"));
		assertEquals("http://example.org/a", chosen().getDataString());
		onGl(() -> openURL("market://details?id=q"));
		assertEquals("market://details?id=q", next().getDataString());
		// From here, an intent no activity handles fails to start. Only the chooser is resolvable,
		// so the market link falls back to the Play Store web address.
		shadowOf(getApplication()).checkActivities(true);
		shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(ACTION_CHOOSER), new ResolveInfo());
		onGl(() -> openURL("market://details?id=q"));
		assertEquals("http://play.google.com/store/apps/details?id=q", chosen().getDataString());
		onGl(() -> AddToPasteboard("c42"));
		assertEquals("c42", ((ClipboardManager) getApplication().getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		onGl(() -> ExitGame());
		assertTrue(Game.activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void languageAndLocale() throws Exception {
		Locale.setDefault(Locale.TAIWAN);
		Game.play();
		SharedPreferences p = DataTools.getPrefs();
		String k = "KEY_USER_SET_LANGUAGE";
		String zh = "zh_Hant";
		// On a zh-TW device the first start stores zh_Hant as the chosen language, and
		// Gelib_SysLanguage reports it.
		assertEquals(zh + zh, p.getString(k, null) + Gelib_SysLanguage());
		// Pairs of a game language code and the value setLocale stores for it: cn becomes zh_Hans,
		// zh becomes zh_Hant, and an unknown code such as xx becomes en.
		String[] c = "cn zh_Hans zh zh_Hant jp ja ger de kr ko po pt sp es xx en".split(" ");
		for (int i = 0; i < c.length; i += 2) {
			setLocale(c[i]);
			assertEquals(c[i + 1], p.getString(k, null));
		}
		// With an English default and no stored choice, setLocale("xx") is expected to store
		// nothing, unlike under the Taiwan default above.
		Locale.setDefault(Locale.ENGLISH);
		p.edit().remove(k).commit();
		setLocale("xx");
		assertFalse(p.contains(k));
	}

	/**
	 * Sets the three hardware IDs the game reads: the Android ID, the Wi-Fi MAC and the telephony
	 * device ID.
	 */
	private static void device(String id, String mac, String imei) {
		Context app = getApplication();
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, id);
		WifiInfo w = ShadowWifiInfo.newInstance();
		shadowOf(w).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(WIFI_SERVICE)).setConnectionInfo(w);
		shadowOf((TelephonyManager) app.getSystemService(TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	private static PackageInfo pkg() {
		return shadowOf(getApplication().getPackageManager()).getInternalMutablePackageInfo(getApplication().getPackageName());
	}

	// bit 0 connects mobile, bit 1 wifi
	private static String net(int on) {
		for (int t = 0; t < 2; t++) {
			// Type 0 is TYPE_MOBILE and type 1 is TYPE_WIFI. Each is available, and connected when
			// its bit is set: on = 2 connects Wi-Fi only.
			shadowOf((ConnectivityManager) getApplication().getSystemService(CONNECTIVITY_SERVICE)).setNetworkInfo(t,
					ShadowNetworkInfo.newInstance(null, t, 0, true, (on >> t & 1) == 1));
		}
		return "" + Gelib_IsAviableWifi() + Gelib_IsNetWorking();
	}

	private static Intent next() {
		return shadowOf(Game.activity).getNextStartedActivity();
	}

	private static Intent chosen() {
		// A started chooser carries the real intent in EXTRA_INTENT.
		return next().getParcelableExtra(EXTRA_INTENT);
	}

	/**
	 * Runs r on the GL thread through queueEvent and waits until it has run. It then idles the
	 * main looper so UI work r posted is done before the caller asserts.
	 */
	private static void onGl(Runnable r) throws InterruptedException {
		List<Runnable> done = new Vector<>();
		Game.activity.gameScene.queueEvent(() -> { r.run(); done.add(r); });
		Game.until(() -> !done.isEmpty());
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
