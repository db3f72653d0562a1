/*
 * Each shadow prints and records its call through log(), which appends under the Engine class lock
 * and then notifies that lock. await() waits on the same lock, so a test thread can block until a
 * call made on the GL thread or any other thread appears. calls(), count() and reset() read or
 * clear the same list under that lock.
 */
package standin;

import com.tools.input.TextInput;
import com.tools.localnotification.NotificationHelper;
import com.tools.network.CustomHttpConnection;
import com.tools.network.NetTools;
import com.tools.openGL.GL2JNILib;
import com.tools.routine.CommonTools;
import com.tools.sdk.CommonSDK;
import com.tools.sdk.GcloudVoice.GcloudVoiceMessage;
import com.tools.sdk.KTPlay.KTplay;
import com.tools.sdk.appsflyer.appsFlyerTrack;
import com.tools.sdk.cafe.CafeSDK;
import com.tools.sdk.facebook.facebookActivity;
import com.tools.sdk.flurry.FlurryTrack;
import com.tools.sdk.googleplus.GooglePlusTrack;
import com.tools.sdk.helpshift.helpshiftTrack;
import com.tools.sdk.jpush.JPushUtil;
import com.tools.sdk.mat.MatTrack;
import com.tools.store.GEStoreUtils;
import com.tools.video.MovieEngine;
import com.tools.video.SoundEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native engine (libaow, C++ and Lua): Robolectric shadows of the
 * project's native methods, registered in robolectric.properties. Every call is printed as one
 * line and kept, with the thread it came on, for a test to read. The engine's start (init) sets
 * the paths and creates the game view, as the real one does; the answers that matter are the view
 * settings, the extra context count, the AES key and whether a typed change is accepted.
 */
public class Engine {
	/** The engine's 16-character AES key, handed out by NetTools.tempKey(). */
	public static final String AES_KEY = "k3Y-0f_7h3-En9iN";
	/** A test may make jniChangeCharacter refuse the typed change. */
	public static volatile boolean refuseChanges = false;

	/**
	 * Entries are {printed line, thread name}; only Engine's static synchronized methods read or
	 * write them.
	 */
	private static final List<String[]> calls = new ArrayList<String[]>();
	private static int numExtraContext = 0;

	static synchronized void log(String name, Object... args) {
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			// Byte arrays print as their length and object arrays element by element:
			// UploadCustomizedPortrait with a 3-byte array logs UploadCustomizedPortrait(3 bytes).
			line.append(i > 0 ? ", " : "").append(arg instanceof byte[] ? ((byte[]) arg).length + " bytes"
					: arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
		}
		line.append(')');
		System.out.println("[engine] " + line);
		calls.add(new String[] { line.toString(), Thread.currentThread().getName() });
		Engine.class.notifyAll();
	}

	/** Every call so far, one line each. */
	public static synchronized List<String> calls() {
		List<String> lines = new ArrayList<String>();
		for (String[] call : calls) {
			lines.add(call[0]);
		}
		return lines;
	}

	/** Waits up to ten seconds for a call that starts with the prefix; returns its thread's name. */
	public static synchronized String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Scans from the oldest call, so the first match wins even if it came before the wait
			// began. wait(left) gives up the lock so log() can add calls, and left is worked out
			// again after each wake-up.
			for (String[] call : calls) {
				if (call[0].startsWith(prefix)) {
					return call[1];
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("engine never got " + prefix + "; it got " + calls());
			}
			Engine.class.wait(left);
		}
	}

	public static synchronized int count(String prefix) {
		int n = 0;
		for (String[] call : calls) {
			n += call[0].startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	public static synchronized void reset() {
		// After this, await() and count() see only calls made later, and the refusal flag is back
		// to false.
		calls.clear();
		numExtraContext = 0;
		refuseChanges = false;
	}

	@Implements(GL2JNILib.class)
	public static class GL {
		@Implementation protected static void init() { log("init"); GL2JNILib.setupPaths(); GL2JNILib.createView(); }
		@Implementation protected static void initGL() { log("initGL"); }
		@Implementation protected static void resize(int w, int h) { log("resize", w, h); }
		@Implementation protected static void step() { log("step"); }
		@Implementation protected static void stateChanged(boolean focus) { log("stateChanged", focus); }
		@Implementation protected static void accelerometerEvent(float x, float y, float z) { log("accelerometerEvent", x, y, z); }
		@Implementation protected static void setPaths(String appData, String documents) { log("setPaths", appData, documents); }
		@Implementation protected static void touchEvent(int type, int x, int y, int id) { log("touchEvent", type, x, y, id); }
		/**
		 * Always pushes the same five values back through setViewSettings before returning,
		 * whatever the device.
		 */
		@Implementation protected static void getViewSettings() { log("getViewSettings"); GL2JNILib.setViewSettings(24, 16, 0, 0, 2); }
		/**
		 * The stored count is what getNumExtraContext returns until reset() sets it back to 0.
		 */
		@Implementation protected static synchronized void setNumExtraContext(int n) { log("setNumExtraContext", n); numExtraContext = n; }
		@Implementation protected static synchronized int getNumExtraContext() { log("getNumExtraContext"); return numExtraContext; }
	}

	@Implements(CommonTools.class)
	public static class Common {
		@Implementation protected static void initJNI() { log("CommonTools.initJNI"); }
		@Implementation protected static void releaseJNI() { log("CommonTools.releaseJNI"); }
		@Implementation protected static void SetErrorToLua(String error) { log("SetErrorToLua", error); }
		@Implementation protected static void callLuaPressBack() { log("callLuaPressBack"); }
		@Implementation protected static void callLuaOnResume() { log("callLuaOnResume"); }
		@Implementation protected static void callLuaOnPause() { log("callLuaOnPause"); }
		@Implementation protected static void callLuaOnAlertViewCanceled(int type) { log("callLuaOnAlertViewCanceled", type); }
		@Implementation protected static void RefreshFirebaseToken() { log("RefreshFirebaseToken"); }
		@Implementation protected static void ShakeScreen() { log("ShakeScreen"); }
		@Implementation protected static void UploadCustomizedPortrait(byte[] data) { log("UploadCustomizedPortrait", data); }
	}

	@Implements(NetTools.class)
	public static class Net {
		@Implementation protected static void initJNI() { log("NetTools.initJNI"); }
		@Implementation protected static void releaseJNI() { log("NetTools.releaseJNI"); }
		@Implementation protected static String tempKey() { log("tempKey"); return AES_KEY; }
	}

	@Implements(CustomHttpConnection.class)
	public static class Http {
		@Implementation protected static void initJNI() { log("CustomHttpConnection.initJNI"); }
		@Implementation protected static void releaseJNI() { log("CustomHttpConnection.releaseJNI"); }
		@Implementation protected void jniCallLuaErrorCallback(int status, String error) { log("jniCallLuaErrorCallback", status, error); }
		@Implementation protected void jniCallLuaJsonCallback(int status, String json) { log("jniCallLuaJsonCallback", status, json); }
		@Implementation protected void jniCallLuaTextCallback(int status, String text) { log("jniCallLuaTextCallback", status, text); }
		@Implementation protected void jniCallLuaBinaryCallback(int status, byte[] data) { log("jniCallLuaBinaryCallback", status, data); }
		@Implementation protected void jniCallLuaDownloadCallback(int status, String path) { log("jniCallLuaDownloadCallback", status, path); }
		@Implementation protected void jniCallLuaProgressCallback(float progress, byte[] data) { log("jniCallLuaProgressCallback", progress, data); }
		@Implementation protected void jniLuaLError(String error) { log("jniLuaLError", error); }
	}

	@Implements(TextInput.class)
	public static class Input {
		@Implementation protected static void initJNI() { log("TextInput.initJNI"); }
		@Implementation protected static void releaseJNI() { log("TextInput.releaseJNI"); }
		@Implementation protected void jniDidChange() { log("jniDidChange"); }
		@Implementation protected void jniEndEditing() { log("jniEndEditing"); }
		@Implementation protected void jniBeginEditing() { log("jniBeginEditing"); }
		@Implementation protected void jniNotifyKeyboardHidden() { log("jniNotifyKeyboardHidden"); }
		/**
		 * Accepts every change unless refuseChanges is set; the content and range are only logged.
		 */
		@Implementation protected boolean jniChangeCharacter(String content, int start, int len) { log("jniChangeCharacter", content, start, len); return !refuseChanges; }
	}

	@Implements(GEStoreUtils.class)
	public static class Store {
		@Implementation protected static void initJNI() { log("GEStoreUtils.initJNI"); }
		@Implementation protected static void releaseJNI() { log("GEStoreUtils.releaseJNI"); }
		@Implementation protected static void transactionSuccess(String orderId, String json, String signature) { log("transactionSuccess", orderId, json, signature); }
		@Implementation protected static void transactionFailed(boolean cancelled) { log("transactionFailed", cancelled); }
		@Implementation protected static void productDataReceived(String[] ids, String[] names) { log("productDataReceived", ids, names); }
	}

	@Implements(facebookActivity.class)
	public static class Facebook {
		@Implementation protected static void initJNI() { log("facebookActivity.initJNI"); }
		@Implementation protected static void OnShareFacebookSucc() { log("OnShareFacebookSucc"); }
		@Implementation protected static void OnGetFacebookUserID(String token, String userId, String name) { log("OnGetFacebookUserID", token, userId, name); }
	}

	@Implements(GooglePlusTrack.class)
	public static class GooglePlus {
		@Implementation protected static void initJNI() { log("GooglePlusTrack.initJNI"); }
		@Implementation protected static void OnGetGooglePlusUserInfo(String account, String name, String playerId) { log("OnGetGooglePlusUserInfo", account, name, playerId); }
	}

	@Implements(GcloudVoiceMessage.class)
	public static class Voice {
		@Implementation protected static void initJNI() { log("GcloudVoiceMessage.initJNI"); }
		@Implementation protected static void releaseJNI() { log("GcloudVoiceMessage.releaseJNI"); }
		@Implementation protected static void OnApplyGVoiceMessageKey() { log("OnApplyGVoiceMessageKey"); }
		@Implementation protected static void OnDownloadGVoiceMsg(boolean success, String content) { log("OnDownloadGVoiceMsg", success, content); }
		@Implementation protected static void OnFinishPlayingGVoiceRecord() { log("OnFinishPlayingGVoiceRecord"); }
		@Implementation protected static void OnUploadMessage(boolean success, int seconds, String content) { log("OnUploadMessage", success, seconds, content); }
	}

	@Implements(KTplay.class)
	public static class KT {
		@Implementation protected static void initJNI() { log("KTplay.initJNI"); }
		@Implementation protected static void callback(int code) { log("KTplay.callback", code); }
	}

	@Implements(NotificationHelper.class)
	public static class Notification {
		@Implementation protected static void initJNI() { log("NotificationHelper.initJNI"); }
		@Implementation protected static void releaseJNI() { log("NotificationHelper.releaseJNI"); }
	}

	@Implements(MovieEngine.class)
	public static class Movie {
		@Implementation protected static void initJNI() { log("MovieEngine.initJNI"); }
		@Implementation protected static void releaseJNI() { log("MovieEngine.releaseJNI"); }
	}

	@Implements(SoundEngine.class)
	public static class Sound {
		@Implementation protected static void initJNI() { log("SoundEngine.initJNI"); }
		@Implementation protected static void releaseJNI() { log("SoundEngine.releaseJNI"); }
	}

	@Implements(CommonSDK.class)
	public static class Sdk {
		@Implementation protected static void initJNI() { log("CommonSDK.initJNI"); }
		@Implementation protected static void releaseJNI() { log("CommonSDK.releaseJNI"); }
	}

	@Implements(CafeSDK.class)
	public static class Cafe {
		@Implementation protected static void initJNI() { log("CafeSDK.initJNI"); }
	}

	@Implements(appsFlyerTrack.class)
	public static class AppsFlyer {
		@Implementation protected static void initJNI() { log("appsFlyerTrack.initJNI"); }
	}

	@Implements(helpshiftTrack.class)
	public static class Helpshift {
		@Implementation protected static void initJNI() { log("helpshiftTrack.initJNI"); }
	}

	@Implements(MatTrack.class)
	public static class Mat {
		@Implementation protected static void initJNI() { log("MatTrack.initJNI"); }
	}

	@Implements(JPushUtil.class)
	public static class JPush {
		@Implementation protected static void initJNI() { log("JPushUtil.initJNI"); }
	}

	@Implements(FlurryTrack.class)
	public static class Flurry {
		@Implementation protected static void initJNI() { log("FlurryTrack.initJNI"); }
	}
}
